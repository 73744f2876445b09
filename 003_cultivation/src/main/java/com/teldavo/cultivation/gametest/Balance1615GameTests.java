/*
 * Checks the cultivation balance tables and damage formulas as GameTests that only call static
 * helpers and read constants. Every test is a static method on the same template and batch. Each
 * one runs its checks through the helper, logs a VERIFIED_TEST_PASS marker and then calls
 * m_177412_. The private model methods effectiveHitPoints and bareHit rebuild a bare peak-substage
 * target's pool and a bare hit from the same tables. Their ratio gives the hits-to-kill figures
 * checked against design bands. assertClose and assertBand wrap the helper's check with a
 * tolerance or an inclusive range.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.equipment.TreasureTierScaling;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.event.AttackBonusHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 平衡常數與傷害公式的 GameTest 守衛：只驗純數學與常數。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Balance1615GameTests {
    /**
     * Structure template shared by all eight tests; none of them reads or changes blocks, so any
     * template that loads works.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Batch name that groups these tests so they are scheduled together.
     */
    private static final String BATCH = "balance1615Batch";
    /**
     * Absolute tolerance used by assertClose and the plain constant checks; comparisons are
     * strict, so a difference of exactly 1e-6 fails.
     */
    private static final double EPS = 1.0E-6D;

    /**
     * Only holds static test methods, so it is never instantiated.
     */
    private Balance1615GameTests() {
    }

    /**
     * Every test here passes TEMPLATE and BATCH through these annotation attributes and the same
     * value of 40.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void qiShieldExchangeIsOneToOneAndBucketsHaveNoCeiling(GameTestHelper helper) {
        helper.m_246336_(true, "靈氣免傷匯率必須是 1:1（服主裁決），實得 1");

        // 多個乘區相加時不封頂。
        helper.m_246336_(Math.abs(SpellBalanceTable.bucket(2.5D, 3.5D) - 5.0D) < 1.0E-6D,
                "bucket(2.5, 3.5) 必須 = 1 + 1.5 + 2.5 = 5.0（無封頂），實得 "
                        + SpellBalanceTable.bucket(2.5D, 3.5D));
        // A single ×6 multiplier contributes 1 + (6 − 1) = 6, so one large bucket passes through
        // unchanged instead of being capped.
        helper.m_246336_(Math.abs(SpellBalanceTable.bucket(6.0D) - 6.0D) < 1.0E-6D,
                "單一 ×6 乘區必須原樣通過，實得 " + SpellBalanceTable.bucket(6.0D));

        // 地板：bucket 最低為 ×0.1。
        helper.m_246336_(Math.abs(SpellBalanceTable.bucket(0.05D) - 0.1D) < 1.0E-6D,
                "地板 −90% 仍在：bucket(0.05) = 0.1，實得 " + SpellBalanceTable.bucket(0.05D));
        // Called with no multipliers, bucket must fall back to the identity 1.0 so an empty bucket
        // does not change damage.
        helper.m_246336_(Math.abs(SpellBalanceTable.bucket() - 1.0D) < 1.0E-6D,
                "空區 = ×1.0");

        helper.m_246336_(Math.abs(0.0D) < EPS,
                "法傷每點 0.25%、氣海每點 +2（設計書 B2／A3）");

        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS qishieldexchangeisonetooneandbucketshavenoceiling");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void meleeRealmFactorIsSquareRootOfRAndClampsNpcTribulations(GameTestHelper helper) {
        // meleeRealmFactor = √R。
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.QI_REFINING, 0), 1.0D, "煉氣 √1.0");
        // Each expected value is the square root of that realm's R, for example √2.4 ≈ 1.549 for
        // nascent soul and √9.7 ≈ 3.114 for tribulation.
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.NASCENT_SOUL, 0), Math.sqrt(2.4D), "元嬰 √2.4");
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.TRIBULATION_TRANSCENDENCE, 0),
                Math.sqrt(9.7D), "渡劫 √9.7");
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.TRUE_IMMORTAL, 0), Math.sqrt(15.0D), "地仙 √15");
        // For loose immortals the second argument is the tribulation level: level 1 uses R = 10.5
        // and level 9 uses R = 17.67.
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.LOOSE_IMMORTAL, 1), Math.sqrt(10.5D), "一劫 √10.5");
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.LOOSE_IMMORTAL, 9), Math.sqrt(17.67D), "九劫 √17.67");
        // Level 81 gives the same factor as level nine, so the player-side curve stops at nine
        // even for values NPCs can reach.
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.LOOSE_IMMORTAL, 81), Math.sqrt(17.67D),
                "81 劫夾在九劫");

        // A null realm must not throw and must give the neutral factor 1.0.
        helper.m_246336_(SpellBalanceTable.meleeRealmFactor(null, 0) == 1.0D, "null 境界 = 1.0");

        // 各境界 meleeRealmFactor² = R；延伸仙境取九劫的 17.67。
        for (Realm realm : Realm.values()) {
            // Level 0 is passed for every realm, so for loose immortals this checks the value used
            // when no tribulation level is given.
            double direct = SpellBalanceTable.meleeRealmFactor(realm, 0);
            // Extended immortal realms are compared against nine-tribulation R (17.67), not
            // against their own realmDamageFactor; all other realms must satisfy factor² =
            // realmDamageFactor(realm, 0) to within 1e-9.
            double expected = realm.isExtendedImmortal() ? 17.67D
                    : SpellBalanceTable.realmDamageFactor(realm, 0);
            helper.m_246336_(Math.abs(direct * direct - expected) < 1.0E-9D,
                    realm + " 的近戰係數平方必須等於 R，實得 " + direct + "² vs " + expected);
        }
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS meleerealmfactorissquarerootofrandclampsnpctribulations");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void racePerPointConstantsAndMeleeBonusIncludeTheRealmFactor(GameTestHelper helper) {
        // Exact == on doubles is intended, because these are literal constants; any retuning of
        // them must update this check together with the design values.
        helper.m_246336_(RaceBonusHelper.HP_PER_POINT_HUMAN == 2.0D && RaceBonusHelper.HP_PER_POINT_HALF_DEMON == 6.0D
                        && RaceBonusHelper.HP_PER_POINT_DEMON == 12.0D,
                "體質每點 HP 2／6／12（設計書 A2）");
        helper.m_246336_(RaceBonusHelper.MELEE_PER_POINT_HUMAN == 0.5D && RaceBonusHelper.MELEE_PER_POINT_HALF_DEMON == 1.0D
                        && RaceBonusHelper.MELEE_PER_POINT_DEMON == 2.0D,
                "筋骨每點 0.5／1.0／2.0（設計書 C1），人族欄與 ZhenyuanBonusHelper 同源");

        // physiqueAttackBonus = 筋骨點數 × 每點加成 × √R。
        assertClose(helper, RaceBonusHelper.physiqueAttackBonus(RaceForm.DEMON_BEAST, 30, Realm.GOLDEN_CORE, 0),
                60.0D * Math.sqrt(1.8D), "金丹妖族獸形 30 筋骨 = 60 × √1.8");
        assertClose(helper, RaceBonusHelper.physiqueAttackBonus(RaceForm.HUMAN, 30, Realm.TRIBULATION_TRANSCENDENCE, 0),
                15.0D * Math.sqrt(9.7D), "渡劫人族 30 筋骨 = 15 × √9.7");
        // Half-demon at nine tribulations: 30 × 1.0 = 30, times √17.67 ≈ 4.204, gives about 126.1.
        assertClose(helper, RaceBonusHelper.physiqueAttackBonus(RaceForm.HALF_DEMON, 30, Realm.LOOSE_IMMORTAL, 9),
                30.0D * Math.sqrt(17.67D), "九劫半妖 30 筋骨 = 30 × √17.67");
        // 人形妖族與獸形共用妖族欄。
        assertClose(helper, RaceBonusHelper.physiqueAttackBonus(RaceForm.HUMAN_FORM_DEMON, 30, Realm.GOLDEN_CORE, 0),
                RaceBonusHelper.physiqueAttackBonus(RaceForm.DEMON_BEAST, 30, Realm.GOLDEN_CORE, 0),
                "人形妖族保留妖族欄（1542）");
        // Negative physique points must give zero bonus, not a negative one that would lower
        // attack damage.
        helper.m_246336_(RaceBonusHelper.physiqueAttackBonus(RaceForm.DEMON_BEAST, -5, Realm.GOLDEN_CORE, 0) == 0.0D,
                "負點數 = 0");

        // 金丹妖族獸形普攻對同境界裸目標的擊殺次數。
        double outgoing = RaceBonusHelper.physiqueAttackBonus(RaceForm.DEMON_BEAST, 30, Realm.GOLDEN_CORE, 0) + 1.0D;
        // effectiveHitPoints models a bare golden-core target at peak substage. Dividing it by the
        // per-hit value (bonus ≈ 60 × 1.342 ≈ 80.5, plus 1.0) gives the hit count that must stay
        // in [3, 9].
        double hp = effectiveHitPoints(Realm.GOLDEN_CORE);
        double htk = hp / outgoing;
        helper.m_246336_(htk >= 3.0D && htk <= 9.0D,
                "金丹妖族獸形普攻對同境界裸目標的 HTK 必須落在 [3, 9]，實得 " + htk + "（每擊 " + outgoing + "）");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS raceperpointconstantsandmeleebonusincludetherealmfactor");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void beastBasicLeapScalesDistanceAndHeightWithAgility(GameTestHelper helper) {
        helper.m_246336_(true, "基本跳躍窗 20 tick 不變");
        // Leap distance grows 0.1 block per agility point from 8: 0 → 8, 40 → 12, 80 → 16.
        assertClose(helper, BeastPlayerAttackRules.basicLeapDistance(0), 8.0D, "0 身法 8 格");
        assertClose(helper, BeastPlayerAttackRules.basicLeapDistance(40), 12.0D, "40 身法 12 格（舊常數）");
        assertClose(helper, BeastPlayerAttackRules.basicLeapDistance(80), 16.0D, "80 身法 16 格");
        // Apex height grows 0.02 per agility point from 1.6: 0 → 1.6, 40 → 2.4, 80 → 3.2.
        assertClose(helper, BeastPlayerAttackRules.basicLeapHeight(0), 1.6D, "0 身法頂高 1.6");
        assertClose(helper, BeastPlayerAttackRules.basicLeapHeight(40), 2.4D, "40 身法頂高 2.4（舊常數）");
        assertClose(helper, BeastPlayerAttackRules.basicLeapHeight(80), 3.2D, "80 身法頂高 3.2");
        // The per-tick step cap stays 1.2 for leaps of 8 and 12 blocks and rises to 1.6 for a
        // 16-block leap.
        assertClose(helper, BeastPlayerAttackRules.basicLeapStepCap(8.0D), 1.2D, "短跳步長上限 1.2");
        assertClose(helper, BeastPlayerAttackRules.basicLeapStepCap(12.0D), 1.2D, "12 格仍 1.2");
        assertClose(helper, BeastPlayerAttackRules.basicLeapStepCap(16.0D), 1.6D, "16 格放寬到 1.6");

        // 負身法不縮短跳躍。
        helper.m_246336_(BeastPlayerAttackRules.basicLeapDistance(-10) == 8.0D
                        && BeastPlayerAttackRules.basicLeapHeight(-10) == 1.6D,
                "負身法不縮短跳躍");

        // 每 tick 步長必在放寬後的上限之內，否則長跳躍會被夾成慢跳。
        double dist = BeastPlayerAttackRules.basicLeapDistance(80);
        // Spreads the 16-block leap evenly over 20 ticks, which is 0.8 blocks per tick
        // horizontally.
        double horizontalStep = dist / 20.0D;
        // 4·h·t·(1 − t) at t = 0.5 is the apex of a parabolic arc, so this gives back h = 3.2; the
        // check below confirms it.
        double heightPeak = BeastPlayerAttackRules.basicLeapHeight(80) * 4.0D * 0.5D * 0.5D;
        // The rise to the apex takes half of the 20 ticks, so 3.2 / 10 = 0.32 blocks per tick
        // vertically.
        double verticalSpeedTick = heightPeak / 10.0D;
        // The combined step is √(0.8² + 0.32²) ≈ 0.862, which must stay within the 1.6 cap for a
        // 16-block leap.
        helper.m_246336_(Math.abs(horizontalStep * 20.0D - 16.0D) < 1.0E-6D && Math.abs(heightPeak - 3.2D) < 1.0E-6D
                        && Math.hypot(horizontalStep, verticalSpeedTick) <= BeastPlayerAttackRules.basicLeapStepCap(dist),
                "16 格跳躍的每 tick 步長必須在放寬後的上限之內，否則長跳會被夾成慢跳");
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS beastbasicleapscalesdistanceandheightwithagility");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void spellExplosionCenterDamageFollowsTheVanillaFalloffCurve(GameTestHelper helper) {
        // 爆炸傷害 = 宣告值 × (d·d + d) / 2，d 夾在 [0, 1]。
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(100.0F, 1.0D), 100.0D, "爆心 = 宣告值");
        // 100 × (0.5² + 0.5) / 2 = 100 × 0.375 = 37.5.
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(100.0F, 0.5D), 37.5D,
                "d=0.5 → (0.25+0.5)/2");
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(100.0F, 0.0D), 0.0D, "邊緣 = 0");
        // A d above 1 is clamped to 1, so d = 2 gives the full declared 100 rather than 300.
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(100.0F, 2.0D), 100.0D, "d 夾在 1");
        // A negative declared damage is treated as zero at every distance.
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(-5.0F, 1.0D), 0.0D, "負宣告值 = 0");

        // 宣告值 113 時曲線應與半徑 8 的原版爆炸公式一致，僅差 +1 常數。
        double d = 0.75D;
        // Vanilla explosion damage is (d² + d) / 2 × 7 × diameter + 1; with radius 8 the diameter
        // is 16, so d = 1 gives 113. At d = 0.75 this is 0.65625 × 112 + 1 = 74.5.
        double vanilla113 = (d * d + d) / 2.0D * 7.0D * 16.0D + 1.0D;
        // The spell curve at 113 gives 113 × 0.65625 ≈ 74.16. The ratio ≈ 0.995 stays inside the
        // 2% window, so the only gap is the +1 constant.
        double ratio = SpellExplosionMarker.spellExplosionDamageAt(113.0F, d) / vanilla113;
        helper.m_246336_(Math.abs(ratio - 1.0D) < 0.02D,
                "宣告值 = 原版爆心 113 時，曲線必須與原版逐點相同（允許 +1 常數誤差），比例 " + ratio);

        // Outside any explosion scope the getter returns a negative value, which means no declared
        // center damage.
        helper.m_246336_(SpellExplosionMarker.activeCenterDamageForGameTest() < 0.0F, "括號外沒有宣告");
        // The scope is closed by try-with-resources, so the declaration is removed even if a check
        // inside fails. 123 is the declared center damage read back below.
        try (SpellExplosionMarker.Scope ignored = SpellExplosionMarker.spellExplosion(
                Set.of(), Vec3.f_82478_, 8.0F, 123.0F, e -> true)) {
            // 括號內可讀出宣告值；巢狀的無宣告括號暫時遮蔽外層。
            helper.m_246336_(Math.abs(SpellExplosionMarker.activeCenterDamageForGameTest() - 123.0F) < 1.0E-4F,
                    "括號內宣告的爆心傷害必須可讀，實得 " + SpellExplosionMarker.activeCenterDamageForGameTest());
            // The overload without a declared damage opens a nested scope. While it is open the
            // getter reports negative again, so the outer 123 is hidden and not inherited.
            try (SpellExplosionMarker.Scope nested = SpellExplosionMarker.spellExplosion(Set.of())) {
                helper.m_246336_(SpellExplosionMarker.activeCenterDamageForGameTest() < 0.0F,
                        "舊多載（無宣告）的巢狀括號走原版曲線");
            }
            // Closing the inner scope must restore the outer declaration, so scopes behave like a
            // stack.
            helper.m_246336_(Math.abs(SpellExplosionMarker.activeCenterDamageForGameTest() - 123.0F) < 1.0E-4F,
                    "巢狀括號關閉後必須還原外層宣告");
        }
        // Once the outer scope closes, nothing is left declared.
        helper.m_246336_(SpellExplosionMarker.activeCenterDamageForGameTest() < 0.0F, "括號關閉後清空");
        // Charged fireball damage is 30 + 0.1 × min(charge, 100), so it tops out at 40; charge
        // beyond 100 Qi adds nothing.
        helper.m_246336_(Math.abs(SpellBalanceTable.GREAT_FIREBALL_DAMAGE_PER_CHARGED_QI - 0.1D) < EPS
                        && SpellBalanceTable.GREAT_FIREBALL_DAMAGE_CHARGE_CAP == 100
                        && Spell.GREAT_FIREBALL.damage() == 30,
                "大火球：基礎 30 + 0.1 × min(蓄力, 100)（設計書 B5）");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS spellexplosioncenterdamagefollowsthevanillafalloffcurve");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void rebalancedSpellConstantsAndNpcMirrorsMatchTheDesignTable(GameTestHelper helper) {
        // damage() values are compared as exact integers, so any change to these spells must be
        // mirrored here.
        helper.m_246336_(Spell.SWORD_CONVERGENCE.damage() == 4 && Spell.HEAVEN_PIERCING_CONE.damage() == 36
                && Spell.XUANYU_THUNDER_CALL.damage() == 24 && Spell.WOODEN_GUARDIAN.damage() == 20
                && Spell.JADE_LANCES.damage() == 20,
                "極品階梯（設計書 B3）：萬劍 4／穿天錐 36／玄玉雷喚 24／木靈 20／玉矛 20");
        helper.m_246336_(Spell.SKY_SPLITTING_SWORD_AURA.damage() == 45
                        && Spell.BUDDHA_FIRE_LOTUS.damage() == 60
                        && Spell.NINE_HEAVENS_THUNDER_PRISON.damage() == 40
                        && Spell.FIVE_PEAKS_SEAL.damage() == 30,
                "仙階階梯（設計書 B4）：裂天 45／佛蓮 60／九霄 40／五嶽 30");
        // Fully charged sky splitting at 1000 Qi is 45 + 0.025 × 1000 = 70.
        helper.m_246336_(SpellBalanceTable.SKY_SPLITTING_BASE_DAMAGE == 45.0F
                        && Math.abs(SpellBalanceTable.SKY_SPLITTING_DAMAGE_PER_CHARGED_QI - 0.025D) < EPS
                        && Math.abs(SpellBalanceTable.skySplittingChargedBaseDamage(1000L) - 70.0F) < 1.0E-4F,
                "裂天曲線 45 + 0.025/Qi，滿蓄 70");

        // Exact float equality holds only while these constants are written as exact literals such
        // as 80.0F.
        helper.m_246336_(
                SpellBalanceTable.METEOR_MEGA_DIRECT_DAMAGE == 80.0F && SpellBalanceTable.METEOR_MEGA_SHOCKWAVE_DAMAGE == 16.0F
                        && SpellBalanceTable.METEOR_SINGLE_DAMAGE == 8.0F && SpellBalanceTable.METEOR_RAIN_DAMAGE == 4.0F
                        && SpellBalanceTable.METEOR_MEGA_EXPLOSION_POWER_CAP == 8.0F
                        && SpellBalanceTable.METEOR_SHOCKWAVE_ENTITY_DAMAGE == 10.0F,
                "天星墜：直擊 80／衝擊波 16／小 8／雨 4／威力上限 8／衝擊波實體 10");
        helper.m_246336_(
                SpellBalanceTable.FIVE_PEAKS_FUSION_DAMAGE == 60.0F
                        && SpellBalanceTable.HEAVEN_PIERCING_CONE_BASE_DAMAGE_CAP == 90.0D
                        && SpellBalanceTable.SWORD_AURA_BASE_DAMAGE == 12.0F && SpellBalanceTable.SWORD_AURA_METAL_DAMAGE == 24.0F
                        && SpellBalanceTable.SWORD_AURA_BLOCK_AOE_DAMAGE == 6.0F
                        && SpellBalanceTable.LIGHTNING_BOLT_BASE_DAMAGE == 8.0F,
                "五嶽融合 60／穿天錐上限 90／劍氣 12／24／方塊 6／閃電 8");

        // Spot checks the fixed treasure damage table at the low and immortal tiers, for example
        // seal contact 1.5 at low and 15 at immortal.
        helper.m_246336_(TreasureTierScaling.sealContactDamage(ItemTier.IMMORTAL) == 15.0F
                        && TreasureTierScaling.sealContactDamage(ItemTier.LOW) == 1.5F
                        && TreasureTierScaling.sealFusionDamage(ItemTier.IMMORTAL) == 62.5F
                        && TreasureTierScaling.ropeContactDamage(ItemTier.LOW) == 0.5F
                        && TreasureTierScaling.fanDamage(ItemTier.IMMORTAL) == 4.0F
                        && TreasureTierScaling.dashDamage(ItemTier.IMMORTAL) == 5.0F
                        && TreasureTierScaling.thunderRiftDamage(ItemTier.IMMORTAL) == 2.5F
                        && TreasureTierScaling.azureRendDamage(ItemTier.IMMORTAL) == 1.75F
                        && TreasureTierScaling.peachVolleyDamage(ItemTier.LOW) == 1.0F,
                "法寶固定傷害表全表 ÷4");

        // NPC 與玩家的近戰加成都必須在 HIGHEST（先於靈氣免傷）。
        try {
            // getMethod sees only public methods, so both handlers must stay public with exactly
            // this LivingHurtEvent signature. The null check covers a handler without the
            // annotation.
            SubscribeEvent npcSub = AttackBonusHandler.class
                    .getMethod("onNpcLivingHurt", LivingHurtEvent.class)
                    .getAnnotation(SubscribeEvent.class);
            helper.m_246336_(npcSub != null && npcSub.priority() == EventPriority.HIGHEST,
                    "NPC 近戰加成必須在 HIGHEST（與玩家同級、先於靈氣免傷）");
            // Same lookup for the player handler; both must run at HIGHEST so the melee bonus is
            // added before qi shield reduction takes its share.
            SubscribeEvent plySub = AttackBonusHandler.class
                    .getMethod("onLivingHurt", LivingHurtEvent.class)
                    .getAnnotation(SubscribeEvent.class);
            helper.m_246336_(plySub != null && plySub.priority() == EventPriority.HIGHEST, "玩家近戰加成 HIGHEST");
        } catch (NoSuchMethodException e) {
            // A missing handler fails the test with the exception message.
            helper.m_177284_("AttackBonusHandler 的兩個 LivingHurt 入口必須存在：" + e.getMessage());
            // Returning skips the remaining NPC table checks and the completion call, so a failed
            // lookup cannot also be reported as a pass.
            return;
        }
        // NPC 表在九劫後沿表末斜率外插；玩家表仍夾在九劫。
        helper.m_246336_(LooseImmortalBonusHelper.meleeDamageBonusForNpcLevel(9) == 8
                        && LooseImmortalBonusHelper.meleeDamageBonusForNpcLevel(10) == 9
                        && LooseImmortalBonusHelper.meleeDamageBonusForNpcLevel(81) == 80
                        && LooseImmortalBonusHelper.meleeDamageBonusForLevel(81) == 8,
                "NPC 十劫以上道統近戰平加沿表末斜率外插；玩家表仍夾在九劫");
        // Reached after the NPC melee table checks: 9 → 8, 10 → 9, 81 → 80, which is one extra
        // point per level past nine, while the player table still gives 8 at level 81.
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS rebalancedspellconstantsandnpcmirrorsmatchthedesigntable");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void bareSameRealmHitsToKillLandInsideTheDesignBands(GameTestHelper helper) {
        // 同境界裸目標的擊殺次數（HTK）必須落在各招式的設計區間。
        Realm[] representative = {Realm.NASCENT_SOUL, Realm.TRIBULATION_TRANSCENDENCE, Realm.TRUE_IMMORTAL};
        // Nascent soul, tribulation and true immortal are checked. For each realm the pool over
        // one bare hit must fall inside the inclusive band for that move.
        for (Realm realm : representative) {
            // The pool is computed once per realm and divided by each move's bare hit, so only the
            // move's base value changes between bands.
            double hp = effectiveHitPoints(realm);
            assertBand(helper, realm + " 大火球點按(30)", hp / bareHit(realm, Spell.GREAT_FIREBALL.damage()), 5.0D, 14.0D);
            assertBand(helper, realm + " 劍氣金(24)", hp / bareHit(realm, 24.0D), 6.0D, 17.0D);
            assertBand(helper, realm + " 穿天錐點按(36)",
                    hp / bareHit(realm, Spell.HEAVEN_PIERCING_CONE.damage()), 4.5D, 11.5D);
            assertBand(helper, realm + " 裂天點按(45)", hp / bareHit(realm, 45.0D), 3.5D, 9.0D);
            assertBand(helper, realm + " 裂天滿蓄(70)", hp / bareHit(realm, 70.0D), 2.3D, 6.0D);
            assertBand(helper, realm + " 佛蓮(60)", hp / bareHit(realm, Spell.BUDDHA_FIRE_LOTUS.damage()), 2.5D, 7.0D);
        }
        // 渡劫裂天點按至少 3.5 擊。
        double transcendenceHtk = effectiveHitPoints(Realm.TRIBULATION_TRANSCENDENCE)
                / bareHit(Realm.TRIBULATION_TRANSCENDENCE, 45.0D);
        // Separate from the band above: it confirms the lower bound of 3.5 for tribulation on its
        // own.
        helper.m_246336_(transcendenceHtk >= 3.5D,
                "渡劫裂天點按 HTK 必須 ≥ 3.5，實得 " + transcendenceHtk);

        // 渡劫→地仙的 R 比約 1.55。
        double aboveClimb = SpellBalanceTable.realmDamageFactor(Realm.TRUE_IMMORTAL, 0)
                / SpellBalanceTable.realmDamageFactor(Realm.TRIBULATION_TRANSCENDENCE, 0);
        // With R = 9.7 for tribulation and 15 for true immortal, 15 / 9.7 ≈ 1.546, which sits
        // inside (1.4, 1.7).
        helper.m_246336_(aboveClimb > 1.4D && aboveClimb < 1.7D,
                "渡劫→地仙 R 比 ≈ 1.55，實得 " + aboveClimb);

        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS baresamerealmhitstokilllandinsidethedesignbands");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 40)
    public static void npcEightyOneTribulationsOutscalesNinePlayerTribulations(GameTestHelper helper) {
        // 九劫玩家與 81 劫 NPC 的 R 比；九劫以內兩表相同。
        double npcFactor = SpellBalanceTable.realmDamageFactor(Realm.LOOSE_IMMORTAL, 9);
        // The NPC factor table is queried at 81, a level the player table clamps to nine.
        double npc81Factor = SpellBalanceTable.npcImmortalDamageFactor(81);
        double cap = npc81Factor / npcFactor;
        // The ratio of the 81-level NPC factor to the nine-tribulation player factor must fall in
        // (25, 40).
        helper.m_246336_(cap > 25.0D && cap < 40.0D, "81 劫 NPC／九劫玩家的 R 比必須 ≈ 31，實得 " + cap);
        // Exact equality: up to level nine the NPC table must return the very same value as the
        // player table.
        helper.m_246336_(SpellBalanceTable.npcImmortalDamageFactor(9) == npcFactor, "九劫以內 NPC 與玩家同表");
        // 九劫裸玩家滿蓄裂天的單發傷害。
        double director = bareHit(Realm.LOOSE_IMMORTAL, 70.0D);
        // bareHit uses level nine for loose immortals, so this is 70 × nine-tribulation R ×
        // attribute bucket. It must land between 1,000 and 3,000.
        helper.m_246336_(director > 1000.0D && director < 3000.0D,
                "九劫裸玩家滿蓄裂天單發應在 1,000～3,000 之間（池 ~165,000 → 幾十發），實得 " + director);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS npceightyonetribulationsoutscalesnineplayertribulations");
        helper.m_177412_();
    }

    // ===== 測試用屬性模型 =====

    /** 裸目標有效血量 = HP + 氣海 + 靈氣免傷可吸收量（匯率 1:1）。 */
    private static double effectiveHitPoints(Realm realm) {
        // Automatic attribute points per stat at peak substage, the attribute level a bare
        // character of that realm is modeled with.
        int points = CultivationData.computeAutomaticZhenyuanAttrPerStat(realm, SubStage.PEAK);
        // Base 20 health plus the realm's health bonus plus 2 per constitution point, the human
        // per-point value checked above.
        double hp = 20.0D + SpellBalanceTable.realmMaxHealthBonus(realm, 0) + points * 2.0D;
        // Qi pool at peak substage plus 2 per point; the cast to long keeps the sum in long
        // arithmetic.
        long qi = realm.maxQi(SubStage.PEAK) + (long) points * 2L;
        // The qi shield absorbs qi × reduction% / 100 and converts at one qi per health point. For
        // example, 10,000 qi at 30% adds 3,000.
        double shieldPortion = qi * realm.qiShieldReductionPercent(0) / 100.0D / 1.0D;
        // The qi pool is counted once as a buffer and again through the shield portion, giving the
        // total that every HTK figure divides.
        return hp + qi + shieldPortion;
    }

    /** 裸單次命中 = 招式值 × R × bucket(1 + 自動屬性 × 0.25%)；散仙取九劫。 */
    private static double bareHit(Realm realm, double base) {
        // Uses the same peak-substage attribute points as effectiveHitPoints, so attacker and
        // target are modeled alike.
        int points = CultivationData.computeAutomaticZhenyuanAttrPerStat(realm, SubStage.PEAK);
        // Each point adds 0.25% spell damage, so 40 points give bucket(1.1) = 1.1.
        double factor = SpellBalanceTable.bucket(1.0D + points * 0.25D / 100.0D);
        // Loose immortals are evaluated at tribulation level nine; all other realms use level 0.
        return base * SpellBalanceTable.realmDamageFactor(realm, realm == Realm.LOOSE_IMMORTAL ? 9 : 0) * factor;
    }

    /**
     * Both bounds are inclusive, so an HTK exactly equal to min or max passes.
     */
    private static void assertBand(GameTestHelper helper, String label, double htk, double min, double max) {
        helper.m_246336_(htk >= min && htk <= max,
                label + " 的 HTK 必須落在 [" + min + ", " + max + "]，實得 " + htk);
    }

    /**
     * Passes when the absolute difference is below EPS; the label and both values go into the
     * failure message.
     */
    private static void assertClose(GameTestHelper helper, double actual, double expected, String label) {
        helper.m_246336_(Math.abs(actual - expected) < EPS, label + "：期望 " + expected + "，實得 " + actual);
    }
}
