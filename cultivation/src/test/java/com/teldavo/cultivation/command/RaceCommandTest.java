/*
 * Snapshots the player's cultivation data as NBT and sets a known race. It then issues race
 * commands with bad ids and compares the serialized data before and after to show nothing changed.
 * A valid command follows, and the snapshot is restored in finally.
 */
package com.teldavo.cultivation.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** /teldavo race set refuses an unknown race or bloodline id and leaves the player as he was. */
class RaceCommandTest {
    @Test
    void anUnknownRaceOrBloodlineIsRefusedUntouched() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.setRace(Race.DEMON);
            // Comparing the string form of the whole tag catches a change to any field, not only
            // the race.
            String before = data.serializeNBT().toString();
            TestHost.output();
            assertEquals(0, host.command("teldavo race set Dev bogus_race"));
            assertTrue(TestHost.output().contains("command.teldavo_cultivation.race.unknown"));
            assertEquals(0, host.command("teldavo race set Dev human bogus_line"));
            assertTrue(TestHost.output().contains("command.teldavo_cultivation.race.unknown_bloodline"));
            assertEquals(before, data.serializeNBT().toString());
            // A valid race succeeds without a bloodline argument and replaces DEMON with HUMAN.
            assertEquals(1, host.command("teldavo race set Dev human"));
            assertEquals(Race.HUMAN, data.getRace());
        } finally {
            // Restores the data as it was before setRace, undoing both the DEMON and the HUMAN
            // changes.
            data.deserializeNBT(saved);
        }
    }
}
