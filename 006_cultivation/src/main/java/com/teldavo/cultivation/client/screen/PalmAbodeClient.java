/*
 * Closes the construction scene, then sends the server a palm_close construction action for the
 * position stored under Pos and the Identity value from the given tag, with a fresh random UUID.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.client.ConstructionScene;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectConstructionActionPacket;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

final class PalmAbodeClient {
    static void close(CompoundTag data) {
        ConstructionScene.close();
        ModNetwork.CHANNEL.sendToServer(new SectConstructionActionPacket(
                BlockPos.m_122022_(data.m_128454_("Pos")), data.m_128342_("Identity"), 0L,
                "palm_close", "", UUID.randomUUID()));
    }
}
