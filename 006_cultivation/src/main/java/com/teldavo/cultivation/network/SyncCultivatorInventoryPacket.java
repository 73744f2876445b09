/*
 * Carries a server snapshot of a wandering cultivator's inventory to the client, split into
 * chunks. The server builds one packet from the full inventory list made by toTag, and can attach
 * favorites, cherished gift views and a loot-preview flag. sendTo then installs a pump on the
 * player's open WanderingCultivatorMenu that sends one chunk per call, each a new packet carrying
 * its offset and a last flag. encode and decode pack everything except the container id and chunk
 * position into one compound envelope. On the client, handle passes each chunk to the matching
 * open menu and takes favorites, cherished gifts and custom spells only from the chunk at offset
 * zero.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 散修交易界面所面对的 NPC 背包的服务端到客户端快照。
 */
public class SyncCultivatorInventoryPacket {
    /**
     * Id of the menu the snapshot targets; the client drops the packet unless its open menu has
     * this id.
     */
    private final int containerId;
    private final ListTag inventoryTag;
    /**
     * Never null after construction, because a null argument is replaced by a fresh empty tag.
     */
    private final CompoundTag customSpellsTag;
    /** 为 true 时，客户端把库存标签当作妖兽掉落预览处理。 */
    private boolean lootPreview;

    /**
     * Null becomes an empty list; otherwise the views are copied, so later changes to the caller's
     * list are not seen. Returns this for chaining.
     */
    public SyncCultivatorInventoryPacket withCherished(List<WanderingCultivatorMenu.CherishedView> views) {
        this.cherished = views == null ? List.of() : List.copyOf(views);
        return this;
    }

    /**
     * Reads as an empty list while unset, so encode can iterate it; sendTo checks the raw field
     * for null instead, to decide whether to compute the views itself.
     */
    public List<WanderingCultivatorMenu.CherishedView> cherished() {
        return cherished == null ? List.of() : cherished;
    }

    /** 本块在完整库存列表中的起始索引；{@link #last} 表示是否为最后一块。 */
    private int offset;
    /**
     * Defaults to true, so a packet that never gets a chunk position reads as a single final
     * chunk.
     */
    private boolean last = true;
    private List<Item> favorites = List.of();
    /**
     * Left null until set; null tells sendTo to compute the views from the open menu's cultivator.
     */
    private List<WanderingCultivatorMenu.CherishedView> cherished;

    /**
     * Copies the items for chaining; the argument must not be null.
     */
    public SyncCultivatorInventoryPacket withFavorites(List<Item> items) {
        this.favorites = List.copyOf(items);
        return this;
    }

    public SyncCultivatorInventoryPacket(int containerId, ListTag inventoryTag) {
        this(containerId, inventoryTag, new CompoundTag());
    }

    public SyncCultivatorInventoryPacket(int containerId, ListTag inventoryTag, CompoundTag customSpellsTag) {
        this.containerId = containerId;
        this.inventoryTag = inventoryTag;
        this.customSpellsTag = customSpellsTag == null ? new CompoundTag() : customSpellsTag.m_6426_();
    }

