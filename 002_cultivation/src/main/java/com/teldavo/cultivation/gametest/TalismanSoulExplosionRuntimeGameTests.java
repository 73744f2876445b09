/*
 * Game tests that check spell explosions against soul-state targets and attached explosion
 * talismans with damage, split and destruction glyphs. The single test entry point first checks
 * that a marked spell explosion leaves a soul-state player and NPC untouched. It then runs three
 * attached-explosion phases in order: doubled damage, split branches and queued terrain carving.
 * Each phase spawns its own durable husk target and talisman attachment, registers a Forge event
 * probe to observe the real hurt or explosion events, and unregisters the probe and removes its
 * entities in finally blocks. The mob-griefing game rule is shared state that is toggled between
 * phases and restored at the end.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanTerrainCarveSavedData;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds static game tests registered under the mod namespace; with prefixing turned off, the
 * template name is used exactly as written.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanSoulExplosionRuntimeGameTests {
    /**
     * Shared tolerance for both health comparisons and squared lengths of velocity and position
     * differences, so a squared distance at or below it means a gap of at most 1e-4 blocks.
     */
    private static final double EPSILON = 1.0E-8D;

    /**
     * Private constructor: only the static test methods are used.
     */
    private TalismanSoulExplosionRuntimeGameTests() {
    }

    /**
     * Purges the fixture, spawns an ordinary husk caster, a soul-state fake player and an NPC put
     * into soul state, checks pruning of the affected list, and then fires a real detonation.
     */
    @GameTest(
            m_177043_ = "talismanSoulExplosionRuntimeBatch",
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177047_ = 2L,
            m_177042_ = 160
    )
    public static void markedSpellExplosionRemovesPlayerAndNpcSoulsBeforeDetonation(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(8, 3, 5), "ordinary explosion caster");
        ServerPlayer playerSoul = registeredPlayerSoul(helper, level);
        WanderingCultivatorEntity npcSoul = TalismanRuntimeGameTestSupport.spawnCultivator(
                helper, new BlockPos(9, 3, 8), "NPC soul explosion target");
        // The NPC enters soul state before any explosion, so the handler sees both kinds of soul.
        npcSoul.enterNpcSoulState();
        try {
            // The list pruning is checked directly on the handler first, before any real level
            // explosion runs.
            assertAffectedListFiltered(helper, level, caster, playerSoul, npcSoul);

            float playerHealth = playerSoul.m_21223_();
            float npcHealth = npcSoul.m_21223_();
            // Zeroing velocity lets any knockback show up as a nonzero squared speed in the
            // assertion below.
            playerSoul.m_20256_(Vec3.f_82478_);
            npcSoul.m_20256_(Vec3.f_82478_);
            // The center sits 0.5 to the side of and 0.8 above the player's feet, close enough
            // that only filtering explains unchanged health and zero speed.
            Vec3 center = playerSoul.m_20182_().m_82520_(0.5D, 0.8D, 0.0D);
            // The marker scope is open only around the explode call, so just this explosion is
            // marked as a spell explosion; try-with-resources ends the marking even if the call
            // throws.
            try (SpellExplosionMarker.Scope ignored = SpellExplosionMarker.spellExplosion()) {
                level.m_255391_(caster, center.f_82479_, center.f_82480_, center.f_82481_, 3.0F, false,
                        Level.ExplosionInteraction.NONE);
            }

            // Health must match within EPSILON and squared speed must stay at or below it, which
            // rules out both damage and knockback.
            helper.m_246336_(
                    close(playerSoul.m_21223_(), playerHealth) && close(npcSoul.m_21223_(), npcHealth)
                            && playerSoul.m_20184_().m_82556_() <= EPSILON
                            && npcSoul.m_20184_().m_82556_() <= EPSILON,
                    "Filtered player/NPC souls must receive neither explosion damage nor knockback");
            // The caster husk is reused as the talisman owner for the three attached-explosion
            // phases.
            assertAttachedExplosionEvolutionRuntime(helper, level, caster);
            // Reached only when every assertion above has passed.
            helper.m_177412_();
        } finally {
            // Restores the player's soul flag and removes all three entities even when an
            // assertion fails, so later tests in the batch start clean.
            CultivationCapability.get(playerSoul).ifPresent(data -> data.setSoulState(false));
            TalismanRuntimeGameTestSupport.cleanup(level, npcSoul, playerSoul, caster);
        }
    }

    /**
     * Runs the damage and split phases with mob griefing off, then the terrain phase with it on;
     * the finally block restores the value read at entry, so the server rule is not left changed.
     */
    private static void assertAttachedExplosionEvolutionRuntime(GameTestHelper helper, ServerLevel level, Zombie owner) {
        GameRules.BooleanValue mobGriefing = level.m_46469_().m_46170_(GameRules.f_46132_);
        boolean originalMobGriefing = mobGriefing.m_46223_();
        try {
            mobGriefing.m_46246_(false, level.m_7654_());
            Vec3 direction = new Vec3(1.0D, 0.0D, 0.0D);

            assertAttachedExplosionDamageEvolution(helper, level, owner, direction);
            assertAttachedExplosionSplitEvolution(helper, level, owner, direction);

            mobGriefing.m_46246_(true, level.m_7654_());
            assertAttachedExplosionDestructionEvolution(helper, level, owner, direction);
        } finally {
            mobGriefing.m_46246_(originalMobGriefing, level.m_7654_());
        }
    }

    /**
     * Compares a plain spell explosion against the evolved attachment at the same origin. Example:
     * if base damage is 6.0, evolved damage must be 12.0 within 0.0001, each from exactly one
     * uncanceled hurt event. Each health loss must also equal its event amount within 0.001, which
     * holds because durableTarget zeroes armor and toughness.
     */
    private static void assertAttachedExplosionDamageEvolution(GameTestHelper helper, ServerLevel level,
            Zombie owner, Vec3 direction) {
        ExplosionDamageSample base = sampleBaseExplosionDamage(helper, level, owner, direction);
        ExplosionDamageSample evolved = sampleEvolvedExplosionDamage(helper, level, owner, direction);
        // The same origin is required because explosion damage depends on distance, so any offset
        // would spoil the x2 ratio.
        helper.m_246336_(evolved.attachmentPosition().m_82557_(base.attachmentPosition()) <= EPSILON,
                "Baseline and evolved explosion fixtures must share the exact attachment origin");
        helper.m_246336_(
                base.hits() == 1 && evolved.hits() == 1
                        && !base.canceled() && !evolved.canceled()
                        && base.damage() > 0.0F
                        && Math.abs(evolved.damage() - base.damage() * 2.0F) <= 0.0001F,
                "Damage x2 after an attached explosion must double the real hurt event exactly once (base="
                        + base.damage() + ", evolved=" + evolved.damage() + ")");
        helper.m_246336_(
                Math.abs(base.healthLoss() - base.damage()) <= 0.001F
                        && Math.abs(evolved.healthLoss() - evolved.damage()) <= 0.001F
                        && Math.abs(evolved.healthLoss() - base.healthLoss() * 2.0F) <= 0.001F,
                "Damage x2 must also double authoritative health loss after zero armor (base="
                        + base.healthLoss() + ", evolved=" + evolved.healthLoss() + ")");
    }

    /**
     * Baseline: rebuilds the attachment geometry by hand at 0.52 of the target's height above its
     * feet. It then detonates a marked power-2 explosion 0.3 blocks along the direction from that
     * point, the same offset the other phases use for the attached blast center.
     */
    private static ExplosionDamageSample sampleBaseExplosionDamage(GameTestHelper helper, ServerLevel level,
            Zombie owner, Vec3 direction) {
        Zombie target = durableTarget(helper, new BlockPos(4, 3, 4), "base attached explosion target");
        Vec3 attachmentPosition = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.52D, 0.0D);
        Vec3 explosionCenter = attachmentPosition.m_82549_(direction.m_82490_(0.3D));
        // The probe is registered before health is read and unregistered in finally, so it never
        // outlives this sample.
        DamageProbe probe = new DamageProbe(target);
        MinecraftForge.EVENT_BUS.register(probe);
        float health = target.m_21223_();
        try {
            try (SpellExplosionMarker.Scope ignored = SpellExplosionMarker.spellExplosion()) {
                level.m_255391_(owner, explosionCenter.f_82479_, explosionCenter.f_82480_, explosionCenter.f_82481_,
                        2.0F, false, Level.ExplosionInteraction.NONE);
            }
            // Health loss is read after the explosion returns; the probe supplies the amount and
            // count of hurt events seen for this target.
            return new ExplosionDamageSample(attachmentPosition, probe.damage,
                    health - target.m_21223_(), probe.hits, probe.canceled);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
            TalismanRuntimeGameTestSupport.cleanup(level, target);
        }
    }

    /**
     * Evolved: executes the configured attachment through the executor with a nearby-living
     * trigger and records the same fields. It reports the attachment's own position so the caller
     * can check that it equals the baseline origin.
     */
    private static ExplosionDamageSample sampleEvolvedExplosionDamage(GameTestHelper helper, ServerLevel level,
            Zombie owner, Vec3 direction) {
        Zombie target = durableTarget(helper, new BlockPos(4, 3, 4), "evolved attached explosion target");
        TalismanAttachmentEntity attachment = configuredEvolutionAttachment(helper, owner, target);
        DamageProbe probe = new DamageProbe(target);
        MinecraftForge.EVENT_BUS.register(probe);
        float health = target.m_21223_();
        try {
            helper.m_246336_(TalismanExecutor.executeAttached(
                            attachment, owner, target, direction, TalismanTriggerType.NEARBY_LIVING),
                    "Nearby attached explosion with damage/destruction evolution must execute");
            return new ExplosionDamageSample(attachment.m_20182_(), probe.damage,
                    health - target.m_21223_(), probe.hits, probe.canceled);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
            TalismanRuntimeGameTestSupport.cleanup(level, attachment, target);
        }
    }

    /**
     * Checks that a split glyph after the explosion yields three branch explosions instead of one
     * at the center. The trigger is spawned at (6, 8, 12) for configuration and then moved to (14,
     * 3, 14). splitCenter is captured from the attachment before the move.
     */
    private static void assertAttachedExplosionSplitEvolution(GameTestHelper helper, ServerLevel level,
            Zombie owner, Vec3 direction) {
        Zombie trigger = durableTarget(helper, new BlockPos(6, 8, 12), "split explosion trigger");
        TalismanAttachmentEntity attachment = configuredSplitExplosionAttachment(helper, owner, trigger);
        Vec3 splitCenter = attachment.m_20182_().m_82549_(direction.m_82490_(0.3D));
        trigger.m_20219_(Vec3.m_82512_(helper.m_177449_(new BlockPos(14, 3, 14))));
        // The probe counts owner-caused explosion starts near splitCenter, including canceled
        // ones, so a canceled branch still sets the flag and fails the check.
        SplitExplosionProbe probe = new SplitExplosionProbe(owner, splitCenter);
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            helper.m_246336_(TalismanExecutor.executeAttached(
                            attachment, owner, trigger, direction, TalismanTriggerType.NEARBY_LIVING),
                    "A split evolution after an attached explosion must execute immediately");
            // Passes only with three positions that are all different and none within 1e-4 blocks
            // of splitCenter; a remaining center blast or a duplicated branch fails it.
            helper.m_246336_(probe.positions.size() == 3
                            && !probe.canceled
                            && probe.positions.stream().distinct().count() == 3L
                            && probe.positions.stream().noneMatch(position ->
                            position.m_82557_(splitCenter) <= EPSILON),
                    "One split evolution must replace the center blast with exactly three distinct branches");
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
            TalismanRuntimeGameTestSupport.cleanup(level, attachment, trigger);
        }
    }

    /**
     * Checks that destruction x2 queues carving work instead of breaking blocks at once, and that
     * the queue survives persistence.
     */
    private static void assertAttachedExplosionDestructionEvolution(GameTestHelper helper, ServerLevel level,
            Zombie owner, Vec3 direction) {
        Zombie trigger = durableTarget(helper, new BlockPos(4, 8, 4), "evolved terrain trigger");
        TalismanAttachmentEntity attachment = configuredEvolutionAttachment(helper, owner, trigger);
        Vec3 terrainCenter = attachment.m_20182_().m_82549_(direction.m_82490_(0.3D));
        trigger.m_20219_(Vec3.m_82512_(helper.m_177449_(new BlockPos(14, 3, 14))));
        // The block position holding the blast center becomes the middle of the test cube.
        BlockPos cubeCenter = BlockPos.m_274446_(terrainCenter);
        try {
            // A half-extent of 3 gives 7 blocks per side, so all 7*7*7 = 343 placements must
            // succeed before the later count means anything.
            int installed = fillStoneCube(level, cubeCenter, 3);
            helper.m_246336_(installed == 343
                            && SpellTerrainDestructionHelper.canModifyBlocks(level, owner),
                    "The controlled 7x7x7 stone cube and terrain authority must be fully available");
            helper.m_246336_(TalismanExecutor.executeAttached(
                            attachment, owner, trigger, direction, TalismanTriggerType.NEARBY_LIVING),
                    "The evolved attached explosion must execute against a controlled terrain cube");
            // Recounts the same cube right after execution; equality with installed shows that no
            // block has changed yet.
            int remaining = countStoneCube(level, cubeCenter, 3);
            int queued = TalismanTerrainCarveSavedData.remainingForOwnerForGameTest(
                    level.m_7654_(), owner.m_20148_());
            // 96 matches the message's 24*m^2 with m = 2: 24 * 4 = 96.
            helper.m_246336_(remaining == installed && queued == 96,
                    "Destruction x2 must reserve its full 24*m^2 budget before the durable scheduler mutates terrain; queued="
                            + queued);
            // The queued budget must survive a save/load round trip of the saved data.
            helper.m_246336_(TalismanTerrainCarveSavedData.loadForGameTest(
                            TalismanTerrainCarveSavedData.saveForGameTest(level.m_7654_()))
                            .isolatedRemainingForOwnerForGameTest(owner.m_20148_()) == queued,
                    "The admitted attached crater must survive a SavedData encode/decode boundary");
        } finally {
            // Clears the owner's queued entries so the reserved budget does not carry over past
            // this test.
            TalismanTerrainCarveSavedData.clearOwnerForGameTest(level.m_7654_(), owner.m_20148_());
            TalismanRuntimeGameTestSupport.cleanup(level, attachment, trigger);
        }
    }

    /**
     * One sample: where the attachment sat, the last hurt amount seen, the health lost, the number
     * of hurt events and whether any event was canceled.
     */
    private record ExplosionDamageSample(Vec3 attachmentPosition, float damage, float healthLoss,
                                         int hits, boolean canceled) {
    }

    /**
     * Spawns a husk that survives explosions and takes unreduced damage. Max health is raised to
     * 1000 before health is set to 1000, because health is clamped to the current maximum. Armor
     * and toughness are zeroed when present, so health loss equals the hurt amount.
     */
    private static Zombie durableTarget(GameTestHelper helper, BlockPos localPos, String label) {
        Zombie target = TalismanRuntimeGameTestSupport.spawnHusk(helper, localPos, label);
        AttributeInstance maxHealth = target.m_21051_(Attributes.f_22276_);
        helper.m_246336_(maxHealth != null, label + " must expose maximum health");
        if (maxHealth == null) {
            throw new IllegalStateException("Missing maximum health");
        }
        maxHealth.m_22100_(1_000.0D);
        AttributeInstance armor = target.m_21051_(Attributes.f_22284_);
        if (armor != null) {
            armor.m_22100_(0.0D);
        }
        AttributeInstance toughness = target.m_21051_(Attributes.f_22285_);
        if (toughness != null) {
            toughness.m_22100_(0.0D);
        }
        target.m_21153_(1_000.0F);
        return target;
    }

    /**
     * Encodes an attach-mode plan of nearby-living trigger, explosion, damage x2 and destruction
     * x2 glyphs, in that order. It binds the plan to owner and target with a root execution guard
     * context. Used by both the damage and terrain phases.
     */
    private static TalismanAttachmentEntity configuredEvolutionAttachment(
            GameTestHelper helper, Zombie owner, Zombie target) {
        TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        attachment.configureLiving(owner, TalismanPlanCodec.encode(TalismanPlan.current(
                TalismanUseMode.ATTACH, List.of(
                        TalismanGlyphCatalog.NEARBY_LIVING, TalismanGlyphCatalog.EXPLOSION,
                        TalismanGlyphCatalog.DAMAGE_X2, TalismanGlyphCatalog.DESTRUCTION_X2))),
                target, TalismanExecutionGuard.Context.root());
        return attachment;
    }

    /**
     * Like configuredEvolutionAttachment, but the explosion is followed only by a split glyph.
     */
    private static TalismanAttachmentEntity configuredSplitExplosionAttachment(
            GameTestHelper helper, Zombie owner, Zombie target) {
        TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
        attachment.configureLiving(owner, TalismanPlanCodec.encode(TalismanPlan.current(
                TalismanUseMode.ATTACH, List.of(TalismanGlyphCatalog.NEARBY_LIVING,
                        TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.SPLIT))),
                target, TalismanExecutionGuard.Context.root());
        return attachment;
    }

    /**
     * Places each block in the cube with flag 3 and counts only those that read back as stone, so
     * a refused placement lowers the count.
     */
    private static int fillStoneCube(ServerLevel level, BlockPos center, int halfExtent) {
        int installed = 0;
        for (BlockPos cursor : BlockPos.m_121940_(center.m_7918_(-halfExtent, -halfExtent, -halfExtent),
                center.m_7918_(halfExtent, halfExtent, halfExtent))) {
            level.m_7731_(cursor, Blocks.f_50069_.m_49966_(), 3);
            if (level.m_8055_(cursor).m_60713_(Blocks.f_50069_)) {
                installed++;
            }
        }
        return installed;
    }

    /**
     * Counts stone within the same bounds as fillStoneCube; callers pass the same center and
     * half-extent so the two counts can be compared.
     */
    private static int countStoneCube(ServerLevel level, BlockPos center, int halfExtent) {
        int remaining = 0;
        for (BlockPos cursor : BlockPos.m_121940_(center.m_7918_(-halfExtent, -halfExtent, -halfExtent),
                center.m_7918_(halfExtent, halfExtent, halfExtent))) {
            if (level.m_8055_(cursor).m_60713_(Blocks.f_50069_)) {
                remaining++;
            }
        }
        return remaining;
    }

    /**
     * Collects explosion-start positions from one owner near a center, in arrival order. canceled
     * stays true once any matching event was canceled.
     */
    private static final class SplitExplosionProbe {
        private final Zombie owner;
        private final Vec3 expectedCenter;
        private final List<Vec3> positions = new ArrayList<>();
        private boolean canceled;

        private SplitExplosionProbe(Zombie owner, Vec3 expectedCenter) {
            this.owner = owner;
            this.expectedCenter = expectedCenter;
        }

        /**
         * LOWEST priority together with receiveCanceled lets the probe see each event after the
         * other handlers, including events they canceled.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void onExplosionStart(ExplosionEvent.Start event) {
            // Only count explosions caused by the owner within 4 blocks of the expected split center.
            if (event.getExplosion().m_253049_() != owner) {
                return;
            }
            Vec3 position = event.getExplosion().getPosition();
            if (position.m_82557_(expectedCenter) <= 16.0D) {
                positions.add(position);
                canceled |= event.isCanceled();
            }
        }
    }

    /**
     * Records hurt events for one target. damage keeps only the latest amount, so hits is what
     * shows whether the hurt happened more than once.
     */
    private static final class DamageProbe {
        private final Zombie target;
        private float damage;
        private int hits;
        private boolean canceled;

        private DamageProbe(Zombie target) {
            this.target = target;
        }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public void onLivingHurt(LivingHurtEvent event) {
            if (event.getEntity() != target) {
                return;
            }
            // Overwritten on each event with the amount as it stands at the lowest priority.
            damage = event.getAmount();
            hits++;
            canceled |= event.isCanceled();
        }
    }

    /**
     * Creates a fake player, prepares its cultivation data, sets soul state, marks it and adds it
     * to the level. The assertion checks that the level lists the player and resolves its id back
     * to the same object.
     */
    private static ServerPlayer registeredPlayerSoul(GameTestHelper helper, ServerLevel level) {
        ServerPlayer player = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-0000007a1201", "TalismanSoul", new BlockPos(8, 3, 8), 0.0F);
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayer(helper, player, 0L);
        data.setSoulState(true);
        TalismanRuntimeGameTestSupport.mark(helper, player);
        level.m_8834_(player);
        helper.m_246336_(level.m_6907_().contains(player) && level.m_6815_(player.m_19879_()) == player,
                "Player soul must enter the authoritative level entity index");
        return player;
    }

    /**
     * Builds an explosion at the player's feet and feeds a detonate event straight to the soul
     * handler. The affected list is copied into an ArrayList because List.of is immutable and the
     * handler must remove entries; only the caster should remain.
     */
    private static void assertAffectedListFiltered(GameTestHelper helper, ServerLevel level, Zombie caster,
            ServerPlayer playerSoul, WanderingCultivatorEntity npcSoul) {
        Explosion explosion = new Explosion(level, caster, SpellDamageSourceHelper.directSpell(caster),
                null, playerSoul.m_20185_(), playerSoul.m_20186_(), playerSoul.m_20189_(),
                3.0F, false, Explosion.BlockInteraction.KEEP);
        List<Entity> affected = new ArrayList<>(List.of(playerSoul, npcSoul, caster));
        SoulStateHandler.onSpellExplosionDetonate(new ExplosionEvent.Detonate(level, explosion, affected));
        helper.m_246336_(affected.size() == 1 && affected.get(0) == caster,
                "A marked spell explosion must prune both kinds of soul and retain ordinary living entities before vanilla damage/knockback iteration");
    }

    /**
     * Absolute difference within EPSILON; used for the health values in the soul test.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= EPSILON;
    }
}
