/*
 * Shows a sect trial-tower snapshot that arrives from the server as a tag, and lets a manager pick
 * a member and a floor, then send, recall, pause or refresh. request stores a fresh request id and
 * the screen that was open. receive swaps in a new screen only when a reply carries that id and
 * the player is still on this screen or on that origin. The static pending and origin fields carry
 * this state across screen instances. Each action issues a new id, locks the buttons for 80 ticks
 * and rebuilds the layout, and drawing and input use a fixed 620x440 space that is scaled and
 * centred.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectFacilitiesActionPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/** 宗门试炼塔弹窗：派遣成员挑战楼层、召回与暂停。 */
public final class SectTowerTrialScreen extends StyledPopupScreen {
    /**
     * Layout size; every button and text coordinate below is in this unscaled space.
     */
    private static final int W = 620, H = 440;
    private final CompoundTag data;
    /**
     * selected indexes the current page of Members, waiting counts down ticks while buttons are
     * locked, age counts ticks toward the next automatic view, and floor is the chosen floor,
     * never below 1.
     */
    private int selected, waiting, age, floor;
    private float scale, left, top;
    /**
     * Static so they survive receive replacing the screen; while pending is null, every reply is
     * ignored.
     */
    private static UUID pending;
    private static Screen origin;

    public SectTowerTrialScreen(CompoundTag data) {
        super(tr("title")); this.data = data.m_6426_();
        // A missing Floor reads as 0 and is raised to 1.
        floor = Math.max(1, data.m_128451_("Floor"));
    }

