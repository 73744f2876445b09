package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModMenuTypes;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The trade screen's menu between a player and a wandering cultivator: it names the NPC, holds the
 * one-slot sell box the player offers goods in, and counts offer revisions so a stale trade click
 * is refused.
 */
public class WanderingCultivatorMenu extends AbstractContainerMenu {
    /** Squared distance (8 blocks) within which the player may keep trading. */
    public static final double MAX_TRADE_DISTANCE_SQR = 64.0D;

    private final Inventory playerInventory;
    @Nullable private final WanderingCultivatorEntity npc;
    private final int entityId;
    private final SimpleContainer sellContainer = new SimpleContainer(1);
    private int offerRevision;
    private int viewerFavorability;

    /**
     * Server side: the menu for a player trading with the NPC. The menu type is registered as
     * ModMenuTypes.WANDERING_CULTIVATOR; until that registry is in the build the type is unset.
     */
    public WanderingCultivatorMenu(int containerId, Inventory playerInventory, WanderingCultivatorEntity npc) {
        super(ModMenuTypes.WANDERING_CULTIVATOR.isPresent() ? ModMenuTypes.WANDERING_CULTIVATOR.get() : null, containerId);
        this.playerInventory = playerInventory;
        this.npc = npc;
        this.entityId = npc == null ? -1 : npc.m_19879_();
        if (npc != null && playerInventory != null && playerInventory.f_35978_ != null) {
            this.viewerFavorability = npc.getFavorabilityToward(playerInventory.f_35978_);
        }
    }

    /** Client side: the server sent the NPC's entity id (a VarInt); the NPC is looked up in the player's level. */
    public WanderingCultivatorMenu(int containerId, Inventory playerInventory, FriendlyByteBuf data) {
        this(containerId, playerInventory, npcFrom(playerInventory, data.m_130242_()));
    }

    @Nullable
    private static WanderingCultivatorEntity npcFrom(Inventory playerInventory, int entityId) {
        if (playerInventory == null || playerInventory.f_35978_ == null || playerInventory.f_35978_.m_9236_() == null) return null;
        return playerInventory.f_35978_.m_9236_().m_6815_(entityId) instanceof WanderingCultivatorEntity npc ? npc : null;
    }

    /** The NPC's entity id (sent to the client with the menu). */
    public int getEntityId() {
        return entityId;
    }

    @Nullable
    public WanderingCultivatorEntity getTradingNpc() {
        return npc;
    }

    /**
     * The cultivator on the other side of the trade. Callers read it as a CultivatorLike; until
     * that interface is in the build it is the trading NPC itself.
     */
    @Nullable
    public WanderingCultivatorEntity getCultivator() {
        return npc;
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

    /** stillValid: the NPC is alive and the player within trade distance. */
    @Override
    public boolean m_6875_(Player player) {
        return npc != null && npc.m_6084_() && player != null
                && player.m_20280_(npc) <= MAX_TRADE_DISTANCE_SQR;
    }

    /** quickMoveStack: shift-click moves nothing in the trade menu. */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /** removed: goods left in the sell box go back to the player. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        ItemStack left = sellContainer.m_8016_(0);
        if (!left.m_41619_() && player != null) {
            player.m_150109_().m_36054_(left);
        }
    }
}
