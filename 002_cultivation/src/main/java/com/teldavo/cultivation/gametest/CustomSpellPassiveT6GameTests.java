/*
 * Drives passive custom spells end to end through TalismanPassiveRouter, using simulated players
 * that have real connections. Each test connects one or more TriggerPlayer instances, resets their
 * cultivation data, and learns and equips compiled passive plans. It then offers trigger events
 * and checks Qi, effects and inventory inside a lambda passed to m_177306_. Cleanup runs from that
 * lambda's finally block and also from an outer catch. A failure during setup or during the check
 * therefore still logs out and removes every connected player. TriggerPlayer records the low-Qi
 * warning messages so the throttling test can count them.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.event.PassiveSpellHandler;
import com.teldavo.cultivation.talisman.TalismanPassiveRouter;
import com.teldavo.cultivation.talisman.TalismanPersistentExecutionSavedData;
import com.teldavo.cultivation.util.SpellBalanceTable;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Real-player proof for duplicate equipped passive custom-spell slots and low-Qi behavior. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CustomSpellPassiveT6GameTests {
    /**
     * Every test in the class passes this as m_177043_.
     */
    public static final String BATCH = "customSpellT6Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Translation key that TriggerPlayer captures and that the low-Qi test filters on.
     */
    private static final String INSUFFICIENT_KEY =
            "message.teldavo_cultivation.custom_spell.passive_insufficient_qi";

    private CustomSpellPassiveT6GameTests() {}

    /**
     * Connects one player per passive-event trigger and equips the same SWIFTNESS definition
     * twice, in slots 0 and 7. It then offers each trigger twice. Afterwards each player's Qi must
     * be exactly one cast cost below full and f_19596_ must be present, so neither the duplicate
     * slots nor the repeated offers may cause a second execution.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 120)
    public static void allTwelveTriggersRouteEquippedPassivesExactlyOnce(GameTestHelper helper) {
        var level = helper.m_177100_();
        // The trigger list is derived from the enum rather than hard-coded. The count check that
        // follows fails before any player spawns if a trigger is added or reclassified.
        var triggers = java.util.List.of(TalismanTriggerType.values()).stream()
                .filter(trigger -> trigger.runtimePrimitive()
                        == TalismanTriggerType.RuntimePrimitive.PASSIVE_EVENT)
                .toList();
        helper.m_246336_(triggers.size() == 12,
                "T6 must cover exactly twelve passive-event triggers");
        // One zombie is shared as the target of every offer. Both cleanup paths remove it.
        Zombie hostile = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(28, 3, 15),
                "T6 all-trigger hostile target");
        List<ConnectedPlayer> players = new ArrayList<>();
        // Expected Qi is keyed by UUID because the later check reads each player's data fresh from
        // the capability.
        Map<UUID, Long> expectedQi = new HashMap<>();
        try {
            for (int index = 0; index < triggers.size(); index++) {
                var trigger = triggers.get(index);
                // Players sit two blocks apart along x, so index 11 stands at local x = 24 and the
                // zombie at x = 28 lies past the last player. Names T6A0 to T6A11 keep each
                // profile distinct.
                ConnectedPlayer connected = connect(helper, "T6A" + index,
                        new BlockPos(2 + index * 2, 3, 3));
                players.add(connected);
                CultivationData data = preparedData(connected.player());
                // The suffix 100 + index gives each definition its own creator UUID and trailing
                // number.
                CustomSpellDefinition definition = definition(
                        passivePlan(trigger, TalismanGlyphCatalog.SWIFTNESS), 100 + index);
                learnAndEquip(helper, data, definition, 0);
                // Slot 7 receives the same id already equipped in slot 0, which creates the
                // duplicate the check must collapse.
                helper.m_246336_(data.trySetEquippedCustomSpellAt(7, definition.id()),
                        "Duplicate-slot fixture must preserve the same canonical hash");
                // Qi is filled after equipping so the expected value is taken from a full pool.
                // With max M and cost C the expected value is M - C, and a double execution would
                // leave M - 2C.
                data.setCurrentQi(data.getMaxQi());
                long cost = SpellBalanceTable.customSpellCastQiCost(
                        definition.compile().qiCost());
                expectedQi.put(connected.player().m_20148_(), data.getCurrentQi() - cost);
                // The same trigger is offered twice in a row. Only one debit and one execution may
                // follow.
                TalismanPassiveRouter.offerServerEvent(
                        connected.player(), trigger, hostile);
                TalismanPassiveRouter.offerServerEvent(
                        connected.player(), trigger, hostile);
            }
            helper.m_177306_(8L, () -> {
                try {
                    for (int index = 0; index < players.size(); index++) {
                        var player = players.get(index).player();
                        // The check re-reads the capability rather than reusing the loop's local
                        // data reference.
                        CultivationData data = CultivationCapability.get(player).orElseThrow();
                        helper.m_246336_(data.getCurrentQi() == expectedQi.get(player.m_20148_())
                                        && player.m_21023_(net.minecraft.world.effect.MobEffects.f_19596_),
                                "Trigger must execute one duplicate-equipped custom passive: "
                                        + triggers.get(index));
                    }
                    // m_177412_ is reached only when every player passes. The finally block cleans
                    // up in either case.
                    helper.m_177412_();
                } finally {
                    cleanup(level, players);
                    TalismanExpandedRuntimeGameTestSupport.cleanup(level, hostile);
                }
            });
        } catch (RuntimeException | Error failure) {
            // This catch handles failures raised before or while the lambda is scheduled. The
            // failure is rethrown unchanged after cleanup.
            cleanup(level, players);
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, hostile);
            throw failure;
        }
    }

    /**
     * Equips one ON_HURT REGENERATION spell in slot 3 and confirms that the balance table matches
     * ceil(plan Qi × 2.5). For example, a plan Qi of 3 gives ceil(7.5) = 8. A single offer must
     * then debit exactly that amount and apply f_19605_.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 80)
    public static void triggerDebitsExactCeilingCost(GameTestHelper helper) {
        var level = helper.m_177100_();
        List<ConnectedPlayer> players = new ArrayList<>();
        try {
            ConnectedPlayer connected = connect(helper, "T6Cost", new BlockPos(8, 3, 8));
            players.add(connected);
            CultivationData data = preparedData(connected.player());
            CustomSpellDefinition definition = definition(
                    passivePlan(TalismanTriggerType.ON_HURT, TalismanGlyphCatalog.REGENERATION), 200);
            learnAndEquip(helper, data, definition, 3);
            data.setCurrentQi(data.getMaxQi());
            CompiledTalismanPlan compiled = definition.compile();
            long cost = SpellBalanceTable.customSpellCastQiCost(compiled.qiCost());
            // The formula is recomputed here independently of SpellBalanceTable, so a change in
            // rounding shows up. Requiring cost > 0 stops a zero-cost plan from passing the debit
            // check trivially.
            long formula = (long) Math.ceil(compiled.qiCost() * 2.5D);
            long before = data.getCurrentQi();
            helper.m_246336_(cost == formula && cost > 0L,
                    "T6 must reuse ceil(plan Qi multiplied by 2.5)");
            // The target is null because this ON_HURT plan is offered without an entity.
            TalismanPassiveRouter.offerServerEvent(
                    connected.player(), TalismanTriggerType.ON_HURT, null);
            helper.m_177306_(6L, () -> {
                try {
                    // data is the capability instance returned by preparedData, so reading it
                    // later sees the router's debit.
                    helper.m_246336_(data.getCurrentQi() == before - cost
                                    && connected.player().m_21023_(net.minecraft.world.effect.MobEffects.f_19605_),
                            "One equipped trigger must debit the exact T1 cost and execute");
                    helper.m_177412_();
                } finally { cleanup(level, players); }
            });
        } catch (RuntimeException | Error failure) {
            cleanup(level, players);
            throw failure;
        }
    }

    /**
     * Learns an ON_HURT plan but never equips it. After an offer, Qi must be unchanged, f_19605_
     * absent, and no persistent execution may be pending for the owner.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 80)
    public static void learnedButUnequippedNeverExecutesOrDebits(GameTestHelper helper) {
        var level = helper.m_177100_();
        List<ConnectedPlayer> players = new ArrayList<>();
        try {
            ConnectedPlayer connected = connect(helper, "T6Idle", new BlockPos(8, 3, 8));
            players.add(connected);
            CultivationData data = preparedData(connected.player());
            CustomSpellDefinition definition = definition(
                    passivePlan(TalismanTriggerType.ON_HURT, TalismanGlyphCatalog.REGENERATION), 300);
            // learnCustomSpell is called directly instead of learnAndEquip, so no slot holds the
            // id.
            helper.m_246336_(data.learnCustomSpell(definition)
                            == CultivationData.CustomSpellLearnResult.LEARNED,
                    "Unequipped fixture must learn the passive plan");
            data.setCurrentQi(data.getMaxQi());
            long before = data.getCurrentQi();
            TalismanPassiveRouter.offerServerEvent(
                    connected.player(), TalismanTriggerType.ON_HURT, null);
            helper.m_177306_(6L, () -> {
                try {
                    // The pending-execution count covers deferred work as well as the immediate
                    // effect.
                    helper.m_246336_(data.getCurrentQi() == before
                                    && !connected.player().m_21023_(
                                    net.minecraft.world.effect.MobEffects.f_19605_)
                                    && TalismanPersistentExecutionSavedData
                                    .pendingForOwnerForGameTest(
                                            level.m_7654_(), connected.player().m_20148_()) == 0,
                            "A learned plan outside the eight-slot bank must remain inert");
                    helper.m_177412_();
                } finally { cleanup(level, players); }
            });
        } catch (RuntimeException | Error failure) {
            cleanup(level, players);
            throw failure;
        }
    }

    /**
     * Sets Qi one below the cast cost and offers ON_HURT twice, waits 5, then offers twice more.
     * Only one warning may exist at that point. After a further 610 and another pair of offers the
     * total must reach two. Qi must stay unchanged throughout, and no regeneration may apply.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 660)
    public static void insufficientQiSkipsAndThrottlesActionbar(GameTestHelper helper) {
        var level = helper.m_177100_();
        List<ConnectedPlayer> players = new ArrayList<>();
        try {
            ConnectedPlayer connected = connect(helper, "T6LowQi", new BlockPos(8, 3, 8));
            players.add(connected);
            CultivationData data = preparedData(connected.player());
            CustomSpellDefinition definition = definition(
                    passivePlan(TalismanTriggerType.ON_HURT, TalismanGlyphCatalog.REGENERATION), 400);
            learnAndEquip(helper, data, definition, 2);
            long cost = SpellBalanceTable.customSpellCastQiCost(definition.compile().qiCost());
            // One short of the cost, so with a cost of 8 the pool holds 7 and every offer must be
            // skipped.
            data.setCurrentQi(cost - 1L);
            long before = data.getCurrentQi();
            offerOnHurtTwice(connected.player());
            helper.m_177306_(5L, () -> {
                offerOnHurtTwice(connected.player());
                helper.m_177306_(5L, () -> {
                    try {
                        // feedback() returns a copy, so the filter works on a snapshot taken at
                        // check time.
                        List<Feedback> warnings = connected.player().feedback().stream()
                                .filter(feedback -> INSUFFICIENT_KEY.equals(feedback.key()))
                                .toList();
                        assertInsufficientFeedback(helper, connected.player(),
                                warnings, 1, data, before);
                        // The delay of 610 exceeds the 600 named in the failure message, so the
                        // next warning should be allowed again.
                        helper.m_177306_(610L, () -> {
                            offerOnHurtTwice(connected.player());
                            helper.m_177306_(4L, () -> {
                                try {
                                    List<Feedback> rearmed = connected.player().feedback().stream()
                                            .filter(feedback -> INSUFFICIENT_KEY.equals(feedback.key()))
                                            .toList();
                                    assertInsufficientFeedback(helper, connected.player(),
                                            rearmed, 2, data, before);
                                    helper.m_177412_();
                                } finally { cleanup(level, players); }
                            });
                        });
                    } catch (RuntimeException | Error failure) {
                        // Covers a failure in the first check. In that case the 610 lambda is
                        // never scheduled and so never runs its own finally.
                        cleanup(level, players);
                        throw failure;
                    }
                });
            });
        } catch (RuntimeException | Error failure) {
            cleanup(level, players);
            throw failure;
        }
    }

    /**
     * Combines an enabled ordinary POISON_IMMUNITY spell, a custom SWIFTNESS spell in slots 0 and
     * 6, and two paper stacks. Slot 0 holds a paper with the identical plan and slot 1 holds a
     * paper with a distinct REGENERATION plan. After two ON_HURT offers the check requires one Qi
     * debit, both effects, slot 0 still at 2, slot 1 at 1, and poison immunity still working.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177042_ = 120)
    public static void ordinaryCustomAndPaperPassivesCoexistInDeclaredOrder(GameTestHelper helper) {
        var level = helper.m_177100_();
        List<ConnectedPlayer> players = new ArrayList<>();
        try {
            ConnectedPlayer connected = connect(helper, "T6Order", new BlockPos(8, 3, 8));
            players.add(connected);
            var player = connected.player();
            CultivationData data = preparedData(player);
            data.learnSpell(Spell.POISON_IMMUNITY);
            data.setSpellEnabled(Spell.POISON_IMMUNITY, true);
            // Checks immunity before the custom spell exists, which sets a baseline for the repeat
            // check after the offers.
            assertPoisonImmunity(helper, player);
            CustomSpellDefinition custom = definition(
                    passivePlan(TalismanTriggerType.ON_HURT, TalismanGlyphCatalog.SWIFTNESS), 500);
            learnAndEquip(helper, data, custom, 0);
            helper.m_246336_(data.trySetEquippedCustomSpellAt(6, custom.id()),
                    "Coexistence fixture must duplicate one custom hash across slots");
            data.setCurrentQi(data.getMaxQi());
            long cost = SpellBalanceTable.customSpellCastQiCost(custom.compile().qiCost());
            long before = data.getCurrentQi();
            // The paper is built from custom.plan() itself, so it carries the same plan as the
            // equipped spell.
            var identicalPaper = com.teldavo.cultivation.item.talisman.InscribedTalismanItem.create(custom.plan());
            identicalPaper.m_41764_(2);
            player.m_150109_().m_6836_(0, identicalPaper);
            // A different effect glyph under the same trigger makes this plan distinct from the
            // custom one.
            var distinctPaper = com.teldavo.cultivation.item.talisman.InscribedTalismanItem.create(
                    passivePlan(TalismanTriggerType.ON_HURT, TalismanGlyphCatalog.REGENERATION));
            distinctPaper.m_41764_(2);
            player.m_150109_().m_6836_(1, distinctPaper);
            offerOnHurtTwice(player);
            helper.m_177306_(6L, () -> {
                try {
                    helper.m_246336_(data.getCurrentQi() == before - cost
                                    && player.m_21023_(
                                    net.minecraft.world.effect.MobEffects.f_19596_)
                                    && player.m_21023_(
                                    net.minecraft.world.effect.MobEffects.f_19605_)
                                    && player.m_150109_().m_8020_(0).m_41613_() == 2
                                    && player.m_150109_().m_8020_(1).m_41613_() == 1,
                            "Custom must execute first once, suppress its identical paper, "
                                    + "then execute the next distinct paper plan");
                    assertPoisonImmunity(helper, player);
                    helper.m_177412_();
                } finally { cleanup(level, players); }
            });
        } catch (RuntimeException | Error failure) {
            cleanup(level, players);
            throw failure;
        }
    }

    /**
     * Builds a PASSIVE plan with two glyphs: the trigger's glyph first, then the effect glyph.
     */
    private static TalismanPlan passivePlan(TalismanTriggerType trigger,
                                             ResourceLocation effect) {
        return TalismanPlan.current(TalismanUseMode.PASSIVE,
                java.util.List.of(trigger.glyphId(), effect));
    }

    /**
     * orElseThrow fails the fixture if the plan does not compile. The id is the compiled canonical
     * hash, and the creator UUID is derived from the suffix, so the same suffix always yields the
     * same creator. The last argument is 60 000 + suffix, for example 60 400 for suffix 400.
     */
    private static CustomSpellDefinition definition(TalismanPlan plan, int suffix) {
        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan()
                .orElseThrow();
        UUID creator = UUID.nameUUIDFromBytes(
                ("custom-spell-t6-" + suffix).getBytes(StandardCharsets.UTF_8));
        return new CustomSpellDefinition(compiled.canonicalHash(), "", plan, creator, 60_000L + suffix);
    }

    /**
     * && short-circuits, so a failed learn skips the equip. Learning must return LEARNED and
     * equipping must return CHANGED, otherwise the fixture fails.
     */
    private static void learnAndEquip(GameTestHelper helper, CultivationData data,
                                      CustomSpellDefinition definition, int slot) {
        helper.m_246336_(data.learnCustomSpell(definition)
                        == CultivationData.CustomSpellLearnResult.LEARNED
                        && UnifiedSpellLoadout.setSlot(data, slot, definition.id())
                        == UnifiedSpellLoadout.MutationResult.CHANGED,
                "T6 fixture must learn and equip its custom passive spell");
    }

    /**
     * Copies a fresh GOLDEN_CORE record with soul state false into the player's existing
     * capability object. The returned reference is the live data the router reads. Rune insights
     * are unlocked after the copy so the reset does not wipe them.
     */
    private static CultivationData preparedData(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CultivationData clean = new CultivationData();
        clean.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE);
        clean.setSoulState(false);
        data.copyFrom(clean);
        player.m_21219_();
        data.unlockAllRuneInsights();
        return data;
    }

    /**
     * Offers ON_HURT twice back to back. Each test uses this to confirm that a repeat offer does
     * not double a debit or a warning.
     */
    private static void offerOnHurtTwice(ServerPlayer player) {
        TalismanPassiveRouter.offerServerEvent(player, TalismanTriggerType.ON_HURT, null);
        TalismanPassiveRouter.offerServerEvent(player, TalismanTriggerType.ON_HURT, null);
    }

    /**
     * Requires exactly expectedCount warnings, with the latest one an overlay message with three
     * arguments in red. Qi must still equal expectedQi and no regeneration may be present.
     */
    private static void assertInsufficientFeedback(GameTestHelper helper, TriggerPlayer player,
                                                   List<Feedback> warnings, int expectedCount,
                                                   CultivationData data, long expectedQi) {
        // Null when the list is empty. The size and null checks come first, so latest.overlay() is
        // never reached on an empty list.
        Feedback latest = warnings.isEmpty() ? null : warnings.get(warnings.size() - 1);
        helper.m_246336_(warnings.size() == expectedCount && latest != null
                        && latest.overlay() && latest.argumentCount() == 3
                        && latest.color() == net.minecraft.ChatFormatting.RED.m_126665_()
                        && data.getCurrentQi() == expectedQi
                        && !player.m_21023_(net.minecraft.world.effect.MobEffects.f_19605_),
                "Low-Qi feedback must be one red translatable actionbar per 600 ticks and execute zero plans");
    }

    /**
     * Builds an Applicable event for f_19614_ with 100 and calls the handler directly, without
     * going through the event bus. The result must be DENY.
     */
    private static void assertPoisonImmunity(GameTestHelper helper, ServerPlayer player) {
        var applicable = new net.minecraftforge.event.entity.living.MobEffectEvent.Applicable(player,
                new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.f_19614_, 100));
        PassiveSpellHandler.onMobEffectApplicable(applicable);
        helper.m_246336_(applicable.getResult() == Event.Result.DENY,
                "The existing enabled poison-immunity passive must remain effective");
    }

    /**
     * Builds a serverbound Connection, attaches it to an in-memory Netty EmbeddedChannel so it has
     * a channel without a socket, and passes it to m_11261_ together with the player. The local
     * position is converted through m_177449_ and offset by 0.5 on x and z to the block centre.
     */
    private static ConnectedPlayer connect(GameTestHelper helper, String name,
                                           BlockPos localPosition) {
        var level = helper.m_177100_();
        net.minecraft.network.Connection connection =
                new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // A random UUID per player keeps profiles distinct across runs and across tests in the
        // batch.
        TriggerPlayer player = new TriggerPlayer(level, new GameProfile(UUID.randomUUID(), name));
        TalismanRuntimeGameTestSupport.mark(helper, player);
        level.m_7654_().m_6846_().m_11261_(connection, player);
        BlockPos position = helper.m_177449_(localPosition);
        player.m_7678_(position.m_123341_() + 0.5D, position.m_123342_(),
                position.m_123343_() + 0.5D, 0.0F, 0.0F);
        return new ConnectedPlayer(player, connection);
    }

    /**
     * Iterates over a copy and then clears the list. A second call from another path therefore
     * does nothing, which matters because a finally block and a catch block may both reach here.
     */
    private static void cleanup(ServerLevel level, List<ConnectedPlayer> players) {
        for (ConnectedPlayer connected : List.copyOf(players)) {
            TriggerPlayer player = connected.player();
            try {
                // The logout event lets the router drop whatever it holds for this player before
                // the owner's persistent executions are cleared.
                TalismanPassiveRouter.onPlayerLoggedOut(
                        new PlayerEvent.PlayerLoggedOutEvent(player));
                TalismanPersistentExecutionSavedData.clearOwnerForGameTest(
                        level.m_7654_(), player.m_20148_());
                player.m_150109_().m_6211_();
                CultivationCapability.get(player)
                        .ifPresent(data -> data.copyFrom(new CultivationData()));
                // Disconnect runs only when the player is still in the server's list and f_8906_
                // is set.
                if (level.m_7654_().m_6846_().m_11314_().contains(player)
                        && player.f_8906_ != null) {
                    player.f_8906_.m_7026_(Component.m_237113_("T6 GameTest cleanup"));
                }
            } finally {
                // The finally block still closes the channel and removes the entity when an
                // earlier cleanup step throws.
                if (connected.connection().channel() != null) {
                    connected.connection().channel().close();
                }
                // The entity is removed only while the level still lists it.
                if (level.m_6907_().contains(player)) {
                    level.m_143261_(player,
                            net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
                }
            }
        }
        players.clear();
    }

    private record ConnectedPlayer(TriggerPlayer player, net.minecraft.network.Connection connection) {}
    /**
     * Color is -1 when the message style has no color.
     */
    private record Feedback(String key, boolean overlay, int argumentCount, int color) {}

    /**
     * Simulated player that overrides three boolean queries and records insufficient-Qi messages
     * while still passing every message on to the superclass.
     */
    private static final class TriggerPlayer extends ServerPlayer {
        private final List<Feedback> feedback = new ArrayList<>();

        private TriggerPlayer(ServerLevel level, GameProfile profile) {
            super(level.m_7654_(), level, profile);
        }

        @Override public boolean m_5833_() { return false; }
        @Override public boolean m_7500_() { return false; }
        @Override public boolean m_7099_(Player other) { return true; }
        /**
         * Only translatable content whose key equals INSUFFICIENT_KEY is recorded. Every message,
         * recorded or not, then continues to super.
         */
        @Override public void m_5661_(Component message, boolean overlay) {
            if (message.m_214077_() instanceof TranslatableContents translated
                    && INSUFFICIENT_KEY.equals(translated.m_237508_())) {
                int color = message.m_7383_().m_131135_() == null
                        ? -1 : message.m_7383_().m_131135_().m_131265_();
                feedback.add(new Feedback(translated.m_237508_(), overlay,
                        translated.m_237523_().length, color));
            }
            super.m_5661_(message, overlay);
        }
        /**
         * Returns a copy so callers cannot change the recorded list.
         */
        private List<Feedback> feedback() { return List.copyOf(feedback); }
    }
}
