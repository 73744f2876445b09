/*
 * Handles a client request to deposit the held stack into a sect warehouse, withdraw one warehouse
 * slot, or sort the warehouse. On the server's main thread, the sender's action code is mapped to
 * the matching SectSavedData operation, and the result becomes a translated message shown to the
 * player. The player is then sent a fresh OpenSectScreenPacket built from data.snapshot, so the
 * open screen shows the warehouse after the change.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SectWarehouseActionPacket {
    /**
     * Action codes travel as plain integers, and both handle and messageFor switch on them, so a
     * new action needs a case in each.
     */
    public static final int ACTION_DEPOSIT_HELD = 0;
    public static final int ACTION_WITHDRAW_SLOT = 1;
    public static final int ACTION_SORT = 2;

    private final String sectId;
    private final int action;
    private final int slotIndex;

    public SectWarehouseActionPacket(String sectId, int action, int slotIndex) {
        // A null sect id becomes an empty string, so encode always has a string to write.
        this.sectId = sectId == null ? "" : sectId;
        this.action = action;
        this.slotIndex = slotIndex;
    }

    public static void encode(SectWarehouseActionPacket msg, FriendlyByteBuf buf) {
        buf.m_130072_(msg.sectId, 256);
        buf.m_130130_(msg.action);
        buf.m_130130_(msg.slotIndex);
    }

    public static SectWarehouseActionPacket decode(FriendlyByteBuf buf) {
        // Reads the fields in the order encode writes them: sect id, action, slot index, with the
        // same 256 bound on the string.
        return new SectWarehouseActionPacket(buf.m_130136_(256), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SectWarehouseActionPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }
            SectSavedData data = SectSavedData.get(player.m_284548_());
            // An unknown action code yields INVALID instead of throwing, so a bad code still
            // produces a message and a screen refresh.
            SectSavedData.WarehouseActionResult result = switch (msg.action) {
                case ACTION_DEPOSIT_HELD -> data.depositHeldStackToWarehouse(player, msg.sectId);
                case ACTION_WITHDRAW_SLOT -> data.withdrawWarehouseStack(player, msg.sectId, msg.slotIndex);
                case ACTION_SORT -> data.sortWarehouse(player, msg.sectId);
                default -> SectSavedData.WarehouseActionResult.INVALID;
            };
            player.m_5661_(messageFor(msg.action, result), true);
            // The snapshot is resent for every outcome, including failures and INVALID.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new OpenSectScreenPacket(data.snapshot(player, null)));
        });
        ctx.setPacketHandled(true);
    }

    private static Component messageFor(int action, SectSavedData.WarehouseActionResult result) {
        String suffix;
        if (result == SectSavedData.WarehouseActionResult.SUCCESS) {
            suffix = switch (action) {
                case ACTION_DEPOSIT_HELD -> "deposit.success";
                case ACTION_WITHDRAW_SLOT -> "withdraw.success";
                case ACTION_SORT -> "sort.success";
                default -> "invalid";
            };
        } else {
            // For failures the key depends on the result and, for EMPTY and FULL, also on the
            // action: FULL after ACTION_WITHDRAW_SLOT gives warehouse.withdraw.full, while FULL
            // after a deposit or sort gives warehouse.deposit.full.
            suffix = switch (result) {
                case FORBIDDEN -> "forbidden";
                case EMPTY -> action == ACTION_DEPOSIT_HELD ? "deposit.empty" : "withdraw.empty";
                case INSUFFICIENT -> "withdraw.insufficient";
                case FULL -> action == ACTION_WITHDRAW_SLOT ? "withdraw.full" : "deposit.full";
                case INVALID -> "invalid";
                default -> "invalid";
            };
        }
        return Component.m_237115_("message.teldavo_cultivation.sect.warehouse." + suffix);
    }
}
