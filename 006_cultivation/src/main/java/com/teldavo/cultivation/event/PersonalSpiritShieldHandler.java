package com.teldavo.cultivation.event;
import com.teldavo.cultivation.cultivation.AgilityEvasion;
import com.teldavo.cultivation.cultivation.LooseSpiritEffects;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.faction.FactionCombat;
import java.util.HashMap;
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
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    public record PersonalBarrierHit(UUID shieldOwnerId, BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {
        /**
         * Convenience form for hits with no shell block; these are never terrain-backed.
         */
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    public enum DharmaLivingEntryReason {
        SWEPT_ENTRY,
        UNAUTHORIZED_INTERIOR,
        EGRESS_MOVED_INWARD
    }

    public record DharmaLivingEntryDecision(UUID shieldOwnerId, double fraction, Vec3 contactPoint, Vec3 outwardNormal,
            DharmaLivingEntryReason reason) {}

    public record PhysicalBarrierBucketAdmissionProbe(int attemptedBuckets, int acceptedBuckets, int activeBuckets,
            int maxObservedBuckets, int firstRejectedAttempt) {}

    public record DharmaRepairBudgetProbe(int firstSameTick, int secondSameTick, int nextTick) {}

    private record PendingBarrierCleanupKey(ResourceKey<Level> dimension, long chunkPos) {}

    public record PhysicalBarrierContactProbe(BlockPos shellBlockPos, Vec3 hitPos, double fraction) {}

    public record BarrierUpdateResult(UUID shieldOwnerId, long revision, BarrierUpdateOutcome outcome,
            Vec3 targetCenter, Set<BlockPos> previousBlocks, Set<BlockPos> desiredBlocks, Set<BlockPos> activeBlocks,
            Set<BlockPos> claimedBlocks, Set<BlockPos> releasedBlocks) {
        /**
         * Every set component is replaced by immutableBlockSet's result before it is stored, so
         * listeners always see the helper's output.
         */
        public BarrierUpdateResult {
            previousBlocks = PersonalSpiritShieldHandler.immutableBlockSet(previousBlocks);
            desiredBlocks = PersonalSpiritShieldHandler.immutableBlockSet(desiredBlocks);
            activeBlocks = PersonalSpiritShieldHandler.immutableBlockSet(activeBlocks);
            claimedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(claimedBlocks);
            releasedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(releasedBlocks);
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

    /**
     * tick starts at Long.MIN_VALUE, so the first real game time never matches it.
     */
    private static final class RippleGate {
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) { }
    private record ShieldLookup(ShieldKey key, ShieldState state) { }
    private record LivingMovementSnapshot(Vec3 center, long gameTime) { }
    private record PendingLivingAdmission(ResourceKey<Level> dimension, UUID entityId, Vec3 center, long gameTime) { }
    private record ProjectileSweepKey(ResourceKey<Level> dimension, UUID projectileId) { }
    private record ProjectileSweepSnapshot(Vec3 position, Vec3 velocity, long gameTime) { }

    private static final long TRIGGER_QI_COST = 10L;
    private static final long LETHAL_SAVE_QI_COST = 150L;
    /**
     * 1200 ticks is 60 seconds at the standard 20 ticks per second.
     */
    private static final int LETHAL_SAVE_COOLDOWN_TICKS = 1200;
    private static final double RECHARGE_SHIELD_FRACTION = 0.01D;
    private static final double DHARMA_SHELL_REBUILD_FRACTION = 0.1D;
    private static final double SHIELD_PER_QI = 2.0D;
    /**
     * Shield granted per trigger payment: 10 Qi at 2.0 shield per Qi gives 20.0.
     */
    private static final double SHIELD_PER_PAYMENT = TRIGGER_QI_COST * SHIELD_PER_QI;
    /**
     * 20 ticks is one second of upkeep at 20 ticks per second.
     */
    private static final int UPKEEP_INTERVAL_TICKS = 20;
    private static final double MELEE_SHOCKWAVE_RADIUS = 4.5D;
    private static final double MELEE_SHOCKWAVE_BASE_STRENGTH = 0.75D;
    private static final int CLEANUP_INTERVAL_TICKS = 40;
    private static final int READY_CHUNK_WORK_PER_LEVEL_PER_TICK = 8;
    private static final int BARRIER_BLOCK_FLAGS = 18;
    /**
     * 40 / 5 gives 8 audit cells per tick.
     */
    private static final int PERSONAL_BARRIER_AUDIT_CELLS_PER_TICK = CLEANUP_INTERVAL_TICKS / 5;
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
    private static final double DHARMA_REBOUND_OUTWARD_WEIGHT = 0.9D;
    private static final double DHARMA_REBOUND_TANGENT_WEIGHT = 0.44D;
    private static final int DHARMA_LOCAL_REPAIR_PROBES_PER_TICK = 32;
    public static final int MAX_PHYSICAL_BARRIER_QUERY_PROBES = 4096;
    private static final int MAX_DHARMA_DESTINATION_BUCKETS = 2048;
    private static final int STATUS_SYNC_INTERVAL_TICKS = 5;
    private static final double BARRIER_HIT_TIE_EPSILON = 1.0E-12D;
    private static final int DIFU_REAPER_STATUS_SYNC_INTERVAL_TICKS = 10;
    private static final double STATUS_SYNC_MIN_DELTA = 0.5D;
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(new Vector3f(0.96F, 0.98F, 1.0F), 1.35F);
    private record NativeHitKey(ShieldKey shield, Object attack) { }
    private static final class NativeCharge {
        long tick;
        float quoted;
        float absorbed;
        BlockPos cell;
        ShieldLookup lookup;
    }
    private static final Map<NativeHitKey, NativeCharge> NATIVE_CHARGES = new HashMap<>();
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP = new ConcurrentHashMap<>();
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS = new ConcurrentHashMap<>();
    private static final int PHYSICAL_BARRIER_BUCKET_SHIFT = 2;
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS = new ConcurrentHashMap<>();
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, ShieldKey> DHARMA_INTERIOR_ROLLBACKS = new ConcurrentHashMap<>();
    private record PendingDharmaShieldTransfer(
            ResourceKey<Level> sourceDimension,
            double shieldValue,
            Vec3 normal,
            long lastUpkeepTick,
            long lastTouchedTick,
            int stagedServerTick) { }
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS = new ConcurrentHashMap<>();
    private static final int DHARMA_DIMENSION_TRANSFER_EXPIRY_TICKS = 200;
    private static final int DHARMA_LIVING_ADMISSION_EXPIRY_TICKS = 200;
    private static final int LETHAL_SAVE_INVULNERABLE_TICKS = 20;
    private static volatile int lastExplosionRippleContacts;

    private PersonalSpiritShieldHandler() {
    }

    public static boolean canInterceptDirectHit(LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_ || !target.m_6084_()) return false;
        if (!hasPersonalShieldEnabled(target)) return false;
        // Stored shield counts only up to the current maximum. If the maximum has dropped to 0,
        // stored value is ignored and the Qi trigger path is refused too.
        ShieldState state = SHIELDS.get(key(target));
        double maximum = maximumShieldValue(target);
        double available = state == null ? 0.0D : Math.min(state.shieldValue, maximum);
        if (available > 0.0D) return true;
        // Without stored shield, a fresh trigger needs Qi and no active Dharma body.
        if (DharmaBodyManifestationHandler.hasActiveState(target)) return false;
        return maximum > 0.0D && canSpendQi(target, TRIGGER_QI_COST);
    }

    /**
     * This availability test must stay in step with canInterceptDirectHit. It also requires a
     * blockable, contestable attack, but does not check that the target is alive.
     */
    public static boolean shouldDeferQiShieldAtAttack(LivingEntity target, DamageSource source) {
        if (target == null || source == null || !(target.m_9236_() instanceof ServerLevel level)) return false;
        if (!isBlockableAttack(target, source) || !canContestPersonalShield(level, target, source) || !hasPersonalShieldEnabled(target)) return false;
        ShieldState state = SHIELDS.get(key(target));
        double maximum = maximumShieldValue(target);
        double available = state == null ? 0.0D : Math.min(state.shieldValue, maximum);
        if (available > 0.0D) return true; // Existing Qi shields can still absorb later.
        if (DharmaBodyManifestationHandler.hasActiveState(target)) return false;
        return maximum > 0.0D && canSpendQi(target, TRIGGER_QI_COST);
    }

    /***
     * Lets a direct spell hit at the given position be absorbed by the target's
     * personal shield.
     *
     * @return whether this direct attack was absorbed before vanilla damage ran
     */
    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos,
                                                  float damageEquivalent) {
        return interceptDirectSpellHit(target, hitPos, damageEquivalent, null, null);
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos,
                                                  float damageEquivalent, Entity attackSource) {
        return interceptDirectSpellHit(target, hitPos, damageEquivalent, attackSource, null);
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos,
                                                  float damageEquivalent, Entity attackSource,
                                                  LivingEntity fallbackAttacker,
                                                  DamageSource quoteSource) {
        // Absorption uses the damage quoted through WuCultivationHandler when both target and
        // quoteSource are given. LooseSpiritEffects still receives the raw damageEquivalent.
        float quoted = target == null || quoteSource == null ? damageEquivalent
                : WuCultivationHandler.incomingDamage(target, quoteSource, damageEquivalent);
        boolean absorbed = interceptDirectSpellHit(target, hitPos, quoted,
                attackSource, fallbackAttacker);
        if (absorbed) {
            LooseSpiritEffects.afterAbsorbedDirectHit(target, quoteSource, damageEquivalent);
        }
        return absorbed;
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos,
                                                  float damageEquivalent, Entity attackSource,
                                                  LivingEntity fallbackAttacker) {
        // Rejects client-side targets, NaN or infinite hit positions, and zero, negative or
        // non-finite damage before any shield state is touched.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level) || hitPos == null
                || !finite(hitPos) || !Float.isFinite(damageEquivalent)
                || damageEquivalent <= 0.0f || !canInterceptDirectHit(target)) {
            return false;
        }
        LivingEntity actor = attackSource == null ? null
                : CombatAttackerResolver.resolve(level, attackSource);
        // Friendly direct casts must not consume the target's shield.
        if (FactionCombat.preventFriendlyDamage(actor == null ? fallbackAttacker : actor, target)) {
            return false;
        }
        // An active Dharma body skips the coverage check. Otherwise even a hit below 1 damage must
        // be coverable as at least 1.0.
        if (!DharmaBodyManifestationHandler.hasActiveState(target)
                && !canCoverAfterTrigger(target, Math.max(1.0f, damageEquivalent))) return false;
        ShieldKey shieldKey = key(target);
        // Creates shield state for the target if none exists, even when the hit below is not
        // consumed.
        ShieldState state = SHIELDS.computeIfAbsent(shieldKey, ignored -> new ShieldState());
        ShieldLookup lookup = new ShieldLookup(shieldKey, state);
        return consumePersonalBarrierHit(level, lookup, target, null, hitPos,
                damageEquivalent, false, attackSource, fallbackAttacker);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // This runs before the isCanceled check, so an invulnerable target's attack is cancelled
        // even if another handler already decided the event.
        if (WuCultivationHandler.isInvulnerable(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (event.isCanceled()) {
            return;
        }
        // Evasion is checked before any shield work, so an evaded attack never costs shield or Qi.
        if (LooseSpiritEffects.evades(event) || AgilityEvasion.evades(event)) {
            event.setCanceled(true);
            return;
        }
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) return;

        DamageSource source = event.getSource();
        // Prefer the soul-controlled actor; fall back to the source's causing entity.
        Entity controlledActor = SoulStateHandler.resolveDamageActor(source);
        if (controlledActor == null) controlledActor = source.m_7639_();
        if (PermafrostDomainHandler.cancelsOutgoingAttack(controlledActor,
                level.m_46467_())) {
            event.setCanceled(true);
            return;
        }
        // A successful pre-attack defense ends handling here without this handler cancelling the
        // event.
        if (EquipmentSetEffectService.tryPreAttackDefense(event)) return;
        if (!isBlockableAttack(target, source)) return;
        // Attacks from a stopped, restrained or imprisoned actor skip the shield here but are not
        // cancelled, so vanilla damage continues.
        if (TimeStasisHandler.isEntityStopped(controlledActor)
                || IceShellRestraintHandler.isRestrained(controlledActor)
                || WaterPrisonHandler.isImprisoned(controlledActor)) {
            return;
        }
        if (!canContestPersonalShield(level, target, source)) return;

        // A pending native credit covers this attack only when it absorbs the full amount.
        NativeCharge credit = nativeCredit(target, source);
        if (credit != null) {
            if (credit.absorbed >= event.getAmount()) {
                credit.absorbed -= event.getAmount();
                event.setCanceled(true);
                LooseSpiritEffects.markAbsorbed(event);
            }
            return;
        }

        float incoming = ProjectileReflectionSupport.scaleGenericDamage(source.m_7640_(),
                WuCultivationHandler.incomingDamage(target, source, event.getAmount()));
        if (incoming <= 0f) return;
        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        // A LivingAttackEvent can only be cancelled, not reduced, so this phase acts only on hits
        // the shield can cover. Partial absorption is left to onLivingHurt, which can lower the
        // amount.
        if (!canCoverAfterTrigger(target, incoming)) return;

        Entity attackSource = source.m_7640_() != null ? source.m_7640_() : controlledActor;
        float absorbed = triggerAndAbsorb(
                target, incoming, normal, melee, false, attackSource,
                CombatAttackerResolver.resolve(level, source));
        // Tolerate tiny float residue; otherwise the hit is not fully absorbed.
        if (absorbed + 0.0001f < incoming) return;
        event.setCanceled(true);
        LooseSpiritEffects.markAbsorbed(event);
        playBlockSound(level, target, melee);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        // The incoming reduction is applied before the cancel check and before any shield
        // absorption, so absorption below works on the reduced amount.
        WuCultivationHandler.applyIncomingReduction(event);
        if (event.isCanceled()) return;

        if (EquipmentSetEffectService.tryFullGuardAtHurt(event)) return;

        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) return;

        DamageSource source = event.getSource();
        if (!isBlockableAttack(target, source)) return;
        if (!canContestPersonalShield(level, target, source)) return;
        // The storm-rider check runs before any credit or shield absorption changes the amount.
        PeachSwordStormImbueHandler.tryStormRider(event);

        // Consume a pending native credit first, reducing the damage by what it still covers.
        NativeCharge credit = nativeCredit(target, source);
        if (credit != null) {
            Object attack = nativeAttackKey(source);
            nativeShieldContact(level, credit.lookup, credit.cell, Vec3.m_82512_(credit.cell),
                    event.getAmount(), source.m_7640_(), attack);
            float used = Math.min(event.getAmount(), credit.absorbed);
            credit.absorbed -= used;
            event.setAmount(Math.max(0f, event.getAmount() - used));
            if (event.getAmount() <= 0f) event.setCanceled(true);
            return;
        }

        float incoming = ProjectileReflectionSupport.preparePersonalShieldDamage(event);
        if (incoming <= 0f) return;

        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        // Unlike onLivingAttack, the fallback here is the source's causing entity, not the
        // soul-resolved actor.
        Entity attackSource = source.m_7640_() == null ? source.m_7639_() : source.m_7640_();
        float absorbed = triggerAndAbsorb(
                target, incoming, normal, melee, true, attackSource,
                CombatAttackerResolver.resolve(level, source));
        // If nothing was absorbed, the amount is left as is and no block sound plays.
        if (absorbed <= 0f) return;

        // A remainder of 0.0001 or less cancels the hit instead of leaving a near-zero amount.
        float remaining = Math.max(0f, incoming - absorbed);
        if (remaining <= 0.0001f) {
            event.setCanceled(true);
        } else {
            event.setAmount(remaining);
        }
        playBlockSound(level, target, melee);
    }

    /**
     * LOWEST priority lets every other handler cancel or change the impact result first. Only
     * untouched DEFAULT impacts that hit a block reach the barrier, so entity hits go through the
     * hurt events instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.isCanceled() || event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT) {
            return;
        }
        Projectile projectile = event.getProjectile();
        if (!(projectile.m_9236_() instanceof ServerLevel level)) return;
        // Projectiles whose barrier transaction is owned by the projectile policy are left to it,
        // so one impact is not charged twice.
        if (PersonalShieldProjectilePolicy.ownsBarrierTransaction(projectile)) return;
        if (event.getRayTraceResult() instanceof BlockHitResult blockHit) {
            onPersonalBarrierProjectileHit(level, blockHit.m_82425_(), blockHit.m_82450_(), projectile);
        }
    }

}
