/*
 * Resets the player's cultivation data to the serialized state of a new CultivationData, uses a
 * spell book through the host and checks what it teaches and whether the book stays in hand. The
 * first test learns fireball and uses the book up, then keeps a second copy once the spell is
 * known. The second test finds a spell that the fresh data cannot yet learn by realm and checks
 * that its book is kept. Each test saves the data and copies the main hand first, then restores
 * both.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

class SpellBookItemTest {
    @Test
    void aSpellBookTeachesItsSpellOnceAndIsUsedUp() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        String book = ModItems.SPELL_BOOKS.get(Spell.FIREBALL).getId().toString();
        try {
            // Loading the NBT of a new CultivationData gives default data while keeping the same
            // data object that the assertions read.
            data.deserializeNBT(new CultivationData().serializeNBT());
            assertFalse(data.hasSpell(Spell.FIREBALL));
            host.use(book);
            assertTrue(data.hasSpell(Spell.FIREBALL));
            assertTrue(host.player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
            host.use(book);
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void aMortalKeepsTheBookOfASpellAboveTheRealm() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        try {
            data.deserializeNBT(new CultivationData().serializeNBT());
            Spell locked = null;
            // A spell is picked only if it is unknown, has no learn blocker from its prerequisites
            // and is still refused by the realm rules, so a kept book can only come from the realm
            // check. If no entry matches, locked stays null and the test fails at the lookup
            // below.
            for (Map.Entry<Spell, RegistryObject<Item>> entry : ModItems.SPELL_BOOKS.entrySet()) {
                Spell spell = entry.getKey();
                if (!data.hasSpell(spell) && SpellPrerequisites.learnBlocker(data, spell).isEmpty()
                        && !RealmLearningRules.canLearnSpell(data, spell)) {
                    locked = spell;
                    break;
                }
            }
            host.use(ModItems.SPELL_BOOKS.get(locked).getId().toString());
            assertFalse(data.hasSpell(locked));
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
