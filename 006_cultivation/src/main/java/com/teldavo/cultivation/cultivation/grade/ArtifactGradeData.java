/*
 * Works out the grade an item stack has when it is treated as an artifact. The one-argument grade
 * derives a tier from the item, either its equipment tier or its registry tier, or LOW when
 * neither gives one, and passes it as the fallback to the two-argument grade. That method checks
 * in turn an artifact-applicable intrinsic grade, a few item classes that fix or report their own
 * grade, an explicit grade id stored in the stack's tag under KEY, and finally the fallback tier.
 * setGrade and clearGrade write and remove that tag.
 */
package com.teldavo.cultivation.cultivation.grade;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.item.armor.MoyuanArmorItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.weapon.DuanchenItem;
import com.teldavo.cultivation.item.weapon.MengPoStaffItem;
import com.teldavo.cultivation.tianku.TiankuArmorItem;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * Resolves the grade of artifact-compatible items. Explicit grade overrides are
 * stored under their own NBT key.
 */
public final class ArtifactGradeData {
    public static final String KEY = "TeldavoArtifactGrade";

    private ArtifactGradeData() {}

    /**
     * A null stack has no tier and so resolves to LOW.
     */
    public static CultivationGrade grade(ItemStack stack) {
        ItemTier legacy = stack != null && stack.m_41720_() instanceof TreasureEquipment equipment
            ? equipment.equipmentTier()
            : stack == null ? null : ArtifactUpgradeRegistry.tierOf(stack.m_41720_());
        return grade(stack, legacy == null ? ItemTier.LOW : legacy);
    }

    public static CultivationGrade grade(ItemStack stack, ItemTier fallback) {
        if (stack != null && stack.m_41720_() instanceof GradedItem item
            && (item.itemGradeDomain() == CultivationGrade.Domain.ARTIFACT
                || item.itemGradeDomain() == CultivationGrade.Domain.MERIT_ARTIFACT)) {
            // Merit-domain grades also count as artifact grades here. An intrinsic grade that
            // doesn't apply falls through to the checks below.
            CultivationGrade intrinsic = item.itemGrade(stack);
            if (intrinsic != null && intrinsic.appliesTo(CultivationGrade.Domain.ARTIFACT)) {
                return intrinsic;
            }
        }
        if (stack != null && stack.m_41720_() instanceof TiankuArmorItem armor) {
            return CultivationGrade.legacy(armor.equipmentTier());
        }

        if (stack != null && stack.m_41720_() instanceof DuanchenItem sword) {
            return sword.equipmentGrade(stack);
        }

        if (stack != null && stack.m_41720_() instanceof MoyuanArmorItem moyuanArmor) {
            return moyuanArmor.equipmentGrade(stack);
        }

        if (stack != null && stack.m_41720_() instanceof MengPoStaffItem) {
            return CultivationGrade.ACQUIRED_MERIT_SUPREME_ARTIFACT;
        }

        if (stack != null && stack.m_41720_() instanceof DongXuLingJianItem mirror) {
            return mirror.equipmentGrade(stack);
        }

        // The item classes checked above return before this point, so any stored override on them
        // is ignored.
        CultivationGrade explicit = explicitGrade(stack);
        if (explicit != null) {
            return explicit;
        }
        return CultivationGrade.legacy(fallback == null ? ItemTier.LOW : fallback);
    }

    public static boolean hasExplicitGrade(ItemStack stack) {
        return explicitGrade(stack) != null;
    }

    private static CultivationGrade explicitGrade(ItemStack stack) {
        // 8 is the NBT string tag type
        if (stack == null || !stack.m_41782_()
            || !stack.m_41783_().m_128425_(KEY, 8) || !canOverride(stack)) {
            return null;
        }
        // An unknown id, or one outside the artifact domain, makes find return null, so the tag is
        // treated as absent.
        return CultivationGrade.find(stack.m_41783_().m_128461_(KEY), CultivationGrade.Domain.ARTIFACT);
    }

    private static boolean canOverride(ItemStack stack) {
        // GradedItem is excluded because its grade comes from itemGrade. Only non-empty treasures,
        // accessories and armour may carry an override.
        return stack != null && !stack.m_41619_() && !(stack.m_41720_() instanceof GradedItem)
            && (TreasureItemPredicate.isTreasure(stack)
                || stack.m_41720_() instanceof AccessoryEquipment
                || stack.m_41720_() instanceof ArmorItem);
    }

    public static boolean setGrade(ItemStack stack, CultivationGrade grade) {
        // Nothing is written when the stack can't be overridden or the grade is null or not an
        // artifact grade; the false result reports that.
        if (!canOverride(stack) || grade == null || !grade.appliesTo(CultivationGrade.Domain.ARTIFACT)) {
            return false;
        }
        // The tag is created if the stack has none, and the grade's id string is stored.
        stack.m_41784_().m_128359_(KEY, grade.id());
        return true;
    }

    public static void clearGrade(ItemStack stack) {
        // Removes the key whether or not canOverride currently allows an override.
        if (stack != null && stack.m_41782_()) {
            stack.m_41783_().m_128473_(KEY);
        }
    }

    public static boolean isMeritArtifact(ItemStack stack) {
        // True only when the resolved grade is in the merit domain. For example, a MengPoStaffItem
        // resolves to ACQUIRED_MERIT_SUPREME_ARTIFACT, so it returns true.
        return grade(stack).isMerit();
    }
}
