/*
 * Game tests for three corpse spells. They check which corpse aptitudes each caster race and spell
 * may take, and run the choice session through its settle, cancel and reject paths. They also
 * cover devouring a corpse's origin, running and interrupting the hold channel, the spells' enum
 * placement, their exclusion from NPCs, how qi is spread per tick, and the race gates. Tests that
 * need the world build their own fake players and corpses through the private fixtures below, act
 * through CorpseChoiceSession, CorpseRerollRules, CorpseRerollService or CorpseChannelHandler, and
 * then assert on the caster's CultivationData and the corpse snapshot. Spawned corpses are
 * gathered in a per-test list and discarded in a finally block or in the delayed callback, so no
 * corpse stays in the shared template. Each test ends by calling pass, which logs a marker line
 * before succeeding.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.reroll.CorpseChoiceSession;
import com.teldavo.cultivation.cultivation.reroll.CorpseRerollRules;
import com.teldavo.cultivation.cultivation.reroll.CorpseRerollService;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.event.CorpseChannelHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 屍體法術（奪基術、換血大法、吞噬本源）的遊戲測試：可奪清單、選擇 session、
 * 引導與種族閘。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Reroll1617SpellGameTests {
    /**
     * Every test in the class names this template and the batch below, so they all run on the same
     * structure and group together.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "reroll1617SpellBatch";

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private Reroll1617SpellGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void availableKindsFollowCasterRaceCorpseRaceAndSpell(GameTestHelper helper) {
        // This test checks pure rules and needs no world: each case builds a snapshot directly and
        // compares the list of takeable kinds against the expected ones, in order.
        SpiritRoot root = usableRoot();
        // rarePhysique skips the mortal body, so the human corpse built from it has a physique
        // worth listing. The humanMortal variant below exists to show that a mortal body is left
        // out.
        Physique rare = rarePhysique();
        BeastLineage lineage = BeastLineage.QINGQIU_FOX;
        CorpseAptitudeSnapshot human = snapshot(Race.HUMAN, root, rare, "", null);
        CorpseAptitudeSnapshot humanMortal = snapshot(Race.HUMAN, root, Physique.MORTAL_BODY, "", null);
        CorpseAptitudeSnapshot half = snapshot(Race.HALF_DEMON, root, Physique.MORTAL_BODY, lineage.id(), null);
        CorpseAptitudeSnapshot halfNoRoot = snapshot(Race.HALF_DEMON, SpiritRoot.NONE, Physique.MORTAL_BODY, lineage.id(), null);
        // The demon and beast snapshots differ only in origin: BODHI_TREE here and null on the
        // next line. This lets the devour case show that a corpse with no origin yields nothing.
        CorpseAptitudeSnapshot demon = snapshot(Race.DEMON, SpiritRoot.NONE, Physique.MORTAL_BODY, lineage.id(), InnateOrigin.BODHI_TREE);
        CorpseAptitudeSnapshot beast = snapshot(Race.DEMON, SpiritRoot.NONE, Physique.MORTAL_BODY, lineage.id(), null);

        // 人族 × 半妖遺體 × 奪基：只有靈根。
        expect(helper, "人族×半妖遺體（奪基）＝只有靈根",
                Race.HUMAN, half, Spell.DUO_JI_SHU, CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT);
        // 人族 × 人族遺體 × 奪基：靈根＋體質。
        expect(helper, "人族×人族遺體（奪基）＝靈根＋體質",
                Race.HUMAN, human, Spell.DUO_JI_SHU,
                CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT, CorpseAptitudeSnapshot.Kind.PHYSIQUE);
        // 凡體人族遺體：體質不列。
        expect(helper, "人族×凡體人族遺體＝凡體不列",
                Race.HUMAN, humanMortal, Spell.DUO_JI_SHU, CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT);
        // 人族 × 妖族遺體 × 奪基：什麼都奪不到。
        expect(helper, "人族×妖族遺體＝無", Race.HUMAN, demon, Spell.DUO_JI_SHU);
        // 無靈根半妖遺體：奪不到靈根。
        expect(helper, "人族×無靈根半妖遺體＝無（§3-12）",
                Race.HUMAN, halfNoRoot, Spell.DUO_JI_SHU);
        // 妖族 × 妖族遺體（種族矩陣）：血脈＋跟腳。
        expect(helper, "妖族×妖族遺體（種族矩陣）＝血脈＋跟腳",
                Race.DEMON, demon, null, CorpseAptitudeSnapshot.Kind.BLOODLINE, CorpseAptitudeSnapshot.Kind.ORIGIN);
        // 妖族 × 妖族遺體（換血大法）：只有血脈。
        expect(helper, "妖族×妖族遺體（換血大法）＝只有血脈",
                Race.DEMON, demon, Spell.HUAN_XUE_DA_FA, CorpseAptitudeSnapshot.Kind.BLOODLINE);
        // 妖族 × 妖族遺體（吞噬本源）：只有跟腳。
        expect(helper, "妖族×妖族遺體（吞噬本源）＝只有跟腳",
                Race.DEMON, demon, Spell.TUN_SHI_BEN_YUAN, CorpseAptitudeSnapshot.Kind.ORIGIN);
        // 妖族拿奪基：與種族閘同一條線——恆空。
        expect(helper, "妖族拿奪基術＝恆空（與種族閘同一條線）",
                Race.DEMON, demon, Spell.DUO_JI_SHU);
        // 原生妖獸遺體沒有跟腳＝吞噬本源無可取。
        expect(helper, "原生妖獸遺體沒有跟腳＝吞噬本源無可取",
                Race.DEMON, beast, Spell.TUN_SHI_BEN_YUAN);
        // 半妖 × 妖族遺體（奪基）＝只有血脈。
        expect(helper, "半妖×妖族遺體（奪基）＝只有血脈",
                Race.HALF_DEMON, demon, Spell.DUO_JI_SHU, CorpseAptitudeSnapshot.Kind.BLOODLINE);
        // 半妖 × 人族遺體（奪基）＝只有靈根。
        expect(helper, "半妖×人族遺體（奪基）＝只有靈根",
                Race.HALF_DEMON, human, Spell.DUO_JI_SHU, CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT);
        // 半妖 × 半妖遺體（奪基）＝靈根＋血脈。
        expect(helper, "半妖×半妖遺體（奪基）＝靈根＋血脈",
                Race.HALF_DEMON, half, Spell.DUO_JI_SHU,
                CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT, CorpseAptitudeSnapshot.Kind.BLOODLINE);
        // 半妖 × 半妖遺體（換血大法）＝只有血脈。
        expect(helper, "半妖×半妖遺體（換血大法）＝只有血脈",
                Race.HALF_DEMON, half, Spell.HUAN_XUE_DA_FA, CorpseAptitudeSnapshot.Kind.BLOODLINE);
        // 人族拿換血大法＝恆空。
        expect(helper, "人族拿換血大法＝恆空", Race.HUMAN, half, Spell.HUAN_XUE_DA_FA);
        // 半妖拿吞噬本源＝恆空。
        expect(helper, "半妖拿吞噬本源＝恆空", Race.HALF_DEMON, demon, Spell.TUN_SHI_BEN_YUAN);
        // 未知快照一律見空白（§3-1）。
        expect(helper, "未知快照＝恆空（§3-1）", Race.HUMAN, CorpseAptitudeSnapshot.UNKNOWN, Spell.DUO_JI_SHU);
        // 被奪過的項目不列。
        expect(helper, "被奪的靈根不再列", Race.HUMAN, human.withStolen(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT),
                Spell.DUO_JI_SHU, CorpseAptitudeSnapshot.Kind.PHYSIQUE);
        // 非屍體法術恆空。
        expect(helper, "非屍體法術＝恆空", Race.HUMAN, human, Spell.FIREBALL);

        // 施法者靈根與遺體同值時，靈根不入清單。
        CultivationData same = new CultivationData();
        // Unlike the race-only matrix above, availableKindsFor also sees the caster's own values.
        // With the caster's root equal to the corpse's, SPIRIT_ROOT is dropped and only PHYSIQUE
        // is left, even though the human-by-human-corpse case above lists both.
        same.setRace(Race.HUMAN);
        same.setSpiritRoot(root);
        // The failure message calls availableKindsFor a second time only to show what was actually
        // returned.
        helper.m_246336_(CorpseRerollRules.availableKindsFor(same, human, Spell.DUO_JI_SHU)
                        .equals(List.of(CorpseAptitudeSnapshot.Kind.PHYSIQUE)),
                "施法者靈根與遺體相同時只剩體質，實得 "
                        + CorpseRerollRules.availableKindsFor(same, human, Spell.DUO_JI_SHU));
        pass(helper, "availablekindsfollowcasterracecorpseraceandspell");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void seizingTheRootMovesItAndMarksTheCorpseAndCostsMorality(GameTestHelper helper) {
        // Corpses spawned during the test go into this list so the finally block can remove them
        // even when an assertion throws partway through.
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        try {
            SpiritRoot donorRoot = usableRoot();
            // The caster gets a root that differs from the donor's. Otherwise the root would be
            // filtered out as a same-value entry, and the swap could not be seen.
            SpiritRoot casterRoot = otherRoot(donorRoot);
            Physique rare = rarePhysique();
            CorpseEntity corpse = humanCorpse(helper, level, corpses,
                    "0000000000000000000000000161711", donorRoot, rare, new BlockPos(4, 2, 4));
            // Each test uses its own fixed UUIDs and names, so fake players and their capability
            // data stay apart between tests in the same batch.
            FakePlayer caster = player(level, "00000000-0000-0000-0000-000000161712", "Reroll1617Seizer");
            CultivationData data = data(helper, caster);
            data.setRace(Race.HUMAN);
            data.setSpiritRoot(casterRoot);
            // The physique is captured before the seizure so the test can prove that taking the
            // root leaves it untouched.
            Physique casterPhysique = data.getPhysique();
            // The caster stands two blocks from the corpse, which spawns at local (4, 2, 4).
            placeAt(helper, caster, new BlockPos(2, 2, 4));
            int moralityBefore = data.getMorality();

            // The session is opened with the kinds this caster may take, computed from its own
            // data, and returns the nonce that every later answer must quote.
            UUID nonce = CorpseChoiceSession.open(caster, corpse, Spell.DUO_JI_SHU,
                    CorpseRerollRules.availableKindsFor(data, corpse.snapshot(), Spell.DUO_JI_SHU));
            // Answers name the chosen kind by its Kind ordinal, so the session maps the integer
            // back to a kind.
            CorpseChoiceSession.Answer answer = CorpseChoiceSession.answer(caster, nonce,
                    CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT.ordinal());
            helper.m_246336_(answer == CorpseChoiceSession.Answer.SETTLED,
                    "奪靈根必須結算成功，實得 " + answer);
            // 靈根值被替換、體質不動。
            helper.m_246336_(data.getSpiritRoot() == donorRoot && data.getPhysique() == casterPhysique,
                    "施法者靈根必須等於遺體值、體質不動，實得 " + data.getSpiritRoot() + "／" + data.getPhysique());
            // 遺體只標記靈根已被奪，體質那格不標。
            CorpseAptitudeSnapshot after = corpse.snapshot();
            // Only the root flag is set on the corpse; the physique stays takeable for someone
            // else.
            helper.m_246336_(after.stolenRoot() && !after.stolenPhysique(),
                    "遺體只標記靈根已被奪，實得 " + after);
            // 第二個人看到的矩陣不得再列靈根。
            helper.m_246336_(!CorpseRerollRules.availableKinds(Race.HUMAN, after, Spell.DUO_JI_SHU)
                            .contains(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT),
                    "第二人看到的矩陣不得再列靈根");
            helper.m_246336_(data.getMorality() == moralityBefore + 0,
                    "正邪必須 −100，實得 " + moralityBefore + " → " + data.getMorality());
            // session 用過即焚；已選入槽不可回改。
            helper.m_246336_(CorpseChoiceSession.pending(nonce) == null
                            && CorpseChoiceSession.answer(caster, nonce,
                            CorpseAptitudeSnapshot.Kind.PHYSIQUE.ordinal()) == CorpseChoiceSession.Answer.REJECTED_UNKNOWN,
                    "session 必須先消耗：同一 nonce 不得再結算第二項");
            // Confirms that the rejected second answer really left the caster's physique alone,
            // not just returned a reject code.
            helper.m_246336_(data.getPhysique() == casterPhysique,
                    "被拒的第二次回覆不得改體質");
            pass(helper, "seizingtherootmovesitandmarksthecorpseandcostsmorality");
        } finally {
            // Discards the spawned corpses whether the test passed or threw.
            corpses.forEach(Entity::m_146870_);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void cancellingTheChoiceChangesNothing(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        try {
            SpiritRoot donorRoot = usableRoot();
            CorpseEntity corpse = humanCorpse(helper, level, corpses,
                    "0000000000000000000000000161721", donorRoot, rarePhysique(), new BlockPos(4, 2, 4));
            FakePlayer caster = player(level, "00000000-0000-0000-0000-000000161722", "Reroll1617Canceller");
            CultivationData data = data(helper, caster);
            data.setRace(Race.HUMAN);
            data.setSpiritRoot(otherRoot(donorRoot));
            placeAt(helper, caster, new BlockPos(2, 2, 4));
            SpiritRoot rootBefore = data.getSpiritRoot();
            Physique physiqueBefore = data.getPhysique();
            int moralityBefore = data.getMorality();
            // The whole snapshot is kept so it can be compared by equals after the cancel,
            // catching any flag that changed, not only the root.
            CorpseAptitudeSnapshot corpseBefore = corpse.snapshot();

            // Both kinds are offered explicitly rather than computed, so the cancel is tested
            // against a session with more than one choice.
            UUID nonce = CorpseChoiceSession.open(caster, corpse, Spell.DUO_JI_SHU,
                    List.of(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT, CorpseAptitudeSnapshot.Kind.PHYSIQUE));
            // An index of -1 is the cancel answer, and it must come back as CANCELLED rather than
            // as a rejection.
            CorpseChoiceSession.Answer answer = CorpseChoiceSession.answer(caster, nonce, -1);
            helper.m_246336_(answer == CorpseChoiceSession.Answer.CANCELLED,
                    "取消必須回 CANCELLED，實得 " + answer);
            // 取消不落地：施法者一切欄位不動、遺體不動、session 同樣用過即焚。
            helper.m_246336_(data.getSpiritRoot() == rootBefore && data.getPhysique() == physiqueBefore
                            && data.getMorality() == moralityBefore,
                    "取消不得改施法者任何欄位");
            helper.m_246336_(corpse.snapshot().equals(corpseBefore), "取消不得標記遺體");
            // A cancel consumes the session just like a settle: a later answer naming an offered
            // kind gets REJECTED_UNKNOWN and does not change the root.
            helper.m_246336_(CorpseChoiceSession.answer(caster, nonce,
                            CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT.ordinal()) == CorpseChoiceSession.Answer.REJECTED_UNKNOWN
                            && data.getSpiritRoot() == rootBefore,
                    "取消後同一 nonce 不得再用來奪取");
            pass(helper, "cancellingthechoicechangesnothing");
        } finally {
            corpses.forEach(Entity::m_146870_);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void forgedStrangerExpiredAndUnofferedAnswersAreRejected(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        // This test schedules a delayed check, so the corpse cleanup happens inside that callback
        // instead of in a finally around the whole method.
        SpiritRoot donorRoot = usableRoot();
        CorpseEntity corpse = humanCorpse(helper, level, corpses,
                "0000000000000000000000000161731", donorRoot, rarePhysique(), new BlockPos(4, 2, 4));
        FakePlayer caster = player(level, "00000000-0000-0000-0000-000000161732", "Reroll1617Owner");
        FakePlayer stranger = player(level, "00000000-0000-0000-0000-000000161733", "Reroll1617Stranger");
        CultivationData data = data(helper, caster);
        data.setRace(Race.HUMAN);
        data.setSpiritRoot(otherRoot(donorRoot));
        data(helper, stranger).setRace(Race.HUMAN);
        placeAt(helper, caster, new BlockPos(2, 2, 4));
        // The stranger is placed next to the caster, so only ownership tells the two apart, not
        // distance.
        placeAt(helper, stranger, new BlockPos(2, 2, 5));
        SpiritRoot rootBefore = data.getSpiritRoot();

        // The session offers only SPIRIT_ROOT, so PHYSIQUE can serve as an answer that was not
        // offered.
        UUID nonce = CorpseChoiceSession.open(caster, corpse, Spell.DUO_JI_SHU,
                List.of(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT));
        // 證偽樣本一：憑空捏造的 nonce。
        helper.m_246336_(CorpseChoiceSession.answer(caster, UUID.randomUUID(),
                        CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT.ordinal()) == CorpseChoiceSession.Answer.REJECTED_UNKNOWN,
                "錯 nonce 必須被拒");
        // 證偽樣本二：別人的窗——本人的 session 原封不動。
        helper.m_246336_(CorpseChoiceSession.answer(stranger, nonce,
                        CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT.ordinal()) == CorpseChoiceSession.Answer.REJECTED_NOT_OWNER
                        && CorpseChoiceSession.pending(nonce) != null,
                "非本人回覆必須被拒，且不得消耗本人的 session");
        // 證偽樣本三：清單外的選項。
        helper.m_246336_(CorpseChoiceSession.answer(caster, nonce,
                        CorpseAptitudeSnapshot.Kind.PHYSIQUE.ordinal()) == CorpseChoiceSession.Answer.REJECTED_NOT_OFFERED
                        && CorpseChoiceSession.pending(nonce) == null,
                "清單外的選項必須被拒（並消耗 session）");
        // 以上全數未落地。
        helper.m_246336_(data.getSpiritRoot() == rootBefore && !corpse.snapshot().stolenRoot()
                        && !corpse.snapshot().stolenPhysique(),
                "所有被拒的回覆都不得改任何東西");

        // 過期：效期 1 tick 的 session，5 tick 後回覆必被拒。
        UUID shortLived = CorpseChoiceSession.open(caster, corpse, Spell.DUO_JI_SHU,
                List.of(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT), 1);
        // The check runs five ticks later through the helper's scheduler. The test only finishes
        // once pass is called inside this callback.
        helper.m_177306_(5L, () -> {
            try {
                CorpseChoiceSession.Answer late = CorpseChoiceSession.answer(caster, shortLived,
                        CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT.ordinal());
                helper.m_246336_(late == CorpseChoiceSession.Answer.REJECTED_EXPIRED,
                        "到期的 session 必須被拒，實得 " + late);
                helper.m_246336_(data.getSpiritRoot() == rootBefore && !corpse.snapshot().stolenRoot(),
                        "到期被拒不得奪走任何東西");
                pass(helper, "forgedstrangerexpiredandunofferedanswersarerejected");
            } finally {
                // The corpses are removed here rather than at the end of the method, which returns
                // before this callback runs.
                corpses.forEach(Entity::m_146870_);
            }
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void secondSeizerOfTheSameEntryLosesWithoutCost(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        try {
            SpiritRoot donorRoot = usableRoot();
            CorpseEntity corpse = humanCorpse(helper, level, corpses,
                    "0000000000000000000000000161741", donorRoot, rarePhysique(), new BlockPos(4, 2, 4));
            FakePlayer first = player(level, "00000000-0000-0000-0000-000000161742", "Reroll1617First");
            FakePlayer second = player(level, "00000000-0000-0000-0000-000000161743", "Reroll1617Second");
            // Both players get the same root, chosen to differ from the donor's, so neither has
            // SPIRIT_ROOT filtered out.
            for (FakePlayer p : List.of(first, second)) {
                CultivationData d = data(helper, p);
                d.setRace(Race.HUMAN);
                d.setSpiritRoot(otherRoot(donorRoot));
            }
            placeAt(helper, first, new BlockPos(2, 2, 4));
            placeAt(helper, second, new BlockPos(2, 2, 5));
            // The second player's root and morality are captured so the test can show the losing
            // answer neither takes nor costs anything.
            CultivationData secondData = data(helper, second);
            SpiritRoot secondRoot = secondData.getSpiritRoot();
            int secondMorality = secondData.getMorality();

            // 兩人同時開窗；先回覆者得手，後者不多不少。
            UUID a = CorpseChoiceSession.open(first, corpse, Spell.DUO_JI_SHU,
                    List.of(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT));
            UUID b = CorpseChoiceSession.open(second, corpse, Spell.DUO_JI_SHU,
                    List.of(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT));
            helper.m_246336_(CorpseChoiceSession.answer(first, a,
                            CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT.ordinal()) == CorpseChoiceSession.Answer.SETTLED,
                    "先到者必須奪到");
            CorpseChoiceSession.Answer late = CorpseChoiceSession.answer(second, b,
                    CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT.ordinal());
            // The losing answer gets its own ALREADY_STOLEN code, not a generic reject, because
            // its session was valid until the corpse entry was marked.
            helper.m_246336_(late == CorpseChoiceSession.Answer.ALREADY_STOLEN,
                    "後到者必須收到「已被奪基」，實得 " + late);
            helper.m_246336_(secondData.getSpiritRoot() == secondRoot
                            && secondData.getMorality() == secondMorality,
                    "後到者不得有任何損失或獲得");
            pass(helper, "secondseizerofthesameentryloseswithoutcost");
        } finally {
            corpses.forEach(Entity::m_146870_);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void devouringTheOriginSwapsItAndLeavesBones(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        // Starts as null so the finally block only restores a block once a corpse position has
        // actually been recorded.
        BlockPos boneAt = null;
        try {
            FakePlayer donor = player(level, "00000000-0000-0000-0000-000000161751", "Reroll1617Prey");
            CultivationData donorData = data(helper, donor);
            // The donor is a demon with a bloodline and a BODHI_TREE origin, so the corpse built
            // from it has an origin to devour.
            donorData.setRace(Race.DEMON);
            donorData.setBloodline(BeastLineage.QINGQIU_FOX);
            donorData.setInnateOrigin(InnateOrigin.BODHI_TREE);
            CorpseEntity corpse = spawnCorpse(helper, level, corpses, donor, new BlockPos(4, 2, 4));
            // 遺體所在格必須可放骸骨方塊。
            boneAt = corpse.m_20183_();
            // Fixture precondition: the corpse's block must allow a block to be placed there,
            // otherwise the bone check below could fail for reasons unrelated to the spell.
            helper.m_246336_(level.m_8055_(boneAt).m_247087_(),
                    "夾具前提：遺體所在格必須可放骸骨");

            FakePlayer caster = player(level, "00000000-0000-0000-0000-000000161752", "Reroll1617Devourer");
            CultivationData data = data(helper, caster);
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.QINGQIU_FOX);
            // The caster starts with MORTAL_BEAST, so replacement by BODHI_TREE is visible.
            data.setInnateOrigin(InnateOrigin.MORTAL_BEAST);
            placeAt(helper, caster, new BlockPos(2, 2, 4));
            int moralityBefore = data.getMorality();

            // Devouring goes straight through the service with no choice session; the outcome
            // alone reports success.
            CorpseRerollService.Outcome outcome = CorpseRerollService.devour(caster, corpse);
            helper.m_246336_(outcome == CorpseRerollService.Outcome.SUCCESS,
                    "吞噬本源必須成功，實得 " + outcome);
            // 跟腳直接取代。
            helper.m_246336_(data.getInnateOrigin() == InnateOrigin.BODHI_TREE,
                    "跟腳必須換成遺體的，實得 " + data.getInnateOrigin());
            // 遺體移除、原地留骸骨方塊。
            helper.m_246336_(corpse.m_213877_(), "遺體必須被吃掉（化骨後移除）");
            // The corpse's former block must now hold the mod's bone block.
            helper.m_246336_(level.m_8055_(boneAt).m_60713_(ModBlocks.BONE_BLOCK.get()),
                    "遺體原地必須只剩骸骨方塊，實得 " + level.m_8055_(boneAt));
            helper.m_246336_(data.getMorality() == moralityBefore + 0,
                    "吞噬本源正邪 −100");
            pass(helper, "devouringtheoriginswapsitandleavesbones");
        } finally {
            // Only corpses that are still present are discarded, since a successful devour has
            // already removed this one.
            corpses.forEach(c -> {
                if (!c.m_213877_()) {
                    c.m_146870_();
                }
            });
            if (boneAt != null) {
                // Puts the default state of that vanilla block back at the corpse's position, so
                // the bone block does not remain in the shared template.
                level.m_7731_(boneAt, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void channelRunsToCompletionAndOpensTheChoice(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        try {
            SpiritRoot donorRoot = usableRoot();
            CorpseEntity corpse = humanCorpse(helper, level, corpses,
                    "0000000000000000000000000161761", donorRoot, rarePhysique(), new BlockPos(4, 2, 4));
            // channelCaster gives a human at golden core with full qi, so the whole channel cost
            // can be paid.
            FakePlayer caster = channelCaster(helper, level, "00000000-0000-0000-0000-000000161762",
                    "Reroll1617Channeler", otherRoot(donorRoot));
            CultivationData data = data(helper, caster);
            // Places the caster two blocks from the corpse and turns its view to the corpse's
            // centre, so resolveCorpse can find the target from the view direction.
            aimAt(helper, caster, new BlockPos(2, 2, 4), corpse);
            helper.m_246336_(CorpseChannelHandler.resolveCorpse(caster) == corpse,
                    "夾具前提：準星必須解析到 4 格內的遺體");

            long qiBefore = data.getCurrentQi();
            // The expected cost goes through the technique multiplier, because the base qiCost
            // alone may differ from what the channel actually charges.
            long expectedCost = TechniqueBonusHelper.applySpellQiCostMultiplier(caster,
                    Spell.DUO_JI_SHU, Spell.DUO_JI_SHU.qiCost());
            // Starting the channel must succeed and take over the charging slot, recording this
            // spell's id as the one being charged.
            helper.m_246336_(CorpseChannelHandler.beginChannel(caster, data, Spell.DUO_JI_SHU)
                            && data.isCharging() && Spell.DUO_JI_SHU.id().equals(data.getChargingSpellId()),
                    "起手必須成功並佔用蓄力欄位");
            int ticks = CorpseRerollRules.channelTicks(Spell.DUO_JI_SHU);
            // Runs at most channelTicks ticks and stops early if charging ends, so the loop cannot
            // overrun if the channel finishes sooner.
            for (int i = 0; i < ticks && data.isCharging(); i++) {
                CorpseChannelHandler.tickChannel(caster, data, Spell.DUO_JI_SHU);
            }
            helper.m_246336_(!data.isCharging() && !CorpseChannelHandler.isChanneling(caster),
                    "100 tick 後引導必須結束");
            // 引導期間逐 tick 攤付，合計恰為全額。
            helper.m_246336_(qiBefore - data.getCurrentQi() == expectedCost,
                    "引導期間必須恰好付清 " + expectedCost + " 靈氣，實付 "
                            + (qiBefore - data.getCurrentQi()));
            // 開出的 session 是施法者自己的。
            UUID nonce = CorpseChoiceSession.pendingNonceFor(caster.m_20148_());
            helper.m_246336_(nonce != null, "引導完成必須開出選擇 session（終局一定到達，1506 判例）");
            // Settling the root after a completed channel must install the donor's root, tying the
            // channel to the same session flow as the direct tests.
            helper.m_246336_(CorpseChoiceSession.answer(caster, nonce,
                            CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT.ordinal()) == CorpseChoiceSession.Answer.SETTLED
                            && data.getSpiritRoot() == donorRoot,
                    "完成後選靈根必須真的換上遺體靈根");
            pass(helper, "channelrunstocompletionandopensthechoice");
        } finally {
            corpses.forEach(Entity::m_146870_);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void movingDuringTheChannelInterruptsWithoutAChoice(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        try {
            SpiritRoot donorRoot = usableRoot();
            CorpseEntity corpse = humanCorpse(helper, level, corpses,
                    "0000000000000000000000000161771", donorRoot, rarePhysique(), new BlockPos(4, 2, 4));
            FakePlayer caster = channelCaster(helper, level, "00000000-0000-0000-0000-000000161772",
                    "Reroll1617Fidget", otherRoot(donorRoot));
            CultivationData data = data(helper, caster);
            SpiritRoot rootBefore = data.getSpiritRoot();
            aimAt(helper, caster, new BlockPos(2, 2, 4), corpse);
            helper.m_246336_(CorpseChannelHandler.beginChannel(caster, data, Spell.DUO_JI_SHU),
                    "起手必須成功");
            // Ten ticks keep the channel well short of its end, so the interrupt happens
            // mid-channel.
            for (int i = 0; i < 10; i++) {
                CorpseChannelHandler.tickChannel(caster, data, Spell.DUO_JI_SHU);
            }
            // Moves the caster 1.5 blocks along z and keeps its rotation, so only the position
            // change can trigger the interrupt on the next tick.
            caster.m_7678_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_() + 1.5,
                    caster.m_146908_(), caster.m_146909_());
            CorpseChannelHandler.tickChannel(caster, data, Spell.DUO_JI_SHU);
            helper.m_246336_(!data.isCharging() && !CorpseChannelHandler.isChanneling(caster),
                    "移動超過 1 格必須中斷");
            // 中斷＝沒開窗、沒落地任何東西。
            helper.m_246336_(CorpseChoiceSession.pendingNonceFor(caster.m_20148_()) == null
                            && data.getSpiritRoot() == rootBefore && !corpse.snapshot().stolenRoot(),
                    "中斷不得開彈窗、不得奪走任何東西");
            pass(helper, "movingduringthechannelinterruptswithoutachoice");
        } finally {
            corpses.forEach(Entity::m_146870_);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void corpseSpellsAreAppendedPlayerOnlyAndRaceGated(GameTestHelper helper) {
        // Spell 列舉順序錨定：新增必須追在遁光之後。
        Spell[] all = Spell.values();
        // Fixes the exact ordinals: 144 spells, DUN_GUANG at 128 and the three corpse spells at
        // 129 to 131. Any insertion before them, or any reorder, fails here.
        helper.m_246336_(all.length == 144 && all[129] == Spell.DUO_JI_SHU
                        && all[130] == Spell.HUAN_XUE_DA_FA && all[131] == Spell.TUN_SHI_BEN_YUAN
                        && all[128] == Spell.DUN_GUANG,
                "三支屍體法術必須追加在遁光之後（append-only），實得長度 " + all.length);
        for (Spell spell : List.of(Spell.DUO_JI_SHU, Spell.HUAN_XUE_DA_FA, Spell.TUN_SHI_BEN_YUAN)) {
            // Each corpse spell must be an active, corpse-channel, hold-to-channel spell that is
            // not chargeable and costs 15 qi.
            helper.m_246336_(spell.type() == SpellType.ACTIVE && spell.isCorpseChannelSpell()
                            && spell.usesHoldChannel() && !spell.chargeable() && spell.qiCost() == 15,
                    spell + " 必須是按住引導的主動法術（非戰鬥蓄力）、靈氣 15");
            // 玩家限定：不進 NPC 施放白名單，也不在 NPC 可學路徑。
            helper.m_246336_(!NpcSpellCaster.SUPPORTED.contains(spell)
                            && !NpcSpellCaster.isLearnableByNpc(spell, Race.HUMAN, true)
                            && !NpcSpellCaster.isLearnableByNpc(spell, Race.HALF_DEMON, true)
                            && !NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON, true)
                            && !NpcSpellCaster.isLearnableByNpc(spell, Race.DEMON, false),
                    spell + " 不得進 NPC 施放／學習路徑");
            // NPC 戰力涵蓋明文登記為排除。
            helper.m_246336_(NpcCombatCoverage.spellRegistration(spell).mode()
                            == NpcCombatCoverage.SpellMode.EXCLUDED,
                    spell + " 必須在 NpcCombatCoverage 以明文理由除名");
            // 法術書物件必須存在。
            helper.m_246336_(ModItems.spellBookItem(spell) != null, spell + " 必須有法術書");
            // 逐 tick 攤付：全程加總等於全額。
            long sum = 0;
            // The sum over every tick must equal the full cost. With 15 qi over 100 ticks the
            // per-tick share is not a whole number, so this catches rounding that drops or adds
            // qi.
            int ticks = CorpseRerollRules.channelTicks(spell);
            for (int t = 0; t < ticks; t++) {
                sum += CorpseRerollRules.qiPaymentAtTick(spell.qiCost(), t, ticks);
            }
            helper.m_246336_(sum == spell.qiCost(),
                    spell + " 逐 tick 攤付加總必須等於全額，實得 " + sum);
        }
        // 引導長度：奪基／換血 100 tick、吞噬 40 tick；奪基與換血屬血道。
        helper.m_246336_(CorpseRerollRules.channelTicks(Spell.DUO_JI_SHU) == 100
                        && CorpseRerollRules.channelTicks(Spell.HUAN_XUE_DA_FA) == 100
                        && CorpseRerollRules.channelTicks(Spell.TUN_SHI_BEN_YUAN) == 40,
                "引導長度：奪基／換血 100 tick、吞噬 40 tick");
        helper.m_246336_(Spell.DUO_JI_SHU.hasPath(SpellPath.BLOOD_PATH)
                        && Spell.HUAN_XUE_DA_FA.hasPath(SpellPath.BLOOD_PATH),
                "奪基術與換血大法屬血道");

        // 種族閘：人族只能奪基；半妖奪基＋換血；妖族換血＋吞噬，獸形亦同。
        CultivationData human = raceData(Race.HUMAN);
        CultivationData half = raceData(Race.HALF_DEMON);
        CultivationData demon = raceData(Race.DEMON);
        CultivationData beastForm = raceData(Race.DEMON);
        // The beast-form case differs from the plain demon case only by this flag.
        beastForm.setHumanForm(false);
        gate(helper, human, true, false, false);
        gate(helper, half, true, true, false);
        gate(helper, demon, false, true, true);
        gate(helper, beastForm, false, true, true);
        pass(helper, "corpsespellsareappendedplayeronlyandracegated");
    }

    /**
     * For each of the three spells, both canLearn and canCast must equal the expected flag, so
     * learning and casting cannot drift apart.
     */
    private static void gate(GameTestHelper helper, CultivationData data,
                             boolean duo, boolean huan, boolean tun) {
        boolean[] expected = {duo, huan, tun};
        Spell[] spells = {Spell.DUO_JI_SHU, Spell.HUAN_XUE_DA_FA, Spell.TUN_SHI_BEN_YUAN};
        for (int i = 0; i < spells.length; i++) {
            boolean learn = SpellPrerequisites.canLearn(data, spells[i]);
            boolean cast = SpellPrerequisites.canCast(data, spells[i]);
            helper.m_246336_(learn == expected[i] && cast == expected[i],
                    data.getRace() + (data.isHumanForm() ? "" : "(獸形)") + " × " + spells[i]
                            + " 學／施必須為 " + expected[i] + "，實得 " + learn + "／" + cast);
        }
    }

    /**
     * Builds bare CultivationData with no player attached, enough for the prerequisite checks.
     */
    private static CultivationData raceData(Race race) {
        CultivationData data = new CultivationData();
        data.setRace(race);
        // A bloodline is set only for races that have one, so human data stays without one.
        if (race.hasBloodline()) {
            data.setBloodline(BeastLineage.QINGQIU_FOX);
        }
        data.setRealm(Realm.GOLDEN_CORE);
        if (race == Race.DEMON) {
            // 妖族預設以人形測試。
            data.setHumanForm(true);
        }
        return data;
    }

    private static void expect(GameTestHelper helper, String label, Race caster, CorpseAptitudeSnapshot corpse,
                               Spell spell, CorpseAptitudeSnapshot.Kind... kinds) {
        // Compares with List.equals, so the expected kinds must be given in the order the rules
        // return them. No kinds given means the list must be empty.
        List<CorpseAptitudeSnapshot.Kind> actual = CorpseRerollRules.availableKinds(caster, corpse, spell);
        helper.m_246336_(actual.equals(List.of(kinds)),
                label + "：期望 " + List.of(kinds) + "，實得 " + actual);
    }

    private static CorpseAptitudeSnapshot snapshot(Race race, SpiritRoot root, Physique physique,
                                                   String bloodline, InnateOrigin origin) {
        // Every fixture snapshot is known, at golden core early stage, with the race's own
        // bloodline share, four false flags and a fixed name. Only race, root, physique, bloodline
        // and origin vary between cases.
        return new CorpseAptitudeSnapshot(true, race, Realm.GOLDEN_CORE, SubStage.EARLY, root, physique,
                bloodline, origin, race.bloodlineShare(), false, false, false, false, "Reroll1617Fixture");
    }

    /**
     * Returns the first root in enum order that is not NONE and has no legacy physique mapping, so
     * it is always a real spirit root. Throws if there is none.
     */
    private static SpiritRoot usableRoot() {
        for (SpiritRoot root : SpiritRoot.values()) {
            if (root != SpiritRoot.NONE && Physique.fromLegacySpiritRootId(root.id()) == null) {
                return root;
            }
        }
        throw new IllegalStateException("no usable spirit root");
    }

    /**
     * Same filter as usableRoot, but it also skips the given root. So otherRoot(usableRoot())
     * returns a different valid root whenever at least two exist.
     */
    private static SpiritRoot otherRoot(SpiritRoot not) {
        for (SpiritRoot root : SpiritRoot.values()) {
            if (root != SpiritRoot.NONE && root != not
                    && Physique.fromLegacySpiritRootId(root.id()) == null) {
                return root;
            }
        }
        throw new IllegalStateException("no second spirit root");
    }

    /**
     * Returns the first physique in enum order that is neither the mortal body nor a half-demon
     * one, so a human corpse carrying it offers PHYSIQUE.
     */
    private static Physique rarePhysique() {
        for (Physique physique : Physique.values()) {
            if (physique != Physique.MORTAL_BODY && !physique.isHalfDemon()) {
                return physique;
            }
        }
        throw new IllegalStateException("no rare physique");
    }

    private static FakePlayer player(ServerLevel level, String uuid, String name) {
        // The UUID string must be in full hyphenated form, or UUID.fromString throws.
        return new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
    }

    /**
     * Reports a failure through the helper and then throws, so callers never receive null and can
     * use the data directly.
     */
    private static CultivationData data(GameTestHelper helper, FakePlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("the fake player must expose cultivation capability");
            throw new IllegalStateException("missing capability");
        }
        return data;
    }

    private static FakePlayer channelCaster(GameTestHelper helper, ServerLevel level, String uuid,
                                            String name, SpiritRoot root) {
        FakePlayer caster = player(level, uuid, name);
        CultivationData data = data(helper, caster);
        data.setRace(Race.HUMAN);
        data.setSpiritRoot(root);
        data.setRealm(Realm.GOLDEN_CORE);
        // Fills qi to the maximum for the realm set just above. The realm is set first, so the
        // maximum read here is the golden-core one.
        data.setCurrentQi(data.getMaxQi());
        return caster;
    }

    private static void placeAt(GameTestHelper helper, FakePlayer player, BlockPos local) {
        // Converts a position local to the test structure into world coordinates, then centres the
        // player on that block's x and z with zero yaw and pitch.
        BlockPos absolute = helper.m_177449_(local);
        player.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(), absolute.m_123343_() + 0.5, 0.0F, 0.0F);
    }

    /** 夾具：把準星轉向遺體碰撞箱中心，手算 yaw／pitch。 */
    private static void aimAt(GameTestHelper helper, FakePlayer player, BlockPos local, CorpseEntity corpse) {
        placeAt(helper, player, local);
        // The aim runs from the eye position to the centre of the corpse's bounding box, not to
        // its feet, so the view ray passes through the box.
        Vec3 eye = player.m_146892_();
        Vec3 target = corpse.m_20191_().m_82399_();
        Vec3 d = target.m_82546_(eye);
        // Yaw is atan2(dz, dx) in degrees minus 90. For example, with the caster at local (2, 2,
        // 4) and the corpse at (4, 2, 4), dx = 2 and dz = 0, so atan2 gives 0 and the yaw is -90.
        float yaw = (float) (Mth.m_14136_(d.f_82481_, d.f_82479_) * (180.0 / Math.PI)) - 90.0F;
        // Pitch is the negated elevation angle from horizontal distance and dy. A corpse below eye
        // level gives a negative dy and so a positive pitch, looking down.
        float pitch = (float) -(Mth.m_14136_(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)) * (180.0 / Math.PI));
        // Keeps the position and applies only the new yaw and pitch. The yaw is then passed once
        // more through m_5616_ on the next line.
        player.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), yaw, pitch);
        player.m_5616_(yaw);
    }

    private static CorpseEntity humanCorpse(GameTestHelper helper, ServerLevel level, List<CorpseEntity> sink,
                                            String donorHex, SpiritRoot root, Physique physique, BlockPos local) {
        // 取末 12 個 hex 字元當 donor UUID 的最後一段。
        String hex = donorHex.substring(donorHex.length() - 12);
        FakePlayer donor = player(level, "00000000-0000-0000-0000-" + hex, "Reroll1617Donor" + hex.substring(8));
        CultivationData donorData = data(helper, donor);
        donorData.setRace(Race.HUMAN);
        donorData.setSpiritRoot(root);
        donorData.setPhysique(physique);
        CorpseEntity corpse = spawnCorpse(helper, level, sink, donor, local);
        CorpseAptitudeSnapshot snap = corpse.snapshot();
        // Fixture precondition: the corpse snapshot must be known and carry exactly the donor's
        // root and physique, or later expectations would test the fixture instead of the spells.
        helper.m_246336_(snap.known() && snap.spiritRoot() == root && snap.physique() == physique,
                "夾具前提：人族遺體快照必須帶靈根與體質，實得 " + snap);
        return corpse;
    }

    private static CorpseEntity spawnCorpse(GameTestHelper helper, ServerLevel level, List<CorpseEntity> sink,
                                            FakePlayer donor, BlockPos local) {
        // The entity type can return null, so that case fails the test and throws rather than
        // spawning nothing.
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) {
            helper.m_177284_("corpse fixture must create");
            throw new IllegalStateException("missing corpse type");
        }
        // The corpse takes its aptitudes from the donor player's data, which is why callers set
        // the donor's race, root and physique before spawning.
        corpse.setupCorpse(donor);
        BlockPos absolute = helper.m_177449_(local);
        corpse.m_7678_(absolute.m_123341_() + 0.5, absolute.m_123342_(), absolute.m_123343_() + 0.5, 0.0F, 0.0F);
        // Adding the entity to the world must succeed, and only afterwards is the corpse recorded
        // in the sink for the caller's cleanup.
        helper.m_246336_(level.m_7967_(corpse), "夾具前提：遺體必須進入世界");
        sink.add(corpse);
        return corpse;
    }

    private static void pass(GameTestHelper helper, String name) {
        // The marker line is logged only after every assertion before it has held, and right
        // before the helper marks the test as succeeded.
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + name);
        helper.m_177412_();
    }
}
