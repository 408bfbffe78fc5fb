/*
 * Exposes DynamicTexture's private pixels field so that AnimatedTexture can swap in another frame
 * image before calling upload.
 */
package com.prilafen.snnas.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DynamicTexture.class)
public interface DynamicTextureAccessor {
    @Accessor("pixels")
    NativeImage getPixels();

    @Accessor("pixels")
    void setPixels(NativeImage pixels);
}
