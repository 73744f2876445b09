/*
 * Runs three beast arts: a forward cone howl, a ring of six blades that circles the caster, and a
 * ground quake around a point. Each begin method checks the caster, snapshots what its release
 * needs into a PendingArt due ART_RELEASE_TICK later, adds it to the static PENDING list and
 * starts a visual effect. At the end of each server tick, drain removes due or invalid entries,
 * and fire sends each due one to its release method. An opened halo sits in the static HALOS list
 * and deals damage every tick through tickHalos and settleHalo until it expires or its caster is
 * no longer valid. Both lists are shared across levels and emptied when the server stops; the area
 * arts let personal barriers settle first, then damage, slow and move the rest.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingxiaoYulinDivineArts {
    /**
     * Wind-up length: an art begun at level tick 1000 gets dueTick 1027 and is released by the
     * first drain that sees tick 1027 or later.
     */
    public static final int ART_RELEASE_TICK = 27;
    public static final int ART_DURATION_TICKS = QingxiaoYulinEntity.AnimationTrack.QI_CAST.durationTicks();

    public static final double QINGXIAO_HOWL_RANGE = 10.0;
    /**
     * Measured from the axis, so the cone spans 60 degrees in total; insideCone compares against
     * cos(30°), about 0.866.
     */
    public static final double QINGXIAO_HOWL_HALF_ANGLE_DEGREES = 30.0;
    /**
     * Passed as the strength argument of m_147240_, with the direction taken from the negated cone
     * axis.
     */
    public static final double QINGXIAO_HOWL_PUSH_BLOCKS = 3.0;
    public static final float QINGXIAO_HOWL_DAMAGE_MULTIPLIER = 1.0f;
    public static final int QINGXIAO_HOWL_SLOW_TICKS = 40;
    public static final int QINGXIAO_HOWL_SLOW_AMPLIFIER = 0;
    public static final int QINGXIAO_HOWL_BEAST_COOLDOWN_TICKS = 220;

    public static final int HALO_BLADES = 6;
    public static final double HALO_RADIUS = 2.5;
    public static final double HALO_BLADE_CONTACT_RADIUS = 1.0;
    public static final int HALO_DURATION_TICKS = 120;
    /**
     * Blade angles advance by π/12 once every HALO_STEP_TICKS. A 120-tick halo therefore passes
     * through 15 steps and turns 225 degrees in all.
     */
    public static final int HALO_STEP_TICKS = 8;
    public static final int HALO_SLOTS = 24;
    public static final float HALO_DAMAGE_MULTIPLIER = 0.5f;
    /**
     * Cooldown per victim and per blade, so two different blades can each hit the same victim
     * inside this interval.
     */
    public static final int HALO_VICTIM_INTERVAL_TICKS = 20;
    /**
     * Cap on HALOS across all casters; openYulinHalo drops the oldest entry to make room.
     */
    public static final int MAX_ACTIVE_HALOS = 32;
    public static final int YULIN_HALO_BEAST_COOLDOWN_TICKS = 420;

    public static final double TAYUN_QUAKE_RADIUS = 7.0;
    public static final float TAYUN_QUAKE_DAMAGE_MULTIPLIER = 1.4f;
    public static final double TAYUN_QUAKE_KNOCKUP = 0.6;
    public static final int TAYUN_QUAKE_SLOW_TICKS = 30;
    public static final int TAYUN_QUAKE_SLOW_AMPLIFIER = 1;
    public static final int TAYUN_QUAKE_BEAST_COOLDOWN_TICKS = 500;

    private QingxiaoYulinDivineArts() {
    }

    public static float damage(LivingEntity caster, Spell spell) {
        return BeastArtRules.damage(caster, spell);
    }

    public static boolean hits(LivingEntity caster, LivingEntity victim) {
        return BeastArtRules.hits(caster, victim);
    }

    /**
     * Everything a release needs, captured at wind-up. The halo stores zero vectors for anchor and
     * direction, and the quake stores a zero direction, because their release methods do not read
     * those fields.
     */
    private record PendingArt(
            LivingEntity caster,
            ServerLevel level,
            long dueTick,
            Spell spell,
            float damage,
            Vec3 anchor,
            Vec3 direction
    ) {
    }

    /**
     * Appended to by the begin methods, removed from only by drain and the two clear methods; it
     * is kept in insertion order.
     */
    private static final List<PendingArt> PENDING = new ArrayList<>();

    /**
     * lastHit maps a victim's m_19879_ id to one last-hit tick per blade. It is only ever added
     * to, and it is discarded together with the halo.
     */
    private record Halo(
            LivingEntity caster,
            ServerLevel level,
            long startGameTime,
            long expiresAtGameTime,
            float damage,
            Map<Integer, long[]> lastHit
    ) {
    }

    private static final List<Halo> HALOS = new ArrayList<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acting only in the END phase means the queues are processed once per server tick rather
        // than twice; a null filter means every level.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!PENDING.isEmpty()) {
            drain(null);
        }
        if (!HALOS.isEmpty()) {
            tickHalos(null);
        }
    }

    /**
     * Both steps run for one level only, even when a list is empty; entries belonging to other
     * levels are left untouched.
     */
    public static void tickPendingForGameTest(ServerLevel level) {
        drain(level);
        tickHalos(level);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
        HALOS.clear();
    }

    public static void clearForGameTest() {
        PENDING.clear();
        HALOS.clear();
    }

    /**
     * Matches by reference identity, so only entries holding this exact entity object are counted.
     */
    public static int pendingForGameTest(@Nullable LivingEntity caster) {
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

    public static int activeHalosForGameTest(@Nullable LivingEntity caster) {
        if (caster == null) {
            return 0;
        }
        int count = 0;
        for (Halo halo : HALOS) {
            if (halo.caster() == caster) {
                count++;
            }
        }
        return count;
    }

    /**
     * Works in two passes: due entries are collected while iterating and fired only afterwards. If
     * a release adds to PENDING, for example through a damage reaction that begins another art, it
     * cannot disturb the live iterator.
     */
    private static void drain(@Nullable ServerLevel only) {
        Iterator<PendingArt> iterator = PENDING.iterator();
        List<PendingArt> due = new ArrayList<>();
        while (iterator.hasNext()) {
            PendingArt pending = iterator.next();
            if (only != null && pending.level() != only) {
                continue;
            }
            // Re-validate at release time: a caster that died, vanished or left this level
            // cancels its casts.
            LivingEntity caster = pending.caster();
            // This check runs before the due-time check, so a cast whose caster became invalid is
            // dropped at once, even if it was not yet due.
            if (caster == null || !caster.m_6084_() || caster.m_213877_()
                    || caster.m_9236_() != pending.level()) {
                iterator.remove();
                continue;
            }
            if (pending.level().m_46467_() < pending.dueTick()) {
                continue;
            }
            iterator.remove();
            due.add(pending);
        }
        for (PendingArt pending : due) {
            fire(pending);
        }
    }

    /**
     * The entry has already left PENDING, so an art with no release branch is logged and lost
     * rather than retried.
     */
    private static void fire(PendingArt pending) {
        switch (pending.spell()) {
            case QINGXIAO_HOWL -> releaseQingxiaoHowl(
                    pending.level(), pending.caster(), pending.damage(), pending.anchor(), pending.direction());
            case YULIN_HALO -> openYulinHalo(pending.level(), pending.caster(), pending.damage());
            case TAYUN_QUAKE -> settleTayunQuake(
                    pending.level(), pending.caster(), pending.anchor(), pending.damage());
            default -> TeldavoCultivationMod.LOGGER.error(
                    "QingxiaoYulinDivineArts scheduled an art with no release branch: {}", pending.spell());
        }
    }

    /**
     * The same origin and axis as beginQingxiaoHowl, evaluated now. It returns true only if at
     * least one hostile target lies in the cone at this moment.
     */
    public static boolean canCastQingxiaoHowl(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        return !collectConeVictims(server, caster,
                BeastCastGeometry.castOrigin(caster, Spell.QINGXIAO_HOWL), coneAxis(caster)).isEmpty();
    }

    // Starts the wind-up. The geometry is snapshotted now; the release fires that snapshot
    // no matter where the beast turned in between.
    public static boolean beginQingxiaoHowl(LivingEntity caster) {
        // Unlike beginTayunQuake, this does not require any victim in the cone; callers use
        // canCastQingxiaoHowl for that.
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.QINGXIAO_HOWL);
        Vec3 axis = coneAxis(caster);
        // Damage is computed here, so the release uses the caster's value at wind-up, not at
        // release.
        PENDING.add(new PendingArt(caster, server, server.m_46467_() + ART_RELEASE_TICK,
                Spell.QINGXIAO_HOWL, damage(caster, Spell.QINGXIAO_HOWL), origin, axis));
        BeastSpellVfx.cast(server, caster).atSocket(Spell.QINGXIAO_HOWL).direction(axis)
                .scalar((float) QINGXIAO_HOWL_RANGE).run(BeastSpellVfx.Program.QINGXIAO_HOWL_CAST);
        return true;
    }

    /**
     * Returns only the victims whose m_6469_ call returned true; an invalid server or caster
     * yields an empty list and no effects.
     */
    public static List<LivingEntity> releaseQingxiaoHowl(
            ServerLevel server,
            LivingEntity caster,
            float damage,
            Vec3 origin,
            Vec3 axis
    ) {
        List<LivingEntity> hurt = new ArrayList<>();
        if (server == null || caster == null || !caster.m_6084_()) {
            return hurt;
        }
        // Victims are picked from the snapshotted origin and axis, but hostility is judged by hits
        // against the caster as it is now.
        List<LivingEntity> victims = collectConeVictims(server, caster, origin, axis);
        // Personal spirit barriers settle the whole cone first; victims whose barrier took the
        // hit are skipped by the direct-damage loop below.
        Set<UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                server, origin, QINGXIAO_HOWL_RANGE, caster, damage * QINGXIAO_HOWL_DAMAGE_MULTIPLIER,
                body -> insideCone(origin, axis, body.m_20191_().m_82399_(),
                        QINGXIAO_HOWL_RANGE, QINGXIAO_HOWL_HALF_ANGLE_DEGREES)
                        && hits(caster, body) && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(body, caster));
        DamageSource source = SpellDamageSourceHelper.directSpell(caster);
        for (LivingEntity victim : victims) {
            if (shielded.contains(victim.m_20148_())) {
                continue;
            }
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)) {
                continue;
            }
            // With a multiplier of 1.0, a snapshot damage of 8 deals 8 to each victim.
            float howlDamage = damage * QINGXIAO_HOWL_DAMAGE_MULTIPLIER;
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    victim, victim.m_20191_().m_82399_(), howlDamage, caster)) {
                // Intercepted without any damage: nothing to slow or push.
                continue;
            }
            victim.f_19802_ = 0;
            // A refused hit leaves the victim out of the result and skips both the slow and the
            // push.
            if (!victim.m_6469_(source, howlDamage)) {
                continue;
            }
            hurt.add(victim);
            slow(victim, QINGXIAO_HOWL_SLOW_TICKS, QINGXIAO_HOWL_SLOW_AMPLIFIER);
            if (!DharmaBodyControlImmunityHandler.isImmune(
                    victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                // Knock the victim back along the cone axis, away from the beast.
                victim.m_147240_(QINGXIAO_HOWL_PUSH_BLOCKS, -axis.f_82479_, -axis.f_82481_);
            }
        }
        return hurt;
    }

    /**
     * Only a Mob can supply a target, and only a live target is used; otherwise castDirection
     * receives null.
     */
    public static Vec3 coneAxis(LivingEntity caster) {
        // Aim at the live target when there is one.
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        return BeastCastGeometry.castDirection(caster,
                target != null && target.m_6084_() ? target : null);
    }

    /**
     * Tests range first, then the angle. A point closer than 1e-6 to the origin counts as inside,
     * which avoids dividing by zero. The axis is normalised here, so callers need not pass a unit
     * vector. Example with the origin at 0,0,0 and the axis along +x: point (5,0,2) has length
     * 5.39 and cosine 0.93, so it is inside; point (5,0,3) has cosine 0.857, below 0.866, so it is
     * outside.
     */
    public static boolean insideCone(Vec3 origin, Vec3 axis, Vec3 point, double range, double halfAngleDegrees) {
        Vec3 offset = point.m_82546_(origin);
        double length = offset.m_82553_();
        if (length > range) {
            return false;
        }
        if (length < 1.0e-6) {
            return true;
        }
        double cos = offset.m_82490_(1.0 / length).m_82526_(axis.m_82541_());
        return cos >= Math.cos(Math.toRadians(halfAngleDegrees)) - 1.0e-9;
    }

    /**
     * The cube of half-size 10 is only a coarse first filter. The cone test uses the centre of
     * each body's box, so a large body whose centre lies outside the cone is missed.
     */
    private static List<LivingEntity> collectConeVictims(
            ServerLevel server, LivingEntity caster, Vec3 origin, Vec3 axis) {
        AABB box = new AABB(origin, origin).m_82400_(QINGXIAO_HOWL_RANGE);
        return server.m_6443_(LivingEntity.class, box,
                candidate -> insideCone(origin, axis, candidate.m_20191_().m_82399_(),
                        QINGXIAO_HOWL_RANGE, QINGXIAO_HOWL_HALF_ANGLE_DEGREES) && hits(caster, candidate));
    }

    /**
     * Needs no target, because the halo hits whatever its blades touch later.
     */
    public static boolean canCastYulinHalo(LivingEntity caster) {
        return caster != null && caster.m_9236_() instanceof ServerLevel && caster.m_6084_();
    }

    public static boolean beginYulinHalo(LivingEntity caster) {
        if (!canCastYulinHalo(caster)) {
            return false;
        }
        ServerLevel server = (ServerLevel) caster.m_9236_();
        // Only the caster's own block is checked for residency, since the halo follows the caster
        // rather than a fixed point.
        if (!ChunkResidency.isResident(server, caster.m_20183_())) {
            return false;
        }
        PENDING.add(new PendingArt(caster, server, server.m_46467_() + ART_RELEASE_TICK,
                Spell.YULIN_HALO, damage(caster, Spell.YULIN_HALO), Vec3.f_82478_, Vec3.f_82478_));
        BeastSpellVfx.cast(server, caster).atSocket(Spell.YULIN_HALO)
                .scalar((float) HALO_RADIUS).run(BeastSpellVfx.Program.YULIN_HALO_CAST);
        return true;
    }

    /**
     * The halo starts when it is opened, not at wind-up. At capacity, index 0 is removed, which is
     * the oldest halo of any caster.
     */
    public static boolean openYulinHalo(ServerLevel server, LivingEntity caster, float damage) {
        if (server == null || caster == null || !caster.m_6084_()) {
            return false;
        }
        if (HALOS.size() >= MAX_ACTIVE_HALOS) {
            HALOS.remove(0);
        }
        long now = server.m_46467_();
        HALOS.add(new Halo(caster, server, now, now + HALO_DURATION_TICKS, damage, new HashMap<>()));
        return true;
    }

    /**
     * A flat ring around the centre at radius 2.5; blade 0 at elapsed 0 sits at (2.5, 0, 0).
     */
    public static Vec3 haloBladeOffset(int blade, long elapsedTicks) {
        double angle = haloBladeAngle(blade, elapsedTicks);
        return new Vec3(Math.cos(angle) * HALO_RADIUS, 0.0, Math.sin(angle) * HALO_RADIUS);
    }

    /**
     * Blades are spaced 60 degrees apart and jump 15 degrees every 8 ticks; a negative elapsed
     * time is treated as zero. Example: blade 2 at elapsed 17 gives step 2, so 120° plus 30°
     * equals 150°.
     */
    public static double haloBladeAngle(int blade, long elapsedTicks) {
        long step = Math.max(0, elapsedTicks) / HALO_STEP_TICKS;
        return 2.0 * Math.PI / HALO_BLADES * blade + Math.PI / 12.0 * step;
    }

    /**
     * Uses the same collect-then-act pattern as drain. A halo is removed once the tick reaches
     * expiresAtGameTime. A halo opened by drain earlier in the same server tick settles at elapsed
     * 0 right away, so it settles at elapsed 0 through 119, 120 times in all.
     */
    private static void tickHalos(@Nullable ServerLevel only) {
        Iterator<Halo> iterator = HALOS.iterator();
        List<Halo> live = new ArrayList<>();
        while (iterator.hasNext()) {
            Halo halo = iterator.next();
            if (only != null && halo.level() != only) {
                continue;
            }
            LivingEntity caster = halo.caster();
            // The halo ends early if the beast dies, despawns or leaves the level.
            if (caster == null || caster.m_213877_() || !caster.m_6084_()
                    || caster.m_21224_() || caster.m_9236_() != halo.level()
                    || halo.level().m_46467_() >= halo.expiresAtGameTime()) {
                iterator.remove();
                continue;
            }
            live.add(halo);
        }
        for (Halo halo : live) {
            settleHalo(halo);
        }
    }

    /**
     * Blade positions are rebuilt each tick from elapsed time around the caster's current position
     * at half its height, so the ring moves with the beast.
     */
    private static void settleHalo(Halo halo) {
        ServerLevel server = halo.level();
        LivingEntity caster = halo.caster();
        long now = server.m_46467_();
        long elapsed = now - halo.startGameTime();
        Vec3 centre = caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0);
        Vec3[] blades = new Vec3[HALO_BLADES];
        for (int blade = 0; blade < HALO_BLADES; blade++) {
            blades[blade] = centre.m_82549_(haloBladeOffset(blade, elapsed));
        }
        // Growing the caster's box by 3.5, the blade radius plus the contact radius, covers any
        // body that a blade could reach.
        AABB box = caster.m_20191_().m_82400_(HALO_RADIUS + HALO_BLADE_CONTACT_RADIUS);
        List<LivingEntity> candidates = server.m_6443_(LivingEntity.class, box,
                candidate -> candidate != caster && candidate.m_6084_());
        if (candidates.isEmpty()) {
            return;
        }
        DamageSource source = SpellDamageSourceHelper.directSpell(caster);
        float damage = halo.damage() * HALO_DAMAGE_MULTIPLIER;
        for (LivingEntity victim : candidates) {
            AABB body = victim.m_20191_();
            // The cooldown row and the hostility result are created lazily. Victims that no blade
            // touches, or that are not hostile, never get a lastHit entry.
            long[] last = null;
            Boolean hostile = null;
            for (int blade = 0; blade < HALO_BLADES; blade++) {
                if (distanceToBody(body, blades[blade]) > HALO_BLADE_CONTACT_RADIUS) {
                    continue;
                }
                // Hostility is only decided once a blade actually touches the victim.
                if (hostile == null) {
                    hostile = hits(caster, victim);
                }
                // A victim that is not hostile stops the blade scan, so its remaining blades are
                // not checked.
                if (!hostile) {
                    break;
                }
                if (last == null) {
                    last = halo.lastHit().computeIfAbsent(victim.m_19879_(), id -> newCooldownRow());
                }
                if (!GameTimeSentinel.withinInterval(last[blade], now, HALO_VICTIM_INTERVAL_TICKS)) {
                    // Dome protection ends the scan for this victim without recording a hit, so
                    // the victim is tested again on the next tick.
                    if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)) {
                        break;
                    }
                    // An intercepted hit still starts this blade's cooldown for the victim.
                    if (PersonalSpiritShieldHandler.interceptDirectSpellHit(victim, body.m_82399_(), damage, caster)) {
                        last[blade] = now;
                    } else {
                        last[blade] = now;
                        victim.f_19802_ = 0;
                        victim.m_6469_(source, damage);
                    }
                }
            }
        }
    }

    /**
     * One slot per blade, each starting at Long.MIN_VALUE as the value for a blade that has never
     * hit; it is handed to withinInterval.
     */
    private static long[] newCooldownRow() {
        long[] row = new long[HALO_BLADES];
        Arrays.fill(row, Long.MIN_VALUE);
        return row;
    }

    /**
     * Requires at least one hostile target within the quake sphere around the caster's current
     * position.
     */
    public static boolean canCastTayunQuake(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        return !collectQuakeVictims(server, caster, quakeAnchor(caster)).isEmpty();
    }

    // Snapshots the anchor at wind-up; the release settles around that point.
    public static boolean beginTayunQuake(LivingEntity caster) {
        // The canCast check runs again here, so a quake is never queued with an empty footprint at
        // wind-up.
        if (!canCastTayunQuake(caster)) {
            return false;
        }
        ServerLevel server = (ServerLevel) caster.m_9236_();
        Vec3 anchor = quakeAnchor(caster);
        // The anchor's block must be resident, or no wind-up is queued.
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(anchor))) {
            return false;
        }
        PENDING.add(new PendingArt(caster, server, server.m_46467_() + ART_RELEASE_TICK,
                Spell.TAYUN_QUAKE, damage(caster, Spell.TAYUN_QUAKE), anchor, Vec3.f_82478_));
        // The quake effect starts at the beast's feet.
        BeastSpellVfx.cast(server, caster).atFeet()
                .scalar((float) TAYUN_QUAKE_RADIUS).run(BeastSpellVfx.Program.TAYUN_QUAKE_CAST);
        return true;
    }

    /**
     * The caster's current position; a null caster yields the zero vector.
     */
    public static Vec3 quakeAnchor(LivingEntity caster) {
        return caster == null ? Vec3.f_82478_ : caster.m_20182_();
    }

    /**
     * Compares squared distances to avoid a square root, and the test is a sphere, so height
     * counts too. A point 5 across and 5 up gives 50, which exceeds 49, so it is outside.
     */
    public static boolean insideQuake(Vec3 anchor, Vec3 point) {
        return anchor.m_82557_(point) <= TAYUN_QUAKE_RADIUS * TAYUN_QUAKE_RADIUS;
    }

    /**
     * Follows the same order as the howl but uses a sphere around the snapshotted anchor, and
     * tosses victims up instead of pushing them back.
     */
    public static List<LivingEntity> settleTayunQuake(ServerLevel server, LivingEntity caster, Vec3 anchor, float damage) {
        List<LivingEntity> hurt = new ArrayList<>();
        if (server == null || caster == null || !caster.m_6084_()) {
            return hurt;
        }
        List<LivingEntity> victims = collectQuakeVictims(server, caster, anchor);
        // Personal spirit barriers settle the whole quake footprint first; victims whose barrier
        // took the hit are skipped by the direct-damage loop below.
        Set<UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                server, anchor, TAYUN_QUAKE_RADIUS, caster, damage * TAYUN_QUAKE_DAMAGE_MULTIPLIER,
                body -> insideQuake(anchor, body.m_20191_().m_82399_())
                        && hits(caster, body) && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(body, caster));
        DamageSource source = SpellDamageSourceHelper.directSpell(caster);
        for (LivingEntity victim : victims) {
            if (shielded.contains(victim.m_20148_())) {
                continue;
            }
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)) {
                continue;
            }
            // A snapshot damage of 10 becomes 14 for each victim.
            float quakeDamage = damage * TAYUN_QUAKE_DAMAGE_MULTIPLIER;
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    victim, victim.m_20191_().m_82399_(), quakeDamage, caster)) {
                // Intercepted without any damage: nothing to slow or toss.
                continue;
            }
            victim.f_19802_ = 0;
            if (!victim.m_6469_(source, quakeDamage)) {
                continue;
            }
            hurt.add(victim);
            slow(victim, TAYUN_QUAKE_SLOW_TICKS, TAYUN_QUAKE_SLOW_AMPLIFIER);
            if (!DharmaBodyControlImmunityHandler.isImmune(
                    victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                // Adds 0.6 upward to the victim's existing velocity instead of replacing it.
                victim.m_20256_(victim.m_20184_().m_82520_(0.0, TAYUN_QUAKE_KNOCKUP, 0.0));
                victim.f_19864_ = true;
            }
        }
        return hurt;
    }

    /**
     * A cube prefilter, then the sphere test on each body's centre and a hostility check.
     */
    private static List<LivingEntity> collectQuakeVictims(ServerLevel server, LivingEntity caster, Vec3 anchor) {
        AABB box = new AABB(anchor, anchor).m_82400_(TAYUN_QUAKE_RADIUS);
        return server.m_6443_(LivingEntity.class, box,
                candidate -> insideQuake(anchor, candidate.m_20191_().m_82399_()) && hits(caster, candidate));
    }

    /**
     * Distance from a point to the nearest point of a box, clamped per axis; it is zero when the
     * point is inside. Example: a box spanning x from 0 to 1 and a point at x 2, level with the
     * box on the other axes, gives 1.
     */
    static double distanceToBody(AABB body, Vec3 point) {
        double dx = Math.max(0.0, Math.max(body.f_82288_ - point.f_82479_, point.f_82479_ - body.f_82291_));
        double dy = Math.max(0.0, Math.max(body.f_82289_ - point.f_82480_, point.f_82480_ - body.f_82292_));
        double dz = Math.max(0.0, Math.max(body.f_82290_ - point.f_82481_, point.f_82481_ - body.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // Applies slowness unless the victim is immune to movement slowdown.
    static void slow(LivingEntity victim, int ticks, int amplifier) {
        // Zero or negative durations apply nothing.
        if (victim == null || ticks <= 0) {
            return;
        }
        if (DharmaBodyControlImmunityHandler.isImmune(
                victim, DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN)) {
            return;
        }
        // The flags set the effect as not ambient, with its particles and icon visible.
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks, amplifier, false, true, true));
    }
}
