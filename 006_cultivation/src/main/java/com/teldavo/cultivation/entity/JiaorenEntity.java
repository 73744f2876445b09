/*
 * Runs a water-bound beast mob that carries a cultivation realm, a qi pool, zhenyuan attributes,
 * spells and techniques, and mirrors all of them into synced entity data so the client reads the
 * same values the server computes. BeastCapability holds the realm and accumulated qi, and
 * syncCultivationMirror copies them into the synced fields and derives sub-stage, zhenyuan, max
 * qi, current qi and known arts. It is called after the innate realm roll, on adding to the world,
 * from the adult-realm step, on periodic ticks and on accelerated ticks. The innate realm is
 * rolled once from a weighted table, and the readingSave flag holds that roll and the age
 * callbacks back while saved data loads. Attacks go through JiaorenCombatController and client
 * animation through JiaorenAnimationController. The entity itself stores the current animation
 * track, a restart counter and a start time, and shifts that start time forward after time stasis
 * ends.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.client.TimeStasisClientEffects;
import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.InfernoWorld;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.BeastQiRecoveryRules;
import com.teldavo.cultivation.cultivation.beast.BeastRogueSubstitutionRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules;
import com.teldavo.cultivation.entity.ai.ResidentWaterBoundPathNavigation;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.TimeAccelerated;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JiaorenEntity extends Animal implements BeastCombatant, TimeAccelerated, BeastAnimationSource {
    public static final float HITBOX_WIDTH = 0.9F;
    public static final float HITBOX_HEIGHT = 3.2F;
    public static final float JUVENILE_SCALE = 0.6F;
    /**
     * Negative age given to offspring in m_142606_; a negative age is what m_6162_ reads as
     * juvenile for Animal subclasses.
     */
    public static final int JUVENILE_AGE_TICKS = -24_000;
    /**
     * Handed to the AgeableMobGroupData constructor through JiaorenGroupData, so members of a
     * spawn group after the first may come in as juveniles at this rate.
     */
    public static final float JUVENILE_SPAWN_CHANCE = 0.25F;
    public static final float EYE_HEIGHT_BLOCKS = 2.88F;
    /**
     * Adult and juvenile base values are swapped in by applyAgeBaseAttributes whenever age status
     * changes or a save loads.
     */
    public static final double ADULT_MAX_HEALTH = 34.0D;
    public static final double ADULT_ATTACK_DAMAGE = 7.0D;
    public static final double BABY_MAX_HEALTH = 14.0D;
    public static final double BABY_ATTACK_DAMAGE = 3.0D;
    public static final double KNOCKBACK_RESISTANCE = 0.10D;
    /**
     * Read by index together with INNATE_WEIGHTS, so both arrays must keep the same length and
     * order. rollInnateRealm reads INNATE_WEIGHTS[i] for each realm index and would throw if the
     * weights array were shorter.
     */
    public static final Realm[] INNATE_REALMS = new Realm[]{
            Realm.QI_REFINING, Realm.FOUNDATION_BUILDING, Realm.GOLDEN_CORE,
            Realm.NASCENT_SOUL, Realm.SOUL_FORMATION, Realm.VOID_REFINING
    };
    /**
     * Weights sum to 100, so each entry is a direct percentage chance for an adult: 40 for
     * QI_REFINING, down to 4 for VOID_REFINING.
     */
    public static final int[] INNATE_WEIGHTS = new int[]{40, 25, 15, 10, 6, 4};

    /**
     * Compared against squared distance through maxRetaliationDistanceSqr (24 * 24 = 576), so
     * threats farther than 24 blocks are ignored.
     */
    private static final double MAX_RETALIATION_DISTANCE = 24.0D;
    /**
     * NBT keys shared by m_7380_ and m_7378_; renaming one loses that value from existing saves.
     */
    private static final String NBT_INNATE_REALM_INITIALIZED = "InnateBeastRealmInitialized";
    private static final String NBT_ANIMATION_SEQUENCE = "AnimationSequence";
    private static final String NBT_BEAST_CURRENT_QI = "BeastCurrentQi";
    private static final String NBT_BEAST_REALM_ORD = "BeastRealmOrd";
    private static final String NBT_BEAST_SUB_STAGE_ORD = "BeastSubStageOrd";
    private static final String NBT_BEAST_ZHENYUAN_CSV = "BeastZhenyuanCsv";
    private static final String NBT_BEAST_GENDER_ROLLED = "BeastGenderRolled";
    private static final String NBT_BEAST_GENDER_MALE = "BeastGenderMale";

    /**
     * Holds AnimationTrack.networkId(); unknown bytes decode back to IDLE through fromNetworkId.
     */
    private static final EntityDataAccessor<Byte> DATA_PRIMARY_TRACK =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Incremented on every setPrimaryTrack call, so setting the same track again still changes
     * synced data and can restart the animation.
     */
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Game time from which the current track's playback is measured; moved forward after stasis so
     * paused time does not count as playback.
     */
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Raw ordinal mirror of the capability realm. Readers clamp it into range, but
     * syncCultivationMirror compares the raw value to detect realm changes.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Current qi is kept between 0 and the max by syncCultivationMirror and the qi methods;
     * getMaxQi further filters DATA_MAX_QI through InfernoWorld.capacity.
     */
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Comma-joined id lists. An empty string means no entries, and the getters check for that
     * explicitly because splitting "" would yield one empty id.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV =
            SynchedEntityData.m_135353_(JiaorenEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Built from fixed names, so the same UUIDs come back on every load, which lets
     * applyBeastTechniqueModifiers find and replace its own modifiers instead of stacking new
     * ones.
     */
    private static final UUID BEAST_TECHNIQUE_HP_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes());
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes());

    private final JiaorenAnimationController animations = new JiaorenAnimationController(this);
    private final JiaorenCombatController combat = new JiaorenCombatController(this);
    /**
     * Set once the adult realm attributes have been applied after growing up, so
     * applyAdultRealmOnce runs at most once per adult and persists through saves.
     */
    private boolean adultRealmApplied;
    /**
     * True only while the superclass load runs; the innate-realm roll and the age-change callback
     * return early while it is set.
     */
    private boolean readingSave;
    /**
     * Persisted so a loaded beast never rerolls its realm; until it is set the age callbacks do
     * nothing.
     */
    private boolean innateRealmInitialized;
    /**
     * Once true, rollGenderIfNeeded leaves DATA_GENDER_MALE alone; spawn setup, loading and the
     * test setter all set it.
     */
    private boolean genderRolled;
    /**
     * Set from the spawn reason at spawn setup and cleared by whoever handles the substitution
     * through clearPendingNaturalSpawnSubstitution.
     */
    private boolean pendingRogueSubstitution;
    /** Game time at which time stasis began, or -1 while not stopped. */
    private long stasisStartedAt = -1L;
    /**
     * Cache key for cachedBeastBonus. It starts null, so the first comparison in refreshKnowledge
     * or aggregatedBeastBonus always recomputes.
     */
    private String cachedTechniqueCsv;
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    @Nullable
    private Realm innateRealmOverrideForGameTest;

    /**
     * Sets the WATER path type value to 0 and installs smooth swimming move and look controls,
     * which pair with the water-bound navigation from m_6037_.
     */
    public JiaorenEntity(EntityType<? extends JiaorenEntity> type, Level level) {
        super(type, level);
        m_21441_(BlockPathTypes.WATER, 0.0F);
        m_274367_(1.0F);
        f_21342_ = new SmoothSwimmingMoveControl(this, 85, 10, 0.1F, 0.5F, false);
        f_21365_ = new SmoothSwimmingLookControl(this, 20);
    }

    /**
     * Uses the adult values as defaults; juveniles get their lower base health and damage later
     * from applyAgeBaseAttributes. Land and swim speeds come from JiaorenAquaticRules.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, ADULT_MAX_HEALTH)
                .m_22268_(Attributes.f_22281_, ADULT_ATTACK_DAMAGE)
                .m_22268_(Attributes.f_22279_, JiaorenAquaticRules.landMovementSpeed())
                .m_22268_(Attributes.f_22278_, KNOCKBACK_RESISTANCE)
                .m_22268_(Attributes.f_22277_, 32.0D)
                .m_22268_(ForgeMod.SWIM_SPEED.get(),
                        JiaorenAquaticRules.beastSwimSpeedAttributeBase());
    }

    public int m_5792_() { return 2; }

    protected boolean m_6125_() { return true; }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_PRIMARY_TRACK, AnimationTrack.IDLE.networkId());
        f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
        f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
        f_19804_.m_135372_(DATA_REALM_ORD, Realm.MORTAL.ordinal());
        f_19804_.m_135372_(DATA_SUB_STAGE_ORD, 0);
        f_19804_.m_135372_(DATA_CURRENT_QI, 0);
        f_19804_.m_135372_(DATA_MAX_QI, Realm.MORTAL.maxQi(SubStage.EARLY));
        f_19804_.m_135372_(DATA_GENDER_MALE, true);
        f_19804_.m_135372_(DATA_SPELL_IDS_CSV, "");
        f_19804_.m_135372_(DATA_TECHNIQUE_IDS_CSV, "");
        f_19804_.m_135372_(DATA_ZHENYUAN_CSV, "");
    }

    /**
     * NativeBeastHumanoidGoal is registered at priority -1, ahead of the goals JiaorenAi adds.
     */
    protected void m_8099_() {
        f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        JiaorenAi.registerGoals(this, f_21345_, f_21346_);
    }

    /**
     * Replaces the default navigation with ResidentWaterBoundPathNavigation, matching the zero
     * WATER value set in the constructor.
     */
    protected PathNavigation m_6037_(Level level) {
        return new ResidentWaterBoundPathNavigation(this, level);
    }

    @Override
    public boolean m_142582_(Entity target) {
        if (target == null || target.m_9236_() != m_9236_() || target.m_213877_()
                || m_20280_(target) > 4096.0D) {
            return false;
        }
        if (m_9236_() instanceof ServerLevel server
                && !residentBetween(server, m_20183_(), target.m_20183_())) return false;
        return super.m_142582_(target);
    }

    /**
     * Walks every chunk column in the bounding rectangle of the two positions. For example, blocks
     * (5, 5) and (40, -3) give chunk x 0..2 and chunk z -1..0, six chunks, and the arithmetic
     * shift floors -3 to chunk -1. It returns false on the first chunk ChunkResidency reports as
     * not resident.
     */
    static boolean residentBetween(ServerLevel server, BlockPos from, BlockPos to) {
        for (int x = Math.min(from.m_123341_(), to.m_123341_()) >> 4;
             x <= Math.max(from.m_123341_(), to.m_123341_()) >> 4; x++) {
            for (int z = Math.min(from.m_123343_(), to.m_123343_()) >> 4;
                 z <= Math.max(from.m_123343_(), to.m_123343_()) >> 4; z++) {
                if (!ChunkResidency.isResident(server, x, z)) return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_6040_() { return true; }

    public boolean m_6063_() { return false; }

    @Override
    @NotNull
    public MobType m_6336_() { return MobType.f_21644_; }

    @Override
    public void m_7023_(@NotNull Vec3 input) {
        // A movement lock from the combat controller zeroes the travel input, so goals and
        // controls cannot push the body while an attack or channel holds it.
        if (isMovementLocked()) input = Vec3.f_82478_;
        super.m_7023_(input);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                  @NotNull MobSpawnType reason, @Nullable SpawnGroupData spawnData,
                                  @Nullable CompoundTag dataTag) {
        // A group created by the first member is passed to later members, who all take the
        // opposite gender of that first one. For example, a first male makes every later member of
        // the group female. The gender is written after the superclass call and genderRolled is
        // set, so rollGenderIfNeeded will not overwrite it.
        NaturalSedimentation.mark(this, reason);
        JiaorenGroupData group = spawnData instanceof JiaorenGroupData existing ? existing : null;
        boolean male = group == null ? m_217043_().m_188499_() : !group.firstWasMale();
        if (group == null) group = new JiaorenGroupData(male);
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, group, dataTag);
        f_19804_.m_135381_(DATA_GENDER_MALE, male);
        genderRolled = true;
        // Marks this spawn for a possible rogue substitution according to the spawn reason; the
        // flag is read and cleared through the two methods below.
        pendingRogueSubstitution = BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
        initializeInnateRealmIfPossible();
        return result;
    }

    @Override public boolean pendingNaturalSpawnSubstitution() { return pendingRogueSubstitution; }
    @Override public void clearPendingNaturalSpawnSubstitution() { pendingRogueSubstitution = false; }

    /**
     * Covers beasts that never went through spawn setup, such as those from older saves or other
     * creation paths: it gives them one random gender. It does nothing on the f_46443_ side.
     */
    private void rollGenderIfNeeded() {
        if (m_9236_().f_46443_ || genderRolled) return;
        f_19804_.m_135381_(DATA_GENDER_MALE, m_217043_().m_188499_());
        genderRolled = true;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!m_9236_().f_46443_) {
            rollGenderIfNeeded();
            initializeInnateRealmIfPossible();
            syncCultivationMirror(false);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        // Drops any per-entity state BeastSpellCaster keeps under this UUID.
        if (!m_9236_().f_46443_) BeastSpellCaster.forget(m_20148_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientAnimationTick.tick(this));
            return;
        }
        if (TimeStasisHandler.isEntityStopped(this)) {
            if (stasisStartedAt < 0L) stasisStartedAt = m_9236_().m_46467_();
            return;
        }
        // Moves the animation start time forward by the paused length. For example, stasis from
        // 1000 to 1060 turns a start of 980 into 1040, keeping the 20 elapsed ticks from before
        // the pause.
        if (stasisStartedAt >= 0L) {
            long paused = Math.max(0L, m_9236_().m_46467_() - stasisStartedAt);
            f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME, primaryAnimationStartGameTime() + paused);
            stasisStartedAt = -1L;
        }
        // Retried every tick because the capability may not be present yet on earlier calls; the
        // guards make it a no-op once initialized.
        initializeInnateRealmIfPossible();
        if (!m_6162_() && !adultRealmApplied) applyAdultRealmOnce();
        combat.tickServer();
        // Self-rescue checks run when f_19797_ is a multiple of 5. Gender backfill and qi recovery
        // run when it is a multiple of 20, which is the one place syncCultivationMirror is told to
        // recover qi.
        if (f_19797_ % 5 == 0) {
            BeastSpellCaster.trySelfRescue(this);
        }
        if (f_19797_ % 20 == 0) {
            rollGenderIfNeeded();
            syncCultivationMirror(true);
        }
    }

    /**
     * Does nothing without a BeastCapability. previousRealm and previousSub are read from synced
     * data before it is overwritten, so transition sees the old stage. A new realm triggers a
     * health refill and sets current qi to the new max. A non-mortal beast with all-zero zhenyuan
     * gets a fresh initial roll; otherwise a stage change transforms the existing values.
     */
    private void syncCultivationMirror(boolean recoverQi) {
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            Realm previousRealm = getRealm();
            SubStage previousSub = getSubStage();
            boolean realmChanged = realm.ordinal()
                    != f_19804_.m_135370_(DATA_REALM_ORD);
            boolean stageChanged = realmChanged || subStage != previousSub;
            f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
            f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());
            int[] zhenyuan = getZhenyuanAttrs();
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules.transition(
                        zhenyuan, previousRealm, previousSub, realm, subStage, m_217043_());
                f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }
            // Effects and max qi use the effective values (adjusted for lineage and realm), while
            // the synced CSV keeps the base values, so saving and reloading does not compound the
            // adjustment.
            int[] effectiveZhenyuan = BeastZhenyuanRules.effective(
                    this, zhenyuan, beastLineage(), realm);
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);
            if (realmChanged && m_6084_() && !m_21224_()) {
                m_21153_(m_21233_());
            }
            f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
            int maxQi = getMaxQi();
            int current = f_19804_.m_135370_(DATA_CURRENT_QI);
            // Recovery adds BeastQiRecoveryRules.perSecond once per call when recoverQi is set and
            // not suppressed; the final clamp keeps qi within 0..maxQi even if max qi just
            // dropped.
            if (realmChanged) current = maxQi;
            else if (recoverQi && !BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(maxQi,
                        current + BeastQiRecoveryRules.perSecond(this));
            }
            f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            refreshKnowledge(realm);
        });
    }

    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        if (!(m_9236_() instanceof ServerLevel) || extraTicks <= 0 || !m_6084_()
                || m_213877_() || TimeStasisHandler.isEntityStopped(this)) {
            return;
        }
        int bounded = Math.min(99, extraTicks);
        TimeAccelerated cultivation = BeastCultivationHandler.acceleratedProgress(this);
        if (cultivation != null) cultivation.advanceAcceleratedTicks(bounded);
        // Qi work happens only when f_19797_ is a multiple of 20, scaled by the bounded tick
        // count. For example, 5 qi per second and 150 extra ticks give 5 * 99 = 495, which
        // restoreQi then caps at the max. The division guard avoids long overflow before narrowing
        // to int.
        if (f_19797_ % 20 != 0) return;
        syncCultivationMirror(false);
        if (BeastQiRecoveryRules.suppressed(this)) return;
        long recovery = BeastQiRecoveryRules.perSecond(this);
        long total = recovery > Long.MAX_VALUE / bounded ? Long.MAX_VALUE : recovery * bounded;
        restoreQi((int) Math.min(Integer.MAX_VALUE, total));
    }

    /** Keeps the client-only class reference out of server-side code paths. */
    private static final class ClientAnimationTick {
        /**
         * Client animation state does not advance while the entity is visually frozen by time
         * stasis.
         */
        private static void tick(JiaorenEntity entity) {
            if (!TimeStasisClientEffects.isEntityVisuallyFrozen(entity)) entity.animations.tickClient();
        }
    }

    /**
     * Synced fields are written only when the joined string differs, so unchanged lists do not
     * resend. Techniques are chosen with the UUID's low bits, keeping the same selection for one
     * beast across syncs. Attribute modifiers are rebuilt only when the technique string differs
     * from the cache.
     */
    private void refreshKnowledge(Realm realm) {
        String spellCsv = String.join(",", BeastKnowledgeRules.spellIdsFor(beastLineage(), realm));
        if (!spellCsv.equals(f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(
                realm, m_20148_().getLeastSignificantBits(), beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique t : techniques) techniqueIds.add(t.id());
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        if (techniqueCsv.equals(cachedTechniqueCsv)) return;
        cachedTechniqueCsv = techniqueCsv;
        cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
        applyBeastTechniqueModifiers(cachedBeastBonus);
    }

    /**
     * Technique HP is added as a flat ADDITION and speed as MULTIPLY_TOTAL, with negative bonuses
     * floored at 0. An existing modifier is replaced only if its amount differs by at least 1e-9,
     * and a zero value removes it without adding a new one.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance hp = m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            double value = Math.max(0, bonus.maxHp);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9) {
                if (existing != null) hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                if (value != 0.0D) hp.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
                        "teldavo_beast_technique_hp", value, AttributeModifier.Operation.ADDITION));
            }
        }
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            double value = Math.max(0.0D, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9) {
                if (existing != null) speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                if (value != 0.0D) speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
                        "teldavo_beast_technique_speed", value,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    /**
     * Juveniles always start in QI_REFINING. Adults subtract weights from a roll in 0..99 until it
     * goes negative. For example, roll 70 gives 70-40=30, 30-25=5, 5-15=-10, which selects
     * GOLDEN_CORE. The fallbacks cover an empty or non-positive weight total.
     */
    public static Realm rollInnateRealm(boolean baby, RandomSource random) {
        if (baby) return Realm.QI_REFINING;
        int total = 0;
        for (int weight : INNATE_WEIGHTS) total += weight;
        if (total <= 0) return Realm.QI_REFINING;
        int roll = random.m_188503_(total);
        for (int i = 0; i < INNATE_REALMS.length; i++) {
            roll -= INNATE_WEIGHTS[i];
            if (roll < 0) return INNATE_REALMS[i];
        }
        return Realm.QI_REFINING;
    }

    /**
     * Skips on the f_46443_ side, once initialized, and during loading. Base age attributes are
     * set first so realm attributes build on the right base. adultRealmApplied is set for adults
     * here so applyAdultRealmOnce does not apply the realm a second time. Health is refilled only
     * when promotion changed the capability realm.
     */
    private void initializeInnateRealmIfPossible() {
        if (m_9236_().f_46443_ || innateRealmInitialized || readingSave) return;
        BeastCapability.get(this).ifPresent(data -> {
            applyAgeBaseAttributes();
            Realm desired = innateRealmOverrideForGameTest != null
                    ? innateRealmOverrideForGameTest
                    : rollInnateRealm(m_6162_(), m_217043_());
            Realm before = data.getRealm();
            data.promoteInnateRealm(desired);
            innateRealmInitialized = true;
            adultRealmApplied = !m_6162_();
            BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
            syncCultivationMirror(false);
            if (data.getRealm() != before && m_6084_() && !m_21224_()) {
                m_21153_(m_21233_());
            }
        });
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        if (!Float.isFinite(amount) || amount <= 0.0F || m_6673_(source)) return false;
        boolean accepted = super.m_6469_(source, amount);
        if (accepted && !m_9236_().f_46443_) {
            if (!source.m_269533_(DamageTypeTags.f_268718_)
                    && source.m_7639_() instanceof LivingEntity attacker) {
                respondToThreat(attacker);
            }
            if (m_6084_()) combat.playHurt();
        }
        return accepted;
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        boolean wasDead = f_20890_;
        super.m_6667_(source);
        if (!m_9236_().f_46443_ && !wasDead && f_20890_) combat.onDeath();
    }

    /**
     * Counts up to the gender's DEATH track length (56 ticks male, 60 female) so the death
     * animation finishes before entity event 60 is sent and the entity is removed as KILLED.
     */
    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ < AnimationTrack.DEATH.durationTicks(isGenderMale()) || m_9236_().f_46443_
                || m_213877_()) return;
        m_9236_().m_7605_(this, (byte) 60);
        m_142687_(Entity.RemovalReason.KILLED);
    }

    public void playHurt() {
        if (!m_9236_().f_46443_) combat.playHurt();
    }

    @Nullable
    protected SoundEvent m_7515_() {
        // Ambient sound plays on about one call in eight; the rest return null.
        return m_217043_().m_188503_(8) == 0 ? SoundEvents.f_11800_ : null;
    }

    @Nullable
    protected SoundEvent m_7975_(@NotNull DamageSource source) { return SoundEvents.f_11804_; }

    @Nullable
    protected SoundEvent m_5592_() { return SoundEvents.f_11802_; }

    public boolean m_6094_() { return false; }

    /**
     * Exactly three items count as food; holding one in m_6071_ hands the interaction to the
     * superclass.
     */
    public boolean m_6898_(@NotNull ItemStack stack) {
        return stack.m_150930_(Items.f_41910_)
                || stack.m_150930_(Items.f_42526_)
                || stack.m_150930_(Items.f_42527_);
    }

    /**
     * Both partners must be Jiaoren adults and both must report m_27593_.
     */
    public boolean m_7848_(@NotNull Animal other) {
        return other != this && other instanceof JiaorenEntity mate
                && (!m_6162_() && !mate.m_6162_() && m_27593_() && mate.m_27593_());
    }

    @Nullable
    public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob parent) {
        JiaorenEntity child = ModEntities.JIAOREN.get().m_20615_(level);
        if (child != null) child.m_146762_(JUVENILE_AGE_TICKS);
        return child;
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("BeastEffectiveMaxQi303", getMaxQi());
        tag.m_128350_("BeastEffectiveMaxHealth303", m_21233_());
        tag.m_128379_(NBT_INNATE_REALM_INITIALIZED, innateRealmInitialized);
        tag.m_128405_(NBT_ANIMATION_SEQUENCE, primaryAnimationSequence());
        tag.m_128405_(NBT_BEAST_CURRENT_QI, getCurrentQi());
        tag.m_128405_(NBT_BEAST_REALM_ORD, f_19804_.m_135370_(DATA_REALM_ORD));
        tag.m_128405_(NBT_BEAST_SUB_STAGE_ORD, f_19804_.m_135370_(DATA_SUB_STAGE_ORD));
        tag.m_128359_(NBT_BEAST_ZHENYUAN_CSV, f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
        tag.m_128379_(NBT_BEAST_GENDER_ROLLED, genderRolled);
        tag.m_128379_(NBT_BEAST_GENDER_MALE, isGenderMale());
        tag.m_128379_("AdultRealmApplied", adultRealmApplied);
        combat.writeNbt(tag);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        readingSave = true;
        try { super.m_7378_(tag); } finally { readingSave = false; }
        adultRealmApplied = tag.m_128471_("AdultRealmApplied");
        innateRealmInitialized = tag.m_128471_(NBT_INNATE_REALM_INITIALIZED);
        f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ANIMATION_SEQUENCE)));
        f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_(NBT_BEAST_CURRENT_QI)));
        f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(
                tag.m_128451_(NBT_BEAST_REALM_ORD), 0, Realm.values().length - 1));
        f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(
                tag.m_128451_(NBT_BEAST_SUB_STAGE_ORD), 0, SubStage.values().length - 1));
        f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(
                BeastZhenyuanRules.parseCsv(tag.m_128461_(NBT_BEAST_ZHENYUAN_CSV))));
        genderRolled = tag.m_128471_(NBT_BEAST_GENDER_ROLLED);
        f_19804_.m_135381_(DATA_GENDER_MALE, !genderRolled
                || tag.m_128471_(NBT_BEAST_GENDER_MALE));
        applyAgeBaseAttributes();
        combat.readNbt(tag);
        f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(getEffectiveZhenyuanAttrs()));
        restoreNativeVitals(tag);
    }

    /**
     * Clamping keeps a corrupt or out-of-range ordinal from throwing; it maps to the nearest end
     * of the enum.
     */
    @Override public Realm getRealm() { return Realm.values()[Mth.m_14045_(f_19804_.m_135370_(DATA_REALM_ORD), 0, Realm.values().length - 1)]; }
    @Override public SubStage getSubStage() { return SubStage.values()[Mth.m_14045_(f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, SubStage.values().length - 1)]; }
    @Override public int getLooseImmortalTribulations() { return 0; }
    /**
     * Casting posture is blocked during an attack, a channel, or a BeastSpellCaster restraint.
     */
    @Override public boolean isCastingPostureBlocked() { return combat.hasActiveAttack() || combat.isChanneling() || BeastSpellCaster.isRestrained(this); }
    @Override public int getCurrentQi() { return Math.max(0, f_19804_.m_135370_(DATA_CURRENT_QI)); }
    /**
     * InfernoWorld.capacity may alter the synced max, so comparisons against max qi should use
     * this getter rather than DATA_MAX_QI directly.
     */
    @Override public int getMaxQi() { return InfernoWorld.capacity(this, Math.max(0, f_19804_.m_135370_(DATA_MAX_QI))); }

    @Override
    public boolean tryConsumeQi(int amount) {
        if (amount <= 0) return true;
        int current = getCurrentQi();
        if (current < amount) return false;
        f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
        return true;
    }

    @Override
    public int drainQi(int amount) {
        if (amount <= 0) return 0;
        int current = getCurrentQi();
        int taken = Math.min(current, amount);
        f_19804_.m_135381_(DATA_CURRENT_QI, current - taken);
        return taken;
    }

    @Override
    public int restoreQi(int amount) {
        if (amount <= 0) return 0;
        int current = getCurrentQi();
        int restored = Math.min(getMaxQi() - current, amount);
        if (restored <= 0) return 0;
        f_19804_.m_135381_(DATA_CURRENT_QI, current + restored);
        return restored;
    }

    @Override public boolean isGenderMale() { return f_19804_.m_135370_(DATA_GENDER_MALE); }
    @Override
    public List<String> getSpellIds() {
        String csv = f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        return BeastLearnedArts.union(this,
                NativeBeastHumanoidGoal.visibleSpells(this,
                        csv.isEmpty() ? List.of() : List.of(csv.split(","))));
    }
    @Override
    public boolean knowsSpell(Spell spell) {
        return spell != null && getSpellIds().contains(spell.id());
    }
    @Override
    public List<String> getTechniqueIds() {
        String csv = f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        return csv.isEmpty() ? List.of() : List.of(csv.split(","));
    }

    @Override public List<String> getEquippedTechniqueIds() { return getTechniqueIds(); }
    @Override
    public String getTechniqueId() {
        List<String> ids = getTechniqueIds();
        return ids.isEmpty() ? "" : ids.get(0);
    }
    /**
     * Rebuilds the bonus from the synced id list whenever it no longer matches the cache, which
     * lets the f_46443_ side, where refreshKnowledge does not run, get the same bonus. Ids
     * Technique.byId does not resolve are skipped. It does not touch attribute modifiers.
     */
    public Technique.Bonus aggregatedBeastBonus() {
        String csv = f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        if (!csv.equals(cachedTechniqueCsv)) {
            cachedTechniqueCsv = csv;
            List<Technique> techniques = new ArrayList<>();
            for (String id : getTechniqueIds()) {
                Technique technique = Technique.byId(id);
                if (technique != null) techniques.add(technique);
            }
            cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
        }
        return cachedBeastBonus;
    }
    @Override public Technique.Bonus getAggregatedTechniqueBonus() { return aggregatedBeastBonus(); }
    @Override
    public int getBodyDefense() {
        // Body defense comes from the mirrored realm plus the aggregated technique defense.
        return BodyDefenseHelper.npcBodyDefense(getRealm(), aggregatedBeastBonus().defense);
    }
    @Override public int beastAttackBonus() { return Math.max(0, aggregatedBeastBonus().attack); }
    @Override public float effectiveMaxHealth() { return m_21233_(); }
    @Override public BeastLineage beastLineage() { return BeastLineage.JIAO_REN; }
    @Override
    public void notifyShieldedHit(@Nullable Entity attacker) {
        if (attacker instanceof LivingEntity living) respondToThreat(living);
    }
    @Override public LivingEntity asEntity() { return this; }
    @Override public boolean isBeastCultivator() { return true; }

    @Override public long currentQi() { return getCurrentQi(); }
    @Override public long maxQi() { return getMaxQi(); }
    @Override public Component realmDisplayName() {
        return BeastProgressionRules.beastDisplayName(getRealm());
    }
    @Override public int detailBodyAttack() { return beastAttackBonus(); }
    @Override public int[] getZhenyuanAttrs() {
        return BeastZhenyuanRules.parseCsv(f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }
    @Override public long getNaturalQiRecoveryPerSecond() {
        return BeastQiRecoveryRules.perSecond(this);
    }

    @Override
    @NotNull
    public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        if (m_6898_(player.m_21120_(hand))) return super.m_6071_(player, hand);
        if (!m_6084_() || isMovementLocked() || m_5448_() != null) return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inventory, p) -> new WanderingCultivatorMenu(id, inventory, this), m_5446_()),
                    (Consumer<FriendlyByteBuf>) buf -> buf.m_130130_(m_19879_()));
            if (sp.f_36096_ instanceof WanderingCultivatorMenu menu
                    && menu.getEntityId() == m_19879_()) BeastLootPreview.sendTo(this, sp, menu.f_38840_);
        }
        return InteractionResult.m_19078_(false);
    }

    /**
     * Shared across one spawn group: remembers the first member's gender and passes the juvenile
     * spawn chance to the superclass.
     */
    public static final class JiaorenGroupData extends AgeableMob.AgeableMobGroupData {
        private final boolean firstWasMale;
        public JiaorenGroupData(boolean firstWasMale) { super(JUVENILE_SPAWN_CHANCE); this.firstWasMale = firstWasMale; }
        public boolean firstWasMale() { return firstWasMale; }
    }

    boolean beginDivineArt(Spell spell) { return combat.beginDivineArt(spell); }
    boolean beginStrike(@Nullable LivingEntity target) { return combat.beginStrike(target); }
    boolean beginTailSweep(@Nullable LivingEntity target) { return combat.beginTailSweep(target); }
    boolean beginDash(@Nullable LivingEntity target) { return combat.beginDash(target); }
    boolean tailSweepReady() { return combat.tailSweepCooldown() <= 0; }
    /**
     * Looks 3.5 blocks behind within a 135 degree arc, counting only entities that pass
     * isValidThreat.
     */
    boolean hasThreatBehind() {
        return BeastPlayerAttackRules.anyThreatBehind(this, 3.5D, 135.0D, this::isValidThreat);
    }
    boolean drivesOwnMotion() { return combat.drivesOwnMotion(); }

    /**
     * Stops navigation and horizontal motion but keeps vertical velocity, so a locked beast still
     * sinks or falls.
     */
    public void lockMovement() {
        m_21573_().m_26573_();
        m_6858_(false);
        m_7910_(0.0F);
        m_20256_(new Vec3(0.0D, m_20184_().f_82480_, 0.0D));
    }
    @Override public boolean isMovementLocked() { return combat.isMovementLocked(); }

    void setPrimaryTrack(AnimationTrack track) { setPrimaryTrack(track, 0); }
    /**
     * Ignored on the f_46443_ side. A null track becomes IDLE. The start time is back-dated by
     * elapsedTicks and floored at 0. For example, time 500 with 20 elapsed gives 480, so playback
     * resumes mid-animation.
     */
    void setPrimaryTrack(AnimationTrack track, int elapsedTicks) {
        if (m_9236_().f_46443_) return;
        AnimationTrack safeTrack = track == null ? AnimationTrack.IDLE : track;
        f_19804_.m_135381_(DATA_PRIMARY_TRACK, safeTrack.networkId());
        f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE) + 1);
        f_19804_.m_135381_(
                DATA_PRIMARY_START_GAME_TIME,
                Math.max(0L, m_9236_().m_46467_() - Math.max(0, elapsedTicks)));
    }

    /**
     * Locomotion always resolves to IDLE here and is never picked from swim state.
     */
    void refreshLocomotionTrack() {
        if (!m_9236_().f_46443_) setPrimaryTrack(AnimationTrack.IDLE);
    }
    /**
     * Casting visuals come from the TIDAL_CAST track set by the combat controller, not from this
     * hook.
     */
    @Override public void playSpellAnimation(Spell spell) {}
    public AnimationState animationState(AnimationTrack track) { return animations.state(track); }
    @Override public AnimationState animationStateForNetworkId(int networkId) {
        return animations.state(AnimationTrack.fromNetworkId(networkId));
    }
    @Override public int animationTrackNetworkId() { return primaryAnimationTrack().networkId(); }
    @Override public int animationSequence() { return primaryAnimationSequence(); }
    @Override public long animationStartGameTime() { return primaryAnimationStartGameTime(); }
    @Override public Entity animationOwner() { return this; }
    public AnimationTrack primaryAnimationTrack() {
        return AnimationTrack.fromNetworkId(f_19804_.m_135370_(DATA_PRIMARY_TRACK));
    }
    /**
     * Both getters clamp at 0 so a negative synced or loaded value never reaches animation timing.
     */
    public int primaryAnimationSequence() { return Math.max(0, f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE)); }
    public long primaryAnimationStartGameTime() {
        return Math.max(0L, f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME));
    }
    public boolean innateRealmInitialized() { return innateRealmInitialized; }
    @Override public float m_6134_() { return 1.0F; }
    /**
     * Eye height stays at 2.88 blocks times the scale, which is fixed at 1.0, independent of pose.
     */
    protected float m_6431_(@NotNull Pose pose, @NotNull EntityDimensions dimensions) {
        return EYE_HEIGHT_BLOCKS * m_6134_();
    }

    @Override
    protected void m_30232_() {
        super.m_30232_();
        if (m_9236_().f_46443_ || readingSave || !innateRealmInitialized) return;
        applyAgeBaseAttributes();
        if (!m_6162_()) applyAdultRealmOnce();
    }

    /**
     * Only lowers current health. For example, an adult at 34 health that becomes juvenile drops
     * to 14, while growing up leaves health at its old value under the new 34 cap.
     */
    private void applyAgeBaseAttributes() {
        m_21051_(Attributes.f_22276_).m_22100_(m_6162_() ? BABY_MAX_HEALTH : ADULT_MAX_HEALTH);
        m_21051_(Attributes.f_22281_).m_22100_(m_6162_() ? BABY_ATTACK_DAMAGE : ADULT_ATTACK_DAMAGE);
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
    }

    /**
     * adultRealmApplied is set inside the capability callback, so without a capability the step is
     * retried on a later tick instead of being marked done.
     */
    private void applyAdultRealmOnce() {
        if (adultRealmApplied || m_6162_() || readingSave || !innateRealmInitialized) return;
        BeastCapability.get(this).ifPresent(data -> {
            adultRealmApplied = true;
            applyAgeBaseAttributes();
            BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
            syncCultivationMirror(false);
        });
    }

    /**
     * Juveniles only register the attacker through m_6703_; adults also take it as their target.
     */
    private void respondToThreat(LivingEntity threat) {
        if (!isValidThreat(threat) || !m_6084_()) return;
        m_6703_(threat);
        if (!m_6162_()) m_6710_(threat);
    }
    @Override
    public boolean isValidThreat(@Nullable LivingEntity threat) {
        return threat != null && threat != this && threat.m_6084_() && !threat.m_5833_()
                && !(threat instanceof Player player && player.m_7500_())
                && !(threat instanceof JiaorenEntity) && !m_7307_(threat)
                && m_6779_(threat) && m_20280_(threat) <= maxRetaliationDistanceSqr();
    }

    /** Juveniles never take a target. */
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        super.m_6710_(m_6162_() ? null : target);
    }

    /**
     * Squared so callers can compare it directly with m_20280_ without taking a square root.
     */
    static double maxRetaliationDistanceSqr() {
        return MAX_RETALIATION_DISTANCE * MAX_RETALIATION_DISTANCE;
    }

    /**
     * Test hooks call the same internal paths as live play, so they exercise real behavior without
     * waiting for goals or ticks.
     */
    public void tickCombatForGameTest() { combat.tickServer(); }
    public boolean beginDivineArtForGameTest(Spell spell) { return beginDivineArt(spell); }
    public boolean beginStrikeForGameTest(@Nullable LivingEntity target) {
        return beginStrike(target);
    }
    public boolean beginTailSweepForGameTest(@Nullable LivingEntity target) {
        return beginTailSweep(target);
    }
    public boolean beginDashForGameTest(@Nullable LivingEntity target) {
        return beginDash(target);
    }
    public boolean hasActiveAttackForGameTest() { return combat.hasActiveAttack(); }
    public boolean isChannelingForGameTest() { return combat.isChanneling(); }
    public int activeAttackTicksForGameTest() { return combat.activeAttackTicks(); }
    public int settledHitsForGameTest() { return combat.settledHits(); }
    public double dashAppliedBlocksForGameTest() { return combat.dashAppliedBlocks(); }
    public boolean drivesOwnMotionForGameTest() { return combat.drivesOwnMotion(); }
    public boolean hasThreatBehindForGameTest() { return hasThreatBehind(); }
    public int strikeCooldownRemainingForGameTest() { return combat.strikeCooldown(); }
    public int tailSweepCooldownRemainingForGameTest() { return combat.tailSweepCooldown(); }
    public int dashCooldownRemainingForGameTest() { return combat.dashCooldown(); }
    public void setInnateRealmOverrideForGameTest(@Nullable Realm realm) {
        innateRealmOverrideForGameTest = realm;
    }
    public void syncCultivationForGameTest() { syncCultivationMirror(false); }
    public void setPrimaryTrackForGameTest(AnimationTrack track) { setPrimaryTrack(track); }
    public void tickDeathForGameTest() { m_6153_(); }
    /**
     * Also sets genderRolled so the periodic backfill cannot overwrite the forced value.
     */
    public void setGenderForGameTest(boolean male) {
        f_19804_.m_135381_(DATA_GENDER_MALE, male);
        genderRolled = true;
    }
    public void refreshFluidStateForGameTest() { m_20073_(); }

    /**
     * Each track has a byte network id, separate male and female lengths in ticks, and a loop
     * flag. Attack lengths are taken from JiaorenAquaticRules timelines, so they stay in step with
     * the combat timing.
     */
    public enum AnimationTrack {
        IDLE(0, 80, 96, true),
        SWIM(1, 32, 36, true),
        SWIM_FAST(2, 20, 20, true),
        GLIDE(3, 64, 64, true),
        STRIKE(4,
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, true).durationTicks(),
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, false).durationTicks(),
                false),
        TAIL_SWEEP(5,
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, true).durationTicks(),
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, false).durationTicks(),
                false),
        TIDAL_CAST(6, 80, 84, false),
        HURT(7, 13, 14, false),
        DEATH(8, 56, 60, false),
        GREET(9, 52, 56, false),
        DASH(10,
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, true).durationTicks(),
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, false).durationTicks(),
                false);

        private final byte networkId;
        private final int maleDurationTicks;
        private final int femaleDurationTicks;
        private final boolean looping;

        AnimationTrack(int id, int maleDuration, int femaleDuration, boolean loop) {
            this.networkId = (byte) id;
            this.maleDurationTicks = maleDuration;
            this.femaleDurationTicks = femaleDuration;
            this.looping = loop;
        }

        public byte networkId() { return networkId; }
        public int durationTicks(boolean male) {
            return male ? maleDurationTicks : femaleDurationTicks;
        }
        /**
         * Without a gender argument, this returns the male length.
         */
        public int durationTicks() { return maleDurationTicks; }
        public boolean looping() { return looping; }

        /**
         * Unknown ids decode to IDLE rather than failing, so bad synced bytes still give a valid
         * track.
         */
        public static AnimationTrack fromNetworkId(int id) {
            for (AnimationTrack track : values()) {
                if (track.networkId == id) return track;
            }
            return IDLE;
        }
    }

    /* ---- spawn rules ---- */

    public boolean m_6914_(LevelReader level) { return level.m_45784_(this); }

    @Override
    public boolean m_5545_(LevelAccessor level, MobSpawnType reason) {
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            if (!JiaorenSpawnRules.resident(level, m_20183_())) return false;
            if (level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_)) return true;
        }
        return super.m_5545_(level, reason);
    }
}
