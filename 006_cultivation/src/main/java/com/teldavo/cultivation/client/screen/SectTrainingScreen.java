/*
 * Client popup that shows a sect's training roster one page at a time and lets a manager set a
 * teacher, add or remove students and pause the course. The static request sends a train_view
 * packet and remembers the screen that was open. The static receive accepts only the reply that
 * matches the pending id, then swaps in a new screen built from a copy of the returned tag. Each
 * action goes through send, which locks the buttons and asks the server again. The panel is laid
 * out in a fixed 620 by 400 space that is scaled to fit the window, and mouse input is mapped back
 * into that space.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectTraining;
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

public final class SectTrainingScreen extends StyledPopupScreen {
    /**
     * Private copy of the server's reply, so later changes to the packet's tag cannot alter what
     * this screen shows; every list and flag drawn below is read from it.
     */
    private final CompoundTag data;
    /**
     * Index into the current page's Members list; init clamps it to the last index, and receive
     * carries it over only when the new reply is for the same page.
     */
    private int selected;
    /**
     * Ticks left before the buttons re-enable after an action; any value above zero disables every
     * button made by the button helper, and tick rebuilds the widgets when it reaches zero.
     */
    private int waiting;
    /**
     * Ticks since the last automatic refresh; tick sends a train_view once this reaches 100 and
     * nothing is waiting.
     */
    private int age;
    /**
     * Fit factor and top-left offset of the 620 by 400 panel in the real window, set in init and
     * used to map drawing and mouse positions both ways.
     */
    private float scale;
    private float left;
    private float top;

    public SectTrainingScreen(CompoundTag data) {
        super(tr("title"));
        this.data = data.m_6426_();
    }

    /**
     * Id of the only request whose reply receive will accept; it is static so the check still
     * works after a reply has replaced the screen instance, and it is cleared on success or close.
     */
    private static UUID pending;
    private static Screen origin;

    /**
     * Records the current screen as the return target, tags a fresh request id and asks the server
     * for page zero; nothing is shown until receive gets the matching reply.
     */
    public static void request(String id, String key) {
        origin = Minecraft.m_91087_().f_91080_;
        pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectFacilitiesActionPacket(
                pending, id, key, "train_view", new UUID(0L, 0L), 0L, 0, 0));
    }

    public static void receive(UUID id, CompoundTag data) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Drops stale or unrelated replies: the id must match the latest request, a player and
        // level must exist, and the user must still be on this screen or on the one it was opened
        // from, so a late reply cannot appear over some other screen.
        if (!id.equals(pending) || minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !(minecraft.f_91080_ instanceof SectTrainingScreen || minecraft.f_91080_ == origin)) {
            return;
        }
        SectTrainingScreen screen = new SectTrainingScreen(data);
        // Keeps the highlighted member only when the page number is unchanged, because the same
        // index on another page is a different person.
        if (minecraft.f_91080_ instanceof SectTrainingScreen old
                && old.data.m_128451_("Page") == data.m_128451_("Page")) {
            screen.selected = old.selected;
        }
        pending = null;
        minecraft.m_91152_(screen);
    }

    private ListTag people() {
        // Tag type 10 selects compound entries; a missing Members list reads as empty.
        return data.m_128437_("Members", 10);
    }

    private CompoundTag person() {
        // With no members this returns an empty tag, so the flag and string lookups made on it
        // read as false or empty instead of failing.
        return people().isEmpty() ? new CompoundTag() : people().m_128728_(selected);
    }

    private static Component name(CompoundTag tag) {
        return tag.m_128461_("Name").isEmpty() ? tr("none") : CultivatorNames.displayStored(tag.m_128461_("Name"));
    }

    private static Component realm(CompoundTag tag) {
        try {
            // Realm holds serialized chat JSON; a null result or any parse failure falls back to
            // the unloaded text.
            MutableComponent component = Component.Serializer.m_130701_(tag.m_128461_("Realm"));
            if (component != null) {
                return component;
            }
        } catch (Exception ignored) {
        }
        return tr("unloaded");
    }

    private void button(int x, int y, int width, int height,
            Component label, Runnable action, boolean enabled, boolean active) {
        PopupButton button = m_142416_(new PopupButton(x, y, width, height, label, ignored -> action.run(), active));
        // A button is clickable only when its own condition holds and no action reply is awaited,
        // so a second action cannot be sent while the first is still in flight.
        button.f_93623_ = enabled && waiting == 0;
    }

    private void send(String verb, int page) {
        // Locks the buttons for 80 ticks; receive builds a new screen with waiting at zero, so a
        // reply that arrives sooner re-enables them early.
        waiting = 80;
        pending = UUID.randomUUID();
        CompoundTag member = person();
        // Sends the selected member's Uuid when there is one, together with the page and the
        // Revision that the shown data came from.
        ModNetwork.CHANNEL.sendToServer(new SectFacilitiesActionPacket(pending, data.m_128461_("Id"),
                data.m_128461_("Key"), verb, member.m_128403_("Uuid") ? member.m_128342_("Uuid") : new UUID(0L, 0L),
                data.m_128454_("Revision"), page, 0));
        // Rebuilds the widgets at once so every button shows as disabled during the wait.
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Shrinks the panel to leave a 4-pixel margin on each side but never enlarges it: a 500 by
        // 300 window gives min(0.79, 0.73) = 0.73, so left = (500 − 452.6) / 2 ≈ 23.7 and top =
        // (300 − 292) / 2 = 4.
        scale = Math.min(1.0f, Math.min((f_96543_ - 8.0f) / 620.0f, (f_96544_ - 8.0f) / 400.0f));
        left = (f_96543_ - 620.0f * scale) / 2.0f;
        top = (f_96544_ - 400.0f * scale) / 2.0f;
        addClose(0, 0, 620);
        // Clamps a carried-over selection to the new list, so index 5 with 3 members becomes 2; an
        // empty list gives 0.
        selected = Math.min(selected, Math.max(0, people().size() - 1));
        // Each member row is a blank full-width button whose text is drawn in render; the index is
        // copied to a final local so each lambda keeps its own value.
        for (int index = 0; index < people().size(); index++) {
            int current = index;
            button(14, 60 + index * 32, 292, 29, Component.m_237119_(),
                    () -> {
                        selected = current;
                        m_232761_();
                    }, true, selected == index);
        }
        // The paging buttons only resend train_view with another page number; the page that is
        // actually shown comes from the server's reply.
        button(14, 258, 86, 22, tr("previous"), () -> send("train_view", data.m_128451_("Page") - 1),
                data.m_128451_("Page") > 0, false);
        button(108, 258, 86, 22, tr("next"),
                () -> send("train_view", data.m_128451_("Page") + 1),
                data.m_128451_("Page") + 1 < data.m_128451_("Pages"), false);
        // Every change needs both Manage and Valid, and the member buttons also need at least one
        // listed member.
        boolean manage = data.m_128471_("Manage") && data.m_128471_("Valid");
        boolean person = !people().isEmpty();
        button(14, 303, 140, 24, tr("set_teacher"), () -> send("train_teacher", data.m_128451_("Page")),
                manage && person && person().m_128471_("TeacherEligible"), false);
        button(162, 303, 140, 24, tr("add_student"), () -> send("train_student", data.m_128451_("Page")),
                manage && person, false);
        // Remove is offered only when the selected member's Course equals this course's Key.
        button(310, 303, 140, 24, tr("remove"), () -> send("train_remove", data.m_128451_("Page")),
                manage && person && person().m_128461_("Course").equals(data.m_128461_("Key")), false);
        // One verb toggles pausing; the label and the highlighted state follow the Paused flag.
        button(458, 303, 148, 24, tr(data.m_128471_("Paused") ? "resume" : "pause"),
                () -> send("train_pause", data.m_128451_("Page")), manage, data.m_128471_("Paused"));
        button(14, 366, 140, 22, tr("refresh"), () -> send("train_view", data.m_128451_("Page")),
                data.m_128471_("Member"), false);
        button(162, 366, 144, 22, Component.m_237115_("sect_duel.open"),
                () -> SectDuelScreen.request(data.m_128461_("Id")), data.m_128471_("Member"), false);
        button(320, 366, 286, 22, tr("back"), this::m_7379_, true, false);
    }

    private void text(GuiGraphics graphics, Component component,
            int x, int y, int width, float requested, int color) {
        // Uses the requested scale unless the text would overflow width, then shrinks it to fit:
        // 400 pixels of text in 276 at 0.80 gives 276 / 400 = 0.69; the Math.max(1, ...) keeps an
        // empty text from dividing by zero.
        float applied = Math.min(requested, (float) width / Math.max(1, f_96547_.m_92852_(component)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0f);
        graphics.m_280168_().m_85841_(applied, applied, 1.0f);
        graphics.m_280614_(f_96547_, component, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void text(GuiGraphics graphics, Component component,
            int x, int y, int width, float scale) {
        text(graphics, component, x, y, width, scale, 0xFF2F4863);
    }

    private static String status(CompoundTag tag) {
        // Pending wins over any Status, and the returned string is then used as a translation key
        // under sect_training.
        if (tag.m_128471_("Pending")) {
            return "pending";
        }
        return tag.m_128461_("Status").isEmpty() ? "waiting" : tag.m_128461_("Status");
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        // Mouse position in panel units, passed to the widgets because they are drawn inside the
        // scaled pose; the tooltips below use the raw position instead.
        int logicalX = (int) ((mouseX - left) / scale);
        int logicalY = (int) ((mouseY - top) / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0f);
        graphics.m_280168_().m_85841_(scale, scale, 1.0f);
        popup(graphics, 0, 0, 620, 400);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("members"), 14, 32, 292);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("course"), 320, 32, 286);
        // Widgets are drawn before the row text so the names land on top of the blank row buttons.
        super.m_88315_(graphics, logicalX, logicalY, partial);

        for (int index = 0; index < people().size(); index++) {
            CompoundTag member = people().m_128728_(index);
            int y = 64 + index * 32;
            int color = index == selected ? 0xFFF2F5FF : 0xFF2F4863;
            text(graphics, tr("member", name(member),
                    SectRole.byId(member.m_128461_("Role")).displayName()),
                    22, y, 276, 0.80f, color);
            text(graphics, tr("member_detail", realm(member), member.m_128451_("Skill"),
                    tr(status(member))), 22, y + 13, 276, 0.65f, color);
        }
        if (people().isEmpty()) {
            text(graphics, tr("empty"), 22, 70, 276, 0.80f);
        }
        text(graphics, tr("page", data.m_128451_("Page") + 1, data.m_128451_("Pages")), 208, 265, 98, 0.70f);

        CompoundTag teacher = data.m_128469_("Teacher");
        text(graphics, tr("teacher", name(teacher)), 320, 61, 286, 0.95f);
        // Teacher details appear only when the Teacher tag carries a Uuid; otherwise a prompt to
        // choose a teacher is shown.
        if (teacher.m_128403_("Uuid")) {
            text(graphics, realm(teacher), 320, 79, 286, 0.80f);
            int skill = teacher.m_128451_("Skill");
            text(graphics, tr("efficiency", skill, SectTraining.chance(skill),
                    SectTraining.interval(skill) / 20.0), 320, 95, 286, 0.70f);
            text(graphics, tr(data.m_128471_("Paused") ? "paused" : status(teacher)),
                    320, 111, 286, 0.75f);
        } else {
            text(graphics, tr("choose_teacher"), 320, 84, 286, 0.80f);
        }

        ListTag students = data.m_128437_("Students", 10);
        for (int index = 0; index < students.size(); index++) {
            CompoundTag student = students.m_128728_(index);
            // Each student takes 43 pixels for a name line, a progress line and a receipt line.
            int y = 141 + index * 43;
            CompoundTag receipt = student.m_128469_("Receipt");
            text(graphics, tr("student", index + 1, name(student), realm(student)), 320, y, 286, 0.80f);
            text(graphics, tr("progress", student.m_128454_("Progress"), student.m_128454_("Max"),
                    tr(data.m_128471_("Paused") ? "paused" : status(student))),
                    320, y + 13, 286, 0.68f);
            text(graphics, tr("receipt", receipt.m_128454_("Successes"), receipt.m_128454_("Attempts"),
                    receipt.m_128454_("Granted")), 320, y + 25, 286, 0.65f);
        }
        if (students.isEmpty()) {
            text(graphics, tr("no_students"), 320, 148, 286, 0.80f);
        }

        String facility = data.m_128461_("Facility");
        text(graphics, tr("facility", Component.m_237115_(
                        "sect_facilities.status." + (facility.isEmpty() ? "missing" : facility)),
                tr(data.m_128471_("Paused") ? "paused" : "enabled")), 320, 279, 286, 0.70f);
        text(graphics, tr(data.m_128461_("Result").isEmpty() ? "hint" : data.m_128461_("Result")),
                14, 339, 592, 0.75f);
        // Pops the panel transform before the tooltip, which is drawn at real screen coordinates.
        graphics.m_280168_().m_85849_();

        if (logicalX >= 14 && logicalX < 606 && logicalY >= 333 && logicalY < 358) {
            graphics.m_280245_(Minecraft.m_91087_().f_91062_,
                    Minecraft.m_91087_().f_91062_.m_92923_(tr("hint"), 300), mouseX, mouseY);
        }
    }

    @Override
    public void m_86600_() {
        // Counts the lockout down and rebuilds once when it ends so the buttons become clickable
        // again.
        if (waiting > 0 && --waiting == 0) {
            m_232761_();
        }
        // Auto-refresh every 100 ticks while idle; this send also starts an 80-tick lockout.
        if (++age >= 100 && waiting == 0) {
            age = 0;
            send("train_view", data.m_128451_("Page"));
        }
    }

    @Override
    public void m_7379_() {
        // Clearing pending makes any reply still in flight be ignored, then the screen recorded by
        // request is restored.
        pending = null;
        Screen parent = origin;
        origin = null;
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // Widgets live in panel units, so click, release and drag positions go through the inverse
        // of the render transform, and drag deltas are divided by the scale as well.
        return super.m_6375_((x - left) / scale, (y - top) / scale, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_((x - left) / scale, (y - top) / scale, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return super.m_7979_((x - left) / scale, (y - top) / scale,
                button, dx / scale, dy / scale);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component tr(String path, Object... args) {
        // Every text key, including the status and Result values used as paths, is looked up under
        // sect_training.
        return Component.m_237110_("sect_training." + path, args);
    }
}
