/*
 * Checks that CombatAttackerResolver.resolve, given a level and either an entity or a
 * DamageSource, finds the entity behind a shot or gives null. Shots are bare anonymous Projectile
 * subclasses linked to one another with m_5602_. The tests expect resolve to climb those links to
 * a non-projectile, and to stop with null when the links loop or lead nowhere.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import org.junit.jupiter.api.Test;

class CombatAttackerResolverTest {
    /**
     * Each call gives a new instance, so separate shots can be linked to each other and to
     * themselves.
     */
    private static Projectile shot(Launcher host) {
        return new Projectile(new EntityType<Projectile>(), host.level) {
        };
    }

    @Test
    void aProjectileIsTracedBackToItsShooterThroughProjectiles() {
        Launcher host = TestHost.get();
        Mob shooter = new Mob(new EntityType<Mob>(), host.level) {
        };
        Projectile arrow = shot(host);
        Projectile splinter = shot(host);
        arrow.m_5602_(shooter);
        // The two calls make a two-step chain, splinter to arrow to shooter, so resolve must
        // follow more than one link.
        splinter.m_5602_(arrow);
        assertSame(shooter, CombatAttackerResolver.resolve(host.level, splinter));
        // The DamageSource form carries both shots and must reach the same shooter as the entity
        // form.
        assertSame(shooter, CombatAttackerResolver.resolve(host.level, new DamageSource(null, splinter, arrow)));
    }

    @Test
    void anOwnerlessOrLoopingShotHasNoAttacker() {
        Launcher host = TestHost.get();
        Projectile loop = shot(host);
        loop.m_5602_(loop);
        // The test only finishes if resolve notices the self-link instead of following it without
        // end.
        assertNull(CombatAttackerResolver.resolve(host.level, loop));
        assertNull(CombatAttackerResolver.resolve(host.level, shot(host)));
        assertNull(CombatAttackerResolver.resolve(host.level, (DamageSource) null));
    }
}
