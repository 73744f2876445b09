/*
 * Resolves one Verdant Bind cast on the server: cast picks a primary target, either the nearest
 * valid entity along the caster's 20-unit view ray or a caller-supplied target that passes
 * canCastAtTarget. resolveSegment then compares how far along the start-to-end segment the first
 * solid block, any spell barrier and the target lie, and the earliest contact stops the cast. Only
 * when the target is reached does applyTarget deal damage and spawn a VerdantBindEntity. Every
 * path returns a CastResult carrying a stop reason and the same visual seed, and sends one visual
 * packet. The event subscribers discard binding entities aimed at an entity when it dies, logs out
 * or changes dimension; no mutable state is shared between calls.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.network.VerdantBindCastVisualPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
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
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** Single-cast Verdant Bind resolution, single-point barrier damage, and binding cleanup. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class VerdantBindHandler {
    /**
     * Maximum reach of the cast: the crosshair ray is exactly this long, and isWithinRange
     * compares against its square.
     */
    public static final double RANGE = 20.0D;

    /**
     * Amount each candidate's box is grown before the ray test in findCrosshairPrimary, so a ray
     * that passes just beside an entity still selects it.
     */
    private static final double TARGET_INFLATION = 0.35D;
    /**
     * Shared tolerance for comparing segment fractions and squared distances, and the threshold
     * below which an axis delta counts as zero in positiveExitFraction.
     */
    private static final double CONTACT_EPSILON = 1.0E-6D;
    /**
     * Small step applied both into and out of a barrier block, so the next clip starts strictly
     * beyond the block's far face instead of on it.
     */
    private static final double RAY_ADVANCE_EPSILON = 1.0E-4D;
    /**
     * Cap on barrier blocks skipped by one firstSolidBlock walk; the loop runs at most 65 times
     * (counter 0 to 64) and then treats the path as clear.
     */
    private static final int MAX_BARRIER_BLOCK_SKIPS = 64;
    /**
     * Growth applied to the target's box when searching nearby bindings, so only bindings within
     * this margin of the target are found by the entity overload.
     */
    private static final double ACTIVE_BINDING_QUERY_INFLATION = 8.0D;
    /**
     * Seed used when there is no caster, or when the drawn seed is zero, so a visual seed is never
     * 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1447184718;

    private VerdantBindHandler() {
    }

    public static CastResult cast(LivingEntity caster) {
        return cast(caster, null);
    }

    /**
     * Resolves only the first contact along the cast path (solid block, personal shield, sect dome
     * or target); the target is damaged and bound only when nothing else intercepts the cast.
     */
    public static CastResult cast(LivingEntity caster, @Nullable LivingEntity preferredTarget) {
        // The seed is drawn before any validation so that even early empty results carry one;
        // nextVisualSeed tolerates a null caster.
        int visualSeed = nextVisualSeed(caster);
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }
        // A stopped or locked caster is rejected before any target search, and no sound or visual
        // is sent for this case.
        if (TimeStasisHandler.isEntityStopped(caster) || SpiritLockHandler.isEntityLocked(caster)) {
            return CastResult.empty(StopReason.CASTER_LOCKED, visualSeed);
        }

        // With no preferred target the crosshair ray decides; a preferred target must pass the
        // full canCastAtTarget check, including line of sight.
        PrimarySelection selection = preferredTarget == null
                ? findCrosshairPrimary(caster, level)
                : selectPreferredPrimary(caster, preferredTarget);
        if (selection == null) {
            // No target: a quiet sound near the caster plus a visual along the caster's facing.
            playEmptyCast(level, caster);
            sendVisual(level, caster, caster.m_20154_(), visualSeed);
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }

        float damage = SpellScalingHelper.scaledDamageFloat(caster, Spell.VERDANT_BIND, Spell.VERDANT_BIND.damage());
        // A non-positive scaled damage stops the cast before barriers are consulted, so no barrier
        // consumes a hit for a cast that could do nothing.
        if (damage <= 0.0F) {
            playEmptyCast(level, caster);
            sendVisual(level, caster, selection.targetContact().m_82546_(selection.start()), visualSeed);
            return new CastResult(StopReason.DAMAGE_REJECTED, visualSeed, 0.0F,
                    selection.target().m_20148_(), null);
        }

        SegmentResolution segment = resolveSegment(level, caster, selection, damage);
        // Any stop short of the target reports the segment's kind as the reason, with the sound
        // and visual placed at the contact point rather than at the target.
        if (segment.kind() != SegmentKind.TARGET) {
            playBlockedContact(level, caster, segment.contact(), segment.kind());
            sendVisual(level, caster, segment.contact().m_82546_(selection.start()), visualSeed);
            return new CastResult(segment.stopReason(), visualSeed, damage,
                    selection.target().m_20148_(), null);
        }

        return applyTarget(level, caster, selection, damage, visualSeed);
    }

    /**
     * Read-only check used for target selection: it never calls consumeSpellBarrierHit. A barrier
     * lying before the target does not make it false; only a solid block that comes first does,
     * unless that block is the shell of the dome reported as the barrier.
     */
    public static boolean canCastAtTarget(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null || target == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (TimeStasisHandler.isEntityStopped(caster) || SpiritLockHandler.isEntityLocked(caster)
                || !isCombatValidTarget(caster, target) || !isWithinRange(caster, target)) {
            return false;
        }
        Vec3 start = caster.m_146892_();
        Vec3 contact = centerOf(target);
        // Here the segment ends at the target's center, so the target's fraction is 1 and anything
        // solid along the way wins.
        BlockHitResult solid = firstSolidBlock(level, start, contact, caster);
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(
                level, caster, start, contact);
        if (!solidContactWins(start, contact, contact, solid, barrier)) {
            return true;
        }
        return isSelectedDomeShell(level, solid, barrier);
    }

    public static boolean canSelectTarget(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        return canCastAtTarget(caster, target);
    }

    /**
     * When several active bindings exist for one target, the one with the smallest m_19879_ value
     * is returned, so the choice does not depend on query order.
     */
    @Nullable
    public static VerdantBindEntity findActiveBinding(ServerLevel level, LivingEntity target) {
        if (level == null || target == null) {
            return null;
        }
        return activeBindingsForTarget(level, target).stream()
                .min(Comparator.comparingInt(Entity::m_19879_))
                .orElse(null);
    }

    public static List<VerdantBindEntity> activeBindingsForTarget(ServerLevel level, LivingEntity target) {
        // Bindings are only searched in the level the target currently occupies; a target in
        // another level yields an empty list.
        if (level == null || target == null || target.m_9236_() != level) {
            return List.of();
        }
        UUID targetUuid = target.m_20148_();
        // The result is an immutable copy, so callers cannot change the level's data through it;
        // bindings farther than the inflation margin from the target are not found by this
        // overload.
        return List.copyOf(level.m_6443_(
                VerdantBindEntity.class,
                target.m_20191_().m_82400_(ACTIVE_BINDING_QUERY_INFLATION),
                binding -> binding.isBindingActive() && targetUuid.equals(binding.targetUuid())));
    }

    /**
     * Unlike the entity overload, this scans every entity the level yields from m_8583_, so it
     * finds bindings at any distance but costs a full pass.
     */
    public static List<VerdantBindEntity> activeBindingsForTarget(ServerLevel level, UUID targetUuid) {
        if (level == null || targetUuid == null) {
            return List.of();
        }
        List<VerdantBindEntity> out = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof VerdantBindEntity binding && binding.isBindingActive()
                    && targetUuid.equals(binding.targetUuid())) {
                out.add(binding);
            }
        }
        return List.copyOf(out);
    }

    public static int removeBindingForGameTest(ServerLevel level, UUID targetUuid) {
        return discardBindingsForTarget(level, targetUuid);
    }

    /**
     * Discards bindings for the target whether active or not and returns how many were discarded;
     * null level or UUID gives 0.
     */
    public static int discardBindingsForTarget(ServerLevel level, UUID targetUuid) {
        if (level == null || targetUuid == null) {
            return 0;
        }
        // Matches are collected first and discarded afterwards, so no entity is discarded while
        // the level's entity sequence is still being iterated.
        List<VerdantBindEntity> discard = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof VerdantBindEntity binding && targetUuid.equals(binding.targetUuid())) {
                discard.add(binding);
            }
        }
        discard.forEach(VerdantBindEntity::discardImmediately);
        return discard.size();
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only bindings aimed at the dying entity in its own level are cleared; bindings it cast
        // on others are not touched here.
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            discardBindingsForTarget(level, event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout searches every level of the server, because bindings aimed at the player may
            // sit in any of them.
            discardAcrossServer(player.m_20194_(), player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Fires after the move, when the player is already in the new level, so all levels are
            // searched rather than only the current one.
            discardAcrossServer(player.m_20194_(), player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        // Fires before travel, while the entity is still in its old level, so only that level is
        // searched.
        if (event.getEntity() instanceof LivingEntity living
                && living.m_9236_() instanceof ServerLevel level) {
            discardBindingsForTarget(level, living.m_20148_());
        }
    }

    private static void discardAcrossServer(@Nullable MinecraftServer server, UUID targetUuid) {
        if (server == null) {
            return;
        }
        // Iterates every level the server yields from m_129785_; a null server means nothing is
        // discarded.
        for (ServerLevel level : server.m_129785_()) {
            discardBindingsForTarget(level, targetUuid);
        }
    }

    /**
     * The preferred path reuses canCastAtTarget, and both the segment end and the target contact
     * are the target's center, so resolveSegment sees the target at fraction 1.
     */
    @Nullable
    private static PrimarySelection selectPreferredPrimary(LivingEntity caster, LivingEntity target) {
        if (!canCastAtTarget(caster, target)) {
            return null;
        }
        Vec3 start = caster.m_146892_();
        Vec3 end = centerOf(target);
        return new PrimarySelection(target, start, end, end);
    }

    @Nullable
    private static PrimarySelection findCrosshairPrimary(LivingEntity caster, ServerLevel level) {
        Vec3 start = caster.m_146892_();
        // A zero-length or non-finite facing vector means no ray can be cast, so the crosshair
        // selection is empty.
        Vec3 direction = safeDirection(caster.m_20154_());
        if (direction == null) {
            return null;
        }
        Vec3 end = start.m_82549_(direction.m_82490_(RANGE));
        // The query box spans the whole ray plus 1 on every side, so entities whose grown box
        // touches the ray are included as candidates.
        AABB scan = new AABB(start, end).m_82400_(1.0D);
        LivingEntity best = null;
        Vec3 bestContact = null;
        double bestDistanceSqr = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, scan,
                entity -> isCombatValidTarget(caster, entity))) {
            // Each candidate counts only if the ray enters its box after growth by
            // TARGET_INFLATION; the entry point becomes the contact used for distance.
            Optional<Vec3> contact = candidate.m_20191_()
                    .m_82400_(TARGET_INFLATION).m_82371_(start, end);
            if (contact.isEmpty()) {
                continue;
            }
            double distanceSqr = start.m_82557_(contact.get());
            // The nearest contact wins; distances within CONTACT_EPSILON are ties broken by the
            // smaller m_19879_ value. On the first candidate bestDistanceSqr is infinite, so the
            // first comparison always succeeds.
            if (distanceSqr < bestDistanceSqr - CONTACT_EPSILON
                    || (Math.abs(distanceSqr - bestDistanceSqr) <= CONTACT_EPSILON
                    && (best == null || candidate.m_19879_() < best.m_19879_()))) {
                best = candidate;
                bestContact = contact.get();
                bestDistanceSqr = distanceSqr;
            }
        }
        // No line-of-sight check is made here; solid blocks and barriers along the ray are judged
        // later in resolveSegment.
        return best == null ? null : new PrimarySelection(best, start, end, bestContact);
    }

    /** Compares solid block, barrier and target contacts along the start-to-end segment. */
    private static SegmentResolution resolveSegment(ServerLevel level, LivingEntity caster,
                                                    PrimarySelection selection, float damage) {
        // For a crosshair selection end is the far end of the 20-unit ray, so the target lies
        // somewhere inside the segment; for a preferred target end equals the target center.
        Vec3 start = selection.start();
        Vec3 end = selection.end();
        Vec3 targetContact = selection.targetContact();

        BlockHitResult solid = firstSolidBlock(level, start, end, caster);
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(
                level, caster, start, end);
        // A solid block at or before both the target and the barrier (ties go to the block) stops
        // the cast. If that block belongs to the dome found as the barrier and the dome consumes
        // the hit, the stop counts as the dome.
        if (solidContactWins(start, end, targetContact, solid, barrier)) {
            if (isSelectedDomeShell(level, solid, barrier)) {
                if (SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage)) {
                    return new SegmentResolution(SegmentKind.SECT_DOME, solid.m_82450_());
                }
            }
            return new SegmentResolution(SegmentKind.SOLID_BLOCK, solid.m_82450_());
        }

        double targetFraction = segmentFraction(start, end, targetContact);
        double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
        // A barrier at the same fraction as the target intercepts it. If the barrier does not
        // consume the hit, the target is reached unless a solid block lies before it.
        if (barrierFraction <= targetFraction + CONTACT_EPSILON) {
            if (SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage)) {
                return new SegmentResolution(barrier.isPersonalShield()
                        ? SegmentKind.PERSONAL_SHIELD : SegmentKind.SECT_DOME, barrier.hitPos());
            }
            if (solidContactWins(start, end, targetContact, solid, null)) {
                return new SegmentResolution(SegmentKind.SOLID_BLOCK, solid.m_82450_());
            }
        }
        // Reached when no barrier lies before the target, or a barrier declined the hit and no
        // solid block lies before the target.
        return new SegmentResolution(SegmentKind.TARGET, targetContact);
    }

    /**
     * Compares positions as fractions of the start-to-end segment; a null solid hit never wins,
     * and a null barrier counts as infinitely far.
     */
    private static boolean solidContactWins(Vec3 start, Vec3 end, Vec3 targetContact,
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
     * Dome identity is compared by reference: the block must be listed as a protected shell block
     * of the barrier's dome by its m_121878_ value, or domeOwningProtectedShell must return that
     * same dome. Personal shields never qualify.
     */
    private static boolean isSelectedDomeShell(ServerLevel level, BlockHitResult solid,
                                               @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        if (solid == null || barrier == null || barrier.isPersonalShield() || barrier.dome() == null) {
            return false;
        }
        return barrier.dome().isProtectedShellBlock(solid.m_82425_().m_121878_())
                || SectProtectionDomeHandler.domeOwningProtectedShell(level, solid.m_82425_()) == barrier.dome();
    }

    /** Skips personal-shield and sect barrier blocks; any other collider block ends line of sight. */
    @Nullable
    private static BlockHitResult firstSolidBlock(ServerLevel level, Vec3 start, Vec3 end, LivingEntity caster) {
        // Returns the first collider block hit that is not a barrier block, or null when the ray
        // reaches end, the skip cap runs out or a step cannot be computed.
        Vec3 cursor = start;
        Vec3 direction = safeDirection(end.m_82546_(start));
        if (direction == null) {
            return null;
        }
        for (int skipped = 0; skipped <= MAX_BARRIER_BLOCK_SKIPS; skipped++) {
            // Clips against collider shapes only and ignores fluids, with the caster passed as the
            // context entity.
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    cursor, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() == HitResult.Type.MISS) {
                return null;
            }
            if (!isTransientBarrierBlock(level, hit.m_82425_())) {
                return hit;
            }

            Vec3 next = advancePastBarrierBlock(hit, end, direction);
            // Stepping past a barrier block can overshoot end; once the new cursor is at least as
            // far from start as end is, nothing solid remains before end.
            if (next == null || start.m_82557_(next) >= start.m_82557_(end)) {
                return null;
            }
            cursor = next;
        }
        return null;
    }

    private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        return block instanceof PersonalSpiritShieldBarrierBlock
                || block instanceof SectProtectionBarrierBlock;
    }

    @Nullable
    private static Vec3 advancePastBarrierBlock(BlockHitResult hit, Vec3 end, Vec3 direction) {
        // The hit point is moved slightly into the block so that the exit calculation measures
        // from inside it rather than from its entry face.
        Vec3 inside = hit.m_82450_().m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
        Vec3 travel = end.m_82546_(inside);
        if (travel.m_82556_() < 1.0E-8D) {
            return null;
        }
        BlockPos pos = hit.m_82425_();
        // Starting at 1 caps the result at the segment end; axes that never exit give infinity and
        // do not lower it. Example: inside x 5.0001, travel x 10, block spanning 5 to 6 gives (6 -
        // 5.0001) / 10 = 0.09999, an exit at about x 6.
        double exitFraction = 1.0D;
        exitFraction = Math.min(exitFraction, positiveExitFraction(
                inside.f_82479_, travel.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0D));
        exitFraction = Math.min(exitFraction, positiveExitFraction(
                inside.f_82480_, travel.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0D));
        exitFraction = Math.min(exitFraction, positiveExitFraction(
                inside.f_82481_, travel.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0D));
        if (!Double.isFinite(exitFraction) || exitFraction < 0.0D || exitFraction > 1.0D) {
            return null;
        }
        // The exit point gets another small push past the face so the next clip does not hit the
        // same block again.
        return inside.m_82549_(travel.m_82490_(exitFraction)).m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
    }

    /**
     * For one axis, how far along delta (as a fraction) the point reaches the block's far face:
     * the max face when moving up, the min face when moving down. A near-zero delta never exits on
     * that axis and yields infinity; negatives clamp to 0.
     */
    private static double positiveExitFraction(double coordinate, double delta, double minimum, double maximum) {
        if (delta > CONTACT_EPSILON) {
            return Math.max(0.0D, (maximum - coordinate) / delta);
        }
        if (delta < -CONTACT_EPSILON) {
            return Math.max(0.0D, (minimum - coordinate) / delta);
        }
        return Double.POSITIVE_INFINITY;
    }

    private static CastResult applyTarget(ServerLevel level, LivingEntity caster, PrimarySelection selection,
                                          float damage, int visualSeed) {
        // The body center, not the crosshair contact, is used for the shield check and the visual,
        // so both paths aim at the same point on the target.
        LivingEntity target = selection.target();
        Vec3 targetContact = centerOf(target);
        // The target is checked again here, adding canApplyOffensiveEffect, which selection never
        // checked; failing it reports INVALID_TARGET without damage.
        if (!isCombatValidTarget(caster, target)
                || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
            sendVisual(level, caster, targetContact.m_82546_(selection.start()), visualSeed);
            return new CastResult(StopReason.INVALID_TARGET, visualSeed, damage, target.m_20148_(), null);
        }
        // A personal shield taking the direct hit stops the cast before any damage, with the
        // blocked-contact sound at the target.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, targetContact, damage)) {
            playBlockedContact(level, caster, targetContact, SegmentKind.PERSONAL_SHIELD);
            sendVisual(level, caster, targetContact.m_82546_(selection.start()), visualSeed);
            return new CastResult(StopReason.PERSONAL_SHIELD, visualSeed, damage, target.m_20148_(), null);
        }

        boolean hurtAccepted = target.m_6469_(SpellDamageSourceHelper.directSpell(caster), damage);
        // A refused hurt reports DAMAGE_REJECTED; an accepted hurt that leaves the target dead or
        // removed reports TARGET_DIED, so no binding is spawned on a dead target.
        if (!hurtAccepted || !target.m_6084_() || target.m_213877_()) {
            sendVisual(level, caster, targetContact.m_82546_(selection.start()), visualSeed);
            return new CastResult(hurtAccepted ? StopReason.TARGET_DIED : StopReason.DAMAGE_REJECTED,
                    visualSeed, damage, target.m_20148_(), null);
        }

        // The binding is created only after damage lands and reuses the visual seed, so the entity
        // and the packet share one seed.
        VerdantBindEntity binding = new VerdantBindEntity(level, caster, target, visualSeed);
        // If the level refuses to add the binding, the damage already dealt stays and the result
        // carries no binding.
        if (!level.m_7967_(binding)) {
            sendVisual(level, caster, targetContact.m_82546_(selection.start()), visualSeed);
            return new CastResult(StopReason.SPAWN_REJECTED, visualSeed, damage, target.m_20148_(), null);
        }
        playBindingEstablished(level, caster, target);
        sendVisual(level, caster, targetContact.m_82546_(selection.start()), visualSeed);
        return new CastResult(StopReason.BOUND, visualSeed, damage, target.m_20148_(), binding);
    }

    /**
     * Requires a distinct target in the same level object that is alive and not removed, passes
     * the m_5833_ and m_6087_ checks, and is not stopped, warded, soul-excluded or sect-protected.
     */
    private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null && target != caster
                && target.m_9236_() == caster.m_9236_() && target.m_6084_() && !target.m_213877_()
                && !target.m_5833_() && target.m_6087_()
                && !TimeStasisHandler.isEntityStopped(target)
                && !SpiritUnbindingHandler.isWarded(target)
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    private static boolean isWithinRange(LivingEntity caster, LivingEntity target) {
        // RANGE squared plus a small tolerance
        return caster.m_146892_().m_82557_(centerOf(target)) <= 400.000001D;
    }

    /**
     * Lifts the entity position by half of m_20206_, giving the point used for range, line of
     * sight and visuals.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    /**
     * Rejects null, non-finite components and vectors with squared length below 1e-12, returning
     * the vector's m_82541_ form otherwise; callers fall back or give up on null.
     */
    @Nullable
    private static Vec3 safeDirection(@Nullable Vec3 direction) {
        if (direction == null || !Double.isFinite(direction.f_82479_) || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_) || direction.m_82556_() < 1.0E-12D) {
            return null;
        }
        return direction.m_82541_();
    }

    /**
     * Projects point onto the start-to-end segment and clamps to [0, 1]. Example: start (0,0,0),
     * end (10,0,0), point (4,3,0) gives 40 / 100 = 0.4; a degenerate segment returns 0.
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
     * Draws an int from the caster's m_217043_ source; a draw of exactly 0 is replaced by the
     * fallback, so the result is never 0.
     */
    private static int nextVisualSeed(@Nullable LivingEntity caster) {
        int seed = (caster == null ? NON_ZERO_SEED_FALLBACK : caster.m_217043_().m_188502_());
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * The direction falls back first to the caster's facing and then to +Z, so a packet is always
     * sent with a usable direction.
     */
    private static void sendVisual(ServerLevel level, LivingEntity caster, Vec3 direction, int visualSeed) {
        Vec3 safe = safeDirection(direction);
        if (safe == null) {
            safe = safeDirection(caster.m_20154_());
        }
        if (safe == null) {
            safe = new Vec3(0.0D, 0.0D, 1.0D);
        }
        VerdantBindCastVisualPacket.send(level, caster, safe, visualSeed);
    }

    private static void playEmptyCast(ServerLevel level, LivingEntity caster) {
        Vec3 direction = safeDirection(caster.m_20154_());
        if (direction == null) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // Places the sound slightly in front of and below the start point, near the hand, rather
        // than at the eyes.
        Vec3 hand = caster.m_146892_().m_82549_(direction.m_82490_(0.62D)).m_82520_(0.0D, -0.2D, 0.0D);
        level.m_6263_(null, hand.f_82479_, hand.f_82480_, hand.f_82481_, SoundEvents.f_11991_,
                soundSource(caster), 0.34F, 1.54F);
    }

    private static void playBlockedContact(ServerLevel level, LivingEntity caster, Vec3 contact,
                                           SegmentKind kind) {
        // A solid block gives a low-pitched sound at the contact; a shield or dome stop gives a
        // different, high-pitched sound.
        if (kind == SegmentKind.SOLID_BLOCK) {
            level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_, SoundEvents.f_11991_,
                    soundSource(caster), 0.36F, 0.68F);
            return;
        }
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_, SoundEvents.f_144243_,
                soundSource(caster), 0.48F, 1.68F);
    }

    private static void playBindingEstablished(ServerLevel level, LivingEntity caster, LivingEntity target) {
        // Played at the target's position, not the contact point, once the binding entity has been
        // added.
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(), SoundEvents.f_144241_,
                soundSource(caster), 0.82F, 0.62F);
    }

    /**
     * Player casters use the player sound category; every other caster, hostile or not, uses the
     * hostile category.
     */
    private static SoundSource soundSource(LivingEntity caster) {
        return caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Why a cast ended; only BOUND means a binding entity was spawned.
     */
    public enum StopReason {
        BOUND, NO_TARGET, CASTER_LOCKED, SOLID_BLOCK, PERSONAL_SHIELD, SECT_DOME,
        INVALID_TARGET, DAMAGE_REJECTED, TARGET_DIED, SPAWN_REJECTED
    }

    /**
     * attemptedDamage is 0 and targetId null for casts that end before a target is chosen, and
     * binding is non-null only on the BOUND path.
     */
    public record CastResult(StopReason stopReason, int visualSeed, float attemptedDamage,
                             @Nullable UUID targetId, @Nullable VerdantBindEntity binding) {
        /**
         * Needs both the BOUND reason and a binding, so a malformed result with a null binding
         * does not count as bound.
         */
        public boolean bound() {
            return stopReason == StopReason.BOUND && binding != null;
        }

        /**
         * Only NO_TARGET counts as empty; a locked caster or a blocked cast is not an empty cast.
         */
        public boolean emptyCast() {
            return stopReason == StopReason.NO_TARGET;
        }

        /**
         * Used for results that carry no damage, target or binding.
         */
        private static CastResult empty(StopReason reason, int visualSeed) {
            return new CastResult(reason, visualSeed, 0.0F, null, null);
        }

        @Nullable
        public UUID targetId() {
            return targetId;
        }

        @Nullable
        public VerdantBindEntity binding() {
            return binding;
        }
    }

    /**
     * The kind of first contact along the segment; TARGET is the only kind that lets cast continue
     * to applyTarget.
     */
    private enum SegmentKind {
        TARGET, SOLID_BLOCK, PERSONAL_SHIELD, SECT_DOME;

        /**
         * Maps each contact kind to the stop reason reported to callers; TARGET maps to BOUND.
         */
        private StopReason stopReason() {
            return switch (this) {
                case TARGET -> StopReason.BOUND;
                case SOLID_BLOCK -> StopReason.SOLID_BLOCK;
                case PERSONAL_SHIELD -> StopReason.PERSONAL_SHIELD;
                case SECT_DOME -> StopReason.SECT_DOME;
            };
        }
    }

    /**
     * start and end bound the segment used for fractions, and targetContact is where the target
     * was met: the grown-box entry point for a crosshair selection, the center for a preferred
     * one.
     */
    private record PrimarySelection(LivingEntity target, Vec3 start, Vec3 end, Vec3 targetContact) {}

    /**
     * Pairs the contact kind with the world point where the sound and visual are placed.
     */
    private record SegmentResolution(SegmentKind kind, Vec3 contact) {
        private StopReason stopReason() {
            return kind.stopReason();
        }
    }
}
