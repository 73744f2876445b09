package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import net.minecraft.world.item.ItemStack;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Passive spells that shape a cultivator's standing abilities.
 * <ul>
 * <li>Qi Flight grants flight while it is learned, switched on, usable at the realm and Qi remains,
 * checked each tick (the flight lease does the
 * bookkeeping).</li>
 * <li>Item Attraction pulls dropped items within {@link #ATTRACTION_RADIUS} toward the caster
 * every other tick, for {@link #ATTRACTION_QI_COST} Qi per pulling tick. An item the caster
 * threw away themselves is left alone (only by them). A pulled item may pass the caster's own
 * spirit shield for a short while, so the shield does not stop the pull.</li>
 * <li>Ore Refining smelts one raw material (or an ore into an ingot or gem) every
 * {@link com.teldavo.cultivation.cultivation.spell.OreRefiningHelper#INTERVAL_TICKS} ticks for its Qi.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class PassiveSpellHandler {
    private PassiveSpellHandler() {}

    static final double ATTRACTION_RADIUS = 8.0D;
    static final double ATTRACTION_SPEED = 0.45D;
    static final long ATTRACTION_QI_COST = 1L;
    /** Ticks a pulled item may pass its puller's shield. */
    static final long PASSTHROUGH_TICKS = 40L;

    private static final String PASS_OWNER = "TeldavoShieldPassOwner";
    private static final String PASS_UNTIL = "TeldavoShieldPassUntil";
    private static final String DISCARDED_BY = "TeldavoAttractionDiscardedBy";

    /** Qi Flight learned, on, usable at the realm and with Qi in the pool; or a soul's Ghost Flight. */
    public static boolean hasEnabledPassiveFlight(CultivationData data) {
        return data != null && (data.isSpellUsable(Spell.QI_FLIGHT) && data.getCurrentQi() > 0L
                || data.isSoulState() && data.isSpellUsable(Spell.GHOST_FLIGHT));
    }

    /** Re-applies the flight abilities now; requestFlying also starts flying when passive flight is on. */
    public static void reconcilePassiveFlightNow(ServerPlayer player, CultivationData data, boolean requestFlying,
                                                 boolean forceSync) {
        if (player == null) return;
        recordResync(player, forceSync, FlightAbilityLeaseHandler.reconcile(player, data, requestFlying, forceSync));
    }

    /** An ordinary reconcile: abilities are sent only when the server flags really changed. */
    public static void reconcilePassiveFlightNow(ServerPlayer player, CultivationData data, boolean requestFlying) {
        reconcilePassiveFlightNow(player, data, requestFlying, false);
    }

    /**
     * A lifecycle boundary (respawn, clone) reset the server flags: the lease keeps its stored
     * baseline, restores what it owns, and the abilities are always resent.
     */
    public static void reconcileAfterLifecycleReset(ServerPlayer player, CultivationData data) {
        if (player == null) return;
        recordResync(player, true,
                FlightAbilityLeaseHandler.reconcileAfterLifecycleReset(player, data, false, true, false));
    }

    /** One abilities packet sent to a player: forced by a boundary, dirty when the flags changed first. */
    public record AbilitiesResync(UUID playerId, boolean forced, boolean dirtyBeforeSend, boolean mayfly,
                                  boolean flying) {}

    /** Records every abilities send made through this handler while it is open. */
    public static final class AbilitiesResyncProbe implements AutoCloseable {
        private final java.util.List<AbilitiesResync> sends = new java.util.concurrent.CopyOnWriteArrayList<>();

        private AbilitiesResyncProbe() {}

        public java.util.List<AbilitiesResync> resyncsFor(UUID playerId) {
            return sends.stream().filter(send -> send.playerId().equals(playerId)).toList();
        }

        @Override
        public void close() {
            PROBES.remove(this);
        }
    }

    private static final java.util.List<AbilitiesResyncProbe> PROBES = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static AbilitiesResyncProbe openAbilitiesResyncProbeForGameTest() {
        AbilitiesResyncProbe probe = new AbilitiesResyncProbe();
        PROBES.add(probe);
        return probe;
    }

    private static void recordResync(ServerPlayer player, boolean forced, FlightAbilityLeaseHandler.ReconcileResult result) {
        if (result == null || !result.synced() || PROBES.isEmpty()) return;
        AbilitiesResync send = new AbilitiesResync(player.m_20148_(), forced, result.dirty(),
                player.m_150110_().f_35936_, player.m_150110_().f_35935_);
        for (AbilitiesResyncProbe probe : PROBES) probe.sends.add(send);
    }

    /**
     * Throws seized loot out at the position toward its seizer; the item is marked so it may pass
     * the seizer's own spirit shield (and no one else's) while it flies.
     */
    public static ItemEntity launchSeizedLootForTest(ServerPlayer player, Vec3 from, ItemStack stack) {
        ItemEntity item = new ItemEntity(player.m_9236_(), from.f_82479_, from.f_82480_, from.f_82481_, stack);
        Vec3 toward = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.5D, 0.0D).m_82546_(from);
        if (toward.m_82556_() > 1.0E-6D) item.m_20256_(toward.m_82541_().m_82490_(ATTRACTION_SPEED));
        CompoundTag tag = item.getPersistentData();
        tag.m_128362_(PASS_OWNER, player.m_20148_());
        tag.m_128356_(PASS_UNTIL, player.m_9236_().m_46467_() + PASSTHROUGH_TICKS);
        player.m_9236_().m_7967_(item);
        return item;
    }

    public static boolean shieldPassthroughAllows(ItemEntity item, UUID shieldOwnerId, long now) {
        if (item == null || shieldOwnerId == null) return false;
        CompoundTag tag = item.getPersistentData();
        return tag.m_128403_(PASS_OWNER) && shieldOwnerId.equals(tag.m_128342_(PASS_OWNER))
                && now < tag.m_128454_(PASS_UNTIL);
    }

    /** An item a player throws away is not pulled back to that player. */
    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() != null) {
            event.getEntity().getPersistentData().m_128362_(DISCARDED_BY, event.getPlayer().m_20148_());
        }
    }

    static boolean hasEnabledItemAttraction(CultivationData data) {
        return data != null && data.hasSpell(Spell.ITEM_ATTRACTION) && data.isSpellEnabled(Spell.ITEM_ATTRACTION);
    }

    public static boolean canAttractItemForTest(Player player, CultivationData data, ItemEntity item) {
        return canAttractItem(player, data, item);
    }

    static boolean canAttractItem(Player player, CultivationData data, ItemEntity item) {
        if (player == null || item == null || !item.m_6084_() || !hasEnabledItemAttraction(data)) return false;
        CompoundTag tag = item.getPersistentData();
        if (tag.m_128403_(DISCARDED_BY) && player.m_20148_().equals(tag.m_128342_(DISCARDED_BY))) return false;
        return item.m_20280_(player) <= ATTRACTION_RADIUS * ATTRACTION_RADIUS;
    }

    public static int tickItemAttractionForTest(ServerPlayer player, CultivationData data) {
        return tickItemAttraction(player, data);
    }

    /** One pull: returns how many items moved. Nothing is charged when nothing moves. */
    static int tickItemAttraction(ServerPlayer player, CultivationData data) {
        if (!hasEnabledItemAttraction(data) || player.f_19797_ % 2 != 0
                || data.getCurrentQi() < ATTRACTION_QI_COST) return 0;
        int pulled = 0;
        long now = player.m_9236_().m_46467_();
        for (ItemEntity item : player.m_9236_().m_6443_(ItemEntity.class,
                player.m_20191_().m_82400_(ATTRACTION_RADIUS), e -> canAttractItem(player, data, e))) {
            Vec3 toward = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.5D, 0.0D).m_82546_(item.m_20182_());
            if (toward.m_82556_() < 1.0E-6D) continue;
            item.m_20256_(toward.m_82541_().m_82490_(ATTRACTION_SPEED));
            CompoundTag tag = item.getPersistentData();
            tag.m_128362_(PASS_OWNER, player.m_20148_());
            tag.m_128356_(PASS_UNTIL, now + PASSTHROUGH_TICKS);
            // The clients tracking the item let it through the owner's shield barrier too.
            com.teldavo.cultivation.network.ItemShieldPassthroughPacket.sendToTracking(item, player.m_20148_(),
                    now + PASSTHROUGH_TICKS);
            pulled++;
        }
        if (pulled > 0) data.setCurrentQi(data.getCurrentQi() - ATTRACTION_QI_COST);
        return pulled;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CultivationCapability.get(player).ifPresent(data -> {
            // The flight lease follows the passive grant each tick (a demotion or an empty pool withdraws it).
            reconcilePassiveFlightNow(player, data, false);
            tickItemAttraction(player, data);
            ExperienceAttraction.tick(player, data);
            com.teldavo.cultivation.cultivation.spell.OreRefiningHelper.tryRefinePlayer(player, data);
        });
    }

    /**
     * Poison Immunity (learned, switched on and usable at the realm) refuses poison, unless a
     * spirit lock holds the body.
     */
    @SubscribeEvent
    public static void onMobEffectApplicable(net.minecraftforge.event.entity.living.MobEffectEvent.Applicable event) {
        net.minecraft.world.effect.MobEffectInstance effect = event.getEffectInstance();
        if (effect == null || effect.m_19544_() != net.minecraft.world.effect.MobEffects.f_19614_
                || !(event.getEntity() instanceof Player player) || SpiritLockHandler.isEntityLocked(player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data != null && data.isSpellUsable(Spell.POISON_IMMUNITY)) {
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }
}
