package com.teldavo.cultivation.worldgen.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * A placed Dan Palace floating sect (world seed 0, chunk 600 600: an original site) is registered, its members take
 * their cushions, its template's armour stands stand, and the mechanism repair finds the hoppers and puts back a
 * missing banner.
 */
class FloatingSectPopulationTest {
    @Test
    void aPlacedDanPalaceSectGetsItsMembersStandsAndMechanism() {
        Launcher host = TestHost.get();
        assertEquals(1, host.command("place structure teldavo_cultivation:floating_sect 9600 64 9600"));
        host.run("tick 400");
        SectSavedData.SectRecord record = SectSavedData.get(host.level).floatingSects(host.level).stream()
                .filter(r -> r.center.m_123331_(new BlockPos(9600, 200, 9600)) < 300 * 300).findFirst().orElseThrow();
        CompoundTag site = record.floatingIsland;
        AABB around = new AABB(record.center).m_82400_(200);
        try {
            assertTrue(SkySectPlan.original(site));
            // The 21 seats of the island's roster: every member sits on its cushion.
            for (int i = 0; i < 21; i++) assertTrue(site.m_128471_("Member" + i), "member " + i);
            BlockPos cushion = FloatingSectLayout.world(site, FloatingSectLayout.CUSHIONS.get(0));
            assertTrue(host.level.m_8055_(cushion).m_60713_(ModBlocks.CUSHION.get()));
            assertTrue(host.level.m_45976_(WanderingCultivatorEntity.class, around).size() >= 21);
            // Each takes its role's floating cultivation profile: a cultivator, never a mortal.
            assertTrue(host.level.m_45976_(WanderingCultivatorEntity.class, around).stream()
                    .noneMatch(n -> n.getRealm() == com.teldavo.cultivation.cultivation.realm.Realm.MORTAL));
            // The template's two stands, each where the template keeps it.
            assertTrue(site.m_128471_("StandsComplete"));
            List<ArmorStand> stands = host.level.m_45976_(ArmorStand.class, around);
            assertEquals(2, stands.size());
            Vec3 first = FloatingSectLayout.world(site, new Vec3(43.5, 46.0, 47.5));
            assertTrue(stands.stream().anyMatch(s -> s.m_20182_().m_82557_(first) < 1.0E-6), "a stand at " + first);
            // The mechanism stands untouched: both hoppers empty, so the repair grants its three logs; no banner missing.
            FloatingSectMechanismRepair.Result check = FloatingSectMechanismRepair.repair(host.level, site, false);
            assertTrue(check.ready(), check.reason());
            assertEquals(3, check.logs());
            assertEquals(0, check.banners());
            BlockPos banner = FloatingSectLayout.world(site, new BlockPos(35, 50, 30));
            var state = host.level.m_8055_(banner);
            host.level.m_7731_(banner, Blocks.f_50016_.m_49966_(), 2);
            assertEquals(1, FloatingSectMechanismRepair.repair(host.level, site, true).banners());
            assertEquals(state, host.level.m_8055_(banner));
        } finally {
            host.level.m_45976_(Entity.class, around).forEach(Entity::m_146870_);
            SectSavedData.get(host.level).removeGeneratedSectRecordForGameTest(record.id);
        }
    }
}
