// Stand-in for Forge's DeferredRegister: collects entry suppliers and creates them when the
// registry's RegisterEvent is posted on the mod bus it was registered to.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Unlike Forge's DeferredRegister, this stub casts the given IForgeRegistry to its own
 * ForgeRegistry class, so any other implementation fails with a ClassCastException.
 */
public class DeferredRegister<T> {
    private final ForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(ForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>((ForgeRegistry<B>) registry, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistry.of(key), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        RegistryObject<I> handle = new RegistryObject<>(new ResourceLocation(modid, name), registry);
        if (entries.putIfAbsent((RegistryObject<T>) handle, supplier) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return handle;
    }

    public void register(IEventBus bus) {
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, event -> {
            if (event.getRegistry() != registry) {
                return;
            }
            seenRegisterEvent = true;
            entries.forEach((handle, supplier) -> {
                T value = supplier.get();
                registry.register(handle.getId(), value);
                handle.bind(value);
            });
        });
    }

    public Collection<RegistryObject<T>> getEntries() {
        // This returns a snapshot taken at the call, whereas Forge's getEntries is a live
        // read-only view that also shows entries registered later.
        return Collections.unmodifiableList(new ArrayList<>(entries.keySet()));
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registry.getRegistryKey();
    }
}
