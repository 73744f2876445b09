package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncCultivationDataPacket;
import com.teldavo.cultivation.network.SyncLifespanPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The cultivation capability's life with the player: attached to every player, copied to the
 * new body on respawn or return from the End, saved and loaded with the player (through the
 * provider), refreshed from the server's forced rules and sent to the owning client on login,
 * respawn and dimension change.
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
            CultivationCapability.Provider provider = new CultivationCapability.Provider();
            // The world the player stands in scales their cultivation gains.
            provider.data().worldCultivation().bind((Player) event.getObject());
            event.addCapability(CultivationCapability.ID, provider);
        }
    }

    /**
     * The new body gets a deep copy of the old body's data, after death or not, and the items still
     * owed to the player (PlayerItemReturn's pending returns, which Forge does not carry over).
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        Player original = event.getOriginal();
        com.teldavo.cultivation.inventory.PlayerItemReturn.copyPending(original, event.getEntity());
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

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        CultivationCapability.get(player).ifPresent(data -> {
            applySpellTerrainRuleSnapshot(data);
            data.initializeChronologicalAge();
            // The realm's passives a snapshot lacks are granted again (a soul's Qi Flight stays off).
            data.ensureSpellsForRealm();
        });
        // A save that leaked flying without mayfly (and holds no flight lease) lands.
        if (player instanceof ServerPlayer serverPlayer) FlightAbilityLeaseHandler.repairLeakedFlyingOnLogin(serverPlayer);
        syncToClient(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Player player = event.getEntity();
        CultivationCapability.get(player).ifPresent(CapabilityEvents::applySpellTerrainRuleSnapshot);
        syncToClient(player);
    }

    /**
     * A charge of a spell whose charged Qi is capped per dimension is dropped (no release, no
     * refund) when the player changes dimension; other charges carry on. Then the client is synced.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        Player player = event.getEntity();
        CultivationCapability.get(player).ifPresent(data -> {
            if (data.isCharging()) {
                com.teldavo.cultivation.cultivation.spell.Spell spell =
                        com.teldavo.cultivation.cultivation.spell.Spell.byId(data.getChargingSpellId());
                if (spell != null && (ChargeableSpellHandler.chargedQiCapForDimension(event.getFrom(), spell) > 0L
                        || ChargeableSpellHandler.chargedQiCapForDimension(event.getTo(), spell) > 0L)) {
                    data.clearCharging();
                }
            }
        });
        syncToClient(player);
    }

    /** Sends the player's whole data to their own client (server players only). */
    public static void syncToClient(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        CultivationCapability.get(serverPlayer).ifPresent(data -> ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> serverPlayer), new SyncCultivationDataPacket(data)));
    }

    /** Sends only the lifespan values (bone age, calendar age, cap) to the player's client. */
    public static void syncLifespanToClient(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // The lifespan message is registered on the second (taotie) channel.
        CultivationCapability.get(player).ifPresent(data -> ModNetwork.TAOTIE_CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player), SyncLifespanPacket.capture(player, data)));
    }

    /**
     * Mirrors the server's forced rules onto the data: spell terrain destruction forced off, realm
     * learning restrictions forced on, and a forced cultivation difficulty. The player's own
     * preferences stay stored and come back when the force is lifted.
     *
     * @return true when anything on the data changed
     */
    public static boolean applySpellTerrainRuleSnapshot(CultivationData data) {
        if (data == null) {
            return false;
        }
        boolean changed = false;
        boolean terrainForcedOff = ModCommonConfig.spellTerrainDestructionForceDisabled();
        if (data.isSpellTerrainDestructionForcedOffByServer() != terrainForcedOff) {
            data.setSpellTerrainDestructionForcedOffByServer(terrainForcedOff);
            changed = true;
        }
        boolean realmForced = ModCommonConfig.realmLearningRestrictionsForceEnabled();
        if (data.isRealmLearningRestrictionsForcedByServer() != realmForced) {
            data.setRealmLearningRestrictionsForcedByServer(realmForced);
            changed = true;
        }
        String forcedDifficulty = ModCommonConfig.forcedCultivationDifficulty();
        changed |= data.setForcedCultivationDifficulty(forcedDifficulty == null ? "" : forcedDifficulty);
        return changed;
    }
}
