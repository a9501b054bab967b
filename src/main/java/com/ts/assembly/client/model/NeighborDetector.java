package com.ts.assembly.client.model;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Connected-texture masks: a neighbor counts when it is the same Block instance or of the same
 * class and state.is(target) holds.
 */
public class NeighborDetector {

    /**
     * Oblicza maskę dla każdej z 6 ścian bloku (dla 4 rogów + 4 narożniki "T").
     * Zwraca tablicę 6 liczb (masek bitowych, int), gdzie indeks tablicy to indeks
     * ściany.
     * - Index == Direction.get3DDataValue() (0 DOWN, 1 UP, 2 NORTH, 3 SOUTH, 4
     * WEST, 5 EAST)
     */
    public static int[] calculateMasks(BlockAndTintGetter level, BlockPos pos, BlockState selfState) {
        int[] masks = new int[6];
        Block targetBlock = selfState.getBlock();
        Class<? extends Block> targetClass = targetBlock.getClass();

        // Musimy obliczyć maskę dla KAŻDEJ ściany bloku
        for (Direction face : Direction.values()) {
            // Each entry is an 8-bit mask from getFaceMask, so values lie in 0..255.
            masks[face.get3DDataValue()] = getFaceMask(level, pos, face, targetBlock, targetClass);
        }
        return masks;
    }

    /**
     * Oblicza 8-bitową maskę dla konkretnej ściany (np. UP) bloku.
     * Ta maska mówi, czy ta konkretna ściana ma krawędzie/rogi styczne do SĄSIADÓW
     * TEGO SAMEGO TYPU.
     */
    private static int getFaceMask(BlockAndTintGetter level, BlockPos pos, Direction face, Block target,
            Class<? extends Block> targetClass) {
        // Przypisujemy kierunki globalne na lokalne dla tej ściany.
        // "Top" (T) to kierunek, w którym skierowana jest sama ściana.
        Direction top = face;
        // Local axes as seen looking at the face; NORTH and EAST swap left/right relative to SOUTH
        // and WEST so the texture is not mirrored.
        Direction up, down, left, right;

        // Mapujemy kierunki globalne (UP, DOWN, EAST, etc.)
        // na lokalne góra/dół/lewo/prawo dla KONKRETNEJ ściany.
        switch (face) {
            case UP:
                up = Direction.NORTH;
                down = Direction.SOUTH;
                left = Direction.WEST;
                right = Direction.EAST;
                break;
            case DOWN:
                up = Direction.SOUTH;
                down = Direction.NORTH;
                left = Direction.WEST;
                right = Direction.EAST;
                break;
            case NORTH:
                up = Direction.UP;
                down = Direction.DOWN;
                left = Direction.EAST;
                right = Direction.WEST;
                break;
            case SOUTH:
                up = Direction.UP;
                down = Direction.DOWN;
                left = Direction.WEST;
                right = Direction.EAST;
                break;
            case WEST:
                up = Direction.UP;
                down = Direction.DOWN;
                left = Direction.NORTH;
                right = Direction.SOUTH;
                break;
            case EAST:
                up = Direction.UP;
                down = Direction.DOWN;
                left = Direction.SOUTH;
                right = Direction.NORTH;
                break;
            default:
                throw new IllegalStateException();
        }

        // --- Boki (proste: czy blok tego samego typu istnieje w tym kierunku?) ---
        boolean bU = isBlock(level, pos.relative(up), target, targetClass);
        boolean bD = isBlock(level, pos.relative(down), target, targetClass);
        boolean bL = isBlock(level, pos.relative(left), target, targetClass);
        boolean bR = isBlock(level, pos.relative(right), target, targetClass);

        // --- Góra (czy przed ścianą, obok sąsiedniej pozycji, jest blok tego samego typu?) ---
        boolean bUT = isBlock(level, pos.relative(up).relative(top), target, targetClass);
        boolean bDT = isBlock(level, pos.relative(down).relative(top), target, targetClass);
        boolean bLT = isBlock(level, pos.relative(left).relative(top), target, targetClass);
        boolean bRT = isBlock(level, pos.relative(right).relative(top), target, targetClass);

        // --- Rogi (ocena każdego z czterech narożników ściany) ---
        boolean drawUL = evalCorner(level, pos, target, targetClass, up, left, top, bU, bUT, bL, bLT);
        boolean drawUR = evalCorner(level, pos, target, targetClass, up, right, top, bU, bUT, bR, bRT);
        boolean drawDL = evalCorner(level, pos, target, targetClass, down, left, top, bD, bDT, bL, bLT);
        boolean drawDR = evalCorner(level, pos, target, targetClass, down, right, top, bD, bDT, bR, bRT);

        // --- Pakowanie 8-bitowej maski ---
        int mask = 0;
        // Boki (bit 0-3):
        if (!bU)
            mask |= 1 << 0; // 1 = Top
        if (!bD)
            mask |= 1 << 1; // 2 = Bottom
        if (!bL)
            mask |= 1 << 2; // 4 = Left
        if (!bR)
            mask |= 1 << 3; // 8 = Right

        // Rogi "T" (bit 4-7):
        if (drawUL)
            mask |= 1 << 4; // 16 = TopLeft
        if (drawUR)
            mask |= 1 << 5; // 32 = TopRight
        if (drawDL)
            mask |= 1 << 6; // 64 = BottomLeft
        if (drawDR)
            mask |= 1 << 7; // 128 = BottomRight

        return mask;
    }

