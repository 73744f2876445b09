/*
 * Holds the per-tier tuning tables for treasures and resolves which tier a stack belongs to. Each
 * table has five entries indexed by ItemTier.ordinal() through index, so lookups depend on
 * ordinals 0 to 4, and a higher ordinal would throw ArrayIndexOutOfBoundsException. tierOf maps a
 * stack to its tier, and cooldownTicks uses that tier to choose the per-stack cooldown for four
 * abilities.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Tier-indexed tuning values for treasures. */
public final class TreasureTierScaling {
    /**
     * Entries are whole percentages, read left to right from the lowest ordinal upward.
     */
    private static final int[] GOURD_RESTORE_PERCENT = {25, 30, 50, 75, 100};
    /**
     * Not tiered: 600 ticks is 30 seconds at the standard 20 server ticks per second, the same for
     * every tier.
     */
    public static final int GOURD_COOLDOWN_TICKS = 600;

    private static final int[] SHIELD_COUNT = {2, 3, 4, 5, 6};
    private static final int[] SHIELD_DURATION_TICKS = {1800, 2400, 3000, 3600, 4200};

    private static final int[] ROPE_BIND_TICKS = {60, 100, 140, 180, 220};
    private static final float[] ROPE_CONTACT_DAMAGE = {2.0F, 4.0F, 6.0F, 8.0F, 10.0F};
    /**
     * Cooldowns fall as tier rises; for the rope, 200 ticks is 10 seconds at the lowest ordinal
     * and 120 ticks is 6 seconds at the highest.
     */
    private static final int[] ROPE_COOLDOWN_TICKS = {200, 180, 160, 140, 120};

    /**
     * Returned as raw integers, so any division is left to the caller.
     */
    private static final int[] SEAL_SIZE_PERMILLE = {350, 550, 1000, 1400, 1900};
    private static final float[] SEAL_CONTACT_DAMAGE = {6.0F, 12.0F, 24.0F, 40.0F, 60.0F};
    private static final float[] SEAL_FUSION_DAMAGE = {20.0F, 45.0F, 95.0F, 160.0F, 250.0F};
    private static final int[] SEAL_COOLDOWN_TICKS = {300, 260, 220, 180, 140};

    private static final int[] FIRE_ORB_BOLT_COUNT = {4, 6, 8, 11, 14};
    private static final int[] FIRE_ORB_DAMAGE_MULTIPLIER = {1, 2, 3, 4, 5};
    private static final int[] FIRE_ORB_DESTRUCTION_MULTIPLIER = {1, 1, 2, 2, 3};
    private static final int[] FIRE_ORB_COOLDOWN_TICKS = {240, 220, 200, 180, 160};

    private static final int[] FAN_LAUNCH_BLOCKS = {10, 25, 45, 70, 100};
    private static final int[] FAN_FIRE_REACH_BLOCKS = {5, 8, 11, 14, 18};
    private static final float[] FAN_DAMAGE = {4.0F, 6.0F, 9.0F, 12.0F, 16.0F};
    private static final int[] FAN_BURN_SECONDS = {3, 4, 5, 6, 7};

    private static final double[] DASH_DISTANCE = {8, 11, 14, 18, 24};
    private static final float[] DASH_DAMAGE = {6, 8, 11, 15, 20};

    /**
     * All three damage tables share the ratios 3:4:5:6:8 across tiers; for example, 4 × 4/3 = 16/3
     * and 3.75 × 8/3 = 10.
     */
    private static final float[] PEACH_VOLLEY_DAMAGE = {4, 16.0F / 3.0F, 20.0F / 3.0F, 8, 32.0F / 3.0F};
    private static final float[] THUNDER_RIFT_DAMAGE = {3.75F, 5, 6.25F, 7.5F, 10};
    private static final float[] AZURE_REND_DAMAGE = {2.625F, 3.5F, 4.375F, 5.25F, 7};

    /** Azure Rend bleed duration in ticks. */
    public static final int AZURE_REND_BLEED_TICKS = 100;

    private TreasureTierScaling() {
    }

    /** Null, empty and non-treasure stacks resolve to MID. */
    public static ItemTier tierOf(@Nullable ItemStack source) {
        // The fallback means cooldownTicks(ability, null) reads the MID entry of the rope, seal
        // and fire orb tables.
        if (source == null || source.m_41619_()) {
            return ItemTier.MID;
        }
        return source.m_41720_() instanceof TreasureEquipment treasure
                ? treasure.equipmentTier()
                : ItemTier.MID;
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
     * Returns the cooldown for a concrete stack. The gourd, rope, seal and fire orb
     * use their own cooldowns; every other ability keeps
     * {@link TreasureAbility#cooldownTicks()}.
     */
    public static int cooldownTicks(TreasureAbility ability, @Nullable ItemStack source) {
        // A null ability has no cooldown and returns 0 before any tier lookup.
        if (ability == null) {
            return 0;
        }
        // The tier is resolved for every non-null ability, although the gourd and the default
        // branch ignore it.
        ItemTier tier = tierOf(source);
        return switch (ability) {
            case SPIRIT_NURTURING_GOURD -> GOURD_COOLDOWN_TICKS;
            case BINDING_DEMON_ROPE -> ropeCooldownTicks(tier);
            case MOUNTAIN_SUPPRESSING_SEAL -> sealCooldownTicks(tier);
            case LI_FIRE_ORB -> fireOrbCooldownTicks(tier);
            // Abilities with no per-tier table keep the flat value defined on the ability itself.
            default -> ability.cooldownTicks();
        };
    }

    private static int index(ItemTier tier) {
        // Every accessor goes through here, so a null tier fails with an IllegalArgumentException
        // naming the cause instead of a NullPointerException from ordinal().
        if (tier == null) {
            throw new IllegalArgumentException("A treasure ladder requires a tier");
        }
        return tier.ordinal();
    }
}
