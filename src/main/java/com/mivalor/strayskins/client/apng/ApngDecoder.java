/*
 * Decodes an animated PNG byte array into full-canvas frames with per-frame delays. One pass over
 * the chunks records the IHDR parameters, the palette and transparency chunks, and one FrameData
 * per fcTL, and adds each frame's compressed data from IDAT or fdAT to that frame. Each frame's
 * data is wrapped into a standalone PNG by buildFramePng and read through NativeImage. decode then
 * draws the sub-images onto a shared canvas using each frame's dispose and blend codes, and takes
 * a snapshot of the canvas after each frame. Any failed check or thrown error returns null instead
 * of partial output.
 */
package com.mivalor.strayskins.client.apng;

import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.client.AnimatedFrames;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * APNG 解码器：解析原始 PNG 字节流，按 acTL/fcTL/fdAT 合成每一帧的完整 ARGB 画布。
 *
 * <p>APNG 的帧是“局部矩形”，必须按 dispose_op / blend_op 在画布上累积合成。
 * 每一帧的数据被重新组装成独立的 PNG，交给 {@link NativeImage#read} 解码。
 *
 * <p>稳健性：{@link #decode} 顶层兜住所有异常返回 null —— 宁可退回静态首帧，
 * 也绝不让一个损坏/非常规的 PNG 炸掉调用线程。
 */
public final class ApngDecoder {

    /**
     * Only static helpers are used; no instances are created.
     */
    private ApngDecoder() {}

    /**
     * The eight-byte file signature: input is compared against it, and it is written at the head
     * of each rebuilt frame PNG.
     */
    private static final byte[] SIG = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /** 帧数硬上限：防御恶意/损坏文件写出天文数字帧数撑爆内存。 */
    private static final int MAX_FRAMES = 256;
    /** 画布像素总量上限（所有帧合计）：超出即判损坏，远大于任何皮肤/披风的合理尺寸。 */
    private static final long MAX_DECODE_PIXELS = 256L * 1024 * 1024;

    /** 裸走一遍 chunk 列表判断是否存在 acTL（找到即止，跳过 IDAT 数据不解码）。 */
    public static boolean isApng(byte[] data) {
        // A signature plus one minimal chunk (length, type and CRC with no data) needs 8 + 12
        // bytes, so any shorter array cannot hold a chunk.
        if (data == null || data.length < 8 + 12) return false;
        for (int i = 0; i < 8; i++) {
            if (data[i] != SIG[i]) return false;
        }
        int pos = 8;
        while (pos + 12 <= data.length) {
            int len = readInt(data, pos);
            // Each chunk takes 12 bytes of framing plus its data. The long arithmetic stops a huge
            // declared length from wrapping to a small int. A length with the top bit set reads as
            // negative and is rejected.
            if (len < 0 || pos + 12L + len > data.length) return false;
            String type = chunkType(data, pos);
            if ("acTL".equals(type)) return true;
            // acTL 必在第一个 IDAT 之前；一旦遇到 IDAT/IEND 还没看到 acTL，说明是普通 PNG
            if ("IDAT".equals(type) || "IEND".equals(type)) return false;
            // CRCs are not checked while scanning; pos only skips past the framing and the data.
            pos += 12 + len;
        }
        return false;
    }

    /**
     * 解析 APNG。失败返回 null（由调用方退回静态图）；顶层异常兜底保证绝不抛出。
     * 任一帧解码失败 → 整体返回 null，已解码的子帧随之关闭。
     */
    public static AnimatedFrames decode(byte[] data) {
        // 已建出的帧暂存于此，抛出时统一关闭，防止泄漏一批 NativeImage
        List<NativeImage> decoded = null;
        try {
            // isApng has already checked the signature and the chunk lengths up to acTL, so this
            // loop can start reading at offset 8.
            if (!isApng(data)) return null;

            // ---- 画布与调色板 ----
            int cw = 0, ch = 0, bitDepth = 8, colorType = 6, interlace = 0;
            byte[] plte = null;      // 原始 PLTE data（索引色用）
            byte[] trns = null;      // 原始 tRNS data
            List<FrameData> frames = new ArrayList<>();
            boolean sawFctl = false;

            int pos = 8;
            while (pos + 12 <= data.length) {
                int len = readInt(data, pos);
                // A chunk that runs past the end stops parsing instead of throwing. The frames
                // collected so far still go through the checks below.
                if (len < 0 || pos + 12L + len > data.length) break;
                String type = chunkType(data, pos);
                int dstart = pos + 8;

                switch (type) {
                    case "IHDR" -> {
                        // Fields are read at their IHDR offsets: width 0, height 4, bit depth 8,
                        // colour type 9, interlace 12. Bytes 10 and 11 are not read, and
                        // buildFramePng writes them as 0.
                        cw = readInt(data, dstart);
                        ch = readInt(data, dstart + 4);
                        bitDepth = data[dstart + 8] & 0xFF;
                        colorType = data[dstart + 9] & 0xFF;
                        interlace = data[dstart + 12] & 0xFF;
                    }
                    case "PLTE" -> plte = copyOf(data, dstart, len);
                    case "tRNS" -> trns = copyOf(data, dstart, len);
                    case "fcTL" -> {
                        FrameData fd = new FrameData();
                        // fcTL data starts with a 4-byte sequence number, so width, height, x and
                        // y sit at offsets 4, 8, 12 and 16, and the delay fraction sits at 20 and
                        // 22.
                        fd.width = readInt(data, dstart + 4);
                        fd.height = readInt(data, dstart + 8);
                        fd.x = readInt(data, dstart + 12);
                        fd.y = readInt(data, dstart + 16);
                        int num = readUShort(data, dstart + 20);
                        int den = readUShort(data, dstart + 22);
                        if (den == 0) den = 100;                 // 规范：0 当 100
                        // The delay is num/den seconds rounded to milliseconds, with a floor of 1.
                        // For example, num 1 and den 30 give round(33.33) = 33 ms, and num 0 gives
                        // 1 ms rather than 0.
                        fd.delayMs = Math.max(1, (int) Math.round(num * 1000.0 / den));
                        fd.dispose = data[dstart + 24] & 0xFF;
                        fd.blend = data[dstart + 25] & 0xFF;
                        // Each frame gets its own buffer, so consecutive IDAT or fdAT chunks join
                        // into one compressed stream for that frame.
                        fd.idat = new ByteArrayOutputStream();
                        frames.add(fd);
                        sawFctl = true;
                    }
                    case "IDAT" -> {
                        // 默认图像：仅当其前已有 fcTL 才属于首帧
                        if (sawFctl && !frames.isEmpty()) {
                            frames.get(frames.size() - 1).idat.write(data, dstart, len);
                        }
                    }
                    case "fdAT" -> {
                        // fdAT data goes to the most recent fcTL; a chunk of 4 bytes or fewer
                        // carries no image data.
                        if (len > 4 && !frames.isEmpty()) { // 跳过 4 字节 sequence_number
                            frames.get(frames.size() - 1).idat.write(data, dstart + 4, len - 4);
                        }
                    }
                    // Setting pos to the array length makes the loop condition fail after the
                    // increment below.
                    case "IEND" -> pos = data.length; // 结束
                    default -> {} // 忽略辅助块
                }
                pos += 12 + len;
            }

            // ---- 校验（任一不满足 → 非法 APNG，返回 null，由调用方退回静态首帧）----
            // 幅面限制：只接受宽为 64 倍数的正方或 2:1 画布
            if (!isValidCanvas(cw, ch)) return null;
            // A single-frame file is rejected, which leaves the static image to the caller.
            if (frames.size() < 2 || frames.size() > MAX_FRAMES) return null;
            if (colorType == 3 && plte == null) return null;             // 索引色必带 PLTE
            // The product is computed in long. For example, 1024 x 1024 x 256 frames =
            // 268,435,456, which equals MAX_DECODE_PIXELS and still passes; any larger product
            // fails.
            long totalPixels = (long) cw * ch * frames.size();
            if (totalPixels > MAX_DECODE_PIXELS) return null;            // 总量夹顶，防 OOM

            // ---- 逐帧解码为子图 ----
            decoded = new ArrayList<>(frames.size());
            for (FrameData fd : frames) {
                // The frame rectangle must lie fully inside the canvas, whose sides are positive
                // once isValidCanvas has passed.
                if (fd.width <= 0 || fd.height <= 0 || fd.x < 0 || fd.y < 0
                        || fd.x + fd.width > cw || fd.y + fd.height > ch) {
                    closeAll(decoded);
                    return null;                                         // 帧越出画布（损坏文件）
                }
                // The sub-PNG reuses the canvas's bit depth, colour type, interlace, palette and
                // tRNS, but takes this frame's own width and height.
                byte[] framePng = buildFramePng(fd.width, fd.height, bitDepth, colorType, interlace,
                        plte, trns, fd.idat.toByteArray());
                NativeImage img = NativeImage.read(framePng);
                // A size mismatch means the sub-image did not decode as declared, so every image
                // built so far is closed before returning null.
                if (img.getWidth() != fd.width || img.getHeight() != fd.height) {
                    img.close();
                    closeAll(decoded);
                    return null;
                }
                decoded.add(img);
            }

            // ---- 按 dispose/blend 累积合成到画布 ----
            NativeImage canvas = new NativeImage(cw, ch, true);
            NativeImage previous = new NativeImage(cw, ch, true);
            NativeImage[] out = new NativeImage[frames.size()];
            int[] delays = new int[frames.size()];

            for (int i = 0; i < frames.size(); i++) {
                FrameData fd = frames.get(i);
                NativeImage img = decoded.get(i);

                if (fd.dispose == 2) {           // previous：合成前备份画布区内容
                    previous.copyFrom(canvas);
                    // 注：仅当前帧区域需恢复，但为简单起见备份全画布
                }

                // Blend code 0 replaces pixels in the frame rectangle. Any other code goes through
                // over, which keeps the canvas pixel wherever the source is fully transparent.
                for (int yy = 0; yy < fd.height; yy++) {
                    int cy = fd.y + yy;
                    for (int xx = 0; xx < fd.width; xx++) {
                        int src = img.getPixel(xx, yy);
                        int cx = fd.x + xx;
                        if (fd.blend == 0) {
                            canvas.setPixel(cx, cy, src);          // source：直接覆盖
                        } else {
                            canvas.setPixel(cx, cy, over(canvas.getPixel(cx, cy), src));
                        }
                    }
                }

                // The snapshot is taken after drawing and before disposal, so this frame shows its
                // own pixels. Disposal only changes what the next frame starts from.
                NativeImage snap = new NativeImage(cw, ch, true);
                snap.copyFrom(canvas);
                out[i] = snap;
                delays[i] = fd.delayMs;

                // 按 dispose_op 处理当前帧区域，再供下一帧使用
                if (fd.dispose == 1) {           // background：清为透明
                    for (int yy = 0; yy < fd.height; yy++) {
                        for (int xx = 0; xx < fd.width; xx++) {
                            // Writing 0 sets all four ARGB channels to zero, which gives
                            // transparent black.
                            canvas.setPixel(fd.x + xx, fd.y + yy, 0);
                        }
                    }
                } else if (fd.dispose == 2) {    // previous：恢复
                    // Copying the full backup back undoes this frame's drawing over the whole
                    // canvas.
                    canvas.copyFrom(previous);
                }
            }

            // Only the snapshots in out are kept, and they pass to AnimatedFrames.
            canvas.close();
            previous.close();
            closeAll(decoded);                   // 子帧已合成进 out，不再需要
            return new AnimatedFrames(out, delays);
        } catch (Throwable t) {
            // 解码任意字节数据：宁可退回静态首帧，也不让调用线程崩溃
            if (decoded != null) closeAll(decoded);
            StraySkins.LOGGER.warn("[APNG] 解码失败，退回静态首帧: {}", t.toString());
            return null;
        }
    }

    /**
     * 画布幅面规则：宽高为正，宽为 64 的倍数，且为正方或 2:1。
     */
    private static boolean isValidCanvas(int w, int h) {
        if (w <= 0 || h <= 0) return false;
        // For example, 64x64 and 128x128 pass as squares, and 128x64 and 64x32 pass as 2:1. 96x96
        // and 64x128 fail.
        if (w == h && w % 64 == 0) return true;    // 正方
        return w == h * 2 && w % 64 == 0;          // 2:1
    }

    private static void closeAll(List<NativeImage> images) {
        for (NativeImage img : images) {
            // Null entries are skipped and close failures are swallowed, so one bad image does not
            // keep the rest open.
            if (img == null) continue;
            try {
                img.close();
            } catch (Exception ignored) {
                // 关闭失败不应影响其余帧
            }
        }
    }

    /** source-over 非预乘 ARGB 合成：fg 叠在 bg 之上。 */
    private static int over(int bg, int fg) {
        int fa = (fg >>> 24) & 0xFF;
        // A fully opaque foreground wins outright, and a fully transparent one leaves the
        // background, so both skip the arithmetic.
        if (fa == 255) return fg;
        if (fa == 0) return bg;
        int ba = (bg >>> 24) & 0xFF;
        // Example: fa 128 and ba 255 give 128 + 255*127/255 = 255, so r becomes (fr*128 +
        // br*127)/255.
        int outA = fa + ba * (255 - fa) / 255;
        if (outA == 0) return 0;
        int fr = (fg >>> 16) & 0xFF, fgn = (fg >>> 8) & 0xFF, fb = fg & 0xFF;
        int br = (bg >>> 16) & 0xFF, bgn = (bg >>> 8) & 0xFF, bb = bg & 0xFF;
        // Colour is weighted by each layer's effective alpha, then divided by outA to stay
        // non-premultiplied.
        // outA - fa is the background's effective alpha as outA counts it, so the weights sum to
        // outA and no channel exceeds 255.
        int r = (fr * fa + br * (outA - fa)) / outA;
        int g = (fgn * fa + bgn * (outA - fa)) / outA;
        int b = (fb * fa + bb * (outA - fa)) / outA;
        // Channels are put back in ARGB order, with outA in the top byte.
        return (outA << 24) | (r << 16) | (g << 8) | b;
    }

    // ---- 子 PNG 组装（复用同一份 IHDR 参数，换宽高并拼入该帧的 IDAT）----

    private static byte[] buildFramePng(int w, int h, int bitDepth, int colorType, int interlace,
                                        byte[] plte, byte[] trns, byte[] idat) throws Exception {
        // Initial capacity is the frame data plus 256 bytes; the stream grows if the palette or
        // tRNS need more.
        ByteArrayOutputStream out = new ByteArrayOutputStream(idat.length + 256);
        out.write(SIG);

        // IHDR data is 13 bytes: width, height, then five single bytes.
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream(13);
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(bitDepth);
        ihdr.write(colorType);
        ihdr.write(0);          // compression
        ihdr.write(0);          // filter
        ihdr.write(interlace);
        writeChunk(out, "IHDR", ihdr.toByteArray());

        if (plte != null) writeChunk(out, "PLTE", plte);
        if (trns != null) writeChunk(out, "tRNS", trns);

        // All of the frame's collected data goes into one IDAT chunk, however many IDAT or fdAT
        // chunks supplied it.
        writeChunk(out, "IDAT", idat);
        writeChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        // Chunk layout is big-endian length, type, data, then a CRC-32 over the type and data
        // only, not the length.
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // getValue returns the unsigned CRC in a long; the cast keeps the low 32 bits for writing.
        writeInt(out, (int) crc.getValue());
    }

    // ---- 字节读写辅助 ----

    private static String chunkType(byte[] data, int pos) {
        // The type is the four bytes that follow the 4-byte length field.
        return new String(data, pos + 4, 4, StandardCharsets.US_ASCII);
    }

    private static int readInt(byte[] d, int off) {
        // Big-endian 32-bit read. Values with the top bit set come back negative, and the length
        // checks reject them.
        return ((d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16)
                | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
    }

    private static int readUShort(byte[] d, int off) {
        // Big-endian unsigned 16-bit read, giving 0 to 65535.
        return ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF);
    }

    private static byte[] copyOf(byte[] d, int off, int len) {
        byte[] r = new byte[len];
        System.arraycopy(d, off, r, 0, len);
        return r;
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        // Writes v big-endian, most significant byte first, matching readInt.
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    /**
     * Holds one frame's fcTL values in pixels and milliseconds, plus its collected compressed
     * data. dispose and blend keep the raw codes as read.
     */
    private static final class FrameData {
        int width, height, x, y, delayMs, dispose, blend;
        ByteArrayOutputStream idat;
    }
}
