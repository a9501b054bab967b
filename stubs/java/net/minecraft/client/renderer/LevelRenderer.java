// Stand-in for Minecraft's LevelRenderer: remembers that every chunk must be built again.
package net.minecraft.client.renderer;

public class LevelRenderer {
    private boolean allChanged;

    /**
     * This only sets a flag here; Minecraft rebuilds every chunk.
     */
    public void allChanged() {
        allChanged = true;
    }

    /** Whether allChanged was called since the last call; clears it. */
    public boolean takeAllChanged() {
        boolean was = allChanged;
        allChanged = false;
        return was;
    }
}
