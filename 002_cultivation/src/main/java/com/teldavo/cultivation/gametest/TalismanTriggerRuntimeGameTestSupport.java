/*
 * Drives GameTest scenarios for talisman triggers. It covers passive talismans carried by
 * simulated connected players, block attachments fed by Forge event handlers or direct offers,
 * attachments that fire on their own scheduled scans, and a burst of attachments larger than one
 * dispatch. Each public scenario starts with begin, spawns its fixtures, then checks results in
 * callbacks scheduled some ticks later and calls m_177412_ once every assertion passes. Entities
 * are released both in a finally inside the last callback and in a catch around setup, so a
 * failure before scheduling still removes them. Players come from connect and must be released
 * through cleanupConnected.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.talisman.TalismanPassiveRouter;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Only static members; the private constructor keeps it from being instantiated.
 */
final class TalismanTriggerRuntimeGameTestSupport {
    /**
     * Passive triggers tested in order. The list index gives each player its name suffix and X
     * spacing, and the delayed check reads players back by the same index, so this list and the
     * player list must stay aligned. With ten entries, players sit at local X 2 through 20.
     */
    private static final List<TalismanTriggerType> PASSIVE_TRIGGERS = List.of(
            TalismanTriggerType.MELEE_STRIKE,
            TalismanTriggerType.RANGED_STRIKE,
            TalismanTriggerType.SUCCESSFUL_GUARD,
            TalismanTriggerType.SPELLCAST,
            TalismanTriggerType.VANQUISH,
            TalismanTriggerType.LOW_QI,
            TalismanTriggerType.AFFLICTED,
            TalismanTriggerType.IGNITED,
            TalismanTriggerType.HARD_LANDING,
            TalismanTriggerType.SHIELD_BROKEN);
    /**
     * Number of attachments stacked on one anchor in the continuation scenario; per its assertion
     * text, the last of these 257 must be served on a later tick than the rest.
     */
    private static final int EVENT_DISPATCH_PRESSURE = 257;

    private TalismanTriggerRuntimeGameTestSupport() {
    }

