/*
 * Creates an isolated generated sect at x 154,500 and spawns its master through the feature's
 * spawner. Each armour slot must hold set armour from the sect's own uniform set. The finally
 * block drops the member from the saved data and removes the entity.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import org.junit.jupiter.api.Test;

/** A member the generated-sect spawner brings forth wears its sect's uniform in every armour slot. */
class SectSettlementUniformTest {
    @Test
    void aSpawnedSectMemberWearsItsSectsUniform() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(154_500, 70, 300);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 154_077L, center, false, 32);
        WanderingCultivatorEntity master = SectSettlementFeature.spawnGeneratedSectNpc(host.level, 154_078L, sect, sects,
                SectRole.MASTER, center);
        // The null check comes before the try, so a failed spawn leaves no member or entity to
        // remove.
        assertNotNull(master);
        try {
            for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
                assertTrue(master.m_6844_(slot).m_41720_() instanceof SetArmorItem, slot + " holds set armour");
                // assertSame demands the very set object, so an equal copy of the sect's uniform
                // set would fail.
                assertSame(sect.npcUniformArmorSet(), ((SetArmorItem) master.m_6844_(slot).m_41720_()).setPiece().set(), slot.toString());
            }
        } finally {
            sects.removeMember(master.m_20148_());
            master.m_146870_();
        }
    }
}
