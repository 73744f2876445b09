/*
 * Presents the linked storage of a Storage Core network as a paged, read-only 54-slot grid above
 * the player's inventory, with page and page-count values synced to the client through data slots.
 * On the server, the handler list is resolved from the core's active plate, aggregated into
 * entries, and copied into the view container; clicks on view slots are turned into network
 * inserts and extracts instead of vanilla slot moves. The client only mirrors what the server
 * writes, because its handler lookup always yields null.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Inventory-like 54-slot virtual view of a Storage Core network. */
public final class StorageNetworkMenu extends AbstractContainerMenu {
    public static final int COLUMNS = 9;
    public static final int VISIBLE_ROWS = 6;
    public static final int VISIBLE_SLOTS = COLUMNS * VISIBLE_ROWS;
    public static final int BUTTON_PREVIOUS = 1;
    public static final int BUTTON_NEXT = 2;
    /**
     * The view is rebuilt from the world after this many calls to the broadcast method, so outside
     * changes to linked storage appear with a delay.
     */
    private static final int REFRESH_INTERVAL_TICKS = 20;
    private static final int SLOT_PX = 18;
    private static final int VIEW_LEFT = 8;
    private static final int VIEW_TOP = 22;
    private static final int INVENTORY_TOP = 144;

    /**
     * Holds display copies only; its stacks carry aggregated totals that can exceed normal stack
     * limits, so items never move through this container directly.
     */
    private final SimpleContainer view = new SimpleContainer(VISIBLE_SLOTS);
    private final BlockPos corePos;
    @Nullable private final ServerPlayer serverPlayer;
    /**
     * Zero-based page index; pages holds the page count and is never set below 1 on the server.
     */
    private final DataSlot page = DataSlot.m_39401_();
    private final DataSlot pages = DataSlot.m_39401_();
    /**
     * Counts broadcast calls since the last world refresh; refreshView also advances it, since it
     * ends by broadcasting.
     */
    private int refreshTicks;

    public static StorageNetworkMenu fromNetwork(int id, Inventory inventory, FriendlyByteBuf buffer) {
        return new StorageNetworkMenu(id, inventory, buffer.m_130135_());
    }

