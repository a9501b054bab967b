// Stand-in for Minecraft's MultiPartBakedModel: the quads of each part whose condition the state meets.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class MultiPartBakedModel implements BakedModel {
    private final List<Predicate<BlockState>> conditions;
    private final List<BakedModel> parts;

    public MultiPartBakedModel(List<Predicate<BlockState>> conditions, List<BakedModel> parts) {
        this.conditions = conditions;
        this.parts = parts;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
        List<BakedQuad> quads = new ArrayList<>();
        if (state == null) return quads;
        for (int i = 0; i < parts.size(); i++) {
            if (conditions.get(i).test(state)) quads.addAll(parts.get(i).getQuads(state, side, rand));
        }
        return quads;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return parts.isEmpty() ? null : parts.get(0).getParticleIcon();
    }
}
