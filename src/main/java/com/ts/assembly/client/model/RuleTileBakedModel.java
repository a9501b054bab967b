/*
 * Wraps a block model and reworks its quads per block position. getModelData records the level and
 * position, and for blocks that have rules the neighbour masks from NeighborDetector; getQuads
 * reads them back from ModelData. The wrapped model's quads then go through three stages in order:
 * FaceCullHelper filtering, rule-tile retexturing unless 3D compatibility is active for the state,
 * and a reversed backface after each quad for fake-cull blocks. A quad that no stage touches
 * passes through as it was.
 */
package com.ts.assembly.client.model;

import com.ts.assembly.client.config.RuleConfig;
import com.ts.assembly.client.config.TsAssemblyClientConfig;
import com.ts.assembly.client.registry.RuleTileRegistry;
import com.ts.assembly.client.util.FaceCullHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Wraps every block model: culls hidden faces, draws rule tiles chosen by the neighbour masks and
 * adds backfaces to fake-cull blocks.
 */
public class RuleTileBakedModel extends BakedModelWrapper<BakedModel> {
    /**
     * Private keys: only this class writes and reads these entries, from getModelData to getQuads.
     */
    private static final ModelProperty<BlockAndTintGetter> LEVEL = new ModelProperty<>();
    private static final ModelProperty<BlockPos> POS = new ModelProperty<>();
    /**
     * One int per face, indexed by Direction.get3DDataValue; the low 4 bits mark open sides and
     * the bits above them mark corners.
     */
    private static final ModelProperty<int[]> MASKS = new ModelProperty<>();

    /**
     * Composite (3x3) tiles in drawing order: {mask bit, column, row}. The centre has no bit and is
     * always drawn.
     */
    private static final int[][] COMPOSITE_TILES = {
            {0, 1, 1}, {1, 1, 0}, {2, 1, 2}, {4, 0, 1}, {8, 2, 1},
            {16, 0, 0}, {32, 2, 0}, {64, 0, 2}, {128, 2, 2}};

    public RuleTileBakedModel(BakedModel originalModel) {
        super(originalModel);
    }

    /**
     * The wrapped model as passed in, with no culling, tiles or backfaces.
     */
    public BakedModel getVanillaModel() {
        return originalModel;
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        // Derives from the wrapped model's own data so its properties survive; level and position
        // are always added.
        ModelData.Builder builder = super.getModelData(level, pos, state, modelData).derive().with(LEVEL, level).with(POS, pos);
        // Blocks without rules get no masks, which skips both the neighbour scan and tiling in
        // getQuads.
        if (RuleTileRegistry.hasRulesFor(state.getBlock())) {
            builder.with(MASKS, NeighborDetector.calculateMasks(level, pos, state));
        }
        return builder.build();
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
        // With no state there is no block to judge, so the wrapped quads go out unchanged.
        List<BakedQuad> quads = super.getQuads(state, side, rand, data, renderType);
        if (state == null) return quads;
        // Culling runs first, so tiles and backfaces are made only for quads that are kept.
        quads = FaceCullHelper.filterQuads(state, data.get(LEVEL), data.get(POS), quads);

        int[] masks = data.get(MASKS);
        if (masks != null && !TsAssemblyClientConfig.is3DCompatibilityActiveFor(state)) {
            List<BakedQuad> tiled = new ArrayList<>();
            for (BakedQuad quad : quads) {
                addRuleTiles(tiled, quad, state, masks);
            }
            quads = tiled;
        }

        // Each quad is followed by its reversed copy, doubling the count: a glass cube's 6 quads
        // become 12.
        if (TsAssemblyClientConfig.isFakeCullBlock(state)) {
            List<BakedQuad> withBackfaces = new ArrayList<>(quads.size() * 2);
            for (BakedQuad quad : quads) {
                withBackfaces.add(quad);
                withBackfaces.add(backface(quad, state));
            }
            quads = withBackfaces;
        }
        return quads;
    }

    private static void addRuleTiles(List<BakedQuad> out, BakedQuad quad, BlockState state, int[] masks) {
        Direction d = quad.getDirection();
        // Side-less quads and quads with no matching rule pass unchanged.
        RuleConfig rule = d == null ? null : RuleTileRegistry.getMatchedRule(state.getBlock(), d, quad.getSprite());
        if (rule == null) {
            out.add(quad);
            return;
        }
        int mask = masks[d.get3DDataValue()];
        // If the sheet sprite is not found, retexture returns the quad as it is.
        TextureAtlasSprite sheet = RuleTileRegistry.getSprite(rule.texture);
        if (rule.isPaneEdge) {
            // Pane edges map the whole sheet onto the quad, as one cell of a 1x1 grid.
            out.add(retexture(quad, sheet, 0, 0, 1));
        } else if (rule.isComposite) {
            // The original quad stays underneath and overlays follow in COMPOSITE_TILES order: the
            // centre, then each tile whose bit is set, provided its cell is MAIN; mask 17 (bits 1
            // and 16) adds cells (1,0) and (0,0) after the centre.
            out.add(quad);
            for (int[] tile : COMPOSITE_TILES) {
                if ((tile[0] == 0 || (mask & tile[0]) != 0) && rule.tileModes[tile[1]][tile[2]] == RuleConfig.TileMode.MAIN) {
                    out.add(retexture(quad, sheet, tile[1], tile[2], 3));
                }
            }
        } else {
            // Side bits pick tiles 1..15; a face open on no side picks 16.. by its corner bits.
            int n = (mask & 15) != 0 ? (mask & 15) : 16 + (mask >> 4);
            // The cell index runs across rows of six: mask 5 gives cell 5 at column 5, row 0; mask
            // 48 has no side bits and gives 16 + 3 = 19 at column 1, row 3; mask 0 gives 16 at
            // column 4, row 2.
            int col = n % 6;
            int row = n / 6;
            RuleConfig.TileMode mode = rule.tileModes[col][row];
            if (mode == RuleConfig.TileMode.MAIN) {
                out.add(retexture(quad, sheet, col, row, 6));
            } else if (mode == RuleConfig.TileMode.ORIGINAL_TEXTURE) {
                // ORIGINAL_TEXTURE maps the whole original_texture sprite over the quad; any other
                // mode but MAIN keeps the quad as it is.
                out.add(retexture(quad, RuleTileRegistry.getSprite(rule.original_texture), 0, 0, 1));
            } else {
                out.add(quad);
            }
        }
    }

