// Stand-in for Minecraft's SimpleJsonResourceReloadListener: parses every JSON file in one folder, then applies them.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void reload(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> parsed = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        manager.listResources(directory, loc -> loc.getPath().endsWith(".json")).forEach((location, resource) -> {
            String path = location.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), path.substring(directory.length() + 1, path.length() - 5));
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                parsed.put(id, gson.fromJson(reader, JsonElement.class));
            } catch (Exception e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, location, e);
            }
        });
        // Parsing and applying run in one synchronous call here, unlike Minecraft, which parses in
        // a separate prepare step and applies afterwards.
        apply(parsed, manager, new ProfilerFiller() {});
    }
}
