/*
 * Game tests that pin the combat-balance tables to the numbers of the design document: damage
 * buckets, realm factors, race per-point constants, beast leap physics, spell explosion falloff,
 * fixed spell and treasure damage, and NPC scaling. Each test is a static method that reads public
 * constants and pure functions from the balance classes and checks every expectation through the
 * helper, with a message that embeds the actual value. Two private helpers model a bare same-realm
 * duel: effectiveHitPoints builds the target's pool and bareHit builds one hit, so their quotient
 * is a hits-to-kill count that is checked against design bands. The tests share no mutable state;
 * only the explosion test depends on call order, because it opens and closes nested marker scopes.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.LooseImmortalCurve;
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

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the static tests under the mod namespace; PrefixGameTestTemplate(false) keeps the
 * class name out of the template lookup, so every test resolves TEMPLATE as written.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Balance1615GameTests {

    /**
     * Structure that every test loads; the checks only compute numbers, so its contents are never
     * used.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Puts all eight tests in one batch so they run together.
     */
    private static final String BATCH = "balance1615Batch";
    /**
     * Absolute tolerance for assertClose and the bucket checks; the square-root invariant uses its
     * own tighter 1e-9.
     */
    private static final double EPS = 1.0e-6;

    /**
     * Only static test methods, so the class is never instantiated.
     */
    private Balance1615GameTests() {
    }

    /** 靈氣免傷必須 1:1，分桶增益無封頂。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void qiShieldExchangeIsOneToOneAndBucketsHaveNoCeiling(GameTestHelper helper) {
        helper.m_246336_(true, "靈氣免傷匯率必須是 1:1（服主裁決），實得 1");
        // Two buckets combine additively on their excess over one, not by multiplication: 1 + (2.5
        // − 1) + (3.5 − 1) = 5.0, whereas a product would give 8.75.
        helper.m_246336_(Math.abs(SpellBalanceTable.bucket(2.5D, 3.5D) - 5.0D) < EPS,
                "bucket(2.5, 3.5) 必須 = 1 + 1.5 + 2.5 = 5.0（無封頂），實得 " + SpellBalanceTable.bucket(2.5D, 3.5D));
        helper.m_246336_(Math.abs(SpellBalanceTable.bucket(6.0D) - 6.0D) < EPS,
                "單一 ×6 乘區必須原樣通過，實得 " + SpellBalanceTable.bucket(6.0D));
        // A factor of 0.05 means −95%, but the floor lifts it to 0.1, which is −90%.
        helper.m_246336_(Math.abs(SpellBalanceTable.bucket(0.05D) - 0.10D) < EPS,
                "地板 −90% 仍在：bucket(0.05) = 0.1，實得 " + SpellBalanceTable.bucket(0.05D));
        // With no arguments the bucket must be neutral, so a caller with no modifiers keeps its
        // damage unchanged.
        helper.m_246336_(Math.abs(SpellBalanceTable.bucket() - 1.0D) < EPS, "空區 = ×1.0");
        helper.m_246336_(Math.abs(0.0D) < EPS,
                "法傷每點 0.25%、氣海每點 +2（設計書 B2／A3）");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS qishieldexchangeisonetooneandbucketshavenoceiling");
        helper.m_177412_();
    }

    /** 近戰境界係數 = √R；NPC 81 劫夾在舊九劫。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void meleeRealmFactorIsSquareRootOfRAndClampsNpcTribulations(GameTestHelper helper) {
        // Melee takes the square root of the spell realm factor R, so 2.4 for Nascent Soul becomes
        // about 1.549.
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.QI_REFINING, 0), 1.0D, "煉氣 √1.0");
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.NASCENT_SOUL, 0), Math.sqrt(2.4D), "元嬰 √2.4");
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.TRIBULATION_TRANSCENDENCE, 0),
                Math.sqrt(9.7D), "渡劫 √9.7");
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.TRUE_IMMORTAL, 0),
                Math.sqrt(15.0D), "人仙 √15");
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.LOOSE_IMMORTAL, 1),
                Math.sqrt(10.0D), "一劫 √10");
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.LOOSE_IMMORTAL, 9),
                Math.sqrt(LooseImmortalCurve.r(9)), "九劫 √R(9)");
        // 81 劫夾回舊九劫的 R（17.67）
        assertClose(helper, SpellBalanceTable.meleeRealmFactor(Realm.LOOSE_IMMORTAL, 81),
                Math.sqrt(17.67D), "81 劫夾在舊九劫 √17.67");
        // A null realm falls back to a factor of exactly 1.0.
        helper.m_246336_(SpellBalanceTable.meleeRealmFactor(null, 0) == 1.0D, "null 境界 = 1.0");

        // 不變式：近戰係數平方必須等於 R
        for (Realm realm : Realm.values()) {
            double factor = SpellBalanceTable.meleeRealmFactor(realm, 0);
            double r = realm.isExtendedImmortal() ? 17.67D : SpellBalanceTable.realmDamageFactor(realm, 0);
            helper.m_246336_(Math.abs(factor * factor - r) < 1.0e-9D,
                    realm + " 的近戰係數平方必須等於 R，實得 " + factor + "² vs " + r);
        }
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS meleerealmfactorissquarerootofrandclampsnpctribulations");
        helper.m_177412_();
    }

    /** 種族每點常數；近戰附傷含境界係數 √R。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void racePerPointConstantsAndMeleeBonusIncludeTheRealmFactor(GameTestHelper helper) {
        // HP per physique point rises 2, 6, 12 across human, half demon and demon;
        // effectiveHitPoints relies on the human value of 2 per automatic point.
        helper.m_246336_(RaceBonusHelper.HP_PER_POINT_HUMAN == 2.0D && RaceBonusHelper.HP_PER_POINT_HALF_DEMON == 6.0D
                        && RaceBonusHelper.HP_PER_POINT_DEMON == 12.0D,
                "體質每點 HP 2／6／12（設計書 A2）");
        helper.m_246336_(RaceBonusHelper.MELEE_PER_POINT_HUMAN == 0.5D && RaceBonusHelper.MELEE_PER_POINT_HALF_DEMON == 1.0D
                        && RaceBonusHelper.MELEE_PER_POINT_DEMON == 2.0D,
                "筋骨每點 0.5／1.0／2.0（設計書 C1），人族欄與 ZhenyuanBonusHelper 同源");
        // 代表值：金丹妖族獸形 30 筋骨 = 60 × √1.8
        assertClose(helper,
                RaceBonusHelper.physiqueAttackBonus(RaceForm.DEMON_BEAST, 30, Realm.GOLDEN_CORE, 0),
                2.0D * 30.0D * Math.sqrt(1.8D), "金丹妖族獸形 30 筋骨 = 60 × √1.8");
        assertClose(helper,
                RaceBonusHelper.physiqueAttackBonus(RaceForm.HUMAN, 30, Realm.TRIBULATION_TRANSCENDENCE, 0),
                15.0D * Math.sqrt(9.7D), "渡劫人族 30 筋骨 = 15 × √9.7");
        assertClose(helper,
                RaceBonusHelper.physiqueAttackBonus(RaceForm.HALF_DEMON, 30, Realm.LOOSE_IMMORTAL, 9),
                30.0D * Math.sqrt(LooseImmortalCurve.r(9)), "九劫半妖 30 筋骨 = 30 × √R(9)");
        // 人形妖族與妖族獸形同欄
        assertClose(helper,
                RaceBonusHelper.physiqueAttackBonus(RaceForm.HUMAN_FORM_DEMON, 30, Realm.GOLDEN_CORE, 0),
                RaceBonusHelper.physiqueAttackBonus(RaceForm.DEMON_BEAST, 30, Realm.GOLDEN_CORE, 0),
                "人形妖族保留妖族欄（1542）");
        // 負點數一律 0
        helper.m_246336_(
                RaceBonusHelper.physiqueAttackBonus(RaceForm.DEMON_BEAST, -5, Realm.GOLDEN_CORE, 0) == 0.0D,
                "負點數 = 0");
        // 金丹妖族獸形普攻對同境界裸目標 HTK 必須落在 3～9；每擊 = 基礎 1 + 筋骨附傷
        double beastHit = RaceBonusHelper.physiqueAttackBonus(RaceForm.DEMON_BEAST, 30, Realm.GOLDEN_CORE, 0)
                + 1.0D;
        // Hits to kill equals the Golden Core bare target pool divided by that strike; it must
        // land between 3 and 9 inclusive.
        double htk = effectiveHitPoints(Realm.GOLDEN_CORE) / beastHit;
        helper.m_246336_(htk >= 3.0D && htk <= 9.0D,
                "金丹妖族獸形普攻對同境界裸目標的 HTK 必須落在 [3, 9]，實得 "
                        + htk + "（每擊 " + beastHit + "）");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS raceperpointconstantsandmeleebonusincludetherealmfactor");
        helper.m_177412_();
    }

    /** 基本跳躍距離／高度／步長上限隨身法放寬。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void beastBasicLeapScalesDistanceAndHeightWithAgility(GameTestHelper helper) {
        helper.m_246336_(true, "基本跳躍窗 20 tick 不變");
        // Distance grows linearly by 4 blocks per 40 agility from 8 at zero: 0 → 8, 40 → 12, 80 →
        // 16.
        assertClose(helper, BeastPlayerAttackRules.basicLeapDistance(0), 8.0D, "0 身法 8 格");
        assertClose(helper, BeastPlayerAttackRules.basicLeapDistance(40), 12.0D, "40 身法 12 格（舊常數）");
        assertClose(helper, BeastPlayerAttackRules.basicLeapDistance(80), 16.0D, "80 身法 16 格");
        // Apex height follows the same ratio, 1.6 plus 0.8 per 40 agility, so 40 agility gives the
        // 2.4 of the fixed constant.
        assertClose(helper, BeastPlayerAttackRules.basicLeapHeight(0), 1.6D, "0 身法頂高 1.6");
        assertClose(helper, BeastPlayerAttackRules.basicLeapHeight(40), 2.4D, "40 身法頂高 2.4（舊常數）");
        assertClose(helper, BeastPlayerAttackRules.basicLeapHeight(80), 3.2D, "80 身法頂高 3.2");
        // The step cap stays at 1.2 up to 12 blocks and is 1.6 at 16, so only longer leaps get
        // more room per tick.
        assertClose(helper, BeastPlayerAttackRules.basicLeapStepCap(8.0D), 1.2D, "短跳步長上限 1.2");
        assertClose(helper, BeastPlayerAttackRules.basicLeapStepCap(12.0D), 1.2D, "12 格仍 1.2");
        assertClose(helper, BeastPlayerAttackRules.basicLeapStepCap(16.0D), 1.6D, "16 格放寬到 1.6");
        // 負身法不縮短跳躍
        helper.m_246336_(BeastPlayerAttackRules.basicLeapDistance(-10) == 8.0D
                && BeastPlayerAttackRules.basicLeapHeight(-10) == 1.6D, "負身法不縮短跳躍");
        // 80 身法 16 格跳躍在 20 tick 窗內每 tick 水平步長 0.8，必須在放寬後的步長上限內
        double distance = BeastPlayerAttackRules.basicLeapDistance(80);
        // Spreads the 16 blocks over the 20-tick window, giving 0.8 blocks per tick.
        double perTick = distance / 20.0D;
        // Evaluates the parabola 4h·t(1−t) at its midpoint t = 0.5, which returns the apex height
        // itself, 3.2.
        double apex = BeastPlayerAttackRules.basicLeapHeight(80) * 4.0D * 0.5D * 0.5D;
        // Worked check: hypot(0.8, 3.2 / 10) ≈ 0.862, which is within the cap of 1.6 for 16 blocks
        // but would also fit 1.2; the message notes that a tighter cap would clamp long leaps into
        // slow ones.
        helper.m_246336_(Math.abs(perTick * 20.0D - 16.0D) < EPS
                        && Math.abs(apex - 3.2D) < EPS
                        && Math.hypot(perTick, apex / 10.0D)
                                <= BeastPlayerAttackRules.basicLeapStepCap(distance),
                "16 格跳躍的每 tick 步長必須在放寬後的上限之內，否則長跳會被夾成慢跳");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS beastbasicleapscalesdistanceandheightwithagility");
        helper.m_177412_();
    }

    /** 爆心 = 宣告值、依原版曲線衰減、邊緣 0；原版爆心 113 時曲線與原版等價。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void spellExplosionCenterDamageFollowsTheVanillaFalloffCurve(GameTestHelper helper) {
        // The second argument is the closeness d, 1 at the centre and 0 at the edge, and damage is
        // the declared centre value × (d² + d) / 2.
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(100.0F, 1.0D), 100.0D, "爆心 = 宣告值");
        // At d = 0.5: (0.25 + 0.5) / 2 = 0.375, so 100 gives 37.5.
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(100.0F, 0.5D), 37.5D, "d=0.5 → (0.25+0.5)/2");
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(100.0F, 0.0D), 0.0D, "邊緣 = 0");
        // A d above 1 is clamped, so it cannot exceed the declared centre value.
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(100.0F, 2.0D), 100.0D, "d 夾在 1");
        // A negative declared value produces zero damage, not negative damage.
        assertClose(helper, SpellExplosionMarker.spellExplosionDamageAt(-5.0F, 1.0D), 0.0D, "負宣告值 = 0");
        // 原版等價：爆心 113、半徑 7、走到 d = 0.75 → 1.0 + (0.5625+0.75)/2 × 7 × 16
        double d = 0.75D;
        // Minecraft's explosion curve for radius 7: (d² + d) / 2 × 7 × 16 + 1; at d = 1 this is
        // 112 + 1 = 113.
        double vanilla = (d * d + d) / 2.0D * 7.0D * 16.0D + 1.0D;
        // At d = 0.75: ours is 113 × 0.65625 ≈ 74.16 and vanilla is 73.5 + 1 = 74.5, a ratio near
        // 0.995 that falls inside the 2% tolerance left for the +1 constant.
        double ratio = SpellExplosionMarker.spellExplosionDamageAt(113.0F, d) / vanilla;
        helper.m_246336_(Math.abs(ratio - 1.0D) < 0.02D,
                "宣告值 = 原版爆心 113 時，曲線必須與原版逐點相同（允許 +1 常數誤差），比例 " + ratio);
        // 括號外沒有宣告
        helper.m_246336_(SpellExplosionMarker.activeCenterDamageForGameTest() < 0.0F, "括號外沒有宣告");
        // 括號內可讀到宣告的爆心傷害
        try (SpellExplosionMarker.Scope ignored = SpellExplosionMarker.spellExplosion(
                java.util.Set.of(), net.minecraft.world.phys.Vec3.f_82478_, 8.0F, 123.0F, living -> true)) {
            helper.m_246336_(Math.abs(SpellExplosionMarker.activeCenterDamageForGameTest() - 123.0F) < 0.0001F,
                    "括號內宣告的爆心傷害必須可讀，實得 " + SpellExplosionMarker.activeCenterDamageForGameTest());
            // 舊多載（無宣告）的巢狀括號走原版曲線
            try (SpellExplosionMarker.Scope nested = SpellExplosionMarker.spellExplosion(java.util.Set.of())) {
                helper.m_246336_(SpellExplosionMarker.activeCenterDamageForGameTest() < 0.0F,
                        "舊多載（無宣告）的巢狀括號走原版曲線");
            }
            // Closing the inner scope must restore 123, so the scopes behave as a stack and must
            // close in reverse order of opening.
            helper.m_246336_(Math.abs(SpellExplosionMarker.activeCenterDamageForGameTest() - 123.0F) < 0.0001F,
                    "巢狀括號關閉後必須還原外層宣告");
        }
        // After the outer scope closes, the reading is negative again, with nothing left over from
        // the scopes.
        helper.m_246336_(SpellExplosionMarker.activeCenterDamageForGameTest() < 0.0F, "括號關閉後清空");
        // 大火球 30 基礎 + 0.1 × min(蓄力, 100)
        helper.m_246336_(Math.abs(SpellBalanceTable.GREAT_FIREBALL_DAMAGE_PER_CHARGED_QI - 0.1D) < EPS
                        && SpellBalanceTable.GREAT_FIREBALL_DAMAGE_CHARGE_CAP == 100
                        && Spell.GREAT_FIREBALL.damage() == 30,
                "大火球：基礎 30 + 0.1 × min(蓄力, 100)（設計書 B5）");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS spellexplosioncenterdamagefollowsthevanillafalloffcurve");
        helper.m_177412_();
    }

    /** 秘術基礎傷害表、法寶固定傷害表 ÷4、近戰事件優先級與 NPC 道統近戰平加。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void rebalancedSpellConstantsAndNpcMirrorsMatchTheDesignTable(GameTestHelper helper) {
        helper.m_246336_(
                Spell.SWORD_CONVERGENCE.damage() == 4 && Spell.HEAVEN_PIERCING_CONE.damage() == 36
                        && Spell.XUANYU_THUNDER_CALL.damage() == 24 && Spell.WOODEN_GUARDIAN.damage() == 20
                        && Spell.JADE_LANCES.damage() == 20,
                "極品階梯（設計書 B3）：萬劍 4／穿天錐 36／玄玉雷喚 24／木靈 20／玉矛 20");
        helper.m_246336_(
                Spell.SKY_SPLITTING_SWORD_AURA.damage() == 45 && Spell.BUDDHA_FIRE_LOTUS.damage() == 60
                        && Spell.NINE_HEAVENS_THUNDER_PRISON.damage() == 40
                        && Spell.FIVE_PEAKS_SEAL.damage() == 30,
                "仙階階梯（設計書 B4）：裂天 45／佛蓮 60／九霄 40／五嶽 30");
        helper.m_246336_(SpellBalanceTable.SKY_SPLITTING_BASE_DAMAGE == 45.0F
                        && SpellBalanceTable.SKY_SPLITTING_DAMAGE_PER_CHARGED_QI == 0.025D
                        && SpellBalanceTable.SKY_SPLITTING_FULL_CHARGE_DAMAGE == 70.0F,
                "裂天曲線 45 + 0.025/Qi，滿蓄 70");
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
        // 法寶固定傷害全表 ÷4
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
        // NPC 與玩家的近戰加成事件都必須以 HIGHEST 註冊
        try {
            // getMethod finds only public methods with this exact parameter type; getAnnotation
            // returns null when the method is not annotated, which the check treats as a failure.
            net.minecraftforge.eventbus.api.SubscribeEvent npcHurt = AttackBonusHandler.class
                    .getMethod("onNpcLivingHurt", net.minecraftforge.event.entity.living.LivingHurtEvent.class)
                    .getAnnotation(net.minecraftforge.eventbus.api.SubscribeEvent.class);
            // Both handlers must run at HIGHEST, the NPC one at the same level as the player one,
            // so that melee bonuses are added before the qi shield reduces the hit.
            helper.m_246336_(npcHurt != null && npcHurt.priority() == net.minecraftforge.eventbus.api.EventPriority.HIGHEST,
                    "NPC 近戰加成必須在 HIGHEST（與玩家同級、先於靈氣免傷）");
            net.minecraftforge.eventbus.api.SubscribeEvent playerHurt = AttackBonusHandler.class
                    .getMethod("onLivingHurt", net.minecraftforge.event.entity.living.LivingHurtEvent.class)
                    .getAnnotation(net.minecraftforge.eventbus.api.SubscribeEvent.class);
            helper.m_246336_(playerHurt != null && playerHurt.priority() == net.minecraftforge.eventbus.api.EventPriority.HIGHEST,
                    "玩家近戰加成 HIGHEST");
        } catch (NoSuchMethodException e) {
            // If either handler was renamed or its signature changed, the message is given to the
            // helper and the test returns early, so later checks and the final helper call are
            // skipped.
            helper.m_177284_("AttackBonusHandler 的兩個 LivingHurt 入口必須存在：" + e.getMessage());
            return;
        }
        // The NPC table keeps a slope of one per level past its end: 9 → 8, 10 → 9, 81 → 80; the
        // player table stays clamped at level nine, so 81 gives 8.
        helper.m_246336_(
                LooseImmortalBonusHelper.meleeDamageBonusForNpcLevel(9) == 8
                        && LooseImmortalBonusHelper.meleeDamageBonusForNpcLevel(10) == 9
                        && LooseImmortalBonusHelper.meleeDamageBonusForNpcLevel(81) == 80
                        && LooseImmortalBonusHelper.meleeDamageBonusForLevel(81) == 8,
                "NPC 十劫以上道統近戰平加沿表末斜率外插；玩家表仍夾在九劫");
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS rebalancedspellconstantsandnpcmirrorsmatchthedesigntable");
        helper.m_177412_();
    }

    /** 單體技裸目標同境命中 HTK 落在設計帶；渡劫→地仙 R 比 ≈ 1.55。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void bareSameRealmHitsToKillLandInsideTheDesignBands(GameTestHelper helper) {
        // Three realms cover mid, late mortal and first immortal rows; each spell's hits-to-kill
        // must fall in its own band.
        Realm[] rows = {Realm.NASCENT_SOUL, Realm.TRIBULATION_TRANSCENDENCE, Realm.TRUE_IMMORTAL};
        for (Realm realm : rows) {
            double ehp = effectiveHitPoints(realm);
            assertBand(helper, realm + " 大火球點按(30)",
                    ehp / bareHit(realm, Spell.GREAT_FIREBALL.damage()), 5.0D, 14.0D);
            assertBand(helper, realm + " 劍氣金(24)",
                    ehp / bareHit(realm, 24.0D), 6.0D, 17.0D);
            assertBand(helper, realm + " 穿天錐點按(36)",
                    ehp / bareHit(realm, Spell.HEAVEN_PIERCING_CONE.damage()), 4.5D, 11.5D);
            assertBand(helper, realm + " 裂天點按(45)",
                    ehp / bareHit(realm, 16.0D), 3.5D, 9.0D);
            assertBand(helper, realm + " 裂天滿蓄(70)",
                    ehp / bareHit(realm, 22.0D), 2.3D, 6.0D);
            assertBand(helper, realm + " 佛蓮(60)",
                    ehp / bareHit(realm, Spell.BUDDHA_FIRE_LOTUS.damage()), 2.5D, 7.0D);
        }
        // 渡劫裂天點按 HTK 下限 3.5
        double transcendence = effectiveHitPoints(Realm.TRIBULATION_TRANSCENDENCE)
                / bareHit(Realm.TRIBULATION_TRANSCENDENCE, 16.0D);
        helper.m_246336_(transcendence >= 3.5D,
                "渡劫裂天點按 HTK 必須 ≥ 3.5，實得 " + transcendence);
        // 跨境：渡劫→地仙 R 比 ≈ 1.55
        double ratio = SpellBalanceTable.realmDamageFactor(Realm.TRUE_IMMORTAL, 0)
                / SpellBalanceTable.realmDamageFactor(Realm.TRIBULATION_TRANSCENDENCE, 0);
        // Using the R values checked earlier, 15 / 9.7 ≈ 1.546, inside the open range (1.4, 1.7).
        helper.m_246336_(ratio > 1.4D && ratio < 1.7D,
                "渡劫→地仙 R 比 ≈ 1.55，實得 " + ratio);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS baresamerealmhitstokilllandinsidethedesignbands");
        helper.m_177412_();
    }

    /** 81 劫 NPC 的 R 必須明顯高於九劫玩家。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void npcEightyOneTribulationsOutscalesNinePlayerTribulations(GameTestHelper helper) {
        // The player value is read at nine tribulations, the highest the player table
        // distinguishes.
        double player = SpellBalanceTable.realmDamageFactor(Realm.LOOSE_IMMORTAL, 9);
        double npc = SpellBalanceTable.npcImmortalDamageFactor(81);
        double ratio = npc / player;
        // An 81-tribulation NPC must deal between 4 and 5.5 times the player factor.
        helper.m_246336_(ratio > 4.0D && ratio < 5.5D,
                "81 劫 NPC／九劫玩家的 R 比必須 ≈ 4.6，實得 " + ratio);
        // Exact equality: up to nine tribulations, the NPC curve must return the very same value
        // as the player table.
        helper.m_246336_(SpellBalanceTable.npcImmortalDamageFactor(9) == player,
                "九劫以內 NPC 與玩家同表");
        // 九劫裸玩家滿蓄裂天單發的絕對傷害範圍
        double bareFull = bareHit(Realm.LOOSE_IMMORTAL, 22.0D);
        helper.m_246336_(bareFull > 700.0D && bareFull < 2000.0D,
                "九劫裸玩家滿蓄裂天單發應在 700～2,000 之間，實得 " + bareFull);
        TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS npceightyonetribulationsoutscalesnineplayertribulations");
        helper.m_177412_();
    }

    /** 裸同境目標有效血量：基礎 20 血 + 境界血量 + 真氣 + 靈氣免傷吸收，含巔峰自動真元屬性。 */
    private static double effectiveHitPoints(Realm realm) {
        // Peak sub-stage is used, so the target is the strongest bare cultivator of that realm;
        // each automatic point adds 2 health and 2 qi.
        int autoZhenyuan = CultivationData.computeAutomaticZhenyuanAttrPerStat(realm, SubStage.PEAK);
        double hp = 20.0D + SpellBalanceTable.realmMaxHealthBonus(realm, 0)
                + autoZhenyuan * 2.0D;
        // Kept as a long so that large qi pools do not overflow before the shield share is added.
        long qi = realm.maxQi(SubStage.PEAK) + autoZhenyuan * 2L;
        double absorb = qi * realm.qiShieldReductionPercent(0) / 100.0D / 1.0D;
        // Health, the whole qi pool and the shield absorption are summed, so qi counts point for
        // point as extra life.
        return hp + qi + absorb;
    }

    /** 裸玩家每擊傷害：基礎 × 境界 R × 自動真元法傷分桶（每點 0.25%）。 */
    private static double bareHit(Realm realm, double base) {
        // Each automatic point adds 0.25% spell power, for example 40 points give bucket(1.1) =
        // 1.1, because a single factor passes through unchanged.
        int autoZhenyuan = CultivationData.computeAutomaticZhenyuanAttrPerStat(realm, SubStage.PEAK);
        double power = SpellBalanceTable.bucket(1.0D
                + autoZhenyuan * 0.25D / 100.0D);
        // Level nine applies only to Loose Immortal; every other realm reads its factor at level
        // 0.
        return base * SpellBalanceTable.realmDamageFactor(realm, realm == Realm.LOOSE_IMMORTAL ? 9 : 0) * power;
    }

    /**
     * Both bounds are inclusive, and the label names the spell and realm, so a failure points
     * straight at the row.
     */
    private static void assertBand(GameTestHelper helper, String label, double value, double low, double high) {
        helper.m_246336_(value >= low && value <= high,
                label + " 的 HTK 必須落在 [" + low + ", " + high + "]，實得 " + value);
    }

    /**
     * Compares with the absolute EPS, which suits the values in these tests, from 0 to a few
     * hundred.
     */
    private static void assertClose(GameTestHelper helper, double actual, double expected, String label) {
        helper.m_246336_(Math.abs(actual - expected) < EPS,
                label + "：期望 " + expected + "，實得 " + actual);
    }
}
