/*
 * Resolves the artifact grade of a Tianji armament row and stores it back as GradeId. grade first
 * looks for an ARTIFACT-domain grade whose id equals GradeId. Only then does it fall back to the
 * row's Tier and Item. rank reads the stored GradeId through CultivationGrade.byId.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

final class TianjiArmamentGrade {
    private TianjiArmamentGrade() { }

    static CultivationGrade grade(CompoundTag row) {
        for (CultivationGrade value : CultivationGrade.values()) {
            if (value.appliesTo(CultivationGrade.Domain.ARTIFACT)
                    && value.id().equals(row.m_128461_("GradeId"))) return value;
        }
        // Tier is clamped into the ItemTier range, so -2 becomes the first tier and 99 becomes the
        // last.
        ItemTier legacy = ItemTier.values()[Math.max(0, Math.min(ItemTier.values().length - 1,
                row.m_128451_("Tier")))];
        ItemStack stack = ItemStack.m_41712_(row.m_128469_("Item"));
        // An empty Item stack gives the legacy grade for the clamped tier. Otherwise
        // ArtifactGradeData works the grade out from the stack, and the tier is passed along.
        return stack.m_41619_() ? CultivationGrade.legacy(legacy) : ArtifactGradeData.grade(stack, legacy);
    }

    static CompoundTag normalize(CompoundTag source) {
        CompoundTag row = source.m_6426_();
        row.m_128359_("GradeId", grade(row).id());
        return row;
    }

    static int rank(CompoundTag row) {
        return CultivationGrade.byId(row.m_128461_("GradeId"), CultivationGrade.Domain.ARTIFACT)
                .rank(CultivationGrade.Domain.ARTIFACT);
    }
}
