/*
 * Checks skin and cape images before use. It reads PNG width and height from the header, rates
 * sizes as standard, usable or invalid, caps file size and counts APNG frames by walking the
 * chunks. The readers open the file themselves and return null, false or 0 on failure instead of
 * throwing, so callers only test the result.
 */
package com.mivalor.strayskins.util;

import com.mivalor.strayskins.StraySkins;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ImageUtils {

    /** 最大图片文件大小（20 MB） */
    public static final long MAX_IMAGE_FILE_SIZE = 20L * 1024 * 1024;

    private ImageUtils() {}

    /**
     * 快速读取 PNG 图片的尺寸信息。
     * 仅读取 PNG 头部（IHDR chunk），无需加载整张图片到内存。
     *
     * @param imagePath 图片文件路径
     * @return int 数组 [width, height]，失败返回 null
     */
    public static int[] getDimensions(Path imagePath) {
        try (InputStream in = Files.newInputStream(imagePath)) {
            // PNG 签名（8 字节）+ IHDR length（4）+ type（4）+ width（4）+ height（4）= 24 字节
            byte[] header = new byte[24];
            int read = in.readNBytes(header, 0, 24);
            if (read < 24) return null;

            // 验证 PNG 签名
            if (header[0] != (byte)0x89 || header[1] != 'P' || header[2] != 'N' || header[3] != 'G'
                    || header[4] != '\r' || header[5] != '\n' || header[6] != 0x1A || header[7] != '\n') {
                return null;
            }

            // Offsets 16 and 20 hold the width and height because PNG puts IHDR first after the
            // signature. Values are big-endian, so bytes 00 00 00 40 give 64; a value with the top
            // bit set comes out negative and fails the size checks' <= 0 test.
            int width = ((header[16] & 0xFF) << 24) | ((header[17] & 0xFF) << 16)
                      | ((header[18] & 0xFF) << 8)  |  (header[19] & 0xFF);
            int height = ((header[20] & 0xFF) << 24) | ((header[21] & 0xFF) << 16)
                       | ((header[22] & 0xFF) << 8)  |  (header[23] & 0xFF);

            return new int[]{width, height};
        } catch (Exception e) {
            StraySkins.LOGGER.warn("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247\u5c3a\u5bf8: {} - {}", imagePath.getFileName(), e.getMessage());
            return null;
        }
    }

    /**
     * 检查皮肤图片尺寸是否有效
     * 支持 64x32 和 64 的整数倍正方形 (64×64, 128×128, 256×256, 512×512 等)
     */
    public static boolean isValidSkinSize(int width, int height) {
        if (width <= 0 || height <= 0) return false;
        // 64x32 is the only non-square size allowed; otherwise 128x128 passes while 96x96 and
        // 128x64 fail.
        if (width == 64 && height == 32) return true;
        return width == height && width % 64 == 0;
    }

    /**
     * 检查披风图片尺寸是否有效。
     * 披风纹理高度为宽度的一半，支持 64×32 的整数倍。
     */
    public static boolean isValidCapeSize(int width, int height) {
        if (width <= 0 || height <= 0) return false;
        // The width must be exactly twice the height and a multiple of 64: 64x32 and 128x64 pass,
        // while 64x64 and 96x48 fail.
        if (width != height * 2) return false;
        return width % 64 == 0;
    }

    /**
     * 检查图片文件大小是否在允许范围内。
     */
    public static boolean isValidFileSize(Path file) {
        try {
            // The limit is 20,971,520 bytes; a file of exactly that size passes, and one whose
            // size cannot be read is rejected.
            return Files.size(file) <= MAX_IMAGE_FILE_SIZE;
        } catch (Exception e) {
            StraySkins.LOGGER.warn("\u65e0\u6cd5\u8bfb\u53d6\u6587\u4ef6\u5927\u5c0f: {} - {}", file.getFileName(), e.getMessage());
            return false;
        }
    }

    /**
     * 尺寸分类：
     *  - STANDARD：官方标准尺寸
     *  - USABLE：可用但非标准
     *  - INVALID：不可用
     */
    public enum SizeStatus { STANDARD, USABLE, INVALID }

    public static SizeStatus classifySkinSize(int width, int height) {
        // Both standard skin shapes are checked first, so USABLE covers only larger squares that
        // are multiples of 64, such as 128x128.
        if (width == 64 && height == 64) return SizeStatus.STANDARD;
        if (width == 64 && height == 32) return SizeStatus.STANDARD;
        if (isValidSkinSize(width, height)) return SizeStatus.USABLE;
        return SizeStatus.INVALID;
    }

    public static SizeStatus classifyCapeSize(int width, int height) {
        if (width == 64 && height == 32) return SizeStatus.STANDARD;
        // Larger two-to-one shapes such as 128x64 and 256x128 land here as usable.
        if (isValidCapeSize(width, height)) return SizeStatus.USABLE;
        return SizeStatus.INVALID;
    }

    /**
     * 获取 APNG 动画帧数。
     * 解析 PNG chunk 结构，查找 acTL (Animation Control) chunk 中的 num_frames。
     * 非 APNG 或无 acTL 返回 0。
     */
    public static int getApngFrameCount(Path file) {
        if (file == null) return 0;
        try (InputStream in = Files.newInputStream(file)) {
            // PNG 签名：8 字节
            byte[] header = new byte[8];
            if (in.readNBytes(header, 0, 8) < 8) return 0;
            // Only the first four signature bytes are compared in this check.
            if (header[0] != (byte) 0x89 || header[1] != 'P' || header[2] != 'N' || header[3] != 'G')
                return 0;

            // 扫描 chunk：4(len) + 4(type) + data + 4(crc) = 12+ bytes
            byte[] chunk = new byte[8];
            // Each pass reads an 8-byte chunk header: a 4-byte big-endian data length, then a
            // 4-byte ASCII type.
            while (in.readNBytes(chunk, 0, 8) >= 8) {
                int len = ((chunk[0] & 0xFF) << 24) | ((chunk[1] & 0xFF) << 16)
                        | ((chunk[2] & 0xFF) << 8) | (chunk[3] & 0xFF);
                String type = new String(chunk, 4, 4, StandardCharsets.US_ASCII);

                if ("acTL".equals(type)) {
                    // acTL data: 4(num_frames) + 4(num_plays)
                    byte[] data = in.readNBytes(4);
                    if (data.length < 4) return 0;
                    int numFrames = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16)
                                  | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                    // A zero or negative frame count is reported as 0, the same as a still image.
                    return numFrames > 0 ? numFrames : 0;
                }

                // Scanning stops at the first image data chunk or the end chunk, so an acTL placed
                // after IDAT is not seen.
                if ("IDAT".equals(type) || "IEND".equals(type)) break;

                // 跳过 data + 4 字节 CRC
                long toSkip = len + 4L;
                long skipped;
                // toSkip is a long, so len plus the 4 CRC bytes cannot overflow int; skip may move
                // fewer bytes than asked, hence the loop.
                while (toSkip > 0) {
                    skipped = in.skip(toSkip);
                    if (skipped <= 0) {
                        // skip 无进展时逐字节读取，遇到流末尾则结束
                        if (in.read() < 0) return 0;
                        skipped = 1L;
                    }
                    toSkip -= skipped;
                }
            }
        } catch (Exception e) {
            // 非 APNG 或读取失败静默返回 0
        }
        return 0;
    }

}
