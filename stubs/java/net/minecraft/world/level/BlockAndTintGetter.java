// Stand-in for Minecraft's BlockAndTintGetter: the level view a model is drawn against.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
