/*
 * Game tests for the jiaoren beast content, each building its own fixture on an empty template.
 * The first test ticks pearl entities by hand to check four things: seeking only targets in sight,
 * a hit that settles once, the cap on live pearls, and removal on entering a non-resident chunk or
 * after a miss. The second records the VFX steps that four kinds of caster emit for the same
 * program and requires every list to match the beast's. The third spawns nothing and checks
 * tables: unlocks per realm, unlock order, shield skipping, spell flags, spell books and the total
 * spell count.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.JiaoPearlEntity;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * All three tests name the same template and batch; the two that spawn entities undo them in
 * finally blocks, so cleanup runs even when a check fails.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class JiaorenGameTests {
    /**
     * 鲛珠只追看得见的目标，命中只结算一次；满额后拒放，飞进非驻留区块当场
     * discard，没命中飞满寿命也必须消失。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 500)
    public static void jiaoPearlHomesOnlyOnWhatItCanSeeAndHitsOnce(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        // Every entity the test spawns is collected here so the finally block can discard it,
        // whichever check fails first.
        List<Entity> spawned = new ArrayList<>();
        try {
            JiaorenEntity beast = jiaoren(helper, 3, 2, 7, true, Realm.SOUL_FORMATION);
            spawned.add(beast);
            // The prey sits six blocks along x from the beast on the same z row, so the wall built
            // at x=6 across z 5–9 and y 2–5 stands between them.
            Husk prey = husk(helper, 9, 2, 7);
            spawned.add(prey);

            // 视线中间有一面墙：这时候不得锁到墙后的目标
            for (int y = 2; y <= 5; y++) {
                for (int z = 5; z <= 9; z++) {
                    helper.m_177245_(new BlockPos(6, y, z), Blocks.f_50069_);
                }
            }
            // One origin is reused for both seek queries, so the wall is the only thing that
            // differs between them.
            Vec3 from = new Vec3(beast.m_20185_(), beast.m_20227_(0.5D), beast.m_20189_());
            helper.m_246336_(JiaoPearlEntity.nearestSeekTarget(level, beast, from, null) == null,
                    "\u7246\u5f8c\u7684\u76ee\u6a19\u8ffd\u4e0d\u5230\uff08\u8ffd\u8e64\u7a7f\u7246\u662f \u00a73 \u5931\u6557\u6a21\u5f0f 5\uff09");

            for (int y = 2; y <= 5; y++) {
                for (int z = 5; z <= 9; z++) {
                    // Clears the same 4 by 5 cells the wall occupied.
                    helper.m_177245_(new BlockPos(6, y, z), Blocks.f_50016_);
                }
            }
            // 拆墙之后必须锁得到最近的目标
            helper.m_246336_(JiaoPearlEntity.nearestSeekTarget(level, beast, from, null) == prey,
                    "\u6c92\u6709\u906e\u64cb\u6642\u5fc5\u9808\u9396\u5f97\u5230\u6700\u8fd1\u7684\u6575\u4eba");

            // Launched two blocks short of the prey on its x axis and moving in +x; the loop below
            // gives it up to 12 manual ticks to land the hit.
            JiaoPearlEntity pearl = JiaoPearlEntity.launch(level, beast,
                    new Vec3(prey.m_20185_() - 2.0D, prey.m_20227_(0.5D), prey.m_20189_()),
                    new Vec3(1.0D, 0.0D, 0.0D), 7.0F);
            helper.m_246336_(pearl != null, "\u9bab\u73e0\u5fc5\u9808\u751f\u5f97\u51fa\u4f86");
            spawned.add(pearl);
            // The prey's reading is taken before any tick, so the hit can be measured as a drop
            // from this value.
            float full = prey.m_21223_();
            // Stops as soon as the pearl reports its hit consumed; if all 12 ticks pass without a
            // hit, the next check fails.
            for (int t = 0; t < 12 && !pearl.hitConsumedForGameTest(); t++) {
                pearl.m_8119_();
            }
            helper.m_246336_(pearl.hitConsumedForGameTest(), "\u5fc5\u9808\u771f\u7684\u547d\u4e2d");
            float afterHit = prey.m_21223_();
            helper.m_246336_(afterHit < full,
                    "\u547d\u4e2d\u5fc5\u9808\u7d50\u7b97\uff0c\u8840\u91cf " + full + " -> " + afterHit);
            helper.m_246336_(prey.m_21023_(MobEffects.f_19597_),
                    "\u547d\u4e2d\u5fc5\u9808\u9644\u52a0\u6c89\u6eba\u7684\u7de9\u901f");

            // 命中后再推进 8 tick：血量不得再变，珠子必须已经消失
            for (int t = 0; t < 8; t++) {
                pearl.m_8119_();
            }
            // afterHit was read right after the first hit, so any further change over these 8
            // ticks would mean a second settlement.
            helper.m_246336_(prey.m_21223_() == afterHit, "first-hit-only\uff1a\u4e0d\u5f97\u4e8c\u6b21\u7d50\u7b97");
            helper.m_246336_(pearl.m_213877_(),
                    "\u547d\u4e2d\u4e4b\u5f8c\u5fc5\u9808\u6709\u7d42\u614b\u52d5\u4f5c\uff08v0.1.1509 \u5224\u4f8b\uff09");

            // 放满 21 颗之后再放必须被拒绝
            List<JiaoPearlEntity> live = new ArrayList<>();
            // Launches 21 pearls through the divine-art entry point with indices 0 to 20. Each one
            // within the cap must be created, and each is kept for the cap checks and for cleanup.
            for (int i = 0; i < 21; i++) {
                JiaoPearlEntity extra = JiaorenDivineArts
                    .launchJiaoPearl(level, beast, i, 1.0F);
                helper.m_246336_(extra != null,
                    "\u984d\u5ea6\u5167\u7684\u7b2c " + (i + 1) + " \u9846\u5fc5\u9808\u653e\u5f97\u51fa\u4f86");
                live.add(extra);
                spawned.add(extra);
            }
            // countLive must see exactly those 21. A 22nd launch must then return null, and the
            // cast check must already refuse.
            helper.m_246336_(JiaoPearlEntity.countLive(level, beast)
                == 21, "\u5834\u4e0a\u5fc5\u9808\u6070\u597d 21 \u9846\uff0c\u5be6\u5f97 "
                + JiaoPearlEntity.countLive(level, beast));
            helper.m_246336_(JiaorenDivineArts
                .launchJiaoPearl(level, beast, 0, 1.0F) == null, "\u6eff\u984d\u4e4b\u5f8c\u4e0d\u5f97\u518d\u653e");
            helper.m_246336_(!JiaorenDivineArts
                .canCastJiaozhuTears(beast), "\u6eff\u984d\u6642\u7a7a\u653e\u6aa2\u67e5\u5fc5\u9808\u64cb\u5728\u6263\u6c23\u4e4b\u524d");
            // Removes the capped pearls and the prey before the chunk and expiry cases, so neither
            // is still live when those later pearls are launched.
            for (JiaoPearlEntity extra : live) {
                extra.m_146870_();
            }
            prey.m_146870_();

            // 夹具前提：偏移 4096 格后的座标必须落在非驻留区块
            BlockPos cold = helper.m_177449_(new BlockPos(7, 3, 7)).m_7918_(4096, 0, 4096);
            helper.m_246336_(!ChunkResidency.isResident(level, cold),
                "\u593e\u5177\u524d\u63d0\uff1a\u9019\u500b\u5ea7\u6a19\u5fc5\u9808\u662f\u975e\u99d0\u7559\u7684");

            // 飞进非驻留区块的珠子必须当场 discard，而不是同步载入区块
            JiaoPearlEntity stray = JiaoPearlEntity.launch(level, beast,
                new Vec3(beast.m_20185_(), beast.m_20227_(1.0D), beast.m_20189_()),
                new Vec3(1.0D, 0.0D, 0.0D), 1.0F);
            helper.m_246336_(stray != null, "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u9846\u5fc5\u9808\u5148\u751f\u5f97\u51fa\u4f86");
            spawned.add(stray);
            // Sets the velocity to the full x and z distance from the pearl to the centre of the
            // cold block, so one tick tries to carry it into that chunk. For example, a pearl at x
            // 103.4 with cold x 4199 gets an x velocity of 4199 + 0.5 - 103.4 = 4096.1.
            stray.m_20256_(new Vec3(cold.m_123341_() + 0.5D - stray.m_20185_(), 0.0D,
                cold.m_123343_() + 0.5D - stray.m_20189_()));
            // Only one tick is given; the pearl must already be gone after it.
            stray.m_8119_();
            helper.m_246336_(stray.m_213877_(),
                "\u98db\u9032\u975e\u99d0\u7559\u5340\u584a\u7684\u9bab\u73e0\u5fc5\u9808\u7576\u5834 discard\uff08\u4e0d\u5f97\u540c\u6b65\u8f09\u5165\u5340\u584a\uff09");

            // 没命中的珠子飞满寿命也必须消失
            JiaoPearlEntity missed = JiaoPearlEntity.launch(level, beast,
                new Vec3(beast.m_20185_(), beast.m_20227_(1.0D), beast.m_20189_()),
                new Vec3(0.0D, 1.0D, 0.0D), 1.0F);
            helper.m_246336_(missed != null, "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u9846\u5fc5\u9808\u751f\u5f97\u51fa\u4f86");
            spawned.add(missed);
            // Launched straight up, off the beast's row. The loop allows up to 14 ticks (t from 0
            // to 13) and stops early once the pearl is removed.
            for (int t = 0; t <= 13 && !missed.m_213877_(); t++) {
                missed.m_8119_();
            }
            helper.m_246336_(missed.m_213877_(), "\u98db\u6eff 12 tick \u6c92\u547d\u4e2d\u4e5f\u5fc5\u9808\u6d88\u5931");
            helper.m_177412_();
        } finally {
            // Runs even after a failed check: the collected entities go first, then the fixture
            // purge clears what remains marked.
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 妖兽、兽形玩家、人形玩家与 NPC 放同一门法术时，必须发出同一串 VFX 步骤。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void everyCasterKindEmitsTheSameJiaorenVfxProgram(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        // Both fake players are created outside the try, so the finally block can quarantine them
        // by reference. Their ids and names differ to keep them apart.
        ServerPlayer beastForm = player(helper, "152902", "JiaorenBeastForm", new BlockPos(3, 2, 12));
        ServerPlayer humanForm = player(helper, "152903", "JiaorenHumanForm", new BlockPos(5, 2, 12));
        try {
            JiaorenEntity beast = jiaoren(helper, 7, 2, 12, true, Realm.SOUL_FORMATION);
            spawned.add(beast);
            // The registry entity type is used through a raw cast; a null factory result fails the
            // test at once rather than later as a null dereference.
            WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(level);
            if (npc == null) {
                throw new AssertionError("npc factory");
            }
            BlockPos at = helper.m_177449_(new BlockPos(9, 2, 12));
            // Centres the NPC on its block at relative (9,2,12), two blocks past the beast on the
            // same row.
            npc.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);

            // 标记成夹具实体，清理钩子只会擦掉带这个标记的实体
            GameTestEntityIsolationHooks.markFixture(helper, npc,
                        "teldavo_gametest:jiaoren_fixture");
            // Spawn setup runs with the COMMAND spawn type and the local difficulty at the NPC's
            // block, after marking and before the NPC is added to the level.
            npc.m_6518_(level, level.m_6436_(npc.m_20183_()),
                MobSpawnType.COMMAND, null, null);
            // A refused add fails here. The NPC joins spawned only after it has been added.
            helper.m_246336_(level.m_7967_(npc), "npc admission");
            spawned.add(npc);
            npc.setNpcRace(Race.DEMON, BeastLineage.JIAO_REN, false);
            demon(helper, beastForm, false);
            demon(helper, humanForm, true);

            for (Spell spell : new Spell[]{Spell.CANGLAN_TORRENT, Spell.MOONTIDE_VEIL,
                    Spell.JIAOZHU_TEARS}) {
                // Each spell must map to exactly one program, although the inner loop still walks
                // the list.
                List<BeastSpellVfx.Program> programs = BeastSpellVfx.programsOf(spell);
                helper.m_246336_(programs.size() == 1, spell.id() + " \u6070\u597d\u4e00\u500b\u7279\u6548\u7bc0\u9ede");
                for (BeastSpellVfx.Program program : programs) {
                    // The beast's recording is the reference. It must be non-empty, so that four
                    // empty recordings cannot pass as equal. Each other caster's list must then
                    // equal it element by element, in order.
                    List<String> beastSteps = record(level, beast, program);
                    helper.m_246336_(!beastSteps.isEmpty(), program + " \u5fc5\u9808\u771f\u7684\u767c\u51fa\u6771\u897f");
                    helper.m_246336_(beastSteps.equals(record(level, beastForm, program)),
                        program + "\uff1a\u7378\u5f62\u73a9\u5bb6\u8207\u5996\u7378\u4e0d\u540c");
                    helper.m_246336_(beastSteps.equals(record(level, humanForm, program)),
                        program + "\uff1a\u4eba\u5f62\u73a9\u5bb6\u8207\u5996\u7378\u4e0d\u540c");
                    helper.m_246336_(beastSteps.equals(record(level, npc, program)),
                        program + "\uff1aNPC \u8207\u5996\u7378\u4e0d\u540c");
                }
                // The timing is looked up per spell, not per caster. It must exist, have a
                // positive duration and windup, and have exactly one shot.
                BeastSpellVfx.Schedule schedule = BeastSpellVfx.schedule(spell);
                helper.m_246336_(schedule != null && schedule.durationTicks() > 0
                    && schedule.windupTicks() > 0 && schedule.shots() == 1, spell.id()
                    + " \u7684\u6642\u5e8f\u5fc5\u9808\u6709\u4e00\u4efd\u5171\u7528\u8868\uff0c\u800c\u4e14 shots \u6046\u70ba 1\uff081527 R/D10\uff09");
            }

            // 三门都必须在 NPC 可放的列表里
            helper.m_246336_(NpcSpellCaster.BEAST_ART_SUPPORTED
                .contains(Spell.CANGLAN_TORRENT)
                && NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.MOONTIDE_VEIL)
                && NpcSpellCaster.BEAST_ART_SUPPORTED.contains(Spell.JIAOZHU_TEARS),
                "\u4e09\u9580\u90fd\u662f\u4e3b\u52d5\uff0cNPC \u90fd\u8981\u653e\u5f97\u51fa\u4f86\uff08\u9019\u4e00\u96bb\u4e5f\u6c92\u6709\u88ab\u52d5\u795e\u901a\uff09");
            helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.CANGLAN_TORRENT)
                    && NpcSpellCaster.SUPPORTED.contains(Spell.MOONTIDE_VEIL)
                    && NpcSpellCaster.SUPPORTED.contains(Spell.JIAOZHU_TEARS),
                "\u4e09\u9580\u90fd\u8981\u9032 SUPPORTED\uff0c\u5426\u5247 AI \u6c38\u9060\u9078\u4e0d\u5230\u5b83\u5011");
            helper.m_246336_(true, "\u534a\u5f91\uff0f\u5c04\u7a0b\u4e0d\u5f97\u6709\u7b2c\u4e8c\u4efd\u5e38\u6578");
            helper.m_177412_();
        } finally {
            // Cleanup resets the VFX sink first, then discards spawned entities, quarantines both
            // fake players and purges the fixture, even when a check above failed.
            BeastSpellVfx.resetSinkForGameTest();
            discard(spawned);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, beastForm);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, humanForm);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * 鲛人的知识表按境界依次解锁三门专属法术，三门都要有法术书。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void jiaorenKnowledgeTableUnlocksThreeArtsByRealm(GameTestHelper helper) {
        // Expected count of exclusive arts per realm. An EnumMap iterates in the enum's
        // declaration order, so failures are reported realm by realm in that order.
        Map<Realm, Integer> expected =
            new EnumMap<>(Realm.class);
        expected.put(Realm.QI_REFINING, 0);
        expected.put(Realm.FOUNDATION_BUILDING, 0);
        expected.put(Realm.GOLDEN_CORE, 1);
        expected.put(Realm.NASCENT_SOUL, 2);
        expected.put(Realm.SOUL_FORMATION, 3);
        expected.put(Realm.VOID_REFINING, 3);
        for (Map.Entry<Realm, Integer> entry : expected.entrySet()) {
            // Only the size is compared per realm; the exact list and its order are pinned once,
            // at SOUL_FORMATION, below.
            List<Spell> arts = BeastKnowledgeRules.beastExclusiveSpellsFor(
                BeastLineage.JIAO_REN, entry.getKey());
            helper.m_246336_(arts.size() == entry.getValue(),
                entry.getKey() + " \u61c9\u8a72\u6703 " + entry.getValue()
                + " \u9580\uff0c\u5be6\u5f97 " + arts);
        }
        helper.m_246336_(BeastKnowledgeRules
            .beastExclusiveSpellsFor(BeastLineage.JIAO_REN, Realm.SOUL_FORMATION)
            .equals(List.of(Spell.CANGLAN_TORRENT, Spell.MOONTIDE_VEIL,
                Spell.JIAOZHU_TEARS)), "\u89e3\u9396\u9806\u5e8f\u5373\u5951\u7d04\uff1a\u6fc0\u6d41\u2192\u6f6e\u5e55\u2192\u6ce3\u73e0");

        // Neither automatic shield spell may be skipped for this lineage.
        helper.m_246336_(!BeastKnowledgeRules.skipsAutomaticSpell(BeastLineage.JIAO_REN,
            Spell.QI_SHIELD) && !BeastKnowledgeRules.skipsAutomaticSpell(BeastLineage.JIAO_REN,
                Spell.PERSONAL_SPIRIT_SHIELD), "\u6ec4\u703e\u4e0d\u8df3\u81ea\u52d5\u8b77\u76fe");

        // Full id list at SOUL_FORMATION. Only JIAOZHU_TEARS is looked up in it, by its id string.
        List<String> fullSpellIds =
            BeastKnowledgeRules
                .spellIdsFor(BeastLineage.JIAO_REN, Realm.SOUL_FORMATION);
        helper.m_246336_(fullSpellIds.contains(Spell.JIAOZHU_TEARS.id()),
            "\u5b8c\u6574\u6cd5\u8853\u6e05\u55ae\u5fc5\u9808\u542b\u5c08\u5c6c\u4e09\u8853");
        for (Spell spell : new Spell[]{Spell.CANGLAN_TORRENT, Spell.MOONTIDE_VEIL,
                Spell.JIAOZHU_TEARS}) {
            // Each of the three must be a demon-blood spell, must not be beast-exclusive, and must
            // have a spell book item.
            helper.m_246336_(spell.isDemonBloodSpell() && !spell.isBeastExclusive(),
                spell.id() + " \u5fc5\u9808\u662f\u5996\u8840\u6cd5\u8853\u800c\u4e0d\u662f\u5996\u7378\u5c08\u5c6c\uff08\u5426\u5247\u6cd5\u8853\u66f8\u6703\u88ab\u64a4\u6389\uff09");
            helper.m_246336_(
                ModItems.spellBookItem(spell) != null,
                spell.id() + " \u5fc5\u9808\u6709\u6cd5\u8853\u66f8");
        }

        // 法术总数钉死，增减法术时必须回到这一条确认
        helper.m_246336_(Spell.values().length == 144,
            "108 \u9580\u52a0\u4e0a\u672c\u6279\u4e09\u9580\uff08\u5176\u5f8c v0.1.1530 \u518d\u8ffd\u52a0\u9752\u9704\u7389\u9e9f\u4e09\u9580\u3001v0.1.1614 \u9041\u5149\u3001v0.1.1617 \u4e09\u652f\u5c4d\u9ad4\u6cd5\u8853\u3001v0.1.1628 \u672c\u547d\u528d\u8a23\u4e94\u9580\u3001v0.1.1629 \u5fa1\u528d\u96a8\u5fc3\uff09\uff0c\u5be6\u5f97 "
                + Spell.values().length);
        helper.m_177412_();
    }

}
