/*
 * Keeps the latest training-dummy DPS value sent by packet and draws it as one centred line above
 * the bottom HUD during RenderGuiEvent.Post. receive writes shared static state: a weak reference
 * to the current level, the level's m_46467_ reading at arrival, and an active flag. render reads
 * that state and draws the line only for the same level and while no screen is open. render
 * switches the line off once more than 20 of those units pass without a new packet. displayed
 * exposes the stored value.
 */
package com.teldavo.cultivation.client.training;

import com.teldavo.cultivation.network.DummyDpsPacket;
import com.teldavo.cultivation.training.DummyDamage;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shows the training dummy DPS line above the hotbar while updates keep arriving. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TrainingDummyDpsHud {
    /**
     * Weak reference to the level that sent the last update, so render can spot a level change
     * without keeping the old level alive.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static double value;
    /**
     * The level's m_46467_ reading when the last packet arrived; render measures age against it.
     */
    private static long received;
    private static boolean active;

    public static void receive(DummyDpsPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return;
        world = new WeakReference<>(minecraft.f_91073_);
        received = minecraft.f_91073_.m_46467_();
        // NaN, infinite or negative damage is handled like an inactive packet, and value is reset
        // to 0.
        active = packet.active() && Double.isFinite(packet.damage()) && packet.damage() >= 0.0D;
        value = active ? packet.damage() : 0.0D;
    }

    public static double displayed() { return value; }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // These checks only skip drawing without clearing active, so the line reappears if they
        // stop holding before it ages out.
        if (!active || minecraft.f_91073_ == null || world.get() != minecraft.f_91073_
                || minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ != null) return;
        long age = minecraft.f_91073_.m_46467_() - received;
        // A negative age or a gap over 20 turns the line off until the next packet; for example
        // received 1000 and now 1021 gives age 21.
        if (age < 0L || age > 20L) {
            active = false;
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        MutableComponent text = Component.m_237110_("hud.teldavo_cultivation.training_dps",
                DummyDamage.text(value));
        // The lift is the taller of Forge's left and right HUD stack heights, at least 39, or 49
        // when the GUI is not a ForgeGui.
        int gui = minecraft.f_91065_ instanceof ForgeGui forge
                ? Math.max(39, Math.max(forge.leftHeight, forge.rightHeight))
                : 49;
        int width = minecraft.f_91062_.m_92852_(text);
        int x = (graphics.m_280182_() - width) / 2;
        // Example: a GUI height of 240 with gui 49 gives y = 240 - 49 - 9 - 4 = 178, and y is
        // never less than 4.
        int y = Math.max(4, graphics.m_280206_() - gui - 9 - 4);
        graphics.m_280614_(minecraft.f_91062_, text, x, y, 0xFFF1D58A, true);
    }
}
