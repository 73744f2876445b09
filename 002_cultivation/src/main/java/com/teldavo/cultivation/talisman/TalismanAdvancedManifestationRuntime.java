/*
 * Turns one compiled advanced talisman operation into its effect in a server level, either by
 * spawning a configured entity or by handing off to an event handler's talisman cast. execute
 * first validates its inputs and settles on a target, then dispatches on the manifestation type to
 * one spawn method. The spawn methods share helpers that scale damage, speed, area, range and size
 * from the operation's evolution bundle, and helpers that ground anchor points and check chunk
 * loading. Every path returns true only when the effect was actually placed or the handler
 * reported success, so a false result means nothing took effect.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.SurgingWaveGrounding;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.GlacialWallHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.event.VerdantBindHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only holder, not instantiable, because of the private constructor. Each spawn method
 * reads the evolution bundle but never changes it, and ends in add or a handler's success flag.
 */
final class TalismanAdvancedManifestationRuntime {

    /**
     * Cap on how many sorted fallback candidates are checked for a loaded chunk before giving up.
     */
    private static final int MAX_FALLBACK_CANDIDATES = 64;

    /**
     * Half-width of the cube searched around the origin for a fallback target, so the box spans 24
     * blocks on each axis.
     */
    private static final double FALLBACK_TARGET_RADIUS = 12.0D;

    private TalismanAdvancedManifestationRuntime() {
    }

