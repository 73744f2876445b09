/*
 * At the end of each client tick, while no screen is open, the game is not paused and the use key
 * is held, this sends a use-item request for the first hand holding a supported item that is not
 * on cooldown, provided VoraciousGulp is enabled for the player.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.item.VoraciousGulp;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Holding the use key sends a normal use-item request for the first supported hand. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class VoraciousGulpClient {
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        var mc = Minecraft.m_91087_();
        if (e.phase != TickEvent.Phase.END || mc.f_91080_ != null || mc.m_91104_() || mc.f_91072_ == null ||
            !mc.f_91066_.f_92095_.m_90857_() || !VoraciousGulp.enabled(mc.f_91074_) || mc.f_91074_.m_6117_()) {return;}
        // InteractionHand.values() lists the main hand first, and the break limits this to one
        // request per tick.
        for (var hand : InteractionHand.values()) {
            var stack = mc.f_91074_.m_21120_(hand);
            if (VoraciousGulp.supported(stack) && !mc.f_91074_.m_36335_().m_41519_(stack.m_41720_())) {
                mc.f_91072_.m_233721_(mc.f_91074_, hand);
                break;
            }
        }
    }
}