    public StorageNetworkMenu(int id, Inventory inventory, BlockPos corePos) {
        super(ModMenuTypes.STORAGE_NETWORK.get(), id);
        this.corePos = corePos;
        // A null server player marks the client copy of the menu, and every network path checks it
        // first.
        this.serverPlayer = inventory.f_35978_ instanceof ServerPlayer sp ? sp : null;
        this.pages.m_6422_(1);
        m_38895_(page);
        m_38895_(pages);

        // Slot order is view 0-53, player main inventory 54-80, then hotbar 81-89; the click
        // handler and quick-move ranges rely on view slots coming first.
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                m_38897_(new NetworkViewSlot(view, row * COLUMNS + column,
                        VIEW_LEFT + column * SLOT_PX, VIEW_TOP + row * SLOT_PX));
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, 9 + row * 9 + column,
                        VIEW_LEFT + column * SLOT_PX, INVENTORY_TOP + row * SLOT_PX));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, VIEW_LEFT + column * SLOT_PX, 202));
        }
        // Fills the view at once on the server; on the client this returns immediately.
        refreshView();
    }

    public int page() { return page.m_6501_(); }
    /**
     * Guards against a zero count before the first sync arrives.
     */
    public int pageCount() { return Math.max(1, pages.m_6501_()); }
    public static int imageWidth() { return 178; }
    public static int imageHeight() { return 228; }

    @Nullable
    private List<IItemHandler> handlers() {
        // Returns null on the client, when no Storage Core block entity sits at the position, or
        // when the core has no active plate.
        if (serverPlayer == null || !(serverPlayer.m_9236_() instanceof ServerLevel level)
                || !(level.m_7702_(corePos) instanceof StorageCoreBlockEntity core)) return null;
        FormationCorePlateBlockEntity plate = core.activePlate();
        if (plate == null) return null;
        return StorageNetwork.linkedHandlers(level, core.platePos(), plate);
    }

    public void refreshView() {
        if (serverPlayer == null) return;
        List<IItemHandler> handlers = handlers();
        List<StorageNetwork.Entry> entries = handlers == null ? List.of() : StorageNetwork.aggregate(handlers);
        // Ceiling division with a minimum of one page: 0 entries give 1 page, 54 give 1, 55 give
        // (55 + 53) / 54 = 2.
        int pageTotal = Math.max(1, (entries.size() + VISIBLE_SLOTS - 1) / VISIBLE_SLOTS);
        pages.m_6422_(pageTotal);
        // Pulls the page back to the last one when the network shrinks, so the offset below never
        // starts past the entries.
        if (page.m_6501_() >= pageTotal) page.m_6422_(pageTotal - 1);
        int offset = page.m_6501_() * VISIBLE_SLOTS;
        for (int index = 0; index < VISIBLE_SLOTS; index++) {
            int global = offset + index;
            if (global >= entries.size()) {
                view.m_6836_(index, ItemStack.f_41583_);
            } else {
                StorageNetwork.Entry entry = entries.get(global);
                ItemStack shown = entry.sample().m_41777_();
                shown.m_41764_(entry.total());
                view.m_6836_(index, shown);
            }
        }
        // Pushes the rebuilt view and page values to the client immediately instead of waiting for
        // the next tick.
        m_38946_();
    }

    @Override
    public void m_38946_() {
        // Refreshes from the world only on the server and only every twentieth call; the counter
        // resets before the rebuild.
        if (serverPlayer != null && ++refreshTicks >= REFRESH_INTERVAL_TICKS) {
            refreshTicks = 0;
            refreshFromWorld();
        }
        super.m_38946_();
    }

    /**
     * Same rebuild as refreshView but without broadcasting, because it runs from inside the
     * broadcast method, which then syncs the result itself.
     */
    private void refreshFromWorld() {
        List<IItemHandler> handlers = handlers();
        List<StorageNetwork.Entry> entries = handlers == null ? List.of() : StorageNetwork.aggregate(handlers);
        int pageTotal = Math.max(1, (entries.size() + VISIBLE_SLOTS - 1) / VISIBLE_SLOTS);
        pages.m_6422_(pageTotal);
        if (page.m_6501_() >= pageTotal) page.m_6422_(pageTotal - 1);
        int offset = page.m_6501_() * VISIBLE_SLOTS;
        for (int index = 0; index < VISIBLE_SLOTS; index++) {
            int global = offset + index;
            if (global >= entries.size()) {
                view.m_6836_(index, ItemStack.f_41583_);
            } else {
                StorageNetwork.Entry entry = entries.get(global);
                ItemStack shown = entry.sample().m_41777_();
                shown.m_41764_(entry.total());
                view.m_6836_(index, shown);
            }
        }
    }

    @Override
    public void m_150399_(int slotId, int button, @NotNull ClickType clickType, @NotNull Player player) {
        // Client-side clicks and ids outside the slot list, such as clicks outside the window, go
        // to vanilla handling unchanged.
        if (serverPlayer == null || slotId < 0 || slotId >= f_38839_.size()) {
            super.m_150399_(slotId, button, clickType, player);
            return;
        }
        List<IItemHandler> handlers = handlers();
        // With no reachable network, clicks on view slots are dropped, while player-inventory
        // slots still behave normally.
        if (handlers == null || handlers.isEmpty()) {
            if (slotId >= VISIBLE_SLOTS) super.m_150399_(slotId, button, clickType, player);
            return;
        }
        // Clicks on the virtual view are served directly by the network.
        if (slotId < VISIBLE_SLOTS) {
            handleNetworkSlot(slotId, button, clickType, handlers);
            refreshView();
            return;
        }
        // Shift-clicking a player slot sends the whole stack into the network and leaves only the
        // part that did not fit.
        if (clickType == ClickType.QUICK_MOVE) {
            Slot slot = f_38839_.get(slotId);
            ItemStack stack = slot.m_7993_();
            if (!stack.m_41619_()) {
                ItemStack leftover = StorageNetwork.insert(handlers, stack);
                slot.m_5852_(leftover);
                slot.m_6654_();
            }
            refreshView();
            return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    private void handleNetworkSlot(int slotId, int button, ClickType clickType, List<IItemHandler> handlers) {
        ItemStack carried = m_142621_();
        if (!carried.m_41619_()) {
            // A carried stack is deposited; whatever does not fit stays on the cursor.
            ItemStack leftover = StorageNetwork.insert(handlers, carried);
            m_142503_(leftover);
            return;
        }
        ItemStack shown = view.m_8020_(slotId);
        if (shown.m_41619_()) return;
        // Left-click takes up to one full stack; right-click takes half of that, at least 1, so a
        // total of 100 of a 64-stack item gives 64 or 32, and a total of 1 gives 1 either way.
        // Quick-move asks for a full stack, and other click types take nothing.
        int wanted = switch (clickType) {
            case QUICK_MOVE -> shown.m_41741_();
            case PICKUP -> button == 1
                    ? Math.max(1, Math.min(shown.m_41613_(), shown.m_41741_()) / 2)
                    : Math.min(shown.m_41613_(), shown.m_41741_());
            default -> 0;
        };
        if (wanted <= 0) return;
        ItemStack taken = StorageNetwork.extract(handlers, shown, wanted);
        if (taken.m_41619_()) return;
        // Quick-move files directly into the player inventory; plain pickup places it into the cursor.
        if (clickType == ClickType.QUICK_MOVE) {
            // Fills player slots from the hotbar end first; whatever cannot fit is returned to the
            // network just below.
            m_38903_(taken, VISIBLE_SLOTS, f_38839_.size(), true);
            if (!taken.m_41619_()) {
                StorageNetwork.insert(handlers, taken);
            }
        } else {
            // The cursor is known to be empty here, since a carried stack returns earlier, so
            // nothing is overwritten.
            m_142503_(taken);
        }
    }

    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        // Page buttons work only on the server; afterwards the view is rebuilt so the new page
        // shows at once.
        if (serverPlayer == null) return false;
        switch (id) {
            case BUTTON_PREVIOUS -> page.m_6422_(Math.max(0, page.m_6501_() - 1));
            case BUTTON_NEXT -> page.m_6422_(Math.min(pageCount() - 1, page.m_6501_() + 1));
            default -> { return false; }
        }
        refreshView();
        return true;
    }

    /**
     * Returns empty so vanilla shift-click moves nothing; real quick-moves are handled in the
     * click method instead.
     */
    @Override
    @NotNull
    public ItemStack m_7648_(@NotNull Player player, int index) { return ItemStack.f_41583_; }

    @Override
    public boolean m_6875_(@NotNull Player player) {
        // On the client this always returns true; on the server a missing level or core block
        // entity closes the menu.
        if (!(player instanceof ServerPlayer sp) || !(sp.m_9236_() instanceof ServerLevel level)
                || !(level.m_7702_(corePos) instanceof StorageCoreBlockEntity core)) return !(player instanceof ServerPlayer);
        // Also requires an active plate and that the player stays within 8 blocks, comparing
        // squared distance with 64, of the core's centre.
        return core.activePlate() != null && player.m_20275_(corePos.m_123341_() + 0.5,
                corePos.m_123342_() + 0.5, corePos.m_123343_() + 0.5) <= 64.0;
    }

    /**
     * Blocks vanilla pickup and placement so view stacks and their oversized counts can never be
     * taken as real items.
     */
    private static final class NetworkViewSlot extends Slot {
        private NetworkViewSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }
        @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }     // view only; deposits go through the click handler
        @Override public boolean m_8010_(@NotNull Player player) { return false; }      // view only; withdrawals go through the click handler
    }
}
