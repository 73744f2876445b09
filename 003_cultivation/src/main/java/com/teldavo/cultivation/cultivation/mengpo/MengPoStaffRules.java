/*
 * Applies the Meng Po staff's passive effects to living entities every tick and reports whether an
 * entity holds one. A staff counts in the first four equipment or treasure slots, or, for
 * capability data, as the natal treasure, but never in soul state. refresh keeps two attribute
 * modifiers with fixed UUIDs matched to that state. It touches an attribute only when the wanted
 * modifier differs from the present one, so running it every tick causes no churn.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.weapon.MengPoStaffItem;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoStaffRules {
    public static final double POOL_MULTIPLIER = 6.0D;
    public static final int ATTACK = 680;
    private static final UUID HEALTH = UUID.fromString("42757dcd-2083-4183-afcd-c4725ad81648");
    private static final UUID DAMAGE = UUID.fromString("dcfe1dd9-b89d-4c6c-8ec8-9ba751fc1648");
    private MengPoStaffRules() {
    }
    private static boolean staff(ItemStack stack) {
        return stack.m_41720_() instanceof MengPoStaffItem;
    }
    /**
     * Null data or soul state returns ItemStack.f_41583_ at once. Otherwise slots 0 to 3 are
     * checked in order and the first staff wins, with the natal treasure checked last.
     */
    public static ItemStack equipped(CultivationData data) {
        if (data == null || data.isSoulState()) return ItemStack.f_41583_;
        for (int i = 0; i < 4; i++) {
            if (staff(data.getEquipmentSlot(i))) return data.getEquipmentSlot(i);
        }
        return staff(data.getNatalTreasure()) ? data.getNatalTreasure() : ItemStack.f_41583_;
    }
    /**
     * Players go through their capability, so a player without one gets null data and no staff.
     * NPCs are checked only while not in soul state, and any other entity has no staff.
     */
    public static ItemStack equipped(LivingEntity owner) {
        if (owner instanceof Player player) {
            return equipped(CultivationCapability.get(player).orElse(null));
        }
        if (owner instanceof WanderingCultivatorEntity npc && !npc.isNpcSoulState()) {
            for (int i = 0; i < 4; i++) {
                if (staff(npc.getCultivationTreasureSlot(i))) return npc.getCultivationTreasureSlot(i);
            }
        }
        return ItemStack.f_41583_;
    }
    /**
     * With a staff the multiplier is 1 + 5 × the MAX_QI scale, so scale 1 gives 6 and scale 0.5
     * gives 3.5. data is only dereferenced after equipped has ruled out null.
     */
    public static double qiMultiplier(CultivationData data) {
        return equipped(data).m_41619_() ? 1.0D :
                1.0D + (POOL_MULTIPLIER - 1.0D)
                        * data.bonusCategoryScale(CultivationBonusCategory.MAX_QI);
    }
    /**
     * The entity form skips the bonus scale and always gives the full POOL_MULTIPLIER when a staff
     * is found.
     */
    public static double qiMultiplier(LivingEntity owner) {
        return equipped(owner).m_41619_() ? 1.0D : POOL_MULTIPLIER;
    }
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        refresh(event.getEntity());
    }
    public static void refresh(LivingEntity owner) {
        // Returns early whenever m_9236_().f_46443_ is set, so modifiers change only when it is
        // false.
        if (owner.m_9236_().f_46443_) return;
        boolean active = EquipmentOwnerRules.canUseOrdinaryEquipment(owner) && !equipped(owner).m_41619_();
        // Active players want 5.0 × their MAX_HEALTH scale, or 5.0 when the capability is missing.
        // Inactive owners want 0, which means no modifier.
        double healthBonus = active ? 5.0D : 0.0D;
        if (owner instanceof Player player) {
            healthBonus *= CultivationCapability.get(player)
                    .map(data -> data.bonusCategoryScale(CultivationBonusCategory.MAX_HEALTH)).orElse(1.0D);
        }
        AttributeInstance health = owner.m_21051_(Attributes.f_22276_);
        // Rewrites the modifier only when its presence or amount differs from the wanted bonus.
        // The amount is compared exactly, so an unchanged scale on the next tick does nothing.
        if (health != null && (health.m_22111_(HEALTH) == null
                ? healthBonus != 0.0D : health.m_22111_(HEALTH).m_22218_() != healthBonus)) {
            // The ratio of m_21223_ to m_21233_ (floored at 1) is taken before the modifier
            // changes and reapplied to the new m_21233_ afterwards, capped at it. Example: 20 of
            // 40 gives 0.5, so a new m_21233_ of 240 sets 120.
            float ratio = owner.m_21223_() / Math.max(1.0F, owner.m_21233_());
            health.m_22120_(HEALTH);
            if (healthBonus > 0.0D) {
                AttributeModifier modifier = new AttributeModifier(HEALTH, "mengpo_staff_health",
                        healthBonus, AttributeModifier.Operation.MULTIPLY_TOTAL);
                // Players are added through m_22125_ and all other entities through m_22118_.
                if (owner instanceof Player) health.m_22125_(modifier);
                else health.m_22118_(modifier);
            }
            owner.m_21153_(Math.min(owner.m_21233_(), owner.m_21233_() * ratio));
        }
        AttributeInstance damage = owner.m_21051_(Attributes.f_22281_);
        // The flat ATTACK bonus applies only while the staff is active and not in m_21205_, so it
        // is removed while that slot holds the staff.
        boolean slotAttack = active && !staff(owner.m_21205_());
        // Changed only when the wanted presence differs from the current one. The amount is fixed,
        // so it never needs updating in place.
        if (damage != null && slotAttack != (damage.m_22111_(DAMAGE) != null)) {
            damage.m_22120_(DAMAGE);
            if (slotAttack) {
                damage.m_22118_(new AttributeModifier(DAMAGE, "mengpo_staff_attack",
                        ATTACK, AttributeModifier.Operation.ADDITION));
            }
        }
    }
}
