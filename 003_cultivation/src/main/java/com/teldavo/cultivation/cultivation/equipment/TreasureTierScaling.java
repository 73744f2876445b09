/*
 * Per-tier stat ladders for treasure abilities, combined with each item's refinement power to give
 * final values. The ItemTier overloads read one fixed array entry through index(). The ItemStack
 * overloads first resolve the tier with tierOf, then take that entry and multiply magnitudes by
 * RefinementData.power(source) or divide cooldowns by it. Most integer results are clamped before
 * rounding and casting. cooldownTicks is the single entry point that turns any TreasureAbility
 * into a cooldown, using a tier ladder for four abilities and the ability's own value for the
 * rest.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Artifact-only scaling ladder.
 */
public final class TreasureTierScaling {
    /**
     * Every ladder holds five entries, one per ItemTier constant, and is read at position
     * tier.ordinal(). Along each array the magnitude ladders never decrease and the three cooldown
     * ladders decrease, so a later tier is stronger and recovers faster.
     */
    private static final int[] GOURD_RESTORE_PERCENT = {25, 30, 50, 75, 100};

    /** Fixed cooldown shared by every spiritual gourd. */
    public static final int GOURD_COOLDOWN_TICKS = 600;
    private static final int[] SHIELD_COUNT = {2, 3, 4, 5, 6};
    private static final int[] SHIELD_DURATION_TICKS = {1_800, 2_400, 3_000, 3_600, 4_200};
    private static final int[] ROPE_BIND_TICKS = {60, 100, 140, 180, 220};
    private static final float[] ROPE_CONTACT_DAMAGE = {0.5F, 1.0F, 1.5F, 2.0F, 2.5F};
    private static final int[] ROPE_COOLDOWN_TICKS = {200, 180, 160, 140, 120};
    private static final int[] SEAL_SIZE_PERMILLE = {350, 550, 1_000, 1_400, 1_900};
    private static final float[] SEAL_CONTACT_DAMAGE = {1.5F, 3.0F, 6.0F, 10.0F, 15.0F};
    private static final float[] SEAL_FUSION_DAMAGE =
            {5.0F, 11.25F, 23.75F, 40.0F, 62.5F};
    private static final int[] SEAL_COOLDOWN_TICKS = {300, 260, 220, 180, 140};
    private static final int[] FIRE_ORB_BOLT_COUNT = {4, 6, 8, 11, 14};
    private static final int[] FIRE_ORB_DAMAGE_MULTIPLIER = {1, 2, 3, 4, 5};
    private static final int[] FIRE_ORB_DESTRUCTION_MULTIPLIER = {1, 1, 2, 2, 3};
    private static final int[] FIRE_ORB_COOLDOWN_TICKS = {240, 220, 200, 180, 160};
    private static final int[] FAN_LAUNCH_BLOCKS = {10, 25, 45, 70, 100};
    private static final int[] FAN_FIRE_REACH_BLOCKS = {5, 8, 11, 14, 18};
    private static final float[] FAN_DAMAGE = {1.0F, 1.5F, 2.25F, 3.0F, 4.0F};
    private static final int[] FAN_BURN_SECONDS = {3, 4, 5, 6, 7};
    private static final double[] DASH_DISTANCE = {8.0D, 11.0D, 14.0D, 18.0D, 24.0D};
    private static final float[] DASH_DAMAGE = {1.5F, 2.0F, 2.75F, 3.75F, 5.0F};
    private static final float[] PEACH_VOLLEY_DAMAGE =
            {1.0F, 4.0F / 3.0F, 5.0F / 3.0F, 2.0F, 8.0F / 3.0F};
    private static final float[] THUNDER_RIFT_DAMAGE =
            {15.0F / 16.0F, 5.0F / 4.0F, 25.0F / 16.0F, 15.0F / 8.0F, 5.0F / 2.0F};
    private static final float[] AZURE_REND_DAMAGE = {
            21.0F / 32.0F,
            7.0F / 8.0F,
            35.0F / 32.0F,
            21.0F / 16.0F,
            7.0F / 4.0F
    };
    /** Fixed bleed length at every tier. */
    public static final int AZURE_REND_BLEED_TICKS = 5 * 20;
    private TreasureTierScaling() {
    }

    /**
     * A null stack, a stack for which m_41619_() is true, or an item that is not TreasureEquipment
     * all resolve to MID rather than null. Callers therefore always get a tier they can pass to
     * index().
     */
    public static ItemTier tierOf(@Nullable ItemStack source) {
        return source != null && !source.m_41619_()
                && source.m_41720_() instanceof TreasureEquipment equipment
                ? equipment.equipmentTier() : ItemTier.MID;
    }

