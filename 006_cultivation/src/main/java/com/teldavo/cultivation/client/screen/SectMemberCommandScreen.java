/*
 * Shows a sect member's command data sent by the server as a tag, and lets a manager pick a target
 * from a filtered list and issue orders to that member. The orders are follow, timed or open-ended
 * study, home, stay, travel, resume, and expel after a confirmation step. Each request carries a
 * fresh random id kept in the static pending field. receive only replaces the screen when the
 * reply carries that id and the current screen is either a SectMemberCommandScreen or the one that
 * was open when request was called. After each send, buttons stay disabled for 100 ticks, or until
 * a reply rebuilds the screen. Layout uses fixed 500x360 coordinates scaled to fit the window, and
 * mouse input is mapped back into that space.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.client.screen.widget.PopupEditBox;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectMemberCommandPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class SectMemberCommandScreen extends StyledPopupScreen {
    /**
     * Id of the only reply that will be accepted. It is static so it survives the screen being
     * replaced, and null means every reply is dropped.
     */
    private static UUID pending;
    /**
     * Screen that was open when request was called. Closing returns to it, and a first reply is
     * only accepted while it is still showing.
     */
    private static Screen origin;
    private final CompoundTag data;
    private final List<PopupButton> targetButtons = new ArrayList<>();
    private float scale;
    private float left;
    private float top;
    private int scroll;
    private int waiting;
    private UUID target;
    private PopupEditBox search;
    private String query = "";
    private boolean confirming;

    public SectMemberCommandScreen(CompoundTag data) {
        super(tr("title"));
        this.data = data.m_6426_();
        // The default target is the local player, so "follow selected" works before any row has
        // been picked.
        this.target = Minecraft.m_91087_().f_91074_.m_20148_();
    }

    public static void request(String sectId, UUID member) {
        origin = Minecraft.m_91087_().f_91080_;
        pending = UUID.randomUUID();
        // The first request is a "view" that names the member as both subject and target, with
        // revision 0 and 0 days.
        ModNetwork.CHANNEL.sendToServer(new SectMemberCommandPacket(pending, sectId, member, 0L, "view", member, 0));
    }

    public static void receive(UUID requestId, CompoundTag data) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        // && binds tighter than ||, so the reply is accepted only when the id matches and the
        // current screen is either this type or origin.
        if (!requestId.equals(pending)
                || !(minecraft.f_91080_ instanceof SectMemberCommandScreen) && minecraft.f_91080_ != origin) {
            return;
        }

        SectMemberCommandScreen next = new SectMemberCommandScreen(data);
        // On a refresh, the search text, scroll and selected target are carried over so the user
        // keeps their place.
        if (minecraft.f_91080_ instanceof SectMemberCommandScreen old) {
            next.query = old.query;
            next.scroll = old.scroll;
            next.target = old.target;
        }
        // Clearing pending makes a duplicate or late reply to the same request fail the id check.
        pending = null;
        minecraft.m_91152_(next);
    }

    public static Component tr(String key, Object... args) {
        return Component.m_237110_("sect_command." + key, args);
    }

    /**
     * Reads the "Targets" list of compound tags, skips the entry whose Uuid equals Member, and
     * keeps names whose displayed form contains the query ignoring case. For example, the query
     * "LI" matches a name shown as "Lin". A blank query keeps every entry except the member.
     */
    private List<CompoundTag> targets() {
        List<CompoundTag> targets = new ArrayList<>();
        for (Tag target : data.m_128437_("Targets", 10)) {
            CompoundTag tag = (CompoundTag) target;
            if (!tag.m_128342_("Uuid").equals(data.m_128342_("Member"))
                    && (query.isBlank() || CultivatorNames.displayStored(tag.m_128461_("Name")).getString()
                    .toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))) {
                targets.add(tag);
            }
        }
        return targets;
    }

    private PopupButton button(int x, int y, int width, Component label, Runnable action, boolean active) {
        PopupButton button = m_142416_(new PopupButton(x, y, width, 22, label, value -> action.run(), false));
        // While a request is outstanding, every button is built inactive, even if its own
        // condition allows it.
        button.f_93623_ = active && waiting == 0;
        return button;
    }

    private void send(String action, int days) {
        // Locks the buttons for 100 ticks. The stored Id, Member and Revision go out with the
        // action, the current target and the day count.
        waiting = 100;
        pending = UUID.randomUUID();
        ModNetwork.CHANNEL.sendToServer(new SectMemberCommandPacket(pending, data.m_128461_("Id"),
                data.m_128342_("Member"), data.m_128454_("Revision"), action, target, days));
        // Rebuilding the widgets makes the new waiting value disable them at once.
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Shrinks the layout but never enlarges it. For a 408x300 window the scale is min(400/500,
        // 292/360) = 0.8, and left = (408 - 400) / 2 = 4.
        scale = Math.min(1.0F, Math.min((f_96543_ - 8.0F) / 500.0F, (f_96544_ - 8.0F) / 360.0F));
        left = (f_96543_ - 500.0F * scale) / 2.0F;
        top = (f_96544_ - 360.0F * scale) / 2.0F;
        addClose(0, 0, 500);
        boolean manage = data.m_128471_("Manage");
        targetButtons.clear();

        // The confirmation view has only cancel and expel, and expel still needs Manage.
        if (confirming) {
            button(85, 230, 150, tr("cancel"), () -> {
                confirming = false;
                m_232761_();
            }, true);
            button(265, 230, 150, tr("expel"), () -> {
                confirming = false;
                send("expel", 0);
            }, manage);
            return;
        }

        search = new PopupEditBox(f_96547_, 18, 78, 208, 22, tr("search"));
        search.m_94199_(48);
        search.m_94144_(query);
        search.m_257771_(tr("search"));
        // Editing the search resets scroll to 0 so the filtered list starts at its top.
        search.m_94151_(value -> {
            query = value;
            scroll = 0;
        });
        m_142416_(search);

        // Six fixed row buttons. Row i resolves to list index scroll + i when clicked, and the
        // check ignores rows past the end of the list.
        for (int i = 0; i < 6; i++) {
            int row = i;
            targetButtons.add(button(18, 106 + i * 26, 208, Component.m_237119_(), () -> {
                List<CompoundTag> targets = targets();
                if (scroll + row < targets.size()) {
                    target = targets.get(scroll + row).m_128342_("Uuid");
                }
            }, true));
        }
        button(234, 106, 20, Component.m_237113_("\u25b2"), () -> scroll = Math.max(0, scroll - 1), true);
        // The down arrow caps scroll at size - 6. With 10 targets the largest scroll is 4.
        button(234, 236, 20, Component.m_237113_("\u25bc"),
                () -> scroll = Math.min(Math.max(0, targets().size() - 6), scroll + 1), true);

        // Follow self sets the target to the local player before sending, so that choice stays
        // selected afterwards.
        button(270, 78, 212, tr("follow_self"), () -> {
            target = Minecraft.m_91087_().f_91074_.m_20148_();
            send("follow", 0);
        }, manage);
        button(270, 106, 212, tr("follow_selected"), () -> send("follow", 0), manage);
        // 0 days means studying without a time limit
        int[] days = {1, 10, 100, 0};
        for (int i = 0; i < days.length; i++) {
            int value = days[i];
            // Lays the four study buttons out in a 2x2 grid. For i = 3 this gives x = 270 + 110 =
            // 380 and y = 148 + 28 = 176.
            button(270 + i % 2 * 110, 148 + i / 2 * 28, 102, tr(value == 0 ? "study_forever" : "study", value),
                    () -> send("study", value), manage);
        }
        button(270, 212, 102, tr("home"), () -> send("home", 0), manage);
        button(380, 212, 102, tr("stay"), () -> send("stay", 0), manage);
        button(270, 240, 102, tr("travel"), () -> send("travel", 0), manage);
        button(380, 240, 102, tr("resume"), () -> send("resume", 0), manage);
        button(270, 274, 212, tr("expel"), () -> {
            // Expel only switches to the confirmation view. The packet is sent from there.
            confirming = true;
            m_232761_();
        }, manage);
        // Refresh and back stay usable without Manage.
        button(18, 324, 208, tr("refresh"), () -> send("view", 0), true);
        button(270, 324, 212, tr("back"), this::m_7379_, true);
    }

    @Override
    public void m_86600_() {
        // When the lock runs out, pending is cleared so a late reply is ignored, and the widgets
        // are rebuilt active.
        if (waiting > 0 && --waiting == 0) {
            pending = null;
            m_232761_();
        }
    }

    private void text(GuiGraphics graphics, Component value, int x, int y, int width, int color) {
        // Scales text down to fit width and never up. Max(1, ...) keeps an empty string from
        // dividing by zero.
        float s = Math.min(1.0F, width / (float) Math.max(1, this.f_96547_.m_92852_(value)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(s, s, 1.0F);
        graphics.m_280614_(this.f_96547_, value, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int mx = (int) ((mouseX - left) / scale);
        int my = (int) ((mouseY - top) / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        popup(graphics, 0, 0, 500, 360);

        // This local target is the member's own row, not the selected target field.
        CompoundTag target = data.m_128469_("MemberRow");
        text(graphics, CultivatorNames.displayStored(target.m_128461_("Name")).m_130946_(" · ")
                .m_7220_(SectRole.byId(target.m_128461_("Role")).displayName()), 18, 34, 464, 0xff2f4863);
        if (confirming) {
            text(graphics, tr("expel_confirm"), 24, 140, 452, 0xff813d35);
            text(graphics, tr("expel_detail"), 24, 168, 452, 0xff2f4863);
            super.m_88315_(graphics, mx, my, partialTick);
            graphics.m_280168_().m_85849_();
            return;
        }

        UnifiedPopupStyle.section(graphics, f_96547_, tr("targets"), 18, 56, 236);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("orders"), 270, 56, 212);
        List<CompoundTag> targets = targets();
        // Clamps scroll when the list has shrunk, for example after typing in the search.
        scroll = Math.min(scroll, Math.max(0, targets.size() - 6));
        for (int i = 0; i < targetButtons.size(); i++) {
            PopupButton button = targetButtons.get(i);
            // Row buttons past the end of the filtered list are hidden.
            button.f_93624_ = scroll + i < targets.size();
        }
        super.m_88315_(graphics, mx, my, partialTick);

        for (int i = 0; i < 6 && scroll + i < targets.size(); i++) {
            CompoundTag candidate = targets.get(scroll + i);
            text(graphics, CultivatorNames.displayStored(candidate.m_128461_("Name")), 24, 113 + i * 26, 196,
                    candidate.m_128342_("Uuid").equals(this.target) ? 0xffac751d : 0xff2f4863);
        }
        graphics.m_280509_(241, 134, 245, 230, 0x33544d40);
        // The thumb travels 80 px from 134. With 10 targets and scroll 2 it sits at 134 + 2 * 80 /
        // 4 = 174. With six or fewer targets, scroll is 0 and it stays at 134.
        int thumb = 134 + scroll * 80 / Math.max(1, targets.size() - 6);
        graphics.m_280509_(240, thumb, 246, thumb + 16, 0xffb3965d);

        CompoundTag order = data.m_128469_("Order");
        text(graphics, tr("current", tr("task." + (order.m_128456_() ? "none" : order.m_128461_("Task")))),
                18, 274, 236, 0xff2f4863);
        Component status = tr("status." + (order.m_128456_() ? "idle" : order.m_128461_("State")));
        // Remaining ticks are divided by 24000 to give days, so 36000 is shown as "1.50".
        if (order.m_128461_("Task").equals("study") && order.m_128454_("Remaining") > 0L) {
            // Remaining ticks shown as in-game days
            status = tr("remaining", status,
                    String.format(Locale.ROOT, "%.2f", order.m_128454_("Remaining") / 24000.0D));
        }
        text(graphics, status, 18, 290, 236, 0xff716959);
        // Without Manage the result line always reads "denied". A blank result reads as "view".
        String result = data.m_128471_("Manage") ? data.m_128461_("Result") : "denied";
        text(graphics, tr("result." + (result.isBlank() ? "view" : result)), 18, 308, 464, 0xff716959);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel scrolls the list only over its columns, 18 to 254 in popup space. It moves one
        // row per event, and a positive delta moves up.
        if (mouseX >= left + 18.0F * scale && mouseX <= left + 254.0F * scale) {
            scroll = Math.max(0, Math.min(Math.max(0, targets().size() - 6), scroll - (int) Math.signum(delta)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public void m_7379_() {
        // Dropping pending means a reply arriving after closing cannot reopen this screen.
        pending = null;
        Minecraft.m_91087_().m_91152_(origin);
        origin = null;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks are passed on in unscaled popup coordinates so they hit the widgets at their
        // layout positions.
        return super.m_6375_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag distances are divided by the scale as well, to match the converted positions.
        return super.m_7979_((mouseX - left) / scale, (mouseY - top) / scale, button, deltaX / scale, deltaY / scale);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
