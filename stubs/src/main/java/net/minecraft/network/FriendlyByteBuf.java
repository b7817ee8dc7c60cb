// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with var-int prefixed strings and arrays.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Reads come only from the array given to the constructor and writes go only to out, so bytes
     * written cannot be read back from the same buffer; Minecraft's FriendlyByteBuf reads and
     * writes one Netty buffer.
     */
    private final byte[] in;
    private int readIndex;

    /** A buffer to write into. */
    public FriendlyByteBuf() {
        this.in = null;
    }

    /** A buffer to read from. */
    public FriendlyByteBuf(byte[] data) {
        this.in = data;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = in[readIndex++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, 32767);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        writeByteArray(value.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public String readUtf() {
        return readUtf(32767);
    }

    public String readUtf(int maxLength) {
        String value = new String(readByteArray(), StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("The received string is longer than " + maxLength);
        }
        return value;
    }

    public FriendlyByteBuf writeByteArray(byte[] value) {
        writeVarInt(value.length);
        out.write(value, 0, value.length);
        return this;
    }

    public byte[] readByteArray() {
        int length = readVarInt();
        if (length < 0 || length > in.length - readIndex) {
            throw new IllegalArgumentException("ByteArray with size " + length + " is bigger than the buffer");
        }
        byte[] value = Arrays.copyOfRange(in, readIndex, readIndex + length);
        readIndex += length;
        return value;
    }
}
