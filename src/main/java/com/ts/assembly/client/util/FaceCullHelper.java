/*
 * Decides which baked quads of a block model to drop before rendering. filterQuads reads the
 * block's config switches once, then asks shouldCullQuad about each quad. That method derives the
 * quad's centroid and a Newell normal from its packed vertex data and can cull quads that face
 * inward. For quads lying flat on a block face, it looks up the neighbour on that side and applies
 * the same-block, facing-list and full-occlusion tests. getRobustQuadDirection picks the side,
 * isQuadFlushWithBoundary confirms the quad touches it, and isFaceFullyOccluding judges the
 * neighbour face that looks back.
 */
package com.ts.assembly.client.util;

import com.ts.assembly.client.config.TsAssemblyClientConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

public class FaceCullHelper {

    /**
     * Model-space centre of the unit block; centroid offsets in shouldCullQuad are measured from
     * it.
     */
    private static final float CENTER = 0.5F;
    /**
     * Float tolerance: a vertex within 0.001 of 0 or 1 counts as on the block boundary, and the
     * same value thresholds the squared distance and the dot product in the inward test.
     */
    private static final float EPSILON = 0.001F; 

    /**
     * neighborFace is the neighbour's own face that looks back at the quad, the opposite of the
     * quad's side. A true result needs the face to pass the shape test below and then
     * DynamicFaceOcclusionCache.isFaceSolidAndOpaque.
     */
    public static boolean isFaceFullyOccluding(BlockGetter level, BlockPos neighborPos, Direction neighborFace, BlockState neighborState) {
        if (neighborState == null || neighborState.isAir()) return false;
        
        if (neighborState.getBlock() instanceof DoorBlock) return false;
        
        // Trapdoors are judged by panel position, not shape. A closed bottom trapdoor covers only
        // its DOWN face and a closed top one only its UP face. An open one covers only the face
        // opposite its FACING, and every other face is treated as not covering.
        if (neighborState.getBlock() instanceof TrapDoorBlock) {
            boolean isOpen = neighborState.getValue(TrapDoorBlock.OPEN);
            if (!isOpen) {
                Half half = neighborState.getValue(TrapDoorBlock.HALF);
                if (half == Half.BOTTOM && neighborFace != Direction.DOWN) return false;
                if (half == Half.TOP && neighborFace != Direction.UP) return false;
            } else {
                Direction facing = neighborState.getValue(TrapDoorBlock.FACING);
                if (neighborFace != facing.getOpposite()) return false;
            }
        } else {
            // Either a sturdy full face or a full occlusion shape on that side qualifies; the face
            // is rejected only when both fail.
            boolean isFull = neighborState.isFaceSturdy(level, neighborPos, neighborFace, SupportType.FULL) ||
                             Block.isFaceFull(neighborState.getFaceOcclusionShape(level, neighborPos, neighborFace), neighborFace);
            if (!isFull) return false;
        }
        return DynamicFaceOcclusionCache.isFaceSolidAndOpaque(neighborState, neighborFace);
    }

