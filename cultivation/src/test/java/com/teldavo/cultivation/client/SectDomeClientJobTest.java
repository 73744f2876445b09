/*
 * Tests a dome barrier's collision on both sides. A dome owned by the host player is put in
 * ActiveDomeIndex and one tick runs. passes then compares the barrier's collision for the owner
 * and for a new zombie, first against the server level and then against the client level and
 * player. The dome is removed in finally and one more tick runs. After that, the client registry
 * must no longer list the player as owner.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.ActiveDomeIndex;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.junit.jupiter.api.Test;

/** A dome's barrier lets its owner through and stops a stranger, on the server and, once synced, on the client. */
class SectDomeClientJobTest {
    /**
     * Takes the barrier block's default state and asks for its collision shape at the given
     * position under the entity's collision context. An empty shape means the entity passes.
     */
    private static boolean passes(BlockGetter level, BlockPos barrier, Entity entity) {
        BlockState state = ModBlocks.SECT_PROTECTION_BARRIER.get().m_49966_();
        return state.m_60742_(level, barrier, CollisionContext.m_82750_(entity)).m_83281_();
    }

    @Test
    void theOwnerPassesTheBarrierAndAStrangerIsStoppedOnBothSides() {
        Launcher host = TestHost.get();
        Minecraft mc = Minecraft.m_91087_();
        // The barrier block sits 5 east of the core, on the surface of the dome's single sphere of
        // radius 5.
        BlockPos core = new BlockPos(160_000, 70, 0);
        BlockPos barrier = core.m_7918_(5, 0, 0);
        ActiveDomeIndex index = ActiveDomeIndex.get(host.level);
        index.put(new ActiveDomeIndex.Dome(core, UUID.randomUUID(), host.player.m_20148_(), "", "low",
                List.of(new FormationCorePlateBlockEntity.FormationSphere(core, 5))));
        try {
            // One tick runs before the checks so the new dome can reach the client, which the
            // client-side assertions rely on.
            host.run("tick 1");
            assertTrue(passes(host.level, barrier, host.player), "server: the owner passes");
            assertFalse(passes(host.level, barrier, EntityType.f_20501_.m_20615_(host.level)), "server: a stranger is stopped");

            // When no client level or client player exists, they are built here from the overworld
            // key and the host player's profile.
            ClientLevel client = mc.f_91073_ != null ? mc.f_91073_ : new ClientLevel(Level.f_46428_);
            LocalPlayer owner = mc.f_91074_ != null ? mc.f_91074_ : new LocalPlayer(client, host.player.m_36316_());
            assertTrue(passes(owner.m_9236_(), barrier, owner), "client: the owner passes");
            assertFalse(passes(client, barrier, EntityType.f_20501_.m_20615_(client)), "client: a stranger is stopped");
        } finally {
            index.remove(host.level, core);
            host.run("tick 1");
        }
        // This is checked after the finally block's tick, so the dome's removal must reach
        // ClientDomeRegistry within that one tick.
        assertFalse(ClientDomeRegistry.isOwner(core, host.player.m_20148_()), "the client forgets a dome that went down");
    }
}
