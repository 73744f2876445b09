/*
 * Drives the Glacier Burial channel through the same requests a client sends. A begin-charge
 * request raises one storm entity, ten ticks of channeling lower the qi while the storm keeps
 * channeling, and an end-charge request stops charging and releases the storm with reason
 * RELEASED. asCaster sets the player on a stone floor around CENTER with the spell equipped and
 * runs the body. Afterwards it restores the floor, position, rotation, health and cultivation
 * data. Cleanup inside the body finishes any leftover storm, waits 200 ticks so the storm gives
 * back the frozen ground, and discards it before asCaster removes the floor.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.EndChargeSpellPacket;
import java.util.List;
import net.minecraft.world.phys.AABB;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The glacier burial, held and let go by the player through the channel's charge requests. */
class GlacierBurialEntityTest {
    /**
     * All of this test's blocks and the storm search are centred on this point.
     */
    private static final BlockPos CENTER = new BlockPos(3600, 63, 100);

    /**
     * Sets a 25 by 25 square, dx and dz from -12 to 12, at CENTER's height; it is called with
     * stone before the test and with air after it.
     */
    private static void floor(Launcher host, BlockState state) {
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), state, 3);
            }
        }
    }

    /** The player stands on a stone floor in this test's region with the spell selected; all is put back after. */
    private static void asCaster(Spell spell, long qi, BiConsumer<Launcher, CultivationData> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // The whole cultivation state is saved as NBT and read back in finally, so the learned
        // spell, realm and qi set here do not carry over to other tests.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        float health = host.player.m_21223_();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            // Stands the player on the centre block, one above the floor at y 63, with a fixed
            // pitch and yaw so the cast aims the same way each run.
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.player.m_146926_(30.0F);
            host.player.m_146922_(-90.0F);
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            // The realm is set high here; a body may override it, as the burial test does with
            // MAHAYANA.
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            // Qi comes from the caller, e.g. 5000 in the burial test.
            data.setCurrentQi(qi);
            body.accept(host, data);
        } finally {
            // The restore steps run in finally, so they also happen when an assertion inside body
            // throws.
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }


    /**
     * Finds storms within a box grown by 32 around CENTER's block, which covers the whole 25-wide
     * floor.
     */
    private static List<GlacierBurialEntity> storms(Launcher host) {
        return host.level.m_45976_(GlacierBurialEntity.class, new AABB(CENTER).m_82400_(32.0D));
    }

    @Test
    void aHeldChannelRaisesAStormThatDrinksQiEachTickAndLettingGoReleasesIt() {
        asCaster(Spell.GLACIER_BURIAL, 5000L, (host, data) -> {
            try {
                // Overrides asCaster's realm before the begin request, so the cast happens at this
                // realm.
                data.setRealm(Realm.MAHAYANA);
                ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
                List<GlacierBurialEntity> raised = storms(host);
                // The failure message prints what the player was sent, to explain a cast that
                // raised no storm.
                assertEquals(1, raised.size(), String.valueOf(host.player.received()));
                GlacierBurialEntity storm = raised.get(0);
                assertTrue(storm.isChanneling() && data.isCharging());
                // Taking the baseline after the begin request means the drop checked later covers
                // only the ten channel ticks.
                long qi = data.getCurrentQi();
                host.tick(10);
                assertTrue(data.getCurrentQi() < qi, "the channel drinks qi each tick");
                assertTrue(storm.isChanneling());
                // The end request is checked on both sides: the data stops charging, and the storm
                // stops channeling with RELEASED recorded.
                ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
                assertFalse(data.isCharging());
                assertFalse(storm.isChanneling());
                assertEquals(GlacierBurialEntity.ReleaseReason.RELEASED, storm.releaseReason());
            } finally {
                // Any storm still present is finished with RELEASED, whether the test passed or
                // stopped midway.
                storms(host).forEach(storm -> GlacierBurialHandler.finish(storm, GlacierBurialEntity.ReleaseReason.RELEASED));
                // The storm gives back the ground it froze before the floor is taken away.
                host.tick(200);
                // Storms still found after the wait are discarded, so none outlive the test.
                storms(host).forEach(GlacierBurialEntity::m_146870_);
            }
        });
    }
}