    /**
     * Returns the input list itself when no check applies or nothing is culled, and a new list
     * otherwise, so callers cannot assume a copy. A null level or pos disables every
     * neighbour-based check and leaves only the inward test.
     */
    public static List<BakedQuad> filterQuads(BlockState state, BlockGetter level, BlockPos pos, List<BakedQuad> quads) {
        if (quads == null || quads.isEmpty() || state == null) return quads;

        boolean checkInward = TsAssemblyClientConfig.isCullInwardFaceBlock(state);
        boolean hasLevel = level != null && pos != null;
        boolean checkFacingList = hasLevel && TsAssemblyClientConfig.isCullFacingBlock(state);
        // Passing the state as both arguments asks whether this block takes part in same-block
        // culling at all; the comparison with each actual neighbour happens per quad.
        boolean checkSameBlock = hasLevel && TsAssemblyClientConfig.shouldCullSameBlock(state, state);
        boolean checkFullyOccluded = hasLevel && TsAssemblyClientConfig.shouldCullFacingFullyOccluded(state);
        
        if (!checkInward && !checkFacingList && !checkSameBlock && !checkFullyOccluded) return quads;

        // The first pass only looks for one culled quad, so the case where nothing is culled
        // allocates nothing.
        int firstCulledIdx = -1;
        int size = quads.size();
        for (int i = 0; i < size; i++) {
            if (shouldCullQuad(quads.get(i), checkInward, checkFacingList, checkSameBlock, checkFullyOccluded, level, pos, state)) {
                firstCulledIdx = i;
                break;
            }
        }
        if (firstCulledIdx == -1) return quads;

        // At least one quad is known to go, hence size - 1. Quads before firstCulledIdx already
        // passed, so they are copied without re-testing, and the culled one is skipped.
        List<BakedQuad> result = new ArrayList<>(size - 1);
        for (int i = 0; i < firstCulledIdx; i++) {
            result.add(quads.get(i));
        }

        for (int i = firstCulledIdx + 1; i < size; i++) {
            BakedQuad quad = quads.get(i);
            if (!shouldCullQuad(quad, checkInward, checkFacingList, checkSameBlock, checkFullyOccluded, level, pos, state)) {
                result.add(quad);
            }
        }

        return result;
    }

    /**
     * The check flags come from filterQuads. With a null level or pos, only the inward test can
     * cull.
     */
    public static boolean shouldCullQuad(BakedQuad quad, boolean checkInward, boolean checkFacingList, 
                                         boolean checkSameBlock, boolean checkFullyOccluded,
                                         BlockGetter level, BlockPos pos, BlockState selfState) {
        int[] vertices = quad.getVertices();
        // Four vertices of eight ints each
        if (vertices.length < 32) return false;
        
        // Offsets 0, 8, 16 and 24 hold each vertex's x, with y and z in the next two ints, all
        // stored as float bits.
        float x0 = Float.intBitsToFloat(vertices[0]), y0 = Float.intBitsToFloat(vertices[1]), z0 = Float.intBitsToFloat(vertices[2]);
        float x1 = Float.intBitsToFloat(vertices[8]), y1 = Float.intBitsToFloat(vertices[9]), z1 = Float.intBitsToFloat(vertices[10]);
        float x2 = Float.intBitsToFloat(vertices[16]), y2 = Float.intBitsToFloat(vertices[17]), z2 = Float.intBitsToFloat(vertices[18]);
        float x3 = Float.intBitsToFloat(vertices[24]), y3 = Float.intBitsToFloat(vertices[25]), z3 = Float.intBitsToFloat(vertices[26]);

        float cx = (x0 + x1 + x2 + x3) * 0.25F;
        float cy = (y0 + y1 + y2 + y3) * 0.25F;
        float cz = (z0 + z1 + z2 + z3) * 0.25F;
        float dx = cx - CENTER, dy = cy - CENTER, dz = cz - CENTER;

        // Newell's method gives a normal whose length scales with the quad's area and whose sign
        // follows the vertex winding, so it still works for quads that are not exactly planar.
        float nx = 0, ny = 0, nz = 0;
        nx += (y0 - y1) * (z0 + z1); ny += (z0 - z1) * (x0 + x1); nz += (x0 - x1) * (y0 + y1);
        nx += (y1 - y2) * (z1 + z2); ny += (z1 - z2) * (x1 + x2); nz += (x1 - x2) * (y1 + y2);
        nx += (y2 - y3) * (z2 + z3); ny += (z2 - z3) * (x2 + x3); nz += (x2 - x3) * (y2 + y3);
        nx += (y3 - y0) * (z3 + z0); ny += (z3 - z0) * (x3 + x0); nz += (x3 - x0) * (y3 + y0);

        // A quad counts as inward when its normal points back toward the block centre. Example: a
        // top face at y = 1 has centroid offset (0, 0.5, 0); wound outward its normal is (0, 2, 0)
        // and the dot is 1, so it stays; wound the other way the dot is -1 and it is culled. Quads
        // centred on the block centre skip this test.
        if (checkInward) {
            float distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > EPSILON) {
                float dot = nx * dx + ny * dy + nz * dz;
                if (dot < -EPSILON) return true;
            }
        }
        
