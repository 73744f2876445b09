package com.teldavo.cultivation.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** With the client, the local player moves by the motion the server gave it, and the server's player follows it. */
class PlayerMotionClientJobTest {
    @Test
    void theClientMovesItsPlayerAfterAVoidStepAndTheServerFollows() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            host.run("close");
            host.run("tick 1");
            double ground = host.player.m_20186_();
            data.setRealm(Realm.GOLDEN_CORE);
            data.learnSpell(Spell.VOID_STEP);
            data.setCurrentQi(15L);
            CapabilityEvents.syncToClient(host.player);
            host.run("key key.teldavo_cultivation.void_step");
            host.run("tick 3");
            double local = Minecraft.m_91087_().f_91074_.m_20186_();
            assertTrue(local > ground + 2.0D, "the local player rose by its launch: " + local);
            assertEquals(local, host.player.m_20186_(), 1.0E-9D, "the server's player is where the client put it");
            host.run("tick 40");
            assertEquals(ground, Minecraft.m_91087_().f_91074_.m_20186_(), 1.0E-9D, "it fell back onto the ground");
            assertEquals(ground, host.player.m_20186_(), 1.0E-9D);
            assertTrue(host.player.m_20096_());
        } finally {
            data.deserializeNBT(saved);
            CapabilityEvents.syncToClient(host.player);
        }
    }

    @Test
    void aPlayerHeldInAWaterPrisonGetsNoMovementFromItsKeys() {
        Launcher host = TestHost.get();
        host.run("close");
        host.run("tick 1");
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        // The host's client level shows the server's own prisons, which name the server's player: the client's copy of
        // an active prison holding the local player is put in the client level here, as the game's spawn packet makes it.
        WaterPrisonEntity prison = ModEntities.WATER_PRISON.get().m_20615_(minecraft.f_91073_);
        prison.initialize(null, local, 1688);
        minecraft.f_91073_.entities().add(prison);
        try {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            // The next tick's local player reads the forward key held down, and Forge posts the input it read.
            local.f_108618_.f_108567_ = 1.0F;
            MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(local, local.f_108618_));
            assertEquals(0.0F, local.f_108618_.f_108567_, "the held player's forward key moves it nowhere");
        } finally {
            minecraft.f_91073_.entities().remove(prison);
            host.run("tick 1");
        }
    }
}
