/*
 * Client-only input handling that turns an empty-handed main-hand attack by a player with a
 * beast-shaped lineage into a melee or pounce packet for the server. One static pressed flag
 * latches on the first accepted attack. The two release handlers and the end-of-tick check clear
 * it, so holding the attack binding sends at most one packet per press, not one per repeat. attack
 * sends a pounce when the f_92089_ binding is held, and a melee packet when nothing or only a miss
 * is targeted. Each packet carries the lineage id.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.client.BeastFormClient;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.BeastMeleePacket;
import com.teldavo.cultivation.network.BeastPouncePacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/** Client input handling for beast-form melee and pounce attacks. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BeastMeleeClientHandler {
    /**
     * pressed stays true from an accepted attack until the attack binding is seen released; all
     * four handlers share it.
     */
    private static boolean pressed;

    private BeastMeleeClientHandler() {}

    /** Clears the held flag when the attack mouse button is released. */
    @SubscribeEvent
    public static void mouseRelease(InputEvent.MouseButton.Post event) {
        if (event.getAction() == GLFW.GLFW_RELEASE
                && Minecraft.m_91087_().f_91066_.f_92096_.m_90830_(event.getButton())) {
            pressed = false;
        }
    }

    /** Configurable attack bindings may be matched by key or scancode. */
    @SubscribeEvent
    public static void keyRelease(InputEvent.Key event) {
        if (event.getAction() == GLFW.GLFW_RELEASE
                && Minecraft.m_91087_().f_91066_.f_92096_.m_90832_(
                event.getKey(), event.getScanCode())) {
            pressed = false;
        }
    }

    /** Keeps the held flag in step with the attack key across screens and world changes. */
    @SubscribeEvent
    public static void release(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            // With no player, or with a screen open, the flag copies the binding's current state,
            // so a press still held when a screen closes counts as held and does not fire.
            pressed = mc.f_91066_.f_92096_.m_90857_();
            return;
        }
        // In the world this only clears the flag; only attack sets it.
        if (!mc.f_91066_.f_92096_.m_90857_()) {
            pressed = false;
        }
    }

    @SubscribeEvent
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only a main-hand attack with an empty main hand continues, and only with a player
        // present, no screen open and m_5833_ false.
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND
                || mc.f_91080_ != null || mc.f_91074_ == null || mc.f_91074_.m_5833_()
                || !mc.f_91074_.m_21205_().m_41619_()) {
            return;
        }
        BeastLineage lineage = BeastFormClient.beastShapedLineage(mc.f_91074_);
        // Block targets fall through to normal handling, and a press that is still latched also
        // returns here.
        if (lineage == null
                || (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK)
                || pressed) {
            return;
        }
        // The flag is set before the capability and spell checks, so a press that sends nothing
        // still blocks repeats until release.
        pressed = true;
        // Sneaking turns the attack into a pounce.
        CultivationData data = CultivationCapability.get(mc.f_91074_).orElse(null);
        if (data == null) {
            return;
        }
        if (mc.f_91066_.f_92089_.m_90857_()) {
            if (!data.isSpellUsable(Spell.BEAST_LEAP_ATTACK)) {
                return;
            }
            // A pounce cancels the attack event and suppresses the hand swing. The melee path
            // leaves the event uncancelled.
            event.setCanceled(true);
            event.setSwingHand(false);
            ModNetwork.CHANNEL.sendToServer(new BeastPouncePacket(lineage.id(), true));
        } else if (mc.f_91077_ == null || mc.f_91077_.m_6662_() == HitResult.Type.MISS) {
            if (data.isSpellUsable(Spell.BEAST_BASIC_ATTACK)) {
                ModNetwork.CHANNEL.sendToServer(new BeastMeleePacket(lineage.id()));
            }
        }
    }
}
