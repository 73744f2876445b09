/*
 * Checks how MaidRoutePlanner picks a foundation route for a maid at Qi Refining layer 13. Setup
 * creates her state with one posted living tick, and teardown unregisters the bridge and restores
 * the earlier provider. With autoMajorRoute on and no owner pick recorded, target gives an AUTO
 * decision. That decision names the highest route her backpack covers, or the lowest route's
 * missing items, with deficits counting what is short. Otherwise the owner's selected foundation
 * is used, and at layer 12 no route is in play at all.
 */
package com.teldavo.cultivation.compat.maid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.maid.tlm.MaidCultivationExtension;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidBridge;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.Map;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A maid at her foundation choice picks the highest route her backpack covers, unless her owner chose one. */
class MaidRoutePlannerTest {
    private Launcher host;
    private MaidCultivationAccess.Provider previous;
    private EntityMaid maid;
    private MaidCultivationState state;

    @BeforeEach
    void aMaidAtTheFoundationChoice() {
        host = TestHost.get();
        previous = MaidCultivationAccess.provider();
        new MaidCultivationExtension(); // as Touhou Little Maid loads the extension
        maid = new EntityMaid(host.level);
        maid.m_6034_(8_040.5, 70, 60.5);
        // She is never added to the level. The planner is called directly, and this posted tick is
        // only needed to create her state.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
        state = MaidCultivationAccess.find(maid);
        state.data().setRealm(Realm.QI_REFINING);
        // Layer 13 is where the foundation choice applies; the second test drops her to 12 to show
        // that NONE is returned below it.
        state.data().setQiLayer(13);
    }

    @AfterEach
    void unload() {
        MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
        MaidCultivationAccess.install(previous);
    }

    @Test
    void sheTakesTheHighestRouteHerBackpackCoversAndNamesWhatSheLacksWhenNoneFits() {
        state.autoMajorRoute(true); // her owner lets her choose her route herself
        // With an empty backpack no route is reachable, yet the source is still AUTO.
        MaidRoutePlanner.Decision empty = MaidRoutePlanner.target(maid, state);
        assertFalse(empty.reachable());
        assertEquals(MaidRoutePlanner.Source.AUTO, empty.source());
        assertEquals(ModItems.ZHUJI_DAN.get(), empty.missing().get(0).m_41720_(), "the lowest route's pill is missing");
        // The deficits map keys the missing item by the name zhuji_dan, with the count still
        // short, here 1.
        assertEquals(Map.of("zhuji_dan", 1L), MaidRoutePlanner.deficits(maid, state, empty));
        IItemHandler backpack = MaidCultivationAccess.inventory(maid);
        // Six pills plus the secret are enough for earth but not for heaven, so the planner
        // settles on earth.
        backpack.insertItem(0, new ItemStack(ModItems.ZHUJI_DAN.get(), 6), false);
        backpack.insertItem(1, new ItemStack(ModItems.FOUNDATION_SECRET.get()), false);
        MaidRoutePlanner.Decision earth = MaidRoutePlanner.target(maid, state);
        assertEquals("earth", earth.routeId(), "six pills and the secret reach the earth foundation, not heaven");
    }

    @Test
    void theOwnersChoiceStandsAndOutsideTheChoiceThereIsNoRoute() {
        // With autoMajorRoute left off, the source is OWNER even though no pick has been recorded.
        assertEquals(MaidRoutePlanner.Source.OWNER, MaidRoutePlanner.target(maid, state).source(), "by default the owner chooses");
        state.autoMajorRoute(true);
        MaidBreakthroughLedger.ownerRouteChosen(state, true); // ...and once he picked, his pick stands
        MaidRoutePlanner.Decision owner = MaidRoutePlanner.target(maid, state);
        assertEquals(MaidRoutePlanner.Source.OWNER, owner.source());
        assertEquals(state.data().progression().selectedFoundation(), owner.routeId());
        // A decision with an empty route id yields an empty deficit map.
        assertEquals(Map.of(), MaidRoutePlanner.deficits(maid, state, new MaidRoutePlanner.Decision("", MaidRoutePlanner.Source.OWNER, false, java.util.List.of())));
        // One layer below 13 takes her out of the choice entirely.
        state.data().setQiLayer(12);
        assertEquals(MaidRoutePlanner.Source.NONE, MaidRoutePlanner.target(maid, state).source());
    }
}
