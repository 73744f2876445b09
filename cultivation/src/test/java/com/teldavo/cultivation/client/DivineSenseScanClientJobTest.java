/*
 * Puts the player at a fixed spot with a cow 10 blocks along +x and a storage block 3 blocks along
 * +x, gives them Divine Sense in slot 0 at Nascent Soul with 1000 qi, and presses the cast key. It
 * then reads the scan DivineSenseClientEffects holds for the client level's current game time and
 * checks its radius against the server's reach and its lists of entity ids and storage positions.
 * The finally block removes the storage block, discards the cow and moves the player back.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.network.DivineSenseScanPacket;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A Divine Sense cast tells the caster's client what it found: the living things and storage within reach. */
class DivineSenseScanClientJobTest {
    @Test
    void aCastScanReachesTheClient() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        Vec3 at = host.player.m_20182_();
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        // The storage block sits at the player's height, 3 blocks along +x from the player's
        // block.
        BlockPos chest = new BlockPos(240_003, 61, 10);
        try {
            host.player.m_6034_(240_000.5D, 61.0D, 10.5D);
            // At 10 blocks along +x, the cow is the living thing the scan must find.
            cow.m_6034_(240_010.5D, 61.0D, 10.5D);
            host.level.m_7967_(cow);
            host.level.m_46597_(chest, Blocks.f_50087_.m_49966_());
            data.setRealm(Realm.NASCENT_SOUL);
            data.learnSpell(Spell.DIVINE_SENSE);
            data.setEquippedSpellAt(0, Spell.DIVINE_SENSE.id());
            data.setSelectedSpellSlot(0);
            // The cast is paid from the 1000 qi given here.
            data.setCurrentQi(1000L);
            // The press goes through the client key handler, which sends the cast to the server.
            host.run("key key.teldavo_cultivation.cast_spell");
            Minecraft mc = Minecraft.m_91087_();
            // A scan is looked up by game time, and time 0 is used when the client has no level,
            // so the lookup asks whether a scan is active right now.
            DivineSenseScanPacket scan = DivineSenseClientEffects.activeScan(mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_());
            assertNotNull(scan, "the client holds the scan");
            // Within 1.0E-9, the client's radius must equal the server's reach for this player.
            assertEquals(DivineSenseHandler.reach(host.player), scan.radius(), 1.0E-9);
            assertTrue(scan.entityIds().contains(cow.m_19879_()), "the cow in reach is listed");
            assertTrue(scan.storagePositions().contains(chest), "the chest in reach is listed");
        } finally {
            host.level.m_46597_(chest, Blocks.f_50016_.m_49966_());
            cow.m_146870_();
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        }
    }
}
