/*
 * Shows a sect's duel board in a popup: a paged list of its champions, a paged list of rival
 * sects, up to three current bouts, the chosen team and the last result, all read from a server
 * snapshot tag. Each action sends a SectFacilitiesActionPacket carrying a fresh token stored in
 * the shared static pending field; receive accepts only the reply bearing that token and swaps in
 * a new screen built from the returned tag. Everything is laid out on a fixed 620 by 440 canvas
 * that is scaled and centred, so mouse input is converted back into canvas coordinates before
 * widgets see it.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;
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
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class SectDuelScreen extends StyledPopupScreen {

    /**
     * Canvas size in unscaled units; every widget and text position below is given in this space.
     */
    private static final int W = 620;
    private static final int H = 440;

    /**
     * Snapshot from the server; the screen never edits it and replaces itself with a new instance
     * when fresh data arrives.
     */
    private final CompoundTag data;
    /**
     * Selected row indices into Members, Targets and Bouts; pick clamps them, so stale indices
     * from an older snapshot stay usable.
     */
    private int member;
    private int target;
    private int bout;
    /**
     * Ticks left before a sent request is treated as unanswered; while above zero every button is
     * inactive.
     */
    private int waiting;
    /**
     * Ticks since the last automatic refresh.
     */
    private int age;
    /**
     * Canvas-to-screen transform computed in init: screen = left + canvas * scale, and likewise
     * for top.
     */
    private float scale;
    private float left;
    private float top;

    /**
     * Shared across instances so a reply can be matched even though the screen that sent the
     * request has been replaced; null means no reply is accepted.
     */
    private static UUID pending;
    /**
     * Screen to return to on close, and the only non-duel screen over which a reply may open this
     * one.
     */
    private static Screen origin;

    public SectDuelScreen(CompoundTag data) {
        super(tr("title"));
        // Copied so later changes to the caller's tag cannot alter what this screen shows.
        this.data = data.m_6426_();
    }

    /**
     * Opens the board from another screen: remembers that screen as origin and asks the server for
     * a first view with a zero champion UUID, revision 0 and both pages at 0.
     */
    public static void request(String id) {
        origin = Minecraft.m_91087_().f_91080_;
        pending = UUID.randomUUID();
        var action = new SectFacilitiesActionPacket(
                pending, id, "", "duel_view", new UUID(0L, 0L), 0L, 0, 0);
        ModNetwork.CHANNEL.sendToServer(action);
    }

    /**
     * Applies a server reply only if its token matches the latest request, a player exists, and
     * the current screen is either a duel screen or the origin; otherwise the user has moved on
     * and the reply is dropped.
     */
    public static void receive(UUID token, CompoundTag data) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!token.equals(pending) || minecraft.f_91074_ == null
                || !(minecraft.f_91080_ instanceof SectDuelScreen)
                && minecraft.f_91080_ != origin) {
            return;
        }
        SectDuelScreen screen = new SectDuelScreen(data);
        // Carries the user's row selections into the rebuilt screen so a refresh does not reset
        // them.
        if (minecraft.f_91080_ instanceof SectDuelScreen old) {
            screen.member = old.member;
            screen.target = old.target;
            screen.bout = old.bout;
        }
        // Clearing the token makes any duplicate or late reply to the same request fail the check
        // above.
        pending = null;
        minecraft.m_91152_(screen);
    }

    /**
     * Opens the board directly for an invitation and sends the given action at once; origin is
     * cleared, so closing leaves no screen open.
     */
    public static void invitation(
            CompoundTag data, String action, String key) {
        origin = null;
        SectDuelScreen screen = new SectDuelScreen(data);
        // The screen is shown before send so init has already run; send then rebuilds it with
        // waiting set, leaving the buttons disabled until the reply.
        Minecraft.m_91087_().m_91152_(screen);
        screen.send(action, key, null, 0, 0);
    }

    private ListTag list(String key) {
        return data.m_128437_(key, 10);
    }

    /**
     * Returns the row at index clamped to the list bounds, or an empty tag when the list is empty,
     * so lookups on it yield empty strings, zero and false. Example: index 5 on a three-row list
     * returns row 2.
     */
    private CompoundTag pick(String key, int index) {
        ListTag items = list(key);
        return items.isEmpty()
                ? new CompoundTag()
                : items.m_128728_(Math.max(0, Math.min(
                        index, items.size() - 1)));
    }

    private static Component name(String value) {
        return value.isEmpty() ? tr("none")
                : CultivatorNames.displayStored(value);
    }

    /**
     * Realm is stored as JSON text; a parse failure or a null result falls back to the unloaded
     * label.
     */
    private static Component realm(CompoundTag row) {
        try {
            MutableComponent value = Component.Serializer.m_130701_(
                    row.m_128461_("Realm"));
            if (value != null) {
                return value;
            }
        } catch (Exception ignored) {
        }
        return tr("state.unloaded");
    }

    /**
     * Adds a widget that is active only when its own condition holds and no request is waiting, so
     * a second click cannot go out before the first reply.
     */
    private void button(int x, int y, int width, int height, Component label,
            Runnable action, boolean enabled, boolean selected) {
        PopupButton button = m_142416_(new PopupButton(
                x, y, width, height, label, unused -> action.run(), selected));
        button.f_93623_ = enabled && waiting == 0;
    }

    /**
     * Sends an action with a fresh token, the sect Id and the snapshot Revision; a zero UUID
     * stands for no champion. Setting waiting to 80 and rebuilding disables every button for up to
     * four seconds or until receive replaces this screen.
     */
    private void send(String action, String key, UUID champion, int page,
            int targets) {
        waiting = 80;
        pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectFacilitiesActionPacket(
                pending, data.m_128461_("Id"), key, action,
                champion == null ? new UUID(0L, 0L) : champion,
                data.m_128454_("Revision"), page, targets));
        m_232761_();
    }

    /**
     * Re-requests the current view, keeping both page numbers.
     */
    private void view() {
        send("duel_view", "", null, data.m_128451_("Page"),
                data.m_128451_("TargetPage"));
    }

    /**
     * UUID of the selected champion row, or null when the row has none, which send turns into the
     * zero UUID.
     */
    private UUID champion() {
        CompoundTag row = pick("Members", member);
        return row.m_128403_("Uuid") ? row.m_128342_("Uuid") : null;
    }

    /**
     * Builds every widget from the snapshot; selection changes call rebuildWidgets so enabled and
     * highlighted states are recomputed from the new indices.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Shrinks the canvas to fit with a 4-unit margin but never enlarges it. Example: a 420 by
        // 300 window gives min(412/620, 292/440) ≈ 0.6636, and left = (420 - 411.4) / 2 ≈ 4.3.
        scale = Math.min(1F, Math.min((f_96543_ - 8F) / W,
                (f_96544_ - 8F) / H));
        left = (f_96543_ - W * scale) / 2F;
        top = (f_96544_ - H * scale) / 2F;
        addClose(0, 0, W);

        for (int index = 0; index < list("Members").size(); index++) {
            int selected = index;
            // Labels are empty because render draws the row text over the button.
            button(14, 60 + index * 32, 292, 29, Component.m_237119_(),
                    () -> {
                        member = selected;
                        CompoundTag row = pick("Members", selected);
                        // Managers toggle the champion's team selection on the server unless the
                        // team is locked; otherwise the click only moves the local highlight.
                        if (data.m_128471_("Manage")
                                && !data.m_128471_("TeamLocked")) {
                            send("duel_toggle", "", row.m_128342_("Uuid"),
                                    data.m_128451_("Page"),
                                    data.m_128451_("TargetPage"));
                        } else {
                            m_232761_();
                        }
                    }, true,
                    index == member || list("Members").m_128728_(index).m_128471_("Selected"));
        }
        button(14, 258, 86, 22, tr("previous"), () -> send("duel_view", "",
                null, data.m_128451_("Page") - 1,
                data.m_128451_("TargetPage")),
                data.m_128451_("Page") > 0, false);
        button(108, 258, 86, 22, tr("next"), () -> send("duel_view", "",
                null, data.m_128451_("Page") + 1,
                data.m_128451_("TargetPage")),
                data.m_128451_("Page") + 1 < data.m_128451_("Pages"), false);

        // Choosing a target is purely local; it only decides which sect the invite button will
        // name.
        for (int index = 0; index < list("Targets").size(); index++) {
            int selected = index;
            button(320, 64 + index * 26, 286, 23, Component.m_237119_(),
                    () -> {
                        target = selected;
                        m_232761_();
                    }, true, target == selected);
        }
        button(320, 170, 70, 18, tr("previous"), () -> send("duel_view", "",
                null, data.m_128451_("Page"),
                data.m_128451_("TargetPage") - 1),
                data.m_128451_("TargetPage") > 0, false);
        button(396, 170, 70, 18, tr("next"), () -> send("duel_view", "",
                null, data.m_128451_("Page"),
                data.m_128451_("TargetPage") + 1),
                data.m_128451_("TargetPage") + 1
                        < data.m_128451_("TargetPages"), false);

        // At most three bouts are listed, matching the three text rows drawn in render.
        for (int index = 0; index < Math.min(3, list("Bouts").size());
                index++) {
            int selected = index;
            button(320, 214 + index * 26, 286, 23, Component.m_237119_(),
                    () -> {
                        bout = selected;
                        m_232761_();
                    }, true, bout == selected);
        }

        // Management actions need all three flags; the buttons below also check the selected rows.
        boolean manage = data.m_128471_("Manage")
                && data.m_128471_("Valid") && data.m_128471_("Known");
        CompoundTag selectedBout = pick("Bouts", bout);
        String state = selectedBout.m_128461_("State");
        // Side is compared with "A"; accept and decline require it not to be "A", while cancel
        // allows an invited bout only when it is.
        boolean side = selectedBout.m_128461_("Side").equals("A");
        // These locals shadow the fields and hold the rows as of this build, so the lambdas act on
        // what the user saw when the widgets were made.
        CompoundTag member = pick("Members", this.member);
        CompoundTag target = pick("Targets", this.target);
        // Invite needs a hall, a champion in the ready state, a non-empty target row, and a target
        // not flagged for today.
        button(14, 343, 140, 24, tr("invite"),
                () -> send("duel_invite", target.m_128461_("Id"),
                        champion(), data.m_128451_("Page"),
                        data.m_128451_("TargetPage")),
                manage && data.m_128471_("Hall")
                        && member.m_128461_("State").equals("ready")
                        && !target.m_128456_()
                        && !target.m_128471_("Today"), false);
        button(162, 343, 140, 24, tr("accept"),
                () -> send("duel_accept", selectedBout.m_128461_("IdText"),
                        champion(), data.m_128451_("Page"),
                        data.m_128451_("TargetPage")),
                manage && state.equals("invited") && !side, false);
        button(310, 343, 140, 24, tr("decline"),
                () -> send("duel_decline", selectedBout.m_128461_("IdText"),
                        null, data.m_128451_("Page"),
                        data.m_128451_("TargetPage")),
                manage && state.equals("invited") && !side, false);
        button(458, 343, 148, 24, tr("cancel"),
                () -> send("duel_cancel", selectedBout.m_128461_("IdText"),
                        null, data.m_128451_("Page"),
                        data.m_128451_("TargetPage")),
                manage && ((state.equals("invited") && side)
                        || state.equals("accepted")), false);
        // One button serves two roles: for an accepted bout it confirms the team, which needs a
        // non-empty, unlocked team; otherwise it lets members watch a bout that is fighting.
        button(14, 406, 140, 22,
                tr(state.equals("accepted") ? "team.ready" : "watch"),
                () -> send(state.equals("accepted")
                                ? "duel_ready" : "duel_watch", "", null,
                        data.m_128451_("Page"),
                        data.m_128451_("TargetPage")),
                state.equals("accepted") ? manage
                        && !data.m_128471_("TeamLocked")
                        && !list("Team").isEmpty()
                        : data.m_128471_("Member")
                        && state.equals("fighting"), false);
        button(162, 406, 144, 22, tr("refresh"), this::view,
                data.m_128471_("Member"), false);
        button(320, 406, 286, 22, tr("back"), this::m_7379_, true, false);
    }

    /**
     * Draws text at the requested scale, reduced further so it fits the width. Example: a
     * 400-pixel string in a 276-wide slot at 0.80 is drawn at 276/400 = 0.69. Max(1, ...) avoids
     * dividing by zero for empty text.
     */
    private void text(GuiGraphics graphics, Component value, int x, int y,
            int width, float scale, int color) {
        float actual = Math.min(scale,
                (float) width / Math.max(1, f_96547_.m_92852_(value)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0F);
        graphics.m_280168_().m_85841_(actual, actual, 1F);
        graphics.m_280614_(f_96547_, value, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void text(GuiGraphics graphics, Component value, int x, int y,
            int width, float scale) {
        text(graphics, value, x, y, width, scale, 0xFF2F4863);
    }

    /**
     * Converts ticks at 20 per second to minutes and seconds, clamping negatives to zero. Example:
     * 2450 ticks is 122 seconds, shown as "2:02".
     */
    private static String time(long ticks) {
        long seconds = Math.max(0L, ticks) / 20L;
        return String.format("%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Health is stored as a fraction; 0.456 is rounded to "46%". A missing key shows a dash.
     */
    private static Component pct(CompoundTag row, String side) {
        return row.m_128441_("Health" + side)
                ? Component.m_237113_(Math.round(row.m_128457_(
                        "Health" + side) * 100F) + "%")
                : Component.m_237113_("—");
    }

    /**
     * Works out which side this sect is on by comparing its Id with the bout's A sect; any
     * mismatch counts as B. Unfinished outcomes show their own label; an A or B verdict becomes a
     * win or loss for this sect; any other verdict, or an empty one shown as void, is printed as
     * stored.
     */
    private Component verdict(CompoundTag row) {
        String verdict = row.m_128461_("Verdict");
        String mine = data.m_128461_("Id").equals(row.m_128461_("A"))
                ? "A" : "B";
        if (!row.m_128461_("Outcome").equals("done")) {
            return tr("outcome." + row.m_128461_("Outcome"));
        }
        if (verdict.equals("A") || verdict.equals("B")) {
            return tr(verdict.equals(mine) ? "verdict.win"
                    : "verdict.loss", tr("reason."
                    + row.m_128461_("Reason")));
        }
        return tr("verdict." + (verdict.isEmpty() ? "void" : verdict),
                tr("reason." + row.m_128461_("Reason")));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX,
            int mouseY, float delta) {
        m_280273_(graphics);
        // Mouse position in canvas units, passed to the widgets because they are drawn under the
        // same scale.
        int lx = (int) ((mouseX - left) / scale);
        int ly = (int) ((mouseY - top) / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0F);
        graphics.m_280168_().m_85841_(scale, scale, 1F);
        popup(graphics, 0, 0, W, H);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("champions"),
                14, 32, 292);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("targets"),
                320, 32, 286);
        super.m_88315_(graphics, lx, ly, delta);

        ListTag members = list("Members");
        for (int index = 0; index < members.size(); index++) {
            CompoundTag row = members.m_128728_(index);
            int y = 64 + index * 32;
            int color = index == member || row.m_128471_("Selected")
                    ? 0xFFF2F5FF
                    : 0xFF2F4863;
            text(graphics, tr("member", name(row.m_128461_("Name")),
                            SectRole.byId(row.m_128461_("Role"))
                                    .displayName()), 22, y, 276, .80F, color);
            text(graphics, tr("member_detail", realm(row),
                    tr("state." + row.m_128461_("State"))), 22, y + 13,
                    276, .75F, color);
        }
        if (members.isEmpty()) {
            text(graphics, tr("empty"), 22, 70, 276, .80F);
        }
        text(graphics, tr("page", data.m_128451_("Page") + 1,
                        Math.max(1, data.m_128451_("Pages"))), 208, 265,
                98, .70F);
        // Own sect summary: scale, reputation and whether a hall exists.
        text(graphics, tr("own", data.m_128451_("Scale"),
                        data.m_128451_("Reputation"),
                        tr(data.m_128471_("Hall")
                                ? "hall_ready" : "hall_missing")),
                320, 50, 286, .74F);

        ListTag targets = list("Targets");
        for (int index = 0; index < targets.size(); index++) {
            CompoundTag row = targets.m_128728_(index);
            int y = 70 + index * 26;
            int color = index == target
                    ? 0xFFF2F5FF
                    : 0xFF2F4863;
            text(graphics, tr("target",
                            SectNameGenerator.display(
                                    row.m_128461_("Name")),
                            row.m_128451_("Scale"),
                            row.m_128451_("Favor"),
                            tr(row.m_128471_("Today") ? "today"
                                    : row.m_128471_("Player")
                                    ? "player_sect"
                                    : "ai_sect")), 328, y, 270, .78F, color);
        }
        if (targets.isEmpty()) {
            text(graphics, tr("no_targets"), 328, 70, 270, .78F);
        }
        text(graphics, tr("page", data.m_128451_("TargetPage") + 1,
                        Math.max(1, data.m_128451_("TargetPages"))), 474,
                175, 132, .70F);

        UnifiedPopupStyle.section(graphics, f_96547_, tr("bouts"),
                320, 196, 286);
        ListTag bouts = list("Bouts");
        for (int index = 0; index < Math.min(3, bouts.size()); index++) {
            CompoundTag row = bouts.m_128728_(index);
            int y = 217 + index * 26;
            int color = index == bout
                    ? 0xFFF2F5FF
                    : 0xFF2F4863;
            text(graphics, tr("bout",
                            SectNameGenerator.display(
                                    row.m_128461_("SectNameA")),
                            SectNameGenerator.display(
                                    row.m_128461_("SectNameB")),
                            tr("state." + row.m_128461_("State"))), 328, y,
                    270, .74F, color);
            Component detail;
            // Team bouts show the venue once both sides have confirmed an accepted bout, otherwise
            // each side's team size and confirmation; single bouts show health and remaining time
            // while fighting, else the two champion names.
            if (row.m_128471_("TeamMode360")
                    && row.m_128461_("State").equals("accepted")
                    && row.m_128471_("ReadyA360")
                    && row.m_128471_("ReadyB360")) {
                detail = tr("team.venue");
            } else if (row.m_128471_("TeamMode360")) {
                detail = tr("team.status",
                        row.m_128437_("TeamA360", 10).size(),
                        tr(row.m_128471_("ReadyA360")
                                ? "team.confirmed"
                                : "team.selecting"),
                        row.m_128437_("TeamB360", 10).size(),
                        tr(row.m_128471_("ReadyB360")
                                ? "team.confirmed"
                                : "team.selecting"));
            } else if (row.m_128461_("State").equals("fighting")) {
                detail = tr("bout_fight",
                        name(row.m_128461_("NameA")), pct(row, "A"),
                        name(row.m_128461_("NameB")), pct(row, "B"),
                        time(row.m_128454_("Remaining")));
            } else {
                detail = tr("bout_names", name(row.m_128461_("NameA")),
                        row.m_128461_("NameB").isEmpty()
                                ? tr("pending_champion")
                                : name(row.m_128461_("NameB")));
            }
            text(graphics, detail, 328, y + 10, 270, .66F, color);
        }
        if (bouts.isEmpty()) {
            text(graphics, tr("no_bouts"), 328, 217, 270, .78F);
        }

        UnifiedPopupStyle.section(graphics, f_96547_,
                tr("team.order", list("Team").size()), 14, 286, 292);
        ListTag team = list("Team");
        for (int index = 0; index < team.size(); index++) {
            text(graphics, Component.m_237113_((index + 1) + ". ")
                            .m_7220_(name(team.m_128728_(index)
                                    .m_128461_("Name"))), 22, 304 + index * 12,
                    284, .78F);
        }
        if (team.isEmpty()) {
            text(graphics, tr("team.select"), 22, 304, 284, .78F);
        }

        ListTag history = list("History");
        // Only the first history entry is shown as the last result.
        if (!history.isEmpty()) {
            text(graphics, tr("team.last", verdict(history.m_128728_(0))),
                    320, 312, 286, .75F);
        }
        String result = data.m_128461_("Result");
        text(graphics, tr("result." + (result.isEmpty()
                ? "hint" : result)), 14, 379, 592, .72F);
        // The pose is restored before the tooltip so it uses real screen coordinates rather than
        // canvas ones.
        graphics.m_280168_().m_85849_();

        // Hovering the result line, in canvas units, shows the rules tooltip wrapped at 300
        // pixels.
        if (lx >= 14 && lx < 606 && ly >= 373 && ly < 398) {
            graphics.m_280245_(Minecraft.m_91087_().f_91062_,
                    Minecraft.m_91087_().f_91062_.m_92923_(
                            tr("rules"), 300), mouseX, mouseY);
        }
    }

    @Override
    public void m_86600_() {
        // When the wait runs out without a reply, rebuilding re-enables the buttons.
        if (waiting > 0 && --waiting == 0) {
            m_232761_();
        }
        // Auto-refreshes every 60 ticks while idle; age keeps counting during a wait, so a refresh
        // is due as soon as the wait ends.
        if (++age >= 60 && waiting == 0) {
            age = 0;
            view();
        }
    }

    @Override
    public void m_7379_() {
        // Dropping the token discards any reply still on its way, then the origin is restored; a
        // null origin closes the screen entirely.
        pending = null;
        Screen previous = origin;
        origin = null;
        Minecraft.m_91087_().m_91152_(previous);
    }

    /**
     * Mouse events are mapped from screen pixels to canvas units with the same transform render
     * uses, so click areas match what is drawn.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_((mouseX - left) / scale,
                (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_((mouseX - left) / scale,
                (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button,
            double dragX, double dragY) {
        // Drag distances are divided by the scale too, keeping them in canvas units.
        return super.m_7979_((mouseX - left) / scale,
                (mouseY - top) / scale, button, dragX / scale,
                dragY / scale);
    }

    /**
     * The game is not paused while the board is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Prefixes every translation key with "sect_duel.".
     */
    private static Component tr(String key, Object... args) {
        return Component.m_237110_("sect_duel." + key, args);
    }
}
