/*
 * Handles the server-side Forge events that feed the Tianji records: login age catch-up, throttled
 * observation of cultivators and players, a rare disciple flag at natural spawn, the periodic
 * faction and reward cycle, defeat bookkeeping, and the Tianji snapshot and tray dialogue for
 * wandering cultivators. Most handlers fetch the shared TianjiSavedData from the server and pass
 * entities to TianjiObservation. Deaths and NPC soul states both go through defeat, which a
 * ten-tick stamp in the entity's persistent data keeps from counting twice.
 */
package com.teldavo.cultivation.tianji;

import net.minecraft.server.level.ServerLevel;

/** 天机阁的在线观察与死亡档案入口。 */
public final class TianjiEvents {
  private TianjiEvents() {}

  @net.minecraftforge.eventbus.api.SubscribeEvent
  public static void login(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
    // Only players who already have a record get the catch-up; observe still runs for new ones.
    TianjiSavedData data = TianjiSavedData.get(player.f_8924_);
    TianjiRecord old = data.person(player.m_20148_());
    if (old != null) {
      com.teldavo.cultivation.cultivation.CultivationCapability.get(player)
          .ifPresent(
              c -> {
                // Clamped at zero so age only moves forward: a record age of 40 against a
                // capability age of 35 advances 5, while a capability age of 42 advances 0.
                double changed =
                    Math.max(0.0, data.currentAge(old) - c.getChronologicalAge());
                c.advanceChronologicalAge(changed);
                com.teldavo.cultivation.event.CapabilityEvents.syncToClient(player);
              });
    }
    TianjiObservation.observe(player);
  }

  @net.minecraftforge.eventbus.api.SubscribeEvent
  public static void living(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent e) {
    var entity = e.getEntity();
    if (!(entity.m_9236_() instanceof ServerLevel level)) return;
    if (!(entity instanceof com.teldavo.cultivation.entity.npc.CultivatorLike) && !(entity instanceof net.minecraft.server.level.ServerPlayer))
      return;
    if (entity instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc) {
      // The candidate flag from natural is handled only once the counter is past 2, and it is
      // removed before disciple runs so the NPC is handled once.
      if (npc.getPersistentData().m_128471_("TianjiDiscipleCandidate") && npc.f_19797_ > 2) {
        npc.getPersistentData().m_128473_("TianjiDiscipleCandidate");
        if (npc.humanForm()) TianjiNpc.disciple(npc);
      }
      // TianjiSoulSeen makes the soul-state defeat run only once per NPC, not on every tick it
      // stays in that state.
      if (npc.isNpcSoulState() && !npc.getPersistentData().m_128471_("TianjiSoulSeen")) {
        defeat(npc, npc.m_21225_());
        npc.getPersistentData().m_128379_("TianjiSoulSeen", true);
      }
      // Role 2 NPCs skip the periodic observation and delivery below.
      if (npc.tianjiState().m_128451_("Role") == 2) return;
    }
    // Adding the second value spreads entities across the 200-tick window, and floorMod keeps a
    // negative or overflowed sum valid: values 195 and 5 give 200, so that entity is observed on
    // this tick.
    if (Math.floorMod(entity.f_19797_ + entity.m_19879_(), 200) != 0) return;
    TianjiRecord profile = TianjiObservation.observe(entity);
    if (profile != null) {
      // Equipment and delivery run only when observe returned a record.
      TianjiCatalog.observeEquipment(
          entity, TianjiSavedData.get(level.m_7654_()));
      TianjiNpc.tryDelivery(entity);
    }
  }

  @net.minecraftforge.eventbus.api.SubscribeEvent
  public static void natural(
      net.minecraftforge.event.entity.living.MobSpawnEvent.FinalizeSpawn e) {
    if (!(e.getEntity()
        instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc))
      return;
    // Only natural and chunk-generation spawns can be flagged, and only when m_188503_(50) returns
    // 0.
    if ((e.getSpawnType() == net.minecraft.world.entity.MobSpawnType.NATURAL
            || e.getSpawnType()
                == net.minecraft.world.entity.MobSpawnType.CHUNK_GENERATION)
        && npc.m_217043_().m_188503_(50) == 0) {
      npc.getPersistentData().m_128379_("TianjiDiscipleCandidate", true);
    }
  }

