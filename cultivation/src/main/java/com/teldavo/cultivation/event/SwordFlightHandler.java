package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sword flight: the cultivator rides a sword taken from a treasure slot (or, failing one, a
 * sword in the hand). While flying the sword is held by the flight and the rider may fly; the
 * flight costs Qi each second and ends when the Qi runs out. Ending it returns the sword to
 * where it came from.
 *
 * <p>The slot a sword came from is stored in one int: a plain inventory index (0..35), or a
 * treasure slot encoded as {@link #TREASURE_SLOT_BASE} + index.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class SwordFlightHandler {
    private SwordFlightHandler() {}

    public static final int TREASURE_SLOT_BASE = 1000;
    /** Qi the flight costs each second. */
    static final long QI_PER_SECOND = 2L;

    public static int encodeTreasureSlot(int treasureIndex) {
        return TREASURE_SLOT_BASE + treasureIndex;
    }

    /** The treasure slot index a stored origin names, or -1 when it names an inventory slot. */
    public static int decodeTreasureSlot(int stored) {
        int index = stored - TREASURE_SLOT_BASE;
        return stored >= TREASURE_SLOT_BASE && CultivationData.isTreasureSlotIndex(index) ? index : -1;
    }

    /** The first treasure slot holding a sword, or -1. */
    public static int firstFlightSwordTreasureIndex(CultivationData data) {
        if (data == null) return -1;
        for (int i = 0; CultivationData.isTreasureSlotIndex(i); i++) {
            if (data.getTreasureSlot(i).m_41720_() instanceof SwordItem) return i;
        }
        return -1;
    }

    public static boolean isActive(CultivationData data) {
        return data != null && data.isSwordFlightActive();
    }

    public static boolean hasFlightSword(Player player, CultivationData data) {
        return firstFlightSwordTreasureIndex(data) >= 0
                || player.m_21205_().m_41720_() instanceof SwordItem;
    }

    /** Starts flying on the first sword found; tells the player when there is none. */
    public static boolean start(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSwordFlightActive()) return false;
        int treasure = firstFlightSwordTreasureIndex(data);
        ItemStack sword;
        int origin;
        if (treasure >= 0) {
            sword = data.getTreasureSlot(treasure).m_41777_();
            data.setEquipmentSlot(treasure, ItemStack.f_41583_);
            origin = encodeTreasureSlot(treasure);
        } else if (player.m_21205_().m_41720_() instanceof SwordItem) {
            origin = player.m_150109_().f_35977_;
            sword = player.m_150109_().m_8020_(origin).m_41777_();
            player.m_150109_().m_6836_(origin, ItemStack.f_41583_);
        } else {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sword_flight.no_sword"), true);
            return false;
        }
        data.startSwordFlight(sword, origin);
        // The sword owner of the flight lease grants mayfly and forces flying.
        PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /** Ends a running flight quietly; true when one was running. */
    public static boolean stopIfActive(ServerPlayer player, CultivationData data) {
        return stopIfActive(player, data, false);
    }

    public static void stop(ServerPlayer player, CultivationData data) {
        stopIfActive(player, data, true);
    }

    /** Ends a running flight: the sword goes back, flying ends outside creative mode. */
    public static boolean stopIfActive(Player player, CultivationData data, boolean announce) {
        if (player == null || data == null || !data.isSwordFlightActive()) return false;
        ItemStack sword = data.getSwordFlightStack();
        int origin = data.getSwordFlightOriginalSlot();
        data.clearSwordFlight();
        int treasure = decodeTreasureSlot(origin);
        if (treasure >= 0 && data.getTreasureSlot(treasure).m_41619_()) {
            data.setEquipmentSlot(treasure, sword);
        } else if (origin >= 0 && origin < 36 && player.m_150109_().m_8020_(origin).m_41619_()) {
            player.m_150109_().m_6836_(origin, sword);
        } else if (player instanceof ServerPlayer serverPlayer) {
            com.teldavo.cultivation.inventory.PlayerItemReturn.deliverOrQueue(serverPlayer, sword);
        } else if (!sword.m_41619_() && !player.m_150109_().m_36054_(sword)) {
            player.m_36176_(sword, false);
        }
        // The lease lets go of the sword owner: flags go back to their baseline unless another
        // owner (void escape, passive flight) still holds them.
        if (player instanceof ServerPlayer serverPlayer) {
            PassiveSpellHandler.reconcilePassiveFlightNow(serverPlayer, data, false);
        }
        if (announce) player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sword_flight.stop"), true);
        CapabilityEvents.syncToClient(player);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) return;
        CultivationCapability.get(player).ifPresent(data -> {
            if (!data.isSwordFlightActive()) return;
            if (data.getCurrentQi() < QI_PER_SECOND) {
                stopIfActive(player, data, true);
                return;
            }
            data.setCurrentQi(data.getCurrentQi() - QI_PER_SECOND);
        });
    }
}
