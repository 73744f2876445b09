/*
 * Lets an item declare its own domain and per-stack grade, which ItemGradeResolver.resolve checks
 * before every other rule.
 */
package com.teldavo.cultivation.cultivation.grade;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Opt-in item grade declaration. */
public interface GradedItem {

    CultivationGrade.Domain itemGradeDomain();

    @Nullable
    CultivationGrade itemGrade(ItemStack stack);
}
