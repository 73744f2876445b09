/*
 * Turns holding the use key on a supported item into client-driven repeated uses while telling the
 * server when the press starts and ends. input catches the first use trigger, records hand, slot,
 * an item copy, the player and a new sequence number, starts PRESS, sends a down intent and uses
 * once. tick repeats uses while PRESS.tick allows and stops the press when any recorded context
 * changes. Key and mouse release events and the key not being down call release. All state is
 * static and shared by these handlers.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.teldavo.cultivation.item.GulpPress;
import com.teldavo.cultivation.item.VoraciousGulp;
import com.teldavo.cultivation.network.GulpIntentPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="teldavo_cultivation",value=Dist.CLIENT)
public final class VoraciousGulpClient{
private static final GulpPress PRESS=new GulpPress();
private static int sequence,slot,startTick;
private static InteractionHand hand=InteractionHand.MAIN_HAND;
private static ItemStack fingerprint=ItemStack.f_41583_;
private static Object playerIdentity;
/**
 * Sends only when that call is non-null; each packet carries the current sequence and hand.
 */
private static void intent(boolean down){if(Minecraft.m_91087_().m_91403_()!=null)ModNetwork.CHANNEL.sendToServer(new GulpIntentPacket(sequence,hand,down));}
/**
 * Guarded so the up intent is sent once per press even if stop is called every tick.
 */
private static void stop(){if(PRESS.down()&&!PRESS.stopped()){PRESS.stop();intent(false);}}
private static void release(){if(PRESS.down())intent(false);PRESS.release();}
/** Stops the local press only when the id matches the current sequence. */
public static void stopped(int id){if(sequence==id)PRESS.stop();}
/**
 * HIGH priority runs this before normal-priority listeners of the same event.
 */
@SubscribeEvent(priority=EventPriority.HIGH)
public static void input(InputEvent.InteractionKeyMappingTriggered e){
if(!e.isUseItem())return;
Minecraft mc=Minecraft.m_91087_();
if(mc.f_91074_==null||mc.f_91072_==null||mc.f_91080_!=null)return;
// While pressed, further use triggers are cancelled without a swing so they do not add extra uses.
if(PRESS.down()){e.setCanceled(true);e.setSwingHand(false);return;}
if(!VoraciousGulp.enabled(mc.f_91074_))return;
InteractionHand selected=null;
// values() lists MAIN_HAND first, so the main hand wins when both hold supported items.
for(InteractionHand h:InteractionHand.values())if(VoraciousGulp.supported(mc.f_91074_.m_21120_(h))){selected=h;break;}
if(selected==null)return;
e.setCanceled(true);e.setSwingHand(false);
// State is set before intent so the down packet carries the new sequence and hand.
hand=selected;slot=mc.f_91074_.m_150109_().f_35977_;fingerprint=mc.f_91074_.m_21120_(hand).m_41777_();playerIdentity=mc.f_91074_;sequence++;PRESS.begin();startTick=mc.f_91074_.f_19797_;
intent(true);
mc.f_91072_.m_233721_(mc.f_91074_,hand);
}
@SubscribeEvent
public static void tick(TickEvent.ClientTickEvent e){
if(e.phase!=TickEvent.Phase.END)return;
Minecraft mc=Minecraft.m_91087_();
// Checked every tick, so a missed release event still ends the press.
if(!mc.f_91066_.f_92095_.m_90857_()){release();return;}
if(!PRESS.down())return;
// A different player object, a changed selected slot or an item no longer matching the stored copy
// stops the press.
if(mc.f_91074_!=playerIdentity||mc.f_91080_!=null||mc.m_91104_()||mc.f_91072_==null||!VoraciousGulp.enabled(mc.f_91074_)||slot!=mc.f_91074_.m_150109_().f_35977_||!ItemStack.m_150942_(fingerprint,mc.f_91074_.m_21120_(hand))){stop();return;}
// input already used the item on the tick the press began.
if(mc.f_91074_.f_19797_==startTick)return;
if(PRESS.tick()&&!mc.f_91074_.m_6117_()&&!mc.f_91074_.m_36335_().m_41519_(mc.f_91074_.m_21120_(hand).m_41720_()))mc.f_91072_.m_233721_(mc.f_91074_,hand);
}
@SubscribeEvent
public static void mouse(InputEvent.MouseButton.Post e){if(e.getAction()==0&&Minecraft.m_91087_().f_91066_.f_92095_.isActiveAndMatches(InputConstants.Type.MOUSE.m_84895_(e.getButton())))release();}
@SubscribeEvent
public static void key(InputEvent.Key e){if(e.getAction()==0&&Minecraft.m_91087_().f_91066_.f_92095_.isActiveAndMatches(InputConstants.m_84827_(e.getKey(),e.getScanCode())))release();}
/**
 * No intent is sent here; clearing the identity makes tick's player comparison fail for the next
 * player.
 */
@SubscribeEvent
public static void logout(ClientPlayerNetworkEvent.LoggingOut e){PRESS.release();playerIdentity=null;}
}
