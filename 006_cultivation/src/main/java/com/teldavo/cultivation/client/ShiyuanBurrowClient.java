/*
 * Client side of the Shiyuan burrow state. receive applies a server packet to the matching entity
 * by writing flags into its persistent data. For the local player it also sets no-clip and drops
 * velocity when the state changes. While ShiyuanBurrowHandler reports the player as active, input
 * turns jump and sneak into a stored vertical value, overlay cancels the BLOCK screen overlay, and
 * hud draws a controls hint.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.event.ShiyuanBurrowHandler;
import com.teldavo.cultivation.network.ShiyuanBurrowStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ShiyuanBurrowClient {
    public static void receive(ShiyuanBurrowStatePacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Packets for another dimension, or with no level loaded, are ignored.
        if (minecraft.f_91073_ == null
            || !minecraft.f_91073_.m_46472_().m_135782_().equals(packet.dimension())) return;
        Entity entity = minecraft.f_91073_.m_6815_(packet.id());
        // The entity id must resolve to an entity with the packet's UUID; otherwise the packet is
        // ignored.
        if (entity == null || !entity.m_20148_().equals(packet.uuid())) return;
        // changed is true only when the stored visual flag differs from the packet. Repeated
        // packets with the same state do not re-save physics or reset velocity.
        boolean changed = entity.getPersistentData().m_128471_("ShiyuanBurrowVisual124") != packet.active();
        if (changed && packet.active()) {
            entity.getPersistentData().m_128379_("ShiyuanBurrowPreviousPhysics124", entity.f_19794_);
        }
        entity.getPersistentData().m_128379_("ShiyuanBurrowVisual124", packet.active());
        if (entity == minecraft.f_91074_) {
            // No-clip while burrowing, as a spectator, or if it was already on before burrowing.
            entity.f_19794_ = packet.active() || minecraft.f_91074_.m_5833_()
                || entity.getPersistentData().m_128471_("ShiyuanBurrowPreviousPhysics124");
            // Drop velocity once on each transition.
            if (changed) entity.m_20256_(Vec3.f_82478_);
            entity.f_19789_ = 0.0F;
        }
    }

    /** Moves jump/sneak input into a vertical value for the burrow and clears it from vanilla movement. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent event) {
        if (!(event.getEntity() instanceof LocalPlayer player)
            || !ShiyuanBurrowHandler.active(player)) return;
        // Jump alone gives 1, sneak alone gives -1, and both or neither give 0.
        player.getPersistentData().m_128347_(
            "ShiyuanBurrowVertical124",
            (event.getInput().f_108572_ ? 1 : 0) - (event.getInput().f_108573_ ? 1 : 0));
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
        // Burrowing passes through blocks.
        player.f_19794_ = true;
        player.f_19789_ = 0.0F;
    }

    /** Hides the in-block screen overlay while burrowing. */
    @SubscribeEvent
    public static void overlay(RenderBlockScreenEffectEvent event) {
        if (ShiyuanBurrowHandler.active(event.getPlayer())
            && event.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.BLOCK) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91066_.f_92062_ || !ShiyuanBurrowHandler.active(client.f_91074_)) return;
        // Drawn centred, 84 pixels above the bottom edge of the scaled window.
        MutableComponent controls = Component.m_237115_(
            "message.teldavo_cultivation.shiyuan_burrow.controls");
        event.getGuiGraphics().m_280653_(client.f_91062_, controls,
            client.m_91268_().m_85445_() / 2,
            client.m_91268_().m_85446_() - 84, 0xB9DBD8);
    }
}
