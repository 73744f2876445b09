/*
 * Checks the mirror case of the Glacial Wall: a body standing in front of a segment takes the
 * arrow, and the segment behind it keeps full health. The shooter, the foe, the segment and the
 * owner are laid out along +x, the arrow is fired and the host ticks ten times, and then the foe's
 * and the segment's health are compared with their maximums. The finally block discards all five
 * entities whether or not the checks pass.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A body standing before a Glacial Wall segment takes the arrow shot at it; the wall behind stays whole. */
class GlacialWallSegmentEntityTest {
    @Test
    void theBodyBeforeTheWallTakesTheArrow() {
        Launcher host = TestHost.get();
        Zombie owner = EntityType.f_20501_.m_20615_(host.level);
        Zombie shooter = EntityType.f_20501_.m_20615_(host.level);
        Zombie foe = EntityType.f_20501_.m_20615_(host.level);
        GlacialWallSegmentEntity segment = ModEntities.GLACIAL_WALL_SEGMENT.get().m_20615_(host.level);
        Arrow arrow = new Arrow(host.level, shooter);
        try {
            // Along x the scene reads shooter 136701.5, arrow start 136703.5, foe 136707.3,
            // segment block 136708, owner 136715.5, so the foe sits just before the segment and
            // the arrow meets it first.
            owner.m_7678_(136_715.5, 70, 120.5, 0.0F, 0.0F);
            shooter.m_7678_(136_701.5, 70, 120.5, 0.0F, 0.0F);
            foe.m_7678_(136_707.3, 70, 120.5, 0.0F, 0.0F);
            // All three zombies get the same call before spawning, so none of them behaves
            // differently from the others.
            for (Zombie zombie : new Zombie[] {owner, shooter, foe}) {
                zombie.m_21557_(true);
                host.level.m_7967_(zombie);
            }
            segment.configure(owner, UUID.randomUUID(), host.level.m_46467_(), new BlockPos(136_708, 70, 120), new Vec3(1.0, 0.0, 0.0), 0, 7);
            assertTrue(host.level.m_7967_(segment));

            arrow.m_6034_(136_703.5, 71.2, 120.5);
            arrow.m_36781_(10.0D);
            arrow.m_6686_(1.0, 0.0, 0.0, 3.0F, 0.0F);
            host.level.m_7967_(arrow);
            host.tick(10);
            assertTrue(foe.m_21223_() < foe.m_21233_(), "the body before the wall is struck");
            // The tolerance of 0.001 allows float rounding only; any arrow hit on the segment
            // would put its health below MAX_HEALTH.
            assertEquals(GlacialWallSegmentEntity.MAX_HEALTH, segment.health(), 0.001F, "the wall is untouched");
        } finally {
            arrow.m_146870_();
            segment.m_146870_();
            foe.m_146870_();
            owner.m_146870_();
            shooter.m_146870_();
        }
    }
}
