/*
 * Implements a turtle-like beast cultivator mob whose authoritative cultivation data lives in a
 * capability on the server and is mirrored into synced entity data for clients to read. On each
 * server tick the beast gets its one-time innate realm lift, may try a spell self-rescue every 5
 * ticks, and runs the combat controller. Every 20 ticks it refreshes the mirror, which also
 * recomputes zhenyuan, qi, known arts and technique attribute modifiers. Damage is halved around
 * the shell, and animation tracks reach clients as a track byte, a bump counter and a start time.
 */
package com.teldavo.cultivation.entity;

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
import com.teldavo.cultivation.entity.ai.ResidentAmphibiousPathNavigation;
import com.teldavo.cultivation.event.BeastCultivationHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as both a combat participant and an animation source; combat timing and the shell are
 * handled by the combat controller, client playback by the animation controller, and this class
 * holds the synced state both of them read.
 */
public class XuanGuiEntity extends Animal implements BeastCombatant, BeastAnimationSource {
    public static final float HITBOX_WIDTH = 1.6F;
    public static final float HITBOX_HEIGHT = 1.0F;
    /**
     * Also caps the synced remaining shell ticks and sets the SPIRIT_SHELL track length, so
     * shellAnimationStartTickForRemaining treats 45 remaining ticks as 15 elapsed.
     */
    public static final int SHELL_DURATION_TICKS = 60;
    public static final int SHELL_COOLDOWN_TICKS = 180;
    public static final int REST_IDLE_THRESHOLD_TICKS = 200;
    /**
     * Applied in m_6469_ to a hit that lands while the shell is active or that is about to open
     * it, so 10 damage becomes 5.
     */
    public static final float SHELL_DAMAGE_MULTIPLIER = 0.5F;
    public static final int SPAWN_WATER_RADIUS = 6;
    public static final int SPAWN_MIN_SEA_LEVEL_OFFSET = -8;
    public static final int SPAWN_MAX_SEA_LEVEL_OFFSET = 12;

    /**
     * Squared by maxRetaliationDistanceSqr so callers can compare it with squared distances: 24
     * blocks gives 576.
     */
    private static final double MAX_RETALIATION_DISTANCE = 24.0D;
    /**
     * Saved flag that stops the one-time innate realm lift from repeating after a reload.
     */
    private static final String NBT_INNATE_REALM_INITIALIZED = "InnateBeastRealmInitialized";
    private static final String NBT_ANIMATION_SEQUENCE = "AnimationSequence";

    /**
     * Animation state for clients: the track byte, a sequence that grows on every track set so a
     * repeated track still restarts, and the game time it started.
     */
    private static final EntityDataAccessor<Byte> DATA_PRIMARY_TRACK = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Integer> DATA_PRIMARY_SEQUENCE = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> DATA_PRIMARY_START_GAME_TIME = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Shell flag and remaining ticks; isRetracted reads only the tick count, not this flag.
     */
    private static final EntityDataAccessor<Boolean> DATA_SPIRIT_SHELL = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_SHELL_TICKS = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Cultivation mirror, written on the server by syncCultivationMirror and NBT load and read by
     * getters on both sides; ordinals are clamped whenever they are read.
     */
    private static final EntityDataAccessor<Integer> DATA_REALM_ORD = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SUB_STAGE_ORD = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CURRENT_QI = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_MAX_QI = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Defaults to male until the server rolls a gender or a save restores one.
     */
    private static final EntityDataAccessor<Boolean> DATA_GENDER_MALE = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Comma-joined id lists; an empty string means none, and the getters turn it into an empty
     * list rather than a list with one empty id.
     */
    private static final EntityDataAccessor<String> DATA_SPELL_IDS_CSV = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_TECHNIQUE_IDS_CSV = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<String> DATA_ZHENYUAN_CSV = SynchedEntityData.m_135353_(XuanGuiEntity.class, EntityDataSerializers.f_135030_);
    private static final String NBT_BEAST_CURRENT_QI = "BeastCurrentQi";
    private static final String NBT_BEAST_REALM_ORD = "BeastRealmOrd";
    private static final String NBT_BEAST_SUB_STAGE_ORD = "BeastSubStageOrd";
    private static final String NBT_BEAST_ZHENYUAN_CSV = "BeastZhenyuanCsv";
    private static final String NBT_BEAST_GENDER_ROLLED = "BeastGenderRolled";
    private static final String NBT_BEAST_GENDER_MALE = "BeastGenderMale";

    /** Stable UUIDs keep technique modifiers from stacking across repeated mirror syncs. */
    private static final UUID BEAST_TECHNIQUE_HP_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.hp".getBytes());
    private static final UUID BEAST_TECHNIQUE_SPEED_UUID =
            UUID.nameUUIDFromBytes("teldavo.beast.technique.speed".getBytes());

