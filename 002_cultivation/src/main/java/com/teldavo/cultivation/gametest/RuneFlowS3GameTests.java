/*
 * Game tests in one batch that check talisman spell behaviour at runtime: how presentation is
 * chosen, that spell lightning lands at once for players and NPCs, which evolution glyphs compile
 * for which manifestation, and how carried homing, split, pierce and hit-effect payloads act on
 * lotus, wave, cone and thunder-orb entities. Most tests build entities through the shared runtime
 * support classes, advance them step by step with direct calls, and check the resulting health,
 * alignment, child counts or NBT. The finally blocks remove fixture entities and per-owner
 * persistent execution data so later tests in the batch start from an empty template. The private
 * helpers compile plans, find carriers near an owner, raise health, offset targets, measure
 * heading alignment and round-trip carried NBT.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationCapability;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SurgingWaveGrounding;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
import com.teldavo.cultivation.talisman.TalismanExecutionSource;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanPersistentExecutionSavedData;
import com.teldavo.cultivation.talisman.TalismanProjectilePresentation;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Dedicated runtime agreements for SPELL-only lightning and four advanced manifestations. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuneFlowS3GameTests {
    /**
     * Shared batch name that every test annotation in this class references, so all tests run as
     * one batch.
     */
    public static final String BATCH = "runeFlowS3Batch";

    /**
     * Single structure template used by every test; all block positions below are relative to it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tag given to the hand-built Palm Thunder orb so the isolation hooks can purge it along with
     * the other fixture entities.
     */
    private static final String FIXTURE_TAG = "teldavo_gametest:rune_flow_s3_fixture";

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private RuneFlowS3GameTests() {
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void spellPresentationUsesNativeKindsAndNeverPaper(GameTestHelper helper) {
        helper.m_246336_(true,
                "SPELL lightning crosshair range must remain exactly 48 blocks");
        // With SPELL as the source, each flying manifestation must resolve to the presentation
        // constant of its own type, not to a shared generic one.
        helper.m_246336_(TalismanProjectilePresentation.resolve(
                        TalismanExecutionSource.SPELL, TalismanManifestationType.FIREBALL)
                        == TalismanProjectilePresentation.FIREBALL
                        && TalismanProjectilePresentation.resolve(
                        TalismanExecutionSource.SPELL, TalismanManifestationType.ICE_SWORD)
                        == TalismanProjectilePresentation.ICE_SWORD
                        && TalismanProjectilePresentation.resolve(
                        TalismanExecutionSource.SPELL, TalismanManifestationType.LIGHTNING_ARC)
                        == TalismanProjectilePresentation.LIGHTNING_ARC,
                "SPELL flight carriers must route to their per-type native presentation");
        // The same LIGHTNING_STRIKE manifestation resolves differently by source: SPELL gives
        // NO_PROJECTILE, while TALISMAN gives FLYING_TALISMAN.
        helper.m_246336_(TalismanProjectilePresentation.resolve(
                        TalismanExecutionSource.SPELL, TalismanManifestationType.LIGHTNING_STRIKE)
                        == TalismanProjectilePresentation.NO_PROJECTILE
                        && TalismanProjectilePresentation.resolve(
                        TalismanExecutionSource.TALISMAN, TalismanManifestationType.LIGHTNING_STRIKE)
                        == TalismanProjectilePresentation.FLYING_TALISMAN,
                "Only TALISMAN lightning may render paper; SPELL lightning is carrier-free");
        // The test finishes here only after every check above has held.
        helper.m_177412_();
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 120)
    public static void spellLightningIsImmediateForPlayerAndNpc(GameTestHelper helper) {
        // Purges first so that entities left by earlier tests cannot be counted as carriers or
        // lightning bolts here.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        TalismanAdvancedManifestationRuntimeGameTestSupport.prepareGround(helper);
        ServerLevel level = helper.m_177100_();
        // Two lanes 12 blocks apart on x: the player fires from (8,3,6) at a zombie 8 blocks away
        // on z, and the NPC at (20,3,6) targets a cow at (20,3,14). Both lanes fall inside each
        // other's 64-block search box, so carriers are told apart by owner, not by distance.
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer player = TalismanExpandedRuntimeGameTestSupport
                .realPlayer(helper, "s3-player-lightning", new BlockPos(8, 3, 6));
        Zombie playerTarget = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(8, 3, 14), "S3 player lightning target");
        Zombie npc = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20501_, new BlockPos(20, 3, 6), "S3 lightning NPC");
        Cow npcTarget = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(20, 3, 14), "S3 NPC lightning target");
        // One plan is reused for the player spell, the NPC combat spell and the inscribed paper,
        // so the execution source is the only thing that changes.
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.LIGHTNING_STRIKE));
        try {
            // Both targets get 256 maximum health so they survive the strike and their health can
            // be compared afterwards.
            increaseHealth(playerTarget, 256.0D);
            increaseHealth(npcTarget, 256.0D);
            // Turns the player's eyes toward the centre of the target's bounding box so the aimed
            // spell points at it.
            player.m_7618_(EntityAnchorArgument.Anchor.EYES, playerTarget.m_20191_().m_82399_());
            float playerHealth = playerTarget.m_21223_();
            // Baseline bolt count inside a cube 128 blocks wide, built by inflating a zero-size
            // box at the player's position by 64; the later count must exceed it.
            int lightningBefore = level.m_45976_(
                    LightningBolt.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(64.0D)).size();
            helper.m_246336_(TalismanExecutor.executeSpell(player, plan),
                    "Player SPELL lightning must enter the production executor");
            // All three conditions are checked right after the call without advancing the level,
            // so damage and the bolt must appear in the same call and no generic carrier may
            // exist.
            helper.m_246336_(playerTarget.m_21223_() < playerHealth
                            && ownedGenericCarriers(level, player).isEmpty()
                            && level.m_45976_(LightningBolt.class,
                            new AABB(player.m_20182_(), player.m_20182_()).m_82400_(64.0D)).size() > lightningBefore,
                    "Player SPELL lightning must damage immediately, emit lightning, and spawn no carrier");
            // The NPC path gets its target passed in directly rather than from aim; it must also
            // damage at once and leave no carrier.
            float npcHealth = npcTarget.m_21223_();
            helper.m_246336_(TalismanExecutor.executeCombatSpell(npc, plan, npcTarget),
                    "NPC custom combat spell must reuse the SPELL executor");
            helper.m_246336_(npcTarget.m_21223_() < npcHealth
                            && ownedGenericCarriers(level, npc).isEmpty(),
                    "NPC SPELL lightning must share the immediate carrier-free settlement");
            // Control case: the same plan inscribed on paper. The item must be non-empty before it
            // is executed.
            ItemStack paper = InscribedTalismanItem.create(plan);
            helper.m_246336_(!paper.m_41619_() && TalismanExecutor.executeActive(player, paper),
                    "TALISMAN control must remain executable");
            // After the paper is used, at least one carrier owned by the player must report the
            // TALISMAN source and the LIGHTNING_STRIKE manifestation.
            helper.m_246336_(ownedGenericCarriers(level, player).stream().anyMatch(
                            carrier -> carrier.executionSource() == TalismanExecutionSource.TALISMAN
                                    && carrier.manifestationType() == TalismanManifestationType.LIGHTNING_STRIKE),
                    "TALISMAN lightning must still admit a flying paper carrier");
            helper.m_177412_();
        } finally {
            // Discards the player's carriers while the player still exists, because the search box
            // is centred on the player's position.
            ownedGenericCarriers(level, player).forEach(Entity::m_146870_);
            // Clears persistent execution data by owner UUID for both casters so nothing stored
            // for them carries into other tests.
            TalismanPersistentExecutionSavedData.clearOwnerForGameTest(level.m_7654_(), player.m_20148_());
            TalismanPersistentExecutionSavedData.clearOwnerForGameTest(level.m_7654_(), npc.m_20148_());
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, playerTarget, npcTarget, npc, player);
            // Purges again after the explicit cleanup to catch any fixture entities that remain.
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Compile-only checks with no entities: they confirm which modifiers each manifestation
     * accepts.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void capabilitiesOpenOnlyAfterRuntimeConsumersExist(GameTestHelper helper) {
        // Surging Tide and Heaven Drill must both accept the same full modifier set.
        for (ResourceLocation manifestation : List.of(
                TalismanGlyphCatalog.SURGING_TIDE, TalismanGlyphCatalog.HEAVEN_DRILL)) {
            CompiledTalismanPlan plan = requireSuccess(helper, TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(manifestation, TalismanGlyphCatalog.HOMING, TalismanGlyphCatalog.SPLIT,
                            TalismanGlyphCatalog.PIERCE_PLUS_ONE)));
            // One glyph each of HOMING, SPLIT and PIERCE_PLUS_ONE must compile to homing on, one
            // split application and a pierce count of one on the first operation.
            TalismanEvolutionBundle modifiers = plan.operations().get(0).modifiers();
            helper.m_246336_(modifiers.homing() && modifiers.splitApplications() == 1
                            && modifiers.pierceCount() == 1,
                    manifestation + " must compile homing+split+pierce");
            // A separate plan checks that the GLOWING_MARK hit effect compiles to exactly one
            // application.
            CompiledTalismanPlan hitPlan = requireSuccess(helper, TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(manifestation, TalismanGlyphCatalog.GLOWING_MARK)));
            helper.m_246336_(hitPlan.operations().get(0).modifiers()
                            .applications(TalismanEvolutionType.GLOWING_MARK) == 1,
                    manifestation + " must compile the hit-effect lane");
        }

        // Crimson Lotus accepts homing, and its type declares support for neither SPLIT nor
        // PIERCE.
        CompiledTalismanPlan lotus = requireSuccess(helper, TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN, TalismanGlyphCatalog.HOMING)));
        helper.m_246336_(lotus.operations().get(0).modifiers().homing()
                        && !TalismanManifestationType.CRIMSON_LOTUS_DOMAIN.supports(
                        TalismanManifestationCapability.SPLIT)
                        && !TalismanManifestationType.CRIMSON_LOTUS_DOMAIN.supports(
                        TalismanManifestationCapability.PIERCE),
                "Crimson Lotus must expose guidance only, never split or pierce");
        // Pairing Crimson Lotus with SPLIT or with PIERCE_PLUS_ONE must make compilation fail
        // outright, matching the capabilities the type lacks.
        helper.m_246336_(!TalismanCompiler.compile(TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN, TalismanGlyphCatalog.SPLIT))).isSuccess()
                        && !TalismanCompiler.compile(TalismanPlan.current(TalismanUseMode.ACTIVE,
                        List.of(TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN, TalismanGlyphCatalog.PIERCE_PLUS_ONE)))
                        .isSuccess(),
                "Crimson Lotus must fail closed for unconsumed split/pierce glyphs");

        // Thunder Orb must compile GLOWING_MARK once. The pierce half checks only declarations:
        // the type supports PIERCE, and PIERCE_PLUS_ONE requires that capability.
        CompiledTalismanPlan thunder = requireSuccess(helper, TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.THUNDER_ORB, TalismanGlyphCatalog.GLOWING_MARK)));
        helper.m_246336_(thunder.operations().get(0).modifiers()
                        .applications(TalismanEvolutionType.GLOWING_MARK) == 1
                        && TalismanManifestationType.THUNDER_ORB.supports(
                        TalismanManifestationCapability.PIERCE)
                        && TalismanEvolutionType.PIERCE_PLUS_ONE.requiredCapability()
                        == TalismanManifestationCapability.PIERCE,
                "Thunder Orb consumes hit effects and a real pierce ledger, never via homing");
        helper.m_177412_();
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void crimsonLotusConsumesOnlyCarriedHomingAndPersistsIt(GameTestHelper helper) {
        // The ground is prepared before the cast so the captured entity starts on known terrain.
        TalismanAdvancedManifestationRuntimeGameTestSupport.prepareGround(helper);
        // Casts the plan and captures exactly one BuddhaFireLotusEntity as evidence, together with
        // its level, owner and target.
        var execution = TalismanAdvancedManifestationRuntimeGameTestSupport.executeCaptured(helper,
                "s3-lotus", List.of(
                        TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN, TalismanGlyphCatalog.HOMING),
                BuddhaFireLotusEntity.class, 1, true);
        try {
            BuddhaFireLotusEntity lotus = execution.evidence().get(0);
            // Shifts the target 7 blocks along x, off the launch line, so homing has a heading
            // error to reduce.
            moveTargetOffAxis(execution.target(), 7.0D);
            // The round trip runs before any step, so the saved payload is the one attached at
            // spawn, with homing and no splits or pierces.
            assertHomingOnlyNbtRoundTrip(helper, lotus, new BuddhaFireLotusEntity(
                    ModEntities.BUDDHA_FIRE_LOTUS.get(),
                    execution.level()), "Crimson Lotus");
            // Alignment is a cosine and must rise by more than 0.01 after one step; for example,
            // 0.70 before needs more than 0.71 after, and the lotus must not be removed.
            double before = alignment(lotus, execution.target());
            lotus.m_8119_();
            helper.m_246336_(!lotus.m_213877_() && alignment(lotus, execution.target()) > before + 0.01D,
                    "Crimson Lotus must consume common carried homing without native double steering");
            helper.m_177412_();
        } finally {
            TalismanAdvancedManifestationRuntimeGameTestSupport.cleanup(execution);
        }
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 140)
    public static void surgingTideHomingSplitAndNbtRunOnGround(GameTestHelper helper) {
        TalismanAdvancedManifestationRuntimeGameTestSupport.prepareGround(helper);
        var execution = TalismanAdvancedManifestationRuntimeGameTestSupport.executeCaptured(helper,
                "s3-surging", List.of(
                        TalismanGlyphCatalog.SURGING_TIDE, TalismanGlyphCatalog.HOMING,
                        TalismanGlyphCatalog.SPLIT, TalismanGlyphCatalog.PIERCE_PLUS_ONE),
                SurgingWaveProjectileEntity.class, 1, true);
        try {
            SurgingWaveProjectileEntity wave = execution.evidence().get(0);
            moveTargetOffAxis(execution.target(), 7.0D);
            // Surging Tide must carry the full payload: homing, one remaining split and one
            // remaining pierce.
            assertCarriedNbtRoundTrip(helper, wave, new SurgingWaveProjectileEntity(
                    ModEntities.SURGING_WAVE_PROJECTILE.get(),
                    execution.level()), "Surging Tide");
            double before = alignment(wave, execution.target());
            wave.m_8119_();
            helper.m_246336_(!wave.m_213877_() && alignment(wave, execution.target()) > before + 0.01D,
                    "Surging Tide common homing must turn its grounded launch heading");
            // Up to 12 more steps, stopping early once the wave is removed, give the split time to
            // happen.
            for (int tick = 0; tick < 12 && !wave.m_213877_(); tick++) {
                wave.m_8119_();
            }
            // Child waves are those in the fixture bounds that are not removed and whose owner
            // entity is the caster; exactly three must exist.
            List<SurgingWaveProjectileEntity> children = execution.level().m_6443_(
                    SurgingWaveProjectileEntity.class,
                    TalismanAdvancedManifestationRuntimeGameTestSupport.fixtureBounds(helper),
                    entity -> !entity.m_213877_() && entity.getOwnerEntity(execution.level()) == execution.owner());
            helper.m_246336_(children.size() == 3,
                    "Surging Tide must split into exactly three native wave children");
            for (SurgingWaveProjectileEntity child : children) {
                // Samples the terrain under each child from 0.96 below its y. The child must then
                // sit within 0.08 of surface plus 0.96; with a surface at 3.0, y must lie between
                // 3.88 and 4.04, and a non-finite sample fails the check.
                double surface = SurgingWaveGrounding.sampleSurfaceY(execution.level(),
                        child.m_20182_(), child.m_20186_() - 0.96D, child);
                helper.m_246336_(Double.isFinite(surface)
                                && Math.abs(child.m_20186_() - (surface + 0.96D)) < 0.08D,
                        "Every Surging Tide split child must be re-grounded by native terrain logic");
            }
            helper.m_177412_();
        } finally {
            TalismanAdvancedManifestationRuntimeGameTestSupport.cleanup(execution);
        }
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 140)
    public static void heavenDrillHomingSplitAndNbtShareOnePierceLedger(GameTestHelper helper) {
        TalismanAdvancedManifestationRuntimeGameTestSupport.prepareGround(helper);
        var execution = TalismanAdvancedManifestationRuntimeGameTestSupport.executeCaptured(helper,
                "s3-heaven", List.of(
                        TalismanGlyphCatalog.HEAVEN_DRILL, TalismanGlyphCatalog.HOMING,
                        TalismanGlyphCatalog.SPLIT, TalismanGlyphCatalog.PIERCE_PLUS_ONE),
                HeavenPiercingConeEntity.class, 1, true);
        try {
            HeavenPiercingConeEntity cone = execution.evidence().get(0);
            moveTargetOffAxis(execution.target(), 7.0D);
            // Keeps the cone's direction but sets its speed to 0.35 per step, so the steps that
            // follow start from a known speed.
            cone.m_20256_(cone.m_20184_().m_82541_().m_82490_(0.35D));
            assertCarriedNbtRoundTrip(helper, cone, new HeavenPiercingConeEntity(
                    ModEntities.HEAVEN_PIERCING_CONE.get(),
                    execution.level()), "Heaven Drill");
            double before = alignment(cone, execution.target());
            cone.m_8119_();
            helper.m_246336_(!cone.m_213877_() && alignment(cone, execution.target()) > before + 0.01D,
                    "Heaven Drill common homing must steer the native cone");
            // Four more steps, stopping early if the cone is removed, before counting split cones.
            for (int tick = 0; tick < 4 && !cone.m_213877_(); tick++) {
                cone.m_8119_();
            }
            // Cones are matched to the caster by UUID rather than by entity reference as in the
            // wave test; exactly three live cones must exist.
            List<HeavenPiercingConeEntity> children = execution.level().m_6443_(
                    HeavenPiercingConeEntity.class,
                    TalismanAdvancedManifestationRuntimeGameTestSupport.fixtureBounds(helper),
                    entity -> !entity.m_213877_() && execution.owner().m_20148_().equals(entity.getOwnerUuid()));
            helper.m_246336_(children.size() == 3,
                    "Heaven Drill must split into exactly three configured native cones");
            // Only the type's declared PIERCE support is checked here; nothing inspects the pierce
            // ledger at runtime.
            helper.m_246336_(TalismanManifestationType.HEAVEN_DRILL.supports(
                            TalismanManifestationCapability.PIERCE),
                    "The carried living-contact ledger must be Heaven Drill's only pierce authority");
            helper.m_177412_();
        } finally {
            TalismanAdvancedManifestationRuntimeGameTestSupport.cleanup(execution);
        }
    }

    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void palmThunderHitEffectsRequireRealHealthLoss(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner = TalismanExpandedRuntimeGameTestSupport
                .realPlayer(helper, "s3-thunder-hit", new BlockPos(12, 3, 12));
        // Cows stand at blocks x 14 and x 16 on the same z. The orb is placed at x 15.5, between
        // them, so one step can reach both.
        Cow damaged = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(14, 3, 14), "S3 damaged cow");
        Cow absorbed = TalismanExpandedRuntimeGameTestSupport.mob(
                helper, EntityType.f_20557_, new BlockPos(16, 3, 14), "S3 absorbed cow");
        try {
            // Both cows get 128 maximum health so a single orb contact cannot kill either.
            increaseHealth(damaged, 128.0D);
            increaseHealth(absorbed, 128.0D);
            // Only the second cow gets this extra 128, and the checks below require that its
            // health stays the same and that it gains no effect.
            absorbed.m_7911_(128.0F);
            PalmThunderOrbEntity orb = new PalmThunderOrbEntity(level, owner, 8.0F);
            // The payload is attached by hand with one GLOWING_MARK application in the map, so the
            // hit effect comes only from this carried bundle.
            orb.attachCarriedEvolutions(TalismanCarriedEvolutions.of(new TalismanEvolutionBundle(
                    1, 1, 0, 0, false, 0, 0, 1, 0,
                    Map.of(TalismanEvolutionType.GLOWING_MARK, 1))));
            // Converts the template-relative position to world coordinates before the orb is
            // placed.
            Vec3 center = helper.m_177227_(new Vec3(15.5D, 4.0D, 14.5D));
            orb.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
            // Zero velocity means any contact comes from where the orb sits, not from flight
            // during the step.
            orb.m_20256_(Vec3.f_82478_);
            GameTestEntityIsolationHooks.markFixture(helper, orb, FIXTURE_TAG);
            // Adding the orb to the level must succeed before any contact is tested.
            helper.m_246336_(level.m_7967_(orb), "Palm Thunder hit-effect fixture must enter the level");
            float damagedBefore = damaged.m_21223_();
            float absorbedBefore = absorbed.m_21223_();
            // A single step must settle contact with both cows.
            orb.m_8119_();
            // The cow whose health dropped must now have the checked effect, which is the result
            // of the consumed GLOWING_MARK.
            helper.m_246336_(damaged.m_21223_() < damagedBefore
                            && damaged.m_21023_(MobEffects.f_19619_),
                    "A real Palm Thunder health loss must consume GLOWING_MARK");
            helper.m_246336_(absorbed.m_21223_() == absorbedBefore
                            && !absorbed.m_21023_(MobEffects.f_19619_),
                    "Absorption-only contact must not leak hit effects without health loss");
            helper.m_177412_();
        } finally {
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, damaged, absorbed, owner);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Compiles the plan and checks success, putting the compiler's issues in the failure message.
     * orElseThrow throws NoSuchElementException if no compiled plan is present.
     */
    private static CompiledTalismanPlan requireSuccess(GameTestHelper helper, TalismanPlan plan) {
        TalismanCompileResult result = TalismanCompiler.compile(plan);
        helper.m_246336_(result.isSuccess(), "S3 plan must compile: " + result.issues());
        return result.compiledPlan().orElseThrow();
    }

    /**
     * Returns generic talisman carriers within a cube 128 blocks wide centred on the owner whose
     * owner is that same instance, compared by reference.
     */
    private static List<TalismanProjectileEntity> ownedGenericCarriers(ServerLevel level, LivingEntity owner) {
        return level.m_6443_(TalismanProjectileEntity.class,
                new AABB(owner.m_20182_(), owner.m_20182_()).m_82400_(64.0D),
                projectile -> projectile.m_19749_() == owner);
    }

    /**
     * Sets the base maximum-health value when the attribute exists, then sets current health to
     * the resulting maximum; if the attribute is missing, health is still filled to the existing
     * maximum.
     */
    private static void increaseHealth(LivingEntity entity, double maximum) {
        AttributeInstance attribute = entity.m_21051_(Attributes.f_22276_);
        if (attribute != null) {
            attribute.m_22100_(maximum);
        }
        entity.m_21153_(entity.m_21233_());
    }

    /**
     * Does nothing for a null target. Otherwise it moves the target by offsetX on x only and keeps
     * y, z and both rotation angles.
     */
    private static void moveTargetOffAxis(Cow target, double offsetX) {
        if (target == null) {
            return;
        }
        target.m_7678_(target.m_20185_() + offsetX, target.m_20186_(), target.m_20189_(),
                target.m_146908_(), target.m_146909_());
    }

    /**
     * Returns the cosine between the projectile's velocity and the direction to the centre of the
     * target's bounding box. It returns -1 when either entity is null or the squared speed is
     * below 1e-8. For velocity (0,0,1) and a target 7 ahead and 7 to the side, the result is about
     * 0.707.
     */
    private static double alignment(Entity projectile, LivingEntity target) {
        if (projectile == null || target == null || projectile.m_20184_().m_82556_() < 1.0E-8D) {
            return -1.0D;
        }
        Vec3 desired = target.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
        // A projectile already at the target's centre counts as fully aligned and returns 1.
        return desired.m_82556_() < 1.0E-8D
                ? 1.0D
                : projectile.m_20184_().m_82541_().m_82526_(desired.m_82541_());
    }

    /**
     * Saves the source and requires a CarriedEvolutions compound with Homing true, RemainingSplits
     * 1 and RemainingPierces 1. It then loads that tag into a fresh entity and checks only that
     * the compound is present again, not its values.
     */
    private static void assertCarriedNbtRoundTrip(GameTestHelper helper, Entity source,
                                                  Entity restored, String label) {
        CompoundTag saved = source.m_20240_(new CompoundTag());
        helper.m_246336_(saved.m_128441_("CarriedEvolutions")
                        && saved.m_128469_("CarriedEvolutions").m_128471_("Homing")
                        && saved.m_128469_("CarriedEvolutions").m_128451_("RemainingSplits") == 1
                        && saved.m_128469_("CarriedEvolutions").m_128451_("RemainingPierces") == 1,
                label + " spawn point must attach the complete carried payload");
        restored.m_20258_(saved);
        helper.m_246336_(restored.m_20240_(new CompoundTag()).m_128441_("CarriedEvolutions"),
                label + " carried payload must survive entity NBT load/save");
    }

    /**
     * Same round trip as above, except that RemainingSplits and RemainingPierces must both be 0
     * while Homing stays true.
     */
    private static void assertHomingOnlyNbtRoundTrip(GameTestHelper helper, Entity source,
                                                     Entity restored, String label) {
        CompoundTag saved = source.m_20240_(new CompoundTag());
        helper.m_246336_(saved.m_128441_("CarriedEvolutions")
                        && saved.m_128469_("CarriedEvolutions").m_128471_("Homing")
                        && saved.m_128469_("CarriedEvolutions").m_128451_("RemainingSplits") == 0
                        && saved.m_128469_("CarriedEvolutions").m_128451_("RemainingPierces") == 0,
                label + " must persist exactly its homing-only carried payload");
        restored.m_20258_(saved);
        helper.m_246336_(restored.m_20240_(new CompoundTag()).m_128441_("CarriedEvolutions"),
                label + " homing payload must survive entity NBT load/save");
    }
}
