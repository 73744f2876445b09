/*
 * Draws one centered line of key-to-move hints after the GUI renders, but only for a player
 * HantianRules calls eligible. The moves offered depend on whether HantianClient reports a grip,
 * and otherwise on the player's modifier, flying and ground state. Each candidate goes through
 * hint, which drops moves disabled for the player and pairs the bound key's name with the move
 * name. render then joins the hints with separators, lifts the line above the status bars and
 * scales it down to fit the screen width.
 */
package com.teldavo.cultivation.client.hantian;

import com.teldavo.cultivation.hantian.HantianAction;
import com.teldavo.cultivation.hantian.HantianRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shows a compact HUD line with the key bindings of the currently enabled moves.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class HantianHud
{
    private HantianHud() {}

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event)
    {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing unless a level and a player exist, f_91080_ is unset and option flag
        // f_92062_ is off.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        if (!HantianRules.eligible(mc.f_91074_)) return;
        HantianClient.State state = HantianClient.state(mc.f_91074_);
        // A missing client state counts as not gripping.
        boolean grip = state != null && state.gripped;
        List<Component> hints = new ArrayList<>();
        if (grip)
        {
            hint(hints, HantianAction.THROW, mc.f_91066_.f_92096_.m_90863_());
            hint(hints, HantianAction.SKY, mc.f_91066_.f_92089_.m_90863_());
            // Carry dash shows a combined key label in the form "first + second".
            hint(hints, HantianAction.CARRY_DASH, mc.f_91066_.f_92085_.m_90863_().m_6881_()
                .m_130946_(" + ").m_7220_(mc.f_91066_.f_92091_.m_90863_()));
        }
        else
        {
            // The modifier turns the same two keys from punch and guard into kick and grab.
            boolean modifier = mc.f_91074_.m_20142_() || mc.f_91066_.f_92091_.m_90857_();
            hint(hints, modifier ? HantianAction.KICK : HantianAction.PUNCH, mc.f_91066_.f_92096_.m_90863_());
            hint(hints, modifier ? HantianAction.GRAB : HantianAction.GUARD, mc.f_91066_.f_92095_.m_90863_());
            // When not flying: stomp on the ground, plunge in the air.
            if (!mc.f_91074_.m_150110_().f_35935_) {
                hint(hints, mc.f_91074_.m_20096_() ? HantianAction.STOMP : HantianAction.PLUNGE,
                    mc.f_91066_.f_92090_.m_90863_());
            }
            // Likewise a grounded jump or an air jump, whichever applies.
            if (!mc.f_91074_.m_150110_().f_35935_) {
                hint(hints, mc.f_91074_.m_20096_() ? HantianAction.JUMP : HantianAction.AIR_JUMP,
                    mc.f_91066_.f_92089_.m_90863_());
            }
        }
        MutableComponent text = Component.m_237119_();
        for (Component hint : hints)
        {
            // A separator goes in only once text is non-empty, so none comes before the first
            // hint.
            if (!text.getString().isEmpty()) text.m_130946_("  |  ");
            text.m_7220_(hint);
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // Sit above the status bars, using Forge's measured heights when available.
        int stack = mc.f_91065_ instanceof ForgeGui gui ? Math.max(39, Math.max(gui.leftHeight, gui.rightHeight)) : 49;
        int width = mc.f_91062_.m_92852_(text);
        // Shrink the line so it fits the screen width.
        float scale = Math.min(1.0F, (graphics.m_280182_() - 16.0F) / width);
        graphics.m_280168_().m_85836_();
        // The origin is set before scaling, so the line shrinks around its center point; drawing
        // at minus half the width centers it there.
        graphics.m_280168_().m_252880_(graphics.m_280182_() / 2.0F, graphics.m_280206_() - stack - 28, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280614_(mc.f_91062_, text, -width / 2, 0, 0xFFD0DEEA, true);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Adds nothing when HantianRules has the action disabled for the local player.
     */
    private static void hint(List<Component> list, HantianAction action, Component key)
    {
        if (!HantianRules.enabled(Minecraft.m_91087_().f_91074_, action)) return;
        Component label = switch (action)
        {
            case PUNCH -> Component.m_237115_("hantian.teldavo_cultivation.move.punch");
            case GUARD -> Component.m_237115_("hantian.teldavo_cultivation.move.guard");
            default -> action.spell.displayName();
        };
        String book = label.getString();
        // Keeps only the text after the separator character, and only when it appears past the
        // first position; otherwise the whole label is used.
        int separator = book.indexOf(0x30fb);
        if (separator > 0) book = book.substring(separator + 1);
        list.add(key.m_6881_().m_130946_(" · ").m_130946_(book));
    }
}
