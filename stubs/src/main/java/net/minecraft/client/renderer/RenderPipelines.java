// Stand-in for Minecraft's RenderPipelines: the entity snippet and the registry of pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RenderPipelines {
    /**
     * This stub never registers anything, so the map stays empty; Minecraft's class fills it with
     * its built-in pipelines as it loads.
     */
    private static final Map<String, RenderPipeline> PIPELINES_BY_LOCATION = new ConcurrentHashMap<>();
    private static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder()
            .withShaderDefine("ENTITY").withBindGroupLayout(BindGroupLayouts.SAMPLER1).buildSnippet();

    private static RenderPipeline register(RenderPipeline pipeline) {
        if (PIPELINES_BY_LOCATION.putIfAbsent(pipeline.location(), pipeline) != null) {
            throw new IllegalStateException("Duplicate pipeline " + pipeline.location());
        }
        return pipeline;
    }

    public static RenderPipeline get(String location) {
        return PIPELINES_BY_LOCATION.get(location);
    }
}
