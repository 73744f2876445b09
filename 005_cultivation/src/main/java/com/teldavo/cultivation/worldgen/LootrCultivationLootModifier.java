/*
 * Forge global loot modifier that adds this mod's items to chest loot tables matched against the
 * LootrCompat profiles, then thins the list. doApply picks a CultivationChestLoot generator by
 * table id, or, for the FIXED profile, copies stacks stored on the block entity at the loot
 * origin. One lair table is then filtered through BreakthroughMaterialLoot, and
 * StructureLootQuantity.reduce shrinks the result by a divisor chosen from the table.
 */
package com.teldavo.cultivation.worldgen;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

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

public final class LootrCultivationLootModifier extends LootModifier {
    /**
     * Memoized, so the codec is built once on the first get(); codecStart covers only the
     * condition array, which is all the constructor takes.
     */
    public static final java.util.function.Supplier<Codec<LootrCultivationLootModifier>> CODEC = Suppliers.memoize(() -> RecordCodecBuilder.create(inst ->
            LootModifier.codecStart(inst).apply(inst, LootrCultivationLootModifier::new)));

    public LootrCultivationLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<net.minecraft.world.item.ItemStack> doApply(ObjectArrayList<net.minecraft.world.item.ItemStack> loot, LootContext context) {
        // May be null; every equals call is made on a profile's table, so a null id matches no
        // branch.
        ResourceLocation table = context.getQueriedLootTableId();
        if (LootrCompat.Profile.SECT.table.equals(table)) {
            loot.addAll(CultivationChestLoot.createSectLoot(context.m_230907_()));
        } else if (LootrCompat.Profile.ROGUE_CAVE.table.equals(table)) {
            loot.addAll(CultivationChestLoot.createLoot(context.m_230907_(), CultivationChestLoot.LootScale.ROGUE_CAVE));
        } else if (LootrCompat.Profile.FLOATING_CAVE.table.equals(table)) {
            loot.addAll(CultivationChestLoot.createFloatingCaveLoot(context.m_230907_()));
        } else if (LootrCompat.Profile.ROGUE_RUIN.table.equals(table)) {
            // Ruined rogue sites reuse the sect generator, yet below they get divisor 3 instead of
            // the sect's 2.
            loot.addAll(CultivationChestLoot.createSectLoot(context.m_230907_()));
        } else if (LootrCompat.Profile.FIXED.table.equals(table)) {
            Vec3 origin = context.m_78953_(LootContextParams.f_81460_);
            if (origin != null) {
                BlockPos pos = BlockPos.m_274446_(origin);
                // >> 4 turns block x and z into chunk coordinates; a null chunk or a missing block
                // entity adds nothing.
                LevelChunk chunk = context.m_78952_().m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
                BlockEntity be = chunk == null ? null : chunk.m_7702_(pos);
                if (be != null) {
                    // Reads the list as compound tags (NBT type 10); each is parsed back into a
                    // stack, and empty stacks are dropped.
                    for (Tag value : be.getPersistentData().m_128437_("teldavo_cultivation.lootr_fixed_items_0266", 10)) {
                        net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.m_41712_((CompoundTag) value);
                        if (!stack.m_41619_()) {
                            loot.add(stack);
                        }
                    }
                }
            }
        }
        // Runs after the profile branches, so it filters their additions together with the table's
        // own loot.
        if (table != null && table.toString().equals("teldavo_cultivation:chests/xuanting_suanni_lair_cave")) {
            loot.removeIf(entry -> !BreakthroughMaterialLoot.acceptWeightedDraw(entry.m_41720_(), context.m_230907_()));
        }
        // Rogue profiles get 3; sect, floating cave and any other teldavo_cultivation table under
        // chests/ get 2, so the lair table above (namespace teldavo_cultivation, path
        // chests/xuanting_suanni_lair_cave) is reduced with divisor 2 after filtering. Any other
        // table keeps 1 and the list is returned unchanged.
        int divisor = 1;
        if (LootrCompat.Profile.ROGUE_CAVE.table.equals(table) || LootrCompat.Profile.ROGUE_RUIN.table.equals(table)) {
            divisor = 3;
        } else if (LootrCompat.Profile.SECT.table.equals(table)
                || LootrCompat.Profile.FLOATING_CAVE.table.equals(table)
                || table != null
                && table.m_135827_().equals("teldavo_cultivation")
                && table.m_135815_().startsWith("chests/")) {
            divisor = 2;
        }
        return divisor > 1
                ? new ObjectArrayList<>(StructureLootQuantity.reduce(loot, context.m_230907_(), divisor))
                : loot;
    }

    @Override
    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC.get();
    }
}
