// Stand-in for Minecraft's SupportType.
package net.minecraft.world.level.block;

public enum SupportType {
    /**
     * Minecraft also has CENTER and RIGID.
     */
    FULL
}
