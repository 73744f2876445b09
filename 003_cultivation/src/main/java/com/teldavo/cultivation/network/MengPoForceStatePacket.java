/*
 * Tells a single player's client its force mode and tick count, tagged with that player's UUID and
 * current dimension id.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.MengPoForceClient;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record MengPoForceStatePacket(UUID player,ResourceLocation dimension,int mode,int ticks){
/**
 * Field order is UUID, dimension, mode as a plain int, then ticks, and decode reads them back in
 * that same order.
 */
public static void encode(MengPoForceStatePacket m,FriendlyByteBuf b){b.m_130077_(m.player);b.m_130085_(m.dimension);b.writeInt(m.mode);b.m_130130_(m.ticks);}public static MengPoForceStatePacket decode(FriendlyByteBuf b){return new MengPoForceStatePacket(b.m_130259_(),b.m_130281_(),b.readInt(),b.m_130242_());}
/**
 * The client ignores the packet unless mode is within -1..2 and ticks within 0..60, both
 * inclusive; send itself checks neither.
 */
public static void handle(MengPoForceStatePacket m,Supplier<NetworkEvent.Context> s){NetworkEvent.Context c=s.get();c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->{if(m.mode>=-1&&m.mode<=2&&m.ticks>=0&&m.ticks<=60)MengPoForceClient.accept(m);}));c.setPacketHandled(true);}
public static void send(ServerPlayer p,int mode,int ticks){ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new MengPoForceStatePacket(p.m_20148_(),p.m_9236_().m_46472_().m_135782_(),mode,ticks));}}
