// Stand-in for Minecraft's SimpleBakedModel: quads by cull side, plus the unculled ones.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Only quads and a particle sprite are kept here, while Minecraft's model also carries ambient
 * occlusion, GUI lighting and item transforms.
 */
public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculledFaces = new ArrayList<>();
    private final Map<Direction, List<BakedQuad>> culledFaces = new EnumMap<>(Direction.class);
    private final TextureAtlasSprite particleIcon;

    public SimpleBakedModel(TextureAtlasSprite particleIcon) {
        this.particleIcon = particleIcon;
    }

    public void addQuad(Direction cullFace, BakedQuad quad) {
        if (cullFace == null) unculledFaces.add(quad);
        else culledFaces.computeIfAbsent(cullFace, d -> new ArrayList<>()).add(quad);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return particleIcon;
    }
}
