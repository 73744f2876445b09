/*
 * Gives a sword aura and a heaven piercing cone each its own TalismanCarriedEvolutions built from
 * the same bundle, spawns both and ticks six times. Within 40 blocks of START there must then be
 * three live entities of each class, each owned by the player. Cleanup discards every entity of
 * either class in that box and ticks once.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import host.Launcher;
import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A carried Split evolution fans a flying sword mark or heaven drill out into three of its kind. */
class TalismanCarriedEvolutionsTest {
    /**
     * START sits far from the other tests' positions, so the counts in the 40-block box only see
     * this test's entities.
     */
    private static final Vec3 START = new Vec3(136_100.5D, 80.0D, 100.5D);

    @Test
    void aSplitFansTheSwordMarkAndTheHeavenDrillIntoThree() {
        Launcher host = TestHost.get();
        SwordAuraEntity aura = new SwordAuraEntity(host.level, host.player, START, new Vec3(0.0D, 0.0D, 1.0D), QiElement.METAL);
        HeavenPiercingConeEntity cone = new HeavenPiercingConeEntity(host.level, host.player);
        AABB around = new AABB(START, START).m_82400_(40.0D);
        try {
            for (Entity carrier : List.of(aura, cone)) {
                // Each carrier receives its own wrapper built from the same nine-value bundle, so
                // the two carriers never share one instance.
                TalismanCarriedEvolutions split = TalismanCarriedEvolutions.of(
                        new TalismanEvolutionBundle(1, 1, 1, 0, false, 0, 0, 1, 0));
                if (carrier instanceof SwordAuraEntity a) a.attachCarriedEvolutions(split);
                if (carrier instanceof HeavenPiercingConeEntity c) c.attachCarriedEvolutions(split);
            }
            // The cone starts 20 blocks from START along x and moves at 0.4 per tick along z, and
            // it stays inside the 40-block box.
            cone.m_6034_(START.f_82479_ + 20.0D, START.f_82480_, START.f_82481_);
            cone.m_20256_(new Vec3(0.0D, 0.0D, 0.4D));
            host.level.m_7967_(aura);
            host.level.m_7967_(cone);
            host.tick(6);
            // The counts include the original carrier, so three means two new entities were added
            // beside each one.
            List<SwordAuraEntity> auras = host.level.m_6443_(SwordAuraEntity.class, around, e -> !e.m_213877_());
            List<HeavenPiercingConeEntity> cones = host.level.m_6443_(HeavenPiercingConeEntity.class, around, e -> !e.m_213877_());
            assertEquals(3, auras.size(), "the sword mark fans into three");
            assertEquals(3, cones.size(), "the heaven drill fans into three");
            // Every child must carry the player's UUID as owner, the same as the carrier it came
            // from.
            for (SwordAuraEntity child : auras) assertEquals(host.player.m_20148_(), child.getOwnerUuid());
            for (HeavenPiercingConeEntity child : cones) assertEquals(host.player.m_20148_(), child.getOwnerUuid());
        } finally {
            // Cleanup works by class inside the box, so it also reaches children whose handles the
            // test never held.
            host.level.m_6443_(Entity.class, around, e -> e instanceof SwordAuraEntity || e instanceof HeavenPiercingConeEntity)
                    .forEach(Entity::m_146870_);
            host.tick(1);
        }
    }
}
