/*
 * Draws a five-cell radial picker around the main-hand item and, in commitSelectionOnRelease, asks
 * the server to swap the hovered cell with the held stack. The init method places the cells on a
 * circle, and updateHoveredSlot maps the cursor angle back to a cell for both render and the
 * refreshSelectionFromCurrentMouse hook. Cell contents come from the player's CultivationData:
 * during sword flight the cell the flying treasure came from shows the flight stack and is locked,
 * and every cell locks when the selected hotbar slot equals the flight's original slot. Wheel
 * cells 0 to 3 map to equipment slots 0 to 3, and cell 4 to slot 12.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.client.ClientKeybindings;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.SwordFlightHandler;
import com.teldavo.cultivation.inventory.NatalHand;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TreasureWheelSwapPacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

/**
 * Radial wheel of five treasure cells around the held item.  Releasing the hold key swaps the
 * hovered cell with the main hand; the fifth cell is the natal slot.
 */
public final class TreasureWheelScreen extends HoldWheelScreen {
    private static final int SLOT_SIZE = 24;
    private static final int ITEM_INSET = 4;
    private static final int CELL_SPACING = 43;
    private static final int MIN_CELL_SPACING = 30;
    /**
     * Radius around the centre in which no cell is hovered, so a cursor resting on the held item
     * selects nothing.
     */
    private static final double DEAD_ZONE = 14;
    private static final int[][] DIRECTIONS = {{0,-1},{1,0},{0,1},{-1,0}};

    /**
     * Centre of each wheel cell, refilled on every layout pass.
     */
    private final int[][] slotCenters = new int[5][2];
    private int wheelCenterX;
    private int wheelCenterY;
    private int cellSpacing = CELL_SPACING;
    /**
     * Cell under the cursor, 0 to 4, or -1 inside the dead zone; render and the release commit
     * both read it.
     */
    private int hoveredSlot = -1;

    public TreasureWheelScreen() {
        super(Component.m_237115_("screen.teldavo_cultivation.treasure_wheel.title"),
              ClientKeybindings.OPEN_TREASURE_WHEEL);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        wheelCenterX = f_96543_ / 2;
        wheelCenterY = f_96544_ / 2;
        int horizontalLimit = Math.max(MIN_CELL_SPACING, (f_96543_ - SLOT_SIZE - 12) / 2);
        int verticalLimit = Math.max(MIN_CELL_SPACING, (f_96544_ - SLOT_SIZE - 96) / 2);
        // Spacing is the default 43 unless the window is too small, and never below 30: a window
        // 320 by 240 gives limits 142 and (240-24-96)/2 = 60, so 43; a height of 150 gives 15,
        // raised to 30.
        this.cellSpacing = Math.max(MIN_CELL_SPACING, Math.min(CELL_SPACING, Math.min(horizontalLimit, verticalLimit)));
        for (int slot = 0; slot < slotCenters.length; slot++) {
            // Cells are spaced 72 degrees apart clockwise from straight up: with spacing 43, cell
            // 1 lands at +41 x and -13 y from the centre.
            slotCenters[slot][0] = wheelCenterX + (int) Math.round(Math.sin(Math.PI * 2 * slot / slotCenters.length) * cellSpacing);
            slotCenters[slot][1] = wheelCenterY - (int) Math.round(Math.cos(Math.PI * 2 * slot / slotCenters.length) * cellSpacing);
        }
    }

