/*
 * Runs the maid compat through the Forge event bus the way Touhou Little Maid loads it. One owned
 * maid is spawned before each test and removed after it, along with the bridge listener and the
 * earlier access provider. The tests cover her first tick creating a cultivation state and ageing
 * once per server tick, and her blows at her owner being cancelled. They also cover placing and
 * reclaiming a meditation cushion, lineage-gated fox spells with the model-id rules, a blink
 * landing on solid floor, and banner orders sent over the network with a cooldown. The floor and
 * restore helpers lay down and undo a 5x5 patch under her for the tests that touch blocks.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidCommands;
import com.teldavo.cultivation.compat.maid.MaidFriendlyEffects;
import com.teldavo.cultivation.compat.maid.MaidModelRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.maidspell.MaidSpellArt;
import com.teldavo.cultivation.maidspell.MaidSpellService;
import com.teldavo.cultivation.block.CushionBlock;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.network.MaidCommandPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.List;
import net.minecraft.world.InteractionHand;
import java.util.ArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.IItemHandler;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The maid compat as Touhou Little Maid loads it: its extension installs the bridge, whose handlers then see maids. */
class TlmMaidBridgeTest {
    private Launcher host;
    /**
     * The provider that was installed before the test, put back in teardown so each test starts
     * from the same access setup.
     */
    private MaidCultivationAccess.Provider previous;
    private EntityMaid maid;

    @BeforeEach
    void loadTheExtension() {
        host = TestHost.get();
        previous = MaidCultivationAccess.provider();
        new MaidCultivationExtension(); // Touhou Little Maid constructs each @LittleMaidExtension class
        // The capacity census (every 1200 ticks) names each entity's registered type, and the stand-in's
        // maid type is not registered (Touhou Little Maid registers it): keep the one tick below off it.
        if ((host.level.m_46467_() + 1) % 1_200 == 0) {
            host.tick(1);
        }
        maid = new EntityMaid(host.level);
        maid.m_6034_(8_020.5, 70, 20.5);
        maid.m_21816_(host.player.m_20148_());
        host.level.m_7967_(maid);
    }

    @AfterEach
    void unloadTheExtension() {
        maid.m_146870_();
        host.level.entities().remove(maid);
        MinecraftForge.EVENT_BUS.unregister(TlmMaidBridge.INSTANCE);
        MaidCultivationAccess.install(previous);
    }

    @Test
    void aTickingMaidGetsACultivationStateAndAgesOncePerServerTick() {
        assertNull(MaidCultivationAccess.find(maid));
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        assertNotNull(state, "the maid's first tick gives her a cultivation state");
        assertTrue(state.initialized());
        double age = state.data().getBoneAge();
        // The expected age is 18 years plus one tick's share. At 1/24000 year per tick, 24000
        // ticks age her one year.
        assertEquals(18.0 + 1.0 / 24_000, age, 1e-9, "a new maid starts at 18 and ages 1/24000 year a tick");
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
        // A second event within the same server tick leaves her age unchanged, so ageing follows
        // the server clock rather than each posted event.
        assertEquals(age, state.data().getBoneAge(), 1e-12, "never twice in one server tick");
        // Advancing the server by one tick allows exactly one more step of 1/24000.
        host.tick(1);
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
        assertEquals(age + 1.0 / 24_000, state.data().getBoneAge(), 1e-9);
    }

    @Test
    void aMaidsBlowAtHerOwnerIsCalledOffButNotAtAStranger() {
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
        // The zombie is never added to the level; the event and protects only need it as a target.
        Zombie stranger = new Zombie(host.level);
        stranger.m_6034_(8_022.5, 70, 20.5);
        // The target is the owner and the damage source is built from the maid. Forge's post
        // returns true when a handler cancels the event.
        LivingAttackEvent atOwner = new LivingAttackEvent(host.player, host.level.m_269111_().m_269333_(maid), 4.0F);
        assertTrue(MinecraftForge.EVENT_BUS.post(atOwner), "the maid spares her owner");
        assertTrue(MaidFriendlyEffects.protects(maid, host.player));
        LivingAttackEvent atStranger = new LivingAttackEvent(stranger, host.level.m_269111_().m_269333_(maid), 4.0F);
        assertFalse(MinecraftForge.EVENT_BUS.post(atStranger));
        assertFalse(MaidFriendlyEffects.protects(maid, stranger));
        assertFalse(MaidFriendlyEffects.protects(maid, maid), "her own effects never count as sparing herself");
        assertFalse(MaidFriendlyEffects.protects(stranger, host.player), "only a maid's blows are called off");
    }

