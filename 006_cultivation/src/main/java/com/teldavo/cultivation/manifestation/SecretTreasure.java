/*
 * Picks the one prize item a secret cell holds and screens the ordinary items that may appear
 * beside it. `prize` combines the cell's grade with a three-way choice derived from the cell seed.
 * `ordinaryAllowed` first rejects anything `reserved` reports as part of the prize pool. It then
 * caps book and weapon tiers by grade, so ordinary loot never duplicates a prize or outranks the
 * cell.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.realmgate.RealmGateRuinPlan;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class SecretTreasure {
    private SecretTreasure() {}

    /**
     * The seed is XORed with a fixed constant and passed through `RealmGateRuinPlan.mix`.
     * `floorMod` keeps `pick` in 0..2 even when the mixed value is negative, so -4 gives 2 and
     * selects the artifact. The choice depends only on the seed and the grade.
     */
    public static ItemStack prize(SecretGeometry.Cell cell) {
        int pick = Math.floorMod(RealmGateRuinPlan.mix(cell.seed() ^ 0x251a_cel), 3);
        // The switch has no default, so it must name every grade. In each arm, picks 0 and 1 give
        // fixed items and pick 2 gives the blade artifact. The artifact tier rises with the grade,
        // from MID for HUMAN up to IMMORTAL for WILD, ANCIENT and IMMORTAL.
        Item item = switch (cell.grade()) {
            case HUMAN -> pick == 0 ? ModItems.DAO_FOUNDATION_FRUIT.get()
                    : pick == 1 ? ModItems.FOUNDATION_SECRET.get() : artifact(ItemTier.MID);
            case EARTH -> pick == 0 ? ModItems.SOUL_TRANSFORMATION_PILL.get()
                    : pick == 1 ? ModItems.QUESTION_HEART_PILL.get() : artifact(ItemTier.HIGH);
            case HEAVEN -> pick == 0 ? ModItems.TRIBULATION_STONE.get()
                    : pick == 1 ? ModItems.TRIBULATION_GUIDING_PILL.get() : artifact(ItemTier.SUPREME);
            case CORRUPTED -> pick == 0 ? ModItems.DHARMA_BONE.get()
                    : pick == 1 ? ModItems.ASCENSION_PILL.get() : artifact(ItemTier.SUPREME);
            case WILD -> pick == 0 ? ModItems.TRIBULATION_STONE_BLOCK.get()
                    : pick == 1 ? ModItems.NINGZHEN_CREATION_FRUIT.get() : artifact(ItemTier.IMMORTAL);
            case ANCIENT -> pick == 0 ? ModItems.DAO_TRACE.get()
                    : pick == 1 ? ModItems.ASCENSION_PILL.get() : artifact(ItemTier.IMMORTAL);
            case IMMORTAL -> pick == 0 ? ModItems.DAO_TRACE.get()
                    : pick == 1 ? ModItems.NINGZHEN_CREATION_FRUIT.get() : artifact(ItemTier.IMMORTAL);
        };
        return new ItemStack(item, 1);
    }

    /**
     * Every artifact prize comes from the single "azure_dragon_blade" family, looked up first by
     * family key and then by tier.
     */
    private static Item artifact(ItemTier tier) {
        return ModItems.ARTIFACT_ITEM_FAMILIES.get("azure_dragon_blade").get(tier).get();
    }

    /**
     * Tier caps by ordinal are HUMAN 0, EARTH 1, HEAVEN and CORRUPTED 2, and every other grade 3.
     * For example, an EARTH cell rejects a weapon of tier ordinal 2 because 2 <= 1 is false. Items
     * that are not technique books, spell books or tiered weapons pass whenever they are not
     * reserved.
     */
    public static boolean ordinaryAllowed(ItemStack stack, SecretGrade grade) {
        if (reserved(stack)) return false;
        int max = switch (grade) {
            case HUMAN -> 0;
            case EARTH -> 1;
            case HEAVEN, CORRUPTED -> 2;
            default -> 3;
        };
        Item item = stack.m_41720_();
        if (item instanceof TechniqueBookItem book) return book.technique().tier().ordinal() <= max;
        if (item instanceof SpellBookItem book) return book.spell().tier().ordinal() <= max;
        if (item instanceof TieredWeapon weapon) return weapon.tier().ordinal() <= max;
        return true;
    }

    /**
     * An empty stack is never reserved. Otherwise the item is compared by identity against all
     * eleven fixed items `prize` can return and against every tier in the blade family. Any item
     * added to `prize` must also be added here, or it can leak into ordinary loot.
     */
    public static boolean reserved(ItemStack stack) {
        if (stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        return item == ModItems.DAO_FOUNDATION_FRUIT.get()
                || item == ModItems.FOUNDATION_SECRET.get()
                || item == ModItems.SOUL_TRANSFORMATION_PILL.get()
                || item == ModItems.QUESTION_HEART_PILL.get()
                || item == ModItems.TRIBULATION_STONE.get()
                || item == ModItems.TRIBULATION_GUIDING_PILL.get()
                || item == ModItems.DHARMA_BONE.get()
                || item == ModItems.ASCENSION_PILL.get()
                || item == ModItems.TRIBULATION_STONE_BLOCK.get()
                || item == ModItems.NINGZHEN_CREATION_FRUIT.get()
                || item == ModItems.DAO_TRACE.get()
                || ModItems.ARTIFACT_ITEM_FAMILIES.get("azure_dragon_blade").values().stream()
                .anyMatch(reference -> reference.get() == item);
    }
}
