/*
 * Rolls extra beast goods from a random supplied by the caller: an optional blood essence, an
 * optional demon core and an optional material stack, each decided by its own draw. A single roll
 * yields zero to three stacks. bloodRank reads a rank back from either kind of essence item, with
 * -1 meaning the item is not an essence.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

/** Rare demon-beast goods table: blood essence, demon cores and beast materials. */
public final class RareBeastGoods {
    private RareBeastGoods() {}

    /**
     * Builds a new list on each call, so the registry objects must already be populated.
     */
    public static List<Item> materials() {
        return List.of(ModItems.DEMON_BONE.get(), ModItems.XUAN_ARMOR_SHARD.get(),
                ModItems.XUAN_JADE_PLATE.get(), ModItems.FROST_WOLF_FANG.get(),
                ModItems.PHOENIX_FLAME_CRYSTAL.get(), ModItems.DRAGON_TURTLE_SCUTE.get(),
                ModItems.ABYSS_PEARL.get(), ModItems.JIAOXIAO_SILK.get(), ModItems.JIAO_PEARL.get(),
                ModItems.YULIN_JADE_SCALE.get(), ModItems.YULIN_HEART_JADE.get());
    }

    public static int bloodRank(Item item) {
        if (item instanceof HumanBloodEssenceItem human) return human.rank();
        if (item instanceof BeastBloodEssenceItem beast) return BloodEssenceRules.rank(beast.tier());
        return -1;
    }

    public static List<ItemStack> roll(RandomSource random) {
        List<ItemStack> result = new ArrayList<>(3);
        double blood = random.m_188500_();
        // The thresholds are cumulative. Rank 2 takes draws below 0.001, rank 1 from 0.001 up to
        // 0.013, and rank 0 from 0.013 up to 0.053, so each band's share is the gap between two
        // thresholds.
        int rank = blood < 0.001D ? 2 : blood < 0.013D ? 1 : blood < 0.053D ? 0 : -1;
        if (rank >= 0) {
            // Higher ranks start from a larger base age: 18, 100, then 1000.
            int age = switch (rank) { case 2 -> 1000 + random.m_188503_(9001);
                case 1 -> 100 + random.m_188503_(701); default -> 18 + random.m_188503_(63); };
            // Rank indexes the realm array: 0 maps to MORTAL, 1 to FOUNDATION_BUILDING and 2 to
            // TRUE_IMMORTAL. A separate boolean draw picks the race.
            result.add(BloodEssenceRules.create(random.m_188499_() ? Race.HUMAN : Race.DEMON,
                    (new Realm[] { Realm.MORTAL, Realm.FOUNDATION_BUILDING, Realm.TRUE_IMMORTAL })[rank], age));
        }
        if (random.m_188500_() < 0.03D) {
            List<RegistryObject<Item>> cores = ModItems.DEMON_CORE_ITEMS;
            // Index k needs k successful boolean draws in a row, so earlier cores come up more
            // often and the last index caps the walk. The list must hold at least one core.
            int index = 0; while (index + 1 < cores.size() && random.m_188499_()) index++;
            result.add(new ItemStack((ItemLike) cores.get(index).get()));
        }
        if (random.m_188500_() < 0.04D) {
            List<Item> materials = materials();
            result.add(new ItemStack(materials.get(random.m_188503_(materials.size())), 1 + random.m_188503_(2)));
        }
        return result;
    }
}
