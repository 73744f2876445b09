/*
 * Server game tests for the Wu race, the Eight-Nine Mysterious Art technique, six-path
 * reincarnation state and artifact item grades, all in batch "mengpo1642" on the
 * "sect_cleanup_empty" template. Each test builds either a bare CultivationData or a fake player
 * from FrostMirrorArmorGameTestFixtures. It checks floating results with near and everything else
 * with the helper's boolean assertion. Player tests either drive a real hurt call or call
 * WuCultivationHandler's static hooks directly, and they remove the player in a finally block.
 * Several tests round-trip state through serializeNBT/deserializeNBT, copyFrom or entity save/load
 * to prove that values persist, are not shared and do not stack.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.WuCultivationHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.CultivationRandomPools;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MengPoMechanics1642GameTests {
    /**
     * Batch name shared by every test here, so they are grouped and run together.
     */
    private static final String BATCH = "mengpo1642";

    /**
     * Logs a "VERIFIED_TEST_PASS" marker with the lowercase test name before finishing the test,
     * so a log scan can confirm which tests actually reached their end.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        helper.m_177412_();
    }

    private static void near(GameTestHelper helper, double actual, double expected, String label) {
        // Tolerance is the larger of 0.001 and one millionth of the expected value. With expected
        // 113, 113 × 0.000001 = 0.000113, so 0.001 applies. Only expectations above 1000 widen it,
        // for example 1,000,000 allows ±1.0. The message carries both numbers for diagnosis.
        helper.m_246336_(Math.abs(actual - expected) <= Math.max(0.001D, Math.abs(expected) * 0.000001D),
                label + ": " + actual + " / " + expected);
    }

    /**
     * Creates a fresh fake player at relative position (1, 3, 1) in the test level. The suffix
     * keeps UUIDs and names distinct between tests; suffix 5 gives the UUID tail "000000000005"
     * and the name "WuTest5".
     */
    private static ServerPlayer player(GameTestHelper helper, int suffix) {
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, helper.m_177100_(),
                String.format(Locale.ROOT, "16420000-0000-0000-0000-%012d", suffix),
                "WuTest" + suffix, new BlockPos(1, 3, 1), 0.0F);
        // Prepared data starts at 0; the following setters then force a Human on HARD difficulty
        // with body defense off, so each test starts from the same baseline before switching race.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L);
        data.setRace(Race.HUMAN);
        data.setCultivationDifficulty(CultivationDifficulty.HARD);
        // Body defense is turned off so that it does not alter the exact damage and health numbers
        // the tests assert.
        data.setBodyDefenseEnabled(false);
        return player;
    }

    /**
     * Throws if the player carries no cultivation capability, which makes a broken fixture fail
     * loudly instead of with a null.
     */
    private static CultivationData data(ServerPlayer player) {
        return CultivationCapability.get(player).orElseThrow();
    }

    /**
     * Learning comes before equipping, since equipping is done by the id of a technique the data
     * already knows.
     */
    private static void art(CultivationData data) {
        data.learnTechnique(Technique.EIGHT_NINE_MYSTERIOUS_ART.id());
        data.equipTechnique(Technique.EIGHT_NINE_MYSTERIOUS_ART.id());
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642WuIdentitySeparation(GameTestHelper helper) {
        // Pins the first four Race constants to fixed positions, so reordering the enum or
        // inserting a constant ahead of WU fails here.
        helper.m_246336_(Race.values()[0] == Race.HUMAN && Race.values()[1] == Race.HALF_DEMON
                && Race.values()[2] == Race.DEMON && Race.values()[3] == Race.WU,
                "Legacy race ordinals stable");
        CultivationData data = new CultivationData();
        data.setRace(Race.WU);
        data.setBloodline(BeastLineage.QINGQIU_FOX);
        // Setting a beast lineage on a Wu must be a no-op, and ensureBloodlineForRace must report
        // that nothing was assigned.
        helper.m_246336_(data.getBloodline() == null && !data.ensureBloodlineForRace(1642L),
                "Wu cannot gain beast lineage");
        helper.m_246336_(data.getSpiritRoot() == SpiritRoot.NONE
                        && data.getInnateOrigin() == InnateOrigin.UNAWAKENED,
                "Independent Wu origin without root");
        helper.m_246336_(RaceForm.effectiveForm(data) == RaceForm.WU
                        && RaceForm.WU.usesHumanScale() && !RaceForm.WU.bloodlineMechanicsActive(),
                "Human shape and scale without beast mechanics");
        // Checks that the Wu-only origin cannot come up in a Demon's selectable origins.
        helper.m_246336_(!InnateOrigin.selectableFor(Race.DEMON)
                        .contains(InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE),
                "Wu origin excluded from demon lottery");
        pass(helper, "mengpo1642wuidentityseparation");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642WuSaveCloneAndReset(GameTestHelper helper) {
        CultivationData original = new CultivationData();
        original.setRace(Race.WU);
        original.setWuBloodline(WuBloodline.ANCESTRAL);
        original.setInnateOrigin(InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE);
        // BattleBonus and the two deadline longs are written straight into the Wu state tag,
        // bypassing setters, so the test checks raw tag persistence.
        original.getWuCultivationState().m_128405_("BattleBonus", 27);
        original.getWuCultivationState().m_128356_("AncestryReviveReady", 8000L);
        original.getWuCultivationState().m_128356_("EightNineInvulnerableUntil", 240L);
        original.setMengPoSoupReady(true);
        original.setMengPoPathPending(true);
        original.setReincarnationPath("hungry_ghost");
        original.setHungryGhostSuppressedUntil(25000L);
        CultivationData loaded = new CultivationData();
        loaded.deserializeNBT(original.serializeNBT());
        CultivationData clone = new CultivationData();
        clone.copyFrom(loaded);
        helper.m_246336_(clone.getRace() == Race.WU
                        && clone.getWuBloodline() == WuBloodline.ANCESTRAL
                        && clone.getInnateOrigin() == InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE,
                "Disk and clone identity");
        helper.m_246336_(clone.getWuBattleBonus() == 27
                        && clone.getWuCultivationState().m_128454_("AncestryReviveReady") == 8000L
                        && clone.getWuCultivationState().m_128454_("EightNineInvulnerableUntil") == 240L,
                "Combat deadlines persisted");
        helper.m_246336_(clone.isMengPoSoupReady() && clone.isMengPoPathPending()
                        && clone.getReincarnationPath().equals("hungry_ghost")
                        && clone.getHungryGhostSuppressedUntil() == 25000L,
                "Six-path state persisted");
        // Changing the clone's tag must leave the loaded source at 27; if copyFrom shared the tag
        // instead of copying it, this would read 1.
        clone.getWuCultivationState().m_128405_("BattleBonus", 1);
        helper.m_246336_(loaded.getWuBattleBonus() == 27, "Clone state not aliased");
        // Copying from a new CultivationData acts as a full reset. The defaults expected
        // afterwards are false flags, 0 bonus, path "none" and a 0 suppression deadline.
        clone.copyFrom(new CultivationData());
        helper.m_246336_(!clone.isMengPoSoupReady() && !clone.isMengPoPathPending()
                        && clone.getWuBattleBonus() == 0
                        && clone.getReincarnationPath().equals("none")
                        && clone.getHungryGhostSuppressedUntil() == 0L,
                "Full reset clears new state");
        pass(helper, "mengpo1642wusavecloneandreset");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642DerivedBonusesNeverAllocate(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        data.setRace(Race.WU);
        data.setWuBloodline(WuBloodline.ANCESTRAL);
        data.setAttrConstitution(13);
        data.setAttrPhysique(17);
        // Allocated 13 and 17 rise to 63 and 67, so Ancestral adds 50 to each total without
        // touching the stored attributes.
        near(helper, ZhenyuanBonusHelper.totalConstitution(data), 63.0D, "Ancestry constitution");
        near(helper, ZhenyuanBonusHelper.totalPhysique(data), 67.0D, "Ancestry bone");
        art(data);
        // With the art equipped the totals reach 113 and 117, exactly 50 more, so the art's bonus
        // is flat and not scaled by slot.
        near(helper, ZhenyuanBonusHelper.totalConstitution(data), 113.0D,
                "Eight-Nine exactly fifty, no main-slot scale");
        near(helper, ZhenyuanBonusHelper.totalPhysique(data), 117.0D, "Eight-Nine bone");
        // Three save/load cycles must not fold derived bonuses into the stored attributes;
        // otherwise the total would climb past 113 or the raw points would change.
        for (int i = 0; i < 3; i++) {
            data.deserializeNBT(data.serializeNBT());
        }
        near(helper, ZhenyuanBonusHelper.totalConstitution(data), 113.0D,
                "Repeated load idempotent");
        helper.m_246336_(data.getAttrConstitution() == 13 && data.getAttrPhysique() == 17,
                "Allocated points unchanged");
        data.unequipTechnique(Technique.EIGHT_NINE_MYSTERIOUS_ART.id());
        // After unequipping, only the art's 50 goes away and the Ancestral total of 63 stays.
        near(helper, ZhenyuanBonusHelper.totalConstitution(data), 63.0D,
                "Unequip removes only art");
        pass(helper, "mengpo1642derivedbonusesneverallocate");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642UniversalLoadoutRoundTrip(GameTestHelper helper) {
        // Checks every race, including any later added, so the universal technique must stay
        // equippable and survive a save for all of them.
        for (Race race : Race.values()) {
            CultivationData data = new CultivationData();
            data.setRace(race);
            data.learnTechnique(Technique.ETERNAL_QI_REFINING.id());
            helper.m_246336_(TechniquePrerequisites.canEquip(data, Technique.ETERNAL_QI_REFINING),
                    "Universal accepts " + race);
            data.equipTechnique(Technique.ETERNAL_QI_REFINING.id());
            data.deserializeNBT(data.serializeNBT());
            helper.m_246336_(data.isTechniqueEquipped(Technique.ETERNAL_QI_REFINING.id()),
                    "Universal saved slot " + race);
        }
        helper.m_246336_(Technique.EIGHT_NINE_MYSTERIOUS_ART.grade() == CultivationGrade.HEAVENLY_DAO
                        && Technique.ETERNAL_QI_REFINING.isUniversalDao(),
                "Correct grade and category");
        // Asserts the Heavenly Dao art is not in the IMMORTAL tier technique pool used for random
        // loot.
        helper.m_246336_(!CultivationRandomPools.techniquesForTier(ItemTier.IMMORTAL)
                        .contains(Technique.EIGHT_NINE_MYSTERIOUS_ART),
                "Heavenly art absent from legacy immortal loot");
        pass(helper, "mengpo1642universalloadoutroundtrip");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642AllFiveElementsUseOriginMetadata(GameTestHelper helper) {
        // Baseline Human player with the art equipped: each listed element should cut 100 to 10,
        // and anything else passes through at 100.
        ServerPlayer player = player(helper, 5);
        art(data(player));
        try {
            for (SpellElement element : SpellElement.values()) {
                // WOOD_FIRE counts as a five-element case alongside the five base elements, while
                // NONE and any other value fall to the default and expect no reduction.
                boolean five = switch (element) {
                    case METAL, WOOD, WOOD_FIRE, WATER, FIRE, EARTH -> true;
                    default -> false;
                };
                near(helper, WuCultivationHandler.incomingDamage(player,
                                SpellDamageSourceHelper.directSpell(player, element), 100.0F),
                        five ? 10.0D : 100.0D, "Element " + element);
            }
            // Plain magic damage from the level's damage sources is not a mod spell, so the art's
            // elemental reduction must not apply.
            near(helper, WuCultivationHandler.incomingDamage(player,
                            player.m_269291_().m_269425_(), 100.0F), 100.0D,
                    "Vanilla magic not claimed");
            LivingHurtEvent event = new LivingHurtEvent(player,
                    SpellDamageSourceHelper.directSpell(player, SpellElement.EARTH), 100.0F);
            // Calling the hurt hook twice on the same event must still leave 10, not 1, so the
            // reduction has to recognise an event it has already handled.
            WuCultivationHandler.applyIncomingReduction(event);
            WuCultivationHandler.applyIncomingReduction(event);
            near(helper, event.getAmount(), 10.0D, "Repeated shield hooks reduce once");
            // Switching the same player to Ancestral Wu: non-spell magic, direct or indirect, is
            // then halved to 50, while the physical source stays at 100.
            data(player).setRace(Race.WU);
            data(player).setWuBloodline(WuBloodline.ANCESTRAL);
            near(helper, WuCultivationHandler.incomingDamage(player,
                            player.m_269291_().m_269425_(), 100.0F), 50.0D,
                    "Ancestry protects against vanilla magic without inventing an element");
            near(helper, WuCultivationHandler.incomingDamage(player,
                            player.m_269291_().m_269104_(player, player), 100.0F), 50.0D,
                    "Vanilla indirect magic receives ancestry only");
            near(helper, WuCultivationHandler.incomingDamage(player,
                            player.m_269291_().m_269264_(), 100.0F), 100.0D,
                    "Physical damage does not receive spell resistance");
        } finally {
            player.m_146870_();
        }
        pass(helper, "mengpo1642allfiveelementsuseoriginmetadata");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642RealHurtTriggersAncestryGrowth(GameTestHelper helper) {
        ServerPlayer player = player(helper, 6);
        CultivationData data = data(player);
        data.setRace(Race.WU);
        data.setWuBloodline(WuBloodline.ANCESTRAL);
        try {
            // Starts at 40 health. A real 10-point water spell should be halved to 5, leaving 35,
            // and should grant exactly one battle bonus point.
            player.m_21153_(40.0F);
            player.f_19802_ = 0;
            helper.m_246336_(player.m_6469_(
                    SpellDamageSourceHelper.directSpell(player, SpellElement.WATER), 10.0F),
                    "Real hurt admitted");
            near(helper, player.m_21223_(), 35.0D, "Ancestral spell half once");
            helper.m_246336_(data.getWuBattleBonus() == 1, "One point for admitted damage");
            // Recording zero final damage must not add a point.
            WuCultivationHandler.recordIncomingFinalDamage(player, 0.0F);
            helper.m_246336_(data.getWuBattleBonus() == 1, "Zero damage no growth");
            // Backdates the last hit by 6000 ticks. The next real hit resets the stale bonus first
            // and then adds one, so the count stays at 1 instead of reaching 2.
            data.getWuCultivationState().m_128356_("LastDamageAt",
                    WuCultivationRules.serverTime(player) - 6000L);
            player.f_19802_ = 0;
            player.m_6469_(player.m_269291_().m_269264_(), 1.0F);
            helper.m_246336_(data.getWuBattleBonus() == 1, "Expired growth resets before next hit");
        } finally {
            player.m_146870_();
        }
        pass(helper, "mengpo1642realhurttriggersancestrygrowth");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642RealLethalSaveAndCooldown(GameTestHelper helper) {
        ServerPlayer player = player(helper, 7);
        CultivationData data = data(player);
        data.setRace(Race.WU);
        data.setWuBloodline(WuBloodline.ANCESTRAL);
        // Qi is zeroed first so that the later check of a full Qi refill proves the save restored
        // it.
        data.setCurrentQi(0L);
        try {
            player.m_21153_(1.0F);
            player.f_19802_ = 0;
            // A 100-point physical hit on a player at 1 health is lethal. The Wu save must catch
            // it while the player is still alive and before soul state is entered.
            player.m_6469_(player.m_269291_().m_269264_(), 100.0F);
            helper.m_246336_(player.m_6084_() && !data.isSoulState(),
                    "Lethal intercepted before soul/corpse ownership");
            near(helper, player.m_21223_(), player.m_21233_(), "Full HP restored");
            near(helper, data.getCurrentQi(), data.getMaxQi(), "Full Qi restored");
            // A direct second save attempt right after the first must fail because of the
            // cooldown.
            helper.m_246336_(!WuCultivationHandler.tryPreventDeath(player,
                    player.m_269291_().m_269264_()), "Cooldown denies immediate save");
            // Saving and loading the data must keep the cooldown, so a reload cannot make the save
            // available again.
            data.deserializeNBT(data.serializeNBT());
            helper.m_246336_(!WuCultivationHandler.tryPreventDeath(player,
                    player.m_269291_().m_269264_()), "Reload cannot reset cooldown");
        } finally {
            player.m_146870_();
        }
        pass(helper, "mengpo1642reallethalsaveandcooldown");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642EightNineInvulnerability(GameTestHelper helper) {
        ServerPlayer player = player(helper, 8);
        CultivationData data = data(player);
        art(data);
        try {
            player.m_21153_(1.0F);
            player.f_19802_ = 0;
            // With the art on a Human, a lethal hit leaves exactly 1 health and starts the
            // invulnerability window.
            player.m_6469_(player.m_269291_().m_269264_(), 100.0F);
            near(helper, player.m_21223_(), 1.0D, "One-health save");
            helper.m_246336_(WuCultivationHandler.isInvulnerable(player,
                    player.m_269291_().m_269264_()), "Ten-second immunity active");
            player.f_19802_ = 0;
            // A real follow-up hit must be refused, with hurt returning false and health staying
            // at 1.
            helper.m_246336_(!player.m_6469_(
                    SpellDamageSourceHelper.directSpell(player, SpellElement.NONE), 5.0F),
                    "Actual following hit canceled");
            near(helper, player.m_21223_(), 1.0D, "No health loss");
            // Setting the deadline to the current server time must end immunity, so the check
            // treats the deadline as exclusive.
            data.getWuCultivationState().m_128356_("EightNineInvulnerableUntil",
                    WuCultivationRules.serverTime(player));
            helper.m_246336_(!WuCultivationHandler.isInvulnerable(player,
                    player.m_269291_().m_269264_()), "Deadline exact");
        } finally {
            player.m_146870_();
        }
        pass(helper, "mengpo1642eightnineinvulnerability");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642EarthOriginRequiresRealGround(GameTestHelper helper) {
        ServerPlayer player = player(helper, 9);
        CultivationData data = data(player);
        data.setRace(Race.WU);
        data.setWuBloodline(WuBloodline.COMMON);
        data.setInnateOrigin(InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE);
        // Converts a relative floor position to absolute and stores its previous block state, so
        // the finally block can put the structure back.
        BlockPos floor = helper.m_177449_(new BlockPos(1, 1, 1));
        BlockState old = helper.m_177100_().m_8055_(floor);
        try {
            helper.m_177100_().m_46597_(floor, Blocks.f_50069_.m_49966_());
            // Places the player's feet on top of the new solid floor block, centred in the block.
            player.m_6034_(floor.m_123341_() + 0.5D, floor.m_123342_() + 1.0D,
                    floor.m_123343_() + 0.5D);
            helper.m_246336_(WuCultivationHandler.isGrounded(player), "Real collision support");
            // Common bloodline with the Earth origin on real ground: a 100-point untyped spell is
            // expected to become 63, combining the grounded factor with the bloodline factor.
            near(helper, WuCultivationHandler.incomingDamage(player,
                    SpellDamageSourceHelper.directSpell(player, SpellElement.NONE), 100.0F),
                    63.0D, "Ground and ancestry multiply");
            helper.m_246336_(WuCultivationHandler.tryPreventDeath(player,
                    player.m_269291_().m_269264_()), "Grounded origin save");
            near(helper, player.m_21223_(), 1.0D, "Origin one health");
            // Lifts the player two blocks into the air and then sets an entity flag directly. The
            // grounded check must still report false, so it cannot rely on that flag alone, and
            // the origin save must then be refused.
            player.m_6034_(player.m_20185_(), player.m_20186_() + 2.0D, player.m_20189_());
            player.m_6853_(true);
            helper.m_246336_(!WuCultivationHandler.isGrounded(player)
                            && !WuCultivationHandler.tryPreventDeath(player,
                            player.m_269291_().m_269264_()),
                    "Forged flag in air cannot save");
        } finally {
            helper.m_177100_().m_46597_(floor, old);
            player.m_146870_();
        }
        pass(helper, "mengpo1642earthoriginrequiresrealground");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642HealthModifierIsIdempotent(GameTestHelper helper) {
        ServerPlayer player = player(helper, 10);
        CultivationData data = data(player);
        data.setRace(Race.WU);
        data.setWuBloodline(WuBloodline.ANCESTRAL);
        try {
            // A single tick event object is reused, so every call sees the same player.
            LivingEvent.LivingTickEvent event = new LivingEvent.LivingTickEvent(player);
            WuCultivationHandler.onLivingTick(event);
            // Ancestral Wu doubles maximum health from the baseline 40 to 80. Five more ticks must
            // leave it at 80, so the modifier is replaced rather than added again.
            near(helper, player.m_21233_(), 80.0D, "One ancestry modifier");
            for (int i = 0; i < 5; i++) {
                WuCultivationHandler.onLivingTick(event);
            }
            near(helper, player.m_21233_(), 80.0D, "Repeated ticks cannot stack");
            // Switching race back to Human must take the modifier away on the next tick, returning
            // maximum health to 40.
            data.setRace(Race.HUMAN);
            WuCultivationHandler.onLivingTick(event);
            near(helper, player.m_21233_(), 40.0D, "Race reset removes modifier");
        } finally {
            player.m_146870_();
        }
        pass(helper, "mengpo1642healthmodifierisidempotent");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642NpcDerivedParity(GameTestHelper helper) {
        // The entity is created directly from its type in the test level. The non-null assertion
        // stops the test before the try block if creation fails.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get()
                .m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "NPC fixture");
        try {
            npc.setNpcRace(Race.WU, null, false);
            npc.setWuBloodline(WuBloodline.ANCESTRAL);
            helper.m_246336_(npc.learnSectRewardTechnique(Technique.EIGHT_NINE_MYSTERIOUS_ART),
                    "Wu NPC learns human Eight-Nine through production knowledge path");
            // A player-side CultivationData with the same race, bloodline and art serves as the
            // reference for each NPC value compared below.
            CultivationData data = new CultivationData();
            data.setRace(Race.WU);
            data.setWuBloodline(WuBloodline.ANCESTRAL);
            art(data);
            // Checks the two attribute axes, 0 and 1, for matching NPC and player derived bonuses.
            for (int axis = 0; axis < 2; axis++) {
                near(helper, WuCultivationRules.npcAttributeBonus(npc, axis),
                        WuCultivationRules.playerAttributeBonus(data, axis),
                        "Derived axis parity");
            }
            near(helper, WuCultivationRules.maxQiMultiplier(npc),
                    WuCultivationRules.maxQiMultiplier(data), "Qi parity");
            // Expected 5 from 100 equals Ancestral halving (to 50) followed by the art's tenfold
            // cut on a five-element spell (to 5).
            near(helper, WuCultivationHandler.incomingDamage(npc,
                            SpellDamageSourceHelper.directSpell(npc, SpellElement.METAL), 100.0F),
                    5.0D, "NPC ancestry and art");
            // Writes the NPC to a fresh tag and reads it back into the same entity, so the
            // bloodline must survive its own save format.
            npc.m_20258_(npc.m_20240_(new CompoundTag()));
            helper.m_246336_(npc.getWuBloodline() == WuBloodline.ANCESTRAL, "NPC ancestry persists");
        } finally {
            npc.m_146870_();
        }
        pass(helper, "mengpo1642npcderivedparity");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH)
    public static void mengpo1642ArtifactGradeStackRoundTrip(GameTestHelper helper) {
        ItemStack stack = new ItemStack(Items.f_42388_);
        helper.m_246336_(ArtifactGradeData.setGrade(stack,
                        CultivationGrade.CHAOS_SUPREME_ARTIFACT),
                "Treasure accepts artifact grade");
        // Rebuilds the item from the stack's full saved tag, so the grade must be stored inside
        // stack NBT rather than held elsewhere.
        ItemStack restored = ItemStack.m_41712_(stack.m_41739_(new CompoundTag()));
        helper.m_246336_(ArtifactGradeData.grade(restored)
                        == CultivationGrade.CHAOS_SUPREME_ARTIFACT,
                "Full stack NBT keeps grade");
        // A technique grade cannot be applied to an artifact stack, and the second check makes
        // sure an unrelated item cannot receive an artifact grade.
        helper.m_246336_(!ArtifactGradeData.setGrade(restored, CultivationGrade.HEAVENLY_DAO),
                "Cross-category grade rejected");
        helper.m_246336_(!ArtifactGradeData.setGrade(new ItemStack(Items.f_42329_),
                        CultivationGrade.CHAOS_SUPREME_ARTIFACT),
                "Unrelated item cannot acquire artifact classification");
        helper.m_246336_(ArtifactGradeData.setGrade(restored, CultivationGrade.MERIT_TREASURE)
                        && ArtifactGradeData.isMeritArtifact(restored),
                "Merit is an explicit special category");
        // Writes a technique grade string under the grade key by hand. hasExplicitGrade must then
        // reject it, so reading validates the category and does not trust the raw tag.
        restored.m_41784_().m_128359_("TeldavoArtifactGrade", "heavenly_dao");
        helper.m_246336_(!ArtifactGradeData.hasExplicitGrade(restored),
                "Forged cross-domain NBT ignored");
        pass(helper, "mengpo1642artifactgradestackroundtrip");
    }
}
