// Stand-in for Minecraft's VoxelShape: only the whole cube and the empty shape.
package net.minecraft.world.phys.shapes;

public final class VoxelShape {
    public static final VoxelShape BLOCK = new VoxelShape();
    public static final VoxelShape EMPTY = new VoxelShape();

    private VoxelShape() {
    }
}
