// Stand-in for Minecraft's AbstractTexture: anything the texture manager holds.
package net.minecraft.client.renderer.texture;

/**
 * Unlike Minecraft's class, this holds no GPU texture id.
 */
public abstract class AbstractTexture {
}
