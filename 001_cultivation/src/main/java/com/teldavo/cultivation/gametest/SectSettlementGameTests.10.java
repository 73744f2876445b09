package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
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
 * Each test uses its own generated-sect seed and fake-player UUID. SectSavedData.get(level)
 * returns the level's shared data, so reusing either could hand a test a sect or membership left
 * behind by another test.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectSettlementGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sameSectServantCanApprenticeToElderAfterGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111711L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));

        ServerPlayer servant = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011711"), "GateServant"));
        servant.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.joinPlayer(servant, sect.id);

        CompoundTag snapshot = data.snapshot(servant, elder);
        // The elder option is checked before cultivation is raised. It must appear for a same-sect
        // servant without a mentor regardless of realm; the realm gate applies only when the join
        // call runs.
        helper.m_246336_(snapshot.m_128471_("canJoin"), "A same-sect servant without mentor should still see the elder apprenticeship option");

        // QI_REFINING LATE is the stage this test treats as the disciple gate. Without it the
        // elder join is not expected to return PROMOTED_SERVANT.
        setPlayerCultivation(servant, Realm.QI_REFINING, SubStage.LATE);
        helper.m_246336_(data.joinOrMentorPlayerThroughElder(servant, sect.id, elder.m_20148_())
            == SectSavedData.ElderJoinResult.PROMOTED_SERVANT, "A servant at the disciple gate should promote through elder apprenticeship");
        helper.m_246336_(data.roleOf(servant) == SectRole.OUTER_DISCIPLE, "Promoted servant should become an outer disciple");
        helper.m_246336_(elder.m_20148_().equals(data.mentorIdOf(servant)), "Promoted servant should store the elder mentorId");
        // Exactly one event is required, so a promotion that appended the mentorship event twice
        // fails here.
        helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.MENTORSHIP) == 1,
            "Servant promotion should append a mentorship event");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectEnemyCannotJoinThroughElderSnapshot(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111502L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));

        ServerPlayer enemy = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011152"), "ElderEnemy"));
        enemy.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        data.markEnemyAndRetaliate(level, sect, enemy, SectRole.ELDER, false);

        CompoundTag snapshot = data.snapshot(enemy, elder);
        helper.m_246336_(!snapshot.m_128471_("canJoin"), "Sect enemy should not see the elder mentorship join option");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void registeredPlayerDoesNotSeeElderJoinOption(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111503L, center, false, 32);
        WanderingCultivatorEntity elder = createSectNpc(helper, level, data, sect, SectRole.ELDER, center.m_7918_(1, 0, 1));

        ServerPlayer member = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011153"), "JoinedAlready"));
        member.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        setPlayerCultivation(member, Realm.QI_REFINING, SubStage.LATE);
        // This join sets both the role and the mentor explicitly. The cultivation stage is raised
        // first, so the hidden option is due to membership, not to missing the gate.
        data.joinPlayer(member, sect.id, SectRole.OUTER_DISCIPLE, elder.m_20148_());

        CompoundTag snapshot = data.snapshot(member, elder);
        helper.m_246336_(!snapshot.m_128471_("canJoin"), "Registered non-servant generated-sect members should not see the elder join option");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void masterJoinPathStillCreatesServantWithoutMentor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111504L, center, false, 32);
        WanderingCultivatorEntity master = createSectNpc(helper, level, data, sect, SectRole.MASTER, center.m_7918_(1, 0, 1));

        ServerPlayer guest = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011154"), "MasterGuest"));
        guest.m_7678_(center.m_123341_() + 4.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The snapshot is taken before joining, while the guest still has no membership.
        CompoundTag snapshot = data.snapshot(guest, master);
        helper.m_246336_(snapshot.m_128471_("canJoin"), "The existing master join path should still expose the join option");
        data.joinPlayer(guest, sect.id);

        helper.m_246336_(data.isRegisteredMember(guest), "Master join path should still register the player");
        helper.m_246336_(data.roleOf(guest) == SectRole.SERVANT, "Master join path should keep the existing servant starting role");
        // Only the elder path assigns a mentor. Joining through the master must leave mentorIdOf
        // null.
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
        // The warehouse call deposits the held stack, so the five items go into the slot index
        // f_35977_.
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_, 5));

        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
            "Master should be able to deposit the held stack into sect warehouse");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 5,
            "Deposited diamonds should be counted in warehouse data");
        helper.m_246336_(data.sortWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.SUCCESS,
            "Master should be able to sort the sect warehouse");
        // After sorting, slot 0 must still hold the only stack, or this withdraw would target an
        // empty slot.
        helper.m_246336_(data.withdrawWarehouseStack(master, sect.id, 0) == SectSavedData.WarehouseActionResult.SUCCESS,
            "Master should be able to withdraw a warehouse slot");
        // All 5 must come back, which shows the withdraw returns the whole stack rather than part
        // of it.
        helper.m_246336_(countItem(master, Items.f_42415_) == 5,
            "Withdrawn warehouse stack should return to the master's inventory");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 0,
            "Warehouse should be empty after withdrawing the only stack");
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
        // The two-argument join starts the player as a servant without a mentor, the same starting
        // role the master-path test asserts.
        data.joinPlayer(servant, sect.id);
        servant.m_150109_().m_6836_(servant.m_150109_().f_35977_, new ItemStack(Items.f_42616_, 3));

        // Only the master role may use the warehouse. A servant's deposit is refused, and the
        // count check after it confirms nothing was stored.
        helper.m_246336_(data.depositHeldStackToWarehouse(servant, sect.id) == SectSavedData.WarehouseActionResult.FORBIDDEN,
            "Non-master members should be rejected by server-side warehouse validation");
        helper.m_246336_(data.warehouseItemCountForGameTest(sect.id) == 0,
            "Rejected non-master deposit should not alter warehouse data");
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
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(Items.f_42415_));
        // This confirms the setup really filled every slot. Otherwise the FULL result below could
        // come from some other rejection.
        helper.m_246336_(data.warehouseStackSlotsForGameTest(sect.id) == 324,
            "GameTest setup should fill all warehouse slots");
        helper.m_246336_(data.depositHeldStackToWarehouse(master, sect.id) == SectSavedData.WarehouseActionResult.FULL,
            "Full warehouse should reject an extra non-mergeable deposit");
        // A count of 1 shows the rejected deposit left the held item untouched rather than
        // consuming it.
        helper.m_246336_(countItem(master, Items.f_42415_) == 1,
            "Rejected full-warehouse deposit should leave the item in the player's hand/inventory");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginClaimsNextGeneratedArraySectAndLinksStarterToken(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // This offset keeps generated sects apart. Each test here uses its own 4096-wide x band:
        // 8192–12287 here, 12288–16383 and 16384–20479 in the next two. Game time shifts the
        // offset, so reruns in one world land on new ground.
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
            .m_7918_(8192 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        // The starter token and the pending claim both carry the identity's default sect id. A
        // successful claim replaces it with the generated sect's id.
        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001098"), "OriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken),
            "Outer disciple starter token should enter fake player inventory");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // The pending claim is stamped with the current game time, and the sect below is
            // generated afterwards. A sect created no earlier than this stamp is eligible, so this
            // claim is expected to succeed.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_());
        });

        // The sect is created after the pending marker on purpose. Swapping these steps would give
        // the shape of the late-origin test, where the claim is refused.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 109801L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);

        helper.m_246336_(data.claimPendingOriginOuterDisciple(level, player, sect.id),
            "Pending outer disciple origin should claim the next generated protected sect");
        helper.m_246336_(data.isRegisteredMember(player), "Claimed origin player should become a generated sect member");
        helper.m_246336_(data.roleOf(player) == SectRole.OUTER_DISCIPLE,
            "Claimed origin player should join as an outer disciple");
        // A one-element array is used because the lambda cannot assign a local variable.
        CultivationData[] claimedData = new CultivationData[1];
        CultivationCapability.get(player).ifPresent(cultivation -> claimedData[0] = cultivation);
        // claimedData[0] stays null if the capability is absent. This check comes before the
        // dereferences that follow.
        helper.m_246336_(claimedData[0] != null, "Claimed player should still have cultivation data");
        helper.m_246336_(sect.id.equals(claimedData[0].getSectId()),
            "Claimed player sect id should be the generated sect id");
        helper.m_246336_(sect.name.equals(claimedData[0].getSectName()),
            "Claimed player sect display name should be the generated sect name");
        helper.m_246336_(SectRole.OUTER_DISCIPLE.id().equals(claimedData[0].getSectRoleId()),
            "Claimed player sect display role should be outer disciple");
        helper.m_246336_(claimedData[0].getPendingOriginSectId().isBlank(),
            "Pending origin marker should clear after a successful claim");
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
            "Starter token should be converted into a usable personal token for the generated core");
        // playerHasTokenForCore alone could also pass for a temporary token, so the personal kind
        // is checked separately.
        helper.m_246336_(inventoryHasPersonalTokenForCore(player, level, corePos),
            "Converted starter token should be personal rather than temporary");
        // Conversion must replace the pending token, not add a second token beside it.
        helper.m_246336_(!inventoryHasPendingOriginToken(player, placeholderSectId),
            "Converted starter token should no longer remain pending");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void outerDiscipleOriginDoesNotClaimSectCreatedBeforeIdentity(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
            .m_7918_(12288 + (int) (level.m_46467_() % 4096L), 0, 0);
        BlockPos corePos = center.m_7918_(2, 0, 2);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord oldSect = data.getOrCreateGeneratedSect(level, 109802L, center, true, 64);
        data.registerCore(oldSect.id, corePos, 64);

        String placeholderSectId = Identity.QINGYUN_OUTER_DISCIPLE.defaultSectId();
        ServerPlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001099"), "LateOriginOuter"));
        player.m_7678_(center.m_123341_() + 8.5D, center.m_123342_(), center.m_123343_() + 0.5D, 0.0F, 0.0F);
        ItemStack starterToken = SectTokenItem.createPendingOriginToken(placeholderSectId);
        helper.m_246336_(player.m_150109_().m_36054_(starterToken),
            "Late origin player should keep the pending starter token");
        CultivationCapability.get(player).ifPresent(cultivation -> {
            cultivation.setIdentityId(Identity.QINGYUN_OUTER_DISCIPLE.id());
            cultivation.setSectId(placeholderSectId);
            // Stamping one tick after the sect was generated makes the sect predate the identity
            // choice. That ordering is the only thing separating this refusal from the successful
            // claim in the previous test.
            cultivation.markPendingOriginSectClaim(placeholderSectId, level.m_46467_() + 1L);
        });

        helper.m_246336_(!data.claimPendingOriginOuterDisciple(level, player, oldSect.id),
            "Pending origin must not claim a sect created before the identity was chosen");
        helper.m_246336_(!data.isRegisteredMember(player),
            "Late origin player should not become a member of the older sect");
        helper.m_246336_(!SectTokenItem.playerHasTokenForCore(player, level, corePos),
            "Late origin pending token should not pass the older sect core");
        // A refused claim must leave the token pending so that a later generated sect can still
        // claim it.
        helper.m_246336_(inventoryHasPendingOriginToken(player, placeholderSectId),
            "Late origin pending token should remain pending for a future generated sect");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
    public static void sectTokenGuideTargetsSectCenterAndComputesDistance(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8))
            .m_7918_(16384 + (int) (level.m_46467_() % 4096L), 0, 0);
        // The core sits 5 blocks from the sect center. A guide aimed at the core would therefore
        // fail the center check below instead of passing by coincidence.
        BlockPos corePos = center.m_7918_(5, 0, 0);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 111919L, center, true, 64);
        data.registerCore(sect.id, corePos, 64);
        ServerPlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000011919"), "TokenGuide"));
        player.m_7678_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 10.5D, 180.0F, 0.0F);

        ItemStack token = SectTokenItem.createLinked(level, corePos, sect.name, player.m_36316_().getName(), false, 1);
        player.m_21008_(InteractionHand.MAIN_HAND, token);
        // The use call is what creates the guide state checked below, so it must run before
        // hasActiveGuideForGameTest.
        InteractionResult result = token.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
        BlockPos guideTarget = SectTokenItem.resolveGuideTargetForGameTest(level, corePos);
        // The expected distance is derived from the player's coordinates rather than hard-coded.
        // With the player placed 10 blocks from center along z, it rounds to 10.
        int expectedDistance = (int) Math.round(player.m_20182_().m_82554_(Vec3.m_82512_(center)));

        helper.m_246336_(result == InteractionResult.CONSUME,
            "Right-clicking a linked sect token should consume the interaction");
        helper.m_246336_(center.equals(guideTarget),
            "Linked token guide should target the generated sect center rather than only the core plate");
        helper.m_246336_(SectTokenItem.guideDistanceBlocksForGameTest(player, guideTarget) == expectedDistance,
            "Token guide distance should match the player-to-sect-center distance");
        helper.m_246336_(SectTokenItem.hasActiveGuideForGameTest(player, center),
            "Right-clicking a linked token should create a server-side particle guide state");
        helper.m_177412_();
    }

}
