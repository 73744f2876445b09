/*
 * Carries a lotus effect description from the server to nearby clients, where LotusEffects.receive
 * gets the whole record. send captures the entity's UUID, id and position together with the
 * caller's kind, realm, age and duration. encode and decode must keep the same field order.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.client.LotusEffects;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Server-authored lotus presentation. */
public record LotusVisualPacket(UUID owner,int entityId,double x,double y,double z,int kind,int realm,int age,int duration){
public static void encode(LotusVisualPacket p,FriendlyByteBuf b){b.m_130077_(p.owner);b.m_130130_(p.entityId);b.writeDouble(p.x);b.writeDouble(p.y);b.writeDouble(p.z);b.m_130130_(p.kind);b.m_130130_(p.realm);b.m_130130_(p.age);b.m_130130_(p.duration);}public static LotusVisualPacket decode(FriendlyByteBuf b){return new LotusVisualPacket(b.m_130259_(),b.m_130242_(),b.readDouble(),b.readDouble(),b.readDouble(),b.m_130242_(),b.m_130242_(),b.m_130242_(),b.m_130242_());}
public static void handle(LotusVisualPacket p,Supplier<NetworkEvent.Context>s){NetworkEvent.Context c=s.get();c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->LotusEffects.receive(p)));c.setPacketHandled(true);}
/**
 * Returns without sending when the entity's level has f_46443_ set; otherwise the packet goes to
 * players within 128 blocks of the entity in its dimension.
 */
public static void send(LivingEntity e,int kind,int realm,int age,int duration){if(e.m_9236_().f_46443_)return;ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(()->new PacketDistributor.TargetPoint(e.m_20185_(),e.m_20186_(),e.m_20189_(),128,e.m_9236_().m_46472_())),new LotusVisualPacket(e.m_20148_(),e.m_19879_(),e.m_20185_(),e.m_20186_(),e.m_20189_(),kind,realm,age,duration));}}
