// Stand-in for Minecraft's TagKey: the name of a tag of some registry. Which values a tag holds is bound by the host
// (tags come from data packs), empty until then.
package net.minecraft.tags;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<Object>> BOUND = new ConcurrentHashMap<>();

    /** create */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Host use: puts a value into this tag. */
    public void bind(T value) {
        BOUND.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet()).add(value);
    }

    /** Whether the value is in this tag. */
    public boolean contains(Object value) {
        return BOUND.getOrDefault(this, Collections.emptySet()).contains(value);
    }

    /** The bound tags that hold the value (for an item stack's getTags). */
    @SuppressWarnings("unchecked")
    public static <T> java.util.stream.Stream<TagKey<T>> tagsOf(Object value) {
        return BOUND.entrySet().stream().filter(e -> e.getValue().contains(value)).map(e -> (TagKey<T>) e.getKey());
    }

    /** location */
    public ResourceLocation f_203868_() {
        return location;
    }
}
