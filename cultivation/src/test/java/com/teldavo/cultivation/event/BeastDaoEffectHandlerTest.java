/*
 * Puts the host player into a demon's cultivation setup and posts Forge events to test two beast
 * dao effects. With a Heaven golden core and no qi, the first death event must be cancelled. That
 * leaves health at 30% of max health, at least 1, and qi at 30% of max qi, while a second death
 * right after must go through. Then, with a Blood foundation, equal damage events from the player
 * on a cultivator are posted below and at Foundation Building, and the player's health after each
 * is compared. Cultivation data, persistent data, f_19802_ and the saved health are restored in
 * finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

/** A demon's beast dao: the Heaven core cheats death once per cooldown, the Blood route drinks from the blows it deals. */
class BeastDaoEffectHandlerTest {
    @Test
    void theHeavenCoreRevivesOnceAndTheBloodFoundationHealsFromDamageDealt() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        CompoundTag persistent = player.getPersistentData().m_6426_();
        float health = player.m_21223_();
        try {
            data.setRace(Race.DEMON);
            data.setSoulState(false);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setGoldenCoreDao(GoldenCoreDao.HEAVEN);
            // Starting from zero qi makes the restored amount plainly come from the revive: with a
            // max of 1000 the check expects 300.
            data.setCurrentQi(0L);
            LivingDeathEvent death = new LivingDeathEvent(player, host.level.m_269111_().m_269264_());
            MinecraftForge.EVENT_BUS.post(death);
            assertTrue(death.isCanceled(), "the Heaven core refuses the death");
            // Math.max sets a floor of 1: a max of 2 gives 1 rather than 0.6, and a max of 20
            // gives 6.
            assertEquals(Math.max(1.0F, player.m_21233_() * 0.3F), player.m_21223_(), 1.0E-4F);
            assertEquals(Math.round(data.getMaxQi() * 0.3), data.getCurrentQi());
            LivingDeathEvent again = new LivingDeathEvent(player, host.level.m_269111_().m_269264_());
            MinecraftForge.EVENT_BUS.post(again);
            assertFalse(again.isCanceled(), "only once per cooldown");
            // A Blood foundation (reached at Foundation Building) heals from the damage it deals (4% before heal bonuses); below that
            // realm the route is not yet awake (any other healing counts the same in both strikes).
            data.setGoldenCoreDao(GoldenCoreDao.NONE);
            data.setFoundationDao(FoundationDao.BLOOD);
            // The entity type is built only to construct the victim, which is not added to the
            // level in this test; the events are posted on it directly.
            WanderingCultivatorEntity victim = new WanderingCultivatorEntity(
                    new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
            victim.m_6034_(6500.5, 70.0, 50.5);
            data.setRealm(Realm.QI_REFINING);
            // Health is reset to 10 before each strike, so both gains are measured from the same
            // start.
            player.m_21153_(10.0F);
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, host.level.m_269111_().m_269075_(player), 5.0F));
            // The gain at Qi Refining, where the route is not yet awake; it must be 0.
            float asleep = player.m_21223_() - 10.0F;
            data.setRealm(Realm.FOUNDATION_BUILDING);
            player.m_21153_(10.0F);
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(victim, host.level.m_269111_().m_269075_(player), 5.0F));
            assertEquals(0.0F, asleep, 1.0E-6F);
            // The heal itself may be scaled by the healer's own heal bonuses; it must be there.
            assertTrue(player.m_21223_() > 10.1F, "the blow feeds the striker");
        } finally {
            data.deserializeNBT(saved);
            // Every key is cleared before the start-of-test tag is handed back, so keys added
            // during the test do not survive it.
            for (String key : java.util.List.copyOf(player.getPersistentData().m_128431_())) {
                player.getPersistentData().m_128473_(key);
            }
            player.getPersistentData().m_128391_(persistent);
            player.f_19802_ = 0;
            player.m_21153_(health);
        }
    }
}