    /**
     * Logika dla narożnika "T", sprawdzająca sąsiedztwo w 3D.
     */
    private static boolean evalCorner(BlockAndTintGetter level, BlockPos pos, Block target,
            Class<? extends Block> targetClass,
            Direction dirA, Direction dirB, Direction top,
            boolean a, boolean at, boolean b, boolean bt) {

        // 1. Po którejś stronie brak sąsiada, ale przed nim (w kierunku ściany)
        // jest blok tego samego typu.
        if ((!a && at) || (!b && bt)) {
            return true;
        }

        boolean openA = !a && !at;
        boolean openB = !b && !bt;

        // 2. Obie strony całkowicie otwarte.
        if (openA && openB) {
            return true;
        }

        // Sprawdzamy obecność diagonali A+B tego samego typu
        boolean diag = isBlock(level, pos.relative(dirA).relative(dirB), target, targetClass);

        // a) Brak diagonali, jedna strona otwarta, a druga zajęta.
        if (!diag && ((openA && b) || (openB && a))) {
            return true;
        }

        // b) Jest diagonala, zajęta dokładnie jedna strona i przed którąś ze stron brak bloku.
        if (diag && (a ^ b) && (!at || !bt)) {
            return true;
        }

        // 3. Narożnik wewnętrzny: obie strony zajęte, brak diagonali.
        if (!diag && a && b) {
            if (!at && !bt) {
                return true;
            }
            // dokładnie jedna strona ma blok przed sobą – rysuj, jeśli przed diagonalą
            // brak bloku tego samego typu
            if (at ^ bt) {
                // The block in front of the diagonal is read only here, to save a lookup on other
                // cases.
                boolean diagTop = isBlock(level, pos.relative(dirA).relative(dirB).relative(top), target, targetClass);
                if (!diagTop) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isBlock(BlockAndTintGetter level, BlockPos pos, Block target, Class<? extends Block> targetClass) {
        BlockState neighborState = level.getBlockState(pos);
        // Air and null never count as a neighbour.
        if (neighborState == null || neighborState.isAir()) {
            return false;
        }

        var neighborBlock = neighborState.getBlock();
        if (neighborBlock == target) {
            return true;
        }

        // fast-fail for clearly different classes
        if (neighborBlock.getClass() != targetClass) {
            return false;
        }

        return neighborState.is(target);
    }
}
