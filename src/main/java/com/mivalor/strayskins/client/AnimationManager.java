package com.mivalor.strayskins.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 动画 tick 调度：{@link #tick} 推进所有活跃的 {@link AnimatedDynamicTexture}。
 *
 * <p>包装类构造时自动 {@link #register}，{@code close} 时自动 {@link #unregister}。
 * 别的代码不应直接用这套 API。</p>
 */
public final class AnimationManager {
    private AnimationManager() {}

    /** 当前活跃的动画纹理。线程安全用 ConcurrentHashMap 的 keySet 视图。 */
    private static final Set<AnimatedDynamicTexture> ACTIVE = ConcurrentHashMap.newKeySet();

    public static void register(AnimatedDynamicTexture texture) { ACTIVE.add(texture); }

    public static void unregister(AnimatedDynamicTexture texture) { ACTIVE.remove(texture); }

    /** 以当前 nanoTime 推进所有活跃动画纹理 */
    public static void tick() {
        if (ACTIVE.isEmpty()) return;
        // One timestamp is shared, so all textures advance against the same clock in a tick.
        long nowNanos = System.nanoTime();
        for (AnimatedDynamicTexture texture : ACTIVE) {
            texture.tickAnimation(nowNanos);
        }
    }
}
