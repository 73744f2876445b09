/*
 * Holds one cultivator's whole mutable state, along with the rules that change related fields
 * together. That covers the Qi pool and cultivation progress, breakthroughs and demotions,
 * zhenyuan attributes, the paged spell wheel with its parallel custom bank and the escape wheel,
 * technique slots with a cached combined bonus, the equipment panel, tribulation counters,
 * lifespan and many per-feature ledgers. The mutators that change realm, race, physique, soul
 * state or technique slots clear the technique bonus cache, and getAggregatedTechniqueBonus
 * rebuilds it on the next read. setRealm, advanceOnSuccess and grantWeaselFoundation end with
 * ensureSpellsForRealm so realm spells stay granted. serializeNBT writes every saved field under a
 * fixed key; deserializeNBT reads them back with defaults, migrates older layouts, then validates
 * the wheel and regrants realm spells. copyFrom and the new-life reset both work through this save
 * form.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.cultivation.world.WorldCultivationState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.AutoRegisterCapability;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * One cultivator's whole state: realm and stage, Qi, spells and the spell wheel, techniques,
 * equipment panel, race and bloodline, attributes (zhenyuan), tribulation, charging, lifespan and
 * the many per-feature counters. Players carry it as a capability (CultivationCapability); NPCs,
 * maids and corpses hold their own detached copies ({@code new CultivationData(false)}).
 * Saved whole to NBT (serializeNBT/deserializeNBT); copyFrom makes a deep copy through NBT.
 */
@AutoRegisterCapability
public class CultivationData implements INBTSerializable<CompoundTag> {
    // ---- Equipment panel layout: 4 treasures, 8 accessories, the natal treasure, the storage bag.
    private static final int TREASURE_SLOTS = 4;
    private static final int ACCESSORY_SLOTS = 8;
    /**
     * Accessories begin right after the four treasures, so the panel runs treasures 0-3,
     * accessories 4-11, the natal treasure at 12 and the storage bag at 13, which makes
     * EQUIPMENT_SLOTS 14. The slot predicates, the getters and the Slot byte written in each saved
     * row all use these indexes.
     */
    private static final int FIRST_ACCESSORY_SLOT = TREASURE_SLOTS;
    private static final int NATAL_TREASURE_SLOT = FIRST_ACCESSORY_SLOT + ACCESSORY_SLOTS;
    private static final int STORAGE_BAG_SLOT = NATAL_TREASURE_SLOT + 1;
    private static final int EQUIPMENT_SLOTS = STORAGE_BAG_SLOT + 1;

    // ---- Spell wheel: five pages of eight slots; the capacity grows by seals up to sixteen.
    private static final int SPELL_WHEEL_PAGES = 5;
    /**
     * Every page holds at least this many slots: resetSpellWheel builds pages of eight, and
     * loading, resizing and collapsing never take a page below it. An eight-slot page uses the
     * compass grid layout; once it grows past eight it is switched to ring order (see
     * insertSpellWheelSlot and autoPlaceOnSpellWheel).
     */
    private static final int SPELL_WHEEL_BASE_SLOTS = 8;
    /**
     * Also the stride of the position code page * 16 + slot that autoPlaceOnSpellWheel and
     * spellWheelPositionOf return, the fixed width of each custom-bank array, and the width each
     * page is padded to when saved.
     */
    private static final int SPELL_WHEEL_MAX_SLOTS = 16;
    /**
     * The escape wheel is a fixed array of this many ids, filled in compass order by
     * placeOnEscapeWheel; unlike the spell wheel it never grows or shrinks.
     */
    private static final int ESCAPE_WHEEL_SLOTS = 8;

    /**
     * Outcomes of learnCustomSpell, checked in this order: a null definition, an id already known,
     * a realm lock, then the realm's learn capacity.
     */
    public enum CustomSpellLearnResult { LEARNED, ALREADY_KNOWN, LIMIT_REACHED, REALM_LOCKED, DATA_UNAVAILABLE }

    /**
     * The three drag-and-drop moves of applyTechniqueSlotAction; UNEQUIP names its slot as the
     * source, while the other two act on a target slot.
     */
    public enum TechniqueSlotAction { PLACE_OR_REPLACE, MOVE_OR_SWAP, UNEQUIP }

    /**
     * Outcomes of applyTechniqueSlotAction: DUPLICATE when the technique already sits in another
     * slot, SLOT_LOCKED for a slot past the capacity or under the locked count, and STALE_SOURCE
     * when the named technique no longer matches the source slot.
     */
    public enum TechniqueSlotActionResult { APPLIED, DUPLICATE, INVALID_SLOT, INVALID_STATE, SLOT_LOCKED, STALE_SOURCE }

    /**
     * Outcomes of equipTechnique; CAPACITY_FULL also covers a human technique offered while in
     * soul state, because a soul has only the ghost slot.
     */
    public enum TechniqueEquipResult { EQUIPPED, ALREADY_EQUIPPED, CAPACITY_FULL, UNKNOWN, NOT_LEARNED }

    public enum TechniqueUnequipResult { UNEQUIPPED, NOT_EQUIPPED }

    /**
     * Outcomes of insertSpellWheelSlot, checked page, index, spell, then room; UNKNOWN_SPELL also
     * covers a spell not learned, or one bound to the escape key or placed on the escape wheel.
     */
    public enum SpellWheelInsertResult { INSERTED, INVALID_INDEX, INVALID_PAGE, PAGE_FULL, UNKNOWN_SPELL }

    /** The five zhenyuan attributes a cultivator invests points in. */
    public enum ZhenyuanAttr { CONSTITUTION, PHYSIQUE, AGILITY, SPELL_POWER, QI_SEA }

    /** Qi Flight as it was before the soul left the body: whether a snapshot exists, and whether it was known and on. */
    public record SoulReturnFlightState(boolean present, boolean known, boolean enabled) {
        /** Whether Qi Flight comes back switched on: a snapshot of a known flight that was on. */
        public boolean qiFlightEnabled() {
            // All three flags must hold: a snapshot of a flight that was enabled but never known
            // still reads false.
            return present && known && enabled;
        }
    }

    /** A Loose Immortal promotion: whether it happened, and the level (tribulations survived) before and after. */
    public record LooseImmortalPromotionResult(boolean promoted, int fromLevel, int toLevel) {
        /** The tribulations survived after the promotion. */
        public int tribulations() {
            // When the promotion was refused, fromLevel and toLevel are equal, so this then
            // returns the unchanged count.
            return toLevel;
        }
    }

    /**
     * Not saved. Only resetForNewLifePreservingPreferences reads it, so the fresh copy a new life
     * is rebuilt from keeps the same player or detached kind.
     */
    private final boolean player;

    /** Taotie command state (beast form players that bound the Taotie). */
    public final com.teldavo.cultivation.cultivation.beast.TaotieState taotie = new com.teldavo.cultivation.cultivation.beast.TaotieState();
    /** Mowu fusion state. */
    public final com.teldavo.cultivation.cultivation.beast.MowuState mowu = new com.teldavo.cultivation.cultivation.beast.MowuState();

    // ---- Realm and progression
    private Realm realm = Realm.MORTAL;
    /**
     * Read directly outside Qi Refining. In Qi Refining getSubStage takes the stage from
     * progression instead, but this field is still what serializeNBT writes and what
     * progression.load receives on loading.
     */
    private SubStage subStage = SubStage.EARLY;
    /**
     * Kept within [0, getMaxQi()] by setCurrentQi. The realm-changing paths instead cut it down
     * with Math.min after the maximum may have dropped, and never raise it.
     */
    private long currentQi;
    /**
     * Progress toward getMaxCultivation(). advanceOnSuccess, demoteOnFailure, dispersal,
     * combat-death demotion and a weasel grant that changes realm reset it to 0.
     */
    private long cultivationProgress;
    /**
     * Holds the Qi layer and the per-attempt roll state (pills and failed rolls), which setQiLayer
     * resets on a real layer change and demoteOnFailure resets after any failure.
     */
    private final ProgressionState progression = new ProgressionState();
    /**
     * The world the owner is bound to. addCultivationProgressAccounted lets it scale each gain,
     * and worldCeilingMessageKey asks it which world stops the next breakthrough.
     */
    private final WorldCultivationState worldCultivation = new WorldCultivationState();
    private CultivationDifficulty cultivationDifficulty = CultivationDifficulty.HARD;
    /**
     * The daos held now. The pending ones below are choices made ahead of the breakthrough;
     * advanceOnSuccess moves each into its held field only on reaching the matching realm.
     */
    private FoundationDao foundationDao = FoundationDao.NONE;
    private GoldenCoreDao goldenCoreDao = GoldenCoreDao.NONE;
    private FoundationDao pendingFoundationDao = FoundationDao.NONE;
    private GoldenCoreDao pendingGoldenCoreDao = GoldenCoreDao.NONE;

    // ---- Aptitude and race
    private SpiritRoot spiritRoot = SpiritRoot.NONE;
    private Physique physique = Physique.MORTAL_BODY;
    private Race race = Race.HUMAN;
    @Nullable
    private BeastLineage bloodline;
    @Nullable
    private InnateOrigin innateOrigin;
    private WuBloodline wuBloodline = WuBloodline.COMMON;
    /**
     * State blobs owned by other features (Wu cultivation, innate origin, companion practice).
     * This class only saves and loads them under their own keys, and a missing key loads as an
     * empty tag.
     */
    private CompoundTag wuCultivationState = new CompoundTag();
    private CompoundTag innateOriginState = new CompoundTag();
    private CompoundTag companionPractice = new CompoundTag();

    // ---- Spells
    private final Set<String> learnedSpells = new LinkedHashSet<>();
    private final Set<String> disabledSpells = new LinkedHashSet<>();
    /**
     * Five pages of ordinary spell ids. Each list is between eight slots and spellWheelCapacity
     * long, and "" marks an empty slot.
     */
    private final List<List<String>> spellWheel = new ArrayList<>();
    /**
     * The custom-spell bank: one sixteen-wide array per page, where cell i pairs with ordinary
     * slot i of the same page. Inserting or collapsing a slot shifts both banks together, and
     * getSelectedSpellId prefers the custom cell when it is set.
     */
    private final List<String[]> customWheel = new ArrayList<>();
    /**
     * Shared by all five pages: the most slots any page may grow to. expandSpellWheel raises it
     * one at a time, and it is kept within [8, 16].
     */
    private int spellWheelCapacity = SPELL_WHEEL_BASE_SLOTS;
    private final String[] escapeWheel = new String[ESCAPE_WHEEL_SLOTS];
    /**
     * Custom spell definitions keyed by id. The wheel's custom bank may only name these keys;
     * validateSpellWheel and forgetCustomSpell blank any cell whose id is missing here.
     */
    private final Map<String, CustomSpellDefinition> customSpells = new LinkedHashMap<>();

    // ---- Techniques
    private final Set<String> learnedTechniques = new LinkedHashSet<>();
    /**
     * Nine stored slots (see padTechniqueSlots), of which only the first humanTechniqueCapacity()
     * are active. Index 0 is the main slot that getAggregatedTechniqueBonus scales.
     */
    private final List<String> equippedTechniqueSlots = new ArrayList<>();
    @Nullable
    private Technique.Bonus techniqueBonusCache;

    // ---- Equipment panel
    private final ItemStack[] equipment = new ItemStack[EQUIPMENT_SLOTS];

    // ---- Per-feature collections
    private final Set<RuneInsightChapter> runeInsights = EnumSet.noneOf(RuneInsightChapter.class);
    private final Set<String> refiningKnowledge = new LinkedHashSet<>();
    /**
     * Only categories that were set are stored. A missing entry reads as enabled and at 100 % (see
     * isBonusCategoryEnabled and getBonusCategoryIntensity).
     */
    private final Map<CultivationBonusCategory, Boolean> bonusCategoryEnabled = new EnumMap<>(CultivationBonusCategory.class);
    private final Map<CultivationBonusCategory, Integer> bonusCategoryIntensity = new EnumMap<>(CultivationBonusCategory.class);
    /**
     * Indexed by PillTier ordinal. The try-apply methods accept at most five doses per tier, and
     * loading clamps the longevity counts into 0-5.
     */
    private final int[] longevityPillDoses = new int[PillTier.values().length];
    private final int[] zhenyuanPillDoses = new int[PillTier.values().length];
    /**
     * Remaining ticks per tier, indexed by PillTier ordinal; tickQiSpringDurations counts each
     * running tier down by one per call.
     */
    private final long[] qiSpringRemainingTicks = new long[PillTier.values().length];
    /**
     * A countdown shared by every tier; advanceQiSpringSettlement reports true each time it
     * reaches zero, then restarts it at the interval.
     */
    private long qiSpringTicksUntilSettlement;
    /**
     * Keyed "ATTR/TIER" by enum names, e.g. "AGILITY/" followed by the tier's name; a key that is
     * absent reads as zero doses.
     */
    private final Map<String, Integer> attributePillDoses = new LinkedHashMap<>();
    private final int[] essenceDoses = new int[8];
    private final Set<Realm> beastManualGrants = EnumSet.noneOf(Realm.class);
    /**
     * Five entries in ZhenyuanAttr order (constitution, physique, agility, spell power, Qi sea),
     * each added to the matching effective attribute.
     */
    private final int[] yulingBonus = new int[5];
    private int yulingBonusExtra;
    private boolean legacyHealthMigration;
    /**
     * A value below zero means no share is stored. bloodlineShare() then reads 0.5 for a
     * half-demon, and setRace puts it back to -1 on a real change of race.
     */
    private double bloodlineShare = -1.0;

    /**
     * addMorality keeps it within [-1000, 1000]; setMorality stores any value as given.
     */
    private int morality = 0;
    private double boneAge = 0.0;
    private double chronologicalAge = 0.0;
    private boolean soulState = false;
    private boolean humanForm = true;
    /**
     * 0 stands for no choice, and getGender reports it as 1. The stored 0 itself is kept through
     * saves and through a new life.
     */
    private int gender = 0;
    private int genderEditsLeft = 1;
    private String identityId = "";
    private String customName = "";
    /**
     * Loose Immortal tribulations survived. becomeLooseImmortal floors it at zero, and
     * promoteLooseImmortal adds one per success.
     */
    private int looseImmortalTribulations = 0;
    private boolean looseImmortalChoicePending = false;
    /**
     * -1 means none is scheduled, and getLooseImmortalTribulationRemainingTicks then returns -1.
     */
    private long nextLooseImmortalTribulationTick = -1L;
    /**
     * Invested points per attribute. setAttr keeps them at zero or above, and the effective values
     * add the pill, equipment and Yuling bonuses on top.
     */
    private int attrConstitution = 0;
    private int attrPhysique = 0;
    private int attrAgility = 0;
    private int attrSpellPower = 0;
    private int attrQiSea = 0;
    /**
     * Bonuses from attribute pills, kept apart from invested points, so marrow resets and
     * dispersal leave them untouched.
     */
    private int pillAttrConstitution = 0;
    private int pillAttrPhysique = 0;
    private int pillAttrAgility = 0;
    private int pillAttrSpellPower = 0;
    private int pillAttrQiSea = 0;
    /**
     * Free points; addUnallocatedZhenyuan keeps the count within [0, Integer.MAX_VALUE].
     */
    private int unallocatedZhenyuan = 0;
    /**
     * Transient: serializeNBT leaves it out, serializeNBTForClient adds it, and deserializeNBT
     * reads it only when present. copyFrom and a reload therefore set it back to 0 until
     * setEquipmentZhenyuanBonus runs again.
     */
    private int equipmentZhenyuanBonus = 0;
    /**
     * The share of free points that came from pills. Dispersal leaves exactly this many free, and
     * getFreelyEarnedZhenyuanApprox subtracts it.
     */
    private int pillGrantedZhenyuan = 0;
    private boolean zhenyuanMajorAutoRebalanceApplied = false;
    private int attack = 0;
    private int defense = 0;
    private int critRate = 0;
    private long totalQiAbsorbed = 0L;
    /**
     * Fractional cultivation carried between accumulateCultivationEfficiency calls, in the
     * accumulator's units; loading folds it into [0, one point).
     */
    private long cultivationEfficiencyRemainderUnits = 0L;
    private boolean meditating = false;
    private boolean autoSedimentation = false;
    private boolean bodyDefenseEnabled = true;
    private boolean spellTerrainDestructionEnabled = true;
    /**
     * A server-set flag saved with the player. The new-life reset carries it over, while the
     * player's own terrain choice starts over.
     */
    private boolean spellTerrainDestructionForcedOffByServer = false;
    private boolean spellTerrainDestructionPreferenceInitialized = false;
    private boolean realmLearningRestrictionsEnabled = true;
    private boolean realmLearningRestrictionsForcedByServer = false;
    /**
     * "" means no server override. Otherwise it is a valid CultivationDifficulty id that
     * getCultivationDifficulty returns in place of the personal choice.
     */
    private String forcedCultivationDifficulty = "";
    private boolean deathRealmLossPreferenceEnabled = true;
    /**
     * -1 means no override, 0 forced off, 1 forced on; setDeathRealmLossOverride folds any other
     * input into that range.
     */
    private int deathRealmLossOverride = -1;
    /**
     * The spell being charged; "" means not charging, which is exactly what isCharging tests.
     */
    private String chargingSpellId = "";
    private int chargingTicks = 0;
    private long chargedQi = 0L;
    private boolean chargingFromEscapeKey = false;
    private boolean inTribulation = false;
    /**
     * Waves still to come (the single-argument startTribulation calls them strikes);
     * decrementTribulationStrikes stops at zero.
     */
    private int tribulationStrikesRemaining = 0;
    private int tribulationBoltsPerWave = 0;
    private int tribulationBoltIndexInWave = 0;
    private int tribulationBoltsRemainingInWave = 0;
    private int tribulationBoltCooldown = 0;
    /**
     * Bolts of the current wave still to strike. beginTribulationWave sets it to the bolts per
     * wave, and consumePendingTribulationBolt takes one at a time.
     */
    private int pendingTribulationBolts = 0;
    private int currentTribulationStrikeDamage = 0;
    /**
     * Ticks before the next wave. A fresh tribulation sets it to 60, decrementTribulationCooldown
     * stops at zero, and ensureTribulationCooldownAtLeast only raises it.
     */
    private int tribulationCooldown = 0;
    private int tribulationSuspendedTicks = 0;
    private boolean looseImmortalTribulationActive = false;
    private boolean voidEscapeActive = false;
    private int voidEscapeTicks = 0;
    private boolean swordFlightActive = false;
    /**
     * The treasure slot the flying sword came from; -1 when not flying.
     */
    private int swordFlightOriginalSlot = -1;
    private ItemStack swordFlightStack = ItemStack.f_41583_;
    /**
     * -1 means no selection. setSelectedSpellSlot, page changes, collapses and loading clear it
     * when the slot is out of range.
     */
    private int selectedSpellSlot = -1;
    private int spellWheelPage = 0;
    /**
     * A mirror of slot 0, written by the technique setters and read by the old-save migration.
     * getEquippedTechniqueId reads the active list instead, and serializeNBT writes slot 0 itself
     * under this field's key.
     */
    private String equippedTechniqueId = "";
    private String equippedEscapeTechniqueId = "";
    /**
     * The ghost slot, active only in soul state. Ghost-only techniques go here and are never
     * placed in the human slots.
     */
    private String ghostTechniqueId = "";
    /**
     * Slots below this index are locked: applyTechniqueSlotAction refuses to place into or move
     * out of them, though UNEQUIP may still clear them.
     */
    private int lockedTechniqueCount = 0;
    private UUID natalSwordBondId = null;
    /**
     * Sword insight stored in halves, so 7 stands for three and a half points.
     */
    private long natalSwordInsightHalf = 0L;
    /**
     * Long.MIN_VALUE marks that no tick has been recorded, for this and the next two natal sword
     * timestamps.
     */
    private long natalSwordRitualStartTick = Long.MIN_VALUE;
    private long natalSwordLastActiveHitTick = Long.MIN_VALUE;
    private long natalSwordWindowStartTick = Long.MIN_VALUE;
    private int natalSwordGainedInWindowHalf = 0;
    private int natalSwordPassiveGainedInWindowHalf = 0;
    private long natalSwordSeveredUntil = 0L;
    private int demonTransformTicks = 0;
    private boolean demonTransformShareWarned = false;
    private long formToggleReadyAt = 0L;
    /**
     * Starts at Long.MIN_VALUE, so the burst reads as ready at any game time until it is first
     * set.
     */
    private long burstReadyAt = Long.MIN_VALUE;
    private long beastLockUntil = 0L;
    private int bloodKillIntentStacks = 0;
    private long bloodKillIntentNextDecayTick = 0L;
    private long bloodCultivationWindowStartTick = 0L;
    private int bloodCultivationGainedInWindow = 0;
    private long immortalBloodCultivationWindowStartTick = 0L;
    private int immortalBloodCultivationGainedInWindow = 0;
    /**
     * -1 means no essence tier is unlocked; raiseEssenceUnlockTier only ever raises it.
     */
    private int essenceUnlockTier = -1;
    private int essenceBodyBonus = 0;
    private int essenceBoneBonus = 0;
    private int essenceLifespanBonus = 0;
    private int boneRebirthTicks = 0;
    private int mortalLifespan = 0;
    private int deathLifespanPenalty = 0;
    private boolean reincarnationPending = false;
    private boolean reincarnationReady = false;
    /**
     * Defaults to "none" for a new life or a save without the key, while setReincarnationPath
     * turns null into "".
     */
    private String reincarnationPath = "none";
    private int reincarnationPoints = 0;
    private int totalReincarnations = 0;
    private boolean mengPoSoupReady = false;
    private boolean mengPoPathPending = false;
    private int difuReincarnationEntries = 0;
    private int difuTicks = 0;
    private long hungryGhostSuppressedUntil = 0L;
    private boolean soulDeathChoicePending = false;
    private boolean soulReaperPursuitEnabled = true;
    /**
     * -1 is the unset value for a new life and for saves without the key.
     */
    private int nextReaperTick = -1;
    private int soulTicks = 0;
    private String sectId = "";
    private String sectName = "";
    private String sectRoleId = "";
    private String pendingOriginSectId = "";
    private long pendingOriginSectClaimTick = 0L;
    private boolean initialFatePlateIssued = false;
    private int alchemy = 0;
    private int alchemyXp = 0;
    private int refining = 0;
    private int refiningXp = 0;
    private int zhujiDanEaten = 0;
    private int bloodPillEaten = 0;
    private int daoFruitEaten = 0;
    private int jiedanPillUsed = 0;
    private int bloodJiedanPillUsed = 0;
    private int trueBloodUsed = 0;
    private int earthEvilQiUsed = 0;
    private int heavenClearQiUsed = 0;
    private int creationFruitEaten = 0;
    private boolean zhujiSecretUsed = false;
    private boolean infernoQiPool = false;
    private long timeAccelerationElapsedTicks = 0L;
    private int timeAccelerationMultiplier = 1;
    private boolean timeAccelerationActive = false;
    /**
     * The Qi Flight snapshot taken on entering soul state. The present flag is needed because
     * known and enabled alone cannot tell an empty snapshot from a recorded unknown flight.
     */
    private boolean preSoulQiFlightSnapshotPresent = false;
    private boolean preSoulQiFlightKnown = false;
    private boolean preSoulQiFlightEnabled = false;

    public int getMorality() {
        return morality;
    }

    public void setMorality(int value) {
        this.morality = value;
    }

    public double getBoneAge() {
        return boneAge;
    }

    public void setBoneAge(double value) {
        this.boneAge = value;
    }

    public double getChronologicalAge() {
        return chronologicalAge;
    }

    public boolean isHumanForm() {
        return humanForm;
    }

    public void setHumanForm(boolean value) {
        this.humanForm = value;
    }

    public int getGender() {
        // 0, the old secret choice (and a save without one), reads as male.
        return gender == 0 ? 1 : gender;
    }

    public void setGender(int value) {
        this.gender = value;
    }

    public int getGenderEditsLeft() {
        return genderEditsLeft;
    }

    public void setGenderEditsLeft(int value) {
        this.genderEditsLeft = value;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String value) {
        // null is stored as "", so hasChosenIdentity and isSoulReaperIdentity can compare the
        // string safely.
        this.identityId = value == null ? "" : value;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String value) {
        this.customName = value == null ? "" : value;
    }

    public int getLooseImmortalTribulations() {
        return looseImmortalTribulations;
    }

    public void setLooseImmortalTribulations(int value) {
        // Stored as given; unlike becomeLooseImmortal it does not floor a negative count.
        this.looseImmortalTribulations = value;
    }

    public boolean isLooseImmortalChoicePending() {
        return looseImmortalChoicePending;
    }

    public void setLooseImmortalChoicePending(boolean value) {
        this.looseImmortalChoicePending = value;
    }

    public long getNextLooseImmortalTribulationTick() {
        return nextLooseImmortalTribulationTick;
    }

    public void setNextLooseImmortalTribulationTick(long value) {
        this.nextLooseImmortalTribulationTick = value;
    }

    public int getAttrConstitution() {
        return attrConstitution;
    }

    public void setAttrConstitution(int value) {
        this.attrConstitution = value;
    }

    public int getAttrPhysique() {
        return attrPhysique;
    }

    public void setAttrPhysique(int value) {
        this.attrPhysique = value;
    }

    public int getAttrAgility() {
        return attrAgility;
    }

    public void setAttrAgility(int value) {
        this.attrAgility = value;
    }

    public int getAttrSpellPower() {
        return attrSpellPower;
    }

    public void setAttrSpellPower(int value) {
        this.attrSpellPower = value;
    }

    public int getAttrQiSea() {
        return attrQiSea;
    }

    public void setAttrQiSea(int value) {
        this.attrQiSea = value;
    }

    public int getPillAttrConstitution() {
        return pillAttrConstitution;
    }

    public int getPillAttrPhysique() {
        return pillAttrPhysique;
    }

    public int getPillAttrAgility() {
        return pillAttrAgility;
    }

    public int getPillAttrSpellPower() {
        return pillAttrSpellPower;
    }

    public int getPillAttrQiSea() {
        return pillAttrQiSea;
    }

    public int getUnallocatedZhenyuan() {
        return unallocatedZhenyuan;
    }

    public void setUnallocatedZhenyuan(int value) {
        // A direct write with no clamp; addUnallocatedZhenyuan is the clamped path.
        this.unallocatedZhenyuan = value;
    }

