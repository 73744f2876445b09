package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are used by name without a class prefix. Every test here shares one template and the
 * same limit of 100.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectDestroyedAfterLastNpcMemberDiesEvenWithJoinedPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The sect center is pushed 4096 to 8191 blocks along X, using the game time modulo 4096.
        // At game time 10000 that is 4096 + 1808 = 5904 blocks. Reruns in the same world therefore
        // land at a different spot from earlier sect records in the shared saved data.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(4096 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 97_201L, center, false, 32);
        WanderingCultivatorEntity first = createRecordedSectNpc(
                helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity second = createRecordedSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        // Each test uses its own fixed profile UUID, so the same fake player identity recurs
        // across runs.
        ServerPlayer joinedPlayer = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000972"), "JoinedWitness")
        );
        joinedPlayer.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The joined player is deliberately left in the sect. Only NPC members count, so the sect
        // must still die when the last NPC is removed.
        data.joinPlayer(joinedPlayer, sect.id);

        helper.m_246336_(!data.isSectDestroyed(sect.id),
                "Sect should start alive");
        helper.m_246336_(data.removeNpcMember(first),
                "Removing the first NPC member should change sect data");
        // With one NPC member left, the destroy check must return false and leave the sect alive.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect should not be destroyed while another NPC member remains");
        helper.m_246336_(!data.isSectDestroyed(sect.id),
                "Sect should remain alive before the last NPC dies");

        helper.m_246336_(data.removeNpcMember(second),
                "Removing the last NPC member should change sect data");
        helper.m_246336_(data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect should be marked destroyed once no NPC members remain");
        helper.m_246336_(data.isSectDestroyed(sect.id),
                "Sect destruction should persist in saved data");
        // The destroy call reports true only on the transition. A second call on an already
        // destroyed sect returns false, so callers can run one-time cleanup on true.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect destruction should only trigger once");
        // Once destroyed, a sect rejects member spawn claims from chunks generated later.
        helper.m_246336_(!data.claimSpawn(sect.id, "late_chunk_member"),
                "Destroyed sects should not accept late worldgen member spawn claims");
        // All checks above run in this one call, then the test is marked passed.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcSkinVariantRepairsToSavedGender(GameTestHelper helper) {
        // Gender code 2 is female and 1 is male, per the checks that follow.
        WanderingCultivatorEntity female = loadNpcWithGenderAndSkin(helper, 2, 0);
        helper.m_246336_(female.getGender() == 2,
                "Loaded female NPC should keep female gender");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(female.getSkinVariant()),
                "Loaded female NPC should repair into the female skin pool");

        WanderingCultivatorEntity male = loadNpcWithGenderAndSkin(helper, 1, 24);
        helper.m_246336_(male.getGender() == 1,
                "Loaded male NPC should keep male gender");
        helper.m_246336_(!WanderingCultivatorEntity.isFemaleSkinVariant(male.getSkinVariant()),
                "Loaded male NPC should repair into the male skin pool");
        // Fixed pool membership: 0, 14 and 41 are female, and 20 and 47 are male. Variant 41 must
        // not also count as male.
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(0),
                "Variant 0 should follow the user-marked gender sheet as female");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(14),
                "Variant 14 should follow the user-marked gender sheet as female");
        helper.m_246336_(!WanderingCultivatorEntity.isMaleSkinVariant(41),
                "Variant 41 should not follow the old visual manifest as male");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(41),
                "Variant 41 should follow the user-marked gender sheet as female");
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(20),
                "Variant 20 should follow the user-marked gender sheet as male");
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(47),
                "Variant 47 should follow the user-marked gender sheet as male");

        WanderingCultivatorEntity visuallyFemale = loadNpcWithGenderAndSkin(helper, 2, 41);
        helper.m_246336_(visuallyFemale.getSkinVariant() == 41,
                "Female NPC should be allowed to keep user-marked female variant 41");

        WanderingCultivatorEntity visuallyMale = loadNpcWithGenderAndSkin(helper, 1, 47);
        helper.m_246336_(visuallyMale.getSkinVariant() == 47,
                "Male NPC should be allowed to keep user-marked male variant 47");

        // The loaded variant 47 is in the male pool, so a female NPC is repaired. Only the pool of
        // the result is checked, not the exact variant.
        WanderingCultivatorEntity repairedFemale = loadNpcWithGenderAndSkin(helper, 2, 47);
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(repairedFemale.getSkinVariant()),
                "Female NPC should repair away from user-marked male variant 47");

        WanderingCultivatorEntity repairedMale = loadNpcWithGenderAndSkin(helper, 1, 0);
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(repairedMale.getSkinVariant()),
                "Male NPC should repair away from user-marked female variant 0");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void destroyingEveryGeneratedArrayCriticalBlockMarksSaboteur(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_001L, corePos, true, 64);
        // The four surrounding critical blocks and the core are recorded for the sect before any
        // destruction is checked.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);

        // The checks run in a fixed order, each with the next index from 0 to 4.
        assertArrayCriticalBlockMarks(helper, level, data, sect, corePos, "formation core plate", 0);
        assertArrayCriticalBlockMarks(helper, level, data, sect, spiritCorePos,
                "primary immortal spirit vein core", 1);
        assertArrayCriticalBlockMarks(helper, level, data, sect, secondSpiritCorePos,
                "rejuvenation-slot immortal spirit vein core", 2);
        assertArrayCriticalBlockMarks(helper, level, data, sect, protectionFlagPos,
                "sect protection flag", 3);
        assertArrayCriticalBlockMarks(helper, level, data, sect, mazeFlagPos,
                "maze flag", 4);

        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        // The failed check stops the test here, so the position call below never runs on a null
        // zombie.
        helper.m_246336_(bystander != null, "Expected replacement-core bystander entity to be creatable");
        bystander.m_7678_(corePos.m_123341_() + 6.5D, corePos.m_123342_(), corePos.m_123343_() + 6.5D, 0.0F, 0.0F);
        level.m_7967_(bystander);
        // A fresh plate is placed at the former core position. It is not one of the sect's
        // generated blocks, so changing it must not make the bystander an enemy.
        placeSupported(level, corePos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_());
        boolean ordinaryCoreChanged = SpellTerrainDestructionHelper.setBlock(
                level,
                corePos,
                Blocks.f_50016_.m_49966_(),
                2,
                bystander
        );
        helper.m_246336_(ordinaryCoreChanged,
                "Spell terrain helper should still change a replacement low core plate");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, bystander),
                "Changing a non-generated low core plate at the former array core should not mark a false enemy");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void playerDeathClearsNpcMemoryButPreservesSectHostility(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_400L, center, false, 32);
        WanderingCultivatorEntity guard = createSectNpc(
                helper,
                level,
                data,
                sect,
                SectRole.GUARD_DISCIPLE,
                center.m_7918_(2, 0, 0)
        );
        ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000999"), "DeathResetPlayer")
        );
        player.m_7678_(center.m_123341_() + 6.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(player, sect.id);
        // The setup records the combat pair, then the sect enemy mark, then the guard's own threat
        // memory. The death handler must then tell durable state apart from transient state.
        data.recordSameSectCombatPair(player, guard);
        data.markEnemyAndRetaliate(level, sect, player, SectRole.GUARD_DISCIPLE, false);
        guard.rememberCombatThreat(player);

        helper.m_246336_(data.isEnemyOfSect(sect.id, player),
                "Regression setup should mark the player as a sect enemy");
        helper.m_246336_(data.hasSameSectCombatPair(player, guard),
                "Regression setup should record a same-sect combat pair");
        helper.m_246336_(guard.m_5448_() == player,
                "Regression setup should make the guard target the player");
        helper.m_246336_(guard.m_21188_() == player,
                "Regression setup should remember the player as the last attacker");

        // Death handling splits state in two. The sect enemy mark and the same-sect combat pair
        // live in saved data and must survive. The loaded guard's target and last-attacker memory
        // must be cleared.
        SoulStateHandler.clearTransientDeathAggro(player);

        helper.m_246336_(data.isEnemyOfSect(sect.id, player),
                "SECT-F death handling must preserve persistent sect enemy state");
        helper.m_246336_(data.hasSameSectCombatPair(player, guard),
                "SECT-F death handling must preserve durable same-sect combat history");
        helper.m_246336_(guard.m_5448_() != player,
                "Death handling should clear the loaded guard target even though SavedData persists");
        helper.m_246336_(guard.m_21188_() != player,
                "Death hostility reset should clear the guard last-attacker memory");
        helper.m_246336_(!guard.isHostileToPlayer(),
                "Death hostility reset should let the player interact with the NPC again");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcAutoTaskTransfersItemsRewardAndContribution(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_401L, center, false, 32);
        WanderingCultivatorEntity issuer = createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        WanderingCultivatorEntity worker = createSectNpc(
                helper, level, data, sect, SectRole.SERVANT, center.m_122030_(2));
        // Both inventories are emptied first so the item counts below are exact. The issuer holds
        // only the reward stone and the worker only the required stone.
        issuer.m_35311_().m_6211_();
        worker.m_35311_().m_6211_();
        issuer.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get()));
        worker.m_35311_().m_19173_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));

        // The issuer posts its basic task, then one automation tick on the worker must fulfil it.
        data.ensureBasicTask(sect.id, issuer);
        boolean acted = data.tickNpcTaskAutomation(worker);

        // Completing the task moves the items both ways. The required stone goes from worker to
        // issuer, and the reward stone from the issuer's own inventory to the worker.
        helper.m_246336_(acted, "Same-sect NPC with required items should auto-complete a loaded task");
        helper.m_246336_(countItem(worker, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                "Worker should hand required spirit stone to issuer");
        helper.m_246336_(countItem(issuer, ModItems.LOW_SPIRIT_STONE.get()) == 1,
                "Issuer should receive required spirit stone from worker");
        helper.m_246336_(countItem(issuer, ModItems.MID_SPIRIT_STONE.get()) == 0,
                "Issuer should spend item reward from own inventory");
        helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 1,
                "Worker should receive issuer's item reward");
        // An outer disciple task pays exactly 10 contribution.
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 10,
                "Worker should gain contribution from the outer disciple task");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNeedEngineCreatesDedupedSystemPurchase(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_501L, center, false, 32);
        WanderingCultivatorEntity disciple = createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        prepareQiPeakNpc(data, sect.id, disciple.m_20148_(), 10.0);

        // One life tick must spot the missing breakthrough material and raise exactly one system
        // purchase.
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);

        helper.m_246336_(data.memberCurrentNeedItemIdForGameTest(sect.id, disciple.m_20148_())
                        .equals("teldavo_cultivation:zhuji_dan"),
                "Qi peak NPC missing breakthrough materials should need zhuji_dan from shared rules");
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1,
                "Missing member material should create one system purchase task");
        helper.m_246336_(data.taskRequiredItemCountForGameTest(sect.id, ModItems.ZHUJI_DAN.get()) >= 1,
                "System purchase should request the needed breakthrough material");

        // A second life tick with the need still unmet must not add another purchase task for the
        // same material.
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);

        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1,
                "System purchase task should dedupe the same material across slow clocks");
        // System purchase tasks for a sect are capped at 8.
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) <= 8,
                "System purchase task count should stay within S3 cap");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectGatherTaskLoopRewardsNpcThenBreaksThrough(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_502L, center, false, 32);
        WanderingCultivatorEntity worker = createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        prepareQiPeakNpc(data, sect.id, worker.m_20148_(), 10.0);

        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011901"), "S3Poster"));
        poster.m_7678_(center.m_123341_() + 3.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        // All 9 pills go into one slot, and the slot index is passed as the task reward. The count
        // of 0 below shows posting moves the whole stack into escrow at once.
        int rewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
        SectSavedData.TaskActionResult posted = data.postPlayerTask(
                poster, sect.id, Items.f_41837_, 3, rewardSlot, 9, 3);
        helper.m_246336_(posted.changed(), "Posting a gatherable player task should succeed");
        helper.m_246336_(countItem(poster, ModItems.ZHUJI_DAN.get()) == 0,
                "Posting should immediately deduct escrow reward from poster inventory");

        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);

        helper.m_246336_(data.memberOnExpeditionForGameTest(sect.id, worker.m_20148_()),
                "NPC should accept the gatherable task and enter expedition state");
        // The gathered cargo is added by hand so the return phase has the full 3 items the task
        // asks for.
        data.addJourneyCargoForGameTest(sect.id, worker.m_20148_(), new ItemStack(Items.f_41837_, 3));
        helper.m_246336_(data.forceJourneyReturnForGameTest(level, sect.id, worker.m_20148_(), ""),
                "Completed real cargo should enter the return phase");
        helper.m_246336_(data.settleJourneyDataLayerForGameTest(level, sect.id, worker.m_20148_()),
                "Data-layer return should use the same terminal task commit");
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), Items.f_41837_) == 3,
                "Gathered task output should be delivered to poster pending mail");
        // The 9 pills reach the worker as the reward, and the worker consumes them to break
        // through from qi peak to foundation building.
        helper.m_246336_(data.memberRealmIdForGameTest(sect.id, worker.m_20148_())
                        .equals(Realm.FOUNDATION_BUILDING.id()),
                "Rewarded breakthrough material should feed S2 consumption and promote the NPC");
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) > 0,
                "NPC should receive contribution reward from the completed player task");
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TASK_COMPLETED) > 0,
                "Completion should append a sect task event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNpcMarketRespectsTierAndNonGatherInventory(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_503L, center, false, 32);
        WanderingCultivatorEntity worker = createSectNpc(
                helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        // The worker starts in qi refining, more than one realm tier below the high pill task
        // posted next.
        setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);

        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011902"), "S3PosterB"));
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        int lowStoneSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 3));
        helper.m_246336_(data.postPlayerTask(poster, sect.id,
                        ModItems.PILL_CULTIVATION_HIGH.get(), 1, lowStoneSlot, 1, 3).changed(),
                "Posting high-tier manufactured task should succeed");
        // The worker already holds the requested pill, so refusing the task can only come from the
        // realm tier rule.
        data.addMemberPersonalStackForGameTest(sect.id, worker.m_20148_(),
                new ItemStack(ModItems.PILL_CULTIVATION_HIGH.get()));
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                        ModItems.PILL_CULTIVATION_HIGH.get()) == 0,
                "Qi NPC should not take a task more than one realm tier above itself even when holding the item");

        // Raising the worker to early foundation building makes the same open task adjacent in
        // tier, and the next tick completes it from personal storage.
        data.setMemberCultivationForGameTest(sect.id, worker.m_20148_(),
                Realm.FOUNDATION_BUILDING, SubStage.EARLY);
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                        ModItems.PILL_CULTIVATION_HIGH.get()) == 1,
                "Foundation NPC should complete the now-adjacent manufactured task from personal storage");

        int secondRewardSlot = addToPlayerAndFindSlot(poster, new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
        helper.m_246336_(data.postPlayerTask(poster, sect.id,
                        ModItems.ZHUJI_DAN.get(), 1, secondRewardSlot, 1, 3).changed(),
                "Posting non-gather manufactured task should succeed");
        // Personal storage holds no zhuji_dan, so the NPC must not deliver one.
        data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
        helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                        ModItems.ZHUJI_DAN.get()) == 0,
                "NPC should not fabricate non-gather manufactured goods when personal storage lacks them");
        helper.m_177412_();
    }

}
