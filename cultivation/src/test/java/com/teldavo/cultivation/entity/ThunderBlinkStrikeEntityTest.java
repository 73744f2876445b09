/*
 * Triggers the Thunder Blink through press and release escape-input packets. It checks that qi is
 * charged at once and that no one is hurt during the telegraph. After the strike delay, the player
 * must stand near the far end and zombies beside both ends must be struck. The asCaster helper
 * prepares the caster and restores the world and player afterwards. The floor helper lays and
 * clears the area, and the zombie helper places targets.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.event.ThunderBlinkHandler;
import com.teldavo.cultivation.network.EscapeTechniqueInputPacket;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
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

/** The thunder blink, pressed on the player's escape key and sent through the mod's channel. */
class ThunderBlinkStrikeEntityTest {
    /**
     * Centre of a 25 by 25 floor used only by this test.
     */
    private static final BlockPos CENTER = new BlockPos(3400, 63, 100);

    /**
     * Sets every block from dx -12 to 12 and dz -12 to 12 at y 63, so anything placed at y 64
     * stands on it.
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
        // Position, facing, health and cultivation data are all captured before anything changes,
        // so the finally block can put each back.
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        float health = host.player.m_21223_();
        // The floor is laid before the try, so the finally block clears it only once it exists.
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.player.m_146926_(0.0F);
            // Yaw -90 faces +x, the direction the forward blink is expected to travel.
            host.player.m_146922_(-90.0F);
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            // Setting the realm explicitly makes the outcome independent of whatever realm the
            // player had before.
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(qi);
            body.accept(host, data);
        } finally {
            // Clears the floor with the default state of Blocks.f_50016_ and then restores the
            // player; the saved data is deserialized last.
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }


    /**
     * The input constant is narrowed to a byte because the packet takes a byte direction.
     */
    private static final byte FORWARD = (byte) EscapeTechniqueInput.FORWARD;

    /**
     * Spawns a zombie at y 64 on the floor and returns it so the test can read its health and
     * discard it.
     */
    private static Zombie zombie(Launcher host, double x, double z) {
        Zombie zombie = EntityType.f_20501_.m_20615_(host.level);
        zombie.m_6034_(x, 64.0D, z);
        host.level.m_7967_(zombie);
        return zombie;
    }

    @Test
    void theBlinkCarriesThePlayerAheadAndBothEndsAreStruckOnlyAfterTheTelegraph() {
        asCaster(Spell.THUNDER_BLINK, 100L, (host, data) -> {
            // Moves the player back to x = CENTER.x - 7.5, leaving floor ahead along +x for the
            // blink.
            host.player.m_6034_(CENTER.m_123341_() - 7.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            Vec3 start = host.player.m_20182_();
            // Each zombie stands 2 blocks to the side of one end of the blink's path, one at the
            // start and one at start plus MAX_DISTANCE.
            Zombie atStart = zombie(host, start.f_82479_, start.f_82481_ + 2.0D);
            Zombie atEnd = zombie(host, start.f_82479_ + ThunderBlinkHandler.MAX_DISTANCE, start.f_82481_ + 2.0D);
            float startHealth = atStart.m_21223_();
            float endHealth = atEnd.m_21223_();
            // The blink is equipped as the escape technique; the escape input packets act on this
            // slot.
            data.setEquippedEscapeTechniqueId(Spell.THUNDER_BLINK.id());
            ThunderBlinkStrikeEntity strike = null;
            try {
                // A press followed by a release of the forward direction triggers the blink.
                ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, FORWARD));
                ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, FORWARD));
                // The strike is looked up with no tick in between, so it must already exist once
                // the two packets are handled.
                strike = ThunderBlinkHandler.activeEffect(host.player);
                assertNotNull(strike);
                // Qi is charged when the blink starts, before any strike resolves.
                assertEquals(100L - Spell.THUNDER_BLINK.qiCost(), data.getCurrentQi());
                assertEquals(startHealth, atStart.m_21223_(), "the telegraph harms no one");
                // Two ticks past the strike delay let both ends resolve.
                host.tick(ThunderBlinkHandler.STRIKE_DELAY_TICKS + 2);
                // A one-block margin allows the landing to fall slightly short of the full
                // distance.
                assertTrue(host.player.m_20185_() > start.f_82479_ + ThunderBlinkHandler.MAX_DISTANCE - 1.0D, "the player stands at the far end");
                assertTrue(strike.strikesResolved());
                assertTrue(atStart.m_21223_() < startHealth && atEnd.m_21223_() < endHealth, "both ends are struck");
            } finally {
                atStart.m_146870_();
                atEnd.m_146870_();
                if (strike != null) {
                    // Ends the strike effect directly so it does not outlive the test.
                    strike.expire();
                }
            }
        });
    }
}