  @net.minecraftforge.eventbus.api.SubscribeEvent
  public static void tick(
      net.minecraftforge.event.TickEvent.LevelTickEvent e) {
    if (e.phase != net.minecraftforge.event.TickEvent.Phase.END
        || !(e.level instanceof ServerLevel level)) return;
    // Runs only on the END phase, only in the level that equals the server's m_129783_(), and only
    // when m_46467_() is a multiple of 1200; factions refresh before rewards cycle and fallen
    // records expire last.
    if (level != level.m_7654_().m_129783_() || level.m_46467_() % 1200L != 0L) return;
    TianjiFactions.refresh(level.m_7654_());
    TianjiRewards.tickCycle(level.m_7654_());
    TianjiSavedData data = TianjiSavedData.get(level.m_7654_());
    data.expireFallen(level.m_46467_());
  }

  @net.minecraftforge.eventbus.api.SubscribeEvent(
      priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
  public static void died(
      net.minecraftforge.event.entity.living.LivingDeathEvent e) {
    defeat(e.getEntity(), e.getSource());
  }

  /** 死亡与 NPC 进入魂体状态共用同一套档案结算。 */
  public static void defeat(
      net.minecraft.world.entity.LivingEntity victim,
      net.minecraft.world.damagesource.DamageSource source) {
    if (!(victim.m_9236_() instanceof ServerLevel level)) return;
    if (!(victim
            instanceof com.teldavo.cultivation.entity.npc.CultivatorLike)
        && !(
            victim
                instanceof net.minecraft.server.level.ServerPlayer)) return;
    // The clock comes from the server's m_129783_() level, so defeats in every dimension are
    // stamped on one timeline.
    long now = level.m_7654_().m_129783_().m_46467_();
    // A stamp of 1000 blocks a second defeat at 1005 but allows one at 1010, so a soul state
    // followed by death is counted once.
    if (victim.getPersistentData().m_128441_("TianjiDefeatAt")
        && now - victim.getPersistentData().m_128454_("TianjiDefeatAt") < 10L) return;
    victim.getPersistentData().m_128356_("TianjiDefeatAt", now);
    TianjiSavedData data = TianjiSavedData.get(level.m_7654_());
    // The victim gets a record before the winner is credited.
    if (data.person(victim.m_20148_()) == null) TianjiObservation.observe(victim);
    var winner = com.teldavo.cultivation.event.CombatAttackerResolver.resolve(
        level, source);
    if (winner != null) {
      TianjiObservation.observe(winner);
      data.defeat(winner.m_20148_(), victim.m_20148_(), now);
    }
    TianjiRecord record = data.person(victim.m_20148_());
    // Only non-player records are marked fallen; changed() follows the edit.
    if (record != null && !record.player) {
      record.fallen = now;
      data.changed();
    }
  }

  @net.minecraftforge.eventbus.api.SubscribeEvent
  public static void menu(
      net.minecraftforge.event.entity.player.PlayerContainerEvent.Open e) {
    if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)
        || !(e.getContainer()
            instanceof com.teldavo.cultivation.inventory.WanderingCultivatorMenu menu))
      return;
    var npc = menu.getCultivator();
    // Manufactured summons get no snapshot.
    if (npc == null || npc.isManufacturedSummon()) return;
    net.minecraft.nbt.CompoundTag nbt =
        new net.minecraft.nbt.CompoundTag();
    nbt.m_128405_("Entity", npc.asEntity().m_19879_());
    double age = TianjiObservation.npcAge(npc.asEntity());
    nbt.m_128356_("Age", (long) age);
    // Bone is the sect bone age for sect members and otherwise the same truncated age, so 37.9
    // years gives 37 for both.
    nbt.m_128356_(
        "Bone",
        npc instanceof
                com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity w
                && w.hasSectMembership()
            ? (long) com.teldavo.cultivation.cultivation.sect.SectSavedData
                .npcBoneAgeYears(w)
            : (long) age);
    com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
        new TianjiSnapshotPacket(2, nbt));
  }

  @net.minecraftforge.eventbus.api.SubscribeEvent
  public static void interact(
      net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract e) {
    if (!(e.getTarget()
            instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc)
        || !com.teldavo.cultivation.cultivation.sect.SectWelcome.displaysTray(npc))
      return;
    // The event is cancelled with SUCCESS whenever the tray shows, while the dialogue itself is
    // opened only for a server player.
    e.setCanceled(true);
    e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
    if (e.getEntity()
        instanceof
        net.minecraft.server.level.ServerPlayer player)
      TianjiInteractions.dialogue(player, npc);
  }
}
