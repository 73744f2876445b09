package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectGatherTaskLoopRewardsNpcThenBreaksThrough(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        // Each test uses its own seed: 86502, 86503 and 86504.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86502L, center, false, 32);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        prepareQiPeakNpc(data, sect.id, worker.m_20148_(), 10.0);

        ServerPlayer poster = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011901"), "S3Poster"));
        poster.m_7678_(center.m_123341_() + 3.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0F, 0.0F);
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        int rewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));

        SectSavedData.TaskActionResult posted = data.postPlayerTask(poster, sect.id, Items.f_41837_, 3, rewardSlot, 9, 3);
        helper.m_246336_(posted.changed(), "Posting a gatherable player task should succeed");
        // The full 9 stacked in the reward slot must leave at posting, before any NPC has taken
        // the task.
        helper.m_246336_(countItem(poster, ModItems.ZHUJI_DAN.get()) == 0, "Posting should immediately deduct escrow reward from poster inventory");

        data.tickSectLifeForGameTest(level, sect.id, 0.1, true);
        helper.m_246336_(data.memberOnExpeditionForGameTest(sect.id, worker.m_20148_()), "NPC should accept the gatherable task and enter expedition state");
        // Cargo is added directly instead of gathered. Its 3 items match the requested amount, so
        // the return can complete the task.
        data.addJourneyCargoForGameTest(sect.id, worker.m_20148_(), new ItemStack(Items.f_41837_, 3));
        helper.m_246336_(data.forceJourneyReturnForGameTest(level, sect.id, worker.m_20148_(), ""), "Completed real cargo should enter the return phase");
        helper.m_246336_(
                data.settleJourneyDataLayerForGameTest(level, sect.id, worker.m_20148_()),
                "Data-layer return should use the same terminal task commit");
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_41837_) == 3,
                "Gathered task output should be delivered to poster pending mail");
        // The 9 rewarded ZHUJI_DAN are what let the NPC, prepared at Qi peak above, break through
        // to Foundation Building.
        helper.m_246336_(data.memberRealmIdForGameTest(sect.id, worker.m_20148_()).equals(Realm.FOUNDATION_BUILDING.id()),
                "Rewarded breakthrough material should feed S2 consumption and promote the NPC");
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) > 0, "NPC should receive contribution reward from the completed player task");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TASK_COMPLETED) > 0, "Completion should append a sect task event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNpcMarketRespectsTierAndNonGatherInventory(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86503L, center, false, 32);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);

        ServerPlayer poster = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011902"), "S3PosterB"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        int lowStoneSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
        helper.m_246336_(data.postPlayerTask(poster, sect.id, ModItems.PILL_CULTIVATION_HIGH.get(), 1, lowStoneSlot, 1, 3).changed(),
                "Posting high-tier manufactured task should succeed");

        // The item is placed in personal storage before the first tick, so only the realm tier can
        // stop this first attempt.
        data.addMemberPersonalStackForGameTest(sect.id, worker.m_20148_(), new ItemStack(ModItems.PILL_CULTIVATION_HIGH.get()));
        data.tickSectLifeForGameTest(level, sect.id, 0.1, true);
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.PILL_CULTIVATION_HIGH.get()) == 0,
                "Qi NPC should not take a task more than one realm tier above itself even when holding the item");

        data.setMemberCultivationForGameTest(sect.id, worker.m_20148_(), Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        data.tickSectLifeForGameTest(level, sect.id, 0.1, true);
        // Exactly 1 shows the item held since the refused tick is still there and is handed over
        // only once.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.PILL_CULTIVATION_HIGH.get()) == 1,
                "Foundation NPC should complete the now-adjacent manufactured task from personal storage");

        int secondRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
        helper.m_246336_(data.postPlayerTask(poster, sect.id, ModItems.ZHUJI_DAN.get(), 1, secondRewardSlot, 1, 3).changed(),
                "Posting non-gather manufactured task should succeed");
        data.tickSectLifeForGameTest(level, sect.id, 0.1, true);
        // No ZHUJI_DAN was put in personal storage. A non-gather task must therefore stay
        // unfinished rather than be filled from nothing.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.ZHUJI_DAN.get()) == 0,
                "NPC should not fabricate non-gather manufactured goods when personal storage lacks them");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectPlayerPostConservesItemsAcrossCompleteCancelExpire(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86504L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);

        ServerPlayer poster = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011903"), "S3PosterC"));
        ServerPlayer worker = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011904"), "S3WorkerC"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        data.joinPlayer(worker, sect.id);

        int completeRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 2));
        helper.m_246336_(data.postPlayerTask(poster, sect.id, Items.f_42619_, 4, completeRewardSlot, 2, 3).changed(),
                "Posting complete-path task should deduct escrow");
        // Both stones leave the poster at posting. The worker's count of 2 below can only come
        // from the escrow payout.
        helper.m_246336_(countItem(poster, ModItems.MID_SPIRIT_STONE.get()) == 0, "Complete-path escrow should leave poster inventory at publish time");
        String completeTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42619_);
        helper.m_246336_(completeTaskId != null, "Posted carrot task should be discoverable");
        addToPlayerAndFindSlot(worker, new ItemStack(Items.f_42619_, 4));
        data.acceptTask(worker, null, completeTaskId);
        SectSavedData.TaskActionResult completed = data.turnInTask(worker, null, completeTaskId);
        helper.m_246336_(completed.changed(), "Worker should complete player market task");
        // Requested items go to the poster's pending mail, not straight into the inventory.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_42619_) == 4,
                "Completed player task should move requested items into poster pending mail");
        helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 2, "Completed player task should pay escrow reward to worker");
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) > 0, "Player market completion should award contribution");

        int cancelRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 2));
        // The result is not asserted here. The lookup and the cancel below fail if posting did not
        // happen.
        data.postPlayerTask(poster, sect.id, Items.f_42620_, 2, cancelRewardSlot, 2, 3);
        String cancelTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42620_);
        helper.m_246336_(cancelTaskId != null, "Posted potato task should be discoverable");
        helper.m_246336_(data.cancelPlayerTask(poster, sect.id, cancelTaskId).changed(), "Poster should be able to cancel own posted task");
        // Cancelled escrow returns through pending mail, and this count is what the expiry total
        // below builds on.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 2,
                "Cancelled task should return escrow to poster pending mail");

        int expireRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
        data.postPlayerTask(poster, sect.id, Items.f_42732_, 1, expireRewardSlot, 3, 1);
        // 24001 is one full day of 24000 ticks plus one. That puts the check just past the
        // deadline of the task posted with a duration of 1 above.
        helper.m_246336_(data.expirePlayerTasksForGameTest(sect.id, level.m_46467_() + 24001L), "Forced expiry should process the one-day player task");
        // The expected 5 is the 2 stones already returned by the cancelled task plus the 3 from
        // this expired one. Any duplicated or dropped escrow changes the total.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 5,
                "Expired task should return escrow without duplicating or losing prior returned escrow");
        helper.m_177412_();
    }

    @GameTest(
            m_177043_ = "sectNightMeditationIsolationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 280)
    public static void sectNpcNightMeditationAnchorsSafelyWithoutBedOccupancyOrDrift(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos rawCenter = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos center = rawCenter.m_175288_(Math.max(
                80, rawCenter.m_123342_()));
        Direction facing = Direction.EAST;
        BlockPos foot = center;
        BlockPos head = foot.m_121945_(facing);
        BlockPos meditationAnchor = center.m_122020_(4);
        BlockPos start = center.m_122025_(3);

        // The nested waits of 20, 180 and 5 add up to 205, which stays under the 280 given on the
        // annotation.
        helper.m_177306_(20L, () -> {
            // Clear leftover cultivators and zombies from the test cell.
            AABB meditationCell = new AABB(center).m_82377_(12.0D, 12.0D, 12.0D);
            level.m_45976_(WanderingCultivatorEntity.class, meditationCell)
                    .forEach(Entity::m_146870_);
            level.m_45976_(Zombie.class, meditationCell)
                    .forEach(Entity::m_146870_);

            // The 11 by 13 area has a solid floor and two clear blocks above each cell, so nothing
            // in the cell blocks the path from start to anchor.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 7; z++) {
                    BlockPos floor = center.m_7918_(x, -1, z);
                    level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 2);
                    level.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 2);
                }
            }
            // Give both bed halves a sturdy floor before placing the bed.
            level.m_7731_(foot.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(head.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(foot, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.FOOT).m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(head, Blocks.f_50028_.m_49966_().m_61124_(BedBlock.f_49440_, BedPart.HEAD).m_61124_(BedBlock.f_54117_, facing), 2);

            // Solid ground and two clear blocks at the meditation anchor and at the start cell.
            level.m_7731_(meditationAnchor.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(meditationAnchor, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(meditationAnchor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(start, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7494_(), Blocks.f_50016_.m_49966_(), 2);

            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected isolated night-meditation test NPC entity to be creatable");
            // The id is derived from the foot position so each test cell gets its own sect. The
            // unsigned form keeps a minus sign out of the id.
            String meditationSectId = "gametest_meditation_"
                    + Long.toUnsignedString(foot.m_121878_());
            npc.assignSectMembership(
                    meditationSectId,
                    "Meditation Test Sect",
                    SectRole.OUTER_DISCIPLE,
                    meditationAnchor,
                    foot,
                    null,
                    null,
                    false);
            // This keeps combat targeting from pulling the NPC off its routine, so the position
            // checks depend only on night meditation.
            npc.disableAutomaticCombatTargetingForGameTest();
            npc.m_21530_();
            npc.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D, 0.0F, 0.0F);
            // The NPC is added to the level before the time is changed, so its first ticks already
            // run under the night routine.
            level.m_7967_(npc);
            level.m_8615_(18000L);

            // The expected position is the centre of the anchor block. The distance check below
            // measures from there.
            Vec3 expectedAnchor = Vec3.m_82512_(meditationAnchor);
            helper.m_177306_(180L, () -> {
                // The debug text is rebuilt at check time so failures report the NPC and bed state
                // as they are at that moment.
                String debug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                helper.m_246336_(!npc.m_5803_() && npc.m_21257_().isEmpty(),
                        "Sect NPC should meditate at night instead of entering its bed; " + debug);
                helper.m_246336_(!level.m_8055_(foot).m_61143_(BedBlock.f_49441_)
                                && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                        "Night meditation should leave both bed halves unoccupied; " + debug);
                helper.m_246336_(npc.getSectDailyActivity()
                                == SectDailyScheduleRules.Activity.NIGHT_MEDITATION,
                        "Night routine should expose NIGHT_MEDITATION as its synced activity; " + debug);
                // The anchor needs empty collision at its own block and the block above, and a
                // floor that is sturdy on its upper face.
                helper.m_246336_(level.m_8055_(meditationAnchor)
                        .m_60812_(level, meditationAnchor).m_83281_()
                        && level.m_8055_(meditationAnchor.m_7494_())
                        .m_60812_(level, meditationAnchor.m_7494_()).m_83281_()
                        && level.m_8055_(meditationAnchor.m_7495_())
                        .m_60783_(level, meditationAnchor.m_7495_(), Direction.UP),
                        "Night meditation anchor should have sturdy ground and two clear body blocks");
                helper.m_246336_(npc.m_20182_().m_82557_(expectedAnchor) <= 2.25D,
                        "Sect NPC should navigate from its start position to the safe meditation anchor; "
                                + debug);
                helper.m_246336_(npc.m_21573_().m_26571_(),
                        "Sect NPC should stop path navigation after reaching its meditation anchor; "
                                + debug);

                // Drift is measured from where the NPC settled, not from the anchor centre, so
                // earlier settling error does not count.
                Vec3 anchoredPosition = npc.m_20182_();
                // The tick count is captured before the impulse so the nested check can prove at
                // least one real tick followed it.
                int tickCountBeforeImpulse = npc.f_19797_;
                // This horizontal push tests the anchor. A meditating NPC must absorb it within
                // the following 5-tick wait rather than slide away.
                npc.m_20334_(0.35D, 0.0D, 0.35D);
                helper.m_177306_(5L, () -> {
                    String driftDebug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                    Vec3 movement = npc.m_20184_();
                    // The tick counter must have advanced since the impulse. Otherwise the drift
                    // checks could pass simply because no entity tick ran.
                    helper.m_246336_(npc.f_19797_ > tickCountBeforeImpulse,
                            "Night meditation impulse check must include a real entity tick; " + driftDebug);
                    helper.m_246336_(npc.m_20182_().m_82557_(anchoredPosition) <= 0.02D,
                            "Night meditation anchor should prevent a settled NPC from drifting; " + driftDebug);
                    // This sums only the squared x and z velocity. A limit of 1.0E-8 allows a
                    // horizontal speed of at most 1.0E-4, so the vertical component is ignored.
                    helper.m_246336_(movement.f_82479_ * movement.f_82479_
                                    + movement.f_82481_ * movement.f_82481_ <= 1.0E-8D,
                            "Night meditation should cancel horizontal residual movement; " + driftDebug);
                    helper.m_246336_(!npc.m_5803_()
                                    && !level.m_8055_(foot).m_61143_(BedBlock.f_49441_)
                                    && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                            "Drift correction must not fall back to legacy bed sleep; " + driftDebug);
                    // The NPC is removed before success, as leftovers are cleared at setup, so
                    // later tests in the batch start without it.
                    npc.m_146870_();
                    helper.m_177412_();
                });
            });
        });
    }
}
