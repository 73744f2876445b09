/*
 * Stores and reads a storm-imbue expiry, a game-time value kept in the sword's item NBT under the
 * key each StormImbuableSword names. Every public method first resolves the sword through swordOf,
 * so stacks holding any other item read as unimbued and are never written. Long.MIN_VALUE marks no
 * stamp. isImbued compares the expiry with a supplied time, clearExpiredImbue removes a lapsed
 * stamp, and isImbuedFoil falls back to stamp presence when no client time exists.
 */
package com.teldavo.cultivation.item.weapon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * 可雷染剑的雷染状态:到期时间存在物品 NBT 中,按游戏时间判断是否仍在雷染。
 */
public final class StormImbueState {

    private StormImbueState() {
    }

    @Nullable
    public static StormImbuableSword swordOf(@Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        return stack.m_41720_() instanceof StormImbuableSword sword ? sword : null;
    }

    public static long imbueExpiry(@Nullable ItemStack stack) {
        StormImbuableSword sword = swordOf(stack);
        if (sword == null) {
            // With Long.MIN_VALUE as the no-stamp sentinel, isImbued is false for any now above
            // it, and hasImbueStamp treats a stored MIN_VALUE the same as no key.
            return Long.MIN_VALUE;
        }
        CompoundTag tag = stack.m_41783_();
        // 99 = 任意数值类型的 NBT 标签
        return tag != null && tag.m_128425_(sword.imbueTagKey(), 99)
                ? tag.m_128454_(sword.imbueTagKey()) : Long.MIN_VALUE;
    }

    public static boolean isImbued(@Nullable ItemStack stack, long now) {
        // The test is strictly greater. With an expiry of 1400, now 1399 is imbued and now 1400 is
        // not, which matches clearExpiredImbue removing the stamp once expiry <= now.
        return imbueExpiry(stack) > now;
    }

    public static boolean hasImbueStamp(@Nullable ItemStack stack) {
        return imbueExpiry(stack) != Long.MIN_VALUE;
    }

    public static void setImbueExpiry(@Nullable ItemStack stack, long expiresAt) {
        StormImbuableSword sword = swordOf(stack);
        if (sword == null) {
            return;
        }
        stack.m_41784_().m_128356_(sword.imbueTagKey(), expiresAt);
    }

    /** 到期即散:删掉自己的键,tag 空了顺手删整块 NBT。 */
    public static boolean clearExpiredImbue(@Nullable ItemStack stack, long now) {
        StormImbuableSword sword = swordOf(stack);
        if (sword == null) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_(sword.imbueTagKey(), 99)
                || tag.m_128454_(sword.imbueTagKey()) > now) {
            return false;
        }
        tag.m_128473_(sword.imbueTagKey());
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
        return true;
    }

    /** 附魔辉光判断;取不到客户端时间(服务端或无世界)时,只要带雷染标记即视为雷染中。 */
    public static boolean isImbuedFoil(@Nullable ItemStack stack) {
        if (!hasImbueStamp(stack)) {
            return false;
        }
        Long now = renderGameTime();
        return now == null || isImbued(stack, now);
    }

    @Nullable
    private static Long renderGameTime() {
        // On a non-client dist, unsafeCallWhenOn returns null without touching client classes. On
        // the client, a missing level also yields null.
        return (Long) DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            return level == null ? null : Long.valueOf(level.m_46467_());
        });
    }
}
