/*
 * Drives one maid through real server ticks to see when she eats qi-gathering pills from her
 * backpack to raise her breakthrough chance. Setup posts one living tick so she gets a cultivation
 * state. It then pins her race, physique, root, difficulty, realm and layer so the chance math is
 * predictable. The fields carry that maid, her data and her backpack from setup into each test and
 * teardown. One test shows she eats a pill below the cap and leaves it at the cap. The other shows
 * a breakthrough request spends one pill first only when auto-consume is on.
 */
package com.teldavo.cultivation.compat.maid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.maid.tlm.MaidCultivationExtension;
import com.teldavo.cultivation.compat.maid.tlm.TlmMaidBridge;
import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationDifficulty;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A cultivating maid spends chance pills from her backpack on her next breakthrough while her chance is below the cap. */
class MaidChancePillsTest {
    private Launcher host;
    /**
     * The access provider that was installed before the test. Teardown puts it back so the
     * extension's provider does not stay behind for other tests.
     */
    private MaidCultivationAccess.Provider previous;
    private EntityMaid maid;
    private MaidCultivationState state;
    private CultivationData data;
    private IItemHandler backpack;
    /**
     * Where the player stood before the test, so teardown can return him there.
     */
    private Vec3 home;

    @BeforeEach
    void aQiRefiningMaidWithTwoPills() {
        host = TestHost.get();
        previous = MaidCultivationAccess.provider();
        new MaidCultivationExtension(); // as Touhou Little Maid loads the extension
        // The check looks at the next tick: at game time 1199 the census would run on tick 1200.
        // One tick is taken now, before the maid joins the level, so none of the later ticks lands
        // on a census while she is present.
        if ((host.level.m_46467_() + 1) % 1_200 == 0) host.tick(1); // the census names registered types only
        maid = new EntityMaid(host.level);
        maid.m_6034_(40_020.5, 70, 20.5);
        maid.m_21816_(host.player.m_20148_());
        host.level.m_7967_(maid);
        home = host.player.m_20182_();
        host.player.m_6034_(40_022.5, 70, 20.5);
        // A single posted living tick creates her cultivation state; find would answer nothing
        // before it.
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
        state = MaidCultivationAccess.find(maid);
        data = state.data();
        // her drawn identity decides her chance; fix it so the pill is wanted whatever she drew
        data.setRace(Race.HUMAN);
        data.setPhysique(Physique.MORTAL_BODY); // a drawn Hongmeng sword body would gain its purple qi (+15) as she ticks
        data.setSpiritRoot(SpiritRoot.FIVE_ROOT);
        data.setCultivationDifficulty(CultivationDifficulty.NORMAL);
        data.setRealm(Realm.QI_REFINING);
        data.setQiLayer(5);
        data.setCultivationProgress(0L);
        backpack = MaidCultivationAccess.inventory(maid);
        // Two pills go into slot 0, so a later count of 1 means exactly one was eaten.
        backpack.insertItem(0, new ItemStack(ModItems.QI_GATHERING_PILL.get(), 2), false);
    }

    @AfterEach
    void unload() {
        host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        maid.m_146870_();
        host.level.entities().remove(maid);
        MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
        MaidCultivationAccess.install(previous);
    }

    @Test
    void sheEatsAChancePillBelowTheCapAndLeavesItOnceTheCapIsReached() {
        double before = BreakthroughChance.total(data);
        for (int t = 0; t < 60; t++) {
            // Only the pill may move her chance here: her bar stays empty, so no breakthrough (or its failure bonus) comes between.
            data.setCultivationProgress(0L);
            host.tick(1);
        }
        assertEquals(1, backpack.getStackInSlot(0).m_41613_(), "she ate one pill");
        assertEquals(1, data.progression().pills());
        // The gain must be exactly one pill's worth, which is only true because the bar is zeroed
        // each tick and no breakthrough can add its own change.
        assertEquals(before + 10.0, BreakthroughChance.total(data), 1e-9, "each pill adds 10 on Normal");
        assertEquals("chance", MaidBreakthroughLedger.current(state).m_128728_(0).m_128461_("Kind"));

        // One eaten pill plus eight added makes nine pills in her progression.
        for (int i = 0; i < 8; i++) data.progression().addPill(); // now at the 95 cap
        assertFalse(MaidChancePills.wantsChance(data));
        // Sixty more ticks while her slot still holds one pill must leave that pill where it is.
        host.tick(60);
        assertEquals(1, backpack.getStackInSlot(0).m_41613_(), "at the cap the pill would be wasted");
    }

    @Test
    void anAttemptSpendsOnePillBeforeItsRollAndNoneWhenSheMayNotEatOnHerOwn() {
        // A full bar lets the request go through to an attempt instead of stopping for lack of
        // progress.
        data.setCultivationProgress(data.getMaxCultivation());
        state.autoConsume(false);
        MaidCultivationProgression.request(maid, state, host.player, null);
        assertEquals(2, backpack.getStackInSlot(0).m_41613_(), "without auto-consume she keeps her pills");
        // The CurrentProgression entry is also removed by hand, so the second request starts with
        // no progression left over from the first.
        MaidCultivationProgression.cancel(maid, state);
        state.progressState().m_128473_("CurrentProgression");
        state.autoConsume(true);
        MaidCultivationProgression.request(maid, state, host.player, null);
        assertEquals(1, backpack.getStackInSlot(0).m_41613_(), "one pill is spent, whatever the roll then gives");
        assertEquals(1, data.progression().pills());
        // Once the pill is spent, the attempt waits in the rolling status.
        assertEquals("rolling", MaidCultivationProgression.status(state));
    }
}
