/*
 * Keeps a natal sword's bond, pending ritual and growth in a sub-compound under KEY on the item
 * stack. Readers go through read, which returns null for null, empty or tagless stacks, so lookups
 * fall back to null or 0 without adding any tag. Writers fetch or create the sub-compound
 * directly. Clearers remove fields and then call pruneIfEmpty, so a stack with no remaining data
 * is left with no tag at all. Experience is spent level by level in addExpHalf, and the level
 * feeds damageMultiplier.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.cultivation.AttributeGrowth;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class NatalSwordItemData {
    public static final String KEY = "TeldavoNatalBond";
    private static final String OWNER = "Owner";
    private static final String BOND_ID = "BondId";
    private static final String RITUAL = "Ritual";
    private static final String LEVEL = "Level";
    private static final String EXP = "Exp";
    public static final double DAMAGE_PER_LEVEL = 0.03D;

    private NatalSwordItemData() {
    }

    /**
     * Cost grows linearly: level 0 needs 50, level 1 needs 100, level 4 needs 250, and negative
     * levels are priced as level 0.
     */
    public static long expToNextHalf(int level) {
        return 50L * (Math.max(0, level) + 1L);
    }

    @Nullable
    public static UUID bondId(@Nullable ItemStack stack) {
        CompoundTag tag = read(stack);
        return tag != null && tag.m_128403_(BOND_ID) ? tag.m_128342_(BOND_ID) : null;
    }

    @Nullable
    public static UUID owner(@Nullable ItemStack stack) {
        CompoundTag tag = read(stack);
        return tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    public static boolean hasBond(@Nullable ItemStack stack, @Nullable UUID bondId) {
        // A null bondId never matches, even on a stack that has no bond.
        return bondId != null && bondId.equals(bondId(stack));
    }

    public static void writeBond(ItemStack stack, UUID owner, UUID bondId) {
        CompoundTag tag = stack.m_41698_(KEY);
        tag.m_128362_(OWNER, owner);
        tag.m_128362_(BOND_ID, bondId);
        // Binding removes any pending ritual id, so a ritual cannot outlive the bond it produced.
        tag.m_128473_(RITUAL);
    }

    public static void clearBond(ItemStack stack) {
        CompoundTag tag = read(stack);
        if (tag == null) {
            return;
        }
        tag.m_128473_(OWNER);
        tag.m_128473_(BOND_ID);
        tag.m_128473_(RITUAL);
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
        if (tag == null) {
            return;
        }
        tag.m_128473_(RITUAL);
        pruneIfEmpty(stack, tag);
    }

    public static int level(@Nullable ItemStack stack) {
        CompoundTag tag = read(stack);
        // Negative stored values are clamped to 0 here and in expHalf, matching the clamping in
        // addExpHalf.
        return tag == null ? 0 : Math.max(0, tag.m_128451_(LEVEL));
    }

    public static long expHalf(@Nullable ItemStack stack) {
        CompoundTag tag = read(stack);
        return tag == null ? 0L : Math.max(0L, tag.m_128454_(EXP));
    }

    public static int addExpHalf(ItemStack stack, long gainedHalf) {
        // Null, empty or non-positive gains return 0 without creating the sub-compound.
        if (stack == null || stack.m_41619_() || gainedHalf <= 0L) {
            return 0;
        }
        CompoundTag tag = stack.m_41698_(KEY);
        int level = Math.max(0, tag.m_128451_(LEVEL));
        long exp = Math.max(0L, tag.m_128454_(EXP)) + gainedHalf;
        int gained = 0;
        // Each pass pays the current level's cost. For example, level 0 with 30 stored and 130
        // gained gives 160, then 160 - 50 = 110 at level 1, then 110 - 100 = 10 at level 2, and 10
        // < 150 stops, so level 2 with 10 left over is stored and 2 is returned.
        while (exp >= NatalSwordItemData.expToNextHalf(level)) {
            exp -= NatalSwordItemData.expToNextHalf(level);
            ++level;
            ++gained;
            // Stopping here keeps ++level from wrapping to a negative value; any exp left over
            // stays stored.
            if (level == Integer.MAX_VALUE) {
                break;
            }
        }
        tag.m_128405_(LEVEL, level);
        tag.m_128356_(EXP, exp);
        return gained;
    }

    public static void resetGrowth(ItemStack stack) {
        CompoundTag tag = read(stack);
        if (tag == null) {
            return;
        }
        tag.m_128473_(LEVEL);
        tag.m_128473_(EXP);
        pruneIfEmpty(stack, tag);
    }

    public static double damageMultiplier(int level) {
        // 1 plus 3% per unit of AttributeGrowth.contribution for the clamped level, with 50.0 as
        // its second argument.
        return 1.0D + DAMAGE_PER_LEVEL
                * AttributeGrowth.contribution(Math.max(0, level),
                50.0D);
    }

    public static double damageMultiplier(@Nullable ItemStack stack) {
        return damageMultiplier(level(stack));
    }

    public static boolean hasAnyData(@Nullable ItemStack stack) {
        return read(stack) != null;
    }

    @Nullable
    private static CompoundTag read(@Nullable ItemStack stack) {
        // Returning null instead of creating data means the readers never add tags to a stack.
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return null;
        }
        CompoundTag root = stack.m_41783_();
        // 10 is the compound tag type id
        return root != null && root.m_128425_(KEY, 10) ? root.m_128469_(KEY) : null;
    }

    private static void pruneIfEmpty(ItemStack stack, CompoundTag tag) {
        // Acts only on an empty sub-compound. It removes KEY from the root and, if the root is
        // then empty too, drops the stack's whole tag.
        if (!tag.m_128456_()) {
            return;
        }
        CompoundTag root = stack.m_41783_();
        if (root == null) {
            return;
        }
        root.m_128473_(KEY);
        if (root.m_128456_()) {
            stack.m_41751_(null);
        }
    }
}
