/*
 * Checks the boss book handler: a boss whose two seeded rolls both miss still yields exactly one
 * of its two spell books. A second drops event for the same boss yields none, and twelve further
 * bosses each yield one or two. Drops come from posting a LivingDropsEvent directly, so no boss is
 * ever killed.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** The Xuanting boss always leaves at least one of its two books, even when both rolls miss, and only once. */
class XuantingBossLootHandlerTest {
    /**
     * Posts one drops event for the boss, with a damage source that names the host player, and
     * counts the drops whose stack matches either of the boss's two spell books.
     */
    private static long books(Launcher host, XuantingSuanniEntity boss) {
        List<Item> own = List.of(ModItems.spellBookItem(Spell.XUANYU_THUNDER_CALL), ModItems.spellBookItem(Spell.XUANYU_JADE_ARMOR));
        List<ItemEntity> drops = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(boss, new DamageSource(null, host.player), drops));
        return drops.stream().filter(d -> own.stream().anyMatch(b -> d.m_32055_().m_150930_(b))).count();
    }

    private static XuantingSuanniEntity boss(Launcher host, long id) {
        XuantingSuanniEntity boss = ModEntities.XUANTING_SUANNI.get().m_20615_(host.level);
        boss.m_6034_(21_500.5, 70, 100.5);
        // The UUID has high half 0 and low half id, which ties the boss to the id that the search
        // in the test checked.
        boss.m_20084_(new UUID(0L, id));
        return boss;
    }

    @Test
    void everyBossLeavesABookOnceEvenWhenBothRollsMiss() {
        Launcher host = TestHost.get();
        long missBoth = 1;
        // Tries ids from 1 upward until a RandomSource seeded with the id XOR the level's m_46467_
        // value draws two values that are both at or above BOOK_CHANCE; because && stops early,
        // the second value is drawn only when the first already missed.
        while (true) {
            RandomSource r = RandomSource.m_216335_(missBoth ^ host.level.m_46467_());
            if (r.m_188501_() >= XuantingBossLootHandler.BOOK_CHANCE && r.m_188501_() >= XuantingBossLootHandler.BOOK_CHANCE) {
                break;
            }
            missBoth++;
        }
        XuantingSuanniEntity unlucky = boss(host, missBoth);
        assertEquals(1, books(host, unlucky), "both rolls missed: one book is given anyway");
        assertEquals(0, books(host, unlucky), "the books are settled once");
        // Bosses with ids 1001 to 1012 roll normally, and each must give at least one book and
        // never more than its two.
        for (long id = 1; id <= 12; id++) {
            long count = books(host, boss(host, 1000 + id));
            assertTrue(count >= 1 && count <= 2, "boss " + id + " left " + count);
        }
    }
}