    public int getEquipmentZhenyuanBonus() {
        return equipmentZhenyuanBonus;
    }

    public int getPillGrantedZhenyuan() {
        return pillGrantedZhenyuan;
    }

    public int getAttack() {
        return attack;
    }

    public int getDefense() {
        // Allocated defense points. BodyDefenseHelper.playerEffectiveBodyDefense adds this to the
        // realm base, the Immortal Body, the technique bonus, the dao routes and the Loose
        // Immortal bonus.
        return defense;
    }

    public void setDefense(int value) {
        this.defense = value;
    }

    public int getCritRate() {
        return critRate;
    }

    public void setCritRate(int value) {
        this.critRate = value;
    }

    public long getTotalQiAbsorbed() {
        return totalQiAbsorbed;
    }

    public void setTotalQiAbsorbed(long value) {
        this.totalQiAbsorbed = value;
    }

    public long getCultivationEfficiencyRemainderUnits() {
        return cultivationEfficiencyRemainderUnits;
    }

    public void setCultivationEfficiencyRemainderUnits(long value) {
        this.cultivationEfficiencyRemainderUnits = value;
    }

    public boolean isMeditating() {
        return meditating;
    }

    public void setMeditating(boolean value) {
        this.meditating = value;
    }

    public boolean isAutoSedimentation() {
        return autoSedimentation;
    }

    public void setAutoSedimentation(boolean value) {
        this.autoSedimentation = value;
    }

    public boolean isBodyDefenseEnabled() {
        // When false, BodyDefenseHelper.playerEffectiveBodyDefense returns 0 for the player,
        // whatever the other bonuses.
        return bodyDefenseEnabled;
    }

    public void setBodyDefenseEnabled(boolean value) {
        this.bodyDefenseEnabled = value;
    }

    public boolean isSpellTerrainDestructionEnabled() {
        return spellTerrainDestructionEnabled;
    }

    public void setSpellTerrainDestructionEnabled(boolean value) {
        this.spellTerrainDestructionEnabled = value;
    }

    public boolean isSpellTerrainDestructionForcedOffByServer() {
        return spellTerrainDestructionForcedOffByServer;
    }

    public void setSpellTerrainDestructionForcedOffByServer(boolean value) {
        this.spellTerrainDestructionForcedOffByServer = value;
    }

    public boolean isSpellTerrainDestructionPreferenceInitialized() {
        return spellTerrainDestructionPreferenceInitialized;
    }

    public boolean isRealmLearningRestrictionsForcedByServer() {
        // A server-forced true makes isRealmLearningRestrictionsEnabled true regardless of the
        // player's own preference.
        return realmLearningRestrictionsForcedByServer;
    }

    public void setRealmLearningRestrictionsForcedByServer(boolean value) {
        this.realmLearningRestrictionsForcedByServer = value;
    }

    public boolean isDeathRealmLossPreferenceEnabled() {
        return deathRealmLossPreferenceEnabled;
    }

    public void setDeathRealmLossPreferenceEnabled(boolean value) {
        this.deathRealmLossPreferenceEnabled = value;
    }

    public String getChargingSpellId() {
        return chargingSpellId;
    }

    public void setChargingSpellId(String value) {
        this.chargingSpellId = value == null ? "" : value;
    }

    public int getChargingTicks() {
        return chargingTicks;
    }

    public long getChargedQi() {
        return chargedQi;
    }

    public void setChargedQi(long value) {
        this.chargedQi = value;
    }

    public boolean isChargingFromEscapeKey() {
        return chargingFromEscapeKey;
    }

    public void setChargingFromEscapeKey(boolean value) {
        this.chargingFromEscapeKey = value;
    }

    public int getTribulationStrikesRemaining() {
        return tribulationStrikesRemaining;
    }

    public int getTribulationBoltsPerWave() {
        return tribulationBoltsPerWave;
    }

    public int getTribulationBoltIndexInWave() {
        return tribulationBoltIndexInWave;
    }

    public int getTribulationBoltsRemainingInWave() {
        return tribulationBoltsRemainingInWave;
    }

    public int getTribulationBoltCooldown() {
        return tribulationBoltCooldown;
    }

    public int getCurrentTribulationStrikeDamage() {
        return currentTribulationStrikeDamage;
    }

    public int getTribulationCooldown() {
        return tribulationCooldown;
    }

    public int getTribulationSuspendedTicks() {
        return tribulationSuspendedTicks;
    }

    public boolean isLooseImmortalTribulationActive() {
        return looseImmortalTribulationActive;
    }

    public int getSwordFlightOriginalSlot() {
        return swordFlightOriginalSlot;
    }

    public ItemStack getSwordFlightStack() {
        return swordFlightStack;
    }

    public int getSelectedSpellSlot() {
        return selectedSpellSlot;
    }

    /** The main technique now running ("" when none): the first unlocked human slot, or a soul's ghost slot. */
    public String getEquippedTechniqueId() {
        // Takes the first of activeTechniques(), so an empty slot 0 does not leave the answer
        // empty: with slots ["", a] and capacity two it returns a's id. Ids that Technique.byId
        // does not know are skipped.
        Technique main = getMainTechnique();
        return main == null ? "" : main.id();
    }

    /** Puts the technique into the main human slot (slot 0); "" empties it. */
    public void setEquippedTechniqueId(String value) {
        this.equippedTechniqueId = value == null ? "" : value;
        // Padding first guarantees slot 0 exists for the write below. No learned or ghost-only
        // check is made here.
        padTechniqueSlots();
        equippedTechniqueSlots.set(0, equippedTechniqueId);
        invalidateTechniqueBonusCache();
    }

    public String getEquippedEscapeTechniqueId() {
        return equippedEscapeTechniqueId;
    }

    public String getGhostTechniqueId() {
        return ghostTechniqueId;
    }

    public int getLockedTechniqueCount() {
        return lockedTechniqueCount;
    }

    public UUID getNatalSwordBondId() {
        return natalSwordBondId;
    }

    public void setNatalSwordBondId(UUID value) {
        this.natalSwordBondId = value;
    }

    public long getNatalSwordInsightHalf() {
        return natalSwordInsightHalf;
    }

    public void setNatalSwordInsightHalf(long value) {
        this.natalSwordInsightHalf = value;
    }

    public long getNatalSwordRitualStartTick() {
        return natalSwordRitualStartTick;
    }

    public void setNatalSwordRitualStartTick(long value) {
        this.natalSwordRitualStartTick = value;
    }

    public long getNatalSwordLastActiveHitTick() {
        return natalSwordLastActiveHitTick;
    }

    public void setNatalSwordLastActiveHitTick(long value) {
        this.natalSwordLastActiveHitTick = value;
    }

    public long getNatalSwordWindowStartTick() {
        return natalSwordWindowStartTick;
    }

    public int getNatalSwordGainedInWindowHalf() {
        return natalSwordGainedInWindowHalf;
    }

    public int getNatalSwordPassiveGainedInWindowHalf() {
        return natalSwordPassiveGainedInWindowHalf;
    }

    public long getNatalSwordSeveredUntil() {
        return natalSwordSeveredUntil;
    }

    public void setNatalSwordSeveredUntil(long value) {
        this.natalSwordSeveredUntil = value;
    }

    public int getDemonTransformTicks() {
        return demonTransformTicks;
    }

    public void setDemonTransformTicks(int value) {
        this.demonTransformTicks = value;
    }

    public boolean isDemonTransformShareWarned() {
        return demonTransformShareWarned;
    }

    public void setDemonTransformShareWarned(boolean value) {
        this.demonTransformShareWarned = value;
    }

    public long getFormToggleReadyAt() {
        return formToggleReadyAt;
    }

    public void setFormToggleReadyAt(long value) {
        this.formToggleReadyAt = value;
    }

    public long getBurstReadyAt() {
        return burstReadyAt;
    }

    public void setBurstReadyAt(long value) {
        this.burstReadyAt = value;
    }

    public long getBeastLockUntil() {
        return beastLockUntil;
    }

    public void setBeastLockUntil(long value) {
        this.beastLockUntil = value;
    }

    public int getBloodKillIntentStacks() {
        return bloodKillIntentStacks;
    }

    public long getBloodKillIntentNextDecayTick() {
        return bloodKillIntentNextDecayTick;
    }

    public long getBloodCultivationWindowStartTick() {
        return bloodCultivationWindowStartTick;
    }

    public int getBloodCultivationGainedInWindow() {
        return bloodCultivationGainedInWindow;
    }

    public long getImmortalBloodCultivationWindowStartTick() {
        return immortalBloodCultivationWindowStartTick;
    }

    public int getImmortalBloodCultivationGainedInWindow() {
        return immortalBloodCultivationGainedInWindow;
    }

    public int getEssenceUnlockTier() {
        return essenceUnlockTier;
    }

    public int getEssenceBodyBonus() {
        return essenceBodyBonus;
    }

    public void setEssenceBodyBonus(int value) {
        this.essenceBodyBonus = value;
    }

    public int getEssenceBoneBonus() {
        return essenceBoneBonus;
    }

    public void setEssenceBoneBonus(int value) {
        this.essenceBoneBonus = value;
    }

    public int getEssenceLifespanBonus() {
        return essenceLifespanBonus;
    }

    public void setEssenceLifespanBonus(int value) {
        this.essenceLifespanBonus = value;
    }

    public int getBoneRebirthTicks() {
        return boneRebirthTicks;
    }

    public void setBoneRebirthTicks(int value) {
        this.boneRebirthTicks = value;
    }

    public int getMortalLifespan() {
        return mortalLifespan;
    }

    public void setMortalLifespan(int value) {
        this.mortalLifespan = value;
    }

    public int getDeathLifespanPenalty() {
        return deathLifespanPenalty;
    }

    public void setDeathLifespanPenalty(int value) {
        this.deathLifespanPenalty = value;
    }

    public boolean isReincarnationPending() {
        return reincarnationPending;
    }

    public void setReincarnationPending(boolean value) {
        this.reincarnationPending = value;
    }

    public void setReincarnationReady(boolean value) {
        this.reincarnationReady = value;
    }

    public String getReincarnationPath() {
        return reincarnationPath;
    }

    public void setReincarnationPath(String value) {
        this.reincarnationPath = value == null ? "" : value;
    }

    public int getReincarnationPoints() {
        return reincarnationPoints;
    }

    public int getTotalReincarnations() {
        return totalReincarnations;
    }

    public boolean isMengPoSoupReady() {
        return mengPoSoupReady;
    }

    public void setMengPoSoupReady(boolean value) {
        this.mengPoSoupReady = value;
    }

    public boolean isMengPoPathPending() {
        return mengPoPathPending;
    }

    public void setMengPoPathPending(boolean value) {
        this.mengPoPathPending = value;
    }

    public int getDifuReincarnationEntries() {
        return difuReincarnationEntries;
    }

    public void setDifuReincarnationEntries(int value) {
        this.difuReincarnationEntries = value;
    }

    public void setDifuTicks(int value) {
        this.difuTicks = value;
    }

    public long getHungryGhostSuppressedUntil() {
        return hungryGhostSuppressedUntil;
    }

    public void setHungryGhostSuppressedUntil(long value) {
        this.hungryGhostSuppressedUntil = value;
    }

    public boolean isSoulDeathChoicePending() {
        return soulDeathChoicePending;
    }

    public void setSoulDeathChoicePending(boolean value) {
        this.soulDeathChoicePending = value;
    }

    public boolean isSoulReaperPursuitEnabled() {
        return soulReaperPursuitEnabled;
    }

    public void setSoulReaperPursuitEnabled(boolean value) {
        this.soulReaperPursuitEnabled = value;
    }

    public int getNextReaperTick() {
        return nextReaperTick;
    }

    public void setNextReaperTick(int value) {
        this.nextReaperTick = value;
    }

    public void setSoulTicks(int value) {
        this.soulTicks = value;
    }

    public String getSectId() {
        return sectId;
    }

    public void setSectId(String value) {
        this.sectId = value == null ? "" : value;
    }

    public String getSectName() {
        return sectName;
    }

    public String getSectRoleId() {
        return sectRoleId;
    }

    public String getPendingOriginSectId() {
        return pendingOriginSectId;
    }

    public boolean isInitialFatePlateIssued() {
        return initialFatePlateIssued;
    }

    public void setAlchemy(int value) {
        this.alchemy = value;
    }

    public int getAlchemyXp() {
        return alchemyXp;
    }

    public void setAlchemyXp(int value) {
        this.alchemyXp = value;
    }

    public void setRefining(int value) {
        this.refining = value;
    }

    public int getRefiningXp() {
        return refiningXp;
    }

    public void setRefiningXp(int value) {
        this.refiningXp = value;
    }

    public int getZhujiDanEaten() {
        return zhujiDanEaten;
    }

    public int getBloodPillEaten() {
        return bloodPillEaten;
    }

    public int getDaoFruitEaten() {
        return daoFruitEaten;
    }

    public int getJiedanPillUsed() {
        return jiedanPillUsed;
    }

    public int getBloodJiedanPillUsed() {
        return bloodJiedanPillUsed;
    }

    public int getTrueBloodUsed() {
        return trueBloodUsed;
    }

    public int getEarthEvilQiUsed() {
        return earthEvilQiUsed;
    }

    public int getHeavenClearQiUsed() {
        return heavenClearQiUsed;
    }

    public int getCreationFruitEaten() {
        return creationFruitEaten;
    }

    public boolean isZhujiSecretUsed() {
        return zhujiSecretUsed;
    }

    public void setZhujiSecretUsed(boolean value) {
        this.zhujiSecretUsed = value;
    }

    public boolean hasInfernoQiPool() {
        return infernoQiPool;
    }

    public void setInfernoQiPool(boolean value) {
        this.infernoQiPool = value;
    }

    public long getTimeAccelerationElapsedTicks() {
        return timeAccelerationElapsedTicks;
    }

    public int getTimeAccelerationMultiplier() {
        return timeAccelerationMultiplier;
    }


    public CultivationData() {
        // The no-argument form builds a player's data, which is how CultivationCapability.Provider
        // creates it.
        this(true);
    }

    /** @param player true for a player's own data; false for the detached copies NPCs, maids and corpses hold */
    public CultivationData(boolean player) {
        this.player = player;
        // The empty stack and "" fill the arrays, so every later read can test for emptiness
        // without a null check.
        Arrays.fill(equipment, ItemStack.f_41583_);
        Arrays.fill(escapeWheel, "");
        // Builds the five eight-slot pages and their sixteen-wide custom banks; the wheel methods
        // index these lists, so this must run before any of them.
        resetSpellWheel();
    }

    // =====================================================================================
    // Realm, stage, Qi layers
    // =====================================================================================

    public Realm getRealm() {
        return realm;
    }

    /** Sets the realm and grants the spells it gives. */
    public void setRealm(Realm realm) {
        // null becomes MORTAL, so the realm is never null after this call.
        this.realm = realm == null ? Realm.MORTAL : realm;
        // A realm without sub-stages keeps its stage at EARLY, which is then what serializeNBT
        // saves.
        if (!this.realm.hasSubStages()) {
            subStage = SubStage.EARLY;
        }
        invalidateTechniqueBonusCache();
        // Grants the new realm's automatic spells; spells learned at another realm are not
        // removed.
        ensureSpellsForRealm();
    }

    public SubStage getSubStage() {
        // In Qi Refining the stage is derived from the endless Qi layer rather than stored, which
        // is why setSubStage writes a layer there instead.
        return realm == Realm.QI_REFINING ? progression.qiStage() : subStage;
    }

    public void setSubStage(SubStage subStage) {
        this.subStage = subStage == null ? SubStage.EARLY : subStage;
        if (realm == Realm.QI_REFINING) {
            // A Qi sub-stage maps to its legacy layer, which becomes the live layer and is
            // recorded. The layer is set directly on progression, so unlike setQiLayer the roll
            // state is not reset and the bonus cache is kept.
            progression.setQiLayer(ProgressionState.legacyLayer(this.subStage));
            progression.recordQiLayer(progression.qiLayer());
        }
    }

    public long getQiLayer() {
        return progression.qiLayer();
    }

    public void setQiLayer(long layer) {
        // before is read so that the roll state is reset only when the layer really moves; setting
        // the same layer keeps the pills and failed rolls already counted.
        long before = progression.qiLayer();
        progression.setQiLayer(layer);
        // The pills and failed rolls count toward one layer's attempt; another layer starts afresh.
        if (progression.qiLayer() != before) progression.resetRoll();
        // Recorded whether or not the layer changed, once progression holds the new value.
        progression.recordQiLayer(progression.qiLayer());
        // A growing technique's grade follows the layer, so the combined bonus is worked out again,
        // and Eternal Qi Refining learns the spells of the grade it reached.
        invalidateTechniqueBonusCache();
        com.teldavo.cultivation.cultivation.technique.EternalQiTechnique.refresh(this);
    }

    public void setQiLayer(int layer) {
        setQiLayer((long) layer);
    }

    /** One Qi layer up (Qi Refining has no sub-stage cap: the thirteenth layer opens Foundation); a minor reward. */
    public void advanceQiLayer() {
        // Progress is reset after the layer moves, so the new bar is larger: going from layer 3 to
        // 4 turns a 300 bar into a 400 bar that starts at 0.
        setQiLayer(progression.qiLayer() + 1);
        cultivationProgress = 0L;
        // Each Qi layer is worth one automatic point per attribute; advanceOnSuccess leaves out
        // its own one-point reward for Qi Refining because of this.
        addAllZhenyuanAttributes(1);
    }

    /** Foundation may be chosen once Qi Refining reaches layer 13. */
    public boolean canChooseFoundation() {
        // Layers keep rising past 13, so any layer from 13 up qualifies.
        return realm == Realm.QI_REFINING && progression.qiLayer() >= 13;
    }

    public ProgressionState progression() {
        return progression;
    }

    public WorldCultivationState worldCultivation() {
        return worldCultivation;
    }

    public boolean isLooseImmortal() {
        return realm == Realm.LOOSE_IMMORTAL;
    }

    public Component realmDisplayName() {
        // A Loose Immortal's name depends on the tribulations survived; any other realm is named
        // through the race.
        return realm == Realm.LOOSE_IMMORTAL ? Realm.looseImmortalDisplayName(looseImmortalTribulations)
                : race.realmDisplayName(realm);
    }

    public Component stageDisplayName() {
        // A realm without sub-stages (the immortal realms) shows none.
        if (!getRealm().hasSubStages()) return Component.m_237119_();
        return getSubStage().displayName();
    }

    // ---- Qi

    public long getCurrentQi() {
        return currentQi;
    }

    /** Sets the pool, held within [0, max Qi]. */
    public void setCurrentQi(long qi) {
        // Clamps both ends: with a maximum of 120, setting 150 stores 120 and setting -5 stores 0.
        // getMaxQi is worked out afresh on each call.
        currentQi = Math.max(0L, Math.min(qi, getMaxQi()));
    }

    public void setCurrentQi(int qi) {
        setCurrentQi((long) qi);
    }

    /** The player's Qi capacity: the realm base plus attribute, physique, technique and race bonuses (PlayerVitalityBudget). */
    public long getMaxQi() {
        return PlayerVitalityBudget.qi(this);
    }

    /** Takes the cost if the pool holds it; false and unchanged otherwise. */
    public boolean consumeQi(long amount) {
        // A non-positive cost always succeeds and changes nothing.
        if (amount <= 0L) {
            return true;
        }
        // All or nothing: with 30 Qi a cost of 50 fails and leaves 30, while a cost of 20 leaves
        // 10.
        if (currentQi < amount) {
            return false;
        }
        currentQi -= amount;
        return true;
    }

    public boolean consumeQi(int amount) {
        return consumeQi((long) amount);
    }

    /** Gives Qi back, up to the maximum; returns what was restored. */
    public long restoreQi(long amount) {
        if (amount <= 0L) {
            return 0L;
        }
        long before = currentQi;
        // The ceiling is the larger of the current pool and the maximum, so a pool already above
        // the maximum is neither cut down nor raised. With max 100, 80 Qi and 50 restored, the
        // pool becomes 100 and 20 is returned.
        currentQi = Math.min(Math.max(currentQi, getMaxQi()), currentQi + amount);
        return currentQi - before;
    }

    public long restoreQi(int amount) {
        return restoreQi((long) amount);
    }

    /** Absorbed Qi fills the pool and counts toward cultivation; returns what was kept. */
    public int absorbQi(int amount) {
        return absorbQi(amount, null);
    }

    public int absorbQi(int amount, @Nullable QiElement element) {
        if (amount <= 0) {
            return 0;
        }
        // Only the free room enters the pool, but the whole amount still counts: with max 100, 90
        // Qi and 25 absorbed, 10 is kept, totalQiAbsorbed grows by 25, and 25 is offered to
        // cultivation progress.
        long room = Math.max(0L, getMaxQi() - currentQi);
        int kept = (int) Math.min(room, amount);
        currentQi += kept;
        totalQiAbsorbed += amount;
        // Progress is offered the full amount, not just what the pool kept; the bar decides how
        // much of it to accept.
        addCultivationProgressAccounted((long) amount);
        return kept;
    }

    /** Qi consumed from a spirit source; counts toward cultivation only. */
    public long absorbConsumedQi(int amount) {
        // Negative amounts count as zero. The return is what the progress bar accepted, so it can
        // be less than the amount near a full bar.
        return addCultivationProgressAccounted((long) Math.max(0, amount));
    }

    // ---- Cultivation progress

    public long getCultivationProgress() {
        return cultivationProgress;
    }

    public void setCultivationProgress(long progress) {
        // Only the lower bound is enforced here; clampCultivationProgress is how callers cap a
        // value at the bar.
        cultivationProgress = Math.max(0L, progress);
    }

    public void setCultivationProgress(int progress) {
        setCultivationProgress((long) progress);
    }

    /** The breakthrough bar: 100 per layer in Qi Refining (its layers are endless), else the realm stage's. */
    public long getMaxCultivation() {
        // In Qi Refining the bar scales with the layer, so layer 5 needs 500; other realms ask the
        // rules, by realm, stage and physique.
        return realm == Realm.QI_REFINING ? 100L * getQiLayer()
                : CultivationProgressionRules.maxCultivation(realm, getSubStage(), physique);
    }

    /** The progress clamped into [0, max] (nothing is stored: the callers weigh a gain before they grant it). */
    public long clampCultivationProgress(long progress) {
        return Math.max(0L, Math.min(getMaxCultivation(), progress));
    }

    /**
     * Adds progress up to the realm's maximum; the world the owner stands in scales the increase
     * (WorldCultivationState). Returns how much of the amount was accepted, before the world's
     * scaling: all of it while the bar has room, else what fills the room, and only that is fed
     * to the world's carry (as BeastArtResources admits it for the other bodies). A body that
     * drank Meng Po's soup takes none.
     */
    public long addCultivationProgressAccounted(long amount) {
        // A body that drank Meng Po's soup takes nothing, and neither does a non-positive amount.
        if (amount <= 0L || mengPoSoupReady) {
            return 0L;
        }
        long before = cultivationProgress;
        long max = getMaxCultivation();
        // A full or overfull bar accepts nothing, so a 0 return tells the caller the gain was
        // wasted.
        if (before >= max) {
            return 0L;
        }
        long room = max - before;
        long need = room;
        // When the bound world slows this realm's gains, the accepted limit becomes what the world
        // needs to fill the room: (room - 1) * 100 + 100, minus the world's remainder mod 100.
        // With room 3 and remainder 40 that is 260, so a 500 gain has 260 accepted.
        if (worldCultivation.serverBound()
                && com.teldavo.cultivation.cultivation.world.WorldRealmRules.slowGains(worldCultivation.world(), realm)) {
            // If (room - 1) * 100 would overflow a long, the need is treated as unlimited.
            need = room - 1 > (Long.MAX_VALUE - 100L) / 100L ? Long.MAX_VALUE
                    : (room - 1) * 100L + 100L - Math.floorMod(worldCultivation.remainder(), 100);
        }
        long accepted = Math.min(amount, need);
        // Saturates at Long.MAX_VALUE instead of overflowing when before + accepted passes it.
        long requested = before > Long.MAX_VALUE - accepted ? Long.MAX_VALUE : before + accepted;
        // The world turns the requested total into the new progress. The result is held within
        // [before, max], so the world's answer can neither lower progress nor overfill the bar.
        cultivationProgress = Math.max(before, Math.min(max, worldCultivation.gain(realm, before, requested)));
        return accepted;
    }

    public long addCultivationProgressAccounted(int amount) {
        return addCultivationProgressAccounted((long) amount);
    }

    /**
     * Accumulates fractional efficiency: whole points are added to progress and returned, the
     * remainder is kept (in millionths, see CultivationEfficiencyAccumulator) for the next call.
     */
    public int accumulateCultivationEfficiency(double amount) {
        // The negated test also rejects NaN, which a plain amount <= 0 check would let through.
        if (!(amount > 0.0)) {
            return 0;
        }
        // The accumulator splits the amount plus the banked remainder into whole points and a new
        // remainder. The remainder is stored before progress is added, so it is kept even when the
        // bar refuses the points.
        com.teldavo.cultivation.cultivation.qi.CultivationEfficiencyAccumulator.Result result =
                com.teldavo.cultivation.cultivation.qi.CultivationEfficiencyAccumulator.accumulate(
                        amount, cultivationEfficiencyRemainderUnits);
        int whole = result.wholeAmount();
        cultivationEfficiencyRemainderUnits = result.remainderUnits();
        addCultivationProgressAccounted((long) whole);
        // Returns the whole points offered, which may be more than addCultivationProgressAccounted
        // actually accepted.
        return whole;
    }

    // ---- Breakthrough

    public boolean canBreakthrough() {
        // Any one of these blocks it: a realm without ordinary breakthrough, a running
        // tribulation, or a bar that is not yet full.
        return realm.allowsOrdinaryBreakthrough() && !inTribulation && cultivationProgress >= getMaxCultivation();
    }

