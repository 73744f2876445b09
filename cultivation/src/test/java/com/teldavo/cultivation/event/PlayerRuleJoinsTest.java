/*
 * The first test runs a survived Golden Core peak tribulation twice. Holding one Nascent
 * Breakthrough Pill credit, the player advances to Nascent Soul and the credit is spent. Without
 * the credit, the tribulation ends with the realm unchanged. The second test posts a death Clone
 * event for a new body with the old body's UUID. The item row owed to the old body must then be
 * delivered to the new one. The third test has Ore Refining, on its own cadence, turn one of two
 * raw materials into one smelted item within 40 ticks while Qi is available. The tests that change
 * cultivation data restore it from saved NBT.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The player's rules joined to their jobs: the breakthrough's settlement, the clone's owed items, Ore Refining. */
class PlayerRuleJoinsTest {
    @Test
    void theSurvivedTribulationSpendsTheNascentTicketOrAdvancesNothing() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.setIdentityId(Identity.FARMER.id());
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSubStage(SubStage.PEAK);
            data.progression().addCredit("nascent_breakthrough_pill", 1L);
            // The tribulation starts only after the ticket credit is in place, because the
            // breakthrough settlement checks that credit.
            data.startTribulation(0, 1, 1);
            // The tick count covers the opening delay, the player's spawn-invulnerable ticks and
            // two more ticks, which is enough for the tribulation to be survived and settled.
            host.tick(2 + TribulationHandler.OPENING_DELAY + TribulationHandler.spawnInvulnerableTicks(host.player));
            assertEquals(Realm.NASCENT_SOUL, data.getRealm());
            assertEquals(0L, data.progression().credit("nascent_breakthrough_pill"));

            data.setRealm(Realm.GOLDEN_CORE);
            data.setSubStage(SubStage.PEAK);
            data.startTribulation(0, 1, 1);
            // This run waits only the opening delay plus two ticks, and that is enough for the
            // tribulation to end without a ticket.
            host.tick(2 + TribulationHandler.OPENING_DELAY);
            assertFalse(data.isInTribulation());
            assertEquals(Realm.GOLDEN_CORE, data.getRealm(), "no ticket, no advance");
        } finally {
            // The tribulation is cleared before the NBT restore, so no tribulation keeps running
            // if an assertion fails midway.
            data.clearTribulation();
            data.deserializeNBT(saved);
        }
    }

    @Test
    void theNewBodyIsStillOwedTheOldBodysItems() {
        Launcher host = TestHost.get();
        ServerPlayer original = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Owed"));
        PlayerItemReturn.addPendingRowsForGameTest(original, List.of(new ItemStack(Items.f_42416_, 5)));
        // The clone shares the original's UUID, the same player in a new body, and only the name
        // profile is rebuilt.
        ServerPlayer clone = new ServerPlayer(host.server, host.level, new GameProfile(original.m_20148_(), "Owed"));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, original, true));
        // The result of 1 counts the one pending row delivered to the new body.
        assertEquals(1, PlayerItemReturn.retryPending(clone));
        assertEquals(5, clone.m_150109_().m_18947_(Items.f_42416_));
    }

    @Test
    void oreRefiningSmeltsOneRawMaterialOnItsCadenceForQi() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            data.learnSpell(Spell.ORE_REFINING);
            data.setCurrentQi(10L);
            host.player.m_150109_().m_36054_(new ItemStack(Items.f_151050_, 2));
            // Forty ticks are enough for exactly one cadence step: 2 raw in, leaving 1 raw and 1
            // smelted.
            host.tick(40);
            assertEquals(1, host.player.m_150109_().m_18947_(Items.f_42416_));
            assertEquals(1, host.player.m_150109_().m_18947_(Items.f_151050_));
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
