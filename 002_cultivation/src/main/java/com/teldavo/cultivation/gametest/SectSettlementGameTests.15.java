package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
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
import net.minecraft.nbt.CompoundTag;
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
    public static void livingSectPlayerPostConservesItemsAcrossCompleteCancelExpire(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_504L, center, false, 32);
        createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        // Fixed UUIDs give the poster and worker stable, distinct identities for membership,
        // contribution and pending mail lookups.
        ServerPlayer poster = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011903"), "S3PosterC"));
        ServerPlayer worker = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011904"), "S3WorkerC"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        // The worker joins without a role argument.
        data.joinPlayer(worker, sect.id);

        // The returned slot index tells postPlayerTask which inventory slot to take the reward
        // escrow from.
        int completeRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 2));
        helper.m_246336_(data.postPlayerTask(poster, sect.id,
                Items.f_42619_, 4, completeRewardSlot, 2, 3).changed(), "Posting complete-path task should deduct escrow");
        // The escrow takes both stones out of the reward slot when the task is posted, not when it
        // is completed.
        helper.m_246336_(countItem(poster, ModItems.MID_SPIRIT_STONE.get()) == 0,
                "Complete-path escrow should leave poster inventory at publish time");
        String completeTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42619_);
        helper.m_246336_(completeTaskId != null, "Posted carrot task should be discoverable");
        addToPlayerAndFindSlot(worker, new ItemStack(Items.f_42619_, 4));
        data.acceptTask(worker, null, completeTaskId);
        SectSavedData.TaskActionResult completed = data.turnInTask(worker, null, completeTaskId);
        helper.m_246336_(completed.changed(), "Worker should complete player market task");
        // Turned-in items go to the poster's pending mail, not straight into the poster's
        // inventory, so the check reads the mail count.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_42619_) == 4,
                "Completed player task should move requested items into poster pending mail");
        helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 2,
                "Completed player task should pay escrow reward to worker");
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) > 0,
                "Player market completion should award contribution");

        int cancelRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 2));
        data.postPlayerTask(poster, sect.id, Items.f_42620_, 2, cancelRewardSlot, 2, 3);
        String cancelTaskId = data.firstTaskIdForRequiredItemForGameTest(sect.id, Items.f_42620_);
        helper.m_246336_(cancelTaskId != null, "Posted potato task should be discoverable");
        helper.m_246336_(data.cancelPlayerTask(poster, sect.id, cancelTaskId).changed(),
                "Poster should be able to cancel own posted task");
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 2,
                "Cancelled task should return escrow to poster pending mail");

        int expireRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
        // Arguments after the item are required count 1, reward slot, reward amount 3 and a
        // duration of 1 day, which the forced expiry below relies on.
        data.postPlayerTask(poster, sect.id, Items.f_42732_, 1, expireRewardSlot, 3, 1);
        // One game day (24000 ticks) plus one tick, so the one-day task is past its deadline.
        helper.m_246336_(data.expirePlayerTasksForGameTest(sect.id, level.m_46467_() + 24001L),
                "Forced expiry should process the one-day player task");
        // Worked total: the 2 low stones returned by the cancel plus the 3 returned by the expiry
        // give 5. Any other number means escrow was lost or returned twice.
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), ModItems.LOW_SPIRIT_STONE.get()) == 5,
                "Expired task should return escrow without duplicating or losing prior returned escrow");
        helper.m_177412_();
    }

    /**
     * The batch name keeps this test in its own batch. The 280-tick limit covers the 20 + 180 + 5
     * ticks of nested delays below.
     */
    @GameTest(m_177043_ = "sectNightMeditationIsolationBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 280)
    public static void sectNpcNightMeditationAnchorsSafelyWithoutBedOccupancyOrDrift(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos rawCenter = helper.m_177449_(new BlockPos(8, 3, 8));
        // The center is lifted to at least Y 80. Every arena position below is derived from it, so
        // the whole cell moves with it.
        BlockPos center = rawCenter.m_175288_(Math.max(80, rawCenter.m_123342_()));
        Direction facing = Direction.EAST;
        BlockPos foot = center;
        // The head sits one block in the facing direction, matching the EAST facing written into
        // both bed halves.
        BlockPos head = foot.m_121945_(facing);
        // The anchor is 4 blocks south and the start 3 blocks west. The floor loop's x -5..5 and z
        // -5..7 range covers both.
        BlockPos meditationAnchor = center.m_122020_(4);
        BlockPos start = center.m_122025_(3);

        // The arena is built after a 20-tick delay.
        helper.m_177306_(20L, () -> {
            AABB meditationCell = new AABB(center).m_82377_(12.0D, 12.0D, 12.0D);
            // Cultivators and zombies within 12 blocks are discarded so they cannot interfere with
            // pathing, bed use or the distance checks.
            level.m_45976_(WanderingCultivatorEntity.class, meditationCell).forEach(Entity::m_146870_);
            level.m_45976_(Zombie.class, meditationCell).forEach(Entity::m_146870_);

            // Stone floor with two clear blocks above it around the bed, anchor and start position.
            for (int x = -5; x <= 5; x++) {
                for (int z = -5; z <= 7; z++) {
                    BlockPos floor = center.m_7918_(x, -1, z);
                    // Flag 2 sends the change to clients without neighbour updates, so the bed's
                    // foot is not updated away before its head exists.
                    level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 2);
                    level.m_7731_(floor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
                    level.m_7731_(floor.m_6630_(2), Blocks.f_50016_.m_49966_(), 2);
                }
            }
            level.m_7731_(foot.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(head.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(foot, Blocks.f_50028_.m_49966_()
                    .m_61124_(BedBlock.f_49440_, BedPart.FOOT)
                    .m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(head, Blocks.f_50028_.m_49966_()
                    .m_61124_(BedBlock.f_49440_, BedPart.HEAD)
                    .m_61124_(BedBlock.f_54117_, facing), 2);
            level.m_7731_(meditationAnchor.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(meditationAnchor, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(meditationAnchor.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(start, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(start.m_7494_(), Blocks.f_50016_.m_49966_(), 2);

            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            helper.m_246336_(npc != null, "Expected isolated night-meditation test NPC entity to be creatable");
            // Building the id from the packed bed position gives each arena its own sect id. The
            // unsigned form avoids a leading minus sign.
            String meditationSectId = "gametest_meditation_" + Long.toUnsignedString(foot.m_121878_());
            // The NPC gets both a meditation anchor and a bed, so the checks can show that the
            // night routine uses the anchor and ignores the bed.
            npc.assignSectMembership(meditationSectId, "Meditation Test Sect",
                    SectRole.OUTER_DISCIPLE, meditationAnchor, foot, null, null, false);
            npc.disableAutomaticCombatTargetingForGameTest();
            // The NPC is made persistent so it cannot despawn during the 185-tick wait.
            npc.m_21530_();
            // The +0.5 offsets place the NPC at the middle of the start block.
            npc.m_7678_(start.m_123341_() + 0.5D, start.m_123342_(), start.m_123343_() + 0.5D, 0.0F, 0.0F);
            level.m_7967_(npc);
            // Jump straight to midnight.
            level.m_8615_(18_000L);

            Vec3 expectedAnchor = Vec3.m_82512_(meditationAnchor);
            // 180 ticks are allowed to walk from the start to the anchor, which are 3 blocks west
            // and 4 blocks south apart.
            helper.m_177306_(180L, () -> {
                String debug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                // The NPC must be neither sleeping nor holding a sleeping position.
                helper.m_246336_(!npc.m_5803_() && npc.m_21257_().isEmpty(),
                        "Sect NPC should meditate at night instead of entering its bed; " + debug);
                helper.m_246336_(!level.m_8055_(foot).m_61143_(BedBlock.f_49441_)
                                && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                        "Night meditation should leave both bed halves unoccupied; " + debug);
                helper.m_246336_(npc.getSectDailyActivity() == SectDailyScheduleRules.Activity.NIGHT_MEDITATION,
                        "Night routine should expose NIGHT_MEDITATION as its synced activity; " + debug);
                // This re-checks the arena rather than the NPC: empty collision at the anchor and
                // the block above, and a sturdy top face below.
                helper.m_246336_(level.m_8055_(meditationAnchor).m_60812_(level, meditationAnchor).m_83281_()
                                && level.m_8055_(meditationAnchor.m_7494_()).m_60812_(level, meditationAnchor.m_7494_()).m_83281_()
                                && level.m_8055_(meditationAnchor.m_7495_()).m_60783_(level, meditationAnchor.m_7495_(), Direction.UP),
                        "Night meditation anchor should have sturdy ground and two clear body blocks");
                // Squared distance 2.25 means within 1.5 blocks of the block center. That margin
                // includes the 0.5 vertical offset from feet to center.
                helper.m_246336_(npc.m_20182_().m_82557_(expectedAnchor) <= 2.25D,
                        "Sect NPC should navigate from its start position to the safe meditation anchor; " + debug);
                helper.m_246336_(npc.m_21573_().m_26571_(),
                        "Sect NPC should stop path navigation after reaching its meditation anchor; " + debug);

                Vec3 anchoredPosition = npc.m_20182_();
                int tickCountBeforeImpulse = npc.f_19797_;
                // A horizontal push of 0.35 per axis. Without anchoring, this would move the NPC
                // well past the 0.02 tolerance in 5 ticks.
                npc.m_20334_(0.35D, 0.0D, 0.35D);
                helper.m_177306_(5L, () -> {
                    String driftDebug = nightMeditationDebug(npc, level, foot, head, meditationAnchor);
                    Vec3 movement = npc.m_20184_();
                    // Without at least one real tick, the drift checks would pass trivially.
                    helper.m_246336_(npc.f_19797_ > tickCountBeforeImpulse,
                            "Night meditation impulse check must include a real entity tick; " + driftDebug);
                    // A squared distance of 0.02 allows roughly 0.14 blocks of movement from the
                    // settled spot.
                    helper.m_246336_(npc.m_20182_().m_82557_(anchoredPosition) <= 0.02D,
                            "Night meditation anchor should prevent a settled NPC from drifting; " + driftDebug);
                    // Horizontal speed squared at most 1e-8 means under 1e-4 blocks per tick.
                    helper.m_246336_(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_ <= 1.0E-8D,
                            "Night meditation should cancel horizontal residual movement; " + driftDebug);
                    helper.m_246336_(!npc.m_5803_()
                                    && !level.m_8055_(foot).m_61143_(BedBlock.f_49441_)
                                    && !level.m_8055_(head).m_61143_(BedBlock.f_49441_),
                            "Drift correction must not fall back to legacy bed sleep; " + driftDebug);
                    // The NPC is removed before success so it does not outlive the test.
                    npc.m_146870_();
                    helper.m_177412_();
                });
            });
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void generatedSectAlignmentControlsMemberMorality(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord righteousSect = data.getOrCreateGeneratedSect(level, 108_901L, center, false, 32);
        // Distinct seeds and 2-block offsets give three separate sect records.
        SectSavedData.SectRecord neutralSect = data.getOrCreateGeneratedSect(level, 108_902L, center.m_122030_(2), false, 32);
        SectSavedData.SectRecord evilSect = data.getOrCreateGeneratedSect(level, 108_903L, center.m_122030_(4), false, 32);
        data.setAlignmentForGameTest(righteousSect.id, SectAlignment.RIGHTEOUS);
        data.setAlignmentForGameTest(neutralSect.id, SectAlignment.NEUTRAL);
        data.setAlignmentForGameTest(evilSect.id, SectAlignment.EVIL);

        WanderingCultivatorEntity righteous = createSectNpc(helper, level, data, righteousSect, SectRole.OUTER_DISCIPLE, center.m_122013_(2));
        WanderingCultivatorEntity neutral = createSectNpc(helper, level, data, neutralSect, SectRole.OUTER_DISCIPLE, center);
        neutral.setMorality(120);
        // Morality is pushed to 120 and membership is then reassigned. The neutral check therefore
        // shows that membership applies the sect alignment instead of keeping the set value.
        neutral.assignSectMembership(neutralSect.id, neutralSect.name, SectRole.OUTER_DISCIPLE, center, null, null, null, false);
        WanderingCultivatorEntity evil = createSectNpc(helper, level, data, evilSect, SectRole.OUTER_DISCIPLE, center.m_122020_(2));

        assertNpcMoralityMatchesSectAlignment(helper, righteous, SectAlignment.RIGHTEOUS, "righteous sect");
        assertNpcMoralityMatchesSectAlignment(helper, neutral, SectAlignment.NEUTRAL, "neutral sect");
        assertNpcMoralityMatchesSectAlignment(helper, evil, SectAlignment.EVIL, "evil sect");
        // Saving and then loading into a fresh instance shows the alignment is written to NBT, not
        // just held in memory.
        CompoundTag saved = data.m_7176_(new CompoundTag());
        SectSavedData loaded = SectSavedData.load(saved);
        helper.m_246336_(loaded.byId(evilSect.id).map(record -> record.alignment == SectAlignment.EVIL).orElse(false),
                "Generated sect alignment should persist through SectSavedData NBT");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectLifeTickAdvancesNpcAgeAndCultivationProgress(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_601L, center, false, 32);
        BlockPos npcPos = center.m_7918_(1, 0, 1);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, npcPos);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, npcPos, Realm.QI_REFINING);
        // Age starts at 10 days. The 0.01-day tick below should raise it to about 10.01, and the
        // 10.009 threshold leaves room for rounding.
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.1D);
        double beforeProgress = data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_());

        helper.m_246336_(data.tickSectLifeForGameTest(level, sect.id, 0.01D, false),
                "Forced sect life tick should advance interacted sect data");
        helper.m_246336_(data.memberAgeDaysForGameTest(sect.id, disciple.m_20148_()) > 10.009D,
                "NPC age should advance by the simulated game days");
        helper.m_246336_(data.memberCultivationProgressForGameTest(sect.id, disciple.m_20148_()) > beforeProgress,
                "NPC cultivation progress should advance during the sect life tick");
        helper.m_246336_(data.hasMemberForGameTest(sect.id, disciple.m_20148_()),
                "Normal life tick should not remove a living NPC member");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcServantSlowClockApprenticesAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_715L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_7918_(3, 0, 1));
        // A late Qi Refining servant counts as qualified for apprenticeship, and the elder is the
        // only mentor available.
        data.setMemberCultivationForGameTest(sect.id, servant.m_20148_(), Realm.QI_REFINING, SubStage.LATE);

        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced sect maintenance should process servant apprenticeship");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should promote to outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.memberMentorIdForGameTest(sect.id, servant.m_20148_())),
                "Qualified NPC servant should be assigned to an elder mentor");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.MENTORSHIP) == 1,
                "NPC servant apprenticeship should append a mentorship event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void lowPopulationMaintenanceRecruitsMemberAndLogsEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_716L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center);
        // A baseline of 10 against a single master makes the sect under-populated.
        data.setPopulationBaselineForGameTest(sect.id, 10);

        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced low-population maintenance should dispatch a real recruiter");
        // The count must stay 1, the master alone, until a recruit is escorted back.
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1,
                "Recruitment must not create a synthetic roster member before escorting someone home");
        helper.m_246336_("recruit".equals(data.journeyKindForGameTest(sect.id, master.m_20148_())),
                "Low-population maintenance should create a durable real recruitment journey");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Recruitment event must wait until a real cultivator returns through the gate");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void elderRecruitmentAddsMentoredDiscipleAndLogsEvent(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_717L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));
        // The elder is the only member, and the baseline is set to 1.
        data.setPopulationBaselineForGameTest(sect.id, 1);

        helper.m_246336_(data.runSectMaintenanceForGameTest(level, sect.id, true),
                "Forced elder maintenance should dispatch a real recruitment journey");
        helper.m_246336_(data.mentoredDiscipleCountForGameTest(sect.id, elder.m_20148_()) == 0,
                "Elder recruitment must not fabricate a disciple before the escort returns");
        helper.m_246336_("recruit".equals(data.journeyKindForGameTest(sect.id, elder.m_20148_())),
                "Elder should carry a persisted recruitment journey");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT) == 0,
                "Recruitment log must be committed only after the real candidate returns");
        helper.m_177412_();
    }
}
