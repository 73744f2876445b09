/*
 * Checks that a Qingqiu fox's trading ledger starts with the fox's natural stock. The test
 * searches for a UUID whose rolled stock is not empty, then spawns the fox and fetches its ledger
 * through NativeBeastCommerce.trader. Every rolled stack must be present in the ledger in at least
 * its rolled count. The finally block detaches the ledger before discarding the fox.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;
import com.teldavo.cultivation.loot.NaturalLootNpcRules;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A trading beast's ledger is born with the natural stock of the beast it stands for, rolled from the beast's UUID. */
class NativeBeastLedgerStockTest {
    @Test
    void aTradingFoxsLedgerHoldsItsNaturalStock() {
        Launcher host = TestHost.get();
        QingqiuFoxEntity fox = ModEntities.QINGQIU_FOX.get().m_20615_(host.level);
        try {
            List<ItemStack> stock = List.of();
            // The roll depends on the UUID, realm, race and bloodline, and some UUIDs roll
            // nothing. The loop tries UUID (i, 1622) for i = 1, 2, 3 and so on until one gives a
            // non-empty list, so the assertions below always have stock to compare.
            for (long i = 1; stock.isEmpty(); i++) {
                fox.m_20084_(new UUID(i, 1622L));
                stock = NaturalLootNpcRules.rollStock(fox.m_20148_(), fox.getRealm(), fox.race(), fox.bloodline(), List.of());
            }
            fox.m_21557_(true);
            fox.m_6034_(130_950.5D, 80.0D, 300.5D);
            host.level.m_7967_(fox);
            // Asked only after the fox is in the level, so the ledger it returns is built for this
            // fox and this UUID.
            WanderingCultivatorEntity ledger = NativeBeastCommerce.trader(fox);
            assertFalse(ledger.m_35311_().m_7983_(), "the ledger holds stock");
            for (ItemStack stack : stock) {
                // At least, not equal: the ledger may hold more of an item than the roll gave, but
                // never less. The item's name is the failure message.
                assertTrue(ledger.m_35311_().m_18947_(stack.m_41720_()) >= stack.m_41613_(), stack.m_41720_().toString());
            }
        } finally {
            NativeBeastCommerce.detach(fox);
            fox.m_146870_();
        }
    }
}
