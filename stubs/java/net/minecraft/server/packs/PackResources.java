// Stand-in for Minecraft's PackResources: one resource or data pack.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources {
    String packId();

    /** The file at that location, or null when this pack has none. */
    IoSupplier<InputStream> getResource(PackType type, ResourceLocation location);

    /** Every file below namespace/path, with its full location. */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    interface ResourceOutput extends BiConsumer<ResourceLocation, IoSupplier<InputStream>> {
    }
}
