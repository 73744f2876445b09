package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.cultivation.sect.SectDailyScheduleRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
    public static void livingSectNpcBountyRespectsTierValueAndBoardSettlement(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The height is forced to y 100 before the sect is generated around it.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_175288_(100);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_503L, center, false, 32);
        // The generated cultivation floor is waived only for this sect id.
        SectSavedData.exemptGeneratedCultivationFloorForGameTest(sect.id);
        SectTaskBoardFixture.prepareExit(helper, data, sect, center);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);
        worker.m_35311_().m_6211_();
        worker.m_35311_().m_19173_(new ItemStack(ModItems.PILL_CULTIVATION_HIGH.get()));
        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011902"), "S3PosterB"));
        poster.m_150109_().m_6211_();
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4), poster);

        try {
            // The returned inventory slot is passed to postPlayerTask as the reward argument, so
            // the reward is identified by slot rather than by amount.
            int reward = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()));
            // This is the economy precondition for the bounty test. One high spirit stone must
            // sell for at least a quarter of the high cultivation pill's buy price. If pricing is
            // retuned below that, the test fails here instead of at the NPC acceptance check.
            helper.m_246336_(SectShopPricing.sellContribution(new ItemStack(ModItems.HIGH_SPIRIT_STONE.get()), 1)
                            >= SectShopPricing.buyContribution(new ItemStack(ModItems.PILL_CULTIVATION_HIGH.get()), 1) / 4,
                    "The tier control must fund a price-eligible reward under the actual economy");
            // The remaining arguments are the required count, the reward count taken from the
            // slot, and the duration. The later one-day expiry case suggests the duration is in
            // days.
            helper.m_246336_(data.postPlayerTask(poster, sect.id, ModItems.PILL_CULTIVATION_HIGH.get(), 1, reward, 1, 3).changed(),
                    "Publish the high-tier request with adequate real reward");
            // The worker's tick counter is set to zero before the automation call, so the first
            // check starts from a fixed counter value.
            worker.f_19797_ = 0;
            data.tickNpcTaskAutomation(worker);
            // The worker is Qi Refining and already holds the pill, but it must still stay idle. A
            // request more than one tier above the NPC is refused whatever its inventory holds.
            helper.m_246336_(!data.expedition.busy(worker.m_20148_()),
                    "Qi NPC cannot take a request more than one tier above itself despite holding its item");
            // Foundation Building counts as the adjacent tier, so the same open request becomes
            // acceptable. Pending mail must still be 0, because acceptance starts an expedition
            // and does not settle the pill remotely.
            setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.FOUNDATION_BUILDING);
            helper.m_246336_(data.tickNpcTaskAutomation(worker) && data.expedition.busy(worker.m_20148_())
                            && data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                            ModItems.PILL_CULTIVATION_HIGH.get()) == 0,
                    "Adjacent-tier NPC accepts the real expedition, without remote inventory settlement"
                            + SectTaskBoardFixture.admissionState(data, sect, worker));
            // This checks conservation of the one pill: the count in inventory plus the count
            // escrowed in the NPC's own posting must total exactly 1.
            helper.m_246336_(countItem(worker, ModItems.PILL_CULTIVATION_HIGH.get())
                            + SectTaskBoardFixture.escrowedBy(sect, worker.m_20148_(), ModItems.PILL_CULTIVATION_HIGH.get()) == 1,
                    "Existing material stays in inventory or the NPC's separately funded posting, never remotely submitted to the player bounty");
            // The expedition is ended here so the worker is idle again before the underpriced case
            // below.
            data.expedition.death(worker.m_20148_());

            String first = data.firstTaskIdForRequiredItemForGameTest(sect.id, ModItems.PILL_CULTIVATION_HIGH.get());
            // The first request is cancelled so that only the cheap request remains open when
            // automation runs again.
            helper.m_246336_(data.cancelPlayerTask(poster, sect.id, first).changed(), "Release the prior escrow contract");
            // The reward is a single low spirit stone. Posting it succeeds, but the NPC must
            // reject it on price.
            int cheap = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
            helper.m_246336_(data.postPlayerTask(poster, sect.id, ModItems.ZHUJI_DAN.get(), 1, cheap, 1, 3).changed(),
                    "Players can publish a low reward; NPC pricing remains an independent filter");
            data.tickNpcTaskAutomation(worker);
            helper.m_246336_(!data.expedition.busy(worker.m_20148_())
                            && data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.ZHUJI_DAN.get()) == 0,
                    "The NPC must reject an underpriced request without fabricating its reward or material");
            helper.m_177412_();
        } finally {
            // Cleanup runs even when an assertion throws, because the saved data belongs to the
            // level rather than to this test.
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }


    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectPlayerPostConservesItemsAcrossCompleteCancelExpire(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_504L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011903"), "S3PosterC"));
        ServerPlayer worker = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011904"), "S3WorkerC"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        // The worker joins without an explicit role.
        data.joinPlayer(worker, sect.id);
        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4), poster, worker);

        try {
            // Complete path: publish deducts escrow, worker delivers and receives reward, poster requested mail receives items.
            int completeRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 2));
            helper.m_246336_(data.postPlayerTask(poster, sect.id, Items.f_42619_, 4, completeRewardSlot, 2, 3).changed(),
                    "Posting complete-path task should deduct escrow");
            helper.m_246336_(countItem(poster, ModItems.MID_SPIRIT_STONE.get()) == 0,
                    "Complete-path escrow should leave poster inventory at publish time");
            String completeTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42619_);
            helper.m_246336_(completeTaskId != null, "Posted carrot task should be discoverable");
            addToPlayerAndFindSlot(worker, new ItemStack(Items.f_42619_, 4));
            data.acceptTask(worker, null, completeTaskId);
            SectSavedData.TaskActionResult completed = data.turnInTask(worker, null, completeTaskId);
            helper.m_246336_(completed.changed(), "Worker should complete player market task");
            helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_42619_) == 4,
                    "Completed player task should move requested items into poster pending mail");
            helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 2,
                    "Completed player task should pay escrow reward to worker");
            // The worker is paid only from the escrowed stones. Contribution must stay 0.
            helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 0,
                    "Player bounties must not mint contribution on top of real escrow");

            // Cancel path: the poster cancels its own task, and cancellation returns escrow to poster mail.
            int cancelRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 2));
            // The result is not asserted here. The cancel assertion below depends on this post
            // having taken the 2 low stones into escrow.
            data.postPlayerTask(poster, sect.id, Items.f_42620_, 2, cancelRewardSlot, 2, 3);
            String cancelTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42620_);
            helper.m_246336_(cancelTaskId != null, "Posted potato task should be discoverable");
            helper.m_246336_(data.cancelPlayerTask(poster, sect.id, cancelTaskId).changed(),
                    "Poster should be able to cancel own posted task");
            helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 2,
                    "Cancelled task should return escrow to poster pending mail");

            // Expire path: overdue player tasks return escrow instead of destroying it.
            int expireRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
            data.postPlayerTask(poster, sect.id, Items.f_42732_, 1, expireRewardSlot, 3, 1);
            // 24_001 ticks is one full day of 24000 ticks plus one, which is just past the one-day
            // deadline of the task posted above.
            helper.m_246336_(data.expirePlayerTasksForGameTest(sect.id, level.m_46467_() + 24_001L),
                    "Forced expiry should process the one-day player task");
            // The mail count is cumulative. It is 2 stones returned by the cancel plus 3 returned
            // by the expiry, so 5. A count of 3 would mean the earlier return was lost, and more
            // than 5 would mean stones were duplicated.
            helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 5,
                    "Expired task should return escrow without duplicating or losing prior returned escrow");
            helper.m_177412_();
        } finally {
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }

    @GameTest(m_177043_ = "sectNightMeditationIsolationBatch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 400)
    public static void sectNpcNightMeditationAnchorsSafelyWithoutBedOccupancyOrDrift(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos rawCenter = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos center = rawCenter.m_175288_(Math.max(80, rawCenter.m_123342_()));
        Direction facing = Direction.EAST;
        BlockPos foot = center;
        BlockPos head = foot.m_121945_(facing);
        BlockPos meditationAnchor = center.m_122020_(4);
        BlockPos start = center.m_122025_(3);
        helper.m_177306_(20L, () -> {
            // Any cultivator or zombie within 12 blocks of the center is removed, so the only mob
            // moving in the cell is the NPC spawned below.
            AABB meditationCell = new AABB(center).m_82377_(12.0, 12.0, 12.0);
            level.m_45976_(WanderingCultivatorEntity.class, meditationCell).forEach(e -> e.m_146870_());
            level.m_45976_(Zombie.class, meditationCell).forEach(e -> e.m_146870_());
            // Fixed, complete template cell. Only this cell is hand-owned for the test.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 7; z++) {
                    BlockPos floor = center.m_7918_(x, -1, z);
                    level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 2);
                    level.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 2);
                }
            }
            // The bed halves, the anchor and the start each get a stone block beneath them, even
            // though the floor loop already covers them.
            level.m_7731_(foot.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(head.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(foot, Blocks.f_50028_.m_49966_()
                    .m_61124_(BedBlock.f_49440_, BedPart.FOOT)
                    .m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(head, Blocks.f_50028_.m_49966_()
                    .m_61124_(BedBlock.f_49440_, BedPart.HEAD)
                    .m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(meditationAnchor.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            // The anchor must keep sturdy ground and two clear body blocks. The assertion further
            // down checks exactly this shape.
            level.m_7731_(meditationAnchor, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(meditationAnchor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(start, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected isolated night-meditation test NPC entity to be creatable");
            // The sect id comes from the packed foot position, so separate runs in the batch get
            // separate ids. This NPC has no SectSavedData record and no board.
            String meditationSectId = "gametest_meditation_" + Long.toUnsignedString(foot.m_121878_());
            npc.assignSectMembership(meditationSectId, "Meditation Test Sect", SectRole.OUTER_DISCIPLE, meditationAnchor, foot, null, null, false);
            npc.disableAutomaticCombatTargetingForGameTest();
            npc.m_21530_();
            npc.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D, 0.0F, 0.0F);
            level.m_7967_(npc);
            // Time 18000 is midnight, which forces the night part of the daily schedule.
            level.m_8615_(18_000L);
            Vec3 expectedAnchor = Vec3.m_82512_(meditationAnchor);
            // This polls until the NPC is within 1.5 blocks of the anchor centre (squared distance
            // 2.25) and has finished navigating. The nested checks run only after that.
            helper.m_177425_().m_177552_(() -> helper.m_246336_(
                    npc.m_20182_().m_82557_(expectedAnchor) <= 1.5D * 1.5D && npc.m_21573_().m_26571_(),
                    "Sect NPC should navigate from its start position to the safe meditation anchor and stop there; "
                            + nightMeditationDebug(npc, level, foot, head, meditationAnchor))).m_177562_(() -> {
                String debug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                helper.m_246336_(!npc.m_5803_() && npc.m_21257_().isEmpty(),
                        "Sect NPC should meditate at night instead of entering its bed; " + debug);
                helper.m_246336_(!level.m_8055_(foot).m_61143_(BedBlock.f_49441_) && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                        "Night meditation should leave both bed halves unoccupied; " + debug);
                helper.m_246336_(npc.getSectDailyActivity() == SectDailyScheduleRules.Activity.NIGHT_MEDITATION,
                        "Night routine should expose NIGHT_MEDITATION as its synced activity; " + debug);
                helper.m_246336_(
                        level.m_8055_(meditationAnchor).m_60812_(level, meditationAnchor).m_83281_()
                                && level.m_8055_(meditationAnchor.m_7494_()).m_60812_(level, meditationAnchor.m_7494_()).m_83281_()
                                && level.m_8055_(meditationAnchor.m_7495_()).m_60783_(level, meditationAnchor.m_7495_(), Direction.UP),
                        "Night meditation anchor should have sturdy ground and two clear body blocks");
                helper.m_246336_(npc.m_20182_().m_82557_(expectedAnchor) <= 1.5D * 1.5D,
                        "Sect NPC should navigate from its start position to the safe meditation anchor; " + debug);
                helper.m_246336_(npc.m_21573_().m_26571_(),
                        "Sect NPC should stop path navigation after reaching its meditation anchor; " + debug);
                Vec3 anchoredPosition = npc.m_20182_();
                int tickCountBeforeImpulse = npc.f_19797_;
                // The settled NPC is pushed 0.35 on both horizontal axes. After 5 ticks it must
                // have moved at most about 0.14 blocks (squared distance 0.02) and have almost no
                // horizontal speed left.
                npc.m_20334_(0.35D, 0.0D, 0.35D);
                helper.m_177306_(5L, () -> {
                    String driftDebug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                    Vec3 movement = npc.m_20184_();
                    // If no entity tick had run, the drift checks would pass trivially.
                    helper.m_246336_(npc.f_19797_ > tickCountBeforeImpulse,
                            "Night meditation impulse check must include a real entity tick; " + driftDebug);
                    helper.m_246336_(npc.m_20182_().m_82557_(anchoredPosition) <= 0.02D,
                            "Night meditation anchor should prevent a settled NPC from drifting; " + driftDebug);
                    helper.m_246336_(
                            movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_ <= 1.0E-8D,
                            "Night meditation should cancel horizontal residual movement; " + driftDebug);
                    helper.m_246336_(!npc.m_5803_() && !level.m_8055_(foot).m_61143_(BedBlock.f_49441_) && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                            "Drift correction must not fall back to legacy bed sleep; " + driftDebug);
                    // The NPC is discarded here because the fixture cleanup used by the other
                    // tests does not apply to it.
                    npc.m_146870_();
                    helper.m_177412_();
                });
            });
        });
    }


    /**
     * 验证自动生成宗门具备可控阵营，且该阵营在创建与持久化后稳定映射到成员道德区间。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedSectAlignmentControlsMemberMorality(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord righteousSect = data.getOrCreateGeneratedSect(level, 108_901L, center, false, 32);
        // Three distinct seeds and centers 2 blocks apart give three separate sects, one for each
        // alignment.
        SectSavedData.SectRecord neutralSect = data.getOrCreateGeneratedSect(level, 108_902L, center.m_122030_(2), false, 32);
        SectSavedData.SectRecord evilSect = data.getOrCreateGeneratedSect(level, 108_903L, center.m_122030_(4), false, 32);
        // 通过显式测试入口固定阵营。
        data.setAlignmentForGameTest(righteousSect.id, SectAlignment.RIGHTEOUS);
        data.setAlignmentForGameTest(neutralSect.id, SectAlignment.NEUTRAL);
        data.setAlignmentForGameTest(evilSect.id, SectAlignment.EVIL);

        WanderingCultivatorEntity righteous = createSectNpc(helper, level, data, righteousSect, SectRole.OUTER_DISCIPLE, center.m_122013_(2));
        WanderingCultivatorEntity neutral = createSectNpc(helper, level, data, neutralSect, SectRole.OUTER_DISCIPLE, center);
        // 故意注入与目标不同的道德，用于验证成员绑定时会按宗门阵营重新校准。
        neutral.setMorality(120);
        neutral.assignSectMembership(neutralSect.id, neutralSect.name, SectRole.OUTER_DISCIPLE, center, null, null, null, false);
        WanderingCultivatorEntity evil = createSectNpc(helper, level, data, evilSect, SectRole.OUTER_DISCIPLE, center.m_122020_(2));

        assertNpcMoralityMatchesSectAlignment(helper, righteous, SectAlignment.RIGHTEOUS, "righteous sect");
        assertNpcMoralityMatchesSectAlignment(helper, neutral, SectAlignment.NEUTRAL, "neutral sect");
        assertNpcMoralityMatchesSectAlignment(helper, evil, SectAlignment.EVIL, "evil sect");

        // The data is written to NBT and loaded into a new instance, so the alignment check below
        // reads the persisted value, not the live record.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        SectSavedData loaded = SectSavedData.load(saved);
        helper.m_246336_(loaded.byId(evilSect.id).map(record -> record.alignment == SectAlignment.EVIL).orElse(false),
                "Generated sect alignment should persist through SectSavedData NBT");
        helper.m_177412_();
    }

    /**
     * 验证宗门正常生活演化会推进 NPC 年龄和修为，且不会让健康成员直接离队。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickAdvancesNpcAgeAndCultivationProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_601L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // The member starts at age 10 days, with 0.10 passed as the second life value.
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.10D);
        double beforeProgress = data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_());

        // The tick simulates 0.01 days. The age threshold 10.009 accepts any advance above 0.009,
        // leaving room for floating-point rounding.
        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 0.01D, false), "Forced sect life tick should advance interacted sect data");
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, disciple.m_20148_()) > 10.009D,
                "NPC age should advance by the simulated game days");
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) > beforeProgress,
                "NPC cultivation progress should advance during the sect life tick");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, disciple.m_20148_()),
                "Normal life tick should not remove a living NPC member");
        helper.m_177412_();
    }
}
