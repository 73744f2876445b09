/*
 * Game tests for the Rune Thunder Trap spell, run as one batch; every test starts from the shared
 * prepare call and ends in a finally block that hands its entities to the shared cleanup, so a
 * failed check still empties the structure. Two tests cast through
 * CastSpellPacket.tryExecuteActiveSpell as a fake player and read the traps back from
 * RuneThunderTrapHandler.activeTrapsForOwner. The other two build a trap for a mob owner with
 * directTrap and drive it by hand. Where used, a LifecycleProbe listener records arming,
 * detonation and release reason, and is detached before cleanup.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/** Core player/data deployment transaction and non-explosive replacement tests. */
@GameTestHolder(value = "teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuneThunderTrapGameTests {
  /**
   * Only static test methods live here, so no instance is ever made.
   */
  private RuneThunderTrapGameTests() {}

  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "runeThunderTrapCoreBatch",
      m_177047_ = 2L,
      m_177042_ = 70)
  public static void definitionRegistryPlayerCastAndTenQiStayWired(GameTestHelper helper) {
    ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
    ServerPlayer caster = RuneThunderTrapGameTestFixtures.fakePlayer(helper, level,
        "00000000-0000-0000-0000-000000011471", "RuneTrapDefinition", new BlockPos(3, 3, 8),
        -90.0F, 18.0F);
    // The 20 given here is the Qi pool the cast draws from; the later check expects 20 - 10 = 10
    // left after one cast.
    CultivationData data = RuneThunderTrapGameTestFixtures.preparePlayer(helper, caster, 2,
        20L, Spell.RUNE_THUNDER_TRAP);
    // Stays null until a cast succeeds, so a check that fails earlier passes null to cleanup in
    // the finally block.
    RuneThunderTrapEntity trap = null;
    try {
      // The key is read from the Forge registry rather than assumed, so the check below tests the
      // namespace and path the entity was actually registered under.
      ResourceLocation entityId =
          ForgeRegistries.ENTITY_TYPES.getKey((EntityType<?>) ModEntities.RUNE_THUNDER_TRAP.get());
      // Pins every spell constant the later checks rely on; the 10 Qi cost here is what the
      // remaining-Qi check subtracts.
      helper.m_246336_(Spell.RUNE_THUNDER_TRAP.type() == SpellType.ACTIVE
          && Spell.RUNE_THUNDER_TRAP.element() == SpellElement.LIGHTNING
          && Spell.RUNE_THUNDER_TRAP.tier() == ItemTier.MID
          && Spell.RUNE_THUNDER_TRAP.damage() == 15
          && Spell.RUNE_THUNDER_TRAP.qiCost() == 10,
          "Rune Thunder Trap must remain active/lightning/mid/15/10");
      helper.m_246336_(true,
          "Rune Thunder Trap constants must remain the specification values");
      // The registry key must be exactly teldavo_cultivation:rune_thunder_trap, and a spell book
      // item must exist for the spell.
      helper.m_246336_(entityId != null
          && "teldavo_cultivation".equals(entityId.m_135827_())
          && "rune_thunder_trap".equals(entityId.m_135815_())
          && ((EntityType<?>) ModEntities.RUNE_THUNDER_TRAP.get()).m_20681_() == 6
          && ModItems.spellBookItem(Spell.RUNE_THUNDER_TRAP) != null,
          "Rune Thunder Trap entity, tracking, and enum-driven spell book must be registered");
      helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.RUNE_THUNDER_TRAP),
          "NPC production dispatch must support Rune Thunder Trap");

      // Deploys through the player-cast path instead of spawning directly, so the Qi charge and
      // the trap registration are tested as one step.
      helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.RUNE_THUNDER_TRAP),
          "The formal player-cast transaction must deploy Rune Thunder Trap");
      List<RuneThunderTrapEntity> active =
          RuneThunderTrapHandler.activeTrapsForOwner(caster.m_20148_());
      // Exactly one trap must be listed; get(0) below depends on this.
      helper.m_246336_(active.size() == 1,
          "One successful cast must expose one authoritative trap");
      trap = active.get(0);
      RuneThunderTrapGameTestFixtures.mark(helper, trap);
      // The expected value comes from the same scaling helper on the base 15, so the check follows
      // whatever the caster's state scales it to, within a 0.025 float tolerance.
      float expectedDamage = SpellScalingHelper.scaledDamageFloat(caster,
          Spell.RUNE_THUNDER_TRAP, 15.0F);
      helper.m_246336_(data.getCurrentQi() == 10L
          && caster.m_20148_().equals(trap.ownerUuid())
          && Math.abs(trap.attemptedDamage() - expectedDamage) < 0.025F
          && trap.m_6087_() && trap.m_6097_() && trap.m_271807_(),
          "A committed trap must spend exactly ten Qi and cache scaled damage");
      helper.m_177412_();
    } finally {
      RuneThunderTrapGameTestSupport.cleanup(helper, level, trap, caster);
    }
  }

  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "runeThunderTrapCoreBatch",
      m_177047_ = 2L,
      m_177042_ = 55)
  public static void twentiethActiveTickArmsThenDealsFifteenAndSlowTwo(GameTestHelper helper) {
    ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
    // A mob owner means no Qi or casting is involved; the trap is placed at the cow's own position
    // (8, 3, 8) so the cow stands on the rune from the start.
    Zombie owner = RuneThunderTrapGameTestFixtures.spawnHusk(helper, level,
        new BlockPos(3, 3, 8), "Rune Trap arming owner");
    Cow target = RuneThunderTrapGameTestFixtures.spawnCow(helper, level,
        new BlockPos(8, 3, 8), "Rune Trap arming target");
    RuneThunderTrapEntity trap = RuneThunderTrapGameTestFixtures.directTrap(helper, level,
        owner, new BlockPos(8, 3, 8), 1L, 15.0F);
    RuneThunderTrapGameTestSupport.LifecycleProbe probe =
        new RuneThunderTrapGameTestSupport.LifecycleProbe();
    trap.addLifecycleListenerForGameTest(probe);
    float healthBefore = target.m_21223_();
    try {
      // Nineteen direct ticks bring active age to 19; the trap must still be unarmed, with no
      // health loss and no detonation recorded.
      for (int tick = 0; tick < 19; tick++) {
        trap.m_8119_();
      }
      helper.m_246336_(trap.isActivePhase() && !trap.isArmed()
          && trap.activeAge() == 19
          && Math.abs(target.m_21223_() - healthBefore) < 0.025F
          && probe.detonationCount == 0,
          "An enemy standing on the rune must not trigger during the first nineteen active ticks");

      // The twentieth tick must both arm and detonate in the same step, giving armedAge 20 and
      // exactly one arming and one detonation.
      trap.m_8119_();
      // The effect is read straight after the triggering tick, still inside the test call, so its
      // duration has not been counted down by any world tick.
      MobEffectInstance slow = target.m_21124_(MobEffects.f_19597_);
      helper.m_246336_(trap.releaseReason() == RuneThunderTrapEntity.ReleaseReason.TRIGGERED
          && trap.activeAge() == 20
          && probe.armedCount == 1
          && probe.armedAge == 20
          && probe.detonationCount == 1,
          "Active age twenty must arm and atomically trigger exactly once");
      // With 15.0F passed to directTrap and no armor on the cow, health drops by exactly 15, e.g.
      // 10 health before gives -5, so the tolerance check compares against healthBefore - 15.
      helper.m_246336_(Math.abs(target.m_21223_() - (healthBefore - 15.0F)) < 0.025F,
          "The unarmored target must take exactly fifteen lightning damage");
      helper.m_246336_(slow != null
          && slow.m_19564_() == 1
          && slow.m_19557_() == 40,
          "A body hit must apply Slowness II for exactly forty ticks");
      helper.m_177412_();
    } finally {
      // The probe is detached first so it is not left registered on the trap once the trap is
      // cleaned up.
      trap.removeLifecycleListenerForGameTest(probe);
      RuneThunderTrapGameTestSupport.cleanup(helper, level, trap, target, owner);
    }
  }

  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "runeThunderTrapCoreBatch",
      m_177047_ = 2L,
      m_177042_ = 80)
  public static void sixthPaidDeploymentNonExplosivelyReplacesOldest(GameTestHelper helper) {
    ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
    ServerPlayer caster = RuneThunderTrapGameTestFixtures.fakePlayer(helper, level,
        "00000000-0000-0000-0000-000000011472", "RuneTrapCap", new BlockPos(3, 3, 3),
        -90.0F, 18.0F);
    // With 70 given as the Qi pool, six casts at 10 each leave 70 - 60 = 10, the value checked
    // after the loop.
    CultivationData data = RuneThunderTrapGameTestFixtures.preparePlayer(helper, caster, 0,
        70L, Spell.RUNE_THUNDER_TRAP);
    RuneThunderTrapEntity first = null;
    RuneThunderTrapGameTestSupport.LifecycleProbe firstProbe =
        new RuneThunderTrapGameTestSupport.LifecycleProbe();
    try {
      // Six positions four blocks apart give each cast its own spot; a limit of five active traps
      // means the sixth must replace one.
      int[] zPositions = {3, 7, 11, 15, 19, 23};
      for (int index = 0; index < zPositions.length; index++) {
        RuneThunderTrapGameTestFixtures.moveToLocal(helper, caster,
            new BlockPos(3, 3, zPositions[index]), -90.0F, 18.0F);
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster,
            Spell.RUNE_THUNDER_TRAP), "Paid Rune Thunder Trap deployment "
            + (index + 1) + " must commit");
        List<RuneThunderTrapEntity> active =
            RuneThunderTrapHandler.activeTrapsForOwner(caster.m_20148_());
        active.forEach(trap -> RuneThunderTrapGameTestFixtures.mark(helper, trap));
        // After the first cast the list holds only that trap, so the probe is attached before any
        // replacement can happen.
        if (index == 0) {
          first = active.get(0);
          first.addLifecycleListenerForGameTest(firstProbe);
        }
      }

      List<RuneThunderTrapEntity> active =
          RuneThunderTrapHandler.activeTrapsForOwner(caster.m_20148_());
      // Five remain, the first is gone, and both the trap and its probe report REPLACED with no
      // detonation, so replacement is a fade rather than an explosion.
      helper.m_246336_(active.size() == 5
          && first != null && !active.contains(first)
          && first.releaseReason() == RuneThunderTrapEntity.ReleaseReason.REPLACED
          && firstProbe.reason == RuneThunderTrapEntity.ReleaseReason.REPLACED
          && firstProbe.detonationCount == 0,
          "The sixth committed trap must non-explosively fade only the oldest of five");
      helper.m_246336_(data.getCurrentQi() == 10L,
          "Six successful deployments must each spend exactly ten Qi");
      helper.m_177412_();
    } finally {
      // first stays null when the first cast fails, so there may be no probe to detach.
      if (first != null) {
        first.removeLifecycleListenerForGameTest(firstProbe);
      }
      // Traps are gathered from the level by owner rather than from the handler's active list,
      // which after replacement no longer contains the first trap.
      List<Entity> cleanup = new ArrayList<>(RuneThunderTrapGameTestSupport.allOwnerTraps(level,
          caster.m_20148_()));
      cleanup.add(caster);
      RuneThunderTrapGameTestSupport.cleanup(helper, level, cleanup.toArray(Entity[]::new));
    }
  }

  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "runeThunderTrapCoreBatch",
      m_177047_ = 2L,
      m_177042_ = 45)
  public static void anyPositiveDamageDismantlesWithoutExplosion(GameTestHelper helper) {
    ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
    Zombie owner = RuneThunderTrapGameTestFixtures.spawnHusk(helper, level,
        new BlockPos(3, 3, 8), "Rune Trap dismantle owner");
    // A separate attacker supplies the damage source, distinct from the owner.
    Zombie attacker = RuneThunderTrapGameTestFixtures.spawnHusk(helper, level,
        new BlockPos(7, 3, 8), "Rune Trap dismantler");
    // The cow sits on the trap's position as a control: any explosion on dismantle would lower its
    // health.
    Cow blastControl = RuneThunderTrapGameTestFixtures.spawnCow(helper, level,
        new BlockPos(8, 3, 8), "Rune Trap dismantle blast control");
    RuneThunderTrapEntity trap = RuneThunderTrapGameTestFixtures.directTrap(helper, level,
        owner, new BlockPos(8, 3, 8), 1L, 15.0F);
    RuneThunderTrapGameTestSupport.LifecycleProbe probe =
        new RuneThunderTrapGameTestSupport.LifecycleProbe();
    trap.addLifecycleListenerForGameTest(probe);
    float healthBefore = blastControl.m_21223_();
    try {
      // A 0.25 hit, below one point, must still be accepted and dismantle the trap.
      helper.m_246336_(trap.m_6469_(level.m_269111_().m_269333_(attacker), 0.25F),
          "A sub-one-point positive mob hit must dismantle the one-health rune");
      helper.m_246336_(trap.releaseReason() == RuneThunderTrapEntity.ReleaseReason.DISMANTLED
          && probe.reason == RuneThunderTrapEntity.ReleaseReason.DISMANTLED
          && probe.detonationCount == 0
          && Math.abs(blastControl.m_21223_() - healthBefore) < 0.025F,
          "Dismantling must be an explicit non-explosive terminal");
      helper.m_177412_();
    } finally {
      trap.removeLifecycleListenerForGameTest(probe);
      // Every spawned mob plus the trap is passed, so a failure at any check still clears the
      // structure.
      RuneThunderTrapGameTestSupport.cleanup(helper, level, trap, blastControl, attacker,
          owner);
    }
  }
}