    /** 把容器的每个槽位序列化为一个复合标签，空槽位为空标签。 */
    public static ListTag toTag(SimpleContainer inv) {
        ListTag list = new ListTag();
        // One tag per slot in slot order, so list index equals slot index, which the chunk offsets
        // rely on.
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack st = inv.m_8020_(i);
            CompoundTag t = new CompoundTag();
            // Empty stacks are not written, so their empty compound serves as a placeholder that
            // keeps the indices aligned.
            if (!st.m_41619_()) st.m_41739_(t);
            list.add(t);
        }
        return list;
    }

    public static void encode(SyncCultivatorInventoryPacket msg, FriendlyByteBuf buf) {
        // The header order of containerId, offset and last must match the reads in decode.
        buf.m_130130_(msg.containerId);
        buf.m_130130_(msg.offset);
        buf.writeBoolean(msg.last);
        // All other fields go into one compound, so decode can fall back to defaults for missing
        // keys.
        CompoundTag envelope = new CompoundTag();
        envelope.m_128365_("Inv", msg.inventoryTag);
        envelope.m_128379_("LootPreview", msg.lootPreview);
        envelope.m_128365_("CustomSpells", msg.customSpellsTag);
        ListTag favList = new ListTag();
        for (Item it : msg.favorites) {
            net.minecraft.resources.ResourceLocation id =
                    net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(it);
            // Favorites travel as registry id strings and are resolved back through the item
            // registry in decode.
            favList.add(net.minecraft.nbt.StringTag.m_129297_(id.toString()));
        }
        envelope.m_128365_("Favorites", favList);
        ListTag cherishedList = new ListTag();
        for (WanderingCultivatorMenu.CherishedView view : msg.cherished()) {
            net.minecraft.resources.ResourceLocation id =
                    net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(view.item());
            // Items without a registry key are skipped, and at most 10 entries are written; decode
            // applies the same cap.
            if (id != null && cherishedList.size() < 10) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("Id", id.toString());
                t.m_128405_("Gain", view.gain());
                // The verdict is sent as its ordinal and turned back with Verdict.byOrdinal on the
                // client.
                t.m_128405_("Verdict", view.verdict().ordinal());
                t.m_128356_("ReadyAt", view.readyAt());
                cherishedList.add(t);
            }
        }
        envelope.m_128365_("Cherished", cherishedList);
        buf.m_130079_(envelope);
    }

    public static SyncCultivatorInventoryPacket decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        int offset = buf.m_130242_();
        boolean last = buf.readBoolean();
        // A null envelope leaves every value derived from it at its empty default.
        CompoundTag envelope = buf.m_130260_();
        ListTag invTag = envelope != null
                ? envelope.m_128437_("Inv", 10)
                : new ListTag();
        CompoundTag customSpells = envelope != null && envelope.m_128425_("CustomSpells", 10)
                ? envelope.m_128469_("CustomSpells")
                : new CompoundTag();
        java.util.List<net.minecraft.world.item.Item> favorites = new java.util.ArrayList<>();
        if (envelope != null) {
            // Ids that do not resolve to an item are dropped, and at most 64 favorites are kept.
            ListTag favList = envelope.m_128437_("Favorites", 8);
            for (net.minecraft.nbt.Tag raw : favList) {
                net.minecraft.resources.ResourceLocation id =
                        net.minecraft.resources.ResourceLocation.m_135820_(raw.m_7916_());
                net.minecraft.world.item.Item it = id == null ? null
                        : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
                if (it != null && favorites.size() < 64) favorites.add(it);
            }
        }
        java.util.List<WanderingCultivatorMenu.CherishedView> cherished = new java.util.ArrayList<>();
        if (envelope != null) {
            for (net.minecraft.nbt.Tag raw : envelope.m_128437_("Cherished", 10)) {
                CompoundTag t = (CompoundTag) raw;
                net.minecraft.resources.ResourceLocation id =
                        net.minecraft.resources.ResourceLocation.m_135820_(t.m_128461_("Id"));
                net.minecraft.world.item.Item item = id == null ? null
                        : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
                // Entries are skipped when the id does not resolve or resolves to Items.f_41852_,
                // and at most 10 are kept; Gain is clamped to 0..100, so a stored 150 becomes 100
                // and -5 becomes 0.
                if (item == null || item == net.minecraft.world.item.Items.f_41852_
                        || cherished.size() >= 10) continue;
                cherished.add(new WanderingCultivatorMenu.CherishedView(item,
                        Math.max(0, Math.min(100, t.m_128451_("Gain"))),
                        com.teldavo.cultivation.cultivation.companion.CompanionIntimacy.Verdict.byOrdinal(t.m_128451_("Verdict")),
                        t.m_128454_("ReadyAt")));
            }
        }
        SyncCultivatorInventoryPacket packet = new SyncCultivatorInventoryPacket(
                containerId, invTag, customSpells).withFavorites(favorites).withCherished(cherished);
        // Offset and last are not constructor parameters, so they are set after the packet is
        // built.
        packet.offset = offset;
        packet.last = last;
        // The flag is only ever set here, since a new packet starts with it false.
        if (envelope != null && envelope.m_128471_("LootPreview")) packet.asLootPreview();
        return packet;
    }

    /** 标记为掉落预览。 */
    public SyncCultivatorInventoryPacket asLootPreview() {
        this.lootPreview = true;
        return this;
    }

    /**
     * 把库存分块发送给玩家：每块最多 128 个物品、约 64 KiB。
     * 菜单的同步泵每次调用发送一块，在最后一块之前返回 true。
     */
    public void sendTo(ServerPlayer player) {
        // Requires the player's open menu to be a WanderingCultivatorMenu; otherwise nothing is
        // sent and no pump is installed.
        if (!(player.f_36096_ instanceof WanderingCultivatorMenu m)) {
            return;
        }
        // Views set earlier with withCherished are kept; only when they are unset are they
        // computed from the menu's cultivator, or left empty if it has none.
        if (cherished == null) {
            cherished = m.getCultivator() == null ? List.of()
                    : WanderingCultivatorMenu.cherishedViews(player, m.getCultivator().asEntity());
        }
        // A one-element array holds the cursor into inventoryTag so the pump lambda can advance it
        // across calls.
        int[] next = {0};
        m.setInventorySyncPump(() -> {
            int start = next[0];
            ListTag half = new ListTag();
            int bytes = 0;
            // Example: 300 small tags give chunks starting at 0, 128 and 256, and the third is
            // last. With 30000-byte tags only two fit in a chunk, because a third would raise the
            // total to 90000, over 65536.
            while (next[0] < inventoryTag.size() && half.size() < 128) {
                CompoundTag tag = inventoryTag.m_128728_(next[0]);
                // 单个物品 NBT 过大时，换成只保留物品、数量、名称和损坏值的显示副本；
                // 仍过大则再去掉自定义名称。
                if (tag.m_263179_() > 32768) {
                    ItemStack st = ItemStack.m_41712_(tag);
                    ItemStack shown = new ItemStack(st.m_41720_(), st.m_41613_());
                    shown.m_41714_(st.m_41786_());
                    shown.m_41721_(st.m_41773_());
                    tag = shown.m_41739_(new CompoundTag());
                    if (tag.m_263179_() > 32768) {
                        shown.m_41787_();
                        tag = shown.m_41739_(new CompoundTag());
                    }
                }
                int cost = tag.m_263179_();
                // 每块至少放入一个物品，之后按字节预算截断。
                if (!half.isEmpty() && bytes + cost > 65536) break;
                half.add(tag);
                bytes += cost;
                next[0]++;
            }
            SyncCultivatorInventoryPacket chunk =
                    new SyncCultivatorInventoryPacket(containerId, half, start == 0 ? customSpellsTag : new CompoundTag());
            chunk.offset = start;
            // An empty inventory still yields one chunk, with no items and last set, so the client
            // still gets the first-chunk data.
            chunk.last = next[0] >= inventoryTag.size();
            // 每块都带上收藏与珍视列表，客户端只在首块时读取。
            chunk.favorites = favorites;
            chunk.lootPreview = lootPreview;
            chunk.cherished = cherished;
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), chunk);
            return !chunk.last;
        });
    }

    /**
     * 在客户端把库存块交给当前打开的同 ID 散修菜单；首块同时更新收藏物品、珍视礼物和自定义法术。
     */
    public static void handle(SyncCultivatorInventoryPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            LocalPlayer lp = Minecraft.m_91087_().f_91074_;
            if (lp == null) {
                return;
            }
            // The id check drops chunks meant for a menu that has since been closed or replaced.
            if (lp.f_36096_.f_38840_ != msg.containerId) return;
            if (!(lp.f_36096_ instanceof WanderingCultivatorMenu m)) return;
            // A loot preview replaces the beast loot tag in one step and skips both chunk assembly
            // and the first-chunk extras.
            if (msg.lootPreview) {
                m.setBeastLootTag(msg.inventoryTag);
                return;
            }
            m.acceptInventoryChunk(msg.offset, msg.last, msg.inventoryTag);
            if (msg.offset == 0) {
                m.setFavoriteItems(msg.favorites);
                m.setCherishedGifts(msg.cherished());
                m.setNpcCustomSpellsTag(msg.customSpellsTag);
            }
        });
        ctx.setPacketHandled(true);
    }
}
