/*
 * Runs game tests that turn the sect journey switch in the common config on and off and check how
 * the saved sect data reacts. Each test builds an isolated generated sect from its own seed around
 * a point in the test structure. It then spawns one elder member through spawnMember and drives
 * SectSavedData's test hooks directly: begin, admit and recall passes, plus queries for phase,
 * chunk ticket, expedition flag and roster. The switch is global state shared by every test in the
 * batch, so each test sets it back to enabled in a finally block, and the after-batch hook sets it
 * once more.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Flipping {@link ModCommonConfig#sectJourneysEnabled()} off must refuse new journeys,
 * recall any committed journey to {@code none} and release its chunk ticket, while
 * keeping the member on the roster. Members are ephemeral throughout.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectJourneyGateGameTests {
	/**
	 * All five tests share this batch name, which ties them to the single after-batch hook below.
	 */
	private static final String BATCH = "sectJourneyGateBatch";
	/**
	 * Relative floor height: centers are placed at FLOOR_Y + 2 = 4, and spawnMember lays its
	 * platform one below the center, at relative height 3.
	 */
	private static final int FLOOR_Y = 2;

	private SectJourneyGateGameTests() {
	}

	/**
	 * Runs once after the whole batch so that later batches start with journeys enabled, whatever
	 * the individual tests left behind.
	 */
	@AfterBatch(m_177036_ = BATCH)
	public static void afterBatch(ServerLevel level) {
		ModCommonConfig.setSectJourneysEnabled(true);
	}

	/**
	 * With the switch off, begin must return false, the blocker must be exactly the config
	 * message, and the member must not be flagged on-expedition.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
	public static void disabledGateRefusesDispatchAndReportsReason(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		SectSavedData data = SectSavedData.get(level);
		BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
		SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
				level, 0x1490_0001L, center, true, 8);
		WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);
		try {
			// Turned off only after the member is spawned and registered, so only the begin call
			// below meets the closed gate.
			ModCommonConfig.setSectJourneysEnabled(false);
			boolean began = data.beginJourneyForGameTest(level, sect.id, actor.m_20148_(),
					SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_));
			// Compared by exact string equality, so rewording the blocker text in SectSavedData
			// breaks this check.
			String blocker = data.journeyBlockerForGameTest(level, sect.id, actor.m_20148_());
			helper.m_246336_(!began, "A disabled gate must refuse to begin any journey (old code: dispatches)");
			helper.m_246336_("sect journeys disabled by config".equals(blocker),
					"The blocker must name the config reason, not a guessed cause; got=" + blocker);
			helper.m_246336_(!data.memberOnExpeditionForGameTest(sect.id, actor.m_20148_()),
					"No member may be marked on-expedition while the gate is closed");
		} finally {
			// Restored before the actor is removed, and also when a check above fails, so the next
			// test in the batch sees an open gate.
			ModCommonConfig.setSectJourneysEnabled(true);
			actor.m_146870_();
		}
		helper.m_177412_();
	}

	/**
	 * Begins a journey with the gate open, admits it physically so it holds a chunk ticket, and
	 * then closes the gate. After 40 recall passes it expects phase none, no ticket, no expedition
	 * flag and the member still on the roster.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 300)
	public static void closingGateRecallsActiveJourneyAndReleasesTicket(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		SectSavedData data = SectSavedData.get(level);
		BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
		SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
				level, 0x1490_0002L, center, true, 8);
		WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);
		try {
			// Captured only for the failure message; the bracketed suffix is built only when began
			// is false and lists gate state, blocker, membership, phase and entity state.
			boolean enabledBefore = ModCommonConfig.sectJourneysEnabled();
			boolean began = data.beginJourneyForGameTest(level, sect.id, actor.m_20148_(),
					SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_));
			helper.m_246336_(began,
					"The journey must begin while the gate is open"
							+ (began ? "" : " [enabledBefore=" + enabledBefore
									+ ", enabledAfter=" + ModCommonConfig.sectJourneysEnabled()
									+ ", blocker=" + data.journeyBlockerForGameTest(level, sect.id, actor.m_20148_())
									+ ", member=" + data.hasMemberForGameTest(sect.id, actor.m_20148_())
									+ ", phase=" + data.journeyPhaseForGameTest(sect.id, actor.m_20148_())
									+ ", alive=" + actor.m_6084_()
									+ ", removed=" + actor.m_213877_()
									+ ", lookup=" + (level.m_8791_(actor.m_20148_()) == actor)
									+ ", awaiting=" + actor.isAwaitingDeathReceiptReconcile() + "]"));
			// The admit result is not checked here; the ticket check that follows is what confirms
			// admission.
			data.admitPhysicalJourneyForGameTest(level, sect.id, actor.m_20148_());
			helper.m_246336_(data.journeyHasTicketForGameTest(sect.id, actor.m_20148_()),
					"An admitted physical journey must hold a chunk ticket");
			ModCommonConfig.setSectJourneysEnabled(false);
			// Drive the disabled-gate recall pass directly instead of waiting for the server tick.
			for (int round = 0; round < 40; round++) {
				// Passes run back to back within this tick, so the test passes as long as the
				// recall settles within 40 passes.
				data.runDisabledGateRecallNowForGameTest(level);
			}
			helper.m_246336_("none".equals(data.journeyPhaseForGameTest(sect.id, actor.m_20148_())),
					"A closed gate must recall and settle the active journey to phase=none; got="
							+ data.journeyPhaseForGameTest(sect.id, actor.m_20148_()));
			helper.m_246336_(!data.journeyHasTicketForGameTest(sect.id, actor.m_20148_()),
					"Recall must release the journey chunk ticket (no level-31 leak)");
			helper.m_246336_(!data.memberOnExpeditionForGameTest(sect.id, actor.m_20148_()),
					"Recall must clear the on-expedition flag");
			// Recall must settle the journey but leave the roster entry in place.
			helper.m_246336_(data.hasMemberForGameTest(sect.id, actor.m_20148_()),
					"Recall must NOT delete the member (member loss is the very complaint)");
		} finally {
			ModCommonConfig.setSectJourneysEnabled(true);
			actor.m_146870_();
		}
		helper.m_177412_();
	}

	/**
	 * Begins a journey, closes the gate and runs 140 passes; the phase must still read none
	 * afterwards.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
	public static void recallIsIdempotentAndCheap(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		SectSavedData data = SectSavedData.get(level);
		BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
		SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
				level, 0x1490_0003L, center, true, 8);
		WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);
		try {
			// The result of begin is not asserted, and admit is not called explicitly; only the
			// phase after all passes is checked.
			data.beginJourneyForGameTest(level, sect.id, actor.m_20148_(),
					SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_));
			ModCommonConfig.setSectJourneysEnabled(false);
			// Many repeated recall passes must leave the settled journey unchanged.
			for (int round = 0; round < 140; round++) {
				// 140 passes, well over the 40 used above, so passes after the journey has settled
				// must keep it at none.
				data.runDisabledGateRecallNowForGameTest(level);
			}
			helper.m_246336_("none".equals(data.journeyPhaseForGameTest(sect.id, actor.m_20148_())),
					"Idempotent recall must keep the journey settled across repeated passes");
		} finally {
			ModCommonConfig.setSectJourneysEnabled(true);
			actor.m_146870_();
		}
		helper.m_177412_();
	}

	/**
	 * An open gate with no observer must never admit a physical journey, and a zero
	 * global cap must refuse admission even with an observer present.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
	public static void unobservedSectAndGlobalCapRefuseAdmit(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		SectSavedData data = SectSavedData.get(level);
		BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
		SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
				level, 0x1490_0004L, center, true, 8);
		WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);
		try {
			// The sect is forced to count as unobserved. Begin still succeeds in data, but admit
			// must fail and allocate no ticket.
			data.forceSectDispatchUnobservedForGameTest(sect.id, true);
			helper.m_246336_(data.beginJourneyForGameTest(level, sect.id, actor.m_20148_(),
							SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_)),
					"The journey must begin (data layer) while the gate is open");
			helper.m_246336_(!data.admitPhysicalJourneyForGameTest(level, sect.id, actor.m_20148_()),
					"An unobserved sect must never materialise a physical journey (train root fix)");
			helper.m_246336_(!data.journeyHasTicketForGameTest(sect.id, actor.m_20148_()),
					"A refused admit (incl. begin's auto-admit) must allocate no chunk ticket");

			// The sect is observed again, but with a cap of zero, so this second refusal can come
			// only from the cap.
			data.forceSectDispatchUnobservedForGameTest(sect.id, false);
			// The cap is static and shared across tests, which is why the finally block puts it
			// back to Integer.MAX_VALUE.
			SectSavedData.setPhysicalJourneysGlobalCapForGameTest(0);
			helper.m_246336_(!data.admitPhysicalJourneyForGameTest(level, sect.id, actor.m_20148_()),
					"A zero global cap must refuse admit even with an observer present");

			// Integer.MAX_VALUE leaves headroom, so this admit succeeds and shows that both
			// earlier refusals came from the observer flag and the cap.
			SectSavedData.setPhysicalJourneysGlobalCapForGameTest(Integer.MAX_VALUE);
			helper.m_246336_(data.admitPhysicalJourneyForGameTest(level, sect.id, actor.m_20148_()),
					"With observer and headroom the admit must succeed");
		} finally {
			// Reset even when a check above has failed, so later tests in the batch are not
			// limited by a zero cap.
			SectSavedData.setPhysicalJourneysGlobalCapForGameTest(Integer.MAX_VALUE);
			ModCommonConfig.setSectJourneysEnabled(true);
			actor.m_146870_();
		}
		helper.m_177412_();
	}

	/**
	 * A physically admitted journey whose body was removed must still converge via
	 * data-only settlement while the gate is closed.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 300)
	public static void recallConvergesViaDataOnlyWhenBodyIsMissing(GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		SectSavedData data = SectSavedData.get(level);
		BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
		SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
				level, 0x1490_0005L, center, true, 8);
		WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);
		// Kept in a local because the queries after the removal below still need the member's id.
		java.util.UUID actorId = actor.m_20148_();
		try {
			helper.m_246336_(data.beginJourneyForGameTest(level, sect.id, actorId,
							SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_)),
					"The journey must begin while the gate is open");
			data.admitPhysicalJourneyForGameTest(level, sect.id, actorId);
			// Removed after admission but before the gate closes, so no recall pass can find a
			// body and settlement must go through data alone.
			actor.m_146870_();  // body gone before any recall pass

			ModCommonConfig.setSectJourneysEnabled(false);
			// 25 passes; the journey must reach none within them even without a body.
			for (int round = 0; round < 25; round++) {
				data.runDisabledGateRecallNowForGameTest(level);
			}
			helper.m_246336_("none".equals(data.journeyPhaseForGameTest(sect.id, actorId)),
					"Data-only settlement must converge a body-less journey to phase=none "
							+ "(never-converge fix); got=" + data.journeyPhaseForGameTest(sect.id, actorId));
			helper.m_246336_(!data.journeyHasTicketForGameTest(sect.id, actorId),
					"Data-only settlement must release the chunk ticket");
			helper.m_246336_(data.hasMemberForGameTest(sect.id, actorId),
					"Data-only settlement must keep the member on the roster");
		} finally {
			// The actor is normally removed before the recall loop, but an assertion or admit may
			// throw before that, so it is removed here if it is still present.
			ModCommonConfig.setSectJourneysEnabled(true);
			if (!actor.m_213877_()) {
				actor.m_146870_();
			}
		}
		helper.m_177412_();
	}

	/**
	 * Lays a floor under the center, then creates a wandering cultivator at the center with a
	 * fixed id as an ephemeral golden core elder. It adds the entity to the level, registers it in
	 * the sect data and returns it; if the entity cannot be created, the test fails.
	 */
	private static WanderingCultivatorEntity spawnMember(GameTestHelper helper, ServerLevel level,
			SectSavedData data, SectSavedData.SectRecord sect, BlockPos center) {
		// x and z each run from -1 to 1, giving a 3 by 3 platform of 9 blocks one below the
		// center, under where the member stands.
		for (int x = -1; x <= 1; x++) {
			for (int z = -1; z <= 1; z++) {
				level.m_7731_(center.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 2);
			}
		}
		WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
		// Creation can yield null; the test is failed and an exception is thrown so that no later
		// line touches a null entity.
		if (npc == null) {
			helper.m_177284_("Gate-test member must be creatable");
			throw new IllegalStateException("no npc");
		}
		// The 0.5 offsets on x and z put the member in the middle of the center block column
		// rather than on its corner.
		npc.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
		// A name-based UUID from "gate:" plus the sect id, so the same sect id always gives the
		// member the same UUID.
		npc.m_20084_(java.util.UUID.nameUUIDFromBytes(("gate:" + sect.id).getBytes()));
		npc.m_21557_(true);
		npc.makeEphemeralForGameTest();
		npc.setRealmForGameTest(Realm.GOLDEN_CORE);
		npc.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.ELDER, center);
		// The result of adding the entity is checked, and registration in the saved data happens
		// only after that.
		helper.m_246336_(level.m_7967_(npc), "Gate-test member must enter the level");
		// Registers the same sect id, ELDER role and center as were assigned on the entity, so the
		// entity's membership and the saved roster agree; the last three arguments are null.
		data.registerNpcMember(npc, sect.id, SectRole.ELDER, center, null, null, null);
		return npc;
	}
}
