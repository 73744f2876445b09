/*
 * Validates and performs casts of a blade art that costs the caster health and spawns an art
 * entity, then resolves each slash that entity requests against living targets in a horizontal
 * sector. A cast runs preflight, resolves a flat direction, fixes the scaled damage and blade
 * tier, and spawns the entity carrying them; health is deducted and the cast sound played only
 * after the spawn succeeds. A slash takes sector candidates nearest first. For each one it traces
 * toward the target's centre for a real solid block, stepping through shield and dome barrier
 * blocks, and asks a per-slash SlashBarrierContext for the nearest barrier so each personal shell
 * or dome core is charged at most once. Unblocked targets go to applyTarget, which hits a water
 * prison, lets a personal shield absorb the hit, or damages the target directly; the class keeps
 * no mutable static state.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side casting, target selection and slash resolution for the Blood
 * Demon Blade Art.
 *
 * <p>A cast spends health and spawns the art entity, which then calls
 * {@link #resolveSlash} once per slash. The third slash (index 2) deals ×1.5
 * damage and knocks hit targets outward horizontally. The fourth slash
 * (index 3) may apply a higher bleeding level depending on the held blade's
 * tier. Bleeding is only applied when the target actually lost health.</p>
 */
public final class BloodDemonBladeArtHandler {
    /**
     * Unscaled damage from the spell definition; cast scales it per caster and stores the result
     * on the entity, so later slashes never recompute it.
     */
    public static final float BASE_DAMAGE = Spell.BLOOD_DEMON_BLADE_ART.damage();
    /**
     * Base cost handed to BloodPathModifierHelper for both healthCost and minimumHealthExclusive,
     * so the health actually spent can differ from this value.
     */
    public static final float BLOOD_COST = 6.0F;
    /**
     * Horizontal reach in blocks, used both for the search box and the squared check in
     * isInsideSector (12 × 12 = 144).
     */
    public static final double RANGE = 12.0;
    /**
     * Largest allowed gap between a target's centre height and the anchor height, used for the box
     * half-height and the sector test.
     */
    public static final double MAX_VERTICAL_DELTA = 3.0;
    /** Cosine of the 60 degree half-angle: a 120 degree sector. */
    public static final double SECTOR_MIN_DOT = 0.5;
    /** Multiplier applied to the scaled base damage on the third slash. */
    public static final float THIRD_SLASH_MULTIPLIER = 1.5F;
    /**
     * Bleeding level for slashes 0 to 2, and the floor for slash 3.
     */
    public static final int BASE_BLEEDING_LEVEL = 3;

    /**
     * Tolerance for comparing segment fractions and the sector dot product, and the smallest axis
     * delta positiveExitFraction treats as movement.
     */
    private static final double CONTACT_EPSILON = 0.000001;
    /**
     * Loosens the range and vertical limits slightly so a target exactly on the boundary still
     * counts.
     */
    private static final double RANGE_EPSILON = 0.0000001;
    /**
     * Distance the ray is nudged along its direction before and after crossing a barrier block, so
     * the next clip starts past that block.
     */
    private static final double RAY_ADVANCE_EPSILON = 0.0001;
    /**
     * The skip loop runs at most 65 clips (indices 0 through 64); after that firstSolidBlock
     * reports no solid block.
     */
    private static final int MAX_BARRIER_BLOCK_SKIPS = 64;
    /** Fixed horizontal knockback applied by the third slash only. */
    private static final double THIRD_SLASH_KNOCKBACK = 0.9;

    /**
     * Static-only holder; never instantiated.
     */
    private BloodDemonBladeArtHandler() {
    }

