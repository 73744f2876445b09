/*
 * Builds four cultivator NPCs and enlists three of them as raider units in DemonSiegeData,
 * stamping each through DemonSiegeAlliance. isFriendly must hold for two units of one leader and
 * battle, and also for a unit of another leader and battle, but not for an unenlisted NPC or null.
 * Attack events posted on the Forge bus are cancelled for an ally's blow but not for an
 * outsider's. Replacing the foreign unit's entry with a new battle id makes its stamp stale, and
 * clear takes one member out of the alliance. The finally block removes entries by the NPCs'
 * UUIDs, the value passed first to each Unit.
 */
package com.teldavo.cultivation.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import org.junit.jupiter.api.Test;

/** Siege armies do not fight each other: stamped members of live units are friends, anyone else is not. */
class DemonSiegeAllianceTest {
    /**
     * Builds an NPC with a new entity type and sets its position along x, without adding it to the
     * level; the checks below need only the entity objects.
     */
    private static WanderingCultivatorEntity npc(Launcher host, double x) {
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        npc.m_6034_(x, 70.0, 350.5);
        return npc;
    }

    /**
     * Every unit gets role RAIDER, the overworld dimension and the same position; only the leader
     * and battle ids vary between callers.
     */
    private static DemonSiegeData.Unit enlist(DemonSiegeData data, WanderingCultivatorEntity npc, UUID leader, UUID battle) {
        DemonSiegeData.Unit unit = new DemonSiegeData.Unit(npc.m_20148_(), leader, battle, DemonSiegeData.Role.RAIDER,
                "minecraft:overworld", new BlockPos(7100, 70, 350));
        // The entry is stored under the unit's id before the stamp, so both are in place before
        // any isFriendly check.
        data.units.put(unit.id, unit);
        DemonSiegeAlliance.stamp(npc, unit);
        return unit;
    }

    @Test
    void stampedMembersOfLiveUnitsAreFriendsAndStaleOrForeignOnesAreNot() {
        Launcher host = TestHost.get();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        WanderingCultivatorEntity a = npc(host, 7100.5);
        WanderingCultivatorEntity b = npc(host, 7102.5);
        WanderingCultivatorEntity other = npc(host, 7104.5);
        WanderingCultivatorEntity outsider = npc(host, 7106.5);
        UUID leader = UUID.randomUUID();
        UUID battle = UUID.randomUUID();
        try {
            enlist(data, a, leader, battle);
            enlist(data, b, leader, battle);
            // A second army, with new random leader and battle ids that match neither a's nor b's.
            DemonSiegeData.Unit foreign = enlist(data, other, UUID.randomUUID(), UUID.randomUUID());
            assertTrue(DemonSiegeAlliance.isFriendly(a, b));
            assertTrue(DemonSiegeAlliance.isFriendly(a, other), "concurrent armies are allies");
            assertFalse(DemonSiegeAlliance.isFriendly(a, outsider));
            assertFalse(DemonSiegeAlliance.isFriendly(a, null));
            // In a fight, an ally's blow is refused and an outsider's lands.
            LivingAttackEvent friendly = new LivingAttackEvent(b, host.level.m_269111_().m_269333_(a), 4.0F);
            MinecraftForge.EVENT_BUS.post(friendly);
            assertTrue(friendly.isCanceled());
            LivingAttackEvent hostile = new LivingAttackEvent(b, host.level.m_269111_().m_269333_(outsider), 4.0F);
            MinecraftForge.EVENT_BUS.post(hostile);
            assertFalse(hostile.isCanceled());
            // A stamp from an earlier battle no longer counts.
            data.units.put(foreign.id, new DemonSiegeData.Unit(foreign.id, foreign.leaderId, UUID.randomUUID(),
                    foreign.role, foreign.dimension, foreign.position));
            // After the entry under foreign's id is replaced with a different battle id, other's
            // stamp no longer resolves to a unit.
            assertNull(DemonSiegeAlliance.ownerUnit(other));
            assertFalse(DemonSiegeAlliance.isFriendly(a, other));
            // Only b's entity is cleared; its unit entry stays in data.units, yet isFriendly with
            // a turns false.
            DemonSiegeAlliance.clear(b);
            assertFalse(DemonSiegeAlliance.isFriendly(a, b), "a cleared member is no longer a friend");
        } finally {
            // Runs even after a failed assertion, so no unit of these NPCs stays in the siege data
            // for later tests.
            data.units.remove(a.m_20148_());
            data.units.remove(b.m_20148_());
            data.units.remove(other.m_20148_());
        }
    }
}
