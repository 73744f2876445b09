/*
 * Applies refinement bonuses to living entities as attribute modifiers in two ways. For held or
 * worn stacks, the Forge ItemAttributeModifierEvent handler adds per-slot modifiers and scales the
 * weapon's attack modifiers. For accessory, treasure and sword-flight sources, updateCustomSlots
 * sums the bonuses and keeps one modifier per attribute up to date on the entity. Both paths build
 * modifiers through modifier(), whose name-derived UUIDs are stable, so repeated calls replace
 * modifiers rather than pile them up.
 */
package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RefinementAttributeHooks {
    /**
     * The six bonuses that map onto entity attributes through attribute(). The other
     * RefinementBonus values are not applied here.
     */
    private static final RefinementBonus[] BONUSES = {
            RefinementBonus.ATTACK, RefinementBonus.ARMOR, RefinementBonus.HEALTH,
            RefinementBonus.SPEED, RefinementBonus.ATTACK_SPEED, RefinementBonus.KNOCKBACK_RESIST
    };

    private RefinementAttributeHooks() {
    }

    @SubscribeEvent
    public static void attributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        // Stacks that have never been refined keep their vanilla modifiers untouched.
        if (RefinementData.level(stack) == 0) return;
        EquipmentSlot slot = event.getSlotType();
        boolean armor = RefinementData.armor(stack);
        // Armor pieces only count in an armor-type slot that RefinementStats.armorFits accepts.
        // Anything else only counts in the main hand or off hand.
        if (armor ? slot.m_20743_() != EquipmentSlot.Type.ARMOR || !RefinementStats.armorFits(stack, slot)
                : slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND) return;
        double power = RefinementData.power(stack);
        // Power is only applied when it is above 1. Each positive modifier on the ATTACK attribute
        // is swapped for a copy whose m_22218_ value is multiplied by power, so a value of 5 at
        // power 1.2 becomes 6.
        if (!armor && power > 1D) {
            // Iterates over a copy because removeModifier changes the event's live collection
            // during the loop.
            for (AttributeModifier original : List.copyOf(event.getModifiers().get(Attributes.f_22281_))) {
                if (original.m_22218_() <= 0D) continue;
                event.removeModifier(Attributes.f_22281_, original);
                event.addModifier(Attributes.f_22281_, new AttributeModifier(original.m_22209_(),
                        original.m_22214_(), original.m_22218_() * power, original.m_22217_()));
            }
        }
        for (RefinementBonus bonus : BONUSES) {
            double value = RefinementData.value(stack, bonus);
            // The slot string goes into the UUID, so the same bonus worn in two slots makes two
            // separate modifiers.
            if (value > 0D) event.addModifier(attribute(bonus), modifier(bonus, value, slot.m_20751_()));
        }
    }

    public static void updateCustomSlots(LivingEntity owner) {
        // Only players, wandering cultivators, beasts and maids carry custom refinement slots.
        if (!(owner instanceof Player) && !(owner instanceof WanderingCultivatorEntity)
                && !(owner instanceof BeastCombatant) && MaidCultivationAccess.find(owner) == null) return;
        // Stays empty when the owner cannot use ordinary equipment. Every sum then reads 0 and any
        // existing slot modifiers are removed below.
        EnumMap<RefinementBonus, Double> sums = new EnumMap<>(RefinementBonus.class);
        if (EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) {
            for (EquipmentLoadoutView.FormalSource source
                    : EquipmentLoadoutView.refinementSources(owner)) {
                // Skips sources that are unrefined, not of the three custom-slot kinds, or
                // rejected by RefinementStats.valid.
                if (RefinementData.level(source.stack()) == 0 || (source.kind()
                            != EquipmentLoadoutView.SourceKind.ACCESSORY
                        && source.kind() != EquipmentLoadoutView.SourceKind.TREASURE
                        && source.kind() != EquipmentLoadoutView.SourceKind.SWORD_FLIGHT)
                        || !RefinementStats.valid(source)) continue;
                for (RefinementBonus bonus : BONUSES) {
                    sums.merge(bonus, RefinementData.value(source.stack(), bonus), Double::sum);
                }
            }
        }
        for (RefinementBonus bonus : BONUSES) {
            double sum = sums.getOrDefault(bonus, 0D);
            AttributeInstance attr = owner.m_21051_(attribute(bonus));
            if (attr == null) continue;
            // The fixed slot key "cultivation_slots" gives the same UUID on every call, which lets
            // the lookup below find the modifier added last time.
            AttributeModifier next = modifier(bonus, sum, "cultivation_slots");
            AttributeModifier previous = attr.m_22111_(next.m_22209_());
            // Only touches the attribute when the amount changed. The old modifier is removed
            // first, and the new one is added only when the sum is positive, so a sum of 0 clears
            // it.
            if (previous == null || previous.m_22218_() != next.m_22218_()) {
                if (previous != null) attr.m_22130_(previous);
                if (sum > 0D) attr.m_22118_(next);
            }
        }
    }

    private static Attribute attribute(RefinementBonus bonus) {
        return switch (bonus) {
            case ATTACK -> Attributes.f_22281_;
            case ARMOR -> Attributes.f_22284_;
            case HEALTH -> Attributes.f_22276_;
            case SPEED -> Attributes.f_22279_;
            case ATTACK_SPEED -> Attributes.f_22283_;
            case KNOCKBACK_RESIST -> Attributes.f_22278_;
            // Reached by any bonus outside BONUSES, for example BURN.
            default -> throw new IllegalArgumentException(bonus.id());
        };
    }

    private static AttributeModifier modifier(RefinementBonus bonus, double amount, String slot) {
        boolean multiplier = bonus == RefinementBonus.SPEED || bonus == RefinementBonus.ATTACK_SPEED;
        // SPEED and ATTACK_SPEED are percentages applied as MULTIPLY_BASE, so 15 becomes 0.15.
        // KNOCKBACK_RESIST is also divided by 100 but added as a flat amount. Every other bonus is
        // added unchanged.
        double actual = multiplier || bonus == RefinementBonus.KNOCKBACK_RESIST ? amount / 100D : amount;
        // A name-based UUID makes the id deterministic, for example
        // "teldavo:refinement:cultivation_slots:armor" always yields the same id.
        UUID id = UUID.nameUUIDFromBytes(("teldavo:refinement:" + slot + ":" + bonus.id())
                .getBytes(StandardCharsets.UTF_8));
        return new AttributeModifier(id, "teldavo.refinement." + bonus.id(), actual,
                multiplier ? AttributeModifier.Operation.MULTIPLY_BASE : AttributeModifier.Operation.ADDITION);
    }
}
