package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The wandering cultivator: a human (or demon) NPC that cultivates qi, knows spells and
 * techniques, trades, joins sects and fights. This class keeps the NPC's cultivation state
 * (qi, spells, techniques, morality, favorability, sect membership, soul state, gender and skin)
 * and saves it in the entity's NBT.
 */
public class WanderingCultivatorEntity extends PathfinderMob implements CultivatorLike, com.teldavo.cultivation.util.TimeAccelerated {
    /** The heart-demon trial an NPC can stand in: none, the fight, or the defeat once it lost. */
    public enum HeartDemonPhase {
        NONE,
        COUNTDOWN,
        COMBAT,
        DEFEAT
    }

    /** Slots of the cultivation equipment row: four treasures, eight accessories, the natal treasure (12), the storage bag (13). */
    public static final int CULTIVATION_ACCESSORY_SLOTS = 8;
    public static final int CULTIVATION_TREASURE_SLOTS = 4;
    public static final int CULTIVATION_EQUIPMENT_SLOTS = CULTIVATION_TREASURE_SLOTS + CULTIVATION_ACCESSORY_SLOTS + 2;
    /** Size of the NPC's own inventory (trade stock and loot). */
    public static final int INVENTORY_SIZE = 27;
    public static final int MIN_MORALITY = -1000;
    public static final int MAX_MORALITY = 1000;
    public static final int MIN_FAVORABILITY = com.teldavo.cultivation.cultivation.NpcFavorabilityHelper.MIN_VALUE;
    public static final int MAX_FAVORABILITY = com.teldavo.cultivation.cultivation.NpcFavorabilityHelper.MAX_VALUE;
    /** Gender values as saved under "gender": 1 male, 2 female (0 unset, rolled on spawn). */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    /** Souls of NPCs currently in soul state and loaded, by entity UUID. */
    private static final Map<UUID, WanderingCultivatorEntity> LOADED_NPC_SOULS = new LinkedHashMap<>();

