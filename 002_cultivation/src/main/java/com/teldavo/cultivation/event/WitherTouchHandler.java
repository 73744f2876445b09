/*
 * Runs a server-side grip spell: a cast (from a player's look ray or from a given caster) records
 * one grip per caster–target pair in a per-dimension map. Each level tick then advances every grip
 * in that dimension. It draws a particle trail while the hand is in flight, bursts once on
 * contact, then on separate timers refreshes wither and slowness, damps movement, deals damage and
 * re-sends the visual packet. A grip is dropped and an inactive packet sent when it expires or the
 * pair can no longer be gripped. Grips are also dropped on death, logout or dimension change of
 * either side.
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

/**
 * 枯败掌玩法逻辑：
 * 1. 看向生物释放掌印，飞向并抓住目标。
 * 2. 抓住后周期性施加凋零；未免疫控制的目标额外获得缓慢并被压制移动。
 * 3. 每 1 秒造成直接法术伤害，并保持 100 tick 锁定。
 *
 * 视效由服务器广播给附近客户端。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WitherTouchHandler {

    /** 锁定总时长：5 秒。 */
    public static final int GRIP_DURATION_TICKS = 100;
    /** 掌影飞到目标的时间：0.45 秒。 */
    public static final int REACH_TICKS = 9;
    /** 爪形收束并开始牵制的时间：0.2 秒。 */
    public static final int CLAMP_TICKS = 4;

    /**
     * Range used to pick a new target; MAX_GRIP_RANGE is the larger leash an existing grip may
     * stretch to before it breaks, giving 6 blocks of slack.
     */
    private static final double TARGET_RANGE = 28.0D;
    private static final double MAX_GRIP_RANGE = 34.0D;
    /**
     * Added to each candidate's bounding box on every side so thin or fast targets are easier to
     * hit with the look ray.
     */
    private static final double TARGET_INFLATE = 0.4D;

    /**
     * Effects are reapplied every 10 ticks, which is shorter than both the 45-tick wither and the
     * 18-tick slowness, so neither lapses while the grip holds.
     */
    private static final int EFFECT_REFRESH_TICKS = 10;
    /**
     * One hit per second; the first hit comes CLAMP_TICKS after contact, not at contact.
     */
    private static final int DAMAGE_INTERVAL_TICKS = 20;
    private static final int VISUAL_REFRESH_TICKS = 10;
    /**
     * Visual lifetime sent to clients; it is longer than VISUAL_REFRESH_TICKS, so clients keep the
     * effect between refreshes and it fades on its own if refreshes stop.
     */
    private static final int VISUAL_TTL_TICKS = 40;

    // 凋零刷新间隔必须小于持续时间。
    private static final int WITHER_DURATION_TICKS = 45;
    private static final int WITHER_AMPLIFIER = 0;
    private static final int SLOW_DURATION_TICKS = 18;
    private static final int SLOW_AMPLIFIER = 2;

    private static final DustParticleOptions SHADOW_DUST = new DustParticleOptions(
            new Vector3f(0.12F, 0.03F, 0.18F), 1.24F);
    private static final DustParticleOptions PURPLE_DUST = new DustParticleOptions(
            new Vector3f(0.48F, 0.10F, 0.78F), 1.06F);

    /**
     * Outer key is the dimension, inner key the caster–target pair; concurrent maps allow entries
     * to be removed through iterators while ticking.
     */
    private static final Map<ResourceKey<Level>, Map<GripKey, GripState>> GRIPS = new ConcurrentHashMap<>();

    private WitherTouchHandler() {
    }

    public static boolean hasTarget(ServerPlayer player) {
        return raycastLivingTarget(player, TARGET_RANGE) != null;
    }

    /**
     * Player entry point: a miss shows a no-target message and fails; otherwise it delegates to
     * the two-entity overload.
     */
    public static boolean cast(ServerPlayer player) {
        LivingEntity target = raycastLivingTarget(player, TARGET_RANGE);
        if (target == null) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.wither_touch.no_target"), true);
            return false;
        }
        return cast(player, target);
    }

    /**
     * Returns true when the cast is spent, including when a spirit shield absorbs it or an
     * existing grip is only extended, and false only when the pair cannot be gripped or the target
     * is not on a server level.
     */
    public static boolean cast(LivingEntity caster, @Nullable LivingEntity target) {
        if (!canGrip(caster, target)) {
            return false;
        }
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        float damageEquivalent = directDamageAmount(caster);
        Vec3 targetCenter = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
        // A shield interception ends the cast before any grip is recorded, yet still counts as
        // success.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, targetCenter,
                damageEquivalent, caster)) {
            return true;
        }

        // Worked timing at now = 1000: contact (gripStart) at 1009, end at 1109, first effects at
        // 1009, first damage at 1013, first visual refresh at 1010.
        long now = level.m_46467_();
        long gripStart = now + REACH_TICKS;
        GripKey key = new GripKey(caster.m_20148_(), target.m_20148_());
        Map<GripKey, GripState> grips = GRIPS.computeIfAbsent(level.m_46472_(),
                ignored -> new ConcurrentHashMap<>());
        GripState existing = grips.get(key);
        // Recasting on a pair that is already gripped only pushes the end tick later; it never
        // shortens a grip and keeps the original contact time and timers.
        if (existing != null) {
            existing.endTick = Math.max(existing.endTick, gripStart + GRIP_DURATION_TICKS);
            makeWanderingCultivatorRetaliate(target, caster);
            syncGrip(caster, target, VISUAL_TTL_TICKS, true);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_12554_, SoundSource.HOSTILE, 0.4F, 0.92F);
            return true;
        }

        GripState state = new GripState(level.m_46472_(), caster.m_20148_(), target.m_20148_(),
                gripStart + GRIP_DURATION_TICKS, gripStart, gripStart,
                gripStart + CLAMP_TICKS, now + VISUAL_REFRESH_TICKS);
        grips.put(key, state);
        makeWanderingCultivatorRetaliate(target, caster);
        // The first packet's lifetime also covers the reach phase, so the visual survives until
        // contact.
        syncGrip(caster, target, VISUAL_TTL_TICKS + REACH_TICKS, true);

        Vec3 hand = casterHandApprox(caster);
        level.m_8767_(SHADOW_DUST, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                8, 0.16D, 0.16D, 0.16D, 0.02D);
        level.m_8767_(PURPLE_DUST, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                5, 0.12D, 0.12D, 0.12D, 0.02D);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_12558_, SoundSource.HOSTILE, 0.52F, 0.60F);
        return true;
    }

    /**
     * The null checks come first, so callers such as isValidActiveGrip may dereference both
     * entities whenever this returns true.
     */
    public static boolean canGrip(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null || target == null || caster == target
                || !caster.m_6084_() || !target.m_6084_()
                || !caster.m_9236_().m_46472_().equals(target.m_9236_().m_46472_())
                || TimeStasisHandler.isEntityStopped(caster) || TimeStasisHandler.isEntityStopped(target)
                || !SoulStateHandler.canOrdinaryAffect(caster, target)
                || !SectCombatHandler.canTargetOffensiveEffect(caster, target)
                || SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster)) {
            return false;
        }
        // Squared-distance comparison: beyond 34 blocks the grip always fails.
        if (target.m_20280_(caster) > MAX_GRIP_RANGE * MAX_GRIP_RANGE) {
            return false;
        }
        // Within 4 blocks (16 squared) no m_142582_ check is needed; farther away the caster must
        // pass it.
        return target.m_20280_(caster) <= 16.0D || caster.m_142582_(target);
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Works once per tick at the END phase, and only on server levels, each of which processes
        // only its own dimension's grips.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Map<GripKey, GripState> grips = GRIPS.get(level.m_46472_());
        if (grips == null || grips.isEmpty()) {
            return;
        }
        long now = level.m_46467_();
        Iterator<Map.Entry<GripKey, GripState>> it = grips.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<GripKey, GripState> entry = it.next();
            GripState state = entry.getValue();
            LivingEntity caster = findLiving(level, state.casterId);
            LivingEntity target = findLiving(level, state.targetId);
            // A failed grip still gets an inactive packet when both entities can be found, so
            // clients drop the visual immediately.
            if (!isValidActiveGrip(caster, target, state, now)) {
                if (caster != null && target != null) {
                    syncGrip(caster, target, 0, false);
                }
                it.remove();
                continue;
            }
            if (now < state.gripStartTick) {
                // Reach progress: at now = 1005 with contact at 1009, t = 1 − 4/9 ≈ 0.56, eased to
                // about 0.91 of the way to the target.
                float t = 1.0F - (float) (state.gripStartTick - now) / (float) REACH_TICKS;
                spawnReachTrail(level, caster, target, easeOutCubic(t));
            } else {
                // The clamped flag makes the contact burst and sounds fire exactly once per grip.
                if (!state.clamped) {
                    state.clamped = true;
                    spawnGripBurst(level, target);
                    level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                            SoundEvents.f_12554_, SoundSource.HOSTILE, 0.62F, 0.74F);
                    level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                            SoundEvents.f_215750_, SoundSource.HOSTILE, 0.45F, 0.62F);
                }
                if (now >= state.nextEffectTick) {
                    state.nextEffectTick = now + EFFECT_REFRESH_TICKS;
                    applyGripEffects(target);
                    // Movement damping is skipped for control-immune targets, matching the
                    // slowness check in applyGripEffects.
                    if (!DharmaBodyControlImmunityHandler.isImmune(target,
                            DharmaBodyControlImmunityHandler.ControlKind.WITHER_TOUCH_RESTRAINT)) {
                        stopTargetMovement(target);
                    }
                }
                if (now >= state.nextDamageTick) {
                    state.nextDamageTick = now + DAMAGE_INTERVAL_TICKS;
                    damageTarget(caster, target);
                }
            }
            // Runs during both phases, so the visual is refreshed during the reach as well.
            if (now >= state.nextVisualTick) {
                state.nextVisualTick = now + VISUAL_REFRESH_TICKS;
                syncGrip(caster, target, VISUAL_TTL_TICKS, true);
            }
        }
        // Drops the dimension's empty map so later ticks return early.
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

    private static boolean isValidActiveGrip(@Nullable LivingEntity caster,
                                             @Nullable LivingEntity target,
                                             GripState state, long now) {
        // canGrip already requires both entities to share a dimension; the extra checks also tie
        // them to the dimension recorded at cast time.
        return now < state.endTick && canGrip(caster, target)
                && caster.m_9236_().m_46472_().equals(state.dimension)
                && target.m_9236_().m_46472_().equals(state.dimension);
    }

    private static void applyGripEffects(LivingEntity target) {
        target.m_7292_(new MobEffectInstance(
                MobEffects.f_19615_, WITHER_DURATION_TICKS, WITHER_AMPLIFIER, false, true, true));
        if (!DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.WITHER_TOUCH_RESTRAINT)) {
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, SLOW_DURATION_TICKS, SLOW_AMPLIFIER, false, true, true));
        }
    }

    /**
     * 压制目标移动：大幅削减当前速度、清空坠落距离，生物额外停止寻路。
     */
    private static void stopTargetMovement(LivingEntity target) {
        // Velocity is scaled to 22% on each refresh, e.g. (1, 0, 0.5) becomes (0.22, 0, 0.11).
        target.m_20256_(target.m_20184_().m_82490_(0.22D));
        target.f_19789_ = 0.0F;
        // Only mobs have navigation to stop; players are held back by the velocity damping alone.
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Amount is recomputed per hit from the caster, so it follows changes to the caster's scaling
     * during the grip.
     */
    private static void damageTarget(LivingEntity caster, LivingEntity target) {
        float amount = directDamageAmount(caster);
        if (amount <= 0.0F) {
            return;
        }
        // The f_19802_ counter is zeroed right before the hit is applied.
        target.f_19802_ = 0;
        target.m_6469_(SpellDamageSourceHelper.directSpell(caster), amount);
        if (target.m_9236_() instanceof ServerLevel level) {
            spawnGripBurst(level, target);
            level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_12557_, SoundSource.HOSTILE, 0.45F, 0.58F);
        }
    }

    /**
     * The base damage is floored at 1.0 before scaling, though the scaled result can still be zero
     * or less, which damageTarget skips.
     */
    private static float directDamageAmount(LivingEntity caster) {
        return SpellScalingHelper.scaledDamageFloat(
                caster, Spell.WITHER_TOUCH, Math.max(1.0F, Spell.WITHER_TOUCH.damage()));
    }

    /**
     * Only the entity's current dimension is searched; every grip where it is caster or target is
     * removed, with an inactive packet when both ends are found.
     */
    public static void clearEntityRuntime(@Nullable LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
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

    /**
     * 目标正被枯败掌抓住时移除其缓慢效果；锁定本身不解除。
     */
    public static boolean clearTargetControl(@Nullable LivingEntity target) {
        // Only slowness is removed and the grip stays, so the next effect refresh reapplies
        // slowness within 10 ticks unless the target is control-immune.
        boolean incomingGrip = hasIncomingGrip(target);
        return incomingGrip && target.m_21195_(MobEffects.f_19597_);
    }

    /** 目标当前是否被任意施法者的枯败掌抓住。 */
    public static boolean hasIncomingGrip(@Nullable LivingEntity target) {
        // Looks only in the target's current dimension; any caster's grip counts.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Map<GripKey, GripState> grips = GRIPS.get(level.m_46472_());
        return grips != null && grips.values().stream()
                .anyMatch(state -> state.targetId.equals(target.m_20148_()));
    }

    /** 自动化测试用：检查实体是否仍有枯败掌服务端 runtime 记录。 */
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
     * Only wandering cultivator NPCs react, and only to a living attacker in the same dimension
     * that may ordinarily affect them.
     */
    private static void makeWanderingCultivatorRetaliate(LivingEntity target, LivingEntity attacker) {
        if (!(target instanceof WanderingCultivatorEntity npc) || attacker == null
                || attacker == target || !attacker.m_6084_()
                || !target.m_9236_().m_46472_().equals(attacker.m_9236_().m_46472_())
                || !SoulStateHandler.canOrdinaryAffect(target, attacker)) {
            return;
        }
        SectCombatHandler.handleVerifiedNpcAttack(npc, attacker, false);
    }

    private static void syncGrip(LivingEntity caster, LivingEntity target,
                                 int durationTicks, boolean active) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = midpoint(caster, target);
        // Sent to players within 128 blocks of the midpoint between caster and target in the
        // caster's dimension, so both ends are usually covered.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        center.f_82479_, center.f_82480_, center.f_82481_, 128.0D, level.m_46472_())),
                WitherTouchVisualPacket.grip(caster.m_19879_(), target.m_19879_(), durationTicks, active));
    }

    private static void spawnReachTrail(ServerLevel level, LivingEntity caster,
                                        LivingEntity target, float t) {
        Vec3 start = casterHandApprox(caster);
        Vec3 end = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        // Tip position is a linear blend from hand to target chest; t is clamped, so overshoot
        // never passes the target.
        Vec3 tip = start.m_82549_(end.m_82546_(start).m_82490_(Mth.m_14036_(t, 0.0F, 1.0F)));
        level.m_8767_(SHADOW_DUST, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                3, 0.10D, 0.10D, 0.10D, 0.01D);
        level.m_8767_(PURPLE_DUST, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                2, 0.08D, 0.08D, 0.08D, 0.01D);
    }

    /**
     * Approximates a hand position: 0.58 forward along the look, 0.24 sideways, 0.18 below the
     * eye.
     */
    private static Vec3 casterHandApprox(LivingEntity caster) {
        Vec3 look = caster.m_20154_();
        if (look.m_82556_() < 1.0E-6D) {
            look = new Vec3(0.0D, 0.0D, 1.0D);
        }
        look = look.m_82541_();
        // Horizontal perpendicular of the look; when looking straight up or down it is zero, so a
        // fixed axis is used instead.
        Vec3 right = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
        if (right.m_82556_() < 1.0E-6D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        }
        right = right.m_82541_();
        return caster.m_146892_()
                .m_82549_(look.m_82490_(0.58D))
                .m_82549_(right.m_82490_(0.24D))
                .m_82520_(0.0D, -0.18D, 0.0D);
    }

    /**
     * Fast start, slow finish: t = 0.5 gives 1 − 0.125 = 0.875.
     */
    private static float easeOutCubic(float t) {
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    /**
     * Spread grows with target width and height but never falls below 0.22 / 0.18 horizontally, so
     * small targets still show a visible burst.
     */
    private static void spawnGripBurst(ServerLevel level, LivingEntity target) {
        level.m_8767_(SHADOW_DUST, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(), 12, Math.max(0.22D, target.m_20205_() * 0.36D),
                target.m_20206_() * 0.28D, Math.max(0.22D, target.m_20205_() * 0.36D), 0.03D);
        level.m_8767_(PURPLE_DUST, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D,
                target.m_20189_(), 7, Math.max(0.18D, target.m_20205_() * 0.30D),
                target.m_20206_() * 0.24D, Math.max(0.18D, target.m_20205_() * 0.30D), 0.02D);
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
        // The scan box spans the whole ray, padded by 1.2, to gather candidates before the exact
        // box tests.
        AABB scan = new AABB(eye, end).m_82400_(1.2D);

        LivingEntity best = null;
        // Starting from the block hit distance rejects entities behind a wall; the nearest entity
        // hit in front of it wins.
        double bestDist = blockDist;
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, scan,
                e -> e != player && e.m_6084_() && e.m_6087_() && canGrip(player, e))) {
            // An empty result, including when the eye is already inside the padded box, skips the
            // candidate.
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
        HitResult hit = player.m_284548_().m_45547_(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A miss reports the full range, so entities anywhere along the ray qualify.
        return hit.m_6662_() == HitResult.Type.MISS ? maxDist : eye.m_82554_(hit.m_82450_());
    }

    @Nullable
    private static LivingEntity findLiving(ServerLevel level, UUID id) {
        Entity entity = level.m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    private static Vec3 midpoint(LivingEntity a, LivingEntity b) {
        return a.m_20182_().m_82520_(0.0D, a.m_20206_() * 0.5D, 0.0D)
                .m_82549_(b.m_20182_().m_82520_(0.0D, b.m_20206_() * 0.5D, 0.0D))
                .m_82490_(0.5D);
    }

    /**
     * Equality is on both UUIDs, so one caster holds at most one grip per target while several
     * casters may grip the same target.
     */
    private record GripKey(UUID casterId, UUID targetId) {
    }

    private static final class GripState {
        private final ResourceKey<Level> dimension;
        private final UUID casterId;
        private final UUID targetId;
        /**
         * Mutable only so a recast can extend it.
         */
        private long endTick;
        private final long gripStartTick;
        private boolean clamped;
        /**
         * Each timer holds the next game tick when its action may run again and is advanced when
         * it fires.
         */
        private long nextEffectTick;
        private long nextDamageTick;
        private long nextVisualTick;

        private GripState(ResourceKey<Level> dimension, UUID casterId, UUID targetId,
                          long endTick, long gripStartTick, long nextEffectTick,
                          long nextDamageTick, long nextVisualTick) {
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
