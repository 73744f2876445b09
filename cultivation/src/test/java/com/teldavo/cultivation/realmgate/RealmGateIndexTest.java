/*
 * Claims both sides of a random pair in the server's realm gate index with two addresses in
 * different dimensions. It checks that a side is held by one gate at a time, that side 2 is
 * refused, and that each side sees the other as its peer once both are claimed. It then saves the
 * index to a temporary file, finds the side-1 key in the written NBT, and checks that a release
 * needs the claiming gate's id. Both claims are released in the finally block.
 */
package com.teldavo.cultivation.realmgate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import java.io.File;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RealmGateIndexTest {
    @Test
    void eachSideOfAPairIsClaimedByOneGateAndSeesTheOther(@TempDir Path folder) throws Exception {
        RealmGateIndex index = RealmGateIndex.get(TestHost.get().server);
        UUID pair = UUID.randomUUID(), gateA = UUID.randomUUID(), gateB = UUID.randomUUID();
        RealmGateIndex.Address a = new RealmGateIndex.Address(Level.f_46428_, new BlockPos(16900, 64, 5), gateA);
        RealmGateIndex.Address b = new RealmGateIndex.Address(Level.f_46429_, new BlockPos(16900, 70, 5), gateB);
        try {
            assertTrue(index.claim(pair, 0, a));
            // Claiming again with the same address succeeds rather than counting as a conflict.
            assertTrue(index.claim(pair, 0, a), "the same gate may claim again");
            assertFalse(index.claim(pair, 0, b), "another gate may not take a held side");
            // Only sides 0 and 1 can be claimed.
            assertFalse(index.claim(pair, 2, b));
            assertNull(index.peer(pair, 0), "no peer until the other side is claimed");
            assertTrue(index.claim(pair, 1, b));
            assertEquals(b, index.peer(pair, 0));
            assertEquals(a, index.peer(pair, 1));

            File file = folder.resolve("data").resolve("teldavo_realm_gates186.dat").toFile();
            // Writes the index to the temporary file, after which it must no longer be marked
            // dirty.
            index.m_77757_(file);
            assertFalse(index.m_77764_(), "a written address book is clean");
            // The written file wraps the index's tag under data, which is read back here.
            CompoundTag saved = NbtIo.m_128937_(file).m_128469_("data");
            // Type 10 selects compound entries; each pair side is stored under a key of the form
            // pair:side.
            assertTrue(saved.m_128437_("Pairs", 10).stream().anyMatch(t -> ((CompoundTag) t).m_128461_("Key").equals(pair + ":1")));

            // Side 1 is held by gateB, so this release by gateA is ignored.
            index.release(pair, 1, gateA);
            assertEquals(b, index.peer(pair, 0), "an old gate cannot release another's claim");
        } finally {
            // Each side is released with the gate id that claimed it.
            index.release(pair, 0, gateA);
            index.release(pair, 1, gateB);
        }
        // With both claims released, side 0 has no peer.
        assertNull(index.peer(pair, 0));
    }
}
