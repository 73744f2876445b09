/*
 * Shows the cultivation equipment menu as a 320 by 200 screen painted over a live
 * CultivationScreen instance, which is rebuilt in m_7856_ and resized along with this screen. The
 * background pass paints that backdrop, then a bordered pane, then a cell for each menu slot,
 * adding placeholder icons to empty treasure and accessory slots. The foreground adds hover hints
 * for those slots, and closing while a player and level exist opens a fresh CultivationScreen.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.inventory.CultivationEquipMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.NotNull;

/**
 * 宝物栏界面：背景复用 {@link CultivationScreen} 的渲染，
 * 空的宝物/饰品槽显示半透明占位图标，并提供悬停文字提示；栏位由
 * {@link CultivationEquipMenu} 提供。
 */
public class CultivationEquipScreen extends AbstractContainerScreen<CultivationEquipMenu> {
    // 水墨金砚色板
    private static final int INK_BLACK = 0xFF1A1614;     // #1A1614 墨黑
    private static final int INK_MUTE = 0xFF6A5A48;      // #6A5A48 墨灰
    private static final int GOLD_BORDER = 0xFFC9A24A;   // #C9A24A 金砚
    private static final int BORDER_DARK = 0xFF5A4A36;
    private static final int BORDER_LIGHT = 0xFFD9C79E;
    private static final int BG_PANEL = 0xFFE8D9B8;      // #E8D9B8 宣纸
    private static final int CELL_SHADOW = 0xFFCBB88E;
    private static final int PANE_BG = 0xFFEADBB9;
    /**
     * Pane bounds are in pixels from the screen origin, giving a pane 173 wide and 94 tall, with a
     * title strip in its top 11 rows.
     */
    private static final int PANE_LEFT = 5;
    private static final int PANE_TOP = 91;
    private static final int PANE_RIGHT = 178;
    private static final int PANE_BOTTOM = 185;
    private static final float GHOST_ALPHA = 0.50F;
    private static final ResourceLocation GHOST_TREASURE_TEX = new ResourceLocation("teldavo_cultivation",
            "textures/gui/equip_ghost_treasure.png");
    private static final ResourceLocation GHOST_ACCESSORY_TEX = new ResourceLocation("teldavo_cultivation",
            "textures/gui/equip_ghost_accessory.png");

    /** 主界面实例，用于复用其背景渲染。 */
    private CultivationScreen backdrop;

    public CultivationEquipScreen(CultivationEquipMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 320;
        this.f_97727_ = 200;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // A new backdrop is built on every m_7856_ call and is given this screen's own Minecraft
        // instance and size.
        backdrop = new CultivationScreen();
        backdrop.m_6575_(f_96541_, f_96543_, f_96544_);
    }

    @Override
    public void m_6574_(@NotNull Minecraft minecraft, int width, int height) {
        super.m_6574_(minecraft, width, height);
        // backdrop stays null until m_7856_ has run, so a resize before then only resizes this
        // screen.
        if (backdrop != null) {
            backdrop.m_6575_(minecraft, width, height);
        }
    }

