/*
 * Game tests for half-demon bloodline concentration and the demon-transformation timer. They
 * exercise CultivationData, BloodlineShareRules, DemonTransformationRules, the beast-blood essence
 * item and DemonTransformationHandler together. Most tests first check the pure rule methods, then
 * build fake players through the private helpers, change their capability data directly and tick
 * the handler by hand. Every test ends in pass(), which logs a VERIFIED_TEST_PASS marker and
 * completes the helper, so a test that returns early never logs its marker.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.reroll.BloodlineShareRules;
import com.teldavo.cultivation.cultivation.reroll.DemonTransformationRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.DemonTransformationHandler;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 血脈濃度與化妖的遊戲測試。
 *
 * <p>整數百分點：50 顆凡獸精血從 0.5 走到精確 1.0；化妖滿 1200 tick 完成，1199 tick 時進度可落盤續算；
 * 壞資料修正與重生行為皆落地。
 */
@GameTestHolder(value = "teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Reroll1617BloodlineGameTests {

    /**
     * Every test in the class names this template and batch, so they all run together in one batch
     * on the same empty structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "reroll1617BloodlineBatch";
    /**
     * Absolute tolerance used by near(). Shares such as 0.5 + 0.25 are compared within 1e-9; the
     * fifty-step walk deliberately uses exact == instead.
     */
    private static final double EPS = 1e-09;

    private Reroll1617BloodlineGameTests() {}

    /**
     * Checks share defaults per race, NBT persistence, legacy and broken saves, respawn copying,
     * race changes and rebirth, all on bare CultivationData with no player.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void bloodlineShareDefaultsRoundTripAndLifecycle(GameTestHelper helper) {
        // A fresh object must be human with a share of exactly zero, not merely near zero.
        CultivationData d = new CultivationData();
        helper.m_246336_(d.getRace() == Race.HUMAN && d.bloodlineShare() == 0.0d, "人族預設 0");

        d.setRace(Race.HALF_DEMON);
        helper.m_246336_(near(d.bloodlineShare(), 0.5d), "半妖預設 0.5，實得 " + d.bloodlineShare());
        // For DEMON the share reads 1.0 whatever is written, so the 0.3 write must have no visible
        // effect.
        d.setRace(Race.DEMON);
        helper.m_246336_(near(d.bloodlineShare(), 1.0d), "妖族恆 1.0");
        d.setBloodlineShare(0.3d);
        helper.m_246336_(near(d.bloodlineShare(), 1.0d), "妖族寫入任何值仍讀 1.0");

        // Race goes back to half-demon so the setter takes effect. 0.75 and 600 differ from every
        // default, so the round trip proves the values were stored rather than defaulted.
        d.setRace(Race.HALF_DEMON);
        d.setBloodlineShare(0.75d);
        d.setDemonTransformTicks(600);
        CompoundTag tag = d.serializeNBT();
        helper.m_246336_(tag.m_128441_("BloodlineShare") && tag.m_128441_("DemonTransformTicks"),
                "半妖落盤 BloodlineShare／DemonTransformTicks");
        CultivationData back = new CultivationData();
        back.deserializeNBT(tag);
        helper.m_246336_(back.getRace() == Race.HALF_DEMON && near(back.bloodlineShare(), 0.75d)
                && back.getDemonTransformTicks() == 600,
                "NBT 往返：濃度 " + back.bloodlineShare() + " 進度 " + back.getDemonTransformTicks());

        // A copy with both keys removed stands for data saved before these keys existed. It must
        // load as the half-demon default of 0.5 with no transformation progress.
        CompoundTag legacy = tag.m_6426_();
        legacy.m_128473_("BloodlineShare");
        legacy.m_128473_("DemonTransformTicks");
        CultivationData old = new CultivationData();
        old.deserializeNBT(legacy);
        helper.m_246336_(near(old.bloodlineShare(), 0.5d) && old.getDemonTransformTicks() == 0,
                "舊存檔缺欄＝半妖 50%、無化妖進度");

        // One tag is reused for both cases. 7.0 must load as 1.0 and 0.1 as 0.5, the half-demon
        // range.
        CompoundTag broken = tag.m_6426_();
        broken.m_128347_("BloodlineShare", 7.0d);
        CultivationData cHigh = new CultivationData();
        cHigh.deserializeNBT(broken);
        // Overwriting the key is harmless here because cHigh has already read the 7.0 value.
        broken.m_128347_("BloodlineShare", 0.1d);
        CultivationData cLow = new CultivationData();
        cLow.deserializeNBT(broken);
        helper.m_246336_(near(cHigh.bloodlineShare(), 1.0d) && near(cLow.bloodlineShare(), 0.5d),
                "壞值夾到 [0.5, 1.0]：high=" + cHigh.bloodlineShare() + " low=" + cLow.bloodlineShare());

        // A default human must not write the share key at all, which keeps human saves free of the
        // field.
        CultivationData human = new CultivationData();
        helper.m_246336_(!human.serializeNBT().m_128441_("BloodlineShare"), "人族不寫濃度欄");

        // copyFrom is the respawn path, and both the 0.75 share and the 600 ticks must carry over.
        CultivationData respawn = new CultivationData();
        respawn.copyFrom(back);
        helper.m_246336_(near(respawn.bloodlineShare(), 0.75d) && respawn.getDemonTransformTicks() == 600,
                "重生（copyFrom）保留濃度與進度");

        // Setting the race the data already has must keep the accumulated 0.75 rather than reset
        // it.
        back.setRace(Race.HALF_DEMON);
        helper.m_246336_(near(back.bloodlineShare(), 0.75d),
                "同種族 setRace 不得清掉累積濃度（審核裁決），實得 " + back.bloodlineShare());
        // A real change (HALF_DEMON → DEMON → HALF_DEMON) resets to the race default, so 0.75
        // becomes 0.5.
        back.setRace(Race.DEMON);
        back.setRace(Race.HALF_DEMON);
        helper.m_246336_(near(back.bloodlineShare(), 0.5d), "種族真改變才重設為種族預設");

        // Rebirth clears race, share and progress. Becoming half-demon afterwards starts again
        // from the 0.5 default, not from the old 0.75.
        respawn.resetForNewLifePreservingPreferences();
        helper.m_246336_(respawn.getRace() == Race.HUMAN && respawn.bloodlineShare() == 0.0d
                && respawn.getDemonTransformTicks() == 0,
                "轉世 reset：回人族、濃度 0、進度 0");
        respawn.setRace(Race.HALF_DEMON);
        helper.m_246336_(near(respawn.bloodlineShare(), 0.5d), "轉世後再成半妖＝50%");

        pass(helper, "bloodlinesharedefaultsroundtripandlifecycle");
    }

    /**
     * Checks how essences raise a half-demon's share, first through the pure rule and then by
     * having fake players drink real items.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void essenceRaisesHalfDemonShareAndClampsAtFull(GameTestHelper helper) {
        // From 0.5 the tiers add whole points: LOW 0.5→0.51, HIGH 0.5→0.55, IMMORTAL 0.5→0.75.
        helper.m_246336_(near(BloodlineShareRules.afterEssence(Race.HALF_DEMON, 0.5d, ItemTier.LOW), 0.51d)
                && near(BloodlineShareRules.afterEssence(Race.HALF_DEMON, 0.5d, ItemTier.HIGH), 0.55d)
                && near(BloodlineShareRules.afterEssence(Race.HALF_DEMON, 0.5d, ItemTier.IMMORTAL), 0.75d),
                "+1／+5／+25 百分點");
        // MID gives the same result as LOW and SUPREME the same as HIGH.
        helper.m_246336_(near(BloodlineShareRules.afterEssence(Race.HALF_DEMON, 0.5d, ItemTier.MID), 0.51d)
                && near(BloodlineShareRules.afterEssence(Race.HALF_DEMON, 0.5d, ItemTier.SUPREME), 0.55d),
                "舊 id：MID＝凡獸、SUPREME＝修士");
        // 0.9 + 0.25 = 1.15 is clamped to 1.0, and a LOW essence at 1.0 leaves it at 1.0.
        helper.m_246336_(near(BloodlineShareRules.afterEssence(Race.HALF_DEMON, 0.9d, ItemTier.IMMORTAL), 1.0d)
                && near(BloodlineShareRules.afterEssence(Race.HALF_DEMON, 1.0d, ItemTier.LOW), 1.0d),
                "夾在 100%");

        // 50 顆凡獸精血從 50% 一路飲到滿，必須精確停在 1.0。
        double walk = 0.5d;
        // Fifty LOW steps add 50 points to the starting 50, for 100 in total. Repeatedly adding
        // 0.01 as a double would drift, so the exact == 1.0 check below only holds if the rule
        // works in integer percentage points.
        for (int i = 0; i < 50; i++) {
            walk = BloodlineShareRules.afterEssence(Race.HALF_DEMON, walk, ItemTier.LOW);
        }
        helper.m_246336_(BloodlineShareRules.isFull(walk) && walk == 1.0d,
                "50 顆凡獸精血恰好到 100%（整數百分點，不會停在 0.9999），實得 " + walk);

        // Race gates the rule: a human stays at 0.0 and a demon stays at 1.0 even with the largest
        // tier.
        helper.m_246336_(BloodlineShareRules.afterEssence(Race.HUMAN, 0.0d, ItemTier.IMMORTAL) == 0.0d
                && BloodlineShareRules.afterEssence(Race.DEMON, 1.0d, ItemTier.IMMORTAL) == 1.0d,
                "人族／妖族不變");

        ServerLevel level = helper.m_177100_();
        // The casts rely on the registry returning BeastBloodEssenceItem instances for these
        // tiers.
        BeastBloodEssenceItem high = (BeastBloodEssenceItem) ModItems.beastBloodEssenceItem(ItemTier.HIGH);
        BeastBloodEssenceItem immortal = (BeastBloodEssenceItem) ModItems.beastBloodEssenceItem(ItemTier.IMMORTAL);

        FakePlayer half = player(level, "00000000-0000-0000-0000-000000161791", "Reroll1617HalfDemon");
        CultivationData halfData = halfDemon(helper, half, BeastLineage.QINGQIU_FOX, 0.5d);
        // A stack of two lets the check see exactly one consumed: the share goes 0.5→0.55 and the
        // count goes 2→1.
        ItemStack stack = new ItemStack(high, 2);
        high.m_5922_(stack, level, half);
        helper.m_246336_(near(halfData.bloodlineShare(), 0.55d) && stack.m_41613_() == 1,
                "半妖飲修士精血 → 55% 並扣一顆：share=" + halfData.bloodlineShare() + " count=" + stack.m_41613_());

        // 90% + 25 → 夾在滿。
        halfData.setBloodlineShare(0.9d);
        // 0.9 plus IMMORTAL's 25 points overshoots, so the item path must clamp the same way the
        // rule does.
        ItemStack big = new ItemStack(immortal, 2);
        immortal.m_5922_(big, level, half);
        helper.m_246336_(near(halfData.bloodlineShare(), 1.0d),
                "90% + 25 → 夾到 100%，實得 " + halfData.bloodlineShare());

        // A second drink at full share leaves the share at 1.0 and empties the two-item stack. The
        // essence body bonus must still rise, so being full does not block the item's other
        // effect.
        int bodyBefore = halfData.getEssenceBodyBonus();
        immortal.m_5922_(big, level, half);
        helper.m_246336_(near(halfData.bloodlineShare(), 1.0d) && big.m_41619_()
                && halfData.getEssenceBodyBonus() > bodyBefore,
                "已滿再飲：濃度不變、仍照既有精血效果並消耗：body "
                        + bodyBefore + "→" + halfData.getEssenceBodyBonus());

        // The human and the demon each drink one fresh HIGH essence. Their shares must stay 0 and
        // 1.0, and the human still writes no share key.
        FakePlayer human = player(level, "00000000-0000-0000-0000-000000161792", "Reroll1617Human");
        CultivationData humanData = data(helper, human);
        humanData.setRace(Race.HUMAN);
        high.m_5922_(new ItemStack(high), level, human);
        FakePlayer demon = player(level, "00000000-0000-0000-0000-000000161793", "Reroll1617Demon");
        CultivationData demonData = data(helper, demon);
        demonData.setRace(Race.DEMON);
        demonData.setBloodline(BeastLineage.QINGQIU_FOX);
        high.m_5922_(new ItemStack(high), level, demon);
        helper.m_246336_(humanData.bloodlineShare() == 0.0d && demonData.bloodlineShare() == 1.0d
                && !humanData.serializeNBT().m_128441_("BloodlineShare"),
                "人族 0、妖族 1.0 不受精血影響");

        pass(helper, "essenceraiseshalfdemonshareandclampsatfull");
    }

    /**
     * Checks that stat readers scale with the share and that the panel line formats it as a
     * percentage.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void bloodlineReadersRiseWithShareAndPanelShowsPercent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(level, "00000000-0000-0000-0000-000000161794", "Reroll1617Fox");
        CultivationData d = halfDemon(helper, player, BeastLineage.QINGQIU_FOX, 0.5d);
        // The realm stays fixed at GOLDEN_CORE for all samples, so only the share differs between
        // them.
        d.setRealm(Realm.GOLDEN_CORE);

        // Samples are taken at 0.5, 0.75 and 1.0 on the same data object. Each result array is
        // indexed the same way as shares.
        double[] shares = {0.5d, 0.75d, 1.0d};
        int[] zhenyuan = new int[shares.length];
        long[] qi = new long[shares.length];
        double[] foxShare = new double[shares.length];
        double[] traitShare = new double[shares.length];
        for (int i = 0; i < shares.length; i++) {
            d.setBloodlineShare(shares[i]);
            int sum = 0;
            // The zhenyuan figure for a sample is the plain sum of every entry totalPoints
            // returns.
            for (int point : ZhenyuanBonusHelper.totalPoints(d)) {
                sum += point;
            }
            zhenyuan[i] = sum;
            qi[i] = d.getMaxQi();
            foxShare[i] = QingqiuFoxRules.share(player);
            BloodlineTraitHandler.Trait trait = BloodlineTraitHandler.traitOf(player);
            // When there is no trait, -1.0 is recorded instead, so the later near() check fails
            // without a null dereference.
            traitShare[i] = trait == null ? -1.0d : trait.share();
        }
        // Both zhenyuan and max qi must rise strictly from each sample to the next, not just stay
        // the same.
        helper.m_246336_(zhenyuan[0] < zhenyuan[1] && zhenyuan[1] < zhenyuan[2],
                "五圍總點數隨濃度上升：" + zhenyuan[0] + " < " + zhenyuan[1] + " < " + zhenyuan[2]);
        helper.m_246336_(qi[0] < qi[1] && qi[1] < qi[2],
                "青丘狐靈氣上限隨濃度上升：" + qi[0] + " < " + qi[1] + " < " + qi[2]);
        // The fox and trait readers take the player rather than d. Matching each sample therefore
        // shows they read the share from the capability data.
        for (int i = 0; i < shares.length; i++) {
            helper.m_246336_(near(foxShare[i], shares[i]) && near(traitShare[i], shares[i]),
                    "青丘狐比例與血脈機制比例讀玩家濃度：share=" + shares[i]
                            + " fox=" + foxShare[i] + " trait=" + traitShare[i]);
        }

        // 面板血脈列帶百分比參數。
        d.setBloodlineShare(0.75d);
        // The line must be a translatable component with exactly two arguments, the second
        // rendering as "75%" for a share of 0.75.
        Component line = BloodlineShareRules.bloodlineValue(Component.m_237113_("青丘狐"), d.bloodlineShare());
        helper.m_246336_(line.m_214077_() instanceof TranslatableContents tc
                        && "screen.teldavo_cultivation.attr.id.bloodline_value".equals(tc.m_237508_())
                        && tc.m_237523_().length == 2
                        && tc.m_237523_()[1] instanceof Component pct && "75%".equals(pct.getString()),
                "面板血脈列參數＝(青丘狐, 75%)");
        // percentText maps 0.75, 0.5 and 1.0 to "75%", "50%" and "100%", with no decimals.
        helper.m_246336_("(75%)".equals("(" + BloodlineShareRules.percentText(d.bloodlineShare()).getString() + ")")
                && "50%".equals(BloodlineShareRules.percentText(0.5d).getString())
                && "100%".equals(BloodlineShareRules.percentText(1.0d).getString()),
                "百分比字串");

        pass(helper, "bloodlinereadersrisewithshareandpanelshowspercent");
    }

    /**
     * Runs the full transformation timer and checks the state right before completion, at
     * completion and after it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 60)
    public static void demonTransformationCompletesAfterTwelveHundredMainSlotTicks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(level, "00000000-0000-0000-0000-000000161795", "Reroll1617HuaYao");
        // The share starts at 1.0, because anything lower does not start the timer (see the next
        // test).
        CultivationData d = halfDemon(helper, player, BeastLineage.QINGQIU_FOX, 1.0d);
        // The half-demon is given a spirit root so the test can show the transformation removes
        // it.
        d.setSpiritRoot(SpiritRoot.DUAL_METAL_WOOD);
        equipMain(d, Technique.HUA_YAO_DA_FA);
        helper.m_246336_(d.getMainTechnique() == Technique.HUA_YAO_DA_FA,
                "前提：化妖大法在主修位，實得 " + d.getMainTechnique());
        helper.m_246336_(d.getSpiritRoot() == SpiritRoot.DUAL_METAL_WOOD, "前提：半妖保有靈根");

        // Ticks 1 to 1199 must each return PROGRESS. On the first other result the helper reports
        // that tick and the method returns, so pass() is never reached.
        for (int tick = 1; tick < 1200; tick++) {
            DemonTransformationHandler.Result out = DemonTransformationHandler.tick(player, d);
            if (out != DemonTransformationHandler.Result.PROGRESS) {
                helper.m_177284_("第 " + tick + " tick 應為 PROGRESS，實得 " + out);
                return;
            }
        }
        // After 1199 counted ticks the player is still half-demon, one tick short of the 1200
        // needed.
        helper.m_246336_(d.getRace() == Race.HALF_DEMON && d.getDemonTransformTicks() == 1199,
                "1199 tick 仍是半妖，進度 " + d.getDemonTransformTicks());

        // 登出續算：進度落盤，往返不歸零。
        CultivationData reloaded = new CultivationData();
        // Only the copy is reloaded; d keeps running, so the following tick still acts on live
        // data.
        reloaded.deserializeNBT(d.serializeNBT());
        helper.m_246336_(reloaded.getDemonTransformTicks() == 1199, "登出續算：進度落盤");

        // Tick 1200 must finish the transformation in that same call.
        DemonTransformationHandler.Result done = DemonTransformationHandler.tick(player, d);
        helper.m_246336_(done == DemonTransformationHandler.Result.TRANSFORMED,
                "第 1200 tick 終局，實得 " + done);
        // The result must be a demon that keeps its lineage and gains an innate origin, with a
        // share of 1.0, spirit root NONE, physique MORTAL_BODY and the counter cleared.
        helper.m_246336_(d.getRace() == Race.DEMON && d.getBloodline() == BeastLineage.QINGQIU_FOX
                        && d.getInnateOrigin() != null && near(d.bloodlineShare(), 1.0d)
                        && d.getSpiritRoot() == SpiritRoot.NONE
                        && d.getPhysique() == Physique.MORTAL_BODY
                        && d.getDemonTransformTicks() == 0,
                "真實產物：race=" + d.getRace() + " lineage=" + d.getBloodline()
                        + " origin=" + d.getInnateOrigin() + " share=" + d.bloodlineShare()
                        + " root=" + d.getSpiritRoot() + " physique=" + d.getPhysique()
                        + " ticks=" + d.getDemonTransformTicks());

        // After transforming, the race is no longer eligible, so the handler stays IDLE and the
        // counter stays at zero.
        helper.m_246336_(DemonTransformationHandler.tick(player, d)
                        == DemonTransformationHandler.Result.IDLE && d.getDemonTransformTicks() == 0,
                "化妖後不再計時、不送中斷訊息");
        pass(helper, "demontransformationcompletesaftertwelvehundredmainslotticks");
    }

    /**
     * Checks eligibility and every way of breaking an ongoing timer: a technique swap, a dropped
     * share and a race change.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 60)
    public static void demonTransformationNeedsFullShareAndResetsWhenInterrupted(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(level, "00000000-0000-0000-0000-000000161796", "Reroll1617HuaYaoReset");
        // 0.99 is one point short of full, so the first tick must neither count nor start.
        CultivationData d = halfDemon(helper, player, BeastLineage.QINGQIU_FOX, 0.99d);
        equipMain(d, Technique.HUA_YAO_DA_FA);

        // 99% 不計時、提示一次。
        helper.m_246336_(DemonTransformationHandler.tick(player, d) == DemonTransformationHandler.Result.IDLE
                        && d.getDemonTransformTicks() == 0 && d.isDemonTransformShareWarned(),
                "99%：不計時、提示一次濃度不足");
        // Removing any one of the three conditions (race, full share, main technique) makes
        // eligible false.
        helper.m_246336_(!DemonTransformationRules.eligible(Race.HUMAN, 1.0d, Technique.HUA_YAO_DA_FA)
                        && !DemonTransformationRules.eligible(Race.DEMON, 1.0d, Technique.HUA_YAO_DA_FA)
                        && !DemonTransformationRules.eligible(Race.HALF_DEMON, 1.0d, Technique.QIHAI_GUIYUAN)
                        && DemonTransformationRules.eligible(Race.HALF_DEMON, 1.0d, Technique.HUA_YAO_DA_FA),
                "條件：半妖 ∧ 100% ∧ 主修位化妖大法");

        // 滿濃度才開始計時；主修位換掉 → 歸零。
        d.setBloodlineShare(1.0d);
        // 300 ticks at full share must leave the counter at exactly 300.
        tickTimes(player, d, 300);
        helper.m_246336_(d.getDemonTransformTicks() == 300, "滿濃度開始計時：" + d.getDemonTransformTicks());
        equipMain(d, Technique.QIHAI_GUIYUAN);
        // The first tick after the swap reports RESET and zeroes the counter. It also clears the
        // low-share warning flag set earlier.
        DemonTransformationHandler.Result reset = DemonTransformationHandler.tick(player, d);
        helper.m_246336_(reset == DemonTransformationHandler.Result.RESET && d.getDemonTransformTicks() == 0,
                "主修位換掉 → 歸零：" + reset + " ticks=" + d.getDemonTransformTicks());
        // With the technique still swapped, the next tick is IDLE, so the reset is reported only
        // once.
        helper.m_246336_(DemonTransformationHandler.tick(player, d) == DemonTransformationHandler.Result.IDLE,
                "歸零訊息只送一次（下一 tick IDLE）");
        helper.m_246336_(!d.isDemonTransformShareWarned(), "主修位換掉後「濃度不足」提示旗標重置");

        // 200 ticks are counted again before the share is forced to 0.8. Losing full share mid-way
        // must reset the counter, not pause it.
        equipMain(d, Technique.HUA_YAO_DA_FA);
        tickTimes(player, d, 200);
        d.setBloodlineShare(0.8d);
        helper.m_246336_(DemonTransformationHandler.tick(player, d) == DemonTransformationHandler.Result.RESET
                        && d.getDemonTransformTicks() == 0, "濃度不足（被改）→ 歸零");

        // 種族變 → 歸零、不結算。
        d.setBloodlineShare(1.0d);
        // With the share restored and 200 ticks counted, a change to human must reset the counter
        // without ever reaching the transformation.
        tickTimes(player, d, 200);
        d.setRace(Race.HUMAN);
        helper.m_246336_(DemonTransformationHandler.tick(player, d) == DemonTransformationHandler.Result.RESET
                        && d.getDemonTransformTicks() == 0 && d.getRace() == Race.HUMAN,
                "種族變 → 歸零、不結算");

        pass(helper, "demontransformationneedsfullshareandresetswheninterrupted");
    }

    /**
     * Checks when completion is put off, and that the counter is held rather than lost while it
     * is.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 60)
    public static void demonTransformationDefersUntilNormalState(GameTestHelper helper) {
        // 純規則：何時延後、何時結算。
        helper.m_246336_(DemonTransformationRules.shouldDefer(true, false, false, false, RaceForm.DEMON_BEAST)
                        && DemonTransformationRules.shouldDefer(true, false, false, true, RaceForm.HALF_DEMON)
                        && DemonTransformationRules.shouldDefer(true, true, false, false, RaceForm.HALF_DEMON)
                        && DemonTransformationRules.shouldDefer(false, false, false, false, RaceForm.HALF_DEMON)
                        && !DemonTransformationRules.shouldDefer(true, false, false, false, RaceForm.HALF_DEMON),
                "獸形／出竅／魂態／不在世 → 延後；常態 → 結算");

        // From this call on, the fake player and its capability data drive the real handler.
        ServerLevel level = helper.m_177100_();
        FakePlayer player = player(level, "00000000-0000-0000-0000-000000161797", "Reroll1617HuaYaoDefer");
        CultivationData d = halfDemon(helper, player, BeastLineage.QINGQIU_FOX, 1.0d);
        equipMain(d, Technique.HUA_YAO_DA_FA);
        // 1199 ticks leave the timer one short, so the next eligible tick would complete it.
        tickTimes(player, d, 1199);

        // 渡劫中：暫停（不推進、不歸零）且每 tick 重試不得越過。
        d.startTribulation(3);
        // With a tribulation active, two ticks in a row both return DEFERRED. The counter stays at
        // 1199, neither advancing nor resetting, so retrying every tick cannot skip past the
        // block.
        DemonTransformationHandler.Result first = DemonTransformationHandler.tick(player, d);
        DemonTransformationHandler.Result second = DemonTransformationHandler.tick(player, d);
        helper.m_246336_(first == DemonTransformationHandler.Result.DEFERRED
                        && second == DemonTransformationHandler.Result.DEFERRED
                        && d.getRace() == Race.HALF_DEMON && d.getDemonTransformTicks() == 1199,
                "渡劫中 → 暫停（不推進、不歸零）：" + first + "/" + second
                        + " ticks=" + d.getDemonTransformTicks());
        // Calling the completion step directly is blocked by the same deferral and returns false.
        helper.m_246336_(!DemonTransformationHandler.applyDemonTransformation(player)
                        && d.getRace() == Race.HALF_DEMON,
                "直接呼叫終局同樣被延後擋下");

        // 回復常態：那一 tick 結算。
        d.clearTribulation();
        // Once the tribulation is cleared, one tick reaches 1200 and completes.
        DemonTransformationHandler.Result done = DemonTransformationHandler.tick(player, d);
        helper.m_246336_(done == DemonTransformationHandler.Result.TRANSFORMED && d.getRace() == Race.DEMON
                        && d.getInnateOrigin() != null,
                "回復常態那一 tick 結算：" + done + " race=" + d.getRace());

        pass(helper, "demontransformationdefersuntilnormalstate");
    }

    /**
     * Checks that a corpse snapshot taken from player data carries the share, including through
     * its own NBT round trip.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void corpseSnapshotCarriesPlayerBloodlineShare(GameTestHelper helper) {
        CultivationData d = new CultivationData();
        d.setRace(Race.HALF_DEMON);
        d.setBloodline(BeastLineage.QINGQIU_FOX);
        d.setBloodlineShare(0.75d);
        // Both the snapshot and its NBT reload must report 0.75.
        CorpseAptitudeSnapshot snap = CorpseAptitudeSnapshot.ofPlayer(d, "Reroll1617Corpse");
        CorpseAptitudeSnapshot round = CorpseAptitudeSnapshot.fromNbt(snap.toNbt());
        helper.m_246336_(near(snap.bloodlineShare(), 0.75d) && near(round.bloodlineShare(), 0.75d),
                "玩家遺體快照帶濃度 75%：" + snap.bloodlineShare() + " / " + round.bloodlineShare());

        CultivationData human = new CultivationData();
        // Default human data gives a snapshot share of exactly 0.
        helper.m_246336_(CorpseAptitudeSnapshot.ofPlayer(human, "Reroll1617HumanCorpse").bloodlineShare() == 0.0d,
                "人族遺體濃度 0");
        pass(helper, "corpsesnapshotcarriesplayerbloodlineshare");
    }

    /**
     * Advances the handler a fixed number of times and ignores each result. Callers check the
     * counter afterwards.
     */
    private static void tickTimes(FakePlayer player, CultivationData d, int times) {
        for (int i = 0; i < times; i++) {
            DemonTransformationHandler.tick(player, d);
        }
    }

    /**
     * Learns the technique, then clears the slot with an empty id before setting it. The final
     * call therefore always starts from an empty slot, whatever was equipped before.
     */
    private static void equipMain(CultivationData d, Technique technique) {
        d.learnTechnique(technique.id());
        d.setEquippedTechniqueId("");
        d.setEquippedTechniqueId(technique.id());
    }

    /**
     * Absolute difference strictly below EPS, so a gap of exactly 1e-9 counts as different.
     */
    private static boolean near(double actual, double expected) {
        return Math.abs(actual - expected) < EPS;
    }

    /**
     * Creates a fake player in the test level from a fixed UUID and name. Each call site passes
     * its own UUID.
     */
    private static FakePlayer player(ServerLevel level, String uuid, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        player.m_150110_().f_35937_ = false;
        return player;
    }

    /**
     * Fetches the player's cultivation data. If it is missing, the helper reports the failure and
     * an exception is thrown, so callers never get null.
     */
    private static CultivationData data(GameTestHelper helper, FakePlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("the fake player must expose cultivation capability");
            throw new IllegalStateException("missing capability");
        }
        return data;
    }

    /**
     * Resets everything the transformation tests depend on. The share is set last because setRace
     * resets it to the race default when the race actually changes; setting the share earlier
     * could be overwritten.
     */
    private static CultivationData halfDemon(GameTestHelper helper, FakePlayer player,
                                             BeastLineage lineage, double share) {
        CultivationData data = data(helper, player);
        data.setRace(Race.HALF_DEMON);
        data.setBloodline(lineage);
        data.setRealm(Realm.QI_REFINING);
        data.clearTribulation();
        data.setDemonTransformTicks(0);
        data.setBloodlineShare(share);
        return data;
    }

    /**
     * Logs the pass marker, then completes the test through the helper.
     */
    private static void pass(GameTestHelper helper, String testName) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + testName);
        helper.m_177412_();
    }
}
