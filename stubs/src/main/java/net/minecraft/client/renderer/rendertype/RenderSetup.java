// Stand-in for Minecraft's RenderSetup: a pipeline with its textures and draw options.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;

import net.minecraft.resources.Identifier;

public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, OutlineProperty outline) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public enum OutlineProperty { NONE, IS_OUTLINE, AFFECTS_OUTLINE }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new java.util.LinkedHashMap<>();
        private OutlineProperty outline = OutlineProperty.NONE;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        /**
         * These four options record nothing here, so the built setup omits them; the game's
         * builder keeps them.
         */
        public Builder useLightmap() {
            return this;
        }

        public Builder useOverlay() {
            return this;
        }

        public Builder affectsCrumbling() {
            return this;
        }

        public Builder sortOnUpload() {
            return this;
        }

        public Builder setOutline(OutlineProperty outline) {
            this.outline = outline;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), outline);
        }
    }
}