    public static int gourdRestorePercent(ItemTier tier) {
        return GOURD_RESTORE_PERCENT[index(tier)];
    }

    public static int shieldCount(ItemTier tier) {
        return SHIELD_COUNT[index(tier)];
    }

    public static int shieldDurationTicks(ItemTier tier) {
        return SHIELD_DURATION_TICKS[index(tier)];
    }

    public static int ropeBindTicks(ItemTier tier) {
        return ROPE_BIND_TICKS[index(tier)];
    }

    public static float ropeContactDamage(ItemTier tier) {
        return ROPE_CONTACT_DAMAGE[index(tier)];
    }

    public static int ropeCooldownTicks(ItemTier tier) {
        return ROPE_COOLDOWN_TICKS[index(tier)];
    }

    public static int sealSizePermille(ItemTier tier) {
        return SEAL_SIZE_PERMILLE[index(tier)];
    }

    public static float sealContactDamage(ItemTier tier) {
        return SEAL_CONTACT_DAMAGE[index(tier)];
    }

    public static float sealFusionDamage(ItemTier tier) {
        return SEAL_FUSION_DAMAGE[index(tier)];
    }

    public static int sealCooldownTicks(ItemTier tier) {
        return SEAL_COOLDOWN_TICKS[index(tier)];
    }

    public static int fireOrbBoltCount(ItemTier tier) {
        return FIRE_ORB_BOLT_COUNT[index(tier)];
    }

    public static int fireOrbDamageMultiplier(ItemTier tier) {
        return FIRE_ORB_DAMAGE_MULTIPLIER[index(tier)];
    }

    public static int fireOrbDestructionMultiplier(ItemTier tier) {
        return FIRE_ORB_DESTRUCTION_MULTIPLIER[index(tier)];
    }

    public static int fireOrbCooldownTicks(ItemTier tier) {
        return FIRE_ORB_COOLDOWN_TICKS[index(tier)];
    }

    public static int fanLaunchBlocks(ItemTier tier) {
        return FAN_LAUNCH_BLOCKS[index(tier)];
    }

    public static int fanFireReachBlocks(ItemTier tier) {
        return FAN_FIRE_REACH_BLOCKS[index(tier)];
    }

    public static float fanDamage(ItemTier tier) {
        return FAN_DAMAGE[index(tier)];
    }

    public static int fanBurnSeconds(ItemTier tier) {
        return FAN_BURN_SECONDS[index(tier)];
    }

    public static double dashDistance(ItemTier tier) {
        return DASH_DISTANCE[index(tier)];
    }

    public static float dashDamage(ItemTier tier) {
        return DASH_DAMAGE[index(tier)];
    }

    public static float peachVolleyDamage(ItemTier tier) {
        return PEACH_VOLLEY_DAMAGE[index(tier)];
    }

    public static float thunderRiftDamage(ItemTier tier) {
        return THUNDER_RIFT_DAMAGE[index(tier)];
    }

    public static float azureRendDamage(ItemTier tier) {
        return AZURE_REND_DAMAGE[index(tier)];
    }

    /**
     * Rope, seal and fire orb use their tier ladders, the gourd uses the fixed constant, and every
     * other ability uses its own cooldownTicks(). The base is then divided once by refinement
     * power. For example, a tier with ordinal 2 gives the rope a base of 160, and a power of 2.0
     * gives 80. Unlike the ItemStack cooldown overloads below, this path floors the result at 1
     * tick.
     */
    public static int cooldownTicks(TreasureAbility ability, @Nullable ItemStack source) {
        // A null ability reports no cooldown rather than throwing.
        if (ability == null) return 0;
        ItemTier tier = tierOf(source);
        int base;
        // The gourd's base does not depend on tier; only refinement changes it.
        if (ability == TreasureAbility.SPIRIT_NURTURING_GOURD) {
            base = GOURD_COOLDOWN_TICKS;
        } else if (ability == TreasureAbility.BINDING_DEMON_ROPE) {
            base = ropeCooldownTicks(tier);
        } else if (ability == TreasureAbility.MOUNTAIN_SUPPRESSING_SEAL) {
            base = sealCooldownTicks(tier);
        } else if (ability == TreasureAbility.LI_FIRE_ORB) {
            base = fireOrbCooldownTicks(tier);
        } else {
            base = ability.cooldownTicks();
        }
        // Abilities whose base is zero or negative stay at 0 here, instead of being lifted to 1 by
        // the floor on the next line.
        if (base <= 0) return 0;
        // Higher refinement shortens cooldowns.
        return Math.max(1, (int) Math.round(base / RefinementData.power(source)));
    }

