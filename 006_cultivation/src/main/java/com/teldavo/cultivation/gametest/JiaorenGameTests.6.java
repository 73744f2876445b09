/*
 * Forge game tests for the jiaoren water creature, in two parts. The first checks that
 * JiaorenLootHandler.rollDrops is deterministic for a given seed, is gated by realm, gender and
 * childhood, and feeds the bestiary preview through the same roll as a real death. It also checks
 * that onLivingDrops never pays out twice for one death in one tick and respects doMobLoot. The
 * second checks the spawn gates in JiaorenAquaticRules and JiaorenSpawnRules: probability,
 * residency, depth band and water column. Entities spawned by the loot test are collected in one
 * list and discarded in a finally block so a failed assertion still cleans up.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyCatalystRules;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.JiaorenSpawnRules;
import com.teldavo.cultivation.event.JiaorenLootHandler;
import com.teldavo.cultivation.loot.WorldNaturalLoot;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Both tests use the namespace's template names as written, because prefixing template names with
 * the class name is switched off.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class JiaorenGameTests {

    /**
     * The bestiary loot preview must be built from the same drop roll as a real death, including
     * the male-only trident, and a single death must never drop the exclusive loot twice.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenLootPreviewReplaysTheRealDropRollIncludingTheMaleOnlyTrident(
            GameTestHelper helper) {
        // The same salt must replay exactly the same drops.
        long seed = 0x152dL;
        // Three realms times two genders gives six cases, each rolled twice from identically
        // seeded generators.
        for (Realm realm : new Realm[] {Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION}) {
            for (boolean male : new boolean[] {true, false}) {
                // Each roll gets a freshly built RandomSource, so a difference between first and
                // second can only come from state inside rollDrops, not from a shared generator.
                List<ItemStack> first = JiaorenLootHandler.rollDrops(false, realm, male,
                        RandomSource.m_216335_(seed ^ 0x31A09E7C5D2L));
                List<ItemStack> second = JiaorenLootHandler.rollDrops(false, realm, male,
                        RandomSource.m_216335_(seed ^ 0x31A09E7C5D2L));
                helper.m_246336_(first.size() == second.size(),
                        realm + " 同一顆鹽必須重放出同一份掉落");
                // Stacks are compared position by position, so the drop order must replay as well
                // as the contents.
                for (int i = 0; i < first.size(); i++) {
                    helper.m_246336_(ItemStack.m_150942_(first.get(i), second.get(i)),
                            realm + " 第 " + i + " 件不同");
                }
            }
        }

        // Children drop nothing.
        helper.m_246336_(JiaorenLootHandler.rollDrops(true, Realm.SOUL_FORMATION, true,
                RandomSource.m_216335_(1L)).isEmpty(), "幼體不掉專屬物");

        // The realm threshold is read from the auto-learn table.
        helper.m_246336_(JiaorenLootHandler.knowsAtRealm(
                        Realm.GOLDEN_CORE, Spell.CANGLAN_TORRENT)
                && !JiaorenLootHandler.knowsAtRealm(
                        Realm.GOLDEN_CORE, Spell.JIAOZHU_TEARS),
                "門檻讀自動學習表，不抄第二份");
        // The four counters share the seeds 0 to 599, so every realm and gender case sees the same
        // sequence of random sources.
        int pearlsAtGold = 0, pearlsAtNascent = 0, tridentMale = 0, tridentFemale = 0;
        for (int i = 0; i < 600; i++) {
            for (ItemStack s : JiaorenLootHandler.rollDrops(false, Realm.GOLDEN_CORE, true,
                    RandomSource.m_216335_(i)))
                if (s.m_150930_(ModItems.JIAO_PEARL.get())) pearlsAtGold++;
            for (ItemStack s : JiaorenLootHandler.rollDrops(false, Realm.NASCENT_SOUL, true,
                    RandomSource.m_216335_(i)))
                if (s.m_150930_(ModItems.JIAO_PEARL.get())) pearlsAtNascent++;
            for (ItemStack s : JiaorenLootHandler.rollDrops(false, Realm.SOUL_FORMATION, true,
                    RandomSource.m_216335_(i)))
                if (s.m_150930_(ModItems.CANGLAN_TRIDENT.get())) tridentMale++;
            for (ItemStack s : JiaorenLootHandler.rollDrops(false, Realm.SOUL_FORMATION, false,
                    RandomSource.m_216335_(i)))
                if (s.m_150930_(ModItems.CANGLAN_TRIDENT.get())) tridentFemale++;
        }
        // Over all 600 seeds a golden-core jiaoren must yield zero pearls, while nascent soul
        // needs at least one, which places the pearl threshold between those two realms.
        helper.m_246336_(pearlsAtGold == 0,
                "金丹不掉鮫珠，實得 " + pearlsAtGold);
        helper.m_246336_(pearlsAtNascent > 0,
                "元嬰以上必須掉得出鮫珠");
        helper.m_246336_(tridentMale > 0,
                "化神以上的男性必須掉得出滄瀾三叉戟");
        // A single trident from any female roll fails, and the male count above only needs one hit
        // in 600.
        helper.m_246336_(tridentFemale == 0,
                "女性永遠不掉滄瀾三叉戟，實得 " + tridentFemale);

        // The pearl must be a valid alchemy catalyst worth a nascent-soul core.
        AlchemyCatalystRules rules = AlchemyCatalystRules.INSTANCE;
        helper.m_246336_(rules.isCatalyst(new ItemStack(ModItems.JIAO_PEARL.get())),
                "鮫珠必須是合法的煉丹催化");
        // The bonuses are doubles, so equality is checked within 1e-9 rather than with ==.
        helper.m_246336_(Math.abs(rules.tierUpBonus(new ItemStack(ModItems.JIAO_PEARL.get()))
                        - AlchemyCatalystRules.tierUpBonusForRealm(Realm.NASCENT_SOUL)) < 1e-9,
                "催化加成＝元嬰妖丹等值");

        floor(helper);
        // Every entity spawned below is added here so the outer finally can discard it even when
        // an assertion throws midway.
        List<Entity> spawned = new ArrayList<>();
        try {
            JiaorenEntity jiaoren = jiaoren(helper, 3, 3, 3, true, Realm.SOUL_FORMATION);
            spawned.add(jiaoren);
            Realm realm = jiaoren.getRealm();
            // Count what the real death path hands out over 128 salted rolls.
            Map<Item, Integer> dealtOut = new HashMap<>();
            // The entity's UUID low bits seed the salt, so each run of the test draws a different
            // but reproducible set of 128 fights.
            long base = jiaoren.m_20148_().getLeastSignificantBits();
            for (int fight = 0; fight < 128; fight++) {
                // Each fight multiplies the constant by fight + 1 and XORs it into the base, so
                // fight 0 and fight 1 get distinct salts. Long overflow simply wraps.
                long salt = base ^ (3431299035975802424L * (fight + 1));
                // The raw roll passes through WorldNaturalLoot.deathDrops, so dealtOut counts what
                // a real death would hand out after that step, not the bare rollDrops list.
                for (ItemStack s : WorldNaturalLoot.deathDrops(jiaoren,
                        JiaorenLootHandler.rollDrops(false, realm, true, RandomSource
                                .m_216335_(salt ^ 0x31A09E7C5D2L)))) {
                    dealtOut.merge(s.m_41720_(), 1, Integer::sum);
                }
            }
            // With the stated 8% pearl rate, 128 rolls expect about 10 pearls, so an absent pearl
            // means the fixture failed rather than the comparison below.
            helper.m_246336_(dealtOut.containsKey(ModItems.JIAO_PEARL.get()),
                    "夾具前提：128 次取樣裡鮫珠必須出現過（8%）");

            // Keyed by item, so a later Stat for the same item replaces an earlier one.
            Map<Item, BeastLootPreview.Stat> seenInPreview =
                    new HashMap<>();
            for (BeastLootPreview.Stat s
                    : BeastLootPreview.sample(jiaoren, helper.m_177100_()))
                seenInPreview.put(s.item, s);

            helper.m_246336_(seenInPreview.containsKey(ModItems.JIAOXIAO_SILK.get()),
                    "預覽池必須含鮫綃（來自實體 loot table 的 45% 那一池）");
            helper.m_246336_(seenInPreview.containsKey(ModItems.JIAO_PEARL.get()),
                    "預覽池必須含鮫珠（來自 JiaorenLootHandler.rollDrops）");
            // Every item the death path produced must appear in the preview. Nothing here checks
            // the reverse direction.
            for (Map.Entry<Item, Integer> e : dealtOut.entrySet()) {
                BeastLootPreview.Stat stat = seenInPreview.get(e.getKey());
                helper.m_246336_(stat != null,
                        "rollDrops 擲得出來的東西必須出現在預覽池裡：" + e.getKey());
                // Handler-only items must match exactly; loot-table items may show up more often.
                boolean exclusive = e.getKey() == ModItems.JIAO_PEARL.get()
                        || e.getKey() == ModItems.CANGLAN_TRIDENT.get();
                // Pearl and trident come only from the handler, so their preview hits must equal
                // the dealt count exactly. Other items can also come from the entity loot table,
                // so the preview may count more of them.
                helper.m_246336_(exclusive
                        ? stat.hits == e.getValue()
                        : stat.hits >= e.getValue(),
                        "預覽與掉落表不同源：" + e.getKey()
                                + " 預覽 " + stat.hits + " vs 掉落表 " + e.getValue());
            }

            // A female's preview must never show the trident.
            BeastLootPreview.clearCacheForGameTest();
            // The preview cache is cleared just before this, which keeps the male's sampled result
            // from standing in for the female's.
            JiaorenEntity alxing = jiaoren(helper, 5, 3, 3, false, Realm.SOUL_FORMATION);
            spawned.add(alxing);
            for (BeastLootPreview.Stat s
                    : BeastLootPreview.sample(alxing, helper.m_177100_()))
                helper.m_246336_(s.item != ModItems.CANGLAN_TRIDENT.get(),
                        "女鮫人的掉落預覽不得出現滄瀾三叉戟");

            // Find two identities that really drop something at the current game time.
            ServerLevel level = helper.m_177100_();
            // mourned is filled by the first matching probe and overlooked by the second, and the
            // loop stops once both are set.
            UUID mourned = null, overlooked = null;
            // Game time is read once, and the probes and drops that follow are meant to happen
            // within this same tick.
            long tick0 = level.m_46467_();
            for (long n = 0; n < 8192 && overlooked == null; n++) {
                // The probe seed combines n, the current game time and the fixed constant. An
                // identity whose low bits are n is therefore one the scan saw produce a non-empty
                // soul-formation male roll.
                RandomSource probe = RandomSource.m_216335_(n ^ tick0 ^ 0x31A09E7C5D2L);
                if (!JiaorenLootHandler.rollDrops(false, Realm.SOUL_FORMATION, true, probe,
                        level.m_46472_()).isEmpty()) {
                    if (mourned == null) mourned = new UUID(0x152dL, n);
                    else overlooked = new UUID(0x152dL, n);
                }
            }
            // If 8192 probes find fewer than two dropping identities, the later assertions would
            // pass vacuously, so the test fails here instead.
            helper.m_246336_(mourned != null && overlooked != null,
                    "夾具前提：必須掃得到兩顆真的會掉東西的身分");

            JiaorenEntity jiaoren2 = jiaoren(helper, 9, 3, 3, true, Realm.SOUL_FORMATION, mourned);
            spawned.add(jiaoren2);
            // The salt depends on identity and gender, so both must actually be pinned on the
            // spawned entity for the probe result to apply.
            helper.m_246336_(jiaoren2.m_20148_().equals(mourned) && jiaoren2.isGenderMale(),
                    "夾具前提：身分與性別必須釘得住（鹽讀的就是這兩格）");

            noRebornInside: {
                List<ItemEntity> first = new ArrayList<>();
                // The first call must produce drops, otherwise the empty second call below proves
                // nothing.
                JiaorenLootHandler.onLivingDrops(new LivingDropsEvent(jiaoren2,
                        level.m_269111_().m_287172_(), first, 0, true));
                helper.m_246336_(!first.isEmpty(),
                        "夾具前提：這一隻第一次必須真的掉得出東西，否則下面那句是空泛通過");

                List<ItemEntity> second = new ArrayList<>();
                JiaorenLootHandler.onLivingDrops(new LivingDropsEvent(jiaoren2,
                        level.m_269111_().m_287172_(), second, 0, true));
                // Same entity, same tick, same game time, so the salt and the roll repeat. Only a
                // guard stamped by the first call can keep this list empty.
                helper.m_246336_(second.isEmpty(),
                        "同一隻的第二次 onLivingDrops 不得再掉一份——同一 tick 內 gameTime 不變、鹽也不變，" +
                        "沒有 COMMITTED 守衛就必然重複整份，實得 " + second.size());
            }

            // With doMobLoot off nothing drops; the rule is restored afterwards.
            JiaorenEntity jiaoren3 = jiaoren(helper, 11, 3, 3, true, Realm.SOUL_FORMATION,
                    overlooked);
            spawned.add(jiaoren3);
            // The current doMobLoot value is saved so the finally block can put back whatever the
            // world had, not a hard-coded true.
            boolean previous = level.m_46469_().m_46207_(
                    GameRules.f_46135_);
            // Restoring inside finally keeps a failed assertion from leaving mob loot disabled for
            // other tests sharing the level.
            try {
                ((GameRules.BooleanValue) level.m_46469_().m_46170_(
                        GameRules.f_46135_))
                        .m_46246_(false, level.m_7654_());
                // jiaoren3 uses the second probed identity, so no earlier onLivingDrops call has
                // touched it.
                List<ItemEntity> silent = new ArrayList<>();
                JiaorenLootHandler.onLivingDrops(new LivingDropsEvent(jiaoren3,
                        level.m_269111_().m_287172_(), silent, 0, true));
                helper.m_246336_(silent.isEmpty(),
                        "doMobLoot=false 一律不掉，實得 " + silent.size());
            } finally {
                ((GameRules.BooleanValue) level.m_46469_().m_46170_(
                        GameRules.f_46135_))
                        .m_46246_(previous, level.m_7654_());
            }

            // Once the rule is back, the same jiaoren must drop: the empty result above came
            // from the rule, not from the COMMITTED guard.
            List<ItemEntity> afterRestore = new ArrayList<>();
            // Same entity and tick as the silent call. A non-empty result shows that call was
            // blocked by the rule and did not stamp the guard.
            JiaorenLootHandler.onLivingDrops(new LivingDropsEvent(jiaoren3,
                    level.m_269111_().m_287172_(), afterRestore, 0, true));
            helper.m_246336_(!afterRestore.isEmpty(),
                    "規則設回來之後同一隻必須掉得出來（證明剛才那一次是被規則擋的，不是被 COMMITTED 擋的——" +
                    "守衛只在真的掉過之後才蓋章）");
        } finally {
            // The preview cache, the spawned entities and the fixture are cleared in this order
            // whether or not an assertion threw.
            BeastLootPreview.clearCacheForGameTest();
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        // Success is declared only after every assertion. Any failing assertion throws before this
        // point.
        helper.m_177412_();
    }

    /**
     * Spawn gating: the probability gates, the residency gate that must never load a cold chunk,
     * the depth band and the water-column check.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenSpawnGatesOrderDepthBandAndNeverLoadAColdChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();

        // Probability gates: base chance, the narrow band only a structure can rescue, and above it.
        helper.m_246336_(JiaorenAquaticRules.spawnAllowed(0.060, false),
                "擲點落在基礎機率內：不必問結構");
        // 0.235 sits above the base chance and below the upper cutoff, so only the structure flag
        // decides the outcome there.
        double twixt = 0.235;
        helper.m_246336_(!JiaorenAquaticRules.spawnAllowed(twixt, false)
                        && JiaorenAquaticRules.spawnAllowed(twixt, true),
                "擲點落在 [12%,35%) 的窄帶：只有結構救得了它");
        // At 0.90 even a structure does not allow the spawn.
        helper.m_246336_(!JiaorenAquaticRules.spawnAllowed(0.90, true),
                "窄帶<b>之上</b>連結構都救不了（R-1529 的上緣）");
        // The structure probe is worth doing only where its answer can change the result: not at
        // 0.060 (already allowed) and not at 0.90 (never allowed).
        helper.m_246336_(!JiaorenAquaticRules.structureProbeWorthwhile(0.060)
                        && JiaorenAquaticRules.structureProbeWorthwhile(twixt)
                        && !JiaorenAquaticRules.structureProbeWorthwhile(0.90),
                "結構查詢只在那條窄帶裡才值得做（1495 閘序；上緣之外查了也沒用）");

        // A non-resident position is rejected without loading its chunk.
        BlockPos cold = helper.m_177449_(new BlockPos(7, 2, 7)).m_7918_(4096, 0, 4096);
        // 4096 blocks is 256 chunks away from the test area, so the fixture assumes nothing has
        // loaded that chunk.
        helper.m_246336_(!JiaorenSpawnRules.resident(level, cold),
                "夾具前提：這個座標必須是非駐留的");
        // A fixed seed keeps this check reproducible.
        helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level,
                        MobSpawnType.NATURAL, cold, RandomSource.m_216335_(0L)),
                "非駐留一律否決");
        // Chunk coordinates are block coordinates shifted right by 4, for example 4096 becomes
        // 256. A null lookup afterwards shows the check did not load the chunk, so the residency
        // gate must come before any fluid read.
        helper.m_246336_(level.m_7726_().m_7131_(cold.m_123341_() >> 4,
                        cold.m_123343_() >> 4) == null,
                "閘序：駐留閘必須排在任何流體讀取之前（這一次不得把冷區塊載進來）");
        // A null random source must be rejected outright rather than throwing or defaulting to
        // allow.
        helper.m_246336_(!JiaorenSpawnRules.check(ModEntities.JIAOREN.get(), level,
                        MobSpawnType.NATURAL, helper.m_177449_(new BlockPos(7, 2, 7)), null),
                "沒有 random 一律拒絕（fail closed）");

        // The depth band is [seaLevel - 24, seaLevel - 1].
        floor(helper);
        pool(helper, 3, 11, 3, 11, 2, 5);
        int sea = level.m_5736_();
        // The band is inclusive at both ends. With sea level 63, y 62 and y 39 are inside, while y
        // 63 and y 38 are outside.
        helper.m_246336_(JiaorenAquaticRules.isInDepthBand(sea - 1, sea)
                        && JiaorenAquaticRules.isInDepthBand(sea - 24, sea)
                        && !JiaorenAquaticRules.isInDepthBand(sea, sea)
                        && !JiaorenAquaticRules.isInDepthBand(sea - 25, sea),
                "深度帶＝[seaLevel−24, seaLevel−1]");

        // In water means inside the depth band with water at feet and head.
        BlockPos inside = helper.m_177449_(new BlockPos(7, 3, 7));
        // The test does not fix whether this position lies in the band. It only requires the
        // water-column check to agree with the band test there.
        boolean shape = JiaorenSpawnRules.isInWaterColumn(level, inside);
        boolean band = JiaorenAquaticRules.isInDepthBand(inside.m_123342_(), sea);
        helper.m_246336_(shape == band,
                "水中判準＝深度帶 ∧ 腳頭皆水（帶內=" + band + " 判準=" + shape
                        + " y=" + inside.m_123342_() + " sea=" + sea + "）");
        // This point sits above the pool, so at least one of feet or head is not in water.
        helper.m_246336_(!JiaorenSpawnRules.isInWaterColumn(level,
                        helper.m_177449_(new BlockPos(7, 7, 7))),
                "水面上方不是水中生成點");
        // Column 1 lies outside the pool's 3 to 11 range, so there is no water there.
        helper.m_246336_(!JiaorenSpawnRules.isInWaterColumn(level,
                        helper.m_177449_(new BlockPos(1, 3, 1))),
                "池外的乾地不是水中生成點");

        // Reached only if every spawn-gate assertion above passed.
        helper.m_177412_();
    }

}