    /**
     * Returns false on any invalid input, illegal target or failed spawn, so callers can treat
     * false as "nothing happened". hadContextTarget tells whether the caller supplied a target,
     * even one that later fails the checks. originIsTriggerFocus makes placement-style effects use
     * origin as is instead of projecting forward from it.
     */
    static boolean execute(ServerLevel level, LivingEntity caster,
                           @Nullable LivingEntity contextTarget, boolean hadContextTarget,
                           boolean originIsTriggerFocus, TalismanUseMode useMode,
                           Vec3 origin, Vec3 direction,
                           CompiledTalismanOperation.Advanced operation,
                           TalismanExecutionSource source) {
        // Fails early on nulls, a dead caster, or non-finite origin or direction, so that no
        // helper below has to guard against these.
        if (level == null || caster == null || !caster.m_6084_() || operation == null
                || useMode == null || source == null || !TalismanExecutor.finite(origin)
                || !TalismanExecutor.finite(direction)) return false;
        TalismanEvolutionBundle modifiers = operation.modifiers();
        // A supplied target is kept only if it passes both the legality checks and an unobstructed
        // ray from origin to its centre; otherwise it is dropped to null.
        LivingEntity target = legalVisibleTarget(level, caster, contextTarget, origin)
                ? contextTarget : null;
        // If the caller named a target and it was rejected, target-bound types and anything
        // carrying RELOCATE fail outright instead of silently retargeting.
        if (hadContextTarget && target == null && (requiresTarget(operation.type())
                || modifiers.has(TalismanEvolutionType.RELOCATE))) return false;
        // A fallback search runs only when no target was supplied, the use mode isn't ACTIVE, and
        // the type needs a target. For example, a WATER_PRISON in a non-active mode with no
        // context target picks the nearest legal visible entity within 12 blocks.
        if (target == null && !hadContextTarget && useMode != TalismanUseMode.ACTIVE
                && requiresTarget(operation.type())) target = findFallbackTarget(level, caster, origin);
        // Target-bound types still fail here when neither the supplied nor the fallback target
        // survived.
        if (requiresTarget(operation.type()) && target == null) return false;
        Vec3 safeDirection = TalismanExecutor.safeDirection(direction);
        // The origin is passed through unchanged; each spawn method derives its own placement
        // point from it where needed.
        Vec3 effectOrigin = origin;
        // The origin's chunk must be loaded before any type is dispatched, including the
        // caster-centred handler casts.
        if (!loaded(level, effectOrigin)) return false;
        // Types without a case here, and any type this runtime doesn't know, return false through
        // default.
        return switch (operation.type()) {
            case STONE_ORB -> spawnStoneOrb(level, caster, effectOrigin,
                    safeDirection, modifiers);
            case HEAVEN_DRILL -> spawnHeavenDrill(level, caster, effectOrigin,
                    safeDirection, modifiers);
            case CRIMSON_LOTUS_DOMAIN -> spawnCrimsonLotus(level, caster, target, effectOrigin,
                    safeDirection, modifiers);
            case THUNDER_ORB -> spawnThunderOrb(level, caster, effectOrigin,
                    safeDirection, modifiers);
            case STARFALL -> spawnStarfall(level, caster, target, effectOrigin, safeDirection,
                    originIsTriggerFocus, modifiers);
            case SWORDMARK -> spawnSwordmark(level, caster, effectOrigin, safeDirection, modifiers);
            case SURGING_TIDE -> spawnSurgingTide(level, caster, effectOrigin,
                    safeDirection, modifiers);
            case VERDANT_SEED -> spawnVerdantSeed(level, caster, target, effectOrigin, modifiers);
            case WATER_PRISON -> spawnWaterPrison(level, caster, target, effectOrigin, modifiers);
            case FROST_WALL -> spawnFrostWall(level, caster, effectOrigin, safeDirection,
                    originIsTriggerFocus, modifiers);
            case POLARITY_FIELD -> spawnPolarityField(level, caster, modifiers);
            case SPELLRETURN_MIRROR -> spawnSpellreturnMirror(level, caster, modifiers);
            case FLAME_STEP -> spawnFlameStep(level, caster, safeDirection, modifiers);
            case BLOOD_SPIKE -> spawnBloodSpike(level, caster, effectOrigin,
                    safeDirection, modifiers);
            // The handler result's success flag is the return value, as with the other
            // handler-backed cases below.
            case THUNDERSTEP -> ThunderBlinkHandler.cast(caster, safeDirection,
                    modifiers).success();
            case MIRRORWATER_CLONE -> MirrorWaterCloneHandler.cast(caster,
                    modifiers.durationMultiplier()).success();
            case FROSTMIRROR_AEGIS -> FrostMirrorArmorHandler.cast(caster,
                    modifiers.damageMultiplier(), modifiers.durationMultiplier(),
                    modifiers.applications(TalismanEvolutionType.CLEANSE)).success();
            case WOODEN_DAO_SOLDIER -> spawnWoodenDaoSoldier(level, caster, effectOrigin,
                    safeDirection, originIsTriggerFocus, modifiers);
            case REJUVENATION_ALTAR -> spawnRejuvenationAltar(level, caster, effectOrigin,
                    safeDirection, originIsTriggerFocus, modifiers);
            case FIVE_PEAKS_SEAL -> spawnFivePeaks(level, caster, target, effectOrigin,
                    safeDirection, originIsTriggerFocus, modifiers);
            case FIRE_LOTUS_SHIELD -> com.teldavo.cultivation.event.FireLotusShieldHandler.cast(caster);
            // Casts with a fixed second argument of 0 and ignores every modifier in the bundle.
            case WARD_DOMAIN -> com.teldavo.cultivation.event.ZhenYueJinZhangHandler.cast(caster, 0);
            default -> false;
        };
    }

    /**
     * Straight-flying stone projectile. Its speed is 1.65 times speedScale, for example 1.65 ×
     * 2.25 ≈ 3.71 with two speed applications.
     */
    private static boolean spawnStoneOrb(ServerLevel level, LivingEntity caster,
                                         Vec3 origin, Vec3 direction,
                                         TalismanEvolutionBundle modifiers) {
        StoneBulletEntity projectile = new StoneBulletEntity(level, caster);
        projectile.setDamage(damage(caster, Spell.STONE_BULLET, modifiers));
        projectile.setVisualScale((float) scaleFactor(modifiers));
        projectile.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        projectile.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // The speed factor multiplies the given direction vector, so the direction's own length
        // also affects the final velocity.
        projectile.m_20256_(direction.m_82490_(1.65D * speedScale(modifiers)));
        return add(level, caster, projectile);
    }

