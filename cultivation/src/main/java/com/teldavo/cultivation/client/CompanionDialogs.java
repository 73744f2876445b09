package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.CompanionDialogScreen;
import com.teldavo.cultivation.network.CompanionDialogPacket;

import net.minecraft.client.Minecraft;

/**
 * Client side of CompanionDialogPacket: the conversation a companion opened with the player. Only a
 * newer revision of the same conversation (or a new conversation) replaces the one shown; the
 * dialog screen reads {@link #current()} and is opened when a conversation arrives. A revision of
 * -1 is the server ending the conversation, which closes it.
 */
public final class CompanionDialogs {
    private static CompanionDialogPacket current;

    private CompanionDialogs() {
    }

    public static void receive(CompanionDialogPacket dialog) {
        if (dialog == null) return;
        synchronized (CompanionDialogs.class) {
            if (dialog.revision() < 0) {
                if (current == null || !current.nonce().equals(dialog.nonce())) return;
                current = null;
            } else {
                if (current != null && current.nonce().equals(dialog.nonce()) && dialog.revision() < current.revision()) return;
                current = dialog;
            }
        }
        Minecraft minecraft = Minecraft.m_91087_();
        boolean open = minecraft.f_91080_ instanceof CompanionDialogScreen;
        if (dialog.revision() < 0) {
            if (open) minecraft.m_91152_(null);
        } else if (!open) {
            minecraft.m_91152_(new CompanionDialogScreen());
        }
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
