// Stand-in for Minecraft's TrapDoorBlock: facing, half and open.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;

public class TrapDoorBlock extends Block {
    public static final Property<Direction> FACING = Property.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final Property<Half> HALF = Property.create("half", Half.BOTTOM, Half.TOP);
    public static final Property<Boolean> OPEN = Property.create("open", false, true);

    public TrapDoorBlock() {
        // Lacks the powered and waterlogged properties that Minecraft's trapdoor has.
        super(false, false, FACING, HALF, OPEN);
    }
}
