/*
 * Checks the blood shadow dash in two ways. First, the dash is the player's escape technique,
 * driven by key press and release packets. Second, a mob casts it directly along a line that holds
 * a teammate. The player test uses the same floor-and-caster setup as the other spell tests. It
 * expects the health and qi costs at once, then a move of more than a block along x but no further
 * than MAX_DISTANCE. The team test puts two mobs of one scoreboard team three blocks apart and
 * advances the dash entity by hand for up to 14 ticks. It expects the ally's health to stay
 * unchanged.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.network.EscapeTechniqueInputPacket;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The blood shadow dash, cast by the player through the channel's cast request. */
class BloodShadowDashHandlerTest {
    /**
     * Floor centre for this test, far enough along x from the other spell tests' centres that the
     * 25-wide floors do not overlap.
     */
    private static final BlockPos CENTER = new BlockPos(3200, 63, 100);

    /**
     * Sets the same 25 by 25 square as the other spell tests, used to lay the floor and later to
     * clear it.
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
        // Saved before the floor and player change, so the finally block restores everything even
        // if the body throws.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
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
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }


    /**
     * The escape input packets take the direction as a byte, so the int constant is narrowed once
     * here.
     */
    private static final byte FORWARD = (byte) EscapeTechniqueInput.FORWARD;

    @Test
    void theDashCarriesThePlayerForwardForItsBloodAndQi() {
        asCaster(Spell.BLOOD_SHADOW_DASH, 100L, (host, data) -> {
            // Health is fixed at 16, so the expected value after paying is 16 minus HEALTH_COST.
            host.player.m_21153_(16.0F);
            Vec3 start = host.player.m_20182_();
            // An escape technique is equipped on its own key and pressed, not cast from the wheel.
            data.setEquippedEscapeTechniqueId(Spell.BLOOD_SHADOW_DASH.id());
            // Both packets are handled before the costs are checked, so the dash has already been
            // paid for at that point.
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, FORWARD));
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, FORWARD));
            assertEquals(16.0F - BloodShadowDashHandler.HEALTH_COST, host.player.m_21223_(), 1.0E-4F);
            assertEquals(100L - Spell.BLOOD_SHADOW_DASH.qiCost(), data.getCurrentQi());
            // Waits five ticks past the dash length, so the move is complete before it is
            // measured.
            host.tick(BloodShadowDashHandler.DASH_DURATION_TICKS + 5);
            Vec3 moved = host.player.m_20182_().m_82546_(start);
            assertTrue(moved.f_82479_ > 1.0D, "the dash goes the way the player faces: " + moved);
            // The whole displacement, not just its x part, must stay within MAX_DISTANCE plus a
            // small tolerance.
            assertTrue(moved.m_82553_() <= BloodShadowDashHandler.MAX_DISTANCE + 1.0E-3D);
        });
    }

    @Test
    void theRoutePassesThroughAnAllyOfTheCastersTeamUnhurt() {
        Launcher host = TestHost.get();
        net.minecraft.world.scores.Scoreboard scoreboard = host.level.m_6188_();
        // A throwaway team, removed in the finally block.
        net.minecraft.world.scores.PlayerTeam team = scoreboard.m_83492_("blood_dash_allies");
        net.minecraft.world.entity.monster.Zombie caster = net.minecraft.world.entity.EntityType.f_20458_.m_20615_(host.level);
        net.minecraft.world.entity.monster.Zombie ally = net.minecraft.world.entity.EntityType.f_20458_.m_20615_(host.level);
        com.teldavo.cultivation.entity.BloodShadowDashEntity dash = null;
        try {
            caster.m_7678_(184_200.5D, 64.0D, 100.5D, 0.0F, 0.0F);
            // The ally stands three blocks further along x, in the path of a dash aimed along +x.
            ally.m_7678_(184_203.5D, 64.0D, 100.5D, 0.0F, 0.0F);
            caster.m_21557_(true);
            ally.m_21557_(true);
            host.level.m_7967_(caster);
            host.level.m_7967_(ally);
            scoreboard.m_6546_(caster.m_6302_(), team);
            scoreboard.m_6546_(ally.m_6302_(), team);
            float health = ally.m_21223_();
            // Calls the handler directly with an x-direction vector, with no packets. The dash it
            // returns may be null.
            dash = BloodShadowDashHandler.cast(caster, new Vec3(1.0D, 0.0D, 0.0D)).dash();
            // Ticks the dash by hand at most 14 times, and stops early once it ends or if none was
            // made.
            for (int tick = 0; tick < 14 && dash != null && dash.isEffectActive(); tick++) {
                dash.m_8119_();
            }
            assertEquals(health, ally.m_21223_(), "a teammate is no target of the route");
        } finally {
            // The dash is removed only if one was made.
            if (dash != null) dash.m_146870_();
            scoreboard.m_83475_(team);
            caster.m_146870_();
            ally.m_146870_();
        }
    }
}

