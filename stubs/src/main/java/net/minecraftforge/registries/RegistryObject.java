// Stand-in for Forge's RegistryObject: a handle that is filled when its registry is fired.
package net.minecraftforge.registries;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A handle is filled only by DeferredRegister's listener or, through create, by an entry already
 * present at that call; Forge also fills created handles once their registry is loaded later.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final ForgeRegistry<? super T> registry;
    private T value;

    RegistryObject(ResourceLocation id, ForgeRegistry<? super T> registry) {
        this.id = id;
        this.registry = registry;
    }

    void bind(T created) {
        value = created;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return value;
    }

    public ResourceLocation getId() {
        return id;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Optional<ResourceKey<T>> getKey() {
        return Optional.of(ResourceKey.m_135785_((ResourceKey) registry.getRegistryKey(), id));
    }

    public boolean isPresent() {
        return value != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        return Optional.ofNullable(value).map(mapper);
    }

    /** create: the handle of the entry registered (or to be registered) under the id in the registry */
    public static <T, U extends T> RegistryObject<U> create(ResourceLocation id, IForgeRegistry<T> registry) {
        @SuppressWarnings("unchecked")
        ForgeRegistry<T> forge = (ForgeRegistry<T>) registry;
        RegistryObject<U> handle = new RegistryObject<>(id, forge);
        @SuppressWarnings("unchecked")
        U present = (U) forge.getValue(id);
        if (present != null) handle.bind(present);
        return handle;
    }
}
