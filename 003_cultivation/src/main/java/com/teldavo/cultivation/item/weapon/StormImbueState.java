/*
 * Keeps a storm-imbuable sword's imbue as a single expiry game time in the stack's NBT, keyed by
 * the sword's own imbueTagKey. Every accessor first resolves the stack through swordOf and treats
 * a null result as no imbue. Long.MIN_VALUE marks an absent stamp, so an expired stamp still
 * counts for hasImbueStamp until clearExpiredImbue removes it. isImbuedFoil compares against
 * client game time when it exists.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.refining.RefinedStormSword;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/** 雷剑催雷印状态 — 以物品 NBT 中的过期时间记录。 */
public final class StormImbueState {
    private StormImbueState() {}

    @Nullable
    public static StormImbuableSword swordOf(@Nullable ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        // Callers receive the RefinedStormSword.of wrapper, so imbueTagKey is read through it
        // rather than from the item.
        return stack.m_41720_() instanceof StormImbuableSword sword ? RefinedStormSword.of(sword, stack) : null;
    }

    /** @return 剑身催雷印过期时间；未催印 / 非雷剑返回 {@link Long#MIN_VALUE} */
    public static long imbueExpiry(@Nullable ItemStack stack) {
        StormImbuableSword sword = swordOf(stack);
        if (sword == null) {
            return Long.MIN_VALUE;
        }
        CompoundTag tag = stack.m_41783_();
        // 99：任意数值类型
        if (tag != null && tag.m_128425_(sword.imbueTagKey(), 99)) {
            return tag.m_128454_(sword.imbueTagKey());
        }
        return Long.MIN_VALUE;
    }

    /** 剑身是否处于催雷印状态。 */
    public static boolean isImbued(@Nullable ItemStack stack, long now) {
        // The comparison is strict, so the imbue is already over when now equals the expiry, which
        // matches the <= now test in clearExpiredImbue.
        return imbueExpiry(stack) > now;
    }

    /** 是否带有催雷印烙印（含已过期）。 */
    public static boolean hasImbueStamp(@Nullable ItemStack stack) {
        // Expired stamps also count, because only the absent marker is excluded.
        return imbueExpiry(stack) != Long.MIN_VALUE;
    }

    /** 设置催雷印过期时间；非雷剑忽略。 */
    public static void setImbueExpiry(@Nullable ItemStack stack, long expiresAt) {
        StormImbuableSword sword = swordOf(stack);
        if (sword == null) {
            return;
        }
        // Overwrites any earlier expiry rather than extending it.
        stack.m_41784_().m_128356_(sword.imbueTagKey(), expiresAt);
    }

    /** 催雷印已到期则清除；非雷剑跳过。 */
    public static boolean clearExpiredImbue(@Nullable ItemStack stack, long now) {
        StormImbuableSword sword = swordOf(stack);
        if (sword == null) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        // The key is removed only once its expiry is <= now; a live stamp leaves the stack
        // unchanged and the method returns false.
        if (tag != null && tag.m_128425_(sword.imbueTagKey(), 99)
                && tag.m_128454_(sword.imbueTagKey()) <= now) {
            tag.m_128473_(sword.imbueTagKey());
            if (tag.m_128456_()) {
                stack.m_41751_(null);
            }
            // Returns true once the key is gone, whether or not the whole tag was dropped.
            return true;
        }
        return false;
    }

    /** 附魔光效：有烙印且客户端游戏时间未到期；无客户端时间时只看烙印。 */
    public static boolean isImbuedFoil(@Nullable ItemStack stack) {
        if (!hasImbueStamp(stack)) {
            return false;
        }
        Long now = renderGameTime();
        // With no client time available, the stamp alone decides the result.
        return now == null || isImbued(stack, now);
    }

    @Nullable
    private static Long renderGameTime() {
        // Forge returns null off the client side, and the nested lambda keeps client-only classes
        // out of that path.
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            return level == null ? null : level.m_46467_();
        });
    }
}
