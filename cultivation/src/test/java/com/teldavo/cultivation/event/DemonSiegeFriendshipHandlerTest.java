/*
 * Places three wandering cultivators side by side, enrolls two of them as raiders of separate
 * siege armies, and checks that targeting and the offensive-effect check spare a fighter of
 * another army while still allowing the unenrolled outsider. Enrollment takes two steps: a unit
 * record in the siege data keyed by the entity's id, and a stamp on the entity itself. The finally
 * block undoes both steps and discards every entity, so later tests see no leftover allies.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Two demon armies in the field are allies: neither takes the other's fighter as a target or aims an offensive art at it. */
class DemonSiegeFriendshipHandlerTest {

    @Test
    void aFighterOfAnotherArmyIsNeitherTargetedNorAimedAtButAnOutsiderIs() {
        Launcher host = TestHost.get();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        WanderingCultivatorEntity first = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity second = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        WanderingCultivatorEntity outsider = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            double x = 94800.5;
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {first, second, outsider}) {
                // x grows by two before each use, so the three stand at 94802.5, 94804.5 and
                // 94806.5, close together without overlapping.
                npc.m_6034_(x += 2.0, 70.0, 400.5);
                npc.m_20242_(true);
                host.level.m_7967_(npc);
            }
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {first, second}) {
                // Each unit gets two fresh random UUIDs besides the entity id, so the pair shares
                // nothing but being siege raiders; the test thereby shows that separate armies
                // count as allies.
                DemonSiegeData.Unit unit = new DemonSiegeData.Unit(npc.m_20148_(), UUID.randomUUID(), UUID.randomUUID(),
                        DemonSiegeData.Role.RAIDER, "minecraft:overworld", new BlockPos(94800, 70, 400));
                data.units.put(unit.id, unit);
                DemonSiegeAlliance.stamp(npc, unit);
            }
            // The attempt to target the allied fighter is refused, so the target stays null
            // instead of becoming the second cultivator.
            first.m_6710_(second);
            assertNull(first.m_5448_(), "an allied army's fighter is never a target");
            assertFalse(SectCombatHandler.canApplyOffensiveEffect(first, second), "nor aimed at");
            // The outsider has no unit record or stamp, so the same calls succeed, showing that
            // the refusal above applies only to siege fighters.
            first.m_6710_(outsider);
            assertSame(outsider, first.m_5448_());
            assertTrue(SectCombatHandler.canApplyOffensiveEffect(first, outsider));
        } finally {
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {first, second, outsider}) {
                data.units.remove(npc.m_20148_());
                DemonSiegeAlliance.clear(npc);
                npc.m_146870_();
            }
        }
    }
}
