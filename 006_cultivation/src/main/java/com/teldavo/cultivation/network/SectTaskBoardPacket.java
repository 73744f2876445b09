/*
 * Handles the player actions on the sect task board: refresh, accept, deliver, abandon, cancel and
 * post. handle first checks the nonce against the player's board session in SectSavedData, and
 * only a matching nonce lets the action run. The action code then picks the SectSavedData method,
 * and that method's result message is shown to the player. On every path past the sender check the
 * board is sent again, so the client's view is rebuilt.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public record SectTaskBoardPacket(UUID nonce, int action, String task, String item, int count,
                                  int slot, int reward, int days) {
    /**
     * REFRESH has no case in the switch, so, like an unknown code, it yields no result message and
     * only resends the board.
     */
    public static final int REFRESH = 0, ACCEPT = 1, DELIVER = 2, ABANDON = 3, CANCEL = 4, POST = 5;

    public static void encode(SectTaskBoardPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.nonce);
        buffer.m_130130_(message.action);
        buffer.m_130072_(message.task, 192);
        buffer.m_130072_(message.item, 160);
        buffer.m_130130_(message.count);
        buffer.m_130130_(message.slot);
        buffer.m_130130_(message.reward);
        buffer.m_130130_(message.days);
    }

    public static SectTaskBoardPacket decode(FriendlyByteBuf buffer) {
        return new SectTaskBoardPacket(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130136_(192),
                buffer.m_130136_(160), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(SectTaskBoardPacket message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            SectSavedData data = SectSavedData.get(player.m_284548_());
            // A nonce that no longer matches the board session means the client view is stale
            if (!data.taskBoards.consume(player, message.nonce)) {
                player.m_5661_(Component.m_237115_("sect.teldavo_cultivation.board.stale"), true);
                // On a stale nonce the board is resent at once so the client gets a fresh view,
                // and no action runs.
                data.taskBoards.send(player);
                return;
            }

            SectSavedData.TaskActionResult result;
            String sect = data.taskBoards.sessionSect(player);
            // The item is resolved before the switch, and a null key falls back to Items.f_41852_.
            // POST applies the same fallback if the registry lookup returns null.
            ResourceLocation key = ResourceLocation.m_135820_(message.item);
            Item item = key == null ? Items.f_41852_ : ForgeRegistries.ITEMS.getValue(key);
            result = switch (message.action) {
                // ACCEPT and DELIVER pass null for the sect, while CANCEL and POST use the sect
                // taken from the board session.
                case ACCEPT -> data.acceptTask(player, null, message.task);
                case DELIVER -> data.turnInTask(player, null, message.task);
                case ABANDON -> data.abandonBoardTask(player, message.task);
                case CANCEL -> data.cancelPlayerTask(player, sect, message.task);
                case POST -> data.postPlayerTask(player, sect, item == null ? Items.f_41852_ : item, message.count,
                        message.slot, message.reward, message.days);
                default -> null;
            };

            if (result != null) player.m_5661_(result.message(), true);
            data.taskBoards.send(player);
        });
        context.setPacketHandled(true);
    }
}
