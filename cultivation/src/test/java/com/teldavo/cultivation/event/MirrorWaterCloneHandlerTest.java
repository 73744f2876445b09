/*
 * Runs the mirror water clone from cast to rescue on the shared test host. asCaster lays a 25 by
 * 25 floor around CENTER, sets the player's position and facing, equips the spell in slot 0 with
 * the given Qi and hands control to a body, then undoes every change in a finally block. The one
 * test casts through the network channel and checks the Qi charge and the clone registered for the
 * player. It then lands a 100-point directSpell hit from a second player and expects the caster to
 * survive, the clone to be released as TRIGGERED and the player to be standing on the clone's
 * spot. Teardown finishes and removes the clone even when an assertion fails.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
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

/** The mirror water clone, cast by the player through the channel's cast request. */
class MirrorWaterCloneHandlerTest {
    /**
     * An x of 2300 keeps this test's floor apart from the lifecycle test's area at x 35,400.
     */
    private static final BlockPos CENTER = new BlockPos(2300, 63, 100);

    /**
     * dx and dz each run from -12 to 12 inclusive, so 625 positions at CENTER's height are
     * written; teardown calls the same method with another state to clear them.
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
        // The host and its player are shared by every test, so each value this method changes is
        // captured first and handed back in the finally block.
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // The whole capability is snapshotted as NBT, so the spell, slots, realm and Qi set below
        // are all undone by the single deserializeNBT call at the end.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        float health = host.player.m_21223_();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            // The player is placed at the middle of CENTER's block, +0.5 on x and z, at y 64, one
            // above the floor's y of 63.
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.player.m_146926_(18.0F);
            host.player.m_146922_(-90.0F);
            // Learning, enabling, equipping into slot 0 and selecting slot 0 together make an
            // argument-less CastSpellPacket cast this spell.
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            // qi is the starting pool, and the test checks that exactly the spell's qiCost comes
            // out of it.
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
     * The assertions that follow each call read the clone at once, so they rely on the packet
     * being handled before sendToServer returns.
     */
    private static void cast() {
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    @Test
    void aLethalHitFromAnotherSwapsThePlayerOntoTheCloneAndLeavesThemAlive() {
        asCaster(Spell.MIRROR_WATER_CLONE, 100L, (host, data) -> {
            // A second player with a random UUID makes the hit come from another player, standing
            // four blocks along x.
            ServerPlayer attacker = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Rival"));
            attacker.m_6034_(CENTER.m_123341_() + 4.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            MirrorWaterCloneEntity clone = null;
            // A newcomer without an origin is shielded from attacks; the player here has chosen one.
            data.setIdentityId(Identity.LONE_CULTIVATOR.id());
            data.setBodyDefenseEnabled(false); // the whole blow reaches the body
            data.setSpellEnabled(Spell.QI_SHIELD, false); // past the shields its realm teaches
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false);
            host.tick(1);
            try {
                cast();
                clone = MirrorWaterCloneHandler.activeEffect(host.player);
                assertNotNull(clone);
                // With a pool of 100 and a cost c, 100 - c is left; for example, a cost of 30
                // would leave 70.
                assertEquals(100L - Spell.MIRROR_WATER_CLONE.qiCost(), data.getCurrentQi());
                // The clone's position is captured before the hit because the swap is checked
                // against where the clone stood.
                Vec3 spot = clone.m_20182_();
                // With body defense and both shields switched off above, the player's survival of
                // this 100-point hit is credited to the clone.
                host.player.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
                assertTrue(host.player.m_6084_());
                assertEquals(MirrorWaterCloneEntity.ReleaseReason.TRIGGERED, clone.releaseReason());
                // A squared distance under 1e-6 means the player is within 0.001 blocks of the
                // clone's spot.
                assertTrue(host.player.m_20182_().m_82557_(spot) < 1.0E-6D, "the player stands where the clone stood");
            } finally {
                // finish receives clone even when it stayed null, with null as the second
                // argument; the entity is discarded only if one was made.
                MirrorWaterCloneHandler.finish(clone, null);
                if (clone != null) {
                    clone.m_146870_();
                }
            }
        });
    }
}
