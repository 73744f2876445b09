/*
 * Turns attack clicks into maid commands and draws a lock marker on the client while the local
 * player holds a maid command banner in the main hand with no screen open. Both event handlers
 * begin with the same holding check. A matching attack click is swallowed and sent to the server
 * as one command packet. During world rendering, the banner's current target gets a marker drawn
 * partway up its body.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.compat.maid.MaidCommands;
import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.item.MaidCommandBannerItem;
import com.teldavo.cultivation.network.MaidCommandPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side input handling for maid command banners. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation",
        value = Dist.CLIENT)
public final class ClientMaidCommandInput {

    private ClientMaidCommandInput() {
    }

    /**
     * True only if a player exists, no GUI screen is open and the main-hand item is a maid command
     * banner.
     */
    private static boolean holding() {
        final var mc =
                net.minecraft.client.Minecraft.getInstance();
        return mc.player != null && mc.screen == null
                && mc.player.getMainHandItem().getItem() instanceof
                MaidCommandBannerItem;
    }

    @SubscribeEvent
    public static void click(
            final InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack() || !holding()) return;
        // Cancelling the event and turning off the swing stops the normal attack and its
        // animation, so the click only sends the command.
        event.setCanceled(true);
        event.setSwingHand(false);
        ModNetwork.CHANNEL.sendToServer(new MaidCommandPacket(
                MaidCommands.ALL, MaidCommands.Order.NATIVE, true));
    }

    @SubscribeEvent
    public static void render(final RenderLevelStageEvent event) {
        if (event.getStage()
                != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || !holding()) return;
        // The target is read from the banner on each rendered frame, so the marker follows
        // whatever the banner currently points at.
        final var target = CommandBannerItem.target(
                net.minecraft.client.Minecraft.getInstance().player);
        // The marker sits above the target's interpolated position at 55% of its bounding-box
        // height: for a target 2.0 tall it is 1.1 above its feet.
        if (target != null)
            ClientSealLockTargetHandler.renderLock(event,
                    new ClientSealLockTargetHandler.Lock(target.getPosition(event.getPartialTick())
                            .add(0, target.getBbHeight() * 0.55, 0), true));
    }
}
