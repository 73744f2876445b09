/*
 * Checks when reading a custom spell book teaches its spell and when the book is spent. Each
 * definition is built from a one-glyph active plan, with the plan's compiled canonical hash passed
 * as its first argument. read() puts a fresh book in hand and uses it, returning the resulting
 * stack, so each case starts from an unused book. The player's cultivation data is replaced by a
 * fresh record for the test and restored from NBT in finally.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Reading a custom spell book teaches its spell once; a reader who may not learn it keeps the book. */
class CustomSpellBookItemTest {
    private static CustomSpellDefinition definition(String name, ResourceLocation glyph) {
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyph));
        // orElseThrow fails the test at once if the plan does not compile.
        String hash = TalismanCompiler.compile(plan).compiledPlan().orElseThrow().canonicalHash();
        return new CustomSpellDefinition(hash, name, plan, UUID.randomUUID(), 1L);
    }

    /**
     * Before each read, state tied to the book's item is reset on the player, so one read cannot
     * block the next. The count of the returned stack shows whether the book was spent.
     */
    private static ItemStack read(Launcher host, ItemStack book) {
        host.player.m_36335_().m_41527_(book.m_41720_());
        host.player.m_21008_(InteractionHand.MAIN_HAND, book);
        return book.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND).m_19095_();
    }

    @Test
    void aBookTeachesItsSpellOnceAndIsKeptWhenItCannotBeLearned() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.copyFrom(new CultivationData());
            // All rune insights are unlocked, so rune knowledge is not what is being tested.
            data.unlockAllRuneInsights();
            CustomSpellDefinition renewal = definition("Renewal", TalismanGlyphCatalog.REGENERATION);
            // A mortal reader keeps the book with a count of 1, and the spell stays unknown.
            assertEquals(1, read(host, CustomSpellBookItem.create(renewal, "Author")).m_41613_(), "a mortal learns no custom spell");
            assertFalse(data.isCustomSpellKnown(renewal.id()));

            data.setRealm(Realm.GOLDEN_CORE);
            // At golden core the same spell is learned and the book is spent, leaving a count of
            // 0.
            assertEquals(0, read(host, CustomSpellBookItem.create(renewal, "Author")).m_41613_());
            assertTrue(data.isCustomSpellKnown(renewal.id()));
            assertEquals(1, read(host, CustomSpellBookItem.create(renewal, "Author")).m_41613_(), "a known spell keeps the book");

            CustomSpellDefinition crimson = definition("Crimson", TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN);
            // The crimson lotus domain glyph makes a spell that the message places in a higher
            // realm, so even a golden core reader keeps the book.
            assertEquals(1, read(host, CustomSpellBookItem.create(crimson, "Author")).m_41613_(),
                    "a manifestation of a higher realm's spell stays locked");
            assertFalse(data.isCustomSpellKnown(crimson.id()));
            // Only Renewal was added across all the reads.
            assertEquals(1, data.getCustomSpellCount());
        } finally {
            data.deserializeNBT(saved);
            // The main hand is left empty rather than holding the stack it had before the test.
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            host.player.m_36335_().m_41527_(com.teldavo.cultivation.registry.ModItems.CUSTOM_SPELL_BOOK.get());
        }
    }
}
