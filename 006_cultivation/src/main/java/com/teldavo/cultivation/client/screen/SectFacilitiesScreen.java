/*
 * Shows a sect's facility sites and members as two paged lists from a server-supplied tag and
 * sends the player's actions back to the server. request sends a first "view" and records a
 * request token and the screen it came from; receive builds a new screen only for the reply to the
 * latest token. Each later action goes through send, which issues a fresh token and disables all
 * buttons for a while. Layout is drawn on a fixed 620 by 400 canvas, scaled and centred to fit the
 * window, so mouse input is mapped back into canvas space.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestSectScreenPacket;
import com.teldavo.cultivation.network.SectFacilitiesActionPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

public final class SectFacilitiesScreen extends StyledPopupScreen {
    /**
     * Server snapshot that every list, flag, page number and revision is read from.
     */
    private final CompoundTag data;
    /**
     * Index of the highlighted site within the current page only, which is why receive keeps it
     * only when the page is unchanged.
     */
    private int selected;
    private int person;
    /**
     * Tick countdown set by send; while above zero every button is built disabled.
     */
    private int waiting;
    /**
     * Canvas scale, capped at 1; left and top centre the scaled canvas in the window.
     */
    private float scale;
    private float left;
    private float top;
    /**
     * Token of the latest request, static because the reply arrives before the next screen exists;
     * null means any reply is ignored.
     */
    private static UUID pending;
    /**
     * Screen that was open when request ran; a first reply is accepted only while that screen is
     * still current.
     */
    private static Screen origin;

    public SectFacilitiesScreen(CompoundTag tag) {
        super(tr("title"));
        data = tag.m_6426_();
    }

    /**
     * Starts with page 0 of both lists, an empty site key, a nil member UUID and revision 0.
     */
    public static void request(String id) {
        origin = Minecraft.m_91087_().f_91080_;
        pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectFacilitiesActionPacket(pending, id, "", "view", new UUID(0L, 0L), 0L, 0, 0));
    }

    public static void receive(UUID id, CompoundTag tag) {
        Minecraft mc = Minecraft.m_91087_();
        // Stale replies whose token is not the latest one are dropped, as are replies arriving
        // with no player or level.
        if (!id.equals(pending) || mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Ignores the reply if the player has moved to some unrelated screen since asking.
        if (!(mc.f_91080_ instanceof SectFacilitiesScreen) && mc.f_91080_ != origin) return;
        SectFacilitiesScreen next = new SectFacilitiesScreen(tag);
        if (mc.f_91080_ instanceof SectFacilitiesScreen old) {
            // Selections are page-relative, so they carry over only if the same page came back.
            if (old.data.m_128451_("Page") == tag.m_128451_("Page")) next.selected = old.selected;
            if (old.data.m_128451_("MemberPage") == tag.m_128451_("MemberPage")) next.person = old.person;
        }
        // Clearing the token makes a duplicate reply fail the check above.
        pending = null;
        mc.m_91152_(next);
    }

    private ListTag sites() { return data.m_128437_("Sites", 10); }
    private ListTag people() { return data.m_128437_("Members", 10); }
    /**
     * An empty tag stands in when the page has no sites, so callers read default values; selected
     * is clamped in m_7856_ before use.
     */
    private CompoundTag site() { return sites().isEmpty() ? new CompoundTag() : sites().m_128728_(selected); }
    private CompoundTag person() { return people().isEmpty() ? new CompoundTag() : people().m_128728_(person); }

    private void button(int x, int y, int w, int h, Component text, Runnable action, boolean enabled, boolean active) {
        PopupButton widget = m_142416_(new PopupButton(x, y, w, h, text, press -> action.run(), active));
        // Any pending request disables every button, whatever its own condition.
        widget.f_93623_ = enabled && waiting == 0;
    }

    /**
     * Sends the selected site key, the selected member's UUID or a nil UUID when it has none, and
     * the snapshot's Revision, plus the pages to return.
     */
    private void send(String action, int page, int memberPage) {
        waiting = 80;
        pending = UUID.randomUUID();
        CompoundTag member = person();
        ModNetwork.CHANNEL.sendToServer(new SectFacilitiesActionPacket(pending, data.m_128461_("Id"), site().m_128461_("Key"), action, member.m_128403_("Uuid") ? member.m_128342_("Uuid") : new UUID(0L, 0L), data.m_128454_("Revision"), page, memberPage));
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Example: window 500 by 300 gives min(492/620, 292/400) = 0.73, so left = (500 − 452.6) /
        // 2 ≈ 23.7 and top = 4.
        scale = Math.min(1.0F, Math.min((f_96543_ - 8.0F) / 620.0F, (f_96544_ - 8.0F) / 400.0F));
        left = (f_96543_ - 620.0F * scale) / 2.0F;
        top = (f_96544_ - 400.0F * scale) / 2.0F;
        addClose(0, 0, 620);
        // Keeps indices inside a list that may have shrunk: selected 5 with 3 sites becomes 2, and
        // an empty list gives 0.
        selected = Math.min(selected, Math.max(0, sites().size() - 1));
        person = Math.min(person, Math.max(0, people().size() - 1));
        for (int i = 0; i < sites().size(); i++) {
            int index = i;
            // Site rows are unlabeled buttons 47 units apart; their text is drawn in m_88315_ at
            // matching offsets.
            button(14, 63 + i * 47, 292, 43, Component.m_237119_(), () -> { selected = index; m_232761_(); }, true, i == selected);
        }
        for (int i = 0; i < people().size(); i++) {
            int index = i;
            button(320, 63 + i * 30, 286, 27, Component.m_237119_(), () -> { person = index; m_232761_(); }, true, i == person);
        }
        // Previous is enabled while Page > 0, next while Page + 1 < Pages; each pair keeps the
        // other list's page.
        button(14, 258, 82, 20, tr("previous"), () -> send("view", data.m_128451_("Page") - 1, data.m_128451_("MemberPage")), data.m_128451_("Page") > 0, false);
        button(100, 258, 82, 20, tr("next"), () -> send("view", data.m_128451_("Page") + 1, data.m_128451_("MemberPage")), data.m_128451_("Page") + 1 < data.m_128451_("Pages"), false);
        button(320, 258, 82, 20, tr("previous"), () -> send("view", data.m_128451_("Page"), data.m_128451_("MemberPage") - 1), data.m_128451_("MemberPage") > 0, false);
        button(406, 258, 82, 20, tr("next"), () -> send("view", data.m_128451_("Page"), data.m_128451_("MemberPage") + 1), data.m_128451_("MemberPage") + 1 < data.m_128451_("MemberPages"), false);
        // Assign and caretaker need a site, a member and the Manage flag; auto needs only a
        // member, pause only a site.
        boolean manage = data.m_128471_("Manage") && !sites().isEmpty() && !people().isEmpty();
        button(14, 296, 112, 23, tr("assign"), () -> send("assign", data.m_128451_("Page"), data.m_128451_("MemberPage")), manage, false);
        button(134, 296, 112, 23, tr("caretaker"), () -> send("caretaker", data.m_128451_("Page"), data.m_128451_("MemberPage")), manage, false);
        button(254, 296, 112, 23, tr("auto"), () -> send("auto", data.m_128451_("Page"), data.m_128451_("MemberPage")), data.m_128471_("Manage") && !people().isEmpty(), false);
        // The pause button shows as active when the selected site is already paused.
        button(374, 296, 112, 23, tr("pause"), () -> send("pause", data.m_128451_("Page"), data.m_128451_("MemberPage")), data.m_128471_("Manage") && !sites().isEmpty(), site().m_128471_("Paused"));
        button(14, 366, 140, 22, tr("refresh"), () -> send("view", data.m_128451_("Page"), data.m_128451_("MemberPage")), data.m_128471_("Member"), false);
        // The site type picks both the label and the screen opened; the three types are exclusive,
        // so the different test order in the action gives the same choice.
        boolean training = site().m_128461_("Type").equals("training_hall");
        boolean treasury  = site().m_128461_("Type").equals("treasure_pavilion");
        boolean tower = site().m_128461_("Type").equals("tower_gate_courtyard");
        button(162, 366, 144, 22, Component.m_237115_(training ? "sect_training.open" : treasury ? "sect_treasury.open" : tower ? "sect_tower_trial.open" : "sect_orders.open"), () -> {
            if (training) SectTrainingScreen.request(data.m_128461_("Id"), site().m_128461_("Key"));
            else if (tower) SectTowerTrialScreen.request(data.m_128461_("Id"), site().m_128461_("Key"));
            else if (treasury) SectTreasuryExchangeScreen.request(data.m_128461_("Id"), site().m_128461_("Key"));
            else SectWorkshopOrderScreen.request(data.m_128461_("Id"), site().m_128461_("Key"));
        }, data.m_128471_("Member") && (training || treasury || tower || site().m_128471_("Orders")), false);
        button(320, 366, 286, 22, tr("back"), this::m_7379_, true, false);
    }

    private void text(GuiGraphics g, Component c, int x, int y, int w, float maximum) { text(g, c, x, y, w, maximum, 0xFF2F4863); }
    /**
     * Shrinks text to fit width w, never above maximum: a 300-wide string in 274 with cap 0.86
     * gets 0.86, a 400-wide one gets 0.685; the max(1, ...) guards empty text.
     */
    private void text(GuiGraphics g, Component c, int x, int y, int w, float maximum, int color) {
        float s = Math.min(maximum, (float)w / Math.max(1, f_96547_.m_92852_(c)));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0.0F);
        g.m_280168_().m_85841_(s, s, 1.0F);
        g.m_280614_(f_96547_, c, 0, 0, color, false);
        g.m_280168_().m_85849_();
    }

    private Component name(CompoundTag tag) {
        String type = tag.m_128461_("Type");
        // The first of three key families with a translation wins; if none has one, the raw type
        // string is shown.
        for (String key : new String[]{"sect_facilities.type."+type, "sect_dashboard.building."+type, "sect.teldavo_cultivation.hall."+type})
            if (I18n.m_118936_(key)) return Component.m_237115_(key);
        return Component.m_237113_(type);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        m_280273_(g);
        // Mouse is mapped into canvas space so widget hover matches the scaled layout.
        int x = (int)((mx - left) / scale);
        int y = (int)((my - top) / scale);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, top, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        popup(g, 0, 0, 620, 400);
        UnifiedPopupStyle.section(g, f_96547_, tr("sites"), 14, 32, 292);
        UnifiedPopupStyle.section(g, f_96547_, tr("members"), 320, 32, 286);
        super.m_88315_(g, x, y, dt);
        for (int i = 0; i < sites().size(); i++) {
            CompoundTag entry = sites().m_128728_(i);
            int yy = 67 + i * 47;
            int color = i == selected ? 0xFFF2F5FF : 0xFF2F4863;
            BlockPos p = BlockPos.m_122022_(entry.m_128454_("Pos"));
            text(g, name(entry), 22, yy, 274, 0.86F, color);
            text(g, tr("position", Integer.valueOf(p.m_123341_()), Integer.valueOf(p.m_123342_()), Integer.valueOf(p.m_123343_())), 22, yy + 10, 274, 0.65F, color);
            text(g, tr("state", tr("status."+entry.m_128461_("Status"))), 22, yy + 20, 274, 0.65F, color);
            text(g, tr("caretaker_name", entry.m_128461_("CaretakerName").isEmpty() ? tr("status.no_worker") : CultivatorNames.displayStored(entry.m_128461_("CaretakerName"))), 22, yy + 30, 274, 0.65F, color);
        }
        for (int i = 0; i < people().size(); i++) {
            CompoundTag entry = people().m_128728_(i);
            int yy = 66 + i * 30;
            int color = i == person ? 0xFFF2F5FF : 0xFF2F4863;
            text(g, CultivatorNames.displayStored(entry.m_128461_("Name")), 328, yy, 270, 0.82F, color);
            // Pending wins; otherwise no assignment is automatic, an assignment equal to the
            // selected site key is here, and any other is elsewhere.
            String status = entry.m_128471_("Pending") ? "pending" : entry.m_128461_("Assignment").isEmpty() ? "automatic" : entry.m_128461_("Assignment").equals(site().m_128461_("Key")) ? "here" : "elsewhere";
            text(g, tr(status), 328, yy + 12, 270, 0.66F, color);
        }
        if (sites().isEmpty()) text(g, tr("empty"), 22, 80, 274, 0.8F);
        if (people().isEmpty()) text(g, tr("no_members"), 328, 80, 270, 0.8F);
        // Pages are zero-based in the data, shown one-based.
        text(g, tr("page", data.m_128451_("Page") + 1, data.m_128451_("Pages")), 192, 265, 110, 0.7F);
        text(g, tr("page", data.m_128451_("MemberPage") + 1, data.m_128451_("MemberPages")), 498, 265, 108, 0.7F);
        // A non-empty Result is itself used as a key suffix under sect_facilities.
        text(g, tr(data.m_128461_("Result").isEmpty() ? "hint" : data.m_128461_("Result")), 14, 329, 592, 0.78F);
        CompoundTag garden = site().m_128469_("Garden");
        // Sites whose Garden compound has content get the garden summary; others show the cost
        // line.
        if (!garden.m_128456_())
            text(g, Component.m_237110_("sect_garden.summary", new Object[]{Component.m_237115_("sect_garden.status."+garden.m_128461_("Status")), garden.m_128451_("Skill"), garden.m_128451_("Pending"), garden.m_128454_("Stored")}), 14, 346, 592, 0.72F);
        else text(g, tr("cost"), 14, 346, 592, 0.72F);
        g.m_280168_().m_85849_();
        // Hit test uses canvas coordinates for the summary row, but the tooltip is drawn after the
        // pose pop at the raw mouse position.
        if (!garden.m_128456_() && x >= 14 && x < 606 && y >= 341 && y < 359)
            g.m_280245_(Minecraft.m_91087_().f_91062_, Minecraft.m_91087_().f_91062_.m_92923_(Component.m_237115_("sect_garden.hint"), 280), mx, my);
    }

    /**
     * When the countdown reaches zero with no reply, m_232761_ runs so the buttons are built
     * enabled again.
     */
    @Override public void m_86600_() { if (waiting > 0 && --waiting == 0) m_232761_(); }
    /**
     * Clearing both static fields makes any late reply fail receive's checks.
     */
    @Override public void m_7379_() { pending = null; origin = null; Minecraft.m_91087_().m_91152_(null); ModNetwork.CHANNEL.sendToServer(new RequestSectScreenPacket(-1)); }
    // Mouse coordinates are mapped into the scaled popup space.
    @Override public boolean m_6375_(double x, double y, int button) { return super.m_6375_((x - left) / scale, (y - top) / scale, button); }
    @Override public boolean m_6348_(double x, double y, int button) { return super.m_6348_((x - left) / scale, (y - top) / scale, button); }
    /**
     * Drag deltas are divided by scale as well as the positions being mapped.
     */
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) { return super.m_7979_((x - left) / scale, (y - top) / scale, button, dx / scale, dy / scale); }
    @Override public boolean m_7043_() { return false; }
    /**
     * Every key used through tr gets the sect_facilities. prefix.
     */
    private static Component tr(String k, Object...args) { return Component.m_237110_("sect_facilities."+k, args); }
}
