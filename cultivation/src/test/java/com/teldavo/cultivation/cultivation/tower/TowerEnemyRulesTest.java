/*
 * Tests the rules for tower echoes. The first test creates a floor-3 boss at index 0 and a minion
 * at index 1 for the host player, and checks their entity types and marks. It posts a drops event
 * for the minion and expects the event cancelled and the list emptied. It then expects the level
 * to refuse to add the minion. The second test maps floors to realms: a regular enemy on floor f
 * gets Realm.values()[f], a boss gets the realm one above, and floors outside 1..9 throw.
 */
package com.teldavo.cultivation.cultivation.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** Tower echoes: a boss and its minions by floor, which leave no loot and cannot join the world outside their fight. */
class TowerEnemyRulesTest {
    @Test
    void floorEnemiesAreMarkedEchoesThatDropNothingAndCannotJoinWithoutAFight() {
        Launcher host = TestHost.get();
        UUID owner = host.player.m_20148_();
        Vec3 point = new Vec3(10_200, 80, 200);
        // The sixth argument is the index read back under "Index": 0 for this boss, 1 for the
        // minion on the next line.
        Mob boss = TowerEnemyRules.create(host.level, owner, UUID.randomUUID(), UUID.randomUUID(), 3, 0, SubStage.EARLY, point);
        Mob minion = TowerEnemyRules.create(host.level, owner, UUID.randomUUID(), UUID.randomUUID(), 3, 1, SubStage.EARLY, point);
        try {
            assertTrue(boss instanceof XuantingSuanniEntity);
            assertTrue(minion instanceof ShuangyaXuelangEntity);
            assertTrue(TowerEnemyRules.marked(boss) && TowerEnemyRules.marked(minion));
            assertEquals(0, TowerEnemyRules.binding(boss).m_128451_("Index"));

            List<ItemEntity> drops = new ArrayList<>();
            drops.add(new ItemEntity(host.level, 10_200, 80, 200, new ItemStack(Items.f_42415_)));
            LivingDropsEvent dropsEvent = new LivingDropsEvent(minion, new DamageSource(null, host.player), drops);
            // Forge's post returns true when the event was cancelled. So the test checks that the
            // echo's drops event is cancelled, as well as that the list is cleared.
            assertTrue(MinecraftForge.EVENT_BUS.post(dropsEvent));
            assertTrue(drops.isEmpty());

            assertFalse(host.level.m_7967_(minion), "an echo with no live fight is refused");
            assertFalse(host.level.entities().contains(minion));
        } finally {
            // Both mobs are cleaned up in finally even when an assertion fails first.
            boss.m_146870_();
            minion.m_146870_();
        }
    }

    @Test
    void floorsOneToNineSetTheRealmAndTheBossStandsOneAbove() {
        assertEquals(Realm.values()[1], TowerEnemyRules.realm(1, false));
        // Floor 3 as a boss gives 3 + 1 = index 4. Floor 9 as a boss gives index 10, the highest
        // this table reaches.
        assertEquals(Realm.values()[4], TowerEnemyRules.realm(3, true));
        assertEquals(Realm.values()[10], TowerEnemyRules.realm(9, true));
        assertThrows(IllegalArgumentException.class, () -> TowerEnemyRules.realm(0, false));
        assertThrows(IllegalArgumentException.class, () -> TowerEnemyRules.realm(10, true));
    }
}
