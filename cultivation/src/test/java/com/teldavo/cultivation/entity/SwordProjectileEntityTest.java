/*
 * Spawns a flying sword aimed 6 blocks along +z with a zombie 4 blocks along its path and checks
 * that the zombie loses exactly 20 health within five ticks.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A flying sword that no caster scaled strikes the first foe in its way for 20. */
class SwordProjectileEntityTest {
    @Test
    void anUnscaledSwordStrikesForTwenty() {
        Launcher host = TestHost.get();
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        Vec3 from = new Vec3(136_300.5D, 81.0D, 100.5D);
        // The sword runs from `from` to a point 6 blocks further along +z; both boolean flags are
        // passed as false.
        SwordProjectileEntity sword = new SwordProjectileEntity(host.level, host.player, from, from.m_82520_(0.0D, 0.0D, 6.0D), false, false);
        try {
            foe.m_21557_(true);
            // The foe stands 4 blocks along the sword's line with its feet at y 80, one block
            // under the sword's height of 81, so the sword passes through its body.
            foe.m_7678_(from.f_82479_, 80.0D, from.f_82481_ + 4.0D, 0.0F, 0.0F);
            // Max health and health are both raised to 40, so a 20-point hit leaves 20 and the
            // loss can be measured without the foe dying.
            foe.m_21051_(Attributes.f_22276_).m_22100_(40.0D);
            foe.m_21153_(40.0F);
            host.level.m_7967_(foe);
            // Health is read after the foe joins the level, just before the sword is added.
            float health = foe.m_21223_();
            host.level.m_7967_(sword);
            host.tick(5);
            // A tolerance of 0.001 absorbs float rounding in the subtraction.
            assertEquals(health - 20.0F, foe.m_21223_(), 0.001F);
        } finally {
            sword.m_146870_();
            foe.m_146870_();
            host.tick(1);
        }
    }
}
