/*
 * Turns holding the f_92096_ key with a banner hand available into a request to open the banner
 * wheel, and opens BannerWheelScreen when a matching reply arrives. held counts ticks, consumed
 * blocks repeats until release, startedHand pins the hand and pending is the outstanding request
 * id. Releasing early or any broken condition calls cancelGesture, which sends a cancel for a
 * pending request.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.BannerWheelScreen;
import com.teldavo.cultivation.network.BannerWheelActionPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.tianku.BannerLedger;
import com.teldavo.cultivation.tianku.BannerWheel;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="teldavo_cultivation",value=Dist.CLIENT)
public final class BannerWheelInput {
    private static int held; private static boolean consumed; private static UUID pending;
    private static InteractionHand startedHand;
    /**
     * Setting consumed stops the still-held key from starting a new gesture; action 2 with hand -1
     * is sent only when a request is pending.
     */
    public static void cancelGesture(){consumed=true;held=0;
        if(pending!=null){ModNetwork.TAOTIE_CHANNEL.sendToServer(new BannerWheelActionPacket(pending,2,-1,null));pending=null;}}
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void attack(InputEvent.InteractionKeyMappingTriggered event){Minecraft mc=Minecraft.m_91087_();
        // Attack presses are cancelled without a swing whenever a banner hand exists.
        if(event.isAttack()&&mc.f_91074_!=null&&BannerWheel.hand(mc.f_91074_)!=null){event.setCanceled(true);event.setSwingHand(false);}}
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){if(event.phase!=TickEvent.Phase.END)return;Minecraft mc=Minecraft.m_91087_();
        boolean down=ClientKeybindings.isKeyHeldRaw(mc.f_91066_.f_92096_);
        // Without a player or world all state resets and nothing is sent.
        if(mc.f_91074_==null||mc.f_91073_==null){held=0;consumed=false;pending=null;startedHand=null;return;}
        // Releasing re-arms the gesture and cancels any pending request.
        if(!down){if(pending!=null)cancelGesture();held=0;consumed=false;startedHand=null;return;}
        InteractionHand hand=BannerWheel.hand(mc.f_91074_); boolean inputFocused=ClientKeybindings.isInputWindowFocused();
        if(!inputFocused||!mc.f_91074_.m_6084_()||mc.f_91074_.m_5833_()||hand==null||mc.f_91080_!=null){
                // No cancel is sent while BannerWheelScreen itself is open, and once consumed the
                // tick does nothing until release.
                if(!(mc.f_91080_ instanceof BannerWheelScreen))cancelGesture();return;} if(consumed)return; if(held==0)startedHand=hand;
        // Switching hands mid-hold cancels the gesture.
        if(startedHand!=hand){cancelGesture();return;}
        // The loop calls m_90859_ until it returns false, so queued presses of the key are not
        // acted on later.
        mc.f_91072_.m_105276_();while(mc.f_91066_.f_92096_.m_90859_()){}
        // Holding for six ticks requests the wheel from the server.
        held++;if(held==6){consumed=true;pending=UUID.randomUUID();mc.m_91403_().m_104955_(new ServerboundSetCarriedItemPacket(mc.f_91074_.m_150109_().f_35977_));
            // Action 0 carries the hand ordinal, and it is sent after the carried item packet.
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new BannerWheelActionPacket(pending,0,hand.ordinal(),null));}}
    /**
     * Replies without a Request UUID equal to pending are ignored.
     */
    public static void receive(CompoundTag data){Minecraft mc=Minecraft.m_91087_();if(data==null||pending==null||!data.m_128403_("Request")||!pending.equals(data.m_128342_("Request")))return;
        boolean valid=mc.f_91074_!=null&&mc.f_91073_!=null&&mc.f_91080_==null&&mc.f_91074_.m_6084_()&&!mc.f_91074_.m_5833_()
            &&ClientKeybindings.isInputWindowFocused()&&ClientKeybindings.isKeyHeldRaw(mc.f_91066_.f_92096_);
        InteractionHand hand=mc.f_91074_==null?null:BannerWheel.hand(mc.f_91074_);
        // The hand must equal both the reply's Hand ordinal and startedHand.
        valid&=hand!=null&&hand.ordinal()==data.m_128451_("Hand")&&hand==startedHand;
        // An item with no banner key passes; otherwise its key must equal the reply's Banner.
        if(valid){UUID id=BannerLedger.key(mc.f_91074_.m_21120_(hand));valid&=id==null||id.equals(data.m_128342_("Banner"));}
        // pending is cleared first, so releasing the key while the wheel is open sends no cancel.
        if(!valid){cancelGesture();return;} pending=null; mc.m_91152_(new BannerWheelScreen(data));
    }
}
