/*
 * Runs the server side of a player's or maid's bond with a natal sword. A ritual binds the sword,
 * events credit insight and experience, and seal, swap, backlash and dormant-take transactions end
 * the bond. Player ticks drive the ritual countdown, fire a queued active cast once no strike is
 * out, and every 20 ticks check for a dangling bond and for sync drift. Seven static maps, keyed
 * by the owner's UUID, hold per-owner state that is not saved: the live strike entity id, the
 * queued cast, the same-target ledger, the last sync signature, the pending outcome, and two
 * notification markers. Logout, server stop and the game-test hook clear all seven. Every
 * bond-ending path goes through clearBond, so a strike that is out is finished and the queued cast
 * is dropped before the bond data is wiped.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordInsightRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordItemData;
import com.teldavo.cultivation.cultivation.sword.NatalSwordKillExperience;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.NatalHand;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.LotusVisualPacket;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.SectTokenAccessCache;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side service for the Natal Sword System: ritual, bond, active
 * strikes, seal and swap transactions, progress pauses and insight gain
 * for players and maids.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NatalSwordBondService {

    /**
     * Prefix for translation keys; each message appends a suffix such as "bound" or "backlash".
     */
    public static final String KEY = "message.teldavo_cultivation.natal_sword.";
    /**
     * Reconcile runs when the player's f_19797_ counter is a multiple of this value, so checks
     * happen once per 20 ticks rather than every tick.
     */
    public static final int RECONCILE_INTERVAL_TICKS = 20;
    /**
     * Lifetime of a queued active cast: queued at tick 1000, it may still fire at tick 1020 and is
     * dropped at tick 1021.
     */
    public static final int PENDING_ACTIVE_TICKS = 20;
    /**
     * Fraction of insight kept by seal and dormant take, rounded down: 15 half-points become
     * floor(10.5) = 10.
     */
    public static final double SEAL_INSIGHT_KEEP = 0.70;
    /**
     * Fraction of insight kept when swapping swords, rounded down: 15 half-points become
     * floor(13.5) = 13.
     */
    public static final double SWAP_INSIGHT_KEEP = 0.90;

    /** Why a player's natal sword bond was cleared. */
    public enum ClearReason {
        /**
         * Only written to the debug log by clearBond; it does not change what clearBond does.
         */
        BACKLASH, SEAL, SWAP, DORMANT_TAKE, DANGLING, REINCARNATION, COMMAND
    }

    /** Outcome of the last bond transaction, consumed at most once. */
    public enum TransactionOutcome {
        /**
         * backlash records BACKLASH and dormantTake records SEALED; sealRequested and
         * swapRequested record nothing, so a later consume after them returns NONE.
         */
        NONE, BACKLASH, SEALED
    }

    /**
     * A cast waiting for the strike to come back; expiresAt is an absolute tick, checked
     * inclusively.
     */
    private record PendingActive(Spell spell, long expiresAt) {}
    /**
     * Half-points credited per target inside one insight window; a ledger whose windowStart
     * differs from the data's window is discarded and replaced.
     */
    private record TargetLedger(long windowStart, Map<UUID, Integer> halfByTarget) {}

    /**
     * Owner UUID to the entity id of the registered strike; activeStrike validates the entry and
     * removes stale ones on lookup.
     */
    private static final Map<UUID, Integer> ACTIVE_STRIKES = new ConcurrentHashMap<>();
    /**
     * At most one queued cast per player; a new queueActive call overwrites the old one.
     */
    private static final Map<UUID, PendingActive> PENDING_ACTIVE = new ConcurrentHashMap<>();
    /**
     * Same-target ledger per player, reset whenever a new 1200-tick window starts.
     */
    private static final Map<UUID, TargetLedger> SAME_TARGET = new ConcurrentHashMap<>();
    /**
     * Last sync signature seen by reconcile; a missing entry counts as changed, so the first
     * reconcile after login always pushes state.
     */
    private static final Map<UUID, String> LAST_SIGNATURE = new ConcurrentHashMap<>();
    /**
     * Outcome left by the last backlash or dormant take, removed by the first
     * consumeTransactionOutcome call.
     */
    private static final Map<UUID, TransactionOutcome> LAST_OUTCOME = new ConcurrentHashMap<>();
    /**
     * Window start for which the "insight full" message was already sent, limiting that message to
     * once per window.
     */
    private static final Map<UUID, Long> FULL_NOTIFIED_WINDOW = new ConcurrentHashMap<>();
    /**
     * Highest quarter milestone (1 to 3) announced within the current technique tier; cleared on
     * tier change, backlash and seal cost so announcements start over.
     */
    private static final Map<UUID, Integer> LAST_MILESTONE_QUARTER = new ConcurrentHashMap<>();

    private NatalSwordBondService() {}

    /** True while a validated strike of this owner is alive. */
    public static boolean isAway(@Nullable LivingEntity owner) {
        // The lookup also prunes a stale ACTIVE_STRIKES entry, so this check can change the map.
        return owner != null && activeStrike(owner) != null;
    }

    @Nullable
    public static NatalSwordEntity activeStrike(@Nullable LivingEntity owner) {
        // Returns null off the server; strikes are only tracked in ServerLevel instances.
        if (!(owner != null && owner.m_9236_() instanceof ServerLevel level)) return null;
        Integer id = ACTIVE_STRIKES.get(owner.m_20148_());
        if (id == null) return null;
        // The stored id is resolved in the owner's current level, so a strike in another level
        // will not be found here and its entry is removed.
        Entity entity = level.m_6815_(id);
        // The entity must still be a NatalSwordEntity, must not be flagged by m_213877_, and must
        // name this owner, because entity ids can be reused for unrelated entities.
        if (entity instanceof NatalSwordEntity find
                && !find.m_213877_()
                && owner.m_20148_().equals(find.bondOwner())) {
            // For players the strike must also carry the current bond id; a strike left from a
            // cleared or replaced bond is treated as gone and pruned. Non-player owners skip this
            // check.
            if (owner instanceof ServerPlayer sp) {
                CultivationData data = CultivationCapability.get(sp).orElse(null);
                if (data == null || data.getNatalSwordBondId() == null
                        || !data.getNatalSwordBondId().equals(find.bondId())) {
                    ACTIVE_STRIKES.remove(owner.m_20148_());
                    return null;
                }
            }
            return find;
        }
        // Any failed check drops the entry, so later calls take the fast null path.
        ACTIVE_STRIKES.remove(owner.m_20148_());
        return null;
    }

    /** Progress pause: dead or missing owner, soul state, tribulation, out-of-body soul or NPC soul state. */
    public static boolean paused(@Nullable LivingEntity owner) {
        // A null owner, or one that fails m_6084_, counts as paused; so does a player without
        // cultivation data.
        if (owner == null || !owner.m_6084_()) return true;
        if (owner instanceof ServerPlayer sp) {
            CultivationData data = CultivationCapability.get(sp).orElse(null);
            if (data == null) return true;
            return data.isSoulState() || data.isInTribulation()
                    || NascentSoulOutOfBodyHandler.isActive(sp);
        }
        // Owners that are neither players nor wandering cultivators, such as maids, are never
        // paused here.
        if (owner instanceof WanderingCultivatorEntity npc) return npc.isNpcSoulState();
        return false;
    }

    public static NatalSwordRules.CastDenial castDenial(ServerPlayer player,
                                                        CultivationData data,
                                                        Spell spell) {
        // Combines the cast rules with this service's live state: whether a strike is out and
        // whether progress is paused.
        return NatalSwordRules.castDenial(data, spell, player.m_9236_().m_46467_(),
                isAway(player), paused(player));
    }

    /** Bond-filtered slot view; unbound or foreign slots present as empty. */
    public static ItemStack boundSword(@Nullable CultivationData data) {
        // Returns the shared empty stack for null data or an unbound slot, so callers never see a
        // foreign or ritual-only sword as bound.
        return data != null && NatalSwordRules.slotHasBoundSword(data)
                ? data.getNatalTreasure() : ItemStack.f_41583_;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, in the END phase, for server players only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;
        long now = player.m_9236_().m_46467_();
        tick(player, data, now);
    }

    /** Per-tick entry point: ritual, queued active cast, sortie and periodic reconcile. */
    public static void tick(ServerPlayer player, CultivationData data, long now) {
        // Order matters: the ritual may bind first, then a queued cast may fire, then the sortie
        // runs, with reconcile last so its signature sees this tick's changes.
        tickRitual(player, data, now);
        tickPendingActive(player, data, now);
        NatalSwordSortieHandler.tickPlayer(player, data, now);
        if (player.f_19797_ % RECONCILE_INTERVAL_TICKS == 0) reconcile(player, data, now);
    }

    private static void tickRitual(ServerPlayer player, CultivationData data, long now) {
        // Already bound: the ritual no longer applies.
        if (data.getNatalSwordBondId() != null) return;
        boolean eligible = NatalSwordRules.ritualEligible(data, now);
        long start = data.getNatalSwordRitualStartTick();
        // Long.MIN_VALUE marks that no ritual is running; losing eligibility cancels a running
        // ritual with a message, and does nothing otherwise.
        if (!eligible) {
            if (start != Long.MIN_VALUE) cancelRitual(player, data, true);
            return;
        }
        ItemStack sword = data.getNatalTreasure();
        if (start == Long.MIN_VALUE) {
            startRitual(player, data, sword, now);
            return;
        }
        // The ritual id on the sword ties the running timer to that stack.
        UUID ritual = NatalSwordItemData.ritualId(sword);
        if (ritual == null) {
            // The sword lost its ritual tag; restart the ritual.
            startRitual(player, data, sword, now);
            return;
        }
        if (NatalSwordRules.ritualDue(data, now)) {
            bind(player, data, sword, now);
            return;
        }
        // Sends an action-bar message only on whole seconds: 60 ticks left shows 3, 59 ticks left
        // shows nothing.
        int remaining = NatalSwordRules.ritualRemainingTicks(data, now);
        if (remaining % 20 == 0 && remaining > 0) {
            player.m_5661_(Component.m_237110_(
                    KEY + "ritual_countdown", remaining / 20).m_130940_(ChatFormatting.GOLD), true);
        }
    }

    private static void startRitual(ServerPlayer player, CultivationData data,
                                    ItemStack sword, long now) {
        // A new random ritual id goes on the sword; tickRitual restarts the ritual if the tag
        // disappears.
        data.setNatalSwordRitualStartTick(now);
        NatalSwordItemData.writeRitual(sword, UUID.randomUUID());
        // The cache and client are refreshed right away, so the ritual state is visible before the
        // next reconcile.
        SectTokenAccessCache.invalidatePlayer(player);
        CapabilityEvents.syncToClient(player);
        NatalSwordSyncHandler.stateChanged(player);
        player.m_5661_(Component.m_237110_(
                KEY + "ritual_start", sword.m_41786_()).m_130940_(ChatFormatting.GOLD), false);
        sound(player, SoundEvents.f_144243_, 0.8F, 1.2F);
    }

    /** Resets the ritual timer and clears ritual tags from the slot and the inventory. */
    private static void cancelRitual(ServerPlayer player, CultivationData data, boolean notify) {
        // Clears the tag from the slot and from every inventory stack, so no copy keeps a stale
        // ritual id.
        data.setNatalSwordRitualStartTick(Long.MIN_VALUE);
        ItemStack sword = data.getNatalTreasure();
        if (NatalSwordItemData.ritualId(sword) != null) NatalSwordItemData.clearRitual(sword);
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (NatalSwordItemData.ritualId(stack) != null) NatalSwordItemData.clearRitual(stack);
        }
        SectTokenAccessCache.invalidatePlayer(player);
        CapabilityEvents.syncToClient(player);
        NatalSwordSyncHandler.stateChanged(player);
        if (notify) player.m_5661_(Component.m_237115_(
                KEY + "ritual_cancel").m_130940_(ChatFormatting.GRAY), true);
    }

    public static void bind(ServerPlayer player, CultivationData data, ItemStack sword, long now) {
        // Each bind creates a fresh bond id; strikes and swords that carry an older id stop
        // matching from now on.
        UUID bondId = UUID.randomUUID();
        data.setNatalSwordBondId(bondId);
        data.setNatalSwordRitualStartTick(Long.MIN_VALUE);
        NatalSwordItemData.writeBond(sword, player.m_20148_(), bondId);
        SectTokenAccessCache.invalidatePlayer(player);
        // Spells unlocked by the new bond are collected before the sync and announced last, after
        // the bind message and effects.
        List<Spell> learned = NatalSwordTechnique.refresh(data);
        CapabilityEvents.syncToClient(player);
        NatalSwordSyncHandler.stateChanged(player);
        player.m_5661_(Component.m_237110_(
                KEY + "bound", sword.m_41786_())
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        if (player.m_5737_() != null && isFirstPersonLikely(player)) {
            player.m_5661_(Component.m_237115_(
                    KEY + "first_person_hint").m_130940_(ChatFormatting.GRAY), false);
        }
        sound(player, SoundEvents.f_11671_, 0.6F, 1.4F);
        particles(player, ParticleTypes.f_123809_, 30, 0.6D);
        for (Spell spell : learned) announceSpellLearned(player, data, spell);
    }

    private static boolean isFirstPersonLikely(ServerPlayer player) {
        // The camera mode is client-only; the server always assumes first person.
        return true;
    }

    /**
     * A bound sword left the player.  Active mastery triggers backlash;
     * dormant mastery is a soft seal that keeps 70% of the insight.
     */
    public static void onBoundSwordLeft(ServerPlayer player, CultivationData data) {
        // Whether the technique is active decides between a hard reset and a 70% keep.
        boolean active = NatalSwordRules.techniqueActive(data);
        if (active) backlash(player, data);
        else dormantTake(player, data);
    }

    public static TransactionOutcome consumeTransactionOutcome(ServerPlayer player) {
        // Removing the entry means the outcome is reported once and later calls return NONE.
        TransactionOutcome outcome = LAST_OUTCOME.remove(player.m_20148_());
        return outcome == null ? TransactionOutcome.NONE : outcome;
    }

    private static void backlash(ServerPlayer player, CultivationData data) {
        long now = player.m_9236_().m_46467_();
        UUID oldBond = data.getNatalSwordBondId();
        // The sword is found using the bond id taken before clearBond wipes it from the data.
        ItemStack stored = findSword(player, data, oldBond);
        // The sword loses both its bond and its growth, unlike dormant take, which clears only the
        // bond.
        if (!stored.m_41619_()) {
            NatalSwordItemData.clearBond(stored);
            NatalSwordItemData.resetGrowth(stored);
        }
        // Backlash zeroes cultivation progress, qi, insight and the insight window, then cuts the
        // player off for 12000 ticks.
        data.setCultivationProgress(0L);
        data.setCurrentQi(0L);
        data.setNatalSwordInsightHalf(0L);
        data.setNatalSwordWindow(Long.MIN_VALUE, 0, 0);
        data.setNatalSwordSeveredUntil(now + 12000L);
        clearBond(player, data, ClearReason.BACKLASH);
        // Recorded after clearBond, so a caller that consumes the outcome sees it once the bond is
        // already gone.
        LAST_OUTCOME.put(player.m_20148_(), TransactionOutcome.BACKLASH);
        LAST_MILESTONE_QUARTER.remove(player.m_20148_());
        player.m_5661_(Component.m_237115_(
                KEY + "backlash").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), false);
        title(player, Component.m_237115_(KEY + "backlash_title").m_130940_(ChatFormatting.DARK_RED),
                Component.m_237115_(KEY + "backlash_subtitle").m_130940_(ChatFormatting.RED));
        sound(player, SoundEvents.f_11983_, 0.8F, 0.6F);
        sound(player, SoundEvents.f_11665_, 0.9F, 0.7F);
        particles(player, ParticleTypes.f_123783_, 24, 0.6D);
        particles(player, ParticleTypes.f_123797_, 20, 0.5D);
    }

    private static void dormantTake(ServerPlayer player, CultivationData data) {
        long now = player.m_9236_().m_46467_();
        UUID oldBond = data.getNatalSwordBondId();
        ItemStack stored = findSword(player, data, oldBond);
        // The sword keeps its growth; only its bond tag is removed.
        if (!stored.m_41619_()) NatalSwordItemData.clearBond(stored);
        applySealCost(player, data, now);
        clearBond(player, data, ClearReason.DORMANT_TAKE);
        LAST_OUTCOME.put(player.m_20148_(), TransactionOutcome.SEALED);
        player.m_5661_(Component.m_237115_(
                KEY + "dormant_take").m_130940_(ChatFormatting.GOLD), false);
        sound(player, SoundEvents.f_11669_, 0.7F, 0.9F);
    }

    private static void applySealCost(ServerPlayer player, CultivationData data, long now) {
        // Keeps 70% of insight rounded down, starts the 12000-tick severed period and resets
        // milestone tracking.
        data.setNatalSwordInsightHalf((long) Math.floor(
                data.getNatalSwordInsightHalf() * SEAL_INSIGHT_KEEP));
        data.setNatalSwordSeveredUntil(now + 12000L);
        LAST_MILESTONE_QUARTER.remove(player.m_20148_());
    }

    /**
     * The one detach primitive used by every clearing path: ends the strike,
     * drops the queued cast, clears the bond and syncs.
     */
    public static void clearBond(ServerPlayer player, CultivationData data, ClearReason reason) {
        // Must run before the bond is cleared in the data: for players activeStrike requires a
        // matching bond id, so after clearing it would return null and the strike would stay out.
        NatalSwordEntity find = activeStrike(player);
        if (find != null) find.finish();
        // Removed even when no strike was found, so no stale id survives.
        ACTIVE_STRIKES.remove(player.m_20148_());
        PENDING_ACTIVE.remove(player.m_20148_());
        data.clearNatalSwordBond();
        // Technique bonuses depend on the bond, so cached values are dropped with it.
        data.invalidateTechniqueBonusCache();
        SectTokenAccessCache.invalidatePlayer(player);
        CapabilityEvents.syncToClient(player);
        NatalSwordSyncHandler.stateChanged(player);
        TeldavoCultivationMod.LOGGER.debug("[natal_sword] {} bond cleared ({})",
                player.m_36316_().getName(), reason);
    }

    private static ItemStack findSword(ServerPlayer player, CultivationData data, @Nullable UUID bondId) {
        // Searches equipment slots first and then the inventory, returning the first stack that
        // carries this bond id; a null id or no match gives the empty stack.
        if (bondId == null) return ItemStack.f_41583_;
        for (int i = 0; i < CultivationData.equipmentSlotCount(); i++) {
            ItemStack stack = data.getEquipmentSlot(i);
            if (NatalSwordItemData.hasBond(stack, bondId)) return stack;
        }
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (NatalSwordItemData.hasBond(stack, bondId)) return stack;
        }
        return ItemStack.f_41583_;
    }

    public static boolean sealRequested(ServerPlayer player) {
        // Any NatalHand in use is recalled before the state is checked.
        if (NatalHand.active(player)) NatalHand.recall(player);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        long now = player.m_9236_().m_46467_();
        NatalSwordRules.State state = NatalSwordRules.state(data, now);
        // Sealing is allowed only from BOUND or DORMANT; other states are refused with an
        // action-bar message.
        if (state != NatalSwordRules.State.BOUND && state != NatalSwordRules.State.DORMANT) {
            player.m_5661_(Component.m_237115_(KEY + "seal_refused_state"), true);
            return false;
        }
        if (NascentSoulOutOfBodyHandler.refuseCombatAction(player)) return false;
        ItemStack stored = data.getNatalTreasure();
        // The inventory receives an unbound copy; the slot is emptied only after that insertion
        // succeeds, so a full inventory leaves slot and bond untouched.
        ItemStack inventoryCopy = stored.m_41777_();
        NatalSwordItemData.clearBond(inventoryCopy);
        if (!player.m_150109_().m_36054_(inventoryCopy)) {
            player.m_5661_(Component.m_237115_(KEY + "seal_refused_space"), true);
            return false;
        }
        data.setEquipmentSlotCopy(12, ItemStack.f_41583_);
        // Insight is reduced before the message, so the "sealed" text shows the kept amount.
        applySealCost(player, data, now);
        clearBond(player, data, ClearReason.SEAL);
        // Refreshes the player's open menu after the slot and inventory change.
        player.f_36095_.m_38946_();
        player.m_5661_(Component.m_237110_(
                KEY + "sealed", stored.m_41786_(),
                NatalSwordTechnique.formatPoints(data.getNatalSwordInsightHalf()))
                .m_130940_(ChatFormatting.GOLD), false);
        sound(player, SoundEvents.f_11669_, 0.7F, 0.9F);
        return true;
    }

    public static boolean swapRequested(ServerPlayer player, int inventorySlot) {
        if (NatalHand.active(player)) NatalHand.recall(player);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        long now = player.m_9236_().m_46467_();
        NatalSwordRules.State state = NatalSwordRules.state(data, now);
        if (state != NatalSwordRules.State.BOUND && state != NatalSwordRules.State.DORMANT) {
            player.m_5661_(Component.m_237115_(KEY + "swap_refused"), true);
            return false;
        }
        if (NascentSoulOutOfBodyHandler.refuseCombatAction(player)) return false;
        // Only slots 0 to 35 are accepted; any other index is refused with no message.
        if (inventorySlot < 0 || inventorySlot >= 36) return false;
        ItemStack incoming = player.m_150109_().m_8020_(inventorySlot);
        // The incoming stack must be a natal sword candidate and a single item.
        if (!TreasureItemPredicate.isNatalSwordCandidate(incoming) || incoming.m_41613_() != 1) {
            player.m_5661_(Component.m_237115_(KEY + "swap_refused"), true);
            return false;
        }
        // The old sword, unbound, takes the incoming stack's inventory slot, and a copy of the
        // incoming stack goes into slot 12; unlike seal, no severed period is set.
        ItemStack old = data.getNatalTreasure().m_41777_();
        NatalSwordItemData.clearBond(old);
        player.m_150109_().m_6836_(inventorySlot, old);
        data.setEquipmentSlotCopy(12, incoming.m_41777_());
        // Keeps 90% of insight rounded down, applied before clearBond.
        data.setNatalSwordInsightHalf((long) Math.floor(
                data.getNatalSwordInsightHalf() * SWAP_INSIGHT_KEEP));
        clearBond(player, data, ClearReason.SWAP);
        player.f_36095_.m_38946_();
        player.m_5661_(Component.m_237110_(
                KEY + "swapped", incoming.m_41786_()).m_130940_(ChatFormatting.GOLD), false);
        sound(player, SoundEvents.f_11677_, 0.8F, 1.1F);
        return true;
    }

    /**
     * Records one qualifying combat hit.  Kills are credited separately
     * and do not consume the normal per-target allocation.
     */
    public static long creditHit(ServerPlayer player, LivingEntity target, boolean passive) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Hits count only with the technique learned and a bound sword in the slot; otherwise
        // nothing is credited and 0 is returned.
        if (data == null || !NatalSwordRules.techniqueLearned(data)
                || !NatalSwordRules.slotHasBoundSword(data)) return 0L;
        long now = player.m_9236_().m_46467_();
        int grade = NatalSwordTechnique.tier(data).ordinal();
        // Passive hits always weigh one half-point; active hits take the target's weight for the
        // current tier index.
        int weight = passive ? 1
                : NatalSwordInsightRules.targetWeightHalf(target, grade);
        if (weight <= 0) return 0L;
        // An active hit records its tick before the passive check, so passive credit can depend on
        // how recent the last active hit was.
        if (!passive) data.setNatalSwordLastActiveHitTick(now);
        if (passive && !NatalSwordInsightRules.passiveCounts(grade,
                data.getNatalSwordLastActiveHitTick(), now)) return 0L;
        // A passive hit still needs a target worth credit for an active hit; otherwise it gives
        // nothing.
        if (passive && NatalSwordInsightRules.targetWeightHalf(target, grade) <= 0) return 0L;
        return credit(player, data, target.m_20148_(), weight, passive, false, now);
    }

    public static long creditKill(ServerPlayer player, LivingEntity victim) {
        // Takes the victim's experience snapshot in half-points and applies it at once.
        return creditKillExperience(player, NatalSwordKillExperience.snapshotHalf(victim));
    }

    /** Applies kill experience to the player's technique insight once the death has committed. */
    private static long creditKillExperience(ServerPlayer player, int experienceHalf) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Needs positive experience and a technique that is both learned and active.
        if (experienceHalf <= 0 || data == null || !NatalSwordRules.techniqueLearned(data)
                || !NatalSwordRules.techniqueActive(data)) return 0L;
        ItemTier before = NatalSwordTechnique.tier(data);
        // The amount actually added may differ from the request; that figure is what gets
        // returned.
        long actual = data.addNatalSwordInsightHalf(experienceHalf);
        ItemTier after = NatalSwordTechnique.tier(data);
        // A tier change refreshes spells, announces them and restarts milestone tracking; without
        // one, only the quarter milestone is checked.
        if (after != before) {
            data.invalidateTechniqueBonusCache();
            announceTierUp(player, data, after, NatalSwordTechnique.refresh(data));
            LAST_MILESTONE_QUARTER.remove(player.m_20148_());
            NatalSwordSyncHandler.stateChanged(player);
        } else {
            notifyMilestone(player, data, after);
        }
        SectTokenAccessCache.invalidatePlayer(player);
        CapabilityEvents.syncToClient(player);
        return actual;
    }

    /**
     * Defers kill insight for a maid killer until the death commits; the maid
     * is then looked up again by UUID and must still carry the same identity.
     */
    private static void deferMaidKillExperience(LivingDeathEvent event,
                                                LivingEntity body,
                                                LivingEntity maid) {
        MaidCultivationState initial = MaidCultivationAccess.find(maid);
        // Checked at death time: the maid must have cultivation state, must not be the victim or
        // friendly to it, and must have the technique learned and active.
        if (initial == null || maid == body || MaidCultivationAccess.friendly(maid, body)
                || !NatalSwordRules.techniqueLearned(initial.data())
                || !NatalSwordRules.techniqueActive(initial.data())) return;
        // The maid's UUID and cultivation identity are captured now, because the reward runs later
        // and must find the same maid again.
        UUID identity = initial.identity();
        UUID carrierId = maid.m_20148_();
        MinecraftServer server = maid.m_20194_();
        CommittedDeathLedger.recordDeathTimeSnapshot(event, body);
        CommittedDeathLedger.deferReward(event, body, () -> {
            if (server == null) return;
            LivingEntity carrier = null;
            // Searches every server level for a living entity with that UUID, since the maid may
            // have changed level before the death commits.
            for (ServerLevel candidateLevel : server.m_129785_()) {
                Entity candidate = candidateLevel.m_8791_(carrierId);
                if (candidate instanceof LivingEntity living
                        && living.m_6084_() && !living.m_213877_()) {
                    carrier = living;
                    break;
                }
            }
            MaidCultivationState state = MaidCultivationAccess.find(carrier);
            // The reward is dropped if the maid is gone, its identity changed, or its technique is
            // no longer active.
            if (state == null || !identity.equals(state.identity())
                    || !NatalSwordRules.techniqueActive(state.data())) return;
            // Points are claimed only after the identity check, so a failed check leaves them
            // unclaimed.
            int points = CommittedDeathLedger.claimNatalSwordExperienceHalf(event, body);
            if (points <= 0) return;
            ItemTier before = NatalSwordTechnique.tier(state.data());
            state.data().addNatalSwordInsightHalf(points);
            NatalSwordTechnique.refresh(state.data());
            ItemTier after = NatalSwordTechnique.tier(state.data());
            // A maid's tier-up plays a sound at the maid and, if the owner is online, sends the
            // owner a line prefixed with the maid's name.
            if (before != after) {
                carrier.m_9236_().m_5594_(null, carrier.m_20183_(),
                        SoundEvents.f_12275_, SoundSource.NEUTRAL, 0.65F, 1.1F);
                ServerPlayer owner = state.owner() == null ? null
                        : server.m_6846_().m_11259_(state.owner());
                if (owner != null) {
                    owner.m_213846_(Component.m_237113_("[").m_7220_(carrier.m_5446_()).m_130946_("] ")
                            .m_7220_(Component.m_237110_(KEY + "tier_up",
                                    after.displayName(),
                                    NatalSwordTechnique.spellForGrade(after.ordinal()).displayName())));
                }
            }
            // Syncs the maid even when the tier is unchanged, since insight changed.
            MaidCultivationAccess.sync(carrier);
        });
    }

    private static long credit(ServerPlayer player, CultivationData data, UUID targetId,
                               int weightHalf, boolean passive, boolean atomicForce, long now) {
        // Insight is credited in windows of 1200 ticks: at most 40 half-points in total, at most
        // 10 from passive hits, and at most 10 per target.
        long start = data.getNatalSwordWindowStartTick();
        int gained = data.getNatalSwordGainedInWindowHalf();
        int passiveGained = data.getNatalSwordPassiveGainedInWindowHalf();
        // A missing or expired window starts fresh at `now`, and the per-target ledger is dropped
        // with it.
        if (start == Long.MIN_VALUE || GameTimeSentinel.due(start, now, 1200L)) {
            start = now;
            gained = 0;
            passiveGained = 0;
            SAME_TARGET.remove(player.m_20148_());
        }
        // Example: 35 already gained, passive with 8 passive gained, 4 already from this target:
        // room is min(5, 2, 6) = 2, so a weight of 1 adds 1.
        int room = 40 - gained;
        if (passive) room = Math.min(room, 10 - passiveGained);
        TargetLedger ledger = SAME_TARGET.get(player.m_20148_());
        if (ledger == null || ledger.windowStart() != start) {
            ledger = new TargetLedger(start, new HashMap<>());
            SAME_TARGET.put(player.m_20148_(), ledger);
        }
        // atomicForce skips the per-target cap and does not record the target in the ledger.
        if (!atomicForce) {
            int already = ledger.halfByTarget().getOrDefault(targetId, 0);
            room = Math.min(room, 10 - already);
        }
        int add = Math.max(0, Math.min(weightHalf, room));
        // With no room the window values are still stored, in case a reset just happened, and the
        // player is told once per window.
        if (add <= 0) {
            data.setNatalSwordWindow(start, gained, passiveGained);
            notifyWindowFull(player, data, start);
            return 0L;
        }
        if (!atomicForce) ledger.halfByTarget().merge(targetId, add, Integer::sum);
        data.setNatalSwordWindow(start, gained + add, passive ? passiveGained + add : passiveGained);
        ItemStack sword = data.getNatalTreasure();
        // The added half-points also go to the sword as experience; a level-up is announced and
        // forces a state sync.
        int levelsGained = NatalSwordItemData.addExpHalf(sword, add);
        SectTokenAccessCache.invalidatePlayer(player);
        if (levelsGained > 0) announceSwordLevelUp(player, sword);
        CapabilityEvents.syncToClient(player);
        if (levelsGained > 0) {
            NatalSwordSyncHandler.stateChanged(player);
        }
        return add;
    }

    private static void notifyWindowFull(ServerPlayer player, CultivationData data, long windowStart) {
        Long notified = FULL_NOTIFIED_WINDOW.get(player.m_20148_());
        // Message already sent for this window.
        if (notified != null && notified == windowStart) return;
        FULL_NOTIFIED_WINDOW.put(player.m_20148_(), windowStart);
        // Time left in the window, rounded up to seconds and at least 1: 200 ticks left shows 10,
        // 1 tick left shows 1.
        long remaining = Math.max(1L, 1200L
                - GameTimeSentinel.elapsed(windowStart, player.m_9236_().m_46467_()));
        player.m_5661_(Component.m_237110_(KEY + "insight_full", (remaining + 19L) / 20L)
                .m_130940_(ChatFormatting.GRAY), false);
    }

    private static void notifyMilestone(ServerPlayer player, CultivationData data, ItemTier tier) {
        long next = NatalSwordTechnique.nextThresholdHalf(tier);
        // A negative next threshold means no higher tier exists, so there are no milestones.
        if (next < 0L) return;
        long floor = NatalSwordTechnique.THRESHOLDS_HALF[tier.ordinal()];
        long span = Math.max(1L, next - floor);
        // Quarter of the way from this tier's floor to the next: floor 100, next 300, insight 160
        // gives 60 * 4 / 200 = 1, announced as 25%.
        int quarter = (int) ((data.getNatalSwordInsightHalf() - floor) * 4L / span);
        Integer last = LAST_MILESTONE_QUARTER.get(player.m_20148_());
        // Only quarters 1 to 3 are announced, each at most once and in rising order; quarter 4 is
        // left to the tier-up message.
        if (quarter <= 0 || quarter >= 4 || last != null && last >= quarter) return;
        LAST_MILESTONE_QUARTER.put(player.m_20148_(), quarter);
        player.m_5661_(Component.m_237110_(KEY + "insight_milestone",
                quarter * 25, NatalSwordTechnique.spellForGrade(tier.ordinal() + 1).displayName())
                .m_130940_(ChatFormatting.GRAY), false);
    }

    private static void announceTierUp(ServerPlayer player, CultivationData data,
                                       ItemTier tier, List<Spell> learned) {
        Component tierName = tier.displayName();
        Spell tierSpell = NatalSwordTechnique.spellForGrade(tier.ordinal());
        player.m_5661_(Component.m_237110_(KEY + "tier_up",
                tierName, tierSpell.displayName()).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        title(player, Component.m_237110_(KEY + "tier_up_title", tierName).m_130940_(ChatFormatting.GOLD),
                Component.m_237110_(KEY + "tier_up_subtitle", tierSpell.displayName()).m_130940_(ChatFormatting.YELLOW));
        sound(player, SoundEvents.f_12275_, 1.0F, 1.0F);
        sound(player, SoundEvents.f_11736_, 0.85F, 1.28F);
        sound(player, SoundEvents.f_11668_, 0.7F, 1.6F);
        // SUPREME and above add an extra sound and a server-wide broadcast.
        if (tier.ordinal() >= ItemTier.SUPREME.ordinal()) {
            sound(player, SoundEvents.f_12513_, 0.6F, 1.1F);
        }
        TribulationHandler.sendBreakthroughParticles(player);
        // Lotus effect strength grows with the tier as ordinal * 2 + 1, capped at 11.
        LotusVisualPacket.send(player, 9, Math.min(11, tier.ordinal() * 2 + 1), 0, 90);
        for (Spell spell : learned) announceSpellLearned(player, data, spell);
        if (tier == ItemTier.IMMORTAL) {
            player.m_5661_(Component.m_237115_(KEY + "tier_up_immortal_note")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), false);
        }
        if (tier.ordinal() >= ItemTier.SUPREME.ordinal() && player.m_20194_() != null) {
            player.m_20194_().m_6846_().m_240416_(Component.m_237110_(
                    KEY + "tier_up_broadcast", player.m_5446_(), tierName)
                    .m_130940_(ChatFormatting.GOLD), false);
        }
    }

    public static void announceSpellLearned(ServerPlayer player, CultivationData data, Spell spell) {
        // A negative position means the spell is not on the wheel and gets the "wheel full" text;
        // position 17 shows page 2, slot 2.
        int position = data.spellWheelPositionOf(spell);
        // Wheel pages hold 16 entries; show page and slot, both 1-based.
        MutableComponent line = position < 0
                ? Component.m_237110_(KEY + "spell_learned_wheel_full", spell.displayName())
                : Component.m_237110_(KEY + "spell_learned", spell.displayName(),
                position / 16 + 1, position % 16 + 1);
        player.m_5661_(line.m_130940_(ChatFormatting.AQUA), false);
    }

    public static void announceLearnedFromBook(ServerPlayer player, CultivationData data) {
        // Announce only the first tier spell that is learned and within the current tier.
        for (Spell spell : NatalSwordTechnique.tierSpells()) {
            if (data.hasSpell(spell) && spell.tier().ordinal()
                    <= NatalSwordTechnique.tier(data).ordinal()) {
                announceSpellLearned(player, data, spell);
                break;
            }
        }
        // A learned but inactive technique also gets a hint about equipping.
        if (!NatalSwordRules.techniqueActive(data)) {
            player.m_5661_(Component.m_237115_(KEY + "learned_equip_hint")
                    .m_130940_(ChatFormatting.GRAY), false);
        }
    }

    private static void announceSwordLevelUp(ServerPlayer player, ItemStack sword) {
        int level = NatalSwordItemData.level(sword);
        // Shows the level's damage bonus as a whole percent: a multiplier of 1.25 shows 25.
        int pct = (int) Math.round((NatalSwordItemData.damageMultiplier(level) - 1.0D) * 100.0D);
        player.m_5661_(Component.m_237110_(KEY + "sword_level_up",
                sword.m_41786_(), level, pct).m_130940_(ChatFormatting.GOLD), false);
        sound(player, SoundEvents.f_11671_, 0.5F, 1.6F);
        particles(player, ParticleTypes.f_123809_, 16, 0.5D);
    }

    private static void title(ServerPlayer player, Component title, Component subtitle) {
        // Players without a connection get no title.
        if (player.f_8906_ == null) return;
        // Timing is sent before the texts: fade in 10, stay 60, fade out 20 ticks.
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(title));
        player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(subtitle));
    }

    private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    sound, SoundSource.PLAYERS, volume, pitch);
        }
    }

    private static void particles(ServerPlayer player, ParticleOptions particle,
                                  int count, double spread) {
        if (player.m_9236_() instanceof ServerLevel level) {
            // Spawned one block up the player's body, spreading by `spread` horizontally and 0.8
            // vertically.
            level.m_8767_(particle, player.m_20185_(), player.m_20227_(1.0D), player.m_20189_(),
                    count, spread, 0.8D, spread, 0.03D);
        }
    }

    public static void registerStrike(LivingEntity owner, NatalSwordEntity strike) {
        // Replaces any earlier strike for this owner; only the newest registration is tracked.
        if (owner == null || strike == null) return;
        ACTIVE_STRIKES.put(owner.m_20148_(), strike.m_19879_());
        if (owner instanceof ServerPlayer sp) NatalSwordSyncHandler.stateChanged(sp);
    }

    public static void onStrikeEnded(UUID bondOwner, NatalSwordEntity strike) {
        Integer id = ACTIVE_STRIKES.get(bondOwner);
        // An older strike ending after a newer one was registered leaves the newer entry in place.
        if (id == null || id != strike.m_19879_()) return;
        ACTIVE_STRIKES.remove(bondOwner);
        if (strike.m_9236_() instanceof ServerLevel level) {
            // The owner is looked up only in the strike's level; if the owner is elsewhere, no
            // sync is sent.
            Entity player = level.m_8791_(bondOwner);
            if (player instanceof ServerPlayer sp) NatalSwordSyncHandler.stateChanged(sp);
        }
    }

    public static void queueActive(ServerPlayer player, Spell spell) {
        // Queuing overwrites any earlier cast and calls recall(true) on the current strike, so the
        // cast can fire once the sword is back.
        PENDING_ACTIVE.put(player.m_20148_(), new PendingActive(
                spell, player.m_9236_().m_46467_() + PENDING_ACTIVE_TICKS));
        NatalSwordEntity current = activeStrike(player);
        if (current != null) current.recall(true);
        player.m_5661_(Component.m_237110_(KEY + "queued", spell.displayName())
                .m_130940_(ChatFormatting.GRAY), true);
    }

    private static void tickPendingActive(ServerPlayer player, CultivationData data, long now) {
        PendingActive pending = PENDING_ACTIVE.get(player.m_20148_());
        if (pending == null) return;
        // Expired casts are dropped without a message.
        if (now > pending.expiresAt()) {
            PENDING_ACTIVE.remove(player.m_20148_());
            return;
        }
        // Waits while a strike is out; the entry is removed before executing, so the cast fires at
        // most once.
        if (isAway(player)) return;
        PENDING_ACTIVE.remove(player.m_20148_());
        CastSpellPacket.tryExecutePlayerActiveSpell(player, pending.spell(), null);
    }

    private static void reconcile(ServerPlayer player, CultivationData data, long now) {
        boolean changed = false;
        // A dangling bond is cleared before spells are refreshed, so the refresh sees the cleared
        // state.
        if (NatalSwordRules.bondDangling(data)) {
            clearBond(player, data, ClearReason.DANGLING);
            changed = true;
        }
        if (!NatalSwordTechnique.refresh(data).isEmpty()) changed = true;
        if (changed) CapabilityEvents.syncToClient(player);
        // Pushes state only when the signature differs from the last one, which also catches
        // changes from paths that sent no sync.
        String signature = NatalSwordSyncHandler.signature(player);
        String previous = LAST_SIGNATURE.put(player.m_20148_(), signature);
        if (previous == null || !previous.equals(signature)) {
            NatalSwordSyncHandler.stateChanged(player);
        }
    }

    /** Ends the active strike and drops any queued cast when the player dies. */
    public static void recallForDeath(ServerPlayer player) {
        // Found before the map entry is removed, since activeStrike needs that entry.
        NatalSwordEntity strike = activeStrike(player);
        if (strike != null) strike.finish();
        ACTIVE_STRIKES.remove(player.m_20148_());
        PENDING_ACTIVE.remove(player.m_20148_());
    }

    /** A loadout change that leaves the bond dormant recalls the strike and notifies the player. */
    public static void onTechniqueLoadoutChanged(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getNatalSwordBondId() == null) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        NatalSwordRules.State state = NatalSwordRules.state(data, now);
        // Only a switch into DORMANT recalls the strike and tells the player; every call with a
        // bond still pushes state.
        if (state == NatalSwordRules.State.DORMANT) {
            NatalSwordEntity strike = activeStrike(player);
            if (strike != null) strike.recall(true);
            player.m_5661_(Component.m_237115_(KEY + "dormant")
                    .m_130940_(ChatFormatting.GOLD), false);
        }
        NatalSwordSyncHandler.stateChanged(player);
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        MobSpawnType type = event.getSpawnType();
        // Only natural and chunk-generation spawns are tagged, and only for mod beasts.
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION) return;
        Mob mob = event.getEntity();
        if (NatalSwordInsightRules.isModBeast(mob)) {
            mob.getPersistentData().m_128379_("TeldavoNaturalSpawn", true);
        }
    }

    /** Defers natal sword kill insight for the resolved killer until the death commits. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Runs last, even for canceled events, and stops if the death can no longer commit.
        if (!(victim.m_9236_() instanceof ServerLevel level)
                || !CommittedDeathLedger.mayStillCommit(event)) return;
        // Without a resolvable source, fall back to the recorded death-time
        // kill credit, then to the victim's own kill credit.
        DamageSource source = event.getSource();
        // Killer resolution falls back to the death-time credit and then to the victim's own kill
        // credit; the result goes through the resolver again.
        LivingEntity killerEntity = CombatAttackerResolver.resolve(level, source);
        if (killerEntity == null) {
            killerEntity = CommittedDeathLedger.deathTimeKillCredit(event);
            if (killerEntity == null) killerEntity = victim.m_21232_();
            killerEntity = CombatAttackerResolver.resolve(level, killerEntity);
        }
        // Maid killers take the maid path and never reach the player credit below.
        if (MaidCultivationAccess.find(killerEntity) != null) {
            deferMaidKillExperience(event, victim, killerEntity);
            return;
        }
        if (!(killerEntity instanceof ServerPlayer killer) || killer == victim) return;
        CultivationData data = CultivationCapability.get(killer).orElse(null);
        // The learned and active checks run at death time; the deferred reward uses the data
        // captured here.
        if (!NatalSwordRules.techniqueLearned(data)
                || !NatalSwordRules.techniqueActive(data)) return;
        CommittedDeathLedger.recordDeathTimeSnapshot(event, victim);
        CommittedDeathLedger.deferReward(event, victim, () -> {
            int experience = CommittedDeathLedger.claimNatalSwordExperienceHalf(event, victim);
            if (experience <= 0) return;
            creditKillExperience(killer, experience);
            // A natal sword kill of a wandering cultivator worth credit also gives 10 half-points
            // of window credit, forced past the per-target cap.
            if (source.m_276093_(SpellDamageSourceHelper.NATAL_SWORD_DAMAGE)
                    && victim instanceof WanderingCultivatorEntity
                    && NatalSwordRules.slotHasBoundSword(data)
                    && NatalSwordInsightRules.targetWeightHalf(victim,
                        NatalSwordTechnique.tier(data).ordinal()) > 0) {
                credit(killer, data, victim.m_20148_(), 10, false, true, killer.m_9236_().m_46467_());
            }
        });
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();
        // Found before the map entries are dropped, so a strike that is out is finished rather
        // than orphaned.
        NatalSwordEntity strike = activeStrike(player);
        if (strike != null) strike.finish();
        ACTIVE_STRIKES.remove(id);
        PENDING_ACTIVE.remove(id);
        SAME_TARGET.remove(id);
        LAST_SIGNATURE.remove(id);
        LAST_OUTCOME.remove(id);
        FULL_NOTIFIED_WINDOW.remove(id);
        LAST_MILESTONE_QUARTER.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All per-owner maps are emptied, so no entity id or window carries into a later server
        // run in the same process.
        ACTIVE_STRIKES.clear();
        PENDING_ACTIVE.clear();
        SAME_TARGET.clear();
        LAST_SIGNATURE.clear();
        LAST_OUTCOME.clear();
        FULL_NOTIFIED_WINDOW.clear();
        LAST_MILESTONE_QUARTER.clear();
    }

    /** Drops all per-player natal sword state for a game-test player. */
    public static void forgetForGameTest(UUID id) {
        // Also clears sortie and command state, beyond what logout clears.
        NatalSwordSortieHandler.forgetForGameTest(id);
        NatalSwordCommandHandler.forgetForGameTest(id);
        ACTIVE_STRIKES.remove(id);
        PENDING_ACTIVE.remove(id);
        SAME_TARGET.remove(id);
        LAST_SIGNATURE.remove(id);
        LAST_OUTCOME.remove(id);
        FULL_NOTIFIED_WINDOW.remove(id);
        LAST_MILESTONE_QUARTER.remove(id);
    }

    /** @return the natal sword technique. */
    public static Technique technique() {
        return Technique.NATAL_SWORD_ART;
    }

    /**
     * Also true for non-server players.
     */
    static boolean isPlayerEntity(Entity entity) {
        return entity instanceof Player;
    }
}
