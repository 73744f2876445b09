/*
 * Checks the nine heavens thunder prison domain through two routes. The first casts it as the
 * player through the network channel, with the qi cost deducted, and follows it through a storm, a
 * strike on a cow dwelling inside and the weather's return after the outro. The second builds the
 * owner, summon, cow, domain and strike entities by hand and drives the handler's tick and strike
 * methods directly. That second test shows that the owner's own summon is neither tracked nor hurt
 * by a splash. The `asCaster` helper snapshots the player's cultivation NBT, position, facing and
 * health, and restores them in a finally block.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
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

/** The nine heavens thunder prison, cast by the player through the channel's cast request. */
class NineHeavensThunderPrisonHandlerTest {
    /**
     * Centre of this test's region, far along x so the floor and spawned bodies do not meet those
     * of other tests.
     */
    private static final BlockPos CENTER = new BlockPos(2900, 63, 100);

    /**
     * Writes the given block state over a 25 by 25 square at the centre's height, since dx and dz
     * each run from -12 to 12, giving 625 blocks. Called once to lay the floor and once to clear
     * it.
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
        // The whole cultivation state is captured as NBT so that learned spells, slots, realm and
        // qi changed below can be undone in one step at the end.
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        float health = host.player.m_21223_();
        // The floor is laid before the try, so the finally block that clears it only runs once the
        // floor exists.
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            // Adding 0.5 to the block coordinates places the player in the middle of the centre
            // block rather than on its corner.
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            host.player.m_146926_(30.0F);
            host.player.m_146922_(-90.0F);
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            // The caster gets a high realm and the given qi here; a test body may lower the realm
            // again before casting, as the first test does.
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(qi);
            body.accept(host, data);
        } finally {
            // Cleanup runs in reverse: floor, position, facing, health, and the cultivation data
            // last, so nothing the body changed survives into the next test.
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            host.player.m_21153_(health);
            data.deserializeNBT(saved);
        }
    }

    /**
     * Sends the same cast request a client would, so the server-side packet path, not a direct
     * handler call, raises the domain.
     */
    private static void cast() {
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    @Test
    void theDomainBringsThunderStrikesABodyThatStaysInItAndGivesTheWeatherBack() {
        asCaster(Spell.NINE_HEAVENS_THUNDER_PRISON, 200L, (host, data) -> {
            // Records the weather before the cast so the last assertion can compare against it
            // rather than against a fixed value.
            boolean thundering = host.level.m_46470_();
            Cow cow = EntityType.f_20557_.m_20615_(host.level);
            NineHeavensThunderPrisonEntity domain = null;
            try {
                data.setRealm(Realm.MAHAYANA);
                cast();
                domain = NineHeavensThunderPrisonHandler.activeDomain(host.player);
                assertNotNull(domain);
                // With 200 qi, the remainder must equal 200 minus the spell's cost, which shows
                // the cost was taken exactly once.
                assertEquals(200L - Spell.NINE_HEAVENS_THUNDER_PRISON.qiCost(), data.getCurrentQi());
                Vec3 center = domain.m_20182_();
                assertTrue(NineHeavensThunderPrisonHandler.isInsideDomain(domain, center));
                // The cow stands 2 blocks from the domain's centre along x, inside the domain as
                // the assertion above shows for the centre itself.
                cow.m_6034_(center.f_82479_ + 2.0D, 64.0D, center.f_82481_);
                host.level.m_7967_(cow);
                float health = cow.m_21223_();
                host.tick(2);
                assertTrue(host.level.m_46470_(), "the domain brings a thunderstorm");
                // Waits one slow strike interval plus the warning delay, so at least one strike
                // can land on the cow.
                host.tick(NineHeavensThunderPrisonHandler.SLOW_INTERVAL_TICKS + NineHeavensThunderPrisonHandler.WARNING_TICKS);
                assertTrue(cow.m_21223_() < health, "a body that dwells in the prison is struck");
                // Ending the domain by hand must report true and clear the player's active domain.
                // The outro ticks that follow let it hand the weather back.
                assertTrue(NineHeavensThunderPrisonHandler.finish(domain, NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP));
                assertNull(NineHeavensThunderPrisonHandler.activeDomain(host.player));
                host.tick(NineHeavensThunderPrisonEntity.OUTRO_TICKS + 2);
                assertEquals(thundering, host.level.m_46470_(), "the weather is given back");
            } finally {
                cow.m_146870_();
                // Runs whether or not the try body finished; `domain` may still be null if the
                // cast assertion failed first.
                NineHeavensThunderPrisonHandler.finish(domain, NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP);
                if (domain != null) {
                    domain.m_146870_();
                }
            }
        });
    }

    @Test
    void theOwnersSummonIsNeitherTrackedNorSplashedByItsDomain() {
        Launcher host = TestHost.get();
        com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity owner =
                com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        com.teldavo.cultivation.entity.WoodenGuardianEntity summon =
                com.teldavo.cultivation.registry.ModEntities.WOODEN_GUARDIAN.get().m_20615_(host.level);
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        NineHeavensThunderPrisonEntity domain = com.teldavo.cultivation.registry.ModEntities.NINE_HEAVENS_THUNDER_PRISON.get().m_20615_(host.level);
        com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity strike =
                com.teldavo.cultivation.registry.ModEntities.NINE_HEAVENS_THUNDER_STRIKE.get().m_20615_(host.level);
        try {
            owner.m_6034_(184_300.5D, 64.0D, 100.5D);
            owner.m_21557_(true);
            host.level.m_7967_(owner);
            summon.configure(owner, 1L, 0);
            summon.m_6034_(184_303.5D, 64.0D, 100.5D);
            host.level.m_7967_(summon);
            cow.m_6034_(184_304.5D, 64.0D, 100.5D);
            cow.m_21557_(true);
            host.level.m_7967_(cow);
            // Owner is the cultivator; the centre is 2 blocks from the owner, with the summon 1
            // block and the cow 2 blocks from it. The start tick is clamped to at least 1 so it
            // stays positive when the world's game time is 0.
            domain.configure(owner, new Vec3(184_302.5D, 64.0D, 100.5D), Math.max(1L, host.level.m_46467_()), 7, 1000.0F, null);
            host.level.m_7967_(domain);
            // One controller tick runs first, then ten domain ticks; the cow's dwell count of 10
            // shows one increment per `processDomainTick` call.
            NineHeavensThunderPrisonHandler.onControllerTick(host.level, domain);
            for (int tick = 0; tick < 10; tick++) NineHeavensThunderPrisonHandler.processDomainTick(host.level, domain);
            assertEquals(10, domain.targetState(cow.m_20148_()).dwellTicks());
            assertEquals(0, domain.targetState(summon.m_20148_()).dwellTicks(), "the owner's own summon is not tracked");
            // A strike locked on the cow, a block from the summon, splashes the cow alone.
            strike.configure(owner, domain, cow.m_20148_(), cow.m_20182_(), 1000.0F, 1, 1, 11);
            host.level.m_7967_(strike);
            float summonHealth = summon.m_21223_();
            // The strike is resolved with the same owner, so the splash check below sees the
            // owner's summon standing beside the locked target.
            NineHeavensThunderPrisonHandler.resolveStrike(host.level, strike, owner);
            assertEquals(summonHealth, summon.m_21223_());
        } finally {
            strike.m_146870_();
            domain.m_146870_();
            cow.m_146870_();
            summon.m_146870_();
            owner.m_146870_();
        }
    }
}