    /** 请求试炼快照，并记住打开前的界面。 */
    public static void request(String scene, String facility) {
        // Captured before the request goes out, so closing returns to the screen the player came
        // from.
        origin = Minecraft.m_91087_().f_91080_;
        // The first view asks for page 0 and floor 1 with an all-zero member id.
        pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectFacilitiesActionPacket(pending, scene, facility,
            "trial_view", new UUID(0L, 0L), 0L, 0, 1));
    }

    /** 仅当请求匹配且仍停留在本界面或来源界面时，用新快照替换当前界面。 */
    public static void receive(UUID request, CompoundTag data) {
        Minecraft mc = Minecraft.m_91087_();
        // Drops stale replies whose id belongs to an older send or to a closed screen, and replies
        // that arrive after the player has moved to an unrelated screen.
        if (!request.equals(pending) || mc.f_91074_ == null
            || mc.f_91073_ == null
            || (!(mc.f_91080_ instanceof SectTowerTrialScreen) && mc.f_91080_ != origin)) return;
        SectTowerTrialScreen screen = new SectTowerTrialScreen(data);
        // The selection carries over only on the same page, because row indices on another page
        // refer to other members.
        if (mc.f_91080_ instanceof SectTowerTrialScreen old
            && old.data.m_128451_("Page") == data.m_128451_("Page")) screen.selected = old.selected;
        // Clearing pending makes a repeated reply with the same id a no-op.
        pending = null; mc.m_91152_(screen);
    }

    private ListTag members() { return data.m_128437_("Members", 10); }
    /**
     * The index is clamped to the last row, so selected 5 with 3 members picks row 2. An empty
     * page yields an empty tag, which the preview treats as no selection.
     */
    private CompoundTag member() { return members().isEmpty() ? new CompoundTag()
        : members().m_128728_(Math.min(selected, members().size() - 1)); }
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("sect_tower_trial." + key, args);
    }
    private static Component memberName(CompoundTag tag) {
        return tag.m_128461_("Name").isEmpty() ? tr("none") : CultivatorNames.displayStored(tag.m_128461_("Name")); }
    private static Component realm(CompoundTag tag) {
        // Realm holds serialized component JSON; a parse failure or a null result falls back to
        // the unloaded label.
        try { Component value = Component.Serializer.m_130701_(tag.m_128461_("Realm")); if (value != null) return value; }
        catch (Exception ignored) {}
        return tr("state.unloaded");
    }

    private void button(int x, int y, int w, int h, Component text, Runnable action, boolean valid, boolean selected) {
        PopupButton b = m_142416_(new PopupButton(x, y, w, h, text,
            b1 -> action.run(), selected));
        // While a request is in flight, every button is disabled whatever its own condition.
        b.f_93623_ = valid && waiting == 0;
    }

    private void send(String action, int page) {
        // A new id per action makes receive discard any reply to an earlier request.
        waiting = 80; pending = UUID.randomUUID();
        CompoundTag member = member();
        // Without a selected member, the zero UUID is sent in its place.
        ModNetwork.CHANNEL.sendToServer(new SectFacilitiesActionPacket(pending,
            data.m_128461_("Id"), data.m_128461_("Key"), action,
            member.m_128403_("Uuid") ? member.m_128342_("Uuid") : new UUID(0L, 0L),
            data.m_128454_("Revision"), page, floor));
        // Rebuilding picks up waiting, so the new buttons come back disabled.
        this.m_232761_();
    }

    /**
     * True when any trip names this member; a member tag without Uuid never matches.
     */
    private boolean hasTrip(CompoundTag member) {
        if (!member.m_128403_("Uuid")) return false;
        for (Tag tag : data.m_128437_("Trips", 10)) {
            CompoundTag trip = (CompoundTag) tag;
            if (trip.m_128403_("Member") && trip.m_128342_("Member").equals(member.m_128342_("Uuid")))
                return true;
        }
        return false;
    }

    /**
     * Only the first trip that names the member decides the answer; later trips are not checked.
     */
    private boolean isQueued(CompoundTag member) {
        for (Tag tag : data.m_128437_("Trips", 10)) {
            CompoundTag trip = (CompoundTag) tag;
            if (trip.m_128403_("Member") && member.m_128403_("Uuid")
                && trip.m_128342_("Member").equals(member.m_128342_("Uuid")))
                return trip.m_128461_("Phase").equals("queued");
        }
        return false;
    }

    @Override protected void m_7856_() {
        // Scale never exceeds 1 and leaves a 4-pixel margin on each side; a 420-pixel-wide window
        // gives 412/620, about 0.66.
        super.m_7856_(); scale = Math.min(1F, Math.min((f_96543_ - 8F) / W, (f_96544_ - 8F) / H));
        left = (f_96543_ - W * scale) / 2F; top = (f_96544_ - H * scale) / 2F; addClose(0, 0, W);
        // Keeps the selection inside a page that shrank, or at 0 when it is empty.
        selected = Math.min(selected, Math.max(0, members().size() - 1));
        // Row buttons have empty labels; render draws each member's text over them.
        for (int i = 0; i < members().size(); i++) { final int slot = i; button(14, 60 + i * 32,
            292, 29, Component.m_237119_(), () -> { selected = slot; this.m_232761_(); },
            true, selected == i); }
        // Page is zero-based and Pages is a count, so next is enabled while Page + 1 < Pages.
        button(14, 258, 86, 22, tr("previous"), () -> send("trial_view", data.m_128451_("Page") - 1),
            data.m_128451_("Page") > 0, false);
        button(108, 258, 86, 22, tr("next"), () -> send("trial_view", data.m_128451_("Page") + 1),
            data.m_128451_("Page") + 1 < data.m_128451_("Pages"), false);
        // The arrows change floor locally and then request a view for it. With LeaderFloors 0 and
        // floor 1, both arrows stay disabled.
        int maxFloor = data.m_128451_("LeaderFloors"); button(320, 64, 30, 20,
            Component.m_237113_("<"), () -> { floor = Math.max(1, floor - 1);
                send("trial_view", data.m_128451_("Page")); }, floor > 1, false);
        button(576, 64, 30, 20, Component.m_237113_(">"), () -> { floor = Math.min(maxFloor, floor + 1);
                send("trial_view", data.m_128451_("Page")); }, floor < maxFloor, false);
        // Actions need all three flags: Manage, Valid and Known.
        boolean manage = data.m_128471_("Manage") && data.m_128471_("Valid") && data.m_128471_("Known");
        boolean member = !members().isEmpty(); CompoundTag row = member();
        // Sending needs a ready member, a nonzero LeaderFloors and no existing trip for that
        // member.
        button(14, 343, 192, 24, tr("send"), () -> send("trial_send", data.m_128451_("Page")),
            manage && member && maxFloor > 0 && row.m_128461_("State").equals("ready")
            && !hasTrip(row), false);
        button(214, 343, 192, 24, tr("recall"), () -> send("trial_recall", data.m_128451_("Page")),
            manage && member && isQueued(row), false);
        // The label flips between pause and resume, and the button is shown as selected while
        // paused.
        button(414, 343, 192, 24, tr(data.m_128471_("Paused") ? "resume" : "pause"),
            () -> send("trial_pause", data.m_128451_("Page")), manage, data.m_128471_("Paused"));
        // Refresh depends on the Member flag; back is always enabled.
        button(14, 406, 292, 22, tr("refresh"), () -> send("trial_view", data.m_128451_("Page")),
            data.m_128471_("Member"), false); button(320, 406, 286, 22, tr("back"), this::m_7379_, true, false);
    }

    private void text(GuiGraphics g, Component text, int x, int y, int maxW, float preferred, int color) {
        // Shrinks text to fit maxW but never grows it past preferred; 400 pixels of text at maxW
        // 276 gives 0.69. The max of 1 avoids dividing by zero for empty text.
        float s = Math.min(preferred, maxW / (float) Math.max(1, f_96547_.m_92852_(text)));
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x, y, 0); g.m_280168_().m_85841_(s, s, 1F);
        g.m_280614_(f_96547_, text, 0, 0, color, false); g.m_280168_().m_85849_();
    }
    private void text(GuiGraphics g, Component text, int x, int y, int maxW, float preferred) {
        text(g, text, x, y, maxW, preferred, 0xFF2F4863);
    }
    private static String time(long ticks) {
        // Negative ticks show as 0:00; at 20 ticks per second, 2450 ticks is 122 s, shown as
        // "2:02".
        long seconds = Math.max(0L, ticks) / 20L;
        return String.format("%d:%02d", seconds / 60L, seconds % 60L);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Mouse coordinates are mapped into layout space, so widget hover and the tooltip areas
        // match the scaled drawing.
        this.m_280273_(g); int mx = (int) ((mouseX - left) / scale), my = (int) ((mouseY - top) / scale);
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left, top, 0); g.m_280168_().m_85841_(scale, scale, 1F);
        popup(g, 0, 0, W, H);
        UnifiedPopupStyle.section(g, f_96547_, tr("members"), 14, 32, 292); UnifiedPopupStyle.section(g, f_96547_, tr("floors"), 320, 32, 286);
        // Widgets are drawn under the same transform and before the text, so member labels sit on
        // top of their row buttons.
        super.m_88315_(g, mx, my, partial);
        // Text at 64 + i*32 sits 4 pixels inside the row button at 60 + i*32.
        for (int i = 0; i < members().size(); i++) { CompoundTag m = members().m_128728_(i); int y = 64 + i * 32;
            int color = i == selected ? 0xFFF2F5FF : 0xFF2F4863;
            text(g, tr("member", memberName(m), SectRole.byId(m.m_128461_("Role")).displayName()), 22, y, 276, 0.8F, color);
            text(g, tr("member_detail", realm(m), m.m_128451_("Skill"), tr("state." + m.m_128461_("State"))), 22, y + 13, 276, 0.75F, color); }
        if (members().isEmpty()) text(g, tr("empty"), 22, 70, 276, 0.8F);
        text(g, tr("page", data.m_128451_("Page") + 1, Math.max(1, data.m_128451_("Pages"))), 208, 265, 98, 0.7F);
        int maxFloor = data.m_128451_("LeaderFloors");
        text(g, maxFloor > 0 ? tr("leader", maxFloor) : tr("leader_none"), 320, 50, 286, 0.72F);
        Component selectedFloor = tr("floor", floor);
        // Centres the floor label on x 463 using its width at 0.9 scale, capped at 200.
        int floorW = Math.min(200, (int) (f_96547_.m_92852_(selectedFloor) * 0.9F));
        text(g, selectedFloor, 463 - floorW / 2, 70, 200, 0.9F);
        UnifiedPopupStyle.section(g, f_96547_, tr("preview"), 320, 92, 286); CompoundTag row = member();
        CompoundTag p = row.m_128469_("Preview");
        // With no Preview, an empty row means nothing is selected; otherwise the preview has not
        // loaded.
        if (!row.m_128441_("Preview")) text(g, tr(row.m_128456_() ? "no_select" : "preview_unloaded"), 320, 110, 286, 0.72F);
        else { for (int i = 0; i < 4; i++) { String[] labels = {"realm", "equipment", "technique", "treasure"};
            String[] keys = {"Realm", "Equipment", "Technique", "Treasure"};
            text(g, tr("line." + labels[i], p.m_128451_(keys[i])), 320 + i % 2 * 143, 110 + i / 2 * 12, 139, 0.78F); }
            text(g, tr("line.skill", row.m_128451_("Skill"), p.m_128451_("Skill")), 320, 134, 139, 0.78F);
            text(g, tr("line.pills", p.m_128451_("PillCount"), p.m_128451_("Pills")), 463, 134, 143, 0.78F);
            text(g, tr("line.margin", p.m_128451_("Margin")), 320, 148, 286, 0.75F);
            text(g, tr("chances", p.m_128451_("Success"), p.m_128451_("Retreat"), p.m_128451_("Death")), 320, 164, 286, 0.72F);
            text(g, tr("duration", time(p.m_128451_("Duration"))), 320, 178, 286, 0.78F); }
        text(g, tr("reward_rule"), 320, 192, 286, 0.62F);
        text(g, tr("facility", Component.m_237115_("sect_facilities.status." + (data.m_128461_("Facility").isEmpty() ? "missing" : data.m_128461_("Facility"))), tr(data.m_128471_("Paused") ? "paused" : "enabled")), 320, 206, 286, 0.66F);
        UnifiedPopupStyle.section(g, f_96547_, tr("active", data.m_128451_("Active"), data.m_128451_("MaxActive")), 320, 224, 286);
        ListTag trips = data.m_128437_("Trips", 10);
        // Only the first four trips are listed, and Status, when present, is shown in place of
        // Phase.
        for (int i = 0; i < Math.min(4, trips.size()); i++) { CompoundTag t = trips.m_128728_(i); String state = t.m_128461_("Status").isEmpty() ? t.m_128461_("Phase") : t.m_128461_("Status");
            // A trip with Remaining is shown as inside the tower with a countdown.
            Component line = t.m_128441_("Remaining") ? tr("trip_inside", memberName(t),
                t.m_128451_("Floor"), time(t.m_128454_("Remaining"))) : tr("trip", memberName(t), t.m_128451_("Floor"), tr("state." + state));
            text(g, line, 320, 242 + i * 12, 286, 0.8F); }
        if (trips.isEmpty()) text(g, tr("no_trips"), 320, 242, 286, 0.8F);
        UnifiedPopupStyle.section(g, f_96547_, tr("history"), 14, 286, 292); ListTag history = data.m_128437_("History", 10);
        for (int i = 0; i < Math.min(3, history.size()); i++) { CompoundTag record = history.m_128728_(i);
            text(g, tr("history_row", memberName(record), record.m_128451_("Floor"), tr("outcome." + record.m_128461_("Result"))), 22, 304 + i * 12, 284, 0.8F); }
        if (history.isEmpty()) text(g, tr("no_history"), 22, 304, 284, 0.8F);
        String result = data.m_128461_("Result"); text(g, tr("result." + (result.isEmpty() ? "hint" : result)), 14, 379, 592, 0.72F);
        // The transform is popped first, so tooltips use raw screen coordinates and the original
        // mouse position; the hover band covers the result line at y 379.
        g.m_280168_().m_85849_(); if (mx >= 14 && mx < 606 && my >= 373 && my < 398) g.m_280245_(Minecraft.m_91087_().f_91062_, Minecraft.m_91087_().f_91062_.m_92923_(tr("result.hint"), 300), mouseX, mouseY);
        // This band covers the reward rule line drawn at y 192.
        if (mx >= 320 && mx < 606 && my >= 186 && my < 200) g.m_280245_(Minecraft.m_91087_().f_91062_,
            Minecraft.m_91087_().f_91062_.m_92923_(tr("reward_tip"), 300), mouseX, mouseY);
    }

    /**
     * When the lock expires, the rebuild re-enables the buttons even if no reply has arrived.
     */
    @Override public void m_86600_() { if (waiting > 0 && --waiting == 0) this.m_232761_();
        // age keeps counting during a lock, so an overdue refresh fires on the first idle tick.
        if (++age >= 100 && waiting == 0) { age = 0; send("trial_view", data.m_128451_("Page")); } }
    /**
     * Clearing pending drops late replies; origin is cleared after being read so it cannot leak
     * into a later session.
     */
    @Override public void m_7379_() { pending = null; Screen parent = origin; origin = null;
    Minecraft.m_91087_().m_91152_(parent); }
    /**
     * Clicks, releases and drags are mapped into layout space, and drag deltas are divided by the
     * scale as well.
     */
    @Override public boolean m_6375_(double x, double y, int button) { return super.m_6375_((x - left) / scale, (y - top) / scale, button); }
    @Override public boolean m_6348_(double x, double y, int button) { return super.m_6348_((x - left) / scale, (y - top) / scale, button); }
    @Override public boolean m_7979_(double x, double y, int button, double dx, double dy) { return super.m_7979_((x - left) / scale, (y - top) / scale, button, dx / scale, dy / scale); }
    @Override public boolean m_7043_() { return false; }
}
