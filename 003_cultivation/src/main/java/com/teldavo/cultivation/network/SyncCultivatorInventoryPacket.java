/*
 * Carries a menu's container id, a list of per-slot item tags, a custom-spells compound and a
 * favorites list from the server to the client, then pushes them into the open
 * wandering-cultivator menu if its id still matches. The server builds the list with toTag, can
 * chain withFavorites and asLootPreview, and the channel calls encode; on the client, decode runs
 * and then handle. encode nests everything in one wrapper compound under the keys Inv,
 * LootPreview, CustomSpells and Favorites, and decode falls back to empty values for any part that
 * is absent. In loot-preview mode the list fills the beast loot row, and favorites and spells are
 * not applied.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sent from server to client to sync the wandering cultivator's inventory tag
 * into the currently open Container menu.
 */
public class SyncCultivatorInventoryPacket {
    /**
     * Compared with the client's open menu id in handle, so a packet meant for a menu that has
     * since closed or been replaced is ignored.
     */
    private final int containerId;
    private final ListTag inventoryTag;
    /**
     * Never null after construction, so encode can always write it under CustomSpells.
     */
    private final CompoundTag customSpellsTag;
    /** true when the tag carries loot for the menu's beast loot row. */
    private boolean lootPreview;

    /**
     * Defaults to an empty immutable list, so encode has something to iterate when withFavorites
     * is never called.
     */
    private List<Item> favorites = List.of();

    /**
     * Stores an unmodifiable copy, so later changes to the caller's list do not reach the packet;
     * a null list or a null element makes List.copyOf throw. Returns this for chaining, as decode
     * does.
     */
    public SyncCultivatorInventoryPacket withFavorites(List<Item> favorites) {
        this.favorites = List.copyOf(favorites);
        return this;
    }

    /**
     * One-way switch: nothing turns loot mode back off, and this flag is the only field that can
     * change after construction.
     */
    public SyncCultivatorInventoryPacket asLootPreview() {
        this.lootPreview = true;
        return this;
    }

    /**
     * Used when there are no custom spells; an empty compound is sent in their place.
     */
    public SyncCultivatorInventoryPacket(int containerId, ListTag inventoryTag) {
        this(containerId, inventoryTag, new CompoundTag());
    }

    public SyncCultivatorInventoryPacket(int containerId, ListTag inventoryTag, CompoundTag customSpellsTag) {
        this.containerId = containerId;
        this.inventoryTag = inventoryTag;
        this.customSpellsTag = customSpellsTag == null ? new CompoundTag() : customSpellsTag.m_6426_();
    }

    /**
     * Writes one compound per index, in index order, and leaves the compound empty for an empty
     * stack, so list positions stay aligned with slot indices even when some slots hold nothing.
     */
    public static ListTag toTag(SimpleContainer inv) {
        ListTag tag = new ListTag();
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            CompoundTag item = new CompoundTag();
            if (!stack.m_41619_()) stack.m_41739_(item);
            tag.add(item);
        }
        return tag;
    }

    /**
     * The container id goes first and the wrapper second; decode must read them in the same order.
     */
    public static void encode(SyncCultivatorInventoryPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.containerId);
        CompoundTag wrapper = new CompoundTag();
        wrapper.m_128365_("Inv", msg.inventoryTag);
        wrapper.m_128379_("LootPreview", msg.lootPreview);
        wrapper.m_128365_("CustomSpells", msg.customSpellsTag);
        ListTag favTag = new ListTag();
        // Each favorite is written as its registry key string, so the client can resolve it back
        // through the item registry.
        for (Item item : msg.favorites) {
            favTag.add(StringTag.m_129297_(ForgeRegistries.ITEMS
                    .getKey(item).toString()));
        }
        wrapper.m_128365_("Favorites", favTag);
        buf.m_130079_(wrapper);
    }

    /**
     * If the wrapper is null, the list, spells and favorites all default to empty and loot mode
     * stays off.
     */
    public static SyncCultivatorInventoryPacket decode(FriendlyByteBuf buf) {
        int containerId = buf.m_130242_();
        CompoundTag wrapper = buf.m_130260_();
        ListTag tag = wrapper != null ? wrapper.m_128437_("Inv", 10) : new ListTag();
        CompoundTag customSpellsTag = wrapper != null && wrapper.m_128425_("CustomSpells", 10)
                ? wrapper.m_128469_("CustomSpells")
                : new CompoundTag();
        List<Item> fav = new ArrayList<>();
        if (wrapper != null) {
            // An unparsable key or an unknown item is skipped, and once 64 items are accepted the
            // rest are dropped; for example, 70 valid names yield 64 favorites.
            for (Tag t : wrapper.m_128437_("Favorites", 8)) {
                ResourceLocation rl =
                        ResourceLocation.m_135820_(t.m_7916_());
                Item item = rl == null ? null
                        : ForgeRegistries.ITEMS.getValue(rl);
                if (item != null && fav.size() < 64) fav.add(item);
            }
        }
        SyncCultivatorInventoryPacket packet =
                new SyncCultivatorInventoryPacket(containerId, tag, customSpellsTag).withFavorites(fav);
        // The flag is applied after construction because no constructor takes it.
        if (wrapper != null && wrapper.m_128471_("LootPreview")) packet.asLootPreview();
        return packet;
    }

    public static void handle(SyncCultivatorInventoryPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The work is queued rather than run inline, and the packet is marked handled right after
        // it is queued, before the work runs.
        ctx.enqueueWork(() -> {
            var player = Minecraft.m_91087_().f_91074_;
            if (player == null) return;
            // Skips the update when the ids differ, for example when the player closed the screen
            // after the server sent the packet.
            if (player.f_36096_.f_38840_ == msg.containerId) {
                if (player.f_36096_ instanceof WanderingCultivatorMenu menu) {
                    // Loot packets only fill the beast loot row; the NPC inventory, favorites and
                    // spells already in the menu are left as they were.
                    if (msg.lootPreview) {
                        menu.setBeastLootTag(msg.inventoryTag);
                    } else {
                        menu.setNpcInventoryTag(msg.inventoryTag);
                        menu.setFavoriteItems(msg.favorites);
                        menu.setNpcCustomSpellsTag(msg.customSpellsTag);
                    }
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
