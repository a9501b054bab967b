// Stand-in for Minecraft's RenderType: there is no renderer here, so callers pass null.
package net.minecraft.client.renderer;

public final class RenderType {
    private RenderType() {
    }
}
