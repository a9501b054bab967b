// Stand-in for Minecraft's ModelResourceLocation: a block id and a variant such as "half=top,open=false".
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

public record ModelResourceLocation(ResourceLocation id, String variant) {
}
