/*
 * Posts a LivingDeathEvent for the test player on the Forge event bus three times and reads the
 * player's CultivationData after each death. Each death changes one thing: the kind of damage
 * source or the realm-loss preference. The player's data is serialized before the deaths and
 * restored in finally, so later tests that share the host player start from the same state.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** A cultivator slain by another (with realm loss chosen) drops one step of its realm and loses its progress. */
class CombatDeathPenaltyTest {
    @Test
    void aKillByAnotherCostsOneLayerAndTheProgressButAnUnattributedDeathOrAnOptOutCostsNothing() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        WanderingCultivatorEntity killer = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        try {
            player.m_6703_(null); // no attacker left over from an earlier test
            data.setSoulState(false);
            data.setRealm(Realm.QI_REFINING);
            data.setQiLayer(7L);
            // Realm loss stays enabled for the first death, so an unchanged layer there can come
            // only from its source naming no killer.
            data.setDeathRealmLossPreferenceEnabled(true);

            // Progress is set to a nonzero value first, so the final 0 shows that the penalty
            // cleared it.
            data.setCultivationProgress(40L);
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, host.level.m_269111_().m_269264_()));
            assertEquals(7L, data.getQiLayer(), "a death nobody caused costs nothing");

            data.setDeathRealmLossPreferenceEnabled(false);
            // This source is built from the killer exactly as in the third death, so only the
            // preference differs and the opt-out is tested alone.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, host.level.m_269111_().m_269333_(killer)));
            assertEquals(7L, data.getQiLayer(), "the player chose to keep its realm");

            data.setDeathRealmLossPreferenceEnabled(true);
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, host.level.m_269111_().m_269333_(killer)));
            assertEquals(Realm.QI_REFINING, data.getRealm());
            // Layer 7 drops to 6 while the realm stays QI_REFINING, and layer 6 reads as
            // SubStage.MIDDLE, so one layer is lost and not a whole realm.
            assertEquals(6L, data.getQiLayer(), "one layer down");
            assertEquals(SubStage.MIDDLE, data.getSubStage());
            assertEquals(0L, data.getCultivationProgress(), "the progress toward the next step is lost");
        } finally {
            // The restore and the killer cleanup run even when an assertion above fails.
            data.deserializeNBT(saved);
            killer.m_146870_();
        }
    }
}
