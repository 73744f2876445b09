/*
 * Runs a timed "grip" that a caster places on one living target. While the grip lasts it withers
 * and slows the target, damages it, damps its movement and sends visual updates to nearby clients.
 * cast checks the pair with canGrip, then stores a GripState under a caster/target key in a map
 * for each dimension; the grip itself begins REACH_TICKS later. onLevelTick advances every stored
 * grip once per server tick: a reach trail plays before the start, a one-time clamp burst plays at
 * the start, and then effects, damage and visuals repeat on their own intervals. Expired or
 * invalid grips are removed there, and logout, dimension change and death clear any grip the
 * entity takes part in.
 */
package com.teldavo.cultivation.event;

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
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WitherTouchHandler {
    /**
     * Grip length measured from the moment the reach ends, not from the cast: 5 * 20 = 100 ticks,
     * which is five seconds at the usual 20 ticks per second.
     */
    public static final int GRIP_DURATION_TICKS = 5 * 20;
    public static final int REACH_TICKS = 9;
    /**
     * Offset from the grip start to the first damage tick, so damage lands 4 ticks after the clamp
     * burst.
     */
    public static final int CLAMP_TICKS = 4;

    /**
     * Aiming only finds targets within 28 blocks, but an active grip holds out to MAX_GRIP_RANGE
     * (34). A target that steps back a few blocks therefore stays gripped.
     */
    private static final double TARGET_RANGE = 28.0D;
    private static final double MAX_GRIP_RANGE = 34.0D;
    private static final double TARGET_INFLATE = 0.4D;
    /**
     * Effects are refreshed every 10 ticks, while wither lasts 45 and slowness 18. Each refresh
     * therefore lands before the previous one runs out, and neither effect lapses while the grip
     * holds.
     */
    private static final int EFFECT_REFRESH_TICKS = 10;
    private static final int DAMAGE_INTERVAL_TICKS = 20;
    private static final int VISUAL_REFRESH_TICKS = 10;
    private static final int VISUAL_TTL_TICKS = 40;
    private static final int WITHER_DURATION_TICKS = 45;
    private static final int WITHER_AMPLIFIER = 0;
    private static final int SLOW_DURATION_TICKS = 18;
    private static final int SLOW_AMPLIFIER = 2;
    private static final DustParticleOptions SHADOW_DUST = new DustParticleOptions(new Vector3f(0.12F, 0.03F, 0.18F), 1.24F);
    private static final DustParticleOptions PURPLE_DUST = new DustParticleOptions(new Vector3f(0.48F, 0.10F, 0.78F), 1.06F);
    /**
     * Grips kept per dimension, then per caster/target pair. Both levels are concurrent maps, so
     * entries can be removed through the iterators used below, and an inner map is dropped once it
     * becomes empty.
     */
    private static final Map<ResourceKey<Level>, Map<GripKey, GripState>> GRIPS = new ConcurrentHashMap<>();

    private WitherTouchHandler() {
    }

    /**
     * Runs the same raycast as cast(ServerPlayer) without side effects, so a caller can test for a
     * valid target before committing.
     */
    public static boolean hasTarget(ServerPlayer player) {
        return raycastLivingTarget(player, TARGET_RANGE) != null;
    }

    public static boolean cast(ServerPlayer player) {
        LivingEntity target = raycastLivingTarget(player, TARGET_RANGE);
        if (target == null) {
            // The status message uses the action-bar flag (true), so it does not go to chat.
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.wither_touch.no_target"), true);
            return false;
        }
        return cast(player, target);
    }

    /**
     * Target may be null; canGrip rejects null before anything dereferences it.
     */
    public static boolean cast(LivingEntity caster, @Nullable LivingEntity target) {
        if (!canGrip(caster, target)) {
            return false;
        }
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        long now = level.m_46467_();
        // Worked example: a cast at tick 100 gives gripStart 109, endTick 209, first effect at
        // 109, first damage at 113 and first visual resync at 110.
        long gripStart = now + REACH_TICKS;
        GripKey key = new GripKey(caster.m_20148_(), target.m_20148_());
        Map<GripKey, GripState> grips = GRIPS.computeIfAbsent(level.m_46472_(), ignored -> new ConcurrentHashMap<>());
        GripState existing = grips.get(key);
        // Recasting on the same pair only extends the end tick. max() keeps a later end already in
        // place, so a recast never shortens the grip, and the reach and clamp are not replayed.
        if (existing != null) {
            existing.endTick = Math.max(existing.endTick, gripStart + GRIP_DURATION_TICKS);
            makeWanderingCultivatorRetaliate(target, caster);
            syncGrip(caster, target, VISUAL_TTL_TICKS, true);
            level.m_6263_(
                    null,
                    target.m_20185_(),
                    target.m_20186_(),
                    target.m_20189_(),
                    SoundEvents.f_12554_,
                    SoundSource.HOSTILE,
                    0.4F,
                    0.92F
            );
            return true;
        }

        GripState state = new GripState(
                level.m_46472_(),
                caster.m_20148_(),
                target.m_20148_(),
                gripStart + GRIP_DURATION_TICKS,
                gripStart,
                gripStart,
                gripStart + CLAMP_TICKS,
                now + VISUAL_REFRESH_TICKS
        );
        grips.put(key, state);
        makeWanderingCultivatorRetaliate(target, caster);
        // The first visual lifetime adds REACH_TICKS, so the client effect covers the reach phase
        // as well as the first 40 grip ticks before the next resync.
        syncGrip(caster, target, VISUAL_TTL_TICKS + REACH_TICKS, true);

        Vec3 hand = casterHandApprox(caster);
        level.m_8767_(SHADOW_DUST, hand.f_82479_, hand.f_82480_, hand.f_82481_, 8, 0.16, 0.16, 0.16, 0.02);
        level.m_8767_(PURPLE_DUST, hand.f_82479_, hand.f_82480_, hand.f_82481_, 5, 0.12, 0.12, 0.12, 0.02);
        level.m_6263_(
                null,
                caster.m_20185_(),
                caster.m_20186_(),
                caster.m_20189_(),
                SoundEvents.f_12558_,
                SoundSource.HOSTILE,
                0.52F,
                0.60F
        );
        return true;
    }

    /**
     * Shared gate for new casts, raycast candidates and every tick of an active grip. Failing any
     * check, including moving out of range or breaking sight, therefore also ends a running grip.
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
        if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target)) {
            return false;
        }
        // Compares squared distances, so 34 * 34 = 1156 is the real limit and no square root is
        // needed.
        if (target.m_20280_(caster) > MAX_GRIP_RANGE * MAX_GRIP_RANGE) {
            return false;
        }
        // Within 4 blocks (16 is 4 squared) the line-of-sight check is skipped, so a target
        // pressed against the caster stays grippable even if sight is blocked.
        return target.m_20280_(caster) <= 16.0D || caster.m_142582_(target);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the END phase is handled, so each grip advances once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.level instanceof ServerLevel level)) {
            return;
        }

        // Only this level's grips are processed. Grips in other dimensions wait for their own
        // level's tick.
        Map<GripKey, GripState> grips = GRIPS.get(level.m_46472_());
        if (grips == null || grips.isEmpty()) {
            return;
        }

        long now = level.m_46467_();
        Iterator<Map.Entry<GripKey, GripState>> it = grips.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<GripKey, GripState> entry = it.next();
            GripState state = entry.getValue();
            // An entity that is missing from this level gives null, and canGrip then rejects the
            // grip. A participant who has left the dimension or been unloaded therefore ends the
            // grip here.
            LivingEntity caster = findLiving(level, state.casterId);
            LivingEntity target = findLiving(level, state.targetId);

            if (!isValidActiveGrip(caster, target, state, now)) {
                // The stop packet needs both entities, so when one cannot be found the entry is
                // just dropped without notifying clients.
                if (caster != null && target != null) {
                    syncGrip(caster, target, 0, false);
                }
                it.remove();
                continue;
            }

            if (now < state.gripStartTick) {
                // Reach progress runs from 0 at cast time to 1 at the grip start. For example, at
                // tick 105 of a cast at 100: 1 - 4/9 = 0.556, which the easing turns into about
                // 0.912.
                float t = 1.0F - ((float) (state.gripStartTick - now) / (float) REACH_TICKS);
                spawnReachTrail(level, caster, target, easeOutCubic(t));
            } else {
                // The clamped flag makes the burst and the two sounds play exactly once, on the
                // first tick at or after the grip start.
                if (!state.clamped) {
                    state.clamped = true;
                    spawnGripBurst(level, target);
                    level.m_6263_(
                            null,
                            target.m_20185_(),
                            target.m_20186_(),
                            target.m_20189_(),
                            SoundEvents.f_12554_,
                            SoundSource.HOSTILE,
                            0.62F,
                            0.74F
                    );
                    level.m_6263_(
                            null,
                            target.m_20185_(),
                            target.m_20186_(),
                            target.m_20189_(),
                            SoundEvents.f_215750_,
                            SoundSource.HOSTILE,
                            0.45F,
                            0.62F
                    );
                }

                // Each schedule is advanced from the current tick, not from the old due tick. A
                // late tick shifts later firings instead of causing catch-up bursts.
                if (now >= state.nextEffectTick) {
                    state.nextEffectTick = now + EFFECT_REFRESH_TICKS;
                    applyGripEffects(target);
                    stopTargetMovement(target);
                }

                if (now >= state.nextDamageTick) {
                    state.nextDamageTick = now + DAMAGE_INTERVAL_TICKS;
                    damageTarget(caster, target);
                }
            }

            if (now >= state.nextVisualTick) {
                state.nextVisualTick = now + VISUAL_REFRESH_TICKS;
                syncGrip(caster, target, VISUAL_TTL_TICKS, true);
            }
        }

        // Removing the empty map lets later ticks return at once through the null check above.
        if (grips.isEmpty()) {
            GRIPS.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearEntityRuntime(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearEntityRuntime(player);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        clearEntityRuntime(event.getEntity());
    }

    private static boolean isValidActiveGrip(
            @Nullable LivingEntity caster,
            @Nullable LivingEntity target,
            GripState state,
            long now
    ) {
        // Expiry is checked first, so a grip ends on its end tick even when the pair would still
        // pass canGrip.
        if (now >= state.endTick) {
            return false;
        }
        if (!canGrip(caster, target)) {
            return false;
        }
        // canGrip already requires both to share a dimension, so this also ties that shared
        // dimension to the one the grip was created in.
        return caster.m_9236_().m_46472_().equals(state.dimension)
                && target.m_9236_().m_46472_().equals(state.dimension);
    }

    private static void applyGripEffects(LivingEntity target) {
        target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, WITHER_DURATION_TICKS, WITHER_AMPLIFIER, false, true, true));
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOW_DURATION_TICKS, SLOW_AMPLIFIER, false, true, true));
    }

    private static void stopTargetMovement(LivingEntity target) {
        // Scaling velocity by 0.22 on each effect refresh (every 10 ticks) damps motion instead of
        // freezing it outright.
        target.m_20256_(target.m_20184_().m_82490_(0.22D));
        // Fall distance is zeroed so the target builds none up while it hangs in the grip.
        target.f_19789_ = 0.0F;
        if (target instanceof Mob mob) {
            // Stops the mob's current path, so it does not simply walk off between refreshes.
            mob.m_21573_().m_26573_();
        }
    }

    private static void damageTarget(LivingEntity caster, LivingEntity target) {
        // The base damage is at least 1 before scaling. The scaled result is still checked below
        // because the scaling helper may return zero.
        float amount = SpellScalingHelper.scaledDamageFloat(caster, Spell.WITHER_TOUCH, Math.max(1.0F, Spell.WITHER_TOUCH.damage()));
        if (amount <= 0.0F) {
            return;
        }

        // Resetting the hurt cooldown lets each interval hit register even when the target was
        // damaged moments earlier.
        target.f_19802_ = 0;
        target.m_6469_(SpellDamageSourceHelper.directSpell(caster), amount);
        makeWanderingCultivatorRetaliate(target, caster);
        if (target.m_9236_() instanceof ServerLevel level) {
            spawnGripBurst(level, target);
            level.m_6263_(
                    null,
                    target.m_20185_(),
                    target.m_20186_(),
                    target.m_20189_(),
                    SoundEvents.f_12557_,
                    SoundSource.HOSTILE,
                    0.45F,
                    0.58F
            );
        }
    }

    /**
     * Removes every grip in which the entity is either caster or target, in the entity's current
     * level, and sends a stop visual for pairs whose members can both be found.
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
            if (!state.casterId.equals(entity.m_20148_()) && !state.targetId.equals(entity.m_20148_())) {
                continue;
            }
            LivingEntity caster = findLiving(level, state.casterId);
            LivingEntity target = findLiving(level, state.targetId);
            if (caster != null && target != null) {
                syncGrip(caster, target, 0, false);
            }
            it.remove();
        }
        if (grips.isEmpty()) {
            GRIPS.remove(level.m_46472_());
        }
    }

    /**
     * Searches all dimensions and does not check expiry, so it reports any stored grip, including
     * one the next tick would remove.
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
     * Only affects WanderingCultivatorEntity targets. It points the NPC at a living attacker in
     * the same dimension, gives player credit when the attacker is a player, and stops its path.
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
        // The arguments are reversed from canGrip: this asks whether the NPC can affect the
        // attacker, so it never retaliates against something it cannot touch.
        if (!SoulStateHandler.canOrdinaryAffect(target, attacker)) {
            return;
        }

        npc.m_6710_(attacker);
        npc.m_6703_(attacker);
        if (attacker instanceof ServerPlayer player) {
            npc.m_6598_(player);
        }
        npc.m_21573_().m_26573_();
    }

    /**
     * A duration of 0 with active false tells clients to end the visual. The packet goes to
     * players within 128 blocks of the midpoint between the two entities, in the caster's
     * dimension.
     */
    private static void syncGrip(LivingEntity caster, LivingEntity target, int durationTicks, boolean active) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = midpoint(caster, target);
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        center.f_82479_,
                        center.f_82480_,
                        center.f_82481_,
                        128.0D,
                        level.m_46472_()
                )),
                WitherTouchVisualPacket.grip(caster.m_19879_(), target.m_19879_(), durationTicks, active)
        );
    }

    private static void spawnReachTrail(ServerLevel level, LivingEntity caster, LivingEntity target, float t) {
        Vec3 start = casterHandApprox(caster);
        Vec3 end = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        // The tip lies on the straight segment from the hand to the target's torso, at fraction t,
        // clamped to [0, 1].
        Vec3 tip = start.m_82549_(end.m_82546_(start).m_82490_(Mth.m_14036_(t, 0.0F, 1.0F)));
        level.m_8767_(SHADOW_DUST, tip.f_82479_, tip.f_82480_, tip.f_82481_, 3, 0.10, 0.10, 0.10, 0.01);
        level.m_8767_(PURPLE_DUST, tip.f_82479_, tip.f_82480_, tip.f_82481_, 2, 0.08, 0.08, 0.08, 0.01);
    }

    private static Vec3 casterHandApprox(LivingEntity caster) {
        Vec3 look = caster.m_20154_();
        // A zero look vector falls back to +Z so that normalising it cannot divide by zero.
        if (look.m_82556_() < 1.0E-6D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        look = look.m_82541_();
        // Horizontal perpendicular (-z, 0, x). It is zero when looking straight up or down, which
        // the next fallback handles.
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();
        // The hand point is 0.58 forward, 0.24 to the side and 0.18 below the eyes.
        return caster.m_146892_()
                .m_82549_(look.m_82490_(0.58D))
                .m_82549_(right.m_82490_(0.24D))
                .m_82520_(0.0D, -0.18D, 0.0D);
    }

    /**
     * Fast at the start and slow near the end: t = 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float easeOutCubic(float t) {
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    private static void spawnGripBurst(ServerLevel level, LivingEntity target) {
        level.m_8767_(
                SHADOW_DUST,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(),
                12,
                Math.max(0.22D, target.m_20205_() * 0.36D),
                target.m_20206_() * 0.28D,
                Math.max(0.22D, target.m_20205_() * 0.36D),
                0.03
        );
        level.m_8767_(
                PURPLE_DUST,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(),
                7,
                Math.max(0.18D, target.m_20205_() * 0.30D),
                target.m_20206_() * 0.24D,
                Math.max(0.18D, target.m_20205_() * 0.30D),
                0.02
        );
    }

    @Nullable
    private static LivingEntity raycastLivingTarget(ServerPlayer player, double maxDist) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        if (look.m_82556_() < 1.0E-6D) {
            return null;
        }
        Vec3 end = eye.m_82549_(look.m_82490_(maxDist));
        double blockDist = blockDistance(player, eye, end, maxDist);
        // The candidate box covers the whole ray, grown by 1.2 blocks, before each entity's own
        // hitbox is tested exactly against the ray.
        AABB scan = new AABB(eye, end).m_82400_(1.2D);
        LivingEntity best = null;
        // Starting from the block hit distance means only entities hit before the first solid
        // block can win. When nothing blocks the ray, this is the full range.
        double bestDist = blockDist;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, scan, e -> e != player && e.m_6084_() && e.m_6087_() && canGrip(player, e))) {
            // Hitboxes are grown by 0.4 so small or fast targets are easier to aim at. The nearest
            // intersection along the ray wins.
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

    private static double blockDistance(ServerPlayer player, Vec3 eye, Vec3 end, double maxDist) {
        HitResult hit = player.m_284548_().m_45547_(new ClipContext(
                eye,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player
        ));
        // Gives the full range when no block is hit, otherwise the distance to the hit point.
        return hit.m_6662_() == HitResult.Type.MISS ? maxDist : eye.m_82554_(hit.m_82450_());
    }

    @Nullable
    private static LivingEntity findLiving(ServerLevel level, UUID id) {
        Entity entity = level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Average of the two bodies' half-height points, used as the packet broadcast centre.
     */
    private static Vec3 midpoint(LivingEntity a, LivingEntity b) {
        return a.m_20182_().m_82520_(0.0D, a.m_20206_() * 0.5D, 0.0D)
                .m_82549_(b.m_20182_().m_82520_(0.0D, b.m_20206_() * 0.5D, 0.0D))
                .m_82490_(0.5D);
    }

    /**
     * Record equality means repeat casts by one caster on one target find the same entry, while
     * different casters on the same target each hold a separate grip.
     */
    private record GripKey(UUID casterId, UUID targetId) {
    }

    private static final class GripState {
        private final ResourceKey<Level> dimension;
        private final UUID casterId;
        private final UUID targetId;
        /**
         * The only schedule bound that can move later: recasts push it out through max().
         */
        private long endTick;
        private final long gripStartTick;
        private boolean clamped;
        private long nextEffectTick;
        private long nextDamageTick;
        private long nextVisualTick;

        private GripState(
                ResourceKey<Level> dimension,
                UUID casterId,
                UUID targetId,
                long endTick,
                long gripStartTick,
                long nextEffectTick,
                long nextDamageTick,
                long nextVisualTick
        ) {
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
