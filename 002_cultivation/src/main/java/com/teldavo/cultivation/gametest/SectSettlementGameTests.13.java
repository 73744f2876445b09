package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SectTokenItem;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests for sect joining, the warehouse, outer-disciple origin claims, token guidance and sect
 * life migration. Every test runs on the same "sect_cleanup_empty" template and does all its
 * checks in one synchronous pass.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void masterJoinPathStillCreatesServantWithoutMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111504L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));
        // Each test uses its own profile, because FakePlayerFactory hands back the same fake
        // player for the same profile. A shared profile would carry membership or inventory over
        // from another test.
        ServerPlayer guest = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011154"), "MasterGuest"));
        guest.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The snapshot is taken before joining, so "canJoin" reflects a guest who is not yet a
        // member.
        CompoundTag snapshot = data.snapshot(guest, master);
        helper.m_246336_(snapshot.m_128471_("canJoin"), "The existing master join path should still expose the join option");
        data.joinPlayer(guest, sect.id);
        helper.m_246336_(data.isRegisteredMember(guest), "Master join path should still register the player");
        helper.m_246336_(data.roleOf(guest) == SectRole.SERVANT, "Master join path should keep the existing servant starting role");
        // Joining through a master NPC takes the servant path, which leaves mentorId null.
        helper.m_246336_(data.mentorIdOf(guest) == null, "Master join path should not assign a mentorId");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void masterWarehouseDepositsWithdrawsAndSorts(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111712L, center, false, 32);
        ServerPlayer master = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011712"), "WarehouseMaster"));
        master.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(master, sect.id, SectRole.MASTER);
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_, 5));
        // Deposit is validated on the server with the master's role. It takes the whole held stack
        // of 5, which the count check below relies on.
        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
                "Master should be able to deposit the held stack into sect warehouse");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 5, "Deposited diamonds should be counted in warehouse data");
        // Sorting runs before the withdrawal. With a single stored stack, that stack ends up at
        // slot 0 for the withdraw call.
        helper.m_246336_(data.sortWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
                "Master should be able to sort the sect warehouse");
        helper.m_246336_(data.withdrawWarehouseStack(master, sect.id, 0) == SectSavedData.WarehouseActionResult.SUCCESS,
                "Master should be able to withdraw a warehouse slot");
        helper.m_246336_(countItem(master, Items.f_42415_) == 5, "Withdrawn warehouse stack should return to the master's inventory");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 0, "Warehouse should be empty after withdrawing the only stack");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void nonMasterWarehouseActionIsRejected(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111713L, center, false, 32);
        ServerPlayer servant = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011713"), "WarehouseServant"));
        servant.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(servant, sect.id);
        servant.m_150109_().m_6836_(servant.m_150109_().f_35977_, new ItemStack(Items.f_42616_, 3));
        // Same setup as the master test, but joinPlayer is called without a role. That gives the
        // default servant role, so the deposit must come back FORBIDDEN and leave the stored count
        // untouched.
        helper.m_246336_(data.depositHeldStackToWarehouse(servant, sect.id) == SectSavedData.WarehouseActionResult.FORBIDDEN,
                "Non-master members should be rejected by server-side warehouse validation");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 0, "Rejected non-master deposit should not alter warehouse data");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void warehouseCapacityLimitRejectsExtraDeposit(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111714L, center, false, 32);
        ServerPlayer master = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011714"), "WarehouseCap"));
        master.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(master, sect.id, SectRole.MASTER);
        // Each filler carries a distinct tag so no two stacks can merge
        for (int i = 0; i < 324; i++) {
            ItemStack filler = new ItemStack(Items.f_41905_, 1);
            filler.m_41784_().m_128405_("slot", i);
            data.addWarehouseStackForGameTest(sect.id, filler);
        }
        // The held item is a different item from the fillers and is untagged, so it cannot merge
        // into any filled slot. FULL is the only valid outcome.
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_));
        // Check the setup first. If fewer than 324 slots were filled, a FULL result would not
        // prove the capacity limit.
        helper.m_246336_(data.warehouseStackSlotsForGameTest(sect.id) == 324,
                "GameTest setup should fill all warehouse slots");
        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.FULL,
                "Full warehouse should reject an extra non-mergeable deposit");
        // A rejected deposit must not consume the item. Exactly 1 must still be in the player's
        // inventory.
        helper.m_246336_(countItem(master, Items.f_42415_) == 1, "Rejected full-warehouse deposit should leave the item in the player's hand/inventory");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginClaimsNextGeneratedArraySectAndLinksStarterToken(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Offset far along X, varied by game time, so sects from separate tests do not overlap
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(8192 + (int) (level.m_46467_() % 4096L), 0, 0);
        // The core sits 2 blocks off the center on X and Z, so token checks go through the
        // registered core position rather than the center.
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        // The identity's default sect id is only a placeholder until a generated sect is claimed.
        // The token and the cultivation data both start out pointing at it.
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001098"), "OriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken), "Outer disciple starter token should enter fake player inventory");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // The claim is stamped with the current game time before the sect is generated in the
            // same tick. This test shows that an equal timestamp still counts as eligible.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 109801L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);

        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id),
                "Pending outer disciple origin should claim the next generated protected sect");
        helper.m_246336_(data.isRegisteredMember(player), "Claimed origin player should become a generated sect member");
        helper.m_246336_(data.roleOf(player) == SectRole.OUTER_DISCIPLE, "Claimed origin player should join as an outer disciple");
        // The lambda can only assign through an effectively final holder, so a one-element array
        // carries the value out of ifPresent.
        CultivationData[] claimedData = new CultivationData[1];
        CultivationCapability.get(player).ifPresent(cultivation -> claimedData[0] = cultivation);
        // ifPresent may not run, so check for null before reading fields below.
        helper.m_246336_(claimedData[0] != null, "Claimed player should still have cultivation data");
        helper.m_246336_(sect.id.equals(claimedData[0].getSectId()), "Claimed player sect id should be the generated sect id");
        helper.m_246336_(sect.name.equals(claimedData[0].getSectName()), "Claimed player sect display name should be the generated sect name");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(claimedData[0].getSectRoleId()), "Claimed player sect display role should be outer disciple");
        // A successful claim must clear the pending marker. Otherwise the player could claim a
        // second generated sect later.
        helper.m_246336_(claimedData[0].getPendingOriginSectId().isBlank(), "Pending origin marker should clear after a successful claim");
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos), "Starter token should be converted into a usable personal token for the generated core");
        // The converted token must be personal, not temporary. playerHasTokenForCore alone does
        // not tell the two apart.
        helper.m_246336_(inventoryHasPersonalTokenForCore(player, level, corePos), "Converted starter token should be personal rather than temporary");
        helper.m_246336_(!inventoryHasPendingOriginToken(player, placeholderSectId), "Converted starter token should no longer remain pending");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginDoesNotClaimSectCreatedBeforeIdentity(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The 4096 stride matches the game-time spread, so test X ranges never overlap. This one
        // uses 12288..16383. At game time 5000 the offset is 12288 + 904 = 13192.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(12288 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        // The sect and its core are created before the identity is marked, which is the reverse of
        // the claim test above.
        SectSavedData.SectRecord oldSect = data.getOrCreateGeneratedSect(level, 109802L, center, true, 64);
        data.registerCore(oldSect.id, corePos, 64);
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001099"), "LateOriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken), "Late origin player should keep the pending starter token");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // The +1 tick places the identity choice after the sect's creation. That makes the
            // sect too old to claim.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_() + 1L);
        });

        helper.m_246336_(!data.claimPendingOriginOuterDisciple(level, player, oldSect.id),
                "Pending origin must not claim a sect created before the identity was chosen");
        helper.m_246336_(!data.isRegisteredMember(player), "Late origin player should not become a member of the older sect");
        helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos), "Late origin pending token should not pass the older sect core");
        // A rejected claim must leave the token pending, so a sect generated later can still
        // convert it.
        helper.m_246336_(inventoryHasPendingOriginToken(player, placeholderSectId), "Late origin pending token should remain pending for a future generated sect");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectTokenGuideTargetsSectCenterAndComputesDistance(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(16384 + (int) (level.m_46467_() % 4096L), 0, 0);
        // The core is 5 blocks from the center on X only. This keeps the core and center positions
        // distinct, so the guide-target check can tell which one was chosen.
        BlockPos corePos = center.m_7918_(5, 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111919L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011919"), "TokenGuide"));
        // The player stands 10 blocks along Z from the center block. Against the block's center
        // point, the distance is sqrt(0 + 0.25 + 100) ≈ 10.01, which rounds to 10.
        player.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 10.5D, 180.0F, 0.0F);
        // The linked token is built directly from the core position and sect name. No membership
        // is set up here.
        ItemStack token = SectTokenItem.createLinked(level, corePos, sect.name, player.m_36316_().getName(), false, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, token);

        // The item is used through its normal right-click handler, so the guide state is created
        // the same way as in play.
        InteractionResult result = token.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        BlockPos guideTarget = SectTokenItem.resolveGuideTargetForGameTest(level, corePos);
        // The expected distance is computed against the sect center rather than the core, and
        // rounded the same way the guide reports whole blocks.
        int expectedDistance = (int) Math.round(player.m_20182_().m_82554_(Vec3.m_82512_(center)));

        helper.m_246336_(result == InteractionResult.CONSUME, "Right-clicking a linked sect token should consume the interaction");
        helper.m_246336_(center.equals(guideTarget), "Linked token guide should target the generated sect center rather than only the core plate");
        helper.m_246336_(SectTokenItem.guideDistanceBlocksForGameTest(player, guideTarget) == expectedDistance,
                "Token guide distance should match the player-to-sect-center distance");
        helper.m_246336_(SectTokenItem.hasActiveGuideForGameTest(player, center),
                "Right-clicking a linked token should create a server-side particle guide state");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void playerOnlyOriginSectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(20480 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111920L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011920"), "OriginSolo"));
        // The player stands inside the generated sect, 5 blocks from the center.
        player.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        helper.m_246336_(player.m_150109_().m_36054_(SectTokenItem.createPendingOriginToken(placeholderSectId)),
                "Origin player should start with a pending sect token");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });
        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id), "Pending origin player should claim the generated sect");
        // The snapshot is passed no NPC, only the player, and must still report the sect. The
        // following life tick depends on the sect being marked as interacted.
        helper.m_246336_(data.snapshot(player, null).m_128471_("hasSect"), "Opening the sect popup should mark the player-only origin sect as interacted");

        // Life migration runs with no elder in the sect. The claimed player must survive it with
        // the same role, and with mentorId left null instead of set to a member that does not
        // exist.
        data.tickSectLifeForGameTest(level, sect.id, 1.0D, false);
        helper.m_246336_(data.hasMemberForGameTest(sect.id, player.m_20148_()),
                "Player-only origin sect should keep the claimed player member after life migration");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(data.memberRoleIdForGameTest(sect.id, player.m_20148_())),
                "Player-only origin member should remain an outer disciple");
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, player.m_20148_()) == null,
                "Player-only origin member should safely remain without mentor when no elder exists");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void servantOnlySectLifeMigrationSkipsMissingMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
                .m_7918_(24576 + (int) (level.m_46467_() % 4096L), 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111921L, center, false, 32);
        WanderingCultivatorEntity servant = createSectNpc(helper, level, data, sect, SectRole.SERVANT, center.m_7918_(1, 0, 1));
        // The baseline is set to 1 to match the single NPC. Maintenance then has no reason to
        // recruit or remove anyone, so the count must stay exactly 1.
        data.setPopulationBaselineForGameTest(sect.id, 1);
        ServerPlayer viewer = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011921"), "ServantView"));
        viewer.m_7678_(center.m_123341_() + 5.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The snapshot is opened through the servant NPC to mark the sect as interacted before the
        // life tick and maintenance run.
        helper.m_246336_(data.snapshot(viewer, servant).m_128471_("hasSect"), "Opening a servant-only sect popup should mark the sect as interacted");

        data.tickSectLifeForGameTest(level, sect.id, 1.0D, false);
        // Maintenance runs right after the life tick, so both steps together must keep the lone
        // servant's role, and must leave its mentor empty when no elder exists.
        data.runSectMaintenanceForGameTest(level, sect.id, true);
        helper.m_246336_(data.memberCountForGameTest(sect.id) == 1,
                "Servant-only sect should not recruit or lose members while already at baseline");
        helper.m_246336_(SectRole.SERVANT.id().equals(data.memberRoleIdForGameTest(sect.id, servant.m_20148_())),
                "Servant-only sect should keep the member as servant when no elder exists");
        helper.m_246336_(data.memberMentorIdForGameTest(sect.id, servant.m_20148_()) == null,
                "Servant-only sect should safely keep mentor empty when no elder exists");
        helper.m_177412_();
    }

}