        if (level != null && pos != null) {
            Direction dir = getRobustQuadDirection(quad, x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, nx, ny, nz);
            if (dir != null) {
                // Only a quad lying on the block boundary can be hidden by a neighbour. For
                // example, a quad at y = 0.5 that reports UP fails here and is kept.
                if (!isQuadFlushWithBoundary(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, dir)) {
                    return false;
                }

                BlockPos neighborPos = pos.relative(dir);
                BlockState neighborState = level.getBlockState(neighborPos);
                if (neighborState.isAir()) return false;
                
                // An air neighbour never culls. The first rule that applies culls; the order only
                // decides which test answers, not the outcome.
                if (checkSameBlock && TsAssemblyClientConfig.shouldCullSameBlock(selfState, neighborState)) {
                    return true;
                }
                
                // With the facing list enabled and shouldCullFacingIncomplete set, any non-air
                // neighbour culls the flush quad without its shape being checked.
                if (checkFacingList && TsAssemblyClientConfig.shouldCullFacingIncomplete()) {
                    return true;
                }
                
                Direction oppositeDir = dir.getOpposite();
                if (checkFullyOccluded && isFaceFullyOccluding(level, neighborPos, oppositeDir, neighborState)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every vertex must lie within EPSILON of the plane on the given side: 0 for DOWN, NORTH and
     * WEST on y, z and x, and 1 for UP, SOUTH and EAST.
     */
    public static boolean isQuadFlushWithBoundary(float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, Direction dir) {
        return switch (dir) {
            case DOWN -> y0 <= EPSILON && y1 <= EPSILON && y2 <= EPSILON && y3 <= EPSILON;
            case UP -> y0 >= 1.0F - EPSILON && y1 >= 1.0F - EPSILON && y2 >= 1.0F - EPSILON && y3 >= 1.0F - EPSILON;
            case NORTH -> z0 <= EPSILON && z1 <= EPSILON && z2 <= EPSILON && z3 <= EPSILON;
            case SOUTH -> z0 >= 1.0F - EPSILON && z1 >= 1.0F - EPSILON && z2 >= 1.0F - EPSILON && z3 >= 1.0F - EPSILON;
            case WEST -> x0 <= EPSILON && x1 <= EPSILON && x2 <= EPSILON && x3 <= EPSILON;
            case EAST -> x0 >= 1.0F - EPSILON && x1 >= 1.0F - EPSILON && x2 >= 1.0F - EPSILON && x3 >= 1.0F - EPSILON;
        };
    }

    /**
     * Geometry wins over the quad's stored direction, which wins over the dominant normal axis.
     * Ties in the normal go to Y, then Z. Example: normal (1, 1, 0.5) gives UP.
     */
    public static Direction getRobustQuadDirection(BakedQuad quad, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float nx, float ny, float nz) {
        // If all vertices lie on an outer face plane, use geometry over quad.getDirection()
        if (isQuadFlushWithBoundary(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, Direction.UP)) return Direction.UP;
        // The order matters only for a quad collapsed onto an edge that touches two planes; it
        // takes the earlier side.
        if (isQuadFlushWithBoundary(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, Direction.DOWN)) return Direction.DOWN;
        if (isQuadFlushWithBoundary(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, Direction.NORTH)) return Direction.NORTH;
        if (isQuadFlushWithBoundary(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, Direction.SOUTH)) return Direction.SOUTH;
        if (isQuadFlushWithBoundary(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, Direction.WEST)) return Direction.WEST;
        if (isQuadFlushWithBoundary(x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, Direction.EAST)) return Direction.EAST;

        if (quad.getDirection() != null) return quad.getDirection();
        
        float absX = Math.abs(nx), absY = Math.abs(ny), absZ = Math.abs(nz);
        if (absY >= absX && absY >= absZ) return ny > 0 ? Direction.UP : Direction.DOWN;
        if (absZ >= absX && absZ >= absY) return nz > 0 ? Direction.SOUTH : Direction.NORTH;
        if (absX > 0) return nx > 0 ? Direction.EAST : Direction.WEST;
        return null;
    }
}
