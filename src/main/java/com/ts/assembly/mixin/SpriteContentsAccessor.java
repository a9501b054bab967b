package com.ts.assembly.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a sprite's source image, so face culling can look for transparent pixels.
 */
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    /**
     * Reads SpriteContents' private originalImage field. The tsassembly$ prefix keeps the name
     * from clashing on that class.
     */
    @Accessor("originalImage")
    NativeImage tsassembly$getOriginalImage();
}
