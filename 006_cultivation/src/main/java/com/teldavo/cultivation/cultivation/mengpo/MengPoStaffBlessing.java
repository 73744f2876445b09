/*
 * Keeps per-owner staff state in a compound under TAG: the next regeneration tick, a carried qi
 * remainder and the tick when revival is next allowed. MengPoStaffRules calls tick for each living
 * entity, and every 20 ticks it restores 1% of health and qi. tryPreventDeath revives an owner at
 * 10% once per cooldown. Both need the staff equipped, ordinary equipment allowed and supported to
 * hold. Qi goes to CultivationData when present, else to a WanderingCultivatorEntity, else
 * nowhere.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.WuCultivationHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Grounded regeneration and lethal-hit revival for the Meng Po staff. */
public final class MengPoStaffBlessing {

    private static final String TAG = "TeldavoStaffGroundBlessing";
    /**
     * 6000 ticks between revivals, measured on WuCultivationRules.serverTime.
     */
    public static final int REVIVE_COOLDOWN_TICKS = 6_000;

    private MengPoStaffBlessing() {
    }

    /**
     * Players keep the state inside a nested PlayerPersisted compound; other entities use their
     * persistent data directly.
     */
    private static CompoundTag root(LivingEntity owner) {
        return owner instanceof Player ? owner.getPersistentData().m_128469_("PlayerPersisted")
                : owner.getPersistentData();
    }

    private static void save(LivingEntity owner, CompoundTag state) {
        CompoundTag root = root(owner);
        root.m_128365_(TAG, state);
        if (owner instanceof Player) {
            owner.getPersistentData().m_128365_("PlayerPersisted", root);
        }
    }

    /**
     * The spectator and flag checks apply only to players; every owner must pass m_20159_,
     * m_21255_ and WuCultivationHandler.isGrounded.
     */
    private static boolean supported(LivingEntity owner) {
        return !owner.m_20159_() && !owner.m_21255_()
                && (!(owner instanceof Player player) || !player.m_5833_()
                        && !player.m_150110_().f_35935_)
                && WuCultivationHandler.isGrounded(owner);
    }

    public static long reviveReadyAt(LivingEntity owner) {
        return root(owner).m_128469_(TAG).m_128454_("ReviveReadyAt");
    }

    public static void tick(LivingEntity owner) {
        if (!(owner.m_9236_() instanceof ServerLevel)) {
            return;
        }
        CompoundTag state = root(owner).m_128469_(TAG);
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)
                || MengPoStaffRules.equipped(owner).m_41619_() || !supported(owner)) {
            // Leaving the supported state clears the schedule, so the next supported tick waits a
            // full 20 ticks again; nothing is saved when no schedule existed.
            if (state.m_128441_("RegenAt")) {
                state.m_128473_("RegenAt");
                state.m_128473_("QiRemainder");
                save(owner, state);
            }
            return;
        }

        long now = WuCultivationRules.serverTime(owner);
        // The first supported tick only schedules the first pulse and does not heal.
        if (!state.m_128441_("RegenAt")) {
            state.m_128356_("RegenAt", now + 20L);
            save(owner, state);
            return;
        }
        if (now < state.m_128454_("RegenAt")) {
            return;
        }
        state.m_128356_("RegenAt", now + 20L);

        // Restores 1% of max health and max qi; the qi remainder below 1% carries over between pulses.
        owner.m_5634_(owner.m_21233_() * 0.01F);
        long max = maxQi(owner);
        long current = currentQi(owner);
        // With max 250, the first pulse gives 2 and stores remainder 50; the second adds 50 to
        // reach 100, gives 3 and stores 0, for 5 qi over two pulses. floorMod keeps a stored value
        // in 0..99.
        long remainder = Math.floorMod(state.m_128454_("QiRemainder"), 100) + (max % 100L);
        long restore = (max / 100L) + (remainder / 100L);
        // At or above full qi the remainder resets, so no surplus builds up while nothing can be
        // restored.
        state.m_128356_("QiRemainder", current >= max ? 0L : remainder % 100L);
        // The gain is capped at max-current and never negative, so qi never rises above max
        // through this path.
        setQi(owner, current + Math.min(Math.max(0L, max - current), restore));
        save(owner, state);
        sync(owner);
    }

    /** Turns a lethal hit into a revival at 10% health and qi, once per cooldown. */
    public static boolean tryPreventDeath(LivingEntity owner, DamageSource source) {
        // Returning false lets the death proceed; every listed condition must pass before the
        // cooldown is checked.
        if (!(owner.m_9236_() instanceof ServerLevel level) || owner.m_213877_()
                || !LethalSaveDamageRules.canPrevent(source)
                || SoulStateHandler.isSoulRealmEntity(owner)
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(owner)
                || MengPoStaffRules.equipped(owner).m_41619_() || !supported(owner)) {
            return false;
        }
        long now = WuCultivationRules.serverTime(owner);
        if (now < reviveReadyAt(owner)) {
            return false;
        }

        CompoundTag state = root(owner).m_128469_(TAG);
        // A revival also resets the regeneration schedule and remainder, so the first pulse comes
        // 20 ticks later.
        state.m_128356_("ReviveReadyAt", now + REVIVE_COOLDOWN_TICKS);
        state.m_128356_("RegenAt", now + 20L);
        state.m_128356_("QiRemainder", 0L);
        save(owner, state);
        // Health becomes 10% of max but at least 1 and at most max: max 20 gives 2, max 5 gives 1.
        owner.m_21153_(Math.min(owner.m_21233_(), Math.max(1.0F, owner.m_21233_() * 0.10F)));
        // Qi becomes a tenth of max but at least 1 and at most max: max 5 gives 1, and max 0 gives
        // 0.
        setQi(owner, Math.min(maxQi(owner), Math.max(1L, maxQi(owner) / 10L)));
        level.m_7605_(owner, (byte) 35);
        if (owner instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.meng_po_staff.ground_revival"), true);
        }
        sync(owner);
        return true;
    }

    private static long maxQi(LivingEntity owner) {
        CultivationData data = WuCultivationRules.data(owner);
        return data != null ? data.getMaxQi()
                : (owner instanceof WanderingCultivatorEntity npc ? npc.getMaxQi() : 0L);
    }

    private static long currentQi(LivingEntity owner) {
        CultivationData data = WuCultivationRules.data(owner);
        return data != null ? data.getCurrentQi()
                : (owner instanceof WanderingCultivatorEntity npc ? npc.getCurrentQi() : 0L);
    }

    private static void setQi(LivingEntity owner, long amount) {
        CultivationData data = WuCultivationRules.data(owner);
        if (data != null) {
            data.setCurrentQi(amount);
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            // NPC qi is changed by the difference through addQi or deductQi, since only those are
            // used for it here.
            long current = npc.getCurrentQi();
            if (amount > current) {
                npc.addQi(amount - current);
            } else {
                npc.deductQi(current - amount);
            }
        }
    }

    private static void sync(LivingEntity owner) {
        if (owner instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
        } else if (MaidCultivationAccess.find(owner) != null) {
            MaidCultivationAccess.sync(owner);
        }
    }
}
