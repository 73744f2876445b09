/*
 * GameTest checks for beast bloodlines: the stat points each race draws from a lineage, the combat
 * and regeneration traits a lineage switches on, spell-element resonance, cleanup of per-entity
 * trait tables, tooltip language keys, and beast health. Each test builds its own fixtures with
 * the small factories at the bottom, either detached CultivationData objects or cultivators,
 * zombies and beasts spawned in the test area and tagged with one fixture tag. It then passes
 * hand-made damage, hurt or tick events straight into BloodlineTraitHandler and checks the
 * results. The handler keeps per-entity state between calls, so the level-based tests purge tagged
 * fixtures at start and end and clear the handler's tables in finally, keeping marks and cooldowns
 * out of later tests in the shared batch.
 */
package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.BloodlineProfile;
import com.teldavo.cultivation.cultivation.race.BloodlineBonusHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceBonusHelper;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 血脈點數、血脈機制與血脈共鳴的 GameTest 驗收。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineTraitGameTests {

    /**
     * Every test runs in this one structure; the positions given to the factories are relative to
     * it and are converted to world positions before spawning.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Shared batch name, so the tests here are grouped together; this is why each level-based test
     * clears fixture entities and handler tables before and after itself.
     */
    private static final String BATCH = "bloodlineTraitBatch";
    /**
     * Attached to every spawned fixture so the isolation hooks can find and purge this class's
     * entities without touching any others.
     */
    private static final String TAG = "teldavo_gametest:bloodline_trait_fixture";

    /** 體質點數的遞減曲線：200·p / (200 + p)。 */
    private static double bodyPointValue(int points) {
        // Diminishing curve used to rebuild expected bonuses: p=10 gives 2000/210 ≈ 9.52, p=200
        // gives exactly 100, and for positive p the value approaches 200 but never reaches it.
        // Callers multiply the result by a per-race HP constant.
        return 200.0 * points / (200.0 + points);
    }

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private BloodlineTraitGameTests() {
    }

    /**
     * Checks the numbers before any mechanics: the raw profile table for four lineages, the full,
     * half and zero share per race, and that bloodline points reach every derived stat. It needs
     * no entities, so it spawns nothing and has no cleanup.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void bloodlineStatPointsFollowTheRaceShare(GameTestHelper helper) {
        // 妖族拿血脈表全值。
        assertProfile(helper, BeastLineage.XUAN_WU, 12, 2, -2, 2, 4, QiElement.WATER);
        // Argument order is body, bone, agility, spell, qi sea, then element, the same axis order
        // as the int[] arrays returned by pointsFor and totalPoints.
        assertProfile(helper, BeastLineage.XUAN_TING, 4, 8, 3, 5, 2, QiElement.LIGHTNING);
        assertProfile(helper, BeastLineage.SHUANG_YA, 2, 5, 8, 2, 2, QiElement.ICE);
        assertProfile(helper, BeastLineage.TAI_BEI, 6, 2, 2, 4, 6, QiElement.WOOD);

        // 半妖拿一半。
        int[] half = BloodlineBonusHelper.pointsFor(BeastLineage.XUAN_WU, Race.HALF_DEMON);
        // The half share of XUAN_WU's 12/2/−2/2/4 must be 6/1/−1/1/2; the −2 becomes −1, so a
        // debuff is halved rather than dropped.
        helper.m_246336_(half[0] == 6 && half[1] == 1 && half[2] == -1 && half[3] == 1 && half[4] == 2,
                "玄武半妖必須是 6/1/−1/1/2，實得 " + Arrays.toString(half));
        int[] halfWolf = BloodlineBonusHelper.pointsFor(BeastLineage.SHUANG_YA, Race.HALF_DEMON);
        // SHUANG_YA's 2/5/8 must halve to 1/2/4: 5/2 = 2.5 goes down to 2, while 2 must still give
        // 1, so a small positive share is not lost to zero.
        helper.m_246336_(halfWolf[0] == 1 && halfWolf[1] == 2 && halfWolf[2] == 4,
                "體質 2 的一半是 1（不是 0），筋骨 5 的一半向下取整是 2，實得 "
                        + Arrays.toString(halfWolf));

        // 人族即使被塞進血脈欄也吃 0 點。
        for (BeastLineage lineage : BeastLineage.values()) {
            // Loops over every lineage, so a lineage added to the enum is covered without editing
            // the test; HUMAN must get all zeros even when handed a lineage.
            int[] human = BloodlineBonusHelper.pointsFor(lineage, Race.HUMAN);
            helper.m_246336_(Arrays.stream(human).allMatch(v -> v == 0),
                    "人族不吃任何血脈點數：" + lineage);
        }

        // 三個夾具的配點完全一致，差異只來自血脈。
        CultivationData human = data(Race.HUMAN, null);
        // data() gives all three the same realm and ten points per axis, so they differ only in
        // race and bloodline.
        CultivationData halfDemon = data(Race.HALF_DEMON, BeastLineage.XUAN_WU);
        CultivationData demon = data(Race.DEMON, BeastLineage.XUAN_WU);
        // Effective constitution leaves out bloodline points, so it is equal for all three; the >
        // 0 guard keeps the later sums from passing on a zero base.
        int allocated = human.getEffectiveAttrConstitution();
        helper.m_246336_(allocated > 0
                        && halfDemon.getEffectiveAttrConstitution() == allocated
                        && demon.getEffectiveAttrConstitution() == allocated,
                "三個夾具的配點必須完全一致，只有血脈能造成差異");

        // Totals add the share on top: XUAN_WU body 12 gives +6 for the half-demon and +12 for the
        // demon.
        helper.m_246336_(ZhenyuanBonusHelper.totalConstitution(human) == allocated
                        && ZhenyuanBonusHelper.totalConstitution(halfDemon) == allocated + 6
                        && ZhenyuanBonusHelper.totalConstitution(demon) == allocated + 12,
                "總點數＝配點＋血脈；實得 "
                        + ZhenyuanBonusHelper.totalConstitution(halfDemon) + "/"
                        + ZhenyuanBonusHelper.totalConstitution(demon));
        // The per-point HP constant rises with race, ×2 human, ×3 half-demon, ×4 demon, and is
        // applied after the curve. If allocated were 10: human 9.52 × 2 ≈ 19.05, demon
        // bodyPointValue(22) ≈ 19.82 × 4 ≈ 79.28. The 1e-6 tolerance catches a change in the order
        // of operations.
        helper.m_246336_(Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(human)
                        - bodyPointValue(allocated) * 2.0) < 0.000001
                        && Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(halfDemon)
                                - bodyPointValue(allocated + 6) * 3.0) < 0.000001
                        && Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(demon)
                                - bodyPointValue(allocated + 12) * 4.0) < 0.000001,
                "餵給 TechniqueEffectHandler 的 HP 數字必須含血脈體質");
        // The demon's physique is the human fixture's physique plus XUAN_WU's bone 2; its curve
        // value ×2 is then scaled by the realm and tribulation melee factor.
        helper.m_246336_(Math.abs(ZhenyuanBonusHelper.physiqueAttackBonus(demon)
                        - bodyPointValue(human.getEffectiveAttrPhysique() + 2) * 2.0
                        * SpellBalanceTable.meleeRealmFactor(demon.getRealm(),
                                demon.getLooseImmortalTribulations())) < 0.000001,
                "近戰加成同樣含血脈筋骨");
        // Total agility must be allocated minus 2, so the negative bloodline value lands on the
        // points layer instead of being clamped at zero there.
        helper.m_246336_(ZhenyuanBonusHelper.totalAgility(demon)
                        == human.getEffectiveAttrAgility() - 2,
                "玄武的身法 −2 必須真的扣下去（減益不得被 Math.max(0) 吞掉在點數層）");

        // 面板五圍必須與各軸總點數一致。
        int[] panel = ZhenyuanBonusHelper.totalPoints(demon);
        // Axis order 0..4 is constitution, physique, agility, spell power, qi sea; the panel array
        // must match the per-axis totals one by one.
        helper.m_246336_(panel[0] == ZhenyuanBonusHelper.totalConstitution(demon)
                        && panel[1] == ZhenyuanBonusHelper.totalPhysique(demon)
                        && panel[2] == ZhenyuanBonusHelper.totalAgility(demon)
                        && panel[3] == ZhenyuanBonusHelper.totalSpellPower(demon)
                        && panel[4] == ZhenyuanBonusHelper.totalQiSea(demon),
                "面板五圍與行為必須是同一個物件（v0.1.1508 判例）");

        helper.m_177412_();
    }

    /**
     * Drives onVictimTraits with 100-damage events against four cases: a full demon in beast form,
     * the same victim again during its cooldown, a half-demon, and a demon in human form.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void xuanArmorReflectHalvesTheHitAndBitesBackOnceEveryTenSeconds(GameTestHelper helper) {
        // Purged first so tagged leftovers from an earlier test in the batch cannot act as victims
        // or allies here.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            WanderingCultivatorEntity victim = cultivator(helper, level, new BlockPos(2, 2, 2));
            // The third argument false keeps the demon in beast form; true sets human form, which
            // the last victim uses to show the trait turning off.
            victim.setNpcRace(Race.DEMON, BeastLineage.XUAN_WU, false);
            Zombie attacker = zombie(helper, level, new BlockPos(4, 2, 2));
            // Baseline read before the hit, so the reflect shows up as any drop in the attacker's
            // health.
            float attackerHealth = attacker.m_21223_();

            // Full-demon XUAN_WU: 100 goes to 80, a 20% cut.
            LivingDamageEvent firstHit = damageEvent(victim, attacker, 100.0F);
            BloodlineTraitHandler.onVictimTraits(firstHit);
            helper.m_246336_(Math.abs(firstHit.getAmount() - 80.0F) < 0.01F,
                    "妖族玄武減免 20%，實得 " + firstHit.getAmount());
            // The reflect lands on the attacker's health directly and is separate from the event
            // amount.
            helper.m_246336_(attacker.m_21223_() < attackerHealth,
                    "反震必須真的打回攻擊者（10% 真實傷害）");

            // 冷卻中：第二擊既不減免也不反震。
            float healthAfterReflect = attacker.m_21223_();
            // Same victim and attacker again: the cooldown set by the first hit must block both
            // the cut and the reflect, leaving 100 and the attacker's health unchanged.
            LivingDamageEvent secondHit = damageEvent(victim, attacker, 100.0F);
            BloodlineTraitHandler.onVictimTraits(secondHit);
            helper.m_246336_(Math.abs(secondHit.getAmount() - 100.0F) < 0.01F
                            && Math.abs(attacker.m_21223_() - healthAfterReflect) < 0.01F,
                    "冷卻中不得再減免或反震，實得 " + secondHit.getAmount());

            WanderingCultivatorEntity halfDemon = cultivator(helper, level, new BlockPos(2, 2, 4));
            halfDemon.setNpcRace(Race.HALF_DEMON, BeastLineage.XUAN_WU, true);
            // A different victim: its cut is 10% (100 to 90), and it applies while the first
            // victim's cooldown runs, so that cooldown is not shared with this victim.
            LivingDamageEvent halfHit = damageEvent(halfDemon, attacker, 100.0F);
            BloodlineTraitHandler.onVictimTraits(halfHit);
            helper.m_246336_(Math.abs(halfHit.getAmount() - 90.0F) < 0.01F,
                    "半妖玄武只減免 10%，實得 " + halfHit.getAmount());

            WanderingCultivatorEntity transformed = cultivator(helper, level, new BlockPos(4, 2, 4));
            transformed.setNpcRace(Race.DEMON, BeastLineage.XUAN_WU, true);
            // A full demon, but in human form: no cut at all, even though its points are kept.
            LivingDamageEvent humanFormHit = damageEvent(transformed, attacker, 100.0F);
            BloodlineTraitHandler.onVictimTraits(humanFormHit);
            helper.m_246336_(Math.abs(humanFormHit.getAmount() - 100.0F) < 0.01F,
                    "化形中的妖族沒有血脈機制，實得 " + humanFormHit.getAmount());
            helper.m_177412_();
        } finally {
            // Runs even when a check fails, so spawned entities and handler state do not carry
            // into the next test.
            GameTestEntityIsolationHooks.purgeFixture(helper);
            BloodlineTraitHandler.clearForGameTest();
        }
    }

    /**
     * Thunder marks: a beast-form XUAN_TING attacker gains one mark per direct melee hit, and the
     * third hit consumes the stacks for a bolt on the victim.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void thunderMarkCallsABoltOnTheThirdMeleeHitAndClearsTheStacks(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            WanderingCultivatorEntity attacker = cultivator(helper, level, new BlockPos(2, 2, 2));
            attacker.setNpcRace(Race.DEMON, BeastLineage.XUAN_TING, false);
            // Base attack set to 10 because the bolt scales with attack; the check below guards
            // against a zero value that would let the health checks pass by accident.
            Objects.requireNonNull(attacker.m_21051_(Attributes.f_22281_)).m_22100_(10.0);
            // 落雷傷害按攻擊力折算，攻擊力為 0 時斷言無從區分。
            helper.m_246336_(attacker.m_21133_(Attributes.f_22281_) > 0,
                    "夾具必須有攻擊力，否則落雷傷害是 0 而測試會自我通過");

            // The events are never applied as damage, so any health the zombie loses comes from
            // the handler's bolt and not from the 1-damage hits.
            Zombie victim = zombie(helper, level, new BlockPos(8, 2, 8));
            // Hits 1 and 2: the counter must equal the hit number and the victim must lose no
            // health.
            for (int stack = 1; stack < 3; stack++) {
                float healthBeforeMark = victim.m_21223_();
                BloodlineTraitHandler.onAttackerTraits(hurtEvent(victim, attacker, 1.0F));
                helper.m_246336_(BloodlineTraitHandler.thunderMarksForGameTest(attacker.m_20148_()) == stack,
                        "第 " + stack + " 擊必須疊到 " + stack + " 層，實得 "
                                + BloodlineTraitHandler.thunderMarksForGameTest(attacker.m_20148_()));
                helper.m_246336_(Math.abs(victim.m_21223_() - healthBeforeMark) < 0.01F,
                        "未滿層不得落雷");
            }
            float healthBeforeBolt = victim.m_21223_();
            // Third hit: the counter resets to 0 and the victim loses health.
            BloodlineTraitHandler.onAttackerTraits(hurtEvent(victim, attacker, 1.0F));
            helper.m_246336_(BloodlineTraitHandler.thunderMarksForGameTest(attacker.m_20148_()) == 0,
                    "滿層落雷後層數必須清空");
            helper.m_246336_(victim.m_21223_() < healthBeforeBolt,
                    "滿三層必須落一道小雷（攻擊力 ×0.5）");

            // A source built from victim and attacker through a different damage-source factory;
            // the handler must not add a mark for it.
            DamageSource indirect = victim.m_269291_().m_269104_(victim, attacker);
            BloodlineTraitHandler.onAttackerTraits(new LivingHurtEvent(victim, indirect, 1.0F));
            helper.m_246336_(BloodlineTraitHandler.thunderMarksForGameTest(attacker.m_20148_()) == 0,
                    "間接來源不得疊雷紋");

            // Cleared so the half-demon starts from an empty table, with the full demon's state
            // gone.
            BloodlineTraitHandler.clearForGameTest();
            WanderingCultivatorEntity halfDemon = cultivator(helper, level, new BlockPos(4, 2, 2));
            halfDemon.setNpcRace(Race.HALF_DEMON, BeastLineage.XUAN_TING, true);
            // Four half-demon hits leave 4 marks and no reset, so its threshold is above four,
            // unlike the full demon's three.
            for (int stack = 1; stack < 5; stack++) {
                BloodlineTraitHandler.onAttackerTraits(hurtEvent(victim, halfDemon, 1.0F));
            }
            helper.m_246336_(BloodlineTraitHandler.thunderMarksForGameTest(halfDemon.m_20148_()) == 4,
                    "半妖四擊之後仍未落雷，實得 "
                            + BloodlineTraitHandler.thunderMarksForGameTest(halfDemon.m_20148_()));
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
            BloodlineTraitHandler.clearForGameTest();
        }
    }

    /**
     * Frost pack: SHUANG_YA hits slow the victim and gain +5% per nearby same-lineage ally, capped
     * at three allies for a full demon and one for a half-demon.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void frostPackSlowsTheVictimAndCapsThePackAttackBonus(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            WanderingCultivatorEntity attacker = cultivator(helper, level, new BlockPos(2, 2, 2));
            attacker.setNpcRace(Race.DEMON, BeastLineage.SHUANG_YA, false);
            Zombie victim = zombie(helper, level, new BlockPos(3, 2, 2));

            // Alone, the 10 stays 10.
            LivingHurtEvent soloHit = hurtEvent(victim, attacker, 10.0F);
            BloodlineTraitHandler.onAttackerTraits(soloHit);
            helper.m_246336_(Math.abs(soloHit.getAmount() - 10.0F) < 0.01F,
                    "沒有同伴時不得有群狼加成，實得 " + soloHit.getAmount());
            MobEffectInstance chill = victim.m_21124_(MobEffects.f_19597_);
            // Full-demon slow must last more than 20 ticks, i.e. over one second.
            helper.m_246336_(chill != null && chill.m_19557_() > 20,
                    "妖族霜印緩速 2 秒，實得 " + (chill == null ? "無" : chill.m_19557_()));

            // Four allies are spawned, one more than the cap, so the result proves the cap: 10 ×
            // 1.15 = 11.5, not 10 × 1.20 = 12.
            for (int ally = 0; ally < 4; ally++) {
                WanderingCultivatorEntity fellow = cultivator(helper, level, new BlockPos(4 + ally, 2, 4));
                fellow.setNpcRace(Race.DEMON, BeastLineage.SHUANG_YA, false);
            }
            LivingHurtEvent packedHit = hurtEvent(victim, attacker, 10.0F);
            BloodlineTraitHandler.onAttackerTraits(packedHit);
            helper.m_246336_(Math.abs(packedHit.getAmount() - 11.5F) < 0.01F,
                    "三名同伴封頂＝×1.15，實得 " + packedHit.getAmount());

            // The half-demon sees the same four allies plus the full-demon attacker, yet must get
            // only 10 × 1.05 = 10.5.
            WanderingCultivatorEntity halfDemon = cultivator(helper, level, new BlockPos(2, 2, 4));
            halfDemon.setNpcRace(Race.HALF_DEMON, BeastLineage.SHUANG_YA, true);
            // Removes the slow from the earlier hits, so the duration read below comes from the
            // half-demon's hit alone and must be at most 20 ticks.
            victim.m_21195_(MobEffects.f_19597_);
            LivingHurtEvent halfPackedHit = hurtEvent(victim, halfDemon, 10.0F);
            BloodlineTraitHandler.onAttackerTraits(halfPackedHit);
            helper.m_246336_(Math.abs(halfPackedHit.getAmount() - 10.5F) < 0.01F,
                    "半妖上限一名同伴＝×1.05，實得 " + halfPackedHit.getAmount());
            MobEffectInstance halfChill = victim.m_21124_(MobEffects.f_19597_);
            helper.m_246336_(halfChill != null && halfChill.m_19557_() <= 20,
                    "半妖霜印只有 1 秒，實得 "
                            + (halfChill == null ? "無" : halfChill.m_19557_()));
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
            BloodlineTraitHandler.clearForGameTest();
        }
    }

    /**
     * Moss regen for TAI_BEI: with a moss block near the entity the trait heals it and raises qi
     * recovery by 20%; replacing the block with stone, or switching to human form, turns both off.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void mossRegenHealsAndBoostsQiRecoveryOnlyNearPlants(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            // Moss goes in the cultivator's own column, one block above its spawn cell.
            BlockPos moss = helper.m_177449_(new BlockPos(2, 3, 2));
            level.m_7731_(moss, Blocks.f_152544_.m_49966_(), 3);

            WanderingCultivatorEntity linghe = cultivator(helper, level, new BlockPos(2, 2, 2));
            linghe.setNpcRace(Race.DEMON, BeastLineage.TAI_BEI, false);
            // The regen runs on a 100-tick beat; a new entity's tick counter is 0, so the handler
            // calls below fall on the beat. The whole test runs inside one call, so the counter
            // does not move between them.
            helper.m_246336_(linghe.f_19797_ % 100 == 0,
                    "剛入世的實體 tickCount 是 0，5 秒節拍才會在本 tick 命中");
            // Half of max health, at least 1, leaves room for the heal to show.
            linghe.m_21153_(Math.max(1.0F, linghe.m_21233_() * 0.5F));
            float hpBeforeRegen = linghe.m_21223_();
            // Read before the tick, while no bonus is active, as the base for the real-path check
            // below.
            long qiRecoveryBase = linghe.getNaturalQiRecoveryBeforeEquipment();

            // The handler is called directly with a hand-made tick event; the event is not posted,
            // so no other listener reacts to it.
            BloodlineTraitHandler.onMossRegenTick(new LivingEvent.LivingTickEvent(linghe));
            helper.m_246336_(BloodlineTraitHandler.mossActiveForGameTest(linghe.m_20148_()),
                    "身周有苔蘚時苔生必須成立");
            helper.m_246336_(linghe.m_21223_() > hpBeforeRegen,
                    "苔生必須真的回血");
            helper.m_246336_(
                    Math.abs(BloodlineTraitHandler.qiRecoveryMultiplier(linghe) - 1.2D) < 1.0E-6D,
                    "妖族苔生回氣 +20%，實得 " + BloodlineTraitHandler.qiRecoveryMultiplier(linghe));
            // The shared entry must turn 100 into 100 × 1.2 = 120.
            helper.m_246336_(
                    BloodlineTraitHandler.applyQiRecoveryBonus(linghe, 100L) == 120L,
                    "三條回氣路徑共用的加成入口必須把 100 變成 120，實得 "
                            + BloodlineTraitHandler.applyQiRecoveryBonus(linghe, 100L));
            // This compares against the value read before the regen tick. With the bonus active,
            // the real recovery path must equal that value passed through the shared bonus entry.
            helper.m_246336_(linghe.getNaturalQiRecoveryBeforeEquipment()
                            == BloodlineTraitHandler.applyQiRecoveryBonus(linghe, qiRecoveryBase),
                    "回氣加成必須落在真實回氣路徑上，而不是只有一個乘數函式");

            // 苔蘚換成石頭：苔生整組退場。
            level.m_7731_(moss, Blocks.f_50069_.m_49966_(), 3);
            // Health read after the swap to stone, so any heal from the next call would show.
            float hpAfterStop = linghe.m_21223_();
            // With only stone there, the same call must clear the active flag, heal nothing and
            // bring the multiplier back to 1.0.
            BloodlineTraitHandler.onMossRegenTick(new LivingEvent.LivingTickEvent(linghe));
            helper.m_246336_(!BloodlineTraitHandler.mossActiveForGameTest(linghe.m_20148_())
                            && Math.abs(linghe.m_21223_() - hpAfterStop) < 0.01F
                            && BloodlineTraitHandler.qiRecoveryMultiplier(linghe) == 1.0D,
                    "沒有草木時苔生必須整組退場");

            // 苔蘚放回，但化形中的妖族不觸發苔生。
            level.m_7731_(moss, Blocks.f_152544_.m_49966_(), 3);
            // Moss is back, but human form is set, so the trait must stay off.
            linghe.setNpcRace(Race.DEMON, BeastLineage.TAI_BEI, true);
            BloodlineTraitHandler.onMossRegenTick(new LivingEvent.LivingTickEvent(linghe));
            helper.m_246336_(!BloodlineTraitHandler.mossActiveForGameTest(linghe.m_20148_())
                            && BloodlineTraitHandler.qiRecoveryMultiplier(linghe) == 1.0D,
                    "化形中的妖族沒有苔生");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
            BloodlineTraitHandler.clearForGameTest();
        }
    }

    /**
     * A demon in human form keeps its points and its per-point HP constant, but every trait lookup
     * returns null.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void demonHumanFormKeepsTheStatsButShutsEveryMechanicOff(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            // 化形：點數不動，機制休眠。
            CultivationData beast = data(Race.DEMON, BeastLineage.XUAN_TING);
            int pointsBefore = ZhenyuanBonusHelper.totalConstitution(beast);
            // Only the form flag changes, so the total read before must be unchanged.
            beast.setHumanForm(true);
            helper.m_246336_(ZhenyuanBonusHelper.totalConstitution(beast) == pointsBefore,
                    "化形不改血脈點數（設計書 §5.3：數值保留）");
            helper.m_246336_(RaceForm.effectiveForm(beast) == RaceForm.HUMAN_FORM_DEMON
                            && !RaceForm.effectiveForm(beast).bloodlineMechanicsActive(),
                    "人形妖族的機制開關必須關著");
            // Still ×4, the demon constant, and not the human ×2.
            helper.m_246336_(Math.abs(ZhenyuanBonusHelper.constitutionHpBonus(beast)
                            - bodyPointValue(pointsBefore) * 4.0) < 0.000001,
                    "人形保留妖族每點常數（1542），點數裡仍然含血脈");

            for (BeastLineage lineage : BeastLineage.values()) {
                WanderingCultivatorEntity npc =
                        cultivator(helper, level, new BlockPos(2, 2, 2));
                npc.setNpcRace(Race.DEMON, lineage, true);
                helper.m_246336_(BloodlineTraitHandler.traitOf(npc) == null,
                        "人形妖族不得有任何生效血脈機制：" + lineage);

                // 獸形走全值；半妖永遠人形卻常駐半值。
                npc.setNpcRace(Race.DEMON, lineage, false);
                // The trait records lineage and share; beast form must give the matching lineage
                // at share 1.0.
                BloodlineTraitHandler.Trait own = BloodlineTraitHandler.traitOf(npc);
                helper.m_246336_(own != null && own.lineage() == lineage && own.share() == 1.0,
                        "獸形妖族拿血脈全值：" + lineage);
                npc.setNpcRace(Race.HALF_DEMON, lineage, true);
                // A half-demon in human form still gets a trait, at share 0.5.
                BloodlineTraitHandler.Trait half = BloodlineTraitHandler.traitOf(npc);
                helper.m_246336_(half != null && half.share() == 0.5,
                        "半妖永遠人形，但機制常駐半值：" + lineage);

                // A human with no lineage: no trait.
                npc.setNpcRace(Race.HUMAN, null, false);
                helper.m_246336_(BloodlineTraitHandler.traitOf(npc) == null,
                        "人族沒有血脈機制");

                // Discarded so the next lineage's NPC does not run beside it.
                npc.m_146870_();
            }

            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
            BloodlineTraitHandler.clearForGameTest();
        }
    }

    /**
     * Bloodline resonance: a race with no spirit root but a bloodline uses the single-root table
     * of the root that matches the lineage's element.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void bloodlineElementActsAsASingleSpiritRootResonance(GameTestHelper helper) {
        CultivationData demonWater = data(Race.DEMON, BeastLineage.XUAN_WU);
        helper.m_246336_(SpiritRootBonusHelper.usesBloodlineResonance(demonWater),
                "沒有靈根卻有血脈＝走血脈共鳴");
        helper.m_246336_(demonWater.getSpiritRoot() == SpiritRoot.NONE,
                "妖族的靈根必須是 NONE（v0.1.1518 契約），血脈才是共鳴載體");

        // 血脈屬性的倍率照對應的單靈根表。
        double heavenlyWater = SpiritRootBonusHelper.spellElementMultiplier(SpiritRoot.HEAVENLY_WATER,
                QiElement.WATER, false);
        // XUAN_WU's water must equal HEAVENLY_WATER's multiplier for WATER; both come from the
        // same table, so the tolerance is tight.
        helper.m_246336_(Math.abs(SpiritRootBonusHelper.bloodlineElementMultiplier(demonWater, QiElement.WATER)
                        - heavenlyWater) < 1.0E-9,
                "玄武（水）＝水天靈根的本命倍率 " + heavenlyWater);
        // The same root against FIRE gives the counter-element value, penalty included, which the
        // bloodline must copy as well.
        double counter = SpiritRootBonusHelper.spellElementMultiplier(SpiritRoot.HEAVENLY_WATER,
                QiElement.FIRE, false);
        helper.m_246336_(Math.abs(SpiritRootBonusHelper.bloodlineElementMultiplier(demonWater, QiElement.FIRE)
                        - counter) < 1.0E-9,
                "反屬性的懲罰也照單靈根表");

        CultivationData demonIce = data(Race.DEMON, BeastLineage.SHUANG_YA);
        CultivationData demonThunder = data(Race.DEMON, BeastLineage.XUAN_TING);
        CultivationData demonWood = data(Race.DEMON, BeastLineage.TAI_BEI);
        // Ice and lightning map to the MUTANT roots, and the wood lineage maps to HEAVENLY_WOOD.
        helper.m_246336_(SpiritRootBonusHelper.bloodlineResonanceRoot(BeastLineage.SHUANG_YA) == SpiritRoot.MUTANT_ICE
                        && SpiritRootBonusHelper.bloodlineResonanceRoot(BeastLineage.XUAN_TING)
                                == SpiritRoot.MUTANT_LIGHTNING
                        && SpiritRootBonusHelper.bloodlineResonanceRoot(BeastLineage.TAI_BEI)
                                == SpiritRoot.HEAVENLY_WOOD,
                "冰／雷走變異靈根，五行走天靈根");
        // Each own-element multiplier must exceed 1.0, so mapping to a root with no bonus would
        // fail.
        helper.m_246336_(SpiritRootBonusHelper.bloodlineElementMultiplier(demonIce, QiElement.ICE) > 1.0
                        && SpiritRootBonusHelper.bloodlineElementMultiplier(demonThunder, QiElement.LIGHTNING) > 1.0
                        && SpiritRootBonusHelper.bloodlineElementMultiplier(demonWood, QiElement.WOOD) > 1.0,
                "四條血脈的本命屬性都必須真的有共鳴加成");

        // 半妖只拿一半的增益。
        CultivationData halfWater = data(Race.HALF_DEMON, BeastLineage.XUAN_WU);
        double halfMultiplier = SpiritRootBonusHelper.bloodlineElementMultiplier(halfWater, QiElement.WATER);
        // Half share halves only the gain: if heavenlyWater were 1.4, the half-demon gets 1 + 0.4
        // × 0.5 = 1.2, still above 1 and below 1.4.
        helper.m_246336_(Math.abs(halfMultiplier - (1.0 + (heavenlyWater - 1.0) * 0.5)) < 1.0E-9
                        && halfMultiplier > 1.0
                        && halfMultiplier < heavenlyWater,
                "半妖共鳴＝一半的增益（仍是增益），實得 " + halfMultiplier);

        CultivationData human = data(Race.HUMAN, null);
        // A human with a real water root: bloodline resonance is not used and the bloodline
        // multiplier stays 1.0.
        human.setSpiritRoot(SpiritRoot.HEAVENLY_WATER);
        helper.m_246336_(!SpiritRootBonusHelper.usesBloodlineResonance(human)
                        && SpiritRootBonusHelper.bloodlineElementMultiplier(human, QiElement.WATER) == 1.0,
                "人族永遠走靈根路徑");
        helper.m_177412_();
    }

    /**
     * Per-entity tables keep a roster of tracked entities; a sweep must drop entries only for
     * entities that are no longer in the world.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void bloodlineTablesEvictEntitiesThatLeftTheWorld(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // Cleared here as well as purged, because the test counts roster entries from zero.
        BloodlineTraitHandler.clearForGameTest();
        ServerLevel level = helper.m_177100_();
        try {
            helper.m_246336_(BloodlineTraitHandler.trackedCountForGameTest() == 0,
                    "the fixture starts with an empty tracking roster");
            WanderingCultivatorEntity leaving = cultivator(helper, level, new BlockPos(2, 2, 2));
            leaving.setNpcRace(Race.DEMON, BeastLineage.XUAN_TING, false);
            WanderingCultivatorEntity staying = cultivator(helper, level, new BlockPos(5, 2, 2));
            staying.setNpcRace(Race.DEMON, BeastLineage.XUAN_TING, false);
            Zombie victim = zombie(helper, level, new BlockPos(2, 2, 5));
            // One hit each gives each attacker one mark and a roster entry.
            BloodlineTraitHandler.onAttackerTraits(hurtEvent(victim, leaving, 4.0F));
            BloodlineTraitHandler.onAttackerTraits(hurtEvent(victim, staying, 4.0F));
            UUID leavingId = leaving.m_20148_();
            UUID stayingId = staying.m_20148_();
            helper.m_246336_(BloodlineTraitHandler.thunderMarksForGameTest(leavingId) == 1
                            && BloodlineTraitHandler.thunderMarksForGameTest(stayingId) == 1,
                    "近戰命中必須各疊一層雷紋，否則這條測試什麼都沒證明");
            int tracked = BloodlineTraitHandler.trackedCountForGameTest();
            // At least two, not exactly two, leaves room for other entries; the later check uses
            // an exact difference instead.
            helper.m_246336_(tracked >= 2,
                    "兩隻都要進驅逐名冊，實得 " + tracked);

            // 兩隻都在場時清掃不得動表。
            BloodlineTraitHandler.sweepNowForGameTest();
            // A sweep with both alive must leave the count and marks unchanged; afterNoop is the
            // baseline for the exact −1 below.
            int afterNoop = BloodlineTraitHandler.trackedCountForGameTest();
            helper.m_246336_(afterNoop == tracked && BloodlineTraitHandler.thunderMarksForGameTest(leavingId) == 1,
                    "活著的實體不得被清掃驅逐，實得 " + afterNoop + " vs " + tracked);

            // Discarding removes leaving from the world; the next sweep must drop its marks and
            // exactly one roster entry, and keep staying's single mark.
            leaving.m_146870_();
            BloodlineTraitHandler.sweepNowForGameTest();
            helper.m_246336_(BloodlineTraitHandler.thunderMarksForGameTest(leavingId) == 0,
                    "discard 之後表上不得有殘留，實得 "
                            + BloodlineTraitHandler.thunderMarksForGameTest(leavingId));
            helper.m_246336_(BloodlineTraitHandler.trackedCountForGameTest() == afterNoop - 1,
                    "名冊必須剛好少掉那一隻，實得 "
                            + BloodlineTraitHandler.trackedCountForGameTest() + " vs " + afterNoop);
            helper.m_246336_(BloodlineTraitHandler.thunderMarksForGameTest(stayingId) == 1,
                    "在場的那一隻的層數不得被牽連");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
            BloodlineTraitHandler.clearForGameTest();
        }
    }

    /**
     * NPC path against player path: for every lineage, a demon or half-demon cultivator NPC must
     * get the same element multiplier as a CultivationData with the same race and lineage.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void demonRoguesResonateWithTheirBloodlineExactlyLikePlayers(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            for (BeastLineage lineage : BeastLineage.values()) {
                // The element comes from the lineage profile; PURE counts as elementless and must
                // give exactly 1.0.
                QiElement own = lineage.profile().element();
                WanderingCultivatorEntity demon = cultivator(helper, level, new BlockPos(2, 2, 2));
                demon.setNpcRace(Race.DEMON, lineage, false);
                CultivationData player = data(Race.DEMON, lineage);
                double npcOwn = SpellScalingHelper.npcSpellElementMultiplierForGameTest(demon, own);
                double playerOwn = SpiritRootBonusHelper.bloodlineElementMultiplier(player, own);
                helper.m_246336_(Math.abs(npcOwn - playerOwn) < 1.0E-9,
                        lineage.id() + "：散修與玩家的本命屬性倍率必須同值，實得 "
                                + npcOwn + " vs " + playerOwn);
                // 無屬性血脈的共鳴是中性 1.0，其餘必須有加成。
                boolean elementless = own == QiElement.PURE;
                helper.m_246336_(elementless ? Math.abs(npcOwn - 1.0) < 1.0E-9 : npcOwn > 1.0,
                        lineage.id() + (elementless
                                ? "：無屬性血脈的共鳴必須恰好是中性 1.0，實得 "
                                : "：本命屬性必須真的有加成（否則這條斷言是空的），實得 ")
                                + npcOwn);

                // A half-demon NPC in human form must match the player half value and, for
                // elemental lineages, sit between 1.0 and the full-demon value.
                WanderingCultivatorEntity half = cultivator(helper, level, new BlockPos(5, 2, 2));
                half.setNpcRace(Race.HALF_DEMON, lineage, true);
                double npcHalf = SpellScalingHelper.npcSpellElementMultiplierForGameTest(half, own);
                double playerHalf = SpiritRootBonusHelper.bloodlineElementMultiplier(
                        data(Race.HALF_DEMON, lineage), own);
                helper.m_246336_(Math.abs(npcHalf - playerHalf) < 1.0E-9
                                && (elementless ? Math.abs(npcHalf - 1.0) < 1.0E-9
                                        : npcHalf > 1.0 && npcHalf < npcOwn),
                        lineage.id() + "：半妖散修＝一半的共鳴，實得 " + npcHalf + " vs " + playerHalf);
                // Both discarded each iteration, so the next lineage spawns at the same cells with
                // nothing left beside it.
                demon.m_146870_();
                half.m_146870_();
            }

            // A human NPC goes through the table of its own spirit root; whatever root it has, the
            // NPC path must equal spellElementMultiplier for that root and WATER.
            WanderingCultivatorEntity human = cultivator(helper, level, new BlockPos(2, 2, 5));
            human.setNpcRace(Race.HUMAN, null, true);
            double humanOwn = SpellScalingHelper.npcSpellElementMultiplierForGameTest(human, QiElement.WATER);
            helper.m_246336_(Math.abs(humanOwn
                            - SpiritRootBonusHelper.spellElementMultiplier(human.getSpiritRoot(),
                                    QiElement.WATER, false)) < 1.0E-9,
                    "人族散修必須照靈根表走，實得 " + humanOwn);
            // The race-based overload: HUMAN with a lineage still yields 1.0.
            helper.m_246336_(SpiritRootBonusHelper.bloodlineElementMultiplier(Race.HUMAN, BeastLineage.XUAN_WU,
                            QiElement.WATER) == 1.0,
                    "人族即使被塞了血脈欄也不得拿到共鳴");
            human.m_146870_();
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Reads the three packaged lang files and checks the bloodline tooltip keys, the description
     * and mechanic keys of each lineage, that the replaced pending key is gone, and five %s slots
     * on the values line.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void bloodlineTooltipKeysExistInEveryLocale(GameTestHelper helper) {
        List<String> keys = List.of(
                "screen.teldavo_cultivation.attr.id.bloodline_share",
                "screen.teldavo_cultivation.attr.id.bloodline_values",
                "screen.teldavo_cultivation.attr.id.bloodline_resonance",
                "screen.teldavo_cultivation.attr.id.bloodline_mechanic_inactive");
        for (String lang : List.of("zh_tw", "zh_cn", "en_us")) {
            // A missing or unreadable file fails inside packagedLanguage, before any key is
            // checked.
            JsonObject json = packagedLanguage(helper, lang);
            for (String key : keys) {
                helper.m_246336_(json.has(key), lang + " 缺少 " + key);
            }
            // The values key replaced this one, so both must not be present together.
            helper.m_246336_(!json.has("screen.teldavo_cultivation.attr.id.bloodline_values_pending"),
                    lang + " 仍留著已被取代的 bloodline_values_pending");
            for (BeastLineage lineage : BeastLineage.values()) {
                helper.m_246336_(json.has(lineage.descKey()) && json.has(lineage.mechanicKey()),
                        lang + " 缺少 " + lineage.id() + " 的介紹或機制說明");
            }
            String values = json.get("screen.teldavo_cultivation.attr.id.bloodline_values")
                    .getAsString();
            // 五圍各一個 %s。
            helper.m_246336_(countPlaceholders(values) == 5,
                    lang + " 的血脈五圍行必須有五個 %s，實得 " + countPlaceholders(values));
        }
        helper.m_177412_();
    }

    /**
     * Spawns two real beasts and checks that max health and max qi are built from effective
     * attributes, i.e. allocation plus the full demon share.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void beastBloodlinePointsLandInsideTheHealthBands(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            // 鋪一層石頭地面供妖獸站立。
            for (int dx = 0; dx <= 10; dx++) {
                for (int dz = 0; dz <= 10; dz++) {
                    // An 11 × 11 stone floor at relative y=1, under the beasts spawned at y=2.
                    level.m_7731_(helper.m_177449_(new BlockPos(dx, 1, dz)), Blocks.f_50069_.m_49966_(), 3);
                }
            }

            // 60 and 24 are each beast's health before any point bonus, passed as the base of the
            // envelope.
            XuanGuiEntity gui = beast(helper, level, ModEntities.XUAN_GUI.get(), new BlockPos(3, 2, 3));
            assertBloodlineHealth(helper, "玄龜", gui, 60.0, BeastLineage.XUAN_WU,
                    gui.getRealm(), gui.getSubStage());
            TaibeiLingheEntity linghe = beast(helper, level, ModEntities.TAIBEI_LINGHE.get(),
                    new BlockPos(7, 2, 3));
            assertBloodlineHealth(helper, "苔背靈貉", linghe, 24.0, BeastLineage.TAI_BEI,
                    linghe.getRealm(), linghe.getSubStage());

            // 實效五圍＝配點＋血脈。
            int[] raw = gui.getZhenyuanAttrs();
            // Effective minus raw must equal the full demon XUAN_WU share on every axis, including
            // the −2 agility.
            int[] effective = gui.getEffectiveZhenyuanAttrs();
            int[] bloodlineInterval = BloodlineBonusHelper.pointsFor(BeastLineage.XUAN_WU, Race.DEMON);
            for (int axis = 0; axis < 5; axis++) {
                helper.m_246336_(effective[axis] == raw[axis] + bloodlineInterval[axis],
                        "妖獸第 " + axis + " 軸必須是配點＋血脈，實得 " + effective[axis]);
            }
            // Max qi recomputed from the effective array must match exactly.
            helper.m_246336_(gui.getMaxQi() == BeastZhenyuanRules.maxQiFor(
                            gui.getRealm(), gui.getSubStage(), effective),
                    "靈氣上限必須用含血脈的五圍算");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
            BloodlineTraitHandler.clearForGameTest();
        }
    }

    /**
     * Checks the profile table against the expected values, that lineage.element() and the profile
     * agree, that the mechanic ids match, and that the DEMON share returns the table unchanged.
     */
    private static void assertProfile(GameTestHelper helper, BeastLineage lineage,
                                      int body, int bone, int agility, int spell,
                                      int qiSea, QiElement element) {
        BloodlineProfile profile = lineage.profile();
        helper.m_246336_(profile.body() == body && profile.bone() == bone
                        && profile.agility() == agility && profile.spell() == spell
                        && profile.qiSea() == qiSea && profile.element() == element
                        && lineage.element() == element
                        && lineage.mechanicId().equals(profile.mechanicId()),
                lineage.id() + " 的血脈表必須與設計書 §5.2 一致");

        int[] demon = BloodlineBonusHelper.pointsFor(lineage, Race.DEMON);
        helper.m_246336_(demon[0] == body && demon[1] == bone && demon[2] == agility
                        && demon[3] == spell && demon[4] == qiSea,
                lineage.id() + " 妖族拿全值");
    }

    /**
     * Max health must equal base + technique max HP + the bonus from effective attributes, and
     * must also lie in an envelope running from no free points to all free points spent on body.
     */
    private static void assertBloodlineHealth(GameTestHelper helper, String name,
                                              Mob beast, double sharelessBase,
                                              BeastLineage expectedLineage, Realm realm,
                                              SubStage subStage) {
        BeastCombatant combatant = BeastCombatant.of(beast);
        helper.m_246336_(combatant != null && combatant.beastLineage() == expectedLineage,
                name + " 的血脈必須是 " + expectedLineage);

        // The technique bonus is added unchanged to both bounds and to the expected value.
        double techniqueMaxHp = combatant.getAggregatedTechniqueBonus().maxHp;
        int automatic = CultivationData.computeAutomaticZhenyuanAttrPerStat(realm, subStage);
        // Passing 0 gives the free points earned at this realm and substage, used as the most a
        // beast could add to body.
        int allocatedCap = CultivationData.computeTotalZhenyuanEarned(realm, subStage, 0);
        // Body-axis bloodline points at demon share; for XUAN_WU that is 12.
        int bloodline = BloodlineBonusHelper.pointFor(expectedLineage, Race.DEMON, 0);
        double hpPerPoint = RaceBonusHelper.hpPerPoint(RaceForm.DEMON_BEAST);
        // 包絡：下界只有自動配點，上界加滿可自由分配的點數。
        double floor = sharelessBase + techniqueMaxHp
                + hpPerPoint * bodyPointValue(automatic + bloodline);
        // Example: with automatic 8 and bloodline 12, the floor uses bodyPointValue(20) ≈ 18.18
        // times hpPerPoint; the ceiling adds allocatedCap inside the curve, so it grows less than
        // linearly with the cap.
        double ceiling = sharelessBase + techniqueMaxHp
                + hpPerPoint * bodyPointValue(automatic + allocatedCap + bloodline);
        double expected = sharelessBase + techniqueMaxHp
                + BeastZhenyuanRules.maxHealthBonus(combatant.getEffectiveZhenyuanAttrs());
        helper.m_246336_(Math.abs(beast.m_21233_() - expected) < 0.01,
                name + "：血量必須等於 基礎＋功法＋(配點＋血脈)×10，期望 "
                + expected + "，實得 " + beast.m_21233_());
        // 0.01 of slack at both ends covers float rounding in the health value.
        helper.m_246336_(beast.m_21233_() >= floor - 0.01 && beast.m_21233_() <= ceiling + 0.01,
                name + "（" + realm + "/" + subStage + "）：血量必須落在配點"
                + "包絡 [" + floor + ", " + ceiling + "]，實得 " + beast.m_21233_());
    }

    /**
     * Counts adjacent '%' 's' pairs: "%s / %s" gives 2, positional forms like %1$s are not
     * counted, and a string shorter than two characters gives 0.
     */
    private static int countPlaceholders(String value) {
        int count = 0;
        for (int i = 0; i + 1 < value.length(); i++) {
            if (value.charAt(i) == '%' && value.charAt(i + 1) == 's') {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a CultivationData not attached to any entity: race, optional bloodline (null is
     * skipped, as for humans), GOLDEN_CORE realm and 10 on every axis.
     */
    private static CultivationData data(Race race, BeastLineage lineage) {
        CultivationData data = new CultivationData();
        data.setRace(race);
        if (lineage != null) {
            data.setBloodline(lineage);
        }
        data.setRealm(Realm.GOLDEN_CORE);
        data.addAllZhenyuanAttributes(10);
        return data;
    }

    /**
     * Spawns a cultivator NPC at the block centre of a relative position, tags it for the purge,
     * and checks that the level accepted it.
     */
    private static WanderingCultivatorEntity cultivator(GameTestHelper helper, ServerLevel level, BlockPos local) {
        WanderingCultivatorEntity npc =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            // Reports the failure to the helper and then throws, so callers never receive null.
            helper.m_177284_("the wandering cultivator entity type must create");
            throw new IllegalStateException("missing wandering cultivator type");
        }
        GameTestEntityIsolationHooks.markFixture(helper, npc, TAG);
        BlockPos absolute = helper.m_177449_(local);
        // +0.5 on x and z centres the entity in its cell.
        npc.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(), absolute.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.m_21557_(true);
        helper.m_246336_(level.m_7967_(npc), "the cultivator must enter the level");
        return npc;
    }

    private static Zombie zombie(GameTestHelper helper, ServerLevel level, BlockPos local) {
        // A vanilla zombie victim, built like the cultivator but with one extra call before it is
        // added.
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("the vanilla zombie type must create");
            throw new IllegalStateException("missing zombie type");
        }
        GameTestEntityIsolationHooks.markFixture(helper, zombie, TAG);
        BlockPos absolute = helper.m_177449_(local);
        zombie.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(), absolute.m_123343_() + 0.5, 0.0F, 0.0F);
        zombie.m_21557_(true);
        zombie.m_21530_();
        helper.m_246336_(level.m_7967_(zombie), "the zombie must enter the level");
        return zombie;
    }

    /**
     * Generic spawn for the mod's beasts; unlike the other factories it runs spawn setup with
     * SPAWN_EGG before adding and ticks the entity by hand before returning, so its stats are
     * settled when health is read.
     */
    private static <T extends Mob> T beast(GameTestHelper helper, ServerLevel level, EntityType<T> type, BlockPos local) {
        T beast = type.m_20615_(level);
        if (beast == null) {
            helper.m_177284_("the beast entity type must create: " + type);
            throw new IllegalStateException("missing beast type");
        }
        GameTestEntityIsolationHooks.markFixture(helper, beast, TAG);
        BlockPos absolute = helper.m_177449_(local);
        beast.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(), absolute.m_123343_() + 0.5, 0.0F, 0.0F);
        // Spawn setup runs before the entity is added to the level, with SPAWN_EGG as the spawn
        // type and null for the last two arguments.
        beast.m_6518_(level, level.m_6436_(absolute), MobSpawnType.SPAWN_EGG, null, null);
        helper.m_246336_(level.m_7967_(beast), "the beast must enter the level");
        beast.m_21557_(true);
        // 先跑幾個 tick，讓屬性與血量同步到位。
        for (int tick = 0; tick < 25; tick++) {
            beast.m_8119_();
        }
        return beast;
    }

    private static LivingDamageEvent damageEvent(LivingEntity victim, LivingEntity attacker, float amount) {
        // The event is built but never posted to the event bus; the test passes it straight to one
        // handler, so no other listener changes the amount.
        return new LivingDamageEvent(victim, victim.m_269291_().m_269333_(attacker), amount);
    }

    /**
     * Hurt counterpart, used for the attacker-side traits that onAttackerTraits handles.
     */
    private static LivingHurtEvent hurtEvent(LivingEntity victim, LivingEntity attacker, float amount) {
        return new LivingHurtEvent(victim, victim.m_269291_().m_269333_(attacker), amount);
    }

    /**
     * Loads a lang file from the classpath; any failure, including a missing file turned into an
     * IOException, is reported to the helper and rethrown, so the method never returns null.
     */
    private static JsonObject packagedLanguage(GameTestHelper helper, String language) {
        String path = "/assets/teldavo_cultivation/lang/" + language + ".json";
        try (InputStream stream = BloodlineTraitGameTests.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IOException("missing classpath resource " + path);
            }
            // Explicit UTF-8 keeps the Chinese text intact whatever the platform default is.
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (Exception exception) {
            helper.m_177284_("Could not read packaged language resource " + path + ": " + exception.getMessage());
            throw new IllegalStateException(exception);
        }
    }
}
