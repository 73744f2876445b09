/*
 * Tests the magnetic reversal field end to end. asCaster prepares the shared player with the spell
 * in equipped slot 0 and a chosen qi pool. cast sends a CastSpellPacket over ModNetwork.CHANNEL,
 * and MagneticReversalHandler is then asked for the player's active field. The test checks the qi
 * charge, the one-field limit, the deflection of a snowball aimed at the player, the snowball
 * keeping its owner, and the field ending after DURATION_TICKS so it can be cast again. World and
 * player changes are undone in nested finally blocks.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Snowball;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The magnetic reversal field, cast by the player through the channel's cast request. */
class MagneticReversalHandlerTest {
    /**
     * A remote centre keeps the floor from overlapping other tests' areas.
     */
    private static final BlockPos CENTER = new BlockPos(2400, 63, 100);

    /**
     * Covers CENTER plus 12 blocks each way in x and z, 625 positions in all, at y 63, one below
     * where the player is placed.
     */
    private static void floor(Launcher host, BlockState state) {
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                // Flag 3 both updates neighbours and sends the change to clients.
                host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), state, 3);
            }
        }
    }

    /** The player stands on a stone floor in this test's region with the spell selected; all is put back after. */
    private static void asCaster(Spell spell, long qi, BiConsumer<Launcher, CultivationData> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // The capability data is saved as NBT so that every spell, realm and qi change below is
        // reverted by deserializeNBT.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        // Rotation and the value stored in health are read before anything changes, so finally can
        // restore them.
        float health = host.player.m_21223_();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            // The player is centred over the middle block at y 64, on top of the floor, and both
            // rotation values are then set.
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.player.m_146926_(0.0F);
            host.player.m_146922_(-90.0F);
            // The spell is learned, enabled, equipped in slot 0 and slot 0 selected, so a cast
            // request resolves to it.
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            // The test passes 60 as the qi pool and checks the spell's cost against it.
            data.setCurrentQi(qi);
            body.accept(host, data);
        } finally {
            // Finally writes a fixed state over all 625 floor blocks before restoring the player.
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }

    private static void cast() {
        // The packet is built with no arguments, so the spell to cast must come from the player's
        // own data set up by asCaster.
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    @Test
    void theFieldTurnsAnIncomingSnowballAsideAndAllowsOneFieldAtATime() {
        asCaster(Spell.MAGNETIC_REVERSAL, 60L, (host, data) -> {
            // The cost is read from the spell, so the expected 60 - cost follows any change to it.
            long cost = Spell.MAGNETIC_REVERSAL.qiCost();
            // The zombie stands 6 blocks along +x from the player and serves only as the
            // snowball's owner.
            Zombie shooter = EntityType.f_20501_.m_20615_(host.level);
            shooter.m_6034_(CENTER.m_123341_() + 6.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.level.m_7967_(shooter);
            // The snowball is given its owner here but is not added to the level until its path is
            // set.
            Snowball snowball = new Snowball(host.level, shooter);
            try {
                // No ticks run before the field is asserted, so the cast request is handled at
                // once.
                cast();
                MagneticReversalFieldEntity field = MagneticReversalHandler.activeField(host.player);
                assertNotNull(field);
                assertEquals(60L - cost, data.getCurrentQi());
                // A second cast while the field is active must return the same field and leave qi
                // unchanged, so a refused cast costs nothing.
                cast();
                assertSame(field, MagneticReversalHandler.activeField(host.player), "a second field is refused");
                assertEquals(60L - cost, data.getCurrentQi());

                // The aim point is the centre of the player's bounding box.
                Vec3 center = host.player.m_20191_().m_82399_();
                Vec3 spawn = center.m_82520_(2.35D, 0.0D, 0.0D);
                // Spawn differs from center only in x, so the normalised difference scaled by 0.55
                // is (-0.55, 0, 0), straight at the player.
                Vec3 incoming = center.m_82546_(spawn).m_82541_().m_82490_(0.55D);
                snowball.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
                snowball.m_20256_(incoming);
                snowball.m_20242_(true);
                host.level.m_7967_(snowball);
                // Up to five single ticks run, stopping once the snowball is marked processed. At
                // 0.55 per tick, five ticks cover 2.75 blocks, more than the 2.35 start distance.
                for (int tick = 0; tick < 5 && !MagneticReversalHandler.isProjectileProcessed(snowball); tick++) {
                    host.tick(1);
                }
                assertTrue(MagneticReversalHandler.isProjectileProcessed(snowball));
                Vec3 out = snowball.m_20184_();
                // The angle comes from the dot product over the product of the lengths. An
                // outgoing (0, 0, 0.55) against (-0.55, 0, 0), for example, gives cos 0, that is
                // 90 degrees.
                double cos = incoming.m_82526_(out) / (incoming.m_82553_() * out.m_82553_());
                // 44.95 instead of 45 allows for rounding at a turn of exactly 45 degrees.
                assertTrue(Math.toDegrees(Math.acos(cos)) >= 44.95D, "turned at least 45 degrees");
                assertSame(shooter, snowball.m_19749_(), "a non-metal projectile keeps its owner");
                // Only this one snowball has reached the field, so its deflection count is 1.
                assertEquals(1, field.deflectedCount());

                // Ticking the full duration ends the field, after which the handler reports none
                // for the player.
                host.tick(MagneticReversalHandler.DURATION_TICKS);
                assertNull(MagneticReversalHandler.activeField(host.player));
                cast();
                assertNotNull(MagneticReversalHandler.activeField(host.player), "an ended field may be cast again");
            } finally {
                shooter.m_146870_();
                snowball.m_146870_();
                // Ticking past the duration lets the field cast at the end expire too, before
                // asCaster restores the player.
                host.tick(MagneticReversalHandler.DURATION_TICKS + 5);
            }
        });
    }
}
