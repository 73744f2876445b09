package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileError;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationCapability;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanProjectileManifestationRuntime;
import com.teldavo.cultivation.talisman.TalismanTerminalBlastRuntime;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for {@link TalismanEvolutionType#BLAST}.
 *
 * <p>The glyph is a terminal-carrier evolution: it only binds to the carriers that declare
 * {@code TERMINAL_BLAST} — {@code LIGHTNING_ARC}, {@code LIGHTNING_STRIKE}, {@code ICE_SWORD} —
 * and it budgets one extra operation per terminal branch. The terminal detour is driven directly on
 * a real ServerLevel projectile plus a bare (never spawned) target/block hit result.
 *
 * <ul>
 *   <li>A {@code 爆炸} carrier detonates where it touches a creature and damages a second creature
 *       standing beside that contact; a carrier without the glyph leaves the bystander untouched.</li>
 *   <li>A {@code 爆炸} carrier hitting a stone floor detonates there — the nearby creature loses
 *       health and is chilled — while the unblasted control carrier leaves it untouched.</li>
 *   <li>{@code 爆炸} fails as an orphan modifier behind an in-place burst, binds behind a terminal
 *       carrier, budgets its surcharge per branch, and follows its impact-power ladder.</li>
 * </ul>
 *
 * <p>The detonation is asserted observably as victim health rather than by invoking runtime
 * internals.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class TalismanBlastEvolutionGameTests {
  private static final String BATCH = "talismanBlastBatch";
  private static final String TEMPLATE = "sect_cleanup_empty";

  private TalismanBlastEvolutionGameTests() { }

  /**
   * Every base value is fixed and only the evolution map varies, so control and blasting carriers
   * differ in their glyph extras alone.
   */
  private static TalismanEvolutionBundle bundle(Map<TalismanEvolutionType, Integer> extras) {
    return new TalismanEvolutionBundle(1, 1, 0, 0, false, 0, 0, 1, 0, extras);
  }

  /**
   * The projectile is built and configured but not added to the level here, because
   * resolveTerminal is driven directly with a hand-made hit result.
   */
  private static TalismanProjectileEntity carrier(
      ServerLevel level,
      LivingEntity owner,
      TalismanManifestationType type,
      TalismanEvolutionBundle modifiers,
      Vec3 origin,
      Vec3 direction) {
    TalismanProjectileEntity projectile =
        new TalismanProjectileEntity(ModEntities.TALISMAN_PROJECTILE.get(), level);
    projectile.configureManifestation(
        owner,
        new CompoundTag(),
        1,
        type,
        modifiers,
        origin,
        direction,
        1.0,
        TalismanExecutionGuard.Context.root(),
        null,
        null);
    return projectile;
  }

  /** Lays a 3x3 stone pad at the given local layer and returns the absolute position of its centre block. */
  private static BlockPos stonePad(GameTestHelper helper, int localX, int localSurfaceY, int localZ) {
    for (int dx = -1; dx <= 1; dx++) {
      for (int dz = -1; dz <= 1; dz++) {
        helper.m_177100_().m_7731_(
            helper.m_177449_(new BlockPos(localX + dx, localSurfaceY, localZ + dz)),
            Blocks.f_50069_.m_49966_(), 3);
      }
    }
    return helper.m_177449_(new BlockPos(localX, localSurfaceY, localZ));
  }

  @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
      m_177042_ = 100, m_177047_ = 2L)
  public static void blastDetonatesOnEntityContactAndOnlyWithTheGlyph(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
        TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, "blast-entity", new BlockPos(1, 3, 1));
    Zombie target = PermafrostDomainGameTestFixtures.zombie(
        helper, level, new BlockPos(6, 3, 6), "blast target");
    Zombie bystander = PermafrostDomainGameTestFixtures.zombie(
        helper, level, new BlockPos(7, 3, 6), "blast bystander");
    try {
      // The contact is at the target's mid-height, and the origin sits 2 blocks back along -X, so
      // the +X direction below points straight at it.
      Vec3 contact = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
      Vec3 origin = contact.m_82520_(-2.0D, 0.0D, 0.0D);
      // One snapshot serves both shots. The control must leave it equal, and the blast must then
      // drop below the same baseline.
      float bystanderBefore = bystander.m_21223_();

      // The control Frost Sword carries no 爆炸: its direct contact lands but the bystander
      // is untouched.
      TalismanProjectileEntity plain = carrier(
          level, owner, TalismanManifestationType.ICE_SWORD, bundle(Map.of()), origin,
          new Vec3(1.0D, 0.0D, 0.0D));
      // The control shot runs first, so the unchanged-health check cannot be masked by damage from
      // the blasting shot. The target itself is never checked, because both shots hit it directly.
      helper.m_246336_(
          TalismanProjectileManifestationRuntime.resolveTerminal(
              plain, new EntityHitResult(target, contact)),
          "The control Frost Sword contact must resolve");
      helper.m_246336_(
          bystander.m_21223_() == bystanderBefore,
          "Without 爆炸 a single-target carrier must not touch the bystander");

      // The same sword carrying 爆炸 detonates AT the contact point and damages the bystander.
      TalismanProjectileEntity blasting = carrier(
          level,
          owner,
          TalismanManifestationType.ICE_SWORD,
          bundle(Map.of(TalismanEvolutionType.BLAST, 1)),
          origin,
          new Vec3(1.0D, 0.0D, 0.0D));
      helper.m_246336_(
          TalismanProjectileManifestationRuntime.resolveTerminal(
              blasting, new EntityHitResult(target, contact)),
          "The 爆炸 Frost Sword contact must resolve");
      // Only a strict drop is asserted; no specific damage amount is required.
      helper.m_246336_(
          bystander.m_21223_() < bystanderBefore,
          "爆炸 must detonate at the contact and damage the bystander; before="
              + bystanderBefore + " after=" + bystander.m_21223_());
      // Success is declared only after both contacts are checked. The finally block still discards
      // the zombies and the owner if an assertion throws first.
      helper.m_177412_();
    } finally {
      target.m_146870_();
      bystander.m_146870_();
      TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
    }
  }

  @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
      m_177042_ = 100, m_177047_ = 2L)
  public static void blastDetonatesOnBlockContactAndAppliesHitEffectsToVictims(
      GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
        TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, "blast-block", new BlockPos(1, 3, 8));
    // The victim's x/z of (6, 7) lies over the pad's edge row, beside the impact centre rather
    // than on it.
    BlockPos floor = stonePad(helper, 6, 1, 6);
    // The centre of the floor block raised by 0.5 is the centre of its top face, which matches the
    // Direction.UP hit below.
    Vec3 contact = Vec3.m_82512_(floor).m_82520_(0.0D, 0.5D, 0.0D);
    Zombie victim = PermafrostDomainGameTestFixtures.zombie(
        helper, level, new BlockPos(6, 3, 7), "blast block victim");
    try {
      float before = victim.m_21223_();
      // The origin is 2 blocks straight above the contact, paired with the (0, -1, 0) direction.
      Vec3 origin = contact.m_82520_(0.0D, 2.0D, 0.0D);
      // One hit result is reused for both shots, so the control and the blasting strike differ
      // only in their evolution bundle.
      BlockHitResult hit = new BlockHitResult(contact, Direction.UP, floor, false);

      // The control lightning strike carries no 爆炸: the block contact lands, the nearby
      // creature is neither hurt nor chilled.
      TalismanProjectileEntity plain = carrier(
          level, owner, TalismanManifestationType.LIGHTNING_STRIKE, bundle(Map.of()), origin,
          new Vec3(0.0D, -1.0D, 0.0D));
      helper.m_246336_(
          TalismanProjectileManifestationRuntime.resolveTerminal(plain, hit),
          "The control block contact must resolve");
      // The control must leave both health and the effect unchanged. Otherwise the later effect
      // check could not show that 寒侵 reached the victim through the blast.
      helper.m_246336_(
          victim.m_21223_() == before && !victim.m_21023_(MobEffects.f_19597_),
          "Without 爆炸 a block contact must not hurt or chill the nearby creature");

      // The same strike carrying 爆炸 + 寒侵 detonates ON the block: the victim beside the
      // impact loses health and is chilled.
      TalismanProjectileEntity blasting = carrier(
          level,
          owner,
          TalismanManifestationType.LIGHTNING_STRIKE,
          bundle(Map.of(TalismanEvolutionType.BLAST, 1, TalismanEvolutionType.CHILL, 1)),
          origin,
          new Vec3(0.0D, -1.0D, 0.0D));
      helper.m_246336_(
          TalismanProjectileManifestationRuntime.resolveTerminal(blasting, hit),
          "The 爆炸 block contact must resolve");
      helper.m_246336_(
          victim.m_21223_() < before,
          "爆炸 must detonate on the block and damage the creature beside the impact; before="
              + before + " after=" + victim.m_21223_());
      helper.m_246336_(
          victim.m_21023_(MobEffects.f_19597_),
          "寒侵 carried with 爆炸 must reach the blast victim that lost health");
      helper.m_177412_();
    } finally {
      victim.m_146870_();
      TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
    }
  }

  @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
      m_177042_ = 40, m_177047_ = 1L)
  public static void blastBindsOnlyToTerminalBlastCarriersAndIsBudgeted(GameTestHelper helper) {
    // Every manifestation type is counted, not just the five named ones, so a new type that gains
    // TERMINAL_BLAST fails this test even if the named checks still pass.
    long owners = 0;
    for (TalismanManifestationType type : TalismanManifestationType.values()) {
      if (type.supports(TalismanManifestationCapability.TERMINAL_BLAST)) {
        owners++;
      }
    }
    helper.m_246336_(
        owners == 3
            && TalismanManifestationType.LIGHTNING_ARC
                .supports(TalismanManifestationCapability.TERMINAL_BLAST)
            && TalismanManifestationType.LIGHTNING_STRIKE
                .supports(TalismanManifestationCapability.TERMINAL_BLAST)
            && TalismanManifestationType.ICE_SWORD
                .supports(TalismanManifestationCapability.TERMINAL_BLAST)
            && !TalismanManifestationType.EXPLOSION
                .supports(TalismanManifestationCapability.TERMINAL_BLAST)
            && !TalismanManifestationType.FIREBALL
                .supports(TalismanManifestationCapability.TERMINAL_BLAST),
        "TERMINAL_BLAST must be declared by Lightning Arc, Lightning Strike and Frost Sword only;"
            + " owners=" + owners);

    // Behind the in-place burst the glyph is orphaned and fails; Frost Sword accepts it.
    TalismanCompileResult behindBurst = TalismanCompiler.compile(TalismanPlan.current(
        TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.EXPLOSION, TalismanGlyphCatalog.BLAST)));
    TalismanCompileResult behindSword = TalismanCompiler.compile(TalismanPlan.current(
        TalismanUseMode.ACTIVE, List.of(TalismanGlyphCatalog.ICE_SWORD, TalismanGlyphCatalog.BLAST)));
    helper.m_246336_(
        !behindBurst.isSuccess()
            && behindBurst.errors().contains(TalismanCompileError.ORPHAN_MODIFIER)
            && behindSword.isSuccess(),
        "爆炸 behind the in-place 瞬爆 must fail as an orphan modifier and bind behind Frost Sword;"
            + " burst=" + behindBurst.issues() + " sword=" + behindSword.issues());

    // Two split glyphs turn 爆炸 into a nine-branch fan: the plan is legal and its budget
    // widens by exactly one operation per terminal branch.
    CompiledTalismanPlan withBlast = requireSuccess(helper, TalismanCompiler.compile(
        TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(
            TalismanGlyphCatalog.LIGHTNING_ARC,
            TalismanGlyphCatalog.SPLIT,
            TalismanGlyphCatalog.SPLIT,
            TalismanGlyphCatalog.BLAST))),
        "arc+split+split+blast");
    CompiledTalismanPlan withoutBlast = requireSuccess(helper, TalismanCompiler.compile(
        TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(
            TalismanGlyphCatalog.LIGHTNING_ARC,
            TalismanGlyphCatalog.SPLIT,
            TalismanGlyphCatalog.SPLIT))),
        "arc+split+split");
    // Only the projectile operation's own estimate is compared, not the whole-plan estimate
    // checked against 160 below.
    int blastCost = projectileCost(withBlast);
    int plainCost = projectileCost(withoutBlast);
    // Both plans share every glyph except 爆炸, so any cost difference is the surcharge alone. Nine
    // fan branches at one operation each give exactly plainCost + 9; a per-plan or per-glyph
    // charge would add only 1.
    helper.m_246336_(
        blastCost == plainCost + 9,
        "Nine terminal branches with 爆炸 must budget nine extra operations; blast=" + blastCost
            + " plain=" + plainCost);
    // 160 is the execution budget this chain must fit inside, since the test treats it as the
    // worst legal 爆炸 chain.
    helper.m_246336_(
        withBlast.estimatedOperationCost() <= 160,
        "The worst legal 爆炸 chain must stay inside the execution budget; cost="
            + withBlast.estimatedOperationCost());

    // The impact-power ladder: +25% per step, staying below 7.0.
    helper.m_246336_(
        TalismanTerminalBlastRuntime.blastPower(0) == 0.0F
            && Math.abs(TalismanTerminalBlastRuntime.blastPower(1) - 1.5F) < 1.0E-4F
            && Math.abs(TalismanTerminalBlastRuntime.blastPower(2) - 1.875F) < 1.0E-4F
            && Math.abs(TalismanTerminalBlastRuntime.blastPower(3) - 2.34375F) < 1.0E-4F
            && TalismanTerminalBlastRuntime.blastPower(3) < 7.0F,
        "爆炸 power ladder must be 1.5 / 1.875 / 2.34375; got "
            + TalismanTerminalBlastRuntime.blastPower(1) + " / "
            + TalismanTerminalBlastRuntime.blastPower(2) + " / "
            + TalismanTerminalBlastRuntime.blastPower(3));
    helper.m_177412_();
  }

  /**
   * The check runs before orElseThrow, so a failed compile reports its issues with the label
   * instead of a bare empty-Optional error.
   */
  private static CompiledTalismanPlan requireSuccess(
      GameTestHelper helper, TalismanCompileResult result, String label) {
    helper.m_246336_(result.isSuccess(), label + ": " + result.issues());
    return result.compiledPlan().orElseThrow();
  }

  /**
   * Returns the first Projectile operation's cost. It throws rather than returning 0 when there is
   * none, so the cost comparison can never pass against a plan with no projectile.
   */
  private static int projectileCost(CompiledTalismanPlan plan) {
    for (CompiledTalismanOperation operation : plan.operations()) {
      if (operation instanceof CompiledTalismanOperation.Projectile projectile) {
        return projectile.estimatedOperationCost();
      }
    }
    throw new IllegalStateException("Plan has no projectile operation");
  }

}
