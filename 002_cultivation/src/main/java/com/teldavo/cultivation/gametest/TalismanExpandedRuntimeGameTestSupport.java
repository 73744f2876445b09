/*
 * Builds and tears down fixtures for talisman game tests: fake survival players, mobs,
 * block-anchored attachment entities, projectiles and compiled projectile plans. Every fixture
 * entity passes through mark, which stamps FIXTURE_TAG on it, so purge can later find leftovers in
 * every level of the server, along with the two scoreboard teams and any registered probes.
 * ProjectileJoinProbe listens on the Forge event bus for talisman projectiles of one owner joining
 * a level and counts them per split generation. scheduleSplitCascadeAssertions reads those counts
 * at fixed tick delays. A probe must go through registerProbe before the projectiles spawn and
 * through unregisterProbe or purge afterwards, because the event bus keeps it until then.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompileResult;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.Nullable;

final class TalismanExpandedRuntimeGameTestSupport {
   static final String TEMPLATE = "sect_cleanup_empty";
   /**
    * Written onto each fixture by mark; purge matches entities against the same literal string.
    */
   static final String FIXTURE_TAG = "teldavo_gametest:talisman_expanded_runtime_fixture";
   /**
    * This name and STATUS_TEAM are the scoreboard teams that purge deletes through removeTeam.
    */
   static final String ANTI_AIR_TEAM = "taExpandedAir";
   static final String STATUS_TEAM = "taExpandedStatus";
   static final int TIMEOUT_TICKS = 100;
   /**
    * UUIDs of attachments built by blockAttachment; cleanup removes single entries and purge
    * empties the set.
    */
   private static final Set<UUID> FIXTURE_ATTACHMENTS = ConcurrentHashMap.newKeySet();
   /**
    * Mirrors what is on the event bus: registerProbe and unregisterProbe change the bus only when
    * this set actually changes.
    */
   private static final Set<ProjectileJoinProbe> ACTIVE_PROBES = ConcurrentHashMap.newKeySet();

   private TalismanExpandedRuntimeGameTestSupport() {
   }

   /**
    * The UUID comes from stableUuid, so one identity always yields the same UUID. The name is "TR"
    * plus an unsigned int of at most 10 digits, so at most 12 characters; the cut to 16 therefore
    * never shortens it.
    */
   static RuntimePlayer realPlayer(GameTestHelper helper, String identity, BlockPos localPos) {
      ServerLevel level = helper.m_177100_();
      java.util.UUID uuid = stableUuid("real-player:" + identity);
      String rawName = "TR" + Integer.toUnsignedString(identity.hashCode());
      RuntimePlayer player = new RuntimePlayer(
         level.m_7654_(),
         level,
         new GameProfile(uuid, rawName.substring(0, Math.min(16, rawName.length())))
      );
      player.m_143403_(GameType.SURVIVAL);
      player.m_150110_().f_35934_ = false;
      player.m_150110_().f_35936_ = false;
      player.m_150110_().f_35935_ = false;
      player.m_21219_();
      // Turns the test-local position into an absolute one; the 0.5 offsets centre the entity on
      // that block column.
      BlockPos pos = helper.m_177449_(localPos);
      player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
      // Marking happens before the entity is added to the level, so it already carries the tag
      // when it joins.
      mark(helper, player);
      level.m_8834_(player);
      return player;
   }

   static <T extends Mob> T mob(GameTestHelper helper, EntityType<T> type, BlockPos localPos, String label) {
      // Passes a null UUID, so the mob keeps the UUID it was created with.
      return mob(helper, type, localPos, label, null);
   }

   static <T extends Mob> T mob(
      GameTestHelper helper,
      EntityType<T> type,
      BlockPos localPos,
      String label,
      @Nullable java.util.UUID uuid
   ) {
      ServerLevel level = helper.m_177100_();
      T mob = type.m_20615_(level);
      // The failure is first reported through the helper with a readable label; the throw below
      // ensures a null mob is never returned.
      helper.m_246336_(mob != null, label + " must be creatable");
      if (mob == null) {
         throw new IllegalStateException("Missing fixture: " + label);
      } else {
         // A caller-supplied UUID lets a test refer to this exact mob in advance, for example as a
         // projectile target.
         if (uuid != null) {
            mob.m_20084_(uuid);
         }
         mob.m_21557_(true);
         BlockPos pos = helper.m_177449_(localPos);
         mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
         mark(helper, mob);
         // The boolean returned when the mob is added to the level is checked, so a rejected spawn
         // is reported under this label.
         helper.m_246336_(level.m_7967_(mob), label + " must enter the server level");
         return mob;
      }
   }

   /**
    * Places Blocks.f_50069_'s default state at the absolute anchor, then binds the attachment to
    * that block's UP face with a root execution context. The glyphs are encoded as an ATTACH-mode
    * plan.
    */
   static TalismanAttachmentEntity blockAttachment(
      GameTestHelper helper,
      LivingEntity owner,
      List<ResourceLocation> glyphs,
      BlockPos localAnchor,
      boolean addToLevel
   ) {
      ServerLevel level = helper.m_177100_();
      BlockPos anchor = helper.m_177449_(localAnchor);
      level.m_7731_(anchor, Blocks.f_50069_.m_49966_(), 3);
      TalismanAttachmentEntity attachment = TalismanRuntimeGameTestSupport.attachment(helper);
      mark(helper, attachment);
      // Recorded before configuration, so cleanup and purge can drop the UUID even if configuring
      // or adding fails.
      FIXTURE_ATTACHMENTS.add(attachment.m_20148_());
      attachment.configureBlock(
         owner,
         encoded(TalismanUseMode.ATTACH, glyphs),
         anchor,
         Direction.UP,
         com.teldavo.cultivation.talisman.TalismanExecutionGuard.Context.root()
      );
      // When addToLevel is false, the caller gets a configured but unspawned attachment and must
      // add it itself.
      if (addToLevel) {
         helper.m_246336_(level.m_7967_(attachment), "Configured attachment must enter the server level");
      }
      return attachment;
   }

   /**
    * Glyph order is NEARBY_LIVING as trigger, then the given manifestation, then POTENCY_PLUS_ONE
    * and DURATION_X2; the attachment is always added to the level.
    */
   static TalismanAttachmentEntity statusAttachment(
      GameTestHelper helper,
      LivingEntity owner,
      ResourceLocation manifestation,
      BlockPos anchor
   ) {
      return blockAttachment(
         helper,
         owner,
         List.of(
            TalismanGlyphCatalog.NEARBY_LIVING,
            manifestation,
            TalismanGlyphCatalog.POTENCY_PLUS_ONE,
            TalismanGlyphCatalog.DURATION_X2
         ),
         anchor,
         true
      );
   }

   /**
    * Same layout as statusAttachment, but with a caller-chosen trigger and POISON as the fixed
    * manifestation.
    */
   static TalismanAttachmentEntity poisonEffectAttachment(
      GameTestHelper helper,
      LivingEntity owner,
      ResourceLocation trigger,
      BlockPos anchor
   ) {
      return blockAttachment(
         helper,
         owner,
         List.of(trigger, TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.POTENCY_PLUS_ONE, TalismanGlyphCatalog.DURATION_X2),
         anchor,
         true
      );
   }

   /**
    * Uses DAMAGE_X2 in place of the potency and duration modifiers, so this plan has three glyphs,
    * not four.
    */
   static TalismanAttachmentEntity poisonDamageAttachment(
      GameTestHelper helper,
      LivingEntity owner,
      ResourceLocation trigger,
      BlockPos anchor
   ) {
      return blockAttachment(
         helper,
         owner,
         List.of(trigger, TalismanGlyphCatalog.POISON, TalismanGlyphCatalog.DAMAGE_X2),
         anchor,
         true
      );
   }

   /**
    * Created and marked but not added to the level; the caller positions it and spawns it.
    */
   static TalismanProjectileEntity projectile(GameTestHelper helper) {
      TalismanProjectileEntity projectile = ModEntities.TALISMAN_PROJECTILE.get().m_20615_(helper.m_177100_());
      helper.m_246336_(projectile != null, "Talisman projectile must be creatable");
      if (projectile == null) {
         throw new IllegalStateException("Missing talisman projectile");
      } else {
         mark(helper, projectile);
         return projectile;
      }
   }

   /**
    * Only the first compiled operation is inspected. The check must see a Projectile operation, or
    * the cast below fails. When compilation fails, the compiler's issues appear in the check
    * message.
    */
   static CompiledTalismanOperation.Projectile compileProjectile(GameTestHelper helper, TalismanPlan plan) {
      TalismanCompileResult result = TalismanCompiler.compile(plan);
      helper.m_246336_(result.isSuccess(), "Projectile fixture plan must compile: " + result.issues());
      CompiledTalismanOperation operation = result.compiledPlan().orElseThrow().operations().get(0);
      helper.m_246336_(operation instanceof CompiledTalismanOperation.Projectile, "Projectile fixture must compile to the generic projectile primitive");
      return (CompiledTalismanOperation.Projectile)operation;
   }

   static CompoundTag encoded(TalismanUseMode mode, List<ResourceLocation> glyphs) {
      return TalismanPlanCodec.encode(TalismanPlan.current(mode, glyphs));
   }

   /**
    * Starts a trial scan at the player's current position and then clears it, so clearing runs
    * regardless of what scan state existed before. Null or already removed players are skipped.
    */
   static void clearAnyDivineSenseScan(RuntimePlayer player) {
      if (player == null || player.m_213877_()) {
         return;
      }
      DivineSenseHandler.startTrialScan(player, player.m_20182_());
      DivineSenseHandler.clearTrialScan(player);
   }

   /**
    * Null entries are ignored. Attachments also leave FIXTURE_ATTACHMENTS. RuntimePlayers are
    * discarded only while they are still in this level's player list; every other entity goes to
    * the shared runtime cleanup.
    */
   static void cleanup(ServerLevel level, Entity... entities) {
      for (Entity entity : entities) {
         if (entity != null) {
            if (entity instanceof TalismanAttachmentEntity) {
               FIXTURE_ATTACHMENTS.remove(entity.m_20148_());
            }
            if (entity instanceof RuntimePlayer player) {
               clearAnyDivineSenseScan(player);
               if (level.m_6907_().contains(player)) {
                  level.m_143261_(player, Entity.RemovalReason.DISCARDED);
               }
            } else {
               TalismanRuntimeGameTestSupport.cleanup(level, entity);
            }
         }
      }
   }

   static void purge(ServerLevel invocationLevel) {
      // Iterates a copy, because unregisterProbe removes each probe from ACTIVE_PROBES during the
      // loop.
      for (ProjectileJoinProbe probe : List.copyOf(ACTIVE_PROBES)) {
         unregisterProbe(probe);
      }
      removeAntiAirTeam(invocationLevel);
      removeStatusTeam(invocationLevel);
      // Scans every level of the server, not only the test's own level, since fixtures may have
      // changed dimension.
      for (ServerLevel level : invocationLevel.m_7654_().m_129785_()) {
         List<Entity> fixtures = new ArrayList<>();
         level.m_8583_().forEach(entity -> {
            if (entity.m_19880_().contains("teldavo_gametest:talisman_expanded_runtime_fixture")) {
               fixtures.add(entity);
            }
         });
         // Players are gathered from the player list as well, skipping any already found, so no
         // player is cleaned up twice.
         for (ServerPlayer player : List.copyOf(level.m_6907_())) {
            if (player.m_19880_().contains("teldavo_gametest:talisman_expanded_runtime_fixture") && !fixtures.contains(player)) {
               fixtures.add(player);
            }
         }
         cleanup(level, fixtures.toArray(Entity[]::new));
      }
      FIXTURE_ATTACHMENTS.clear();
   }

   static void removeAntiAirTeam(ServerLevel level) {
      removeTeam(level, "taExpandedAir");
   }

   static void removeStatusTeam(ServerLevel level) {
      removeTeam(level, "taExpandedStatus");
   }

   /**
    * A missing team is a no-op, so purge can run even when a test never created the team.
    */
   private static void removeTeam(ServerLevel level, String name) {
      PlayerTeam team = level.m_6188_().m_83489_(name);
      if (team != null) {
         level.m_6188_().m_83475_(team);
      }
   }

   static void registerProbe(ProjectileJoinProbe probe) {
      // Set.add returns false for a duplicate, so a probe is never registered on the bus twice.
      if (probe != null && ACTIVE_PROBES.add(probe)) {
         MinecraftForge.EVENT_BUS.register(probe);
      }
   }

   static void unregisterProbe(ProjectileJoinProbe probe) {
      if (probe != null && ACTIVE_PROBES.remove(probe)) {
         MinecraftForge.EVENT_BUS.unregister(probe);
      }
   }

   /**
    * Applies the shared runtime marker as well as this file's own FIXTURE_TAG, so both cleanup
    * paths recognise the entity.
    */
   private static void mark(GameTestHelper helper, Entity entity) {
      TalismanRuntimeGameTestSupport.mark(helper, entity);
      entity.m_20049_(FIXTURE_TAG);
   }

   /**
    * Name-based UUID from a fixed prefix plus the value; equal strings always give equal UUIDs.
    * For example, "real-player:a" always maps to one UUID.
    */
   static java.util.UUID stableUuid(String value) {
      return java.util.UUID.nameUUIDFromBytes(("talisman-expanded-runtime:" + value).getBytes(StandardCharsets.UTF_8));
   }

   /**
    * Cleanup runs only when the assertion throws, and the failure is then rethrown. After a
    * success, cleanup is left to a later step.
    */
   static void guarded(Runnable assertion, Runnable cleanup) {
      try {
         assertion.run();
      } catch (RuntimeException | Error failure) {
         cleanup.run();
         throw failure;
      }
   }

   /**
    * Each split generation triples the carriers: 1, 3, 9, 27 at ticks 2, 6, 10 and 14, for
    * 1+3+9+27 = 40 in total. The final step checks that total and the highest generation, then
    * calls helper.m_177412_. Its finally block runs cleanup whether or not the checks pass.
    */
   static void scheduleSplitCascadeAssertions(
      GameTestHelper helper,
      LivingEntity owner,
      ProjectileJoinProbe probe,
      Runnable cleanup
   ) {
      helper.m_177306_(2L, () -> guarded(() -> assertSplitGeneration(helper, owner, probe, 0, 1), cleanup));
      helper.m_177306_(6L, () -> guarded(() -> assertSplitGeneration(helper, owner, probe, 1, 3), cleanup));
      helper.m_177306_(10L, () -> guarded(() -> assertSplitGeneration(helper, owner, probe, 2, 9), cleanup));
      helper.m_177306_(14L, () -> {
         try {
            assertSplitGeneration(helper, owner, probe, 3, 27);
            helper.m_246336_(
               probe.totalUniqueJoins() == 40 && probe.maximumGeneration() == 3,
               "Triple split must admit exactly 40 lineage carriers through generation 3"
            );
            helper.m_177412_();
         } finally {
            cleanup.run();
         }
      });
   }

   private static void assertSplitGeneration(
      GameTestHelper helper,
      LivingEntity owner,
      ProjectileJoinProbe probe,
      int generation,
      int expected
   ) {
      // The owner is checked first, so a dead owner is reported before any count mismatch.
      helper.m_246336_(owner.m_6084_(), "Triple-split owner must remain alive through every generation");
      int actual = probe.generationJoins(generation);
      helper.m_246336_(
         actual == expected,
         "Expected " + expected + " admitted generation-" + generation + " split projectiles but found " + actual
      );
   }

   static final class ProjectileJoinProbe {
      private final java.util.UUID ownerUuid;
      private final @Nullable java.util.UUID lineageUuid;
      /**
       * Deduplicates joins by projectile UUID; totalUniqueJoins reads its size.
       */
      private final Set<java.util.UUID> joinedUuids = ConcurrentHashMap.newKeySet();
      private final List<TalismanProjectileEntity> joinedProjectiles = new ArrayList<>();
      int joins;
      /**
       * Four slots cover generations 0 to 3. Higher or negative generations only affect
       * maximumGeneration; -1 there means no join has been seen.
       */
      private final int[] generationJoins = new int[4];
      private int maximumGeneration = -1;
      /**
       * This field and velocity hold the values of the most recently accepted projectile.
       */
      @Nullable java.util.UUID targetUuid;
      Vec3 velocity = Vec3.f_82478_;

      ProjectileJoinProbe(java.util.UUID ownerUuid) {
         this(ownerUuid, null);
      }

      ProjectileJoinProbe(java.util.UUID ownerUuid, @Nullable java.util.UUID lineageUuid) {
         this.ownerUuid = ownerUuid;
         this.lineageUuid = lineageUuid;
      }

      /**
       * Accepts only talisman projectiles of the probed owner and, when a lineage was given, of
       * that lineage. A repeat UUID is ignored, so a projectile that rejoins a level is counted
       * once. Each accepted projectile inherits the owner's fixture ownership and gets the runtime
       * fixture tag, so the shared cleanup can find it.
       */
      @SubscribeEvent
      public void onEntityJoin(EntityJoinLevelEvent event) {
         if (!(event.getEntity() instanceof TalismanProjectileEntity projectile)) {
            return;
         }
         LivingEntity owner = projectile.ownerLiving();
         if (owner != null && this.ownerUuid.equals(owner.m_20148_())) {
            if (this.lineageUuid != null && !this.lineageUuid.equals(projectile.executionContext().lineageId())) {
               return;
            }
            if (!this.joinedUuids.add(projectile.m_20148_())) {
               return;
            }
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(owner, projectile);
            projectile.m_20049_("teldavo_gametest:talisman_runtime_fixture");
            this.joinedProjectiles.add(projectile);
            ++this.joins;
            int generation = projectile.splitGeneration();
            this.maximumGeneration = Math.max(this.maximumGeneration, generation);
            if (generation >= 0 && generation < this.generationJoins.length) {
               ++this.generationJoins[generation];
            }
            this.targetUuid = projectile.targetUuid();
            this.velocity = projectile.m_20184_();
         }
      }

      int generationJoins(int generation) {
         // Out-of-range generations read as 0 and do not throw.
         return generation >= 0 && generation < this.generationJoins.length ? this.generationJoins[generation] : 0;
      }

      int totalUniqueJoins() {
         return this.joinedUuids.size();
      }

      int maximumGeneration() {
         return this.maximumGeneration;
      }

      /**
       * Discards projectiles that are not yet removed and clears the UUID set, so totalUniqueJoins
       * restarts at 0. joins, the generation counts and maximumGeneration keep their values.
       */
      void discardObserved() {
         List.copyOf(this.joinedProjectiles).forEach(projectile -> {
            if (!projectile.m_213877_()) {
               projectile.m_146870_();
            }
         });
         this.joinedProjectiles.clear();
         this.joinedUuids.clear();
      }
   }

   /**
    * Replaces the connection field with a PacketSink. The three overrides return fixed answers:
    * false, false, and true for any other player.
    */
   static final class RuntimePlayer extends ServerPlayer {
      private RuntimePlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
         super(server, level, profile);
         this.f_8906_ = new PacketSink(server, this);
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

   // Connection stand-in that silently drops all outgoing traffic for the fake player.
   private static final class PacketSink extends ServerGamePacketListenerImpl {
      /**
       * Passes a fresh clientbound Connection to the superclass. The four overrides below have
       * empty bodies, so calls to them on this player do nothing.
       */
      private PacketSink(MinecraftServer server, ServerPlayer player) {
         super(server, new Connection(PacketFlow.CLIENTBOUND), player);
      }

      @Override
      public void m_9829_(Packet<?> packet) {
      }

      public void m_243119_(Packet<?> packet, @Nullable PacketSendListener listener) {
      }

      @Override
      public void m_9774_(double x, double y, double z, float yaw, float pitch) {
      }

      @Override
      public void m_9942_(Component reason) {
      }
   }
}
