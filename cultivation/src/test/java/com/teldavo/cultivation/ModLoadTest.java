/*
 * Checks that the launcher loads the mod as its first mod and that sample sounds, items and entity
 * types are registered. It also checks that the network channel reports version "280" and knows
 * the cultivation sync packet. A second test expects an unknown command to return 0 with an error
 * line, and "tick 5" to move the level's game time forward by exactly 5.
 */
package com.teldavo.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class ModLoadTest {
    @Test
    void launcherLoadsTheModAndItsRegistries() {
        Launcher host = TestHost.get();
        assertTrue(ModList.get().isLoaded(TeldavoCultivationMod.MODID));
        assertTrue(host.mods.get(0) instanceof TeldavoCultivationMod);
        assertTrue(ForgeRegistries.SOUND_EVENTS.containsKey(new ResourceLocation(TeldavoCultivationMod.MODID, "jianmu_cast")));
        assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation(TeldavoCultivationMod.MODID, "low_spirit_stone")));
        assertTrue(ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(TeldavoCultivationMod.MODID, "wandering_cultivator")));
        assertEquals("280", com.teldavo.cultivation.network.ModNetwork.CHANNEL.version());
        assertTrue(com.teldavo.cultivation.network.ModNetwork.CHANNEL.messageTypes()
                .contains(com.teldavo.cultivation.network.SyncCultivationDataPacket.class));
    }

    @Test
    void unknownCommandIsAnsweredWithAnErrorAndTicksAdvanceTime() {
        Launcher host = TestHost.get();
        // Drains earlier output so the error line must come from this command.
        TestHost.output();
        assertEquals(0, host.command("no_such_command"));
        assertTrue(TestHost.output().contains("[error] Unknown or incomplete command"));
        long before = host.level.m_46467_();
        assertTrue(host.run("tick 5"));
        assertEquals(before + 5, host.level.m_46467_());
    }
}