    /**
     * For each passive trigger, connects a fresh player holding two copies of a talisman built
     * from that trigger's glyph plus SWIFTNESS, then offers the trigger twice. Eight ticks later
     * each player must have one talisman left in slot 0 and carry the MobEffects.f_19596_ effect.
     * Worked: 2 stacked minus 1 consumed leaves 1; if the second offer also consumed a copy, 0
     * remain and the check fails.
     */
    static void runAllPassiveTriggers(GameTestHelper helper) {
        begin(helper);
        // The hard-landing regression releases its own player in its finally, so that player never
        // joins the list below.
        assertEmptyInventoryHardLandingIsSafe(helper);
        ServerLevel level = helper.m_177100_();
        Zombie hostile = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(16, 3, 16), "passive trigger hostile target");
        // Filled as each player connects, so both cleanup paths release only the players already
        // created, even when setup fails partway through the loop.
        List<ConnectedPlayer> players = new ArrayList<>();
        try {
            for (int index = 0; index < PASSIVE_TRIGGERS.size(); index++) {
                TalismanTriggerType trigger = PASSIVE_TRIGGERS.get(index);
                ConnectedPlayer connected = connect(
                        helper, "Passive" + index, new BlockPos(2 + index * 2, 3, 3));
                players.add(connected);
                ItemStack stack = InscribedTalismanItem.create(
                        TalismanPlan.current(TalismanUseMode.PASSIVE, List.of(
                                trigger.glyphId(), TalismanGlyphCatalog.SWIFTNESS)));
                // A count of 2 lets the check tell one execution (1 left) from two (0 left) or
                // none (2 left).
                stack.m_41764_(2);
                connected.player().m_150109_().m_6836_(0, stack);
                connected.player().m_150109_().m_6596_();
                // Offered twice on purpose: after both calls the assertion accepts only a single
                // consumed copy.
                offerPassive(trigger, connected.player(), hostile);
                offerPassive(trigger, connected.player(), hostile);
            }
            // Runs 8 ticks later; the per-index lookup relies on players having been added in
            // PASSIVE_TRIGGERS order.
            helper.m_177306_(8L, () -> {
                try {
                    for (int index = 0; index < PASSIVE_TRIGGERS.size(); index++) {
                        TalismanTriggerType trigger = PASSIVE_TRIGGERS.get(index);
                        ServerPlayer player = players.get(index).player();
                        ItemStack remaining = player.m_150109_().m_8020_(0);
                        helper.m_246336_(
                                remaining.m_41613_() == 1 && player.m_21023_(MobEffects.f_19596_),
                                "Passive trigger must consume exactly one matching talisman and execute once: "
                                        + trigger);
                    }
                    helper.m_177412_();
                } finally {
                    // This finally covers both the passing path and an assertion failure inside
                    // the delayed check; the outer catch only covers failures before the callback
                    // is scheduled.
                    cleanupConnected(level, players);
                    TalismanExpandedRuntimeGameTestSupport.cleanup(level, hostile);
                }
            });
        } catch (RuntimeException | Error failure) {
            // Reached only when setup throws before scheduling; it releases what exists and
            // rethrows the RuntimeException or Error unchanged so the test still fails.
            cleanupConnected(level, players);
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, hostile);
            throw failure;
        }
    }

    /**
     * Regression check: a player with no inscribed talisman gets a fall event sent straight to
     * TalismanPassiveRouter.onLivingFall. The player must still be alive, and every inventory slot
     * must match a copy taken beforehand.
     */
    static void assertEmptyInventoryHardLandingIsSafe(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<ConnectedPlayer> players = new ArrayList<>();
        try {
            ConnectedPlayer connected = connect(
                    helper, "EmptyHardLanding", new BlockPos(4, 3, 4));
            players.add(connected);
            ServerPlayer player = connected.player();
            // Holds copies of each slot made with m_41777_, not the live stacks, so any change the
            // fall handler makes shows up in the comparison; the constructor argument is only the
            // initial capacity, and the loop adds the entries.
            List<ItemStack> inventoryBefore = new ArrayList<>(
                    player.m_150109_().m_6643_());
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                inventoryBefore.add(player.m_150109_().m_8020_(slot).m_41777_());
            }
            // Guards the premise: a fresh player carrying an inscribed talisman would no longer
            // exercise the empty case.
            helper.m_246336_(
                    inventoryBefore.stream()
                            .noneMatch(stack -> stack.m_41720_() instanceof InscribedTalismanItem),
                    "Fresh hard-landing regression player must not carry an inscribed talisman");

            // Fall distance 6.0 and damage multiplier 1.0 go directly to the router; no real fall
            // takes place.
            TalismanPassiveRouter.onLivingFall(
                    new LivingFallEvent(player, 6.0F, 1.0F));

            helper.m_246336_(player.m_6084_(),
                    "Hard landing without a talisman must leave the player alive");
            // Compares slot by slot with ItemStack.m_41728_; the failure message names the first
            // slot that differs.
            for (int slot = 0; slot < inventoryBefore.size(); slot++) {
                helper.m_246336_(
                        ItemStack.m_41728_(
                                inventoryBefore.get(slot),
                                player.m_150109_().m_8020_(slot)),
                        "Hard landing without a talisman changed inventory slot " + slot);
            }
        } finally {
            // Runs even when an assertion throws, so the connected player is always logged out and
            // removed.
            cleanupConnected(level, players);
        }
    }

    /**
     * Places five block attachments, one per event-driven trigger, all owned by one zombie. It
     * first checks that three invalid direct offers are rejected, then feeds valid events through
     * handlers and offers. After 35 more ticks every attachment must report m_213877_, which the
     * message reads as having fired and used its paper.
     */
    static void runAttachmentEventTriggers(GameTestHelper helper) {
        begin(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(2, 3, 2), "attachment event owner");
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer actor =
                TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, "attachment-event-actor",
                        new BlockPos(14, 3, 10));
        // Anchors are spaced 6 apart along X, from 4 to 28, one per trigger.
        BlockPos leftAnchor = new BlockPos(4, 3, 4);
        BlockPos breakAnchor = new BlockPos(10, 3, 4);
        BlockPos spellAnchor = new BlockPos(16, 3, 4);
        BlockPos explosionAnchor = new BlockPos(22, 3, 4);
        BlockPos lightningAnchor = new BlockPos(28, 3, 4);
        TalismanAttachmentEntity left = eventAttachment(
                helper, owner, TalismanTriggerType.LEFT_CLICK_SUPPORT, leftAnchor);
        TalismanAttachmentEntity broken = eventAttachment(
                helper, owner, TalismanTriggerType.NEARBY_BLOCK_BREAK, breakAnchor);
        TalismanAttachmentEntity spell = eventAttachment(
                helper, owner, TalismanTriggerType.HOSTILE_SPELLCAST, spellAnchor);
        TalismanAttachmentEntity explosion = eventAttachment(
                helper, owner, TalismanTriggerType.NEARBY_EXPLOSION, explosionAnchor);
        TalismanAttachmentEntity lightning = eventAttachment(
                helper, owner, TalismanTriggerType.NEARBY_NATURAL_LIGHTNING,
                lightningAnchor);
        // Used only by the final removal check; cleanup names each entity individually.
        List<TalismanAttachmentEntity> attachments = List.of(
                left, broken, spell, explosion, lightning);
        try {
            // The first stage runs 2 ticks after setup.
            helper.m_177306_(2L, () -> {
                try {
                    // Direct offers must be rejected: the spellcast has no caster,
                    // the natural-lightning offer names an actor, and the block-break
                    // offer comes without a replaced block state.
                    helper.m_246336_(
                            !TalismanTriggerEventRuntime.offerAttachedEvent(level,
                                    TalismanTriggerType.HOSTILE_SPELLCAST,
                                    spell.activationOrigin(), null)
                                    && !TalismanTriggerEventRuntime.offerAttachedEvent(level,
                                    TalismanTriggerType.NEARBY_NATURAL_LIGHTNING,
                                    lightning.activationOrigin(), actor)
                                    && !TalismanTriggerEventRuntime.offerAttachedEvent(level,
                                    TalismanTriggerType.NEARBY_BLOCK_BREAK,
                                    broken.activationOrigin(), actor),
                            "Producer seam must reject a missing caster, "
                                    + "forged natural-lightning actor, and block-break claim "
                                    + "without replaced-state proof");

                    // A server-side click and a block break enter through the
                    // Forge event handlers.
                    BlockPos absoluteLeft = helper.m_177449_(leftAnchor);
                    // The left click goes through the Forge handler with Action.START on the
                    // absolute position of the left anchor, with actor as the clicking player.
                    TalismanTriggerEventRuntime.onLeftClickBlock(
                            new PlayerInteractEvent.LeftClickBlock(actor, absoluteLeft, Direction.UP,
                                    PlayerInteractEvent.LeftClickBlock.Action.START));
                    // The break target sits 2 blocks along Z from the break anchor. A block is
                    // placed there first, so the BreakEvent carries a real state read back with
                    // m_8055_, the replaced-state proof the rejected direct offer lacked.
                    BlockPos brokenBlock = helper.m_177449_(breakAnchor.m_7918_(0, 0, 2));
                    level.m_7731_(brokenBlock, Blocks.f_50069_.m_49966_(), 3);
                    TalismanTriggerEventRuntime.onBlockBreak(
                            new BlockEvent.BreakEvent(level, brokenBlock,
                                    level.m_8055_(brokenBlock), actor));
                    // Swaps the placed block for another default state once the handler has seen
                    // the event, so the fixture does not keep it.
                    level.m_7731_(brokenBlock, Blocks.f_50016_.m_49966_(), 3);

                    // Place the caster near the spell anchor before casting.
                    actor.m_7678_(spell.activationOrigin().f_82479_,
                            spell.activationOrigin().f_82480_,
                            spell.activationOrigin().f_82481_ + 3.0, 0.0F, 0.0F);
                    // offerSpellcast takes only the caster, so it is the actor's position, 3
                    // blocks along Z from the spell origin, that puts the cast near that
                    // attachment.
                    TalismanTriggerEventRuntime.offerSpellcast(actor);
                    // Unlike the rejected lightning offer above that named actor, these offers
                    // pass a null actor, and both explosion and natural lightning must report
                    // true.
                    helper.m_246336_(
                            TalismanTriggerEventRuntime.offerAttachedEvent(level,
                                    TalismanTriggerType.NEARBY_EXPLOSION,
                                    explosion.activationOrigin(), null)
                                    && TalismanTriggerEventRuntime.offerAttachedEvent(level,
                                    TalismanTriggerType.NEARBY_NATURAL_LIGHTNING,
                                    lightning.activationOrigin(), null),
                            "Committed explosion and natural-lightning producers must enter the queue");

                    // A nested wait of 35 more ticks gives queued events time to dispatch; the
                    // final check and the cleanup live inside it.
                    helper.m_177306_(35L, () -> {
                        try {
                            helper.m_246336_(
                                    attachments.stream().allMatch(Entity::m_213877_),
                                    "All five event-driven attachment triggers must execute and consume only their matching paper");
                            helper.m_177412_();
                        } finally {
                            TalismanExpandedRuntimeGameTestSupport.cleanup(level, lightning, explosion, spell,
                                    broken, left, actor, owner);
                        }
                    });
                } catch (RuntimeException | Error failure) {
                    // Covers failures in the first stage before the 35-tick callback is scheduled.
                    TalismanExpandedRuntimeGameTestSupport.cleanup(level, lightning, explosion, spell,
                            broken, left, actor, owner);
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            // Covers setup failures before the 2-tick callback is scheduled.
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, lightning, explosion, spell,
                    broken, left, actor, owner);
            throw failure;
        }
    }

    /**
     * Places five attachments with the false flag of blockAttachment, each waiting for a condition
     * found by its own scheduled scan: a redstone falling edge, a hostile projectile, a boundary
     * crossing, a hostile gaze and dawn. Boundary and dawn are saved and reloaded between scans,
     * so their state must survive persistence. Day time and the block at the dawn anchor are put
     * back on every exit path.
     */
    static void assertPollingTriggersAndPersistence(GameTestHelper helper) {
        begin(helper);
        ServerLevel level = helper.m_177100_();
        // Saved so the finally and the catch can restore day time after the test moves it forward
        // a day.
        long originalDayTime = level.m_46468_();
        Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20501_,
                new BlockPos(2, 3, 2), "polling trigger owner");
        Zombie projectileShooter = TalismanExpandedRuntimeGameTestSupport.mob(helper,
                EntityType.f_20501_,
                new BlockPos(11, 3, 10), "hostile projectile shooter");
        Zombie boundaryTarget = TalismanExpandedRuntimeGameTestSupport.mob(helper,
                EntityType.f_20501_,
                new BlockPos(14, 3, 14), "boundary crossing target");
        Zombie gazer = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20501_,
                new BlockPos(20, 3, 12), "hostile gaze target");
        int fixtureOriginY = helper.m_177449_(BlockPos.f_121853_).m_123342_();
        // Picks a local Y near the top of the level. Worked: if m_151558_ gives 320 and the
        // fixture's absolute origin Y is 64, localSkyAnchorY is 320 - 64 - 3 = 253, which maps
        // back to absolute Y 317, three below that value.
        int localSkyAnchorY = level.m_151558_() - fixtureOriginY - 3;
        BlockPos dawnAnchor = helper.m_177449_(new BlockPos(26, localSkyAnchorY, 4));
        // Captured before the dawn attachment is placed, so both exit paths can write the original
        // state back with flag 3.
        BlockState dawnAnchorOriginal = level.m_8055_(dawnAnchor);
        // Kept mutable because attachments, the arrow and reloaded copies are appended as they are
        // created; both exit paths clean whatever it holds at that moment.
        List<Entity> cleanup = new ArrayList<>(
                List.of(gazer, boundaryTarget, projectileShooter, owner));
        try {
            TalismanAttachmentEntity redstone = detachedAttachment(
                    helper, owner, TalismanTriggerType.REDSTONE_FALLING_EDGE,
                    new BlockPos(4, 3, 4));
            TalismanAttachmentEntity projectile = detachedAttachment(
                    helper, owner, TalismanTriggerType.HOSTILE_PROJECTILE,
                    new BlockPos(9, 3, 4));
            TalismanAttachmentEntity boundarySource = detachedAttachment(
                    helper, owner, TalismanTriggerType.BOUNDARY_CROSSING,
                    new BlockPos(14, 3, 4));
            TalismanAttachmentEntity gaze = detachedAttachment(
                    helper, owner, TalismanTriggerType.HOSTILE_GAZE,
                    new BlockPos(20, 3, 4));
            TalismanAttachmentEntity dawnSource = detachedAttachment(
                    helper, owner, TalismanTriggerType.DAWN,
                    new BlockPos(26, localSkyAnchorY, 4));
            cleanup.addAll(List.of(redstone, projectile, boundarySource,
                    gaze, dawnSource));
            // The dawn case only means something if the paper's origin passes m_45527_, so the
            // test fails here first if it does not.
            helper.m_246336_(
                    level.m_45527_(BlockPos.m_274446_(dawnSource.activationOrigin())),
                    "Dawn fixture must place its paper at an actually sky-visible height");

            // The arrow is owned by the shooter zombie. It starts 4.0 along +X and 0.2 above the
            // projectile attachment's origin, with motion -0.6 on X, so it travels back toward
            // that origin.
            Arrow arrow = new Arrow(level, projectileShooter);
            Vec3 projectileOrigin = projectile.activationOrigin();
            arrow.m_7678_(projectileOrigin.f_82479_ + 4.0, projectileOrigin.f_82480_ + 0.2,
                    projectileOrigin.f_82481_, 0.0F, 0.0F);
            arrow.m_20242_(true);
            arrow.m_20334_(-0.6, 0.0, 0.0);
            TalismanRuntimeGameTestSupport.mark(helper, arrow);
            // m_7967_'s result is asserted, so a refused spawn fails here rather than as an
            // unexplained projectile miss later.
            helper.m_246336_(level.m_7967_(arrow),
                    "Hostile-projectile fixture must enter the server level");
            cleanup.add(arrow);

            // All scans run in one callback 2 ticks after setup. Each runScheduledTriggerCheck is
            // passed that attachment's own nextTriggerScanAt, so the check runs as if its scan
            // time had come.
            helper.m_177306_(2L, () -> {
                try {
                    // Power and release the mechanism so the next scan sees a falling edge.
                    redstone.observeMechanismPower(true);
                    redstone.observeMechanismPower(false);
                    redstone.runScheduledTriggerCheck(redstone.nextTriggerScanAt());
                    // By now the arrow has had 2 ticks to move toward the origin.
                    projectile.runScheduledTriggerCheck(projectile.nextTriggerScanAt());
                    // Scan with the target outside, reload the attachment from its
                    // saved data, then scan again with the target moved closer.
                    Vec3 boundaryCenter = boundarySource.surfacePosition();
                    boundaryTarget.m_7678_(boundaryCenter.f_82479_ + 8.0, boundaryCenter.f_82480_,
                            boundaryCenter.f_82481_, 0.0F, 0.0F);
                    // The first scan sees the target 8.0 from the centre on X. The second, on the
                    // reloaded copy, sees it at 4.0, so the crossing depends on the first
                    // observation surviving save and load.
                    boundarySource.runScheduledTriggerCheck(boundarySource.nextTriggerScanAt());
                    // reloadDetached discards boundarySource, so from here on the restored copy is
                    // the one scanned and asserted.
                    TalismanAttachmentEntity boundary = reloadDetached(helper, boundarySource);
                    cleanup.add(boundary);
                    boundaryTarget.m_7678_(boundaryCenter.f_82479_ + 4.0, boundaryCenter.f_82480_,
                            boundaryCenter.f_82481_, 0.0F, 0.0F);
                    boundary.runScheduledTriggerCheck(boundary.nextTriggerScanAt());
                    // The gazer stands 6.0 along Z from the gaze origin and is turned to face it
                    // with its eyes.
                    gazer.m_7678_(gaze.activationOrigin().f_82479_, gaze.activationOrigin().f_82480_,
                            gaze.activationOrigin().f_82481_ + 6.0, 0.0F, 0.0F);
                    gazer.m_7618_(EntityAnchorArgument.Anchor.EYES,
                            gaze.activationOrigin());
                    // Three consecutive scans, each at the then-current nextTriggerScanAt, build
                    // up the sustained-gaze condition; the message expects it to resolve once
                    // across them.
                    gaze.runScheduledTriggerCheck(gaze.nextTriggerScanAt());
                    gaze.runScheduledTriggerCheck(gaze.nextTriggerScanAt());
                    gaze.runScheduledTriggerCheck(gaze.nextTriggerScanAt());
                    // Scan once, reload from saved data, then advance a full day
                    // before the second scan.
                    dawnSource.runScheduledTriggerCheck(dawnSource.nextTriggerScanAt());
                    TalismanAttachmentEntity dawn = reloadDetached(helper, dawnSource);
                    cleanup.add(dawn);
                    // Sets the time to 24000 ticks past the saved time, one full day, before the
                    // scan on the reloaded copy.
                    level.m_8615_(originalDayTime + 24000L);
                    dawn.runScheduledTriggerCheck(dawn.nextTriggerScanAt());
                    // All five must report m_213877_; the message lists each flag, so a failure
                    // shows which trigger did not resolve.
                    helper.m_246336_(
                            redstone.m_213877_()
                                    && projectile.m_213877_()
                                    && boundary.m_213877_()
                                    && gaze.m_213877_()
                                    && dawn.m_213877_(),
                            "Falling edge, hostile projectile, persisted boundary "
                                    + "crossing, sustained gaze, and persisted dawn must each "
                                    + "resolve exactly once; redstone=" + redstone.m_213877_()
                                    + ", projectile=" + projectile.m_213877_()
                                    + ", boundary=" + boundary.m_213877_()
                                    + ", gaze=" + gaze.m_213877_()
                                    + ", dawn=" + dawn.m_213877_());
                    helper.m_177412_();
                } finally {
                    // Day time and the dawn anchor block are restored before entity cleanup; the
                    // catch repeats both steps for setup failures.
                    level.m_8615_(originalDayTime);
                    level.m_7731_(dawnAnchor, dawnAnchorOriginal, 3);
                    TalismanExpandedRuntimeGameTestSupport.cleanup(level, cleanup.toArray(Entity[]::new));
                }
            });
        } catch (RuntimeException | Error failure) {
            level.m_8615_(originalDayTime);
            level.m_7731_(dawnAnchor, dawnAnchorOriginal, 3);
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, cleanup.toArray(Entity[]::new));
            throw failure;
        }
    }

    /**
     * Stacks EVENT_DISPATCH_PRESSURE natural-lightning attachments on a single anchor and offers
     * one lightning event there. Eight ticks later each attachment must be removed or still hold a
     * pending trigger signal. Worked: with 257 attachments, a count of 257 passes and 256 means
     * one was dropped.
     */
    static void runEventDispatchContinuation(GameTestHelper helper) {
        begin(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanExpandedRuntimeGameTestSupport.mob(helper, EntityType.f_20501_,
                new BlockPos(3, 3, 3), "event continuation owner");
        BlockPos anchor = new BlockPos(12, 3, 12);
        // Presized to the constant; every entry shares the same anchor and owner.
        List<TalismanAttachmentEntity> attachments = new ArrayList<>(EVENT_DISPATCH_PRESSURE);
        try {
            for (int index = 0; index < EVENT_DISPATCH_PRESSURE; index++) {
                attachments.add(eventAttachment(
                        helper, owner, TalismanTriggerType.NEARBY_NATURAL_LIGHTNING, anchor));
            }
            // The absolute point built from the shared anchor, where every attachment was placed.
            Vec3 origin = Vec3.m_82512_(helper.m_177449_(anchor));
            helper.m_177306_(2L, () -> {
                try {
                    // A single offer with a null actor, the form the attachment scenario expects
                    // to be accepted for natural lightning; false fails at once.
                    helper.m_246336_(
                            TalismanTriggerEventRuntime.offerAttachedEvent(level,
                                    TalismanTriggerType.NEARBY_NATURAL_LIGHTNING, origin, null),
                            "Pressure event must enter the bounded per-level queue");
                    helper.m_177306_(8L, () -> {
                        try {
                            // Pending signals count as delivered, because an attachment still
                            // waiting for a later tick has not been dropped.
                            long delivered = attachments.stream()
                                    .filter(attachment -> attachment.m_213877_()
                                            || attachment.hasPendingTriggerSignalForGameTest())
                                    .count();
                            helper.m_246336_(delivered == EVENT_DISPATCH_PRESSURE,
                                    "The 257th attachment must continue on a later tick instead of being silently dropped; delivered="
                                            + delivered);
                            helper.m_177412_();
                        } finally {
                            // Attachments are cleaned before their owner.
                            TalismanExpandedRuntimeGameTestSupport.cleanup(level, attachments.toArray(Entity[]::new));
                            TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
                        }
                    });
                } catch (RuntimeException | Error failure) {
                    TalismanExpandedRuntimeGameTestSupport.cleanup(level, attachments.toArray(Entity[]::new));
                    TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, attachments.toArray(Entity[]::new));
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
            throw failure;
        }
    }

    /**
     * Maps each passive trigger to the router entry that produces it. Strikes pass the hostile
     * with false for melee and true for ranged, VANQUISH passes the hostile along, and
     * SHIELD_BROKEN passes null. LOW_QI, AFFLICTED, IGNITED and HARD_LANDING fall to the default
     * generic server event with null.
     */
    private static void offerPassive(TalismanTriggerType trigger, ServerPlayer player,
                                     Zombie hostile) {
        switch (trigger) {
            case MELEE_STRIKE -> TalismanPassiveRouter.offerCombatStrike(player, hostile, false);
            case RANGED_STRIKE -> TalismanPassiveRouter.offerCombatStrike(player, hostile, true);
            case SUCCESSFUL_GUARD -> TalismanPassiveRouter.offerShieldBroken(player, hostile);
            case SPELLCAST -> TalismanPassiveRouter.offerSpellcast(player);
            case VANQUISH -> TalismanPassiveRouter.offerServerEvent(player, trigger, hostile);
            case SHIELD_BROKEN -> TalismanPassiveRouter.offerShieldBroken(player, null);
            default -> TalismanPassiveRouter.offerServerEvent(player, trigger, null);
        }
    }

    /**
     * Builds an attachment from the trigger's glyph plus STONE_ORB at the given anchor. It differs
     * from detachedAttachment only in the boolean passed to blockAttachment: true here, false
     * there.
     */
    private static TalismanAttachmentEntity eventAttachment(GameTestHelper helper,
                                                            Zombie owner,
                                                            TalismanTriggerType trigger,
                                                            BlockPos anchor) {
        return TalismanExpandedRuntimeGameTestSupport.blockAttachment(
                helper, owner, List.of(trigger.glyphId(), TalismanGlyphCatalog.STONE_ORB),
                anchor, true);
    }

    private static TalismanAttachmentEntity detachedAttachment(GameTestHelper helper,
                                                               Zombie owner,
                                                               TalismanTriggerType trigger,
                                                               BlockPos anchor) {
        return TalismanExpandedRuntimeGameTestSupport.blockAttachment(
                helper, owner, List.of(trigger.glyphId(), TalismanGlyphCatalog.STONE_ORB),
                anchor, false);
    }

    /**
     * Round-trips an attachment through its saved data. It writes the source with m_20240_ into an
     * empty tag, loads that tag into a new attachment, then calls m_146870_ on the source. Saving
     * comes first so the tag holds what earlier scans recorded; callers must switch to the
     * returned copy.
     */
    private static TalismanAttachmentEntity reloadDetached(GameTestHelper helper,
                                                           TalismanAttachmentEntity source) {
        CompoundTag saved = source.m_20240_(new CompoundTag());
        TalismanAttachmentEntity restored = TalismanRuntimeGameTestSupport.attachment(helper);
        restored.m_20258_(saved);
        source.m_146870_();
        return restored;
    }

    /**
     * Builds a server player on an in-memory connection and places it at the centre of the given
     * local block. The connection is wrapped in a Netty EmbeddedChannel so it has a channel
     * without a socket, which cleanupConnected later closes. The player is marked and handed to
     * the server with m_11261_ before it is moved. Worked: if local (2, 3, 3) maps to absolute
     * block (x, y, z), the player stands at x + 0.5, y, z + 0.5.
     */
    private static ConnectedPlayer connect(GameTestHelper helper, String name,
                                           BlockPos localPosition) {
        ServerLevel level = helper.m_177100_();
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        TriggerPlayer player = new TriggerPlayer(level, new GameProfile(UUID.randomUUID(), name));
        TalismanRuntimeGameTestSupport.mark(helper, player);
        level.m_7654_().m_6846_().m_11261_(connection, player);
        BlockPos position = helper.m_177449_(localPosition);
        player.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5,
                0.0F, 0.0F);
        return new ConnectedPlayer(player, connection);
    }

    /**
     * Releases every player in the list, then clears the list, so calling it again on the same
     * list does nothing. For each player, the logout event goes to TalismanPassiveRouter, the
     * inventory is emptied, and the player is disconnected through f_8906_ only if still listed in
     * m_11314_ with a non-null f_8906_. The finally closes the channel and removes the player with
     * DISCARDED even if those steps throw.
     */
    private static void cleanupConnected(ServerLevel level, List<ConnectedPlayer> connections) {
        // Iterates a snapshot; the source list is cleared only after the loop.
        for (ConnectedPlayer connected : List.copyOf(connections)) {
            TriggerPlayer player = connected.player();
            try {
                TalismanPassiveRouter.onPlayerLoggedOut(
                        new PlayerEvent.PlayerLoggedOutEvent(player));
                player.m_150109_().m_6211_();
                if (level.m_7654_().m_6846_().m_11314_().contains(player)
                        && player.f_8906_ != null) {
                    player.f_8906_.m_7026_(Component.m_237113_(
                            "talisman trigger GameTest cleanup"));
                }
            } finally {
                if (connected.connection().channel() != null) {
                    connected.connection().channel().close();
                }
                if (level.m_6907_().contains(player)) {
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                }
            }
        }
        connections.clear();
    }

    /**
     * Called at the start of each scenario, before any fixture is spawned.
     */
    private static void begin(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        TalismanExpandedRuntimeGameTestSupport.purge(helper.m_177100_());
    }

    /**
     * Keeps the player with its connection so cleanup can close that connection's channel.
     */
    private record ConnectedPlayer(TriggerPlayer player, Connection connection) {
    }

    /**
     * ServerPlayer subtype whose three overridden checks return fixed answers: false, false, and
     * true for any other player, regardless of other state.
     */
    private static final class TriggerPlayer extends ServerPlayer {
        private TriggerPlayer(ServerLevel level, GameProfile profile) {
            super(level.m_7654_(), level, profile);
        }

        @Override
        public boolean m_5833_() {
            return false;
        }

        @Override
        public boolean m_7500_() {
            return false;
        }

        @Override
        public boolean m_7099_(Player other) {
            return true;
        }
    }
}
