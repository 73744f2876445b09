/*
 * Schedules and resolves three delayed beast arts: a water cone strike, an earth slam at a point,
 * and a staggered volley of five lances. Each begin method checks the caster, freezes what it
 * needs (damage, anchor, direction or lance index) into a PendingArt and appends it to the shared
 * PENDING list. Later, at the end of a server tick, drain removes the entries that are due and
 * fire sends each one to its release method. The release methods filter victims, run shield and
 * dome interception, apply damage and then add control effects. Damage scaling and friend-or-foe
 * filtering come from BeastArtRules through damage and hits.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 轩辕族神技三式：海潮裂岳、皴法苍石、玉指乾椎。
 *
 * <p>伤害与盟敌过滤的算术在 {@link BeastArtRules} 里，这里只排“谁在何时结算”：
 * 施法时挂号，到期后在服务端 tick 末尾结算。</p>
 *
 * <ul>
 *   <li>{@link Spell#TIDAL_BURST} —— 锥形水击，{@value #TIDAL_BURST_IMPACT_TICK} tick 后命中，
 *       命中附带迟缓与击退。</li>
 *   <li>{@link Spell#MOUNTAIN_SEAL} —— 定点石印，{@value #MOUNTAIN_SEAL_SLAM_TICK} tick 后落下，
 *       半径内造成伤害并定身。</li>
 *   <li>{@link Spell#JADE_LANCES} —— 按释放时刻依次发出 5 根玉矛。</li>
 * </ul>
 *
 * <p>{@link ServerStoppedEvent} 时清空挂号。</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class XuanyuanDivineArts {

    // ==================== 海潮裂岳 Tidal Burst ====================
    public static final double TIDAL_BURST_RANGE = 10.0;
    public static final double TIDAL_BURST_HALF_ANGLE_DEGREES = 30.0;
    public static final int TIDAL_BURST_RELEASE_TICK = 26;
    public static final int TIDAL_BURST_IMPACT_TICK = 48;
    public static final int TIDAL_BURST_DURATION_TICKS = 68;
    public static final float TIDAL_BURST_KNOCKBACK = 1.2f;
    public static final int TIDAL_BURST_SLOW_TICKS = 60;
    public static final int TIDAL_BURST_SLOW_AMPLIFIER = 1;
    public static final int TIDAL_BURST_BEAST_COOLDOWN_TICKS = 220;

    // ==================== 皴法苍石 Mountain Seal ====================
    public static final int MOUNTAIN_SEAL_SLAM_TICK = 50;
    public static final int MOUNTAIN_SEAL_DURATION_TICKS = 80;
    public static final double MOUNTAIN_SEAL_RADIUS = 4.0;
    public static final int MOUNTAIN_SEAL_ROOT_TICKS = 30;
    /** 无目标时：落点取身前这么远。 */
    public static final double MOUNTAIN_SEAL_DEFAULT_RANGE = 12.0;
    public static final int MOUNTAIN_SEAL_BEAST_COOLDOWN_TICKS = 420;

    // ==================== 玉指乾椎 Jade Lances ====================
    /**
     * 5 根玉矛的释放时刻（半 tick 单位），换算 tick = (half+1)/2 得 27/31/34/38/41。
     */
    public static final int[] JADE_LANCE_RELEASE_HALF_TICKS = {54, 61, 68, 75, 82};
    /**
     * Computed during class initialisation from the half-tick array. That array is declared above
     * this line, so it is already filled when this line runs; if the two were swapped, the helper
     * would read a null array.
     */
    public static final int[] JADE_LANCE_RELEASE_TICKS = jadeLanceReleaseTicks();
    public static final int JADE_LANCES_DURATION_TICKS = 72;
    public static final int JADE_LANCE_SLOW_TICKS = 40;
    public static final int JADE_LANCE_SLOW_AMPLIFIER = 1;
    /** 相邻玉矛之间的横向间距（格）。 */
    public static final double JADE_LANCE_SPREAD_BLOCKS = 0.85;
    public static final int JADE_LANCES_BEAST_COOLDOWN_TICKS = 500;

    /**
     * Rounds each half-tick value up to a whole tick with integer division. For example, (61+1)/2
     * = 31 and (54+1)/2 = 27.
     */
    private static int[] jadeLanceReleaseTicks() {
        int[] out = new int[JADE_LANCE_RELEASE_HALF_TICKS.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (JADE_LANCE_RELEASE_HALF_TICKS[i] + 1) / 2;
        }
        return out;
    }

    /**
     * No instances: the class holds only static state and static methods.
     */
    private XuanyuanDivineArts() {
    }

    // ==================== 算术（BeastArtRules） ====================

    /** 三式同一把尺，委托给 {@link BeastArtRules#damage}。 */
    public static float damage(LivingEntity caster, Spell spell) {
        // Begin methods call this once at cast time and store the result in the pending entry, so
        // the hit later uses the caster's strength as it was at the cast.
        return BeastArtRules.damage(caster, spell);
    }

    /** 三式同一把筛，委托给 {@link BeastArtRules#hits}。 */
    public static boolean hits(LivingEntity caster, LivingEntity victim) {
        // Used as the last filter both when victims are collected and inside the shield-settlement
        // predicates, so all three arts pick targets the same way.
        return BeastArtRules.hits(caster, victim);
    }

    // ==================== 迟滞结算 ====================

    /** 一次待结算的神技挂号。 */
    private record PendingArt(LivingEntity caster, ServerLevel level, long dueTick,
            Spell spell, int stage, float damage, Vec3 anchor, Vec3 direction) {
    }

    /**
     * The only shared state: a plain ArrayList changed by the begin methods and by drain. It keeps
     * strong references to casters and levels until an entry fires, is dropped or the server
     * stops.
     */
    private static final List<PendingArt> PENDING = new ArrayList<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and skips the scan when nothing is scheduled. Passing null to
        // drain means entries from every level are considered.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        drain(null);
    }

    /** GameTest 用：只结算指定关卡内的挂号。 */
    public static void tickPendingForGameTest(ServerLevel level) {
        // Entries from other levels are left untouched, including ones whose caster is already
        // gone.
        drain(level);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears the list so that entities and levels from a stopped server are not held or fired
        // into the next one.
        PENDING.clear();
    }

    public static void clearForGameTest() {
        PENDING.clear();
    }

    public static int pendingForGameTest() {
        return PENDING.size();
    }

    /** Test-only: number of pending arts owned by this caster. */
    public static int pendingForGameTest(@Nullable LivingEntity caster) {
        // Counts entries by reference identity, not by UUID, so a reloaded entity with the same
        // UUID does not match.
        if (caster == null) {
            return 0;
        }
        int count = 0;
        for (PendingArt pending : PENDING) {
            if (pending.caster() == caster) {
                count++;
            }
        }
        return count;
    }

    /**
     * Has two phases. The first pass removes stale entries and moves due ones into a local list.
     * The second pass fires them, so the release code never runs while PENDING is being iterated.
     */
    private static void drain(@Nullable ServerLevel only) {
        Iterator<PendingArt> iterator = PENDING.iterator();
        List<PendingArt> due = new ArrayList<>();
        while (iterator.hasNext()) {
            PendingArt pending = iterator.next();
            if (only != null && pending.level() != only) {
                continue;
            }
            LivingEntity caster = pending.caster();
            // An entry is dropped without firing when its caster fails the liveness checks or is
            // no longer in the level where it cast. A jade volley whose caster dies therefore
            // stops at whatever lance it had reached.
            if (caster == null || !caster.m_6084_() || caster.m_213877_()
                    || caster.m_9236_() != pending.level()) {
                iterator.remove();
                continue;
            }
            // Uses >= rather than ==, so an entry that became due while no tick drained it still
            // fires on the next drain, not never.
            if (pending.level().m_46467_() >= pending.dueTick()) {
                iterator.remove();
                due.add(pending);
            }
        }
        for (PendingArt art : due) {
            fire(art);
        }
    }

    /** 未知神通只记错误日志，不抛异常。 */
    private static void fire(PendingArt pending) {
        // Values are passed on exactly as frozen at cast time. Only the jade lance branch reads
        // stage, and only tidal burst reads direction.
        switch (pending.spell()) {
            case TIDAL_BURST -> releaseTidalBurst(pending.level(), pending.caster(),
                    pending.damage(), pending.anchor(), pending.direction());
            case MOUNTAIN_SEAL -> slamMountainSeal(pending.level(), pending.caster(),
                    pending.anchor(), pending.damage());
            case JADE_LANCES -> launchJadeLance(pending.level(), pending.caster(),
                    pending.stage(), pending.damage());
            default -> TeldavoCultivationMod.LOGGER.error(
                    "XuanyuanDivineArts scheduled an art with no release branch: {}",
                    pending.spell());
        }
    }

    // ==================== 海潮裂岳 ====================

    /** 锥内没有可命中的目标时不放。 */
    public static boolean canCastTidalBurst(LivingEntity caster) {
        // Uses the live cone (current origin and axis), while the later hit uses the frozen one. A
        // target that moves during the 48-tick delay can leave the cone and be missed.
        return caster != null && caster.m_9236_() instanceof ServerLevel server
                && caster.m_6084_() && !collectConeVictims(server, caster).isEmpty();
    }

    /**
     * 施法时不结算，只锁定起点与方向、播放施法特效并挂号；命中在
     * {@value #TIDAL_BURST_IMPACT_TICK} tick 后结算。
     */
    public static boolean beginTidalBurst(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        // The anchor and direction are fixed here and travel in the pending entry, so the impact
        // cone does not follow the caster's later turning.
        Vec3 anchor = BeastCastGeometry.castOrigin(caster, Spell.TIDAL_BURST);
        Vec3 direction = coneAxis(caster);
        PENDING.add(new PendingArt(caster, server, server.m_46467_() + TIDAL_BURST_IMPACT_TICK,
                Spell.TIDAL_BURST, 0, damage(caster, Spell.TIDAL_BURST), anchor, direction));
        BeastSpellVfx.cast(server, caster).atSocket(Spell.TIDAL_BURST).direction(direction)
                .scalar((float) TIDAL_BURST_RANGE)
                .run(BeastSpellVfx.Program.TIDAL_BURST_CAST);
        return true;
    }

    /**
     * 命中结算：锥内目标先过灵罩与宗门护罩拦截，受伤后叠迟缓并击退。
     */
    public static List<LivingEntity> releaseTidalBurst(ServerLevel server, LivingEntity caster,
            float damage, Vec3 anchor, Vec3 direction) {
        List<LivingEntity> hurt = new ArrayList<>();
        // Returns an empty list instead of null, so callers can always iterate the result.
        if (server == null || caster == null || !caster.m_6084_()) {
            return hurt;
        }
        List<LivingEntity> victims = collectConeVictims(server, caster, anchor, direction);
        // The predicate repeats the victim rules (cone, hits, not under the caster's own dome) so
        // that area shield settlement judges the same set. Every UUID it returns is skipped below.
        Set<UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(server,
                anchor, TIDAL_BURST_RANGE, caster, damage,
                candidate -> insideCone(anchor, direction, candidate.m_20191_().m_82399_(),
                        TIDAL_BURST_RANGE, TIDAL_BURST_HALF_ANGLE_DEGREES)
                        && hits(caster, candidate)
                        && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(candidate, caster));
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.directSpell(caster, SpellElement.WATER), Spell.TIDAL_BURST);
        for (LivingEntity victim : victims) {
            // Three separate chances to block a hit: an area shield already settled, the victim's
            // own protective dome, and direct-hit interception. Any one of them skips damage, the
            // slow and the knockback.
            if (shielded.contains(victim.m_20148_())
                    || SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)
                    || PersonalSpiritShieldHandler.interceptDirectSpellHit(victim,
                            victim.m_20191_().m_82399_(), damage, caster, null, source)) {
                continue;
            }
            victim.f_19802_ = 0;
            // The slow and the knockback apply only when the damage call reports success, and only
            // such victims go into the returned list.
            if (!victim.m_6469_(source, damage)) {
                continue;
            }
            hurt.add(victim);
            slow(caster, victim, TIDAL_BURST_SLOW_TICKS, TIDAL_BURST_SLOW_AMPLIFIER);
            // Forced-movement immunity cancels just the push. The slow above has its own immunity
            // check inside slow.
            if (!DharmaBodyControlImmunityHandler.isImmune(
                    victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, caster)) {
                // 沿施放方向推开。
                victim.m_147240_(TIDAL_BURST_KNOCKBACK, -direction.f_82479_, -direction.f_82481_);
            }
        }
        return hurt;
    }

    /** 锥的朝向：有活着的目标就朝向目标，否则取施术者自身朝向。 */
    public static Vec3 coneAxis(LivingEntity caster) {
        // Only Mob casters have a target here. Any other caster, or a mob whose target is dead,
        // aims along its own facing.
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        return BeastCastGeometry.castDirection(caster, target != null && target.m_6084_() ? target : null);
    }

    /** 单点锥判别，纯数学：球内 + 点积不小于半角余弦。与起点重合的点算在锥内。 */
    public static boolean insideCone(Vec3 origin, Vec3 direction, Vec3 point, double range,
            double halfAngleDegrees) {
        Vec3 delta = point.m_82546_(origin);
        double distance = delta.m_82553_();
        if (distance > range) {
            return false;
        }
        // A point within 1e-6 of the origin has no defined direction, so it counts as inside. This
        // also avoids dividing by zero below.
        if (distance < 1e-6) {
            return true;
        }
        // Compares the cosine between the unit offset and the normalised axis with cos(half
        // angle). For 30 degrees that is about 0.866, so a point 30 degrees off-axis passes and
        // one at 31 degrees (about 0.857) fails. The 1e-9 slack keeps points exactly on the edge
        // inside.
        double alignment = delta.m_82490_(1.0 / distance).m_82526_(direction.m_82541_());
        return alignment >= Math.cos(Math.toRadians(halfAngleDegrees)) - 1e-9;
    }

    static boolean insideCone(LivingEntity caster, LivingEntity victim) {
        // Recomputes origin and axis from the caster's current state, so its answer can differ
        // from a pending burst that has already frozen its own.
        return insideCone(BeastCastGeometry.castOrigin(caster, Spell.TIDAL_BURST), coneAxis(caster),
                victim.m_20191_().m_82399_(), TIDAL_BURST_RANGE, TIDAL_BURST_HALF_ANGLE_DEGREES);
    }

    private static List<LivingEntity> collectConeVictims(ServerLevel server, LivingEntity caster) {
        return collectConeVictims(server, caster, BeastCastGeometry.castOrigin(caster, Spell.TIDAL_BURST),
                coneAxis(caster));
    }

    /** 候选取宽 AABB，再用锥形做严格裁剪。 */
    private static List<LivingEntity> collectConeVictims(ServerLevel server, LivingEntity caster,
            Vec3 origin, Vec3 direction) {
        // The cube extends 10 blocks from the origin in each direction. It only narrows the entity
        // query; the cone test on each candidate's bounding-box centre does the real clipping.
        AABB box = new AABB(origin, origin).m_82400_(TIDAL_BURST_RANGE);
        return server.m_6443_(LivingEntity.class, box, candidate -> insideCone(origin, direction,
                candidate.m_20191_().m_82399_(), TIDAL_BURST_RANGE, TIDAL_BURST_HALF_ANGLE_DEGREES)
                && hits(caster, candidate));
    }

    // ==================== 皴法苍石 ====================

    public static boolean canCastMountainSeal(LivingEntity caster) {
        // Has no victim check, unlike tidal burst: the seal can be cast at empty ground.
        return caster != null && caster.m_9236_() instanceof ServerLevel && caster.m_6084_();
    }

    /** 落点所在区块未加载时不放；否则挂号并在落点播放施法特效。 */
    public static boolean beginMountainSeal(LivingEntity caster) {
        if (!canCastMountainSeal(caster)) {
            return false;
        }
        ServerLevel server = (ServerLevel) caster.m_9236_();
        Vec3 anchor = sealAnchor(caster);
        // Checks residency of the anchor block before scheduling, so no entry is queued for a slam
        // into an unloaded chunk.
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(anchor))) {
            return false;
        }
        PENDING.add(new PendingArt(caster, server, server.m_46467_() + MOUNTAIN_SEAL_SLAM_TICK,
                Spell.MOUNTAIN_SEAL, 0, damage(caster, Spell.MOUNTAIN_SEAL), anchor, Vec3.f_82478_));
        BeastSpellVfx.cast(server, caster).at(anchor).scalar((float) MOUNTAIN_SEAL_RADIUS)
                .run(BeastSpellVfx.Program.MOUNTAIN_SEAL_CAST);
        return true;
    }

    /**
     * 落点：有活着的目标取目标脚下，否则取身前 {@value #MOUNTAIN_SEAL_DEFAULT_RANGE} 格。
     */
    static Vec3 sealAnchor(LivingEntity caster) {
        // The anchor is the target's position, not its bounding-box centre, which puts the seal at
        // the target's feet.
        if (caster instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return mob.m_5448_().m_20182_();
        }
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.MOUNTAIN_SEAL);
        // With no living target, the anchor is 12 blocks from the cast origin along the cast
        // direction.
        return origin.m_82549_(BeastCastGeometry.castDirection(caster, null).m_82490_(MOUNTAIN_SEAL_DEFAULT_RANGE));
    }

    public static List<LivingEntity> slamMountainSeal(ServerLevel server, LivingEntity caster,
            Vec3 anchor, float damage) {
        List<LivingEntity> hurt = new ArrayList<>();
        if (server == null || caster == null || !caster.m_6084_()) {
            return hurt;
        }
        // Compares squared distances to skip a square root. With radius 4, a candidate whose
        // centre is 4 blocks away (16 <= 16) is hit, and one at 4.1 blocks (16.81) is not.
        double radiusSqr = MOUNTAIN_SEAL_RADIUS * MOUNTAIN_SEAL_RADIUS;
        List<LivingEntity> victims = server.m_6443_(LivingEntity.class,
                new AABB(anchor, anchor).m_82400_(MOUNTAIN_SEAL_RADIUS),
                candidate -> candidate.m_20191_().m_82399_().m_82557_(anchor) <= radiusSqr
                        && hits(caster, candidate));
        // This predicate has no distance test of its own; it relies on the radius passed to the
        // settlement call.
        Set<UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(server,
                anchor, MOUNTAIN_SEAL_RADIUS, caster, damage,
                candidate -> hits(caster, candidate)
                        && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(candidate, caster));
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.directSpell(caster, SpellElement.EARTH), Spell.MOUNTAIN_SEAL);
        for (LivingEntity victim : victims) {
            if (shielded.contains(victim.m_20148_())
                    || SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)
                    || PersonalSpiritShieldHandler.interceptDirectSpellHit(victim,
                            victim.m_20191_().m_82399_(), damage, caster, null, source)) {
                continue;
            }
            victim.f_19802_ = 0;
            if (!victim.m_6469_(source, damage)) {
                continue;
            }
            hurt.add(victim);
            root(caster, victim);
        }
        return hurt;
    }

    /** 定身，再叠强迟缓；免疫定身的目标两者都不受。 */
    private static void root(@Nullable LivingEntity caster, LivingEntity victim) {
        // One ROOTED immunity check guards both effects, so an immune victim gets neither the root
        // nor the slow.
        if (DharmaBodyControlImmunityHandler.isImmune(victim,
                DharmaBodyControlImmunityHandler.ControlKind.ROOTED,
                caster)) {
            return;
        }
        ImmortalBodyEffects.add(victim,
                new MobEffectInstance(ModEffects.ROOTED.get(), MOUNTAIN_SEAL_ROOT_TICKS, 0,
                        false, true, true),
                caster);
        // The slow lasts as long as the root (30 ticks) and uses amplifier 4. It still passes
        // through slow's own slowdown-immunity check.
        slow(caster, victim, MOUNTAIN_SEAL_ROOT_TICKS, 4);
    }

    // ==================== 玉指乾椎 ====================

    /** 施术者存活的玉矛少于 20 根时才可施放。 */
    public static boolean canCastJadeLances(LivingEntity caster) {
        // The cap is checked once here for the whole cast, and again for each lance in
        // launchJadeLance. A volley can therefore release fewer than five lances if the count
        // reaches the cap partway through.
        return caster != null && caster.m_9236_() instanceof ServerLevel server && caster.m_6084_()
                && JadeLanceEntity.countLive(server, caster) < JadeLanceEntity.PER_CASTER_CAP;
    }

    /** 施法时只按释放时刻挂 5 根玉矛的号。 */
    public static boolean beginJadeLances(LivingEntity caster) {
        if (!canCastJadeLances(caster)) {
            return false;
        }
        ServerLevel server = (ServerLevel) caster.m_9236_();
        float damage = damage(caster, Spell.JADE_LANCES);
        // All five entries share one start time and one damage value. With the release ticks 27,
        // 31, 34, 38 and 41, they come due at now+27 through now+41.
        long now = server.m_46467_();
        for (int stage = 0; stage < JADE_LANCE_RELEASE_TICKS.length; stage++) {
            PENDING.add(new PendingArt(caster, server, now + JADE_LANCE_RELEASE_TICKS[stage],
                    Spell.JADE_LANCES, stage, damage, Vec3.f_82478_, Vec3.f_82478_));
        }
        return true;
    }

    /**
     * 发出单根玉矛：在施法起点沿横轴按序号错开生成，飞向目标或前方落点。
     */
    @Nullable
    public static JadeLanceEntity launchJadeLance(ServerLevel server, LivingEntity caster,
            int stage, float damage) {
        if (server == null || caster == null || !caster.m_6084_()) {
            return null;
        }
        // The per-lance cap check means the limit holds even when several volleys overlap.
        if (JadeLanceEntity.countLive(server, caster) >= JadeLanceEntity.PER_CASTER_CAP) {
            return null;
        }
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.JADE_LANCES);
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        // The direction and target are read again at each release, so later lances in a volley
        // follow the target as it moves.
        Vec3 dir = BeastCastGeometry.castDirection(caster, target != null && target.m_6084_() ? target : null);
        // 以中间一根为中心，沿垂直于飞行方向的横轴展开。
        Vec3 right = stableRight(dir);
        // Centres the row on the middle lance. With five lances the centre index is 2.0, so
        // offsets are -1.7, -0.85, 0, 0.85 and 1.7 blocks for stages 0 to 4.
        double offset = (stage - (JADE_LANCE_RELEASE_TICKS.length - 1) / 2.0) * JADE_LANCE_SPREAD_BLOCKS;
        Vec3 spawn = origin.m_82549_(right.m_82490_(offset));
        // 生成点所在区块未加载时跳过这一根。
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(spawn))) {
            return null;
        }
        // 从各自的生成点飞向目标落点；生成点与落点重合时退回飞行方向。
        Vec3 aim = aimPoint(caster, origin, dir).m_82546_(spawn);
        if (aim.m_82556_() < 1e-8) {
            aim = dir;
        }
        // A null result from launch is passed on as null, and the volley effect is then not played
        // for that stage.
        JadeLanceEntity lance = JadeLanceEntity.launch(server, caster, spawn, aim, damage);
        if (lance == null) {
            return null;
        }
        BeastSpellVfx.cast(server, caster).at(spawn).direction(dir).variant(stage)
                .run(BeastSpellVfx.Program.JADE_LANCES_VOLLEY);
        return lance;
    }

    /** 玉矛落点：有活着的目标取其中心，否则取前方 12 格处。 */
    static Vec3 aimPoint(LivingEntity caster, Vec3 origin, Vec3 fallbackDir) {
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        if (target != null && target.m_6084_()) {
            return target.m_20191_().m_82399_();
        }
        // Reuses the seal's 12-block default range as the fallback aim distance.
        return origin.m_82549_(fallbackDir.m_82490_(MOUNTAIN_SEAL_DEFAULT_RANGE));
    }

    /** 稳定横轴：方向接近竖直时用 +z 作参考，否则用 +y。 */
    static Vec3 stableRight(Vec3 dir) {
        // Above 0.99 vertical, the cross product with +y would be nearly zero and unstable, so +z
        // is used instead. For a direction of (1,0,0), the cross of +y with the direction gives
        // (0,0,-1).
        Vec3 reference = Math.abs(dir.f_82480_) > 0.99 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 right = reference.m_82537_(dir);
        // A second fallback that crosses with +x, for directions where the chosen reference still
        // gives an almost zero vector.
        if (right.m_82556_() < 1e-8) {
            right = new Vec3(1, 0, 0).m_82537_(dir);
        }
        return right.m_82541_();
    }

    // ==================== 共用 ====================

    /** ticks ≤ 0 或目标免疫迟缓时不下效果。 */
    static void slow(@Nullable LivingEntity caster, @Nullable LivingEntity victim,
            int ticks, int amplifier) {
        // A null victim or a non-positive duration does nothing, so callers may pass a zero or
        // negative tick count to mean "no slow".
        if (victim == null || ticks <= 0) {
            return;
        }
        if (DharmaBodyControlImmunityHandler.isImmune(victim,
                DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN,
                caster)) {
            return;
        }
        // Applies vanilla slowness through ImmortalBodyEffects.add with the caster attached, not
        // directly on the victim.
        ImmortalBodyEffects.add(victim,
                new MobEffectInstance(MobEffects.f_19597_, ticks, amplifier, false, true, true),
                caster);
    }
}
