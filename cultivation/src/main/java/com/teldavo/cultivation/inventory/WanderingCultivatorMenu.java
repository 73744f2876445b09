package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.cultivation.companion.CherishedGifts;
import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.jetbrains.annotations.Nullable;

/**
 * The trade screen's menu between a player and a cultivator: a wandering cultivator, or a beast
 * that trades like one. It names the cultivator, holds the one-slot sell box the player offers
 * goods in (menu slot 0, over the player's 36 inventory slots), counts offer revisions and
 * refuses replayed clicks (trade, gift and gift-quote nonces must rise). The server keeps the one gift quote it issued; the client assembles the inventory
 * and offer lists the server sends in chunks, which the server's sync pumps push one chunk per
 * broadcast.
 */
public class WanderingCultivatorMenu extends AbstractContainerMenu {
    /** Squared distance (8 blocks) within which the player may keep trading. */
    public static final double MAX_TRADE_DISTANCE_SQR = 64.0D;

    /** A gift the cultivator cherishes, as the player sees it: what giving it would gain now, and when. */
    public record CherishedView(Item item, int gain, CompanionIntimacy.Verdict verdict, long readyAt) {
    }

    /** The gift quote the server issued for one inventory stack. */
    public record IssuedGiftQuote(int inventoryIndex, long fingerprint, long nonce,
            CultivatorInteractionService.GiftQuoteResult quote) {
        /** True when a fresh quote for the same stack still says the same. */
        public boolean matches(CultivatorInteractionService.GiftQuoteResult current) {
            return current != null && current.succeeded()
                    && current.status() == quote.status()
                    && current.gain() == quote.gain()
                    && current.baseGain() == quote.baseGain()
                    && current.multiplierPercent() == quote.multiplierPercent()
                    && current.windowOrdinal() == quote.windowOrdinal();
        }
    }

    /** The last gift quote the client received. */
    public record GiftQuoteSnapshot(int inventoryIndex, long fingerprint, long nonce,
            CultivatorInteractionService.GiftStatus status, int gain, int multiplierPercent, int windowOrdinal,
            long validUntilGameTime, CompanionIntimacy.Outlook favor) {
        public boolean succeeded() {
            return status == CultivatorInteractionService.GiftStatus.SUCCESS;
        }
    }

    /**
     * What identifies a trade row across offer rebuilds: its costs and result (items, data and
     * counts) and whether it is an infinite knowledge row. Uses and remaining stock are left out.
     */
    public record TradeSelectionKey(ItemStack costA, ItemStack costB, ItemStack result, boolean infinite) {
        @Nullable
        public static TradeSelectionKey of(@Nullable MerchantOffer offer) {
            if (offer == null) return null;
            return new TradeSelectionKey(offer.m_45352_().m_41777_(), offer.m_45364_().m_41777_(),
                    offer.m_45368_().m_41777_(), offer.m_45373_() == Integer.MAX_VALUE);
        }

        public boolean matches(@Nullable MerchantOffer offer) {
            return offer != null && infinite == (offer.m_45373_() == Integer.MAX_VALUE)
                    && same(costA, offer.m_45352_()) && same(costB, offer.m_45364_()) && same(result, offer.m_45368_());
        }

        private static boolean same(ItemStack a, ItemStack b) {
            return a.m_41619_() ? b.m_41619_() : ItemStack.m_150942_(a, b) && a.m_41613_() == b.m_41613_();
        }
    }

    private final Inventory playerInventory;
    @Nullable private final CultivatorLike cultivator;
    private final int entityId;
    private final SimpleContainer sellContainer = new SimpleContainer(1);
    private int offerRevision;
    private int viewerFavorability;

    // Replay guards: each kind of click must carry a larger nonce than the last one accepted.
    private long lastTradeNonce = Long.MIN_VALUE;
    private long lastGiftNonce = Long.MIN_VALUE;
    private long lastGiftQuoteNonce = Long.MIN_VALUE;
    @Nullable private IssuedGiftQuote issuedGiftQuote;

