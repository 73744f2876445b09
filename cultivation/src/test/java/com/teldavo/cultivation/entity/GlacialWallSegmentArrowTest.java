/*
 * Two checks that a Glacial Wall segment standing between a shooter and the segment's owner takes
 * what is fired at the owner: an ordinary arrow, and a fast Heaven Piercing Cone. Each check
 * builds its own scene far out along x, spawns the owner, the shooter and the segment, fires, and
 * ticks the host. It then checks that the projectile is gone, the segment lost health and the
 * owner's health still equals its maximum. The finally block discards every entity the test made,
 * even when an assertion fails.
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

/** A shot arrow flies at the body behind a Glacial Wall segment, and the segment takes it. */
class GlacialWallSegmentArrowTest {
    @Test
    void theSegmentStopsTheArrowBeforeTheBodyBehindIt() {
        Launcher host = TestHost.get();
        Zombie owner = EntityType.f_20501_.m_20615_(host.level);
        Zombie shooter = EntityType.f_20501_.m_20615_(host.level);
        GlacialWallSegmentEntity segment = ModEntities.GLACIAL_WALL_SEGMENT.get().m_20615_(host.level);
        Arrow arrow = new Arrow(host.level, shooter);
        try {
            // Along x the scene reads shooter 92401.5, arrow start 92403.5, segment block 92408,
            // owner 92415.5, so the arrow meets the segment about 4.5 blocks after launch, well
            // before the owner 12 blocks out.
            owner.m_7678_(92_415.5, 70, 120.5, 0.0F, 0.0F);
            owner.m_21557_(true);
            shooter.m_7678_(92_401.5, 70, 120.5, 0.0F, 0.0F);
            shooter.m_21557_(true);
            host.level.m_7967_(owner);
            host.level.m_7967_(shooter);
            // The segment is bound to the owner and faces +x; its health is later compared against
            // MAX_HEALTH, so it must start full.
            segment.configure(owner, UUID.randomUUID(), host.level.m_46467_(), new BlockPos(92_408, 70, 120), new Vec3(1.0, 0.0, 0.0), 0, 7);
            // The spawn result is asserted so a refused segment fails here, rather than letting
            // the arrow pass for an unrelated reason.
            assertTrue(host.level.m_7967_(segment));

            arrow.m_6034_(92_403.5, 71.2, 120.5);
            arrow.m_36781_(10.0D);
            arrow.m_6686_(1.0, 0.0, 0.0, 3.0F, 0.0F);
            host.level.m_7967_(arrow);
            // Ten ticks is the whole window in which the arrow must reach the segment and be used
            // up on it.
            host.tick(10);
            assertTrue(arrow.m_213877_(), "the arrow is used up on the segment");
            assertTrue(segment.health() < GlacialWallSegmentEntity.MAX_HEALTH, "the segment took the hit");
            // Health equal to max health means no damage reached the owner behind the wall.
            assertEquals(owner.m_21233_(), owner.m_21223_(), "the body behind the wall is untouched");
        } finally {
            arrow.m_146870_();
            segment.m_146870_();
            owner.m_146870_();
            shooter.m_146870_();
        }
    }

    @Test
    void theSegmentTakesAFastHeavenPiercingConeAtItsOwnDamage() {
        Launcher host = TestHost.get();
        Zombie owner = EntityType.f_20501_.m_20615_(host.level);
        Zombie shooter = EntityType.f_20501_.m_20615_(host.level);
        GlacialWallSegmentEntity segment = ModEntities.GLACIAL_WALL_SEGMENT.get().m_20615_(host.level);
        HeavenPiercingConeEntity cone = new HeavenPiercingConeEntity(host.level, shooter);
        try {
            // Here the cone starts at 270002.5, the segment stands at block 270008 and the owner
            // at 270013.5, and the cone's step is 36 along +x, so one step carries it past both;
            // the segment must still catch it.
            owner.m_7678_(270_013.5, 70, 20.5, 0.0F, 0.0F);
            owner.m_21557_(true);
            shooter.m_7678_(270_002.5, 70, 20.5, 0.0F, 0.0F);
            shooter.m_21557_(true);
            host.level.m_7967_(owner);
            host.level.m_7967_(shooter);
            segment.configure(owner, UUID.randomUUID(), host.level.m_46467_(), new BlockPos(270_008, 70, 20), new Vec3(1.0, 0.0, 0.0), 0, 7);
            assertTrue(host.level.m_7967_(segment));

            // The first argument, 12.0F, is the amount the assertion below expects the segment to
            // lose.
            cone.configure(12.0F, 36.0, 4, 120, false);
            cone.m_6034_(270_002.5, 71.5, 20.5);
            cone.m_20256_(new Vec3(36.0, 0.0, 0.0));
            host.level.m_7967_(cone);
            host.tick(3);
            assertTrue(cone.m_213877_(), "the cone ends at the segment");
            // The segment loses exactly the cone's 12, within 1.0E-4, rather than some other
            // damage of its own.
            assertEquals(GlacialWallSegmentEntity.MAX_HEALTH - 12.0F, segment.health(), 1.0E-4F);
            assertEquals(owner.m_21233_(), owner.m_21223_(), "the body behind the wall is untouched");
        } finally {
            cone.m_146870_();
            segment.m_146870_();
            owner.m_146870_();
            shooter.m_146870_();
        }
    }
}
