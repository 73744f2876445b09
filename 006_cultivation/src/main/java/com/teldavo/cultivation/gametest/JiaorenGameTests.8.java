/*
 * Four GameTests for the Jiaoren mob and its trident, each building its own fixture on the shared
 * empty template, asserting through the helper and finishing with a success call. Every entity a
 * test spawns goes into a local list, and a finally block discards that list and purges anything
 * marked as a fixture, so a failed assertion still leaves the batch clean. Two tests sample
 * spawning: paired group spawns and the innate realm table. The other two place a wielder or a
 * beast in dry or pooled cells and check the trident's underwater melee bonus and the combat
 * goal's refusal to strike targets ashore.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.JiaorenAi;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.item.CanglanTridentItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers every annotated method under the mod namespace; with the prefix flag false, the
 * template name is taken as given ("sect_cleanup_empty") instead of being prefixed with the class
 * name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class JiaorenGameTests {

    /**
     * 成對生成：第一隻 finalizeSpawn 留下的群組資料，決定第二隻的性別，
     * 兩隻必須一男一女；第二隻若是幼體，境界一律練氣、沒有神通可放。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch",
            m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenGroupSpawnPairsTheSexes(GameTestHelper helper) {
        // Lays the floor before anything spawns, so the entities placed at y=2 have ground under
        // them.
        floor(helper);
        var level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            int pairs = 0;
            int juveniles = 0;
            // Sixty independent pairs: enough rounds that the juvenile count can be checked as a
            // rate, not just a single outcome.
            for (int i = 0; i < 60; i++) {
                var first = ModEntities.JIAOREN.get().m_20615_(level);
                var second = ModEntities.JIAOREN.get().m_20615_(level);
                helper.m_246336_(first != null && second != null, "兩隻都要生得出來");
                var at = helper.m_177449_(new BlockPos(7, 2, 7));
                first.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
                second.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0, 0);
                GameTestEntityIsolationHooks.markFixture(
                        helper, first, "teldavo_gametest:jiaoren_fixture");
                GameTestEntityIsolationHooks.markFixture(
                        helper, second, "teldavo_gametest:jiaoren_fixture");
                spawned.add(first);
                spawned.add(second);

                // The group data returned by the first finalizeSpawn is the only channel to the
                // second spawn; passing null instead would let the second pick its sex on its own.
                var group = first.m_6518_(level, level.m_6436_(
                        first.m_20183_()), MobSpawnType.NATURAL, null, null);
                helper.m_246336_(group instanceof JiaorenEntity.JiaorenGroupData,
                        "第一隻必須留下群組資料，否則第二隻無從得知性別");
                // The second spawn receives the first's group data, which is what makes the sexes
                // come out opposite.
                second.m_6518_(level, level.m_6436_(
                        second.m_20183_()), MobSpawnType.NATURAL, group, null);

                helper.m_246336_(first.isGenderMale() != second.isGenderMale(),
                        "成對生成時必須一男一女，實得 "
                        + first.isGenderMale() + "/" + second.isGenderMale());
                helper.m_246336_(!first.m_6162_(), "群組裡的第一隻永遠是成體（原版的那一格）");
                pairs++;
                // Only juvenile second spawns get the realm and spell checks; adults are counted
                // only through pairs.
                if (second.m_6162_()) {
                    juveniles++;
                    helper.m_246336_(second.getRealm() == Realm.QI_REFINING,
                            "幼體一律練氣（D3）");
                    helper.m_246336_(BeastKnowledgeRules.beastExclusiveSpellsFor(
                                    BeastLineage.JIAO_REN, second.getRealm()).isEmpty(),
                            "練氣的個體沒有任何神通可放");
                }
                // Discarding the pair inside each round keeps up to 120 entities from piling onto
                // one block; the finally block covers any pair left behind when an assertion
                // throws mid-loop.
                first.m_146870_();
                second.m_146870_();
            }
            // A failing assertion throws and ends the loop, so when this line runs pairs always
            // equals 60; it confirms that no round was skipped.
            helper.m_246336_(pairs == 60, "六十對都必須成立");
            // 幼體機率 0.25：六十次裡一隻都沒有、或全部都是，都代表機率沒有生效
            helper.m_246336_(juveniles > 0 && juveniles < pairs,
                    "幼體機率 0.25，六十次實得 " + juveniles);
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * INNATE_REALMS 與 INNATE_WEIGHTS 兩張表必須一樣長、權重總和為 100，
     * 另抽樣四千次比對各境界的實際比例。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch",
            m_177042_ = 200)
    public static void jiaorenInnateRealmDistributionMatchesTheDesignTable(GameTestHelper helper) {
        // The weight at index i belongs to the realm at index i; if the lengths differed, the
        // comparison loop below would read past the end of one table.
        helper.m_246336_(JiaorenEntity.INNATE_REALMS.length == JiaorenEntity.INNATE_WEIGHTS.length,
                "兩張表的長度必須一致");
        int total = 0;
        for (int w : JiaorenEntity.INNATE_WEIGHTS) total += w;
        // A total of 100 lets each weight be read directly as a percentage, as the want
        // computation below does.
        helper.m_246336_(total == 100, "權重總和必須是 100，實得 " + total);

        var counts = new EnumMap<Realm, Integer>(Realm.class);
        // A fixed seed makes the 4000 draws repeat from run to run, so the 3-point tolerance
        // cannot fail intermittently.
        var random = RandomSource.m_216335_(355008514L);
        for (int i = 0; i < 4000; i++) {
            // merge starts each realm at 1 and adds from then on; a realm never drawn has no
            // entry, which getOrDefault turns into 0.
            counts.merge(JiaorenEntity.rollInnateRealm(false, random), 1, Integer::sum);
        }
        for (int i = 0; i < JiaorenEntity.INNATE_REALMS.length; i++) {
            var realm = JiaorenEntity.INNATE_REALMS[i];
            // Example: with a weight of 25, want is 0.25; one standard deviation over 4000 draws
            // is about 0.0068, so the 0.03 margin sits near 4.4 deviations.
            double share = counts.getOrDefault(realm, 0) / 4000.0;
            double want = JiaorenEntity.INNATE_WEIGHTS[i] / 100.0;
            // 四千次抽樣，容忍三個百分點的落差
            helper.m_246336_(Math.abs(share - want) < 0.03,
                    realm + " 期待 " + want + "，實得 " + share);
        }
        // The juvenile flag bypasses the table entirely; the call reuses the same random source,
        // so it also runs after the 4000 sampled draws.
        helper.m_246336_(JiaorenEntity.rollInnateRealm(true, random) == Realm.QI_REFINING,
                "幼體一律練氣");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch",
            m_177047_ = 1L, m_177042_ = 200)
    public static void canglanTridentBoostsOnlyAWieldersMeleeInWater(GameTestHelper helper) {
        floor(helper);
        var level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
            // ── 數值錨點 ─────────────────────────────────────────────
            var trident = new ItemStack(ModItems.CANGLAN_TRIDENT.get());
            // Pins the item's durability, so a change to the item definition shows up here.
            helper.m_246336_(trident.m_41776_() == 500
                    , "耐久必須是 500，實得 " + trident.m_41776_());
            helper.m_246336_(trident.m_41720_() instanceof CanglanTridentItem, "型別");

            // ── 陸上拿著：不加成 ─────────────────────────────────────
            var wielder = jiaoren(helper, 3, 2, 3, true, Realm.GOLDEN_CORE);
            spawned.add(wielder);
            // The bonus is judged from the main-hand slot, so the trident has to be equipped
            // before any damage check.
            wielder.m_21008_(InteractionHand.MAIN_HAND, trident);
            // 重算水域狀態，讓 isInWater 反映目前所在位置
            wielder.refreshFluidStateForGameTest();
            helper.m_246336_(!wielder.m_20069_(), "夾具前提：這一段是乾的");
            helper.m_246336_(CanglanTridentItem.meleeDamageWithWaterBonus(wielder, 10F) == 10F,
                    "陸上不得有加成");

            // ── 放水之後再驗水中 +50% ────────────────────────────────
            pool(helper, 1, 6, 1, 6, 2, 5);
            wielder.refreshFluidStateForGameTest();
            helper.m_246336_(wielder.m_20069_(), "夾具前提：這一段泡在水裡");
            // Float tolerance: 10 × 1.5 should give 15, compared within 1e-4 instead of exactly.
            helper.m_246336_(
                    Math.abs(CanglanTridentItem.meleeDamageWithWaterBonus(wielder, 10F) - 15F) < 1e-4F,
                    "水中必須 +50%");

            // 事件端：同一個狀態下的近戰傷害必須被加成
            var victim = husk(helper, 5, 2, 3);
            spawned.add(victim);
            // A melee damage source attributed to the wielder, run through the same event handler
            // the game would call, checks the listener path as well as the helper method.
            var melee = new LivingHurtEvent(victim, level.m_269111_()
                    .m_269333_(wielder), 10F);
            CanglanTridentItem.WaterBonus.onLivingHurt(melee);
            helper.m_246336_(Math.abs(melee.getAmount() - 15F) < 1e-4F,
                    "事件端：此狀態下的近戰本來就會被加成（沒有這一句，"
                    + "下面兩條全是乾地也會過的空泛斷言），實得 " + melee.getAmount());

            // ── 投擲出去的那一支：不加成 ────────────────────────────
            var thrown = new ThrownTrident(level, wielder, trident);
            var tridentShot = new LivingHurtEvent(victim,
                    level.m_269111_().m_269525_(thrown, wielder), 10F);
            CanglanTridentItem.WaterBonus.onLivingHurt(tridentShot);
            helper.m_246336_(tridentShot.getAmount() == 10F,
                    "投擲出去的那一支不加成（偏差 L2-6：原版彈體分不出是哪一把戟），實得 "
                    + tridentShot.getAmount());

            // ── 直接法術：directEntity 就是施法者本人，仍不得加成 ────────
            var spell = new LivingHurtEvent(victim, SpellDamageSourceHelper.directSpell(wielder), 10F);
            CanglanTridentItem.WaterBonus.onLivingHurt(spell);
            helper.m_246336_(spell.getAmount() == 10F,
                    "directSpell(caster) ＝ indirectMagic(caster, caster)：directEntity 就是施法者本人，"
                    + "只看身分閘會把全部直接法術也 +50%；擋它的是傷害類型白名單，實得 "
                    + spell.getAmount());

            // ── 白名單本身：近戰認，法術／投擲／魔法一律不認 ──────────
            helper.m_246336_(CanglanTridentItem.isMeleeSource(level.m_269111_().m_269333_(wielder))
                            && !CanglanTridentItem.isMeleeSource(SpellDamageSourceHelper.directSpell(wielder))
                            && !CanglanTridentItem.isMeleeSource(level.m_269111_()
                                    .m_269525_(thrown, wielder))
                            && !CanglanTridentItem.isMeleeSource(level.m_269111_().m_269425_()),
                    "白名單本身：近戰認，法術／投擲／魔法一律不認");

            // ── 空手 = 照原樣 ─────────────────────────────────────────
            wielder.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // After the hand is emptied the wielder is still in water, so losing the bonus shows
            // that it depends on the held item.
            helper.m_246336_(CanglanTridentItem.meleeDamageWithWaterBonus(wielder, 10F) == 10F,
                    "沒拿著那把戟就沒有加成（判準是手上那一格，不是身分）");

            // 沒有攻擊者時照原樣回傳，不加成也不拋錯
            helper.m_246336_(CanglanTridentItem.meleeDamageWithWaterBonus(null, 10F) == 10F,
                    "沒有攻擊者一律照原樣（fail open 到不加成）");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch",
            m_177047_ = 1L, m_177042_ = 200)
    public static void jiaorenCombatGoalHoldsTheShorelineAndNeverStrikesAshore(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // The pool is built before the beast spawns, so the beast starts submerged.
            pool(helper, 1, 9, 1, 5, 2, 4);
            var beast = jiaoren(helper, 5, 3, 4, true, Realm.QI_REFINING);
            spawned.add(beast);
            beast.refreshFluidStateForGameTest();
            helper.m_246336_(beast.m_20069_(), "夾具前提：鮫人必須泡在水裡");
            helper.m_246336_(!JiaorenAi.hasAnyDivineArt(beast),
                    "夾具前提：練氣的鮫人一門神通都不會（這一條量的是三招近身，不是神通）");
            // The real combat goal instance is fetched so its canUse and tick can be driven by
            // hand, without waiting on server ticks.
            var combat = JiaorenAi.combatGoalForGameTest(beast);
            // Squared distance is compared with reach squared, 2.6² = 6.76, which avoids a square
            // root.
            double reach = 2.6D;

            // 岸上的目標：先跑一次 baseTick，讓它的流體狀態就位
            var shore = husk(helper, 5, 2, 6);
            spawned.add(shore);
            shore.m_6075_();
            helper.m_246336_(!shore.m_20069_(), "夾具前提：這一隻必須真的在岸上");
            helper.m_246336_(beast.m_20280_(shore) <= reach * reach,
                    "夾具前提：牠必須<b>構得到</b>，否則「不出招」是距離擋的、不是這條規則擋的，"
                    + "距離平方 " + beast.m_20280_(shore));
            beast.m_6710_(shore);
            face(beast, shore);
            helper.m_246336_(combat.m_8036_(), "戰鬥 goal 的准入必須成立");
            // A single manual tick is enough: the assertions read only the attack flag and the
            // navigation state it leaves behind.
            combat.m_8037_();
            helper.m_246336_(!beast.hasActiveAttackForGameTest(),
                    "岸上的目標＝三招近身全部不出（觸及本來就構不到岸上的人，硬追上去牠只能匍匐）");
            helper.m_246336_(beast.m_21573_().m_26571_(),
                    "對峙距離之內必須停住導航（站在水裡瞪著岸上的人，不是 lockMovement）");

            // 更遠的岸上目標：不出招，也不離開水
            var distant = husk(helper, 5, 2, 13);
            spawned.add(distant);
            distant.m_6075_();
            // The position is recorded before the tick, so any movement toward the distant target
            // shows up as a nonzero distance afterward.
            var waterBefore = beast.m_20182_();
            beast.m_6710_(distant);
            face(beast, distant);
            combat.m_8037_();
            helper.m_246336_(!beast.hasActiveAttackForGameTest(),
                    "九格外的岸上目標更不可能開招");
            beast.refreshFluidStateForGameTest();
            helper.m_246336_(beast.m_20069_()
                    && beast.m_20182_().m_82554_(waterBefore) < 1.0E-6D,
                    "牠必須留在水裡（追擊那一格只在目標也在水裡時才下 moveTo）");

            // 對照組：泡在水裡、在觸及之內的目標，揮擊照常開得起來
            var swimmer = husk(helper, 5, 3, 3);
            spawned.add(swimmer);
            swimmer.m_6075_();
            helper.m_246336_(swimmer.m_20069_(), "夾具前提：這一隻必須真的泡在水裡");
            helper.m_246336_(beast.m_20280_(swimmer) <= reach * reach,
                    "夾具前提：對照組也必須在觸及之內");
            beast.m_6710_(swimmer);
            face(beast, swimmer);
            combat.m_8037_();
            helper.m_246336_(beast.hasActiveAttackForGameTest(),
                    "水裡的目標在觸及之內＝揮擊必須開得起來（對照組）");

            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

}
