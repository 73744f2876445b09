/*
 * Exercises the lifecycle of a pending tamper signal on a talisman attachment: surviving NBT save
 * and reload, rejecting malformed signal NBT, waiting out a missing owner or time stasis, backing
 * off on guard rejection, dropping a signal whose target vanished or turned friendly, spacing
 * damaging plans on a shared target lane, and bounding the per-level dispatch queue. Each test
 * builds its fixture through the shared support helpers and offers a block interaction or posts a
 * main-hand use. It then drives runScheduledTriggerCheck with explicit game times rather than
 * waiting ticks, so every deadline is asserted exactly. The runtime indexes, scheduler
 * registrations, target lanes and guard claims are per-level state shared across tests, so every
 * test tears its entities down in a finally block or, for delayed checks, inside the deferred
 * task.
 */
package com.teldavo.cultivation.gametest;

import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.addAttachment;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.addAttachmentOnSupport;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.cleanup;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.drainAllInteractions;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.drainInteractions;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.fakePlayer;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.hasPendingSignal;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.pendingSignal;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.postMainHand;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.saved;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.stableUuid;
import static com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.zombie;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationCapability;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.gametest.TalismanTamperTriggerGameTestSupport.TamperProjectileProbe;
import com.teldavo.cultivation.talisman.TalismanAttachmentRuntimeScheduler;
import com.teldavo.cultivation.talisman.TalismanBlockInteractionTriggerRuntime;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Durable save/reload, tightly malicious NBT, and dispatch-boundary proof. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanTamperTriggerDurabilityGameTests
{
	/**
	 * Batch name for the dispatch-budget test, which fills the per-level queue to its 4096 cap, so
	 * that test runs in a batch of its own.
	 */
	private static final String DISPATCH_BUDGET_BATCH = "tamperDispatchBudgetBatch";
	/**
	 * Holds only static test methods and is never instantiated.
	 */
	private TalismanTamperTriggerDurabilityGameTests() {}

	/**
	 * Saves a source with a pending signal, unloads it, reloads the NBT into a fresh entity and
	 * expects exactly one execution within the 100-tick timeout.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = "talismanTamperReloadBatch",
		m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
	public static void pendingSignalSurvivesEquivalentChunkUnloadAndNbtReload(GameTestHelper helper)
	{
		// Clears leftover fixture entities first, so probe counts and index checks see only this
		// test's entities.
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		final Zombie owner = zombie(helper, "nbt-owner", new BlockPos(3, 3, 3), true);
		final FakePlayer actor = fakePlayer(helper, "nbt-actor", new BlockPos(12, 4, 8));
		// Uses a named lineage at depth 2 rather than the root context, so the round trip proves
		// non-default lineage and depth values are stored, not rebuilt from defaults.
		final TalismanExecutionGuard.Context context = new TalismanExecutionGuard.Context(
			stableUuid("nbt-lineage"), 2);
		final TalismanAttachmentEntity source = addAttachment(helper, owner, new BlockPos(8, 4, 8),
			Direction.UP, TalismanGlyphCatalog.FIREBALL);
		// The probe is keyed to the owner's UUID and is later read for joinCount and the targets
		// of projectiles that joined.
		final TamperProjectileProbe probe = new TamperProjectileProbe(owner.m_20148_());
		// Starts as null so the catch block can pass it to cleanup even when a failure happens
		// before the reload.
		TalismanAttachmentEntity restored = null;
		try
		{
			// The offer time comes from overworld game time and is passed in explicitly, so the
			// saved OfferedAt can be compared for exact equality.
			final long offeredAt = level.m_7654_().m_129783_().m_46467_();
			final Vec3 eventOrigin = source.surfacePosition();
			helper.m_246336_(source.offerBlockInteraction(actor.m_20148_(), context, offeredAt),
				"Valid signal must be admitted before the save boundary");
			final CompoundTag saved = saved(source);
			// A missing compound reads as an empty tag, so an absent signal fails the assertion
			// below instead of throwing.
			final CompoundTag signal = saved.m_128469_("PendingEventSignal");
			// Double.compare against zero demands exact coordinate equality, with no tolerance for
			// rounding in the saved origin.
			helper.m_246336_(signal.m_128461_("Trigger").equals(TalismanGlyphCatalog.TAMPER.toString())
				&& signal.m_128342_("Target").equals(actor.m_20148_())
				&& signal.m_128342_("Lineage").equals(context.lineageId())
				&& signal.m_128451_("Depth") == context.depth()
				&& signal.m_128454_("OfferedAt") == offeredAt
				&& Double.compare(signal.m_128459_("OriginX"), eventOrigin.f_82479_) == 0
				&& Double.compare(signal.m_128459_("OriginY"), eventOrigin.f_82480_) == 0
				&& Double.compare(signal.m_128459_("OriginZ"), eventOrigin.f_82481_) == 0,
				"Durable signal must preserve exact trigger, actor, origin, lineage, depth, and time");
			// UUID and support position are captured before removal, because both are needed after
			// the entity leaves the level.
			final UUID sourceUuid = source.m_20148_();
			final BlockPos support = source.anchorBlockPos();
			// Removing with the chunk-unload reason stands in for a real unload: the loaded
			// trigger index should go, but the scheduler must still know the UUID.
			source.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
			helper.m_246336_(!TalismanBlockInteractionTriggerRuntime.isIndexedForGameTest(level, support,
				sourceUuid) && TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(level, sourceUuid),
				"Chunk unload must drop the loaded index but retain the durable deadline UUID");
			// A fresh attachment takes on the saved UUID and pending envelope once the NBT is
			// loaded into it.
			restored = TalismanRuntimeGameTestSupport.attachment(helper);
			restored.m_20258_(saved);
			helper.m_246336_(restored.m_20148_().equals(sourceUuid)
				&& hasPendingSignal(restored) && restored.schedulerWorkRequired(),
				"Entity NBT reload must restore the same UUID and active pending envelope");
			// Adding the reloaded entity back returns whether the level accepted it, which the
			// test requires.
			helper.m_246336_(level.m_7967_(restored),
				"Reloaded pending paper must re-enter its already-loaded support chunk");
			// Effectively final copy so the delayed lambda can capture the reloaded entity.
			final TalismanAttachmentEntity finalRestored = restored;
			// Waits 12 ticks so the real scheduler, not a manual check, dispatches the restored
			// signal.
			helper.m_177306_(12L, () ->
			{
				try
				{
					// Success needs the entity removed, exactly one projectile aimed at the actor,
					// and neither the trigger index nor the scheduler still holding the UUID.
					helper.m_246336_(finalRestored.m_213877_() && probe.joinCount() == 1
						&& probe.targets().contains(actor.m_20148_())
						&& !TalismanBlockInteractionTriggerRuntime.isIndexedForGameTest(level, support, sourceUuid)
						&& !TalismanAttachmentRuntimeScheduler.isRegisteredForGameTest(level, sourceUuid),
						"Reloaded signal must execute once and terminally clear both indexes");
					helper.m_177412_();
				}
				finally
				{
					// Cleanup runs here because the outer method has already returned by the time
					// this deferred check runs.
					cleanup(level, probe, source, finalRestored, actor, owner);
				}
			});
		}
		catch (final RuntimeException error)
		{
			// Covers only failures before the delayed task is scheduled; failures inside the task
			// are cleaned up by its own finally block.
			cleanup(level, probe, source, restored, actor, owner);
			throw error;
		}
	}

	/**
	 * Loads many copies of one valid saved signal, each with a single field corrupted, and expects
	 * every copy to come back with no pending signal and no scheduler work.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = "talismanTamperHostileNbtBatch",
		m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
	public static void maliciousPendingSignalNbtFailsClosedAndStaysRecoverable(GameTestHelper helper)
	{
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		final Zombie owner = zombie(helper, "malicious-owner", new BlockPos(3, 3, 3), true);
		final FakePlayer actor = fakePlayer(helper, "malicious-actor", new BlockPos(12, 4, 8));
		final TalismanAttachmentEntity source = addAttachment(helper, owner, new BlockPos(8, 4, 8),
			Direction.UP, TalismanGlyphCatalog.REGENERATION);
		final List<TalismanAttachmentEntity> malformed = new ArrayList<>();
		try
		{
			// One admitted signal, with root context and offer time 1, gives a canonical tag whose
			// only difference across mutations is the field each one changes.
			helper.m_246336_(source.offerBlockInteraction(actor.m_20148_(),
				TalismanExecutionGuard.Context.root(), 1L),
				"Malicious-NBT fixture requires one valid source envelope");
			final CompoundTag canonical = saved(source);
			// Destroying the source frees its index and scheduler entries, so the detached reloads
			// are judged on their own state.
			helper.m_246336_(source.destroyByPlayer(),
				"Canonical source must release its indexes before mutated reloads");
			final List<CompoundTag> mutations = new ArrayList<>();
			// Built inline rather than through mutateSignal: a trigger that no longer matches the
			// tamper glyph must not be accepted.
			CompoundTag changed = canonical.m_6426_();
			changed.m_128469_("PendingEventSignal").m_128359_("Trigger",
				TalismanGlyphCatalog.MECHANISM.toString());
			mutations.add(changed);
			mutations.add(mutateSignal(canonical, signal -> signal.m_128473_("Target")));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128359_("Target", "bad")));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128473_("Lineage")));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128359_("Lineage", "bad")));
			// Writes Trigger as an int, so the stored string is replaced by a wrong-typed value.
			mutations.add(mutateSignal(canonical, signal -> signal.m_128405_("Trigger", 1)));
			// Depth 999 and depth -1 probe both ends of the accepted range; the two lines after
			// this cover a missing depth and a string depth.
			mutations.add(mutateSignal(canonical, signal -> signal.m_128405_("Depth", 999)));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128405_("Depth", -1)));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128473_("Depth")));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128359_("Depth", "bad")));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128473_("OfferedAt")));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128359_("OfferedAt", "bad")));
			// A negative OfferedAt is the out-of-range case for the timestamp, beside the missing
			// and string cases above.
			mutations.add(mutateSignal(canonical, signal -> signal.m_128356_("OfferedAt", -1L)));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128473_("OriginX")));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128359_("OriginY", "bad")));
			// NaN and a finite but very large X coordinate check that origin values are
			// range-checked, not merely present and numeric.
			mutations.add(mutateSignal(canonical, signal -> signal.m_128347_("OriginZ", Double.NaN)));
			mutations.add(mutateSignal(canonical, signal -> signal.m_128347_("OriginX", 6.0000001E07)));
			// Each mutated tag is loaded into an entity that is never added to the level, so only
			// the loaded state is tested.
			mutations.forEach(tag -> malformed.add(loadDetached(helper, tag)));
			helper.m_246336_(malformed.stream().allMatch(attachment -> !hasPendingSignal(attachment)
				&& !attachment.schedulerWorkRequired()),
				"Mismatched, missing, wrong-typed, or out-of-range signal fields must be inert");
			helper.m_177412_();
		}
		finally
		{
			// Malformed copies, the destroyed source, actor and owner go through one cleanup call;
			// there is no probe, so null is passed.
			final List<Entity> cleanup = new ArrayList<>(malformed);
			cleanup.add(source);
			cleanup.add(actor);
			cleanup.add(owner);
			cleanup(level, null, cleanup.toArray(Entity[]::new));
		}
	}

	/**
	 * Runs a check while the owner UUID is absent from the level, then adds the same owner and
	 * expects the retained signal to fire once.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = "talismanTamperDormantOwnerBatch",
		m_177046_ = "sect_cleanup_empty", m_177042_ = 140)
	public static void dormantOwnerPreservesSignalUntilSameUuidReturns(GameTestHelper helper)
	{
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		// The owner is added to the level later in this test, so at the first check it is not
		// present.
		final Zombie owner = zombie(helper, "dormant-owner", new BlockPos(3, 3, 3), false);
		final FakePlayer actor = fakePlayer(helper, "dormant-actor", new BlockPos(12, 4, 8));
		final TalismanAttachmentEntity attachment = addAttachment(helper, owner, new BlockPos(8, 4, 8),
			Direction.UP, TalismanGlyphCatalog.FIREBALL);
		final TamperProjectileProbe probe = new TamperProjectileProbe(owner.m_20148_());
		try
		{
			helper.m_246336_(attachment.offerBlockInteraction(actor.m_20148_(),
				TalismanExecutionGuard.Context.root(), 1L),
				"Dormant-owner fixture must retain one signal");
			final long now = level.m_7654_().m_129783_().m_46467_();
			// With no owner found, the check must keep the signal and push the next scan 100 ticks
			// out, for example now 500 gives 600.
			attachment.runScheduledTriggerCheck(now);
			helper.m_246336_(hasPendingSignal(attachment) && !attachment.m_213877_()
				&& attachment.maintenanceScanForScheduler()
				&& attachment.nextTriggerScanAt() == now + 100L,
				"Missing owner must preserve the signal on the bounded dormant retry lane");
			helper.m_246336_(level.m_7967_(owner),
				"The same durable owner UUID must be able to return");
			// Jumps straight to the stored retry deadline instead of waiting 100 real ticks.
			attachment.runScheduledTriggerCheck(attachment.nextTriggerScanAt());
			helper.m_246336_(attachment.m_213877_() && probe.joinCount() == 1,
				"Returned owner must resume and consume the exact pending signal once");
			helper.m_177412_();
		}
		finally
		{
			cleanup(level, probe, attachment, actor, owner);
		}
	}

	/**
	 * Freezes the attachment in time stasis, checks that the signal is postponed one tick, then
	 * releases stasis and expects a single launch.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = "talismanTamperTimeStasisBatch",
		m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
	public static void timeStasisPreservesSignalUntilReleased(GameTestHelper helper)
	{
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		final Zombie owner = zombie(helper, "stasis-owner", new BlockPos(3, 3, 3), true);
		final FakePlayer actor = fakePlayer(helper, "stasis-actor", new BlockPos(12, 4, 8));
		final TalismanAttachmentEntity attachment = addAttachment(helper, owner, new BlockPos(8, 4, 8),
			Direction.UP, TalismanGlyphCatalog.FIREBALL);
		final TamperProjectileProbe probe = new TamperProjectileProbe(owner.m_20148_());
		try
		{
			// Stops the entity for 20 ticks after admitting the signal; both steps must succeed
			// for the fixture to be valid.
			helper.m_246336_(
				attachment.offerBlockInteraction(actor.m_20148_(),
					TalismanExecutionGuard.Context.root(), 1L)
				&& TimeStasisHandler.stopEntityForGameTest(attachment, 20),
				"Stasis fixture must hold one admitted signal on a stopped paper");
			final long now = level.m_7654_().m_129783_().m_46467_();
			// Under stasis the check must reschedule to now + 1 and launch nothing, so the probe
			// stays at zero.
			attachment.runScheduledTriggerCheck(now);
			helper.m_246336_(hasPendingSignal(attachment) && probe.joinCount() == 0
				&& attachment.nextTriggerScanAt() == now + 1L,
				"Stopped time must postpone rather than consume the durable signal");
			// Clearing the entity's stasis runtime lets the check at now + 1 proceed to execution.
			TimeStasisHandler.clearEntityRuntime(attachment);
			attachment.runScheduledTriggerCheck(now + 1L);
			helper.m_246336_(attachment.m_213877_() && probe.joinCount() == 1,
				"Releasing time stasis must execute the same signal exactly once");
			helper.m_177412_();
		}
		finally
		{
			cleanup(level, probe, attachment, actor, owner);
		}
	}

	/**
	 * Saturates the execution guard for one lineage and checks that a rejected execution keeps its
	 * signal and frees the actor's target lane.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = "talismanTamperGuardRetryBatch",
		m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
	public static void guardRejectionKeepsSignalAndRollsBackTargetLane(GameTestHelper helper)
	{
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		final Zombie owner = zombie(helper, "guard-owner", new BlockPos(3, 3, 3), true);
		final FakePlayer actor = fakePlayer(helper, "guard-actor", new BlockPos(12, 4, 8));
		final TalismanAttachmentEntity attachment = addAttachment(helper, owner, new BlockPos(8, 4, 8),
			Direction.UP, TalismanGlyphCatalog.FIREBALL);
		final TalismanExecutionGuard.Context context = new TalismanExecutionGuard.Context(
			stableUuid("guard-lineage"), 0);
		try
		{
			// Claims the guard with this private lineage so later executions in it are refused,
			// while other lineages stay unaffected.
			helper.m_246336_(TalismanExecutionGuard.tryClaim(level, context, 160, 0),
				"Guard fixture must saturate only its private lineage");
			helper.m_246336_(attachment.offerBlockInteraction(actor.m_20148_(), context, 1L),
				"Saturated lineage signal must still wait for execution admission");
			final long now = level.m_7654_().m_129783_().m_46467_();
			attachment.runScheduledTriggerCheck(now);
			// Claiming the actor's lane succeeds only if the rejected execution rolled back its
			// own reservation.
			final TalismanAttachmentRuntimeScheduler.TargetClaim rollbackProof =
				TalismanAttachmentRuntimeScheduler.tryClaimTarget(level, actor.m_20148_(), now);
			helper.m_246336_(hasPendingSignal(attachment) && !attachment.m_213877_()
				&& attachment.nextTriggerScanAt() == now + 1L && rollbackProof.granted(),
				"Rejected execution must retain signal, back off, and atomically free target lane");
			// Returns the probe claim so the lane is not left held after the test.
			TalismanAttachmentRuntimeScheduler.rollbackTarget(level, rollbackProof);
			helper.m_177412_();
		}
		finally
		{
			cleanup(level, null, attachment, actor, owner);
		}
	}

	/**
	 * Removes the actor before execution and expects the paper to drop only the signal and stay
	 * armed for a different actor.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = "talismanTamperMissingTargetBatch",
		m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
	public static void missingTargetClearsOnlySignalAndAllowsFreshActor(GameTestHelper helper)
	{
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		final Zombie owner = zombie(helper, "gone-owner", new BlockPos(3, 3, 3), true);
		final FakePlayer gone = fakePlayer(helper, "gone-actor", new BlockPos(12, 4, 8));
		final FakePlayer replacement = fakePlayer(helper, "replacement-actor", new BlockPos(12, 4, 10));
		final TalismanAttachmentEntity attachment = addAttachment(helper, owner, new BlockPos(8, 4, 8),
			Direction.UP, TalismanGlyphCatalog.REGENERATION);
		try
		{
			helper.m_246336_(attachment.offerBlockInteraction(gone.m_20148_(),
				TalismanExecutionGuard.Context.root(), 1L),
				"Target-gone fixture must start with one signal");
			// The actor leaves the level after the signal is admitted, so execution finds no
			// target.
			TalismanRuntimeGameTestSupport.cleanup(level, gone);
			final long now = level.m_7654_().m_129783_().m_46467_();
			attachment.runScheduledTriggerCheck(now);
			// The paper must survive, hold no signal and request no scheduler work, which rules
			// out endless polling for the missing actor.
			helper.m_246336_(!hasPendingSignal(attachment) && !attachment.m_213877_()
				&& !attachment.schedulerWorkRequired(),
				"Gone actor must rearm paper instead of consuming it or polling forever");
			// Offers with the current game time, so the new signal is checked against the present
			// tick.
			helper.m_246336_(attachment.offerBlockInteraction(replacement.m_20148_(),
				TalismanExecutionGuard.Context.root(), level.m_7654_().m_129783_().m_46467_()),
				"A cleared missing-target signal must admit a fresh actor directly");
			attachment.runScheduledTriggerCheck(attachment.nextTriggerScanAt());
			// Because && binds tighter than ||, this passes either when the paper was consumed or
			// when it still holds a scheduled signal aimed at the replacement.
			helper.m_246336_(attachment.m_213877_() || hasPendingSignal(attachment)
				&& attachment.schedulerWorkRequired()
				&& pendingSignal(attachment).m_128403_("Target")
				&& pendingSignal(attachment).m_128342_("Target").equals(replacement.m_20148_()),
				"A globally busy tick may defer, but must not lose, the fresh actor intent");
			helper.m_177412_();
		}
		finally
		{
			cleanup(level, null, attachment, gone, replacement, owner);
		}
	}

	/**
	 * Makes the actor friendly after its signal is pending, expects the stale signal cleared, then
	 * removes the relation and expects a fresh interaction to rearm.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = "talismanTamperRelationRearmBatch",
		m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
	public static void relationChangeClearsSignalThenRearmsAfterRelationRemoval(GameTestHelper helper)
	{
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		final FakePlayer owner = fakePlayer(helper, "relation-owner", new BlockPos(3, 3, 3));
		final FakePlayer actor = fakePlayer(helper, "relation-actor", new BlockPos(12, 4, 8));
		final TalismanAttachmentEntity attachment = addAttachment(helper, owner, new BlockPos(8, 4, 8),
			Direction.UP, TalismanGlyphCatalog.REGENERATION);
		final SectSavedData data = SectSavedData.get(level);
		SectSavedData.SectRecord sect = null;
		try
		{
			// Posts a main-hand use on the anchor block and drains the queue, which is what turns
			// the interaction into a pending signal.
			postMainHand(level, actor, attachment.anchorBlockPos());
			drainInteractions(level);
			helper.m_246336_(hasPendingSignal(attachment),
				"Initially unrelated actor must produce a pending signal");
			// Builds an isolated sect at a fixed seed and an absolute position inside the test
			// area; owner and actor joining it makes them related.
			sect = data.createIsolatedGeneratedSectForGameTest(level, 90457585570885L,
				helper.m_177449_(new BlockPos(14, 2, 14)), false, 1);
			data.joinPlayer(owner, sect.id);
			data.joinPlayer(actor, sect.id);
			final long now = level.m_7654_().m_129783_().m_46467_();
			attachment.runScheduledTriggerCheck(now);
			helper.m_246336_(!hasPendingSignal(attachment) && !attachment.m_213877_()
				&& !attachment.schedulerWorkRequired(),
				"Actor becoming friendly before execution must clear only the stale signal");
			// Setting sect to null after removal keeps the finally block from removing the same
			// record a second time.
			data.removeGeneratedSectRecordForGameTest(sect.id);
			sect = null;
			postMainHand(level, actor, attachment.anchorBlockPos());
			drainInteractions(level);
			// Runs at the paper's own deadline after the relation is gone, so the new hostile
			// signal is processed.
			attachment.runScheduledTriggerCheck(attachment.nextTriggerScanAt());
			helper.m_246336_(attachment.m_213877_() || hasPendingSignal(attachment)
				&& attachment.schedulerWorkRequired()
				&& pendingSignal(attachment).m_128403_("Target")
				&& pendingSignal(attachment).m_128342_("Target").equals(actor.m_20148_()),
				"Relation-safe rearm must retain the new hostile intent until admission");
			helper.m_177412_();
		}
		finally
		{
			if (sect != null)
			{
				data.removeGeneratedSectRecordForGameTest(sect.id);
			}
			cleanup(level, null, attachment, actor, owner);
		}
	}

	/**
	 * Two fireball papers on one support and one actor: the first launches and the second must
	 * wait exactly ten ticks on the shared target lane.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = "talismanTamperDamageLaneBatch",
		m_177046_ = "sect_cleanup_empty", m_177042_ = 100)
	public static void damagingPlansShareTenTickTargetLane(GameTestHelper helper)
	{
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		final Zombie owner = zombie(helper, "lane-owner", new BlockPos(3, 3, 3), true);
		final FakePlayer actor = fakePlayer(helper, "lane-actor", new BlockPos(13, 4, 8));
		final BlockPos support = helper.m_177449_(new BlockPos(8, 4, 8));
		// Places a fixed support block with update flag 3, so both attachments anchor to the same
		// position.
		level.m_7731_(support, Blocks.f_50752_.m_49966_(), 3);
		final TalismanAttachmentEntity first = addAttachmentOnSupport(helper, owner, support, Direction.UP,
			TalismanExecutionGuard.Context.root(), TalismanGlyphCatalog.FIREBALL);
		final TalismanAttachmentEntity second = addAttachmentOnSupport(helper, owner, support, Direction.UP,
			TalismanExecutionGuard.Context.root(), TalismanGlyphCatalog.FIREBALL);
		final TamperProjectileProbe probe = new TamperProjectileProbe(owner.m_20148_());
		try
		{
			postMainHand(level, actor, support);
			drainInteractions(level);
			final long now = level.m_7654_().m_129783_().m_46467_();
			// Checks are run in order, so the first claims the actor's lane and the second finds
			// it taken; now 200 gives a second deadline of 210.
			first.runScheduledTriggerCheck(now);
			second.runScheduledTriggerCheck(now);
			helper.m_246336_(first.m_213877_() && !second.m_213877_()
				&& hasPendingSignal(second) && probe.joinCount() == 1
				&& second.nextTriggerScanAt() == now + 10L,
				"Same-target damaging plans must launch once then wait exactly ten ticks");
			// Eleven ticks is one past the ten-tick lane deadline, so the scheduler should have
			// launched the second paper by then.
			helper.m_177306_(11L, () ->
			{
			try
			{
				helper.m_246336_(second.m_213877_() && probe.joinCount() == 2,
					"Deferred same-target paper must launch on its ten-tick lane deadline");
				helper.m_177412_();
			}
			finally
			{
				cleanup(level, probe, first, second, actor, owner);
			}});
		}
		catch (final RuntimeException error)
		{
			cleanup(level, probe, first, second, actor, owner);
			throw error;
		}
	}

	/**
	 * Regeneration and swiftness papers must compile without the DAMAGE capability and must never
	 * reserve the actor's target lane.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = "talismanTamperNonDamageLaneBatch",
		m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
	public static void nonDamagingPlansDoNotOccupyTargetLane(GameTestHelper helper)
	{
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		final Zombie owner = zombie(helper, "no-lane-owner", new BlockPos(3, 3, 3), true);
		final FakePlayer actor = fakePlayer(helper, "no-lane-actor", new BlockPos(12, 4, 8));
		final BlockPos support = helper.m_177449_(new BlockPos(8, 4, 8));
		level.m_7731_(support, Blocks.f_50752_.m_49966_(), 3);
		final TalismanAttachmentEntity first = addAttachmentOnSupport(helper, owner, support, Direction.UP,
			TalismanExecutionGuard.Context.root(), TalismanGlyphCatalog.REGENERATION);
		final TalismanAttachmentEntity second = addAttachmentOnSupport(helper, owner, support, Direction.UP,
			TalismanExecutionGuard.Context.root(), TalismanGlyphCatalog.SWIFTNESS);
		try
		{
			postMainHand(level, actor, support);
			drainInteractions(level);
			final long now = level.m_7654_().m_129783_().m_46467_();
			first.runScheduledTriggerCheck(now);
			second.runScheduledTriggerCheck(now);
			helper.m_246336_(isNonDamaging(first) && isNonDamaging(second),
				"Both status plans must compile without the DAMAGE capability");
			// Checked after both papers have run, so any lane reservation by either plan would
			// still be visible.
			helper.m_246336_(!TalismanAttachmentRuntimeScheduler.hasTargetLaneForGameTest(level, actor.m_20148_()),
				"Non-damaging plans must never reserve the target damage lane");
			helper.m_246336_((first.m_213877_() || hasPendingSignal(first)
				&& first.schedulerWorkRequired())
				&& (second.m_213877_() || hasPendingSignal(second)
				&& second.schedulerWorkRequired()),
				"A globally busy tick may defer either plan without losing its signal");
			helper.m_177412_();
		}
		finally
		{
			cleanup(level, null, first, second, actor, owner);
		}
	}

	/**
	 * Fills one level's dispatch queue to its cap, checks that the next intent is refused, and
	 * checks that one drain does only bounded work.
	 */
	@GameTest(templateNamespace = "teldavo_cultivation", m_177043_ = DISPATCH_BUDGET_BATCH,
		m_177046_ = "sect_cleanup_empty", m_177042_ = 80)
	public static void dispatchQueueCapsAt4096AndDrainsOnly128Work(GameTestHelper helper)
	{
		GameTestEntityIsolationHooks.purgeFixture(helper);
		final ServerLevel level = helper.m_177100_();
		final Zombie owner = zombie(helper, "budget-owner", new BlockPos(3, 3, 3), true);
		final TalismanAttachmentEntity attachment = addAttachment(helper, owner, new BlockPos(8, 4, 8),
			Direction.UP, TalismanGlyphCatalog.REGENERATION);
		final BlockPos support = attachment.anchorBlockPos();
		try
		{
			// UUIDs share a fixed high half and use low halves 1 to 4096, so every intent is
			// distinct.
			for (int index = 0; index < 4096; index++)
			{
				helper.m_246336_(TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(level,
					support, new UUID(92639446713682L, index + 1L)),
					"Every dispatch below the structural cap must be admitted");
			}
			// Long.MAX_VALUE as the low half keeps the 4097th intent distinct from all earlier
			// ones, so refusal is due to the cap, not deduplication.
			helper.m_246336_(!TalismanBlockInteractionTriggerRuntime.enqueueForGameTest(level, support,
				new UUID(92639446713682L, Long.MAX_VALUE)) && TalismanBlockInteractionTriggerRuntime
				.pendingDispatchesForGameTest(level) == 4096,
				"The 4097th distinct intent must fail closed at the per-level cap");
			// The drain must report exactly 128 units of work while the queued count stays at
			// 4096.
			final int work = drainInteractions(level);
			final int remaining = TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level);
			helper.m_246336_(work == 128 && remaining == 4096,
				"One fair drain must inspect only 128 index entries without dropping queues");
			// The attachment is destroyed first, so the full drain below has no loaded index to
			// match against.
			helper.m_246336_(attachment.destroyByPlayer(),
				"Budget fixture must release its exact support index before queue cleanup");
			drainAllInteractions(level);
			helper.m_246336_(TalismanBlockInteractionTriggerRuntime.pendingDispatchesForGameTest(level) == 0
				&& !TalismanBlockInteractionTriggerRuntime.isIndexedForGameTest(level, support,
				attachment.m_20148_()), "Bounded teardown must leave no synthetic queue or loaded index residue");
			helper.m_177412_();
		}
		finally
		{
			cleanup(level, null, attachment, owner);
			// Drains again after cleanup so a failed assertion cannot leave queued dispatches for
			// later tests in this batch.
			drainAllInteractions(level);
		}
	}

	/**
	 * Loads a tag into a new attachment that is never added to the level, under a random UUID, so
	 * the copies never collide with each other or with the source.
	 */
	private static TalismanAttachmentEntity loadDetached(final GameTestHelper helper, final CompoundTag tag)
	{
		final TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
		final CompoundTag copy = tag.m_6426_();
		copy.m_128362_("UUID", UUID.randomUUID());
		attachment.m_20258_(copy);
		return attachment;
	}

	/**
	 * Deep-copies the tag and lets the consumer edit the nested signal compound in place, so the
	 * canonical tag is never changed.
	 */
	private static CompoundTag mutateSignal(final CompoundTag source, final Consumer<CompoundTag> mutation)
	{
		final CompoundTag copy = source.m_6426_();
		mutation.accept(copy.m_128469_("PendingEventSignal"));
		return copy;
	}

	/**
	 * Prepares the encoded plan and reports whether it lacks DAMAGE; a plan that fails to prepare
	 * yields false, so the assertion fails rather than passes.
	 */
	private static boolean isNonDamaging(final TalismanAttachmentEntity attachment)
	{
		return TalismanExecutor.prepareEncoded(attachment.encodedPlan())
			.map(prepared -> !prepared.compiled().hasManifestationCapability(
				TalismanManifestationCapability.DAMAGE)).orElse(false);
	}
}