    // 关闭后（仍在游戏内时）返回修仙主界面。
    @Override
    public void m_7379_() {
        // The reference is read before the super call, so the reopen check below does not depend
        // on what that call leaves in f_96541_.
        Minecraft mc = f_96541_;
        super.m_7379_();
        if (mc != null && mc.f_91074_ != null && mc.f_91073_ != null) {
            mc.m_91152_(new CultivationScreen());
        }
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(gfx, mouseX, mouseY, partialTick);
        this.m_280072_(gfx, mouseX, mouseY);
        renderEmptyEquipSlotTooltip(gfx, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(@NotNull GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        // 背景：复用主界面渲染（鼠标坐标置于屏外，避免触发悬停效果）
        if (backdrop != null) {
            backdrop.m_88315_(gfx, -10000, -10000, partialTick);
        }

        int x = f_97735_;
        int y = f_97736_;

        // 面板
        gfx.m_280509_(x + PANE_LEFT - 1, y + PANE_TOP - 1, x + PANE_RIGHT + 1, y + PANE_BOTTOM + 1, BORDER_DARK);
        gfx.m_280509_(x + PANE_LEFT, y + PANE_TOP, x + PANE_RIGHT, y + PANE_BOTTOM, PANE_BG);
        gfx.m_280509_(x + PANE_LEFT, y + PANE_TOP, x + PANE_RIGHT, y + PANE_TOP + 1, BORDER_LIGHT);
        gfx.m_280509_(x + PANE_LEFT, y + PANE_TOP + 11, x + PANE_RIGHT, y + PANE_TOP + 12, GOLD_BORDER);

        // 栏位格子：边框 + 0.5 透明占位图标（空槽内作为视觉提示）
        for (Slot slot : this.f_97732_.f_38839_) {
            // The cell origin is one pixel up and left of the slot, and drawSlotCell reaches one
            // pixel further. For example, a slot at 8 gives cx = x + 7 and a black frame from x +
            // 6 to x + 26, around the icon at x + 8 to x + 24.
            int cx = x + slot.f_40220_ - 1;
            int cy = y + slot.f_40221_ - 1;
            drawSlotCell(gfx, cx, cy);
            // 空的宝物/饰品槽显示占位图标；御剑飞行中的原宝物槽不显示
            boolean treasureSlot = CultivationEquipMenu.isTreasureSlot(slot.f_40219_);
            boolean accessorySlot = CultivationEquipMenu.isAccessorySlot(slot.f_40219_);
            // Filled slots get no placeholder, and neither does a treasure slot that is the sword
            // flight origin. Accessory slots never consult the flight state.
            if ((treasureSlot || accessorySlot) && !slot.m_6657_()
                    && !(treasureSlot && isSwordFlightOrigin(slot.f_40219_))) {
                RenderSystem.enableBlend();
                gfx.m_280246_(1.0F, 1.0F, 1.0F, GHOST_ALPHA);
                gfx.m_280398_(treasureSlot ? GHOST_TREASURE_TEX : GHOST_ACCESSORY_TEX,
                        x + slot.f_40220_, y + slot.f_40221_, 0, 0.0F, 0.0F, 16, 16, 16, 16);
                // Colour and blending go back to opaque defaults after each icon, so the next cell
                // and later passes are not drawn faded.
                gfx.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.disableBlend();
            }
        }
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics gfx, int mouseX, int mouseY) {
        // 只在面板标题栏绘制玩家物品栏标题
        gfx.m_280614_(this.f_96547_, this.f_169604_, 11, PANE_TOP + 2, INK_MUTE, false);
    }

    /**
     * 手上未拿物品、悬停空的宝物/饰品栏位时显示提示文字。
     */
    private void renderEmptyEquipSlotTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        if (!this.f_97732_.m_142621_().m_41619_()) {
            return;
        }
        Slot slot = this.f_97734_;
        if (slot == null || slot.m_6657_()) {
            return;
        }
        if (CultivationEquipMenu.isTreasureSlot(slot.f_40219_)) {
            // The in-flight case is checked first and returns, so the origin slot shows only the
            // flight message and never the general treasure hint.
            if (isSwordFlightOrigin(slot.f_40219_)) {
                gfx.m_280557_(this.f_96547_,
                        Component.m_237115_("screen.teldavo_cultivation.equipment.treasure.in_flight"),
                        mouseX, mouseY);
                return;
            }
            gfx.m_280557_(this.f_96547_,
                    Component.m_237115_("screen.teldavo_cultivation.equipment.treasure.hint"),
                    mouseX, mouseY);
        } else if (CultivationEquipMenu.isAccessorySlot(slot.f_40219_)) {
            gfx.m_280557_(this.f_96547_,
                    Component.m_237115_("screen.teldavo_cultivation.equipment.accessory.hint"),
                    mouseX, mouseY);
        }
    }

    private boolean isSwordFlightOrigin(int slotIndex) {
        LocalPlayer player = f_96541_ == null ? null : f_96541_.f_91074_;
        if (player == null) {
            return false;
        }
        // A missing player or a missing capability both give false. The stored original slot must
        // be decoded before it can be compared with a menu slot index.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        return data != null
                && data.isSwordFlightActive()
                && SwordFlightHandler.decodeTreasureSlot(data.getSwordFlightOriginalSlot()) == slotIndex;
    }

    private static void drawSlotCell(GuiGraphics gfx, int cx, int cy) {
        // The cell is a 20-pixel black square, an 18-pixel dark square and a 16-pixel fill, with a
        // one-pixel shadow along the top and left edges of the fill.
        gfx.m_280509_(cx - 1, cy - 1, cx + 19, cy + 19, INK_BLACK);
        gfx.m_280509_(cx, cy, cx + 18, cy + 18, BORDER_DARK);
        gfx.m_280509_(cx + 1, cy + 1, cx + 17, cy + 17, BG_PANEL);
        gfx.m_280509_(cx + 1, cy + 1, cx + 17, cy + 2, CELL_SHADOW);
        gfx.m_280509_(cx + 1, cy + 1, cx + 2, cy + 17, CELL_SHADOW);
    }
}
