/*
 * Uses technique books on the shared host player after loading default data, to check who may
 * learn which art. A human gains generic beast arts only up to the essence tier raised so far, and
 * never a bloodline's art. Wanjian Guixu's book needs no spirit root. Each test restores the saved
 * data and the held stack in finally.
 */
package com.teldavo.cultivation.cultivation.technique;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Drunk beast essence lets a human learn the generic beast arts up to its tier, but never a bloodline's own art. */
class TechniquePrerequisitesTest {
    /**
     * Uses the art's book, then reports whether its id is now among the learned techniques. A
     * refused book leaves the list as it was, so the result is false.
     */
    private static boolean learns(Launcher host, CultivationData data, Technique art) {
        host.use(ModItems.TECHNIQUE_BOOKS.get(art).getId().toString());
        return data.getLearnedTechniques().contains(art.id());
    }

    @Test
    void essenceOpensTheGenericBeastArtsUpToItsTierAndNoLegacy() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        try {
            // Default data first, so no learned art, essence tier or realm from earlier tests
            // leaks in.
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRace(Race.HUMAN);
            assertFalse(learns(host, data, Technique.BEAST_WILD_INTAKE), "no essence, no beast art");
            // The tier is passed as ItemTier.MID's ordinal, so the order of ItemTier constants
            // matters here.
            data.raiseEssenceUnlockTier(ItemTier.MID.ordinal());
            assertTrue(learns(host, data, Technique.BEAST_WILD_INTAKE), "MID essence opens a MID beast art");
            assertFalse(learns(host, data, Technique.BEAST_GOD_STRIDE), "but not a HIGH one");
            assertFalse(learns(host, data, Technique.BEAST_XUANWU_SHELL_VOW), "nor a bloodline's own art");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }

    @Test
    void aRootlessCultivatorLearnsWanjianGuixuFromItsBook() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        try {
            data.deserializeNBT(new CultivationData().serializeNBT());
            // Only the realm is raised on top of default data, with no spirit root set.
            data.setRealm(Realm.BODY_INTEGRATION);
            assertTrue(learns(host, data, Technique.WANJIAN_GUIXU), "its book asks for no spirit root");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
