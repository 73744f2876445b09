/*
 * Runs a bonded flying sword as a server-driven state machine with seven modes: Jinghong, Split,
 * Cage, Dharma, Command, Dipper and Myriad. Each mode moves through its own subset of the shared
 * Phase values. Static factories build a blade through base() and pick its first phase. Each
 * server tick, the tick method checks stasis, age, owner, bond and chunk residency, then hands off
 * to the per-mode tick method. Those methods move the blade through moveStriking, placeSweeping or
 * the Dharma step helpers, which sweep damage into per-pass hit tables. Clients learn the state
 * from synced entity data and from stage packets that carry control points. Every mode either ends
 * in place or flies home through CORRIDOR, APPROACH and DOCKING before finish() removes it, and
 * removal notifies the bond, command and art services.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.DharmaAim;
import com.teldavo.cultivation.cultivation.sword.NatalMyriadMotion;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordOwnerPose;
import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaSwarmFlight;
import com.teldavo.cultivation.event.DharmaSwordCollision;
import com.teldavo.cultivation.event.DharmaTargetLock;
import com.teldavo.cultivation.event.DharmaTerrainWork;
import com.teldavo.cultivation.event.NatalMyriadFlight;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import com.teldavo.cultivation.event.NatalSwordHitBeams;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.DharmaImpactPacket;
import com.teldavo.cultivation.network.DharmaSwarmPacket;
import com.teldavo.cultivation.network.NatalSwordImpactPacket;
import com.teldavo.cultivation.network.NatalSwordStagePacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Extends the sword projectile base, but turns off its own physics and replaces its movement with
 * explicit per-tick steering. Outside code reaches it through the factories, recall(), retarget(),
 * the Command controls and releaseDharma().
 */
public class NatalSwordEntity extends SwordProjectileEntity {

    /**
     * The ordinal is written as a byte into DATA_MODE and into stage packets, and clients rebuild
     * the value from that ordinal. Reordering or inserting constants therefore changes what
     * existing numbers mean on the client.
     */
    public enum Mode { JINGHONG, SPLIT, CAGE, DHARMA, COMMAND, DIPPER, MYRIAD }

    /**
     * One phase pool is shared by all modes. Jinghong uses PRELUDE through ARC, Split uses RING
     * and FLIGHT, Cage uses CAGE, and Dharma uses the four DHARMA_ phases. Command uses DEPART,
     * SEEK, LOCK_PREP, THRUST, OVERSHOOT, ARC, DASH and GUARD, Dipper uses SWEEP, and Myriad only
     * marks itself with RING. CORRIDOR, APPROACH and DOCKING are the return legs every returning
     * mode shares. Ordinals are synced, so the order matters.
     */
    public enum Phase {
        PRELUDE, DEPART, RISE, PURSUE, OVERSHOOT, ARC,
        CORRIDOR, APPROACH, DOCKING,
        RING, FLIGHT,
        CAGE,
        DHARMA_CHARGE, DHARMA_PREVIEW, DHARMA_FALL, DHARMA_HOLD,
        SEEK, LOCK_PREP, THRUST, GUARD, SWEEP, DASH;

        /** Phases in which command wings fly in formation with the blade. */
        public boolean commandWingsFlying() {
            return this == DASH || this == THRUST
                    || this == OVERSHOOT || this == ARC;
        }
    }

    /**
     * finish() records the reason just before removal, so removal hooks and tests can tell how a
     * strike ended. recall() can also set CANCELLED on a charging Dharma blade while it is still
     * alive and starting its return.
     */
    public enum EndReason { NONE, EXTERNAL, DOCKED, OWNER_LOST, BOND_INVALID, NOT_RESIDENT, MAX_AGE, CANCELLED }

