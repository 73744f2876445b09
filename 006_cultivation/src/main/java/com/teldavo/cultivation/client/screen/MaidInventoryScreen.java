/*
 * Shows a shared maid or jiangshi container menu as a popup over the cultivation book screen: the
 * book is drawn first at its own size, then the player inventory, maid backpack and equipment
 * panels are drawn centred and scaled by the book's panelScale at depth 250. Because of that
 * scaling, every mouse handler maps the pointer back into panel space with mx/my before any hit
 * test or call to the superclass. Buttons and paging send MaidPanelActionPacket actions to the
 * server, and closing returns to the same book screen while the menu is still valid.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.screen.widget.PopupButton;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidPanelLayout;
import com.teldavo.cultivation.item.equipment.AccessoryTooltips;
import com.teldavo.cultivation.network.MaidPanelActionPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class MaidInventoryScreen extends AbstractContainerScreen<MaidCultivationMenu> {
    private final CultivationScreen book;
    private final int selectedSlot;

    public MaidInventoryScreen(MaidCultivationMenu menu, Inventory inv, CultivationScreen book) {
        this(menu, inv, book, -1);
    }

    public MaidInventoryScreen(MaidCultivationMenu menu, Inventory inv, CultivationScreen book,
                               int selectedSlot) {
        super(menu, inv, Component.m_237115_(menu.isJiangshi()
                ? "jiangshi.teldavo_cultivation.backpack"
                : "maid.teldavo_cultivation.panel.shared_backpack"));
        this.book = book;
        this.selectedSlot = selectedSlot;
        f_97726_ = 404;
        f_97727_ = 224;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Lifts the whole panel 2 pixels above the superclass's centred position.
        f_97736_ -= 2;
        // The book is laid out again at the current window size so it can be drawn behind this
        // popup.
        book.m_6575_(f_96541_, f_96543_, f_96544_);
        f_96547_ = UnifiedPopupStyle.bodyFont();
        // One close button sits at the player panel's top right (x 16 + width 183 = 199) and the
        // other at the maid panel's (218 + 183 = 401).
        m_142416_(PopupButton.close(f_97735_ + 182, f_97736_ + 124, b -> m_7379_()));
        m_142416_(PopupButton.close(f_97735_ + 384,
                f_97736_ + MaidPanelLayout.maidTop(f_97732_.backpackSlots()), b -> m_7379_()));
        m_142416_(PopupButton.secondary(Component.m_237115_(
                        "maid.teldavo_cultivation.panel.open_bag"), b -> send("open_bag", 0))
                .bounds(f_97735_ + 345,
                        f_97736_ + MaidPanelLayout.maidTop(f_97732_.backpackSlots()) - 25, 54, 18).build());
        // The arrows are added only when there is more than one page; the page label drawn in the
        // background pass has the same condition.
        if (f_97732_.backpackPages() > 1) {
            m_142416_(PopupButton.secondary(Component.m_237113_("◀"), b -> page(-1))
                    .bounds(f_97735_ + 225, f_97736_ + 204, 18, 14).build());
            m_142416_(PopupButton.secondary(Component.m_237113_("▶"), b -> page(1))
                    .bounds(f_97735_ + 375, f_97736_ + 204, 18, 14).build());
        }
    }

    /**
     * The server receives the page read back after setBackpackPage, not the raw sum, so whatever
     * the menu stores is what gets sent.
     */
    private void page(int delta) {
        f_97732_.setBackpackPage(f_97732_.backpackPage() + delta);
        send("backpack_page", f_97732_.backpackPage());
    }

    /**
     * Every action carries the entity id, UUID and the menu's f_38840_ together with a key, an
     * empty string and an int.
     */
    private void send(String key, int value) {
        ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(
                f_97732_.entityId, f_97732_.entityUuid, f_97732_.f_38840_, key, "", value));
    }

    /**
     * Left empty because panel() already draws each title inside the background pass.
     */
    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
    }

    /**
     * Fills the area inset by 2 pixels, frames it, and draws the label at 0.64 scale, offset (6,
     * 4). The push/pop keeps that scale off later drawing.
     */
    private void panel(GuiGraphics g, int x, int y, int w, int h, Component label) {
        g.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, -985866);
        CultivationReferenceStyle.frame(g, x, y, w, h);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 6, y + 4, 0);
        g.m_280168_().m_85841_(0.64F, 0.64F, 1);
        g.m_280614_(f_96547_, label, 0, 0, -10456187, false);
        g.m_280168_().m_85849_();
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        panel(g, f_97735_ + 16, f_97736_ + 124, 183, 98, f_169604_);
        int maidTop = MaidPanelLayout.maidTop(f_97732_.backpackSlots());
        panel(g, f_97735_ + 218, f_97736_ + maidTop, 183,
                MaidPanelLayout.maidHeight(f_97732_.backpackSlots()), f_96539_);
        // The equipment panel spans maidTop - 38 to maidTop - 3, directly above the maid panel;
        // for a jiangshi its label gets " [?]", which marks the hover area that shows the study
        // hint.
        panel(g, f_97735_ + 218, f_97736_ + maidTop - 38,
                183, 35,
                Component.m_237115_(f_97732_.isJiangshi()
                        ? "jiangshi.teldavo_cultivation.equipment"
                        : "maid.teldavo_cultivation.panel.equipment")
                        .m_130946_(f_97732_.isJiangshi() ? " [?]" : ""));
        for (var slot : f_97732_.f_38839_) {
            // Inactive slots and indexes 6 to 19 get no background. Those indexes are the same
            // fourteen slots the outline loop below reaches as 6 + i.
            if (!slot.m_6659_() || slot.f_40219_ >= 6 && slot.f_40219_ < 20) {
                continue;
            }
            CultivationReferenceStyle.slot(g, f_97735_ + slot.f_40220_ - 1,
                    f_97736_ + slot.f_40221_ - 1, 18, 18, false);
        }
        // Outline the equipment slot that was selected when this screen was opened.
        for (int i = 0; i < 14; i++) {
            // The short constructor passes -1, so with it an outline appears only if the mapping
            // itself returns -1.
            if (MaidCultivationState.formalEquipmentSlot(i) != selectedSlot) {
                continue;
            }
            var slot = f_97732_.f_38839_.get(6 + i);
            CultivationReferenceStyle.slotOutline(g, f_97735_ + slot.f_40220_ - 1,
                    f_97736_ + slot.f_40221_ - 1, 18, 18, -10966560);
        }
        if (f_97732_.backpackPages() > 1) {
            // The page shown is 1-based: page 0 of 3 reads "1 / 3", centred at x 309, halfway
            // between the left arrow's end (225 + 18) and the right arrow's start (375).
            g.m_280653_(f_96541_.f_91062_,
                    Component.m_237113_((f_97732_.backpackPage() + 1) + " / " + f_97732_.backpackPages()),
                    f_97735_ + 309, f_97736_ + 207,
                    -13678493);
        }
    }

    // Maps screen coordinates into the scaled panel space.
    private double mx(double mouseX) {
        return (mouseX - f_96543_ / 2.0) / book.panelScale() + f_96543_ / 2.0;
    }

    private double my(double mouseY) {
        return (mouseY - f_96544_ / 2.0) / book.panelScale() + f_96544_ / 2.0;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Places the book relative to the window centre using the same scale, so the book and the
        // panel stay aligned.
        int bookLeft = (int) (f_96543_ / 2.0f - 101.0f * book.panelScale());
        int bookTop = (int) (f_96544_ / 2.0f - 47.0f * book.panelScale());
        book.m_88315_(g, bookLeft, bookTop, partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(f_96543_ / 2.0f, f_96544_ / 2.0f, 250);
        g.m_280168_().m_85841_(book.panelScale(), book.panelScale(), 1);
        g.m_280168_().m_252880_(-f_96543_ / 2.0f, -f_96544_ / 2.0f, 0);
        // The superclass gets panel-space mouse coordinates so its slot hover matches the scaled
        // drawing.
        super.m_88315_(g, (int) mx(mouseX), (int) my(mouseY), partialTick);
        if (f_97732_.paperSlot() >= 0) {
            var slot = f_97732_.f_38839_.get(f_97732_.paperSlot());
            CultivationScreen.drawEquipmentLock(g, f_97735_ + slot.f_40220_ - 1, f_97736_ + slot.f_40221_ - 1);
        }
        // The tooltip is drawn after the pop, using raw mouse coordinates, so it appears at normal
        // screen scale.
        g.m_280262_();
        g.m_280168_().m_85849_();
        m_280072_(g, mouseX, mouseY);
    }

    @Override
    protected void m_280072_(GuiGraphics g, int mouseX, int mouseY) {
        int maidTop = MaidPanelLayout.maidTop(f_97732_.backpackSlots());
        // The hover test covers the top 11 pixels of the equipment panel, its label strip, across
        // the panel's full 183-pixel width.
        if (f_97732_.isJiangshi() && mx(mouseX) >= f_97735_ + 218
                && mx(mouseX) < f_97735_ + 401
                && my(mouseY) >= f_97736_ + maidTop - 38
                && my(mouseY) < f_97736_ + maidTop - 27) {
            // The hint text is wrapped to 240 pixels.
            g.m_280245_(f_96541_.f_91062_, f_96541_.f_91062_.m_92923_(
                    Component.m_237115_("jiangshi.teldavo_cultivation.study"), 240), mouseX, mouseY);
        } else if (f_97734_ != null && f_97734_.f_40219_ == f_97732_.paperSlot()) {
            g.m_280666_(f_96541_.f_91062_,
                    JiangshiPaperPopup.tooltip(f_97732_.paperStack()), mouseX, mouseY);
        } else {
            // Vanilla tooltips use the client's default font instead of the popup body font; the
            // finally block restores the body font even if tooltip drawing throws.
            Font font = this.f_96547_;
            this.f_96547_ = f_96541_.f_91062_;
            try {
                // Slots that are not in the player's own inventory show their tooltip with the
                // loadout from this menu's state data in effect.
                if (f_97734_ != null && f_97734_.f_40218_ != f_96541_.f_91074_.m_150109_()) {
                    AccessoryTooltips.withLoadout(AccessoryTooltips.slots(f_97732_.state().data()),
                            () -> {
                                super.m_280072_(g, mouseX, mouseY);
                                return null;
                            });
                } else {
                    super.m_280072_(g, mouseX, mouseY);
                }
            } finally {
                this.f_96547_ = font;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_97732_.paperSlot() >= 0) {
            var slot = f_97732_.f_38839_.get(f_97732_.paperSlot());
            // The hit box is the 18-pixel slot frame, from x - 1 to x + 17, tested in panel space.
            if (mx(mouseX) >= f_97735_ + slot.f_40220_ - 1
                    && mx(mouseX) < f_97735_ + slot.f_40220_ + 17
                    && my(mouseY) >= f_97736_ + slot.f_40221_ - 1
                    && my(mouseY) < f_97736_ + slot.f_40221_ + 17) {
                // The paper popup opens only on a left click with nothing carried, a non-empty
                // paper stack and a feed nonce. Any click in the box is consumed either way, so
                // the slot can never be clicked normally.
                if (button == 0 && f_97732_.m_142621_().m_41619_() && !f_97732_.paperStack().m_41619_()
                        && f_97732_.feedNonce() != null) {
                    f_96541_.m_91152_(new JiangshiPaperPopup(this, f_97732_));
                }
                return true;
            }
        }
        return super.m_6375_(mx(mouseX), my(mouseY), button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(mx(mouseX), my(mouseY), button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag distances are divided by the scale too, so they are in panel units.
        return super.m_7979_(mx(mouseX), my(mouseY), button, dragX / book.panelScale(), dragY / book.panelScale());
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return super.m_6050_(mx(mouseX), my(mouseY), delta);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(mx(mouseX), my(mouseY));
    }

    @Override
    public void m_7379_() {
        // If the player still has this same menu open and it is valid, the cursor stack is sent
        // back and the book is shown again without closing the container. Otherwise the container
        // is closed and all screens are cleared.
        if (f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == f_97732_
                && f_97732_.m_6875_(f_96541_.f_91074_)) {
            send("return_cursor", 0);
            f_96541_.m_91152_(book);
        } else {
            if (f_96541_.f_91074_ != null) {
                f_96541_.f_91074_.m_6915_();
            }
            f_96541_.m_91152_(null);
        }
    }

    @Override
    protected void m_181908_() {
        // Closes through m_7379_ once the menu is no longer valid for the player.
        if (!f_97732_.m_6875_(f_96541_.f_91074_)) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
