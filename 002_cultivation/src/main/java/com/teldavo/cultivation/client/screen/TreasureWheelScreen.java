/*
 * Draws a four-slot radial wheel of treasure items and, when the hold key is released, asks the
 * server to swap in the slot the cursor points at. m_7856_ computes the layout into slotCenters
 * and cellSpacing, which the drawing and hit-test code then reads. updateHoveredSlot sets the
 * shared hoveredSlot from the cursor, both while rendering and from
 * refreshSelectionFromCurrentMouse, and commitSelectionOnRelease acts on it. While sword flight is
 * active, the slot the flight came from shows the flight stack and is locked. If the player's
 * selected hotbar index equals the flight's original slot, every slot is locked.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.client.ClientKeybindings;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TreasureWheelSwapPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class TreasureWheelScreen extends HoldWheelScreen {
    private static final int SLOT_SIZE = 24;
    private static final int ITEM_INSET = 4;
    private static final int CELL_SPACING = 43;
    private static final int MIN_CELL_SPACING = 30;
    private static final double DEAD_ZONE = 14.0D;
    /**
     * Slot order is up, right, down, left, so index 0 is up and 1 is right; updateHoveredSlot
     * returns these indices and must stay in step with this table.
     */
    private static final int[][] DIRECTIONS = {
            {0, -1}, // 上
            {1, 0},  // 右
            {0, 1},  // 下
            {-1, 0}  // 左
    };

    private final int[][] slotCenters = new int[4][2];
    private int wheelCenterX;
    private int wheelCenterY;
    private int cellSpacing = CELL_SPACING;
    /**
     * A value of -1 means no slot is hovered, which happens when the cursor is inside the dead
     * zone.
     */
    private int hoveredSlot = -1;

    public TreasureWheelScreen() {
        super(Component.m_237115_("screen.teldavo_cultivation.treasure_wheel.title"), ClientKeybindings.OPEN_TREASURE_WHEEL);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.wheelCenterX = this.f_96543_ / 2;
        this.wheelCenterY = this.f_96544_ / 2;
        // The spacing shrinks on small screens but stays between 30 and 43. For example, f_96543_
        // of 100 gives (100-24-12)/2 = 32, and f_96544_ of 80 gives 7, raised to 30. The line
        // below then picks max(30, min(43, 30)) = 30.
        int horizontalLimit = Math.max(MIN_CELL_SPACING, (this.f_96543_ - SLOT_SIZE - 12) / 2);
        int verticalLimit = Math.max(MIN_CELL_SPACING, (this.f_96544_ - SLOT_SIZE - 42) / 2);
        this.cellSpacing = Math.max(MIN_CELL_SPACING, Math.min(CELL_SPACING, Math.min(horizontalLimit, verticalLimit)));
        for (int slot = 0; slot < this.slotCenters.length; slot++) {
            this.slotCenters[slot][0] = this.wheelCenterX + DIRECTIONS[slot][0] * this.cellSpacing;
            this.slotCenters[slot][1] = this.wheelCenterY + DIRECTIONS[slot][1] * this.cellSpacing;
        }
    }

    @Override
    public void m_280273_(@NotNull GuiGraphics graphics) {
        // Covers the whole screen with translucent black.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x50000000);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn first, so a missing player or missing cultivation data still
        // leaves a dimmed screen with no wheel.
        m_280273_(graphics);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }

        updateHoveredSlot(mouseX, mouseY);
        // This check locks every slot at once and also swaps the bottom hint for the locked
        // message.
        boolean allLocked = isSelectedHotbarReserved(player, data);
        drawCenterMedallion(graphics);
        if (this.hoveredSlot >= 0) {
            drawPointerLine(graphics, this.slotCenters[this.hoveredSlot][0], this.slotCenters[this.hoveredSlot][1]);
        }

        RenderSystem.enableBlend();
        for (int slot = 0; slot < 4; slot++) {
            boolean locked = allLocked || isSwordFlightTreasureOrigin(data, slot);
            drawSlot(graphics, slot, displayedTreasure(data, slot), slot == this.hoveredSlot, locked);
        }
        RenderSystem.disableBlend();
        renderHoveredName(graphics, data, allLocked);

        graphics.m_280653_(
                this.f_96547_,
                allLocked
                        ? Component.m_237115_("message.teldavo_cultivation.equipment.in_flight_locked")
                        : Component.m_237110_("screen.teldavo_cultivation.treasure_wheel.hint", holdKey().m_90863_()),
                this.wheelCenterX,
                this.f_96544_ - 11,
                0xFFC0C0C0
        );
        // The super call runs last, so whatever it draws sits on top of the wheel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void refreshSelectionFromCurrentMouse() {
        Minecraft minecraft = Minecraft.m_91087_();
        int screenWidth = minecraft.m_91268_().m_85443_();
        int screenHeight = minecraft.m_91268_().m_85444_();
        if (screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        // This converts raw window cursor pixels into screen coordinates. The guard above avoids
        // dividing by zero. For example, a raw x of 960 in a 1920-wide window with f_96543_ of 480
        // maps to 240.
        double mouseX = minecraft.f_91067_.m_91589_() * this.f_96543_ / screenWidth;
        double mouseY = minecraft.f_91067_.m_91594_() * this.f_96544_ / screenHeight;
        updateHoveredSlot(mouseX, mouseY);
    }

    @Override
    protected void commitSelectionOnRelease() {
        // With no slot hovered, releasing the key does nothing.
        if (this.hoveredSlot < 0 || this.hoveredSlot >= 4) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !player.m_6084_()) {
            return;
        }
        CultivationCapability.get(player).ifPresent(data -> {
            // This repeats the render-time lock rules, so a slot shown as locked never sends a
            // swap.
            if (isSelectedHotbarReserved(player, data) || isSwordFlightTreasureOrigin(data, this.hoveredSlot)) {
                return;
            }
            // A copy of the client's stack goes along as the expected item; an empty slot sends no
            // packet.
            ItemStack expected = data.getTreasureSlot(this.hoveredSlot).m_41777_();
            if (!expected.m_41619_()) {
                ModNetwork.CHANNEL.sendToServer(new TreasureWheelSwapPacket(this.hoveredSlot, expected));
            }
        });
    }

    private void updateHoveredSlot(double mouseX, double mouseY) {
        double dx = mouseX - this.wheelCenterX;
        double dy = mouseY - this.wheelCenterY;
        // The cursor must be at least 14 pixels from the centre, compared as squared distances, to
        // select anything.
        if (dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) {
            this.hoveredSlot = -1;
            return;
        }
        // The larger axis wins, and ties go to the vertical branch. For example, dx=20, dy=-5
        // selects slot 1 (right), while dx=10, dy=-10 selects slot 0 (up).
        if (Math.abs(dx) > Math.abs(dy)) {
            this.hoveredSlot = dx > 0 ? 1 : 3;
        } else {
            this.hoveredSlot = dy > 0 ? 2 : 0;
        }
    }

    private void drawCenterMedallion(GuiGraphics graphics) {
        graphics.m_280509_(this.wheelCenterX - 11, this.wheelCenterY - 11, this.wheelCenterX + 11, this.wheelCenterY + 11, 0xE0181412);
        graphics.m_280509_(this.wheelCenterX - 8, this.wheelCenterY - 8, this.wheelCenterX + 8, this.wheelCenterY + 8, 0xE0B68B2C);
        graphics.m_280509_(this.wheelCenterX - 5, this.wheelCenterY - 5, this.wheelCenterX + 5, this.wheelCenterY + 5, 0xF02A211B);
    }

    private void drawPointerLine(GuiGraphics graphics, int targetX, int targetY) {
        double dx = targetX - this.wheelCenterX;
        double dy = targetY - this.wheelCenterY;
        // The line length is capped at 52 single-pixel dots, and the loop starts at step 9 so the
        // dots begin outside the inner medallion squares. With a spacing of 43, dots are placed at
        // steps 9 through 42.
        int steps = (int) Math.min(Math.sqrt(dx * dx + dy * dy), 52.0D);
        for (int step = 9; step < steps; step++) {
            double progress = (double) step / steps;
            int x = (int) (this.wheelCenterX + dx * progress);
            int y = (int) (this.wheelCenterY + dy * progress);
            graphics.m_280509_(x, y, x + 1, y + 1, 0xFFB83A3A);
        }
    }

    private void drawSlot(GuiGraphics graphics, int slot, ItemStack stack, boolean hovered, boolean locked) {
        int x = this.slotCenters[slot][0] - SLOT_SIZE / 2;
        int y = this.slotCenters[slot][1] - SLOT_SIZE / 2;
        // The outer frame extends 2 pixels past the slot and turns gold when hovered.
        graphics.m_280509_(x - 2, y - 2, x + SLOT_SIZE + 2, y + SLOT_SIZE + 2, hovered ? 0xFFFFD700 : 0xE01A1614);
        graphics.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE, hovered ? 0xF0F4EAD8 : 0xD0F4EAD8);
        if (!stack.m_41619_()) {
            graphics.m_280480_(stack, x + ITEM_INSET, y + ITEM_INSET);
            graphics.m_280370_(this.f_96547_, stack, x + ITEM_INSET, y + ITEM_INSET);
        }
        if (locked) {
            // Pushing the pose and moving it to z 220 lets the dark overlay and lock draw over the
            // item and its decorations; the pop afterwards restores depth for later slots.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0.0F, 0.0F, 220.0F);
            graphics.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, 0x980A0A0A);
            // Places the 7-by-8 lock icon in the slot's bottom-right corner.
            drawLock(graphics, x + SLOT_SIZE - 8, y + SLOT_SIZE - 9);
            graphics.m_280168_().m_85849_();
        }
    }

    private static void drawLock(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x + 1, y, x + 6, y + 1, 0xFFFFD700);
        graphics.m_280509_(x, y + 1, x + 2, y + 4, 0xFFFFD700);
        graphics.m_280509_(x + 5, y + 1, x + 7, y + 4, 0xFFFFD700);
        graphics.m_280509_(x, y + 3, x + 7, y + 8, 0xFFE0B634);
        graphics.m_280509_(x + 3, y + 5, x + 4, y + 7, 0xFF2A211B);
    }

    private void renderHoveredName(GuiGraphics graphics, CultivationData data, boolean allLocked) {
        if (this.hoveredSlot < 0) {
            return;
        }
        boolean locked = allLocked || isSwordFlightTreasureOrigin(data, this.hoveredSlot);
        ItemStack stack = displayedTreasure(data, this.hoveredSlot);
        // The lock message outranks both the empty-slot text and the item name, so a locked slot
        // never shows its item's name.
        Component label = locked
                ? Component.m_237115_("message.teldavo_cultivation.equipment.in_flight_locked").m_130940_(ChatFormatting.AQUA)
                : (stack.m_41619_()
                ? Component.m_237115_("screen.teldavo_cultivation.treasure_wheel.empty_slot").m_130940_(ChatFormatting.GRAY)
                : stack.m_41786_().m_6881_().m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        graphics.m_280653_(
                this.f_96547_,
                label,
                this.wheelCenterX,
                Math.max(2, this.wheelCenterY - this.cellSpacing - SLOT_SIZE / 2 - this.f_96547_.f_92714_ - 7),
                0xFFFFFFFF
        );
    }

    private static ItemStack displayedTreasure(CultivationData data, int slot) {
        // The flight's origin slot shows the stack in flight rather than its stored treasure slot,
        // which would otherwise look empty or stale.
        return isSwordFlightTreasureOrigin(data, slot)
                ? data.getSwordFlightStack()
                : data.getTreasureSlot(slot);
    }

    private static boolean isSwordFlightTreasureOrigin(CultivationData data, int slot) {
        return data.isSwordFlightActive()
                && SwordFlightHandler.decodeTreasureSlot(data.getSwordFlightOriginalSlot()) == slot;
    }

    private static boolean isSelectedHotbarReserved(LocalPlayer player, CultivationData data) {
        return data.isSwordFlightActive()
                && data.getSwordFlightOriginalSlot() == player.m_150109_().f_35977_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks return true without reaching the parent handler, while other buttons are
        // passed to super.
        return button == 0 || super.m_6375_(mouseX, mouseY, button);
    }
}
