/*
 * Posts two death events for the player straight to the Forge event bus, with the realm-loss
 * preference enabled. The first carries a damage source with no attacker and the second a source
 * tied to a wandering cultivator. The ordinary death must raise the lifespan penalty to 1 and
 * lower the lifespan cap by one. The combat death must leave the penalty at 1. The player's
 * cultivation NBT is restored afterwards.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** An ordinary death costs a year of lifespan; a combat death costs realm instead. */
class OrdinaryDeathPenaltyTest {
    @Test
    void aFallDeathCostsAYearAndAKillByAnotherDoesNot() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        // The killer is built from a fresh, unregistered entity type; the test only needs an
        // entity to name as the attacker in the damage source.
        WanderingCultivatorEntity killer = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        try {
            player.m_6703_(null);
            data.setSoulState(false);
            data.setRealm(Realm.QI_REFINING);
            // With this preference on, a combat death is expected to cost realm, which is why the
            // second death must not add to the lifespan penalty.
            data.setDeathRealmLossPreferenceEnabled(true);
            // The cap is read after the realm is set, so the comparison below measures only the
            // death's effect.
            int cap = LifespanHelper.lifespanCap(data);
            // A damage source with no attacking entity counts as an ordinary death.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, host.level.m_269111_().m_268989_()));
            assertEquals(1, data.getDeathLifespanPenalty());
            assertEquals(cap - 1, LifespanHelper.lifespanCap(data));

            // Same player, but the source names the killer; the penalty must stay at the 1 set by
            // the first death.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(player, host.level.m_269111_().m_269333_(killer)));
            assertEquals(1, data.getDeathLifespanPenalty(), "the combat death took realm, not a year");
        } finally {
            data.deserializeNBT(saved);
            killer.m_146870_();
        }
    }
}
