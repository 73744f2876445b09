/*
 * Checks the death loot of two beasts: an adult drops books from its own spell list once per
 * death, while a young beast or a world with mob loot off drops none. Drops are read by posting a
 * LivingDropsEvent with an empty list. The lucky helper picks an entity id whose seeded roll is
 * known to yield books, so an empty drop list comes from the rule under test and not from a bad
 * roll.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** The frost wolf and the Taibei river beast leave their spell books on death: adults only, once, with mob loot on. */
class ShuangyaXuelangLootHandlerTest {
    /**
     * The damage source credits the player, and the list starts empty, so its contents after
     * posting are exactly what the handlers added.
     */
    private static List<ItemEntity> drops(Launcher host, AgeableMob victim) {
        List<ItemEntity> drops = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(victim, new DamageSource(null, host.player), drops));
        return drops;
    }

    /** A beast whose death roll (seeded by its id and the game time, as the handler seeds it) yields books. */
    private static AgeableMob lucky(Launcher host, EntityType<? extends AgeableMob> type, long nonce,
                                    Function<RandomSource, List<ItemStack>> roll) {
        AgeableMob beast = type.m_20615_(host.level);
        beast.m_6034_(20_100.5, 70, 100.5);
        // The helper tries ids 1, 2, 3 and on until the roll seeded with id XOR game time XOR
        // nonce gives books. The loop has no bound, and it needs the game time to stay the same
        // until the drop event is posted.
        for (long id = 1; ; id++) {
            if (!roll.apply(RandomSource.m_216335_(id ^ host.level.m_46467_() ^ nonce)).isEmpty()) {
                // The chosen id becomes the UUID's low half, with a zero high half.
                beast.m_20084_(new UUID(0L, id));
                return beast;
            }
        }
    }

    /**
     * The helper runs three checks with the same winning roll: an adult drops only listed books,
     * and only once. A pup drops nothing, and so does any beast while mob loot is off.
     */
    private static void assertBookRules(Launcher host, EntityType<? extends AgeableMob> type, long nonce,
                                        Function<RandomSource, List<ItemStack>> adultRoll, List<Spell> books) {
        AgeableMob adult = lucky(host, type, nonce, adultRoll);
        List<ItemEntity> first = drops(host, adult);
        assertFalse(first.isEmpty(), type + " drops its rolled books");
        for (ItemEntity drop : first) {
            assertTrue(books.stream().anyMatch(s -> drop.m_32055_().m_150930_(ModItems.spellBookItem(s))), "only its own books");
        }
        // Posting the drop event again for the same adult must add nothing.
        assertEquals(0, drops(host, adult).size(), "the books are rolled once per death");

        AgeableMob pup = lucky(host, type, nonce, adultRoll);
        // The pup has a roll that would yield books, so its empty list can come only from being
        // young.
        pup.m_6863_(true);
        assertEquals(0, drops(host, pup).size(), "a young beast drops no book");

        AgeableMob other = lucky(host, type, nonce, adultRoll);
        // The mob-loot rule is switched off, and the finally block sets it back to true even if
        // the assertion fails.
        host.level.m_46469_().set(GameRules.f_46135_, false);
        try {
            assertEquals(0, drops(host, other).size(), "mob loot off: nothing");
        } finally {
            host.level.m_46469_().set(GameRules.f_46135_, true);
        }
    }

    @Test
    void anAdultLeavesItsBooksOnceAndAPupOrALootlessWorldNone() {
        Launcher host = TestHost.get();
        assertBookRules(host, ModEntities.SHUANGYA_XUELANG.get(), 0x51A7E1512L,
                r -> ShuangyaXuelangLootHandler.rollBooks(false, r), List.of(Spell.FROST_HOWL));
        // The river beast's nonce is read from its handler's SEED_NONCE; the frost wolf's nonce is
        // written out here.
        assertBookRules(host, ModEntities.TAIBEI_LINGHE.get(), TaibeiLingheLootHandler.SEED_NONCE,
                r -> TaibeiLingheLootHandler.rollBooks(false, r),
                List.of(Spell.MOSS_SEED_ENTANGLE, Spell.MOSS_JADE_GUARD, Spell.AMBER_EYE_SEEK));
    }
}
