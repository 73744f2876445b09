/*
 * Posts hurt events for the host player hitting a spawned zombie and compares the damage that
 * comes out. It does this with and without a beast bloodline, first for a demon and then for a
 * half-demon. The player's data is restored and the zombie removed afterwards.
 */
package com.teldavo.cultivation.cultivation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import host.Launcher;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** A demon player's bloodline points, as its melee hit carries them to the attack bonus. */
class ZhenyuanBonusHelperTest {
    /**
     * Builds a damage source from the registry's damage types with the player as attacker. It
     * posts a hurt event for 6 damage and returns the amount after every listener has changed it.
     */
    private static float hit(Launcher host, Zombie target) {
        DamageSource melee = new DamageSource(host.level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268464_), host.player);
        LivingHurtEvent event = new LivingHurtEvent(target, melee, 6.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }

    @Test
    void theBloodlinesPhysiqueStrikesWithTheHit() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        // Placed far from the other tests' spawns before being added to the level.
        target.m_6034_(116010.5D, 64.0D, 20.5D);
        host.level.m_7967_(target);
        try {
            // Zero crit rate keeps the damage steady, so a difference between hits comes only from
            // the bloodline.
            data.setCritRate(0);
            data.setRace(Race.DEMON);
            // No bloodline gives the baseline damage for a demon.
            data.setBloodline(null);
            float bare = hit(host, target);
            data.setBloodline(BeastLineage.XUAN_WU);
            float blooded = hit(host, target);
            // The message prints both amounts when the bonus does not land.
            assertTrue(blooded > bare, "Xuan Wu's +2 physique lands on the hit: " + bare + " -> " + blooded);
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.XUAN_WU);
            // The half-demon is measured with and without Xuan Wu in the same way, and must also
            // come out ahead.
            float half = hit(host, target);
            data.setBloodline(null);
            assertTrue(half > hit(host, target), "a half-demon's blood adds its share of the physique too");
        } finally {
            target.m_146870_();
            data.deserializeNBT(saved);
        }
    }
}
