/*
 * Shows a paged list of sect members from a server-sent tag, with a details panel for the selected
 * member's fatigue, status, skill talents and endurance. request stores the open screen as origin
 * and a fresh token, then sends a skills packet. receive shows a reply only if it carries that
 * token and the player is still on origin or on a skills screen. Paging and refresh go through
 * page, which issues a new token and holds the buttons disabled while waiting. The popup is laid
 * out in a fixed 580 by 350 space that is scaled down to fit, so mouse input is mapped into that
 * space.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.cultivation.sect.SectWorkSkills;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestSectScreenPacket;
import com.teldavo.cultivation.network.SectFacilitiesActionPacket;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

public final class SectWorkSkillsScreen extends StyledPopupScreen {
    /**
     * Token of the one request whose reply is accepted. It is shared by all instances, so a newer
     * request makes replies to older ones be dropped. It is cleared when a reply is shown or the
     * screen is closed.
     */
    private static UUID pending;
    /**
     * Screen that was open when request was called; a reply may replace only this screen or a
     * skills screen.
     */
    private static Screen origin;

    private final CompoundTag data;
    /**
     * Index into Rows of the member shown in the details panel; m_7856_ keeps it in range.
     */
    private int selected;
    /**
     * Ticks left before buttons are enabled again after a request; 0 means no request is
     * outstanding.
     */
    private int waiting;
    /**
     * Popup scale factor and top-left corner in window pixels, recomputed in m_7856_ and reused to
     * map mouse coordinates.
     */
    private float scale;
    private float left;
    private float top;

    public SectWorkSkillsScreen(CompoundTag data) {
        super(tr("title"));
        this.data = data.m_6426_();
    }

    public static void request(String sectId) {
        origin = Minecraft.m_91087_().f_91080_;
        pending = UUID.randomUUID();
        send(pending, sectId, 0);
    }

    /**
     * Only the token, sect id and page vary; the other arguments are an empty string, a zero UUID
     * and zeros.
     */
    private static void send(UUID token, String sectId, int page) {
        ModNetwork.CHANNEL.sendToServer(new SectFacilitiesActionPacket(
                token, sectId, "", "skills", new UUID(0L, 0L), 0L, page, 0
        ));
    }

    public static void receive(UUID token, CompoundTag data) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!token.equals(pending) || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        // Drops a reply that arrives after the player has moved to some other screen, so a late
        // answer does not pull them away.
        if (!(minecraft.f_91080_ instanceof SectWorkSkillsScreen) && minecraft.f_91080_ != origin) {
            return;
        }
        SectWorkSkillsScreen next = new SectWorkSkillsScreen(data);
        // The selection carries over only when the reply is for the same page; a different page
        // starts at row 0.
        if (minecraft.f_91080_ instanceof SectWorkSkillsScreen current
                && current.data.m_128451_("Page") == data.m_128451_("Page")) {
            next.selected = current.selected;
        }
        // Clearing the token makes a second reply with the same token be ignored.
        pending = null;
        minecraft.m_91152_(next);
    }

    private ListTag rows() {
        // 10 = compound tag type
        return data.m_128437_("Rows", 10);
    }

    private void page(int page) {
        // Setting waiting before m_232761_ makes every button built through button come up
        // disabled, until m_86600_ counts down 80 ticks or a reply replaces this screen.
        waiting = 80;
        pending = UUID.randomUUID();
        send(pending, data.m_128461_("Id"), page);
        m_232761_();
    }

    private void button(int x, int y, int width, int height, Component label,
                        Runnable action, boolean active, boolean selectedButton) {
        PopupButton button = m_142416_(new PopupButton(
                x, y, width, height, label, b -> action.run(), selectedButton
        ));
        // Enabled only when the button's own condition holds and no request is outstanding.
        button.f_93623_ = active && waiting == 0;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Fits the 580 by 350 popup with a 4-pixel margin per side and never enlarges it. A
        // 400-pixel-tall window gives 392/350 = 1.12, capped to 1.0, while a 300-pixel one gives
        // 292/350 ≈ 0.83.
        scale = Math.min(
                1.0F, Math.min((f_96543_ - 8.0F) / 580.0F, (f_96544_ - 8.0F) / 350.0F)
        );
        left = (f_96543_ - 580.0F * scale) / 2.0F;
        top = (f_96544_ - 350.0F * scale) / 2.0F;
        addClose(0, 0, 580);
        // Clamps the selection when a refresh returns fewer rows; with no rows it becomes 0.
        selected = Math.min(selected, Math.max(0, rows().size() - 1));
        for (int i = 0; i < rows().size(); ++i) {
            int row = i;
            // Row buttons have an empty label; the name and status are drawn over them during
            // rendering at the same 33-pixel row spacing.
            button(14, 62 + i * 33, 228, 30, Component.m_237119_(),
                    () -> {
                        selected = row;
                        m_232761_();
                    }, true, i == selected);
        }
        int page = data.m_128451_("Page");
        // Previous needs page > 0 and next needs page + 1 < Pages, so page 2 of 3 pages is the
        // last. Refresh is offered only when Member is true.
        button(14, 270, 65, 21, tr("previous"), () -> page(page - 1), page > 0, false);
        button(85, 270, 65, 21, tr("next"), () -> page(page + 1),
                page + 1 < data.m_128451_("Pages"), false);
        button(14, 316, 270, 22, tr("refresh"), () -> page(page), data.m_128471_("Member"), false);
        button(296, 316, 270, 22, tr("back"), this::m_7379_, true, false);
    }

    private void text(GuiGraphics graphics, Component value, int x, int y,
                      int maximum, float requested, int color) {
        // Shrinks the text so its width fits maximum, but never past requested. A 300-pixel string
        // with maximum 212 is drawn at about 0.71 even if 0.85 was asked. Math.max(1, …) avoids
        // dividing by zero for empty text.
        float value_scale = Math.min(requested, (float) maximum
                / Math.max(1, f_96547_.m_92852_(value)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(value_scale, value_scale, 1.0F);
        graphics.m_280614_(f_96547_, value, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void text(GuiGraphics graphics, Component value, int x, int y, int maximum) {
        text(graphics, value, x, y, maximum, 0.85F, 0xFF2F4863);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Mouse position in popup coordinates, handed to the widgets and used for the hint hover
        // test.
        int local_mouse_x = (int) ((mouseX - left) / scale);
        int local_mouse_y = (int) ((mouseY - top) / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(left, top, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        popup(graphics, 0, 0, 580, 350);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("members"), 14, 32, 228);
        UnifiedPopupStyle.section(graphics, f_96547_, tr("details"), 254, 32, 312);
        // Widgets get popup-space mouse coordinates because the pose is already translated and
        // scaled.
        super.m_88315_(graphics, local_mouse_x, local_mouse_y, partialTick);
        for (int i = 0; i < rows().size(); ++i) {
            CompoundTag row = rows().m_128728_(i);
            int y = 67 + i * 33;
            int color = i == selected ? 0xFFF2F5FF : 0xFF2F4863;
            text(graphics, CultivatorNames.displayStored(
                    row.m_128461_("Name")), 22, y, 212, 0.82F, color);
            // Fatigue is stored in hundredths and integer division truncates, so 7350 reads as 73.
            text(graphics, tr("row", row.m_128451_("Fatigue") / 100,
                    tr("status." + row.m_128461_("Status"))), 22, y + 13, 212, 0.70F, color);
        }
        if (rows().isEmpty()) {
            text(graphics, tr("empty"), 22, 78, 212);
        } else {
            // selected is a valid index here because m_7856_ clamped it against the same Rows.
            CompoundTag row = rows().m_128728_(selected);
            text(graphics, CultivatorNames.displayStored(
                    row.m_128461_("Name")), 264, 65, 292);
            text(graphics, tr("fatigue", row.m_128451_("Fatigue") / 100), 264, 86, 292);
            UnifiedPopupStyle.card(graphics, 264, 103, 292, 9, false);
            // The bar spans 288 pixels for Fatigue 0 to 10000, so 5000 fills 144. From 8000 upward
            // it uses the warning colour.
            int fill = Math.round(288 * row.m_128451_("Fatigue") / 10000.0F);
            PopupGeometry.fill(graphics, 266, 105, 266 + fill, 110,
                    row.m_128451_("Fatigue") >= 8000 ? 0xFFBA745C : 0xFF708DA3);
            graphics.m_280262_();
            int skill_index = 0;
            CompoundTag talents = row.m_128469_("Talents");
            for (SectWorkSkills.Skill skill : SectWorkSkills.Skill.values()) {
                int value = talents.m_128451_(skill.id());
                // Two columns 150 apart with 23-pixel rows; for example the third skill (index 2)
                // lands at x 264, y 148.
                int x = 264 + (skill_index % 2) * 150;
                int y = 125 + (skill_index / 2) * 23;
                // A talent of 0, or a missing one, uses the untrained text in grey.
                text(graphics, tr(value > 0 ? "talent" : "untrained",
                        tr("skill." + skill.id()), value), x, y, 142, 0.82F,
                        value > 0 ? 0xFF2E617C : 0xFF707C87);
                ++skill_index;
            }
            text(graphics, tr("endurance", row.m_128451_("Endurance"),
                    row.m_128451_("Floor")), 264, 224, 292, 0.77F, 0xFF2F4863);
            text(graphics, tr("status." + row.m_128461_("Status")), 264, 245, 292, 0.80F, 0xFF2F4863);
            text(graphics, tr("rule"), 264, 271, 292, 0.70F, 0xFF2F4863);
            text(graphics, tr("rest_rule"), 264, 287, 292, 0.70F, 0xFF2F4863);
        }
        text(graphics, tr("page", data.m_128451_("Page") + 1, data.m_128451_("Pages")),
                158, 276, 84, 0.70F, 0xFF2F4863);
        graphics.m_280168_().m_85849_();
        // Hovering the rule lines shows the full hint
        if (!rows().isEmpty()
                && local_mouse_x >= 264 && local_mouse_x < 556
                && local_mouse_y >= 268 && local_mouse_y < 305) {
            // The scaled pose was popped above, so the tooltip uses raw mouse coordinates, while
            // the hover box is tested in popup coordinates.
            graphics.m_280245_(Minecraft.m_91087_().f_91062_,
                    Minecraft.m_91087_().f_91062_.m_92923_(tr("hint"), 260), mouseX, mouseY);
        }
    }

    @Override
    public void m_86600_() {
        // Re-enables the buttons only on the tick where waiting reaches 0, which lets the player
        // retry if no reply ever arrives.
        if (waiting > 0 && --waiting == 0) {
            m_232761_();
        }
    }

    @Override
    public void m_7379_() {
        // Clearing both statics makes any reply still in flight be dropped before the screen is
        // left.
        pending = null;
        origin = null;
        Minecraft.m_91087_().m_91152_(null);
        ModNetwork.CHANNEL.sendToServer(new RequestSectScreenPacket(-1));
    }

    // Mouse input is mapped into the scaled popup space
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_((mouseX - left) / scale, (mouseY - top) / scale, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag deltas are divided by scale as well, so they are in popup units.
        return super.m_7979_((mouseX - left) / scale, (mouseY - top) / scale, button,
                deltaX / scale, deltaY / scale);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static Component tr(String path, Object... args) {
        // Every text key is prefixed with sect_skills.
        return Component.m_237110_("sect_skills." + path, args);
    }
}
