/*
 * Checks two ways that advancements under the teldavo_cultivation namespace are granted to the
 * test player. In the first, the player's own ticks grant an advancement after its realm data
 * changes. In the second, a direct CompanionRealmAdvancements.updateMaid call carries a
 * MaidCultivationState owned by that player. Each advancement is loaded from the server's data and
 * checked as not yet granted before the step that should grant it. The finally block calls
 * m_135998_ with the "reached" criterion of both advancements and restores the player's serialized
 * data, so the test can run again from a clean start.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** A loose immortal's first tribulation grants its advancement, and a cultivating maid's realm grants one to her owner. */
class CompanionRealmAdvancementsTest {
    @Test
    void aRealmReachedGrantsThePlayersAdvancementAndTheMaidsToHerOwner() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Advancement loose = advancement("realms/loose_1");
        Advancement maidRealm = advancement("maid_realms/golden_core");
        WanderingCultivatorEntity body = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            // Checking first that it is not granted makes sure the grant seen later comes from
            // this test's steps.
            assertFalse(progress(host, loose));
            data.setRealm(Realm.LOOSE_IMMORTAL);
            data.setLooseImmortalTribulations(1);
            // The setters do not grant the advancement themselves; the player's tick handling
            // does, so the host is ticked twenty times before the check.
            host.tick(20);
            assertTrue(progress(host, loose), "the player's tick granted realms/loose_1");

            MaidCultivationState maid = new MaidCultivationState();
            // Setting the player's UUID as the maid's owner makes the player the one expected to
            // receive maid_realms/golden_core.
            maid.owner(host.player.m_20148_());
            maid.data().setRealm(Realm.GOLDEN_CORE);
            assertFalse(progress(host, maidRealm));
            // body is the entity passed with the maid state; it is created but never added to the
            // level in this test.
            CompanionRealmAdvancements.updateMaid(body, maid);
            assertTrue(progress(host, maidRealm), "the maid's owner was granted maid_realms/golden_core");
        } finally {
            host.player.m_8960_().m_135998_(loose, "reached");
            host.player.m_8960_().m_135998_(maidRealm, "reached");
            data.deserializeNBT(saved);
            body.m_146870_();
        }
    }

    /**
     * Fails with the path in the message when the server's data has no such advancement, so a null
     * is never passed on to the progress checks.
     */
    private static Advancement advancement(String path) {
        Advancement advancement = TestHost.get().server.m_129889_().m_136041_(new ResourceLocation("teldavo_cultivation", path));
        assertNotNull(advancement, path + " is read from the data");
        return advancement;
    }

    /**
     * Reports whether the player's tracked progress on the advancement counts as done, which the
     * assertions treat as granted.
     */
    private static boolean progress(Launcher host, Advancement advancement) {
        return host.player.m_8960_().m_135996_(advancement).m_8193_();
    }
}
