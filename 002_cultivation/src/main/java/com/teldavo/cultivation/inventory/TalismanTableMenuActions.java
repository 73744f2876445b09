package com.teldavo.cultivation.inventory;

/**
 * Button action ids for the talisman table's material proxies and player inventory shortcuts.
 */
public final class TalismanTableMenuActions {
    /** Pick up/put down with [proxy * 2, proxy * 2 + 1] for left/right mouse. */
    public static final int MATERIAL_PICKUP_BASE = 0;
    /** Shift-withdraw one proxy directly to the player inventory. */
    public static final int MATERIAL_QUICK_WITHDRAW_BASE = 4;
    /** Shift-deposit a player main/hotbar slot (36 menu slots from three onward). */
    public static final int PLAYER_QUICK_DEPOSIT_BASE = 8;
    /**
     * Evaluates to 43. Ids 0-3 are pickups, 4-5 are withdraws and 8-43 are deposits. Ids 6 and 7
     * belong to no range.
     */
    public static final int MAX_ACTION_ID = PLAYER_QUICK_DEPOSIT_BASE + 36 - 1;

    private TalismanTableMenuActions() {
    }

    public static boolean isMaterialAction(int actionId) {
        return actionId >= MATERIAL_PICKUP_BASE
                        && actionId < MATERIAL_PICKUP_BASE + 4
                || actionId >= MATERIAL_QUICK_WITHDRAW_BASE
                        && actionId < MATERIAL_QUICK_WITHDRAW_BASE + 2
                || actionId >= PLAYER_QUICK_DEPOSIT_BASE && actionId <= MAX_ACTION_ID;
    }

    /**
     * Returns -1 for a proxy or button outside 0-1. Valid results are 0-3.
     */
    public static int materialPickup(int proxyIndex, int mouseButton) {
        if (proxyIndex < 0 || proxyIndex > 1 || mouseButton < 0 || mouseButton > 1) {
            return -1;
        }
        return MATERIAL_PICKUP_BASE + proxyIndex * 2 + mouseButton;
    }

    public static int materialQuickWithdraw(int proxyIndex) {
        if (proxyIndex < 0 || proxyIndex > 1) {
            return -1;
        }
        return MATERIAL_QUICK_WITHDRAW_BASE + proxyIndex;
    }

    public static int playerQuickDeposit(int playerMenuSlot) {
        // Assumes the player slots start at menu slot 3, right after the three table slots.
        return playerQuickDeposit(playerMenuSlot, 3);
    }

    /**
     * For example, slot 10 with a start of 3 gives offset 7, so id 15. Slots outside the 36 player
     * slots give -1.
     */
    public static int playerQuickDeposit(int playerMenuSlot, int playerSlotStart) {
        int offset = playerMenuSlot - playerSlotStart;
        if (offset < 0 || offset >= 36) {
            return -1;
        }
        return PLAYER_QUICK_DEPOSIT_BASE + offset;
    }
}
