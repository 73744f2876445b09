/*
 * Checks the void crystal rule for Xuanyuan Longgui turtles: a Golden Core turtle holds none, and
 * a Void Refining one holds one and drops it on the first drops event only. A turtle that failed
 * its roll keeps that result after the chance is raised. The config's death chance is forced to
 * 1.0 or 0.0 to make rolls certain, then cleared in the finally block, where every spawned turtle
 * is discarded.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.BreakthroughLootConfig;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** A Soul Formation turtle decides once, while alive, whether it carries a void crystal, and drops it once. */
class XuanyuanLongguiLootHandlerTest {
    private static XuanyuanLongguiEntity turtle(Launcher host, Realm realm, List<XuanyuanLongguiEntity> spawned) {
        XuanyuanLongguiEntity turtle = ModEntities.XUANYUAN_LONGGUI.get().m_20615_(host.level);
        // Each turtle stands 10 blocks east of the one before it (the first at x 21 400.5, the
        // second at 21 410.5, the third at 21 420.5), and the list doubles as the record of what
        // to discard.
        turtle.m_6034_(21_400.5 + spawned.size() * 10, 70, 100.5);
        // The realm override is applied before the turtle is added to the level.
        turtle.setInnateRealmOverrideForGameTest(realm);
        host.level.m_7967_(turtle);
        spawned.add(turtle);
        return turtle;
    }

    /**
     * Posts a drops event with a damage source that names the host player and counts the void
     * crystal stacks it added; the turtle itself stays alive.
     */
    private static long crystals(Launcher host, XuanyuanLongguiEntity turtle) {
        List<ItemEntity> drops = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(turtle, new DamageSource(null, host.player), drops));
        return drops.stream().filter(d -> d.m_32055_().m_150930_(ModItems.VOID_CRYSTAL.get())).count();
    }

    @Test
    void theCrystalIsRolledOnceFromSoulFormationUpAndDropsOnce() {
        Launcher host = TestHost.get();
        // Holds the config value for the crystal's death chance so the test can force it and later
        // clear it.
        var chance = BreakthroughLootConfig.rule(ModItems.VOID_CRYSTAL.get()).deathChance();
        List<XuanyuanLongguiEntity> spawned = new ArrayList<>();
        try {
            // With a chance of 1.0 every roll succeeds, so realm is the only thing left that can
            // keep a crystal away.
            ModCommonConfig.overrideForGameTest(chance, 1.0);
            XuanyuanLongguiEntity low = turtle(host, Realm.GOLDEN_CORE, spawned);
            assertFalse(XuanyuanLongguiLootHandler.holdsVoidCrystal(low), "below Soul Formation no crystal is rolled");
            assertEquals(0, crystals(host, low));

            XuanyuanLongguiEntity high = turtle(host, Realm.VOID_REFINING, spawned);
            assertEquals(Realm.VOID_REFINING, high.getRealm());
            assertTrue(XuanyuanLongguiLootHandler.holdsVoidCrystal(high));
            assertEquals(1, crystals(host, high));
            assertEquals(0, crystals(host, high), "dropped once");

            // With a chance of 0.0, the next turtle's roll must fail.
            ModCommonConfig.overrideForGameTest(chance, 0.0);
            XuanyuanLongguiEntity unlucky = turtle(host, Realm.VOID_REFINING, spawned);
            assertFalse(XuanyuanLongguiLootHandler.holdsVoidCrystal(unlucky));
            ModCommonConfig.overrideForGameTest(chance, 1.0);
            // The chance is already back at 1.0, yet the earlier result must stand.
            assertFalse(XuanyuanLongguiLootHandler.holdsVoidCrystal(unlucky), "the roll is made once, not at each look");
            assertEquals(0, crystals(host, unlucky));
        } finally {
            // Passing null removes the override.
            ModCommonConfig.overrideForGameTest(chance, null);
            spawned.forEach(t -> t.m_146870_());
        }
    }
}
