// Stand-in for Minecraft's Blocks: the few vanilla blocks the stand-in pack has models for.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air", new Block(false, false));
    public static final Block STONE = register("stone", new Block(true, true));
    public static final Block GLASS = register("glass", new Block(true, false));
    public static final Block GLASS_PANE = register("glass_pane", new Block(false, false));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(true, false));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock());

    private Blocks() {
    }

    private static Block register(String path, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", path), block);
    }

    /** Registers the blocks above; the host calls it once at start. */
    public static void bootstrap() {
    }
}
