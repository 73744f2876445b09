/*
 * Game tests for the talisman anti-air attachment scheduler. The first two tests call the
 * scheduler directly with explicit tick values, which checks the per-target ten-tick launch lane
 * and how rollback reopens it. The third spawns three real attachments that share one target, then
 * times the projectiles they launch with an event-bus probe. The fourth checks that an attachment
 * aims at the nearer of two flyers. Tests that spawn entities remove them in `finally` or `catch`
 * paths, and claims taken directly are rolled back in `finally`, so no lane or entity carries over
 * to later tests.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.talisman.TalismanAttachmentRuntimeScheduler;
import com.teldavo.cultivation.talisman.TalismanAttachmentTriggerRuntime;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanAttachmentSchedulerGameTests {
    private static final String INTEGRATION_BATCH = "talismanAttachmentSchedulerIntegrationV1446Batch";

    /**
     * Holds only static tests, so no instance is ever created.
     */
    private TalismanAttachmentSchedulerGameTests() {
    }

    /**
     * Claims one target at the base tick, again at the same tick, at +9 and at +10. Only the first
     * and the +10 claims may be granted, and each rejected claim must report the same retry tick.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void sameAntiAirTargetWaitsFullVanillaHurtWindow(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final UUID target = stableUuid("shared-target");
        // Base tick for every claim below; times are passed as offsets instead of waiting real
        // ticks, so the test finishes in one tick.
        final long now = level.m_7654_().m_129783_().m_46467_();
        // These start as null and are assigned inside the try, so the finally block rolls back
        // only the granted claims that were actually taken.
        TalismanAttachmentRuntimeScheduler.AntiAirClaim first = null;
        TalismanAttachmentRuntimeScheduler.AntiAirClaim tenthTick = null;
        try {
            first = TalismanAttachmentRuntimeScheduler.tryClaimAntiAir(level, target, now);
            final TalismanAttachmentRuntimeScheduler.AntiAirClaim sameTick =
                    TalismanAttachmentRuntimeScheduler.tryClaimAntiAir(level, target, now);
            final TalismanAttachmentRuntimeScheduler.AntiAirClaim ninthTick =
                    TalismanAttachmentRuntimeScheduler.tryClaimAntiAir(level, target, now + 9L);
            tenthTick = TalismanAttachmentRuntimeScheduler.tryClaimAntiAir(level, target, now + 10L);

            // Worked example with now = 100: the claim at 100 is granted, the claims at 100 and
            // 109 are refused with retryAt 110, and the claim at 110 is granted.
            helper.m_246336_(
                    first.granted()
                            && !sameTick.granted()
                            && !ninthTick.granted()
                            && sameTick.retryAt() == now + 10L
                            && ninthTick.retryAt() == now + 10L
                            && tenthTick.granted(),
                    "One anti-air target must receive launches no closer than ten ticks apart");
            helper.m_177412_();
        } finally {
            // Both granted claims are released in reverse order of taking, so the shared target's
            // lane is not left reserved for later tests.
            TalismanAttachmentRuntimeScheduler.rollbackAntiAir(level, tenthTick);
            TalismanAttachmentRuntimeScheduler.rollbackAntiAir(level, first);
        }
    }

    /**
     * Two targets claimed on the same tick must both be granted. Rolling back one target's claim
     * must then free only that target's lane.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 40)
    public static void differentAntiAirTargetsHaveIndependentAtomicLanes(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final UUID firstTarget = stableUuid("first-target");
        final UUID secondTarget = stableUuid("second-target");
        final long now = level.m_7654_().m_129783_().m_46467_();
        TalismanAttachmentRuntimeScheduler.AntiAirClaim first = null;
        TalismanAttachmentRuntimeScheduler.AntiAirClaim second = null;
        TalismanAttachmentRuntimeScheduler.AntiAirClaim retry = null;
        try {
            first = TalismanAttachmentRuntimeScheduler.tryClaimAntiAir(level, firstTarget, now);
            second = TalismanAttachmentRuntimeScheduler.tryClaimAntiAir(level, secondTarget, now);
            helper.m_246336_(first.granted() && second.granted(),
                    "Different hostile targets must retain independent same-tick launch lanes");

            // Releasing the first claim lets the same target be claimed again at the same tick.
            // The second target, still held, must refuse with retryAt now + 10.
            TalismanAttachmentRuntimeScheduler.rollbackAntiAir(level, first);
            retry = TalismanAttachmentRuntimeScheduler.tryClaimAntiAir(level, firstTarget, now);
            final TalismanAttachmentRuntimeScheduler.AntiAirClaim secondStillReserved =
                    TalismanAttachmentRuntimeScheduler.tryClaimAntiAir(level, secondTarget, now);

            helper.m_246336_(
                    retry.granted()
                            && !secondStillReserved.granted()
                            && secondStillReserved.retryAt() == now + 10L,
                    "Rollback must reopen only the rejected target lane without disturbing others");
            helper.m_177412_();
        } finally {
            // retry, second and first are each rolled back; any of them may still be null if an
            // earlier step threw.
            TalismanAttachmentRuntimeScheduler.rollbackAntiAir(level, retry);
            TalismanAttachmentRuntimeScheduler.rollbackAntiAir(level, second);
            TalismanAttachmentRuntimeScheduler.rollbackAntiAir(level, first);
        }
    }

    /**
     * Runs in its own batch because three attachments fire real projectiles for up to 100 ticks.
     * Each launch is seen through projectile join events.
     */
    @GameTest(
            m_177043_ = "talismanAttachmentAntiAirIsolatedBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100)
    public static void threeSamePhaseAttachmentsLaunchAtOneTargetTenTicksApart(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(3, 3, 3), "stagger owner");
        final Phantom target = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20509_, new BlockPos(12, 8, 12), "stagger target");
        target.m_21051_(Attributes.f_22276_).m_22100_(1000.0D);
        target.m_21153_(1000.0F);

        final List<TalismanAttachmentEntity> attachments = new ArrayList<>();
        // The probe records only projectiles whose living owner has this zombie's UUID, so
        // projectiles from other entities are ignored.
        final TimedProjectileJoinProbe probe = new TimedProjectileJoinProbe(owner.m_20148_());
        boolean probeRegistered = false;
        try {
            // All three UUIDs share one hash phase modulo 10. Spacing between launches therefore
            // has to come from the scheduler's ten-tick lane, not from different scan phases.
            final List<UUID> attachmentUuids = samePhaseUuids("runtime-stagger", 3);
            attachments.add(runtimeAntiAirAttachment(helper, owner, new BlockPos(8, 3, 9), attachmentUuids.get(0)));
            attachments.add(runtimeAntiAirAttachment(helper, owner, new BlockPos(10, 3, 8), attachmentUuids.get(1)));
            attachments.add(runtimeAntiAirAttachment(helper, owner, new BlockPos(12, 3, 8), attachmentUuids.get(2)));
            // Before any launch, each attachment must resolve the same phantom on its own, using a
            // fresh map each time.
            for (final TalismanAttachmentEntity attachment : attachments) {
                helper.m_246336_(
                        TalismanAttachmentTriggerRuntime.findAntiAirTarget(
                                level, attachment, owner, new HashMap<>()) == target,
                        "Every isolated attachment must independently see the shared nearest flyer");
            }

            // The probe is registered only after setup. probeRegistered tells the catch block
            // whether it has to unregister it.
            MinecraftForge.EVENT_BUS.register(probe);
            probeRegistered = true;
            // Checked 50 ticks later. Three launches at least ten ticks apart need at least 20
            // ticks from first to last, which leaves slack within the 100-tick limit.
            helper.m_177306_(50L, () -> {
                try {
                    final List<TimedJoin> joins = probe.sortedJoins();
                    // A removed attachment counts as executed; three joins and three removals
                    // together mean each attachment fired exactly once.
                    final long removedCount = attachments.stream().filter(Entity::m_213877_).count();
                    helper.m_246336_(joins.size() == 3 && removedCount == 3L,
                            "All three same-phase anti-air attachments must execute exactly once; joins="
                                    + joins.size() + ", removed=" + removedCount
                                    + ", now=" + level.m_7654_().m_129783_().m_46467_()
                                    + ", deadlines=" + attachments.stream()
                                    .map(TalismanAttachmentEntity::nextTriggerScanAt)
                                    .toList());
                    helper.m_246336_(joins.stream().allMatch(
                                    join -> target.m_20148_().equals(join.targetUuid())),
                            "Every staggered launch must retain the shared nearest target UUID");
                    // Joins are sorted by game time. For launches at ticks 200, 210 and 220 both
                    // gaps equal 10 and pass, while 200, 205, 215 fails on the first gap.
                    helper.m_246336_(
                            joins.get(1).gameTime() - joins.get(0).gameTime() >= 10L
                                    && joins.get(2).gameTime() - joins.get(1).gameTime() >= 10L,
                            "Real entity-to-scheduler launches must remain at least ten ticks apart");
                    helper.m_177412_();
                } finally {
                    MinecraftForge.EVENT_BUS.unregister(probe);
                    probe.discardObserved();
                    TalismanExpandedRuntimeGameTestSupport.cleanup(
                            level, attachments.toArray(Entity[]::new));
                    TalismanExpandedRuntimeGameTestSupport.cleanup(level, target, owner);
                }
            });
        } catch (final RuntimeException | Error failure) {
            if (probeRegistered) {
                MinecraftForge.EVENT_BUS.unregister(probe);
            }
            probe.discardObserved();
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, attachments.toArray(Entity[]::new));
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, target, owner);
            throw failure;
        }
    }

    /**
     * Checks the far phantom alone first, so its later loss is caused by distance and not by it
     * failing to qualify.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void eachAntiAirAttachmentSelectsItsNearestVisibleHostile(final GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        final ServerLevel level = helper.m_177100_();
        final Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(3, 3, 3), "nearest-air owner");
        final TalismanAttachmentEntity attachment = TalismanExpandedRuntimeGameTestSupport.blockAttachment(
                helper,
                owner,
                List.of(TalismanGlyphCatalog.ANTI_AIR, TalismanGlyphCatalog.LIGHTNING_ARC),
                new BlockPos(8, 3, 8),
                false);
        final Phantom far = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20509_, new BlockPos(8, 8, 14), "far phantom");
        Phantom near = null;
        try {
            final LivingEntity farAlone = TalismanAttachmentTriggerRuntime.findAntiAirTarget(
                    level, attachment, owner, new HashMap<>());
            helper.m_246336_(
                    farAlone == far,
                    "The farther phantom must independently qualify as a visible hostile flyer");

            // Relative to the attachment at (8,3,8), the far phantom is 5 up and 6 across, a
            // squared distance of 61. The near one is 4 up and 3 across, a squared distance of 25,
            // so near must win.
            near = TalismanExpandedRuntimeGameTestSupport.mob(
                    helper, EntityType.f_20509_, new BlockPos(8, 7, 11), "nearest replacement phantom");
            final LivingEntity selected = TalismanAttachmentTriggerRuntime.findAntiAirTarget(
                    level, attachment, owner, new HashMap<>());
            helper.m_246336_(
                    selected == near,
                    "With two valid flyers, the attachment must aim at its nearer hostile");
            helper.m_177412_();
        } finally {
            // near is still null if spawning it threw, and cleanup receives it as given.
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, far, near, attachment, owner);
        }
    }

    /**
     * Places a block at the local anchor, then builds an attachment with the given UUID. It is
     * configured in ATTACH mode with the ANTI_AIR and LIGHTNING_ARC glyphs, facing UP under a root
     * execution context. The UUID is set before the attachment is added to the level, so the
     * same-phase UUID is the one it runs with.
     */
    private static TalismanAttachmentEntity runtimeAntiAirAttachment(
            final GameTestHelper helper,
            final Zombie owner,
            final BlockPos localAnchor,
            final UUID uuid) {
        final ServerLevel level = helper.m_177100_();
        final BlockPos anchor = helper.m_177449_(localAnchor);
        level.m_7731_(anchor, Blocks.f_50069_.m_49966_(), 3);
        final TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        attachment.m_20084_(uuid);
        attachment.configureBlock(
                owner,
                TalismanExpandedRuntimeGameTestSupport.encoded(
                        TalismanUseMode.ATTACH,
                        List.of(TalismanGlyphCatalog.ANTI_AIR, TalismanGlyphCatalog.LIGHTNING_ARC)),
                anchor,
                Direction.UP,
                TalismanExecutionGuard.Context.root());
        // Adding the entity returns a boolean; a refused add is reported here rather than later as
        // a missing launch.
        helper.m_246336_(level.m_7967_(attachment),
                "Same-phase anti-air attachment must enter the authoritative level");
        return attachment;
    }

    // Collects deterministic UUIDs whose hash falls into the same phase modulo 10.
    private static List<UUID> samePhaseUuids(final String seed, final int count) {
        final List<UUID> matches = new ArrayList<>();
        // -1 marks that no phase has been chosen yet; the first candidate's phase becomes the one
        // all later matches must share.
        int phase = -1;
        // Loops until count matches are found, so a count of zero or less returns an empty list
        // immediately.
        for (int index = 0; matches.size() < count; index++) {
            final UUID candidate = stableUuid(seed + ":" + index);
            // floorMod keeps negative hash codes in the 0..9 range: a hashCode of -3 gives phase
            // 7, not -3.
            final int candidatePhase = Math.floorMod(candidate.hashCode(), 10);
            if (phase < 0) {
                phase = candidatePhase;
            }
            if (candidatePhase == phase) {
                matches.add(candidate);
            }
        }
        // Returned as an immutable list.
        return List.copyOf(matches);
    }

    /**
     * Game time at which an owned projectile joined the level, with the target UUID it carried.
     */
    private record TimedJoin(long gameTime, UUID targetUuid) {}

    /**
     * Event-bus listener that keeps joins and projectile references so one check can time the
     * launches and cleanup can remove the projectiles.
     */
    private static final class TimedProjectileJoinProbe {
        private final UUID ownerUuid;
        private final List<TimedJoin> joins = new ArrayList<>();
        private final List<TalismanProjectileEntity> projectiles = new ArrayList<>();

        private TimedProjectileJoinProbe(final UUID ownerUuid) {
            this.ownerUuid = ownerUuid;
        }

        @SubscribeEvent
        public void onEntityJoin(final EntityJoinLevelEvent event) {
            // Ignores non-server levels, non-talisman entities, projectiles without a living owner
            // and those owned by anyone else.
            if (!(event.getLevel() instanceof ServerLevel level)
                    || !(event.getEntity() instanceof TalismanProjectileEntity projectile)
                    || projectile.ownerLiving() == null
                    || !ownerUuid.equals(projectile.ownerLiving().m_20148_())) {
                return;
            }
            // Time is read from the server when the join event fires, so each entry marks the tick
            // its launch entered the world.
            joins.add(new TimedJoin(level.m_7654_().m_129783_().m_46467_(), projectile.targetUuid()));
            projectiles.add(projectile);
        }

        /**
         * Sorts by time alone, so joins on the same tick keep their arrival order.
         */
        private List<TimedJoin> sortedJoins() {
            return joins.stream()
                    .sorted(Comparator.comparingLong(TimedJoin::gameTime))
                    .toList();
        }

        private void discardObserved() {
            // Discards only projectiles that have not already been removed, then clears the list,
            // so a second call does nothing.
            List.copyOf(projectiles).forEach(projectile -> {
                if (!projectile.m_213877_()) {
                    projectile.m_146870_();
                }
            });
            projectiles.clear();
        }
    }

    /**
     * Name-based UUID: the same seed gives the same UUID on every run, and the prefix keeps these
     * seeds apart from other name-based UUIDs.
     */
    private static UUID stableUuid(final String seed) {
        return UUID.nameUUIDFromBytes(
                ("talisman-attachment-scheduler:" + seed).getBytes(StandardCharsets.UTF_8));
    }
}
