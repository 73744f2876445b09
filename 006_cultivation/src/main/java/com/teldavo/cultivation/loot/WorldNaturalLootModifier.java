/*
 * Forge global loot modifier that applies the overworld cap to rolled loot. It removes stacks
 * failing WorldNaturalLoot.allowed from tables whose path starts with chests/ or lootr_compat/. It
 * does the same for entities/ tables when capsDeathLoot holds for the context's entity. The codec
 * starts from codecStart, so the usual loot conditions are read before construction.
 */
package com.teldavo.cultivation.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/** Removes loot above the overworld cap from chest and capped entity loot tables. */
public final class WorldNaturalLootModifier extends LootModifier {
    /**
     * Suppliers.memoize builds the codec once, on the first get, and reuses it after that.
     */
    public static final Supplier<Codec<WorldNaturalLootModifier>> CODEC = Suppliers.memoize(() ->
            RecordCodecBuilder.create(instance -> codecStart(instance).apply(instance, WorldNaturalLootModifier::new)));

    public WorldNaturalLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        ResourceLocation id = context.getQueriedLootTableId();
        // An unknown table id, or a level other than the overworld, leaves the loot untouched.
        if (id == null || !Level.f_46428_.equals(context.m_78952_().m_46472_())) {
            return loot;
        }
        String path = id.m_135815_();
        boolean container = path.startsWith("chests/") || path.startsWith("lootr_compat/");
        // If the context has no entity, the null value is not a LivingEntity, so capsDeathLoot
        // returns true and the loot is filtered.
        boolean ordinaryDeath = path.startsWith("entities/")
                && WorldNaturalLoot.capsDeathLoot(context.m_78952_().m_46472_(),
                        context.m_78953_(LootContextParams.f_81455_));
        if (container || ordinaryDeath) {
            // removeIf edits the given list in place, and that same list is returned.
            loot.removeIf(stack -> !WorldNaturalLoot.allowed(context.m_78952_().m_46472_(), stack));
        }
        return loot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
