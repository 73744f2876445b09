package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.item.SectTokenItem;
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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for sect settlement rules. Every test reads the one level-wide SectSavedData, so each
 * uses its own generation seed and its own fake-player profile to keep its sect and its player
 * apart from the others.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    /**
     * The player is the sect's only member. Life migration must keep the player as an outer
     * disciple and leave the mentor null instead of failing when no elder exists.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void playerOnlyOriginSectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Shifts the sect into its own x band, 20480 to 24575. At game time 10000, 10000 % 4096 =
        // 1808, so the offset is 22288. The modulo is always below 4096, so the int cast cannot
        // overflow.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(20480 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_920L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);
        // The pending token and the capability are both keyed to the default sect id. The real
        // generated sect is bound only when the claim below runs.
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        // FakePlayerFactory hands back one player per profile in a level, so each test uses its
        // own UUID and name to get a separate player.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011920"), "OriginSolo"));
        player.m_7678_(center.m_123341_() + 5.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0f, 0.0f);
        // The token must be in the inventory before the claim. The claim is the step that turns a
        // pending origin token into membership.
        helper.m_246336_(player.m_150109_().m_36054_(SectTokenItem.createPendingOriginToken(placeholderSectId)), "Origin player should start with a pending sect token");
        // ifPresent does nothing when the capability is absent. In that case the claim assertion
        // below is the check that fails.
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });
        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id), "Pending origin player should claim the generated sect");
        // Opening the popup must come before the life tick, because the snapshot is what marks the
        // sect as interacted.
        helper.m_246336_(data.snapshot(player, null).m_128471_("hasSect"), "Opening the sect popup should mark the player-only origin sect as interacted");

        data.tickSectLifeForGameTest(level, sect.id, 1.0, false);

        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()), "Player-only origin sect should keep the claimed player member after life migration");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, player.m_20148_())), "Player-only origin member should remain an outer disciple");
        // A null mentor is the expected result here, not a missing value. No elder exists to
        // assign.
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, player.m_20148_()) == null, "Player-only origin member should safely remain without mentor when no elder exists");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void servantOnlySectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // This band, 24576 to 28671, starts where the first test's band ends, so the two sects
        // never overlap.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(24576 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111_921L, center, false, 32);
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_7918_(1, 0, 1));
        // The baseline equals the single servant, so maintenance has no shortfall to recruit for
        // and no surplus to drop. The count check below depends on this.
        data.setPopulationBaselineForGameTest(sect.id, 1);
        ServerPlayer viewer = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011921"), "ServantView"));
        viewer.m_7678_(center.m_123341_() + 5.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0f, 0.0f);
        helper.m_246336_(data.snapshot(viewer, servant).m_128471_("hasSect"), "Opening a servant-only sect popup should mark the sect as interacted");

        data.tickSectLifeForGameTest(level, sect.id, 1.0, false);
        data.runSectMaintenanceForGameTest(level, sect.id, true);
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1, "Servant-only sect should not recruit or lose members while already at baseline");
        helper.m_246336_(SectRole.SERVANT.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())), "Servant-only sect should keep the member as servant when no elder exists");
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, servant.m_20148_()) == null, "Servant-only sect should safely keep mentor empty when no elder exists");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectDestroyedAfterLastNpcMemberDiesEvenWithJoinedPlayer(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // This band runs from 4096 to 8191, clear of the two migration tests.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8)).m_7918_(4096 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 97_201L, center, false, 32);
        WanderingCultivatorEntity first = createRecordedSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        WanderingCultivatorEntity second = createRecordedSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center.m_7918_(3, 0, 1));
        ServerPlayer joinedPlayer = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000972"), "JoinedWitness"));
        joinedPlayer.m_7678_(center.m_123341_() + 5.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0f, 0.0f);
        // The player joins before any NPC is removed. This shows that a player member does not
        // keep the sect alive.
        data.joinPlayer(joinedPlayer, sect.id);

        helper.m_246336_(!data.isSectDestroyed(sect.id), "Sect should start alive");
        helper.m_246336_(data.removeNpcMember(first), "Removing the first NPC member should change sect data");
        // The return value is true only on the call that actually marks the sect destroyed, not
        // whenever it is empty.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id), "Sect should not be destroyed while another NPC member remains");
        helper.m_246336_(!data.isSectDestroyed(sect.id), "Sect should remain alive before the last NPC dies");

        helper.m_246336_(data.removeNpcMember(second), "Removing the last NPC member should change sect data");
        helper.m_246336_(data.markDestroyedIfNoNpcMembers(sect.id), "Sect should be marked destroyed once no NPC members remain");
        helper.m_246336_(data.isSectDestroyed(sect.id), "Sect destruction should persist in saved data");
        // A second call on an already destroyed sect must return false, so destruction side
        // effects run once.
        helper.m_246336_(!data.markDestroyedIfNoNpcMembers(sect.id), "Sect destruction should only trigger once");
        // Spawn claims are rejected after destruction, so chunks that load later cannot bring the
        // sect back.
        helper.m_246336_(!data.claimSpawn(sect.id, "late_chunk_member"), "Destroyed sects should not accept late worldgen member spawn claims");
        helper.m_177412_();
    }

    /**
     * Gender 2 is female and gender 1 is male. Variants that match the saved gender are kept, and
     * mismatched ones are moved into the pool for that gender.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcSkinVariantRepairsToSavedGender(GameTestHelper helper) {
        WanderingCultivatorEntity female = loadNpcWithGenderAndSkin(helper, 2, 0);
        helper.m_246336_(female.getGender() == 2, "Loaded female NPC should keep female gender");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(female.getSkinVariant()), "Loaded female NPC should repair into the female skin pool");

        WanderingCultivatorEntity male = loadNpcWithGenderAndSkin(helper, 1, 24);
        helper.m_246336_(male.getGender() == 1, "Loaded male NPC should keep male gender");
        helper.m_246336_(!WanderingCultivatorEntity.isFemaleSkinVariant(male.getSkinVariant()), "Loaded male NPC should repair into the male skin pool");
        // These fixed variants pin the gender sheet, so a change to the skin tables fails here.
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(0), "Variant 0 should follow the user-marked gender sheet as female");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(14), "Variant 14 should follow the user-marked gender sheet as female");
        helper.m_246336_(!WanderingCultivatorEntity.isMaleSkinVariant(41), "Variant 41 should not follow the old visual manifest as male");
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(41), "Variant 41 should follow the user-marked gender sheet as female");
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(20), "Variant 20 should follow the user-marked gender sheet as male");
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(47), "Variant 47 should follow the user-marked gender sheet as male");

        WanderingCultivatorEntity visuallyFemale = loadNpcWithGenderAndSkin(helper, 2, 41);
        helper.m_246336_(visuallyFemale.getSkinVariant() == 41, "Female NPC should be allowed to keep user-marked female variant 41");

        WanderingCultivatorEntity visuallyMale = loadNpcWithGenderAndSkin(helper, 1, 47);
        helper.m_246336_(visuallyMale.getSkinVariant() == 47, "Male NPC should be allowed to keep user-marked male variant 47");

        // This uses variant 47, which the male case above keeps. The repair depends on the saved
        // gender, not on the variant alone.
        WanderingCultivatorEntity repairedFemale = loadNpcWithGenderAndSkin(helper, 2, 47);
        helper.m_246336_(WanderingCultivatorEntity.isFemaleSkinVariant(repairedFemale.getSkinVariant()), "Female NPC should repair away from user-marked male variant 47");

        WanderingCultivatorEntity repairedMale = loadNpcWithGenderAndSkin(helper, 1, 0);
        helper.m_246336_(WanderingCultivatorEntity.isMaleSkinVariant(repairedMale.getSkinVariant()), "Male NPC should repair away from user-marked female variant 0");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void destroyingEveryGeneratedArrayCriticalBlockMarksSaboteur(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        // Each critical block sits three blocks from the core on a different side, so breaking one
        // cannot touch another.
        BlockPos spiritCorePos = corePos.m_122030_(3);
        BlockPos protectionFlagPos = corePos.m_122013_(3);
        BlockPos mazeFlagPos = corePos.m_122020_(3);
        BlockPos secondSpiritCorePos = corePos.m_122025_(3);
        placeArrayTestBlocks(level, corePos, spiritCorePos, protectionFlagPos, mazeFlagPos, secondSpiritCorePos);

        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_001L, corePos, true, 64);
        // Replacements are claimed before the core is registered, matching how generated arrays
        // record their critical blocks.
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

        Zombie bystander = EntityType.f_20501_.m_20615_(level);
        // Entity creation can return null, so this is asserted before the zombie is positioned.
        helper.m_246336_(bystander != null, "Expected replacement-core bystander entity to be creatable");
        bystander.m_7678_(corePos.m_123341_() + 6.5, corePos.m_123342_(), corePos.m_123343_() + 6.5, 0.0f, 0.0f);
        level.m_7967_(bystander);
        // A fresh plate goes where the generated core was broken earlier. Changing it must not
        // count as sabotage, because only generated blocks mark enemies.
        placeSupported(level, corePos, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_());
        boolean ordinaryCoreChanged = SpellTerrainDestructionHelper.setBlock(level, corePos, Blocks.f_50016_.m_49966_(), 2, bystander);
        helper.m_246336_(ordinaryCoreChanged, "Spell terrain helper should still change a replacement low core plate");
        helper.m_246336_(!data.isEnemyOfSect(sect.id, bystander), "Changing a non-generated low core plate at the former array core should not mark a false enemy");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void playerDeathClearsNpcMemoryButPreservesSectHostility(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_400L, center, false, 32);
        WanderingCultivatorEntity guard = createSectNpc(helper, level, data, sect, SectRole.GUARD_DISCIPLE, center.m_7918_(2, 0, 0));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000000999"), "DeathResetPlayer"));
        player.m_7678_(center.m_123341_() + 6.5, center.m_123342_(), center.m_123343_() + 0.5, 0.0f, 0.0f);
        data.joinPlayer(player, sect.id);

        // The setup fills both stores: persistent sect data, which records the enemy flag and the
        // combat pair, and the guard's in-memory target and last attacker.
        data.recordSameSectCombatPair(player, guard);
        data.markEnemyAndRetaliate(level, sect, player, SectRole.GUARD_DISCIPLE, false);
        guard.rememberCombatThreat(player);

        helper.m_246336_(data.isEnemyOfSect(sect.id, player), "Regression setup should mark the player as a sect enemy");
        helper.m_246336_(data.hasSameSectCombatPair(player, guard), "Regression setup should record a same-sect combat pair");
        helper.m_246336_(guard.m_5448_() == player, "Regression setup should make the guard target the player");
        helper.m_246336_(guard.m_21188_() == player, "Regression setup should remember the player as the last attacker");

        // Only the loaded NPC's transient aggro should be cleared. The saved enemy state and the
        // combat history must survive death.
        SoulStateHandler.clearTransientDeathAggro(player);

        helper.m_246336_(data.isEnemyOfSect(sect.id, player), "SECT-F death handling must preserve persistent sect enemy state");
        helper.m_246336_(data.hasSameSectCombatPair(player, guard), "SECT-F death handling must preserve durable same-sect combat history");
        helper.m_246336_(guard.m_5448_() != player, "Death handling should clear the loaded guard target even though SavedData persists");
        helper.m_246336_(guard.m_21188_() != player, "Death hostility reset should clear the guard last-attacker memory");
        helper.m_246336_(!guard.isHostileToPlayer(), "Death hostility reset should let the player interact with the NPC again");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void npcAutoTaskTransfersItemsRewardAndContribution(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_401L, center, false, 32);
        WanderingCultivatorEntity issuer = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        WanderingCultivatorEntity worker = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_122030_(2));
        // The inventories are emptied first so the item counts below are exact.
        issuer.m_35311_().m_6211_();
        worker.m_35311_().m_6211_();
        issuer.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get()));
        worker.m_35311_().m_19173_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
        // The outer disciple issues the task. Its reward comes from the issuer's own mid spirit
        // stone, and the task requires the worker's low stone.
        data.ensureBasicTask(sect.id, issuer);

        boolean acted = data.tickNpcTaskAutomation(worker);
        helper.m_246336_(acted, "Same-sect NPC with required items should auto-complete a loaded task");
        helper.m_246336_(countItem(worker, ModItems.LOW_SPIRIT_STONE.get()) == 0, "Worker should hand required spirit stone to issuer");
        helper.m_246336_(countItem(issuer, ModItems.LOW_SPIRIT_STONE.get()) == 1, "Issuer should receive required spirit stone from worker");
        helper.m_246336_(countItem(issuer, ModItems.MID_SPIRIT_STONE.get()) == 0, "Issuer should spend item reward from own inventory");
        helper.m_246336_(countItem(worker, ModItems.MID_SPIRIT_STONE.get()) == 1, "Worker should receive issuer's item reward");
        // Ten is the contribution expected for a task issued by an outer disciple.
        helper.m_246336_(data.memberContribution(sect.id, worker.m_20148_()) == 10, "Worker should gain contribution from the outer disciple task");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void livingSectNeedEngineCreatesDedupedSystemPurchase(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 86_501L, center, false, 32);
        WanderingCultivatorEntity disciple = createSectNpc(helper, level, data, sect, SectRole.OUTER_DISCIPLE, center);
        prepareQiPeakNpc(data, sect.id, disciple.m_20148_(), 10.0);

        // The life tick is run twice on the same member's need. The task count must stay at 1,
        // which shows the system purchase is deduplicated.
        data.tickSectLifeForGameTest(level, sect.id, 0.10, true);
        helper.m_246336_(data.memberCurrentNeedItemIdForGameTest(sect.id, disciple.m_20148_()).equals("teldavo_cultivation:zhuji_dan"), "Qi peak NPC missing breakthrough materials should need zhuji_dan from shared rules");
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1, "Missing member material should create one system purchase task");
        helper.m_246336_(data.taskRequiredItemCountForGameTest(sect.id, ModItems.ZHUJI_DAN.get()) >= 1, "System purchase should request the needed breakthrough material");

        data.tickSectLifeForGameTest(level, sect.id, 0.10, true);
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) == 1, "System purchase task should dedupe the same material across slow clocks");
        helper.m_246336_(data.systemPurchaseTaskCountForGameTest(sect.id) <= 8, "System purchase task count should stay within S3 cap");
        helper.m_177412_();
    }

}
