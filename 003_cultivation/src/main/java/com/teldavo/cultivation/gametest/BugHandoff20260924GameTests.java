/*
 * Game tests that build small fixtures, drive a spell or handler path directly, check the results
 * and log a pass marker. The two glacier tests place a filled chest and a written sign, begin a
 * glacier storm, then convert both cells while terrain destruction is off or a position refusal is
 * forced, and require everything to stay as it was. The two projection tests cover the nascent
 * soul projection being stopped for server stopping and being restored from its persistent tag
 * after a simulated crash. The last test checks ore refining on the f_42792_ stack. Each test
 * releases its fixtures in a finally block, so cleanup runs even when a check fails.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.OreRefiningHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BugHandoff20260924GameTests {
    /**
     * Every test in the class uses this batch and the same template, so they all share one batch
     * and one structure.
     */
    private static final String BATCH = "bugHandoff20260924Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Fake players are marked with this tag through GameTestEntityIsolationHooks.markFixture, and
     * purgeFixture in each finally block removes what was marked.
     */
    private static final String TAG = "teldavo_gametest:nascent_soul_combat_fixture";

    /**
     * Holds only static members and is never instantiated.
     */
    private BugHandoff20260924GameTests() {
    }

    /**
     * Each test calls this only after its last check, so the VERIFIED_TEST_PASS log line appears
     * only for a test that got to the end.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        helper.m_177412_();
    }

    /**
     * 箱子（方塊實體）＋告示牌（方塊實體）及其施法前的方塊狀態。
     */
    private record Fixture(ServerLevel level, ServerPlayer caster, GlacierBurialEntity storm,
                           BlockPos chestPos, BlockPos signPos, BlockState chestState, BlockState signState) {
    }

    /**
     * Builds the glacier fixture: a caster at BODY_INTEGRATION with 100_000 qi, a chest at
     * relative (16,2,20) and a sign two blocks away at (14,2,20), both turned into absolute
     * positions by m_177449_.
     */
    private static Fixture glacierWithChestAndSign(GameTestHelper helper, String uuid, String name) {
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        ServerPlayer caster = GlacierBurialGameTestFixtures.player(
                helper, level, uuid, name, GlacierBurialGameTestFixtures.CASTER_LOCAL,
                Realm.BODY_INTEGRATION, 100_000L);
        BlockPos chestPos = helper.m_177449_(new BlockPos(16, 2, 20));
        BlockPos signPos = helper.m_177449_(new BlockPos(14, 2, 20));

        level.m_7731_(chestPos, Blocks.f_50087_.m_49966_(), 2);
        if (level.m_7702_(chestPos) instanceof ChestBlockEntity chest) {
            // Slots 0 and 26 are the first and last slots of a single 27-slot chest; assertIntact
            // later requires exactly 7 and 3 items in them.
            chest.m_6836_(0, new ItemStack(Items.f_42415_, 7));
            chest.m_6836_(26, new ItemStack(Items.f_42417_, 3));
        } else {
            helper.m_177284_("chest fixture must expose its block entity");
        }

        level.m_7731_(signPos, Blocks.f_50095_.m_49966_(), 2);
        if (level.m_7702_(signPos) instanceof SignBlockEntity sign) {
            sign.m_276956_(sign.m_277142_().m_276913_(0, Component.m_237113_("靈石鋪")), true);
        } else {
            helper.m_177284_("sign fixture must expose its block entity");
        }

        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, caster);
        // The baseline block states are read after the storm has begun channelling, so
        // assertIntact compares against what the storm found when it started, not against the
        // state before the cast.
        return new Fixture(level, caster, storm, chestPos, signPos,
                level.m_8055_(chestPos), level.m_8055_(signPos));
    }

    /** 方塊狀態、箱子內容與牌子文字必須與施法前相同，且附近不得出現掉落物。 */
    private static void assertIntact(GameTestHelper helper, Fixture f, String phase) {
        // Four checks, each a condition plus a message passed to helper.m_246336_, with the phase
        // name put in front of the message: block states unchanged, chest slots unchanged item by
        // item, sign text unchanged, and no dropped items nearby.
        helper.m_246336_(f.level().m_8055_(f.chestPos()).equals(f.chestState())
                        && f.level().m_8055_(f.signPos()).equals(f.signState()),
                phase + "：方塊狀態必須不變");
        helper.m_246336_(f.level().m_7702_(f.chestPos()) instanceof ChestBlockEntity chest
                        && chest.m_8020_(0).m_150930_(Items.f_42415_) && chest.m_8020_(0).m_41613_() == 7
                        && chest.m_8020_(26).m_150930_(Items.f_42417_) && chest.m_8020_(26).m_41613_() == 3,
                phase + "：箱子內容必須逐格相同（09-20 事故＝箱子被換成全新空箱）");
        helper.m_246336_(f.level().m_7702_(f.signPos()) instanceof SignBlockEntity sign
                        && "靈石鋪".equals(sign.m_277142_().m_277138_(0, false).getString()),
                phase + "：牌子文字必須相同（09-20 事故＝41 塊牌子變白）");
        // The chest cell grown by 6 on every side gives a 13-block cube; the sign, two blocks
        // away, lies inside it, so items dropped from either block would be caught.
        helper.m_246336_(f.level().m_45976_(ItemEntity.class,
                        new AABB(f.chestPos()).m_82400_(6.0)).isEmpty(),
                phase + "：不得把內容灑到地上");
    }

    /**
     * 地形破壞開關關掉時，預檢必須回報會被拒絕；轉換不得觸碰箱子與告示牌，也不得進帳本。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void glacierRefusedConversionNeverTouchesBlockEntities(GameTestHelper helper) {
        // Each test uses its own UUID and name so the fake players never collide within the batch.
        Fixture f = glacierWithChestAndSign(helper,
                "00000000-0000-0000-0000-000000161801", "GlacierRefuseA");
        try {
            CultivationData data = CultivationCapability.get(f.caster()).orElseThrow();
            // With the caster's switch off, the precheck must already refuse to place f_50354_ at
            // the chest, so this test covers refusal that is known before conversion.
            data.setSpellTerrainDestructionEnabled(false);
            helper.m_246336_(SpellTerrainDestructionHelper.wouldRefuseSetBlock(
                            f.level(), f.chestPos(), Blocks.f_50354_.m_49966_(), f.caster()),
                    "開關關掉＝預檢必須回「會被拒」");

            // Both cells are converted even though refused; the test then requires no change and
            // no ledger entry for the chest.
            f.storm().convertBlockForGameTest(f.level(), f.caster(), f.chestPos());
            f.storm().convertBlockForGameTest(f.level(), f.caster(), f.signPos());

            assertIntact(helper, f, "開關關掉的被拒轉換");
            helper.m_246336_(!f.storm().hasActiveLedgerEntryForGameTest(f.chestPos()),
                    "被拒的格子不得進帳本");
            pass(helper, "glacierrefusedconversionnevertouchesblockentities");
        } finally {
            // Cleanup runs whether the checks passed or threw.
            GlacierBurialGameTestFixtures.cleanup(f.level(), f.caster());
        }
    }

    /**
     * 預檢看不到的位置導向拒絕：轉換後箱子與告示牌必須完好。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void glacierPositionRefusalRestoresTheBlockEntitySnapshot(GameTestHelper helper) {
        Fixture f = glacierWithChestAndSign(helper,
                "00000000-0000-0000-0000-000000161802", "GlacierRefuseB");
        try {
            CultivationData data = CultivationCapability.get(f.caster()).orElseThrow();
            // The switch is turned on here so the precheck passes, and any refusal has to come
            // from the forced position refusal during conversion.
            data.setSpellTerrainDestructionEnabled(true);
            helper.m_246336_(!SpellTerrainDestructionHelper.wouldRefuseSetBlock(
                            f.level(), f.chestPos(), Blocks.f_50354_.m_49966_(), f.caster()),
                    "預檢看不到位置導向拒絕（這正是舊碼會走到的路徑）");

            // Forces refusal at both cells only after the precheck, so the precheck result above
            // is unaffected.
            SpellTerrainDestructionHelper.forceRefusePositionForGameTest(f.chestPos(), true);
            SpellTerrainDestructionHelper.forceRefusePositionForGameTest(f.signPos(), true);
            f.storm().convertBlockForGameTest(f.level(), f.caster(), f.chestPos());
            f.storm().convertBlockForGameTest(f.level(), f.caster(), f.signPos());

            assertIntact(helper, f, "位置導向拒絕後的寫回");
            // 健全性：同一格解除拒絕後，轉換一定真的會發生，否則上面的比對是空驗證。
            SpellTerrainDestructionHelper.forceRefusePositionForGameTest(f.chestPos(), false);
            // Only the chest's refusal was lifted; the sign stays forced until the finally block.
            // The conversion must now add a ledger entry and replace the f_50087_ block, which
            // proves the earlier call was really refused.
            f.storm().convertBlockForGameTest(f.level(), f.caster(), f.chestPos());
            helper.m_246336_(f.storm().hasActiveLedgerEntryForGameTest(f.chestPos())
                            && !f.level().m_8055_(f.chestPos()).m_60713_(Blocks.f_50087_),
                    "解除拒絕後同一格必須真的被凍住並進帳本");
            pass(helper, "glacierpositionrefusalrestorestheblockentitysnapshot");
        } finally {
            // Clears both forced refusals so they do not stay set after this test, even when a
            // check failed midway.
            SpellTerrainDestructionHelper.forceRefusePositionForGameTest(f.chestPos(), false);
            SpellTerrainDestructionHelper.forceRefusePositionForGameTest(f.signPos(), false);
            GlacierBurialGameTestFixtures.cleanup(f.level(), f.caster());
        }
    }

    /**
     * Puts a survival fake player at the centre of relative cell (4,2,4), x and z plus 0.5, stops
     * any projection left over on it, marks it with TAG and gives it NASCENT_SOUL with 100_000 qi
     * so toggle can start a projection.
     */
    private static ServerPlayer projectionPlayer(GameTestHelper helper, String uuid, String name) {
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(helper.m_177100_(), uuid, name);
        BlockPos at = helper.m_177449_(new BlockPos(4, 2, 4));
        player.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
        player.m_143403_(GameType.SURVIVAL);
        NascentSoulOutOfBodyHandler.stopIfActive(player, false);
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.NASCENT_SOUL);
        data.setCurrentQi(100_000L);
        return player;
    }

    /**
     * 伺服器停機時必須收回出竅，恢復生存模式、刪除標籤並回到肉身。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void projectionStopsBeforeSaveOnServerStopping(GameTestHelper helper) {
        ServerPlayer player = projectionPlayer(helper, "00000000-0000-0000-0000-000000161803",
                "ProjStopping");
        try {
            // The body position is taken before toggling; the later checks need the player back
            // within 0.01 of it.
            Vec3 body = player.m_20182_();
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && NascentSoulOutOfBodyHandler.isActive(player)
                            && player.f_8941_.m_9290_() == GameType.SPECTATOR
                            && NascentSoulOutOfBodyHandler.hasPersistentProjectionTag(player),
                    "出竅＝旁觀者＋persistent 標籤已寫");

            // Uses the level's real server, whose player list does not hold the fake player, so
            // the call must return 0 and leave the projection running without throwing.
            helper.m_246336_(NascentSoulOutOfBodyHandler.stopAllForServerStopping(
                                    helper.m_177100_().m_7654_()) == 0
                            && NascentSoulOutOfBodyHandler.isActive(player),
                    "PlayerList 找不到人＝不收、不例外");

            // This overload takes a UUID lookup; the lambda returns the player only for its own
            // UUID and null for any other, so exactly one projection can be stopped.
            int stopped = NascentSoulOutOfBodyHandler.stopAllForServerStopping(
                    uuid -> uuid.equals(player.m_20148_()) ? player : null);
            helper.m_246336_(stopped == 1,
                    "ServerStopping 必須收回 1 人，實得 " + stopped);
            // The failure message includes the actual game mode and tag state for diagnosis.
            helper.m_246336_(!NascentSoulOutOfBodyHandler.isActive(player)
                            && player.f_8941_.m_9290_() == GameType.SURVIVAL
                            && !NascentSoulOutOfBodyHandler.hasPersistentProjectionTag(player)
                            && player.m_20182_().m_82554_(body) < 0.01,
                    "關服收回：生存模式、標籤已刪、回到肉身；實得 mode="
                            + player.f_8941_.m_9290_() + " tag="
                            + NascentSoulOutOfBodyHandler.hasPersistentProjectionTag(player));
            pass(helper, "projectionstopsbeforesaveonserverstopping");
        } finally {
            // Stops the projection if a failed check left it running, then purges the marked
            // fixtures.
            NascentSoulOutOfBodyHandler.stopIfActive(player, false);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 出竅狀態硬結束（崩潰）。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 100)
    public static void projectionTagRestoresTheBodyAfterAnUncleanStop(GameTestHelper helper) {
        ServerPlayer player = projectionPlayer(helper, "00000000-0000-0000-0000-000000161804",
                "ProjCrash");
        try {
            Vec3 body = player.m_20182_();
            helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                            && player.f_8941_.m_9290_() == GameType.SPECTATOR,
                    "出竅＝旁觀者");

            // After the simulated crash the player is moved to relative (20,6,20) with yaw 90, so
            // the distance check below only passes if restoring actually moves the player back to
            // the body.
            NascentSoulOutOfBodyHandler.simulateCrashForGameTest();
            BlockPos far = helper.m_177449_(new BlockPos(20, 6, 20));
            player.m_7678_(far.m_123341_() + 0.5, far.m_123342_(), far.m_123343_() + 0.5, 90.0F, 0.0F);
            // The crash must clear the active state while the persistent tag remains, which is the
            // state restoreFromPersistentTag starts from.
            helper.m_246336_(!NascentSoulOutOfBodyHandler.isActive(player)
                            && NascentSoulOutOfBodyHandler.hasPersistentProjectionTag(player),
                    "崩潰後：ACTIVE 空、標籤在");

            helper.m_246336_(NascentSoulOutOfBodyHandler.restoreFromPersistentTag(player),
                    "登入還原必須觸發");
            // Checks survival mode, a distance under 0.01 from the body, a removed tag, and
            // m_20068_ and f_19794_ both false.
            helper.m_246336_(player.f_8941_.m_9290_() == GameType.SURVIVAL
                            && player.m_20182_().m_82554_(body) < 0.01
                            && !NascentSoulOutOfBodyHandler.hasPersistentProjectionTag(player)
                            && !player.m_20068_() && !player.f_19794_,
                    "還原：生存、回肉身、標籤刪、重力／碰撞恢復；實得 mode="
                            + player.f_8941_.m_9290_() + " dist=" + player.m_20182_().m_82554_(body));
            // The first restore deleted the tag, so a second call must return false and change
            // nothing.
            helper.m_246336_(!NascentSoulOutOfBodyHandler.restoreFromPersistentTag(player),
                    "第二次登入沒有標籤＝不再還原");
            pass(helper, "projectiontagrestoresthebodyafteranuncleanstop");
        } finally {
            NascentSoulOutOfBodyHandler.stopIfActive(player, false);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 煉礦術必須認得遠古殘骸（產物下界合金碎片）。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 60)
    public static void oreRefiningAcceptsAncientDebris(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(level,
                "00000000-0000-0000-0000-000000161805", "OreRefineDebris");
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        try {
            // smeltingResult is checked on its own first, without a player, before the spell path
            // runs.
            ItemStack scrap = OreRefiningHelper.smeltingResult(level, new ItemStack(Items.f_42792_));
            helper.m_246336_(scrap.m_150930_(Items.f_42419_),
                    "遠古殘骸必須被視為可煉礦石（產物下界合金碎片），實得 " + scrap);
            // Regression guard: f_41834_ must still give f_42416_, and f_42594_ must give an empty
            // result.
            helper.m_246336_(OreRefiningHelper.smeltingResult(level, new ItemStack(Items.f_41834_))
                            .m_150930_(Items.f_42416_)
                            && OreRefiningHelper.smeltingResult(level, new ItemStack(Items.f_42594_)).m_41619_(),
                    "礦石仍可煉、非礦（圓石→石頭）仍拒絕");

            // GOLDEN_CORE, a learned and enabled ORE_REFINING and 1_000 qi make up the player
            // state tryRefinePlayerNow reads here.
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setRealm(Realm.GOLDEN_CORE);
            data.learnSpell(Spell.ORE_REFINING);
            data.setSpellEnabled(Spell.ORE_REFINING, true);
            data.setCurrentQi(1_000L);
            // Clears the inventory first so the only input is the two-item stack in slot 0 and any
            // f_42419_ found must come from refining.
            player.m_150109_().m_6211_();
            player.m_150109_().f_35974_.set(0, new ItemStack(Items.f_42792_, 2));

            helper.m_246336_(OreRefiningHelper.tryRefinePlayerNow(player, data),
                    "煉礦術對背包裡的遠古殘骸必須生效");
            // One call must refine one item, so slot 0 goes from 2 to 1; the output may land in
            // any slot of the main list, hence the stream search.
            ItemStack slot0 = player.m_150109_().f_35974_.get(0);
            boolean scrapSomewhere = player.m_150109_().f_35974_.stream()
                    .anyMatch(s -> s.m_150930_(Items.f_42419_));
            helper.m_246336_(slot0.m_150930_(Items.f_42792_) && slot0.m_41613_() == 1 && scrapSomewhere,
                    "煉一顆：殘骸 2→1、背包出現下界合金碎片；實得 " + slot0
                            + " scrap=" + scrapSomewhere);
            pass(helper, "orerefiningacceptsancientdebris");
        } finally {
            // Purges the marked fake player whether or not the checks passed.
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