    /**
     * The synced sword stack is used for rendering, and sameNpcBlade compares it against an NPC's
     * current sword. Every accessor in this block needs a default in the data-definition method
     * further down, or the entity cannot be built.
     */
    private static final EntityDataAccessor<ItemStack> DATA_SWORD =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135027_);
    /** Server world tick the current phase began; every client derives its own stage tick from this. */
    private static final EntityDataAccessor<Integer> DATA_STAGE_START =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The render scale multiplier. Dharma grows it while charging and previewing, and a returning
     * Dharma blade shrinks it by 0.6 per tick until it reaches 1.
     */
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135029_);
    /**
     * The tier index, clamped to 0..4 in base().
     */
    private static final EntityDataAccessor<Byte> DATA_TIER =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135027_);
    /**
     * The blade count, clamped to 1..MAX_BLADES in base(). bladeCount() raises it to at least 1
     * when read.
     */
    private static final EntityDataAccessor<Byte> DATA_BLADES =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135027_);
    /**
     * The target's network entity id, or -1 for no target. setTargetEntity keeps it in step with
     * the server-only targetId UUID.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The caster's network entity id, set once in base(). Its default of -1 means no owner is
     * known yet.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Float copies of the anchor for clients, read back through anchorData(). The float conversion
     * gives up some of the double precision used on the server.
     */
    private static final EntityDataAccessor<Float> DATA_ANCHOR_X =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ANCHOR_Y =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_ANCHOR_Z =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135029_);
    /**
     * A byte bitmask of the FLAG_ constants. setFlag changes one bit at a time.
     */
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135027_);
    /**
     * The low 64 bits of a 108-bit mask of stopped Myriad blades. Blade indices 0..63 live here
     * and 64..107 live in the high word.
     */
    private static final EntityDataAccessor<Long> DATA_MYRIAD_STOP =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<Long> DATA_MYRIAD_STOP_HIGH =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_244073_);
    /**
     * The Myriad flight state published by syncMyriadFlight. myriadMotion() passes it to the
     * motion decoder every time that method is called.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_MYRIAD_FLIGHT =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Created lazily by myriadFlight() on first use.
     */
    private NatalMyriadFlight.State myriadFlight;
    /**
     * Created lazily by myriadMotion(), then fed the latest synced tag on every call.
     */
    private NatalMyriadMotion myriadMotion;
    /**
     * The components of the Myriad shot axis. The default of (0,0,1) means an unset axis points
     * along +Z.
     */
    private static final EntityDataAccessor<Float> DATA_MYRIAD_X =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MYRIAD_Y =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_MYRIAD_Z =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135029_);
    /** Offsets of command wing slots 1..4 relative to the blade (slot 0 is the blade itself). */
    private static final List<EntityDataAccessor<Vector3f>> COMMAND_WINGS =
            IntStream.range(1, 5).mapToObj(i ->
                    SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_268676_)).toList();
    /**
     * A bitmask indexed by wing slot, using bits 1..4. A set bit means that wing was stopped by a
     * block, a barrier or a non-resident chunk and is held back this pass.
     */
    private static final EntityDataAccessor<Byte> COMMAND_OBSTRUCTED =
            SynchedEntityData.m_135353_(NatalSwordEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Client-side buffers that sampleCommandWings fills. Each tick it shifts the current synced
     * offsets into the previous array, so commandWingPosition can interpolate between the two.
     */
    private Vec3[] previousWingOffsets, currentWingOffsets;

    /**
     * Each flag has its own bit so several can be set at once. For example, a surged blade that is
     * locked on has flags 1 | 8 = 9.
     */
    public static final int FLAG_SURGE = 1, FLAG_GUARD_LUNGE = 2, FLAG_ESCAPED = 4, FLAG_LOCKED = 8;

    // ---- server-authoritative state ----
    private Mode mode = Mode.JINGHONG;
    /**
     * The server's copy of the phase. setPhase mirrors it into DATA_PHASE, and phase() reads that
     * synced copy.
     */
    private Phase phase = Phase.PRELUDE;
    /**
     * The UUID of the caster that owns the bond. Unlike the base owner UUID, which a reflection
     * can change, it stays fixed for the blade's life.
     */
    private UUID bondOwner;
    /**
     * On a player owner, this must equal the bond id in the player's cultivation data, or the tick
     * ends the strike as BOND_INVALID.
     */
    private UUID bondId;
    /**
     * Reused by resolveBondOwner for as long as it is the same live entity, which avoids a UUID
     * lookup each tick.
     */
    @Nullable private LivingEntity cachedBondOwner;
    /** Cached entity for the owner UUID when it differs from the bond owner (after a reflection). */
    @Nullable private LivingEntity cachedAttribution;
    /**
     * Server ticks since spawn, or since a Dharma release, which resets it to 0. It drives the
     * MAX_AGE limit and is passed to every sweep as the clock that hit-table entries are compared
     * against.
     */
    private int age;
    /**
     * Ticks since the last setPhase, which resets it to 0. The tick increments it before any phase
     * logic runs, so the first tick inside a phase sees 1.
     */
    private int phaseAge;
    /**
     * Consecutive ticks with no live owner in this level. It resets to 0 on the first tick the
     * owner is found again.
     */
    private int ownerMissingTicks;
    private int blades = 1;
    /**
     * A random value fixed per blade. Split sends surgeTick in its place inside stage packets.
     * Dharma passes it to the swarm, impact packets and contact sounds.
     */
    private int seed;
    /**
     * The displacement per tick kept by the steering helpers. At the end of each server tick it
     * becomes the entity's motion, and predictedMovementForCountermeasure reports it.
     */
    private Vec3 velocity = Vec3.f_82478_;
    /**
     * Its meaning depends on the mode. It is the cage centre, the Dipper's fallback centre, and
     * for Dharma first the cloud-base tip, then the rush start, and finally the impact point.
     */
    private Vec3 anchor = Vec3.f_82478_;
    /**
     * The Jinghong point to fly at when there is no live target. tickPursue refreshes it from the
     * target every tick, so a target that dies leaves the blade heading for where it was last
     * seen.
     */
    private Vec3 aimPoint = Vec3.f_82478_;
    @Nullable private UUID targetId;
    /**
     * Set by retarget(), consumed and cleared by beginArc when the overshoot finishes.
     */
    @Nullable private UUID pendingTargetId;
    @Nullable private Vec3 pendingAimPoint;
    /**
     * How many retargets have been spent, capped by JINGHONG_RETARGET_MAX. Its parity picks the
     * weave side and arc side, so consecutive passes alternate.
     */
    private int retargets;
    private float baseDamage;
    /**
     * Split uses it as the shadow-blade damage during flight. Cage uses it as the final burst
     * damage.
     */
    private float secondaryDamage;
    /**
     * Sticky once true. Every later return leg then flies at 1.6 times its speed.
     */
    private boolean hurried;
    /**
     * Passed unchanged to every hit-beam sweep, so the sweep helper decides what passive credit
     * means.
     */
    private boolean passiveCredit;
    private EndReason endReason = EndReason.NONE;
    /** Per-pass hit memory keyed by target UUID. */
    private final Map<UUID, Integer> hitTable = new HashMap<>();
    /** Per-shadow-blade hit tables. */
    private final List<Map<UUID, Integer>> shadowTables = new ArrayList<>();
    /**
     * The last world position of each shadow or command wing, again indexed i-1. It is the start
     * point of that blade's next sweep segment.
     */
    private final List<Vec3> shadowPrev = new ArrayList<>();
    /** Control points sent with the stage packet. */
    private final List<Vec3> stagePoints = new ArrayList<>();
    /**
     * The main blade's position when the Split ring launched. splitFlightPoint measures every
     * flight tick from it.
     */
    private Vec3 flightFrom = Vec3.f_82478_;
    /**
     * Split latches this on the first ring hit, along with the ring tick it happened in, and sends
     * the tick to clients in the seed field of the stage packet.
     */
    private boolean surge;
    private int surgeTick;
    /**
     * Starts at -1 so the first cage tick always counts as a stage change, which clears tables,
     * plays the sound and stamps the stage clock.
     */
    private int cageStage = -1;
    private boolean cageEscaped;
    /**
     * Makes sure the cage's final burst fires only once even though stage 4 lasts several ticks.
     */
    private boolean cageBurstDone;
    private long chargedQi;
    /**
     * A one-shot gate. After the first Dharma impact, beginDharmaImpact becomes a no-op and the
     * surface, stop and stage updates take over.
     */
    private boolean impactDone;
    private boolean dharmaImpactSoundPlayed;
    private final DharmaSwordAudio dharmaAudio = new DharmaSwordAudio();
    /**
     * While charging, setCharge recomputes this target scale from the qi and rank. releaseDharma
     * then fixes it as the final blade scale.
     */
    private float chargeScale = 6.0F;
    /**
     * Counts charge ticks to drive the growth curve. After release it also offsets the audio clock
     * and sets the swarm duration to growTicks + 64.
     */
    private int growTicks;
    private Vec3 summonFrom = Vec3.f_82478_;
    /**
     * The blade's position and render scale at the moment of release. DHARMA_PREVIEW interpolates
     * from them.
     */
    private Vec3 braceFrom = Vec3.f_82478_;
    /**
     * The hilt point, found by stepping one blade length back from the current sky tip along
     * chargeDir.
     */
    private Vec3 holdAnchor = Vec3.f_82478_;
    /**
     * Latched from the aim when the blade is created. Growth, release validation and the rush all
     * use this single direction.
     */
    private Vec3 chargeDir = new Vec3(0, 0, 1);
    private Vec3 cloudBaseTip = Vec3.f_82478_;
    /** Terminal Y of the Dharma strike, two blocks below the aim height. */
    private double dharmaTerminalY;
    private Vec3 endTip = Vec3.f_82478_;
    /**
     * The tip as it emerges during the charge, moved outward each tick. releaseDharma freezes it
     * at the release tip.
     */
    private Vec3 skyTip = Vec3.f_82478_;
    private Vec3 releaseTip = Vec3.f_82478_;
    private float braceScale = 1.0F;
    /**
     * The furthest the rush may travel from its origin. releaseDharma recomputes it with
     * dharmaRushLimit.
     */
    private double rushLimit = 40.0;
    /**
     * How far the launch tip sits behind skyTip along rushDir. Every rush distance, stop distance
     * and carving measure is taken from that launch tip.
     */
    private double rushPull = 1.2;
    private Vec3 rushOrigin = Vec3.f_82478_;
    /**
     * The projected travel of the current tip from the launch tip, updated after each accepted
     * Dharma step.
     */
    private double rushTravelled;
    private Vec3 rushStart = Vec3.f_82478_;
    private Vec3 rushDir = new Vec3(0, 0, 1);
    /**
     * The tip at the end of the last accepted Dharma step. Every collision, carving and damage
     * probe on the next step starts from it.
     */
    private Vec3 lastTip = Vec3.f_82478_;
    private Vec3 lastCarve = Vec3.f_82478_;
    /**
     * Set whenever a combat stop is latched, and read by the game test.
     */
    private boolean rushBlocked;
    private final DharmaTerrainWork dharmaTerrain = new DharmaTerrainWork();
    private final DharmaSwarmFlight dharmaSwarm = new DharmaSwarmFlight();
    private int dharmaImpactSequence;
    /**
     * Negative means the visible blade has not been stopped. Otherwise it is the distance from the
     * anchor along rushDir where terrain or a barrier stopped it.
     */
    private double dharmaVisualStop = -1.0;
    /**
     * NaN means no stop has been latched. Otherwise it is the smallest stop distance, measured
     * from the launch tip along rushDir, that carving and damage may reach.
     */
    private double dharmaCombatStopTravel = Double.NaN;
    private Vec3 dharmaSurface = Vec3.f_82478_;
    private Vec3 dharmaSurfaceNormal = Vec3.f_82478_;
    /**
     * -1 until a surface is found. After that it is the phaseAge at which the surface was
     * detected, and the terrain wave uses its difference from the current phaseAge as its own age.
     */
    private int dharmaSurfaceAge = -1;
    /**
     * 0 when the impact came from a timeout or range limit, otherwise the contact kind. Barrier
     * impacts use 2.
     */
    private int dharmaImpactKind;
    private Vec3 dashPoint = Vec3.f_82478_;
    /**
     * Consecutive blocked Command passes and arcs. Three in a row drop the lock, and a pass that
     * gets through resets it to 0.
     */
    private int loopBlocks;
    private boolean guard;
    /**
     * The orbit angle in degrees for GUARD, advanced each tick by a fixed amount.
     */
    private double guardAngle;
    /**
     * The current lunge offset. guardLunge() sets it to its maximum, and GUARD removes a sixth of
     * that maximum each tick.
     */
    private double guardLunge;
    private Vec3 guardLungeDir = Vec3.f_82478_;
    /**
     * Incremented by dash() and by each completed thrust. Its parity alternates arc sides, and
     * consumePassesToCharge reports how much it has grown.
     */
    private int thrustPasses;
    private int passesCharged;
    private Vec3 arcPoint = Vec3.f_82478_;
    /**
     * The start angle of the Dipper sweep around its target, in degrees, from atan2(z, x) of the
     * spawn offset.
     */
    private double sweepStartDeg;
    /** Target position captured when the Dharma lock was configured. */
    private Vec3 dharmaLockPoint;

    /**
     * Used both by entity registration and by base(). On its own it leaves the blade with default
     * state and no owner.
     */
    public NatalSwordEntity(EntityType<? extends NatalSwordEntity> type, Level level) {
        super(type, level);
        // No vanilla physics; movement is driven explicitly each tick.
        this.f_19794_ = true;
    }

    // ---- constructors per mode ----

    private static NatalSwordEntity base(ServerLevel level, LivingEntity owner, UUID bondId,
                                         ItemStack sword, int tier, int blades, Mode mode,
                                         Vec3 origin, float damage) {
        // The single build path for every mode. It sets identity, damage, clamps, synced defaults
        // and shadow bookkeeping, and leaves the phase to the calling factory.
        NatalSwordEntity e = new NatalSwordEntity(ModEntities.NATAL_SWORD.get(), level);
        // The bond owner and the attribution owner UUID start out equal. resolveAttributionOwner
        // treats that equality as "no reflection has happened".
        e.bondOwner = owner.m_20148_();
        e.cachedBondOwner = owner;
        e.bondId = bondId;
        e.setOwnerUuid(owner.m_20148_());
        e.markNoTerrain();
        // The damage floor is 1. A requested 0.3 becomes 1.0, both as the hit damage and as
        // baseDamage.
        e.setDirectHitDamage(Math.max(1.0F, damage));
        e.baseDamage = Math.max(1.0F, damage);
        e.mode = mode;
        // For example, 0 blades becomes 1, and anything above MAX_BLADES becomes MAX_BLADES.
        e.blades = Math.max(1, Math.min(NatalSwordArtRules.MAX_BLADES, blades));
        e.seed = level.f_46441_.m_188502_();
        // Writes the origin into both the position and the fields the tick copies into before each
        // move, so the first frame has no stretch back from the world origin.
        e.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        e.f_19854_ = origin.f_82479_;
        e.f_19855_ = origin.f_82480_;
        e.f_19856_ = origin.f_82481_;
        // For non-player owners, the given stack gets a random UUID under this key unless it
        // already has one. The blade's own stack, taken from it afterwards, carries the same
        // value. sameNpcBlade later requires the two to match.
        if (!(owner instanceof ServerPlayer) && !sword.m_41619_()
                && !sword.m_41784_().m_128403_("NpcNatalSword0297")) {
            sword.m_41784_().m_128362_("NpcNatalSword0297", UUID.randomUUID());
        }
        // Stores a single-count version of the sword for rendering and for comparisons.
        e.f_19804_.m_135381_(DATA_SWORD, sword.m_255036_(1));
        e.f_19804_.m_135381_(DATA_MODE, (byte) mode.ordinal());
        e.f_19804_.m_135381_(DATA_TIER, (byte) Math.max(0, Math.min(4, tier)));
        e.f_19804_.m_135381_(DATA_BLADES, (byte) e.blades);
        e.f_19804_.m_135381_(DATA_OWNER, owner.m_19879_());
        e.f_19804_.m_135381_(DATA_SCALE, 1.0F);
        // Stamps the stage clock with the game time as an int, so stageTick() starts from 0 on
        // clients.
        e.f_19804_.m_135381_(DATA_STAGE_START, (int) level.m_46467_());
        // One hit table and previous point per shadow blade.
        for (int i = 1; i < e.blades; i++) {
            e.shadowTables.add(new HashMap<>());
            e.shadowPrev.add(origin);
        }
        return e;
    }

    public static NatalSwordEntity jinghong(ServerLevel level, LivingEntity owner, UUID bondId,
                                            ItemStack sword, int tier, int blades, Vec3 origin,
                                            @Nullable LivingEntity target, Vec3 aimPoint, float damage) {
        // A null target is allowed: PURSUE then flies at aimPoint alone.
        NatalSwordEntity e = base(level, owner, bondId, sword, tier, blades, Mode.JINGHONG, origin, damage);
        e.targetId = target == null ? null : target.m_20148_();
        e.aimPoint = aimPoint;
        e.setTargetEntity(target);
        // Jinghong leads with a short opener from the owner's back.
        e.setPhase(Phase.PRELUDE);
        return e;
    }

    public static NatalSwordEntity split(ServerLevel level, LivingEntity owner, UUID bondId,
                                         ItemStack sword, int tier, int blades, Vec3 origin,
                                         float mainDamage, float shadowDamage) {
        // mainDamage becomes baseDamage for the main blade. Shadows use shadowDamage in flight,
        // while the ring uses a fraction of baseDamage for every blade.
        NatalSwordEntity e = base(level, owner, bondId, sword, tier, blades, Mode.SPLIT, origin, mainDamage);
        e.secondaryDamage = shadowDamage;
        e.setPhase(Phase.RING);
        return e;
    }

    public static NatalSwordEntity cage(ServerLevel level, LivingEntity owner, UUID bondId,
                                        ItemStack sword, int tier, int blades, Vec3 origin,
                                        LivingEntity target, float sweepDamage, float burstDamage) {
        // The target is required. The cage anchor starts at the target's position and follows it
        // until the seal stage.
        NatalSwordEntity e = base(level, owner, bondId, sword, tier, blades, Mode.CAGE, origin, sweepDamage);
        e.secondaryDamage = burstDamage;
        e.targetId = target.m_20148_();
        e.setTargetEntity(target);
        e.anchor = target.m_20182_();
        e.setAnchorData(e.anchor);
        e.setPhase(Phase.CAGE);
        return e;
    }

    public static NatalSwordEntity dharmaCharge(ServerLevel level, LivingEntity owner, UUID bondId,
                                                ItemStack sword, int tier, int blades, Vec3 origin,
                                                float directDamage) {
        // Resolves an aimed point and an optional target from the owner, builds the charge
        // geometry from the owner's eye towards that point, then overrides the terminal height and
        // binds the target lock.
        DharmaAim.Selection aim = DharmaAim.resolve(owner);
        NatalSwordEntity created = dharmaCharge(level, owner, bondId, sword, tier, blades, origin,
                directDamage, NatalSwordChoreography.dharmaAimedSpawn(
                        owner.m_146892_(), owner.m_6080_(), aim.point()));
        // The strike's terminal height is two blocks under the aim. An aim at y = 64 gives 62.
        created.dharmaTerminalY = aim.point().f_82480_ - 2.0;
        // This only records the target and its position. The lock is acquired later in
        // onAddedToWorld, once the blade is in the level.
        created.configureDharmaLock(aim.target());
        return created;
    }

    public static NatalSwordEntity dharmaNpcCharge(ServerLevel level, LivingEntity owner, UUID bondId,
            ItemStack sword, int tier, int blades, Vec3 origin, float directDamage,
            Vec3 targetEye) {
        // The NPC variant aims at a supplied eye point and binds no target lock, so onAddedToWorld
        // acquires nothing for it.
        NatalSwordEntity created = dharmaCharge(level, owner, bondId, sword, tier, blades, origin,
                directDamage, NatalSwordChoreography.dharmaAimedSpawn(
                        owner.m_146892_(), owner.m_6080_(), targetEye));
        created.dharmaTerminalY = targetEye.f_82480_ - 2.0;
        return created;
    }

    private static NatalSwordEntity dharmaCharge(ServerLevel level, LivingEntity owner, UUID bondId,
                                                 ItemStack sword, int tier, int blades, Vec3 origin,
                                                 float directDamage,
                                                 NatalSwordChoreography.DharmaSpawn aim) {
        // Shared Dharma setup. It latches the spawn's mature tip and direction, sets the sky tip
        // for grow tick 0, and moves the blade body to the centre that matches that tip at scale
        // 1.
        NatalSwordEntity e = base(level, owner, bondId, sword, tier, blades, Mode.DHARMA, origin, directDamage);
        e.cloudBaseTip = aim.matureTip();
        e.chargeDir = aim.direction();
        // Fallback terminal Y from the owner's eye; the public factories override it with the aim.
        e.dharmaTerminalY = owner.m_20188_() - 2.0;
        // At grow tick 0 the emerging tip is at its starting point. The hold anchor is one blade
        // length, at scale 1, behind it along chargeDir.
        e.skyTip = NatalSwordChoreography.dharmaEmergingTip(e.cloudBaseTip, e.chargeDir, 0);
        e.holdAnchor = e.skyTip.m_82546_(e.chargeDir.m_82490_(
                NatalSwordChoreography.dharmaLength(1.0)));
        Vec3 root = NatalSwordChoreography.dharmaCenterForTip(
                e.skyTip, e.chargeDir, 1.0);
        // Places the body at the blade centre, not at the origin passed to base(), and copies the
        // same point into the previous-position fields.
        e.m_6034_(root.f_82479_, root.f_82480_, root.f_82481_);
        e.f_19854_ = root.f_82479_;
        e.f_19855_ = root.f_82480_;
        e.f_19856_ = root.f_82481_;
        // Anchor is the mature cloud-base tip.
        e.anchor = e.cloudBaseTip;
        e.setAnchorData(e.anchor);
        // stagePoints[0] carries the charge direction.
        e.stagePoints.add(e.chargeDir);
        e.setScale(1.0F);
        e.summonFrom = origin;
        e.setPhase(Phase.DHARMA_CHARGE);
        return e;
    }

    /** Bind the scanned target for the lifetime of this charge. */
    public void configureDharmaLock(@Nullable LivingEntity target) {
        // A null target leaves any earlier lock data alone, and onAddedToWorld then skips
        // acquiring a lock.
        if (target == null) return;
        this.targetId = target.m_20148_();
        this.setTargetEntity(target);
        this.dharmaLockPoint = target.m_20182_();
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Server side only: acquire the Dharma target lock once the blade is in the level.
        if (this.m_9236_().f_46443_ || this.mode != Mode.DHARMA || this.dharmaLockPoint == null) return;
        // The live target can be null here if it died or changed level, but the stored lock point
        // is still passed on.
        LivingEntity liveTarget = this.resolveTarget((ServerLevel) this.m_9236_());
        DharmaTargetLock.acquire(this, liveTarget, this.dharmaLockPoint);
    }

    public static NatalSwordEntity command(ServerLevel level, LivingEntity owner, UUID bondId,
                                           ItemStack sword, int tier, int blades, Vec3 origin,
                                           float thrustDamage) {
        NatalSwordEntity e = base(level, owner, bondId, sword, tier, blades, Mode.COMMAND, origin, thrustDamage);
        // The command summon starts drifting backward; DEPART exits to SEEK.
        e.velocity = NatalSwordChoreography.forward(owner.f_20883_).m_82490_(-0.24);
        e.setPhase(Phase.DEPART);
        return e;
    }

    public static NatalSwordEntity dipper(ServerLevel level, LivingEntity owner, UUID bondId,
                                          ItemStack sword, int tier, int blades, Vec3 origin,
                                          LivingEntity target, float sweepDamage) {
        NatalSwordEntity e = base(level, owner, bondId, sword, tier, blades, Mode.DIPPER, origin, sweepDamage);
        e.targetId = target.m_20148_();
        e.setTargetEntity(target);
        e.anchor = target.m_20182_();
        // The vector from the target to the spawn point. Its atan2(z, x) angle puts the sweep
        // start on the blade's side: spawning at +X gives 0°, at +Z gives 90°.
        Vec3 dir = origin.m_82546_(target.m_20182_());
        e.sweepStartDeg = Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_));
        e.setPhase(Phase.SWEEP);
        return e;
    }

    // ---- data sync ----

    @Override
    protected void m_8097_() {
        // Defines a default for every synced accessor. Clients read these values until the first
        // server update arrives, for example a tier of 0, a target of -1 and a Myriad axis of +Z.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_SWORD, ItemStack.f_41583_);
        this.f_19804_.m_135372_(DATA_MODE, (byte) 0);
        this.f_19804_.m_135372_(DATA_PHASE, (byte) 0);
        this.f_19804_.m_135372_(DATA_STAGE_START, 0);
        this.f_19804_.m_135372_(DATA_SCALE, 1.0F);
        this.f_19804_.m_135372_(DATA_TIER, (byte) 0);
        this.f_19804_.m_135372_(DATA_BLADES, (byte) 1);
        // Each of the four wing offset accessors starts at the zero vector, which means "on the
        // blade".
        for (var wing : COMMAND_WINGS) this.f_19804_.m_135372_(wing, new Vector3f());
        this.f_19804_.m_135372_(COMMAND_OBSTRUCTED, (byte) 0);
        this.f_19804_.m_135372_(DATA_TARGET, -1);
        this.f_19804_.m_135372_(DATA_OWNER, -1);
        this.f_19804_.m_135372_(DATA_ANCHOR_X, 0.0F);
        this.f_19804_.m_135372_(DATA_ANCHOR_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_ANCHOR_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_FLAGS, (byte) 0);
        this.f_19804_.m_135372_(DATA_MYRIAD_STOP, 0L);
        this.f_19804_.m_135372_(DATA_MYRIAD_STOP_HIGH, 0L);
        this.f_19804_.m_135372_(DATA_MYRIAD_FLIGHT, new CompoundTag());
        this.f_19804_.m_135372_(DATA_MYRIAD_X, 0.0F);
        this.f_19804_.m_135372_(DATA_MYRIAD_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_MYRIAD_Z, 1.0F);
    }

    /** One fixed shot along the given direction. */
    public static NatalSwordEntity myriad(ServerLevel level, LivingEntity owner, UUID bondId,
                                          ItemStack sword, int tier, Vec3 origin, Vec3 direction,
                                          float damage) {
        // Myriad always uses a single blade. NatalMyriadFlight drives the whole volley through the
        // synced flight tag rather than through shadow tables.
        NatalSwordEntity blade = base(level, owner, bondId, sword, tier, 1, Mode.MYRIAD, origin, damage);
        // A zero direction falls back to +Z so the synced axis always has a heading.
        Vec3 axis = NatalSwordSteering.normalizeOr(direction, new Vec3(0, 0, 1));
        blade.f_19804_.m_135381_(DATA_MYRIAD_X, (float) axis.f_82479_);
        blade.f_19804_.m_135381_(DATA_MYRIAD_Y, (float) axis.f_82480_);
        blade.f_19804_.m_135381_(DATA_MYRIAD_Z, (float) axis.f_82481_);
        // RING serves here only as a marker: the tick method sends Myriad straight to
        // NatalMyriadFlight and never uses the ring choreography.
        blade.setPhase(Phase.RING);
        return blade;
    }

    public Vec3 myriadAxis() {
        // Normalises the float copy, because the float conversion can leave the stored axis
        // slightly off unit length.
        return new Vec3(f_19804_.m_135370_(DATA_MYRIAD_X), f_19804_.m_135370_(DATA_MYRIAD_Y),
                f_19804_.m_135370_(DATA_MYRIAD_Z)).m_82541_();
    }

    /**
     * Returns only the low word, which covers indices 0..63.
     */
    public long myriadStopped() { return f_19804_.m_135370_(DATA_MYRIAD_STOP); }
    public boolean isMyriadStopped(int index) {
        // Indices outside 0..107 count as stopped, so callers cannot steer blades that do not
        // exist.
        if (index < 0 || index >= 108) return true;
        // Indices below 64 read the low word, the rest read the high word. index & 63 picks the
        // bit, so index 70 is bit 6 of the high word.
        long half = f_19804_.m_135370_(index < 64 ? DATA_MYRIAD_STOP : DATA_MYRIAD_STOP_HIGH);
        return (half & (1L << (index & 63))) != 0;
    }
    public void stopMyriadBlade(int index) {
        // Out-of-range indices are ignored. Setting a bit that is already set writes the same
        // value back.
        if (index < 0 || index >= 108) return;
        EntityDataAccessor<Long> accessor = index < 64 ? DATA_MYRIAD_STOP : DATA_MYRIAD_STOP_HIGH;
        f_19804_.m_135381_(accessor,
                f_19804_.m_135370_(accessor) | (1L << (index & 63)));
    }

    public NatalMyriadFlight.State myriadFlight() {
        // Created lazily so blades that never fly Myriad do not carry this state.
        return myriadFlight == null ? myriadFlight = new NatalMyriadFlight.State() : myriadFlight;
    }

    public void syncMyriadFlight(CompoundTag tag) { f_19804_.m_135381_(DATA_MYRIAD_FLIGHT, tag); }

    public NatalMyriadMotion myriadMotion() {
        // Decodes the latest synced flight tag against the current tick count every time it is
        // called, so callers always get state for the current tick.
        if (myriadMotion == null) myriadMotion = new NatalMyriadMotion();
        myriadMotion.accept(f_19804_.m_135370_(DATA_MYRIAD_FLIGHT), f_19797_);
        return myriadMotion;
    }

    public ItemStack swordStack() { return f_19804_.m_135370_(DATA_SWORD); }
    /**
     * Reads the synced byte and clamps it into the ordinal range, so a negative or oversized byte
     * maps to the first or last constant instead of throwing.
     */
    public Mode mode() { return Mode.values()[Math.max(0, Math.min(Mode.values().length - 1, f_19804_.m_135370_(DATA_MODE)))]; }
    public Phase phase() { return Phase.values()[Math.max(0, Math.min(Phase.values().length - 1, f_19804_.m_135370_(DATA_PHASE)))]; }
    public float renderScale() { return f_19804_.m_135370_(DATA_SCALE); }
    public int tierIndex() { return f_19804_.m_135370_(DATA_TIER); }
    /**
     * Never reports fewer than one blade, even when the synced byte is 0.
     */
    public int bladeCount() { return Math.max(1, f_19804_.m_135370_(DATA_BLADES)); }
    public int targetEntityId() { return f_19804_.m_135370_(DATA_TARGET); }
    public int ownerEntityId() { return f_19804_.m_135370_(DATA_OWNER); }
    /**
     * The server game time when the current phase started, shifted forward by stasis ticks and by
     * stage restamps.
     */
    public int stageStart() { return f_19804_.m_135370_(DATA_STAGE_START); }
    public int flags() { return f_19804_.m_135370_(DATA_FLAGS); }
    public boolean hasFlag(int flag) { return (flags() & flag) != 0; }
    public Vec3 anchorData() {
        return new Vec3(f_19804_.m_135370_(DATA_ANCHOR_X), f_19804_.m_135370_(DATA_ANCHOR_Y), f_19804_.m_135370_(DATA_ANCHOR_Z));
    }

    /** Fractional tick since this stage began. */
    public double stageTick(float partialTick) {
        // Measures elapsed time from the synced stage start. For example, game time 1000, stage
        // start 990 and partial tick 0.5 give 10.5. Outside Dharma the result is not clamped and
        // can come out negative.
        double ticks = (int) (this.m_9236_().m_46467_() - stageStart()) + partialTick;
        if (mode() != Mode.DHARMA) return ticks;
        // Dharma phases clamp elapsed time to each phase's length.
        ticks = Math.max(0.0, ticks);
        return switch (phase()) {
            case DHARMA_PREVIEW -> Math.min(64.0, ticks);
            case DHARMA_FALL -> Math.min(36.0, ticks);
            case DHARMA_HOLD -> Math.min(NatalSwordChoreography.dharmaImpactTicks(
                    NatalSwordChoreography.dharmaLength(renderScale())), ticks);
            default -> ticks;
        };
    }
    /**
     * Gives out an unmodifiable snapshot, so callers cannot change the list that stage packets are
     * built from.
     */
    public List<Vec3> stagePoints() { return List.copyOf(stagePoints); }

    @Nullable public UUID bondOwner() { return bondOwner; }
    @Nullable public UUID bondId() { return bondId; }
    /** Natal-sword damage carries the originating technique. */
    @Override
    public Spell originatingSpell() {
        // Uses the server-side mode field. Dipper has no case of its own, so its hits count as
        // Jinghong.
        return switch (mode) {
            case DHARMA -> Spell.NATAL_SWORD_DHARMA;
            case SPLIT -> Spell.NATAL_SWORD_SPLIT;
            case CAGE -> Spell.NATAL_SWORD_CAGE;
            case COMMAND -> Spell.NATAL_SWORD_COMMAND;
            case MYRIAD -> Spell.NATAL_SWORD_MYRIAD;
            default -> Spell.NATAL_SWORD_JINGHONG;
        };
    }
    /**
     * The server's own mode and phase fields, unlike mode() and phase(), which read the synced
     * copies that clients also see.
     */
    public Mode serverMode() { return mode; }
    public Phase serverPhase() { return phase; }
    /**
     * Accessors for game tests. They expose internal counters and geometry without changing any of
     * them.
     */
    public int ageForGameTest() { return age; }
    public void setAgeForGameTest(int ageTicks) { this.age = ageTicks; }
    public float strikeDamageForGameTest() { return baseDamage; }
    public int phaseAgeForGameTest() { return phaseAge; }
    public EndReason endReason() { return endReason; }
    public int thrustPasses() { return thrustPasses; }
    public boolean isGuarding() { return guard; }
    public boolean isCageEscaped() { return cageEscaped; }
    public boolean isSurge() { return surge; }
    public long chargedQi() { return chargedQi; }
    public Vec3 rushDirection() { return rushDir; }
    public Vec3 chargeDirection() { return chargeDir; }
    public Vec3 cloudBaseTip() { return cloudBaseTip; }
    public double dharmaTerminalY() { return dharmaTerminalY; }
    public Vec3 holdAnchor() { return holdAnchor; }
    public Vec3 cloudTipForRelease() { return skyTip; }
    public boolean rushBlockedForGameTest() { return rushBlocked; }
    public Vec3 rushStart() { return rushStart; }
    public double rushLimit() { return rushLimit; }
    public double rushTravelledForGameTest() { return rushTravelled; }
    public int carvedBlocksForGameTest() { return dharmaTerrain.totalChanged(); }
    public int carvedThisTickForGameTest() { return dharmaTerrain.changedThisTick(); }
    public int terrainScansForGameTest() { return dharmaTerrain.scannedThisTick(); }
    public int terrainRaysForGameTest() { return dharmaTerrain.raysThisTick(); }
    public DharmaSwarmFlight dharmaSwarmForGameTest() { return dharmaSwarm; }
    public DharmaTerrainWork dharmaTerrainForGameTest() { return dharmaTerrain; }
    /**
     * Pre-increments, so the first Dharma impact gets sequence 1, and each later main or companion
     * impact gets a number one higher.
     */
    public int nextDharmaImpactSequence() { return ++dharmaImpactSequence; }
    public Vec3 dharmaTipForGameTest() { return lastTip; }
    public double dharmaVisualStopDistanceForGameTest() { return dharmaVisualStop; }
    public double dharmaCombatStopDistanceForGameTest() { return dharmaCombatStopDistance(); }
    /**
     * Reports the impact fade-out alpha only during DHARMA_HOLD and 1.0 at every other time.
     */
    public double dharmaAlphaForGameTest() {
        return phase == Phase.DHARMA_HOLD ? NatalSwordChoreography.dharmaImpactAlpha(
                phaseAge, NatalSwordChoreography.dharmaLength(chargeScale)) : 1.0;
    }
    public Vec3 dashPoint() { return dashPoint; }

    // ---- phase helpers ----

    private void setTargetEntity(@Nullable Entity target) {
        // Writes the network id, or -1 for no target. It does not touch the targetId UUID, so
        // callers set both.
        this.f_19804_.m_135381_(DATA_TARGET, target == null ? -1 : target.m_19879_());
    }

    private void setAnchorData(Vec3 a) {
        // The synced anchor is a float copy. The server keeps the double-precision anchor for all
        // of its own geometry.
        this.f_19804_.m_135381_(DATA_ANCHOR_X, (float) a.f_82479_);
        this.f_19804_.m_135381_(DATA_ANCHOR_Y, (float) a.f_82480_);
        this.f_19804_.m_135381_(DATA_ANCHOR_Z, (float) a.f_82481_);
    }

    private void setFlag(int flag, boolean on) {
        // Reads, changes one bit and writes back. For example, flags 0b0101 with FLAG_LOCKED
        // turned on become 0b1101, and turning it off returns 0b0101.
        int f = flags();
        this.f_19804_.m_135381_(DATA_FLAGS, (byte) (on ? f | flag : f & ~flag));
    }

    private void setScale(float scale) {
        this.f_19804_.m_135381_(DATA_SCALE, scale);
    }

    /** Enter a phase and re-stamp the stage clock; continuing phases keep their hit memory. */
    private void setPhase(Phase next) {
        // The order matters. The field and the age reset come first, then the hit tables, then the
        // synced phase and stage start, and finally the packet, because stagePacket() reads the
        // phase and stageStart() that were just written.
        this.phase = next;
        this.phaseAge = 0;
        // A new pass clears the main and shadow tables, so targets hit before the phase change can
        // be hit again.
        if (!continuesPass(next)) {
            hitTable.clear();
            for (var t : shadowTables) t.clear();
        }
        this.f_19804_.m_135381_(DATA_PHASE, (byte) next.ordinal());
        // Restamps the stage clock to the current game time, so clients count the new phase from
        // 0.
        this.f_19804_.m_135381_(DATA_STAGE_START, (int) this.m_9236_().m_46467_());
        sendStage();
    }

    /** Flight subdivisions that must not reset per-leg hit memory mid-pass. */
    private static boolean continuesPass(Phase next) {
        // For example, PURSUE → OVERSHOOT keeps the table, so a target struck in pursuit is not
        // struck again by the overshoot in the same pass. Coming back to PURSUE from ARC clears
        // it. Entering CORRIDOR keeps it too, so Jinghong's half-damage return pass respects the
        // cooldowns of its last pass.
        return next == Phase.OVERSHOOT || next == Phase.ARC
                || next == Phase.CORRIDOR || next == Phase.APPROACH || next == Phase.DOCKING
                || next == Phase.THRUST
                || next == Phase.DHARMA_HOLD;
    }

    private void sendStage() {
        // Stage packets are only sent from the server; on a client this does nothing.
        if (this.m_9236_().f_46443_) return;
        NatalSwordStagePacket.sendToTrackers(this, stagePacket());
    }

    private NatalSwordStagePacket stagePacket() {
        // Falls back to the zero vector if the anchor is ever null.
        Vec3 a = anchor == null ? Vec3.f_82478_ : anchor;
        // In Split mode the seed field carries the surge tick, or -1 before any surge, so clients
        // can replay the ring surge from the right tick. Other modes send the real seed.
        int seedOut = (mode == Mode.SPLIT) ? (surge ? surgeTick : -1) : seed;
        return new NatalSwordStagePacket(this.m_19879_(), (byte) mode.ordinal(), (byte) phase.ordinal(),
                stageStart(), a.f_82479_, a.f_82480_, a.f_82481_, targetEntityId(), seedOut,
                (byte) blades, renderScale(), List.copyOf(stagePoints));
    }

    @Override
    public void m_6457_(@NotNull ServerPlayer player) {
        // Runs for each player that starts tracking the blade. It sends that player the current
        // stage and, for Dharma, any active swarm, so a late viewer sees the same state as the
        // others.
        super.m_6457_(player);
        NatalSwordStagePacket.sendTo(player, stagePacket());
        if (mode == Mode.DHARMA && dharmaSwarm.isActive()) {
            DharmaSwarmPacket.sendTo(player, dharmaSwarm.packet(this));
        }
    }

    /** Re-stamp the stage start when it drifts more than a tick from the server phase age. */
    private void rebaseStageClock() {
        // The expected start is game time minus phaseAge. Game time 500 with phaseAge 20 gives
        // 480: a stored 483 is reset, a stored 481 is left alone. While time is stopped both the
        // stasis shift and phaseAge stay frozen together, and the one-tick tolerance lets Cage's
        // own stamp of game time minus (phaseAge - 1) stand.
        long expected = this.m_9236_().m_46467_() - phaseAge;
        int current = stageStart();
        if (Math.abs((int) expected - current) > 1) {
            this.f_19804_.m_135381_(DATA_STAGE_START, (int) expected);
        }
    }

    /** Only Jinghong's pursuit can be reflected like an ordinary sword projectile. */
    public boolean isReflectable() {
        // Any other phase or mode ignores both reflection entry points, leaving owner, velocity
        // and target unchanged.
        return mode == Mode.JINGHONG && phase == Phase.PURSUE;
    }

    @Override
    public void applyMagneticReflection(LivingEntity newOwner, Vec3 newVelocity, float damageMultiplier) {
        if (!isReflectable()) return;
        // The base reflection runs first, so afterReflection can check whether the owner UUID now
        // names the reflecting entity.
        super.applyMagneticReflection(newOwner, newVelocity, damageMultiplier);
        afterReflection(newOwner, newVelocity);
    }

    @Override
    public void applySpellReflection(LivingEntity newOwner, Vec3 newVelocity, float damageMultiplier) {
        if (!isReflectable()) return;
        super.applySpellReflection(newOwner, newVelocity, damageMultiplier);
        afterReflection(newOwner, newVelocity);
    }

    private void afterReflection(@Nullable LivingEntity newOwner, Vec3 newVelocity) {
        // Caches the new owner only if the base reflection moved the owner UUID to it. Hits are
        // then credited to that entity through resolveAttributionOwner.
        if (newOwner != null && newOwner.m_20148_().equals(getOwnerUuid())) cachedAttribution = newOwner;
        this.velocity = newVelocity;
        // With no target left, the pursuit flies at a point 24 blocks ahead along the reflected
        // heading. A zero velocity falls back to +Z.
        this.aimPoint = m_20182_().m_82549_(NatalSwordSteering.normalizeOr(newVelocity, new Vec3(0, 0, 1)).m_82490_(24.0));
        this.targetId = null;
        setTargetEntity(null);
        // A redirected blade may hit earlier victims again.
        hitTable.clear();
    }

    @Override
    public Vec3 predictedMovementForCountermeasure() { return velocity; }

    @Override public boolean m_142391_() { return false; }

    @Override
    public boolean m_6783_(double distance) {
        // The distance passed in is already squared, so it is compared with 256² for Dharma and
        // 64² for every other mode.
        double range = (mode() == Mode.DHARMA)
                ? 256.0 : 64.0;
        return distance < range * range;
    }

    @Override
    public void m_142687_(@NotNull Entity.RemovalReason reason) {
        // A Dharma blade removed mid-charge stops the caster's channel.
        if (!this.m_9236_().f_46443_ && mode == Mode.DHARMA && phase == Phase.DHARMA_CHARGE) {
            NatalSwordArtHandler.stopDharmaChannel(this);
        }
        if (mode == Mode.DHARMA) {
            dharmaAudio.stop(this);
            dharmaTerrain.clear();
            dharmaSwarm.clear();
        }
        DharmaTargetLock.release(this);
        super.m_142687_(reason);
        // Server-side only, and only for blades with a bond owner: the bond, command and art
        // services are told the strike ended.
        if (!this.m_9236_().f_46443_ && bondOwner != null) {
            NatalSwordBondService.onStrikeEnded(bondOwner, this);
            NatalSwordCommandHandler.onEntityRemoved(this);
            NatalSwordArtHandler.onEntityRemoved(this);
        }
    }

    /** Ends the strike from outside. */
    public void finish() { finish(EndReason.EXTERNAL); }

    private void finish(EndReason reason) {
        // Only the first call counts. A blade already removed keeps its original end reason.
        if (this.m_213877_()) return;
        this.endReason = reason;
        this.m_146870_();
    }

    // ---- recall / return ----

    /** Owner-initiated recall. {@code hurry} speeds the whole return flight. */
    public void recall(boolean hurry) {
        // The hurry flag is latched before the early returns. A hurried recall during a return
        // speeds up the legs already in flight, because tickReturn reads it every tick.
        this.hurried = this.hurried || hurry;
        // A released Dharma strike cannot be recalled.
        if (phase == Phase.DHARMA_FALL || phase == Phase.DHARMA_PREVIEW
                || phase == Phase.DHARMA_HOLD) return;
        // Recalling a blade that is already returning does nothing beyond latching the hurry flag.
        if (isReturning()) return;
        // Recalling a charge marks it CANCELLED and drops the target before the return begins.
        // beginReturn then stops the channel because the phase is still DHARMA_CHARGE.
        if (mode == Mode.DHARMA && phase == Phase.DHARMA_CHARGE) {
            // Recalling during the charge cancels the art.
            endReason = EndReason.CANCELLED;
            DharmaTargetLock.release(this);
            targetId = null;
            setTargetEntity(null);
        }
        beginReturn();
    }

    public boolean isReturning() {
        // Only the three shared return legs count, so a Command blade in GUARD or a Cage still in
        // CAGE is not returning.
        return phase == Phase.CORRIDOR || phase == Phase.APPROACH || phase == Phase.DOCKING;
    }

    private void beginReturn() {
        // Ordered before setPhase, because the channel stop only applies while the phase still
        // reads DHARMA_CHARGE.
        if (mode == Mode.DHARMA && phase == Phase.DHARMA_CHARGE) {
            NatalSwordArtHandler.stopDharmaChannel(this);
        }
        if (mode == Mode.DHARMA) {
            // A returning Dharma blade snaps back to scale 1 at once and drops its pending terrain
            // and swarm work.
            setScale(1.0F);
            dharmaTerrain.clear();
            dharmaSwarm.clear();
        }
        // Clears the guard state and the lock flag so clients stop drawing them during the return.
        guard = false;
        setFlag(FLAG_LOCKED, false);
        setPhase(Phase.CORRIDOR);
    }

    @Nullable
    private LivingEntity resolveBondOwner() {
        // Returns null on clients and for blades with no bond owner.
        if (bondOwner == null || !(this.m_9236_() instanceof ServerLevel server)) return null;
        // Reuse the cached owner while it is still the same live entity.
        if (cachedBondOwner != null && !cachedBondOwner.m_213877_()
                && bondOwner.equals(cachedBondOwner.m_20148_())) return cachedBondOwner;
        // Looks the UUID up in this server level. A missing entity or a non-living one caches
        // null, so the next call looks again.
        Entity e = server.m_8791_(bondOwner);
        cachedBondOwner = e instanceof LivingEntity living ? living : null;
        return cachedBondOwner;
    }

    /**
     * Entity credited with this blade's hits: the bond owner, or the reflecting entity after a
     * reflection changed the owner UUID. Falls back to the bond owner when that entity is gone.
     */
    @Nullable
    private LivingEntity resolveAttributionOwner() {
        // No owner UUID, or the same UUID as the bond owner, means no reflection has happened, so
        // the bond owner is credited.
        UUID attr = getOwnerUuid();
        if (attr == null || attr.equals(bondOwner)) return resolveBondOwner();
        if (cachedAttribution != null && !cachedAttribution.m_213877_()
                && attr.equals(cachedAttribution.m_20148_())) return cachedAttribution;
        // Falls back to the bond owner when the reflecting entity can no longer be found or is not
        // living.
        if (this.m_9236_() instanceof ServerLevel server
                && server.m_8791_(attr) instanceof LivingEntity living) {
            cachedAttribution = living;
            return living;
        }
        return resolveBondOwner();
    }

    @Nullable
    public Entity resolveBondOwnerEntity() { return resolveBondOwner(); }

    @Nullable
    private LivingEntity resolveTarget(ServerLevel server) {
        // Returns null with no target, and also when the entity is missing, not living, dead, or
        // in another level.
        if (targetId == null) return null;
        Entity e = server.m_8791_(targetId);
        if (!(e instanceof LivingEntity living) || !living.m_6084_() || living.m_9236_() != server) return null;
        return living;
    }

    private boolean sameNpcBlade(ItemStack current) {
        ItemStack issued = swordStack();
        // Requires a non-empty current sword that the item comparison accepts. Both stacks must
        // also hold a UUID under the tagged key, and the two UUIDs must be equal.
        return !current.m_41619_()
                && ItemStack.m_41656_(issued, current)
                && issued.m_41782_()
                && issued.m_41783_().m_128403_("NpcNatalSword0297")
                && current.m_41782_()
                && current.m_41783_().m_128403_("NpcNatalSword0297")
                && issued.m_41783_().m_128342_("NpcNatalSword0297")
                        .equals(current.m_41783_().m_128342_("NpcNatalSword0297"));
    }

    private boolean bondStillValid(LivingEntity owner) {
        // For a player, a missing cultivation capability or a changed bond id invalidates the
        // strike.
        if (owner instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data != null && bondId != null && bondId.equals(data.getNatalSwordBondId());
        }
        // For a wandering cultivator, it must still have the technique and still carry the exact
        // sword stamped in base().
        if (owner instanceof WanderingCultivatorEntity npc) {
            return NatalSwordNpcRules.hasTechnique(npc)
                    && sameNpcBlade(NatalSwordNpcRules.resolveSword(npc));
        }
        // For a beast, its loaded equipment must resolve to an entity with the technique and the
        // same stamped sword. Missing equipment invalidates the strike.
        if (owner instanceof BeastCombatant beast) {
            var equippedNpc = NativeBeastCommerce.loadedEquipment(beast);
            return equippedNpc != null
                    && NatalSwordNpcRules.hasTechnique(equippedNpc)
                    && sameNpcBlade(NatalSwordNpcRules.resolveSword(equippedNpc));
        }
        // Any other owner type keeps the bond valid without a check.
        return true;
    }

    // ---- tick ----

    @Override
    public void m_8119_() {
        // While time is stopped the blade neither moves nor ages. The server shifts the stage
        // start by one tick per frozen tick so stage clocks stay frozen on every client.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            // While time is stopped, shift the stage start so stage clocks stay frozen.
            if (!this.m_9236_().f_46443_) {
                this.f_19804_.m_135381_(DATA_STAGE_START, this.f_19804_.m_135370_(DATA_STAGE_START) + 1);
            }
            return;
        }
        if (this.m_9236_().f_46443_) {
            // Clients run the base tick, sample Command wing offsets, then apply the Command
            // smoothing. None of the server flight logic runs on a client.
            super.m_8119_();
            if (mode() == Mode.COMMAND && bladeCount() > 1) sampleCommandWings();
            // Client-side smoothing toward the latest command position.
            if (commandLerpSteps > 0 && commandLerpTarget != null) {
                // Moves 1/steps of the remaining way and decrements the step count. From two
                // steps, it goes half way on one tick and the rest on the next.
                Vec3 blended = this.m_20182_().m_165921_(commandLerpTarget, 1.0 / commandLerpSteps--);
                this.m_6034_(blended.f_82479_, blended.f_82480_, blended.f_82481_);
            }
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        // Copies the current position into the previous-position fields before anything moves this
        // tick.
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        // Age, phase age and the tick count all advance before any checks, so every phase logic
        // call sees its first tick as phaseAge 1.
        age++;
        phaseAge++;
        this.f_19797_++;
        // Command blades and charging Dharma blades are exempt from the age limit. Every other
        // mode ends as MAX_AGE once age passes it.
        if (mode != Mode.COMMAND && age > NatalSwordArtRules.MAX_AGE && phase != Phase.DHARMA_CHARGE) {
            finish(EndReason.MAX_AGE);
            return;
        }

        LivingEntity owner = resolveBondOwner();
        // A missing or dead owner, or an owner in another level, only ends the strike after
        // OWNER_GRACE_TICKS consecutive ticks. A blade waits in place during that time.
        if (owner == null || !owner.m_6084_() || owner.m_9236_() != server) {
            ownerMissingTicks++;
            // Short grace period before a missing owner ends the strike.
            if (ownerMissingTicks > NatalSwordArtRules.OWNER_GRACE_TICKS) finish(EndReason.OWNER_LOST);
            return;
        }
        ownerMissingTicks = 0;
        if (mode == Mode.DHARMA && !owner.m_6084_()) { finish(EndReason.OWNER_LOST); return; }
        // The bond check runs every tick, so unbinding or swapping the sword ends the strike on
        // the next tick.
        if (!bondStillValid(owner)) { finish(EndReason.BOND_INVALID); return; }
        // A blade in a non-resident chunk ends at once, before any movement.
        if (!ChunkResidency.isResident(server, this.m_20183_())) { finish(EndReason.NOT_RESIDENT); return; }
        rebaseStageClock();
        // Myriad never flies home. A return or a paused bond ends it as CANCELLED instead.
        if (mode == Mode.MYRIAD && (isReturning() || NatalSwordBondService.paused(owner))) {
            // Myriad blades never return; they end instead.
            finish(EndReason.CANCELLED);
            return;
        }
        // A paused bond forces the shared return on every tick. Command wings still follow, so
        // they fold back onto the blade.
        if (NatalSwordBondService.paused(owner)) {
            if (!isReturning()) beginReturn();
            tickReturn(server, owner);
            if (mode == Mode.COMMAND && blades > 1 && !this.m_213877_()) tickCommandWings(server, owner, this.phase);
            return;
        }

        switch (mode) {
            case JINGHONG -> tickJinghong(server, owner);
            case SPLIT -> tickSplit(server, owner);
            case CAGE -> tickCage(server, owner);
            case DHARMA -> tickDharma(server, owner);
            // The phase is captured before tickCommand runs. The wings follow the phase the blade
            // actually flew this tick, even if tickCommand switched phase at the end of it.
            case COMMAND -> { Phase flown = this.phase; tickCommand(server, owner); if (blades > 1 && !this.m_213877_()) tickCommandWings(server, owner, flown); }
            // Myriad's flight logic lives in NatalMyriadFlight. After 290 phase ticks the volley
            // ends as DOCKED.
            case MYRIAD -> { NatalMyriadFlight.tick(server, owner, this, phaseAge, baseDamage); if (phaseAge > 290) finish(EndReason.DOCKED); }
            case DIPPER -> tickDipper(server, owner);
        }
        // Hands this tick's steered displacement to the entity as its motion.
        this.m_20256_(velocity);
    }

    // ---- shared flight primitives ----

    /** One server move segment with full collision: terrain, residency, protection barrier. */
    private boolean moveStriking(ServerLevel server, LivingEntity owner, Vec3 newPos,
                                 float damage, boolean sweep, boolean stopOnBlock, int maxSweep) {
        // Returns true only when the blade ends up at newPos. The steps run in order: a residency
        // check that starts the return, the protection barrier, the block clip, the damage sweep
        // up to the clipped end, and finally either the block stop or the full move.
        Vec3 oldPos = m_20182_();
        // A non-resident destination starts the return, not a finish, so the blade still tries to
        // fly home.
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(newPos))) {
            beginReturn();
            return false;
        }
        // Hits go to the reflector after a reflection, otherwise to the bond owner.
        LivingEntity attribution = resolveAttributionOwner();
        if (attribution == null) attribution = owner;
        // A barrier hit hands control to impactOnBarrier, and the blade does not move this tick.
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.touchProjectileBarrier(
                server, this, oldPos, newPos, attribution, damage, 0.75, null);
        if (barrier != null) {
            impactOnBarrier(barrier.hitPos());
            return false;
        }
        BlockHitResult blockHit = ChunkResidency.residentClip(server, oldPos, newPos,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        // The sweep is cut short at the first block, so targets behind a wall are not hit even
        // when the blade flies on.
        Vec3 end = blockHit.m_6662_() == HitResult.Type.MISS ? newPos : blockHit.m_82450_();
        if (sweep && damage > 0) {
            NatalSwordHitBeams.sweep(server, attribution, this, oldPos, end, damage,
                    hitTable, age, passiveCredit, maxSweep);
            // A sweep can remove the blade, for example through a kill that ends the strike, so
            // the move is abandoned.
            if (this.m_213877_()) return false; // the blade was removed during the sweep
        }
        // With stopOnBlock false, the blade still moves to newPos through the block after sweeping
        // only up to it. With it true, the blade stops 0.25 short of the hit. For example, a
        // segment from (0,0,0) to (2,0,0) that hits at (1.5,0,0) stops at (1.25,0,0).
        if (blockHit.m_6662_() != HitResult.Type.MISS && stopOnBlock) {
            Vec3 stop = end.m_82546_(NatalSwordSteering.normalizeOr(newPos.m_82546_(oldPos), new Vec3(0, 0, 1)).m_82490_(0.25));
            this.m_6034_(stop.f_82479_, stop.f_82480_, stop.f_82481_);
            spawnClash(server, end);
            return false;
        }
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
        return true;
    }

    /** Place the blade at newPos, sweeping damage along the way (no block collision). */
    private void placeSweeping(ServerLevel server, LivingEntity owner, Vec3 newPos,
                               float damage, int maxSweep) {
        // No block or barrier checks. A non-resident target point skips the move without returning
        // the blade, and velocity becomes the actual displacement.
        Vec3 oldPos = m_20182_();
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(newPos))) return;
        if (damage > 0) {
            NatalSwordHitBeams.sweep(server, owner, this, oldPos, newPos, damage,
                    hitTable, age, passiveCredit, maxSweep);
            if (this.m_213877_()) return;
        }
        this.velocity = newPos.m_82546_(oldPos);
        this.m_6034_(newPos.f_82479_, newPos.f_82480_, newPos.f_82481_);
    }

    /** Shadow-piece per-segment hit computation (the shadow keeps its own table + prev point). */
    private void shadowSweep(ServerLevel server, LivingEntity owner, int shadowIndex, Vec3 now,
                             float damage, int maxSweep) {
        // Overload without block clipping, used by the ring and cage phases.
        shadowSweep(server, owner, shadowIndex, now, damage, maxSweep, false);
    }

    /** Shadows stopped by a wall or barrier during the current split flight. */
    private final boolean[] shadowBlocked = new boolean[5];

    /**
     * @param clipBlocks stop the shadow at the first block or protection barrier on its segment
     */
    private void shadowSweep(ServerLevel server, LivingEntity owner, int shadowIndex,
                             Vec3 now, float damage, int maxSweep, boolean clipBlocks) {
        // The previous point is replaced before the early returns, so a tick skipped for zero
        // damage or no motion still sets the start of the next segment.
        if (shadowIndex < 0 || shadowIndex >= shadowPrev.size()) return;
        Vec3 prev = shadowPrev.get(shadowIndex);
        shadowPrev.set(shadowIndex, now);
        // Segments under 0.001 long, and any segment with no damage, skip the sweep.
        if (damage <= 0 || prev.m_82557_(now) < 1.0e-6) return;
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(now))) return;
        Vec3 end = now;
        // With clipping on, the segment ends at the nearer of the first block and the first
        // barrier. The shadow is then disarmed until launchSplit resets shadowBlocked.
        if (clipBlocks) {
            // A stopped shadow stays disarmed until the next launch.
            if (shadowIndex < shadowBlocked.length && shadowBlocked[shadowIndex]) return;
            BlockHitResult block = ChunkResidency.residentClip(server, prev, now,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
            boolean stopped = false;
            if (block.m_6662_() != HitResult.Type.MISS) { end = block.m_82450_(); stopped = true; }
            SectProtectionDomeHandler.BarrierHit domeHit =
                    SectProtectionDomeHandler.findSpellBarrier(server, owner, prev, end);
            if (domeHit != null) { end = domeHit.hitPos(); stopped = true; }
            if (stopped) {
                if (shadowIndex < shadowBlocked.length) shadowBlocked[shadowIndex] = true;
                spawnClash(server, end);
            }
        }
        // Shadows sweep without a body entity.
        NatalSwordHitBeams.sweep(server, owner, null, prev, end, damage,
                shadowTables.get(shadowIndex), age, passiveCredit, maxSweep);
    }

    /** Body steering toward a point at the given speed cap. */
    private Vec3 steerTo(Vec3 target, double steer, double vmax) {
        // Steering with no weave. The helper returns both the next position and the new velocity,
        // and only the velocity is stored here.
        NatalSwordSteering.Step step = NatalSwordSteering.step(
                m_20182_(), velocity, target, steer, vmax, 0);
        this.velocity = step.velocity();
        return step.position();
    }

    /**
     * Limits turning to turnDeg per tick and starts easing off inside the arrive radius. A weave
     * of +1 or -1 picks the side of the lateral wobble.
     */
    private Vec3 flyTo(Vec3 target, double vmax, double turnDeg, double arrive, int weave) {
        NatalSwordSteering.Step step = NatalSwordSteering.fly(
                m_20182_(), velocity, target, vmax, turnDeg, NatalSwordArtRules.FLY_ACCEL, arrive, weave);
        this.velocity = step.velocity();
        return step.position();
    }

    /**
     * Compares squared distances, so d is a radius in blocks.
     */
    private static boolean near(Vec3 a, Vec3 b, double d) { return a.m_82557_(b) <= d * d; }

    // ---- routing (shared by every return) ----

    private void tickReturn(ServerLevel server, LivingEntity owner) {
        // The dock point is recomputed from the owner's current position and body yaw every tick,
        // so the blade follows a moving owner home.
        float yaw = owner.f_20883_;
        Vec3 dock = NatalSwordChoreography.backAnchor(owner.m_20182_(), yaw, NatalSwordOwnerPose.extraBack(owner));
        double speedMult = hurried ? 1.6 : 1.0;
        switch (phase) {
            case CORRIDOR -> {
                // CORRIDOR flies to a point behind the owner with the flight helper, at the
                // corridor speed and turn limit.
                Vec3 corridor = NatalSwordChoreography.corridorPoint(owner.m_20182_(), yaw, 0,
                        NatalSwordOwnerPose.extraBack(owner));
                Vec3 next = flyTo(corridor, NatalSwordArtRules.VMAX_CORRIDOR * speedMult, NatalSwordArtRules.TURN_CORRIDOR_DEG, 0.8, retargets % 2 == 0 ? 1 : -1);
                // Jinghong's return pass still strikes at half damage.
                float dmg = (mode == Mode.JINGHONG) ? baseDamage * 0.5F : 0.0F;
                // With stopOnBlock false this only fails for a non-resident point, which restarts
                // CORRIDOR through beginReturn, or for a barrier, which has already moved CORRIDOR
                // on to APPROACH.
                if (!moveStriking(server, owner, next, dmg, dmg > 0, false, 4)) {
                    // Blocked: skip ahead to the approach leg.
                    if (phase == Phase.CORRIDOR) setPhase(Phase.APPROACH);
                    return;
                }
                // A Dharma blade shrinks by 0.6 per tick until it reaches 1. For example, 3.4 →
                // 2.8 → 2.2 → 1.6 → 1.0.
                if (mode == Mode.DHARMA && renderScale() > 1.0F) setScale(Math.max(1.0F, renderScale() - 0.6F));
                // Moves on when within 0.9 of the corridor point, or after 60 ticks even if not
                // there.
                if (near(m_20182_(), corridor, 0.9) || phaseAge > 60) setPhase(Phase.APPROACH);
            }
            case APPROACH -> {
                Vec3 approach = NatalSwordChoreography.dockApproach(dock, yaw);
                Vec3 next = steerTo(approach, 0.22, 0.82 * speedMult);
                // Once the blade is close to the owner, a non-resident chunk ends the strike,
                // because there is no further leg to fall back to.
                if (!ChunkResidency.isResident(server, BlockPos.m_274446_(next))) {
                    finish(EndReason.NOT_RESIDENT);
                    return;
                }
                this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                if (mode == Mode.DHARMA && renderScale() > 1.0F) setScale(Math.max(1.0F, renderScale() - 0.6F));
                // Moves on within 0.35 of the approach point, or after 40 ticks.
                if (near(m_20182_(), approach, 0.35) || phaseAge > 40) setPhase(Phase.DOCKING);
            }
            case DOCKING -> {
                Vec3 next = steerTo(dock, 0.45, NatalSwordArtRules.VMAX_DOCK * speedMult);
                if (!ChunkResidency.isResident(server, BlockPos.m_274446_(next))) {
                    finish(EndReason.NOT_RESIDENT);
                    return;
                }
                this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                // Docks at the arrive radius, or after 40 ticks at most. Dharma skips the dock
                // sound, and every mode finishes as DOCKED.
                if (near(m_20182_(), dock, NatalSwordArtRules.DOCK_ARRIVE) || phaseAge > 40) {
                    if (mode != Mode.DHARMA) {
                        server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                                SoundEvents.f_276532_, SoundSource.PLAYERS, 0.7F, 1.4F);
                    }
                    finish(EndReason.DOCKED);
                }
            }
            // Any non-return phase arriving here is sent into the return first.
            default -> beginReturn();
        }
    }

    // ---- Jinghong: prelude -> depart -> rise -> pursue -> overshoot -> arc ----

    private void tickJinghong(ServerLevel server, LivingEntity owner) {
        float yaw = owner.f_20883_;
        switch (phase) {
            // The shared return legs take priority over the strike choreography.
            case CORRIDOR, APPROACH, DOCKING -> tickReturn(server, owner);
            case PRELUDE -> {
                // Rise from the back dock, then DEPART after three ticks.
                Vec3 dock = NatalSwordChoreography.backAnchor(owner.m_20182_(), yaw, NatalSwordOwnerPose.extraBack(owner));
                // Rises 0.1 blocks per phase tick above the back dock until PRELUDE_TICKS have
                // passed.
                this.m_6034_(dock.f_82479_, dock.f_82480_ + 0.1 * phaseAge, dock.f_82481_);
                if (phaseAge >= NatalSwordArtRules.PRELUDE_TICKS) setPhase(Phase.DEPART);
            }
            case DEPART -> {
                Vec3 depart = NatalSwordChoreography.departPoint(NatalSwordChoreography.backAnchor(owner.m_20182_(), yaw, NatalSwordOwnerPose.extraBack(owner)), yaw);
                Vec3 next = steerTo(depart, NatalSwordArtRules.STEER_DEPART, NatalSwordArtRules.VMAX_DEPART);
                this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                // Moves on within 0.4 of the departure point, or after 6 ticks.
                if (near(m_20182_(), depart, 0.4) || phaseAge >= 6) setPhase(Phase.RISE);
            }
            case RISE -> {
                Vec3 rise = NatalSwordChoreography.risePoint(NatalSwordChoreography.departPoint(NatalSwordChoreography.backAnchor(owner.m_20182_(), yaw, NatalSwordOwnerPose.extraBack(owner)), yaw));
                Vec3 next = steerTo(rise, NatalSwordArtRules.STEER_RISE, NatalSwordArtRules.VMAX_RISE);
                this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                // The rise follows the same 0.4-or-6-tick rule, and the pursuit opens with a
                // whoosh.
                if (near(m_20182_(), rise, 0.4) || phaseAge >= 6) {
                    setPhase(Phase.PURSUE);
                    server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                            SoundEvents.f_12317_, SoundSource.PLAYERS, 0.8F, 1.35F);
                }
            }
            case PURSUE -> tickPursue(server, owner);
            case OVERSHOOT -> {
                // Keeps a speed of at least 0.6 along the swoop heading. swoopDir may also rewrite
                // velocity into a gentle climb.
                Vec3 swoop = swoopDir();
                Vec3 next = m_20182_().m_82549_(swoop.m_82490_(Math.max(0.6, velocity.m_82553_())));
                // A blocked overshoot sends the blade home, unless something during the move has
                // already done so.
                if (!moveStriking(server, owner, next, baseDamage, true, true, 3)) {
                    if (!isReturning()) beginReturn();
                    return;
                }
                // The distance flown is estimated as phase ticks times the current speed. At speed
                // 0.6, the overshoot ends after OVERSHOOT / 0.6 ticks.
                if (phaseAge * Math.max(0.6, velocity.m_82553_()) >= NatalSwordArtRules.OVERSHOOT) {
                    // A pending retarget arcs around to the new aim; otherwise the blade returns.
                    if (pendingTargetId == null && pendingAimPoint == null) {
                        beginReturn();
                    } else {
                        beginArc(server, owner);
                    }
                }
            }
            case ARC -> {
                // Flies to the arc point at up to 1.42 blocks per tick with the arc turn limit.
                Vec3 next = flyTo(arcPoint, 1.42, NatalSwordArtRules.TURN_ARC_DEG, 0.0,
                        retargets % 2 == 0 ? 1 : -1);
                if (!ChunkResidency.isResident(server, BlockPos.m_274446_(next))) {
                    beginReturn();
                    return;
                }
                this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                // Within 1.2 of the arc point, or after 14 ticks, the blade pursues again.
                // Entering PURSUE clears the hit table, so the new pass can strike anyone.
                if (near(m_20182_(), arcPoint, 1.2) || phaseAge > 14) setPhase(Phase.PURSUE);
            }
            default -> beginReturn();
        }
    }

    private void tickPursue(ServerLevel server, LivingEntity owner) {
        LivingEntity target = resolveTarget(server);
        // Aims at 55% of the live target's height. A target 1.8 tall is aimed 0.99 above its feet.
        Vec3 liveAim = target != null ? target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0) : aimPoint;
        if (target != null) aimPoint = liveAim;
        Vec3 goal = liveAim;
        // A goal behind the heading becomes a point 2 blocks above it, so the blade loops over
        // rather than turning on the spot.
        Vec3 next = flyTo(loopGoal(goal), NatalSwordArtRules.VMAX_PURSUE, NatalSwordArtRules.TURN_PURSUE_DEG, 0.0,
                retargets % 2 == 0 ? 1 : -1);
        // A growing hit table during this move counts as a landed pass.
        int before = hitTable.size();
        if (!moveStriking(server, owner, next, baseDamage, true, true, 3)) {
            if (!isReturning()) beginReturn();
            return;
        }
        boolean landedNow = hitTable.size() > before;
        boolean passed = near(m_20182_(), goal, 0.7);
        if (landedNow || passed) {
            setPhase(Phase.OVERSHOOT);
        } else if (phaseAge >= NatalSwordArtRules.JINGHONG_PURSUE_MAX_TICKS || owner.m_20280_(this) > 1600) {
            beginReturn();
        }
    }

    private void beginArc(ServerLevel server, LivingEntity owner) {
        Entity pending = pendingTargetId == null ? null : server.m_8791_(pendingTargetId);
        // A live pending target is adopted and aimed at its eyes. Otherwise the target is cleared
        // and the pending aim point, if any, is used.
        if (pending instanceof LivingEntity living && living.m_6084_()) {
            this.targetId = living.m_20148_();
            setTargetEntity(living);
            this.aimPoint = living.m_146892_();
        } else {
            this.targetId = null;
            setTargetEntity(null);
            if (pendingAimPoint != null) this.aimPoint = pendingAimPoint;
        }
        pendingTargetId = null;
        pendingAimPoint = null;
        // The side vector is the heading crossed with world up. Retarget parity flips it, so
        // alternate arcs swing to opposite sides. A vertical heading falls back to +X.
        Vec3 fwd = NatalSwordSteering.normalizeOr(velocity, new Vec3(0, 0, 1));
        Vec3 side = NatalSwordSteering.normalizeOr(fwd.m_82537_(new Vec3(0, 1, 0)), new Vec3(1, 0, 0))
                .m_82490_(retargets % 2 == 0 ? 1.0 : -1.0);
        arcPoint = m_20182_().m_82549_(side.m_82490_(NatalSwordArtRules.ARC_SIDE)).m_82520_(0, NatalSwordArtRules.ARC_UP, 0);
        setPhase(Phase.ARC);
        server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.7F, 1.55F);
    }

    /** Redirect a Jinghong strike to a new target or point (at most twice). */
    public boolean retarget(@Nullable LivingEntity target, Vec3 aim) {
        // Only a Jinghong blade in PURSUE, OVERSHOOT or ARC with retargets left accepts a
        // retarget. The counter is spent even if the pending target later turns out dead.
        if (mode != Mode.JINGHONG || retargets >= NatalSwordArtRules.JINGHONG_RETARGET_MAX) return false;
        if (phase != Phase.PURSUE && phase != Phase.OVERSHOOT && phase != Phase.ARC) return false;
        retargets++;
        pendingTargetId = target == null ? null : target.m_20148_();
        pendingAimPoint = aim;
        if (phase == Phase.PURSUE) {
            // End the current leg so the next pass is the pending one.
            velocity = velocity.m_82556_() < 1.0E-4 ? NatalSwordChoreography.forward(0.0F) : velocity;
            setPhase(Phase.OVERSHOOT);
        }
        return true;
    }

    /** Retargets already spent. */
    public int retargetsUsed() { return retargets; }

    // ---- Split: ring, then flight ----

    private void tickSplit(ServerLevel server, LivingEntity owner) {
        float yaw = owner.f_20883_;
        switch (phase) {
            case CORRIDOR, APPROACH, DOCKING -> tickReturn(server, owner);
            case RING -> {
                int tick = phaseAge;
                // Each blade's ring point depends on its index, the blade count and the surge
                // state, so all blades share one formation around the owner.
                Vec3 main = NatalSwordChoreography.splitRingPoint(owner.m_20182_(), yaw, tick, 0, blades, surge, surgeTick);
                int before = hitTable.size();
                // The ring deals 6/14 of base damage per sweep. Base 14 gives 6.
                placeSweeping(server, owner, main, 6.0F * baseDamage / 14.0F, 2);
                if (this.m_213877_()) return; // removed during the sweep
                for (int i = 1; i < blades; i++) {
                    Vec3 p = NatalSwordChoreography.splitRingPoint(owner.m_20182_(), yaw, tick, i, blades, surge, surgeTick);
                    int b = shadowTables.get(i - 1).size();
                    shadowSweep(server, owner, i - 1, p, 6.0F * baseDamage / 14.0F, 2);
                    // -1 acts as a sentinel, meaning a shadow hit, so any blade landing a hit
                    // triggers the surge below.
                    if (shadowTables.get(i - 1).size() > b) before = -1; // a shadow landed a hit
                }
                // The surge latches only once. The stage packet then carries surgeTick in its seed
                // field, so clients re-time the ring from that tick.
                if (!surge && (before < 0 || hitTable.size() > before)) {
                    surge = true;
                    surgeTick = tick;
                    setFlag(FLAG_SURGE, true);
                    server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                            SoundEvents.f_144052_, SoundSource.PLAYERS, 1.15F, 0.9F);
                    sendStage();
                }
                if (phaseAge >= NatalSwordArtRules.SPLIT_RING_TICKS) launchSplit(server, owner);
            }
            case FLIGHT -> {
                int t = phaseAge;
                // Each flight tick is computed from the fixed launch point and the blade's target
                // tip in stagePoints[0], so the path does not depend on where the blade was
                // blocked.
                Vec3 main = NatalSwordChoreography.splitFlightPoint(flightFrom, stagePoints.get(0), t);
                // Without stopping on blocks, this fails only on a non-resident point or a
                // barrier. Both send the blade home.
                if (!moveStriking(server, owner, main, baseDamage, true, false, 3)) {
                    if (!isReturning()) beginReturn();
                    return;
                }
                // Shadow i flies from its own launch origin to stagePoints[i], clipped by blocks
                // and barriers, using the shadow damage.
                for (int i = 1; i < blades && i < stagePoints.size(); i++) {
                    Vec3 from = shadowLaunch.size() > i - 1 ? shadowLaunch.get(i - 1) : flightFrom;
                    Vec3 p = NatalSwordChoreography.splitFlightPoint(from, stagePoints.get(i), t);
                    shadowSweep(server, owner, i - 1, p, secondaryDamage, 3, true);
                }
                // Split flight lasts 20 ticks, then every blade returns through the main one.
                if (phaseAge >= 20) beginReturn();
            }
            default -> beginReturn();
        }
    }

    /** Per-shadow launch origins, fixed when the ring launches. */
    private final List<Vec3> shadowLaunch = new ArrayList<>();
    /**
     * Qi already paid for the Dharma opener, stored for callers and clamped to zero or more.
     */
    private long paidOpenerQi;
    /**
     * Whether the Command blade is currently held. Held dashes arc instead of going back to SEEK,
     * and held arcs return to SEEK.
     */
    private boolean commandHeld;

    /** Send each blade to a forward hostile target, or along a fan when there are too few. */
    private void launchSplit(ServerLevel server, LivingEntity owner) {
        float yaw = owner.f_20883_;
        // Blade i takes candidate i. Blades beyond the candidate count get fan targets numbered
        // from 0 among themselves. With 4 blades and 2 candidates, blades 2 and 3 take fan slots 0
        // and 1 at 16 blocks.
        List<LivingEntity> candidates = NatalSwordArtHandler.hostileTargets(
                server, owner, 16.0, owner.m_20154_());
        stagePoints.clear();
        shadowLaunch.clear();
        // A new launch re-arms every shadow that a wall stopped in the previous flight.
        Arrays.fill(shadowBlocked, false);
        Vec3 look = owner.m_20154_();
        Vec3 eye = owner.m_146892_();
        int empty = 0;
        for (int i = 0; i < blades; i++) {
            Vec3 tip;
            if (i < candidates.size()) {
                LivingEntity t = candidates.get(i);
                // Candidates are aimed at 55% of their height, the same as the Jinghong pursuit.
                tip = t.m_20182_().m_82520_(0, t.m_20206_() * 0.55, 0);
            } else {
                tip = NatalSwordChoreography.fanTarget(eye, look, empty++, 16.0);
            }
            stagePoints.add(tip);
            if (i > 0) {
                shadowLaunch.add(NatalSwordChoreography.splitRingPoint(owner.m_20182_(), yaw,
                        phaseAge, i, blades, surge, surgeTick));
            }
        }
        flightFrom = m_20182_();
        // Each shadow's sweep start is reset to its launch origin, so its first flight segment
        // starts where it left the ring.
        for (int i = 0; i < shadowPrev.size(); i++) shadowPrev.set(i, shadowLaunch.get(i));
        // The final layout is blade tips followed by shadow origins. 3 blades give 5 points: tips
        // 0..2, then origins for shadows 1 and 2.
        stagePoints.addAll(shadowLaunch);
        setPhase(Phase.FLIGHT);
        server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 1.1F);
        server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9F, 0.7F);
    }

    // ---- Cage ----

    private void tickCage(ServerLevel server, LivingEntity owner) {
        // Once the cage gives up or finishes, the blade is already in CORRIDOR, APPROACH or
        // DOCKING and only returns.
        if (phase != Phase.CAGE) {
            // Outside the cage phase the blade is returning.
            tickReturn(server, owner);
            return;
        }
        // Counts from 0 on the first cage tick. The cage runs ticks 0..117, then returns.
        int tick = phaseAge - 1;
        if (tick >= 118) {
            beginReturn();
            return;
        }
        // The owner straying more than 32 blocks from the cage ends it.
        if (owner.m_20238_(anchor) > 32.0 * 32.0) {
            beginReturn();
            return;
        }
        int stage = NatalSwordChoreography.cageStageOf(tick);
        LivingEntity target = resolveTarget(server);
        // A new stage clears all hit memory and plays a rising chime. Stage 3 freezes the anchor
        // on the target, stage 4 adds the burst cue, and the stage clock is restamped to game time
        // minus the cage tick.
        if (stage != cageStage) {
            cageStage = stage;
            hitTable.clear();
            for (var t : shadowTables) t.clear();
            if (stage == 3) {
                // Freeze the anchor for the seal.
                if (target != null) anchor = target.m_20182_();
                setAnchorData(anchor);
                server.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                        SoundEvents.f_11745_, SoundSource.PLAYERS, 1.0F, 0.6F);
            }
            if (stage == 4) {
                server.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                        SoundEvents.f_11736_, SoundSource.PLAYERS, 1.2F, 0.5F);
            }
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_12520_, SoundSource.PLAYERS, 0.76F + 0.1F * stage, 1.55F - 0.08F * stage);
            // Re-stamp the stage clock for the new stage.
            this.f_19804_.m_135381_(DATA_STAGE_START, (int) (this.m_9236_().m_46467_() - tick));
            sendStage();
        }
        // Before the seal the cage follows its live target. From stage 3 it stays on the frozen
        // anchor.
        Vec3 liveAnchor = stage < 3 && target != null ? target.m_20182_() : anchor;
        float yaw = owner.f_20883_;
        // Sweep damage scales by each stage's table value relative to stage 0, and stages 3 and 4
        // sweep nothing. With an illustrative ratio of 1.5, base damage 10 gives 15.
        float sweepDamage = stage < 3
                ? baseDamage * NatalSwordArtRules.CAGE_SWEEP_BASE[stage] / NatalSwordArtRules.CAGE_SWEEP_BASE[0]
                : 0.0F;
        Vec3 main = NatalSwordChoreography.cagePoint(owner.m_20182_(), liveAnchor, yaw, tick, 0, blades);
        placeSweeping(server, owner, main, sweepDamage, 4);
        if (this.m_213877_()) return; // removed during the sweep
        for (int i = 1; i < blades; i++) {
            Vec3 p = NatalSwordChoreography.cagePoint(owner.m_20182_(), liveAnchor, yaw, tick, i, blades);
            shadowSweep(server, owner, i - 1, p, sweepDamage, 4);
        }
        // Seal stage: mark an escape, otherwise slow everything inside the cage.
        if (stage == 3) {
            // The first time the target is beyond the escape distance during the seal, the escape
            // flag latches and the slowing stops for the rest of the cage.
            if (target != null && !cageEscaped && target.m_20238_(anchor) > NatalSwordArtRules.CAGE_ESCAPE_DISTANCE * NatalSwordArtRules.CAGE_ESCAPE_DISTANCE) {
                cageEscaped = true;
                setFlag(FLAG_ESCAPED, true);
            }
            // Every fifth cage tick, slows every harmable entity in a box CAGE_RADIUS wide and 2.5
            // tall around the anchor.
            if (!cageEscaped && tick % 5 == 0) {
                AABB area = new AABB(anchor, anchor).m_82377_(NatalSwordArtRules.CAGE_RADIUS, 2.5, NatalSwordArtRules.CAGE_RADIUS);
                for (LivingEntity e : server.m_6443_(LivingEntity.class, area, candidate ->
                        NatalSwordHitBeams.canHarm(server, owner, candidate))) {
                    ImmortalBodyEffects.add(e,
                            new MobEffectInstance(MobEffects.f_19597_, NatalSwordArtRules.CAGE_SLOW_TICKS, NatalSwordArtRules.CAGE_SLOW_AMPLIFIER, false, true), owner);
                }
            }
        }
        // The burst fires once, at or after the choreography's burst tick.
        if (stage == 4 && !cageBurstDone
                && tick >= NatalSwordChoreography.cageBurstTick()) {
            cageBurstDone = true;
            // Cleared so targets swept earlier can still take the burst.
            hitTable.clear();
            // Final burst at the anchor.
            NatalSwordHitBeams.burst(server, owner, this, anchor.m_82520_(0, 0.5, 0), NatalSwordArtRules.CAGE_BURST_RADIUS, NatalSwordArtRules.CAGE_BURST_HEIGHT,
                    secondaryDamage, 0.35, hitTable, age,
                    0.35, 12);
            NatalSwordImpactPacket.send(server, anchor.m_82520_(0, 0.6, 0), new Vec3(0, 1, 0),
                    (byte) 2, 4.2F);
            server.m_8767_(ParticleTypes.f_235902_,
                    anchor.f_82479_, anchor.f_82480_ + 0.8, anchor.f_82481_, 1, 0, 0, 0, 0);
            server.m_8767_(ParticleTypes.f_175830_,
                    anchor.f_82479_, anchor.f_82480_ + 1.0, anchor.f_82481_, 52, 1.6, 0.8, 1.6, 0.15);
            server.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                    SoundEvents.f_11668_, SoundSource.PLAYERS, 2.0F, 0.5F);
            server.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
                    SoundEvents.f_215771_, SoundSource.PLAYERS, 1.25F, 0.78F);
        }
    }

    // ---- Dharma ----

    /** Qi already paid for the opener. */
    public void setPaidOpenerQi(long qi) {
        // Negative amounts are clamped to 0.
        this.paidOpenerQi = Math.max(0L, qi);
    }

    public long paidOpenerQi() { return paidOpenerQi; }

    public void setCharge(long qi) {
        // Negative qi is clamped to 0. Only a charging blade on the server updates its target
        // scale, and a missing owner counts as rank 0.
        this.chargedQi = Math.max(0L, qi);
        if (phase == Phase.DHARMA_CHARGE && this.m_9236_() instanceof ServerLevel) {
            LivingEntity owner = resolveBondOwner();
            double rank = owner == null ? 0.0 : NatalSwordArtHandler.rankOf(owner);
            // While charging, the target scale follows the charged qi and the owner's rank.
            chargeScale = NatalSwordArtRules.dharmaScale(chargedQi, rank);
        }
    }

    /**
     * Release the charged sword along the charge direction. Returns false when the launch does not
     * match the server's own geometry or when the rush start is not in resident chunks.
     */
    public boolean releaseDharma(NatalSwordChoreography.DharmaLaunch launch,
                                 long charged, float directDamage) {
        // Accepts only a launch made from this blade's own geometry. The requested end tip must
        // lie ahead along chargeDir with no sideways offset, and the launch's charge direction,
        // rush direction and start must match the server's values to within a squared distance of
        // 1e-8.
        if (phase != Phase.DHARMA_CHARGE || launch == null) return false;
        LivingEntity owner = resolveBondOwner();
        double rank = owner == null ? 0.0 : NatalSwordArtHandler.rankOf(owner);
        float scale = NatalSwordArtRules.dharmaScale(charged, rank);
        // Rebuild the release geometry from the server's own tip.
        Vec3 actualTip = cloudTipForRelease();
        Vec3 start = NatalSwordChoreography.dharmaCenterForTip(actualTip, chargeDir, scale);
        Vec3 requestedTip = launch.endTip();
        Vec3 tipOffset = requestedTip.m_82546_(actualTip);
        // The projection of the requested tip offset on chargeDir. For example, a tip at
        // (0,100,0), direction (0,-1,0) and request (0,60,0) give 40 with a zero sideways part, so
        // the request passes.
        double dir = tipOffset.m_82526_(chargeDir);
        boolean valid = Double.isFinite(dir) && dir > 0.0
                && !(launch.chargeDir().m_82557_(chargeDir) > 1.0E-8)
                && !(launch.rushDir().m_82557_(chargeDir) > 1.0E-8)
                && !(launch.start().m_82557_(start) > 1.0E-8)
                && !(tipOffset.m_82546_(chargeDir.m_82490_(dir)).m_82556_() > 1.0E-8);
        if (!valid) return false;
        // The rush origin is the blade centre pulled back 1.2 along the charge direction.
        Vec3 origin = NatalSwordChoreography.dharmaRushOrigin(start, chargeDir,
                1.2);
        if (this.m_9236_() instanceof ServerLevel server) {
            // The tip at the rush origin and the hilt one blade length further back must both be
            // resident, as must the origin itself, or the release is refused and the blade keeps
            // charging.
            Vec3 tip0 = actualTip.m_82546_(chargeDir.m_82490_(1.2));
            Vec3 hilt0 = tip0.m_82546_(chargeDir.m_82490_(NatalSwordChoreography.dharmaLength(scale)));
            // Tip, rush origin and hilt must all be resident.
            if (!ChunkResidency.isResident(server, BlockPos.m_274446_(tip0))
                    || !ChunkResidency.isResident(server, BlockPos.m_274446_(origin))
                    || !ChunkResidency.isResident(server, BlockPos.m_274446_(hilt0))) {
                return false;
            }
        }
        // Commits the release. Age restarts at 0, so MAX_AGE counts from here, and the damage
        // floor of 1 is applied again.
        this.chargedQi = charged;
        this.chargeScale = scale;
        this.age = 0;
        this.baseDamage = Math.max(1.0F, directDamage);
        this.setDirectHitDamage(baseDamage);
        this.releaseTip = actualTip;
        this.skyTip = actualTip;
        this.rushDir = chargeDir;
        this.holdAnchor = actualTip.m_82546_(chargeDir.m_82490_(NatalSwordChoreography.dharmaLength(scale)));
        this.rushStart = start;
        this.endTip = launch.endTip();
        this.rushPull = 1.2;
        this.rushOrigin = origin;
        // Recomputes the maximum rush travel from the origin, direction, end tip and final scale.
        this.rushLimit = NatalSwordChoreography.dharmaRushLimit(
                rushOrigin, rushDir, endTip, chargeScale);
        this.braceFrom = m_20182_();
        this.braceScale = renderScale();
        this.anchor = rushStart;
        setAnchorData(anchor);
        // Slots 0..11 are rebuilt for clients. beginDharmaImpact later writes the impact tick into
        // slot 10 and pads the list to 16.
        stagePoints.clear();
        // [0] brace start  [1] hold anchor  [2] point along the charge direction
        // [3] rush start   [4] point along the rush direction
        stagePoints.add(braceFrom);
        stagePoints.add(holdAnchor);
        // Far points along the charge and rush directions, at 64 and 256 blocks. Slot 7 uses the
        // rush limit instead.
        stagePoints.add(holdAnchor.m_82549_(chargeDir.m_82490_(64.0)));
        stagePoints.add(rushStart);
        stagePoints.add(rushStart.m_82549_(rushDir.m_82490_(256.0)));
        // [5] end tip  [6] rush origin  [7] rush limit point
        stagePoints.add(endTip);
        stagePoints.add(rushOrigin);
        stagePoints.add(rushOrigin.m_82549_(rushDir.m_82490_(rushLimit)));
        // [8] sky tip  [9] grow ticks
        stagePoints.add(skyTip);
        // The grow tick count rides in the x component, so clients keep the same timing offset the
        // server uses for audio and the swarm.
        stagePoints.add(new Vec3(growTicks, 0, 0));
        // [10] impact tick, filled in at impact
        stagePoints.add(Vec3.f_82478_);
        // [11] release tip
        stagePoints.add(releaseTip);
        // The channel stops before the phase changes, and the preview packet then reaches clients.
        NatalSwordArtHandler.stopDharmaChannel(this);
        setPhase(Phase.DHARMA_PREVIEW);
        return true;
    }

    private void tickDharma(ServerLevel server, LivingEntity owner) {
        // Starts a new terrain-work tick before any phase runs, including return ticks.
        dharmaTerrain.beginTick();
        switch (phase) {
            case DHARMA_PREVIEW -> {
                // Over 64 ticks the scale eases from the release scale to the charged scale while
                // the body braces. At phaseAge 64 the scale is set to exactly chargeScale,
                // whatever the easing gives.
                double t = phaseAge / 64.0;
                double e = NatalSwordSteering.smoothstep(t);
                double scale = braceScale + (chargeScale - braceScale) * e;
                setScale((float) scale);
                Vec3 p = NatalSwordChoreography.dharmaBraceCenter(releaseTip, skyTip, chargeDir, rushDir,
                        scale, rushPull, phaseAge);
                // A brace position in a non-resident chunk abandons the strike and sends the blade
                // home.
                if (!ChunkResidency.isResident(server, BlockPos.m_274446_(p))) {
                    beginReturn();
                    return;
                }
                this.velocity = p.m_82546_(m_20182_());
                this.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
                // At the end of the preview the body jumps to the rush origin, the tip probes
                // start at the launch tip, and the swarm starts 5 blocks behind the cloud tip for
                // growTicks + 64 ticks.
                if (phaseAge >= 64) {
                    setScale(chargeScale);
                    this.m_6034_(rushOrigin.f_82479_, rushOrigin.f_82480_, rushOrigin.f_82481_);
                    lastTip = skyTip.m_82546_(rushDir.m_82490_(rushPull));
                    lastCarve = lastTip;
                    dharmaSwarm.start(cloudBaseTip.m_82546_(rushDir.m_82490_(5.0)), rushDir, growTicks + 64, seed);
                    setPhase(Phase.DHARMA_FALL);
                }
            }
            case DHARMA_FALL -> tickDharmaRush(server, owner, chargeScale);
            case DHARMA_HOLD -> tickDharmaImpact(server, owner);
            case CORRIDOR, APPROACH, DOCKING -> tickReturn(server, owner);
            case DHARMA_CHARGE -> {
                // The blade grows each tick along the latched direction. The tip, hilt and body
                // centre are all recomputed from the grow tick and the current scale.
                growTicks++;
                double scale = NatalSwordChoreography.dharmaGrowScale(growTicks, chargeScale);
                setScale((float) scale);
                // The emerging tip grows along the latched charge direction.
                skyTip = NatalSwordChoreography.dharmaEmergingTip(cloudBaseTip, chargeDir, growTicks);
                holdAnchor = skyTip.m_82546_(chargeDir.m_82490_(NatalSwordChoreography.dharmaLength(scale)));
                Vec3 p = NatalSwordChoreography.dharmaCenterForTip(skyTip, chargeDir, scale);
                // The owner, the blade centre and the emerging tip must all stay in resident
                // chunks, or the charge is given up.
                if (!ChunkResidency.isResident(server, owner.m_20183_())
                        || !ChunkResidency.isResident(server, BlockPos.m_274446_(p))
                        || !ChunkResidency.isResident(server, BlockPos.m_274446_(skyTip))) {
                    // Owner, center or tip outside resident chunks: give up the charge.
                    beginReturn();
                    return;
                }
                this.velocity = p.m_82546_(m_20182_());
                this.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
            }
            default -> beginReturn();
        }
        // The audio clock counts charge ticks while charging and grow ticks plus phase ticks
        // afterwards, so it does not jump back to 0 at release.
        dharmaAudio.update(this, cloudBaseTip.m_82546_(chargeDir.m_82490_(37.0)),
                phase == Phase.DHARMA_CHARGE ? phaseAge : growTicks + phaseAge, phaseAge);
    }

    /** Rush phase: the tip advances along the rush direction until it makes contact or stops. */
    private void tickDharmaRush(ServerLevel server, LivingEntity owner, double scale) {
        // Travel follows the rush distance curve but never passes rushLimit.
        double travelled = Math.min(rushLimit, NatalSwordChoreography.dharmaRushDistance(phaseAge));
        Vec3 candidate = dharmaLaunchTip().m_82549_(rushDir.m_82490_(travelled));
        // safeDharmaTip may pull the candidate back. Any pull-back of more than 1e-5 blocks counts
        // as an early end.
        Vec3 safeTip = safeDharmaTip(server, candidate);
        boolean endedEarly = safeTip.m_82557_(candidate) > 1.0E-10;
        // Looks for the first entity or block contact between the last tip and the safe tip, using
        // the hit radius for the current scale.
        DharmaSwordCollision.Contact contact = DharmaSwordCollision.firstContact(
                server, owner, this, lastTip, safeTip, NatalSwordArtRules.dharmaHitRadius(scale));
        Vec3 visibleTip = contact == null ? safeTip : contact.point();
        // A block contact that cannot be carved, either because terrain changes are off or because
        // the block refuses, latches a combat stop at the contact.
        if (contact != null && contact.block() != null
                && (!SpellTerrainDestructionHelper.canModifyBlocks(server, owner)
                        || !DharmaSwordCollision.canCarve(server, owner, contact.block().m_82425_()))) {
            // A block that cannot be carved is a combat stop.
            latchDharmaCombatFrontier(contact.point());
        }
        // A contact starts the impact. The phase becomes DHARMA_HOLD with phaseAge 0, but this
        // tick's step still runs to move the tip.
        if (contact != null) {
            beginDharmaImpact(server, visibleTip, contact.kind(), contact.normal());
        }
        if (!moveDharmaStep(server, owner, visibleTip)) return;
        // Without a contact, the impact starts anyway when the tip is held back, reaches the rush
        // limit, or reaches 36 fall ticks. Kind 0 with a zero normal records no surface and emits
        // no main impact.
        if (!impactDone && (endedEarly
                || travelled >= rushLimit - 1.0E-9
                || phaseAge >= 36)) {
            beginDharmaImpact(server, visibleTip, 0, Vec3.f_82478_);
        }
        // A tip held back by terrain with no contact records how far from the anchor it stopped,
        // and resends the impact data.
        if (endedEarly && contact == null && impactDone) {
            // Stopped short without a contact: record the visual stop distance.
            dharmaVisualStop = Math.max(0.0, visibleTip.m_82546_(anchor).m_82526_(rushDir));
            updateDharmaImpactStage();
        }
    }

    /** Hold phase after impact: the blade extends to its impact depth, then returns. */
    private void tickDharmaImpact(ServerLevel server, LivingEntity owner) {
        // The hold length comes from the impact tick count for the blade's length. Once it has
        // passed, companion impacts are drained each tick for up to 32 more ticks before
        // returning.
        double length = NatalSwordChoreography.dharmaLength(chargeScale);
        int total = NatalSwordChoreography.dharmaImpactTicks(length);
        if (phaseAge >= total) {
            // Wait a bounded time for pending companion impacts before returning.
            dharmaTerrain.drainCompanionImpacts(server, owner, this);
            if (dharmaTerrain.hasPendingCompanionImpacts()
                    && phaseAge < total + 32) return;
            beginReturn();
            return;
        }
        // The visible depth follows the impact curve, but never passes an earlier visual stop.
        double distance = NatalSwordChoreography.dharmaImpactDistance(phaseAge, length);
        if (dharmaVisualStop >= 0.0) distance = Math.min(distance, dharmaVisualStop);
        Vec3 candidate = anchor.m_82549_(rushDir.m_82490_(distance));
        Vec3 visibleTip = safeDharmaTip(server, candidate);
        // The first time terrain holds the hold-phase tip back, the stop is recorded. Later stops
        // keep the first value.
        if (visibleTip.m_82557_(candidate) > 1.0E-10 && dharmaVisualStop < 0.0) {
            // Terrain stopped the visible blade: record where.
            dharmaVisualStop = Math.max(0.0, visibleTip.m_82546_(anchor).m_82526_(rushDir));
            updateDharmaImpactStage();
        }
        if (!moveDharmaStep(server, owner, visibleTip)) return;
    }

    private Vec3 safeDharmaTip(ServerLevel server, Vec3 desiredTip) {
        // Probes both the tip path and the path of the blade centre. The centre result is moved
        // forward by half a length so it is compared in tip terms, and whichever stops earlier
        // along rushDir from the last tip wins.
        Vec3 frontier = DharmaSwordCollision.safeMotionEnd(server, lastTip, desiredTip);
        double half = NatalSwordChoreography.dharmaLength(chargeScale) * 0.5;
        Vec3 desiredCenter = desiredTip.m_82546_(rushDir.m_82490_(half));
        Vec3 frontCenter = DharmaSwordCollision.safeMotionEnd(
                server, m_20182_(), desiredCenter);
        Vec3 hilt = frontCenter.m_82549_(rushDir.m_82490_(half));
        // Use whichever of the tip probe and the center probe stops earlier along the rush.
        return hilt.m_82546_(lastTip).m_82526_(rushDir) < frontier.m_82546_(lastTip).m_82526_(rushDir)
                ? hilt : frontier;
    }

    private Vec3 dharmaLaunchTip() {
        // The fixed point every Dharma travel and stop distance is measured from. It moves only if
        // skyTip, rushDir or rushPull change.
        return skyTip.m_82546_(rushDir.m_82490_(rushPull));
    }

    /**
     * Advance the Dharma tip to {@code tip}: latch hard walls, detect the first surface, check
     * protection barriers, then tick the swarm, carve terrain, drain companion impacts and sweep
     * damage. Returns false when the step was stopped or the blade ended or started returning.
     */
    private boolean moveDharmaStep(ServerLevel server, LivingEntity owner, Vec3 tip) {
        // The order matters. Walls and the surface are recorded first, then the barrier check,
        // which can stop the step. The swarm and carving run next, then companions and the damage
        // sweep, and the body moves only when nothing has ended the blade.
        Vec3 previous = lastTip;
        double length = NatalSwordChoreography.dharmaLength(chargeScale);
        boolean breakableTerrain = SpellTerrainDestructionHelper.canModifyBlocks(server, owner);
        BlockHitResult block = ChunkResidency.residentClip(server, previous, tip,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        // When terrain cannot be modified, the plain block clip counts as the hard wall, so any
        // block latches a combat stop.
        BlockHitResult hardWall = breakableTerrain
                ? DharmaSwordCollision.firstUnbreakable(server, owner, this, previous, tip) : block;
        if (hardWall.m_6662_() != HitResult.Type.MISS) latchDharmaCombatFrontier(hardWall.m_82450_());
        // The first block struck after impact becomes the surface. This starts the terrain wave
        // and emits the main impact, with kind 2.
        if (impactDone && dharmaSurfaceAge < 0 && block.m_6662_() != HitResult.Type.MISS) {
            dharmaSurface = block.m_82450_();
            dharmaSurfaceNormal = Vec3.m_82528_(block.m_82434_().m_122436_());
            dharmaSurfaceAge = phaseAge;
            emitDharmaMainImpact(server, dharmaSurface, dharmaSurfaceNormal, (byte) 2);
            updateDharmaImpactStage();
        }
        // A protection barrier stops the step before any carving or swarm work.
        if (dharmaTouchesBarrier(server, owner, previous, tip,
                2.25, dharmaCombatStopTravel)) return false;
        // No latched stop means no combat stop point. Otherwise the point is that distance along
        // the rush from the launch tip.
        Vec3 combatStop = !Double.isFinite(dharmaCombatStopTravel) ? null
                : dharmaLaunchTip().m_82549_(rushDir.m_82490_(dharmaCombatStopTravel));
        dharmaTerrain.prepareGeometry(tip, rushDir, combatStop);
        // The swarm is given the tip's travel along the rush from the launch tip, never less than
        // 0.
        dharmaSwarm.tick(server, owner, this, dharmaTerrain,
                Math.max(0.0, tip.m_82546_(dharmaLaunchTip()).m_82526_(rushDir)), baseDamage);
        // The swarm may have ended or recalled the blade.
        if (this.m_213877_() || this.isReturning()) return false;
        // Carving waits until a surface has been found and only runs where terrain may be
        // modified. The path carve is clipped to the combat stop and skipped once the segment lies
        // entirely beyond it.
        if (breakableTerrain && dharmaSurfaceAge >= 0) {
            Vec3 carvingEnd = clipDharmaCombatEnd(previous, tip, dharmaCombatStopTravel);
            if (carvingEnd != null) {
                dharmaTerrain.cutPath(server, owner, this, previous, carvingEnd,
                        NatalSwordArtRules.dharmaCarveRadius(chargeScale));
            }
            dharmaTerrain.cutBlade(server, owner, this, dharmaLaunchTip(), tip, rushDir, length, combatStop);
            if (dharmaSurfaceAge >= 0) {
                dharmaTerrain.wave(server, owner, this, dharmaSurface, dharmaSurfaceNormal,
                        length, phaseAge - dharmaSurfaceAge);
            }
        }
        // Companion impacts are drained on every step, even when nothing was carved.
        dharmaTerrain.drainCompanionImpacts(server, owner, this);
        sweepDharmaDamage(server, owner, dharmaLaunchTip(), previous, tip,
                NatalSwordArtRules.dharmaHitRadius(chargeScale), dharmaCombatStopTravel);
        // The damage sweep may have ended or recalled the blade.
        if (this.m_213877_() || this.isReturning()) return false;
        // The body sits half a blade length behind the tip, and velocity is the body's
        // displacement this step.
        Vec3 center = tip.m_82546_(rushDir.m_82490_(length * 0.5));
        this.velocity = center.m_82546_(m_20182_());
        this.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        lastTip = tip;
        lastCarve = tip;
        // Travel is recorded as a projection on rushDir, so it does not depend on any sideways
        // drift.
        rushTravelled = tip.m_82546_(dharmaLaunchTip()).m_82526_(rushDir);
        return true;
    }

    /** Record the nearest combat stop along the rush. */
    private void latchDharmaCombatFrontier(Vec3 point) {
        // Keeps the nearest stop. Stops at 30 then 25 leave 25, and a later 35 is ignored.
        // Negative projections are clamped to 0.
        double distance = Math.max(0.0, point.m_82546_(dharmaLaunchTip()).m_82526_(rushDir));
        if (!Double.isFinite(dharmaCombatStopTravel) || distance < dharmaCombatStopTravel) {
            dharmaCombatStopTravel = distance;
            rushBlocked = true;
            if (impactDone) updateDharmaImpactStage();
        }
    }

    /** Trim one frame segment to the latched combat stop; returns null when fully stopped. */
    @Nullable
    private Vec3 clipDharmaCombatEnd(Vec3 from, Vec3 to, double stopTravel) {
        // With no latched stop, the segment is returned whole.
        if (!Double.isFinite(stopTravel)) return to;
        double start = from.m_82546_(dharmaLaunchTip()).m_82526_(rushDir);
        double end = to.m_82546_(dharmaLaunchTip()).m_82526_(rushDir);
        // For example, with the stop at 10: a segment starting at or beyond 10 returns null, one
        // ending at 9 is kept whole, and one from 6 to 14 is cut at alpha 0.5, its midpoint.
        if (start >= stopTravel - 1.0E-7) return null;
        if (end <= stopTravel) return to;
        double span = Math.max(1.0E-12, end - start);
        double alpha = Math.max(0.0, Math.min(1.0, (stopTravel - start) / span));
        return from.m_165921_(to, alpha);
    }

    /** Probe the allowed prefix of this step against protection barriers. */
    private boolean dharmaTouchesBarrier(ServerLevel server, LivingEntity owner,
            Vec3 from, Vec3 to, double radius, double stopTravel) {
        // Only the part of the step before the combat stop is probed, and also trimmed to safe
        // motion. A step starting in a non-resident chunk is never treated as hitting a barrier.
        Vec3 clipped = clipDharmaCombatEnd(from, to, stopTravel);
        if (clipped == null || !ChunkResidency.isResident(server, BlockPos.m_274446_(from))) {
            return false;
        }
        clipped = DharmaSwordCollision.safeMotionEnd(server, from, clipped);
        SectProtectionDomeHandler.BarrierHit hit =
                SectProtectionDomeHandler.touchProjectileBarrier(
                        server, this, from, clipped, owner, baseDamage, radius, null);
        if (hit == null) return false;
        impactOnBarrier(hit.hitPos());
        return true;
    }

    private void sweepDharmaDamage(ServerLevel server, LivingEntity owner, Vec3 launchTip,
            Vec3 from, Vec3 endpoint, double radius, double stopTravel) {
        // No damage unless the whole ray from the launch tip is in resident chunks.
        if (ChunkResidency.residentRayPrefixEnd(
                server, launchTip, endpoint).m_82557_(endpoint) > 1.0E-10) return;
        // A wall between the launch tip and the endpoint that is still standing, not carved, caps
        // the damage stop at that wall's travel. This keeps damage from passing through terrain
        // the carving has not reached.
        BlockHitResult uncarvedWall = ChunkResidency.residentClip(server, launchTip, endpoint,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        if (uncarvedWall.m_6662_() != HitResult.Type.MISS) {
            Vec3 wallTip = uncarvedWall.m_82450_();
            double wallTravel = wallTip.m_82546_(dharmaLaunchTip()).m_82526_(rushDir);
            stopTravel = Double.isFinite(stopTravel)
                    ? Math.min(stopTravel, wallTravel) : wallTravel;
        }
        // The segment is trimmed to the stop, skipped when nothing is left or when its start is
        // not resident, then shortened to the safe motion end.
        Vec3 to = clipDharmaCombatEnd(from, endpoint, stopTravel);
        if (to == null || !ChunkResidency.isResident(server, BlockPos.m_274446_(from))) return;
        to = DharmaSwordCollision.safeMotionEnd(server, from, to);
        BlockHitResult terrainWall = ChunkResidency.residentClip(
                server, from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
        // A segment cut short by the stop, by safe motion or by a block clip counts as blocked.
        boolean combatBlocked = to.m_82557_(endpoint) > 1.0E-10 || terrainWall.m_6662_() != HitResult.Type.MISS;
        if (terrainWall.m_6662_() != HitResult.Type.MISS) {
            to = terrainWall.m_82450_();
        }
        if (combatBlocked) {
            // Pull a stopped sweep back by up to the hit radius so it ends in front of the wall.
            to = to.m_82546_(rushDir.m_82490_(Math.max(0.0,
                    Math.min(radius, to.m_82546_(from).m_82526_(rushDir)))));
        }
        // Sweeps a wide, line-of-sight-checked band of hit radius around the trimmed segment,
        // using the main hit table and base damage.
        NatalSwordHitBeams.sweepWideVisible(server, owner, this, from, to, radius, baseDamage,
                hitTable, age, 1800, 24,
                0.9);
    }

    private void beginDharmaImpact(ServerLevel server, Vec3 point, int kind, Vec3 normal) {
        // Only the first impact counts, whether it comes from a contact, a timeout or a barrier.
        if (impactDone) return;
        impactDone = true;
        dharmaImpactKind = kind;
        anchor = point;
        setAnchorData(anchor);
        // A real surface normal marks a surface contact.
        if (normal.m_82556_() > 0.5) {
            // A normal with squared length above 0.5 counts as a real surface, so its age starts
            // at 0. A zero normal, from a timeout, leaves the surface unset.
            dharmaSurface = point;
            dharmaSurfaceNormal = normal;
            dharmaSurfaceAge = 0;
        }
        // Slot 10 records the impact tick; slots 12..15 carry impact data.
        if (stagePoints.size() > 10) stagePoints.set(10, new Vec3(phaseAge, 0, 0));
        while (stagePoints.size() < 16) stagePoints.add(Vec3.f_82478_);
        // Slots 12..15 are written before setPhase, so the packet sent with the phase change
        // already carries the impact data.
        writeDharmaImpactPoints();
        // DHARMA_HOLD continues the pass, so targets already hit during the rush stay on cooldown.
        setPhase(Phase.DHARMA_HOLD);
        // A kind-0 impact (timeout or range limit) emits no main impact effect.
        if (kind != 0) {
            emitDharmaMainImpact(server, point, normal, (byte) kind);
        }
    }

    private void emitDharmaMainImpact(ServerLevel server, Vec3 point,
            Vec3 normal, byte kind) {
        // A missing normal points the effect back against the rush. The radius grows from 3.5 at
        // blade length 40 to 6.0 at 84, so length 62 gives 4.75.
        Vec3 outward = normal.m_82556_() > 0.5 ? normal : rushDir.m_82490_(-1.0);
        float radius = (float) (3.5 + 2.5 * Math.max(0.0, Math.min(1.0,
                (NatalSwordChoreography.dharmaLength(chargeScale) - 40.0) / 44.0)));
        DharmaImpactPacket.send(server, this, nextDharmaImpactSequence(), -1, point, outward, rushDir,
                radius, seed, -1, kind);
        playDharmaImpactSound(server, point);
    }

    private void playDharmaImpactSound(ServerLevel server, Vec3 point) {
        // The main contact sound plays once per blade, whether it is triggered by the main impact
        // or by a barrier.
        if (!dharmaImpactSoundPlayed) {
            dharmaImpactSoundPlayed = true;
            DharmaSwordAudio.contact(server, this, point,
                    (byte) 3, 0, seed);
        }
    }

    /** Contact sound for a companion impact. */
    public void playDharmaCompanionSound(ServerLevel server, Vec3 point,
            int sequence, int soundSeed) {
        // Companion contact sounds are not limited to one play; each uses its own sequence and
        // seed.
        DharmaSwordAudio.contact(server, this, point,
                (byte) 4, sequence, soundSeed);
    }

    private double dharmaCombatStopDistance() {
        // Returns -1 when no stop is latched. Otherwise it gives the stop's distance past the
        // anchor: a stop at 50 with the anchor at 42 along the rush gives 8, and a stop behind the
        // anchor gives 0.
        return !Double.isFinite(dharmaCombatStopTravel) ? -1.0
                : Math.max(0.0, dharmaCombatStopTravel
                        - anchor.m_82546_(dharmaLaunchTip()).m_82526_(rushDir));
    }

    private void writeDharmaImpactPoints() {
        // Slot 12 is the surface offset from the anchor, or zero before a surface. Slot 13 is the
        // surface normal, and slot 14 packs the visual stop, combat stop and surface age.
        stagePoints.set(12, dharmaSurfaceAge < 0 ? Vec3.f_82478_ : dharmaSurface.m_82546_(anchor));
        stagePoints.set(13, dharmaSurfaceNormal);
        stagePoints.set(14, new Vec3(dharmaVisualStop, dharmaCombatStopDistance(), dharmaSurfaceAge));
        // [15]: impact kind and the final impact depth.
        double length = NatalSwordChoreography.dharmaLength(chargeScale);
        double depth = NatalSwordChoreography.dharmaImpactDistance(
                NatalSwordChoreography.dharmaImpactTicks(length), length);
        // Slot 15 packs the impact kind and the full impact depth for the blade length.
        stagePoints.set(15, new Vec3(dharmaImpactKind, depth, 0));
    }

    private void updateDharmaImpactStage() {
        // Does nothing before impact or before the list holds all 16 slots, since
        // writeDharmaImpactPoints writes by index.
        if (!impactDone || stagePoints.size() != 16) return;
        writeDharmaImpactPoints();
        sendStage();
    }

    /** Dash from SEEK toward a point. */
    public boolean dash(Vec3 point) {
        // Only a Command blade in SEEK can dash. Each dash counts as a pass.
        if (mode != Mode.COMMAND || phase != Phase.SEEK) return false;
        this.dashPoint = point;
        thrustPasses++;
        Vec3 to = point.m_82546_(m_20182_());
        double vmax = NatalSwordArtRules.commandMaxSpeed(NatalSwordArtHandler.rankOf(resolveBondOwner()));
        // Heads straight for the point at the current speed or half the top speed, whichever is
        // larger. A zero offset falls back to +Z.
        this.velocity = NatalSwordSteering.normalizeOr(to, new Vec3(0, 0, 1)).m_82490_(Math.max(velocity.m_82553_(), vmax * 0.5));
        setPhase(Phase.DASH);
        // A held blade dashes silently.
        if (!commandHeld && this.m_9236_() instanceof ServerLevel server) {
            server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                    SoundEvents.f_12520_, SoundSource.PLAYERS, 0.8F, 1.35F);
        }
        return true;
    }

    /** Lock onto a target and prepare a thrust. */
    public boolean lockTarget(@Nullable LivingEntity target) {
        // Locks only from SEEK or an active strike phase. A null target is refused.
        if (mode != Mode.COMMAND || target == null) return false;
        if (phase != Phase.SEEK && phase != Phase.THRUST
                && phase != Phase.OVERSHOOT && phase != Phase.ARC && phase != Phase.DASH) return false;
        // Re-locking the same target while already locked and striking keeps the current pass
        // going instead of restarting it.
        if (target.m_20148_().equals(targetId) && hasFlag(FLAG_LOCKED) && phase != Phase.SEEK) return true;
        this.targetId = target.m_20148_();
        setTargetEntity(target);
        // A new lock resets the pass counters and the block count, then waits in LOCK_PREP before
        // thrusting.
        this.thrustPasses = 0;
        this.passesCharged = 0;
        this.loopBlocks = 0;
        setFlag(FLAG_LOCKED, true);
        setPhase(Phase.LOCK_PREP);
        return true;
    }

    /** Cancel the lock and fall back to SEEK. */
    public void unlock() {
        if (mode != Mode.COMMAND) return;
        this.targetId = null;
        setTargetEntity(null);
        setFlag(FLAG_LOCKED, false);
        // The lock is dropped in every case. The phase only falls back to SEEK outside GUARD and
        // the return.
        if (phase != Phase.GUARD && !isReturning()) setPhase(Phase.SEEK);
    }

    /** Enter or leave the guard formation. */
    public void setGuard(boolean on) {
        // Ignored outside Command, during a return, or when the guard state already matches.
        if (mode != Mode.COMMAND || isReturning()) return;
        if (on == guard) return;
        guard = on;
        if (on) {
            // Entering the guard drops any target and lock.
            targetId = null;
            setTargetEntity(null);
            setFlag(FLAG_LOCKED, false);
            setPhase(Phase.GUARD);
        } else {
            setPhase(Phase.SEEK);
        }
    }

    /** Lunge the guard toward a horizontal direction. */
    public void guardLunge(Vec3 towards) {
        // Only the horizontal heading is kept. A vertical or zero input becomes +Z.
        guardLungeDir = NatalSwordSteering.normalizeOr(
                new Vec3(towards.f_82479_, 0, towards.f_82481_), new Vec3(0, 0, 1));
        guardLunge = NatalSwordArtRules.COMMAND_GUARD_LUNGE;
        setFlag(FLAG_GUARD_LUNGE, true);
    }

    /** Counter an attacker from guard by locking on and thrusting. */
    public boolean riposte(LivingEntity attacker) {
        // Only a guarding Command blade can riposte. It skips LOCK_PREP and thrusts straight away,
        // with fresh pass counters.
        if (mode != Mode.COMMAND || phase != Phase.GUARD || attacker == null) return false;
        guard = false;
        this.targetId = attacker.m_20148_();
        setTargetEntity(attacker);
        this.thrustPasses = 0;
        this.passesCharged = 0;
        setFlag(FLAG_LOCKED, true);
        setPhase(Phase.THRUST);
        return true;
    }

    /**
     * A thrust or overshoot hit a block: pull up and arc around the target. Three blocks in a
     * row drop the lock.
     */
    private void blockedDuringStab(@Nullable LivingEntity target) {
        // Does nothing while returning or outside THRUST and OVERSHOOT. Otherwise a missing target
        // or a third block in a row drops the lock, and any other block pulls up and arcs.
        if (isReturning()) return;
        if (phase != Phase.THRUST && phase != Phase.OVERSHOOT) return;
        // No target left: drop the lock.
        if (target == null) { unlock(); return; }
        loopBlocks++;
        if (loopBlocks >= 3) { unlock(); return; }
        pullUp();
        beginCommandArc(target, velocity);
    }

    /**
     * Direction of the overshoot swoop. A direction climbing less than the threshold is replaced
     * by its horizontal heading lifted slightly upward, keeping the current speed.
     */
    private Vec3 swoopDir() {
        // A heading that climbs at least 0.25 is kept. A flatter or falling one becomes its
        // horizontal heading lifted: (1,0,0) becomes (0.97,0.25,0) normalised, about
        // (0.968,0.250,0). Velocity is rewritten to that heading at a speed of at least 0.6.
        Vec3 dir = NatalSwordSteering.normalizeOr(velocity, new Vec3(0, 0, 1));
        if (dir.f_82480_ >= 0.25) return dir;
        Vec3 flat = NatalSwordSteering.normalizeOr(new Vec3(dir.f_82479_, 0, dir.f_82481_), new Vec3(0, 0, 1));
        Vec3 lifted = flat.m_82490_(0.97).m_82520_(0, 0.25, 0).m_82541_();
        this.velocity = lifted.m_82490_(Math.max(0.6, velocity.m_82553_()));
        return lifted;
    }

    /** Halve the horizontal speed and turn the rest of the speed into a climb. */
    private void pullUp() {
        // Uses a speed of at least 0.4. For example, velocity (1,0,0) becomes (0.5,0.8,0).
        double speed = Math.max(0.4, velocity.m_82553_());
        Vec3 flat = new Vec3(velocity.f_82479_, 0, velocity.f_82481_).m_82490_(0.5);
        this.velocity = flat.m_82520_(0, speed * 0.8, 0);
    }

    /** A goal behind the flight direction is replaced by a point two blocks above it, so the
     *  blade loops over instead of turning around. */
    private Vec3 loopGoal(Vec3 chest) {
        // Checks whether the goal lies behind the heading by the sign of their dot product.
        return velocity.m_82526_(chest.m_82546_(this.m_20182_())) < 0.0
                ? chest.m_82520_(0, 2.0, 0) : chest;
    }

    private void beginCommandArc(LivingEntity target, Vec3 heading) {
        // Puts the arc point ARC_SIDE blocks to one side of the target and 0.7 above its mid
        // height. Pass parity alternates the side, and a vertical heading falls back to +X.
        Vec3 fwd = NatalSwordSteering.normalizeOr(heading, new Vec3(0, 0, 1));
        Vec3 side = NatalSwordSteering.normalizeOr(fwd.m_82537_(new Vec3(0, 1, 0)), new Vec3(1, 0, 0))
                .m_82490_(thrustPasses % 2 == 0 ? 1.0 : -1.0);
        // Arc point beside the target, alternating sides per pass.
        arcPoint = target.m_20182_().m_82549_(side.m_82490_(NatalSwordArtRules.ARC_SIDE))
                .m_82520_(0, target.m_20206_() * 0.5 + 0.7, 0);
        setPhase(Phase.ARC);
    }

    public void setStrikeDamage(float damage) {
        // Unlike base(), this allows damage down to 0, and it updates the projectile's hit damage
        // as well.
        this.baseDamage = Math.max(0.0F, damage);
        setDirectHitDamage(baseDamage);
    }

    /** Thrust passes completed since the last call. */
    public int consumePassesToCharge() {
        // Reports the passes completed since the last call. Passes 5 with 3 already charged give
        // 2. A lock resets both counters, so the result is never negative.
        int delta = thrustPasses - passesCharged;
        passesCharged = thrustPasses;
        return Math.max(0, delta);
    }

    /** Holding drops the lock and any thrust; releasing during an arc returns to SEEK. */
    public void setCommandHeld(boolean held) {
        // Ignored outside Command or when the held state does not change. Holding drops the lock
        // and cancels any thrust; releasing ends an arc in SEEK.
        if (mode != Mode.COMMAND || commandHeld == held) return;
        commandHeld = held;
        if (held) {
            targetId = null;
            setTargetEntity(null);
            setFlag(FLAG_LOCKED, false);
            if (phase == Phase.THRUST || phase == Phase.OVERSHOOT || phase == Phase.LOCK_PREP) setPhase(Phase.SEEK);
        } else if (phase == Phase.ARC) {
            setPhase(Phase.SEEK);
        }
    }

    public boolean commandHeld() { return commandHeld; }

    @Override
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int interval, boolean direct) {
        // On clients, a Command blade less than 64 blocks from the update uses its own two-step
        // smoothing and takes the rotation at once. Larger jumps, and other modes, use the base
        // interpolation, and a Command blade also clears its trail so no streak is drawn across
        // the jump.
        Vec3 next = new Vec3(x, y, z);
        if (this.m_9236_().f_46443_ && mode() == Mode.COMMAND
                && this.m_20182_().m_82557_(next) < 64.0 * 64.0) {
            commandLerpTarget = next;
            commandLerpSteps = 2;
            this.m_146922_(yaw); this.m_146926_(pitch);
        } else {
            commandLerpTarget = null; commandLerpSteps = 0;
            if (mode() == Mode.COMMAND) this.getTrailHistory().clear();
            super.m_6453_(x, y, z, yaw, pitch, interval, direct);
        }
    }

    /**
     * The client-side smoothing target and the steps left to reach it, used by the client branch
     * of the tick.
     */
    private Vec3 commandLerpTarget;
    private int commandLerpSteps;

    /** Arc ahead, beside and above the blade after a held dash. */
    private void beginHeldArc() {
        // Arcs 2 blocks ahead, 3 to the side chosen by pass parity, and 2 up. swoopDir may also
        // rewrite velocity into a climb.
        Vec3 fwd = swoopDir();
        Vec3 side = NatalSwordSteering.normalizeOr(fwd.m_82537_(new Vec3(0, 1, 0)), new Vec3(1, 0, 0))
                .m_82490_(thrustPasses % 2 == 0 ? 1.0 : -1.0);
        arcPoint = m_20182_().m_82549_(fwd.m_82490_(2.0)).m_82549_(side.m_82490_(3.0)).m_82520_(0, 2.0, 0);
        setPhase(Phase.ARC);
    }

    private void setWingPosition(int slot, Vec3 world) {
        // The server keeps the wing's world position for the next sweep, and syncs it as a float
        // offset from the blade body.
        shadowPrev.set(slot - 1, world);
        this.f_19804_.m_135381_(COMMAND_WINGS.get(slot - 1), world.m_82546_(m_20182_()).m_252839_());
    }

    private void sampleCommandWings() {
        // Rebuilds both buffers when the wing count changes. Before that, a wing's first sample is
        // used as its own previous value, so it does not slide in from zero.
        int wings = bladeCount() - 1;
        if (currentWingOffsets == null || currentWingOffsets.length != wings) {
            previousWingOffsets = new Vec3[wings];
            currentWingOffsets = new Vec3[wings];
        }
        for (int index = 0; index < wings; index++) {
            Vec3 newest = new Vec3(f_19804_.m_135370_(COMMAND_WINGS.get(index)));
            previousWingOffsets[index] = currentWingOffsets[index] == null ? newest : currentWingOffsets[index];
            currentWingOffsets[index] = newest;
        }
    }

    /** World position of a wing slot; on the client the synced offsets are interpolated. */
    public Vec3 commandWingPosition(int slot, float partialTick) {
        // The server returns the stored world position. Clients add the interpolated offset to the
        // interpolated blade position, or use the raw synced offset when the buffers are not ready
        // yet. Slots run from 1 to the blade count minus 1.
        if (!this.m_9236_().f_46443_) return shadowPrev.get(slot - 1);
        int index = slot - 1;
        Vec3 offset = currentWingOffsets == null || index >= currentWingOffsets.length
                ? new Vec3(f_19804_.m_135370_(COMMAND_WINGS.get(index)))
                : previousWingOffsets[index].m_165921_(currentWingOffsets[index], partialTick);
        return this.m_20318_(partialTick).m_82549_(offset);
    }

    public boolean commandWingObstructed(int slot) {
        // Tests bit slot of the synced mask. Slot 0, the blade itself, is never set.
        return (f_19804_.m_135370_(COMMAND_OBSTRUCTED) & (1 << slot)) != 0;
    }

    /** Wings fly only during live blade flight; otherwise they are pulled back to the blade. */
    private void tickCommandWings(ServerLevel server, LivingEntity owner, Phase flown) {
        // Outside flight phases, or while returning, every wing is put back on the blade and every
        // obstruction is cleared.
        if (this.isReturning() || !flown.commandWingsFlying()) {
            for (int slot = 1; slot < blades; slot++) setWingPosition(slot, this.m_20182_());
            f_19804_.m_135381_(COMMAND_OBSTRUCTED, (byte) 0);
            return;
        }
        // During ARC the wings re-form but do no damage.
        boolean attacking = flown != Phase.ARC;
        // Blocked wings stay blocked only while attacking.
        int obstructed = attacking ? f_19804_.m_135370_(COMMAND_OBSTRUCTED) : 0;
        // The formation frame is forward along velocity (the owner's look when velocity is zero),
        // a horizontal right, and an up from their cross product.
        Vec3 blade = this.m_20182_();
        Vec3 look = owner.m_20154_();
        Vec3 forward = NatalSwordSteering.normalizeOr(velocity, look);
        // For example, forward (0,0,1) gives right (-1,0,0). A nearly vertical heading takes its
        // right vector from the owner's rotation instead.
        Vec3 right = forward.m_165925_() > 0.001
                ? new Vec3(-forward.f_82481_, 0, forward.f_82479_).m_82541_()
                : NatalSwordChoreography.right(owner.m_6080_());
        Vec3 up = NatalSwordSteering.normalizeOr(right.m_82537_(forward), new Vec3(0, 1, 0));
        // Aim at the locked target, or at the dash point when dashing or without a target.
        Vec3 chase = null;
        if (attacking) {
            // A dash aims at the dash point. Other attacking phases aim at 55% of the locked
            // target's height, or at the dash point when no target is left.
            LivingEntity target = flown == Phase.DASH ? null : resolveTarget(server);
            chase = target == null ? dashPoint : target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
        }
        // The formation spreads wider the farther the aim is.
        double width = chase == null ? 1.0
                : Math.min(1.0, 0.18 + blade.m_82554_(chase) / 5.0);
        // Wing hits and barrier checks use the reflecting entity after a reflection, like the main
        // blade.
        LivingEntity wingOwner = resolveAttributionOwner();
        if (wingOwner == null) wingOwner = owner;
        for (int slot = 1; slot < blades && !this.m_213877_(); slot++) {
            // A wing obstructed on an earlier pass rejoins on the first tick of a new THRUST,
            // flying out from the blade without a sweep.
            boolean released = (obstructed & (1 << slot)) != 0 && flown == Phase.THRUST && phaseAge == 1;
            if (released) obstructed &= ~(1 << slot);
            if ((obstructed & (1 << slot)) != 0) continue;
            // The fan ordinal places each wing. Its size sets how far out and back the wing sits,
            // and its sign chooses above or below the blade.
            int fan = NatalSwordChoreography.fanOrdinal(slot);
            Vec3 point = blade.m_82549_(right.m_82490_(0.18 * Math.abs(fan) * width))
                    .m_82549_(up.m_82490_(0.42 * fan * width))
                    .m_82546_(forward.m_82490_(0.32 * Math.abs(fan)));
            Vec3 previous = shadowPrev.get(slot - 1);
            // A wing point in a non-resident chunk becomes obstructed without moving this tick.
            if (!ChunkResidency.isResident(server, BlockPos.m_274446_(point))) {
                obstructed |= 1 << slot;
                continue;
            }

            // Attacking wings sweep from where they were. A released wing, or one in the ARC
            // phase, starts again from the blade.
            Vec3 start = attacking && !released ? previous : blade;
            BlockHitResult block = ChunkResidency.residentClip(server, start, point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
            Vec3 end = block.m_6662_() == HitResult.Type.MISS ? point : block.m_82450_();
            SectProtectionDomeHandler.BarrierHit wall =
                    SectProtectionDomeHandler.findSpellBarrier(server, wingOwner, start, end);
            if (wall != null) end = wall.hitPos();
            // A regrouping wing re-forms from the blade without sweeping.
            if (attacking && !released && start.m_82557_(end) > 1.0E-6) {
                NatalSwordHitBeams.sweep(server, wingOwner, this, start, end,
                        baseDamage * 0.6F,
                        shadowTables.get(slot - 1), age, passiveCredit, 3);
            }
            // While attacking, a wing that hits a block or barrier stays obstructed and clashes at
            // the stop point. Its sweep above has already ended at that point.
            if (attacking && (wall != null || block.m_6662_() != HitResult.Type.MISS)) {
                obstructed |= 1 << slot;
                spawnClash(server, end);
            }
            setWingPosition(slot, end);
        }
        // Publishes this tick's obstructions so clients can hide or mark those wings.
        f_19804_.m_135381_(COMMAND_OBSTRUCTED, (byte) obstructed);
    }

    // ---- Command ----

    private void tickCommand(ServerLevel server, LivingEntity owner) {
        // Return once the player is no longer commanding.
        if (!this.isReturning() && owner instanceof ServerPlayer commander
                && !NatalSwordCommandHandler.isCommanding(commander)) {
            beginReturn();
            tickReturn(server, owner);
            return;
        }
        double rank = NatalSwordArtHandler.rankOf(owner);
        // Every Command phase here uses the same rank-scaled top speed.
        double vmax = NatalSwordArtRules.commandMaxSpeed(rank);
        switch (phase) {
            case CORRIDOR, APPROACH, DOCKING -> tickReturn(server, owner);
            case DEPART -> {
                float yaw = owner.f_20883_;
                // Leaves the back dock towards the departure point, 0.6 higher than Jinghong's,
                // and changes to SEEK within 0.4 of it or after 6 ticks.
                Vec3 depart = NatalSwordChoreography.departPoint(NatalSwordChoreography.backAnchor(
                        owner.m_20182_(), yaw, NatalSwordOwnerPose.extraBack(owner)), yaw).m_82520_(0, 0.6, 0);
                Vec3 next = steerTo(depart, NatalSwordArtRules.STEER_DEPART, NatalSwordArtRules.VMAX_DEPART);
                if (!ChunkResidency.isResident(server, BlockPos.m_274446_(next))) { beginReturn(); return; }
                this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                if (near(m_20182_(), depart, 0.4) || phaseAge >= 6) setPhase(Phase.SEEK);
            }
            case SEEK -> {
                Vec3 eye = owner.m_146892_();
                // The hold point in front of the owner is pulled 0.35 in front of any block
                // between it and the owner's eye, so the blade does not sink into walls.
                Vec3 hold = NatalSwordChoreography.commandHoldPoint(eye, owner.m_20154_(), owner.m_6080_());
                BlockHitResult hit = ChunkResidency.residentClip(server, eye, hold,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this);
                if (hit.m_6662_() != HitResult.Type.MISS) {
                    hold = hit.m_82450_().m_82546_(NatalSwordSteering.normalizeOr(hold.m_82546_(eye),
                            new Vec3(0, 0, 1)).m_82490_(0.35));
                }
                // Follows the hold point without dealing damage. A blocked move zeroes the
                // velocity so the blade waits in place.
                NatalSwordSteering.Step follow = NatalSwordSteering.follow(m_20182_(), velocity, hold, vmax);
                this.velocity = follow.velocity();
                // Blocked: stop in place.
                if (!moveStriking(server, owner, follow.position(), 0.0F, false, false, 0)) {
                    velocity = Vec3.f_82478_;
                }
            }
            case LOCK_PREP -> {
                // Halves the velocity on each prep tick, so the blade almost stops before the
                // thrust.
                velocity = velocity.m_82490_(0.5);
                if (phaseAge >= NatalSwordArtRules.COMMAND_LOCK_PREP_TICKS) {
                    setPhase(Phase.THRUST);
                    server.m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                            SoundEvents.f_12520_, SoundSource.PLAYERS, 0.8F, 1.3F);
                }
            }
            case THRUST -> {
                LivingEntity target = resolveTarget(server);
                // Losing the target mid-thrust drops the lock and goes back to SEEK.
                if (target == null) { unlock(); return; }
                Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
                // Give a slow blade speed toward the target at the start of the thrust.
                if (phaseAge == 1 && velocity.m_82553_() < vmax * 0.5) {
                    velocity = NatalSwordSteering.normalizeOr(aim.m_82546_(m_20182_()), new Vec3(0, 0, 1))
                            .m_82490_(vmax * 0.5);
                }
                Vec3 next = flyTo(loopGoal(aim), vmax * NatalSwordArtRules.COMMAND_STRIKE_SPEED_FACTOR, NatalSwordArtRules.TURN_COMMAND_DEG, 0.0, thrustPasses % 2 == 0 ? 1 : -1);
                int before = hitTable.size();
                // A block during the thrust counts towards the three-block limit and usually pulls
                // up into an arc.
                if (!moveStriking(server, owner, next, baseDamage, true, true, 3)) {
                    blockedDuringStab(target);
                    return;
                }
                // A hit or coming within 0.7 of the aim completes a pass: the block streak resets
                // and the blade overshoots.
                if (hitTable.size() > before || near(m_20182_(), aim, 0.7)) {
                    loopBlocks = 0; // a pass got through unblocked
                    thrustPasses++;
                    setPhase(Phase.OVERSHOOT);
                } else if (phaseAge > 80) {
                    // Too long without a pass: arc around and try again.
                    beginCommandArc(target, velocity);
                }
            }
            case OVERSHOOT -> {
                // Like Jinghong's overshoot, but it turns back into a thrust after about 1.725
                // blocks of estimated travel, as long as the target still lives.
                Vec3 swoop = swoopDir();
                Vec3 next = m_20182_().m_82549_(swoop.m_82490_(Math.max(0.6, velocity.m_82553_())));
                if (!moveStriking(server, owner, next, baseDamage, true, true, 3)) {
                    // With a live target, pull up and thrust again.
                    if (phase == Phase.OVERSHOOT && resolveTarget(server) != null) {
                        pullUp();
                        setPhase(Phase.THRUST);
                    } else {
                        blockedDuringStab(resolveTarget(server));
                    }
                    return;
                }
                if (phaseAge * Math.max(0.6, velocity.m_82553_()) >= 1.7249999999999999) {
                    LivingEntity target = resolveTarget(server);
                    if (target == null) { unlock(); return; }
                    setPhase(Phase.THRUST);
                }
            }
            case ARC -> {
                // Arcs do no damage, so they are flown with sweeping off while still stopping at
                // blocks.
                Vec3 next = flyTo(arcPoint, vmax * NatalSwordArtRules.COMMAND_STRIKE_SPEED_FACTOR, NatalSwordArtRules.TURN_ARC_DEG, 0.0, thrustPasses % 2 == 0 ? 1 : -1);
                if (!moveStriking(server, owner, next, 0.0F, false, true, 0)) {
                    if (phase == Phase.ARC) {
                        // Blocked arcs count toward the same three-block limit.
                        if (++loopBlocks >= 3) unlock();
                        else pullUp();
                    }
                    return;
                }
                // Within 1.2 of the arc point, or after 14 ticks, a held blade goes back to SEEK
                // and a released one thrusts again.
                if (near(m_20182_(), arcPoint, 1.2) || phaseAge > 14) {
                    // Held: back to SEEK; otherwise thrust again.
                    if (commandHeld) setPhase(Phase.SEEK);
                    else setPhase(Phase.THRUST);
                }
            }
            case DASH -> {
                // Dashes deal base damage and stop at blocks. A blocked dash arcs away if held,
                // otherwise goes back to SEEK.
                Vec3 next = flyTo(dashPoint, vmax * NatalSwordArtRules.COMMAND_STRIKE_SPEED_FACTOR, NatalSwordArtRules.TURN_COMMAND_DEG, 0.0, thrustPasses % 2 == 0 ? 1 : -1);
                if (!moveStriking(server, owner, next, baseDamage, true, true, 3)) {
                    if (phase == Phase.DASH) {
                        // Held: arc away from the block; otherwise back to SEEK.
                        if (commandHeld) beginHeldArc();
                        else setPhase(Phase.SEEK);
                    }
                    return;
                }
                // After 3 ticks, a velocity pointing away from the dash point means the blade flew
                // past it.
                boolean passed = phaseAge >= 3 && velocity.m_82526_(dashPoint.m_82546_(m_20182_())) < 0.0;
                if (near(m_20182_(), dashPoint, NatalSwordArtRules.COMMAND_DASH_ARRIVE) || passed || phaseAge > NatalSwordArtRules.COMMAND_DASH_MAX_TICKS) {
                    // Held: arc around; released: back to SEEK.
                    if (commandHeld) beginHeldArc();
                    else setPhase(Phase.SEEK);
                }
            }
            case GUARD -> {
                // The guard orbit angle advances by a fixed number of degrees per tick.
                guardAngle += NatalSwordArtRules.COMMAND_GUARD_ORBIT_DEG_PER_TICK;
                // Decay an active guard lunge.
                if (guardLunge > 0) {
                    // The lunge loses a sixth of its maximum each tick, so it is gone after six
                    // ticks, and then its flag is cleared.
                    guardLunge = Math.max(0.0, guardLunge - NatalSwordArtRules.COMMAND_GUARD_LUNGE / 6.0);
                    if (guardLunge <= 0) setFlag(FLAG_GUARD_LUNGE, false);
                }
                Vec3 p = NatalSwordChoreography.guardPoint(owner.m_20182_(), guardAngle, guardLunge, guardLungeDir);
                // A non-resident guard point leaves the blade where it is this tick.
                if (!ChunkResidency.isResident(server, BlockPos.m_274446_(p))) return;
                this.velocity = p.m_82546_(m_20182_());
                this.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
            }
            default -> setPhase(Phase.SEEK);
        }
    }

    // ---- Dipper: arc sweep around the target ----

    private void tickDipper(ServerLevel server, LivingEntity owner) {
        // Any phase other than SWEEP means the Dipper is returning.
        if (phase != Phase.SWEEP) { tickReturn(server, owner); return; }
        LivingEntity target = resolveTarget(server);
        Vec3 center = target != null ? target.m_20182_() : anchor;
        // The sweep lasts 12 ticks and turns 120° around the centre with eased timing. Height
        // rises from 1.0 to a peak of 1.3 halfway through, then falls back.
        double t = Math.min(1.0, phaseAge / 12.0);
        double deg = sweepStartDeg + 120.0 * NatalSwordSteering.smoothstep(t);
        double rad = Math.toRadians(deg);
        Vec3 p = center.m_82520_(Math.cos(rad) * NatalSwordArtRules.BIGDIPPER_SWEEP_RADIUS, 1.0 + 0.3 * Math.sin(t * Math.PI), Math.sin(rad) * NatalSwordArtRules.BIGDIPPER_SWEEP_RADIUS);
        if (!ChunkResidency.isResident(server, BlockPos.m_274446_(p))) return;
        Vec3 prevHub = center.m_82520_(0, 1.0, 0);
        // Each tick sweeps the whole radius from the hub one block above the centre out to the
        // blade, so anything inside the arc is caught.
        NatalSwordHitBeams.sweep(server, owner, this, prevHub, p, baseDamage, hitTable, age, passiveCredit, NatalSwordArtRules.BIGDIPPER_SWEEP_MAX_TARGETS);
        if (this.m_213877_()) return; // removed during the sweep
        this.velocity = p.m_82546_(m_20182_());
        this.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        // After 12 ticks, the impact effect plays at the hub and the blade returns.
        if (phaseAge >= 12) {
            NatalSwordImpactPacket.send(server, center.m_82520_(0, 1.0, 0), new Vec3(0, 1, 0),
                    (byte) 2, 1.2F);
            beginReturn();
        }
    }

    // ---- barrier hits (shared) ----

    @Override
    public void impactOnBarrier(Vec3 hitPos) {
        // Clashes at the barrier first. A returning blade then only moves CORRIDOR on to APPROACH
        // and ignores the barrier otherwise.
        if (this.m_9236_() instanceof ServerLevel server) spawnClash(server, hitPos);
        if (isReturning()) {
            if (phase == Phase.CORRIDOR) setPhase(Phase.APPROACH);
            return;
        }
        // The Dharma blade latches the barrier as a combat stop, starts a kind-2 impact if none
        // has happened yet, and pins the visible tip and body at the barrier surface.
        if (mode == Mode.DHARMA && this.m_9236_() instanceof ServerLevel impactLevel) {
            latchDharmaCombatFrontier(hitPos);
            if (!impactDone) beginDharmaImpact(impactLevel, hitPos, 2, rushDir.m_82490_(-1.0));
            playDharmaImpactSound(impactLevel, hitPos);
            // The Dharma blade stops at the barrier surface.
            dharmaVisualStop = Math.max(0.0, hitPos.m_82546_(anchor).m_82526_(rushDir));
            lastTip = anchor.m_82549_(rushDir.m_82490_(dharmaVisualStop));
            this.m_146884_(NatalSwordChoreography.dharmaCenterForTip(
                    lastTip, rushDir, chargeScale));
            this.velocity = Vec3.f_82478_;
            updateDharmaImpactStage();
            return;
        }
        // A Command blade stops dead instead of returning. Striking phases drop the lock and a
        // dash falls back to SEEK, while SEEK, GUARD and LOCK_PREP only lose their velocity.
        if (mode == Mode.COMMAND) {
            // A command blade stops at the barrier; a thrust drops its lock, a dash goes back to SEEK.
            velocity = Vec3.f_82478_;
            if (phase == Phase.THRUST || phase == Phase.OVERSHOOT || phase == Phase.ARC) unlock();
            if (phase == Phase.DASH) setPhase(Phase.SEEK);
            return;
        }
        // Every other mode returns home from a barrier.
        beginReturn();
    }

    private void spawnClash(ServerLevel server, Vec3 pos) {
        // Sparks and metal qi particles at the clash point. Every mode except Dharma adds a clash
        // sound.
        server.m_8767_(ParticleTypes.f_123808_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, 0.25, 0.2, 0.25, 0.06);
        server.m_8767_(ModParticles.AMBIENT_QI_METAL.get(), pos.f_82479_, pos.f_82480_, pos.f_82481_, 6, 0.25, 0.2, 0.25, 0.03);
        // Dharma blades play their own sounds.
        if (mode != Mode.DHARMA) server.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvents.f_12346_, SoundSource.PLAYERS, 0.6F, 1.3F);
    }

    /** Whether the target is still inside its hit cooldown for this pass. */
    public boolean wasHitRecently(UUID target) {
        // A target counts as recently hit while its stored value is above the current age. An
        // unknown target is not.
        Integer until = hitTable.get(target);
        return until != null && until > age;
    }

    /** Marks hits from this blade as passive credit. */
    public void markPassiveCredit(boolean passive) { this.passiveCredit = passive; }

    // ---- persistence ----

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        // Restores only the bond UUIDs. The mode and phase fields are not written by the save
        // method below, so a reloaded blade is in the default Jinghong prelude, and with its age
        // set to MAX_AGE the next server tick ends it.
        super.m_7378_(tag);
        bondOwner = tag.m_128403_("bondOwner") ? tag.m_128342_("bondOwner") : null;
        bondId = tag.m_128403_("bondId") ? tag.m_128342_("bondId") : null;
        // A reloaded blade starts at its maximum age.
        this.age = NatalSwordArtRules.MAX_AGE;
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        // Writes the bond owner and bond id when set. Other strike state is not saved here,
        // because a reloaded blade ends on its first server tick.
        super.m_7380_(tag);
        if (bondOwner != null) tag.m_128362_("bondOwner", bondOwner);
        if (bondId != null) tag.m_128362_("bondId", bondId);
    }
}