    // Server: pushes one chunk of inventory or offers per broadcast until it answers false.
    @Nullable private BooleanSupplier inventorySyncPump;
    @Nullable private BooleanSupplier offersSyncPump;

    // Client: what the server sent.
    private final List<ItemStack> pendingInventory = new ArrayList<>();
    private List<ItemStack> cultivatorInventory = List.of();
    private final MerchantOffers pendingOffers = new MerchantOffers();
    private final List<Long> pendingFingerprints = new ArrayList<>();
    private MerchantOffers offers = new MerchantOffers();
    private long[] offerFingerprints = new long[0];
    private ListTag beastLootTag = new ListTag();
    private List<Item> favoriteItems = List.of();
    private List<CherishedView> cherishedGifts = List.of();
    private CompoundTag npcCustomSpellsTag = new CompoundTag();
    @Nullable private GiftQuoteSnapshot giftQuote;
    private int expectedQuoteIndex = -1;
    private long expectedQuoteFingerprint;
    private long expectedQuoteNonce = Long.MIN_VALUE;
    @Nullable private List<Slot> playerInventorySlots;

    /** Server side: the menu for a player trading with a wandering cultivator. */
    public WanderingCultivatorMenu(int containerId, Inventory playerInventory, WanderingCultivatorEntity npc) {
        this(containerId, playerInventory, (CultivatorLike) npc);
    }

