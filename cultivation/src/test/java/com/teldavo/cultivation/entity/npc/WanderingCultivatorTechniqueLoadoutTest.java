/*
 * Sets up a cultivator with no spirit root, a mortal body and an emptied inventory, then calls
 * reconcileTechniqueLoadout repeatedly. The call reports true when it changed the loadout and
 * false once nothing is left to do. It turns surplus arts into books and learns a gifted book only
 * when that book beats the weakest equipped art. A second test checks that body defense is the
 * realm base plus the summed technique defense. The books helper counts copies of an art's book
 * across the inventory.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A cultivator fits its arts to its realm's slots: the best equipped (main slot first), the surplus carried as books, a strictly better book learned. */
class WanderingCultivatorTechniqueLoadoutTest {
    @Test
    void surplusArtsBecomeBooksAndOnlyAStrictlyBetterBookIsLearned() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // The identity keys are overwritten in a saved tag and loaded back, which sets the root
        // and physique through the load alone.
        CompoundTag identity = npc.m_20240_(new CompoundTag());
        identity.m_128359_("spiritRoot", SpiritRoot.NONE.id());
        identity.m_128359_("physique", Physique.MORTAL_BODY.id());
        npc.m_20258_(identity);
        // The inventory is cleared so every book count starts at zero.
        npc.m_35311_().m_6211_();
        npc.setRealmForGameTest(Realm.QI_REFINING); // two slots
        // Three arts into two slots: HEART_SUTRA and BASIC_BODY are kept in that order, and
        // BASIC_MIND becomes one book.
        npc.setTechniqueLoadoutForGameTest(List.of(Technique.BASIC_MIND, Technique.BASIC_BODY, Technique.HEART_SUTRA));
        assertTrue(npc.reconcileTechniqueLoadout());
        assertEquals(List.of(Technique.HEART_SUTRA.id(), Technique.BASIC_BODY.id()), npc.getEquippedTechniqueIds(), "best first");
        assertEquals(npc.getEquippedTechniqueIds(), npc.getTechniqueIds());
        assertEquals(1, books(npc, Technique.BASIC_MIND), "the surplus art is carried as one book");
        assertFalse(npc.reconcileTechniqueLoadout(), "nothing left to do");

        // The gift adds SHADOW_CLOAK as a book. Reconciling learns it, uses up the book, and
        // pushes out BASIC_BODY as a book.
        npc.acceptInventoryGift(new ItemStack(ModItems.techniqueBookItem(Technique.SHADOW_CLOAK)));
        assertTrue(npc.reconcileTechniqueLoadout());
        assertTrue(npc.getTechniqueIds().contains(Technique.SHADOW_CLOAK.id()) && books(npc, Technique.SHADOW_CLOAK) == 0);
        assertEquals(1, books(npc, Technique.BASIC_BODY), "the weakest art it displaced");
        assertEquals(1, books(npc, Technique.BASIC_MIND), "an art no better than the weakest kept stays a book");
        assertFalse(npc.reconcileTechniqueLoadout());
    }

    @Test
    void theBodySoaksItsRealmBaseAndItsArtsDefense() {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(TestHost.get().level);
        npc.setRealmForGameTest(Realm.FOUNDATION_BUILDING);
        npc.setTechniqueLoadoutForGameTest(List.of(Technique.EARTH_MOUNTAIN));
        // The arts' defense is read from the aggregated bonus rather than fixed, so the expected
        // value is 3 plus whatever EARTH_MOUNTAIN gives, which must be above 0.
        int arts = npc.getAggregatedTechniqueBonus().defense;
        assertTrue(arts > 0);
        assertEquals(3 + arts, npc.getBodyDefense(), "Foundation's base 3 plus the arts' defense");
    }

    private static int books(WanderingCultivatorEntity npc, Technique technique) {
        Item book = ModItems.techniqueBookItem(technique);
        int count = 0;
        // Sums stack sizes across every inventory slot, so two copies in one stack count as 2.
        for (int i = 0; i < npc.m_35311_().m_6643_(); i++) {
            if (npc.m_35311_().m_8020_(i).m_150930_(book)) count += npc.m_35311_().m_8020_(i).m_41613_();
        }
        return count;
    }
}
