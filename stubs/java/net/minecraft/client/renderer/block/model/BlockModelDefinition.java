// Stand-in for Minecraft's BlockModelDefinition: a blockstate file's "variants" or "multipart".
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.client.renderer.block.model.multipart.MultiPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Only each entry's "model" is read here: rotation, uvlock and weight are dropped, which Minecraft
 * keeps. A multipart "when" accepts only property names with '|' alternatives, without Minecraft's
 * "OR"/"AND" groups or "!" negation.
 */
public class BlockModelDefinition {
    private final Map<String, MultiVariant> variants = new LinkedHashMap<>();
    private MultiPart multiPart;

    public static BlockModelDefinition fromStream(Context context, Reader reader) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        BlockModelDefinition definition = new BlockModelDefinition();
        if (json.has("variants")) {
            json.getAsJsonObject("variants").entrySet().forEach(e -> definition.variants.put(e.getKey(), variant(e.getValue())));
        }
        if (json.has("multipart")) {
            List<Predicate<BlockState>> conditions = new ArrayList<>();
            List<MultiVariant> parts = new ArrayList<>();
            for (JsonElement part : json.getAsJsonArray("multipart")) {
                JsonObject partJson = part.getAsJsonObject();
                conditions.add(condition(context.definition, partJson.getAsJsonObject("when")));
                parts.add(variant(partJson.get("apply")));
            }
            definition.multiPart = new MultiPart(conditions, parts);
        }
        return definition;
    }

    private static MultiVariant variant(JsonElement json) {
        List<ResourceLocation> models = new ArrayList<>();
        (json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json))
                .forEach(v -> models.add(ResourceLocation.parse(v.getAsJsonObject().get("model").getAsString())));
        return new MultiVariant(models);
    }

    /** Every listed property must have one of the values given, separated by '|'. */
    private static Predicate<BlockState> condition(StateDefinition definition, JsonObject when) {
        if (when == null) return state -> true;
        Predicate<BlockState> all = state -> true;
        for (Map.Entry<String, JsonElement> entry : when.entrySet()) {
            Property<?> property = definition.getProperty(entry.getKey());
            List<String> accepted = List.of(entry.getValue().getAsString().split("\\|"));
            all = all.and(state -> property != null && accepted.contains(property.getName(state.getValue(property))));
        }
        return all;
    }

    public boolean isMultiPart() {
        return multiPart != null;
    }

    public MultiPart getMultiPart() {
        return multiPart;
    }

    public Map<String, MultiVariant> getVariants() {
        return variants;
    }

    public static class Context {
        private StateDefinition definition;

        public void setDefinition(StateDefinition definition) {
            this.definition = definition;
        }
    }
}
