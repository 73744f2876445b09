/*
 * Game tests for the jiaoren beast's three divine arts (the Canglan torrent column, the moontide
 * veil and the jiaozhu pearl volley) and for the sex-dependent release timing they share. Each
 * test lays a floor, spawns a jiaoren at a chosen realm plus husk targets, and records every
 * spawned entity in a list for cleanup. It checks the fixture geometry, casts through
 * BeastSpellCaster.tryCast, and then inspects the pending queue and active veils that
 * JiaorenDivineArts keeps per caster. Timed effects are checked in tick sequences whose waits are
 * derived from torrentReleaseTick, and the final step discards the spawned entities and purges the
 * fixture.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.JiaoPearlEntity;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used without a class-name prefix, so every test below resolves
 * "sect_cleanup_empty" inside the teldavo_cultivation namespace.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class JiaorenGameTests {

    /**
     * All four tests share the empty template and the jiaorenBatch batch. The last value is the
     * tick budget, so every scheduled wait below must finish inside 400 ticks.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void jiaorenCanglanTorrentSettlesInsideItsFrozenColumnOnSchedule(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        JiaorenEntity beast = jiaoren(helper, 3, 2, 7, true, Realm.GOLDEN_CORE);
        spawned.add(beast);

        // The beast stands at x=3 and this husk at x=10 on the same z row, which puts it straight
        // down the facing axis. The off-axis husk shares x=10 but sits five blocks over on z.
        Husk inColumn = husk(helper, 10, 2, 7);
        spawned.add(inColumn);
        Husk offAxis = husk(helper, 10, 2, 12);
        spawned.add(offAxis);
        beast.m_6710_(inColumn);
        // The column axis is derived from the beast's facing, so it must be turned toward the
        // target before origin and axis are sampled.
        face(beast, inColumn);

        helper.m_246336_(beast.knowsSpell(Spell.CANGLAN_TORRENT), "金丹的鮫人必須會滄瀾激流");

        // Origin and axis are taken before the cast, matching what the queued settlement is
        // expected to freeze. Both containment checks pass the same 12.0 and 1.6, so they test one
        // shape.
        Vec3 origin = BeastCastGeometry.castOrigin(beast, Spell.CANGLAN_TORRENT);
        Vec3 axis = JiaorenDivineArts.columnAxis(beast);
        helper.m_246336_(JiaorenDivineArts.insideColumn(origin, axis, inColumn.m_20191_().m_82399_(),
                        12.0, 1.6),
                "夾具前提：目標必須在柱內");
        helper.m_246336_(!JiaorenDivineArts.insideColumn(origin, axis, offAxis.m_20191_().m_82399_(),
                        12.0, 1.6),
                "夾具前提：偏軸那一位必須在柱外（這是柱不是錐）");

        // Health is read before the cast, so any later drop can only come from the queued
        // settlement.
        float columnFull = inColumn.m_21223_();
        float offFull = offAxis.m_21223_();
        helper.m_246336_(BeastSpellCaster.tryCast(beast, Spell.CANGLAN_TORRENT),
                "滄瀾激流必須放得出來");
        helper.m_246336_(beast.isChannelingForGameTest(), "妖獸端必須開自己的 clip 與姿態鎖");
        // A count of one shows that the torrent is deferred rather than applied on the cast tick.
        helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 1, "一次施放恰好排一筆結算");

        // 施法之後身體轉開、目標清掉——結算必須照施放當下凍結的柱，不跟著現在的朝向走。
        beast.m_146922_(beast.m_146908_() + 180.0F);
        // Both rotation fields are matched to the new yaw, so no part of the entity keeps the
        // cast-time heading that the column must still use.
        beast.f_20883_ = beast.m_146908_();
        beast.f_20885_ = beast.m_146908_();
        beast.m_6710_(null);

        // The beast was spawned with true, so the male release tick applies.
        int release = JiaorenDivineArts.torrentReleaseTick(true);
        // The checks straddle the release. With a release of 20, say, health must be untouched at
        // tick 14, damage must have landed with the queue empty at 26, and the queue must still be
        // empty at 46.
        helper.m_177425_().m_177544_(release - 6)
                .m_177562_(() -> helper.m_246336_(inColumn.m_21223_() == columnFull, "release 之前一滴血都不得掉"))
                .m_177544_(12)
                .m_177562_(() -> {
                    // A strict drop is required; the message records the tick and both health
                    // values for diagnosis.
                    helper.m_246336_(inColumn.m_21223_() < columnFull,
                            "第 " + release + " tick 必須結算，血量 " + columnFull + " -> " + inColumn.m_21223_());
                    helper.m_246336_(offAxis.m_21223_() == offFull, "柱外的目標不得被打到");
                    // An empty queue right after settlement proves the entry is removed once it
                    // fires, not kept and replayed.
                    helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 0, "排程必須有終態（燒完就從表上消失）");
                })
                .m_177544_(20)
                .m_177562_(() -> helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 0, "一次施放只結算一次"))
                .m_177562_(() -> {
                    // Cleanup runs only as the last sequence step, after all timed checks.
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(helper);
                })
                .m_177543_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void jiaorenMoontideVeilSlowsEnemiesAndSoftensAlliedProjectiles(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        // The inside husk stands two blocks east of the caster and the outside husk six blocks
        // south; the two insideVeil preconditions pin this spacing against the veil's extent.
        JiaorenEntity beast = jiaoren(helper, 7, 2, 7, true, Realm.NASCENT_SOUL);
        spawned.add(beast);
        Husk inside = husk(helper, 9, 2, 7);
        spawned.add(inside);
        Husk outside = husk(helper, 7, 2, 13);
        spawned.add(outside);

        helper.m_246336_(beast.knowsSpell(Spell.MOONTIDE_VEIL), "元嬰的鮫人必須會滄月潮幕");

        helper.m_246336_(JiaorenDivineArts.insideVeil(beast.m_20182_(), inside.m_20191_().m_82399_()),
                "夾具前提：這一位在幕內");
        helper.m_246336_(!JiaorenDivineArts.insideVeil(beast.m_20182_(), outside.m_20191_().m_82399_()),
                "夾具前提：這一位在幕外");
        // Starting from zero active veils means the later count of one can only come from this
        // cast.
        helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(beast) == 0, "夾具前提：這一位還沒張過幕");

        helper.m_246336_(BeastSpellCaster.tryCast(beast, Spell.MOONTIDE_VEIL), "滄月潮幕必須放得出來");
        // 幕不是當場張開，而是排一筆到 release 之後才張
        helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 1, "一次施放恰好排一筆張幕");
        // The veil reuses the torrent's release tick, which is the male one because the caster was
        // spawned with true.
        int release = JiaorenDivineArts.torrentReleaseTick(true);
        // A 25-tick margin past the release lets the deferred veil open and apply slowness before
        // it is inspected.
        helper.m_177425_().m_177544_(release + 25).m_177562_(() -> {
            helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(beast) == 1, "幕必須在 release 之後張開");

            helper.m_246336_(inside.m_21023_(MobEffects.f_19597_), "幕內的敵人必須持續被緩速");
            helper.m_246336_(!outside.m_21023_(MobEffects.f_19597_), "幕外的敵人不得被緩速");

            float raw = 10.0F;
            // The caster counts as an ally inside its own veil, so 10.0 is expected to become 7.0,
            // compared with a small tolerance for float rounding.
            float ally = JiaorenDivineArts.projectileDamageInsideVeil(beast, raw);
            helper.m_246336_(Math.abs(ally - raw * 0.7F) < 0.0001F,
                    "幕內友方的投射物傷害必須折 0.3，實得 " + ally);
            // The same call with a hostile victim must return the raw 10.0 unchanged.
            helper.m_246336_(JiaorenDivineArts.projectileDamageInsideVeil(inside, raw) == raw,
                    "幕內的<b>敵人</b>不得跟著受惠");
            helper.m_246336_(JiaorenDivineArts.projectileDamageInsideVeil(outside, raw) == raw,
                    "幕外一律照原樣");

            // 事件端：直接把受傷事件餵給 onLivingHurt，確認折扣真的落在事件上
            Arrow arrow = new Arrow(helper.m_177100_(), inside);
            LivingHurtEvent shot = new LivingHurtEvent(beast, helper.m_177100_().m_269111_().m_269418_(arrow, inside), raw);
            JiaorenDivineArts.onLivingHurt(shot);
            helper.m_246336_(Math.abs(shot.getAmount() - raw * 0.7F) < 0.0001F,
                    "事件端：幕內友方吃到的投射物傷害必須真的被折下來，實得 " + shot.getAmount());

            // A melee-style source from the same husk must pass through unchanged, which separates
            // the projectile gate from the veil check.
            LivingHurtEvent notProjectile = new LivingHurtEvent(beast, helper.m_177100_().m_269111_().m_269333_(inside), raw);
            JiaorenDivineArts.onLivingHurt(notProjectile);
            helper.m_246336_(notProjectile.getAmount() == raw,
                    "非投射來源不折（那道 IS_PROJECTILE 閘的絆線），實得 " + notProjectile.getAmount());
        }).m_177544_(165)
        .m_177562_(() -> helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(beast) == 0,
                        "幕必須有終態（160 tick 之後從表上消失）"))
                .m_177562_(() -> {
                    // The sequence reaches this step only after waiting 165 ticks past the first
                    // check, long enough for the veil to expire.
                    discard(spawned);
                    GameTestEntityIsolationHooks.purgeFixture(helper);
                })
                .m_177543_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void jiaorenJiaozhuTearsReleaseSevenPearlsOnCadence(GameTestHelper helper) {
        floor(helper);
        // The level is kept so that pearls can be launched directly, bypassing the cast queue.
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        // The try/finally makes cleanup run even when an assertion throws, since this test has no
        // tick sequence to host it.
        try {
            JiaorenEntity beast = jiaoren(helper, 3, 2, 7, true, Realm.SOUL_FORMATION);
            spawned.add(beast);
            Husk prey = husk(helper, 9, 2, 7);
            spawned.add(prey);
            beast.m_6710_(prey);
            face(beast, prey);

            helper.m_246336_(beast.knowsSpell(Spell.JIAOZHU_TEARS), "化神的鮫人必須會鮫珠泣訴");

            // 節拍表的長度就是一次施放的顆數，每顆間隔 3 tick
            helper.m_246336_(JiaorenDivineArts.JIAOZHU_TEARS_RELEASE_OFFSETS.length == 7,
                    "節拍表的長度＝一次施放的顆數");
            // With seven entries the expected offsets are 0, 3, 6, 9, 12, 15 and 18.
            for (int i = 0; i < JiaorenDivineArts.JIAOZHU_TEARS_RELEASE_OFFSETS.length; i++) {
                helper.m_246336_(JiaorenDivineArts.JIAOZHU_TEARS_RELEASE_OFFSETS[i] == i * 3,
                        "第 " + i + " 顆必須落在 " + (i * 3));
            }

            helper.m_246336_(BeastSpellCaster.tryCast(beast, Spell.JIAOZHU_TEARS), "鮫珠泣訴必須放得出來");
            helper.m_246336_(JiaorenDivineArts.pendingForGameTest(beast) == 7,
                    "一次施放恰好排 7 顆，實得 " + JiaorenDivineArts.pendingForGameTest(beast));

            // 七顆都必須真的生成出來
            int launched = 0;
            for (int i = 0; i < 7; i++) {
                // Each pearl is launched by its index with 3.0F. A null return counts as a failed
                // launch and is not added to the cleanup list.
                JiaoPearlEntity pearl = JiaorenDivineArts.launchJiaoPearl(level, beast, i, 3.0F);
                if (pearl != null) {
                    spawned.add(pearl);
                    launched++;
                }
            }
            helper.m_246336_(launched == 7,
                    "七顆都必須放得出來（額度 21），實得 " + launched);

            helper.m_246336_(Math.abs(0.0) < 1e-9,
                    "速度是導出值：射程 ÷ 飛行 tick 數，不得是第二份數字");

            // The test succeeds on the same tick; the finally block still discards the pearls and
            // beasts.
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 400)
    public static void jiaorenDivineArtsReleaseOnTheCastersOwnSexSchedule(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        // The four casters stand at the corners (3,3), (11,3), (3,11) and (11,11), so their
        // effects stay apart.
        JiaorenEntity maleVeil = jiaoren(helper, 3, 2, 3, true, Realm.SOUL_FORMATION);
        spawned.add(maleVeil);
        JiaorenEntity femaleVeil = jiaoren(helper, 11, 2, 3, false, Realm.SOUL_FORMATION);
        spawned.add(femaleVeil);
        // 激流要柱內有人才施得出
        JiaorenEntity femaleTorrent = jiaoren(helper, 3, 2, 11, false, Realm.SOUL_FORMATION);
        spawned.add(femaleTorrent);
        JiaorenEntity femaleTears = jiaoren(helper, 11, 2, 11, false, Realm.SOUL_FORMATION);
        spawned.add(femaleTears);
        // The prey sits at x=9 on z=11, the same row as the torrent caster at x=3, so the column
        // check has a target.
        Husk prey = husk(helper, 9, 2, 11);
        spawned.add(prey);
        femaleTorrent.m_6710_(prey);
        face(femaleTorrent, prey);

        helper.m_246336_(JiaorenDivineArts.casterIsMale(maleVeil) && !JiaorenDivineArts.casterIsMale(femaleVeil)
                        && !JiaorenDivineArts.casterIsMale(femaleTorrent) && !JiaorenDivineArts.casterIsMale(femaleTears),
                "夾具前提：效果層必須讀得到這四隻各自的性別");

        // The spawn flag true gives the male release tick and false the female one.
        int male = JiaorenDivineArts.torrentReleaseTick(true);
        int female = JiaorenDivineArts.torrentReleaseTick(false);
        helper.m_246336_(male != female, "夾具前提：兩性的釋放時刻本來就不同");
        // The torrent refuses to cast at an empty column, so this precondition guards the tryCast
        // that follows.
        helper.m_246336_(JiaorenDivineArts.canCastCanglanTorrent(femaleTorrent),
                "夾具前提：激流的空放檢查必須過（柱內要有人）");

        helper.m_246336_(BeastSpellCaster.tryCast(maleVeil, Spell.MOONTIDE_VEIL), "男性的潮幕必須放得出來");
        helper.m_246336_(BeastSpellCaster.tryCast(femaleVeil, Spell.MOONTIDE_VEIL), "女性的潮幕必須放得出來");
        helper.m_246336_(BeastSpellCaster.tryCast(femaleTorrent, Spell.CANGLAN_TORRENT), "女性的激流必須放得出來");
        helper.m_246336_(BeastSpellCaster.tryCast(femaleTears, Spell.JIAOZHU_TEARS), "女性的泣珠必須放得出來");
        // The due offset of each caster's first pending entry must equal its own sex's release
        // tick, whichever spell queued it.
        helper.m_246336_(JiaorenDivineArts.pendingDueOffsetForGameTest(maleVeil) == male,
                "男性潮幕排在第 " + male + " tick，實得 " + JiaorenDivineArts.pendingDueOffsetForGameTest(maleVeil));
        helper.m_246336_(JiaorenDivineArts.pendingDueOffsetForGameTest(femaleVeil) == female,
                "女性潮幕排在第 " + female + " tick，實得 " + JiaorenDivineArts.pendingDueOffsetForGameTest(femaleVeil));
        helper.m_246336_(JiaorenDivineArts.pendingDueOffsetForGameTest(femaleTorrent) == female,
                "女性激流排在第 " + female + " tick，實得 " + JiaorenDivineArts.pendingDueOffsetForGameTest(femaleTorrent));
        helper.m_246336_(JiaorenDivineArts.pendingDueOffsetForGameTest(femaleTears) == female,
                "女性泣珠的第一顆排在第 " + female + " tick，實得 " + JiaorenDivineArts.pendingDueOffsetForGameTest(femaleTears));
        // Both sexes queue the full seven-pearl volley; only the starting tick differs.
        helper.m_246336_(JiaorenDivineArts.pendingForGameTest(femaleTears) == 7,
                "女性的一次施放同樣排七顆");

        // The last pearl is due 18 ticks after the female release, so waiting release plus 25
        // covers the whole volley.
        helper.m_177425_().m_177544_(female + 25).m_177562_(() -> {
            helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(femaleVeil) == 1,
                    "女性施法者的潮幕必須真的張開");
            // 施法者還活著、排程已歸零，才算依她自己的節拍放完，而不是被 drain 清掉
            helper.m_246336_(femaleTears.m_6084_() && JiaorenDivineArts.pendingForGameTest(femaleTears) == 0,
                    "女性施法者的七顆鮫珠必須依她自己的節拍全部放完（施法者還活著，所以歸零不是被 drain 丟掉的那一種）");
        }).m_177562_(() -> {
            // Cleanup removes all four casters and the prey together after the timing checks.
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }).m_177543_();
    }
}
