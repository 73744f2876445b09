// Stand-in for Forge's IGlobalLootModifier: a data-driven change to the loot of every table it applies to.
package net.minecraftforge.common.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface IGlobalLootModifier {
    /** apply: the loot after this modifier */
    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    /** The codec that reads this modifier from its data file. */
    com.mojang.serialization.Codec<? extends IGlobalLootModifier> codec();
}
