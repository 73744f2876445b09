/*
 * Runs in-world game tests against SectSavedData to check how the sect-journey config switch gates
 * journeys: refusing to begin them, recalling active ones, and admitting physical ones only for
 * observed sects under a global cap. Each test builds its own isolated generated sect, spawns one
 * elder member through spawnMember, then drives the data layer through its game-test hooks and
 * checks phase, ticket, expedition and roster state. Tests that change the switch or the cap put
 * them back in finally, and the after-batch hook switches journeys back on again. All tests share
 * one batch name, so that hook runs after them.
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
 * 宗门远游总开关的 GameTest：关闸拒绝发车并报告原因、关闸召回在途远游并释放 chunk ticket、
 * 召回幂等、未观测宗门与全局上限拒绝 admit、无 body 的远游也能靠数据收敛。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectJourneyGateGameTests {
    /**
     * Shared batch name; the afterBatch hook is bound to this same constant, so any new test must
     * use it to get the config reset.
     */
    private static final String BATCH = "sectJourneyGateBatch";
    /**
     * Relative floor height; tests centre the member at FLOOR_Y + 2, and spawnMember lays the
     * floor one block lower, at relative y 3.
     */
    private static final int FLOOR_Y = 2;

    /**
     * Only static test methods and a static hook live here, so no instance is ever needed.
     */
    private SectJourneyGateGameTests() {
    }

    /** 批尾把远游总开关复位为开启。 */
    @AfterBatch(m_177036_ = BATCH)
    public static void afterBatch(ServerLevel level) {
        // Each test also restores the switch in its own finally; this batch-level reset keeps
        // later batches starting with journeys enabled.
        ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, true);
    }

    // ================================================================
    // 总闸 1：关闭总开关 = 硬闸
    // ================================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void disabledGateRefusesDispatchAndReportsReason(GameTestHelper helper) {
        // Every test repeats this setup: the level's saved data, a centre at relative (8, 4, 8)
        // passed through the helper, an isolated sect with its own seed, and one member.
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 344981505L, center, true, 8);
        WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);

        try {
            // The gate is closed before begin is called, so the refusal path, not recall, is what
            // gets exercised.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, false);
            boolean began = data.beginJourneyForGameTest(level, sect.id, actor.m_20148_(),
                    SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_));
            // The blocker is read for the same sect and member right after the refused begin, so
            // it reflects the reason that stopped this attempt.
            String blocker = data.journeyBlockerForGameTest(level, sect.id, actor.m_20148_());

            helper.m_246336_(!began,
                    "A disabled gate must refuse to begin any journey (old code: dispatches)");
            // 必须断言 reason 的精确字符串，而不是只看是否被拦下。
            helper.m_246336_("sect journeys disabled by config".equals(blocker),
                    "The blocker must name the config reason, not a guessed cause; got=" + blocker);
            // A refused begin must leave no side effect, so the expedition flag is checked as well
            // as the boolean result.
            helper.m_246336_(!data.memberOnExpeditionForGameTest(sect.id, actor.m_20148_()),
                    "No member may be marked on-expedition while the gate is closed");
        } finally {
            // Reopening the gate here, before the actor goes, means a failed check cannot leave
            // journeys disabled for the rest of the batch.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, true);
            actor.m_146870_();
        }
        helper.m_177412_();
    }

    // ================================================================
    // 总闸 2：关闭总开关 = 召回在途远游
    // ================================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 300)
    public static void closingGateRecallsActiveJourneyAndReleasesTicket(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 344981506L, center, true, 8);
        WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);

        try {
            // Captured only for the failure message, to show whether the switch was already closed
            // when begin ran.
            boolean enabledBefore = ModCommonConfig.sectJourneysEnabled();
            boolean began = data.beginJourneyForGameTest(level, sect.id, actor.m_20148_(),
                    SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_));
            // The ternary builds the long diagnostic suffix only when began is false, so the extra
            // lookups run just on failure; it dumps switch state before and after, blocker,
            // membership, phase and entity liveness.
            helper.m_246336_(began, "The journey must begin while the gate is open"
                    + (began ? "" : " [enabledBefore=" + enabledBefore
                            + ", enabledAfter=" + ModCommonConfig.sectJourneysEnabled()
                            + ", blocker=" + data.journeyBlockerForGameTest(level, sect.id, actor.m_20148_())
                            + ", member=" + data.hasMemberForGameTest(sect.id, actor.m_20148_())
                            + ", phase=" + data.journeyPhaseForGameTest(sect.id, actor.m_20148_())
                            + ", alive=" + actor.m_6084_()
                            + ", removed=" + actor.m_213877_()
                            + ", lookup=" + (level.m_8791_(actor.m_20148_()) == actor)
                            + ", awaiting=" + actor.isAwaitingDeathReceiptReconcile() + "]"));
            // 显式 admit 后远游才持有 chunk ticket。
            data.admitPhysicalJourneyForGameTest(level, sect.id, actor.m_20148_());
            // The ticket is checked before the gate closes, so the later no-ticket check proves
            // recall released it rather than that none was ever taken.
            helper.m_246336_(data.journeyHasTicketForGameTest(sect.id, actor.m_20148_()),
                    "An admitted physical journey must hold a chunk ticket");

            // Closing the switch only changes config; nothing settles until the recall pass below
            // is run.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, false);
            // Forty passes give recall room to finish settling over several calls; the checks only
            // look at the state after the last one.
            for (int round = 0; round < 40; round++) {
                data.runDisabledGateRecallNowForGameTest(level);
            }
            helper.m_246336_("none".equals(data.journeyPhaseForGameTest(sect.id, actor.m_20148_())),
                    "A closed gate must recall and settle the active journey to phase=none; got="
                            + data.journeyPhaseForGameTest(sect.id, actor.m_20148_()));
            // Ticket release is checked apart from phase, since a journey could reach phase none
            // and still hold its ticket.
            helper.m_246336_(!data.journeyHasTicketForGameTest(sect.id, actor.m_20148_()),
                    "Recall must release the journey chunk ticket (no level-31 leak)");
            helper.m_246336_(!data.memberOnExpeditionForGameTest(sect.id, actor.m_20148_()),
                    "Recall must clear the on-expedition flag");
            // Recall must settle the journey without dropping the member from the sect roster.
            helper.m_246336_(data.hasMemberForGameTest(sect.id, actor.m_20148_()),
                    "Recall must NOT delete the member (member loss is the very complaint)");
        } finally {
            ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, true);
            actor.m_146870_();
        }
        helper.m_177412_();
    }

    // ================================================================
    // 总闸 2'：召回幂等
    // ================================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void recallIsIdempotentAndCheap(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 344981507L, center, true, 8);
        WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);

        try {
            // The begin result is not checked here; this test only cares that many recall passes
            // leave the phase at none.
            data.beginJourneyForGameTest(level, sect.id, actor.m_20148_(),
                    SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_));
            ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, false);
            // 反复召回，远游必须保持已结算状态。
            for (int round = 0; round < 140; round++) {
                data.runDisabledGateRecallNowForGameTest(level);
            }
            helper.m_246336_("none".equals(data.journeyPhaseForGameTest(sect.id, actor.m_20148_())),
                    "Idempotent recall must keep the journey settled across repeated passes");
        } finally {
            ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, true);
            actor.m_146870_();
        }
        helper.m_177412_();
    }

    // ================================================================
    // 总闸 5：未观测宗门与全局上限拒绝 admit
    // ================================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 200)
    public static void unobservedSectAndGlobalCapRefuseAdmit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 344981508L, center, true, 8);
        WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);

        try {
            // Marking the sect unobserved before begin means any admit tried inside begin also
            // meets the unobserved sect.
            data.forceSectDispatchUnobservedForGameTest(sect.id, true);
            helper.m_246336_(data.beginJourneyForGameTest(level, sect.id, actor.m_20148_(),
                    SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_)),
                    "The journey must begin (data layer) while the gate is open");
            // Begin succeeds on the data side, but the explicit admit must be refused while the
            // sect is unobserved.
            helper.m_246336_(!data.admitPhysicalJourneyForGameTest(level, sect.id, actor.m_20148_()),
                    "An unobserved sect must never materialise a physical journey (train root fix)");
            // Covers both the explicit admit above and any admit made during begin: neither may
            // leave a ticket behind.
            helper.m_246336_(!data.journeyHasTicketForGameTest(sect.id, actor.m_20148_()),
                    "A refused admit (incl. begin's auto-admit) must allocate no chunk ticket");

            // The observer is restored before the cap is set to zero, so the cap is the only thing
            // that can block the next admit.
            data.forceSectDispatchUnobservedForGameTest(sect.id, false);
            SectSavedData.setPhysicalJourneysGlobalCapForGameTest(0);
            helper.m_246336_(!data.admitPhysicalJourneyForGameTest(level, sect.id, actor.m_20148_()),
                    "A zero global cap must refuse admit even with an observer present");

            // With the cap at Integer.MAX_VALUE and an observer present, no blocker is left, so
            // admit must now return true.
            SectSavedData.setPhysicalJourneysGlobalCapForGameTest(Integer.MAX_VALUE);
            helper.m_246336_(data.admitPhysicalJourneyForGameTest(level, sect.id, actor.m_20148_()),
                    "With observer and headroom the admit must succeed");
        } finally {
            // The cap is static, not per level, so it must be reset here or later tests would
            // inherit a zero cap.
            SectSavedData.setPhysicalJourneysGlobalCapForGameTest(Integer.MAX_VALUE);
            ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, true);
            actor.m_146870_();
        }
        helper.m_177412_();
    }

    // ================================================================
    // 总闸 收敛：无 body 的 admitted 远游仍被召回收敛
    // ================================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 300)
    public static void recallConvergesViaDataOnlyWhenBodyIsMissing(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, FLOOR_Y + 2, 8));
        SectSavedData.SectRecord sect = data.createIsolatedGeneratedSectForGameTest(
                level, 344981509L, center, true, 8);
        WanderingCultivatorEntity actor = spawnMember(helper, level, data, sect, center);
        // The id is kept in a local because the checks below run after the actor has been removed.
        UUID actorId = actor.m_20148_();

        try {
            helper.m_246336_(data.beginJourneyForGameTest(level, sect.id, actorId,
                    SectSavedData.JourneyKind.GATHER, new ItemStack(Items.f_151050_)),
                    "The journey must begin while the gate is open");
            // Admit is called so a ticket exists before the body goes; recall must then release it
            // without an entity to act on.
            data.admitPhysicalJourneyForGameTest(level, sect.id, actorId);
            actor.m_146870_(); // body 消失，票仍在

            ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, false);
            // Twenty-five passes must be enough to settle a journey whose member entity is gone,
            // using saved data alone.
            for (int round = 0; round < 25; round++) {
                data.runDisabledGateRecallNowForGameTest(level);
            }
            helper.m_246336_("none".equals(data.journeyPhaseForGameTest(sect.id, actorId)),
                    "Data-only settlement must converge a body-less journey to phase=none (never-converge fix); got="
                            + data.journeyPhaseForGameTest(sect.id, actorId));
            helper.m_246336_(!data.journeyHasTicketForGameTest(sect.id, actorId),
                    "Data-only settlement must release the chunk ticket");
            // Losing the body must not cost the member its place on the roster.
            helper.m_246336_(data.hasMemberForGameTest(sect.id, actorId),
                    "Data-only settlement must keep the member on the roster");
        } finally {
            // The actor is normally removed when its body is dropped, but an assertion or admit
            // may throw before that, so it is removed here if it is still present.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.ENABLE_SECT_JOURNEYS, true);
            if (!actor.m_213877_()) {
                actor.m_146870_();
            }
        }
        helper.m_177412_();
    }

    private static WanderingCultivatorEntity spawnMember(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            BlockPos center
    ) {
        // 在 center 脚下铺一块 3×3 地板。
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                // Lays a 3×3 floor one block below the centre, from x−1..x+1 and z−1..z+1; for
                // relative centre (8, 4, 8) that is x 7–9, z 7–9 at relative y 3.
                level.m_7731_(center.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), 2);
            }
        }
        // Creation through the registered entity type can give null, which is handled just below.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("Gate-test member must be creatable");
            // Throwing after reporting the failure makes sure the method never returns null, even
            // if the report call returns normally.
            throw new IllegalStateException("no npc");
        }
        // Adding 0.5 to x and z puts the member in the middle of the centre block, at the centre's
        // height, with zero yaw and pitch.
        npc.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Name-based UUID from "gate:" plus the sect id, so the same sect id always gives the same
        // member UUID.
        npc.m_20084_(UUID.nameUUIDFromBytes(("gate:" + sect.id).getBytes()));
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        // Membership is set on the entity here and registered in saved data below with the same
        // sect, ELDER role and centre, so both sides agree.
        npc.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.ELDER, center);
        // Fails the test if the level will not take the entity, before it is registered as a sect
        // member.
        helper.m_246336_(level.m_7967_(npc), "Gate-test member must enter the level");
        data.registerNpcMember(npc, sect.id, SectRole.ELDER, center, null, null, null);
        return npc;
    }
}
