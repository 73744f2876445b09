/*
 * Game tests that open a filled storage bag menu for a fake server player and check how scrolling
 * is synchronised. A Recorder is installed as the menu's synchronizer and logs slot and data
 * events in arrival order. A test hook on the menu reports each row offset send, so its position
 * in that log shows whether the offset precedes the slot burst. The replay test feeds the logged
 * events into a second menu, opened for a second fake player on a copy of the bag, and compares
 * both the visible slots and the saved contents. Each test opens the bag by assigning the player's
 * container menu, and puts the inventory menu back in a finally or catch block.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.item.StorageBagItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Server-side scroll synchronisation of the scrolling storage bag GUI: the offset is sent before the
 * resent window, a replay of the recorded events keeps the client identical, and same-tick scroll
 * intents are throttled and acknowledged.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class StorageBagScrollSyncGameTests {
    /**
     * All three tests use this batch and template. The batch keeps them grouped, and the structure
     * only supplies a place to run.
     */
    private static final String BATCH = "storageBagScrollSyncBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Number of rows that filledSupremeBag fills. The first test asserts that maxRowOffset equals
     * it, so the rows filled here are exactly the scrollable range.
     */
    private static final int FILLED_ROWS = 6;
    /**
     * The pickup test expects an inserted stack to land at this container index, the first cell
     * after the filled rows. That cell lies below the visible window while the offset is zero.
     */
    private static final int HIDDEN_PICKUP_INDEX = 54;

    private StorageBagScrollSyncGameTests() {
    }

    /**
     * isData selects the kind of event. A data event uses index and value and carries the empty
     * stack, while a slot event uses index and stack and leaves value at zero.
     */
    private record SyncEvent(boolean isData, int index, int value, ItemStack stack) {
    }

    /** Records the exact event order of the server side, which a replay on the client must repeat. */
    private static final class Recorder implements ContainerSynchronizer {
        /**
         * Kept in arrival order; flush moves the entries out and clears this list.
         */
        final List<SyncEvent> events = new ArrayList<>();

        @Override
        public void m_142589_(AbstractContainerMenu menu, NonNullList<ItemStack> items,
                ItemStack carried, int[] data) {
            // A full sync is logged as every slot in index order, then every data value. Stacks
            // are copied so that later changes in the menu cannot rewrite what was logged.
            for (int i = 0; i < items.size(); i++) {
                events.add(new SyncEvent(false, i, 0, items.get(i).m_41777_()));
            }
            for (int i = 0; i < data.length; i++) {
                events.add(new SyncEvent(true, i, data[i], ItemStack.f_41583_));
            }
        }

        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            // Copied for the same reason as in the full-sync override.
            events.add(new SyncEvent(false, slot, 0, stack.m_41777_()));
        }

        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack stack) {
            // The carried item is not part of the bag state compared here.
        }

        @Override
        public void m_142145_(AbstractContainerMenu menu, int id, int value) {
            // Logged with its id so that replay can hand it to the client menu's data hook.
            events.add(new SyncEvent(true, id, value, ItemStack.f_41583_));
        }
    }

    /**
     * Builds a fixed UUID whose last four digits are the zero-padded tail, for example 1520 gives
     * a suffix of 1520. Each test passes its own tails, so its players get distinct profiles.
     */
    private static ServerPlayer fakePlayer(ServerLevel level, int tail, String name) {
        return FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-00000000" + String.format(Locale.ROOT, "%04d", tail)),
                name));
    }

    /**
     * Column 0 of each row gets a stack of 64, and every other cell gets a count of 1 + row * 9 +
     * col. For example, row 2, column 3 holds 22, so a cell shown at the wrong offset changes the
     * count compared.
     */
    private static ItemStack filledSupremeBag() {
        ItemStack bag = new ItemStack(ModItems.STORAGE_BAG_SUPREME.get());
        SimpleContainer contents = StorageBagItem.loadContainer(bag, ItemTier.SUPREME);
        int cols = StorageBagItem.columsFor(ItemTier.SUPREME);
        for (int row = 0; row < FILLED_ROWS; row++) {
            contents.m_6836_(row * cols, new ItemStack(Items.f_42647_, 64));
            for (int col = 1; col < cols; col++) {
                contents.m_6836_(row * cols + col, new ItemStack(Items.f_42594_, 1 + row * 9 + col));
            }
        }
        // The menu reads its contents from the bag stack, so the filled container must be saved
        // before openBag.
        StorageBagItem.saveContainer(bag, contents);
        return bag;
    }

    private static StorageBagMenu openBag(ServerPlayer player, ItemStack bag, int containerId) {
        // Clearing first puts the bag alone in inventory slot 0, which is the slot the menu is
        // built with.
        player.m_150109_().m_6211_();
        player.m_150109_().m_6836_(0, bag);
        StorageBagMenu menu = new StorageBagMenu(containerId, player.m_150109_(), bag, 0, ItemTier.SUPREME);
        // Only the player's current menu is set; the test talks to the menu directly and does not
        // open it through a network screen.
        player.f_36096_ = menu;
        return menu;
    }

    /** Makes the player's inventory menu the open container again. */
    private static void closeBag(ServerPlayer player) {
        player.f_36096_ = player.f_36095_;
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void bagScrollSendsTheOffsetBeforeTheWholeWindow(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(level, 1520, "BagScrollOrder");
        StorageBagMenu menu = openBag(player, filledSupremeBag(), 61);
        try {
            Recorder recorder = new Recorder();
            List<Integer> offsetSends = new ArrayList<>();
            List<Integer> offsetSendPositions = new ArrayList<>();
            // initialEvents is read after both hooks are set, so only events caused by the scroll
            // are counted below.
            menu.m_150416_(recorder);
            menu.setRowOffsetPacketSinkForGameTest(offset -> {
                offsetSends.add(offset);
                // Stores the log size at the moment of sending, which is the index that the next
                // recorded event will take.
                offsetSendPositions.add(recorder.events.size());
            });
            int initialEvents = recorder.events.size();
            helper.m_246336_(menu.isScrollable() && menu.maxRowOffset() == FILLED_ROWS,
                    "A supreme bag must scroll over six rows; max=" + menu.maxRowOffset());

            boolean applied = menu.queueScrollIntent(3, level.m_46467_());
            helper.m_246336_(applied && menu.rowOffset() == 3,
                    "The first intent of a tick must apply immediately; offset=" + menu.rowOffset());
            helper.m_246336_(offsetSends.size() == 1 && offsetSends.get(0) == 3,
                    "Exactly one offset-first send must precede the burst; sends=" + offsetSends);

            // Rows 0-5 -> 3-8: every visible cell must be resent, after the offset.
            int firstSlotEvent = -1;
            int slotEvents = 0;
            for (int i = initialEvents; i < recorder.events.size(); i++) {
                if (!recorder.events.get(i).isData()) {
                    if (firstSlotEvent < 0) {
                        firstSlotEvent = i;
                    }
                    slotEvents++;
                }
            }
            helper.m_246336_(firstSlotEvent >= 0,
                    "Scrolling from rows 0-5 to 3-8 must resend visible slots");
            // An offset sent before the burst has a position no larger than the first slot event.
            // For example, with 10 earlier events, a send at position 10 and a first slot event at
            // index 10 pass.
            helper.m_246336_(offsetSendPositions.get(0) <= firstSlotEvent,
                    "The offset must be sent before the first slot content of the burst; offsetAt="
                            + offsetSendPositions.get(0) + " firstSlotAt=" + firstSlotEvent);
            // Each cell count is unique per row and rows 6-8 are empty, so moving from rows 0-5 to
            // rows 3-8 changes every visible cell. The burst must therefore hold exactly
            // bagSlotCount slot events.
            helper.m_246336_(slotEvents == menu.bagSlotCount(),
                    "A scroll must resend every visible cell; sent=" + slotEvents
                            + " expected=" + menu.bagSlotCount());
            helper.m_177412_();
        } finally {
            closeBag(player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void replayedScrollBurstsKeepTheClientContainerIdentical(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer serverSide = fakePlayer(level, 1521, "BagScrollServer");
        ServerPlayer clientSide = fakePlayer(level, 1522, "BagScrollClient");
        ItemStack bag = filledSupremeBag();
        StorageBagMenu server = openBag(serverSide, bag, 62);
        // The client side works on its own copy of the bag, so the contents it saves can be
        // compared against the server's bag at the end.
        ItemStack clientBag = bag.m_41777_();
        // Uses the same container id as the server menu, so the two menus match slot for slot.
        StorageBagMenu client = openBag(clientSide, clientBag, 62);
        try {
            Recorder recorder = new Recorder();
            List<SyncEvent> ordered = new ArrayList<>();
            server.m_150416_(recorder);
            // The offset is recorded as a data event at the moment it is sent, so the replay keeps
            // the server's order of offset and slot contents.
            server.setRowOffsetPacketSinkForGameTest(offset ->
                    flush(recorder, ordered, new SyncEvent(true, 1, offset, ItemStack.f_41583_)));

            // Initial full sync, then a pickup while rows 0-5 are visible: the stack lands in
            // slot 54, invisible at that scroll position.
            server.m_150429_();
            // With a null marker, flush only moves the logged events.
            flush(recorder, ordered, null);
            replay(client, ordered);
            // Cleared after each replay so that no event is applied twice.
            ordered.clear();
            ItemStack rest = server.insertFromPickup(new ItemStack(Items.f_42647_, 64));
            // Reloaded from the bag stack to check where the pickup was saved, not what the menu
            // shows.
            SimpleContainer serverContainer = StorageBagItem.loadContainer(bag, ItemTier.SUPREME);
            helper.m_246336_(rest.m_41619_()
                    && serverContainer.m_8020_(HIDDEN_PICKUP_INDEX).m_41613_() == 64,
                    "The pickup fixture must land in hidden row 6; rest=" + rest
                            + " index54=" + serverContainer.m_8020_(HIDDEN_PICKUP_INDEX));

            // Broadcast the changes of the pickup.
            server.m_38946_();
            flush(recorder, ordered, null);
            replay(client, ordered);
            ordered.clear();

            // Scrolling to row 6 reveals the hidden stack.
            long tick = level.m_46467_();
            // The later intents use tick + 1 and tick + 2, so each is the first of its tick and
            // applies at once instead of being deferred as in the throttle test.
            server.queueScrollIntent(FILLED_ROWS, tick);
            flush(recorder, ordered, null);
            replay(client, ordered);
            ordered.clear();
            // At offset 6, visible slot 0 shows container index 54, where the pickup landed.
            helper.m_246336_(client.rowOffset() == FILLED_ROWS
                            && client.f_38839_.get(0).m_7993_().m_41613_() == 64,
                    "The picked-up hidden stack must be visible on the client after scrolling to it;"
                            + " offset=" + client.rowOffset() + " slot0=" + client.f_38839_.get(0).m_7993_());

            // Scroll back and forth again; neither the visible cells nor the bag container may diverge.
            server.queueScrollIntent(1, tick + 1L);
            flush(recorder, ordered, null);
            replay(client, ordered);
            ordered.clear();
            server.queueScrollIntent(3, tick + 2L);
            flush(recorder, ordered, null);
            replay(client, ordered);

            helper.m_246336_(client.rowOffset() == 3 && server.rowOffset() == 3,
                    "Both sides must agree on the final offset; client=" + client.rowOffset());
            // Compares only the visible bag slots, the indices below bagSlotCount.
            for (int i = 0; i < server.bagSlotCount(); i++) {
                ItemStack expected = server.f_38839_.get(i).m_7993_();
                ItemStack actual = client.f_38839_.get(i).m_7993_();
                helper.m_246336_(ItemStack.m_41728_(expected, actual),
                        "Visible slot " + i + " must match after replay; expected=" + expected
                                + " actual=" + actual);
            }

            // Compares every saved container index. A scroll burst that wrote shifted slot
            // contents into the client's bag would show up here, even where the visible slots
            // agree.
            SimpleContainer sourceContainer = StorageBagItem.loadContainer(bag, ItemTier.SUPREME);
            SimpleContainer clientContainer = StorageBagItem.loadContainer(clientBag, ItemTier.SUPREME);
            for (int i = 0; i < sourceContainer.m_6643_(); i++) {
                helper.m_246336_(ItemStack.m_41728_(sourceContainer.m_8020_(i), clientContainer.m_8020_(i)),
                        "Container index " + i + " must never be polluted by a scroll burst;"
                                + " source=" + sourceContainer.m_8020_(i)
                                + " client=" + clientContainer.m_8020_(i));
            }
            helper.m_177412_();
        } finally {
            closeBag(serverSide);
            closeBag(clientSide);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void sameTickScrollIntentsAreThrottledAndAcknowledged(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fakePlayer(level, 1523, "BagScrollThrottle");
        StorageBagMenu menu = openBag(player, filledSupremeBag(), 63);
        try {
        // A synchronizer and a no-op sink are installed so that broadcasts and offset sends have a
        // target during the test.
        menu.m_150416_(new Recorder());
        menu.setRowOffsetPacketSinkForGameTest(offset -> {
        });
        long tick = level.m_46467_();
        // Baseline for the acknowledgement counter; each applied intent is expected to raise it by
        // one.
        int revision = menu.scrollSyncRevision();

        // Client side of a scroll intent.
        menu.beginClientScrollIntent();
        helper.m_246336_(menu.clientScrollPending(), "A begun intent must be pending");
        helper.m_246336_(menu.queueScrollIntent(1, tick) && menu.rowOffset() == 1
                        && menu.scrollSyncRevision() == revision + 1 && !menu.clientScrollPending(),
                "The first intent of a tick applies and advances the acknowledgement counter");
        // A second intent within the same tick is applied on the next tick only. Further
        // intents in between replace it; only the most recent one may survive.
        menu.beginClientScrollIntent();
        // Both intents share the tick of the one already applied, so both must return false. The
        // offset stays at 1 while a single pending intent remains.
        helper.m_246336_(!menu.queueScrollIntent(2, tick) && !menu.queueScrollIntent(4, tick)
                        && menu.rowOffset() == 1 && menu.clientScrollPending(),
                "Further same-tick intents must defer, keeping only the last one pending");
        // Runs one tick later. The broadcast must apply the last deferred intent, 4 and not 2, and
        // raise the revision to the baseline plus 2.
        helper.m_177306_(1L, () -> {
            try {
                menu.m_38946_();
                helper.m_246336_(menu.rowOffset() == 4 && menu.scrollSyncRevision() == revision + 2
                                && !menu.clientScrollPending(),
                        "The deferred intent must apply on the next tick's broadcast; offset="
                                + menu.rowOffset() + " revision=" + menu.scrollSyncRevision());
                // A lost acknowledgement must not freeze scrolling: the watchdog releases the client.
                menu.beginClientScrollIntent();
                // Taken together, the asserts fix the timeout at exactly 41 watchdog ticks: the
                // intent is still pending after 40 and released on the 41st.
                for (int i = 0; i < 40; i++) {
                    menu.tickClientScrollWatchdog();
                }
                helper.m_246336_(menu.clientScrollPending(),
                        "The watchdog must not fire before its timeout");
                menu.tickClientScrollWatchdog();
                helper.m_246336_(!menu.clientScrollPending(),
                        "An unacknowledged intent must be released after the timeout");
                helper.m_177412_();
            } finally {
                // The delayed task runs after the outer try has returned, so it restores the
                // inventory menu itself.
                closeBag(player);
            }
        });
        } catch (RuntimeException | Error e) {
            // Covers failures before the delayed task is scheduled. The throwable is rethrown so
            // that the test still fails.
            closeBag(player);
            throw e;
        }
    }

    /**
     * Moves all logged events into ordered, then appends the marker if one is given. Clearing the
     * log keeps the next flush from copying these events again.
     */
    private static void flush(Recorder recorder, List<SyncEvent> ordered, SyncEvent marker) {
        ordered.addAll(recorder.events);
        recorder.events.clear();
        if (marker != null) {
            ordered.add(marker);
        }
    }

    /**
     * Data events go through the client's test hook. Slot events at or past bagSlotCount are
     * dropped, so only visible bag cells are written, each with a fresh copy of the stack and the
     * client menu's current value from m_182424_.
     */
    private static void replay(StorageBagMenu client, List<SyncEvent> events) {
        for (SyncEvent event : events) {
            if (event.isData()) {
                client.applyClientDataForGameTest(event.index(), event.value());
            } else if (event.index() < client.bagSlotCount()) {
                client.m_182406_(event.index(), client.m_182424_(), event.stack().m_41777_());
            }
        }
    }
}
