/*
 * Sends difficulty choices through ModNetwork.CHANNEL and checks both the stored difficulty and
 * the key in the newest chat message. The config value CULTIVATION_DIFFICULTY_FORCE decides
 * whether the player may choose: empty lets the choice through, and a set value locks it. The
 * config value and the player's data are both saved first and restored in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class SetCultivationDifficultyPacketTest {
    /**
     * Reads the newest message and throws if the player received none; each request here is
     * expected to answer with one.
     */
    private static String lastMessage(Launcher host) {
        var received = host.player.received();
        return received.get(received.size() - 1).getString();
    }

    @Test
    void aPlayerPicksADifficultyUnlessItIsUnknownOrForced() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        String forced = ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.get();
        try {
            // An empty force value means no difficulty is forced, so the player's own choice
            // applies.
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("");
            data.setCultivationDifficulty(CultivationDifficulty.NORMAL);
            ModNetwork.CHANNEL.sendToServer(new SetCultivationDifficultyPacket("easy"));
            assertEquals(CultivationDifficulty.EASY, data.getCultivationDifficulty());
            assertTrue(lastMessage(host).contains("difficulty.teldavo_cultivation.changed"), lastMessage(host));

            // An unknown name keeps EASY and reports the invalid key.
            ModNetwork.CHANNEL.sendToServer(new SetCultivationDifficultyPacket("nightmare"));
            assertEquals(CultivationDifficulty.EASY, data.getCultivationDifficulty());
            assertTrue(lastMessage(host).contains("difficulty.teldavo_cultivation.invalid"), lastMessage(host));

            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set("hard");
            ModNetwork.CHANNEL.sendToServer(new SetCultivationDifficultyPacket("normal"));
            assertTrue(lastMessage(host).contains("difficulty.teldavo_cultivation.locked"), lastMessage(host));
            // The refused request under the lock must leave the player's personal choice at EASY.
            assertEquals(CultivationDifficulty.EASY, data.personalCultivationDifficulty());
        } finally {
            ModCommonConfig.CULTIVATION_DIFFICULTY_FORCE.set(forced);
            data.deserializeNBT(saved);
        }
    }
}
