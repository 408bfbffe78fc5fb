// Stand-in for Minecraft's DynamicTexture, not its code: no GPU, upload() keeps the image that would be shown.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture implements AutoCloseable {
    private NativeImage pixels;
    private NativeImage uploaded;

    /**
     * The label is ignored here.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public void upload() {
        uploaded = pixels;
    }

    public NativeImage uploaded() {
        return uploaded;
    }

    @Override
    public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
    }
}
