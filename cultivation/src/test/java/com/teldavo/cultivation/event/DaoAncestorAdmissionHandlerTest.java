/*
 * Moves the single Dao Ancestor seat in DaoAncestorSavedData through claim, refusal, demotion,
 * handover, saving and release. First a random UUID claims the seat. admitPlayer then refuses the
 * player for DAO_ANCESTOR, and the player's end-phase tick drops it to SAINT. Once the other
 * holder releases, the tick lets the player keep DAO_ANCESTOR and take the seat. A save and reload
 * keeps the seat, and moving back to SAINT frees it again.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.DaoAncestorSavedData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

/** The one Dao Ancestor seat of the server, as the player tick settles it and the saved data keeps it. */
class DaoAncestorAdmissionHandlerTest {
    /**
     * Posts one END-phase player tick with the tick counter set to 40, then restores the counter.
     * The handler sees that count without the test running forty real ticks, and the player's own
     * counter is left as it was.
     */
    private static void secondTick(Launcher host) {
        int before = host.player.f_19797_;
        host.player.f_19797_ = 40;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, host.player));
        host.player.f_19797_ = before;
    }

    @Test
    void aSecondDaoAncestorIsDemotedAndTheSeatFollowsItsHolder() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        DaoAncestorSavedData seat = DaoAncestorSavedData.get(host.level);
        UUID other = UUID.randomUUID();
        UUID me = host.player.m_20148_();
        try {
            assertTrue(seat.tryClaim(other));
            data.setRealm(Realm.DAO_ANCESTOR);
            // With another UUID holding the seat, the player is refused DAO_ANCESTOR even though
            // its data already names that realm.
            assertFalse(DaoAncestorAdmissionHandler.admitPlayer(host.player, Realm.DAO_ANCESTOR));
            assertTrue(DaoAncestorAdmissionHandler.admitPlayer(host.player, Realm.SAINT), "other realms need no seat");
            secondTick(host);
            assertEquals(Realm.SAINT, data.getRealm(), "the duplicate drops one realm");
            seat.release(other);
            data.setRealm(Realm.DAO_ANCESTOR);
            secondTick(host);
            assertEquals(Realm.DAO_ANCESTOR, data.getRealm());
            assertTrue(seat.isHolder(me));
            // The seat survives a save and load.
            DaoAncestorSavedData loaded = DaoAncestorSavedData.load(seat.m_7176_(new CompoundTag()));
            assertTrue(loaded.isHolder(me));
            // The loaded copy still refuses other, so it records the player as holder and does not
            // treat the seat as free.
            assertFalse(loaded.tryClaim(other));
            // Leaving the realm gives the seat up.
            data.setRealm(Realm.SAINT);
            secondTick(host);
            assertFalse(seat.isHolder(me));
            // A save and load taken after the release lets other claim, so the freed seat is what
            // gets written.
            assertTrue(DaoAncestorSavedData.load(seat.m_7176_(new CompoundTag())).tryClaim(other));
        } finally {
            // Both ids are released in finally, so the seat is left free even when an assertion
            // stops the test midway.
            seat.release(other);
            seat.release(me);
            data.deserializeNBT(saved);
        }
    }
}
