/*
 * Turns a roll into a refining blueprint scroll, for chest loot and for NPCs. Each knowledge set
 * owns a band of the roll range, laid out in ROLL_ORDER with a width taken from chanceFor.
 * rollKnowledge walks those bands and blueprintItem maps the chosen set to its scroll item. The
 * NPC path seeds a random source from the entity UUID and then uses the same chest roll.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.item.RefiningBlueprintItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/** Chest and NPC loot rules for refining blueprint scrolls. */
public final class RefiningBlueprintLootRules {
    public static final double COMMON_BLUEPRINT_CHANCE = 0.005D;
    public static final double RARE_BLUEPRINT_CHANCE = 0.003D;
    /**
     * This equals the sum of chanceFor over ROLL_ORDER: three common sets at 0.005 plus two rare
     * sets at 0.003 gives about 0.021.
     */
    public static final double TOTAL_BLUEPRINT_CHANCE = 0.020999999999999998;
    public static final int PRICE_SUPREME_STONES = 20;
    public static final long NPC_RANDOM_SALT = 0x1619B1E9A1A7L;

    private RefiningBlueprintLootRules() {
    }

    /**
     * The list order fixes the bands: GUIYUAN [0, 0.005), WUSHUANG [0.005, 0.010), DUOLING [0.010,
     * 0.015), BUMIE [0.015, 0.018) and SIXIANG [0.018, 0.021). Reordering it moves which roll
     * gives which scroll.
     */
    public static final List<ResourceLocation> ROLL_ORDER = List.of(
            RefiningKnowledgeService.GUIYUAN,
            RefiningKnowledgeService.WUSHUANG,
            RefiningKnowledgeService.DUOLING,
            RefiningKnowledgeService.BUMIE,
            RefiningKnowledgeService.SIXIANG);

    /**
     * Returns the rare chance for BUMIE and SIXIANG, the common chance for other supported ids,
     * and 0 for null or unknown ids.
     */
    public static double chanceFor(@Nullable ResourceLocation knowledgeId) {
        if (RefiningKnowledgeService.BUMIE.equals(knowledgeId)
                || RefiningKnowledgeService.SIXIANG.equals(knowledgeId)) {
            return RARE_BLUEPRINT_CHANCE;
        }
        return RefiningKnowledgeService.isSupported(knowledgeId) ? COMMON_BLUEPRINT_CHANCE : 0D;
    }

    /** Deterministic cumulative roll; [0, 0.021) maps to one of five sets. */
    public static @Nullable ResourceLocation rollKnowledge(double candidateRoll) {
        // The negated comparison also rejects NaN, because NaN >= 0 is false.
        if (!(candidateRoll >= 0D)) {
            return null;
        }
        double cursor = 0D;
        for (ResourceLocation id : ROLL_ORDER) {
            // Example: a roll of 0.012 passes the cursor at 0.005 and 0.010 and stops at 0.015,
            // giving DUOLING. A roll at or above the final sum gives null.
            cursor += chanceFor(id);
            if (candidateRoll < cursor) {
                return id;
            }
        }
        return null;
    }

    public static @Nullable Item rollChestBlueprint(double candidateRoll) {
        return blueprintItem(rollKnowledge(candidateRoll));
    }

    /** Rolls deterministically from the entity UUID, so the same NPC always yields the same result. */
    public static @Nullable Item rollNpcBlueprint(@Nullable UUID entityId) {
        if (entityId == null) {
            return null;
        }
        // Both UUID halves are XORed with the salt. The same UUID always gives the same seed, and
        // so the same first draw.
        RandomSource random = RandomSource.m_216335_(entityId.getMostSignificantBits()
                ^ entityId.getLeastSignificantBits() ^ NPC_RANDOM_SALT);
        return rollChestBlueprint(random.m_188500_());
    }

    /**
     * Maps each of the five set ids to its scroll item. Any other id gives null.
     */
    public static @Nullable Item blueprintItem(@Nullable ResourceLocation id) {
        if (id == null) {
            return null;
        }
        if (id.equals(RefiningKnowledgeService.WUSHUANG)) {
            return ModItems.WUSHUANG_REFINING_SCROLL.get();
        }
        if (id.equals(RefiningKnowledgeService.DUOLING)) {
            return ModItems.DUOLING_REFINING_SCROLL.get();
        }
        if (id.equals(RefiningKnowledgeService.GUIYUAN)) {
            return ModItems.GUIYUAN_REFINING_SCROLL.get();
        }
        if (id.equals(RefiningKnowledgeService.BUMIE)) {
            return ModItems.BUMIE_REFINING_SCROLL.get();
        }
        if (id.equals(RefiningKnowledgeService.SIXIANG)) {
            return ModItems.SIXIANG_REFINING_SCROLL.get();
        }
        return null;
    }

    /**
     * The items come back in ROLL_ORDER order, one per set.
     */
    public static List<Item> blueprintItems() {
        return ROLL_ORDER.stream().map(RefiningBlueprintLootRules::blueprintItem).toList();
    }

    /**
     * A null item is not an instance, so it gives false.
     */
    public static boolean isBlueprint(@Nullable Item item) {
        return item instanceof RefiningBlueprintItem;
    }
}
