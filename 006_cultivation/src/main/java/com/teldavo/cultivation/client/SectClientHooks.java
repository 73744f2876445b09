/*
 * Routes sect snapshots to the right screen and opens the join dialogue for a target entity.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.screen.SectJoinDialogueScreen;
import com.teldavo.cultivation.client.screen.SectScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class SectClientHooks {
    private SectClientHooks() {}

    public static void open(CompoundTag snapshot) {
        Minecraft minecraft = Minecraft.m_91087_();
        // A leave result is handled first. A leave popup or an open SectScreen can then absorb the
        // snapshot, and only when neither does is a new SectScreen opened.
        if (snapshot.m_128441_("LeaveResult369")) {
            SectScreen.receiveLeave(snapshot);
            return;
        }
        if (SectScreen.refreshLeavePopup(snapshot)) return;
        if (minecraft.f_91080_ instanceof SectScreen screen
                && screen.acceptSnapshot(snapshot)) return;
        minecraft.m_91152_(new SectScreen(snapshot));
    }

    public static void openJoinDialogue(int targetEntityId, String sectName,
                                        String npcName, CompoundTag snapshot) {
        Minecraft.m_91087_().m_91152_(new SectJoinDialogueScreen(
                targetEntityId, sectName, npcName, snapshot));
    }
}
