package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.entity.BeastCombatant;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The cultivating beast's capability: the token, the key it is saved under and the provider that
 * holds one beast's {@link BeastCultivationData}. The mod's own beasts (an Animal that is a
 * BeastCombatant) receive it when they are made; SealedTowerEvents adds it to the sealed beasts of
 * other mods under the same key.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class BeastCapability {
    public static final Capability<BeastCultivationData> BEAST =
            CapabilityManager.get(new CapabilityToken<BeastCultivationData>() {});
    public static final ResourceLocation ID = new ResourceLocation(TeldavoCultivationMod.MODID, "beast_cultivation");

    private BeastCapability() {
    }

    /** The entity's beast cultivation data; empty for entities that are not cultivating beasts. */
    public static LazyOptional<BeastCultivationData> get(Entity entity) {
        return entity == null ? LazyOptional.empty() : entity.getCapability(BEAST);
    }

    /** A fresh provider holding new data (a beast that has not cultivated yet). */
    public static Provider createProvider() {
        return new Provider();
    }

    /** Gives the capability to the mod's own beasts; other mods' beasts are handled by SealedTowerEvents. */
    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        Entity body = event.getObject();
        if (!(body instanceof Animal) || !(body instanceof BeastCombatant)) return;
        if (event.getCapabilities().containsKey(ID)) return;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(body.m_6095_());
        if (id == null || id.m_135827_().equals(TeldavoCultivationMod.MODID)) {
            Provider provider = createProvider();
            // The data is bound to its body, as the beasts that hold their own data bind it: its world rules read the body's level.
            provider.data().worldCultivation().bind((net.minecraft.world.entity.LivingEntity) body);
            event.addCapability(ID, provider);
        }
    }

    /** Holds one beast's data; saved and loaded with the entity. */
    public static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final BeastCultivationData data;
        private final LazyOptional<BeastCultivationData> optional;

        public Provider() {
            this(new BeastCultivationData());
        }

        public Provider(BeastCultivationData data) {
            this.data = data;
            this.optional = LazyOptional.of(() -> this.data);
        }

        public BeastCultivationData data() {
            return data;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return BEAST.orEmpty(cap, optional);
        }

        @Override
        public CompoundTag serializeNBT() {
            return data.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag nbt) {
            data.deserializeNBT(nbt);
        }
    }
}
