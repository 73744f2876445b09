/*
 * GameTests for the Personal Spirit Shield on wandering cultivator NPCs. The first test spawns an
 * NPC that knows the shield, has a zombie hit it, and checks that the hit is cancelled, Qi is
 * spent and a barrier transaction is committed. It then checks the barrier blocks' properties and
 * update flags, moves the NPC two blocks and waits for a listener to report the relocation.
 * Finally it checks that a prepared path and fence next to the new shell stay unchanged and clears
 * the shield. The second test checks shield retaliation against a player attacker and a zombie
 * attacker, once the spawned entities are indexed. Each test shares its state through captured
 * arrays and finishes by running a cleanup step.
 */
package com.teldavo.cultivation.entity.npc;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {
    private static final TagKey<Block> TCONSTRUCT_STRUCTURE_AIR =
            TagKey.m_203882_(
                    Registries.f_256747_,
                    Objects.requireNonNull(
                            ResourceLocation.m_135820_("tconstruct:structure_air")));

    /**
     * Flow of this test: hit the NPC synchronously, check the committed barrier, prepare a path
     * and fence beside a cell the moved shell should cover, then move the NPC. A tick callback
     * waits for the relocation result, and a check scheduled two ticks later runs before the test
     * succeeds.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void npcPersonalSpiritShieldBlocksDamageWhenKnown(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // A null result fails the check on the next line with its message, so the unguarded uses
        // of npc below only run with a created entity.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "Expected to create a wandering cultivator for shield regression");
        // The tag goes in as the spawn-data argument, so the NPC starts at BODY_INTEGRATION and
        // not at whatever realm the spawn would otherwise pick.
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        npc.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG, null, forcedRealm);
        npc.m_21557_(true);
        npc.makeEphemeralForGameTest();
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        npc.setCombatQiForGameTest(5_000L, 5_000L);
        // The NPC stands at (4,3,4) and the zombie at (5,3,4), one block along X, turned with yaw
        // 180 to face it. The +0.5 centres each entity on its block in X and Z.
        BlockPos npcPos = helper.m_177449_(new BlockPos(4, 3, 4));
        npc.m_7678_(npcPos.m_123341_() + 0.5, npcPos.m_123342_(), npcPos.m_123343_() + 0.5, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, npc,
                "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(npc),
                "Personal Spirit Shield NPC spawn transaction should commit");
        helper.m_246336_(npc.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "NPC should know Personal Spirit Shield before the hit");
        Zombie attacker = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(attacker != null, "Expected to create a melee attacker for shield regression");
        attacker.m_21557_(true);
        BlockPos attackerPos = helper.m_177449_(new BlockPos(5, 3, 4));
        attacker.m_7678_(attackerPos.m_123341_() + 0.5, attackerPos.m_123342_(), attackerPos.m_123343_() + 0.5, 180.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, attacker,
                "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(attacker),
                "Personal Spirit Shield attacker spawn transaction should commit");

        // Single-element arrays let the lambdas below change shared state. environmentFixture
        // holds the barrier cell, the path and the fence, in that order. environmentOriginals
        // holds the states the path and fence had before they were replaced, so cleanup can put
        // them back.
        PersonalSpiritShieldHandler.BarrierUpdateListener[] listenerRef =
                new PersonalSpiritShieldHandler.BarrierUpdateListener[1];
        boolean[] finished = {false};
        boolean[] environmentCheckScheduled = {false};
        BlockPos[] environmentFixture = new BlockPos[3];
        BlockState[] environmentOriginals = new BlockState[2];
        // Cleanup can run from any of the four failure or success paths. The null checks let it
        // run before the listener exists or before the environment was prepared. In that case it
        // only restores what was actually changed, then drops the NPC from sect data and discards
        // both entities.
        Runnable cleanup = () -> {
            if (listenerRef[0] != null) {
                PersonalSpiritShieldHandler.removeBarrierUpdateListenerForGameTest(npc, listenerRef[0]);
            }
            PersonalSpiritShieldHandler.clearShieldForTest(npc);
            if (environmentFixture[1] != null && environmentOriginals[0] != null) {
                level.m_7731_(environmentFixture[1], environmentOriginals[0], 3);
            }
            if (environmentFixture[2] != null && environmentOriginals[1] != null) {
                level.m_7731_(environmentFixture[2], environmentOriginals[1], 3);
            }
            SectSavedData.get(level).removeNpcMember(npc);
            npc.m_146870_();
            attacker.m_146870_();
        };
        try {
            float healthBefore = npc.m_21223_();
            long qiBefore = npc.getCurrentQi();
            // Four damage from a mob-attack source owned by the zombie. A false return means the
            // hit was fully cancelled, and that is what the next check requires.
            boolean damaged = npc.m_6469_(level.m_269111_().m_269333_(attacker), 4.0F);

            helper.m_246336_(!damaged, "NPC Personal Spirit Shield should fully cancel a small melee hit");
            // A tolerance of 0.001 allows for float rounding while still rejecting any real health
            // loss.
            helper.m_246336_(Math.abs(npc.m_21223_() - healthBefore) <= 1.0E-3F,
                    "NPC Personal Spirit Shield should prevent health loss");
            helper.m_246336_(npc.getCurrentQi() <= qiBefore - 100L,
                    "NPC Personal Spirit Shield should spend the 100 Qi trigger cost");
            // The initial result supplies the baseline revision that the relocation listener and
            // the later checks compare against.
            PersonalSpiritShieldHandler.BarrierUpdateResult initialTransaction =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(npc);
            helper.m_246336_(initialTransaction != null
                            && initialTransaction.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED,
                    "The setup hit should commit one authoritative barrier placement transaction");
            Set<BlockPos> firstShieldBlocks = initialTransaction.activeBlocks();
            helper.m_246336_(!firstShieldBlocks.isEmpty(),
                    "NPC Personal Spirit Shield should place temporary invisible barrier blocks");
            helper.m_246336_(firstShieldBlocks.equals(
                            PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)),
                    "The initial barrier transaction must match the active shield registry");
            // Simulates a failed owner lookup. The owner must be reported as RETAINED_RECENT, and
            // the committed block set must be exactly the same afterwards.
            helper.m_246336_(PersonalSpiritShieldHandler.simulateOwnerIndexMissForGameTest(npc)
                            == PersonalSpiritShieldHandler.OwnerLookupCleanupResult.RETAINED_RECENT,
                    "A recent owner must survive one temporarily missing UUID-index lookup");
            helper.m_246336_(firstShieldBlocks.equals(
                            PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)),
                    "A temporary owner-index miss must preserve the committed barrier transaction");
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(npc) > 0.0,
                    "NPC Personal Spirit Shield should expose a positive shield value for status bars");
            Vec3 npcCenter = npc.m_20182_().m_82520_(0.0, npc.m_20206_() * 0.56, 0.0);
            double nearestShieldDistance = firstShieldBlocks.stream()
                    .mapToDouble(pos -> Vec3.m_82512_(pos).m_82554_(npcCenter))
                    .min()
                    .orElse(0.0);
            helper.m_246336_(nearestShieldDistance >= 2.75,
                    "Personal Spirit Shield sphere should stand away from the protected entity");
            // Each block must be the shield's own barrier block and not the sect barrier, and the
            // NPC must be able to pass through it. Its shape for the NPC's context must be empty,
            // while its shape for the empty context must be a full cube so projectiles still stop.
            for (BlockPos pos : firstShieldBlocks) {
                helper.m_246336_(level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                        "Personal Spirit Shield should place its own hidden barrier block");
                helper.m_246336_(!level.m_8055_(pos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                        "Personal Spirit Shield should not reuse the sect protection barrier block");
                helper.m_246336_(PersonalSpiritShieldHandler.entityMayPassPersonalShield(level, pos, npc),
                        "Living entities should pass through Personal Spirit Shield blocks");
                helper.m_246336_(level.m_8055_(pos)
                                .m_60651_(level, pos, CollisionContext.m_82750_(npc))
                                .m_83281_(),
                        "Living entities should not select or outline Personal Spirit Shield blocks");
                helper.m_246336_(!level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82749_()).m_83281_(),
                        "Personal Spirit Shield should still keep a solid default collision shape for projectiles");
                helper.m_246336_(!Shapes.m_83157_(
                                level.m_8055_(pos).m_60742_(level, pos, CollisionContext.m_82749_()),
                                Shapes.m_83144_(), BooleanOp.f_82687_),
                        "Personal Spirit Shield projectile collision must remain a full cube");
                // The last checks cover environment behaviour: not solid, not motion-blocking, no
                // sturdy face, not replaceable by either fluid, and tagged with the structure-air
                // tag.
                helper.m_246336_(!level.m_8055_(pos).m_280296_(),
                        "Personal Spirit Shield must not behave as a solid environmental neighbour");
                helper.m_246336_(!level.m_8055_(pos).m_280555_(),
                        "Personal Spirit Shield must stay outside motion-blocking heightmaps");
                helper.m_246336_(level.m_8055_(pos).m_60816_(level, pos).m_83281_(),
                        "Personal Spirit Shield must not expose sturdy support faces");
                helper.m_246336_(!level.m_8055_(pos).m_60722_(Fluids.f_76193_)
                                && !level.m_8055_(pos).m_60722_(Fluids.f_76195_),
                        "Personal Spirit Shield must not become fluid-replaceable while non-solid");
                helper.m_246336_(level.m_8055_(pos).m_204336_(TCONSTRUCT_STRUCTURE_AIR),
                        "Personal Spirit Shield must use Tinkers' official structure-air compatibility tag");
            }
            // 2 = sync clients, 16 = known shape, 1 = notify neighbours
            helper.m_246336_((PersonalSpiritShieldHandler.barrierBlockUpdateFlagsForTest()
                            & 2) != 0,
                    "Personal Spirit Shield block transactions must still synchronize clients");
            helper.m_246336_((PersonalSpiritShieldHandler.barrierBlockUpdateFlagsForTest()
                            & 0x10) != 0,
                    "Personal Spirit Shield block transactions must suppress neighbour-shape propagation");
            helper.m_246336_((PersonalSpiritShieldHandler.barrierBlockUpdateFlagsForTest()
                            & 1) == 0,
                    "Personal Spirit Shield block transactions must not notify environmental neighbours");
            helper.m_246336_(PersonalSpiritShieldHandler.barrierBlockUpdateFlagsForTest()
                            == 18,
                    "Personal Spirit Shield must use the exact client-sync, known-shape update profile");

            BlockPos environmentBarrierPos = firstShieldBlocks.stream()
                    .map(pos -> pos.m_7918_(2, 0, 0))
                    .filter(pos -> !firstShieldBlocks.contains(pos))
                    .filter(pos -> !firstShieldBlocks.contains(pos.m_7495_()))
                    .filter(pos -> !firstShieldBlocks.contains(pos.m_121945_(Direction.NORTH)))
                    .filter(pos -> level.m_8055_(pos).m_60795_())
                    .filter(pos -> level.m_8055_(pos.m_7495_()).m_60795_())
                    .filter(pos -> level.m_8055_(pos.m_121945_(Direction.NORTH)).m_60795_())
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException(
                            "Expected an air-only new shell cell for the neighbour-shape regression"));
            // The cell below becomes the path and the cell to the north becomes the fence. Their
            // old states are saved before the flag-3 placements, so cleanup can restore them.
            BlockPos pathPos = environmentBarrierPos.m_7495_();
            BlockPos fencePos = environmentBarrierPos.m_121945_(Direction.NORTH);
            environmentFixture[0] = environmentBarrierPos;
            environmentFixture[1] = pathPos;
            environmentFixture[2] = fencePos;
            environmentOriginals[0] = level.m_8055_(pathPos);
            environmentOriginals[1] = level.m_8055_(fencePos);
            level.m_7731_(pathPos, Blocks.f_152481_.m_49966_(), 3);
            level.m_7731_(fencePos, Blocks.f_50132_.m_49966_(), 3);
            // Expected states are read back after placement, not taken from the defaults, so any
            // shape the blocks settle into on placement counts as the baseline.
            BlockState expectedPath = level.m_8055_(pathPos);
            BlockState expectedFence = level.m_8055_(fencePos);

            // The zombie is discarded so nothing hits again, and the velocity is zeroed so the NPC
            // stays at exactly movedX. Otherwise the centre comparison within 1e-6 could fail.
            attacker.m_146870_();
            npc.m_20256_(Vec3.f_82478_);
            double movedX = npc.m_20185_() + 2.0;
            Vec3 expectedMovedCenter = new Vec3(
                    movedX,
                    npc.m_20186_() + npc.m_20206_() * 0.56,
                    npc.m_20189_());
            PersonalSpiritShieldHandler.BarrierUpdateResult[] relocationTransaction =
                    new PersonalSpiritShieldHandler.BarrierUpdateResult[1];
            // Only the first result with a revision newer than the initial one is kept. It must be
            // either REMOVED or aimed at the moved centre within a squared distance of 1e-6, which
            // is a distance of 0.001. Keeping REMOVED makes the tick check fail with that outcome
            // in its message.
            listenerRef[0] = result -> {
                if (relocationTransaction[0] == null
                        && result.revision() > initialTransaction.revision()) {
                    if (result.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.REMOVED
                            || result.targetCenter().m_82557_(expectedMovedCenter) <= 1.0E-6) {
                        relocationTransaction[0] = result;
                    }
                }
            };
            // Registration comes before the move, so a relocation produced by the move itself
            // cannot be missed.
            helper.m_246336_(PersonalSpiritShieldHandler.addBarrierUpdateListenerForGameTest(
                            npc, listenerRef[0]),
                    "The movement regression should subscribe to the active barrier transaction");
            npc.m_7678_(movedX, npc.m_20186_(), npc.m_20189_(), npc.m_146908_(), npc.m_146909_());
            // The guards make the body do nothing until the listener has recorded a result, and
            // again once the delayed check is scheduled or the test has finished. This way the
            // delayed check is scheduled at most once.
            helper.m_177423_(() -> {
                if (finished[0] || environmentCheckScheduled[0] || relocationTransaction[0] == null) {
                    return;
                }
                try {
                    PersonalSpiritShieldHandler.BarrierUpdateResult moved = relocationTransaction[0];
                    helper.m_246336_(moved.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED,
                            "NPC movement must commit a barrier relocation transaction, got "
                                    + moved.outcome());
                    helper.m_246336_(moved.revision() > initialTransaction.revision(),
                            "Barrier relocation must advance the transaction revision");
                    helper.m_246336_(moved.targetCenter().m_82557_(expectedMovedCenter) <= 1.0E-6,
                            "Barrier relocation must acknowledge the moved NPC center");
                    Set<BlockPos> movedShieldBlocks = moved.activeBlocks();
                    helper.m_246336_(!movedShieldBlocks.isEmpty(),
                            "Personal Spirit Shield blocks should still exist after the protected NPC moves");
                    helper.m_246336_(!movedShieldBlocks.equals(firstShieldBlocks),
                            "Personal Spirit Shield blocks should follow the protected NPC instead of staying behind");
                    helper.m_246336_(movedShieldBlocks.equals(
                                    PersonalSpiritShieldHandler.activeBarrierBlocksForTest(npc)),
                            "The committed movement transaction must match the active shield registry");
                    // A two-block shift overlaps only part of the old shell, so the transaction
                    // must both claim new cells and release obsolete ones.
                    helper.m_246336_(!moved.claimedBlocks().isEmpty()
                                    && !moved.releasedBlocks().isEmpty(),
                            "A two-block movement should claim the new shell before releasing obsolete blocks");
                    for (BlockPos pos : movedShieldBlocks) {
                        helper.m_246336_(level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                                "Every committed active shield position must contain a barrier block");
                    }
                    // Positions kept by the new shell are skipped. Every other old position must
                    // no longer hold a barrier.
                    for (BlockPos pos : firstShieldBlocks) {
                        if (movedShieldBlocks.contains(pos)) {
                            continue;
                        }
                        helper.m_246336_(!level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                                "Old Personal Spirit Shield blocks should be restored after movement");
                    }
                    // This confirms that the chosen cell is in the new shell, so the path and
                    // fence checks really sit next to a placed barrier.
                    helper.m_246336_(movedShieldBlocks.contains(environmentBarrierPos),
                            "The moved shell must exercise the prepared environment-neighbour cell");
                    helper.m_246336_(level.m_8055_(pathPos).equals(expectedPath),
                            "Shield placement must not convert a dirt path below it into dirt");
                    helper.m_246336_(level.m_8055_(fencePos).equals(expectedFence),
                            "Shield placement must not reshape an adjacent fence");
                    BlockState barrierState = level.m_8055_(environmentBarrierPos);
                    helper.m_246336_(expectedPath.m_60710_(level, pathPos),
                            "A dirt path must consider the hidden shield above it non-solid");
                    // Directions follow the layout: the barrier is above the path, so the update
                    // comes from UP. The fence is north of the barrier, so the barrier is on the
                    // fence's SOUTH side. Both simulated updates must return the unchanged state.
                    helper.m_246336_(expectedPath.m_60728_(
                                            Direction.UP, barrierState, level,
                                            pathPos, environmentBarrierPos)
                                    .equals(expectedPath),
                            "A later upper-neighbour update must preserve the dirt path state");
                    helper.m_246336_(expectedFence.m_60728_(
                                            Direction.SOUTH, barrierState, level,
                                            fencePos, environmentBarrierPos)
                                    .equals(expectedFence),
                            "A later neighbour update must still treat the shield as non-supporting");

                    // The flag is set before scheduling, so later ticks of the outer callback
                    // return early and do not schedule a second delayed check.
                    environmentCheckScheduled[0] = true;
                    // Two ticks later the path and fence are checked again to catch delayed
                    // changes. The listener is then removed and nulled so cleanup does not remove
                    // it a second time. The shield is cleared, and the test checks that no barrier
                    // remains and that the path and fence are untouched before it succeeds.
                    helper.m_177306_(2L, () -> {
                        try {
                            helper.m_246336_(level.m_8055_(pathPos).equals(expectedPath),
                                    "Shield placement must not schedule a delayed dirt-path conversion");
                            helper.m_246336_(level.m_8055_(fencePos).equals(expectedFence),
                                    "The adjacent fence must remain unchanged while the shield is active");
                            PersonalSpiritShieldHandler
                                    .removeBarrierUpdateListenerForGameTest(npc, listenerRef[0]);
                            listenerRef[0] = null;
                            PersonalSpiritShieldHandler.clearShieldForTest(npc);
                            for (BlockPos pos : movedShieldBlocks) {
                                helper.m_246336_(!level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                                        "Personal Spirit Shield cleanup should remove temporary barrier blocks");
                            }
                            helper.m_246336_(level.m_8055_(pathPos).equals(expectedPath)
                                            && level.m_8055_(fencePos).equals(expectedFence),
                                    "Shield removal must not mutate nearby path or fence states");
                            finished[0] = true;
                            cleanup.run();
                            helper.m_177412_();
                        } catch (RuntimeException | Error failure) {
                            finished[0] = true;
                            cleanup.run();
                            throw failure;
                        }
                    });
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            throw failure;
        }
    }
    /**
     * Two shielded victims, each attacked by a different projectile owner: a fake player first,
     * then a zombie. The retaliation checks run only after the spawned entities are indexed.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "personalSpiritShieldBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void npcPhysicalShieldResolvesPlayerAndNpcProjectileOwners(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // 两个 NPC 承伤体在 X 轴上分开放置，各自只承受一名攻击者。
        WanderingCultivatorEntity playerVictim =
                createShieldRetaliationNpc(helper, 3, 4);
        WanderingCultivatorEntity npcVictim =
                createShieldRetaliationNpc(helper, 8, 4);
        Zombie npcAttacker = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(npcAttacker != null, "Expected an NPC projectile owner");
        npcAttacker.m_21557_(true);
        npcAttacker.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(11, 3, 4))));
        GameTestEntityIsolationHooks.markFixture(helper, npcAttacker,
                "teldavo_gametest:personal_spirit_shield_fixture");
        helper.m_246336_(level.m_7967_(npcAttacker),
                "NPC projectile owner must enter the test level");

        // FakePlayer 使用固定 UUID，不加入世界。
        FakePlayer playerAttacker = new FakePlayer(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-000000146806"),
                "Phase6ShieldPlayer"));
        playerAttacker.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(1, 3, 4))));
        // Only the three entities that entered the level are awaited, with 20 passed as the limit.
        // The assertions run in the callback once they are indexed.
        awaitEntitiesIndexed(helper,
                List.of(playerVictim, npcVictim, npcAttacker), 20, () -> {
                    try {
                        assertPhysicalShieldRetaliation(
                                helper, playerVictim, playerAttacker, "player");
                        // 移除玩家承伤体的屏障，再检查 NPC 拥有者。
                        PersonalSpiritShieldHandler.clearShieldForTest(playerVictim);
                        assertPhysicalShieldRetaliation(
                                helper, npcVictim, npcAttacker, "NPC");
                        helper.m_177412_();
                    } finally {
                        PersonalSpiritShieldHandler.clearShieldForTest(playerVictim);
                        PersonalSpiritShieldHandler.clearShieldForTest(npcVictim);
                        playerVictim.m_146870_();
                        npcVictim.m_146870_();
                        npcAttacker.m_146870_();
                        playerAttacker.m_150109_().m_6211_();
                    }
                });
    }
}
