/*
 * Defines a task-board message for posting or cancelling a player task in a sect, with a fixed
 * field layout for the network. post and cancel build instances in which the fields the other
 * action needs are set to neutral values. The constructor turns null strings into empty ones, so
 * encode always has a string to write. On the server, handle replies to the sender with a single
 * board message key, whatever the fields hold.
 */
package com.teldavo.cultivation.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class SectPlayerTaskPacket {
    public static final int ACTION_POST = 0;
    public static final int ACTION_CANCEL = 1;

    private final int action;
    private final String sectId;
    private final String taskId;
    private final String requiredItemId;
    private final int requiredCount;
    private final int rewardSlot;
    private final int rewardCount;
    private final int durationDays;

    public SectPlayerTaskPacket(int action, String sectId, String taskId, String requiredItemId,
                                int requiredCount, int rewardSlot, int rewardCount, int durationDays) {
        this.action = action;
        this.sectId = sectId == null ? "" : sectId;
        this.taskId = taskId == null ? "" : taskId;
        this.requiredItemId = requiredItemId == null ? "" : requiredItemId;
        this.requiredCount = requiredCount;
        this.rewardSlot = rewardSlot;
        this.rewardCount = rewardCount;
        this.durationDays = durationDays;
    }

    public static SectPlayerTaskPacket post(String sectId, String requiredItemId, int requiredCount,
                                            int rewardSlot, int rewardCount, int durationDays) {
        return new SectPlayerTaskPacket(ACTION_POST, sectId, "", requiredItemId, requiredCount, rewardSlot,
                rewardCount, durationDays);
    }

    public static SectPlayerTaskPacket cancel(String sectId, String taskId) {
        // A cancel carries only the sect and task ids. The counts and days are 0, and rewardSlot
        // is -1.
        return new SectPlayerTaskPacket(ACTION_CANCEL, sectId, taskId, "", 0, -1, 0, 0);
    }

    /**
     * Each string has a length limit (256 for sect, 192 for task, 160 for item) that decode
     * repeats. The action code goes first, and decode must read every field back in exactly this
     * order.
     */
    public static void encode(SectPlayerTaskPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.action);
        buf.m_130072_(msg.sectId, 256);
        buf.m_130072_(msg.taskId, 192);
        buf.m_130072_(msg.requiredItemId, 160);
        buf.m_130130_(msg.requiredCount);
        buf.m_130130_(msg.rewardSlot);
        buf.m_130130_(msg.rewardCount);
        buf.m_130130_(msg.durationDays);
    }

    public static SectPlayerTaskPacket decode(FriendlyByteBuf buf) {
        return new SectPlayerTaskPacket(
                buf.m_130242_(),
                buf.m_130136_(256),
                buf.m_130136_(192),
                buf.m_130136_(160),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_(),
                buf.m_130242_()
        );
    }

    public static void handle(SectPlayerTaskPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) {
                return;
            }

            // The reply is built from the translation key alone rather than from the packet's
            // fields, so every post or cancel sent through this packet gets the same answer.
            player.m_5661_(Component.m_237115_("sect.teldavo_cultivation.board.use_board"), true);
        });
        ctx.setPacketHandled(true);
    }

    private static Item resolveItem(String itemId) {
        ResourceLocation id = itemId == null ? null : ResourceLocation.m_135820_(itemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? Items.f_41852_ : item;
    }
}
