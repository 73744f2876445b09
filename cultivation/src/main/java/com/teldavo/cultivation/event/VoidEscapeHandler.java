package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Void Escape: the cultivator slips into the void, unseen and untouchable, for a while. The
 * escape ends when its time runs out, on demand, or when something (a tribulation) pulls the
 * cultivator back; leaving restores visibility.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class VoidEscapeHandler {
    private VoidEscapeHandler() {}

    /** Default length of an escape, ticks. */
    public static final int DURATION_TICKS = 100;
    private static final String UNTIL_KEY = "TeldavoVoidEscapeUntil";

    public enum ExitReason { MANUAL, EXPIRED, TRIBULATION, DEATH }

    public static void enter(ServerPlayer player, CultivationData data, int ticks) {
        // A tribulation holds the cultivator: no escape, and the body's state stays untouched.
        if (data.isInTribulation()) return;
        // The body leaves its vehicle before it phases.
        if (player.m_20159_()) player.m_8127_();
        data.startVoidEscape(ticks);
        player.getPersistentData().m_128356_(UNTIL_KEY, player.m_9236_().m_46467_() + ticks);
        // In the void the body passes through blocks; the collision mode it had is kept to restore.
        if (!player.getPersistentData().m_128441_(PREV_NO_PHYSICS_KEY)) {
            player.getPersistentData().m_128379_(PREV_NO_PHYSICS_KEY, player.f_19794_);
        }
        player.f_19794_ = true;
        // Gravity is off in the void, too; the value it had is kept to restore.
        if (!player.getPersistentData().m_128441_(PREV_NO_GRAVITY_KEY)) {
            player.getPersistentData().m_128379_(PREV_NO_GRAVITY_KEY, player.m_20068_());
        }
        player.m_20242_(true);
        player.m_6842_(true);
        // The void owner of the flight lease holds mayfly and flying while the escape lasts.
        PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
        CapabilityEvents.syncToClient(player);
        // The clients that see the player show the entry puff and hide the body while it is in the void.
        net.minecraftforge.network.PacketDistributor.PacketTarget seers =
                net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player);
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(seers,
                new com.teldavo.cultivation.network.VoidEscapeEntryEffectPacket(player.m_19879_()));
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(seers,
                new com.teldavo.cultivation.network.VoidEscapeStatePacket(player, true));
    }

    /** Enters the void for the default {@link #DURATION_TICKS}. */
    public static void enter(ServerPlayer player, CultivationData data) {
        enter(player, data, DURATION_TICKS);
    }

    // Keys an older save kept on the player while it was in the void: the abilities and physics
    // it had before entering.
    private static final String LEGACY_PHASE_APPLIED = "xxcVoidEscapePhaseApplied";
    private static final String LEGACY_PREV_MAYFLY = "xxcVoidEscapePrevMayfly";
    private static final String LEGACY_PREV_FLYING = "xxcVoidEscapePrevFlying";
    private static final String LEGACY_PREV_NO_GRAVITY = "xxcVoidEscapePrevNoGravity";
    private static final String LEGACY_PREV_NO_PHYSICS = "xxcVoidEscapePrevNoPhysics";

    /**
     * An escape saved by an older version: its snapshot becomes the lease baseline, collision
     * and gravity go back as they were, and the old keys are retired.
     */
    private static void retireLegacySnapshot(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag tag = player.getPersistentData();
        if (!tag.m_128471_(LEGACY_PHASE_APPLIED)) return;
        FlightAbilityLeaseHandler.adoptLegacyBaseline(player, tag.m_128471_(LEGACY_PREV_MAYFLY),
                tag.m_128471_(LEGACY_PREV_FLYING));
        player.m_20242_(tag.m_128471_(LEGACY_PREV_NO_GRAVITY));
        player.f_19794_ = tag.m_128471_(LEGACY_PREV_NO_PHYSICS);
        tag.m_128473_(LEGACY_PHASE_APPLIED);
        tag.m_128473_(LEGACY_PREV_MAYFLY);
        tag.m_128473_(LEGACY_PREV_FLYING);
        tag.m_128473_(LEGACY_PREV_NO_GRAVITY);
        tag.m_128473_(LEGACY_PREV_NO_PHYSICS);
    }

    /** Leaves the void. */
    public static void exit(ServerPlayer player, CultivationData data, ExitReason reason) {
        if (player == null || data == null) return;
        data.clearVoidEscape();
        player.getPersistentData().m_128473_(UNTIL_KEY);
        player.m_6842_(false);
        if (player.getPersistentData().m_128441_(PREV_NO_PHYSICS_KEY)) {
            // A spectator keeps passing through blocks after the escape.
            player.f_19794_ = player.getPersistentData().m_128471_(PREV_NO_PHYSICS_KEY) || player.m_5833_();
            player.getPersistentData().m_128473_(PREV_NO_PHYSICS_KEY);
        }
        if (player.getPersistentData().m_128441_(PREV_NO_GRAVITY_KEY)) {
            player.m_20242_(player.getPersistentData().m_128471_(PREV_NO_GRAVITY_KEY));
            player.getPersistentData().m_128473_(PREV_NO_GRAVITY_KEY);
        }
        retireLegacySnapshot(player);
        PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
        if (reason == ExitReason.TRIBULATION) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.void_escape.pulled_back"), true);
        }
        CapabilityEvents.syncToClient(player);
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new com.teldavo.cultivation.network.VoidEscapeStatePacket(player, false));
    }

    /** Leaves the void on demand; true when an escape was running. */
    public static boolean tryManualExitIfActive(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isVoidEscapeActive()) return false;
        // In stopped time the request is taken, but the escape holds until time flows again.
        if (TimeStasisHandler.isEntityStopped(player)) return true;
        exit(player, data, ExitReason.MANUAL);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!player.getPersistentData().m_128441_(UNTIL_KEY)) return;
        if (event.phase == TickEvent.Phase.START) {
            // The body's own tick resets its collision; the phase is put back before it moves.
            CultivationCapability.get(player).ifPresent(data -> {
                if (data.isVoidEscapeActive()) player.f_19794_ = true;
            });
            return;
        }
        // Stopped time holds the escape as it is: no expiry, no exit.
        if (TimeStasisHandler.isEntityStopped(player)) return;
        CultivationCapability.get(player).ifPresent(data -> {
            if (enforceWorldBottom(player, data)) return;
            if (!data.isVoidEscapeActive()
                    || player.m_9236_().m_46467_() >= player.getPersistentData().m_128454_(UNTIL_KEY)) {
                exit(player, data, ExitReason.EXPIRED);
            }
        });
    }

    private static final String PREV_NO_PHYSICS_KEY = "TeldavoVoidEscapePrevNoPhysics";
    private static final String PREV_NO_GRAVITY_KEY = "TeldavoVoidEscapePrevNoGravity";

    /**
     * The void never carries a body below the world: one that sinks under the build floor while
     * escaping leaves the void and is set down one block above the floor. True when it had to.
     */
    static boolean enforceWorldBottom(ServerPlayer player, CultivationData data) {
        if (player == null || data == null || !data.isVoidEscapeActive()) return false;
        double floor = player.m_9236_().m_141937_() + 1.0D;
        if (player.m_20186_() >= floor) return false;
        exit(player, data, ExitReason.MANUAL);
        player.m_6021_(player.m_20185_(), floor, player.m_20189_());
        player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        return true;
    }

    public static boolean enforceWorldBottomForGameTest(ServerPlayer player, CultivationData data) {
        return enforceWorldBottom(player, data);
    }

    /**
     * A body that died in the void leaves it once the new body has taken its copy (LOW, after the
     * capability copy): the old body's escape ends and its flight lease is released.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOW)
    public static void onPlayerClone(net.minecraftforge.event.entity.player.PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getOriginal() instanceof ServerPlayer old)) return;
        old.reviveCaps();
        try {
            CultivationData data = CultivationCapability.get(old).orElse(null);
            if (data != null && data.isVoidEscapeActive()) exit(old, data, ExitReason.DEATH);
        } finally {
            old.invalidateCaps();
        }
    }
}
