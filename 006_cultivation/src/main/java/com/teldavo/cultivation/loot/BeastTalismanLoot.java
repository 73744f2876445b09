/*
 * Rolls the extra beast-talisman reward. A single roll out of 1000 picks beast food, a recovery
 * pill, the Yuling true-explanation technique book, one of three talisman papers, or the empty
 * stack. npc seeds that roll from a UUID, so the same NPC always gets the same reward. candidates
 * lists the items the reward can appear as, for building candidate pools.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.item.talisman.BeastTalismanItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** 兽符额外奖励：消耗品、驭灵真解与基础符纸。 */
public final class BeastTalismanLoot {
    private BeastTalismanLoot() {
    }

    /**
     * Roll bands out of 1000: 0–59 food (6%), 60–84 recovery pill (2.5%), 85–94 technique book
     * (1%), and three 20-wide bands (2% each) for storage, control-corpse and seal-corpse papers.
     */
    public static ItemStack roll(RandomSource random) {
        int roll = random.m_188503_(1000);
        // The second draw adds 0–2, so food comes in stacks of 1–3.
        if (roll < 60) return new ItemStack(ModItems.BEAST_FOOD.get(), 1 + random.m_188503_(3));
        if (roll < 85) return new ItemStack(ModItems.BEAST_RECOVERY_PILL.get());
        if (roll < 95) return new ItemStack(ModItems.techniqueBookItem(Technique.YULING_TRUE_EXPLANATION));
        if (roll < 115) return BeastTalismanItem.paper(TalismanGlyphCatalog.BEAST_STORAGE);
        if (roll < 135) return BeastTalismanItem.paper(TalismanGlyphCatalog.CONTROL_CORPSE);
        if (roll < 155) return BeastTalismanItem.paper(TalismanGlyphCatalog.SEAL_CORPSE);
        // The remaining 845 of 1000 rolls (84.5%) yield the empty stack, which rollStock later
        // filters out.
        return ItemStack.f_41583_;
    }

    public static ItemStack npc(UUID id) {
        // The seed XORs both UUID halves with a constant different from NPC_RANDOM_SALT, so this
        // draw does not disturb rollStock's main sequence.
        return roll(RandomSource.m_216335_(id.getMostSignificantBits() ^ id.getLeastSignificantBits() ^ 0x237BEA57L));
    }

    /** 兽符奖励可能出现的全部物品。 */
    public static List<Item> candidates() {
        return List.of(
                ModItems.BEAST_FOOD.get(), ModItems.BEAST_RECOVERY_PILL.get(),
                ModItems.techniqueBookItem(Technique.YULING_TRUE_EXPLANATION),
                ModItems.BEAST_TALISMAN.get(), ModItems.INSCRIBED_TALISMAN.get());
    }
}
