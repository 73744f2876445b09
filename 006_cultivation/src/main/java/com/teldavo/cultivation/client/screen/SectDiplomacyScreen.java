/*
 * Shows a scaled popup with three tabs: other sects with diplomacy actions, the sect roster with
 * follow and recall orders, and the current war with its verdict choices. The screen is rebuilt
 * from server replies rather than edited in place. `request` sends a "view" action under a fresh
 * `pending` id. `receive` accepts only the reply carrying that id, or a zero-id war notice, and
 * replaces the screen while keeping its tab, page, target and selection. Each action goes through
 * `send`, which blocks further sends for 80 ticks, and dangerous actions need a second click to
 * confirm.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectTradition;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestSectScreenPacket;
import com.teldavo.cultivation.network.SectDiplomacyActionPacket;
import com.teldavo.cultivation.util.SectRowLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class SectDiplomacyScreen extends StyledPopupScreen {
    public static final int W = 460;
    public static final int H = 354;
    /**
     * Statics outlive each screen instance: `pending` ties a reply to the latest request, `origin`
     * is the screen that was open when diplomacy was first requested, and `announced` remembers
     * the last war id already shown as a notice.
     */
    private static UUID pending; private static Screen origin; private static String announced = "";
    /**
     * `waiting` counts down ticks after a send; while it is above zero every button is disabled
     * and `send` returns early.
     */
    private final CompoundTag data; private int tab; private int page; private int waiting;
    private String target = ""; private String confirmation = "";
    /**
     * Holds roster ids chosen for orders; insertion order is kept, and the select button stops
     * adding at 16 entries.
     */
    private final Set<UUID> selected = new LinkedHashSet<>();
    private float scale; private float left; private float top;
    public SectDiplomacyScreen(CompoundTag data) { super(tr("title")); this.data = data.m_6426_(); }
    public static void request(String id) {
        // Sends revision 0 and an empty selection because this first "view" carries no prior state
        // from the server.
        origin = Minecraft.m_91087_().f_91080_; pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectDiplomacyActionPacket(pending, id, 0, "view", "", List.of()));
    }
    public static void receive(UUID request, CompoundTag data) {
        Minecraft mc = Minecraft.m_91087_(); if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // A zero request id marks an unsolicited war notice pushed by the server
        boolean notice = request.equals(new UUID(0, 0)); String war = data.m_128469_("War").m_128403_("Uuid") ? data.m_128469_("War").m_128342_("Uuid").toString() : "";
        // A notice only opens the screen for managers with a war id not announced before, so
        // repeated pushes of one war show it once.
        if (notice) { if (!data.m_128471_("Manage") || war.isEmpty() || announced.equals(war)) return; announced = war; }
        else if (!request.equals(pending) || !(mc.f_91080_ instanceof SectDiplomacyScreen) && mc.f_91080_ != origin) return;
        // Rebuilding from a fresh tag would otherwise reset the view, so the old screen's tab,
        // page, target and selection are copied over.
        SectDiplomacyScreen next = new SectDiplomacyScreen(data); if (mc.f_91080_ instanceof SectDiplomacyScreen old) { next.tab = old.tab; next.page = old.page; next.target = old.target; next.selected.addAll(old.selected); }
        // Drops selected ids that are no longer orderable: missing from the roster, a player,
        // away, or already under an order; this is the same rule that enables the roster select
        // button.
        next.selected.removeIf(id -> data.m_128437_("Roster", 10).stream().noneMatch(t -> { CompoundTag n = (CompoundTag) t; return n.m_128342_("Uuid").equals(id) && !n.m_128471_("Player") && !n.m_128471_("Away") && n.m_128461_("Order").isEmpty(); }));
        // A war notice or a verdict-stage war jumps straight to the war tab, page 0.
        if (notice || data.m_128469_("War").m_128461_("State").equals("verdict")) { next.tab = 2; next.page = 0; }
        // Clearing `pending` makes any duplicate or late reply for the same request fail the match
        // on the next call.
        pending = null; mc.m_91152_(next);
    }
    private void send(String action) {
        if (waiting > 0) return; waiting = 80; pending = UUID.randomUUID(); confirmation = "";
        // The three war verdict actions target the war id; every other action sends the chosen
        // sect id in `target`.
        String value = List.of("raze", "vassal", "annex").contains(action) ? data.m_128469_("War").m_128342_("Uuid").toString() : target;
        // Sends the tag's revision and a copy of the selection, then rebuilds so every button is
        // disabled while `waiting` is non-zero.
        ModNetwork.CHANNEL.sendToServer(new SectDiplomacyActionPacket(pending, data.m_128461_("Id"), data.m_128454_("Revision"), action, value, new ArrayList<>(selected))); m_232761_();
    }
    private PopupButton button(int x, int y, int width, Component text, Runnable run, boolean primary, boolean enabled) {
        // A button is enabled only if the caller allows it and no send is in flight.
        PopupButton b = m_142416_(new PopupButton(x, y, width, 21, text, k -> run.run(), primary)); b.f_93623_ = enabled && waiting == 0; return b;
    }
    /**
     * First click arms an action and relabels its button "confirm"; a second click on the same
     * action sends it, while clicking another action re-arms that one instead.
     */
    private void choose(String action) { if (confirmation.equals(action)) send(action); else { confirmation = action; m_232761_(); } }
    /**
     * Relation rows are taller, so the sect list shows 2 per page and the roster shows 5.
     */
    private int pageSize() { return tab == 0 ? 2 : 5; }
    /**
     * Roster rows start at y 84 and are 31 apart within a page; for example index 7 on page 1 is
     * at 84 + (7 - 5) * 31 = 146.
     */
    private int rowY(int index) { return tab == 0 ? SectRowLayout.relationY(index, page) : 84 + (index - page * pageSize()) * 31; }
    private ListTag rows() { return data.m_128437_(tab == 0 ? "Others" : "Roster", 10); }
    @Override protected void m_7856_() {
        // The scale fits the 460 by 354 popup with a 4-pixel margin and never enlarges it; for a
        // 400-wide window it is (400 - 8) / 460 ≈ 0.852, and `left`/`top` centre the scaled popup.
        super.m_7856_(); scale = Math.min(1, Math.min((f_96543_ - 8f) / W, (f_96544_ - 8f) / H)); left = (f_96543_ - W * scale) / 2; top = (f_96544_ - H * scale) / 2; addClose(0, 0, W);
        // Tab buttons sit at x 14, 160 and 306; switching tabs resets the page and any armed
        // confirmation.
        for (int i = 0; i < 3; i++) { final int t = i; button(14 + i * 146, 32, 140, tr("tab" + i), () -> { tab = t; page = 0; confirmation = ""; m_232761_(); }, tab == i, true); }
        boolean manage = data.m_128471_("Manage"), member = data.m_128471_("Member");
        if (member && tab < 2) {
            // Page count is a ceiling division with a minimum of 1, and `page` is clamped in case
            // the list shrank; 7 roster rows give (7 + 4) / 5 = 2 pages.
            ListTag list = rows(); int pages = Math.max(1, (list.size() + pageSize() - 1) / pageSize()); page = Math.min(page, pages - 1);
            for (int i = page * pageSize(); i < Math.min(list.size(), (page + 1) * pageSize()); i++) {
                CompoundTag row = list.m_128728_(i); int y = rowY(i);
                if (tab == 0) { String id = row.m_128461_("Id"); button(328, y, 108, tr(id.equals(target) ? "selected" : "select"), () -> { target = id; confirmation = ""; m_232761_(); }, id.equals(target), true); }
                else { UUID id = row.m_128342_("Uuid"); button(328, y, 108, tr(selected.contains(id) ? "selected" : "select"), () -> { if (!selected.remove(id) && selected.size() < 16) selected.add(id); m_232761_(); }, selected.contains(id), manage && !row.m_128471_("Player") && !row.m_128471_("Away") && row.m_128461_("Order").isEmpty()); }
            }
            button(14, 246, 70, tr("previous"), () -> { page--; m_232761_(); }, false, page > 0); button(376, 246, 70, tr("next"), () -> { page++; m_232761_(); }, false, page + 1 < pages);
            // The four sect actions need manage rights and a chosen target, and each goes through
            // the two-click confirmation.
            if (tab == 0) { String[] actions = {"gift", "alliance", "hostile", "declare"}; for (int i = 0; i < 4; i++) { String action = actions[i]; button(14 + i * 110, 276, 102, tr(confirmation.equals(action) ? "confirm" : action), () -> choose(action), true, manage && !target.isEmpty()); } }
            else { button(14, 276, 210, tr("follow"), () -> send("follow"), true, manage && !selected.isEmpty()); button(234, 276, 212, tr("recall"), () -> send("recall"), false, manage); }
        } else if (member) {
            // Verdict choices appear only when the war is at the verdict stage and this sect is
            // the recorded winner.
            CompoundTag war = data.m_128469_("War"); boolean judge = war.m_128461_("State").equals("verdict") && data.m_128461_("Id").equals(war.m_128461_("Winner")); if (judge) { String[] choices = {"raze", "vassal", "annex"}; for (int i = 0; i < 3; i++) { String choice = choices[i]; button(14 + i * 146, 254, 140, tr(confirmation.equals(choice) ? "confirm" : choice), () -> choose(choice), true, manage); } }
        }
        button(14, 324, 210, tr("refresh"), () -> send("view"), false, true); button(234, 324, 212, tr("back"), this::m_7379_, false, true);
    }
    /**
     * When the countdown reaches zero, `pending` is cleared so a late reply is ignored, and the
     * rebuild re-enables the buttons.
     */
    @Override public void m_86600_() { if (waiting > 0 && --waiting == 0) { pending = null; m_232761_(); } }
    /**
     * Closing clears the static request state and asks the server for the sect screen with
     * argument -1.
     */
    @Override public void m_7379_() { pending = null; origin = null; Minecraft.m_91087_().m_91152_(null); ModNetwork.CHANNEL.sendToServer(new RequestSectScreenPacket(-1)); }
    @Override public boolean m_7043_() { return false; }
    /**
     * Text shrinks to fit width `w` but never draws larger than 0.85; a 500-pixel line in 294
     * gives 0.588, and the max of 1 avoids dividing by zero for empty text.
     */
    private void text(GuiGraphics g, Component t, int x, int y, int w) { float s = Math.min(0.85f, w / (float) Math.max(1, f_96547_.m_92852_(t))); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y, 0); g.m_280168_().m_85841_(s, s, 1); g.m_280614_(f_96547_, t, 0, 0, 0xff2f4863, false); g.m_280168_().m_85849_(); }
    private Component profile(CompoundTag p) {
        // Any government id other than the three listed is shown with the "realm" wording.
        String style = switch(p.m_128461_("Government")) { case "contribution" -> "contribution"; case "reputation" -> "reputation"; case "unknown" -> "unknown"; default -> "realm"; };
        return tr("profile384", p.m_128451_("Reputation"), Component.m_237115_("sect_governance." + style), Component.m_237115_("sect_governance.tradition." + SectTradition.byId(p.m_128461_("Tradition")).id()));
    }
    @Override public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        // Mouse coordinates are converted into popup space before reaching the parent render,
        // matching the translate and scale applied to the pose.
        m_280273_(g); int x = (int) ((mx - left) / scale), y = (int) ((my - top) / scale); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(scale, scale, 1); popup(g, 0, 0, W, H); UnifiedPopupStyle.section(g, f_96547_, tr("tab" + tab), 14, 60, 432);
        if (!data.m_128471_("Member")) text(g, tr("result.denied"), 24, 90, 412);
        else if (tab < 2) {
            ListTag rows = rows(); for (int i = page * pageSize(); i < Math.min(rows.size(), (page + 1) * pageSize()); i++) { CompoundTag r = rows.m_128728_(i); int yy = rowY(i) + 1; text(g, tab == 0 ? SectNameGenerator.display(r.m_128461_("Name")) : CultivatorNames.displayStored(r.m_128461_("Name")), 24, yy, 294);
                // Relation wording is chosen in order: allied, pending offer, favour ≤ -50
                // hostile, favour ≥ 50 friendly, else peace; favour 60 with no alliance or offer
                // reads "friendly". Vassal sects show loyalty and tribute instead.
                if (tab == 0) { CompoundTag v = r.m_128469_("Vassal"); text(g, v.m_128456_() ? tr("relation", r.m_128451_("Favor"), tr(r.m_128471_("Allied") ? "allied" : r.m_128471_("Offer") ? "offer" : r.m_128451_("Favor") <= -50 ? "hostile" : r.m_128451_("Favor") >= 50 ? "friendly" : "peace")) : tr("vassal_row", v.m_128451_("Loyalty")), 24, yy + 13, 294); if (!v.m_128456_()) tribute(g, v, 24, yy + 26, 294); text(g, profile(r.m_128469_("Profile384")), 24, yy + 50, 294); }
                else text(g, tr("member_row", SectRole.byId(r.m_128461_("Role")).displayName(), tr(r.m_128461_("Order").isEmpty() ? r.m_128471_("Away") ? "away" : "idle" : r.m_128461_("Order"))), 24, yy + 13, 294); }
            text(g, tr("page", page + 1, Math.max(1, (rows.size() + pageSize() - 1) / pageSize()), selected.size()), 96, 253, 270);
        } else {
            // With no war, only the newest history entry is shown, followed by this sect's vassal
            // tribute and the tribute it is owed.
            CompoundTag w = data.m_128469_("War"); if (w.m_128456_()) { text(g, tr("no_war"), 24, 88, 412); ListTag history = data.m_128437_("History", 10); if (!history.isEmpty()) { CompoundTag h = history.m_128728_(history.size() - 1); text(g, tr("last_verdict", tr(h.m_128461_("Verdict"))), 24, 113, 412); if (h.m_128471_("Reputation384")) text(g, tr("war_reputation384", h.m_128451_("WinnerReputation384"), h.m_128451_("LoserReputation384")), 24, 130, 412); } text(g, profile(data.m_128469_("Profile384")), 24, 180, 412); text(g, tr("war_rules384"), 24, 198, 412); CompoundTag v = data.m_128469_("Vassal"); if (!v.m_128456_()) { text(g, tr("vassal_row", v.m_128451_("Loyalty")), 24, 142, 412); tribute(g, v, 24, 154, 412); } text(g, Component.m_237110_("sect.misc274.tribute.receivable", data.m_128454_("TributeReceivable274")), 24, 232, 412); } else {
                // Each side's name is looked up among the other sects; this sect's own id shows
                // "our sect", and an unmatched id is displayed as the raw id.
                text(g, tr("state." + w.m_128461_("State")), 24, 86, 412); for (int i=0;i<2;i++) { String side=i==0?"A":"B"; String id=w.m_128461_(side); String name=id; for (Tag t: data.m_128437_("Others",10)) if (((CompoundTag)t).m_128461_("Id").equals(id)) name=((CompoundTag)t).m_128461_("Name"); if (id.equals(data.m_128461_("Id"))) name=""; text(g, name.isEmpty()?tr("our_sect"):SectNameGenerator.display(name), 24, 113+i*52, 412); text(g, tr("losses", w.m_128437_("Lost"+side,10).size(), w.m_128437_("Roster"+side,10).size(), tr(w.m_128471_("Core"+side)?"broken":"intact")), 24, 130+i*52, 412); }
                text(g, profile(data.m_128469_("Profile384")), 24, 202, 412);
                text(g, tr("defeat_rule"), 24, 220, 412);
                // On the war tab the armed verdict's detail goes here, because the status line
                // below shows details only for tabs 0 and 1.
                if (!confirmation.isEmpty()) text(g, tr("detail." + confirmation), 24, 287, 412);
            }
        }
        // The status line shows, in priority order: waiting, armed action detail, the tab's hint
        // when there is no result, and otherwise the result.
        String result = data.m_128461_("Result"); text(g, waiting > 0 ? tr("waiting") : !confirmation.isEmpty() && tab < 2 ? tr("detail." + confirmation) : result.isEmpty() ? tr("hint" + tab) : tr("result." + result), 24, 307, 412); super.m_88315_(g, x, y, dt); g.m_280168_().m_85849_();
    }
    private void tribute(GuiGraphics g, CompoundTag v, int x, int y, int width) {
        // The first tribute line shows the daily amount and courier; the next, 12 pixels lower,
        // shows the amount receivable and the amount owed.
        text(g, Component.m_237110_("sect.misc274.tribute.daily", v.m_128451_("Daily274"), Component.m_237115_("sect.misc274.tribute.courier." + v.m_128461_("Courier274"))), x, y, width);
        text(g, Component.m_237110_("sect.misc274.tribute.balance", v.m_128454_("Receivable274"), v.m_128454_("Owed274")), x, y + 12, width);
    }
    // Mouse input is mapped into the scaled popup's coordinate space
    @Override public boolean m_6375_(double x, double y, int b) { return super.m_6375_((x-left)/scale, (y-top)/scale, b); }
    @Override public boolean m_6348_(double x, double y, int b) { return super.m_6348_((x-left)/scale, (y-top)/scale, b); }
    /**
     * Drag deltas are divided by the scale as well, so movement matches the popup's coordinate
     * units.
     */
    @Override public boolean m_7979_(double x, double y, int b, double dx, double dy) { return super.m_7979_((x-left)/scale, (y-top)/scale, b, dx/scale, dy/scale); }
    /**
     * Only "detail.vassal" and "draw" use the "sect.misc274.diplomacy." prefix; every other key is
     * under "sect_diplomacy.".
     */
    private static Component tr(String k, Object... a) { String key = Set.of("detail.vassal", "draw").contains(k) ? "sect.misc274.diplomacy." + k : "sect_diplomacy." + k; return Component.m_237110_(key, a); }
}
