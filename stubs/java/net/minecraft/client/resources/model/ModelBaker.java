// Stand-in for Minecraft's ModelBaker: loads models by id and bakes them.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public interface ModelBaker {
    UnbakedModel getModel(ResourceLocation location);

    BakedModel bake(ResourceLocation location, ModelState state);
}
