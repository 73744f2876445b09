/*
 * Exercises SectSavedData's rules, each case on a MinecraftServer that setUp builds anew. setUp
 * also creates an overworld and a nether level, the overworld's store, and one generated sect of
 * radius 32 centred at (8, 64, 8) from seed 111504. player builds a ServerPlayer whose UUID is
 * derived from the name, so one name always gives one UUID. npc builds a bare anonymous Entity
 * that is never put in a level. Most cases call store methods and read the results back, several
 * after a save and load. A few fetch TestHost first to build mod entities, and the last runs on
 * the host's own level.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.DimensionDataStorage;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.cultivation.qi.formation.CoreTier;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.worldgen.NaturalStructureQi;
import com.teldavo.cultivation.worldgen.WorldNaturalTierProcessor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the sect save data, each on a fresh server of its own. */
class SectSavedDataTest {
    /**
     * server holds both levels; resolveNpcRosterLifeState takes it directly, and
     * SectSavedData.get(server) must return the same store the levels do.
     */
    private MinecraftServer server;
    private ServerLevel overworld;
    private ServerLevel nether;
    /**
     * data is fetched from the overworld in setUp; most cases act on it and compare it with
     * reloaded copies.
     */
    private SectSavedData data;
    /**
     * sect is the record every case can rely on; its id, name, center and radius are read in
     * several assertions.
     */
    private SectSavedData.SectRecord sect;

    @BeforeEach
    void setUp() {
        // The server prints into a byte buffer that nothing reads, keeping its output out of the
        // test log.
        server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        overworld = new ServerLevel(server, Level.f_46428_);
        nether = new ServerLevel(server, Level.f_46429_);
        server.addLevel(overworld);
        server.addLevel(nether);
        data = SectSavedData.get(overworld);
        // Seed 111504, no protection array, radius 32; theSameSeedGivesBackTheSameSect shows that
        // a second call with this seed returns this record whatever the other arguments.
        sect = data.getOrCreateGeneratedSect(overworld, 111504L, new BlockPos(8, 64, 8), false, 32);
    }

    /**
     * UUID.nameUUIDFromBytes is deterministic, so player("member") called in two cases, or twice
     * in one, yields the same UUID.
     */
    private ServerPlayer player(String name) {
        return new ServerPlayer(server, overworld,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
    }

    /**
     * These entities are used only for their UUIDs in the roster calls; none is added to a level.
     */
    private Entity npc() {
        return new Entity(new EntityType<>(), overworld) {
        };
    }

    @Test
    void everyDimensionSharesOneOverworldAuthority() {
        assertSame(data, SectSavedData.get(nether));
        assertSame(data, SectSavedData.get(server));
    }

    @Test
    void theSameSeedGivesBackTheSameSect() {
        // The center, array flag and radius passed here (origin, true, 5) are ignored once the
        // seed matches: the record is the same and its radius stays 32.
        assertSame(sect, data.getOrCreateGeneratedSect(overworld, 111504L, new BlockPos(0, 0, 0), true, 5));
        assertEquals(32, sect.radius);
    }

    @Test
    void joiningWithoutARoleMakesAServantWithoutMentor() {
        ServerPlayer guest = player("guest");
        assertTrue(data.joinPlayer(guest, sect.id));
        assertTrue(data.isRegisteredMember(guest));
        assertEquals(SectRole.SERVANT, data.roleOf(guest));
        assertNull(data.mentorIdOf(guest));
        assertEquals(sect.id, data.sectIdOf(guest));
    }

    @Test
    void joiningAnUnknownSectRegistersNothing() {
        ServerPlayer guest = player("guest");
        // No sect has the id "placeholder", so joinPlayer returns false and leaves no roster entry
        // behind.
        assertFalse(data.joinPlayer(guest, "placeholder"));
        assertFalse(data.isRegisteredMember(guest));
        assertNull(data.sectIdOf(guest));
    }

    @Test
    void aMemberBelongsToOneSectOnly() {
        SectSavedData.SectRecord other = data.getOrCreateGeneratedSect(overworld, 2L, new BlockPos(500, 64, 500), false, 16);
        ServerPlayer wanderer = player("wanderer");
        data.joinPlayer(wanderer, sect.id);
        // Joining a second sect succeeds even while already a member, and the old entry is dropped
        // rather than kept alongside the new one.
        assertTrue(data.joinPlayer(wanderer, other.id, SectRole.OUTER_DISCIPLE));
        assertFalse(data.hasMemberForGameTest(sect.id, wanderer.m_20148_()));
        assertEquals(other.id, data.sectIdOf(wanderer));
    }

    @Test
    void aMasterCannotLeave() {
        ServerPlayer master = player("master");
        data.joinPlayer(master, sect.id, SectRole.MASTER);
        SectSavedData.LeaveSectResult result = data.leavePlayer(master, sect.id);
        assertEquals(SectSavedData.LeaveSectStatus.MASTER_BLOCKED, result.status());
        assertEquals(SectRole.MASTER, data.roleOf(master));
    }

    @Test
    void leavingAnotherSectIdIsStale() {
        ServerPlayer member = player("member");
        data.joinPlayer(member, sect.id);
        // The member is in sect.id, so a leave naming "older_sect" is treated as out of date, not
        // as a leave from his sect, and his membership survives.
        assertEquals(SectSavedData.LeaveSectStatus.STALE_SECT, data.leavePlayer(member, "older_sect").status());
        assertTrue(data.isRegisteredMember(member));
    }

    @Test
    void leavingRemovesTheMemberAndRecordsOneEvent() {
        ServerPlayer member = player("member");
        data.joinPlayer(member, sect.id);
        SectSavedData.LeaveSectResult result = data.leavePlayer(member, sect.id);
        assertEquals(SectSavedData.LeaveSectStatus.SUCCESS, result.status());
        assertEquals(sect.name, result.sectName());
        assertFalse(data.isRegisteredMember(member));
        assertEquals(1, data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.LEAVE));
        // A repeated leave after the successful one is answered with NOT_MEMBER.
        assertEquals(SectSavedData.LeaveSectStatus.NOT_MEMBER, data.leavePlayer(member, sect.id).status());
    }

