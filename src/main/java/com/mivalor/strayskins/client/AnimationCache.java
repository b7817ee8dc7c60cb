package com.mivalor.strayskins.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * 动画帧暂存：解码后通过本类把帧数据附着到基础图像上，
 * 之后由 {@link #takeFrames(NativeImage)} 取出并交给 {@link AnimatedDynamicTexture} 接管。
 *
 * <ul>
 *   <li>{@link #attachFrames}：把解码帧暂存到一表（NativeImage -> AnimatedFrames）。</li>
 *   <li>{@link #takeFrames}：把暂存帧数据摘出来，仅消费一次。</li>
 * </ul>
 *
 * <p>{@link #clear} 释放所有尚未被取走的帧。</p>
 */
public final class AnimationCache {
    private AnimationCache() {}

    /** baseImage -> AnimatedFrames。来自同一 baseImage 引用才一一对应，identity 比较。 */
    private static final Map<NativeImage, AnimatedFrames> PENDING = Collections.synchronizedMap(new IdentityHashMap<>());

    /** 暂存帧；任一参数为 null 时释放帧并忽略 */
    public static void attachFrames(NativeImage baseImage, AnimatedFrames frames) {
        if (baseImage == null || frames == null) {
            if (frames != null) frames.close();
            return;
        }
        PENDING.put(baseImage, frames);
    }

    /** 取出并移除暂存帧；调一次后 frames 转移给调用方接管 */
    public static AnimatedFrames takeFrames(NativeImage baseImage) {
        if (baseImage == null) return null;
        return PENDING.remove(baseImage);
    }

    /** 清空 PENDING，每一帧都要 close 防内存泄露 */
    public static void clear() {
        // Iterating a synchronizedMap view requires holding the map's own lock. Otherwise a
        // concurrent put can break the loop.
        synchronized (PENDING) {
            for (AnimatedFrames f : PENDING.values()) f.close();
            PENDING.clear();
        }
    }

    /** 从形如 {@code scheme://host/<rel>?...} 的 URL 中提取并解码 rel */
    public static String parseRelPath(String url) {
        if (url == null) return null;
        int scheme = url.indexOf("://");
        String noScheme = url.substring(scheme >= 0 ? scheme + 3 : 0);
        int slash = noScheme.indexOf('/');
        if (slash < 0) return null;
        String path = noScheme.substring(slash + 1);
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        try {
            return URLDecoder.decode(path, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }
}
