package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.item.SpiritStoneItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Copies a slain NPC's drops, keeping one fifth of each spirit-stone stack. The leftover units of
 * each spirit-stone item carry over to its next stack, starting from a remainder seeded by the
 * NPC's id and the item, so the same NPC always yields the same counts.
 */
public final class NpcSpiritStoneDeathLoot {
    private NpcSpiritStoneDeathLoot() {}

    /**
     * Other stacks are copied as they are. Each spirit-stone item keeps its own remainder, so the
     * order of rawDrops decides which stack receives the carried units.
     */
    public static List<ItemStack> copyForDeath(UUID npcId, List<ItemStack> rawDrops) {
        Map<Item, Integer> unitRemainders = new HashMap<>();
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack raw : rawDrops) {
            if (raw.m_41619_()) {
                continue;
            }
            ItemStack copied = raw.m_41777_();
            if (raw.m_41720_() instanceof SpiritStoneItem) {
                Item item = raw.m_41720_();
                // The starting remainder is 0 to 4. It depends only on the NPC id and the item's
                // registry key, never on earlier stacks.
                int carried = unitRemainders.computeIfAbsent(item, key -> RandomSource.m_216335_(
                        npcId.getMostSignificantBits()
                                ^ Long.rotateLeft(npcId.getLeastSignificantBits(), 19)
                                ^ ForgeRegistries.ITEMS.getKey(key).toString().hashCode()
                                ^ 0x1061570DEL).m_188503_(5));
                // For example, 7 units with 2 carried give 9, keeping 1 and carrying 4. The long
                // sum cannot overflow before the division.
                long scaled = (long) raw.m_41613_() + carried;
                copied.m_41764_((int) (scaled / 5L));
                unitRemainders.put(item, (int) (scaled % 5L));
            }
            // A spirit-stone stack whose units do not reach 5 keeps nothing and is left out here.
            if (!copied.m_41619_()) {
                result.add(copied);
            }
        }
        return result;
    }
}
