/*
 * Summons a Wooden Guardian for a player, a wandering cultivator NPC or any other living caster,
 * and tracks it until it is released. Each cast is checked for caster locks and cooldown, then a
 * free, supported spot about two blocks ahead of the caster is searched before the entity is
 * spawned and claimed in SummonOwnerLifecycleData. Static maps index active guardians by level and
 * by owner, and the newer generation wins when two guardians claim the same owner. Releasing a
 * guardian through finish unregisters it, gives up its claim and may start a cooldown. The
 * cooldown is kept as an absolute time, stored as remaining ticks across logout and mirrored onto
 * the spell book's item cooldown.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerLifecycleData;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WoodenGuardianHandler {
    /**
     * Cooldown length in ticks, added to the overworld clock in beginCooldown and used as the
     * book's item cooldown; notifyFailure divides ticks by 20 to get seconds, so this is 20
     * seconds.
     */
    public static final int COOLDOWN_TICKS = 400;
    /**
     * Horizontal distance in blocks from the caster's position to the preferred feet position in
     * findPlacement.
     */
    public static final double SUMMON_DISTANCE = 2.0D;

    /**
     * Player persistent-data key that holds the remaining cooldown ticks while the player is
     * logged out; storeCooldown writes it and restoreCooldown reads and then deletes it.
     */
    private static final String COOLDOWN_REMAINING_TAG = "teldavoCultivationWoodenGuardianCooldown";
    /**
     * Used in place of a zero random seed so that configure never receives 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1464289092;

    // Guardians being spawned by deploy(); their join event must not register them a second time.
    private static final Set<UUID> PENDING_DEPLOYMENTS = ConcurrentHashMap.newKeySet();
    /**
     * Active guardians grouped by dimension key. onLevelTick prunes each level's set, and
     * activeGuardiansForOwner scans every set.
     */
    private static final Map<ResourceKey<Level>, Set<WoodenGuardianEntity>> ACTIVE_GUARDIANS = new ConcurrentHashMap<>();
    /**
     * At most one guardian per owner UUID, the winner of the generation arbitration in
     * registerLoaded or the newest guardian from registerNew. Stale entries are dropped lazily by
     * activeGuardian.
     */
    private static final Map<UUID, WoodenGuardianEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
    // Overworld game time at which each owner's cooldown ends.
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new ConcurrentHashMap<>();

    /**
     * Holds only static state and event hooks, so it is never instantiated.
     */
    private WoodenGuardianHandler() {
    }

    /**
     * Failures from the preflight and from deploy are both reported to the player before the
     * result is returned, so callers need not message the player themselves.
     */
    public static CastResult castPlayer(@Nullable ServerPlayer player) {
        FailureReason preflight = preflightPlayer(player);
        if (preflight != FailureReason.SUCCESS) {
            notifyFailure(player, preflight);
            return CastResult.failure(preflight);
        }

        // Placement is searched again instead of reusing the preflight result. If the new search
        // fails, deploy returns its reason, and that reason is reported below.
        PlacementResult placement = findPlacement(player, null);
        CastResult result = deploy(player.m_284548_(), player, placement);
        if (!result.success()) {
            notifyFailure(player, result.reason());
        } else {
            // The "replaced" key is chosen when deploy saw an earlier guardian of this caster or
            // the persistent claim replaced an earlier holder.
            player.m_5661_(
                    Component.m_237115_(result.replaced()
                            ? "message.teldavo_cultivation.wooden_guardian.replaced"
                            : "message.teldavo_cultivation.wooden_guardian.cast"),
                    true
            );
        }
        return result;
    }

    /**
     * Every check in canNpcCastAtTarget collapses into one boolean, so any failure there,
     * including cooldown or no placement, comes back as CASTER_LOCKED. No messages are sent,
     * because the caster is not a player.
     */
    public static CastResult castNpc(
            @Nullable WanderingCultivatorEntity caster,
            @Nullable LivingEntity target
    ) {
        if (!canNpcCastAtTarget(caster, target)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }

        // The placement is searched a second time, so a failure here returns the real reason
        // instead of CASTER_LOCKED.
        PlacementResult placement = findPlacement(caster, target);
        if (!placement.success()) {
            return CastResult.failure(placement.reason());
        }
        // The cast holds because casterFailure, run inside canNpcCastAtTarget, already required
        // m_9236_ to be a ServerLevel.
        return deploy((ServerLevel) caster.m_9236_(), caster, placement);
    }

    /**
     * Checks run in order: caster state, then cooldown, then placement. The first failing step
     * decides the reason, and SUCCESS means a spot was found.
     */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer player) {
        FailureReason casterFailure = casterFailure(player);
        if (casterFailure != FailureReason.SUCCESS) {
            return casterFailure;
        }
        if (cooldownRemainingTicks(player) > 0) {
            return FailureReason.COOLDOWN;
        }
        // Yields SUCCESS, INVALID_SPACE or ENEMY_DOME, whichever the placement search ended with.
        return findPlacement(player, null).reason();
    }

    /** A maid's Wooden Guardian: the NPC cast's checks and placement, for any living caster. */
    public static CastResult castMaid(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        // Uses the same target, caster and cooldown conditions as canNpcCastAtTarget, all reported
        // as CASTER_LOCKED. The placement is then checked separately so its own reason can be
        // returned.
        if (caster == null || target == null || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != caster.m_9236_()
                || casterFailure(caster) != FailureReason.SUCCESS
                || cooldownRemainingTicks(caster) != 0) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findPlacement(caster, target);
        if (!placement.success()) {
            return CastResult.failure(placement.reason());
        }
        // casterFailure above already required a ServerLevel, so this cast matches the level the
        // checks ran in.
        return deploy((ServerLevel) caster.m_9236_(), caster, placement);
    }

    /**
     * The checks short-circuit in order, so the world queries of findPlacement run only after
     * every other condition has passed.
     */
    public static boolean canNpcCastAtTarget(
            @Nullable WanderingCultivatorEntity caster,
            @Nullable LivingEntity target
    ) {
        return caster != null
                && target != null
                && target.m_6084_()
                && !target.m_213877_()
                && target.m_9236_() == caster.m_9236_()
                && casterFailure(caster) == FailureReason.SUCCESS
                && cooldownRemainingTicks(caster) == 0
                && findPlacement(caster, target).success();
    }

    /**
     * Returns CASTER_LOCKED for a null, non-live or removed caster, for one outside a ServerLevel,
     * or for one held by any of the four lock handlers. Otherwise it returns SUCCESS.
     */
    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_() || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.CASTER_LOCKED;
        }
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)) {
            return FailureReason.CASTER_LOCKED;
        }
        return FailureReason.SUCCESS;
    }

    /**
     * Searches five heights at one horizontal spot SUMMON_DISTANCE ahead, facing the target when
     * one is given and otherwise along the caster's m_20154_ vector. A height is accepted only
     * when it is inside the world border, the block below has a sturdy upward face, and the hitbox
     * is free of block collisions, living entities and whatever m_46855_ reports. The sect dome
     * must also allow it.
     */
    public static PlacementResult findPlacement(
            @Nullable LivingEntity caster,
            @Nullable LivingEntity target
    ) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_SPACE);
        }

        // The (1, 0, 1) factors drop the vertical part, so a target above or below still gives a
        // level direction.
        Vec3 direction = target == null
                ? caster.m_20154_().m_82542_(1.0D, 0.0D, 1.0D)
                : target.m_20182_().m_82546_(caster.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // A vector that is all or nearly vertical flattens to about zero and cannot be normalised.
        // For example, a caster at (0, 64, 0) aiming at a target at (0, 70, 0) gives (0, 6, 0),
        // which flattens to (0, 0, 0).
        if (direction.m_82556_() < 1.0E-6D) {
            // No usable horizontal direction; fall back to the caster's yaw.
            float yaw = caster.m_146908_() * 0.017453292F;
            direction = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
        }
        // Normalising makes the offset below exactly SUMMON_DISTANCE long. A caster at (10, 64,
        // 10) facing +X gets preferred feet at (12, 64, 10).
        direction = direction.m_82541_();

        Vec3 preferredFeet = caster.m_20182_().m_82549_(direction.m_82490_(SUMMON_DISTANCE));
        FailureReason lastFailure = FailureReason.INVALID_SPACE;
        // The feet Y is snapped to a whole block while X and Z keep their fractions. A caster at Y
        // 64.7 gives centerY 64, so heights 64, 65, 63, 66 and 62 are tried in that order.
        int centerY = Mth.m_14107_(caster.m_20186_());

        // Try the caster's level first, then one and two blocks above and below.
        for (int ySearch : new int[] { 0, 1, -1, 2, -2 }) {
            Vec3 feet = new Vec3(preferredFeet.f_82479_, centerY + ySearch, preferredFeet.f_82481_);
            AABB hitbox = hitboxAt(feet);
            // The ground is the block just under the feet, 0.01 below, so feet exactly on a block
            // boundary test the block beneath them.
            BlockPos ground = BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ - 0.01D, feet.f_82481_);
            // These three failures only skip the height. They leave lastFailure untouched, so they
            // are reported as INVALID_SPACE.
            if (!level.m_6857_().m_61937_(BlockPos.m_274446_(feet))
                    || !level.m_8055_(ground).m_60783_(level, ground, Direction.UP)
                    || level.m_186434_(caster, hitbox).iterator().hasNext()) {
                continue;
            }

            // Other entities that pass both the m_6084_ and m_5829_ tests block the spot, except
            // guardians owned by this caster. Excluding those lets a recast place the replacement
            // where the old guardian still stands, since deploy releases the old one afterwards.
            boolean friendlyLivingCollision = !level.m_6249_(
                    caster,
                    hitbox,
                    entity -> entity.m_6084_() && entity.m_5829_()
                            && !(entity instanceof WoodenGuardianEntity guardian
                            && caster.m_20148_().equals(guardian.ownerUuid()))
            ).isEmpty();
            if (friendlyLivingCollision || level.m_46855_(hitbox)) {
                continue;
            }

            // A dome refusal is remembered and the search continues. If no later height succeeds,
            // the result is ENEMY_DOME even when those later heights failed for space.
            if (!SectProtectionDomeHandler.canOwnedSummonOccupy(level, caster, hitbox)) {
                lastFailure = FailureReason.ENEMY_DOME;
                continue;
            }
            // The first height that passes wins, so the caster's own level is preferred over
            // higher or lower spots.
            return new PlacementResult(FailureReason.SUCCESS, feet, hitbox);
        }
        return PlacementResult.failure(lastFailure);
    }

    /**
     * Builds the box that placement queries use: about 1.9 blocks wide centred on the feet in X
     * and Z, and about 3.6 blocks tall starting at the feet.
     */
    public static AABB hitboxAt(Vec3 feet) {
        double radius = 0.949999988079071D;
        return new AABB(
                feet.f_82479_ - radius,
                feet.f_82480_,
                feet.f_82481_ - radius,
                feet.f_82479_ + radius,
                feet.f_82480_ + 3.5999999046325684D,
                feet.f_82481_ + radius
        );
    }

    /**
     * Spawns and registers a guardian at an accepted placement. It computes a generation newer
     * than the displaced guardian, creates and positions the entity, adds it to the level and
     * claims the owner slot. Only after all that succeeds does it release the guardian being
     * replaced, so a failed cast leaves the old guardian active.
     */
    private static CastResult deploy(
            ServerLevel level,
            LivingEntity caster,
            PlacementResult placement
    ) {
        if (level == null || caster == null || placement == null || !placement.success()) {
            // A null placement reports INVALID_SPACE; any other failed placement passes its own
            // reason through.
            return CastResult.failure(placement == null ? FailureReason.INVALID_SPACE : placement.reason());
        }

        // Read before registering, because registerNew overwrites this owner's entry in
        // ACTIVE_BY_OWNER.
        WoodenGuardianEntity displacedEntity = activeGuardian(caster);
        // The base is at least the level's m_46467_ value and at least one more than the displaced
        // generation. For example, a clock of 5000 and a displaced generation of 7200 give 7201.
        // The MAX_VALUE test stops the +1 from overflowing.
        long baseGeneration = Math.max(
                level.m_46467_(),
                displacedEntity == null || displacedEntity.generation() == Long.MAX_VALUE
                        ? 0L
                        : displacedEntity.generation() + 1L
        );
        long generation = SummonOwnerLifecycleData.nextGeneration(
                level.m_7654_(),
                caster.m_20148_(),
                baseGeneration
        );
        WoodenGuardianEntity guardian = ModEntities.WOODEN_GUARDIAN.get().m_20615_(level);
        if (guardian == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // A zero draw is swapped for the fixed fallback, so configure always receives a non-zero
        // seed.
        int seed = caster.m_217043_().m_188502_();
        guardian.configure(caster, generation, seed == 0 ? NON_ZERO_SEED_FALLBACK : seed);
        // Places the guardian at the placement's feet with the caster's yaw and a pitch of 0.
        guardian.m_7678_(
                placement.feet().f_82479_,
                placement.feet().f_82480_,
                placement.feet().f_82481_,
                caster.m_146908_(),
                0.0F
        );

        // While m_7967_ runs, the UUID is in PENDING_DEPLOYMENTS, so onEntityJoin skips
        // registerLoaded and the guardian is registered once, through registerNew below. The
        // finally block drops the mark even if spawning throws.
        PENDING_DEPLOYMENTS.add(guardian.m_20148_());
        boolean accepted;
        try {
            accepted = level.m_7967_(guardian);
        } finally {
            PENDING_DEPLOYMENTS.remove(guardian.m_20148_());
        }
        // Nothing has been registered yet, so discarding the entity is enough cleanup on a
        // rejected spawn.
        if (!accepted || guardian.m_213877_()) {
            guardian.m_146870_();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }

        // The entity is already in the world at this point, so a refused claim must discard it
        // rather than leave an unregistered guardian behind.
        SummonOwnerLifecycleData.ClaimResult persistentClaim = registerNew(level, guardian);
        if (!persistentClaim.accepted()) {
            guardian.m_146870_();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // True when this owner had a guardian in memory or the persistent claim reports it
        // replaced an earlier holder.
        boolean replaced = displacedEntity != null || persistentClaim.replacedExisting();
        // The old guardian is released only after the new one holds the claim. The identity check
        // keeps a guardian from replacing itself, and the phase check skips one that is already
        // releasing.
        if (displacedEntity != null && displacedEntity != guardian && displacedEntity.isActivePhase()) {
            finish(displacedEntity, WoodenGuardianEntity.ReleaseReason.REPLACED);
        }
        spawnDeploymentFeedback(level, guardian);
        return new CastResult(true, FailureReason.SUCCESS, guardian, replaced);
    }

    @Nullable
    public static WoodenGuardianEntity activeGuardian(@Nullable Entity owner) {
        // A null owner yields null without touching the map.
        return owner == null ? null : activeGuardian(owner.m_20148_());
    }

    /**
     * Returns the owner's guardian only while it is not removed and is still in its active phase.
     * Otherwise the entry is dropped and null is returned.
     */
    @Nullable
    public static WoodenGuardianEntity activeGuardian(@Nullable UUID ownerUuid) {
        if (ownerUuid == null) {
            return null;
        }
        WoodenGuardianEntity guardian = ACTIVE_BY_OWNER.get(ownerUuid);
        if (guardian == null || guardian.m_213877_() || !guardian.isActivePhase()) {
            if (guardian != null) {
                // The two-argument remove deletes the entry only if it still maps to this
                // guardian, so a newer guardian put there in the meantime is kept.
                ACTIVE_BY_OWNER.remove(ownerUuid, guardian);
            }
            return null;
        }
        return guardian;
    }

    /**
     * Scans every level's set and returns the owner's live, active guardians, oldest generation
     * first, with ties ordered by UUID. The list is unmodifiable and empty for a null owner.
     */
    public static List<WoodenGuardianEntity> activeGuardiansForOwner(@Nullable UUID ownerUuid) {
        if (ownerUuid == null) {
            return List.of();
        }
        List<WoodenGuardianEntity> found = new ArrayList<>();
        for (Set<WoodenGuardianEntity> guardians : ACTIVE_GUARDIANS.values()) {
            for (WoodenGuardianEntity guardian : guardians) {
                if (!guardian.m_213877_()
                        && guardian.isActivePhase()
                        && ownerUuid.equals(guardian.ownerUuid())) {
                    found.add(guardian);
                }
            }
        }
        found.sort(Comparator
                .comparingLong(WoodenGuardianEntity::generation)
                .thenComparing(Entity::m_20148_));
        return List.copyOf(found);
    }

    /**
     * Re-runs registerLoaded for an active guardian. Once the guardian holds ACTIVE_BY_OWNER,
     * repeat calls end at the current == guardian return after reclaiming.
     */
    public static void onControllerTick(ServerLevel level, WoodenGuardianEntity guardian) {
        if (level == null || guardian == null || !guardian.isActivePhase()) {
            return;
        }
        registerLoaded(level, guardian);
    }

    /**
     * Always removes the guardian from both maps. The persistent claim is released only for
     * removals other than UNLOADED_TO_CHUNK, and only while the guardian is still active and
     * owned.
     */
    public static void onEntityRemoved(
            ServerLevel level,
            WoodenGuardianEntity guardian,
            Entity.RemovalReason removalReason
    ) {
        if (level == null || guardian == null) {
            return;
        }
        unregister(level, guardian);
        // Chunk unloads keep the persistent claim so the guardian can resume when reloaded.
        if (removalReason != Entity.RemovalReason.UNLOADED_TO_CHUNK
                && guardian.isActivePhase()
                && guardian.ownerUuid() != null) {
            // Releasing by guardian UUID leaves the claim alone when another guardian of this
            // owner holds it.
            SummonOwnerLifecycleData.releaseIfCurrent(
                    level.m_7654_(),
                    guardian.ownerUuid(),
                    guardian.m_20148_()
            );
        }
    }

    /**
     * Claims the owner slot for a freshly spawned guardian and, only if the claim is accepted,
     * adds it to both maps. An ownerless or removed guardian gets a refused result with
     * replacedExisting false.
     */
    private static SummonOwnerLifecycleData.ClaimResult registerNew(ServerLevel level, WoodenGuardianEntity guardian) {
        UUID owner = guardian.ownerUuid();
        if (owner == null || guardian.m_213877_()) {
            return new SummonOwnerLifecycleData.ClaimResult(false, false);
        }
        SummonOwnerLifecycleData.ClaimResult persistentClaim = SummonOwnerLifecycleData.claim(
                level.m_7654_(),
                owner,
                guardian.ownerDeathEpoch(),
                guardian.m_20148_(),
                guardian.generation()
        );
        if (!persistentClaim.accepted()) {
            return persistentClaim;
        }
        ACTIVE_GUARDIANS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(guardian);
        // Overwrites any earlier owner entry unconditionally; deploy releases the displaced
        // guardian itself.
        ACTIVE_BY_OWNER.put(owner, guardian);
        return persistentClaim;
    }

    /**
     * Registers a guardian that joined or ticked in a level. Ownerless guardians are finished with
     * TEST_CLEANUP, which also discards them. A guardian whose owner died after its death epoch is
     * finished as OWNER_DIED. A guardian whose claim is refused is finished as REPLACED, and
     * otherwise the guardian is arbitrated against the owner's current one.
     */
    private static void registerLoaded(ServerLevel level, WoodenGuardianEntity guardian) {
        UUID owner = guardian.ownerUuid();
        if (owner == null) {
            finish(guardian, WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        if (SummonOwnerLifecycleData.isInvalidated(
                level.m_7654_(),
                owner,
                guardian.ownerDeathEpoch()
        )) {
            finish(guardian, WoodenGuardianEntity.ReleaseReason.OWNER_DIED);
            return;
        }
        SummonOwnerLifecycleData.ClaimResult persistentClaim = SummonOwnerLifecycleData.claim(
                level.m_7654_(),
                owner,
                guardian.ownerDeathEpoch(),
                guardian.m_20148_(),
                guardian.generation()
        );
        if (!persistentClaim.accepted()) {
            finish(guardian, WoodenGuardianEntity.ReleaseReason.REPLACED);
            return;
        }

        // Added to the level set before arbitration. A loser is then taken out again by finish,
        // which calls unregister.
        ACTIVE_GUARDIANS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(guardian);
        WoodenGuardianEntity current = ACTIVE_BY_OWNER.get(owner);
        if (current != null && !current.m_213877_() && current.isActivePhase()) {
            if (current == guardian) {
                return;
            }
            // The newer generation (ties broken by UUID) survives; the other is released.
            int generationOrder = Comparator
                    .comparingLong(WoodenGuardianEntity::generation)
                    .thenComparing(Entity::m_20148_)
                    .compare(guardian, current);
            if (generationOrder > 0) {
                ACTIVE_BY_OWNER.put(owner, guardian);
                finish(current, WoodenGuardianEntity.ReleaseReason.REPLACED);
            } else {
                finish(guardian, WoodenGuardianEntity.ReleaseReason.REPLACED);
            }
            return;
        }
        // No live current guardian exists, so this one becomes the owner's entry.
        ACTIVE_BY_OWNER.put(owner, guardian);
    }

    /**
     * Removes the guardian from its level's set and, with a two-argument remove, from the owner
     * entry only if that entry still points at it.
     */
    private static void unregister(ServerLevel level, WoodenGuardianEntity guardian) {
        Set<WoodenGuardianEntity> levelSet = ACTIVE_GUARDIANS.get(level.m_46472_());
        if (levelSet != null) {
            levelSet.remove(guardian);
        }
        UUID owner = guardian.ownerUuid();
        if (owner != null) {
            ACTIVE_BY_OWNER.remove(owner, guardian);
        }
    }

    /**
     * Releases an active guardian. A null reason or ACTIVE is turned into TEST_CLEANUP, and the
     * rest runs only when beginRelease accepts the reason. Inactive or null guardians return
     * EMPTY.
     */
    public static Settlement finish(
            @Nullable WoodenGuardianEntity guardian,
            @Nullable WoodenGuardianEntity.ReleaseReason reason
    ) {
        if (guardian == null || !guardian.isActivePhase()) {
            return Settlement.EMPTY;
        }
        WoodenGuardianEntity.ReleaseReason terminalReason = reason == null
                || reason == WoodenGuardianEntity.ReleaseReason.ACTIVE
                ? WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP
                : reason;
        if (!guardian.beginRelease(terminalReason)) {
            return Settlement.EMPTY;
        }

        // Bookkeeping, cooldown, feedback and messages need a server, so a guardian outside a
        // ServerLevel only gets its settlement.
        if (guardian.m_9236_() instanceof ServerLevel level) {
            unregister(level, guardian);
            if (guardian.ownerUuid() != null) {
                SummonOwnerLifecycleData.releaseIfCurrent(
                        level.m_7654_(),
                        guardian.ownerUuid(),
                        guardian.m_20148_()
                );
            }
            // Whether a reason starts the owner's cooldown is decided by the reason's
            // startsCooldown.
            if (terminalReason.startsCooldown() && guardian.ownerUuid() != null) {
                beginCooldown(level.m_7654_(), guardian.ownerUuid());
            }
            spawnTerminalFeedback(level, guardian, terminalReason);
            notifyTerminal(level.m_7654_(), guardian.ownerUuid(), terminalReason);
        }
        // Only TEST_CLEANUP discards the entity here; for other reasons it stays in the world
        // after beginRelease.
        if (terminalReason == WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP) {
            guardian.m_146870_();
        }
        return new Settlement(true, terminalReason);
    }

    /**
     * Returns 0 for a null owner or one whose m_9236_ is not a ServerLevel.
     */
    public static int cooldownRemainingTicks(@Nullable Entity owner) {
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        return cooldownRemainingTicks(level.m_7654_(), owner.m_20148_());
    }

    /**
     * With no entry, readyAt defaults to 0, which gives 0 remaining for any clock at or past 0.
     * For example, readyAt 12400 with a clock of 12100 gives 300 ticks, and larger gaps are capped
     * at Integer.MAX_VALUE.
     */
    public static int cooldownRemainingTicks(MinecraftServer server, @Nullable UUID ownerUuid) {
        if (server == null || ownerUuid == null) {
            return 0;
        }
        long readyAt = COOLDOWN_UNTIL.getOrDefault(ownerUuid, 0L);
        long remaining = readyAt - server.m_129783_().m_46467_();
        return remaining <= 0L ? 0 : (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    /**
     * Overwrites any earlier end time with now + COOLDOWN_TICKS and mirrors it onto the book's
     * item cooldown if the owner is an online player. The player is looked up by loaded entity
     * first, then in the player list.
     */
    private static void beginCooldown(MinecraftServer server, UUID ownerUuid) {
        long readyAt = server.m_129783_().m_46467_() + COOLDOWN_TICKS;
        COOLDOWN_UNTIL.put(ownerUuid, readyAt);
        Entity owner = findLoadedOwner(server, ownerUuid);
        ServerPlayer player = owner instanceof ServerPlayer found
                ? found
                : server.m_6846_().m_11259_(ownerUuid);
        if (player != null) {
            applyBookCooldown(player, COOLDOWN_TICKS);
        }
    }

    /**
     * Skipped when no book item is registered for the spell or the tick count is not positive.
     */
    private static void applyBookCooldown(ServerPlayer player, int ticks) {
        Item item = ModItems.spellBookItem(Spell.WOODEN_GUARDIAN);
        if (item != null && ticks > 0) {
            player.m_36335_().m_41524_(item, ticks);
        }
    }

    private static void clearBookCooldown(ServerPlayer player) {
        Item item = ModItems.spellBookItem(Spell.WOODEN_GUARDIAN);
        if (item != null) {
            player.m_36335_().m_41527_(item);
        }
    }

    /**
     * Collects expired owners first and removes them afterwards. A null from remove means another
     * path already dropped the entry, so that owner is skipped. Owners who are not online players
     * are still removed, but get no book reset, message or particles.
     */
    private static void processReadyCooldowns(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        List<UUID> ready = new ArrayList<>();
        COOLDOWN_UNTIL.forEach((ownerUuid, readyAt) -> {
            if (readyAt <= now) {
                ready.add(ownerUuid);
            }
        });

        for (UUID ownerUuid : ready) {
            if (COOLDOWN_UNTIL.remove(ownerUuid) == null) {
                continue;
            }
            Entity owner = findLoadedOwner(server, ownerUuid);
            ServerPlayer player = owner instanceof ServerPlayer found
                    ? found
                    : server.m_6846_().m_11259_(ownerUuid);
            if (player == null) {
                continue;
            }
            clearBookCooldown(player);
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.wooden_guardian.ready"),
                    true
            );
            Vec3 center = player.m_146892_();
            // Eight particles are spread around the player's m_146892_ position as a ready cue.
            player.m_284548_().m_8767_(
                    ParticleTypes.f_123749_,
                    center.f_82479_,
                    center.f_82480_,
                    center.f_82481_,
                    8,
                    0.2D,
                    0.25D,
                    0.2D,
                    0.02D
            );
        }
    }

    /**
     * Stores the remaining ticks, not the end time. restoreCooldown adds them to the clock at
     * login, so the cooldown pauses while the player is offline: 150 ticks left at logout are
     * still 150 at the next login.
     */
    private static void storeCooldown(ServerPlayer player) {
        int remaining = cooldownRemainingTicks(player);
        if (remaining > 0) {
            player.getPersistentData().m_128405_(COOLDOWN_REMAINING_TAG, remaining);
        } else {
            // Removing the tag when nothing remains keeps an old value from returning at the next
            // login.
            player.getPersistentData().m_128473_(COOLDOWN_REMAINING_TAG);
        }
    }

    /**
     * Takes the larger of the stored ticks and any in-memory cooldown, so a cooldown started while
     * offline is not shortened. Negative stored values are clamped to 0, and the tag is removed in
     * every case.
     */
    private static void restoreCooldown(ServerPlayer player) {
        int stored = Math.max(0, player.getPersistentData().m_128451_(COOLDOWN_REMAINING_TAG));
        player.getPersistentData().m_128473_(COOLDOWN_REMAINING_TAG);
        int current = cooldownRemainingTicks(player.f_8924_, player.m_20148_());
        int remaining = Math.max(stored, current);
        if (remaining <= 0) {
            return;
        }
        // Rebuilds the absolute end time from the current overworld clock and re-applies the book
        // cooldown.
        COOLDOWN_UNTIL.put(player.m_20148_(), player.f_8924_.m_129783_().m_46467_() + remaining);
        applyBookCooldown(player, remaining);
    }

    public static void restoreCooldownForGameTest(ServerPlayer player) {
        if (player != null) {
            restoreCooldown(player);
        }
    }

    /**
     * Spreads 28 dust particles around the feet in one full circle. The radius cycles through
     * seven steps from 0.25 to 1.5: index 10 sits at angle 2π·10/28 and, since 10 % 7 = 3, at
     * radius 0.25 + 1.25·0.5 = 0.875.
     */
    private static void spawnDeploymentFeedback(ServerLevel level, WoodenGuardianEntity guardian) {
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152549_.m_49966_());
        Vec3 center = guardian.m_20182_();
        for (int index = 0; index < 28; index++) {
            double angle = Math.PI * 2.0D * index / 28.0D;
            double radius = 0.25D + 1.25D * (index % 7 / 6.0D);
            level.m_8767_(
                    dust,
                    center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.08D,
                    center.f_82481_ + Math.sin(angle) * radius,
                    1,
                    0.04D,
                    0.06D,
                    0.04D,
                    0.04D
            );
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11991_, SoundSource.NEUTRAL, 1.0F, 0.58F);
    }

    /**
     * Steps outside 1..ASSEMBLY_TICKS are ignored. Progress is step / 8, so height, volume and
     * pitch rise with each step. Step 4 gives progress 0.5, a sound at Y + 1.23, volume 0.36 and
     * pitch 0.79. The last step plays a different sound.
     */
    public static void emitAssemblyStep(ServerLevel level, WoodenGuardianEntity guardian, int assemblyStep) {
        if (level == null || guardian == null || assemblyStep < 1 || assemblyStep > WoodenGuardianEntity.ASSEMBLY_TICKS) {
            return;
        }
        float progress = assemblyStep / 8.0F;
        level.m_6263_(
                null,
                guardian.m_20185_(),
                guardian.m_20186_() + 0.28D + progress * 1.9D,
                guardian.m_20189_(),
                assemblyStep == WoodenGuardianEntity.ASSEMBLY_TICKS ? SoundEvents.f_12635_ : SoundEvents.f_12634_,
                SoundSource.NEUTRAL,
                0.28F + progress * 0.16F,
                0.62F + progress * 0.34F
        );
    }

    /**
     * Plays the completion cue: one burst at chest height 1.35 above the feet, a wide flat burst
     * just above the ground, and a sound.
     */
    public static void emitAssemblyComplete(ServerLevel level, WoodenGuardianEntity guardian) {
        Vec3 center = guardian.m_20182_().m_82520_(0.0D, 1.35D, 0.0D);
        level.m_8767_(ParticleTypes.f_123748_, center.f_82479_, center.f_82480_, center.f_82481_, 16, 0.75D, 0.8D, 0.75D, 0.02D);
        level.m_8767_(ParticleTypes.f_123796_, guardian.m_20185_(), guardian.m_20186_() + 0.1D, guardian.m_20189_(), 20, 1.75D, 0.05D, 1.75D, 0.01D);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12363_, SoundSource.NEUTRAL, 0.42F, 0.62F);
    }

    /**
     * Particles are placed at 55% of the target's m_20206_ value above its position.
     */
    public static void emitWhipHit(ServerLevel level, WoodenGuardianEntity guardian, LivingEntity target) {
        Vec3 center = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        level.m_8767_(ParticleTypes.f_123749_, center.f_82479_, center.f_82480_, center.f_82481_, 10, 0.35D, 0.45D, 0.35D, 0.06D);
    }

    /**
     * Seven bark-block particles are spread around the guardian's body at 1.4 above its feet.
     */
    public static void emitBarkHit(ServerLevel level, WoodenGuardianEntity guardian) {
        BlockParticleOption bark = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50011_.m_49966_());
        level.m_8767_(bark, guardian.m_20185_(), guardian.m_20186_() + 1.4D, guardian.m_20189_(), 7, 0.45D, 0.65D, 0.45D, 0.08D);
    }

    /**
     * EXPIRED gets a lighter effect than the other reasons: 16 dust particles instead of 28, a
     * different particle type and sound, and pitch 0.82 instead of 0.62.
     */
    private static void spawnTerminalFeedback(
            ServerLevel level,
            WoodenGuardianEntity guardian,
            WoodenGuardianEntity.ReleaseReason reason
    ) {
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152549_.m_49966_());
        int dustCount = reason == WoodenGuardianEntity.ReleaseReason.EXPIRED ? 16 : 28;
        level.m_8767_(dust, guardian.m_20185_(), guardian.m_20186_() + 0.5D, guardian.m_20189_(), dustCount, 0.75D, 0.55D, 0.75D, 0.08D);
        level.m_8767_(
                reason == WoodenGuardianEntity.ReleaseReason.EXPIRED
                        ? ParticleTypes.f_123748_
                        : ParticleTypes.f_123749_,
                guardian.m_20185_(),
                guardian.m_20186_() + 1.5D,
                guardian.m_20189_(),
                18,
                0.65D,
                0.9D,
                0.65D,
                0.04D
        );
        level.m_6263_(
                null,
                guardian.m_20185_(),
                guardian.m_20186_(),
                guardian.m_20189_(),
                reason == WoodenGuardianEntity.ReleaseReason.EXPIRED
                        ? SoundEvents.f_11991_
                        : SoundEvents.f_12630_,
                SoundSource.NEUTRAL,
                0.85F,
                reason == WoodenGuardianEntity.ReleaseReason.EXPIRED ? 0.82F : 0.62F
        );
    }

    /**
     * Only EXPIRED, DESTROYED and OWNER_DIED send a message. REPLACED and every other reason stay
     * silent, and castPlayer reports a replacement on its own.
     */
    private static void notifyTerminal(
            MinecraftServer server,
            @Nullable UUID ownerUuid,
            WoodenGuardianEntity.ReleaseReason reason
    ) {
        if (ownerUuid == null) {
            return;
        }
        Entity owner = findLoadedOwner(server, ownerUuid);
        ServerPlayer player = owner instanceof ServerPlayer found
                ? found
                : server.m_6846_().m_11259_(ownerUuid);
        if (player == null) {
            return;
        }
        String key = switch (reason) {
            case EXPIRED -> "message.teldavo_cultivation.wooden_guardian.expired";
            case DESTROYED -> "message.teldavo_cultivation.wooden_guardian.destroyed";
            case OWNER_DIED -> "message.teldavo_cultivation.wooden_guardian.owner_died";
            default -> null;
        };
        if (key != null) {
            player.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Checks each server level for a live entity with this UUID and returns the first one found,
     * or null when the owner is not loaded anywhere.
     */
    @Nullable
    private static Entity findLoadedOwner(MinecraftServer server, UUID ownerUuid) {
        for (ServerLevel level : server.m_129785_()) {
            Entity owner = level.m_8791_(ownerUuid);
            if (owner != null && !owner.m_213877_()) {
                return owner;
            }
        }
        return null;
    }

    /**
     * Maps each reason to its message key. SUCCESS, a null reason and a null player send nothing.
     */
    private static void notifyFailure(@Nullable ServerPlayer player, FailureReason reason) {
        if (player == null || reason == null || reason == FailureReason.SUCCESS) {
            return;
        }
        String key = switch (reason) {
            case COOLDOWN -> "message.teldavo_cultivation.wooden_guardian.cooldown";
            case INVALID_SPACE -> "message.teldavo_cultivation.wooden_guardian.invalid_space";
            case ENEMY_DOME -> "message.teldavo_cultivation.wooden_guardian.enemy_dome";
            case CASTER_LOCKED -> "message.teldavo_cultivation.wooden_guardian.locked";
            case SPAWN_REJECTED -> "message.teldavo_cultivation.wooden_guardian.unavailable";
            case SUCCESS -> null;
        };
        if (key == null) {
            return;
        }
        // For COOLDOWN the key gets an argument. For example, 390 ticks give 19.5 before m_14167_
        // makes it whole, and the Math.max keeps the value at 1 or more.
        if (reason == FailureReason.COOLDOWN) {
            // Remaining cooldown shown in whole seconds, at least 1.
            player.m_5661_(
                    Component.m_237110_(
                            key,
                            Math.max(1, Mth.m_14167_(cooldownRemainingTicks(player) / 20.0F))
                    ),
                    true
            );
        } else {
            player.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Registers active guardians entering a server level, such as those loaded with a chunk.
     * Guardians that deploy is spawning are skipped, and inactive ones are ignored.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof WoodenGuardianEntity guardian)) {
            return;
        }
        if (PENDING_DEPLOYMENTS.contains(guardian.m_20148_())) {
            return;
        }
        if (guardian.isActivePhase()) {
            registerLoaded(level, guardian);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            // Any death is recorded first, so a guardian that is not loaded now is finished as
            // OWNER_DIED later when registerLoaded finds its owner's death epoch invalidated.
            SummonOwnerLifecycleData.recordDeathIfTracked(level.m_7654_(), event.getEntity().m_20148_());
            WoodenGuardianEntity guardian = activeGuardian(event.getEntity());
            if (guardian != null) {
                finish(guardian, WoodenGuardianEntity.ReleaseReason.OWNER_DIED);
            }
        }
    }

    /**
     * Runs once per level at the START phase on the server. It prunes removed, inactive or moved
     * guardians from that level's set, and on the overworld it also expires cooldowns.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START
                || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // computeIfAbsent makes sure every ticking level has a set, even before any guardian
        // registers there.
        Set<WoodenGuardianEntity> guardians = ACTIVE_GUARDIANS.computeIfAbsent(
                level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()
        );
        guardians.removeIf(guardian -> guardian.m_213877_()
                || !guardian.isActivePhase()
                || guardian.m_9236_() != level);
        // Cooldowns are tracked in overworld time, so they are processed once per server tick.
        if (level == level.m_7654_().m_129783_()) {
            processReadyCooldowns(level.m_7654_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Restores the stored cooldown into COOLDOWN_UNTIL and the book.
        if (event.getEntity() instanceof ServerPlayer player) {
            restoreCooldown(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Storing must come first because it reads COOLDOWN_UNTIL. Removing the entry
            // afterwards keeps an offline player's cooldown out of memory until the next login.
            storeCooldown(player);
            COOLDOWN_UNTIL.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // COOLDOWN_UNTIL is keyed by UUID, so the cooldown carries over to the cloned player and
        // is re-applied to its book.
        if (event.getEntity() instanceof ServerPlayer player) {
            int remaining = cooldownRemainingTicks(player);
            if (remaining > 0) {
                applyBookCooldown(player, remaining);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Re-applies any remaining cooldown to the respawned player's book from the UUID-keyed
        // map.
        if (event.getEntity() instanceof ServerPlayer player) {
            int remaining = cooldownRemainingTicks(player);
            if (remaining > 0) {
                applyBookCooldown(player, remaining);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Every map is static, so it is cleared here to keep guardians and cooldowns from carrying
        // over to a server started later in the same process.
        ACTIVE_GUARDIANS.clear();
        ACTIVE_BY_OWNER.clear();
        COOLDOWN_UNTIL.clear();
        PENDING_DEPLOYMENTS.clear();
    }

    /**
     * Takes the level's set out first and finishes a copy of it with TEST_CLEANUP. Each owner's
     * cooldown is cleared after finish, which also removes any cooldown finish itself started.
     * Owner entries that point into this level or at removed guardians are then dropped.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        Set<WoodenGuardianEntity> levelGuardians = ACTIVE_GUARDIANS.remove(level.m_46472_());
        if (levelGuardians != null) {
            for (WoodenGuardianEntity guardian : new ArrayList<>(levelGuardians)) {
                UUID owner = guardian.ownerUuid();
                finish(guardian, WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP);
                if (owner != null) {
                    COOLDOWN_UNTIL.remove(owner);
                }
            }
        }
        ACTIVE_BY_OWNER.entrySet().removeIf(entry -> {
            WoodenGuardianEntity guardian = entry.getValue();
            return guardian == null || guardian.m_9236_() == level || guardian.m_213877_();
        });
    }

    /**
     * Releases the owner's active guardian and clears its cooldown, persistent lifecycle data,
     * stored cooldown tag and book cooldown, so tests can start from a clean state.
     */
    public static void resetOwnerForGameTest(@Nullable Entity owner) {
        if (owner == null) {
            return;
        }
        WoodenGuardianEntity active = activeGuardian(owner);
        if (active != null) {
            finish(active, WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP);
        }
        COOLDOWN_UNTIL.remove(owner.m_20148_());
        if (owner.m_20194_() != null) {
            SummonOwnerLifecycleData.resetOwnerForGameTest(owner.m_20194_(), owner.m_20148_());
        }
        if (owner instanceof ServerPlayer player) {
            player.getPersistentData().m_128473_(COOLDOWN_REMAINING_TAG);
            clearBookCooldown(player);
        }
    }

    /**
     * SUCCESS doubles as "no failure" in every result type.
     */
    public enum FailureReason {
        SUCCESS,
        CASTER_LOCKED,
        COOLDOWN,
        INVALID_SPACE,
        ENEMY_DOME,
        SPAWN_REJECTED
    }

    public record PlacementResult(
            FailureReason reason,
            @Nullable Vec3 feet,
            @Nullable AABB hitbox
    ) {
        /**
         * All three parts must be present, so a SUCCESS reason with a missing position or box
         * still counts as a failure.
         */
        public boolean success() {
            return reason == FailureReason.SUCCESS && feet != null && hitbox != null;
        }

        private static PlacementResult failure(FailureReason reason) {
            return new PlacementResult(reason, null, null);
        }
    }

    public record CastResult(
            boolean success,
            FailureReason reason,
            @Nullable WoodenGuardianEntity guardian,
            boolean replaced
    ) {
        /**
         * Failed casts carry no guardian and never report a replacement.
         */
        private static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, false);
        }
    }

    public record Settlement(
            boolean settled,
            WoodenGuardianEntity.ReleaseReason reason
    ) {
        /**
         * ACTIVE as the reason marks a settlement in which nothing was released.
         */
        private static final Settlement EMPTY = new Settlement(false, WoodenGuardianEntity.ReleaseReason.ACTIVE);
    }
}
