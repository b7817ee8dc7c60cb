/*
 * Builds and registers one custom entity pipeline with translucent blending, a very low alpha
 * cutout and no back-face culling. It also hands out render types that bind a given texture to
 * that pipeline. init is called at client start. After that, entityTranslucent caches one render
 * type per texture and outline flag. It returns null whenever the pipeline is absent, leaving the
 * caller to choose a vanilla type.
 */
package com.mivalor.strayskins.client;

import com.mivalor.strayskins.StraySkins;
import com.mivalor.strayskins.mixin.client.RenderPipelinesAccessor;
import com.mivalor.strayskins.mixin.client.RenderTypeInvoker;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/**
 * StraySkins 自定义渲染类型集合。
 *
 * <p>自定义管线：低 alpha 裁切 + 禁用背面剔除。</p>
 */
public final class StraySkinsRenderTypes {

    // 管线资源定位符 pipeline/strayskins_entity_translucent
    private static final String PIPELINE_LOCATION = "pipeline/strayskins_entity_translucent";
    /**
     * Shared name of every render type created here; types differ by texture and outline setup,
     * not by name.
     */
    private static final String TYPE_NAME = "strayskins_entity_translucent";

    /** 自定义管线；初始化失败时留作 null 触发回退 */
    private static volatile RenderPipeline pipeline;
    /**
     * Keyed by the texture's string form plus the outline flag; entries are never removed.
     */
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private StraySkinsRenderTypes() {}

    /**
     * 注册低阈值裁切的自定义管线。由 {@link StraySkins#onInitializeClient} 首次调用。
     */
    public static void init() {
        // Returns early once a pipeline exists, so repeat calls do not register a second one.
        if (pipeline != null) return;
        try {
            // Starts from the vanilla entity snippet read through an accessor, then adds a 0.001
            // alpha cutout define, per-face lighting, an extra sampler bind group, translucent
            // blending and culling turned off.
            RenderPipeline built = RenderPipeline.builder(
                    RenderPipelinesAccessor.strayskins$entitySnippet()
            )
                    .withLocation(PIPELINE_LOCATION)
                    .withShaderDefine("ALPHA_CUTOUT", 0.001F)
                    .withShaderDefine("PER_FACE_LIGHTING")
                    .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .build();
            // Registered before the field is set, so entityTranslucent never hands out a pipeline
            // that was not registered.
            RenderPipelinesAccessor.strayskins$register(built);
            pipeline = built;
            StraySkins.LOGGER.info("[Render] 已注册低 alpha 裁切的 entity_translucent 管线");
        } catch (Throwable t) {
            // Catches Throwable so linkage or accessor errors also fall back to vanilla rendering
            // instead of failing client start.
            StraySkins.LOGGER.error("[Render] 构建自定义管线失败，将回退原版渲染", t);
            pipeline = null;
        }
    }

    /**
     * @return 自定义 entity_translucent 渲染类型；环境未初始化或失败时返回 null，外部需回退到原版类型
     */
    public static RenderType entityTranslucent(Identifier texture, boolean outline) {
        // Read once into a local, so the null check and the cache lookup see the same value.
        RenderPipeline p = pipeline;
        if (p == null || texture == null) return null;
        // Example: a texture ns:a with outline true gives the key ns:a|true, and the false variant
        // is a separate entry.
        String key = texture + "|" + outline;
        return CACHE.computeIfAbsent(key, k -> create(texture, outline));
    }

    private static RenderType create(Identifier texture, boolean outline) {
        // Reads the field again; create is reached only after entityTranslucent has seen it
        // non-null.
        var setup = RenderSetup.builder(pipeline)
                .withTexture("Sampler0", texture)
                .useLightmap()
                .useOverlay()
                .affectsCrumbling()
                .sortOnUpload()
                .setOutline(outline ? RenderSetup.OutlineProperty.AFFECTS_OUTLINE : RenderSetup.OutlineProperty.NONE)
                .createRenderSetup();
        // The render type is created through an invoker accessor with the shared name and this
        // setup.
        return RenderTypeInvoker.strayskins$create(TYPE_NAME, setup);
    }

}
