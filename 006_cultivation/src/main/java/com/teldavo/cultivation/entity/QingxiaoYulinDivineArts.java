package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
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

/**
 * The three divine arts of the Qingxiao/Yulin pair. Each art is armed on a
 * {@link Spell}, its cast effect plays, and it releases {@link #ART_RELEASE_TICK}
 * game ticks after it was armed.
 *
 * <h3>The three arts</h3>
 * <ul>
 *   <li>{@link Spell#QINGXIAO_HOWL} — one frontal cone, settled on the release
 *       tick: {@value #QINGXIAO_HOWL_RANGE}b, {@value #QINGXIAO_HOWL_HALF_ANGLE_DEGREES}° half
 *       aperture, {@value #QINGXIAO_HOWL_PUSH_BLOCKS} backwards push, slow.</li>
 *   <li>{@link Spell#YULIN_HALO} — an aura following the caster
 *       ({@link #HALO_BLADES} blades circling at {@value #HALO_RADIUS}b): the
 *       blades are real hit points — {@link #distanceToBody} against
 *       the victim's box, so a victim standing inside the circle is not hit.
 *       Per-blade per-victim cooldowns. Open {@value #HALO_DURATION_TICKS}t.</li>
 *   <li>{@link Spell#TAYUN_QUAKE} — one blast around the caster on
 *       the release tick: {@value #TAYUN_QUAKE_RADIUS}b, {@value #TAYUN_QUAKE_DAMAGE_MULTIPLIER}
 *       damage, {@value #TAYUN_QUAKE_KNOCKUP} knock-up, strong slow.</li>
 * </ul>
 *
 * <h3>Shared guards</h3>
 * <ul>
 *   <li>Every victim passes {@link BeastArtRules#hits}.</li>
 *   <li>Hits route through {@link SpellDamageSourceHelper#markOrigin}, and
 *       protection domes and personal spirit shields are checked per victim.</li>
 *   <li>The halo and quake arming paths require the chunk they act in to be resident.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingxiaoYulinDivineArts {
    private QingxiaoYulinDivineArts() {}

    // ---- tuning constants ----
    /** Ticks from arming an art to its release. */
    public static final int ART_RELEASE_TICK = 27;
    /** Length of the arts' cast animation, ticks. */
    public static final int ART_DURATION_TICKS = QingxiaoYulinEntity.AnimationTrack.QI_CAST.durationTicks();

    /** qingxiao_howl frontal cone, blocks. */
    public static final double QINGXIAO_HOWL_RANGE = 10.0;
    /** qingxiao_howl half aperture, degrees, either side of the forward ray. */
    public static final double QINGXIAO_HOWL_HALF_ANGLE_DEGREES = 30.0;
    /** qingxiao_howl backwards knockback strength. */
    public static final double QINGXIAO_HOWL_PUSH_BLOCKS = 3.0;
    /** qingxiao_howl damage multiplier over the art's base damage. */
    public static final float QINGXIAO_HOWL_DAMAGE_MULTIPLIER = 1.00F;
    /** qingxiao_howl slow duration, ticks. */
    public static final int QINGXIAO_HOWL_SLOW_TICKS = 40;
    /** qingxiao_howl slow amplifier (0 = Slowness I). */
    public static final int QINGXIAO_HOWL_SLOW_AMPLIFIER = 0;
    /** Internal cooldown for the beast-reserved qingxiao_howl cast. */
    public static final int QINGXIAO_HOWL_BEAST_COOLDOWN_TICKS = 220;

    /** yulin_halo blade count. */
    public static final int HALO_BLADES = 6;
    /** yulin_halo blade circle radius around the casting body, blocks. */
    public static final double HALO_RADIUS = 2.5;
    /** A blade's hit tolerance from the blade point to the victim's box, blocks. */
    public static final double HALO_BLADE_CONTACT_RADIUS = 1.0;
    /** Open duration after the release, ticks (6 s). */
    public static final int HALO_DURATION_TICKS = 120;
    /** Ticks per rotation step of the halo. */
    public static final int HALO_STEP_TICKS = 8;
    /** Orbit slots per full turn; the halo advances one slot per step. */
    public static final int HALO_SLOTS = HALO_BLADES * 4;
    /** yulin_halo per-hit damage as a fraction of the art's base damage. */
    public static final float HALO_DAMAGE_MULTIPLIER = 0.50F;
    /** Per-blade per-victim hit interval, ticks. */
    public static final int HALO_VICTIM_INTERVAL_TICKS = 20;
    /** Hard cap on simultaneously settling halos (server-wide). */
    public static final int MAX_ACTIVE_HALOS = 32;
    /** Beast-reserved yulin_halo internal cooldown, ticks (21 s). */
    public static final int YULIN_HALO_BEAST_COOLDOWN_TICKS = 420;

    /** tayun_quake blast radius, blocks. */
    public static final double TAYUN_QUAKE_RADIUS = 7.0;
    /** tayun_quake damage multiplier over the art's base damage. */
    public static final float TAYUN_QUAKE_DAMAGE_MULTIPLIER = 1.40F;
    /** tayun_quake knock-up velocity (Vec3 y), blocks/tick. */
    public static final double TAYUN_QUAKE_KNOCKUP = 0.60;
    /** tayun_quake slow duration, ticks. */
    public static final int TAYUN_QUAKE_SLOW_TICKS = 30;
    /** tayun_quake slow amplifier (1 = Slowness II). */
    public static final int TAYUN_QUAKE_SLOW_AMPLIFIER = 1;
    /** Beast-reserved tayun_quake internal cooldown, ticks (25 s). */
    public static final int TAYUN_QUAKE_BEAST_COOLDOWN_TICKS = 500;

    /** Per-caster base damage of an art (delegated to {@link BeastArtRules#damage}). */
    public static float damage(LivingEntity caster, Spell spell) {
        return BeastArtRules.damage(caster, spell);
    }

    /** Offensive guard shared by all three arts (see {@link BeastArtRules#hits}). */
    public static boolean hits(LivingEntity caster, LivingEntity victim) {
        return BeastArtRules.hits(caster, victim);
    }

    // ======================================================================
    //  Release schedule
    // ======================================================================

    /** One armed art, settled on its {@code [>= dueTick]} release. */
    private record PendingArt(LivingEntity caster, ServerLevel level, long dueTick, Spell spell,
                              float damage, Vec3 origin, Vec3 axis) {}

    /**
     * Server-wide list across all levels. Both this list and HALOS are emptied when the server
     * stops, so entity references never carry over.
     */
    private static final List<PendingArt> PENDING = new ArrayList<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase settles, so each art is released at most once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Scan the lists only when something is registered.
        if (!PENDING.isEmpty()) {
            // A null level means all levels. drain runs before tickHalos, so a halo opened by a
            // release this tick settles in this same tick, at elapsed 0.
            drain(null);
        }
        if (!HALOS.isEmpty()) {
            tickHalos(null);
        }
    }

    /** Game-test drive: settle this level's due pending arts and open halos. */
    public static void tickPendingForGameTest(net.minecraft.server.level.ServerLevel level) {
        // Unlike the event path, this runs regardless of tick phase and touches only the given
        // level.
        drain(level);
        tickHalos(level);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
        HALOS.clear();
    }

    /** Game-test housekeeping. */
    public static void clearForGameTest() {
        PENDING.clear();
        HALOS.clear();
    }

    /** Game-test visibility: pending arts belonging to {@code caster}. */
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

    /** Game-test visibility: settling halos belonging to {@code caster}. */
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
     * Removes invalid or due arts and fires the due ones. Entries from other levels are neither
     * removed nor fired.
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
            // A caster that died, was removed or changed level drops the art silently, with no
            // release.
            if (caster == null || !caster.m_6084_() || caster.m_213877_() || caster.m_9236_() != pending.level()) {
                iterator.remove();
                continue;
            }
            // Due means game time at or past dueTick. A skipped tick still fires the art once, on
            // the first scan after it.
            if (pending.level().m_46467_() >= pending.dueTick()) {
                iterator.remove();
                due.add(pending);
            }
        }
        // Firing happens after the scan, so anything a release adds to PENDING cannot break the
        // live iterator.
        for (PendingArt pending : due) {
            fire(pending);
        }
    }

    /** Dispatch one due art to its own impact branch. */
    private static void fire(PendingArt pending) {
        switch (pending.spell()) {
            case QINGXIAO_HOWL -> releaseQingxiaoHowl(
                    pending.level(), pending.caster(), pending.damage(), pending.origin(), pending.axis());
            case YULIN_HALO -> openYulinHalo(pending.level(), pending.caster(), pending.damage());
            case TAYUN_QUAKE -> settleTayunQuake(
                    pending.level(), pending.caster(), pending.origin(), pending.damage());
            // The art is already off PENDING, so an unknown spell is logged once and never
            // retried.
            default -> TeldavoCultivationMod.LOGGER.error(
                    "QingxiaoYulinDivineArts scheduled an art with no release branch: {}", pending.spell());
        }
    }

    // ======================================================================
    //  qingxiao_howl — frontal cone, settled on the release tick
    // ======================================================================

    /** Castable when some hostile is inside the cone right now. */
    public static boolean canCastQingxiaoHowl(LivingEntity caster) {
        // Uses the live apex and axis. The armed release later uses the ones frozen at arm time.
        if (!(caster != null && caster.m_9236_() instanceof ServerLevel server && caster.m_6084_())) {
            return false;
        }
        // The cast socket is also the cone apex.
        Vec3 apex = BeastCastGeometry.castOrigin(caster, Spell.QINGXIAO_HOWL);
        return !collectConeVictims(server, caster, apex, coneAxis(caster)).isEmpty();
    }

    /** Combat entry: play the art, arm the release. */
    public static boolean beginQingxiaoHowl(LivingEntity caster) {
        if (!(caster != null && caster.m_9236_() instanceof ServerLevel server && caster.m_6084_())) {
            return false;
        }
        // Apex and axis freeze at arm time: the cone opens toward where the
        // target was when the art was armed.
        Vec3 apex = BeastCastGeometry.castOrigin(caster, Spell.QINGXIAO_HOWL);
        Vec3 axis = coneAxis(caster);
        // For example, arming at game time 1000 gives dueTick 1027.
        PENDING.add(new PendingArt(
            caster, server, server.m_46467_() + ART_RELEASE_TICK, Spell.QINGXIAO_HOWL,
            damage(caster, Spell.QINGXIAO_HOWL), apex, axis));
        BeastSpellVfx.cast(server, caster).atSocket(Spell.QINGXIAO_HOWL)
                .direction(axis).scalar((float) QINGXIAO_HOWL_RANGE)
                .run(BeastSpellVfx.Program.QINGXIAO_HOWL_CAST);
        return true;
    }

    /**
     * Settle one cone from the captured {@code origin} along {@code forward}:
     * damage, slow and a backwards push for every hostile victim inside it.
     * Returns the victims actually hurt.
     */
    public static List<LivingEntity> releaseQingxiaoHowl(
            ServerLevel server, LivingEntity caster, float damage, Vec3 origin, Vec3 forward) {
        List<LivingEntity> hurt = new ArrayList<>();
        // The caster must still be alive at release. Otherwise nothing is hurt and the list is
        // empty.
        if (server == null || caster == null || !caster.m_6084_()) {
            return hurt;
        }
        // The axis is the arm-time capture, not re-read from the caster's live body.
        Vec3 axis = forward;
        List<LivingEntity> victims = collectConeVictims(server, caster, origin, axis);
        // Personal spirit shields may absorb the cone for the victims they cover.
        Set<UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                server, origin, QINGXIAO_HOWL_RANGE, caster,
                damage * QINGXIAO_HOWL_DAMAGE_MULTIPLIER,
                victim -> insideCone(origin, axis, victim.m_20191_().m_82399_(),
                        QINGXIAO_HOWL_RANGE, QINGXIAO_HOWL_HALF_ANGLE_DEGREES)
                        && hits(caster, victim)
                        && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster));
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.directSpell(caster), Spell.QINGXIAO_HOWL);
        for (LivingEntity victim : victims) {
            if (shielded.contains(victim.m_20148_())
                    || SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)) {
                continue;
            }
            float hit = damage * QINGXIAO_HOWL_DAMAGE_MULTIPLIER;
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    victim, victim.m_20191_().m_82399_(), hit, caster, null, source)) {
                continue;
            }
            victim.f_19802_ = 0;
            // A refused hurt call means no slow, no push, and the victim is not counted.
            if (!victim.m_6469_(source, hit)) {
                continue;
            }
            hurt.add(victim);
            slow(caster, victim, QINGXIAO_HOWL_SLOW_TICKS, QINGXIAO_HOWL_SLOW_AMPLIFIER);
            // Backwards push along the cone axis.
            if (!DharmaBodyControlImmunityHandler.isImmune(victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, caster)) {
                // Only the axis's x and z components feed the push. Its vertical component plays
                // no part.
                victim.m_147240_(QINGXIAO_HOWL_PUSH_BLOCKS, -axis.f_82479_, -axis.f_82481_);
            }
        }
        return hurt;
    }

    /** Cone axis: toward a live locked target, else the caster's facing. */
    public static Vec3 coneAxis(LivingEntity caster) {
        LivingEntity lock = caster instanceof Mob mob ? mob.m_5448_() : null;
        // A dead lock target counts as no lock.
        if (lock == null || !lock.m_6084_()) {
            lock = null;
        }
        return BeastCastGeometry.castDirection(caster, lock);
    }

    /**
     * Exact cone membership: within {@code range} of the apex and within
     * {@code halfAngleDegrees} of {@code forward}.
     */
    public static boolean insideCone(
            Vec3 apex, Vec3 forward, Vec3 point, double range, double halfAngleDegrees) {
        Vec3 toPoint = point.m_82546_(apex);
        double distance = toPoint.m_82553_();
        if (distance > range) {
            return false;
        }
        // A point at the apex counts as inside. This also avoids dividing by a near-zero distance.
        if (distance < 1.0e-6) {
            return true;
        }
        // forward is normalized here, so callers may pass an axis of any length.
        double cos = toPoint.m_82490_(1.0 / distance).m_82526_(forward.m_82541_());
        // The small tolerance keeps points exactly on the edge inside despite rounding. At 30° the
        // threshold is cos ≈ 0.866.
        return cos >= Math.cos(Math.toRadians(halfAngleDegrees)) - 1.0e-9;
    }

    private static List<LivingEntity> collectConeVictims(
            ServerLevel server, LivingEntity caster, Vec3 apex, Vec3 axis) {
        // The cube is a prefilter; membership is tested at the victim's box centre. A victim whose
        // box pokes into the cone but whose centre lies outside is missed.
        AABB box = new AABB(apex, apex).m_82400_(QINGXIAO_HOWL_RANGE);
        return server.m_6443_(LivingEntity.class, box, victim -> insideCone(
                apex, axis, victim.m_20191_().m_82399_(), QINGXIAO_HOWL_RANGE,
                QINGXIAO_HOWL_HALF_ANGLE_DEGREES) && hits(caster, victim));
    }

    // ======================================================================
    //  yulin_halo — rotating blade aura
    // ======================================================================

    /** Castable whenever the caster is alive in a server world. */
    public static boolean canCastYulinHalo(LivingEntity caster) {
        return caster != null && caster.m_9236_() instanceof ServerLevel && caster.m_6084_();
    }

    /** Combat entry: play the art; open the halo window on release. */
    public static boolean beginYulinHalo(LivingEntity caster) {
        if (!canCastYulinHalo(caster)) {
            return false;
        }
        // The cast holds because canCastYulinHalo already required a ServerLevel.
        ServerLevel server = (ServerLevel) caster.m_9236_();
        // Only arm while the caster's chunk is resident.
        if (!ChunkResidency.isResident(server, caster.m_20183_())) {
            return false;
        }
        PENDING.add(new PendingArt(
            caster, server, server.m_46467_() + ART_RELEASE_TICK, Spell.YULIN_HALO,
            damage(caster, Spell.YULIN_HALO), Vec3.f_82478_, Vec3.f_82478_));
        BeastSpellVfx.cast(server, caster).atSocket(Spell.YULIN_HALO)
                .scalar((float) HALO_RADIUS)
                .run(BeastSpellVfx.Program.YULIN_HALO_CAST);
        return true;
    }

    /**
     * Open the six-blade halo window that follows the live caster for
     * {@link #HALO_DURATION_TICKS}.
     */
    public static boolean openYulinHalo(ServerLevel server, LivingEntity beast, float damage) {
        if (server == null || beast == null || !beast.m_6084_()) {
            return false;
        }
        // Hard cap: evict the oldest halo rather than refuse, so the most
        // recent cast always settles.
        if (HALOS.size() >= MAX_ACTIVE_HALOS) {
            // Halos are appended at the end, so index 0 is the oldest.
            HALOS.remove(0);
        }
        long now = server.m_46467_();
        // Each halo gets its own hit map, discarded with the halo.
        HALOS.add(new Halo(beast, server, now, now + HALO_DURATION_TICKS, damage, new HashMap<>()));
        return true;
    }

    /**
     * Blade position as an offset from the caster's body centre: blades sit at fixed
     * angular offsets ({@code blade * 2pi/HALO_BLADES}) and the whole aura rotates by
     * one orbit slot ({@code 2pi/HALO_SLOTS}) every {@link #HALO_STEP_TICKS}.
     */
    public static Vec3 haloBladeOffset(int blade, long elapsedTicks) {
        double angle = haloBladeAngle(blade, elapsedTicks);
        return new Vec3(Math.cos(angle) * HALO_RADIUS, 0.0, Math.sin(angle) * HALO_RADIUS);
    }

    /** Deterministic blade angle, radians. */
    public static double haloBladeAngle(int blade, long elapsedTicks) {
        // Negative elapsed is clamped to 0. Each step turns 2π/24 = 15°, while the blades sit 60°
        // apart. For example, elapsed 20 gives step 2, so blade 1 is at 60° + 30° = 90°.
        long step = Math.max(0L, elapsedTicks) / HALO_STEP_TICKS;
        return blade * (2.0 * Math.PI / HALO_BLADES) + step * (2.0 * Math.PI / HALO_SLOTS);
    }

    /**
     * One settling halo: a circle following the caster's body with six
     * blades sampled every server tick.
     * {@code lastHit[victimId][blade]} is the game time of that blade's
     * last contact with that victim.
     */
    private record Halo(LivingEntity caster, ServerLevel level, long startGameTime, long expiresAtGameTime,
                        float damage, Map<Integer, long[]> lastHit) {}

    private static final List<Halo> HALOS = new ArrayList<>();

    /** Drop expired or orphaned halos and settle the rest for this tick. */
    private static void tickHalos(@Nullable ServerLevel only) {
        Iterator<Halo> iterator = HALOS.iterator();
        List<Halo> live = new ArrayList<>();
        while (iterator.hasNext()) {
            Halo halo = iterator.next();
            if (only != null && halo.level() != only) {
                continue;
            }
            LivingEntity beast = halo.caster();
            if (beast == null || beast.m_213877_() || !beast.m_6084_() || beast.m_21224_()
                    || beast.m_9236_() != halo.level()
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

    private static void settleHalo(Halo halo) {
        ServerLevel server = halo.level();
        LivingEntity beast = halo.caster();
        long now = server.m_46467_();
        long elapsed = now - halo.startGameTime();
        // Absolute blade positions for this tick.
        Vec3 centre = beast.m_20182_().m_82520_(0.0, beast.m_20206_() * 0.5, 0.0);
        Vec3[] blades = new Vec3[HALO_BLADES];
        for (int blade = 0; blade < HALO_BLADES; blade++) {
            blades[blade] = centre.m_82549_(haloBladeOffset(blade, elapsed));
        }
        // Candidate band: anything whose box a blade could touch.
        AABB band = beast.m_20191_().m_82400_(HALO_RADIUS + 1.0);
        List<LivingEntity> candidates = server.m_6443_(LivingEntity.class, band,
                victim -> victim != beast && victim.m_6084_());
        if (candidates.isEmpty()) {
            return;
        }
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.directSpell(beast), Spell.YULIN_HALO);
        float hit = halo.damage() * HALO_DAMAGE_MULTIPLIER;
        for (LivingEntity victim : candidates) {
            AABB box = victim.m_20191_();
            long[] victimCooldowns = null;
            Boolean hostile = null;
            for (int blade = 0; blade < HALO_BLADES; blade++) {
                // Distance is measured to the box, not the centre. A victim nearer than the radius
                // is only hit if its box reaches a blade.
                if (distanceToBody(box, blades[blade]) > HALO_BLADE_CONTACT_RADIUS) {
                    continue;
                }
                if (hostile == null) {
                    hostile = hits(beast, victim);
                }
                if (!hostile) {
                    // This break leaves only the blade loop; the next victim is still processed.
                    break; // non-hostile bodies don't interact with the halo at all
                }
                if (victimCooldowns == null) {
                    // Keyed by m_19879_. A row is created only for hostile victims a blade
                    // touches, and rows persist until the halo ends.
                    victimCooldowns = halo.lastHit().computeIfAbsent(victim.m_19879_(),
                            id -> newCooldownRow());
                }
                // Each victim-blade pair has its own hit interval.
                if (GameTimeSentinel.withinInterval(victimCooldowns[blade], now, HALO_VICTIM_INTERVAL_TICKS)) {
                    continue;
                }
                if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, beast)) {
                    // A dome-protected victim is skipped for every blade, and no interval starts.
                    break;
                }
                // A shield intercepting the blade still starts the interval.
                if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                        victim, box.m_82399_(), hit, beast, null, source)) {
                    victimCooldowns[blade] = now;
                    continue;
                }
                // Contact starts the interval even if the hurt call is refused.
                victimCooldowns[blade] = now;
                victim.f_19802_ = 0;
                victim.m_6469_(source, hit);
            }
        }
    }

    /**
     * One slot per blade, indexed by blade number.
     */
    private static long[] newCooldownRow() {
        long[] row = new long[HALO_BLADES];
        Arrays.fill(row, Long.MIN_VALUE);
        return row;
    }

    // ======================================================================
    //  tayun_quake — ground slam, settled on the release tick
    // ======================================================================

    /** Castable when a hostile is in the quake ring now. */
    public static boolean canCastTayunQuake(LivingEntity caster) {
        if (!(caster != null && caster.m_9236_() instanceof ServerLevel server && caster.m_6084_())) {
            return false;
        }
        // Uses the caster's live position as the anchor.
        return !collectQuakeVictims(server, caster, quakeAnchor(caster)).isEmpty();
    }

    /** Combat entry: play the art, arm the release. */
    public static boolean beginTayunQuake(LivingEntity caster) {
        // Arms only when a hostile is inside the ring at arm time.
        if (!canCastTayunQuake(caster)) {
            return false;
        }
        ServerLevel server = (ServerLevel) caster.m_9236_();
        Vec3 anchor = quakeAnchor(caster);
        // Only arm while the anchor's chunk is resident.
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(anchor))) {
            return false;
        }
        PENDING.add(new PendingArt(
            caster, server, server.m_46467_() + ART_RELEASE_TICK, Spell.TAYUN_QUAKE,
            damage(caster, Spell.TAYUN_QUAKE), anchor, Vec3.f_82478_));
        BeastSpellVfx.cast(server, caster).atFeet().scalar((float) TAYUN_QUAKE_RADIUS)
                .run(BeastSpellVfx.Program.TAYUN_QUAKE_CAST);
        return true;
    }

    /** Quake anchor: the caster's position at arm time. */
    public static Vec3 quakeAnchor(LivingEntity caster) {
        // Null maps to the zero vector. The arming paths never reach this with null, because
        // canCastTayunQuake rejects it.
        return caster == null ? Vec3.f_82478_ : caster.m_20182_();
    }

    /** Exact quake-ring membership (inclusive radius, 3D distance). */
    public static boolean insideQuake(Vec3 anchor, Vec3 point) {
        // Compares squared distances to avoid a square root. Radius 7 gives a limit of 49,
        // measured in 3D.
        return anchor.m_82557_(point) <= TAYUN_QUAKE_RADIUS * TAYUN_QUAKE_RADIUS;
    }

    /**
     * Settle one {@code TAYUN_QUAKE_RADIUS}-radius ring around the captured
     * {@code anchor}. For each hostile: {@code TAYUN_QUAKE_DAMAGE_MULTIPLIER} x
     * damage, knock-up {@code TAYUN_QUAKE_KNOCKUP}, strong slow. Returns the
     * victims actually hurt.
     */
    public static List<LivingEntity> settleTayunQuake(
            ServerLevel server, LivingEntity caster, Vec3 anchor, float damage) {
        List<LivingEntity> hurt = new ArrayList<>();
        if (server == null || caster == null || !caster.m_6084_()) {
            return hurt;
        }
        List<LivingEntity> victims = collectQuakeVictims(server, caster, anchor);
        // Personal spirit shields may absorb the ring for the victims they cover.
        Set<UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                server, anchor, TAYUN_QUAKE_RADIUS, caster,
                damage * TAYUN_QUAKE_DAMAGE_MULTIPLIER,
                victim -> insideQuake(anchor, victim.m_20191_().m_82399_())
                        && hits(caster, victim)
                        && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster));
        DamageSource source = SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.directSpell(caster), Spell.TAYUN_QUAKE);
        for (LivingEntity victim : victims) {
            if (shielded.contains(victim.m_20148_())
                    || SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)) {
                continue;
            }
            float hit = damage * TAYUN_QUAKE_DAMAGE_MULTIPLIER;
            if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    victim, victim.m_20191_().m_82399_(), hit, caster, null, source)) {
                continue;
            }
            victim.f_19802_ = 0;
            if (!victim.m_6469_(source, hit)) {
                continue;
            }
            hurt.add(victim);
            slow(caster, victim, TAYUN_QUAKE_SLOW_TICKS, TAYUN_QUAKE_SLOW_AMPLIFIER);
            if (!DharmaBodyControlImmunityHandler.isImmune(victim, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, caster)) {
                // The knock-up is added to the current velocity rather than replacing it. f_19864_
                // is set only together with this change.
                victim.m_20256_(victim.m_20184_().m_82520_(0.0, TAYUN_QUAKE_KNOCKUP, 0.0));
                victim.f_19864_ = true;
            }
        }
        return hurt;
    }

    /**
     * Builds the same victim set as the shield predicate in settleTayunQuake, minus the dome
     * check.
     */
    private static List<LivingEntity> collectQuakeVictims(ServerLevel server, LivingEntity caster, Vec3 anchor) {
        // The AABB is a conservative prefilter; the ring is measured to the
        // victim's box centre.
        AABB box = new AABB(anchor, anchor).m_82400_(TAYUN_QUAKE_RADIUS);
        return server.m_6443_(LivingEntity.class, box,
                victim -> insideQuake(anchor, victim.m_20191_().m_82399_()) && hits(caster, victim));
    }

    // ======================================================================
    //  Shared helpers
    // ======================================================================

    /** Shortest distance from a point to a solid box (0 inside it). */
    static double distanceToBody(AABB box, Vec3 point) {
        // This is the per-axis gap outside the box, or 0 when inside on that axis. For example,
        // box x 0..1 and point x 2.5 give dx 1.5.
        double dx = Math.max(0.0, Math.max(box.f_82288_ - point.f_82479_, point.f_82479_ - box.f_82291_));
        double dy = Math.max(0.0, Math.max(box.f_82289_ - point.f_82480_, point.f_82480_ - box.f_82292_));
        double dz = Math.max(0.0, Math.max(box.f_82290_ - point.f_82481_, point.f_82481_ - box.f_82293_));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    static void slow(@Nullable LivingEntity caster, LivingEntity victim, int ticks, int amplifier) {
        // A null victim or a non-positive duration applies nothing.
        if (victim == null || ticks <= 0) {
            return;
        }
        // Victims immune to movement slowdown are skipped.
        if (DharmaBodyControlImmunityHandler.isImmune(victim, DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN, caster)) {
            return;
        }
        ImmortalBodyEffects.add(victim,
            new MobEffectInstance(MobEffects.f_19597_, ticks, amplifier, false, true, true), caster);
    }
}
