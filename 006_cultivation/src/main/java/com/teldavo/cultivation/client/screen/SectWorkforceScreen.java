/*
 * Shows a paged list of sect members with their loyalty, and lets a manager set the selected
 * member's wage contribution. request and send each post a SectLaborActionPacket under a fresh
 * token: "view" fetches a page and "set" saves the wage typed in the box. receive shows a reply
 * only if its token matches and the player is still on origin or on a workforce screen. Each send
 * carries the selected row's Uuid and its account Revision. The layout is a fixed 460 by 354 popup
 * scaled to fit, with mouse input mapped into it.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.client.screen.widget.PopupEditBox;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestSectScreenPacket;
import com.teldavo.cultivation.network.SectLaborActionPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class SectWorkforceScreen extends StyledPopupScreen {
    private final CompoundTag data;
    private int selected;
    /**
     * Ticks left before buttons and the wage box are enabled again after a request.
     */
    private int waiting;
    private float scale;
    private float left;
    private float top;
    /**
     * Wage input, recreated in each m_7856_ call from the selected member's stored value.
     */
    private PopupEditBox wage;

    /**
     * Shared token and origin screen, used the same way as in the skills screen: only the newest
     * request's reply is accepted.
     */
    private static UUID pending;
    private static Screen origin;

    public SectWorkforceScreen(CompoundTag data) {
        super(tr("title"));
        this.data = data.m_6426_();
    }

    public static void request(String sectId) {
        origin = Minecraft.m_91087_().f_91080_;
        pending = UUID.randomUUID();
        // The first fetch is a view of page 0, with a zero position, a zero UUID and zeros in the
        // remaining fields.
        ModNetwork.CHANNEL.sendToServer(new SectLaborActionPacket(
                pending, "pay", sectId, BlockPos.f_121853_, "view", new UUID(0, 0), 0L,
                0, 0, 0, 0, 0
        ));
    }

    public static void receive(UUID token, CompoundTag data) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!token.equals(pending) || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        // Drops the reply if the player has left both origin and any workforce screen.
        if (!(minecraft.f_91080_ instanceof SectWorkforceScreen) && minecraft.f_91080_ != origin) return;
        SectWorkforceScreen next = new SectWorkforceScreen(data);
        // The selection is kept only when the reply is for the same page.
        if (minecraft.f_91080_ instanceof SectWorkforceScreen current
                && current.data.m_128451_("Page") == data.m_128451_("Page")) {
            next.selected = current.selected;
        }
        pending = null;
        minecraft.m_91152_(next);
    }

    private ListTag rows() {
        // 10 = compound tag type
        return data.m_128437_("Rows", 10);
    }

    /**
     * With no rows it returns an empty tag, so send falls back to a zero UUID. Otherwise it clamps
     * selected in case Rows shrank.
     */
    private CompoundTag selected() {
        return rows().isEmpty()
                ? new CompoundTag()
                : rows().m_128728_(Math.min(selected, rows().size() - 1));
    }

    private PopupButton button(int x, int y, int width, Component label, Runnable action, boolean active) {
        PopupButton value = m_142416_(new PopupButton(
                x, y, width, 21, label, button -> action.run(), false
        ));
        // Enabled only when the given condition holds and no request is outstanding.
        value.f_93623_ = active && waiting == 0;
        return value;
    }

    private void send(String action, int page) {
        int value = 0;
        // Empty or non-numeric text leaves the wage at 0, and larger numbers are capped, so 99999
        // is sent as 10000.
        try {
            value = Math.min(10000, Integer.parseInt(wage.m_94155_()));
        } catch (Exception ignored) {
        }
        // waiting is set before the m_232761_ call, so the widgets it builds start disabled.
        waiting = 80;
        pending = UUID.randomUUID();
        CompoundTag row = selected();
        // A zero UUID is sent when the row has no Uuid.
        ModNetwork.CHANNEL.sendToServer(new SectLaborActionPacket(
                pending, "pay", data.m_128461_("Id"), BlockPos.f_121853_, action,
                row.m_128403_("Uuid") ? row.m_128342_("Uuid") : new UUID(0, 0),
                row.m_128469_("Account").m_128454_("Revision"), value, 0, 0, 0, page
        ));
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Fits the 460 by 354 popup with a 4-pixel margin and no enlarging; a 340-pixel-tall
        // window gives 332/354 ≈ 0.94.
        scale = Math.min(1.0F, Math.min((f_96543_ - 8.0F) / 460.0F, (f_96544_ - 8.0F) / 354.0F));
        left = (f_96543_ - 460.0F * scale) / 2.0F;
        top = (f_96544_ - 354.0F * scale) / 2.0F;
        addClose(0, 0, 460);
        ListTag list = rows();
        // Clamps the selection when a refresh returns fewer rows.
        selected = Math.min(selected, Math.max(0, list.size() - 1));
        for (int i = 0; i < list.size(); ++i) {
            int row = i;
            // Row buttons sit 34 pixels apart; their height is raised to 30 after creation because
            // button always builds them 21 high.
            button(14, 58 + i * 34, 210, Component.m_237119_(), () -> {
                selected = row;
                m_232761_();
            }, true).setHeight(30);
        }
        CompoundTag row = selected();
        CompoundTag account = row.m_128469_("Account");
        wage = new PopupEditBox(f_96547_, 336, 88, 108, 22, tr("grade0"));
        wage.m_94199_(5);
        // Accepts empty text or one to five digits, matching the length limit of 5; the 10000 cap
        // is applied later in send.
        wage.m_94153_(v -> v.isEmpty() || v.matches("[0-9]{1,5}"));
        // Shows the stored WageContribution272, or 0 when the account lacks it.
        wage.m_94144_(Integer.toString(account.m_128441_("WageContribution272")
                ? account.m_128451_("WageContribution272") : 0));
        // Editable only for a manager while no request is pending.
        wage.m_94186_(data.m_128471_("Manage") && waiting == 0);
        m_142416_(wage);
        // Save needs Manage and at least one row, and it resends the current page so the list
        // stays where it is.
        button(240, 216, 204, tr("save"), () -> send("set", data.m_128451_("Page")),
                data.m_128471_("Manage") && !list.isEmpty());
        int page = data.m_128451_("Page");
        button(14, 268, 100, tr("previous"), () -> send("view", page - 1), page > 0);
        button(124, 268, 100, tr("next"), () -> send("view", page + 1),
                page + 1 < data.m_128451_("Pages"));
        button(14, 320, 210, tr("refresh"), () -> send("view", page), true);
        button(240, 320, 204, tr("back"), this::m_7379_, true);
    }

    @Override
    public void m_86600_() {
        if (waiting > 0 && --waiting == 0) {
            m_232761_();
        }
    }

    private void text(GuiGraphics graphics, Component value, int x, int y, int maximum) {
        // Same fit-to-width scaling as the skills screen, capped at 0.82 with one fixed colour.
        float value_scale = Math.min(0.82F, (float) maximum / Math.max(1, f_96547_.m_92852_(value)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(value_scale, value_scale, 1.0F);
        graphics.m_280614_(f_96547_, value, 0, 0, 0xFF2F4863, false);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int local_mouse_x = (int) ((mouseX - left) / scale);
        int local_mouse_y = (int) ((mouseY - top) / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        popup(graphics, 0, 0, 460, 354);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("members"), 14, 32, 210);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("daily"), 240, 32, 204);
        super.m_88315_(graphics, local_mouse_x, local_mouse_y, partialTick);
        ListTag list = rows();
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag row = list.m_128728_(i);
            text(graphics, CultivatorNames.displayStored(
                    row.m_128461_("Name")), 22, 62 + i * 34, 194);
            // Passes Loyalty and 100 minus Loyalty, for example 70 and 30.
            text(graphics, tr("loyalty", row.m_128469_("Account").m_128451_("Loyalty"),
                    100 - row.m_128469_("Account").m_128451_("Loyalty")), 22, 74 + i * 34, 194);
        }
        CompoundTag row = selected();
        CompoundTag account = row.m_128469_("Account");
        // The number is shown 1-based, and it still shows 1 when there are no rows.
        text(graphics, tr("selected", selected + 1), 240, 62, 204);
        text(graphics, tr("grade0"), 240, 95, 90);
        // Wrapped at 261 pixels and drawn at 0.78, so it spans about 204 popup pixels, the width
        // of the right column. At most 7 lines are drawn, 11 units apart.
        List<FormattedCharSequence> note = f_96547_.m_92923_(tr("contribution_note"), 261);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(240.0F, 122.0F, 0.0F);
        graphics.m_280168_().m_85841_(0.78F, 0.78F, 1.0F);
        for (int i = 0; i < Math.min(7, note.size()); ++i) {
            graphics.m_280649_(f_96547_, note.get(i), 0, i * 11, 0xFF607385, false);
        }
        graphics.m_280168_().m_85849_();
        // Paid and Due are used only when they hold exactly one value, and read as 0 otherwise.
        // PaidDay is shown plus one, or 0 when absent.
        int[] paid = account.m_128465_("Paid");
        int[] due = account.m_128465_("Due");
        text(graphics, tr("last", account.m_128441_("PaidDay") ? account.m_128454_("PaidDay") + 1L : 0L,
                paid.length == 1 ? paid[0] : 0, due.length == 1 ? due[0] : 0), 240, 251, 204);
        text(graphics, tr("reason", tr("reason." + account.m_128461_("Reason"))), 240, 274, 204);
        // Shows the denied text when Result is denied, and the hint otherwise.
        text(graphics, tr(data.m_128461_("Result").equals("denied") ? "denied" : "hint"),
                14, 302, 432);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public void m_7379_() {
        // Clearing both statics makes a reply still in flight be ignored after closing.
        pending = null;
        origin = null;
        Minecraft.m_91087_().m_91152_(null);
        ModNetwork.CHANNEL.sendToServer(new RequestSectScreenPacket(-1));
    }

    // Mouse input is mapped into the scaled popup space
    @Override
    public boolean m_6375_(double x, double y, int button) {
        return super.m_6375_((x - left) / scale, (y - top) / scale, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        return super.m_6348_((x - left) / scale, (y - top) / scale, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drag deltas are scaled into popup units as well.
        return super.m_7979_((x - left) / scale, (y - top) / scale,
                button, dx / scale, dy / scale);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component tr(String path, Object... args) {
        // Every text key is prefixed with sect_workforce.
        return Component.m_237110_("sect_workforce." + path, args);
    }
}
