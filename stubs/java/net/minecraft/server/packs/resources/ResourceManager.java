// Stand-in for Minecraft's ResourceManager: looks files up across the enabled packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {
    /** The copy from the highest pack that has one. */
    Optional<Resource> getResource(ResourceLocation location);

    /** Every pack's copy, lowest priority first. */
    List<Resource> getResourceStack(ResourceLocation location);

    /** The top copy of every file below path whose location passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    Stream<PackResources> listPacks();
}
