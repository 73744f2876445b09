/*
 * Runs server-side game tests, all in one batch, against the formal trial that takes a Golden Core
 * PEAK player into the inner-world dimension to fight a boss and, on victory, into Nascent Soul.
 * Each test builds fixture players with testPlayer or realTestPlayer and fills their cultivation
 * with preparePeak. It then starts the trial through InnerWorldTrialManager.begin (or once through
 * the breakthrough packet) and fetches the spawned boss with requireBoss. The tests check health,
 * reflection, cracks, the defeat timeline, failure, isolation between owners and NBT state.
 * Fixture players are handed to cleanupPlayer in finally blocks or in catch blocks that rethrow,
 * so sessions and players from one test do not carry into the next.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellAllocator;
import com.teldavo.cultivation.cultivation.trial.InnerWorldSessionData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialType;
import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;
import com.teldavo.cultivation.network.RequestBreakthroughPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * 金丹碎丹入元婴内境试炼（BREAK-02）的服务端验收测试。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class InnerWorldBreak02GameTests {
    /**
     * BATCH is the batch name every test here uses; FIXTURE_TAG is added to each player made by
     * initializeTestPlayer and to each boss returned by requireBoss.
     */
    public static final String BATCH = "innerWorldBreak02Batch";
    public static final String FIXTURE_TAG = "teldavo_gametest:inner_world_break02_fixture";

    /**
     * Structure template named by every test in this class.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Absolute tolerance for the float overload of close, used for health and damage values.
     */
    private static final float EPSILON = 0.001F;
    /**
     * Tighter tolerance for the double overload of close, used for positions such as the restored
     * origin coordinates.
     */
    private static final double POSITION_EPSILON = 0.00001D;
    /**
     * Advancement that the victory, failure and isolation tests revoke before use and read back
     * afterwards.
     */
    private static final ResourceLocation NASCENT_ADVANCEMENT =
            ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "realms/nascent_soul");

    private InnerWorldBreak02GameTests() {
    }

    /**
     * Spawns one trial per Golden Core tier and checks each boss's stored max health, current
     * health and regeneration against the parallel arrays below. It also checks the minimum size,
     * reflection only for HUMAN, a tier snapshot that does not follow later cultivation changes,
     * and a fixed position despite push and velocity. The delayed callback then checks one second
     * of regeneration after a 200 damage hit.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 500)
    public static void fourTiersSpawnExactStatsSizeAndRegeneration(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        // The inner world is required before any fixture player exists, so a missing dimension
        // fails the test with nothing to clean up.
        ServerLevel inner = requireInnerWorld(helper, origin);
        // tiers, maxHealth and regen are read at the same index; for example index 2 is EARTH with
        // 2500 health and 10 regeneration.
        GoldenCoreDao[] tiers = {
                GoldenCoreDao.HUMAN,
                GoldenCoreDao.BLOOD,
                GoldenCoreDao.EARTH,
                GoldenCoreDao.HEAVEN
        };
        float[] maxHealth = {10000.0F, 5000.0F, 2500.0F, 1000.0F};
        float[] regen = {100.0F, 50.0F, 10.0F, 0.0F};
        // Both lists are kept outside the try so the catch block and the delayed callback can
        // reach every player and boss created so far.
        List<TestFakePlayer> players = new ArrayList<>();
        List<GoldenCoreTrialBossEntity> bosses = new ArrayList<>();
        try {
            for (int index = 0; index < tiers.length; index++) {
                // index + 1 is formatted as two digits, giving profile ids ending 0b0201 to
                // 0b0204, distinct from the ids used by the other tests (0b0210 onward).
                String uuid = String.format("00000000-0000-0000-0000-0000000b02%02d", index + 1);
                TestFakePlayer player = testPlayer(helper, origin, uuid, "Break02Tier" + index);
                players.add(player);
                CultivationData data = preparePeak(helper, player, tiers[index]);
                // Only the first tier enters through the packet handler; the rest call begin
                // directly, and both routes must leave a SHATTER_CORE_TO_NASCENT_SOUL session.
                if (index == 0) {
                    // Keep one entry on the exact client-facing request route for each run.
                    RequestBreakthroughPacket.handleServerForGameTest(player, new RequestBreakthroughPacket());
                    // A player with no session maps to false through orElse, so a missing session
                    // fails the check rather than throwing.
                    helper.m_246336_(InnerWorldSessionData.read(player)
                                    .map(session -> session.trial() == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL)
                                    .orElse(false),
                            "The official breakthrough request must route Golden Core PEAK into BREAK-02");
                } else {
                    helper.m_246336_(InnerWorldTrialManager.begin(
                                    player, data, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                            "Every Golden Core tier must enter the formal BREAK-02 trial");
                }
                GoldenCoreTrialBossEntity boss = requireBoss(helper, player);
                bosses.add(boss);
                // Stored max health, current health and regenPerSecond must all match the tier's
                // entries within EPSILON.
                helper.m_246336_(boss.goldenCoreTier() == tiers[index]
                                && close(boss.trialMaxHealth(), maxHealth[index])
                                && close(boss.m_21223_(), maxHealth[index])
                                && close(boss.regenPerSecond(), regen[index]),
                        tiers[index] + " must spawn with its exact health and regeneration profile");
                // Both m_20205_ and m_20206_ must be at least 4.0.
                helper.m_246336_(boss.m_20205_() >= 4.0F && boss.m_20206_() >= 4.0F,
                        "The Golden Core boss must occupy at least a four-block diameter");
                // Compares two booleans: the check fails if HUMAN lacks a ratio of exactly 0.01F
                // or if any other tier has one.
                helper.m_246336_((tiers[index] == GoldenCoreDao.HUMAN)
                                == (tiers[index].shatterCoreTrialReflectionRatio() == 0.01F),
                        "Only Human-grade Golden Core may carry one-percent reflection");
                // Mutating live cultivation memory proves the boss captured its entry tier
                // once and is not querying the player's current aspect.
                data.setGoldenCoreDao(GoldenCoreDao.HUMAN == tiers[index]
                        ? GoldenCoreDao.HEAVEN : GoldenCoreDao.HUMAN);
                helper.m_246336_(boss.goldenCoreTier() == tiers[index],
                        "The boss tier must remain the immutable entry snapshot");
                // f_19802_ is zeroed before every direct hit in this class so each call reaches
                // the boss the same way; hurt does the same.
                boss.f_19802_ = 0;
                // A 200 hit from the owner; only the HUMAN tier should raise reflectionSequence,
                // to 1, while the others stay at 0.
                helper.m_246336_(boss.m_6469_(inner.m_269111_().m_269075_(player), 200.0F),
                        "The owner must be able to damage each tier through the living chain");
                helper.m_246336_(boss.reflectionSequence() == (tiers[index] == GoldenCoreDao.HUMAN ? 1 : 0),
                        "Only Human-grade Golden Core may publish a reflection event");
                // The boss is pushed 8 blocks along x and given velocity (6, 3, -4) after the hit;
                // the delayed check expects it back at the cell center at y 80 with zero velocity.
                boss.m_6478_(MoverType.PISTON, new Vec3(8.0D, 0.0D, 0.0D));
                boss.m_20256_(new Vec3(6.0D, 3.0D, -4.0D));
            }
        } catch (RuntimeException exception) {
            // Any setup failure cleans up every player created so far before the exception
            // propagates.
            players.forEach(player -> cleanupPlayer(player, origin));
            throw exception;
        }
        // activeAge must be in [20, 40), so exactly one regeneration pulse has run since spawn.
        // The expected health is max - 200 + regen: HUMAN 10000 - 200 + 100 = 9900, BLOOD 4850,
        // EARTH 2310, HEAVEN 800.
        helper.m_177306_(25L, () -> {
            try {
                for (int index = 0; index < bosses.size(); index++) {
                    GoldenCoreTrialBossEntity boss = bosses.get(index);
                    helper.m_246336_(boss.activeAge() >= 20 && boss.activeAge() < 40,
                            "The regen assertion must sample exactly one elapsed second");
                    helper.m_246336_(close(boss.m_21223_(),
                                    maxHealth[index] - 200.0F + regen[index]),
                            tiers[index] + " must regenerate its exact once-per-second amount");
                    // Health must not exceed trialMaxHealth after regeneration.
                    helper.m_246336_(boss.m_21223_() <= boss.trialMaxHealth(),
                            "Regeneration must remain clamped to the logical health cap");
                    // players and bosses were filled in the same order, so the same index pairs
                    // each boss with its owner's cell.
                    InnerWorldCellAllocator.CellCenter center =
                            InnerWorldTrialManager.cellCenter(players.get(index));
                    helper.m_246336_(close(boss.m_20185_(), center.x())
                                    && close(boss.m_20186_(), 80.0D)
                                    && close(boss.m_20189_(), center.z())
                                    && boss.m_20184_().equals(Vec3.f_82478_),
                            "Direct spell velocity must never move the fixed encounter authority");
                }
            } finally {
                // Cleanup runs even when a check throws; m_177412_ is reached only after every
                // check has passed.
                players.forEach(player -> cleanupPlayer(player, origin));
            }
            helper.m_177412_();
        });
    }

    /**
     * Covers owner damage through the Forge event chain and one-percent Human reflection onto the
     * owner. It also covers rejection of foreign and ownerless sources, indirect spell damage from
     * an owner projectile, and a nested lethal hit that must reflect only once.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 250)
    public static void ownerDamageUsesForgeChainRejectsForeignAndReflectsHumanDamage(
            GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel inner = requireInnerWorld(helper, origin);
        // The owner is a TestRealPlayer while the foreign player is a TestFakePlayer; only the
        // owner's health is checked for reflection.
        TestRealPlayer owner = realTestPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0210", "Break02Owner");
        TestFakePlayer foreign = testPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0211", "Break02Foreign");
        // The probe stays null until it is registered, so the finally block unregisters it only if
        // registration happened.
        DamageChainProbe probe = null;
        try {
            CultivationData data = preparePeak(helper, owner, GoldenCoreDao.HUMAN);
            // owner.m_8119_ is called 61 times before any trial state or damage is set up.
            for (int tick = 0; tick < 61; tick++) {
                owner.m_8119_();
            }
            // Turn off bonuses, Qi Shield and qi so the damage numbers below stay exact.
            data.setBonusCategoryEnabled(CultivationBonusCategory.BODY_DEFENSE, false);
            data.setBonusCategoryEnabled(CultivationBonusCategory.MELEE_DAMAGE, false);
            data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, false);
            data.setSpellEnabled(Spell.QI_SHIELD, false);
            data.setCurrentQi(0L);
            // The foreign player also meets full PEAK conditions but never begins a trial, so its
            // source has no session of its own against this boss.
            preparePeak(helper, foreign, GoldenCoreDao.BLOOD);
            helper.m_246336_(InnerWorldTrialManager.begin(
                            owner, data, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                    "The owner fixture must enter BREAK-02");
            GoldenCoreTrialBossEntity boss = requireBoss(helper, owner);
            // The probe is keyed to this boss's UUID and registered before the first hit, so both
            // counters start at zero for it.
            probe = new DamageChainProbe(boss);
            MinecraftForge.EVENT_BUS.register(probe);
            // Reflection check: a 100 hit on the 10000 Human boss leaves 9900, and one percent,
            // 1.0, must come off the owner's health.
            float ownerBefore = owner.m_21223_();
            boss.f_19802_ = 0;
            helper.m_246336_(boss.m_6469_(inner.m_269111_().m_269075_(owner), 100.0F),
                    "Owner melee damage must be accepted");
            helper.m_246336_(close(boss.m_21223_(), 9900.0F)
                            && close(owner.m_21223_(), ownerBefore - 1.0F),
                    "Human core must reflect one percent of accepted damage exactly once [boss="
                            + boss.m_21223_() + "/9900.0, owner=" + owner.m_21223_()
                            + "/" + (ownerBefore - 1.0F) + ", before=" + ownerBefore
                            + ", ownerInvul=" + owner.f_19802_ + "]");
            // One accepted hit must produce exactly one LivingHurtEvent and one LivingDamageEvent
            // for the boss.
            helper.m_246336_(probe.hurtEvents == 1 && probe.damageEvents == 1,
                    "Accepted owner damage must traverse Forge LivingHurt and LivingDamage events");
            // The reflection pulse must be stamped with the boss's current activeAge.
            helper.m_246336_(boss.reflectionSequence() == 1
                            && boss.reflectionStartAge() == boss.activeAge(),
                    "Reflection must publish a new synchronized red-filament pulse");

            // Both the foreign player and the foreign source are reset before the rejection pair.
            boss.f_19802_ = 0;
            foreign.f_19802_ = 0;
            float healthBeforeRejected = boss.m_21223_();
            // Neither the foreign player's 400 hit nor the ownerless m_269264_ source may be
            // accepted, and the boss's health and reflectionSequence must stay exactly as before.
            helper.m_246336_(!boss.m_6469_(inner.m_269111_().m_269075_(foreign), 400.0F)
                            && !boss.m_6469_(inner.m_269111_().m_269264_(), 400.0F)
                            && close(boss.m_21223_(), healthBeforeRejected)
                            && boss.reflectionSequence() == 1,
                    "Foreign players and ownerless environment damage must be fully rejected");

            boss.f_19802_ = 0;
            // The snowball is owned by the owner and wrapped as an indirect spell source, so the
            // damage reaches the boss through the projectile.
            Snowball projectile = new Snowball(inner, owner);
            DamageSource spell = SpellDamageSourceHelper.indirectSpell(projectile, owner);
            helper.m_246336_(boss.m_6469_(spell, 50.0F),
                    "An owner-caused indirect spell source must damage the LivingEntity boss");
            // Cumulative state: 9900 - 50 = 9850 on the boss, 1.0 + 0.5 = 1.5 total reflected onto
            // the owner, and two of each event and two reflections.
            helper.m_246336_(close(boss.m_21223_(), 9850.0F)
                            && close(owner.m_21223_(), ownerBefore - 1.5F)
                            && probe.hurtEvents == 2
                            && probe.damageEvents == 2
                            && boss.reflectionSequence() == 2,
                    "Spell damage, final accepted damage, reflection, and event counts must agree");

            // With Parasite Spirit Seed enabled the outer hit carries a nested damage rider.
            data.learnSpell(Spell.PARASITE_SPIRIT_SEED);
            data.setSpellEnabled(Spell.PARASITE_SPIRIT_SEED, true);
            // Qi is set back to 100 after being zeroed above, once Parasite Spirit Seed is learned
            // and enabled.
            data.setCurrentQi(100L);
            // The boss is set to 23 health before a 20 hit. Expected: it ends in DEFEAT at 1.0 and
            // the owner loses 0.23, one percent of 23. Both event counters go from 2 to 4 while
            // reflectionSequence only goes from 2 to 3.
            boss.m_21153_(23.0F);
            boss.f_19802_ = 0;
            float ownerBeforeNestedLethal = owner.m_21223_();
            helper.m_246336_(boss.m_6469_(
                            inner.m_269111_().m_269075_(owner), 20.0F),
                    "An outer hit with a nested final-damage rider must be accepted");
            helper.m_246336_(boss.phase() == GoldenCoreTrialBossEntity.Phase.DEFEAT
                            && !boss.m_213877_()
                            && close(boss.m_21223_(), 1.0F)
                            && close(owner.m_21223_(), ownerBeforeNestedLethal - 0.23F)
                            && probe.hurtEvents == 4
                            && probe.damageEvents == 4
                            && boss.reflectionSequence() == 3,
                    "Real Parasite nested lethal damage must reflect once and keep the cinematic controller");
        } finally {
            // Unregistering first stops the probe from counting events during the cleanup below.
            if (probe != null) {
                MinecraftForge.EVENT_BUS.unregister(probe);
            }
            cleanupPlayer(owner, origin);
            cleanupPlayer(foreign, origin);
        }
        helper.m_177412_();
    }

    /**
     * Uses a HEAVEN boss (1000 health) to check that crack stages latch at exactly 75, 50 and 25
     * percent and are never lowered by healing. It also checks that one large hit fills every
     * crossed stage and that the final blow starts the defeat cinematic without changing the
     * realm.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 250)
    public static void crackStagesUseInclusiveQuarterThresholdsAndNeverRegress(
            GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        requireInnerWorld(helper, origin);
        TestFakePlayer owner = testPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0220", "Break02Cracks");
        try {
            CultivationData data = preparePeak(helper, owner, GoldenCoreDao.HEAVEN);
            helper.m_246336_(InnerWorldTrialManager.begin(
                            owner, data, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                    "The crack fixture must enter BREAK-02");
            GoldenCoreTrialBossEntity boss = requireBoss(helper, owner);
            // The source is built and the player's tier and spell bonus are changed after begin,
            // so the boss keeps its HEAVEN snapshot and the hits arrive unmodified.
            DamageSource source = SpellDamageSourceHelper.directSpell(owner);
            // Change the player's tier and drop spell bonuses; the health checks below stay exact.
            data.setGoldenCoreDao(GoldenCoreDao.HUMAN);
            data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, false);

            // 1000 - 249 = 751 is above 750, so the stage stays 0; the next 1 point lands exactly
            // on 750 and must latch stage 1.
            hurt(helper, boss, source, 249.0F);
            helper.m_246336_(boss.crackStage() == 0 && close(boss.m_21223_(), 751.0F),
                    "Above 75 percent must remain uncracked");
            hurt(helper, boss, source, 1.0F);
            helper.m_246336_(boss.crackStage() == 1 && close(boss.m_21223_(), 750.0F),
                    "Exactly 75 percent must latch crack stage one");
            // 750 - 250 = 500 is exactly 50 percent (stage 2); 500 - 250 = 250 is exactly 25
            // percent (stage 3).
            hurt(helper, boss, source, 250.0F);
            helper.m_246336_(boss.crackStage() == 2 && close(boss.m_21223_(), 500.0F),
                    "Exactly 50 percent must latch crack stage two");
            hurt(helper, boss, source, 250.0F);
            helper.m_246336_(boss.crackStage() == 3 && close(boss.m_21223_(), 250.0F),
                    "Exactly 25 percent must latch crack stage three");
            // Healing to 900 puts health above all three thresholds, yet the stage must stay 3.
            boss.m_21153_(900.0F);
            helper.m_246336_(boss.crackStage() == 3,
                    "Healing across thresholds must never shrink established cracks");

            // Reconfigure the boss as Heaven-grade before proving a final crossing blow.
            boss.configure(owner, GoldenCoreDao.HEAVEN);
            // The expected 240 equals 1000 - 760, so this relies on configure restoring full
            // HEAVEN health; one hit crosses 750, 500 and 250 and must end at stage 3.
            hurt(helper, boss, source, 760.0F);
            helper.m_246336_(boss.crackStage() == 3 && close(boss.m_21223_(), 240.0F),
                    "One large hit must fill every crossed crack stage instead of incrementing once");
            // The remaining 240 takes health to zero. The boss must enter DEFEAT at crack stage 4
            // and CRACK_SPREAD, stay un-removed, and leave the realm at GOLDEN_CORE.
            hurt(helper, boss, source, 240.0F);
            helper.m_246336_(!boss.m_213877_()
                            && boss.phase() == GoldenCoreTrialBossEntity.Phase.DEFEAT
                            && boss.crackStage() == 4
                            && boss.defeatVisualStage()
                            == GoldenCoreTrialBossEntity.DefeatVisualStage.CRACK_SPREAD
                            && data.getRealm() == Realm.GOLDEN_CORE,
                    "Lethal damage must trigger the cinematic exactly once without immediate realm gain");
        } finally {
            cleanupPlayer(owner, origin);
        }
        helper.m_177412_();
    }

    /**
     * Defeats a HEAVEN boss with one 1000 hit, then samples the defeat cinematic at three later
     * points. The realm must stay Golden Core during the soul approach, turn Nascent Soul EARLY
     * once the merge flash is reached, and end with the owner restored to the exact pre-entry
     * position.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 500)
    public static void defeatTimelineRaisesNascentSoulMergesOnceAndAwardsSuccess(
            GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel inner = requireInnerWorld(helper, origin);
        TestRealPlayer owner = realTestPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0230", "Break02Victory");
        // The fractional offsets 0.25, 0.5 and 0.75 plus the two angles mean a position rounded to
        // a block would fail the later POSITION_EPSILON check.
        BlockPos start = helper.m_177449_(new BlockPos(6, 3, 6));
        owner.m_7678_(start.m_123341_() + 0.25D, start.m_123342_() + 0.5D,
                start.m_123343_() + 0.75D, 33.0F, -7.0F);
        // Revoking first ensures the later completion check reflects only this run.
        revokeNascentAdvancement(helper, owner);
        CultivationData data = preparePeak(helper, owner, GoldenCoreDao.HEAVEN);
        // Kept to prove the defeat itself does not change cultivation progress.
        long cultivationBefore = data.getCultivationProgress();
        // Declared before the try and assigned once inside it, so the delayed callbacks can
        // capture it; the catch rethrows, so boss is always assigned when they run.
        GoldenCoreTrialBossEntity boss;
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(
                            owner, data, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                    "The victory fixture must enter BREAK-02");
            boss = requireBoss(helper, owner);
            // 1000 damage equals the full HEAVEN health, so a single hit reaches defeat.
            hurt(helper, boss, inner.m_269111_().m_269075_(owner), 1000.0F);
            helper.m_246336_(boss.phase() == GoldenCoreTrialBossEntity.Phase.DEFEAT
                            && boss.ownerUuid().equals(owner.m_20148_())
                            && data.getRealm() == Realm.GOLDEN_CORE
                            && data.getCultivationProgress() == cultivationBefore,
                    "Defeat must publish the self-skin owner fact but not advance before merge");
            assertVisualTimeline(helper);
        } catch (RuntimeException exception) {
            cleanupPlayer(owner, origin);
            throw exception;
        }
        // 118 falls between the 92 and 132 timeline points, so SOUL_APPROACH is expected and the
        // realm must not have changed yet.
        helper.m_177306_(118L, () -> helper.m_246336_(
                boss.defeatVisualStage()
                        == GoldenCoreTrialBossEntity.DefeatVisualStage.SOUL_APPROACH
                        && data.getRealm() == Realm.GOLDEN_CORE,
                "The self-skinned Nascent Soul must still be approaching before merge commit"));
        // 142 is past 132, where MERGE_FLASH begins, so successCommitted and the Nascent Soul
        // EARLY realm must both hold.
        helper.m_177306_(142L, () -> helper.m_246336_(
                boss.successCommitted()
                        && data.getRealm() == Realm.NASCENT_SOUL
                        && data.getSubStage() == SubStage.EARLY,
                "Only the merge flash may commit the existing breakthrough success seam"));
        helper.m_177306_(175L, () -> {
            try {
                // The owner must be back in origin at the stored fractional coordinates, within
                // POSITION_EPSILON.
                helper.m_246336_(owner.m_284548_() == origin
                                && close(owner.m_20185_(), start.m_123341_() + 0.25D)
                                && close(owner.m_20186_(), start.m_123342_() + 0.5D)
                                && close(owner.m_20189_(), start.m_123343_() + 0.75D),
                        "Success must restore the exact pre-entry origin snapshot");
                // Progress must reset to 0 while the Golden Core tier recorded before entry stays
                // HEAVEN.
                helper.m_246336_(data.getRealm() == Realm.NASCENT_SOUL
                                && data.getSubStage() == SubStage.EARLY
                                && data.getCultivationProgress() == 0L
                                && data.getGoldenCoreDao() == GoldenCoreDao.HEAVEN,
                        "Success must promote once, reset progress, and preserve the Golden Core tier");
                helper.m_246336_(InnerWorldTrialManager.session(owner).isEmpty(),
                        "Success must clear the BREAK-02 session");
                helper.m_246336_(boss.m_213877_(),
                        "Success cell reset must remove the defeated controller");
                helper.m_246336_(nascentAdvancementDone(helper, owner),
                        "Success must award the existing Nascent Soul advancement");
            } finally {
                // The advancement is revoked and the player cleaned up even if a check fails, so
                // later tests start from a clean state.
                revokeNascentAdvancement(helper, owner);
                cleanupPlayer(owner, origin);
            }
            helper.m_177412_();
        });
    }

    /**
     * Posts a LivingDeathEvent for a trial owner and expects the event to be canceled and the
     * player returned to origin. Cultivation must be unchanged, health set to half of max, a
     * 1200-tick wound effect applied, inventory and the two player fields kept, and the session
     * and boss cleared.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 300)
    public static void formalTrialDeathKeepsGoldenCoreAndAppliesSoulWound(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel inner = requireInnerWorld(helper, origin);
        TestRealPlayer owner = realTestPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0240", "Break02Failure");
        revokeNascentAdvancement(helper, owner);
        CultivationData data = preparePeak(helper, owner, GoldenCoreDao.BLOOD);
        long cultivation = data.getCultivationProgress();
        // Slot 0 gets 9 items and f_36078_ and f_36079_ get 15 and 456, so the checks after the
        // death can compare exact values.
        owner.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 9));
        owner.f_36078_ = 15;
        owner.f_36079_ = 456;
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(
                            owner, data, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                    "The failure fixture must enter BREAK-02");
            GoldenCoreTrialBossEntity boss = requireBoss(helper, owner);
            // The death is simulated by posting the event directly rather than by dealing lethal
            // damage.
            LivingDeathEvent death = new LivingDeathEvent(owner, inner.m_269111_().m_287172_());
            MinecraftForge.EVENT_BUS.post(death);
            helper.m_246336_(death.isCanceled() && owner.m_284548_() == origin,
                    "Formal trial death must be canceled and restored through BREAK-01 semantics");
            helper.m_246336_(data.getRealm() == Realm.GOLDEN_CORE
                            && data.getSubStage() == SubStage.PEAK
                            && data.getCultivationProgress() == cultivation,
                    "Failure must not promote, demote, or consume cultivation");
            // initializeTestPlayer set max health to 200, so half health here is 100.
            helper.m_246336_(close(owner.m_21223_(), owner.m_21233_() * 0.5F)
                            && owner.m_21124_(ModEffects.DAO_HEART_WOUND.get()) != null
                            && owner.m_21124_(ModEffects.DAO_HEART_WOUND.get()).m_19557_() == 1200,
                    "Failure must restore half health and apply exactly 1200 ticks of soul wound");
            helper.m_246336_(owner.m_150109_().m_8020_(0).m_41613_() == 9
                            && owner.f_36078_ == 15
                            && owner.f_36079_ == 456,
                    "Failure must preserve inventory and experience");
            helper.m_246336_(InnerWorldTrialManager.session(owner).isEmpty()
                            && boss.m_213877_()
                            && !nascentAdvancementDone(helper, owner),
                    "Failure cleanup must remove the boss and never award Nascent Soul");
        } finally {
            revokeNascentAdvancement(helper, owner);
            cleanupPlayer(owner, origin);
        }
        helper.m_177412_();
    }

    /**
     * Starts two trials at once and checks that the first owner cannot damage the second owner's
     * boss and that the second owner cannot leave during combat. It also checks that the first
     * owner's victory promotes and returns only that owner, leaving the second session, boss and
     * advancement untouched.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 550)
    public static void twoOwnersRemainIsolatedAcrossDamageAndOnePlayersVictory(
            GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel inner = requireInnerWorld(helper, origin);
        TestRealPlayer first = realTestPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0250", "Break02IsoA");
        TestRealPlayer second = realTestPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0251", "Break02IsoB");
        revokeNascentAdvancement(helper, first);
        revokeNascentAdvancement(helper, second);
        // The first owner is HEAVEN (1000 health), so the single 1000 hit below is enough to
        // defeat it; the second is BLOOD.
        CultivationData firstData = preparePeak(helper, first, GoldenCoreDao.HEAVEN);
        CultivationData secondData = preparePeak(helper, second, GoldenCoreDao.BLOOD);
        // Declared outside the try so the delayed callback can read it.
        GoldenCoreTrialBossEntity secondBoss;
        try {
            helper.m_246336_(InnerWorldTrialManager.begin(
                                    first, firstData, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL)
                            && InnerWorldTrialManager.begin(
                            second, secondData, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                    "Both owners must enter their isolated formal trials");
            GoldenCoreTrialBossEntity firstBoss = requireBoss(helper, first);
            secondBoss = requireBoss(helper, second);
            float secondHealth = secondBoss.m_21223_();
            // A 500 hit from the first owner's source on the second boss must be rejected with no
            // health change.
            helper.m_246336_(!secondBoss.m_6469_(inner.m_269111_().m_269075_(first), 500.0F)
                            && close(secondBoss.m_21223_(), secondHealth),
                    "One trial owner must never damage another owner's core");
            // leave must return false for the second owner while the trial is in combat.
            helper.m_246336_(!InnerWorldTrialManager.leave(second),
                    "The central placeholder return must remain sealed during formal BREAK-02 combat");
            hurt(helper, firstBoss, inner.m_269111_().m_269075_(first), 1000.0F);
        } catch (RuntimeException exception) {
            cleanupPlayer(first, origin);
            cleanupPlayer(second, origin);
            throw exception;
        }
        // 175 matches the point where the victory test checks the completed return, so the first
        // owner should be promoted and back in origin by now.
        helper.m_177306_(175L, () -> {
            try {
                helper.m_246336_(first.m_284548_() == origin
                                && firstData.getRealm() == Realm.NASCENT_SOUL,
                        "First owner's complete cinematic must promote and return only that owner");
                helper.m_246336_(nascentAdvancementDone(helper, first),
                        "First owner's isolated victory must award only their Nascent Soul advancement");
                // The second owner must still be in the inner world, with an ACTIVE boss at full
                // trialMaxHealth and no advancement.
                helper.m_246336_(second.m_284548_() == inner
                                && secondData.getRealm() == Realm.GOLDEN_CORE
                                && InnerWorldTrialManager.session(second).isPresent()
                                && secondBoss.phase() == GoldenCoreTrialBossEntity.Phase.ACTIVE
                                && close(secondBoss.m_21223_(), secondBoss.trialMaxHealth())
                                && !nascentAdvancementDone(helper, second),
                        "Second owner, session, tier, health, and boss phase must remain untouched");
                // failTrial must succeed for the still-active second owner; it runs before the
                // finally block's cleanup.
                helper.m_246336_(InnerWorldTrialManager.failTrial(second),
                        "The remaining isolated owner must still resolve through normal failure cleanup");
            } finally {
                revokeNascentAdvancement(helper, first);
                revokeNascentAdvancement(helper, second);
                cleanupPlayer(first, origin);
                cleanupPlayer(second, origin);
            }
            helper.m_177412_();
        });
    }

    /**
     * Defeats an EARTH boss, writes it into a fresh CompoundTag and reads that into a newly
     * created boss of the registered type. Owner, tier, DEFEAT phase, crack stage, phaseAge and
     * health must all match the source boss.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 250)
    public static void bossNbtRoundTripPreservesOwnerTierHealthCracksAndDefeatPhase(
            GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        ServerLevel inner = requireInnerWorld(helper, origin);
        TestFakePlayer owner = testPlayer(helper, origin,
                "00000000-0000-0000-0000-0000000b0260", "Break02Nbt");
        try {
            CultivationData data = preparePeak(helper, owner, GoldenCoreDao.EARTH);
            helper.m_246336_(InnerWorldTrialManager.begin(
                            owner, data, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL),
                    "The NBT fixture must enter BREAK-02");
            GoldenCoreTrialBossEntity boss = requireBoss(helper, owner);
            // 2500 is the full EARTH health, so this single hit reaches defeat and crack stage 4.
            hurt(helper, boss, SpellDamageSourceHelper.directSpell(owner), 2500.0F);
            helper.m_246336_(boss.phase() == GoldenCoreTrialBossEntity.Phase.DEFEAT,
                    "The source fixture must enter its defeat phase before serialization");

            CompoundTag tag = new CompoundTag();
            boss.m_20240_(tag);
            // A null result from the registered type fails the test and throws, rather than
            // continuing with no entity.
            GoldenCoreTrialBossEntity loaded = ModEntities.GOLDEN_CORE_TRIAL_BOSS.get().m_20615_(inner);
            if (loaded == null) {
                helper.m_177284_("The registered Golden Core boss type must create during NBT testing");
                throw new IllegalStateException("Missing Golden Core boss type");
            }
            loaded.m_20258_(tag);
            helper.m_246336_(owner.m_20148_().equals(loaded.ownerUuid())
                            && loaded.goldenCoreTier() == GoldenCoreDao.EARTH
                            && loaded.phase() == GoldenCoreTrialBossEntity.Phase.DEFEAT
                            && loaded.crackStage() == 4
                            && loaded.phaseAge() == boss.phaseAge()
                            && close(loaded.m_21223_(), boss.m_21223_()),
                    "NBT round-trip must preserve owner, tier, logical health, cracks, and timeline");
            // m_146870_ is called on the loaded copy once the comparison is done.
            loaded.m_146870_();
        } finally {
            cleanupPlayer(owner, origin);
        }
        helper.m_177412_();
    }

    /**
     * Checks the static age-to-stage mapping for the DEFEAT phase without any boss instance: age 0
     * gives CRACK_SPREAD, 24 SHATTER, 52 SOUL_RISE, 92 SOUL_APPROACH and 132 MERGE_FLASH. The
     * delayed checks at 118 and 142 in the victory test depend on these boundaries.
     */
    private static void assertVisualTimeline(GameTestHelper helper) {
        helper.m_246336_(
                GoldenCoreTrialBossEntity.defeatVisualStageAt(
                        GoldenCoreTrialBossEntity.Phase.DEFEAT, 0)
                        == GoldenCoreTrialBossEntity.DefeatVisualStage.CRACK_SPREAD
                        && GoldenCoreTrialBossEntity.defeatVisualStageAt(
                        GoldenCoreTrialBossEntity.Phase.DEFEAT, 24)
                        == GoldenCoreTrialBossEntity.DefeatVisualStage.SHATTER
                        && GoldenCoreTrialBossEntity.defeatVisualStageAt(
                        GoldenCoreTrialBossEntity.Phase.DEFEAT, 52)
                        == GoldenCoreTrialBossEntity.DefeatVisualStage.SOUL_RISE
                        && GoldenCoreTrialBossEntity.defeatVisualStageAt(
                        GoldenCoreTrialBossEntity.Phase.DEFEAT, 92)
                        == GoldenCoreTrialBossEntity.DefeatVisualStage.SOUL_APPROACH
                        && GoldenCoreTrialBossEntity.defeatVisualStageAt(
                        GoldenCoreTrialBossEntity.Phase.DEFEAT, 132)
                        == GoldenCoreTrialBossEntity.DefeatVisualStage.MERGE_FLASH,
                "The synchronized cinematic must expose every ordered BREAK-02 visual milestone");
    }

    /**
     * Zeroes f_19802_, deals the damage and requires the boss to accept it, so callers can chain
     * exact health steps.
     */
    private static void hurt(GameTestHelper helper, GoldenCoreTrialBossEntity boss,
                             DamageSource source, float amount) {
        boss.f_19802_ = 0;
        helper.m_246336_(boss.m_6469_(source, amount),
                "Expected owner damage to be accepted by the Golden Core boss");
    }

    /**
     * Looks up INNER_WORLD on origin's server; a null level fails the helper and throws so the
     * calling test stops at once.
     */
    private static ServerLevel requireInnerWorld(GameTestHelper helper, ServerLevel origin) {
        ServerLevel inner = origin.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        if (inner == null) {
            helper.m_177284_("The static inner-world dimension must be loaded");
            throw new IllegalStateException("Missing inner world");
        }
        return inner;
    }

    /**
     * Builds a TestFakePlayer with the given id and name and resets it through
     * initializeTestPlayer.
     */
    private static TestFakePlayer testPlayer(GameTestHelper helper, ServerLevel level,
                                             String uuid, String name) {
        TestFakePlayer player = new TestFakePlayer(level, new GameProfile(
                java.util.UUID.fromString(uuid), name));
        initializeTestPlayer(helper, player);
        return player;
    }

    /**
     * Builds a TestRealPlayer on origin's server, whose constructor installs the packet-discarding
     * handler, and resets it the same way.
     */
    private static TestRealPlayer realTestPlayer(GameTestHelper helper, ServerLevel level,
                                                 String uuid, String name) {
        TestRealPlayer player = new TestRealPlayer(
                level.m_7654_(), level, new GameProfile(java.util.UUID.fromString(uuid), name));
        initializeTestPlayer(helper, player);
        return player;
    }

    /**
     * Resets a fixture player: tags it with FIXTURE_TAG and clears any leftover session and
     * inventory. It then sets the max-health attribute to 200 when the attribute exists, fills
     * health, zeroes velocity and places the player at the center of relative block (1, 3, 1).
     */
    private static void initializeTestPlayer(GameTestHelper helper, ServerPlayer player) {
        player.m_20049_(FIXTURE_TAG);
        InnerWorldSessionData.clear(player);
        player.m_150109_().m_6211_();
        player.m_21219_();
        player.m_20095_();
        player.m_7911_(0.0F);
        player.m_20331_(false);
        player.m_150110_().f_35934_ = false;
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            maxHealth.m_22100_(200.0D);
        }
        // This runs after the attribute change, so health is filled to the new cap rather than the
        // old one.
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        player.m_20256_(Vec3.f_82478_);
        BlockPos start = helper.m_177449_(new BlockPos(1, 3, 1));
        player.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(),
                start.m_123343_() + 0.5D, 0.0F, 0.0F);
    }

    /**
     * Sets GOLDEN_CORE PEAK, the LONE_CULTIVATOR identity and the given tier. Progress is set to
     * getMaxCultivation, and canBreakthrough must then report true. A missing capability fails the
     * test and throws.
     */
    private static CultivationData preparePeak(GameTestHelper helper, ServerPlayer player,
                                               GoldenCoreDao tier) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("BREAK-02 test player must expose cultivation capability");
            throw new IllegalStateException("Missing cultivation capability");
        }
        data.setRealm(Realm.GOLDEN_CORE);
        data.setSubStage(SubStage.PEAK);
        data.setIdentityId(Identity.LONE_CULTIVATOR.id());
        data.setGoldenCoreDao(tier);
        data.setCultivationProgress(data.getMaxCultivation());
        helper.m_246336_(data.canBreakthrough(),
                "The fixture must be at Golden Core Great Completion with full cultivation");
        return data;
    }

    /**
     * Fetches the session's boss through shatterCoreBoss, fails and throws if the Optional is
     * empty, and tags the boss with FIXTURE_TAG before returning it.
     */
    private static GoldenCoreTrialBossEntity requireBoss(GameTestHelper helper, ServerPlayer player) {
        Optional<GoldenCoreTrialBossEntity> boss = InnerWorldTrialManager.shatterCoreBoss(player);
        if (boss.isEmpty()) {
            helper.m_177284_("A formal BREAK-02 session must have one Golden Core boss");
            throw new IllegalStateException("Missing Golden Core boss");
        }
        boss.get().m_20049_(FIXTURE_TAG);
        return boss.get();
    }

    /**
     * Resolves NASCENT_ADVANCEMENT through the player's server; a null lookup fails the test and
     * throws.
     */
    private static Advancement requireNascentAdvancement(GameTestHelper helper,
                                                         ServerPlayer player) {
        Advancement advancement = player.m_20194_().m_129889_().m_136041_(NASCENT_ADVANCEMENT);
        if (advancement == null) {
            helper.m_177284_("The existing Nascent Soul advancement must be loaded");
            throw new IllegalStateException("Missing Nascent Soul advancement");
        }
        return advancement;
    }

    /**
     * Completed criteria are copied into a separate list first, so revoking runs after that
     * iteration has finished rather than during it.
     */
    private static void revokeNascentAdvancement(GameTestHelper helper, ServerPlayer player) {
        Advancement advancement = requireNascentAdvancement(helper, player);
        AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
        java.util.List<String> completed = new java.util.ArrayList<>();
        progress.m_8220_().forEach(completed::add);
        for (String criterion : completed) {
            player.m_8960_().m_135998_(advancement, criterion);
        }
    }

    /**
     * Reads the same advancement's progress for this player and returns its completion flag.
     */
    private static boolean nascentAdvancementDone(GameTestHelper helper, ServerPlayer player) {
        Advancement advancement = requireNascentAdvancement(helper, player);
        return player.m_8960_().m_135996_(advancement).m_8193_();
    }

    /**
     * Returns at once for null. failTrial runs only while the player both has a session and is
     * still in INNER_WORLD; a player already back in origin only has session data cleared. The
     * wound effect, inventory and velocity are reset before the player is removed.
     */
    private static void cleanupPlayer(ServerPlayer player, ServerLevel origin) {
        if (player == null) {
            return;
        }
        try {
            if (InnerWorldTrialManager.session(player).isPresent()
                    && player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
                InnerWorldTrialManager.failTrial(player);
            }
            InnerWorldSessionData.clear(player);
            player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
            player.m_150109_().m_6211_();
            player.m_20256_(Vec3.f_82478_);
            // If the server's player list maps this UUID to this exact instance, it is removed
            // through the list; otherwise it is removed from any server level that contains it, or
            // from origin alone when there is no server.
            if (player.m_20194_() != null
                    && player.m_20194_().m_6846_().m_11259_(player.m_20148_()) == player) {
                player.m_20194_().m_6846_().m_11286_(player);
            } else if (player.m_20194_() != null) {
                for (ServerLevel level : player.m_20194_().m_129785_()) {
                    if (level.m_6907_().contains(player)) {
                        level.m_143261_(player, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                    }
                }
            } else if (origin.m_6907_().contains(player)) {
                origin.m_143261_(player, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
            }
        } finally {
            // Always clear the session, even if the cleanup above failed.
            InnerWorldSessionData.clear(player);
        }
    }

    /**
     * Float overload, chosen by the argument types, used for health and damage: for example
     * close(boss.m_21223_(), 9900.0F) passes for anything within 0.001 of 9900.
     */
    private static boolean close(float actual, float expected) {
        return Math.abs(actual - expected) <= EPSILON;
    }

    /**
     * Double overload for coordinates, with the tighter POSITION_EPSILON.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= POSITION_EPSILON;
    }

    /**
     * Counts LivingHurtEvent and LivingDamageEvent only for the entity whose UUID matches the boss
     * captured at construction; events for other entities, such as the owner taking reflection,
     * are ignored. It counts nothing until registered on the Forge bus.
     */
    private static final class DamageChainProbe {
        private final java.util.UUID bossId;
        private int hurtEvents;
        private int damageEvents;

        private DamageChainProbe(GoldenCoreTrialBossEntity boss) {
            this.bossId = boss.m_20148_();
        }

        /**
         * Counts boss LivingHurtEvents; events for any other UUID return early.
         */
        @SubscribeEvent
        public void onLivingHurt(LivingHurtEvent event) {
            if (!event.getEntity().m_20148_().equals(bossId)) {
                return;
            }
            hurtEvents++;
        }

        /**
         * Counts boss LivingDamageEvents under the same UUID filter.
         */
        @SubscribeEvent
        public void onLivingDamage(LivingDamageEvent event) {
            if (!event.getEntity().m_20148_().equals(bossId)) {
                return;
            }
            damageEvents++;
        }
    }

    /** Fake player that is never invulnerable and teleports by moving directly. */
    public static final class TestFakePlayer extends FakePlayer {
        /**
         * Private, so only testPlayer creates instances here.
         */
        private TestFakePlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        /**
         * Returns false for every source.
         */
        @Override
        public boolean m_6673_(DamageSource source) {
            return false;
        }

        /**
         * Returns true for any player passed in.
         */
        public boolean m_7099_(Player player) {
            return true;
        }

        /**
         * Moves straight to the coordinates through m_7678_, passing the current m_146908_ and
         * m_146909_ values so the rotation stays as it was.
         */
        @Override
        public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }
    }

    /** Real ServerPlayer backed by a packet-discarding network handler. */
    public static final class TestRealPlayer extends ServerPlayer {
        /**
         * Replacing f_8906_ right after super means any later packet sends, teleports or
         * disconnects go through the discarding handler below.
         */
        private TestRealPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile);
            this.f_8906_ = new RealTestPlayerNetHandler(server, this);
        }

        /**
         * Both overrides return false unconditionally.
         */
        @Override
        public boolean m_5833_() {
            return false;
        }

        @Override
        public boolean m_7500_() {
            return false;
        }

        /**
         * Returns true for any player passed in.
         */
        public boolean m_7099_(Player player) {
            return true;
        }
    }

    /**
     * Every instance shares one static clientbound Connection built once for the class; the
     * overrides below turn sends, teleports and disconnects into no-ops.
     */
    private static final class RealTestPlayerNetHandler extends ServerGamePacketListenerImpl {
        private static final Connection DUMMY_CONNECTION =
                new Connection(PacketFlow.CLIENTBOUND);

        private RealTestPlayerNetHandler(MinecraftServer server, ServerPlayer player) {
            super(server, DUMMY_CONNECTION, player);
        }

        /**
         * Dropping every outgoing packet lets the real player exist without a client connection.
         */
        @Override
        public void m_9829_(Packet<?> packet) {
            // Outgoing packets are discarded.
        }

        public void m_243119_(Packet<?> packet, @Nullable PacketSendListener listener) {
            // Outgoing packets are discarded.
        }

        /**
         * Teleport requests produce no packet here; position changes come only from the
         * server-side code that moved the player.
         */
        @Override
        public void m_9774_(double x, double y, double z, float yaw, float pitch) {
            // Teleport packets are not sent.
        }

        /**
         * The disconnect reason is ignored, so the fixture player is not removed by this path.
         */
        @Override
        public void m_9942_(Component reason) {
            // Disconnects are ignored.
        }
    }
}
