// Stand-in for Minecraft's MultiPart: blockstate parts applied when the state meets their "when".
package net.minecraft.client.renderer.block.model.multipart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.client.renderer.block.model.MultiVariant;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.MultiPartBakedModel;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class MultiPart implements UnbakedModel {
    private final List<Predicate<BlockState>> conditions;
    private final List<MultiVariant> parts;

    public MultiPart(List<Predicate<BlockState>> conditions, List<MultiVariant> parts) {
        this.conditions = conditions;
        this.parts = parts;
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> resolver) {
        parts.forEach(part -> part.resolveParents(resolver));
    }

    @Override
    public BakedModel bake(ModelBaker baker, Function<Material, TextureAtlasSprite> sprites, ModelState state) {
        List<BakedModel> baked = new ArrayList<>();
        parts.forEach(part -> baked.add(part.bake(baker, sprites, state)));
        return new MultiPartBakedModel(conditions, baked);
    }
}