    @Test
    void aMeditatingMaidSetsDownHerCushionBesideHerAndTakesItBackAfterwards() {
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // floor returns the old blocks so that finally can put them back even if an assertion
        // fails.
        BlockState[] saved = floor();
        try {
            IItemHandler backpack = MaidCultivationAccess.inventory(maid);
            backpack.insertItem(0, new ItemStack(ModItems.CUSHION.get()), false);
            // Meditating takes the cushion out of slot 0 and places it within a distance of 2 of
            // her, as the checks below require.
            MaidCushionOwnership.meditate(maid, state, host.level.m_46467_());
            BlockPos cushion = BlockPos.m_122022_(state.command().m_128469_("Cushion").m_128454_("Pos"));
            assertInstanceOf(CushionBlock.class, host.level.m_8055_(cushion).m_60734_(), "she set her cushion down");
            assertTrue(cushion.m_123333_(maid.m_20183_()) <= 2);
            assertTrue(backpack.getStackInSlot(0).m_41619_());
            MaidCushionOwnership.reclaim(maid, state);
            assertTrue(host.level.m_8055_(cushion).m_60795_(), "she picked it up again");
            assertEquals(ModItems.CUSHION.get(), backpack.getStackInSlot(0).m_41720_());
            // Once the item is back, reclaim also clears the Cushion receipt.
            assertFalse(state.command().m_128441_("Cushion"));
        } finally {
            restore(saved);
        }
    }

