/*
 * Client request that either posts a new player task for a sect or cancels one, chosen by an
 * action code. The post and cancel factories fill the fields their action needs and put neutral
 * values in the rest, so one wire layout serves both. On the server, handle routes to
 * SectSavedData.postPlayerTask or cancelPlayerTask. It then passes the returned result message to
 * the player and sends that player a new sect screen snapshot.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

public class SectPlayerTaskPacket {
    /**
     * Only ACTION_CANCEL is tested in handle. Any other code, unknown ones included, is treated as
     * a post.
     */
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
        // Null strings become empty strings, so encode never has to write a null.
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
        // A post carries no task id. The item is sent as an id string and is only turned into an
        // Item on the server, by resolveItem.
        return new SectPlayerTaskPacket(ACTION_POST, sectId, "", requiredItemId, requiredCount,
                rewardSlot, rewardCount, durationDays);
    }

    public static SectPlayerTaskPacket cancel(String sectId, String taskId) {
        // A cancel needs only the sect and task ids. The rest are filler: reward slot -1 and all
        // counts zero.
        return new SectPlayerTaskPacket(ACTION_CANCEL, sectId, taskId, "", 0, -1, 0, 0);
    }

    public static void encode(SectPlayerTaskPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.action);
        // String limits are 256, 192 and 160 for sect id, task id and item id. decode reads them
        // with the same limits in the same order.
        buf.m_130072_(msg.sectId, 256);
        buf.m_130072_(msg.taskId, 192);
        buf.m_130072_(msg.requiredItemId, 160);
        buf.m_130130_(msg.requiredCount);
        buf.m_130130_(msg.rewardSlot);
        buf.m_130130_(msg.rewardCount);
        buf.m_130130_(msg.durationDays);
    }

    public static SectPlayerTaskPacket decode(FriendlyByteBuf buf) {
        return new SectPlayerTaskPacket(buf.m_130242_(), buf.m_130136_(256), buf.m_130136_(192),
                buf.m_130136_(160), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_());
    }

    public static void handle(SectPlayerTaskPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;
            SectSavedData data = SectSavedData.get(player.m_284548_());
            SectSavedData.TaskActionResult result;
            if (msg.action == ACTION_CANCEL) {
                result = data.cancelPlayerTask(player, msg.sectId, msg.taskId);
            } else {
                // Counts, reward slot and duration are forwarded unchecked to postPlayerTask.
                Item item = resolveItem(msg.requiredItemId);
                result = data.postPlayerTask(player, msg.sectId, item, msg.requiredCount,
                        msg.rewardSlot, msg.rewardCount, msg.durationDays);
            }
            player.m_5661_(result.message(), true);
            // The snapshot is sent whether the action succeeded or not, so the open sect screen is
            // refreshed either way.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new OpenSectScreenPacket(data.snapshot(player, null)));
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Turns an id string into an Item and never returns null. If the parse step yields null or the
     * registry lookup returns null, Items.f_41852_ is used instead.
     */
    private static Item resolveItem(String itemId) {
        ResourceLocation id = itemId == null ? null : ResourceLocation.m_135820_(itemId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item == null ? Items.f_41852_ : item;
    }
}
