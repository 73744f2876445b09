/*
 * Drives the sect-life minute through real game ticks and checks its outcomes in the saved sect
 * data: a lifespan death with its corpse, relics and succession; a paid breakthrough; and the
 * destruction of an empty sect. Each test uses its own seed and centre, so its sect stays apart
 * from the others on the shared host. Where a test sets the interacted flag, it clears that flag
 * again in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData.SectEventType;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/** The sect's life each game minute: a loaded member at its lifespan plays its death before the sect settles it; a Qi Refining peak pays its foundation (an elder from the warehouse too) and meets its tribulation; a sect without NPC members dies. */
class SectLifeTickHandlerTest {
    /**
     * Spawns a wandering cultivator at the block's centre, gives it the sect membership on the
     * entity and adds it to the level, then registers it in the saved data and fails the test if
     * that registration is refused.
     */
    private static WanderingCultivatorEntity member(ServerLevel level, SectSavedData data, SectSavedData.SectRecord sect, SectRole role, BlockPos pos) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        npc.assignSectMembership(sect.id, sect.name, role, pos, null, null, null, false);
        npc.m_21557_(true);
        level.m_7967_(npc);
        assertTrue(data.registerNpcMember(npc, sect.id, role, pos, null, null, null));
        return npc;
    }

    /** Ticks the game through the next sect-life minute (the tick that starts at a whole minute). */
    private static void nextSectMinute(Launcher host) {
        // Runs to one tick past the next multiple of 1200. At time 2500 the remainder is 100, so
        // it runs 1101 ticks to 3601. At exactly 2400 it runs 1201 ticks, so the minute it reaches
        // is always a later one.
        host.tick((int) (1200L - host.level.m_46467_() % 1200L) + 1);
    }

    @Test
    void aLoadedElderAtItsLifespanDiesAfterItsPerformanceAndItsMentoredDiscipleTakesTheSeat() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(86_100, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 860_001L, center, false, 32);
        String sect = record.id;
        try {
            data.setSectInteractedForGameTest(sect, true);
            WanderingCultivatorEntity elder = member(level, data, record, SectRole.ELDER, center.m_7918_(1, 0, 1));
            WanderingCultivatorEntity disciple = member(level, data, record, SectRole.DIRECT_DISCIPLE, center.m_7918_(2, 0, 1));
            // These 4 stones are the relics that later show up as warehouse + 4.
            elder.m_35311_().m_19173_(new ItemStack(ModItems.MID_SPIRIT_STONE.get(), 4));
            // Life and lifespan are set so that the next sect minute finds the elder at the end of
            // its lifespan.
            data.setMemberLifeForGameTest(sect, elder.m_20148_(), 5.0D, 0.1D);
            data.setMemberLifespanForGameTest(sect, elder.m_20148_(), 5);
            int warehouse = data.warehouseItemCountForGameTest(sect);

            // After the first minute the death is only being played out: the elder is still on the
            // roster, no death event exists yet, and the disciple keeps its old role.
            nextSectMinute(host);
            assertTrue(elder.isTerminalSectPerformanceActive() && !elder.m_213877_() && data.hasMemberForGameTest(sect, elder.m_20148_()),
                    "the elder plays its death, still on the roster");
            assertEquals(0, data.eventCountForGameTest(sect, SectEventType.LIFESPAN_DEATH));
            assertEquals(SectRole.DIRECT_DISCIPLE.id(), data.memberRoleIdForGameTest(sect, disciple.m_20148_()));

            // Running the full performance length lets the death settle: the entity is removed,
            // the record goes, relics and corpse appear, and the disciple takes the seat.
            host.tick(WanderingCultivatorEntity.TERMINAL_SECT_PERFORMANCE_TICKS);
            assertTrue(elder.m_213877_());
            assertFalse(data.hasMemberForGameTest(sect, elder.m_20148_()));
            assertEquals(1, data.eventCountForGameTest(sect, SectEventType.LIFESPAN_DEATH));
            assertEquals(warehouse + 4, data.warehouseItemCountForGameTest(sect), "its relics go to the warehouse");
            assertEquals(1, level.m_6443_(CorpseEntity.class, new AABB(center).m_82400_(8.0D),
                    corpse -> elder.m_20148_().equals(corpse.getOwnerUuid())).size(), "it leaves one corpse");
            assertEquals(SectRole.ELDER.id(), data.memberRoleIdForGameTest(sect, disciple.m_20148_()), "its disciple inherits the seat");
            assertEquals(1, data.eventCountForGameTest(sect, SectEventType.SUCCESSION));
            // The sect screen files them under its death and succession filters.
            ListTag events = data.snapshot(host.player, disciple).m_128437_("events", 10);
            java.util.Map<String, String> categories = new java.util.HashMap<>();
            // Map entries are keyed by event type, so a repeated type keeps only the category of
            // its last row.
            for (int i = 0; i < events.size(); i++) categories.put(events.m_128728_(i).m_128461_("type"), events.m_128728_(i).m_128461_("category"));
            assertEquals("death", categories.get("lifespan_death"));
            assertEquals("succession", categories.get("succession"));
        } finally {
            data.setSectInteractedForGameTest(sect, false);
        }
    }

    @Test
    void aQiRefiningPeakElderPaysItsFoundationFromTheWarehouseAndMeetsItsTribulation() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        BlockPos center = new BlockPos(86_300, 64, 100);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 860_002L, center, false, 32);
        String sect = record.id;
        try {
            data.setSectInteractedForGameTest(sect, true);
            WanderingCultivatorEntity npc = member(level, data, record, SectRole.ELDER, center.m_7918_(1, 0, 1));
            // The elder is placed at the Qi Refining peak. It holds pills and a fruit itself, and
            // the foundation secret sits only in the warehouse, so the breakthrough has to draw on
            // the warehouse.
            data.setMemberCultivationForGameTest(sect, npc.m_20148_(), Realm.QI_REFINING, SubStage.PEAK);
            data.setMemberLifeForGameTest(sect, npc.m_20148_(), 10.0D, 0.99D);
            data.addMemberPersonalStackForGameTest(sect, npc.m_20148_(), new ItemStack(ModItems.ZHUJI_DAN.get(), 9));
            data.addMemberPersonalStackForGameTest(sect, npc.m_20148_(), new ItemStack(ModItems.DAO_FOUNDATION_FRUIT.get()));
            data.addWarehouseStackForGameTest(sect, new ItemStack(ModItems.FOUNDATION_SECRET.get()));

            nextSectMinute(host);
            assertEquals(Realm.FOUNDATION_BUILDING.id(), data.memberRealmIdForGameTest(sect, npc.m_20148_()));
            assertEquals(1, data.eventCountForGameTest(sect, SectEventType.TRIBULATION_START));
            assertEquals(1, data.eventCountForGameTest(sect, SectEventType.TRIBULATION_SUCCESS));
            assertEquals(1, data.eventCountForGameTest(sect, SectEventType.WAREHOUSE_EXPENSE), "the withdrawal is booked once");
            // The only foundation secret has been taken out, which agrees with the single expense
            // entry.
            assertEquals(0, data.warehouseItemCountForGameTest(sect, ModItems.FOUNDATION_SECRET.get()));
        } finally {
            data.setSectInteractedForGameTest(sect, false);
        }
    }

    @Test
    void aSectLeftWithoutNpcMembersPastItsFirstDayIsDestroyedAndTakesNoLateSpawnClaims() {
        Launcher host = TestHost.get();
        ServerLevel level = host.level;
        SectSavedData data = SectSavedData.get(level);
        SectSavedData.SectRecord record = data.getOrCreateGeneratedSect(level, 860_004L, new BlockPos(86_900, 64, 100), false, 32);
        String sect = record.id;
        // Before destruction, the sect still accepts a spawn claim.
        assertTrue(data.claimSpawn(sect, "first_chunk_member"));
        // Creation time is set 24,001 ticks back, one tick past a full game day of 24,000, so the
        // sect counts as past its first day. No NPC member is ever registered.
        data.setSectCreatedGameTimeForGameTest(sect, level.m_46467_() - 24_001L);

        nextSectMinute(host);
        assertTrue(data.isSectDestroyed(sect));
        assertFalse(data.claimSpawn(sect, "late_chunk_member"), "a destroyed sect takes no new worldgen members");
    }
}
