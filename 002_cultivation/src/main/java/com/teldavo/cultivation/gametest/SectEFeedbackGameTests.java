/*
 * Game tests for sect feedback: the distance rules of the overhead panel, and the leave flow of
 * SectSavedData. The first test only calls the pure SectOverheadPanelRules functions. The other
 * three build a generated sect around the template centre and join fake players with fixed UUIDs;
 * two of them also register an NPC master. They then call leavePlayer and check the roster, the
 * player's capability fields, fresh snapshots, the event history, escrowed postings, pending mail
 * and token passage. Most results are checked again on a SavedData copy rebuilt from a new tag.
 * Each test purges fixtures before and after, and its finally block undoes membership so tests
 * sharing the level stay separate.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectOverheadPanelRules;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectEFeedbackGameTests {
    /**
     * Structure template shared by all four tests; each test builds its own sect state on it at
     * runtime.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag put on the NPCs this class spawns, so the purge hooks can find and remove them even when
     * a test fails partway.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_e_feedback_fixture";

    private SectEFeedbackGameTests() {
    }

    @GameTest(m_177043_ = "sectEOverheadCombatGateBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void blackPanelIsAlwaysVisibleInRangeAndDistanceFades(GameTestHelper helper) {
        // Purges leftover fixtures before the checks, even though this test spawns nothing, so it
        // starts from the same isolated state as the other tests.
        GameTestEntityIsolationHooks.purgeFixture(helper);

        // Every input here is a squared distance: 0, 32² and 63² stand for blocks 0, 32 and 63,
        // which all lie inside the panel range.
        helper.m_246336_(SectOverheadPanelRules.shouldShowDetailedPanel(0.0D)
                        && SectOverheadPanelRules.shouldShowDetailedPanel(32.0D * 32.0D)
                        && SectOverheadPanelRules.shouldShowDetailedPanel(63.0D * 63.0D),
                "SECT-F must show the detailed black panel for every valid in-range distance");
        // At 56² the alpha must be exactly 1, and at 60² it must lie strictly between 0 and 1, so
        // the fade starts after block 56.
        helper.m_246336_(SectOverheadPanelRules.distanceAlpha(56.0D * 56.0D) == 1.0F
                        && SectOverheadPanelRules.distanceAlpha(60.0D * 60.0D) > 0.0F
                        && SectOverheadPanelRules.distanceAlpha(60.0D * 60.0D) < 1.0F,
                "The retained distance fade must be fully opaque through 56 and smooth to 64");
        // Block 65 is past the range, so it must be hidden with alpha 0. A NaN distance must also
        // return false rather than slip through a comparison.
        helper.m_246336_(!SectOverheadPanelRules.shouldShowDetailedPanel(65.0D * 65.0D)
                        && !SectOverheadPanelRules.shouldShowDetailedPanel(Double.NaN)
                        && SectOverheadPanelRules.distanceAlpha(65.0D * 65.0D) == 0.0F,
                "Out-of-range and non-finite distances must fail closed");
        helper.m_177412_();
    }

    @GameTest(m_177043_ = "sectEOrdinaryLeaveBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 100)
    public static void ordinaryLeaveClearsRosterTitleMentorshipContributionAndTokenAuthority(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos rawCenter = new BlockPos(8, 3, 8);
        BlockPos center = helper.m_177449_(rawCenter);
        // The core sits two blocks from the centre. The token and passage checks below look it up
        // by this exact position.
        BlockPos corePos = center.m_122013_(2);
        SectSavedData data = SectSavedData.get(level);
        // A different number is passed in each test, so the three sect tests each get their own
        // generated sect record.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 1_173_002L, center, true, 32);
        data.registerCore(sect.id, corePos, 32);

        // An NPC master keeps the sect led by a non-player, so the departing player can hold an
        // ordinary elder role instead of being the master who is blocked from leaving.
        WanderingCultivatorEntity master = createNpc(helper, level, data, sect, SectRole.MASTER,
                center.m_122029_(), "ordinary-master");
        ServerPlayer departing = fakePlayer(level, "SectELeaver",
                "1173-ordinary-leaver", center.m_122020_(2));
        ServerPlayer disciple = fakePlayer(level, "SectEDisciple",
                "1173-ordinary-disciple", center.m_122025_(2));
        try {
            // The elder joins first, so their UUID is already a member when it is given as the
            // disciple's mentor on the next call.
            data.joinPlayer(departing, sect.id, SectRole.ELDER);
            // The disciple's mentor is the departing elder.  After leaving, this
            // relation must disappear instead of becoming a dangling durable UUID.
            data.joinPlayer(disciple, sect.id, SectRole.OUTER_DISCIPLE, departing.m_20148_());
            // A nonzero contribution of 37 lets the snapshot check after the leave prove the
            // contribution was reset to 0.
            data.setMemberContributionForGameTest(sect.id, departing.m_20148_(), 37);
            int rewardSlot = 5;
            // Three reward items go into slot 5. Posting the task below must drop that count from
            // 3 to 1, so two are held in escrow.
            departing.m_150109_().m_6836_(rewardSlot, new ItemStack(Items.f_42415_, 3));
            SectSavedData.TaskActionResult posted = data.postPlayerTask(
                    departing, sect.id, Items.f_42619_, 4, rewardSlot, 2, 3);
            helper.m_246336_(posted.changed()
                            && data.playerPostTaskCountForGameTest(sect.id, departing.m_20148_()) == 1
                            && departing.m_150109_().m_18947_(Items.f_42415_) == 1,
                    "The fixture must escrow an open player posting before leave");

            // Hostility is recorded before the leave, so the later check can show that leaving
            // does not erase it.
            data.markEnemyAndRetaliate(level, sect, departing, SectRole.ELDER, false);
            helper.m_246336_(data.isEnemyOfSect(sect.id, departing),
                    "The fixture must begin with a durable pre-existing hostility record");
            // A copy of the token is kept on purpose. After the real token is reclaimed, this copy
            // still exists and must be refused by the grantsPassageToCore check.
            ItemStack storedTokenCopy = firstPermanentTokenForCore(departing, level, corePos);
            helper.m_246336_(!storedTokenCopy.m_41619_()
                            && SectTokenItem.grantsPassageToCore(storedTokenCopy, departing, level, corePos),
                    "The joined elder fixture must begin with a working personal generated-sect token");
            helper.m_246336_(departing.m_20148_().equals(
                            data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
                    "The disciple fixture must really be mentored by the departing elder");
            // The capability object is captured before the leave and read again afterwards, so
            // leavePlayer must clear the fields of this same live object.
            CultivationData cultivation = CultivationCapability.get(departing).orElse(null);
            helper.m_246336_(cultivation != null
                            && sect.id.equals(cultivation.getSectId())
                            && SectRole.ELDER.id().equals(cultivation.getSectRoleId()),
                    "The leaving player must begin with a synchronized sect title");

            // A successful leave must also cancel the posting and give back the two escrowed
            // items, bringing slot contents back to 3, as checked below.
            SectSavedData.LeaveSectResult result = data.leavePlayer(departing, sect.id);
            helper.m_246336_(result.status() == SectSavedData.LeaveSectStatus.SUCCESS,
                    "An ordinary member's matching confirmation must commit exactly once");
            helper.m_246336_(!data.isRegisteredMember(departing)
                            && !data.hasMemberForGameTest(sect.id, departing.m_20148_())
                            && data.roleOf(departing) == SectRole.NONE,
                    "Successful leave must remove every authoritative roster/role lookup");
            // Either a null mentor or some other mentor passes. The only failure is a link still
            // pointing at the departed elder.
            helper.m_246336_(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_()) == null
                            || !departing.m_20148_().equals(
                            data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
                    "No remaining disciple may keep a dangling link to the departed mentor");
            helper.m_246336_(cultivation.getSectId().isBlank()
                            && cultivation.getSectName().isBlank()
                            && cultivation.getSectRoleId().isBlank(),
                    "Successful leave must clear the player's visible sect id, name, and title");
            // A fresh authoritative snapshot stands in for a new viewer request
            // made after the leave.
            CompoundTag leftSnapshot = data.snapshot(departing, null);
            helper.m_246336_(!leftSnapshot.m_128471_("hasSect")
                            && leftSnapshot.m_128451_("viewerContribution") == 0,
                    "A fresh server snapshot must revoke warehouse/UI membership and show zero contribution");
            helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LEAVE) == 1,
                    "The authoritative history must log one and only one leave event");
            helper.m_246336_(data.playerPostTaskCountForGameTest(sect.id, departing.m_20148_()) == 0
                            && departing.m_150109_().m_18947_(Items.f_42415_) == 3,
                    "Leave must cancel owned postings and return every escrowed reward stack");
            helper.m_246336_(data.isEnemyOfSect(sect.id, departing),
                    "Leave must not provide amnesty for an existing sect hostility record");
            helper.m_246336_(firstPermanentTokenForCore(departing, level, corePos).m_41619_()
                            && !SectTokenItem.grantsPassageToCore(storedTokenCopy, departing, level, corePos),
                    "Inventory tokens must be reclaimed and even a stored copy must lose generated-sect passage");

            // Leaving a second time must return NOT_MEMBER, and the LEAVE event count must stay at
            // 1, not grow to 2.
            SectSavedData.LeaveSectResult duplicate = data.leavePlayer(departing, sect.id);
            helper.m_246336_(duplicate.status() == SectSavedData.LeaveSectStatus.NOT_MEMBER
                            && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LEAVE) == 1,
                    "A replay after success must fail closed without a duplicate history entry");
            // The data is written to a new tag and loaded into a separate instance, so the checks
            // after this read only what was persisted.
            SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(!reloaded.hasMemberForGameTest(sect.id, departing.m_20148_())
                            && reloaded.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LEAVE) == 1
                            && !departing.m_20148_().equals(
                            reloaded.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
                    "Roster removal, history, and mentor repair must survive SavedData round-trip");
            helper.m_177412_();
        } finally {
            // The disciple is removed only if the test stopped before any step removed them, so a
            // failed run does not leave a stray member behind.
            if (data.isRegisteredMember(disciple)) {
                data.leavePlayer(disciple, sect.id);
            }
            data.removeNpcMember(master);
            // The NPC is discarded only if it is not already removed, after its sect membership
            // has been dropped.
            if (!master.m_213877_()) {
                master.m_146870_();
            }
            // Called once the only NPC member is gone, so the generated sect is not left standing
            // for later tests.
            data.markDestroyedIfNoNpcMembers(sect.id);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, departing);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, disciple);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(m_177043_ = "sectELeaveFullMailBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 100)
    public static void leavingWithFullInventoryKeepsUnclaimedEscrowMail(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
                level, 1_173_004L, center, true, 32);
        WanderingCultivatorEntity master = createNpc(helper, level, data, sect, SectRole.MASTER,
                center.m_122029_(), "full-mail-master");
        ServerPlayer departing = fakePlayer(level, "SectEFullMail",
                "1173-full-mail", center.m_122020_(2));
        try {
            data.joinPlayer(departing, sect.id, SectRole.ELDER);
            int rewardSlot = 5;
            // Exactly two reward items go in, and the posting below escrows both of them, leaving
            // slot 5 empty.
            departing.m_150109_().m_6836_(rewardSlot, new ItemStack(Items.f_42415_, 2));
            helper.m_246336_(data.postPlayerTask(departing, sect.id, Items.f_42619_,
                            1, rewardSlot, 2, 3).changed(),
                    "The fixture must escrow both diamonds before saturating the inventory");
            // Fill every inventory slot with non-diamond stacks. The escrow must
            // survive this full-inventory condition.
            for (int slot = 0; slot < departing.m_150109_().m_6643_(); slot++) {
                departing.m_150109_().m_6836_(slot, new ItemStack(Items.f_41905_, 64));
            }

            // With no free space, both escrowed items must go to pending mail under the departed
            // member's UUID, giving a count of 2.
            SectSavedData.LeaveSectResult result = data.leavePlayer(departing, sect.id);
            helper.m_246336_(result.status() == SectSavedData.LeaveSectStatus.SUCCESS
                            && data.pendingMailItemCountForGameTest(
                            sect.id, departing.m_20148_(), Items.f_42415_) == 2,
                    "A full inventory must leave the complete cancelled escrow in durable pending mail");
            SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.pendingMailItemCountForGameTest(
                            sect.id, departing.m_20148_(), Items.f_42415_) == 2,
                    "Departed-member pending mail must survive SavedData round-trip");
            helper.m_177412_();
        } finally {
            data.removeNpcMember(master);
            if (!master.m_213877_()) {
                master.m_146870_();
            }
            data.markDestroyedIfNoNpcMembers(sect.id);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, departing);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(m_177043_ = "sectEMasterLeaveProtectionBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void sectMasterMustTransferOrDisbandBeforeLeaving(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos corePos = center.m_122013_(2);
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 1_173_003L, center, true, 32);
        data.registerCore(sect.id, corePos, 32);
        // The player joins as MASTER directly, with no NPC leader, so this player is the sect's
        // only master.
        ServerPlayer master = fakePlayer(level, "SectEMaster", "1173-master", center.m_122020_(2));
        try {
            data.joinPlayer(master, sect.id, SectRole.MASTER);
            // The value 61 is used so the snapshot check can prove the contribution is untouched
            // after the rejected leave.
            data.setMemberContributionForGameTest(sect.id, master.m_20148_(), 61);
            ItemStack token = firstPermanentTokenForCore(master, level, corePos);
            CultivationData cultivation = CultivationCapability.get(master).orElse(null);

            // The call is made on the server side, so MASTER_BLOCKED must come from leavePlayer's
            // own role check, not from any client-side gate.
            SectSavedData.LeaveSectResult result = data.leavePlayer(master, sect.id);
            helper.m_246336_(result.status() == SectSavedData.LeaveSectStatus.MASTER_BLOCKED,
                    "The server must reject a master even if a client sends a forged leave packet");
            helper.m_246336_(data.isRegisteredMember(master)
                            && data.hasMemberForGameTest(sect.id, master.m_20148_())
                            && data.roleOf(master) == SectRole.MASTER,
                    "A rejected master leave must leave the roster and leadership unchanged");
            helper.m_246336_(cultivation != null
                            && sect.id.equals(cultivation.getSectId())
                            && SectRole.MASTER.id().equals(cultivation.getSectRoleId()),
                    "A rejected master leave must preserve the synchronized title");
            // The snapshot must still report membership, the MASTER role id and the contribution
            // of 61.
            CompoundTag snapshot = data.snapshot(master, null);
            helper.m_246336_(snapshot.m_128471_("hasSect")
                            && snapshot.m_128471_("viewerMember")
                            && SectRole.MASTER.id().equals(snapshot.m_128461_("viewerRole"))
                            && snapshot.m_128451_("viewerContribution") == 61,
                    "The post-rejection snapshot must preserve master authority and contribution");
            // The token was read before the leave attempt. It must still grant passage, and no
            // LEAVE event may have been logged.
            helper.m_246336_(data.eventCountForGameTest(
                            sect.id, SectSavedData.SectEventType.LEAVE) == 0
                            && !token.m_41619_()
                            && SectTokenItem.grantsPassageToCore(token, master, level, corePos),
                    "A rejected master leave must not log departure or revoke credentials");

            SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.hasMemberForGameTest(sect.id, master.m_20148_())
                            && SectRole.MASTER.id().equals(
                            reloaded.memberRoleIdForGameTest(sect.id, master.m_20148_()))
                            && reloaded.eventCountForGameTest(
                            sect.id, SectSavedData.SectEventType.LEAVE) == 0,
                    "Master protection must remain intact after SavedData round-trip");
            helper.m_177412_();
        } finally {
            // The master never left, so the sect fields shown on the player's capability are
            // cleared by hand before the fake player is quarantined.
            CultivationCapability.get(master).ifPresent(CultivationData::clearSectDisplay);
            // The sect has no NPC members in this test, so this call runs on a sect with no NPCs
            // once the test is done.
            data.markDestroyedIfNoNpcMembers(sect.id);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, master);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    private static ServerPlayer fakePlayer(ServerLevel level, String name, String salt, BlockPos pos) {
        // The UUID is derived from a fixed prefix plus the salt, so each call with the same salt
        // gives the same identity on every run, and different salts never collide.
        UUID id = UUID.nameUUIDFromBytes(("sect-e:" + salt).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        // Adding 0.5 to X and Z places the player at the centre of the block, not on its corner.
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    private static WanderingCultivatorEntity createNpc(
            GameTestHelper helper,
            ServerLevel level,
            SectSavedData data,
            SectSavedData.SectRecord sect,
            SectRole role,
            BlockPos pos,
            String salt) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // The check records a clear failure message, and the throw that follows stops the method
        // before the null value is used.
        helper.m_246336_(npc != null, "Expected SECT-E NPC fixture to be creatable");
        if (npc == null) {
            throw new IllegalStateException("Missing wandering cultivator entity type");
        }
        // A fixed UUID built from the salt keeps NPC identities the same across runs and separate
        // from the fake player UUIDs, which use the "sect-e:" prefix without "npc:".
        npc.m_20084_(UUID.nameUUIDFromBytes(("sect-e:npc:" + salt).getBytes(StandardCharsets.UTF_8)));
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.m_21530_();
        // Membership is set on the entity before it is added to the level. A null sect or the NONE
        // role spawns an NPC with no membership.
        if (sect != null && role != SectRole.NONE) {
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, sect.center);
        }
        // The NPC is tagged before it is added, so a purge can still find it if adding it to the
        // level fails.
        GameTestEntityIsolationHooks.markFixture(helper, npc, FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "SECT-E NPC fixture must enter the level");
        // The NPC is registered in the saved roster only when data, sect and role are all present.
        // The three nulls leave the other optional fields unset.
        if (data != null && sect != null && role != SectRole.NONE) {
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        }
        return npc;
    }

    private static ItemStack firstPermanentTokenForCore(
            ServerPlayer player, ServerLevel level, BlockPos corePos) {
        // Slots are scanned in index order, and the first token linked to the core that is not
        // temporary is returned.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (SectTokenItem.isLinkedToCore(stack, level, corePos)
                    && !SectTokenItem.isTemporaryLinked(stack)) {
                // A copy is returned, so a later reclaim that empties or changes the inventory
                // stack does not change the item the test holds.
                return stack.m_41777_();
            }
        }
        // An empty stack means no permanent token is linked to this core. The callers test for it
        // with the empty-stack check.
        return ItemStack.f_41583_;
    }
}
