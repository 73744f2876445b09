package com.teldavo.cultivation.compat.maid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.maid.tlm.MaidCultivationExtension;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidBridge;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** A maid ready to break through eats one chance pill from her backpack, never a trial ticket, and stops at the cap. */
class MaidChancePillsTest {
    @Test
    void aReadyMaidEatsOneChancePillButNoTicketAndNoneOnceAtTheCap() {
        Launcher host = TestHost.get();
        MaidCultivationAccess.Provider previous = MaidCultivationAccess.provider();
        new MaidCultivationExtension();
        if ((host.level.m_46467_() + 1) % 1_200 == 0) host.tick(1);
        EntityMaid maid = new EntityMaid(host.level);
        maid.m_6034_(22_020.5, 70, 20.5);
        maid.m_21816_(host.player.m_20148_());
        host.level.m_7967_(maid);
        try {
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
            MaidCultivationState state = MaidCultivationAccess.find(maid);
            CultivationData data = state.data();
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(5);
            IItemHandler backpack = MaidCultivationAccess.inventory(maid);
            backpack.insertItem(0, new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()), false);
            backpack.insertItem(1, new ItemStack(ModItems.QI_GATHERING_PILL.get(), 3), false);

            assertFalse(MaidInventoryResources.prepareChancePill(maid, state), "not ready to break through yet");
            data.setCultivationProgress(data.getMaxCultivation());
            assertTrue(MaidInventoryResources.prepareChancePill(maid, state));
            assertEquals(1, data.progression().pills());
            assertEquals(2, backpack.getStackInSlot(1).m_41613_(), "one pill a time");
            assertEquals(1, backpack.getStackInSlot(0).m_41613_(), "a trial ticket is no chance pill");

            while (BreakthroughChance.total(data) < data.getCultivationDifficulty().chanceCap()) data.progression().addPill();
            assertFalse(MaidInventoryResources.prepareChancePill(maid, state), "at the cap a pill would be wasted");
            assertEquals(2, backpack.getStackInSlot(1).m_41613_());
        } finally {
            maid.m_146870_();
            host.level.entities().remove(maid);
            MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
            MaidCultivationAccess.install(previous);
        }
    }
}
