/*
 * Lets an item report its tier and derives a per-stack CultivationGrade by passing the stack and
 * that tier to ArtifactGradeData.grade.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;

import net.minecraft.world.item.ItemStack;

public interface TreasureEquipment {
    ItemTier equipmentTier();

    default CultivationGrade equipmentGrade(ItemStack stack) {
        return ArtifactGradeData.grade(stack, equipmentTier());
    }
}
