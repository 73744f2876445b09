/*
 * Checks the cave-heaven mirror's held channels. Holding an unbound mirror for 100 ticks binds it
 * and costs qi each tick. A bound mirror held for 60 ticks starts one journey, which arrives in
 * the cave-heaven, and the leave command brings the player back. Release, a hit or running out of
 * qi ends the channel early. Every test runs inside withQi, which raises the realm, turns off the
 * shields, fills qi and restores hand, channels and island data afterwards. afterTianjiLook is
 * called before each channel so a 200-tick equipment look cannot end it part way.
 */
package com.teldavo.cultivation.item.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;
import com.teldavo.cultivation.cultivation.dongtian.DongtianSavedData;
import com.teldavo.cultivation.cultivation.dongtian.DongtianService;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import org.junit.jupiter.api.Test;

/** The cave-heaven mirror's channel held over ticks: binding it, and the travel channel up to the journey. */
class DongXuLingJianItemTest {
    /**
     * Registry id of the mirror, passed to host.use and the use command.
     */
    private static final String MIRROR = "teldavo_cultivation:dong_xu_ling_jian";

    /** Runs the body with the player's qi full, then sets back the hand, the channels and the islands. */
    private static void withQi(Launcher host, Runnable body) {
        // The island data is saved into a fresh tag here and loaded back under its storage key in
        // finally, which undoes islands the body allocates.
        CompoundTag islands = DongtianSavedData.get(host.server).m_7176_(new CompoundTag());
        ItemStack held = host.player.m_21205_();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        try {
            data.setRealm(Realm.GOLDEN_CORE);
            // The shields the realm teaches would take the hits below.
            data.setSpellEnabled(Spell.QI_SHIELD, false);
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false);
            // Qi is filled again after the tick below, since that tick can change it, so the body
            // starts from a full pool.
            data.setCurrentQi(data.getMaxQi());
            data.setIdentityId("farmer");
            host.tick(1); // a newcomer's protection would swallow the hits below
            data.setCurrentQi(data.getMaxQi());
            // Output collected so far is taken and dropped, so the body's contains checks look at
            // what it produces itself.
            TestHost.output();
            body.run();
        } finally {
            DongtianService.clear(host.server);
            host.player.m_5810_();
            host.player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, held);
            host.server.m_129783_().m_8895_().m_164855_("teldavo_cultivation_dongtian", DongtianSavedData.load(islands));
        }
    }

    /**
     * Every 200 ticks the Tianji board looks at the player's equipment and marks a new mirror, and a changed mirror
     * ends its channel: each channel here starts just after such a look.
     */
    private static void afterTianjiLook(Launcher host) {
        // The value set here plus m_19879_ comes to 1 modulo 200. With m_19879_ at 42,
        // floorMod(-41, 200) is 159, and 159 + 42 is 201. A 100-tick bind, or a 60-tick travel
        // channel, then ends well before the next look 199 ticks later.
        host.player.f_19797_ = Math.floorMod(1 - host.player.m_19879_(), 200);
    }

    @Test
    void holdingAnUnboundMirrorFor100TicksBindsItToTheHolderForQi() {
        Launcher host = TestHost.get();
        withQi(host, () -> {
            UUID me = host.player.m_20148_();
            CultivationData data = CultivationCapability.get(host.player).orElseThrow();
            afterTianjiLook(host);
            assertEquals(InteractionResult.CONSUME, host.use(MIRROR));
            ItemStack mirror = host.player.m_21205_();
            assertTrue(host.player.m_6117_(), "the mirror is held in use");
            // Qi is read once the channel has begun, so the drop below counts only the channel's
            // ticks.
            long qi = data.getCurrentQi();
            host.tick(99);
            assertFalse(DongXuLingJianItem.bound(mirror), "not bound before 100 ticks");
            // The hundredth tick binds the mirror: 99 were not enough.
            host.tick(1);
            assertEquals(me, DongXuLingJianItem.owner(mirror));
            assertEquals(host.player.m_36316_().getName(), mirror.m_41783_().m_128461_(DongXuLingJianItem.OWNER_NAME));
            assertFalse(host.player.m_6117_(), "the channel ends the use");
            // One qi per tick over 100 ticks costs at least 100.
            assertTrue(qi - data.getCurrentQi() >= 100, "one qi a tick: " + qi + " -> " + data.getCurrentQi());
            // Binding also gives the owner an island in the saved data.
            assertNotNull(DongtianSavedData.get(host.server).find(me));
            assertTrue(TestHost.output().contains("dongtian.bound"));
            // The item refuses to be dropped once it is bound.
            assertFalse(mirror.m_41720_().onDroppedByPlayer(mirror, host.player), "a bound mirror is not dropped");
        });
    }

    @Test
    void theBoundMirrorUsedAgainFromTheHandTakesThePlayerInAndLeaveBringsHimBack() {
        Launcher host = TestHost.get();
        withQi(host, () -> {
            afterTianjiLook(host);
            host.run("use " + MIRROR);
            host.tick(100);
            assertTrue(DongXuLingJianItem.bound(host.player.m_21205_()), "the first use binds the mirror");
            CultivationData data = CultivationCapability.get(host.player).orElseThrow();
            // Qi is refilled after the bind spent at least 100 of it, so the travel channel has qi
            // to draw on.
            data.setCurrentQi(data.getMaxQi());
            afterTianjiLook(host);
            // With no id, the use command takes whatever is in the hand, here the mirror bound
            // above.
            host.run("use");
            assertTrue(TestHost.output().contains("use " + MIRROR + ": CONSUME"), "use takes the bound mirror in the hand");
            // Up to 2000 ticks are allowed for the journey to arrive. The loop stops as soon as
            // the player is in a cave-heaven level.
            for (int i = 0; i < 2000 && !DongtianRules.isDongtian(host.player.m_9236_()); i++) {
                host.tick(1);
            }
            assertTrue(DongtianRules.isDongtian(host.player.m_9236_()), "the journey arrives in the cave-heaven");
            host.run("/dongtian leave");
            for (int i = 0; i < 2000 && DongtianRules.isDongtian(host.player.m_9236_()); i++) {
                host.tick(1);
            }
            // Back in host.level, the level the test started from.
            assertEquals(host.level, host.player.m_9236_(), "back in the overworld");
        });
    }

    @Test
    void theBindStopsWhenReleasedHurtOrOutOfQi() {
        Launcher host = TestHost.get();
        withQi(host, () -> {
            CultivationData data = CultivationCapability.get(host.player).orElseThrow();
            afterTianjiLook(host);
            host.use(MIRROR);
            host.tick(50);
            host.player.m_21253_();
            // 50 held ticks plus 60 more pass the 100 a bind needs, so the release must have ended
            // the channel.
            host.tick(60);
            assertFalse(DongXuLingJianItem.bound(host.player.m_21205_()), "released after 50 ticks");

            // Each new channel first resets the look timing, as the three channels here together
            // run past 200 ticks.
            afterTianjiLook(host);
            host.use(MIRROR);
            host.tick(10);
            // A posted attack event with an empty damage source is enough to interrupt the
            // channel.
            MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(host.player, new DamageSource(null, null), 1.0F));
            assertFalse(host.player.m_6117_(), "a hit stops the channel");
            assertTrue(TestHost.output().contains("dongtian.interrupted"));
            host.tick(100);
            assertFalse(DongXuLingJianItem.bound(host.player.m_21205_()), "hurt after 10 ticks");

            // At one qi a tick, 20 qi runs out well before the 30 ticks waited, and long before
            // the 100 a bind needs.
            data.setCurrentQi(20);
            afterTianjiLook(host);
            host.use(MIRROR);
            host.tick(30);
            assertFalse(host.player.m_6117_(), "out of qi stops the channel");
            assertTrue(TestHost.output().contains("dongtian.no_qi"));
            host.tick(80);
            assertFalse(DongXuLingJianItem.bound(host.player.m_21205_()), "ran out of qi");
        });
    }

    @Test
    void aBoundMirrorHeld60TicksStartsOneJourneyThatAHitCancels() {
        Launcher host = TestHost.get();
        withQi(host, () -> {
            // An island is allocated and the owner tag is written by hand, so the mirror counts as
            // bound without the 100-tick channel.
            DongtianSavedData.get(host.server).allocate(host.player.m_20148_());
            ItemStack mirror = new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                    new net.minecraft.resources.ResourceLocation(MIRROR)));
            mirror.m_41784_().m_128362_(DongXuLingJianItem.OWNER, host.player.m_20148_());
            host.player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, mirror);
            afterTianjiLook(host);
            // Calling the item's use method directly skips host.use, which would put a new stack
            // in the hand.
            assertEquals(InteractionResult.CONSUME, mirror.m_41720_().m_7203_(host.level, host.player,
                    net.minecraft.world.InteractionHand.MAIN_HAND).m_19089_());
            host.tick(59);
            assertFalse(TestHost.output().contains("dongtian.preparing"), "travel takes 60 ticks");
            host.tick(1);
            // At tick 60 the journey begins and waits for the island, and the held use has ended.
            assertTrue(TestHost.output().contains("dongtian.preparing"), "the journey waits for the island");
            assertFalse(host.player.m_6117_());
            host.tick(5);
            // While that journey is pending, a further use is refused.
            assertEquals(InteractionResult.FAIL, mirror.m_41720_().m_7203_(host.level, host.player,
                    net.minecraft.world.InteractionHand.MAIN_HAND).m_19089_(), "one journey at a time");
            MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(host.player, new DamageSource(null, null), 1.0F));
            assertTrue(TestHost.output().contains("dongtian.interrupted"));
            // After the hit has interrupted the journey, a new use is taken again.
            assertEquals(InteractionResult.CONSUME, mirror.m_41720_().m_7203_(host.level, host.player,
                    net.minecraft.world.InteractionHand.MAIN_HAND).m_19089_(), "the hit ended the journey");
        });
    }
}