    /**
     * Moves each vertex's UV from the quad's sprite into cell (col, row) of a grid x grid sheet,
     * at the same place within it. A null target leaves the quad as it is.
     */
    private static BakedQuad retexture(BakedQuad quad, TextureAtlasSprite target, int col, int row, int grid) {
        if (target == null) return quad;
        TextureAtlasSprite s = quad.getSprite();
        // Works on a copy of the vertex array, so the incoming quad keeps its UVs.
        int[] v = quad.getVertices().clone();
        for (int i = 0; i < 4; i++) {
            int o = i * 8;
            float relU = (Float.intBitsToFloat(v[o + 4]) - s.getU0()) / (s.getU1() - s.getU0());
            float relV = (Float.intBitsToFloat(v[o + 5]) - s.getV0()) / (s.getV1() - s.getV0());
            // Example: grid 3, col 2 and a vertex at relU 0.5 land at 2.5 / 3, about 0.833 of the
            // way across the target's U span.
            v[o + 4] = Float.floatToRawIntBits(target.getU0() + (col + relU) / grid * (target.getU1() - target.getU0()));
            v[o + 5] = Float.floatToRawIntBits(target.getV0() + (row + relV) / grid * (target.getV1() - target.getV0()));
        }
        // Tint, direction and shading are kept; only the sprite and UVs change.
        return new BakedQuad(v, quad.getTintIndex(), quad.getDirection(), target, quad.isShade());
    }

    /**
     * The same four vertices in reverse order, so the copy faces the other way. Invert-backface
     * blocks mirror its U, or its V when the quad faces up or down, within the quad's own UV span.
     */
    private static BakedQuad backface(BakedQuad quad, BlockState state) {
        int[] v = quad.getVertices();
        int[] back = new int[v.length];
        for (int i = 0; i < 4; i++) {
            // Vertex i of the copy is vertex 3 - i of the source, so 0,1,2,3 become 3,2,1,0 and
            // the winding, and with it the facing, flips.
            System.arraycopy(v, (3 - i) * 8, back, i * 8, 8);
        }
        TextureAtlasSprite s = quad.getSprite();
        if (TsAssemblyClientConfig.isInvertBackfaceBlock(state)) {
            boolean vertical = facesUpOrDown(quad, state);
            int offset = vertical ? 5 : 4;
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                min = Math.min(min, Float.intBitsToFloat(back[i * 8 + offset]));
                max = Math.max(max, Float.intBitsToFloat(back[i * 8 + offset]));
            }
            float sum = min + max;
            for (int i = 0; i < 4; i++) {
                // Each value becomes min + max - value, e.g. a span from 0.25 to 0.5 maps 0.25 to
                // 0.5, so the mirror stays inside the quad's own UV span.
                back[i * 8 + offset] = Float.floatToRawIntBits(sum - Float.intBitsToFloat(back[i * 8 + offset]));
            }
        }
        Direction d = quad.getDirection();
        // The backface reports the opposite direction; a side-less quad stays side-less.
        return new BakedQuad(back, quad.getTintIndex(), d == null ? null : d.getOpposite(), s, quad.isShade());
    }

    /**
     * Read from the quad's direction, or for relative-position blocks from the offset of the quad's
     * centre to the block centre, Y being its largest component.
     */
    private static boolean facesUpOrDown(BakedQuad quad, BlockState state) {
        if (!TsAssemblyClientConfig.isRelativePositionBlock(state)) {
            // A side-less quad counts as not facing up or down, so its U is mirrored.
            return quad.getDirection() != null && quad.getDirection().getAxis() == Direction.Axis.Y;
        }
        int[] v = quad.getVertices();
        float[] offset = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            for (int i = 0; i < 4; i++) {
                // Averaging the four vertices gives the quad's centre; the offset is then taken
                // from 0.5, the centre of a block spanning 0 to 1.
                offset[axis] += Float.intBitsToFloat(v[i * 8 + axis]) / 4;
            }
            offset[axis] = Math.abs(offset[axis] - 0.5F);
        }
        // Ties go to Y: a face at y = 0 centred at (0.5, 0, 0.5) has offsets (0, 0.5, 0) and
        // counts as up or down.
        return offset[1] >= offset[0] && offset[1] >= offset[2];
    }
}
