// Stand-in for Minecraft's AbstractContainerScreen: a screen showing a menu's slots, centred in the window; a mouse click
// over a slot clicks it in the menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    /** imageWidth */
    protected int f_97726_ = 176;
    /** imageHeight */
    protected int f_97727_ = 166;
    /** menu */
    protected final T f_97732_;
    /** hoveredSlot */
    protected Slot f_97734_;
    /** leftPos */
    protected int f_97735_;
    /** topPos */
    protected int f_97736_;
    private final Inventory playerInventory;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.playerInventory = playerInventory;
        this.f_169604_ = Component.m_237115_("container.inventory");
    }

    /** init: centres the image */
    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** render: background, then the hovered slot's tooltip */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        m_280072_(graphics, mouseX, mouseY);
    }

    /** renderTooltip for the hovered slot */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    /** hasClickedOutside: the click is outside the image */
    protected boolean m_7467_(double mouseX, double mouseY, int left, int top, int button) {
        return mouseX < left || mouseY < top || mouseX >= left + f_97726_ || mouseY >= top + f_97727_;
    }

    /** the press went to a slot with an empty cursor, so its release does nothing */
    private boolean skipNextRelease;
    /** a press with a stack on the cursor waits for its release (a drag over no other slot places it there) */
    private boolean isQuickCrafting;
    private int quickCraftingButton;

    /** findSlot: the active menu slot whose 16x16 box (and its 1-pixel frame) holds the point */
    private Slot m_97744_(double mouseX, double mouseY) {
        double x = mouseX - f_97735_;
        double y = mouseY - f_97736_;
        for (Slot slot : f_97732_.f_38839_) {
            if (slot.m_6659_() && x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17) {
                return slot;
            }
        }
        return null;
    }

    /** the menu slot id the point clicks: the slot's index, -999 outside the screen, else -1 */
    private int clickedSlotId(Slot slot, double mouseX, double mouseY, int button) {
        if (slot != null) {
            return slot.f_40219_;
        }
        return m_7467_(mouseX, mouseY, f_97735_, f_97736_, button) ? -999 : -1;
    }

    /**
     * mouseClicked: a child widget takes it first; else the left or right button clicks the slot under the pointer
     * (with an empty cursor: PICKUP, QUICK_MOVE with shift held, THROW outside the screen; with a stack on the cursor the
     * click waits for the release). A menu screen takes every click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = m_97744_(mouseX, mouseY);
        int slotId = clickedSlotId(slot, mouseX, mouseY, button);
        skipNextRelease = false;
        if ((button == 0 || button == 1) && !isQuickCrafting) {
            if (f_97732_.m_142621_().m_41619_()) {
                net.minecraft.world.inventory.ClickType type = net.minecraft.world.inventory.ClickType.PICKUP;
                if (slotId != -999 && m_96638_()) {
                    type = net.minecraft.world.inventory.ClickType.QUICK_MOVE;
                } else if (slotId == -999) {
                    type = net.minecraft.world.inventory.ClickType.THROW;
                }
                m_6597_(slot, slotId, button, type);
                skipNextRelease = true;
            } else {
                isQuickCrafting = true;
                quickCraftingButton = button;
            }
        }
        return true;
    }

    /**
     * mouseReleased: the focused child hears it; a release that ends a press made with a stack on the cursor clicks the
     * slot under the pointer (PICKUP, QUICK_MOVE with shift held; outside the screen the cursor's stack is dropped).
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        super.m_6348_(mouseX, mouseY, button);
        Slot slot = m_97744_(mouseX, mouseY);
        int slotId = clickedSlotId(slot, mouseX, mouseY, button);
        if (isQuickCrafting && quickCraftingButton != button) {
            isQuickCrafting = false;
            skipNextRelease = true;
            return true;
        }
        if (skipNextRelease) {
            skipNextRelease = false;
            return true;
        }
        if (isQuickCrafting && !f_97732_.m_142621_().m_41619_()) {
            boolean quickMove = slotId != -999 && m_96638_();
            m_6597_(slot, slotId, button, quickMove ? net.minecraft.world.inventory.ClickType.QUICK_MOVE
                    : net.minecraft.world.inventory.ClickType.PICKUP);
        }
        isQuickCrafting = false;
        return true;
    }

    /** titleLabelX */
    protected int f_97728_ = 8;
    /** titleLabelY */
    protected int f_97729_ = 6;
    /** inventoryLabelX */
    protected int f_97730_ = 8;
    /** inventoryLabelY */
    protected int f_97731_ = 72;
    /** playerInventoryTitle: the player's inventory name */
    protected final Component f_169604_;

    /** isPauseScreen: a menu's screen does not pause the game */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /** getMenu */
    public T m_6262_() {
        return f_97732_;
    }

    /** containerTick: once per client tick while open */
    protected void m_181908_() {
    }

    /** tick: runs containerTick */
    @Override
    public void m_86600_() {
        super.m_86600_();
        m_181908_();
    }

    /** slotClicked: the game mode applies the click to the client's menu and sends it to the server */
    protected void m_6597_(Slot slot, int slotId, int button, net.minecraft.world.inventory.ClickType clickType) {
        if (slot != null) {
            slotId = slot.f_40219_;
        }
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, slotId, button, clickType, f_96541_.f_91074_);
        }
    }

    /** renderLabels: the title and inventory captions; nothing is drawn here */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }
}
