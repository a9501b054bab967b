// Stand-in for Minecraft's Holder: a registered value and the tags bound to it.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    final class Reference<T> implements Holder<T> {
        private final T value;
        /**
         * Empty before binding here; Minecraft throws instead.
         */
        Set<TagKey<T>> tags = Set.of();

        Reference(T value) {
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        public Set<TagKey<T>> tags() {
            return tags;
        }
    }
}
