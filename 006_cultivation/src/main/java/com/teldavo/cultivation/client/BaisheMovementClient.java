/*
 * While BaisheActions.restrained or BaisheCombat.locksMovement holds for the entity, zeroes both
 * movement input axes and clears f_108572_.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.BaisheCombat;

import net.minecraft.client.player.Input;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="teldavo_cultivation",value=Dist.CLIENT)
public final class BaisheMovementClient {
    private BaisheMovementClient(){}
    /**
     * HIGH priority applies the reset before default-priority listeners see the input.
     */
    @SubscribeEvent(priority=EventPriority.HIGH) public static void input(MovementInputUpdateEvent e){
        if(BaisheActions.restrained(e.getEntity())||BaisheCombat.locksMovement(e.getEntity())){Input in=e.getInput();
            in.f_108567_=0;in.f_108566_=0;in.f_108572_=false;}
    }
}
