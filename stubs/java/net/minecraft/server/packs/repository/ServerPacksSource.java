// Stand-in for Minecraft's ServerPacksSource: hands out the built-in pack.
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.VanillaPackResources;

public final class ServerPacksSource {
    private ServerPacksSource() {
    }

    public static VanillaPackResources createVanillaPackSource() {
        return new VanillaPackResources();
    }
}
