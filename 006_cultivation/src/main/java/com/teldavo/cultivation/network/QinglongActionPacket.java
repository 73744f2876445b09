/*
 * Carries a gesture attack request from the client and runs it on the server thread as a beast
 * attack. The attacker is either the player or the pact beast the player rides. apply passes the
 * request to QinglongActions.attack only after a chain of guards on the player, the world, the
 * acting body and the gesture. A weak map keeps the highest accepted input sequence for each
 * player, so a repeated or older sequence is dropped.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.qinglong.QinglongActions;
import com.teldavo.cultivation.qinglong.QinglongPose;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public record QinglongActionPacket(UUID actor,ResourceLocation world,long inputSequence,int gesture){
/**
 * Holds the last accepted sequence for each player. The value only grows, because apply accepts
 * only a sequence strictly greater than the stored one.
 */
private static final Map<ServerPlayer,Long>last=new WeakHashMap<>();
public static void write(QinglongActionPacket p,FriendlyByteBuf b){b.m_130077_(p.actor);b.m_130085_(p.world);b.writeLong(p.inputSequence);b.writeByte(p.gesture);}
/**
 * The gesture goes out as a single byte and comes back unsigned, so the server sees 0..255. Fields
 * are read in the order write puts them.
 */
public static QinglongActionPacket read(FriendlyByteBuf b){return new QinglongActionPacket(b.m_130259_(),b.m_130281_(),b.readLong(),b.readUnsignedByte());}
public static void handle(QinglongActionPacket p,Supplier<NetworkEvent.Context>ctx){var c=ctx.get();c.enqueueWork(()->p.apply(c.getSender()));c.setPacketHandled(true);}
public boolean apply(ServerPlayer player){
// A player with no entry counts as 0, and sequences of 0 or less are refused, so the first
// accepted sequence is at least 1. For example, with 5 stored, a packet carrying 5 or 4 returns
// false and 6 goes on. The packet's world must equal the id of the player's current dimension.
if(player==null||!player.m_6084_()||player.m_5833_()||!player.m_21205_().m_41619_()||!player.m_9236_().m_46472_().m_135782_().equals(world)||TimeStasisHandler.isEntityStopped(player)||SoulHookHandler.isActionLocked(player)||inputSequence<=0||last.getOrDefault(player,0L)>=inputSequence)return false;
// The ridden entity becomes the body only if it is a LivingEntity, its m_146895_ is this player,
// and BeastPacts.owner gives this player's UUID. Otherwise the player acts.
LivingEntity body=player;if(player.m_20202_()instanceof LivingEntity v&&v.m_146895_()==player&&player.m_20148_().equals(BeastPacts.owner(v)))body=v;
// The actor UUID must match whichever body was chosen. The spell-usable check applies only when
// the player acts itself, not when a ridden beast attacks.
if(!body.m_20148_().equals(actor)||!QinglongPose.beast(body)||body==player&&!CultivationCapability.get(player).map(d->d.isSpellUsable(Spell.BEAST_BASIC_ATTACK)).orElse(false))return false;
String k=switch(gesture){case 0->"claw";case 1->"bite";case 2->"tail_sweep";case 3->"roar";default->"";};
// The sequence is stored only after every check and the gesture lookup pass, so a refused packet
// does not advance it. It is stored before the attack runs, so a false result from attack still
// uses up that sequence.
if(k.isEmpty())return false;last.put(player,inputSequence);return QinglongActions.attack(body,k);}
}