    @Override
    public void m_280273_(@NotNull GuiGraphics graphics) {
        // Replaces the default background with a translucent dark fill over the whole screen.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0x50000000);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Without a player or cultivation data only the dimming is drawn and the superclass render
        // is skipped.
        if (player == null) {
            return;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return;
        }
        updateHoveredSlot(mouseX, mouseY);
        boolean allLocked = isSelectedHotbarReserved(player, data);

        drawCenterMedallion(graphics);

        // The held item sits in the middle of the wheel.
        if (!player.m_21205_().m_41619_()) {
            graphics.m_280480_(player.m_21205_(), wheelCenterX - 8, wheelCenterY - 8);
            graphics.m_280370_(f_96547_, player.m_21205_(), wheelCenterX - 8, wheelCenterY - 8);
        }
        if (hoveredSlot >= 0) {
            drawPointerLine(graphics, slotCenters[hoveredSlot][0], slotCenters[hoveredSlot][1]);
        }

        RenderSystem.enableBlend();
        // Blend stays enabled across the loop so the translucent cell colours mix with what lies
        // behind.
        for (int slot = 0; slot < 5; slot++) {
            boolean locked = allLocked || isSwordFlightTreasureOrigin(data, slot);
            drawSlot(graphics, slot, displayedTreasure(data, slot), slot == hoveredSlot, locked);
        }
        RenderSystem.disableBlend();

        renderHoveredName(graphics, data, allLocked);
        Component hint = allLocked
            ? Component.m_237115_("message.teldavo_cultivation.equipment.in_flight_locked")
            : Component.m_237110_("screen.teldavo_cultivation.treasure_wheel.hint",
                                  holdKey().m_90863_());
        List<FormattedCharSequence> hintLines = f_96547_.m_92923_(hint, Math.max(40, f_96543_ - 16));
        // Starts the wrapped hint so its last line ends 3 pixels above the bottom edge, however
        // many lines wrapping produced.
        int hintY = f_96544_ - 3 - hintLines.size() * f_96547_.f_92710_;
        for (FormattedCharSequence line : hintLines) {
            graphics.m_280648_(f_96547_, line, wheelCenterX - f_96547_.m_92724_(line) / 2, hintY, 0xFFC0C0C0);
            hintY += f_96547_.f_92710_;
        }
        // An action line is shown only for a usable cell; cell 4 describes taking or returning the
        // natal item, the others use actionLabel on the cell and held stacks.
        if (hoveredSlot >= 0 && !allLocked && !isSwordFlightTreasureOrigin(data, hoveredSlot)) {
            Component action = hoveredSlot == 4
                ? Component.m_237115_("screen.teldavo_cultivation.treasure_wheel."
                                      + (NatalHand.shown(data) ? "natal_return" : "natal_take"))
                : actionLabel(data.getEquipmentSlot(equipmentSlot(hoveredSlot)), player.m_21205_());
            // Places the action text 5 pixels below the bottom cell's edge.
            int actionY = wheelCenterY + cellSpacing + SLOT_SIZE / 2 + 5;
            for (FormattedCharSequence line : f_96547_.m_92923_(action, Math.max(40, f_96543_ - 16))) {
                graphics.m_280648_(f_96547_, line, wheelCenterX - f_96547_.m_92724_(line) / 2, actionY, 0xFFFFD700);
                actionY += f_96547_.f_92710_;
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void refreshSelectionFromCurrentMouse() {
        Minecraft minecraft = Minecraft.m_91087_();
        int screenWidth = minecraft.m_91268_().m_85443_();
        int screenHeight = minecraft.m_91268_().m_85444_();
        // A zero window dimension would make the scaling below divide by zero, so the update is
        // skipped.
        if (screenWidth <= 0 || screenHeight <= 0) {
            return;
        }
        // The cursor comes in window pixels and is scaled to GUI units: a window 1920 wide with a
        // GUI width of 480 turns x 960 into 240.
        double mouseX = minecraft.f_91067_.m_91589_() * f_96543_ / screenWidth;
        double mouseY = minecraft.f_91067_.m_91594_() * f_96544_ / screenHeight;
        updateHoveredSlot(mouseX, mouseY);
    }

    @Override
    protected void commitSelectionOnRelease() {
        if (hoveredSlot < 0 || hoveredSlot >= 5) {
            return;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !player.m_6084_()) {
            return;
        }
        CultivationCapability.get(player).ifPresent(data -> {
            // Locks are checked again at release time because flight state can change after the
            // last frame was drawn.
            if (isSelectedHotbarReserved(player, data) || isSwordFlightTreasureOrigin(data, hoveredSlot)) {
                return;
            }
            TreasureWheelSwapPacket intent = selectionPacket(player, data, hoveredSlot);
            if (intent != null) {
                // The selected-slot packet goes out before the swap so the server holds the same
                // selected hotbar slot that the swap packet names.
                player.f_108617_.m_104955_(new ServerboundSetCarriedItemPacket(intent.selectedHotbarSlot()));
                ModNetwork.CHANNEL.sendToServer(intent);
            }
        });
    }

    /**
     * Returns null for an index outside 0 to 4, a locked cell, or when cell and hand are both
     * empty; otherwise the packet names the equipment slot, its stack, the selected hotbar index
     * and the held stack.
     */
    static TreasureWheelSwapPacket selectionPacket(LocalPlayer player, CultivationData data, int slot) {
        if (slot < 0 || slot >= 5 || isSelectedHotbarReserved(player, data)
            || isSwordFlightTreasureOrigin(data, slot)) {
            return null;
        }
        ItemStack source = data.getEquipmentSlot(equipmentSlot(slot));
        ItemStack held = player.m_21205_();
        if (source.m_41619_() && held.m_41619_()) {
            return null;
        }
        return new TreasureWheelSwapPacket(equipmentSlot(slot), source,
                                           player.m_150109_().f_35977_, held);
    }

    static Component actionLabel(ItemStack source, ItemStack held) {
        // Empty cell: empty_slot with an empty hand, store for a treasure, incompatible for
        // anything else. Filled cell: swap when holding a treasure, take otherwise.
        String action = source.m_41619_() ? (held.m_41619_() ? "empty_slot"
            : (TreasureItemPredicate.isTreasure(held) ? "store" : "incompatible")) : (TreasureItemPredicate.isTreasure(held) ? "swap" : "take");
        return Component.m_237115_("screen.teldavo_cultivation.treasure_wheel." + action);
    }

    private void updateHoveredSlot(double mouseX, double mouseY) {
        double dx = mouseX - wheelCenterX;
        double dy = mouseY - wheelCenterY;
        if (dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) {
            hoveredSlot = -1;
            return;
        }
        // atan2 with dx first and -dy second measures clockwise from straight up, matching the
        // layout in init; negative results are wrapped into 0 to 2π.
        double angle = Math.atan2(dx, -dy);
        if (angle < 0) {
            angle += Math.PI * 2;
        }
        // Each cell owns a 72-degree sector centred on it, so +0.5 rounds to the nearest cell and
        // % 5 wraps the top: 90 degrees gives 1.25+0.5, floor 1; 350 degrees gives 4.86+0.5, floor
        // 5, which becomes 0.
        hoveredSlot = (int) Math.floor(angle / (Math.PI * 2 / 5) + 0.5) % 5;
    }

    private static int equipmentSlot(int wheelSlot) {
        // Wheel cell 4, the one labelled natal in drawSlot, maps to equipment slot 12; cells 0 to
        // 3 keep their index.
        return wheelSlot == 4 ? 12 : wheelSlot;
    }

    private void drawCenterMedallion(GuiGraphics graphics) {
        graphics.m_280509_(wheelCenterX - 11, wheelCenterY - 11, wheelCenterX + 11, wheelCenterY + 11, 0xE0181412);
        graphics.m_280509_(wheelCenterX - 8, wheelCenterY - 8, wheelCenterX + 8, wheelCenterY + 8, 0xE0B68B2C);
        graphics.m_280509_(wheelCenterX - 5, wheelCenterY - 5, wheelCenterX + 5, wheelCenterY + 5, 0xF02A211B);
    }

    private void drawPointerLine(GuiGraphics graphics, int targetX, int targetY) {
        double dx = targetX - wheelCenterX;
        double dy = targetY - wheelCenterY;
        // Steps are capped at 52, so on lines up to 52 long each step is one pixel; dots start 9
        // steps out to clear the medallion. With spacing 43 the line to cell 0 is dotted from 9 to
        // 42.
        int steps = (int) Math.min(Math.sqrt(dx * dx + dy * dy), 52.0);
        for (int step = ITEM_INSET * 2 + 1; step < steps; step++) {
            double progress = step / (double) steps;
            int x = (int) (wheelCenterX + dx * progress);
            int y = (int) (wheelCenterY + dy * progress);
            graphics.m_280509_(x, y, x + 1, y + 1, 0xFFB83A3A);
        }
    }

    private void drawSlot(GuiGraphics graphics, int slot, ItemStack stack, boolean hovered, boolean locked) {
        int x = slotCenters[slot][0] - SLOT_SIZE / 2;
        int y = slotCenters[slot][1] - SLOT_SIZE / 2;
        graphics.m_280509_(x - 2, y - 2, x + SLOT_SIZE + 2, y + SLOT_SIZE + 2, hovered ? 0xFFFFD700 : 0xE01A1614);
        graphics.m_280509_(x, y, x + SLOT_SIZE, y + SLOT_SIZE,
                           hovered ? 0xF0F4EAD8 : 0xD0F4EAD8);
        if (!stack.m_41619_()) {
            graphics.m_280480_(stack, x + ITEM_INSET, y + ITEM_INSET);
            graphics.m_280370_(f_96547_, stack, x + ITEM_INSET, y + ITEM_INSET);
        }
        if (slot == 4) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.teldavo_cultivation.equipment.natal"),
                               slotCenters[slot][0], y + SLOT_SIZE + 3, 0xFFE3BBF6);
        }
        if (locked) {
            graphics.m_280168_().m_85836_();
            // The overlay and lock are moved forward in depth so they draw over the item icon
            // painted just before.
            graphics.m_280168_().m_252880_(0, 0, 220);
            graphics.m_280509_(x + 1, y + 1, x + SLOT_SIZE - 1, y + SLOT_SIZE - 1, 0x980A0A0A);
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
        if (hoveredSlot < 0) {
            return;
        }
        boolean locked = allLocked || isSwordFlightTreasureOrigin(data, hoveredSlot);
        ItemStack stack = displayedTreasure(data, hoveredSlot);
        Component label = locked
            ? Component.m_237115_("message.teldavo_cultivation.equipment.in_flight_locked").m_130940_(ChatFormatting.AQUA)
            : (stack.m_41619_()
                ? Component.m_237115_("screen.teldavo_cultivation.treasure_wheel.empty_slot")
                    .m_130940_(ChatFormatting.GRAY)
                : stack.m_41786_().m_6881_().m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        graphics.m_280653_(f_96547_, label, wheelCenterX,
                           Math.max(2, wheelCenterY - cellSpacing - SLOT_SIZE / 2 - f_96547_.f_92710_ - 7), 0xFFFFFFFF);
    }

    private static ItemStack displayedTreasure(CultivationData data, int slot) {
        return isSwordFlightTreasureOrigin(data, slot)
            ? data.getSwordFlightStack() : data.getEquipmentSlot(equipmentSlot(slot));
    }

    private static boolean isSwordFlightTreasureOrigin(CultivationData data, int slot) {
        // Only while flight is active: compares the decoded original slot with this cell's
        // equipment slot, so at most one of the five cells matches.
        return data.isSwordFlightActive()
            && SwordFlightHandler.decodeTreasureSlot(data.getSwordFlightOriginalSlot()) == equipmentSlot(slot);
    }

    private static boolean isSelectedHotbarReserved(LocalPlayer player, CultivationData data) {
        // The raw original slot value is compared directly with the selected hotbar index; a match
        // locks the whole wheel.
        return data.isSwordFlightActive()
            && data.getSwordFlightOriginalSlot() == player.m_150109_().f_35977_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Left clicks are reported as handled and do nothing else; other buttons go to the
        // superclass.
        return button == GLFW.GLFW_MOUSE_BUTTON_LEFT || super.m_6375_(mouseX, mouseY, button);
    }
}
