package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.TeldavoCultivationMod;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * The player's cultivation capability: the token, the key it is saved under ("ForgeCaps" of the
 * player's save) and the provider that CapabilityEvents attaches to every player.
 */
public final class CultivationCapability {
    public static final Capability<CultivationData> CULTIVATION =
            CapabilityManager.get(new CapabilityToken<CultivationData>() {});
    public static final ResourceLocation ID = new ResourceLocation(TeldavoCultivationMod.MODID, "cultivation");

    private CultivationCapability() {
    }

    /** The entity's cultivation data; empty for entities without it (only players carry it). */
    public static LazyOptional<CultivationData> get(Entity entity) {
        return entity == null ? LazyOptional.empty() : entity.getCapability(CULTIVATION);
    }

    /** Holds one player's data; saved and loaded with the player. */
    public static final class Provider implements ICapabilitySerializable<CompoundTag> {
        private final CultivationData data;
        private final LazyOptional<CultivationData> optional;

        public Provider() {
            this(new CultivationData());
        }

        public Provider(CultivationData data) {
            this.data = data;
            this.optional = LazyOptional.of(() -> this.data);
        }

        public CultivationData data() {
            return data;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return CULTIVATION.orEmpty(cap, optional);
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
