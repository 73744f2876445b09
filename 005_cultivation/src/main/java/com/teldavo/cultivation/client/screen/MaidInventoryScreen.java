/*
 * Shows the shared backpack and maid equipment slots over the maid's CultivationScreen, which is
 * drawn underneath and supplies panelScale. Everything drawn here is scaled about the screen
 * centre by that factor, and each mouse handler maps coordinates back through mx and my so slot
 * hit tests match. Buttons and paging send MaidPanelActionPacket actions tagged with the menu's
 * entity id, UUID and container value. Closing returns to the book while the menu is still valid,
 * after asking the server to return the cursor item; otherwise it closes the container and clears
 * the screen.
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
import net.minecraft.world.inventory.Slot;

public final class MaidInventoryScreen extends AbstractContainerScreen<MaidCultivationMenu> {
    private final CultivationScreen book;
    /**
     * Formal equipment slot to outline in blue; the three-argument constructor passes -1.
     */
    private final int selectedSlot;

    public MaidInventoryScreen(MaidCultivationMenu menu, Inventory inventory,
                               CultivationScreen book) {
        this(menu, inventory, book, -1);
    }

    public MaidInventoryScreen(MaidCultivationMenu menu, Inventory inventory,
                               CultivationScreen book, int selectedSlot) {
        super(menu, inventory, Component.m_237115_(
                "maid.teldavo_cultivation.panel.shared_backpack"));
        this.book = book;
        this.selectedSlot = selectedSlot;
        // Fixed 404x224 layout in unscaled units; all positions below are offsets from its corner.
        this.f_97726_ = 404;
        this.f_97727_ = 224;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        f_97736_ -= 2;
        // The book gets the current size as well, since it is drawn beneath this screen.
        book.m_6575_(f_96541_, f_96543_, f_96544_);
        f_96547_ = UnifiedPopupStyle.bodyFont();
        m_142416_(PopupButton.close(f_97735_ + 182, f_97736_ + 124, button -> m_7379_()));
        // The maid panel's top depends on the backpack slot count through MaidPanelLayout, so its
        // close and open-bag buttons move with it; open-bag sits 25 above the panel top.
        m_142416_(PopupButton.close(f_97735_ + 384,
                f_97736_ + MaidPanelLayout.maidTop(f_97732_.backpackSlots()),
                button -> m_7379_()));
        m_142416_(PopupButton.secondary(Component.m_237115_(
                        "maid.teldavo_cultivation.panel.open_bag"), button -> send("open_bag", 0))
                .bounds(f_97735_ + 345,
                        f_97736_ + MaidPanelLayout.maidTop(f_97732_.backpackSlots()) - 25, 54, 18)
                .build());
        // Page arrows exist only when there is more than one page.
        if (f_97732_.backpackPages() > 1) {
            m_142416_(PopupButton.secondary(Component.m_237113_("◀"), button -> page(-1))
                    .bounds(f_97735_ + 225, f_97736_ + 204, 18, 14).build());
            m_142416_(PopupButton.secondary(Component.m_237113_("▶"), button -> page(1))
                    .bounds(f_97735_ + 375, f_97736_ + 204, 18, 14).build());
        }
    }

    /**
     * Updates the page locally first, then sends whatever page the menu kept, not the raw sum.
     */
    private void page(int delta) {
        f_97732_.setBackpackPage(f_97732_.backpackPage() + delta);
        send("backpack_page", f_97732_.backpackPage());
    }

    private void send(String action, int value) {
        ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(f_97732_.entityId,
                f_97732_.entityUuid, f_97732_.f_38840_, action, "", value));
    }

    /**
     * Left empty so the base class draws no labels; titles come from panel.
     */
    @Override protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {}

    /**
     * Fills inset by 2, draws the frame, then the title at 64% size, 6 and 4 from the corner; the
     * push/pop keeps that scale off later drawing.
     */
    private void panel(GuiGraphics g, int x, int y, int w, int h, Component title) {
        g.m_280509_(x + 2, y + 2, x + w - 2, y + h - 2, 0xFFF0F4F6);
        CultivationReferenceStyle.frame(g, x, y, w, h);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x + 6, y + 4, 0);
        g.m_280168_().m_85841_(0.64F, 0.64F, 1);
        g.m_280614_(f_96547_, title, 0, 0, 0xFF607385, false);
        g.m_280168_().m_85849_();
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        panel(g, f_97735_ + 16, f_97736_ + 124, 183, 98, f_169604_);
        int top = MaidPanelLayout.maidTop(f_97732_.backpackSlots());
        panel(g, f_97735_ + 218, f_97736_ + top, 183,
                MaidPanelLayout.maidHeight(f_97732_.backpackSlots()), f_96539_);
        // Equipment panel sits 38 above the maid panel and is 35 tall.
        panel(g, f_97735_ + 218, f_97736_ + top - 38, 183, 35,
                Component.m_237115_("maid.teldavo_cultivation.panel.equipment"));
        for (Slot slot : f_97732_.f_38839_) {
            // Indices 6 to 19 are the 14 slots paired with formalEquipmentSlot below, and they get
            // no background here.
            if (!slot.m_6659_() || (slot.f_40219_ >= 6 && slot.f_40219_ < 20)) continue;
            CultivationReferenceStyle.slot(g, f_97735_ + slot.f_40220_ - 1,
                    f_97736_ + slot.f_40221_ - 1, 18, 18, false);
        }
        for (int i = 0; i < 14; i++) {
            if (MaidCultivationState.formalEquipmentSlot(i) == selectedSlot) {
                Slot slot = f_97732_.f_38839_.get(6 + i);
                CultivationReferenceStyle.slotOutline(g, f_97735_ + slot.f_40220_ - 1,
                        f_97736_ + slot.f_40221_ - 1, 18, 18, 0xFF58A9E0);
            }
        }
        if (f_97732_.backpackPages() > 1) {
            // Page is shown 1-based: index 0 of 3 pages reads "1 / 3".
            g.m_280653_(f_96541_.f_91062_, Component.m_237113_(f_97732_.backpackPage() + 1
                            + " / " + f_97732_.backpackPages()),
                    f_97735_ + 309, f_97736_ + 207, 0xFF2F4863);
        }
    }

    /**
     * Inverts the centre scaling used in render. Example: width 400, panelScale 0.8, mouse x 100
     * gives (100 - 200) / 0.8 + 200 = 75.
     */
    private double mx(double x) { return (x - f_96543_ / 2D) / book.panelScale() + f_96543_ / 2D; }
    private double my(double y) { return (y - f_96544_ / 2D) / book.panelScale() + f_96544_ / 2D; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The book is drawn first with a fixed cursor derived from the centre and panelScale
        // rather than the real cursor.
        book.m_88315_(g, (int) (f_96543_ / 2f - 101f * book.panelScale()),
                (int) (f_96544_ / 2f - 47f * book.panelScale()), partialTick);
        g.m_280168_().m_85836_();
        // Translate to centre, scale, translate back: a scale about the centre, raised 250 in
        // depth above the book.
        g.m_280168_().m_252880_(f_96543_ / 2f, f_96544_ / 2f, 250f);
        g.m_280168_().m_85841_(book.panelScale(), book.panelScale(), 1f);
        g.m_280168_().m_252880_(-f_96543_ / 2f, -f_96544_ / 2f, 0f);
        super.m_88315_(g, (int) mx(mouseX), (int) my(mouseY), partialTick);
        g.m_280262_();
        g.m_280168_().m_85849_();
        // Tooltips are drawn after the transform is undone, using the real cursor.
        m_280072_(g, mouseX, mouseY);
    }

    @Override
    protected void m_280072_(GuiGraphics g, int mouseX, int mouseY) {
        // Tooltips use the client's default font; the body font is restored in finally even if
        // drawing throws.
        Font previous = f_96547_;
        f_96547_ = f_96541_.f_91062_;
        try {
            // Slots outside the player's own inventory show tooltips under the maid's accessory
            // loadout from the menu state.
            if (f_97734_ != null && f_97734_.f_40218_ != f_96541_.f_91074_.m_150109_()) {
                AccessoryTooltips.withLoadout(
                        AccessoryTooltips.slots(f_97732_.state().data()),
                        () -> { super.m_280072_(g, mouseX, mouseY); return null; });
            } else {
                super.m_280072_(g, mouseX, mouseY);
            }
        } finally {
            f_96547_ = previous;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(mx(mouseX), my(mouseY), button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(mx(mouseX), my(mouseY), button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are divided by the same scale as the position.
        return super.m_7979_(mx(mouseX), my(mouseY), button, dragX / book.panelScale(),
                dragY / book.panelScale());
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
        // While the menu is still this player's and valid, the server is asked to return the
        // cursor item and the book is shown again; otherwise the container is closed and no screen
        // is set.
        if (f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == f_97732_
                && f_97732_.m_6875_(f_96541_.f_91074_)) {
            send("return_cursor", 0);
            f_96541_.m_91152_(book);
        } else {
            if (f_96541_.f_91074_ != null) f_96541_.f_91074_.m_6915_();
            f_96541_.m_91152_(null);
        }
    }

    @Override
    protected void m_181908_() {
        // Closes as soon as the menu check fails for the player.
        if (!f_97732_.m_6875_(f_96541_.f_91074_)) m_7379_();
    }

    @Override public boolean m_7043_() { return false; }
}
