// Stand-in for Minecraft's RegistryFileCodec: reads a registry entry either by its id or written out in place.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/**
 * Ids are looked up in the Forge registry for the key, and each hit is wrapped in a new reference
 * holder; Minecraft's codec asks the registry lookup carried by the ops instead.
 */
public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;
    private final boolean allowInline;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec, boolean allowInline) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
        this.allowInline = allowInline;
    }

    /** create */
    public static <E> RegistryFileCodec<E> m_135592_(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec,
            boolean allowInline) {
        return new RegistryFileCodec<>(registryKey, elementCodec, allowInline);
    }

    @Override
    public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        Optional<String> id = ops.getString(input);
        if (id.isPresent()) {
            ResourceLocation location = new ResourceLocation(id.get());
            @SuppressWarnings("unchecked")
            ResourceKey<Registry<E>> key = (ResourceKey<Registry<E>>) (ResourceKey<?>) registryKey;
            E value = net.minecraftforge.registries.ForgeRegistry.of(key).getValue(location);
            if (value == null) return DataResult.error("Unknown registry entry " + location + " in " + registryKey);
            return DataResult.success(new Holder.Reference<>(ResourceKey.m_135785_(key, location), value));
        }
        if (!allowInline) return DataResult.error("Inline entries are not allowed for " + registryKey);
        return elementCodec.parse(ops, input).flatMap(value -> DataResult.success(Holder.m_205709_(value)));
    }
}
