/*
 * Moves bound mirrors out of a dying player's inventory, the stack held on the cursor and any
 * nested containers into a list in the player's persistent data, then gives them back after
 * respawn. beforeDeath fills the list under KEY, copy carries it from the old player object to the
 * new one, and restore drains it into empty slots over repeated calls. contains and extract walk
 * the same nesting, which is immortal bag storage plus the BagItems and BlockEntityTag Items
 * lists, at most 8 levels deep.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import com.teldavo.cultivation.inventory.ImmortalBagStorage;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** 死亡前取出已绑定的灵镜（包括容器内的），重生后放回背包。 */
public final class DongtianBoundItems {
    private static final String KEY = "DongtianRetainedMirrors";

    private DongtianBoundItems() {}

    /**
     * Reports whether the stack is itself a bound mirror or holds one anywhere in its nested
     * contents.
     */
    public static boolean contains(ItemStack stack) {
        return contains(stack, 0);
    }

    private static boolean contains(ItemStack stack, int depth) {
        if (DongXuLingJianItem.bound(stack)) return true;
        // The depth limit stops recursion after eight levels of nesting, and a stack with no tag
        // cannot hold any contents.
        if (depth >= 8 || !stack.m_41782_()) return false;
        ImmortalBagStorage store = ImmortalBagStorage.resolve(stack);
        if (store != null) {
            for (var row : store.contents().m_7927_()) {
                if (contains(ItemStack.m_41712_((CompoundTag) row), depth + 1)) return true;
            }
        }
        for (ListTag list : contents(stack.m_41783_())) {
            for (var row : list) {
                if (contains(ItemStack.m_41712_((CompoundTag) row), depth + 1)) return true;
            }
        }
        return false;
    }

    /**
     * A missing tag gives an empty list, so callers can loop without null checks. A list that is
     * present is the one stored in the stack's tag, so removing rows from it changes the stack.
     */
    private static ListTag[] contents(CompoundTag tag) {
        return new ListTag[] {
            tag.m_128437_("BagItems", 10),
            tag.m_128469_("BlockEntityTag").m_128437_("Items", 10)
        };
    }

    private static void extract(ItemStack stack, int depth, Consumer<ItemStack> keep) {
        if (depth >= 8 || !stack.m_41782_()) return;
        CompoundTag tag = stack.m_41783_();
        ImmortalBagStorage store = ImmortalBagStorage.resolve(stack);
        if (store != null) {
            for (Tag raw : store.contents().m_7927_()) {
                CompoundTag row = (CompoundTag) raw;
                // The slot number read from the stored row selects the live stack in the
                // container, so the removal goes through the container and not through the row.
                int slot = row.m_128451_("Slot");
                ItemStack child = store.contents().m_8020_(slot);
                if (DongXuLingJianItem.bound(child)) {
                    // A copy is handed over before the slot is emptied.
                    keep.accept(child.m_41777_());
                    store.contents().m_6836_(slot, ItemStack.f_41583_);
                } else extract(child, depth + 1, keep);
            }
            // After the edits, the storage is marked changed and the stack's hints are refreshed.
            store.contents().m_6596_();
            store.updateHints(stack);
        }
        for (ListTag list : contents(tag)) {
            // The loop walks backward so that list.remove(i) does not shift rows it has yet to
            // visit.
            for (int i = list.size() - 1; i >= 0; i--) {
                CompoundTag row = list.m_128728_(i);
                ItemStack child = ItemStack.m_41712_(row);
                if (DongXuLingJianItem.bound(child)) {
                    keep.accept(child);
                    list.remove(i);
                } else {
                    extract(child, depth + 1, keep);
                    // Writes the child back into its row so that removals made at deeper levels
                    // are kept.
                    child.m_41739_(row);
                }
            }
        }
        // Recomputes BagBytes from the edited BagItems list so the two stay in step.
        if (tag.m_128441_("BagItems")) tag.m_128405_("BagBytes",
            tag.m_128437_("BagItems", 10).m_263179_());
    }

    public static void beforeDeath(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // New mirrors are appended to any list already stored, so mirrors not yet returned after
        // an earlier death are kept.
        ListTag kept = root.m_128437_(KEY, 10);
        Consumer<ItemStack> keep = mirror -> kept.add(mirror.m_41739_(new CompoundTag()));
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (DongXuLingJianItem.bound(stack)) {
                keep.accept(stack);
                player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            } else extract(stack, 0, keep);
        }
        // The stack held on the cursor in an open menu is not part of the inventory, so it is
        // checked separately.
        ItemStack cursor = player.f_36096_.m_142621_();
        if (DongXuLingJianItem.bound(cursor)) {
            keep.accept(cursor);
            player.f_36096_.m_142503_(ItemStack.f_41583_);
        } else extract(cursor, 0, keep);
        // The key is written only when something was kept, so restore returns early for players
        // with nothing stored.
        if (!kept.isEmpty()) root.m_128365_(KEY, kept);
    }

    public static void copy(Player from, Player to) {
        if (!from.getPersistentData().m_128441_(KEY)) return;
        // Stores a copy of the list, so the two player objects do not share one tag.
        to.getPersistentData().m_128365_(KEY, from.getPersistentData().m_128437_(KEY, 10).m_6426_());
    }

    /** 每次最多放回 8 件到空槽；背包满时其余的继续保留。 */
    public static void restore(ServerPlayer p) {
        // A dead player is skipped, and the list waits for a later call.
        if (!p.m_6084_()) return;
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(KEY)) return;
        ListTag list = root.m_128437_(KEY, 10);
        // Takes entries from the front of the list into free slots; a negative slot means the
        // inventory is full. With 11 mirrors stored and 20 free slots, two calls are needed,
        // returning 8 and then 3.
        for (int n = 0; n < 8 && !list.isEmpty(); n++) {
            int slot = p.m_150109_().m_36062_();
            if (slot < 0) break;
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(0));
            p.m_150109_().m_6836_(slot, stack);
            list.remove(0);
        }
        // The key is removed once the list is empty, so later calls return at the key check.
        if (list.isEmpty()) root.m_128473_(KEY);
        // Sends the inventory changes to the client.
        p.f_36095_.m_38946_();
    }
}
