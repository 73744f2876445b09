/*
 * Checks the origin pills for Demons. The first test uses origin_ascension_pill through the host
 * on live data: it expects grade 3 after finishing from QI_EMBRYO, and FAIL once soul state is
 * set. The second test works on a detached CultivationData and the registered OriginPillItem
 * instances, checking the top-grade case, the renewal pill's choice list and canApply on null.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class OriginPillItemTest {
    @Test
    void theAscensionPillLiftsADemonToTheNextOriginGrade() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND);
        try {
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRace(Race.DEMON);
            data.setInnateOrigin(InnateOrigin.QI_EMBRYO);
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:origin_ascension_pill"));
            ItemStack pill = host.player.m_21120_(InteractionHand.MAIN_HAND);
            assertTrue(pill.m_41720_().m_5922_(pill, host.level, host.player).m_41619_());
            // Grade 3 is expected after one finished ascension from QI_EMBRYO.
            assertEquals(3, data.getInnateOrigin().grade());

            data.setSoulState(true);
            // Setting soul state alone turns the same pill to FAIL.
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:origin_ascension_pill"));
        } finally {
            data.deserializeNBT(saved);
            // Called after deserializeNBT, so player attributes are recomputed from the restored
            // origin rather than from the one the pill set.
            com.teldavo.cultivation.event.InnateOriginHandler.refreshAttributes(host.player);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void theTopGradeStaysAtTheTopAndMovesToAnotherOriginThere() {
        // Called only for its effect; the return value is unused because the test reads the items
        // from ModItems.
        TestHost.get();
        OriginPillItem ascension = (OriginPillItem) ModItems.ORIGIN_ASCENSION_PILL.get();
        CultivationData data = new CultivationData();
        data.setRace(Race.DEMON);
        data.setInnateOrigin(InnateOrigin.BODHI_TREE);
        // From BODHI_TREE every choice must be grade 5 and a different origin, so at the top the
        // pill moves sideways rather than up.
        for (InnateOrigin next : ascension.choices(data)) {
            assertEquals(5, next.grade());
            assertFalse(next == InnateOrigin.BODHI_TREE);
        }
        // apply with a fresh random source still returns true and keeps grade 5.
        assertTrue(ascension.apply(data, RandomSource.m_216327_()));
        assertEquals(5, data.getInnateOrigin().grade());
        OriginPillItem renewal = (OriginPillItem) ModItems.ORIGIN_RENEWAL_PILL.get();
        // The renewal pill offers exactly InnateOrigin.selectableFor(Race.DEMON) for this data.
        assertEquals(InnateOrigin.selectableFor(Race.DEMON), renewal.choices(data));
        // canApply with null returns false.
        assertFalse(OriginPillItem.canApply(null));
    }
}
