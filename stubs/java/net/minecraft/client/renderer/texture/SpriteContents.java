// Stand-in for Minecraft's SpriteContents after the host applied the mod's accessor mixin: a sprite's name and image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.ts.assembly.mixin.SpriteContentsAccessor;
import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements SpriteContentsAccessor {
    private final ResourceLocation name;
    /**
     * No mip levels or animation, unlike Minecraft's class.
     */
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return originalImage.getWidth();
    }

    public int height() {
        return originalImage.getHeight();
    }

    @Override
    public NativeImage tsassembly$getOriginalImage() {
        return originalImage;
    }
}
