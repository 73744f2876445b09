/*
 * Runs a shell-retracting amphibious beast that cultivates: the server keeps qi, realm, gender,
 * known spells and techniques, animation track and shell state in synced entity data, and clients
 * only read that data to drive animations and screens. Each server tick first lifts the beast to
 * its innate realm, then runs the combat controller. Every 20 ticks the beast cultivation
 * capability is copied into the synced mirror, which refills qi and reapplies technique attribute
 * modifiers. Damage handling halves hits while the shell is up, opens the shell on the first real
 * hit, and retargets the attacker. Animation and combat state live in two helper controllers that
 * call back into package-private hooks here.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XuanGuiEntity extends Animal implements CultivatorLike {
    public static final float HITBOX_WIDTH = 1.6f;
    public static final float HITBOX_HEIGHT = 1.0f;
    /**
     * The shell lasts this many ticks: syncShellState clamps the remaining ticks into 0..60, and
     * the SPIRIT_SHELL track uses the same value as its length.
     */
    public static final int SHELL_DURATION_TICKS = 60;
    public static final int SHELL_COOLDOWN_TICKS = 180;
    public static final int REST_IDLE_THRESHOLD_TICKS = 200;
    /**
     * Applied once to an incoming hit when the shell is already up or is about to start, so a
     * 10-point hit becomes 5.
     */
    public static final float SHELL_DAMAGE_MULTIPLIER = 0.5f;
    public static final int SPAWN_WATER_RADIUS = 6;
    public static final int SPAWN_MIN_SEA_LEVEL_OFFSET = -8;
    public static final int SPAWN_MAX_SEA_LEVEL_OFFSET = 4;
    /**
     * Compared in squared form through maxRetaliationDistanceSqr, which returns 24 × 24 = 576.
     */
    private static final double MAX_RETALIATION_DISTANCE = 24.0;
    private static final String NBT_INNATE_REALM_INITIALIZED = "InnateBeastRealmInitialized";
    private static final String NBT_ANIMATION_SEQUENCE = "AnimationSequence";

    /**
     * The track id, a sequence counter and a start game time together let a client tell which
     * animation to play, when it began, and whether the same track was restarted.
     */
    private static final EntityDataAccessor<Byte> DATA_PRIMARY_TRACK = SynchedEntityData.m_135353_(
            XuanGuiEntity.class,
            EntityDataSerializers.f_135027_
    );
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE = SynchedEntityData.m_135353_(
            XuanGuiEntity.class,
            EntityDataSerializers.f_135028_
    );
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME = SynchedEntityData.m_135353_(
            XuanGuiEntity.class,
            EntityDataSerializers.f_244073_
    );
    /**
     * Written together with DATA_SHELL_TICKS by syncShellState, but isRetracted reads only the
     * tick count, not this flag.
     */
    private static final EntityDataAccessor<Boolean> DATA_SPIRIT_SHELL = SynchedEntityData.m_135353_(
            XuanGuiEntity.class,
            EntityDataSerializers.f_135035_
    );
    private static final EntityDataAccessor<Integer> DATA_SHELL_TICKS = SynchedEntityData.m_135353_(
            XuanGuiEntity.class,
            EntityDataSerializers.f_135028_
    );

    /**
     * Both controllers hold per-entity state; the combat controller's state is saved and loaded
     * through writeNbt and readNbt below.
     */
    private final XuanGuiAnimationController animations = new XuanGuiAnimationController(this);
    private final XuanGuiCombatController combat = new XuanGuiCombatController(this);
    /**
     * Server-side flag, saved to NBT, and set only once the beast capability has been found.
     */
    private boolean innateRealmInitialized;

    // Synced mirror of the beast cultivation state.
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Sub stage and max qi are never saved; each mirror sync recomputes them from the capability.
     */
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Spell and technique ids travel to clients as one comma-joined string each, and an empty
     * string means none.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135030_);

    /** NBT keys for the cultivation data mirror. */
    private static final String NBT_BEAST_CURRENT_QI = "BeastCurrentQi";
    private static final String NBT_BEAST_REALM_ORD = "BeastRealmOrd";
    private static final String NBT_BEAST_GENDER_ROLLED = "BeastGenderRolled";
    private static final String NBT_BEAST_GENDER_MALE = "BeastGenderMale";
    /**
     * Name-based UUIDs come out the same on every load, so an existing modifier can be found and
     * replaced rather than stacked a second time.
     */
    private static final java.util.UUID BEAST_TECHNIQUE_HP_UUID =
            java.util.UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes());
    private static final java.util.UUID BEAST_TECHNIQUE_SPEED_UUID =
            java.util.UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes());
    /**
     * False until the server rolls a gender; it is saved so a loaded beast keeps its rolled
     * gender.
     */
    private boolean genderRolled;

    public XuanGuiEntity(EntityType<? extends XuanGuiEntity> type, Level level) {
        super(type, level);
        // Pathfinding costs: water carries no penalty, and a cost of -1 makes each of the door
        // types impassable.
        this.m_21441_(BlockPathTypes.WATER, 0.0f);
        this.m_21441_(BlockPathTypes.DOOR_IRON_CLOSED, -1.0f);
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, -1.0f);
        this.m_21441_(BlockPathTypes.DOOR_OPEN, -1.0f);
        this.f_21342_ = XuanGuiAi.moveControl(this);
        this.m_274367_(1.0f);
    }

    /**
     * Base attributes for the type. Max health and movement speed are later adjusted by technique
     * modifiers keyed by the UUIDs above.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22279_, 0.16D)
                .m_22268_(Attributes.f_22281_, 8.0D)
                .m_22268_(Attributes.f_22284_, 12.0D)
                .m_22268_(Attributes.f_22278_, 0.8D)
                .m_22268_(Attributes.f_22277_, 24.0D);
    }

    @Override
    protected void m_8097_() {
        // Every synced accessor gets its default here. The defaults describe a mortal, early-stage
        // male with qi at zero and no spells or techniques until the first server sync replaces
        // them.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_PRIMARY_TRACK, AnimationTrack.IDLE.networkId());
        this.f_19804_.m_135372_(DATA_PRIMARY_SEQUENCE, 0);
        this.f_19804_.m_135372_(DATA_PRIMARY_START_GAME_TIME, 0L);
        this.f_19804_.m_135372_(DATA_SPIRIT_SHELL, false);
        this.f_19804_.m_135372_(DATA_SHELL_TICKS, 0);
        this.f_19804_.m_135372_(DATA_REALM_ORD, Realm.MORTAL.ordinal());
        this.f_19804_.m_135372_(DATA_SUB_STAGE_ORD, 0);
        this.f_19804_.m_135372_(DATA_CURRENT_QI, 0);
        this.f_19804_.m_135372_(DATA_MAX_QI, Realm.MORTAL.maxQi(SubStage.EARLY));
        this.f_19804_.m_135372_(DATA_GENDER_MALE, true);
        this.f_19804_.m_135372_(DATA_SPELL_IDS_CSV, "");
        this.f_19804_.m_135372_(DATA_TECHNIQUE_IDS_CSV, "");
    }

    @Override
    protected void m_8099_() {
        XuanGuiAi.registerGoals(this, this.f_21345_, this.f_21346_);
    }

    @Override
    protected PathNavigation m_6037_(Level level) {
        // Amphibious navigation lets paths cross both water and land, which fits the zero water
        // cost set in the constructor.
        return new AmphibiousPathNavigation(this, level);
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(
            @NotNull ServerLevelAccessor level,
            @NotNull DifficultyInstance difficulty,
            @NotNull MobSpawnType reason,
            @Nullable SpawnGroupData spawnData,
            @Nullable CompoundTag dataTag
    ) {
        // The parent finalization runs first. The realm lift and the gender roll are both
        // server-only and do nothing after their first success, so running them again from
        // onAddedToWorld or the tick is harmless.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        this.initializeInnateRealmIfPossible();
        this.rollGenderIfNeeded();
        return result;
    }

    private void rollGenderIfNeeded() {
        // Returns on the client or once a gender has been rolled; otherwise it picks a random
        // boolean once and never rerolls it.
        if (this.m_9236_().f_46443_ || genderRolled) return;
        this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
        genderRolled = true;
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Covers beasts loaded from disk, which never pass through spawn finalization, and fills
        // the synced mirror right away instead of waiting for the next 20-tick sync.
        this.initializeInnateRealmIfPossible();
        if (!this.m_9236_().f_46443_) {
            this.syncCultivationMirror();
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!this.m_9236_().f_46443_) {
            // Drops the per-beast state the spell caster keeps under this entity's UUID, so that
            // state does not outlive the entity.
            BeastSpellCaster.forget(this.m_20148_());
        }
    }

    public static boolean checkXuanGuiSpawnRules(
            EntityType<XuanGuiEntity> type,
            LevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random
    ) {
        // The three static spawn helpers only delegate to XuanGuiSpawnRules.
        return XuanGuiSpawnRules.check(type, level, reason, pos, random);
    }

    public static boolean isWithinNaturalSpawnBand(int y, int seaLevel) {
        return XuanGuiSpawnRules.isWithinNaturalSpawnBand(y, seaLevel);
    }

    public static boolean hasWaterWithin(LevelAccessor level, BlockPos center, int radius) {
        return XuanGuiSpawnRules.hasWaterWithin(level, center, radius);
    }

    @Override
    public void m_8119_() {
        // The client branch only advances animations; everything after it runs on the server.
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            this.animations.tickClient();
            return;
        }

        this.initializeInnateRealmIfPossible();
        this.combat.tickServer();
        // Qi regenerates inside this sync, so the regeneration rate is per 20 ticks, not per tick.
        if (this.f_19797_ % 20 == 0) {
            this.rollGenderIfNeeded();
            this.syncCultivationMirror();
        }
    }

    /** Copies the beast cultivation data into the synced entity fields. */
    private void syncCultivationMirror() {
        // If the capability is missing, nothing is written and the mirror keeps its previous
        // values.
        com.teldavo.cultivation.cultivation.beast.BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            SubStage subStage = com.teldavo.cultivation.cultivation.beast.BeastProgressionRules
                    .subStageFor(realm, data.getQiAccumulated());
            int maxQi = realm.maxQi(subStage);
            // Compares against the synced ordinal. After a load that field holds the saved
            // ordinal, so reloading a beast in the same realm does not refill its qi.
            boolean realmChanged = realm.ordinal() != this.f_19804_.m_135370_(DATA_REALM_ORD);

            this.f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
            this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());
            this.f_19804_.m_135381_(DATA_MAX_QI, maxQi);
            int current = this.f_19804_.m_135370_(DATA_CURRENT_QI);
            // A realm change refills qi to the new max. Otherwise qi grows by maxQi/150, but at
            // least 1: a max of 1500 gains 10 per sync, while a max of 100 gains 1 because 100/150
            // rounds down to 0.
            if (realmChanged) {
                current = maxQi;
            } else {
                current = Math.min(maxQi, current + Math.max(1, maxQi / 150));
            }
            // The final clamp keeps a loaded or stale value inside 0..maxQi, for example when a
            // new sub stage lowers the max.
            this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            this.refreshKnowledge(realm);
        });
    }

    private void refreshKnowledge(Realm realm) {
        // The spell list depends only on the realm. Comparing before writing avoids dirtying
        // synced data when nothing changed.
        String spellCsv = String.join(",", com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules.spellIdsFor(realm));
        if (!spellCsv.equals(this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        // The technique choice is seeded with the low bits of the entity UUID, so the same beast
        // gets the same techniques every time.
        java.util.List<com.teldavo.cultivation.cultivation.technique.Technique> techniques =
                com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules.techniquesFor(
                        realm,
                        this.m_20148_().getLeastSignificantBits()
                );
        java.util.List<String> techniqueIds = new java.util.ArrayList<>();
        for (com.teldavo.cultivation.cultivation.technique.Technique t : techniques) {
            techniqueIds.add(t.id());
        }
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        // cachedTechniqueCsv starts null, so the first refresh after creation or a reload always
        // aggregates the bonus and applies the modifiers.
        if (!techniqueCsv.equals(this.cachedTechniqueCsv)) {
            this.cachedTechniqueCsv = techniqueCsv;
            this.cachedBeastBonus = com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules.aggregate(techniques);
            this.applyBeastTechniqueModifiers(this.cachedBeastBonus);
        }
    }

    /**
     * Mirrors the aggregated technique bonus onto max health as a flat addition and onto movement
     * speed as a total multiplier. Both values are floored at 0.
     */
    private void applyBeastTechniqueModifiers(com.teldavo.cultivation.cultivation.technique.Technique.Bonus bonus) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance hp =
                this.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            var existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            double value = Math.max(0, bonus.maxHp);
            // Skips the update when the existing modifier already matches within 1e-9. Otherwise
            // it removes the old one and adds a new one, and a value of zero just leaves it
            // removed.
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1e-9) {
                if (existing != null) hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                if (value != 0.0) {
                    hp.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                            BEAST_TECHNIQUE_HP_UUID,
                            "teldavo_beast_technique_hp",
                            value,
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION
                    ));
                }
            }
        }

        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                this.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            var existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            // MULTIPLY_TOTAL scales the final speed by one plus the value: a bonus of 0.1 gives
            // 1.1 times the speed, and a negative bonus becomes 0.
            double value = Math.max(0.0, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1e-9) {
                if (existing != null) speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                if (value != 0.0) {
                    speed.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                            BEAST_TECHNIQUE_SPEED_UUID,
                            "teldavo_beast_technique_speed",
                            value,
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL
                    ));
                }
            }
        }
    }

    private void initializeInnateRealmIfPossible() {
        if (this.m_9236_().f_46443_ || this.innateRealmInitialized) return;
        com.teldavo.cultivation.cultivation.beast.BeastCapability.get(this).ifPresent(data -> {
            // A beast below the Qi Refining realm is topped up to its advance cost and advanced
            // once. With a cost of 100 and 30 accumulated, 70 is added; when the accumulated qi
            // already covers the cost, 0 is added.
            if (data.getRealm().ordinal() < Realm.QI_REFINING.ordinal()) {
                long required = BeastProgressionRules.advanceCost(Realm.QI_REFINING);
                data.addQi(Math.max(0L, required - data.getQiAccumulated()));
                data.advance();
            }
            // Set inside ifPresent, so if the capability is missing, the check runs again on the
            // next tick.
            this.innateRealmInitialized = true;
        });
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Rejects NaN, infinite, zero or negative amounts and sources the entity is invulnerable
        // to, before any shell logic runs.
        if (!Float.isFinite(amount) || amount <= 0.0f || this.m_6673_(source)) return false;
        boolean shellWasActive = this.isRetracted();
        // Decides before damage is applied whether this hit opens the shell, so the opening hit is
        // halved too.
        boolean willEnterShell = !shellWasActive && this.combat.canBeginShellDefense();
        float appliedAmount = shellWasActive || willEnterShell ? amount * SHELL_DAMAGE_MULTIPLIER : amount;
        float healthBefore = this.m_21223_();
        float absorptionBefore = this.m_6103_();
        boolean accepted = super.m_6469_(source, appliedAmount);
        // An accepted hit that took neither health nor absorption does not start the shell or
        // retaliation; on the client, or once the beast is dead, this method also stops here.
        boolean lostHealthOrAbsorption = this.m_21223_() < healthBefore || this.m_6103_() < absorptionBefore;
        if (!accepted || !lostHealthOrAbsorption || this.m_9236_().f_46443_ || !this.m_6084_()) return accepted;
        if (willEnterShell) {
            this.combat.beginShellDefense();
        }
        Entity attacker = source.m_7639_();
        // Retaliation is skipped for damage types in the checked tag, for dead attackers and for
        // entities this beast may not attack. Otherwise the attacker becomes both the last
        // attacker and the current target.
        if (!source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268718_)
                && attacker instanceof LivingEntity living
                && living.m_6084_() && this.m_6779_(living)) {
            this.m_6703_(living);
            this.m_6710_(living);
        }
        this.combat.playHurtTrackIfExposed();
        return true;
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // Capturing the dead flag before the parent call makes the combat death hook run only on
        // the transition from alive to dead, never twice.
        boolean wasDead = this.f_20890_;
        super.m_6667_(source);
        if (!this.m_9236_().f_46443_ && !wasDead && this.f_20890_) {
            this.combat.onDeath();
        }
    }

    @Override
    protected void m_6153_() {
        // Removal waits 36 ticks, the same length as the DEATH track, so the death animation can
        // finish first.
        this.f_20919_++;
        if (this.f_20919_ >= 36 && !this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_9236_().m_7605_(this, (byte) 60);
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    public void m_7023_(@NotNull Vec3 movementInput) {
        // A locked beast has its velocity zeroed and skips all movement for the tick.
        if (this.isMovementLocked()) {
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // Water movement uses 0.1 acceleration and keeps 90 percent of the velocity each tick, so
        // 0.2 becomes 0.18. Without a target the beast also sinks by 0.005 per tick.
        if (this.m_21515_() && this.m_20069_()) {
            this.m_19920_(0.1F, movementInput);
            this.m_6478_(MoverType.SELF, this.m_20184_());
            this.m_20256_(this.m_20184_().m_82490_(0.9D));
            if (this.m_5448_() == null) {
                this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.005D, 0.0D));
            }
            return;
        }
        super.m_7023_(movementInput);
    }

    @Override
    public boolean m_6063_() {
        return false;
    }

    @Override
    public boolean m_6040_() {
        return true;
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21644_;
    }

    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12530_;
    }

    @Nullable
    @Override
    protected SoundEvent m_7975_(@NotNull DamageSource source) {
        return SoundEvents.f_12536_;
    }

    @Nullable
    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12531_;
    }

    @Override
    protected SoundEvent m_5501_() {
        return SoundEvents.f_12489_;
    }

    @Override
    protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState state) {
        this.m_5496_(SoundEvents.f_12487_, 0.22F, 0.72F);
    }

    @Override
    public boolean m_6094_() {
        return this.m_6084_();
    }

    @Override
    public boolean m_6898_(@NotNull ItemStack stack) {
        // Together with the three overrides below, no item counts as food, the beast cannot enter
        // love mode, no mate is accepted, and no offspring is made.
        return false;
    }

    @Override
    public boolean m_5957_() {
        return false;
    }

    @Override
    public boolean m_7848_(@NotNull Animal other) {
        return false;
    }

    @Nullable
    @Override
    public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob otherParent) {
        return null;
    }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        // Saves the realm ordinal and current qi, but not the sub stage or max qi, which the next
        // sync recomputes.
        super.m_7380_(tag);
        tag.m_128379_(NBT_INNATE_REALM_INITIALIZED, this.innateRealmInitialized);
        tag.m_128405_(NBT_ANIMATION_SEQUENCE, this.primaryAnimationSequence());
        tag.m_128405_(NBT_BEAST_CURRENT_QI, this.getCurrentQi());
        tag.m_128405_(NBT_BEAST_REALM_ORD, this.f_19804_.m_135370_(DATA_REALM_ORD));
        tag.m_128379_(NBT_BEAST_GENDER_ROLLED, this.genderRolled);
        tag.m_128379_(NBT_BEAST_GENDER_MALE, this.isGenderMale());
        this.combat.writeNbt(tag);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        this.innateRealmInitialized = tag.m_128471_(NBT_INNATE_REALM_INITIALIZED);
        // Loaded values are clamped: the sequence and qi to at least 0, and the realm ordinal into
        // the valid Realm range.
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ANIMATION_SEQUENCE)));
        this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_(NBT_BEAST_CURRENT_QI)));
        this.f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(tag.m_128451_(NBT_BEAST_REALM_ORD), 0, Realm.values().length - 1));
        this.genderRolled = tag.m_128471_(NBT_BEAST_GENDER_ROLLED);
        // A beast saved before its gender roll loads as male with genderRolled false, and the
        // server then rolls it at the next 20-tick sync.
        this.f_19804_.m_135381_(DATA_GENDER_MALE, !this.genderRolled || tag.m_128471_(NBT_BEAST_GENDER_MALE));
        this.combat.readNbt(tag);
    }

    // --- CultivatorLike contract ---

    @Override
    public Realm getRealm() {
        // Clamping means a corrupt or out-of-range ordinal resolves to the first or last realm
        // instead of throwing.
        int ord = this.f_19804_.m_135370_(DATA_REALM_ORD);
        Realm[] realms = Realm.values();
        return realms[Mth.m_14045_(ord, 0, realms.length - 1)];
    }

    @Override
    public SubStage getSubStage() {
        SubStage[] stages = SubStage.values();
        return stages[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)];
    }

    @Override
    public int getLooseImmortalTribulations() {
        return 0;
    }

    public int getCurrentQi() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_CURRENT_QI));
    }

    public int getMaxQi() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_MAX_QI));
    }

    /**
     * All-or-nothing: with 5 qi, a request for 8 fails and changes nothing. A request of 0
     * succeeds, and the client always gets false.
     */
    public boolean tryConsumeQi(int amount) {
        if (this.m_9236_().f_46443_ || amount < 0) return false;
        int current = this.getCurrentQi();
        if (current < amount) return false;
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
        return true;
    }

    /** Non-positive requests do not mutate synced state. */
    public int drainQi(int amount) {
        // Partial: with 5 qi, draining 8 returns 5 and leaves 0.
        if (this.m_9236_().f_46443_ || amount <= 0) return 0;
        int current = this.getCurrentQi();
        int drained = Math.min(current, amount);
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - drained);
        return drained;
    }

    @Override
    public boolean isGenderMale() {
        return this.f_19804_.m_135370_(DATA_GENDER_MALE);
    }

    @Override
    public java.util.List<String> getSpellIds() {
        // The list comes from the synced CSV, so it works on both sides and is empty when no
        // spells are known.
        String csv = this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        if (csv == null || csv.isEmpty()) return java.util.List.of();
        return java.util.List.of(csv.split(","));
    }

    public boolean knowsSpell(com.teldavo.cultivation.cultivation.spell.Spell spell) {
        // A null spell counts as unknown.
        return spell != null && this.getSpellIds().contains(spell.id());
    }

    @Override
    public java.util.List<String> getTechniqueIds() {
        String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        if (csv == null || csv.isEmpty()) return java.util.List.of();
        return java.util.List.of(csv.split(","));
    }

    @Override
    public java.util.List<String> getEquippedTechniqueIds() {
        // Beasts don't slot techniques; "equipped" == everything they know.
        return getTechniqueIds();
    }

    @Override
    public String getTechniqueId() {
        // Returns the first known technique id, or an empty string when there are none.
        java.util.List<String> ids = getTechniqueIds();
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /**
     * Filled only by refreshKnowledge, which runs on the server, so the client cache stays empty.
     */
    private String cachedTechniqueCsv = null;
    private com.teldavo.cultivation.cultivation.technique.Technique.Bonus cachedBeastBonus =
            com.teldavo.cultivation.cultivation.technique.Technique.Bonus.NONE;

    public com.teldavo.cultivation.cultivation.technique.Technique.Bonus aggregatedBeastBonus() {
        // On the client, or when the cache no longer matches the synced CSV, the bonus is rebuilt
        // from ids through Technique.byId, and ids it does not recognize are skipped.
        if (this.m_9236_().f_46443_ || cachedBeastBonus == null
                || !java.util.Objects.equals(cachedTechniqueCsv, this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            java.util.List<com.teldavo.cultivation.cultivation.technique.Technique> techniques = new java.util.ArrayList<>();
            for (String id : getTechniqueIds()) {
                com.teldavo.cultivation.cultivation.technique.Technique t = com.teldavo.cultivation.cultivation.technique.Technique.byId(id);
                if (t != null) techniques.add(t);
            }
            return com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules.aggregate(techniques);
        }
        return cachedBeastBonus;
    }

    @Override
    public com.teldavo.cultivation.cultivation.technique.Technique.Bonus getAggregatedTechniqueBonus() {
        return aggregatedBeastBonus();
    }

    @Override
    public int getBodyDefense() {
        // Body defense combines the synced realm with the aggregated technique defense.
        return BodyDefenseHelper.npcBodyDefense(getRealm(), aggregatedBeastBonus().defense);
    }

    /**
     * A negative technique attack bonus is reported as 0.
     */
    public int beastAttackBonus() { return Math.max(0, aggregatedBeastBonus().attack); }

    @Override public float effectiveMaxHealth() { return this.m_21233_(); }
    @Override public com.teldavo.cultivation.cultivation.beast.BeastLineage beastLineage() {
        return com.teldavo.cultivation.cultivation.beast.BeastLineage.XUAN_WU;
    }

    /**
     * Records a living, attackable attacker as the last attacker, but unlike a normal hit it takes
     * that attacker as target only when the beast has none.
     */
    public void notifyShieldedHit(@Nullable Entity attacker) {
        if (this.m_9236_().f_46443_) return;
        if (attacker instanceof LivingEntity living
                && living != this
                && living.m_6084_()
                && this.m_6779_(living)) {
            this.m_6703_(living);
            if (this.m_5448_() == null) {
                this.m_6710_(living);
            }
        }
    }

    // --- CultivatorLike contract ---

    @Override
    public LivingEntity asEntity() {
        return this;
    }

    @Override
    public boolean isBeastCultivator() {
        return true;
    }

    @Override
    public long currentQi() {
        return this.getCurrentQi();
    }

    @Override
    public long maxQi() {
        return this.getMaxQi();
    }

    @Override
    public net.minecraft.network.chat.Component realmDisplayName() {
        return com.teldavo.cultivation.cultivation.beast.BeastProgressionRules.beastDisplayName(this.getRealm());
    }

    @Override
    public int detailBodyAttack() {
        return this.beastAttackBonus();
    }

    @Override
    @NotNull
    public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        // The client predicts SUCCESS for a living beast whose shell is down, so the hand
        // animation plays without waiting for the server.
        if (this.m_9236_().f_46443_) {
            return this.m_6084_() && !this.isRetracted()
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }
        // The server also requires that the beast has no target. The entity id is written to the
        // screen buffer so the client menu can find this beast.
        if (this.m_6084_() && !this.isRetracted() && this.m_5448_() == null) {
            if (player instanceof ServerPlayer sp) {
                NetworkHooks.openScreen(sp,
                        new SimpleMenuProvider((id, inv, p) -> new com.teldavo.cultivation.inventory.WanderingCultivatorMenu(id, inv, this),
                                this.m_5446_()),
                        buf -> buf.m_130130_(this.m_19879_()));
            }
            return InteractionResult.m_19078_(false);
        }
        return InteractionResult.PASS;
    }

    void setPrimaryTrack(AnimationTrack track) {
        this.setPrimaryTrack(track, 0);
    }

    /**
     * Each call bumps the sequence even for the same track, so clients restart it. The start time
     * is back-dated by elapsedTicks: at game time 1000 with 5 elapsed ticks it becomes 995, and it
     * is floored at 0.
     */
    void setPrimaryTrack(AnimationTrack track, int elapsedTicks) {
        if (this.m_9236_().f_46443_) return;
        AnimationTrack safeTrack = track == null ? AnimationTrack.IDLE : track;
        this.f_19804_.m_135381_(DATA_PRIMARY_TRACK, safeTrack.networkId());
        this.f_19804_.m_135381_(
                DATA_PRIMARY_SEQUENCE,
                this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE) + 1
        );
        this.f_19804_.m_135381_(
                DATA_PRIMARY_START_GAME_TIME,
                Math.max(0L, this.m_9236_().m_46467_() - Math.max(0, elapsedTicks))
        );
    }

    /**
     * Remaining ticks are clamped into 0..SHELL_DURATION_TICKS before syncing.
     */
    void syncShellState(boolean active, int remainingTicks) {
        this.f_19804_.m_135381_(DATA_SPIRIT_SHELL, active);
        this.f_19804_.m_135381_(DATA_SHELL_TICKS, Mth.m_14045_(remainingTicks, 0, SHELL_DURATION_TICKS));
    }

    /**
     * Stops navigation, clears a movement flag, and zeroes forward speed and velocity, so the
     * beast halts in place.
     */
    void lockMovement() {
        this.m_21573_().m_26573_();
        this.m_6858_(false);
        this.m_7910_(0.0F);
        this.m_20256_(Vec3.f_82478_);
    }

    boolean isMovementLocked() {
        return this.combat.isMovementLocked();
    }

    boolean tryBeginAttack(AnimationTrack track, LivingEntity target) {
        return this.combat.beginAttack(track, target);
    }

    /**
     * Used for squared-distance checks, so no square root is needed.
     */
    static double maxRetaliationDistanceSqr() {
        return MAX_RETALIATION_DISTANCE * MAX_RETALIATION_DISTANCE;
    }

    public AnimationState animationState(AnimationTrack track) {
        return this.animations.state(track);
    }

    public AnimationTrack primaryAnimationTrack() {
        return AnimationTrack.fromNetworkId(this.f_19804_.m_135370_(DATA_PRIMARY_TRACK));
    }

    public int primaryAnimationSequence() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE));
    }

    public long primaryAnimationStartGameTime() {
        return Math.max(0L, this.f_19804_.m_135370_(DATA_PRIMARY_START_GAME_TIME));
    }

    public boolean isSpiritShellActive() {
        return this.f_19804_.m_135370_(DATA_SPIRIT_SHELL);
    }

    public int shellTicksRemaining() {
        return Math.max(0, this.f_19804_.m_135370_(DATA_SHELL_TICKS));
    }

    /**
     * Read from the shell tick count, so a beast counts as retracted exactly while shell ticks
     * remain.
     */
    public boolean isRetracted() {
        return this.shellTicksRemaining() > 0;
    }

    public int shellCooldown() { return this.combat.shellCooldown(); }
    public int biteCooldown() { return this.combat.biteCooldown(); }
    public int slamCooldown() { return this.combat.slamCooldown(); }
    public int chargeCooldown() { return this.combat.chargeCooldown(); }
    public boolean innateRealmInitialized() { return this.innateRealmInitialized; }
    public boolean hasActiveAttack() { return this.combat.hasActiveAttack(); }
    public int activeAttackTicks() { return this.combat.activeAttackTicks(); }
    public int stationaryIdleTicks() { return this.combat.stationaryIdleTicks(); }

    /**
     * Works out the client tick when the shell animation began. With a client tick of 500 and 45
     * ticks left, 15 have passed, so it returns 485; a remaining value of 80 is clamped to 60 and
     * gives 500.
     */
    public static int shellAnimationStartTickForRemaining(int clientTickCount, int remainingTicks) {
        int safeRemaining = Mth.m_14045_(remainingTicks, 0, SHELL_DURATION_TICKS);
        return clientTickCount - (SHELL_DURATION_TICKS - safeRemaining);
    }

    /**
     * Both test hooks call the combat controller directly, bypassing the AI goals.
     */
    public boolean beginAttackForGameTest(AnimationTrack track, LivingEntity target) {
        return this.combat.beginAttack(track, target);
    }

    public boolean beginShellDefenseForGameTest() {
        return this.combat.beginShellDefense();
    }

    /**
     * Each track carries a byte network id, a length in ticks, a looping flag and an overlay flag;
     * only SPIRIT_SHELL is an overlay, and its length follows SHELL_DURATION_TICKS.
     */
    public enum AnimationTrack {
        IDLE(0, 100, true, false),
        WALK(1, 48, true, false),
        SPRINT(2, 18, true, false),
        CHARGE_IMPACT(3, 22, false, false),
        BITE(4, 13, false, false),
        SLAM(5, 30, false, false),
        SWIM(6, 32, true, false),
        REST(7, 180, true, false),
        RETRACT(8, 9, false, false),
        EMERGE(9, 14, false, false),
        HURT(10, 7, false, false),
        DEATH(11, 36, false, false),
        SPIRIT_SHELL(12, SHELL_DURATION_TICKS, true, true);

        private final byte networkId;
        private final int durationTicks;
        private final boolean looping;
        private final boolean overlay;

        AnimationTrack(int networkId, int durationTicks, boolean looping, boolean overlay) {
            this.networkId = (byte) networkId;
            this.durationTicks = durationTicks;
            this.looping = looping;
            this.overlay = overlay;
        }

        public byte networkId() { return this.networkId; }
        public int durationTicks() { return this.durationTicks; }
        public boolean looping() { return this.looping; }
        public boolean overlay() { return this.overlay; }

        /**
         * Unknown ids fall back to IDLE, so a bad synced byte never throws.
         */
        public static AnimationTrack fromNetworkId(int id) {
            for (AnimationTrack track : values()) {
                if (track.networkId == id) return track;
            }
            return IDLE;
        }
    }
}
