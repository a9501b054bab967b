// Stand-in for Minecraft's TagLoader: reads block tag JSON from data packs and binds it to the block registry.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.block.Block;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TagLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagLoader.class);
    private static final String DIRECTORY = "tags/block";

    private TagLoader() {
    }

    /** Binds data/NAMESPACE/tags/block/PATH.json of every pack, with "#tag" entries followed. */
    public static void bindBlockTags(List<PackResources> packs) {
        Map<TagKey<Block>, List<String>> entries = new HashMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(PackType.SERVER_DATA)) {
                pack.listResources(PackType.SERVER_DATA, namespace, DIRECTORY, (location, supplier) -> {
                    String path = location.getPath();
                    if (!path.endsWith(".json")) return;
                    TagKey<Block> key = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath(namespace, path.substring(DIRECTORY.length() + 1, path.length() - 5)));
                    try (Reader reader = new InputStreamReader(supplier.get(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        List<String> values = entries.computeIfAbsent(key, k -> new ArrayList<>());
                        if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                        for (JsonElement value : json.getAsJsonArray("values")) {
                            values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                        }
                    } catch (Exception e) {
                        LOGGER.error("Couldn't read tag list {} from {}", key.location(), pack.packId(), e);
                    }
                });
            }
        }
        Map<TagKey<Block>, Set<Block>> bound = new HashMap<>();
        entries.keySet().forEach(key -> bound.put(key, members(key, entries, new HashSet<>())));
        BuiltInRegistries.BLOCK.bindTags(bound);
    }

    private static Set<Block> members(TagKey<Block> key, Map<TagKey<Block>, List<String>> entries, Set<TagKey<Block>> visited) {
        Set<Block> blocks = new HashSet<>();
        // A tag reached a second time adds nothing, so a cycle ends quietly here, while Minecraft
        // reports it as an error.
        if (!visited.add(key)) return blocks;
        for (String entry : entries.getOrDefault(key, List.of())) {
            ResourceLocation id = ResourceLocation.tryParse(entry.startsWith("#") ? entry.substring(1) : entry);
            if (id == null) continue;
            if (entry.startsWith("#")) blocks.addAll(members(TagKey.create(Registries.BLOCK, id), entries, visited));
            else if (BuiltInRegistries.BLOCK.containsKey(id)) blocks.add(BuiltInRegistries.BLOCK.get(id));
        }
        return blocks;
    }
}