    /** Casts in the direction the player is looking. */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        // A null caster yields a null direction, and preflight then reports INVALID_CASTER.
        return cast(caster, caster == null ? null : caster.m_20154_());
    }

    /** NPC casts require a valid target inside the slash sector. */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster,
                                     @Nullable LivingEntity target) {
        // Points from caster centre to target centre and keeps its vertical part;
        // horizontalDirection and resolveCastDirection flatten it later.
        Vec3 direction = caster == null || target == null
                ? null
                : centerOf(target).m_82546_(centerOf(caster));
        // Caster problems are reported ahead of target problems; with a valid caster but null
        // target, preflight falls back to the yaw direction and succeeds, so the check below
        // returns INVALID_TARGET.
        FailureReason failure = preflight(caster, direction);
        if (failure != FailureReason.SUCCESS) {
            return CastResult.failure(failure);
        }
        // A target straight above or below gives a null flattened direction, which isInsideSector
        // rejects, so the cast fails with INVALID_TARGET.
        if (target == null
                || !isCombatValidTarget(caster, target)
                || !isInsideSector(centerOf(caster), horizontalDirection(direction), target)) {
            return CastResult.failure(FailureReason.INVALID_TARGET);
        }
        // cast repeats preflight itself; the direction passed here is non-null.
        return cast(caster, direction);
    }

    /**
     * Runs only the preflight checks, so true does not promise that cast succeeds: INVALID_DAMAGE
     * or SPAWN_REJECTED can still follow.
     */
    public static boolean canCast(@Nullable LivingEntity caster) {
        return preflight(caster, caster == null ? null : caster.m_20154_()) == FailureReason.SUCCESS;
    }

    /**
     * Same checks as castNpc as a boolean, except target validity is tested before preflight.
     */
    public static boolean canCastAtTarget(@Nullable WanderingCultivatorEntity caster,
                                           @Nullable LivingEntity target) {
        if (caster == null || target == null || !isCombatValidTarget(caster, target)) {
            return false;
        }
        Vec3 direction = centerOf(target).m_82546_(centerOf(caster));
        return preflight(caster, direction) == FailureReason.SUCCESS
                && isInsideSector(centerOf(caster), horizontalDirection(direction), target);
    }

    /**
     * Ordered so nothing is spent until the entity is in the world: validate, resolve direction
     * and damage, create and spawn, then charge health and play sound.
     */
    public static CastResult cast(@Nullable LivingEntity caster, @Nullable Vec3 requestedDirection) {
        FailureReason preflight = preflight(caster, requestedDirection);
        if (preflight != FailureReason.SUCCESS || caster == null) {
            return CastResult.failure(preflight);
        }

        // preflight has already confirmed the caster's level is a ServerLevel, so this cast holds.
        ServerLevel level = (ServerLevel) caster.m_9236_();
        // The requested direction flattened, or the caster's yaw when that is null or vertical.
        Vec3 direction = resolveCastDirection(caster, requestedDirection);
        if (direction == null) {
            return CastResult.failure(FailureReason.INVALID_DIRECTION);
        }
        BloodPathModifierHelper.HeldBlade bestBlade =
                BloodPathModifierHelper.strongestHeldBlade(caster);
        // Ordinal of the strongest held blade's tier, or -1 with no blade; -1 leaves slash 3 at
        // level max(3, 0) = 3 and makes CastResult.fourthSlash false.
        int bladeTier = bestBlade == null ? -1 : bestBlade.item().tier().ordinal();
        // Resolve the base damage before spending health or creating the
        // entity. All slashes share this value; the third slash multiplies it.
        float scaledBaseDamage = SpellScalingHelper.scaledDamageFloat(
                caster, Spell.BLOOD_DEMON_BLADE_ART, BASE_DAMAGE);
        // Rejects NaN, infinities, zero and negatives before any entity exists.
        if (!Float.isFinite(scaledBaseDamage) || scaledBaseDamage <= 0.0F) {
            return CastResult.failure(FailureReason.INVALID_DAMAGE);
        }

        // Creation through the registered entity type can return null, treated as a rejected
        // spawn.
        BloodDemonBladeArtEntity art = ModEntities.BLOOD_DEMON_BLADE_ART.get().m_20615_(level);
        if (art == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        Vec3 anchor = centerOf(caster);
        // Seed drawn from the caster's random source; nonZeroSeed keeps it from being zero.
        int visualSeed = nonZeroSeed(caster.m_217043_().m_188502_());
        // Configured before being added to the level, so the stored damage and tier that
        // resolveSlash reads are in place when the entity starts running.
        art.configure(caster, anchor, direction, visualSeed, scaledBaseDamage, bladeTier);
        boolean spawned;
        // Any exception from spawning is rethrown after the entity is discarded.
        try {
            spawned = level.m_7967_(art);
        } catch (RuntimeException spawnFailure) {
            // Do not leave a half-spawned art entity behind.
            art.discardImmediately();
            throw spawnFailure;
        }
        // A refused spawn discards the entity and returns before health is charged, so a failed
        // cast costs nothing.
        if (!spawned) {
            art.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }

        // Health is charged only now; with 20 health and a cost of 6 the caster drops to 14.
        // preflight ensured health was strictly above the minimum.
        caster.m_21153_(caster.m_21223_() - healthCost(caster));
        playCastSound(level, caster, anchor);
        // fourthSlash is true whenever any blade was held (tier ordinal 0 or more).
        return new CastResult(true, FailureReason.SUCCESS, art, scaledBaseDamage, bladeTier >= 0,
                bladeTier);
    }

    /**
     * Checks run in a fixed order and the first failure is returned: caster validity, soul state,
     * control locks, health threshold, then direction.
     */
    private static FailureReason preflight(@Nullable LivingEntity caster,
                                           @Nullable Vec3 requestedDirection) {
        if (caster == null
                || !caster.m_6084_()
                || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.INVALID_CASTER;
        }
        // The caster is tested against itself; failing this gives SOUL_SEPARATED rather than
        // INVALID_CASTER.
        if (!SoulStateHandler.canOrdinaryAffect(caster, caster)) {
            return FailureReason.SOUL_SEPARATED;
        }
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)
                || IceShellRestraintHandler.isRestrained(caster)) {
            return FailureReason.CASTER_LOCKED;
        }
        // Health must be strictly greater than the threshold; equal health fails.
        if (caster.m_21223_() <= minimumHealthExclusive(caster)) {
            return FailureReason.INSUFFICIENT_HEALTH;
        }
        // Only fails when both the requested direction and the yaw fallback give no horizontal
        // vector.
        if (resolveCastDirection(caster, requestedDirection) == null) {
            return FailureReason.INVALID_DIRECTION;
        }
        return FailureReason.SUCCESS;
    }

    /**
     * The health a cast will subtract, from the shared blood-path cost rules.
     */
    public static float healthCost(@Nullable LivingEntity caster) {
        return BloodPathModifierHelper.healthCost(
                caster, Spell.BLOOD_DEMON_BLADE_ART, BLOOD_COST);
    }

    /**
     * Health at or below this value blocks casting in preflight.
     */
    public static float minimumHealthExclusive(@Nullable LivingEntity caster) {
        return BloodPathModifierHelper.minimumHealthExclusive(
                caster, Spell.BLOOD_DEMON_BLADE_ART, BLOOD_COST);
    }

    /**
     * Executes one slash. The {@code slashIndex == nextSlashIndex} guard
     * rejects out-of-order or duplicate calls.
     */
    public static SlashResult resolveSlash(ServerLevel level,
                                           BloodDemonBladeArtEntity art,
                                           LivingEntity owner,
                                           int slashIndex) {
        // Any mismatch returns EMPTY with every count zero and nothing hit: wrong level, dead or
        // removed owner, or an index other than the entity's next index or outside
        // 0..slashCount-1.
        if (level == null || art == null || owner == null
                || art.m_9236_() != level
                || owner.m_9236_() != level
                || owner.m_213877_()
                || !owner.m_6084_()
                || slashIndex != art.nextSlashIndex()
                || slashIndex < 0
                || slashIndex >= art.slashCount()) {
            return SlashResult.EMPTY;
        }

        // Use the base damage and blade tier stored on the entity at cast time.
        float damage = damageForSlash(art.scaledBaseDamage(), slashIndex);
        final int bleedingLevel = bleedingLevelForSlash(art, slashIndex);
        // The slash sound plays even when no candidate is found.
        playSlashSound(level, owner, art.anchor(), slashIndex);

        // Nearest first, so barriers in front of nearer targets are charged and recorded before
        // farther targets are checked.
        List<LivingEntity> candidates = selectCandidates(level, art, owner);
        // New for each slash, so dome charges and shell settlements from earlier slashes do not
        // carry over.
        SlashBarrierContext barriers = new SlashBarrierContext();
        // Drops repeated UUIDs so one entity is resolved at most once per slash.
        Set<UUID> resolvedThisSlash = new LinkedHashSet<>();
        int attempted = 0;
        int hurt = 0;
        int shieldIntercepts = 0;
        int domeStops = 0;
        int solidStops = 0;

        for (LivingEntity target : candidates) {
            if (!resolvedThisSlash.add(target.m_20148_())) {
                continue;
            }
            if (barriers.settledShell(target.m_20148_())) {
                // This target's personal shell already absorbed this slash.
                shieldIntercepts++;
                continue;
            }
            // The target's centre is the end point for both the block trace and the barrier query.
            Vec3 contact = centerOf(target);
            BlockHitResult solid = firstSolidBlock(level, art.anchor(), contact, owner);
            SectProtectionDomeHandler.BarrierHit barrier =
                    barriers.select(level, owner, art.anchor(), contact);
            // The solid block wins when it lies on the segment no farther than the barrier; with a
            // block at fraction 0.4 and a dome at 0.6, the block wins.
            if (solidContactWins(art.anchor(), contact, solid, barrier)) {
                if (isSelectedDomeShell(level, solid, barrier)) {
                    // The solid block is the selected dome's shell. Each dome
                    // core is charged at most once per slash.
                    if (barriers.blocks(level, art, barrier, damage)) {
                        domeStops++;
                        continue;
                    }
                }
                // Reached when the block is not the selected dome's shell or the dome did not
                // accept the charge; either way the target is unreachable.
                solidStops++;
                continue;
            }
            // The barrier must lie on the anchor-to-centre segment, and blocks() returns true both
            // when it charges now and when the same shell or core was charged earlier in this
            // slash.
            if (barrier != null
                    && barrier.fraction() <= 1.0 + CONTACT_EPSILON
                    && barriers.blocks(level, art, barrier, damage)) {
                if (barrier.isPersonalShield()) {
                    shieldIntercepts++;
                } else {
                    // A blocked target does not stop the slash from reaching
                    // the remaining candidates.
                    domeStops++;
                }
                continue;
            }
            // Only targets with no nearer solid block and no accepting barrier get here.
            TargetResolution targetResolution = applyTarget(
                    level, art, owner, target, contact, damage, bleedingLevel, slashIndex);
            if (targetResolution.attempted()) {
                attempted++;
            }
            if (targetResolution.hurtAccepted()) {
                hurt++;
            }
            // Recording the target's UUID lets blocks() treat a later ray that meets a shell with
            // this owner id as already absorbed, since both use the same set.
            if (targetResolution.shieldIntercepted()) {
                shieldIntercepts++;
                barriers.markSettled(target.m_20148_());
            }
        }
        // candidateCount includes candidates skipped by blocks, shields and duplicates, so it can
        // exceed the other counts combined.
        return new SlashResult(candidates.size(), attempted, hurt, shieldIntercepts,
                domeStops, solidStops);
    }

    /**
     * Gathers living targets around the anchor that pass the combat and sector tests, sorted by
     * horizontal distance and then by an integer key from each entity so equal distances sort the
     * same way every time.
     */
    private static List<LivingEntity> selectCandidates(ServerLevel level,
                                                       BloodDemonBladeArtEntity art,
                                                       LivingEntity owner) {
        Vec3 origin = art.anchor();
        Vec3 direction = art.direction();
        // A box reaching 12 blocks horizontally and 3 vertically from the anchor; the predicate
        // then applies the exact centre-based test.
        AABB search = new AABB(origin, origin).m_82377_(RANGE, MAX_VERTICAL_DELTA, RANGE);
        List<LivingEntity> targets = level.m_6443_(
                LivingEntity.class,
                search,
                entity -> isCombatValidTarget(owner, entity) && isInsideSector(origin, direction, entity));
        targets.sort(Comparator.comparingDouble(
                        (LivingEntity entity) -> horizontalDistanceSqr(origin, centerOf(entity)))
                .thenComparingInt(Entity::m_19879_));
        return targets;
    }

    /**
     * Expects a unit horizontal direction such as horizontalDirection returns. At 5 blocks and 45
     * degrees off axis the dot is about 0.707, inside; at 70 degrees it is about 0.342, outside.
     */
    private static boolean isInsideSector(Vec3 oldOrigin, @Nullable Vec3 direction,
                                           LivingEntity target) {
        if (oldOrigin == null || direction == null || target == null) {
            return false;
        }
        Vec3 targetCenter = centerOf(target);
        // Vertical limit on centres: a target centred 3.5 blocks above the anchor fails.
        if (Math.abs(targetCenter.f_82480_ - oldOrigin.f_82480_) > MAX_VERTICAL_DELTA + RANGE_EPSILON) {
            return false;
        }
        Vec3 horizontal = new Vec3(
                targetCenter.f_82479_ - oldOrigin.f_82479_,
                0.0,
                targetCenter.f_82481_ - oldOrigin.f_82481_);
        double distanceSqr = horizontal.m_82556_();
        // Compares squared horizontal distance with 144 plus a tiny tolerance, avoiding a square
        // root for out-of-range targets.
        if (distanceSqr > RANGE * RANGE + RANGE_EPSILON) {
            return false;
        }
        // A target centred on the anchor horizontally has no bearing and counts as inside whatever
        // the direction.
        if (distanceSqr <= 0.000000000001) {
            return true;
        }
        Vec3 unit = horizontal.m_82490_(1.0 / Math.sqrt(distanceSqr));
        return unit.m_82526_(direction) >= SECTOR_MIN_DOT - CONTACT_EPSILON;
    }

    /**
     * Shared by NPC casting and candidate selection: a different, living, present entity in the
     * caster's level that passes two further entity flags, then the prison, stasis, soul-state and
     * sect checks.
     */
    private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
        boolean basicTarget = caster != null
                && target != null
                && target != caster
                && target.m_9236_() == caster.m_9236_()
                && target.m_6084_()
                && !target.m_213877_()
                && !target.m_5833_()
                && target.m_6087_();
        if (!basicTarget) {
            return false;
        }

        // An imprisoned target is always hit through its water prison, so the
        // stasis, soul state and sect checks below do not apply to it.
        if (target.m_9236_() instanceof ServerLevel level
                && WaterPrisonHandler.findActivePrison(level, target) != null) {
            return true;
        }
        return !TimeStasisHandler.isEntityStopped(target)
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    /**
     * Resolves one target and reports attempted, hurt accepted and shield intercepted. Branches in
     * order: an active water prison takes the hit, a sect refusal gives REJECTED, a personal
     * shield gives SHIELDED, otherwise the target is damaged directly.
     */
    private static TargetResolution applyTarget(ServerLevel level,
                                                BloodDemonBladeArtEntity art,
                                                LivingEntity owner,
                                                LivingEntity target,
                                                Vec3 contact,
                                                float damage,
                                                int bleedingLevel,
                                                int slashIndex) {
        final float actualLoss;
        final boolean accepted;

        // The prison takes the hit; the target's health, bleeding and
        // knockback are left untouched.
        WaterPrisonEntity prison = WaterPrisonHandler.findActivePrison(level, target);
        // The prison branch counts as attempted and skips the sect and shield checks below.
        if (prison != null) {
            accepted = prison.m_6469_(
                    SpellDamageSourceHelper.indirectSpell(art, owner),
                    damage);
            return new TargetResolution(true, accepted, false);
        }
        // A refusal here counts as neither attempted nor hurt.
        if (!SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
            return TargetResolution.REJECTED;
        }
        // A personal spirit shield absorbs the hit: no health loss, no bleeding.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(
                target, contact, damage, art, null,
                SpellDamageSourceHelper.indirectSpell(art, owner))) {
            // Not attempted but intercepted, so resolveSlash counts it and marks the target
            // settled.
            return TargetResolution.SHIELDED;
        }
        // Health is read before the hit so the real loss is measured, which can differ from the
        // damage passed in.
        float beforeHealth = target.m_21223_();
        // Clear invulnerability frames so every slash can land; restore them
        // if the hit was rejected.
        int previousHurtTime = target.f_19802_;
        target.f_19802_ = 0;
        accepted = target.m_6469_(
                SpellDamageSourceHelper.indirectSpell(art, owner),
                damage);
        if (!accepted) {
            target.f_19802_ = previousHurtTime;
        }
        // Clamped at zero: health 20 that drops to 14 after a 12-damage hit gives a loss of 6 and
        // bleeding; a hit that removes nothing skips bleeding and knockback.
        actualLoss = Math.max(0.0F, beforeHealth - target.m_21223_());
        if (accepted && actualLoss > 0.0F) {
            // Bleeding and knockback only follow real health loss.
            BleedingHelper.apply(target, owner, Spell.BLOOD_DEMON_BLADE_ART, bleedingLevel);
            // Only the third slash knocks back, and only after real health loss.
            if (slashIndex == 2) {
                knockAwayFrom(owner, target, art.anchor());
            }
        }
        return new TargetResolution(true, accepted, false);
    }

    /**
     * Pushes the target horizontally away from the anchor unless it is immune to forced movement;
     * a target directly above the anchor gets no push.
     */
    private static void knockAwayFrom(@Nullable LivingEntity owner,
                                      LivingEntity target,
                                      Vec3 origin) {
        if (DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner)) {
            return;
        }
        // Uses the target's position rather than its centre; only x and z matter, and those are
        // the same for both.
        Vec3 outward = new Vec3(target.m_20185_() - origin.f_82479_, 0.0, target.m_20189_() - origin.f_82481_);
        if (outward.m_82556_() < 0.000000000001) {
            return;
        }
        outward = outward.m_82541_();
        // Knockback pushes away from the given direction, so pass the negated
        // outward vector; mark the target so the new velocity is synced.
        target.m_147240_(THIRD_SLASH_KNOCKBACK, -outward.f_82479_, -outward.f_82481_);
        target.f_19864_ = true;
    }

    /**
     * The third slash (index 2) deals {@link #THIRD_SLASH_MULTIPLIER} times the
     * scaled base damage. Non-finite or negative bases are treated as zero.
     */
    public static float damageForSlash(float scaledBaseDamage, int slashIndex) {
        // NaN or infinity become 0 and -3 becomes 0, so no slash ever deals negative damage.
        float safe = Float.isFinite(scaledBaseDamage) ? Math.max(0.0F, scaledBaseDamage) : 0.0F;
        return slashIndex == 2 ? safe * THIRD_SLASH_MULTIPLIER : safe;
    }

    /** Level 3; the fourth slash (index 3) uses blade tier + 1 when that is higher. */
    public static int bleedingLevelForSlash(BloodDemonBladeArtEntity art, int slashIndex) {
        // Example: a blade tier ordinal of 4 gives slash 3 level 5; ordinal 1 gives max(3, 2) = 3;
        // no blade (-1) gives 3.
        if (art == null || slashIndex != 3) {
            return BASE_BLEEDING_LEVEL;
        }
        return Math.max(BASE_BLEEDING_LEVEL, art.bladeTierOrdinal() + 1);
    }

    /**
     * Returns the first non-barrier block the ray meets between start and end, or null if there is
     * none, the segment has no length, or the skip limit runs out.
     */
    @Nullable
    private static BlockHitResult firstSolidBlock(ServerLevel level, Vec3 start, Vec3 end,
                                                   LivingEntity caster) {
        Vec3 rayStart = start;
        Vec3 advance = safeDirection(end.m_82546_(start));
        if (advance == null) {
            return null;
        }
        for (int i = 0; i <= MAX_BARRIER_BLOCK_SKIPS; i++) {
            // Shield and dome barrier blocks are handled separately, so step
            // through them to find any real solid block behind.
            BlockHitResult hit = level.m_45547_(new ClipContext(rayStart, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            // Nothing blocks the rest of the segment.
            if (hit.m_6662_() == HitResult.Type.MISS) {
                return null;
            }
            if (!isTransientBarrierBlock(level, hit.m_82425_())) {
                return hit;
            }
            Vec3 next = advancePastBarrierBlock(hit, end, advance);
            // Stops once the next start is no closer to the end than the end is to the start, so
            // the loop cannot run past the target.
            if (next == null || start.m_82557_(next) >= start.m_82557_(end)) {
                // No further progress toward the end point.
                return null;
            }
            rayStart = next;
        }
        return null;
    }

    /**
     * True for the two barrier block types that are resolved through barrier logic instead of as
     * solid walls.
     */
    private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        return block instanceof PersonalSpiritShieldBarrierBlock
                || block instanceof SectProtectionBarrierBlock;
    }

    /**
     * Steps just inside the hit block, finds the fraction of the remaining travel at which the ray
     * leaves that unit cube, and nudges past it. Example: starting at x 10.0001 in block x 10 with
     * +5 x travel, the x exit is (11 - 10.0001) / 5 ≈ 0.2.
     */
    @Nullable
    private static Vec3 advancePastBarrierBlock(BlockHitResult hit, Vec3 end, Vec3 direction) {
        Vec3 inside = hit.m_82450_().m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
        Vec3 travel = end.m_82546_(inside);
        // The end point is already reached, so nothing lies beyond.
        if (travel.m_82556_() < 0.00000001) {
            return null;
        }
        BlockPos pos = hit.m_82425_();
        double exit = 1.0;
        // The smallest exit over the three axes is where the ray first leaves the cube; the
        // starting 1.0 caps it at the end point.
        exit = Math.min(exit, positiveExitFraction(inside.f_82479_, travel.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0));
        exit = Math.min(exit, positiveExitFraction(inside.f_82480_, travel.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0));
        exit = Math.min(exit, positiveExitFraction(inside.f_82481_, travel.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0));
        if (!Double.isFinite(exit) || exit < 0.0 || exit > 1.0) {
            return null;
        }
        return inside.m_82549_(travel.m_82490_(exit)).m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
    }

    /**
     * Parameter at which one axis leaves [min, maxExclusive]; near-zero movement returns infinity
     * so that axis never limits the exit, and a negative result is clamped to 0.
     */
    private static double positiveExitFraction(double start, double delta,
                                               double min, double maxExclusive) {
        if (delta > CONTACT_EPSILON) {
            return Math.max(0.0, (maxExclusive - start) / delta);
        }
        if (delta < -CONTACT_EPSILON) {
            return Math.max(0.0, (min - start) / delta);
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Ties within the tolerance go to the solid block.
     */
    private static boolean solidContactWins(Vec3 start, Vec3 end,
                                            @Nullable BlockHitResult solid,
                                            @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        if (solid == null) {
            return false;
        }
        double solidFraction = segmentFraction(start, end, solid.m_82450_());
        // With no barrier the block wins whenever it lies on the segment.
        double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
        return solidFraction <= 1.0 + CONTACT_EPSILON
                && solidFraction <= barrierFraction + CONTACT_EPSILON;
    }

    /**
     * True when the solid block belongs to the chosen dome's shell, either by the dome's own shell
     * record or by the dome that owns the shell at that position.
     */
    private static boolean isSelectedDomeShell(ServerLevel level, BlockHitResult solid,
                                                @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        if (solid == null || barrier == null || barrier.isPersonalShield()
                || barrier.dome() == null) {
            return false;
        }
        return barrier.dome().isProtectedShellBlock(solid.m_82425_().m_121878_())
                || SectProtectionDomeHandler.domeOwningProtectedShell(
                        level, solid.m_82425_()) == barrier.dome();
    }

    /**
     * Projects point onto the segment and clamps to 0..1; start (0,0,0), end (10,0,0) and point
     * (4,1,0) give 0.4. A zero-length segment gives 0.
     */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        if (lengthSqr < 0.000000000001) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, point.m_82546_(start).m_82526_(segment) / lengthSqr));
    }

    /**
     * Per-slash record of personal shells that already absorbed the slash and
     * of dome cores already charged, so each is charged at most once.
     */
    private static final class SlashBarrierContext {
        /**
         * First snapshot of each dome core seen this slash, keyed by core position and kept in
         * insertion order.
         */
        private final Map<BlockPos, SectProtectionDomeHandler.DomeBarrierSnapshot> domeSnapshots =
                new LinkedHashMap<>();
        /**
         * Dome cores already charged this slash.
         */
        private final Set<BlockPos> consumedDomeCores = new LinkedHashSet<>();
        /**
         * Holds target UUIDs from resolveSlash and shield owner ids from blocks(), looked up the
         * same way.
         */
        private final Set<UUID> settledShellOwners = new LinkedHashSet<>();

        boolean settledShell(UUID shellOwner) {
            return shellOwner != null && settledShellOwners.contains(shellOwner);
        }

        void markSettled(UUID shellOwner) {
            if (shellOwner != null) {
                settledShellOwners.add(shellOwner);
            }
        }

        /**
         * Prefers a snapshot from earlier in this slash only when strictly nearer than the live
         * barrier: retained 0.3 against live 0.5 picks the snapshot, while equal fractions pick
         * the live one.
         */
        @Nullable
        SectProtectionDomeHandler.BarrierHit select(ServerLevel level,
                                                     LivingEntity caster,
                                                     Vec3 start,
                                                     Vec3 end) {
            SectProtectionDomeHandler.BarrierHit live = SectProtectionDomeHandler.findSpellBarrier(
                    level, caster, start, end);
            SectProtectionDomeHandler.BarrierHit retained =
                    SectProtectionDomeHandler.findSnapshotSpellDomeBarrier(domeSnapshots.values(), start, end);
            // Use a dome snapshot taken earlier in this slash only when it is
            // strictly nearer than the live barrier.
            if (retained != null && (live == null || retained.fraction() < live.fraction() - CONTACT_EPSILON)) {
                return retained;
            }
            return live;
        }

        /**
         * Returns true if the barrier stops the slash. Personal shells and dome cores are charged
         * at most once per slash and later hits on them return true at no cost; soldier shields
         * are charged on every call.
         */
        boolean blocks(ServerLevel level,
                       BloodDemonBladeArtEntity art,
                       @Nullable SectProtectionDomeHandler.BarrierHit barrier,
                       float damage) {
            if (barrier == null) {
                return false;
            }
            if (barrier.isPersonalShield()) {
                java.util.UUID shellOwner = barrier.personalShieldHit() == null
                        ? null : barrier.personalShieldHit().shieldOwnerId();
                if (settledShell(shellOwner)) {
                    return true;
                }
                boolean consumed = SectProtectionDomeHandler.consumeSpellBarrierHit(
                        level, barrier, damage, art);
                if (consumed) {
                    markSettled(shellOwner);
                }
                return consumed;
            }
            if (barrier.soldierShieldHit() != null) {
                return SectProtectionDomeHandler.consumeSpellBarrierHit(
                        level, barrier, damage, art);
            }
            if (barrier.dome() == null) {
                return false;
            }
            // The dome's position, used as the key for snapshots and charged cores.
            BlockPos core = barrier.dome().m_58899_().m_7949_();
            SectProtectionDomeHandler.DomeBarrierSnapshot snapshot =
                    SectProtectionDomeHandler.snapshotSpellDomeBarrier(barrier);
            if (snapshot != null) {
                // The snapshot is stored before the charge check, so select() can return it for
                // later targets even if this charge fails.
                domeSnapshots.putIfAbsent(core, snapshot);
            }
            // Already charged this slash: the dome still blocks but is not charged again.
            if (consumedDomeCores.contains(core)) {
                return true;
            }
            if (!SectProtectionDomeHandler.consumeSpellBarrierHit(
                    level, barrier, damage, art)) {
                return false;
            }
            consumedDomeCores.add(core);
            return true;
        }
    }

    /**
     * Drops y and normalises, so (3, 5, 4) becomes (0.6, 0, 0.8); non-finite or vertical input
     * gives null.
     */
    @Nullable
    private static Vec3 horizontalDirection(@Nullable Vec3 value) {
        if (value == null
                || !Double.isFinite(value.f_82479_)
                || !Double.isFinite(value.f_82480_)
                || !Double.isFinite(value.f_82481_)) {
            return null;
        }
        Vec3 horizontal = new Vec3(value.f_82479_, 0.0, value.f_82481_);
        return horizontal.m_82556_() < 0.000000000001 ? null : horizontal.m_82541_();
    }

    /**
     * Falls back to a facing vector built from the caster's yaw: yaw 0 gives (0, 0, 1) and yaw 90
     * gives (-1, 0, 0).
     */
    @Nullable
    private static Vec3 resolveCastDirection(@Nullable LivingEntity caster,
                                             @Nullable Vec3 requestedDirection) {
        Vec3 requested = horizontalDirection(requestedDirection);
        if (requested == null && caster != null) {
            double yaw = Math.toRadians(caster.m_146908_());
            requested = horizontalDirection(new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)));
        }
        return requested;
    }

    /**
     * Like horizontalDirection but keeps the vertical part, for the 3D ray step in
     * firstSolidBlock.
     */
    @Nullable
    private static Vec3 safeDirection(@Nullable Vec3 value) {
        if (value == null
                || !Double.isFinite(value.f_82479_)
                || !Double.isFinite(value.f_82480_)
                || !Double.isFinite(value.f_82481_)
                || value.m_82556_() < 0.000000000001) {
            return null;
        }
        return value.m_82541_();
    }

    /**
     * Half the entity's height above its position; this is the point used for targeting, sector
     * tests and rays.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.5, 0.0);
    }

    /**
     * Ignores height; used only to sort candidates.
     */
    private static double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double dx = first.f_82479_ - second.f_82479_;
        double dz = first.f_82481_ - second.f_82481_;
        return dx * dx + dz * dz;
    }

    private static int nonZeroSeed(int seed) {
        // Replace a zero visual seed with a fixed non-zero one.
        return seed == 0 ? 0x4244_4D42 : seed;
    }

    /**
     * Two cast sounds at the anchor, in the player category for players and the hostile category
     * for anything else.
     */
    private static void playCastSound(ServerLevel level, LivingEntity caster, Vec3 center) {
        SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12558_, source, 0.65F, 0.62F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12317_, source, 0.85F, 0.72F);
    }

    /**
     * Louder for slashes 2 and up, which also add a third sound; the second sound's pitch is 0.7 +
     * 0.12 × index, so index 3 gives 1.06. The clamped index keeps out-of-range values within the
     * pitch table.
     */
    private static void playSlashSound(ServerLevel level, LivingEntity caster, Vec3 anchor,
                                       int slashIndex) {
        float[] pitches = {0.82F, 0.98F, 0.66F, 0.55F};
        SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        int safeIndex = Math.max(0, Math.min(pitches.length - 1, slashIndex));
        level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                SoundEvents.f_12317_, source, slashIndex >= 2 ? 1.25F : 0.95F,
                pitches[safeIndex]);
        level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                SoundEvents.f_12208_.m_203334_(), source,
                slashIndex >= 2 ? 1.15F : 0.82F, 0.7F + safeIndex * 0.12F);
        if (slashIndex >= 2) {
            level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                    SoundEvents.f_12555_, source, 0.48F, slashIndex == 2 ? 0.74F : 0.58F);
        }
    }

    /**
     * REJECTED counts nothing; SHIELDED counts only an interception.
     */
    private record TargetResolution(boolean attempted,
                                    boolean hurtAccepted,
                                    boolean shieldIntercepted) {
        private static final TargetResolution REJECTED = new TargetResolution(false, false, false);
        private static final TargetResolution SHIELDED = new TargetResolution(false, false, true);
    }

    /**
     * SUCCESS is included so preflight can return a single value for every outcome.
     */
    public enum FailureReason {
        SUCCESS,
        INVALID_CASTER,
        INVALID_TARGET,
        CASTER_LOCKED,
        SOUL_SEPARATED,
        INSUFFICIENT_HEALTH,
        INVALID_DIRECTION,
        INVALID_DAMAGE,
        SPAWN_REJECTED
    }

    /**
     * A null reason becomes SPAWN_REJECTED, so reason is never null.
     */
    public record CastResult(boolean success,
                             FailureReason reason,
                             @Nullable BloodDemonBladeArtEntity entity,
                             float scaledBaseDamage,
                             boolean fourthSlash,
                             int bladeTierOrdinal) {
        public CastResult {
            reason = reason == null ? FailureReason.SPAWN_REJECTED : reason;
        }

        /**
         * A failure has no entity, zero damage, no fourth-slash flag and tier -1.
         */
        public static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, 0.0F, false, -1);
        }

        /**
         * Null on every failure result.
         */
        @Nullable
        public BloodDemonBladeArtEntity entity() {
            return entity;
        }
    }

    /**
     * Counts are clamped at zero, so a negative argument is stored as 0.
     */
    public record SlashResult(int candidateCount,
                              int attemptedCount,
                              int hurtCount,
                              int shieldInterceptCount,
                              int domeStopCount,
                              int solidStopCount) {
        public static final SlashResult EMPTY = new SlashResult(0, 0, 0, 0, 0, 0);

        public SlashResult {
            candidateCount = Math.max(0, candidateCount);
            attemptedCount = Math.max(0, attemptedCount);
            hurtCount = Math.max(0, hurtCount);
            shieldInterceptCount = Math.max(0, shieldInterceptCount);
            domeStopCount = Math.max(0, domeStopCount);
            solidStopCount = Math.max(0, solidStopCount);
        }
    }
}