    /**
     * Piercing projectile dealt 40 percent of the scaled spell damage. Its speed is 3.4 ×
     * speedScale and is also capped at 36; with at most three applications the largest value
     * reached is 3.4 × 3.375 = 11.475.
     */
    private static boolean spawnHeavenDrill(ServerLevel level, LivingEntity caster,
                                            Vec3 origin, Vec3 direction,
                                            TalismanEvolutionBundle modifiers) {
        HeavenPiercingConeEntity projectile = new HeavenPiercingConeEntity(level, caster);
        // The same speed value is used both in configure and for the launch velocity.
        double speed = Math.min(36.0D, 3.4D * speedScale(modifiers));
        projectile.configure(damage(caster, Spell.HEAVEN_PIERCING_CONE, modifiers) * 0.4F,
                speed, 2, 40, false);
        // Terrain preservation is a plain on/off flag; extra applications of PRESERVE_TERRAIN
        // change nothing.
        projectile.setPreserveTerrain(modifiers.has(TalismanEvolutionType.PRESERVE_TERRAIN));
        projectile.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        projectile.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        projectile.m_20256_(direction.m_82490_(speed));
        return add(level, caster, projectile);
    }

    /**
     * Slow-drifting fire lotus that deals 18 percent damage per hit and may follow the given
     * target, which can be null.
     */
    private static boolean spawnCrimsonLotus(ServerLevel level, LivingEntity caster,
                                             @Nullable LivingEntity target, Vec3 origin,
                                             Vec3 direction,
                                             TalismanEvolutionBundle modifiers) {
        BuddhaFireLotusEntity lotus = new BuddhaFireLotusEntity(level, caster);
        // The radius follows areaScale: 8, 12, 18 and 27 for zero to three applications, so the
        // cap of 27 equals the three-application value.
        float radius = (float) Math.min(27.0D, 8.0D * areaScale(modifiers));
        lotus.configure(damage(caster, Spell.BUDDHA_FIRE_LOTUS, modifiers) * 0.18F,
                radius, 1000, 8, target);
        lotus.setPreserveTerrain(modifiers.has(TalismanEvolutionType.PRESERVE_TERRAIN));
        lotus.setTravelSpeedMultiplier(speedScale(modifiers));
        lotus.setDurationMultiplier(modifiers.durationMultiplier());
        lotus.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        lotus.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // The initial drift is a fixed 0.52 times the direction; speed evolutions reach the lotus
        // through its travel speed multiplier instead.
        lotus.m_20256_(direction.m_82490_(0.52D));
        return add(level, caster, lotus);
    }

    /**
     * Thunder orb dealt 55 percent of scaled palm-thunder damage, launched at 0.82 × speedScale.
     */
    private static boolean spawnThunderOrb(ServerLevel level, LivingEntity caster,
                                           Vec3 origin, Vec3 direction,
                                           TalismanEvolutionBundle modifiers) {
        PalmThunderOrbEntity orb = new PalmThunderOrbEntity(level, caster,
                damage(caster, Spell.PALM_THUNDER, modifiers) * 0.55F);
        orb.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        orb.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        orb.m_20256_(direction.m_82490_(0.82D * speedScale(modifiers)));
        return add(level, caster, orb);
    }

    /**
     * Meteor dropped from 20 blocks above an impact point.
     */
    private static boolean spawnStarfall(ServerLevel level, LivingEntity caster,
                                         @Nullable LivingEntity target, Vec3 origin,
                                         Vec3 direction, boolean originIsTriggerFocus,
                                         TalismanEvolutionBundle modifiers) {
        // The range is 12 × rangeScale, so 12, 18, 27 or 40.5 blocks.
        double range = 12.0D * rangeScale(modifiers);
        // The impact point is chosen in this order: the origin itself when it is the trigger
        // focus; otherwise the target's position if it lies within range (squared distance against
        // range squared, for example 100 ≤ 144 at the base range); otherwise a raycast or grounded
        // point along the direction.
        Vec3 impact = originIsTriggerFocus ? origin
                : target != null && target.m_20238_(origin) <= range * range
                ? target.m_20182_() : resolveImpactPoint(level, caster, origin, direction, range);
        if (impact == null) return false;
        // The spawn point is 20 blocks above the impact point on the vertical axis. Both points
        // must be in loaded chunks, since the meteor travels between them.
        Vec3 spawn = impact.m_82520_(0.0D, 20.0D, 0.0D);
        if (!loaded(level, impact) || !loaded(level, spawn)) return false;
        MeteorEntity meteor = new MeteorEntity(level, caster, spawn, impact, 0,
                (float) (3.0F * scaleFactor(modifiers)));
        meteor.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // The meteor receives 35 percent of the bundle's damage multiplier, floored at 0.25: a
        // multiplier of 1.0 gives 0.35, while 0.5 gives 0.175 and is raised to 0.25.
        meteor.setDamageMultiplier(Math.max(0.25D, modifiers.damageMultiplier() * 0.35D));
        meteor.setPreserveTerrain(modifiers.has(TalismanEvolutionType.PRESERVE_TERRAIN));
        meteor.setDestructionMultiplier(modifiers.destructionMultiplier());
        meteor.setDescentSpeedScale((float) speedScale(modifiers));
        meteor.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        return add(level, caster, meteor);
    }

