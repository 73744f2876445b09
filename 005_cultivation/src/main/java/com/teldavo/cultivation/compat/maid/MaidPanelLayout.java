/*
 * Pixel coordinates for the maid inventory panel: fixed constants plus functions that map slot
 * indices to x and y positions. The maid bag is anchored to end at HOTBAR_Y + 25. Its height comes
 * from the slot count, capped at MAX_VISIBLE slots (6 rows of 9), with 16 extra pixels when slots
 * exceed that cap. Equipment slots are first converted to formal indices and then placed by kind:
 * treasure, accessory, natal treasure or other.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;

public final class MaidPanelLayout {
	public static final int WIDTH = 404;
	public static final int HEIGHT = 224;
	public static final int BOOK_HEIGHT = 224;
	public static final int OWNER_LEFT = 16;
	public static final int OWNER_TOP = 124;
	public static final int PANEL_WIDTH = 183;
	public static final int OWNER_HEIGHT = 98;
	public static final int MAID_LEFT = 218;
	public static final int MAX_VISIBLE = 54;
	public static final int HOTBAR_Y = 197;

	private MaidPanelLayout() {
	}

	public static int visibleRows(int slots) {
		// Ceiling division by 9 on the capped count, with at least one row. For example, 10 slots
		// give (10 + 8) / 9 = 2 rows, 0 slots give 1, and 100 give 6.
		return Math.max(1, (Math.min(MAX_VISIBLE, slots) + 8) / 9);
	}

	public static int maidHeight(int slots) {
		// One 19-pixel header plus 19 per row. For example, 20 slots give 3 rows and 19 + 57 = 76.
		return 19 + visibleRows(slots) * 19 + (slots > MAX_VISIBLE ? 16 : 0);
	}

	public static int maidTop(int slots) {
		// The bottom edge stays fixed at 222, so 20 slots give a top of 222 - 76 = 146.
		return HOTBAR_Y + 25 - maidHeight(slots);
	}

	public static int bodyX(int slot) {
		return 225 + slot * 19;
	}

	public static int bodyY(int slot, int slots) {
		// The slot index is unused, and every body slot shares one row 24 pixels above the bag
		// top.
		return maidTop(slots) - 24;
	}

	public static int extraX(int slot) {
		int formal = MaidCultivationState.formalEquipmentSlot(slot);
		// The treasure test comes first and takes precedence over the accessory test.
		if (CultivationData.isTreasureSlotIndex(formal)) {
			return 36;
		}
		if (CultivationData.isAccessorySlotIndex(formal)) {
			// Accessories form columns of four starting at formal index 4: indices 4–7 sit at x
			// 148 and 8–11 at x 168.
			return 148 + ((formal - 4) / 4) * 20;
		}
		return 16;
	}

	public static int extraY(int slot) {
		int formal = MaidCultivationState.formalEquipmentSlot(slot);
		int row;
		if (CultivationData.isTreasureSlotIndex(formal)) {
			// Rows are 20 pixels apart from y 31. A treasure's row equals its formal index,
			// accessory rows cycle 0–3, natal treasure uses row 1 and anything else row 2.
			row = formal;
		} else if (CultivationData.isAccessorySlotIndex(formal)) {
			row = (formal - 4) % 4;
		} else if (CultivationData.isNatalTreasureSlotIndex(formal)) {
			row = 1;
		} else {
			row = 2;
		}
		return 31 + row * 20;
	}

	public static int bagX(int slot) {
		return 225 + (slot % 9) * 19;
	}

	public static int bagY(int slot, int slots) {
		// slot % MAX_VISIBLE wraps slots past 54 back onto the visible rows. For example, slot 60
		// gives (60 % 54) / 9 = 0, the first row.
		return maidTop(slots) + 13 + ((slot % MAX_VISIBLE) / 9) * 19;
	}

	public static int ownerX(int column) {
		// The owner grid uses a 19-pixel pitch in both directions, starting at x 23 and y 137.
		return 23 + column * 19;
	}

	public static int ownerY(int row) {
		return 137 + row * 19;
	}
}
