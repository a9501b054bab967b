// Stand-in for Minecraft's ModelState: a bake's rotation, which the stand-in ignores.
package net.minecraft.client.resources.model;

public interface ModelState {
}
