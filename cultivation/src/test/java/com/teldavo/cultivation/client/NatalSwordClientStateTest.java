/*
 * Checks how NatalSwordClientState handles sortie packets, each one sent through wire so it is
 * encoded and decoded first. A sortie is accepted and its blade-away window and target are
 * queried. A second launch for the same blade must replace the first. A star count is set and then
 * cleared by its key, and a recall empties the owner's sorties. The static client state outlives
 * the test, so it is cleared in finally.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.network.NatalSwordSortiePacket;
import com.teldavo.cultivation.registry.ModEntities;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class NatalSwordClientStateTest {
    /**
     * Round-trips the packet through a fresh buffer with encode then decode, so the assertions
     * also cover the packet's wire format.
     */
    private static NatalSwordSortiePacket wire(NatalSwordSortiePacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        NatalSwordSortiePacket.encode(packet, buf);
        return NatalSwordSortiePacket.decode(buf);
    }

    @Test
    void aSortieShowsItsBladeAwayForThirtyTwoTicksAndStarsComeAndGo() {
        ServerLevel level = TestHost.get().level;
        Entity owner = ModEntities.XUAN_GUI.get().m_20615_(level);
        Entity target = ModEntities.XUAN_GUI.get().m_20615_(level);
        try {
            NatalSwordClientState.acceptSortie(wire(NatalSwordSortiePacket.sortie(owner, 2, 100,
                    new Vec3(1, 2, 3), new Vec3(4, 5, 6), 1, ItemStack.f_41583_)));
            // The sortie was launched at tick 100, so blade 2 counts as away at 132 but not at
            // 133: a thirty-two tick window. Blade 1 is never away because only blade 2 was sent.
            assertTrue(NatalSwordClientState.bladeAway(owner.m_19879_(), 2, 132L));
            assertFalse(NatalSwordClientState.bladeAway(owner.m_19879_(), 2, 133L));
            assertFalse(NatalSwordClientState.bladeAway(owner.m_19879_(), 1, 110L));
            // sortieOf gives back the sortie whose target is the second vector passed to sortie,
            // here (4, 5, 6).
            assertEquals(new Vec3(4, 5, 6), NatalSwordClientState.sortieOf(owner.m_19879_(), 2, 110L).target());

            NatalSwordClientState.acceptSortie(wire(NatalSwordSortiePacket.sortie(owner, 2, 200,
                    new Vec3(0, 0, 0), new Vec3(7, 7, 7), 0, ItemStack.f_41583_)));
            assertEquals(1, NatalSwordClientState.sorties(owner.m_19879_()).size(), "a newer launch replaces the blade's sortie");

            NatalSwordClientState.acceptSortie(wire(NatalSwordSortiePacket.star(owner, target, 3)));
            // Stars are keyed by target id and then owner id, combined into one long by starKey;
            // the same call finds the entry again after the clear.
            long key = NatalSwordClientState.starKey(target.m_19879_(), owner.m_19879_());
            assertEquals(3, NatalSwordClientState.stars().get(key).count());
            NatalSwordClientState.acceptSortie(wire(NatalSwordSortiePacket.starsClear(owner, target)));
            assertNull(NatalSwordClientState.stars().get(key));

            // A raw packet of kind KIND_RECALL, with every other field zeroed, is enough to empty
            // all of the owner's sorties.
            NatalSwordClientState.acceptSortie(wire(new NatalSwordSortiePacket(owner.m_19879_(), (byte) 0, 0,
                    0, 0, 0, 0, 0, 0, (byte) 0, NatalSwordSortiePacket.KIND_RECALL, (byte) 0, ItemStack.f_41583_)));
            assertTrue(NatalSwordClientState.sorties(owner.m_19879_()).isEmpty());
        } finally {
            NatalSwordClientState.clear();
        }
    }
}
