package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.equipment.SetProcCooldownRules;
import com.teldavo.cultivation.event.EquipmentEffectHandler;
import com.teldavo.cultivation.network.SetProcCooldownSyncPacket;
import com.teldavo.cultivation.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The set-proc cooldown HUD contract, at every seam.
 *
 * <p>The badge row is a projection of two durable authorities, so the pins
 * here are exactly the ones that keep the projection honest:</p>
 * <ul>
 *   <li>the visibility predicate fails closed on every axis (null set, elapsed
 *       cooldown, missing pieces, the no-local-player {@code -1} count) and its
 *       pieces threshold is the very constant the server commits against;</li>
 *   <li>the wire contract round-trips every valid state and fails closed on an
 *       out-of-range ordinal;</li>
 *   <li>the public snapshot faithfully projects a committed cooldown and the
 *       durable write, and never writes back;</li>
 *   <li>the republish seams (login / respawn / dimension change) re-snapshot
 *       the whole group through the transport-free capture hook.</li>
 * </ul>
 *
 * <p>Ready-at is an absolute tick, so the badge must vanish on the exact tick
 * the cooldown elapses.</p>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SetProcCooldownHudGameTests {

    /**
     * Every test uses this template and batch.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "setProcCooldownHudBatch";

    /**
     * These keys must match the ones the services write into the death-persistent compound; the
     * tests read them back directly.
     */
    private static final String ORIGIN_WARD_UNTIL = "TeldavoOriginWardUntil";
    private static final String PROC_COOLDOWNS = "TeldavoEquipmentProcCooldowns";

    private SetProcCooldownHudGameTests() {
    }

    /**
     * Every valid (set, ready-at) pair round-trips exactly and the frame is
     * fully consumed, and out-of-range ordinals — including -1, the enum size
     * and Integer.MAX_VALUE — are rejected by the codec itself.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void cooldownPacketRoundTripsAndFailsClosed(GameTestHelper helper) {
        // The extremes of the long range are included so any narrowing in the codec breaks the
        // round trip; 0 is also the value a ready set reports.
        long[] readyAts = {0L, 1L, 24_000L, Long.MAX_VALUE, Long.MIN_VALUE};
        for (EquipmentSet set : SetProcCooldownRules.cooldownSets()) {
            for (long readyAt : readyAts) {
                SetProcCooldownSyncPacket sent = new SetProcCooldownSyncPacket(set, readyAt);
                FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                SetProcCooldownSyncPacket.encode(sent, buf);
                SetProcCooldownSyncPacket back = SetProcCooldownSyncPacket.decode(buf);
                // An empty buffer after decode proves the decoder read exactly the bytes the
                // encoder wrote, with nothing left over and nothing read past the end.
                helper.m_246336_(back.equals(sent) && buf.readableBytes() == 0,
                        "Set cooldown packet must round-trip exactly: " + set + "@" + readyAt);
            }
        }

        // A legitimate ordinal of a set without a cooldown must be rejected too.
        for (EquipmentSet set : EquipmentSet.values()) {
            // These ordinals are in range, so only the cooldown check can reject them.
            if (!SetProcCooldownRules.hasCooldown(set)) {
                helper.m_246336_(decodeRejects(set.ordinal()),
                        "A set with no cooldown must fail the wire contract: " + set);
            }
        }

        // The enum size is the first ordinal past the end, so it pins the upper bound exactly.
        int size = EquipmentSet.values().length;
        helper.m_246336_(decodeRejects(-1) && decodeRejects(size) && decodeRejects(Integer.MAX_VALUE),
                "Out-of-range set ordinals must fail closed");
        helper.m_177412_();
    }

    /**
     * Builds a frame whose only fault can be the ordinal. The packet counts as rejected only if
     * decode throws IllegalArgumentException or IndexOutOfBoundsException; a normal return counts
     * as accepted, and any other exception escapes and fails the test.
     */
    private static boolean decodeRejects(int ordinal) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(ordinal);
        // A valid ready-at follows the ordinal, so a rejection cannot come from a short frame.
        buf.writeLong(1L);
        try {
            SetProcCooldownSyncPacket.decode(buf);
            return false;
        } catch (IllegalArgumentException | IndexOutOfBoundsException expected) {
            return true;
        }
    }

    /**
     * The visibility predicate is exactly (non-null AND ready-at in the future
     * AND pieces worn >= threshold), checked on every axis. The threshold is
     * SetProcCooldownRules.triggerPieces, the cooldown sets are the rules' own,
     * and the medallion art is the shipped texture.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 60)
    public static void badgeRulesMatchTheDurableAuthorityAndHaveArt(GameTestHelper helper) {
        // The row's membership is the rules' own list, in declaration order.
        helper.m_246336_(SetProcCooldownRules.cooldownSets()
                        .equals(List.of(
                                EquipmentSet.ORIGIN_RETURNING, EquipmentSet.FOUR_SYMBOLS)),
                "The badge row must list exactly the cooldown-bearing sets, in declaration order");

        // The threshold is the very constant the server commits against — not an
        // "at least one piece" approximation.
        helper.m_246336_(SetProcCooldownRules.triggerPieces(EquipmentSet.ORIGIN_RETURNING) == 4
                        && SetProcCooldownRules.triggerPieces(EquipmentSet.FOUR_SYMBOLS) == 3,
                "Badge thresholds must be the very constants the server commits against");
        for (EquipmentSet set : EquipmentSet.values()) {
            if (!SetProcCooldownRules.hasCooldown(set)) {
                // The other arguments favour showing the badge as much as possible: far-future
                // ready-at, tick 0 and 99 pieces. The badge must still stay hidden.
                helper.m_246336_(SetProcCooldownRules.triggerPieces(set) == 0
                                && !SetProcCooldownRules.badgeVisible(
                                set, Long.MAX_VALUE, 0L, 99),
                        "A standing-only set must never become visible: " + set);
            }
        }
        // The null set gets the same permissive arguments and must still fail.
        helper.m_246336_(SetProcCooldownRules.triggerPieces(null) == 0
                        && !SetProcCooldownRules.badgeVisible(null, Long.MAX_VALUE, 0L, 99),
                "A null set must fail closed");

        EquipmentSet warded = EquipmentSet.ORIGIN_RETURNING;
        // This is 4, the same threshold the check above pins for this set.
        int pieces = SetProcCooldownRules.triggerPieces(warded);

        // Shown exactly while the cooldown runs and the pieces are worn.
        helper.m_246336_(SetProcCooldownRules.badgeVisible(warded, 101L, 100L, pieces),
                "A running cooldown with the pieces on must show");
        // Hidden from the ready tick on...
        helper.m_246336_(!SetProcCooldownRules.badgeVisible(warded, 100L, 100L, pieces)
                        && !SetProcCooldownRules.badgeVisible(warded, 99L, 100L, pieces),
                "The badge must vanish the exact tick the cooldown elapses");
        // ...and hidden as soon as the worn count falls below the threshold.
        helper.m_246336_(!SetProcCooldownRules.badgeVisible(warded, 101L, 100L, pieces - 1)
                        && !SetProcCooldownRules.badgeVisible(warded, 101L, 100L, 0)
                        && !SetProcCooldownRules.badgeVisible(warded, 101L, 100L, -1),
                "Taking pieces off must hide the badge, including the no-local-player -1 case");
        // Wearing more than the threshold keeps the badge.
        helper.m_246336_(SetProcCooldownRules.badgeVisible(warded, 101L, 100L, pieces + 1),
                "Wearing more than the threshold must keep the badge visible");

        // The art contract: every badge-bearing set needs the shipped medallion.
        for (EquipmentSet set : SetProcCooldownRules.cooldownSets()) {
            // getResourceAsStream returns null for a missing resource, so the null check tests
            // that the texture exists. The try block closes the stream. The path is the root, then
            // the set id, then ".png".
            try (InputStream texture = TeldavoCultivationMod.class.getResourceAsStream(
                    MEDALLION_ROOT + set.id() + ".png")) {
                helper.m_246336_(texture != null,
                        "Every badge-bearing set needs its medallion texture: " + set.id());
            } catch (IOException e) {
                // An IOException here only comes from closing the stream, and it still fails the
                // test.
                helper.m_177284_("Medallion texture unreadable: " + set.id());
            }
        }
        helper.m_177412_();
    }

    /** Classpath root of the set medallion textures. */
    private static final String MEDALLION_ROOT = "/assets/teldavo_cultivation/textures/gui/set_medallion/";

    /**
     * The authoritative snapshot projects a committed cooldown. The ward is
     * committed through the real death interception with real ModItems pieces
     * worn — then the public snapshot must report the absolute ready tick,
     * report every cooldown-less set as ready, and never mutate the authority
     * when republished.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void originWardSnapshotSurvivesRespawnAndLoginRepublish(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "origin-ward-sync");
        try {
            // Read before the ward fires. Checking against now + 1_200 rather than 1_200 alone
            // rejects a bare delta whenever the clock is past zero.
            long now = level.m_7654_().m_129783_().m_46467_();

            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ORIGIN_RETURNING_ROBE.get()));
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.GUIYUAN_LEGGINGS.get()));
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.VITAL_QI_BOOTS.get()));
            // Guards the fixture, so a ward that fails to fire cannot be blamed on a missing
            // piece.
            helper.m_246336_(
                    EquipmentSetService.pieceCount(player, EquipmentSet.ORIGIN_RETURNING) >= 4,
                    "The Origin ward fixture must actually reach its four-piece threshold");

            // Returns 0 only because player() cleared both cooldown stores for this reused
            // identity.
            helper.m_246336_(EquipmentSetEffectService.procCooldownReadyAt(
                            player, EquipmentSet.ORIGIN_RETURNING) == 0L,
                    "A fresh fixture must report a ready ward");
            // The same call must return false once the cooldown is committed.
            helper.m_246336_(EquipmentSetEffectService.tryOriginDeathWard(player, player.m_269291_().m_269425_()),
                    "The four-piece Origin ward must fire on an interceptable death");

            // The authoritative snapshot, read straight through the public service.
            long expected = EquipmentSetEffectService.procCooldownReadyAt(
                    player, EquipmentSet.ORIGIN_RETURNING);
            helper.m_246336_(expected >= now + 1_200L,
                    "The published ready-at must be the committed absolute tick, not a delta");

            // Re-commit is impossible; and the proc entry wrote the cooldown
            // straight to the death-persistent compound.
            helper.m_246336_(!EquipmentSetEffectService.tryOriginDeathWard(player, player.m_269291_().m_269425_()),
                    "A ward already on cooldown must not fire again");
            // The ward is stored as a plain long directly under this compound, unlike the lethal
            // save, which is nested.
            CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
            helper.m_246336_(persisted.m_128454_(ORIGIN_WARD_UNTIL) == expected,
                    "The ward cooldown must live in the death-persistent compound");

            // A republish must read — never mutate — the authority.
            EquipmentSetEffectService.publishProcCooldowns(player);
            // Compared with the value read before the republish, so any write-back would show.
            helper.m_246336_(EquipmentSetEffectService.procCooldownReadyAt(
                            player, EquipmentSet.ORIGIN_RETURNING) == expected,
                    "Re-publishing must never mutate the authority it reads");

            // Cooldown-less sets snapshot as ready, including the null set.
            helper.m_246336_(EquipmentSetEffectService.procCooldownReadyAt(
                                    player, EquipmentSet.PEERLESS) == 0L
                            && EquipmentSetEffectService.procCooldownReadyAt(
                            player, EquipmentSet.THREE_TALENTS) == 0L
                            && EquipmentSetEffectService.procCooldownReadyAt(player, null) == 0L,
                    "Sets without a cooldown-bearing proc must snapshot as ready");
            helper.m_177412_();
        } finally {
            cleanupPlayer(level, player);
        }
    }

    /**
     * The same projection for the Four-Symbols lethal save, cooled through its
     * real proc entry. A fresh source snapshots as ready; after commit only the
     * Four-Symbols badge mirrors the shared cooldown key while Undying stays at
     * 0, the readiness gate agrees, the key lives in the death-persistent
     * compound, and a republish leaves it unmutated.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void fourSymbolsLethalCooldownIsPublishedForTheOwner(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "lethal-save-sync");
        try {
            long now = level.m_7654_().m_129783_().m_46467_();

            // Real Four-Symbols fixture at MID tier; three pieces worn.
            ItemTier mid = ItemTier.MID;
            // This helm is the source passed both to the commit and to the readiness gate.
            ItemStack source = new ItemStack(ModItems.armorItem("azure_dragon_helm", mid).get());
            player.m_8061_(EquipmentSlot.HEAD, source);
            player.m_8061_(EquipmentSlot.CHEST,
                    new ItemStack(ModItems.armorItem("black_tortoise_armor", mid).get()));
            player.m_8061_(EquipmentSlot.LEGS,
                    new ItemStack(ModItems.armorItem("white_tiger_leggings", mid).get()));

            // Fresh: the ready sentinel, with the tombstone inert.
            helper.m_246336_(EquipmentSetEffectService.procCooldownReadyAt(
                            player, EquipmentSet.UNDYING) == 0L
                            && EquipmentSetEffectService.procCooldownReadyAt(
                            player, EquipmentSet.FOUR_SYMBOLS) == 0L,
                    "A fresh Four-Symbols source must report ready while the tombstone stays inert");

            // Committed through the real proc entry.
            EquipmentProcCooldowns.commitSetLethalSave(player, source, 6_000);
            long fourSymbols = EquipmentSetEffectService.procCooldownReadyAt(
                    player, EquipmentSet.FOUR_SYMBOLS);
            // UNDYING is checked too, because the commit writes a key that the Four-Symbols badge
            // reads and UNDYING must stay at 0.
            helper.m_246336_(fourSymbols >= now + 6_000L
                            && EquipmentSetEffectService.procCooldownReadyAt(player, EquipmentSet.UNDYING)
                            == 0L,
                    "Only the surviving Four-Symbols badge may mirror the shared cooldown key");
            // The readiness gate must agree with what the badge shows.
            helper.m_246336_(!EquipmentProcCooldowns.isSetLethalSaveReady(player, source)
                            && fourSymbols > now,
                    "The published ready-at must agree with the readiness gate it mirrors");

            // Durable mirror: the death-persistent compound carries the key.
            CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
            // The key sits one level deeper than the ward: PlayerPersisted, then the proc-cooldown
            // compound, then "set_lethal_save".
            helper.m_246336_(persisted.m_128469_(PROC_COOLDOWNS).m_128454_("set_lethal_save")
                            == fourSymbols,
                    "The lethal-save cooldown must live in the death-persistent compound");

            // A republish reads the same authority, never mutates it.
            EquipmentSetEffectService.publishProcCooldowns(player);
            helper.m_246336_(EquipmentSetEffectService.procCooldownReadyAt(
                            player, EquipmentSet.FOUR_SYMBOLS) == fourSymbols,
                    "Re-publishing must never mutate the authority it reads");
            helper.m_177412_();
        } finally {
            cleanupPlayer(level, player);
        }
    }

    /**
     * The production republish seam, pinned at the static @SubscribeEvent
     * handlers of the @EventBusSubscriber class: every login / respawn /
     * dimension change must publish the whole cooldown group — captured
     * through the transport-free hook — with ready sets at 0.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177047_ = 2L, m_177042_ = 100)
    public static void loginRespawnAndDimensionChangeEachRepublishTheWholeGroup(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "republish-paths");
        try {
            // The seam must stay registered: the three republish handlers must be
            // static bus subscribers, not ordinary methods.
            helper.m_246336_(EquipmentEffectHandler.class.isAnnotationPresent(
                            Mod.EventBusSubscriber.class),
                    "EquipmentEffectHandler must be auto-registered on the Forge bus");
            for (String handler : new String[]{
                    "onPlayerLoggedIn", "onPlayerRespawn", "onPlayerChangedDimension"}) {
                helper.m_246336_(subscribedStaticHandler(handler),
                        "The republish path must be a bus-subscribed static handler: " + handler);
            }

            // One genuinely committed cooldown, so the group has truth to carry.
            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ORIGIN_RETURNING_ROBE.get()));
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.GUIYUAN_LEGGINGS.get()));
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.VITAL_QI_BOOTS.get()));
            helper.m_246336_(EquipmentSetEffectService.tryOriginDeathWard(
                            player, player.m_269291_().m_269425_()),
                    "The republish fixture needs one genuinely committed cooldown");

            long warded = EquipmentSetEffectService.procCooldownReadyAt(
                    player, EquipmentSet.ORIGIN_RETURNING);
            // The order follows cooldownSets(). FOUR_SYMBOLS was never committed here, so it is 0.
            List<SetProcCooldownSyncPacket> expected = List.of(
                    new SetProcCooldownSyncPacket(EquipmentSet.ORIGIN_RETURNING, warded),
                    new SetProcCooldownSyncPacket(EquipmentSet.FOUR_SYMBOLS, 0L));
            helper.m_246336_(EquipmentSetEffectService.procCooldownPayload(player).equals(expected),
                    "A republish must carry both live cooldown sets, with ready ones at 0");

            // Real handlers, real event types — captured instead of sent.
            List<SetProcCooldownSyncPacket> captured;
            // Capture is ended in the finally block, so it is always ended even if a handler
            // throws.
            EquipmentSetEffectService.beginProcCooldownCaptureForGameTest();
            try {
                EquipmentEffectHandler.onPlayerLoggedIn(
                        new PlayerEvent.PlayerLoggedInEvent(player));
                EquipmentEffectHandler.onPlayerRespawn(
                        new PlayerEvent.PlayerRespawnEvent(
                                player, false));
                // Source and destination keys are only needed to build the event. The handler must
                // republish whatever they are.
                EquipmentEffectHandler.onPlayerChangedDimension(
                        new PlayerEvent.PlayerChangedDimensionEvent(
                                player, Level.f_46429_, Level.f_46428_));
            } finally {
                captured = EquipmentSetEffectService.endProcCooldownCaptureForGameTest();
            }
            // The whole group appears three times, in the order the handlers were called. A
            // handler that sends nothing or sends part of the group breaks the equality.
            List<SetProcCooldownSyncPacket> threeRepublishes =
                    new ArrayList<>(expected);
            threeRepublishes.addAll(expected);
            threeRepublishes.addAll(expected);
            helper.m_246336_(captured.equals(threeRepublishes),
                    "Login, respawn and dimension change must each publish the whole group: " + captured);
            // A second end must return nothing, which shows the first end cleared the capture.
            helper.m_246336_(EquipmentSetEffectService.endProcCooldownCaptureForGameTest().isEmpty(),
                    "Ending an already-ended capture must yield nothing");

            // Unequipping leaves the published group unchanged; the badge's
            // pieces-worn gate hides it instead.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                // Every slot is emptied, hands included, which drops the worn count to 0.
                player.m_8061_(slot, ItemStack.f_41583_);
            }
            // The payload must still equal expected; hiding the badge is left to the pieces-worn
            // check.
            helper.m_246336_(EquipmentSetEffectService.procCooldownPayload(player).equals(expected),
                    "Unequipping must not rewrite the published cooldown");
            helper.m_177412_();
        } finally {
            cleanupPlayer(level, player);
        }
    }

    /**
     * Matches by name only, so any overload with that name that is static and annotated passes.
     */
    private static boolean subscribedStaticHandler(String name) {
        for (Method method : EquipmentEffectHandler.class.getDeclaredMethods()) {
            if (method.getName().equals(name)
                    && Modifier.isStatic(method.getModifiers())
                    && method.isAnnotationPresent(
                    SubscribeEvent.class)) {
                return true;
            }
        }
        return false;
    }

    private static ServerPlayer player(GameTestHelper helper, ServerLevel level, String name) {
        // A name-based UUID gives the same profile every time for a given name, so state from an
        // earlier run can carry over; the resets below are what give each test a clean start.
        UUID id = UUID.nameUUIDFromBytes(("set-cooldown-hud:" + name).getBytes(StandardCharsets.UTF_8));
        // toUnsignedString drops the minus sign. The name is then "SCH" plus at most 10 digits,
        // which stays within the 16-character player name limit.
        ServerPlayer fake = FakePlayerFactory.get(level, new GameProfile(id, "SCH" + Integer.toUnsignedString(name.hashCode())));
        // Starts from empty slots, so only the pieces each test equips count toward a threshold.
        for (EquipmentSlot s : EquipmentSlot.values()) {
            fake.m_8061_(s, ItemStack.f_41583_);
        }
        // Both stores are cleared. The fresh-state checks that expect 0 depend on this.
        EquipmentSetEffectService.clearOwnerForGameTest(fake);
        EquipmentProcCooldowns.clearOwnerForGameTest(fake);
        fake.m_21153_(fake.m_21233_());
        fake.f_19802_ = 0;
        // The offset is relative to the test structure, and +0.5 puts the player in the middle of
        // the block.
        BlockPos pos = helper.m_177449_(new BlockPos(8, 3, 8));
        fake.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        return fake;
    }

    /**
     * Repeats the resets from player(), then quarantines the player, so the next test that uses
     * this identity starts clean.
     */
    private static void cleanupPlayer(ServerLevel level, ServerPlayer player) {
        for (EquipmentSlot s : EquipmentSlot.values()) {
            player.m_8061_(s, ItemStack.f_41583_);
        }
        EquipmentSetEffectService.clearOwnerForGameTest(player);
        EquipmentProcCooldowns.clearOwnerForGameTest(player);
        player.m_21153_(player.m_21233_());
        player.f_19802_ = 0;
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }
}
