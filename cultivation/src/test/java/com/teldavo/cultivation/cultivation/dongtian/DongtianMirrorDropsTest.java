/*
 * Drives the mirror drop through a posted LivingDropsEvent, with the configured death chance
 * forced to 1.0 so only the rules decide the outcome. The beast's realm is set through its
 * capability. Four deaths are then simulated on the same entity: mortal, no slayer, a player
 * slayer, and a repeat. The override is reset to null in finally, so other tests see the
 * configured chance again.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.config.BreakthroughLootConfig;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import org.junit.jupiter.api.Test;

/** A rare-realm beast slain by someone may drop the cave-heaven mirror, rolled once per beast. */
class DongtianMirrorDropsTest {
    @Test
    void aRareBeastRollsTheMirrorOnceAndOnlyWhenSomeoneSlewIt() {
        Launcher host = TestHost.get();
        // The mirror item has a loot rule, whose deathChance entry is the one overridden below,
        // while Items.f_42415_ gets null.
        BreakthroughLootConfig.Rule rule = BreakthroughLootConfig.rule(ModItems.DONG_XU_LING_JIAN.get());
        assertNotNull(rule);
        assertNull(BreakthroughLootConfig.rule(Items.f_42415_));
        HuangshulangEntity beast = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        beast.m_6034_(10_700, 80, 10);
        try {
            // 1.0 is passed so an eligible roll cannot miss, which makes each count below exact.
            ModCommonConfig.overrideForGameTest(rule.deathChance(), 1.0D);
            BeastCapability.get(beast).orElseThrow().setRealm(Realm.MORTAL);
            assertEquals(0, mirrors(beast, new DamageSource(null, host.player)), "a mortal beast never drops it");
            BeastCapability.get(beast).orElseThrow().setRealm(Realm.BODY_INTEGRATION);
            // The cast picks the DamageSource constructor that takes an entity, here null, so this
            // death has no slayer.
            assertEquals(0, mirrors(beast, new DamageSource(null, (net.minecraft.world.entity.Entity) null)), "no slayer");
            assertEquals(1, mirrors(beast, new DamageSource(null, host.player)));
            // This beast has already rolled, so a second death drops no mirror even with the
            // chance at 1.0.
            assertEquals(0, mirrors(beast, new DamageSource(null, host.player)), "rolled once");
        } finally {
            ModCommonConfig.overrideForGameTest(rule.deathChance(), null);
            beast.m_146870_();
        }
    }

    /** The mirrors among the drops when the beast dies (other handlers add their own materials). */
    private static long mirrors(HuangshulangEntity beast, DamageSource source) {
        // Handlers add ItemEntity objects to this list, and counting by item keeps the other
        // materials out of the result.
        List<ItemEntity> drops = new ArrayList<>();
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(beast, source, drops));
        return drops.stream().filter(item -> item.m_32055_().m_150930_(ModItems.DONG_XU_LING_JIAN.get())).count();
    }
}
