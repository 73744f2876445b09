/*
 * Picks the first Technique in declaration order that is a human dao, is not FRAGMENT and has a
 * book item. It then makes the host player a demon of the XUAN_TING line and uses that book
 * through host.use, once in beast form and once in human form. The technique must be absent from
 * the learned set after the first use and present after the second. The player's data and
 * main-hand stack are saved at the start and put back in finally.
 */
package com.teldavo.cultivation.cultivation.race;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A demon in its true (beast) form reads no human technique book; in human form it does. */
class DemonBeastFormLearningTest {

    @Test
    void aBeastFormDemonCannotLearnAHumanDaoButItsHumanFormCan() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // Kept aside so finally can return the original main-hand stack after the book has been
        // used.
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        Technique humanDao = null;
        for (Technique technique : Technique.values()) {
            // FRAGMENT is skipped even if it counts as a human dao, and the technique must have an
            // entry in TECHNIQUE_BOOKS so host.use has an item to use.
            if (technique.isHumanDao() && technique != Technique.FRAGMENT && ModItems.TECHNIQUE_BOOKS.containsKey(technique)) {
                humanDao = technique;
                break;
            }
        }
        // This runs before try, so if the lookup fails, the player's data has not been touched
        // yet.
        String book = ModItems.TECHNIQUE_BOOKS.get(humanDao).getId().toString();
        try {
            // Reset to defaults so the technique is not already learned; otherwise the first
            // assertFalse could fail for the wrong reason.
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_TING);
            data.setHumanForm(false);
            host.use(book);
            assertFalse(data.getLearnedTechniques().contains(humanDao.id()), "the beast body reads no human book");
            // Only the form flag changes between the two uses; race, bloodline and book stay the
            // same.
            data.setHumanForm(true);
            host.use(book);
            assertTrue(data.getLearnedTechniques().contains(humanDao.id()), "the human form does");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
