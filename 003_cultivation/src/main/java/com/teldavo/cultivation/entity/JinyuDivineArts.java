package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.GameTimeSentinel;
import com.teldavo.cultivation.util.HarmfulEffectCleanser;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * The spell layer for Jin Yu Xuanhuang (sticky fire).
 *
 * <p><b>Ember Burst</b> is instant: a ring of {@value #EMBER_BURST_RADIUS}
 * blocks around the bird, knockback and a light burn.</p>
 *
 * <p><b>Fire Rain</b> is scheduled on cast and released {@value #FIRE_RAIN_RELEASE_TICK}
 * ticks later as a lattice of {@link FireFeatherEntity fire feathers} fired from
 * the cast origin towards the target.</p>
 *
 * <p><b>Nirvana Plume</b> is the reactive death-save: a burst of self-healing, a
 * cleanse and a fire ring, at most once per cooldown.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JinyuDivineArts {

    // --- Ember Burst -------------------------------------------------------

    public static final double EMBER_BURST_RADIUS = 5.0D;
    /**
     * Burn time in seconds, passed to igniteVictim; a value of zero or less means no burn.
     */
    public static final int EMBER_BURST_BURN_SECONDS = 4;
    public static final float EMBER_BURST_KNOCKBACK = 0.6F;
    public static final int EMBER_BURST_BEAST_COOLDOWN_TICKS = 200;

    // --- Fire Rain ---------------------------------------------------------

    /** Charge hold (~0.8 s). */
    public static final int FIRE_RAIN_CHARGE_TICKS = 16;
    /** Ticks from cast until the volley is released. */
    public static final int FIRE_RAIN_RELEASE_TICK = FIRE_RAIN_CHARGE_TICKS + 26;
    /** Total channel linger (4.6 s). */
    public static final int FIRE_RAIN_DURATION_TICKS = 92;

    // Feather lattice: rows by columns, spaced around the aim axis.
    public static final int FIRE_RAIN_ROWS = 3;
    /**
     * With 3 rows this allows at most 15 feathers per volley. Offsets are (column - 2) and (row -
     * 1), so columns run -2..2 and rows -1..1 around the aim axis.
     */
    public static final int FIRE_RAIN_COLUMNS = 5;
    /**
     * The spawn lattice spans -1.8..1.8 blocks sideways (column 0 gives -2 × 0.9) and -0.7..0.7
     * blocks vertically.
     */
    public static final double FIRE_RAIN_SPAWN_SPACING_X = 0.9D;
    public static final double FIRE_RAIN_SPAWN_SPACING_Y = 0.7D;
    /**
     * The target lattice is wider, -2.8..2.8 sideways and -1.4..1.4 vertically, so the feathers
     * fan outward in flight.
     */
    public static final double FIRE_RAIN_TARGET_SPACING = 1.4D;
    public static final int FIRE_RAIN_BURN_SECONDS = 3;
    public static final double FIRE_RAIN_DEFAULT_RANGE = 16.0D;
    public static final int FIRE_RAIN_BEAST_COOLDOWN_TICKS = 400;

    // --- Nirvana Plume -----------------------------------------------------

    public static final double NIRVANA_HEAL_FRACTION = 0.30D;
    public static final double NIRVANA_RING_RADIUS = 4.0D;
    public static final int NIRVANA_BURN_SECONDS = 5;
    /** Once per in-game day. */
    public static final int NIRVANA_COOLDOWN_TICKS = 24000;
    /**
     * Scales with the plume bearer's own max health, at least 1. Max health 20 gives 2.0.
     */
    public static final double NIRVANA_RING_DAMAGE_FRACTION = 0.10D;

    /**
     * Holds the level game time of the last trigger. If the key is absent, the plume has never
     * triggered.
     */
    public static final String TAG_NIRVANA_LAST_TICK = "teldavo_cultivation:nirvana_last_tick";

    private JinyuDivineArts() {}

    // ===== Shared spell-power + hit gate =====

    public static float damage(LivingEntity caster, Spell spell) {
        return BeastArtRules.damage(caster, spell);
    }

    public static boolean hits(LivingEntity caster, LivingEntity victim) {
        return BeastArtRules.hits(caster, victim);
    }

    // ===== Ember Burst (instant) =====

    /** True iff at least one hittable target stands inside the burst ring. */
    public static boolean canCastEmberBurst(LivingEntity caster) {
        // Uses the same victim filter as castEmberBurst, so a cast is only offered when at least
        // one target qualifies.
        if (!(caster != null && caster.m_9236_() instanceof ServerLevel level && caster.m_6084_())) return false;
        return !collectBurstVictims(level, caster, caster.m_20191_().m_82399_(),
                JinyuDivineArts.EMBER_BURST_RADIUS).isEmpty();
    }

    /**
     * Scalds every hittable neighbour inside the ring: shared hits() gate,
     * own-dome protection, personal-shield interception and an invulnerability
     * clear so the hit lands. Damaged victims burn and are knocked back unless
     * immune to forced movement.
     */
    public static boolean castEmberBurst(LivingEntity caster) {
        if (!(caster != null && caster.m_9236_() instanceof ServerLevel level && caster.m_6084_())) return false;
        Vec3 origin = caster.m_20191_().m_82399_();
        // Computed once and shared by every victim and by the area-barrier settlement.
        float damage = JinyuDivineArts.damage(caster, Spell.EMBER_BURST);
        List<LivingEntity> victims = collectBurstVictims(level, caster, origin, JinyuDivineArts.EMBER_BURST_RADIUS);
        // Area barriers settle first. Victims whose UUID comes back take no direct hit below.
        Set<UUID> shieldImmune = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                level, origin, JinyuDivineArts.EMBER_BURST_RADIUS, caster, damage,
                victim -> JinyuDivineArts.hits(caster, victim)
                        && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster));
        var source = SpellDamageSourceHelper.fireDirectSpell(caster);
        for (LivingEntity victim : victims) {
            if (shieldImmune.contains(victim.m_20148_())
                    || SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)
                    || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                            victim, victim.m_20191_().m_82399_(), damage, caster)) continue;
            // Clearing the hurt-invulnerability window lets the burst land even on a victim hit
            // moments ago.
            victim.f_19802_ = 0;
            // A refused hit skips both the burn and the knockback.
            if (!victim.m_6469_(source, damage)) continue;
            JinyuDivineArts.igniteVictim(victim, caster, JinyuDivineArts.EMBER_BURST_BURN_SECONDS);
            Vec3 away = victim.m_20182_().m_82546_(caster.m_20182_());
            if (!DharmaBodyControlImmunityHandler.isImmune(victim,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                // Knockback pushes against the x/z it is given, so the away vector is negated to
                // push the victim outward. Only the horizontal part is used.
                victim.m_147240_(JinyuDivineArts.EMBER_BURST_KNOCKBACK, -away.f_82479_, -away.f_82481_);
            }
        }
        BeastSpellVfx.cast(level, caster).atFeet()
                .scalar((float) JinyuDivineArts.EMBER_BURST_RADIUS)
                .run(BeastSpellVfx.Program.EMBER_BURST_WAVE);
        // Returns true even when no victim was hit. canCastEmberBurst is the gate for an empty
        // ring.
        return true;
    }

    private static List<LivingEntity> collectBurstVictims(ServerLevel level, LivingEntity caster, Vec3 origin, double radius) {
        // The query box is a cube around the caster's box. The squared centre-to-origin test trims
        // it to a sphere: radius 5 accepts centres up to 25 squared blocks away.
        double radiusSqr = radius * radius;
        return level.m_6443_(LivingEntity.class,
                caster.m_20191_().m_82400_(radius),
                victim -> victim.m_20191_().m_82399_().m_82557_(origin) <= radiusSqr
                        && JinyuDivineArts.hits(caster, victim));
    }

    // ===== Fire Rain (delayed release) =====

    /** True for a live caster on a server level. */
    public static boolean canCastFireRain(LivingEntity caster) {
        return caster != null && caster.m_9236_() instanceof ServerLevel && caster.m_6084_();
    }

    /**
     * dueTick is in the game time of this level, the same clock drainVolleys compares against.
     */
    private record PendingVolley(LivingEntity caster, ServerLevel level, long dueTick, float damage) {}

    /** Emptied as volleys release or their casters become invalid, and cleared at server stop. */
    private static final List<PendingVolley> PENDING_VOLLEYS = new ArrayList<>();

    /**
     * Schedule the Fire Rain volley for {@link #FIRE_RAIN_RELEASE_TICK} ticks from now
     * and play the charge effect.
     */
    public static boolean beginFireRain(LivingEntity caster) {
        if (!canCastFireRain(caster)) return false;
        ServerLevel level = (ServerLevel) caster.m_9236_();
        PENDING_VOLLEYS.add(new PendingVolley(caster, level,
                level.m_46467_() + FIRE_RAIN_RELEASE_TICK,
                JinyuDivineArts.damage(caster, Spell.FIRE_RAIN)));
        BeastSpellVfx.cast(level, caster).atSocket(Spell.FIRE_RAIN)
                .run(BeastSpellVfx.Program.FIRE_RAIN_CHARGE);
        return true;
    }

    /**
     * Releases due volleys by world time. Death, removal or a level change of the
     * caster discards the record instead of launching it.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // END phase only, so due volleys release once per server tick, after the levels have
        // ticked. The empty check skips idle ticks.
        if (event.phase != TickEvent.Phase.END || PENDING_VOLLEYS.isEmpty()) return;
        drainVolleys(null);
    }

    /** Lets GameTests drain the queue for one level directly. */
    public static void tickVolleysForGameTest(ServerLevel level) {
        drainVolleys(level);
    }

    private static void drainVolleys(@Nullable ServerLevel only) {
        Iterator<PendingVolley> iterator = PENDING_VOLLEYS.iterator();
        while (iterator.hasNext()) {
            PendingVolley pending = iterator.next();
            // When one level is drained, records for other levels stay queued untouched.
            if (only != null && pending.level() != only) continue;
            LivingEntity caster = pending.caster();
            // Invalid casters are discarded even before they are due, so a dead, removed or
            // relocated caster never fires a late volley.
            if (caster == null || !caster.m_6084_() || caster.m_213877_()
                    || caster.m_9236_() != pending.level()) {
                iterator.remove();
                continue;
            }
            // Not yet due, so the record is kept for a later tick.
            if (pending.level().m_46467_() < pending.dueTick()) continue;
            // Removed before launching, so each record fires at most once.
            iterator.remove();
            releaseFireRain(pending.level(), caster, pending.damage());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops caster references so entities from a stopped server are neither held nor released
        // into the next world.
        PENDING_VOLLEYS.clear();
    }

    /** GameTests need a clean queue between serial cases inside one batch. */
    public static void clearForGameTest() {
        PENDING_VOLLEYS.clear();
    }

    public static int pendingVolleysForGameTest() {
        return PENDING_VOLLEYS.size();
    }

    /**
     * Releases the volley: a {@link #FIRE_RAIN_ROWS} x {@link #FIRE_RAIN_COLUMNS}
     * lattice of fire feathers spawned around the cast origin and aimed at a wider
     * lattice around the target centre, limited by the caster's live-feather budget.
     * Spawn points in unloaded chunks are skipped.
     */
    public static List<FireFeatherEntity> releaseFireRain(ServerLevel level, LivingEntity caster,
                                                          float damageAmount) {
        List<FireFeatherEntity> born = new ArrayList<>();
        if (level == null || caster == null || !caster.m_6084_()) return born;
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.FIRE_RAIN);
        Vec3 initialTarget = fireRainTargetCentre(caster, origin);
        Vec3 initialDirection = initialTarget.m_82546_(origin);
        // A zero-length aim occurs when the target centre coincides with the origin. It gives no
        // axis, so the cast direction at the 16-block default range is used instead.
        if (initialDirection.m_82556_() < 1.0E-8D) {
            initialDirection = BeastCastGeometry.castDirection(caster, null);
            initialTarget = origin.m_82549_(initialDirection.m_82490_(JinyuDivineArts.FIRE_RAIN_DEFAULT_RANGE));
        }
        Vec3 axis = initialDirection.m_82541_();
        // right and up form an orthonormal frame with the axis, and both lattices lie in that
        // plane.
        Vec3 right = JinyuDivineArts.stableRight(axis);
        Vec3 up = axis.m_82537_(right).m_82541_();
        // A caster may have at most 64 live feathers. With 60 alive, 4 remain, and they go to row
        // 0, columns 0..3 in loop order. At 64 or more, none spawn.
        int budget = 64 - FireFeatherEntity.countLive(level, caster);
        for (int row = 0; row < JinyuDivineArts.FIRE_RAIN_ROWS && budget > 0; row++) {
        for (int column = 0; column < JinyuDivineArts.FIRE_RAIN_COLUMNS && budget > 0; column++) {
            // Both lattices are perpendicular to the aim axis and use the same
            // column->signed-offset formula so left and right stay mirrored.
            double spawnU = (column - 2.0D) * JinyuDivineArts.FIRE_RAIN_SPAWN_SPACING_X;
            double spawnV = (row - 1.0D) * JinyuDivineArts.FIRE_RAIN_SPAWN_SPACING_Y;
            double targetU = (column - 2.0D) * JinyuDivineArts.FIRE_RAIN_TARGET_SPACING;
            double lane = (row - 1.0D) * JinyuDivineArts.FIRE_RAIN_TARGET_SPACING;
            Vec3 spawn = origin.m_82549_(right.m_82490_(spawnU)).m_82549_(up.m_82490_(spawnV));
            Vec3 target = initialTarget.m_82549_(right.m_82490_(targetU)).m_82549_(up.m_82490_(lane));
            // A skipped spawn point spends no budget.
            if (!ChunkResidency.isResident(level, BlockPos.m_274446_(spawn))) {
                continue;
            }
            FireFeatherEntity feather = FireFeatherEntity.launch(level, caster, spawn,
                    target.m_82546_(spawn), damageAmount);
            // A failed launch spends no budget either.
            if (feather != null) {
                born.add(feather);
                budget--;
            }
        }
        }
        // The release effect plays even when no feather was born.
        BeastSpellVfx.cast(level, caster).at(origin).direction(axis)
                .run(BeastSpellVfx.Program.FIRE_RAIN_RELEASE);
        return born;
    }

    /** The live target's centre, else a point the default range ahead along the cast direction. */
    static Vec3 fireRainTargetCentre(LivingEntity caster, Vec3 origin) {
        // Only a mob with a living target aims at it. Players and targetless mobs aim along the
        // cast direction.
        if (caster instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return mob.m_5448_().m_20191_().m_82399_();
        }
        return origin.m_82549_(BeastCastGeometry.castDirection(caster, null)
                .m_82490_(JinyuDivineArts.FIRE_RAIN_DEFAULT_RANGE));
    }

    /** Side axis perpendicular to the aim, with a fallback reference for near-vertical aim. */
    static Vec3 stableRight(Vec3 axis) {
        // Crossing with a near-parallel reference yields a near-zero vector. For near-vertical aim
        // (|y| > 0.99) the reference switches from up to +Z, and +X is the last resort.
        Vec3 reference = Math.abs(axis.f_82480_) > 0.99D ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        Vec3 right = reference.m_82537_(axis);
        if (right.m_82556_() < 1.0E-8D) right = new Vec3(1, 0, 0).m_82537_(axis);
        return right.m_82541_();
    }

    // ===== Nirvana Plume (death-save) =====

    /**
     * Knowledge for any caster: a beast combatant, the player (capability + spell
     * prerequisites) or a wandering cultivator.
     */
    public static boolean knowsNirvana(LivingEntity body) {
        if (body == null) return false;
        BeastCombatant beast = BeastCombatant.of(body);
        // A beast combatant answers from its own spell list; the player and NPC checks are not
        // reached.
        if (beast != null) return beast.knowsSpell(Spell.NIRVANA_PLUME);
        if (body instanceof ServerPlayer player) {
            // A player must own the spell, have it enabled and meet its prerequisites. A missing
            // capability counts as not known.
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data != null
                    && data.hasSpell(Spell.NIRVANA_PLUME)
                    && data.isSpellEnabled(Spell.NIRVANA_PLUME)
                    && SpellPrerequisites.canCast(data, Spell.NIRVANA_PLUME);
        }
        if (body instanceof WanderingCultivatorEntity npc) {
            return NpcSpellCaster.knows(npc, Spell.NIRVANA_PLUME);
        }
        // Any other living entity never knows the plume.
        return false;
    }

    /**
     * The death-save: heal, extinguish, cleanse and release a ring of fire when a
     * preventable lethal hit would drop the knower. Returns true if the plume rose.
     */
    public static boolean tryNirvanaPlume(@Nullable LivingEntity body, @Nullable DamageSource killingSource) {
        if (!(body != null && body.m_9236_() instanceof ServerLevel level && !body.m_213877_())) return false;
        // Every gate runs before anything changes, so a refused save leaves health and cooldown
        // untouched.
        if (!LethalSaveDamageRules.canPrevent(killingSource)) return false;
        if (!knowsNirvana(body)) return false;
        long now = level.m_46467_();
        if (!nirvanaReady(body, now)) return false;
        // Health is set to this value, not raised by it: 30% of max health, at least 1. Max 20
        // gives 6.0; max 2 gives 0.6, lifted to 1.
        float heal = (float) Math.max(1.0D, body.m_21233_() * JinyuDivineArts.NIRVANA_HEAL_FRACTION);
        body.m_21153_(heal);
        // 20 ticks of hurt immunity after rising.
        body.f_19802_ = 20;
        body.m_20095_();
        HarmfulEffectCleanser.clear(body);
        // Stamped with the level game time, which nirvanaReady compares against on the next lethal
        // hit.
        JinyuDivineArts.persistLong(body, JinyuDivineArts.TAG_NIRVANA_LAST_TICK, now);
        BeastCombatant beast = BeastCombatant.of(body);
        if (beast != null) beast.playSpellAnimation(Spell.NIRVANA_PLUME);
        JinyuDivineArts.releaseNirvanaRing(level, body);
        if (body instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.nirvana_plume.triggered"), true);
        }
        return true;
    }

    static void releaseNirvanaRing(ServerLevel level, LivingEntity body) {
        // Scales with the bearer's max health, not with spell power.
        float ringDamage = (float) Math.max(1.0D, body.m_21233_() * JinyuDivineArts.NIRVANA_RING_DAMAGE_FRACTION);
        var source = SpellDamageSourceHelper.fireDirectSpell(body);
        Vec3 origin = body.m_20191_().m_82399_();
        double radius = JinyuDivineArts.NIRVANA_RING_RADIUS;
        // Unlike Ember Burst, there is no area-barrier settlement. Each victim goes through only
        // the own-dome and direct-shield checks.
        for (LivingEntity victim : collectBurstVictims(level, body, origin, radius)) {
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, body)
                    || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    victim, victim.m_20191_().m_82399_(), ringDamage, body)) continue;
            victim.f_19802_ = 0;
            if (!victim.m_6469_(source, ringDamage)) continue;
            JinyuDivineArts.igniteVictim(victim, body, JinyuDivineArts.NIRVANA_BURN_SECONDS);
        }
        BeastSpellVfx.cast(level, body).atFeet()
                .scalar((float) radius)
                .run(BeastSpellVfx.Program.NIRVANA_PLUME_REBIRTH);
    }

    public static void clearNirvanaState(@Nullable LivingEntity body) {
        if (body == null) return;
        // For players this also creates the persisted sub-tag if it is missing.
        JinyuDivineArts.persistedTag(body).m_128473_(JinyuDivineArts.TAG_NIRVANA_LAST_TICK);
    }

    public static long nirvanaLastTriggerTick(@Nullable LivingEntity body) {
        // Checked explicitly because an absent long reads as 0, which would look like a trigger at
        // game time 0. Long.MIN_VALUE marks the never-triggered state.
        if (body == null || !JinyuDivineArts.persistedTag(body).m_128441_(JinyuDivineArts.TAG_NIRVANA_LAST_TICK)) {
            return Long.MIN_VALUE;
        }
        return JinyuDivineArts.persistedLong(body, JinyuDivineArts.TAG_NIRVANA_LAST_TICK);
    }

    public static boolean nirvanaReady(@Nullable LivingEntity body, long now) {
        // Cooldown is 24000 ticks, 20 minutes at 20 ticks per second.
        return GameTimeSentinel.due(JinyuDivineArts.nirvanaLastTriggerTick(body), now,
                JinyuDivineArts.NIRVANA_COOLDOWN_TICKS);
    }

    /** Sets the victim alight through SpellDotOriginHandler unless it is fire-immune. */
    static void igniteVictim(LivingEntity victim, LivingEntity caster, int seconds) {
        // Fire-immune victims and durations of zero or less are left alone.
        if (victim == null || seconds <= 0 || victim.m_5825_()) return;
        SpellDotOriginHandler.igniteSeconds(victim, caster, seconds);
    }

    // ===== persistent-data plumbing (players keep it in the death-surviving sub-tag) =====

    private static CompoundTag persistedTag(LivingEntity body) {
        CompoundTag root = body.getPersistentData();
        // Non-players keep the key at the root of their persistent data.
        if (!(body instanceof Player)) return root;
        // Even a read creates the sub-tag on first use, so a query writes to player data.
        if (!root.m_128425_(Player.PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            root.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return root.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    private static long persistedLong(LivingEntity body, String key) {
        return JinyuDivineArts.persistedTag(body).m_128454_(key);
    }

    private static void persistLong(LivingEntity body, String key, long value) {
        JinyuDivineArts.persistedTag(body).m_128356_(key, value);
    }
}
