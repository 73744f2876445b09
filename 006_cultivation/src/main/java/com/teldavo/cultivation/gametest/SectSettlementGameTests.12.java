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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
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

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * Takes a sect from two NPC members down to none. A joined player does not keep it alive, and
     * destruction fires exactly once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectDestroyedAfterLastNpcMemberDiesEvenWithJoinedPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The first offset argument is 4096 plus a level value modulo 4096, so for a non-negative
        // value x lands between 4096 and 8191. For example, a value of 10000 gives 4096 + 1808 =
        // 5904.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(4096 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        // The seed differs from every other test in this class.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 97201L, center, false, 32);

        WanderingCultivatorEntity first = createRecordedSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity second = createRecordedSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        // The fixed UUID makes the fake player identical on every run. This joined player must not
        // count toward keeping the sect alive once its NPCs are gone.
        ServerPlayer joinedPlayer = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000972"), "JoinedWitness"));
        joinedPlayer.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(joinedPlayer, sect.id);

        helper.m_246336_(!data.isSectDestroyed(sect.id), "Sect should start alive");
        helper.m_246336_(data.removeNpcMember(first), "Removing the first NPC member should change sect data");
        // This must return false while the second NPC remains. Otherwise a sect could be destroyed
        // with living members.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect should not be destroyed while another NPC member remains");
        helper.m_246336_(!data.isSectDestroyed(sect.id), "Sect should remain alive before the last NPC dies");

        helper.m_246336_(data.removeNpcMember(second), "Removing the last NPC member should change sect data");
        helper.m_246336_(data.markDestroyedIfNoNpcMembers(sect.id),
                "Sect should be marked destroyed once no NPC members remain");
        helper.m_246336_(data.isSectDestroyed(sect.id), "Sect destruction should persist in saved data");
        // A repeated call returns false, so anything acting on the true result runs once per sect.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id), "Sect destruction should only trigger once");
        // Once destroyed, the sect refuses this spawn claim even though the key was never claimed
        // before.
        helper.m_246336_(!data.claimSpawn(sect.id, "late_chunk_member"),
                "Destroyed sects should not accept late worldgen member spawn claims");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcSkinVariantRepairsToSavedGender(GameTestHelper helper) {
        // Throughout this test, gender 2 is female and gender 1 is male.
        WanderingCultivatorEntity female = loadNpcWithGenderAndSkin(helper, 2, 0);
        helper.m_246336_(female.getGender() == 2, "Loaded female NPC should keep female gender");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(female.getSkinVariant()),
                "Loaded female NPC should repair into the female skin pool");

        WanderingCultivatorEntity male = loadNpcWithGenderAndSkin(helper, 1, 24);
        helper.m_246336_(male.getGender() == 1, "Loaded male NPC should keep male gender");
        helper.m_246336_(!WanderingCultivatorEntity.isFemaleSkinVariant(male.getSkinVariant()),
                "Loaded male NPC should repair into the male skin pool");

        // These fixed variant checks pin the gender table. Changing the skin pools means updating
        // them together with the repair cases below.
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

        // A variant already in the matching pool must be kept exactly. A mismatched one is only
        // required to land somewhere in the right pool.
        WanderingCultivatorEntity visuallyFemale = loadNpcWithGenderAndSkin(helper, 2, 41);
        helper.m_246336_(visuallyFemale.getSkinVariant() == 41,
                "Female NPC should be allowed to keep user-marked female variant 41");
        WanderingCultivatorEntity visuallyMale = loadNpcWithGenderAndSkin(helper, 1, 47);
        helper.m_246336_(visuallyMale.getSkinVariant() == 47,
                "Male NPC should be allowed to keep user-marked male variant 47");

        WanderingCultivatorEntity repairedFemale = loadNpcWithGenderAndSkin(helper, 2, 47);
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(repairedFemale.getSkinVariant()),
                "Female NPC should repair away from user-marked male variant 47");
        WanderingCultivatorEntity repairedMale = loadNpcWithGenderAndSkin(helper, 1, 0);
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(repairedMale.getSkinVariant()),
                "Male NPC should repair away from user-marked female variant 0");
        helper.m_177412_();
    }

    /**
     * Each of the five generated array-critical blocks must mark whoever destroys it. A later
     * replacement plate at the core position must not.
     */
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
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86001L, corePos, true, 64);
        // All four non-core positions are claimed before the core is registered. The radius 64
        // matches the one given when the sect was created.
        data.claimArrayReplacement(sect.id, spiritCorePos);
        data.claimArrayReplacement(sect.id, protectionFlagPos);
        data.claimArrayReplacement(sect.id, mazeFlagPos);
        data.claimArrayReplacement(sect.id, secondSpiritCorePos);
        data.registerCore(sect.id, corePos, 64);

        assertArrayCriticalBlockMarks(helper, level, data, sect, corePos, "formation core plate", 0);
        assertArrayCriticalBlockMarks(helper, level, data, sect, spiritCorePos, "primary immortal spirit vein core", 1);
        assertArrayCriticalBlockMarks(helper, level, data, sect, secondSpiritCorePos, "rejuvenation-slot immortal spirit vein core", 2);
        assertArrayCriticalBlockMarks(helper, level, data, sect, protectionFlagPos, "sect protection flag", 3);
        assertArrayCriticalBlockMarks(helper, level, data, sect, mazeFlagPos, "maze flag", 4);

        // The bystander is never added to the sect, so finding it marked as an enemy would be a
        // false positive.
        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(bystander != null, "Expected replacement-core bystander entity to be creatable");
        bystander.m_7678_(corePos.m_123341_() + 6.5D, corePos.m_123342_(), corePos.m_123343_() + 6.5D, 0.0F, 0.0F);
        level.m_7967_(bystander);
        // After the generated core has been handled, a plate placed here is an ordinary block. The
        // helper must still change it but must not treat the change as sabotage.
        placeSupported(level, corePos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_());
        boolean ordinaryCoreChanged = SpellTerrainDestructionHelper.setBlock(level, corePos,
                Blocks.f_50016_.m_49966_(), 2, bystander);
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
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86400L, center, false, 32);
        WanderingCultivatorEntity guard = createSectNpc(helper, level, data, sect,
                SectRole.GUARD_DISCIPLE, center.m_7918_(2, 0, 0));
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000999"), "DeathResetPlayer"));
        player.m_7678_(center.m_123341_() + 6.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);

        data.joinPlayer(player, sect.id);
        // The player joins first, so the pair recorded with the guard is a same-sect pair.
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

        // The four setup checks above must pass first, or the checks below would hold trivially.
        // Only the loaded guard's target, last attacker and hostility may be cleared; the saved
        // enemy mark and the combat pair must survive.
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
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86401L, center, false, 32);
        WanderingCultivatorEntity issuer = createSectNpc(helper, level, data, sect,
                SectRole.OUTER_DISCIPLE, center);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect,
                SectRole.SERVANT, center.m_122030_(2));
        // Both inventories are emptied so every count below is exact. The issuer holds one mid
        // stone as the reward, and the worker holds the eight low stones the basic task requires.
        issuer.m_35311_().m_6211_();
        worker.m_35311_().m_6211_();
        issuer.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get()));
        worker.m_35311_().m_19173_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 8));

        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4));
        // The finally block removes the board even when an assertion throws.
        try {
            data.ensureBasicTask(sect.id, issuer);
            boolean acted = data.tickNpcTaskAutomation(worker);
            // Acting alone is not enough: the worker must also be out on an expedition. Nothing is
            // paid until it reaches the board.
            helper.m_246336_(acted && data.expedition.busy(worker.m_20148_()),
                    "Actual inventory must enter the board return phase");
            helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 0,
                    "No reward before physical board arrival");
            SectTaskBoardFixture.arrive(helper, data, sect, worker);
            // Settlement happens on the issuer's tick after the worker has arrived, not on arrival
            // itself.
            data.tickNpcTaskAutomation(issuer);

            helper.m_246336_(countItem(worker, ModItems.LOW_SPIRIT_STONE.get()) == 0,
                    "Worker should hand required spirit stone to issuer");
            helper.m_246336_(countItem(issuer, ModItems.LOW_SPIRIT_STONE.get()) == 8,
                    "Issuer should receive the actual eight-stone basic requirement");
            helper.m_246336_(countItem(issuer, ModItems.MID_SPIRIT_STONE.get()) == 0,
                    "Issuer should spend item reward from own inventory");
            helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 1,
                    "Worker should receive issuer's item reward");
            helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 2,
                    "The revised basic task pays its bounded two contribution");
            helper.m_177412_();
        } finally {
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }

    /**
     * A living member short of its cultivation pill must produce one system purchase task and no
     * duplicates.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNeedEngineCreatesDedupedSystemPurchase(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86501L, center, false, 32);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect,
                SectRole.OUTER_DISCIPLE, center);
        setNpcRealmAndRefresh(data, sect, disciple, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);
        data.setMemberCultivationForGameTest(sect.id, disciple.m_20148_(), Realm.QI_REFINING, SubStage.EARLY);
        data.setMemberLifeForGameTest(sect.id, disciple.m_20148_(), 10.0D, 0.0D);

        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4));
        try {
            // The two slow ticks are identical. The first must create exactly one purchase task
            // for the missing pill, and the second must not add another for the same material.
            data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
            helper.m_246336_(data.memberCurrentNeedItemIdForGameTest(sect.id, disciple.m_20148_())
                            .equals("teldavo_cultivation:pill_cultivation_low"),
                    "An early Qi NPC below the progress threshold must request the current cultivation pill");
            helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1,
                    "Missing member material should create one system purchase task");
            helper.m_246336_(data.taskRequiredItemCountForGameTest(sect.id, ModItems.PILL_CULTIVATION_LOW.get()) >= 1,
                    "System purchase should request the actual current cultivation need");
            data.tickSectLifeForGameTest(level, sect.id, 0.1D, true);
            helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1,
                    "System purchase task should dedupe the same material across slow clocks");
            helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) <= 8,
                    "System purchase task count should stay within S3 cap");
            helper.m_177412_();
        } finally {
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }

    /**
     * A player bounty pays real items only at the board, and the expedition cargo must survive a
     * save and load.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectBountyReturnPaysRealMaterialsAtBoard(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_175288_(100);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86502L, center, false, 32);
        SectSavedData.exemptGeneratedCultivationFloorForGameTest(sect.id);
        SectTaskBoardFixture.prepareExit(helper, data, sect, center);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect,
                SectRole.OUTER_DISCIPLE, center);
        setNpcRealmAndRefresh(data, sect, worker, SectRole.OUTER_DISCIPLE, center, Realm.QI_REFINING);
        worker.m_35311_().m_6211_();
        ServerPlayer poster = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011901"), "S3Poster"));
        poster.m_150109_().m_6211_();
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);

        SectTaskBoardFixture.place(helper, data, sect, center.m_6630_(4), poster);
        try {
            // The nine pills go into the poster's inventory, and their slot is passed on so
            // posting takes all nine as escrow.
            int rewardSlot = addToPlayerAndFindSlot(poster,
                    new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
            helper.m_246336_(data.postPlayerTask(poster, sect.id, Items.f_41837_, 3,
                                    rewardSlot, 9, 3).changed()
                            && countItem(poster, ModItems.ZHUJI_DAN.get()) == 0,
                    "Posting must debit the complete nine-pill escrow");

            worker.f_19797_ = 0;
            helper.m_246336_(data.tickNpcTaskAutomation(worker)
                            && data.expedition.busy(worker.m_20148_()),
                    "The eligible NPC must enter the actual expedition owner"
                            + SectTaskBoardFixture.admissionState(data, sect, worker));
            CompoundTag trip = data.expedition.trip(worker.m_20148_());
            helper.m_246336_(trip.m_128461_("Phase").equals("departing")
                            && data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                            Items.f_41837_) == 0,
                    "Acceptance starts departure and cannot remotely award materials");

            // The trip tag is edited in place to look like a finished, successful expedition
            // carrying three of the requested item. This reaches the return phase without running
            // a real trip.
            ListTag cargo = new ListTag();
            cargo.add(new ItemStack(Items.f_41837_, 3).m_41739_(new CompoundTag()));
            trip.m_128365_("Cargo", cargo);
            trip.m_128359_("Phase", "returning");
            trip.m_128379_("TaskRolled", true);
            trip.m_128379_("TaskSuccess", true);
            trip.m_128356_("Returned", level.m_46467_());
            // The reload goes into a separate instance only to prove the cargo list survives
            // saving; 10 is the NBT compound tag type. Every later check still runs against the
            // original data.
            SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.expedition.trip(worker.m_20148_())
                            .m_128437_("Cargo", 10).size() == 1,
                    "The actual return cargo must survive SavedData serialization");
            helper.m_246336_(countItem(worker, ModItems.ZHUJI_DAN.get()) == 0,
                    "Carrying the requested material still cannot pay before board arrival");

            // Arrival at the board is the only point where the poster's three items reach pending
            // mail and the worker receives the nine escrowed pills.
            SectTaskBoardFixture.arrive(helper, data, sect, worker);
            helper.m_246336_(data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(),
                                    Items.f_41837_) == 3
                            && countItem(worker, ModItems.ZHUJI_DAN.get()) == 9,
                    "Board settlement transfers all three logs and all nine real breakthrough pills once");
            // A player-posted bounty pays only from the escrow, so the worker's contribution stays
            // at zero.
            helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 0,
                    "Player escrow must not additionally mint NPC contribution");
            helper.m_246336_(data.eventCountForGameTest(sect.id,
                            SectSavedData.SectEventType.TASK_COMPLETED) > 0,
                    "The physical settlement must retain the completion event");
            helper.m_177412_();
        } finally {
            SectTaskBoardFixture.remove(data, sect, level);
        }
    }

}
