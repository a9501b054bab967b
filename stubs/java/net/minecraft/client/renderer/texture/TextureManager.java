// Stand-in for Minecraft's TextureManager: textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, AbstractTexture texture) {
        textures.put(id, texture);
    }

    /**
     * Unknown ids give null; Minecraft loads a SimpleTexture.
     */
    public AbstractTexture getTexture(ResourceLocation id) {
        return textures.get(id);
    }
}
