/*
 * Adds a Jiangshi guide to loot in two ways: as a Forge global loot modifier on tables whose path
 * starts with chests/ or lootr_compat/, and by placing one directly into containers through fill
 * and procedural. Both ways use the same odds, picked by whether the container's block entity
 * carries the GRAVE flag in its persistent data. doApply finds the block entity at the loot origin
 * to read that flag and adds nothing when the loot already holds a guide. The codec carries only
 * the modifier's conditions.
 */
package com.teldavo.cultivation.loot;

import com.google.common.base.Suppliers;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.teldavo.cultivation.registry.ModItems;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

/**
 * 僵尸指南掉落器：通过 Forge 全局掉落修改器，
 * 在 {@code chests/} 与 {@code lootr_compat/} 两类战利品表上追加一本指南。
 * <ul>
 *     <li>带 {@link #GRAVE} 标记的箱子按 {@link #GRAVE_CHANCE}（90%）概率追加；</li>
 *     <li>其它箱子按 {@link #ORDINARY_CHANCE}（2%）概率追加。</li>
 * </ul>
 */
public final class JiangshiGuideLoot extends LootModifier {
    /** 标记大宝箱的持久化数据键。 */
    public static final String GRAVE = "JiangshiGuideGrave344";
    public static final double GRAVE_CHANCE = 0.9D;
    public static final double ORDINARY_CHANCE = 0.02D;
    /**
     * Memoized, so the codec is built once on first get and reused afterwards.
     */
    public static final Supplier<Codec<JiangshiGuideLoot>> CODEC = Suppliers.memoize(() -> RecordCodecBuilder.create(i -> codecStart(i).apply(i, JiangshiGuideLoot::new)));
    public JiangshiGuideLoot(LootItemCondition[] conditions) { super(conditions); }

    /** 按概率把一本指南放入容器的随机空槽。 */
    public static void fill(Container box, RandomSource random, boolean grave) {
        // The chance is checked before looking for slots, so a full container still uses up a
        // random draw.
        if (random.m_188500_() >= (grave ? GRAVE_CHANCE : ORDINARY_CHANCE)) return;
        var slots = new ArrayList<Integer>();
        // Collects the indices of every empty slot.
        for (int i = 0; i < box.m_6643_(); i++) if (box.m_8020_(i).m_41619_()) slots.add(i);
        // Picks one empty slot uniformly; if the container is full, no guide is placed.
        if (!slots.isEmpty()) box.m_6836_(slots.get(random.m_188503_(slots.size())), new ItemStack(ModItems.JIANGSHI_GUIDE.get()));
    }

    /** 程序化生成的非大宝箱容器按普通概率补放指南。 */
    public static void procedural(Container box, RandomSource random) {
        // Only randomizable container block entities qualify. The flag is read by the same literal
        // key as GRAVE, so flagged containers never get the ordinary 2% roll here.
        if (box instanceof RandomizableContainerBlockEntity be
                && !be.getPersistentData().m_128471_("JiangshiGuideGrave344")) fill(box, random, false);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext ctx) {
        ResourceLocation id = ctx.getQueriedLootTableId();
        // A missing table id, or a path outside the two prefixes, returns the loot unchanged.
        if (id == null || !(id.m_135815_().startsWith("chests/") || id.m_135815_().startsWith("lootr_compat/"))) return loot;
        boolean grave = false;
        // Without an origin, grave stays false and the ordinary 2% applies.
        Vec3 origin = ctx.m_78953_(LootContextParams.f_81460_);
        if (origin != null) {
            var pos = BlockPos.m_274446_(origin);
            // Shifting block x and z right by 4 gives chunk coordinates. If the chunk or block
            // entity is absent, the grave flag reads false.
            var chunk = ctx.m_78952_().m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            var be = chunk == null ? null : chunk.m_7702_(pos);
            grave = be != null && be.getPersistentData().m_128471_(GRAVE);
        }
        // 已有指南时不再追加，避免重复。
        if (loot.stream().noneMatch(s -> s.m_150930_(ModItems.JIANGSHI_GUIDE.get()))
                && ctx.m_230907_().m_188500_() < (grave ? GRAVE_CHANCE : ORDINARY_CHANCE)) {
            loot.add(new ItemStack(ModItems.JIANGSHI_GUIDE.get()));
        }
        return loot;
    }
    @Override public Codec<? extends IGlobalLootModifier> codec() { return CODEC.get(); }
}
