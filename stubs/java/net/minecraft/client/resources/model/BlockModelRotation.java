// Stand-in for Minecraft's BlockModelRotation.
package net.minecraft.client.resources.model;

public enum BlockModelRotation implements ModelState {
    /**
     * Only X0_Y0 here; Minecraft has all sixteen.
     */
    X0_Y0
}