    /**
     * Moves to the next stage after a successful breakthrough. A new realm gives five points to
     * each attribute and five free points; a sub-stage (a Qi layer) one point to each attribute.
     */
    public void advanceOnSuccess() {
        // The next step is read from the realm and stage before any change; it is used only
        // outside Qi Refining.
        CultivationProgressionRules.BreakthroughStep next = CultivationProgressionRules.nextAfterSuccess(realm, getSubStage());
        Realm before = realm;
        // Qi Refining stays in its realm unless it is at layer 13 or above and a foundation dao is
        // pending, so layer 14 with no pending dao just moves on to layer 15.
        if (before == Realm.QI_REFINING && !(canChooseFoundation() && pendingFoundationDao != FoundationDao.NONE)) {
            // Qi Refining climbs layer by layer; Foundation needs layer 13 and a chosen foundation.
            advanceQiLayer();
        } else if (before == Realm.QI_REFINING) {
            // Entering Foundation ignores the rules' next step: it starts at the first stage with
            // an empty bar.
            realm = Realm.FOUNDATION_BUILDING;
            subStage = SubStage.EARLY;
            cultivationProgress = 0L;
        } else {
            realm = next.realm();
            subStage = next.subStage();
            cultivationProgress = 0L;
        }
        // A realm change gives five points to each attribute and five free points. A same-realm
        // stage outside Qi Refining gives one point per attribute; Qi layers already gave theirs
        // in advanceQiLayer.
        if (realm != before) {
            addAllZhenyuanAttributes(5);
            addUnallocatedZhenyuan(5);
        } else if (before != Realm.QI_REFINING) {
            addAllZhenyuanAttributes(1);
        }
        // The pending dao becomes the held one only on the step from Qi Refining to Foundation,
        // and the pending choice is then cleared.
        if (before == Realm.QI_REFINING && realm == Realm.FOUNDATION_BUILDING && pendingFoundationDao != FoundationDao.NONE) {
            foundationDao = pendingFoundationDao;
            pendingFoundationDao = FoundationDao.NONE;
            // A demon's promotion spends the banked credit of its beast route (BeastDaoRules).
            if (race == Race.DEMON) BeastDaoRules.settle(this, foundationDao.ordinal(), false);
        }
        // The same promotion applies to the golden core dao on the step from Foundation to Golden
        // Core; otherwise a pending choice stays pending.
        if (before == Realm.FOUNDATION_BUILDING && realm == Realm.GOLDEN_CORE && pendingGoldenCoreDao != GoldenCoreDao.NONE) {
            goldenCoreDao = pendingGoldenCoreDao;
            pendingGoldenCoreDao = GoldenCoreDao.NONE;
            if (race == Race.DEMON) BeastDaoRules.settle(this, goldenCoreDao.ordinal(), true);
        }
        // The maximum may move with the new realm; the pool is cut down if it now exceeds it, but
        // never raised.
        currentQi = Math.min(currentQi, getMaxQi());
        invalidateTechniqueBonusCache();
        ensureSpellsForRealm();
    }

    /** Drops a stage (in Qi Refining a layer) after a failed breakthrough. */
    public void demoteOnFailure() {
        // Only a Qi layer above 1 falls back within Qi Refining; layer 1 and every other realm use
        // the rules' demotion step.
        if (realm == Realm.QI_REFINING && getQiLayer() > 1L) {
            // Qi Refining falls back one layer; the admission credit it paid stays.
            setQiLayer(getQiLayer() - 1L);
        } else {
            // The rules decide the step back, which may cross into a lower realm; no zhenyuan
            // points are taken back here.
            CultivationProgressionRules.BreakthroughStep back = CultivationProgressionRules.demoteAfterFailure(realm, getSubStage());
            realm = back.realm();
            subStage = back.subStage();
        }
        // A failure clears the pills and failed rolls counted toward the next attempt.
        progression.resetRoll();
        // Progress restarts from 0 after any failure.
        cultivationProgress = 0L;
        currentQi = Math.min(currentQi, getMaxQi());
        invalidateTechniqueBonusCache();
    }

    /** Qi dispersal: back to mortal; false when already mortal. */
    public boolean dispersalReturnToMortal() {
        // Returns false for a mortal so callers can tell that nothing changed.
        if (realm == Realm.MORTAL) {
            return false;
        }
        realm = Realm.MORTAL;
        subStage = SubStage.EARLY;
        // The layer goes back to 1, so a later return to Qi Refining starts from its first layer.
        progression.setQiLayer(1);
        cultivationProgress = 0L;
        currentQi = Math.min(currentQi, getMaxQi());
        // Both held daos are dropped; the pending choices are left as they were.
        foundationDao = FoundationDao.NONE;
        goldenCoreDao = GoldenCoreDao.NONE;
        // Learned techniques are kept, but only the first slot stays equipped.
        for (int slot = 1; slot < equippedTechniqueSlots.size(); slot++) {
            equippedTechniqueSlots.set(slot, "");
        }
        // Invested points go back to the mortal baseline; points granted by pills stay free.
        int baseline = computeAutomaticZhenyuanAttrPerStat(Realm.MORTAL, SubStage.EARLY);
        for (ZhenyuanAttr attr : ZhenyuanAttr.values()) {
            setAttr(attr, baseline);
        }
        // Free points become exactly the pill-granted ones, so 12 free points of which 3 came from
        // pills leaves 3.
        unallocatedZhenyuan = pillGrantedZhenyuan;
        // Any charge and any sword flight end here; learned spells are kept, and no realm spells
        // are granted.
        clearCharging();
        clearSwordFlight();
        invalidateTechniqueBonusCache();
        return true;
    }

    /** A combat death that costs realm: sets the stage reached after the loss. */
    public void applyCombatDeathDemotion(Realm targetRealm, SubStage targetStage, long targetQiLayer, int tribulations,
            long gameTime) {
        // A null realm and stage fall back to MORTAL and EARLY, the layer is held at 1 or above,
        // and the tribulation count at 0 or above.
        realm = targetRealm == null ? Realm.MORTAL : targetRealm;
        subStage = targetStage == null ? SubStage.EARLY : targetStage;
        progression.setQiLayer(Math.max(1L, targetQiLayer));
        looseImmortalTribulations = Math.max(0, tribulations);
        // The progress toward the next step is lost with it (the caller passes the game time of the death).
        cultivationProgress = 0L;
        // Unlike advanceOnSuccess, this makes no zhenyuan change and grants no spells, and the
        // technique slots are kept.
        currentQi = Math.min(currentQi, getMaxQi());
        clearCharging();
        invalidateTechniqueBonusCache();
    }

    public FoundationDao getFoundationDao() {
        return foundationDao;
    }

    public void setFoundationDao(FoundationDao dao) {
        foundationDao = dao == null ? FoundationDao.NONE : dao;
    }

    public GoldenCoreDao getGoldenCoreDao() {
        return goldenCoreDao;
    }

    public void setGoldenCoreDao(GoldenCoreDao dao) {
        goldenCoreDao = dao == null ? GoldenCoreDao.NONE : dao;
    }

    public FoundationDao getPendingFoundationDao() {
        return pendingFoundationDao;
    }

    public void setPendingFoundationDao(FoundationDao dao) {
        pendingFoundationDao = dao == null ? FoundationDao.NONE : dao;
    }

    public GoldenCoreDao getPendingGoldenCoreDao() {
        return pendingGoldenCoreDao;
    }

    public void setPendingGoldenCoreDao(GoldenCoreDao dao) {
        pendingGoldenCoreDao = dao == null ? GoldenCoreDao.NONE : dao;
    }

    // ---- Difficulty (personal choice, overridden by the server's forced value)

    public CultivationDifficulty getCultivationDifficulty() {
        // A forced id wins over the personal choice; personalCultivationDifficulty still reports
        // the player's own.
        return forcedCultivationDifficulty.isEmpty() ? cultivationDifficulty : CultivationDifficulty.byId(forcedCultivationDifficulty);
    }

    public CultivationDifficulty personalCultivationDifficulty() {
        return cultivationDifficulty;
    }

    public void setCultivationDifficulty(CultivationDifficulty difficulty) {
        // null becomes HARD, the same default that a save without the key loads.
        cultivationDifficulty = difficulty == null ? CultivationDifficulty.HARD : difficulty;
    }

    public boolean isCultivationDifficultyForced() {
        return !forcedCultivationDifficulty.isEmpty();
    }

    /** The server's forced difficulty id ("" = none); true when it changed. */
    public boolean setForcedCultivationDifficulty(String id) {
        // An id that CultivationDifficulty does not accept clears the override, just like "" or
        // null.
        String value = id == null || !CultivationDifficulty.valid(id) ? "" : id;
        boolean changed = !value.equals(forcedCultivationDifficulty);
        forcedCultivationDifficulty = value;
        return changed;
    }

    // ---- Server-forced rule preferences

    /** Effective: on when the server forces it or the player wants it. */
    public boolean isRealmLearningRestrictionsEnabled() {
        // Either flag turns the restrictions on, so the player cannot turn off a server-forced
        // setting.
        return realmLearningRestrictionsForcedByServer || realmLearningRestrictionsEnabled;
    }

    public boolean isRealmLearningRestrictionsPreferenceEnabled() {
        return realmLearningRestrictionsEnabled;
    }

    public void setRealmLearningRestrictionsEnabled(boolean enabled) {
        realmLearningRestrictionsEnabled = enabled;
    }

    public boolean isDeathRealmLossForced() {
        return deathRealmLossOverride >= 0;
    }

    public boolean isDeathRealmLossEnabled() {
        // The override, when set, decides alone; -1 leaves the player's preference in charge.
        return deathRealmLossOverride >= 0 ? deathRealmLossOverride == 1 : deathRealmLossPreferenceEnabled;
    }

    /** -1 = no override, 0 = forced off, 1 = forced on; true when it changed. */
    public boolean setDeathRealmLossOverride(int override) {
        // Any input is folded into -1..1, so 5 becomes 1 and -7 becomes -1.
        int value = Math.max(-1, Math.min(1, override));
        boolean changed = value != deathRealmLossOverride;
        deathRealmLossOverride = value;
        return changed;
    }

    // =====================================================================================
    // Aptitude, race, bloodline
    // =====================================================================================

    /** A demon carries its bloodline instead of a spirit root: NONE while it is a demon (the root it had returns if it leaves the race). */
    public SpiritRoot getSpiritRoot() {
        return race == Race.DEMON ? SpiritRoot.NONE : spiritRoot;
    }

    public void setSpiritRoot(SpiritRoot root) {
        // A null root is ignored and the old root kept.
        if (root != null) {
            spiritRoot = root;
        }
    }

    public Physique getPhysique() {
        return physique;
    }

    public void setPhysique(Physique physique) {
        // A null physique is ignored and the old one kept.
        if (physique != null) {
            this.physique = physique;
            invalidateTechniqueBonusCache();
        }
    }

    public Race getRace() {
        return race;
    }

    /** A real change of race resets the blood share to the new race's default, and the form: a human is in human form. */
    public void setRace(Race race) {
        // null becomes HUMAN.
        Race next = race == null ? Race.HUMAN : race;
        // Only a real change resets the share and the form; setting the same race again keeps
        // both. HUMAN to DEMON turns human form off, DEMON to HUMAN turns it on.
        if (next != this.race) {
            bloodlineShare = -1.0;
            humanForm = next == Race.HUMAN;
        }
        this.race = next;
        // A race without beast blood drops any lineage, even when the race did not change.
        if (!this.race.hasBeastBloodline()) {
            bloodline = null;
        }
        invalidateTechniqueBonusCache();
    }

    /** Sets an NPC's race and lineage in one go. */
    public void setNpcRace(Race race, @Nullable BeastLineage lineage, boolean humanForm) {
        setRace(race);
        // The lineage is written directly after setRace, so here it stands even for a race without
        // beast blood, unlike setBloodline. The form is set last, so it wins over the default
        // setRace chose.
        bloodline = lineage;
        this.humanForm = humanForm;
    }

    @Nullable
    public BeastLineage getBloodline() {
        return bloodline;
    }

    public void setBloodline(@Nullable BeastLineage lineage) {
        // Only a race with beast blood holds a lineage (as setRace drops it).
        bloodline = race.hasBeastBloodline() ? lineage : null;
        invalidateTechniqueBonusCache();
    }

