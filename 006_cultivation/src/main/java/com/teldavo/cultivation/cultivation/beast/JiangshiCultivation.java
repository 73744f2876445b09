/*
 * Runs a jiangshi's cultivation upkeep and turns its aggregated technique bonus into combat
 * numbers. study moves held items into the cultivation inventory and, unless
 * MaidCultivationProgression reports the body busy, learns from at most one technique book there
 * and heals once a minute. techniqueDamage and attributes read the same bonus from body.data():
 * the first as a spell multiplier per element, the second as attribute modifiers with fixed ids,
 * so applying them again replaces the old ones instead of stacking.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidCultivationProgression;
import com.teldavo.cultivation.compat.maid.MaidTechniqueTeaching;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.RefinementAttributeHooks;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.item.TechniqueBookItem;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

public final class JiangshiCultivation {
    private JiangshiCultivation() {}
    public static void study(final JiangshiEntity body) {
        final var state = body.cultivationPanel();
        final var bag = body.cultivationInventory();
        // Move held items into the cultivation bag, dropping whatever does not fit.
        for (final var hand : new EquipmentSlot[]{EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            // Each hand's stack is copied into the bag, then the hand is cleared; whatever the bag
            // rejects is dropped in the world, so no item is lost.
            final var old = body.m_6844_(hand);
            if (old.m_41619_()) continue;
            final var rest = ItemHandlerHelper.insertItemStacked(bag, old.m_41777_(), false);
            body.m_8061_(hand, ItemStack.f_41583_);
            if (!rest.m_41619_()) body.m_19983_(rest);
        }
        // Returning here also skips the periodic heal, not just book learning.
        if (MaidCultivationProgression.busy(body)) return;
        // Learn from the first learnable technique book in the bag.
        for (int i = 0; i < bag.getSlots(); i++) {
            if (!(bag.getStackInSlot(i).m_41720_() instanceof TechniqueBookItem book)
                || !MaidTechniqueTeaching.canLearn(state, book.technique())) continue;
            // The refresh and break follow the first learnable book even if extracting it yields
            // nothing, so at most one book is tried per call.
            if (!bag.extractItem(i, 1, false).m_41619_()) MaidTechniqueTeaching.learn(state, book.technique());
            body.refresh(false); break;
        }
        final var bonus = body.data().getAggregatedTechniqueBonus();
        // Fires once every 1200 ticks; with autoRegenPerMinute 4, the body heals 4 at tick 1200,
        // 2400 and so on.
        if (body.f_19797_ % 1200 == 0 && bonus.autoRegenPerMinute > 0) body.m_5634_(bonus.autoRegenPerMinute);
    }
    public static double techniqueDamage(final JiangshiEntity body, final Spell spell) {
        final var e = spell.element().matchingQi();
        final double v = body.data().getAggregatedTechniqueBonus().spellMultFor(e == null ? QiElement.PURE : e);
        // A missing matching Qi falls back to PURE; a NaN or infinite multiplier becomes 1 and a
        // negative one becomes 0.
        return Double.isFinite(v) ? Math.max(0, v) : 1;
    }
    public static void attributes(final JiangshiEntity body) {
        final var d = body.data(); final var b = d.getAggregatedTechniqueBonus();
        modifier(body, Attributes.f_22276_, "health", b.maxHp, AttributeModifier.Operation.ADDITION);
        modifier(body, Attributes.f_22279_, "speed", b.moveSpeed, AttributeModifier.Operation.MULTIPLY_BASE);
        modifier(body, Attributes.f_22278_, "knockback", b.knockbackResist ? 1 : 0, AttributeModifier.Operation.ADDITION);
        RefinementAttributeHooks.updateCustomSlots(body);
        // Lowering the health bonus can leave current health above the new max, e.g. 30 of 20, so
        // health is clamped to 20.
        if (body.m_21223_() > body.m_21233_()) body.m_21153_(body.m_21233_());
    }
    private static void modifier(final JiangshiEntity body, final Attribute type, final String key, final double amount, final AttributeModifier.Operation op) {
        final var instance = body.m_21051_(type); if (instance == null) return;
        // Name-based UUIDs are deterministic, so each key maps to the same modifier id on every
        // call.
        final var id = UUID.nameUUIDFromBytes(("teldavo:jiangshi_cultivation:"+key).getBytes(StandardCharsets.UTF_8));
        // An equal amount leaves the attribute untouched; otherwise the old modifier is removed,
        // and a zero amount leaves none at all.
        final var existing = instance.m_22111_(id); if (existing != null && existing.m_22218_() == amount) return;
        instance.m_22120_(id); if (amount != 0) instance.m_22118_(new AttributeModifier(id, "jiangshi_cultivation", amount, op));
    }
}
