// Stand-in for Minecraft's Half: which half of its cell a trapdoor sits in.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
