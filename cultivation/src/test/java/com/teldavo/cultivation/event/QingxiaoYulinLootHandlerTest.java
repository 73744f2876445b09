/*
 * Checks the treasure drop rule for the Qingxiao Yulin and the Jinyu Xuanhuang phoenix. Each check
 * posts LivingDropsEvent on the Forge bus and looks for the item in the list the handlers fill.
 * For each beast, assertTreasureRule first searches for an id whose seeded rollDrops result
 * contains the treasure. It then spawns that beast to see the treasure drop once, not a second
 * time, not from a young copy with the same id, and never from forty Golden Core beasts.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** The Yulin's heart jade and the phoenix's flame crystal fall only from a grown beast of Nascent Soul or above, once. */
class QingxiaoYulinLootHandlerTest {
    /**
     * Each call builds a fresh empty drop list and a source with the host player as attacker, so
     * only what the handlers add for this one posting is inspected.
     */
    private static boolean drops(Launcher host, AgeableMob victim, Item item) {
        List<ItemEntity> drops = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(victim, new DamageSource(null, host.player), drops));
        return drops.stream().anyMatch(d -> d.m_32055_().m_150930_(item));
    }

    private static <T extends AgeableMob> void assertTreasureRule(Launcher host, BiFunction<Realm, Long, T> spawn,
            long nonce, Function<Realm, Function<RandomSource, List<ItemStack>>> roll, Item treasure) {
        Realm high = Realm.VOID_REFINING;
        // Ids are tried from 1 upward, each with a seed of id XOR the level's game time XOR the
        // handler's nonce, until the roll contains the treasure. The loop has no upper bound, so
        // it ends only when some id rolls the item.
        long id = 1;
        while (roll.apply(high).apply(RandomSource.m_216335_(id ^ host.level.m_46467_() ^ nonce))
                .stream().noneMatch(s -> s.m_150930_(treasure))) {
            id++;
        }
        // The spawn function gives the beast UUID (0, id), tying it to the seed that the search
        // just found.
        T lucky = spawn.apply(high, id);
        assertTrue(drops(host, lucky, treasure), treasure + " from the lucky grown beast");
        // A second posting for the same beast finds no treasure: it falls only once per beast.
        assertFalse(drops(host, lucky, treasure), "once");
        // The young beast reuses the lucky id, so its seed alone would roll the treasure; the miss
        // must come from its age.
        T young = spawn.apply(high, id);
        young.m_6863_(true);
        assertFalse(drops(host, young, treasure), "a young beast leaves nothing");
        // Forty Golden Core ids are tried with no roll search, so none of them may drop the
        // treasure, whatever their seed would give.
        for (long other = 1; other <= 40; other++) {
            assertFalse(drops(host, spawn.apply(Realm.GOLDEN_CORE, other), treasure), "below Nascent Soul: none");
        }
    }

    @Test
    void theRealmTreasuresFallOnlyFromGrownBeastsOfNascentSoulUp() {
        Launcher host = TestHost.get();
        assertTreasureRule(host, (realm, id) -> {
            // Each beast gets its own column of coordinates, a UUID from the id, and a realm set
            // in the beast capability. That realm is then synced so getRealm reports it, as the
            // assert checks.
            QingxiaoYulinEntity yulin = ModEntities.QINGXIAO_YULIN.get().m_20615_(host.level);
            yulin.m_6034_(21_600.5, 70, 100.5);
            yulin.m_20084_(new UUID(0L, id));
            BeastCapability.get(yulin).orElseThrow().setRealm(realm);
            yulin.syncCultivationForGameTest();
            assertEquals(realm, yulin.getRealm());
            return yulin;
        }, QingxiaoYulinLootHandler.SEED_NONCE,
                realm -> r -> QingxiaoYulinLootHandler.rollDrops(false, realm, r), ModItems.YULIN_HEART_JADE.get());
        assertTreasureRule(host, (realm, id) -> {
            JinyuXuanhuangEntity phoenix = ModEntities.JINYU_XUANHUANG.get().m_20615_(host.level);
            phoenix.m_6034_(21_610.5, 70, 100.5);
            phoenix.m_20084_(new UUID(0L, id));
            BeastCapability.get(phoenix).orElseThrow().setRealm(realm);
            phoenix.syncCultivationForGameTest();
            assertEquals(realm, phoenix.getRealm());
            return phoenix;
        }, JinyuXuanhuangLootHandler.SEED_NONCE,
                realm -> r -> JinyuXuanhuangLootHandler.rollDrops(false, realm, r), ModItems.PHOENIX_FLAME_CRYSTAL.get());
    }
}