    /**
     * Metal sword aura that takes its start point and direction from the constructor. Speed is
     * applied by rescaling the velocity the constructor gave it, not by setting a new one.
     */
    private static boolean spawnSwordmark(ServerLevel level, LivingEntity caster,
                                          Vec3 origin, Vec3 direction,
                                          TalismanEvolutionBundle modifiers) {
        SwordAuraEntity aura = new SwordAuraEntity(level, caster, origin, direction, QiElement.METAL);
        aura.setDamageMultiplier(modifiers.damageMultiplier());
        aura.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        aura.m_20256_(aura.m_20184_().m_82490_(speedScale(modifiers)));
        return add(level, caster, aura);
    }

    /**
     * Water wave that must start on a surface.
     */
    private static boolean spawnSurgingTide(ServerLevel level, LivingEntity caster,
                                            Vec3 origin, Vec3 direction,
                                            TalismanEvolutionBundle modifiers) {
        // The fallback surface is assumed 0.96 below the origin whenever the grounding helper
        // finds nothing better.
        double fallbackSurfaceY = origin.f_82480_ - 0.96D;
        // Fails if no launch surface is reachable from the origin; otherwise the wave is moved
        // onto the snapped position, and that position's chunk must also be loaded.
        if (!SurgingWaveGrounding.hasReachableLaunchSurface(
                level, origin, fallbackSurfaceY, caster)) return false;
        Vec3 grounded = SurgingWaveGrounding.snapLaunchPosition(
                level, origin, fallbackSurfaceY, caster);
        if (!loaded(level, grounded)) return false;
        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, caster);
        wave.setDamage(damage(caster, Spell.SURGING_WAVE, modifiers));
        wave.setTravelSpeedMultiplier(speedScale(modifiers));
        wave.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        wave.m_6034_(grounded.f_82479_, grounded.f_82480_, grounded.f_82481_);
        // Direction is applied through the wave's own launch method rather than by setting a
        // velocity here.
        wave.launch(direction);
        return add(level, caster, wave);
    }

    /**
     * Needs a target, which execute guarantees for this type, but the method re-checks it for
     * null.
     */
    private static boolean spawnVerdantSeed(ServerLevel level, LivingEntity caster,
                                            @Nullable LivingEntity target, Vec3 origin,
                                            TalismanEvolutionBundle modifiers) {
        if (target == null) return false;
        var result = VerdantBindHandler.castFromOrigin(caster, target, origin,
                damage(caster, Spell.VERDANT_BIND, modifiers),
                modifiers.durationMultiplier());
        // Besides a successful bind, the stop reasons TARGET_DIED and CONTROL_IMMUNE also count as
        // success for the caller.
        return result.bound()
                || result.stopReason() == VerdantBindHandler.StopReason.TARGET_DIED
                || result.stopReason() == VerdantBindHandler.StopReason.CONTROL_IMMUNE;
    }

    /**
     * Target-bound prison; the whole modifier bundle is passed to the handler rather than single
     * multipliers.
     */
    private static boolean spawnWaterPrison(ServerLevel level, LivingEntity caster,
                                            @Nullable LivingEntity target, Vec3 origin,
                                            TalismanEvolutionBundle modifiers) {
        if (target == null) return false;
        var result = WaterPrisonHandler.castFromOrigin(caster, target, origin,
                damage(caster, Spell.WATER_PRISON, modifiers), modifiers);
        // A target that is already imprisoned still reports success.
        return result.imprisoned()
                || result.stopReason() == WaterPrisonHandler.StopReason.ALREADY_IMPRISONED;
    }

    /**
     * Ice wall that stands across the horizontal facing.
     */
    private static boolean spawnFrostWall(ServerLevel level, LivingEntity caster,
                                          Vec3 origin, Vec3 direction,
                                          boolean originIsTriggerFocus,
                                          TalismanEvolutionBundle modifiers) {
        // The vertical part of the direction is dropped. A near-vertical direction (squared length
        // under 1e-8) falls back to +Z so that normalizing never divides by zero.
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        if (horizontal.m_82556_() < 1.0E-8D) horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        horizontal = horizontal.m_82541_();
        // The wall is placed 2.5 blocks ahead of the origin unless the origin is the trigger focus
        // or RELOCATE is present; in those cases it sits on the origin.
        Vec3 desired = originIsTriggerFocus || modifiers.has(TalismanEvolutionType.RELOCATE)
                ? origin : origin.m_82549_(horizontal.m_82490_(2.5D));
        return GlacialWallHandler.castTalisman(caster, desired, horizontal,
                        scaledWallSegmentCount(modifiers), modifiers.durationMultiplier())
                .success();
    }

    /**
     * Caster-centred field. AREA_PLUS_HALF is passed as a raw count rather than as the 1.5^n
     * factor used elsewhere.
     */
    private static boolean spawnPolarityField(ServerLevel level, LivingEntity caster,
                                              TalismanEvolutionBundle modifiers) {
        return MagneticReversalHandler.castTalisman(caster, modifiers.durationMultiplier(),
                modifiers.applications(TalismanEvolutionType.AREA_PLUS_HALF)).success();
    }

    /**
     * Mirror handler cast with a random non-zero seed from the caster's random source.
     */
    private static boolean spawnSpellreturnMirror(ServerLevel level, LivingEntity caster,
                                                  TalismanEvolutionBundle modifiers) {
        return SpellReflectionHandler.castTalisman(caster, nonZeroSeed(caster),
                modifiers.durationMultiplier()).success();
    }

    /**
     * Dash along the direction. Observable edges are suppressed for the caster only after a
     * successful dash, so a failed dash leaves that state alone.
     */
    private static boolean spawnFlameStep(ServerLevel level, LivingEntity caster,
                                          Vec3 direction,
                                          TalismanEvolutionBundle modifiers) {
        FlameDashHandler.CastResult result = FlameDashHandler.castTalisman(
                caster, direction, damage(caster, Spell.FLAME_DASH, modifiers), modifiers);
        if (result.success()) TalismanPassiveRouter.suppressTalismanObservableEdges(caster);
        return result.success();
    }

    /**
     * Blood spike with speed 2.4 × speedScale.
     */
    private static boolean spawnBloodSpike(ServerLevel level, LivingEntity caster,
                                           Vec3 origin, Vec3 direction,
                                           TalismanEvolutionBundle modifiers) {
        BloodSpikeEntity spike = new BloodSpikeEntity(level, caster);
        spike.setDamage(damage(caster, Spell.BLOOD_SPIKE, modifiers));
        spike.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        // launch runs before the position and velocity are set, so the velocity assigned just
        // below is the last one this method applies.
        spike.launch(direction);
        spike.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        spike.m_20256_(direction.m_82490_(2.4D * speedScale(modifiers)));
        return add(level, caster, spike);
    }

    /**
     * Summons a wooden guardian on solid ground near the caster's aim.
     */
    private static boolean spawnWoodenDaoSoldier(ServerLevel level, LivingEntity caster,
                                                 Vec3 origin, Vec3 direction,
                                                 boolean originIsTriggerFocus,
                                                 TalismanEvolutionBundle modifiers) {
        // Creation through the registered entity type can yield null, which is treated as a
        // failure.
        WoodenGuardianEntity guardian = (WoodenGuardianEntity) ((EntityType<?>) ModEntities.WOODEN_GUARDIAN.get())
                .m_20615_(level);
        if (guardian == null) return false;
        // Uses the same 2.5-block forward offset and the same RELOCATE/trigger-focus exemption as
        // the frost wall, then snaps the point down to ground.
        Vec3 horizontal = horizontal(direction);
        Vec3 desired = originIsTriggerFocus || modifiers.has(TalismanEvolutionType.RELOCATE)
                ? origin : origin.m_82549_(horizontal.m_82490_(2.5D));
        Vec3 spawn = groundedAnchor(level, desired);
        if (spawn == null) return false;
        guardian.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        // The guardian's bounding box is shifted by the offset between spawn and the guardian's
        // reported position. The resulting box must pass the level's volume check and the dome
        // rule for anchored constructs before anything is configured.
        AABB volume = guardian.m_20191_().m_82383_(spawn.m_82546_(guardian.m_20182_()));
        if (!loaded(level, spawn) || !level.m_45772_(volume)
                || !SectProtectionDomeHandler.canDeployAnchoredConstruct(level, caster, List.of(volume))) return false;
        // Configured with the level's time value, a non-zero random seed and 55 percent of the
        // scaled guardian damage.
        guardian.configure(caster, level.m_46467_(), nonZeroSeed(caster),
                damage(caster, Spell.WOODEN_GUARDIAN, modifiers) * 0.55F);
        guardian.attachCarriedEvolutions(TalismanCarriedEvolutions.of(modifiers));
        guardian.setDurationMultiplier(modifiers.durationMultiplier());
        guardian.setVisualScale((float) scaleFactor(modifiers));
        return add(level, caster, guardian);
    }

    /**
     * Altar placed 2.5 blocks ahead, or on the origin itself under RELOCATE or a trigger focus.
     * Placement and grounding are left to the altar handler.
     */
    private static boolean spawnRejuvenationAltar(ServerLevel level, LivingEntity caster,
                                                  Vec3 origin, Vec3 direction,
                                                  boolean originIsTriggerFocus,
                                                  TalismanEvolutionBundle modifiers) {
        Vec3 desired = originIsTriggerFocus || modifiers.has(TalismanEvolutionType.RELOCATE)
                ? origin : origin.m_82549_(horizontal(direction).m_82490_(2.5D));
        return SpiritAltarHandler.castTalisman(caster, desired,
                modifiers.durationMultiplier(),
                modifiers.applications(TalismanEvolutionType.AREA_PLUS_HALF),
                modifiers.applications(TalismanEvolutionType.CLEANSE)).success();
    }

    /**
     * Seal deployed at a centre point with two damage tiers.
     */
    private static boolean spawnFivePeaks(ServerLevel level, LivingEntity caster,
                                          @Nullable LivingEntity target, Vec3 origin,
                                          Vec3 direction, boolean originIsTriggerFocus,
                                          TalismanEvolutionBundle modifiers) {
        // The centre is the origin under RELOCATE or a trigger focus; otherwise it is the target's
        // mid-height; otherwise an impact point up to 8 blocks along the direction.
        Vec3 center = originIsTriggerFocus || modifiers.has(TalismanEvolutionType.RELOCATE)
                ? origin : target != null
                ? target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D)
                : resolveImpactPoint(level, caster, origin, direction, 8.0D);
        if (center == null || !loaded(level, center)) return false;
        // Contact damage is 22 percent of the scaled spell damage, and fusion is half of that: 100
        // scaled damage gives 22 contact and 11 fusion.
        float contact = damage(caster, Spell.FIVE_PEAKS_SEAL, modifiers) * 0.22F;
        float fusion = contact * 0.5F;
        return FivePeaksSealHandler.deployTalisman(level, caster, center,
                contact, fusion, modifiers).success();
    }

    /**
     * Combines the caster-scaled base damage of the spell with the bundle's damage multiplier, so
     * every spawn's percentage applies on top of both.
     */
    private static float damage(LivingEntity caster, Spell spell,
                                TalismanEvolutionBundle modifiers) {
        return SpellScalingHelper.scaledDamageFloat(caster, spell, spell.damage())
                * modifiers.damageMultiplier();
    }

    /**
     * The four scale helpers each map an application count to a factor of 1.5^n, with n clamped to
     * 0 through 3.
     */
    private static double areaScale(TalismanEvolutionBundle modifiers) {
        return powerOfOneAndHalf(modifiers.applications(TalismanEvolutionType.AREA_PLUS_HALF));
    }

    private static double rangeScale(TalismanEvolutionBundle modifiers) {
        return powerOfOneAndHalf(modifiers.applications(TalismanEvolutionType.RANGE_PLUS_HALF));
    }

    private static double speedScale(TalismanEvolutionBundle modifiers) {
        return powerOfOneAndHalf(modifiers.applications(TalismanEvolutionType.PROJECTILE_SPEED_PLUS_HALF));
    }

    private static double scaleFactor(TalismanEvolutionBundle modifiers) {
        return powerOfOneAndHalf(modifiers.applications(TalismanEvolutionType.SCALE_PLUS_HALF));
    }

    // Wall segment count stays odd so the wall is centred on the anchor.
    private static int scaledWallSegmentCount(TalismanEvolutionBundle modifiers) {
        // Examples: areaScale 1 gives 3 segments; 1.5 gives 5 (4.5 rounds up); 2.25 gives 7
        // (6.75); 3.375 gives round(10.125) = 10, which is even and is bumped to 11.
        int scaled = Mth.m_14045_((int) Math.round(3.0D * areaScale(modifiers)), 3, 11);
        return (scaled & 1) == 0 ? Math.min(11, scaled + 1) : scaled;
    }

    /**
     * Negative counts behave as zero and counts above 3 behave as 3, so the result is always one
     * of 1, 1.5, 2.25 or 3.375.
     */
    private static double powerOfOneAndHalf(int applications) {
        double result = 1.0D;
        for (int index = 0; index < Mth.m_14045_(applications, 0, 3); index++) result *= 1.5D;
        return result;
    }

    /**
     * Returns null when the straight path from origin to the proposed point crosses unloaded
     * chunks.
     */
    @Nullable
    private static Vec3 resolveImpactPoint(ServerLevel level, LivingEntity caster,
                                           Vec3 origin, Vec3 direction, double range) {
        // The proposed point is origin plus direction times range, so the reach depends on the
        // direction's length as well as on range.
        Vec3 proposed = origin.m_82549_(direction.m_82490_(range));
        if (!TalismanProjectileSupport.isMotionPathLoaded(level, origin, proposed)) return null;
        // The ray hits block collision shapes and ignores fluids. A block hit returns the exact
        // hit location; a clear path falls back to grounding the far end, which can also yield
        // null.
        HitResult hit = level.m_45547_(new ClipContext(origin, proposed,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() == HitResult.Type.BLOCK) return hit.m_82450_();
        return groundedAnchor(level, proposed);
    }

    /**
     * Like the frost wall projection, but it also accepts a null direction, which falls through to
     * +Z.
     */
    private static Vec3 horizontal(Vec3 direction) {
        Vec3 horizontal = direction == null ? Vec3.f_82478_
                : new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        return horizontal.m_82556_() < 1.0E-8D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.m_82541_();
    }

    /**
     * Finds standable ground near a point by scanning downward through one column.
     */
    @Nullable
    private static Vec3 groundedAnchor(ServerLevel level, Vec3 desired) {
        if (level == null || !TalismanExecutor.finite(desired)) return null;
        // The scan starts 4 blocks above the desired height, clamped to 2 below the level's upper
        // bound, and covers up to 13 rows. For example, y = 64.3 scans rows 68 down to 56.
        int startY = Math.min(level.m_151558_() - 2, Mth.m_14107_(desired.f_82480_ + 4.0D));
        int minY = Math.max(level.m_141937_(), startY - 12);
        for (int y = startY; y >= minY; y--) {
            BlockPos support = BlockPos.m_274561_(desired.f_82479_, y, desired.f_82481_);
            // Leaving the level's bounds or reaching an unloaded chunk ends the search with null
            // rather than skipping the row.
            if (!level.m_6857_().m_61937_(support) || !loaded(level, Vec3.m_82512_(support))) return null;
            BlockState state = level.m_8055_(support);
            // Rows whose block has no sturdy upward face are skipped, so the scan passes through
            // air and thin blocks.
            if (!state.m_60783_(level, support, Direction.UP)) continue;
            BlockPos anchor = support.m_7494_();
            // The first sturdy support decides the result: if the block above it has any collision
            // shape, the method returns null instead of scanning lower.
            if (!level.m_8055_(anchor).m_60812_(level, anchor).m_83281_()) return null;
            return Vec3.m_82539_(anchor);
        }
        return null;
    }

    /**
     * Only these two types need a living target; every other type tolerates null.
     */
    private static boolean requiresTarget(TalismanManifestationType type) {
        return type == TalismanManifestationType.VERDANT_SEED
                || type == TalismanManifestationType.WATER_PRISON;
    }

    @Nullable
    private static LivingEntity findFallbackTarget(ServerLevel level, LivingEntity caster,
                                                   Vec3 origin) {
        // Only candidates that already pass the full legality and line-of-sight check are
        // collected.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
                new AABB(origin, origin).m_82400_(FALLBACK_TARGET_RADIUS),
                entity -> legalVisibleTarget(level, caster, entity, origin));
        // Sorted nearest first by squared distance, with ties broken by UUID string so that the
        // same situation picks the same entity.
        candidates.sort(Comparator
                .comparingDouble((LivingEntity entity) -> entity.m_20238_(origin))
                .thenComparing(entity -> entity.m_20148_().toString()));
        // Returns the first of at most 64 sorted candidates whose own position is in a loaded
        // chunk.
        for (int index = 0; index < Math.min(MAX_FALLBACK_CANDIDATES, candidates.size()); index++) {
            LivingEntity candidate = candidates.get(index);
            if (loaded(level, candidate.m_20182_())) return candidate;
        }
        return null;
    }

    /**
     * Visibility is tested from the origin to the centre of the target's bounding box; any block
     * collider in between rejects the target.
     */
    private static boolean legalVisibleTarget(ServerLevel level, LivingEntity caster,
                                              @Nullable LivingEntity target, Vec3 origin) {
        if (!legalTarget(caster, target) || !TalismanExecutor.finite(origin)) return false;
        Vec3 contact = target.m_20191_().m_82399_();
        // The path must be loaded before raycasting so the ray never reads unloaded chunks.
        if (!TalismanExecutor.finite(contact) || !TalismanProjectileSupport.isMotionPathLoaded(level, origin, contact)) return false;
        HitResult obstruction = level.m_45547_(new ClipContext(origin, contact,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        return obstruction.m_6662_() == HitResult.Type.MISS;
    }

    /**
     * All conditions must hold: not null, not the caster, alive, passing the second entity-state
     * check, affectable by the caster's soul state, not friendly by summon ownership, allowed by
     * sect combat rules, and not inside a dome belonging to the caster.
     */
    private static boolean legalTarget(LivingEntity caster, @Nullable LivingEntity target) {
        return target != null && target != caster && target.m_6084_() && !target.m_5833_()
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && !SummonOwnerRules.isFriendlyTo(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster);
    }

    /**
     * Chunk coordinates come from arithmetic shifts, so negative block coordinates map correctly:
     * x = -1 gives chunk -1 and x = 31 gives chunk 1. A null chunk from the chunk source counts as
     * not loaded.
     */
    private static boolean loaded(ServerLevel level, Vec3 position) {
        BlockPos pos = BlockPos.m_274446_(position);
        return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    /**
     * A random zero is replaced with a fixed non-zero constant, so consumers never receive 0.
     */
    private static int nonZeroSeed(LivingEntity caster) {
        int seed = caster.m_217043_().m_188502_();
        return seed == 0 ? 0x54414C49 : seed;
    }

    /**
     * Game-test fixture ownership is passed on before the entity enters the level. Success needs
     * the level to accept the entity and the entity not to be reported removed immediately
     * afterwards.
     */
    private static boolean add(ServerLevel level, LivingEntity caster, Entity entity) {
        GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(caster, entity);
        return level.m_7967_(entity) && !entity.m_213877_();
    }
}
