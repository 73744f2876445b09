/*
 * Checks that a player can learn a custom spell from a book once realm learning restrictions are
 * off. It compiles a one-glyph active talisman plan to get its canonical hash and wraps it in a
 * custom spell definition and book. A Foundation Building player then uses the book. The test
 * checks that the hash becomes a known custom spell and that the book is used up. The player's
 * data, main hand and book cooldown are reset afterwards.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** With realm learning restrictions switched off, a custom spell book teaches what a higher realm's spell manifests. */
class RealmLearningRulesTest {
    @Test
    void turningRestrictionsOffLetsALinkedCustomSpellBookTeach() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.copyFrom(new CultivationData());
            // Unlocking every rune insight rules out a missing insight as the reason the book
            // fails.
            data.unlockAllRuneInsights();
            data.setRealm(Realm.FOUNDATION_BUILDING);
            // With restrictions on, the realm check could refuse a spell above Foundation
            // Building. Switching them off is the case under test.
            data.setRealmLearningRestrictionsEnabled(false);
            TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN));
            // The canonical hash is the spell's identity. The later known-spell check looks it up
            // by the same value.
            String hash = TalismanCompiler.compile(plan).compiledPlan().orElseThrow().canonicalHash();
            // The definition takes the hash, display name, plan, a random id and the number 1.
            ItemStack book = CustomSpellBookItem.create(new CustomSpellDefinition(hash, "Crimson", plan, UUID.randomUUID(), 1L), "Author");
            // Clear the player's cooldown on the book item so an earlier use cannot block this
            // one.
            host.player.m_36335_().m_41527_(book.m_41720_());
            host.player.m_21008_(InteractionHand.MAIN_HAND, book);
            // Use the book from the main hand, as a right-click would.
            book.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
            assertTrue(data.isCustomSpellKnown(hash));
            // A successful read uses up the book, so the stack's count is zero.
            assertEquals(0, book.m_41613_(), "the book is read up");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Clear the book item's cooldown again so the next test starts without it.
            host.player.m_36335_().m_41527_(ModItems.CUSTOM_SPELL_BOOK.get());
        }
    }
}
