// Stand-in for Minecraft's Registry: ids to values in registration order, with bound tags.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new HashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new HashMap<>();
    private Map<TagKey<T>, HolderSet.Named<T>> tags = Map.of();

    /**
     * A repeated id here quietly replaces the earlier entry, while Minecraft's registry throws on
     * a duplicate key.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        ids.put(value, id);
        holders.put(value, new Holder.Reference<>(value));
        return value;
    }

    public Holder.Reference<T> holder(T value) {
        return holders.get(value);
    }

    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    /**
     * Unknown ids give null here, while Minecraft's defaulted registries, such as the block
     * registry, return their default entry.
     */
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }

    public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        return tags.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
    }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    /** Replaces every tag with the given members, as the host does when a world's tags arrive. */
    public void bindTags(Map<TagKey<T>, ? extends Set<T>> members) {
        Map<TagKey<T>, HolderSet.Named<T>> bound = new HashMap<>();
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new HashMap<>();
        holders.values().forEach(h -> perHolder.put(h, new HashSet<>()));
        members.forEach((tag, values) -> {
            Set<Holder<T>> set = new HashSet<>();
            for (T value : values) {
                set.add(holders.get(value));
                perHolder.get(holders.get(value)).add(tag);
            }
            bound.put(tag, new HolderSet.Named<>(tag, set));
        });
        perHolder.forEach((holder, holderTags) -> holder.tags = Set.copyOf(holderTags));
        tags = bound;
    }
}
