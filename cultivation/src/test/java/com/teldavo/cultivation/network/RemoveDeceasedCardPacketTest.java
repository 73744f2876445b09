/*
 * Builds a throwaway server with one generated sect and a master, then records the death of a bare
 * entity registered to the sect as a guard disciple. The remove-card packet is sent three times
 * through ModNetwork.CHANNEL. The sender is chosen by swapping the static
 * SimpleChannel.localPlayer. Each outcome is read back as the message key of the last chat
 * component the sender received: the stranger's attempt, the master's first removal and the
 * master's repeat.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

/** The memorial's remove button, sent to the server through the mod's channel by a sect member. */
class RemoveDeceasedCardPacketTest {
    /**
     * Casts the newest received item to Component and returns its text; at least one message must
     * have arrived, since an empty list gives index -1.
     */
    private static String lastMessage(ServerPlayer player) {
        return ((Component) player.received().get(player.received().size() - 1)).getString();
    }

    @Test
    void aMemberTakesDownAFallenMembersCardOnceAndAnOutsiderCannot() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        SectSavedData data = SectSavedData.get(overworld);
        SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(overworld, 200502L, new BlockPos(2090, 64, 90), false, 32);
        ServerPlayer master = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "master"));
        ServerPlayer stranger = new ServerPlayer(server, overworld, new GameProfile(UUID.randomUUID(), "stranger"));
        data.joinPlayer(master, sect.id, SectRole.MASTER);
        // An anonymous subclass is enough here; the entity only needs to exist in the level so it
        // can be registered and then recorded as dead.
        Entity fallen = new Entity(new EntityType<>(), overworld) {
        };
        data.registerNpcMember(fallen, sect.id, SectRole.GUARD_DISCIPLE, sect.center, null, null, null);
        // Recording the death is the step that gives the master a card to remove; the packets
        // below all target this entity in this sect.
        data.recordSectDefenseMemberDeath(overworld, fallen);
        // SimpleChannel.localPlayer is a shared static, so its value is saved here and put back in
        // finally; otherwise later tests would send as whichever player this test set last.
        ServerPlayer before = SimpleChannel.localPlayer;
        try {
            SimpleChannel.localPlayer = stranger;
            ModNetwork.CHANNEL.sendToServer(new RemoveDeceasedCardPacket(sect.id, fallen.m_20148_()));
            // The stranger never joined the sect, so the request is refused and the failure key is
            // the stranger's last message.
            assertEquals("message.teldavo_cultivation.sect.deceased.remove_failed", lastMessage(stranger));
            SimpleChannel.localPlayer = master;
            ModNetwork.CHANNEL.sendToServer(new RemoveDeceasedCardPacket(sect.id, fallen.m_20148_()));
            assertEquals("message.teldavo_cultivation.sect.deceased.removed", lastMessage(master));
            // The identical packet after a successful removal gets the failure key again, so a
            // card can only be taken down one time.
            ModNetwork.CHANNEL.sendToServer(new RemoveDeceasedCardPacket(sect.id, fallen.m_20148_()));
            assertEquals("message.teldavo_cultivation.sect.deceased.remove_failed", lastMessage(master), "a card comes down once");
        } finally {
            SimpleChannel.localPlayer = before;
        }
    }
}
