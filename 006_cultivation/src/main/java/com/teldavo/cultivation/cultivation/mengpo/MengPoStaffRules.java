/*
 * Finds an equipped Meng Po staff for maids, players and wandering cultivator NPCs, and derives qi
 * multipliers and cast costs. A Forge subscriber runs on every living entity tick: refresh first
 * brings two fixed-UUID attribute modifiers in line with whether the staff is active, then
 * MengPoStaffBlessing.tick runs.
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

/** Equipment lookup, qi multiplier and attribute bonuses for the Meng Po staff. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MengPoStaffRules {

    /**
     * POOL_MULTIPLIER is 1 plus this percentage: 1 + 1.50 = 2.50.
     */
    public static final int POOL_BONUS_PERCENT = 150;
    public static final double POOL_MULTIPLIER = 2.50D;
    /** Attack damage added while the staff is equipped but not held in the main hand. */
    public static final int ATTACK = 120;
    /**
     * Qi cost of a non-ground cast, as chosen in castBaseQi.
     */
    public static final long LEFT_BASE_QI = 40L;

    /** Base qi cost of a staff cast; ground casts use the earth upheaval spell's cost. */
    public static long castBaseQi(boolean ground) {
        return ground ? Spell.EARTH_UPHEAVAL.qiCost() : LEFT_BASE_QI;
    }
    /**
     * Fixed UUIDs let refresh find and replace only its own modifiers.
     */
    private static final UUID HEALTH = UUID.fromString("42757dcd-2083-4183-afcd-c4725ad81648");
    private static final UUID DAMAGE = UUID.fromString("dcfe1dd9-b89d-4c6c-8ec8-9ba751fc1648");

    private MengPoStaffRules() {
    }

    private static boolean staff(ItemStack stack) {
        return stack.m_41720_() instanceof MengPoStaffItem;
    }

    /** First staff in the four equipment slots, then the natal treasure; empty in soul state. */
    public static ItemStack equipped(CultivationData data) {
        // Returning empty for null data is what lets qiMultiplier(CultivationData) call data
        // without a null check.
        if (data == null || data.isSoulState()) {
            return ItemStack.f_41583_;
        }
        for (int i = 0; i < 4; i++) {
            if (staff(data.getEquipmentSlot(i))) {
                return data.getEquipmentSlot(i);
            }
        }
        return staff(data.getNatalTreasure()) ? data.getNatalTreasure() : ItemStack.f_41583_;
    }

    public static ItemStack equipped(LivingEntity owner) {
        // Maid state is checked first, then the player capability, then up to four NPC treasure
        // slots unless the NPC is in soul state.
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) {
            return equipped(maid.data());
        }
        if (owner instanceof Player player) {
            return equipped(CultivationCapability.get(player).orElse(null));
        }
        if (owner instanceof WanderingCultivatorEntity npc && !npc.isNpcSoulState()) {
            for (int i = 0; i < 4; i++) {
                if (staff(npc.getCultivationTreasureSlot(i))) {
                    return npc.getCultivationTreasureSlot(i);
                }
            }
        }
        return ItemStack.f_41583_;
    }

    public static double qiMultiplier(CultivationData data) {
        // With a scale of 1 this is 2.5, the same as POOL_MULTIPLIER; the entity overload below
        // ignores the scale.
        return equipped(data).m_41619_()
                ? 1.0D : 1.0D + 1.5D * data.bonusCategoryScale(CultivationBonusCategory.MAX_QI);
    }

    public static double qiMultiplier(LivingEntity owner) {
        return equipped(owner).m_41619_() ? 1.0D : POOL_MULTIPLIER;
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        refresh(event.getEntity());
        MengPoStaffBlessing.tick(event.getEntity());
    }

    public static void refresh(LivingEntity owner) {
        // Returns at once when the level's f_46443_ flag is set.
        if (owner.m_9236_().f_46443_) {
            return;
        }
        boolean active = EquipmentOwnerRules.canUseOrdinaryEquipment(owner)
                && !equipped(owner).m_41619_();
        // The 1.5 is applied as MULTIPLY_TOTAL, so max health becomes 2.5 times its value at scale
        // 1; a player scale of 2 makes the amount 3.0.
        double healthBonus = active ? 0.50D + 1.0D : 0.0D;
        if (owner instanceof Player player) {
            healthBonus *= CultivationCapability.get(player)
                    .map(d -> d.bonusCategoryScale(CultivationBonusCategory.MAX_HEALTH)).orElse(1.0D);
        }
        AttributeInstance health = owner.m_21051_(Attributes.f_22276_);
        // The modifier is rebuilt only when its presence or amount differs from the target, so
        // steady ticks change nothing.
        if (health != null && (health.m_22111_(HEALTH) == null
                ? healthBonus != 0.0D : health.m_22111_(HEALTH).m_22218_() != healthBonus)) {
            // The health fraction is kept across the change: 10 of 20 becomes 25 when max rises to
            // 50.
            float ratio = owner.m_21223_() / Math.max(1.0F, owner.m_21233_());
            health.m_22120_(HEALTH);
            if (healthBonus > 0.0D) {
                AttributeModifier modifier = new AttributeModifier(HEALTH,
                        "mengpo_staff_health", healthBonus,
                        AttributeModifier.Operation.MULTIPLY_TOTAL);
                if (owner instanceof Player) {
                    health.m_22125_(modifier);
                } else {
                    health.m_22118_(modifier);
                }
            }
            owner.m_21153_(Math.min(owner.m_21233_(), owner.m_21233_() * ratio));
        }

        AttributeInstance damage = owner.m_21051_(Attributes.f_22281_);
        // The flat +120 attack applies only while the staff is active and the main-hand item is
        // not a staff; it is toggled only when its presence disagrees with that.
        boolean slotAttack = active && !staff(owner.m_21205_());
        if (damage != null && slotAttack != (damage.m_22111_(DAMAGE) != null)) {
            damage.m_22120_(DAMAGE);
            if (slotAttack) {
                damage.m_22118_(new AttributeModifier(DAMAGE,
                        "mengpo_staff_attack", ATTACK, AttributeModifier.Operation.ADDITION));
            }
        }
    }
}