    @Test
    void aBlankLeaveRequestIsInvalid() {
        // The player never joined, yet the answer is INVALID_REQUEST rather than NOT_MEMBER, so a
        // blank sect id is rejected before membership is looked up.
        assertEquals(SectSavedData.LeaveSectStatus.INVALID_REQUEST, data.leavePlayer(player("x"), " ").status());
    }

    @Test
    void membersOfOneSectAreSameSect() {
        ServerPlayer a = player("a");
        Entity guard = npc();
        data.joinPlayer(a, sect.id);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, sect.center, null, null, null);
        // sameSect holds across kinds, a player and an NPC member, but isRegisteredNpcMember is
        // true only for the NPC.
        assertTrue(data.sameSect(a, guard));
        assertTrue(data.isRegisteredNpcMember(sect.id, guard.m_20148_()));
        assertFalse(data.isRegisteredNpcMember(sect.id, a.m_20148_()));
    }

    @Test
    void theSectIsDestroyedOnceWhenItsLastNpcIsGone() {
        Entity guard = npc();
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, sect.center, null, null, null);
        // Worked sequence: false while the guard is on the roster, true once it is removed, then
        // false again because the sect is already marked; isSectDestroyed stays true.
        assertFalse(data.markDestroyedIfNoNpcMembers(sect.id));
        assertTrue(data.removeNpcMember(guard));
        assertTrue(data.markDestroyedIfNoNpcMembers(sect.id));
        assertFalse(data.markDestroyedIfNoNpcMembers(sect.id));
        assertTrue(data.isSectDestroyed(sect.id));
    }

    @Test
    void aMarkedEnemyIsAnEnemyEvenWhileAMember() {
        ServerPlayer saboteur = player("saboteur");
        ServerPlayer member = player("member");
        data.joinPlayer(member, sect.id);
        data.markEnemyAndRetaliate(overworld, sect, saboteur, SectRole.GUARD_DISCIPLE, true);
        // The member is marked as well, so membership gives no cover from the enemy mark.
        data.markEnemyAndRetaliate(overworld, sect, member, SectRole.GUARD_DISCIPLE, true);
        assertTrue(data.isEnemyOfSect(sect.id, saboteur));
        // hasEnemyRelation is asked about two players rather than a sect, and reports true for
        // this pair.
        assertTrue(data.hasEnemyRelation(member, saboteur));
        assertTrue(data.isEnemyOfSect(sect.id, member));
    }

    @Test
    void sameSectImmunityIsOnUntilTurnedOff() {
        ServerPlayer member = player("member");
        data.joinPlayer(member, sect.id);
        // Immunity starts on for a new member; setSameSectImmunity returns true when it switches
        // it off.
        assertFalse(data.canStartSameSectDamage(member));
        assertTrue(data.setSameSectImmunity(member, false));
        assertTrue(data.canStartSameSectDamage(member));
    }

    @Test
    void overlappingTerritoryIsAConflictAndEmptyGroundIsBlank() {
        // A second sect 12 blocks east of sect's center, also radius 32, overlaps it. A point
        // between the two at x = 14 is reported as "!conflict", and a far point as the empty
        // string.
        data.getOrCreateGeneratedSect(overworld, 3L, new BlockPos(20, 64, 8), false, 32);
        String dimension = Level.f_46428_.m_135782_().toString();
        assertEquals("!conflict", data.territoryOwner(dimension, new BlockPos(14, 64, 8)));
        assertEquals("", data.territoryOwner(dimension, new BlockPos(5000, 64, 5000)));
    }

    @Test
    void saveAndLoadKeepSectsMembersRolesMentorsAndEnemies() {
        ServerPlayer elder = player("elder");
        ServerPlayer apprentice = player("apprentice");
        ServerPlayer enemy = player("enemy");
        Entity guard = npc();
        data.joinPlayer(elder, sect.id, SectRole.ELDER);
        // The fourth argument names the elder as mentor at join time, which must survive the
        // reload.
        data.joinPlayer(apprentice, sect.id, SectRole.OUTER_DISCIPLE, elder.m_20148_());
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, new BlockPos(1, 2, 3), SectHall.PATROL, null, null);
        data.addMemberContribution(sect.id, apprentice.m_20148_(), 37);
        // registerCore sets the core at (8, 60, 8) with radius 48, so the reloaded copy must show
        // 48 rather than the 32 the sect was created with.
        data.registerCore(sect.id, new BlockPos(8, 60, 8), 48);
        data.markEnemyAndRetaliate(overworld, sect, enemy, SectRole.ELDER, false);

        // The reloaded store is built from the tag data writes, so every assertion below reads
        // only what survived saving.
        SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));

        SectSavedData.SectRecord copy = reloaded.byId(sect.id).orElseThrow();
        assertEquals(sect.name, copy.name);
        assertEquals(48, copy.radius);
        assertEquals(new BlockPos(8, 60, 8), copy.corePos);
        assertEquals(SectRole.ELDER.id(), reloaded.memberRoleIdForGameTest(sect.id, elder.m_20148_()));
        assertEquals(elder.m_20148_(), reloaded.mentorIdOf(apprentice));
        assertEquals(37, reloaded.memberContribution(sect.id, apprentice.m_20148_()));
        assertTrue(reloaded.isRegisteredNpcMember(sect.id, guard.m_20148_()));
        assertTrue(reloaded.isEnemyOfSect(sect.id, enemy));
        // The RECRUITMENT count is compared between the live and the reloaded store rather than
        // fixed, so the check passes with any count as long as saving keeps it.
        assertEquals(reloaded.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT),
                data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.RECRUITMENT));
        // Writing the reloaded store, loading that image again and writing once more must give an
        // equal tag, so a second round trip changes nothing.
        CompoundTag image = reloaded.m_7176_(new CompoundTag());
        assertEquals(image, SectSavedData.load(image.m_6426_()).m_7176_(new CompoundTag()));
    }

    @Test
    void changesMarkTheDataDirty() {
        // The flag is cleared first, so the check below can only see the change made by
        // joinPlayer.
        data.m_77760_(false);
        data.joinPlayer(player("someone"), sect.id);
        assertTrue(data.m_77764_());
    }

    @Test
    void rolesRankUpTheLadderAndReadBackById() {
        assertTrue(SectRole.ELDER.sameOrHigherThan(SectRole.INNER_DISCIPLE));
        assertFalse(SectRole.SERVANT.sameOrHigherThan(SectRole.GUARD_DISCIPLE));
        assertTrue(SectRole.ANCESTOR.rank() > SectRole.MASTER.rank());
        // Each role's id must read back to that role, and the count of exactly 10 fails as soon as
        // a role is added or removed.
        for (SectRole role : SectRole.values()) {
            assertEquals(role, SectRole.byId(role.id()));
        }
        assertEquals(SectRole.NONE, SectRole.byId("no_such_role"));
        assertEquals(10, SectRole.values().length);
    }

    /**
     * npcIn registers a fresh npc() with the given role at sect.center, so every NPC from it has
     * the same position.
     */
    private Entity npcIn(SectRole role) {
        Entity npc = npc();
        data.registerNpcMember(npc, sect.id, role, sect.center, null, null, null);
        return npc;
    }

    @Test
    void fiveDefenceDeathsInADayAreAHighThreatUntilTheNextDay() {
        // Five outer-disciple deaths in a row. crisisLevel and crisisDeathCount take the game time
        // as an argument: at 0 the deaths count, and at DAY_TICKS none remains.
        for (int i = 0; i < 5; i++) {
            data.recordSectDefenseMemberDeath(overworld, npcIn(SectRole.OUTER_DISCIPLE));
        }
        assertEquals(SectCrisisLevel.HIGH_THREAT, data.crisisLevel(sect.id, 0L));
        assertEquals(SectCrisisLevel.NONE, data.crisisLevel(sect.id, SectSavedData.DAY_TICKS));
        assertEquals(0, data.crisisDeathCount(sect.id, SectSavedData.DAY_TICKS));
    }

    @Test
    void theMasterAndThreeEldersFallingIsAnAnnihilationForOneDay() {
        // An outer disciple is registered but never killed, so a living member remains while the
        // leaders fall.
        npcIn(SectRole.OUTER_DISCIPLE);
        data.recordSectDefenseMemberDeath(overworld, npcIn(SectRole.MASTER));
        data.recordSectDefenseMemberDeath(overworld, npcIn(SectRole.ELDER));
        data.recordSectDefenseMemberDeath(overworld, npcIn(SectRole.ELDER));
        // After the MASTER and two ELDERs the level is still NONE; the GRAND_ELDER's death is the
        // one that tips it to ANNIHILATION.
        assertEquals(SectCrisisLevel.NONE, data.crisisLevel(sect.id, 0L));
        data.recordSectDefenseMemberDeath(overworld, npcIn(SectRole.GRAND_ELDER));
        assertEquals(SectCrisisLevel.ANNIHILATION, data.crisisLevel(sect.id, 0L));
        // The return time equals DAY_TICKS, and crisisLevel asked at exactly that time already
        // reports NONE.
        long returnAt = data.annihilationReturnGameTimeForGameTest(sect.id);
        assertEquals(SectSavedData.DAY_TICKS, returnAt);
        assertEquals(SectCrisisLevel.NONE, data.crisisLevel(sect.id, returnAt));
    }

    @Test
    void aDeadMemberIsDeceasedOnTheRoster() {
        Entity fallen = npcIn(SectRole.GUARD_DISCIPLE);
        Entity living = npcIn(SectRole.GUARD_DISCIPLE);
        // Only the fallen guard's death is recorded. The living guard stays LIVING, and a UUID
        // never registered resolves to UNKNOWN rather than either.
        data.recordSectDefenseMemberDeath(overworld, fallen);
        assertEquals(SectSavedData.NpcRosterLifeState.DECEASED,
                SectSavedData.resolveNpcRosterLifeState(server, sect.id, fallen.m_20148_()));
        assertEquals(SectSavedData.NpcRosterLifeState.LIVING,
                SectSavedData.resolveNpcRosterLifeState(server, sect.id, living.m_20148_()));
        assertEquals(SectSavedData.NpcRosterLifeState.UNKNOWN,
                SectSavedData.resolveNpcRosterLifeState(server, sect.id, UUID.randomUUID()));
    }

    @Test
    void firstContactAgesTheLoadedMembersAndALoadedBodyPastItsLifespanPlaysItsDeath() {
        com.teldavo.cultivation.TestHost.get();
        com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity old =
                com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get().m_20615_(overworld);
        overworld.m_7967_(old);
        old.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.OUTER_DISCIPLE, sect.center);
        data.registerNpcMember(old, sect.id, SectRole.OUTER_DISCIPLE, sect.center, null, null, null);
        // old is a mod entity with membership on both the entity and the roster, while unseen,
        // from npcIn, is on the roster only.
        Entity unseen = npcIn(SectRole.OUTER_DISCIPLE);
        for (Entity member : java.util.List.of(old, unseen)) {
            // Both members are set to 99.0 against a lifespan of 100, one short of the limit.
            data.setMemberLifeForGameTest(sect.id, member.m_20148_(), 99.0D, 0.0D);
            data.setMemberLifespanForGameTest(sect.id, member.m_20148_(), 100);
        }
        // The sect dates from game time 0 and is marked not yet interacted, so first contact at
        // DAY_TICKS comes one full DAY_TICKS span after creation.
        data.setSectCreatedGameTimeForGameTest(sect.id, 0L);
        data.setSectInteractedForGameTest(sect.id, false);
        assertTrue(data.markSectInteractedForGameTest(overworld, sect.id, SectSavedData.DAY_TICKS));
        // The loaded body past its lifespan starts its terminal performance, while the roster-only
        // member still reads 99.0, so only the loaded member is aged on first contact.
        assertTrue(old.isTerminalSectPerformanceActive());
        assertEquals(99.0D, data.memberAgeDaysForGameTest(sect.id, unseen.m_20148_()));
    }

    @Test
    void aWorkerHoldingTheGoodsOfABasicTaskReturnsToTheBoardAndTheIssuerPaysIt() {
        com.teldavo.cultivation.TestHost.get();
        // A second sect, seed 422_001, placed far from sect's center, keeps this task's members
        // apart from setUp's sect.
        SectSavedData.SectRecord home = data.getOrCreateGeneratedSect(overworld, 422_001L, new BlockPos(422_000, 64, 8), false, 32);
        com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity[] npcs = new com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity[2];
        for (int i = 0; i < 2; i++) {
            npcs[i] = com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get().m_20615_(overworld);
            npcs[i].m_6034_(422_000.5D + i, 64.0D, 8.5D);
            overworld.m_7967_(npcs[i]);
            npcs[i].assignSectMembershipForGameTest(home.id, home.name, SectRole.OUTER_DISCIPLE, home.center);
            data.registerNpcMember(npcs[i], home.id, SectRole.OUTER_DISCIPLE, home.center, null, null, null);
            npcs[i].m_35311_().m_6211_();
        }
        // Only npcs[1] receives the 8 LOW_SPIRIT_STONE, making it the worker that already holds
        // the task's goods; npcs[0] issues the task next.
        npcs[1].m_35311_().m_19173_(new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 8));
        data.ensureBasicTask(home.id, npcs[0]);
        // Order matters here. The worker is ticked before the issuer, and its trip must end on one
        // expedition tick before the issuer's tick pays out.
        assertTrue(data.tickNpcTaskAutomation(npcs[1]));
        assertEquals("returning", data.expedition.trip(npcs[1].m_20148_()).m_128461_("Phase"));
        data.expedition.tick(npcs[1]);
        assertFalse(data.expedition.busy(npcs[1].m_20148_()));
        assertTrue(data.tickNpcTaskAutomation(npcs[0]));
        // The payment of 2 is credited as contribution to the worker, npcs[1], not to the issuer.
        assertEquals(2, data.memberContribution(home.id, npcs[1].m_20148_()));
    }

    @Test
    void anOldSavesTrueFallCorpseOfAGuardRetiresItsObituaryAndGivesItsLootToTheWarehouse() {
        com.teldavo.cultivation.TestHost.get();
        Entity guard = com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get().m_20615_(overworld);
        overworld.m_7967_(guard);
        data.registerNpcMember(guard, sect.id, SectRole.GUARD_DISCIPLE, sect.center, null, null, null);
        // The obituary records a fall at game time 0 for the guard, the case named in the test.
        data.recordObituaryForGameTest(sect.id, guard.m_20148_(), 0L, "fall", "");
        CompoundTag image = data.m_7176_(new CompoundTag());
        // Entry 0 of "sects" is setUp's sect, the only sect this store holds in this case; the
        // altered image is then loaded as legacy.
        image.m_128437_("sects", 10).m_128728_(0).m_128473_("movementSafetySchemaVersion");
        SectSavedData legacy = SectSavedData.load(image);
        com.teldavo.cultivation.entity.npc.CorpseEntity corpse = com.teldavo.cultivation.registry.ModEntities.CORPSE.get().m_20615_(overworld);
        corpse.setupNpcCorpse((com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity) guard);
        // The corpse's own tag is written, altered and read back into it before any loot is added.
        CompoundTag saved = corpse.m_20240_(new CompoundTag());
        saved.m_128473_("movementProvenanceSchemaVersion");
        corpse.m_20258_(saved);
        corpse.moveItemIntoLoot(new ItemStack(net.minecraft.world.item.Items.f_42415_));
        // The live data refuses the repair. Only legacy accepts it, moving the single loot item to
        // its warehouse and retiring the obituary.
        assertFalse(data.repairLegacyEarlyGuardFallCorpse(overworld, corpse));
        assertTrue(legacy.repairLegacyEarlyGuardFallCorpse(overworld, corpse));
        assertEquals(1, legacy.warehouseItemCountForGameTest(sect.id, net.minecraft.world.item.Items.f_42415_));
        assertEquals(0, legacy.obituaryCountForGameTest(sect.id, false));
    }

    @Test
    void onlyTheMasterMayUseTheWarehouse() {
        ServerPlayer disciple = player("disciple");
        data.joinPlayer(disciple, sect.id, SectRole.INNER_DISCIPLE);
        // The warehouse holds one stack before the attempt and still one after FORBIDDEN, so a
        // refused withdrawal leaves it untouched.
        data.addWarehouseStackForGameTest(sect.id, new ItemStack(new Item(new Item.Properties()), 3));
        assertEquals(SectSavedData.WarehouseActionResult.FORBIDDEN, data.withdrawWarehouseStack(disciple, sect.id, 0));
        assertEquals(1, data.warehouseStackSlotsForGameTest(sect.id));
    }

    @Test
    void theMasterDepositsTheHeldStackAndWithdrawsItBack() {
        Item herb = new Item(new Item.Properties());
        ServerPlayer master = player("master");
        data.joinPlayer(master, sect.id, SectRole.MASTER);
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, new ItemStack(herb, 5));
        assertEquals(SectSavedData.WarehouseActionResult.SUCCESS, data.depositHeldStackToWarehouse(master, sect.id));
        // The deposit takes the whole held stack: the warehouse counts all 5.
        assertEquals(5, data.warehouseItemCountForGameTest(sect.id, herb));
        assertTrue(master.m_150109_().m_7983_());
        assertEquals(SectSavedData.WarehouseActionResult.SUCCESS, data.withdrawWarehouseStack(master, sect.id, 0));
        assertEquals(0, data.warehouseItemCountForGameTest(sect.id, herb));
        // One WAREHOUSE_EXPENSE event stands after the deposit and the withdrawal together.
        assertEquals(1, data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.WAREHOUSE_EXPENSE));
    }

    @Test
    void aFullWarehouseRejectsAnotherKindAndLeavesItHeld() {
        Item filler = new Item(new Item.Properties().m_41487_(1));
        // The loop adds WAREHOUSE_CAPACITY single filler stacks, and the count of stack slots must
        // reach exactly that capacity.
        for (int i = 0; i < SectSavedData.WAREHOUSE_CAPACITY; i++) {
            data.addWarehouseStackForGameTest(sect.id, new ItemStack(filler, 1));
        }
        assertEquals(SectSavedData.WAREHOUSE_CAPACITY, data.warehouseStackSlotsForGameTest(sect.id));
        ServerPlayer master = player("master");
        data.joinPlayer(master, sect.id, SectRole.MASTER);
        ItemStack gem = new ItemStack(new Item(new Item.Properties()), 1);
        master.m_150109_().m_6836_(master.m_150109_().f_35977_, gem);
        // A new kind of item finds no free slot, so the deposit returns FULL and the gem stays
        // held at its count of 1.
        assertEquals(SectSavedData.WarehouseActionResult.FULL, data.depositHeldStackToWarehouse(master, sect.id));
        assertEquals(1, master.m_150109_().m_8020_(master.m_150109_().f_35977_).m_41613_());
    }

    @Test
    void buildingsAreCountedByTypeAndSurviveReload() {
        data.registerBuilding(sect.id, "sect_gate", new BlockPos(40, 64, 8), 1, 1);
        // Registering the same type at the same position twice counts once.
        data.registerBuilding(sect.id, "sect_gate", new BlockPos(40, 64, 8), 1, 1);
        data.registerBuilding(sect.id, "treasure_pavilion", new BlockPos(0, 64, 0), 19, 15);
        assertEquals(1, data.buildingTypeCountForGameTest(sect.id, "sect_gate"));
        // After reload the treasure_pavilion, registered once, still counts one.
        SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        assertEquals(1, reloaded.buildingTypeCountForGameTest(sect.id, "treasure_pavilion"));
    }

    @Test
    void strangersMayUseOnlyTheGroundOfASectWithoutItsProtectionArray() {
        data.getOrCreateGeneratedSect(overworld, 5L, new BlockPos(290_000, 64, 8), false, 32);
        // Seed 5 is made without a protection array and seed 6 with one (fourth argument true),
        // with their centers 200 blocks apart.
        data.getOrCreateGeneratedSect(overworld, 6L, new BlockPos(290_200, 64, 8), true, 32);
        String dimension = Level.f_46428_.m_135782_().toString();
        assertTrue(data.territoryAllows(dimension, new BlockPos(290_000, 64, 8), player("stranger")));
        assertFalse(data.territoryAllows(dimension, new BlockPos(290_200, 64, 8), player("stranger")));
    }

    @Test
    void aStoragePlateThatTwoSectsLinkBelongsToNeither() {
        BlockPos plate = new BlockPos(290_400, 64, 8);
        SectSavedData.SectRecord other = data.getOrCreateGeneratedSect(overworld, 7L, plate, false, 32);
        // One sect's link makes that sect the plate's treasury; once a second sect links the same
        // plate, the lookup returns null instead of picking one.
        data.setLinkedStoragePlateForGameTest(sect.id, plate);
        assertEquals(sect.id, data.treasurySectIdForLinkedStoragePlate(overworld, plate));
        data.setLinkedStoragePlateForGameTest(other.id, plate);
        assertNull(data.treasurySectIdForLinkedStoragePlate(overworld, plate));
    }

    @Test
    void aClaimedChunkBelongsToTheSectThatClaimedIt() {
        SectSavedData.SectRecord other = data.getOrCreateGeneratedSect(overworld, 4L, new BlockPos(20, 64, 8), false, 32);
        SectTerritory territory = data.territory(other.id);
        // Chunk (0, 0) spans block x and z from 0 to 15. (3, 64, 3) lies in it, while (-10, 64, 8)
        // lies in chunk (-1, 0), outside the claim.
        territory.chunks.add(net.minecraft.world.level.ChunkPos.m_45589_(0, 0));
        // The chunk set and revision are edited in place, and territoryChanged is called before
        // any lookup reads them.
        territory.revision = 1;
        data.territoryChanged();
        String dimension = Level.f_46428_.m_135782_().toString();
        assertEquals(other.id, data.territoryOwner(dimension, new BlockPos(3, 64, 3)));
        assertEquals(sect.id, data.territoryOwner(dimension, new BlockPos(-10, 64, 8)));
    }

    @Test
    void aFoundedSectHasBaseReputationAndEachNewMemberPaysOnce() {
        // reputationOf is read once, before any member joins.
        int founded = data.reputationOf(sect.id, null);
        ServerPlayer member = player("member");
        data.joinPlayer(member, sect.id);
        data.leavePlayer(member, sect.id);
        data.joinPlayer(member, sect.id);
        assertEquals(100, founded);
        // Worked numbers: 100 at founding and 102 after the first join. Leaving and joining again
        // adds nothing, so each member pays 2 once.
        assertEquals(102, data.reputationOf(sect.id, null));
    }

    @Test
    void onlyAHigherRankMayCommandAnNpcMember() {
        ServerPlayer elder = player("elder");
        ServerPlayer disciple = player("disciple");
        data.joinPlayer(elder, sect.id, SectRole.ELDER);
        data.joinPlayer(disciple, sect.id, SectRole.OUTER_DISCIPLE);
        Entity guard = npcIn(SectRole.GUARD_DISCIPLE);
        // An ELDER may command a GUARD_DISCIPLE NPC, but the reverse is refused. Even an ELDER may
        // not command a player member of lower rank.
        assertTrue(data.mayCommandMember(sect.id, elder.m_20148_(), guard.m_20148_()));
        assertFalse(data.mayCommandMember(sect.id, guard.m_20148_(), elder.m_20148_()));
        assertFalse(data.mayCommandMember(sect.id, elder.m_20148_(), disciple.m_20148_()));
        // commandMember returns a tag carrying the NPC's role id, and an empty tag for a UUID not
        // on the roster.
        assertEquals("guard_disciple", data.commandMember(sect.id, guard.m_20148_()).m_128461_("Role"));
        assertTrue(data.commandMember(sect.id, UUID.randomUUID()).m_128456_());
    }

    @Test
    void theDataStorageWritesTheSectsToDiskAndReadsThemBack(@TempDir java.nio.file.Path folder) {
        DimensionDataStorage first = new DimensionDataStorage(folder.toFile());
        // The store is created through DimensionDataStorage with SectSavedData::load and
        // SectSavedData::new under DATA_NAME, and the file flushed below is named after it.
        SectSavedData saved = first.m_164861_(SectSavedData::load, SectSavedData::new, SectSavedData.DATA_NAME);
        SectSavedData.SectRecord home = saved.getOrCreateGeneratedSect(overworld, 9L, new BlockPos(0, 64, 0), true, 40);
        ServerPlayer master = player("master");
        saved.joinPlayer(master, home.id, SectRole.MASTER);
        // flushSavedData writes DATA_NAME + ".dat" in the temp folder, returns true, and leaves
        // the store no longer dirty.
        assertTrue(saved.flushSavedData(folder.resolve(SectSavedData.DATA_NAME + ".dat").toFile()));
        assertFalse(saved.m_77764_());

        // A second storage over the same folder has nothing in memory, so the master role and the
        // sect name can only come from the file.
        DimensionDataStorage second = new DimensionDataStorage(folder.toFile());
        SectSavedData loaded = second.m_164861_(SectSavedData::load, SectSavedData::new, SectSavedData.DATA_NAME);
        assertEquals(SectRole.MASTER, loaded.roleOf(master));
        assertEquals(home.name, loaded.byId(home.id).orElseThrow().name);
    }

    @Test
    void treasuryWithdrawalsBySeniorRolesAreNotTheft() {
        ServerPlayer elder = player("elder");
        ServerPlayer disciple = player("disciple");
        ServerPlayer stranger = player("stranger");
        data.joinPlayer(elder, sect.id, SectRole.ELDER);
        data.joinPlayer(disciple, sect.id, SectRole.INNER_DISCIPLE);
        // An ELDER's withdrawal is not theft. An INNER_DISCIPLE's is, and marks him a thief, while
        // a stranger is made an enemy of the sect.
        assertFalse(data.triggerTreasuryTheft(overworld, sect.id, elder));
        assertTrue(data.triggerTreasuryTheft(overworld, sect.id, disciple));
        assertTrue(data.triggerTreasuryTheft(overworld, sect.id, stranger));
        assertFalse(data.isTreasuryThiefForGameTest(sect.id, elder.m_20148_()));
        assertTrue(data.isTreasuryThiefForGameTest(sect.id, disciple.m_20148_()));
        assertTrue(data.isEnemyOfSect(sect.id, stranger));
    }

    @Test
    void aBrokenTreasuryContainerIsForgottenWithOneEvent() {
        BlockPos chest = new BlockPos(9, 64, 9);
        data.registerTreasuryContainer(sect.id, chest);
        // The container is registered by position but answers only in the overworld, the sect's
        // level; the same position in the nether names no sect.
        assertEquals(sect.id, data.treasurySectIdAt(overworld, chest));
        assertNull(data.treasurySectIdAt(nether, chest));
        assertTrue(data.finalizeTreasuryContainerRemoval(overworld, chest, "explosion"));
        assertFalse(data.isTreasuryContainerPosition(overworld, chest));
        assertEquals(1, data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.TREASURY_CONTAINER_BROKEN));
    }

    @Test
    void anOlderImageInTheSavedLayoutLoadsItsSectAndMembers() {
        UUID elderId = UUID.fromString("00000000-0000-0000-0000-000000111606");
        // The member tag carries uuid, name, role, a player flag of false, a home position and
        // sameSectImmunity, in the layout load accepts from an older image.
        CompoundTag member = new CompoundTag();
        member.m_128362_("uuid", elderId);
        member.m_128359_("name", "Old Elder");
        member.m_128359_("role", SectRole.ELDER.id());
        member.m_128379_("player", false);
        member.m_128356_("homePos", new BlockPos(1, 3, 1).m_121878_());
        member.m_128379_("sameSectImmunity", true);
        ListTag members = new ListTag();
        members.add(member);
        // The sect tag gives id, name, dimension, center, no protection array, radius 32 and a
        // RIGHTEOUS alignment, and the root wraps it in a single "sects" list.
        CompoundTag sectTag = new CompoundTag();
        sectTag.m_128359_("id", "migration_life");
        sectTag.m_128359_("name", "Migration Life Sect");
        sectTag.m_128359_("dimension", "minecraft:overworld");
        sectTag.m_128356_("center", new BlockPos(8, 3, 8).m_121878_());
        sectTag.m_128379_("hasProtectionArray", false);
        sectTag.m_128405_("radius", 32);
        sectTag.m_128359_("alignment", SectAlignment.RIGHTEOUS.id());
        sectTag.m_128365_("members", members);
        ListTag sects = new ListTag();
        sects.add(sectTag);
        CompoundTag root = new CompoundTag();
        root.m_128365_("sects", sects);

        SectSavedData loaded = SectSavedData.load(root);

        // The elder loads as an NPC member, matching its player flag of false.
        assertTrue(loaded.isRegisteredNpcMember("migration_life", elderId));
        assertEquals(SectRole.ELDER, loaded.memberRole("migration_life", elderId));
        assertEquals(SectAlignment.RIGHTEOUS, loaded.byId("migration_life").orElseThrow().alignment);
        assertEquals(32, loaded.sectRadius("migration_life"));
    }

    @Test
    void aMurderedMembersNpcMentorSwearsRevengeWithoutMakingTheKillerASectEnemy() {
        Entity elder = npcIn(SectRole.ELDER);
        Entity victim = npcIn(SectRole.OUTER_DISCIPLE);
        ServerPlayer killer = player("killer");
        data.setMemberMentorForGameTest(sect.id, victim.m_20148_(), elder.m_20148_());
        // The victim's mentor is the NPC elder, set directly. The elder becomes the revenger, and
        // the killer is not made an enemy of the sect.
        SectSavedData.SectRevengeResult result = data.markMemberMurderAndAssignRevenge(overworld, victim, killer);
        assertTrue(result.recorded());
        assertEquals(elder.m_20148_(), result.revengerId());
        assertFalse(data.isEnemyOfSect(sect.id, killer));
        assertEquals(1, data.eventCountForGameTest(sect.id, SectSavedData.SectEventType.REVENGE_SWORN));
        // After a reload the killer still has one revenge entry, held by the elder for this
        // victim.
        SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        assertEquals(1, reloaded.revengeCountForGameTest(sect.id, killer.m_20148_()));
        assertEquals(elder.m_20148_(), reloaded.revengeActorForGameTest(sect.id, killer.m_20148_(), victim.m_20148_()));
    }

    @Test
    void aPlayerMentorIsPassedOverForTheNearestHigherNpc() {
        ServerPlayer playerElder = player("playerElder");
        data.joinPlayer(playerElder, sect.id, SectRole.ELDER);
        // All three NPCs stand at sect.center, so distance cannot separate the GRAND_ELDER from
        // the MASTER; the GRAND_ELDER is the one chosen.
        Entity grand = npcIn(SectRole.GRAND_ELDER);
        npcIn(SectRole.MASTER);
        Entity victim = npcIn(SectRole.INNER_DISCIPLE);
        // The victim's mentor is set to the player elder, who is passed over because he is a
        // player.
        data.setMemberMentorForGameTest(sect.id, victim.m_20148_(), playerElder.m_20148_());
        SectSavedData.SectRevengeResult result = data.markMemberMurderAndAssignRevenge(overworld, victim, player("killer"));
        assertTrue(result.hasDirectSuperior());
        assertEquals(grand.m_20148_(), result.revengerId());
    }

    @Test
    void theScreenSnapshotListsTheViewersSectAndRole() {
        ServerPlayer member = player("member");
        data.joinPlayer(member, sect.id, SectRole.INNER_DISCIPLE);
        // The snapshot is taken for the member with null as the second argument; his is the only
        // member row, and crisisLevel reads "none".
        CompoundTag snapshot = data.snapshot(member, null);
        assertTrue(snapshot.m_128471_("hasSect"));
        assertEquals(sect.id, snapshot.m_128461_("sectId"));
        assertEquals("inner_disciple", snapshot.m_128461_("viewerRole"));
        assertEquals(1, snapshot.m_128437_("members", 10).size());
        assertEquals("none", snapshot.m_128461_("crisisLevel"));
        // An outsider who joined nothing gets a snapshot with hasSect false.
        assertFalse(data.snapshot(player("outsider"), null).m_128471_("hasSect"));
    }

    /** A HIGH placeholder core claimed for a natural array, and a HIGH plate authored IMMORTAL, keep the IMMORTAL capacity and supply. */
    @Test
    void aClaimedHighArrayCoreAndItsPlateKeepTheNaturalSitesImmortalQi() {
        // This case runs on the host's level and its store rather than setUp's server, so the
        // finally block clears both blocks and the sect record.
        ServerLevel level = com.teldavo.cultivation.TestHost.get().level;
        SectSavedData shared = SectSavedData.get(level);
        BlockPos core = new BlockPos(260_100, 70, 20);
        BlockPos west = core.m_122025_(3);
        String id = shared.createIsolatedGeneratedSectForGameTest(level, 260_101L, core, true, 32).id;
        try {
            // The core is registered for the sect at its own center with radius 32 before the
            // blocks are set.
            shared.registerCore(id, core, 32);
            level.m_7731_(core, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            level.m_7731_(west, ModBlocks.HIGH_SPIRIT_VEIN_CORE.get().m_49966_(), 2);
            // The spirit vein core at west is flagged with WorldNaturalTierProcessor.PLACEHOLDER
            // in its persistent data.
            level.m_7702_(west).getPersistentData().m_128379_(WorldNaturalTierProcessor.PLACEHOLDER, true);
            // NaturalStructureQi.bind records on the HIGH plate's persistent data that it was
            // authored as the IMMORTAL plate.
            NaturalStructureQi.bind(level.m_7702_(core).getPersistentData(), core, level.m_8055_(core),
                    ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());

            // repairGeneratedProtectionArray returns true here. Afterwards both the vein core and
            // the plate report the IMMORTAL tier's values rather than HIGH ones.
            assertTrue(shared.repairGeneratedProtectionArray(level, id));
            SpiritVeinCoreBlockEntity source = (SpiritVeinCoreBlockEntity) level.m_7702_(west);
            assertEquals(SpiritVeinCoreTier.IMMORTAL.maxQi(), source.getMaxQi());
            assertEquals(SpiritVeinCoreTier.IMMORTAL.supplyPerSecond(), source.getSupplyPerSecond());
            assertEquals(CoreTier.IMMORTAL.maxQi(), ((FormationCorePlateBlockEntity) level.m_7702_(core)).getMaxQi());
        } finally {
            level.m_7731_(core, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(west, Blocks.f_50016_.m_49966_(), 2);
            shared.removeGeneratedSectRecordForGameTest(id);
        }
    }
}
