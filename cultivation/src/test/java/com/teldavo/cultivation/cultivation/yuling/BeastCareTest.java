/*
 * Exercises BeastCare on a Huangshulang tamed by the shared player through BeastPacts. Each test
 * makes its own beast with ownedBeast and removes the pact record and the entity in finally.
 * Feeding is checked for the heal and for the tier and end it writes into the pact tag. Forge
 * damage, heal and attack events are posted straight to the event bus to check the rest state, the
 * shield and refused heals. Intimacy is checked at its clamps and at the betrayal that ends the
 * pact.
 */
package com.teldavo.cultivation.cultivation.yuling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import org.junit.jupiter.api.Test;

/** Caring for a tamed beast: feeding, the rest that replaces its death, and waking on a full feed. */
class BeastCareTest {
    /**
     * Places the beast at a fixed spot and asserts that the claim at Nascent Soul succeeds, so
     * every test starts with an owned beast.
     */
    private static HuangshulangEntity ownedBeast(Launcher host) {
        HuangshulangEntity beast = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        beast.m_6034_(10_020, 70, 10);
        assertTrue(BeastPacts.get(host.level).claim(host.player, beast, Realm.NASCENT_SOUL));
        return beast;
    }

    @Test
    void feedingHealsAndSetsACareWindowThatALowerTierNeverShortens() {
        Launcher host = TestHost.get();
        HuangshulangEntity beast = ownedBeast(host);
        try {
            beast.m_21153_(1.0F);
            // This reading is the base for the expected end: a tier-9 feed writes tier 3 and an
            // end 2400 later.
            long now = host.level.m_46467_();
            BeastCare.feed(beast, host.player, 9);
            // Expected heal: the larger of 1 and 0.35 times the value read from the beast, added
            // to the starting 1.0; for a reading of 40 that is 1 + 14 = 15.
            assertEquals(1.0F + Math.max(1.0F, beast.m_21233_() * .35F), beast.m_21223_(), 1.0E-3F);
            CompoundTag pact = BeastCare.pact(beast);
            assertEquals(3, pact.m_128451_("CareTier235"));
            assertEquals(now + 2400L, pact.m_128454_("CareUntil235"));
            // A tier-1 feed after the tier-3 one changes neither tier nor end, so a weaker meal
            // never shortens the window.
            BeastCare.feed(beast, host.player, 1);
            assertEquals(3, BeastCare.pact(beast).m_128451_("CareTier235"));
            assertEquals(now + 2400L, BeastCare.pact(beast).m_128454_("CareUntil235"));
        } finally {
            BeastPacts.get(host.level).remove(beast.m_20148_());
            beast.m_146870_();
        }
    }

    @Test
    void aLethalHitPutsTheBeastToRestUntilAFullFeedWakesIt() {
        Launcher host = TestHost.get();
        HuangshulangEntity beast = ownedBeast(host);
        try {
            int intimacy = BeastCare.intimacy(beast);
            // The damage is 5 above the beast's current value and so would be lethal; the handler
            // turns it to 0, puts the beast to rest and takes 5 intimacy.
            LivingDamageEvent hit = new LivingDamageEvent(beast, new DamageSource(null, host.player), beast.m_21223_() + 5.0F);
            MinecraftForge.EVENT_BUS.post(hit);
            assertEquals(0.0F, hit.getAmount());
            assertTrue(BeastCare.sleeping(beast));
            assertEquals(Pose.SLEEPING, beast.m_20089_());
            assertEquals(intimacy - 5, BeastCare.intimacy(beast));
            // post returns true when a listener cancelled the event, so both the heal and the
            // attack are cancelled while the beast rests.
            assertTrue(MinecraftForge.EVENT_BUS.post(new LivingHealEvent(beast, 2.0F)), "other heals are refused while resting");
            assertTrue(MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(beast, new DamageSource(null, host.player), 1.0F)));

            // The 30-feed bound makes a beast that never wakes fail the assertion below instead of
            // looping forever.
            for (int i = 0; i < 30 && BeastCare.sleeping(beast); i++) {
                BeastCare.feed(beast, host.player, 3);
            }
            assertFalse(BeastCare.sleeping(beast));
            assertEquals(Pose.STANDING, beast.m_20089_());
            assertFalse(beast.m_21525_());
        } finally {
            BeastPacts.get(host.level).remove(beast.m_20148_());
            beast.m_146870_();
        }
    }

    @Test
    void theAegisTakesTheHitFirstUntilItIsSpent() {
        Launcher host = TestHost.get();
        HuangshulangEntity beast = ownedBeast(host);
        try {
            BeastCare.shield(beast);
            // The shield is expected to be 0.2 of the value read from the beast. For a shield of
            // 10, the first hit of 5 is fully absorbed and leaves 5. The second hit of 10 then
            // loses 5 to it and passes 5, and the spent key is removed.
            float shield = beast.m_21233_() * .2F;
            LivingDamageEvent small = new LivingDamageEvent(beast, new DamageSource(null, host.player), shield / 2);
            MinecraftForge.EVENT_BUS.post(small);
            assertEquals(0.0F, small.getAmount(), 1.0E-4F);
            LivingDamageEvent big = new LivingDamageEvent(beast, new DamageSource(null, host.player), shield);
            MinecraftForge.EVENT_BUS.post(big);
            assertEquals(shield / 2, big.getAmount(), 1.0E-4F, "the rest of the shield soaks half");
            assertFalse(BeastCare.pact(beast).m_128441_("Shield235"), "a spent shield is cleared");
            assertFalse(BeastCare.sleeping(beast));
        } finally {
            BeastPacts.get(host.level).remove(beast.m_20148_());
            beast.m_146870_();
        }
    }

    @Test
    void intimacyIsClampedAndBetrayalAtMinusOneHundredDissolvesThePact() {
        Launcher host = TestHost.get();
        HuangshulangEntity beast = ownedBeast(host);
        try {
            // Adding Integer.MAX_VALUE and then Integer.MIN_VALUE checks both clamps, 100 and
            // -100, and that the sums do not wrap to the wrong sign.
            assertEquals(100, BeastCare.changeIntimacy(beast, Integer.MAX_VALUE));
            assertEquals(-100, BeastCare.changeIntimacy(beast, Integer.MIN_VALUE));
            assertTrue(BeastCare.betrayed(beast));
            // At -100 the owner is gone from the beast and from the saved record, the player is
            // kept as FormerOwner235, and the same player's new claim fails.
            assertEquals(null, BeastPacts.owner(beast));
            assertEquals(null, BeastPacts.get(host.level).recordedOwner(beast.m_20148_()));
            assertEquals(host.player.m_20148_(), BeastCare.pact(beast).m_128342_("FormerOwner235"));
            assertFalse(BeastPacts.get(host.level).claim(host.player, beast, Realm.NASCENT_SOUL));
        } finally {
            // remove runs even though betrayal already cleared the record, so cleanup is the same
            // whatever the outcome.
            BeastPacts.get(host.level).remove(beast.m_20148_());
            beast.m_146870_();
        }
    }
}
