/*
 * Shows a 128×128 map image from a packet as a scaled square, lets the player click a point, and
 * sends the chosen world coordinates back to the server. The packet's x and z are the map centre
 * and the square spans 2048 blocks, so one linear mapping converts between screen pixels and
 * coordinates for the marker, the hover text and clicks. Arrow buttons send a pan request and
 * clear the selection, confirm sends the picked point, and closing without confirming sends a
 * cancel. A static set of closed nonces keeps a packet whose nonce was already closed from
 * reopening the screen.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.teldavo.cultivation.network.MengPoMapChoicePacket;
import com.teldavo.cultivation.network.MengPoMapPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MengPoRiftMapScreen extends Screen {
    /**
     * Nonces of screens already closed, in insertion order so the oldest can be evicted first;
     * static so it lasts across screen instances.
     */
    private static final LinkedHashSet<UUID> CLOSED = new LinkedHashSet<>();
    private final MengPoMapPacket data;
    private ResourceLocation texture;
    private int left;
    private int top;
    private int size;
    private int selectedX;
    private int selectedZ;
    private boolean selected;
    private boolean submitted;
    private Button confirm;

    public MengPoRiftMapScreen(MengPoMapPacket data) {
        super(Component.m_237115_("screen.teldavo_cultivation.mengpo.rift.title"));
        this.data = data;
    }

    public static void open(MengPoMapPacket data) {
        // A repeated packet carrying a closed nonce is ignored instead of reopening the map.
        if (!CLOSED.contains(data.nonce())) {
            Minecraft.m_91087_().m_91152_(new MengPoRiftMapScreen(data));
        }
    }

    private Component tr(String key) {
        return Component.m_237115_("screen.teldavo_cultivation.mengpo.rift." + key);
    }

    @Override
    protected void m_7856_() {
        // Releases the texture from an earlier run so that building the screen again does not
        // leave a texture behind.
        if (texture != null) {
            f_96541_.m_91097_().m_118513_(texture);
            texture = null;
        }
        // The square is at most 256 pixels and leaves 80 pixels of width and 112 of height for the
        // frame, title, text and buttons.
        size = Math.min(256, Math.min(f_96543_ - 80, f_96544_ - 112));
        left = (f_96543_ - size) / 2;
        top = (f_96544_ - size) / 2 - 4;
        NativeImage image = new NativeImage(128, 128, false);
        for (int index = 0; index < 128 * 128; index++) {
            int green = data.pixels()[index];
            // Swaps the lowest and third bytes and forces full alpha, so 0x00112233 is written as
            // 0xFF332211.
            image.m_84988_(index % 128, index / 128, 0xff000000 | ((green & 255) << 16) | (green & 65280) | ((green >>> 16) & 255));
        }
        texture = f_96541_.m_91097_().m_118490_("mengpo_rift_map", new DynamicTexture(image));

        confirm = m_142416_(Button.m_253074_(tr("confirm"), button -> {
            submitted = true;
            // The false flag marks a final choice; pan sends the same packet type with true and a
            // direction in place of coordinates.
            ModNetwork.CHANNEL.sendToServer(new MengPoMapChoicePacket(data.nonce(), selectedX, selectedZ, false));
            m_7379_();
        }).m_252987_(f_96543_ / 2 - 90, top + size + 31, 180, 20).m_253136_());
        // Confirm stays disabled until a point is clicked, and a rebuilt screen keeps the earlier
        // selection state.
        confirm.f_93623_ = selected;
        m_142416_(Button.m_253074_(Component.m_237113_("\u2190"), button -> pan(-1, 0)).m_252987_(left - 24, top + size / 2 - 10, 20, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("\u2192"), button -> pan(1, 0)).m_252987_(left + size + 4, top + size / 2 - 10, 20, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("\u2191"), button -> pan(0, -1)).m_252987_(f_96543_ / 2 - 10, top - 23, 20, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("\u2193"), button -> pan(0, 1)).m_252987_(left + size + 4, top + size - 20, 20, 20).m_253136_());
    }

    private void pan(int x, int z) {
        ModNetwork.CHANNEL.sendToServer(new MengPoMapChoicePacket(data.nonce(), x, z, true));
        // The server may send a new map for the panned view, so the old selection is dropped.
        selected = false;
        confirm.f_93623_ = false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280509_(left - 30, top - 46, left + size + 30, top + size + 58, 0xF21C2429);
        graphics.m_280509_(left - 3, top - 3, left + size + 3, top + size + 3, 0xFFD8BE80);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top - 40, 0xF6D99C);
        graphics.m_280163_(texture, left, top, 0.0F, 0.0F, size, size, size, size);
        if (selected) {
            // Each pixel covers 2048/size blocks; with size 256, a selectedX equal to data.x lands
            // at left + 128, the middle of the square.
            int x = left + (selectedX - data.x() + 1024) * size / 2048;
            int z = top + (selectedZ - data.z() + 1024) * size / 2048;
            graphics.m_280509_(x - 5, z, x + 6, z + 1, 0xFFFFDD55);
            graphics.m_280509_(x, z - 5, x + 1, z + 6, 0xFFFFDD55);
        }
        graphics.m_280614_(f_96547_, tr("unexplored"), left, top + size + 7, 0xC7CCD5, false);
        if (mouseX >= left && mouseX < left + size && mouseY >= top && mouseY < top + size) {
            // With size 256, the mouse at left + 64 shows data.x - 1024 + 512, which is data.x -
            // 512.
            graphics.m_280614_(f_96547_, Component.m_237110_("screen.teldavo_cultivation.mengpo.rift.coords",
                    data.x() - 1024 + (mouseX - left) * 2048 / size,
                    data.z() - 1024 + (mouseY - top) * 2048 / size),
                    left, top + size + 19, 0xF4E4C5, false);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= left && mouseX < left + size && mouseY >= top && mouseY < top + size) {
            // Uses double division so that clicks inside a pixel still map to the block under the
            // cursor before truncating.
            selectedX = data.x() - 1024 + (int) ((mouseX - left) * 2048D / size);
            selectedZ = data.z() - 1024 + (int) ((mouseY - top) * 2048D / size);
            selected = true;
            confirm.f_93623_ = true;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public void m_7861_() {
        // Frees the dynamic texture when the screen is removed; the null check lets this run after
        // the texture has already been released.
        if (texture != null) {
            f_96541_.m_91097_().m_118513_(texture);
            texture = null;
        }
    }

    @Override
    public void m_7379_() {
        CLOSED.add(data.nonce());
        // Keeps at most 64 nonces by dropping the oldest, so the set cannot grow without bound.
        while (CLOSED.size() > 64) {
            CLOSED.remove(CLOSED.iterator().next());
        }
        // Closing after confirm sends nothing more; otherwise the five-argument packet with a
        // trailing true tells the server the map was left without a choice.
        if (!submitted) {
            ModNetwork.CHANNEL.sendToServer(new MengPoMapChoicePacket(data.nonce(), 0, 0, false, true));
        }
        super.m_7379_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
