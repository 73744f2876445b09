/*
 * Streams a cultivator's trade offers to the client in bounded batches, each paired with per-offer
 * fingerprints. sendTo snapshots the offers into a list and installs a pump on the menu. Each pump
 * call builds one batch with displayBatch, which shrinks oversized item tags through displayOffer,
 * and sends it with its start offset and a last flag. decode rejects malformed batches before
 * handle passes the offers and fingerprints to the matching open menu's acceptOffersChunk.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 散修交易界面的 NPC 交易报价的服务端到客户端显示快照。
 */
public final class SyncCultivatorOffersPacket {
    /**
     * Budget for the offer tags plus 8 per offer for its fingerprint; decode allows 1024 over this
     * for the surrounding compound.
     */
    private static final int MAX_BATCH_BYTES = 64 * 1024;
    private static final int MAX_BATCH_OFFERS = 64;
    private final int containerId;
    /** 本批在完整报价列表中的起始索引。 */
    private final int offset;
    private final boolean last;
    private final CompoundTag data;

    public SyncCultivatorOffersPacket(int containerId, int offset, boolean last, CompoundTag data) {
        this.containerId = containerId;
        this.offset = offset;
        this.last = last;
        this.data = data;
    }

    /**
     * 分批发送完整报价列表：每批最多 64 个报价、约 64 KiB。
     * 由菜单的同步泵逐批发送，玩家离开该菜单即停止。
     */
    public static void sendTo(ServerPlayer player, WanderingCultivatorMenu menu, MerchantOffers offers) {
        // Copied once, so every batch indexes the same list even if offers changes later.
        List<MerchantOffer> all = new ArrayList<>(offers);
        int[] next = {0};
        menu.setOffersSyncPump(() -> {
            if (player.f_36096_ != menu) return false; // 玩家已关闭该菜单
            int offset = next[0];
            CompoundTag root = displayBatch(all, offset);
            // Advances by the number of offers actually packed, which the byte budget can make
            // smaller than 64.
            next[0] += root.m_128437_("Recipes", 10).size();
            // With no offers, the first batch is empty and already last, which decode accepts only
            // because last is set.
            boolean last = next[0] >= all.size();
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new SyncCultivatorOffersPacket(menu.f_38840_, offset, last, root));
            return !last;
        });
    }

    /** 从 offset 起组装一批显示用报价，并为每个报价记录指纹。 */
    private static CompoundTag displayBatch(List<MerchantOffer> offers, int offset) {
        ListTag half = new ListTag();
        // Sized for the largest batch and then trimmed to the packed count, so Fingerprints always
        // matches Recipes in length, as decode requires.
        long[] fps = new long[MAX_BATCH_OFFERS];
        int bytes = 0;
        for (int i = offset; i < offers.size() && half.size() < MAX_BATCH_OFFERS; i++) {
            MerchantOffer offer = offers.get(i);
            CompoundTag tag = displayOffer(offer);
            int cost = tag.m_263179_() + 8;
            // The first offer is always taken even when it exceeds the budget, so each batch
            // advances at least one. Example: offers costing 20000 each fit three (60000), and a
            // fourth would exceed 65536.
            if (!half.isEmpty() && bytes + cost > MAX_BATCH_BYTES) break;
            fps[half.size()] = com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy
                    .offerFingerprint(offer);
            half.add(tag);
            bytes += cost;
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Recipes", half);
        root.m_128388_("Fingerprints", java.util.Arrays.copyOf(fps, half.size()));
        return root;
    }

    /** 复制报价 NBT；超过 8192 字节的物品换成只含物品、数量、名称和损坏值的显示副本。 */
    private static CompoundTag displayOffer(MerchantOffer offer) {
        CompoundTag tag = offer.m_45384_();
        for (String key : new String[]{"buy", "buyB", "sell"}) {
            CompoundTag item = tag.m_128469_(key);
            // An absent key such as buyB reads as a small tag and is left as it is.
            if (item.m_263179_() <= 8192) continue;
            ItemStack st = ItemStack.m_41712_(item);
            ItemStack shown = new ItemStack(st.m_41720_(), st.m_41613_());
            shown.m_41714_(st.m_41786_());
            shown.m_41721_(st.m_41773_());
            CompoundTag reduced = shown.m_41739_(new CompoundTag());
            // 仍过大时再去掉自定义名称。
            if (reduced.m_263179_() > 8192) {
                shown.m_41787_();
                reduced = shown.m_41739_(new CompoundTag());
            }
            tag.m_128365_(key, reduced);
        }
        return tag;
    }

    public static void encode(SyncCultivatorOffersPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        buf.m_130130_(msg.offset);
        buf.writeBoolean(msg.last);
        buf.m_130079_(msg.data);
    }

    public static SyncCultivatorOffersPacket decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        int offset = buf.m_130242_();
        boolean last = buf.readBoolean();
        CompoundTag data = buf.m_130260_();
        // First, structural checks: a non-negative offset and Recipes and Fingerprints present
        // with the expected tag types; a failure throws DecoderException.
        boolean valid = offset >= 0 && data != null
                && data.m_128425_("Recipes", 9)
                && data.m_128425_("Fingerprints", 12);
        if (!valid) {
            throw new DecoderException("Invalid cultivator offer snapshot");
        }
        ListTag recipes = data.m_128437_("Recipes", 10);
        // The two reads of Recipes must agree in size, there can be at most 64 offers with one
        // fingerprint each, the total size must stay within budget plus 1024, and only a last
        // batch may be empty.
        valid = ((ListTag) data.m_128423_("Recipes")).size() == recipes.size()
                && recipes.size() <= MAX_BATCH_OFFERS
                && data.m_128467_("Fingerprints").length == recipes.size()
                && data.m_263179_() <= MAX_BATCH_BYTES + 1024
                && (last || !recipes.isEmpty());
        if (!valid) {
            throw new DecoderException("Invalid cultivator offer fingerprint batch");
        }
        return new SyncCultivatorOffersPacket(containerId, offset, last, data);
    }

    /**
     * 在客户端把报价批次交给当前打开的同 ID 散修菜单。
     * 容器 ID 检查避免把其他会话的快照套到新打开的菜单上。
     */
    public static void handle(SyncCultivatorOffersPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            LocalPlayer lp = Minecraft.m_91087_().f_91074_;
            if (lp == null || lp.f_36096_.f_38840_ != msg.containerId) {
                return;
            }
            // The fingerprints are handed over alongside the offers, index for index.
            if (lp.f_36096_ instanceof WanderingCultivatorMenu m && msg.data != null) {
                m.acceptOffersChunk(msg.offset, msg.last, new MerchantOffers(msg.data),
                        msg.data.m_128467_("Fingerprints"));
            }
        });
        ctx.setPacketHandled(true);
    }
}