    @Test
    void aCushionSomeoneElsePutInHerCushionsPlaceIsNeverTaken() {
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        BlockState[] saved = floor();
        try {
            IItemHandler backpack = MaidCultivationAccess.inventory(maid);
            backpack.insertItem(0, new ItemStack(ModItems.CUSHION.get()), false);
            MaidCushionOwnership.meditate(maid, state, host.level.m_46467_());
            BlockPos cushion = BlockPos.m_122022_(state.command().m_128469_("Cushion").m_128454_("Pos"));
            maid.m_8127_();
            host.level.m_7731_(cushion, Blocks.f_50016_.m_49966_(), 3); // the player breaks hers...
            host.level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3); // ...and sets down his own
            // Reclaim finds a cushion block at the receipt's position but not her own. It leaves
            // the block standing, returns nothing to slot 0 and drops the receipt.
            MaidCushionOwnership.reclaim(maid, state);
            assertInstanceOf(CushionBlock.class, host.level.m_8055_(cushion).m_60734_());
            assertTrue(backpack.getStackInSlot(0).m_41619_());
            assertFalse(state.command().m_128441_("Cushion"), "her receipt is dropped");
        } finally {
            restore(saved);
        }
    }

    @Test
    void aWineFoxMaidPunchesAZombieInReachOncePerCooldownButAHumanMaidMayNot() {
        Zombie zombie = new Zombie(host.level);
        zombie.m_6034_(8_022.5, 70, 20.5);
        host.level.m_7967_(zombie);
        try {
            maid.setModelId("geckolib:winefox"); // her first tick reads her lineage from her model
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
            MaidCultivationState fox = MaidCultivationAccess.find(maid);
            assertEquals(MaidCultivationState.Lineage.WINE_FOX, fox.lineage());
            // Golden Core realm, the learned spell and 100 qi give tryCast what it needs. The qi
            // check below then expects exactly qiSpent to have been deducted.
            fox.data().setRealm(Realm.GOLDEN_CORE);
            fox.data().learnSpell(MaidSpellArt.FOX_PUNCH.spell());
            fox.data().setCurrentQi(100L);
            MaidSpellService.CastResult punch = MaidSpellService.tryCast(maid, fox.data(), MaidSpellArt.FOX_PUNCH, zombie, Vec3.f_82478_);
            assertTrue(punch.success(), punch.reason());
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the punch lands");
            assertEquals(100L - punch.qiSpent(), fox.data().getCurrentQi());
            // A second cast straight after the first is refused with the reason cooldown.
            assertEquals("cooldown", MaidSpellService.tryCast(maid, fox.data(), MaidSpellArt.FOX_PUNCH, zombie, Vec3.f_82478_).reason());
            assertFalse(MaidSpellArt.FOX_PUNCH.allows(MaidCultivationState.Lineage.HUMAN));
            // The rules map winefox_blue to SNOW_FOX. A 32-character suffix made of 0 to 9, a to f
            // and A to F still counts as WINE_FOX, while a short suffix such as _1234 falls back
            // to HUMAN.
            assertEquals(MaidCultivationState.Lineage.SNOW_FOX, MaidModelRules.classify("model:geckolib:winefox_blue"));
            assertEquals(MaidCultivationState.Lineage.WINE_FOX,
                    MaidModelRules.classify("model:geckolib:winefox_0123456789abcdef0123456789ABCDEF"));
            assertEquals(MaidCultivationState.Lineage.HUMAN, MaidModelRules.classify("model:geckolib:winefox_1234"));
        } finally {
            zombie.m_146870_();
            host.level.entities().remove(zombie);
        }
    }

    @Test
    void aBlinkingMaidLandsOnTheFloorBesideHer() {
        BlockState[] saved = floor();
        // This zombie is only used to build the damage source for the attacks and is never added
        // to the level.
        Zombie zombie = new Zombie(host.level);
        zombie.m_6034_(8_022.5, 70, 20.5);
        try {
            maid.setModelId("geckolib:winefox");
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
            MaidCultivationState fox = MaidCultivationAccess.find(maid);
            fox.data().setRealm(Realm.GOLDEN_CORE);
            fox.data().learnSpell(MaidSpellArt.EVASIVE_BLINK.spell());
            fox.data().setCurrentQi(1_000L);
            Vec3 start = maid.m_20182_();
            // The attack is repeated up to 40 times and stops once her position changes, so a hit
            // that brings no blink is simply tried again.
            for (int i = 0; i < 40 && maid.m_20182_().equals(start); i++) {
                MaidSpellService.onAttacked(new LivingAttackEvent(maid, host.level.m_269111_().m_269333_(zombie), 4.0F));
            }
            assertFalse(maid.m_20182_().equals(start), "she blinks away from the blow");
            // Her bounding box lowered by 0.35 must meet a block, so this check fails if she lands
            // over air.
            assertFalse(host.level.m_45772_(maid.m_20191_().m_82386_(0.0, -0.35, 0.0)), "onto the floor, not over air");
        } finally {
            restore(saved);
        }
    }

    @Test
    void aBannerOrderSentFromTheClientReachesHerButOnlyOncePerCooldown() {
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(maid));
        MaidCultivationState state = MaidCultivationAccess.find(maid);
        // This maid is given no owner, so the banner must leave it alone.
        EntityMaid stray = new EntityMaid(host.level); // a maid of nobody's
        stray.m_6034_(8_024.5, 70, 20.5);
        host.level.m_7967_(stray);
        Vec3 home = host.player.m_20182_();
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        ItemStack banner = new ItemStack(ModItems.MAID_COMMAND_BANNER.get());
        try {
            // The stray also gets a state, so that its order can be read below.
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(stray));
            // The player stands six blocks from the owned maid and holds the banner in his main
            // hand.
            host.player.m_6034_(8_020.5, 70, 26.5);
            host.player.m_21008_(InteractionHand.MAIN_HAND, banner);
            // owned lists only the player's maid, not the stray.
            assertEquals(List.of(maid), MaidCommands.owned(host.player));
            // ALL targets every maid he owns, and the result is readable straight after the send
            // in this host.
            ModNetwork.CHANNEL.sendToServer(new MaidCommandPacket(MaidCommands.ALL, MaidCommands.Order.STAY, false));
            assertEquals(MaidCommands.Order.STAY, MaidCommands.order(state));
            // The banner stores ALL as its SelectedMaid selection.
            assertEquals(MaidCommands.ALL, banner.m_41783_().m_128342_("SelectedMaid"));
            // The stray keeps NATIVE, an order no one has changed.
            assertEquals(MaidCommands.Order.NATIVE, MaidCommands.order(MaidCultivationAccess.find(stray)));
            ModNetwork.CHANNEL.sendToServer(new MaidCommandPacket(MaidCommands.ALL, MaidCommands.Order.FOLLOW, false));
            assertEquals(MaidCommands.Order.STAY, MaidCommands.order(state), "the banner is cooling down");
        } finally {
            // Clears the banner's cooldown on the player so it does not carry into later tests.
            host.player.m_36335_().m_41527_(banner.m_41720_());
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            stray.m_146870_();
            host.level.entities().remove(stray);
        }
    }

    /** A 5x5 stone floor under the maid (y 69) with air above it; answers what stood there. */
    private BlockState[] floor() {
        // 75 slots, from 5 x 5 columns of 3 layers.
        BlockState[] saved = new BlockState[75];
        int i = 0;
        // x from 8018 to 8022 and z from 18 to 22 centre the patch on the maid at 8020.5, 20.5.
        for (int x = 8_018; x <= 8_022; x++) {
            for (int z = 18; z <= 22; z++) {
                for (int y = 69; y <= 71; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    saved[i++] = host.level.m_8055_(pos);
                    host.level.m_7731_(pos, (y == 69 ? Blocks.f_50069_ : Blocks.f_50016_).m_49966_(), 3);
                }
            }
        }
        return saved;
    }

    /**
     * Clears any SeatEntity, then writes the saved states back in floor's loop order so each index
     * matches its position.
     */
    private void restore(BlockState[] saved) {
        maid.m_8127_();
        for (Entity seat : new ArrayList<>(host.level.entities())) {
            if (seat instanceof SeatEntity) {
                seat.m_146870_();
                host.level.entities().remove(seat);
            }
        }
        int i = 0;
        for (int x = 8_018; x <= 8_022; x++) {
            for (int z = 18; z <= 22; z++) {
                for (int y = 69; y <= 71; y++) {
                    host.level.m_7731_(new BlockPos(x, y, z), saved[i++], 3);
                }
            }
        }
    }
}
