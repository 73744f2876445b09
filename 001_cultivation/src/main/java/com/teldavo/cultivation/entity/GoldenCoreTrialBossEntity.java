/*
 * Implements a stationary trial enemy bound to one owning player. It accepts damage only from that
 * owner, and only while the trial manager reports the owner as the active controller. It reflects
 * a tier-based share of each damage chain back at the owner, and it turns a would-be death into a
 * timed defeat sequence instead of dying. Nearly all state lives in synced entity data, so clients
 * can draw crack stages, reflection pulses and defeat visuals, and that state is copied to NBT on
 * save and load. configure must run after construction to set owner and tier; after that, each
 * server tick re-anchors the body, regenerates health while ACTIVE, and during DEFEAT advances a
 * phase age that drives milestone effects and the commit and finish calls into the trial manager.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellAllocator;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.event.TimeStasisHandler;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 碎丹试炼的幻身敌体：只接受试炼主人的伤害，并按境界反震伤害。
 */
public final class GoldenCoreTrialBossEntity extends PathfinderMob {
    /**
     * Effects are placed at the body's vertical center, which is the Y position plus half of this
     * value.
     */
    public static final float DIAMETER = 4.6F;

    /**
     * Defeat-sequence thresholds in ticks of phase age; defeatVisualStageAt tests them in order,
     * so they must stay ascending.
     */
    public static final int CRACK_SPREAD_END = 24;
    public static final int SHATTER_END = 52;
    public static final int SOUL_RISE_END = 92;
    public static final int SOUL_APPROACH_END = 132;
    /**
     * Committing success shares the soul-approach end, so commit attempts begin on the same tick
     * the MERGE_FLASH visual stage begins.
     */
    public static final int SUCCESS_COMMIT_AGE = SOUL_APPROACH_END;
    public static final int DEFEAT_END = 152;

