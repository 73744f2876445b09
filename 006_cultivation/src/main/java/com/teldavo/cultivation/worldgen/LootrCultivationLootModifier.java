/*
 * Adjusts chest loot by loot-table id in a fixed order. First it appends extra items for each
 * table profile, then filters one lair table, then replaces, tops up or reduces the list. Qingqiu
 * tables get a fresh list, and secret chests get only a possible book. Other tables are divided by
 * StructureLootQuantity.reduce with a divisor of 3 or 2 and may gain a book, a talisman roll or
 * natural materials. Every random choice draws from the loot context's one random, so reordering
 * steps changes seeded results.
 */
package com.teldavo.cultivation.worldgen;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.loot.BeastTalismanLoot;
import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/**
 * 按 loot table 为 Lootr 箱子注入修仙战利品，并按结构类型削减原有数量。
 */
public final class LootrCultivationLootModifier extends LootModifier {
    /**
     * Memoized, so the codec is built once on the first get and reused by codec().
     */
    public static final Supplier<Codec<LootrCultivationLootModifier>> CODEC = Suppliers.memoize(() ->
            RecordCodecBuilder.create(inst -> codecStart(inst)
                    .apply(inst, LootrCultivationLootModifier::new)));

    public LootrCultivationLootModifier(LootItemCondition[] conditions) { super(conditions); }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        // The id may be null. Each equals call is made on a profile's table, so a null id matches
        // no profile, and the string checks further down test for null first.
        ResourceLocation table = context.getQueriedLootTableId();
        if (LootrCompat.Profile.SECT.table.equals(table)) {
            loot.addAll(CultivationChestLoot.createSectLoot(context.m_230907_()));
        } else if (LootrCompat.Profile.ROGUE_CAVE.table.equals(table)) {
            loot.addAll(CultivationChestLoot.createLoot(context.m_230907_(), CultivationChestLoot.LootScale.ROGUE_CAVE));
        } else if (LootrCompat.Profile.FLOATING_CAVE.table.equals(table)) {
            loot.addAll(CultivationChestLoot.createFloatingCaveLoot(context.m_230907_()));
        } else if (LootrCompat.Profile.ROGUE_RUIN.table.equals(table)) {
            loot.addAll(CultivationChestLoot.createSectLoot(context.m_230907_()));
        } else if (LootrCompat.Profile.FIXED.table.equals(table)) {
            // Fixed chests read saved items from the block entity at the loot origin. With no
            // origin, no chunk returned or no block entity, nothing is added.
            Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
            if (origin != null) {
                BlockPos pos = BlockPos.m_274446_(origin);
                LevelChunk chunk = context.m_78952_().m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                BlockEntity blockEntity = chunk == null ? null : chunk.m_7702_(pos);
                if (blockEntity != null) {
                    // Entries are read as a list of compound tags (type 10) so each one can be
                    // cast. Stacks that load as empty are dropped.
                    for (Tag value : blockEntity.getPersistentData().m_128437_("teldavo_cultivation.lootr_fixed_items_0266", 10)) {
                        ItemStack stack = ItemStack.m_41712_((CompoundTag) value);
                        if (!stack.m_41619_()) loot.add(stack);
                    }
                }
            }
        }
        if (table != null && table.toString().equals("teldavo_cultivation:chests/xuanting_suanni_lair_cave")) {
            // Each stack, including any just added above, stays only if a weighted draw accepts
            // its item.
            loot.removeIf(stack -> !BreakthroughMaterialLoot.acceptWeightedDraw(stack.m_41720_(), context.m_230907_()));
        }
        // This return discards everything gathered so far and uses a freshly generated list
        // instead.
        if (LootrCompat.Profile.QINGQIU.table.equals(table)) return new ObjectArrayList<>(CultivationChestLoot.createQingqiuLoot(context.m_230907_()));
        // Secret chests only get an optional natural book and skip the reduction and extra rolls below.
        if (table != null && table.m_135827_().equals("teldavo_cultivation") && table.m_135815_().startsWith("chests/secret_")) {
            // A secret chest gets a natural book 55% of the time and returns here, so it never
            // reaches the reduction below.
            if (context.m_230907_().m_188501_() < 0.55f) {
                ItemStack book = CultivationChestLoot.randomNaturalBook(context.m_230907_(), false);
                if (!book.m_41619_()) loot.add(book);
            }
            return loot;
        }
        // Divisor 1 leaves loot unchanged. Rogue caves and ruins get 3, and sect, floating caves
        // and any other table under this mod's chests/ path get 2. The else-if order keeps rogue
        // tables at 3 even if their ids are also under that path.
        int divisor = 1;
        if (LootrCompat.Profile.ROGUE_CAVE.table.equals(table) || LootrCompat.Profile.ROGUE_RUIN.table.equals(table)) divisor = 3;
        else if (LootrCompat.Profile.SECT.table.equals(table) || LootrCompat.Profile.FLOATING_CAVE.table.equals(table)
                || table != null && table.m_135827_().equals("teldavo_cultivation") && table.m_135815_().startsWith("chests/")) divisor = 2;
        if (divisor > 1) {
            List<ItemStack> reduced = StructureLootQuantity.reduce(loot, context.m_230907_(), divisor);
            // Procedural tables are the four profiles that had loot generated above. Only they get
            // natural materials at the end, and they never get the extra book or the talisman.
            boolean procedural = LootrCompat.Profile.SECT.table.equals(table) || LootrCompat.Profile.ROGUE_CAVE.table.equals(table)
                    || LootrCompat.Profile.FLOATING_CAVE.table.equals(table) || LootrCompat.Profile.ROGUE_RUIN.table.equals(table);
            // Non-procedural tables with a chests/ path get a 35% chance of a natural book, added
            // after the reduction so it is never divided.
            if (!procedural && table != null && table.m_135815_().startsWith("chests/") && context.m_230907_().m_188501_() < 0.35f) {
                reduced = new ArrayList<>(reduced);
                ItemStack book = CultivationChestLoot.randomNaturalBook(context.m_230907_(), false);
                if (!book.m_41619_()) reduced.add(book);
            }
            if (!procedural && table != null && table.m_135827_().equals("teldavo_cultivation") && table.m_135815_().startsWith("chests/")) {
                // Talisman roll for this mod's non-procedural chest tables; an empty result adds
                // nothing.
                ItemStack supply = BeastTalismanLoot.roll(context.m_230907_());
                if (!supply.m_41619_()) { reduced = new ArrayList<>(reduced); reduced.add(supply); }
            }
            // The reduced list is wrapped in a new ObjectArrayList because the method must return
            // that type.
            return new ObjectArrayList<>(procedural ? CultivationChestLoot.addNaturalMaterials(reduced, context.m_230907_()) : reduced);
        }
        return loot;
    }

    @Override public Codec<? extends IGlobalLootModifier> codec() { return CODEC.get(); }
}
