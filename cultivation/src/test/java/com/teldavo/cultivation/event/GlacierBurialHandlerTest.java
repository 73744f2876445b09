/*
 * Checks that ground frozen by a charged Glacier Burial comes back after the spell ends, including
 * a sign's block entity and the text on its first line. The test lays a 25-by-25 floor and stands
 * a sign on it. It sets the player up as a Mahayana caster with the spell in slot 0 and plenty of
 * Qi, then drives the charge through the begin and end packets while advancing the host's ticks.
 * Position and cultivation data are snapshotted first. The finally block puts them back and clears
 * the floor, the sign and any leftover burial entities, so the shared host is left as it was
 * found.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.EndChargeSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The ground a Glacier Burial freezes comes back when the storm ends, a sign with its text. */
class GlacierBurialHandlerTest {
    @Test
    void aSignFrozenUnderTheStormComesBackWithItsText() {
        Launcher host = TestHost.get();
        // The large x coordinate keeps this floor apart from the positions the other tests in this
        // package build on.
        BlockPos center = new BlockPos(120_200, 63, 100);
        // The offset (2, 1, 0) from the center puts the sign one block above the floor, inside the
        // area the storm covers.
        BlockPos signPos = center.m_7918_(2, 1, 0);
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // Snapshot of the whole cultivation state; the realm, spells and Qi set below are undone
        // by restoring it in finally.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        // Lays 625 blocks, offsets -12 to 12 on both horizontal axes, at the center's height; the
        // finally block clears the same square.
        for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) host.level.m_7731_(center.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_(), 3);
        try {
            host.level.m_7731_(signPos, Blocks.f_50095_.m_49966_(), 3);
            SignBlockEntity sign = assertInstanceOf(SignBlockEntity.class, host.level.m_7702_(signPos));
            sign.m_276956_(sign.m_277142_().m_276913_(0, Component.m_237113_("Spirit Stones")), true);
            // Stands the player on the middle block of the floor, so the storm is cast around the
            // sign.
            host.player.m_6034_(center.m_123341_() + 0.5D, 64.0D, center.m_123343_() + 0.5D);
            data.setRealm(Realm.MAHAYANA);
            data.learnSpell(Spell.GLACIER_BURIAL);
            data.setSpellEnabled(Spell.GLACIER_BURIAL, true);
            data.setEquippedSpellAt(0, Spell.GLACIER_BURIAL.id());
            data.setSelectedSpellSlot(0);
            data.setCurrentQi(50_000L);
            // Terrain destruction is switched on before charging; the freeze assertion below
            // depends on the storm changing blocks.
            data.setSpellTerrainDestructionEnabled(true);
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            // Sixty ticks of charging, after which the sign's cell must no longer hold the sign
            // block.
            host.tick(60);
            assertNotSame(Blocks.f_50095_, host.level.m_8055_(signPos).m_60734_(), "the storm freezes the sign's cell");
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            // After release, 400 ticks give the storm time to end and put the frozen cells back.
            host.tick(400);
            SignBlockEntity back = assertInstanceOf(SignBlockEntity.class, host.level.m_7702_(signPos), "the sign stands again");
            assertEquals("Spirit Stones", back.m_277142_().m_277138_(0, false).getString());
        } finally {
            // Discards any burial entity within 32 blocks of the center, so a storm left over from
            // a failed run cannot go on altering the area.
            host.level.m_45976_(GlacierBurialEntity.class, new AABB(center).m_82400_(32)).forEach(GlacierBurialEntity::m_146870_);
            host.level.m_7731_(signPos, Blocks.f_50016_.m_49966_(), 3);
            for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) host.level.m_7731_(center.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            // Restores the snapshot last, after the world and position have been put back.
            data.deserializeNBT(saved);
        }
    }
}
