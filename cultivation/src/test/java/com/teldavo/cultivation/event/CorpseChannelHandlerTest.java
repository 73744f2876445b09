/*
 * Builds a donor ServerPlayer with its own race, spirit root and physique, makes a CorpseEntity
 * from it, and places the test player two blocks along x from the corpse, turned toward it. The
 * first channel runs one tick past CorpseRerollRules.channelTicks, so CorpseChoiceSession holds a
 * pending nonce for the player; the test answers it with CANCEL. The second channel is cut short
 * after ten ticks by an EndChargeSpellPacket. The test then searches only the messages the player
 * received after that point.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.reroll.CorpseChoiceSession;
import com.teldavo.cultivation.cultivation.reroll.CorpseRerollRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.network.EndChargeSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Reading a corpse (Duo Ji Shu): the channel runs on the player's ticks to its choice, and letting go stops it. */
class CorpseChannelHandlerTest {
    @Test
    void theChannelRunsToItsChoiceOnTheTicksAndLettingGoStopsIt() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        // A fixed UUID keeps the donor apart from the host player. The donor never joins the level
        // and serves only as the source for setupCorpse.
        ServerPlayer donor = new ServerPlayer(host.server, host.level, new GameProfile(new UUID(391_000L, 1L), "Donor"));
        CultivationData donorData = CultivationCapability.get(donor).orElseThrow();
        donorData.setRace(Race.HUMAN);
        // The donor gets index 1 and the player index 2, so the corpse's spirit root differs from
        // the player's.
        donorData.setSpiritRoot(SpiritRoot.values()[1]);
        donorData.setPhysique(Physique.values()[1]);
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
        try {
            corpse.setupCorpse(donor);
            corpse.m_6034_(391_002.5, 64.0, 0.5);
            host.level.m_7967_(corpse);
            data.setRace(Race.HUMAN);
            data.setSpiritRoot(SpiritRoot.values()[2]);
            data.setRealm(Realm.GOLDEN_CORE);
            // Qi is filled to the maximum so that a lack of qi cannot be why the channel fails to
            // open.
            data.setCurrentQi(data.getMaxQi());
            player.m_7678_(391_000.5, 64.0, 0.5, -90.0F, 25.0F);
            assertTrue(CorpseChannelHandler.beginChannel(player, data, Spell.DUO_JI_SHU), "the channel opens on the corpse ahead");
            // One tick beyond the spell's channel length lets the last channel tick finish and
            // post the choice before the nonce is read.
            host.tick(CorpseRerollRules.channelTicks(Spell.DUO_JI_SHU) + 1);
            UUID choice = CorpseChoiceSession.pendingNonceFor(player.m_20148_());
            assertNotNull(choice, "the finished channel offers its choice");
            // Answering CANCEL ends the first session before the second channel opens on the same
            // corpse.
            CorpseChoiceSession.answer(player, choice, CorpseChoiceSession.CANCEL);

            assertTrue(CorpseChannelHandler.beginChannel(player, data, Spell.DUO_JI_SHU));
            host.tick(10);
            // Counts the messages received so far, so only those sent after the release are
            // searched.
            int before = player.received().size();
            // The assertions follow with no tick in between, so the host is relied on to handle
            // the packet on the server side at once.
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            // Fails if either the charging flag or the channel is left on.
            assertFalse(data.isCharging() || CorpseChannelHandler.isChanneling(player));
            assertTrue(player.received().subList(before, player.received().size()).stream()
                    .anyMatch(m -> m.getString().contains("corpse_reroll.interrupted.released")));
        } finally {
            // The corpse is removed and the player's data restored even if an assertion fails.
            corpse.m_146870_();
            data.deserializeNBT(saved);
        }
    }
}
