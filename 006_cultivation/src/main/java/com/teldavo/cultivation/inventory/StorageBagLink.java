/*
 * Links an immortal-tier storage bag to a storage core block by writing a small versioned compound
 * under KEY into the bag's tag. bind runs the checks (tier, emptiness, open menu, same level,
 * distance, player state, sect permission), writes the record and tells the player the outcome.
 * read turns that record back into a Target and returns null for any bag or record it cannot
 * accept.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.item.StorageBagItem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class StorageBagLink {
    public static final String KEY = "RemoteStorage399";

    private StorageBagLink() {}

    /**
     * Dimension, core position and core link id, as stored by bind.
     */
    public record Target(ResourceKey<Level> dimension, BlockPos pos, UUID coreId) {}

    /**
     * Only tests that the key is present, of any tag type, so a bag can be marked while read still
     * returns null.
     */
    public static boolean marked(ItemStack bag) {
        return bag.m_41782_() && bag.m_41783_().m_128441_(KEY);
    }

    public static Target read(ItemStack bag) {
        // 10 = compound tag type
        if (!(bag.m_41720_() instanceof StorageBagItem item) || item.tier() != ItemTier.IMMORTAL
            || !bag.m_41782_() || !bag.m_41783_().m_128425_(KEY, 10)) return null;
        CompoundTag schema = bag.m_41783_().m_128469_(KEY);
        // An unparsable dimension string yields null here, which the next check rejects.
        ResourceLocation dimension = ResourceLocation.m_135820_(schema.m_128461_("Dimension"));
        // 4 = long tag type
        if (schema.m_128451_("Schema") != 1 || dimension == null || !schema.m_128403_("Core")
            || !schema.m_128425_("Pos", 4)) return null;
        return new Target(ResourceKey.m_135785_(Registries.f_256858_, dimension),
            BlockPos.m_122022_(schema.m_128454_("Pos")), schema.m_128342_("Core"));
    }

    public static boolean empty(ItemStack bag) {
        // Contents kept in ImmortalBagStorage are checked there, and storage that cannot be
        // resolved counts as not empty, so bind refuses.
        if (ImmortalBagStorage.referenced(bag)) {
            ImmortalBagStorage storage = ImmortalBagStorage.resolve(bag);
            return storage != null && storage.contents().m_7983_();
        }
        // No tag, no BagItems entry or an empty BagItems list all count as empty. A BagItems entry
        // of another tag type counts as not empty.
        return !bag.m_41782_() || !bag.m_41783_().m_128441_("BagItems")
            || bag.m_41783_().m_128423_("BagItems") instanceof ListTag list && list.isEmpty();
    }

    public static boolean bind(ServerPlayer player, ItemStack bag, StorageCoreBlockEntity core) {
        if (!(bag.m_41720_() instanceof StorageBagItem item) || item.tier() != ItemTier.IMMORTAL) return false;
        // A wrong bag fails silently, while the menu and emptiness checks report "not_empty".
        if (player.f_36096_ != player.f_36095_ || !empty(bag)) { message(player, "not_empty"); return false; }
        // player must be within 8 blocks (squared distance 64) of the core
        if (!(core.m_58904_() instanceof ServerLevel level) || level != player.m_284548_()
            || player.m_20238_(Vec3.m_82512_(core.m_58899_())) > 64.0
            || !player.m_6084_() || player.m_5833_() || !allowed(player, core)) {
            message(player, "unavailable"); return false;
        }
        // Field names and types must match what read expects, with Schema 1 and Pos as a packed
        // long.
        CompoundTag schema = new CompoundTag();
        schema.m_128405_("Schema", 1);
        schema.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        schema.m_128356_("Pos", core.m_58899_().m_121878_());
        schema.m_128362_("Core", core.storageLinkId());
        bag.m_41784_().m_128365_(KEY, schema);
        bag.m_41783_().m_128473_("ImmortalBag115");
        // Flags the changed stack for syncing, so the client sees the new tag.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        message(player, "bound");
        return true;
    }

    /**
     * Requires an active plate, and sect protection must permit the player at both the core and
     * plate positions.
     */
    public static boolean allowed(ServerPlayer player, StorageCoreBlockEntity core) {
        return core.m_58904_() instanceof ServerLevel level && core.activePlate() != null
            && SectTerritoryProtection.containerAllows(level, core.m_58899_(), player)
            && SectTerritoryProtection.containerAllows(level, core.platePos(), player);
    }

    public static void message(ServerPlayer player, String suffix) {
        // The suffix completes the translation key, and true shows it as an overlay message.
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.storage_link." + suffix), true);
    }
}
