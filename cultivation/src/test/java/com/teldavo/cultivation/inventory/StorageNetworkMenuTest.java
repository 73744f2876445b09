package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.StorageNetworkSlotActionPacket;
import com.teldavo.cultivation.technology.StorageDiskItem;
import com.teldavo.cultivation.technology.TechBlockEntity;
import com.teldavo.cultivation.technology.TechContent;
import com.teldavo.cultivation.technology.VersionedStorage;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The storage mirror of a powered tech network opens the storage network menu over the cabinet's disks. */
class StorageNetworkMenuTest {
    private static TechBlockEntity place(Launcher host, BlockPos pos, String id) {
        host.level.m_7731_(pos, TechContent.BLOCKS.get(id).get().m_49966_(), 3);
        return assertInstanceOf(TechBlockEntity.class, host.level.m_7702_(pos));
    }

    private static final BlockPos CORE = new BlockPos(38010, 64, 20);
    private static final BlockPos[] NETWORK = {CORE, CORE.m_122029_(), CORE.m_122024_(), CORE.m_122019_()};

    /** A taichu core fed by a reservoir, a cabinet holding one disk with 100 iron, and a storage mirror; the player opens the mirror. */
    private static StorageNetworkMenu openMirror(Launcher host) {
        place(host, CORE, "taichu_machine_core");
        place(host, NETWORK[1], "low_qiankun_reservoir").addQi(500L);
        TechBlockEntity cabinet = place(host, NETWORK[2], "naxu_array_cabinet");
        place(host, NETWORK[3], "naxu_storage_mirror");
        ItemStack disk = new ItemStack(TechContent.ITEMS.stream().map(r -> r.get())
                .filter(i -> i instanceof StorageDiskItem d && d.tier == 0).findFirst().orElseThrow());
        ((VersionedStorage) StorageDiskItem.handler(disk, () -> {})).insertMatching(new ItemStack(Items.f_42416_, 100), false, false);
        cabinet.items.setStackInSlot(0, disk);
        host.tick(60);
        BlockPos mirror = NETWORK[3];
        host.player.m_6021_(mirror.m_123341_() + 0.5, 65, mirror.m_123343_() + 2.5);
        BlockState state = host.level.m_8055_(mirror);
        InteractionResult used = state.m_60734_().m_6227_(state, host.level, mirror, host.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(mirror), Direction.UP, mirror, false));
        assertEquals(InteractionResult.CONSUME, used);
        return assertInstanceOf(StorageNetworkMenu.class, host.player.f_36096_);
    }

    private static void takeDown(Launcher host, Vec3 home) {
        host.player.f_36096_ = host.player.f_36095_;
        host.player.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
        for (BlockPos p : NETWORK) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        host.tick(1);
    }

    private static int diskTotal(Launcher host) {
        return (int) StorageDiskItem.total(((TechBlockEntity) host.level.m_7702_(NETWORK[2])).items.getStackInSlot(0));
    }

    @Test
    void theMirrorShowsTheDisksAndTheMenuWithdrawsAndDepositsThroughTheNetwork() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        try {
            StorageNetworkMenu menu = openMirror(host);
            assertTrue(menu.isTechnologyTerminal() && menu.isNetworkLinked() && menu.networkSnapshotReady());
            ItemStack shown = menu.m_38853_(0).m_7993_();
            assertEquals(Items.f_42416_, shown.m_41720_());
            assertEquals(100, menu.networkTotalFor(shown));

            ModNetwork.CHANNEL.sendToServer(new StorageNetworkSlotActionPacket(menu.f_38840_, 0, 0, ClickType.PICKUP,
                    menu.networkSnapshotRevision(), 0, menu.m_182424_(), -1, 0, 0));
            assertEquals(64, menu.m_142621_().m_41613_(), "a left click takes a full stack");
            assertEquals(36, diskTotal(host));

            menu.m_142503_(ItemStack.f_41583_);
            host.player.m_150109_().m_6836_(0, new ItemStack(Items.f_42416_, 10));
            menu.m_150399_(menu.inventoryStart() + 27, 0, ClickType.QUICK_MOVE, host.player);
            assertTrue(host.player.m_150109_().m_8020_(0).m_41619_(), "quick-moving a hotbar stack deposits it");
            assertEquals(46, diskTotal(host));
        } finally {
            takeDown(host, home);
        }
    }

    @Test
    void displayAndFilterSlotsTakeNothingAndStaleOrHurriedClicksAreRefused() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        try {
            StorageNetworkMenu menu = openMirror(host);
            assertFalse(menu.m_38853_(0).m_8010_(host.player), "display slots give nothing by hand");
            assertFalse(menu.m_38853_(0).m_5857_(new ItemStack(Items.f_42410_)), "and take nothing");
            assertTrue(menu.m_7648_(host.player, menu.inventoryStart()).m_41619_(), "no shift-move out of the inventory");

            int filter = menu.transferSlotStart();
            assertTrue(menu.transferSettingsAvailable() && menu.transferSettingsEditable());
            menu.m_142503_(new ItemStack(Items.f_42410_, 5));
            menu.m_150399_(filter, 0, ClickType.PICKUP, host.player);
            TechBlockEntity core = (TechBlockEntity) host.level.m_7702_(CORE);
            assertEquals(Items.f_42410_, core.transferPolicy.filters.getStackInSlot(0).m_41720_(), "a held stack sets the pattern");
            assertEquals(5, menu.m_142621_().m_41613_(), "and stays held");
            menu.m_150399_(filter, 1, ClickType.PICKUP, host.player);
            assertTrue(core.transferPolicy.filters.getStackInSlot(0).m_41619_(), "a right click clears it");
            menu.m_142503_(ItemStack.f_41583_);

            long now = host.level.m_46467_(), revision = menu.networkSnapshotRevision();
            assertEquals(StorageNetworkMenu.NetworkSlotActionResult.STALE_SNAPSHOT,
                    menu.applyNetworkSlotAction(0, 0, ClickType.PICKUP, revision + 1, 0, menu.m_182424_(), -1, 0, 0, now));
            assertEquals(StorageNetworkMenu.NetworkSlotActionResult.RATE_LIMITED,
                    menu.applyNetworkSlotAction(0, 0, ClickType.PICKUP, revision, 0, menu.m_182424_(), -1, 0, 0, now));
            assertEquals(StorageNetworkMenu.NetworkSlotActionResult.STALE_MENU_STATE,
                    menu.applyNetworkSlotAction(0, 0, ClickType.PICKUP, revision, 0, menu.m_182424_() + 1, -1, 0, 0, now + 1));
            assertEquals(StorageNetworkMenu.NetworkSlotActionResult.STALE_VIEW,
                    menu.applyNetworkSlotAction(1, 0, ClickType.PICKUP, revision, 0, menu.m_182424_(), -1, 0, 0, now + 2));
            assertEquals(StorageNetworkMenu.NetworkSlotActionResult.INVALID,
                    menu.applyNetworkSlotAction(0, 0, ClickType.THROW, revision, 0, menu.m_182424_(), -1, 0, 0, now + 3));
            assertEquals(100, diskTotal(host), "nothing left the network");
        } finally {
            takeDown(host, home);
        }
    }
}
