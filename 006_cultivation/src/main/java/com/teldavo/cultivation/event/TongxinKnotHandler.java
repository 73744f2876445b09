/*
 * Saves an eligible wearer from a killing hit by cutting the damage so one health is left and
 * dealing the rest to a single partner who wears the matching knot of the opposite kind. transfer
 * drives this. It uses knots and eligible to filter both the owner and every candidate it finds by
 * scanning all server levels.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.equipment.EquipmentLoadoutView;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.equipment.TongxinKnotItem;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/** 同心结：致命伤害时保留主体生命，将溢出伤害交给唯一的同生/同死配对佩戴者。 */
public final class TongxinKnotHandler {
    /**
     * True only around the partner damage call, so the partner's hit cannot start another
     * transfer. remove() resets it even if that call throws.
     */
    private static final ThreadLocal<Boolean> TRANSFERRING = ThreadLocal.withInitial(() -> false);
    private TongxinKnotHandler() {}

    /**
     * Only accessory slots 0 to 7 count, and only stacks that carry a pair UUID. Owners barred
     * from ordinary equipment get an empty list.
     */
    private static List<ItemStack> knots(LivingEntity living) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(living)) return List.of();
        return EquipmentLoadoutView.allFormalSources(living).stream()
                .filter(source -> source.kind()
                        == EquipmentLoadoutView.SourceKind.ACCESSORY
                        && source.slotIndex() < 8)
                .map(EquipmentLoadoutView.FormalSource::stack)
                .filter(stack -> TongxinKnotItem.pair(stack) != null).toList();
    }

    private static boolean eligible(LivingEntity living) {
        if (living.m_213877_()
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(living)) return false;
        // A player counts only when the player list maps its UUID to this very object, which skips
        // stale instances.
        if (living instanceof ServerPlayer player) return !player.m_5833_()
                && !player.m_7500_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player;
        // Non-players qualify only as wandering cultivators or entities recognised by the maid
        // layer, and only when the block-position check passes.
        return (living instanceof WanderingCultivatorEntity
                || MaidCultivationAccess.find(living) != null)
                && living.m_9236_().m_46805_(living.m_20183_());
    }

    /** Returns true when the overflow of a lethal hit was passed on to the knot's unique partner. */
    public static boolean transfer(LivingDamageEvent event) {
        LivingEntity owner = event.getEntity();
        float healthBefore = owner.m_21223_(), amount = event.getAmount();
        // Health 10 with an amount of 10 or 25 qualifies. A smaller hit needs no save, and health
        // at or below zero is skipped.
        boolean vanishingOverkill = !(amount < healthBefore) && !(healthBefore <= 0.0F);
        if (TRANSFERRING.get()
                || !(owner.m_9236_() instanceof ServerLevel level)
                || !eligible(owner)
                || !Float.isFinite(amount)
                || !vanishingOverkill
                || !LethalSaveDamageRules.canUseTribulationProtection(event.getSource())) return false;
        for (ItemStack ownKnot : knots(owner)) {
            UUID pair = TongxinKnotItem.pair(ownKnot);
            boolean LIFE = ((TongxinKnotItem) ownKnot.m_41720_()).life;
            LivingEntity partner = null;
            int own = 0, other = 0;
            // The owner is scanned too, so its own knot makes own equal 1.
            for (ServerLevel world : level.m_7654_().m_129785_()) {
                for (Entity entity : world.m_8583_()) {
                    if (!(entity instanceof LivingEntity living)
                            || !eligible(living)) continue;
                    for (ItemStack candidate : knots(living))
                        if (pair.equals(TongxinKnotItem.pair(candidate)))
                            if (((TongxinKnotItem) candidate.m_41720_()).life == LIFE)
                                own++;
                            else {
                                other++;
                                partner = living;
                            }
                }
            }
            // Exactly one knot of each kind must exist, so a duplicate on either side blocks the
            // transfer.
            if (own != 1 || other != 1 || partner == null || partner == owner) continue;
            // Health 10 and amount 25 give retained 9 and overflow 16. With health 0.5, retained
            // is 0, so the event is canceled and the partner takes the whole amount.
            float retained = Math.max(0.0F, healthBefore - 1.0F),
                    overflow = amount - retained;
            event.setAmount(retained);
            if (retained == 0.0F) event.setCanceled(true);
            DamageSource original = event.getSource(),
                    remote = new DamageSource(original.m_269150_());
            copyOrigin(original, remote);
            if (original.m_7639_() instanceof LivingEntity le) partner.m_6703_(le);
            if (original.m_7639_() instanceof Player player) partner.m_6598_(player);
            // 转移期间的伤害不会再次触发同心结转移。
            TRANSFERRING.set(true);
            try {
                partner.m_6469_(remote, overflow);
            } finally {
                TRANSFERRING.remove();
            }
            return true;
        }
        return false;
    }

    private static void copyOrigin(DamageSource source, DamageSource replacement) {
        SpellDamageSourceHelper.copyClassification(source, replacement);
    }
}
