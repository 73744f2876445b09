/*
 * Resolves a server-side binding spell from a caster to one living target and reports the outcome
 * as a CastResult. A primary target comes either from a crosshair ray scan or from a preferred
 * target, optionally cast from a separate origin. The straight start-to-end segment is then
 * checked for solid blocks, personal shields and sect domes before damage is dealt and a
 * VerdantBindEntity is spawned. Blocks, barriers and target contacts are compared by their
 * fraction along that same segment. Past the caster checks, each outcome also sends a cast visual
 * packet carrying the seed returned in the result. Event subscribers discard bindings whose target
 * dies, logs out or changes dimension.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class VerdantBindHandler {
    /**
     * Maximum reach in blocks. It is compared squared, so a target center exactly 20 blocks away
     * passes against 400 plus CONTACT_EPSILON, and it sets the crosshair ray length.
     */
    public static final double RANGE = 20.0D;
    /**
     * Candidate boxes in the crosshair scan are grown by this much on every side, so rays passing
     * just beside an entity still select it.
     */
    private static final double TARGET_INFLATION = 0.35D;
    /**
     * Tolerance for fraction and squared-distance comparisons; values within it count as tied, and
     * a tie between a blocker and the target goes to the blocker.
     */
    private static final double CONTACT_EPSILON = 0.000001D;
    /**
     * Small nudge along the ray so the next clip starts inside or past a barrier block instead of
     * hitting the same face again.
     */
    private static final double RAY_ADVANCE_EPSILON = 0.0001D;
    /**
     * The skip loop runs for values 0 through 64, so at most 65 clips are made; if all hit barrier
     * blocks, no solid block is reported.
     */
    private static final int MAX_BARRIER_BLOCK_SKIPS = 64;
    /**
     * Bindings are only found by the entity overload if they lie within this distance of the
     * target's box.
     */
    private static final double ACTIVE_BINDING_QUERY_INFLATION = 8.0D;
    /**
     * Substituted whenever the caster is null or its random yields zero, so a visual seed is never
     * zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1447184718;

    private VerdantBindHandler() {
    }

    /**
     * Casts with no preferred target, so the target comes from the crosshair scan.
     */
    public static CastResult cast(LivingEntity caster) {
        return cast(caster, null);
    }

    /**
     * Casts from the caster's eye. A non-null {@code preferredTarget} must be directly reachable;
     * otherwise the cast deliberately yields no binding instead of selecting a different entity.
     * A null preferred target falls back to the server-side crosshair scan.
     */
    public static CastResult cast(LivingEntity caster, @Nullable LivingEntity preferredTarget) {
        // The seed is drawn before validation, so even rejected casts return one.
        final int visualSeed = nextVisualSeed(caster);
        // Early rejections here and below make no sound and send no visual packet; the pattern
        // binding supplies the level used by the rest of the method.
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }
        if (TimeStasisHandler.isEntityStopped(caster) || SpiritLockHandler.isEntityLocked(caster)) {
            return CastResult.empty(StopReason.CASTER_LOCKED, visualSeed);
        }

        final PrimarySelection selection = preferredTarget == null
                ? findCrosshairPrimary(caster, level)
                : selectPreferredPrimary(caster, preferredTarget);
        // No reachable target: a fizzle sound plays and the visual follows the caster's look
        // vector.
        if (selection == null) {
            playEmptyCast(level, caster);
            sendVisual(level, caster, caster.m_20154_(), visualSeed);
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }

        // NaN as the snapshot tells resolveSelectedCast to use the scaled spell damage; the
        // duration multiplier is 1.
        return resolveSelectedCast(level, caster, selection, visualSeed, Float.NaN, 1);
    }

    /**
     * Casts from the given origin toward {@code preferredTarget}. A finite {@code damageSnapshot}
     * replaces the scaled spell damage.
     */
    public static CastResult castFromOrigin(LivingEntity caster,
                                            @Nullable LivingEntity preferredTarget,
                                            Vec3 origin,
                                            float damageSnapshot) {
        // Delegates with a duration multiplier of 1.
        return castFromOrigin(caster, preferredTarget, origin, damageSnapshot, 1);
    }

    /**
     * Same gates as cast, but the ray starts at origin and there is no crosshair fallback, so a
     * null preferredTarget always ends as NO_TARGET.
     */
    public static CastResult castFromOrigin(LivingEntity caster,
                                            @Nullable LivingEntity preferredTarget,
                                            Vec3 origin,
                                            float damageSnapshot,
                                            int durationMultiplier) {
        final int visualSeed = nextVisualSeed(caster);
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }
        if (TimeStasisHandler.isEntityStopped(caster) || SpiritLockHandler.isEntityLocked(caster)) {
            return CastResult.empty(StopReason.CASTER_LOCKED, visualSeed);
        }

        PrimarySelection selection = selectPreferredPrimary(caster, preferredTarget, origin);
        if (selection == null) {
            playEmptyCast(level, caster);
            sendVisual(level, caster, caster.m_20154_(), visualSeed);
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }
        return resolveSelectedCast(level, caster, selection, visualSeed, damageSnapshot, durationMultiplier);
    }

    /**
     * Runs damage resolution, then segment blocking, then target application, in that order.
     */
    private static CastResult resolveSelectedCast(ServerLevel level,
                                                  LivingEntity caster,
                                                  PrimarySelection selection,
                                                  int visualSeed,
                                                  float damageSnapshot,
                                                  int durationMultiplier) {
        // A finite snapshot is clamped at zero, so -3 becomes 0; NaN or infinity falls back to
        // scaled spell damage.
        final float immediateDamage = Float.isFinite(damageSnapshot)
                ? Math.max(0.0F, damageSnapshot)
                : SpellScalingHelper.scaledDamageFloat(caster, Spell.VERDANT_BIND, Spell.VERDANT_BIND.damage());
        // Zero damage stops before resolveSegment, so no barrier charge is spent; the target id is
        // still reported.
        if (immediateDamage <= 0.0F) {
            playEmptyCast(level, caster);
            sendVisual(level, caster, selection.targetContact().m_82546_(selection.start()), visualSeed);
            return new CastResult(StopReason.DAMAGE_REJECTED, visualSeed, 0.0F,
                    selection.target().m_20148_(), null);
        }
        // Must run after damage is known positive, since resolving may consume barrier charge
        // scaled by this damage.
        final SegmentResolution resolution = resolveSegment(level, caster, selection, immediateDamage);

        // Any blocker ends the cast at its contact point, with the stop reason mapped from the
        // segment kind.
        if (resolution.kind() != SegmentKind.TARGET) {
            playBlockedContact(level, caster, resolution.contact(), resolution.kind());
            sendVisual(level, caster, resolution.contact().m_82546_(selection.start()), visualSeed);
            return new CastResult(resolution.stopReason(), visualSeed, immediateDamage,
                    selection.target().m_20148_(), null);
        }

        return applyTarget(level, caster, selection, immediateDamage, visualSeed, durationMultiplier);
    }

    /**
     * Each failure below still sends a visual toward the target before returning.
     */
    private static CastResult applyTarget(ServerLevel level,
                                          LivingEntity caster,
                                          PrimarySelection selection,
                                          float immediateDamage,
                                          int visualSeed,
                                          int durationMultiplier) {
        final LivingEntity target = selection.target();
        // The target center is used rather than the ray contact, so visuals aim at the center even
        // for crosshair selections.
        final Vec3 contact = centerOf(target);
        // Validity is checked again here, together with the sect rule for applying (not just
        // targeting) offensive effects.
        if (!isCombatValidTarget(caster, target)
                || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
            sendVisual(level, caster, contact.m_82546_(selection.start()), visualSeed);
            return new CastResult(StopReason.INVALID_TARGET, visualSeed, immediateDamage,
                    target.m_20148_(), null);
        }
        // Shield interception comes after validity checks and before any damage is attempted.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, contact, immediateDamage, caster)) {
            // The shield absorbed the hit, so the target is never hurt.
            playBlockedContact(level, caster, contact, SegmentKind.PERSONAL_SHIELD);
            sendVisual(level, caster, contact.m_82546_(selection.start()), visualSeed);
            return new CastResult(StopReason.PERSONAL_SHIELD, visualSeed, immediateDamage,
                    target.m_20148_(), null);
        }

        // The return value tells whether the damage was accepted.
        final boolean damaged = target.m_6469_(
                SpellDamageSourceHelper.directSpell(caster), immediateDamage);
        // Rejected damage reports DAMAGE_REJECTED; accepted damage that leaves the target failing
        // the two entity checks reports TARGET_DIED.
        if (!damaged || !target.m_6084_() || target.m_213877_()) {
            sendVisual(level, caster, contact.m_82546_(selection.start()), visualSeed);
            return new CastResult(damaged ? StopReason.TARGET_DIED : StopReason.DAMAGE_REJECTED,
                    visualSeed, immediateDamage, target.m_20148_(), null);
        }
        if (DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.VERDANT_BIND)) {
            // The damage has been dealt; only the binding itself is prevented.
            sendVisual(level, caster, contact.m_82546_(selection.start()), visualSeed);
            return new CastResult(StopReason.CONTROL_IMMUNE, visualSeed, immediateDamage,
                    target.m_20148_(), null);
        }

        // The binding receives the same visual seed as the packet, so both share one seed.
        final VerdantBindEntity binding = new VerdantBindEntity(level, caster, target, visualSeed);
        // The multiplier is set before spawning so the entity carries it from its first tick.
        binding.setDurationMultiplier(durationMultiplier);
        // If the level refuses the entity, damage has already been dealt but no binding is
        // returned.
        if (!level.m_7967_(binding)) {
            sendVisual(level, caster, contact.m_82546_(selection.start()), visualSeed);
            return new CastResult(StopReason.SPAWN_REJECTED, visualSeed, immediateDamage,
                    target.m_20148_(), null);
        }

        playBindingEstablished(level, caster, target);
        sendVisual(level, caster, contact.m_82546_(selection.start()), visualSeed);
        // The only path that returns a binding, so bound() is true only here.
        return new CastResult(StopReason.BOUND, visualSeed, immediateDamage,
                target.m_20148_(), binding);
    }

    /**
     * Lightweight server check whether the target can currently be hit. It does not consume
     * barrier charge; {@link #cast} is the path that actually fires.
     */
    public static boolean canCastAtTarget(@Nullable LivingEntity caster,
                                          @Nullable LivingEntity target) {
        // Mirrors the caster gate of cast, and adds target validity and the squared range check
        // from the eye.
        if (caster == null || target == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)
                || TimeStasisHandler.isEntityStopped(caster)
                || SpiritLockHandler.isEntityLocked(caster)
                || !isCombatValidTarget(caster, target) || !isWithinRange(caster, target)) {
            return false;
        }
        final Vec3 start = caster.m_146892_();
        final Vec3 contact = centerOf(target);
        // The segment ends at the target center, so the target fraction is 1 and any solid hit on
        // the way beats the target.
        final BlockHitResult solidHit = firstSolidBlock(level, start, contact, caster);
        final SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(level, caster, start, contact);
        // Passes when there is no solid hit, or a barrier lies before it; barriers themselves
        // never fail this check because no charge is spent here.
        if (!solidContactWins(start, contact, contact, solidHit, barrier)) {
            return true;
        }

        // A blocking solid hit only passes when it is the shell of the selected dome.
        return isSelectedDomeShell(level, solidHit, barrier);
    }

    /**
     * Same answer as canCastAtTarget.
     */
    public static boolean canSelectTarget(@Nullable LivingEntity caster,
                                          @Nullable LivingEntity target) {
        return canCastAtTarget(caster, target);
    }

    /** Returns the active binding with the lowest entity id when the target has several. */
    @Nullable
    public static VerdantBindEntity findActiveBinding(ServerLevel level, LivingEntity target) {
        // Taking the lowest entity id gives a stable choice among several active bindings.
        return level == null || target == null ? null : activeBindingsForTarget(level, target).stream()
                .min(Comparator.comparingInt(Entity::m_19879_))
                .orElse(null);
    }

    /**
     * Only searches around the target's box in its own level; a level mismatch yields an empty
     * list.
     */
    public static List<VerdantBindEntity> activeBindingsForTarget(ServerLevel level, LivingEntity target) {
        if (level == null || target == null || target.m_9236_() != level) {
            return List.of();
        }
        final UUID targetId = target.m_20148_();
        final AABB search = target.m_20191_().m_82400_(ACTIVE_BINDING_QUERY_INFLATION);
        // Returns an immutable copy of the matching active bindings.
        return List.copyOf(level.m_6443_(VerdantBindEntity.class, search,
                binding -> binding.isBindingActive() && targetId.equals(binding.targetUuid())));
    }

    /**
     * Walks every entity the level yields, so this works even without the target entity at hand.
     */
    public static List<VerdantBindEntity> activeBindingsForTarget(ServerLevel level, UUID targetId) {
        if (level == null || targetId == null) {
            return List.of();
        }
        final List<VerdantBindEntity> matches = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof VerdantBindEntity binding && binding.isBindingActive()
                    && targetId.equals(binding.targetUuid())) {
                matches.add(binding);
            }
        }
        return List.copyOf(matches);
    }

    /** Test helper that removes bindings by target UUID. */
    public static int removeBindingForGameTest(ServerLevel level, UUID targetId) {
        return discardBindingsForTarget(level, targetId);
    }

    /** Discards every binding for the target UUID in this level and returns how many were removed. */
    public static int discardBindingsForTarget(ServerLevel level, UUID targetId) {
        if (level == null || targetId == null) {
            return 0;
        }
        final List<VerdantBindEntity> matches = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof VerdantBindEntity binding
                    && targetId.equals(binding.targetUuid())) {
                matches.add(binding);
            }
        }
        matches.forEach(VerdantBindEntity::discardImmediately);
        return matches.size();
    }

    // Bindings are dropped when their target dies, logs out or leaves the dimension.
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only server levels hold bindings to discard.
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            discardBindingsForTarget(level, event.getEntity().m_20148_());
        }
    }

    /**
     * Logout clears bindings in every server level, not just the player's current one.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            discardAcrossServer(player.m_20194_(), player.m_20148_());
        }
    }

    /**
     * After a dimension change, bindings are cleared in every level by the player's UUID.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            discardAcrossServer(player.m_20194_(), player.m_20148_());
        }
    }

    /**
     * Runs for any living entity and uses the level it is in when the event fires.
     */
    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof LivingEntity living
                && living.m_9236_() instanceof ServerLevel level) {
            discardBindingsForTarget(level, living.m_20148_());
        }
    }

    /**
     * A null server means nothing is discarded.
     */
    private static void discardAcrossServer(@Nullable MinecraftServer server, UUID targetId) {
        if (server == null) {
            return;
        }
        for (ServerLevel bindingLevel : server.m_129785_()) {
            discardBindingsForTarget(bindingLevel, targetId);
        }
    }

    /**
     * The preferred target must pass {@link #canCastAtTarget}; the ray then aims from the caster's
     * eye at the target's center.
     */
    @Nullable
    private static PrimarySelection selectPreferredPrimary(LivingEntity caster,
                                                             LivingEntity target) {
        if (!canCastAtTarget(caster, target)) {
            return null;
        }
        final Vec3 start = caster.m_146892_();
        final Vec3 contact = centerOf(target);
        return new PrimarySelection(target, start, contact, contact);
    }

    /**
     * Does not test for walls; obstructions between origin and target are left to resolveSegment.
     */
    @Nullable
    private static PrimarySelection selectPreferredPrimary(LivingEntity caster,
                                                           @Nullable LivingEntity target,
                                                           Vec3 origin) {
        if (caster == null || target == null || origin == null
                || !Double.isFinite(origin.f_82479_) || !Double.isFinite(origin.f_82480_)
                || !Double.isFinite(origin.f_82481_) || !isCombatValidTarget(caster, target)) {
            return null;
        }
        final Vec3 contact = centerOf(target);
        // Range is measured from origin, not the eye, and the path between the two must be loaded.
        if (origin.m_82557_(contact) > RANGE * RANGE + CONTACT_EPSILON
                || !(caster.m_9236_() instanceof ServerLevel level)
                || !TalismanProjectileSupport.isMotionPathLoaded(level, origin, contact)) {
            return null;
        }
        return new PrimarySelection(target, origin, contact, contact);
    }

    /**
     * Casts a ray of RANGE blocks from the eye along the look vector and picks the nearest valid
     * entity it crosses.
     */
    @Nullable
    private static PrimarySelection findCrosshairPrimary(LivingEntity caster, ServerLevel level) {
        final Vec3 start = caster.m_146892_();
        final Vec3 direction = safeDirection(caster.m_20154_());
        if (direction == null) {
            return null;
        }
        final Vec3 end = start.m_82549_(direction.m_82490_(RANGE));
        // The box spans the whole ray, grown by one block, so every entity it could cross is
        // gathered; candidates are pre-filtered by isCombatValidTarget.
        final AABB search = new AABB(start, end).m_82400_(1.0D);
        LivingEntity best = null;
        Vec3 bestContact = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, search, entity -> isCombatValidTarget(caster, entity))) {
            // The contact is where the ray enters the inflated box; a miss skips the candidate.
            Optional<Vec3> contact = candidate.m_20191_().m_82400_(TARGET_INFLATION).m_82371_(start, end);
            if (contact.isEmpty()) {
                continue;
            }
            final double distance = start.m_82557_(contact.get());
            // Squared distances are compared; within CONTACT_EPSILON, the lower entity id wins, so
            // 25.0 and 25.0000005 tie. The first hit always wins since bestDistance starts
            // infinite.
            if (distance < bestDistance - CONTACT_EPSILON
                    || (Math.abs(distance - bestDistance) <= CONTACT_EPSILON
                    && best != null && candidate.m_19879_() < best.m_19879_())) {
                best = candidate;
                bestContact = contact.get();
                bestDistance = distance;
            }
        }
        // end is the full-range point, so the chosen contact sits at a fraction below 1 of the
        // segment.
        return best == null ? null : new PrimarySelection(best, start, end, bestContact);
    }

    private static SegmentResolution resolveSegment(ServerLevel level,
                                                    LivingEntity caster,
                                                    PrimarySelection selection,
                                                    float immediateDamage) {
        final Vec3 start = selection.start();
        final Vec3 end = selection.end();
        final Vec3 targetContact = selection.targetContact();

        // Both the first solid block and the barrier are computed along the same segment before
        // any is chosen.
        final BlockHitResult solidHit = firstSolidBlock(level, start, end, caster);
        final SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
        // A solid block at or before both the target and the barrier takes precedence.
        if (solidContactWins(start, end, targetContact, solidHit, barrier)) {
            // When that block is the shell of the barrier's dome, the dome takes the hit; if it
            // refuses the charge, the hit is treated as a plain block.
            if (isSelectedDomeShell(level, solidHit, barrier)) {
                if (!SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, immediateDamage, caster)) {
                    return new SegmentResolution(SegmentKind.SOLID_BLOCK, solidHit.m_82450_());
                }
                return new SegmentResolution(SegmentKind.SECT_DOME, solidHit.m_82450_());
            }
            return new SegmentResolution(SegmentKind.SOLID_BLOCK, solidHit.m_82450_());
        }

        final double targetFraction = segmentFraction(start, end, targetContact);
        final double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
        // A barrier reached before the target, or tied with it, is tried next.
        if (barrierFraction <= targetFraction + CONTACT_EPSILON) {
            if (!SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, immediateDamage, caster)) {
                // A rejected barrier hit lets the ray continue to the target, unless a solid block
                // lies before it.
                if (solidContactWins(start, end, targetContact, solidHit, null)) {
                    return new SegmentResolution(SegmentKind.SOLID_BLOCK, solidHit.m_82450_());
                }
                return new SegmentResolution(SegmentKind.TARGET, targetContact);
            }
            // The consumed barrier is reported as a personal shield or a sect dome at the
            // barrier's hit position.
            return new SegmentResolution(barrier.isPersonalShield()
                    ? SegmentKind.PERSONAL_SHIELD : SegmentKind.SECT_DOME, barrier.hitPos());
        }
        // No barrier, or a barrier beyond the target, leaves the target reachable.
        return new SegmentResolution(SegmentKind.TARGET, targetContact);
    }

    /**
     * On start (0,0,0) to end (20,0,0) with a block at x=5 (0.25), target at 0.5 and barrier at
     * 0.4, the block wins; a barrier at 0.2 makes it lose.
     */
    private static boolean solidContactWins(Vec3 start, Vec3 end, Vec3 targetContact,
                                            @Nullable BlockHitResult solidHit,
                                            @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        if (solidHit == null) {
            return false;
        }
        final double solidFraction = segmentFraction(start, end, solidHit.m_82450_());
        final double targetFraction = segmentFraction(start, end, targetContact);
        final double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
        return solidFraction <= targetFraction + CONTACT_EPSILON
                && solidFraction <= barrierFraction + CONTACT_EPSILON;
    }

    /**
     * Personal shields never count. The hit block is first checked against the dome's own shell
     * set, then the handler is asked which dome owns that shell block.
     */
    private static boolean isSelectedDomeShell(ServerLevel level, @Nullable BlockHitResult solidHit,
                                               @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        if (solidHit == null || barrier == null || barrier.isPersonalShield() || barrier.dome() == null) {
            return false;
        }
        return barrier.dome().isProtectedShellBlock(solidHit.m_82425_().m_121878_())
                || SectProtectionDomeHandler.domeOwningProtectedShell(level, solidHit.m_82425_()) == barrier.dome();
    }

    /**
     * Repeated block clips that pass through barrier blocks and return the first other collider
     * hit, or null.
     */
    @Nullable
    private static BlockHitResult firstSolidBlock(ServerLevel level, Vec3 start, Vec3 end, LivingEntity caster) {
        Vec3 cursor = start;
        final Vec3 direction = safeDirection(end.m_82546_(start));
        if (direction == null) {
            return null;
        }
        for (int skipped = 0; skipped <= MAX_BARRIER_BLOCK_SKIPS; skipped++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(cursor, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() == HitResult.Type.MISS) {
                return null;
            }
            if (!isTransientBarrierBlock(level, hit.m_82425_())) {
                return hit;
            }

            // Barrier blocks are skipped; continue the ray just past the block.
            final Vec3 next = advancePastBarrierBlock(hit, end, direction);
            // Stops when the advanced point is at or beyond the end's distance from the start, so
            // the ray never reports hits past end.
            if (next == null || start.m_82557_(next) >= start.m_82557_(end)) {
                return null;
            }
            cursor = next;
        }
        return null;
    }

    /**
     * Personal shield and sect barrier blocks are the only blocks skipped.
     */
    private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos position) {
        final Block block = level.m_8055_(position).m_60734_();
        return block instanceof PersonalSpiritShieldBarrierBlock
                || block instanceof SectProtectionBarrierBlock;
    }

    /**
     * Finds where the ray leaves the unit cube of the hit block. For entry x=2.0001 with remaining
     * (8,0,0), x exits at (3-2.0001)/8 = 0.1249875 while y and z give infinity, so the exit is
     * x=3.0 and the result x=3.0001.
     */
    @Nullable
    private static Vec3 advancePastBarrierBlock(BlockHitResult hit, Vec3 end, Vec3 direction) {
        final Vec3 entryAdvance = hit.m_82450_().m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
        final Vec3 remaining = end.m_82546_(entryAdvance);
        // Nothing meaningful remains to trace once the end is this close.
        if (remaining.m_82556_() < 1.0e-8D) {
            return null;
        }
        final BlockPos block = hit.m_82425_();
        // The fraction starts at 1 (the end), so a cube exit beyond end is capped there.
        double exitFraction = 1.0D;
        exitFraction = Math.min(exitFraction, positiveExitFraction(entryAdvance.f_82479_, remaining.f_82479_, block.m_123341_(), block.m_123341_() + 1.0D));
        exitFraction = Math.min(exitFraction, positiveExitFraction(entryAdvance.f_82480_, remaining.f_82480_, block.m_123342_(), block.m_123342_() + 1.0D));
        exitFraction = Math.min(exitFraction, positiveExitFraction(entryAdvance.f_82481_, remaining.f_82481_, block.m_123343_(), block.m_123343_() + 1.0D));
        // Any non-finite or out-of-range fraction abandons the trace.
        if (!Double.isFinite(exitFraction) || exitFraction < 0.0D || exitFraction > 1.0D) {
            return null;
        }
        final Vec3 exit = entryAdvance.m_82549_(remaining.m_82490_(exitFraction));
        return exit.m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
    }

    /**
     * Fraction of delta needed to reach the far cube face on one axis. A near-zero delta never
     * exits, so it yields infinity, and negative results clamp to 0.
     */
    private static double positiveExitFraction(double origin, double delta,
                                               double minimum, double maximum) {
        if (delta > CONTACT_EPSILON) {
            return Math.max(0.0D, (maximum - origin) / delta);
        }
        if (delta < -CONTACT_EPSILON) {
            return Math.max(0.0D, (minimum - origin) / delta);
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * Excludes the caster itself and targets in another level, then requires four entity-state
     * checks and the stasis, ward, soul-state and sect-targeting rules.
     */
    private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null
                && target != caster
                && target.m_9236_() == caster.m_9236_()
                && target.m_6084_()
                && !target.m_213877_()
                && !target.m_5833_()
                && target.m_6087_()
                && !TimeStasisHandler.isEntityStopped(target)
                && !SpiritUnbindingHandler.isWarded(target)
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    /**
     * Squared distance from the eye to the target center against RANGE squared plus the tolerance.
     */
    private static boolean isWithinRange(LivingEntity caster, LivingEntity target) {
        return caster.m_146892_().m_82557_(centerOf(target)) <= RANGE * RANGE + CONTACT_EPSILON;
    }

    /**
     * Adds half of m_20206_ to the y of m_20182_; every target contact in this class uses this
     * point.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    /**
     * Rejects null, non-finite or near-zero vectors (squared length under 1e-12) and otherwise
     * returns the normalized vector.
     */
    @Nullable
    private static Vec3 safeDirection(Vec3 direction) {
        if (direction == null || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_) || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() < 1.0e-12D) {
            return null;
        }
        return direction.m_82541_();
    }

    /**
     * Projects the point onto start-to-end and clamps to [0,1]; a degenerate segment gives 0. For
     * start (0,0,0), end (10,0,0), point (15,2,0) the raw 1.5 becomes 1.
     */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        final Vec3 segment = end.m_82546_(start);
        final double lengthSquared = segment.m_82556_();
        if (lengthSquared < 1.0e-12D) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(segment) / lengthSquared));
    }

    /**
     * Each call draws from the caster's random source.
     */
    private static int nextVisualSeed(@Nullable LivingEntity caster) {
        final int generated = caster == null
                ? NON_ZERO_SEED_FALLBACK
                : caster.m_217043_().m_188502_();
        return generated == 0 ? NON_ZERO_SEED_FALLBACK : generated;
    }

    /**
     * Falls back from the given direction to the caster's look vector, then to +z, so a packet is
     * always sent.
     */
    private static void sendVisual(ServerLevel level, LivingEntity caster, Vec3 direction, int seed) {
        Vec3 safeDirection = safeDirection(direction);
        if (safeDirection == null) {
            safeDirection = safeDirection(caster.m_20154_());
        }
        if (safeDirection == null) {
            safeDirection = new Vec3(0.0D, 0.0D, 1.0D);
        }
        VerdantBindCastVisualPacket.send(level, caster, safeDirection, seed);
    }

    /**
     * The sound plays 0.62 blocks ahead of the eye and 0.2 lower; +z is used if the look vector is
     * unusable.
     */
    private static void playEmptyCast(ServerLevel level, LivingEntity caster) {
        Vec3 direction = safeDirection(caster.m_20154_());
        if (direction == null) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }
        final Vec3 handAnchor = caster.m_146892_()
                .m_82549_(direction.m_82490_(0.62D))
                .m_82520_(0.0D, -0.2D, 0.0D);
        level.m_6263_(null, handAnchor.f_82479_, handAnchor.f_82480_, handAnchor.f_82481_,
                SoundEvents.f_11991_, soundSource(caster), 0.34F, 1.54F);
    }

    /**
     * Plain blocks get the low-pitched fizzle; shields and domes get a different, higher-pitched
     * sound.
     */
    private static void playBlockedContact(ServerLevel level, LivingEntity caster, Vec3 contact, SegmentKind kind) {
        if (kind == SegmentKind.SOLID_BLOCK) {
            level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    SoundEvents.f_11991_, soundSource(caster), 0.36F, 0.68F);
        } else {
            level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                    SoundEvents.f_144243_, soundSource(caster), 0.48F, 1.68F);
        }
    }

    private static void playBindingEstablished(ServerLevel level, LivingEntity caster, LivingEntity target) {
        level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                SoundEvents.f_144241_, soundSource(caster), 0.82F, 0.62F);
    }

    /**
     * Players' casts play in the PLAYERS category; other casters use HOSTILE.
     */
    private static SoundSource soundSource(LivingEntity caster) {
        return caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Only BOUND comes with a spawned binding; every other value ends the cast without one.
     */
    public enum StopReason {
        BOUND,
        CONTROL_IMMUNE,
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
     * attemptedDamage is 0 and targetId null for empty results; once a target is selected its id
     * is always reported.
     */
    public record CastResult(StopReason stopReason,
                             int visualSeed,
                             float attemptedDamage,
                             @Nullable UUID targetId,
                             @Nullable VerdantBindEntity binding) {
        public boolean bound() {
            return stopReason == StopReason.BOUND && binding != null;
        }

        /**
         * Only NO_TARGET counts; a locked caster is not an empty cast.
         */
        public boolean emptyCast() {
            return stopReason == StopReason.NO_TARGET;
        }

        private static CastResult empty(StopReason stopReason, int visualSeed) {
            return new CastResult(stopReason, visualSeed, 0.0F, null, null);
        }
    }

    private enum SegmentKind {
        TARGET,
        SOLID_BLOCK,
        PERSONAL_SHIELD,
        SECT_DOME;

        /**
         * TARGET maps to BOUND, but resolveSelectedCast reads the stop reason only for non-target
         * kinds.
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
     * end is the ray's far point; for preferred targets it equals targetContact.
     */
    private record PrimarySelection(LivingEntity target, Vec3 start, Vec3 end, Vec3 targetContact) {
    }

    private record SegmentResolution(SegmentKind kind, Vec3 contact) {
        private StopReason stopReason() {
            return kind.stopReason();
        }
    }
}
