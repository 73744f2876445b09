/*
 * Decides once per body how many corpse bones it yields and keeps that count in the entity's
 * persistent data. snapshot, populate and appendToReceipt then replay the same number instead of
 * rolling again, and only server-side calls roll or write. populate commits the bones into the
 * corpse's loot at most once, and resetAfterRevival clears the stored count so the next snapshot
 * rolls anew.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * 尸骨掉落：50% 概率掉落 1-5 个尸骨，掷骰结果存入实体持久数据，后续各阶段只回放。
 */
public final class CorpseBoneLoot {
    private static final String ROLL = "CorpseBoneCount1669";
    private static final String COMMITTED = "CorpseBoneCommitted1669";

    private CorpseBoneLoot() {
    }

    /**
     * Half the time this gives nothing; otherwise it gives 1 plus a draw from 0 to 4, so 1 to 5
     * bones.
     */
    public static ItemStack roll(RandomSource random) {
        return random.m_188501_() < 0.5F
                ? new ItemStack((ItemLike) ModItems.CORPSE_BONE.get(), 1 + random.m_188503_(5))
                : ItemStack.f_41583_;
    }

    /** 读取（必要时先掷定）该身体的尸骨数量；客户端返回空。 */
    public static ItemStack snapshot(Entity body) {
        if (body.m_9236_().f_46443_) return ItemStack.f_41583_;
        CompoundTag tag = body.getPersistentData();
        if (!tag.m_128441_(ROLL)) {
            tag.m_128405_(ROLL, roll(body.m_9236_().f_46441_).m_41613_());
        }
        // The stored value is clamped to 0..5 before use, so a tag outside that range cannot yield
        // a negative count or more than five bones.
        int count = Math.max(0, Math.min(5, tag.m_128451_(ROLL)));
        // 0 件也写回，后续阶段回放而不重掷。
        return count == 0 ? ItemStack.f_41583_
                : new ItemStack((ItemLike) ModItems.CORPSE_BONE.get(), count);
    }

    /** 复活后清除已掷定的尸骨数量。 */
    public static void resetAfterRevival(Entity body) {
        body.getPersistentData().m_128473_(ROLL);
    }

    /** 把尸骨放入尸体的战利品；放不下则不标记已提交，留待重试。 */
    public static void populate(CorpseEntity corpse) {
        if (corpse.m_9236_().f_46443_) return;
        if (corpse.getPersistentData().m_128471_(COMMITTED)) return;
        ItemStack bones = snapshot(corpse);
        // If the move into the loot fails, the committed flag stays unset and a later call retries
        // with the same stored count.
        if (bones.m_41619_() || corpse.moveItemIntoLoot(bones)) {
            corpse.getPersistentData().m_128379_(COMMITTED, true);
        }
    }

    /** 若战利品列表在 54 格容量内仍放得下，把尸骨补入列表。 */
    public static void appendToReceipt(Entity body, List<ItemStack> loot) {
        ItemStack bones = snapshot(body);
        if (bones.m_41619_()) return;
        // 3*3*6 gives 54 slots. Copies of the existing loot go in first, and if any leaves a
        // remainder the bones are skipped; the bones are appended only if they then fit entirely,
        // and the real list is only extended, never merged.
        SimpleContainer capacity = new SimpleContainer(3 * 3 * 6);
        for (ItemStack stack : loot) {
            if (!capacity.m_19173_(stack.m_41777_()).m_41619_()) return;
        }
        if (capacity.m_19173_(bones.m_41777_()).m_41619_()) loot.add(bones);
    }
}
