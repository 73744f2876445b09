/*
 * Pixel coordinates for the maid panel's owner and maid inventory areas. The maid area sits above
 * a bottom edge at y 222, and its height depends on the bag slot count.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;

public final class MaidPanelLayout {
    public static final int WIDTH = 404, HEIGHT = 224, BOOK_HEIGHT = 224;
    public static final int OWNER_LEFT = 16, OWNER_TOP = 124, PANEL_WIDTH = 183, OWNER_HEIGHT = 98;
    public static final int MAID_LEFT = 218;
    // 最多直接展示 54 格；超过时额外预留滚动区域。
    public static final int MAX_VISIBLE = 54;
    public static final int HOTBAR_Y = 197;
    public static final int JIANGSHI_PAPER_X = 128, JIANGSHI_PAPER_Y = 31;
    private MaidPanelLayout() {}
    /**
     * Gives the row count for the capped slot count, rounded up and never below 1. For example, 20
     * slots give (20+8)/9 = 3 rows, 0 slots give 1, and 100 slots give 6.
     */
    public static int visibleRows(int slots) { return Math.max(1, (Math.min(MAX_VISIBLE, slots) + 8) / 9); }
    /**
     * For example, 20 slots give 19 + 3*19 = 76, so maidTop is 146. Counts above 54 add 16 for the
     * scroll area.
     */
    public static int maidHeight(int slots) { return 19 + visibleRows(slots) * 19 + (slots > MAX_VISIBLE ? 16 : 0); }
    public static int maidTop(int slots) { return 222 - maidHeight(slots); }
    public static int bodyX(int slot) { return MAID_LEFT + 7 + slot * 19; }
    public static int bodyY(int slot, int slots) { return maidTop(slots) - 24; }
    public static int extraX(int slot) { int formal = MaidCultivationState.formalEquipmentSlot(slot); return CultivationData.isTreasureSlotIndex(formal) ? 36 : CultivationData.isAccessorySlotIndex(formal) ? 148+(formal-4)/4*20 : 16; }
    /**
     * Treasure slots use their formal index as the row. Accessory slots form 4-row columns from
     * formal index 4, so formal 9 maps to x 168 and row 1, which is y 51. Natal treasure uses row
     * 1, and any other slot uses row 2.
     */
    public static int extraY(int slot) { int formal = MaidCultivationState.formalEquipmentSlot(slot); int r = CultivationData.isTreasureSlotIndex(formal) ? formal : CultivationData.isAccessorySlotIndex(formal) ? (formal-4)%4 : CultivationData.isNatalTreasureSlotIndex(formal) ? 1 : 2; return 31 + r*20; }
    public static int bagX(int slot) { return MAID_LEFT + 7 + slot % 9 * 19; }
    /**
     * The slot wraps by MAX_VISIBLE before the division by 9. Slot 20 lands on row 2, and slot 60
     * lands back on row 0.
     */
    public static int bagY(int slot, int slots) { return maidTop(slots) + 13 + slot % MAX_VISIBLE/9 * 19; }
    public static int ownerX(int column) { return 23 + column*19; }
    public static int ownerY(int row) { return 137 + row*19; }
}
