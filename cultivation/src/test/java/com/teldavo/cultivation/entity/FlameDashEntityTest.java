/*
 * Drives the flame dash as a client would, sending an escape-technique press and release for BACK
 * through the mod's channel. The test checks the qi paid, the distance and direction travelled
 * over 15 ticks, and the number of burning trails. asCaster sets the player up on a stone floor
 * with the spell equipped and restores data, position, facing and health afterwards.
 * FlameDashHandler clears the dash's own effects in finally.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.event.FlameDashHandler;
import com.teldavo.cultivation.network.EscapeTechniqueInputPacket;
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

/** The flame dash, pressed on the player's escape key and sent through the mod's channel. */
class FlameDashEntityTest {
    private static final BlockPos CENTER = new BlockPos(3300, 63, 100);

    private static void floor(Launcher host, BlockState state) {
        // Covers dx and dz from -12 to 12, a square of 625 blocks at y 63.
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
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        float health = host.player.m_21223_();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            // Pitch 0 and yaw -90 face the player toward +x.
            host.player.m_146926_(0.0F);
            host.player.m_146922_(-90.0F);
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            // The qi comes from the caller, so each test decides what the press can pay for.
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(qi);
            body.accept(host, data);
        } finally {
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }


    /**
     * The BACK direction as the byte the packet carries.
     */
    private static final byte BACK = (byte) EscapeTechniqueInput.BACK;

    @Test
    void aPressDashesTwelveBlocksBackwardsForFifteenQiAndLeavesOneBurningTrail() {
        asCaster(Spell.FLAME_DASH, 40L, (host, data) -> {
            // Starting 8.5 blocks east of CENTER, a 12-block dash toward -x ends 3.5 blocks west
            // of it, inside the floor's 12-block reach.
            host.player.m_6034_(CENTER.m_123341_() + 8.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            Vec3 start = host.player.m_20182_();
            data.setEquippedEscapeTechniqueId(Spell.FLAME_DASH.id());
            try {
                // Press and release are both sent before any check, and the dash entity is
                // expected at once with no tick run.
                ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, BACK));
                ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, BACK));
                FlameDashEntity dash = FlameDashHandler.activeDash(host.player);
                assertNotNull(dash);
                // 40 qi less the 15 a press costs leaves 25.
                assertEquals(25L, data.getCurrentQi());
                host.tick(15);
                // Over 15 ticks the player covers exactly 12 blocks.
                assertEquals(12.0D, host.player.m_20182_().m_82554_(start), 1.0E-3D);
                assertTrue(host.player.m_20185_() < start.f_82479_ - 11.9D, "back is against the facing, east to west");
                // The whole dash leaves one trail for the owner.
                assertEquals(1, FlameDashHandler.activeTrailCountForOwnerForGameTest(host.level, host.player.m_20148_()));
            } finally {
                FlameDashHandler.removeEffectsForOwnerForGameTest(host.level, host.player.m_20148_());
            }
        });
    }
}
