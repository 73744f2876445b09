package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The cultivation capability's life with the player: attached to every player and copied to the
 * new body on respawn or return from the End; it is saved and loaded with the player through
 * the provider.
 *
 * <p>This is the part that compiles with the build today. The full class, with the client sync,
 * the server-rule snapshot and the dimension-change handling, is in
 * cultivation/pending/h6/main/java. It joins once ModNetwork, ModCommonConfig and
 * ChargeableSpellHandler are in the build.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class CapabilityEvents {
    private CapabilityEvents() {
    }

    @SubscribeEvent
    public static void onAttachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player && !event.getCapabilities().containsKey(CultivationCapability.ID)) {
            // No invalidation listener: the player's invalidateCaps/reviveCaps decide whether it answers,
            // so the old body's data can still be read during PlayerEvent.Clone.
            event.addCapability(CultivationCapability.ID, new CultivationCapability.Provider());
        }
    }

    /** The new body gets a deep copy of the old body's data, after death or not. */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        original.reviveCaps();
        try {
            CultivationData old = CultivationCapability.get(original).orElse(null);
            CultivationData fresh = CultivationCapability.get(event.getEntity()).orElse(null);
            if (old != null && fresh != null && old != fresh) {
                fresh.copyFrom(old);
                if (event.isWasDeath()) {
                    fresh.clearCharging();
                    fresh.clearSwordFlight();
                    fresh.clearVoidEscape();
                }
            }
        } finally {
            original.invalidateCaps();
        }
    }
}
