/*
 * Resolves a Water Prison cast from a caster to one living target and keeps the resulting control
 * state consistent across Forge events. A cast picks a target, either the preferred one or the
 * nearest along the crosshair ray, and clips the path against solid blocks, sect domes and
 * personal shields. It then damages the target and spawns a WaterPrisonEntity, or reports why it
 * stopped through a CastResult. Control is recorded in the target's persistent data: the
 * controlling prison's UUID, a missing-since tick and the mob's original no-AI flag. isImprisoned
 * re-validates that marker each time, and the event subscribers use it to cancel attacks, block
 * clicks and owned projectiles. Prisons are discarded on death, logout and dimension changes, and
 * lightning bolts remember which prisoned targets they were cancelled for.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Resolves and maintains the Water Prison control semantics. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WaterPrisonHandler {
    /**
     * Maximum reach in blocks. The crosshair ray is exactly this long, and isWithinRange compares
     * squared distances against 18 * 18 = 324 (plus CONTACT_EPSILON), so a target centre exactly
     * 18 blocks away still counts.
     */
    public static final double RANGE = 18.0D;
    /**
     * Each candidate's bounding box is grown by this much on every side before the crosshair ray
     * is clipped against it. A ray passing up to 0.35 blocks outside the box still selects the
     * entity.
     */
    private static final double TARGET_INFLATION = 0.35D;
    /**
     * Shared tolerance for squared-distance ties, segment-fraction comparisons and near-zero axis
     * deltas.
     */
    private static final double CONTACT_EPSILON = 1.0E-6D;
    /**
     * Small step along the ray direction, used to move into a skipped barrier block and then just
     * past its far face.
     */
    private static final double RAY_ADVANCE_EPSILON = 1.0E-4D;
    /**
     * firstSolidBlock loops while skipped <= 64, so at most 65 clips are made before it gives up.
     */
    private static final int MAX_BARRIER_BLOCK_SKIPS = 64;
    private static final int NON_ZERO_SEED_FALLBACK = 1464881747;

    /**
     * Persistent-data keys on the imprisoned target. They hold the controlling prison's UUID, the
     * tick at which that prison was first not found, whether the marker was set on a Mob, and that
     * mob's m_21525_ value captured at establishment.
     */
    private static final String CONTROL_PRISON_KEY = "teldavo_cultivation.water_prison.controller";
    private static final String CONTROL_MISSING_SINCE_KEY = "teldavo_cultivation.water_prison.missing_since";
    private static final String CONTROL_HAS_MOB_AI_KEY = "teldavo_cultivation.water_prison.has_mob_ai";
    private static final String CONTROL_ORIGINAL_NO_AI_KEY = "teldavo_cultivation.water_prison.original_no_ai";
    /**
     * A compound on the lightning bolt's persistent data, mapping target UUID strings to true for
     * each target whose strike was absorbed.
     */
    private static final String LIGHTNING_ABSORBED_TARGETS_KEY =
            "teldavo_cultivation.water_prison.absorbed_targets";

    /**
     * Static holder only; no instances.
     */
    private WaterPrisonHandler() {
    }

    /** Casts at the entity under the caster's crosshair. */
    public static CastResult cast(LivingEntity caster) {
        // A null preferred target routes the cast through findCrosshairPrimary.
        return cast(caster, null);
    }

    /**
     * Checks run in a fixed order: caster state, lock state, target selection, damage scaling,
     * path resolution, then applyTarget. Each early exit returns a distinct StopReason. Only path
     * resolution and later steps can consume a barrier hit or deal damage.
     */
    public static CastResult cast(LivingEntity caster, @Nullable LivingEntity preferredTarget) {
        // The seed is drawn before any validation, so every CastResult carries a non-zero seed,
        // including the early failures.
        int visualSeed = nextVisualSeed(caster);
        // A null caster, one failing the m_6084_ or m_213877_ checks, or one not on a ServerLevel
        // yields NO_TARGET with no sound or particles, because there is no server level to play
        // them in.
        if (caster == null || !caster.m_6084_() || caster.m_213877_() || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }
        // A caster that is time-stopped, spirit-locked or itself imprisoned cannot cast. This
        // returns before any presentation.
        if (TimeStasisHandler.isEntityStopped(caster)
                || SpiritLockHandler.isEntityLocked(caster)
                || isImprisoned(caster)) {
            return CastResult.empty(StopReason.CASTER_LOCKED, visualSeed);
        }

        // A preferred target goes through the full canCastAtTarget check, including range and line
        // of sight. The crosshair path instead picks the nearest valid entity on the look ray.
        PrimarySelection primary = preferredTarget == null
                ? findCrosshairPrimary(caster, level)
                : selectPreferredPrimary(caster, preferredTarget);
        if (primary == null) {
            // A miss still plays the cast flourish along the caster's look vector, marked as not
            // reaching a target.
            playCastPresentation(level, caster, caster.m_20154_(), visualSeed, false);
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }

        // Damage is scaled before the path is resolved. A non-positive value stops the cast, so no
        // dome or shield charge is consumed by a shot that could not hurt anything.
        float damage = SpellScalingHelper.scaledDamageFloat(
                caster, Spell.WATER_PRISON, Spell.WATER_PRISON.damage());
        if (damage <= 0.0F) {
            playCastPresentation(
                    level, caster, primary.targetContact().m_82546_(primary.start()), visualSeed, false);
            // A rejected damage value is reported as zero attempted damage, but the chosen
            // target's UUID is still included.
            return new CastResult(StopReason.DAMAGE_REJECTED, visualSeed, 0.0F,
                    primary.target().m_20148_(), null);
        }

        // resolveSegment may call consumeSpellBarrierHit, so this is the first point at which a
        // cast can change barrier state.
        SegmentResolution segment = resolveSegment(level, caster, primary, damage);
        // SOLID_BLOCK, PERSONAL_SHIELD and SECT_DOME map to the StopReason of the same name
        // through SegmentResolution.stopReason. The contact point drives both the blocked-contact
        // effect and the presentation direction.
        if (segment.kind() != SegmentKind.TARGET) {
            playBlockedContact(level, caster, segment.contact(), segment.kind());
            playCastPresentation(
                    level, caster, segment.contact().m_82546_(primary.start()), visualSeed, false);
            return new CastResult(segment.stopReason(), visualSeed, damage,
                    primary.target().m_20148_(), null);
        }

        // Only an unobstructed segment reaches applyTarget, which decides the final outcome.
        return applyTarget(level, caster, primary, damage, visualSeed);
    }

    /**
     * Re-checks the target, then lets the personal shield intercept, then applies damage, then
     * reuses an existing prison or spawns a new one. Damage is dealt before the existing-prison
     * check, so recasting on an already imprisoned target still hurts it and returns
     * ALREADY_IMPRISONED with that prison.
     */
    private static CastResult applyTarget(
            ServerLevel level,
            LivingEntity caster,
            PrimarySelection primary,
            float damage,
            int visualSeed) {
        LivingEntity target = primary.target();
        Vec3 targetCenter = centerOf(target);
        // Unlike canCastAtTarget, this also requires SectCombatHandler.canApplyOffensiveEffect. A
        // target that could be selected can still end as INVALID_TARGET here.
        if (!isCombatValidTarget(caster, target)
                || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
            playCastPresentation(
                    level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(StopReason.INVALID_TARGET, visualSeed, damage,
                    target.m_20148_(), null);
        }

        // The personal shield intercepts the hit before ordinary damage is applied.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, targetCenter, damage)) {
            playBlockedContact(level, caster, targetCenter, SegmentKind.PERSONAL_SHIELD);
            playCastPresentation(
                    level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(StopReason.PERSONAL_SHIELD, visualSeed, damage,
                    target.m_20148_(), null);
        }

        // m_6469_ returns whether the hit was accepted. That boolean decides between the two
        // failure reasons below.
        boolean hurtAccepted = target.m_6469_(SpellDamageSourceHelper.directSpell(caster), damage);
        // If the hit was rejected, the result is DAMAGE_REJECTED. If it was accepted but the
        // target then fails the m_6084_ or m_213877_ checks, the result is TARGET_DIED. Neither
        // case spawns a prison.
        if (!hurtAccepted || !target.m_6084_() || target.m_213877_()) {
            playCastPresentation(
                    level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(hurtAccepted ? StopReason.TARGET_DIED : StopReason.DAMAGE_REJECTED,
                    visualSeed, damage, target.m_20148_(), null);
        }

        // At most one new prison per cast. An active prison found through the marker or the
        // fallback scan is returned instead of stacking a second one.
        WaterPrisonEntity existing = findActivePrison(level, target);
        if (existing != null) {
            playCastPresentation(
                    level, caster, targetCenter.m_82546_(primary.start()), visualSeed, true);
            return new CastResult(StopReason.ALREADY_IMPRISONED, visualSeed, damage,
                    target.m_20148_(), existing);
        }

        WaterPrisonEntity prison = new WaterPrisonEntity(level, caster, target, visualSeed);
        // m_7967_ returns false when the level refuses the entity. The constructed prison is then
        // discarded immediately, so its own setup does not outlive the failed spawn.
        if (!level.m_7967_(prison)) {
            prison.discardImmediately();
            playCastPresentation(
                    level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(StopReason.SPAWN_REJECTED, visualSeed, damage,
                    target.m_20148_(), null);
        }

        // The establishment sound plays at the target's mid-body, before the cast flourish at the
        // caster.
        playPrisonEstablished(level, caster, target);
        playCastPresentation(
                level, caster, targetCenter.m_82546_(primary.start()), visualSeed, true);
        return new CastResult(
                StopReason.IMPRISONED, visualSeed, damage, target.m_20148_(), prison);
    }

    /** Whether the caster could currently cast at the given target. */
    public static boolean canCastAtTarget(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        // Mirrors cast's caster guards and adds isWithinRange and a line-of-sight test. It does
        // not consume any barrier hit or deal damage.
        if (caster == null || target == null
                || !caster.m_6084_()
                || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)
                || TimeStasisHandler.isEntityStopped(caster)
                || SpiritLockHandler.isEntityLocked(caster)
                || isImprisoned(caster)
                || !isCombatValidTarget(caster, target)
                || !isWithinRange(caster, target)) {
            return false;
        }

        // The target centre serves as both the segment end and the target contact, so the target
        // fraction is 1 in solidContactWins.
        Vec3 start = caster.m_146892_();
        Vec3 contact = centerOf(target);
        BlockHitResult solid = firstSolidBlock(level, start, contact, caster);
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findSpellBarrier(level, caster, start, contact);
        // With the target at fraction 1, a solid block blocks only if it is no farther than the
        // barrier hit. A barrier in front of the block, or no block at all, leaves the target
        // castable; the barrier is resolved later during the actual cast.
        if (!solidContactWins(start, contact, contact, solid, barrier)) {
            return true;
        }
        // A solid hit on the selected dome's shell still counts as castable.
        return isSelectedDomeShell(level, solid, barrier);
    }

    /** Alias of canCastAtTarget. */
    public static boolean canSelectTarget(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        return canCastAtTarget(caster, target);
    }

    /**
     * This has side effects: validateControlMarker may write a missing-since tick or clear a stale
     * marker and restore the mob's AI flag.
     */
    public static boolean isImprisoned(@Nullable Entity entity) {
        if (!(entity instanceof LivingEntity living) || !(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        return validateControlMarker(level, living);
    }

    /**
     * Returns the canonical active controller for a target. Marker identity is validated against
     * the loaded controller first, otherwise a fallback scan is used, and multiple active prisons
     * resolve by smallest entity id.
     */
    @Nullable
    public static WaterPrisonEntity findActivePrison(ServerLevel level, LivingEntity target) {
        // Only a controller that is both active and still pointing back at this target's UUID is
        // accepted from the marker. Anything else falls through to the scan.
        if (level == null || target == null) {
            return null;
        }
        CompoundTag persistent = target.getPersistentData();
        if (persistent.m_128403_(CONTROL_PRISON_KEY)) {
            Entity controller = level.m_8791_(persistent.m_128342_(CONTROL_PRISON_KEY));
            if (controller instanceof WaterPrisonEntity prison
                    && prison.isPrisonActive()
                    && target.m_20148_().equals(prison.targetUuid())) {
                return prison;
            }
        }
        // The fallback scans the whole level. Choosing the smallest m_19879_ gives the same answer
        // for the same set of prisons regardless of iteration order.
        return activePrisonsForTarget(level, target.m_20148_()).stream()
                .min(Comparator.comparingInt(Entity::m_19879_))
                .orElse(null);
    }

    /**
     * Walks every entity from level.m_8583_, so the cost grows with the level's entity count. The
     * result is an unmodifiable copy and is empty for null arguments.
     */
    public static List<WaterPrisonEntity> activePrisonsForTarget(ServerLevel level, UUID targetUuid) {
        if (level == null || targetUuid == null) {
            return List.of();
        }
        List<WaterPrisonEntity> found = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof WaterPrisonEntity prison
                    && prison.isPrisonActive()
                    && targetUuid.equals(prison.targetUuid())) {
                found.add(prison);
            }
        }
        return List.copyOf(found);
    }

    /** Discards every prison for the target and clears its control marker. */
    public static int discardPrisonsForTarget(ServerLevel level, UUID targetUuid) {
        if (level == null || targetUuid == null) {
            return 0;
        }
        // Unlike activePrisonsForTarget, this also collects inactive prisons. All matches are
        // gathered first and discarded in a second pass, after the iteration has finished.
        List<WaterPrisonEntity> discard = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof WaterPrisonEntity prison
                    && targetUuid.equals(prison.targetUuid())) {
                discard.add(prison);
            }
        }
        discard.forEach(WaterPrisonEntity::discardImmediately);

        // The marker is cleared only if the target is found in this same level. A target elsewhere
        // keeps its marker until validateControlMarker expires it.
        Entity target = level.m_8791_(targetUuid);
        if (target instanceof LivingEntity living) {
            clearControlMarker(living);
        }
        return discard.size();
    }

    /** Game test alias of discardPrisonsForTarget. */
    public static int removePrisonForGameTest(ServerLevel level, UUID targetUuid) {
        return discardPrisonsForTarget(level, targetUuid);
    }

    /** Records the controlling prison on the target and remembers a mob's original no-AI flag. */
    public static void establishControlMarker(WaterPrisonEntity prison, LivingEntity target) {
        // Skipped when the target's level has f_46443_ set, so only the other side writes markers.
        if (prison == null || target == null || target.m_9236_().f_46443_) {
            return;
        }
        CompoundTag persistent = target.getPersistentData();
        UUID prisonId = prison.m_20148_();
        // If the same prison re-establishes control, only the missing-since tick is reset. The
        // stored original no-AI flag is kept rather than re-read from the mob's current state.
        if (persistent.m_128403_(CONTROL_PRISON_KEY)
                && prisonId.equals(persistent.m_128342_(CONTROL_PRISON_KEY))) {
            persistent.m_128473_(CONTROL_MISSING_SINCE_KEY);
            return;
        }

        // When a different prison owned the marker, clearing it first restores that mob's saved
        // flag. The snapshot below is then taken from the restored value.
        if (persistent.m_128403_(CONTROL_PRISON_KEY)) {
            clearControlMarker(target);
        }
        persistent.m_128362_(CONTROL_PRISON_KEY, prisonId);
        persistent.m_128473_(CONTROL_MISSING_SINCE_KEY);

        // For a non-mob target, the original-flag key is removed, and clearControlMarker ignores
        // it because the has-mob-AI flag is false.
        boolean hasMobAi = target instanceof Mob;
        persistent.m_128379_(CONTROL_HAS_MOB_AI_KEY, hasMobAi);
        if (target instanceof Mob mob) {
            persistent.m_128379_(CONTROL_ORIGINAL_NO_AI_KEY, mob.m_21525_());
        } else {
            persistent.m_128473_(CONTROL_ORIGINAL_NO_AI_KEY);
        }
    }

    /** Clears the target's control marker if this prison owns it. */
    public static void releaseControlMarker(WaterPrisonEntity prison, LivingEntity target) {
        // Only the owning prison may clear the marker, so a prison releasing late cannot wipe a
        // newer prison's control.
        if (prison == null || target == null || target.m_9236_().f_46443_) {
            return;
        }
        CompoundTag persistent = target.getPersistentData();
        if (persistent.m_128403_(CONTROL_PRISON_KEY)
                && prison.m_20148_().equals(persistent.m_128342_(CONTROL_PRISON_KEY))) {
            clearControlMarker(target);
        }
    }

    /**
     * Returns true while the marker is held. A loaded controller that is active and points at this
     * target confirms the marker. A loaded entity that fails those checks clears it at once. An
     * unloaded controller gets a grace window measured with m_46467_. Example: first missed at
     * tick 1000, the marker reads true through tick 1040 and is cleared at 1041.
     */
    private static boolean validateControlMarker(ServerLevel level, LivingEntity target) {
        CompoundTag persistent = target.getPersistentData();
        if (!persistent.m_128403_(CONTROL_PRISON_KEY)) {
            return false;
        }

        UUID prisonId = persistent.m_128342_(CONTROL_PRISON_KEY);
        Entity controller = level.m_8791_(prisonId);
        if (controller instanceof WaterPrisonEntity prison
                && prison.isPrisonActive()
                && target.m_20148_().equals(prison.targetUuid())) {
            persistent.m_128473_(CONTROL_MISSING_SINCE_KEY);
            return true;
        }
        if (controller != null) {
            clearControlMarker(target);
            return false;
        }

        long now = level.m_46467_();
        if (!persistent.m_128441_(CONTROL_MISSING_SINCE_KEY)) {
            // The first miss only records the tick and still reports imprisoned.
            persistent.m_128356_(CONTROL_MISSING_SINCE_KEY, now);
            return true;
        }
        if (now - persistent.m_128454_(CONTROL_MISSING_SINCE_KEY) <= 40L) {
            return true;
        }

        clearControlMarker(target);
        return false;
    }

    private static void clearControlMarker(LivingEntity target) {
        CompoundTag persistent = target.getPersistentData();
        // Both flags are read before their keys are removed below.
        boolean hasMobAi = persistent.m_128471_(CONTROL_HAS_MOB_AI_KEY);
        boolean originalNoAi = persistent.m_128471_(CONTROL_ORIGINAL_NO_AI_KEY);
        persistent.m_128473_(CONTROL_PRISON_KEY);
        persistent.m_128473_(CONTROL_MISSING_SINCE_KEY);
        persistent.m_128473_(CONTROL_HAS_MOB_AI_KEY);
        persistent.m_128473_(CONTROL_ORIGINAL_NO_AI_KEY);

        // AI state is touched only when the marker was created on a Mob. For a time-stopped mob,
        // the value is handed to TimeStasisHandler instead of being set now.
        if (hasMobAi && target instanceof Mob mob) {
            // A time-stopped mob gets the original flag applied when Time Stasis restores it.
            if (TimeStasisHandler.isEntityStopped(mob)) {
                TimeStasisHandler.overrideFrozenMobNoAiRestore(mob, originalNoAi);
            } else {
                mob.m_21557_(originalNoAi);
            }
        }
    }

    /**
     * An imprisoned entity's attacks are cancelled at the highest priority, before other listeners
     * see them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (isImprisoned(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!event.getEntity().m_9236_().f_46443_
                && event.getEntity().getPersistentData().m_128403_(CONTROL_PRISON_KEY)) {
            isImprisoned(event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // The damage source is first resolved to its actor through SoulStateHandler. A hit is
        // cancelled whenever that actor is imprisoned, not only when the direct attacker is.
        Entity actor = SoulStateHandler.resolveDamageActor(event.getSource());
        if (isImprisoned(actor)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityStruckByLightning(EntityStruckByLightningEvent event) {
        if (event.getEntity() instanceof LivingEntity target
                && target.m_9236_() instanceof ServerLevel level
                && isProtectedByPrisonFromLightning(level, target, event.getLightning())) {
            // The prison absorbs the strike for its target.
            event.setCanceled(true);
        }
    }

    /**
     * A bolt already marked for this target stays absorbed even if the prison has since ended. The
     * mark is written only when an active prison exists.
     */
    private static boolean isProtectedByPrisonFromLightning(
            ServerLevel level, LivingEntity target, LightningBolt lightning) {
        UUID targetUuid = target.m_20148_();
        if (wasVanillaLightningAbsorbed(lightning, targetUuid)) {
            return true;
        }
        if (findActivePrison(level, target) == null) {
            return false;
        }
        markVanillaLightningAbsorbed(lightning, targetUuid);
        return true;
    }

    /**
     * Public so code outside this class can pre-mark a bolt for a target. Null bolts and null
     * UUIDs are ignored.
     */
    public static void markVanillaLightningAbsorbed(
            LightningBolt lightning, @Nullable UUID targetUuid) {
        if (lightning == null || targetUuid == null) {
            return;
        }
        CompoundTag persistentData = lightning.getPersistentData();
        // The inner compound is written back with m_128365_ after the update, so the mark is
        // stored even when the compound was not already present.
        CompoundTag absorbedTargets = persistentData.m_128469_(LIGHTNING_ABSORBED_TARGETS_KEY);
        absorbedTargets.m_128379_(targetUuid.toString(), true);
        persistentData.m_128365_(LIGHTNING_ABSORBED_TARGETS_KEY, absorbedTargets);
    }

    private static boolean wasVanillaLightningAbsorbed(LightningBolt lightning, UUID targetUuid) {
        return lightning.getPersistentData()
                .m_128469_(LIGHTNING_ABSORBED_TARGETS_KEY)
                .m_128471_(targetUuid.toString());
    }

    /**
     * Left-clicking a block is cancelled for an imprisoned player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isImprisoned(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Nothing is checked when the level's f_46443_ flag is set.
        if (event.getLevel().f_46443_) {
            return;
        }
        // Projectiles owned by an imprisoned entity are not allowed to join the level.
        if (event.getEntity() instanceof Projectile projectile
                && isImprisoned(projectile.m_19749_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            discardPrisonsForTarget(level, event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout scans every server level, because a prison for this player may be in a level
        // other than the player's own.
        if (event.getEntity() instanceof ServerPlayer player) {
            discardAcrossServer(player.m_20194_(), player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Changing dimension is treated like logout and removes this player's prisons from every
        // level.
        if (event.getEntity() instanceof ServerPlayer player) {
            discardAcrossServer(player.m_20194_(), player.m_20148_());
        }
    }

    /** Discards the prisons of a living entity leaving its dimension. */
    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        // Any living entity leaving its current level drops the prisons in that level only.
        if (event.getEntity() instanceof LivingEntity living
                && living.m_9236_() instanceof ServerLevel level) {
            discardPrisonsForTarget(level, living.m_20148_());
        }
    }

    /**
     * A null server, which m_20194_ may return, makes this a no-op.
     */
    private static void discardAcrossServer(@Nullable MinecraftServer server, UUID targetUuid) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            discardPrisonsForTarget(level, targetUuid);
        }
    }

    @Nullable
    private static PrimarySelection selectPreferredPrimary(
            LivingEntity caster, LivingEntity target) {
        // Returns null when canCastAtTarget fails. The end of the selection is the target centre,
        // not a full-range point.
        if (!canCastAtTarget(caster, target)) {
            return null;
        }
        Vec3 start = caster.m_146892_();
        Vec3 contact = centerOf(target);
        return new PrimarySelection(target, start, contact, contact);
    }

    @Nullable
    private static PrimarySelection findCrosshairPrimary(LivingEntity caster, ServerLevel level) {
        // Casts a ray of RANGE length along the normalised look vector. A zero or non-finite look
        // vector selects nothing.
        Vec3 start = caster.m_146892_();
        Vec3 direction = safeDirection(caster.m_20154_());
        if (direction == null) {
            return null;
        }

        Vec3 end = start.m_82549_(direction.m_82490_(RANGE));
        // The broad-phase box spans the ray plus one block, and is filtered by isCombatValidTarget
        // before any precise clip.
        AABB scan = new AABB(start, end).m_82400_(1.0D);
        LivingEntity best = null;
        Vec3 bestContact = null;
        double bestDistanceSqr = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : level.m_6443_(
                LivingEntity.class, scan, entity -> isCombatValidTarget(caster, entity))) {
            // Clipping the inflated box gives the first entry point along the ray. Candidates the
            // ray misses are skipped.
            Optional<Vec3> contact = candidate.m_20191_().m_82400_(TARGET_INFLATION).m_82371_(start, end);
            if (contact.isEmpty()) {
                continue;
            }
            double distanceSqr = start.m_82557_(contact.get());
            // Near-equal contacts tie-break on the smaller entity id.
            if (distanceSqr < bestDistanceSqr - CONTACT_EPSILON
                    || (Math.abs(distanceSqr - bestDistanceSqr) <= CONTACT_EPSILON
                    && (best == null || candidate.m_19879_() < best.m_19879_()))) {
                best = candidate;
                bestContact = contact.get();
                bestDistanceSqr = distanceSqr;
            }
        }
        // For crosshair selection the end is the full-range point, so solid blocks and barriers
        // behind the target are also found along the same segment.
        return best == null
                ? null
                : new PrimarySelection(best, start, end, bestContact);
    }

    /**
     * Both the first solid block and the first spell barrier are searched along the whole segment.
     * Their positions are then compared as fractions of the segment with the target contact's
     * fraction.
     */
    private static SegmentResolution resolveSegment(
            ServerLevel level, LivingEntity caster, PrimarySelection primary, float damage) {
        Vec3 start = primary.start();
        Vec3 end = primary.end();
        Vec3 targetContact = primary.targetContact();
        BlockHitResult solid = firstSolidBlock(level, start, end, caster);
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
        if (solidContactWins(start, end, targetContact, solid, barrier)) {
            // A hit on the selected dome's shell is absorbed by the dome if it accepts the hit.
            if (isSelectedDomeShell(level, solid, barrier)
                    && SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage)) {
                return new SegmentResolution(SegmentKind.SECT_DOME, solid.m_82450_());
            }
            return new SegmentResolution(SegmentKind.SOLID_BLOCK, solid.m_82450_());
        }

        // Example: on an 18-block segment with the contact 9 blocks out, the target fraction is
        // 0.5. A barrier at 0.5 + 1e-6 still intercepts, while one at 0.6 does not.
        double targetFraction = segmentFraction(start, end, targetContact);
        // A barrier at or just before the target contact absorbs the shot.
        double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
        // If consumeSpellBarrierHit refuses the hit, the barrier is passed and the shot reaches
        // the target. The evaluation order means barrier is non-null whenever that call is made.
        if (barrierFraction <= targetFraction + CONTACT_EPSILON
                && SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage)) {
            return new SegmentResolution(
                    barrier.isPersonalShield()
                            ? SegmentKind.PERSONAL_SHIELD
                            : SegmentKind.SECT_DOME,
                    barrier.hitPos());
        }
        return new SegmentResolution(SegmentKind.TARGET, targetContact);
    }

    /**
     * A solid block wins ties within CONTACT_EPSILON against both the target contact and the
     * barrier. This guards against a shot slipping through a block at the same point as the
     * target.
     */
    private static boolean solidContactWins(
            Vec3 start,
            Vec3 end,
            Vec3 targetContact,
            @Nullable BlockHitResult solid,
            @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        if (solid == null) {
            return false;
        }
        double solidFraction = segmentFraction(start, end, solid.m_82450_());
        double targetFraction = segmentFraction(start, end, targetContact);
        double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
        return solidFraction <= targetFraction + CONTACT_EPSILON
                && solidFraction <= barrierFraction + CONTACT_EPSILON;
    }

    /**
     * Personal shields never qualify. The block counts if the barrier's dome claims it by packed
     * position (m_121878_), or if the block's owning dome is that same dome instance.
     */
    private static boolean isSelectedDomeShell(
            ServerLevel level,
            BlockHitResult solid,
            @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        return solid != null
                && barrier != null
                && !barrier.isPersonalShield()
                && barrier.dome() != null
                && (barrier.dome().isProtectedShellBlock(solid.m_82425_().m_121878_())
                || SectProtectionDomeHandler.domeOwningProtectedShell(level, solid.m_82425_())
                == barrier.dome());
    }

    /**
     * Clips with collider shapes and ignores fluids. Each time the hit block is a personal-shield
     * or sect barrier block, the ray restarts just beyond that block.
     */
    @Nullable
    private static BlockHitResult firstSolidBlock(
            ServerLevel level, Vec3 start, Vec3 end, LivingEntity caster) {
        Vec3 cursor = start;
        Vec3 direction = safeDirection(end.m_82546_(start));
        if (direction == null) {
            return null;
        }

        for (int skipped = 0; skipped <= MAX_BARRIER_BLOCK_SKIPS; skipped++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    cursor, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() == HitResult.Type.MISS) {
                return null;
            }
            if (!isTransientBarrierBlock(level, hit.m_82425_())) {
                return hit;
            }

            // Transient barrier blocks are skipped; the ray continues from just past their exit.
            Vec3 next = advancePastBarrierBlock(hit, end, direction);
            // Stops when the advance fails or the next point is at least as far from the start as
            // the end, so the walk cannot run past the segment.
            if (next == null || start.m_82557_(next) >= start.m_82557_(end)) {
                return null;
            }
            cursor = next;
        }
        // Too many barrier blocks in a row: treat the path as free of solid blocks.
        return null;
    }

    private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        return block instanceof PersonalSpiritShieldBarrierBlock
                || block instanceof SectProtectionBarrierBlock;
    }

    /**
     * Steps just inside the hit block, then finds where the remaining travel leaves that block's
     * unit cell along each axis, and takes the earliest exit. Example: inside x = 10.0001, travel
     * x = +5, cell 10..11, gives a fraction of 0.99999 / 5 ≈ 0.2, so the ray exits at x = 11 and
     * is nudged to 11.0001.
     */
    @Nullable
    private static Vec3 advancePastBarrierBlock(
            BlockHitResult hit, Vec3 end, Vec3 direction) {
        Vec3 inside = hit.m_82450_().m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
        Vec3 travel = end.m_82546_(inside);
        double lengthSqr = travel.m_82556_();
        // Remaining travel under 1e-4 blocks means the end is essentially reached.
        if (lengthSqr < 1.0E-8D) {
            return null;
        }

        BlockPos pos = hit.m_82425_();
        double exitFraction = 1.0D;
        exitFraction = Math.min(exitFraction, positiveExitFraction(
                inside.f_82479_, travel.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0D));
        exitFraction = Math.min(exitFraction, positiveExitFraction(
                inside.f_82480_, travel.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0D));
        exitFraction = Math.min(exitFraction, positiveExitFraction(
                inside.f_82481_, travel.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0D));
        // Guards against a fraction outside the remaining travel, which would move the cursor
        // backwards or beyond the end.
        if (!Double.isFinite(exitFraction) || exitFraction < 0.0D || exitFraction > 1.0D) {
            return null;
        }
        return inside.m_82549_(travel.m_82490_(exitFraction))
                .m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
    }

    /**
     * Returns the travel fraction at which a coordinate reaches the cell face in its direction of
     * motion, clamped at zero. An axis with almost no movement returns infinity so it never limits
     * the exit.
     */
    private static double positiveExitFraction(
            double coordinate, double delta, double minimum, double maximum) {
        if (delta > CONTACT_EPSILON) {
            return Math.max(0.0D, (maximum - coordinate) / delta);
        }
        if (delta < -CONTACT_EPSILON) {
            return Math.max(0.0D, (minimum - coordinate) / delta);
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Requires the identical level instance and excludes the caster itself. Time-stopped targets
     * are rejected here, which also removes them from crosshair candidates.
     */
    private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
        return caster != null
                && target != null
                && target != caster
                && target.m_9236_() == caster.m_9236_()
                && target.m_6084_()
                && !target.m_213877_()
                && !target.m_5833_()
                && target.m_6087_()
                && !TimeStasisHandler.isEntityStopped(target)
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    private static boolean isWithinRange(LivingEntity caster, LivingEntity target) {
        // Measured from m_146892_ to the target centre, with the same epsilon used for the 324
        // comparison.
        return caster.m_146892_().m_82557_(centerOf(target)) <= RANGE * RANGE + CONTACT_EPSILON;
    }

    private static Vec3 centerOf(LivingEntity entity) {
        // Raises m_20182_ by half of m_20206_.
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    @Nullable
    private static Vec3 safeDirection(Vec3 direction) {
        if (direction == null || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() < 1.0E-12D) {
            return null;
        }
        return direction.m_82541_();
    }

    /**
     * Projects the point onto the segment and clamps the result to [0, 1]; a degenerate segment
     * gives 0. Example: start (0,0,0), end (10,0,0), point (4,3,0) gives 40 / 100 = 0.4.
     */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 travel = end.m_82546_(start);
        double lengthSqr = travel.m_82556_();
        if (lengthSqr < 1.0E-12D) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(travel) / lengthSqr));
    }

    /**
     * The seed is drawn from the caster's random source.
     */
    private static int nextVisualSeed(@Nullable LivingEntity caster) {
        // A zero seed is replaced by a fixed non-zero fallback.
        int seed = caster == null
                ? NON_ZERO_SEED_FALLBACK
                : caster.m_217043_().m_188502_();
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * The direction falls back from the given vector to the caster's look vector, and then to +Z.
     * This means a zero-length contact offset still produces a valid flourish.
     */
    private static void playCastPresentation(
            ServerLevel level,
            LivingEntity caster,
            Vec3 direction,
            int visualSeed,
            boolean reachedTarget) {
        Vec3 safe = safeDirection(direction);
        if (safe == null) {
            safe = safeDirection(caster.m_20154_());
        }
        if (safe == null) {
            safe = new Vec3(0.0D, 0.0D, 1.0D);
        }

        // The effect origin sits 0.62 blocks ahead of m_146892_ and 0.22 below it. A cast that
        // reached its target plays at a lower pitch (1.18) than one that did not (1.42).
        Vec3 hand = caster.m_146892_().m_82549_(safe.m_82490_(0.62D))
                .m_82520_(0.0D, -0.22D, 0.0D);
        SoundSource source = soundSource(caster);
        level.m_6263_(null, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                SoundEvents.f_11778_, source, 0.46F, reachedTarget ? 1.18F : 1.42F);

        for (int i = 0; i < 4; i++) {
            double distance = 0.18D + i * 0.25D;
            Vec3 point = hand.m_82549_(safe.m_82490_(distance));
            // Uses 4-bit slices of the seed at shifts 0, 5, 10 and 15. Each slice 0..15 maps to (n
            // - 7.5) * 0.002, in [-0.015, 0.015]. Example: slice 15 adds 0.015, giving particle
            // speed 0.035.
            double curl = (((visualSeed >>> (i * 5)) & 0x0F) - 7.5D) * 0.002D;
            level.m_8767_(ModParticles.WAVE_MIST.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    2, 0.08D, 0.08D, 0.08D, 0.02D + Math.abs(curl));
        }
        level.m_8767_(ModParticles.WAVE_FOAM_FLECK.get(),
                hand.f_82479_, hand.f_82480_, hand.f_82481_,
                5, 0.16D, 0.12D, 0.16D, 0.04D);
    }

    private static void playBlockedContact(
            ServerLevel level, LivingEntity caster, Vec3 contact, SegmentKind kind) {
        // A solid block uses one sound at a low pitch (0.72). Shields and domes use another at a
        // high pitch (1.62).
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                kind == SegmentKind.SOLID_BLOCK ? SoundEvents.f_11773_ : SoundEvents.f_144243_,
                soundSource(caster), 0.48F, kind == SegmentKind.SOLID_BLOCK ? 0.72F : 1.62F);
        level.m_8767_(ModParticles.WAVE_FOAM_FLECK.get(),
                contact.f_82479_, contact.f_82480_, contact.f_82481_,
                7, 0.20D, 0.20D, 0.20D, 0.05D);
    }

    private static void playPrisonEstablished(
            ServerLevel level, LivingEntity caster, LivingEntity target) {
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                target.m_20189_(), SoundEvents.f_11767_, soundSource(caster), 0.72F, 1.32F);
    }

    private static SoundSource soundSource(LivingEntity caster) {
        // Players' casts play on the PLAYERS channel; every other caster uses HOSTILE.
        return caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Only IMPRISONED with a non-null prison counts as success in CastResult.imprisoned.
     */
    public enum StopReason {
        IMPRISONED,
        ALREADY_IMPRISONED,
        NO_TARGET,
        CASTER_LOCKED,
        SOLID_BLOCK,
        PERSONAL_SHIELD,
        SECT_DOME,
        INVALID_TARGET,
        DAMAGE_REJECTED,
        TARGET_DIED,
        SPAWN_REJECTED
    }

    /**
     * end is the full-range ray point for crosshair selection and equals targetContact for a
     * preferred target.
     */
    private record PrimarySelection(
            LivingEntity target, Vec3 start, Vec3 end, Vec3 targetContact) {
    }

    /**
     * TARGET maps to IMPRISONED here, but the final reason for an unobstructed shot is decided by
     * applyTarget.
     */
    private enum SegmentKind {
        TARGET,
        SOLID_BLOCK,
        PERSONAL_SHIELD,
        SECT_DOME;

        private StopReason stopReason() {
            return switch (this) {
                case TARGET -> StopReason.IMPRISONED;
                case SOLID_BLOCK -> StopReason.SOLID_BLOCK;
                case PERSONAL_SHIELD -> StopReason.PERSONAL_SHIELD;
                case SECT_DOME -> StopReason.SECT_DOME;
            };
        }
    }

    /**
     * Pairs the obstacle kind with the point where the shot stopped, or with the target contact
     * for TARGET.
     */
    private record SegmentResolution(SegmentKind kind, Vec3 contact) {
        private StopReason stopReason() {
            return kind.stopReason();
        }
    }

    /**
     * A non-null prison is either the newly spawned prison or the one already holding the
     * target; every other outcome, including TARGET_DIED, carries a null prison.
     */
    public record CastResult(
            StopReason stopReason,
            int visualSeed,
            float attemptedDamage,
            @Nullable UUID targetId,
            @Nullable WaterPrisonEntity prison) {
        /**
         * ALREADY_IMPRISONED returns false here even though it carries the existing prison.
         */
        public boolean imprisoned() {
            return stopReason == StopReason.IMPRISONED && prison != null;
        }

        /**
         * NO_TARGET also covers a null caster or a caster not on a ServerLevel, since cast reports
         * those the same way.
         */
        public boolean emptyCast() {
            return stopReason == StopReason.NO_TARGET;
        }

        /**
         * Empty results carry no target id and zero attempted damage.
         */
        private static CastResult empty(StopReason reason, int visualSeed) {
            return new CastResult(reason, visualSeed, 0.0F, null, null);
        }
    }
}
