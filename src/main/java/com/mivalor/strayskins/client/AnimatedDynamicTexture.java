/*
 * Plays a sequence of decoded frames as one texture. The backing image always holds a copy of the
 * current frame. On each client tick the manager passes in the time, and the texture steps through
 * the per-frame delays, re-uploading only when the frame changed. Closing it unregisters it and
 * frees the backing image and every frame image.
 */
package com.mivalor.strayskins.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * {@link DynamicTexture} 的动画子类：
 *
 * <ul>
 *   <li>构造时把动画第 0 帧烘进 backing image 并上传。</li>
 *   <li>维护全部帧的 NativeImage 副本与每帧延迟；由
 *       {@link AnimationManager#tick} 调用
 *       {@link #tickAnimation(long)} 推进时钟并按需 {@code upload()}。</li>
 *   <li>{@link #close()} 时把每帧内存一并释放——纯 DynamicTexture.close 只释放 backing。</li>
 * </ul>
 */
public final class AnimatedDynamicTexture extends DynamicTexture {

    private final NativeImage[] frames;
    /**
     * Per-frame delay in nanoseconds, indexed like frames; frames must be non-empty and delaysMs
     * at least as long as frames, since current indexes both arrays.
     */
    private final long[] delaysNanos;
    private int current;
    private long lastNanos;
    private long accumNanos;

    public AnimatedDynamicTexture(Supplier<String> nameSupplier, NativeImage[] frames, int[] delaysMs) {
        // The backing image is a fresh image sized to frame 0 and owned by the DynamicTexture; the
        // frames array stays separate from it.
        super(nameSupplier, new NativeImage(frames[0].getWidth(), frames[0].getHeight(), true));
        this.frames = frames;
        this.delaysNanos = new long[delaysMs.length];
        for (int i = 0; i < delaysMs.length; i++) {
            // A 0 ms or negative delay is raised to 1 ms so the advance loop always consumes time;
            // e.g. 50 ms becomes 50_000_000 ns and 0 becomes 1_000_000 ns.
            this.delaysNanos[i] = Math.max(1L, delaysMs[i]) * 1_000_000L;
        }
        this.lastNanos = System.nanoTime();
        // 第 0 帧烘进 backing image 并上传
        getPixels().copyFrom(frames[0]);
        upload();
        AnimationManager.register(this);
    }

    /** 由 {@link AnimationManager#tick} 调用；累积时差，跨过每一帧的延迟阈值后切到下一帧 */
    public void tickAnimation(long nowNanos) {
        long elapsed = nowNanos - lastNanos;
        lastNanos = nowNanos;
        // A non-positive step or a single-frame animation does nothing, but lastNanos is already
        // updated so the next tick measures from now.
        if (elapsed <= 0 || frames.length <= 1) return;
        accumNanos += elapsed;
        boolean changed = false;
        int guard = 0;
        // 一次最多推进 frames.length 帧，避免长时间停顿后循环过久
        while (accumNanos >= delaysNanos[current] && guard++ < frames.length) {
            accumNanos -= delaysNanos[current];
            current = (current + 1) % frames.length;
            changed = true;
        }
        // Once the guard has counted frames.length advances, the leftover backlog is dropped so
        // the animation resumes from the current frame rather than catching up.
        if (guard >= frames.length) accumNanos = 0;  // 丢弃积压的时间
        if (changed) {
            // Copy and upload happen once per tick, even when several frames were skipped.
            getPixels().copyFrom(frames[current]);
            upload();
        }
    }

    @Override
    public void close() {
        // Unregistering before freeing stops a later tick from copying out of closed frames.
        AnimationManager.unregister(this);
        super.close();
        // 把每帧内存也释放——纯 DynamicTexture.close 只管 backing
        for (NativeImage frame : frames) {
            if (frame != null) {
                try { frame.close(); } catch (Exception ignored) {}
            }
        }
    }
}
