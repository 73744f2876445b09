/*
 * Server game tests for the jiaoren beast: retreating from a shore target it cannot reach, how
 * long its death clip lasts for each sex, and whether its moontide veil spares a creature inside
 * its own sect dome. Each test spawns its fixtures and checks the fixture preconditions named in
 * its messages before the behaviour under test, so a passing result cannot come from a broken
 * setup. Every spawned entity goes into a list that cleanup discards on both the passing and the
 * failing path. The dome test relies on static state in the dome handler and the divine-arts
 * registry, so it clears both before starting and again on every exit.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.JiaorenAi;
import com.teldavo.cultivation.entity.JiaorenDivineArts;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Husk;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class JiaorenGameTests {

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 200)
	public static void jiaorenRetreatsFromAShoreTargetItCannotReachAndForgetsIt(GameTestHelper helper) {
		floor(helper);
		ServerLevel level = helper.m_177100_();
		// Collects every entity this test spawns so the finally block can discard them even when a
		// check throws partway through.
		List<Entity> spawned = new ArrayList<>();
		try {
			// ── 造一個水池：X 1~9、Z 1~5、Y 2~4 ──
			pool(helper, 1, 9, 1, 5, 2, 4);
			// A qi-refining beast is used because it knows no divine art (checked just below),
			// which is the case where retreating is the only option.
			JiaorenEntity beast = jiaoren(helper, 5, 2, 3, true, Realm.QI_REFINING);
			spawned.add(beast);
			// The fluid state is refreshed before the in-water precondition reads it.
			beast.refreshFluidStateForGameTest();

			// 岸上的目標
			Husk shoreTarget = husk(helper, 5, 2, 9);
			spawned.add(shoreTarget);

			helper.m_246336_(beast.m_20069_() && !shoreTarget.m_20069_(),
					"夾具前提：鮫人在水裡、目標在岸上");
			beast.m_6710_(shoreTarget);
			helper.m_246336_(!JiaorenAi.hasAnyDivineArt(beast),
					"夾具前提：練氣的鮫人一門神通都不會");

			// ── 目標在岸上：觸發 ──
			helper.m_246336_(JiaorenAi.shouldRetreatFromShore(beast, shoreTarget),
					"打不到又放不出東西時必須潛逃");

			// ── 目標在水裡：不觸發（那是追得到的）──
			Husk waterTarget = husk(helper, 9, 2, 5);
			spawned.add(waterTarget);
			waterTarget.m_6075_();
			helper.m_246336_(waterTarget.m_20069_(), "夾具前提：這一隻假人必須真的泡在水裡");
			// 2.6 * 2.6 = 6.76. The water target must sit beyond that threshold, so the only thing
			// keeping the beast from retreating is that the target is in the water, not that it is
			// within reach.
			helper.m_246336_(beast.m_20280_(waterTarget) > 2.6 * 2.6,
					"夾具前提：這一隻也必須是揍不到的，否則這條證不了「在水裡就追」");
			helper.m_246336_(!JiaorenAi.shouldRetreatFromShore(beast, waterTarget),
					"目標泡在水裡時不得潛逃（那是追得到的）");

			// ── 有落腳處：選出來的那一格必須是水、必須比現在更遠 ──
			BlockPos away = JiaorenAi.findRetreatWater(beast, shoreTarget);
			helper.m_246336_(away != null, "水池裡必須找得到一個更遠的落腳點");
			helper.m_246336_(level.m_6425_(away).m_205070_(FluidTags.f_13131_),
					"選出來的那一格必須真的是水，實得 " + away);
			// The chosen spot is compared with the beast's current position, both measured to the
			// same shore target.
			helper.m_246336_(away.m_123331_(shoreTarget.m_20183_()) > beast.m_20183_().m_123331_(shoreTarget.m_20183_()),
					"選出來的那一格必須嚴格比現在遠（否則牠會在原地繞圈）");

			// ── 選點的掃描不得把未駐留的區塊載進來 ──
			BlockPos cold = helper.m_177449_(new BlockPos(5, 2, 3)).m_7918_(4096, 0, 4096);
			helper.m_246336_(!ChunkResidency.isResident(level, cold),
					"夾具前提：這個座標必須是非駐留的");
			JiaorenAi.findRetreatWater(beast, shoreTarget);
			// Shifting by 4 turns block coordinates into chunk coordinates. A null lookup here
			// means the scan left that chunk unloaded.
			helper.m_246336_(level.m_7726_().m_7131_(cold.m_123341_() >> 4, cold.m_123343_() >> 4) == null,
					"潛逃的掃描不得把任何冷區塊載進來");

			// ── 驅動 goal：拉開之前留著目標，脫離之後忘掉 ──
			Goal retreat = JiaorenAi.retreatGoalForGameTest(beast);
			helper.m_246336_(retreat.m_8036_(), "goal 的准入必須成立");
			retreat.m_8056_();
			retreat.m_8037_();
			helper.m_246336_(beast.m_5448_() == shoreTarget,
					"還沒拉開之前不得先把目標丟掉（那會讓牠在原地失憶）");
			helper.m_246336_(!JiaorenAi.retreatComplete(beast.m_20280_(shoreTarget)), "夾具前提：此刻還沒脫離");

			// 拉開距離
			double far = 13.0;
			// The beast keeps the shore target's x and y and moves 13 blocks back on z, so its
			// distance to the target is exactly 13.
			beast.m_6034_(shoreTarget.m_20185_(), shoreTarget.m_20186_(), shoreTarget.m_20189_() - far);
			helper.m_246336_(JiaorenAi.retreatComplete(beast.m_20280_(shoreTarget)),
					"拉開 " + far + " 格必須算脫離");
			// This second tick runs only after the retreat has completed, and it is the one
			// expected to drop the target.
			retreat.m_8037_();
			helper.m_246336_(beast.m_5448_() == null,
					"脫離之後必須把目標忘掉（留著會讓戰鬥 goal 下一 tick 又把牠拉回岸邊）");

			// ── 會放神通的鮫人不潛逃 ──
			JiaorenEntity adept = jiaoren(helper, 3, 2, 3, true, Realm.GOLDEN_CORE);
			spawned.add(adept);
			adept.refreshFluidStateForGameTest();
			adept.m_6710_(shoreTarget);
			helper.m_246336_(JiaorenAi.hasAnyDivineArt(adept),
					"夾具前提：金丹的鮫人必須真的學得會滄瀾激流");
			helper.m_246336_(!JiaorenAi.shouldRetreatFromShore(adept, shoreTarget),
					"會放神通的那一隻不潛逃（牠隔岸放術）");

			helper.m_177412_();
		} finally {
			// Discarding and purging run whether the test passes or fails, so fixtures do not leak
			// into the rest of the batch.
			discard(spawned);
			GameTestEntityIsolationHooks.purgeFixture(helper);
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 200)
	public static void jiaorenDeathClipRunsItsOwnSexLength(GameTestHelper helper) {
		floor(helper);
		List<Entity> spawned = new ArrayList<>();
		try {
			// 前提：兩個性別的 clip 本來就不一樣長。
			helper.m_246336_(JiaorenEntity.AnimationTrack.DEATH.durationTicks(true)
							!= JiaorenEntity.AnimationTrack.DEATH.durationTicks(false),
					"夾具前提：兩性的 death clip 本來就不一樣長");

			// ── 真的殺下去，看 tickDeathForGameTest() 在兩種性別上停多久 ──
			for (boolean male : new boolean[]{true, false}) {
				// The two beasts spawn at x 3 and x 7 so they do not overlap.
				JiaorenEntity beast = jiaoren(helper, male ? 3 : 7, 2, 3, male, Realm.QI_REFINING);
				spawned.add(beast);
				helper.m_246336_(beast.isGenderMale() == male, "夾具前提：性別必須釘得住");

				// 1.0e9 damage is far above any health the fixture could have, so one hit kills
				// the beast.
				beast.m_6469_(helper.m_177100_().m_269111_().m_287172_(), 1.0e9f);
				helper.m_246336_(beast.m_21224_(), (male ? "男" : "女") + "：必須真的死了");

				int ticks = 0;
				// The 200-tick cap keeps the loop from running forever if the beast is never
				// removed; in that case the count stops at 200 and fails the comparison.
				while (!beast.m_213877_() && ticks < 200) {
					beast.tickDeathForGameTest();
					ticks++;
				}
				helper.m_246336_(ticks == JiaorenEntity.AnimationTrack.DEATH.durationTicks(male),
						(male ? "男" : "女") + "：屍體必須停留 "
								+ JiaorenEntity.AnimationTrack.DEATH.durationTicks(male)
								+ " tick（讀這一隻的性別，不是預設值），實得 " + ticks);
			}

			helper.m_177412_();
		} finally {
			discard(spawned);
			GameTestEntityIsolationHooks.purgeFixture(helper);
		}
	}

	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenDomeBatch", m_177047_ = 2L, m_177042_ = 500)
	public static void moontideVeilNeverSlowsSomeoneInsideTheirOwnSectDome(GameTestHelper helper) {
		floor(helper);
		ServerLevel level = helper.m_177100_();
		// Dome and veil state is static, so anything left over from an earlier test is wiped
		// before this one builds its own.
		SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
		JiaorenDivineArts.clearForGameTest();
		List<Entity> spawned = new ArrayList<>();
		// The one-element array lets the scheduled lambdas and the catch block read the core,
		// which is assigned only after the cows spawn.
		final FormationCorePlateBlockEntity[] core = new FormationCorePlateBlockEntity[1];
		try {
			Cow guarded = cow(helper, 11, 2, 5, "GuardedByDome");
			spawned.add(guarded);
			Cow exposed = cow(helper, 11, 2, 12, "OutsideTheDome");
			spawned.add(exposed);

			core[0] = FrostMirrorArmorGameTestFixtures.prepareProtectionDome(helper, level,
					new BlockPos(9, 3, 3), new BlockPos(11, 3, 3), 4);
			helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core[0]),
					"夾具前提：大陣必須真的啟動");

			// 陣外的施法者：目標是受保護的牛，最後傷到牠的是陣外的牛
			JiaorenEntity outside = jiaoren(helper, 11, 2, 9, true, Realm.NASCENT_SOUL);
			spawned.add(outside);
			outside.m_20242_(true);
			outside.m_6710_(guarded);
			outside.m_6703_(exposed);

			// 同陣的施法者
			JiaorenEntity insider = jiaoren(helper, 11, 2, 2, true, Realm.NASCENT_SOUL);
			spawned.add(insider);
			insider.m_20242_(true);
			insider.m_6710_(guarded);

			// 兩位施法者的幕都罩得到受害者，友我判準也都成立
			helper.m_246336_(
					JiaorenDivineArts.insideVeil(outside.m_20182_(), guarded.m_20191_().m_82399_())
							&& JiaorenDivineArts.insideVeil(outside.m_20182_(), exposed.m_20191_().m_82399_())
							&& JiaorenDivineArts.insideVeil(insider.m_20182_(), guarded.m_20191_().m_82399_()),
					"夾具前提：兩位受害者都在陣外施法者的幕內，受保護的那一位也在同陣施法者的幕內");
			helper.m_246336_(
					JiaorenDivineArts.hits(outside, guarded)
							&& JiaorenDivineArts.hits(outside, exposed)
							&& JiaorenDivineArts.hits(insider, guarded),
					"夾具前提：三組友我判準都成立（中立的牛必須真的在交戰名冊上）");
			helper.m_246336_(SectProtectionDomeHandler.isEntityProtectedByOwnDome(guarded, outside)
							&& !SectProtectionDomeHandler.isEntityProtectedByOwnDome(guarded, insider)
							&& !SectProtectionDomeHandler.isEntityProtectedByOwnDome(exposed, outside),
					"夾具前提：雙視角——陣外打陣內＝保護，同陣互打＝不保護，陣外的人沒有保護");

			// Both checkpoints wait the release tick plus 25 ticks, which gives the veil time to
			// open and slow anything it covers.
			int release = JiaorenDivineArts.torrentReleaseTick(true);
			helper.m_246336_(BeastSpellCaster.tryCast(outside, Spell.MOONTIDE_VEIL),
					"陣外施法者的潮幕必須放得出來");

			helper.m_177425_().m_177544_(release + 25).m_177562_(() -> {
				// 幕必須真的張開（不然「不慢」只是空話）
				helper.m_246336_(JiaorenDivineArts.activeVeilsForGameTest(outside) == 1,
						"夾具前提：幕必須真的張開了");
				helper.m_246336_(!guarded.m_21023_(MobEffects.f_19597_),
						"自家大陣裡的人不吃由外往內的幕內緩速");
				helper.m_246336_(exposed.m_21023_(MobEffects.f_19597_),
						"陣外的同一種生物必須照樣被緩速（沒有這一句，「幕根本沒作用」也會讓上一句綠）");
			}).m_177562_(() -> {
				// Before the insider casts, earlier veils and slowness are removed, so the next
				// check can only pass because of the insider's own veil.
				JiaorenDivineArts.clearForGameTest();
				guarded.m_21195_(MobEffects.f_19597_);
				exposed.m_21195_(MobEffects.f_19597_);

				// 同陣互打
				helper.m_246336_(BeastSpellCaster.tryCast(insider, Spell.MOONTIDE_VEIL),
						"同陣施法者的潮幕必須放得出來");
			}).m_177544_(release + 25).m_177562_(() -> helper.m_246336_(guarded.m_21023_(MobEffects.f_19597_),
					"同一座大陣裡互打＝照樣被緩速（v0.1.938：大陣只擋由外往內）")
			).m_177562_(() -> {
				// This last step repeats the cleanup from the catch block, because the scheduled
				// steps run after this method has already returned.
				if (core[0] != null) {
					core[0].deactivate();
				}
				SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
				JiaorenDivineArts.clearForGameTest();
				discard(spawned);
				GameTestEntityIsolationHooks.purgeFixture(helper);
			}).m_177543_();
		} catch (RuntimeException | AssertionError failure) {
			if (core[0] != null) {
				core[0].deactivate();
			}
			SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
			JiaorenDivineArts.clearForGameTest();
			discard(spawned);
			GameTestEntityIsolationHooks.purgeFixture(helper);
			throw failure;
		}
	}

	private static Cow cow(GameTestHelper helper, int x, int y, int z, String label) {
		// A null cow is turned into an AssertionError that carries the label, so the failure
		// message shows which fixture could not be created.
		Cow victim = EntityType.f_20557_.m_20615_(helper.m_177100_());
		if (victim == null) {
			throw new AssertionError("cow create: " + label);
		}
		BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
		// Adding 0.5 to x and z places the cow at the centre of its block.
		victim.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
		GameTestEntityIsolationHooks.markFixture(helper, victim, "teldavo_gametest:jiaoren_fixture");
		victim.m_21557_(true);
		victim.m_6593_(Component.m_237113_(label));
		victim.m_21051_(Attributes.f_22276_).m_22100_(2000.0D);
		victim.m_21153_(2000.0F);
		// Adding the cow to the level must succeed; the label in the message identifies which cow
		// failed to join.
		helper.m_246336_(helper.m_177100_().m_7967_(victim), "cow admission: " + label);
		return victim;
	}

}
