/*
 * Asks the server for a gift quote on one inventory slot while a wandering cultivator menu is
 * open, and sends the result back as a SyncCultivatorGiftQuotePacket. The request names the menu's
 * container id, the entity id, the NPC UUID, a slot index, a fingerprint of the stack the client
 * expects there, and a nonce. The server drops any request that does not match the open menu.
 * Otherwise it clears the previously issued quote, stores the new one only on success, and always
 * replies with the status and a favor outlook.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.companion.CompanionGifts;
import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.entity.npc.CultivatorInteractionService;
import com.teldavo.cultivation.entity.npc.NpcFavorabilityEconomy;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * Every field travels unchanged into the reply, so the client can match the answer to its request.
 */
public final class RequestCultivatorGiftQuotePacket {
    private final int containerId;
    private final int entityId;
    private final java.util.UUID npcUuid;
    private final int inventoryIndex;
    /**
     * Compared with NpcFavorabilityEconomy.stackFingerprint of the slot, so a slot changed since
     * the client looked gets no favor outlook.
     */
    private final long expectedFingerprint;
    private final long nonce;

    public RequestCultivatorGiftQuotePacket(int containerId,int entityId,java.util.UUID npcUuid,int inventoryIndex,long expectedFingerprint,long nonce) {
        this.containerId=containerId; this.entityId=entityId; this.npcUuid=npcUuid; this.inventoryIndex=inventoryIndex;
        this.expectedFingerprint=expectedFingerprint; this.nonce=nonce;
    }
    /**
     * The int fields use m_130130_/m_130242_, the fingerprint a plain long, and the nonce
     * m_130103_/m_130258_. decode must keep this order and these pairings.
     */
    public static void encode(RequestCultivatorGiftQuotePacket m,FriendlyByteBuf b){b.m_130130_(m.containerId);b.m_130130_(m.entityId);b.m_130077_(m.npcUuid);b.m_130130_(m.inventoryIndex);b.writeLong(m.expectedFingerprint);b.m_130103_(m.nonce);}
    public static RequestCultivatorGiftQuotePacket decode(FriendlyByteBuf b){return new RequestCultivatorGiftQuotePacket(b.m_130242_(),b.m_130242_(),b.m_130259_(),b.m_130242_(),b.readLong(),b.m_130258_());}
    public static void handle(RequestCultivatorGiftQuotePacket m,Supplier<net.minecraftforge.network.NetworkEvent.Context> context){
        var c=context.get();c.enqueueWork(()->handleOnServer(m,c.getSender()));c.setPacketHandled(true);
    }
    private static void handleOnServer(RequestCultivatorGiftQuotePacket m,ServerPlayer player){
        // The sender's open menu must be a WanderingCultivatorMenu with the same container id and
        // entity id, or the request is dropped without a reply.
        if(player==null||!(player.f_36096_ instanceof WanderingCultivatorMenu menu)||menu.f_38840_!=m.containerId||menu.getEntityId()!=m.entityId)return;
        var entity=player.m_284548_().m_6815_(m.entityId); var npc=menu.getTradingNpc();
        // The entity looked up by id must be the menu's cultivator, and the trading NPC's UUID
        // must match. The nonce is checked last, only after every other check has passed.
        if(npc==null||entity==null||menu.getCultivator()==null||menu.getCultivator().asEntity()!=entity||!npc.m_20148_().equals(m.npcUuid)||menu.getTradingNpc()!=npc||!menu.acceptGiftQuoteNonce(m.nonce))return;
        var quote=CultivatorInteractionService.quoteGift(player,menu,npc,m.inventoryIndex,m.expectedFingerprint);
        // Any earlier quote is cleared first, so a failed quote leaves none issued, yet a reply is
        // still sent.
        menu.clearIssuedGiftQuote(); if(quote.succeeded())menu.issueGiftQuote(m.inventoryIndex,m.expectedFingerprint,m.nonce,quote);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new SyncCultivatorGiftQuotePacket(m.containerId,m.npcUuid,
                m.inventoryIndex,m.expectedFingerprint,m.nonce,quote.status(),quote.gain(),quote.multiplierPercent(),
                quote.windowOrdinal(),quote.validUntilGameTime(),favorQuote(player,menu,m.inventoryIndex,m.expectedFingerprint)));
    }

    /**
     * Returns NONE when there is no cultivator, the index is outside 0..35, the slot is empty, the
     * fingerprint differs, or CompanionGifts.special accepts the stack. Otherwise it asks
     * CompanionIntimacy for the outlook, passing m_41777_ of the stack.
     */
    public static CompanionIntimacy.Outlook favorQuote(ServerPlayer player,WanderingCultivatorMenu menu,int inventoryIndex,long fingerprint){
        if(menu.getCultivator()==null||inventoryIndex<0||inventoryIndex>=36)return CompanionIntimacy.Outlook.NONE;
        var stack=player.m_150109_().m_8020_(inventoryIndex);
        if(stack.m_41619_()||NpcFavorabilityEconomy.stackFingerprint(stack)!=fingerprint||
           CompanionGifts.special(player,menu.getCultivator().asEntity(),stack))return CompanionIntimacy.Outlook.NONE;
        return CompanionIntimacy.outlook(player,menu.getCultivator().asEntity(),stack.m_41777_());
    }

}
