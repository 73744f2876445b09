/*
 * Reads and writes a sword's natal bond on its item NBT, all inside one compound under KEY: owner
 * and bond UUIDs, a pending ritual UUID, a growth level and half-level experience. Every getter
 * goes through read, which returns null for a null, empty or tagless stack, so getters fall back
 * to null or 0 without adding any tag. Writers create the compound when it is missing. Clearing
 * methods remove their entries and then call pruneIfEmpty, which drops the compound, and the whole
 * stack tag if nothing else is left. The stored level also sets the damage multiplier, at 3% per
 * level.
 */
package com.teldavo.cultivation.cultivation.sword;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * 本命剑物品 NBT，统一存放在 {@code TeldavoNatalBond} 下。
 *
 * <p>本类只负责物品上的绑定、仪式、成长与伤害倍率读写。
 */
public final class NatalSwordItemData {
    public static final String KEY = "TeldavoNatalBond";
    private static final String OWNER = "Owner";
    private static final String BOND_ID = "BondId";
    private static final String RITUAL = "Ritual";
    private static final String LEVEL = "Level";
    private static final String EXP = "Exp";
    public static final double DAMAGE_PER_LEVEL = 0.03D;

    /**
     * 从第 {@code level} 级升到下一级所需的半级经验。
     *
     * <p>采用线性曲线 {@code 50 * (level + 1)}：升级所需经验随当前级别递增。
     * 溢出经验会继承给下一级，因此单次足够多的经验可以连续升级。
     */
    public static long expToNextHalf(int level) {
        // Negative levels count as 0, so level 0 needs 50 and level 3 needs 200.
        return 50L * (Math.max(0, level) + 1L);
    }

    private NatalSwordItemData() {
    }

    @Nullable
    public static UUID bondId(@Nullable ItemStack stack) {
        CompoundTag tag = read(stack);
        // Returns null unless both the compound and a BondId UUID are present.
        return tag != null && tag.m_128403_(BOND_ID) ? tag.m_128342_(BOND_ID) : null;
    }

    @Nullable
    public static UUID owner(@Nullable ItemStack stack) {
        CompoundTag tag = read(stack);
        return tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    public static boolean hasBond(@Nullable ItemStack stack, @Nullable UUID bondId) {
        // A null bondId never matches, so a stack without a bond is never treated as holding a
        // null bond.
        return bondId != null && bondId.equals(bondId(stack));
    }

    public static void writeBond(ItemStack stack, UUID owner, UUID bondId) {
        // Creates the compound on demand, so the stack must not be null.
        CompoundTag tag = stack.m_41698_(KEY);
        tag.m_128362_(OWNER, owner);
        tag.m_128362_(BOND_ID, bondId);
        // Binding removes any ritual id, so a bonded sword carries no leftover ritual marker;
        // Level and Exp are kept.
        tag.m_128473_(RITUAL);
    }

    public static void clearBond(ItemStack stack) {
        CompoundTag tag = read(stack);
        if (tag == null) return;
        tag.m_128473_(OWNER);
        tag.m_128473_(BOND_ID);
        tag.m_128473_(RITUAL);
        // Level and Exp are not touched here, so the compound is only pruned when no growth data
        // exists either.
        pruneIfEmpty(stack, tag);
    }

    @Nullable
    public static UUID ritualId(@Nullable ItemStack stack) {
        CompoundTag tag = read(stack);
        return tag != null && tag.m_128403_(RITUAL) ? tag.m_128342_(RITUAL) : null;
    }

    public static void writeRitual(ItemStack stack, UUID ritualId) {
        stack.m_41698_(KEY).m_128362_(RITUAL, ritualId);
    }

    public static void clearRitual(ItemStack stack) {
        CompoundTag tag = read(stack);
        if (tag == null) return;
        tag.m_128473_(RITUAL);
        pruneIfEmpty(stack, tag);
    }

    public static int level(@Nullable ItemStack stack) {
        CompoundTag tag = read(stack);
        // A missing entry reads as 0, and negative stored values are clamped to 0.
        return tag == null ? 0 : Math.max(0, tag.m_128451_(LEVEL));
    }

    public static long expHalf(@Nullable ItemStack stack) {
        CompoundTag tag = read(stack);
        return tag == null ? 0L : Math.max(0L, tag.m_128454_(EXP));
    }

    /**
     * 给剑注入半级经验（不大于 0 时不做任何事）。
     *
     * <p>会按当前级别的 {@link #expToNextHalf(int)} 阈值循环结转：
     * 累计经验只要跨过阈值就自动升级，剩余经验保留到下一级。
     *
     * @return 本次新升的等级数
     */
    public static int addExpHalf(ItemStack stack, long half) {
        // A null or empty stack, or a non-positive amount, leaves the item untouched and returns
        // 0.
        if (stack == null || stack.m_41619_() || half <= 0) return 0;
        CompoundTag tag = stack.m_41698_(KEY);
        int level = Math.max(0, tag.m_128451_(LEVEL));
        long exp = Math.max(0, tag.m_128454_(EXP)) + half;
        int gained = 0;
        // Example: level 1 with 30 stored, add 200, gives 230; the threshold of 100 is met,
        // leaving 130 at level 2; the next threshold is 150, so the loop stops and returns 1.
        while (exp >= expToNextHalf(level)) {
            exp -= expToNextHalf(level);
            level++;
            gained++;
            // Stopping at Integer.MAX_VALUE keeps level++ from wrapping to a negative value; any
            // remaining experience stays stored.
            if (level == Integer.MAX_VALUE) break;
        }
        // Both values are written even when no level was gained, so partial progress persists.
        tag.m_128405_(LEVEL, level);
        tag.m_128356_(EXP, exp);
        return gained;
    }

    public static void resetGrowth(ItemStack stack) {
        CompoundTag tag = read(stack);
        if (tag == null) return;
        tag.m_128473_(LEVEL);
        tag.m_128473_(EXP);
        pruneIfEmpty(stack, tag);
    }

    public static double damageMultiplier(int level) {
        // For example, level 10 gives 1.30 and any negative level gives 1.0.
        return 1.0D + DAMAGE_PER_LEVEL * Math.max(0, level);
    }

    public static double damageMultiplier(@Nullable ItemStack stack) {
        return damageMultiplier(level(stack));
    }

    public static boolean hasAnyData(@Nullable ItemStack stack) {
        // True whenever the compound exists, whichever entries it holds.
        return read(stack) != null;
    }

    @Nullable
    private static CompoundTag read(@Nullable ItemStack stack) {
        // Checking for a tag before reading means getters never attach a new tag to the stack.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) return null;
        CompoundTag root = stack.m_41783_();
        return root != null && root.m_128425_(KEY, 10) ? root.m_128469_(KEY) : null;
    }

    private static void pruneIfEmpty(ItemStack stack, CompoundTag tag) {
        // Does nothing while any entry remains in the compound.
        if (!tag.m_128456_()) return;
        CompoundTag root = stack.m_41783_();
        if (root == null) return;
        root.m_128473_(KEY);
        // The whole stack tag is cleared only when KEY was its last entry.
        if (root.m_128456_()) stack.m_41751_(null);
    }
}
