/*
 * Finds a Meng Po staff in an owner's equipment slots or natal treasure, turns that into a qi pool
 * multiplier, and keeps health and attack attribute modifiers in sync with it. Every living tick
 * calls refresh. Refresh adds or removes its two modifiers only when the wanted state differs from
 * the current one, so repeated ticks are cheap.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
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

/** Authoritative hidden-pool contribution and bare-handed casting rules. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoStaffRules {
    public static final double POOL_MULTIPLIER = 6.0;
    public static final int ATTACK = 680;
    public static final long LEFT_BASE_QI = 40L;

    public static long castBaseQi(boolean groundImpulse) {
        // A ground-impulse cast costs the same base qi as EARTH_UPHEAVAL. Any other cast uses the
        // flat LEFT_BASE_QI of 40.
        return groundImpulse ? Spell.EARTH_UPHEAVAL.qiCost() : LEFT_BASE_QI;
    }

    /**
     * Fixed modifier ids let refresh find and remove exactly its own modifiers on later ticks
     * without touching other bonuses.
     */
    private static final UUID HEALTH = UUID.fromString("42757dcd-2083-4183-afcd-c4725ad81648");
    private static final UUID DAMAGE = UUID.fromString("dcfe1dd9-b89d-4c6c-8ec8-9ba751fc1648");

    private MengPoStaffRules() {}

    private static boolean staff(ItemStack stack) {
        return stack.m_41720_() instanceof MengPoStaffItem;
    }

    public static ItemStack equipped(CultivationData data) {
        // Null data or soul state counts as unequipped. Otherwise the four equipment slots are
        // checked in order before the natal treasure, and the first staff found wins.
        if (data == null || data.isSoulState()) return ItemStack.f_41583_;
        for (int i = 0; i < 4; i++) {
            if (staff(data.getEquipmentSlot(i))) return data.getEquipmentSlot(i);
        }
        return staff(data.getNatalTreasure()) ? data.getNatalTreasure() : ItemStack.f_41583_;
    }

    public static ItemStack equipped(LivingEntity owner) {
        // Maid cultivation state takes precedence over the player and NPC paths. A wandering
        // cultivator in soul state, or any other entity, yields the empty stack.
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) return equipped(maid.data());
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

    public static double qiMultiplier(CultivationData data) {
        // The bonus above 1 scales with the MAX_QI category scale. A scale of 1 gives 6.0, and 0.5
        // gives 1 + 5*0.5 = 3.5. The entity overload below skips this scaling and returns the full
        // 6.0.
        return equipped(data).m_41619_() ? 1.0
                : 1.0 + (POOL_MULTIPLIER - 1.0)
                        * data.bonusCategoryScale(CultivationBonusCategory.MAX_QI);
    }

    public static double qiMultiplier(LivingEntity owner) {
        return equipped(owner).m_41619_() ? 1.0 : POOL_MULTIPLIER;
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        refresh(event.getEntity());
    }

    public static void refresh(LivingEntity owner) {
        if (owner.m_9236_().f_46443_) return;
        boolean active = EquipmentOwnerRules.canUseOrdinaryEquipment(owner)
                && !equipped(owner).m_41619_();
        // With MULTIPLY_TOTAL, an amount of 5.0 multiplies max health by 6. Players scale this by
        // their MAX_HEALTH category scale, so a scale of 0.4 gives 2.0, or times 3.
        double healthBonus = active ? 5.0 : 0.0;
        if (owner instanceof Player player) {
            healthBonus *= CultivationCapability.get(player).map(d ->
                    d.bonusCategoryScale(CultivationBonusCategory.MAX_HEALTH)).orElse(1.0);
        }
        AttributeInstance health = owner.m_21051_(Attributes.f_22276_);
        // The modifier is rebuilt only when it is missing but a bonus is wanted, or when its
        // amount differs from the wanted bonus.
        if (health != null && (health.m_22111_(HEALTH) == null
                ? healthBonus != 0.0 : health.m_22111_(HEALTH).m_22218_() != healthBonus)) {
            // The health fraction is captured before the max changes so current health keeps its
            // proportion. The Math.max guards against dividing by zero. For example, 30 of 120
            // becomes 5 of 20 when the bonus is removed.
            float ratio = owner.m_21223_() / Math.max(1F, owner.m_21233_());
            health.m_22120_(HEALTH);
            if (healthBonus > 0.0) {
                AttributeModifier modifier = new AttributeModifier(HEALTH,
                        "mengpo_staff_health", healthBonus,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                if (owner instanceof Player) health.m_22125_(modifier);
                else health.m_22118_(modifier);
            }
            owner.m_21153_(Math.min(owner.m_21233_(), owner.m_21233_() * ratio));
        }
        AttributeInstance damage = owner.m_21051_(Attributes.f_22281_);
        // The flat 680 attack applies only when the staff counts but is not the main-hand item, so
        // a held staff is not doubled by this slot bonus.
        boolean slotAttack = active && !staff(owner.m_21205_());
        // The modifier is toggled only when the wanted presence differs from the current presence.
        if (damage != null && slotAttack != (damage.m_22111_(DAMAGE) != null)) {
            damage.m_22120_(DAMAGE);
            if (slotAttack) damage.m_22118_(new AttributeModifier(DAMAGE,
                    "mengpo_staff_attack", ATTACK, AttributeModifier.Operation.ADDITION));
        }
    }
}