    public String getBloodlineId() {
        // The lineage's enum name in lower case, or "" when there is none.
        return bloodline == null ? "" : bloodline.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** A beast race without a lineage gets one picked from the seed; true when one was set. */
    public boolean ensureBloodlineForRace(long seed) {
        // Nothing happens for a race without beast blood or when a lineage is already set, so a
        // seed never replaces an existing lineage.
        if (!race.hasBeastBloodline() || bloodline != null) {
            return false;
        }
        BeastLineage[] all = BeastLineage.values();
        // floorMod keeps the index in range for negative seeds, so seed -1 picks the last lineage.
        bloodline = all[(int) Math.floorMod(seed, (long) all.length)];
        return true;
    }

    /**
     * The demon blood share: humans 0, demons always 1.0, half-demons their stored share within
     * [0.5, 1.0] (0.5 until one is stored).
     */
    public double bloodlineShare() {
        // Other races report the fixed share of their race.
        if (race != Race.HALF_DEMON) {
            return race.bloodlineShare();
        }
        // A stored share outside [0.5, 1.0] is clamped on read, so 0.3 reads as 0.5.
        return bloodlineShare < 0.0 ? 0.5 : Math.max(0.5, Math.min(1.0, bloodlineShare));
    }

    /** Only a half-demon stores a share; other races ignore the write. */
    public void setBloodlineShare(double share) {
        // NaN is refused because Math.max and Math.min would pass it through unchanged.
        if (race == Race.HALF_DEMON && !Double.isNaN(share)) {
            bloodlineShare = Math.max(0.5, Math.min(1.0, share));
        }
    }

    @Nullable
    public InnateOrigin getInnateOrigin() {
        // A race with an innate origin that never drew one has the lowest origin of its race, as
        // an unknown origin id falls back to the lowest (InnateOrigin.byId); other races have none.
        if (innateOrigin == null && race.hasInnateOrigin()) {
            return race == Race.WU ? InnateOrigin.UNAWAKENED : InnateOrigin.MORTAL_BEAST;
        }
        return innateOrigin;
    }

    public void setInnateOrigin(@Nullable InnateOrigin origin) {
        innateOrigin = origin;
    }

    public CompoundTag getInnateOriginState() {
        return innateOriginState;
    }

    public WuBloodline getWuBloodline() {
        return wuBloodline;
    }

    public void setWuBloodline(WuBloodline value) {
        if (value != null) {
            wuBloodline = value;
        }
    }

    public CompoundTag getWuCultivationState() {
        return wuCultivationState;
    }

    public int getWuBattleBonus() {
        return wuCultivationState.m_128451_("BattleBonus");
    }

    public CompoundTag companionPractice() {
        return companionPractice;
    }

    /** The form the race shows now: a demon in human form, a half-demon, or a plain human. */
    public RaceForm getEffectiveRaceForm() {
        if (race == Race.DEMON) {
            // A demon shows its human form or its beast form by the humanForm flag; only demons
            // read the flag here.
            return humanForm ? RaceForm.HUMAN_FORM_DEMON : RaceForm.DEMON_BEAST;
        }
        if (race == Race.HALF_DEMON) {
            return RaceForm.HALF_DEMON;
        }
        return RaceForm.HUMAN;
    }

    public SoulReturnFlightState getSoulReturnFlightState() {
        // A new record on each call, so later changes to the snapshot do not alter one already
        // handed out.
        return new SoulReturnFlightState(preSoulQiFlightSnapshotPresent, preSoulQiFlightKnown, preSoulQiFlightEnabled);
    }

    public boolean isSoulState() {
        return soulState;
    }

    /**
     * Entering soul state records Qi Flight (known, on) and switches it off, and grants Ghost Flight
     * (on when newly granted; a manual switch-off stays). Leaving forgets Ghost Flight and puts Qi
     * Flight back exactly as recorded.
     */
    public void setSoulState(boolean soul) {
        // Cleared first because the active techniques switch between the human slots and the ghost
        // slot with this state.
        invalidateTechniqueBonusCache();
        if (soul) {
            // The snapshot is taken only once, so entering soul state twice does not overwrite the
            // flight recorded before the first entry.
            if (!preSoulQiFlightSnapshotPresent) {
                preSoulQiFlightSnapshotPresent = true;
                preSoulQiFlightKnown = hasSpell(Spell.QI_FLIGHT);
                preSoulQiFlightEnabled = isSpellEnabled(Spell.QI_FLIGHT);
            }
            soulState = true;
            setSpellEnabled(Spell.QI_FLIGHT, false);
            // Ghost Flight is switched on only when newly learned, so a soul that switched it off
            // keeps it off on a repeated entry.
            if (learnSpellReporting(Spell.GHOST_FLIGHT)) {
                setSpellEnabled(Spell.GHOST_FLIGHT, true);
            }
            return;
        }
        // Leaving a state that was never entered, with no snapshot either, changes nothing.
        if (!soulState && !preSoulQiFlightSnapshotPresent) {
            return;
        }
        soulState = false;
        // Ghost Flight is forgotten entirely, switch-off record included, before Qi Flight is
        // restored from the snapshot and the snapshot cleared.
        learnedSpells.remove(Spell.GHOST_FLIGHT.id());
        disabledSpells.remove(Spell.GHOST_FLIGHT.id());
        restoreQiFlightAfterReincarnation(getSoulReturnFlightState());
    }

    public boolean hasChosenIdentity() {
        return !identityId.isEmpty();
    }

    public boolean isGhostCultivator() {
        // Either the ghost identity or the hungry ghost reincarnation path counts.
        return "ghost".equals(identityId) || "hungry_ghost".equals(reincarnationPath);
    }

    public boolean isSoulReaperIdentity() {
        return "soul_reaper".equals(identityId);
    }

    // =====================================================================================
    // Attributes (zhenyuan)
    // =====================================================================================

    public int getEffectiveAttrConstitution() {
        // Invested, pill, equipment and Yuling points added together; negatives count as zero and
        // the sum saturates at Integer.MAX_VALUE.
        return sat(attrConstitution, pillAttrConstitution, equipmentZhenyuanBonus, yulingBonus[0]);
    }

    public int getEffectiveAttrPhysique() {
        return sat(attrPhysique, pillAttrPhysique, equipmentZhenyuanBonus, yulingBonus[1]);
    }

    public int getEffectiveAttrAgility() {
        return sat(attrAgility, pillAttrAgility, equipmentZhenyuanBonus, yulingBonus[2]);
    }

    public int getEffectiveAttrSpellPower() {
        return sat(attrSpellPower, pillAttrSpellPower, equipmentZhenyuanBonus, yulingBonus[3]);
    }

    public int getEffectiveAttrQiSea() {
        return sat(attrQiSea, pillAttrQiSea, equipmentZhenyuanBonus, yulingBonus[4]);
    }

    /**
     * Sums in a long with each part floored at zero, so (10, -3, 2, 0) gives 12, then caps the
     * result at Integer.MAX_VALUE.
     */
    private static int sat(long... parts) {
        long sum = 0L;
        for (long p : parts) {
            sum += Math.max(0L, p);
        }
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    private int getAttr(ZhenyuanAttr attr) {
        return switch (attr) {
            case CONSTITUTION -> attrConstitution;
            case PHYSIQUE -> attrPhysique;
            case AGILITY -> attrAgility;
            case SPELL_POWER -> attrSpellPower;
            case QI_SEA -> attrQiSea;
        };
    }

    private void setAttr(ZhenyuanAttr attr, int value) {
        // Negative values are stored as 0.
        int v = Math.max(0, value);
        switch (attr) {
            case CONSTITUTION -> attrConstitution = v;
            case PHYSIQUE -> attrPhysique = v;
            case AGILITY -> attrAgility = v;
            case SPELL_POWER -> attrSpellPower = v;
            case QI_SEA -> attrQiSea = v;
        }
    }

    /** Spends one free point on the attribute; false when none is left. */
    public boolean spendZhenyuanOn(ZhenyuanAttr attr) {
        // Fails without any change for a null attribute or when no free points are left.
        if (attr == null || unallocatedZhenyuan <= 0) {
            return false;
        }
        unallocatedZhenyuan--;
        // Widened to long, so an attribute at Integer.MAX_VALUE stays there instead of wrapping.
        setAttr(attr, (int) Math.min(Integer.MAX_VALUE, (long) getAttr(attr) + 1L));
        return true;
    }

    public void addUnallocatedZhenyuan(int points) {
        // Negative points subtract, floored at zero: 3 free points and -5 gives 0.
        unallocatedZhenyuan = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) unallocatedZhenyuan + points));
    }

    public void addAllZhenyuanAttributes(int points) {
        for (ZhenyuanAttr attr : ZhenyuanAttr.values()) {
            // Negative points lower every attribute, each floored at zero by setAttr.
            setAttr(attr, (int) Math.min(Integer.MAX_VALUE, (long) getAttr(attr) + points));
        }
    }

    /** Points granted by pills or rewards that stay free to spend. */
    public void grantPermanentFreeAttributes(int points) {
        // Negative points lower the free count but are not subtracted from pillGrantedZhenyuan,
        // which only grows.
        addUnallocatedZhenyuan(points);
        pillGrantedZhenyuan = (int) Math.min(Integer.MAX_VALUE, (long) pillGrantedZhenyuan + Math.max(0, points));
    }

    /** Everything invested plus what is still free. */
    public int getTotalZhenyuanEarned() {
        // Invested plus free points only; pill, equipment and Yuling bonuses are not counted.
        long sum = (long) attrConstitution + attrPhysique + attrAgility + attrSpellPower + attrQiSea + unallocatedZhenyuan;
        return (int) Math.min(Integer.MAX_VALUE, sum);
    }

    /** The free points progression earned: the total above the stage's automatic share, pill-granted points left out. */
    public int getFreelyEarnedZhenyuanApprox() {
        // With 60 earned, 10 automatic points per attribute and 3 from pills, this gives 60 - 50 -
        // 3 = 7; it never goes below 0.
        return Math.max(0, getTotalZhenyuanEarned() - 5 * automaticZhenyuanAttrPerStat() - pillGrantedZhenyuan);
    }

    /** Resets every invested point back to free and each attribute to the stage's automatic points (marrow cleansing); returns the refunded total. */
    public int marrowResetZhenyuanAllocations() {
        // Every attribute ends exactly at the automatic value: points above it are refunded, and
        // an attribute below it is raised for free. With auto 10 and attributes 15, 10, 8, 12 and
        // 10, the refund is 7 and the 8 becomes 10.
        int auto = automaticZhenyuanAttrPerStat();
        long refunded = 0L;
        for (ZhenyuanAttr attr : ZhenyuanAttr.values()) {
            int value = getAttr(attr);
            int extra = Math.max(0, value - auto);
            refunded += extra;
            setAttr(attr, auto);
        }
        addUnallocatedZhenyuan((int) Math.min(Integer.MAX_VALUE, refunded));
        return (int) Math.min(Integer.MAX_VALUE, refunded);
    }

    /** Raises every attribute to at least the automatic baseline of the given stage. */
    public void syncZhenyuanToRealmBaseline(Realm targetRealm, SubStage targetStage) {
        // Only raises: attributes already above the baseline are left alone, and nothing is
        // refunded.
        int auto = computeAutomaticZhenyuanAttrPerStat(targetRealm, targetStage);
        for (ZhenyuanAttr attr : ZhenyuanAttr.values()) {
            if (getAttr(attr) < auto) {
                setAttr(attr, auto);
            }
        }
    }

    /** One-time migration of old saves: raises each attribute to the stage's automatic points; returns the points moved (0 once applied). */
    public int applyZhenyuanMajorAutoRebalanceMigration() {
        // The flag is set before the loop, so the migration runs once even if the caller ignores
        // the result.
        if (zhenyuanMajorAutoRebalanceApplied) {
            return 0;
        }
        zhenyuanMajorAutoRebalanceApplied = true;
        int auto = automaticZhenyuanAttrPerStat();
        int moved = 0;
        for (ZhenyuanAttr attr : ZhenyuanAttr.values()) {
            // Counts the points each attribute was short, so auto 17 with an attribute at 12 moves
            // 5.
            moved += Math.max(0, auto - getAttr(attr));
            setAttr(attr, Math.max(auto, getAttr(attr)));
        }
        return moved;
    }

    /** This cultivator's automatic points per attribute: in Qi Refining by its layer (which has no cap). */
    public int automaticZhenyuanAttrPerStat() {
        // Qi Refining reads the live layer, 4 + layer, so layer 13 gives 17; every other realm
        // goes through computeAutomaticZhenyuanAttrPerStat.
        return realm == Realm.QI_REFINING ? (int) Math.min(Integer.MAX_VALUE, 4L + getQiLayer())
                : computeAutomaticZhenyuanAttrPerStat(realm, getSubStage());
    }

    /**
     * The automatic points each attribute gets by a stage: five for each realm entered and one
     * for each minor stage above a realm's first (Qi Refining: each layer above the first, twelve
     * up to layer 13; a Qi sub-stage stands for its legacy layer). The realms without sub-stages
     * stand one point apart past Tribulation Transcendence's peak (81).
     */
    public static int computeAutomaticZhenyuanAttrPerStat(Realm realm, SubStage subStage) {
        if (realm == null || realm == Realm.MORTAL) {
            return 0;
        }
        SubStage stage = subStage == null ? SubStage.EARLY : subStage;
        // A Qi sub-stage counts as its legacy layer, which keeps this formula in line with the
        // live-layer one above.
        if (realm == Realm.QI_REFINING) return (int) (4L + ProgressionState.legacyLayer(stage));
        // Realms without sub-stages use 45 plus the realm's progress index for the stage.
        if (!realm.hasSubStages()) return 45 + realm.progressIndex(stage);
        int major = realm.ordinal();
        // With m the realm's ordinal and s the stage's ordinal this is 5m + 12 + 3(m - 2) + s; for
        // example m = 3 and s = 1 give 15 + 12 + 3 + 1 = 31.
        return 5 * major + 12 + 3 * (major - 2) + stage.ordinal();
    }

    /** Free points earned up to a stage (five per stage index plus the Loose Immortal bonus). */
    public static int computeTotalZhenyuanEarned(Realm realm, SubStage subStage, int looseImmortalTribulations) {
        // Five attributes times the automatic points per attribute, plus the Loose Immortal
        // curve's free points for the tribulations survived.
        int base = 5 * computeAutomaticZhenyuanAttrPerStat(realm, subStage);
        if (realm == Realm.LOOSE_IMMORTAL) {
            base += LooseImmortalCurve.freeZhenyuan(looseImmortalTribulations);
        }
        return base;
    }

    public int getAttributePillDoses(ZhenyuanAttr attr, PillTier tier) {
        // Keys are "ATTR/TIER" built from enum names; a missing key reads as 0.
        return attributePillDoses.getOrDefault(attr.name() + "/" + tier.name(), 0);
    }

    private void setAttributePillDoses(ZhenyuanAttr attr, PillTier tier, int doses) {
        attributePillDoses.put(attr.name() + "/" + tier.name(), Math.max(0, doses));
    }

    public int getZhenyuanPillDoses(PillTier tier) {
        return zhenyuanPillDoses[tier.ordinal()];
    }

    public boolean canApplyZhenyuanPill(PillTier tier) {
        // At most five doses per tier; a null tier is refused.
        return tier != null && zhenyuanPillDoses[tier.ordinal()] < 5;
    }

    /** One zhenyuan pill: grants free points while the tier's doses last. */
    public boolean tryApplyZhenyuanPill(PillTier tier, int points) {
        if (!canApplyZhenyuanPill(tier)) {
            return false;
        }
        zhenyuanPillDoses[tier.ordinal()]++;
        // The points join the free pool and are counted as pill-granted, so dispersal leaves them
        // free.
        grantPermanentFreeAttributes(points);
        return true;
    }

    // =====================================================================================
    // Spells
    // =====================================================================================

    public boolean hasSpell(Spell spell) {
        return spell != null && learnedSpells.contains(spell.id());
    }

    public void learnSpell(Spell spell) {
        learnSpellReporting(spell);
    }

    /** Learns the spell; true when it was new. Meng Po's private arts are never learned. */
    public boolean learnSpellReporting(Spell spell) {
        // Set.add returns false for a spell already known, so only a first learning reports true
        // and places an escape technique on the escape wheel.
        if (spell == null || spell.isMengPoExclusive() || !learnedSpells.add(spell.id())) {
            return false;
        }
        if (spell.isEscapeTechnique()) {
            placeOnEscapeWheel(spell);
        }
        return true;
    }

    /** The escape wheel's slots in compass order: north, east, south, west, then the corners (their order chosen). */
    private static final int[] ESCAPE_COMPASS_ORDER = {1, 4, 6, 3, 0, 2, 5, 7};

    /**
     * Puts a newly learned escape technique on its traditional slot (the first four escapes: north,
     * east, south, west), else on the first free slot in compass order; nobody is displaced.
     */
    private void placeOnEscapeWheel(Spell spell) {
        // The technique's position in Spell.escapeTechniques(): the first four have a home slot in
        // compass order, so the second goes to slot 4 (east) when that slot is free.
        int index = Spell.escapeTechniques().indexOf(spell);
        if (index >= 0 && index < 4 && escapeWheel[ESCAPE_COMPASS_ORDER[index]].isEmpty()) {
            escapeWheel[ESCAPE_COMPASS_ORDER[index]] = spell.id();
            return;
        }
        // Otherwise the first empty slot in compass order takes it; with all eight full the spell
        // stays learned but is not placed.
        for (int slot : ESCAPE_COMPASS_ORDER) {
            if (escapeWheel[slot].isEmpty()) {
                escapeWheel[slot] = spell.id();
                return;
            }
        }
    }

    /** The ids of the learned spells (live set). */
    public Set<String> getLearnedSpells() {
        // A live set: adding or removing through it bypasses the escape-wheel placement and soul
        // rules of learnSpellReporting.
        return learnedSpells;
    }

    /** The ids of the spells the player switched off (live set). */
    public Set<String> getDisabledSpells() {
        return disabledSpells;
    }

    /** Learned and not switched off: a spell never learned is never enabled. */
    public boolean isSpellEnabled(Spell spell) {
        // The Dharma Body reads as enabled whenever it is known, even if an old disable entry
        // survived.
        return hasSpell(spell) && (spell == Spell.DHARMA_BODY_MANIFESTATION || !disabledSpells.contains(spell.id()));
    }

    public void setSpellEnabled(Spell spell, boolean enabled) {
        // A soul cannot switch Qi Flight back on; its return restores it.
        if (spell == null || enabled && soulState && spell == Spell.QI_FLIGHT) {
            return;
        }
        // The Dharma Body is an active spell, toggled by its cast: it is never passive-disabled.
        if (spell == Spell.DHARMA_BODY_MANIFESTATION) {
            // Any disable entry for it is removed, whatever value was requested.
            disabledSpells.remove(spell.id());
            return;
        }
        if (enabled) {
            disabledSpells.remove(spell.id());
        } else {
            disabledSpells.add(spell.id());
        }
    }

    /** Known, switched on and castable at the current realm. */
    public boolean isSpellUsable(Spell spell) {
        // Adds the realm gate on top of isSpellEnabled, which already checks that the spell is
        // known.
        return hasSpell(spell) && isSpellEnabled(spell) && Spell.canCastAtRealm(spell, realm);
    }

    /**
     * The spells reaching the current realm grants: a demon's lineage table, otherwise the realm
     * spells unlocked at or below the realm.
     */
    public List<Spell> automaticSpellsForCurrentRealm() {
        // A demon with a lineage gets only its lineage table, and a demon without one falls back
        // to the realm list. Ids from the table that Spell.byId does not know are skipped.
        if (race == Race.DEMON && bloodline != null) {
            List<Spell> spells = new ArrayList<>();
            for (String id : com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules.spellIdsFor(bloodline, realm)) {
                Spell spell = Spell.byId(id);
                if (spell != null) {
                    spells.add(spell);
                }
            }
            return spells;
        }
        return Spell.realmAutomaticSpellsFor(realm);
    }

    /** Grants the spells the current realm gives (they bypass the learning gate) and those the Yuling True Explanation teaches. */
    public void ensureSpellsForRealm() {
        // Blank and null ids are purged before any spell is granted.
        learnedSpells.removeIf(id -> id == null || id.isEmpty());
        for (Spell spell : automaticSpellsForCurrentRealm()) {
            // learnSpellReporting is true only for a new grant, so a Qi Flight the soul already
            // knew is left alone.
            if (learnSpellReporting(spell) && soulState && spell == Spell.QI_FLIGHT) {
                // A soul cannot fly on Qi; the grant waits, switched off, for the return.
                setSpellEnabled(Spell.QI_FLIGHT, false);
                // Marks the snapshot as knowing Qi Flight, so the return from soul state keeps the
                // grant.
                preSoulQiFlightKnown = true;
            }
        }
        // Demon Transformation is added when DemonFormRules says this data qualifies.
        if (com.teldavo.cultivation.cultivation.race.DemonFormRules.shouldAutoGrant(this)) {
            learnSpellReporting(Spell.DEMON_TRANSFORMATION);
        }
        // The Yuling manual's spells are refreshed last, after the realm spells.
        com.teldavo.cultivation.cultivation.yuling.BeastContract.refresh(this);
    }

    // ---- Spell wheel

    private void resetSpellWheel() {
        // Clears both banks, then builds five pages of eight "" slots and five sixteen-wide custom
        // arrays of ""; the capacity is left as it is.
        spellWheel.clear();
        customWheel.clear();
        for (int page = 0; page < SPELL_WHEEL_PAGES; page++) {
            List<String> slots = new ArrayList<>();
            for (int i = 0; i < SPELL_WHEEL_BASE_SLOTS; i++) {
                slots.add("");
            }
            spellWheel.add(slots);
            String[] custom = new String[SPELL_WHEEL_MAX_SLOTS];
            Arrays.fill(custom, "");
            customWheel.add(custom);
        }
    }

    /**
     * Valid pages are 0-4.
     */
    public static boolean isValidSpellWheelPage(int page) {
        return page >= 0 && page < SPELL_WHEEL_PAGES;
    }

    public int getSpellWheelPage() {
        return spellWheelPage;
    }

    /** Turns the wheel; a selection the new page cannot hold is cleared. True when the page changed. */
    public boolean setSpellWheelPage(int page) {
        // An invalid page, or the page already shown, changes nothing and returns false.
        if (!isValidSpellWheelPage(page) || page == spellWheelPage) {
            return false;
        }
        spellWheelPage = page;
        // With slot 10 selected and a new page of eight slots, the selection becomes -1.
        if (selectedSpellSlot >= getSpellWheelSlotCount(page)) {
            selectedSpellSlot = -1;
        }
        return true;
    }

    public int getSpellWheelCapacity() {
        return spellWheelCapacity;
    }

    public boolean isSpellWheelAtMaxSlots() {
        return spellWheelCapacity >= SPELL_WHEEL_MAX_SLOTS;
    }

    /** One seal: raises the capacity by one; returns the new capacity or -1 at the maximum. */
    public int expandSpellWheel() {
        // At 15 slots one seal gives 16, and the next call returns -1 and changes nothing. Pages
        // keep their slot counts; only the ceiling rises.
        if (isSpellWheelAtMaxSlots()) {
            return -1;
        }
        spellWheelCapacity++;
        return spellWheelCapacity;
    }

    public void setSpellWheelCapacityForGameTest(int capacity) {
        // Clamped to [8, 16]. Longer pages are trimmed from the end, and shorter ones are left as
        // they are.
        spellWheelCapacity = Math.max(SPELL_WHEEL_BASE_SLOTS, Math.min(SPELL_WHEEL_MAX_SLOTS, capacity));
        for (List<String> page : spellWheel) {
            while (page.size() > spellWheelCapacity) {
                page.remove(page.size() - 1);
            }
        }
    }

    public void setSpellWheelPageSlotCountForGameTest(int page, int count) {
        if (!isValidSpellWheelPage(page)) {
            return;
        }
        List<String> slots = spellWheel.get(page);
        // The target is held within [8, capacity], and the page is padded with "" or trimmed from
        // the end to reach it.
        int target = Math.max(SPELL_WHEEL_BASE_SLOTS, Math.min(spellWheelCapacity, count));
        while (slots.size() < target) {
            slots.add("");
        }
        while (slots.size() > target) {
            slots.remove(slots.size() - 1);
        }
    }

    public int getSpellWheelSlotCount(int page) {
        // 0 for an invalid page, so every slot check on it fails.
        return isValidSpellWheelPage(page) ? spellWheel.get(page).size() : 0;
    }

    public int getSpellWheelSlotCount() {
        return getSpellWheelSlotCount(spellWheelPage);
    }

    /**
     * Valid slots fall within the page's live count, which may be below the capacity.
     */
    public boolean isValidSpellWheelSlot(int page, int slot) {
        return isValidSpellWheelPage(page) && slot >= 0 && slot < getSpellWheelSlotCount(page);
    }

    public boolean isValidSpellWheelSlot(int slot) {
        return isValidSpellWheelSlot(spellWheelPage, slot);
    }

    public String getEquippedSpellAt(int page, int slot) {
        return isValidSpellWheelSlot(page, slot) ? spellWheel.get(page).get(slot) : "";
    }

    public String getEquippedSpellAt(int slot) {
        return getEquippedSpellAt(spellWheelPage, slot);
    }

    public String[] getEquippedSpells(int page) {
        // A copy, so changing the returned array does not touch the wheel; an invalid page gives
        // an empty array.
        return isValidSpellWheelPage(page) ? spellWheel.get(page).toArray(new String[0]) : new String[0];
    }

    public String[] getEquippedSpells() {
        return getEquippedSpells(spellWheelPage);
    }

    /** Puts a learned spell (or "" to clear) in a slot; false for a bad slot or unknown spell. */
    public boolean trySetEquippedSpellAt(int page, int slot, String spellId) {
        // Bounds are checked against the page's live slot count, not the capacity.
        if (!isValidSpellWheelSlot(page, slot)) {
            return false;
        }
        String id = spellId == null ? "" : spellId;
        if (!id.isEmpty()) {
            Spell spell = Spell.byId(id);
            // The ordinary and custom banks of a slot are parallel; escape techniques have their own wheel.
            if (spell == null || spell.isEscapeTechnique() || !learnedSpells.contains(spell.id())) {
                return false;
            }
            // Stores the spell's canonical id rather than the string passed in.
            id = spell.id();
        }
        // Only the ordinary bank changes; a custom spell in the same cell stays, and it still wins
        // in getSelectedSpellId.
        spellWheel.get(page).set(slot, id);
        return true;
    }

    public boolean trySetEquippedSpellAt(int slot, String spellId) {
        return trySetEquippedSpellAt(spellWheelPage, slot, spellId);
    }

    public void setEquippedSpellAt(int slot, String spellId) {
        // An unchecked write: any string goes in, learned or not. trySetEquippedSpellAt is the
        // checked form.
        if (isValidSpellWheelSlot(spellWheelPage, slot)) {
            spellWheel.get(spellWheelPage).set(slot, spellId == null ? "" : spellId);
        }
    }

    public void setEquippedSpellAt(int page, int slot, String spellId) {
        if (isValidSpellWheelSlot(page, slot)) {
            spellWheel.get(page).set(slot, spellId == null ? "" : spellId);
        }
    }

    /**
     * Inserts a learned spell at an index (0..count), growing the page up to the capacity. An
     * eight-slot page is first laid out in ring order; with a source slot holding the spell the
     * move then empties and collapses the source.
     */
    public SpellWheelInsertResult insertSpellWheelSlot(int page, int index, String spellId, int sourceSlot) {
        // Checks run page, index, spell, then room; the index may equal the size, which appends.
        if (!isValidSpellWheelPage(page)) {
            return SpellWheelInsertResult.INVALID_PAGE;
        }
        List<String> slots = spellWheel.get(page);
        if (index < 0 || index > slots.size()) {
            return SpellWheelInsertResult.INVALID_INDEX;
        }
        Spell spell = spellId == null || spellId.isEmpty() ? null : Spell.byId(spellId);
        // A spell bound to the escape key or placed on the escape wheel is refused as if it were
        // unknown.
        if (spell == null || !learnedSpells.contains(spell.id()) || spell.id().equals(equippedEscapeTechniqueId)
                || Arrays.asList(escapeWheel).contains(spell.id())) {
            return SpellWheelInsertResult.UNKNOWN_SPELL;
        }
        // A page already at the shared capacity cannot grow.
        if (slots.size() >= spellWheelCapacity) {
            return SpellWheelInsertResult.PAGE_FULL;
        }
        // Counted as a move only when the source slot exists and holds this very spell; otherwise
        // the spell is simply added.
        boolean move = sourceSlot >= 0 && sourceSlot < slots.size() && spell.id().equals(slots.get(sourceSlot));
        int source = sourceSlot;
        // Growing an eight-slot page first turns its compass grid into ring order, and a move's
        // source is translated to its ring index; the insertion index is read in ring order.
        if (slots.size() == SPELL_WHEEL_BASE_SLOTS) {
            reorderSpellWheelPage(page, com.teldavo.cultivation.cultivation.spell.SpellWheelLayout.GRID_TO_RING);
            source = move ? com.teldavo.cultivation.cultivation.spell.SpellWheelLayout.RING_INDEX_OF_GRID[source] : source;
        }
        String[] custom = customWheel.get(page);
        // Custom cells from the index on shift right by one so they stay beside their ordinary
        // slots. At most fifteen slots exist at this point, so the shift fits inside the
        // sixteen-wide array.
        System.arraycopy(custom, index, custom, index + 1, slots.size() - index);
        custom[index] = "";
        slots.add(index, spell.id());
        // A selection at or after the insertion point follows its spell one slot on.
        if (page == spellWheelPage && selectedSpellSlot >= index) {
            selectedSpellSlot++;
        }
        if (move) {
            // The source moves on by one when the insertion landed before it. On a nine-slot page,
            // moving the spell at 2 to index 5 leaves the source at 2; it is emptied and
            // collapsed, and the spell ends at 4 of nine slots.
            source = source >= index ? source + 1 : source;
            slots.set(source, "");
            custom[source] = "";
            collapseEmptySpellWheelSlot(page, source);
        }
        return SpellWheelInsertResult.INSERTED;
    }

    /**
     * An emptied slot beyond the base eight is removed and the ring closes up (a selection on it
     * is cleared); a page back at eight returns to the compass grid.
     */
    public boolean collapseEmptySpellWheelSlot(int page, int slot) {
        // Only a slot beyond the base eight, with both banks empty, is removed; anything else
        // returns false and leaves the page as it is.
        if (!isValidSpellWheelSlot(page, slot)) {
            return false;
        }
        List<String> slots = spellWheel.get(page);
        String[] custom = customWheel.get(page);
        if (slots.size() <= SPELL_WHEEL_BASE_SLOTS || !slots.get(slot).isEmpty() || !custom[slot].isEmpty()) {
            return false;
        }
        // Removing the cell closes the ring; the custom array shifts left to match, and its last
        // cell becomes "".
        slots.remove(slot);
        System.arraycopy(custom, slot + 1, custom, slot, custom.length - slot - 1);
        custom[custom.length - 1] = "";
        // A selection on the removed slot is cleared, and one after it moves back by one.
        if (page == spellWheelPage && selectedSpellSlot >= slot) {
            selectedSpellSlot = selectedSpellSlot == slot ? -1 : selectedSpellSlot - 1;
        }
        // Back at eight slots, the page returns from ring order to the compass grid.
        if (slots.size() == SPELL_WHEEL_BASE_SLOTS) {
            reorderSpellWheelPage(page, com.teldavo.cultivation.cultivation.spell.SpellWheelLayout.RING_INDEX_OF_GRID);
        }
        return true;
    }

    /** Lays an eight-slot page out anew, slot i taking old slot from[i] in both banks; the selection follows. */
    private void reorderSpellWheelPage(int page, int[] from) {
        List<String> slots = spellWheel.get(page);
        String[] custom = customWheel.get(page);
        // Snapshots of both banks, since the rearrangement reads old cells while it writes new
        // ones.
        List<String> oldSlots = new ArrayList<>(slots);
        String[] oldCustom = custom.clone();
        int selected = -1;
        for (int i = 0; i < SPELL_WHEEL_BASE_SLOTS; i++) {
            slots.set(i, oldSlots.get(from[i]));
            custom[i] = oldCustom[from[i]];
            // Tracks where the selected old slot lands. Only the first eight cells move, so this
            // is used only on eight-slot pages.
            selected = from[i] == selectedSpellSlot ? i : selected;
        }
        // The selection follows only on the current page, and a missing selection stays -1.
        if (page == spellWheelPage && selectedSpellSlot >= 0) {
            selectedSpellSlot = selected;
        }
    }

    /**
     * Puts a learned spell on the wheel: the first empty slot from the current page on, else a new
     * slot at the end of the first page below the capacity. Returns page * 16 + slot (the
     * existing position when already placed), or -1.
     */
    public int autoPlaceOnSpellWheel(Spell spell) {
        // Only learned spells are placed.
        if (spell == null || !learnedSpells.contains(spell.id())) {
            return -1;
        }
        // Already on some page: its position is returned and nothing moves.
        int existing = spellWheelPositionOf(spell);
        if (existing >= 0) {
            return existing;
        }
        // First pass: pages from the current one onward, wrapping round, and the first slot empty
        // in both banks takes the spell. From page 3 the pages are checked in the order 3, 4, 0,
        // 1, 2.
        for (int k = 0; k < SPELL_WHEEL_PAGES; k++) {
            int page = (spellWheelPage + k) % SPELL_WHEEL_PAGES;
            List<String> slots = spellWheel.get(page);
            for (int i = 0; i < slots.size(); i++) {
                if (slots.get(i).isEmpty() && customWheel.get(page)[i].isEmpty()) {
                    slots.set(i, spell.id());
                    // Encoded as page * 16 + slot, so page 2 slot 5 gives 37.
                    return page * SPELL_WHEEL_MAX_SLOTS + i;
                }
            }
        }
        // Second pass: the first page, in the same order, that is below capacity grows by one slot
        // at its end. An eight-slot page is switched to ring order before it grows.
        for (int k = 0; k < SPELL_WHEEL_PAGES; k++) {
            int page = (spellWheelPage + k) % SPELL_WHEEL_PAGES;
            List<String> slots = spellWheel.get(page);
            if (slots.size() < spellWheelCapacity) {
                if (slots.size() == SPELL_WHEEL_BASE_SLOTS) {
                    reorderSpellWheelPage(page, com.teldavo.cultivation.cultivation.spell.SpellWheelLayout.GRID_TO_RING);
                }
                slots.add(spell.id());
                return page * SPELL_WHEEL_MAX_SLOTS + slots.size() - 1;
            }
        }
        // Reached only when every page is full and at capacity.
        return -1;
    }

    /** The spell's position on the wheel as page * 16 + slot, or -1. */
    public int spellWheelPositionOf(Spell spell) {
        // Only the ordinary bank is searched, and the first page holding the id wins.
        if (spell == null) {
            return -1;
        }
        for (int page = 0; page < SPELL_WHEEL_PAGES; page++) {
            int i = spellWheel.get(page).indexOf(spell.id());
            if (i >= 0) {
                return page * SPELL_WHEEL_MAX_SLOTS + i;
            }
        }
        return -1;
    }

    /** Selects a slot of the current page; an index the page does not have clears the selection (-1). */
    public void setSelectedSpellSlot(int slot) {
        // Checked against the current page's live count, so slot 9 on an eight-slot page clears
        // the selection.
        selectedSpellSlot = slot >= 0 && slot < getSpellWheelSlotCount(spellWheelPage) ? slot : -1;
    }

    public String getSelectedSpellId() {
        if (selectedSpellSlot < 0) {
            return "";
        }
        // A custom spell in the selected cell wins over the ordinary spell there.
        String custom = getEquippedCustomSpellAt(spellWheelPage, selectedSpellSlot);
        return custom.isEmpty() ? getEquippedSpellAt(spellWheelPage, selectedSpellSlot) : custom;
    }

    // ---- Custom spells

    public Optional<CustomSpellDefinition> findCustomSpell(String id) {
        // A null id gives an empty result.
        return id == null ? Optional.empty() : Optional.ofNullable(customSpells.get(id));
    }

    public boolean isCustomSpellKnown(String id) {
        return id != null && customSpells.containsKey(id);
    }

    public int getCustomSpellCount() {
        return customSpells.size();
    }

    public List<CustomSpellDefinition> getCustomSpells() {
        // An unmodifiable snapshot in learning order.
        return List.copyOf(customSpells.values());
    }

    public CustomSpellLearnResult learnCustomSpell(CustomSpellDefinition definition) {
        if (definition == null) {
            return CustomSpellLearnResult.DATA_UNAVAILABLE;
        }
        if (customSpells.containsKey(definition.id())) {
            return CustomSpellLearnResult.ALREADY_KNOWN;
        }
        // The realm lock is checked before the capacity, so a locked spell reports REALM_LOCKED
        // even when the book is full.
        if (customSpellRealmLocked(definition)) {
            return CustomSpellLearnResult.REALM_LOCKED;
        }
        // The number of custom spells a realm may hold comes from SpellBalanceTable.
        if (customSpells.size() >= com.teldavo.cultivation.util.SpellBalanceTable.customSpellLearnCapacity(realm)) {
            return CustomSpellLearnResult.LIMIT_REACHED;
        }
        customSpells.put(definition.id(), definition);
        return CustomSpellLearnResult.LEARNED;
    }

    /**
     * Mortals learn no custom spell, and a manifestation linked to a spell needs the realm at
     * which that spell can be learned (while realm learning restrictions are on).
     */
    private boolean customSpellRealmLocked(CustomSpellDefinition definition) {
        if (realm == null || realm == Realm.MORTAL) {
            return true;
        }
        // The linked spells' realm gate holds only while realm learning restrictions are on.
        if (!isRealmLearningRestrictionsEnabled()) {
            return false;
        }
        // Any glyph in the plan whose behaviour is a manifestation not allowed at this realm locks
        // the whole definition; unknown glyphs and null ids do not lock it.
        for (ResourceLocation glyphId : definition.plan().glyphs()) {
            if (glyphId != null && com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog.find(glyphId)
                    .map(glyph -> glyph.behavior() instanceof com.teldavo.cultivation.cultivation.talisman.TalismanGlyphBehavior.Manifestation manifestation
                            && !com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks
                                    .isManifestationAllowedAtRealm(manifestation.type(), realm))
                    .orElse(false)) {
                return true;
            }
        }
        return false;
    }

    /** Forgets a custom spell and clears it from the wheel. */
    public boolean forgetCustomSpell(String id) {
        // An unknown id returns false and changes nothing.
        if (id == null || customSpells.remove(id) == null) {
            return false;
        }
        // Every page's custom cell holding the id is cleared; the ordinary bank and the slot
        // counts stay as they are.
        for (String[] page : customWheel) {
            for (int i = 0; i < page.length; i++) {
                if (id.equals(page[i])) {
                    page[i] = "";
                }
            }
        }
        return true;
    }

    public String getEquippedCustomSpellAt(int page, int slot) {
        return isValidSpellWheelSlot(page, slot) ? customWheel.get(page)[slot] : "";
    }

    public String getEquippedCustomSpellAt(int slot) {
        return getEquippedCustomSpellAt(spellWheelPage, slot);
    }

    public String[] getEquippedCustomSpells(int page) {
        if (!isValidSpellWheelPage(page)) {
            return new String[0];
        }
        // A copy trimmed to the page's live slot count, so custom cells past it are not shown.
        return Arrays.copyOf(customWheel.get(page), getSpellWheelSlotCount(page));
    }

    public String[] getEquippedCustomSpells() {
        return getEquippedCustomSpells(spellWheelPage);
    }

    public boolean trySetEquippedCustomSpellAt(int page, int slot, String id) {
        if (!isValidSpellWheelSlot(page, slot)) {
            return false;
        }
        String value = id == null ? "" : id;
        // Only a known custom spell id or "" is accepted.
        if (!value.isEmpty() && !customSpells.containsKey(value)) {
            return false;
        }
        customWheel.get(page)[slot] = value;
        return true;
    }

    public boolean trySetEquippedCustomSpellAt(int slot, String id) {
        return trySetEquippedCustomSpellAt(spellWheelPage, slot, id);
    }

    // ---- Escape wheel

    public String[] getEscapeWheelLayout() {
        // A copy; changes go through trySetEscapeWheelSlotAt.
        return escapeWheel.clone();
    }

    public String escapeWheelSlotAt(int slot) {
        return slot >= 0 && slot < escapeWheel.length ? escapeWheel[slot] : "";
    }

    /** Places a learned escape technique in the escape wheel ("" clears); false for a bad slot or spell. */
    public boolean trySetEscapeWheelSlotAt(int slot, String spellId) {
        // Out-of-range slots are refused.
        if (slot < 0 || slot >= escapeWheel.length) {
            return false;
        }
        String id = spellId == null ? "" : spellId;
        if (!id.isEmpty()) {
            Spell spell = Spell.byId(id);
            if (spell == null || !spell.isEscapeTechnique() || !learnedSpells.contains(spell.id())) {
                return false;
            }
            id = spell.id();
            // The list view writes through to the array, so the technique is first removed from
            // any other slot: a technique at slot 1 set to slot 4 leaves slot 1 empty.
            java.util.Collections.replaceAll(Arrays.asList(escapeWheel), id, "");
        }
        escapeWheel[slot] = id;
        return true;
    }

    /** The escape technique on the escape key ("" clears); false for a spell not learned. */
    public boolean setEquippedEscapeTechniqueId(String spellId) {
        String id = spellId == null ? "" : spellId;
        // Only checks that the id has been learned.
        if (!id.isEmpty() && !learnedSpells.contains(id)) {
            return false;
        }
        equippedEscapeTechniqueId = id;
        return true;
    }

    /** The zhenyuan points granted by worn set effects; true when it changed. */
    public boolean setEquipmentZhenyuanBonus(int bonus) {
        // A negative bonus is stored as 0; the return reports whether the stored value changed.
        int value = Math.max(0, bonus);
        boolean changed = value != equipmentZhenyuanBonus;
        equipmentZhenyuanBonus = value;
        return changed;
    }

    // ---- Charging

    public boolean isCharging() {
        return !chargingSpellId.isEmpty();
    }

    public void incrementChargingTicks() {
        // Stops at Integer.MAX_VALUE rather than wrapping negative.
        if (chargingTicks < Integer.MAX_VALUE) {
            chargingTicks++;
        }
    }

    public void addChargedQi(long amount) {
        if (amount > 0L) {
            // Non-positive amounts are ignored, and the sum saturates at Long.MAX_VALUE.
            chargedQi = chargedQi > Long.MAX_VALUE - amount ? Long.MAX_VALUE : chargedQi + amount;
        }
    }

    /** Ends any charge: no spell, no ticks, no stored Qi. */
    public void clearCharging() {
        // Also clears the escape-key flag, so the next charge starts fresh.
        chargingSpellId = "";
        chargingTicks = 0;
        chargedQi = 0L;
        chargingFromEscapeKey = false;
    }

    // =====================================================================================
    // Techniques
    // =====================================================================================

    /** Learned technique ids (live set). */
    public Set<String> getLearnedTechniques() {
        // A live set: removing a technique here leaves its slots filled until
        // pruneUnlearnedTechniques runs.
        return learnedTechniques;
    }

    public boolean learnTechnique(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        // Only a first learning clears the bonus cache and runs the refreshes.
        boolean added = learnedTechniques.add(id);
        if (added) {
            invalidateTechniqueBonusCache();
            // The natal sword art comes with the arts of its grade (jinghong and command at first).
            if (id.equals(com.teldavo.cultivation.cultivation.technique.Technique.NATAL_SWORD_ART.id())) {
                com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique.refresh(this);
            }
            // The Yuling True Explanation teaches Beast Contract and the Yuling arts of the realm.
            com.teldavo.cultivation.cultivation.yuling.BeastContract.refresh(this);
        }
        return added;
    }

    /** The technique slots in order (live list, at least the capacity long; "" is an empty slot). */
    public List<String> getEquippedTechniqueSlots() {
        // Padded first, so callers can index all nine slots directly.
        padTechniqueSlots();
        return equippedTechniqueSlots;
    }

    /** The human ids in the unlocked slots, in slot order; slots past the realm's capacity lie dormant. */
    public List<String> getEquippedTechniqueIds() {
        List<String> ids = new ArrayList<>();
        // Slots past the capacity are skipped, and a repeated id is listed once. With capacity 2
        // and slots [a, "", b] the result is [a].
        int capacity = humanTechniqueCapacity();
        for (int i = 0; i < Math.min(capacity, equippedTechniqueSlots.size()); i++) {
            String id = equippedTechniqueSlots.get(i);
            if (id != null && !id.isEmpty() && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    public boolean hasEquippedTechnique() {
        // True when any technique is active: a soul's ghost slot, or a known technique in an
        // unlocked human slot.
        return !activeTechniques().isEmpty();
    }

    /** In an unlocked human slot, or (for a soul) in the ghost slot. */
    public boolean isTechniqueEquipped(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        // The ghost slot counts only while in soul state.
        return getEquippedTechniqueIds().contains(id) || soulState && id.equals(ghostTechniqueId);
    }

    /** Learned but not in a slot. */
    public boolean isTechniqueStored(String id) {
        // Learned, but neither in an unlocked human slot nor, in soul state, in the ghost slot; a
        // technique left in a dormant slot past the capacity counts as stored.
        return id != null && !id.isEmpty() && learnedTechniques.contains(id) && !isTechniqueEquipped(id);
    }

    public List<Technique> activeTechniques() {
        List<Technique> list = new ArrayList<>();
        // A soul uses only the ghost slot; otherwise the unlocked human slots in order. Unknown
        // ids are dropped.
        for (String id : soulState ? List.of(ghostTechniqueId) : getEquippedTechniqueIds()) {
            Technique t = Technique.byId(id);
            if (t != null) {
                list.add(t);
            }
        }
        return list;
    }

    @Nullable
    public Technique getMainTechnique() {
        // The first active technique, or null when none is active.
        List<Technique> active = activeTechniques();
        return active.isEmpty() ? null : active.get(0);
    }

    /** The realm's slots (one for a mortal, one more per major realm, nine at most), raised by the qi-layer milestones. */
    public int humanTechniqueCapacity() {
        // The slot count comes from LoadoutUnlocks rather than a stored field, so it follows the
        // realm as the realm changes.
        return LoadoutUnlocks.techniques(this);
    }

    /** The nine human slots are always stored; those past the capacity keep their techniques dormant. */
    private void padTechniqueSlots() {
        // Grows the list with "" up to MAX_HUMAN_SLOTS and never trims it.
        while (equippedTechniqueSlots.size() < TechniqueLoadoutRules.MAX_HUMAN_SLOTS) {
            equippedTechniqueSlots.add("");
        }
    }

    public TechniqueEquipResult equipTechnique(String id) {
        // Unknown ids are refused before any slot is touched.
        if (id == null || id.isEmpty() || Technique.byId(id) == null) {
            return TechniqueEquipResult.UNKNOWN;
        }
        if (isTechniqueEquipped(id)) {
            return TechniqueEquipResult.ALREADY_EQUIPPED;
        }
        // The ghost slot stands apart from the human slots; a soul has no other.
        if (Technique.byId(id).isGhostOnly() || soulState) {
            if (!Technique.byId(id).isGhostOnly()) {
                return TechniqueEquipResult.CAPACITY_FULL;
            }
            ghostTechniqueId = id;
            // Equipping also marks the technique as learned.
            learnedTechniques.add(id);
            invalidateTechniqueBonusCache();
            return TechniqueEquipResult.EQUIPPED;
        }
        padTechniqueSlots();
        // The first empty slot must lie within the capacity: with capacity 3 and slots [a, b, c,
        // "", ...], the free slot 3 is locked and the result is CAPACITY_FULL.
        int free = equippedTechniqueSlots.indexOf("");
        if (free < 0 || free >= humanTechniqueCapacity()) {
            return TechniqueEquipResult.CAPACITY_FULL;
        }
        equippedTechniqueSlots.set(free, id);
        learnedTechniques.add(id);
        invalidateTechniqueBonusCache();
        return TechniqueEquipResult.EQUIPPED;
    }

    public TechniqueUnequipResult unequipTechnique(String id) {
        if (!isTechniqueEquipped(id)) {
            return TechniqueUnequipResult.NOT_EQUIPPED;
        }
        // In soul state the ghost slot is the one cleared; otherwise every human slot holding the
        // id is emptied.
        if (soulState && id.equals(ghostTechniqueId)) {
            ghostTechniqueId = "";
            invalidateTechniqueBonusCache();
            return TechniqueUnequipResult.UNEQUIPPED;
        }
        equippedTechniqueSlots.replaceAll(s -> id.equals(s) ? "" : s);
        // The slot 0 mirror is cleared only when it names this technique.
        if (id.equals(equippedTechniqueId)) {
            equippedTechniqueId = "";
        }
        invalidateTechniqueBonusCache();
        return TechniqueUnequipResult.UNEQUIPPED;
    }

    /** The technique panel's drag and drop: place, move/swap or take out one slot. */
    public TechniqueSlotActionResult applyTechniqueSlotAction(TechniqueSlotAction action, int sourceSlot, int targetSlot,
            String techniqueId) {
        // The capacity is read once, before padding, and all the slot checks below use it.
        int capacity = humanTechniqueCapacity();
        padTechniqueSlots();
        if (action == null) {
            return TechniqueSlotActionResult.INVALID_STATE;
        }
        // Unequip names its slot as the source (the target is -1) and may clear any stored slot,
        // a dormant locked one included.
        if (action == TechniqueSlotAction.UNEQUIP) {
            // UNEQUIP may clear any of the nine stored slots, locked or dormant ones included.
            if (sourceSlot < 0 || sourceSlot >= equippedTechniqueSlots.size()) {
                return TechniqueSlotActionResult.INVALID_SLOT;
            }
            // A non-empty technique id must match the slot, so a request made from an outdated
            // panel is refused as STALE_SOURCE.
            if (techniqueId != null && !techniqueId.isEmpty() && !techniqueId.equals(equippedTechniqueSlots.get(sourceSlot))) {
                return TechniqueSlotActionResult.STALE_SOURCE;
            }
            equippedTechniqueSlots.set(sourceSlot, "");
            // The main id is read from the slots alone, so the last technique taken off leaves none.
            equippedTechniqueId = "";
            // The mirror is then set to the first unlocked technique left, or "" when none is.
            equippedTechniqueId = getEquippedTechniqueIds().isEmpty() ? "" : getEquippedTechniqueIds().get(0);
            invalidateTechniqueBonusCache();
            return TechniqueSlotActionResult.APPLIED;
        }
        // Every other action needs a target within the nine stored slots, and that slot must be
        // unlocked: below the capacity and not under the locked count.
        if (targetSlot < 0 || targetSlot >= TechniqueLoadoutRules.MAX_HUMAN_SLOTS) {
            return TechniqueSlotActionResult.INVALID_SLOT;
        }
        if (targetSlot >= capacity || targetSlot < lockedTechniqueCount) {
            return TechniqueSlotActionResult.SLOT_LOCKED;
        }
        switch (action) {
            case PLACE_OR_REPLACE -> {
                // Placing is refused in soul state and for an unknown technique.
                if (soulState || techniqueId == null || techniqueId.isEmpty() || Technique.byId(techniqueId) == null) {
                    return TechniqueSlotActionResult.INVALID_STATE;
                }
                int existing = equippedTechniqueSlots.indexOf(techniqueId);
                // The same technique already in another slot gives DUPLICATE; placing it where it
                // already sits just rewrites that slot.
                if (existing >= 0 && existing != targetSlot) {
                    return TechniqueSlotActionResult.DUPLICATE;
                }
                // Placing marks the technique learned and overwrites the target; a technique it
                // replaces stays learned.
                learnedTechniques.add(techniqueId);
                equippedTechniqueSlots.set(targetSlot, techniqueId);
            }
            case MOVE_OR_SWAP -> {
                // The source passes the same range and lock tests as the target.
                if (sourceSlot < 0 || sourceSlot >= TechniqueLoadoutRules.MAX_HUMAN_SLOTS) {
                    return TechniqueSlotActionResult.INVALID_SLOT;
                }
                if (sourceSlot >= capacity || sourceSlot < lockedTechniqueCount) {
                    return TechniqueSlotActionResult.SLOT_LOCKED;
                }
                if (soulState) {
                    return TechniqueSlotActionResult.INVALID_STATE;
                }
                if (techniqueId != null && !techniqueId.isEmpty() && !techniqueId.equals(equippedTechniqueSlots.get(sourceSlot))) {
                    return TechniqueSlotActionResult.STALE_SOURCE;
                }
                // Swaps the two slots, so moving onto an empty slot leaves the source empty.
                String moved = equippedTechniqueSlots.get(sourceSlot);
                equippedTechniqueSlots.set(sourceSlot, equippedTechniqueSlots.get(targetSlot));
                equippedTechniqueSlots.set(targetSlot, moved);
            }
            // UNEQUIP returned above, so no other action reaches this branch.
            default -> {
            }
        }
        // The slot 0 mirror is rebuilt from the slots after every applied action.
        equippedTechniqueId = getEquippedTechniqueIds().isEmpty() ? "" : getEquippedTechniqueIds().get(0);
        invalidateTechniqueBonusCache();
        return TechniqueSlotActionResult.APPLIED;
    }

    /** Drops slots holding techniques no longer learned; true when any went. */
    public boolean pruneUnlearnedTechniques() {
        boolean changed = false;
        for (int i = 0; i < equippedTechniqueSlots.size(); i++) {
            String id = equippedTechniqueSlots.get(i);
            // Slots past the capacity are pruned too.
            if (!id.isEmpty() && !learnedTechniques.contains(id)) {
                equippedTechniqueSlots.set(i, "");
                changed = true;
            }
        }
        // The mirror is checked as well, since clearing the slots above does not touch it.
        if (!equippedTechniqueId.isEmpty() && !learnedTechniques.contains(equippedTechniqueId)) {
            equippedTechniqueId = "";
            changed = true;
        }
        if (changed) {
            invalidateTechniqueBonusCache();
        }
        return changed;
    }

    /** True when any learned technique shares the family (id prefix before the last '_'). */
    public boolean ownsTechniqueFamily(Technique technique) {
        if (technique == null) {
            return false;
        }
        // The family is the id up to its last '_': "sword_art_3" gives "sword_art", so a learned
        // "sword_art_1" counts. An id without '_' is its own family.
        String family = technique.id().contains("_") ? technique.id().substring(0, technique.id().lastIndexOf('_')) : technique.id();
        for (String id : learnedTechniques) {
            if (id.equals(technique.id()) || id.startsWith(family + "_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The bonuses of the running techniques combined by the loadout rules (TechniqueLoadoutRules):
     * capped stacking with the main slot scaled, then resonance, then the main technique's destiny.
     */
    public Technique.Bonus getAggregatedTechniqueBonus() {
        // Built only when stale; the mutators that change the slots, realm, race, physique or soul
        // state clear it.
        if (techniqueBonusCache == null) {
            List<Technique> active = activeTechniques();
            // The main slot is slot 0 (a soul's ghost slot); with it empty no technique is main.
            Technique main = soulState ? Technique.byId(ghostTechniqueId)
                    : active.contains(Technique.byId(equippedTechniqueSlots.isEmpty() ? "" : equippedTechniqueSlots.get(0)))
                    ? Technique.byId(equippedTechniqueSlots.get(0)) : null;
            // The order of the pipeline matters: stacking with the main slot scaled comes first,
            // then resonance over the active list, then the main technique's destiny. Slot 0
            // counts as main only when it is among the active techniques, that is known and
            // unlocked.
            techniqueBonusCache = com.teldavo.cultivation.cultivation.technique.MainTechniqueDestiny.apply(
                    com.teldavo.cultivation.cultivation.technique.TechniqueResonance.apply(
                            com.teldavo.cultivation.cultivation.technique.TechniqueStackingRules.aggregateWithMain(active, main,
                                    com.teldavo.cultivation.cultivation.technique.MainTechniqueDestiny.MAIN_SLOT_SCALE,
                                    technique -> technique.bonus(this)),
                            active),
                    main);
        }
        return techniqueBonusCache;
    }

    public void invalidateTechniqueBonusCache() {
        techniqueBonusCache = null;
    }

    // =====================================================================================
    // Equipment panel
    // =====================================================================================

    public static int equipmentSlotCount() {
        return EQUIPMENT_SLOTS;
    }

    /**
     * Panel slots 0-3.
     */
    public static boolean isTreasureSlotIndex(int slot) {
        return slot >= 0 && slot < TREASURE_SLOTS;
    }

    /**
     * Panel slots 4-11.
     */
    public static boolean isAccessorySlotIndex(int slot) {
        return slot >= FIRST_ACCESSORY_SLOT && slot < FIRST_ACCESSORY_SLOT + ACCESSORY_SLOTS;
    }

    public static boolean isNatalTreasureSlotIndex(int slot) {
        return slot == NATAL_TREASURE_SLOT;
    }

    public static boolean isStorageBagSlotIndex(int slot) {
        return slot == STORAGE_BAG_SLOT;
    }

    public ItemStack getEquipmentSlot(int slot) {
        // Out-of-range slots read as the empty stack rather than throwing.
        return slot >= 0 && slot < EQUIPMENT_SLOTS ? equipment[slot] : ItemStack.f_41583_;
    }

    public void setEquipmentSlot(int slot, ItemStack stack) {
        if (slot >= 0 && slot < EQUIPMENT_SLOTS) {
            // Stores the caller's stack itself, not a copy; null becomes the empty stack and
            // out-of-range slots are ignored.
            equipment[slot] = stack == null ? ItemStack.f_41583_ : stack;
        }
    }

    /** Stores a copy, so the caller's stack stays its own. */
    public void setEquipmentSlotCopy(int slot, ItemStack stack) {
        setEquipmentSlot(slot, stack == null ? ItemStack.f_41583_ : stack.m_41777_());
    }

    public boolean isEquipmentEmpty() {
        // True only when all fourteen slots are empty, locked accessory slots included.
        for (ItemStack stack : equipment) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    public ItemStack getTreasureSlot(int index) {
        return index >= 0 && index < TREASURE_SLOTS ? equipment[index] : ItemStack.f_41583_;
    }

    public ItemStack getAccessorySlot(int index) {
        // The index is relative to the accessories, 0-7, not a panel index.
        return index >= 0 && index < ACCESSORY_SLOTS ? equipment[FIRST_ACCESSORY_SLOT + index] : ItemStack.f_41583_;
    }

    /** An accessory that counts now (its slot is unlocked). */
    public ItemStack getActiveAccessorySlot(int index) {
        // A stored accessory past the unlocked count reads as empty, so with capacity 5 the
        // indexes 5-7 count for nothing.
        return index < accessoryCapacity() ? getAccessorySlot(index) : ItemStack.f_41583_;
    }

    public int accessoryCapacity() {
        return LoadoutUnlocks.accessories(this);
    }

    public boolean isEquipmentSlotUnlocked(int slot) {
        // Only accessory slots can be locked: panel slot 10 (accessory 6) needs a capacity of 7.
        // Other valid panel slots are always unlocked.
        if (isAccessorySlotIndex(slot)) {
            return slot - FIRST_ACCESSORY_SLOT < accessoryCapacity();
        }
        return slot >= 0 && slot < EQUIPMENT_SLOTS;
    }

    public ItemStack getNatalTreasure() {
        return equipment[NATAL_TREASURE_SLOT];
    }

    public ItemStack getEquippedStorageBag() {
        return equipment[STORAGE_BAG_SLOT];
    }

    // ---- Sword flight

    public boolean isSwordFlightActive() {
        return swordFlightActive;
    }

    /** Starts flying on the stack taken from the given treasure slot. */
    public void startSwordFlight(ItemStack stack, int originalSlot) {
        // Keeps the stack and the treasure slot it came from until clearSwordFlight resets both.
        swordFlightActive = true;
        swordFlightStack = stack == null ? ItemStack.f_41583_ : stack;
        swordFlightOriginalSlot = originalSlot;
    }

    public void clearSwordFlight() {
        swordFlightActive = false;
        swordFlightStack = ItemStack.f_41583_;
        swordFlightOriginalSlot = -1;
    }

    // ---- Void escape

    public boolean isVoidEscapeActive() {
        return voidEscapeActive;
    }

    public void startVoidEscape(int ticks) {
        voidEscapeActive = true;
        // A negative duration is stored as 0.
        voidEscapeTicks = Math.max(0, ticks);
    }

    public void clearVoidEscape() {
        voidEscapeActive = false;
        voidEscapeTicks = 0;
    }

    // =====================================================================================
    // Tribulation
    // =====================================================================================

    public boolean isInTribulation() {
        return inTribulation;
    }

    public void startTribulation(int strikes) {
        // Treats the strikes as waves, with no damage per strike and one bolt each.
        startTribulation(strikes, 0, 1);
    }

    /** Starts a heavenly tribulation of the given waves, damage per strike and bolts per wave. */
    public void startTribulation(int waves, int strikeDamage, int boltsPerWave) {
        inTribulation = true;
        // Waves and damage are floored at 0 and bolts per wave at 1, so a started tribulation
        // queues at least one bolt per wave.
        tribulationStrikesRemaining = Math.max(0, waves);
        currentTribulationStrikeDamage = Math.max(0, strikeDamage);
        tribulationBoltsPerWave = Math.max(1, boltsPerWave);
        tribulationBoltIndexInWave = 0;
        // No wave is queued yet; beginTribulationWave fills the bolt counters.
        tribulationBoltsRemainingInWave = 0;
        pendingTribulationBolts = 0;
        tribulationSuspendedTicks = 0;
        // A fresh tribulation charges for 60 ticks before its first wave.
        tribulationCooldown = 60;
    }

    /** One wave begins: its bolts are queued. */
    public void beginTribulationWave() {
        tribulationBoltIndexInWave = 0;
        // Three bolts per wave queues three pending bolts, starting from index 0.
        tribulationBoltsRemainingInWave = tribulationBoltsPerWave;
        pendingTribulationBolts = tribulationBoltsPerWave;
    }

    public boolean hasPendingTribulationBolts() {
        return pendingTribulationBolts > 0;
    }

    /** One bolt of the wave strikes; the next waits the cooldown. */
    public boolean consumePendingTribulationBolt(int cooldown) {
        // Returns false when nothing is queued; otherwise takes one bolt, advances the index and
        // sets the wait before the next one (a negative wait becomes 0).
        if (pendingTribulationBolts <= 0) {
            return false;
        }
        pendingTribulationBolts--;
        tribulationBoltIndexInWave++;
        // Held at zero even if the remaining count was already zero.
        tribulationBoltsRemainingInWave = Math.max(0, tribulationBoltsRemainingInWave - 1);
        tribulationBoltCooldown = Math.max(0, cooldown);
        return true;
    }

    public void decrementTribulationBoltCooldown() {
        if (tribulationBoltCooldown > 0) {
            tribulationBoltCooldown--;
        }
    }

    public void decrementTribulationStrikes() {
        if (tribulationStrikesRemaining > 0) {
            tribulationStrikesRemaining--;
        }
    }

    public void decrementTribulationCooldown() {
        if (tribulationCooldown > 0) {
            tribulationCooldown--;
        }
    }

    public void ensureTribulationCooldownAtLeast(int ticks) {
        // Only raises the cooldown and never shortens it.
        tribulationCooldown = Math.max(tribulationCooldown, ticks);
    }

    public void tickTribulationSuspended() {
        // Saturates at Integer.MAX_VALUE.
        if (tribulationSuspendedTicks < Integer.MAX_VALUE) {
            tribulationSuspendedTicks++;
        }
    }

    public void resetTribulationSuspension() {
        tribulationSuspendedTicks = 0;
    }

    public void clearTribulation() {
        // Ends the tribulation and its wave state, the Loose Immortal flag included.
        inTribulation = false;
        tribulationStrikesRemaining = 0;
        tribulationBoltIndexInWave = 0;
        tribulationBoltsRemainingInWave = 0;
        pendingTribulationBolts = 0;
        tribulationBoltCooldown = 0;
        currentTribulationStrikeDamage = 0;
        tribulationSuspendedTicks = 0;
        looseImmortalTribulationActive = false;
    }

    // ---- Loose Immortal

    /** Becomes a Loose Immortal (after failing the True Immortal tribulation); the next one is due at the tick. */
    public void becomeLooseImmortal(long nextTribulationTick) {
        // Sets the realm directly, with no zhenyuan reward or spell grant as in advanceOnSuccess.
        realm = Realm.LOOSE_IMMORTAL;
        subStage = SubStage.EARLY;
        // Keeps the tribulations survived, floored at 0.
        looseImmortalTribulations = Math.max(0, looseImmortalTribulations);
        nextLooseImmortalTribulationTick = nextTribulationTick;
        looseImmortalChoicePending = false;
        invalidateTechniqueBonusCache();
    }

    /** One more Loose Immortal tribulation survived. */
    public LooseImmortalPromotionResult promoteLooseImmortal(long nextTribulationTick) {
        // Refused outside the Loose Immortal realm, and reports the same level before and after.
        if (realm != Realm.LOOSE_IMMORTAL) {
            return new LooseImmortalPromotionResult(false, looseImmortalTribulations, looseImmortalTribulations);
        }
        int before = looseImmortalTribulations;
        // Two tribulations survived become three, reported as a move from 2 to 3, and the next
        // tribulation is scheduled.
        looseImmortalTribulations++;
        nextLooseImmortalTribulationTick = nextTribulationTick;
        looseImmortalTribulationActive = false;
        return new LooseImmortalPromotionResult(true, before, looseImmortalTribulations);
    }

    public void startLooseImmortalTribulation(int waves, int strikeDamage, int boltsPerWave) {
        startTribulation(waves, strikeDamage, boltsPerWave);
        // Set after startTribulation, which leaves this flag alone, so the new tribulation is
        // marked as a Loose Immortal one.
        looseImmortalTribulationActive = true;
    }

    public long getLooseImmortalTribulationRemainingTicks(long now) {
        // -1 when none is scheduled; an overdue one reads 0, as when it was due at 1000 and the
        // time is now 1200.
        return nextLooseImmortalTribulationTick < 0L ? -1L : Math.max(0L, nextLooseImmortalTribulationTick - now);
    }

    // =====================================================================================
    // Lifespan, age
    // =====================================================================================

    public void addBoneAge(double years) {
        // Only positive years are added, so age never goes down through this path.
        if (years > 0.0) {
            boneAge += years;
        }
    }

    public void setBoneAge(int years) {
        setBoneAge((double) years);
    }

    /** Starts the calendar age at the bone age for saves that had none. */
    public void initializeChronologicalAge() {
        // Only when it is still zero or below, so an age already set is kept.
        if (chronologicalAge <= 0.0) {
            chronologicalAge = boneAge;
        }
    }

    public void advanceChronologicalAge(double years) {
        if (years > 0.0) {
            chronologicalAge += years;
        }
    }

    public void applyLifespanSnapshot(double boneAge, double chronologicalAge, int lifespanCap) {
        // All three values are floored at 0.
        this.boneAge = Math.max(0.0, boneAge);
        this.chronologicalAge = Math.max(0.0, chronologicalAge);
        this.mortalLifespan = Math.max(0, lifespanCap);
    }

    public void addDeathLifespanPenalty(int years) {
        // Negative years lower the penalty, floored at 0, and the sum saturates at
        // Integer.MAX_VALUE.
        deathLifespanPenalty = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) deathLifespanPenalty + years));
    }

    public int getLongevityPillDoses(PillTier tier) {
        return longevityPillDoses[tier.ordinal()];
    }

    /** Whether the body still takes a longevity pill of the tier (at most five doses per tier). */
    public boolean canApplyLongevityPill(PillTier tier) {
        // A null tier is refused.
        return tier != null && longevityPillDoses[tier.ordinal()] < 5;
    }

    /** One longevity pill: at most five doses per tier. */
    public boolean tryApplyLongevityPill(PillTier tier) {
        if (!canApplyLongevityPill(tier)) {
            return false;
        }
        longevityPillDoses[tier.ordinal()]++;
        return true;
    }

    /** Cultivation food: years of progress; returns the progress granted. */
    public long grantCultivationFood(long amount) {
        // Goes through the same accounting as absorbed Qi, so Meng Po's soup, a full bar and the
        // world's scaling all apply.
        return addCultivationProgressAccounted(amount);
    }

    public long grantCultivationFood(int amount) {
        return grantCultivationFood((long) amount);
    }

    // ---- Qi spring pills

    public long getQiSpringRemainingTicks(PillTier tier) {
        return qiSpringRemainingTicks[tier.ordinal()];
    }

    public boolean hasActiveQiSpringTier(PillTier tier) {
        return tier != null && qiSpringRemainingTicks[tier.ordinal()] > 0L;
    }

    public boolean hasAnyQiSpringActive() {
        for (long t : qiSpringRemainingTicks) {
            if (t > 0L) {
                return true;
            }
        }
        return false;
    }

    /** Extends the tier's Qi spring; returns its remaining ticks. */
    public long addQiSpringDuration(PillTier tier, long ticks) {
        // A null tier returns 0; non-positive ticks leave the timer as it is but still report what
        // remains.
        if (tier == null) {
            return 0L;
        }
        if (ticks > 0L) {
            qiSpringRemainingTicks[tier.ordinal()] += ticks;
        }
        return qiSpringRemainingTicks[tier.ordinal()];
    }

    public long getQiSpringTicksUntilSettlement() {
        return qiSpringTicksUntilSettlement;
    }

    /** Ticks between two settlements of the running Qi springs (all tiers settle together). */
    public static final long QI_SPRING_SETTLEMENT_INTERVAL = 20L;

    /** Counts one tick toward the shared Qi spring settlement; true on every twentieth tick. */
    public boolean advanceQiSpringSettlement() {
        // A zero or negative counter restarts at 20 before the decrement, so the first call after
        // a restart reads 19 and true comes on every twentieth call.
        if (qiSpringTicksUntilSettlement <= 0L) {
            qiSpringTicksUntilSettlement = QI_SPRING_SETTLEMENT_INTERVAL;
        }
        return --qiSpringTicksUntilSettlement == 0L;
    }

    /** One tick of every running Qi spring; returns the bit mask of the tiers still running. */
    public int tickQiSpringDurations() {
        // Bit i stands for the tier with ordinal i. A tier that reaches zero on this tick is left
        // out: remaining [1, 5, 0] becomes [0, 4, 0], with mask 2.
        int mask = 0;
        for (int i = 0; i < qiSpringRemainingTicks.length; i++) {
            if (qiSpringRemainingTicks[i] > 0L) {
                qiSpringRemainingTicks[i]--;
                if (qiSpringRemainingTicks[i] > 0L) {
                    mask |= 1 << i;
                }
            }
        }
        return mask;
    }

    // ---- Bloodline essence

    public int getEssenceDoses(int tier) {
        // Tiers outside 0-7 read 0 and writes to them are ignored; negative doses are stored as 0.
        return tier >= 0 && tier < essenceDoses.length ? essenceDoses[tier] : 0;
    }

    public void setEssenceDoses(int tier, int doses) {
        if (tier >= 0 && tier < essenceDoses.length) {
            essenceDoses[tier] = Math.max(0, doses);
        }
    }

    public void raiseEssenceUnlockTier(int tier) {
        // Only raises; a lower tier leaves the value as it is.
        essenceUnlockTier = Math.max(essenceUnlockTier, tier);
    }

    public void setBloodKillIntentState(int stacks, long nextDecayTick) {
        // Stacks are floored at 0, and the decay tick is stored as given.
        bloodKillIntentStacks = Math.max(0, stacks);
        bloodKillIntentNextDecayTick = nextDecayTick;
    }

    public void setBloodCultivationBudget(long windowStart, int gained) {
        bloodCultivationWindowStartTick = windowStart;
        bloodCultivationGainedInWindow = Math.max(0, gained);
    }

    public void setImmortalBloodCultivationBudget(long windowStart, int gained) {
        immortalBloodCultivationWindowStartTick = windowStart;
        immortalBloodCultivationGainedInWindow = Math.max(0, gained);
    }

    // ---- Natal sword

    public void setNatalSwordWindow(long start, int gainedHalf, int passiveGainedHalf) {
        natalSwordWindowStartTick = start;
        // Counts are floored at 0, and the start tick is kept as given.
        natalSwordGainedInWindowHalf = Math.max(0, gainedHalf);
        natalSwordPassiveGainedInWindowHalf = Math.max(0, passiveGainedHalf);
    }

    public void setNatalSwordInsightHalf(int value) {
        setNatalSwordInsightHalf((long) value);
    }

    /** Adds sword insight (in halves); returns what was added. */
    public long addNatalSwordInsightHalf(int amount) {
        // Non-positive amounts add nothing and report 0.
        if (amount <= 0) {
            return 0L;
        }
        natalSwordInsightHalf += amount;
        return amount;
    }

    public void clearNatalSwordBond() {
        // Only the bond id goes; insight and timers stay.
        natalSwordBondId = null;
    }

    // ---- Time acceleration

    public boolean canUseTimeAcceleration() {
        // Chosen from the game tests, which raise a source to foundation building first.
        return realm.powerIndex() >= Realm.FOUNDATION_BUILDING.powerIndex();
    }

    public void startTimeAcceleration(int multiplier) {
        // A multiplier below 1 becomes 1, and the elapsed count restarts from 0.
        timeAccelerationMultiplier = Math.max(1, multiplier);
        timeAccelerationActive = true;
        timeAccelerationElapsedTicks = 0L;
    }

    /** Accelerated ticks this source has granted while seated (its multiplier each server tick). */
    public void addTimeAccelerationElapsedTicks(long ticks) {
        timeAccelerationElapsedTicks += ticks;
    }

    // ---- Alchemy and refining ranks

    public AlchemyRank getAlchemyRank() {
        AlchemyRank[] all = AlchemyRank.values();
        // The stored index is clamped into the rank table, so an out-of-range save reads as the
        // nearest rank.
        return all[Math.max(0, Math.min(all.length - 1, alchemy))];
    }

    public RefiningRank getRefiningRank() {
        RefiningRank[] all = RefiningRank.values();
        return all[Math.max(0, Math.min(all.length - 1, refining))];
    }

    /** Adds experience; true when a rank was gained. */
    public boolean addAlchemyXp(int xp) {
        if (xp <= 0) {
            return false;
        }
        // Widened to long, so a huge gain saturates rather than wrapping.
        alchemyXp = (int) Math.min(Integer.MAX_VALUE, (long) alchemyXp + xp);
        // Each rank's step is paid out of the banked experience; what is left carries over.
        boolean promoted = false;
        // Pays rank after rank out of the banked experience. If the first rank needed 100 and the
        // next 200, 350 banked would give two ranks with 50 left; at the top rank the experience
        // just builds up.
        while (!getAlchemyRank().isMax() && alchemyXp >= getAlchemyRank().xpToNext()) {
            alchemyXp -= getAlchemyRank().xpToNext();
            alchemy = getAlchemyRank().next().ordinal();
            promoted = true;
        }
        return promoted;
    }

    public boolean addRefiningXp(int xp) {
        if (xp <= 0) {
            return false;
        }
        refiningXp = (int) Math.min(Integer.MAX_VALUE, (long) refiningXp + xp);
        boolean promoted = false;
        // The same rank loop as alchemy, over the refining ranks.
        while (!getRefiningRank().isMax() && refiningXp >= getRefiningRank().xpToNext()) {
            refiningXp -= getRefiningRank().xpToNext();
            refining = getRefiningRank().next().ordinal();
            promoted = true;
        }
        return promoted;
    }

    public Set<String> getRefiningKnowledge() {
        return refiningKnowledge;
    }

    public boolean hasRefiningKnowledge(@Nullable ResourceLocation id) {
        // Knowledge is stored by the id's string form; loading keeps only ids that
        // RefiningKnowledgeService supports.
        return id != null && refiningKnowledge.contains(id.toString());
    }

    public boolean unlockRefiningKnowledge(@Nullable ResourceLocation id) {
        return id != null && refiningKnowledge.add(id.toString());
    }

    // ---- Rune insight

    public boolean hasRuneInsight(RuneInsightChapter chapter) {
        return chapter != null && runeInsights.contains(chapter);
    }

    public boolean unlockRuneInsight(RuneInsightChapter chapter) {
        return chapter != null && runeInsights.add(chapter);
    }

    public void unlockAllRuneInsights() {
        runeInsights.addAll(Arrays.asList(RuneInsightChapter.values()));
    }

    // ---- Bonus categories (the player's dials for each kind of bonus)

    public boolean isBonusCategoryEnabled(CultivationBonusCategory category) {
        // A category that was never set reads as enabled.
        return bonusCategoryEnabled.getOrDefault(category, true);
    }

    public void setBonusCategoryEnabled(CultivationBonusCategory category, boolean enabled) {
        bonusCategoryEnabled.put(category, enabled);
    }

    public int getBonusCategoryIntensity(CultivationBonusCategory category) {
        return bonusCategoryIntensity.getOrDefault(category, 100);
    }

    public void setBonusCategoryIntensity(CultivationBonusCategory category, int percent) {
        // Clamped to 0-100 %.
        bonusCategoryIntensity.put(category, Math.max(0, Math.min(100, percent)));
    }

    /** 0 when switched off, else the intensity as a fraction (100 % = 1.0). */
    public double bonusCategoryScale(CultivationBonusCategory category) {
        // Enabled at 40 % gives 0.4; disabled gives 0 whatever the intensity.
        return isBonusCategoryEnabled(category) ? getBonusCategoryIntensity(category) / 100.0 : 0.0;
    }

    public static double scaleOf(@Nullable CultivationData data, CultivationBonusCategory category) {
        // No data means the full bonus, 1.0.
        return data == null ? 1.0 : data.bonusCategoryScale(category);
    }

    // ---- Yuling bonus (five attribute points granted by a bound spirit beast)

    /** Sets the granted points; null clears. True when anything changed. */
    public boolean setYulingBonus(@Nullable int[] bonus, int extra) {
        // Missing or extra input entries are ignored and negatives become 0, so {3, -1} gives {3,
        // 0, 0, 0, 0}.
        int[] next = new int[5];
        if (bonus != null) {
            for (int i = 0; i < Math.min(5, bonus.length); i++) {
                next[i] = Math.max(0, bonus[i]);
            }
        }
        // Compared before writing, so the return reflects a real change.
        boolean changed = !Arrays.equals(next, yulingBonus) || extra != yulingBonusExtra;
        System.arraycopy(next, 0, yulingBonus, 0, 5);
        yulingBonusExtra = extra;
        return changed;
    }

    // ---- Beast manuals

    public boolean hasBeastManualGrant(Realm realm) {
        return beastManualGrants.contains(realm);
    }

    public boolean markBeastManualGrant(Realm realm) {
        // null is refused; the return is true only for a realm not granted before.
        return realm != null && beastManualGrants.add(realm);
    }

    // ---- Pill ledgers (counters the breakthrough materials read)

    public void addZhujiDanEaten(int n) {
        zhujiDanEaten = addSat(zhujiDanEaten, n);
    }

    public void addBloodPillEaten(int n) {
        bloodPillEaten = addSat(bloodPillEaten, n);
    }

    public void addDaoFruitEaten(int n) {
        daoFruitEaten = addSat(daoFruitEaten, n);
    }

    public void addJiedanPillUsed(int n) {
        jiedanPillUsed = addSat(jiedanPillUsed, n);
    }

    public void addBloodJiedanPillUsed(int n) {
        bloodJiedanPillUsed = addSat(bloodJiedanPillUsed, n);
    }

    public void addTrueBloodUsed(int n) {
        trueBloodUsed = addSat(trueBloodUsed, n);
    }

    public void addEarthEvilQiUsed(int n) {
        earthEvilQiUsed = addSat(earthEvilQiUsed, n);
    }

    public void addHeavenClearQiUsed(int n) {
        heavenClearQiUsed = addSat(heavenClearQiUsed, n);
    }

    public void addCreationFruitEaten(int n) {
        creationFruitEaten = addSat(creationFruitEaten, n);
    }

    private static int addSat(int value, int n) {
        // A saturating add floored at 0, so a negative n can lower a ledger but never below zero.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) value + n));
    }

    /** Cultivation from consumed resources; returns the progress accepted. */
    public long grantConsumedCultivation(long amount) {
        return addCultivationProgressAccounted(amount);
    }

    public boolean canApplyAttributePill(ZhenyuanAttr attr, PillTier tier) {
        // Five doses per attribute and tier.
        return attr != null && tier != null && getAttributePillDoses(attr, tier) < 5;
    }

    /** One attribute pill: raises the attribute's pill bonus while the tier's doses last. */
    public boolean tryApplyAttributePill(ZhenyuanAttr attr, PillTier tier, int points) {
        if (!canApplyAttributePill(attr, tier)) {
            return false;
        }
        // The dose counts even when points is zero or negative, and a negative amount adds
        // nothing.
        setAttributePillDoses(attr, tier, getAttributePillDoses(attr, tier) + 1);
        int add = Math.max(0, points);
        switch (attr) {
            case CONSTITUTION -> pillAttrConstitution = addSat(pillAttrConstitution, add);
            case PHYSIQUE -> pillAttrPhysique = addSat(pillAttrPhysique, add);
            case AGILITY -> pillAttrAgility = addSat(pillAttrAgility, add);
            case SPELL_POWER -> pillAttrSpellPower = addSat(pillAttrSpellPower, add);
            case QI_SEA -> pillAttrQiSea = addSat(pillAttrQiSea, add);
        }
        return true;
    }

    // ---- Morality

    /** Adds to morality within [-1000, 1000]; true when it changed. */
    public boolean addMorality(int delta) {
        // 990 plus 50 becomes 1000 and reports true; adding again leaves 1000 and reports false.
        int next = (int) Math.max(-1000L, Math.min(1000L, (long) morality + delta));
        boolean changed = next != morality;
        morality = next;
        return changed;
    }

    // ---- Time acceleration

    public boolean isTimeAccelerationActive() {
        return timeAccelerationActive;
    }

    public void stopTimeAcceleration() {
        // Clears only the flag; the multiplier and the elapsed ticks stay readable.
        timeAccelerationActive = false;
    }

    // ---- Spells granted by the realm

    /** The first basic element of the spirit root, or null for none. */
    @Nullable
    public QiElement getDominantElement() {
        // Elements are tried in QiElement's declaration order, and the root is read through
        // getSpiritRoot, so a demon reads the NONE root.
        for (QiElement element : QiElement.values()) {
            if (getSpiritRoot().hasBasicElement(element)) {
                return element;
            }
        }
        return null;
    }

    // ---- Breakthrough routes

    /** The foundation materials taken so far, as the route rules read them. */
    private CultivationProgressionRules.FoundationMaterialState foundationMaterials() {
        // A new snapshot of the foundation ledgers on each call.
        return new CultivationProgressionRules.FoundationMaterialState(zhujiDanEaten, bloodPillEaten, daoFruitEaten,
                zhujiSecretUsed);
    }

    /** The golden core materials taken so far, as the route rules read them. */
    private CultivationProgressionRules.GoldenCoreMaterialState goldenCoreMaterials() {
        return new CultivationProgressionRules.GoldenCoreMaterialState(jiedanPillUsed, bloodJiedanPillUsed, trueBloodUsed,
                earthEvilQiUsed, heavenClearQiUsed, creationFruitEaten);
    }

    /** The highest foundation dao the materials taken and the bone age allow (NONE when none). */
    public FoundationDao bestEligibleFoundationDao(int age) {
        return CultivationProgressionRules.bestEligibleFoundationDao(foundationMaterials(), age);
    }

    /** Whether the materials taken and the bone age allow the foundation dao. */
    public boolean isEligibleFoundationDao(FoundationDao dao, int age) {
        return CultivationProgressionRules.isEligibleFoundationDao(foundationMaterials(), dao, age);
    }

    /** The highest golden core dao the foundation, the materials taken and the bone age allow. */
    public GoldenCoreDao bestEligibleGoldenCoreDao(int age, boolean hasTalisman) {
        // Reads the held foundation dao, not the pending one.
        return CultivationProgressionRules.bestEligibleGoldenCoreDao(goldenCoreMaterials(), foundationDao, age, hasTalisman);
    }

    /** Whether the foundation, the materials taken and the bone age allow the golden core dao. */
    public boolean isEligibleGoldenCoreDao(GoldenCoreDao dao, int age, boolean hasTalisman) {
        return CultivationProgressionRules.isEligibleGoldenCoreDao(goldenCoreMaterials(), foundationDao, dao, age, hasTalisman);
    }

    /**
     * The weasel's petition grants a foundation: a cultivator below Foundation Building enters it
     * on that dao at its first stage; one already past it only takes the dao.
     */
    public void grantWeaselFoundation(FoundationDao dao) {
        // NONE or null changes nothing.
        if (dao == null || dao == FoundationDao.NONE) {
            return;
        }
        foundationDao = dao;
        // Any pending foundation choice is replaced by the granted dao.
        pendingFoundationDao = FoundationDao.NONE;
        // Only a mortal or Qi Refining cultivator changes realm here, and the step gives no
        // zhenyuan points, unlike advanceOnSuccess.
        if (realm == Realm.MORTAL || realm == Realm.QI_REFINING) {
            realm = Realm.FOUNDATION_BUILDING;
            subStage = SubStage.EARLY;
            cultivationProgress = 0L;
            currentQi = Math.min(currentQi, getMaxQi());
            invalidateTechniqueBonusCache();
            ensureSpellsForRealm();
        }
    }

    // ---- Reincarnation

    /** Qi Flight comes back as the snapshot recorded it (a new life keeps it exceptionally); never Ghost Flight. */
    public void restoreQiFlightAfterReincarnation(SoulReturnFlightState state) {
        // Without a snapshot Qi Flight is left as it is; the snapshot is cleared in every case.
        if (state != null && state.present()) {
            if (state.known()) {
                // A known flight is added straight to the set, bypassing learnSpellReporting; a
                // flight the snapshot did not know is not removed.
                learnedSpells.add(Spell.QI_FLIGHT.id());
            }
            setSpellEnabled(Spell.QI_FLIGHT, state.enabled());
        }
        preSoulQiFlightSnapshotPresent = false;
        preSoulQiFlightKnown = false;
        preSoulQiFlightEnabled = false;
    }

    /** Meng Po's soup was taken and a path chosen: the new life starts on it. */
    public void completeMengPoReincarnation(com.teldavo.cultivation.cultivation.mengpo.ReincarnationPath path) {
        String pathId = path == null ? "" : path.id();
        // The reset keeps the count, and the path is written after it because the reset returns
        // the path to "none".
        int reincarnations = totalReincarnations;
        resetForNewLifePreservingPreferences();
        reincarnationPath = pathId;
        totalReincarnations = reincarnations + 1;
        mengPoSoupReady = false;
        mengPoPathPending = false;
    }

    // ---- Sect

    public void setSectDisplay(String sectId, String sectName, String roleId) {
        // null parts are stored as "".
        this.sectId = sectId == null ? "" : sectId;
        this.sectName = sectName == null ? "" : sectName;
        this.sectRoleId = roleId == null ? "" : roleId;
    }

    public boolean hasSectDisplay() {
        return !sectId.isEmpty();
    }

    public void clearSectDisplay() {
        setSectDisplay("", "", "");
    }

    public void markPendingOriginSectClaim(String sectId, long tick) {
        pendingOriginSectId = sectId == null ? "" : sectId;
        pendingOriginSectClaimTick = tick;
    }

    public void markInitialFatePlateIssued() {
        initialFatePlateIssued = true;
    }

    // ---- Death, reincarnation

    /** A one-shot flag set by old saves that still need their health migrated. */
    public boolean takeLegacyHealthMigration() {
        // Reads and clears in one call, so the migration is taken only once.
        boolean was = legacyHealthMigration;
        legacyHealthMigration = false;
        return was;
    }

    /**
     * A new life after reincarnation: cultivation, equipment and all progress go; the player's
     * settings (difficulty, forced rules, dials, gender) and the spell wheel's capacity stay; the spell terrain choice starts over.
     */
    public void resetForNewLifePreservingPreferences() {
        // A fresh object holds the defaults, the kept settings are copied into it, and copyFrom
        // then overwrites this data through the save form. Everything not listed, the terrain
        // choice included, returns to its default.
        CultivationData fresh = new CultivationData(player);
        fresh.cultivationDifficulty = cultivationDifficulty;
        fresh.forcedCultivationDifficulty = forcedCultivationDifficulty;
        fresh.realmLearningRestrictionsEnabled = realmLearningRestrictionsEnabled;
        fresh.realmLearningRestrictionsForcedByServer = realmLearningRestrictionsForcedByServer;
        fresh.spellTerrainDestructionForcedOffByServer = spellTerrainDestructionForcedOffByServer;
        fresh.deathRealmLossPreferenceEnabled = deathRealmLossPreferenceEnabled;
        fresh.deathRealmLossOverride = deathRealmLossOverride;
        fresh.bonusCategoryEnabled.putAll(bonusCategoryEnabled);
        fresh.bonusCategoryIntensity.putAll(bonusCategoryIntensity);
        fresh.gender = gender;
        fresh.totalReincarnations = totalReincarnations;
        fresh.reincarnationPoints = reincarnationPoints;
        fresh.spellWheelCapacity = spellWheelCapacity;
        // The transient worn-set bonus is not part of the save form, so it reads 0 afterwards.
        copyFrom(fresh);
    }

    // =====================================================================================
    // Save, load, copy
    // =====================================================================================

    /** A deep copy of the other data (through its saved form). */
    public void copyFrom(CultivationData other) {
        // A null or self source is ignored.
        if (other == null || other == this) {
            return;
        }
        // The round trip gives a deep copy of what the save holds. Fields the save leaves out,
        // such as the worn-set bonus and the player flag, are not copied.
        deserializeNBT(other.serializeNBT());
    }

    /** The form sent to the owning client: the save, plus the worn sets' transient zhenyuan bonus (never saved). */
    public CompoundTag serializeNBTForClient() {
        CompoundTag tag = serializeNBT();
        // Added only here, so the client sees the worn-set bonus while saves never store it.
        tag.m_128405_("equipmentZhenyuanBonus", equipmentZhenyuanBonus);
        return tag;
    }

    /** Restores only the Qi pool from a saved form (an NPC's snapshot). */
    public void restoreSavedQi(CompoundTag tag) {
        // Only the pool changes; it is floored at 0 but not capped at the maximum.
        if (tag != null && tag.m_128441_("currentQi")) {
            currentQi = Math.max(0L, tag.m_128454_("currentQi"));
        }
    }

    /** Writes the world-ceiling reason (a translation key, "" when none) for a client view. */
    public void writeWorldCeilingSnapshot(CompoundTag tag) {
        tag.m_128359_("WorldCeilingKey", worldCeilingMessageKey());
    }

    /** The translation key of why the owner's world stops the next breakthrough, or "" (also when unbound). */
    public String worldCeilingMessageKey() {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> world = worldCultivation.world();
        // An unbound world gives "".
        return world == null ? ""
                : com.teldavo.cultivation.cultivation.world.WorldRealmRules.breakthroughCeilingKey(world, realm, getSubStage());
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        // Written with each save; deserializeNBT tells layouts apart by which keys are present
        // rather than by this number.
        tag.m_128405_("DataVersion", 6);
        tag.m_128359_("realm", realm.id());
        // The stored field, not getSubStage, so a Qi Refining save keeps its stage here and its
        // layer in ProgressionV2.
        tag.m_128359_("subStage", subStage.name());
        tag.m_128356_("currentQi", currentQi);
        tag.m_128356_("cultivationProgress", cultivationProgress);
        // Its presence marks a save as having Qi layers; loading without it adds the missing layer
        // points.
        tag.m_128365_("ProgressionV2", progression.save());
        tag.m_128365_(WorldCultivationState.KEY, worldCultivation.save());
        tag.m_128359_("CultivationDifficulty", cultivationDifficulty.id());
        tag.m_128359_("foundationDao", foundationDao.name());
        tag.m_128359_("goldenCoreDao", goldenCoreDao.name());
        tag.m_128359_("pendingFoundationDao", pendingFoundationDao.name());
        tag.m_128359_("pendingGoldenCoreDao", pendingGoldenCoreDao.name());
        tag.m_128359_("spiritRoot", spiritRoot.name());
        tag.m_128359_("physique", physique.name());
        tag.m_128359_("race", race.name());
        // Absent keys stand for no lineage and no origin.
        if (bloodline != null) {
            tag.m_128359_("bloodline", bloodline.name());
        }
        if (innateOrigin != null) {
            tag.m_128359_("innateOrigin", innateOrigin.name());
        }
        tag.m_128359_("wuBloodline", wuBloodline.name());
        tag.m_128365_("wuCultivationState", wuCultivationState.m_6426_());
        tag.m_128365_("innateOriginState", innateOriginState.m_6426_());
        tag.m_128365_("companionPractice", companionPractice.m_6426_());
        tag.m_128365_("spells", strings(learnedSpells));
        tag.m_128365_("disabledSpells", strings(disabledSpells));
        ListTag pages = new ListTag();
        ListTag customPages = new ListTag();
        int[] pageSlots = new int[SPELL_WHEEL_PAGES];
        for (int page = 0; page < SPELL_WHEEL_PAGES; page++) {
            // Each page is padded to sixteen cells in the save, whatever its live count.
            List<String> wide = new ArrayList<>(spellWheel.get(page));
            while (wide.size() < SPELL_WHEEL_MAX_SLOTS) {
                wide.add("");
            }
            pages.add(strings(wide));
            customPages.add(strings(Arrays.asList(customWheel.get(page))));
            // The live count per page, which loading trusts over the cells that are occupied.
            pageSlots[page] = spellWheel.get(page).size();
        }
        // Pages are stored sixteen wide whatever their live count; the counts say how many are live.
        tag.m_128365_("equippedSpellPages", pages);
        tag.m_128365_("equippedCustomSpellPages", customPages);
        tag.m_128385_("spellWheelPageSlots", pageSlots);
        // The first page also stands under the single-page keys of saves from before the pages.
        tag.m_128365_("equippedSpells", strings(spellWheel.get(0)));
        // Trimmed to the first page's live count so that this custom list lines up with the
        // single-page spell list.
        tag.m_128365_("equippedCustomSpells", strings(Arrays.asList(customWheel.get(0)).subList(0, spellWheel.get(0).size())));
        // The capacity is stored under this key name.
        tag.m_128405_("spellWheelSlotCount", spellWheelCapacity);
        tag.m_128365_("escapeWheelLayout", strings(Arrays.asList(escapeWheel)));
        // The custom spells are saved in the spell book's own form.
        com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook book = new com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook();
        // Each definition goes through the book at its absolute limit, not the realm's learn
        // capacity.
        customSpells.values().forEach(definition -> book.learn(definition, com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook.ABSOLUTE_MAX_DEFINITIONS));
        tag.m_128365_("customSpellBook", book.serializeNBT());
        tag.m_128365_("learnedTechniques", strings(learnedTechniques));
        // Padded first so all nine rows are written.
        padTechniqueSlots();
        tag.m_128365_("equippedTechniqueSlots", strings(equippedTechniqueSlots));
        // A compact list of the non-empty slots; loading uses it only when the nine-row key is
        // missing.
        tag.m_128365_("equippedTechniques", strings(equippedTechniqueSlots.stream().filter(id -> !id.isEmpty()).toList()));
        ListTag slots = new ListTag();
        for (int i = 0; i < EQUIPMENT_SLOTS; i++) {
            CompoundTag slot = equipment[i].m_41739_(new CompoundTag());
            // Each row carries its panel index, which loading uses to put it back in place.
            slot.m_128344_("Slot", (byte) i);
            slots.add(slot);
        }
        tag.m_128365_("equipmentSlots", slots);
        ListTag runes = new ListTag();
        for (RuneInsightChapter chapter : runeInsights) {
            runes.add(StringTag.m_129297_(chapter.name()));
        }
        tag.m_128365_("runeInsights", runes);
        tag.m_128365_("RefiningKnowledge", strings(refiningKnowledge));
        CompoundTag categories = new CompoundTag();
        // Every category is written, defaults included, with its effective values.
        for (CultivationBonusCategory category : CultivationBonusCategory.values()) {
            CompoundTag c = new CompoundTag();
            c.m_128379_("Enabled", isBonusCategoryEnabled(category));
            c.m_128405_("Intensity", getBonusCategoryIntensity(category));
            categories.m_128365_(category.name(), c);
        }
        tag.m_128365_("bonusCategories", categories);
        // Clones, so the tag holds arrays of its own.
        tag.m_128385_("longevityPillDoses", longevityPillDoses.clone());
        tag.m_128385_("zhenyuanPillDoses", zhenyuanPillDoses.clone());
        tag.m_128388_("qiSpringRemainingTicks", qiSpringRemainingTicks.clone());
        tag.m_128356_("qiSpringTicksUntilSettlement", qiSpringTicksUntilSettlement);
        CompoundTag attributePills = new CompoundTag();
        attributePillDoses.forEach(attributePills::m_128405_);
        tag.m_128365_("attributePillDoses", attributePills);
        tag.m_128385_("essenceDoses", essenceDoses.clone());
        ListTag grants = new ListTag();
        for (Realm r : beastManualGrants) {
            grants.add(StringTag.m_129297_(r.id()));
        }
        tag.m_128365_("beastManualGrants", grants);
        tag.m_128385_("yulingBonus", yulingBonus.clone());
        tag.m_128405_("yulingBonusExtra", yulingBonusExtra);
        // Only a half-demon writes a share, and it writes the clamped effective value; other races
        // load back the -1 default.
        if (race == Race.HALF_DEMON) {
            tag.m_128347_("BloodlineShare", bloodlineShare());
        }
        tag.m_128365_("Taotie158", taotie.save());
        tag.m_128365_("Mowu", mowu.save());
        tag.m_128405_("morality", morality);
        tag.m_128347_("boneAge", boneAge);
        tag.m_128347_("chronologicalAge", chronologicalAge);
        tag.m_128379_("soulState", soulState);
        tag.m_128379_("humanForm", humanForm);
        tag.m_128405_("gender", gender);
        tag.m_128405_("genderEditsLeft", genderEditsLeft);
        tag.m_128359_("identityId", identityId);
        tag.m_128359_("customName", customName);
        tag.m_128405_("looseImmortalTribulations", looseImmortalTribulations);
        tag.m_128379_("looseImmortalChoicePending", looseImmortalChoicePending);
        tag.m_128356_("nextLooseImmortalTribulationTick", nextLooseImmortalTribulationTick);
        tag.m_128405_("attrConstitution", attrConstitution);
        tag.m_128405_("attrPhysique", attrPhysique);
        tag.m_128405_("attrAgility", attrAgility);
        tag.m_128405_("attrSpellPower", attrSpellPower);
        tag.m_128405_("attrQiSea", attrQiSea);
        tag.m_128405_("pillAttrConstitution", pillAttrConstitution);
        tag.m_128405_("pillAttrPhysique", pillAttrPhysique);
        tag.m_128405_("pillAttrAgility", pillAttrAgility);
        tag.m_128405_("pillAttrSpellPower", pillAttrSpellPower);
        tag.m_128405_("pillAttrQiSea", pillAttrQiSea);
        tag.m_128405_("unallocatedZhenyuan", unallocatedZhenyuan);
        tag.m_128405_("pillGrantedZhenyuan", pillGrantedZhenyuan);
        tag.m_128379_("zhenyuanMajorAutoRebalanceApplied", zhenyuanMajorAutoRebalanceApplied);
        tag.m_128405_("attack", attack);
        tag.m_128405_("defense", defense);
        tag.m_128405_("critRate", critRate);
        tag.m_128356_("totalQiAbsorbed", totalQiAbsorbed);
        tag.m_128356_("cultivationEfficiencyRemainderUnits", cultivationEfficiencyRemainderUnits);
        tag.m_128379_("meditating", meditating);
        tag.m_128379_("autoSedimentation", autoSedimentation);
        tag.m_128379_("bodyDefenseEnabled", bodyDefenseEnabled);
        tag.m_128379_("spellTerrainDestructionEnabled", spellTerrainDestructionEnabled);
        tag.m_128379_("spellTerrainDestructionForcedOffByServer", spellTerrainDestructionForcedOffByServer);
        tag.m_128379_("spellTerrainDestructionPreferenceInitialized", spellTerrainDestructionPreferenceInitialized);
        tag.m_128379_("realmLearningRestrictionsEnabled", realmLearningRestrictionsEnabled);
        tag.m_128379_("realmLearningRestrictionsForcedByServer", realmLearningRestrictionsForcedByServer);
        tag.m_128359_("ForcedCultivationDifficulty", forcedCultivationDifficulty);
        tag.m_128379_("deathRealmLossPreferenceEnabled", deathRealmLossPreferenceEnabled);
        tag.m_128405_("deathRealmLossOverride", deathRealmLossOverride);
        tag.m_128359_("chargingSpellId", chargingSpellId);
        tag.m_128405_("chargingTicks", chargingTicks);
        tag.m_128356_("chargedQi", chargedQi);
        tag.m_128379_("chargingFromEscapeKey", chargingFromEscapeKey);
        tag.m_128379_("inTribulation", inTribulation);
        tag.m_128405_("tribulationStrikesRemaining", tribulationStrikesRemaining);
        tag.m_128405_("tribulationBoltsPerWave", tribulationBoltsPerWave);
        tag.m_128405_("tribulationBoltIndexInWave", tribulationBoltIndexInWave);
        tag.m_128405_("tribulationBoltsRemainingInWave", tribulationBoltsRemainingInWave);
        tag.m_128405_("tribulationBoltCooldown", tribulationBoltCooldown);
        tag.m_128405_("pendingTribulationBolts", pendingTribulationBolts);
        tag.m_128405_("currentTribulationStrikeDamage", currentTribulationStrikeDamage);
        tag.m_128405_("tribulationCooldown", tribulationCooldown);
        tag.m_128405_("tribulationSuspendedTicks", tribulationSuspendedTicks);
        tag.m_128379_("looseImmortalTribulationActive", looseImmortalTribulationActive);
        tag.m_128379_("voidEscapeActive", voidEscapeActive);
        // The void escape ticks are saved under the "voidEscapeStability" key.
        tag.m_128405_("voidEscapeStability", voidEscapeTicks);
        tag.m_128379_("swordFlightActive", swordFlightActive);
        tag.m_128405_("swordFlightOriginalSlot", swordFlightOriginalSlot);
        tag.m_128365_("swordFlightStack", swordFlightStack.m_41739_(new CompoundTag()));
        tag.m_128405_("selectedSpellSlot", selectedSpellSlot);
        tag.m_128405_("spellWheelPage", spellWheelPage);
        // Slot 0 is written, not the mirror field.
        tag.m_128359_("equippedTechnique", equippedTechniqueSlots.isEmpty() ? "" : equippedTechniqueSlots.get(0));
        tag.m_128359_("equippedEscapeTechniqueId", equippedEscapeTechniqueId);
        tag.m_128359_("ghostTechnique", ghostTechniqueId);
        tag.m_128405_("lockedTechniqueCount", lockedTechniqueCount);
        // Written only while bonded; without the key, loading reads null.
        if (natalSwordBondId != null) tag.m_128362_("natalSwordBondId", natalSwordBondId);
        tag.m_128356_("natalSwordInsightHalf", natalSwordInsightHalf);
        tag.m_128356_("natalSwordRitualStartTick", natalSwordRitualStartTick);
        tag.m_128356_("natalSwordLastActiveHitTick", natalSwordLastActiveHitTick);
        tag.m_128356_("natalSwordWindowStartTick", natalSwordWindowStartTick);
        tag.m_128405_("natalSwordGainedInWindowHalf", natalSwordGainedInWindowHalf);
        tag.m_128405_("natalSwordPassiveGainedInWindowHalf", natalSwordPassiveGainedInWindowHalf);
        tag.m_128356_("natalSwordSeveredUntil", natalSwordSeveredUntil);
        tag.m_128405_("DemonTransformTicks", demonTransformTicks);
        tag.m_128379_("demonTransformShareWarned", demonTransformShareWarned);
        tag.m_128356_("formToggleReadyAt", formToggleReadyAt);
        tag.m_128356_("burstReadyAt", burstReadyAt);
        tag.m_128356_("beastLockUntil", beastLockUntil);
        tag.m_128405_("bloodKillIntentStacks", bloodKillIntentStacks);
        tag.m_128356_("bloodKillIntentNextDecayTick", bloodKillIntentNextDecayTick);
        tag.m_128356_("bloodCultivationWindowStartTick", bloodCultivationWindowStartTick);
        tag.m_128405_("bloodCultivationGainedInWindow", bloodCultivationGainedInWindow);
        tag.m_128356_("immortalBloodCultivationWindowStartTick", immortalBloodCultivationWindowStartTick);
        tag.m_128405_("immortalBloodCultivationGainedInWindow", immortalBloodCultivationGainedInWindow);
        tag.m_128405_("essenceUnlockTier", essenceUnlockTier);
        tag.m_128405_("essenceBodyBonus", essenceBodyBonus);
        tag.m_128405_("essenceBoneBonus", essenceBoneBonus);
        tag.m_128405_("essenceLifespanBonus", essenceLifespanBonus);
        tag.m_128405_("boneRebirthTicks", boneRebirthTicks);
        tag.m_128405_("mortalLifespan", mortalLifespan);
        tag.m_128405_("deathLifespanPenalty", deathLifespanPenalty);
        tag.m_128379_("reincarnationPending", reincarnationPending);
        tag.m_128379_("reincarnationReady", reincarnationReady);
        tag.m_128359_("reincarnationPath", reincarnationPath);
        tag.m_128405_("reincarnationPoints", reincarnationPoints);
        tag.m_128405_("totalReincarnations", totalReincarnations);
        tag.m_128379_("mengPoSoupReady", mengPoSoupReady);
        tag.m_128379_("mengPoPathPending", mengPoPathPending);
        tag.m_128405_("difuReincarnationEntries", difuReincarnationEntries);
        tag.m_128405_("difuTicks", difuTicks);
        tag.m_128356_("hungryGhostSuppressedUntil", hungryGhostSuppressedUntil);
        tag.m_128379_("soulDeathChoicePending", soulDeathChoicePending);
        tag.m_128379_("soulReaperPursuitEnabled", soulReaperPursuitEnabled);
        tag.m_128405_("nextReaperTick", nextReaperTick);
        tag.m_128405_("soulTicks", soulTicks);
        tag.m_128359_("sectId", sectId);
        tag.m_128359_("sectName", sectName);
        tag.m_128359_("sectRoleId", sectRoleId);
        tag.m_128359_("pendingOriginSectId", pendingOriginSectId);
        tag.m_128356_("pendingOriginSectClaimTick", pendingOriginSectClaimTick);
        tag.m_128379_("initialFatePlateIssued", initialFatePlateIssued);
        tag.m_128405_("alchemy", alchemy);
        tag.m_128405_("alchemyXp", alchemyXp);
        tag.m_128405_("refining", refining);
        tag.m_128405_("refiningXp", refiningXp);
        tag.m_128405_("zhujiDanEaten", zhujiDanEaten);
        tag.m_128405_("bloodPillEaten", bloodPillEaten);
        tag.m_128405_("daoFruitEaten", daoFruitEaten);
        tag.m_128405_("jiedanPillUsed", jiedanPillUsed);
        tag.m_128405_("bloodJiedanPillUsed", bloodJiedanPillUsed);
        tag.m_128405_("trueBloodUsed", trueBloodUsed);
        tag.m_128405_("earthEvilQiUsed", earthEvilQiUsed);
        tag.m_128405_("heavenClearQiUsed", heavenClearQiUsed);
        tag.m_128405_("creationFruitEaten", creationFruitEaten);
        tag.m_128379_("zhujiSecretUsed", zhujiSecretUsed);
        tag.m_128379_("infernoQiPool", infernoQiPool);
        tag.m_128356_("timeAccelerationElapsedTicks", timeAccelerationElapsedTicks);
        tag.m_128405_("timeAccelerationMultiplier", timeAccelerationMultiplier);
        tag.m_128379_("timeAccelerationActive", timeAccelerationActive);
        tag.m_128379_("preSoulQiFlightSnapshotPresent", preSoulQiFlightSnapshotPresent);
        tag.m_128379_("preSoulQiFlightKnown", preSoulQiFlightKnown);
        tag.m_128379_("preSoulQiFlightEnabled", preSoulQiFlightEnabled);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        if (tag == null) {
            return;
        }
        // An unknown or missing realm id loads as MORTAL.
        Realm loadedRealm = tag.m_128441_("realm") ? Realm.byId(tag.m_128461_("realm")) : null;
        realm = loadedRealm == null ? Realm.MORTAL : loadedRealm;
        subStage = enumOr(SubStage.class, tag.m_128461_("subStage"), SubStage.EARLY);
        // Negative saved values are floored at 0; the Qi pool is not capped here.
        currentQi = Math.max(0L, tag.m_128454_("currentQi"));
        cultivationProgress = Math.max(0L, tag.m_128454_("cultivationProgress"));
        // The saved sub-stage is passed in so that a save without ProgressionV2 can be given a
        // layer from it.
        progression.load(tag.m_128469_("ProgressionV2"), subStage);
        worldCultivation.load(tag.m_128469_(WorldCultivationState.KEY));
        cultivationDifficulty = tag.m_128441_("CultivationDifficulty")
                ? CultivationDifficulty.byId(tag.m_128461_("CultivationDifficulty")) : CultivationDifficulty.HARD;
        foundationDao = enumOr(FoundationDao.class, tag.m_128461_("foundationDao"), FoundationDao.NONE);
        goldenCoreDao = enumOr(GoldenCoreDao.class, tag.m_128461_("goldenCoreDao"), GoldenCoreDao.NONE);
        pendingFoundationDao = enumOr(FoundationDao.class, tag.m_128461_("pendingFoundationDao"), FoundationDao.NONE);
        pendingGoldenCoreDao = enumOr(GoldenCoreDao.class, tag.m_128461_("pendingGoldenCoreDao"), GoldenCoreDao.NONE);
        spiritRoot = enumOr(SpiritRoot.class, tag.m_128461_("spiritRoot"), SpiritRoot.NONE);
        physique = enumOr(Physique.class, tag.m_128461_("physique"), Physique.MORTAL_BODY);
        // Saves from before races carry the race only through the physique.
        race = tag.m_128441_("race") ? enumOr(Race.class, tag.m_128461_("race"), Race.HUMAN)
                : physique.isHalfDemon() ? Race.HALF_DEMON : Race.HUMAN;
        // Unknown or missing names give null.
        bloodline = enumOr(BeastLineage.class, tag.m_128461_("bloodline"), null);
        innateOrigin = enumOr(InnateOrigin.class, tag.m_128461_("innateOrigin"), null);
        wuBloodline = enumOr(WuBloodline.class, tag.m_128461_("wuBloodline"), WuBloodline.COMMON);
        // Missing blobs load as empty tags.
        wuCultivationState = tag.m_128469_("wuCultivationState").m_6426_();
        innateOriginState = tag.m_128469_("innateOriginState").m_6426_();
        companionPractice = tag.m_128469_("companionPractice").m_6426_();
        learnedSpells.clear();
        // Cleared first so entries from the current state do not mix with the loaded ones.
        readStrings(tag.m_128437_("spells", Tag.TAG_STRING), learnedSpells);
        disabledSpells.clear();
        readStrings(tag.m_128437_("disabledSpells", Tag.TAG_STRING), disabledSpells);
        // The Dharma Body is an explicit toggle: an old save's passive-disable entry for it goes.
        disabledSpells.remove(Spell.DHARMA_BODY_MANIFESTATION.id());
        // A stored capacity is clamped to [8, 16]; without one the capacity starts at 8.
        spellWheelCapacity = tag.m_128441_("spellWheelSlotCount")
                ? Math.max(SPELL_WHEEL_BASE_SLOTS, Math.min(SPELL_WHEEL_MAX_SLOTS, tag.m_128451_("spellWheelSlotCount")))
                : SPELL_WHEEL_BASE_SLOTS;
        // Rebuilt before the pages are read, so pages missing from the save come back as eight
        // empty slots.
        resetSpellWheel();
        ListTag pages = tag.m_128437_("equippedSpellPages", Tag.TAG_LIST);
        ListTag customPages = tag.m_128437_("equippedCustomSpellPages", Tag.TAG_LIST);
        int[] pageSlots = tag.m_128465_("spellWheelPageSlots");
        if (!tag.m_128441_("equippedSpellPages") && tag.m_128441_("equippedSpells")) {
            // Single-page saves: the old eight slots become the first page.
            pages = new ListTag();
            pages.add(tag.m_128437_("equippedSpells", Tag.TAG_STRING));
        }
        // The same fallback for the custom bank's single list.
        if (!tag.m_128441_("equippedCustomSpellPages") && tag.m_128441_("equippedCustomSpells")) {
            customPages = new ListTag();
            customPages.add(tag.m_128437_("equippedCustomSpells", Tag.TAG_STRING));
        }
        for (int page = 0; page < SPELL_WHEEL_PAGES; page++) {
            List<String> cells = new ArrayList<>();
            if (page < pages.size()) {
                readStrings(pages.m_128744_(page), cells);
            }
            List<String> custom = new ArrayList<>();
            if (page < customPages.size()) {
                readStrings(customPages.m_128744_(page), custom);
            }
            // last is the highest cell occupied in either bank, or -1 for an empty page.
            int last = -1;
            for (int c = 0; c < Math.max(cells.size(), custom.size()); c++) {
                if ((c < cells.size() && !cells.get(c).isEmpty()) || (c < custom.size() && !custom.get(c).isEmpty())) {
                    last = c;
                }
            }
            // Without stored counts a page derives its count from its last occupied slot, never below eight.
            int count = page < pageSlots.length ? pageSlots[page] : last + 1;
            // Either way the count is held within [8, capacity]. With capacity 12 and no stored
            // counts, a last occupied cell of 10 gives 11 and one of 3 gives 8; a stored 14 gives
            // 12.
            count = Math.max(SPELL_WHEEL_BASE_SLOTS, Math.min(spellWheelCapacity, count));
            List<String> slots = spellWheel.get(page);
            slots.clear();
            for (int c = 0; c < count; c++) {
                // Cells past the count are dropped, and missing cells become "".
                slots.add(c < cells.size() ? cells.get(c) : "");
            }
            String[] target = customWheel.get(page);
            // The custom bank takes every saved cell up to sixteen, even past the live count;
            // getEquippedCustomSpells does not show those.
            for (int c = 0; c < Math.min(target.length, custom.size()); c++) {
                target[c] = custom.get(c);
            }
        }
        Arrays.fill(escapeWheel, "");
        List<String> escape = new ArrayList<>();
        readStrings(tag.m_128437_("escapeWheelLayout", Tag.TAG_STRING), escape);
        // Only learned escape techniques stay, each once (the first); a save from before the wheel seeds the learned ones.
        for (int i = 0; i < Math.min(escapeWheel.length, escape.size()); i++) {
            Spell placed = Spell.byId(escape.get(i));
            // Unknown, non-escape, unlearned and repeated ids become ""; the first occurrence
            // keeps its cell.
            escapeWheel[i] = placed != null && placed.isEscapeTechnique() && learnedSpells.contains(placed.id())
                    && !Arrays.asList(escapeWheel).contains(placed.id()) ? placed.id() : "";
        }
        // A save without the layout key seeds the wheel with every learned escape technique,
        // placed the same way as on learning.
        if (!tag.m_128441_("escapeWheelLayout")) {
            for (String id : learnedSpells) {
                Spell learned = Spell.byId(id);
                if (learned != null && learned.isEscapeTechnique()) placeOnEscapeWheel(learned);
            }
        }
        customSpells.clear();
        com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook book = new com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook();
        // The spell book reads its own saved form, and its definitions refill the map by id.
        book.deserializeNBT(tag.m_128469_("customSpellBook"));
        book.definitions().forEach(definition -> customSpells.put(definition.id(), definition));
        learnedTechniques.clear();
        readStrings(tag.m_128437_("learnedTechniques", Tag.TAG_STRING), learnedTechniques);
        equippedTechniqueSlots.clear();
        List<String> techniqueRows = new ArrayList<>();
        // Prefers the nine-row key; a save without it reads the compact list, whose entries then
        // fill the slots from 0.
        readStrings(tag.m_128437_(tag.m_128441_("equippedTechniqueSlots") ? "equippedTechniqueSlots" : "equippedTechniques",
                Tag.TAG_STRING), techniqueRows);
        // Each of the nine rows fails closed on its own: unknown, ghost-dao and repeated ids leave the slot empty.
        for (int i = 0; i < Math.min(techniqueRows.size(), TechniqueLoadoutRules.MAX_HUMAN_SLOTS); i++) {
            Technique technique = Technique.byId(techniqueRows.get(i));
            // A slot fails closed when its id is unknown, ghost-only, or already placed in an
            // earlier slot.
            boolean valid = technique != null && !technique.isGhostOnly() && !equippedTechniqueSlots.contains(technique.id());
            equippedTechniqueSlots.add(valid ? technique.id() : "");
        }
        // Short lists are padded back to nine slots.
        padTechniqueSlots();
        Arrays.fill(equipment, ItemStack.f_41583_);
        ListTag slots = tag.m_128437_("equipmentSlots", Tag.TAG_COMPOUND);
        for (int i = 0; i < slots.size(); i++) {
            CompoundTag slot = slots.m_128728_(i);
            // A row without its Slot byte, in the wrong column or for a slot already filled is dropped; one item a slot.
            int index = slot.m_128425_("Slot", 99) ? slot.m_128445_("Slot") & 0xFF : -1;
            // The stack is read from the row itself.
            ItemStack stack = ItemStack.m_41712_(slot);
            // An empty stack and any slot other than a treasure or accessory slot pass; treasure
            // and accessory slots ask TreasureItemPredicate whether the item may sit there.
            boolean column = stack.m_41619_() || !isTreasureSlotIndex(index) && !isAccessorySlotIndex(index)
                    || com.teldavo.cultivation.inventory.TreasureItemPredicate.mayPlaceInEquipmentSlot(index, stack);
            if (index < EQUIPMENT_SLOTS && index >= 0 && equipment[index].m_41619_() && column) {
                stack.m_41764_(1);
                equipment[index] = stack;
            }
        }
        runeInsights.clear();
        List<String> runes = new ArrayList<>();
        readStrings(tag.m_128437_("runeInsights", Tag.TAG_STRING), runes);
        for (String rune : runes) {
            // Unknown chapter names are skipped.
            RuneInsightChapter chapter = enumOr(RuneInsightChapter.class, rune, null);
            if (chapter != null) {
                runeInsights.add(chapter);
            }
        }
        refiningKnowledge.clear();
        readStrings(tag.m_128437_("RefiningKnowledge", Tag.TAG_STRING), refiningKnowledge);
        // Ids that RefiningKnowledgeService does not support are dropped on load.
        refiningKnowledge.removeIf(id -> !com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService.isSupported(ResourceLocation.m_135820_(id)));
        bonusCategoryEnabled.clear();
        bonusCategoryIntensity.clear();
        CompoundTag categories = tag.m_128469_("bonusCategories");
        for (CultivationBonusCategory category : CultivationBonusCategory.values()) {
            // Only saved categories get entries, so the rest keep their defaults; a saved
            // intensity is clamped to 0-100.
            if (categories.m_128441_(category.name())) {
                CompoundTag c = categories.m_128469_(category.name());
                bonusCategoryEnabled.put(category, c.m_128471_("Enabled"));
                bonusCategoryIntensity.put(category, Math.max(0, Math.min(100, c.m_128451_("Intensity"))));
            }
        }
        // A missing array loads as zeros, and a longer one is cut to the tier count.
        copyInto(tag.m_128465_("longevityPillDoses"), longevityPillDoses);
        // A saved dose count outside 0..5 (the tolerance per tier) is clamped on load.
        for (int i = 0; i < longevityPillDoses.length; i++) {
            longevityPillDoses[i] = Math.max(0, Math.min(5, longevityPillDoses[i]));
        }
        copyInto(tag.m_128465_("zhenyuanPillDoses"), zhenyuanPillDoses);
        // Spring timers are copied up to the tier count; missing tiers load as 0.
        long[] springs = tag.m_128467_("qiSpringRemainingTicks");
        Arrays.fill(qiSpringRemainingTicks, 0L);
        System.arraycopy(springs, 0, qiSpringRemainingTicks, 0, Math.min(springs.length, qiSpringRemainingTicks.length));
        qiSpringTicksUntilSettlement = tag.m_128454_("qiSpringTicksUntilSettlement");
        attributePillDoses.clear();
        CompoundTag attributePills = tag.m_128469_("attributePillDoses");
        // Keys are taken as saved, with no check against the attribute and tier names.
        for (String key : attributePills.m_128431_()) {
            attributePillDoses.put(key, attributePills.m_128451_(key));
        }
        copyInto(tag.m_128465_("essenceDoses"), essenceDoses);
        beastManualGrants.clear();
        List<String> grants = new ArrayList<>();
        readStrings(tag.m_128437_("beastManualGrants", Tag.TAG_STRING), grants);
        for (String id : grants) {
            Realm r = Realm.byId(id);
            if (r != null) {
                beastManualGrants.add(r);
            }
        }
        copyInto(tag.m_128465_("yulingBonus"), yulingBonus);
        yulingBonusExtra = tag.m_128451_("yulingBonusExtra");
        // The raw stored share; bloodlineShare() clamps it when read.
        bloodlineShare = tag.m_128441_("BloodlineShare") ? tag.m_128459_("BloodlineShare") : -1.0;
        taotie.load(tag.m_128469_("Taotie158"));
        mowu.load(tag.m_128469_("Mowu"));
        // Each scalar from here on falls back to its field default when its key is missing.
        morality = tag.m_128441_("morality") ? tag.m_128451_("morality") : 0;
        boneAge = tag.m_128441_("boneAge") ? tag.m_128459_("boneAge") : 0.0;
        chronologicalAge = tag.m_128441_("chronologicalAge") ? tag.m_128459_("chronologicalAge") : 0.0;
        soulState = tag.m_128441_("soulState") ? tag.m_128471_("soulState") : false;
        humanForm = tag.m_128441_("humanForm") ? tag.m_128471_("humanForm") : true;
        gender = tag.m_128441_("gender") ? tag.m_128451_("gender") : 0;
        genderEditsLeft = tag.m_128441_("genderEditsLeft") ? tag.m_128451_("genderEditsLeft") : 1;
        identityId = tag.m_128441_("identityId") ? tag.m_128461_("identityId") : "";
        customName = tag.m_128441_("customName") ? tag.m_128461_("customName") : "";
        looseImmortalTribulations = tag.m_128441_("looseImmortalTribulations") ? tag.m_128451_("looseImmortalTribulations") : 0;
        looseImmortalChoicePending = tag.m_128441_("looseImmortalChoicePending") ? tag.m_128471_("looseImmortalChoicePending") : false;
        nextLooseImmortalTribulationTick = tag.m_128441_("nextLooseImmortalTribulationTick") ? tag.m_128454_("nextLooseImmortalTribulationTick") : -1L;
        attrConstitution = tag.m_128441_("attrConstitution") ? tag.m_128451_("attrConstitution") : 0;
        attrPhysique = tag.m_128441_("attrPhysique") ? tag.m_128451_("attrPhysique") : 0;
        attrAgility = tag.m_128441_("attrAgility") ? tag.m_128451_("attrAgility") : 0;
        attrSpellPower = tag.m_128441_("attrSpellPower") ? tag.m_128451_("attrSpellPower") : 0;
        attrQiSea = tag.m_128441_("attrQiSea") ? tag.m_128451_("attrQiSea") : 0;
        pillAttrConstitution = tag.m_128441_("pillAttrConstitution") ? tag.m_128451_("pillAttrConstitution") : 0;
        pillAttrPhysique = tag.m_128441_("pillAttrPhysique") ? tag.m_128451_("pillAttrPhysique") : 0;
        pillAttrAgility = tag.m_128441_("pillAttrAgility") ? tag.m_128451_("pillAttrAgility") : 0;
        pillAttrSpellPower = tag.m_128441_("pillAttrSpellPower") ? tag.m_128451_("pillAttrSpellPower") : 0;
        pillAttrQiSea = tag.m_128441_("pillAttrQiSea") ? tag.m_128451_("pillAttrQiSea") : 0;
        unallocatedZhenyuan = tag.m_128441_("unallocatedZhenyuan") ? tag.m_128451_("unallocatedZhenyuan") : 0;
        // Present only in a client form, so a save loads 0.
        equipmentZhenyuanBonus = tag.m_128441_("equipmentZhenyuanBonus") ? tag.m_128451_("equipmentZhenyuanBonus") : 0;
        pillGrantedZhenyuan = tag.m_128441_("pillGrantedZhenyuan") ? tag.m_128451_("pillGrantedZhenyuan") : 0;
        zhenyuanMajorAutoRebalanceApplied = tag.m_128441_("zhenyuanMajorAutoRebalanceApplied") ? tag.m_128471_("zhenyuanMajorAutoRebalanceApplied") : false;
        // A save from before the Qi layers (four Qi sub-stages, no ProgressionV2) gets the minor layer points it lacks.
        if (!tag.m_128441_("ProgressionV2") && realm != Realm.MORTAL) {
            // In Qi Refining each attribute gains the stage's legacy layer minus one minus its
            // stage index, so a stage at index 1 whose legacy layer is 5 gets 3; other realms gain
            // 9.
            addAllZhenyuanAttributes(realm == Realm.QI_REFINING
                    ? (int) ProgressionState.legacyLayer(subStage) - 1 - subStage.ordinal() : 9);
        }
        attack = tag.m_128441_("attack") ? tag.m_128451_("attack") : 0;
        defense = tag.m_128441_("defense") ? tag.m_128451_("defense") : 0;
        critRate = tag.m_128441_("critRate") ? tag.m_128451_("critRate") : 0;
        totalQiAbsorbed = tag.m_128441_("totalQiAbsorbed") ? tag.m_128454_("totalQiAbsorbed") : 0L;
        // A banked remainder of a whole point or more (or below zero) is brought into [0, one point).
        cultivationEfficiencyRemainderUnits = tag.m_128441_("cultivationEfficiencyRemainderUnits") ? Math.floorMod(tag.m_128454_("cultivationEfficiencyRemainderUnits"), com.teldavo.cultivation.cultivation.qi.CultivationEfficiencyAccumulator.UNITS_PER_POINT) : 0L;
        meditating = tag.m_128441_("meditating") ? tag.m_128471_("meditating") : false;
        autoSedimentation = tag.m_128441_("autoSedimentation") ? tag.m_128471_("autoSedimentation") : false;
        bodyDefenseEnabled = tag.m_128441_("bodyDefenseEnabled") ? tag.m_128471_("bodyDefenseEnabled") : true;
        spellTerrainDestructionEnabled = tag.m_128441_("spellTerrainDestructionEnabled") ? tag.m_128471_("spellTerrainDestructionEnabled") : true;
        spellTerrainDestructionForcedOffByServer = tag.m_128441_("spellTerrainDestructionForcedOffByServer") ? tag.m_128471_("spellTerrainDestructionForcedOffByServer") : false;
        spellTerrainDestructionPreferenceInitialized = tag.m_128441_("spellTerrainDestructionPreferenceInitialized") ? tag.m_128471_("spellTerrainDestructionPreferenceInitialized") : false;
        realmLearningRestrictionsEnabled = tag.m_128441_("realmLearningRestrictionsEnabled") ? tag.m_128471_("realmLearningRestrictionsEnabled") : true;
        realmLearningRestrictionsForcedByServer = tag.m_128441_("realmLearningRestrictionsForcedByServer") ? tag.m_128471_("realmLearningRestrictionsForcedByServer") : false;
        // Goes through the setter, so an invalid or missing id ends as no override.
        setForcedCultivationDifficulty(tag.m_128461_("ForcedCultivationDifficulty"));
        deathRealmLossPreferenceEnabled = tag.m_128441_("deathRealmLossPreferenceEnabled") ? tag.m_128471_("deathRealmLossPreferenceEnabled") : true;
        deathRealmLossOverride = tag.m_128441_("deathRealmLossOverride") ? tag.m_128451_("deathRealmLossOverride") : -1;
        chargingSpellId = tag.m_128441_("chargingSpellId") ? tag.m_128461_("chargingSpellId") : "";
        chargingTicks = tag.m_128441_("chargingTicks") ? tag.m_128451_("chargingTicks") : 0;
        chargedQi = tag.m_128441_("chargedQi") ? tag.m_128454_("chargedQi") : 0L;
        chargingFromEscapeKey = tag.m_128441_("chargingFromEscapeKey") ? tag.m_128471_("chargingFromEscapeKey") : false;
        inTribulation = tag.m_128441_("inTribulation") ? tag.m_128471_("inTribulation") : false;
        tribulationStrikesRemaining = tag.m_128441_("tribulationStrikesRemaining") ? tag.m_128451_("tribulationStrikesRemaining") : 0;
        tribulationBoltsPerWave = tag.m_128441_("tribulationBoltsPerWave") ? tag.m_128451_("tribulationBoltsPerWave") : 0;
        tribulationBoltIndexInWave = tag.m_128441_("tribulationBoltIndexInWave") ? tag.m_128451_("tribulationBoltIndexInWave") : 0;
        tribulationBoltsRemainingInWave = tag.m_128441_("tribulationBoltsRemainingInWave") ? tag.m_128451_("tribulationBoltsRemainingInWave") : 0;
        tribulationBoltCooldown = tag.m_128441_("tribulationBoltCooldown") ? tag.m_128451_("tribulationBoltCooldown") : 0;
        pendingTribulationBolts = tag.m_128441_("pendingTribulationBolts") ? tag.m_128451_("pendingTribulationBolts") : 0;
        currentTribulationStrikeDamage = tag.m_128441_("currentTribulationStrikeDamage") ? tag.m_128451_("currentTribulationStrikeDamage") : 0;
        tribulationCooldown = tag.m_128441_("tribulationCooldown") ? tag.m_128451_("tribulationCooldown") : 0;
        tribulationSuspendedTicks = tag.m_128441_("tribulationSuspendedTicks") ? tag.m_128451_("tribulationSuspendedTicks") : 0;
        looseImmortalTribulationActive = tag.m_128441_("looseImmortalTribulationActive") ? tag.m_128471_("looseImmortalTribulationActive") : false;
        voidEscapeActive = tag.m_128441_("voidEscapeActive") ? tag.m_128471_("voidEscapeActive") : false;
        voidEscapeTicks = tag.m_128441_("voidEscapeStability") ? tag.m_128451_("voidEscapeStability") : 0;
        swordFlightActive = tag.m_128441_("swordFlightActive") ? tag.m_128471_("swordFlightActive") : false;
        swordFlightOriginalSlot = tag.m_128441_("swordFlightOriginalSlot") ? tag.m_128451_("swordFlightOriginalSlot") : -1;
        swordFlightStack = tag.m_128441_("swordFlightStack") ? ItemStack.m_41712_(tag.m_128469_("swordFlightStack")) : ItemStack.f_41583_;
        selectedSpellSlot = tag.m_128441_("selectedSpellSlot") ? tag.m_128451_("selectedSpellSlot") : -1;
        // An out-of-range page loads as 0.
        spellWheelPage = isValidSpellWheelPage(tag.m_128451_("spellWheelPage")) ? tag.m_128451_("spellWheelPage") : 0;
        // The slot 0 mirror, which the single-technique migration below reads.
        equippedTechniqueId = tag.m_128441_("equippedTechnique") ? tag.m_128461_("equippedTechnique") : "";
        equippedEscapeTechniqueId = tag.m_128441_("equippedEscapeTechniqueId") ? tag.m_128461_("equippedEscapeTechniqueId") : "";
        ghostTechniqueId = tag.m_128441_("ghostTechnique") ? tag.m_128461_("ghostTechnique") : "";
        lockedTechniqueCount = tag.m_128441_("lockedTechniqueCount") ? tag.m_128451_("lockedTechniqueCount") : 0;
        natalSwordBondId = tag.m_128403_("natalSwordBondId") ? tag.m_128342_("natalSwordBondId") : null;
        natalSwordInsightHalf = tag.m_128441_("natalSwordInsightHalf") ? tag.m_128454_("natalSwordInsightHalf") : 0L;
        natalSwordRitualStartTick = tag.m_128441_("natalSwordRitualStartTick") ? tag.m_128454_("natalSwordRitualStartTick") : Long.MIN_VALUE;
        natalSwordLastActiveHitTick = tag.m_128441_("natalSwordLastActiveHitTick") ? tag.m_128454_("natalSwordLastActiveHitTick") : Long.MIN_VALUE;
        natalSwordWindowStartTick = tag.m_128441_("natalSwordWindowStartTick") ? tag.m_128454_("natalSwordWindowStartTick") : Long.MIN_VALUE;
        natalSwordGainedInWindowHalf = tag.m_128441_("natalSwordGainedInWindowHalf") ? tag.m_128451_("natalSwordGainedInWindowHalf") : 0;
        natalSwordPassiveGainedInWindowHalf = tag.m_128441_("natalSwordPassiveGainedInWindowHalf") ? tag.m_128451_("natalSwordPassiveGainedInWindowHalf") : 0;
        natalSwordSeveredUntil = tag.m_128441_("natalSwordSeveredUntil") ? tag.m_128454_("natalSwordSeveredUntil") : 0L;
        demonTransformTicks = tag.m_128441_("DemonTransformTicks") ? tag.m_128451_("DemonTransformTicks") : 0;
        demonTransformShareWarned = tag.m_128441_("demonTransformShareWarned") ? tag.m_128471_("demonTransformShareWarned") : false;
        formToggleReadyAt = tag.m_128441_("formToggleReadyAt") ? tag.m_128454_("formToggleReadyAt") : 0L;
        burstReadyAt = tag.m_128441_("burstReadyAt") ? tag.m_128454_("burstReadyAt") : Long.MIN_VALUE;
        beastLockUntil = tag.m_128441_("beastLockUntil") ? tag.m_128454_("beastLockUntil") : 0L;
        bloodKillIntentStacks = tag.m_128441_("bloodKillIntentStacks") ? tag.m_128451_("bloodKillIntentStacks") : 0;
        bloodKillIntentNextDecayTick = tag.m_128441_("bloodKillIntentNextDecayTick") ? tag.m_128454_("bloodKillIntentNextDecayTick") : 0L;
        bloodCultivationWindowStartTick = tag.m_128441_("bloodCultivationWindowStartTick") ? tag.m_128454_("bloodCultivationWindowStartTick") : 0L;
        bloodCultivationGainedInWindow = tag.m_128441_("bloodCultivationGainedInWindow") ? tag.m_128451_("bloodCultivationGainedInWindow") : 0;
        immortalBloodCultivationWindowStartTick = tag.m_128441_("immortalBloodCultivationWindowStartTick") ? tag.m_128454_("immortalBloodCultivationWindowStartTick") : 0L;
        immortalBloodCultivationGainedInWindow = tag.m_128441_("immortalBloodCultivationGainedInWindow") ? tag.m_128451_("immortalBloodCultivationGainedInWindow") : 0;
        essenceUnlockTier = tag.m_128441_("essenceUnlockTier") ? tag.m_128451_("essenceUnlockTier") : -1;
        essenceBodyBonus = tag.m_128441_("essenceBodyBonus") ? tag.m_128451_("essenceBodyBonus") : 0;
        essenceBoneBonus = tag.m_128441_("essenceBoneBonus") ? tag.m_128451_("essenceBoneBonus") : 0;
        essenceLifespanBonus = tag.m_128441_("essenceLifespanBonus") ? tag.m_128451_("essenceLifespanBonus") : 0;
        boneRebirthTicks = tag.m_128441_("boneRebirthTicks") ? tag.m_128451_("boneRebirthTicks") : 0;
        mortalLifespan = tag.m_128441_("mortalLifespan") ? tag.m_128451_("mortalLifespan") : 0;
        deathLifespanPenalty = tag.m_128441_("deathLifespanPenalty") ? tag.m_128451_("deathLifespanPenalty") : 0;
        reincarnationPending = tag.m_128441_("reincarnationPending") ? tag.m_128471_("reincarnationPending") : false;
        reincarnationReady = tag.m_128441_("reincarnationReady") ? tag.m_128471_("reincarnationReady") : false;
        reincarnationPath = tag.m_128441_("reincarnationPath") ? tag.m_128461_("reincarnationPath") : "none";
        reincarnationPoints = tag.m_128441_("reincarnationPoints") ? tag.m_128451_("reincarnationPoints") : 0;
        totalReincarnations = tag.m_128441_("totalReincarnations") ? tag.m_128451_("totalReincarnations") : 0;
        mengPoSoupReady = tag.m_128441_("mengPoSoupReady") ? tag.m_128471_("mengPoSoupReady") : false;
        mengPoPathPending = tag.m_128441_("mengPoPathPending") ? tag.m_128471_("mengPoPathPending") : false;
        difuReincarnationEntries = tag.m_128441_("difuReincarnationEntries") ? tag.m_128451_("difuReincarnationEntries") : 0;
        difuTicks = tag.m_128441_("difuTicks") ? tag.m_128451_("difuTicks") : 0;
        hungryGhostSuppressedUntil = tag.m_128441_("hungryGhostSuppressedUntil") ? tag.m_128454_("hungryGhostSuppressedUntil") : 0L;
        soulDeathChoicePending = tag.m_128441_("soulDeathChoicePending") ? tag.m_128471_("soulDeathChoicePending") : false;
        soulReaperPursuitEnabled = tag.m_128441_("soulReaperPursuitEnabled") ? tag.m_128471_("soulReaperPursuitEnabled") : true;
        nextReaperTick = tag.m_128441_("nextReaperTick") ? tag.m_128451_("nextReaperTick") : -1;
        soulTicks = tag.m_128441_("soulTicks") ? tag.m_128451_("soulTicks") : 0;
        sectId = tag.m_128441_("sectId") ? tag.m_128461_("sectId") : "";
        sectName = tag.m_128441_("sectName") ? tag.m_128461_("sectName") : "";
        sectRoleId = tag.m_128441_("sectRoleId") ? tag.m_128461_("sectRoleId") : "";
        pendingOriginSectId = tag.m_128441_("pendingOriginSectId") ? tag.m_128461_("pendingOriginSectId") : "";
        pendingOriginSectClaimTick = tag.m_128441_("pendingOriginSectClaimTick") ? tag.m_128454_("pendingOriginSectClaimTick") : 0L;
        initialFatePlateIssued = tag.m_128441_("initialFatePlateIssued") ? tag.m_128471_("initialFatePlateIssued") : false;
        alchemy = tag.m_128441_("alchemy") ? tag.m_128451_("alchemy") : 0;
        alchemyXp = tag.m_128441_("alchemyXp") ? tag.m_128451_("alchemyXp") : 0;
        refining = tag.m_128441_("refining") ? tag.m_128451_("refining") : 0;
        refiningXp = tag.m_128441_("refiningXp") ? tag.m_128451_("refiningXp") : 0;
        zhujiDanEaten = tag.m_128441_("zhujiDanEaten") ? tag.m_128451_("zhujiDanEaten") : 0;
        bloodPillEaten = tag.m_128441_("bloodPillEaten") ? tag.m_128451_("bloodPillEaten") : 0;
        daoFruitEaten = tag.m_128441_("daoFruitEaten") ? tag.m_128451_("daoFruitEaten") : 0;
        jiedanPillUsed = tag.m_128441_("jiedanPillUsed") ? tag.m_128451_("jiedanPillUsed") : 0;
        bloodJiedanPillUsed = tag.m_128441_("bloodJiedanPillUsed") ? tag.m_128451_("bloodJiedanPillUsed") : 0;
        trueBloodUsed = tag.m_128441_("trueBloodUsed") ? tag.m_128451_("trueBloodUsed") : 0;
        earthEvilQiUsed = tag.m_128441_("earthEvilQiUsed") ? tag.m_128451_("earthEvilQiUsed") : 0;
        heavenClearQiUsed = tag.m_128441_("heavenClearQiUsed") ? tag.m_128451_("heavenClearQiUsed") : 0;
        creationFruitEaten = tag.m_128441_("creationFruitEaten") ? tag.m_128451_("creationFruitEaten") : 0;
        zhujiSecretUsed = tag.m_128441_("zhujiSecretUsed") ? tag.m_128471_("zhujiSecretUsed") : false;
        infernoQiPool = tag.m_128441_("infernoQiPool") ? tag.m_128471_("infernoQiPool") : false;
        timeAccelerationElapsedTicks = tag.m_128441_("timeAccelerationElapsedTicks") ? tag.m_128454_("timeAccelerationElapsedTicks") : 0L;
        timeAccelerationMultiplier = tag.m_128441_("timeAccelerationMultiplier") ? tag.m_128451_("timeAccelerationMultiplier") : 1;
        timeAccelerationActive = tag.m_128471_("timeAccelerationActive");
        preSoulQiFlightSnapshotPresent = tag.m_128441_("preSoulQiFlightSnapshotPresent") ? tag.m_128471_("preSoulQiFlightSnapshotPresent") : false;
        preSoulQiFlightKnown = tag.m_128441_("preSoulQiFlightKnown") ? tag.m_128471_("preSoulQiFlightKnown") : false;
        preSoulQiFlightEnabled = tag.m_128441_("preSoulQiFlightEnabled") ? tag.m_128471_("preSoulQiFlightEnabled") : false;
        // Runs after the spells, custom spells, escape technique, page and selection are loaded,
        // since it checks against all of them.
        validateSpellWheel();
        if (soulState && !preSoulQiFlightSnapshotPresent) {
            // A soul saved before the flight snapshot existed: record Qi Flight now, then normalize.
            soulState = false;
            // Entering again with the flag off takes the snapshot and applies the soul rules to
            // the loaded spells.
            setSoulState(true);
        }
        if (!tag.m_128441_("equippedTechniqueSlots") && !tag.m_128441_("equippedTechniques") && !equippedTechniqueId.isEmpty()) {
            // A save from before technique slots: its single technique moves into slot 0; a soul's
            // ghost art went into the ghost slot, its human art into slot 0.
            Technique single = Technique.byId(equippedTechniqueId);
            if (single != null && single.isGhostOnly()) {
                // A saved ghost slot wins over the single technique.
                if (!tag.m_128441_("ghostTechnique")) {
                    ghostTechniqueId = single.id();
                }
                // The human art is read from the pre-soul key; a missing or ghost-only one leaves
                // slot 0 empty.
                Technique human = Technique.byId(tag.m_128461_("preSoulEquippedTechnique"));
                equippedTechniqueSlots.set(0, human == null || human.isGhostOnly() ? "" : human.id());
            } else {
                // An unknown single id leaves slot 0 empty.
                equippedTechniqueSlots.set(0, single == null ? "" : single.id());
            }
        }
        // An older save lacking the spells its realm gives gets them back.
        ensureSpellsForRealm();
        // The loaded slots and state make any cached bonus stale.
        invalidateTechniqueBonusCache();
    }

    /**
     * Unknown spells and custom spells fail closed in their own cells. An escape technique found
     * on the ordinary wheel is cleared (it belongs on the escape key; adopted there when that is
     * empty) and the selection resets.
     */
    private void validateSpellWheel() {
        // Spells that Spell.byId no longer knows are forgotten before the wheel is checked.
        learnedSpells.removeIf(id -> Spell.byId(id) == null);
        boolean movedEscape = false;
        for (int page = 0; page < SPELL_WHEEL_PAGES; page++) {
            List<String> slots = spellWheel.get(page);
            for (int i = 0; i < slots.size(); i++) {
                String id = slots.get(i);
                if (id.isEmpty()) {
                    continue;
                }
                Spell spell = Spell.byId(id);
                // An unknown spell's cell is emptied; the slot itself stays.
                if (spell == null) {
                    slots.set(i, "");
                } else if (spell.isEscapeTechnique()) {
                    // The first escape technique found becomes the escape-key technique when none
                    // is set and it is learned; every escape found is removed from the wheel.
                    if (equippedEscapeTechniqueId.isEmpty() && learnedSpells.contains(spell.id())) {
                        equippedEscapeTechniqueId = spell.id();
                    }
                    slots.set(i, "");
                    movedEscape = true;
                }
            }
            String[] custom = customWheel.get(page);
            for (int i = 0; i < custom.length; i++) {
                // Custom cells naming a spell no longer in customSpells are emptied.
                if (!custom[i].isEmpty() && !customSpells.containsKey(custom[i])) {
                    custom[i] = "";
                }
            }
        }
        // The selection resets after any escape removal, or when it lies past the current page's
        // count.
        if (movedEscape || selectedSpellSlot >= getSpellWheelSlotCount(spellWheelPage)) {
            selectedSpellSlot = -1;
        }
    }

    private static ListTag strings(Iterable<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            // null values are written as "".
            list.add(StringTag.m_129297_(value == null ? "" : value));
        }
        return list;
    }

    private static void readStrings(ListTag list, java.util.Collection<String> into) {
        for (int i = 0; i < list.size(); i++) {
            // Appends each element's string in order; read into a set, duplicates collapse to the
            // first.
            into.add(list.m_128778_(i));
        }
    }

    private static void copyInto(int[] from, int[] into) {
        // Zeros first, then copies the shorter length, so a short saved array leaves the later
        // entries at 0 and a long one is cut.
        Arrays.fill(into, 0);
        System.arraycopy(from, 0, into, 0, Math.min(from.length, into.length));
    }

    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        // null or "" gives the fallback.
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        for (E e : type.getEnumConstants()) {
            // Matched against the constant names ignoring case; no match gives the fallback.
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        return fallback;
    }
}