    /**
     * From here on, each overload resolves the stack's tier with tierOf and scales that tier's
     * entry by refinement power. Integer results are limited to Integer.MAX_VALUE before the cast,
     * so a very large power cannot wrap to a negative value.
     */
    public static int gourdRestorePercent(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(gourdRestorePercent(tierOf(source)) * RefinementData.power(source)));
    }

    public static int shieldCount(ItemStack source) {
        // The 64 cap is applied before rounding. For example, a base of 6 with power 20 gives 120,
        // which is held at 64.
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(Math.min(64, shieldCount(tierOf(source)) * RefinementData.power(source))));
    }

    public static int shieldDurationTicks(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(shieldDurationTicks(tierOf(source)) * RefinementData.power(source)));
    }

    public static int ropeBindTicks(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(ropeBindTicks(tierOf(source)) * RefinementData.power(source)));
    }

    /**
     * Float damage values are multiplied with no cap, so they grow without bound as power grows.
     */
    public static float ropeContactDamage(ItemStack source) {
        return (float) (ropeContactDamage(tierOf(source)) * RefinementData.power(source));
    }

    /**
     * Cooldown overloads divide by power, so higher refinement gives fewer ticks. Nothing here
     * floors the result at 1.
     */
    public static int ropeCooldownTicks(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(ropeCooldownTicks(tierOf(source)) / RefinementData.power(source)));
    }

    /**
     * The 1_900 cap equals the top ladder entry, so refinement lets a lower tier reach the largest
     * seal size but never exceed it.
     */
    public static int sealSizePermille(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(Math.min(1_900, sealSizePermille(tierOf(source))
                        * RefinementData.power(source))));
    }

    public static float sealContactDamage(ItemStack source) {
        return (float) (sealContactDamage(tierOf(source)) * RefinementData.power(source));
    }

    public static float sealFusionDamage(ItemStack source) {
        return (float) (sealFusionDamage(tierOf(source)) * RefinementData.power(source));
    }

    public static int sealCooldownTicks(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(sealCooldownTicks(tierOf(source)) / RefinementData.power(source)));
    }

    /**
     * Bolt count is capped at 64 before rounding, in the same way as shieldCount.
     */
    public static int fireOrbBoltCount(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE, Math.round(Math.min(64,
                fireOrbBoltCount(tierOf(source)) * RefinementData.power(source))));
    }

    public static int fireOrbDamageMultiplier(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE, Math.round(
                fireOrbDamageMultiplier(tierOf(source)) * RefinementData.power(source)));
    }

    public static int fireOrbDestructionMultiplier(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE, Math.round(
                fireOrbDestructionMultiplier(tierOf(source)) * RefinementData.power(source)));
    }

    public static int fireOrbCooldownTicks(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE, Math.round(
                fireOrbCooldownTicks(tierOf(source)) / RefinementData.power(source)));
    }

    /**
     * Launch distance is capped at 256 and fire reach at 128 in the next method, both before
     * rounding.
     */
    public static int fanLaunchBlocks(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(Math.min(256, fanLaunchBlocks(tierOf(source)) * RefinementData.power(source))));
    }

    public static int fanFireReachBlocks(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(Math.min(128, fanFireReachBlocks(tierOf(source)) * RefinementData.power(source))));
    }

    public static float fanDamage(ItemStack source) {
        return (float) (fanDamage(tierOf(source)) * RefinementData.power(source));
    }

    public static int fanBurnSeconds(ItemStack source) {
        return (int) Math.min(Integer.MAX_VALUE,
                Math.round(fanBurnSeconds(tierOf(source)) * RefinementData.power(source)));
    }

    /**
     * Dash distance stays a double and is capped at 128.0 without rounding.
     */
    public static double dashDistance(ItemStack source) {
        return Math.min(128.0D, dashDistance(tierOf(source)) * RefinementData.power(source));
    }

    public static float dashDamage(ItemStack source) {
        return (float) (dashDamage(tierOf(source)) * RefinementData.power(source));
    }

    public static float peachVolleyDamage(ItemStack source) {
        return (float) (peachVolleyDamage(tierOf(source)) * RefinementData.power(source));
    }

    public static float thunderRiftDamage(ItemStack source) {
        return (float) (thunderRiftDamage(tierOf(source)) * RefinementData.power(source));
    }

    public static float azureRendDamage(ItemStack source) {
        return (float) (azureRendDamage(tierOf(source)) * RefinementData.power(source));
    }

    /**
     * A null tier throws, so every ladder lookup fails loudly instead of indexing arbitrarily.
     */
    private static int index(ItemTier tier) {
        if (tier == null) {
            throw new IllegalArgumentException("A treasure ladder requires a tier");
        }
        return tier.ordinal();
    }
}
