package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.CompanionDialogPacket;

/**
 * Client side of CompanionDialogPacket: the conversation a companion opened with the player. Only a
 * newer revision of the same conversation (or a new conversation) replaces the one shown; the
 * dialog screen reads {@link #current()}.
 */
public final class CompanionDialogs {
    private static CompanionDialogPacket current;

    private CompanionDialogs() {
    }

    public static synchronized void receive(CompanionDialogPacket dialog) {
        if (dialog == null) return;
        if (current != null && current.nonce().equals(dialog.nonce()) && dialog.revision() < current.revision()) return;
        current = dialog;
    }

    /** The conversation shown now, or null. */
    public static synchronized CompanionDialogPacket current() {
        return current;
    }

    /** The dialog was closed. */
    public static synchronized void clear() {
        current = null;
    }
}
