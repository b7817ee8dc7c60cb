/*
 * Holds decoded animation frames with their millisecond delays, returns the arrays themselves
 * rather than copies, and on close frees every non-null frame when no animated texture has taken
 * ownership of them.
 */
package com.mivalor.strayskins.client;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * 解码后的动画帧数据：每帧一份 NativeImage + 帧间延迟（毫秒）。
 *
 * <p>{@link #close()} 用于在帧未被 {@link AnimatedDynamicTexture} 接管时释放全部帧。</p>
 */
public final class AnimatedFrames {
    private final NativeImage[] frames;
    private final int[] delaysMs;

    public AnimatedFrames(NativeImage[] frames, int[] delaysMs) {
        this.frames = frames;
        this.delaysMs = delaysMs;
    }

    public NativeImage[] frames() { return frames; }
    public int[] delaysMs() { return delaysMs; }
    public int frameCount() { return frames.length; }

    /** 释放每一帧 */
    public void close() {
        for (NativeImage frame : frames) {
            if (frame != null) {
                try { frame.close(); } catch (Exception ignored) {}
            }
        }
    }
}
