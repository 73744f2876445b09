/*
 * Drives the frost mirror armor controller through three ways its life can end, each using real
 * server behaviour, and checks what each leaves behind: no active effect, no transient owner maps,
 * no movement speed modifier and no shards. The first two tests cast on a fake player and poll
 * through the support helper's runUntil with a cleanup runnable. In the first, the armor is
 * discarded from outside its own logic. In the second, the owner is frozen and the armor then
 * expires naturally. Both finish by recasting at once with no spell-book cooldown. The third test
 * forces a reserved remote chunk and casts from a Wandering Cultivator there. It then drops the
 * ticket so the engine unloads both entities, reloads the chunk to inspect what was saved, and
 * purges the copies. The private helpers at the end bound a whole chunk column and find or remove
 * the tagged fixtures inside it.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Prefixing is turned off, so the template names in each annotation are used as written.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FrostMirrorArmorLifecycleGameTests {
    /**
     * Fixed identity for the remote NPC, so later steps can fetch it from the level's UUID index,
     * and a leftover copy from an earlier run in a reused world can be recognised.
     */
    private static final UUID REMOTE_NPC_ID =
            UUID.fromString("00000000-0000-0000-0000-00000001145a");

    private FrostMirrorArmorLifecycleGameTests() {
    }

    /**
     * Checks that a plain discard of the controller still gets settled by leave-level handling and
     * leaves nothing that would block a recast.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "frostMirrorArmorLifecycleBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void externalDiscardClearsStateThenAllowsImmediateRecast(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011459", "FrostExternalDiscard",
                new BlockPos(5, 3, 7), 0.0F);
        FrostMirrorArmorGameTestFixtures.preparePlayer(helper, owner, 100L, Spell.FROST_MIRROR_ARMOR);
        FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
        // All three attachments must be present first; otherwise the negated checks later on would
        // pass without proving anything.
        helper.m_246336_(FrostMirrorArmorHandler.isActive(owner)
                        && FrostMirrorArmorHandler.hasTransientOwnerStateForGameTest(owner)
                        && FrostMirrorArmorHandler.hasMovementSpeedModifier(owner),
                "The external-discard fixture must begin with all transient owner state attached");

        // End the controller's lifetime externally; EntityLeave cleanup must settle the owner state.
        armor.m_146870_();
        // Single-element array, so the lambdas and runUntil can share a mutable flag.
        boolean[] finished = {false};
        // Teardown for both pass and failure; each step tolerates things that are already gone,
        // such as armor the test itself discarded.
        Runnable cleanup = () -> {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (!armor.m_213877_()) {
                armor.m_146870_();
            }
            FrostMirrorArmorGameTestSupport.discardShards(level, owner);
        };
        // Returns false until the engine has really marked the discarded armor removed, so the
        // assertions run only after leave handling has had its chance.
        FrostMirrorArmorGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            if (!armor.m_213877_()) {
                return false;
            }
            boolean stateCleared = !FrostMirrorArmorHandler.isActive(owner)
                    && !FrostMirrorArmorHandler.hasTransientOwnerStateForGameTest(owner)
                    && !FrostMirrorArmorHandler.hasMovementSpeedModifier(owner)
                    && FrostMirrorArmorGameTestSupport.liveShards(level, owner).isEmpty();
            Item book = ModItems.spellBookItem(Spell.FROST_MIRROR_ARMOR);
            // A null book counts as failure, because a cooldown cannot be checked on a missing
            // item.
            boolean clearAfterDiscard = book != null && !owner.m_36335_().m_41519_(book);
            // Recasts through the same server entry point used for player casts; success here
            // shows no cooldown or stale active entry blocked it.
            boolean recastSucceeded = CastSpellPacket.tryExecuteActiveSpell(owner,
                    Spell.FROST_MIRROR_ARMOR);
            FrostMirrorArmorEntity replacement = FrostMirrorArmorHandler.activeEffect(owner);
            // The replacement != armor check catches a handler that still points at the discarded
            // controller.
            helper.m_246336_(stateCleared
                            && clearAfterDiscard
                            && recastSucceeded
                            && replacement != null
                            && replacement != armor
                            && replacement.isActivePhase()
                            && !owner.m_36335_().m_41519_(book),
                    "EntityLeave cleanup after an external discard must clear both maps and the "
                            + "fixed modifier without retaliation, then permit an immediate "
                            + "cooldown-free recast");
            return true;
        });
    }

    /**
     * Stops the owner in Time Stasis two ticks into the active phase, then lets the armor run to
     * natural expiry.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "frostMirrorArmorLifecycleBatch", m_177047_ = 2L, m_177042_ = 575)
    public static void stasisThenNaturalExpiryHasNoShardsAndAllowsImmediateRecast(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011452", "FrostMirrorLifecycle",
                new BlockPos(5, 3, 7), 0.0F);
        FrostMirrorArmorGameTestFixtures.preparePlayer(helper, owner, 100L, Spell.FROST_MIRROR_ARMOR);
        boolean[] stasisRequested = {false};
        boolean[] stasisSucceeded = {false};
        int[] stoppedObservations = {0};
        // The callback gets the effect and its active age; it requests stasis exactly once, at age
        // 2, and records whether the production stasis call accepted it.
        FrostMirrorArmorGameTestSupport.LifecycleProbe probe = new FrostMirrorArmorGameTestSupport.LifecycleProbe((effect, age) -> {
            if (age != 2 || stasisRequested[0]) {
                return;
            }
            stasisRequested[0] = true;
            stasisSucceeded[0] = TimeStasisHandler.stopEntityForGameTest(owner, 12);
        });
        FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
        // Attached immediately after the cast, so the probe's transition count can match the
        // active age later: 2 while frozen, 500 at expiry.
        armor.addLifecycleListenerForGameTest(probe);
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            armor.removeLifecycleListenerForGameTest(probe);
            // Stasis runtime is cleared first, so a failed run does not leave the owner stopped.
            TimeStasisHandler.clearEntityRuntime(owner);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (!armor.m_213877_()) {
                armor.m_146870_();
            }
            FrostMirrorArmorGameTestSupport.discardShards(level, owner);
        };
        FrostMirrorArmorGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            // Nothing is checked until the callback has fired at age 2.
            if (!stasisRequested[0]) {
                return false;
            }
            helper.m_246336_(stasisSucceeded[0],
                    "The active-age callback must enter production Time Stasis");
            // Each poll made while the owner is stopped counts one observation. It asserts that
            // the controller is still pinned at age 2 with exactly two transitions, meaning no
            // tick got through the freeze.
            if (TimeStasisHandler.isEntityStopped(owner)) {
                stoppedObservations[0]++;
                helper.m_246336_(armor.getActiveAge() == 2
                                && probe.lastAge == 2
                                && probe.transitionCount == 2,
                        "Stopped time must freeze the controller at active age two with no events");
                return false;
            }
            // Still active after the thaw, so polling continues until a release reason is
            // reported.
            if (probe.reason == FrostMirrorArmorEntity.ReleaseReason.ACTIVE) {
                return false;
            }

            Item book = ModItems.spellBookItem(Spell.FROST_MIRROR_ARMOR);
            // Two or more frozen observations show the freeze spanned more than one poll. Reaching
            // 500 transitions with no gap, and releasing at age 500, shows that stasis paused the
            // age stream without skipping or repeating ages. A pool still at 60 (within 0.04)
            // shows nothing was absorbed.
            helper.m_246336_(stoppedObservations[0] >= 2
                            && !probe.nonContiguous
                            && probe.transitionCount == 500
                            && probe.lastAge == 500
                            && probe.reason == FrostMirrorArmorEntity.ReleaseReason.EXPIRED
                            && probe.releaseAge == 500
                            && Math.abs(probe.releasePool - 60.0F) < 0.04F,
                    "Thaw must resume one contiguous stream and naturally expire at active age 500");
            // Natural expiry must leave no active effect, no modifier and no shards before the
            // recast is tried.
            boolean expiryStateCleared = FrostMirrorArmorHandler.activeEffect(owner) == null
                    && !FrostMirrorArmorHandler.hasMovementSpeedModifier(owner)
                    && FrostMirrorArmorGameTestSupport.liveShards(level, owner).isEmpty();
            boolean clearAfterExpiry = book != null && !owner.m_36335_().m_41519_(book);
            boolean recastSucceeded = CastSpellPacket.tryExecuteActiveSpell(owner,
                    Spell.FROST_MIRROR_ARMOR);
            FrostMirrorArmorEntity replacement = FrostMirrorArmorHandler.activeEffect(owner);
            helper.m_246336_(expiryStateCleared
                            && clearAfterExpiry
                            && recastSucceeded
                            && replacement != null
                            && replacement != armor
                            && replacement.isActivePhase()
                            && !owner.m_36335_().m_41519_(book),
                    "Unbroken expiry must emit no retaliation and permit an immediate cooldown-free "
                            + "recast without a spell-book mask");
            return true;
        });
    }

    /**
     * Unloads a forced remote chunk that holds an NPC owner and its controller. It checks that the
     * armor settles once with OWNER_LOST and creates no shards, and that cleanup can reload the
     * chunk and purge the saved copies.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "frostMirrorArmorUnloadBatch", m_177047_ = 2L, m_177042_ = 900)
    public static void remoteNpcChunkUnloadSettlesWithoutEntityTrackingReentry(GameTestHelper helper) {
        // Uses the level directly, because every position here is absolute rather than relative to
        // the test structure.
        ServerLevel level = helper.m_177100_();
        ChunkPos workChunk = new ChunkPos(-62482, -62464);
        // The owner stands in the chunk's centre column (minimum block plus 8 on x and z), 16
        // blocks below the build limit.
        BlockPos ownerPos = new BlockPos(workChunk.m_45604_() + 8, level.m_151558_() - 16,
                workChunk.m_45605_() + 8);
        // Spans the full column, so fixture searches find entities at any height in that chunk.
        AABB workBounds = wholeChunkBounds(level, workChunk);
        // Array holders let later sequence steps read what the cast step created.
        WanderingCultivatorEntity[] ownerRef = {null};
        FrostMirrorArmorEntity[] armorRef = {null};
        UUID[] armorId = {null};
        // A probe with no callback, used only to record the release count, reason and ages.
        FrostMirrorArmorGameTestSupport.LifecycleProbe probe = new FrostMirrorArmorGameTestSupport.LifecycleProbe(null);

        // A GameTest may begin from a reused world: retire the tagged fixture copies and make the
        // reserved chunk genuinely absent.
        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false);
        // The sequence alternates steps that wait until their check passes with steps that run
        // once. It succeeds only after the final step, so a stalled wait fails the test.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                        "The reserved Frost unload chunk must begin genuinely unloaded"))
                .m_177562_(() -> helper.m_246336_(
                        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
                        "The Frost unload fixture must acquire its own real forced-chunk ticket"))
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null
                                && level.m_143319_(workChunk.m_45588_()),
                        "The remote chunk and its entity section must load before fixture cleanup"))
                .m_177562_(() -> purgeRemoteFixtures(level, workBounds))
                .m_177552_(() -> helper.m_246336_(!hasRemoteFixtures(level, workBounds),
                        "Reusable-world setup must retire every tagged Frost unload fixture"))
                // Create the remote NPC owner and cast the armor through the production path.
                .m_177562_(() -> {
                    // The NPC is built through its registered entity type, so production
                    // construction and handlers apply.
                    WanderingCultivatorEntity owner = ModEntities.WANDERING_CULTIVATOR.get()
                            .m_20615_(level);
                    helper.m_246336_(owner != null,
                            "A production Wandering Cultivator unload owner must be creatable");
                    // The fixed UUID is set before the entity is added, so the level indexes it
                    // under that id.
                    owner.m_20084_(REMOTE_NPC_ID);
                    Vec3 center = Vec3.m_82512_(ownerPos);
                    owner.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_,
                            0.0F, 0.0F);
                    // AI and gravity are off so the NPC stays put inside the reserved chunk.
                    // Persistence is required, so it is saved with the chunk and not despawned.
                    owner.m_21557_(true);
                    owner.m_20242_(true);
                    owner.m_21530_();
                    owner.setRealmForGameTest(Realm.GOLDEN_CORE);
                    owner.forceLearnSpellForGameTest(Spell.FROST_MIRROR_ARMOR);
                    // 5,000 current and maximum qi, so the cast cost is covered whatever the spell
                    // charges at Golden Core.
                    owner.setCombatQiForGameTest(5_000L, 5_000L);
                    FrostMirrorArmorGameTestSupport.mark(helper, owner);
                    owner.m_20049_("teldavo_gametest:frost_mirror_armor_unload_fixture");
                    // Adding the entity must succeed, or the unload would not go through the real
                    // entity manager.
                    helper.m_246336_(level.m_7967_(owner),
                            "The remote Wandering Cultivator must enter the real entity manager");
                    FrostMirrorArmorEntity armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
                    armor.m_20049_("teldavo_gametest:frost_mirror_armor_unload_fixture");
                    armor.addLifecycleListenerForGameTest(probe);
                    ownerRef[0] = owner;
                    armorRef[0] = armor;
                    // The UUID is kept separately, because once the chunk unloads the armor can
                    // only be looked for by id.
                    armorId[0] = armor.m_20148_();
                })
                .m_177552_(() -> {
                    WanderingCultivatorEntity owner = ownerRef[0];
                    FrostMirrorArmorEntity armor = armorRef[0];
                    // Waits until the armor has at least two active ticks, and both ids resolve to
                    // these exact objects in the level index.
                    helper.m_246336_(owner != null
                                    && armor != null
                                    && armor.getActiveAge() >= 2
                                    && level.m_8791_(REMOTE_NPC_ID) == owner
                                    && level.m_8791_(armorId[0]) == armor,
                            "Both real tracked entities must become active before chunk unload");
                })
                .m_177562_(() -> {
                    WanderingCultivatorEntity owner = ownerRef[0];
                    FrostMirrorArmorEntity armor = armorRef[0];
                    // Both entities must sit in the work chunk so one unload removes them
                    // together.
                    helper.m_246336_(new ChunkPos(owner.m_20183_()).equals(workChunk)
                                    && new ChunkPos(armor.m_20183_()).equals(workChunk)
                                    && FrostMirrorArmorHandler.hasTransientOwnerStateForGameTest(owner)
                                    && FrostMirrorArmorHandler.hasMovementSpeedModifier(owner),
                            "The NPC and controller must share the remote chunk with owner state attached");
                    // Clearing the forced flag must report a change, which confirms this test held
                    // the ticket it is now dropping.
                    helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false),
                            "The production regression must remove the real forced-chunk ticket");
                })
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null
                                && level.m_8791_(REMOTE_NPC_ID) == null
                                && level.m_8791_(armorId[0]) == null
                                && ownerRef[0].m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                                && armorRef[0].m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK,
                        "The chunk and both entity indexes must complete a genuine engine unload"))
                .m_177562_(() -> {
                    // Re-checks the removal reasons after the wait step, because settlement must
                    // happen through the engine's unload path.
                    WanderingCultivatorEntity owner = ownerRef[0];
                    FrostMirrorArmorEntity armor = armorRef[0];
                    helper.m_246336_(level.m_8791_(REMOTE_NPC_ID) == null
                                    && level.m_8791_(armorId[0]) == null
                                    && owner.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                                    && armor.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK,
                            "Both owner and controller must leave through UNLOADED_TO_CHUNK");
                    // A release count of 1 shows settlement ran exactly once, even though owner
                    // and controller left in the same unload.
                    helper.m_246336_(probe.releaseCount == 1
                                    && probe.reason == FrostMirrorArmorEntity.ReleaseReason.OWNER_LOST
                                    && !FrostMirrorArmorHandler.hasTransientOwnerStateForGameTest(owner)
                                    && !FrostMirrorArmorHandler.hasMovementSpeedModifier(owner),
                            "EntityLeave settlement must run once and clear maps plus modifier");
                    // Reload the chunk from disk to inspect its persisted state.
                    helper.m_246336_(level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, true),
                            "The unloaded chunk must accept a cleanup reload ticket");
                })
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) != null
                                && level.m_143319_(workChunk.m_45588_()),
                        "The unloaded fixture chunk must return for persisted-state inspection"))
                .m_177562_(() -> {
                    // Shards are counted over the whole column; any shard here would mean the
                    // unload settlement retaliated.
                    helper.m_246336_(
                            level.m_45976_(FrostMirrorShardEntity.class, workBounds).isEmpty(),
                            "OWNER_LOST unload settlement must never create retaliation shards");
                    // The reloaded copies carry the same UUID and tag, so the shared purge removes
                    // them.
                    purgeRemoteFixtures(level, workBounds);
                })
                .m_177552_(() -> helper.m_246336_(!hasRemoteFixtures(level, workBounds),
                        "Cleanup reload must remove the persisted NPC and controller copies"))
                .m_177562_(() -> helper.m_246336_(
                        level.m_8602_(workChunk.f_45578_, workChunk.f_45579_, false),
                        "Successful cleanup must release the reserved forced-chunk ticket"))
                .m_177552_(() -> helper.m_246336_(
                        level.m_7726_().m_7131_(workChunk.f_45578_, workChunk.f_45579_) == null,
                        "Successful cleanup must leave the reserved chunk genuinely unloaded"))
                .m_177543_();
    }

    /**
     * Inclusive block range made into a box; for chunk x 2 the box spans x 32 up to 48, and
     * vertically it runs from the minimum to the maximum build height.
     */
    private static AABB wholeChunkBounds(ServerLevel level, ChunkPos chunk) {
        return new AABB(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(),
                chunk.m_45608_() + 1.0D, level.m_151558_(), chunk.m_45609_() + 1.0D);
    }

    /**
     * A null source entity excludes nothing from the query; matches are found by the reserved NPC
     * UUID or by the fixture tag.
     */
    private static boolean hasRemoteFixtures(ServerLevel level, AABB bounds) {
        return !level.m_6249_((Entity) null, bounds, entity ->
                REMOTE_NPC_ID.equals(entity.m_20148_())
                        || entity.m_19880_().contains("teldavo_gametest:frost_mirror_armor_fixture")).isEmpty();
    }

    private static void purgeRemoteFixtures(ServerLevel level, AABB bounds) {
        // The matches are copied before the loop, so discarding entities does not change the list
        // being iterated.
        List<Entity> fixtures = List.copyOf(level.m_6249_((Entity) null, bounds, candidate ->
                REMOTE_NPC_ID.equals(candidate.m_20148_())
                        || candidate.m_19880_().contains("teldavo_gametest:frost_mirror_armor_fixture")));
        for (Entity entity : fixtures) {
            // Only controllers still in their active phase need settling; all others are simply
            // discarded below.
            if (entity instanceof FrostMirrorArmorEntity armor && armor.isActivePhase()) {
                // Settle the active controller without an owner first, then discard it.
                FrostMirrorArmorHandler.finish(armor,
                        FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP, null);
            }
            // An NPC's handler owner state and sect membership are both cleared, so neither
            // outlives the entity.
            if (entity instanceof WanderingCultivatorEntity npc) {
                FrostMirrorArmorHandler.resetOwnerForGameTest(npc);
                SectSavedData.get(level).removeNpcMember(npc);
            }
            // Every matched entity is discarded, whatever its type.
            entity.m_146870_();
        }
    }
}