    /**
     * Damage type for reflected hits; reflectOutermostAcceptedDamage resolves it from the server's
     * registry at hit time.
     */
    public static final ResourceKey<DamageType> REFLECTION_DAMAGE_TYPE = ResourceKey.m_135785_(
            Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "golden_core_reflection")
    );

    /**
     * NBT keys. Tier and phase are stored by their string ids, not by ordinal or network byte.
     */
    private static final String NBT_OWNER = "TrialOwner";
    private static final String NBT_TIER = "GoldenCoreTier";
    private static final String NBT_VISUAL_SEED = "VisualSeed";
    private static final String NBT_ACTIVE_AGE = "ActiveAge";
    private static final String NBT_PHASE = "TrialPhase";
    private static final String NBT_PHASE_AGE = "PhaseAge";
    private static final String NBT_CRACK_STAGE = "CrackStage";
    private static final String NBT_REFLECTION_SEQUENCE = "ReflectionSequence";
    private static final String NBT_REFLECTION_START_AGE = "ReflectionStartAge";
    private static final String NBT_SUCCESS_COMMITTED = "SuccessCommitted";

    /**
     * The owner is synced both by UUID, which owns() checks, and by entity id, which is only a
     * lookup cache and is -1 until configured.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER_UUID =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> DATA_OWNER_ENTITY_ID =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Tier is stored as an enum ordinal in a byte and read back unsigned in goldenCoreTier.
     */
    private static final EntityDataAccessor<Byte> DATA_TIER =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_VISUAL_SEED =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ACTIVE_AGE =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_PHASE =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_PHASE_AGE =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_CRACK_STAGE =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135027_);
    /**
     * The reflection sequence counts reflections, and the start age records the active age of the
     * latest one, so a client can tell that a new pulse began.
     */
    private static final EntityDataAccessor<Integer> DATA_REFLECTION_SEQUENCE =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_REFLECTION_START_AGE =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_SUCCESS_COMMITTED =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Health lives in its own synced slot; the overridden health getter and setter below route all
     * reads and writes through it.
     */
    private static final EntityDataAccessor<Float> DATA_TRIAL_HEALTH =
            SynchedEntityData.m_135353_(GoldenCoreTrialBossEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Nullable, and every use checks for null first.
     */
    @Nullable
    private ServerBossEvent bossEvent = new ServerBossEvent(
            bossBarName(), BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10
    );
    /**
     * Depth counts nested damage calls in progress. lethalDamagePending lets a death raised inside
     * a nested call be turned into the defeat sequence once, by the outermost call.
     */
    private int damageResolutionDepth;
    private boolean lethalDamagePending;

    public GoldenCoreTrialBossEntity(EntityType<? extends GoldenCoreTrialBossEntity> type, Level level) {
        super(type, level);
        bossEvent.m_7003_(false);
        // The same two flag setters run again in configure and on load, so these flags hold
        // however the entity came into being.
        m_21557_(true);
        m_20242_(true);
        m_21530_();
        f_21364_ = 0;
        // Syncs the boss bar name and progress with the default tier and health.
        refreshBossBar();
    }

    /**
     * The first value, 1024, matches the default synced trial health; the health that counts is
     * clamped to trialMaxHealth from the tier.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1024.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22285_, 0.0D)
                .m_22268_(Attributes.f_22277_, 8.0D);
    }

    @Override
    protected void m_8099_() {
        // 幻身不接入原版 AI。
    }

    /**
     * Defaults before configure: no owner, entity id -1, HUMAN tier, seed 1, ACTIVE phase, no
     * cracks, and a reflection start age of -1000.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_OWNER_UUID, Optional.empty());
        f_19804_.m_135372_(DATA_OWNER_ENTITY_ID, -1);
        f_19804_.m_135372_(DATA_TIER, (byte) GoldenCoreDao.HUMAN.ordinal());
        f_19804_.m_135372_(DATA_VISUAL_SEED, 1);
        f_19804_.m_135372_(DATA_ACTIVE_AGE, 0);
        f_19804_.m_135372_(DATA_PHASE, Phase.ACTIVE.networkId());
        f_19804_.m_135372_(DATA_PHASE_AGE, 0);
        f_19804_.m_135372_(DATA_CRACK_STAGE, (byte) 0);
        f_19804_.m_135372_(DATA_REFLECTION_SEQUENCE, 0);
        f_19804_.m_135372_(DATA_REFLECTION_START_AGE, -1000);
        f_19804_.m_135372_(DATA_SUCCESS_COMMITTED, false);
        f_19804_.m_135372_(DATA_TRIAL_HEALTH, 1024.0F);
    }

    /**
     * Requires a non-null owner, otherwise it throws IllegalArgumentException. A null tier falls
     * back to NONE and is then normalised through shatterCoreTrialTier. All trial progress is
     * reset, so calling this again restarts the trial.
     */
    public void configure(ServerPlayer owner, GoldenCoreDao rawTier) {
        if (owner == null) {
            throw new IllegalArgumentException("Golden Core trial requires an owner");
        }
        GoldenCoreDao tier = (rawTier == null ? GoldenCoreDao.NONE : rawTier).shatterCoreTrialTier();

        f_19804_.m_135381_(DATA_OWNER_UUID, Optional.of(owner.m_20148_()));
        f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, owner.m_19879_());
        f_19804_.m_135381_(DATA_TIER, (byte) tier.ordinal());
        // The seed comes from the owner UUID's hash, so one owner always gets the same seed; a
        // zero hash is replaced.
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(owner.m_20148_().hashCode()));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, 0);
        f_19804_.m_135381_(DATA_PHASE, Phase.ACTIVE.networkId());
        f_19804_.m_135381_(DATA_PHASE_AGE, 0);
        f_19804_.m_135381_(DATA_CRACK_STAGE, (byte) 0);
        f_19804_.m_135381_(DATA_REFLECTION_SEQUENCE, 0);
        f_19804_.m_135381_(DATA_REFLECTION_START_AGE, -1000);
        f_19804_.m_135381_(DATA_SUCCESS_COMMITTED, false);
        m_21557_(true);
        m_20242_(true);
        m_20256_(Vec3.f_82478_);
        // Health is set after the tier is written, because the setter clamps against the current
        // tier's maximum.
        m_21153_(tier.shatterCoreTrialMaxHealth());
        refreshBossBar();
    }

    @Override
    public float m_21223_() {
        return f_19804_.m_135370_(DATA_TRIAL_HEALTH);
    }

    @Override
    public void m_21153_(float health) {
        // NaN or infinite input becomes 0, and the result is clamped to [0, trialMaxHealth]; for
        // example, 5000 with a maximum of 800 stores 800.
        float finite = Float.isFinite(health) ? health : 0.0F;
        f_19804_.m_135381_(DATA_TRIAL_HEALTH, Mth.m_14036_(finite, 0.0F, trialMaxHealth()));
        refreshBossBar();
    }

    @Override
    public void m_5634_(float amount) {
        // Healing is ignored for non-positive amounts, outside ACTIVE, and after removal, so
        // health stays at 1 through the defeat sequence.
        if (amount <= 0.0F || phase() != Phase.ACTIVE || m_213877_()) {
            return;
        }
        m_21153_(Math.min(trialMaxHealth(), m_21223_() + amount));
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Damage is refused on the client, outside ACTIVE, for non-positive amounts, and unless
        // the causing entity is the owning ServerPlayer whom the trial manager reports as the
        // active controller.
        if (m_9236_().f_46443_ || phase() != Phase.ACTIVE || amount <= 0.0F
                || !(source.m_7639_() instanceof ServerPlayer attacker)
                || !owns(attacker) || !InnerWorldTrialManager.isActiveShatterCoreController(attacker, this)) {
            return false;
        }

        // Only the outermost call records the starting health. Nested calls add to the same chain,
        // and the whole chain is reflected once.
        boolean outermost = damageResolutionDepth == 0;
        float chainHealthBefore = outermost ? m_21223_() : 0.0F;
        damageResolutionDepth++;

        boolean accepted;
        // The finally block keeps the depth balanced even if the superclass call throws.
        try {
            accepted = super.m_6469_(source, amount);
            if (accepted) {
                updateCrackStageAfterDamage();
            }
        } finally {
            damageResolutionDepth--;
        }

        if (!outermost) {
            return accepted;
        }

        // On a lethal chain, health was forced to 1, so the health difference would understate the
        // damage. With 30 health before the chain, the difference is 29, but 30 is counted as
        // dealt.
        boolean lethal = lethalDamagePending;
        lethalDamagePending = false;
        float actualDamage = lethal ? chainHealthBefore : Math.max(0.0F, chainHealthBefore - m_21223_());
        if (lethal && phase() == Phase.ACTIVE) {
            beginDefeatSequence();
        }
        if (actualDamage > 0.0F) {
            reflectOutermostAcceptedDamage(attacker, actualDamage);
        }
        // Reports success if the superclass accepted the hit or if health fell across the chain.
        return accepted || actualDamage > 0.0F;
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // During DEFEAT, any death is cancelled by putting health back to 1.
        if (!m_9236_().f_46443_ && phase() == Phase.DEFEAT) {
            m_21153_(1.0F);
            return;
        }
        if (!m_9236_().f_46443_ && phase() == Phase.ACTIVE && source.m_7639_() instanceof ServerPlayer attacker
                && owns(attacker)
                && InnerWorldTrialManager.isActiveShatterCoreController(attacker, this)) {
            // Inside a nested damage call, the defeat is deferred to the outermost call through
            // the pending flag; health is held at 1 until then.
            if (damageResolutionDepth > 0) {
                lethalDamagePending = true;
                m_21153_(1.0F);
            } else {
                beginDefeatSequence();
            }
            return;
        }
        // Deaths from anyone other than the active owning controller take the superclass path.
        super.m_6667_(source);
    }

    private void reflectOutermostAcceptedDamage(ServerPlayer attacker, float actualDamage) {
        // With a ratio of zero or less, nothing is reflected and the sequence is not bumped.
        float reflectionRatio = goldenCoreTier().shatterCoreTrialReflectionRatio();
        if (reflectionRatio <= 0.0F || attacker.m_213877_()) {
            return;
        }

        // The counter wraps: a value that would reach Integer.MAX_VALUE becomes 1. The pulse is
        // recorded before the level check, so clients see it even when no damage is sent.
        int nextSequence = f_19804_.m_135370_(DATA_REFLECTION_SEQUENCE) + 1;
        f_19804_.m_135381_(DATA_REFLECTION_SEQUENCE, nextSequence == Integer.MAX_VALUE ? 1 : nextSequence);
        f_19804_.m_135381_(DATA_REFLECTION_START_AGE, activeAge());

        // For example, 40 damage at a ratio of 0.25 reflects 10 onto the attacker.
        float reflected = actualDamage * reflectionRatio;
        if (reflected <= 0.0F || !(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        Holder<DamageType> type = server.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(REFLECTION_DAMAGE_TYPE);
        // This entity is passed as both the direct and the causing source of the reflected hit.
        attacker.m_6469_(new DamageSource(type, this, this), reflected);
    }

    /**
     * Enters DEFEAT. Phase age restarts at 0, the crack stage jumps to 4 (above the 3 that damage
     * alone reaches), the success flag clears, and health is set to 1. The bar shows 0 because
     * progress is only drawn while ACTIVE.
     */
    private void beginDefeatSequence() {
        f_19804_.m_135381_(DATA_PHASE, Phase.DEFEAT.networkId());
        f_19804_.m_135381_(DATA_PHASE_AGE, 0);
        f_19804_.m_135381_(DATA_CRACK_STAGE, (byte) 4);
        f_19804_.m_135381_(DATA_SUCCESS_COMMITTED, false);
        m_21153_(1.0F);
        refreshBossBar();
        m_20256_(Vec3.f_82478_);

        if (m_9236_() instanceof ServerLevel server) {
            server.m_5594_(null, m_20183_(), SoundEvents.f_144242_, SoundSource.HOSTILE, 1.6F, 0.58F);
            server.m_8767_(ParticleTypes.f_175830_,
                    m_20185_(), m_20186_() + DIAMETER * 0.5D, m_20189_(),
                    28, 1.65D, 1.65D, 1.65D, 0.08D);
        }
    }

    private void updateCrackStageAfterDamage() {
        if (phase() != Phase.ACTIVE) {
            return;
        }
        // Crack stage follows the health fraction. For example, 400 of 1000 health is a ratio of
        // 0.4, which is at most 0.50, so stage 2 is required.
        float ratio = trialMaxHealth() <= 0.0F ? 0.0F : m_21223_() / trialMaxHealth();
        int required;
        if (ratio <= 0.25F) {
            required = 3;
        } else if (ratio <= 0.50F) {
            required = 2;
        } else if (ratio <= 0.75F) {
            required = 1;
        } else {
            required = 0;
        }
        int previous = crackStage();
        // The stage only ever rises; healing never lowers it.
        if (required <= previous) {
            return;
        }
        f_19804_.m_135381_(DATA_CRACK_STAGE, (byte) required);
        if (m_9236_() instanceof ServerLevel server) {
            // One sound plays per stage crossed, and the pitch rises by 0.12 per stage; a single
            // hit from stage 0 to stage 2 plays pitches 0.84 and then 0.96.
            for (int stage = previous + 1; stage <= required; stage++) {
                server.m_5594_(null, m_20183_(), SoundEvents.f_144245_,
                        SoundSource.HOSTILE, 1.15F, 0.72F + stage * 0.12F);
            }
        }
    }

    @Override
    public void m_8119_() {
        // Anchoring and zeroing velocity happen before the stasis check, so the body stays pinned
        // even while its tick is paused.
        restoreCellAnchor();
        m_20256_(Vec3.f_82478_);
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        // Velocity is zeroed again after the superclass tick, so no motion carries over to the
        // next tick.
        m_20256_(Vec3.f_82478_);
        f_19789_ = 0.0F;
        // Client ticks stop here; everything after this runs on the server only.
        if (m_9236_().f_46443_ || !(m_9236_() instanceof ServerLevel server)) {
            return;
        }

        // Active age advances on every server tick in both phases, saturating through
        // incrementAge.
        f_19804_.m_135381_(DATA_ACTIVE_AGE, incrementAge(activeAge()));
        if (phase() == Phase.ACTIVE) {
            int age = activeAge();
            // On every 20th active tick, health regenerates by the tier's per-second amount; heal
            // clamps the result to the maximum.
            if (age % 20 == 0) {
                float regen = goldenCoreTier().shatterCoreTrialRegenPerSecond();
                if (regen > 0.0F && m_21223_() < trialMaxHealth()) {
                    m_5634_(regen);
                }
            }
            return;
        }

        // DEFEAT phase: phase age advances and drives the milestone effects and the handoff to the
        // trial manager.
        int nextPhaseAge = incrementAge(phaseAge());
        f_19804_.m_135381_(DATA_PHASE_AGE, nextPhaseAge);
        playDefeatMilestone(server, nextPhaseAge);

        ServerPlayer owner = serverOwner();
        if (owner == null || m_213877_()) {
            return;
        }
        // From age 132 on, commit is called on every tick, even after it has already succeeded;
        // the flag is set only when the manager returns true.
        if (nextPhaseAge >= SUCCESS_COMMIT_AGE
                && InnerWorldTrialManager.commitShatterCoreSuccess(owner, this)) {
            f_19804_.m_135381_(DATA_SUCCESS_COMMITTED, true);
        }
        // Finishing requires a prior commit and an age of at least 152, and it does not run once
        // the entity has been removed.
        if (successCommitted() && nextPhaseAge >= DEFEAT_END && !m_213877_()) {
            InnerWorldTrialManager.finishShatterCoreSuccess(owner, this);
        }
    }

    /**
     * Each milestone fires only on an exact age. Because phase age grows by one per tick, each
     * fires once, but an age loaded from NBT past a milestone skips it.
     */
    private void playDefeatMilestone(ServerLevel server, int age) {
        double centerY = m_20186_() + DIAMETER * 0.5D;
        if (age == CRACK_SPREAD_END) {
            server.m_5594_(null, m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.8F, 1.18F);
            server.m_8767_(ParticleTypes.f_123815_, m_20185_(), centerY, m_20189_(), 54,
                    1.8D, 1.8D, 1.8D, 0.16D);
        } else if (age == SHATTER_END) {
            server.m_5594_(null, m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 1.45F);
            server.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.35D, m_20189_(), 30,
                    0.55D, 0.18D, 0.55D, 0.025D);
        } else if (age == SUCCESS_COMMIT_AGE) {
            server.m_5594_(null, m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.35F, 1.24F);
        }
    }

    @Nullable
    public ServerPlayer serverOwner() {
        // Tries the cached entity id first, verified by UUID through owns, then falls back to
        // scanning the level's players by UUID.
        if (!(m_9236_() instanceof ServerLevel server)) {
            return null;
        }
        Entity byId = server.m_6815_(ownerEntityId());
        if (byId instanceof ServerPlayer player && owns(player)) {
            return player;
        }
        UUID ownerId = ownerUuid();
        if (ownerId == null) {
            return null;
        }
        for (ServerPlayer player : server.m_6907_()) {
            if (player.m_20148_().equals(ownerId)) {
                // Refreshes the cached entity id so the next lookup takes the fast path.
                f_19804_.m_135381_(DATA_OWNER_ENTITY_ID, player.m_19879_());
                return player;
            }
        }
        return null;
    }

    @Nullable
    public Entity clientOwner() {
        // Same lookup as serverOwner but works on any level, such as the client's, and never
        // updates the cached id.
        Entity byId = m_9236_().m_6815_(ownerEntityId());
        if (byId != null && owns(byId)) {
            return byId;
        }
        UUID ownerId = ownerUuid();
        return ownerId == null ? null : m_9236_().m_46003_(ownerId);
    }

    public boolean owns(Entity entity) {
        UUID ownerId = ownerUuid();
        // Returns false when either the entity or the stored owner is null.
        return entity != null && ownerId != null && ownerId.equals(entity.m_20148_());
    }

    @Nullable
    public UUID ownerUuid() {
        return f_19804_.m_135370_(DATA_OWNER_UUID).orElse(null);
    }

    public int ownerEntityId() {
        return f_19804_.m_135370_(DATA_OWNER_ENTITY_ID);
    }

    public GoldenCoreDao goldenCoreTier() {
        // An ordinal beyond the enum yields HUMAN; an ordinal in range is still normalised through
        // shatterCoreTrialTier.
        int ordinal = Byte.toUnsignedInt(f_19804_.m_135370_(DATA_TIER));
        GoldenCoreDao[] values = GoldenCoreDao.values();
        return ordinal < values.length ? values[ordinal].shatterCoreTrialTier() : GoldenCoreDao.HUMAN;
    }

    public float trialMaxHealth() {
        return goldenCoreTier().shatterCoreTrialMaxHealth();
    }

    public float regenPerSecond() {
        return goldenCoreTier().shatterCoreTrialRegenPerSecond();
    }

    public int visualSeed() {
        return f_19804_.m_135370_(DATA_VISUAL_SEED);
    }

    public int activeAge() {
        return f_19804_.m_135370_(DATA_ACTIVE_AGE);
    }

    public Phase phase() {
        return Phase.byNetworkId(f_19804_.m_135370_(DATA_PHASE));
    }

    public int phaseAge() {
        return f_19804_.m_135370_(DATA_PHASE_AGE);
    }

    public int crackStage() {
        return Byte.toUnsignedInt(f_19804_.m_135370_(DATA_CRACK_STAGE));
    }

    public int reflectionSequence() {
        return f_19804_.m_135370_(DATA_REFLECTION_SEQUENCE);
    }

    public int reflectionStartAge() {
        return f_19804_.m_135370_(DATA_REFLECTION_START_AGE);
    }

    public boolean successCommitted() {
        return f_19804_.m_135370_(DATA_SUCCESS_COMMITTED);
    }

    public DefeatVisualStage defeatVisualStage() {
        return defeatVisualStageAt(phase(), phaseAge());
    }

    /**
     * For example, DEFEAT at age 60 returns SOUL_RISE, because 52 <= 60 < 92; any ACTIVE age
     * returns COMBAT.
     */
    public static DefeatVisualStage defeatVisualStageAt(Phase phase, int age) {
        if (phase == Phase.ACTIVE) {
            return DefeatVisualStage.COMBAT;
        }
        // A negative age is treated as 0.
        int safeAge = Math.max(0, age);
        if (safeAge < CRACK_SPREAD_END) {
            return DefeatVisualStage.CRACK_SPREAD;
        }
        if (safeAge < SHATTER_END) {
            return DefeatVisualStage.SHATTER;
        }
        if (safeAge < SOUL_RISE_END) {
            return DefeatVisualStage.SOUL_RISE;
        }
        if (safeAge < SOUL_APPROACH_END) {
            return DefeatVisualStage.SOUL_APPROACH;
        }
        return DefeatVisualStage.MERGE_FLASH;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public void m_7334_(@NotNull Entity entity) {
    }

    @Override
    public void m_147240_(double strength, double x, double z) {
    }

    @Override
    public void m_7023_(@NotNull Vec3 travelVector) {
        // These movement hooks do not move the body; they only zero velocity, leaving placement to
        // restoreCellAnchor.
        m_20256_(Vec3.f_82478_);
    }

    @Override
    public void m_6478_(@NotNull MoverType moverType, @NotNull Vec3 movement) {
        m_20256_(Vec3.f_82478_);
    }

    @Override
    public boolean m_7998_(@NotNull Entity vehicle, boolean force) {
        return false;
    }

    @Override
    protected boolean m_7310_(@NotNull Entity passenger) {
        return false;
    }

    /** 将幻身固定在所属玩家内世界格子中心的上方。 */
    private void restoreCellAnchor() {
        // Skipped on the client, after removal, and when the owner is offline or in a different
        // level.
        if (!(m_9236_() instanceof ServerLevel) || m_213877_()) {
            return;
        }
        ServerPlayer owner = serverOwner();
        if (owner == null || owner.m_9236_() != m_9236_()) {
            return;
        }
        InnerWorldCellAllocator.CellCenter center = InnerWorldTrialManager.cellCenter(owner);
        double x = center.x();
        // Height is fixed at 80; only X and Z come from the owner's cell center.
        double y = 80.0D;
        double z = center.z();
        // Teleports only when any axis drifts more than 1e-6 from the anchor, avoiding a repeat
        // move every tick.
        if (Math.abs(m_20185_() - x) > 1.0e-6D || Math.abs(m_20186_() - y) > 1.0e-6D || Math.abs(m_20189_() - z) > 1.0e-6D) {
            m_7678_(x, y, z, 0.0F, 0.0F);
        }
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void m_6457_(@NotNull ServerPlayer player) {
        super.m_6457_(player);
        // Only the owner is passed to the boss event here; the matching hook below passes any
        // player, owner or not.
        if (bossEvent != null && owns(player)) {
            bossEvent.m_6543_(player);
        }
    }

    @Override
    public void m_6452_(@NotNull ServerPlayer player) {
        super.m_6452_(player);
        if (bossEvent != null) {
            bossEvent.m_6539_(player);
        }
    }

    @Override
    public void m_142687_(@NotNull RemovalReason reason) {
        // The boss event is cleaned up before the superclass removal runs.
        if (bossEvent != null) {
            bossEvent.m_7706_();
        }
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6052_() {
        return false;
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        UUID ownerId = ownerUuid();
        if (ownerId != null) {
            tag.m_128362_(NBT_OWNER, ownerId);
        }
        // Writes the normalised tier's id, so loading maps it back to the same tier.
        tag.m_128359_(NBT_TIER, goldenCoreTier().id());
        tag.m_128405_(NBT_VISUAL_SEED, visualSeed());
        tag.m_128405_(NBT_ACTIVE_AGE, activeAge());
        tag.m_128359_(NBT_PHASE, phase().id());
        tag.m_128405_(NBT_PHASE_AGE, phaseAge());
        tag.m_128405_(NBT_CRACK_STAGE, crackStage());
        tag.m_128405_(NBT_REFLECTION_SEQUENCE, reflectionSequence());
        tag.m_128405_(NBT_REFLECTION_START_AGE, reflectionStartAge());
        tag.m_128379_(NBT_SUCCESS_COMMITTED, successCommitted());
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        // A missing owner key loads as no owner.
        f_19804_.m_135381_(DATA_OWNER_UUID, tag.m_128403_(NBT_OWNER) ? Optional.of(tag.m_128342_(NBT_OWNER)) : Optional.empty());
        // The tier read from NBT is normalised again through shatterCoreTrialTier.
        GoldenCoreDao tier = GoldenCoreDao.byId(tag.m_128461_(NBT_TIER)).shatterCoreTrialTier();
        f_19804_.m_135381_(DATA_TIER, (byte) tier.ordinal());
        // Loaded values are clamped: the seed is made nonzero, ages and the sequence are kept
        // non-negative, and the crack stage is held to 0–4.
        f_19804_.m_135381_(DATA_VISUAL_SEED, nonZeroSeed(tag.m_128451_(NBT_VISUAL_SEED)));
        f_19804_.m_135381_(DATA_ACTIVE_AGE, Math.max(0, tag.m_128451_(NBT_ACTIVE_AGE)));
        // An unknown phase id loads as ACTIVE.
        f_19804_.m_135381_(DATA_PHASE, Phase.byId(tag.m_128461_(NBT_PHASE)).networkId());
        f_19804_.m_135381_(DATA_PHASE_AGE, Math.max(0, tag.m_128451_(NBT_PHASE_AGE)));
        f_19804_.m_135381_(DATA_CRACK_STAGE, (byte) Mth.m_14045_(tag.m_128451_(NBT_CRACK_STAGE), 0, 4));
        f_19804_.m_135381_(DATA_REFLECTION_SEQUENCE, Math.max(0, tag.m_128451_(NBT_REFLECTION_SEQUENCE)));
        // The reflection start age is not clamped, so the default of -1000 survives a round trip.
        f_19804_.m_135381_(DATA_REFLECTION_START_AGE, tag.m_128451_(NBT_REFLECTION_START_AGE));
        f_19804_.m_135381_(DATA_SUCCESS_COMMITTED, tag.m_128471_(NBT_SUCCESS_COMMITTED));
        m_21557_(true);
        m_20242_(true);
        // Health is clamped again once the loaded tier is in place.
        m_21153_(Mth.m_14036_(m_21223_(), 0.0F, trialMaxHealth()));
        refreshBossBar();
    }

    private void refreshBossBar() {
        if (bossEvent == null) {
            return;
        }
        bossEvent.m_6456_(bossBarName());
        // Progress is health over maximum, clamped to [0, 1]; for example, 300 of 1200 gives 0.25.
        // It is 0 in DEFEAT or when the maximum is not positive.
        float progress = phase() == Phase.ACTIVE && trialMaxHealth() > 0.0F
                ? Mth.m_14036_(m_21223_() / trialMaxHealth(), 0.0F, 1.0F)
                : 0.0F;
        bossEvent.m_142711_(progress);
    }

    private Component bossBarName() {
        return Component.m_237110_("boss.teldavo_cultivation.golden_core_trial",
                Component.m_237115_(goldenCoreTier().translationKey()));
    }

    private static int incrementAge(int age) {
        // Saturates at Integer.MAX_VALUE - 1, so the next add never overflows.
        return age >= Integer.MAX_VALUE - 1 ? Integer.MAX_VALUE - 1 : age + 1;
    }

    private static int nonZeroSeed(int seed) {
        // Zero is mapped to a fixed nonzero constant; any other seed passes through unchanged.
        return seed == 0 ? 1195593554 : seed;
    }

    /** 试炼阶段，经同步数据在服务端与客户端之间传递。 */
    public enum Phase {
        /**
         * Each constant pairs a string id for NBT with a byte for synced data.
         */
        ACTIVE("active", (byte) 0),
        DEFEAT("defeat", (byte) 1);

        private final String id;
        private final byte networkId;

        Phase(String id, byte networkId) {
            this.id = id;
            this.networkId = networkId;
        }

        public String id() {
            return id;
        }

        public byte networkId() {
            return networkId;
        }

        /**
         * An unknown id falls back to ACTIVE.
         */
        public static Phase byId(String id) {
            for (Phase phase : values()) {
                if (phase.id.equals(id)) {
                    return phase;
                }
            }
            return ACTIVE;
        }

        public static Phase byNetworkId(byte id) {
            // Any byte other than DEFEAT's maps to ACTIVE.
            return id == DEFEAT.networkId ? DEFEAT : ACTIVE;
        }
    }

    /**
     * COMBAT covers the whole ACTIVE phase; the rest follow DEFEAT phase age in order, as chosen
     * by defeatVisualStageAt.
     */
    public enum DefeatVisualStage {
        COMBAT,
        CRACK_SPREAD,
        SHATTER,
        SOUL_RISE,
        SOUL_APPROACH,
        MERGE_FLASH
    }
}
