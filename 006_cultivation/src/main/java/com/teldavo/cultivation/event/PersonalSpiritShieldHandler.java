/*
 * Keeps per-entity personal spirit shields on the server: a pool of shield value bought with qi
 * that absorbs blockable attacks, plus, for most owners, a shell of physical barrier blocks around
 * the owner that projectiles, explosions and area spells are tested against. Forge events drive
 * it: attack, hurt and damage events absorb hits or grant a lethal save, level ticks sweep generic
 * projectiles against armed shells, living ticks recharge shields and move their shells, and
 * server ticks drain chunk work and prune stale entries. All shared state sits in static maps
 * keyed by dimension and entity id. Each ShieldState owns its placed cells together with bucket
 * and chunk indexes, which must change together through the add and remove helpers. Contacts found
 * by geometry queries are settled through consumePersonalBarrierHit, and nativeShieldContact keeps
 * a short-lived receipt per attack and shield so that later damage events for the same attack are
 * credited rather than charged twice.
 */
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
import com.teldavo.cultivation.util.ChunkResidency;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import com.teldavo.cultivation.block.formation.DomeShellScheduler;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanPassiveRouter;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.util.PersonalBarrierBlockUpdates;
import java.util.Iterator;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import net.minecraftforge.event.level.LevelEvent;
import java.util.Comparator;
import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectShieldRipplePacket;
import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.network.PacketDistributor;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import net.minecraft.world.entity.item.ItemEntity;
import java.util.Collections;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import net.minecraft.world.damagesource.DamageTypes;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.MossSeedEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.network.PersonalSpiritShieldStatusPacket;
import java.util.ArrayDeque;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.ThrownTrident;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * One contact of an attack with a personal shield: the owner, the shell or terrain cell
     * touched (null when no cell is known), the contact point, the contact's fraction along the
     * sweep or radial band, and whether the cell was solid terrain instead of a barrier block.
     */
    public record PersonalBarrierHit(UUID shieldOwnerId, BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {
        /**
         * Builds a hit with no cell and no terrain backing. When such a hit is consumed, the
         * ripple position is worked out from the shield's geometry rather than from a block.
         */
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    /**
     * Why a living body's move was refused by a foreign dharma shell: it crossed the surface
     * during the move, it sits inside without permission, or it held an exit permit but moved back
     * inward.
     */
    public enum DharmaLivingEntryReason {
        SWEPT_ENTRY,
        UNAUTHORIZED_INTERIOR,
        EGRESS_MOVED_INWARD
    }

    /**
     * Public view of a refused living move, built from an internal contact by asDecision; the
     * fraction is 0 for interior cases and the sweep fraction for swept entries.
     */
    public record DharmaLivingEntryDecision(UUID shieldOwnerId, double fraction, Vec3 contactPoint, Vec3 outwardNormal,
            DharmaLivingEntryReason reason) {}

    /**
     * Result of probeActiveBucketHardCapForGameTest: distinct bucket admissions tried and
     * accepted, live and peak bucket counts, and the 1-based attempt that was first refused, or -1
     * when none was.
     */
    public record PhysicalBarrierBucketAdmissionProbe(int attemptedBuckets, int acceptedBuckets, int activeBuckets,
            int maxObservedBuckets, int firstRejectedAttempt) {}

    /**
     * Grants returned by reserveDharmaRepairProbes for two reservations in one tick and one in the
     * next tick. With the 32-per-tick budget, requests of 37, 32 and 32 come back as 32, 0 and 32.
     */
    public record DharmaRepairBudgetProbe(int firstSameTick, int secondSameTick, int nextTick) {}

    /**
     * Groups barrier cells whose removal must wait for their chunk to load. Every cell of one
     * chunk in one dimension shares a key.
     */
    private record PendingBarrierCleanupKey(ResourceKey<Level> dimension, long chunkPos) {}

    /**
     * Contact of a sweep with one given shell cell, exposed to game tests without the internal
     * terrain flag.
     */
    public record PhysicalBarrierContactProbe(BlockPos shellBlockPos, Vec3 hitPos, double fraction) {}

    /**
     * Snapshot published after each barrier change: a per-shield revision number, the outcome, the
     * owner's centre, and the cells held before, wanted, held now, newly claimed and released.
     */
    public record BarrierUpdateResult(UUID shieldOwnerId, long revision, BarrierUpdateOutcome outcome,
            Vec3 targetCenter, Set<BlockPos> previousBlocks, Set<BlockPos> desiredBlocks, Set<BlockPos> activeBlocks,
            Set<BlockPos> claimedBlocks, Set<BlockPos> releasedBlocks) {
        /**
         * Every set is replaced by an unmodifiable copy, so listeners cannot change shield state
         * through a result, and later edits to the live sets do not show up in results already
         * published.
         */
        public BarrierUpdateResult {
            previousBlocks = PersonalSpiritShieldHandler.immutableBlockSet(previousBlocks);
            desiredBlocks = PersonalSpiritShieldHandler.immutableBlockSet(desiredBlocks);
            activeBlocks = PersonalSpiritShieldHandler.immutableBlockSet(activeBlocks);
            claimedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(claimedBlocks);
            releasedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(releasedBlocks);
        }
    }

    /**
     * STABLE means no change was made; COMMITTED means the shell now matches what was computed;
     * DEFERRED means part of the destination could not be covered and the previous cells were
     * kept; REMOVED means the shield itself was removed.
     */
    public enum BarrierUpdateOutcome {
        STABLE,
        COMMITTED,
        DEFERRED,
        REMOVED
    }

    /**
     * Outcome of cleanupUnindexedOwner: the state was kept because its owner was seen within the
     * last 40 ticks, it was removed as stale, or there was no shield to check.
     */
    public enum OwnerLookupCleanupResult {
        RETAINED_RECENT,
        REMOVED_STALE,
        NO_SHIELD
    }

    /**
     * Receives every result passed to publishBarrierUpdate. Listeners are called over a copy of
     * the list, so one may remove itself while being notified.
     */
    @FunctionalInterface
    public interface BarrierUpdateListener {
        void onBarrierUpdated(BarrierUpdateResult result);
    }

    /**
     * Per-shield throttle for ripple packets within one game tick. tick is the tick the other
     * fields belong to, radius is the largest radius sent in it, contact is that ripple's block,
     * and emittedPackets counts what went out.
     */
    private static final class RippleGate {
        /**
         * Long.MIN_VALUE never equals a game time, so the first ripple for a new gate always
         * resets it.
         */
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    /**
     * Key for every per-shield map. The dimension is part of the key, so a change of level needs
     * the state re-keyed, as onPlayerChangedDimension does.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) { }
    /**
     * A key paired with the state it mapped to when looked up. Callers keep using that state
     * object even if the map entry is later replaced or removed.
     */
    private record ShieldLookup(ShieldKey key, ShieldState state) { }
    /**
     * Last accepted centre of a living body's bounding box and the game time it was accepted; the
     * next movement check starts from it.
     */
    private record LivingMovementSnapshot(Vec3 center, long gameTime) { }
    /**
     * A join waiting until the level's entity index holds this very entity object under its id.
     * Entries older than 200 ticks are pruned.
     */
    private record PendingLivingAdmission(ResourceKey<Level> dimension, UUID entityId, Vec3 center, long gameTime) { }
    private record ProjectileSweepKey(ResourceKey<Level> dimension, UUID projectileId) { }
    /**
     * Position and velocity of a projectile at the start of the tick. The end-of-tick scan sweeps
     * from this position to where the projectile ended up.
     */
    private record ProjectileSweepSnapshot(Vec3 position, Vec3 velocity, long gameTime) { }

    /**
     * Qi paid per trigger. With SHIELD_PER_QI at 2, each payment adds 10 × 2 = 20 shield value.
     */
    private static final long TRIGGER_QI_COST = 10L;
    /**
     * Qi cost of a lethal save. The save grants up to 300 shield value and then blocks further
     * saves for LETHAL_SAVE_COOLDOWN_TICKS (1200 ticks, one minute at 20 ticks per second).
     */
    private static final long LETHAL_SAVE_QI_COST = 150L;
    private static final int LETHAL_SAVE_COOLDOWN_TICKS = 1200;
    /**
     * Each upkeep step adds 1% of the maximum. With a maximum of 1000, that is 10 value per
     * 20-tick step.
     */
    private static final double RECHARGE_SHIELD_FRACTION = 0.01D;
    /**
     * A dharma body whose shell geometry was cleared only rebuilds it once its value reaches 10%
     * of the maximum; below that, updatePersonalBarrierBlocksAndLivingCollisions returns a STABLE
     * result without placing blocks.
     */
    private static final double DHARMA_SHELL_REBUILD_FRACTION = 0.1D;
    private static final double SHIELD_PER_QI = 2.0D;
    private static final double SHIELD_PER_PAYMENT = TRIGGER_QI_COST * SHIELD_PER_QI;
    private static final int UPKEEP_INTERVAL_TICKS = 20;
    /**
     * Reach and base push of the melee shockwave. applyMeleeShockwave adds up to 1.35 more push as
     * a nearby entity gets closer.
     */
    private static final double MELEE_SHOCKWAVE_RADIUS = 4.5D;
    private static final double MELEE_SHOCKWAVE_BASE_STRENGTH = 0.75D;
    /**
     * Housekeeping in onServerTick runs once every 40 server ticks.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 40;
    /**
     * At most eight chunks marked ready are handled per level on each server tick.
     */
    private static final int READY_CHUNK_WORK_PER_LEVEL_PER_TICK = 8;
    private static final int BARRIER_BLOCK_FLAGS = 18;
    /**
     * Cells checked per audit call: 40 / 5 = 8.
     */
    private static final int PERSONAL_BARRIER_AUDIT_CELLS_PER_TICK = CLEANUP_INTERVAL_TICKS / 5;
    /**
     * Extra radius added to the body-based shell radius; see personalBarrierRadius for a worked
     * value.
     */
    private static final double BARRIER_EXTRA_RADIUS = 2.0D;
    /**
     * Block centres whose distance from the owner's centre lies within radius ± 0.72 form the
     * ordinary shell.
     */
    private static final double BARRIER_SHELL_HALF_THICKNESS = 0.72D;
    private static final double BARRIER_MIN_SURFACE_RADIUS = 3.95D;
    /**
     * A dharma shell moved by drift alone is refreshed at most once every 10 ticks, and only after
     * the drift passes 1.25 blocks per unit of geometry scale.
     */
    private static final int DHARMA_MOVEMENT_REFRESH_INTERVAL_TICKS = 10;
    private static final double DHARMA_MOVEMENT_REFRESH_DISTANCE_PER_SCALE = 1.25D;
    private static final double DHARMA_IMMEDIATE_RELOCATION_DISTANCE = 8.0D;
    /**
     * Interval and query inflation kept for the dharma intruder sweep. The intruder sweep tick is
     * reset when dharma geometry is cleared.
     */
    private static final int DHARMA_INTRUDER_SWEEP_INTERVAL_TICKS = 5;
    private static final int DHARMA_EGRESS_GRACE_TICKS = 40;
    private static final double DHARMA_INTRUDER_QUERY_INFLATION = 1.5D;
    /**
     * Extra gap added to the clearance when a refused living body is pushed back outside a shell.
     */
    private static final double DHARMA_LIVING_REBOUND_EPSILON = 0.08D;
    /**
     * Squared distance below which an accepted centre and a current centre count as the same
     * position.
     */
    private static final double DHARMA_LIVING_MOVEMENT_EPSILON = 1.0E-8D;
    /**
     * projectOutsideDharmaUnionAlong gives up after 32 outward steps through overlapping shells.
     */
    private static final int DHARMA_UNION_PROJECTION_PASSES = 32;
    /**
     * A tilted escape direction is 0.9 × primary ± 0.44 × tangent before normalising, about 26
     * degrees off the primary; the diagonal mixes of both tangents lean about 35 degrees.
     */
    private static final double DHARMA_REBOUND_OUTWARD_WEIGHT = 0.9D;
    private static final double DHARMA_REBOUND_TANGENT_WEIGHT = 0.44D;
    /**
     * A dharma shell may probe at most 32 repair cells per game tick, whatever the queue length.
     */
    private static final int DHARMA_LOCAL_REPAIR_PROBES_PER_TICK = 32;
    public static final int MAX_PHYSICAL_BARRIER_QUERY_PROBES = 4096;
    /**
     * A destination shell may span at most 2048 buckets, half of the 4096-bucket cap checked
     * whenever a cell is admitted.
     */
    private static final int MAX_DHARMA_DESTINATION_BUCKETS = 2048;
    /**
     * A shield's status is resent at least every 5 ticks, or every 10 for difu reapers, even when
     * its value has not moved by STATUS_SYNC_MIN_DELTA.
     */
    private static final int STATUS_SYNC_INTERVAL_TICKS = 5;
    /**
     * Fractions or squared distances within 1e-12 of each other count as a tie, and ties go to the
     * smaller id or packed position so the result does not depend on map order.
     */
    private static final double BARRIER_HIT_TIE_EPSILON = 1.0E-12D;
    private static final int DIFU_REAPER_STATUS_SYNC_INTERVAL_TICKS = 10;
    private static final double STATUS_SYNC_MIN_DELTA = 0.5D;
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(new Vector3f(0.96F, 0.98F, 1.0F), 1.35F);
    /**
     * Identifies one attack against one shield. The attack is a projectile's UUID or the
     * DamageSource object itself (see nativeAttackKey), so equality follows that object.
     */
    private record NativeHitKey(ShieldKey shield, Object attack) { }
    /**
     * Receipt for native barrier contacts of one attack on one shield: the tick of its last
     * charge, the largest amount already charged, shield value still owed as credit to later
     * damage events, the contact cell and the shield lookup.
     */
    private static final class NativeCharge {
        long tick;
        float quoted;
        float absorbed;
        BlockPos cell;
        ShieldLookup lookup;
    }
    /**
     * Receipts count for 4 ticks. onLevelTickStart prunes older ones, readers ignore them, and
     * nativeShieldContact keeps the map at no more than 8192 entries.
     */
    private static final Map<NativeHitKey, NativeCharge> NATIVE_CHARGES = new HashMap<>();
    /**
     * Every live shield state, one per owner per dimension. Most other maps are cleared or pruned
     * alongside it.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Ripple gates older than 2 game ticks, or for a level that no longer exists, are dropped
     * every 40 server ticks.
     */
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    /**
     * Barrier cells released while their chunk was not loaded. The block removal waits until the
     * chunk loads and is handed to DomeShellScheduler.
     */
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP = new ConcurrentHashMap<>();
    /**
     * Packed chunk positions per dimension that loaded while holding shield work. onChunkLoaded
     * only marks them; drainReadyChunkWork does the block work.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();
    /**
     * Game time at which each entity may be lethal-saved again. It is keyed by entity id alone and
     * pruned against the overworld's game time.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    /**
     * Projectile snapshots taken at the start of a level tick. The end-of-tick scan removes each
     * one it uses, then drops the rest for that dimension.
     */
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS = new ConcurrentHashMap<>();
    /**
     * Bucket coordinates are block coordinates shifted right by 2, so each bucket is a 4×4×4 block
     * cube.
     */
    private static final int PHYSICAL_BARRIER_BUCKET_SHIFT = 2;
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Joins waiting for confirmation, keyed by the entity object. Pruned on level ticks and
     * dropped on death, leave, cancelled joins and level unload.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS = new ConcurrentHashMap<>();
    /**
     * An entity id mapped to a shield key that hasDharmaEgress treats as a standing exit permit
     * for that shield.
     */
    private static final Map<UUID, ShieldKey> DHARMA_INTERIOR_ROLLBACKS = new ConcurrentHashMap<>();
    /**
     * Dharma shield state carried across a dimension change: the source dimension, the value, the
     * last normal and tick fields, and the server tick it was staged on. Entries expire 200 server
     * ticks after staging.
     */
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
    /**
     * Number of shields charged by the last explosion handled, read by game tests.
     */
    private static volatile int lastExplosionRippleContacts;

    private PersonalSpiritShieldHandler() {
    }

    /**
     * Quick check before a direct hit. It is true when stored shield value remains (clamped to the
     * maximum) or, with nothing stored, when the owner could pay the 10-qi trigger. Client-side,
     * dead or shield-disabled targets never qualify.
     */
    public static boolean canInterceptDirectHit(LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_ || !target.m_6084_()) return false;
        if (!hasPersonalShieldEnabled(target)) return false;
        ShieldState state = SHIELDS.get(key(target));
        double maximum = maximumShieldValue(target);
        double available = state == null ? 0.0D : Math.min(state.shieldValue, maximum);
        if (available > 0.0D) return true;
        // Without stored shield, a fresh trigger needs Qi and no active Dharma body.
        if (DharmaBodyManifestationHandler.hasActiveState(target)) return false;
        return maximum > 0.0D && canSpendQi(target, TRIGGER_QI_COST);
    }

    /**
     * Same decision as canInterceptDirectHit, but only for server-side attacks that
     * isBlockableAttack accepts and that come from an attacker allowed to contest this target.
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
        // Delegates with no attack source and no fallback attacker, so only the target's own state
        // decides, with no friendly-fire check.
        return interceptDirectSpellHit(target, hitPos, damageEquivalent, null, null);
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos,
                                                  float damageEquivalent, Entity attackSource) {
        return interceptDirectSpellHit(target, hitPos, damageEquivalent, attackSource, null);
    }

    /**
     * When a quote source is given, the raw damage first passes through
     * WuCultivationHandler.incomingDamage, so the shield is charged the reduced amount. The
     * loose-spirit follow-up still gets the unreduced damageEquivalent.
     */
    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos,
                                                  float damageEquivalent, Entity attackSource,
                                                  LivingEntity fallbackAttacker,
                                                  DamageSource quoteSource) {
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
        // Refuses non-finite hit points, non-finite or non-positive damage, and targets that could
        // neither draw on stored shield nor pay a trigger.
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
        // A non-dharma target must be able to cover the whole hit, counting at least 1 damage,
        // before any state is created. A dharma body skips this check; any excess it cannot hold
        // is drained from qi in consumePersonalBarrierHit.
        if (!DharmaBodyManifestationHandler.hasActiveState(target)
                && !canCoverAfterTrigger(target, Math.max(1.0f, damageEquivalent))) return false;
        ShieldKey shieldKey = key(target);
        // An empty state may be created here. If consumePersonalBarrierHit finds no value after
        // any purchase, it removes or parks that state again.
        ShieldState state = SHIELDS.computeIfAbsent(shieldKey, ignored -> new ShieldState());
        ShieldLookup lookup = new ShieldLookup(shieldKey, state);
        // A null impact block makes the ripple position come from the shield geometry along the
        // hit direction, not from a cell.
        return consumePersonalBarrierHit(level, lookup, target, null, hitPos,
                damageEquivalent, false, attackSource, fallbackAttacker);
    }

    /**
     * Runs first among attack listeners. It cancels invulnerable and evaded attacks outright,
     * honours a live native receipt, and otherwise cancels the attack only when the shield can
     * absorb the entire amount; partial absorption is left to onLivingHurt.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Checked before the cancelled test, so an invulnerable target cancels even an attack
        // another listener already cancelled.
        if (WuCultivationHandler.isInvulnerable(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
            return;
        }
        if (event.isCanceled()) {
            return;
        }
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
        // An actor inside a permafrost domain that forbids outgoing attacks at this game time has
        // the attack cancelled, not absorbed.
        if (PermafrostDomainHandler.cancelsOutgoingAttack(controlledActor,
                level.m_46467_())) {
            event.setCanceled(true);
            return;
        }
        // When an equipment set effect claims the attack, the shield is not consulted at this
        // stage.
        if (EquipmentSetEffectService.tryPreAttackDefense(event)) return;
        if (!isBlockableAttack(target, source)) return;
        // Attacks from an actor stopped in time, ice-restrained or water-imprisoned pass this
        // stage untouched; the hurt stage may still absorb them.
        if (TimeStasisHandler.isEntityStopped(controlledActor)
                || IceShellRestraintHandler.isRestrained(controlledActor)
                || WaterPrisonHandler.isImprisoned(controlledActor)) {
            return;
        }
        if (!canContestPersonalShield(level, target, source)) return;

        // A pending native credit covers this attack only when it absorbs the full amount.
        NativeCharge credit = nativeCredit(target, source);
        if (credit != null) {
            // The credit cancels the attack only when it covers all of it. Example: credit 8
            // against 6 cancels and leaves 2; credit 8 against 10 returns without cancelling, and
            // onLivingHurt subtracts the 8 later.
            if (credit.absorbed >= event.getAmount()) {
                credit.absorbed -= event.getAmount();
                event.setCanceled(true);
                LooseSpiritEffects.markAbsorbed(event);
            }
            return;
        }

        // The amount is reduced by WuCultivation first and then scaled for generic projectile
        // damage. Zero or less means there is nothing to absorb.
        float incoming = ProjectileReflectionSupport.scaleGenericDamage(source.m_7640_(),
                WuCultivationHandler.incomingDamage(target, source, event.getAmount()));
        if (incoming <= 0f) return;
        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        // The attack stage only cancels whole hits, so it stops here unless stored value plus one
        // paid trigger covers the full scaled amount.
        if (!canCoverAfterTrigger(target, incoming)) return;

        // The direct entity is preferred as the attack source, falling back to the resolved actor,
        // so ripples and owner checks follow the projectile when there is one.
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

    /**
     * Applies incoming reductions first. It then absorbs what it can and lowers the damage instead
     * of cancelling when the shield covers only part of it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        WuCultivationHandler.applyIncomingReduction(event);
        if (event.isCanceled()) return;

        // A full guard from an equipment set ends this handler; the shield is not touched.
        if (EquipmentSetEffectService.tryFullGuardAtHurt(event)) return;

        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) return;

        DamageSource source = event.getSource();
        if (!isBlockableAttack(target, source)) return;
        if (!canContestPersonalShield(level, target, source)) return;
        // The storm-rider imbue is offered before any shield accounting, and only for attacks that
        // passed the blockable and contest checks.
        PeachSwordStormImbueHandler.tryStormRider(event);

        // Consume a pending native credit first, reducing the damage by what it still covers.
        NativeCharge credit = nativeCredit(target, source);
        if (credit != null) {
            Object attack = nativeAttackKey(source);
            // The credited cell still gets a contact. nativeShieldContact sees the amount already
            // charged and adds a charge only if this hurt amount is larger than any earlier one.
            nativeShieldContact(level, credit.lookup, credit.cell, Vec3.m_82512_(credit.cell),
                    event.getAmount(), source.m_7640_(), attack);
            // Example: credit 5 against a hurt amount of 8 uses 5, sets the damage to 3 and leaves
            // the credit at 0; a damage of 0 cancels the event.
            float used = Math.min(event.getAmount(), credit.absorbed);
            credit.absorbed -= used;
            event.setAmount(Math.max(0f, event.getAmount() - used));
            if (event.getAmount() <= 0f) event.setCanceled(true);
            return;
        }

        // preparePersonalShieldDamage returns the amount the shield should face; zero or less
        // leaves the event alone.
        float incoming = ProjectileReflectionSupport.preparePersonalShieldDamage(event);
        if (incoming <= 0f) return;

        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        Entity attackSource = source.m_7640_() == null ? source.m_7639_() : source.m_7640_();
        // allowPartial is true here, so the shield absorbs what it holds even when that is less
        // than the hit.
        float absorbed = triggerAndAbsorb(
                target, incoming, normal, melee, true, attackSource,
                CombatAttackerResolver.resolve(level, source));
        if (absorbed <= 0f) return;

        // The new amount is the prepared amount minus what was absorbed. Example: prepared 12 with
        // 9 absorbed sets the damage to 3; a leftover of 0.0001 or less cancels the event.
        float remaining = Math.max(0f, incoming - absorbed);
        if (remaining <= 0.0001f) {
            event.setCanceled(true);
        } else {
            event.setAmount(remaining);
        }
        playBlockSound(level, target, melee);
    }

    /**
     * Runs last and only for impacts still on their default result. Block hits on a personal shell
     * or terrain contact cell are settled through onPersonalBarrierProjectileHit; projectiles
     * whose policy runs their own barrier transaction are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.isCanceled() || event.getImpactResult() != ProjectileImpactEvent.ImpactResult.DEFAULT) {
            return;
        }
        Projectile projectile = event.getProjectile();
        if (!(projectile.m_9236_() instanceof ServerLevel level)) return;
        if (PersonalShieldProjectilePolicy.ownsBarrierTransaction(projectile)) return;
        if (event.getRayTraceResult() instanceof BlockHitResult blockHit) {
            onPersonalBarrierProjectileHit(level, blockHit.m_82425_(), blockHit.m_82450_(), projectile);
        }
    }




    /**
     * Result of one projectile sweep: nothing to do, the projectile was stopped at a barrier, or
     * an entity or terrain hit came first along the path.
     */
    private enum VanillaSweepOutcome {
        NONE,
        BARRIER_INTERCEPTED,
        HARD_CONTACT_FIRST
    }

    /**
     * Charges each personal shield touched by a non-spell explosion once, at its nearest visible
     * cell. The radius is twice the explosion's power. Cells come from the area query and from
     * receipts of the same attack in the last 4 ticks. Example: power 4 gives radius 8; a cell 4
     * away has exposure 0.5 and is charged floor((0.25 + 0.5) × 0.5 × 7 × 8 + 1) = 22.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || SpellExplosionMarker.hasActiveSpellExplosion()) {
            return;
        }
        // Reset first so a game test reading the count sees this explosion's value even when the
        // method returns early.
        lastExplosionRippleContacts = 0;
        Explosion explosion = event.getExplosion();
        float power = ObfuscationReflectionHelper.getPrivateValue(
                Explosion.class, explosion, "f_46017_");
        double radius = power * 2.0;
        if (!Double.isFinite(radius) || radius <= 0.0) {
            return;
        }
        Vec3 origin = explosion.getPosition();
        Entity source = explosion.m_253049_();
        // A projectile-caused explosion is keyed by the projectile's UUID, so it matches receipts
        // from that projectile's own barrier contacts.
        Object attack = nativeAttackKey(explosion.m_46077_());
        Map<ShieldKey, ExplosionRippleContact> contacts = new HashMap<>();
        for (PersonalBarrierHit hit : findPersonalBarriersTouchedByArea(
                level, origin, radius, source)) {
            ShieldKey key = new ShieldKey(level.m_46472_(), hit.shieldOwnerId());
            ShieldState state = SHIELDS.get(key);
            // Hits without a tracked state or without a cell cannot be charged at a block, so they
            // are skipped.
            if (state == null || hit.shellBlockPos() == null) {
                continue;
            }
            // A collider clip from the blast origin to the cell centre decides whether something
            // shields the cell from the explosion.
            BlockHitResult wall = ChunkResidency.residentClip(level, origin,
                    Vec3.m_82512_(hit.shellBlockPos()), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, source);
            // Skip shells occluded by a block that is neither this cell nor another shield block.
            if (wall.m_6662_() != HitResult.Type.MISS && !wall.m_82425_().equals(hit.shellBlockPos())
                    && !isPersonalShieldBlock(level, wall.m_82425_())) {
                continue;
            }
            rememberExplosionRippleContact(contacts, new ShieldLookup(key, state),
                    hit.shellBlockPos(), origin);
        }
        // Receipts of the same attack in this dimension from the last 4 ticks, with cells inside
        // the radius, are added too. A shield already touched natively by this attack is then
        // still part of the explosion.
        for (Map.Entry<NativeHitKey, NativeCharge> entry : NATIVE_CHARGES.entrySet()) {
            NativeCharge charge = entry.getValue();
            if (entry.getKey().attack().equals(attack)
                    && entry.getKey().shield().dimension().equals(level.m_46472_())
                    && level.m_46467_() - charge.tick <= 4L
                    && charge.cell != null
                    && Vec3.m_82512_(charge.cell).m_82554_(origin) <= radius) {
                rememberExplosionRippleContact(contacts, charge.lookup, charge.cell, origin);
            }
        }
        lastExplosionRippleContacts = contacts.size();
        for (ExplosionRippleContact contact : contacts.values()) {
            // distanceSqr holds a squared distance, hence the square root. nativeShieldContact
            // charges only the part of the damage above what this attack already charged that
            // shield.
            double exposure = Math.max(0.0, 1.0 - Math.sqrt(contact.distanceSqr()) / radius);
            float damage = (float) Math.floor(
                    (exposure * exposure + exposure) * 0.5 * 7.0 * radius + 1.0);
            nativeShieldContact(level, contact.lookup(), contact.pos(),
                    Vec3.m_82512_(contact.pos()), damage, source, attack);
        }
    }

    private record ExplosionRippleContact(ShieldLookup lookup, BlockPos pos,
            double distanceSqr) {}

    /**
     * True when the cell or any of its 26 neighbours is in the packed set of affected positions.
     */
    private static boolean touchesAffectedCell(LongSet affected, BlockPos cell) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (affected.contains(BlockPos.m_121882_(
                            cell.m_123341_() + dx, cell.m_123342_() + dy,
                            cell.m_123343_() + dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static int lastExplosionRippleContactCountForGameTest() {
        return lastExplosionRippleContacts;
    }

    /**
     * Keeps one contact per shield: the cell nearest the origin, with ties within 1e-7 broken by
     * the smaller packed position. The stored value is the squared distance.
     */
    private static void rememberExplosionRippleContact(
            Map<ShieldKey, ExplosionRippleContact> contacts, ShieldLookup lookup,
            BlockPos pos, Vec3 origin) {
        if (lookup == null) {
            return;
        }
        double distance = Vec3.m_82512_(pos).m_82557_(origin);
        ExplosionRippleContact current = contacts.get(lookup.key());
        if (current == null || distance < current.distanceSqr() - 1.0e-7
                || Math.abs(distance - current.distanceSqr()) <= 1.0e-7
                        && pos.m_121878_() < current.pos().m_121878_()) {
            contacts.put(lookup.key(), new ExplosionRippleContact(
                    lookup, pos.m_7949_(), distance));
        }
    }

    /**
     * Start of each server level tick, at lowest priority: drop receipts older than 4 ticks for
     * this dimension, snapshot projectiles, then intercept fireworks due to fire. The snapshot
     * must come first because the firework pass removes the snapshots of projectiles it stops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTickStart(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        NATIVE_CHARGES.entrySet().removeIf(e ->
                e.getKey().shield().dimension().equals(level.m_46472_())
                        && level.m_46467_() - e.getValue().tick > 4L);
        snapshotVanillaProjectileSweeps(level);
        preflightGenericProjectileSweeps(level);
    }

    /**
     * End of each server level tick, at highest priority: compare each eligible projectile's
     * position with its start-of-tick snapshot and stop it at any armed barrier it crossed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelTickEnd(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        scanVanillaProjectileSweeps(level, level.m_46467_());
    }

    /**
     * Replaces this dimension's projectile snapshots. Without living-barrier authority, the
     * dimension's accepted and pending living positions are dropped as well. With neither
     * projectile nor living barriers active, nothing else is recorded.
     */
    private static void snapshotVanillaProjectileSweeps(ServerLevel level) {
        ResourceKey<Level> dimension = level.m_46472_();
        VANILLA_PROJECTILE_SWEEPS.keySet()
                .removeIf(key -> key.dimension().equals(dimension));
        boolean livingBarrierActive = hasActiveDharmaBarrierAuthority(level);
        if (!livingBarrierActive) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.keySet()
                    .removeIf(key -> key.dimension().equals(dimension));
            DHARMA_PENDING_LIVING_ADMISSIONS.entrySet()
                    .removeIf(entry -> entry.getValue().dimension().equals(dimension));
        }
        boolean projectileBarrierActive = hasArmedDharmaBarrier(level);
        if (!projectileBarrierActive && !livingBarrierActive) {
            return;
        }
        long now = level.m_46467_();
        if (livingBarrierActive) {
            // Stale admissions are pruned before the loop so confirmations below only see live
            // candidates.
            prunePendingDharmaLivingAdmissions(level, now);
        }
        // One pass records both living positions and projectile snapshots for this dimension.
        for (Entity entity : level.m_8583_()) {
            if (livingBarrierActive
                    && entity instanceof LivingEntity living
                    && living.m_6084_() && !living.m_5833_()) {
                confirmPendingDharmaLivingAdmission(level, living);
                // putIfAbsent keeps an earlier accepted centre. A body that has already moved is
                // still checked from where it was last accepted, not from where it stands now.
                DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                        new ShieldKey(dimension, living.m_20148_()),
                        new LivingMovementSnapshot(living.m_20191_().m_82399_(), now));
            }
            // Start position and velocity are recorded only for projectiles the generic sweep
            // handles, and only while some dharma shell in this dimension is armed.
            if (projectileBarrierActive && entity instanceof Projectile projectile
                    && eligibleGenericProjectile(projectile)) {
                VANILLA_PROJECTILE_SWEEPS.put(
                        new ProjectileSweepKey(dimension, projectile.m_20148_()),
                        new ProjectileSweepSnapshot(projectile.m_20182_(),
                                projectile.m_20184_(), now));
            }
        }
    }

    /**
     * Sees every join, including cancelled ones. A living entity joining while dharma authority is
     * active is held as pending with its current centre; every other case drops any pending entry
     * for it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // An uncancelled join stays pending until the entity is confirmed in the level's entity index.
        if (!event.isCanceled() && living.m_6084_() && !living.m_5833_()
                && hasActiveDharmaBarrierAuthority(level)) {
            // Another object already indexed under the same id means this object is a stale copy,
            // so its pending entry is dropped.
            Entity indexed = level.m_8791_(living.m_20148_());
            if (indexed == null || indexed == living) {
                Vec3 candidateCenter = living.m_20191_().m_82399_();
                // A non-finite centre is never recorded as a candidate position.
                if (finite(candidateCenter)) {
                    DHARMA_PENDING_LIVING_ADMISSIONS.put(living, new PendingLivingAdmission(
                            level.m_46472_(), living.m_20148_(), candidateCenter,
                            level.m_46467_()));
                }
            } else {
                removePendingDharmaLivingAdmission(level.m_46472_(), living);
            }
        } else {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
        }
    }

    /**
     * Drops the pending admission of a living entity whose join was cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onEntityJoinLevelFinal(EntityJoinLevelEvent event) {
        if (event.isCanceled()
                && event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof LivingEntity living) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
        }
    }

    /**
     * Records the current centre of every living body in the level that has no accepted position
     * yet, confirming pending joins first. Does nothing without dharma authority.
     */
    private static void seedMissingDharmaLivingPositions(ServerLevel level) {
        if (level == null || !hasActiveDharmaBarrierAuthority(level)) {
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        long now = level.m_46467_();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living && living.m_6084_() && !living.m_5833_()) {
                confirmPendingDharmaLivingAdmission(level, living);
                DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                        new ShieldKey(dimension, living.m_20148_()),
                        new LivingMovementSnapshot(living.m_20191_().m_82399_(), now));
            }
        }
    }

    /**
     * Promotes a pending join to an accepted position once the level index holds exactly this
     * object under its id. The pending centre and time are kept only if no accepted position
     * exists yet, and any other pending objects with the same id in this dimension are removed.
     */
    private static void confirmPendingDharmaLivingAdmission(
            ServerLevel level, LivingEntity living) {
        if (level == null || living == null
                || level.m_8791_(living.m_20148_()) != living) {
            return;
        }
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        if (pending == null || !pending.dimension().equals(level.m_46472_())
                || !pending.entityId().equals(living.m_20148_())) {
            return;
        }
        DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                new ShieldKey(level.m_46472_(), living.m_20148_()),
                new LivingMovementSnapshot(pending.center(), pending.gameTime()));
        DHARMA_PENDING_LIVING_ADMISSIONS.remove(living, pending);
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                entry.getKey() != living
                && entry.getValue().dimension().equals(level.m_46472_())
                && entry.getValue().entityId().equals(living.m_20148_()));
    }

    /**
     * Drops pending admissions in this dimension whose candidate was removed or no longer passes
     * the liveness checks used at join, whose id now maps to another object, or whose age is
     * negative or over 200 ticks.
     */
    private static void prunePendingDharmaLivingAdmissions(
            ServerLevel level, long currentGameTime) {
        ResourceKey<Level> dimension = level.m_46472_();
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry -> {
            LivingEntity candidate = entry.getKey();
            PendingLivingAdmission pending = entry.getValue();
            if (!pending.dimension().equals(dimension)) {
                return false;
            }
            Entity indexed = level.m_8791_(pending.entityId());
            long age = currentGameTime - pending.gameTime();
            return candidate.m_213877_() || !candidate.m_6084_() || candidate.m_5833_()
                    || indexed != null && indexed != candidate
                    || age < 0L || age > 200L;
        });
    }

    /**
     * Uses remove(key, value), so an entry that another thread has just replaced is left in place.
     */
    private static void removePendingDharmaLivingAdmission(
            ResourceKey<Level> dimension, LivingEntity living) {
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        if (pending != null && pending.dimension().equals(dimension)) {
            DHARMA_PENDING_LIVING_ADMISSIONS.remove(living, pending);
        }
    }

    /**
     * End-of-tick pass. For each eligible projectile it sweeps from the start-of-tick snapshot, or
     * from the previous-tick coordinates when there is none, to where the projectile is now, and
     * stops it at the first barrier crossed. Returns how many were stopped.
     */
    private static int scanVanillaProjectileSweeps(ServerLevel level, long currentGameTime) {
        ResourceKey<Level> dimension = level.m_46472_();
        if (!hasArmedDharmaBarrier(level)) {
            VANILLA_PROJECTILE_SWEEPS.keySet()
                    .removeIf(key -> key.dimension().equals(dimension));
            return 0;
        }
        int intercepted = 0;
        // All projectiles are collected before any is adjudicated, so no projectile is moved or
        // discarded while the level's entity list is being walked.
        List<Projectile> projectiles = new ArrayList<>();
        for (Entity indexed : level.m_8583_()) {
            if (indexed instanceof Projectile projectile && eligibleGenericProjectile(projectile)) {
                projectiles.add(projectile);
            }
        }
        for (Projectile projectile : projectiles) {
            ProjectileSweepKey key = new ProjectileSweepKey(dimension, projectile.m_20148_());
            // Each snapshot is taken out as it is used; whatever is left is dropped at the end.
            ProjectileSweepSnapshot snapshot = VANILLA_PROJECTILE_SWEEPS.remove(key);
            if (snapshot == null) {
                Vec3 previous = new Vec3(projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
                snapshot = new ProjectileSweepSnapshot(previous, projectile.m_20184_(), currentGameTime);
            }
            Vec3 end = projectile.m_20182_();
            // A sweep is adjudicated only when the distance travelled is credible for one tick of
            // this projectile's own flight.
            if (credibleSameTickTravel(projectile, snapshot, end, currentGameTime)
                    && adjudicateVanillaProjectileSweep(level, projectile,
                            snapshot.position(), end, null) == VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                intercepted++;
            }
        }
        VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(key -> key.dimension().equals(dimension));
        return intercepted;
    }

    /**
     * Start-of-tick pass for fireworks whose fuse is due. Each one is swept along a forecast of
     * this tick's movement, and a stopped rocket loses its snapshot so the end-of-tick scan does
     * not sweep it again. Returns the number stopped.
     */
    private static int preflightGenericProjectileSweeps(ServerLevel level) {
        if (!hasArmedDharmaBarrier(level)) {
            return 0;
        }
        List<Projectile> projectiles = new ArrayList<>();
        for (Entity indexed : level.m_8583_()) {
            if (indexed instanceof Projectile projectile && eligibleGenericProjectile(projectile)) {
                projectiles.add(projectile);
            }
        }
        int intercepted = 0;
        for (Projectile projectile : projectiles) {
            Vec3 start = projectile.m_20182_();
            Vec3 movement = preDamagePreflightMovement(projectile);
            // No forecast, a non-finite start or movement, or movement of 1e-6 blocks or less
            // skips the projectile.
            if (movement == null || !finite(start) || !finite(movement)
                    || movement.m_82556_() <= 1.0e-12) {
                continue;
            }
            Vec3 end = start.m_82549_(movement);
            if (adjudicateVanillaProjectileSweep(level, projectile, start, end, null)
                    == VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                VANILLA_PROJECTILE_SWEEPS.remove(
                        new ProjectileSweepKey(level.m_46472_(), projectile.m_20148_()));
                intercepted++;
            }
        }
        return intercepted;
    }

    /**
     * Sweeps one projectile from start to end against sect domes and personal shells. A sect dome
     * consumes the hit and discards the projectile at the contact point. A personal shell gets a
     * native block impact at the contact cell unless a terminal hit, a recent receipt or a
     * cancelled impact event says otherwise.
     */
    private static VanillaSweepOutcome adjudicateVanillaProjectileSweep(ServerLevel level,
            Projectile projectile, Vec3 start, Vec3 end, HitResult terminalHit) {
        if (!eligibleGenericProjectile(projectile) || !finite(start) || !finite(end)
                || start.m_82557_(end) <= 1.0e-12) {
            return VanillaSweepOutcome.NONE;
        }
        // The owner and its countermeasure reach come from ProjectileCountermeasureRules, so the
        // projectile's own side is excluded and its reach inflates the sweep.
        LivingEntity owner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, level);
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findProjectileBarrier(level, projectile, start, end, owner,
                        ProjectileCountermeasureRules.countermeasureReach(projectile), start);
        if (barrier == null) {
            return VanillaSweepOutcome.NONE;
        }
        // An entity hit or solid terrain met before the barrier means the barrier does not take
        // this projectile.
        if (terminalContactPrecedesProjectileBarrier(level, projectile, start, end, barrier,
                terminalHit)) {
            return VanillaSweepOutcome.HARD_CONTACT_FIRST;
        }
        // At least 1 damage is always charged for a sweep.
        float damage = Math.max(1.0F, estimateProjectileDamage(projectile));
        if (!barrier.isPersonalShield()) {
            // When the dome refuses the hit, the projectile is left untouched.
            if (!SectProtectionDomeHandler.consumeProjectileBarrierHit(level, barrier, damage)) {
                return VanillaSweepOutcome.NONE;
            }
            // Neutralize a fuse-due firework first, then discard the projectile at the barrier contact.
            neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
            // Moved to the dome contact point and discarded, so it cannot reach anything past the
            // dome.
            projectile.m_146884_(barrier.hitPos());
            projectile.m_146870_();
            return VanillaSweepOutcome.BARRIER_INTERCEPTED;
        }
        // A terminal hit, or a recent native charge by this projectile on this shield, means the
        // contact was already handled; never charge it a second time.
        PersonalBarrierHit personal = barrier.personalShieldHit();
        if (terminalHit != null) {
            return VanillaSweepOutcome.NONE;
        }
        // Receipts for projectile contacts are keyed by the projectile's UUID, the same key
        // nativeAttackKey produces.
        NativeCharge previous = NATIVE_CHARGES.get(new NativeHitKey(new ShieldKey(
                level.m_46472_(), personal.shieldOwnerId()), projectile.m_20148_()));
        if (previous != null && level.m_46467_() - previous.tick <= 4L) {
            return VanillaSweepOutcome.NONE;
        }
        BlockPos cell = personal.shellBlockPos();
        if (cell == null) {
            return VanillaSweepOutcome.NONE;
        }
        // The normal points from end back to start, so the chosen face is the one the projectile
        // approached from.
        Vec3 normal = start.m_82546_(end);
        Direction face = Direction.m_122372_(
                (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_);
        BlockHitResult nativeHit = new BlockHitResult(personal.hitPos(), face, cell, false);
        // A cancelled Forge impact event leaves the projectile to keep flying.
        if (ForgeEventFactory.onProjectileImpact(projectile, nativeHit)) {
            return VanillaSweepOutcome.NONE;
        }
        // Move the projectile to the exact contact point before delivering the native impact.
        projectile.m_146884_(start.m_165921_(end, Math.max(0.0, Math.min(1.0, personal.fraction()))));
        PersonalShieldNativeImpact.deliver(projectile, nativeHit);
        return VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    /**
     * True for live, updatable projectiles that are not stopped in time and whose barrier handling
     * is left to the generic sweep.
     */
    private static boolean eligibleGenericProjectile(Projectile projectile) {
        return projectile != null && !projectile.m_213877_() && projectile.m_6084_()
                && usesGenericPhysicalShieldSweep(projectile)
                && projectile.canUpdate()
                && !TimeStasisHandler.isEntityStopped(projectile);
    }

    private static Vec3 preDamagePreflightMovement(Projectile projectile) {
        // Only a firework whose fuse is due this tick gets a forecast movement.
        if (projectile instanceof FireworkRocketEntity firework
                && fireworkFuseDueThisTick(firework)) {
            Entity owner = firework.m_19749_();
            // No forecast for a rocket when m_37079_ is false and its owner is a living entity
            // flagged by m_21255_ within a squared distance of 4 (2 blocks).
            if (!firework.m_37079_() && owner instanceof LivingEntity living
                    && living.m_21255_() && firework.m_20280_(living) <= 4.0D) {
                return null; // No forecast for a rocket close to its gliding owner.
            }
            Vec3 movement = firework.m_20184_();
            // A rocket with m_37079_ set keeps its current velocity as the forecast.
            if (firework.m_37079_()) {
                return movement;
            }
            // Otherwise horizontal speed grows by 15%, or not at all when f_19862_ is set, and
            // 0.04 is added upward. Example: (0.5, 0.2, 0) becomes (0.575, 0.24, 0).
            double horizontalAcceleration = firework.f_19862_ ? 1.0D : 1.15D;
            return movement.m_82542_(horizontalAcceleration, 1.0D, horizontalAcceleration)
                    .m_82520_(0.0D, 0.04D, 0.0D);
        }
        return null;
    }

    /**
     * Saves the rocket into a fresh tag and compares Life with LifeTime. An absent key reads as 0,
     * so a rocket with neither key counts as due.
     */
    private static boolean fireworkFuseDueThisTick(FireworkRocketEntity firework) {
        CompoundTag state = firework.m_20240_(new CompoundTag());
        return state.m_128451_("Life") >= state.m_128451_("LifeTime");
    }



    // Pushes a firework whose fuse would fire this tick back to a safe life value before it is discarded.
    private static void neutralizeFuseDueFireworkBeforeBarrierDiscard(Projectile projectile) {
        if (!(projectile instanceof FireworkRocketEntity firework) || !fireworkFuseDueThisTick(firework)) return;
        CompoundTag data = firework.m_20240_(new CompoundTag());
        // Example: LifeTime 30 with Life 30 loads back with Life 28; a LifeTime of 0 is raised to
        // 2 with Life 0.
        int lifeTime = Math.max(2, data.m_128451_("LifeTime"));
        data.m_128405_("LifeTime", lifeTime);
        data.m_128405_("Life", Math.max(0, lifeTime - 2));
        firework.m_7378_(data);
    }

    /**
     * Only entity hits count here. The entity must lie earlier along the segment than the barrier
     * by more than 1e-7.
     */
    private static boolean entityTerminalPrecedesBarrier(
            Vec3 start,
            Vec3 end,
            SectProtectionDomeHandler.BarrierHit barrier,
            HitResult terminalHit
    ) {
        if (!(terminalHit instanceof EntityHitResult)) return false;
        double terminalFraction = segmentFraction(start, end, terminalHit.m_82450_());
        return terminalFraction < barrier.fraction() - 1.0E-7;
    }

    /**
     * Fireballs in terrain-only breach mode, and projectiles whose policy owns their barrier
     * transaction, are left out of the generic sweep.
     */
    private static boolean usesGenericPhysicalShieldSweep(Projectile projectile) {
        if (projectile == null) return false;
        if (projectile instanceof TeldavoFireballEntity fireball && fireball.isTerrainOnlyObstacleBreach()) return false;
        return !PersonalShieldProjectilePolicy.ownsBarrierTransaction(projectile);
    }

    /**
     * Chooses where a sweep for this tick begins: the snapshot when it belongs to this tick or the
     * previous one and is finite, then the projectile's previous coordinates, then its current
     * position.
     */
    private static Vec3 actualSweepStart(ServerLevel level, Projectile projectile) {
        ProjectileSweepSnapshot snapshot = VANILLA_PROJECTILE_SWEEPS.get(
                new ProjectileSweepKey(level.m_46472_(), projectile.m_20148_()));
        if (snapshot != null
                && snapshotAgeIsCurrentTick(snapshot.gameTime(), level.m_46467_())
                && finite(snapshot.position())) {
            return snapshot.position();
        }
        Vec3 previous = new Vec3(projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
        return finite(previous) ? previous : projectile.m_20182_();
    }

    /**
     * Rejects travel that cannot be one tick of this projectile's own flight. Example: a velocity
     * of length 1.5 allows at most max(2, 1.5 × 2 + 1) = 4 blocks, so a 5-block move is refused.
     * Zero travel is refused as well.
     */
    private static boolean credibleSameTickTravel(
            Projectile projectile,
            ProjectileSweepSnapshot snapshot,
            Vec3 end,
            long currentGameTime
    ) {
        if (snapshot == null
                || !snapshotAgeIsCurrentTick(snapshot.gameTime(), currentGameTime)
                || !finite(snapshot.position())
                || !finite(snapshot.velocity())
                || !finite(end)) return false;
        double actual = end.m_82554_(snapshot.position());
        if (actual <= 1.0E-6) return false;
        double expected = snapshot.velocity().m_82553_();
        Vec3 recordedPrevious = new Vec3(projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
        // A processed projectile whose recorded previous position differs from the snapshot was
        // moved by something else during the tick, so the sweep would be false.
        if (ProjectileCountermeasureRules.isProcessed(projectile)
                && finite(recordedPrevious)
                && recordedPrevious.m_82557_(snapshot.position()) > 1.0E-6) {
            return false;
        }
        // When m_20092_ is set, the move may exceed the expected speed by at most 0.75 blocks.
        if (projectile.m_20092_() && actual > expected + 0.75) return false;
        return actual <= Math.max(2.0, expected * 2.0 + 1.0);
    }

    /**
     * The snapshot counts when taken this tick or the tick before. The Long.MAX_VALUE guard keeps
     * snapshotGameTime + 1 from overflowing.
     */
    private static boolean snapshotAgeIsCurrentTick(long snapshotGameTime, long currentGameTime) {
        return currentGameTime == snapshotGameTime
                || snapshotGameTime != Long.MAX_VALUE && currentGameTime == snapshotGameTime + 1L;
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * True when any shield in this dimension has dharma geometry and an owner that can currently
     * intercept.
     */
    private static boolean hasArmedDharmaBarrier(ServerLevel level) {
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (entry.getKey().dimension().equals(dimension)
                    && entry.getValue().dharmaBarrierGeometry != null) {
                Entity owner = level.m_8791_(entry.getKey().entityId());
                if (shieldStateCanIntercept(owner, entry.getValue())) return true;
            }
        }
        return false;
    }

    public static boolean sweepVanillaProjectileForGameTest(ServerLevel level, Projectile projectile, Vec3 start,
                                                            Vec3 end) {
        return adjudicateVanillaProjectileSweep(level, projectile, start, end, null)
                == VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    public static boolean sweepProjectileWithTerminalForGameTest(ServerLevel level, Projectile projectile, Vec3 start,
                                                                 Vec3 end, HitResult terminalHit) {
        return adjudicateVanillaProjectileSweep(level, projectile, start, end, terminalHit)
                == VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    public static void snapshotVanillaProjectileSweepsForGameTest(ServerLevel level) {
        if (level != null) snapshotVanillaProjectileSweeps(level);
    }

    /**
     * Runs the same steps as onLevelTickStart for one level and returns how many fireworks the
     * preflight stopped.
     */
    public static int runGenericProjectileStartPhaseForGameTest(ServerLevel level) {
        if (level == null) return 0;
        NATIVE_CHARGES.entrySet().removeIf(entry -> entry.getKey().shield().dimension().equals(level.m_46472_())
                && level.m_46467_() - entry.getValue().tick > 4L);
        snapshotVanillaProjectileSweeps(level);
        return preflightGenericProjectileSweeps(level);
    }

    public static int scanVanillaProjectileSweepsForGameTest(ServerLevel level, long currentGameTime) {
        return level == null ? 0 : scanVanillaProjectileSweeps(level, currentGameTime);
    }

    public static boolean usesGenericPhysicalShieldSweepForGameTest(Projectile projectile) {
        return usesGenericPhysicalShieldSweep(projectile);
    }

    public static float projectileShieldDamageForGameTest(Projectile projectile) {
        // A null owner means knownEntityImpactDamage cannot use owner-specific stone bullet
        // damage.
        return projectile == null ? 0.0F : personalSweepDamage(projectile, null);
    }

    public static Vec3 preDamagePreflightMovementForGameTest(Projectile projectile) {
        return projectile == null ? null : preDamagePreflightMovement(projectile);
    }

    /**
     * Per-tick upkeep for each living entity's shield: create a parked state for a new dharma
     * body, drop shields of dead or disabled owners, recharge in 20-tick steps, then refresh the
     * shell and send the status.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // Fast exit for the common case of no shields anywhere and no dharma body on this entity.
        if (SHIELDS.isEmpty() && !DharmaBodyManifestationHandler.hasActiveState(entity)) return;
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        // A dharma body without a state gets an empty, parked one, so later recharge steps have a
        // state to fill.
        if (state == null) {
            if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
                state = new ShieldState();
                state.lastUpkeepTick = level.m_46467_();
                state.lastOwnerObservedTick = level.m_46467_();
                SHIELDS.put(key, state);
                parkDepletedDharmaShield(level, key, entity, state);
            }
            return;
        }
        if (!entity.m_6084_() || !hasPersonalShieldEnabled(entity)) {
            removeShield(level, key, state);
            return;
        }

        double maximum = maximumShieldValue(entity);
        // A clamp forces the status sync below, because the value the client last saw may now be
        // too high.
        boolean clamped = clampShieldValue(entity, state);
        long now = level.m_46467_();
        state.lastOwnerObservedTick = now;
        // An upkeep tick of 0 or less counts as unset and starts the clock now.
        if (state.lastUpkeepTick <= 0L) state.lastUpkeepTick = now;
        // Recharge once per elapsed second while below the maximum and qi can pay for it.
        while (maximum > 0.0 && now - state.lastUpkeepTick >= UPKEEP_INTERVAL_TICKS) {
            state.lastUpkeepTick += UPKEEP_INTERVAL_TICKS;
            // The clock still advances at full value, so no backlog of recharge steps builds up
            // while the shield is full.
            if (state.shieldValue >= maximum) continue;
            long rechargeCost = DharmaBodyScaleRules.upkeepCost(maximumQi(entity));
            if (rechargeCost > 0L && canPayShieldRecharge(entity, rechargeCost)
                    && spendQi(entity, rechargeCost)) {
                addShieldValue(entity, state, maximum * RECHARGE_SHIELD_FRACTION);
            }
        }
        // A dharma body keeps an empty parked state; any other owner loses the shield.
        if (maximum <= 0.0 || state.shieldValue <= 0.0) {
            if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
                parkDepletedDharmaShield(level, key, entity, state);
            } else {
                removeShield(level, key, state);
            }
            return;
        }
        updatePersonalBarrierBlocksAndLivingCollisions(level, key, entity, state);
        syncShieldStatus(level, entity, state, clamped);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingTickFinal(LivingEvent.LivingTickEvent event) {
        // Runs after every other tick listener, even for cancelled events, so it checks the
        // position the body finally reached.
        if (event.getEntity().m_9236_() instanceof ServerLevel level) enforceDharmaLivingEntry(event.getEntity(), level);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityTeleport(EntityTeleportEvent event) {
        enforceDharmaTeleport(event);
    }

    /** Runs again after every other handler, which may have moved the target. */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onEntityTeleportFinal(EntityTeleportEvent event) {
        enforceDharmaTeleport(event);
    }

    /** A living body's teleport into a foreign Dharma barrier leaves it where it stands, as the clamp leaves a refused move. */
    private static void enforceDharmaTeleport(EntityTeleportEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof LivingEntity living)
                || !(living.m_9236_() instanceof ServerLevel level) || !living.m_6084_() || living.m_5833_()) return;
        Vec3 start = living.m_20182_();
        // The clamp returns the start for unusable input and the target otherwise.
        Vec3 target = clampDharmaLivingMovement(level, living, start, new Vec3(event.getTargetX(), event.getTargetY(), event.getTargetZ()));
        // The barrier judges the body's centre, as for any living move.
        if (!isLegalDharmaLivingPosition(level, living, target.m_82549_(living.m_20191_().m_82399_().m_82546_(start)), null)) target = start;
        event.setTargetX(target.f_82479_);
        event.setTargetY(target.f_82480_);
        event.setTargetZ(target.f_82481_);
    }

    /**
     * Returns the start position when the level, entity or either position is unusable, or the
     * entity is in another level, is not alive or fails the spectator check; otherwise returns the
     * desired position as given.
     */
    public static Vec3 clampDharmaLivingMovement(ServerLevel level,
                                                 LivingEntity living,
                                                 Vec3 startFeet,
                                                 Vec3 desiredFeet) {
        if (level == null || living == null || startFeet == null || desiredFeet == null) return startFeet;
        if (living.m_9236_() != level || !living.m_6084_() || living.m_5833_()
                || !(Double.isFinite(startFeet.f_82479_) && Double.isFinite(startFeet.f_82480_) && Double.isFinite(startFeet.f_82481_))
                || !(Double.isFinite(desiredFeet.f_82479_) && Double.isFinite(desiredFeet.f_82480_) && Double.isFinite(desiredFeet.f_82481_))) {
            return startFeet;
        }
        return desiredFeet;
    }

    public static DharmaLivingEntryDecision adjudicateDharmaLivingMovementForGameTest(LivingEntity living,
                                                                                      Vec3 acceptedCenter,
                                                                                      Vec3 currentCenter) {
        return null;
    }

    public static boolean enforceDharmaLivingEntryForGameTest(LivingEntity living) {
        return living != null && living.m_9236_() instanceof ServerLevel;
    }

    public static Vec3 acceptedDharmaLivingPositionForGameTest(LivingEntity living) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel)) return null;
        LivingMovementSnapshot snapshot = DHARMA_ACCEPTED_LIVING_POSITIONS.get(key(living));
        return snapshot == null ? null : snapshot.center();
    }

    public static Vec3 pendingDharmaLivingPositionForGameTest(LivingEntity living) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel level)) return null;
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        return pending == null || !pending.dimension().equals(level.m_46472_()) ? null : pending.center();
    }

    public static boolean grantDharmaLivingEgressForGameTest(LivingEntity shieldOwner, LivingEntity intruder) {
        return false;
    }

    public static boolean runDueDharmaIntruderSweepForGameTest(LivingEntity shieldOwner) {
        if (shieldOwner == null || !(shieldOwner.m_9236_() instanceof ServerLevel level)) return false;
        ShieldKey shieldKey = key(shieldOwner);
        ShieldState state = SHIELDS.get(shieldKey);
        if (state == null || state.dharmaBarrierGeometry == null) return false;
        state.dharmaLivingEgressUntil.clear();
        return true;
    }

    public static boolean hasDharmaLivingEgressForGameTest(LivingEntity shieldOwner, LivingEntity intruder) {
        return false;
    }

    public static boolean dharmaLivingSweepRequiredForGameTest(
            long revisionBefore, long revisionAfter,
            DharmaBodyProtectionGeometry geometryBefore,
            DharmaBodyProtectionGeometry geometryAfter) {
        return false;
    }

    public static double dharmaLivingCollisionInflationForGameTest(LivingEntity living) {
        return living == null ? 0.0 : livingDharmaCollisionInflation(living);
    }

    /**
     * Handles lethal damage only: amounts at or above current health from sources a lethal save
     * may prevent, and only when the hit does not end a spar. Saves are tried in order: personal
     * shield, equipment set, longevity rebirth; the first to succeed cancels the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        LivingEntity target = event.getEntity();
        var source = event.getSource();
        if (!LethalSaveDamageRules.canPrevent(source)) return;
        if (event.getAmount() < target.m_21223_()) return;
        if (SparRuntime.endsSpar(target, event.getAmount())) return;
        if (isBlockableAttack(target, source) && tryLethalSave(target, source)) {
            event.setCanceled(true);
            return;
        }
        if (EquipmentSetEffectService.trySetLethalSave(target, source)) {
            event.setCanceled(true);
            return;
        }

        if (QingdiLongevityHandler.tryRebirth(target)) {
            event.setCanceled(true);
        }
    }

    /**
     * Grants an emergency shield when the owner has the shield enabled, holds no shield value, is
     * off cooldown and can pay 150 qi. The cooldown is stored as a ready time 1200 ticks ahead.
     */
    private static boolean tryLethalSave(LivingEntity target, DamageSource source) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return false;
        if (!hasPersonalShieldEnabled(target)) return false;
        ShieldKey key = key(target);
        ShieldState existing = SHIELDS.get(key);
        if (existing != null && existing.shieldValue > 0.0) return false;
        long now = level.m_46467_();
        Long readyAt = LETHAL_SAVE_READY.get(target.m_20148_());
        if (readyAt != null && now < readyAt) return false;
        if (!spendQi(target, LETHAL_SAVE_QI_COST)) return false;

        LETHAL_SAVE_READY.put(target.m_20148_(), now + LETHAL_SAVE_COOLDOWN_TICKS);
        // Raises f_19802_ to at least 20 and never lowers it.
        target.f_19802_ = Math.max(target.f_19802_, LETHAL_SAVE_INVULNERABLE_TICKS);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        // addShieldValue clamps to the maximum, so an owner with 200 maximum qi outside a dharma
        // body gets 200, not 300.
        addShieldValue(target, state, 300.0);
        state.normal = safeNormal(incomingNormal(target, source), target.m_20154_());
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        // The shell is raised at once and the status is sent forced, so clients see the new shield
        // in the same tick.
        updatePersonalBarrierBlocksAndLivingCollisions(level, key, target, state);
        syncShieldStatus(level, target, state, true);
        announceLethalSave(level, target);
        return true;
    }

    /**
     * Dust and particle bursts plus two sounds at the owner; players also get the translated
     * message with the 150 qi cost as its argument, shown with the overlay flag set.
     */
    private static void announceLethalSave(ServerLevel level, LivingEntity target) {
        Vec3 center = centerOf(target);
        level.m_8767_(WHITE_DUST, center.f_82479_, center.f_82480_, center.f_82481_,
                80, 0.7, 0.9, 0.7, 0.04);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_, center.f_82481_,
                24, 0.35, 0.6, 0.35, 0.08);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.85F, 1.35F);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.55F, 1.6F);
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.personal_spirit_shield.lethal_save",
                    new Object[]{LETHAL_SAVE_QI_COST}), true);
        }
    }

    /**
     * Drops everything tied to a dead living entity in this level. When the index holds a
     * different object under the same id, only that stale copy's pending admission is dropped, so
     * the live entity's shield survives.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        Entity indexed = level.m_8791_(event.getEntity().m_20148_());
        if (indexed != null && indexed != event.getEntity()) {
            removePendingDharmaLivingAdmission(level.m_46472_(), event.getEntity());
            return;
        }
        ShieldKey key = key(event.getEntity());
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(event.getEntity().m_20148_());
        removePendingDharmaLivingAdmission(level.m_46472_(), event.getEntity());
        DHARMA_ACCEPTED_LIVING_POSITIONS.remove(key);
        ShieldState state = SHIELDS.get(key);
        if (state != null) {
            removeShield(level, key, state);
        }
    }

    /**
     * Snapshots of a leaving projectile are always dropped. For a living entity, a leave with an
     * active manifestation on a live player stages a transfer; any other leave removes the shield
     * in that level.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Projectile projectile) {
            VANILLA_PROJECTILE_SWEEPS.remove(new ProjectileSweepKey(event.getLevel().m_46472_(), projectile.m_20148_()));
        }
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        Entity indexed = level.m_8791_(living.m_20148_());
        if (indexed != null && indexed != living) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
            return;
        }
        ShieldKey key = new ShieldKey(level.m_46472_(), living.m_20148_());
        removePendingDharmaLivingAdmission(level.m_46472_(), living);
        DHARMA_ACCEPTED_LIVING_POSITIONS.remove(key);
        ShieldState state = SHIELDS.get(key);
        if (state == null) return;
        // A live player with an active manifestation keeps its shield across the level change.
        if (living instanceof ServerPlayer player
                && !player.m_21224_()
                && DharmaBodyManifestationHandler.hasActiveState(player)) {
            stageDharmaDimensionTransfer(player, level, key, state);
            return;
        }
        removeShield(level, key, state);
    }

    /**
     * A logged-out player loses shields in every dimension. When a dimension's level cannot be
     * found, only the map entry is removed.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().m_20148_();
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(playerId);
        if (event.getEntity().m_20194_() == null) return;
        // Iterates a copy, because removeShield removes entries from SHIELDS during the loop.
        for (Map.Entry<ShieldKey, ShieldState> entry : new ArrayList<>(SHIELDS.entrySet())) {
            if (!entry.getKey().entityId().equals(playerId)) continue;
            ServerLevel level = event.getEntity().m_20194_().m_129880_(entry.getKey().dimension());
            if (level != null) {
                removeShield(level, entry.getKey(), entry.getValue());
            } else {
                SHIELDS.remove(entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * Moves a dharma shield into the new dimension. The source state is staged (or removed), then
     * a fresh state is built in the destination from the staged transfer when it came from the
     * same source dimension; otherwise it starts empty with the owner's look direction as the
     * normal.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.getServer() == null) {
            return;
        }
        UUID playerId = player.getUUID();
        ShieldKey sourceKey = new ShieldKey(event.getFrom(), playerId);
        ServerLevel oldLevel = player.getServer().getLevel(event.getFrom());
        ShieldState oldState = SHIELDS.get(sourceKey);
        if (oldState != null) {
            if (DharmaBodyManifestationHandler.hasActiveState(player) && oldLevel != null) {
                stageDharmaDimensionTransfer(player, oldLevel, sourceKey, oldState);
            } else if (oldLevel != null) {
                removeShield(oldLevel, sourceKey, oldState);
            } else {
                SHIELDS.remove(sourceKey, oldState);
            }
        }

        // The transfer is removed whether or not it gets used, so a stale one cannot be applied on
        // a later change.
        PendingDharmaShieldTransfer transfer = PENDING_DHARMA_SHIELD_TRANSFERS.remove(playerId);
        if (!DharmaBodyManifestationHandler.hasActiveState(player)) {
            return;
        }
        // Nothing is restored unless the player is already in a server level that matches the
        // event's destination.
        if (!(player.level() instanceof ServerLevel destination) || !destination.dimension().equals(event.getTo())) {
            return;
        }
        double maximum = maximumShieldValue(player);
        boolean validTransfer = transfer != null && transfer.sourceDimension().equals(event.getFrom());
        // The carried value is clamped to the new maximum. Example: 500 carried against a maximum
        // of 400 restores 400; a negative value restores 0.
        double restoredValue = validTransfer ? Math.min(maximum, Math.max(0.0D, transfer.shieldValue())) : 0.0D;

        ShieldKey destinationKey = new ShieldKey(destination.dimension(), playerId);
        ShieldState displaced = SHIELDS.get(destinationKey);
        // Any state already under the destination key is removed first, releasing its blocks
        // before the new state takes the key.
        if (displaced != null) {
            removeShield(destination, destinationKey, displaced);
        }
        ShieldState restored = new ShieldState();
        restored.shieldValue = restoredValue;
        restored.normal = validTransfer ? transfer.normal() : player.getLookAngle();
        restored.lastUpkeepTick = validTransfer && transfer.lastUpkeepTick() > 0L
                ? transfer.lastUpkeepTick()
                : destination.getGameTime();
        restored.lastTouchedTick = validTransfer
                ? transfer.lastTouchedTick()
                : destination.getGameTime();
        restored.lastOwnerObservedTick = destination.getGameTime();
        SHIELDS.put(destinationKey, restored);
        // A restored value raises the shell and seeds positions of living bodies already there; an
        // empty one is parked.
        if (restored.shieldValue > 0.0D) {
            updatePersonalBarrierBlocksAndLivingCollisions(destination, destinationKey, player, restored);
            seedMissingDharmaLivingPositions(destination);
            syncShieldStatus(destination, player, restored, true);
        } else {
            parkDepletedDharmaShield(destination, destinationKey, player, restored);
        }
    }

    /**
     * Captures the shield's value, normal and tick fields with the current server tick, then
     * removes the source shield so its blocks are released in the old level.
     */
    private static void stageDharmaDimensionTransfer(ServerPlayer player, ServerLevel sourceLevel, ShieldKey sourceKey,
                                                     ShieldState state) {
        PendingDharmaShieldTransfer transfer = new PendingDharmaShieldTransfer(
                sourceKey.dimension(),
                state.shieldValue,
                state.normal,
                state.lastUpkeepTick,
                state.lastTouchedTick,
            sourceLevel.getServer().getTickCount());
        PENDING_DHARMA_SHIELD_TRANSFERS.put(player.getUUID(), transfer);
        removeShield(sourceLevel, sourceKey, state);
    }

    /**
     * At the end of each server tick, ready chunk work is drained. Every 40 ticks, stale
     * transfers, cooldowns, ripple gates and shields with missing owners are cleaned up.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        drainReadyChunkWork(event.getServer());
        // Housekeeping below runs only every 40 server ticks.
        if (event.getServer().getTickCount() % CLEANUP_INTERVAL_TICKS != 0) {
            return;
        }
        int serverTick = event.getServer().getTickCount();
        // Transfers staged more than 200 server ticks ago are dropped.
        PENDING_DHARMA_SHIELD_TRANSFERS.entrySet()
                .removeIf(pendingEntry -> serverTick - pendingEntry.getValue().stagedServerTick() > DHARMA_DIMENSION_TRANSFER_EXPIRY_TICKS);
        pruneExpiredLethalSaveCooldowns(event.getServer().overworld().getGameTime());
        PERSONAL_RIPPLE_GATES.entrySet().removeIf(gateEntry -> {
            ServerLevel gateLevel = event.getServer().getLevel(gateEntry.getKey().dimension());
            return gateLevel == null || gateEntry.getValue().tick < gateLevel.getGameTime() - 2L;
        });
        // Shields of unknown levels are dropped. Unindexed owners get a 40-tick grace unless a
        // game test lease holds them. Removed owners lose the shield, and indexed owners refresh
        // their observed tick.
        Iterator<Map.Entry<ShieldKey, ShieldState>> it = SHIELDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ShieldKey, ShieldState> entry = it.next();
            ServerLevel level = event.getServer().getLevel(entry.getKey().dimension());
            if (level == null) {
                it.remove();
                continue;
            }
            ShieldState state = entry.getValue();
            Entity owner = level.getEntity(entry.getKey().entityId());
            if (owner == null) {
                if (state.gameTestOwnerLease) {
                    continue;
                }
                cleanupUnindexedOwner(level, entry.getKey(), state, level.getGameTime());
                continue;
            }
            if (owner.isRemoved()) {
                removeShield(level, entry.getKey(), state);
                continue;
            }
            state.lastOwnerObservedTick = level.getGameTime();
        }
    }

    /**
     * Delegates with no resolved attacker.
     */
    private static float triggerAndAbsorb(
            LivingEntity target,
            float incoming,
            Vec3 direction,
            boolean melee,
            boolean allowPartial,
            Entity source
    ) {
        return triggerAndAbsorb(target, incoming, direction, melee, allowPartial, source, null);
    }

    /**
     * Core absorption for attack and hurt events. A non-dharma owner pays 10 qi for 20 value on
     * every trigger it can afford, even with value already stored; then min(incoming, value) is
     * taken off the shield. Example: value 15, incoming 30 and a paid trigger give 35 (when the
     * maximum allows), absorb 30 and leave 5. Returns the amount absorbed.
     */
    private static float triggerAndAbsorb(
            LivingEntity target,
            float incoming,
            Vec3 direction,
            boolean melee,
            boolean allowPartial,
            Entity source,
            LivingEntity attacker
    ) {
        if (!Float.isFinite(incoming) || incoming <= 0.0f || !hasPersonalShieldEnabled(target)) {
            return 0.0f;
        }
        // Whole-hit callers stop here before any qi is spent when the shield could not cover the
        // hit.
        if (!allowPartial && !canCoverAfterTrigger(target, incoming)) {
            return 0.0f;
        }
        ShieldKey key = key(target);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        clampShieldValue(target, state);
        boolean dharmaActive = DharmaBodyManifestationHandler.hasActiveState(target);
        boolean paid = !dharmaActive && spendQi(target, TRIGGER_QI_COST);
        if (paid) {
            addShieldValue(target, state, SHIELD_PER_PAYMENT);
        } else if (state.shieldValue <= 0.0D) {
            if (target.level() instanceof ServerLevel level) {
                if (dharmaActive) {
                    parkDepletedDharmaShield(level, key, target, state);
                } else {
                    removeShield(level, key, state);
                }
            } else {
                SHIELDS.remove(key);
            }
            return 0.0f;
        }
        state.normal = safeNormal(direction, target.getLookAngle());
        // Touch and observed ticks are refreshed and the shell is updated before absorbing, so the
        // ripple below can use current cells.
        if (target.level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            if (state.lastUpkeepTick <= 0L) {
                state.lastUpkeepTick = now;
            }
            state.lastTouchedTick = now;
            state.lastOwnerObservedTick = now;
            updatePersonalBarrierBlocksAndLivingCollisions(level, key, target, state);
        }
        double absorbedValue = Math.min(incoming, state.shieldValue);
        float absorbed = (float) absorbedValue;
        // A tiny positive value can round to 0 as a float; the shield is then removed and nothing
        // is absorbed.
        if (absorbed <= 0.0F) {
            if (target.level() instanceof ServerLevel level) {
                removeShield(level, key, state);
            } else {
                SHIELDS.remove(key);
            }
            return 0.0F;
        }
        double beforeAbsorption = state.shieldValue;
        state.shieldValue = Math.max(0.0D, state.shieldValue - absorbedValue);
        // True only when this very hit took the value from above zero to zero; the talisman hook
        // reports it as a broken shield.
        boolean depletedByHit = beforeAbsorption > 0.0D && state.shieldValue <= 0.0D;
        notifyNpcAttacker(target, source, attacker);
        offerPersonalShieldTrigger(target, source, depletedByHit);
        if (target.level() instanceof ServerLevel level) {
            // A status sync is sent only while value remains; an emptied shield is reported by the
            // park or remove path below.
            if (state.shieldValue > 0.0D) {
                syncShieldStatus(level, target, state, true);
            }
            // The ripple is placed on the nearest indexed cell along the hit direction, and the
            // stored normal becomes that cell's surface normal.
            Vec3 rippleContact = resolvePersonalRippleContact(level, state, target, state.normal);
            state.normal = personalRippleSurfaceNormal(state, target, rippleContact, state.normal);
            state.lastBarrierContact = rippleContact;
            emitPersonalBarrierRipple(level, key, rippleContact, state.normal, source);
        }
        spawnImpactParticles(target, state.normal, absorbed, melee);
        // Melee hits also push nearby living entities away from the owner.
        if (melee) {
            applyMeleeShockwave(target);
        }
        if (state.shieldValue <= 0.0D) {
            if (target.level() instanceof ServerLevel level) {
                if (dharmaActive) {
                    parkDepletedDharmaShield(level, key, target, state);
                } else {
                    removeShield(level, key, state);
                }
            } else {
                SHIELDS.remove(key);
            }
        }
        return absorbed;
    }

    /**
     * Offers talisman events to a player owner. Nothing is offered while a talisman is executing,
     * for talisman-descended sources, or for attackers that may not contest this player. A
     * depleted shield reports broken even with no resolved attacker; a successful guard needs an
     * attacker.
     */
    private static void offerPersonalShieldTrigger(LivingEntity target, Entity source, boolean shieldDepleted) {
        if (!(target instanceof ServerPlayer player)
                || !(target.level() instanceof ServerLevel level)
                || TalismanExecutionGuard.currentContext() != null
                || TalismanPassiveRouter.isTalismanDescendantEntity(source)) {
            return;
        }
        LivingEntity attacker = combatOwnerOf(level, source);
        if (attacker != null && !canContestPersonalShield(level, target, attacker)) {
            return;
        }
        if (shieldDepleted) {
            TalismanTriggerEventRuntime.offerShieldBroken(player, attacker);
        } else if (attacker != null) {
            TalismanPassiveRouter.offerServerEvent(player, TalismanTriggerType.SUCCESSFUL_GUARD, attacker);
        }
    }

    /**
     * Runs the block update inside a PersonalBarrierBlockUpdates navigation batch, closed even if
     * the update throws.
     */
    private static BarrierUpdateResult updatePersonalBarrierBlocks(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state
    ) {
        try (PersonalBarrierBlockUpdates.NavigationBatch ignored = PersonalBarrierBlockUpdates.batch(level)) {
            return updatePersonalBarrierBlocksInBatch(level, key, target, state);
        }
    }

    /**
     * Brings the owner's shell up to date. A dharma body either schedules incremental moving work,
     * rebuilds synchronously when its geometry changed without an existing shell, or runs local
     * repairs and pending retries. Other owners recompute the ordinary sphere shell unless the
     * signature is unchanged and an audit slice passes.
     */
    private static BarrierUpdateResult updatePersonalBarrierBlocksInBatch(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state
    ) {
        if (DharmaBodyManifestationHandler.hasActiveState(target)) {
            // While moving work is running, the last published result stands and no other dharma
            // update runs.
            if (state.dharmaMovingWork != null) {
                return state.lastBarrierUpdate;
            }
            DharmaBodyProtectionGeometry.GeometryKey geometryKey = DharmaBodyProtectionGeometry.cacheKey(target);
            long now = level.getGameTime();
            boolean geometryChanged = shouldRefreshDharmaGeometry(target, state, geometryKey, now);
            // A changed geometry with an existing shell and nothing staged moves incrementally, so
            // the old shell stays up until the new one is claimed.
            if (geometryChanged
                    && state.dharmaBarrierGeometry != null
                    && state.dharmaStagingBarrierBlocks.isEmpty()
                    && state.dharmaStagingTerrainContactBlocks.isEmpty()) {
                var work = new DharmaMovingWork(level, key, target, state, geometryKey);
                state.dharmaMovingWork = work;
                DomeShellScheduler.personalWork(level, work);
                return state.lastBarrierUpdate;
            }
            if (geometryChanged) {
                // Synchronous rebuild: uncommitted staging is rolled back and queued repairs are
                // dropped before measuring the new geometry.
                rollbackDharmaStaging(level, key, state);
                clearDharmaRepairQueues(state);
                DharmaBodyProtectionGeometry geometry = DharmaBodyProtectionGeometry.of(target);
                DharmaBodyProtectionGeometry.ShellMetrics metrics = geometry.shellMetrics(target);
                state.nextDharmaMovementRefreshTick = now + DHARMA_MOVEMENT_REFRESH_INTERVAL_TICKS;
                // A shell that hits its block budget or needs more than 2048 buckets is refused.
                // Its geometry key is remembered, so the same key is not measured again on every
                // tick, and a DEFERRED result keeps the old cells.
                if (metrics.budgetReached() || !dharmaDestinationFitsBucketBudget(metrics.blocks())) {
                    state.dharmaRejectedGeometryKey = geometryKey;
                    state.dharmaBarrierNeedsRetry = false;
                    state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
                    clearDharmaRepairQueues(state);
                    return deferDharmaBarrierUpdate(key, target, state, metrics.blocks());
                }
                state.dharmaRejectedGeometryKey = null;
                state.dharmaGeometryKey = geometryKey;
                state.dharmaBarrierGeometry = geometry;
                state.dharmaDesiredBarrierBlocks = metrics.blocks();
                state.dharmaBarrierNeedsRetry = true;
                // A retry is flagged for this tick; reconcile below clears the flag itself.
                state.nextDharmaBarrierRetryTick = now;
            }
            if (!geometryChanged) {
                // Unchanged geometry spends this tick's repair probes, then retries a deferred
                // reconcile once the repairs flag it.
                processDharmaLocalRepairs(level, key, state);
                if (state.dharmaBarrierNeedsRetry) {
                    state.dharmaBarrierNeedsRetry = false;
                    return reconcilePhysicalBarrierBlocks(level, key, target, state, state.dharmaDesiredBarrierBlocks, true);
                }
                return state.lastBarrierUpdate;
            }
            return reconcilePhysicalBarrierBlocks(level, key, target, state, state.dharmaDesiredBarrierBlocks, true);
        }
        // Ordinary path: dharma staging is released and all dharma bookkeeping is cleared before
        // the sphere shell is computed.
        rollbackDharmaStaging(level, key, state);
        clearDharmaBarrierGeometry(state);
        // Owners without physical blocks have any remaining cells released.
        if (!usesPhysicalBarrierBlocks(target)) {
            return suppressPhysicalBarrierBlocks(level, key, target, state);
        }
        PersonalBarrierSignature signature = personalBarrierSignature(target);
        // Same position, radius and box, no dirty flag, and an audit slice with no mismatch means
        // the cached result is still right.
        if (!state.personalBarrierDirty && signature.equals(state.personalBarrierSignature)
                && state.lastBarrierUpdate != null
                && auditPersonalBarrierSlice(level, state)) {
            return state.lastBarrierUpdate;
        }
        state.personalBarrierSignature = signature;
        state.personalBarrierDirty = false;
        BarrierUpdateResult result = reconcilePhysicalBarrierBlocks(
                level, key, target, state, computePersonalBarrierBlocks(target), false);
        // The audit order is rebuilt from the new result so later slices check the cells just
        // placed.
        rebuildPersonalBarrierAuditOrder(state, result);
        return result;
    }

    /**
     * Everything the ordinary shell depends on: the owner's centre, shell radius and bounding box.
     * An equal signature means computePersonalBarrierBlocks would return the same cells.
     */
    private record PersonalBarrierSignature(double cx, double cy, double cz, double radius,
                                            double minX, double minY, double minZ,
                                            double maxX, double maxY, double maxZ) {
    }

    private static PersonalBarrierSignature personalBarrierSignature(LivingEntity target) {
        Vec3 center = centerOf(target);
        AABB box = target.getBoundingBox();
        return new PersonalBarrierSignature(center.x, center.y, center.z,
                personalBarrierRadius(target), box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    // Checks a rotating slice of up to 8 positions per call; positions in unloaded chunks are skipped.
    private static boolean auditPersonalBarrierSlice(ServerLevel level, ShieldState state) {
        int size = state.personalBarrierAuditOrder.size();
        if (size == 0) {
            return state.placedBarrierBlocks.isEmpty();
        }
        // Each call checks up to 8 cells and wraps the cursor, so a shell of 200 cells is fully
        // checked every 25 calls.
        for (int i = 0; i < PERSONAL_BARRIER_AUDIT_CELLS_PER_TICK; i++) {
            if (state.personalBarrierAuditCursor >= size) {
                state.personalBarrierAuditCursor = 0;
            }
            BlockPos pos = state.personalBarrierAuditOrder.get(state.personalBarrierAuditCursor++);
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) {
                continue;
            }
            BlockState current = chunk.getBlockState(pos);
            // A tracked cell must still hold a barrier block. An untracked audited cell that
            // became air could now take a barrier, so it also forces a rebuild.
            if (state.placedBarrierBlocks.contains(pos)) {
                if (!current.is(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    return false;
                }
            } else if (current.isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Desired cells come first, then placed cells outside the desired set, so the audit also
     * notices leftovers.
     */
    private static void rebuildPersonalBarrierAuditOrder(ShieldState state, BarrierUpdateResult result) {
        state.personalBarrierAuditOrder.clear();
        if (result != null) {
            state.personalBarrierAuditOrder.addAll(result.desiredBlocks());
        }
        for (BlockPos pos : state.placedBarrierBlocks) {
            if (result != null && result.desiredBlocks().contains(pos)) {
                continue;
            }
            state.personalBarrierAuditOrder.add(pos);
        }
        state.personalBarrierAuditCursor = 0;
    }

    /**
     * Updates the shell and clears exit permits whenever the shell's revision or geometry object
     * changed. A dharma body with no geometry and value below 10% of its maximum gets a STABLE
     * result with no blocks.
     */
    private static BarrierUpdateResult updatePersonalBarrierBlocksAndLivingCollisions(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state
    ) {
        if (state.dharmaBarrierGeometry == null
                && DharmaBodyManifestationHandler.hasActiveState(target)
                && state.shieldValue < maximumShieldValue(target) * DHARMA_SHELL_REBUILD_FRACTION) {
            state.dharmaLivingEgressUntil.clear();
            return new BarrierUpdateResult(key.entityId(), state.barrierRevision,
                    BarrierUpdateOutcome.STABLE, centerOf(target), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
        }
        long revisionBefore = state.barrierRevision;
        DharmaBodyProtectionGeometry geometryBefore = state.dharmaBarrierGeometry;
        BarrierUpdateResult result = updatePersonalBarrierBlocks(level, key, target, state);
        if (dharmaLivingSweepRequired(revisionBefore, state.barrierRevision, geometryBefore, state.dharmaBarrierGeometry)) {
            state.dharmaLivingEgressUntil.clear();
        }
        return result;
    }

    /**
     * Any revision bump or swap of the geometry object means the permits were granted against a
     * shell that no longer exists.
     */
    private static boolean dharmaLivingSweepRequired(
            long revisionBefore,
            long revisionAfter,
            DharmaBodyProtectionGeometry geometryBefore,
            DharmaBodyProtectionGeometry geometryAfter
    ) {
        return revisionAfter != revisionBefore
                || geometryAfter != geometryBefore;
    }

    /**
     * Decides whether a dharma shell needs new geometry. A key refused before never refreshes; no
     * previous key, a new scale bucket or a new phase always does; owner drift of 8 blocks or more
     * refreshes at once; smaller drift refreshes only past 1.25 × scale and after the 10-tick
     * interval. Example: scale 2 needs squared drift of at least 2.5² = 6.25.
     */
    private static boolean shouldRefreshDharmaGeometry(
            LivingEntity owner,
            ShieldState state,
            DharmaBodyProtectionGeometry.GeometryKey currentKey,
            long now
    ) {
        if (currentKey.equals(state.dharmaRejectedGeometryKey)) {
            return false;
        }
        DharmaBodyProtectionGeometry.GeometryKey previousKey = state.dharmaGeometryKey;
        if (previousKey == null) {
            return true;
        }
        if (previousKey.scaleBucket() != currentKey.scaleBucket()) {
            return true;
        }
        if (previousKey.phase() != currentKey.phase()) {
            return true;
        }
        DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
        if (geometry == null) {
            return false;
        }
        double driftSqr = geometry.playerAnchorDriftSqr(owner);
        if (driftSqr >= 64.0) {
            return true;
        }
        double threshold = DHARMA_MOVEMENT_REFRESH_DISTANCE_PER_SCALE * geometry.scale();
        return driftSqr >= threshold * threshold && now >= state.nextDharmaMovementRefreshTick;
    }

  /**
   * Incremental relocation of a dharma shell, one cell per getAsBoolean call until it returns
   * true. Phase 0 measures the new shell, phase 1 claims each desired cell, phase 2 releases old
   * cells not wanted (or finishes as deferred if any desired cell was unresolved), and phase 3
   * drops stale terrain contacts.
   */
  private static final class DharmaMovingWork implements BooleanSupplier {
    final ServerLevel level;
    final ShieldKey key;
    final LivingEntity target;
    final ShieldState state;
    final DharmaBodyProtectionGeometry.GeometryKey geometryKey;
    final DharmaBodyProtectionGeometry geometry;
    /**
     * The owner's box is captured when the work is created, so the new shell is measured where the
     * owner stood then.
     */
    final AABB ownerBounds;
    final Set<BlockPos> previous;
    final Set<BlockPos> previousTerrain;
    /**
     * Cells newly claimed and released by this work, reported in its result.
     */
    final Set<BlockPos> claimed = new LinkedHashSet<>();
    final Set<BlockPos> released = new LinkedHashSet<>();
    Set<BlockPos> desired;
    Iterator<BlockPos> cursor;
    /**
     * 0 measure, 1 claim, 2 release, 3 terrain cleanup.
     */
    int phase;
    /**
     * Set when some desired cell could not be covered; it makes phase 2 finish as deferred without
     * releasing anything.
     */
    boolean unresolved;

    DharmaMovingWork(
        ServerLevel level,
        ShieldKey key,
        LivingEntity target,
        ShieldState state,
        DharmaBodyProtectionGeometry.GeometryKey geometryKey) {
      this.level = level;
      this.key = key;
      this.target = target;
      this.state = state;
      this.geometryKey = geometryKey;
      this.geometry = DharmaBodyProtectionGeometry.of(target);
      this.ownerBounds = target.m_20191_();
      this.previous = new LinkedHashSet<>(state.placedBarrierBlocks);
      this.previousTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
      // Repairs queued against the old shell are dropped, since the old shell's cells are about to
      // change.
      clearDharmaRepairQueues(state);
    }

    @Override
    public boolean getAsBoolean() {
      // Work replaced by newer work, or a shield state no longer in SHIELDS, ends quietly.
      if (state.dharmaMovingWork != this || SHIELDS.get(key) != state) {
        return true;
      }
      // An owner that died, changed level or lost its manifestation abandons the work without
      // publishing.
      if (!target.m_6084_()
          || target.m_9236_() != level
          || !DharmaBodyManifestationHandler.hasActiveState(target)) {
        state.dharmaMovingWork = null;
        return true;
      }
      if (phase == 0) {
        DharmaBodyProtectionGeometry.ShellMetrics metrics =
            geometry.shellMetrics(ownerBounds);
        // Same refusal as the synchronous path: the key is remembered and the old shell is kept.
        if (metrics.budgetReached()
            || !dharmaDestinationFitsBucketBudget(metrics.blocks())) {
          state.dharmaRejectedGeometryKey = geometryKey;
          state.dharmaMovingWork = null;
          return true;
        }
        desired = metrics.blocks();
        state.dharmaGeometryKey = geometryKey;
        state.dharmaRejectedGeometryKey = null;
        state.dharmaBarrierGeometry = geometry;
        state.dharmaDesiredBarrierBlocks = desired;
        state.nextDharmaMovementRefreshTick = level.m_46467_() + DHARMA_MOVEMENT_REFRESH_INTERVAL_TICKS;
        // The new geometry is committed to the state before any cell is claimed, so queries during
        // the work test the new geometry.
        state.dharmaBarrierNeedsRetry = false;
        state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
        cursor = desired.iterator();
        phase = 1;
        return false;
      }
      if (phase == 1) {
        if (!cursor.hasNext()) {
          cursor = previous.iterator();
          phase = 2;
          return false;
        }
        BlockPos pos = cursor.next();
        state.dharmaBarrierDesiredVisitCount += 1L;
        // Cells outside the build height or world border are skipped without claiming.
        if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) {
          return false;
        }
        LevelChunk chunk =
            level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // An unloaded cell is recorded as deferred and repaired once its chunk loads; the move
        // becomes unresolved.
        if (chunk == null) {
          unresolved = true;
          state.dharmaDeferredTransactionBlocks.add(pos);
          deferDharmaRepairUntilChunkLoad(state, pos);
          return false;
        }
        BlockState current = chunk.m_8055_(pos);
        if (state.placedBarrierBlocks.contains(pos)
            && current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
          return false;
        }
        // Tracking is removed before claiming so the claim re-adds the cell with fresh bucket and
        // chunk entries.
        removePlacedBarrierBlock(state, pos);
        if (claimPersonalBarrierBlock(level, key, state, pos, true)) {
          removeDharmaTerrainContactBlock(state, pos);
          claimed.add(pos);
        } else if (current.m_60795_()) {
          unresolved = true;
          state.dharmaDeferredTransactionBlocks.add(pos);
          queueDharmaRepair(state, pos, false);
        } else {
          // Solid terrain stands in for a barrier cell. Only a failure to track it (bucket cap)
          // leaves the move unresolved, but the cell is queued for repair either way in case it
          // turns to air.
          if (!addDharmaTerrainContactBlock(state, pos)) {
            unresolved = true;
            state.dharmaDeferredTransactionBlocks.add(pos);
          }
          queueDharmaRepair(state, pos, false);
        }
        return false;
      }
      if (phase == 2) {
        // Finishing deferred before releasing anything keeps the old shell standing while part of
        // the new one is missing.
        if (unresolved) {
          finish(true);
          return true;
        }
        if (!cursor.hasNext()) {
          cursor = previousTerrain.iterator();
          phase = 3;
          return false;
        }
        BlockPos pos = cursor.next();
        if (!desired.contains(pos)) {
          releasePersonalBarrierBlock(level, key, state, pos);
          released.add(pos);
        }
        return false;
      }
      if (phase == 3) {
        if (!cursor.hasNext()) {
          finish(false);
          return true;
        }
        BlockPos pos = cursor.next();
        if (!desired.contains(pos)) {
          removeDharmaTerrainContactBlock(state, pos);
        }
        return false;
      }
      return true;
    }

    /**
     * Splits current cells into generations. When deferred, cells not held before are staging and
     * can be rolled back; otherwise every current cell is committed. Then it clears the work and
     * publishes with the next revision.
     */
    private void finish(boolean deferred) {
      state.dharmaCommittedBarrierBlocks.clear();
      state.dharmaCommittedTerrainContactBlocks.clear();
      state.dharmaStagingBarrierBlocks.clear();
      state.dharmaStagingTerrainContactBlocks.clear();
      for (BlockPos pos : state.placedBarrierBlocks) {
        (deferred && !previous.contains(pos)
                ? state.dharmaStagingBarrierBlocks
                : state.dharmaCommittedBarrierBlocks)
            .add(pos);
      }
      for (BlockPos pos : state.dharmaTerrainContactBlocks) {
        (deferred && !previousTerrain.contains(pos)
                ? state.dharmaStagingTerrainContactBlocks
                : state.dharmaCommittedTerrainContactBlocks)
            .add(pos);
      }
      state.dharmaMovingWork = null;
      publishBarrierUpdate(
          state,
          new BarrierUpdateResult(
              key.entityId(),
              ++state.barrierRevision,
              deferred ? BarrierUpdateOutcome.DEFERRED : BarrierUpdateOutcome.COMMITTED,
              centerOf(target),
              previous,
              desired,
              state.placedBarrierBlocks,
              claimed,
              released));
    }
  }

  /** Counts runs of reconcilePhysicalBarrierBlocks; drained by game tests. */
  private static final AtomicInteger PERSONAL_RECONCILE_RUNS_FOR_GAMETEST = new AtomicInteger();

  /** Returns the reconcile run count and resets it to zero. */
  public static int drainPersonalReconcileRunsForGameTest() {
    // Returns the count and resets it in one atomic step, so runs are never counted twice.
    return PERSONAL_RECONCILE_RUNS_FOR_GAMETEST.getAndSet(0);
  }

  /**
   * Makes the owner's tracked cells match desired. Intact barrier cells are kept, out-of-world
   * cells dropped, air claimed, and solid cells recorded as terrain contacts for dharma shells.
   * Old cells outside desired are released unless the update must be deferred. With
   * retainPreviousAcrossUnloadedDestination true, committed and staging generations are maintained
   * so a deferred destination can be rolled back later.
   */
  private static BarrierUpdateResult reconcilePhysicalBarrierBlocks(
      ServerLevel level,
      ShieldKey key,
      LivingEntity target,
      ShieldState state,
      Set<BlockPos> desired,
      boolean retainPreviousAcrossUnloadedDestination) {
    PERSONAL_RECONCILE_RUNS_FOR_GAMETEST.incrementAndGet();
    Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
    Set<BlockPos> previousTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
    // With no generation data yet, the current cells become the committed predecessor, so a
    // deferral can tell old coverage from new.
    if (retainPreviousAcrossUnloadedDestination
        && state.dharmaCommittedBarrierBlocks.isEmpty()
        && state.dharmaStagingBarrierBlocks.isEmpty()
        && state.dharmaCommittedTerrainContactBlocks.isEmpty()
        && state.dharmaStagingTerrainContactBlocks.isEmpty()
        && (!previous.isEmpty() || !previousTerrain.isEmpty())) {
      state.dharmaCommittedBarrierBlocks.addAll(previous);
      state.dharmaCommittedTerrainContactBlocks.addAll(previousTerrain);
    }
    Set<BlockPos> committedPredecessorCoverage = new LinkedHashSet<>(state.dharmaCommittedBarrierBlocks);
    committedPredecessorCoverage.addAll(state.dharmaCommittedTerrainContactBlocks);
    Set<BlockPos> claimed = new LinkedHashSet<>();
    boolean unloadedDestination = false;
    boolean commitFailed = false;
    // A full reconcile replaces the local repair queue; repairs it still needs are queued again
    // below.
    if (retainPreviousAcrossUnloadedDestination) {
      clearDharmaRepairQueues(state);
    }

    for (BlockPos pos : desired) {
      LevelChunk chunk =
          level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
      if (retainPreviousAcrossUnloadedDestination) {
        ++state.dharmaBarrierDesiredVisitCount;
      }
      // A tracked cell in an unloaded chunk is assumed intact. A loaded one that still holds a
      // barrier has its verification flag cleared and is kept.
      if (state.placedBarrierBlocks.contains(pos)) {
        if (chunk == null) {
          continue;
        }
        BlockState existingState = chunk.m_8055_(pos);
        if (existingState.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
          ensureBarrierVerificationVisibility(level, pos, existingState);
          continue;
        }
      }

      removePlacedBarrierBlock(state, pos);
      // Out-of-world cells are dropped from both sets and count as neither coverage nor failure.
      if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) {
        removeDharmaTerrainContactBlock(state, pos);
        continue;
      }

      // An unloaded destination cell makes the destination unresolved; dharma shells also defer
      // its repair until load.
      if (chunk == null) {
        unloadedDestination = true;
        if (retainPreviousAcrossUnloadedDestination) {
          state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
          deferDharmaRepairUntilChunkLoad(state, pos);
        }
        continue;
      }

      if (claimPersonalBarrierBlock(
          level,
          key,
          state,
          pos,
          retainPreviousAcrossUnloadedDestination)) {
        removeDharmaTerrainContactBlock(state, pos);
        claimed.add(pos.m_7949_());
        continue;
      }

      // Ordinary shells simply skip cells occupied by terrain. Dharma shells record them as
      // terrain contacts, and failing to track one counts as a failed commit.
      if (!chunk.m_8055_(pos).m_60795_()) {
        if (retainPreviousAcrossUnloadedDestination) {
          if (!addDharmaTerrainContactBlock(state, pos)) {
            commitFailed = true;
            state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
          }
          queueDharmaRepair(state, pos, false);
        }
        continue;
      }

      // Air that could not be claimed is a failed commit.
      removeDharmaTerrainContactBlock(state, pos);
      commitFailed = true;
      if (retainPreviousAcrossUnloadedDestination) {
        state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
        queueDharmaRepair(state, pos, false);
      }
    }
    // The full pass replaces any pending retry.
    if (retainPreviousAcrossUnloadedDestination) {
      state.dharmaBarrierNeedsRetry = false;
      state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
    }

    Set<BlockPos> committedDesired = new LinkedHashSet<>(state.placedBarrierBlocks);
    committedDesired.addAll(state.dharmaTerrainContactBlocks);
    committedDesired.retainAll(desired);
    Set<BlockPos> obsolete = new LinkedHashSet<>(previous);
    obsolete.addAll(previousTerrain);
    obsolete.removeAll(desired);
    boolean previousCoverageEmpty = previous.isEmpty() && previousTerrain.isEmpty();
    boolean unresolvedDestination = unloadedDestination || commitFailed;
    // With no previous coverage, defer only when nothing desired got covered and something was
    // unresolved. With previous coverage, defer when old cells would be released and something was
    // unresolved; the ordinary path also needs no new claim. Example: an ordinary shell moving
    // half into unloaded chunks with 40 cells claimed is not deferred, so its old cells are
    // released.
    boolean deferred =
        retainPreviousAcrossUnloadedDestination
            ? previousCoverageEmpty
                ? committedDesired.isEmpty() && unresolvedDestination
                : !obsolete.isEmpty() && unresolvedDestination
            : previousCoverageEmpty
                ? committedDesired.isEmpty() && unresolvedDestination
                : !obsolete.isEmpty() && claimed.isEmpty() && unresolvedDestination;

    Set<BlockPos> released = new LinkedHashSet<>();
    // Old cells outside desired are released only on a non-deferred update; a deferred one keeps
    // them as cover.
    if (!deferred) {
      for (BlockPos oldPos : previous) {
        if (!desired.contains(oldPos)) {
          releasePersonalBarrierBlock(level, key, state, oldPos);
          released.add(oldPos.m_7949_());
        }
      }
      for (BlockPos oldPos : previousTerrain) {
        if (!desired.contains(oldPos)) {
          removeDharmaTerrainContactBlock(state, oldPos);
        }
      }
    }

    if (retainPreviousAcrossUnloadedDestination) {
      // Deferred: new cells not in the predecessor become staging, and committed keeps only
      // predecessor cells still held.
      if (deferred) {
        state.dharmaStagingBarrierBlocks.clear();
        state.dharmaStagingBarrierBlocks.addAll(state.placedBarrierBlocks);
        state.dharmaStagingBarrierBlocks.removeAll(committedPredecessorCoverage);
        state.dharmaStagingTerrainContactBlocks.clear();
        state.dharmaStagingTerrainContactBlocks.addAll(state.dharmaTerrainContactBlocks);
        state.dharmaStagingTerrainContactBlocks.removeAll(committedPredecessorCoverage);
        Set<BlockPos> committedPhysicalNow = new LinkedHashSet<>(state.placedBarrierBlocks);
        committedPhysicalNow.retainAll(committedPredecessorCoverage);
        state.dharmaCommittedBarrierBlocks.clear();
        state.dharmaCommittedBarrierBlocks.addAll(committedPhysicalNow);
        Set<BlockPos> committedTerrainNow = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
        committedTerrainNow.retainAll(committedPredecessorCoverage);
        state.dharmaCommittedTerrainContactBlocks.clear();
        state.dharmaCommittedTerrainContactBlocks.addAll(committedTerrainNow);
      } else {
        // Not deferred: everything held now is committed and nothing is staged.
        state.dharmaStagingBarrierBlocks.clear();
        state.dharmaStagingTerrainContactBlocks.clear();
        state.dharmaCommittedBarrierBlocks.clear();
        state.dharmaCommittedBarrierBlocks.addAll(state.placedBarrierBlocks);
        state.dharmaCommittedTerrainContactBlocks.clear();
        state.dharmaCommittedTerrainContactBlocks.addAll(state.dharmaTerrainContactBlocks);
      }
    }

    Set<BlockPos> active = new LinkedHashSet<>(state.placedBarrierBlocks);
    Set<BlockPos> activeTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
    boolean mutated =
        !active.equals(previous) || !activeTerrain.equals(previousTerrain)
            || !claimed.isEmpty() || !released.isEmpty();
    // Nothing changed and the last update was not deferred: the cached result is returned and the
    // revision stays the same.
    if (!deferred
        && !mutated
        && (state.lastBarrierUpdate == null
            || state.lastBarrierUpdate.outcome() != BarrierUpdateOutcome.DEFERRED)) {
      return state.lastBarrierUpdate;
    }

    Vec3 targetCenter = centerOf(target);
    BarrierUpdateResult last = state.lastBarrierUpdate;
    // An identical repeated deferral returns the earlier result, so waiting on an unloaded chunk
    // does not bump the revision every tick.
    if (deferred
        && !mutated
        && last != null
        && last.outcome() == BarrierUpdateOutcome.DEFERRED
        && last.targetCenter().m_82557_(targetCenter) <= 1.0E-8D
        && last.desiredBlocks().equals(desired)
        && last.activeBlocks().equals(active)) {
      return last;
    }

    BarrierUpdateOutcome outcome =
        deferred ? BarrierUpdateOutcome.DEFERRED : BarrierUpdateOutcome.COMMITTED;
    BarrierUpdateResult result =
        new BarrierUpdateResult(
            key.entityId(),
            ++state.barrierRevision,
            outcome,
            targetCenter,
            previous,
            desired,
            active,
            claimed,
            released);
    publishBarrierUpdate(state, result);
    return result;
  }

  /**
   * Publishes a DEFERRED result that keeps the current cells as active and records the refused
   * destination. An identical earlier deferral is returned as-is so the revision does not churn.
   */
  private static BarrierUpdateResult deferDharmaBarrierUpdate(
      ShieldKey key,
      LivingEntity target,
      ShieldState state,
      Set<BlockPos> attemptedDesired) {
    Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
    BarrierUpdateResult last = state.lastBarrierUpdate;
    if (last != null
        && last.outcome() == BarrierUpdateOutcome.DEFERRED
        && last.targetCenter().m_82557_(centerOf(target)) <= 1.0E-8D
        && last.desiredBlocks().equals(attemptedDesired)
        && last.activeBlocks().equals(previous)) {
      return last;
    }
    BarrierUpdateResult result =
        new BarrierUpdateResult(
            key.entityId(),
            ++state.barrierRevision,
            BarrierUpdateOutcome.DEFERRED,
            centerOf(target),
            previous,
            attemptedDesired,
            previous,
            Set.of(),
            Set.of());
    publishBarrierUpdate(state, result);
    return result;
  }

  /**
   * Releases every placed cell for owners that use no physical blocks and publishes a COMMITTED
   * result whose released set is everything held before. The dirty flag forces a fresh ordinary
   * computation if blocks become allowed again.
   */
  private static BarrierUpdateResult suppressPhysicalBarrierBlocks(
      ServerLevel level,
      ShieldKey key,
      LivingEntity target,
      ShieldState state) {
    state.personalBarrierSignature = null;
    state.personalBarrierDirty = true;
    state.personalBarrierAuditOrder.clear();
    state.personalBarrierAuditCursor = 0;
    if (state.placedBarrierBlocks.isEmpty()) {
      return state.lastBarrierUpdate;
    }

    Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
    for (BlockPos pos : previous) {
      releasePersonalBarrierBlock(level, key, state, pos);
    }
    BarrierUpdateResult result =
        new BarrierUpdateResult(
            key.entityId(),
            ++state.barrierRevision,
            BarrierUpdateOutcome.COMMITTED,
            centerOf(target),
            previous,
            Set.of(),
            Set.of(),
            Set.of(),
            previous);
    publishBarrierUpdate(state, result);
    return result;
  }

  /**
   * Drops per-dimension caches for an unloading level. Receipts, ripple gates and ready chunk work
   * apply only to server levels. Shield states themselves are left to the server-tick cleanup.
   */
  @SubscribeEvent
  public static void onLevelUnload(LevelEvent.Unload event) {
    if (!(event.getLevel() instanceof Level level)) {
      return;
    }
    if (level instanceof ServerLevel) {
      NATIVE_CHARGES.keySet().removeIf(k -> k.shield().dimension().equals(level.m_46472_()));
      PERSONAL_RIPPLE_GATES
          .keySet()
          .removeIf(key -> key.dimension().equals(level.m_46472_()));
      READY_CHUNK_WORK.remove(level.m_46472_());
    }
    VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(
        key -> key.dimension().equals(level.m_46472_()));
    DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(
        key -> key.dimension().equals(level.m_46472_()));
    DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(
        entry -> entry.getValue().dimension().equals(level.m_46472_()));
  }

  /**
   * Beast combatants and difu reaper NPCs hold shields without placing barrier blocks.
   */
  private static boolean usesPhysicalBarrierBlocks(LivingEntity target) {
    return !(target instanceof BeastCombatant)
        && !(target instanceof WanderingCultivatorEntity npc && npc.isDifuReaper());
  }

    /**
     * One escape position tried by the rebound, with the direction used and its squared distance
     * from the current centre for sorting.
     */
    private record DharmaLivingRelocationCandidate(Vec3 center,
                                                   Vec3 outwardNormal,
                                                   double distanceSqr) {
    }

    /**
     * A refused living move against one shell, kept with its state and geometry so a correction
     * can work on that shell.
     */
    private record DharmaLivingEntryContact(ShieldKey key,
                                            ShieldState state,
                                            DharmaBodyProtectionGeometry geometry,
                                            double fraction,
                                            Vec3 point,
                                            Vec3 normal,
                                            DharmaLivingEntryReason reason) {
        private DharmaLivingEntryDecision asDecision() {
            return new DharmaLivingEntryDecision(key.entityId(), fraction, point, normal, reason);
        }
    }

    /**
     * Blocks whose centres lie in a shell around the barrier radius, excluding
     * those that touch the owner's slightly inflated body.
     */
    private static Set<BlockPos> computePersonalBarrierBlocks(LivingEntity owner) {
        Vec3 center = centerOf(owner);
        double radius = personalBarrierRadius(owner);
        // Example: radius 4.04 searches ceil(4.04 + 0.72 + 0.5) = 6 blocks out from the centre
        // block in each direction.
        int searchRadius = (int) Math.ceil(radius + BARRIER_SHELL_HALF_THICKNESS + 0.5D);
        BlockPos origin = BlockPos.m_274446_(center);
        AABB reservedBody = owner.m_20191_().m_82400_(0.25D);
        // Squared band limits: radius 4.04 gives (3.32)² ≈ 11.02 to (4.76)² ≈ 22.66.
        double minSq = Math.max(0.0D, radius - BARRIER_SHELL_HALF_THICKNESS);
        minSq *= minSq;
        double maxSq = radius + BARRIER_SHELL_HALF_THICKNESS;
        maxSq *= maxSq;
        Set<BlockPos> result = new LinkedHashSet<>();
        for (int x = origin.m_123341_() - searchRadius; x <= origin.m_123341_() + searchRadius; x++) {
            double dxSq = x + 0.5D - center.f_82479_;
            dxSq *= dxSq;
            for (int y = origin.m_123342_() - searchRadius; y <= origin.m_123342_() + searchRadius; y++) {
                double dySq = y + 0.5D - center.f_82480_;
                dySq *= dySq;
                double xySq = dxSq + dySq;
                // Rows whose x and y offsets already pass the outer limit are skipped before the z
                // loop.
                if (xySq > maxSq) {
                    continue;
                }
                for (int z = origin.m_123343_() - searchRadius; z <= origin.m_123343_() + searchRadius; z++) {
                    double distSq = xySq + (z + 0.5D - center.f_82481_) * (z + 0.5D - center.f_82481_);
                    if (distSq < minSq || distSq > maxSq) {
                        continue;
                    }
                    // Cells touching the owner's box grown by 0.25 are never placed, so the shell
                    // cannot trap its own owner.
                    if (reservedBody.m_82314_(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D)) {
                        continue;
                    }
                    result.add(new BlockPos(x, y, z));
                }
            }
        }
        return result;
    }

    private static double personalBarrierRadius(LivingEntity owner) {
        // Example: width 0.6 gives 0.69 + 1.35 + 2.0 = 4.04. Width 0.4 gives 3.81, raised to the
        // 3.95 minimum.
        return Math.max(BARRIER_MIN_SURFACE_RADIUS, owner.m_20205_() * 1.15D + 1.35D + BARRIER_EXTRA_RADIUS);
    }

    private static void clearDharmaBarrierGeometry(ShieldState state) {
        // Any pending moving-body work is dropped together with the geometry.
        state.dharmaMovingWork = null;
        // Leaving dharma geometry marks the ordinary shell dirty so it is recomputed on the next
        // update instead of trusting an old signature.
        if (state.dharmaBarrierGeometry != null) {
            state.personalBarrierSignature = null;
            state.personalBarrierDirty = true;
        }
        state.dharmaGeometryKey = null;
        state.dharmaRejectedGeometryKey = null;
        state.dharmaBarrierGeometry = null;
        state.dharmaDesiredBarrierBlocks = Set.of();
        state.dharmaBarrierNeedsRetry = false;
        state.nextDharmaBarrierRetryTick = Long.MIN_VALUE;
        state.nextDharmaMovementRefreshTick = Long.MIN_VALUE;
        state.dharmaCommittedBarrierBlocks.clear();
        state.dharmaStagingBarrierBlocks.clear();
        state.dharmaLivingEgressUntil.clear();
        state.nextDharmaIntruderSweepTick = Long.MIN_VALUE;
        // Placed cells are kept; only terrain contacts are dropped and the active buckets are
        // rebuilt from the placed cells.
        clearDharmaTerrainContactBlocks(state);
        clearDharmaRepairQueues(state);
    }

    /**
     * Checks the entity's movement since its last accepted position against all
     * foreign dharma barriers. Returns false when the movement was rejected and
     * could not be corrected.
     */
    private static boolean enforceDharmaLivingEntry(LivingEntity living, ServerLevel level) {
        // A pending join is confirmed first, so its join centre, not its current one, becomes the
        // start of the check.
        confirmPendingDharmaLivingAdmission(level, living);
        ShieldKey livingKey = key(living);
        // Without authority, or for a body no longer alive, the accepted position is forgotten and
        // the move is allowed.
        if (!living.m_6084_() || living.m_5833_() || !hasActiveDharmaBarrierAuthority(level)) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.remove(livingKey);
            return true;
        }
        Vec3 currentCenter = living.m_20191_().m_82399_();
        LivingMovementSnapshot previous = DHARMA_ACCEPTED_LIVING_POSITIONS.get(livingKey);
        // With no accepted position, the current centre is used as both ends. No swept entry can
        // be found, but standing inside a shell is still caught.
        Vec3 acceptedCenter = previous == null ? currentCenter : previous.center();
        DharmaLivingEntryContact contact = findDharmaLivingEntry(
                level, living, acceptedCenter, currentCenter, previous != null, true);
        if (contact == null) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.put(
                    livingKey, new LivingMovementSnapshot(currentCenter, level.m_46467_()));
            return true;
        }
        // A corrected body is accepted at its new centre.
        if (correctRejectedDharmaMovement(level, living, previous, currentCenter, contact)) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.put(livingKey,
                    new LivingMovementSnapshot(living.m_20191_().m_82399_(), level.m_46467_()));
            return true;
        }
        // The move could not be corrected. Velocity is zeroed and f_19864_ and f_19812_ are set,
        // as applyMeleeShockwave does after a push.
        living.m_20256_(Vec3.f_82478_);
        living.f_19864_ = true;
        living.f_19812_ = true;
        return false;
    }

    private static boolean hasActiveDharmaBarrierAuthority(ServerLevel level) {
        return false;
    }

    /**
     * Drops this dimension's accepted and pending living positions whenever no dharma authority is
     * active.
     */
    private static void clearDharmaAcceptedLivingPositionsIfNoAuthority(ServerLevel level) {
        if (level == null || hasActiveDharmaBarrierAuthority(level)) {
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(key -> key.dimension().equals(dimension));
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                entry.getValue().dimension().equals(dimension));
    }

    /**
     * Checks one living body's move from acceptedCenter to currentCenter against every other
     * owner's active dharma shell in this dimension, using its half-diagonal as inflation. The
     * earliest contact wins, with ties going to the smaller owner id. When nothing refuses the
     * move and commitExteriorEgress is true, exit permits for shells the body has fully left are
     * spent.
     */
    private static DharmaLivingEntryContact findDharmaLivingEntry(ServerLevel level,
                                                                  LivingEntity living,
                                                                  Vec3 acceptedCenter,
                                                                  Vec3 currentCenter,
                                                                  boolean hasAcceptedSnapshot,
                                                                  boolean commitExteriorEgress) {
        if (level == null || living == null || acceptedCenter == null || currentCenter == null) {
            return null;
        }
        double inflation = livingDharmaCollisionInflation(living);
        long gameTime = level.m_46467_();
        DharmaLivingEntryContact nearest = null;
        List<ShieldState> confirmedExteriorStates = new ArrayList<>();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || key.entityId().equals(living.m_20148_())) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity shieldOwner = resolvedShieldOwner(indexedOwner, state);
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            if (geometry == null
                    || !shieldStateCanIntercept(shieldOwner, state)
                    || !DharmaBodyManifestationHandler.hasActiveState(shieldOwner)) {
                continue;
            }
            boolean acceptedInside = geometry.contains(acceptedCenter, inflation);
            boolean currentInside = geometry.contains(currentCenter, inflation);
            Long expiresAt = state.dharmaLivingEgressUntil.get(living.m_20148_());
            // The permit counts up to and including its expiry tick.
            boolean hasActiveEgress = expiresAt != null && expiresAt >= gameTime;
            DharmaLivingEntryContact contact = null;
            // A permit only counts while the accepted centre is still inside that shell.
            if (hasActiveEgress && !acceptedInside) {
                state.dharmaLivingEgressUntil.remove(living.m_20148_());
                hasActiveEgress = false;
            }
            if (hasActiveEgress) {
                // A permit holder that did not move is still treated as an unauthorized interior;
                // only a strictly outward move uses the permit.
                boolean zeroMovement = !hasAcceptedSnapshot
                        || acceptedCenter.m_82557_(currentCenter) <= DHARMA_LIVING_MOVEMENT_EPSILON;
                if (zeroMovement) {
                    contact = interiorDharmaContact(
                            key, state, geometry, currentCenter,
                            DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
                } else if (geometry.movesMonotonicallyOutward(acceptedCenter, currentCenter, inflation)) {
                    // The exit is only committed once no shield has rejected the movement.
                    if (!currentInside && commitExteriorEgress) {
                        confirmedExteriorStates.add(state);
                    }
                    continue;
                } else {
                    contact = interiorDharmaContact(
                            key, state, geometry, acceptedCenter,
                            DharmaLivingEntryReason.EGRESS_MOVED_INWARD);
                }
            } else if (acceptedInside) {
                // A body starting inside without a permit may leave, but may not stay.
                if (!currentInside) {
                    continue;
                }
                contact = interiorDharmaContact(
                        key, state, geometry, currentCenter,
                        DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
            } else {
                // From outside, the first crossing of the surface along the move is the contact. A
                // body found inside with no crossing counts as interior.
                DharmaBodyProtectionGeometry.Contact swept =
                        geometry.firstSurfaceContact(acceptedCenter, currentCenter, inflation);
                if (swept != null) {
                    contact = new DharmaLivingEntryContact(
                            key,
                            state,
                            geometry,
                            swept.fraction(),
                            swept.point(),
                            swept.normal(),
                            DharmaLivingEntryReason.SWEPT_ENTRY);
                } else if (currentInside) {
                    contact = interiorDharmaContact(
                            key, state, geometry, currentCenter,
                            DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
                }
            }
            if (isEarlierDharmaLivingContact(contact, nearest)) {
                nearest = contact;
            }
        }
        if (nearest == null && commitExteriorEgress) {
            // No shield rejected the movement, so the egress permits of the
            // shields that were left are released.
            for (ShieldState state : confirmedExteriorStates) {
                state.dharmaLivingEgressUntil.remove(living.m_20148_());
            }
        }
        return nearest;
    }

    /**
     * Builds a contact at fraction 0 whose normal points from the point toward where the geometry
     * projects it outside. If that projection does not move the point, the radial direction from
     * the envelope centre is used, and +Z when the point is at the centre.
     */
    private static DharmaLivingEntryContact interiorDharmaContact(ShieldKey key,
                                                                  ShieldState state,
                                                                  DharmaBodyProtectionGeometry geometry,
                                                                  Vec3 point,
                                                                  DharmaLivingEntryReason reason) {
        Vec3 radial = point.m_82546_(geometry.envelopeCenter());
        if (radial.m_82556_() <= 1.0E-8D) {
            radial = new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 projected = geometry.projectOutside(point, 0.0D, radial);
        Vec3 normal = projected.m_82546_(point);
        if (normal.m_82556_() <= 1.0E-8D) {
            normal = radial;
        }
        return new DharmaLivingEntryContact(
                key, state, geometry, 0.0D, point, normal.m_82541_(), reason);
    }

    /**
     * Orders contacts by fraction; within 1e-12, the smaller owner UUID comes first.
     */
    private static boolean isEarlierDharmaLivingContact(DharmaLivingEntryContact candidate,
                                                        DharmaLivingEntryContact current) {
        return candidate != null && (current == null
                || candidate.fraction() < current.fraction() - BARRIER_HIT_TIE_EPSILON
                || Math.abs(candidate.fraction() - current.fraction()) <= BARRIER_HIT_TIE_EPSILON
                && candidate.key().entityId().compareTo(current.key().entityId()) < 0);
    }

    /** Half-diagonal of the entity's bounding box, used to inflate barrier geometry checks. */
    private static double livingDharmaCollisionInflation(LivingEntity living) {
        // Example: width 0.6 and height 1.8 give sqrt(2 × 0.3² + 0.9²) = sqrt(0.99) ≈ 0.995. Both
        // halves are at least 0.05.
        double halfWidth = Math.max(0.05D, living.m_20205_() * 0.5D);
        double halfHeight = Math.max(0.05D, living.m_20206_() * 0.5D);
        return Math.sqrt(2.0D * halfWidth * halfWidth + halfHeight * halfHeight);
    }

    /**
     * Tries fixes in order: a permit holder that moved inward goes back to its accepted centre,
     * still allowed inside that one shell; a swept entry goes back to its accepted centre;
     * anything else gets a bounded rebound.
     */
    private static boolean correctRejectedDharmaMovement(ServerLevel level,
                                                         LivingEntity living,
                                                         LivingMovementSnapshot acceptedSnapshot,
                                                         Vec3 currentCenter,
                                                         DharmaLivingEntryContact contact) {
        if (contact.reason() == DharmaLivingEntryReason.EGRESS_MOVED_INWARD
                && acceptedSnapshot != null
                && tryRelocateDharmaLiving(level, living, currentCenter,
                acceptedSnapshot.center(), contact.normal(), contact.key())) {
            return true;
        }
        if (acceptedSnapshot != null
                && contact.reason() == DharmaLivingEntryReason.SWEPT_ENTRY
                && tryRelocateDharmaLiving(level, living, currentCenter,
                acceptedSnapshot.center(), contact.normal(), null)) {
            return true;
        }
        return tryBoundedDharmaRebound(level, living, currentCenter, contact);
    }

    private static boolean tryRelocateDharmaLiving(ServerLevel level,
                                                   LivingEntity living,
                                                   Vec3 currentCenter,
                                                   Vec3 candidateCenter,
                                                   Vec3 outwardNormal,
                                                   ShieldKey allowedInteriorShield) {
        return false;
    }

    /** Drops egress permits of shields whose geometry no longer contains the given center. */
    private static void revokeExitedDharmaEgress(ServerLevel level, LivingEntity living, Vec3 center) {
        // The same half-diagonal inflation as the entry check, so a permit is dropped exactly when
        // that check would call the body outside.
        double inflation = livingDharmaCollisionInflation(living);
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || !state.dharmaLivingEgressUntil.containsKey(living.m_20148_())) {
                continue;
            }
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            if (geometry == null || !geometry.contains(center, inflation)) {
                state.dharmaLivingEgressUntil.remove(living.m_20148_());
            }
        }
    }

    /**
     * Pushes a refused body out along a fan of directions. Each candidate is projected outside
     * every foreign shell it sits in, candidates are tried nearest first, and the first accepted
     * relocation wins. Swept entries start from the contact point; interior cases start from the
     * current centre.
     */
    private static boolean tryBoundedDharmaRebound(ServerLevel level,
                                                   LivingEntity living,
                                                   Vec3 currentCenter,
                                                   DharmaLivingEntryContact contact) {
        Vec3 primary = normalizedDharmaDirection(
                contact.normal(), currentCenter.m_82546_(contact.geometry().envelopeCenter()));
        Vec3 baseCenter = contact.reason() == DharmaLivingEntryReason.SWEPT_ENTRY
                ? contact.point()
                : currentCenter;
        // Clearance is the body's half-diagonal plus the shell's outer reach plus 0.08, so the new
        // centre lands clear of the physical shell.
        double clearance = livingDharmaCollisionInflation(living)
                + DharmaBodyProtectionGeometry.PHYSICAL_SHELL_OUTER_REACH + DHARMA_LIVING_REBOUND_EPSILON;
        List<DharmaLivingRelocationCandidate> candidates = new ArrayList<>();
        for (Vec3 candidateDirection : dharmaReboundDirections(
                level, living, currentCenter, primary)) {
            Vec3 candidateCenter = projectOutsideDharmaUnionAlong(
                    level, living, baseCenter, candidateDirection, clearance);
            if (candidateCenter != null) {
                candidates.add(new DharmaLivingRelocationCandidate(
                        candidateCenter, candidateDirection,
                        currentCenter.m_82557_(candidateCenter)));
            }
        }
        candidates.sort(Comparator.comparingDouble(
                DharmaLivingRelocationCandidate::distanceSqr));
        for (DharmaLivingRelocationCandidate candidate : candidates) {
            if (tryRelocateDharmaLiving(level, living, currentCenter,
                    candidate.center(), candidate.outwardNormal(), null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Candidate escape directions: the primary outward direction, variants tilted
     * around it, and the radial direction of every foreign shell containing the
     * entity.
     */
    private static List<Vec3> dharmaReboundDirections(ServerLevel level,
                                                      LivingEntity living,
                                                      Vec3 currentCenter,
                                                      Vec3 primary) {
        List<Vec3> directions = new ArrayList<>();
        addDharmaReboundDirection(directions, primary);
        // The helper axis is up unless the primary direction is within about 32 degrees of
        // vertical (|y| ≥ 0.85), where x is used so the cross products stay well defined.
        Vec3 axis = Math.abs(primary.f_82480_) < 0.85D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);
        // u and v form an orthonormal pair perpendicular to the primary direction.
        Vec3 u = normalizedDharmaDirection(primary.m_82537_(axis), Vec3.f_82478_);
        Vec3 v = normalizedDharmaDirection(primary.m_82537_(u), Vec3.f_82478_);
        addDharmaTangentDirections(directions, primary, u);
        addDharmaTangentDirections(directions, primary, v);
        // The four diagonal mixes lean about 35 degrees off the primary, between the
        // single-tangent tilts.
        addDharmaReboundDirection(directions, primary.m_82490_(DHARMA_REBOUND_OUTWARD_WEIGHT)
                .m_82549_(u.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)).m_82549_(v.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)));
        addDharmaReboundDirection(directions, primary.m_82490_(DHARMA_REBOUND_OUTWARD_WEIGHT)
                .m_82549_(u.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)).m_82546_(v.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)));
        addDharmaReboundDirection(directions, primary.m_82490_(DHARMA_REBOUND_OUTWARD_WEIGHT)
                .m_82546_(u.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)).m_82549_(v.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)));
        addDharmaReboundDirection(directions, primary.m_82490_(DHARMA_REBOUND_OUTWARD_WEIGHT)
                .m_82546_(u.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)).m_82546_(v.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)));

        // Also try escaping radially from every foreign shell that contains the entity.
        double inflation = livingDharmaCollisionInflation(living);
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            DharmaBodyProtectionGeometry geometry = activeForeignDharmaGeometry(
                    level, living, entry.getKey(), entry.getValue());
            if (geometry != null && geometry.contains(currentCenter, inflation)) {
                addDharmaReboundDirection(directions,
                        currentCenter.m_82546_(geometry.envelopeCenter()));
            }
        }
        return directions;
    }

    /**
     * Adds the two tilts of the primary toward and away from one tangent; a zero tangent adds
     * nothing.
     */
    private static void addDharmaTangentDirections(List<Vec3> directions,
                                                   Vec3 primary,
                                                   Vec3 tangent) {
        if (tangent.m_82556_() <= 1.0E-8D) {
            return;
        }
        addDharmaReboundDirection(directions, primary.m_82490_(DHARMA_REBOUND_OUTWARD_WEIGHT)
                .m_82549_(tangent.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)));
        addDharmaReboundDirection(directions, primary.m_82490_(DHARMA_REBOUND_OUTWARD_WEIGHT)
                .m_82546_(tangent.m_82490_(DHARMA_REBOUND_TANGENT_WEIGHT)));
    }

    /**
     * Normalises the direction and skips zero vectors and directions already in the list (within
     * 1e-8 squared distance).
     */
    private static void addDharmaReboundDirection(List<Vec3> directions, Vec3 direction) {
        if (direction == null || direction.m_82556_() <= 1.0E-8D) {
            return;
        }
        Vec3 normalized = direction.m_82541_();
        for (Vec3 existing : directions) {
            if (existing.m_82557_(normalized) <= 1.0E-8D) {
                return;
            }
        }
        directions.add(normalized);
    }

    /**
     * Returns the preferred direction normalised, else the fallback, else +Z.
     */
    private static Vec3 normalizedDharmaDirection(Vec3 preferred, Vec3 fallback) {
        if (preferred != null && preferred.m_82556_() > 1.0E-8D) {
            return preferred.m_82541_();
        }
        if (fallback != null && fallback.m_82556_() > 1.0E-8D) {
            return fallback.m_82541_();
        }
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    /** Finite bounded exit, not continuous pushing, for an arbitrary envelope union. */
    private static Vec3 projectOutsideDharmaUnionAlong(ServerLevel level,
                                                       LivingEntity living,
                                                       Vec3 origin,
                                                       Vec3 direction,
                                                       double inflation) {
        // Each pass finds every active foreign shell containing the candidate and steps past the
        // farthest exit plus 0.08. Example: exits of 1.2 and 0.5 step the candidate 1.28 along the
        // direction. A non-finite exit, or 32 passes still inside, gives null.
        Vec3 candidate = origin;
        for (int iteration = 0; iteration < DHARMA_UNION_PROJECTION_PASSES; iteration++) {
            double farthestExit = 0.0D;
            boolean inside = false;
            for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
                DharmaBodyProtectionGeometry geometry = activeForeignDharmaGeometry(
                        level, living, entry.getKey(), entry.getValue());
                if (geometry == null || !geometry.contains(candidate, inflation)) {
                    continue;
                }
                inside = true;
                double exit = geometry.exitDistanceAlong(candidate, direction, inflation);
                if (!Double.isFinite(exit)) {
                    return null;
                }
                farthestExit = Math.max(farthestExit, exit);
            }
            if (!inside) {
                return candidate;
            }
            candidate = candidate.m_82549_(direction.m_82490_(Math.max(0.08D, farthestExit + 0.08D)));
        }
        return null;
    }

    /**
     * True when the centre lies inside no active foreign dharma shell, except the one shell the
     * caller allows.
     */
    private static boolean isLegalDharmaLivingPosition(ServerLevel level,
                                                       LivingEntity living,
                                                       Vec3 center,
                                                       ShieldKey allowedInteriorShield) {
        double inflation = livingDharmaCollisionInflation(living);
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || key.entityId().equals(living.m_20148_())
                    || key.equals(allowedInteriorShield)
                    || state.dharmaBarrierGeometry == null) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity shieldOwner = resolvedShieldOwner(indexedOwner, state);
            if (shieldStateCanIntercept(shieldOwner, state)
                    && DharmaBodyManifestationHandler.hasActiveState(shieldOwner)
                    && state.dharmaBarrierGeometry.contains(center, inflation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the shell geometry of another owner in this level when that shell is active
     * (geometry present, can intercept, manifestation active), else null.
     */
    private static DharmaBodyProtectionGeometry activeForeignDharmaGeometry(
            ServerLevel level, LivingEntity living, ShieldKey key, ShieldState state) {
        if (!key.dimension().equals(level.m_46472_()) || key.entityId().equals(living.m_20148_())) {
            return null;
        }
        Entity indexedOwner = level.m_8791_(key.entityId());
        LivingEntity shieldOwner = resolvedShieldOwner(indexedOwner, state);
        return state.dharmaBarrierGeometry != null
                && shieldStateCanIntercept(shieldOwner, state)
                && DharmaBodyManifestationHandler.hasActiveState(shieldOwner)
                ? state.dharmaBarrierGeometry
                : null;
    }

    /**
     * Chunks that loaded while holding pending barrier work. Only the chunk key
     * is recorded on load; block-level work happens in the bounded drain below.
     */


    /**
     * Per-shield, per-tick ripple throttle: within one game tick only a ripple
     * larger than any already sent is emitted.
     */

    private static PendingBarrierCleanupKey pendingCleanupKey(ResourceKey<Level> dimension, BlockPos pos) {
        // Uses the chunk of pos, so all cells of one chunk in one dimension share one pending set.
        return new PendingBarrierCleanupKey(
                dimension,
                net.minecraft.world.level.ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)
        );
    }

    /**
     * On each server chunk load, marks the chunk when it has pending cleanup or any dharma shell
     * tracks cells in it. The SHIELDS scan is all that happens here.
     */
    @SubscribeEvent
    public static void onChunkLoaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        net.minecraft.world.level.ChunkPos chunkPos = event.getChunk().m_7697_();
        PendingBarrierCleanupKey cleanupKey = new PendingBarrierCleanupKey(level.m_46472_(), chunkPos.m_45588_());
        boolean hasPendingCleanup = PENDING_BARRIER_CLEANUP.containsKey(cleanupKey);
        boolean hasDharmaWork = hasDharmaChunkWork(level, chunkPos);
        if (!hasPendingCleanup && !hasDharmaWork) {
            return;
        }
        // Only mark the chunk as ready; block reads and writes happen in drainReadyChunkWork.
        READY_CHUNK_WORK.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(chunkPos.m_45588_());
    }

    private static void drainReadyChunkWork(MinecraftServer server) {
        // At most eight ready chunks are handled per level and call.
        for (ServerLevel level : server.m_129785_()) {
            Set<Long> readyChunks = READY_CHUNK_WORK.get(level.m_46472_());
            if (readyChunks == null || readyChunks.isEmpty()) continue;
            Iterator<Long> iterator = readyChunks.iterator();
            int inspected = 0;
            while (inspected < READY_CHUNK_WORK_PER_LEVEL_PER_TICK && iterator.hasNext()) {
                long chunkLong = iterator.next();
                // The chunk is removed before its work, so marking it again during processing
                // schedules another pass instead of being lost.
                if (!readyChunks.remove(chunkLong)) continue;
                inspected++;
                net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(chunkLong);
                // A chunk that is no longer resident is dropped; its next load marks it again.
                if (!ChunkResidency.isResident(level, chunkPos.f_45578_, chunkPos.f_45579_)) continue;
                processPendingBarrierCleanup(level, chunkPos);
                activateDharmaChunkRepairs(level, chunkPos);
            }
        }
    }

    /**
     * True when a dharma shell in this level has deferred, placed or terrain cells recorded for
     * this chunk.
     */
    private static boolean hasDharmaChunkWork(ServerLevel level, net.minecraft.world.level.ChunkPos chunkPos) {
        ResourceKey<Level> dimension = level.m_46472_();
        long chunkKey = chunkPos.m_45588_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) continue;
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry == null) continue;
            if (state.dharmaDeferredBarrierBlocksByChunk.containsKey(chunkKey)
                    || state.placedBarrierBlocksByChunk.containsKey(chunkKey)
                    || state.dharmaTerrainContactBlocksByChunk.containsKey(chunkKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues every deferred, placed and terrain cell of the loaded chunk as an urgent repair for
     * each dharma shell, so they run before older repairs. Deferred entries for the chunk are
     * consumed.
     */
    private static void activateDharmaChunkRepairs(ServerLevel level, net.minecraft.world.level.ChunkPos chunkPos) {
        ResourceKey<Level> dimension = level.m_46472_();
        long chunkKey = chunkPos.m_45588_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) continue;
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry == null) continue;
            Set<BlockPos> deferred = state.dharmaDeferredBarrierBlocksByChunk.remove(chunkKey);
            if (deferred != null) {
                for (BlockPos pos : deferred) {
                    queueDharmaRepair(state, pos, true);
                }
            }
            Set<BlockPos> placed = state.placedBarrierBlocksByChunk.get(chunkKey);
            if (placed != null) {
                for (BlockPos pos : new ArrayList<>(placed)) {
                    queueDharmaRepair(state, pos, true);
                }
            }
            Set<BlockPos> terrain = state.dharmaTerrainContactBlocksByChunk.get(chunkKey);
            if (terrain != null) {
                for (BlockPos pos : new ArrayList<>(terrain)) {
                    queueDharmaRepair(state, pos, true);
                }
            }
        }
    }

    /**
     * While the levels can still be reached, caches are cleared and every shield is removed
     * through removeShield, taking its barrier blocks out of the world.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PERSONAL_RIPPLE_GATES.clear();
        VANILLA_PROJECTILE_SWEEPS.clear();
        DHARMA_ACCEPTED_LIVING_POSITIONS.clear();
        DHARMA_PENDING_LIVING_ADMISSIONS.clear();
        DHARMA_INTERIOR_ROLLBACKS.clear();
        PENDING_DHARMA_SHIELD_TRANSFERS.clear();
        READY_CHUNK_WORK.clear();
        for (Map.Entry<ShieldKey, ShieldState> entry : new ArrayList<>(SHIELDS.entrySet())) {
            ServerLevel level = event.getServer().m_129880_(entry.getKey().dimension());
            if (level != null) removeShield(level, entry.getKey(), entry.getValue());
        }
    }

    /**
     * After the server stops, every static map is emptied so a later server in the same process
     * starts clean.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        NATIVE_CHARGES.clear();
        SHIELDS.clear();
        PERSONAL_RIPPLE_GATES.clear();
        LETHAL_SAVE_READY.clear();
        PENDING_BARRIER_CLEANUP.clear();
        READY_CHUNK_WORK.clear();
        VANILLA_PROJECTILE_SWEEPS.clear();
        DHARMA_ACCEPTED_LIVING_POSITIONS.clear();
        DHARMA_PENDING_LIVING_ADMISSIONS.clear();
        DHARMA_INTERIOR_ROLLBACKS.clear();
        PENDING_DHARMA_SHIELD_TRANSFERS.clear();
    }

    /**
     * The pending set for the chunk is removed here and only the chunk position goes to the
     * scheduler. Returns 0 in every case.
     */
    private static int processPendingBarrierCleanup(ServerLevel level,
                                                      net.minecraft.world.level.ChunkPos chunkPos) {
        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        if (chunk == null) {
            return 0;
        }
        // 不直接改方块：有待清理记录时把该分片交给分批排程器处理。
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.remove(
                new PendingBarrierCleanupKey(level.m_46472_(), chunkPos.m_45588_()));
        if (pending != null && !pending.isEmpty()) {
            DomeShellScheduler.enqueue(level, chunkPos);
        }
        return 0;
    }

    /**
     * Removes a stray barrier block nobody claims. Returns true when there is nothing to remove or
     * the removal succeeded, false for unloaded chunks, refused changes or cells a shield still
     * claims (those only have their flag cleared).
     */
    public static boolean removeOrphanPersonalBarrier(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return false;
        BlockState current = chunk.m_8055_(pos);
        if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) return true;
        if (isPersonalShieldBlockClaimed(level.m_46472_(), pos)) {
            ensureBarrierVerificationVisibility(level, pos, false);
            return false;
        }
        boolean removed = level.m_7731_(pos, Blocks.f_50016_.m_49966_(), BARRIER_BLOCK_FLAGS);
        if (removed) {
            forgetPendingBarrierCleanup(level.m_46472_(), pos);
        }
        return removed;
    }

    /**
     * Called when a barrier block at pos is removed: dharma shells holding the cell queue it for
     * urgent repair, ordinary shells are marked dirty so the next update rebuilds.
     */
    public static void onPhysicalBarrierRemoved(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) continue;
            ShieldState state = entry.getValue();
            if (!state.placedBarrierBlocks.contains(pos)) continue;
            if (state.dharmaBarrierGeometry != null) {
                queueDharmaRepair(state, pos, true);
            } else {
                state.personalBarrierDirty = true;
            }
        }
    }

    /**
     * True when any shield in the same dimension other than ownerKey tracks the cell.
     */
    private static boolean isPersonalBarrierClaimedByOther(ResourceKey<Level> dimension,
                                                            ShieldKey ownerKey,
                                                            BlockPos pos) {
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (key.equals(ownerKey) || !key.dimension().equals(dimension)) continue;
            if (entry.getValue().placedBarrierBlocks.contains(pos)) return true;
        }
        return false;
    }

    private static void ensureBarrierVerificationVisibility(ServerLevel level,
                                                            BlockPos pos,
                                                            boolean ignoredRequestedDharmaVisibility) {
        // Same as the state-based overload after reading the block from the loaded chunk; the
        // boolean is not read and unloaded chunks are left alone.
        if (level == null || pos == null) return;
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) return;
        ensureBarrierVerificationVisibility(level, pos, chunk.m_8055_(pos));
    }

    /**
     * Clears the verification-visible flag of a personal barrier block if it is set.
     */
    private static void ensureBarrierVerificationVisibility(ServerLevel level,
                                                            BlockPos pos,
                                                            BlockState current) {
        // Only barrier blocks with the flag set are written, so cells already in that state cause
        // no block update.
        if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) return;
        if (!current.m_61143_(PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE)) return;
        level.m_7731_(pos, current.m_61124_(
                PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE, false), BARRIER_BLOCK_FLAGS);
    }

    private static void removeShield(ServerLevel level, ShieldKey key, ShieldState state) {
        try (PersonalBarrierBlockUpdates.NavigationBatch ignored = PersonalBarrierBlockUpdates.batch(level)) {
            removeShieldInBatch(level, key, state);
        }
    }

    /**
     * Sends the zeroed status first, while the owner can still be found. The map entry is then
     * removed only if it still holds this state, the blocks are released, every index is cleared,
     * and a REMOVED result is published before the listeners are dropped.
     */
    private static void removeShieldInBatch(ServerLevel level, ShieldKey key, ShieldState state) {
        syncShieldRemoved(level, key);
        SHIELDS.remove(key, state);
        state.personalBarrierSignature = null;
        state.personalBarrierDirty = true;
        state.personalBarrierAuditOrder.clear();
        state.personalBarrierAuditCursor = 0;
        Set<BlockPos> placed = new LinkedHashSet<>(state.placedBarrierBlocks);
        for (BlockPos pos : placed) {
            releasePersonalBarrierBlock(level, key, state, pos);
        }
        state.placedBarrierBlocks.clear();
        state.placedBarrierBlocksByBucket.clear();
        state.placedBarrierBlocksByChunk.clear();
        state.dharmaCommittedBarrierBlocks.clear();
        state.dharmaStagingBarrierBlocks.clear();
        clearDharmaTerrainContactBlocks(state);
        state.activeBarrierQueryBuckets.clear();
        clearDharmaRepairQueues(state);
        // The revision is bumped even for removal, so listeners can order this result after every
        // earlier one.
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(), state.barrierRevision += 1L, BarrierUpdateOutcome.REMOVED,
                Vec3.f_82478_, placed, Set.of(), Set.of(), Set.of(), placed);
        publishBarrierUpdate(state, result);
        state.barrierUpdateListeners.clear();
        // Living positions are also forgotten when no dharma authority remains.
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
    }

    /**
     * Picks the point where a hit meets the shell: along the outward direction from the dharma
     * envelope centre, or at the sphere radius for ordinary shells. It is then snapped to the
     * nearest live indexed cell when one lies in the neighbouring buckets.
     */
    private static Vec3 resolvePersonalRippleContact(ServerLevel level, ShieldState state,
                                                        LivingEntity target, Vec3 direction) {
        Vec3 outward = safeNormal(direction, target.m_20154_());
        Vec3 desiredContact;
        if (state.dharmaBarrierGeometry != null) {
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            desiredContact = geometry.projectOutside(
                    geometry.envelopeCenter().m_82549_(outward), 0.0, outward);
        } else {
            desiredContact = centerOf(target).m_82549_(outward.m_82490_(
                    personalBarrierRadius(target)));
        }
        Vec3 indexedContact = nearestIndexedBarrierCenter(level, state, desiredContact);
        return indexedContact == null ? desiredContact : indexedContact;
    }

    /**
     * Dharma shells ask the geometry for the surface normal; ordinary shells use the direction
     * from the owner's centre to the contact.
     */
    private static Vec3 personalRippleSurfaceNormal(ShieldState state, LivingEntity target,
                                                      Vec3 contact, Vec3 fallback) {
        if (state.dharmaBarrierGeometry != null) {
            return state.dharmaBarrierGeometry.surfaceNormalAt(contact, fallback);
        }
        return safeNormal(contact.m_82546_(centerOf(target)), fallback);
    }

    /**
     * Sends a ripple packet to the whole dimension, limited per shield and tick. Example: radii 2
     * then 4 in one tick both go out, but a later 3 in the same tick is dropped. Returns whether a
     * packet was sent.
     */
    private static boolean emitPersonalBarrierRipple(ServerLevel level, ShieldKey key,
                                                       Vec3 contact, Vec3 surfaceNormal,
                                                       Entity attackSource) {
        if (level == null || key == null || contact == null
                || !Double.isFinite(contact.f_82479_)
                || !Double.isFinite(contact.f_82480_)
                || !Double.isFinite(contact.f_82481_)) return false;
        // Sky-splitting sword auras and natal swords use radius 4; other sources get the sect
        // dome's personal ripple radius.
        int radius = attackSource instanceof SkySplittingSwordAuraEntity
                ? 4
                : attackSource instanceof NatalSwordEntity
                ? 4
                : SectProtectionDomeHandler.personalSpiritShieldRippleRadius(attackSource);
        long gameTime = level.m_46467_();
        RippleGate gate = PERSONAL_RIPPLE_GATES.computeIfAbsent(key, ignored -> new RippleGate());
        if (gate.tick != gameTime) {
            gate.tick = gameTime;
            gate.radius = 0;
            gate.emittedPackets = 0;
            gate.contact = null;
        }
        if (radius <= gate.radius) return false;
        gate.radius = radius;
        gate.contact = net.minecraft.core.BlockPos.m_274446_(contact);
        gate.emittedPackets++;
        ShieldState state = SHIELDS.get(key);
        List<BlockPos> cells = new ArrayList<>();
        BlockPos center = net.minecraft.core.BlockPos.m_274446_(contact);
        if (state != null) {
            // Barrier and terrain-contact cells within the ripple's Manhattan radius.
            for (BlockPos cell : BlockPos.m_121940_(
                            center.m_7918_(-radius, -radius, -radius),
                            center.m_7918_(radius, radius, radius))) {
                if (cell.m_123333_(center) > radius) continue;
                if (state.placedBarrierBlocks.contains(cell)
                        || state.dharmaTerrainContactBlocks.contains(cell)) {
                    cells.add(cell.m_7949_());
                }
            }
        }
        // With no tracked cell in reach, the packet still carries the centre cell so the client
        // has something to show.
        if (cells.isEmpty()) cells.add(center);
        ModNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_),
                new SectShieldRipplePacket(center, radius, surfaceNormal, cells));
        return true;
    }

    private static Vec3 nearestIndexedBarrierCenter(ServerLevel level, ShieldState state, Vec3 target) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        BlockPos targetBlock = BlockPos.m_274446_(target);
        int bucketX = targetBlock.m_123341_() >> PHYSICAL_BARRIER_BUCKET_SHIFT;
        int bucketY = targetBlock.m_123342_() >> PHYSICAL_BARRIER_BUCKET_SHIFT;
        int bucketZ = targetBlock.m_123343_() >> PHYSICAL_BARRIER_BUCKET_SHIFT;
        /*
         * Searches the 3x3x3 neighbourhood of four-block buckets around the
         * target, over both placed barrier blocks and terrain-contact blocks.
         * Ties are broken by the smaller packed block position.
         */
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long bucket = BlockPos.m_121882_(bucketX + dx, bucketY + dy, bucketZ + dz);
                    Set<BlockPos> physical = state.placedBarrierBlocksByBucket.get(bucket);
                    if (physical != null) {
                        for (BlockPos pos : physical) {
                            LevelChunk chunk = level.m_7726_().m_7131_(
                                    SectionPos.m_123171_(pos.m_123341_()),
                                    SectionPos.m_123171_(pos.m_123343_()));
                            // Only cells that still hold a barrier block in a loaded chunk count.
                            if (chunk == null || !chunk.m_8055_(pos)
                                    .m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) continue;
                            double distance = Vec3.m_82512_(pos).m_82557_(target);
                            if (distance < nearestDistance - 1.0E-7
                                    || (Math.abs(distance - nearestDistance) <= 1.0E-7
                                    && (nearest == null || pos.m_121878_() < nearest.m_121878_()))) {
                                nearestDistance = distance;
                                nearest = pos;
                            }
                        }
                    }
                    Set<BlockPos> terrain = state.dharmaTerrainContactBlocksByBucket.get(bucket);
                    if (terrain != null) {
                        for (BlockPos pos : terrain) {
                            LevelChunk chunk = level.m_7726_().m_7131_(
                                    SectionPos.m_123171_(pos.m_123341_()),
                                    SectionPos.m_123171_(pos.m_123343_()));
                            // Terrain cells count only while loaded and not air.
                            if (chunk == null || chunk.m_8055_(pos).m_60795_()) continue;
                            double distance = Vec3.m_82512_(pos).m_82557_(target);
                            if (distance < nearestDistance - 1.0E-7
                                    || (Math.abs(distance - nearestDistance) <= 1.0E-7
                                    && (nearest == null || pos.m_121878_() < nearest.m_121878_()))) {
                                nearestDistance = distance;
                                nearest = pos;
                            }
                        }
                    }
                }
            }
        }
        return nearest == null ? null : Vec3.m_82512_(nearest);
    }



    /**
     * A bucket with the lowest possible contact fraction of the sweep with its box, used to order
     * and prune exact per-block tests.
     */
    private record BarrierBucketCandidate(long bucketKey, double lowerFraction) {}

    /**
     * Exact contact of a sweep with one cell; terrainBacked marks a cell that is solid terrain
     * rather than a barrier block.
     */
    private record PhysicalBlockContact(BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {}

    /**
     * True when the block is barrier material or any shield in this dimension tracks the cell,
     * even if its block changed.
     */
    public static boolean isPersonalShieldBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        if (isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            return true;
        }

        return isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    /**
     * True when {@code state} is the physical personal shell material. Ownership and shield
     * lifecycle must be checked separately—use {@link #isPersonalBarrierOwnedBy(Level, BlockPos, Entity)}
     * when the caller needs a current barrier owned by a specific entity.
     */
    public static boolean isPhysicalPersonalShieldBarrier(BlockState state) {
        return state != null && state.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    /**
     * True only when this owner's shield tracks the cell and the block there is still barrier
     * material.
     */
    public static boolean isPersonalBarrierOwnedBy(Level level, BlockPos pos, Entity shieldOwner) {
        if (level == null || pos == null || shieldOwner == null) {
            return false;
        }
        ShieldState state = SHIELDS.get(new ShieldKey(level.m_46472_(), shieldOwner.m_20148_()));
        return state != null && state.placedBarrierBlocks.contains(pos)
                && level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    private static boolean isPersonalShieldBlockClaimed(ResourceKey<Level> dimension, BlockPos pos) {
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }

            if (entry.getValue().placedBarrierBlocks.contains(pos)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Barrier material that some shield in this dimension also tracks.
     */
    public static boolean isPersonalBarrierClaimed(Level level, BlockPos pos) {
        return level != null && pos != null
                && isPhysicalPersonalShieldBarrier(level.m_8055_(pos))
                && isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    /**
     * Living entities go through the dharma rules; other entities pass only when their owner
     * matches the shield that owns the cell.
     */
    public static boolean entityMayPassPersonalShield(Level level, BlockPos pos, Entity entity) {
        if (!isPassablePersonalShieldBlock(level, pos)) {
            return false;
        }
        if (entity instanceof LivingEntity living) {
            return livingMayPassPersonalShield(level, pos, living);
        }
        return entityOwnerMatchesShield(level, pos, entity);
    }

    /**
     * Only shells with dharma geometry can refuse a living body, so cells of an ordinary shell are
     * passable here. A body passes a dharma cell when it shares the shield owner's ruling actor or
     * its centre already lies inside that shell. Client levels always allow.
     */
    private static boolean livingMayPassPersonalShield(Level level, BlockPos pos, LivingEntity living) {
        if (!(level instanceof ServerLevel serverLevel) || living == null) {
            return true;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            if (geometry == null || !state.placedBarrierBlocks.contains(pos)) {
                continue;
            }
            if (sourceBelongsToShieldOwner(serverLevel, living, key, state)
                    || geometry.contains(living.m_20191_().m_82399_(),
                            livingDharmaCollisionInflation(living))) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * A standing entry in DHARMA_INTERIOR_ROLLBACKS for this shield grants passage. Otherwise an
     * unexpired permit works only while the body's centre is inside the shell; any other permit is
     * removed.
     */
    private static boolean hasDharmaEgress(ShieldKey shieldKey, ShieldState state,
            LivingEntity living, long now) {
        DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
        if (geometry == null || living == null) {
            return false;
        }
        UUID entityId = living.m_20148_();
        if (shieldKey.equals(DHARMA_INTERIOR_ROLLBACKS.get(entityId))) {
            return true;
        }
        Vec3 center = living.m_20191_().m_82399_();
        Long expiry = state.dharmaLivingEgressUntil.get(entityId);
        double inflation = livingDharmaCollisionInflation(living);
        if (expiry != null && expiry >= now && geometry.contains(center, inflation)) {
            return true;
        }
        state.dharmaLivingEgressUntil.remove(entityId);
        return false;
    }

    /**
     * A projectile passes only barrier material owned by a shield whose side matches the
     * projectile's owner.
     */
    public static boolean projectileMayPassPersonalShield(
            Level level,
            BlockPos pos,
            Projectile projectile) {
        return projectile != null
                && isPassablePersonalShieldBlock(level, pos)
                && entityOwnerMatchesShield(level, pos, projectile);
    }

    private static boolean isPassablePersonalShieldBlock(Level level, BlockPos pos) {
        return level != null
                && pos != null
                && isPhysicalPersonalShieldBarrier(level.m_8055_(pos));
    }

    /**
     * Takes the first shield, in map iteration order, that tracks the cell and that the
     * authorization accepts. Passage is refused when another shield tracks the same cell too.
     */
    private static boolean entityOwnerMatchesShield(Level level, BlockPos pos, Entity entity) {
        if (level == null || entity == null || !isPassablePersonalShieldBlock(level, pos)) {
            return false;
        }
        var allows = shieldOwnerAuthorization(level, entity);
        if (allows == null) {
            return false;
        }

        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) {
                continue;
            }
            if (!entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            if (!allows.test(key.entityId())) {
                continue;
            }
            return !isPersonalBarrierClaimedByOther(dimension, key, pos);
        }
        return false;
    }

    private static Predicate<UUID> shieldOwnerAuthorization(Level level, Entity entity) {
        // Dropped items follow the passive spell passthrough rule at the current game time.
        if (level instanceof ServerLevel serverLevel && entity instanceof ItemEntity item) {
            long now = serverLevel.m_46467_();
            return shieldOwnerId -> PassiveSpellHandler.shieldPassthroughAllows(
                    item, shieldOwnerId, now);
        }
        if (level instanceof ServerLevel serverLevel) {
            LivingEntity combatOwner = combatOwnerOf(serverLevel, entity);
            if (combatOwner == null) {
                return null;
            }
            // Without a resolvable combat owner or ruling actor, nothing is authorised.
            LivingEntity sourceActor = SummonOwnerRules.rulingActor(combatOwner, serverLevel);
            if (sourceActor == null) {
                return null;
            }
            // The shield owner is resolved again each time the predicate is tested.
            UUID sourceActorId = sourceActor.m_20148_();
            return shieldOwnerId -> {
                ShieldState state = SHIELDS.get(new ShieldKey(serverLevel.m_46472_(), shieldOwnerId));
                LivingEntity shieldOwner = state == null
                        ? null
                        : resolvedShieldOwner(serverLevel.m_8791_(shieldOwnerId), state);
                LivingEntity shieldActor = SummonOwnerRules.rulingActor(shieldOwner, serverLevel);
                return shieldActor != null && sourceActorId.equals(shieldActor.m_20148_());
            };
        }
        return null;
    }

    private static LivingEntity combatOwnerOf(ServerLevel level, Entity entity) {
        return CombatAttackerResolver.resolve(level, entity);
    }

    /**
     * True when the source's combat owner and the shield's owner have the same ruling actor, so
     * summons count as their owners.
     */
    private static boolean sourceBelongsToShieldOwner(
            ServerLevel level, Entity source, ShieldKey shieldKey, ShieldState state) {
        if (level == null || source == null || shieldKey == null || state == null) {
            return false;
        }
        LivingEntity sourceOwner = combatOwnerOf(level, source);
        LivingEntity shieldOwner = resolvedShieldOwner(level.m_8791_(shieldKey.entityId()), state);
        LivingEntity sourceActor = SummonOwnerRules.rulingActor(sourceOwner, level);
        LivingEntity shieldActor = SummonOwnerRules.rulingActor(shieldOwner, level);
        return sourceActor != null && shieldActor != null
                && sourceActor.m_20148_().equals(shieldActor.m_20148_());
    }

    /**
     * Finds the UUID of whoever fired or cast the entity: a projectile's owner first, then the
     * mod's aura, sword, meteor, cone, lotus and orb entities. Any other entity gives null, and
     * callers then fall back to the entity's own UUID.
     */
    private static UUID ownerUuidOf(Level level, Entity entity) {
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            return projectile.m_19749_().m_20148_();
        }
        if (!(level instanceof ServerLevel sl)) return null;
        if (entity instanceof SkySplittingSwordAuraEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof SwordAuraEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof SwordProjectileEntity e) {
            return e.getOwnerUuid();
        }
        if (entity instanceof MeteorEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof IceSwordProjectileEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof HeavenPiercingConeEntity e) {
            return e.getOwnerUuid();
        }
        if (entity instanceof BuddhaFireLotusEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof PalmThunderOrbEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        return null;
    }

    /**
     * Settles a non-projectile contact at a barrier cell. The attacker's own shields and shields
     * it may not contest are skipped, at least 1 damage is charged, and a trigger purchase is
     * allowed. Returns false when no shield claims the cell.
     */
    public static boolean onPersonalBarrierTouched(
            Level level,
            BlockPos pos,
            Vec3 hitPos,
            float damageEquivalent,
            Entity source) {
        if (!(level instanceof ServerLevel serverLevel)) return false;
        if (!finite(hitPos) || !Float.isFinite(damageEquivalent) || damageEquivalent <= 0.0f) {
            return false;
        }
        ShieldLookup lookup = findPersonalShieldAt(serverLevel, pos, source);
        if (lookup == null) return false;
        return consumePersonalBarrierHit(
                serverLevel,
                lookup,
                null,
                pos,
                hitPos,
                Math.max(1.0f, damageEquivalent),
                false,
                source);
    }

    /**
     * Settles a projectile block hit from the impact event. Passable cells are ignored, barrier
     * material is looked up by claim and solid cells by terrain contact, and the charge is keyed
     * by the projectile's UUID so repeats within 4 ticks are credited instead of charged again.
     */
    public static boolean onPersonalBarrierProjectileHit(
            Level level, BlockPos pos, Vec3 hitPos, Projectile projectile
    ) {
        if (projectile == null || PersonalShieldProjectilePolicy.ownsBarrierTransaction(projectile)) {
            return false;
        }
        if (!(level instanceof ServerLevel serverLevel)) return false;
        if (projectileMayPassPersonalShield(level, pos, projectile)) return false;
        ShieldLookup lookup = isPhysicalPersonalShieldBarrier(level.m_8055_(pos))
                ? findPersonalShieldAt(serverLevel, pos, projectile)
                : findPersonalTerrainShieldAt(serverLevel, pos, projectile);
        if (lookup == null) return false;
        LivingEntity shieldOwner = resolvedShieldOwner(
                serverLevel.m_8791_(lookup.key().entityId()), lookup.state());
        return nativeShieldContact(
                serverLevel,
                lookup,
                pos,
                hitPos,
                Math.max(1.0F, personalSweepDamage(projectile, shieldOwner)),
                projectile,
                projectile.m_20148_());
    }

    /**
     * Settles a projectile contact with an explicit damage equivalent. Projectiles that may pass
     * the barrier are not settled.
     */
    public static boolean onPersonalBarrierProjectileHit(
            Level level,
            BlockPos pos,
            Vec3 hitPos,
            Projectile projectile,
            float damageEquivalent) {
        // Unlike the event path, the damage is given by the caller and is charged without the
        // 1-damage minimum.
        if (projectile == null || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!finite(hitPos) || !Float.isFinite(damageEquivalent) || damageEquivalent <= 0.0f) {
            return false;
        }
        ShieldLookup lookup = isPhysicalPersonalShieldBarrier(level.m_8055_(pos))
                ? findPersonalShieldAt(serverLevel, pos, projectile)
                : findPersonalTerrainShieldAt(serverLevel, pos, projectile);
        if (lookup == null) {
            return false;
        }
        if (projectileMayPassPersonalShield(level, pos, projectile)) {
            return false;
        }
        return nativeShieldContact(
                serverLevel, lookup, pos, hitPos, damageEquivalent, projectile, projectile.m_20148_());
    }

    /**
     * An area is a radial band from 0 to radius.
     */
    public static List<PersonalBarrierHit> findPersonalBarriersTouchedByArea(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker) {
        return findPersonalBarriersTouchedByRadialBand(level, center, 0.0, radius, attacker);
    }

    public static List<PersonalBarrierHit> findPersonalBarriersTouchedByShell(
            ServerLevel level, Vec3 center, double innerRadius, double outerRadius, Entity attacker) {
        return findPersonalBarriersTouchedByRadialBand(level, center, innerRadius, outerRadius, attacker);
    }

    /**
     * Returns the first physical contact on each intersected personal shield, ordered by sweep
     * fraction and then by shield owner id.
     */
    public static List<PersonalBarrierHit> findPersonalBarriersTouchedBySweptCapsule(
            ServerLevel level, Vec3 start, Vec3 end, double radius, Entity attacker) {
        // A negative or non-finite radius, or a missing endpoint, gives no contacts.
        if (level == null || start == null || end == null || !Double.isFinite(radius) || radius < 0.0D) {
            return List.of();
        }
        // The attacker's owner, or the attacker itself when no owner is found, never touches its
        // own shield.
        UUID excludedOwnerId = attacker == null ? null : ownerUuidOf(level, attacker);
        if (excludedOwnerId == null && attacker != null) {
            excludedOwnerId = attacker.m_20148_();
        }
        double inflation = Math.max(0.0D, radius);
        AABB queryBounds = new AABB(start, end).m_82400_(inflation + 1.0e-12D);
        ProjectileCountermeasureRules.PredictedSweep sweep =
                new ProjectileCountermeasureRules.PredictedSweep(start, end);
        List<PersonalBarrierHit> contacts = new ArrayList<>();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || (excludedOwnerId != null && excludedOwnerId.equals(key.entityId()))) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            // Dharma shells are updated to the owner's current geometry before they are queried,
            // which may claim or release blocks.
            if (!refreshDharmaBarrierForQuery(level, key, indexedOwner, state)) {
                continue;
            }
            LivingEntity resolvedOwner = resolvedShieldOwner(indexedOwner, state);
            if (!sourceMayContestPersonalShield(level, attacker, resolvedOwner)) {
                continue;
            }
            List<BarrierBucketCandidate> buckets = new ArrayList<>();
            // Only active buckets whose box meets the inflated query box are candidates; each
            // keeps its lowest possible contact fraction.
            for (long bucketKey : state.activeBarrierQueryBuckets) {
                AABB bucketBounds = physicalBarrierBucketBounds(bucketKey);
                if (!bucketBounds.m_82381_(queryBounds)) {
                    continue;
                }
                double lowerFraction = physicalVolumeContactFraction(
                        attacker, sweep, bucketBounds, inflation);
                if (Double.isFinite(lowerFraction)) {
                    buckets.add(new BarrierBucketCandidate(bucketKey, lowerFraction));
                }
            }
            // Ties in the lower bound are ordered by bucket key so the scan order never depends on
            // set order.
            buckets.sort(Comparator
                    .comparingDouble(BarrierBucketCandidate::lowerFraction)
                    .thenComparingLong(BarrierBucketCandidate::bucketKey));
            PhysicalBlockContact best = null;
            for (BarrierBucketCandidate bucket : buckets) {
                // Buckets are sorted by lower bound, so once one cannot beat the best exact contact,
                // neither can any later one. Ties continue so the position tie-breaker decides.
                if (best != null && bucket.lowerFraction() > best.fraction() + BARRIER_HIT_TIE_EPSILON) {
                    break;
                }
                PhysicalBlockContact candidate = firstBarrierBucketContact(
                        level, attacker, sweep, state, bucket.bucketKey(), inflation);
                if (candidate != null
                        && (best == null
                                || candidate.fraction() < best.fraction() - BARRIER_HIT_TIE_EPSILON
                                || (Math.abs(candidate.fraction() - best.fraction()) <= BARRIER_HIT_TIE_EPSILON
                                        && candidate.shellBlockPos().m_121878_()
                                                < best.shellBlockPos().m_121878_()))) {
                    best = candidate;
                }
            }
            if (best != null) {
                contacts.add(new PersonalBarrierHit(
                        key.entityId(), best.shellBlockPos(), best.hitPos(), best.fraction(),
                        best.terrainBacked()));
            }
        }
        // Contacts are ordered by fraction and then by owner id, so the earliest shield comes
        // first.
        contacts.sort(Comparator.comparingDouble(PersonalBarrierHit::fraction)
                .thenComparing(PersonalBarrierHit::shieldOwnerId));
        return List.copyOf(contacts);
    }

    public static Set<UUID> settlePersonalBarrierAreaHits(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker,
            float damageEquivalentEach) {
        // Every owner is eligible.
        return settlePersonalBarrierAreaHits(
                level, center, radius, attacker, damageEquivalentEach, entity -> true);
    }

    public static Set<UUID> settlePersonalBarrierAreaHits(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker,
            float damageEquivalentEach,
            Predicate<LivingEntity> eligibleProtectedOwner) {
        List<PersonalBarrierHit> touchedShells =
                findPersonalBarriersTouchedByArea(level, center, radius, attacker);
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, damageEquivalentEach, eligibleProtectedOwner);
    }

    public static Set<UUID> settlePersonalBarrierShellHits(
            ServerLevel level, Vec3 center, double innerRadius, double outerRadius,
            Entity attacker, float damageEquivalentEach) {
        return settlePersonalBarrierShellHits(
                level, center, innerRadius, outerRadius, attacker, damageEquivalentEach, entity -> true);
    }

    public static Set<UUID> settlePersonalBarrierShellHits(
            ServerLevel level, Vec3 center, double innerRadius, double outerRadius,
            Entity attacker, float damageEquivalentEach,
            Predicate<LivingEntity> eligibleProtectedOwner) {
        List<PersonalBarrierHit> touchedShells = findPersonalBarriersTouchedByShell(
                level, center, innerRadius, outerRadius, attacker);
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, damageEquivalentEach, eligibleProtectedOwner);
    }

    public static Set<UUID> settlePersonalBarrierSweptCapsuleHits(ServerLevel level, Vec3 start,
            Vec3 end, double radius, Entity attacker, float damageEquivalentEach,
            Predicate<LivingEntity> eligibleProtectedOwner) {
        List<PersonalBarrierHit> touchedShells =
                findPersonalBarriersTouchedBySweptCapsule(level, start, end, radius, attacker);
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, damageEquivalentEach, eligibleProtectedOwner);
    }

    public static Set<UUID> settlePersonalBarrierSweptCapsuleHits(
            ServerLevel level, Vec3 start, Vec3 end, double radius, Entity attacker,
            ToDoubleFunction<LivingEntity> damageEquivalentForOwner,
            Predicate<LivingEntity> eligibleProtectedOwner) {
        List<PersonalBarrierHit> touchedShells = findPersonalBarriersTouchedBySweptCapsule(
                level, start, end, radius, attacker);
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, damageEquivalentForOwner, eligibleProtectedOwner);
    }

    /**
     * A single damage value for every owner; non-finite or non-positive values settle nothing.
     */
    private static Set<UUID> settlePersonalBarrierHits(
            ServerLevel level,
            List<PersonalBarrierHit> touchedShells,
            Entity attacker,
            float damageEquivalentEach,
            Predicate<LivingEntity> eligibleProtectedOwner
    ) {
        if (!Float.isFinite(damageEquivalentEach) || damageEquivalentEach <= 0.0f) {
            return Set.of();
        }
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, owner -> damageEquivalentEach, eligibleProtectedOwner);
    }


    /** Contact cell and barrier surface resolved for one shield owner. */

    /** Shield registry key: the dimension and the shield owner's entity id. */

    /** A shield entry selected for one query. */

    /** Ordered bucket candidate retaining its conservative lower contact bound. */

    /** Contact of a sweep with one barrier or terrain block. */

    /** Earliest solid contact from one center-relative spherical band. */
    private record AreaBlockContact(
            BlockPos pos, Vec3 hitPos, double distanceSqr, boolean terrainBacked) {}

    /**
     * Charges each listed shield at most once. The owner must be alive, contestable by the
     * attacker and accepted by the predicate, and its damage must be finite and positive. Returns
     * the owners whose shield actually engaged, in list order.
     */
    private static Set<UUID> settlePersonalBarrierHits(ServerLevel level,
            List<PersonalBarrierHit> contacts,
            Entity attacker,
            ToDoubleFunction<LivingEntity> damageForOwner,
            Predicate<LivingEntity> eligibleOwner) {
        if (level == null || contacts == null || contacts.isEmpty() || damageForOwner == null
                || eligibleOwner == null) {
            return Set.of();
        }
        Set<UUID> blockedOwners = new LinkedHashSet<>();
        for (PersonalBarrierHit contact : contacts) {
            if (contact == null || contact.shieldOwnerId() == null
                    || blockedOwners.contains(contact.shieldOwnerId())) {
                continue;
            }
            var key = new ShieldKey(level.m_46472_(), contact.shieldOwnerId());
            var state = SHIELDS.get(key);
            LivingEntity owner = state == null ? null : resolvedShieldOwner(
                    level.m_8791_(contact.shieldOwnerId()), state);
            if (owner == null || !owner.m_6084_()
                    || !sourceMayContestPersonalShield(level, attacker, owner)
                    || !eligibleOwner.test(owner)) {
                continue;
            }
            float damageEquivalent = (float) damageForOwner.applyAsDouble(owner);
            if (!Float.isFinite(damageEquivalent) || damageEquivalent <= 0) {
                continue;
            }
            if (consumePersonalBarrierHit(level, contact, damageEquivalent, attacker)) {
                blockedOwners.add(contact.shieldOwnerId());
            }
        }
        return blockedOwners.isEmpty() ? Set.of() : Collections.unmodifiableSet(blockedOwners);
    }

    /**
     * Finds current barrier blocks touched by one explicit center-relative radial band.
     *
     * <p>Every shield with a block in the inclusive {@code [minimumRadius, maximumRadius]} shell
     * becomes a separate contact. Results are ordered by owner UUID.
     */
    private static List<PersonalBarrierHit> findPersonalBarriersTouchedByRadialBand(ServerLevel level,
            Vec3 center,
            double minimumRadius,
            double maximumRadius,
            Entity excludedSource) {
        // Non-finite input, a negative inner radius or an outer radius below the inner one gives
        // no contacts.
        if (level == null || center == null || !Double.isFinite(center.f_82479_)
                || !Double.isFinite(center.f_82480_) || !Double.isFinite(center.f_82481_)
                || !Double.isFinite(minimumRadius) || !Double.isFinite(maximumRadius)
                || minimumRadius < 0 || maximumRadius < minimumRadius) {
            return List.of();
        }
        // The source's owner (or the source itself) is never stopped by its own shield.
        UUID excludedOwner = excludedSource == null ? null : ownerUuidOf(level, excludedSource);
        if (excludedOwner == null && excludedSource != null) {
            excludedOwner = excludedSource.m_20148_();
        }
        final double minimumSqr = minimumRadius * minimumRadius;
        final double maximumSqr = maximumRadius * maximumRadius;
        List<PersonalBarrierHit> contacts = new ArrayList<>();
        for (var entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || (excludedOwner != null && excludedOwner.equals(key.entityId()))) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            if (!refreshDharmaBarrierForQuery(level, key, indexedOwner, state)) {
                continue;
            }
            LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
            if (!sourceMayContestPersonalShield(level, excludedSource, owner)) {
                continue;
            }
            // Placed barrier cells; a cell replaced by a non-air block still counts, as terrain-backed.
            AreaBlockContact best = null;
            for (BlockPos pos : state.placedBarrierBlocks) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null) {
                    continue;
                }
                BlockState current = chunk.m_8055_(pos);
                // A tracked cell now holding another solid block still counts, marked
                // terrain-backed; air does not.
                boolean hiddenBarrier = current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
                if (!hiddenBarrier && current.m_60795_()) {
                    continue;
                }
                AreaBlockContact candidate = radialBandBlockContact(
                        center, minimumSqr, maximumSqr, pos, !hiddenBarrier);
                if (isEarlierAreaContact(candidate, best)) {
                    best = candidate;
                }
            }

            // Dharma terrain blocks count only while loaded and not air.
            for (BlockPos pos : state.dharmaTerrainContactBlocks) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null || chunk.m_8055_(pos).m_60795_()) {
                    continue;
                }
                AreaBlockContact candidate = radialBandBlockContact(
                        center, minimumSqr, maximumSqr, pos, true);
                if (isEarlierAreaContact(candidate, best)) {
                    best = candidate;
                }
            }
            // The fraction is the contact distance over the outer radius. Example: squared
            // distance 9 with an outer radius of 6 gives 0.5; a near-zero outer radius gives 0.
            if (best != null) {
                double fraction = maximumRadius <= 1.0e-12 ? 0.0 : Math.max(
                        0.0, Math.min(1.0, Math.sqrt(best.distanceSqr()) / maximumRadius));
                contacts.add(new PersonalBarrierHit(key.entityId(), best.pos(), best.hitPos(),
                        fraction, best.terrainBacked()));
            }
        }
        contacts.sort(Comparator.comparing(PersonalBarrierHit::shieldOwnerId));
        return List.copyOf(contacts);
    }

    /**
     * Earliest point of one solid cube shared by the two concentric spheres.
     *
     * <p>Every point in the cube has a radius between its nearest and farthest coordinate-wise
     * endpoint distance. Therefore the cube misses the band exactly when the farthest endpoint is
     * inside the inner sphere or the nearest endpoint is outside the outer sphere. Otherwise the
     * cube necessarily has nonempty intersection with the shell.
     */
    private static AreaBlockContact radialBandBlockContact(Vec3 center, double minimumSqr,
            double maximumSqr, BlockPos pos, boolean terrainBacked) {
        // Nearest point of the cube to the centre, found by clamping each coordinate to the cube.
        Vec3 nearestDisplacement = new Vec3(
                clamp(center.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0),
                clamp(center.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0),
                clamp(center.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0));
        double nearestSqr = nearestDisplacement.m_82557_(center);
        if (nearestSqr > maximumSqr + 1.0e-12) {
            return null;
        }
        Vec3 farthestDisplacement = new Vec3(
                farthestCoordinate(center.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0),
                farthestCoordinate(center.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0),
                farthestCoordinate(center.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0));
        if (farthestDisplacement.m_82557_(center) + 1.0e-12 < minimumSqr) {
            return null;
        }
        Vec3 hit = nearestDisplacement;
        double distanceSqr = nearestSqr;
        // When the nearest point is inside the inner sphere, the contact is moved along the
        // segment to the farthest corner until it reaches the inner radius. Example: centre at the
        // origin, block (2, 0, 0), inner radius 2.5: nearest distance 2, farthest corner (3, 1, 1)
        // at about 3.32, so the point at distance 2.5 is used.
        if (distanceSqr + 1.0e-12 < minimumSqr) {
            hit = pointAtRadialDistance(center, nearestDisplacement, farthestDisplacement,
                    Math.sqrt(minimumSqr));
            distanceSqr = hit.m_82557_(center);
        }
        return new AreaBlockContact(pos.m_7949_(), hit, distanceSqr, terrainBacked);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Picks the cube edge farther from the centre on one axis. Example: centre 0.3 in [0, 1] gives
     * 1; an exact tie gives min.
     */
    private static double farthestCoordinate(double center, double min, double max) {
        return Math.abs(min - center) >= Math.abs(max - center) ? min : max;
    }

    /**
     * Bisects the segment 48 times, down to about 2⁻⁴⁸ of its length, and returns the high end, so
     * the point sits at or just beyond the radius.
     */
    private static Vec3 pointAtRadialDistance(Vec3 center, Vec3 inside, Vec3 outside, double radius) {
        double low = 0.0;
        double high = 1.0;
        for (int iteration = 0; iteration < 48; iteration++) {
            double middle = (low + high) * 0.5;
            Vec3 probe = inside.m_165921_(outside, middle);
            if (probe.m_82557_(center) < radius * radius) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return inside.m_165921_(outside, high);
    }

    /**
     * Orders area contacts by squared distance; within 1e-12, the smaller packed position wins.
     */
    private static boolean isEarlierAreaContact(AreaBlockContact candidate,
            AreaBlockContact current) {
        return candidate != null && (current == null
                || candidate.distanceSqr() < current.distanceSqr() - BARRIER_HIT_TIE_EPSILON
                || (Math.abs(candidate.distanceSqr() - current.distanceSqr()) <= BARRIER_HIT_TIE_EPSILON
                && candidate.pos().m_121878_() < current.pos().m_121878_()));
    }

    /**
     * Finds the earliest shell contact along oldPos→newPos over every shield in this level except
     * the source's own side. Buckets are pruned by lower bound, each shield records how many it
     * probed, and ties between shields go to the smaller owner UUID. Returns null when nothing is
     * touched.
     */
    public static PersonalBarrierHit findPersonalBarrier(
            ServerLevel level, Entity projectile, Vec3 oldPos, Vec3 newPos, LivingEntity owner, double reachRadius) {
        if (level == null || projectile == null || oldPos == null || newPos == null) {
            return null;
        }
        UUID sourceOwnerId = owner != null ? owner.m_20148_() : ownerUuidOf(level, projectile);
        LivingEntity sourceOwner = owner != null ? owner : combatOwnerOf(level, projectile);
        final double inflation = Math.max(0.0, reachRadius);
        final ResourceKey<Level> levelKey = level.m_46472_();
        AABB queryBounds = ProjectileCountermeasureRules.physicalBarrierQueryBounds(
                projectile, oldPos, newPos, inflation);
        ProjectileCountermeasureRules.PredictedSweep sweep =
                new ProjectileCountermeasureRules.PredictedSweep(oldPos, newPos);
        ShieldLookup bestLookup = null;
        BlockPos bestBlock = null;
        Vec3 bestHit = null;
        double bestFraction = Double.POSITIVE_INFINITY;
        boolean bestTerrainBacked = false;
        for (var entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(levelKey)) {
                continue;
            }
            ShieldState state = entry.getValue();
            // Reset for every shield in the dimension, so a skipped shield reports 0 probes for
            // this query.
            state.lastPhysicalBarrierQueryProbeCount = 0;
            if (sourceOwnerId != null && key.entityId().equals(sourceOwnerId)) {
                continue;
            }
            Entity barrierOwner = level.m_8791_(key.entityId());
            LivingEntity shieldOwner = resolvedShieldOwner(barrierOwner, state);
            LivingEntity actualSourceOwner = SummonOwnerRules.rulingActor(sourceOwner, level);
            LivingEntity actualShieldOwner = SummonOwnerRules.rulingActor(shieldOwner, level);
            // Same ruling actor, a target the source may not contest, or a shield that cannot
            // intercept after its refresh is skipped.
            if ((actualSourceOwner != null && actualShieldOwner != null
                    && actualSourceOwner.m_20148_().equals(actualShieldOwner.m_20148_()))
                    || !sourceMayContestPersonalShield(level, projectile, shieldOwner)
                    || !refreshDharmaBarrierForQuery(level, key, barrierOwner, state)) {
                continue;
            }

            // Buckets are probed in order of their lower contact bound; probing stops once no
            // remaining bucket can beat the best contact found so far.
            List<BarrierBucketCandidate> buckets = new ArrayList<>();
            for (long packedBucket : state.activeBarrierQueryBuckets) {
                AABB bucketBounds = physicalBarrierBucketBounds(packedBucket);
                if (!bucketBounds.m_82381_(queryBounds)) {
                    continue;
                }
                double lowerFraction = physicalVolumeContactFraction(
                        projectile, sweep, bucketBounds, inflation);
                if (Double.isFinite(lowerFraction)) {
                    buckets.add(new BarrierBucketCandidate(packedBucket, lowerFraction));
                }
            }
            buckets.sort(Comparator
                    .comparingDouble(BarrierBucketCandidate::lowerFraction)
                    .thenComparingLong(BarrierBucketCandidate::bucketKey));
            double ownerBestFraction = Double.POSITIVE_INFINITY;
            BlockPos ownerBestBlock = null;
            Vec3 ownerBestHit = null;
            boolean ownerBestTerrainBacked = false;
            int candidateBucketProbes = 0;
            for (BarrierBucketCandidate candidate : buckets) {
                // Pruning uses the best over all shields so far, so later shields probe only
                // buckets that could still win.
                double currentBest = Math.min(ownerBestFraction, bestFraction);
                if (candidate.lowerFraction() > currentBest + BARRIER_HIT_TIE_EPSILON) {
                    break;
                }
                candidateBucketProbes++;
                PhysicalBlockContact contact = firstBarrierBucketContact(
                        level, projectile, sweep, state, candidate.bucketKey(), inflation);
                if (contact == null) {
                    continue;
                }
                if (ownerBestHit == null || contact.fraction() < ownerBestFraction - BARRIER_HIT_TIE_EPSILON) {
                    ownerBestFraction = contact.fraction();
                    ownerBestBlock = contact.shellBlockPos();
                    ownerBestHit = contact.hitPos();
                    ownerBestTerrainBacked = contact.terrainBacked();
                    // A contact at the very start cannot be beaten, so probing this shield stops.
                    if (ownerBestFraction <= 1.0e-12) {
                        break;
                    }
                }
            }
            state.lastPhysicalBarrierQueryProbeCount = candidateBucketProbes;
            // A shield replaces the current best only when strictly earlier, or tied with a
            // smaller owner UUID.
            if (ownerBestHit != null && (ownerBestFraction < bestFraction - BARRIER_HIT_TIE_EPSILON
                    || (Math.abs(ownerBestFraction - bestFraction) <= BARRIER_HIT_TIE_EPSILON
                    && (bestLookup == null
                    || key.entityId().compareTo(bestLookup.key().entityId()) < 0)))) {
                bestFraction = ownerBestFraction;
                bestLookup = new ShieldLookup(key, state);
                bestBlock = ownerBestBlock;
                bestHit = ownerBestHit;
                bestTerrainBacked = ownerBestTerrainBacked;
            }
        }
        if (bestLookup != null && bestHit != null) {
            return new PersonalBarrierHit(
                    bestLookup.key().entityId(), bestBlock, bestHit, bestFraction, bestTerrainBacked);
        }
        return null;
    }

    /** Earliest contact with the barrier and terrain blocks of one bucket. */
    private static PhysicalBlockContact firstBarrierBucketContact(ServerLevel level,
            Entity projectile,
            ProjectileCountermeasureRules.PredictedSweep sweep,
            ShieldState state,
            long packedBucket,
            double inflation) {
        PhysicalBlockContact best = null;
        var physicalBlocks = state.placedBarrierBlocksByBucket.get(packedBucket);
        if (physicalBlocks != null) {
            for (BlockPos pos : physicalBlocks) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null) {
                    continue;
                }
                BlockState actual = chunk.m_8055_(pos);
                if (!actual.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    // A tracked cell that lost its barrier block is queued for urgent repair on
                    // dharma shells.
                    if (state.dharmaBarrierGeometry != null) {
                        queueDharmaRepair(state, pos, true);
                    }
                    // A replaced barrier still blocks, as terrain, unless it is now air.
                    if (actual.m_60795_()) {
                        continue;
                    }
                }
                PhysicalBlockContact contact = physicalBarrierBlockContact(
                        projectile, sweep, pos, inflation);
                // A contact against a cell now holding other material is reported as
                // terrain-backed.
                if (contact != null && !actual.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    contact = new PhysicalBlockContact(contact.shellBlockPos(),
                            contact.hitPos(), contact.fraction(), true);
                }
                if (contact != null && (best == null || contact.fraction() < best.fraction())) {
                    best = contact;
                }
            }
        }
        var terrainBlocks = state.dharmaTerrainContactBlocksByBucket.get(packedBucket);
        if (terrainBlocks != null) {
            for (BlockPos pos : terrainBlocks) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null) {
                    continue;
                }
                // A terrain contact that turned to air is queued for urgent repair and skipped.
                if (chunk.m_8055_(pos).m_60795_()) {
                    queueDharmaRepair(state, pos, true);
                    continue;
                }
                PhysicalBlockContact contact = physicalBarrierBlockContact(
                        projectile, sweep, pos, inflation);
                if (contact != null) {
                    contact = new PhysicalBlockContact(contact.shellBlockPos(), contact.hitPos(),
                            contact.fraction(), true);
                }
                if (contact != null && (best == null || contact.fraction() < best.fraction())) {
                    best = contact;
                }
            }
        }
        return best;
    }

    public static boolean consumePersonalBarrierHit(
            ServerLevel level, PersonalBarrierHit hit, float damageEquivalent) {
        // No attack source and no owner hint.
        return consumePersonalBarrierHit(level, hit, damageEquivalent, null);
    }

    public static boolean consumePersonalBarrierHit(
            ServerLevel level, PersonalBarrierHit hit, float damageEquivalent, Entity attackSource) {
        return consumePersonalBarrierHit(level, hit, damageEquivalent, attackSource, null);
    }

    /**
     * Charges a contact returned by the barrier queries: at least 1 damage, with a trigger
     * purchase allowed. The contact's cell, when present, becomes the ripple position. Returns
     * false for bad input or a shield no longer tracked.
     */
    public static boolean consumePersonalBarrierHit(
            ServerLevel level, PersonalBarrierHit hit, float damageEquivalent,
            Entity attackSource, LivingEntity projectileOwnerHint) {
        if (level == null || hit == null || !Float.isFinite(damageEquivalent)
                || damageEquivalent <= 0 || !finite(hit.hitPos())) {
            return false;
        }
        var key = new ShieldKey(level.m_46472_(), hit.shieldOwnerId());
        var state = SHIELDS.get(key);
        return state != null
                && consumePersonalBarrierHit(
                level,
                new ShieldLookup(key, state),
                null,
                hit.shellBlockPos(),
                hit.hitPos(),
                Math.max(1.0f, damageEquivalent),
                true,
                attackSource,
                projectileOwnerHint);
    }

    /**
     * Example: bucket (1, -1, 2) covers x 4 to 8, y -4 to 0 and z 8 to 12.
     */
    private static AABB physicalBarrierBucketBounds(long packedBucket) {
        BlockPos bucket = BlockPos.m_122022_(packedBucket);
        int minX = bucket.m_123341_() << PHYSICAL_BARRIER_BUCKET_SHIFT;
        int minY = bucket.m_123342_() << PHYSICAL_BARRIER_BUCKET_SHIFT;
        int minZ = bucket.m_123343_() << PHYSICAL_BARRIER_BUCKET_SHIFT;
        int size = 4;
        return new AABB(minX, minY, minZ, minX + size, minY + size, minZ + size);
    }

    /** Contact fraction of the sweep with one volume, or NaN when there is none. */
    private static double physicalVolumeContactFraction(Entity projectile,
                                                        ProjectileCountermeasureRules.PredictedSweep sweep,
                                                        AABB volume,
                                                        double inflation) {
        // A contact adapted by the countermeasure rules to this projectile's shape takes
        // precedence.
        ProjectileCountermeasureRules.AdaptedVolumeContact adapted =
                ProjectileCountermeasureRules.firstExternalVolumeContact(projectile, sweep,
                        Collections.singletonList(volume));
        if (adapted.adapted()) {
            return adapted.fraction();
        }
        // Otherwise intersect the swept center with the inflated volume.
        AABB expanded = volume.m_82400_(Math.max(0.0D, inflation));
        // A start already inside the grown box is a contact at fraction 0.
        Vec3 bounded = expanded.m_82390_(sweep.start()) ? sweep.start()
                : expanded.m_82371_(sweep.start(), sweep.end()).orElse(null);
        return bounded == null ? Double.NaN : segmentFraction(sweep.start(), sweep.end(), bounded);
    }

    private static PhysicalBlockContact physicalBarrierBlockContact(Entity projectile,
                                                                    ProjectileCountermeasureRules.PredictedSweep sweep,
                                                                    BlockPos pos,
                                                                    double inflation) {
        // The sweep fraction is kept but the reported point is clamped onto the unit cube of the
        // cell.
        AABB block = new AABB(pos);
        double fraction = physicalVolumeContactFraction(projectile, sweep, block, inflation);
        if (!Double.isFinite(fraction)) return null;
        // Keep the sweep fraction, but clamp the reported hit position onto the block itself.
        Vec3 carrierContact = sweep.start().m_165921_(sweep.end(), fraction);
        Vec3 actualSurface = new Vec3(
                Math.max(block.f_82288_, Math.min(block.f_82291_, carrierContact.f_82479_)),
                Math.max(block.f_82289_, Math.min(block.f_82292_, carrierContact.f_82480_)),
                Math.max(block.f_82290_, Math.min(block.f_82293_, carrierContact.f_82481_)));
        return new PhysicalBlockContact(pos.m_7949_(), actualSurface, fraction, false);
    }

    /** Projection parameter of a point along the segment, clamped to [0, 1]. */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        // Example: start (0, 0, 0), end (10, 0, 0) and point (4, 3, 0) give 0.4; a segment shorter
        // than 1e-6 gives 0.
        Vec3 delta = end.m_82546_(start);
        double lengthSqr = delta.m_82556_();
        if (lengthSqr <= 1.0e-12D) return 0.0D;
        return Math.max(0.0D, Math.min(1.0D,
                point.m_82546_(start).m_82526_(delta) / lengthSqr));
    }

    /** Whether solid terrain comes before the personal barrier contact; true when there is no contact. */
    private static boolean hardTerrainPrecedesPersonalContact(
            ServerLevel level, Entity projectile, Vec3 start, Vec3 end,
            PersonalBarrierHit personal, HitResult knownTerminalHit) {
        // No personal contact means nothing could be preceded, so terrain wins.
        if (personal == null) return true;
        return hardTerrainPrecedesContact(level, projectile, start, end,
                personal.fraction(), personal.shellBlockPos(), true, knownTerminalHit);
    }

    /**
     * Shields are keyed by dimension and entity UUID, so the same entity in two dimensions has two
     * separate states.
     */
            // A hit without a shell cell, never terrain-backed.



    public static boolean hardTerrainPrecedesProjectileBarrier(ServerLevel level, Entity projectile, Vec3 start,
                                                               Vec3 end, SectProtectionDomeHandler.BarrierHit barrier) {
        // Missing input reports that terrain does not come first.
        if (level == null || projectile == null || start == null || end == null || barrier == null) {
            return false;
        }
        return hardTerrainPrecedesBarrierContact(level, projectile, start, end, barrier, null);
    }

    /**
     * True when a known entity hit, or solid terrain, comes before the barrier contact along the
     * segment.
     */
    public static boolean terminalContactPrecedesProjectileBarrier(ServerLevel level, Entity projectile, Vec3 start,
                                                                   Vec3 end, SectProtectionDomeHandler.BarrierHit barrier,
                                                                   HitResult terminalHit) {
        if (level == null || projectile == null || start == null || end == null || barrier == null) {
            return false;
        }
        return entityTerminalPrecedesBarrier(start, end, barrier, terminalHit)
                || hardTerrainPrecedesBarrierContact(level, projectile, start, end, barrier, terminalHit);
    }

    private static boolean hardTerrainPrecedesBarrierContact(ServerLevel level, Entity projectile, Vec3 start, Vec3 end,
                                                             SectProtectionDomeHandler.BarrierHit barrier,
                                                             HitResult knownTerminalHit) {
        if (barrier == null) {
            return true;
        }
        PersonalBarrierHit personal = barrier.personalShieldHit();
        return hardTerrainPrecedesContact(level, projectile, start, end, barrier.fraction(),
                personal == null ? null : personal.shellBlockPos(), personal != null, knownTerminalHit);
    }

    /**
     * Clips start→end against colliders, preferring a known terminal block hit that lies earlier.
     * Solid terrain clearly before the barrier wins; clearly after loses. At a tie, the personal
     * shell's own cell or any personal barrier material is not counted as terrain, and sect
     * barrier material is never terrain for a sect dome.
     */
    private static boolean hardTerrainPrecedesContact(ServerLevel level, Entity projectile, Vec3 start, Vec3 end,
                                                      double barrierFraction, BlockPos authoritativePersonalCell,
                                                      boolean personalShield, HitResult knownTerminalHit) {
        HitResult solid = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, projectile));
        // A known terminal block hit wins when it lies closer along the segment than the clip result.
        if (knownTerminalHit instanceof BlockHitResult terminalBlock
                && (solid.m_6662_() != HitResult.Type.BLOCK
                || segmentFraction(start, end, knownTerminalHit.m_82450_())
                < segmentFraction(start, end, solid.m_82450_()))) {
            solid = terminalBlock;
        }
        if (solid.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockHitResult blockHit = (BlockHitResult) solid;
        BlockState state = level.m_8055_(blockHit.m_82425_());
        // Sect barrier blocks never block a sect dome contact, so the dome's own wall cannot hide
        // it.
        if (!personalShield && state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
            return false;
        }
        double solidFraction = segmentFraction(start, end, solid.m_82450_());
        // Fractions within 1e-7 of the barrier count as a tie and fall through to the checks
        // below.
        if (solidFraction < barrierFraction - 1.0E-7D) {
            return true;
        }
        if (solidFraction > barrierFraction + 1.0E-7D) {
            return false;
        }
        if (personalShield) {
            if (authoritativePersonalCell != null && authoritativePersonalCell.equals(blockHit.m_82425_())) {
                return false;
            }
            return !isPhysicalPersonalShieldBarrier(state);
        }
        return !state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get());
    }

    public static Set<BlockPos> activeBarrierBlocksForTest(LivingEntity entity) {
        // Client-side entities have no tracked shield.
        if (entity == null || entity.m_9236_().f_46443_) {
            return Set.of();
        }
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? Set.of() : new LinkedHashSet<>(state.placedBarrierBlocks);
    }

    public static Set<BlockPos> ordinaryBarrierBlocksForTest(LivingEntity entity) {
        if (entity == null) {
            return Set.of();
        }
        // Computes the ordinary sphere shell for the entity's current position without any shield
        // state.
        return Set.copyOf(computePersonalBarrierBlocks(entity));
    }

    public static int lastPhysicalBarrierQueryProbeCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.lastPhysicalBarrierQueryProbeCount;
    }

    public static PhysicalBarrierContactProbe physicalBarrierContactForGameTest(Entity projectile, Vec3 start,
                                                                                Vec3 end, BlockPos shellBlockPos) {
        if (projectile == null || start == null || end == null || shellBlockPos == null) {
            return null;
        }
        PhysicalBlockContact contact = physicalBarrierBlockContact(projectile,
                new ProjectileCountermeasureRules.PredictedSweep(start, end), shellBlockPos, 0.0D);
        return contact == null ? null
                : new PhysicalBarrierContactProbe(contact.shellBlockPos(), contact.hitPos(), contact.fraction());
    }

    public static int physicalBarrierBucketCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.activeBarrierQueryBuckets.size();
    }

    public static int maxObservedPhysicalBarrierBucketCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.maxObservedPhysicalBarrierBucketCount;
    }

    /**
     * Negative counts are refused. Otherwise that many positions, each in its own bucket, are
     * tested against the 2048-bucket destination budget.
     */
    public static boolean dharmaDestinationBucketBudgetAcceptsForGameTest(int distinctBucketCount) {
        if (distinctBucketCount < 0) {
            return false;
        }
        return dharmaDestinationFitsBucketBudget(
                distinctPhysicalBarrierBucketPositionsForGameTest(distinctBucketCount));
    }

    /**
     * Admits one new bucket per attempt into an isolated state, alternating placed and terrain
     * cells. With the 4096 cap, attempt 4097 is the first refused.
     */
    public static PhysicalBarrierBucketAdmissionProbe probeActiveBucketHardCapForGameTest(int distinctBucketAttempts) {
        int attempts = Math.max(0, distinctBucketAttempts);
        ShieldState isolated = new ShieldState();
        int accepted = 0;
        int firstRejectedAttempt = -1;
        for (int index = 0; index < attempts; index++) {
            BlockPos pos = distinctPhysicalBarrierBucketPositionForGameTest(index);
            boolean admitted = (index & 1) == 0
                    ? addPlacedBarrierBlock(isolated, pos)
                    : addDharmaTerrainContactBlock(isolated, pos);
            if (admitted) {
                accepted++;
            } else if (firstRejectedAttempt < 0) {
                firstRejectedAttempt = index + 1;
            }
        }
        return new PhysicalBarrierBucketAdmissionProbe(attempts, accepted,
                isolated.activeBarrierQueryBuckets.size(),
                isolated.maxObservedPhysicalBarrierBucketCount, firstRejectedAttempt);
    }

    public static DharmaRepairBudgetProbe probeDharmaRepairBudgetForGameTest() {
        ShieldState isolated = new ShieldState();
        // Same-tick reservations share one 32-probe budget; a new tick starts it again.
        int first = reserveDharmaRepairProbes(isolated, 17L, 37);
        int second = reserveDharmaRepairProbes(isolated, 17L, 32);
        int next = reserveDharmaRepairProbes(isolated, 18L, 32);
        return new DharmaRepairBudgetProbe(first, second, next);
    }

    public static boolean makeNextDharmaRepairTickDueForGameTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(entity));
        if (state == null) {
            return false;
        }
        // Setting the budget tick to the previous game tick makes the next reservation start with
        // a full budget.
        state.dharmaRepairBudgetTick = level.m_46467_() - 1L;
        state.lastDharmaRepairProbeCount = 0;
        return true;
    }

    private static Set<BlockPos> distinctPhysicalBarrierBucketPositionsForGameTest(int count) {
        Set<BlockPos> positions = new LinkedHashSet<>(count);
        for (int index = 0; index < count; index++) {
            positions.add(distinctPhysicalBarrierBucketPositionForGameTest(index));
        }
        return positions;
    }

    /**
     * x = 4 × index puts every index in a different bucket along the x axis.
     */
    private static BlockPos distinctPhysicalBarrierBucketPositionForGameTest(int index) {
        return new BlockPos(index << 2, 0, 0);
    }

    /**
     * Test seam that stages a deferred destination: it leases the owner, seeds committed cells
     * from current ones if none exist, rolls back old staging, then claims each destination cell.
     * Cells not committed become staging. Returns whether every claim succeeded.
     */
    public static boolean replaceDeferredDharmaStagingForGameTest(LivingEntity owner,
                                                                 Set<BlockPos> destinationClaims) {
        if (owner == null || destinationClaims == null
                || !(owner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey ownerKey = key(owner);
        ShieldState state = SHIELDS.get(ownerKey);
        if (state == null) {
            return false;
        }
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = owner;
        if (state.dharmaCommittedBarrierBlocks.isEmpty()) {
            state.dharmaCommittedBarrierBlocks.addAll(state.placedBarrierBlocks);
        }
        rollbackDharmaStaging(level, ownerKey, state);
        boolean complete = true;
        for (BlockPos pos : destinationClaims) {
            if (!claimPersonalBarrierBlock(level, ownerKey, state, pos, true)) {
                complete = false;
            } else if (!state.dharmaCommittedBarrierBlocks.contains(pos)) {
                state.dharmaStagingBarrierBlocks.add(pos.m_7949_());
            }
        }
        return complete;
    }

    public static Set<BlockPos> dharmaCommittedBarrierBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaCommittedBarrierBlocks);
    }

    public static Set<BlockPos> dharmaStagingBarrierBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaStagingBarrierBlocks);
    }

    public static Set<BlockPos> dharmaTerrainContactBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaTerrainContactBlocks);
    }

    public static Set<BlockPos> dharmaCommittedTerrainContactBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaCommittedTerrainContactBlocks);
    }

    public static Set<BlockPos> dharmaStagingTerrainContactBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaStagingTerrainContactBlocks);
    }

    public static long dharmaBarrierDesiredVisitCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0L : state.dharmaBarrierDesiredVisitCount;
    }

    public static int dharmaBarrierRepairQueueSizeForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.dharmaBarrierRepairQueue.size();
    }

    public static int lastDharmaRepairProbeCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.lastDharmaRepairProbeCount;
    }

    public static boolean advanceDharmaRepairBudgetForGameTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state == null) {
            return false;
        }
        state.dharmaRepairBudgetTick = Long.MIN_VALUE;
        state.dharmaRepairProbesUsedThisTick = 0;
        return true;
    }

    public static boolean isolateDharmaRepairForGameTest(LivingEntity entity, BlockPos pos) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state == null || pos == null || state.dharmaBarrierGeometry == null
                || !state.dharmaDesiredBarrierBlocks.contains(pos)) {
            return false;
        }
        state.dharmaBarrierRepairQueue.clear();
        state.dharmaBarrierRepairQueued.clear();
        queueDharmaRepair(state, pos, false);
        return true;
    }

    public static boolean dharmaBarrierRepairQueuedForTest(LivingEntity entity, BlockPos pos) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state != null && pos != null && state.dharmaBarrierRepairQueued.contains(pos);
    }

    public static void forceDharmaMovementRefreshDueForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state != null) {
            state.nextDharmaMovementRefreshTick = Long.MIN_VALUE;
        }
    }

    public static boolean dharmaBarrierNeedsRetryForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state != null && state.dharmaBarrierNeedsRetry;
    }

    public static Vec3 lastBarrierContactForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? null : state.lastBarrierContact;
    }

    public static int lastRippleRadiusForTest(LivingEntity entity) {
        RippleGate gate = currentRippleGateForTest(entity);
        return gate == null ? 0 : gate.radius;
    }

    public static int emittedRipplePacketsForTest(LivingEntity entity) {
        RippleGate gate = currentRippleGateForTest(entity);
        return gate == null ? 0 : gate.emittedPackets;
    }

    public static BlockPos lastRippleContactForTest(LivingEntity entity) {
        RippleGate gate = currentRippleGateForTest(entity);
        return gate == null ? null : gate.contact;
    }

    public static void resetRippleGateForTest(LivingEntity entity) {
        if (entity != null) {
            PERSONAL_RIPPLE_GATES.remove(key(entity));
        }
    }

    private static RippleGate currentRippleGateForTest(LivingEntity entity) {
        if (entity == null) {
            return null;
        }
        RippleGate gate = PERSONAL_RIPPLE_GATES.get(key(entity));
        return gate == null || gate.tick != entity.m_9236_().m_46467_() ? null : gate;
    }

    public static UUID barrierOwnerAtForGameTest(ServerLevel level, BlockPos pos, UUID excludedOwnerId) {
        if (level == null || pos == null) {
            return null;
        }
        ShieldLookup lookup = findPersonalShieldAt(level, pos, excludedOwnerId);
        return lookup == null ? null : lookup.key().entityId();
    }

    /**
     * Untracks the cell and queues it for chunk-load cleanup without touching the block, as if its
     * chunk were unloaded.
     */
    public static boolean releaseBarrierAsUnloadedForGameTest(LivingEntity owner, BlockPos pos) {
        if (owner == null || pos == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey ownerKey = key(owner);
        ShieldState state = SHIELDS.get(ownerKey);
        if (state == null || !removePlacedBarrierBlock(state, pos)) {
            return false;
        }
        enqueuePendingBarrierCleanup(level.m_46472_(), pos);
        return true;
    }

    public static int pendingBarrierCleanupCountForGameTest(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return 0;
        }
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.get(pendingCleanupKey(level.m_46472_(), pos));
        return pending == null ? 0 : pending.size();
    }

    public static boolean readyChunkWorkQueuedForGameTest(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        Set<Long> readyChunks = READY_CHUNK_WORK.get(level.m_46472_());
        return readyChunks != null && readyChunks.contains(ChunkPos.m_45589_(pos.m_123341_() >> 4,
                pos.m_123343_() >> 4));
    }

    /**
     * Refuses unloaded cells and cells without barrier material. Returns whether the verification
     * flag is clear after the call.
     */
    public static boolean normalizeLegacyBarrierVisibilityForGameTest(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46749_(pos)
                || !level.m_8055_(pos).m_60713_(
                ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            return false;
        }
        ensureBarrierVerificationVisibility(level, pos, false);
        return !level.m_8055_(pos).m_61143_(
                PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE);
    }

    public static int processPendingBarrierCleanupForGameTest(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) {
            return 0;
        }
        return processPendingBarrierCleanup(level, new ChunkPos(pos));
    }

    /**
     * Death-time entry point: dying targets are allowed through isBlockableAttack. A saved target
     * below 1 health is set to 1.
     */
    public static boolean tryLethalSaveFromDeath(LivingEntity target, DamageSource source) {
        boolean saved = target != null && source != null && isBlockableAttack(target, source, true)
                && tryLethalSave(target, source);
        if (saved && target.m_21223_() < 1.0F) {
            target.m_21153_(1.0F);
        }
        return saved;
    }

    public static int barrierBlockUpdateFlagsForTest() {
        // Notify clients (2) and skip neighbour shape updates (16).
        return BARRIER_BLOCK_FLAGS;
    }

    /**
     * Tracks an existing barrier block for the owner and arms a lease, so shieldStateCanIntercept
     * accepts the shield even with no value. Throws when the level is client-side or the cell
     * holds no barrier material.
     */
    public static void claimBarrierBlockForGameTest(LivingEntity owner, BlockPos pos) {
        if (owner == null || pos == null || !(owner.m_9236_() instanceof ServerLevel level)
                || !isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            throw new IllegalArgumentException("GameTest barrier claim requires a live owner and physical barrier");
        }
        ShieldState state = SHIELDS.computeIfAbsent(key(owner), ignored -> new ShieldState());
        addPlacedBarrierBlock(state, pos);
        state.gameTestOwnerLease = true;
        state.gameTestBarrierArmedLease = true;
        state.gameTestOwnerReference = owner;
    }

    public static BarrierUpdateResult lastBarrierUpdateForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return null;
        }
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? null : state.lastBarrierUpdate;
    }

    public static BarrierUpdateResult refreshBarrierForGameTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        ShieldKey shieldKey = key(entity);
        ShieldState state = SHIELDS.get(shieldKey);
        if (state == null) {
            return null;
        }
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = entity;
        // Leasing the owner keeps the shield through server-tick cleanup even when the entity is
        // not indexed.
        return updatePersonalBarrierBlocksAndLivingCollisions(level, shieldKey, entity, state);
    }


    public static boolean refreshBarrierForProjectileQueryForGameTest(LivingEntity target) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey key = key(target);
        ShieldState state = SHIELDS.get(key);
        return state != null && refreshDharmaBarrierForQuery(level, key, target, state);
    }

    public static boolean addBarrierUpdateListenerForGameTest(LivingEntity owner,
                                                             BarrierUpdateListener listener) {
        if (owner == null || listener == null || owner.m_9236_().f_46443_) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(owner));
        if (state == null) {
            return false;
        }
        if (!state.barrierUpdateListeners.contains(listener)) {
            state.barrierUpdateListeners.add(listener);
        }
        return true;
    }

    public static void removeBarrierUpdateListenerForGameTest(LivingEntity owner,
                                                             BarrierUpdateListener listener) {
        if (owner == null || listener == null || owner.m_9236_().f_46443_) {
            return;
        }
        ShieldState state = SHIELDS.get(key(owner));
        if (state != null) {
            state.barrierUpdateListeners.remove(listener);
        }
    }

    public static double shieldValueForTest(LivingEntity owner) {
        if (owner == null || owner.m_9236_().f_46443_) {
            return 0.0D;
        }
        ShieldState state = SHIELDS.get(key(owner));
        return state == null ? 0.0D : state.shieldValue;
    }

    public static boolean setShieldValueForGameTest(LivingEntity owner, double value) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest-only seam");
        }
        if (owner == null || owner.m_9236_().f_46443_ || !Double.isFinite(value)) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(owner));
        if (state == null) {
            return false;
        }
        // The value is clamped to [0, maximum].
        state.shieldValue = Math.max(0.0D, Math.min(value, maximumShieldValue(owner)));
        return true;
    }

    public static long shieldUpkeepTickForTest(LivingEntity owner) {
        if (owner == null || owner.m_9236_().f_46443_) {
            return Long.MIN_VALUE;
        }
        ShieldState state = SHIELDS.get(key(owner));
        return state == null ? Long.MIN_VALUE : state.lastUpkeepTick;
    }

    public static boolean hasPendingDharmaTransferForGameTest(UUID ownerId) {
        return ownerId != null && PENDING_DHARMA_SHIELD_TRANSFERS.containsKey(ownerId);
    }

    public static double shieldMaximumForTest(LivingEntity owner) {
        return maximumShieldValue(owner);
    }

    public static double shieldPerTriggerPaymentForTest() {
        return SHIELD_PER_PAYMENT;
    }

    /**
     * Fills an enabled dharma body's shield to its maximum, raises the shell, clears exit permits
     * and forces a status sync. Owners with no maximum are left alone.
     */
    public static void activateFilledDharmaShield(LivingEntity owner) {
        if (owner == null || !owner.m_6084_() || !(owner.m_9236_() instanceof ServerLevel level)
                || !DharmaBodyManifestationHandler.hasActiveState(owner) || !hasPersonalShieldEnabled(owner)) {
            return;
        }
        double maximum = maximumShieldValue(owner);
        if (maximum <= 0.0D) {
            return;
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        long now = level.m_46467_();
        state.shieldValue = maximum;
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        updatePersonalBarrierBlocks(level, key, owner, state);
        state.dharmaLivingEgressUntil.clear();
        syncShieldStatus(level, owner, state, true);
    }

    /**
     * Called when a manifestation starts or ends. Ending it drops any staged transfer; a dead or
     * disabled owner loses the shield; a newly active body gets a parked state; an empty shield is
     * parked or removed; otherwise the shell is updated and permits cleared.
     */
    public static void onDharmaBodyStateChanged(LivingEntity owner) {
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.get(key);
        boolean active = DharmaBodyManifestationHandler.hasActiveState(owner);
        if (!active) {
            PENDING_DHARMA_SHIELD_TRANSFERS.remove(owner.m_20148_());
        }
        if (!owner.m_6084_() || !hasPersonalShieldEnabled(owner)) {
            if (state != null) {
                removeShield(level, key, state);
            }
            return;
        }
        if (state == null) {
            if (active) {
                state = new ShieldState();
                state.lastUpkeepTick = level.m_46467_();
                state.lastOwnerObservedTick = level.m_46467_();
                SHIELDS.put(key, state);
                parkDepletedDharmaShield(level, key, owner, state);
            }
            return;
        }
        clampShieldValue(owner, state);
        if (state.shieldValue <= 0.0D) {
            if (active) {
                parkDepletedDharmaShield(level, key, owner, state);
            } else {
                removeShield(level, key, state);
            }
            return;
        }
        updatePersonalBarrierBlocks(level, key, owner, state);
        state.dharmaLivingEgressUntil.clear();
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
        syncShieldStatus(level, owner, state, true);
    }

    static double shieldValueForPresentation(LivingEntity owner) {
        if (owner == null || owner.m_9236_().f_46443_) {
            return 0.0D;
        }
        ShieldState state = SHIELDS.get(key(owner));
        // Clamped to [0, maximum], so a value left above a lowered maximum is never shown.
        return state == null ? 0.0D : Math.min(maximumShieldValue(owner),
                Math.max(0.0D, state.shieldValue));
    }

    static double shieldMaximumForPresentation(LivingEntity owner) {
        return maximumShieldValue(owner);
    }

    public static BarrierUpdateResult armOrdinaryShieldAndUpdateForGameTest(LivingEntity owner) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("armOrdinaryShieldAndUpdateForGameTest is gametest-only");
        }
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            throw new IllegalStateException("Server-side owner required");
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        long now = level.m_46467_();
        // At least 40 value, so the ordinary shell has something to guard.
        state.shieldValue = Math.max(state.shieldValue, 40.0D);
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = owner;
        return updatePersonalBarrierBlocks(level, key, owner, state);
    }

    public static void clearShieldForTest(LivingEntity owner) {
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(owner.m_20148_());
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.get(key);
        if (state != null) {
            removeShield(level, key, state);
        }
    }

    public static void clearLethalSaveCooldownForTest(LivingEntity owner) {
        if (owner != null) {
            LETHAL_SAVE_READY.remove(owner.m_20148_());
        }
    }

    /**
     * Removes every shield in the level and its pending cleanup, ready chunk work and staged
     * transfers.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        List<Map.Entry<ShieldKey, ShieldState>> entries = new ArrayList<>(SHIELDS.entrySet());
        for (Map.Entry<ShieldKey, ShieldState> entry : entries) {
            if (entry.getKey().dimension().equals(level.m_46472_())) {
                removeShield(level, entry.getKey(), entry.getValue());
            }
        }
        PENDING_BARRIER_CLEANUP.keySet().removeIf(key -> key.dimension().equals(level.m_46472_()));
        READY_CHUNK_WORK.remove(level.m_46472_());
        PENDING_DHARMA_SHIELD_TRANSFERS.entrySet().removeIf(entry ->
                entry.getValue().sourceDimension().equals(level.m_46472_()));
    }

    public static OwnerLookupCleanupResult simulateOwnerIndexMissForGameTest(LivingEntity owner) {
        if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return OwnerLookupCleanupResult.NO_SHIELD;
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.get(key);
        if (state == null) {
            return OwnerLookupCleanupResult.NO_SHIELD;
        }
        return cleanupUnindexedOwner(level, key, state, level.m_46467_());
    }

    /**
     * Finds the shield that tracks the cell and can intercept, excluding targetId. When several
     * claim the cell, the smallest owner UUID wins.
     */
    private static ShieldLookup findPersonalShieldAt(ServerLevel level, BlockPos pos, UUID targetId) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || targetId != null && targetId.equals(entry.getKey().entityId())
                    || !entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(entry.getKey().entityId());
            if (!shieldStateCanIntercept(indexedOwner, entry.getValue())) {
                continue;
            }
            if (selected == null
                    || entry.getKey().entityId().compareTo(selected.key().entityId()) < 0) {
                selected = new ShieldLookup(entry.getKey(), entry.getValue());
            }
        }
        return selected;
    }

    /**
     * Like the id variant, but skips shields on the attacker's own side and shields the attacker
     * may not contest.
     */
    private static ShieldLookup findPersonalShieldAt(ServerLevel level, BlockPos pos,
                                                    Entity attacker) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(dimension)
                    || !state.placedBarrierBlocks.contains(pos)
                    || sourceBelongsToShieldOwner(level, attacker, key, state)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
            if (!shieldStateCanIntercept(owner, state)
                    || !sourceMayContestPersonalShield(level, attacker, owner)) {
                continue;
            }
            if (selected == null
                    || key.entityId().compareTo(selected.key().entityId()) < 0) {
                selected = new ShieldLookup(key, state);
            }
        }
        return selected;
    }

    /**
     * Finds the shield whose terrain contact includes the cell. The chunk is read once on the
     * first match, and unloaded or air cells give null for every shield.
     */
    private static ShieldLookup findPersonalTerrainShieldAt(ServerLevel level, BlockPos pos,
                                                            Entity source) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        boolean chunkChecked = false;
        LevelChunk chunk = null;
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(dimension)
                    || !state.dharmaTerrainContactBlocks.contains(pos)) {
                continue;
            }
            if (!chunkChecked) {
                chunkChecked = true;
                chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null || chunk.m_8055_(pos).m_60795_()) {
                    return null;
                }
            }
            if (sourceBelongsToShieldOwner(level, source, key, state)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
            if (!shieldStateCanIntercept(owner, state)
                    || !sourceMayContestPersonalShield(level, source, owner)) {
                continue;
            }
            if (selected == null
                    || key.entityId().compareTo(selected.key().entityId()) < 0) {
                selected = new ShieldLookup(key, state);
            }
        }
        return selected;
    }

    /**
     * Entry point of start→end into the cell grown by margin, using the slab method; null when the
     * segment misses. Example: start (-1, 0.5, 0.5), end (3, 0.5, 0.5) against block (0, 0, 0)
     * enters at t = 0.25, at (0, 0.5, 0.5).
     */
    private static Vec3 segmentHitPoint(Vec3 start, Vec3 end, BlockPos block, double margin) {
        double minX = block.m_123341_() - margin;
        double minY = block.m_123342_() - margin;
        double minZ = block.m_123343_() - margin;
        double maxX = block.m_123341_() + 1.0D + margin;
        double maxY = block.m_123342_() + 1.0D + margin;
        double maxZ = block.m_123343_() + 1.0D + margin;
        Vec3 delta = end.m_82546_(start);
        double[] interval = new double[]{0.0D, 1.0D};
        if (!clipAxis(start.f_82479_, delta.f_82479_, minX, maxX, interval)) return null;
        if (!clipAxis(start.f_82480_, delta.f_82480_, minY, maxY, interval)) return null;
        if (!clipAxis(start.f_82481_, delta.f_82481_, minZ, maxZ, interval)) return null;
        double t = Math.max(0.0D, Math.min(1.0D, interval[0]));
        return start.m_82549_(delta.m_82490_(t));
    }

    // Narrows the segment parameter interval to the slab [min, max] on one axis.
    private static boolean clipAxis(double start, double delta, double min, double max,
                                   double[] interval) {
        // A segment parallel to this axis keeps the interval only when it starts inside the slab.
        if (Math.abs(delta) < 1.0E-7D) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        if (t1 > t2) {
            double temporary = t1;
            t1 = t2;
            t2 = temporary;
        }
        interval[0] = Math.max(interval[0], t1);
        interval[1] = Math.min(interval[1], t2);
        return interval[0] <= interval[1];
    }

    /**
     * Convenience forms fill in no target override, no impact block, no source and no attacker,
     * and allow a trigger purchase.
     */
    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     Vec3 contact, float charge, boolean projectileHit) {
        return consumePersonalBarrierHit(level, lookup, null, null, contact, charge, projectileHit);
    }

    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     LivingEntity targetOverride, BlockPos impactBlock,
                                                     Vec3 contact, float charge, boolean projectileHit) {
        return consumePersonalBarrierHit(level, lookup, targetOverride, impactBlock, contact, charge,
                projectileHit, null);
    }

    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     LivingEntity targetOverride, BlockPos impactBlock,
                                                     Vec3 contact, float charge, boolean projectileHit,
                                                     Entity providedSource) {
        return consumePersonalBarrierHit(level, lookup, targetOverride, impactBlock, contact, charge,
                projectileHit, providedSource, null);
    }

    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     LivingEntity targetOverride, BlockPos impactBlock,
                                                     Vec3 contact, float charge, boolean projectileHit,
                                                     Entity providedSource, LivingEntity actualAttacker) {
        return consumePersonalBarrierHit(level, lookup, targetOverride, impactBlock, contact, charge,
                projectileHit, providedSource, actualAttacker, true);
    }

    /**
     * Charges one contact to a shield. The owner is resolved, a non-dharma owner may buy value
     * with qi when allowed, min(charge, value) is taken off, any excess for a dharma body is
     * drained from qi, and a ripple, particles and sound follow. Returns true when the shield
     * engaged, even if it could not hold everything.
     */
    private static boolean consumePersonalBarrierHit(ServerLevel level, ShieldLookup lookup,
                                                     LivingEntity targetOverride, BlockPos impactBlock,
                                                     Vec3 contact, float charge, boolean projectileHit,
                                                     Entity providedSource, LivingEntity actualAttacker,
                                                     boolean allowPurchase) {
        if (level == null || lookup == null || !finite(contact)
                || !Float.isFinite(charge) || charge <= 0.0F) {
            return false;
        }
        LivingEntity target = targetOverride;
        // An override for another level or another id is ignored, and the owner is looked up by
        // the key's id, falling back to a test lease.
        if (target == null || target.m_9236_() != level
                || !lookup.key().entityId().equals(target.m_20148_())) {
            Entity indexedTarget = level.m_8791_(lookup.key().entityId());
            target = indexedTarget instanceof LivingEntity living
                    ? living
                    : lookup.state().gameTestOwnerLease
                    ? lookup.state().gameTestOwnerReference
                    : null;
        }
        // A missing, dead or disabled owner removes the shield.
        if (target == null || !target.m_6084_() || !hasPersonalShieldEnabled(target)) {
            removeShield(level, lookup.key(), lookup.state());
            return false;
        }
        clampShieldValue(target, lookup.state());
        boolean dharmaCast = DharmaBodyManifestationHandler.hasActiveState(target);
        // Outside a dharma body, each trigger may buy extra shield value with qi.
        boolean paidTrigger = allowPurchase && !dharmaCast
                && spendQi(target, TRIGGER_QI_COST);
        if (paidTrigger) {
            addShieldValue(target, lookup.state(), SHIELD_PER_PAYMENT);
        }
        // After any purchase, an empty shield cannot engage: a dharma body is parked, others
        // removed.
        if (lookup.state().shieldValue <= 0.0D) {
            if (dharmaCast) {
                parkDepletedDharmaShield(level, lookup.key(), target, lookup.state());
            } else {
                removeShield(level, lookup.key(), lookup.state());
            }
            return false;
        }
        long now = level.m_46467_();
        lookup.state().normal = personalHitDirection(lookup.state(), target, impactBlock, contact,
                providedSource);
        lookup.state().lastTouchedTick = now;
        lookup.state().lastOwnerObservedTick = now;
        if (lookup.state().lastUpkeepTick <= 0L) {
            lookup.state().lastUpkeepTick = now;
        }
        // The shell is refreshed before the charge, so the ripple below can snap to current cells.
        updatePersonalBarrierBlocksAndLivingCollisions(level, lookup.key(), target, lookup.state());
        // A purchasing charge is at least 1; repeat native charges pass purchase off and keep
        // their exact extra amount.
        float absorbedCharge = allowPurchase ? Math.max(1.0F, charge) : charge;
        double absorbedValue = Math.min(absorbedCharge, lookup.state().shieldValue);
        float absorbed = (float) absorbedValue;
        double beforeHit = lookup.state().shieldValue;
        lookup.state().shieldValue = Math.max(0.0D, lookup.state().shieldValue - absorbedValue);
        boolean depleted = beforeHit > 0.0D && lookup.state().shieldValue <= 0.0D;
        if (dharmaCast) {
            // Example: a charge of 50 against 30 value absorbs 30 and drains the remaining 20 from
            // qi, keeping the manifestation's reserved upkeep.
            float overflow = Math.max(0.0F, absorbedCharge - absorbed);
            if (overflow > 0.0F) {
                drainQiForDharmaShellOverflow(target, overflow);
            }
        }
        notifyNpcAttacker(target, providedSource, actualAttacker);
        offerPersonalShieldTrigger(target, providedSource, depleted);
        if (lookup.state().shieldValue > 0.0D) {
            syncShieldStatus(level, target, lookup.state(), true);
        }
        // A known impact cell is the ripple centre; otherwise it is resolved from the geometry
        // along the hit direction.
        Vec3 ripple = impactBlock == null
                ? resolvePersonalRippleContact(level, lookup.state(), target, lookup.state().normal)
                : Vec3.m_82512_(impactBlock);
        lookup.state().normal = personalRippleSurfaceNormal(lookup.state(), target,
                ripple, lookup.state().normal);
        lookup.state().lastBarrierContact = ripple;
        emitPersonalBarrierRipple(level, lookup.key(), ripple, lookup.state().normal, providedSource);
        spawnImpactParticles(target, lookup.state().normal, absorbed, false);
        playBlockSound(level, target, false);
        if (lookup.state().shieldValue <= 0.0D) {
            if (dharmaCast) {
                parkDepletedDharmaShield(level, lookup.key(), target, lookup.state());
            } else {
                removeShield(level, lookup.key(), lookup.state());
            }
        }
        return true;
    }

   /**
    * Damage already quoted and absorbed for one attack against one shield.
    */



   private static boolean nativeShieldContact(ServerLevel level, ShieldLookup lookup, BlockPos cell,
                                             Vec3 point, float amount, Entity source, Object attack) {
      // Non-finite or non-positive amounts charge nothing.
      if (lookup == null || !Float.isFinite(amount) || amount <= 0.0f) return false;
      NativeHitKey key = new NativeHitKey(lookup.key(), attack);
      NativeCharge previous = NATIVE_CHARGES.get(key);
      // A receipt older than 4 ticks is treated as a new attack.
      if (previous != null && level.m_46467_() - previous.tick > 4L) previous = null;
      float quoted = previous == null ? 0.0f : previous.quoted;
      float extra = Math.max(0.0f, amount - quoted);
      // Example: a first contact of 6 charges 6; a repeat of 6 within 4 ticks has extra 0 and
      // returns true without charging; a later 9 charges only 3 more.
      if (extra <= 0.0f) return true;
      NativeCharge receipt = previous == null ? new NativeCharge() : previous;
      receipt.tick = level.m_46467_();
      receipt.cell = cell.m_7949_();
      receipt.lookup = lookup;
      // At 8192 receipts, a new one evicts whichever key the map yields first.
      if (NATIVE_CHARGES.size() >= 8192 && previous == null) {
         NATIVE_CHARGES.remove(NATIVE_CHARGES.keySet().iterator().next());
      }
      NATIVE_CHARGES.put(key, receipt);
      LivingEntity owner = resolvedShieldOwner(level.m_8791_(lookup.key().entityId()), lookup.state());
      if (owner == null) return false;
      // Estimates how much value the shield could hold for this charge, including a first-contact
      // purchase, so the credit never exceeds it.
      double available = lookup.state().shieldValue;
      if (previous == null
            && !DharmaBodyManifestationHandler.hasActiveState(owner)
            && canSpendQi(owner, TRIGGER_QI_COST)) {
         available = Math.min(maximumShieldValue(owner), available + SHIELD_PER_PAYMENT);
      }
      // Only the first contact of an attack may buy value with qi.
      boolean consumed = consumePersonalBarrierHit(level, lookup, owner, cell, point, extra,
            true, source, null, previous == null);
      // Quoted keeps the largest amount consumed, so smaller repeats within the window never charge
      // again.
      if (consumed) receipt.quoted = Math.max(quoted, amount);
      if (consumed) receipt.absorbed += (float) Math.min(extra, available);
      return consumed;
   }

   /**
    * Projectile attacks are keyed by the projectile's UUID, so contacts and later damage from the
    * same projectile match; anything else uses the DamageSource object.
    */
   private static Object nativeAttackKey(DamageSource source) {
      return source.m_7640_() instanceof Projectile projectile ? projectile.m_20148_() : source;
   }

   /**
    * Returns the receipt for this attack on the owner's shield when it is from the last 4 ticks
    * and still has credit, else null.
    */
   private static NativeCharge nativeCredit(LivingEntity owner, DamageSource source) {
      Object attack = nativeAttackKey(source);
      NativeCharge charge = NATIVE_CHARGES.get(new NativeHitKey(key(owner), attack));
      return charge != null
            && owner.m_9236_().m_46467_() - charge.tick <= 4L
            && charge.absorbed > 0.0f ? charge : null;
   }

   /**
    * Whether the current shield value, plus one recharge top-up when qi allows,
    * covers the incoming damage.
    */
   private static boolean canCoverAfterTrigger(LivingEntity target, float incoming) {
      // Disabled shields and owners with no maximum never cover.
      if (incoming <= 0.0f || !hasPersonalShieldEnabled(target)) return false;
      double maximum = maximumShieldValue(target);
      if (maximum <= 0.0D) return false;
      ShieldState state = SHIELDS.get(key(target));
      double available = state == null ? 0.0D : Math.min(state.shieldValue, maximum);
      if (!DharmaBodyManifestationHandler.hasActiveState(target)
            && canSpendQi(target, TRIGGER_QI_COST)) {
         available = Math.min(maximum, available + SHIELD_PER_PAYMENT);
      }
      // Example: value 15 and maximum 100 with an affordable trigger give 35, which covers 30 but
      // not 40; 1e-4 of slack absorbs float rounding.
      return available + 1.0E-4D >= incoming;
   }

   /**
    * Maids need the spell enabled, castable and their spirit unlocked. Players and NPCs need the
    * spell (known or enabled) and no lock, unless a dharma manifestation is active; NPCs in soul
    * state never qualify. Beasts need the spell and no lock. Any other entity has no shield.
    */
   private static boolean hasPersonalShieldEnabled(LivingEntity entity) {
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      if (maid != null) {
         return maid.data().isSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD)
               && Spell.canCastFor(Spell.PERSONAL_SPIRIT_SHIELD, maid.data())
               && !SpiritLockHandler.isEntityLocked(entity);
      }
      if (entity instanceof ServerPlayer player) {
         CultivationData data = CultivationCapability.get(player).orElse(null);
         boolean dharmaActive = DharmaBodyManifestationHandler.hasActiveState(player);
         return data != null
               && (dharmaActive || (data.isSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD)
                     && !SpiritLockHandler.isEntityLocked(player)));
      }
      if (entity instanceof WanderingCultivatorEntity npc) {
         boolean dharmaActive = DharmaBodyManifestationHandler.hasActiveState(npc);
         return !npc.isNpcSoulState()
               && (dharmaActive || (NpcSpellCaster.knows(npc, Spell.PERSONAL_SPIRIT_SHIELD)
                     && !SpiritLockHandler.isEntityLocked(npc)));
      }
      if (entity instanceof BeastCombatant beast) {
         return beast.knowsSpell(Spell.PERSONAL_SPIRIT_SHIELD)
               && !SpiritLockHandler.isEntityLocked(beast.asEntity());
      }
      return false;
   }

   /** Empties a depleted shield and releases all of its barrier blocks in one navigation batch. */
   private static void parkDepletedDharmaShield(ServerLevel level, ShieldKey shieldKey,
                                                LivingEntity owner, ShieldState state) {
      try (PersonalBarrierBlockUpdates.NavigationBatch ignored = PersonalBarrierBlockUpdates.batch(level)) {
         parkDepletedDharmaShieldInBatch(level, shieldKey, owner, state);
      }
   }

   /**
    * Sets the value to 0, releases every placed cell and clears the dharma geometry while keeping
    * the state in SHIELDS. A COMMITTED result and a forced sync happen only when there was
    * coverage to lose.
    */
   private static void parkDepletedDharmaShieldInBatch(ServerLevel level, ShieldKey shieldKey,
                                                       LivingEntity owner, ShieldState state) {
      if (level == null || shieldKey == null || owner == null || state == null) return;
      state.shieldValue = 0.0D;
      Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
      boolean hadCoverage = state.dharmaBarrierGeometry != null
            || !previous.isEmpty()
            || !state.dharmaTerrainContactBlocks.isEmpty()
            || !state.dharmaDesiredBarrierBlocks.isEmpty();
      for (BlockPos pos : previous) releasePersonalBarrierBlock(level, shieldKey, state, pos);
      clearDharmaBarrierGeometry(state);
      state.personalBarrierSignature = null;
      state.personalBarrierDirty = true;
      state.personalBarrierAuditOrder.clear();
      state.personalBarrierAuditCursor = 0;
      state.lastBarrierContact = null;
      if (hadCoverage) {
         BarrierUpdateResult result = new BarrierUpdateResult(
               shieldKey.entityId(), ++state.barrierRevision,
               BarrierUpdateOutcome.COMMITTED, centerOf(owner),
               previous, Set.of(), Set.of(), Set.of(), previous);
         publishBarrierUpdate(state, result);
      }
      clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
      syncShieldStatus(level, owner, state, hadCoverage);
   }

   /**
    * False when the shield cannot intercept. A dharma owner's shell is updated first, so queries
    * test the current geometry.
    */
   private static boolean refreshDharmaBarrierForQuery(ServerLevel level, ShieldKey shieldKey,
                                                       Entity indexedOwner, ShieldState state) {
      LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
      if (!shieldStateCanIntercept(owner, state)) return false;
      if (DharmaBodyManifestationHandler.hasActiveState(owner)) {
         updatePersonalBarrierBlocksAndLivingCollisions(level, shieldKey, owner, state);
      }
      return true;
   }

   /**
    * The indexed entity when it is living, else the game test owner reference under a lease, else
    * null.
    */
   private static LivingEntity resolvedShieldOwner(Entity indexedOwner, ShieldState state) {
      return indexedOwner instanceof LivingEntity living
            ? living
            : state.gameTestOwnerLease ? state.gameTestOwnerReference : null;
   }

   /**
    * Needs a live owner. A test arming lease overrides the remaining checks; otherwise the shield
    * must be enabled and hold value.
    */
   private static boolean shieldStateCanIntercept(Entity indexedOwner, ShieldState state) {
      LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
      if (owner == null || !owner.m_6084_()) return false;
      if (state.gameTestBarrierArmedLease) return true;
      if (!hasPersonalShieldEnabled(owner)) return false;
      return state.shieldValue > 0.0D;
   }

   /**
    * Read-only check whether the barrier block at the given position belongs to
    * a shield that can still intercept.
    */
   public static boolean isPersonalBarrierArmed(Level level, BlockPos pos) {
      // True as soon as one shield in this dimension that tracks the cell can intercept.
      if (!(level instanceof ServerLevel serverLevel) || pos == null) return false;
      ResourceKey<Level> dimension = serverLevel.m_46472_();
      for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
         if (entry.getKey().dimension().equals(dimension)
               && entry.getValue().placedBarrierBlocks.contains(pos)) {
            Entity indexedOwner = serverLevel.m_8791_(entry.getKey().entityId());
            if (shieldStateCanIntercept(indexedOwner, entry.getValue())) return true;
         }
      }
      return false;
   }

   /**
    * Zero or negative costs are always affordable; entity kinds without qi never are.
    */
   private static boolean canSpendQi(LivingEntity entity, long cost) {
      if (cost <= 0L) return true;
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      if (maid != null) return maid.data().getCurrentQi() >= cost;
      if (entity instanceof ServerPlayer player) {
         return CultivationCapability.get(player)
               .map(data -> data.getCurrentQi() >= cost)
               .orElse(false);
      }
      if (entity instanceof WanderingCultivatorEntity npc) return npc.getCurrentQi() >= cost;
      if (entity instanceof BeastCombatant beast) return beast.getCurrentQi() >= cost;
      return false;
   }

   /**
    * Deducts qi and syncs maids and players to their clients. Beasts use tryConsumeQi with the
    * cost clamped to int. Returns false without spending when qi is short.
    */
   private static boolean spendQi(LivingEntity entity, long cost) {
      if (cost <= 0L) return true;
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      if (maid != null) {
         if (maid.data().getCurrentQi() < cost) return false;
         maid.data().setCurrentQi(maid.data().getCurrentQi() - cost);
         MaidCultivationAccess.sync(entity);
         return true;
      }
      if (entity instanceof ServerPlayer player) {
         CultivationData data = CultivationCapability.get(player).orElse(null);
         if (data == null || data.getCurrentQi() < cost) return false;
         data.setCurrentQi(data.getCurrentQi() - cost);
         CapabilityEvents.syncToClient(player);
         return true;
      }
      if (entity instanceof WanderingCultivatorEntity npc) {
         if (npc.getCurrentQi() < cost) return false;
         npc.deductQi(cost);
         return true;
      }
      if (entity instanceof BeastCombatant beast) {
         return beast.tryConsumeQi((int) Math.min(Integer.MAX_VALUE, cost));
      }
      return false;
   }

   /**
    * Current qi, never negative; 0 for entities without qi.
    */
   private static long currentQiOf(LivingEntity entity) {
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      if (maid != null) return Math.max(0L, maid.data().getCurrentQi());
      if (entity instanceof ServerPlayer player) {
         CultivationData data = CultivationCapability.get(player).orElse(null);
         return data == null ? 0L : Math.max(0L, data.getCurrentQi());
      }
      if (entity instanceof WanderingCultivatorEntity npc) {
         return Math.max(0L, npc.getCurrentQi());
      }
      if (entity instanceof BeastCombatant beast) {
         return Math.max(0L, beast.getCurrentQi());
      }
      return 0L;
   }

   private static void drainQiForDharmaShellOverflow(LivingEntity target, float overflow) {
      if (target == null || !Float.isFinite(overflow) || overflow <= 0.0F) return;
      // Example: overflow 2.3 costs 3 qi. With 10 qi and 8 reserved, only 2 is spent.
      long cost = (long) Math.ceil(overflow);
      long reserved = Math.max(0L, DharmaBodyManifestationHandler.reservedUpkeepQi(target));
      long available = Math.max(0L, currentQiOf(target) - reserved);
      long spend = Math.min(cost, available);
      if (spend > 0L) spendQi(target, spend);
   }

   /**
    * Recharge must be payable on top of the reserved dharma upkeep. Negative inputs and sums that
    * would overflow a long are refused.
    */
   private static boolean canPayShieldRecharge(LivingEntity entity, long rechargeCost) {
      long reservedDharmaUpkeep = DharmaBodyManifestationHandler.reservedUpkeepQi(entity);
      if (rechargeCost < 0L || reservedDharmaUpkeep < 0L
            || rechargeCost > Long.MAX_VALUE - reservedDharmaUpkeep) {
         return false;
      }
      return canSpendQi(entity, rechargeCost + reservedDharmaUpkeep);
   }

   /**
    * Maximum qi, never negative; 0 for entities without qi.
    */
   private static long maximumQi(LivingEntity entity) {
      MaidCultivationState maid = MaidCultivationAccess.find(entity);
      if (maid != null) return Math.max(0L, maid.data().getMaxQi());
      if (entity instanceof ServerPlayer player) {
         CultivationData data = CultivationCapability.get(player).orElse(null);
         return data == null ? 0L : Math.max(0L, data.getMaxQi());
      }
      if (entity instanceof WanderingCultivatorEntity npc) return Math.max(0L, npc.getMaxQi());
      if (entity instanceof BeastCombatant beast) return Math.max(0L, beast.getMaxQi());
      return 0L;
   }

   /**
    * The maximum equals maximum qi as a double, doubled during a manifestation. Example: 500 qi
    * gives 500, or 1000 with a dharma body; no qi gives 0.
    */
   private static double maximumShieldValue(LivingEntity entity) {
      long maximumQi = maximumQi(entity);
      if (maximumQi <= 0L) return 0.0D;
      double maximum = (double) maximumQi;
      // Keep the double bound from rounding above the long qi maximum.
      if (maximumQi == Long.MAX_VALUE || (long) maximum > maximumQi) {
         maximum = Math.nextDown(maximum);
      }
      if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
         // Doubling is capped at Double.MAX_VALUE so it cannot reach infinity.
         maximum = maximum >= 0.5D * Double.MAX_VALUE ? Double.MAX_VALUE : maximum * 2.0D;
      }
      return Math.max(0.0D, maximum);
   }

   /**
    * Clamps the value to [0, maximum] and reports whether it changed.
    */
   private static boolean clampShieldValue(LivingEntity entity, ShieldState state) {
      double before = state.shieldValue;
      state.shieldValue = Math.min(maximumShieldValue(entity), Math.max(0.0D, before));
      return Double.compare(before, state.shieldValue) != 0;
   }

   /**
    * Adds and clamps to [0, maximum], so a negative amount can lower the value but never below 0.
    */
   private static void addShieldValue(LivingEntity entity, ShieldState state, double amount) {
      double maximum = maximumShieldValue(entity);
      state.shieldValue = Math.min(maximum, Math.max(0.0D, state.shieldValue + amount));
   }

   private static boolean isBlockableAttack(LivingEntity target, DamageSource source) {
      return isBlockableAttack(target, source, false);
   }

   private static boolean isBlockableAttack(LivingEntity target, DamageSource source, boolean allowDying) {
      // Nothing is blocked on the client side, or for a target that is already dying unless the
      // death-time save asks.
      if (source == null || target == null || target.m_9236_().f_46443_ || (!allowDying && target.m_21224_())) return false;
      if (!LethalSaveDamageRules.canPrevent(source)) return false;
      if (isEnvironmentalDamage(source)) return false;
      // A target that m_6673_ reports as ignoring this source is not shielded.
      if (target.m_6673_(source)) return false;

      Entity direct = source.m_7640_();
      Entity attacker = source.m_7639_();
      // Self-inflicted damage is never blocked.
      if (direct == target || attacker == target) return false;

      // Melee counts only with a living attacker; projectiles and any other direct entity count; a
      // source without entities counts when it is mod spell damage or a preventable
      // non-environmental source.
      if (isMeleeAttack(source)) return attacker instanceof LivingEntity;
      if (direct instanceof Projectile) return true;
      if (direct != null && direct != target) return true;
      return SpellDamageSourceHelper.isModSpell(source)
            || (!isEnvironmentalDamage(source) && LethalSaveDamageRules.canPrevent(source));
   }

   /**
    * Whether the attacker behind the damage source may contest the target's shield.
    */
   private static boolean canContestPersonalShield(ServerLevel level, LivingEntity target, DamageSource source) {
      // The attacker is the source's causing entity when living, otherwise the combat owner of the
      // direct entity.
      if (level == null || target == null || source == null) return false;
      LivingEntity attacker = source.m_7639_() instanceof LivingEntity living
            ? living
            : combatOwnerOf(level, source.m_7640_());
      // An unresolved attacker may always contest the shield.
      if (attacker == null) return true;
      return canContestPersonalShield(level, target, attacker);
   }

   private static boolean canContestPersonalShield(ServerLevel level, LivingEntity target, LivingEntity attacker) {
      if (level == null || target == null || attacker == null) return false;
      // Compare the ruling actors, so summons and mounts count as their owners.
      LivingEntity actor = SummonOwnerRules.rulingActor(attacker, level);
      LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
      if (actor == null || victim == null) return false;
      // Same ruling actor, one's own creature or mount, or a soul-state pairing that ordinary
      // effects cannot touch may not contest; sect rules decide the rest.
      if (actor.m_20148_().equals(victim.m_20148_())
            || SummonOwnerRules.isOwnCreatureOrMount(actor, victim)
            || !SoulStateHandler.canOrdinaryAffect(actor, victim)) {
         return false;
      }
      return SectCombatHandler.canTargetOffensiveEffect(actor, victim);
   }

   /**
    * A null source may always contest; an unresolved attacker likewise.
    */
   private static boolean sourceMayContestPersonalShield(ServerLevel level, Entity source, LivingEntity shieldOwner) {
      if (level == null || shieldOwner == null) return false;
      if (source == null) return true;
      LivingEntity attacker = combatOwnerOf(level, source);
      // An unresolved attacker may always contest the shield.
      return attacker == null || canContestPersonalShield(level, shieldOwner, attacker);
   }

   /**
    * True for the two melee damage types checked here.
    */
   private static boolean isMeleeAttack(DamageSource source) {
      return source != null && (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_));
   }

   private static boolean isEnvironmentalDamage(DamageSource source) {
      // Mod spell damage is never treated as environmental.
      if (SpellDamageSourceHelper.isModSpell(source)) return false;
      return source.m_276093_(DamageTypes.f_268671_)
            || source.m_276093_(DamageTypes.f_268722_)
            || source.m_276093_(DamageTypes.f_268612_)
            || source.m_276093_(DamageTypes.f_268441_)
            || source.m_276093_(DamageTypes.f_268724_)
            || source.m_276093_(DamageTypes.f_286979_)
            || source.m_276093_(DamageTypes.f_268468_)
            || source.m_276093_(DamageTypes.f_268631_)
            || source.m_276093_(DamageTypes.f_268546_)
            || source.m_276093_(DamageTypes.f_268434_)
            || source.m_276093_(DamageTypes.f_268444_)
            || source.m_276093_(DamageTypes.f_268585_)
            || source.m_276093_(DamageTypes.f_268469_)
            || source.m_276093_(DamageTypes.f_268669_);
   }

   /**
    * Direction from the shield centre used for a hit: toward the known cell when given; else
    * toward the hit point when it is off the body centre; else toward the source's centre; else
    * away from the look direction.
    */
   private static Vec3 personalHitDirection(ShieldState state, LivingEntity target,
                                            BlockPos authoritativeShellBlock, Vec3 hitPos,
                                            Entity attackSource) {
      Vec3 shieldCenter = state.dharmaBarrierGeometry == null
            ? centerOf(target)
            : state.dharmaBarrierGeometry.envelopeCenter();
      if (authoritativeShellBlock != null) {
         return safeNormal(Vec3.m_82512_(authoritativeShellBlock).m_82546_(shieldCenter), target.m_20154_());
      }
      Vec3 bodyCenter = target.m_20191_().m_82399_();
      if (hitPos != null && hitPos.m_82546_(bodyCenter).m_82556_() > 1.0E-5D) {
         return safeNormal(hitPos.m_82546_(shieldCenter), target.m_20154_());
      }
      if (attackSource != null) {
         Vec3 sourceCenter = attackSource.m_20191_().m_82399_();
         Vec3 fromSource = sourceCenter.m_82546_(shieldCenter);
         if (fromSource.m_82556_() > 1.0E-5D) {
            return safeNormal(fromSource, target.m_20154_());
         }
      }
      return safeNormal(hitPos == null ? null : hitPos.m_82546_(shieldCenter),
            target.m_20154_().m_82490_(-1.0D));
   }

        // Defensive, immutable copies of every block set.



    private static Vec3 incomingNormal(LivingEntity target, DamageSource source) {
        // Points from the target's centre toward the direct entity's mid-height, else the
        // attacker's, else the source position; with no position, opposite the look direction.
        Vec3 targetCenter = centerOf(target);
        Vec3 sourcePos = null;
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();

        if (direct != null) {
            sourcePos = direct.m_20182_().m_82520_(0.0, direct.m_20206_() * 0.5, 0.0);
        } else if (attacker != null) {
            sourcePos = attacker.m_20182_().m_82520_(0.0, attacker.m_20206_() * 0.5, 0.0);
        } else if (source.m_7270_() != null) {
            sourcePos = source.m_7270_();
        }

        Vec3 normal = sourcePos == null
                ? target.m_20154_().m_82490_(-1.0)
                : sourcePos.m_82546_(targetCenter);
        return safeNormal(normal, target.m_20154_());
    }

    /**
     * Normalises the vector, falling back when its squared length is 1e-5 or less, and to +Z when
     * the fallback is degenerate too.
     */
    private static Vec3 safeNormal(Vec3 normal, Vec3 fallback) {
        Vec3 chosen = normal != null && normal.m_82556_() > 1.0e-5 ? normal : fallback;
        if (chosen == null || chosen.m_82556_() <= 1.0e-5) {
            chosen = new Vec3(0.0, 0.0, 1.0);
        }
        return chosen.m_82541_();
    }

    private static Vec3 centerOf(LivingEntity entity) {
        // Example: a 1.8-tall body has its centre 1.008 above its feet.
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.56, 0.0);
    }

    /**
     * Sends value and maximum, with the value clamped to the maximum, to the entity and its
     * trackers. A send happens when forced, when either changed by 0.5 or more, or when the 5-tick
     * (10 for difu reapers) heartbeat elapsed. A player's first status also triggers an overhead
     * vitals sync.
     */
    private static void syncShieldStatus(ServerLevel level, LivingEntity entity, ShieldState state, boolean force) {
        if (level == null || entity == null || state == null) {
            return;
        }
        long now = level.m_46467_();
        double sentShieldValue = Math.max(0.0, state.shieldValue);
        double sentShieldMaximum = maximumShieldValue(entity);
        sentShieldValue = Math.min(sentShieldValue, sentShieldMaximum);
        boolean shieldChanged = !(Math.abs(sentShieldValue - state.lastSyncedShieldValue) < STATUS_SYNC_MIN_DELTA
                && Math.abs(sentShieldMaximum - state.lastSyncedShieldMaximum) < STATUS_SYNC_MIN_DELTA);
        boolean difuReaper = entity instanceof WanderingCultivatorEntity npc && npc.isDifuReaper();
        int statusHeartbeatTicks = difuReaper ? DIFU_REAPER_STATUS_SYNC_INTERVAL_TICKS : STATUS_SYNC_INTERVAL_TICKS;
        if (!force && !shieldChanged && now - state.lastStatusSyncTick < statusHeartbeatTicks) {
            return;
        }
        boolean firstTrackedStatus = state.lastStatusSyncTick == Long.MIN_VALUE;
        state.lastStatusSyncTick = now;
        state.lastSyncedShieldValue = sentShieldValue;
        state.lastSyncedShieldMaximum = sentShieldMaximum;
        if (firstTrackedStatus && entity instanceof ServerPlayer player) {
            PlayerOverheadVitalsSyncHandler.syncToTracking(player, true);
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PersonalSpiritShieldStatusPacket(entity.m_19879_(), sentShieldValue, sentShieldMaximum));
    }

    /**
     * Sends zeros for value and maximum to clients; nothing is sent when the owner is not an
     * indexed living entity.
     */
    private static void syncShieldRemoved(ServerLevel level, ShieldKey key) {
        Entity entity = level.m_8791_(key.entityId());
        if (entity instanceof LivingEntity living) {
            ModNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> living),
                    new PersonalSpiritShieldStatusPacket(living.m_19879_(), 0.0, 0.0));
        }
    }

    /**
     * Base damage by type, with the first match winning, so the specific mod fireballs are tested
     * before the generic Fireball; then scaled for generic projectiles.
     */
    private static float estimateProjectileDamage(Projectile projectile) {
        float baseDamage;
        if (projectile instanceof ThrownTrident) {
            baseDamage = 8.0F;
        } else if (projectile instanceof AbstractArrow arrow) {
            baseDamage = Math.max(1.0F, (float) arrow.m_36789_());
        } else if (projectile instanceof TeldavoFireballEntity fireball) {
            baseDamage = Math.max(1.0F, fireball.getExtraDamage());
        } else if (projectile instanceof GreatFireballEntity greatFireball) {
            baseDamage = Math.max(1.0F, greatFireball.computedExtraDamage());
        } else if (projectile instanceof Fireball) {
            baseDamage = 12.0F;
        } else if (projectile instanceof StoneBulletEntity stone) {
            baseDamage = stone.getDamage();
        } else if (projectile instanceof MossSeedEntity seed) {
            baseDamage = seed.getDamage();
        } else if (projectile instanceof KunlunSacredTreeSeedEntity) {
            baseDamage = 1.0F;
        } else {
            baseDamage = 6.0F;
        }
        return ProjectileReflectionSupport.scaleGenericDamage(projectile, baseDamage);
    }

    /**
     * Charge for a projectile reaching a personal shell. An arrow flagged by m_36792_ rolls speed
     * × damage plus a random bonus below base / 2 + 2; example: speed 3 and damage 2 give 6 plus 0
     * to 4. Otherwise known impact damage, then 5 for small and 6 for large fireballs, else 1.
     */
    private static float personalSweepDamage(Projectile projectile, LivingEntity shieldOwner) {
        if (projectile instanceof AbstractArrow arrow && arrow.m_36792_()) {
            double estimate = arrow.m_20184_().m_82553_() * arrow.m_36789_();
            if (Double.isFinite(estimate) && estimate > 0.0) {
                long rolledBase = (long) Math.ceil(Math.min(estimate, Integer.MAX_VALUE));
                rolledBase += (long) arrow.m_9236_().m_213780_().m_188503_((int) Math.min(Integer.MAX_VALUE, rolledBase / 2L + 2L));
                return ProjectileReflectionSupport.scaleGenericDamage(projectile, Math.max(1L, rolledBase));
            }
        }
        float knownImpactDamage = knownEntityImpactDamage(projectile, shieldOwner);
        if (knownImpactDamage > 0.0F) {
            return knownImpactDamage;
        }
        if (projectile instanceof SmallFireball) {
            return 5.0F;
        }
        if (projectile instanceof LargeFireball) {
            return 6.0F;
        }
        return 1.0F;
    }

    private static float knownEntityImpactDamage(Projectile projectile, LivingEntity target) {
        float baseDamage;
        if (projectile instanceof ThrownTrident) {
            baseDamage = 8.0F;
        } else if (projectile instanceof AbstractArrow arrow) {
            // Example: speed 2.5 and damage 2 give ceil(5) = 5; with m_36792_ set, 5 + 5 / 2 + 1 =
            // 8.
            double legacySpeed = arrow.m_20184_().m_82553_();
            double area = legacySpeed * arrow.m_36789_();
            if (!Double.isFinite(area) || area <= 0.0) {
                return 0.0F;
            }
            long base = (long) Math.ceil(Math.min(area, Integer.MAX_VALUE));
            if (arrow.m_36792_()) {
                base += base / 2L + 1L;
            }
            baseDamage = Math.max(1L, base);
        } else if (projectile instanceof StoneBulletEntity stone) {
            // Stone bullets may deal owner-specific damage, which is why the shield owner is
            // passed in.
            baseDamage = stone.damageAgainst(target);
        } else if (projectile instanceof MossSeedEntity seed) {
            baseDamage = seed.getDamage();
        } else if (projectile instanceof KunlunSacredTreeSeedEntity) {
            baseDamage = 1.0F;
        } else {
            return 0.0F;
        }
        // Unknown types and non-positive or non-finite damage give 0, so the caller's fallbacks
        // apply.
        if (!Float.isFinite(baseDamage) || baseDamage <= 0.0F) {
            return 0.0F;
        }
        return ProjectileReflectionSupport.scaleGenericDamage(projectile, baseDamage);
    }

    private static void spawnImpactParticles(LivingEntity target, Vec3 normal, float intensity, boolean melee) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = centerOf(target);
        // Particles appear in front of the centre along the normal. Example: width 0.6 puts them
        // 0.94 out.
        Vec3 shieldCenter = center.m_82549_(normal.m_82490_(target.m_20205_() * 0.65 + 0.55));
        // Example: intensity 20 gives 12 + ceil(7.0) = 19 dust; the count never exceeds 48.
        int dustCount = Math.min(48, 12 + (int) Math.ceil(intensity * 0.35F));
        level.m_8767_(WHITE_DUST,
                shieldCenter.f_82479_, shieldCenter.f_82480_, shieldCenter.f_82481_,
                dustCount, 0.28, 0.38, 0.28, 0.02);
        level.m_8767_(ParticleTypes.f_123810_,
                shieldCenter.f_82479_, shieldCenter.f_82480_, shieldCenter.f_82481_,
                melee ? 12 : 7, 0.24, 0.28, 0.24, 0.025);
    }

    /**
     * Pushes live nearby living entities away from the owner. Example: at distance 2.25 the
     * falloff is 0.5, so the push is 0.75 + 0.675 = 1.425 horizontally and 0.28 + 0.19 = 0.47 up.
     * Distance is floored at 0.35, and entities immune to forced movement are skipped.
     */
    private static void applyMeleeShockwave(LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        Vec3 center = centerOf(target);
        AABB area = target.m_20191_().m_82400_(MELEE_SHOCKWAVE_RADIUS);
        for (LivingEntity nearby : level.m_6443_(
                LivingEntity.class,
                area,
                entity -> entity != target && entity.m_6084_() && !entity.m_5833_())) {
            double distance = Math.max(0.35, nearby.m_20182_().m_82554_(target.m_20182_()));
            // The box grown by 4.5 reaches further in its corners, so entities beyond the true
            // radius are filtered here.
            if (distance > MELEE_SHOCKWAVE_RADIUS) {
                continue;
            }
            Vec3 away = nearby.m_20182_().m_82546_(target.m_20182_());
            if (away.m_82556_() < 1.0e-5) {
                away = target.m_20154_();
            }
            away = away.m_82541_();
            double falloff = 1.0 - Math.min(1.0, distance / MELEE_SHOCKWAVE_RADIUS);
            double strength = MELEE_SHOCKWAVE_BASE_STRENGTH + falloff * 1.35;
            if (DharmaBodyControlImmunityHandler.isImmune(
                    nearby, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, target)) {
                continue;
            }
            nearby.m_5997_(away.f_82479_ * strength, 0.28 + falloff * 0.38, away.f_82481_ * strength);
            nearby.f_19864_ = true;
            nearby.f_19812_ = true;
        }
        level.m_8767_(WHITE_DUST, center.f_82479_, center.f_82480_, center.f_82481_,
                72, 0.75, 0.55, 0.75, 0.09);
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_,
                20, 0.55, 0.35, 0.55, 0.06);
    }

    /**
     * Melee and ranged blocks use different sounds, volumes and pitches; players use the player
     * sound category and everything else the hostile one.
     */
    private static void playBlockSound(ServerLevel level, LivingEntity target, boolean melee) {
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                target.m_20189_(),
                melee ? SoundEvents.f_144243_ : SoundEvents.f_11985_,
                target instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                melee ? 0.72F : 0.48F, melee ? 1.3F : 1.85F);
    }

    private static void notifyNpcAttacker(LivingEntity target, Entity attacker) {
        notifyNpcAttacker(target, attacker, null);
    }

    /**
     * Beasts are told about the shielded hit even when no attacker resolves, falling back to the
     * raw entity. NPC cultivators react only to a resolved attacker other than themselves.
     */
    private static void notifyNpcAttacker(
            LivingEntity target, Entity attacker, LivingEntity fallbackAttacker) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity actor = CombatAttackerResolver.resolve(level, attacker);
        if (actor == null) {
            actor = CombatAttackerResolver.resolve(level, fallbackAttacker);
        }
        if (target instanceof BeastCombatant beast) {
            beast.notifyShieldedHit(actor == null ? attacker : actor);
        } else if (target instanceof WanderingCultivatorEntity npc && actor != null && actor != npc) {
            SectCombatHandler.handleVerifiedNpcAttack(npc, actor, false);
        }
    }

    /**
     * Cooldowns whose ready time has come are removed.
     */
    private static void pruneExpiredLethalSaveCooldowns(long now) {
        LETHAL_SAVE_READY.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private static ShieldKey key(LivingEntity entity) {
        return new ShieldKey(entity.m_9236_().m_46472_(), entity.m_20148_());
    }

    /**
     * An owner missing from the index keeps its shield for 40 ticks after it was last seen.
     * Example: seen at 100 and checked at 140 keeps it; checked at 141 removes it. A state never
     * observed (-1) is removed at once.
     */
    private static OwnerLookupCleanupResult cleanupUnindexedOwner(
            ServerLevel level, ShieldKey key, ShieldState state, long now) {
        long lastObserved = state.lastOwnerObservedTick;
        if (lastObserved >= 0L && now - lastObserved <= 40L) {
            return OwnerLookupCleanupResult.RETAINED_RECENT;
        }
        removeShield(level, key, state);
        return OwnerLookupCleanupResult.REMOVED_STALE;
    }

    /**
     * Null or empty input gives the shared empty set; otherwise an unmodifiable copy that keeps
     * insertion order.
     */
    private static Set<BlockPos> immutableBlockSet(Set<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return Set.of();
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(positions));
    }

    /**
     * Stores the result as the latest, then notifies a copy of the listener list.
     */
    private static void publishBarrierUpdate(ShieldState state, BarrierUpdateResult result) {
        state.lastBarrierUpdate = result;
        for (BarrierUpdateListener listener : List.copyOf(state.barrierUpdateListeners)) {
            listener.onBarrierUpdated(result);
        }
    }

    /**
     * Mutable state of one shield, reached through SHIELDS. Each placed or terrain cell appears in
     * its set, in the by-bucket and by-chunk maps, and its bucket in activeBarrierQueryBuckets;
     * the add and remove helpers keep these in step.
     */
    private static final class ShieldState {
        /**
         * Current shield value, kept within [0, maximum] by clampShieldValue and addShieldValue.
         */
        private double shieldValue;
        /**
         * Last hit direction, replaced by the ripple's surface normal after each hit.
         */
        private Vec3 normal = new Vec3(0.0, 0.0, 1.0);
        /**
         * Start of the current 20-tick recharge step; 0 or less means unset.
         */
        private long lastUpkeepTick;
        private long lastTouchedTick;
        /**
         * -1 means the owner was never seen, so cleanupUnindexedOwner grants no grace.
         */
        private long lastOwnerObservedTick = -1L;
        private long lastStatusSyncTick = Long.MIN_VALUE;
        /**
         * -1 differs from any value that can be sent, so the first sync always counts as a change.
         */
        private double lastSyncedShieldValue = -1.0;
        private double lastSyncedShieldMaximum = -1.0;
        /**
         * Bumped for every published result, including removal.
         */
        private long barrierRevision;
        private BarrierUpdateResult lastBarrierUpdate;
        /**
         * The ordinary shell's last inputs, and a rotating list of cells the audit checks 8 at a
         * time.
         */
        private PersonalBarrierSignature personalBarrierSignature;
        private boolean personalBarrierDirty = true;
        private final List<BlockPos> personalBarrierAuditOrder = new ArrayList<>();
        private int personalBarrierAuditCursor;
        /**
         * Test leases: the first keeps the shield and supplies the owner when it is not indexed;
         * the second also arms it without value.
         */
        private boolean gameTestOwnerLease;
        private boolean gameTestBarrierArmedLease;
        private LivingEntity gameTestOwnerReference;
        /**
         * The geometry key in use, and a key refused for exceeding the budget so it is not
         * measured again.
         */
        private DharmaBodyProtectionGeometry.GeometryKey dharmaGeometryKey;
        private DharmaBodyProtectionGeometry.GeometryKey dharmaRejectedGeometryKey;
        private DharmaBodyProtectionGeometry dharmaBarrierGeometry;
        private long nextDharmaIntruderSweepTick = Long.MIN_VALUE;
        /**
         * Entity id to the game time until which it may leave this shell.
         */
        private final Map<UUID, Long> dharmaLivingEgressUntil = new HashMap<>();
        private Set<BlockPos> dharmaDesiredBarrierBlocks = Set.of();
        /**
         * Running incremental move, or null; while set, other dharma updates return the last
         * result.
         */
        private DharmaMovingWork dharmaMovingWork;
        /**
         * A reconcile pending for this shell; set by local repairs once all deferred cells are
         * resolved.
         */
        private boolean dharmaBarrierNeedsRetry;
        private long nextDharmaBarrierRetryTick = Long.MIN_VALUE;
        private long nextDharmaMovementRefreshTick = Long.MIN_VALUE;
        private long dharmaBarrierDesiredVisitCount;
        /**
         * FIFO of cells to re-check, with a set mirroring its contents to avoid duplicates; urgent
         * cells go to the front.
         */
        private final ArrayDeque<BlockPos> dharmaBarrierRepairQueue = new ArrayDeque<>();
        private final Set<BlockPos> dharmaBarrierRepairQueued = new LinkedHashSet<>();
        /**
         * Cells waiting for their chunk to load, keyed by packed chunk position.
         */
        private final Map<Long, Set<BlockPos>> dharmaDeferredBarrierBlocksByChunk = new HashMap<>();
        /**
         * Destination cells that could not yet be covered; once empty, a deferred update is
         * retried.
         */
        private final Set<BlockPos> dharmaDeferredTransactionBlocks = new LinkedHashSet<>();
        private Vec3 lastBarrierContact;
        private int lastPhysicalBarrierQueryProbeCount;
        private int lastDharmaRepairProbeCount;
        /**
         * Game tick and probes used in it for the 32-probe repair budget.
         */
        private long dharmaRepairBudgetTick = Long.MIN_VALUE;
        private int dharmaRepairProbesUsedThisTick;
        private int maxObservedPhysicalBarrierBucketCount;
        /**
         * Committed cells are the shell's accepted coverage; staging cells were added by a
         * deferred update and can be rolled back.
         */
        private final Set<BlockPos> dharmaCommittedBarrierBlocks = new LinkedHashSet<>();
        private final Set<BlockPos> dharmaStagingBarrierBlocks = new LinkedHashSet<>();
        private final Set<BlockPos> dharmaTerrainContactBlocks = new LinkedHashSet<>();
        private final Set<BlockPos> dharmaCommittedTerrainContactBlocks = new LinkedHashSet<>();
        private final Set<BlockPos> dharmaStagingTerrainContactBlocks = new LinkedHashSet<>();
        private final Map<Long, Set<BlockPos>> dharmaTerrainContactBlocksByBucket = new HashMap<>();
        private final Map<Long, Set<BlockPos>> dharmaTerrainContactBlocksByChunk = new HashMap<>();
        private final Set<BlockPos> placedBarrierBlocks = new LinkedHashSet<>();
        private final Map<Long, Set<BlockPos>> placedBarrierBlocksByBucket = new HashMap<>();
        private final Map<Long, Set<BlockPos>> placedBarrierBlocksByChunk = new HashMap<>();
        /**
         * Every bucket holding a placed or terrain cell; admission is refused when a new bucket
         * would exceed 4096.
         */
        private final Set<Long> activeBarrierQueryBuckets = new LinkedHashSet<>();
        private final List<BarrierUpdateListener> barrierUpdateListeners = new ArrayList<>();
    }


    // ==================== Barrier Placement & Lifecycle ====================

    private static void rollbackDharmaStaging(ServerLevel level, ShieldKey key, ShieldState state) {
        // Release staged barrier blocks that were never committed.
        Set<BlockPos> staging = new LinkedHashSet<>(state.dharmaStagingBarrierBlocks);
        // Staging is emptied before releasing, so release calls do not see these cells as staging.
        state.dharmaStagingBarrierBlocks.clear();
        for (BlockPos pos : staging) {
            // Committed cells stay, even when they were also listed as staging.
            if (!state.dharmaCommittedBarrierBlocks.contains(pos)) {
                releasePersonalBarrierBlock(level, key, state, pos);
            }
        }
        // Drop staged terrain contacts that were never committed.
        Set<BlockPos> terrainStaging = new LinkedHashSet<>(state.dharmaStagingTerrainContactBlocks);
        state.dharmaStagingTerrainContactBlocks.clear();
        for (BlockPos pos : terrainStaging) {
            if (!state.dharmaCommittedTerrainContactBlocks.contains(pos)) {
                removeDharmaTerrainContactBlock(state, pos);
            }
        }
    }

    /**
     * Drops queued, deferred-by-chunk and unresolved repairs; tracked cells are not touched.
     */
    private static void clearDharmaRepairQueues(ShieldState state) {
        state.dharmaBarrierRepairQueue.clear();
        state.dharmaBarrierRepairQueued.clear();
        state.dharmaDeferredBarrierBlocksByChunk.clear();
        state.dharmaDeferredTransactionBlocks.clear();
    }

    /**
     * Queues a cell once. An urgent request for a cell already queued moves it to the front; a
     * non-urgent one leaves it where it is.
     */
    private static void queueDharmaRepair(ShieldState state, BlockPos pos, boolean urgent) {
        BlockPos immutable = pos.m_7949_();
        if (!state.dharmaBarrierRepairQueued.add(immutable)) {
            if (urgent && state.dharmaBarrierRepairQueue.remove(immutable)) {
                state.dharmaBarrierRepairQueue.addFirst(immutable);
            }
            return;
        }
        if (urgent) {
            state.dharmaBarrierRepairQueue.addFirst(immutable);
        } else {
            state.dharmaBarrierRepairQueue.addLast(immutable);
        }
    }

    /**
     * Holds the cell until drainReadyChunkWork activates its chunk, which queues it again as
     * urgent.
     */
    private static void deferDharmaRepairUntilChunkLoad(ShieldState state, BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        long chunkKey = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        state.dharmaDeferredBarrierBlocksByChunk.computeIfAbsent(chunkKey, ignored -> new LinkedHashSet<>())
                .add(immutable);
    }

    /**
     * Spends up to this tick's remaining 32 probes on the repair queue. Each cell is dropped when
     * unwanted or outside the world, deferred when unloaded, adopted when it holds barrier
     * material, recorded as terrain when solid, and claimed when air; cells that fail are queued
     * again.
     */
    private static void processDharmaLocalRepairs(ServerLevel level, ShieldKey key, ShieldState state) {
        int probes = 0;
        int passBudget = reserveDharmaRepairProbes(state, level.m_46467_(), state.dharmaBarrierRepairQueue.size());
        while (probes < passBudget && !state.dharmaBarrierRepairQueue.isEmpty()) {
            BlockPos pos = state.dharmaBarrierRepairQueue.removeFirst();
            state.dharmaBarrierRepairQueued.remove(pos);
            probes++;

            // Unwanted means in none of the desired, committed barrier or committed terrain sets.
            if (!state.dharmaDesiredBarrierBlocks.contains(pos)
                    && !state.dharmaCommittedBarrierBlocks.contains(pos)
                    && !state.dharmaCommittedTerrainContactBlocks.contains(pos)
                    || level.m_151570_(pos)
                    || !level.m_6857_().m_61937_(pos)) {
                // Unwanted positions, or ones outside the build height or world border, leave all tracking.
                removePlacedBarrierBlock(state, pos);
                removeDharmaTerrainContactBlock(state, pos);
                removeDharmaGenerationMembership(state, pos);
                state.dharmaDeferredTransactionBlocks.remove(pos);
                continue;
            }

            LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (chunk == null) {
                deferDharmaRepairUntilChunkLoad(state, pos);
                continue;
            }
            BlockState current = chunk.m_8055_(pos);
            boolean committed = isCommittedDharmaCoverage(state, pos);
            boolean staging = isStagingDharmaCoverage(state, pos);
            if (current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                // Adoption can fail only on the bucket cap, in which case the cell is retried
                // later.
                if (addPlacedBarrierBlock(state, pos)) {
                    ensureBarrierVerificationVisibility(level, pos, true);
                    removeDharmaTerrainContactBlock(state, pos);
                    recordDharmaRepairBacking(state, pos, true, committed, staging);
                    state.dharmaDeferredTransactionBlocks.remove(pos);
                } else {
                    queueDharmaRepair(state, pos, false);
                }
                continue;
            }

            removePlacedBarrierBlock(state, pos);
            if (!current.m_60795_()) {
                if (addDharmaTerrainContactBlock(state, pos)) {
                    recordDharmaRepairBacking(state, pos, false, committed, staging);
                    state.dharmaDeferredTransactionBlocks.remove(pos);
                }
                // Keep probing: the blocking terrain may turn into air later.
                queueDharmaRepair(state, pos, false);
                continue;
            }
            // Air is claimed with a new barrier block; failure is retried later.
            if (claimPersonalBarrierBlock(level, key, state, pos, true)) {
                removeDharmaTerrainContactBlock(state, pos);
                recordDharmaRepairBacking(state, pos, true, committed, staging);
                state.dharmaDeferredTransactionBlocks.remove(pos);
            } else {
                queueDharmaRepair(state, pos, false);
            }
        }
        state.lastDharmaRepairProbeCount = probes;
        if (state.dharmaDeferredTransactionBlocks.isEmpty()
                && state.lastBarrierUpdate != null
                && state.lastBarrierUpdate.outcome() == BarrierUpdateOutcome.DEFERRED) {
            // Every deferred block is resolved, so the deferred update can be retried.
            state.dharmaBarrierNeedsRetry = true;
        }
    }

    /**
     * Grants min(requested, 32 − used this tick), never negative, and starts a fresh budget when
     * the tick changes. Example: 37 then 32 in tick 17 grant 32 then 0; 32 in tick 18 grants 32.
     */
    private static int reserveDharmaRepairProbes(ShieldState state, long gameTick, int requested) {
        if (state.dharmaRepairBudgetTick != gameTick) {
            state.dharmaRepairBudgetTick = gameTick;
            state.dharmaRepairProbesUsedThisTick = 0;
        }
        int remaining = Math.max(0, DHARMA_LOCAL_REPAIR_PROBES_PER_TICK - state.dharmaRepairProbesUsedThisTick);
        int granted = Math.min(Math.max(0, requested), remaining);
        state.dharmaRepairProbesUsedThisTick += granted;
        return granted;
    }

    private static boolean isCommittedDharmaCoverage(ShieldState state, BlockPos pos) {
        return state.dharmaCommittedBarrierBlocks.contains(pos)
                || state.dharmaCommittedTerrainContactBlocks.contains(pos);
    }

    private static boolean isStagingDharmaCoverage(ShieldState state, BlockPos pos) {
        return state.dharmaStagingBarrierBlocks.contains(pos)
                || state.dharmaStagingTerrainContactBlocks.contains(pos);
    }

    private static void removeDharmaGenerationMembership(ShieldState state, BlockPos pos) {
        state.dharmaCommittedBarrierBlocks.remove(pos);
        state.dharmaStagingBarrierBlocks.remove(pos);
        state.dharmaCommittedTerrainContactBlocks.remove(pos);
        state.dharmaStagingTerrainContactBlocks.remove(pos);
    }

    /**
     * Records a repaired cell in exactly one generation. It is committed if it was committed
     * before, or if it was not staging and the last update was not deferred; otherwise it is
     * staging.
     */
    private static void recordDharmaRepairBacking(ShieldState state, BlockPos pos, boolean physical,
                                                  boolean wasCommitted, boolean wasStaging) {
        BlockPos immutable = pos.m_7949_();
        removeDharmaGenerationMembership(state, immutable);
        boolean deferred = state.lastBarrierUpdate != null
                && state.lastBarrierUpdate.outcome() == BarrierUpdateOutcome.DEFERRED;
        boolean committed = wasCommitted || (!wasStaging && !deferred);
        if (physical) {
            if (committed) {
                state.dharmaCommittedBarrierBlocks.add(immutable);
            } else {
                state.dharmaStagingBarrierBlocks.add(immutable);
            }
        } else if (committed) {
            state.dharmaCommittedTerrainContactBlocks.add(immutable);
        } else {
            state.dharmaStagingTerrainContactBlocks.add(immutable);
        }
    }

    /**
     * Tracks a placed cell in every index. Returns true when already tracked; refuses a cell whose
     * bucket is new while 4096 buckets are active. Also updates the peak bucket count.
     */
    private static boolean addPlacedBarrierBlock(ShieldState state, BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        if (state.placedBarrierBlocks.contains(immutable)) {
            return true;
        }
        long bucket = physicalBarrierBucketKey(immutable);
        if (!state.activeBarrierQueryBuckets.contains(bucket)
                && state.activeBarrierQueryBuckets.size() >= 4096) {
            return false;
        }
        state.placedBarrierBlocks.add(immutable);
        state.placedBarrierBlocksByBucket.computeIfAbsent(bucket, ignored -> new LinkedHashSet<>()).add(immutable);
        state.activeBarrierQueryBuckets.add(bucket);
        long chunk = ChunkPos.m_45589_(immutable.m_123341_() >> 4, immutable.m_123343_() >> 4);
        state.placedBarrierBlocksByChunk.computeIfAbsent(chunk, ignored -> new LinkedHashSet<>()).add(immutable);
        state.maxObservedPhysicalBarrierBucketCount =
                Math.max(state.maxObservedPhysicalBarrierBucketCount,
                        state.activeBarrierQueryBuckets.size());
        return true;
    }

    /**
     * Removes the cell from every index and drops its bucket from the active set when no placed or
     * terrain cell remains in it. Returns false when the cell was not tracked.
     */
    private static boolean removePlacedBarrierBlock(ShieldState state, BlockPos pos) {
        if (!state.placedBarrierBlocks.remove(pos)) {
            return false;
        }
        long bucket = physicalBarrierBucketKey(pos);
        Set<BlockPos> blocks = state.placedBarrierBlocksByBucket.get(bucket);
        if (blocks != null) {
            blocks.remove(pos);
            if (blocks.isEmpty()) {
                state.placedBarrierBlocksByBucket.remove(bucket);
            }
        }
        refreshActiveBarrierQueryBucket(state, bucket);
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Set<BlockPos> chunkBlocks = state.placedBarrierBlocksByChunk.get(chunk);
        if (chunkBlocks != null) {
            chunkBlocks.remove(pos);
            if (chunkBlocks.isEmpty()) {
                state.placedBarrierBlocksByChunk.remove(chunk);
            }
        }
        return true;
    }

    /**
     * Same admission rule and indexes as placed cells, for solid terrain standing in for a barrier
     * cell.
     */
    private static boolean addDharmaTerrainContactBlock(ShieldState state, BlockPos pos) {
        BlockPos immutable = pos.m_7949_();
        if (state.dharmaTerrainContactBlocks.contains(immutable)) {
            return true;
        }
        long bucket = physicalBarrierBucketKey(immutable);
        if (!state.activeBarrierQueryBuckets.contains(bucket)
                && state.activeBarrierQueryBuckets.size() >= 4096) {
            return false;
        }
        state.dharmaTerrainContactBlocks.add(immutable);
        state.dharmaTerrainContactBlocksByBucket
                .computeIfAbsent(bucket, ignored -> new LinkedHashSet<>())
                .add(immutable);
        state.activeBarrierQueryBuckets.add(bucket);
        long chunk = ChunkPos.m_45589_(immutable.m_123341_() >> 4, immutable.m_123343_() >> 4);
        state.dharmaTerrainContactBlocksByChunk.computeIfAbsent(chunk,
                ignored -> new LinkedHashSet<>()).add(immutable);
        state.maxObservedPhysicalBarrierBucketCount =
                Math.max(state.maxObservedPhysicalBarrierBucketCount, state.activeBarrierQueryBuckets.size());
        return true;
    }

    /**
     * Terrain twin of removePlacedBarrierBlock.
     */
    private static boolean removeDharmaTerrainContactBlock(ShieldState state, BlockPos pos) {
        if (!state.dharmaTerrainContactBlocks.remove(pos)) {
            return false;
        }
        long bucket = physicalBarrierBucketKey(pos);
        Set<BlockPos> blocks = state.dharmaTerrainContactBlocksByBucket.get(bucket);
        if (blocks != null) {
            blocks.remove(pos);
            if (blocks.isEmpty()) {
                state.dharmaTerrainContactBlocksByBucket.remove(bucket);
            }
        }
        refreshActiveBarrierQueryBucket(state, bucket);
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Set<BlockPos> chunkBlocks = state.dharmaTerrainContactBlocksByChunk.get(chunk);
        if (chunkBlocks != null) {
            chunkBlocks.remove(pos);
            if (chunkBlocks.isEmpty()) {
                state.dharmaTerrainContactBlocksByChunk.remove(chunk);
            }
        }
        return true;
    }

    /**
     * A bucket stays active while any placed or terrain cell is in it.
     */
    private static void refreshActiveBarrierQueryBucket(ShieldState state, long bucket) {
        if (state.placedBarrierBlocksByBucket.containsKey(bucket)
                || state.dharmaTerrainContactBlocksByBucket.containsKey(bucket)) {
            state.activeBarrierQueryBuckets.add(bucket);
        } else {
            state.activeBarrierQueryBuckets.remove(bucket);
        }
    }

    /**
     * Drops every terrain contact and generation entry, then rebuilds the active buckets from the
     * placed cells alone.
     */
    private static void clearDharmaTerrainContactBlocks(ShieldState state) {
        state.dharmaTerrainContactBlocks.clear();
        state.dharmaTerrainContactBlocksByBucket.clear();
        state.dharmaTerrainContactBlocksByChunk.clear();
        state.dharmaCommittedTerrainContactBlocks.clear();
        state.dharmaStagingTerrainContactBlocks.clear();
        state.activeBarrierQueryBuckets.clear();
        state.activeBarrierQueryBuckets.addAll(state.placedBarrierBlocksByBucket.keySet());
    }

    private static long physicalBarrierBucketKey(BlockPos pos) {
        // Buckets are 4x4x4 block cells.
        return BlockPos.m_121882_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }

    /**
     * Counts distinct buckets and stops as soon as stopAfter is reached.
     */
    private static int physicalBarrierBucketCount(Set<BlockPos> positions, int stopAfter) {
        Set<Long> buckets = new LinkedHashSet<>();
        for (BlockPos pos : positions) {
            buckets.add(physicalBarrierBucketKey(pos));
            if (buckets.size() >= stopAfter) {
                return buckets.size();
            }
        }
        return buckets.size();
    }

    private static boolean dharmaDestinationFitsBucketBudget(Set<BlockPos> positions) {
        // A destination may use at most half of the active bucket limit.
        return physicalBarrierBucketCount(positions, 2049)
                <= MAX_DHARMA_DESTINATION_BUCKETS;
    }

    /**
     * Makes the cell a tracked barrier. Existing barrier material is adopted and its flag cleared;
     * air gets a new block, placed with the verification flag off, and is tracked when the change
     * succeeds; any other solid block, an unloaded chunk or a full bucket set refuses. The boolean
     * is not read.
     */
    private static boolean claimPersonalBarrierBlock(ServerLevel level, ShieldKey key,
                                                     ShieldState state, BlockPos pos,
                                                     boolean ignoredDharmaVerificationVisible) {
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState current = chunk.m_8055_(pos);
        Block barrierBlock = ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get();
        if (current.m_60713_(barrierBlock)) {
            // Already a barrier: track it if the bucket budget allows.
            if (!addPlacedBarrierBlock(state, pos)) {
                return false;
            }
            ensureBarrierVerificationVisibility(level, pos, ignoredDharmaVerificationVisible);
            return true;
        }
        if (!current.m_60795_()) {
            return false;
        }
        BlockPos immutable = pos.m_7949_();
        long bucket = physicalBarrierBucketKey(immutable);
        if (!state.activeBarrierQueryBuckets.contains(bucket)
                && state.activeBarrierQueryBuckets.size() >= 4096) {
            return false;
        }
        // New barriers are placed hidden from verification.
        BlockState placedState = barrierBlock.m_49966_()
                .m_61124_(PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE, false);
        if (level.m_7731_(immutable, placedState, BARRIER_BLOCK_FLAGS)) {
            return addPlacedBarrierBlock(state, immutable);
        }
        return false;
    }

    /**
     * Untracks the cell. When another shield also tracks it, the block stays and only its flag is
     * cleared, or cleanup is queued if unloaded; otherwise a barrier block is set to air, or
     * cleanup is queued when the chunk is not loaded.
     */
    private static void releasePersonalBarrierBlock(ServerLevel level, ShieldKey ownerKey,
                                                    ShieldState state, BlockPos pos) {
        removePlacedBarrierBlock(state, pos);
        if (isPersonalBarrierClaimedByOther(level.m_46472_(), ownerKey, pos)) {
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null) {
                ensureBarrierVerificationVisibility(level, pos, false);
                forgetPendingBarrierCleanup(level.m_46472_(), pos);
            } else {
                // Chunk not loaded; hand the position to the pending cleanup queue.
                enqueuePendingBarrierCleanup(level.m_46472_(), pos);
            }
            return;
        }

        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            enqueuePendingBarrierCleanup(level.m_46472_(), pos);
            return;
        }

        BlockState current = chunk.m_8055_(pos);
        if (current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), BARRIER_BLOCK_FLAGS);
        }
        forgetPendingBarrierCleanup(level.m_46472_(), pos);
    }

    /**
     * Pending sets are concurrent, since cleanup keys may be added and removed from several
     * places.
     */
    private static void enqueuePendingBarrierCleanup(ResourceKey<Level> dimension, BlockPos pos) {
        PendingBarrierCleanupKey cleanupKey = pendingCleanupKey(dimension, pos);
        PENDING_BARRIER_CLEANUP.computeIfAbsent(cleanupKey, ignored -> ConcurrentHashMap.newKeySet())
                .add(pos.m_7949_());
    }

    /**
     * Removes the cell, and the key only while it still maps to this very set, so a set created
     * meanwhile is kept.
     */
    private static void forgetPendingBarrierCleanup(ResourceKey<Level> dimension, BlockPos pos) {
        PendingBarrierCleanupKey cleanupKey = pendingCleanupKey(dimension, pos);
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.get(cleanupKey);
        if (pending == null) {
            return;
        }
        pending.remove(pos);
        if (pending.isEmpty()) {
            PENDING_BARRIER_CLEANUP.remove(cleanupKey, pending);
        }
    }
}
