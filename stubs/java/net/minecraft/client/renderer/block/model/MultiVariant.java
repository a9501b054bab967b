// Stand-in for Minecraft's MultiVariant: the models a blockstate variant names; the first is baked, rotation ignored.
package net.minecraft.client.renderer.block.model;

import java.util.List;
import java.util.function.Function;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

public class MultiVariant implements UnbakedModel {
    private final List<ResourceLocation> models;

    public MultiVariant(List<ResourceLocation> models) {
        this.models = models;
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> resolver) {
        models.forEach(resolver::apply);
    }

    @Override
    public BakedModel bake(ModelBaker baker, Function<Material, TextureAtlasSprite> sprites, ModelState state) {
        return baker.bake(models.get(0), state);
    }
}
