// Stand-in for Minecraft's RenderType: a named render setup; the game's own entity types come from here too.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public class RenderType {
    private static final RenderPipeline ENTITY_TRANSLUCENT =
            RenderPipeline.builder().withLocation("pipeline/entity_translucent").build();

    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    private static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    /** The game's own type for a player's skin. */
    public static RenderType entityTranslucent(Identifier texture, boolean outline) {
        return create("entity_translucent", RenderSetup.builder(ENTITY_TRANSLUCENT).withTexture("Sampler0", texture)
                .setOutline(outline ? RenderSetup.OutlineProperty.AFFECTS_OUTLINE : RenderSetup.OutlineProperty.NONE)
                .createRenderSetup());
    }

    public RenderSetup setup() {
        return setup;
    }

    @Override
    public String toString() {
        return name + "[" + setup.pipeline().location() + ", " + setup.textures().get("Sampler0") + "]";
    }
}
