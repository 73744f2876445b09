/*
 * Reads and writes the grade kept on a treasure stack as a string id under KEY. Resolution order
 * is fixed: a MengPoStaffItem always reports ACQUIRED_MERIT_SUPREME_ARTIFACT; then a stored id
 * that names an artifact-applicable grade is used; otherwise the item's legacy ItemTier is mapped
 * through CultivationGrade.legacy, with LOW as the last fallback. hasExplicitGrade applies the
 * same validity test that grade() uses, so a stored id it rejects is treated as absent.
 */
package com.teldavo.cultivation.cultivation.grade;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.MengPoStaffItem;

import net.minecraft.world.item.ItemStack;

/** Source of truth for the stable grade stored by treasure items. */
public final class ArtifactGradeData {
    public static final String KEY = "TeldavoArtifactGrade";

    private ArtifactGradeData() {
    }

    public static CultivationGrade grade(ItemStack stack) {
        // The legacy tier comes from TreasureEquipment first and from ArtifactUpgradeRegistry
        // otherwise; a null stack or an unregistered item leaves it null, which becomes LOW.
        ItemTier legacy = stack != null && stack.m_41720_() instanceof TreasureEquipment equipment
                ? equipment.equipmentTier()
                : stack == null ? null : ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
        return grade(stack, legacy == null ? ItemTier.LOW : legacy);
    }

    /**
     * Explicit stored grade wins; otherwise the legacy tier is mapped to a grade.
     */
    public static CultivationGrade grade(ItemStack stack, ItemTier fallback) {
        // The staff always reports its own grade, whatever is stored.
        if (stack != null && stack.m_41720_() instanceof MengPoStaffItem) {
            return CultivationGrade.ACQUIRED_MERIT_SUPREME_ARTIFACT;
        }
        if (hasExplicitGrade(stack)) {
            String id = stack.m_41783_().m_128461_(KEY);
            // appliesTo(ARTIFACT) accepts ALL, ARTIFACT and MERIT_ARTIFACT grades, so a stored
            // technique or spell id is skipped and the fallback tier is used.
            for (CultivationGrade grade : CultivationGrade.values()) {
                if (grade.id().equals(id)
                        && grade.appliesTo(CultivationGrade.Domain.ARTIFACT)) {
                    return grade;
                }
            }
        }
        return CultivationGrade.legacy(fallback == null ? ItemTier.LOW : fallback);
    }

    public static boolean hasExplicitGrade(ItemStack stack) {
        // Tag type 8 is a string tag.
        if (!TreasureItemPredicate.isTreasure(stack) || !stack.m_41782_()
                || !stack.m_41783_().m_128425_(KEY, 8)) {
            return false;
        }
        String id = stack.m_41783_().m_128461_(KEY);
        for (CultivationGrade grade : CultivationGrade.values()) {
            if (grade.id().equals(id)
                    && grade.appliesTo(CultivationGrade.Domain.ARTIFACT)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false and writes nothing for non-treasure stacks, a null grade, or a grade from the
     * technique or spell domains.
     */
    public static boolean setGrade(ItemStack stack, CultivationGrade grade) {
        if (!TreasureItemPredicate.isTreasure(stack) || grade == null
                || !grade.appliesTo(CultivationGrade.Domain.ARTIFACT)) {
            return false;
        }
        stack.m_41784_().m_128359_(KEY, grade.id());
        return true;
    }

    public static void clearGrade(ItemStack stack) {
        if (stack != null && stack.m_41782_()) stack.m_41783_().m_128473_(KEY);
    }

    /**
     * The staff counts as a merit artifact whatever is stored, because grade() forces it to a
     * MERIT_ARTIFACT grade.
     */
    public static boolean isMeritArtifact(ItemStack stack) {
        return grade(stack).isMerit();
    }
}