    /**
     * Each controller keeps a back-reference to this entity; the combat controller holds the
     * shell, attack and cooldown timers and saves them through writeNbt and readNbt.
     */
    private final XuanGuiAnimationController animations = new XuanGuiAnimationController(this);
    private final XuanGuiCombatController combat = new XuanGuiCombatController(this);
    /**
     * Both flags are server-side and saved, so the innate lift and the gender roll happen once per
     * beast rather than once per load.
     */
    private boolean innateRealmInitialized;
    private boolean genderRolled;
    /** Server-only cache invalidated when the exact equipped technique order changes. */
    private String cachedTechniqueCsv = null;
    /**
     * Bonus matching cachedTechniqueCsv; because the key starts as null, the first
     * refreshKnowledge rebuilds it even when the synced list is already empty.
     */
    private Technique.Bonus cachedBeastBonus = Technique.Bonus.NONE;
    /** Server-only one-shot rogue replacement request set when the spawn is finalized. */
    private boolean pendingRogueSubstitution;

    public XuanGuiEntity(EntityType<? extends XuanGuiEntity> type, Level level) {
        super(type, level);
        // Zero malus lets paths cross water with no penalty.
        this.m_21441_(BlockPathTypes.WATER, 0.0F);
        // Never path through doors, open or closed.
        this.m_21441_(BlockPathTypes.DOOR_IRON_CLOSED, -1.0F);
        this.m_21441_(BlockPathTypes.DOOR_WOOD_CLOSED, -1.0F);
        this.m_21441_(BlockPathTypes.DOOR_OPEN, -1.0F);
        // Swaps the default move control for the one supplied by XuanGuiAi.
        this.f_21342_ = XuanGuiAi.moveControl(this);
        this.m_274367_(1.0F);
    }


    /**
     * The first two attributes are the ones applyBeastTechniqueModifiers adjusts later: 60 by flat
     * addition and 0.16 by total multiplication.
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
        // Starting values are the idle track, sequence 0, mortal realm with the mortal early-stage
        // qi cap, male, and empty spell, technique and zhenyuan lists; the server overwrites them
        // on its first sync or load.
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
        this.f_19804_.m_135372_(DATA_ZHENYUAN_CSV, "");
    }

    /**
     * Registers the XuanGui AI; attacks, charges and the shell are driven by XuanGuiCombatController.
     */
    @Override
    protected void m_8099_() {
        // Priority -1 places the humanoid goal ahead of any goal XuanGuiAi adds at priority 0 or
        // higher.
        this.f_21345_.m_25352_(-1, new NativeBeastHumanoidGoal(this));
        XuanGuiAi.registerGoals(this, this.f_21345_, this.f_21346_);
    }

