/*
 * Client-side handlers that act on cultivation data and qi effects sent to this client. applySync
 * replaces the player's cultivation data wholesale from NBT, and applyLifespan routes a partial
 * update to whichever copy of an entity's data the client holds. onQiAbsorbed turns an element
 * ordinal into a burst of particles, choosing the particle through pickAmbientParticle. Each
 * method returns early when the client has no level or player.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;

/**
 * Client-only hooks for cultivation data sync and qi absorption particles.
 */
public final class ClientCultivationHooks {
    private ClientCultivationHooks() {}

    /**
     * Replaces the f_91074_ entity's cultivation data with the full NBT snapshot; it does nothing
     * when that entity or the data is null, so an early sync is dropped rather than queued.
     */
    public static void applySync(CompoundTag data) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || data == null) return;
        CultivationCapability.get(mc.f_91074_).ifPresent(d -> d.deserializeNBT(data));
    }

    /**
     * A lifespan snapshot for one entity in the client level: applied to its cultivation data when
     * the id still names the same entity (its UUID matches); dropped otherwise.
     */
    public static void applyLifespan(int entityId, java.util.UUID entityUuid,
            java.util.function.Consumer<com.teldavo.cultivation.cultivation.CultivationData> apply) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || apply == null) return;
        // A maid's data on the client is the snapshot her open cultivation menu holds.
        if (mc.f_91074_ != null && mc.f_91074_.f_36096_ instanceof com.teldavo.cultivation.compat.maid.MaidCultivationMenu menu
                && menu.matches(entityId, entityUuid) && menu.state() != null) {
            apply.accept(menu.state().data());
            return;
        }
        // The id alone is not enough: the UUID check stops a snapshot from landing on a different
        // entity that now holds the same id.
        net.minecraft.world.entity.Entity entity = mc.f_91073_.m_6815_(entityId);
        if (entity == null || !entity.m_20148_().equals(entityUuid)) return;
        CultivationCapability.get(entity).ifPresent(apply::accept);
    }

    public static void onQiAbsorbed(double x, double y, double z, int elementOrdinal) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // floorMod wraps any ordinal into range, so a bad or negative value never throws; with the
        // eight elements, 9 maps to index 1 and -1 maps to index 7.
        QiElement element = QiElement.values()[Math.floorMod(elementOrdinal, QiElement.values().length)];
        SimpleParticleType elementParticle = pickAmbientParticle(element);
        // Falls back to the generic absorb particle when the element lookup yields null.
        SimpleParticleType absorb = elementParticle != null ? elementParticle : ModParticles.QI_ABSORB.get();
        // Eight particles start at the same point and spread out; for a draw of 0.5 the horizontal
        // velocities are 0 and the vertical is +0.08, because the vertical term subtracts 0.3
        // rather than 0.5.
        for (int i = 0; i < 8; i++) {
            mc.f_91073_.m_7106_(
                    absorb,
                    x,
                    y,
                    z,
                    (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.8,
                    (mc.f_91073_.f_46441_.m_188500_() - 0.3) * 0.4,
                    (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.8);
        }
    }

    /**
     * The switch has no default, so the compiler requires a case for every QiElement, and adding
     * an element means adding its particle here.
     */
    public static SimpleParticleType pickAmbientParticle(QiElement element) {
        return switch (element) {
            case PURE -> ModParticles.AMBIENT_QI.get();
            case METAL -> ModParticles.AMBIENT_QI_METAL.get();
            case WOOD -> ModParticles.AMBIENT_QI_WOOD.get();
            case WATER -> ModParticles.AMBIENT_QI_WATER.get();
            case FIRE -> ModParticles.AMBIENT_QI_FIRE.get();
            case EARTH -> ModParticles.AMBIENT_QI_EARTH.get();
            case ICE -> ModParticles.AMBIENT_QI_ICE.get();
            case LIGHTNING -> ModParticles.AMBIENT_QI_LIGHTNING.get();
        };
    }
}
