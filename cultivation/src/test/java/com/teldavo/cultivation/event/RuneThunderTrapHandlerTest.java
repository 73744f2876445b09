/*
 * Exercises the rune thunder trap from three sides. A player cast is sent as a CastSpellPacket
 * over ModNetwork.CHANNEL, an NPC cast goes through NpcSpellCaster.castWithOutcome, and
 * RuneThunderTrapPlacementRules.buildPlacement is asked about single blocks. Player tests run
 * inside run, which snapshots the capability, position and view angles and lays a stone floor.
 * Afterwards run finishes every active trap of the player, refills the floor with f_50016_ and
 * restores the snapshot. Each test keeps to its own far-off coordinates, so floors and traps from
 * different tests never meet.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rune thunder trap, cast by the player through the channel's cast request, and by an NPC. */
class RuneThunderTrapHandlerTest {
    /**
     * The floor is laid at y 63, and cast stands the player at y 64 on top of it.
     */
    private static final BlockPos CENTER = new BlockPos(2010, 63, 10);

    /**
     * Fills the 25 by 25 square from -12 to +12 around CENTER at CENTER's height; run calls it
     * with stone before the body and with f_50016_ after it.
     */
    private static void floor(Launcher host, BlockState state) {
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), state, 3);
            }
        }
    }

    /** Stands the player on a stone floor in this test's region, looking down, with the trap selected. */
    private static void cast(Launcher host, CultivationData data, long qi, float pitch) {
        host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
        // The pitch decides whether the cast finds ground: 30 degrees looks down onto the floor
        // and lays a trap, while the -30 used in one test finds no ground.
        host.player.m_146926_(pitch);
        data.learnSpell(Spell.RUNE_THUNDER_TRAP);
        data.setSpellEnabled(Spell.RUNE_THUNDER_TRAP, true);
        data.setEquippedSpellAt(0, Spell.RUNE_THUNDER_TRAP.id());
        data.setSelectedSpellSlot(0);
        // The spell is learned, enabled, equipped in slot 0 and selected, with the highest realm,
        // so the tests can vary ground and qi alone.
        data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
        data.setCurrentQi(qi);
        // The cast is sent through the network channel only after all state is set, as a client
        // request would arrive.
        ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
    }

    private static void run(Consumer<CultivationData> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        float yaw = host.player.m_146908_();
        floor(host, Blocks.f_50069_.m_49966_());
        try {
            body.accept(data);
        } finally {
            // Every trap the player still owns is passed to finish, so none outlives the test even
            // when an assert failed.
            RuneThunderTrapHandler.activeTrapsForOwner(host.player.m_20148_())
                    .forEach(trap -> RuneThunderTrapHandler.finish(trap, null));
            floor(host, Blocks.f_50016_.m_49966_());
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            host.player.m_146922_(yaw);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aCastSpendsTenQiAndLaysATrapThatArmsAndStrikesAnEnemyOnIt() {
        Launcher host = TestHost.get();
        run(data -> {
            // Casting with 20 qi leaves 10, which shows the cost of ten.
            cast(host, data, 20L, 30.0F);
            List<RuneThunderTrapEntity> traps = RuneThunderTrapHandler.activeTrapsForOwner(host.player.m_20148_());
            assertEquals(1, traps.size());
            assertEquals(10L, data.getCurrentQi());
            RuneThunderTrapEntity trap = traps.get(0);
            // A fresh trap is not armed yet. The cow is placed on it, and after ARMING_TICKS its
            // release reason must be TRIGGERED.
            assertFalse(trap.isArmed());
            Cow cow = EntityType.f_20557_.m_20615_(host.level);
            cow.m_6034_(trap.m_20185_(), trap.m_20186_(), trap.m_20189_());
            host.level.m_7967_(cow);
            float health = cow.m_21223_();
            try {
                host.tick(RuneThunderTrapEntity.ARMING_TICKS);
                assertEquals(RuneThunderTrapEntity.ReleaseReason.TRIGGERED, trap.releaseReason());
                assertTrue(cow.m_21223_() < health, "the enemy on the rune is struck");
                MobEffectInstance slow = cow.m_21124_(MobEffects.f_19597_);
                assertEquals(RuneThunderTrapHandler.SLOW_AMPLIFIER, slow.m_19564_());
                // The slow may already have ticked once since it was applied, so
                // SLOW_DURATION_TICKS or one less is accepted.
                assertTrue(slow.m_19557_() <= RuneThunderTrapHandler.SLOW_DURATION_TICKS
                        && slow.m_19557_() >= RuneThunderTrapHandler.SLOW_DURATION_TICKS - 1, "slowed for two seconds");
            } finally {
                cow.m_146870_();
            }
        });
    }

    @Test
    void aCastWithoutGroundOrQiLaysNothingAndTheSixthTrapReplacesTheOldest() {
        Launcher host = TestHost.get();
        run(data -> {
            // Looking up finds no ground, so no trap appears and all 100 qi stay. Then 9 qi, one
            // short of the cost, lays nothing and spends nothing.
            cast(host, data, 100L, -30.0F);
            assertEquals(0, RuneThunderTrapHandler.activeTrapsForOwner(host.player.m_20148_()).size());
            assertEquals(100L, data.getCurrentQi(), "a failed placement spends no qi");
            cast(host, data, 9L, 30.0F);
            assertEquals(0, RuneThunderTrapHandler.activeTrapsForOwner(host.player.m_20148_()).size());
            assertEquals(9L, data.getCurrentQi());
            RuneThunderTrapEntity first = null;
            // MAX_TRAPS_PER_OWNER + 1 casts are made, each with 10 qi and a yaw 60 degrees further
            // round, so the traps land on different spots. The first trap is remembered so the
            // test can show the extra cast released it as REPLACED.
            for (int i = 0; i < RuneThunderTrapHandler.MAX_TRAPS_PER_OWNER + 1; i++) {
                host.player.m_146922_(i * 60.0F);
                cast(host, data, 10L, 30.0F);
                if (first == null) {
                    first = RuneThunderTrapHandler.activeTrapsForOwner(host.player.m_20148_()).get(0);
                }
            }
            List<RuneThunderTrapEntity> traps = RuneThunderTrapHandler.activeTrapsForOwner(host.player.m_20148_());
            assertEquals(RuneThunderTrapHandler.MAX_TRAPS_PER_OWNER, traps.size());
            assertFalse(traps.contains(first));
            assertEquals(RuneThunderTrapEntity.ReleaseReason.REPLACED, first.releaseReason());
        });
    }
    @Test
    void anNpcLaysItsRuneBetweenItselfAndItsThreatThroughItsOwnEntry() {
        Launcher host = TestHost.get();
        BlockPos center = new BlockPos(188_500, 63, 10);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie threat = EntityType.f_20501_.m_20615_(host.level);
        // A 17 by 17 stone floor around this test's own center, refilled with f_50016_ in finally.
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) host.level.m_7731_(center.m_7918_(dx, 0, dz), Blocks.f_50069_.m_49966_(), 3);
        try {
            npc.m_6034_(center.m_123341_() + 0.5D, 64.0D, center.m_123343_() + 0.5D);
            // The threat stands 6 blocks along +x from the NPC, so a trap between 0.5 and 6 blocks
            // along x lies toward it and short of it.
            threat.m_6034_(center.m_123341_() + 6.5D, 64.0D, center.m_123343_() + 0.5D);
            threat.m_21557_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(threat);
            npc.forceLearnSpellForGameTest(Spell.RUNE_THUNDER_TRAP);
            // The test hooks give the NPC the spell and 100 qi, so the cast has what it needs to
            // spend.
            npc.setCombatQiForGameTest(100L, 100L);
            // The outcome lists the entities the cast spawned, so the trap is found without
            // searching the level.
            List<RuneThunderTrapEntity> traps = NpcSpellCaster.castWithOutcome(npc, Spell.RUNE_THUNDER_TRAP, threat)
                    .spawnedEntitiesOfType(RuneThunderTrapEntity.class);
            assertEquals(1, traps.size());
            double ahead = traps.get(0).m_20185_() - npc.m_20185_();
            assertTrue(ahead > 0.5D && ahead < 6.0D, "toward the threat, near the caster");
        } finally {
            RuneThunderTrapHandler.activeTrapsForOwner(npc.m_20148_()).forEach(trap -> RuneThunderTrapHandler.finish(trap, null));
            npc.m_146870_();
            threat.m_146870_();
            for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) host.level.m_7731_(center.m_7918_(dx, 0, dz), Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aRuneIsLaidOverATorchButNotOnSeagrassWhichStandsInWater() {
        Launcher host = TestHost.get();
        // A single stone block with a torch on top, and seagrass three blocks along x, all at
        // coordinates no other test uses.
        BlockPos ground = new BlockPos(215_000, 63, 10);
        BlockPos seagrass = ground.m_7918_(3, 0, 0);
        host.level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        host.level.m_7731_(ground.m_7494_(), Blocks.f_50081_.m_49966_(), 3);
        host.level.m_7731_(seagrass, Blocks.f_50037_.m_49966_(), 3);
        try {
            // buildPlacement is called directly, without a cast, so only the ground rules are
            // tested: the torch above the stone still gives SUCCESS, while seagrass gives
            // INVALID_GROUND.
            assertEquals(RuneThunderTrapHandler.FailureReason.SUCCESS,
                    RuneThunderTrapPlacementRules.buildPlacement(host.level, host.player, ground).reason());
            assertEquals(RuneThunderTrapHandler.FailureReason.INVALID_GROUND,
                    RuneThunderTrapPlacementRules.buildPlacement(host.level, host.player, seagrass).reason());
        } finally {
            for (BlockPos pos : new BlockPos[] {ground, ground.m_7494_(), seagrass}) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
