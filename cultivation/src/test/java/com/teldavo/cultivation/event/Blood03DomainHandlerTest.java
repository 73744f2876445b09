/*
 * Checks the player's Myriad Blood Reversion domain from cast to end. The player is moved to a
 * spot of its own and raised to Mahayana with full qi. One mob is placed 5 blocks away and one 50
 * blocks away, both with 1000 health. Preflight must pass before the cast and report an active
 * domain after it. Ticks then show the near mob bleeding, the far one untouched, and the bleeding
 * stopping once the near mob moves out. Deactivation succeeds once and then reports nothing left.
 * The player's data and position are restored at the end.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModEffects;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Myriad Blood Reversion: one domain around its caster bleeds those inside, lets go of those who leave, and ends on recast. */
class Blood03DomainHandlerTest {
    /**
     * The maximum and the current health are both raised to 1000, so the mob stays alive through
     * the ticks of bleeding.
     */
    private static Mob mob(Launcher host, double x) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        mob.m_6034_(x, 70, 400.5);
        mob.m_21051_(Attributes.f_22276_).m_22100_(1000.0);
        mob.m_21153_(1000.0F);
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void theDomainBleedsThoseInsideReleasesThoseWhoLeaveAndEndsOnce() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // The cultivation data and home position are saved before any change, so the finally block
        // can put both back.
        CompoundTag saved = data.serializeNBT();
        Vec3 home = host.player.m_20182_();
        host.player.m_6034_(20_800.5, 70, 400.5);
        Mob inside = mob(host, 20_805.5);
        Mob outside = mob(host, 20_850.5);
        try {
            data.setRealm(Realm.MAHAYANA);
            data.setCurrentQi(data.getMaxQi());
            // Preflight is asserted on its own first, so a refusal shows its reason before the
            // cast.
            assertEquals(Blood03DomainHandler.FailureReason.SUCCESS, Blood03DomainHandler.preflightMyriadPlayer(host.player));
            assertTrue(Blood03DomainHandler.castMyriadPlayer(host.player).success());
            assertNotNull(Blood03DomainHandler.activeMyriad(host.player));
            // A second domain is refused while one is active.
            assertEquals(Blood03DomainHandler.FailureReason.ACTIVE_DOMAIN, Blood03DomainHandler.preflightMyriadPlayer(host.player));

            // After two ticks, only the mob 5 blocks from the caster is bleeding.
            host.tick(2);
            assertTrue(inside.m_21023_(ModEffects.BLEEDING.get()), "inside the sphere: bleeding");
            assertFalse(outside.m_21023_(ModEffects.BLEEDING.get()), "beyond it: untouched");
            // The mob is moved 60 blocks out, past the far mob, and its bleeding must clear within
            // two ticks.
            inside.m_6034_(20_860.5, 70, 400.5);
            host.tick(2);
            assertFalse(inside.m_21023_(ModEffects.BLEEDING.get()), "leaving the domain ends its bleeding");

            assertTrue(Blood03DomainHandler.deactivateMyriadPlayer(host.player));
            assertNull(Blood03DomainHandler.activeMyriad(host.player));
            assertFalse(Blood03DomainHandler.deactivateMyriadPlayer(host.player), "nothing left to end");
        } finally {
            // Ends the domain again in case an assertion failed before the deactivate step. The
            // result is ignored here.
            Blood03DomainHandler.deactivateMyriadPlayer(host.player);
            inside.m_146870_();
            outside.m_146870_();
            data.deserializeNBT(saved);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
