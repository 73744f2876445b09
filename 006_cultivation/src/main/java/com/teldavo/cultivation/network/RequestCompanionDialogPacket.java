/*
 * Asks the server, on its thread, to open a companion dialogue for a given entity id and UUID, or
 * the sender's own relations list.
 */
package com.teldavo.cultivation.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * 由客户端触发的对话请求，服务端据此打开 NPC 对话界面
 */
public record RequestCompanionDialogPacket(int entityId, UUID entityUuid) {
    /**
     * The entity id goes out with m_130130_ and is read back with m_130242_, followed by the UUID
     * in the same order.
     */
    public static void encode(RequestCompanionDialogPacket p,FriendlyByteBuf b){b.m_130130_(p.entityId);b.m_130077_(p.entityUuid);}
    public static RequestCompanionDialogPacket decode(FriendlyByteBuf b){return new RequestCompanionDialogPacket(b.m_130242_(),b.m_130259_());}
    public static void handle(RequestCompanionDialogPacket p,Supplier<NetworkEvent.Context> ctx){
        var c=ctx.get();
        c.enqueueWork(()->{if(c.getSender()!=null){ServerPlayer sp=c.getSender();
            // 实体 ID 为 -270/-271 且 UUID 为本人时打开关系列表
            if((p.entityId==-270||p.entityId==-271)&&p.entityUuid.equals(sp.m_20148_())){
                // Id -271 passes true and -270 passes false to openRelations.
                com.teldavo.cultivation.cultivation.companion.CompanionDialogue.openRelations(sp,p.entityId==-271);
            }else com.teldavo.cultivation.cultivation.companion.CompanionDialogue.open(sp,p.entityId,p.entityUuid);}});
        c.setPacketHandled(true);
    }
}
