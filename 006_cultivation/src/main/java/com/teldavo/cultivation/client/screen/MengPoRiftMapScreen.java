/*
 * Shows a 128 by 128 colour map centred on a point chosen by the server and lets the player pick
 * either a spot on it or a known pupil from a side list, then sends that choice back under the
 * packet's nonce. The static open method routes each incoming packet: one with no pixels starts a
 * fresh view, either resetting an open screen with the same nonce or opening a new one, while one
 * with pixels patches rows into the open screen only when its nonce, centre and scale all match.
 * Rows land in the colors array and are copied to a dynamic texture by upload. That texture is
 * registered once per screen and unregistered by the override that clears texture and atlas.
 * Panning or zooming sends a navigation request and locks selection until the next fresh view
 * arrives, and closing records the nonce in CLOSED so later packets for it are ignored.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.companion.MentorPupilLayout;
import com.teldavo.cultivation.cultivation.companion.MentorPupils;
import com.teldavo.cultivation.network.MengPoMapChoicePacket;
import com.teldavo.cultivation.network.MengPoMapPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MengPoRiftMapScreen extends StyledPopupScreen {
    /**
     * Nonces of dismissed screens, shared by every instance; open drops any packet whose nonce is
     * listed here, and insertion order lets the close override evict the oldest entries first.
     */
    private static final LinkedHashSet<UUID> CLOSED = new LinkedHashSet<>();
    private MengPoMapPacket data;
    /**
     * Row-major pixels at index row * 128 + column; cells not yet received keep the grey filler
     * 0xff464952.
     */
    private final int[] colors = new int[128 * 128];
    /**
     * Null before the texture is built and after it is released, in which case upload skips the
     * GPU copy.
     */
    private DynamicTexture atlas;
    /**
     * Set by pan and cleared only when open receives a fresh empty-pixel packet for this nonce;
     * while set, further pans, map clicks and pupil clicks are ignored.
     */
    private boolean navigating;
    private ResourceLocation texture;
    private MentorPupilLayout layout;
    /**
     * World block coordinates of the picked map spot; drawn and sent only while selected is true
     * and selectedPupil is null.
     */
    private int selectedX;
    private int selectedZ;
    /**
     * Index of the first visible pupil row; renderPupils clamps it every frame.
     */
    private int scroll;
    private boolean selected;
    /**
     * Set by the confirm action so the close override does not also send its own packet.
     */
    private boolean submitted;
    private UUID selectedPupil;
    private Button confirm;
    /**
     * The bar reads and writes scroll through these lambdas, so dragging and the mouse wheel move
     * the same value.
     */
    private final PopupScrollBar scrollbar = new PopupScrollBar(() -> scroll, value -> scroll = value);

    /**
     * Any pixels in the packet are copied from index firstRow * 128; for example firstRow 10 with
     * 256 pixels fills rows 10 and 11 and leaves the rest grey.
     */
    public MengPoRiftMapScreen(MengPoMapPacket packet) {
        super(Component.m_237115_("screen.teldavo_cultivation.mengpo.rift.title"));
        this.data = packet;
        Arrays.fill(colors, 0xff464952);
        if (packet.pixels().length > 0)
            System.arraycopy(packet.pixels(), 0, colors, packet.firstRow() * 128, packet.pixels().length);
    }

    public static void open(MengPoMapPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (CLOSED.contains(packet.nonce()))
            return;
        // An empty pixel array marks a new map view (first open or the result of a pan or zoom);
        // its rows follow in later packets.
        if (packet.pixels().length == 0) {
            // The open screen is reset in place and keeps its own pupil list, because the rebuilt
            // record copies map.data.pupils() instead of the packet's.
            if (mc.f_91080_ instanceof MengPoRiftMapScreen map && map.data.nonce().equals(packet.nonce())) {
                map.data = new MengPoMapPacket(packet.nonce(), packet.x(), packet.z(), packet.pixels(),
                        map.data.pupils(), packet.blocksPerPixel(), 0);
                map.selected = false;
                map.selectedPupil = null;
                map.navigating = false;
                map.confirm.f_93623_ = false;
                // Blanking and re-uploading every cell shows an empty map until the new rows
                // arrive.
                Arrays.fill(map.colors, 0xff464952);
                map.upload(0, map.colors.length);
            } else
                mc.m_91152_(new MengPoRiftMapScreen(packet));
        } else if (mc.f_91080_ instanceof MengPoRiftMapScreen map && map.data.nonce().equals(packet.nonce())
                && map.data.x() == packet.x() && map.data.z() == packet.z()
                && map.data.blocksPerPixel() == packet.blocksPerPixel()) {
            // Rows are applied only when nonce, centre and blocksPerPixel all match, so rows of a
            // view replaced by a pan are dropped. Example: firstRow 32 with 512 pixels writes
            // indices 4096 to 4607, which are rows 32 to 35.
            int start = packet.firstRow() * 128;
            System.arraycopy(packet.pixels(), 0, map.colors, start, packet.pixels().length);
            map.upload(start, packet.pixels().length);
        }
    }

    /**
     * Each cell i goes to column i % 128 and row i / 128, so i = 300 lands at column 44, row 2;
     * the texture is refreshed once after the whole range is written.
     */
    private void upload(int start, int length) {
        // Without a texture the data still sits in colors, and the full upload done when the
        // texture is created copies it then.
        if (atlas == null || atlas.m_117991_() == null)
            return;
        NativeImage image = atlas.m_117991_();
        for (int i = start; i < start + length; i++) {
            int c = colors[i];
            // swap red and blue for the image's pixel layout
            image.m_84988_(i % 128, i / 128,
                    0xff000000 | ((c & 255) << 16) | (c & 65280) | ((c >>> 16) & 255));
        }
        atlas.m_117985_();
    }

    private Component tr(String s) {
        return Component.m_237115_("screen.teldavo_cultivation.mengpo.rift." + s);
    }

    private Component rescue(String s, Object... a) {
        return Component.m_237110_("mentorship.rescue." + s, a);
    }

    /**
     * Lays the screen out again from the current size: resets the scrollbar, fits the layout, and
     * rebuilds the close, confirm, four arrow and optional centre buttons.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        scrollbar.reset();
        layout = MentorPupilLayout.fit(f_96543_, f_96544_);
        addClose(layout.x(), layout.y(), layout.width());
        // The texture is built only once, so laying the screen out again keeps the same atlas and
        // its pixels.
        if (atlas == null) {
            atlas = new DynamicTexture(128, 128, false);
            texture = f_96541_.m_91097_().m_118490_("mengpo_rift_map", atlas);
            upload(0, colors.length);
        }
        // With no pupil chosen, confirm sends the map coordinates with the navigation flag false,
        // otherwise a pupil choice; submitted is set before the close call that follows.
        confirm = m_142416_(PopupButton.primary(tr("confirm"), b -> {
            submitted = true;
            ModNetwork.CHANNEL.sendToServer(selectedPupil == null
                    ? new MengPoMapChoicePacket(data.nonce(), selectedX, selectedZ, false)
                    : MengPoMapChoicePacket.pupil(data.nonce(), selectedPupil));
            m_7379_();
        }).bounds(f_96543_ / 2 - 90, layout.y() + layout.height() - 27, 180, 20).build());
        // A new button object replaces the old one on each layout, so its enabled state is copied
        // from the current selection.
        confirm.f_93623_ = selected && !navigating;
        // Each arrow sits just outside one edge of the map and pans by one full map width in that
        // direction.
        int left = layout.mapX();
        int top = layout.mapY();
        int size = layout.mapSize();
        m_142416_(PopupButton.secondary(Component.m_237113_("←"), b -> pan(-1, 0))
                .bounds(left - 24, top + size / 2 - 10, 20, 20).build());
        m_142416_(PopupButton.secondary(Component.m_237113_("→"), b -> pan(1, 0))
                .bounds(left + size + 4, top + size / 2 - 10, 20, 20).build());
        m_142416_(PopupButton.secondary(Component.m_237113_("↑"), b -> pan(0, -1))
                .bounds(left + size / 2 - 10, top - 23, 20, 20).build());
        m_142416_(PopupButton.secondary(Component.m_237113_("↓"), b -> pan(0, 1))
                .bounds(left + size / 2 - 10, top + size + 3, 20, 16).build());
        // Only maps of at least 78 px leave room for this button.
        if (size >= 78)
            m_142416_(PopupButton.secondary(tr("center"), b -> pan(0, 0))
                    .bounds(left - 3, top - 23, 32, 20).build());
    }

    /**
     * Blocks covered by the map's width; at 4 blocks per pixel that is 512.
     */
    private int span() {
        return 128 * data.blocksPerPixel();
    }

    /**
     * Offsets of magnitude 1 step the centre one span east, west, north or south; z of -2 halves
     * blocksPerPixel and +2 doubles it; 0,0 comes from the centre button. While navigating the
     * call does nothing.
     */
    private void pan(int x, int z) {
        if (navigating)
            return;
        // The new centre is computed in long so it cannot overflow int; for example x 29,998,000
        // with span 2048 panned east gives 30,000,048, beyond 29,998,944, so the step is refused.
        if (Math.abs(x) + Math.abs(z) == 1 && (Math.abs((long) data.x() + x * span()) > 29998944L
                || Math.abs((long) data.z() + z * span()) > 29998944L))
            return;
        // A zoom is refused when validScale rejects the halved or doubled scale.
        if (Math.abs(z) == 2 && !MengPoMapPacket.validScale(z < 0
                ? data.blocksPerPixel() / 2 : data.blocksPerPixel() * 2))
            return;
        // Selection is dropped and confirm disabled until the new view arrives, since the old
        // coordinates no longer fit it.
        navigating = true;
        selected = false;
        confirm.f_93623_ = false;
        ModNetwork.CHANNEL.sendToServer(new MengPoMapChoicePacket(data.nonce(), x, z, true));
    }

    /**
     * Drawn only on maps of 96 px or more. The bar is a quarter of the map's width, so its label
     * is span() / 4 blocks (128 for a span of 512); the backdrop widens to fit the label when that
     * is longer.
     */
    private void drawMapKey(GuiGraphics g, int left, int top, int size) {
        if (size < 96)
            return;
        int width = size / 4;
        int x = left + 5;
        int y = top + size - 5;
        Component scale = Component.m_237110_("screen.teldavo_cultivation.mengpo.rift.scale", span() / 4);
        g.m_280509_(x - 2, y - 13, x + Math.max(width, f_96547_.m_92852_(scale)) + 3, y + 3, 0xb41e272c);
        g.m_280509_(x, y, x + width, y + 1, 0xffeef7ed);
        g.m_280509_(x, y - 2, x + 1, y + 1, 0xffeef7ed);
        g.m_280509_(x + width - 1, y - 2, x + width, y + 1, 0xffeef7ed);
        g.m_280614_(f_96547_, scale, x, y - 12, 0xffeef7ed, false);
        Component north = tr("north");
        int nx = left + size - 5 - f_96547_.m_92852_(north);
        g.m_280509_(nx - 3, top + 3, left + size - 2, top + f_96547_.f_92714_ + 6, 0xb41e272c);
        g.m_280614_(f_96547_, north, nx, top + 5, 0xffeef7ed, false);
    }

    private void playerMarker(GuiGraphics g) {
        LocalPlayer player = f_96541_.f_91074_;
        if (player == null)
            return;
        // Player position as a fraction of the map measured from its centre: with centre x 1000
        // and span 512, a player at x 1128 gives 0.75. Positions outside [0, 1) draw nothing.
        double x = .5 + (player.m_20185_() - data.x()) / span();
        double z = .5 + (player.m_20189_() - data.z()) / span();
        if (x < 0 || x >= 1 || z < 0 || z >= 1)
            return;
        PoseStack pose = g.m_280168_();
        int left = layout.mapX();
        int top = layout.mapY();
        int size = layout.mapSize();
        // Marker drawing is limited to the map square, and the finally block pops the pose and
        // ends that limit even if a draw throws.
        g.m_280588_(left, top, left + size, top + size);
        pose.m_85836_();
        try {
            pose.m_85837_(left + x * size, top + z * size, 0);
            // The arrow is turned by 180 degrees plus the player's rotation, so it points the way
            // the player faces.
            pose.m_252781_(Axis.f_252403_.m_252977_(180 + player.m_146908_()));
            g.m_280509_(-1, -5, 2, -3, 0xff17353e);
            g.m_280509_(-2, -3, 3, 0, 0xff17353e);
            g.m_280509_(-3, 0, 4, 4, 0xff17353e);
            g.m_280509_(0, -4, 1, -2, 0xffacffed);
            g.m_280509_(-1, -2, 2, 1, 0xff54f1d4);
            g.m_280509_(-2, 1, 3, 3, 0xff54f1d4);
        } finally {
            pose.m_85849_();
            g.m_280618_();
        }
    }

    /**
     * Draw order sets layering: frame, map, key, selection cross, player marker, caption, pupil
     * list, widgets, and finally the hover tooltip on top.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        popup(g, layout.x(), layout.y(), layout.width(), layout.height());
        int left = layout.mapX();
        int top = layout.mapY();
        int size = layout.mapSize();
        UnifiedPopupStyle.card(g, left - 3, top - 3, size + 6, size + 6, false);
        g.m_280411_(texture, left, top, size, size, 0, 0, 128, 128, 128, 128);
        drawMapKey(g, left, top, size);
        if (selected && selectedPupil == null) {
            // Block coordinate to screen pixel, the inverse of the click mapping: with span 512
            // and size 128, a spot 64 blocks east of centre gives (64 + 256) * 128 / 512 = 80 px
            // from left.
            int x = left + (selectedX - data.x() + span() / 2) * size / span();
            int z = top + (selectedZ - data.z() + span() / 2) * size / span();
            g.m_280509_(x - 5, z, x + 6, z + 1, 0xffffdd55);
            g.m_280509_(x, z - 5, x + 1, z + 6, 0xffffdd55);
        }
        playerMarker(g);
        // The hover caption runs the same conversion as a click, so the shown coordinates match
        // what clicking there would select.
        Component caption = layout.mapContains(mx, my)
                ? Component.m_237110_("screen.teldavo_cultivation.mengpo.rift.coords",
                data.x() - span() / 2 + (mx - left) * span() / size,
                data.z() - span() / 2 + (my - top) * span() / size)
                : tr("map_hint");
        fitted(g, caption, left, top + size + 21, size, 0xff2f4863);
        renderPupils(g);
        super.m_88315_(g, mx, my, partial);
        int hover = layout.rowAt(mx, my, scroll, data.pupils().size());
        if (hover >= 0) {
            MentorPupils.Row row = data.pupils().get(hover);
            g.m_280245_(f_96541_.f_91062_, List.of(
                    row.name().m_7532_(), row.realm().m_7532_(), location(row).m_7532_()), mx, my);
        }
    }

    private void renderPupils(GuiGraphics g) {
        int left = layout.listX();
        int w = layout.listWidth() - 10;
        UnifiedPopupStyle.section(g, f_96547_, rescue("list"), left, layout.mapY() - 23, layout.listWidth());
        // Clamped to [0, max(0, pupils - visibleRows)] each frame, so a shorter list or smaller
        // layout cannot leave the view past the end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, data.pupils().size() - layout.visibleRows())));
        if (data.pupils().isEmpty())
            fitted(g, rescue("empty"), left + 5, layout.mapY() + 8, w - 10, 0xff607385);
        for (int i = 0; i < layout.visibleRows() && i + scroll < data.pupils().size(); i++) {
            MentorPupils.Row r = data.pupils().get(i + scroll);
            int y = layout.rowY(i);
            // Cards are 42 px high inside 44 px row slots, matching the scrollbar height of
            // visibleRows * 44.
            UnifiedPopupStyle.card(g, left, y, w, 42, r.id().equals(selectedPupil));
            // A danger label takes a 32 px badge, and the name is shifted and narrowed by that
            // much.
            int badge = r.danger() ? 32 : 0;
            if (r.danger())
                fitted(g, rescue("danger"), left + 5, y + 5, 28, 0xffb52e37);
            fitted(g, r.name(), left + 5 + badge, y + 5, w - 10 - badge,
                    r.known() ? 0xff2f4863 : 0xff607385);
            // For dead pupils the rescue text is appended to a copy of the realm and the line
            // turns red.
            Component realm = r.dead()
                    ? r.realm().m_6881_().m_130946_(" ").m_7220_(rescue("dead")) : r.realm();
            fitted(g, realm, left + 5, y + 17, w - 10, r.dead() ? 0xffb52e37 : 0xff607385);
            fitted(g, location(r), left + 5, y + 29, w - 10, 0xff607385);
        }
        scrollbar.beginFrame();
        scrollbar.render(g, left + layout.listWidth() - 6, layout.mapY(), 5, layout.visibleRows() * 44,
                layout.visibleRows(), Math.max(0, data.pupils().size() - layout.visibleRows()));
    }

    /**
     * Coordinates are floored so a negative position such as -0.5 shows as -1 instead of 0.
     */
    private Component location(MentorPupils.Row r) {
        return r.known() ? rescue("location", r.dimension(),
                (int) Math.floor(r.position().f_82479_), (int) Math.floor(r.position().f_82480_),
                (int) Math.floor(r.position().f_82481_)) : rescue("unknown");
    }

    /**
     * Shrinks text uniformly to fit max but never enlarges it; a 140 px string in 70 px is drawn
     * at scale 0.5, and Math.max(1, ...) avoids dividing by zero for empty text.
     */
    private void fitted(GuiGraphics g, Component text, int x, int y, int max, int color) {
        float scale = Math.min(1, (float) max / Math.max(1, f_96547_.m_92852_(text)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        g.m_280614_(f_96547_, text, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    /**
     * Checked in order: scrollbar, pupil row, then map; a hit on one stops the rest.
     */
    @Override
    public boolean m_6375_(double x, double y, int button) {
        if (scrollbar.mouseClicked(x, y, button))
            return true;
        int row = layout.rowAt(x, y, scroll, data.pupils().size());
        if (!navigating && button == 0 && row >= 0) {
            MentorPupils.Row r = data.pupils().get(row);
            // Only pupils with a known location can be chosen; clicking an unknown one clears the
            // selection and disables confirm.
            selected = r.known();
            selectedPupil = selected ? r.id() : null;
            confirm.f_93623_ = selected;
            return true;
        }
        if (!navigating && button == 0 && layout.mapContains(x, y)) {
            // Screen pixel to block coordinate, computed in double then truncated; at span 512 and
            // size 128, a click 80 px from left gives centre - 256 + 320 = centre + 64.
            selectedX = data.x() - span() / 2 + (int) ((x - layout.mapX()) * span() / layout.mapSize());
            selectedZ = data.z() - span() / 2 + (int) ((y - layout.mapY()) * span() / layout.mapSize());
            selected = true;
            selectedPupil = null;
            confirm.f_93623_ = true;
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // Wheel over the map zooms: scrolling up sends -2, which halves blocksPerPixel.
        if (layout.mapContains(x, y) && delta != 0) {
            pan(0, delta > 0 ? -2 : 2);
            return true;
        }
        if (x >= layout.listX() && x < layout.listX() + layout.listWidth()
                && y >= layout.mapY() && y < layout.mapY() + layout.visibleRows() * 44) {
            // Wheel over the list moves exactly one row per event whatever the delta size, clamped
            // to the scroll range.
            scroll = Math.max(0, Math.min(Math.max(0, data.pupils().size() - layout.visibleRows()),
                    scroll - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // The scrollbar gets the drag first so a bar drag is not also handled by the widgets
        // below.
        return scrollbar.mouseDragged(x, y, button) || super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return scrollbar.mouseReleased(button) || super.m_6348_(x, y, button);
    }

    @Override
    public void m_7861_() {
        // Unregisters the texture and drops both references; a later layout pass sees a null atlas
        // and builds a new one.
        if (texture != null) {
            f_96541_.m_91097_().m_118513_(texture);
            texture = null;
            atlas = null;
        }
    }

    @Override
    public void m_7379_() {
        // Recording the nonce here makes open ignore any rows or new views still in flight for
        // this request.
        CLOSED.add(data.nonce());
        // keep only the most recent closed nonces
        while (CLOSED.size() > 64)
            CLOSED.remove(CLOSED.iterator().next());
        // Unless confirm already sent a choice, a packet for this nonce with zero coordinates and
        // its last flag set is sent.
        if (!submitted)
            ModNetwork.CHANNEL.sendToServer(new MengPoMapChoicePacket(data.nonce(), 0, 0, false, true));
        super.m_7379_();
    }

    public boolean m_7043_() {
        return false;
    }
}
