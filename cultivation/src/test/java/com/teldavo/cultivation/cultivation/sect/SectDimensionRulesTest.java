/*
 * Tries to found a sect through editTerritory in a fresh server and level for a given dimension,
 * with the same founder and core position each time, and compares the answer for the arena with
 * the answer for Level.f_46428_.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModDimensions;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

/** A sect is founded at its core only in the worlds that allow sects: not in an arena. */
class SectDimensionRulesTest {
    private static String found(ResourceKey<Level> dimension) {
        // The new server's output goes to a byte stream that is never read.
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel level = new ServerLevel(server, dimension);
        server.addLevel(level);
        // nameUUIDFromBytes gives the same UUID on every call, so both foundings use one founder
        // identity.
        ServerPlayer founder = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("dim-founder".getBytes()), "dim-founder"));
        // The dimension is passed as its id string; the answer is a word such as "denied" or
        // "founded".
        return SectSavedData.get(level).editTerritory(founder, new BlockPos(42_400, 70, 300),
                dimension.m_135782_().toString(), "", 0L, "found", 0, 0, "Jade Gate");
    }

    @Test
    void theSectArenaRefusesAFoundingThatTheMortalWorldAllows() {
        // TestHost.get is called only for its set-up; its result is not used.
        TestHost.get();
        assertEquals("denied", found(ModDimensions.SECT_ARENA));
        assertEquals("founded", found(Level.f_46428_));
    }
}
