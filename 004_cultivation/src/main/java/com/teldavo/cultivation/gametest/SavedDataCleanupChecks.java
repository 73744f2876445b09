/*
 * Game-test check that builds a real sect, an NPC member, a fake-player master with an open NPC
 * menu, a prepared death receipt and a deferred reconcile job, then throws a deliberate exception
 * partway through. Each piece gets a SavedDataAsyncFixture close callback as soon as it exists, so
 * closing the fixture on the failure path must undo all of it. After the catch, one combined check
 * confirms that nothing remains and that no cleanup error was attached to the injected exception.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;

final class SavedDataCleanupChecks {
    private SavedDataCleanupChecks() {}

    /**
     * These locals are declared outside the try so the final check can still inspect them after
     * the fixture has closed.
     */
    static void interruptedPendingFixture(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        SectSavedData data = SectSavedData.get(level);
        NpcDeathReceiptSavedData journal = NpcDeathReceiptSavedData.get(level.m_7654_());
        WanderingCultivatorEntity npc = null;
        ServerPlayer manager = null;
        UUID receiptId = null;
        String sectId = null;
        boolean injected = false;
        try (SavedDataAsyncFixture fixture = new SavedDataAsyncFixture(helper)) {
            npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(level);
            helper.m_246336_(npc != null, "Abort fixture needs a real NPC");
            // npc is reassigned after its null initializer, so it is not effectively final, and
            // this copy lets the method reference and later lambda capture it; ownedManager exists
            // for the same reason.
            WanderingCultivatorEntity ownedNpc = npc;
            // Registered right after spawning so the NPC is removed even if a later setup step
            // throws.
            fixture.onClose(ownedNpc::m_146870_);
            BlockPos pos = helper.m_177449_(new BlockPos(10, 3, 10));
            npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0F, 0F);
            helper.m_246336_(level.m_7967_(npc), "Abort fixture NPC must be admitted");
            SectSavedData.SectRecord sect = data
                    .getOrCreateGeneratedSect(level, UUID.randomUUID().getMostSignificantBits(), pos, false, 32);
            sectId = sect.id;
            fixture.onClose(() -> {
                data.flushForGameTest(level.m_7654_());
                data.removeGeneratedSectRecordForGameTest(sect.id);
            });
            manager = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "AsyncAbortMaster"));
            ServerPlayer ownedManager = manager;
            fixture.onClose(() -> {
                // Sets f_36096_ back to f_36095_, undoing the WanderingCultivatorMenu assigned
                // below; the final check compares exactly these two fields.
                ownedManager.f_36096_ = ownedManager.f_36095_;
                ownedManager.m_150109_().m_6211_();
                ownedNpc.m_7189_(null);
            });
            data.joinPlayer(manager, sect.id, SectRole.MASTER);
            npc.assignSectMembership(sect.id, sect.name, SectRole.OUTER_DISCIPLE, pos, null, null, null, false);
            data.registerNpcMember(npc, sect.id, SectRole.OUTER_DISCIPLE, pos, null, null, null);
            manager.f_36096_ = new WanderingCultivatorMenu(188, manager.m_150109_(), npc);
            npc.m_7189_(manager);
            npc.m_35311_().m_6836_(0, new ItemStack((ItemLike) ModItems.HERB.get(), 7));
            NpcDeathReceiptSavedData.Receipt receipt = journal.prepareSect(level.m_7654_(), npc, sect.id,
                    npc.currentDeathOwnershipSnapshot());
            receiptId = receipt.receiptId();
            fixture.onClose(() -> {
                SoulReaperOrderHandler.removePendingReconcileForGameTest(receipt.receiptId());
                data.removeNpcDeathReceiptProofForGameTest(receipt.receiptId());
                journal.removeForGameTest(receipt.receiptId());
            });
            npc.attachPendingDeathReceipt(receipt);
            // The probe is given the fixture's blocker and saved to a fixture-owned file, and the
            // check below requires reconcile to return false while that save is held.
            SavedDataProbe blocker = fixture.own(new SavedDataProbe());
            blocker.block = fixture.blocker();
            blocker.m_77762_();
            blocker.m_77757_(fixture.file("intentional-abort"));
            helper.m_246336_(!data.reconcileNpcDeathReceipt(level, npc, receipt),
                    "The intentional failure must occur inside a real pending authority window");
            SoulReaperOrderHandler.deferSectReceiptReconcile(receipt.receiptId(), npc);
            helper.m_246336_(SoulReaperOrderHandler.hasPendingReconcile(npc),
                    "The abort must leave a real deferred job for cleanup to remove");
            // Thrown on purpose so that cleanup runs on the exceptional path. Try-with-resources
            // closes the fixture before the catch runs, and any exception thrown by close is
            // attached to this one as suppressed.
            throw new InjectedFailure();
        } catch (InjectedFailure expected) {
            helper.m_246336_(expected.getSuppressed().length == 0,
                    "The injected failure must not conceal a suppressed cleanup failure");
            injected = true;
        }
        // Each condition matches one registered callback: NPC removal, the deferred job, the
        // journal entry and its proof, the sect record, and the fake player's inventory and menu.
        // injected confirms that the catch path was taken.
        helper.m_246336_(injected && npc != null && npc.m_213877_()
                        && !SoulReaperOrderHandler.hasPendingReconcile(npc)
                        && receiptId != null && journal.find(receiptId) == null
                        && !data.hasNpcDeathReceiptProofForGameTest(receiptId)
                        && sectId != null && data.byId(sectId).isEmpty()
                        && manager != null && manager.m_150109_().m_7983_()
                        && manager.f_36096_ == manager.f_36095_,
                "Abort cleanup must remove receipt, deferred job, sect/member, NPC and fake-player menu/inventory");
        helper.m_177412_();
    }

    /**
     * A private type, so the catch matches only the deliberate throw; any other exception from
     * setup propagates instead of being treated as expected.
     */
    private static final class InjectedFailure extends RuntimeException {}
}
