// Stand-in for the game's RenderPipeline: a named set of shader defines and GPU states, built from snippets.
package com.mojang.blaze3d.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

public record RenderPipeline(String location, Map<String, Object> defines, BindGroupLayout bindGroupLayout,
                             ColorTargetState colorTargetState, boolean cull) {
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        // Only each snippet's defines carry over, since a Snippet here holds nothing else; the
        // game's snippets also hold the builder's other settings, and its builder copies those
        // too.
        for (Snippet snippet : snippets) builder.defines.putAll(snippet.defines());
        return builder;
    }

    public record Snippet(Map<String, Object> defines) {}

    public static final class Builder {
        private final Map<String, Object> defines = new LinkedHashMap<>();
        private String location;
        private BindGroupLayout bindGroupLayout;
        private ColorTargetState colorTargetState;
        private boolean cull = true;

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            defines.put(name, value);
            return this;
        }

        public Builder withShaderDefine(String name) {
            defines.put(name, true);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            this.bindGroupLayout = layout;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(Map.copyOf(defines));
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("Missing location");
            return new RenderPipeline(location, Map.copyOf(defines), bindGroupLayout, colorTargetState, cull);
        }
    }
}
