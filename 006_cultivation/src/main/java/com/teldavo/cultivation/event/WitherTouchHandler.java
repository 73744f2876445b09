/*
 * Runs a targeted grip spell: a caster locks onto one living target, a claw reaches it over a
 * short delay, and then the target is held for a fixed span with repeated wither, slowness,
 * movement damping and damage pulses. Casting checks the pair with canGrip and lets a spirit
 * shield intercept the whole expected damage. It then records a GripState in GRIPS, a
 * per-dimension map keyed by caster and target ids. The end-phase level tick walks those states,
 * drops any that expired or now fail canGrip, and drives the reach trail, the clamp burst, the
 * effects, the damage and the client visual packets, each on its own tick timer. Death, logout and
 * dimension change call clearEntityRuntime, and server stop empties GRIPS.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.WitherTouchVisualPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * 枯骨触: 锁定目标,黑紫枯骨爪紧紧扣住,5s 持续枯蚀并伴随减速与伤害。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WitherTouchHandler {
    /**
     * Counted from the clamp tick, not the cast tick, so an unrefreshed grip ends REACH_TICKS +
     * 100 = 109 ticks after the cast.
     */
    public static final int GRIP_DURATION_TICKS = 100;
    /**
     * During these ticks the level tick only draws the reach trail; no effect or damage lands.
     */
    public static final int REACH_TICKS = 9;
    /**
     * Delay from clamp to the first damage pulse. With 20-tick spacing the pulses fall at cast
     * +13, +33, +53, +73 and +93; the next would be +113, past the end at +109, so a grip held to
     * the end deals five pulses.
     */
    public static final int CLAMP_TICKS = 4;

    /**
     * Range of the aiming ray only; the larger MAX_GRIP_RANGE lets a held target drift a few
     * blocks farther before the hold breaks.
     */
    private static final double TARGET_RANGE = 28.0;
    /**
     * Compared against squared distance in canGrip; beyond it a grip cannot start, and an active
     * one is dropped on the next tick.
     */
    private static final double MAX_GRIP_RANGE = 34.0;
    /**
     * Added to each candidate's bounding box so the aiming ray can hit slightly beside a thin
     * target.
     */
    private static final double TARGET_INFLATE = 0.4;
    /**
     * Also sets how often stopTargetMovement runs, because both share the nextEffectTick timer.
     */
    private static final int EFFECT_REFRESH_TICKS = 10;
    private static final int DAMAGE_INTERVAL_TICKS = 20;
    /**
     * Used in cast to size the shield check as per-pulse damage times this count, matching the
     * pulse schedule above.
     */
    public static final int GRIP_DAMAGE_PULSES = 5;
    private static final int VISUAL_REFRESH_TICKS = 10;
    /**
     * Each visual packet lasts four refresh intervals, so the refresh at VISUAL_REFRESH_TICKS
     * renews it well before it lapses.
     */
    private static final int VISUAL_TTL_TICKS = 40;
    private static final int WITHER_DURATION_TICKS = 45;
    private static final int WITHER_AMPLIFIER = 0;
    private static final int SLOW_DURATION_TICKS = 18;
    /**
     * MobEffectInstance amplifiers are zero-based, so 2 is the third level of slowness.
     */
    private static final int SLOW_AMPLIFIER = 2;

    /**
     * Paired with PURPLE_DUST in every particle call here: the darker, larger layer under the
     * purple one.
     */
    private static final DustParticleOptions SHADOW_DUST = new DustParticleOptions(new Vector3f(0.12F, 0.03F, 0.18F), 1.24F);
    private static final DustParticleOptions PURPLE_DUST = new DustParticleOptions(new Vector3f(0.48F, 0.1F, 0.78F), 1.06F);

    /**
     * Outer key is the dimension, inner key the caster-target pair. Both are concurrent maps, so
     * removing through an iterator in the tick while a cast adds entries does not throw. Emptied
     * inner maps are removed so lookups short-circuit on null.
     */
    private static final Map<ResourceKey<Level>, Map<GripKey, GripState>> GRIPS = new ConcurrentHashMap<>();

    private WitherTouchHandler() {}

    /**
     * Uses the same ray and filters as cast(player), letting callers test for a target without
     * casting.
     */
    public static boolean hasTarget(ServerPlayer player) {
        return raycastLivingTarget(player, TARGET_RANGE) != null;
    }

    /**
     * Player entry point: aims with the view ray and shows a translated no-target message when
     * nothing is hit; false means nothing was cast.
     */
    public static boolean cast(ServerPlayer player) {
        LivingEntity target = raycastLivingTarget(player, TARGET_RANGE);
        if (target == null) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.wither_touch.no_target"), true);
            return false;
        }
        return cast(player, target);
    }

    /**
     * Returns true when a grip starts, when an existing one is extended, and when a shield absorbs
     * the cast; false only when canGrip fails or the target is not on a server level.
     */
    public static boolean cast(LivingEntity caster, @Nullable LivingEntity target) {
        if (!canGrip(caster, target)) {
            return false;
        }
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Example: if the scaled per-pulse damage is 3.0, the shield is offered 15.0, the full
        // damage the hold would deal.
        float damageEquivalent = directDamageAmount(caster) * (float) GRIP_DAMAGE_PULSES;
        Vec3 targetCenter = target.m_20182_().m_82520_(0.0, (double) target.m_20206_() * 0.5, 0.0);
        // An intercepted cast stops here with true and no GripState, so no effects, damage or
        // visuals follow.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                target, targetCenter, damageEquivalent, caster, null, toxinSource(caster))) {
            return true;
        }

        long now = level.m_46467_();
        // All hold timers count from this clamp tick, REACH_TICKS after the cast.
        long gripStart = now + (long) REACH_TICKS;
        // One state per ordered pair: a caster may hold several targets, and a target may be held
        // by several casters at once.
        GripKey key = new GripKey(caster.m_20148_(), target.m_20148_());
        Map<GripKey, GripState> grips = GRIPS.computeIfAbsent(level.m_46472_(), ignored -> new ConcurrentHashMap<>());
        GripState existing = grips.get(key);
        // Recasting on a held target only pushes endTick out; the clamp, effect and damage timers
        // keep their phase. Example: a recast at cast+50 moves the end from cast+109 to cast+159,
        // and max keeps whichever end is later.
        if (existing != null) {
            existing.endTick = Math.max(existing.endTick, gripStart + (long) GRIP_DURATION_TICKS);
            makeWanderingCultivatorRetaliate(target, caster);
            syncGrip(caster, target, VISUAL_TTL_TICKS, true);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_12554_, SoundSource.HOSTILE, 0.4F, 0.92F);
            return true;
        }

        // Argument order: end tick, clamp tick, first effect at the clamp, first damage
        // CLAMP_TICKS after it, first visual refresh 10 ticks after now.
        GripState state = new GripState(level.m_46472_(), caster.m_20148_(), target.m_20148_(),
                gripStart + (long) GRIP_DURATION_TICKS, gripStart, gripStart, gripStart + (long) CLAMP_TICKS,
                now + (long) VISUAL_REFRESH_TICKS);
        grips.put(key, state);
        makeWanderingCultivatorRetaliate(target, caster);
        // The extra 9 equals REACH_TICKS, so the first packet covers the reach plus the normal
        // visual lifetime.
        syncGrip(caster, target, VISUAL_TTL_TICKS + 9, true);

        // Burst appears where the reach trail later starts.
        Vec3 hand = casterHandApprox(caster);
        level.m_8767_(SHADOW_DUST, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                8, 0.16, 0.16, 0.16, 0.02);
        level.m_8767_(PURPLE_DUST, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                5, 0.12, 0.12, 0.12, 0.02);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_12558_, SoundSource.HOSTILE, 0.52F, 0.60F);
        return true;
    }

    /**
     * Shared gate for aiming, starting and keeping a grip; isValidActiveGrip calls it every tick,
     * so any condition that turns false ends the grip instead of pausing it. Null and self pairs
     * fail first, so later checks can use both entities.
     */
    public static boolean canGrip(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null || target == null || caster == target) {
            return false;
        }
        if (!caster.m_6084_() || !target.m_6084_()) {
            return false;
        }
        if (!caster.m_9236_().m_46472_().equals(target.m_9236_().m_46472_())) {
            return false;
        }
        if (TimeStasisHandler.isEntityStopped(caster) || TimeStasisHandler.isEntityStopped(target)) {
            return false;
        }
        if (!SoulStateHandler.canOrdinaryAffect(caster, target)) {
            return false;
        }
        if (!SectCombatHandler.canTargetOffensiveEffect(caster, target)) {
            return false;
        }
        if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster)) {
            return false;
        }
        if (target.m_20280_(caster) > MAX_GRIP_RANGE * MAX_GRIP_RANGE) {
            return false;
        }
        // Within 4 blocks (16 is 4 squared) no line of sight is needed; from there out to 34
        // blocks the caster must see the target.
        return target.m_20280_(caster) <= 16.0 || caster.m_142582_(target);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the end phase on server levels, so each level processes its grips once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Each level handles only the states stored under its own dimension.
        Map<GripKey, GripState> grips = GRIPS.get(level.m_46472_());
        if (grips == null || grips.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        Iterator<Map.Entry<GripKey, GripState>> it = grips.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<GripKey, GripState> entry = it.next();
            GripState state = entry.getValue();
            // Entities are re-resolved by UUID each tick; an entity gone from this level gives
            // null, which fails canGrip and drops the grip.
            LivingEntity caster = findLiving(level, state.casterId);
            LivingEntity target = findLiving(level, state.targetId);
            if (!isValidActiveGrip(caster, target, state, now)) {
                // The end packet needs both entity ids, so it is skipped when either cannot be
                // found.
                if (caster != null && target != null) {
                    syncGrip(caster, target, 0, false);
                }
                it.remove();
                continue;
            }
            if (now < state.gripStartTick) {
                // Reach progress: on the cast tick t = 1 - 9/9 = 0; at cast+8 t ≈ 0.889, which
                // eases to about 0.9986, placing the trail tip almost at the target.
                float t = 1.0F - ((float) (state.gripStartTick - now) / (float) REACH_TICKS);
                spawnReachTrail(level, caster, target, easeOutCubic(t));
            } else {
                // clamped flips once per state, so the burst and the two sounds play only on the
                // first hold tick.
                if (!state.clamped) {
                    state.clamped = true;
                    spawnGripBurst(level, target);
                    level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                            SoundEvents.f_12554_, SoundSource.HOSTILE, 0.62F, 0.74F);
                    level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                            SoundEvents.f_215750_, SoundSource.HOSTILE, 0.45F, 0.62F);
                }
                // First runs on the clamp tick itself, then every EFFECT_REFRESH_TICKS.
                if (now >= state.nextEffectTick) {
                    state.nextEffectTick = now + (long) EFFECT_REFRESH_TICKS;
                    applyGripEffects(caster, target);
                    // 目标受解脱护持或免疫枯骨触禁锢时不定身.
                    if (!SpiritUnbindingHandler.isWarded(target)
                            && !DharmaBodyControlImmunityHandler.isImmune(
                                    target, DharmaBodyControlImmunityHandler.ControlKind.WITHER_TOUCH_RESTRAINT, caster)) {
                        stopTargetMovement(target);
                    }
                }
                // Kept apart from the effect timer so damage spacing and effect spacing can
                // differ.
                if (now >= state.nextDamageTick) {
                    state.nextDamageTick = now + (long) DAMAGE_INTERVAL_TICKS;
                    damageTarget(caster, target);
                }
            }
            // Runs in both phases, keeping the client visual alive during the reach as well as the
            // hold.
            if (now >= state.nextVisualTick) {
                state.nextVisualTick = now + (long) VISUAL_REFRESH_TICKS;
                syncGrip(caster, target, VISUAL_TTL_TICKS, true);
            }
        }
        // Removing the empty inner map lets later ticks return at the null check.
        if (grips.isEmpty()) {
            GRIPS.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Ends grips where the player is caster or target, in the map of the player's current
            // level.
            clearEntityRuntime(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Searches the map of the dimension the player's level reports at event time; a grip
            // left under another dimension is dropped by that level's tick once findLiving no
            // longer resolves the player there.
            clearEntityRuntime(player);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Death of either side ends every grip the entity takes part in within its dimension.
        clearEntityRuntime(event.getEntity());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // GRIPS is static, so clearing it keeps states from one server run out of the next in the
        // same process.
        GRIPS.clear();
    }

    private static boolean isValidActiveGrip(@Nullable LivingEntity caster, @Nullable LivingEntity target,
                                             GripState state, long now) {
        // Expiry is checked before the entity checks.
        if (now >= state.endTick) {
            return false;
        }
        if (!canGrip(caster, target)) {
            return false;
        }
        // Also compares each side with the dimension stored at cast time.
        return caster.m_9236_().m_46472_().equals(state.dimension) && target.m_9236_().m_46472_().equals(state.dimension);
    }

    /**
     * Wither lasts 45 ticks and slowness lasts 18, while the refresh interval is 10 ticks. Both
     * therefore stay on without gaps while the grip lasts. Slowness wears off about 8 ticks after
     * the last refresh.
     */
    private static void applyGripEffects(@Nullable LivingEntity caster, LivingEntity target) {
        // Both effects are built as not ambient, with visible particles and an icon, and are added
        // through ImmortalBodyEffects with the caster passed along.
        ImmortalBodyEffects.add(target,
                new MobEffectInstance(MobEffects.f_19615_, WITHER_DURATION_TICKS, WITHER_AMPLIFIER, false, true, true),
                caster);
        // 凋零总会施加; 减速仅在目标未受解脱护持且不免疫枯骨触禁锢时施加.
        if (!SpiritUnbindingHandler.isWarded(target)
                && !DharmaBodyControlImmunityHandler.isImmune(target,
                        DharmaBodyControlImmunityHandler.ControlKind.WITHER_TOUCH_RESTRAINT, caster)) {
            ImmortalBodyEffects.add(target,
                    new MobEffectInstance(MobEffects.f_19597_, SLOW_DURATION_TICKS, SLOW_AMPLIFIER, false, true, true),
                    caster);
        }
    }

    /**
     * Called only on effect refreshes, every 10 ticks, and keeps 22 percent of the target's
     * current motion each time; for example a speed of 0.5 drops to 0.11. Mob instances get an
     * extra stop call on top of the damping.
     */
    private static void stopTargetMovement(LivingEntity target) {
        target.m_20256_(target.m_20184_().m_82490_(0.22));
        target.f_19789_ = 0.0F;
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Uses the same amount as the shield check in cast, so five pulses add up to that check's
     * total. A non-positive amount skips the pulse entirely, including particles and sound.
     */
    private static void damageTarget(LivingEntity caster, LivingEntity target) {
        float amount = directDamageAmount(caster);
        if (amount <= 0.0F) {
            return;
        }
        target.f_19802_ = 0;
        target.m_6469_(toxinSource(caster), amount);
        if (target.m_9236_() instanceof ServerLevel level) {
            spawnGripBurst(level, target);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_12557_, SoundSource.HOSTILE, 0.45F, 0.58F);
        }
    }

    /**
     * The same tagged source (direct spell from the caster, origin WITHER_TOUCH, marked as toxin)
     * is used for the shield check and for every pulse.
     */
    private static DamageSource toxinSource(LivingEntity caster) {
        return SpellDamageSourceHelper.markToxin(
                SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.directSpell(caster), Spell.WITHER_TOUCH));
    }

    /**
     * Base damage is floored at 1.0 before scaling, so a zero or negative spell damage still
     * scales from 1.0; damageTarget still guards against a non-positive scaled result.
     */
    private static float directDamageAmount(LivingEntity caster) {
        return SpellScalingHelper.scaledDamageFloat(caster, Spell.WITHER_TOUCH,
                Math.max(1.0F, Spell.WITHER_TOUCH.damage()));
    }

    /**
     * Public removal of every grip where the entity is caster or target, searching only its
     * current level's map; an end packet goes out when both sides still resolve.
     */
    public static void clearEntityRuntime(@Nullable LivingEntity entity) {
        if (entity == null) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Map<GripKey, GripState> grips = GRIPS.get(level.m_46472_());
        if (grips == null || grips.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<GripKey, GripState>> it = grips.entrySet().iterator();
        while (it.hasNext()) {
            GripState state = it.next().getValue();
            if (state.casterId.equals(entity.m_20148_()) || state.targetId.equals(entity.m_20148_())) {
                LivingEntity caster = findLiving(level, state.casterId);
                LivingEntity target = findLiving(level, state.targetId);
                if (caster != null && target != null) {
                    syncGrip(caster, target, 0, false);
                }
                it.remove();
            }
        }
        if (grips.isEmpty()) {
            GRIPS.remove(level.m_46472_());
        }
    }

    public static boolean clearTargetControl(@Nullable LivingEntity target) {
        boolean incoming = hasIncomingGrip(target);
        // Removes slowness only while some grip targets the entity, and leaves the grip and its
        // wither in place, so the next refresh can add slowness again. True only when a slowness
        // effect was actually removed; a null target fails the grip check first, so the removal
        // never runs on null.
        return incoming && target.m_21195_(MobEffects.f_19597_);
    }

    /**
     * Matches grips from any caster, but only in the target's current dimension.
     */
    public static boolean hasIncomingGrip(@Nullable LivingEntity target) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Map<GripKey, GripState> grips = GRIPS.get(level.m_46472_());
        return grips != null && grips.values().stream().anyMatch(state -> state.targetId.equals(target.m_20148_()));
    }

    /**
     * Unlike hasIncomingGrip, scans every dimension and counts the entity as either caster or
     * target.
     */
    public static boolean hasGripRuntimeForGameTest(@Nullable LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        UUID id = entity.m_20148_();
        for (Map<GripKey, GripState> grips : GRIPS.values()) {
            for (GripState state : grips.values()) {
                if (state.casterId.equals(id) || state.targetId.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Called on both new and extended grips. The NPC is passed first to canOrdinaryAffect here,
     * the reverse of canGrip, so it checks whether the NPC can affect the attacker.
     */
    private static void makeWanderingCultivatorRetaliate(LivingEntity target, LivingEntity attacker) {
        if (!(target instanceof WanderingCultivatorEntity npc)) {
            return;
        }
        if (attacker == null || attacker == target || !attacker.m_6084_()) {
            return;
        }
        if (!target.m_9236_().m_46472_().equals(attacker.m_9236_().m_46472_())) {
            return;
        }
        if (!SoulStateHandler.canOrdinaryAffect(target, attacker)) {
            return;
        }
        SectCombatHandler.handleVerifiedNpcAttack(npc, attacker, false);
    }

    /**
     * The packet carries both entity ids, a duration and an active flag and goes to players within
     * 128 blocks of the pair's midpoint in the caster's dimension; the tick and clearEntityRuntime
     * send 0 with false to end the visual.
     */
    private static void syncGrip(LivingEntity caster, LivingEntity target, int durationTicks, boolean active) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = midpoint(caster, target);
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        center.f_82479_, center.f_82480_, center.f_82481_, 128.0, level.m_46472_())),
                WitherTouchVisualPacket.grip(
                        caster.m_19879_(),
                        target.m_19879_(),
                        durationTicks,
                        active));
    }

    /**
     * t is clamped to 0..1, so the tip moves linearly from the hand to a point at 55 percent of
     * the target's height and never overshoots.
     */
    private static void spawnReachTrail(ServerLevel level, LivingEntity caster, LivingEntity target, float t) {
        Vec3 start = casterHandApprox(caster);
        Vec3 end = target.m_20182_().m_82520_(0.0, (double) target.m_20206_() * 0.55, 0.0);
        Vec3 tip = start.m_82549_(end.m_82546_(start).m_82490_(Mth.m_14036_(t, 0.0F, 1.0F)));
        level.m_8767_(SHADOW_DUST, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                3, 0.10, 0.10, 0.10, 0.01);
        level.m_8767_(PURPLE_DUST, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                2, 0.08, 0.08, 0.08, 0.01);
    }

    /**
     * A zero look vector falls back to +Z. The side vector (-z, 0, x) is horizontal and becomes
     * zero when looking straight up or down, so +X is used then. Example: look (0,0,1) gives side
     * (-1,0,0) and a hand point of eye + (-0.24, -0.18, 0.58).
     */
    private static Vec3 casterHandApprox(LivingEntity caster) {
        Vec3 look = caster.m_20154_();
        if (look.m_82556_() < 1.0E-6) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        look = look.m_82541_();
        Vec3 right = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        if (right.m_82556_() < 1.0E-6) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        right = right.m_82541_();
        return caster.m_146892_().m_82549_(look.m_82490_(0.58))
                .m_82549_(right.m_82490_(0.24))
                .m_82520_(0.0, -0.18, 0.0);
    }

    /**
     * Example: t = 0.5 gives inv 0.5 and 1 - 0.125 = 0.875, so the trail covers most of the
     * distance early and slows near the target.
     */
    private static float easeOutCubic(float t) {
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    /**
     * Spread follows the entity's width but never drops below 0.22 and 0.18; for a width of 0.6,
     * 0.6 × 0.36 = 0.216, so 0.22 is used.
     */
    private static void spawnGripBurst(ServerLevel level, LivingEntity target) {
        level.m_8767_(SHADOW_DUST, target.m_20185_(), target.m_20186_() + (double) target.m_20206_() * 0.55,
                target.m_20189_(), 12,
                Math.max(0.22, (double) target.m_20205_() * 0.36),
                (double) target.m_20206_() * 0.28,
                Math.max(0.22, (double) target.m_20205_() * 0.36),
                0.03);
        level.m_8767_(PURPLE_DUST, target.m_20185_(), target.m_20186_() + (double) target.m_20206_() * 0.55,
                target.m_20189_(), 7,
                Math.max(0.18, (double) target.m_20205_() * 0.30),
                (double) target.m_20206_() * 0.24,
                Math.max(0.18, (double) target.m_20205_() * 0.30),
                0.02);
    }

    /**
     * Returns the nearest entity whose inflated box the ray crosses before any block, or null when
     * the look vector is zero or nothing qualifies.
     */
    @Nullable
    private static LivingEntity raycastLivingTarget(ServerPlayer player, double maxDist) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        if (look.m_82556_() < 1.0E-6) {
            return null;
        }
        Vec3 end = eye.m_82549_(look.m_82490_(maxDist));
        double blockDist = blockDistance(player, eye, end, maxDist);
        // A coarse box around the whole ray, padded by 1.2, only gathers candidates; the exact
        // test is the clip below.
        AABB scan = new AABB(eye, end).m_82400_(1.2);
        LivingEntity best = null;
        // Starting at the block distance makes anything behind a wall lose; the strict comparison
        // keeps the earlier candidate on a tie.
        double bestDist = blockDist;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, scan,
                e -> e != player && e.m_6084_() && e.m_6087_() && canGrip(player, e))) {
            Optional<Vec3> hit = entity.m_20191_().m_82400_(TARGET_INFLATE).m_82371_(eye, end);
            if (hit.isEmpty()) {
                continue;
            }
            double dist = eye.m_82554_(hit.get());
            if (dist < bestDist) {
                bestDist = dist;
                best = entity;
            }
        }
        return best;
    }

    /**
     * Tests block collision shapes only and ignores fluids; a miss counts as the full range.
     */
    private static double blockDistance(ServerPlayer player, Vec3 eye, Vec3 end, double maxDist) {
        HitResult hit = player.m_284548_().m_45547_(new ClipContext(
                eye, end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        return hit.m_6662_() == HitResult.Type.MISS ? maxDist : eye.m_82554_(hit.m_82450_());
    }

    /**
     * Null when the UUID is not in this level or is not a living entity.
     */
    @Nullable
    private static LivingEntity findLiving(ServerLevel level, UUID id) {
        Entity entity = level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Average of the two bounding-box centres, each taken at half the entity's height.
     */
    private static Vec3 midpoint(LivingEntity a, LivingEntity b) {
        return a.m_20182_().m_82520_(0.0, (double) a.m_20206_() * 0.5, 0.0)
                .m_82549_(b.m_20182_().m_82520_(0.0, (double) b.m_20206_() * 0.5, 0.0))
                .m_82490_(0.5);
    }

    /**
     * Record equality over both UUIDs gives one map entry per ordered pair.
     */
    private record GripKey(UUID casterId, UUID targetId) {}

    /**
     * Per-grip timers in absolute game ticks. Dimension and ids are fixed; the timers and the
     * clamped flag are changed by cast and by the level tick.
     */
    private static final class GripState {
        private final ResourceKey<Level> dimension;
        private final UUID casterId;
        private final UUID targetId;
        /**
         * Only ever moved later, by a refreshing cast.
         */
        private long endTick;
        /**
         * Fixed, so a refresh never sends a grip back into the reach phase.
         */
        private final long gripStartTick;
        private boolean clamped;
        private long nextEffectTick;
        private long nextDamageTick;
        private long nextVisualTick;

        private GripState(ResourceKey<Level> dimension, UUID casterId, UUID targetId,
                          long endTick, long gripStartTick,
                          long nextEffectTick, long nextDamageTick, long nextVisualTick) {
            this.dimension = dimension;
            this.casterId = casterId;
            this.targetId = targetId;
            this.endTick = endTick;
            this.gripStartTick = gripStartTick;
            this.nextEffectTick = nextEffectTick;
            this.nextDamageTick = nextDamageTick;
            this.nextVisualTick = nextVisualTick;
        }
    }
}
