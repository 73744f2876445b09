/*
 * Casts the permafrost domain through the same packets a client sends. It equips the spell on the
 * current wheel page, selects the slot, and presses cast. With no qi, no domain rises. With full
 * qi, one domain rises and is paid for, and preflight then reports `ACTIVE_DOMAIN`. A second press
 * ends it at no cost. Upkeep is checked by ticking with a small pool until the domain ends. The
 * finally block ends any domain still active and restores the player's data and position.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.EquipSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SelectSpellSlotPacket;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The permafrost domain cast from the spell wheel: one domain per caster, paid once, a recast ends it. */
class PermafrostDomainHandlerTest {
    @Test
    void theCastKeyRaisesOnePaidDomainThatDrawsUpkeepAndTheNextPressEndsIt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 home = host.player.m_20182_();
        try {
            host.player.m_6034_(20_700.5, 70, 300.5);
            data.setRealm(Realm.MAHAYANA);
            data.learnSpell(Spell.PERMAFROST_DOMAIN);
            // The spell is equipped and selected on the page currently shown, so the cast packet
            // uses slot 0 of that page.
            int page = data.getSpellWheelPage();
            ModNetwork.CHANNEL.sendToServer(new EquipSpellPacket(page, 0, Spell.PERMAFROST_DOMAIN.id()));
            ModNetwork.CHANNEL.sendToServer(new SelectSpellSlotPacket(page, 0));
            // With the pool empty, the cast must fail without raising a domain.
            data.setCurrentQi(0L);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertNull(PermafrostDomainHandler.activeDomain(host.player), "no qi, no domain");

            long full = data.getMaxQi();
            data.setCurrentQi(full);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertNotNull(PermafrostDomainHandler.activeDomain(host.player));
            long afterCast = data.getCurrentQi();
            assertTrue(afterCast < full, "the domain is paid for");
            // While a domain is active, preflight reports `ACTIVE_DOMAIN` rather than allowing a
            // second domain.
            assertEquals(PermafrostDomainHandler.FailureReason.ACTIVE_DOMAIN, PermafrostDomainHandler.preflightPlayer(host.player));

            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertNull(PermafrostDomainHandler.activeDomain(host.player), "a second press ends the domain");
            // Qi after the ending press equals qi after the cast, so ending the domain costs
            // nothing.
            assertEquals(afterCast, data.getCurrentQi(), "ending it costs nothing");

            // Held up, the domain draws 4 qi a second and ends when the caster cannot pay.
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertNotNull(PermafrostDomainHandler.activeDomain(host.player));
            // With 6 qi and 4 a second, the first 20 ticks leave 2. The next 20 need 4 more and
            // the pool cannot pay, so the domain ends.
            data.setCurrentQi(6L);
            host.tick(20);
            assertEquals(2L, data.getCurrentQi());
            assertNotNull(PermafrostDomainHandler.activeDomain(host.player));
            host.tick(20);
            assertNull(PermafrostDomainHandler.activeDomain(host.player), "no qi for the upkeep ends it");
        } finally {
            // Ends whatever domain is still active; `activeDomain` may return null here if the
            // test body already ended it.
            PermafrostDomainHandler.finish(PermafrostDomainHandler.activeDomain(host.player),
                    com.teldavo.cultivation.entity.PermafrostDomainEntity.ReleaseReason.CANCELLED);
            data.deserializeNBT(saved);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
