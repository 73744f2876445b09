/*
 * Sets the host player up as a Golden Core demon of the Taotie bloodline in beast form with no
 * crit, standing on a four-block floor, with a zombie 1.5 blocks ahead in z. It first deals the
 * raw damage that BeastPlayerAttackRules computes and measures the loss from 5000 health. It then
 * resets the zombie, sends a Taotie BeastHeavyAttackPacket through ModNetwork, and after 12 ticks
 * expects the loss to be 1.35 times the plain one. Cultivation data, the floor and the player's
 * position are restored in finally.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.network.BeastHeavyAttackPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A beast-form player's heavy strike lands its move's multiplier on the whole hit, bonuses included. */
class BeastHeavyStrikeTest {
    @Test
    void theTaotieBiteHitsAThirdHarderThanAPlainBlow() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 savedPos = host.player.m_20182_();
        BlockPos floor = new BlockPos(134_000, 79, 100);
        Zombie victim = null;
        try {
            data.setIdentityId("farmer");
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.TAOTIE);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setHumanForm(false);
            // No crit, so a random crit cannot inflate either hit and spoil the ratio.
            data.setCritRate(0);
            // dz 0 to 3 lays blocks at z 100 to 103 at y 79, under the player at z 100.5 and the
            // zombie at z 102.
            for (int dz = 0; dz <= 3; dz++) host.level.m_7731_(floor.m_7918_(0, 0, dz), Blocks.f_50069_.m_49966_(), 3);
            host.player.m_7678_(134_000.5D, 80.0D, 100.5D, 0.0F, 0.0F);
            host.tick(1);
            host.player.m_150109_().m_6836_(host.player.m_150109_().f_35977_, ItemStack.f_41583_);
            victim = new Zombie(EntityType.f_20501_, host.level);
            victim.m_7678_(134_000.5D, 80.0D, 102.0D, 180.0F, 0.0F);
            victim.m_21557_(true);
            victim.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
            // 5000 health leaves room for both hits, so each loss reads as 5000 minus what
            // remains.
            victim.m_21051_(Attributes.f_22276_).m_22100_(5000.0D);
            victim.m_21153_(5000.0F);
            host.level.m_7967_(victim);

            float raw = BeastPlayerAttackRules.attackDamage(host.player, 1.0F);
            assertTrue(victim.m_6469_(host.player.m_269291_().m_269075_(host.player), raw));
            // plain is measured rather than taken from raw, so whatever the hurt path adds or
            // removes is part of the baseline the multiplier is checked against.
            float plain = 5000.0F - victim.m_21223_();
            // Back to 5000 so the second loss starts from the same point.
            victim.m_21153_(5000.0F);
            victim.f_19802_ = 0;

            // Sent through the channel as a client would send it, with the bloodline's id naming
            // the move.
            ModNetwork.CHANNEL.sendToServer(new BeastHeavyAttackPacket(BeastLineage.TAOTIE.id()));
            host.tick(12);
            // For example, a plain loss of 20 must become 27, within 0.05.
            assertEquals(plain * 1.35F, 5000.0F - victim.m_21223_(), 0.05F, "the bite's 1.35 lands on the hit with its bonuses");
        } finally {
            if (victim != null) victim.m_146870_();
            data.deserializeNBT(saved);
            for (int dz = 0; dz <= 3; dz++) host.level.m_7731_(floor.m_7918_(0, 0, dz), Blocks.f_50016_.m_49966_(), 3);
            host.player.m_6034_(savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_);
        }
    }
}
