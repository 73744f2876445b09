/*
 * Adds a bounded lightning rider to mod spell damage whose living attacker holds a currently
 * imbued storm sword, and sweeps expired imbues off held items. The highest-priority hurt listener
 * runs tryStormRider, which filters the event, finds the sword, records the event in a dedup set,
 * adds the capped rider through LightningRiderDamageHelper, then applies a status effect and, on
 * ordinary hits, a visual arc and downward block breaking. Callers that deal an own left-click hit
 * first capture the imbued sword and the damage split, then open ownLeftClickRider around the
 * damage call. That thread-local context tells tryStormRider to use the frozen sword and caps and
 * to register the exorcism share first. suppressRider sets a thread-local flag that disables the
 * rider entirely while its scope is open.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.item.weapon.ExorcismWeapon;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.item.weapon.StormImbueState;
import com.teldavo.cultivation.network.LightningArcVisualPacket;
import com.teldavo.cultivation.util.LightningRiderDamageHelper;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Adds a bounded lightning rider to spell damage dealt by a caster holding a storm-imbued sword,
 * and clears expired imbues from held items.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PeachSwordStormImbueHandler {
    /**
     * Hurt events that already received a storm rider, so a second pass over the same event object
     * adds nothing; weak keys let finished events be collected, and every access is synchronized
     * because the backing map is not thread-safe.
     */
    private static final Set<LivingHurtEvent> RESOLVED_STORM_RIDERS =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static final float SPELL_LIGHTNING_BONUS = 3.0F;

    public static final int PARALYSIS_TICKS = 12;
    public static final int PARALYSIS_AMPLIFIER = 4;
    /** Expired imbues are cleared every this many ticks of the holder. */
    public static final int EXPIRY_SWEEP_INTERVAL_TICKS = 5;
    /**
     * Arc apex rises this far above the victim's top when nothing blocks it; flourishApex gives up
     * below the minimum clearance.
     */
    private static final double FLOURISH_APEX_HEIGHT = 3.0D;
    private static final double FLOURISH_MIN_APEX_HEIGHT = 1.0D;
    public static final int REFRESH_THRESHOLD_TICKS = 150;

    /**
     * Half of the given sword's imbue duration; a null sword never accepts a refresh.
     */
    public static int refreshThresholdTicks(@Nullable StormImbuableSword sword) {
        // For example, a 600-tick imbue gives 300; with a null sword the result is
        // Integer.MAX_VALUE, which no remaining tick count can exceed.
        return sword == null ? Integer.MAX_VALUE : sword.imbueDurationTicks() / 2;
    }

    /**
     * Per-thread flag; while true, tryStormRider returns false before looking at the event at all.
     */
    private static final ThreadLocal<Boolean> RIDER_GUARD = ThreadLocal.withInitial(() -> false);
    /**
     * Context of the own left-click hit currently being dealt on this thread, or null outside such
     * a scope.
     */
    private static final ThreadLocal<OwnLeftClickContext> OWN_LEFT_CLICK_RIDER = new ThreadLocal<>();

    private PeachSwordStormImbueHandler() {}

    /**
     * Scope returned by the rider guards; closing it restores the previous state.
     */
    public interface Suppression extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * The previous flag value is captured so nested scopes unwind correctly; use this in
     * try-with-resources so close always runs.
     */
    public static Suppression suppressRider() {
        boolean previous = RIDER_GUARD.get();
        RIDER_GUARD.set(true);
        return () -> RIDER_GUARD.set(previous);
    }

    /**
     * Damage composition of an own left-click hit, frozen before the hurt event runs.
     */
    public record OwnLeftClickDamageSnapshot(float hostDamage, float exorcismDamage, float totalDamage,
                                             float exorcismCap) {
        /**
         * The exorcism share must lie within both the total and its cap, and the total must be at
         * least the positive host damage; anything else throws.
         */
        public OwnLeftClickDamageSnapshot {
            if (!Float.isFinite(hostDamage) || hostDamage <= 0.0F
                    || !Float.isFinite(exorcismDamage) || exorcismDamage < 0.0F
                    || !Float.isFinite(totalDamage) || totalDamage < hostDamage
                    || !Float.isFinite(exorcismCap) || exorcismCap < 0.0F
                    || exorcismDamage > totalDamage || exorcismDamage > exorcismCap) {
                throw new IllegalArgumentException("Invalid own-left-click damage snapshot");
            }
        }
    }

    /**
     * Frozen state for one own left-click hit, matched in tryStormRider by identity of both caster
     * and victim.
     */
    private record OwnLeftClickContext(LivingEntity caster, LivingEntity victim,
                                       @Nullable OwnLeftClickImbueSnapshot imbueSnapshot,
                                       OwnLeftClickDamageSnapshot damageSnapshot,
                                       float stormCap) {
        @Nullable
        private StormImbuableSword snapshotSword() {
            return imbueSnapshot == null ? null : imbueSnapshot.sword();
        }
    }

    /**
     * The imbued sword captured at an own left-click cast.
     */
    public record OwnLeftClickImbueSnapshot(StormImbuableSword sword) {
        public OwnLeftClickImbueSnapshot {
            if (sword == null) {
                throw new IllegalArgumentException("An imbue snapshot needs a sword");
            }
        }
    }

    public static Suppression ownLeftClickRider(LivingEntity caster, LivingEntity victim,
                                                @Nullable OwnLeftClickImbueSnapshot imbueSnapshot,
                                                OwnLeftClickDamageSnapshot damageSnapshot) {
        // The storm cap is computed now, at cast time, from the snapshotted sword; without an
        // imbue snapshot it is 0.
        float stormCap = imbueSnapshot == null ? 0.0F : SpellBalanceTable.realmCappedRiderLimit(caster,
                imbueSnapshot.sword().spellLightningBonus());
        return ownLeftClickRider(caster, victim, imbueSnapshot, damageSnapshot, stormCap);
    }

    public static Suppression ownLeftClickRider(LivingEntity caster, LivingEntity victim,
                                                @Nullable OwnLeftClickImbueSnapshot imbueSnapshot,
                                                OwnLeftClickDamageSnapshot damageSnapshot, float stormCap) {
        // The message mentions only the entities, but a null damage snapshot or a negative or
        // non-finite cap also throws.
        if (caster == null || victim == null || damageSnapshot == null
                || !Float.isFinite(stormCap) || stormCap < 0.0F) {
            throw new IllegalArgumentException(
                    "An own-left-click rider requires both entities");
        }
        // Saving the outer context lets these scopes nest; on close the outer one is restored, and
        // the slot is removed when there was none, so the thread does not keep holding the
        // entities.
        OwnLeftClickContext previous = OWN_LEFT_CLICK_RIDER.get();
        OWN_LEFT_CLICK_RIDER.set(new OwnLeftClickContext(caster, victim, imbueSnapshot,
                damageSnapshot, stormCap));
        return () -> {
            if (previous == null) {
                OWN_LEFT_CLICK_RIDER.remove();
            } else {
                OWN_LEFT_CLICK_RIDER.set(previous);
            }
        };
    }

    /**
     * Returns {@code null} when the source is not a currently imbued storm sword.
     */
    @Nullable
    public static OwnLeftClickImbueSnapshot snapshotOwnLeftClickImbue(@Nullable LivingEntity owner,
                                                                      @Nullable ItemStack source) {
        // Returns null off the server, so only server-side casts produce a snapshot.
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel)) {
            return null;
        }
        StormImbuableSword sword = StormImbueState.swordOf(source);
        return sword != null && StormImbueState.isImbued(source, sharedGameTime(owner))
                ? new OwnLeftClickImbueSnapshot(sword)
                : null;
    }

    /**
     * Freeze the composed hit before the hurt event runs.
     */
    public static OwnLeftClickDamageSnapshot snapshotOwnLeftClickDamage(LivingEntity caster,
                                                                        LivingEntity victim,
                                                                        @Nullable ExorcismWeapon weapon,
                                                                        float hostDamage) {
        if (caster == null || victim == null || !Float.isFinite(hostDamage) || hostDamage <= 0.0F) {
            throw new IllegalArgumentException(
                    "An own-left-click hit needs finite positive damage");
        }
        // Example: host 10 with an exorcism bonus of 4 gives total 14 and represented exorcism 4.
        // The total is clamped to Float.MAX_VALUE, so near that limit the represented share
        // shrinks to whatever fits above the host damage, possibly 0.
        float exorcism = ExorcismWeapon.exorcismBonus(caster, weapon, victim, hostDamage);
        float cap = weapon == null ? 0.0F : SpellBalanceTable.realmCappedRiderLimit(caster,
                weapon.exorcismBonusAmount());
        float total = (float) Math.min((double) Float.MAX_VALUE, (double) hostDamage + exorcism);
        float representedExorcism = Math.max(0.0F, Math.min(exorcism, total - hostDamage));
        return new OwnLeftClickDamageSnapshot(hostDamage, representedExorcism, total, cap);
    }

    /** Overworld game time of the owner's server, or {@link Long#MIN_VALUE} without one. */
    public static long sharedGameTime(@Nullable LivingEntity owner) {
        return owner != null && owner.m_20194_() != null
                ? owner.m_20194_().m_129783_().m_46467_() : Long.MIN_VALUE;
    }

    /** Only the current main-hand item counts. */
    @Nullable
    public static ItemStack activeImbuedSword(@Nullable LivingEntity owner) {
        // Off the server there is no imbued sword; the off hand is never consulted.
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel)) {
            return null;
        }
        ItemStack mainHand = owner.m_21205_();
        return StormImbueState.isImbued(mainHand, sharedGameTime(owner)) ? mainHand : null;
    }

    /**
     * Ticks from now until the main-hand imbue expires, or 0 when that item is not imbued or the
     * owner is null.
     */
    public static long remainingImbueTicks(@Nullable LivingEntity owner) {
        if (owner == null) {
            return 0L;
        }
        long now = sharedGameTime(owner);
        ItemStack mainHand = owner.m_21205_();
        return StormImbueState.isImbued(mainHand, now)
                ? StormImbueState.imbueExpiry(mainHand) - now : 0L;
    }

    /**
     * True only when the remaining time is strictly above half the sword's duration; with 600
     * ticks, 301 remaining gives true and 300 gives false.
     */
    public static boolean refreshWouldBeNoOp(@Nullable LivingEntity owner) {
        if (owner == null) {
            return false;
        }
        StormImbuableSword sword = StormImbueState.swordOf(owner.m_21205_());
        if (sword == null) {
            return false;
        }
        return remainingImbueTicks(owner) > refreshThresholdTicks(sword);
    }

    /**
     * Rate-limits the no-op notice to once per twenty ticks per owner, stored in persistent data.
     */
    public static boolean shouldAnnounceNoOp(@Nullable LivingEntity owner) {
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        long now = sharedGameTime(owner);
        long last = owner.getPersistentData().m_128454_(NO_OP_NOTICE_TAG);
        // A stored 0 means no notice yet, and now < last covers a clock that moved backwards.
        // Example: last 100, now 115 returns false; now 120 stores 120 and returns true.
        if (last == 0L || now - last >= NO_OP_NOTICE_INTERVAL_TICKS || now < last) {
            owner.getPersistentData().m_128356_(NO_OP_NOTICE_TAG, now);
            return true;
        }
        return false;
    }

    private static final int NO_OP_NOTICE_INTERVAL_TICKS = 20;
    private static final String NO_OP_NOTICE_TAG = "TeldavoPeachSwordImbueNoticeAt";

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        tickExpiry(event.getEntity());
    }

    /**
     * Runs at highest priority so the rider sees the damage before other handlers change it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        tryStormRider(event);
    }

    public static void tickExpiry(@Nullable LivingEntity owner) {
        // Returns early when not on the server or when the holder fails the liveness check.
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel) || !owner.m_6084_()) {
            return;
        }
        // Uses the holder's own tick counter, so each entity sweeps on every fifth of its own
        // ticks rather than in step with others.
        if ((owner.f_19797_ % EXPIRY_SWEEP_INTERVAL_TICKS) != 0) {
            return;
        }
        long now = sharedGameTime(owner);
        boolean changed = false;
        // Both hands are swept even though only the main hand can feed a rider; the |= keeps any
        // earlier true.
        for (InteractionHand hand : InteractionHand.values()) {
            changed |= StormImbueState.clearExpiredImbue(owner.m_21120_(hand), now);
        }
        // Pushes inventory-menu changes so a player's client sees the cleared stack right away;
        // other entities need no sync.
        if (changed && owner instanceof ServerPlayer player) {
            player.f_36095_.m_38946_();
        }
    }

    public static boolean tryStormRider(LivingHurtEvent event) {
        // Skips the event while suppressed, already canceled, or carrying no positive damage.
        if (RIDER_GUARD.get() || event == null || event.isCanceled() || event.getAmount() <= 0.0F) {
            return false;
        }
        LivingEntity victim = event.getEntity();
        if (victim == null || !(victim.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        DamageSource source = event.getSource();
        // Only mod spell damage qualifies, and damage carrying the tested damage-type tag or
        // coming from a tribulation is excluded.
        if (!isSpellDamage(source) || source.m_269533_(DamageTypeTags.f_268738_)
                || TribulationHandler.isTribulationDamage(source)) {
            return false;
        }
        // The attacker must be a living entity other than the victim, pass the liveness check, and
        // share the victim's level.
        if (!(source.m_7639_() instanceof LivingEntity caster)
                || caster == victim || !caster.m_6084_() || caster.m_9236_() != victim.m_9236_()) {
            return false;
        }
        // On an own left-click hit, the exorcism share is registered first and excluded from the host damage.
        OwnLeftClickContext ownLeftClick = OWN_LEFT_CLICK_RIDER.get();
        // Identity comparison: a context opened for a different caster or victim leaves this hit
        // on the ordinary path.
        boolean isOwnLeftClickHit = ownLeftClick != null && ownLeftClick.caster() == caster
                && ownLeftClick.victim() == victim;
        float hostDamage = event.getAmount();
        // The exorcism share is registered first and subtracted, so the storm rider scales on host
        // damage alone; for example, an amount of 14 with 4 registered leaves 10.
        if (isOwnLeftClickHit && ownLeftClick.damageSnapshot().exorcismDamage() > 0.0F) {
            OwnLeftClickDamageSnapshot damage = ownLeftClick.damageSnapshot();
            float registered = LightningRiderDamageHelper.registerIncludedRider(event,
                    damage.exorcismDamage(), damage.totalDamage(), damage.exorcismCap(), false);
            hostDamage = Math.max(0.0F, event.getAmount() - registered);
        }
        // An own left-click hit uses the sword captured at cast time even if the main hand has
        // changed since; any other hit needs an imbued main-hand sword now.
        StormImbuableSword sword = isOwnLeftClickHit ? ownLeftClick.snapshotSword()
                : StormImbueState.swordOf(activeImbuedSword(caster));
        if (sword == null) {
            return false;
        }
        // The event is marked only once a sword is found, so an event that gets no sword here is
        // not blocked from a later pass.
        synchronized (RESOLVED_STORM_RIDERS) {
            if (!RESOLVED_STORM_RIDERS.add(event)) {
                return false;
            }
        }
        float stormCap = isOwnLeftClickHit ? ownLeftClick.stormCap()
                : SpellBalanceTable.realmCappedRiderLimit(caster, sword.spellLightningBonus());
        // An own left-click hit passes the stormCap frozen at cast time; other hits use the helper
        // overload without that argument.
        float stormRider = isOwnLeftClickHit
                ? LightningRiderDamageHelper.stormRiderDamage(caster, source, hostDamage,
                        sword.spellLightningBonus(), stormCap)
                : LightningRiderDamageHelper.stormRiderDamage(caster, source, hostDamage,
                        sword.spellLightningBonus());
        // If the helper added nothing, for example with the cap already used up, no effect or
        // flourish follows.
        if (LightningRiderDamageHelper.addBoundedRider(event, stormRider, stormCap, true) <= 0.0F) {
            return false; // No rider was added.
        }

        // The sword's paralysis effect is skipped for victims that TimeStasisHandler reports as
        // stopped, but the damage rider is kept.
        if (!TimeStasisHandler.isEntityStopped(victim)) {
            victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                    sword.paralysisTicks(), sword.paralysisAmplifier(), false, true, true), caster);
        }
        // Own left-click hits get the rider and effect but no arc or block breaking.
        if (!isOwnLeftClickHit) {
            applyImbueFlourish(sword, caster, victim);
        }
        return true;
    }

    private static void applyImbueFlourish(StormImbuableSword sword, LivingEntity caster,
                                           LivingEntity victim) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (sword.imbueHitDrawsBolt()) {
            // The arc ends at the centre of the victim's bounding box and, when there is headroom,
            // first drops from an apex above it.
            Vec3 contact = victim.m_20191_().m_82399_();
            Vec3 apex = flourishApex(level, caster, victim, contact);
            List<Vec3> nodes = apex == null ? List.of(contact) : List.of(apex, contact);
            Vec3 aim = (apex == null ? contact : apex).m_82546_(caster.m_146892_());
            LightningArcVisualPacket.send(level, caster, aim, nodes,
                    LightningArcHandler.nextArcVisualSeed(caster),
                    sword.coreRgb(), sword.glowRgb());
        }
        // Break up to the budget of blocks straight down beneath the victim, scanning at most twice that depth.
        int budget = sword.imbueHitBlockBudget();
        // With a budget of zero or less nothing is broken, though the arc above may already have
        // been sent.
        if (budget <= 0) {
            return;
        }
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, caster)) {
            return;
        }
        // Sampling 0.05 below the feet makes the block the victim stands on the first one tried.
        BlockPos foot = BlockPos.m_274561_(victim.m_20185_(),
                victim.m_20186_() - 0.05D, victim.m_20189_());
        BlockPos cursor = foot;
        int broken = 0;
        // Stops at the budget, below the world's minimum height, or once the cursor is more than
        // twice the budget beneath the foot. With budget 3, positions 0 to 6 blocks down are
        // tried. Blocks that cannot be broken are passed over but still use depth.
        while (broken < budget) {
            if (SpellTerrainDestructionHelper.canBreakTerrainBlock(level, cursor)
                    && SpellTerrainDestructionHelper.destroyBlock(level, cursor, true, caster, caster)) {
                broken++;
            }
            cursor = cursor.m_7495_();
            if (cursor.m_123342_() < level.m_141937_()) {
                return;
            }
            if (foot.m_123342_() - cursor.m_123342_() > budget * 2) {
                return;
            }
        }
    }

    /**
     * Point above the victim for the arc, shortened by any ceiling; {@code null} when there is too
     * little clearance.
     */
    @Nullable
    private static Vec3 flourishApex(ServerLevel level, LivingEntity caster,
                                     LivingEntity victim, Vec3 contact) {
        // The ray starts at the top of the victim's box so it cannot hit the victim's own footing.
        double base = Math.max(contact.f_82480_, victim.m_20191_().f_82292_);
        Vec3 from = new Vec3(contact.f_82479_, base, contact.f_82481_);
        Vec3 to = from.m_82520_(0.0D, FLOURISH_APEX_HEIGHT, 0.0D);
        HitResult ceiling = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A ceiling shortens the reach to just under it, with a 0.15 margin: a ceiling 2 blocks up
        // gives 1.85, and one 1 block up gives 0.85, which is below the minimum and yields null.
        double reach = ceiling.m_6662_() == HitResult.Type.MISS
                ? FLOURISH_APEX_HEIGHT
                : ceiling.m_82450_().f_82480_ - from.f_82480_ - 0.15D;
        if (!Double.isFinite(reach) || reach < FLOURISH_MIN_APEX_HEIGHT) {
            return null;
        }
        return from.m_82520_(0.0D, reach, 0.0D);
    }

    private static boolean isSpellDamage(@Nullable DamageSource source) {
        return SpellDamageSourceHelper.isModSpell(source);
    }
}