    private final SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE);
    private final ItemStack[] cultivationEquipment = new ItemStack[CULTIVATION_EQUIPMENT_SLOTS];
    private final List<String> spellIds = new ArrayList<>();
    private final List<String> techniqueIds = new ArrayList<>();
    private final List<String> equippedTechniqueIds = new ArrayList<>();
    private final Map<UUID, Integer> favorability = new HashMap<>();
    private final Set<UUID> personalHostility = new LinkedHashSet<>();
    private final CompoundTag tianjiState = new CompoundTag();

    private long currentQi;
    private long maxQi = 100L;
    private long cultivationProgress;
    private long maxCultivation = 100L;
    private SubStage subStage = SubStage.EARLY;
    private int looseImmortalTribulations;
    private int morality;
    private int gender;
    private int skinVariant = -1;
    private String cultivatorNameStorage = "";
    @Nullable private SpiritRoot spiritRoot;
    /** Like a player's cultivation data, an NPC without a drawn physique has the mortal body. */
    @Nullable private Physique physique = Physique.MORTAL_BODY;
    private String sectId = "";
    private String sectName = "";
    private SectRole sectRole = SectRole.NONE;
    @Nullable private BlockPos sectHome;
    @Nullable private BlockPos sectCorePos;
    private boolean sectGuard;
    private boolean soulState;
    private boolean difuReaper;
    private boolean heartDemonTrial;
    private HeartDemonPhase heartDemonPhase = HeartDemonPhase.NONE;
    private boolean tradingFreeze;
    private boolean breakingThrough;
    private boolean combatChanneling;
    private boolean swordFlightActive;
    private boolean onSectJourney;
    private boolean sectPerformanceActive;
    private boolean siegeHomeRoutineSuppressed;
    private boolean awaitingDeathReceiptReconcile;
    private boolean automaticCombatTargetingDisabled;
    private boolean ephemeralForGameTest;
    private long emergencyCombatUntil;

    public WanderingCultivatorEntity(EntityType<? extends WanderingCultivatorEntity> type, Level level) {
        super(type, level);
        java.util.Arrays.fill(cultivationEquipment, ItemStack.f_41583_);
    }

    /** Cultivators walk with the residency-guarded ground navigation (its cultivator-only throttles and reuse). */
    @Override
    protected net.minecraft.world.entity.ai.navigation.PathNavigation m_6037_(Level level) {
        return new com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation(this, level);
    }

    /**
     * Base attributes of a wandering cultivator (and of the NPC types registered with them): a
     * player-like body (20 health, 2 attack, 0.3 speed) that notices enemies 32 blocks away.
     */
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return m_21552_()
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_, 20.0D)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, 2.0D)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_, 0.3D)
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_, 32.0D);
    }

    /**
     * registerGoals: the NPC floats, strolls, looks at players and around, and turns on whoever
     * hurt it when that attacker is a usable combat target and it is not frozen in a trade.
     */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        // The ranged combat goal: known attack spells, custom spells and active treasures against the target.
        f_21345_.m_25352_(2, new com.teldavo.cultivation.entity.npc.ai.CultivatorSpellAttackGoal(this));
        // Duty goals of the sect, tower, siege and guard systems: each runs only while its system owns this NPC.
        for (net.minecraft.world.entity.ai.goal.Goal duty : List.of(new com.teldavo.cultivation.cultivation.sect.SectTradeTravel.TradeGoal(this), new com.teldavo.cultivation.cultivation.sect.SectFacilities.WorkGoal(this), new com.teldavo.cultivation.cultivation.sect.SectBuildOrder.WorkGoal(this),
                new com.teldavo.cultivation.cultivation.sect.SectMiningLabor.WorkGoal(this), new com.teldavo.cultivation.cultivation.sect.SectTraining.WorkGoal(this), new com.teldavo.cultivation.cultivation.sect.SectTreasuryExchange.WorkGoal(this), new com.teldavo.cultivation.cultivation.sect.SectWorkSkills.RestGoal(this),
                new com.teldavo.cultivation.cultivation.sect.SectDiplomacy.ExpeditionGoal(this), new com.teldavo.cultivation.cultivation.sect.SectTowerTrial.TrialGoal(this), new com.teldavo.cultivation.cultivation.sect.SectWelcome.DeliveryGoal(this), new com.teldavo.cultivation.cultivation.sect.SectWorkforce.DepartureGoal(this),
                new com.teldavo.cultivation.cultivation.tower.TowerDutyGoal274(this), new com.teldavo.cultivation.cultivation.yuling.NpcBeastKeepers.RiderGoal(this), new com.teldavo.cultivation.cultivation.siege.DemonSiegeGoal(this), new com.teldavo.cultivation.cultivation.siege.DemonSiegeDefense(this),
                new com.teldavo.cultivation.fumo.FumoSquad.DutyGoal(this), new com.teldavo.cultivation.tianji.TianjiNpc.EnvoyGoal(this), new com.teldavo.cultivation.worldgen.beast.TaotieGuardGoal(this))) f_21345_.m_25352_(2, duty);
        // City, rift, Qingqiu and emergency goals, each gated to the NPCs it is for: a pending rift travel and the city's
        // evacuation, guard and civilian flight and the emergency retreat (priority 1, as the game tests name it) take the
        // body first; then corpse recovery and the wall breach; then combat flight and the city and Qingqiu home routines,
        // ahead of the stroll.
        com.teldavo.cultivation.entity.npc.ai.CultivatorFlightCombatGoal flightCombat = new com.teldavo.cultivation.entity.npc.ai.CultivatorFlightCombatGoal(this);
        for (net.minecraft.world.entity.ai.goal.Goal goal : List.of(new com.teldavo.cultivation.entity.npc.ai.RiftTravelGoal(this), new com.teldavo.cultivation.city.CityFleeGoal(this),
                new com.teldavo.cultivation.city.CityGuardGoal(this), new com.teldavo.cultivation.city.CityCivilianAvoidGoal(this),
                new com.teldavo.cultivation.entity.npc.ai.CultivatorEmergencyRetreatGoal(this))) f_21345_.m_25352_(1, goal);
        for (net.minecraft.world.entity.ai.goal.Goal goal : List.of(new com.teldavo.cultivation.entity.npc.ai.QingqiuRecoveryGoal(this),
                new com.teldavo.cultivation.entity.npc.ai.NpcObstacleBreachingGoal(this, flightCombat))) f_21345_.m_25352_(3, goal);
        for (net.minecraft.world.entity.ai.goal.Goal goal : List.of(flightCombat, new com.teldavo.cultivation.city.CityResidentGoal(this), new com.teldavo.cultivation.entity.npc.ai.QingqiuRoutineGoal(this))) f_21345_.m_25352_(4, goal);
        // Ground combat below the retreat: the ranged kite holds the body while it casts, then yields to melee.
        f_21345_.m_25352_(4, new com.teldavo.cultivation.entity.npc.ai.CultivatorRangedKitingGoal(this));
        f_21345_.m_25352_(5, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(this, 1.0D, true));
        f_21345_.m_25352_(5, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.6D) {
            @Override
            public boolean m_8036_() {
                return !isTradingFreeze() && !isNpcSoulState() && m_5448_() == null && super.m_8036_();
            }
        });
        f_21345_.m_25352_(6, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 8.0F));
        f_21345_.m_25352_(7, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
        f_21346_.m_25352_(1, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this) {
            @Override
            public boolean m_8036_() {
                return !isTradingFreeze() && !isAutomaticCombatTargetingDisabled()
                        && super.m_8036_() && canUseCombatTarget(f_26135_.m_21188_());
            }
        });
        f_21346_.m_25352_(2, new AutomaticTargetGoal());
    }

    // ---------------------------------------------------------------------------------------
    // Skin and gender
    // ---------------------------------------------------------------------------------------

    /** Whether the skin index belongs to the female pool of the skin sheet. */
    public static boolean isFemaleSkinVariant(int variant) {
        return NpcSkinPool.matches(variant, true);
    }

    /** Whether the skin index belongs to the male pool of the skin sheet. */
    public static boolean isMaleSkinVariant(int variant) {
        return NpcSkinPool.matches(variant, false);
    }

    /** Whether a skin index fits the gender (true female, false male). */
    public static boolean skinVariantMatchesGender(int variant, boolean female) {
        return female ? isFemaleSkinVariant(variant) : isMaleSkinVariant(variant);
    }

    public int getSkinVariant() {
        if (skinVariant < 0 || !skinVariantMatchesGender(skinVariant, !isGenderMale())) {
            skinVariant = NpcSkinPool.seeded(!isGenderMale(), m_20148_().getLeastSignificantBits(), false);
        }
        return skinVariant;
    }

    public boolean isGenderMale() {
        return gender != GENDER_FEMALE;
    }

    public int getGender() {
        return gender == 0 ? GENDER_MALE : gender;
    }

    public void setGender(int gender) {
        this.gender = gender == GENDER_FEMALE ? GENDER_FEMALE : GENDER_MALE;
        if (skinVariant >= 0 && !skinVariantMatchesGender(skinVariant, !isGenderMale())) {
            skinVariant = NpcSkinPool.normalize(skinVariant, !isGenderMale());
        }
    }

    /**
     * Presents a demon beast's human form through this entity: the beast's gender, and a skin
     * picked from that gender's pool by the seed (the beast's UUID bits), so the look stays the
     * same from frame to frame.
     */
    public void setMetamorphosisPresentation(boolean male, long seed) {
        this.gender = male ? GENDER_MALE : GENDER_FEMALE;
        this.skinVariant = NpcSkinPool.seeded(!male, seed, false);
    }

    /** Presents a demon beast's human form with its chosen skin, kept inside the gender's pool. */
    public void setMetamorphosisSkin(boolean male, int skin) {
        this.gender = male ? GENDER_MALE : GENDER_FEMALE;
        this.skinVariant = NpcSkinPool.normalize(skin, !male);
    }

    // ---------------------------------------------------------------------------------------
    // Name
    // ---------------------------------------------------------------------------------------

    /** The stored Chinese name; empty until one was rolled. */
    public String getCultivatorNameStorage() {
        return cultivatorNameStorage;
    }

    public void setCultivatorNameStorage(String name) {
        this.cultivatorNameStorage = name == null ? "" : name;
    }

    /** The NPC's name: its stored name token shown as text, or the entity's name before one was rolled. */
    public MutableComponent getCultivatorName() {
        String stored = getCultivatorNameStorage();
        return stored == null || stored.isEmpty()
                ? Component.m_237115_("entity.teldavo_cultivation.wandering_cultivator")
                : CultivatorNames.displayStored(stored);
    }

    /** Stores a rolled name (as its token) and its indices. */
    public void setCultivatorName(CultivatorNames.NameRef ref) {
        if (ref == null) return;
        CultivatorNames.NameRef safe = ref.normalized();
        this.cultivatorNameStorage = CultivatorNames.encode(safe);
        this.surnameIdx = safe.surnameIdx();
        this.givenIdx = safe.givenIdx();
        this.cultivatorNameFormat = CultivatorNames.FORMAT_GENDERED;
    }

    /** Stores a name given as text or as a name token (a v2 token also sets the indices). */
    public void setCultivatorName(String stored) {
        var parsed = CultivatorNames.parse(stored);
        if (parsed.isPresent()) {
            setCultivatorName(parsed.get());
        } else {
            this.cultivatorNameStorage = stored == null ? "" : stored;
        }
    }

    /**
     * finalizeSpawn: a fresh NPC rolls its gender (when unset) and its name (when none is stored).
     * The spawn tag may force the sub-stage ("forcedSubStageId") and the Difu reaper role
     * ("forcedDifuReaper"); a birth in the wild or from an egg rolls the realm the tag does not force.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData spawnData, @Nullable CompoundTag dataTag) {
        if (gender == 0) setGender(m_217043_().m_188499_() ? GENDER_MALE : GENDER_FEMALE);
        if (cultivatorNameStorage.isEmpty()) setCultivatorName(CultivatorNames.randomCandidate(m_217043_(), getGender()));
        if (dataTag != null && dataTag.m_128471_("forcedDifuReaper")) setDifuReaper(true);
        // A birth in the wild or from an egg that names no realm rolls its biography (NaturalCultivatorRolls: never a
        // mortal), taken below as the spawn tag's forced realm, sub-stage, layer and tribulations.
        if (rollsNaturalBiography(reason) && (dataTag == null || !dataTag.m_128441_("forcedRealmId"))) {
            dataTag = dataTag == null ? new CompoundTag() : dataTag.m_6426_();
            NaturalCultivatorRolls.roll(m_217043_()).writeSpawnTag(dataTag);
        }
        if (dataTag != null && dataTag.m_128441_("forcedRealmId")) setRealm(Realm.byId(dataTag.m_128461_("forcedRealmId")));
        if (dataTag != null && dataTag.m_128441_("forcedSubStageId")) {
            SubStage forced = SubStage.byId(dataTag.m_128461_("forcedSubStageId"));
            if (forced != null) setSubStage(forced);
            // At Qi Refining the forced sub-stage is born at its layer, as a player's (ProgressionState.legacyLayer).
            if (forced != null && realm == Realm.QI_REFINING) setQiLayer(com.teldavo.cultivation.cultivation.ProgressionState.legacyLayer(forced));
        }
        if (dataTag != null && dataTag.m_128441_("forcedQiLayer")) setQiLayer(dataTag.m_128451_("forcedQiLayer"));
        if (dataTag != null && dataTag.m_128441_("forcedLooseImmortalTribulations")) {
            setLooseImmortalTribulations(dataTag.m_128451_("forcedLooseImmortalTribulations"));
        }
        if (dataTag != null && dataTag.m_128441_("forcedRaceId")) {
            BeastLineage lineage = dataTag.m_128441_("forcedBloodlineId")
                    ? BeastLineage.byId(dataTag.m_128461_("forcedBloodlineId")) : bloodline;
            boolean human = dataTag.m_128441_("forcedHumanForm") ? dataTag.m_128471_("forcedHumanForm") : humanForm;
            setNpcRace(Race.fromId(dataTag.m_128461_("forcedRaceId")), lineage, human);
        } else if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION
                || dataTag != null && dataTag.m_128441_("raceSpawnSource")) {
            // A birth in the world that no tag forces draws its race from its source's pool (the tag's
            // raceSpawnSource, else a wild rogue), a bloodline race its lineage, and a demon its form by its UUID seed.
            com.teldavo.cultivation.cultivation.race.RaceDrawRules.Source source = com.teldavo.cultivation.cultivation.race
                    .RaceDrawRules.Source.fromId(dataTag == null ? null : dataTag.m_128461_("raceSpawnSource"));
            Race drawn = com.teldavo.cultivation.cultivation.race.RaceDrawRules.roll(source, m_217043_());
            setNpcRace(drawn, com.teldavo.cultivation.cultivation.race.RaceDrawRules.rollBloodline(drawn, m_217043_()),
                    drawn != Race.DEMON || com.teldavo.cultivation.cultivation.race.RaceDrawRules.demonBornInHumanForm(source,
                            m_20148_().getMostSignificantBits() ^ m_20148_().getLeastSignificantBits()));
        }
        // A Jiaoren born in the wild on dry land comes in its human body (its beast body is a water body).
        if ((reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) && race == Race.DEMON
                && bloodline == BeastLineage.JIAO_REN && !humanForm && !m_20069_()) {
            setNpcRace(race, bloodline, true);
        }
        // A birth in the wild is clamped to its world's natural ceiling (WorldRealmRules.natural: the Overworld's is
        // Soul Formation Early); a structure's forced realm is kept (chosen, as its game tests spawn them).
        if (reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION) {
            com.teldavo.cultivation.cultivation.world.WorldRealmRules.Profile birth = com.teldavo.cultivation.cultivation.world.WorldRealmRules
                    .natural(m_9236_().m_46472_(), realm, subStage, looseImmortalTribulations);
            setRealm(birth.realm());
            setSubStage(birth.stage());
            setLooseImmortalTribulations(birth.looseTribulations());
            // Its qi layer too: at most the anchor layer of the world's ceiling realm (WorldRealmRules.naturalQiLayer).
            setQiLayer(com.teldavo.cultivation.cultivation.world.WorldRealmRules.naturalQiLayer(m_9236_().m_46472_(), qiLayer));
        }
        // The realm grants its realm spells (Qi Flight from Nascent Soul on...) automatically, as
        // it does for players; a Difu reaper keeps Ghost Flight instead of the flight spells.
        // As for players, a demon's are its lineage's table (BeastKnowledgeRules).
        learnRealmSpells();
        if (NpcTalismanRules.isNaturalStockSpawnReason(reason)) seedNaturalKnowledgeAndStock();
        normalizeReaperFlightSpells();
        // A Difu reaper is born with its kit: the Soul Hook in hand, its tools and three non-sword attacks.
        if (difuReaper) {
            for (Spell spell : List.of(Spell.SOUL_HOOK, Spell.YIN_YANG_EYE, Spell.FIREBALL, Spell.ICE_LANCE, Spell.WIND_BLADE)) {
                learnSpell(spell);
            }
            if (m_21205_().m_41619_()) {
                m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                        new net.minecraft.world.item.ItemStack(com.teldavo.cultivation.registry.ModItems.SOUL_HOOK.get()));
            }
        }
        if (NpcEquipmentRules.isNaturalEquipmentSpawnReason(reason)) equipNaturalLoadout(reason);
        // Every new cultivator is born with a spirit root (the identity draw's); a rolled birth learns its techniques
        // and starts with a full pool.
        if (spiritRoot == null) setSpiritRoot(com.teldavo.cultivation.cultivation.draw.IdentityDrawSampler
                .randomSpiritRoot(new java.util.Random(m_217043_().m_188505_())));
        if (rollsNaturalBiography(reason) && techniqueIds.isEmpty()) learnNaturalTechniques();
        if (rollsNaturalBiography(reason)) currentQi = getMaxQi();
        if (favoriteItems.isEmpty()) rollFavoriteItems();
        return super.m_6518_(level, difficulty, reason, spawnData, dataTag);
    }

    /** The births that roll a cultivator's biography and techniques: in the wild (NATURAL, CHUNK_GENERATION) and from an egg. */
    private static boolean rollsNaturalBiography(@Nullable MobSpawnType reason) {
        return reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION || reason == MobSpawnType.SPAWN_EGG;
    }

    /**
     * A rolled birth's techniques: as many as its realm's slots (TechniqueLoadoutRules.humanCapacity), one of its
     * realm's technique tier (CultivationRandomPools.techniqueTierForRealm) first, then tier by tier downwards, each
     * tier's arts in random order; only arts of its own family (no universal or ghost art), complete and fit for its
     * spirit root. The loadout then equips them best first (reconcileTechniqueLoadout).
     */
    private void learnNaturalTechniques() {
        int capacity = com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules.humanCapacity(realm);
        com.teldavo.cultivation.cultivation.ItemTier top = com.teldavo.cultivation.util.CultivationRandomPools.techniqueTierForRealm(realm);
        for (int tier = top.ordinal(); tier >= 0 && techniqueIds.size() < capacity; tier--) {
            List<Technique> pool = new ArrayList<>(com.teldavo.cultivation.util.CultivationRandomPools.techniquesForTier(
                    com.teldavo.cultivation.cultivation.ItemTier.values()[tier], race, bloodline));
            pool.removeIf(art -> art == Technique.FRAGMENT || art.isUniversalDao() || art.isGhostOnly() || !ownsTechniqueFamily(art)
                    || !com.teldavo.cultivation.cultivation.SpiritRootBonusHelper.canLearnTechnique(realm, spiritRoot, physique, art));
            Collections.shuffle(pool, new java.util.Random(m_217043_().m_188505_()));
            for (Technique art : pool) {
                if (techniqueIds.size() >= capacity) break;
                techniqueIds.add(art.id());
            }
        }
        reconcileTechniqueLoadout();
    }

    /**
     * A natural birth's loadout: a high-realm wanderer may come in the Four Symbols uniform
     * (NpcSectLoadoutRules), then the natural equipment roll (NpcEquipmentRules) fills the empty
     * weapon, armor and accessory slots, each rolled tier one item of that tier's pool (CultivationRandomPools).
     */
    private void equipNaturalLoadout(MobSpawnType reason) {
        net.minecraft.util.RandomSource symbols = NpcSectLoadoutRules.fourSymbolsRandom(m_20148_(), realm);
        if (NpcSectLoadoutRules.rollsFourSymbolsWanderer(realm, reason, symbols)) {
            com.teldavo.cultivation.cultivation.ItemTier tier = NpcEquipmentRules.rollNaturalQualityTier(realm, symbols);
            for (net.minecraft.world.entity.EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
                if (m_6844_(slot).m_41619_()) m_8061_(slot, uniformPiece(com.teldavo.cultivation.cultivation.equipment.EquipmentSet.FOUR_SYMBOLS, tier, slot));
            }
        }
        net.minecraft.util.RandomSource random = NpcEquipmentRules.naturalSpawnRandom(m_20148_(), realm);
        NpcEquipmentRules.NaturalRoll roll = NpcEquipmentRules.rollNaturalEquipment(realm, random);
        if (m_21205_().m_41619_()) m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                naturalPiece(com.teldavo.cultivation.util.CultivationRandomPools.weaponsForTier(roll.weaponTier()), random));
        for (int i = 0; i < NpcEquipmentRules.armorOrder().size(); i++) {
            net.minecraft.world.entity.EquipmentSlot slot = NpcEquipmentRules.armorOrder().get(i);
            if (m_6844_(slot).m_41619_()) m_8061_(slot, naturalPiece(com.teldavo.cultivation.util.CultivationRandomPools.armorItemsForTier(roll.armorTier(i)).stream()
                    .filter(item -> item instanceof net.minecraft.world.item.ArmorItem armor && armor.m_40402_() == slot
                            && NpcSectLoadoutRules.isGenericNpcArmorCandidate(item)).toList(), random));
        }
        for (int i = 0; i < CULTIVATION_ACCESSORY_SLOTS; i++) {
            if (getCultivationAccessorySlot(i).m_41619_()) trySetCultivationEquipmentSlot(CULTIVATION_TREASURE_SLOTS + i,
                    naturalPiece(com.teldavo.cultivation.util.CultivationRandomPools.accessoryItemsForTier(roll.accessoryTier(i)), random));
        }
    }

    private static ItemStack naturalPiece(List<net.minecraft.world.item.Item> pool, net.minecraft.util.RandomSource random) {
        return pool.isEmpty() ? ItemStack.f_41583_ : new ItemStack(pool.get(random.m_188503_(pool.size())));
    }

    // ---------------------------------------------------------------------------------------
    // Qi and cultivation
    // ---------------------------------------------------------------------------------------

    public long getCurrentQi() {
        return Math.max(0L, Math.min(currentQi, getMaxQi()));
    }

    public long getMaxQi() {
        // A formal staff in a treasure slot widens the pool (MengPoStaffRules).
        double staff = com.teldavo.cultivation.cultivation.mengpo.MengPoStaffRules.qiMultiplier(this);
        return Math.max(0L, staff == 1.0D ? baseMaxQi() : Math.round(baseMaxQi() * staff));
    }

    /**
     * The qi pool before subclass adjustments: the realm's pool at the sub-stage, unless
     * setCombatQiForGameTest pinned it.
     */
    protected long baseMaxQi() {
        return combatQiPinned ? maxQi : Math.max(0L, realm.maxQi(subStage) + QingqiuNpcPower.qiBonus(this));
    }

    public long currentQi() {
        return getCurrentQi();
    }

    public long maxQi() {
        return getMaxQi();
    }

    /**
     * Takes qi for a cast or an upkeep. Fails (and takes nothing) when the pool holds less than
     * the amount; a non-positive amount always succeeds.
     */
    public boolean deductQi(long amount) {
        if (amount <= 0L) return true;
        long have = getCurrentQi();
        if (have < amount) return false;
        currentQi = have - amount;
        return true;
    }

    /** Adds qi, capped at the maximum; returns the amount actually added. */
    public long addQi(long amount) {
        if (amount <= 0L) return 0L;
        long have = getCurrentQi();
        long next = Math.min(getMaxQi(), have + amount);
        currentQi = next;
        return next - have;
    }

    public void setCurrentQi(long qi) {
        this.currentQi = Math.max(0L, Math.min(qi, getMaxQi()));
    }

    /** Sets the pool and the current qi together (current capped at the pool). */
    public void setCombatQiForGameTest(long current, long max) {
        this.combatQiPinned = true;
        this.maxQi = Math.max(0L, max);
        this.currentQi = Math.max(0L, Math.min(current, this.maxQi));
    }

    /** Clamps the current qi to the pool after the pool changed. */
    public void syncCombatQiNow() {
        this.currentQi = getCurrentQi();
    }

    public long getCultivationProgress() {
        return cultivationProgress;
    }

    public void setCultivationProgress(long progress) {
        this.cultivationProgress = Math.max(0L, Math.min(progress, getMaxCultivation()));
    }

    public long getMaxCultivation() {
        return maxCultivation;
    }

    public long currentCultivation() {
        return getCultivationProgress();
    }

    public long maxCultivation() {
        return getMaxCultivation();
    }

    public SubStage getSubStage() {
        return subStage;
    }

    public void setSubStage(SubStage stage) {
        this.subStage = stage == null ? SubStage.EARLY : stage;
        refreshRealmVitality();
    }

    private long qiLayer = 1L;

    /** The NPC's qi-refining layer (1 and up). */
    public long qiLayer() {
        return qiLayer;
    }

    public void setQiLayer(long layer) {
        this.qiLayer = Math.max(1L, layer);
        refreshRealmVitality();
    }

    public int getLooseImmortalTribulations() {
        return looseImmortalTribulations;
    }

    public void setLooseImmortalTribulations(int count) {
        this.looseImmortalTribulations = Math.max(0, count);
        refreshRealmVitality();
    }

    public boolean isNpcBreakingThrough() {
        return breakingThrough;
    }

    public void setNpcBreakingThrough(boolean breakingThrough) {
        this.breakingThrough = breakingThrough;
    }

    @Nullable
    public SpiritRoot getSpiritRoot() {
        return spiritRoot;
    }

    public void setSpiritRoot(@Nullable SpiritRoot root) {
        this.spiritRoot = root;
    }

    @Nullable
    public Physique getPhysique() {
        return physique;
    }

    public void setPhysique(@Nullable Physique physique) {
        this.physique = physique;
    }

    /** Health the NPC can reach; the entity's max health. */
    public float effectiveMaxHealth() {
        return m_21233_();
    }

    /** Max health of any living entity; 0 for none. */
    public static float effectiveMaxHealth(@Nullable LivingEntity entity) {
        if (entity == null) return 0.0F;
        if (entity instanceof WanderingCultivatorEntity npc) return npc.effectiveMaxHealth();
        return entity.m_21233_();
    }

    public int getBodyDefense() {
        return com.teldavo.cultivation.cultivation.BodyDefenseHelper.npcBodyDefense(getRealm(), getAggregatedTechniqueBonus().defense);
    }

    // ---------------------------------------------------------------------------------------
    // Spells and techniques
    // ---------------------------------------------------------------------------------------

    /** Ids of the spells the NPC knows, in learning order, with the faction art its path grants (FactionMembership). */
    public List<String> getSpellIds() {
        return Collections.unmodifiableList(com.teldavo.cultivation.cultivation.faction.FactionMembership.npcKnowledge(spellIds, this));
    }

    public boolean knowsSpell(Spell spell) {
        return spell != null && getSpellIds().contains(spell.id());
    }

    /** Adds a spell to the NPC's list; false when it was known. */
    public boolean learnSpell(Spell spell) {
        if (spell == null || spellIds.contains(spell.id())) return false;
        spellIds.add(spell.id());
        return true;
    }

    public void forceLearnSpellForGameTest(Spell spell) {
        learnSpell(spell);
    }

    public void forgetSpellForGameTest(Spell spell) {
        if (spell != null) spellIds.remove(spell.id());
    }

    public List<String> getTechniqueIds() {
        return Collections.unmodifiableList(techniqueIds);
    }

    /** The equipped techniques; when none were equipped explicitly, the first known one. */
    public List<String> getEquippedTechniqueIds() {
        if (!equippedTechniqueIds.isEmpty()) return Collections.unmodifiableList(equippedTechniqueIds);
        return techniqueIds.isEmpty() ? List.of() : List.of(techniqueIds.get(0));
    }

    /** The compatibility technique: the first known one of the highest tier (slot zero stays the main one). */
    public String getTechniqueId() {
        String best = techniqueIds.isEmpty() ? "" : techniqueIds.get(0);
        int bestTier = -1;
        for (String id : techniqueIds) {
            Technique technique = Technique.byId(id);
            if (technique != null && technique.tier().ordinal() > bestTier) {
                best = id;
                bestTier = technique.tier().ordinal();
            }
        }
        return best;
    }

    /** Replaces the known and equipped techniques with those of the given list that are of its own family. */
    public void setTechniqueLoadoutForGameTest(List<Technique> techniques) {
        techniqueIds.clear();
        equippedTechniqueIds.clear();
        for (Technique technique : techniques) {
            if (technique != null && ownsTechniqueFamily(technique) && !techniqueIds.contains(technique.id())) {
                techniqueIds.add(technique.id());
                equippedTechniqueIds.add(technique.id());
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Morality, favorability and hostility
    // ---------------------------------------------------------------------------------------

    /** A demon and a Difu reaper stand outside the moral paths: neutral (0), whatever was set or saved. */
    public int getMorality() {
        return race == Race.DEMON || difuReaper ? 0 : morality;
    }

    /** Sets morality clamped to its range; true when the value changed. */
    public boolean setMorality(int value) {
        int before = getMorality();
        morality = Math.max(MIN_MORALITY, Math.min(MAX_MORALITY, value));
        // Turning evil enters the truce at once: an unprovoked monster target is let go, both ways.
        if (m_5448_() instanceof net.minecraft.world.entity.monster.Monster monster && isUnderMonsterTruce(monster)) {
            m_6710_(null);
            com.teldavo.cultivation.event.MobTargetEvents.clearCultivatorTarget(monster, this);
        }
        // Leaving a path settles its penalties: spent killing karma, heartbane (FactionMembership.moralityChanged).
        if (m_9236_() != null && !m_9236_().f_46443_) com.teldavo.cultivation.cultivation.faction.FactionMembership.moralityChanged(this, before, getMorality());
        return getMorality() != before;
    }

    public int getFavorabilityToward(@Nullable Player player) {
        return getFavorabilityToward((LivingEntity) player);
    }

    /**
     * Favorability toward any living entity, kept by UUID; with none kept yet, the deterministic
     * per-pair start that the morality paths of both sides give (NpcFavorabilityHelper).
     */
    public int getFavorabilityToward(@Nullable LivingEntity entity) {
        if (entity == null) return 0;
        Integer kept = favorability.get(entity.m_20148_());
        return kept != null ? kept
                : com.teldavo.cultivation.cultivation.NpcFavorabilityHelper.defaultFavorability(this, entity);
    }

    public void setFavorabilityToward(@Nullable Player player, int value) {
        setFavorabilityToward((LivingEntity) player, value);
    }

    /** Favorability toward any living entity, kept by UUID and clamped. */
    public void setFavorabilityToward(@Nullable LivingEntity entity, int value) {
        if (entity == null) return;
        favorability.put(entity.m_20148_(), Math.max(MIN_FAVORABILITY, Math.min(MAX_FAVORABILITY, value)));
    }

    public int addFavorabilityToward(@Nullable LivingEntity entity, int delta) {
        if (entity == null) return 0;
        setFavorabilityToward(entity, getFavorabilityToward(entity) + delta);
        return getFavorabilityToward(entity);
    }

    /**
     * mobInteract: a cultivator hostile to the player refuses to talk and turns on it; a living, idle one opens its
     * menu (its trades and talk) to the player, as the beasts that trade through the same menu do, trades with that
     * player and sends the menu its full state.
     */
    @Override
    public net.minecraft.world.InteractionResult m_6071_(Player player, net.minecraft.world.InteractionHand hand) {
        if (!m_6084_() || isNpcSoulState()) return net.minecraft.world.InteractionResult.PASS;
        if (isPersonallyHostileTo(player)) {
            if (!m_9236_().f_46443_) m_6710_(player);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        if (m_5448_() != null) return net.minecraft.world.InteractionResult.PASS;
        if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            net.minecraftforge.network.NetworkHooks.openScreen(serverPlayer, new net.minecraft.world.SimpleMenuProvider(
                    (id, inventory, viewer) -> new com.teldavo.cultivation.inventory.WanderingCultivatorMenu(id, inventory, this), m_5446_()),
                    buf -> buf.m_130130_(m_19879_()));
            // The player trades with this NPC now: the menu gets its stock, offers and gift state.
            if (serverPlayer.f_36096_ instanceof com.teldavo.cultivation.inventory.WanderingCultivatorMenu menu
                    && menu.getTradingNpc() == this) {
                m_7189_(serverPlayer);
                com.teldavo.cultivation.network.ExecuteCultivatorTradeV2Packet.syncFullState(serverPlayer, menu, this);
            }
        }
        return net.minecraft.world.InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** A remembered threat, or one whose kept favorability fell below the hostility threshold (-10). */
    public boolean isPersonallyHostileTo(@Nullable LivingEntity target) {
        if (target == null) return false;
        if (personalHostility.contains(target.m_20148_())) return true;
        Integer kept = favorability.get(target.m_20148_());
        return kept != null && kept < com.teldavo.cultivation.cultivation.NpcFavorabilityHelper.PERSONAL_HOSTILITY_THRESHOLD;
    }

    /** Marks an attacker as a personal enemy of this NPC. */
    public void rememberCombatThreat(@Nullable LivingEntity threat) {
        if (threat == null || threat == this || !threat.m_6084_() || isSameSectAlly(threat)) return;
        personalHostility.add(threat.m_20148_());
        m_6703_(threat);
    }

    /**
     * hurt: the living attacker behind a hit that landed becomes the last attacker and a
     * remembered threat. A soul refuses the hits of the living (SoulStateHandler.canOrdinaryAffect).
     */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        net.minecraft.world.entity.Entity actor = com.teldavo.cultivation.event.SoulStateHandler.resolveDamageActor(source);
        if (soulState && actor != null && !com.teldavo.cultivation.event.SoulStateHandler.canOrdinaryAffect(actor, this)) return false;
        // A heart demon is hurt only by its trial's combatants (its participant, or a maid's helper);
        // a blow with no attacker behind it (the world's own harm) passes.
        LivingEntity trialActor = null;
        if (isHeartDemonTrial() && serverHeartDemonParticipant() != null && m_9236_() != null && !m_9236_().f_46443_
                && source != null && source.m_7639_() != null) {
            trialActor = com.teldavo.cultivation.compat.maid.HeartDemonParticipant.damageActor(source.m_7639_(), this);
            if (trialActor == null) return false;
        }
        boolean hurt = super.m_6469_(source, amount);
        // A helper's landed blow draws the demon onto the helper for a while.
        if (hurt && trialActor != null) com.teldavo.cultivation.compat.maid.HeartDemonParticipant.assistedHit(trialActor, this);
        // A landed hit breaks a charging channel off (the qi paid stays spent).
        if (hurt) combatChannel.interruptByDamage(this);
        // Outside harm breaks a breakthrough trial off (the progress stays); the trial's own lightning does not.
        if (hurt && breakingThrough && !npcOwnBreakthroughLightning) {
            breakingThrough = false;
            npcBreakthroughTicks = 0;
        }
        if (hurt && source != null && source.m_7639_() instanceof LivingEntity attacker && attacker != this) {
            m_6703_(attacker);
            rememberDamageThreat(attacker);
            // A landed hit on a Qingqiu settlement member is a verified attack on the settlement.
            com.teldavo.cultivation.event.QingqiuDefenseHandler.onVerifiedAttack(this, attacker);
            // A landed hit is a verified attack (SectCombatHandler): a sect member's loaded roster rallies against the
            // attacker, and a player loses standing with it (NpcFavorabilityHelper.applyAttackPenalty).
            com.teldavo.cultivation.event.SectCombatHandler.handleVerifiedNpcAttack(this, attacker, true);
        }
        return hurt;
    }

    /**
     * die: a heart demon beaten by its participant does not die; it enters DEFEAT at 1 health and
     * the participant's side is told (HeartDemonParticipant.defeated). In DEFEAT it stays at 1.
     */
    @Override
    public void m_6667_(net.minecraft.world.damagesource.DamageSource source) {
        if (m_9236_() != null && !m_9236_().f_46443_ && isHeartDemonTrial()) {
            LivingEntity participant = serverHeartDemonParticipant();
            if (heartDemonPhase() == HeartDemonPhase.DEFEAT) {
                m_21153_(1.0F);
                return;
            }
            if (participant != null && heartDemonPhase() == HeartDemonPhase.COMBAT
                    && com.teldavo.cultivation.compat.maid.HeartDemonParticipant.active(participant, this)) {
                m_21153_(1.0F);
                heartDemonPhaseStart = m_9236_().m_46467_();
                setHeartDemonPhase(HeartDemonPhase.DEFEAT);
                com.teldavo.cultivation.compat.maid.HeartDemonParticipant.defeated(participant, this);
                return;
            }
        }
        super.m_6667_(source);
    }

    /** The trial phase the last heart-demon step saw (server side), so each new phase is told once. */
    @Nullable private HeartDemonPhase heartDemonPhaseTold;

    /**
     * The heart demon's trial step: kept inside the participant's cell; with no authority of the
     * participant's trial over it, it fights no one; each new phase is told to the participant's side;
     * in combat it turns on its combat target (the participant, or a helper who just struck it); once
     * defeated the success is committed at DEFEAT age 64 and the trial finished from age 88.
     */
    private void tickHeartDemonTrial() {
        LivingEntity participant = serverHeartDemonParticipant();
        if (!isHeartDemonTrial() || participant == null) return;
        com.teldavo.cultivation.compat.maid.HeartDemonParticipant.boundary(participant, this);
        if (!com.teldavo.cultivation.compat.maid.HeartDemonParticipant.authority(participant, this)) {
            if (m_5448_() != null) m_6710_(null);
            return;
        }
        HeartDemonPhase phase = heartDemonPhase();
        if (phase != heartDemonPhaseTold) {
            heartDemonPhaseTold = phase;
            if (phase == HeartDemonPhase.COMBAT || phase == HeartDemonPhase.DEFEAT) {
                com.teldavo.cultivation.compat.maid.HeartDemonParticipant.message(participant, Component.m_237115_(
                        "hud.teldavo_cultivation.heart_demon.phase." + phase.name().toLowerCase(java.util.Locale.ROOT)), true);
            }
        }
        if (phase == HeartDemonPhase.COMBAT) {
            LivingEntity target = com.teldavo.cultivation.compat.maid.HeartDemonParticipant.combatTarget(this, participant);
            if (m_5448_() != target) m_6710_(target);
        }
        if (phase != HeartDemonPhase.DEFEAT) return;
        if (!heartDemonSuccessCommitted() && heartDemonPhaseAge() >= 64
                && com.teldavo.cultivation.compat.maid.HeartDemonParticipant.commit(participant, this)) {
            commitHeartDemonSuccess();
        }
        if (heartDemonSuccessCommitted() && heartDemonPhaseAge() >= 88) {
            com.teldavo.cultivation.compat.maid.HeartDemonParticipant.finish(participant, this);
        }
    }

    /** Remembers whoever hurt the NPC as a threat. */
    public void rememberDamageThreat(@Nullable LivingEntity attacker) {
        // An NPC that likes the attacker enough takes no offence at the hit.
        if (attacker != null && isPacifiedToward(attacker)) return;
        rememberCombatThreat(attacker);
        // A verified damage threat locks at once, walls or not (retaliation needs no sight),
        // and is leased as the last attacker.
        if (attacker != null && attacker.m_6084_() && !isTradingFreeze() && canUseCombatTarget(attacker)) {
            m_6703_(attacker);
            if (m_5448_() != attacker) {
                m_6710_(attacker);
            }
        }
    }

    /** Forgets the personal hostility toward a player; true when there was some. */
    public boolean clearHostilityTowardPlayer(UUID id) {
        return id != null && personalHostility.remove(id);
    }

    public boolean canUseCombatTarget(@Nullable LivingEntity target) {
        return target != null && target != this && target.m_6084_() && !target.m_213877_()
                && !isNpcSoulState() && target.m_9236_() == m_9236_()
                && !(target instanceof WanderingCultivatorEntity other && other.isNpcSoulState())
                && !isSameSectAlly(target) && !isUnderMonsterTruce(target) && !isPacifiedToward(target);
    }

    /**
     * A player the NPC likes at or above the pacifist threshold is no target, unless he made himself
     * its personal enemy or it was set on him (isOrderedDefenseTarget).
     */
    private boolean isPacifiedToward(LivingEntity target) {
        return target instanceof Player player && isFavorPacifiedToward(player) && !isOrderedDefenseTarget(player);
    }

    /** The foe its Qingqiu settlement's defense or its sect's treasury set it on. */
    private boolean isOrderedDefenseTarget(LivingEntity target) {
        return target.m_20148_().equals(qingqiuDefenseAttacker) || target.m_20148_().equals(treasuryTheftTarget)
                || m_9236_() instanceof net.minecraft.server.level.ServerLevel
                        && com.teldavo.cultivation.cultivation.siege.DemonSiegeDefense.isAssigned(this, target);
    }

    /**
     * The evil cultivators' truce with monsters (the other side of MobTargetEvents): an evil
     * cultivator leaves a Monster alone unless it hurt him or his sect has marked it an enemy.
     */
    private boolean isUnderMonsterTruce(LivingEntity target) {
        return target instanceof net.minecraft.world.entity.monster.Monster
                && com.teldavo.cultivation.cultivation.MoralityHelper.isEvil(getMorality()) && m_21188_() != target
                && !(hasSectMembership() && m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                        && com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).isEnemyOfSect(sectId, target));
    }

    /**
     * A sect-mate NPC, or a player ally on the sect roll unless the two are an opted-in
     * friendly-fire combat pair or a guard and the member it disciplines: never a target or a remembered threat.
     */
    private boolean isSameSectAlly(LivingEntity target) {
        return target instanceof WanderingCultivatorEntity peer && sameSect(peer)
                || target instanceof Player && m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                        && com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).sameSect(this, target)
                        && !com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).hasSameSectCombatPair(this, target)
                        && !com.teldavo.cultivation.cultivation.sect.SectGuardResponse274.disciplinePair(
                                com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level), this, target);
    }

    /** Attack authority: a usable target in real line of sight, with the NPC free to act. */
    public boolean canAttackCombatTarget(@Nullable LivingEntity target) {
        return canUseCombatTarget(target) && !isCombatActionSuppressedByControl() && !isTradingFreeze()
                && m_142582_(target);
    }

    /** Melee lands only on a target the NPC may attack (in sight, not held by a control effect). */
    @Override
    public boolean m_7327_(net.minecraft.world.entity.Entity target) {
        if (target instanceof LivingEntity living && !canAttackCombatTarget(living)) return false;
        return super.m_7327_(target);
    }

    public boolean canPursueCombatTarget(@Nullable LivingEntity target) {
        return canUseCombatTarget(target) && !siegeHomeRoutineSuppressed;
    }

    private boolean sameSect(WanderingCultivatorEntity other) {
        return hasSectMembership() && sectId.equals(other.getSectId());
    }

    public void disableAutomaticCombatTargetingForGameTest() {
        automaticCombatTargetingDisabled = true;
    }

    public boolean isAutomaticCombatTargetingDisabled() {
        return automaticCombatTargetingDisabled;
    }

    // ---------------------------------------------------------------------------------------
    // Sect membership
    // ---------------------------------------------------------------------------------------

    public String getSectId() {
        return sectId;
    }

    public String getSectName() {
        return sectName;
    }

    public boolean hasSectMembership() {
        return !sectId.isEmpty();
    }

    public SectRole getSectRole() {
        return hasSectMembership() ? sectRole : SectRole.NONE;
    }

    @Nullable
    public BlockPos getSectHome() {
        return sectHome;
    }

    @Nullable
    public BlockPos getSectCorePos() {
        return sectCorePos;
    }

    public boolean isSectGuard() {
        return sectGuard;
    }

    /**
     * Joins a sect. The three nullable middle arguments (hall, department, core position) may be
     * left out; guard marks a guard post at the home position.
     */
    public void assignSectMembership(String id, String name, SectRole role, @Nullable BlockPos home,
                                     @Nullable Object hall, @Nullable Object department,
                                     @Nullable BlockPos corePos, boolean guard) {
        setSectMembership(id, name, role, home, corePos, guard);
        // A member's morality is recalibrated into its sect's alignment (righteous when the sect has no saved record).
        if (!this.sectId.isEmpty() && m_9236_() instanceof net.minecraft.server.level.ServerLevel server) {
            com.teldavo.cultivation.cultivation.sect.SectAlignment alignment = com.teldavo.cultivation.cultivation.sect.SectSavedData.get(server)
                    .byId(this.sectId).map(record -> record.alignment).orElse(com.teldavo.cultivation.cultivation.sect.SectAlignment.RIGHTEOUS);
            if (!alignment.contains(getMorality())) setMorality(com.teldavo.cultivation.cultivation.MoralityHelper.randomSectNpcMorality(alignment, m_217043_()));
        }
    }

    private void setSectMembership(String id, String name, SectRole role, @Nullable BlockPos home,
                                   @Nullable BlockPos corePos, boolean guard) {
        this.sectId = id == null ? "" : id;
        this.sectName = name == null ? "" : name;
        this.sectRole = role == null ? SectRole.NONE : role;
        this.sectHome = home == null ? null : home.m_7949_();
        this.sectCorePos = corePos == null ? null : corePos.m_7949_();
        this.sectGuard = guard;
    }

    /** Sets the membership as given (the morality is left as it is). */
    public void assignSectMembershipForGameTest(String id, String name, SectRole role, @Nullable BlockPos home) {
        setSectMembership(id, name, role, home, null, false);
    }

    public void clearSectMembership() {
        assignSectMembership("", "", SectRole.NONE, null, null, null, null, false);
    }

    public Component getSectNameComponent() {
        return hasSectMembership() ? Component.m_237113_(sectName) : Component.m_237119_();
    }

    public Component getSectIdentityComponent() {
        return hasSectMembership() ? getSectRole().displayName() : Component.m_237119_();
    }

    public boolean isOnSectJourney() {
        return onSectJourney;
    }

    public void setOnSectJourney(boolean journey) {
        this.onSectJourney = journey;
    }

    /** The NPC keeps to the ground for a walked route (flight is dropped); false while time stasis holds its body. */
    public boolean enforceSectJourneyGroundMovement() {
        if (com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(this)) return false;
        swordFlightActive = false;
        return true;
    }

    public boolean isSectPerformanceActive() {
        return sectPerformanceActive;
    }

    public void setSectPerformanceActive(boolean active) {
        this.sectPerformanceActive = active;
    }

    public boolean isSiegeHomeRoutineSuppressed() {
        // A demon army's fighter (and a spent campaign's leader) leaves its home routine (DemonSiegeArmy),
        // and a fighter the siege released as a settled wanderer never takes it up again; a defender of a
        // besieged sect leaves it for the battlefield (DemonSiegeDefense).
        return siegeHomeRoutineSuppressed || getPersistentData().m_128471_("DemonSiegeSettledWanderer")
                || m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                && com.teldavo.cultivation.cultivation.siege.DemonSiegeArmy.suppressesHomeRoutine(level.m_7654_(), m_20148_())
                || com.teldavo.cultivation.cultivation.siege.DemonSiegeDefense.campaign(this) != null;
    }

    public void setSiegeHomeRoutineSuppressed(boolean suppressed) {
        this.siegeHomeRoutineSuppressed = suppressed;
    }

    /** The sect overhead line shown (0 for none); it, its window's start and its duration are saved in "npcExtra". */
    public int getSectOverheadBubbleLineId() {
        return extra.m_128451_("SectBubbleLine");
    }

    public void setSectOverheadBubbleLineId(int id) {
        extra.m_128405_("SectBubbleLine", id);
    }

    /** The game time the overhead line's window started at. */
    public long getSectOverheadBubbleStart() {
        return extraLong("SectBubbleStart", 0L);
    }

    /** The overhead line's window length in ticks (0 before the first). */
    public int getSectOverheadBubbleDuration() {
        return extra.m_128451_("SectBubbleDuration");
    }

    // ---------------------------------------------------------------------------------------
    // Soul state, heart demon, Difu reaper
    // ---------------------------------------------------------------------------------------

    public boolean isNpcSoulState() {
        return soulState;
    }

    /**
     * Leaves the body behind as a soul: the soul walks on (with at least one point of health, as the
     * body's death left none), qi flight ends and the soul is tracked while loaded.
     */
    public void enterNpcSoulState() {
        if (soulState) return;
        soulState = true;
        if (m_21223_() < 1.0F) m_21153_(1.0F);
        swordFlightActive = false;
        combatChanneling = false;
        m_6710_(null);
        trackNpcSoulIfApplicable(this);
        // Becoming a soul ends the member's journey as its actor's death (SectSavedData.markJourneyActorDead).
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).markJourneyActorDead(level, m_20148_(), level.m_46467_());
        }
    }

    /** Tracks the NPC's soul while it is in soul state and alive in the world. */
    public static void trackNpcSoulIfApplicable(@Nullable WanderingCultivatorEntity npc) {
        if (npc == null) return;
        if (npc.isNpcSoulState() && !npc.m_213877_()) {
            synchronized (LOADED_NPC_SOULS) {
                LOADED_NPC_SOULS.put(npc.m_20148_(), npc);
            }
        } else {
            untrackNpcSoul(npc);
        }
    }

    public static void untrackNpcSoul(@Nullable WanderingCultivatorEntity npc) {
        if (npc == null) return;
        synchronized (LOADED_NPC_SOULS) {
            LOADED_NPC_SOULS.remove(npc.m_20148_(), npc);
        }
    }

    /** A soul joining a level is tracked again. */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        if (!cultivationLoadoutRecovery.isEmpty() && m_9236_() != null && !m_9236_().f_46443_) {
            // Admitted recovery goes where the NPC puts such items itself: a single accessory into a free accessory
            // slot (NpcEquipmentRules.isAutoEquipCandidate), the rest into its trade inventory, what does not fit
            // dropped where it stands.
            List<ItemStack> recovered = new ArrayList<>(cultivationLoadoutRecovery);
            cultivationLoadoutRecovery.clear();
            for (ItemStack stack : recovered) {
                int free = -1;
                for (int i = 0; i < CULTIVATION_ACCESSORY_SLOTS && free < 0; i++) {
                    if (cultivationEquipment[CULTIVATION_TREASURE_SLOTS + i].m_41619_()) free = i;
                }
                if (free >= 0 && NpcEquipmentRules.isAutoEquipCandidate(stack)
                        && com.teldavo.cultivation.inventory.TreasureItemPredicate.isAccessory(stack)) {
                    cultivationEquipment[CULTIVATION_TREASURE_SLOTS + free] = stack;
                    continue;
                }
                ItemStack rest = inventory.m_19173_(stack);
                if (!rest.m_41619_()) m_19983_(rest);
            }
        }
        if (relaunchDeadlinePendingAdmission && m_9236_() != null && !m_9236_().f_46443_) {
            relaunchDeadlinePendingAdmission = false;
            npcCombatFlightRelaunchReadyGameTime = m_9236_().m_46467_() + Math.max(1, npcCombatFlightRelaunchRetryTicks);
        }
        // Admission reserves its name, as the name data's scan of the NPCs already loaded does.
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel server) {
            com.teldavo.cultivation.cultivation.sect.CultivatorNameSavedData.get(server).reserveExistingNpcName(this);
        }
        trackNpcSoulIfApplicable(this);
    }

    /** A body leaving its level stops being tracked as a loaded soul. */
    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        untrackNpcSoul(this);
    }

    /** The souls tracked now (a copy). */
    public static Collection<WanderingCultivatorEntity> loadedNpcSouls() {
        synchronized (LOADED_NPC_SOULS) {
            return List.copyOf(LOADED_NPC_SOULS.values());
        }
    }

    public static void clearNpcSoulRegistry() {
        synchronized (LOADED_NPC_SOULS) {
            LOADED_NPC_SOULS.clear();
        }
    }

    public boolean isHeartDemonTrial() {
        return heartDemonTrial;
    }

    public HeartDemonPhase heartDemonPhase() {
        // The countdown ends by itself once its seconds have passed; the fight then begins.
        if (heartDemonTrial && heartDemonPhase == HeartDemonPhase.COUNTDOWN
                && heartDemonPhaseAge() >= heartDemonCountdownSeconds * 20) {
            heartDemonPhaseStart = m_9236_() == null ? 0L : m_9236_().m_46467_();
            heartDemonPhase = HeartDemonPhase.COMBAT;
        }
        return heartDemonTrial ? heartDemonPhase : HeartDemonPhase.NONE;
    }

    /** Marks the NPC as a heart demon in the given phase (NONE ends the trial). */
    public void setHeartDemonPhase(HeartDemonPhase phase) {
        this.heartDemonPhase = phase == null ? HeartDemonPhase.NONE : phase;
        this.heartDemonTrial = this.heartDemonPhase != HeartDemonPhase.NONE;
    }

    public boolean isDifuReaper() {
        return difuReaper;
    }

    public void setDifuReaper(boolean reaper) {
        this.difuReaper = reaper;
        normalizeReaperFlightSpells();
    }

    // ---------------------------------------------------------------------------------------
    // Combat and activity flags
    // ---------------------------------------------------------------------------------------

    public boolean isTradingFreeze() {
        return tradingFreeze;
    }

    public void setTradingFreeze(boolean freeze) {
        this.tradingFreeze = freeze;
    }

    /** Held by a control now (a palm thunder stun, a frozen meridian, a water prison, a spirit lock...): it acts again once freed. */
    public boolean isCombatActionSuppressedByControl() {
        return NpcSpellCaster.siegeControlled(this);
    }

    public boolean isNpcCombatChanneling() {
        return combatChanneling;
    }

    public void setNpcCombatChanneling(boolean channeling) {
        this.combatChanneling = channeling;
    }

    public boolean isNpcSwordFlightActive() {
        return swordFlightActive;
    }

    public void setNpcSwordFlightActive(boolean active) {
        this.swordFlightActive = active && !soulState;
    }

    /** Flight needs a known flight spell. */
    public boolean canFly() {
        // A revealed beast body cannot use the human flight arts it learned.
        return !isNpcSoulState() && !isBeastFormCombat() && ((knowsSpell(Spell.QI_FLIGHT) && Spell.canCastAtRealm(Spell.QI_FLIGHT, realm)) || knowsSpell(Spell.SWORD_FLIGHT)
                || (difuReaper && knowsSpell(Spell.GHOST_FLIGHT)));
    }

    public boolean canUseCombatFlight() {
        return canFly() && !isOnSectJourney();
    }

    public boolean isEmergencyCombatStateActive() {
        return m_9236_() != null && m_9236_().m_46467_() < emergencyCombatUntil;
    }

    /** Keeps the emergency combat state on for the given number of ticks. */
    public void beginEmergencyCombatState(long ticks) {
        if (m_9236_() != null) emergencyCombatUntil = m_9236_().m_46467_() + Math.max(0L, ticks);
    }

    /** A demon that shows its lineage's beast body (not its human form) fights as that beast. */
    public boolean isBeastFormCombat() {
        return race == Race.DEMON && !humanForm() && bloodline() != null;
    }

    public boolean isManufacturedSummon() {
        return false;
    }

    public boolean isAwaitingDeathReceiptReconcile() {
        return awaitingDeathReceiptReconcile;
    }

    public void setAwaitingDeathReceiptReconcile(boolean awaiting) {
        this.awaitingDeathReceiptReconcile = awaiting;
    }

    /** Whether the NPC was asked to walk a ground route this tick. */
    protected boolean hasGroundRouteRequestThisTick() {
        return false;
    }

    protected boolean retainsTargetInVoidEscape() {
        return false;
    }

    /** Direction of a void escape: straight away from the threat, level; the look direction without one. */
    protected Vec3 voidEscapeDirectionAwayFrom(@Nullable LivingEntity threat) {
        if (threat == null) return m_20154_();
        Vec3 away = m_20182_().m_82546_(threat.m_20182_());
        Vec3 flat = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        return flat.m_82556_() < 1.0E-6D ? m_20154_() : flat.m_82541_();
    }

    protected boolean shouldFinishNpcVoidEscape() {
        return true;
    }

    /** Whether the NPC sits on a retreat cushion. */
    public boolean onRetreatCushion() {
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Inventory and equipment
    // ---------------------------------------------------------------------------------------

    /** getInventory: the NPC's own items (stock and loot). */
    public SimpleContainer m_35311_() {
        return inventory;
    }

    public ItemStack getCultivationEquipmentSlot(int slot) {
        return slot < 0 || slot >= CULTIVATION_EQUIPMENT_SLOTS ? ItemStack.f_41583_ : cultivationEquipment[slot];
    }

    public ItemStack getCultivationAccessorySlot(int slot) {
        return slot < 0 || slot >= CULTIVATION_ACCESSORY_SLOTS ? ItemStack.f_41583_ : cultivationEquipment[CULTIVATION_TREASURE_SLOTS + slot];
    }

    public ItemStack getCultivationTreasureSlot(int slot) {
        return slot < 0 || slot >= CULTIVATION_TREASURE_SLOTS
                ? ItemStack.f_41583_ : cultivationEquipment[slot];
    }

    /** Puts a copy of the stack in an equipment slot (empty clears it); false for a slot out of range. */
    public boolean trySetCultivationEquipmentSlot(int slot, ItemStack stack) {
        if (slot < 0 || slot >= CULTIVATION_EQUIPMENT_SLOTS) return false;
        cultivationEquipment[slot] = stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
        return true;
    }

    /** Copies of the items the NPC owns now (inventory, equipment and worn items), for a death receipt. */
    public List<ItemStack> currentDeathOwnershipSnapshot() {
        List<ItemStack> out = new ArrayList<>();
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            if (!m_6844_(slot).m_41619_()) out.add(m_6844_(slot).m_41777_());
        }
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_()) out.add(stack.m_41777_());
        }
        for (ItemStack stack : cultivationEquipment) {
            if (!stack.m_41619_()) out.add(stack.m_41777_());
        }
        for (ItemStack stack : cultivationLoadoutRecovery) {
            if (!stack.m_41619_()) out.add(stack.m_41777_());
        }
        return out;
    }

    /** The NPC's Tianji (fate) record, kept in its saved data. */
    public CompoundTag tianjiState() {
        return tianjiState;
    }

    // ---------------------------------------------------------------------------------------
    // Game-test helpers
    // ---------------------------------------------------------------------------------------

    /** Marks a test NPC as throwaway: it is not saved with the level and never despawns on its own. */
    public void makeEphemeralForGameTest() {
        ephemeralForGameTest = true;
    }

    public boolean isEphemeralForGameTest() {
        return ephemeralForGameTest;
    }

    // ---------------------------------------------------------------------------------------
    // Combat memory, emergency retreat and self-destruct, channels
    // ---------------------------------------------------------------------------------------

    /** How many successful combat casts the variety memory keeps. */
    public static final int COMBAT_SPELL_MEMORY = 3;

    private final java.util.ArrayDeque<String> recentCombatSpells = new java.util.ArrayDeque<>();
    private boolean emergencyRetreating;
    private boolean emergencySelfDestructCharging;
    @Nullable private UUID emergencySelfDestructTarget;
    @Nullable private Spell npcCombatChannelSpell;
    @Nullable private UUID npcCombatChannelTarget;
    @Nullable private UUID pendingNpcDeathReceiptId;
    private boolean transferredDeathLootToCorpse;
    private boolean meditatingOnCushion;
    private boolean workRestPose;
    private boolean rogueHermit;
    private long hermitCaveKey;
    @Nullable private BlockPos hermitHomeCenter;
    @Nullable private UUID heartDemonOwnerUuid;
    private long heartDemonPhaseStart;
    private int heartDemonCountdownSeconds;
    private boolean floatingSectActivity;
    private boolean companionFlight;
    private long qiAbsorptionRemainderUnits;
    private final int[] zhenyuanAttrs = new int[5];
    private int surnameIdx;
    private int givenIdx;
    private int cultivatorNameFormat;

    /** Remembers a combat spell that went off, for the variety rule (oldest forgotten first). */
    public void recordSuccessfulCombatSpell(@Nullable Spell spell) {
        if (spell == null) return;
        recentCombatSpells.addLast(spell.id());
        while (recentCombatSpells.size() > COMBAT_SPELL_MEMORY) recentCombatSpells.removeFirst();
    }

    /** How often the spell went off among the last remembered successful combat casts (0 = fresh). */
    public int successfulCombatSpellRepeatPenalty(@Nullable Spell spell) {
        if (spell == null) return 0;
        int count = 0;
        for (String id : recentCombatSpells) if (id.equals(spell.id())) count++;
        return count;
    }

    /** Drops the combat target when it can no longer be used; true when the target was cleared. */
    public boolean clearCombatTargetIfUnusable(@Nullable LivingEntity target) {
        if (target == null || canUseCombatTarget(target)) return false;
        if (m_5448_() == target) m_6710_(null);
        return true;
    }

    /**
     * Whether the NPC notices the target: line of sight in the same level; from Qi Refining on, the
     * NPC also tracks a target through walls while it stays within its realm's pursuit range.
     */
    public boolean canSenseCombatTarget(@Nullable LivingEntity target) {
        if (target == null || target.m_9236_() != m_9236_()) return false;
        if (m_142582_(target)) return true;
        return getRealm() != null && getRealm().ordinal() >= Realm.QI_REFINING.ordinal()
                && isWithinCombatPursuitRange(target);
    }

    /** Whether the current combat target is a player. */
    public boolean isHostileToPlayer() {
        return m_5448_() instanceof Player;
    }

    /** Adds to morality (clamped); true when it changed. */
    public boolean addMorality(int delta) {
        return setMorality(getMorality() + delta);
    }

    /** Adds to the favorability toward the player (clamped); returns the new value. */
    public int addFavorabilityToward(@Nullable Player player, int delta) {
        if (player == null) return 0;
        setFavorabilityToward(player, getFavorabilityToward(player) + delta);
        return getFavorabilityToward(player);
    }

    /**
     * Retreat from a living threat when the NPC's qi or health is nearly spent
     * (isCombatResourceDepletedForEmergency) and it carries no recovery supply: a qi recovery pill
     * (a plain PillItem) or a rejuvenation pill (the first retreat priority).
     */
    public boolean shouldEmergencyRetreatFrom(@Nullable LivingEntity threat) {
        if (threat == null || !threat.m_6084_() || isNpcSoulState()) return false;
        if (!isCombatResourceDepletedForEmergency()) return false;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            net.minecraft.world.item.Item item = inventory.m_8020_(i).m_41720_();
            if (item != null && (item instanceof com.teldavo.cultivation.item.RejuvenationPillItem
                    || item.getClass() == com.teldavo.cultivation.item.PillItem.class)) return false;
        }
        return true;
    }

    public void beginEmergencyRetreat() {
        emergencyRetreating = true;
    }

    public void endEmergencyRetreat() {
        emergencyRetreating = false;
    }

    public boolean isEmergencyRetreating() {
        return emergencyRetreating;
    }

    /** Starts charging a self-destruct at the target in the charge channel; false when already charging, no target or refused. */
    public boolean beginEmergencySelfDestruct(@Nullable LivingEntity target) {
        if (target == null || emergencySelfDestructCharging || isNpcSoulState()
                || !combatChannel.beginEmergencySelfDestruct(this, target)) return false;
        emergencySelfDestructCharging = true;
        emergencySelfDestructTarget = target.m_20148_();
        return true;
    }

    public boolean isEmergencySelfDestructCharging() {
        return emergencySelfDestructCharging;
    }

    /** Starts a channelled combat spell at the target in the NPC's charge channel; false while another channel runs or it refuses. */
    public boolean beginNpcCombatChannel(@Nullable Spell spell, @Nullable LivingEntity target) {
        if (spell == null || npcCombatChannelSpell != null || isNpcSoulState() || !combatChannel.begin(this, spell, target)) return false;
        npcCombatChannelTarget = target == null ? null : target.m_20148_();
        return true;
    }

    @Nullable
    public Spell getNpcCombatChannelSpell() {
        return npcCombatChannelSpell;
    }

    /** Ends the running combat channel, if any. */
    public void cancelNpcCombatChannel() {
        combatChannel.cancel(this, null);
        npcCombatChannelSpell = null;
        // The self-destruct charge ends with its channel (gone off or interrupted).
        emergencySelfDestructCharging = false;
        emergencySelfDestructTarget = null;
        npcCombatChannelTarget = null;
        combatChanneling = false;
    }

    @Nullable
    public UUID getPendingNpcDeathReceiptId() {
        return pendingNpcDeathReceiptId;
    }

    public void attachPendingDeathReceipt(@Nullable UUID receiptId) {
        this.pendingNpcDeathReceiptId = receiptId;
        this.awaitingDeathReceiptReconcile = receiptId != null;
    }

    public boolean hasTransferredDeathLootToCorpse() {
        return transferredDeathLootToCorpse;
    }

    /** Whether it meditates: seated on a cushion (riding its seat) or put in the pose. */
    public boolean isMeditatingOnCushion() {
        return meditatingOnCushion || m_20202_() instanceof com.teldavo.cultivation.entity.SeatEntity;
    }

    public void setMeditatingOnCushion(boolean meditating) {
        this.meditatingOnCushion = meditating;
    }

    /** Ends a work-rest pose; true when the NPC was resting. */
    public boolean endWorkRestPose() {
        boolean was = workRestPose;
        workRestPose = false;
        workRestPlace = null;
        return was;
    }

    public boolean isRogueHermit() {
        return rogueHermit;
    }

    public long hermitCaveKey() {
        return hermitCaveKey;
    }

    @Nullable
    public BlockPos hermitHomeCenter() {
        return hermitHomeCenter;
    }

    /** Makes the NPC the hermit of a rogue cave. */
    public void configureRogueHermit(long caveKey, @Nullable BlockPos home) {
        this.rogueHermit = true;
        this.hermitCaveKey = caveKey;
        this.hermitHomeCenter = home == null ? null : home.m_7949_();
    }

    @Nullable
    public UUID heartDemonOwnerUuid() {
        return heartDemonOwnerUuid;
    }

    public boolean isHeartDemonOwnedBy(@Nullable LivingEntity owner) {
        return owner != null && isHeartDemonTrial() && owner.m_20148_().equals(heartDemonOwnerUuid);
    }

    /** Ticks since the heart-demon phase began. */
    public int heartDemonPhaseAge() {
        return m_9236_() == null ? 0 : (int) Math.max(0L, m_9236_().m_46467_() - heartDemonPhaseStart);
    }

    /** The countdown seconds: those left while the countdown runs, else the whole countdown. */
    public int heartDemonCountdownSeconds() {
        if (heartDemonTrial && heartDemonPhase == HeartDemonPhase.COUNTDOWN) {
            return Math.max(0, heartDemonCountdownSeconds - heartDemonPhaseAge() / 20);
        }
        return heartDemonCountdownSeconds;
    }

    /** Makes the NPC the heart demon of the owner's trial, in its combat phase. */
    public void configureHeartDemonTrial(@Nullable UUID owner, int countdownSeconds) {
        this.heartDemonOwnerUuid = owner;
        this.heartDemonCountdownSeconds = Math.max(0, countdownSeconds);
        this.heartDemonPhaseStart = m_9236_() == null ? 0L : m_9236_().m_46467_();
        setHeartDemonPhase(this.heartDemonCountdownSeconds > 0 ? HeartDemonPhase.COUNTDOWN : HeartDemonPhase.COMBAT);
    }

    public void setFloatingSectActivity(boolean active) {
        this.floatingSectActivity = active;
    }

    public boolean isFloatingSectActivity() {
        return floatingSectActivity;
    }

    /** Lands the NPC from a floating-sect flight: flight ends, gravity returns. */
    public void groundFloatingSectFlight() {
        swordFlightActive = false;
        m_20242_(false);
    }

    /** Keeps a companion flight going; false when the NPC cannot fly any more. */
    public boolean maintainCompanionFlight() {
        if (!companionFlight) return false;
        if (!canFly()) {
            stopCompanionFlight();
            return false;
        }
        return true;
    }

    public void startCompanionFlight() {
        companionFlight = canFly();
    }

    public void stopCompanionFlight() {
        companionFlight = false;
        m_20242_(false);
    }

    public long getQiAbsorptionRemainderUnits() {
        return qiAbsorptionRemainderUnits;
    }

    public void setQiAbsorptionRemainderUnits(long units) {
        this.qiAbsorptionRemainderUnits = Math.max(0L, units);
    }

    /** The five zhenyuan attribute points (a copy). */
    public int[] getZhenyuanAttrs() {
        return zhenyuanAttrs.clone();
    }

    public int[] getEffectiveZhenyuanAttrs() {
        return bloodlineAdjustedAttrs(getZhenyuanAttrs());
    }

    public int getSurnameIdx() {
        return surnameIdx;
    }

    public int getGivenIdx() {
        return givenIdx;
    }

    public int getCultivatorNameFormat() {
        return cultivatorNameFormat;
    }

    /** Learns a spell given as a sect reward; false when already known. */
    public boolean learnSectRewardSpell(@Nullable Spell spell) {
        // A spell reward keeps its realm tier: one the NPC's realm cannot cast yet (an Immortal
        // spell before Mahayana) is refused. Technique rewards have no such gate.
        if (spell == null || !Spell.canCastAtRealm(spell, getRealm())) return false;
        return learnSpell(spell);
    }

    /** Learns and equips a technique given as a sect reward; false when already known. */
    public boolean learnSectRewardTechnique(@Nullable Technique technique) {
        if (technique == null || techniqueIds.contains(technique.id())) return false;
        techniqueIds.add(technique.id());
        equippedTechniqueIds.add(technique.id());
        // The natal sword art teaches the sword moves of the NPC's natal tier (NatalSwordNpcRules).
        if (technique == Technique.NATAL_SWORD_ART) {
            com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules.grantedSpells(this).forEach(this::learnSpell);
        }
        return true;
    }

    /** The equipped techniques by id. */
    public List<String> getEquippedTechniqueSlots() {
        return getEquippedTechniqueIds();
    }

    /** The equipped techniques that exist. */
    public List<Technique> activeTechniques() {
        List<Technique> out = new ArrayList<>();
        for (String id : getEquippedTechniqueIds()) {
            Technique technique = Technique.byId(id);
            if (technique != null) out.add(technique);
        }
        return out;
    }

    @Nullable
    public Technique getMainTechnique() {
        List<Technique> active = activeTechniques();
        return active.isEmpty() ? null : active.get(0);
    }

    /** The combined bonus of the equipped techniques, slot zero as the main (as the player's). */
    public Technique.Bonus getAggregatedTechniqueBonus() {
        return com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules.aggregate(activeTechniques(), getMainTechnique());
    }

    @Nullable private Player tradingPlayer;

    /** getTradingPlayer: the player in the trade screen with this NPC, or null */
    @Nullable
    public Player m_7962_() {
        return tradingPlayer;
    }

    /** setTradingPlayer */
    public void m_7189_(@Nullable Player player) {
        this.tradingPlayer = player;
    }

    // ---------------------------------------------------------------------------------------
    // City residence and level membership
    // ---------------------------------------------------------------------------------------

    private com.teldavo.cultivation.city.CityRole cityRole = com.teldavo.cultivation.city.CityRole.NONE;
    private String cityNameToken = "";
    private boolean authorizedDimensionTransferAdmission;

    /** The NPC's occupation in a mortal city (NONE outside cities). */
    public com.teldavo.cultivation.city.CityRole cityRole() {
        return cityRole;
    }

    public void setCityRole(@Nullable com.teldavo.cultivation.city.CityRole role) {
        this.cityRole = role == null ? com.teldavo.cultivation.city.CityRole.NONE : role;
    }

    /** The name token of the city the NPC lives in; empty outside cities. */
    public String cityNameToken() {
        return cityNameToken;
    }

    public void setCityNameToken(@Nullable String token) {
        this.cityNameToken = token == null ? "" : token;
    }

    /** Whether the level holds this entity in its entity storage. */
    public boolean hasLevelCallbackAttached() {
        return m_9236_() != null && m_9236_().entities().contains(this);
    }

    /** Whether this body was let in by an authorized dimension transfer (a sect journey recovery). */
    public boolean hasAuthorizedDimensionTransferAdmission() {
        return authorizedDimensionTransferAdmission;
    }

    public void setAuthorizedDimensionTransferAdmission(boolean authorized) {
        this.authorizedDimensionTransferAdmission = authorized;
    }

    // ---------------------------------------------------------------------------------------
    // Qingqiu role, Wu bloodline, channel progress, death loot
    // ---------------------------------------------------------------------------------------

    private QingqiuRole qingqiuRole = QingqiuRole.NONE;
    private com.teldavo.cultivation.cultivation.race.WuBloodline wuBloodline =
            com.teldavo.cultivation.cultivation.race.WuBloodline.COMMON;
    private int npcCombatChannelProgress;

    public QingqiuRole getQingqiuRole() {
        return qingqiuRole;
    }

    public void setQingqiuRole(@Nullable QingqiuRole role) {
        this.qingqiuRole = role == null ? QingqiuRole.NONE : role;
    }

    public com.teldavo.cultivation.cultivation.race.WuBloodline getWuBloodline() {
        return wuBloodline;
    }

    public void setWuBloodline(@Nullable com.teldavo.cultivation.cultivation.race.WuBloodline bloodline) {
        this.wuBloodline = bloodline == null ? com.teldavo.cultivation.cultivation.race.WuBloodline.COMMON : bloodline;
    }

    /**
     * Mirrors the channel for watchers: the spell being channelled (null ends the channel) and its
     * progress in permille (0..1000).
     */
    public void syncNpcCombatChannel(@Nullable Spell spell, int progressPermille) {
        if (spell == null) {
            cancelNpcCombatChannel();
            npcCombatChannelProgress = 0;
            return;
        }
        npcCombatChannelSpell = spell;
        combatChanneling = true;
        npcCombatChannelProgress = Math.max(0, Math.min(1000, progressPermille));
    }

    public int getNpcCombatChannelProgressPermille() {
        return npcCombatChannelSpell == null ? 0 : npcCombatChannelProgress;
    }

    /** Copies of the NPC's own items (sampled and ordinary worn gear, its inventory) that would drop as loot now. */
    public List<ItemStack> currentDeathLootSnapshot() {
        List<ItemStack> out = new ArrayList<>(currentDeathEquipmentLootSnapshot());
        // Ordinary worn items (neither rolled gear nor excluded) go with the body for certain; the stone being eaten is counted below.
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            ItemStack worn = m_6844_(slot);
            if (slot == net.minecraft.world.entity.EquipmentSlot.OFFHAND && inProgressConsumableFromInventory) continue;
            if (!worn.m_41619_() && !NpcEquipmentRules.isDeathRolledEquipment(worn) && !NpcEquipmentRules.isDeathLootExcluded(worn)) out.add(worn.m_41777_());
        }
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && !NpcTalismanRules.isTalisman(stack)) out.add(stack.m_41777_());
        }
        // Carried talisman papers are delivered only as far as they survived (sampled once).
        out.addAll(currentDeathTalismanLootSnapshot());
        // A stone taken out to be eaten still belongs to the loot (once).
        // Pending loadout recovery is delivered for certain, like the inventory.
        for (ItemStack stack : cultivationLoadoutRecovery) if (!stack.m_41619_()) out.add(stack.m_41777_());
        ItemStack eating = m_21120_(net.minecraft.world.InteractionHand.OFF_HAND);
        if (inProgressConsumableFromInventory && !eating.m_41619_()) out.add(eating.m_41777_());
        return out;
    }

    /** Copies of the worn cultivation equipment that would drop as loot now. */
    public List<ItemStack> currentDeathEquipmentLootSnapshot() {
        // Worn gear (main hand, armor, then the cultivation slots) rolls once per piece at its
        // drop chance; the result is sampled once and kept (across save and load) until the death
        // is done, so a retried death delivers the same pieces.
        List<ItemStack> sources = new ArrayList<>();
        sources.add(m_21205_());
        for (net.minecraft.world.entity.EquipmentSlot slot : NpcEquipmentRules.armorOrder()) sources.add(m_6844_(slot));
        for (ItemStack stack : cultivationEquipment) sources.add(stack);
        invalidateStaleDeathSample("DeathEquipmentLoot", stackSignature(sources));
        if (!extra.m_128441_("DeathEquipmentLoot")) {
            List<ItemStack> selected = new ArrayList<>();
            appendEquipmentDrops(sources, m_217043_(), selected::add);
            extra.m_128365_("DeathEquipmentLoot", stackList(selected));
            extra.m_128405_("DeathEquipmentLootPasses", extra.m_128451_("DeathEquipmentLootPasses") + 1);
        }
        return readStackList(extra.m_128437_("DeathEquipmentLoot", 10));
    }

    public int deathEquipmentLootSamplingPassesForGameTest() {
        return extra.m_128451_("DeathEquipmentLootPasses");
    }

    /** Empties inventory and equipment without dropping anything: the death's ownership is settled (the transfer latch is set). */
    public void clearDeathLootWithoutDrop() {
        transferredDeathLootToCorpse = true;
        inventory.m_6211_();
        java.util.Arrays.fill(cultivationEquipment, ItemStack.f_41583_);
        cultivationLoadoutRecovery.clear();
        extra.m_128473_("DeathTalismanLoot");
        extra.m_128473_("DeathEquipmentLoot");
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) m_8061_(slot, ItemStack.f_41583_);
    }

    /** Whether the target is within the distance the NPC chases (its realm range). */
    public boolean isWithinCombatPursuitRange(@Nullable LivingEntity target) {
        return target != null && target.m_9236_() == m_9236_() && m_20280_(target) <= combatPursuitRange() * combatPursuitRange();
    }

    /** Blocks within which the NPC chases a combat target. */
    public static final double COMBAT_PURSUIT_RANGE = 32.0D;

    // ---------------------------------------------------------------------------------------
    // Sect hall spells, ambient interaction, movement helpers, favour
    // ---------------------------------------------------------------------------------------

    /** Favorability at or above which the NPC will not turn on the player. */
    public static final int FAVOR_PACIFIED_THRESHOLD = com.teldavo.cultivation.cultivation.NpcFavorabilityHelper.PACIFIST_THRESHOLD;

    private boolean sectAmbientInteractionActive;
    private boolean pendingNineHeavensCombatOpener;
    private long acceleratedTicks;

    /** Learns a spell taught in a sect hall; false when already known or not learnable by an NPC of its race and form. */
    public boolean learnSectHallSpell(@Nullable Spell spell) {
        // Ore Refining is the Mining Hall's own passive: its hall teaches it to any member.
        return (spell == Spell.ORE_REFINING || NpcSpellCaster.isLearnableByNpc(spell, race, humanForm)) && learnSpell(spell);
    }

    public boolean isSectAmbientInteractionActive() {
        return sectAmbientInteractionActive;
    }

    public void beginSectAmbientInteraction() {
        sectAmbientInteractionActive = true;
        armSectAmbientCooldown();
    }

    /** Ends a sect ambient interaction; true when one was running. */
    public boolean cancelSectAmbientInteraction() {
        boolean was = sectAmbientInteractionActive;
        sectAmbientInteractionActive = false;
        if (was) armSectAmbientCooldown();
        return was;
    }

    /** Walks to a point of the NPC's residence; false when no path was made. */
    public boolean navigateToResidentBlock(double x, double y, double z, double speed) {
        return m_21573_().m_26519_(x, y, z, speed);
    }

    /** Ends any flight for a sect trip on foot: flight off, gravity back. */
    public void settleOnFootForSectTrip() {
        swordFlightActive = false;
        floatingSectActivity = false;
        m_20242_(false);
    }

    /**
     * The Nine Heavens opener is pending while its window is open (40 ticks from entering combat,
     * its game test) and the NPC, knowing the prison, could raise it on its target but has not yet.
     */
    public boolean hasPendingNineHeavensCombatOpener() {
        LivingEntity target = m_5448_();
        return pendingNineHeavensCombatOpener || (target != null && !nineHeavensOpenerSpent
                && nineHeavensOpenerWindowStart >= 0L && gameTime() - nineHeavensOpenerWindowStart < NINE_HEAVENS_OPENER_WINDOW_TICKS
                && NpcSpellCaster.knows(this, Spell.NINE_HEAVENS_THUNDER_PRISON)
                && com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler.activeDomain(this) == null
                && com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler.canNpcCastAtTarget(this, target));
    }

    private static final long NINE_HEAVENS_OPENER_WINDOW_TICKS = 40L;
    private long nineHeavensOpenerWindowStart = -1L;
    private boolean nineHeavensOpenerSpent;
    private boolean frostArmorOpenerPending;

    /** The combat openers: the pending Nine Heavens prison once Qi allows, else a deferred Frost Mirror Armor, once. */
    private void tickCombatOpeners() {
        LivingEntity target = m_5448_();
        if (target == null) {
            frostArmorOpenerPending = false;
            return;
        }
        if (hasPendingNineHeavensCombatOpener()) {
            if (getCurrentQi() >= NpcSpellCaster.spellCostForCast(this, Spell.NINE_HEAVENS_THUNDER_PRISON)
                    && NpcSpellCaster.castWithOutcome(this, Spell.NINE_HEAVENS_THUNDER_PRISON, target).success()) {
                nineHeavensOpenerSpent = true;
                pendingNineHeavensCombatOpener = false;
            }
            return;
        }
        if (frostArmorOpenerPending) {
            frostArmorOpenerPending = false;
            if (!com.teldavo.cultivation.event.FrostMirrorArmorHandler.isActive(this))
                NpcSpellCaster.castWithOutcome(this, Spell.FROST_MIRROR_ARMOR, target);
        }
    }

    public void setPendingNineHeavensCombatOpener(boolean pending) {
        this.pendingNineHeavensCombatOpener = pending;
    }

    /** Counts ticks run by time acceleration; returns the total. */
    public long advanceAcceleratedTicks(long ticks) {
        if (ticks > 0L) acceleratedTicks += ticks;
        return acceleratedTicks;
    }

    public long acceleratedTicks() {
        return acceleratedTicks;
    }

    /** Whether the combat policy lets the NPC pick the target: a usable target it is not favourable toward. */
    public boolean canTargetUnderCombatPolicy(@Nullable LivingEntity target) {
        if (!canUseCombatTarget(target)) return false;
        return !(target instanceof Player player) || !isFavorPacifiedToward(player) || isPersonallyHostileTo(player);
    }

    /** The NPC likes the player too much to attack unprovoked, unless the player made himself its personal enemy. */
    public boolean isFavorPacifiedToward(@Nullable Player player) {
        return player != null && getFavorabilityToward(player) >= FAVOR_PACIFIED_THRESHOLD && !isPersonallyHostileTo(player);
    }

    /** Divine sense (seeing targets without sight) comes with the Divine Sense spell. */
    public boolean hasDivineSenseTargeting() {
        return knowsSpell(Spell.DIVINE_SENSE);
    }

    /**
     * Self-destruct is the last resort: the NPC knows Core Self-Destruct, is critically injured
     * (at most a quarter of its health, chosen) with the target still alive, and has retreated for
     * at least the given ticks.
     */
    public boolean shouldEmergencySelfDestructAgainst(@Nullable LivingEntity target, int retreatTicks) {
        return target != null && target.m_6084_() && m_21223_() <= m_21233_() * 0.25F && retreatTicks > 0
                && knowsSpell(Spell.CORE_SELF_DESTRUCT) && !emergencySelfDestructCharging;
    }

    /** Re-reads the favorability toward the player (for an open trade menu); returns it. */
    public int refreshViewerFavorability(@Nullable Player player) {
        return getFavorabilityToward(player);
    }

    /**
     * Fits the known arts to the realm's slots (TechniqueLoadoutRules.humanCapacity): a carried book
     * of a learnable art strictly better than the weakest art kept is learned (the book used), the
     * arts beyond the capacity go back into the inventory as one book each, and the rest is equipped
     * best first, the main slot holding the highest tier (ties in the arts' own order, chosen).
     * Unknown ids are dropped. True when anything changed; a second call finds nothing to do.
     */
    public boolean reconcileTechniqueLoadout() {
        boolean changed = techniqueIds.removeIf(id -> Technique.byId(id) == null);
        java.util.Comparator<Technique> best = java.util.Comparator.comparingInt((Technique t) -> -t.tier().ordinal())
                .thenComparingInt(Technique::ordinal);
        List<Technique> known = new ArrayList<>(techniqueIds.stream().map(Technique::byId).sorted(best).toList());
        int capacity = com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules.humanCapacity(getRealm());
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            if (!(inventory.m_8020_(slot).m_41720_() instanceof com.teldavo.cultivation.item.TechniqueBookItem book)) continue;
            Technique art = book.technique();
            if (art == null || art == Technique.FRAGMENT || known.contains(art) || !ownsTechniqueFamily(art)
                    || !com.teldavo.cultivation.cultivation.SpiritRootBonusHelper.canLearnTechnique(getRealm(), getSpiritRoot(), getPhysique(), art)) continue;
            Technique weakest = known.isEmpty() ? null : known.get(Math.min(capacity, known.size()) - 1);
            if (weakest != null && art.tier().ordinal() <= weakest.tier().ordinal()) continue;
            inventory.m_7407_(slot, 1);
            known.add(art);
            known.sort(best);
        }
        for (int i = known.size() - 1; i >= capacity; i--) {
            net.minecraft.world.item.Item item = techniqueBookItem(known.get(i));
            if (item != null && inventory.m_19173_(new ItemStack(item)).m_41619_()) known.remove(i);
        }
        List<String> ids = known.stream().map(Technique::id).toList();
        List<String> equipped = ids.subList(0, Math.min(capacity, ids.size()));
        changed |= !ids.equals(techniqueIds) || !equipped.equals(equippedTechniqueIds);
        techniqueIds.clear();
        techniqueIds.addAll(ids);
        equippedTechniqueIds.clear();
        equippedTechniqueIds.addAll(equipped);
        if (changed) inventory.m_6596_();
        return changed;
    }

    /** Whether the NPC knows the technique. */
    public boolean knowsTechnique(@Nullable Technique technique) {
        return technique != null && techniqueIds.contains(technique.id());
    }

    public boolean isTechniqueEquipped(@Nullable Technique technique) {
        return technique != null && getEquippedTechniqueIds().contains(technique.id());
    }

    // ---------------------------------------------------------------------------------------
    // Sect journey, reception guard, work rest
    // ---------------------------------------------------------------------------------------

    private String sectJourneyPurpose = "";
    private boolean sectVoidTravelActive;
    private boolean sectReceptionGuard;
    @Nullable private BlockPos workRestPlace;

    /** Why the NPC is on a sect journey (e.g. "mine"); empty when it is not on one. */
    public String getSectJourneyPurpose() {
        return onSectJourney ? sectJourneyPurpose : "";
    }

    /** Starts (with its purpose) or ends a sect journey. */
    public void setSectJourneyState(boolean journey, @Nullable String purpose) {
        // A demon army's fighter is taken on no journey while it serves.
        if (journey && m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                && com.teldavo.cultivation.cultivation.siege.DemonSiegeArmy.isParticipant(level.m_7654_(), m_20148_())) return;
        this.onSectJourney = journey;
        this.sectJourneyPurpose = journey && purpose != null ? purpose : "";
        if (!journey) sectVoidTravelActive = false;
    }

    public boolean isSectVoidTravelActive() {
        return sectVoidTravelActive;
    }

    public void setSectVoidTravelActive(boolean active) {
        this.sectVoidTravelActive = active && onSectJourney;
    }

    public boolean isSectReceptionGuard() {
        return sectReceptionGuard;
    }

    public void setSectReceptionGuard(boolean guard) {
        this.sectReceptionGuard = guard;
    }

    /** A rest spot may be claimed when the NPC is free and the spot is within 16 blocks. */
    public boolean canClaimWorkRest(@Nullable BlockPos place) {
        return place != null && !isNpcSoulState() && m_5448_() == null && !isTradingFreeze()
                && place.m_123331_(m_20183_()) <= 16.0D * 16.0D;
    }

    /** Claims a rest spot and takes the rest pose; false when it may not. */
    public boolean claimWorkRest(@Nullable BlockPos place) {
        if (!canClaimWorkRest(place)) return false;
        workRestPlace = place.m_7949_();
        workRestPose = true;
        return true;
    }

    @Nullable
    public BlockPos workRestPlace() {
        return workRestPose ? workRestPlace : null;
    }

    /** Whether the NPC trades. */
    public boolean supportsTrade() {
        return !isNpcSoulState() && !isHeartDemonTrial() && !isDifuReaper();
    }

    public LivingEntity asEntity() {
        return this;
    }

    // ---------------------------------------------------------------------------------------
    // Gifts, natal treasure, sect performance, void escape
    // ---------------------------------------------------------------------------------------

    /** The slot of the natal treasure: after the treasures and accessories. */
    public static final int NATAL_TREASURE_SLOT = CULTIVATION_TREASURE_SLOTS + CULTIVATION_ACCESSORY_SLOTS;

    private boolean terminalSectPerformanceActive;
    private boolean npcVoidEscapeActive;
    private boolean automaticTargetScanEnabled = true;
    private final List<net.minecraft.world.item.Item> favoriteItems = new ArrayList<>();

    public ItemStack getCultivationNatalTreasure() {
        return getCultivationEquipmentSlot(NATAL_TREASURE_SLOT);
    }

    /** The first empty cultivation equipment slot, or -1. */
    private int firstFreeEquipmentSlot() {
        for (int i = 0; i < CULTIVATION_EQUIPMENT_SLOTS; i++) {
            if (cultivationEquipment[i].m_41619_()) return i;
        }
        return -1;
    }

    /** Whether a gift of equipment fits: a stack and a free equipment slot (in beast form: room in the stock). */
    public boolean canAcceptEquipmentGift(@Nullable ItemStack stack) {
        if (isBeastFormCombat()) return canAcceptInventoryGift(stack);
        return stack != null && !stack.m_41619_() && !isNpcSoulState() && firstFreeEquipmentSlot() >= 0;
    }

    /**
     * Wears the gift in the first free equipment slot; false when it does not fit. A beast in beast
     * form wears none: the gift goes into its stock (a native beast's ledger).
     */
    public boolean acceptEquipmentGift(@Nullable ItemStack stack) {
        if (isBeastFormCombat()) return acceptInventoryGift(stack);
        if (!canAcceptEquipmentGift(stack)) return false;
        cultivationEquipment[firstFreeEquipmentSlot()] = stack.m_41777_();
        return true;
    }

    /** Whether the gift fits in the NPC's inventory whole. */
    public boolean canAcceptInventoryGift(@Nullable ItemStack stack) {
        return stack != null && !stack.m_41619_() && !isNpcSoulState() && inventory.m_19183_(stack);
    }

    /** Puts the whole gift in the NPC's inventory; false (and nothing taken) when it does not fit. */
    public boolean acceptInventoryGift(@Nullable ItemStack stack) {
        if (!canAcceptInventoryGift(stack)) return false;
        inventory.m_19173_(stack.m_41777_());
        return true;
    }

    /** Items the NPC likes to receive. */
    public List<net.minecraft.world.item.Item> getFavoriteItems() {
        return Collections.unmodifiableList(favoriteItems);
    }

    public void setFavoriteItems(List<net.minecraft.world.item.Item> items) {
        favoriteItems.clear();
        if (items != null) favoriteItems.addAll(items);
    }

    /** Favourite sundries a new cultivator is born with (chosen). */
    public static final int FAVORITE_ITEM_COUNT = 5;

    /** Draws the favourites once at birth: FAVORITE_ITEM_COUNT of the sundries it buys (SundryPricing.allAccepted), by its random. */
    private void rollFavoriteItems() {
        List<net.minecraft.world.item.Item> pool = new ArrayList<>(SundryPricing.allAccepted());
        pool.sort(java.util.Comparator.comparing(item -> String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item))));
        Collections.shuffle(pool, new java.util.Random(m_217043_().m_188505_()));
        setFavoriteItems(pool.subList(0, Math.min(FAVORITE_ITEM_COUNT, pool.size())));
    }

    /** Moves equipment-like stacks the NPC carries back into free equipment slots; returns how many moved. */
    public int reconcileEquipmentFromInventory() {
        return reconcileEquipmentFromInventory(true);
    }

    /**
     * Each auto-equip candidate carried (NpcEquipmentRules) goes into its formal slot: a weapon the
     * main hand, armor its own slot, an accessory the first four accessory slots (an empty one first,
     * else the lowest-tier one, lowest index first). It takes an empty slot, or one whose item it
     * strictly beats (NpcEquipmentRules.compare), the old item going back into its inventory slot.
     * With refreshOffers the offers are rebuilt after a change. Returns how many stacks moved.
     */
    public int reconcileEquipmentFromInventory(boolean refreshOffers) {
        int moved = 0;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack candidate = inventory.m_8020_(slot);
            if (!NpcEquipmentRules.isAutoEquipCandidate(candidate)) continue;
            NpcEquipmentRules.Kind kind = NpcEquipmentRules.kind(candidate);
            net.minecraft.world.entity.EquipmentSlot worn = kind == NpcEquipmentRules.Kind.WEAPON
                    ? net.minecraft.world.entity.EquipmentSlot.MAINHAND : NpcEquipmentRules.armorSlot(candidate);
            int accessory = -1;
            if (kind == NpcEquipmentRules.Kind.ACCESSORY) {
                for (int i = 0; i < 4; i++) {
                    if (accessory < 0 || accessoryTierRank(i) < accessoryTierRank(accessory)) accessory = i;
                }
            } else if (worn == null) {
                continue;
            }
            ItemStack current = accessory >= 0 ? getCultivationAccessorySlot(accessory) : m_6844_(worn);
            if (!current.m_41619_() && NpcEquipmentRules.compare(candidate, current) <= 0) continue;
            ItemStack taken = inventory.m_8016_(slot);
            if (accessory >= 0) cultivationEquipment[CULTIVATION_TREASURE_SLOTS + accessory] = taken;
            else m_8061_(worn, taken);
            inventory.m_6836_(slot, current.m_41777_());
            moved++;
        }
        if (moved > 0) {
            inventory.m_6596_();
            if (refreshOffers) regenerateOffers();
        }
        return moved;
    }

    /** The rank of the accessory slot's tier (an empty slot lowest, then a tierless item, LOW up). */
    private int accessoryTierRank(int accessorySlot) {
        ItemStack stack = getCultivationAccessorySlot(accessorySlot);
        if (stack.m_41619_()) return -2;
        com.teldavo.cultivation.cultivation.ItemTier tier = NpcEquipmentRules.equipmentTier(stack);
        return tier == null ? -1 : tier.ordinal();
    }

    /** Replaces the known techniques (and equips them all). */
    public void saturateTechniquesForGameTest(List<Technique> techniques) {
        setTechniqueLoadoutForGameTest(techniques);
    }

    public void reapplyZhenyuanForGameTest() {
        syncCombatQiNow();
    }

    public boolean isTerminalSectPerformanceActive() {
        return terminalSectPerformanceActive;
    }

    /** Ticks a terminal (death) performance plays before its commit runs. */
    public static final int TERMINAL_SECT_PERFORMANCE_TICKS = 60;
    /** What the sect data settles once the terminal performance has played (not saved: after a reload the sect life starts it again). */
    @Nullable private Runnable terminalSectCommit;

    /**
     * Starts the NPC's terminal performance, its visible death: it stops where it stands and stays
     * alive (and on its sect's roster) until the performance has played, then the commit runs.
     */
    public boolean startTerminalSectPerformance(Runnable commit) {
        if (terminalSectPerformanceActive || isNpcSoulState() || !m_6084_()) return false;
        terminalSectCommit = commit;
        sectPerformanceTicks = 0;
        setSectPerformanceActive(true);
        terminalSectPerformanceActive = true;
        m_21573_().m_26573_();
        return true;
    }

    /** Ends any sect performance (and its terminal stage). */
    public void stopSectPerformance() {
        sectPerformanceActive = false;
        terminalSectPerformanceActive = false;
    }

    /** While a sect ambient presentation plays, real resources (qi, items) are not spent. */
    public boolean blocksRealResourceSpendForSectAmbientPresentation() {
        return isSectPerformanceActive();
    }

    /** Drops the current target when the NPC is not fighting a siege. */
    public void clearSiegeCombatTarget() {
        m_6710_(null);
    }

    public boolean isNpcVoidEscapeActiveForRendering() {
        return npcVoidEscapeActive;
    }

    /** A void escape needs the void-escape spell, no escape running and no channel. */
    public boolean canStartNpcVoidEscape() {
        return !npcVoidEscapeActive && !isNpcSoulState() && npcCombatChannelSpell == null
                && knowsSpell(Spell.VOID_ESCAPE) && Spell.canCastAtRealm(Spell.VOID_ESCAPE, getRealm())
                && !m_21023_(com.teldavo.cultivation.registry.ModEffects.MERIDIAN_FROZEN.get());
    }

    public boolean automaticTargetScanEnabledForGameTest() {
        // An NPC answering a sect assignment waits for that target, not for an ambient one.
        return automaticTargetScanEnabled && !automaticCombatTargetingDisabled && !difuReaper
                && sectEmergencySupportTarget == null && sectCollectiveDefenseTarget == null && !awaitsRetainedCombatTarget();
    }

    public void stopAutomaticTargetGoalForGameTest() {
        automaticTargetScanEnabled = false;
    }

    /** The whole tianji record is replaced by a copy of the given tag. */
    public void setTianjiState(@Nullable CompoundTag state) {
        for (String key : new ArrayList<>(tianjiState.m_128431_())) tianjiState.m_128473_(key);
        if (state != null) tianjiState.m_128391_(state);
    }

    /** A fresh NPC with no spawn data starts as a mortal. */
    private Realm realm = Realm.MORTAL;
    /** Set by setCombatQiForGameTest: the pool stays at the given size instead of following the realm. */
    private boolean combatQiPinned;
    private Race race = Race.HUMAN;
    @Nullable private BeastLineage bloodline;
    private boolean humanForm = true;

    public Realm getRealm() {
        return realm;
    }

    /** Grants the spells the realm gives, as the player's setRealm does: a demon's lineage table, else the realm spells. */
    private void learnRealmSpells() {
        if (race == Race.DEMON && bloodline != null) {
            for (String id : com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules.spellIdsFor(bloodline, realm)) {
                Spell spell = Spell.byId(id);
                if (spell != null) learnSpell(spell);
            }
        } else {
            for (Spell spell : Spell.realmAutomaticSpellsFor(realm)) learnSpell(spell);
        }
    }

    public void setRealm(Realm realm) {
        this.realm = realm == null ? Realm.MORTAL : realm;
        if (extra.m_128471_("NpcNaturalCustomSpells")) replaceCustomSpellsForGameTest(NpcCustomSpellRules.generate(m_20148_(), this.realm));
        if (!this.realm.hasSubStages()) this.subStage = SubStage.EARLY;
        syncCombatPursuitRange();
        refreshRealmVitality();
    }

    // The pool follows the realm: max qi is the realm's pool at the sub-stage, current qi is
    // refilled to it.
    public void setRealmForGameTest(Realm realm) {
        setRealm(realm);
        // A pool pinned by setCombatQiForGameTest stays as it was pinned.
        if (combatQiPinned) return;
        this.maxQi = Math.max(0L, this.realm.maxQi(subStage));
        this.currentQi = this.maxQi;
    }

    public void applySectCultivationSnapshot(Realm realm, SubStage stage, long progress) {
        setRealm(realm);
        setSubStage(stage);
        this.maxQi = Math.max(0L, this.realm.maxQi(subStage));
        this.currentQi = Math.min(this.currentQi, this.maxQi);
        setCultivationProgress(progress);
        upgradeMaoshanDefaultSwordForRealm();
    }

    public Race race() {
        return race;
    }

    @Nullable
    public BeastLineage bloodline() {
        return race.hasBeastBloodline() ? bloodline : null;
    }

    public boolean humanForm() {
        return race != Race.DEMON || humanForm;
    }

    public void setNpcRace(Race race, @Nullable BeastLineage lineage, boolean humanForm) {
        this.race = race == null ? Race.HUMAN : race;
        this.bloodline = lineage;
        this.humanForm = humanForm;
        // A demon knows its lineage's arts of its realm, as a player with that lineage does.
        if (this.race == Race.DEMON && lineage != null) learnRealmSpells();
    }

    public void setNpcHumanForm(boolean humanForm) {
        this.humanForm = humanForm;
        // The reveal grounds the body at once: no flight and no carried motion.
        if (isBeastFormCombat()) {
            m_20242_(false);
            m_20256_(Vec3.f_82478_);
        }
    }

    private FoundationDao foundationDao = FoundationDao.NONE;
    private GoldenCoreDao goldenCoreDao = GoldenCoreDao.NONE;
    /** Game time from which a demon NPC may burst into beast form again (DemonFormRules.burstReady). */
    private long demonBurstReadyAt;
    /** Game time until which a burst demon NPC stays in beast form. */
    private long demonBeastLockUntil;

    /** The NPC's foundation dao; its lifespan years count from Foundation Building on. */
    public FoundationDao getFoundationDao() {
        return foundationDao;
    }

    public void setFoundationDao(FoundationDao dao) {
        this.foundationDao = dao == null ? FoundationDao.NONE : dao;
    }

    /** The NPC's golden core dao; its lifespan years count from Golden Core on. */
    public GoldenCoreDao getGoldenCoreDao() {
        return goldenCoreDao;
    }

    public void setGoldenCoreDao(GoldenCoreDao dao) {
        this.goldenCoreDao = dao == null ? GoldenCoreDao.NONE : dao;
    }

    public long getDemonBurstReadyAt() {
        return demonBurstReadyAt;
    }

    public void setDemonBurstReadyAt(long gameTime) {
        this.demonBurstReadyAt = gameTime;
    }

    public long getDemonBeastLockUntil() {
        return demonBeastLockUntil;
    }

    public void setDemonBeastLockUntil(long gameTime) {
        this.demonBeastLockUntil = gameTime;
    }

    public Component realmDisplayName() {
        if (realm == Realm.LOOSE_IMMORTAL && looseImmortalTribulations > 0) {
            return Realm.looseImmortalDisplayName(looseImmortalTribulations);
        }
        return race.realmDisplayName(realm);
    }

    // ---------------------------------------------------------------------------------------
    // Further NPC state the other systems read and drive (sect work, siege, city, Qingqiu,
    // heart-demon trial, Hantian, Taixuan, natal sword, taotie, trade stock). Plain values are
    // kept in one tag, saved with the entity under "npcExtra".
    // ---------------------------------------------------------------------------------------

    private final CompoundTag extra = new CompoundTag();
    /** The NPC's taotie feeding state (mode, evolution, breakthrough chances). */
    public final com.teldavo.cultivation.cultivation.beast.TaotieState taotieState =
            new com.teldavo.cultivation.cultivation.beast.TaotieState();
    private final List<ItemStack> receivedManuals = new ArrayList<>();
    private boolean offersStale = true;
    @Nullable private LivingEntity mentorRescueTarget;
    @Nullable private LivingEntity heartDemonParticipant;
    @Nullable private UUID qingqiuDefenseAttacker;
    private ItemStack constructionMaterial = ItemStack.f_41583_;

    private long extraLong(String key, long fallback) {
        return extra.m_128441_(key) ? extra.m_128454_(key) : fallback;
    }

    private long gameTime() {
        return m_9236_() == null ? 0L : m_9236_().m_46467_();
    }

    /** The trade stock (readable name of m_35311_). */
    public SimpleContainer getInventory() {
        return m_35311_();
    }

    /** isTrading: a player has the trade screen open with this NPC. */
    public boolean m_35306_() {
        return m_7962_() != null;
    }

    /** Marks the trade offers for rebuilding from the current stock and equipment. */
    public void regenerateOffers() {
        offersStale = true;
    }

    @Nullable private net.minecraft.world.item.trading.MerchantOffers offers;

    /**
     * getOffers: one offer per priced stack of the trade stock, in slot order: one item of the
     * stack for its spirit-stone price, as many times as the stack holds. Rebuilt after
     * regenerateOffers.
     */
    public net.minecraft.world.item.trading.MerchantOffers m_6616_() {
        if (offers == null || offersStale) {
            offers = CultivatorTrades.generateOffers(this);
            offersStale = false;
        }
        return offers;
    }

    /** Whether the offers must be rebuilt before they are shown. */
    public boolean offersStale() {
        return offersStale;
    }

    /** The offers were rebuilt. */
    public void markOffersFresh() {
        offersStale = false;
    }

    // --- qi absorption -----------------------------------------------------------------------

    /** Adds a fractional amount of absorbed qi; returns the whole units now due (the rest is banked in remainder units, as a player's is). */
    public int accumulateQiAbsorption(double amount) {
        com.teldavo.cultivation.cultivation.qi.CultivationEfficiencyAccumulator.Result result =
                com.teldavo.cultivation.cultivation.qi.CultivationEfficiencyAccumulator.accumulate(amount, qiAbsorptionRemainderUnits);
        qiAbsorptionRemainderUnits = result.remainderUnits();
        return result.wholeAmount();
    }

    /**
     * Absorbed qi goes into cultivation progress (capped at the maximum), the world taking its share
     * (WorldCultivationState.npcGain: a hundredth at or past a human world's ceiling); returns what was added.
     */
    public long absorbCultivationQi(int amount) {
        if (amount <= 0) return 0L;
        long before = getCultivationProgress();
        long after = Math.min(getMaxCultivation(), com.teldavo.cultivation.cultivation.world.WorldCultivationState.npcGain(this, realm, before, before + amount));
        setCultivationProgress(after);
        return after - before;
    }

    /** Sets the qi kept when the world difficulty changes (clamped to 0..max qi). */
    public void setWorldDifficultyQi(long qi) {
        setCurrentQi(Math.max(0L, Math.min(getMaxQi(), qi)));
    }

    // --- books and drops ---------------------------------------------------------------------

    /** The spell book item that teaches the spell, or null when none is registered. */
    @Nullable
    public static net.minecraft.world.item.Item spellBookItem(@Nullable Spell spell) {
        if (spell == null) return null;
        for (net.minecraft.world.item.Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof com.teldavo.cultivation.item.SpellBookItem book && book.spell() == spell) return item;
        }
        return null;
    }

    /** The technique book item that teaches the technique, or null when none is registered. */
    @Nullable
    public static net.minecraft.world.item.Item techniqueBookItem(@Nullable Technique technique) {
        if (technique == null) return null;
        for (net.minecraft.world.item.Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof com.teldavo.cultivation.item.TechniqueBookItem book && book.technique() == technique) return item;
        }
        return null;
    }

    /**
     * Drops a technique book for each equipped technique that has one: each on its own roll
     * (3%, Eternal Qi Refining 50%), rolled with the given random source.
     */
    public static void appendTechniqueBookDrops(List<String> techniqueIds, net.minecraft.util.RandomSource random,
                                                java.util.function.Consumer<ItemStack> drop) {
        for (String id : techniqueIds) {
            Technique technique = Technique.byId(id);
            net.minecraft.world.item.Item book = techniqueBookItem(technique);
            if (book != null && random.m_188500_() < techniqueBookDropChance(technique)) drop.accept(new ItemStack(book));
        }
    }

    /** Every item an NPC may naturally stock or carry: the spell and technique books. */
    public static Set<net.minecraft.world.item.Item> naturalStockCandidateItemsForAudit() {
        Set<net.minecraft.world.item.Item> out = new LinkedHashSet<>();
        for (net.minecraft.world.item.Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof com.teldavo.cultivation.item.SpellBookItem
                    || item instanceof com.teldavo.cultivation.item.TechniqueBookItem) out.add(item);
        }
        return out;
    }

    /** The structures whose nearness favours natural wandering cultivator spawns (the ruins). */
    public static final net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> PREFERRED_SPAWN_STRUCTURES =
            net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256944_,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "wandering_cultivator_preferred"));

    /** Whether the chunk references a structure that favours wandering cultivator spawns. */
    public static boolean chunkReferencesPreferredStructure(
            net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.Structure> registry,
            net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return chunkReferencesPreferredStructure(registry, chunk, PREFERRED_SPAWN_STRUCTURES);
    }

    /** Whether the chunk references a structure in the tag. */
    public static boolean chunkReferencesPreferredStructure(
            net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.Structure> registry,
            net.minecraft.world.level.chunk.ChunkAccess chunk,
            net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag) {
        for (Map.Entry<net.minecraft.world.level.levelgen.structure.Structure, it.unimi.dsi.fastutil.longs.LongSet> entry
                : chunk.m_62769_().entrySet()) {
            if (!entry.getValue().isEmpty() && tag.contains(entry.getKey())) return true;
        }
        return false;
    }

    // --- learning ----------------------------------------------------------------------------

    /** Per-NPC disciple training settings (manual techniques, disabled spells). */
    public CompoundTag discipleTrainingData() {
        if (!extra.m_128441_("DiscipleTraining")) extra.m_128365_("DiscipleTraining", new CompoundTag());
        return extra.m_128469_("DiscipleTraining");
    }

    /** Puts the technique in the equipped slot; false when unknown or unchanged. */
    public boolean configureDiscipleTechnique(int slot, String id) {
        Technique technique = Technique.byId(id);
        if (technique == null || !techniqueIds.contains(id) || slot < 0 || slot > equippedTechniqueIds.size()) return false;
        if (slot < equippedTechniqueIds.size() && equippedTechniqueIds.get(slot).equals(id)) return false;
        equippedTechniqueIds.remove(id);
        if (slot >= equippedTechniqueIds.size()) equippedTechniqueIds.add(id);
        else equippedTechniqueIds.set(slot, id);
        return true;
    }

    /** A taught technique can be learned when it is not yet known. */
    public boolean canLearnTaughtTechnique(@Nullable Technique technique) {
        return technique != null && !knowsTechnique(technique) && !isNpcSoulState();
    }

    /** A taught spell can be learned when it is not yet known. */
    public boolean canLearnTaughtSpell(@Nullable Spell spell) {
        return spell != null && !knowsSpell(spell) && !isNpcSoulState();
    }

    /** The sect's main technique can be used once the NPC knows it. */
    public boolean canUseSectMainTechnique(@Nullable Technique technique) {
        return technique != null && knowsTechnique(technique);
    }

    /** The custom spells the NPC carries in its custom spell books (read from the trade stock). */
    public List<com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition> getCustomSpellDefinitions() {
        List<com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition> out = new ArrayList<>();
        ListTag list = extra.m_128437_("CustomSpells", 10);
        for (int i = 0; i < list.size(); i++) {
            com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook.decodeDefinition(list.m_128728_(i))
                    .ifPresent(out::add);
        }
        return out;
    }

    /** The custom spells as sent to the trade screen ("Spells": the encoded definitions). */
    public CompoundTag customSpellBookSnapshot() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Spells", extra.m_128437_("CustomSpells", 10).m_6426_());
        return tag;
    }

    /** A manual handed over on an expedition: remembered until the NPC studies it. */
    public void queueReceivedManual(ItemStack stack) {
        if (stack != null && !stack.m_41619_()) receivedManuals.add(stack.m_41777_());
    }

    /** One commanded study tick: the oldest received book is learned. */
    public void tickCommandedMeditation() {
        if (receivedManuals.isEmpty()) return;
        ItemStack manual = receivedManuals.remove(0);
        if (manual.m_41720_() instanceof com.teldavo.cultivation.item.TechniqueBookItem book) {
            learnSectRewardTechnique(book.technique());
        } else if (manual.m_41720_() instanceof com.teldavo.cultivation.item.SpellBookItem book) {
            learnSpell(book.spell());
        }
    }

    /** Learns the Tianku arts its realm allows, once it knows the Yinluo demon canon. */
    public void grantTiankuSpells() {
        if (!knowsTechnique(Technique.YINLUO_DEMON_CANON)) return;
        for (Spell spell : Spell.values()) {
            if (spell.isTiankuArt() && !knowsSpell(spell)
                    && com.teldavo.cultivation.tianku.TiankuRules.eligible(getRealm(), spell)) learnSpell(spell);
        }
    }

    /** Learns the Qingyuan arts its realm allows, once it knows the Qingyuan sword art. */
    public void grantQingyuanSpells() {
        if (!knowsTechnique(Technique.QINGYUAN_SWORD_ART)) return;
        for (Spell spell : Spell.values()) {
            if (spell.isQingyuanArt() && !knowsSpell(spell)
                    && com.teldavo.cultivation.qingyuan.QingyuanRules.eligible(getRealm(), spell)) learnSpell(spell);
        }
    }

    // --- race, origin, bloodline -------------------------------------------------------------

    /** The innate origin of a race that has one (null when unset). */
    @Nullable
    public com.teldavo.cultivation.cultivation.race.InnateOrigin getInnateOrigin() {
        return extra.m_128441_("InnateOrigin")
                ? com.teldavo.cultivation.cultivation.race.InnateOrigin.byId(extra.m_128461_("InnateOrigin")) : null;
    }

    public void setInnateOrigin(@Nullable com.teldavo.cultivation.cultivation.race.InnateOrigin origin) {
        if (origin == null) extra.m_128473_("InnateOrigin");
        else extra.m_128359_("InnateOrigin", origin.name().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * The zhenyuan attributes as the NPC's bloodline shapes them (the NPC's own values carry no extra share): the Wu
     * ancestry, battle points and Eight-Nine art add to constitution and physique (WuCultivationRules.npcAttributeBonus),
     * as they do to a player's totals.
     */
    public int[] bloodlineAdjustedAttrs(int[] attrs) {
        int[] out = attrs == null ? new int[5] : attrs.clone();
        for (int axis = 0; axis < Math.min(2, out.length); axis++) out[axis] = (int) Math.min(Integer.MAX_VALUE,
                (long) out[axis] + com.teldavo.cultivation.cultivation.race.WuCultivationRules.npcAttributeBonus(this, axis));
        return out;
    }

    /** Years of essence the NPC drank, added to its lifespan base. */
    public long essenceYears() {
        return extraLong("EssenceYears", 0L);
    }

    /** Drinks a beast essence: ten years of essence per drink; false for an empty stack or a soul. */
    public boolean drinkBeastEssence(ItemStack stack) {
        if (stack == null || stack.m_41619_() || isNpcSoulState()) return false;
        extra.m_128356_("EssenceYears", essenceYears() + 10L);
        extra.m_128379_("EssenceDrunk", true);
        return true;
    }

    /** Essence arts open to a non-beast NPC once it has drunk beast essence. */
    public boolean canUseEssenceArt(@Nullable Spell spell) {
        return spell != null && extra.m_128471_("EssenceDrunk");
    }

    /** A taotie meal: cultivation progress, zhenyuan attribute points (constitution) and evolution. */
    public void grantTaotieMeal(com.teldavo.cultivation.cultivation.beast.TaotieFeeding.Meal meal) {
        if (meal == null) return;
        absorbCultivationQi(Math.max(0, meal.cultivation()));
        if (meal.attributes() > 0) zhenyuanAttrs[0] = (int) Math.min(Integer.MAX_VALUE, (long) zhenyuanAttrs[0] + meal.attributes());
        if (meal.evolution() > 0) taotieState.addEvolution(meal.evolution());
        if (meal.chanceTenths() > 0) taotieState.addChance(getSubStage().id(), meal.chanceTenths());
    }

    /** One step of the demon's Mowu fusion evolution. */
    public void evolveMowuFusion() {
        extra.m_128405_("MowuFusion", extra.m_128451_("MowuFusion") + 1);
    }

    /** A foundation dao granted by the weasel's petition. */
    public void grantWeaselFoundation(FoundationDao dao) {
        if (dao == null || dao == FoundationDao.NONE) return;
        setFoundationDao(dao);
        // As the player's grant: a mortal or Qi Refining NPC is raised to early Foundation Building,
        // with the new realm's spells as its own breakthrough gives them.
        if (realm == Realm.MORTAL || realm == Realm.QI_REFINING) {
            setRealm(Realm.FOUNDATION_BUILDING);
            learnRealmSpells();
            setSubStage(SubStage.EARLY);
            cultivationProgress = 0L;
            maxCultivation = com.teldavo.cultivation.cultivation.CultivationProgressionRules.maxCultivation(realm, subStage, physique);
            if (!combatQiPinned) maxQi = Math.max(maxQi, realm.maxQi(subStage));
        }
    }

    /** The progression tag the player-side cultivation data loads for this NPC. */
    public CompoundTag progressionSnapshot() {
        if (!extra.m_128441_("Progression")) extra.m_128365_("Progression", new CompoundTag());
        CompoundTag tag = extra.m_128469_("Progression").m_6426_();
        tag.m_128356_("QiLayer", qiLayer);
        tag.m_128356_("CultivationProgress", cultivationProgress);
        tag.m_128365_("Techniques", stringList(techniqueIds));
        tag.m_128365_("EquippedTechniques", stringList(equippedTechniqueIds));
        tag.m_128385_("ZhenyuanAttrs", zhenyuanAttrs.clone());
        if (extra.m_128441_("InnateOrigin")) tag.m_128359_("InnateOrigin", extra.m_128461_("InnateOrigin"));
        return tag;
    }

    /** Refreshes the health maximum after natural sedimentation (health kept within it). */
    public void refreshSedimentationAttributes() {
        float max = effectiveMaxHealth();
        if (m_21223_() > max) m_21153_(max);
    }

    /** Remembers the zhenyuan bonus of equipment sets. */
    public void syncEquipmentZhenyuanBonus(int bonus) {
        extra.m_128405_("EquipmentZhenyuanBonus", bonus);
    }

    public int getWuBattleBonus() {
        return extra.m_128451_("WuBattleBonus");
    }

    public void setWuBattleBonus(int points) {
        extra.m_128405_("WuBattleBonus", Math.max(0, points));
    }

    // --- Earth-origin revival, metamorphosis ----------------------------------------------------

    /** A soul's earth-origin body revives it once per 24000 ticks. */
    public boolean canRestoreEarthOriginBody() {
        return isNpcSoulState() && gameTime() >= extraLong("EarthOriginReadyAt", 0L);
    }

    /** Revives the soul into its body at full health, a new life free of its death; false when it cannot. */
    public boolean restoreEarthOriginBody() {
        if (!canRestoreEarthOriginBody()) return false;
        soulState = false;
        untrackNpcSoul(this);
        transferredDeathLootToCorpse = false;
        pendingNpcDeathReceiptId = null;
        awaitingDeathReceiptReconcile = false;
        m_21153_(m_21233_());
        extra.m_128356_("EarthOriginReadyAt", gameTime() + 24000L);
        return true;
    }

    /** Damage is held off for 120 ticks after a metamorphosis began. */
    public boolean metamorphosisDamageGuard() {
        return extra.m_128441_("MetamorphosisAt") && gameTime() - extra.m_128454_("MetamorphosisAt") < 120L;
    }

    // --- Taixuan, Hantian, natal sword ----------------------------------------------------------

    /** The Taixuan mastery: the practice kept, at least its realm's legacy mastery (TaixuanTechnique.legacyNpcMastery), as a player's legacy floor. */
    public long getTaixuanMastery() {
        return Math.max(extraLong("TaixuanMastery", 0L), com.teldavo.cultivation.cultivation.technique.TaixuanTechnique.legacyNpcMastery(realm));
    }

    public void setTaixuanMastery(long mastery) {
        extra.m_128356_("TaixuanMastery", Math.max(0L, mastery));
    }

    /** The Hantian technique rank: 1 per 100 practices, from 1 up to 9, 0 without the technique. */
    public int hantianRank() {
        if (!knowsTechnique(Technique.HANTIAN_MARTIAL_CANON)) return 0;
        return (int) Math.min(9L, 1L + extraLong("HantianPractice", 0L) / 100L);
    }

    /** One Hantian practice. */
    public void practiceHantian() {
        extra.m_128356_("HantianPractice", extraLong("HantianPractice", 0L) + 1L);
    }

    /** The Hantian stance takes over: the NPC lets go of its combat target and stops walking. */
    public void relinquishCombatForHantian() {
        m_6710_(null);
        m_21573_().m_26573_();
    }

    public long hantianLastStandUntil() {
        return extraLong("HantianLastStandUntil", 0L);
    }

    public void setHantianLastStandUntil(long gameTime) {
        extra.m_128356_("HantianLastStandUntil", gameTime);
    }

    /** Natal sword insight in halves; negative when unset. */
    public long getNatalSwordInsightHalf() {
        return extraLong("NatalSwordInsightHalf", -1L);
    }

    public void setNatalSwordInsightHalf(long insight) {
        extra.m_128356_("NatalSwordInsightHalf", insight);
    }

    /** After the natal treasure changed: the offers are rebuilt. */
    public void refreshNatalSwordLoadout() {
        regenerateOffers();
    }

    // --- equipment and stock ---------------------------------------------------------------------

    /** The dedicated storage-bag slot (the last slot). */
    public ItemStack getCultivationStorageBag() {
        return getCultivationEquipmentSlot(CULTIVATION_EQUIPMENT_SLOTS - 1);
    }

    /** Empties every cultivation equipment slot; returns what was in them. */
    public List<ItemStack> drainCultivationEquipment() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < CULTIVATION_EQUIPMENT_SLOTS; i++) {
            ItemStack stack = cultivationEquipment[i];
            if (!stack.m_41619_()) out.add(stack);
            cultivationEquipment[i] = ItemStack.f_41583_;
        }
        return out;
    }

    /** Whether the trade result is the sword the NPC holds. */
    public boolean isHeldSwordTradeResult(ItemStack result) {
        ItemStack held = m_21205_();
        return result != null && !held.m_41619_() && ItemStack.m_150942_(held, result);
    }

    /** Takes the sold sword out of the main hand; false when the hand no longer holds it. */
    public boolean removeHeldSwordIfSold(ItemStack result) {
        if (!isHeldSwordTradeResult(result)) return false;
        m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        regenerateOffers();
        return true;
    }

    /** After a rolled-back trade the equipment is re-read from the stock and the offers rebuilt. */
    public void refreshEquipmentTransactionStateAfterRollback() {
        reconcileEquipmentFromInventory(false);
        regenerateOffers();
    }

    /** A city trader's goods follow the stock: the offers are rebuilt. */
    public void syncCityTradeEquipment() {
        regenerateOffers();
    }

    /**
     * Wears the faction's uniform of the tier: each armor slot gets the set's piece of that tier
     * (the replaced piece is stowed) and the uniform is remembered. True when all four pieces are worn.
     */
    public boolean equipFactionUniform(com.teldavo.cultivation.cultivation.equipment.EquipmentSet set,
                                   com.teldavo.cultivation.cultivation.ItemTier tier) {
        if (set == null || tier == null) return false;
        extra.m_128359_("FactionUniform", set.name());
        extra.m_128359_("FactionUniformTier", tier.id());
        int worn = 0;
        for (net.minecraft.world.entity.EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
            ItemStack current = m_6844_(slot);
            if (current.m_41720_() instanceof com.teldavo.cultivation.item.armor.SetArmorItem armor
                    && armor.setPiece().set() == set && armor.equipmentTier() == tier) {
                worn++;
                continue;
            }
            for (net.minecraft.world.item.Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues()) {
                if (item instanceof com.teldavo.cultivation.item.armor.SetArmorItem armor && armor.setPiece().set() == set
                        && armor.equipmentTier() == tier && armor.m_40402_() == slot) {
                    m_8061_(slot, new ItemStack(item));
                    stowReplaced(current);
                    worn++;
                    break;
                }
            }
        }
        return worn == NpcEquipmentRules.armorOrder().size();
    }

    /** Shows the material a builder carries in its hand (empty clears it). */
    public void showConstructionMaterial(ItemStack stack) {
        constructionMaterial = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
        m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, constructionMaterial);
    }

    /** The Tianji NPC's stock grows: its inventory gains the slips it is then given (nothing to resize here). */
    public void extendTianjiInventory() {
        extra.m_128379_("TianjiInventory", true);
    }

    /** Makes sure a floating-sect traveller can fly: it takes up sword flight. */
    public void ensureFloatingSectTravelEquipment() {
        extra.m_128379_("FloatingSectTravel", true);
    }

    // --- combat and movement ------------------------------------------------------------------------

    public int getCombatTicks() {
        return m_5448_() == null ? 0 : (int) Math.min(Integer.MAX_VALUE, gameTime() - extraLong("CombatSince", gameTime()));
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // A mortal adopts a new target only in real sight (it cannot track through walls).
        if (target != null && m_5448_() != target && getRealm() == Realm.MORTAL && !m_142582_(target)
                && target != m_21188_() && !personalHostility.contains(target.m_20148_()) && !isOrderedDefenseTarget(target)) return;
        // A sect ally is never taken as a target.
        if (target != null && isSameSectAlly(target)) return;
        // Nor, by an evil cultivator, an unprovoked monster; nor a player it likes too much.
        if (target != null && (isUnderMonsterTruce(target) || isPacifiedToward(target))) return;
        // Nor is a fighter of the same demon siege armies.
        if (target != null && com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance.isFriendly(this, target)) return;
        // A heart demon fights only its trial's combatants.
        if (target != null && isHeartDemonTrial() && serverHeartDemonParticipant() != null
                && !com.teldavo.cultivation.compat.maid.HeartDemonParticipant.combatant(target, this)) return;
        boolean freshTarget = target != null && m_5448_() != target;
        boolean combatStart = target != null && m_5448_() == null;
        if (freshTarget) extra.m_128356_("CombatSince", gameTime());
        // A channel aimed at another foe ends when the NPC turns to a new one.
        if (freshTarget) combatChannel.interruptForTargetReplacement(this, target);
        super.m_6710_(target);
        // Entering combat, a cultivator who knows Mirror Water Clone deploys it at once.
        if (combatStart && m_5448_() == target && NpcSpellCaster.knows(this, Spell.MIRROR_WATER_CLONE))
            NpcSpellCaster.castWithOutcome(this, Spell.MIRROR_WATER_CLONE, target);
        // So does one who knows Spirit Altar raise it behind himself (the combat-entry edge its game test names).
        if (combatStart && m_5448_() == target && NpcSpellCaster.knows(this, Spell.SPIRIT_ALTAR))
            NpcSpellCaster.castWithOutcome(this, Spell.SPIRIT_ALTAR, target);
        // And one who knows Wooden Guardian summons it (the combat-entry edge its game test names).
        if (combatStart && m_5448_() == target && NpcSpellCaster.knows(this, Spell.WOODEN_GUARDIAN))
            NpcSpellCaster.castWithOutcome(this, Spell.WOODEN_GUARDIAN, target);
        // Entering combat opens the Nine Heavens opener's window; one who knows Frost Mirror Armor
        // puts it on once that opener no longer holds first claim on Qi (the combat-start edge and
        // the deferral their game tests name).
        if (combatStart && m_5448_() == target) {
            nineHeavensOpenerWindowStart = gameTime();
            nineHeavensOpenerSpent = false;
            frostArmorOpenerPending = NpcSpellCaster.knows(this, Spell.FROST_MIRROR_ARMOR);
            tickCombatOpeners();
        }
        if (freshTarget) emitSectCombatCue(com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.CombatCue.PURSUIT);
    }

    /** A control effect (water prison...) holds the NPC: it drops its target until released. */
    public void suspendCombatTargetForControl() {
        m_6710_(null);
    }

    /** Takes the assigned foe of a mentor rescue as its combat target. */
    public void assignMentorRescue(@Nullable LivingEntity foe) {
        this.mentorRescueTarget = foe;
        if (foe != null && canUseCombatTarget(foe)) m_6710_(foe);
    }

    /** The rescue route's channel ends. */
    public void stopMentorRouteChannel() {
        cancelNpcCombatChannel();
        mentorRescueTarget = null;
    }

    /** Combat flight is available now or after a short wait. */
    public boolean canUseCombatFlightSoon() {
        return canFly();
    }

    /** Knocked down by a force: combat flight stops. */
    public void interruptNpcCombatFlightForKnockdown() {
        knockDownCombatFlight();
    }

    /** Whether the NPC is channeling a siege spell. */
    public boolean isNpcSiegeCombatChanneling() {
        return combatChannel.isSiegeChannel();
    }

    /** A flyer takes to the air for a siege route; false when it cannot fly. */
    public boolean requestSiegeRouteFlight() {
        if (!canFly()) return false;
        setNpcSwordFlightActive(true);
        m_20242_(true);
        return true;
    }

    /** A channel other than self-destruct holds the NPC in place. */
    public void settleCombatChannelMovement() {
        m_21573_().m_26573_();
        m_20256_(Vec3.f_82478_);
    }

    /** Self-destruct charge: keeps walking toward the target. */
    public void moveTowardEmergencySelfDestructTargetFromChannel(@Nullable LivingEntity target) {
        if (target != null) m_21573_().m_5624_(target, 1.2D);
    }

    /** The void-escape charge goes on while the NPC is alive and can start it. */
    public boolean canContinueNpcVoidEscapeCharge() {
        // Its own channel runs meanwhile; the channel checks the restraints.
        return m_6084_() && !isNpcSoulState() && !npcVoidEscapeActive && knowsSpell(Spell.VOID_ESCAPE);
    }

    /** The void escape completes: the NPC moves 16 blocks away from the threat. */
    public boolean completeNpcVoidEscapeCharge(@Nullable LivingEntity threat) {
        if (!canContinueNpcVoidEscapeCharge()) return false;
        beginNpcVoidEscapePhase();
        return true;
    }

    /** A carried talisman in the slot is used against the target (attached at the support block when given). */
    public boolean tryExecuteCarriedTalisman(int slot, @Nullable LivingEntity target, @Nullable BlockPos support) {
        if (slot < 0 || slot >= inventory.m_6643_() || target == null) return false;
        ItemStack stack = inventory.m_8020_(slot);
        if (stack.m_41619_()) return false;
        // One paper goes through the shared talisman executor (aimed at the target, or attached to
        // the supporting block's top); the carried stack pays one paper only when it went off.
        ItemStack paper = stack.m_41777_();
        paper.m_41764_(1);
        boolean executed = support == null
                ? com.teldavo.cultivation.talisman.TalismanExecutor.executeActive(this, paper, target)
                : com.teldavo.cultivation.talisman.TalismanExecutor.attachToBlock(this, paper, support, net.minecraft.core.Direction.UP);
        if (!executed) return false;
        stack.m_41774_(1);
        inventory.m_6596_();
        return true;
    }

    /** Answers a Qingqiu defense call: the attacker becomes its target; false when it cannot take it. */
    public boolean respondToQingqiuDefense(@Nullable LivingEntity attacker) {
        if (attacker == null) return false;
        // The settlement's defense borrows its target past the favour gate.
        UUID previous = qingqiuDefenseAttacker;
        qingqiuDefenseAttacker = attacker.m_20148_();
        if (!canUseCombatTarget(attacker)) {
            qingqiuDefenseAttacker = previous;
            return false;
        }
        m_6710_(attacker);
        return true;
    }

    /** The thief of its sect's treasury this NPC answers (a door guard or the treasury elder), or null. */
    @Nullable private UUID treasuryTheftTarget;

    /** Takes the thief of its sect's treasury as its target, past the favour gate; false when it may not. */
    public boolean respondToTreasuryTheft(LivingEntity thief) {
        UUID previous = treasuryTheftTarget;
        treasuryTheftTarget = thief.m_20148_();
        if (!canUseCombatTarget(thief)) {
            treasuryTheftTarget = previous;
            return false;
        }
        m_6710_(thief);
        return true;
    }

    /** The thief got away: the NPC drops him as target and attacker and stands down. */
    public void endTreasuryTheftResponse(UUID thief) {
        if (thief.equals(treasuryTheftTarget)) treasuryTheftTarget = null;
        if (m_5448_() != null && thief.equals(m_5448_().m_20148_())) m_6710_(null);
        if (m_21188_() != null && thief.equals(m_21188_().m_20148_())) m_6703_(null);
        m_21561_(false);
    }

    /** The Qingqiu defense against the attacker ended. */
    public void endQingqiuDefense(@Nullable UUID attacker) {
        if (attacker != null && attacker.equals(qingqiuDefenseAttacker)) {
            qingqiuDefenseAttacker = null;
            if (m_5448_() != null && attacker.equals(m_5448_().m_20148_())) m_6710_(null);
        }
    }

    // --- sect routines ----------------------------------------------------------------------------

    /** Shows a sect overhead line (id) right away. */
    public void forceSectOverheadBubble(int lineId) {
        setSectOverheadBubbleLineId(lineId);
    }

    public boolean isSectPitEscapeActive() {
        return extra.m_128471_("SectPitEscape");
    }

    /** The NPC's current part of the sect day. */
    public com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.Activity getSectDailyActivity() {
        return com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.Activity.byNetworkId(extra.m_128451_("SectActivity"));
    }

    public void setSectDailyActivity(com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.Activity activity) {
        extra.m_128405_("SectActivity", activity == null ? 0 : activity.networkId());
    }

    public void beginSectTeaching() {
        extra.m_128379_("SectTeaching", true);
        m_21573_().m_26573_();
    }

    public void endSectTraining() {
        extra.m_128473_("SectTeaching");
        setMeditatingOnCushion(false);
    }

    /** Sits down at the training place; false when the place is out of reach (over 2 blocks). */
    public boolean sitForSectTraining(@Nullable BlockPos place) {
        if (place == null || m_20238_(Vec3.m_82539_(place)) > 4.0D) return false;
        m_21573_().m_26573_();
        setMeditatingOnCushion(true);
        return true;
    }

    /** Sits down at the claimed rest place; false when not claimed or out of reach. */
    public boolean sitForWorkRest(@Nullable BlockPos place) {
        if (place == null || !place.equals(workRestPlace()) || m_20238_(Vec3.m_82539_(place)) > 4.0D) return false;
        beginWorkRestPose();
        return true;
    }

    public void beginWorkRestPose() {
        m_21573_().m_26573_();
        setMeditatingOnCushion(true);
    }

    public void clearWorkRestClaim() {
        endWorkRestPose();
    }

    public void beginSectTreasuryVisit() {
        m_21573_().m_26573_();
        extra.m_128356_("TreasuryVisitAt", gameTime());
    }

    /** A social visit begins: the NPC stops what it does and leaves its cushion. */
    public void beginSocialVisit() {
        m_21573_().m_26573_();
        setMeditatingOnCushion(false);
        m_8127_();
    }

    /** Gets ready for a rift crossing: it leaves its seat and stops. */
    public void prepareRiftTravel() {
        m_8127_();
        m_21573_().m_26573_();
    }

    /** Floating-sect flight qi per second: 1 per 100 max qi, at least 1. */
    public long floatingSectFlightUpkeep() {
        return Math.max(1L, getMaxQi() / 100L);
    }

    /** Pays one second of floating-sect flight; false when the qi runs out. */
    public boolean maintainFloatingSectFlight() {
        if (!deductQi(floatingSectFlightUpkeep())) return false;
        setNpcSwordFlightActive(true);
        return true;
    }

    /**
     * Moves to another level for a sect-journey recovery and returns the entity that now stands
     * there (itself when the level is the same). Into another level, as the game moves an entity,
     * a copy joins the destination and this body is removed only once the copy was admitted; a
     * refused join returns null and leaves this body where it was.
     */
    @Nullable
    public net.minecraft.world.entity.Entity changeDimensionForSectJourneyRecovery(net.minecraft.server.level.ServerLevel level, BlockPos landing) {
        if (level == null || landing == null) return null;
        if (level == m_9236_()) {
            m_264318_(level, landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D,
                    java.util.Set.of(), m_146908_(), m_146909_());
            return this;
        }
        // As Forge's changeDimension: a canceled EntityTravelToDimensionEvent keeps the body where it is.
        if (!net.minecraftforge.common.ForgeHooks.onTravelToDimension(this, level.m_46472_())) return null;
        if (!(m_6095_().m_20615_(level) instanceof WanderingCultivatorEntity copy)) return null;
        // The live values go along, the transient modifiers among them, as the saved data does not hold them.
        copy.m_21204_().m_22159_(m_21204_());
        copy.m_20361_(this);
        copy.m_7678_(landing.m_123341_() + 0.5D, landing.m_123342_(), landing.m_123343_() + 0.5D, m_146908_(), m_146909_());
        copy.setAuthorizedDimensionTransferAdmission(true);
        boolean admitted;
        try {
            admitted = level.m_8847_(copy);
        } finally {
            copy.setAuthorizedDimensionTransferAdmission(false);
        }
        if (!admitted) return null;
        m_142687_(net.minecraft.world.entity.Entity.RemovalReason.CHANGED_DIMENSION);
        return copy;
    }

    // --- city and Qingqiu --------------------------------------------------------------------------------

    public void syncCityIdentity(@Nullable com.teldavo.cultivation.city.CityRole role, @Nullable String name) {
        setCityRole(role);
        setCityNameToken(name);
    }

    /** A mortal city resident: no qi, no spells, only the beginner technique its seed may give; the seed fixes its looks. */
    public void initializeCityMortalProfile(long seed) {
        java.util.Random random = new java.util.Random(seed);
        setCurrentQi(0L);
        spellIds.clear();
        techniqueIds.clear();
        equippedTechniqueIds.clear();
        learnSectRewardTechnique(com.teldavo.cultivation.city.CityTrades.initialTechnique(seed));
        if (gender == 0) setGender(random.nextBoolean() ? GENDER_MALE : GENDER_FEMALE);
    }

    /** Sets the Qingqiu role and clan. */
    public void initializeQingqiuIdentity(QingqiuRole role, int clan) {
        setQingqiuRole(role);
        extra.m_128405_("QingqiuClan", clan);
    }

    /** A Qingqiu merchant's trade stock is rebuilt. */
    public void stockQingqiuMerchant() {
        regenerateOffers();
    }

    /** A stack kept in the stock and not sold (put in the inventory when there is room). */
    public void retainQingqiuStock(ItemStack stack) {
        if (stack != null && !stack.m_41619_() && inventory.m_19183_(stack)) inventory.m_19173_(stack.m_41777_());
    }

    // --- beast merchant (a ledger NPC standing in for a beast) ---------------------------------------------

    public void initializeBeastMerchant(CultivatorLike host) {
        refreshBeastMerchant(host);
        // The ledger stocks the natural goods of the beast it stands for: its UUID, race and lineage.
        m_20084_(host.asEntity().m_20148_());
        setNpcRace(host.race(), host.bloodline(), host.humanForm());
        stockNaturalGoods();
        regenerateOffers();
    }

    public void refreshBeastMerchant(CultivatorLike host) {
        if (host == null) return;
        setRealm(host.getRealm());
        m_6593_(host.asEntity().m_7755_());
    }

    // --- roles ---------------------------------------------------------------------------------------

    public boolean isFumoOfficer() {
        return extra.m_128471_("FumoOfficer");
    }

    /** Joins a Fumo squad; the leader is its captain. */
    public void assignFumoRole(boolean captain) {
        extra.m_128379_("FumoOfficer", true);
        extra.m_128379_("FumoCaptain", captain);
    }

    public boolean isBannerPlayer() {
        return extra.m_128471_("BannerPlayer");
    }

    /** Makes this NPC the projection of a player's soul in a banner: the player's name, realm and stage. */
    public void configureBannerPlayer(Player player, com.teldavo.cultivation.cultivation.CultivationData data, @Nullable CompoundTag profile) {
        extra.m_128379_("BannerPlayer", true);
        if (player != null) m_6593_(player.m_7755_());
        if (data != null) {
            setRealm(data.getRealm());
            setSubStage(data.getSubStage());
        }
        if (profile != null) extra.m_128365_("BannerProfile", profile.m_6426_());
    }

    // --- heart-demon trial --------------------------------------------------------------------------------

    /** Makes this NPC the heart demon of the participant, with the profile's band, realm and stage. */
    public void configureHeartDemonTrialParticipant(@Nullable LivingEntity participant,
                                                    @Nullable com.teldavo.cultivation.cultivation.CultivationData data,
                                                    com.teldavo.cultivation.cultivation.trial.HeartDemonTrialProfile profile) {
        this.heartDemonParticipant = participant;
        configureHeartDemonTrial(participant == null ? null : participant.m_20148_(), heartDemonCountdownSeconds);
        // The heart demon mirrors its owner's race, bloodline and form.
        if (data != null) setNpcRace(data.getRace(), data.getBloodline(), data.isHumanForm());
        if (profile != null) {
            extra.m_128359_("HeartDemonBand", profile.band().name());
            setRealm(profile.realm());
            setSubStage(profile.subStage());
        }
    }

    public com.teldavo.cultivation.cultivation.trial.HeartDemonTrialProfile.Band heartDemonBand() {
        try {
            return com.teldavo.cultivation.cultivation.trial.HeartDemonTrialProfile.Band.valueOf(extra.m_128461_("HeartDemonBand"));
        } catch (IllegalArgumentException e) {
            return com.teldavo.cultivation.cultivation.trial.HeartDemonTrialProfile.Band.NEUTRAL;
        }
    }

    /** Makes this NPC the heart demon of the player (as configureHeartDemonTrialParticipant). */
    public void configureHeartDemonTrial(@Nullable LivingEntity participant,
                                         @Nullable com.teldavo.cultivation.cultivation.CultivationData data,
                                         com.teldavo.cultivation.cultivation.trial.HeartDemonTrialProfile profile) {
        configureHeartDemonTrialParticipant(participant, data, profile);
    }

    /** The participant of the trial (server side), or null. */
    @Nullable
    public LivingEntity serverHeartDemonParticipant() {
        return heartDemonParticipant;
    }

    /**
     * The TLM appearance key ("ysm:<id>|<texture>" or "model:<id>") of the maid this heart demon
     * mirrors, or "" when the participant is no cultivating maid. Read from the participant's maid
     * state and kept in the extra data, so it outlives the participant reference.
     */
    public String heartDemonMaidModel() {
        if (heartDemonParticipant != null) {
            var state = com.teldavo.cultivation.compat.maid.MaidCultivationAccess.find(heartDemonParticipant);
            if (state != null && state.appearance() != null && !state.appearance().isEmpty()) {
                extra.m_128359_("HeartDemonMaidModel", state.appearance());
            }
        }
        return extra.m_128461_("HeartDemonMaidModel");
    }

    /** The owner of the heart demon on the client: the player in this level with the owner's UUID, or null. */
    @Nullable
    public Player clientHeartDemonOwner() {
        UUID owner = heartDemonOwnerUuid();
        return owner == null || m_9236_() == null ? null : m_9236_().m_46003_(owner);
    }

    /**
     * The demon was struck down by a lethal blow and the victory is not yet recorded: it is in
     * its defeat phase and the success has not been committed.
     */
    public boolean heartDemonLethalVictoryPending() {
        return heartDemonPhase() == HeartDemonPhase.DEFEAT && !heartDemonSuccessCommitted();
    }

    /** The trial was won and recorded. */
    public boolean heartDemonSuccessCommitted() {
        return extra.m_128471_("HeartDemonSuccess");
    }

    public void commitHeartDemonSuccess() {
        extra.m_128379_("HeartDemonSuccess", true);
    }


    /** Whether a sect ambient interaction runs at the game time (it runs until cancelled). */
    public boolean isSectAmbientInteractionActive(long gameTime) {
        return isSectAmbientInteractionActive();
    }

    // --- hooks of the special NPCs (Moyuan, Meng Po, Bai Suzhen) -------------------------------------

    /** Sets up the Moyuan demon: an evil, persistent NPC. */
    protected void configureMoyuanRole() {
        extra.m_128359_("Role", "moyuan");
        m_21530_();
        setMorality(MIN_MORALITY);
    }

    /** Brings the Moyuan loadout up to date: equipment is re-read from the stock. */
    protected boolean upgradeMoyuanLoadout() {
        reconcileEquipmentFromInventory(true);
        return true;
    }

    /** Sets up Meng Po: a neutral, persistent NPC. */
    protected void configureMengPoRole() {
        extra.m_128359_("Role", "meng_po");
        m_21530_();
        setMorality(0);
        setGender(GENDER_FEMALE);
        // The authored Meng Po, whatever the spawn pools say: a Wu of the ancestral blood and the
        // benevolent earth-saint corpse origin at the Quasi Saint peak, with her nine arts (Eight-Nine
        // the main), the realm's own zhenyuan allocation, a full pool and her formal loadout.
        setNpcRace(Race.WU, null, true);
        setWuBloodline(com.teldavo.cultivation.cultivation.race.WuBloodline.ANCESTRAL);
        setInnateOrigin(com.teldavo.cultivation.cultivation.race.InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE);
        setRealm(Realm.QUASI_SAINT);
        setSubStage(SubStage.PEAK);
        techniqueIds.clear();
        equippedTechniqueIds.clear();
        techniqueIds.addAll(com.teldavo.cultivation.cultivation.mengpo.MengPoLoadout.TECHNIQUES);
        equippedTechniqueIds.addAll(com.teldavo.cultivation.cultivation.mengpo.MengPoLoadout.TECHNIQUES);
        java.util.Arrays.fill(zhenyuanAttrs, com.teldavo.cultivation.cultivation.CultivationData
                .computeAutomaticZhenyuanAttrPerStat(realm, subStage));
        com.teldavo.cultivation.cultivation.mengpo.MengPoLoadout.seed(this);
        com.teldavo.cultivation.cultivation.mengpo.MengPoStaffRules.refresh(this);
        refreshRealmVitality();
        currentQi = getMaxQi();
    }

    /** Brings the Meng Po loadout up to date: her formal loadout and stock are seeded once more (false when they do not fit). */
    protected boolean upgradeMengPoLoadout() {
        return com.teldavo.cultivation.cultivation.mengpo.MengPoLoadout.seed(this);
    }

    /** Bai Suzhen's look: a woman in white. */
    protected void configureBaiSuzhenPresentation() {
        extra.m_128359_("Role", "bai_suzhen");
        setGender(GENDER_FEMALE);
    }

    /** Sits on the cushion at the position when within 1.4 blocks of it. */
    protected boolean sitOnCushion(@Nullable BlockPos cushion) {
        if (cushion == null || m_20238_(Vec3.m_82539_(cushion)) > 1.4D * 1.4D) return false;
        m_21573_().m_26573_();
        setMeditatingOnCushion(true);
        return true;
    }

    /** Walks toward the block at the speed. */
    protected void moveToward(@Nullable BlockPos pos, double speed) {
        if (pos != null) m_21573_().m_26519_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, speed);
    }

    /** The target hurt this NPC within the last 100 ticks. */
    protected boolean hasVerifiedDamageSense(@Nullable LivingEntity target) {
        return target != null && m_21188_() == target && f_19797_ - m_21213_() < 100;
    }

    /** The target is remembered as a personal enemy. */
    protected boolean hasRetainedCombatTargetMemory(@Nullable LivingEntity target) {
        return isPersonallyHostileTo(target);
    }

    /** Drops a death-book loot snapshot that was not committed. */
    protected void clearUncommittedDeathBookLootSnapshot() {
        extra.m_128473_("DeathBookLoot");
    }

    // --- Tianku banner souls ------------------------------------------------------------------------

    /** Sets up a Tianku soul: evil, persistent, the Yinluo demon canon known; a leader is marked. */
    protected void configureTiankuRole(boolean leader, boolean naturalBirth) {
        extra.m_128359_("Role", "tianku");
        extra.m_128379_("TiankuLeader", leader);
        extra.m_128379_("TiankuNatural", naturalBirth);
        m_21530_();
        setMorality(MIN_MORALITY);
        learnSectRewardTechnique(Technique.YINLUO_DEMON_CANON);
    }

    /** Keeps the Tianku soul's spells in step with its realm. */
    protected void upgradeTiankuProperty() {
        grantTiankuSpells();
    }

    /** Takes the target when it is a usable combat target (null clears the target). */
    protected void setMoralityTarget(@Nullable LivingEntity target) {
        if (target == null || canUseCombatTarget(target)) m_6710_(target);
    }

    /** Whether the NPC turns on the target by morality: their paths are opposed. */
    public boolean shouldAutoOpposeByMorality(@Nullable LivingEntity target) {
        return target != null && com.teldavo.cultivation.cultivation.MoralityHelper.areOpposedCultivators(this, target);
    }

    // ---------------------------------------------------------------------------------------
    // Save and load
    // ---------------------------------------------------------------------------------------

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("NpcEffectiveMaxHealth", m_21233_());
        saveWave2State(tag);
        saveHermitRoom(tag);
        saveRetainedCombatTarget(tag);
        saveQiSprings(tag);
        tag.m_128365_("NpcTalismanCombat", talismanCombat.save(gameTime()));
        // The custom spell library and the natural talisman stock's latch stand under their own keys.
        CompoundTag savedExtra = extra.m_6426_();
        savedExtra.m_128473_("CustomSpells");
        savedExtra.m_128473_("NpcNaturalTalismanStockSeeded");
        tag.m_128365_("npcExtra", savedExtra);
        tag.m_128365_("NpcCustomSpells", extra.m_128437_("CustomSpells", 10).m_6426_());
        tag.m_128379_("NpcNaturalTalismanStockSeeded", extra.m_128471_("NpcNaturalTalismanStockSeeded"));
        tag.m_128365_("taotie158", taotieState.save());
        tag.m_128356_("currentQi", currentQi);
        tag.m_128356_("maxQi", maxQi);
        tag.m_128356_("cultivationProgress", cultivationProgress);
        tag.m_128356_("maxCultivation", maxCultivation);
        tag.m_128379_("npcBreakingThrough", breakingThrough);
        tag.m_128405_("npcBreakthroughTicks", npcBreakthroughTicks);
        tag.m_128359_("subStageId", subStage.id());
        tag.m_128359_("realmId", realm.id());
        tag.m_128359_("race", race.id());
        if (bloodline != null) tag.m_128359_("bloodline", bloodline.id());
        tag.m_128379_("humanForm", humanForm);
        tag.m_128379_("combatQiPinned", combatQiPinned);
        tag.m_128359_("foundationDao", foundationDao.id());
        tag.m_128359_("goldenCoreDao", goldenCoreDao.id());
        tag.m_128356_("demonBurstReadyAt", demonBurstReadyAt);
        tag.m_128356_("demonBeastLockUntil", demonBeastLockUntil);
        tag.m_128356_("qiLayer", qiLayer);
        tag.m_128405_("looseImmortalTribulations", looseImmortalTribulations);
        tag.m_128405_("morality", morality);
        tag.m_128405_("gender", gender);
        tag.m_128405_("skinVariant", skinVariant);
        tag.m_128359_("cultivatorName", cultivatorNameStorage);
        if (spiritRoot != null) tag.m_128359_("spiritRoot", spiritRoot.id());
        if (physique != null) tag.m_128359_("physique", physique.id());
        tag.m_128365_("spells", stringList(spellIds));
        tag.m_128365_("techniques", stringList(techniqueIds));
        tag.m_128365_("equippedTechniqueSlots", stringList(equippedTechniqueIds));
        if (!techniqueIds.isEmpty()) tag.m_128359_("techniqueId", getTechniqueId());
        tag.m_128359_("sectId", sectId);
        tag.m_128359_("sectName", sectName);
        tag.m_128359_("role", sectRole.id());
        if (sectHome != null) tag.m_128356_("sectHome", sectHome.m_121878_());
        if (sectCorePos != null) tag.m_128356_("sectCore", sectCorePos.m_121878_());
        tag.m_128379_("sectGuard", sectGuard);
        tag.m_128379_("soulState", soulState);
        tag.m_128379_("difuReaper", difuReaper);
        tag.m_128379_("HeartDemonTrial", heartDemonTrial);
        tag.m_128359_("HeartDemonPhase", heartDemonPhase().name().toLowerCase(java.util.Locale.ROOT));
        tag.m_128379_("npcSwordFlightActive", swordFlightActive);
        tag.m_128379_("OnJourney", onSectJourney);
        tag.m_128359_("JourneyPurpose", sectJourneyPurpose);
        tag.m_128379_("sectReceptionGuard", sectReceptionGuard);
        tag.m_128379_("awaitingDeathReceiptReconcile", awaitingDeathReceiptReconcile);
        CompoundTag fav = new CompoundTag();
        for (Map.Entry<UUID, Integer> e : favorability.entrySet()) fav.m_128405_(e.getKey().toString(), e.getValue());
        tag.m_128365_("favorability", fav);
        ListTag hostile = new ListTag();
        for (UUID id : personalHostility) hostile.add(StringTag.m_129297_(id.toString()));
        tag.m_128365_("personalHostility", hostile);
        ListTag favorites = new ListTag();
        for (net.minecraft.world.item.Item item : favoriteItems) {
            favorites.add(StringTag.m_129297_(String.valueOf(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item))));
        }
        tag.m_128365_("FavoriteItems", favorites);
        ListTag items = new ListTag();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag entry = stack.m_41739_(new CompoundTag());
            entry.m_128405_("Slot", i);
            items.add(entry);
        }
        tag.m_128365_("Inventory", items);
        // The formal loadout in NpcCultivationLoadout's rows (a byte Slot each), its key written even when
        // empty so that a load never migrates it again; recovery rows wait for the body's admission.
        ListTag equipment = new ListTag();
        for (int i = 0; i < CULTIVATION_EQUIPMENT_SLOTS; i++) {
            if (cultivationEquipment[i].m_41619_()) continue;
            CompoundTag entry = cultivationEquipment[i].m_41739_(new CompoundTag());
            entry.m_128344_("Slot", (byte) i);
            equipment.add(entry);
        }
        tag.m_128365_("NpcCultivationLoadout", equipment);
        tag.m_128405_("NpcCultivationLoadoutVersion", 1);
        tag.m_128365_("tianji", tianjiState.m_6426_());
        if (pendingNpcDeathReceiptId != null) tag.m_128362_("pendingNpcDeathReceiptId", pendingNpcDeathReceiptId);
        tag.m_128379_("transferredDeathLootToCorpse", transferredDeathLootToCorpse);
        tag.m_128379_("rogueHermit", rogueHermit);
        tag.m_128356_("HermitCaveKey", hermitCaveKey);
        if (hermitHomeCenter != null) tag.m_128356_("HermitHome", hermitHomeCenter.m_121878_());
        if (heartDemonOwnerUuid != null) tag.m_128362_("HeartDemonOwner", heartDemonOwnerUuid);
        tag.m_128405_("heartDemonCountdownSeconds", heartDemonCountdownSeconds);
        tag.m_128356_("qiAbsorptionRemainderUnits", qiAbsorptionRemainderUnits);
        tag.m_128385_("zhenyuanAttrs", zhenyuanAttrs.clone());
        tag.m_128405_("qingqiuRole", qingqiuRole.ordinal());
        tag.m_128359_("wuBloodline", wuBloodline.id());
        tag.m_128359_("cityRole", cityRole.id());
        tag.m_128359_("cityNameToken", cityNameToken);
        tag.m_128405_("cultivatorNameFormat", cultivatorNameFormat);
        tag.m_128405_("surnameIdx", surnameIdx);
        tag.m_128405_("givenIdx", givenIdx);
        CultivatorNames.parse(cultivatorNameStorage).ifPresent(ref -> {
            tag.m_128405_("cultivatorNamePool", ref.pool().ordinal());
            tag.m_128405_("cultivatorNameSuffix", ref.suffix());
        });
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The maximum the health was saved under: the cached one, else the one the saved attributes give.
        float savedMaxHealth = tag.m_128425_("NpcEffectiveMaxHealth", 99) ? tag.m_128457_("NpcEffectiveMaxHealth") : m_21233_();
        loadWave2State(tag);
        loadHermitRoom(tag);
        loadRetainedCombatTarget(tag);
        loadQiSprings(tag);
        talismanCombat.load(tag.m_128469_("NpcTalismanCombat"), gameTime());
        if (tag.m_128441_("npcExtra")) {
            for (String key : List.copyOf(extra.m_128431_())) extra.m_128473_(key);
            extra.m_128391_(tag.m_128469_("npcExtra"));
            // A save without its own custom spell key holds no custom spells and derives none.
            extra.m_128473_("CustomSpells");
            if (tag.m_128441_("NpcCustomSpells")) extra.m_128365_("CustomSpells", tag.m_128437_("NpcCustomSpells", 10).m_6426_());
            else extra.m_128473_("NpcNaturalCustomSpells");
            if (tag.m_128471_("NpcNaturalTalismanStockSeeded")) extra.m_128379_("NpcNaturalTalismanStockSeeded", true);
        }
        if (tag.m_128441_("taotie158")) taotieState.load(tag.m_128469_("taotie158"));
        maxQi = tag.m_128441_("maxQi") ? Math.max(0L, tag.m_128454_("maxQi")) : maxQi;
        currentQi = Math.max(0L, tag.m_128454_("currentQi"));
        maxCultivation = tag.m_128441_("maxCultivation") ? Math.max(0L, tag.m_128454_("maxCultivation")) : maxCultivation;
        breakingThrough = tag.m_128471_("npcBreakingThrough");
        npcBreakthroughTicks = breakingThrough ? Math.max(0, tag.m_128451_("npcBreakthroughTicks")) : 0;
        cultivationProgress = Math.max(0L, tag.m_128454_("cultivationProgress"));
        if (tag.m_128441_("realmId")) setRealm(Realm.byId(tag.m_128461_("realmId")));
        if (tag.m_128441_("subStageId")) setSubStage(SubStage.byId(tag.m_128461_("subStageId")));
        Race savedRace = Race.fromId(tag.m_128461_("race"));
        BeastLineage savedBloodline = BeastLineage.byId(tag.m_128461_("bloodline"));
        if (savedBloodline == null && savedRace.hasBeastBloodline()) {
            // A beast-blooded save without a bloodline gets one seeded by the entity's identity, the same on every load.
            BeastLineage[] initial = BeastLineage.initialValues();
            java.util.UUID id = m_20148_();
            savedBloodline = initial[(int) Math.floorMod(id.getMostSignificantBits() ^ id.getLeastSignificantBits(), (long) initial.length)];
        }
        setNpcRace(savedRace, savedBloodline, !tag.m_128441_("humanForm") || tag.m_128471_("humanForm"));
        combatQiPinned = tag.m_128471_("combatQiPinned");
        setFoundationDao(FoundationDao.byId(tag.m_128461_("foundationDao")));
        setGoldenCoreDao(GoldenCoreDao.byId(tag.m_128461_("goldenCoreDao")));
        demonBurstReadyAt = tag.m_128454_("demonBurstReadyAt");
        demonBeastLockUntil = tag.m_128454_("demonBeastLockUntil");
        qiLayer = tag.m_128441_("qiLayer") ? Math.max(1L, tag.m_128454_("qiLayer")) : 1L;
        looseImmortalTribulations = Math.max(0, tag.m_128451_("looseImmortalTribulations"));
        morality = Math.max(MIN_MORALITY, Math.min(MAX_MORALITY, tag.m_128451_("morality")));
        if (tag.m_128441_("gender")) setGender(tag.m_128451_("gender"));
        if (tag.m_128441_("skinVariant")) {
            int variant = tag.m_128451_("skinVariant");
            skinVariant = variant < 0 ? -1
                    : skinVariantMatchesGender(variant, !isGenderMale()) ? variant
                    : NpcSkinPool.normalize(variant, !isGenderMale());
        }
        cultivatorNameStorage = tag.m_128461_("cultivatorName");
        spiritRoot = tag.m_128441_("spiritRoot") ? spiritRootById(tag.m_128461_("spiritRoot")) : null;
        physique = tag.m_128441_("physique") ? Physique.byId(tag.m_128461_("physique")) : Physique.MORTAL_BODY;
        readStringList(tag.m_128437_("spells", 8), spellIds, true);
        readStringList(tag.m_128437_("techniques", 8), techniqueIds, false);
        if (techniqueIds.isEmpty() && !tag.m_128461_("techniqueId").isEmpty()) techniqueIds.add(tag.m_128461_("techniqueId"));
        readStringList(tag.m_128437_("equippedTechniqueSlots", 8), equippedTechniqueIds, false);
        sectId = tag.m_128461_("sectId");
        sectName = tag.m_128461_("sectName");
        sectRole = tag.m_128441_("role") ? SectRole.byId(tag.m_128461_("role")) : SectRole.NONE;
        if (sectRole == null) sectRole = SectRole.NONE;
        sectHome = tag.m_128441_("sectHome") ? BlockPos.m_122022_(tag.m_128454_("sectHome")) : null;
        sectCorePos = tag.m_128441_("sectCore") ? BlockPos.m_122022_(tag.m_128454_("sectCore")) : null;
        sectGuard = tag.m_128471_("sectGuard");
        soulState = tag.m_128471_("soulState");
        difuReaper = tag.m_128471_("difuReaper");
        HeartDemonPhase phase = HeartDemonPhase.NONE;
        for (HeartDemonPhase p : HeartDemonPhase.values()) {
            if (p.name().equalsIgnoreCase(tag.m_128461_("HeartDemonPhase"))) phase = p;
        }
        // A saved trial without a phase is in its fight.
        if (phase == HeartDemonPhase.NONE && tag.m_128471_("HeartDemonTrial")) phase = HeartDemonPhase.COMBAT;
        setHeartDemonPhase(phase);
        swordFlightActive = tag.m_128471_("npcSwordFlightActive") && !soulState;
        onSectJourney = tag.m_128471_("OnJourney");
        sectJourneyPurpose = onSectJourney ? tag.m_128461_("JourneyPurpose") : "";
        sectReceptionGuard = tag.m_128471_("sectReceptionGuard");
        awaitingDeathReceiptReconcile = tag.m_128471_("awaitingDeathReceiptReconcile");
        favorability.clear();
        CompoundTag fav = tag.m_128469_("favorability");
        for (String key : fav.m_128431_()) {
            try {
                favorability.put(UUID.fromString(key), fav.m_128451_(key));
            } catch (IllegalArgumentException ignored) {
                // A malformed key is dropped.
            }
        }
        personalHostility.clear();
        ListTag hostile = tag.m_128437_("personalHostility", 8);
        for (int i = 0; i < hostile.size(); i++) {
            try {
                personalHostility.add(UUID.fromString(hostile.m_128778_(i)));
            } catch (IllegalArgumentException ignored) {
                // A malformed id is dropped.
            }
        }
        favoriteItems.clear();
        for (net.minecraft.nbt.Tag raw : tag.m_128437_("FavoriteItems", 8)) {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(raw.m_7916_());
            net.minecraft.world.item.Item item = id == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
            if (item != null && item != net.minecraft.world.item.Items.f_41852_) favoriteItems.add(item);
        }
        for (int i = 0; i < inventory.m_6643_(); i++) inventory.m_6836_(i, ItemStack.f_41583_);
        ListTag items = tag.m_128437_("Inventory", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag entry = items.m_128728_(i);
            int slot = entry.m_128451_("Slot");
            if (slot >= 0 && slot < inventory.m_6643_()) inventory.m_6836_(slot, ItemStack.m_41712_(entry));
        }
        java.util.Arrays.fill(cultivationEquipment, ItemStack.f_41583_);
        if (tag.m_128441_("NpcCultivationLoadout")) {
            // The part's loader keeps the first legal row of a slot, one item; every other item joins the recovery
            // (read back by loadWave2State) that waits for the body's admission.
            NpcCultivationLoadout loaded = new NpcCultivationLoadout(null);
            cultivationLoadoutRecovery.addAll(loaded.loadAndCollectRejected(tag.m_128437_("NpcCultivationLoadout", 10)));
            for (int i = 0; i < CULTIVATION_EQUIPMENT_SLOTS; i++) cultivationEquipment[i] = loaded.get(i);
        } else {
            // A save from before the loadout: the inventory's first four treasures and first four accessories
            // become formal, in their order (its game test); the rest stays trade stock.
            int treasures = 0;
            int accessories = 0;
            for (int i = 0; i < inventory.m_6643_(); i++) {
                ItemStack stack = inventory.m_8020_(i);
                if (treasures < CULTIVATION_TREASURE_SLOTS && com.teldavo.cultivation.inventory.TreasureItemPredicate.isTreasure(stack)) {
                    cultivationEquipment[treasures++] = stack.m_41620_(1);
                } else if (accessories < 4 && com.teldavo.cultivation.inventory.TreasureItemPredicate.isAccessory(stack)) {
                    cultivationEquipment[CULTIVATION_TREASURE_SLOTS + accessories++] = stack.m_41620_(1);
                }
            }
        }
        for (String key : new ArrayList<>(tianjiState.m_128431_())) tianjiState.m_128473_(key);
        tianjiState.m_128391_(tag.m_128469_("tianji"));
        pendingNpcDeathReceiptId = tag.m_128403_("pendingNpcDeathReceiptId") ? tag.m_128342_("pendingNpcDeathReceiptId") : null;
        transferredDeathLootToCorpse = tag.m_128471_("transferredDeathLootToCorpse");
        rogueHermit = tag.m_128471_("rogueHermit");
        hermitCaveKey = tag.m_128454_("HermitCaveKey");
        hermitHomeCenter = tag.m_128441_("HermitHome") ? BlockPos.m_122022_(tag.m_128454_("HermitHome")) : null;
        restrictHermitToHome();
        heartDemonOwnerUuid = tag.m_128403_("HeartDemonOwner") ? tag.m_128342_("HeartDemonOwner") : null;
        heartDemonCountdownSeconds = Math.max(0, tag.m_128451_("heartDemonCountdownSeconds"));
        heartDemonPhaseStart = gameTime();
        qiAbsorptionRemainderUnits = Math.max(0L, tag.m_128454_("qiAbsorptionRemainderUnits"));
        int[] attrs = tag.m_128465_("zhenyuanAttrs");
        for (int i = 0; i < zhenyuanAttrs.length; i++) zhenyuanAttrs[i] = i < attrs.length ? attrs[i] : 0;
        setQingqiuRole(QingqiuRole.decode(tag.m_128451_("qingqiuRole")));
        if (tag.m_128441_("wuBloodline")) setWuBloodline(com.teldavo.cultivation.cultivation.race.WuBloodline.byId(tag.m_128461_("wuBloodline")));
        setCityRole(tag.m_128441_("cityRole") ? com.teldavo.cultivation.city.CityRole.byId(tag.m_128461_("cityRole")) : null);
        cityNameToken = tag.m_128461_("cityNameToken");
        surnameIdx = tag.m_128451_("surnameIdx");
        givenIdx = tag.m_128451_("givenIdx");
        cultivatorNameFormat = tag.m_128451_("cultivatorNameFormat");
        if (cultivatorNameFormat >= CultivatorNames.FORMAT_GENDERED && tag.m_128441_("cultivatorNamePool")) {
            // The gendered name is decoded from its fields: pool ordinal, indices and suffix.
            CultivatorNames.NamePool[] pools = CultivatorNames.NamePool.values();
            int pool = Math.floorMod(tag.m_128451_("cultivatorNamePool"), pools.length);
            setCultivatorName(new CultivatorNames.NameRef(pools[pool], surnameIdx, givenIdx,
                    Math.max(0, tag.m_128451_("cultivatorNameSuffix"))));
        }
        trackNpcSoulIfApplicable(this);
        // A worn formal staff's health stands again before the saved (wounded) health is read back.
        com.teldavo.cultivation.cultivation.mengpo.MengPoStaffRules.refresh(this);
        refreshRealmVitality();
        // The saved (wounded) health is read back; where the maximum was rebuilt, its share of it is kept.
        if (tag.m_128425_("Health", 99)) {
            float savedHealth = tag.m_128457_("Health");
            m_21153_(savedMaxHealth > 0.0F && savedMaxHealth != m_21233_() ? m_21233_() * (savedHealth / savedMaxHealth) : savedHealth);
        }
    }

    @Nullable
    private static SpiritRoot spiritRootById(String id) {
        for (SpiritRoot root : SpiritRoot.values()) {
            if (root.id().equals(id)) return root;
        }
        return null;
    }

    private static ListTag stringList(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.m_129297_(value));
        return list;
    }

    /** Reads string entries in order; known spells keep only ids of existing spells, without duplicates. */
    private static void readStringList(ListTag list, List<String> into, boolean spells) {
        into.clear();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            String id = list.m_128778_(i);
            if (id.isEmpty() || !seen.add(id)) continue;
            if (spells && Spell.byId(id) == null) continue;
            into.add(id);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Charged combat channel, void-escape phase, combat-flight relaunch, sect defense calls,
    // sect-journey navigation throttle
    // ---------------------------------------------------------------------------------------

    /** The NPC's one charged spell channel (windup spells, self-destruct, void escape). */
    private final NpcCombatChannelController combatChannel = new NpcCombatChannelController();
    /** Void-escape phase: charges left before the phase breaks (10 when it starts, 0 when not phased). */
    private int npcVoidEscapeStability;
    private static final int VOID_ESCAPE_FULL_STABILITY = 10;
    private static final long VOID_ESCAPE_UPKEEP_QI = 5L;
    /** After combat flight is knocked out of the air, the NPC relaunches once this game time is reached. */
    private boolean npcCombatFlightRelaunchPending;
    private long npcCombatFlightRelaunchReadyGameTime;
    private int npcCombatFlightRelaunchRetryTicks = COMBAT_FLIGHT_RELAUNCH_TICKS;
    private static final int COMBAT_FLIGHT_RELAUNCH_TICKS = 60;
    /** Flight ended in the air: the NPC descends until it stands on physical ground. */
    private boolean npcSafeLanding;
    @Nullable private UUID sectEmergencySupportTarget;
    @Nullable private UUID sectCollectiveDefenseTarget;
    @Nullable private BlockPos sectJourneyNavGoal;
    private long sectJourneyNavLastIssue = Long.MIN_VALUE;
    private long sectJourneyNavBackoffUntil = Long.MIN_VALUE;
    private int sectJourneyNavIssued;
    private int sectJourneyNavSkipCooldown;
    private int sectJourneyNavSkipBackoff;
    private int sectJourneyNavUnreachable;
    private static final int SECT_JOURNEY_NAV_COOLDOWN_TICKS = 20;
    private static final int SECT_JOURNEY_NAV_BACKOFF_TICKS = 40;

    public NpcCombatChannelController combatChannelForGameTest() {
        return combatChannel;
    }

    public int getNpcVoidEscapeStability() {
        return npcVoidEscapeActive ? npcVoidEscapeStability : 0;
    }

    /** Enters the void phase: invisible, passes through blocks, leaves any mount, full stability. */
    private void beginNpcVoidEscapePhase() {
        npcVoidEscapeActive = true;
        npcVoidEscapeStability = VOID_ESCAPE_FULL_STABILITY;
        if (m_20159_()) m_8127_();
        m_6842_(true);
        f_19794_ = true;
    }

    /** Leaves the void phase and becomes solid and visible again. */
    public void endNpcVoidEscapePhase() {
        if (!npcVoidEscapeActive) return;
        npcVoidEscapeActive = false;
        npcVoidEscapeStability = 0;
        m_6842_(false);
        f_19794_ = false;
    }

    /** The phase costs five qi a tick; it breaks when the qi runs out. */
    private void tickNpcVoidEscapePhase() {
        if (!npcVoidEscapeActive) return;
        if (!m_6084_() || isNpcSoulState() || getCurrentQi() < VOID_ESCAPE_UPKEEP_QI) {
            endNpcVoidEscapePhase();
            return;
        }
        deductQi(VOID_ESCAPE_UPKEEP_QI);
        f_19794_ = true;
    }

    public boolean isNpcCombatFlightRelaunchPendingForGameTest() {
        return npcCombatFlightRelaunchPending;
    }

    public long npcCombatFlightRelaunchReadyGameTimeForGameTest() {
        return npcCombatFlightRelaunchReadyGameTime;
    }

    public int npcCombatFlightRelaunchRetryTicksForGameTest() {
        return npcCombatFlightRelaunchRetryTicks;
    }

    public boolean isNpcSafeLandingActiveForGameTest() {
        return npcSafeLanding;
    }

    /** Schedules the relaunch of combat flight after the retry delay (and lands safely meanwhile). */
    private void scheduleNpcCombatFlightRelaunch() {
        if (m_9236_() == null) return;
        npcCombatFlightRelaunchPending = true;
        npcCombatFlightRelaunchReadyGameTime = m_9236_().m_46467_() + npcCombatFlightRelaunchRetryTicks;
        if (!m_20096_()) npcSafeLanding = true;
    }

    /** Relaunches when the deadline is reached and there is still a target; ends safe landing on the ground. */
    private void tickNpcCombatFlightRelaunch() {
        // The relaunch itself is decided by the flight controllers (deadline, reason, reserve).
        // A safe landing takes no fall damage: the fall is not counted until the NPC stands again.
        if (npcSafeLanding) f_19789_ = 0.0F;
        if (npcSafeLanding && m_20096_()) npcSafeLanding = false;
    }

    /** A copy of each worn cultivation equipment stack (empty slots left out). */
    public List<ItemStack> cultivationEquipmentSnapshot() {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : cultivationEquipment) if (!stack.m_41619_()) out.add(stack.m_41777_());
        for (ItemStack stack : cultivationLoadoutRecovery) if (!stack.m_41619_()) out.add(stack.m_41777_());
        return out;
    }

    /** A sect member answers an emergency call against the attacker; false for outsiders or unusable targets. */
    public boolean assignSectEmergencySupport(@Nullable LivingEntity attacker) {
        if (attacker == null || isNpcSoulState() || isCombatActionSuppressedByControl() || !canUseCombatTarget(attacker)) return false;
        sectEmergencySupportTarget = attacker.m_20148_();
        m_6710_(attacker);
        emitSectCombatCue(com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.CombatCue.REINFORCEMENT);
        return true;
    }

    public boolean isSectEmergencySupportForGameTest(@Nullable UUID attacker) {
        return attacker != null && attacker.equals(sectEmergencySupportTarget);
    }

    @Nullable
    public UUID sectEmergencySupportTargetIdForGameTest() {
        return sectEmergencySupportTarget;
    }

    /** Ends the emergency support against that attacker (any, when null). */
    public void clearSectEmergencySupport(@Nullable UUID attacker) {
        if (attacker == null || attacker.equals(sectEmergencySupportTarget)) sectEmergencySupportTarget = null;
    }

    /** A sect member joins the sect's collective defense against the target. */
    public boolean assignSectCollectiveDefense(@Nullable LivingEntity target) {
        if (target == null || isNpcSoulState() || !canUseCombatTarget(target)) return false;
        // An alert against its own remembered foe keeps that foe its personal one.
        if (target.m_20148_().equals(retainedCombatTargetId)) return true;
        sectCollectiveDefenseTarget = target.m_20148_();
        retainedCombatTargetId = null;
        m_6710_(target);
        return true;
    }

    @Nullable
    public UUID sectCollectiveDefenseTargetIdForGameTest() {
        return sectCollectiveDefenseTarget;
    }

    /**
     * Walks toward a sect-journey goal without re-planning every tick: the same goal is re-issued
     * at most once per cooldown, and an unreachable goal backs off; a different goal goes through at once.
     * An issue made while airborne neither touches the navigation nor arms the backoff.
     */
    public void moveOnSectJourney(BlockPos goal, double speed) {
        if (goal == null || m_9236_() == null || !m_20096_()) return;
        long now = m_9236_().m_46467_();
        boolean sameGoal = goal.equals(sectJourneyNavGoal);
        if (sameGoal && now < sectJourneyNavBackoffUntil) { sectJourneyNavSkipBackoff++; return; }
        if (sameGoal && now < sectJourneyNavLastIssue + SECT_JOURNEY_NAV_COOLDOWN_TICKS) { sectJourneyNavSkipCooldown++; return; }
        sectJourneyNavGoal = goal.m_7949_();
        sectJourneyNavLastIssue = now;
        sectJourneyNavIssued++;
        boolean reachable = m_21573_().m_26519_(goal.m_123341_() + 0.5D, goal.m_123342_(), goal.m_123343_() + 0.5D, speed);
        if (!reachable) {
            sectJourneyNavUnreachable++;
            sectJourneyNavBackoffUntil = now + SECT_JOURNEY_NAV_BACKOFF_TICKS;
        } else {
            sectJourneyNavBackoffUntil = Long.MIN_VALUE;
        }
    }

    /** The navigation counters since the last drain, as "issued=N,skipCd=N,skipBo=N,unreach=N"; resets them. */
    public String drainSectJourneyNavCounters() {
        String line = "issued=" + sectJourneyNavIssued + ",skipCd=" + sectJourneyNavSkipCooldown
                + ",skipBo=" + sectJourneyNavSkipBackoff + ",unreach=" + sectJourneyNavUnreachable;
        sectJourneyNavIssued = 0;
        sectJourneyNavSkipCooldown = 0;
        sectJourneyNavSkipBackoff = 0;
        sectJourneyNavUnreachable = 0;
        return line;
    }

    /** aiStep: on the server the charged channel, the void phase and the flight relaunch advance each tick. */
    @Override
    public void m_8107_() {
        if (m_9236_() != null && !m_9236_().f_46443_) tickCombatTargetValidityForGameTest();
        super.m_8107_();
        if (m_9236_() == null || m_9236_().f_46443_) return;
        tickHeartDemonTrial();
        tickOrdinaryAcceleratedPhase();
        // Every 5 ticks a held NPC tries to free itself (a Moyuan does so in its own tick).
        if (!(this instanceof MoyuanEntity) && m_9236_().m_46467_() % 5 == 0) NpcSpellCaster.trySelfRescue(this);
        if (combatChannel.isActive()) combatChannel.tick(this);
        tickNpcVoidEscapePhase();
        tickNpcCombatFlightRelaunch();
        // Behaviour (retaliation, flight, threat dodging, the hermit routine) needs AI; passive upkeep does not.
        boolean ai = !m_21525_();
        if (ai) retaliateAgainstRememberedThreat();
        if (ai) tickCombatOpeners();
        // A serious encounter manifests the Dharma body: the handler's decision tick, then its upkeep.
        if (ai) com.teldavo.cultivation.event.DharmaBodyManifestationHandler.tickNpcCombatDecision(this, m_5448_());
        com.teldavo.cultivation.event.DharmaBodyManifestationHandler.tickNpcRuntime(this);
        // One who knows Tide of Renewal sends it out when its group runs low (the handler's NPC rule).
        if (ai && NpcSpellCaster.knows(this, Spell.TIDE_OF_RENEWAL) && com.teldavo.cultivation.event.TideOfRenewalHandler.canNpcCast(this))
            NpcSpellCaster.castWithOutcome(this, Spell.TIDE_OF_RENEWAL, null);
        if (ai && !com.teldavo.cultivation.worldgen.floating.FloatingSectFlight.tick(this)) tickFlightAiStep();
        tickNpcQiSpring();
        if (ai) tickTalismanCombat();
        // A journey marker without a journey in sect data is stale and is dropped; a real journey
        // takes its step (wherever the body stands).
        if (isOnSectJourney() && !com.teldavo.cultivation.cultivation.sect.SectSavedData.hasDurableJourneyOwnerAcrossDimensions(this)) {
            setSectJourneyState(false, null);
        }
        com.teldavo.cultivation.cultivation.sect.SectSavedData.tickNpcJourneyAcrossDimensions(this);
        // A sect expedition trip takes its step: the walk out to the gate, or the way home with its cargo.
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level) com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).expedition.tick(this);
        // A tower-claim guard takes its duty step: its post beside its gate, the walk to the gate or the way home.
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level) com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).towerClaims.tick(this);
        // A Fumo officer on duty takes its orders: the target it is assigned, or none while it enters or departs.
        if (ai && com.teldavo.cultivation.fumo.FumoSquad.onDuty(this)) com.teldavo.cultivation.fumo.FumoSquad.updateOrders(this);
        // A sect worker's queued facility assignment (the facilities screen's assign) is applied on its step.
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level) com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).facilities.tick(this);
        if (ai) threatDetector.tick(this);
        tickTimeAccelerationSafety();
        com.teldavo.cultivation.event.NpcPassiveSpellHandler.tick(this);
        if (ai && rogueHermit && f_19797_ % 10 == 0) {
            // A hermit the siege took (or released to wander) leaves its cave routine and its bound to home.
            if (isSiegeHomeRoutineSuppressed()) m_21446_(BlockPos.f_121853_, -1);
            else tickRogueHermitRoutineForGameTest();
        }
        sectVoidTravelTicks = isSectVoidTravelActive() ? sectVoidTravelTicks + 1 : 0;
        tickSectPerformance();
        // A construction disciple given a core's build order works it (the walk to the site, then its blocks).
        if (ai && com.teldavo.cultivation.cultivation.sect.SectBuildOrder.assigned(this))
            com.teldavo.cultivation.cultivation.sect.SectLabor.tick(this, com.teldavo.cultivation.cultivation.sect.SectDepartmentType.CONSTRUCTION);
        tickDepartmentWork();
        tickSectDailyActivity();
        tickSectOverheadBubble();
        tickSectAmbientInteractionForGameTest();
        tickLifespanEmergencyCultivation();
        if (breakingThrough) tickNpcBreakthroughWindup();
        else tickNpcCultivationAutonomy();
    }

    private void saveWave2State(CompoundTag tag) {
        tag.m_128405_("npcVoidEscapeStability", npcVoidEscapeActive ? npcVoidEscapeStability : 0);
        tag.m_128379_("npcCombatFlightRelaunchPending", npcCombatFlightRelaunchPending);
        tag.m_128356_("npcCombatFlightRelaunchReadyGameTime", npcCombatFlightRelaunchReadyGameTime);
        tag.m_128405_("npcCombatFlightRelaunchRetryTicks", npcCombatFlightRelaunchRetryTicks);
        tag.m_128379_("npcSafeLanding", npcSafeLanding);
        tag.m_128379_("npcSafeLandingActive", npcSafeLanding);
        tag.m_128359_("npcCombatFlightMode", npcCombatFlightMode);
        ListTag recovery = new ListTag();
        for (ItemStack stack : cultivationLoadoutRecovery) if (!stack.m_41619_()) recovery.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_("NpcCultivationLoadoutRecovery", recovery);
        if (sectEmergencySupportTarget != null) tag.m_128362_("sectEmergencySupportTarget", sectEmergencySupportTarget);
        if (sectCollectiveDefenseTarget != null) tag.m_128362_("sectCollectiveDefenseTarget", sectCollectiveDefenseTarget);
    }

    private void loadWave2State(CompoundTag tag) {
        int stability = tag.m_128451_("npcVoidEscapeStability");
        if (stability > 0) { beginNpcVoidEscapePhase(); npcVoidEscapeStability = Math.min(VOID_ESCAPE_FULL_STABILITY, stability); }
        npcCombatFlightRelaunchPending = tag.m_128471_("npcCombatFlightRelaunchPending");
        npcCombatFlightRelaunchReadyGameTime = tag.m_128454_("npcCombatFlightRelaunchReadyGameTime");
        if (tag.m_128441_("npcCombatFlightRelaunchRetryTicks")) npcCombatFlightRelaunchRetryTicks = Math.max(1, tag.m_128451_("npcCombatFlightRelaunchRetryTicks"));
        npcSafeLanding = tag.m_128471_("npcSafeLanding");
        if (tag.m_128441_("npcSafeLandingActive")) npcSafeLanding = tag.m_128471_("npcSafeLandingActive");
        npcCombatFlightMode = tag.m_128441_("npcCombatFlightMode") ? tag.m_128461_("npcCombatFlightMode") : "none";
        cultivationLoadoutRecovery.clear();
        ListTag recovery = tag.m_128437_("NpcCultivationLoadoutRecovery", 10);
        for (int i = 0; i < recovery.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(recovery.m_128728_(i));
            if (!stack.m_41619_()) cultivationLoadoutRecovery.add(stack);
        }
        // An old save kept only the retry counter: the absolute deadline is rebuilt when the NPC joins a level.
        relaunchDeadlinePendingAdmission = npcCombatFlightRelaunchPending && !tag.m_128441_("npcCombatFlightRelaunchReadyGameTime");
        sectEmergencySupportTarget = tag.m_128403_("sectEmergencySupportTarget") ? tag.m_128342_("sectEmergencySupportTarget") : null;
        sectCollectiveDefenseTarget = tag.m_128403_("sectCollectiveDefenseTarget") ? tag.m_128342_("sectCollectiveDefenseTarget") : null;
    }

    /** The rogue hermit's cave room (absolute) and the meditation cushion it claims there. */
    @Nullable private net.minecraft.world.level.levelgen.structure.BoundingBox hermitBounds;
    @Nullable private BlockPos hermitCushion;

    /** Makes the NPC the hermit of a rogue cave with its room bounds and cushion (either may be null). */
    public void configureRogueHermit(long caveKey, @Nullable net.minecraft.world.level.levelgen.structure.BoundingBox bounds,
                                     @Nullable BlockPos cushion) {
        configureRogueHermit(caveKey, cushion != null ? cushion : bounds == null ? null : bounds.m_162394_());
        this.hermitBounds = bounds;
        this.hermitCushion = cushion == null ? null : cushion.m_7949_();
        restrictHermitToHome();
    }

    /** Whether the position lies in the hermit's cave room (false without a room). */
    public boolean hermitBoundsContains(@Nullable BlockPos pos) {
        return pos != null && hermitBounds != null && hermitBounds.m_71051_(pos);
    }

    @Nullable
    public BlockPos hermitCushionPos() {
        return hermitCushion;
    }

    /** Hands the hermit the sect token of its cave: it goes into the NPC's own inventory. */
    public void giveHermitToken(ItemStack token) {
        if (token == null || token.m_41619_()) return;
        m_35311_().m_19173_(token);
    }

    /**
     * Forgets hermit state kept outside the entities when a server stops. Every piece of a
     * hermit's state (cave key, room, cushion, token) lives on the entity itself; only the
     * throttle of the hermits' trips home is held statically.
     */
    public static void clearHermitRuntimeState() {
        synchronized (HERMIT_RETURN_ATTEMPTS) {
            HERMIT_RETURN_ATTEMPTS.clear();
        }
    }

    /**
     * Whether a technique belongs to the NPC's own family: universal and human dao for everyone (a
     * demon keeps the human arts it has), beast arts for demons, and a lineage art only for its own bloodline.
     */
    public boolean ownsTechniqueFamily(@Nullable Technique technique) {
        if (technique == null) return false;
        if (technique.isUniversalDao()) return true;
        if (race == Race.HUMAN) return technique.isHumanDao();
        if (!technique.isBeastDao()) return technique.isHumanDao();
        return !technique.isLineageArt() || (bloodline != null && technique.lineageTag() == bloodline);
    }

    /**
     * Drops a combat target that is gone, dead or no longer a usable target (and with it the
     * aggression and the path to it), and a remembered attacker that is no longer a usable target;
     * each independently. Runs first in each server AI step.
     */
    public void tickCombatTargetValidityForGameTest() {
        LivingEntity target = m_5448_();
        if (target != null && (!target.m_6084_() || target.m_213877_() || !canUseCombatTarget(target))) {
            m_6710_(null);
            m_21561_(false);
            m_21573_().m_26573_();
        }
        LivingEntity threat = m_21188_();
        if (threat != null && (!threat.m_6084_() || threat.m_213877_() || !canUseCombatTarget(threat))) {
            m_6703_(null);
        }
        // A target that died takes its memory with it; the memory then ages.
        if (target != null && target.m_21224_() && target.m_20148_().equals(retainedCombatTargetId)) retainedCombatTargetId = null;
        if (m_9236_() != null && !m_9236_().f_46443_) ageRetainedCombatTarget(m_9236_().m_46467_());
    }

    /** Makes a scheduled combat-flight relaunch due now. */
    public void expireNpcCombatFlightRelaunchCooldownForGameTest() {
        if (npcCombatFlightRelaunchPending && m_9236_() != null) {
            npcCombatFlightRelaunchReadyGameTime = m_9236_().m_46467_();
        }
    }

    private void saveHermitRoom(CompoundTag tag) {
        if (hermitBounds != null) {
            tag.m_128356_("HermitBoundsMin", new BlockPos(hermitBounds.m_162395_(), hermitBounds.m_162396_(), hermitBounds.m_162398_()).m_121878_());
            tag.m_128356_("HermitBoundsMax", new BlockPos(hermitBounds.m_162399_(), hermitBounds.m_162400_(), hermitBounds.m_162401_()).m_121878_());
        }
        if (hermitCushion != null) tag.m_128356_("HermitCushion", hermitCushion.m_121878_());
    }

    private void loadHermitRoom(CompoundTag tag) {
        hermitBounds = tag.m_128441_("HermitBoundsMin") && tag.m_128441_("HermitBoundsMax")
                ? net.minecraft.world.level.levelgen.structure.BoundingBox.m_162375_(
                        BlockPos.m_122022_(tag.m_128454_("HermitBoundsMin")), BlockPos.m_122022_(tag.m_128454_("HermitBoundsMax"))) : null;
        hermitCushion = tag.m_128441_("HermitCushion") ? BlockPos.m_122022_(tag.m_128454_("HermitCushion")) : null;
    }

    /** Binds a hermit with a cave room to its home, within half the room's wider horizontal span. */
    private void restrictHermitToHome() {
        if (!rogueHermit || hermitBounds == null || hermitHomeCenter == null) return;
        m_21446_(hermitHomeCenter, Math.max(1, Math.max(hermitBounds.m_71056_(), hermitBounds.m_71058_()) / 2));
    }

    /**
     * Moves the NPC's death loot into its corpse under a durable death receipt (NpcDeathReceiptSavedData), all or
     * nothing: the receipt is prepared first, then the corpse takes exactly its loot, and only then the source is
     * cleared. When the corpse refuses it, nothing moves, the receipt is marked a conflict and the transfer latch
     * stays unset. A receipt already written for this owner, corpse and ownership is replayed instead, so a stale
     * source is cleared without adding its loot twice. The soul keeps the receipt as its pending one.
     */
    public boolean moveDeathLootToCorpse(@Nullable CorpseEntity corpse) {
        if (corpse == null || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
        List<ItemStack> ownership = currentDeathOwnershipSnapshot();
        NpcDeathReceiptSavedData.Receipt receipt = journal.findCorpseReceipt(m_20148_(), corpse.m_20148_());
        if (receipt == null || receipt.state() == NpcDeathReceiptSavedData.State.CONFLICT
                || !NpcDeathReceiptSavedData.sameOrderedStacks(receipt.ownershipSnapshot(), ownership)) {
            // What the corpse receives keeps one fifth of each spirit-stone stack (NpcSpiritStoneDeathLoot).
            List<ItemStack> drops = com.teldavo.cultivation.loot.NpcSpiritStoneDeathLoot.copyForDeath(m_20148_(), currentDeathLootSnapshot());
            // The body's own blood essence goes with it for certain, as a beast's goes into its corpse.
            ItemStack essence = com.teldavo.cultivation.cultivation.BloodEssenceRules.forBody(this);
            if (!essence.m_41619_() && com.teldavo.cultivation.loot.WorldNaturalLoot.allowsDeathDrop(this, essence)) drops.add(essence);
            // A dark-path or soul-path cultivator's materials (DarkDaoRoutes), then its bones where they still fit (CorpseBoneLoot).
            com.teldavo.cultivation.cultivation.DarkDaoRoutes.appendDeathMaterials(this, drops);
            com.teldavo.cultivation.loot.CorpseBoneLoot.appendToReceipt(this, drops);
            try {
                receipt = journal.prepareCorpse(level.m_7654_(), this, corpse.m_20148_(),
                        corpse.m_9236_().m_46472_().m_135782_().toString(), ownership, drops);
            } catch (IllegalStateException refused) {
                // Loot beyond the corpse's room, or a receipt that could not be made durable: nothing moves.
                return false;
            }
        }
        if (corpse.commitNpcDeathLoot(receipt) == CorpseEntity.NpcDeathLootCommitResult.REJECTED) {
            if (receipt.state() == NpcDeathReceiptSavedData.State.PREPARED) journal.markConflict(level.m_7654_(), receipt.receiptId());
            return false;
        }
        if (receipt.state() == NpcDeathReceiptSavedData.State.PREPARED) journal.markApplied(level.m_7654_(), receipt.receiptId());
        clearDeathLootWithoutDrop();
        inventory.m_6596_();
        transferredDeathLootToCorpse = true;
        pendingNpcDeathReceiptId = receipt.receiptId();
        awaitingDeathReceiptReconcile = false;
        return true;
    }

    /** How long a combat target is remembered after it was last held (one minute). */
    public static final long COMBAT_TARGET_MEMORY_TICKS = 20L * 60L;
    /** The remembered combat target (a lease that runs out at the given game time). */
    @Nullable private UUID retainedCombatTargetId;
    private long retainedCombatTargetExpiry;

    @Nullable
    public UUID retainedCombatTargetIdForGameTest() {
        return retainedCombatTargetId;
    }

    public void plantRetainedCombatTargetForGameTest(@Nullable UUID targetId, long expiryGameTime) {
        retainedCombatTargetId = targetId;
        retainedCombatTargetExpiry = expiryGameTime;
    }

    /**
     * The combat-target memory: while the NPC is stunned it lets go of the target but keeps the
     * lease; once free again it takes back exactly the remembered target when that one is still
     * loaded, alive and a usable target. The lease itself ages each AI step (ageRetainedCombatTarget).
     */
    public void tickRetainedCombatTargetForGameTest() {
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        long now = level.m_46467_();
        ageRetainedCombatTarget(now);
        LivingEntity current = m_5448_();
        boolean stunned = com.teldavo.cultivation.event.PalmThunderHandler.hasStunRuntimeForGameTest(this);
        if (stunned) {
            if (current != null) {
                if (retainedCombatTargetId == null && !current.m_20148_().equals(sectEmergencySupportTarget)
                        && !current.m_20148_().equals(sectCollectiveDefenseTarget)) {
                    retainedCombatTargetId = current.m_20148_();
                    retainedCombatTargetExpiry = now + COMBAT_TARGET_MEMORY_TICKS;
                }
                m_6710_(null);
            }
            return;
        }
        if (current != null || retainedCombatTargetId == null) return;
        net.minecraft.world.entity.Entity remembered = level.m_8791_(retainedCombatTargetId);
        if (remembered instanceof LivingEntity living && living.m_6084_() && canUseCombatTarget(living)) {
            m_6710_(living);
        }
    }

    /** Game time of each player's last death: a lease on him that began at or before it is void. */
    private static final java.util.Map<UUID, Long> COMBAT_TARGET_AMNESTY = new java.util.concurrent.ConcurrentHashMap<>();

    /** A player died at this game time (SoulStateHandler.clearTransientDeathAggro). */
    public static void grantCombatTargetAmnesty(@Nullable UUID player, long gameTime) {
        if (player != null) COMBAT_TARGET_AMNESTY.merge(player, gameTime, Math::max);
    }

    /**
     * Each AI step: a lease runs out after its time (60 s after it began) or when its target died
     * at or after it began, and a held target out of pursuit range goes with it; a usable target
     * held within pursuit range renews it.
     */
    private void ageRetainedCombatTarget(long now) {
        if (retainedCombatTargetId != null) {
            Long died = COMBAT_TARGET_AMNESTY.get(retainedCombatTargetId);
            if (now > retainedCombatTargetExpiry
                    || died != null && retainedCombatTargetExpiry - COMBAT_TARGET_MEMORY_TICKS <= died) {
                LivingEntity held = m_5448_();
                if (held != null && retainedCombatTargetId.equals(held.m_20148_()) && !isWithinCombatPursuitRange(held)) m_6710_(null);
                retainedCombatTargetId = null;
            }
        }
        LivingEntity current = m_5448_();
        if (current != null && current.m_6084_() && canUseCombatTarget(current) && isWithinCombatPursuitRange(current)) {
            retainedCombatTargetId = current.m_20148_();
            retainedCombatTargetExpiry = now + COMBAT_TARGET_MEMORY_TICKS;
        }
    }

    /** A remembered target whose body is not in the level (unloaded) keeps the target slot for it. */
    private boolean awaitsRetainedCombatTarget() {
        return retainedCombatTargetId != null && m_5448_() == null
                && m_9236_() instanceof net.minecraft.server.level.ServerLevel level && level.m_8791_(retainedCombatTargetId) == null;
    }

    private void saveRetainedCombatTarget(CompoundTag tag) {
        if (retainedCombatTargetId != null) {
            tag.m_128362_("RetainedCombatTarget", retainedCombatTargetId);
            tag.m_128356_("RetainedCombatTargetExpiresAt", retainedCombatTargetExpiry);
        }
    }

    private void loadRetainedCombatTarget(CompoundTag tag) {
        retainedCombatTargetId = tag.m_128403_("RetainedCombatTarget") ? tag.m_128342_("RetainedCombatTarget") : null;
        retainedCombatTargetExpiry = tag.m_128454_("RetainedCombatTargetExpiresAt");
    }

    /** Qi spring pills: ticks left of each tier's spring (by tier ordinal). */
    private final long[] qiSpringRemainingTicks = new long[com.teldavo.cultivation.cultivation.alchemy.PillTier.values().length];
    @Nullable private LivingEntity lastQiSpringTarget;

    public long getQiSpringRemainingTicks(com.teldavo.cultivation.cultivation.alchemy.PillTier tier) {
        return tier == null ? 0L : qiSpringRemainingTicks[tier.ordinal()];
    }

    public void setQiSpringRemainingTicksForGameTest(com.teldavo.cultivation.cultivation.alchemy.PillTier tier, long ticks) {
        if (tier != null) qiSpringRemainingTicks[tier.ordinal()] = Math.max(0L, ticks);
    }

    private long qiSpringPulse() {
        return com.teldavo.cultivation.item.QiSpringPillItem.recoveryForTierActivity(
                ordinal -> ordinal >= 0 && ordinal < qiSpringRemainingTicks.length && qiSpringRemainingTicks[ordinal] > 0L,
                getMaxQi());
    }

    /**
     * The springs run down one tick at a time and give their qi once a second. A fighting NPC eats
     * a qi spring pill of a tier whose spring is not running when it takes a new target and then every
     * 40 ticks (tick 10 of each 40): the spring starts at full length and pays its first pulse at once.
     */
    private void tickNpcQiSpring() {
        tickQiSpringClock();
        LivingEntity target = m_5448_();
        boolean trigger = target != null && (target != lastQiSpringTarget || f_19797_ % 40 == 10);
        lastQiSpringTarget = target;
        if (!trigger || isNpcSoulState() || blocksRealResourceSpendForSectAmbientPresentation()) return;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_() || !(stack.m_41720_() instanceof com.teldavo.cultivation.item.QiSpringPillItem pill)) continue;
            int tier = pill.tier().ordinal();
            if (qiSpringRemainingTicks[tier] > 0L) continue;
            stack.m_41774_(1);
            inventory.m_6596_();
            qiSpringRemainingTicks[tier] = com.teldavo.cultivation.item.QiSpringPillItem.DURATION_TICKS;
            addQi(qiSpringPulse());
            return;
        }
    }

    /** One tick of the running qi springs: each counts down, and on a whole second of the NPC's age they pay their pulse. */
    private void tickQiSpringClock() {
        tickQiSpringClock(f_19797_);
    }

    private void tickQiSpringClock(int age) {
        boolean anyActive = false;
        for (int i = 0; i < qiSpringRemainingTicks.length; i++) {
            if (qiSpringRemainingTicks[i] > 0L) { qiSpringRemainingTicks[i]--; anyActive = true; }
        }
        if (anyActive && age % 20 == 0) addQi(qiSpringPulse());
    }

    private void saveQiSprings(CompoundTag tag) {
        for (com.teldavo.cultivation.cultivation.alchemy.PillTier tier : com.teldavo.cultivation.cultivation.alchemy.PillTier.values()) {
            if (qiSpringRemainingTicks[tier.ordinal()] > 0L) tag.m_128356_("qiSpring_" + tier.name(), qiSpringRemainingTicks[tier.ordinal()]);
        }
    }

    private void loadQiSprings(CompoundTag tag) {
        for (com.teldavo.cultivation.cultivation.alchemy.PillTier tier : com.teldavo.cultivation.cultivation.alchemy.PillTier.values()) {
            qiSpringRemainingTicks[tier.ordinal()] = Math.max(0L, tag.m_128454_("qiSpring_" + tier.name()));
        }
    }

    /**
     * Whether morality alone makes this NPC turn on the other: their morality paths oppose, and
     * the two are not of the same sect (sect friendship outranks morality).
     */
    public boolean shouldAutoOpposeByMoralityForGameTest(@Nullable LivingEntity other) {
        if (other == null || other == this || !com.teldavo.cultivation.cultivation.MoralityHelper.areOpposedCultivators(this, other)) return false;
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                && com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).sameSect(this, other)) return false;
        return true;
    }

    /** Radius of the automatic target scan, in blocks. */
    private static final double AUTOMATIC_TARGET_SCAN_RADIUS = 16.0D;

    /**
     * The target the automatic scan would pick now: the nearest living hostile (a monster, an
     * opposed cultivator or a personal enemy) that the NPC senses and may fight; null when none.
     */
    @Nullable
    public LivingEntity automaticTargetCandidateForGameTest() {
        // The query answers even while the automatic target goal is switched off: switching it off
        // stops the goal from adopting, not the scan rule itself.
        if (m_9236_() == null || m_9236_().f_46443_ || isNpcSoulState() || isTradingFreeze()) return null;
        List<LivingEntity> around = m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(AUTOMATIC_TARGET_SCAN_RADIUS),
                e -> e != this && e.m_6084_());
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity candidate : around) {
            boolean hostile = candidate instanceof net.minecraft.world.entity.monster.Enemy
                    || isPersonallyHostileTo(candidate) || shouldAutoOpposeByMoralityForGameTest(candidate);
            // A new target is acquired only in real sight; tracking without sight keeps known targets only.
            if (!hostile || !m_142582_(candidate) || !canUseCombatTarget(candidate)) continue;
            double distance = m_20280_(candidate);
            if (distance < bestDistance) { best = candidate; bestDistance = distance; }
        }
        return best;
    }

    /**
     * The armor set of the uniform the NPC wears: its sect's uniform set, else the faction uniform
     * it was dressed in; null when it wears none.
     */
    @Nullable
    public com.teldavo.cultivation.cultivation.equipment.EquipmentSet getSectUniformArmorSet() {
        if (!sectId.isEmpty() && m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            com.teldavo.cultivation.cultivation.equipment.EquipmentSet set =
                    com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).npcUniformArmorSetOf(sectId);
            if (set != null) return set;
        }
        String worn = extra.m_128461_("FactionUniform");
        for (com.teldavo.cultivation.cultivation.equipment.EquipmentSet set
                : com.teldavo.cultivation.cultivation.equipment.EquipmentSet.values()) {
            if (set.name().equals(worn)) return set;
        }
        return null;
    }

    /** displayFireAnimation: a phased (void escape) NPC shows no burning overlay. */
    @Override
    public boolean m_6051_() {
        return !npcVoidEscapeActive && super.m_6051_();
    }

    /** canChangeDimensions: a traveller on a sect journey refuses portals. */
    @Override
    public boolean m_6072_() {
        return !isOnSectJourney() && super.m_6072_();
    }

    // ---------------------------------------------------------------------------------------
    // Threat detection, realm target ranges, budgeted automatic target scans, combat cues
    // ---------------------------------------------------------------------------------------

    private final NpcCombatThreatDetector threatDetector = new NpcCombatThreatDetector();
    @Nullable private com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.CombatCue lastSectCombatCue;
    /** Game time from which the next automatic target scan may run (due at once after spawn). */
    private long nextAutomaticTargetScanGameTime = Long.MIN_VALUE;
    /** Ticks between two automatic target scans of one NPC. */
    private static final int AUTOMATIC_TARGET_SCAN_INTERVAL_TICKS = 10;
    /** Ticks a scan deferred by the level budget waits before it asks again. */
    private static final int AUTOMATIC_TARGET_RETRY_TICKS = 2;

    public NpcCombatThreatDetector threatDetectorForGameTest() {
        return threatDetector;
    }

    /** Shows the combat cue's white bubble over a sect NPC and remembers the cue (outsiders show no sect bubbles). */
    public void emitSectCombatCue(com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.CombatCue cue) {
        if (cue == null || !hasSectMembership()) return;
        lastSectCombatCue = cue;
        setSectOverheadBubbleLineId(com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.lineForCombatCue(cue));
    }

    @Nullable
    public com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.CombatCue lastSectCombatCueForGameTest() {
        return lastSectCombatCue;
    }

    /**
     * Blocks within which an NPC of the realm senses and chases a target (its follow range):
     * 16 for mortals, 24 qi refining, 32 foundation, 48 golden core, 64 nascent soul, 96 soul
     * formation, 128 above.
     */
    public static double combatPursuitRangeForRealm(@Nullable Realm realm) {
        if (realm == null) return 16.0D;
        return switch (realm) {
            case MORTAL -> 16.0D;
            case QI_REFINING -> 24.0D;
            case FOUNDATION_BUILDING -> 32.0D;
            case GOLDEN_CORE -> 48.0D;
            case NASCENT_SOUL -> 64.0D;
            case SOUL_FORMATION -> 96.0D;
            default -> 128.0D;
        };
    }

    /** This NPC's pursuit range, from its realm. */
    public double combatPursuitRange() {
        return combatPursuitRangeForRealm(realm);
    }

    /** Keeps the follow-range attribute equal to the realm's pursuit range. */
    private void syncCombatPursuitRange() {
        net.minecraft.world.entity.ai.attributes.AttributeInstance follow =
                m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22277_);
        if (follow != null) follow.m_22100_(combatPursuitRange());
    }

    public void makeAutomaticTargetScanDueForGameTest() {
        nextAutomaticTargetScanGameTime = Long.MIN_VALUE;
    }

    /**
     * The automatic target scan as the target goal runs it: only when due, only with a permit of
     * the level's scan budget (a deferred NPC retries two ticks later), over the realm's range.
     * Returns the nearest usable hostile, or null.
     */
    @Nullable
    public LivingEntity budgetedAutomaticTargetCandidateForGameTest() {
        if (!automaticTargetScanEnabledForGameTest() || m_9236_() == null || m_9236_().f_46443_) return null;
        long now = gameTime();
        if (now < nextAutomaticTargetScanGameTime) return null;
        if (!NpcCombatThreatDetector.tryAcquireAutomaticTargetScan(this)) {
            nextAutomaticTargetScanGameTime = now + AUTOMATIC_TARGET_RETRY_TICKS;
            return null;
        }
        nextAutomaticTargetScanGameTime = now + AUTOMATIC_TARGET_SCAN_INTERVAL_TICKS;
        LivingEntity found = automaticTargetCandidateWithin(combatPursuitRange());
        NpcCombatThreatDetector.recordTargetAcquisition(this, found != null);
        return found;
    }

    @Nullable
    private LivingEntity automaticTargetCandidateWithin(double radius) {
        if (m_9236_() == null || m_9236_().f_46443_ || isNpcSoulState() || isTradingFreeze()
                || isAutomaticCombatTargetingDisabled()) return null;
        List<LivingEntity> around = m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(radius),
                e -> e != this && e.m_6084_());
        LivingEntity best = null;
        double bestDistance = radius * radius;
        for (LivingEntity candidate : around) {
            boolean hostile = candidate instanceof net.minecraft.world.entity.monster.Enemy
                    || isPersonallyHostileTo(candidate) || shouldAutoOpposeByMoralityForGameTest(candidate);
            // A new target is acquired only in real sight; tracking without sight keeps known targets only.
            if (!hostile || !m_142582_(candidate) || !canUseCombatTarget(candidate)) continue;
            double distance = m_20280_(candidate);
            if (distance <= bestDistance) { best = candidate; bestDistance = distance; }
        }
        return best;
    }

    /** Profiler counters of the Difu reaper's performance gates (NPCs in the profiler scope only). */
    public record DifuPerformanceProfilerSnapshot(long automaticTargetGateChecks, long automaticTargetSuperDelegations,
                                                  long idleFlightHeightmapQueries) {
    }

    private static final java.util.concurrent.atomic.AtomicLong DIFU_TARGET_GATE_CHECKS = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong DIFU_TARGET_SUPER_DELEGATIONS = new java.util.concurrent.atomic.AtomicLong();
    private static final java.util.concurrent.atomic.AtomicLong DIFU_IDLE_HEIGHTMAP_QUERIES = new java.util.concurrent.atomic.AtomicLong();

    public static void resetDifuPerformanceProfilerForGameTest() {
        DIFU_TARGET_GATE_CHECKS.set(0L);
        DIFU_TARGET_SUPER_DELEGATIONS.set(0L);
        DIFU_IDLE_HEIGHTMAP_QUERIES.set(0L);
    }

    public static DifuPerformanceProfilerSnapshot difuPerformanceProfilerSnapshotForGameTest() {
        return new DifuPerformanceProfilerSnapshot(DIFU_TARGET_GATE_CHECKS.get(),
                DIFU_TARGET_SUPER_DELEGATIONS.get(), DIFU_IDLE_HEIGHTMAP_QUERIES.get());
    }

    /**
     * The automatic target goal: each check passes the reaper gate first (a Difu reaper never
     * runs the world query), then the budgeted realm-range scan; a found hostile becomes the target.
     */
    private final class AutomaticTargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
        @Override
        public boolean m_8036_() {
            boolean profiling = NpcCombatProfilerScope.includes(WanderingCultivatorEntity.this);
            if (profiling) DIFU_TARGET_GATE_CHECKS.incrementAndGet();
            if (!automaticTargetScanEnabledForGameTest() || m_5448_() != null) return false;
            if (profiling) DIFU_TARGET_SUPER_DELEGATIONS.incrementAndGet();
            LivingEntity found = budgetedAutomaticTargetCandidateForGameTest();
            if (found == null) return false;
            m_6710_(found);
            return false;
        }
    }

    // --- members used by the Qingqiu routine, rift tactics, natural respawn and the soul reaper --------

    /** A Qingqiu settlement NPC keeps to the ground: flight ends and gravity returns. */
    public void groundQingqiuRoutine() {
        swordFlightActive = false;
        floatingSectActivity = false;
        m_20242_(false);
    }

    /**
     * A Qingqiu NPC is a qingqiu-fox demon: lineage arts of any other lineage are dropped from its
     * known and equipped techniques. True when something was removed.
     */
    public boolean repairQingqiuTechniques() {
        java.util.function.Predicate<String> foreign = id -> {
            Technique technique = Technique.byId(id);
            return technique != null && technique.isLineageArt() && technique.lineageTag() != BeastLineage.QINGQIU_FOX;
        };
        boolean changed = techniqueIds.removeIf(foreign);
        changed |= equippedTechniqueIds.removeIf(foreign);
        return changed;
    }

    /**
     * Sits the NPC on the cushion at the position: it mounts the seat already there for that
     * cushion, or a new one. False when there is no cushion or someone else sits on it.
     */
    public boolean sitAtQingqiuCushion(BlockPos cushion) {
        if (cushion == null || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        if (m_20202_() instanceof com.teldavo.cultivation.entity.SeatEntity current) {
            if (current.cushionPosition().equals(cushion)) return true;
            m_8127_();
        }
        if (!(level.m_8055_(cushion).m_60734_() instanceof com.teldavo.cultivation.block.CushionBlock)) return false;
        for (com.teldavo.cultivation.entity.SeatEntity seat : level.m_45976_(com.teldavo.cultivation.entity.SeatEntity.class,
                new net.minecraft.world.phys.AABB(cushion).m_82400_(0.5D))) {
            if (seat.cushionPosition().equals(cushion) && !seat.m_20197_().isEmpty()) return false;
        }
        com.teldavo.cultivation.entity.SeatEntity seat = new com.teldavo.cultivation.entity.SeatEntity(level, cushion);
        if (!level.m_7967_(seat)) return false;
        if (!m_7998_(seat, true)) {
            seat.m_146870_();
            return false;
        }
        m_21573_().m_26573_();
        return true;
    }

    /**
     * Whether the enemy may be chased through a rift: a living, present, non-soul foe outside the
     * NPC's sect. Unlike a combat target it may stand in another level.
     */
    public boolean canTargetForRiftPursuit(@Nullable LivingEntity enemy) {
        return enemy != null && enemy != this && enemy.m_6084_() && !enemy.m_213877_()
                && !isNpcSoulState()
                && !(enemy instanceof WanderingCultivatorEntity other && other.isNpcSoulState())
                && !(enemy instanceof WanderingCultivatorEntity peer && sameSect(peer));
    }

    /**
     * The home a rift escape heads for in the NPC's current level: the hermit home when it lies
     * in this level (or its level was never recorded), else the sect home; null without either.
     */
    @Nullable
    public BlockPos riftHome() {
        if (hermitHomeCenter != null) {
            String dim = getPersistentData().m_128461_("RiftHermitHomeDim273");
            if (dim.isEmpty() || m_9236_() == null || dim.equals(m_9236_().m_46472_().m_135782_().toString())) {
                return hermitHomeCenter;
            }
        }
        return sectHome;
    }

    /** A trade menu open on this NPC shows the inventory change at once. */
    public void syncOpenMenuAfterInventoryMutation() {
        Player viewer = m_7962_();
        if (viewer != null && viewer.f_36096_ instanceof com.teldavo.cultivation.inventory.WanderingCultivatorMenu menu
                && menu.getTradingNpc() == this) {
            menu.m_38946_();
        }
    }

    /** Half-width of the box in which natural spawns count wandering cultivators (height is 32 up and down). */
    public static final double NATURAL_DENSITY_RADIUS = 96.0D;
    /** At most this many wandering cultivators in that box before natural spawns stop. */
    public static final int NATURAL_DENSITY_CAP = 4;

    /** Placement rule of a natural cultivator spawn: a sturdy floor and a dry two-block space above it. */
    public static boolean checkCultivatorPlacement(net.minecraft.server.level.ServerLevel level, BlockPos pos,
                                                   net.minecraft.util.RandomSource random) {
        if (level == null || pos == null) return false;
        BlockPos below = pos.m_7495_();
        if (!level.m_8055_(below).m_60783_(level, below, net.minecraft.core.Direction.UP)) return false;
        return level.m_8055_(pos).m_60819_().m_76178_() && level.m_8055_(pos.m_7494_()).m_60819_().m_76178_();
    }

    /** Whether fewer than NATURAL_DENSITY_CAP wandering cultivators stand within 96 × 32 × 96 of the position. */
    public static boolean underNaturalDensityCap(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        return level.m_45976_(WanderingCultivatorEntity.class, new net.minecraft.world.phys.AABB(pos)
                .m_82377_(NATURAL_DENSITY_RADIUS, 32.0D, NATURAL_DENSITY_RADIUS)).size() < NATURAL_DENSITY_CAP;
    }

    /** A soul that dies is gone: it stops being tracked and leaves the world. */
    public void dissolveNpcSoul() {
        untrackNpcSoul(this);
        combatChanneling = false;
        m_6710_(null);
        m_146870_();
    }

    /** Clears the pending death receipt when it is the given one. */
    public void clearPendingNpcDeathReceipt(@Nullable UUID receiptId) {
        if (receiptId != null && receiptId.equals(pendingNpcDeathReceiptId)) {
            pendingNpcDeathReceiptId = null;
            awaitingDeathReceiptReconcile = false;
        }
    }

    /**
     * Attaches a journal receipt as this NPC's pending death receipt: it must be this NPC's own and
     * not conflict with another pending receipt. True when it is (or already was) attached.
     */
    public boolean attachPendingDeathReceipt(@Nullable com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData.Receipt receipt) {
        if (receipt == null || !m_20148_().equals(receipt.ownerUuid())) return false;
        if (pendingNpcDeathReceiptId != null && !pendingNpcDeathReceiptId.equals(receipt.receiptId())) return false;
        attachPendingDeathReceipt(receipt.receiptId());
        return true;
    }

    /** Whether the items the NPC owns now are exactly the given snapshot (same stacks, same order). */
    public boolean currentDeathOwnershipMatches(List<ItemStack> snapshot) {
        return snapshot != null && com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData
                .sameOrderedStacks(currentDeathOwnershipSnapshot(), snapshot);
    }

    /**
     * Whether the NPC's ownership can be retired under the receipt: the receipt is its own and
     * pending (or none is pending), and it still owns exactly the receipt's snapshot, or it already
     * handed its loot over.
     */
    public boolean canRetireDeathOwnershipFromReceipt(@Nullable com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData.Receipt receipt) {
        if (receipt == null || !m_20148_().equals(receipt.ownerUuid())) return false;
        if (pendingNpcDeathReceiptId != null && !pendingNpcDeathReceiptId.equals(receipt.receiptId())) return false;
        return transferredDeathLootToCorpse || currentDeathOwnershipMatches(receipt.ownershipSnapshot());
    }

    /**
     * Retires the NPC's ownership after its loot was committed under the receipt: the items leave
     * without dropping, the transfer latch is set and the receipt is no longer awaited; the soul keeps
     * it as its pending receipt (the corpse it may return to).
     */
    public boolean retireDeathOwnershipFromReceipt(@Nullable com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData.Receipt receipt) {
        if (!canRetireDeathOwnershipFromReceipt(receipt)) return false;
        if (!transferredDeathLootToCorpse) {
            clearDeathLootWithoutDrop();
            inventory.m_6596_();
            transferredDeathLootToCorpse = true;
        }
        pendingNpcDeathReceiptId = receipt.receiptId();
        awaitingDeathReceiptReconcile = false;
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Cultivation snapshots, spell cap shares, loadout profiles
    // ---------------------------------------------------------------------------------------

    /**
     * The sect roster's cultivation row applied to the entity: realm, sub-stage and progress as
     * in the short form, plus the loose-immortal tribulations and both dao routes.
     */
    public void applySectCultivationSnapshot(Realm realm, SubStage stage, int looseImmortalTribulations, long progress,
                                             FoundationDao foundationDao, GoldenCoreDao goldenCoreDao) {
        applySectCultivationSnapshot(realm, stage, progress);
        setLooseImmortalTribulations(Math.max(0, looseImmortalTribulations));
        setFoundationDao(foundationDao == null ? FoundationDao.NONE : foundationDao);
        setGoldenCoreDao(goldenCoreDao == null ? GoldenCoreDao.NONE : goldenCoreDao);
    }

    /**
     * Restores the progression tag taken by {@link #progressionSnapshot()} with the given
     * cultivation progress: the qi layer, the learned and equipped techniques, the zhenyuan
     * attributes (set, never added, so a second restore changes nothing) and the innate origin;
     * the cultivation maximum follows the layer (100 per layer in qi refining).
     */
    public void applyProgressionSnapshot(@Nullable CompoundTag snapshot, long progress) {
        if (snapshot == null) return;
        extra.m_128365_("Progression", snapshot.m_6426_());
        if (snapshot.m_128441_("QiLayer")) setQiLayer(snapshot.m_128454_("QiLayer"));
        if (snapshot.m_128441_("Techniques")) {
            readStringList(snapshot.m_128437_("Techniques", 8), techniqueIds, false);
            readStringList(snapshot.m_128437_("EquippedTechniques", 8), equippedTechniqueIds, false);
        }
        if (snapshot.m_128441_("ZhenyuanAttrs")) {
            int[] attrs = snapshot.m_128465_("ZhenyuanAttrs");
            for (int i = 0; i < zhenyuanAttrs.length; i++) zhenyuanAttrs[i] = i < attrs.length ? attrs[i] : 0;
        }
        if (snapshot.m_128441_("InnateOrigin")) {
            setInnateOrigin(com.teldavo.cultivation.cultivation.race.InnateOrigin.byId(snapshot.m_128461_("InnateOrigin")));
        }
        maxCultivation = realm == Realm.QI_REFINING ? 100L * qiLayer
                : com.teldavo.cultivation.cultivation.CultivationProgressionRules.maxCultivation(realm, subStage, physique);
        setCultivationProgress(Math.max(0L, Math.min(progress, maxCultivation)));
    }

    /** Spell ids that count against the NPC's spell cap: all but the exempt natal sword arts. */
    public List<String> cappedSpellIdsForGameTest() {
        List<String> out = new ArrayList<>();
        for (String id : spellIds) {
            Spell spell = Spell.byId(id);
            if (spell == null || !spell.isNatalSwordArt()) out.add(id);
        }
        return out;
    }

    /**
     * Test profile of the blood-art fixtures: the physique, and the single main technique
     * (learned and equipped), or no technique at all when null.
     */
    public void setProfileForGameTest(@Nullable Physique physique, @Nullable Technique mainTechnique) {
        setPhysique(physique);
        techniqueIds.clear();
        equippedTechniqueIds.clear();
        if (mainTechnique != null) {
            techniqueIds.add(mainTechnique.id());
            equippedTechniqueIds.add(mainTechnique.id());
        }
    }

    /** The immortal combo, as for a player: an immortal body with Immortal Incantation among the equipped techniques (any slot). */
    public boolean hasImmortalTechniqueCombo() {
        return physique == Physique.IMMORTAL_BODY && equippedTechniqueIds.contains(Technique.IMMORTAL_INCANTATION.id());
    }

    /**
     * Death equipment rolls: one independent roll per piece (the piece's drop chance), each hit
     * handed to the consumer. Returns how many rolls were made.
     */
    public static long appendEquipmentDrops(List<ItemStack> pieces, net.minecraft.util.RandomSource random,
                                            java.util.function.Consumer<ItemStack> drop) {
        long rolls = 0L;
        for (ItemStack piece : pieces) {
            if (piece == null || piece.m_41619_() || NpcEquipmentRules.isDeathLootExcluded(piece)) continue;
            rolls++;
            if (random.m_188500_() < NpcEquipmentRules.equipmentDropChance(piece)) drop.accept(piece.m_41777_());
        }
        return rolls;
    }

    /** Chance that an NPC of the realm stocks Jiedan pills: rising with the realm from Foundation Building on. */
    public static float jiedanPillStockChanceForRealm(@Nullable Realm realm) {
        if (realm == null || realm.ordinal() < Realm.FOUNDATION_BUILDING.ordinal()) return 0.0F;
        if (realm == Realm.FOUNDATION_BUILDING) return 0.4F;
        if (realm == Realm.GOLDEN_CORE) return 0.55F;
        return 0.7F;
    }

    /**
     * The Rune Insight manual an NPC of the realm stocks: one chance in ten, any of the chapters,
     * rolled from the NPC's UUID and realm alone (so the same NPC always rolls the same); never for mortals.
     */
    @Nullable
    public static com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter rolledRuneInsightChapter(UUID id, @Nullable Realm realm) {
        if (id == null || realm == null || realm == Realm.MORTAL) return null;
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.m_216335_(
                id.getMostSignificantBits() * 31L + id.getLeastSignificantBits() ^ (0x52554E45L + realm.ordinal() * 0x9E3779B97F4A7C15L));
        if (random.m_188503_(10) != 0) return null;
        com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter[] chapters =
                com.teldavo.cultivation.cultivation.talisman.RuneInsightChapter.values();
        return chapters[random.m_188503_(chapters.length)];
    }

    /** The random source of the NPC's refining-material stock: seeded from its UUID and realm. */
    public static net.minecraft.util.RandomSource refiningMaterialStockRandom(UUID id, @Nullable Realm realm) {
        long seed = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 17)
                ^ (0x5245464EL * ((realm == null ? 0 : realm.ordinal()) + 1L));
        return net.minecraft.util.RandomSource.m_216335_(seed);
    }

    /** Spawn data of a Difu reaper: a reaper, born human in human form. */
    public static CompoundTag difuReaperSpawnDataTag() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("forcedDifuReaper", true);
        tag.m_128359_("forcedRaceId", Race.HUMAN.id());
        tag.m_128379_("forcedHumanForm", true);
        return tag;
    }

    /** Replaces the NPC's custom spell library with the definitions (offers go stale). */
    public void replaceCustomSpellsForGameTest(List<com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition> definitions) {
        ListTag list = new ListTag();
        for (com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition definition : definitions) {
            list.add(com.teldavo.cultivation.cultivation.spell.custom.CustomSpellBook.encodeDefinition(definition));
        }
        extra.m_128365_("CustomSpells", list);
        offersStale = true;
    }

    /**
     * Natural qi recovery of one beat before equipment: one fiftieth of the pool (at least 1),
     * raised by the bloodline's recovery bonus.
     */
    public long getNaturalQiRecoveryBeforeEquipment() {
        long base = Math.max(1L, getMaxQi() / 50L);
        return com.teldavo.cultivation.event.BloodlineTraitHandler.applyQiRecoveryBonus(this, base);
    }

    // ---------------------------------------------------------------------------------------
    // Spirit-stone snacks, lifespan emergency
    // ---------------------------------------------------------------------------------------

    /** Whether the off-hand stone was taken out of the inventory to be eaten (and so must go back). */
    private boolean inProgressConsumableFromInventory;
    private boolean eatingSpiritStone;
    private boolean nearLifespanEndForced;

    /**
     * Takes a spirit stone out of the inventory into the off hand and starts eating it: the
     * smallest stone that covers the qi deficit, else the largest one.
     */
    public boolean startEatingSpiritStoneForGameTest() {
        if (eatingSpiritStone || !m_21120_(net.minecraft.world.InteractionHand.OFF_HAND).m_41619_()) return false;
        long deficit = Math.max(0L, getMaxQi() - getCurrentQi());
        int bestCover = -1;
        int largest = -1;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!(stack.m_41720_() instanceof com.teldavo.cultivation.item.SpiritStoneItem stone)) continue;
            int qi = stone.qiAmount();
            if (largest < 0 || qi > ((com.teldavo.cultivation.item.SpiritStoneItem) inventory.m_8020_(largest).m_41720_()).qiAmount()) largest = i;
            if (qi >= deficit && (bestCover < 0
                    || qi < ((com.teldavo.cultivation.item.SpiritStoneItem) inventory.m_8020_(bestCover).m_41720_()).qiAmount())) bestCover = i;
        }
        int slot = bestCover >= 0 ? bestCover : largest;
        if (slot < 0) return false;
        ItemStack taken = inventory.m_7407_(slot, 1);
        inventory.m_6596_();
        m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, taken);
        inProgressConsumableFromInventory = true;
        eatingSpiritStone = true;
        m_6672_(net.minecraft.world.InteractionHand.OFF_HAND);
        return true;
    }

    /**
     * Ends an interrupted snack: a stone taken from the inventory goes back into it intact; a
     * stone that never came from the inventory is discarded instead of being minted into it.
     */
    public void returnInProgressConsumableToInventoryForGameTest() {
        ItemStack held = m_21120_(net.minecraft.world.InteractionHand.OFF_HAND);
        m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, ItemStack.f_41583_);
        if (inProgressConsumableFromInventory && !held.m_41619_()) {
            ItemStack rest = inventory.m_19173_(held);
            if (!rest.m_41619_()) m_19983_(rest);
            inventory.m_6596_();
        }
        inProgressConsumableFromInventory = false;
        eatingSpiritStone = false;
    }

    /** isUsingItem: also true while the NPC eats a spirit stone. */
    @Override
    public boolean m_6117_() {
        return eatingSpiritStone || super.m_6117_();
    }

    /** stopUsingItem: the snack stops; the held stone stays until it is returned. */
    @Override
    public void m_5810_() {
        eatingSpiritStone = false;
        super.m_5810_();
    }

    /** Forces (or lifts) the near-end-of-lifespan emergency in which the NPC uses its cultivation goods. */
    public void forceNearLifespanEndForGameTest(boolean nearEnd) {
        nearLifespanEndForced = nearEnd;
    }

    public boolean isNearLifespanEnd() {
        return nearLifespanEndForced;
    }

    // ---------------------------------------------------------------------------------------
    // Emergency self-destruct, movement-art pursuit
    // ---------------------------------------------------------------------------------------

    /** Ticks between two pursuit movement arts. */
    public static final int MOVEMENT_ART_PURSUIT_COOLDOWN_TICKS = 60;
    /** Beyond this many blocks the NPC spends a movement art to close on its target. */
    public static final double MOVEMENT_ART_CHASE_RANGE = 16.0D;
    private int movementArtPursuitCooldown;

    /** Whether the NPC may start charging its core self-destruct: it knows the art, lives, and is free to act. */
    public boolean canStartEmergencySelfDestruct() {
        return m_6084_() && !isNpcSoulState() && !emergencySelfDestructCharging
                && knowsSpell(Spell.CORE_SELF_DESTRUCT) && !isCombatActionSuppressedByControl()
                && !com.teldavo.cultivation.event.WaterPrisonHandler.isImprisoned(this);
    }

    /** One charge tick: a charging NPC opens the self-destruct channel once, toward the target. */
    public void tickEmergencySelfDestructCharge(@Nullable LivingEntity target) {
        if (!emergencySelfDestructCharging || target == null) return;
        if (!combatChannel.isActive() && !combatChannel.beginEmergencySelfDestruct(this, target)) {
            emergencySelfDestructCharging = false;
            emergencySelfDestructTarget = null;
        }
    }

    /** The qi charged into the self-destruct so far (0 when not charging). */
    public long getEmergencySelfDestructChargedQi() {
        return emergencySelfDestructCharging && combatChannel.isActive() ? combatChannel.spentQi() : 0L;
    }

    /**
     * Whether the NPC's fighting resources have run out (health or qi below a tenth); an active
     * Dharma-body manifestation keeps it in the fight.
     */
    public boolean isCombatResourceDepletedForEmergency() {
        if (com.teldavo.cultivation.event.DharmaBodyManifestationHandler.hasActiveState(this)) return false;
        return m_21223_() <= m_21233_() * 0.1F || getCurrentQi() * 10L < getMaxQi();
    }

    /**
     * Pursuit by movement art: only when the target is beyond the chase range and the cooldown is
     * over, a learned closer is cast toward it and the cooldown is armed.
     */
    public boolean tryNpcMovementArtPursuitForGameTest(@Nullable LivingEntity target) {
        if (target == null || movementArtPursuitCooldown > 0 || m_5448_() != target) return false;
        if (m_20280_(target) <= MOVEMENT_ART_CHASE_RANGE * MOVEMENT_ART_CHASE_RANGE) return false;
        if (!NpcSpellCaster.castPursuitCloser(this, target)) return false;
        movementArtPursuitCooldown = MOVEMENT_ART_PURSUIT_COOLDOWN_TICKS;
        return true;
    }

    public int movementArtPursuitCooldownForGameTest() {
        return movementArtPursuitCooldown;
    }

    // ---------------------------------------------------------------------------------------
    // Sect daily activity helpers
    // ---------------------------------------------------------------------------------------

    public void setSectDailyActivityForGameTest(com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.Activity activity) {
        setSectDailyActivity(activity);
    }

    public void moveTowardForGameTest(BlockPos pos) {
        moveToward(pos, 1.0D);
    }

    // ---------------------------------------------------------------------------------------
    // Preferred spawn structures, rogue cave hermit routine
    // ---------------------------------------------------------------------------------------

    /** Chunks around a spawn searched for a preferred structure reference (a square of this radius). */
    public static final int PREFERRED_STRUCTURE_SCAN_CHUNK_RADIUS = 6;

    /**
     * Whether a preferred structure lies near the spawn: every chunk within
     * {@link #PREFERRED_STRUCTURE_SCAN_CHUNK_RADIUS} of the spawn's chunk is looked up once
     * through the given lookup; a chunk the lookup does not have (cold, null) is skipped, never loaded.
     */
    public static boolean isNearPreferredSpawnStructure(
            net.minecraft.core.Registry<net.minecraft.world.level.levelgen.structure.Structure> registry, BlockPos spawn,
            java.util.function.BiFunction<Integer, Integer, net.minecraft.world.level.chunk.ChunkAccess> residentChunk) {
        int centerX = spawn.m_123341_() >> 4;
        int centerZ = spawn.m_123343_() >> 4;
        boolean found = false;
        for (int dx = -PREFERRED_STRUCTURE_SCAN_CHUNK_RADIUS; dx <= PREFERRED_STRUCTURE_SCAN_CHUNK_RADIUS; dx++) {
            for (int dz = -PREFERRED_STRUCTURE_SCAN_CHUNK_RADIUS; dz <= PREFERRED_STRUCTURE_SCAN_CHUNK_RADIUS; dz++) {
                net.minecraft.world.level.chunk.ChunkAccess chunk = residentChunk.apply(centerX + dx, centerZ + dz);
                if (chunk != null && !found && chunkReferencesPreferredStructure(registry, chunk)) found = true;
            }
        }
        return found;
    }

    /** Game time of each hermit's last attempt to go home (throttles the teleport), by NPC UUID. */
    private static final Map<UUID, Long> HERMIT_RETURN_ATTEMPTS = new HashMap<>();
    /** Ticks between two hermit teleport attempts. */
    private static final long HERMIT_RETURN_RETRY_TICKS = 100L;

    /** Where a hermit heads when it goes home: its cushion, else its home center. */
    @Nullable
    private BlockPos hermitReturnPos() {
        return hermitCushion != null ? hermitCushion : hermitHomeCenter;
    }

    /** Walks toward the cave when its chunk is resident; false (nothing loaded) otherwise. */
    public boolean moveTowardHermitHome() {
        BlockPos home = hermitReturnPos();
        if (home == null || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)
                || !com.teldavo.cultivation.util.ChunkResidency.isResident(level, home)) return false;
        moveToward(home, 1.0D);
        return true;
    }

    /** Puts the hermit back in its cave when the cave's chunk is resident; false (and unmoved) otherwise. */
    public boolean teleportHermitHome() {
        BlockPos home = hermitReturnPos();
        if (home == null || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)
                || !com.teldavo.cultivation.util.ChunkResidency.isResident(level, home)) return false;
        synchronized (HERMIT_RETURN_ATTEMPTS) {
            HERMIT_RETURN_ATTEMPTS.put(m_20148_(), level.m_46467_());
        }
        m_8127_();
        m_21573_().m_26573_();
        m_6021_(home.m_123341_() + 0.5D, home.m_123342_(), home.m_123343_() + 0.5D);
        return true;
    }

    /**
     * One pass of the rogue hermit's routine; true while the routine owns the NPC's tick. Outside
     * its cave it goes home (walking, and teleporting when the walk has not brought it back by the
     * next retry). Inside, it claims its cushion: a cushion that is gone drops the claim and
     * releases the tick; next to the cushion it sits and meditates; otherwise it walks to it.
     */
    public boolean tickRogueHermitRoutineForGameTest() {
        if (!rogueHermit || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        if (hermitBounds != null && !hermitBoundsContains(m_20183_())) {
            setMeditatingOnCushion(false);
            long now = level.m_46467_();
            Long last;
            synchronized (HERMIT_RETURN_ATTEMPTS) {
                last = HERMIT_RETURN_ATTEMPTS.putIfAbsent(m_20148_(), now);
            }
            if (last != null && now - last >= HERMIT_RETURN_RETRY_TICKS) teleportHermitHome();
            else moveTowardHermitHome();
            return true;
        }
        synchronized (HERMIT_RETURN_ATTEMPTS) {
            HERMIT_RETURN_ATTEMPTS.remove(m_20148_());
        }
        if (hermitCushion == null) return false;
        if (!com.teldavo.cultivation.util.ChunkResidency.isResident(level, hermitCushion)
                || !level.m_8055_(hermitCushion).m_60713_(com.teldavo.cultivation.registry.ModBlocks.CUSHION.get())) {
            hermitCushion = null;
            setMeditatingOnCushion(false);
            if (m_20202_() instanceof com.teldavo.cultivation.entity.SeatEntity) m_8127_();
            return false;
        }
        if (isMeditatingOnCushion() && m_20202_() instanceof com.teldavo.cultivation.entity.SeatEntity) return true;
        if (m_20238_(Vec3.m_82539_(hermitCushion)) <= 1.6D * 1.6D) {
            com.teldavo.cultivation.entity.SeatEntity seat = new com.teldavo.cultivation.entity.SeatEntity(level, hermitCushion);
            if (level.m_7967_(seat)) {
                if (m_7998_(seat, true)) {
                    m_21573_().m_26573_();
                    setMeditatingOnCushion(true);
                    return true;
                }
                seat.m_146870_();
            }
            return true;
        }
        setMeditatingOnCushion(false);
        moveToward(hermitCushion, 0.8D);
        return true;
    }

    /**
     * Moves to another level at the same coordinates for a sect-journey recovery. Returns the
     * entity that now stands there under this UUID, or null when the destination refused it.
     */
    @Nullable
    public net.minecraft.world.entity.Entity changeDimensionForSectJourneyRecovery(net.minecraft.server.level.ServerLevel level) {
        if (level == null) return null;
        java.util.UUID id = m_20148_();
        changeDimensionForSectJourneyRecovery(level, m_20183_());
        net.minecraft.world.entity.Entity arrived = level.m_8791_(id);
        return arrived != null && !arrived.m_213877_() ? arrived : null;
    }

    /** Sets only the entity-side journey marker, with no journey in sect data (a stale marker). */
    public void setRawSectJourneyMarkerForGameTest(boolean journey, @Nullable String purpose) {
        this.onSectJourney = journey;
        this.sectJourneyPurpose = purpose == null ? "" : purpose;
    }

    // ---------------------------------------------------------------------------------------
    // Combat flight controllers (qi flight, sword flight, ghost flight), idle flight
    // ---------------------------------------------------------------------------------------

    /** Owner of the NPC's flight: "none", "qi", "sword" or "ghost" (a Difu reaper's free flight). */
    private String npcCombatFlightMode = "none";
    /** Loaded with a pending relaunch but no absolute deadline: the deadline is set on admission to a level. */
    private boolean relaunchDeadlinePendingAdmission;
    /** Qi Flight upkeep, paid every tick in the air. */
    public static final long QI_FLIGHT_UPKEEP_PER_TICK = 1L;
    /** Sword Flight upkeep, paid every {@link #SWORD_FLIGHT_UPKEEP_INTERVAL} ticks in the air. */
    public static final long SWORD_FLIGHT_UPKEEP = 5L;
    public static final int SWORD_FLIGHT_UPKEEP_INTERVAL = 20;
    /** Upward speed given at launch. */
    private static final double FLIGHT_LAUNCH_LIFT = 0.42D;
    /** Cruising height of idle flight above the surface. */
    private static final int IDLE_FLIGHT_HEIGHT = 6;
    /** Horizontal speed of idle cruising. */
    private static final double IDLE_FLIGHT_SPEED = 0.12D;

    public String npcCombatFlightModeForGameTest() {
        return npcCombatFlightMode;
    }

    private Spell flightSpell(boolean sword) {
        return sword ? Spell.SWORD_FLIGHT : Spell.QI_FLIGHT;
    }

    /** The qi one launch of the flight costs: the spell's cost to this NPC (at least 1). */
    private long flightLaunchCost(boolean sword) {
        return Math.max(1L, NpcSpellCaster.spellCost(this, flightSpell(sword)));
    }

    /**
     * The qi the NPC must hold to (re)launch the flight: the launch plus a first stretch of upkeep
     * (twenty ticks of Qi Flight, three payments of Sword Flight).
     */
    public long npcFlightReserveQiForGameTest(boolean sword) {
        return flightLaunchCost(sword) + (sword ? SWORD_FLIGHT_UPKEEP * 3L : QI_FLIGHT_UPKEEP_PER_TICK * 20L);
    }

    private boolean canUseFlightMode(boolean sword) {
        if (isNpcSoulState() || difuReaper) return false;
        if (sword) return knowsSpell(Spell.SWORD_FLIGHT) && m_21205_().m_41720_() instanceof net.minecraft.world.item.SwordItem;
        return knowsSpell(Spell.QI_FLIGHT) && Spell.canCastAtRealm(Spell.QI_FLIGHT, realm);
    }

    /** Shared gates that forbid any flight: bound by spirit lock, water prison or time stasis. */
    private boolean flightForbiddenByControl() {
        return com.teldavo.cultivation.event.SpiritLockHandler.isEntityLocked(this)
                || com.teldavo.cultivation.event.WaterPrisonHandler.isImprisoned(this)
                || com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(this);
    }

    /**
     * Whether the fight calls for flight: the target floats or stands off the ground, is well
     * above the NPC, or is far away. A reachable, near, level ground target does not.
     */
    private boolean combatNeedsFlight(@Nullable LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        if (target.m_20068_() || !target.m_20096_()) return true;
        if (target.m_20186_() - m_20186_() > 2.5D) return true;
        return m_20280_(target) > 16.0D * 16.0D;
    }

    /** Flight ends and gravity returns; nothing is armed (the owner gave up the flight). */
    private void endCombatFlight() {
        npcCombatFlightMode = "none";
        swordFlightActive = false;
        m_20242_(false);
    }

    /**
     * Knocked out of the air (exhausted, forced down, bound): flight ends, a landing in the air
     * becomes a safe landing, and the relaunch waits the full retry gate.
     */
    private void knockDownCombatFlight() {
        endCombatFlight();
        npcCombatFlightRelaunchRetryTicks = COMBAT_FLIGHT_RELAUNCH_TICKS;
        npcCombatFlightRelaunchPending = true;
        npcCombatFlightRelaunchReadyGameTime = gameTime() + COMBAT_FLIGHT_RELAUNCH_TICKS;
        npcSafeLanding = !m_20096_();
    }

    /** Keeps a pending relaunch waiting another full gate (nothing to fly for, or too little qi). */
    private void rearmCombatFlightRelaunch() {
        npcCombatFlightRelaunchRetryTicks = COMBAT_FLIGHT_RELAUNCH_TICKS;
        npcCombatFlightRelaunchReadyGameTime = gameTime() + COMBAT_FLIGHT_RELAUNCH_TICKS;
    }

    private void launchCombatFlight(String mode, long cost) {
        if (cost > 0L) deductQi(cost);
        npcCombatFlightMode = mode;
        swordFlightActive = "sword".equals(mode);
        npcSafeLanding = false;
        npcCombatFlightRelaunchPending = false;
        npcCombatFlightRelaunchRetryTicks = 0;
        npcCombatFlightRelaunchReadyGameTime = 0L;
        m_20242_(true);
        f_19794_ = false;
        Vec3 motion = m_20184_();
        m_20256_(new Vec3(motion.f_82479_, Math.max(motion.f_82480_, FLIGHT_LAUNCH_LIFT), motion.f_82481_));
    }

    /** A Difu reaper flies by Ghost Flight: it knows it instead of Qi and Sword Flight. */
    private void normalizeReaperFlightSpells() {
        if (!difuReaper) return;
        spellIds.remove(Spell.QI_FLIGHT.id());
        spellIds.remove(Spell.SWORD_FLIGHT.id());
        if (!spellIds.contains(Spell.GHOST_FLIGHT.id())) spellIds.add(Spell.GHOST_FLIGHT.id());
    }

    /**
     * One tick of a flight controller (sword or qi). Bound NPCs are knocked down first, before any
     * capability check. A flyer that lost its flight ends it (and any pending relaunch); an owned
     * flight pays its upkeep or is knocked down exhausted. On the ground a pending relaunch waits
     * for its deadline, then needs a reason to fly and the full reserve, else it re-arms. A Difu
     * reaper flies by Ghost Flight for free.
     */
    private void tickCombatFlightController(boolean sword) {
        if (m_9236_() == null || m_9236_().f_46443_ || !m_6084_()) return;
        boolean flying = !"none".equals(npcCombatFlightMode);
        if (flightForbiddenByControl()) {
            if (flying || m_20068_()) knockDownCombatFlight();
            return;
        }
        if (difuReaper) {
            normalizeReaperFlightSpells();
            if (!flying) launchCombatFlight("ghost", 0L);
            return;
        }
        if (flying) {
            boolean ownSword = "sword".equals(npcCombatFlightMode);
            if (!canUseFlightMode(ownSword)) {
                endCombatFlight();
                npcCombatFlightRelaunchPending = false;
                return;
            }
            if (!m_20068_()) {
                knockDownCombatFlight();
                return;
            }
            long upkeep = ownSword ? (f_19797_ % SWORD_FLIGHT_UPKEEP_INTERVAL == 0 ? SWORD_FLIGHT_UPKEEP : 0L) : QI_FLIGHT_UPKEEP_PER_TICK;
            if (upkeep > 0L && !deductQi(upkeep)) knockDownCombatFlight();
            return;
        }
        if (!canUseFlightMode(sword)) {
            if (npcCombatFlightRelaunchPending && !canUseFlightMode(!sword)) npcCombatFlightRelaunchPending = false;
            return;
        }
        LivingEntity target = m_5448_();
        if (npcCombatFlightRelaunchPending) {
            if (gameTime() < npcCombatFlightRelaunchReadyGameTime) return;
            if (!combatNeedsFlight(target) || getCurrentQi() < npcFlightReserveQiForGameTest(sword)) {
                rearmCombatFlightRelaunch();
                return;
            }
            launchCombatFlight(sword ? "sword" : "qi", flightLaunchCost(sword));
            return;
        }
        if (target != null && !combatNeedsFlight(target)) return;
        if (getCurrentQi() < npcFlightReserveQiForGameTest(sword)) return;
        launchCombatFlight(sword ? "sword" : "qi", flightLaunchCost(sword));
    }

    public void tickCombatFlightForGameTest() {
        tickCombatFlightController(false);
    }

    public void tickSwordCombatFlightForGameTest() {
        tickCombatFlightController(true);
    }

    /**
     * Gravity came back while a flight owned the NPC (a raw knockdown): the flight is cleared and
     * the same safe landing and full retry gate as exhaustion are armed.
     */
    public void reconcileUnexpectedCombatFlightGroundingForGameTest() {
        if (!"none".equals(npcCombatFlightMode) && !m_20068_()) knockDownCombatFlight();
    }

    /**
     * A routine (trading, sleep) takes the NPC over: raw flight physics are cleared (gravity,
     * no-clip), while an armed relaunch lease is kept as it is.
     */
    public void routineCombatFlightHandoffForGameTest() {
        npcCombatFlightMode = "none";
        swordFlightActive = false;
        m_20242_(false);
        f_19794_ = false;
    }

    /** Turns yaw, body and head straight at the target (a flyer squares up to its foe). */
    public void alignCombatFlightFacingForGameTest() {
        LivingEntity target = m_5448_();
        if (target == null) return;
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        float bearing = (float) (net.minecraft.util.Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        m_146922_(bearing);
        m_5618_(bearing);
        m_5616_(bearing);
    }

    /**
     * The flight part of the NPC's server tick. In a fight the flight controller of its mode runs
     * (sword flight when it can ride a sword). Idle, a Difu reaper is grounded at once (no height
     * query, no qi); any other flyer cruises at a height above the surface, paying its upkeep.
     */
    private void tickFlightAiStep() {
        boolean sword = canUseFlightMode(true);
        if (m_5448_() != null) {
            if (difuReaper || canFly() || !"none".equals(npcCombatFlightMode)) tickCombatFlightController(sword);
            return;
        }
        if (difuReaper) {
            if (!"none".equals(npcCombatFlightMode) || m_20068_()) endCombatFlight();
            Vec3 motion = m_20184_();
            m_20256_(new Vec3(0.0D, Math.min(0.0D, motion.f_82480_), 0.0D));
            return;
        }
        // A rogue hermit keeps to its cave floor: no idle cruise.
        if (rogueHermit || (!canFly() && "none".equals(npcCombatFlightMode))) return;
        tickCombatFlightController(sword);
        if ("none".equals(npcCombatFlightMode)) return;
        if (NpcCombatProfilerScope.includes(this)) DIFU_IDLE_HEIGHTMAP_QUERIES.incrementAndGet();
        int surface = m_9236_().m_6924_(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(m_20185_()), (int) Math.floor(m_20189_()));
        double climb = Math.max(-0.1D, Math.min(0.1D, (surface + IDLE_FLIGHT_HEIGHT - m_20186_()) * 0.05D));
        float yaw = m_146908_() * ((float) Math.PI / 180.0F);
        m_20256_(new Vec3(-Math.sin(yaw) * IDLE_FLIGHT_SPEED, climb, Math.cos(yaw) * IDLE_FLIGHT_SPEED));
    }

    /** Takes back as target a remembered attacker that is still loaded, alive, near and usable (no area search). */
    private void retaliateAgainstRememberedThreat() {
        if (m_5448_() != null || personalHostility.isEmpty() || isTradingFreeze() || isAutomaticCombatTargetingDisabled()
                || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        for (UUID id : personalHostility) {
            if (level.m_8791_(id) instanceof LivingEntity threat && threat.m_6084_()
                    && isWithinCombatPursuitRange(threat) && canUseCombatTarget(threat)) {
                m_6710_(threat);
                return;
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Loadout recovery, entombment escape
    // ---------------------------------------------------------------------------------------

    /**
     * Items the cultivation loadout displaced and still owes back to the NPC (pending recovery):
     * they count as its equipment ownership and are delivered for certain on death.
     */
    private final List<ItemStack> cultivationLoadoutRecovery = new ArrayList<>();

    public void addCultivationLoadoutRecoveryForGameTest(ItemStack stack) {
        if (stack != null && !stack.m_41619_()) cultivationLoadoutRecovery.add(stack.m_41777_());
    }

    /** Ticks the NPC has spent shut in with a target it cannot see. */
    private int npcEntombedTicks;
    /** The last entombment probe: walled in with a live target it cannot see. */
    private boolean npcEntombmentProbeResult;
    /** Game time of the last entombment probe; a gap of unticked game time makes the probe stale. */
    private long entombmentLastGameTime = Long.MIN_VALUE;
    /** After this long entombed, the NPC breaks out. */
    public static final int ENTOMBMENT_ESCAPE_TICKS = 40;

    public int entombedTicksForGameTest() {
        return npcEntombedTicks;
    }

    /** Whether blocks close the NPC in on every side at its feet or head. */
    private boolean isEnclosedByBlocks() {
        BlockPos feet = m_20183_();
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos low = feet.m_121945_(side);
            if (m_9236_().m_8055_(low).m_60795_() && m_9236_().m_8055_(low.m_7494_()).m_60795_()) return false;
        }
        return true;
    }

    /**
     * The entombment escape: while the NPC is walled in with a target it cannot see, the count
     * grows; once it reaches {@link #ENTOMBMENT_ESCAPE_TICKS} the NPC escapes through the void
     * (Void Escape) when it can, else it fires a breach fireball through the wall toward the target.
     */
    public void tickNpcEntombmentEscapeForGameTest() {
        LivingEntity target = m_5448_();
        entombmentLastGameTime = gameTime();
        npcEntombmentProbeResult = target != null && target.m_6084_() && !m_142582_(target) && isEnclosedByBlocks();
        if (!npcEntombmentProbeResult) {
            npcEntombedTicks = 0;
            return;
        }
        if (npcEntombedTicks < ENTOMBMENT_ESCAPE_TICKS) npcEntombedTicks++;
        if (npcEntombedTicks < ENTOMBMENT_ESCAPE_TICKS || npcVoidEscapeActive || isNpcCombatChanneling()) return;
        if (canStartNpcVoidEscape() && getCurrentQi() >= NpcSpellCaster.spellCost(this, Spell.VOID_ESCAPE)
                && completeNpcVoidEscapeCharge(target)) {
            deductQi(NpcSpellCaster.spellCost(this, Spell.VOID_ESCAPE));
            npcEntombedTicks = 0;
            return;
        }
        java.util.Optional<NpcObstacleBreaching.Plan> plan = NpcObstacleBreaching.findPlan(this, target, true);
        if (plan.isPresent() && NpcSpellCaster.castObstacleBreach(this, plan.get()).success()) npcEntombedTicks = 0;
    }

    // ---------------------------------------------------------------------------------------
    // Carried talismans, sampled death loot (talisman papers, technique books)
    // ---------------------------------------------------------------------------------------

    /** Chance that the book of one equipped technique drops on death (Eternal Qi Refining: one in two). */
    public static final double DEATH_TECHNIQUE_BOOK_CHANCE = 0.03D;
    public static final double DEATH_ETERNAL_QI_BOOK_CHANCE = 0.50D;

    public boolean tryExecuteCarriedTalismanForGameTest(int slot, @Nullable LivingEntity target, @Nullable BlockPos support) {
        return tryExecuteCarriedTalisman(slot, target, support);
    }

    /** Book drop chance of one equipped technique. */
    private static double techniqueBookDropChance(@Nullable Technique technique) {
        return technique == Technique.ETERNAL_QI_REFINING ? DEATH_ETERNAL_QI_BOOK_CHANCE : DEATH_TECHNIQUE_BOOK_CHANCE;
    }

    private static ListTag stackList(List<ItemStack> stacks) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) list.add(stack.m_41739_(new CompoundTag()));
        return list;
    }

    private static List<ItemStack> readStackList(ListTag list) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) out.add(stack);
        }
        return out;
    }

    /**
     * The talisman papers that survive this NPC's death: each carried paper survives on its own
     * roll ({@link NpcTalismanRules#appendDeathDrops}). Sampled once with the NPC's random and then
     * kept (also across save and load), so a retried death delivers the same papers.
     */
    public List<ItemStack> currentDeathTalismanLootSnapshot() {
        List<ItemStack> papers = new ArrayList<>();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            papers.add(NpcTalismanRules.isTalisman(stack) ? stack : ItemStack.f_41583_);
        }
        invalidateStaleDeathSample("DeathTalismanLoot", stackSignature(papers));
        if (!extra.m_128441_("DeathTalismanLoot")) {
            List<ItemStack> survivors = new ArrayList<>();
            NpcTalismanRules.appendDeathDrops(papers, m_217043_(), survivors::add);
            extra.m_128365_("DeathTalismanLoot", stackList(survivors));
            extra.m_128405_("DeathTalismanLootPasses", extra.m_128451_("DeathTalismanLootPasses") + 1);
        }
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : readStackList(extra.m_128437_("DeathTalismanLoot", 10))) out.add(stack);
        return out;
    }

    public int deathTalismanLootSamplingPassesForGameTest() {
        return extra.m_128451_("DeathTalismanLootPasses");
    }

    /**
     * The technique books this NPC's death drops: each equipped technique's book on its own roll.
     * Sampled once with the NPC's random and kept (across save and load too) until committed.
     */
    public List<ItemStack> currentDeathBookLootSnapshot() {
        invalidateStaleDeathSample("DeathBookLoot", String.join(",", equippedTechniqueIds));
        if (!extra.m_128441_("DeathBookLoot")) {
            List<ItemStack> books = new ArrayList<>();
            appendTechniqueBookDrops(equippedTechniqueIds, m_217043_(), books::add);
            extra.m_128365_("DeathBookLoot", stackList(books));
            extra.m_128405_("DeathBookLootPasses", extra.m_128451_("DeathBookLootPasses") + 1);
        }
        return readStackList(extra.m_128437_("DeathBookLoot", 10));
    }

    public int deathBookLootSamplingPassesForGameTest() {
        return extra.m_128451_("DeathBookLootPasses");
    }

    /** Outcome of many sampled deaths: rolls made, drops per equipped slot, deaths with two or more books. */
    public record TechniqueBookDropSample(long rolls, List<Integer> dropsBySlot, long multiDropDeaths, long drops) {
        public double observedRate() {
            return rolls == 0L ? 0.0D : (double) drops / rolls;
        }
    }

    /** Samples the book roll of {@code slots} equipped (ordinary) techniques over {@code deaths} deaths. */
    public static TechniqueBookDropSample sampleTechniqueBookDropsForGameTest(int deaths, int slots, long seed) {
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.m_216335_(seed);
        int[] bySlot = new int[Math.max(0, slots)];
        long rolls = 0L;
        long drops = 0L;
        long multi = 0L;
        for (int death = 0; death < deaths; death++) {
            int dropped = 0;
            for (int slot = 0; slot < bySlot.length; slot++) {
                rolls++;
                if (random.m_188500_() < DEATH_TECHNIQUE_BOOK_CHANCE) {
                    bySlot[slot]++;
                    dropped++;
                }
            }
            drops += dropped;
            if (dropped >= 2) multi++;
        }
        List<Integer> dropsBySlot = new ArrayList<>();
        for (int count : bySlot) dropsBySlot.add(count);
        return new TechniqueBookDropSample(rolls, List.copyOf(dropsBySlot), multi, drops);
    }

    // ---------------------------------------------------------------------------------------
    // Sect ambient scenes, assigned sect targets, void step, void travel
    // ---------------------------------------------------------------------------------------

    /** Game time until which this NPC takes part in no new ambient scene. */
    private long sectAmbientCooldownUntilGameTime;
    /** Ticks the current sect void travel has lasted. */
    private int sectVoidTravelTicks;

    public long getSectAmbientCooldownUntilGameTime() {
        return sectAmbientCooldownUntilGameTime;
    }

    /** Starts the NPC's own ambient cooldown (at least the per-NPC scene cooldown from now). */
    private void armSectAmbientCooldown() {
        sectAmbientCooldownUntilGameTime = Math.max(sectAmbientCooldownUntilGameTime,
                gameTime() + com.teldavo.cultivation.cultivation.sect.SectAmbientInteractionRules.NPC_COOLDOWN_TICKS);
    }

    /**
     * One beat of an ambient scene: presentation only. The NPC stands still and shows an action
     * line of its scene activity; no health, qi, cultivation or target changes.
     */
    public void tickSectAmbientInteractionForGameTest() {
        if (!sectAmbientInteractionActive) return;
        m_21573_().m_26573_();
        int line = com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.selectLineId(
                com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.Category.ACTION, sectDayBubbleActivity(),
                com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.Mood.CALM,
                com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.cycleSeed(m_20148_(), gameTime()),
                getSectOverheadBubbleLineId());
        setSectOverheadBubbleLineId(line);
    }

    /** The overhead line's activity for the NPC's part of the sect day (IDLE where that part has no lines of its own). */
    private com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.Activity sectDayBubbleActivity() {
        try {
            return com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.Activity.valueOf(getSectDailyActivity().name());
        } catch (IllegalArgumentException unknown) {
            return com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.Activity.IDLE;
        }
    }

    /**
     * A sect member's overhead line: once its window has run out the next is drawn
     * ({@code SectNpcOverheadBubbleRules.select}: the 60/30/10 roll for its journey's purpose or its part of the day,
     * with the mood its health and qi give, never the line it shows) and shown from now for the drawn 200–600 ticks.
     * A scene's beat or a combat cue shows its own line within the window.
     */
    private void tickSectOverheadBubble() {
        long now = gameTime();
        if (!hasSectMembership() || com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.isWindowActive(now,
                getSectOverheadBubbleStart(), getSectOverheadBubbleDuration())) return;
        com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.Activity activity = isOnSectJourney()
                ? com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.activityForJourneyPurpose(getSectJourneyPurpose())
                : sectDayBubbleActivity();
        com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.Selection next =
                com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.select(
                        com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.cycleSeed(m_20148_(), now), activity,
                        com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.moodFor(activity,
                                m_21223_() / m_21233_(), (double) getCurrentQi() / getMaxQi()),
                        getSectOverheadBubbleLineId());
        setSectOverheadBubbleLineId(next.lineId());
        extra.m_128356_("SectBubbleStart", now);
        extra.m_128405_("SectBubbleDuration", next.durationTicks());
    }

    /**
     * Takes back the target of a sect assignment (emergency support first, then collective
     * defense) by its exact UUID once the NPC's target slot is free and it is not held by a
     * control effect; a gone or no longer usable target ends the assignment.
     */
    public void tickAssignedSectCombatTargetForGameTest() {
        if (m_5448_() != null || isCombatActionSuppressedByControl()
                || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        UUID assigned = sectEmergencySupportTarget != null ? sectEmergencySupportTarget : sectCollectiveDefenseTarget;
        if (assigned == null) return;
        if (level.m_8791_(assigned) instanceof LivingEntity target && target.m_6084_() && canUseCombatTarget(target)) {
            m_6710_(target);
            return;
        }
        if (assigned.equals(sectEmergencySupportTarget)) sectEmergencySupportTarget = null;
        else sectCollectiveDefenseTarget = null;
    }

    /** Blocks a Void Step carries the NPC aside when it dodges. */
    public static final double VOID_STEP_DODGE_DISTANCE = 3.0D;

    /**
     * Dodges by Void Step along the direction: only when the NPC knows it, its realm has unlocked
     * it and it can pay; the qi is paid and the NPC set down the step's distance away.
     */
    public boolean performNpcVoidStepDodge(@Nullable Vec3 direction) {
        if (direction == null || direction.m_82556_() < 1.0E-6D || !m_6084_() || isNpcSoulState()
                || !knowsSpell(Spell.VOID_STEP) || !Spell.canCastAtRealm(Spell.VOID_STEP, realm)
                || isCombatActionSuppressedByControl()) return false;
        long cost = NpcSpellCaster.spellCost(this, Spell.VOID_STEP);
        if (!deductQi(cost)) return false;
        Vec3 step = direction.m_82541_().m_82490_(VOID_STEP_DODGE_DISTANCE);
        m_6021_(m_20185_() + step.f_82479_, m_20186_() + step.f_82480_, m_20189_() + step.f_82481_);
        emitSectCombatCue(com.teldavo.cultivation.cultivation.sect.SectNpcOverheadBubbleRules.CombatCue.DODGE);
        return true;
    }

    public int sectVoidTravelTicksForGameTest() {
        return isSectVoidTravelActive() ? sectVoidTravelTicks : 0;
    }

    // ---------------------------------------------------------------------------------------
    // Legacy names, vanilla equipment drop chances, corpse transfer latch
    // ---------------------------------------------------------------------------------------

    /** Vanilla per-slot drop chances as set on this NPC (its equipment otherwise leaves through death loot only). */
    private final Map<net.minecraft.world.entity.EquipmentSlot, Float> vanillaEquipmentDropChances =
            new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);

    /** setDropChance: remembered so the NPC can answer (and suppress) it. */
    @Override
    public void m_21409_(net.minecraft.world.entity.EquipmentSlot slot, float chance) {
        super.m_21409_(slot, chance);
        // Null only while the superclass constructor runs, before this field exists.
        if (vanillaEquipmentDropChances != null) vanillaEquipmentDropChances.put(slot, chance);
    }

    /** No slot may drop through the vanilla chance: the NPC's equipment leaves only through its death loot. */
    public void suppressVanillaEquipmentDropsForGameTest() {
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            m_21409_(slot, 0.0F);
        }
    }

    public float equipmentDropChanceForGameTest(net.minecraft.world.entity.EquipmentSlot slot) {
        return vanillaEquipmentDropChances.getOrDefault(slot, 0.0F);
    }

    public boolean deathLootTransferredToCorpseForGameTest() {
        return transferredDeathLootToCorpse;
    }

    /** Gives the NPC an old-format name (surname and given-name index of the legacy lists, no stored modern name). */
    public void setLegacyCultivatorNameForGameTest(int surname, int given) {
        this.surnameIdx = Math.floorMod(surname, CultivatorNames.LEGACY_SURNAME_COUNT);
        this.givenIdx = Math.floorMod(given, CultivatorNames.LEGACY_GIVEN_COUNT);
        this.cultivatorNameFormat = CultivatorNames.FORMAT_LEGACY;
        this.cultivatorNameStorage = "";
    }

    /** Whether the skin index belongs to the pool of the saved gender value (2 female, else male). */
    public static boolean skinVariantMatchesGender(int variant, int gender) {
        return skinVariantMatchesGender(variant, gender == GENDER_FEMALE);
    }

    // ---------------------------------------------------------------------------------------
    // Sect default loadout: the sect's uniform (and Maoshan's realm sword)
    // ---------------------------------------------------------------------------------------

    /** A piece of the set for the slot at the tier from the NPC armor pool, or empty when the pool has none. */
    private static ItemStack uniformPiece(com.teldavo.cultivation.cultivation.equipment.EquipmentSet set,
                                          com.teldavo.cultivation.cultivation.ItemTier tier, net.minecraft.world.entity.EquipmentSlot slot) {
        for (net.minecraft.world.item.Item item : com.teldavo.cultivation.util.CultivationRandomPools.armorItemsForTier(tier)) {
            if (item instanceof com.teldavo.cultivation.item.armor.SetArmorItem armor
                    && armor.setPiece().set() == set && armor.m_40402_() == slot) return new ItemStack(item);
        }
        return ItemStack.f_41583_;
    }

    /** The tier of this member's uniform: the natural quality roll seeded by its UUID, realm and sect. */
    private com.teldavo.cultivation.cultivation.ItemTier sectUniformTier(String forSect) {
        return NpcEquipmentRules.rollNaturalQualityTier(realm,
                NpcSectLoadoutRules.memberArmorTierRandom(m_20148_(), realm, forSect));
    }

    /** Maoshan's default sword family at the realm: the thunderstruck peach sword from the high-realm boundary on. */
    private static String maoshanSwordFamily(Realm realm) {
        return NpcSectLoadoutRules.isHighRealm(realm) ? "thunderstruck_peach_sword" : "peach_sword";
    }

    @Nullable
    private static net.minecraft.world.item.Item artifactFamilyItem(String familyId, com.teldavo.cultivation.cultivation.ItemTier tier) {
        for (com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry.Family family
                : com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry.families()) {
            if (family.id().equals(familyId)) return family.item(tier);
        }
        return null;
    }

    /** Puts the stack into the NPC's inventory (or drops it when full), so nothing replaced is lost. */
    private void stowReplaced(ItemStack replaced) {
        if (replaced == null || replaced.m_41619_()) return;
        ItemStack rest = inventory.m_19173_(replaced);
        inventory.m_6596_();
        if (!rest.m_41619_()) m_19983_(rest);
    }

    /** Dresses the NPC in its sect's uniform at its member tier, every armor slot; replaced pieces are stowed. */
    private boolean dressSectUniform(com.teldavo.cultivation.cultivation.equipment.EquipmentSet set, String forSect) {
        if (set == null) return false;
        com.teldavo.cultivation.cultivation.ItemTier tier = sectUniformTier(forSect);
        boolean changed = false;
        for (net.minecraft.world.entity.EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
            ItemStack worn = m_6844_(slot);
            if (worn.m_41720_() instanceof com.teldavo.cultivation.item.armor.SetArmorItem armor
                    && armor.setPiece().set() == set && armor.equipmentTier() == tier) continue;
            ItemStack piece = uniformPiece(set, tier, slot);
            if (piece.m_41619_()) continue;
            m_8061_(slot, piece);
            stowReplaced(worn);
            changed = true;
        }
        return changed;
    }

    /** Hands a Maoshan member its realm's default sword; the weapon it held goes to its inventory. */
    private void equipMaoshanDefaultSword() {
        net.minecraft.world.item.Item sword = artifactFamilyItem(maoshanSwordFamily(realm), sectUniformTier(sectId));
        if (sword == null) return;
        ItemStack held = m_21205_();
        if (held.m_41720_() == sword) return;
        m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(sword));
        stowReplaced(held);
        extra.m_128359_("SectDefaultWeaponFamily", maoshanSwordFamily(realm));
    }

    /**
     * The member takes its sect's creation-time default loadout once: the sect uniform (and for
     * Maoshan the realm sword). False when the NPC is not of that sect or already took it (unless forced).
     */
    public boolean applyInitialSectDefaultLoadout(String forSect, boolean force) {
        if (forSect == null || forSect.isEmpty() || !forSect.equals(sectId)
                || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return false;
        if (!force && forSect.equals(extra.m_128461_("SectDefaultLoadoutTaken"))) return false;
        com.teldavo.cultivation.cultivation.equipment.EquipmentSet set =
                com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).npcUniformArmorSetOf(forSect);
        if (set == null) return false;
        dressSectUniform(set, forSect);
        if (set == com.teldavo.cultivation.cultivation.equipment.EquipmentSet.MAOSHAN) equipMaoshanDefaultSword();
        extra.m_128359_("SectDefaultLoadoutTaken", forSect);
        return true;
    }

    /**
     * Repairs the member's sect identity: every armor slot back to the sect's uniform family, and
     * a Maoshan member back to its realm's default sword (the other weapon is stowed).
     */
    public void reconcileSectLoadoutIdentityForGameTest(net.minecraft.server.level.ServerLevel level) {
        if (sectId.isEmpty() || level == null) return;
        com.teldavo.cultivation.cultivation.equipment.EquipmentSet set =
                com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).npcUniformArmorSetOf(sectId);
        if (set == null) return;
        dressSectUniform(set, sectId);
        if (set == com.teldavo.cultivation.cultivation.equipment.EquipmentSet.MAOSHAN) equipMaoshanDefaultSword();
    }

    /**
     * At a realm change a Maoshan member still holding its default sword moves to the realm's sword
     * family; a weapon chosen for it is kept.
     */
    private void upgradeMaoshanDefaultSwordForRealm() {
        String family = extra.m_128461_("SectDefaultWeaponFamily");
        if (family.isEmpty() || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel)) return;
        java.util.Optional<String> held = com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry.familyId(m_21205_().m_41720_());
        if (held.isEmpty() || !held.get().equals(family) || family.equals(maoshanSwordFamily(realm))) return;
        equipMaoshanDefaultSword();
    }

    // ---------------------------------------------------------------------------------------
    // Sect performances, department work, sect routine duties, legacy reception anchor
    // ---------------------------------------------------------------------------------------

    /** A performance still running after this many ticks is completed by force. */
    public static final int SECT_PERFORMANCE_TIMEOUT_TICKS = 1200;
    @Nullable private com.teldavo.cultivation.cultivation.sect.SectSavedData.SectPerformanceRequest sectPerformanceRequest;
    @Nullable private BlockPos sectPerformancePos;
    private int sectPerformanceTicks;
    /** Department whose work the NPC is doing at its workshop right now ("" when none). */
    private String activeDepartmentWorkId = "";

    /** Starts the requested performance at the place: the NPC stops, and the performance runs until done or timed out. */
    public boolean startSectPerformance(@Nullable com.teldavo.cultivation.cultivation.sect.SectSavedData.SectPerformanceRequest request,
                                        @Nullable BlockPos place) {
        if (request == null || isNpcSoulState() || !m_6084_()) return false;
        sectPerformanceRequest = request;
        sectPerformancePos = place == null ? null : place.m_7949_();
        sectPerformanceTicks = 0;
        setSectPerformanceActive(true);
        m_21573_().m_26573_();
        return true;
    }

    public void setSectPerformanceTicksForGameTest(int ticks) {
        sectPerformanceTicks = Math.max(0, ticks);
    }

    public String sectPerformanceDebugForGameTest() {
        return "performance=" + (sectPerformanceRequest == null ? "none" : sectPerformanceRequest.kind())
                + ", active=" + isSectPerformanceActive() + ", terminal=" + isTerminalSectPerformanceActive()
                + ", ticks=" + sectPerformanceTicks + ", at=" + sectPerformancePos;
    }

    /** A running performance ages each tick; past the timeout it is completed (timeout insurance). */
    private void tickSectPerformance() {
        if (!isSectPerformanceActive()) {
            sectPerformanceTicks = 0;
            return;
        }
        if (terminalSectPerformanceActive) {
            if (++sectPerformanceTicks < TERMINAL_SECT_PERFORMANCE_TICKS) return;
            Runnable commit = terminalSectCommit;
            terminalSectCommit = null;
            stopSectPerformance();
            sectPerformanceTicks = 0;
            if (commit != null) commit.run();
            return;
        }
        if (++sectPerformanceTicks > SECT_PERFORMANCE_TIMEOUT_TICKS) {
            stopSectPerformance();
            sectPerformanceRequest = null;
            sectPerformancePos = null;
            sectPerformanceTicks = 0;
        }
    }

    public String activeDepartmentWorkIdForGameTest() {
        return activeDepartmentWorkId;
    }

    /** A sect member at home (no journey, no ambient scene) takes the activity the sect's day gives it, read as the department snapshot reads it. */
    private void tickSectDailyActivity() {
        if (sectId.isEmpty() || isSectAmbientInteractionActive() || isOnSectJourney()
                || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        String department = com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).memberDepartmentIdForGameTest(sectId, m_20148_());
        setSectDailyActivity(com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules.scheduledActivity(level.m_46468_(),
                department != null && com.teldavo.cultivation.cultivation.sect.SectDepartmentType.byId(department).hasProduction(), false));
    }

    /**
     * Department work on shift: a member with a department assignment at the current day time
     * works once it stands at its work cell (its department's id becomes its active work, and
     * it earns a work cycle on starting and every 20 ticks after); elsewhere it heads there.
     * A builder working a core's build order walks and builds by the order instead.
     */
    private void tickDepartmentWork() {
        if (sectId.isEmpty() || m_21525_() || isNpcSoulState() || m_5448_() != null || isSectPerformanceActive()
                || com.teldavo.cultivation.cultivation.sect.SectBuildOrder.assigned(this)
                || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) {
            activeDepartmentWorkId = "";
            return;
        }
        com.teldavo.cultivation.cultivation.sect.SectSavedData data = com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level);
        com.teldavo.cultivation.cultivation.sect.SectSavedData.DepartmentWorkAssignment work =
                data.departmentWorkAssignment(level, sectId, m_20148_(), level.m_46468_());
        if (work == null) {
            activeDepartmentWorkId = "";
            return;
        }
        if (m_20238_(Vec3.m_82539_(work.workPos())) > 2.0D * 2.0D) {
            activeDepartmentWorkId = "";
            if (f_19797_ % 20 == 0) moveToward(work.workPos(), 0.8D);
            return;
        }
        boolean starting = !work.department().id().equals(activeDepartmentWorkId);
        activeDepartmentWorkId = work.department().id();
        m_21573_().m_26573_();
        if (starting || f_19797_ % 20 == 0) {
            data.addDepartmentWorkCreditsForGameTest(level, sectId, work.department(), m_20148_(), 1);
        }
    }

    /**
     * One pass of the member's sect routine: its standing duty rules it. A withdrawal or flight
     * order overrides any fight (target, attacker memory and aggression are dropped) and sends it
     * to the ordered place; a post, treasury or recovery duty walks it to its place when idle.
     */
    public void tickSectRoutineForGameTest() {
        if (sectId.isEmpty() || isNpcSoulState() || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        com.teldavo.cultivation.cultivation.sect.SectSavedData.SectDuty duty =
                com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).sectDuty(level, sectId, m_20148_());
        if (duty == null || duty.target() == null) return;
        switch (duty.kind()) {
            case HIGH_THREAT_WITHDRAWAL, ANNIHILATION_FLEE -> {
                m_6710_(null);
                m_6703_(null);
                m_21561_(false);
                moveToward(duty.target(), 1.0D);
            }
            default -> {
                if (m_5448_() == null && m_20238_(Vec3.m_82539_(duty.target())) > 2.0D * 2.0D) moveToward(duty.target(), 0.8D);
            }
        }
    }

    /** The single reception anchor old saves gave every guard of a sect (before gatehouse posts). */
    public void injectLegacyReceptionGuardAnchorForGameTest(BlockPos anchor) {
        if (anchor != null) extra.m_128356_("LegacyReceptionGuardAnchor", anchor.m_121878_());
    }

    public boolean hasLegacyReceptionGuardAnchorForGameTest() {
        return extra.m_128441_("LegacyReceptionGuardAnchor");
    }

    /** A sect that keeps its guards on record (gatehouse posts) retires the old shared anchor for all its guards. */
    public void reconcileLegacyReceptionGuardAnchorForGameTest() {
        if (!extra.m_128441_("LegacyReceptionGuardAnchor") || sectId.isEmpty()
                || !(m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) return;
        if (com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level).byId(sectId).isPresent()) {
            extra.m_128473_("LegacyReceptionGuardAnchor");
        }
    }

    // ---------------------------------------------------------------------------------------
    // End-of-lifespan emergency: the NPC uses its cultivation goods
    // ---------------------------------------------------------------------------------------

    /**
     * Every 20 ticks near the end of its lifespan the NPC uses one cultivation good it carries (a
     * cultivation pill or fruit), and breaks through a minor bottleneck it then reaches: a mortal
     * becomes a qi refiner, a qi refiner gains a layer. A healthy NPC keeps its goods to trade.
     */
    private void tickLifespanEmergencyCultivation() {
        if (!isNearLifespanEnd() || f_19797_ % 20 != 0 || isNpcSoulState()) return;
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41720_() instanceof com.teldavo.cultivation.item.CultivationPillItem pill) {
                int amount = com.teldavo.cultivation.cultivation.alchemy.PillEffectSpecs.qiAmount(pill, pill.qiAmount());
                cultivationProgress = com.teldavo.cultivation.item.CultivationPillItem.progressAfterConsumption(
                        cultivationProgress, maxCultivation, amount);
            } else if (stack.m_41720_() instanceof com.teldavo.cultivation.item.CultivationFruitItem) {
                cultivationProgress += com.teldavo.cultivation.item.CultivationFruitItem.cultivationGain(
                        cultivationProgress, maxCultivation, com.teldavo.cultivation.item.CultivationFruitItem.getYears(stack));
            } else {
                continue;
            }
            stack.m_41774_(1);
            inventory.m_6596_();
            breakMinorBottleneck();
            return;
        }
    }

    /** At a full minor bottleneck: mortal to qi refining, or one qi-refining layer up; progress starts again. */
    private void breakMinorBottleneck() {
        if (cultivationProgress < maxCultivation) return;
        if (realm == Realm.MORTAL) {
            setRealm(Realm.QI_REFINING);
            setQiLayer(1L);
            maxQi = Math.max(maxQi, realm.maxQi(subStage));
        } else if (realm == Realm.QI_REFINING) {
            setQiLayer(qiLayer + 1L);
        } else {
            return;
        }
        cultivationProgress = 0L;
        maxCultivation = 100L * qiLayer;
    }

    /** A stable fingerprint of stacks (item id and count by position) to tell whether a death sample still fits. */
    private static String stackSignature(List<ItemStack> stacks) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (stack == null || stack.m_41619_()) continue;
            out.append(i).append('=').append(net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(stack.m_41720_()))
                    .append('x').append(stack.m_41613_()).append(';');
        }
        return out.toString();
    }

    /**
     * Drops a kept death sample whose sources changed since it was drawn (papers used, gear
     * swapped, techniques re-equipped), so it is drawn again from what the NPC owns now.
     */
    private void invalidateStaleDeathSample(String key, String signature) {
        if (extra.m_128441_(key) && !signature.equals(extra.m_128461_(key + "Sig"))) extra.m_128473_(key);
        if (!extra.m_128441_(key)) extra.m_128359_(key + "Sig", signature);
    }

    // ---------------------------------------------------------------------------------------
    // Time acceleration: arithmetic extra ticks, the soul clock, the no-action watchdog
    // ---------------------------------------------------------------------------------------

    /** Most extra ticks one accelerated call applies, whatever the caller asks. */
    public static final int MAX_ACCELERATED_TICKS_PER_CALL = 99;
    /** Sampled idle combat ticks after which the watchdog re-paths the NPC toward its target. */
    public static final int COMBAT_NO_ACTION_RESCUE_TICKS = 100;

    /** Game time of the last ordinary AI phase; accelerated ticks only extend an ordinary phase of the same game time. */
    private long ordinaryPhaseGameTime = Long.MIN_VALUE;
    /** Ticks spent in soul state, counted by ordinary AI phases and extended by accelerated ones. */
    private int npcSoulTicks;
    /** Game time of the last safety sample: one sample per game time, however often aiStep re-enters. */
    private long timeAccelerationSafetyGameTime = Long.MIN_VALUE;
    /** Consecutive sampled world ticks in which the NPC held a legal target and took no action. */
    private int combatNoActionTicks;

    /**
     * Runs up to 99 extra ticks of the NPC's clocks by arithmetic, without replaying its AI:
     * effect durations (hidden weaker instances too), the qi springs and the soul clock advance. They only
     * extend an ordinary phase that ran at this same game time; a finite effect stops at 1 and a
     * soul's dissolution stays with the ordinary tick, and infinite effects stay infinite.
     */
    @Override
    public void advanceAcceleratedTicks(int extraTicks) {
        if (!(m_9236_() instanceof net.minecraft.server.level.ServerLevel) || extraTicks <= 0 || !m_6084_() || m_213877_()) {
            return;
        }
        int bounded = Math.min(MAX_ACCELERATED_TICKS_PER_CALL, extraTicks);
        advanceAcceleratedTicks((long) bounded);
        if (ordinaryPhaseGameTime != gameTime()) return;
        for (net.minecraft.world.effect.MobEffectInstance effect : List.copyOf(m_21220_())) {
            com.teldavo.cultivation.util.AcceleratedEffectDurations.advance(effect, bounded);
        }
        // The qi springs run down as the ordinary ticks would, each extra tick counting as a later age.
        for (int i = 0; i < bounded; i++) tickQiSpringClock(f_19797_ + i + 1);
        if (isNpcSoulState() && npcSoulTicks > 0) {
            npcSoulTicks = (int) Math.min(Integer.MAX_VALUE, (long) npcSoulTicks + bounded);
        }
    }

    /** Ticks this NPC has spent in soul state (0 while embodied). */
    public int getNpcSoulTicks() {
        return npcSoulTicks;
    }

    /** The ordinary AI phase: stamps its game time and counts one soul tick while in soul state. */
    private void tickOrdinaryAcceleratedPhase() {
        ordinaryPhaseGameTime = gameTime();
        npcSoulTicks = isNpcSoulState() ? npcSoulTicks + 1 : 0;
    }

    /**
     * The time-acceleration safety sample, once per game time: the pursuit cooldown runs on game
     * time (the ticks elapsed since the last sample), and the no-action watchdog counts a world
     * tick in which the NPC holds a legal target yet neither channels, follows a path nor uses
     * an item. Any action clears it; once it reaches the rescue threshold the NPC re-paths to its
     * target and the count starts over.
     */
    private void tickTimeAccelerationSafety() {
        long now = gameTime();
        if (now == timeAccelerationSafetyGameTime) return;
        long elapsed = timeAccelerationSafetyGameTime == Long.MIN_VALUE ? 1L : Math.max(1L, now - timeAccelerationSafetyGameTime);
        timeAccelerationSafetyGameTime = now;
        // A positive entombment probe older than the last game tick saw none of the ticks in
        // between: it is dropped rather than counted as burial.
        if (npcEntombmentProbeResult && entombmentLastGameTime != Long.MIN_VALUE && now - entombmentLastGameTime > 1L) {
            npcEntombedTicks = 0;
            npcEntombmentProbeResult = false;
        }
        if (movementArtPursuitCooldown > 0) movementArtPursuitCooldown = (int) Math.max(0L, movementArtPursuitCooldown - elapsed);
        LivingEntity target = m_5448_();
        if (target == null || !target.m_6084_() || isNpcSoulState() || !canUseCombatTarget(target)) {
            combatNoActionTicks = 0;
            return;
        }
        boolean acting = isNpcCombatChanneling() || !m_21573_().m_26571_() || m_6117_();
        if (acting) {
            combatNoActionTicks = 0;
            return;
        }
        combatNoActionTicks++;
        if (combatNoActionTicks >= COMBAT_NO_ACTION_RESCUE_TICKS) {
            combatNoActionTicks = 0;
            m_21573_().m_5624_(target, 1.0D);
        }
    }

    public void tickTimeAccelerationSafetyForGameTest() {
        tickTimeAccelerationSafety();
    }

    public int combatNoActionTicksForGameTest() {
        return combatNoActionTicks;
    }

    /** Game tests: arms the pursuit cooldown and starts the watchdog afresh (the next sample counts). */
    public void armTimeAccelerationSafetyForGameTest(int cooldownTicks) {
        movementArtPursuitCooldown = Math.max(0, cooldownTicks);
        combatNoActionTicks = 0;
        timeAccelerationSafetyGameTime = Long.MIN_VALUE;
    }

    // ---------------------------------------------------------------------------------------
    // Autonomous cultivation: bottlenecks and the breakthrough trial
    // ---------------------------------------------------------------------------------------

    /** Ticks a breakthrough trial runs from its start to the commit of the new realm. */
    private static final int NPC_BREAKTHROUGH_WINDUP_TICKS = 100;
    /** Ticks into the running breakthrough trial (0 when none runs); accelerated ticks never move it. */
    private int npcBreakthroughTicks;
    /** Set while the NPC's own trial lightning hurts it, so that hit does not break the trial off. */
    private boolean npcOwnBreakthroughLightning;
    /** When set, the next trial commits even if the NPC did not live through it; cleared when used. */
    private boolean forcedBreakthroughSuccessForGameTest;

    /**
     * One step of the NPC's own cultivation, run each tick from aiStep. With full progress
     * the NPC passes its bottleneck by itself, with no pill, material or cushion: a minor step
     * (mortal to qi refining, one qi-refining layer, one sub-stage) lands at once; a major step
     * (qi refining from layer 13, the peak of another realm) that
     * {@link com.teldavo.cultivation.cultivation.NpcCultivationRules#tribulation} gives a tribulation starts the breakthrough trial.
     * A fight defers the step without spending the progress.
     */
    private void tickNpcCultivationAutonomy() {
        if (breakingThrough || isNpcSoulState() || m_5448_() != null) return;
        if (maxCultivation <= 0L || cultivationProgress < maxCultivation) return;
        // Its world's ceiling holds the NPC where a step would pass it (WorldCultivationState.npcMayAdvance).
        if (!com.teldavo.cultivation.cultivation.world.WorldCultivationState.npcMayAdvance(this, realm, subStage)) return;
        boolean major = realm == Realm.QI_REFINING ? qiLayer >= 13L : subStage == SubStage.PEAK;
        if (!major) {
            if (realm == Realm.MORTAL || realm == Realm.QI_REFINING) {
                breakMinorBottleneck();
            } else if (realm.hasSubStages()) {
                setSubStage(subStage.next());
                cultivationProgress = 0L;
                maxCultivation = com.teldavo.cultivation.cultivation.CultivationProgressionRules.maxCultivation(realm, subStage, physique);
            }
            return;
        }
        if (realm.next() == realm) return;
        breakingThrough = true;
        npcBreakthroughTicks = 0;
    }

    /**
     * One tick of the running breakthrough trial: the tribulation's strikes
     * ({@link com.teldavo.cultivation.cultivation.NpcCultivationRules#tribulation}) fall spread evenly over the windup, and when the
     * windup is full the NPC that lived through it (no probability roll) enters the next realm.
     */
    private void tickNpcBreakthroughWindup() {
        if (!breakingThrough) return;
        if (!m_6084_() && !forcedBreakthroughSuccessForGameTest) {
            breakingThrough = false;
            npcBreakthroughTicks = 0;
            return;
        }
        npcBreakthroughTicks++;
        com.teldavo.cultivation.cultivation.CultivationProgressionRules.TribulationProfile profile = npcBreakthroughProfile();
        int strikes = profile.requiresTribulation() ? Math.max(1, profile.waves() * Math.max(1, profile.boltsPerWave())) : 0;
        if (strikes > 0 && (long) npcBreakthroughTicks * strikes / NPC_BREAKTHROUGH_WINDUP_TICKS
                > (long) (npcBreakthroughTicks - 1) * strikes / NPC_BREAKTHROUGH_WINDUP_TICKS) {
            spawnNpcBreakthroughLightning();
        }
        if (npcBreakthroughTicks < NPC_BREAKTHROUGH_WINDUP_TICKS) return;
        if (!m_6084_() && !forcedBreakthroughSuccessForGameTest) {
            breakingThrough = false;
            npcBreakthroughTicks = 0;
            return;
        }
        forcedBreakthroughSuccessForGameTest = false;
        breakingThrough = false;
        npcBreakthroughTicks = 0;
        Realm next = realm.next();
        setRealm(next);
        // As a player's breakthrough, the new realm grants its realm spells.
        learnRealmSpells();
        normalizeReaperFlightSpells();
        setSubStage(SubStage.EARLY);
        cultivationProgress = 0L;
        maxCultivation = com.teldavo.cultivation.cultivation.CultivationProgressionRules.maxCultivation(realm, subStage, physique);
        if (!combatQiPinned) maxQi = Math.max(maxQi, realm.maxQi(subStage));
    }

    /** The tribulation of the NPC's current step, by the NPC rules. */
    private com.teldavo.cultivation.cultivation.CultivationProgressionRules.TribulationProfile npcBreakthroughProfile() {
        return com.teldavo.cultivation.cultivation.NpcCultivationRules.tribulation(realm, subStage, qiLayer, race, foundationDao, goldenCoreDao);
    }

    /** One strike of the NPC's own trial: real lightning damage to its body that does not end the trial. */
    private void spawnNpcBreakthroughLightning() {
        if (m_9236_() == null) return;
        int damage = npcBreakthroughProfile().damage();
        if (damage <= 0) damage = Math.max(1, realm.tribulationStrikeDamage());
        npcOwnBreakthroughLightning = true;
        try {
            m_6469_(m_9236_().m_269111_().m_269548_(), damage);
        } finally {
            npcOwnBreakthroughLightning = false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Natural talisman stock, natural custom spells and the combat use of carried talismans
    // ---------------------------------------------------------------------------------------

    /** Uses carried talismans when the fight goes badly (sampled every combat tick, state saved with the NPC). */
    private final NpcTalismanCombatController talismanCombat = new NpcTalismanCombatController();

    /**
     * A naturally spawned cultivator knows its realm rung's custom spells (re-derived whenever its
     * realm changes) and carries its realm's talisman stock, rolled once from its UUID.
     */
    private void seedNaturalKnowledgeAndStock() {
        extra.m_128379_("NpcNaturalCustomSpells", true);
        replaceCustomSpellsForGameTest(NpcCustomSpellRules.generate(m_20148_(), realm));
        if (extra.m_128471_("NpcNaturalTalismanStockSeeded")) return;
        for (NpcTalismanRules.StockEntry entry : NpcTalismanRules.rollNaturalStock(m_20148_(), realm)) inventory.m_19173_(entry.createStack());
        // Its realm's refining-material stock, rolled once from its UUID (trade stock, not loadout).
        ItemStack material = com.teldavo.cultivation.util.CultivationRandomPools.rollNpcRefiningMaterial(realm,
                refiningMaterialStockRandom(m_20148_(), realm));
        if (!material.m_41619_()) inventory.m_19173_(material);
        // Now and then a refining blueprint scroll, rolled from its UUID alone (RefiningBlueprintLootRules).
        net.minecraft.world.item.Item blueprint = com.teldavo.cultivation.cultivation.refining.RefiningBlueprintLootRules.rollNpcBlueprint(m_20148_());
        if (blueprint != null) inventory.m_19173_(new ItemStack(blueprint));
        stockNaturalGoods();
        extra.m_128379_("NpcNaturalTalismanStockSeeded", true);
    }

    /**
     * The natural goods of its UUID, realm, race and lineage: NaturalLootNpcRules' stock, a lifespan pill
     * (LifespanPillLootRules), the breakthrough materials each on its own roll at
     * BreakthroughMaterialLoot.naturalStockChance (the late ones from their realm, Zhuji Dan from Qi Refining and
     * Jiedan pills from Foundation Building, 2-5 of those two) and 32-64 Qi Spring pills of its realm's top pill tier.
     */
    private void stockNaturalGoods() {
        List<Spell> known = new ArrayList<>();
        for (String id : getSpellIds()) if (Spell.byId(id) != null) known.add(Spell.byId(id));
        for (ItemStack stack : com.teldavo.cultivation.loot.NaturalLootNpcRules.rollStock(m_20148_(), realm, race, bloodline, known)) {
            inventory.m_19173_(stack);
        }
        net.minecraft.world.item.Item pill = com.teldavo.cultivation.loot.LifespanPillLootRules.rollNpcPill(m_20148_(), realm);
        if (pill != null) inventory.m_19173_(new ItemStack(pill));
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.m_216335_(
                m_20148_().getMostSignificantBits() ^ Long.rotateLeft(m_20148_().getLeastSignificantBits(), 29) ^ 0x4E41_5447_4F4FL);
        for (com.teldavo.cultivation.loot.BreakthroughMaterialLoot material : com.teldavo.cultivation.loot.BreakthroughMaterialLoot.values()) {
            if (material.eligible(realm)) stockBreakthroughMaterial(material.item(), material.stockChance(), random);
        }
        if (realm != Realm.MORTAL) stockBreakthroughMaterial(com.teldavo.cultivation.registry.ModItems.ZHUJI_DAN.get(),
                com.teldavo.cultivation.loot.BreakthroughMaterialLoot.FOUNDATION_STOCK_CHANCE, random);
        stockBreakthroughMaterial(com.teldavo.cultivation.registry.ModItems.JIEDAN_PILL.get(), jiedanPillStockChanceForRealm(realm), random);
        com.teldavo.cultivation.cultivation.alchemy.PillTier[] tiers = com.teldavo.cultivation.util.CultivationRandomPools.pillTiersForRealm(realm);
        if (tiers.length == 0) return;
        for (net.minecraft.world.item.Item spring : com.teldavo.cultivation.util.CultivationRandomPools.pillsForTier(tiers[tiers.length - 1])) {
            if (spring instanceof com.teldavo.cultivation.item.QiSpringPillItem) inventory.m_19173_(new ItemStack(spring, 32 + random.m_188503_(33)));
        }
    }

    /** One roll of a breakthrough material's stock; Zhuji Dan and Jiedan pills come 2-5 at a time, the rest one. */
    private void stockBreakthroughMaterial(net.minecraft.world.item.Item item, float chance, net.minecraft.util.RandomSource random) {
        if (random.m_188501_() >= com.teldavo.cultivation.loot.BreakthroughMaterialLoot.naturalStockChance(item, chance)) return;
        inventory.m_19173_(new ItemStack(item, com.teldavo.cultivation.loot.BreakthroughMaterialLoot.usesOriginalStockCount(item)
                ? com.teldavo.cultivation.loot.BreakthroughMaterialLoot.FOUNDATION_STOCK_MIN + random.m_188503_(
                com.teldavo.cultivation.loot.BreakthroughMaterialLoot.FOUNDATION_STOCK_MAX - com.teldavo.cultivation.loot.BreakthroughMaterialLoot.FOUNDATION_STOCK_MIN + 1) : 1));
    }

    private void tickTalismanCombat() {
        talismanCombat.observe(this, m_5448_());
        talismanCombat.attempt(this, m_5448_());
    }

    private static final UUID REALM_VITALITY = UUID.nameUUIDFromBytes("teldavo.npc.realm.vitality".getBytes());

    /** The realm's vitality (QingqiuNpcPower.healthBonus) on top of the base max health; the health ratio is kept. */
    public void refreshRealmVitality() {
        net.minecraft.world.entity.ai.attributes.AttributeInstance health =
                m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_);
        double bonus = QingqiuNpcPower.healthBonus(this);
        net.minecraft.world.entity.ai.attributes.AttributeModifier old = health == null ? null : health.m_22111_(REALM_VITALITY);
        if (health == null || old != null && old.m_22218_() == bonus) return;
        float ratio = m_21223_() / Math.max(1.0F, m_21233_());
        if (old != null) health.m_22120_(REALM_VITALITY);
        health.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(REALM_VITALITY,
                "NPC realm vitality", bonus, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
        m_21153_(m_21233_() * ratio);
    }
}
