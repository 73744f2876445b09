package com.teldavo.cultivation.event;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    private record PendingDharmaShieldTransfer(
            ResourceKey<Level> sourceDimension,
            double shieldValue,
            Vec3 normal,
            long lastUpkeepTick,
            long lastTouchedTick,
            int stagedServerTick
    ) {
    }

    private record PendingBarrierCleanupKey(ResourceKey<Level> dimension, long chunkPos) {
    }

    private record ShieldLookup(ShieldKey key, ShieldState state) {
    }

    /**
     * HARD_CONTACT_FIRST means the projectile's path met something other than the barrier first.
     */
    private enum VanillaSweepOutcome {
        NONE,
        BARRIER_INTERCEPTED,
        HARD_CONTACT_FIRST
    }

    private record ExplosionRippleContact(
            ShieldLookup lookup,
            BlockPos pos,
            double distanceSqr
    ) {
    }

    private record LivingMovementSnapshot(Vec3 center, long gameTime) {
    }

    private record PendingLivingAdmission(
            ResourceKey<Level> dimension,
            UUID entityId,
            Vec3 center,
            long gameTime
    ) {
    }

    private record ProjectileSweepKey(ResourceKey<Level> dimension, UUID projectileId) {
    }

    private record ProjectileSweepSnapshot(Vec3 position, Vec3 velocity, long gameTime) {
    }

    public record DharmaRepairBudgetProbe(int firstSameTick, int secondSameTick, int nextTick) {
    }

    private static final class RippleGate {
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    private static final long TRIGGER_QI_COST = 10L;
    private static final long LETHAL_SAVE_QI_COST = 150L;
    /**
     * 1200 ticks, one minute at 20 ticks per second, between lethal saves for the same entity.
     */
    private static final int LETHAL_SAVE_COOLDOWN_TICKS = 20 * 60;
    private static final double RECHARGE_SHIELD_FRACTION = 0.01D;
    private static final double DHARMA_SHELL_REBUILD_FRACTION = 0.10D;
    private static final double SHIELD_PER_QI = 2.0D;
    private static final double SHIELD_PER_PAYMENT = 20.0D;
    private static final int UPKEEP_INTERVAL_TICKS = 20;
    private static final double MELEE_SHOCKWAVE_RADIUS = 4.5D;
    private static final double MELEE_SHOCKWAVE_BASE_STRENGTH = 0.75D;
    private static final int CLEANUP_INTERVAL_TICKS = 40;
    private static final int READY_CHUNK_WORK_PER_LEVEL_PER_TICK = 8;
    /**
     * Evaluates to 18. Every barrier block change in this class is meant to use this one flag set.
     */
    private static final int BARRIER_BLOCK_FLAGS = 2 | 16;
    private static final double BARRIER_EXTRA_RADIUS = 2.0D;
    private static final double BARRIER_SHELL_HALF_THICKNESS = 0.72D;
    private static final double BARRIER_MIN_SURFACE_RADIUS = 3.95D;
    private static final int DHARMA_MOVEMENT_REFRESH_INTERVAL_TICKS = 10;
    private static final double DHARMA_MOVEMENT_REFRESH_DISTANCE_PER_SCALE = 1.25D;
    private static final double DHARMA_IMMEDIATE_RELOCATION_DISTANCE = 8.0D;
    private static final int DHARMA_INTRUDER_SWEEP_INTERVAL_TICKS = 5;
    private static final int DHARMA_EGRESS_GRACE_TICKS = 40;
    private static final double DHARMA_INTRUDER_QUERY_INFLATION = 1.5D;
    private static final double DHARMA_LIVING_REBOUND_EPSILON = 0.08D;
    private static final double DHARMA_LIVING_MOVEMENT_EPSILON = 1.0E-8D;
    private static final int DHARMA_UNION_PROJECTION_PASSES = 32;
    private static final double DHARMA_REBOUND_OUTWARD_WEIGHT = 0.90D;
    private static final double DHARMA_REBOUND_TANGENT_WEIGHT = 0.44D;
    private static final int DHARMA_LOCAL_REPAIR_PROBES_PER_TICK = 32;
    public static final int MAX_PHYSICAL_BARRIER_QUERY_PROBES = 4096;
    /**
     * Half of the 4096 query-probe cap, so 2048 destination buckets at most.
     */
    private static final int MAX_DHARMA_DESTINATION_BUCKETS = MAX_PHYSICAL_BARRIER_QUERY_PROBES / 2;
    // Buckets span 4 blocks per axis.
    private static final int PHYSICAL_BARRIER_BUCKET_SHIFT = 2;
    private static final int STATUS_SYNC_INTERVAL_TICKS = 5;
    private static final double BARRIER_HIT_TIE_EPSILON = 1.0E-12D;
    private static final int DIFU_REAPER_STATUS_SYNC_INTERVAL_TICKS = 10;
    private static final double STATUS_SYNC_MIN_DELTA = 0.5D;
    /**
     * Near-white dust at scale 1.35.
     */
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(new Vector3f(0.96F, 0.98F, 1.0F), 1.35F);
    /**
     * Keyed by dimension plus UUID, so the same entity keeps a separate shield state in each
     * dimension.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS = new ConcurrentHashMap<>();
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by the entity object rather than its UUID.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, ShieldKey> DHARMA_INTERIOR_ROLLBACKS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS = new ConcurrentHashMap<>();
    private static final int DHARMA_DIMENSION_TRANSFER_EXPIRY_TICKS = 200;
    private static final int DHARMA_LIVING_ADMISSION_EXPIRY_TICKS = 200;
    private static final int LETHAL_SAVE_INVULNERABLE_TICKS = 20;

    /**
     * The convenience form has no shell block and is never terrain-backed.
     */
    public record PersonalBarrierHit(UUID shieldOwnerId, BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    public enum DharmaLivingEntryReason {
        SWEPT_ENTRY,
        UNAUTHORIZED_INTERIOR,
        EGRESS_MOVED_INWARD
    }

    public record DharmaLivingEntryDecision(
            UUID shieldOwnerId,
            double fraction,
            Vec3 contactPoint,
            Vec3 outwardNormal,
            DharmaLivingEntryReason reason
    ) {
    }

    public record PhysicalBarrierBucketAdmissionProbe(
            int attemptedBuckets,
            int acceptedBuckets,
            int activeBuckets,
            int maxObservedBuckets,
            int firstRejectedAttempt
    ) {
    }

    public record PhysicalBarrierContactProbe(BlockPos shellBlockPos, Vec3 hitPos, double fraction) {
    }

    /**
     * One barrier update. The block sets are stored as immutable copies.
     */
    public record BarrierUpdateResult(
            UUID shieldOwnerId, long revision, BarrierUpdateOutcome outcome,
            Vec3 targetCenter, Set<BlockPos> previousBlocks, Set<BlockPos> desiredBlocks,
            Set<BlockPos> activeBlocks, Set<BlockPos> claimedBlocks, Set<BlockPos> releasedBlocks
    ) {
        /**
         * Every block set is replaced by an immutable copy, so callers cannot change a published
         * result.
         */
        public BarrierUpdateResult {
            previousBlocks = immutableBlockSet(previousBlocks);
            desiredBlocks = immutableBlockSet(desiredBlocks);
            activeBlocks = immutableBlockSet(activeBlocks);
            claimedBlocks = immutableBlockSet(claimedBlocks);
            releasedBlocks = immutableBlockSet(releasedBlocks);
        }
    }

    public enum BarrierUpdateOutcome {
        STABLE,
        COMMITTED,
        DEFERRED,
        REMOVED
    }

    public enum OwnerLookupCleanupResult {
        RETAINED_RECENT,
        REMOVED_STALE,
        NO_SHIELD
    }

    @FunctionalInterface
    public interface BarrierUpdateListener {
        void onBarrierUpdated(BarrierUpdateResult result);
    }

    private PersonalSpiritShieldHandler() {
    }

    /**
     * Whether the target's personal shield can take a direct hit right now, either from its stored
     * shield value or by paying the trigger qi cost.
     */
    public static boolean canInterceptDirectHit(LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_ || !target.m_6084_()) {
            return false;
        }
        if (!hasPersonalShieldEnabled(target)) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(target));
        double maximum = maximumShieldValue(target);
        // The stored value is capped at the current maximum, so a maximum that has dropped since
        // the value was stored wins.
        double available = state == null ? 0.0D : Math.min(state.shieldValue, maximum);
        if (available > 0.0D) {
            return true;
        }
        // With nothing stored, the shield can still trigger by paying the trigger qi cost, but
        // only when no dharma body state is active and the maximum is above zero.
        return !DharmaBodyManifestationHandler.hasActiveState(target)
                && maximum > 0.0D
                && canSpendQi(target, TRIGGER_QI_COST);
    }

    /**
     * Whether this attack should be left for the personal shield to adjudicate: the attack is
     * blockable, may contest the shield, and the shield is enabled and able to take it.
     */
    public static boolean shouldDeferQiShieldAtAttack(LivingEntity target, DamageSource source) {
        // Same availability rule as canInterceptDirectHit, plus the attack must be blockable and
        // allowed to contest this target's shield. Null target or source, or a non-server level,
        // gives false.
        if (target == null
                || source == null
                || !(target.m_9236_() instanceof ServerLevel level)
                || !isBlockableAttack(target, source)
                || !canContestPersonalShield(level, target, source)) {
            return false;
        }
        if (!hasPersonalShieldEnabled(target)) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(target));
        double maximum = maximumShieldValue(target);
        double available = state == null ? 0.0D : Math.min(state.shieldValue, maximum);
        if (available > 0.0D) {
            return true;
        }
        return !DharmaBodyManifestationHandler.hasActiveState(target)
                && maximum > 0.0D
                && canSpendQi(target, TRIGGER_QI_COST);
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos, float damageEquivalent) {
        return interceptDirectSpellHit(target, hitPos, damageEquivalent, null, null);
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos, float damageEquivalent,
            Entity attackSource) {
        return interceptDirectSpellHit(target, hitPos, damageEquivalent, attackSource, null);
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos, float damageEquivalent,
            Entity attackSource, LivingEntity fallbackAttacker) {
        // Rejects non-finite hit positions, NaN or infinite damage, zero or negative damage, and
        // any target whose shield could not take the hit now.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)
                || hitPos == null || !finite(hitPos) || !Float.isFinite(damageEquivalent)
                || damageEquivalent <= 0.0F || !canInterceptDirectHit(target)) {
            return false;
        }
        ShieldKey shieldKey = key(target);
        // A missing state is created here so the consume step always has a state to charge, even
        // when the hit is paid for with qi.
        ShieldState state = SHIELDS.computeIfAbsent(shieldKey, ignored -> new ShieldState());
        return consumePersonalBarrierHit(
                level, new ShieldLookup(shieldKey, state), target, null, hitPos,
                damageEquivalent, false, attackSource, fallbackAttacker);
    }

    /**
     * Runs at highest priority so the shield can cancel the attack before lower-priority handlers
     * see it. Attacks already cancelled are left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        DamageSource source = event.getSource();
        // The source's m_7639_ entity is the fallback actor when the soul-state resolver finds
        // none.
        Entity controlledActor = SoulStateHandler.resolveDamageActor(source);
        if (controlledActor == null) {
            controlledActor = source.m_7639_();
        }
        // A permafrost domain cancels the attack outright, before any shield cost is paid.
        if (PermafrostDomainHandler.cancelsOutgoingAttack(controlledActor, level.m_46467_())) {
            event.setCanceled(true);
            return;
        }
        // If the equipment set defense handled the attack, the shield does not act on it.
        if (EquipmentSetEffectService.tryPreAttackDefense(event)) {
            return;
        }
        // Attackers that are frozen, restrained or imprisoned do not engage the shield.
        if (!isBlockableAttack(target, source) || TimeStasisHandler.isEntityStopped(controlledActor)
                || IceShellRestraintHandler.isRestrained(controlledActor)
                || WaterPrisonHandler.isImprisoned(controlledActor)) {
            return;
        }
        if (!canContestPersonalShield(level, target, source)) {
            return;
        }

        // Zero or negative scaled damage leaves the attack untouched.
        float incoming = ProjectileReflectionSupport.scaleGenericDamage(source.m_7640_(), event.getAmount());
        if (incoming <= 0.0F) {
            return;
        }
        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        // At this stage the shield only acts when it can cover the whole hit after triggering.
        if (!canCoverAfterTrigger(target, incoming)) {
            return;
        }
        // The direct entity is preferred; the resolved actor stands in when there is none.
        Entity attackSource = source.m_7640_() == null ? controlledActor : source.m_7640_();
        float absorbed = triggerAndAbsorb(target, incoming, normal, melee, false, attackSource,
                CombatAttackerResolver.resolve(level, source));
        // Cancel the attack only when the shield absorbs all of it.
        if (absorbed + 0.0001F < incoming) {
            return;
        }

        event.setCanceled(true);
        discardBlockedProjectile(source);
        playBlockSound(level, target, melee);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (EquipmentSetEffectService.tryFullGuardAtHurt(event)) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        DamageSource source = event.getSource();
        if (!isBlockableAttack(target, source)) {
            return;
        }
        if (!canContestPersonalShield(level, target, source)) {
            return;
        }
        PeachSwordStormImbueHandler.tryStormRider(event);
        // Unlike the attack stage, a partial absorption here lowers the damage instead of letting
        // the whole hit through.
        float incoming = ProjectileReflectionSupport.preparePersonalShieldDamage(event);
        if (incoming <= 0.0F) {
            return;
        }
        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        Entity attackSource = source.m_7640_() == null ? source.m_7639_() : source.m_7640_();
        float absorbed = triggerAndAbsorb(target, incoming, normal, melee, true, attackSource,
                CombatAttackerResolver.resolve(level, source));
        if (absorbed <= 0.0F) {
            return;
        }
        float remaining = Math.max(0.0F, incoming - absorbed);
        // A remainder at or below 0.0001 counts as fully blocked, and the event is cancelled
        // rather than left with a tiny amount.
        if (remaining <= 0.0001F) {
            event.setCanceled(true);
            discardBlockedProjectile(source);
        } else {
            event.setAmount(remaining);
        }
        playBlockSound(level, target, melee);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.isCanceled()) {
            return;
        }
        Projectile projectile = event.getProjectile();
        if (!(projectile.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Fireballs breaching only terrain obstacles are never intercepted by a personal shield.
        if (projectile instanceof TeldavoFireballEntity fireball && fireball.isTerrainOnlyObstacleBreach()) {
            return;
        }

        HitResult hit = event.getRayTraceResult();
        // The sweep check decides whether a shield barrier lies on the path before the reported
        // hit. When something hard was hit first, the impact goes ahead unchanged. When the
        // outcome is NONE, the hit-specific checks below still run.
        if (usesGenericPhysicalShieldSweep(projectile)) {
            VanillaSweepOutcome outcome = adjudicateVanillaProjectileSweep(
                    level, projectile, actualSweepStart(level, projectile), hit.m_82450_(), hit);
            if (outcome == VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                event.setCanceled(true);
                return;
            }
            if (outcome == VanillaSweepOutcome.HARD_CONTACT_FIRST) {
                return;
            }
        }
        // A block hit that is not itself a barrier block may still fall inside a terrain-backed
        // shield.
        if (hit instanceof BlockHitResult blockHit && !isPhysicalPersonalShieldBarrier(level.m_8055_(blockHit.m_82425_()))) {
            ShieldLookup terrainLookup = findPersonalTerrainShieldAt(level, blockHit.m_82425_(), projectile);
            if (terrainLookup == null) {
                return;
            }
            // The estimate is at least 1, so every terrain-backed interception costs the shield
            // something.
            float damageEstimate = Math.max(1.0F, estimateProjectileDamage(projectile));
            if (consumePersonalBarrierHit(level, terrainLookup, null, blockHit.m_82425_(),
                    blockHit.m_82450_(), damageEstimate, true, projectile)) {
                event.setCanceled(true);
                // The firework is neutralised before the projectile is discarded.
                neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
                projectile.m_146870_();
            }
            return;
        }
        if (hit instanceof EntityHitResult entityHit) {
            if (!(entityHit.m_82443_() instanceof LivingEntity target)
                    || !target.m_6084_()
                    || target == projectile.m_19749_()) {
                return;
            }
            if (!hasPersonalShieldEnabled(target)) {
                return;
            }
            LivingEntity projectileOwner = combatOwnerOf(level, projectile);
            // With no resolvable owner, the contest check is skipped and the shield may still
            // engage.
            if (projectileOwner != null && !canContestPersonalShield(level, target, projectileOwner)) {
                return;
            }
            float damageEstimate = estimateProjectileDamage(projectile);
            if (damageEstimate <= 0.0F) {
                return;
            }
            if (!canCoverAfterTrigger(target, damageEstimate)) {
                return;
            }
            // Points from the target's centre to the projectile's mid-height. safeNormal is given
            // the target's m_20154_ as a fallback.
            Vec3 normal = projectile.m_20182_().m_82520_(0.0D, projectile.m_20206_() * 0.5D, 0.0D)
                    .m_82546_(centerOf(target));
            float absorbed = triggerAndAbsorb(target, damageEstimate, safeNormal(normal, target.m_20154_()), false, false, projectile);
            // The projectile is only consumed when the shield takes the whole estimated damage.
            // Otherwise the impact proceeds as normal.
            if (absorbed + 0.0001F < damageEstimate) {
                return;
            }
            event.setCanceled(true);
            neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
            projectile.m_146870_();
            playBlockSound(level, target, false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // An explosion that affects no blocks produces no ripple.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getAffectedBlocks().isEmpty()) {
            return;
        }
        Vec3 origin = event.getExplosion().getPosition();
        Entity source = event.getExplosion().m_253049_();
        // Each affected block checks the 27 positions of its 3x3x3 neighbourhood. Neighbourhoods
        // overlap, so packed positions are recorded to look up each position once.
        Set<Long> visited = new HashSet<>();
        Map<ShieldKey, ExplosionRippleContact> contacts = new HashMap<>();
        // Check every affected block and its neighbours for shield contact, keeping the contact
        // nearest to the explosion per shield.
        for (BlockPos affected : event.getAffectedBlocks()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos candidate = affected.m_7918_(dx, dy, dz).m_7949_();
                        if (visited.add(candidate.m_121878_())) {
                            // Both physical barrier blocks and terrain-backed shields can register
                            // contact at a position.
                            rememberExplosionRippleContact(contacts, findPersonalShieldAt(level, candidate, source),
                                    candidate, origin);
                            rememberExplosionRippleContact(contacts,
                                    findPersonalTerrainShieldAt(level, candidate, source), candidate, origin);
                        }
                    }
                }
            }
        }
        for (ExplosionRippleContact contact : contacts.values()) {
            ShieldLookup lookup = contact.lookup();
            Entity indexedOwner = level.m_8791_(lookup.key().entityId());
            // A contact whose owner cannot be resolved, or is dead, gets no ripple and no attacker
            // notification.
            LivingEntity owner = resolvedShieldOwner(indexedOwner, lookup.state());
            if (owner == null || !owner.m_6084_()) {
                continue;
            }
            Vec3 rippleCenter = Vec3.m_82512_(contact.pos());
            // The fallback direction runs from the contact toward the explosion origin, since the
            // offset from origin is negated.
            Vec3 surfaceNormal = personalRippleSurfaceNormal(lookup.state(), owner, rippleCenter,
                    rippleCenter.m_82546_(origin).m_82490_(-1.0D));
            emitPersonalBarrierRipple(level, lookup.key(), rippleCenter, surfaceNormal, source);
            notifyNpcAttacker(owner, source);
        }
    }

    private static void rememberExplosionRippleContact(Map<ShieldKey, ExplosionRippleContact> contacts,
            ShieldLookup lookup, BlockPos pos, Vec3 origin) {
        if (lookup == null) {
            return;
        }
        // Squared distance from the block centre to the origin, compared only against other
        // squared distances.
        double distance = Vec3.m_82512_(pos).m_82557_(origin);
        ExplosionRippleContact current = contacts.get(lookup.key());
        // Nearer contacts win; ties are broken by packed block position so the choice is stable.
        if (current == null || distance < current.distanceSqr() - 1.0E-7D
                || Math.abs(distance - current.distanceSqr()) <= 1.0E-7D && pos.m_121878_() < current.pos().m_121878_()) {
            contacts.put(lookup.key(), new ExplosionRippleContact(lookup, pos.m_7949_(), distance));
        }
    }

    /**
     * Records projectile positions at the start of the level tick and checks projectile sweeps
     * against shields before they move.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTickStart(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.level instanceof ServerLevel level)) {
            return;
        }
        snapshotVanillaProjectileSweeps(level);
        preflightGenericProjectileSweeps(level);
    }

    /**
     * Highest priority at END, so the sweep scan runs before other end-of-tick handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelTickEnd(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        scanVanillaProjectileSweeps(level, level.m_46467_());
    }

}
