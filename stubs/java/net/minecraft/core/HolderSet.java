// Stand-in for Minecraft's HolderSet: the members of a bound tag.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> {
    boolean contains(Holder<T> holder);

    record Named<T>(TagKey<T> key, Set<Holder<T>> members) implements HolderSet<T> {
        @Override
        public boolean contains(Holder<T> holder) {
            return members.contains(holder);
        }
    }
}