    /** Server side: the menu for a player trading with any cultivator (a beast trades through this too). */
    public WanderingCultivatorMenu(int containerId, Inventory playerInventory, CultivatorLike cultivator) {
        super(ModMenuTypes.WANDERING_CULTIVATOR.isPresent() ? ModMenuTypes.WANDERING_CULTIVATOR.get() : null, containerId);
        this.playerInventory = playerInventory;
        this.cultivator = cultivator;
        this.entityId = cultivator == null ? -1 : cultivator.asEntity().m_19879_();
        if (cultivator instanceof WanderingCultivatorEntity npc && playerInventory != null && playerInventory.f_35978_ != null) {
            this.viewerFavorability = npc.getFavorabilityToward(playerInventory.f_35978_);
        }
        // A trading beast's ledger trades with the player who opened its menu, unless another player already does.
        if (!(cultivator instanceof WanderingCultivatorEntity) && playerInventory != null
                && playerInventory.f_35978_ instanceof ServerPlayer viewer) {
            WanderingCultivatorEntity ledger = getTradingNpc();
            if (ledger != null && ledger.m_7962_() == null) ledger.m_7189_(viewer);
        }
        // The sell box (slot 0) over the player's inventory, so goods are clicked into it.
        m_38897_(new Slot(sellContainer, 0, 80, 35));
        if (playerInventory != null) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 9; col++) {
                    m_38897_(new Slot(playerInventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
                }
            }
            for (int col = 0; col < 9; col++) {
                m_38897_(new Slot(playerInventory, col, 8 + col * 18, 142));
            }
        }
    }

    /** Client side: the server sent the cultivator's entity id (a VarInt); it is looked up in the player's level. */
    public WanderingCultivatorMenu(int containerId, Inventory playerInventory, FriendlyByteBuf data) {
        this(containerId, playerInventory, cultivatorFrom(playerInventory, data.m_130242_()));
    }

    @Nullable
    private static CultivatorLike cultivatorFrom(Inventory playerInventory, int entityId) {
        if (playerInventory == null || playerInventory.f_35978_ == null || playerInventory.f_35978_.m_9236_() == null) return null;
        return playerInventory.f_35978_.m_9236_().m_6815_(entityId) instanceof CultivatorLike found ? found : null;
    }

    /** The cultivator's entity id (sent to the client with the menu). */
    public int getEntityId() {
        return entityId;
    }

    /** The wandering cultivator traded with: for a trading beast, its ledger (NativeBeastCommerce); else null. */
    @Nullable
    public WanderingCultivatorEntity getTradingNpc() {
        return cultivator == null ? null : com.teldavo.cultivation.entity.npc.NativeBeastCommerce.trader(cultivator);
    }

    /** The cultivator on the other side of the trade. */
    @Nullable
    public CultivatorLike getCultivator() {
        return cultivator;
    }

    /** The one-slot box for goods the player sells to the NPC. */
    public SimpleContainer getSellContainer() {
        return sellContainer;
    }

    public int getOfferRevision() {
        return offerRevision;
    }

    public void setOfferRevision(int revision) {
        this.offerRevision = revision;
    }

    /** Moves to the next offer revision (after the offers changed); returns the new revision. */
    public int bumpOfferRevision() {
        return ++offerRevision;
    }

    public int getViewerFavorability() {
        return viewerFavorability;
    }

    public void setViewerFavorability(int favorability) {
        this.viewerFavorability = favorability;
    }

    /** Accepts a trade click whose nonce is larger than the last accepted one. */
    public boolean acceptTradeNonce(long nonce) {
        if (nonce <= lastTradeNonce) return false;
        lastTradeNonce = nonce;
        return true;
    }

    /** Accepts a gift click whose nonce is larger than the last accepted one. */
    public boolean acceptGiftNonce(long nonce) {
        if (nonce <= lastGiftNonce) return false;
        lastGiftNonce = nonce;
        return true;
    }

    /** Accepts a gift-quote request whose nonce is larger than the last accepted one. */
    public boolean acceptGiftQuoteNonce(long nonce) {
        if (nonce <= lastGiftQuoteNonce) return false;
        lastGiftQuoteNonce = nonce;
        return true;
    }

    /** Server: keeps the quote just sent for the stack; it replaces any earlier one. */
    public void issueGiftQuote(int inventoryIndex, long fingerprint, long nonce, CultivatorInteractionService.GiftQuoteResult quote) {
        this.issuedGiftQuote = new IssuedGiftQuote(inventoryIndex, fingerprint, nonce, quote);
    }

    public void clearIssuedGiftQuote() {
        this.issuedGiftQuote = null;
    }

    /**
     * Server: takes the issued quote if it was for this stack and nonce and is still valid at the
     * game time (it expires at its valid-until tick); the quote is used up either way.
     */
    @Nullable
    public IssuedGiftQuote consumeIssuedGiftQuote(int inventoryIndex, long fingerprint, long nonce, long gameTime) {
        IssuedGiftQuote issued = issuedGiftQuote;
        issuedGiftQuote = null;
        if (issued == null || issued.inventoryIndex() != inventoryIndex || issued.fingerprint() != fingerprint
                || issued.nonce() != nonce || gameTime >= issued.quote().validUntilGameTime()) {
            return null;
        }
        return issued;
    }

    /** Client: the quote the server answered with. */
    public void acceptGiftQuote(int inventoryIndex, long fingerprint, long nonce, CultivatorInteractionService.GiftStatus status,
            int gain, int multiplierPercent, int windowOrdinal, long validUntilGameTime, CompanionIntimacy.Outlook favor) {
        this.giftQuote = new GiftQuoteSnapshot(inventoryIndex, fingerprint, nonce, status, gain, multiplierPercent, windowOrdinal,
                validUntilGameTime, favor);
    }

    @Nullable
    public GiftQuoteSnapshot getGiftQuote() {
        return giftQuote;
    }

    /** Client: the received quote for this stack that is still valid at {@code gameTime}, or null. */
    @Nullable
    public GiftQuoteSnapshot getGiftQuote(int inventoryIndex, long fingerprint, long gameTime) {
        GiftQuoteSnapshot quote = giftQuote;
        return quote != null && quote.inventoryIndex() == inventoryIndex && quote.fingerprint() == fingerprint
                && gameTime < quote.validUntilGameTime() ? quote : null;
    }

    /** Client: a quote request for this stack went out with {@code nonce}. */
    public void expectGiftQuote(int inventoryIndex, long fingerprint, long nonce) {
        expectedQuoteIndex = inventoryIndex;
        expectedQuoteFingerprint = fingerprint;
        expectedQuoteNonce = nonce;
    }

    /** Client: whether a request for this stack is out and its answer has not arrived. */
    public boolean isGiftQuotePending(int inventoryIndex, long fingerprint) {
        return expectedQuoteNonce != Long.MIN_VALUE && expectedQuoteIndex == inventoryIndex
                && expectedQuoteFingerprint == fingerprint
                && (giftQuote == null || giftQuote.nonce() < expectedQuoteNonce);
    }

    /** Client: drops the received quote and any request waiting for one. */
    public void clearGiftQuote() {
        giftQuote = null;
        expectedQuoteNonce = Long.MIN_VALUE;
    }

    /** The player's 36 inventory slots (hotbar first), as slot views over the player's inventory. */
    public List<Slot> getPlayerInventorySlots() {
        if (playerInventorySlots == null) {
            List<Slot> slots = new ArrayList<>();
            if (playerInventory != null) {
                for (int i = 0; i < 36; i++) slots.add(new Slot(playerInventory, i, 0, 0));
            }
            playerInventorySlots = List.copyOf(slots);
        }
        return playerInventorySlots;
    }

    /** The cherished-gift view of the item, or null when the cultivator does not cherish it. */
    @Nullable
    public CherishedView cherishedView(Item item) {
        for (CherishedView view : cherishedGifts) {
            if (view.item() == item) return view;
        }
        return null;
    }

    public boolean isCherishedGift(Item item) {
        return cherishedView(item) != null;
    }

    /** Server: the pump that sends the cultivator's inventory in chunks; the first chunk goes now. */
    public void setInventorySyncPump(BooleanSupplier pump) {
        this.inventorySyncPump = pump;
        runPumps();
    }

    /** Server: the pump that sends the offers in chunks; the first chunk goes now. */
    public void setOffersSyncPump(BooleanSupplier pump) {
        this.offersSyncPump = pump;
        runPumps();
    }

    private void runPumps() {
        if (inventorySyncPump != null && !inventorySyncPump.getAsBoolean()) inventorySyncPump = null;
        if (offersSyncPump != null && !offersSyncPump.getAsBoolean()) offersSyncPump = null;
    }

    /** Sends the next chunk of each pending sync with the menu's changes. */
    @Override
    public void m_38946_() {
        super.m_38946_();
        runPumps();
    }

    /** Client: one chunk of the cultivator's inventory; a chunk at offset 0 starts a new list, the last one publishes it. */
    public void acceptInventoryChunk(int offset, boolean last, ListTag items) {
        if (offset == 0) pendingInventory.clear();
        if (offset != pendingInventory.size()) return;
        for (int i = 0; i < items.size(); i++) {
            pendingInventory.add(ItemStack.m_41712_(items.m_128728_(i)));
        }
        if (last) cultivatorInventory = List.copyOf(pendingInventory);
    }

    public List<ItemStack> getCultivatorInventory() {
        return cultivatorInventory;
    }

    /** Client: the cultivator's whole trading inventory at once (one tag per slot, empty tag for an empty slot). */
    public void setNpcInventoryTag(ListTag items) {
        acceptInventoryChunk(0, true, items == null ? new ListTag() : items);
    }

    /** The cultivator's trading inventory as the screen shows it. */
    public List<ItemStack> getDisplayInventory() {
        return cultivatorInventory;
    }

    /** The beast loot preview as the screen shows it; kept apart from the trading inventory. */
    public List<ItemStack> getDisplayBeastLoot() {
        ListTag tag = getBeastLootTag();
        List<ItemStack> loot = new ArrayList<>();
        if (tag != null) {
            for (int i = 0; i < tag.size(); i++) loot.add(ItemStack.m_41712_(tag.m_128728_(i)));
        }
        return loot;
    }

    /** Client: one chunk of the offers with their fingerprints; the last one publishes the list. */
    public void acceptOffersChunk(int offset, boolean last, MerchantOffers chunk, long[] fingerprints) {
        if (offset == 0) {
            pendingOffers.clear();
            pendingFingerprints.clear();
        }
        if (offset != pendingOffers.size()) return;
        for (int i = 0; i < chunk.size(); i++) {
            MerchantOffer offer = chunk.get(i);
            pendingOffers.add(offer);
            pendingFingerprints.add(fingerprints != null && i < fingerprints.length ? fingerprints[i] : 0L);
        }
        if (last) {
            MerchantOffers done = new MerchantOffers();
            done.addAll(pendingOffers);
            offers = done;
            offerFingerprints = pendingFingerprints.stream().mapToLong(Long::longValue).toArray();
        }
    }

    public MerchantOffers getOffers() {
        return offers;
    }

    public long[] getOfferFingerprints() {
        return offerFingerprints.clone();
    }

    /** Client: what a beast would drop, shown instead of a trade inventory. */
    public void setBeastLootTag(ListTag tag) {
        this.beastLootTag = tag == null ? new ListTag() : tag;
    }

    public ListTag getBeastLootTag() {
        return beastLootTag;
    }

    public void setFavoriteItems(List<Item> items) {
        this.favoriteItems = items == null ? List.of() : List.copyOf(items);
    }

    public List<Item> getFavoriteItems() {
        return favoriteItems;
    }

    public void setCherishedGifts(List<CherishedView> views) {
        this.cherishedGifts = views == null ? List.of() : List.copyOf(views);
    }

    public List<CherishedView> getCherishedGifts() {
        return cherishedGifts;
    }

    public void setNpcCustomSpellsTag(CompoundTag tag) {
        this.npcCustomSpellsTag = tag == null ? new CompoundTag() : tag;
    }

    public CompoundTag getNpcCustomSpellsTag() {
        return npcCustomSpellsTag;
    }

    /** The gifts the cultivator cherishes, each with what giving it would gain the player now. */
    public static List<CherishedView> cherishedViews(ServerPlayer player, LivingEntity cultivator) {
        if (player == null || cultivator == null || !CherishedGifts.applies(cultivator)) return List.of();
        List<CherishedView> views = new ArrayList<>();
        for (Item item : CherishedGifts.current(cultivator)) {
            if (views.size() >= CherishedGifts.MAX_ITEMS) break;
            CompanionIntimacy.Outlook outlook = CompanionIntimacy.outlook(player, cultivator, new ItemStack(item));
            views.add(new CherishedView(item, Math.max(0, Math.min(100, outlook.gain())), outlook.verdict(), outlook.readyAt()));
        }
        return List.copyOf(views);
    }

    /** stillValid: the cultivator is alive and the player within trade distance. */
    @Override
    public boolean m_6875_(Player player) {
        return cultivator != null && cultivator.asEntity().m_6084_() && player != null
                && player.m_20280_(cultivator.asEntity()) <= MAX_TRADE_DISTANCE_SQR;
    }

    /** quickMoveStack: shift-click moves nothing in the trade menu. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /** removed: goods left in the sell box go back to the player, and the NPC no longer trades with it. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        WanderingCultivatorEntity npc = getTradingNpc();
        if (npc != null && player != null && npc.m_7962_() == player) npc.m_7189_(null);
        // On the server the left stack goes back through the return path (inventory, world, else pending).
        if (player instanceof ServerPlayer serverPlayer) {
            PlayerItemReturn.returnContainerSlot(serverPlayer, sellContainer, 0, -1);
            return;
        }
        ItemStack left = sellContainer.m_8016_(0);
        if (!left.m_41619_() && player != null) {
            player.m_150109_().m_36054_(left);
        }
    }
}
