/*
 * Builds a display-only copy of a stack in item NBT form: its registry id, a count of one, and a
 * tag with a few whitelisted fields plus refinement data. The whitelisted fields are selected
 * numeric keys, an explicit grade id, size-bounded enchantment and modifier lists, and the colour
 * and custom name. Values are copied into new tags, and the source stack is only read.
 */
package com.teldavo.cultivation.tianji;

import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.refining.RefinementBonus;
import com.teldavo.cultivation.cultivation.refining.RefinementData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Creates trimmed, single-count NBT copies of observed items for display. */
public final class TianjiItemSnapshot {
    private TianjiItemSnapshot() {}

    /** Captures the item id, a whitelisted subset of its tag and its refinement data. */
    public static CompoundTag capture(ItemStack stack) {
        CompoundTag result = new CompoundTag();
        result.m_128359_("id", ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString());
        result.m_128344_("Count", (byte) 1);
        CompoundTag display = new CompoundTag();
        // The stack may have no tag at all, in which case only refinement data is captured.
        CompoundTag source = stack.m_41783_();
        if (source != null) {
            // Retain only a few numeric presentation keys from the original tag.
            for (String key : new String[]{"Damage", "Unbreakable", "BloodValue"}) {
                // Any numeric tag type qualifies, and the value keeps its original numeric type.
                if (source.m_128425_(key, Tag.TAG_ANY_NUMERIC)) display.m_128365_(key, source.m_128423_(key).m_6426_());
            }
            if (ArtifactGradeData.hasExplicitGrade(stack)) display.m_128359_("TeldavoArtifactGrade", ArtifactGradeData.grade(stack).id());
            // Copy these lists only within fixed bounds on entry count and serialized size.
            for (String key : new String[]{"Enchantments", "AttributeModifiers"}) {
                // A missing key or a list of another element type reads as an empty list, so no
                // null check is needed.
                ListTag values = source.m_128437_(key, Tag.TAG_COMPOUND);
                ListTag copy = new ListTag();
                // Only the first 32 entries are examined, and entries over 1024 bytes are skipped.
                // An entry that would push the copy past 4096 bytes is also skipped, yet a later,
                // smaller one can still fit. For example, with 3900 bytes copied, a 300-byte entry
                // is dropped but a following 150-byte entry is kept.
                for (int i = 0; i < Math.min(32, values.size()); i++) {
                    CompoundTag value = values.m_128728_(i);
                    if (value.m_263179_() <= 1024 && copy.m_263179_() + value.m_263179_() <= 4096) copy.add(value.m_6426_());
                }
                // Empty lists are left out of the result.
                if (!copy.isEmpty()) display.m_128365_(key, copy);
            }
            // A missing display compound reads as empty, so the checks below simply find nothing.
            CompoundTag originalDisplay = source.m_128469_("display");
            CompoundTag publicDisplay = new CompoundTag();
            // Colour is rewritten as an int whatever its original numeric type.
            if (originalDisplay.m_128425_("color", Tag.TAG_ANY_NUMERIC)) publicDisplay.m_128405_("color", originalDisplay.m_128451_("color"));
            String name = originalDisplay.m_128461_("Name");
            // A name over 512 characters is dropped entirely rather than truncated, and lore is
            // never copied.
            if (!name.isEmpty() && name.length() <= 512) publicDisplay.m_128359_("Name", name);
            if (!publicDisplay.m_128456_()) display.m_128365_("display", publicDisplay);
        }
        CompoundTag refinement = new CompoundTag();
        CompoundTag bonuses = new CompoundTag();
        refinement.m_128405_("Level", RefinementData.level(stack));
        for (RefinementBonus bonus : RefinementBonus.values()) {
            double value = RefinementData.value(stack, bonus);
            // Only positive bonuses are stored, while Level is always written, even when it is
            // zero.
            if (value > 0) bonuses.m_128347_(bonus.id(), value);
        }
        refinement.m_128365_("Bonuses", bonuses);
        display.m_128365_("TeldavoRefinement", refinement);
        // The result always carries a tag, because TeldavoRefinement is always added.
        result.m_128365_("tag", display);
        return result;
    }
}
