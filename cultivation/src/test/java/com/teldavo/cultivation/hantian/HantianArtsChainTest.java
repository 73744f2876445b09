/*
 * Drives the Hantian arts through HantianInputPacket, the way the client sends them: a kick, then
 * a dash sent once the kick reaches its recovery tick. Last comes a grab at a wandering cultivator
 * two blocks ahead, which must turn into a hold that restrains it. First the player learns and
 * equips the martial canon, gets 100 000 mastery credit and learns the four arts. The finally
 * block forgets the combat state, removes the foe, and restores motion, position and cultivation
 * data.
 */
package com.teldavo.cultivation.hantian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.HantianInputPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A Hantian kick, a dash that follows it and a grab that takes hold of a body run on the arts' rigs. */
class HantianArtsChainTest {
    @Test
    void aKickChainsIntoADashAndAGrabHoldsItsTarget() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 home = host.player.m_20182_();
        WanderingCultivatorEntity foe = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            // The inventory is cleared so the hands are bare; the punch test shows that a held
            // item cancels the arts.
            host.player.m_150109_().m_6211_();
            // Both look angles are set to 0; with a yaw of 0 a player faces +z, which is where the
            // foe is later placed.
            host.player.m_146922_(0.0F);
            host.player.m_146926_(0.0F);
            data.learnTechnique(Technique.HANTIAN_MARTIAL_CANON.id());
            data.equipTechnique(Technique.HANTIAN_MARTIAL_CANON.id());
            data.progression().addCredit("hantian_mastery", 100_000);
            for (Spell spell : new Spell[] {Spell.HANTIAN_MODE, Spell.HANTIAN_KICK, Spell.HANTIAN_DASH, Spell.HANTIAN_GRAB}) {
                data.learnSpell(spell);
            }
            // The dash starts only from the ground: the player stands at the spawn first.
            host.player.m_6034_(0.5D, 64.0D, 0.5D);
            host.tick(2);
            send(HantianAction.KICK);
            assertEquals(HantianAction.KICK, HantianCombat.currentAction(host.player), "the kick starts");
            // Ticks exactly up to the kick's recovery point, the moment at which the dash sent
            // next must be accepted.
            host.tick(HantianMovement.recoveryAt(HantianAction.KICK));
            send(HantianAction.DASH);
            assertEquals(HantianAction.DASH, HantianCombat.currentAction(host.player), "the dash follows the kick");
            // Waits up to 40 ticks for the dash to end, so the grab starts from no action.
            for (int t = 0; t < 40 && HantianCombat.currentAction(host.player) != HantianAction.NONE; t++) host.tick(1);

            Vec3 at = host.player.m_20182_();
            // The foe goes 2 blocks along +z from where the dash left the player, straight ahead
            // of the zeroed facing.
            foe.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_ + 2.0D);
            host.level.m_7967_(foe);
            send(HantianAction.GRAB);
            assertEquals(HantianAction.GRAB, HantianCombat.currentAction(host.player), "the grab reaches for the body ahead");
            // Keeps ticking while the grab is still reaching, at most 40 times, after which the
            // action must have become HOLD.
            for (int t = 0; t < 40 && HantianCombat.currentAction(host.player) == HantianAction.GRAB; t++) host.tick(1);
            assertEquals(HantianAction.HOLD, HantianCombat.currentAction(host.player), "the grab takes hold");
            host.tick(2);
            assertTrue(HantianGrip.isRestrained(foe), "the held body is gripped");
        } finally {
            // HantianCombat keeps each player's action state apart from the cultivation data, so
            // restoring the NBT alone would leave it in place.
            HantianCombat.forget(host.player);
            foe.m_146870_();
            host.player.m_20256_(Vec3.f_82478_);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            data.deserializeNBT(saved);
            host.tick(1);
        }
    }

    /**
     * The action is sent as its enum ordinal, so reordering HantianAction changes what each sent
     * value means; the two zeros are the same for every action.
     */
    private static void send(HantianAction action) {
        ModNetwork.TAOTIE_CHANNEL.sendToServer(new HantianInputPacket(action.ordinal(), 0, 0));
    }
}
