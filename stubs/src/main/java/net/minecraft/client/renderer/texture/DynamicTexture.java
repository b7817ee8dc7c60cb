// Stand-in for Minecraft's DynamicTexture: a texture backed by a NativeImage; upload() counts uploads to the GPU it stands for.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public void upload() {
        if (pixels == null) throw new IllegalStateException("Texture " + label.get() + " is closed");
        uploads++;
    }

    public int uploads() {
        return uploads;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            pixels = null;
        }
    }
}
