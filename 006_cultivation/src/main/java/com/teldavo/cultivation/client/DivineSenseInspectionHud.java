/*
 * Keeps the latest inspection packet for the current dimension and draws its lines as a centred,
 * wrapped text block above the bottom of the screen. receive stores the packet and sets a short
 * expiry. tick and render both drop the packet once the level changes or the expiry passes. render
 * also drops it when the inspected entity is gone or no longer matches the packet's UUID. Wrapped
 * lines are cached and rebuilt only when the width or language changes, or when layoutWidth has
 * been reset to -1.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.DivineSenseInspectionPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DivineSenseInspectionHud {
    /**
     * Level the snapshot belongs to; once the current level is a different one, the snapshot is
     * discarded.
     */
    private static ClientLevel world;
    private static DivineSenseInspectionPacket snapshot;
    /**
     * Level time at which the snapshot lapses; each matching packet pushes it 12 ticks ahead, so
     * the text vanishes soon after packets stop.
     */
    private static long expires;
    /**
     * A layoutWidth of -1 never matches a computed width, which is at least 100, so it forces a
     * re-wrap on the next render.
     */
    private static int layoutWidth = -1; private static String language = "";
    private static List<FormattedCharSequence> wrapped = List.of();
    private DivineSenseInspectionHud() {}

    public static final IGuiOverlay OVERLAY = (gui, gfx, partial, width, height) -> render(gfx, width, height);
    public static void clear() { world = null; snapshot = null; wrapped = List.of(); layoutWidth = -1; }
    public static void receive(DivineSenseInspectionPacket p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Packets for another dimension are ignored and leave the current snapshot in place, while
        // an empty line list clears it.
        if (level == null || !level.m_46472_().m_135782_().equals(p.dimension())) return;
        if (p.lines().isEmpty()) { clear(); return; }
        // Only changed text or a new level forces a re-wrap; a refresh with identical lines keeps
        // the cached layout and just extends the expiry.
        if (world != level || snapshot == null || !snapshot.lines().equals(p.lines())) layoutWidth = -1;
        world = level; snapshot = p; expires = level.m_46467_() + 12L;
    }
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (snapshot != null && (mc.f_91073_ != world || mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91073_.m_46467_() >= expires)) clear();
    }
    private static void render(GuiGraphics gfx, int width, int height) {
        Minecraft mc = Minecraft.m_91087_(); ClientLevel level = mc.f_91073_;
        if (snapshot == null) return;
        if (level != world || level == null || level.m_46467_() >= expires) { clear(); return; }
        Entity target = level.m_6815_(snapshot.entityId());
        if (target == null || !target.m_6084_() || !target.m_20148_().equals(snapshot.uuid())) { clear(); return; }
        // These checks skip drawing but keep the snapshot, so the text reappears if they pass
        // again before expiry.
        if (mc.f_91074_ == null || !mc.f_91074_.m_6084_() || mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        // Example: width 300 gives 276, width 100 gives 76 which is raised to 100, and very wide
        // screens cap at 620.
        int maxWidth = Math.max(100, Math.min(620, width - 24));
        if (layoutWidth != maxWidth || !language.equals(mc.f_91066_.f_92075_)) {
            var lines = new ArrayList<FormattedCharSequence>();
            for (Component row : snapshot.lines()) lines.addAll(mc.f_91062_.m_92923_(row, maxWidth));
            wrapped = List.copyOf(lines); layoutWidth = maxWidth; language = mc.f_91066_.f_92075_;
        }
        int lineHeight = mc.f_91062_.f_92710_ + 2;
        // Shrinks the block to fit above a 102-pixel margin: height 240 with 30 lines of 11 pixels
        // gives 138/330, clamped up to 0.55, while short blocks stay at 1.0.
        float scale = Math.min(1.0F, Math.max(0.55F, (height - 60.0F - 42.0F) / Math.max(1, wrapped.size() * lineHeight)));
        int preferredBottom = height - 82;
        // Places the top so the scaled block ends exactly at preferredBottom.
        float y = preferredBottom - wrapped.size() * lineHeight * scale;
        gfx.m_280168_().m_85836_(); gfx.m_280168_().m_252880_(width / 2.0F, y, 0.0F); gfx.m_280168_().m_85841_(scale, scale, 1.0F);
        for (FormattedCharSequence row : wrapped) {
            int w = mc.f_91062_.m_92724_(row); int x = -w / 2;
            gfx.m_280509_(x - 3, -1, w / 2 + 3, mc.f_91062_.f_92710_ + 1, 0x880B101A);
            gfx.m_280649_(mc.f_91062_, row, x, 0, 0xFFE9E4FF, true);
            // Moves down one line in the scaled space, so line spacing shrinks along with the
            // text.
            gfx.m_280168_().m_252880_(0.0F, lineHeight, 0.0F);
        }
        gfx.m_280168_().m_85849_();
    }
}
