/*
 * Casts Spell Reflection through the mod's packets on the shared player and follows the field
 * entity through its phases. asCaster prepares each test: it lays a stone floor and stands the
 * player at its center facing a fixed way. It then equips the spell in slot 0 with a chosen Qi. In
 * its finally block it removes the floor and restores position, facing, health and the NBT
 * snapshot. One test catches an arrow and recasts to throw it back; the other opens a held curtain
 * and closes it empty.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.EndChargeSpellPacket;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.Arrow;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The spell reflection channel, cast by the player through the channel's cast request. */
class SpellReflectionHandlerTest {
    /**
     * Center of this test's region; the floor is laid one block below the height the player is put
     * at.
     */
    private static final BlockPos CENTER = new BlockPos(2500, 63, 100);

    /**
     * Writes the given state to every position of a 25 by 25 square at the CENTER height, 625
     * positions in all.
     */
    private static void floor(Launcher host, BlockState state) {
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), state, 3);
            }
        }
    }

    /** The player stands on a stone floor in this test's region with the spell selected; all is put back after. */
    private static void asCaster(Spell spell, long qi, BiConsumer<Launcher, CultivationData> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        // Health is captured here and written back through m_21153_ in the finally block.
        float health = host.player.m_21223_();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.player.m_146926_(0.0F);
            host.player.m_146922_(-90.0F);
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(qi);
            body.accept(host, data);
        } finally {
            // The floor is replaced with the Blocks.f_50016_ state first, so the region is undone
            // even if the body throws.
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }

    /**
     * Sends one CastSpellPacket. The tests use it both to open the field and, as a recast, to
     * release what the field holds.
     */
    private static void cast() {
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    @Test
    void anIncomingArrowIsCaughtAndARecastSendsItBackAsThePlayers() {
        asCaster(Spell.SPELL_REFLECTION, 100L, (host, data) -> {
            Cow shooter = EntityType.f_20557_.m_20615_(host.level);
            shooter.m_6034_(CENTER.m_123341_() + 8.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.level.m_7967_(shooter);
            Arrow arrow = new Arrow(host.level, shooter);
            SpellReflectionFieldEntity field = null;
            try {
                cast();
                field = SpellReflectionHandler.activeField(host.player);
                assertNotNull(field);
                assertEquals(SpellReflectionFieldEntity.Phase.WINDOW, field.phase());
                // Trace: starting at 100, one cast leaves 100 minus qiCost, and the same figure
                // must still stand after the catch.
                assertEquals(100L - Spell.SPELL_REFLECTION.qiCost(), data.getCurrentQi());
                Vec3 look = host.player.m_20154_().m_82541_();
                Vec3 from = host.player.m_146892_().m_82549_(look.m_82490_(4.1D));
                arrow.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
                arrow.m_20256_(look.m_82490_(-0.75D));
                arrow.m_36781_(10.0D);
                arrow.m_20242_(true);
                host.level.m_7967_(arrow);
                // Ticks until the phase leaves WINDOW, at most ten times, so a miss shows up as a
                // failed HOLDING assertion.
                for (int tick = 0; tick < 10 && field.phase() == SpellReflectionFieldEntity.Phase.WINDOW; tick++) {
                    host.tick(1);
                }
                assertEquals(SpellReflectionFieldEntity.Phase.HOLDING, field.phase());
                assertEquals(arrow.m_20148_(), field.capturedUuid());
                // While held, the arrow still belongs to the cow; only the recast hands ownership
                // to the player.
                assertSame(shooter, arrow.m_19749_(), "a held arrow keeps its owner until it is let go");
                assertEquals(100L - Spell.SPELL_REFLECTION.qiCost(), data.getCurrentQi(), "catching costs nothing more");
                cast();
                assertEquals(SpellReflectionFieldEntity.Phase.MANUAL_RELEASE, field.phase());
                assertSame(host.player, arrow.m_19749_());
                assertTrue(arrow.m_20184_().m_82526_(look) > 0.0D, "the arrow flies off the way the player looks");
            } finally {
                shooter.m_146870_();
                arrow.m_146870_();
                // The channel is cancelled and the field removed here, inside the lambda, before
                // asCaster restores the player's data.
                SpellReflectionHandler.cancelPlayerChannel(host.player);
                if (field != null) {
                    field.m_146870_();
                }
            }
        });
    }

    @Test
    void aHeldCurtainOpensOnThePressAndLettingGoWithNothingCaughtClosesItWithoutASecondPayment() {
        asCaster(Spell.SPELL_REFLECTION, 100L, (host, data) -> {
            try {
                ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
                SpellReflectionFieldEntity field = SpellReflectionHandler.activeField(host.player);
                assertNotNull(field);
                assertTrue(data.isCharging());
                long qi = data.getCurrentQi();
                // Checked with <= rather than an exact figure, so opening may take more than one
                // qiCost. The value read here is the baseline for the release check.
                assertTrue(qi <= 100L - Spell.SPELL_REFLECTION.qiCost());
                // Ending the charge with nothing caught closes the curtain, and Qi must match the
                // baseline exactly.
                ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
                assertFalse(data.isCharging());
                assertNull(SpellReflectionHandler.activeField(host.player), "the empty curtain closes on release");
                assertEquals(qi, data.getCurrentQi(), "closing costs nothing more");
            } finally {
                SpellReflectionHandler.cancelPlayerChannel(host.player);
            }
        });
    }
}
