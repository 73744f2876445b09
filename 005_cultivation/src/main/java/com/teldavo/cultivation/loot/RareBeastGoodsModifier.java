/*
 * Hooks RareBeastGoods into Forge's global loot modifiers. The codec reads only the standard
 * conditions, and doApply appends to the loot list it receives and returns that same list.
 */
package com.teldavo.cultivation.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/** Adds a {@link RareBeastGoods} roll to every loot table whose path starts with "chests/". */
public final class RareBeastGoodsModifier extends LootModifier {
    /**
     * Memoized, so the codec is built on the first call to get and then reused.
     */
    public static final Supplier<Codec<RareBeastGoodsModifier>> CODEC = Suppliers.memoize(() ->
            RecordCodecBuilder.create(inst -> codecStart(inst).apply(inst, RareBeastGoodsModifier::new)));

    public RareBeastGoodsModifier(LootItemCondition[] conditions) { super(conditions); }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ResourceLocation id = context.getQueriedLootTableId();
        // A null table id skips the roll. Only the path is checked, so chest tables in any
        // namespace match, and the roll uses the loot context's own random.
        if (id != null && id.m_135815_().startsWith("chests/")) loot.addAll(RareBeastGoods.roll(context.m_230907_()));
        return loot;
    }

    @Override public Codec<? extends IGlobalLootModifier> codec() { return CODEC.get(); }
}
