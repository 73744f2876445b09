/*
 * Checks that a slain cultivated beast drops each manual it rolled exactly once, and drops none
 * when there is no slayer or mob loot is off. Drops are gathered by posting a drops event on the
 * Forge bus with a damage source that carries the killer. The handlers add item entities to the
 * list they are given. The expected manuals come from the handler's own roll method. It is seeded
 * by XORing the low bits of the beast's UUID, a level value and SALT, so the test can predict
 * exactly which manuals should appear.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** A slain cultivated beast may leave manuals of the techniques it knows: rolled once, only when someone slew it. */
class BeastTechniqueBookDropHandlerTest {
    /**
     * Mixed into the seed of the expected roll.
     */
    private static final long SALT = 0x6b3a9d1c5e7f2481L;

    /**
     * Posts a drops event for the victim with a damage source carrying killer, where null means no
     * slayer. Returns the list the handlers filled.
     */
    private static List<ItemEntity> drops(JiaorenEntity victim, Entity killer) {
        List<ItemEntity> drops = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(victim, new DamageSource(null, killer), drops));
        return drops;
    }

    /**
     * Each call makes a fresh beast at one spot with a UUID built from id, so the same id always
     * gives the same seed. The realm is set through the beast capability before
     * syncCultivationForGameTest runs.
     */
    private static JiaorenEntity beast(Launcher host, long id) {
        JiaorenEntity beast = ModEntities.JIAOREN.get().m_20615_(host.level);
        beast.m_6034_(20_500.5, 70, 100.5);
        beast.m_20084_(new UUID(0L, id));
        BeastCapability.get(beast).orElseThrow().setRealm(Realm.VOID_REFINING);
        beast.syncCultivationForGameTest();
        return beast;
    }

    /**
     * An empty result means a beast with this id would drop no manual.
     */
    private static List<ItemStack> expected(Launcher host, JiaorenEntity beast) {
        return BeastTechniqueBookDropHandler.rollManuals(BeastTechniqueBookDropHandler.knownTechniques(beast),
                BeastTechniqueBookDropHandler.BEAST_MANUAL_DROP_CHANCE,
                RandomSource.m_216335_(beast.m_20148_().getLeastSignificantBits() ^ host.level.m_46467_() ^ SALT));
    }

    @Test
    void aSlainBeastLeavesTheManualsItRolledOnceAndNothingWithoutASlayerOrMobLoot() {
        Launcher host = TestHost.get();
        // Tries ids from 1 upward until one rolls at least one manual, so the later checks have
        // something to find. A new beast is built for each try.
        long id = 1;
        while (expected(host, beast(host, id)).isEmpty()) {
            id++;
        }
        JiaorenEntity beast = beast(host, id);
        assertFalse(BeastTechniqueBookDropHandler.knownTechniques(beast).isEmpty());
        List<ItemStack> manuals = expected(host, beast);
        // With no slayer, none of the expected manual items appears, matched by item kind only.
        assertTrue(drops(beast, null).stream().noneMatch(d -> manuals.stream().anyMatch(m -> d.m_32055_().m_150930_(m.m_41720_()))),
                "no slayer, no manual");
        List<ItemEntity> slain = drops(beast, host.player);
        for (ItemStack manual : manuals) {
            // Each expected manual appears exactly once among the slayer's drops.
            assertEquals(1, slain.stream().filter(d -> d.m_32055_().m_150930_(manual.m_41720_())).count(), manual.toString());
        }
        // A second death of the same beast drops no manual, because its roll is spent.
        assertTrue(drops(beast, host.player).stream().noneMatch(d -> manuals.stream().anyMatch(m -> d.m_32055_().m_150930_(m.m_41720_()))),
                "the manuals are rolled once");

        // A fresh beast with the same id repeats the same roll. With mob loot off, its drop list
        // stays empty. The finally block turns the rule back on even if the assertion fails, so
        // later tests see it on.
        JiaorenEntity lootless = beast(host, id);
        host.level.m_46469_().set(GameRules.f_46135_, false);
        try {
            assertEquals(0, drops(lootless, host.player).size());
        } finally {
            host.level.m_46469_().set(GameRules.f_46135_, true);
        }
        // Once loot is back on, the same beast still drops the first manual, which shows the
        // lootless death left its roll unused.
        assertTrue(drops(lootless, host.player).stream().anyMatch(d -> d.m_32055_().m_150930_(manuals.get(0).m_41720_())),
                "a death with mob loot off leaves the roll unused");
    }
}