    protected PathNavigation m_6037_(Level level) {
        return new ResidentAmphibiousPathNavigation(this, level);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor level, @NotNull DifficultyInstance difficulty,
                                  @NotNull MobSpawnType reason, @Nullable SpawnGroupData spawnData,
                                  @Nullable CompoundTag dataTag) {
        // The spawn reason is marked before the superclass finalization and before the realm lift.
        NaturalSedimentation.mark(this, reason);
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, spawnData, dataTag);
        // Lift and gender roll run here so a newly spawned beast is set up before its first tick;
        // both are guarded, so the later calls from onAddedToWorld and the tick do nothing.
        this.initializeInnateRealmIfPossible();
        this.rollGenderIfNeeded();
        // One-shot request, not saved to NBT; which reasons qualify is decided by BeastRogueSubstitutionRules.
        this.pendingRogueSubstitution = BeastRogueSubstitutionRules.isSubstitutableSpawn(reason);
        return result;
    }

    @Override
    public boolean pendingNaturalSpawnSubstitution() {
        return this.pendingRogueSubstitution;
    }

    @Override
    public void clearPendingNaturalSpawnSubstitution() {
        this.pendingRogueSubstitution = false;
    }

    /**
     * Server only: a single random boolean picks the gender, and the flag blocks rerolls,
     * including after a reload, because both values are saved.
     */
    private void rollGenderIfNeeded() {
        if (this.m_9236_().f_46443_ || this.genderRolled) {
            return;
        }
        this.f_19804_.m_135381_(DATA_GENDER_MALE, this.m_217043_().m_188499_());
        this.genderRolled = true;
    }

    @Override
    public void onAddedToWorld() {
        // Entering the world also covers beasts loaded from disk, which skip m_6518_; the mirror
        // is refreshed at once instead of waiting up to 20 ticks.
        super.onAddedToWorld();
        this.initializeInnateRealmIfPossible();
        if (!this.m_9236_().f_46443_) {
            this.syncCultivationMirror();
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (!this.m_9236_().f_46443_) {
            BeastSpellCaster.forget(this.m_20148_());
        }
    }

    public static boolean checkXuanGuiSpawnRules(EntityType<XuanGuiEntity> type, LevelAccessor level,
                                                 MobSpawnType reason, BlockPos pos, RandomSource random) {
        // Static delegates keep the entity's public spawn API while the rules themselves sit in
        // XuanGuiSpawnRules.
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
        super.m_8119_();
        // Clients only advance animation playback; every state change below runs on the server.
        if (this.m_9236_().f_46443_) {
            this.animations.tickClient();
            return;
        }

        this.initializeInnateRealmIfPossible();
        // When a self-rescue succeeds, the rest of the tick is skipped, combat included; since 20
        // is a multiple of 5, this can also skip that second's mirror sync until the next 20-tick
        // mark.
        if (this.f_19797_ % 5 == 0 && BeastSpellCaster.trySelfRescue(this)) {
            return;
        }
        this.combat.tickServer();
        // The mirror runs once a second and adds one second of qi recovery each time, so changing
        // this period changes the regen rate.
        if (this.f_19797_ % 20 == 0) {
            this.rollGenderIfNeeded();
            this.syncCultivationMirror();
        }
    }

    /**
     * Mirrors the server-side beast cultivation data into synced entity data:
     * realm, sub-stage, zhenyuan, max and current qi, and known spells and techniques.
     */
    private void syncCultivationMirror() {
        BeastCapability.get(this).ifPresent(data -> {
            Realm realm = data.getRealm();
            // The sub-stage is recomputed from the capability's accumulated qi for the current
            // realm.
            SubStage subStage = BeastProgressionRules.subStageFor(realm, data.getQiAccumulated());
            // Previous values come from synced data, so they describe what was last mirrored, not
            // the capability.
            Realm previousRealm = this.getRealm();
            SubStage previousSub = this.getSubStage();
            // On the first sync after a fresh spawn the synced realm is still MORTAL, so a beast
            // that was just lifted counts as changed and gets full health and qi.
            boolean realmChanged = realm.ordinal() != this.f_19804_.m_135370_(DATA_REALM_ORD).intValue();
            boolean stageChanged = realmChanged || subStage != previousSub;
            this.f_19804_.m_135381_(DATA_REALM_ORD, realm.ordinal());
            this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, subStage.ordinal());

            int[] zhenyuan = this.getZhenyuanAttrs();
            // A non-mortal beast with all-zero zhenyuan gets a new random roll; otherwise the
            // stored values are carried through a realm or stage change, or left untouched when
            // nothing changed.
            if (realm != Realm.MORTAL && BeastZhenyuanRules.sum(zhenyuan) == 0) {
                zhenyuan = BeastZhenyuanRules.initial(realm, subStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            } else if (stageChanged) {
                zhenyuan = BeastZhenyuanRules.transition(
                        zhenyuan, previousRealm, previousSub, realm, subStage, this.m_217043_());
                this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV, BeastZhenyuanRules.toCsv(zhenyuan));
            }

            // Effective values fold in lineage and realm; they drive the applied effects and the
            // qi cap, while the synced CSV keeps the raw values.
            int[] effectiveZhenyuan = BeastZhenyuanRules.effective(this, zhenyuan, this.beastLineage(), realm);
            BeastZhenyuanEffects.apply(this, effectiveZhenyuan);

            // Heals to full on a realm change, but only while alive and not already dying.
            if (realmChanged && this.m_6084_() && !this.m_21224_()) {
                this.m_21153_(this.m_21233_());
            }

            // The synced value is the native capacity; getMaxQi passes it through
            // InfernoWorld.capacity, and current qi is clamped against that adjusted cap.
            this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(effectiveZhenyuan));
            int maxQi = this.getMaxQi();
            int current = this.f_19804_.m_135370_(DATA_CURRENT_QI);
            // Example: max 200, current 150 and recovery 30 per second give 180, while recovery 70
            // stops at 200. Suppression skips the gain, but the clamp below still trims current qi
            // when the max drops.
            if (realmChanged) {
                // A new realm starts with full qi.
                current = maxQi;
            } else if (!BeastQiRecoveryRules.suppressed(this)) {
                current = (int) Math.min(maxQi, current + BeastQiRecoveryRules.perSecond(this));
            }
            // Keeps current qi within 0 to the cap whichever branch ran.
            this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, Math.min(maxQi, current)));
            // Known arts depend on realm, so they are refreshed on every sync.
            this.refreshKnowledge(realm);
        });
    }

    private void refreshKnowledge(Realm realm) {
        // Spell ids come from lineage and realm and are written only when the joined text differs,
        // which avoids needless data updates.
        String spellCsv = String.join(",",
                BeastKnowledgeRules.spellIdsFor(this.beastLineage(), realm));
        if (!spellCsv.equals(this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_SPELL_IDS_CSV, spellCsv);
        }
        // Technique choice is given the low bits of the entity UUID, a per-entity value that stays
        // the same across syncs and reloads.
        List<Technique> techniques = BeastKnowledgeRules.techniquesFor(
                realm, this.m_20148_().getLeastSignificantBits(), this.beastLineage());
        List<String> techniqueIds = new ArrayList<>();
        for (Technique t : techniques) techniqueIds.add(t.id());
        String techniqueCsv = String.join(",", techniqueIds);
        if (!techniqueCsv.equals(this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            this.f_19804_.m_135381_(DATA_TECHNIQUE_IDS_CSV, techniqueCsv);
        }
        // The cache key is kept apart from the synced string, so the first call after construction
        // always applies modifiers even when the synced list already matches.
        if (!techniqueCsv.equals(this.cachedTechniqueCsv)) {
            this.cachedTechniqueCsv = techniqueCsv;
            this.cachedBeastBonus = TechniqueStackingRules.aggregate(techniques);
            this.applyBeastTechniqueModifiers(this.cachedBeastBonus);
        }
    }

    /**
     * Keeps one max-health and one move-speed modifier in line with the technique bonus,
     * replacing a modifier only when its value changes.
     */
    private void applyBeastTechniqueModifiers(Technique.Bonus bonus) {
        AttributeInstance hp = this.m_21051_(Attributes.f_22276_);
        if (hp != null) {
            AttributeModifier existing = hp.m_22111_(BEAST_TECHNIQUE_HP_UUID);
            // Negative health bonuses are floored at 0, and a difference under 1e-9 counts as
            // equal, so an unchanged bonus leaves the modifier in place.
            double value = Math.max(0, bonus.maxHp);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9D) {
                if (existing != null) hp.m_22120_(BEAST_TECHNIQUE_HP_UUID);
                // A zero value removes the old modifier and adds none: a bonus of 0 after a bonus
                // of 10 leaves no modifier at all.
                if (value != 0.0D) {
                    hp.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_HP_UUID,
                            "teldavo_beast_technique_hp", value,
                            AttributeModifier.Operation.ADDITION));
                }
            }
        }
        AttributeInstance speed = this.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            AttributeModifier existing = speed.m_22111_(BEAST_TECHNIQUE_SPEED_UUID);
            double value = Math.max(0.0D, bonus.moveSpeed);
            if (existing == null || Math.abs(existing.m_22218_() - value) >= 1.0E-9D) {
                if (existing != null) speed.m_22120_(BEAST_TECHNIQUE_SPEED_UUID);
                if (value != 0.0D) {
                    // Speed uses MULTIPLY_TOTAL, so a value of 0.2 scales the final speed by 1.2,
                    // while health uses flat addition.
                    speed.m_22125_(new AttributeModifier(BEAST_TECHNIQUE_SPEED_UUID,
                            "teldavo_beast_technique_speed", value,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        }
    }

    private void initializeInnateRealmIfPossible() {
        // Server only and once per beast; the flag is set only inside the capability callback, so
        // a beast without the capability retries on each tick.
        if (this.m_9236_().f_46443_ || this.innateRealmInitialized) {
            return;
        }
        BeastCapability.get(this).ifPresent(data -> {
            Realm before = data.getRealm();
            // Beasts below Qi Refining are lifted once to their innate Qi Refining realm.
            if (data.getRealm().ordinal() < Realm.QI_REFINING.ordinal()) {
                // Tops accumulated qi up to exactly the Qi Refining cost before advancing: a cost
                // of 1000 with 300 held adds 700, and a surplus adds 0.
                long required = BeastProgressionRules.advanceCost(Realm.QI_REFINING);
                data.addQi(Math.max(0L, required - data.getQiAccumulated()));
                data.advance();
            }
            this.innateRealmInitialized = true;
            // Attributes, the mirror and full health follow only when advance actually changed the
            // realm.
            if (data.getRealm() != before) {
                BeastCultivationHandler.applyRealmAttributes(this, data.getRealm());
                this.syncCultivationMirror();
                if (this.m_6084_() && !this.m_21224_()) this.m_21153_(this.m_21233_());
            }
        });
    }

    @Override
    public boolean m_6469_(@NotNull DamageSource source, float amount) {
        // Non-finite, zero or negative damage, and sources for which m_6673_ returns true, are
        // rejected before any shell logic runs.
        if (!Float.isFinite(amount) || amount <= 0.0F || this.m_6673_(source)) {
            return false;
        }
        boolean shellWasActive = this.isRetracted();
        // The halving also covers the hit that opens the shell: with no shell and the controller
        // ready, 12 damage becomes 6 and the shell starts afterward.
        boolean willEnterShell = !shellWasActive && this.combat.canBeginShellDefense();
        float appliedAmount = (shellWasActive || willEnterShell) ? amount * XuanGuiEntity.SHELL_DAMAGE_MULTIPLIER : amount;
        float healthBefore = this.m_21223_();
        float absorptionBefore = this.m_6103_();

        // Health and absorption are compared around the superclass call because acceptance alone
        // can include a hit that removed nothing; shell opening, retaliation and the hurt
        // animation all need actual loss.
        boolean accepted = super.m_6469_(source, appliedAmount);
        boolean lostHealthOrAbsorption = this.m_21223_() < healthBefore
                || this.m_6103_() < absorptionBefore;
        if (accepted && lostHealthOrAbsorption && !this.m_9236_().f_46443_ && this.m_6084_()) {
            if (willEnterShell) {
                this.combat.beginShellDefense();
            }
            Entity attacker = source.m_7639_();
            // Sources with that damage type tag leave targets unchanged; otherwise a live attacker
            // this mob can attack becomes both its revenge target and its current target.
            if (!source.m_269533_(DamageTypeTags.f_268718_)
                    && attacker instanceof LivingEntity living && living.m_6084_() && this.m_6779_(living)) {
                this.m_6703_(living);
                this.m_6710_(living);
            }
            this.combat.playHurtTrackIfExposed();
        }
        return accepted;
    }

    @Override
    public void m_6667_(@NotNull DamageSource source) {
        // Comparing the dead flag before and after the superclass call keeps a repeated death call
        // from notifying the controller twice.
        boolean wasDead = this.f_20890_;
        super.m_6667_(source);
        // Notify the combat controller once, on the transition to dead.
        if (!this.m_9236_().f_46443_ && !wasDead && this.f_20890_) {
            this.combat.onDeath();
        }
    }

    @Override
    protected void m_6153_() {
        ++this.f_20919_;
        // The counter rises each dying tick; on the 36th call, matching the DEATH track length,
        // the server sends entity event 60 and removes the entity.
        if (this.f_20919_ >= 36 && !this.m_9236_().f_46443_ && !this.m_213877_()) {
            this.m_9236_().m_7605_(this, (byte) 60);
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    /*
     * While movement is locked the turtle does not move at all; in water it swims with drag
     * and slowly sinks when it has no target.
     */
    @Override
    public void m_7023_(@NotNull Vec3 movementInput) {
        if (this.isMovementLocked()) {
            // Zeroing velocity on every call keeps knockback and drift from moving a locked
            // turtle.
            this.m_20256_(Vec3.f_82478_);
            return;
        }
        // The custom swim branch needs both checks to be true; otherwise the superclass movement
        // runs.
        if (this.m_21515_() && this.m_20069_()) {
            this.m_19920_(0.1F, movementInput);
            this.m_6478_(MoverType.SELF, this.m_20184_());
            // Velocity keeps 90% each tick as drag, so 0.5 falls to 0.45, and with no target a
            // push of 0.005 per tick makes it settle downward.
            this.m_20256_(this.m_20184_().m_82490_(0.9D));
            if (this.m_5448_() == null) {
                this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.005D, 0.0D));
            }
            return;
        }
        super.m_7023_(movementInput);
    }

    @Override public boolean m_6063_() { return false; }
    @Override public boolean m_6040_() { return true; }
    @Override public MobType m_6336_() { return MobType.f_21644_; }
    @Nullable @Override protected SoundEvent m_7515_() { return SoundEvents.f_12530_; }
    @Nullable @Override protected SoundEvent m_7975_(@NotNull DamageSource damageSource) { return SoundEvents.f_12536_; }
    @Nullable @Override protected SoundEvent m_5592_() { return SoundEvents.f_12531_; }
    @Override protected SoundEvent m_5501_() { return SoundEvents.f_12489_; }
    /**
     * Step sound plays at volume 0.22 and pitch 0.72.
     */
    @Override protected void m_7355_(@NotNull BlockPos pos, @NotNull BlockState state) {
        this.m_5496_(SoundEvents.f_12487_, 0.22F, 0.72F);
    }

    @Override public boolean m_6094_() { return this.m_6084_(); }
    /**
     * Breeding and feeding are disabled: no item counts as food, it cannot mate, and offspring
     * creation returns null.
     */
    @Override public boolean m_6898_(@NotNull ItemStack stack) { return false; }
    @Override public boolean m_5957_() { return false; }
    @Override public boolean m_7848_(@NotNull Animal other) { return false; }
    @Nullable @Override public AgeableMob m_142606_(@NotNull ServerLevel level, @NotNull AgeableMob otherParent) { return null; }

    @Override
    public void m_7380_(@NotNull CompoundTag tag) {
        // Qi, realm, sub-stage and zhenyuan come from synced data, so a save between syncs stores
        // the last mirrored values; the combat controller writes into the same tag.
        super.m_7380_(tag);
        tag.m_128405_("BeastEffectiveMaxQi303", this.getMaxQi());
        tag.m_128350_("BeastEffectiveMaxHealth303", this.m_21233_());
        tag.m_128379_(NBT_INNATE_REALM_INITIALIZED, this.innateRealmInitialized);
        tag.m_128405_(NBT_ANIMATION_SEQUENCE, this.primaryAnimationSequence());
        tag.m_128405_(NBT_BEAST_CURRENT_QI, this.getCurrentQi());
        tag.m_128405_(NBT_BEAST_REALM_ORD, this.f_19804_.m_135370_(DATA_REALM_ORD));
        tag.m_128405_(NBT_BEAST_SUB_STAGE_ORD, this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD));
        tag.m_128359_(NBT_BEAST_ZHENYUAN_CSV, this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
        tag.m_128379_(NBT_BEAST_GENDER_ROLLED, this.genderRolled);
        tag.m_128379_(NBT_BEAST_GENDER_MALE, this.isGenderMale());
        this.combat.writeNbt(tag);
    }

    @Override
    public void m_7378_(@NotNull CompoundTag tag) {
        super.m_7378_(tag);
        this.innateRealmInitialized = tag.m_128471_(NBT_INNATE_REALM_INITIALIZED);
        // Loaded numbers are clamped, negatives to 0 and ordinals into enum range, so a bad tag
        // cannot index outside the enums.
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, Math.max(0, tag.m_128451_(NBT_ANIMATION_SEQUENCE)));
        this.f_19804_.m_135381_(DATA_CURRENT_QI, Math.max(0, tag.m_128451_(NBT_BEAST_CURRENT_QI)));
        this.f_19804_.m_135381_(DATA_REALM_ORD, Mth.m_14045_(
                tag.m_128451_(NBT_BEAST_REALM_ORD), 0, Realm.values().length - 1));
        this.f_19804_.m_135381_(DATA_SUB_STAGE_ORD, Mth.m_14045_(
                tag.m_128451_(NBT_BEAST_SUB_STAGE_ORD), 0, SubStage.values().length - 1));
        // The zhenyuan CSV is parsed and rewritten before syncing, which normalizes whatever text
        // was stored.
        this.f_19804_.m_135381_(DATA_ZHENYUAN_CSV,
                BeastZhenyuanRules.toCsv(BeastZhenyuanRules.parseCsv(
                        tag.m_128461_(NBT_BEAST_ZHENYUAN_CSV))));
        this.genderRolled = tag.m_128471_(NBT_BEAST_GENDER_ROLLED);
        // Saves without a rolled gender stay male.
        this.f_19804_.m_135381_(DATA_GENDER_MALE,
                !this.genderRolled || tag.m_128471_(NBT_BEAST_GENDER_MALE));
        this.combat.readNbt(tag);
        // Max qi is rebuilt from effective zhenyuan after combat state is read rather than taken
        // from the tag; restoreNativeVitals receives the tag last.
        this.f_19804_.m_135381_(DATA_MAX_QI, nativeQiCapacity(this.getEffectiveZhenyuanAttrs()));
        this.restoreNativeVitals(tag);
    }

    /**
     * Ordinals are clamped on read as well, so any synced integer maps to a valid realm or stage.
     */
    @Override public Realm getRealm() { int ord = this.f_19804_.m_135370_(DATA_REALM_ORD); Realm[] realms = Realm.values(); return realms[Mth.m_14045_(ord, 0, realms.length - 1)]; }
    @Override public SubStage getSubStage() { SubStage[] stages = SubStage.values(); return stages[Mth.m_14045_(this.f_19804_.m_135370_(DATA_SUB_STAGE_ORD), 0, stages.length - 1)]; }
    @Override public int getLooseImmortalTribulations() { return 0; }
    /**
     * Casting posture is blocked while the shell is retracted or movement is locked.
     */
    @Override public boolean isCastingPostureBlocked() { return this.isRetracted() || this.isMovementLocked(); }

    @Override public int getCurrentQi() { return Math.max(0, this.f_19804_.m_135370_(DATA_CURRENT_QI)); }
    @Override public int getMaxQi() {
        // Consumers and the sync clamp both see the same InfernoWorld-adjusted cap.
        return InfernoWorld.capacity(
                this, Math.max(0, this.f_19804_.m_135370_(DATA_MAX_QI)));
    }

    /**
     * All-or-nothing: with 30 qi, a request of 40 takes nothing and returns false, and clients
     * never change qi.
     */
    @Override public boolean tryConsumeQi(int amount) {
        if (this.m_9236_().f_46443_ || amount < 0) return false;
        int current = this.getCurrentQi();
        if (current < amount) return false;
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - amount);
        return true;
    }
    /**
     * Partial: with 30 qi, draining 40 takes 30 and returns 30.
     */
    @Override public int drainQi(int amount) {
        if (this.m_9236_().f_46443_ || amount <= 0) return 0;
        int current = this.getCurrentQi();
        int drained = Math.min(current, amount);
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current - drained);
        return drained;
    }

    /**
     * Restores at most the gap to max: at 180 of 200, restoring 50 adds 20 and returns 20, and
     * when already above max the gap counts as 0.
     */
    @Override public int restoreQi(int amount) {
        if (this.m_9236_().f_46443_ || amount <= 0) return 0;
        int current = this.getCurrentQi();
        int restored = Math.min(amount, Math.max(0, this.getMaxQi() - current));
        this.f_19804_.m_135381_(DATA_CURRENT_QI, current + restored);
        return restored;
    }

    @Override public boolean isGenderMale() { return this.f_19804_.m_135370_(DATA_GENDER_MALE); }

    @Override
    public List<String> getSpellIds() {
        // Synced ids are filtered by NativeBeastHumanoidGoal.visibleSpells and then merged with
        // learned arts; an empty list still goes through the merge so learned arts are still
        // reported.
        String csv = this.f_19804_.m_135370_(DATA_SPELL_IDS_CSV);
        if (csv == null || csv.isEmpty()) return BeastLearnedArts.union(this, List.of());
        return BeastLearnedArts.union(this,
                NativeBeastHumanoidGoal.visibleSpells(this, List.of(csv.split(","))));
    }

    @Override
    public boolean knowsSpell(Spell spell) {
        // A null spell counts as unknown, and every call rebuilds the full spell list.
        return spell != null && this.getSpellIds().contains(spell.id());
    }

    @Override
    public List<String> getTechniqueIds() {
        String csv = this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV);
        return (csv == null || csv.isEmpty()) ? List.of() : List.of(csv.split(","));
    }
    @Override
    public List<String> getEquippedTechniqueIds() { return this.getTechniqueIds(); }
    @Override
    public String getTechniqueId() {
        List<String> ids = this.getTechniqueIds();
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /**
     * The server reuses the cached bonus while the synced technique list is unchanged;
     * otherwise the bonus is aggregated from the synced technique ids.
     */
    public Technique.Bonus aggregatedBeastBonus() {
        // Clients always rebuild because the cache is filled only on the server; ids that
        // Technique.byId cannot resolve are skipped.
        if (this.m_9236_().f_46443_ || this.cachedBeastBonus == null
                || !Objects.equals(this.cachedTechniqueCsv,
                        this.f_19804_.m_135370_(DATA_TECHNIQUE_IDS_CSV))) {
            List<Technique> techniques = new ArrayList<>();
            for (String id : this.getTechniqueIds()) {
                Technique t = Technique.byId(id);
                if (t != null) techniques.add(t);
            }
            return TechniqueStackingRules.aggregate(techniques);
        }
        return this.cachedBeastBonus;
    }

    @Override
    public Technique.Bonus getAggregatedTechniqueBonus() { return this.aggregatedBeastBonus(); }

    @Override
    public int getBodyDefense() {
        // Body defense combines the realm with the technique defense bonus.
        return BodyDefenseHelper.npcBodyDefense(getRealm(), this.aggregatedBeastBonus().defense);
    }

    @Override
    public int beastAttackBonus() { return Math.max(0, this.aggregatedBeastBonus().attack); }

    @Override
    public float effectiveMaxHealth() { return this.m_21233_(); }

    @Override
    public BeastLineage beastLineage() { return BeastLineage.XUAN_WU; }

    @Override
    public void notifyShieldedHit(@Nullable Entity attacker) {
        // A blocked hit still marks the attacker for revenge but switches target only when the
        // beast has none, so an ongoing fight is not redirected; self, dead or non-attackable
        // attackers are ignored.
        if (this.m_9236_().f_46443_ || !(attacker instanceof LivingEntity living)) return;
        if (living == this || !living.m_6084_() || !this.m_6779_(living)) return;
        this.m_6703_(living);
        if (this.m_5448_() == null) this.m_6710_(living);
    }

    @Override
    public LivingEntity asEntity() { return this; }

    @Override
    public boolean isBeastCultivator() { return true; }

    @Override
    public long currentQi() { return this.getCurrentQi(); }

    @Override
    public long maxQi() { return this.getMaxQi(); }

    @Override
    public Component realmDisplayName() { return BeastProgressionRules.beastDisplayName(this.getRealm()); }

    @Override
    public int detailBodyAttack() { return this.beastAttackBonus(); }

    @Override
    public int[] getZhenyuanAttrs() {
        return BeastZhenyuanRules.parseCsv(this.f_19804_.m_135370_(DATA_ZHENYUAN_CSV));
    }

    @Override
    public long getNaturalQiRecoveryPerSecond() {
        return BeastQiRecoveryRules.perSecond(this);
    }

    @Override
    @NotNull
    public InteractionResult m_6071_(@NotNull Player player, @NotNull InteractionHand hand) {
        if (this.m_9236_().f_46443_) {
            // The client answers SUCCESS for an alive, unretracted beast without checking targets;
            // the server also needs no current target before it opens the menu.
            return (this.m_6084_() && !this.isRetracted()) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        if (this.m_6084_() && !this.isRetracted() && this.m_5448_() == null) {
            if (player instanceof ServerPlayer sp) {
                // The entity id is written into the screen-opening data sent with the menu.
                NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                        (id, inv, p) -> new WanderingCultivatorMenu(id, inv, this),
                        this.m_5446_()), buf -> buf.m_130130_(this.m_19879_()));
                // Send the loot preview only to the menu just opened for this entity.
                if (sp.f_36096_ instanceof WanderingCultivatorMenu cm
                        && cm.getEntityId() == this.m_19879_()) {
                    BeastLootPreview.sendTo(this, sp, cm.f_38840_);
                }
            }
            return InteractionResult.m_19078_(false);
        }
        return InteractionResult.PASS;
    }

    void setPrimaryTrack(AnimationTrack track) {
        this.setPrimaryTrack(track, 0);
    }

    /**
     * Every call bumps the sequence, even for the same track, so clients can tell a restart from a
     * continuation. Null becomes IDLE, clients ignore the call, and the start time is backdated by
     * elapsedTicks, floored at 0: game time 1000 with 5 elapsed gives 995.
     */
    void setPrimaryTrack(AnimationTrack track, int elapsedTicks) {
        if (this.m_9236_().f_46443_) {
            return;
        }
        AnimationTrack safeTrack = track == null ? AnimationTrack.IDLE : track;
        this.f_19804_.m_135381_(DATA_PRIMARY_TRACK, safeTrack.networkId());
        this.f_19804_.m_135381_(DATA_PRIMARY_SEQUENCE, this.f_19804_.m_135370_(DATA_PRIMARY_SEQUENCE) + 1);
        this.f_19804_.m_135381_(DATA_PRIMARY_START_GAME_TIME,
                Math.max(0L, this.m_9236_().m_46467_() - Math.max(0, elapsedTicks)));
    }

    void syncShellState(boolean active, int remainingTicks) {
        this.f_19804_.m_135381_(DATA_SPIRIT_SHELL, active);
        // Remaining ticks are clamped to 0..60 before syncing; isRetracted depends on this value
        // being positive.
        this.f_19804_.m_135381_(DATA_SHELL_TICKS, Mth.m_14045_(remainingTicks, 0, SHELL_DURATION_TICKS));
    }

    void lockMovement() {
        // Stops the current path and clears speed and velocity so the lock starts from rest.
        this.m_21573_().m_26573_();
        this.m_6858_(false);
        this.m_7910_(0.0F);
        this.m_20256_(Vec3.f_82478_);
    }

    @Override
    public boolean isMovementLocked() {
        // The lock state is owned by the combat controller, and travel and casting posture both
        // consult it.
        return this.combat.isMovementLocked();
    }

    boolean tryBeginAttack(AnimationTrack track, LivingEntity target) {
        return this.combat.beginAttack(track, target);
    }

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

    @Override
    public AnimationState animationStateForNetworkId(int networkId) {
        return this.animations.state(AnimationTrack.fromNetworkId(networkId));
    }

    @Override
    public int animationTrackNetworkId() { return this.primaryAnimationTrack().networkId(); }

    @Override
    public int animationSequence() { return this.primaryAnimationSequence(); }

    @Override
    public long animationStartGameTime() { return this.primaryAnimationStartGameTime(); }

    @Override
    public Entity animationOwner() { return this; }

    public boolean isSpiritShellActive() { return this.f_19804_.m_135370_(DATA_SPIRIT_SHELL); }
    public int shellTicksRemaining() { return Math.max(0, this.f_19804_.m_135370_(DATA_SHELL_TICKS)); }
    /**
     * Retraction follows the remaining tick count alone, so the shell flag can differ from it
     * without changing this result.
     */
    public boolean isRetracted() { return this.shellTicksRemaining() > 0; }
    public int shellCooldown() { return this.combat.shellCooldown(); }
    public int biteCooldown() { return this.combat.biteCooldown(); }
    public int slamCooldown() { return this.combat.slamCooldown(); }
    public int chargeCooldown() { return this.combat.chargeCooldown(); }
    public boolean innateRealmInitialized() { return this.innateRealmInitialized; }
    public boolean hasActiveAttack() { return this.combat.hasActiveAttack(); }
    public int activeAttackTicks() { return this.combat.activeAttackTicks(); }
    public int stationaryIdleTicks() { return this.combat.stationaryIdleTicks(); }

    /** Start tick of the shell animation: clientTick - elapsed = startTime. */
    public static int shellAnimationStartTickForRemaining(int clientTickCount, int remainingTicks) {
        // Example: tick 500 with 45 remaining gives 485; remaining is clamped first, so 90 counts
        // as 60 and gives 500.
        int safeRemaining = Mth.m_14045_(remainingTicks, 0, SHELL_DURATION_TICKS);
        return clientTickCount - (SHELL_DURATION_TICKS - safeRemaining);
    }

    /** GameTest entry points using the same combat paths as normal play. */
    public boolean beginAttackForGameTest(AnimationTrack track, LivingEntity target) {
        return this.combat.beginAttack(track, target);
    }

    public boolean beginShellDefenseForGameTest() {
        return this.combat.beginShellDefense();
    }

    /**
     * Animation tracks and their network bytes for {@link #primaryAnimationTrack()}.
     */
    public enum AnimationTrack {
        /**
         * Columns are network byte, duration in ticks, looping and overlay; only SPIRIT_SHELL is
         * an overlay, and it reuses the shell duration.
         */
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
         * Unknown bytes fall back to IDLE, so a bad synced value plays the idle track instead of
         * failing.
         */
        public static AnimationTrack fromNetworkId(int id) {
            for (AnimationTrack track : values()) {
                if (track.networkId == id) {
                    return track;
                }
            }
            return IDLE;
        }
    }

    /**
     * The position check is left entirely to the level's check for this entity.
     */
    public boolean m_6914_(LevelReader level) { return level.m_45784_(this); }

    /** Chunk-generation spawns always pass; natural spawns must be waterside residents not standing in water. */
    @Override
    public boolean m_5545_(LevelAccessor level, MobSpawnType reason) {
        if (reason == MobSpawnType.CHUNK_GENERATION) return true;
        if (reason == MobSpawnType.NATURAL) {
            // Only NATURAL spawns run these two checks, rejecting a non-resident spot or a
            // position whose fluid has that tag; other reasons go straight to the superclass.
            if (!WatersideSpawnRules.resident(level, this.m_20183_())) return false;
            if (level.m_6425_(this.m_20183_()).m_205070_(FluidTags.f_13131_)) return false;
        }
        return super.m_5545_(level, reason);
    }

}
