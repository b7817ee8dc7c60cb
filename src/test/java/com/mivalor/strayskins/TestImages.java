/*
 * Builds PNG bytes in memory chunk by chunk and writes them to a file, creating its folders. png
 * is apng with one colour and no delay; apng adds the animation chunks so that each colour becomes
 * one frame.
 */
package com.mivalor.strayskins;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Writes one-colour PNG files and APNG files with one colour a frame, for the tests. */
public final class TestImages {
    private TestImages() {}

    public static Path png(Path file, int width, int height, int argb) throws IOException {
        return apng(file, width, height, 0, argb);
    }

    /** An APNG of one frame per colour (a plain PNG for one colour and delayMs 0). */
    public static Path apng(Path file, int width, int height, int delayMs, int... argbs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // After width and height come bit depth 8, colour type 6 (RGBA), and method 0 for
        // compression, filtering and interlacing (deflate, standard, none).
        chunk(out, "IHDR", ints(width, height), 8, 6, 0, 0, 0);
        boolean animated = delayMs > 0;
        // acTL holds the frame count, and a play count of 0 loops forever.
        if (animated) chunk(out, "acTL", ints(argbs.length, 0));
        int sequence = 0;
        for (int i = 0; i < argbs.length; i++) {
            if (animated) {
                byte[] fctl = ints(sequence++, width, height, 0, 0);
                // Each frame's delay is delayMs/1000 s, written as a 16-bit numerator and
                // denominator; for 100 ms the bytes are 0,100 and 3,232. Offsets, dispose and
                // blend are 0.
                chunk(out, "fcTL", fctl, delayMs >> 8, delayMs & 0xFF, 1000 >> 8, 1000 & 0xFF, 0, 0);
            }
            byte[] data = pixels(width, height, argbs[i]);
            // The first frame is the IDAT image that a plain PNG reader shows. Later frames go in
            // fdAT with their own sequence number, so three frames number fcTL 0, IDAT, fcTL 1,
            // fdAT 2, fcTL 3, fdAT 4.
            if (i == 0) chunk(out, "IDAT", data);
            else chunk(out, "fdAT", concat(ints(sequence++), data));
        }
        chunk(out, "IEND", new byte[0]);
        Files.createDirectories(file.getParent());
        return Files.write(file, out.toByteArray());
    }

    private static byte[] pixels(int width, int height, int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < height; y++) {
                // Each row starts with filter type 0 (none), and the ARGB int is then written as
                // R, G, B, A bytes; DeflaterOutputStream gives the zlib stream that PNG needs.
                z.write(0);
                for (int x = 0; x < width; x++) {
                    z.write(new byte[]{(byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24)});
                }
            }
        }
        return raw.toByteArray();
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int v : values) data.writeInt(v);
        return bytes.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data, int... extra) throws IOException {
        byte[] body = new byte[data.length + extra.length];
        System.arraycopy(data, 0, body, 0, data.length);
        // Extra values are appended as single bytes, keeping only their low 8 bits.
        for (int i = 0; i < extra.length; i++) body[data.length + i] = (byte) extra[i];
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        // The CRC covers the type and the body, not the length.
        crc.update(body);
        out.write(ints(body.length));
        out.write(name);
        out.write(body);
        out.write(ints((int) crc.getValue()));
    }
}
