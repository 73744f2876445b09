/*
 * Runs a sect shop purchase end to end in the shared test host. The setup has a generated sect, an
 * ELDER NPC registered to the TREASURY hall, the host player joined as INNER_DISCIPLE with a
 * chosen contribution, and four warehouse items. Sending an OpenSectShopPacket with the elder's
 * entity id opens a SectShopMenu whose slot 0 shows warehouse stock. PICKUP clicks change the buy
 * cart, and the BUTTON_CONFIRM button tries to pay. The finally block resets the open menu,
 * removes the elder and the sect record, and moves the player back, so other tests see the world
 * as it was.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectHall;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.OpenSectShopPacket;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The sect shop opened at the treasury elder: a member buys warehouse stock for contribution. */
class SectShopMenuTest {
    @Test
    void aMemberBuysFromTheWarehouseThroughTheElderShopAndPaysContribution() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(34_500, 65, 20);
        // The generated sect's id is used for every later lookup and again for cleanup.
        String id = sects.createIsolatedGeneratedSectForGameTest(host.level, 34_005L, center, false, 16).id;
        WanderingCultivatorEntity elder = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Vec3 was = host.player.m_20182_();
        try {
            elder.m_7678_(34_500.5, 65, 20.5, 0F, 0F);
            elder.m_21557_(true);
            host.level.m_7967_(elder);
            // The elder is registered on both sides: in the saved sect data and on the entity
            // itself.
            sects.registerNpcMember(elder, id, SectRole.ELDER, center, SectHall.TREASURY, null, null);
            elder.assignSectMembershipForGameTest(id, "Shop", SectRole.ELDER, center);
            sects.joinPlayer(host.player, id, SectRole.INNER_DISCIPLE);
            int price = SectShopPricing.buyContribution(new ItemStack(Items.f_42415_), 1);
            // The contribution is set one short of the cost of two items. For example, with price
            // 10 the member holds 19: buying two (20) fails, while buying one leaves 9, which is
            // price - 1.
            sects.setMemberContributionForGameTest(id, host.player.m_20148_(), 2 * price - 1);
            sects.addWarehouseStackForGameTest(id, new ItemStack(Items.f_42415_, 4));
            // Places the player three blocks east of the elder, at the elder's height, before the
            // open request is sent.
            host.player.m_6027_(34_503.5, 65, 20.5);

            ModNetwork.CHANNEL.sendToServer(new OpenSectShopPacket(elder.m_19879_()));
            assertTrue(host.player.f_36096_ instanceof SectShopMenu, "the elder opens the shop");
            SectShopMenu menu = (SectShopMenu) host.player.f_36096_;
            assertEquals(4, menu.m_38853_(0).m_7993_().m_41613_(), "the shop shows the warehouse");
            // Two PICKUP clicks on slot 0 put two units in the cart. The confirm must then fail
            // because 2 * price is more than the 2 * price - 1 held, which leaves warehouse stock
            // at 4 and the cart at 2.
            menu.m_150399_(0, 0, ClickType.PICKUP, host.player);
            menu.m_150399_(0, 0, ClickType.PICKUP, host.player);
            menu.m_6366_(host.player, SectShopMenu.BUTTON_CONFIRM);
            assertEquals(4, sects.warehouseItemCountForGameTest(id, Items.f_42415_), "two cost more than the member holds");
            assertEquals(2, menu.buyCart().get(0).m_41613_(), "a refused purchase keeps its cart");

            // A click at index WAREHOUSE_VISIBLE takes one unit off the cart, since the next
            // confirm moves exactly one item. One item is affordable, so stock drops to 3, the
            // player gets 1, and the cart empties.
            menu.m_150399_(SectShopMenu.WAREHOUSE_VISIBLE, 0, ClickType.PICKUP, host.player);
            menu.m_6366_(host.player, SectShopMenu.BUTTON_CONFIRM);
            assertEquals(3, sects.warehouseItemCountForGameTest(id, Items.f_42415_));
            assertEquals(1, host.player.m_150109_().m_18947_(Items.f_42415_));
            assertEquals(price - 1, sects.memberContribution(id, host.player.m_20148_()));
            assertTrue(menu.buyCart().isEmpty());
            assertEquals(3, menu.m_38853_(0).m_7993_().m_41613_(), "the view follows the warehouse");
        } finally {
            // Cleanup runs whether or not an assertion failed, because the level, the player and
            // the sect data are shared with other tests.
            host.player.f_36096_ = host.player.f_36095_;
            elder.m_146870_();
            sects.removeGeneratedSectRecordForGameTest(id);
            host.player.m_6027_(was.f_82479_, was.f_82480_, was.f_82481_);
        }
    }
}
