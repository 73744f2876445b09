/*
 * Runs three server-side game tests for sect behaviour: one checks the pure distance rules of
 * SectOverheadPanelRules, and two build a generated sect in SectSavedData, act on it through fake
 * players, and check roster, title, snapshot, history, escrow and token state afterwards. The two
 * sect tests share one pattern: purge fixtures, create the sect from a fixed seed and register its
 * core, join players, then inspect state before and after leavePlayer. Each ends with a
 * serialise-and-load round trip, and its finally block undoes membership and quarantines the fake
 * players, so later tests start from a purged area.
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

/** SECT-E live proof of presentation and ordinary-leave authority. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SectEFeedbackGameTests {
    /**
     * Structure template shared by all three tests.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag passed to markFixture for each NPC made by createNpc, so the purge hooks can find it.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:sect_e_feedback_fixture";

    private SectEFeedbackGameTests() {}

    @GameTest(
            m_177043_ = "sectEOverheadCombatGateBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void blackPanelIsAlwaysVisibleInRangeAndDistanceFades(GameTestHelper helper) {
        // Purging first clears entities left behind by an earlier run in the same area.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        // The arguments read as squared distances: 1024 is 32², 3969 is 63². So every sample below
        // 64 blocks must show the panel, including zero.
        helper.m_246336_(
                SectOverheadPanelRules.shouldShowDetailedPanel(0.0D)
                        && SectOverheadPanelRules.shouldShowDetailedPanel(1024.0D)
                        && SectOverheadPanelRules.shouldShowDetailedPanel(3969.0D),
                "SECT-F must show the detailed black panel for every valid in-range distance"
        );
        // 3136 is 56² and must give full alpha; 3600 is 60², between 56 and 64, so it must fall
        // strictly between 0 and 1.
        helper.m_246336_(
                SectOverheadPanelRules.distanceAlpha(3136.0D) == 1.0F
                        && SectOverheadPanelRules.distanceAlpha(3600.0D) > 0.0F
                        && SectOverheadPanelRules.distanceAlpha(3600.0D) < 1.0F,
                "The retained distance fade must be fully opaque through 56 and smooth to 64"
        );
        // 4225 is 65², just past the 64 limit. NaN is included so a bad distance gives no panel
        // rather than slipping through a comparison.
        helper.m_246336_(
                !SectOverheadPanelRules.shouldShowDetailedPanel(4225.0D)
                        && !SectOverheadPanelRules.shouldShowDetailedPanel(Double.NaN)
                        && SectOverheadPanelRules.distanceAlpha(4225.0D) == 0.0F,
                "Out-of-range and non-finite distances must fail closed"
        );
        helper.m_177412_();
    }

    @GameTest(
            m_177043_ = "sectEOrdinaryLeaveBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 100
    )
    public static void ordinaryLeaveClearsRosterTitleMentorshipContributionAndTokenAuthority(
            GameTestHelper helper
    ) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos corePos = center.m_122013_(2);
        SectSavedData data = SectSavedData.get(level);
        // A fixed seed per test (1173002 here, 1173003 in the master test) gives each test its own
        // generated sect.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 1173002L, center, true, 32);
        data.registerCore(sect.id, corePos, 32);
        // The NPC master fills the leadership seat so the departing player can join as an ordinary
        // elder, and gives the finally block an NPC to deregister.
        WanderingCultivatorEntity master = createNpc(helper, level, data, sect, SectRole.MASTER,
                center.m_122029_(), "ordinary-master");
        ServerPlayer departing = fakePlayer(level, "SectELeaver", "1173-ordinary-leaver", center.m_122020_(2));
        ServerPlayer disciple = fakePlayer(level, "SectEDisciple", "1173-ordinary-disciple", center.m_122025_(2));
        try {
            data.joinPlayer(departing, sect.id, SectRole.ELDER);
            // The extra UUID argument names the departing player as mentor, which the check after
            // leave relies on.
            data.joinPlayer(disciple, sect.id, SectRole.OUTER_DISCIPLE, departing.m_20148_());
            data.setMemberContributionForGameTest(sect.id, departing.m_20148_(), 37);
            // The slot holds 3 of the reward item. After posting, the check expects 1 left, so 2
            // are held by the posting, and after leave the count must be 3 again.
            int rewardSlot = 5;
            departing.m_150109_().m_6836_(rewardSlot, new ItemStack(Items.f_42415_, 3));
            SectSavedData.TaskActionResult posted = data.postPlayerTask(
                    departing, sect.id, Items.f_42619_, 4, rewardSlot, 2, 3);
            helper.m_246336_(posted.changed()
                            && data.playerPostTaskCountForGameTest(sect.id, departing.m_20148_()) == 1
                            && departing.m_150109_().m_18947_(Items.f_42415_) == 1,
                    "The fixture must escrow an open player posting before leave");
            // Hostility is recorded before leaving so the later check can show that leaving keeps
            // it.
            data.markEnemyAndRetaliate(level, sect, departing, SectRole.ELDER, false);
            helper.m_246336_(data.isEnemyOfSect(sect.id, departing),
                    "The fixture must begin with a durable pre-existing hostility record");
            // A copy is taken now, while the player is still a member, so the check after leave
            // can test a token that survives reclaim.
            ItemStack storedTokenCopy = firstPermanentTokenForCore(departing, level, corePos);
            helper.m_246336_(!storedTokenCopy.m_41619_()
                            && SectTokenItem.grantsPassageToCore(storedTokenCopy, departing, level, corePos),
                    "The joined elder fixture must begin with a working personal generated-sect token");
            helper.m_246336_(departing.m_20148_().equals(
                            data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
                    "The disciple fixture must really be mentored by the departing elder");
            // The same CultivationData instance is read again after leave, so the later checks see
            // leavePlayer's changes to it.
            CultivationData cultivation = CultivationCapability.get(departing).orElse(null);
            helper.m_246336_(cultivation != null
                            && sect.id.equals(cultivation.getSectId())
                            && SectRole.ELDER.id().equals(cultivation.getSectRoleId()),
                    "The leaving player must begin with a synchronized sect title");

            // Everything from here on checks side effects of this single successful call.
            SectSavedData.LeaveSectResult result = data.leavePlayer(departing, sect.id);
            helper.m_246336_(result.status() == SectSavedData.LeaveSectStatus.SUCCESS,
                    "An ordinary member's matching confirmation must commit exactly once");
            helper.m_246336_(!data.isRegisteredMember(departing)
                            && !data.hasMemberForGameTest(sect.id, departing.m_20148_())
                            && data.roleOf(departing) == SectRole.NONE,
                    "Successful leave must remove every authoritative roster/role lookup");
            // Passes when the mentor link is cleared or points at anyone other than the departed
            // player.
            helper.m_246336_(data.memberMentorIdForGameTest(sect.id, disciple.m_20148_()) == null
                            || !departing.m_20148_().equals(
                                    data.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
                    "No remaining disciple may keep a dangling link to the departed mentor");
            helper.m_246336_(cultivation.getSectId().isBlank()
                            && cultivation.getSectName().isBlank()
                            && cultivation.getSectRoleId().isBlank(),
                    "Successful leave must clear the player's visible sect id, name, and title");
            // The null second argument asks for a snapshot as the departed player sees it.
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

            // Both halves matter: the inventory scan must find no linked token, and the copy saved
            // before leave must no longer grant passage even though it still exists.
            helper.m_246336_(firstPermanentTokenForCore(departing, level, corePos).m_41619_()
                            && !SectTokenItem.grantsPassageToCore(storedTokenCopy, departing, level, corePos),
                    "Inventory tokens must be reclaimed and even a stored copy must lose generated-sect passage");
            // A second leave must return NOT_MEMBER and leave the LEAVE event count at 1, not 2.
            SectSavedData.LeaveSectResult duplicate = data.leavePlayer(departing, sect.id);
            helper.m_246336_(duplicate.status() == SectSavedData.LeaveSectStatus.NOT_MEMBER
                            && data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LEAVE) == 1,
                    "A replay after success must fail closed without a duplicate history entry");
            // Writes the data into a fresh tag and builds a new instance with load, so these
            // checks read only what was serialised.
            SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(!reloaded.hasMemberForGameTest(sect.id, departing.m_20148_())
                            && reloaded.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LEAVE) == 1
                            && !departing.m_20148_().equals(
                                    reloaded.memberMentorIdForGameTest(sect.id, disciple.m_20148_())),
                    "Roster removal, history, and mentor repair must survive SavedData round-trip");
            helper.m_177412_();
        } finally {
            // The disciple never joined a leave path in the test body, so it is removed here only
            // if still registered.
            if (data.isRegisteredMember(disciple)) {
                data.leavePlayer(disciple, sect.id);
            }
            // The NPC is taken off the roster before markDestroyedIfNoNpcMembers runs, so that
            // check sees the sect without it.
            data.removeNpcMember(master);
            if (!master.m_213877_()) {
                master.m_146870_();
            }
            data.markDestroyedIfNoNpcMembers(sect.id);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, departing);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, disciple);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(
            m_177043_ = "sectEMasterLeaveProtectionBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void sectMasterMustTransferOrDisbandBeforeLeaving(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos center = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos corePos = center.m_122013_(2);
        SectSavedData data = SectSavedData.get(level);
        // A different seed from the ordinary-leave test, so this master joins a separate sect.
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(level, 1173003L, center, true, 32);
        data.registerCore(sect.id, corePos, 32);
        ServerPlayer master = fakePlayer(level, "SectEMaster", "1173-master", center.m_122020_(2));
        try {
            data.joinPlayer(master, sect.id, SectRole.MASTER);
            data.setMemberContributionForGameTest(sect.id, master.m_20148_(), 61);
            // The token and the CultivationData are captured before the rejected leave so the
            // checks can compare the same objects after it.
            ItemStack token = firstPermanentTokenForCore(master, level, corePos);
            CultivationData cultivation = CultivationCapability.get(master).orElse(null);

            // With the MASTER role this call must return MASTER_BLOCKED and change nothing.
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
            CompoundTag snapshot = data.snapshot(master, null);
            // Contribution 61 was set above; seeing it in the snapshot shows the rejected leave
            // did not reset it.
            helper.m_246336_(snapshot.m_128471_("hasSect")
                            && snapshot.m_128471_("viewerMember")
                            && SectRole.MASTER.id().equals(snapshot.m_128461_("viewerRole"))
                            && snapshot.m_128451_("viewerContribution") == 61,
                    "The post-rejection snapshot must preserve master authority and contribution");
            helper.m_246336_(data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LEAVE) == 0
                            && !token.m_41619_()
                            && SectTokenItem.grantsPassageToCore(token, master, level, corePos),
                    "A rejected master leave must not log departure or revoke credentials");
            // Round trip as in the ordinary test; the master's role id and a zero LEAVE count must
            // survive reload.
            SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
            helper.m_246336_(reloaded.hasMemberForGameTest(sect.id, master.m_20148_())
                            && SectRole.MASTER.id().equals(
                                    reloaded.memberRoleIdForGameTest(sect.id, master.m_20148_()))
                            && reloaded.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LEAVE) == 0,
                    "Master protection must remain intact after SavedData round-trip");
            helper.m_177412_();
        } finally {
            // The master is still a member after the blocked leave, so its sect display is cleared
            // directly here.
            CultivationCapability.get(master).ifPresent(CultivationData::clearSectDisplay);
            data.markDestroyedIfNoNpcMembers(sect.id);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, master);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    private static ServerPlayer fakePlayer(ServerLevel level, String name, String salt, BlockPos pos) {
        // A name-based UUID from "sect-e:" plus the salt, so each salt yields the same player id
        // on every run and the two tests' players never share one.
        UUID id = UUID.nameUUIDFromBytes(("sect-e:" + salt).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        // Adding 0.5 to x and z places the player at the middle of the block column.
        player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        return player;
    }

    private static WanderingCultivatorEntity createNpc(GameTestHelper helper, ServerLevel level,
            SectSavedData data, SectSavedData.SectRecord sect, SectRole role, BlockPos pos, String salt) {
        // The throw below stops the method when creation returns null, so no later line runs on a
        // null entity.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected SECT-E NPC fixture to be creatable");
        if (npc == null) {
            throw new IllegalStateException("Missing wandering cultivator entity type");
        }
        // The id is derived from the salt the same way as fakePlayer's, with an "npc:" segment so
        // it cannot match a player id.
        npc.m_20084_(UUID.nameUUIDFromBytes(("sect-e:npc:" + salt).getBytes(StandardCharsets.UTF_8)));
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        npc.m_21557_(true);
        npc.m_21530_();
        // Membership is set on the entity before it is added to the level; the saved-data
        // registration further down happens only after it is added.
        if (sect != null && role != SectRole.NONE) {
            npc.assignSectMembershipForGameTest(sect.id, sect.name, role, sect.center);
        }
        GameTestEntityIsolationHooks.markFixture(helper, npc, SectEFeedbackGameTests.FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(npc), "SECT-E NPC fixture must enter the level");
        // Registration needs the saved data as well as a sect and a real role; with any of them
        // missing the NPC exists with no roster entry.
        if (data != null && sect != null && role != SectRole.NONE) {
            data.registerNpcMember(npc, sect.id, role, pos, null, null, null);
        }
        return npc;
    }

    /**
     * Scans every inventory slot in order and returns m_41777_ of the first stack linked to this
     * core that is not temporary-linked, rather than the slot's own stack. The ordinary-leave test
     * needs the returned stack to stay usable after the inventory is reclaimed. With no match it
     * returns ItemStack.f_41583_, which callers test with m_41619_.
     */
    private static ItemStack firstPermanentTokenForCore(ServerPlayer player, ServerLevel level, BlockPos corePos) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (SectTokenItem.isLinkedToCore(stack, level, corePos)
                    && !SectTokenItem.isTemporaryLinked(stack)) {
                return stack.m_41777_();
            }
        }
        return ItemStack.f_41583_;
    }
}
