/*
 * While the attack key is held with the crosshair on a corpse, sends a decay request to the server
 * every fourth player tick and swings the main hand, and cancels the normal attack for those
 * inputs. A static flag stays set after the first request so later attack inputs remain cancelled
 * even if the crosshair briefly changes, until the START tick clears it.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.network.CorpseDecayPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.tianku.BannerWheel;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Maps held attack input at a corpse to decay requests sent to the server. */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "teldavo_cultivation")
public final class CorpseDecayInput {
    /**
     * Set in the END tick when a request is sent; cleared in the START tick once the key is up,
     * the player is missing, a screen is open, or the crosshair no longer hits a live corpse.
     */
    private static boolean workingOnCorpse;

    private CorpseDecayInput() {
    }

    /**
     * Highest priority makes this handler run before lower-priority listeners on the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // While the flag is set, attacks are cancelled even when the crosshair is not on a corpse,
        // and the hand swing is turned off as well.
        if (event.isAttack() && minecraft.f_91080_ == null && (workingOnCorpse || minecraft.f_91077_ instanceof EntityHitResult hit
                && hit.m_82443_() instanceof CorpseEntity)) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.START) {
            // When the target is lost mid-action, the key is forced up and buffered clicks are
            // consumed, so they cannot fire as an ordinary attack on whatever is now under the
            // crosshair.
            if (workingOnCorpse && (!(minecraft.f_91077_ instanceof EntityHitResult hit)
                    || !(hit.m_82443_() instanceof CorpseEntity corpse) || corpse.m_213877_())) {
                minecraft.f_91066_.f_92096_.m_7249_(false);
                // Drain queued attack clicks.
                while (minecraft.f_91066_.f_92096_.m_90859_()) {
                }
                workingOnCorpse = false;
            }
            if (!minecraft.f_91066_.f_92096_.m_90857_() || minecraft.f_91074_ == null
                    || minecraft.f_91080_ != null) {
                workingOnCorpse = false;
            }
            return;
        }
        // Requests need the key held, no screen, no banner wheel hand, the game not paused, and
        // the player's tick count divisible by 4; at 20 ticks per second that is five requests per
        // second.
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null
                || minecraft.f_91080_ != null
                || BannerWheel.hand(minecraft.f_91074_) != null
                || minecraft.m_91104_() || !minecraft.m_91302_()
                || !minecraft.f_91066_.f_92096_.m_90857_()
                || minecraft.f_91074_.f_19797_ % 4 != 0) {
            return;
        }
        if (minecraft.f_91077_ instanceof EntityHitResult hit
                && hit.m_82443_() instanceof CorpseEntity corpse) {
            // Setting the flag here, not in the input handler, means the very first click on a
            // corpse is cancelled only because the crosshair test in attack matched it.
            workingOnCorpse = true;
            ModNetwork.CHANNEL.sendToServer(new CorpseDecayPacket(corpse.m_19879_()));
            minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
    }
}
