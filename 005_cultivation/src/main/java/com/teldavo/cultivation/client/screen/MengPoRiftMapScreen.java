/*
 * Shows a 128×128 colour map from a MengPoMapPacket as a square covering 2048 blocks centred on
 * the packet's x and z. A left click picks a world coordinate to confirm, and four arrow buttons
 * ask the server to pan. Every MengPoMapChoicePacket sent carries the map's nonce, and closing
 * without confirming sends a cancel-flagged choice. Nonces of closed maps go into a static set
 * capped at 64, so a later packet with a remembered nonce does not reopen the screen. The texture
 * is released whenever setup reruns and when the screen is removed.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.network.MengPoMapChoicePacket;
import com.teldavo.cultivation.network.MengPoMapPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** 裂隙地图选择屏：显示服务端发来的 128×128 地图，点击选择坐标并确认或平移。 */
public final class MengPoRiftMapScreen extends StyledPopupScreen {
    /**
     * Insertion-ordered so that, once the cap is passed, the oldest nonce is the one evicted.
     */
    private static final LinkedHashSet<UUID> CLOSED = new LinkedHashSet<>();
    private final MengPoMapPacket data; private ResourceLocation texture; private int left; private int top; private int size; private int selectedX; private int selectedZ; private boolean selected; private boolean submitted; private Button confirm;
    public MengPoRiftMapScreen(MengPoMapPacket packet) { super(Component.m_237115_("screen.teldavo_cultivation.mengpo.rift.title")); this.data = packet; }
    /**
     * A packet whose nonce was already closed is ignored instead of reopening the map.
     */
    public static void open(MengPoMapPacket packet) { if (!CLOSED.contains(packet.nonce())) Minecraft.m_91087_().m_91152_(new MengPoRiftMapScreen(packet)); }
    private Component tr(String key) { return Component.m_237115_("screen.teldavo_cultivation.mengpo.rift." + key); }
    @Override protected void m_7856_() {
        // Setup can run more than once on the same instance, so the previous texture is released
        // before a new one is registered under the same name.
        super.m_7856_(); if (texture != null) { f_96541_.m_91097_().m_118513_(texture); texture = null; }
        // Size is at most 256 and leaves 80 px of width and 112 px of height free, e.g. a 427×240
        // window gives min(256, 347, 128) = 128, left 149, top 52.
        size = Math.min(256, Math.min(f_96543_ - 80, f_96544_ - 112)); left = (f_96543_ - size) / 2; top = (f_96544_ - size) / 2 - 4; addClose(left - 30, top - 46, size + 60);
        NativeImage image = new NativeImage(128, 128, false);
        // Pixels are row-major (x = i % 128, y = i / 128); red and blue bytes are swapped and
        // alpha forced opaque, e.g. 0x123456 becomes 0xFF563412.
        for (int i = 0; i < 128 * 128; i++) { int c = data.pixels()[i]; image.m_84988_(i % 128, i / 128, 0xFF000000 | ((c & 255) << 16) | (c & 0xFF00) | ((c >>> 16) & 255)); }
        texture = f_96541_.m_91097_().m_118490_("mengpo_rift_map", new DynamicTexture(image));
        // Confirm sends the last clicked coordinate with the pan flag false and sets submitted so
        // closing skips the cancel; it starts enabled only if a point was already selected.
        confirm = m_142416_(PopupButton.primary(tr("confirm"), b -> { submitted = true; ModNetwork.CHANNEL.sendToServer(new MengPoMapChoicePacket(data.nonce(), selectedX, selectedZ, false)); m_7379_(); }).bounds(f_96543_ / 2 - 90, top + size + 31, 180, 20).build()); confirm.f_93623_ = selected;
        m_142416_(PopupButton.secondary(Component.m_237113_("←"), b -> pan(-1, 0)).bounds(left - 24, top + size / 2 - 10, 20, 20).build());
        m_142416_(PopupButton.secondary(Component.m_237113_("→"), b -> pan(1, 0)).bounds(left + size + 4, top + size / 2 - 10, 20, 20).build());
        m_142416_(PopupButton.secondary(Component.m_237113_("↑"), b -> pan(0, -1)).bounds(f_96543_ / 2 - 10, top - 23, 20, 20).build());
        m_142416_(PopupButton.secondary(Component.m_237113_("↓"), b -> pan(0, 1)).bounds(left + size + 4, top + size - 20, 20, 20).build());
    }
    /**
     * The direction travels in the x/z fields with the pan flag true, and the selection is cleared
     * so confirm stays disabled until the next click.
     */
    private void pan(int x, int z) { ModNetwork.CHANNEL.sendToServer(new MengPoMapChoicePacket(data.nonce(), x, z, true)); selected = false; confirm.f_93623_ = false; }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g); popup(g, left - 30, top - 46, size + 60, size + 104); UnifiedPopupStyle.card(g, left - 3, top - 3, size + 6, size + 6, false); g.m_280163_(texture, left, top, 0, 0, size, size, size, size);
        // Maps the world point back to pixels, e.g. size 256 and selectedX = data.x()+24 gives
        // left + 1048*256/2048 = left+131, then draws an 11-px cross there.
        if (selected) { int x = left + (selectedX - data.x() + 1024) * size / 2048, z = top + (selectedZ - data.z() + 1024) * size / 2048; g.m_280509_(x - 5, z, x + 6, z + 1, 0xFFFFDD55); g.m_280509_(x, z - 5, x + 1, z + 6, 0xFFFFDD55); }
        // The hover readout applies the reverse mapping with integer division and shows only while
        // the cursor is inside the map square.
        g.m_280614_(f_96547_, tr("unexplored"), left, top + size + 7, 0xFF607385, false); if (mx >= left && mx < left + size && my >= top && my < top + size) g.m_280614_(f_96547_, Component.m_237110_("screen.teldavo_cultivation.mengpo.rift.coords", data.x() - 1024 + (mx - left) * 2048 / size, data.z() - 1024 + (my - top) * 2048 / size), left, top + size + 19, 0xFF2F4863, false); super.m_88315_(g,mx,my,partial);
    }
    @Override public boolean m_6375_(double x, double y, int button) {
        // E.g. size 256 and a click 64 px right of left gives selectedX = data.x() - 1024 + 512 =
        // data.x() - 512.
        if (button == 0 && x >= left && x < left + size && y >= top && y < top + size) { selectedX = data.x() - 1024 + (int)((x - left) * 2048 / (double) size); selectedZ = data.z() - 1024 + (int)((y - top) * 2048 / (double) size); selected = true; confirm.f_93623_ = true; return true; }
        return super.m_6375_(x,y,button);
    }
    /**
     * Frees the registered texture when the screen is removed, and nulls it so a later setup does
     * not free it twice.
     */
    @Override public void m_7861_() { if (texture != null) { f_96541_.m_91097_().m_118513_(texture); texture = null; } }
    /**
     * Records the nonce, evicting the oldest beyond 64, then sends the five-argument cancel choice
     * unless confirm already submitted.
     */
    @Override public void m_7379_() { CLOSED.add(data.nonce()); while (CLOSED.size() > 64) CLOSED.remove(CLOSED.iterator().next()); if (!submitted) ModNetwork.CHANNEL.sendToServer(new MengPoMapChoicePacket(data.nonce(), 0, 0, false, true)); super.m_7379_(); }
    @Override public boolean m_7043_() { return false; }
}
