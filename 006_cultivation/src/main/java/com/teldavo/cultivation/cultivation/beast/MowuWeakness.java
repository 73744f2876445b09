/*
 * Gives beasts matched by MowuRules a damage weakness: hurt events whose source passes vulnerable
 * are scaled by 1.5. splitBlocked gathers the conditions under which a split is reported as
 * blocked, such as the REFINEMENT_BURNING, FROZEN and MERIDIAN_FROZEN effects, three damage types,
 * an ice-shell restraint or a spirit lock. appendTooltip adds three description lines for lineages
 * in the mowu family.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MowuWeakness {
    public static final float DAMAGE_MULTIPLIER = 1.5F;

    private MowuWeakness() {}

    public static boolean vulnerable(DamageSource source) {
        // True when the source carries the checked damage-type tag, is the one listed damage type,
        // or the spell helper reports it as a fire or lightning spell.
        return source.m_269533_(DamageTypeTags.f_268745_) || source.m_276093_(DamageTypes.f_268450_) || SpellDamageSourceHelper.isFireSpell(source) || SpellDamageSourceHelper.isLightningSpell(source);
    }

    /**
     * HIGH priority runs this before normal-priority listeners, so they see the scaled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void damage(LivingHurtEvent event) {
        // Zero or negative amounts are left alone; 10 becomes 15, and a product that overflows to
        // infinity is capped at Float.MAX_VALUE by the min.
        if (!event.getEntity().m_9236_().f_46443_ && event.getAmount() > 0F && MowuRules.applies(event.getEntity()) && vulnerable(event.getSource())) event.setAmount(Math.min(Float.MAX_VALUE, event.getAmount() * DAMAGE_MULTIPLIER));
    }

    public static boolean splitBlocked(LivingEntity entity, DamageSource source) {
        return entity.m_6060_() || entity.m_21023_(ModEffects.REFINEMENT_BURNING.get()) || source.m_276093_(DamageTypes.f_268631_) || source.m_276093_(DamageTypes.f_268468_) || source.m_276093_(DamageTypes.f_268546_) || entity.m_146890_() || entity.m_21023_(ModEffects.FROZEN.get()) || entity.m_21023_(ModEffects.MERIDIAN_FROZEN.get()) || IceShellRestraintHandler.isRestrained(entity) || SpiritLockHandler.isEntityLocked(entity);
    }

    public static List<Component> appendTooltip(BeastLineage beast, List<Component> original) {
        if (!MowuRules.family(beast)) return original;
        // The list is copied, so the caller's list is not changed; the non-family path returns the
        // same list object.
        List<Component> lines = new ArrayList<>(original);
        lines.add(Component.m_237110_("mowu.teldavo_cultivation.weakness", DAMAGE_MULTIPLIER).m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("mowu.teldavo_cultivation.split_counter").m_130940_(ChatFormatting.RED));
        lines.add(Component.m_237115_("mowu.teldavo_cultivation.death_mist").m_130940_(ChatFormatting.GRAY));
        return lines;
    }
}
