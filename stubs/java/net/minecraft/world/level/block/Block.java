// Stand-in for Minecraft's Block: its shape flags, its states and its registry holder.
package net.minecraft.world.level.block;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();
    private final boolean fullCube;
    private final boolean canOcclude;
    private final StateDefinition stateDefinition;

    public Block(boolean fullCube, boolean canOcclude, Property<?>... properties) {
        this.fullCube = fullCube;
        this.canOcclude = canOcclude;
        this.stateDefinition = new StateDefinition(this, properties);
        synchronized (STATE_IDS) {
            stateDefinition.getPossibleStates().forEach(s -> STATE_IDS.put(s, STATE_IDS.size()));
        }
    }

    public static int getId(BlockState state) {
        return STATE_IDS.get(state);
    }

    public static boolean isFaceFull(VoxelShape shape, Direction face) {
        // Only the full-cube shape counts, whatever the face; Minecraft compares the shape's
        // outline on that face.
        return shape == VoxelShape.BLOCK;
    }

    public boolean isFullCube() {
        return fullCube;
    }

    public boolean canOcclude() {
        return canOcclude;
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }

    public BlockState defaultBlockState() {
        // The first state is the default here; Minecraft uses the state the block registers.
        return stateDefinition.any();
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.holder(this);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
