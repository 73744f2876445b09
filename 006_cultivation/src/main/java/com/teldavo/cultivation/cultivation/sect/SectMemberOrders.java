/*
 * Stores and runs the orders that sect players give to individual wandering cultivators, all
 * inside one NBT tree. The tree holds an "Accounts" compound keyed by member UUID, and each
 * account has an optional "Order" and a "Revision" counter. act checks a player's request against
 * the sect data and writes a new order. After that, the member's own tick carries the order out in
 * stages: a handoff, the task itself, then a return, and release clears it. serverTick drops
 * orders whose issuer lost authority or whose sect went to war, and sends each online player the
 * rows of members following them.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectLaborSnapshotPacket;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class SectMemberOrders {
  private final SectSavedData data;
  /**
   * Owns the whole order state. load replaces it and save writes it back with a "Schema" value of
   * 1 added.
   */
  private CompoundTag root = new CompoundTag();
  /**
   * Players who were last sent a non-empty party list. Such a player gets one more, empty list
   * after their followers are gone, so their view can clear.
   */
  private final Set<UUID> notified = new HashSet<>();

  public SectMemberOrders(SectSavedData data) {
    this.data = data;
  }

  public void load(CompoundTag tag) {
    root = tag.m_6426_();
    // Notification state is not persisted, so it starts over with each load.
    notified.clear();
  }

  public CompoundTag save() {
    CompoundTag tag = root.m_6426_();
    tag.m_128405_("Schema", 1);
    return tag;
  }

  private CompoundTag accounts() {
    // Creates "Accounts" lazily, so callers can read accounts before any order exists.
    if (!root.m_128425_("Accounts", 10)) {
      root.m_128365_("Accounts", new CompoundTag());
    }
    return root.m_128469_("Accounts");
  }

  private CompoundTag account(UUID id) {
    return accounts().m_128469_(id.toString());
  }

  public CompoundTag order(UUID id) {
    return account(id).m_128469_("Order");
  }

  public boolean owns(UUID id) {
    // A member counts as owned while its account carries a non-empty "Order". Other sect systems
    // can then consult this before acting on the member.
    return !order(id).m_128456_();
  }

  /**
   * Decides whether a following member may attack enemy on its leader's behalf. The member must
   * hold a follow order with a Target, and the leader must be loaded in the same level. The enemy
   * must be alive, must not be the leader, and must be neither a sect-mate nor blocked by
   * diplomacy. Finally the enemy must match one of the leader's two recorded combat partners, and
   * that record must be less than 100 ticks old by the leader's tick count.
   */
  public boolean assignedTarget(WanderingCultivatorEntity npc, LivingEntity enemy) {
    CompoundTag ord = order(npc.m_20148_());
    if (!ord.m_128461_("Task").equals("follow")
        || !ord.m_128403_("Target")
        || enemy == null
        || !enemy.m_6084_()) return false;
    LivingEntity leader = loaded(npc.m_20194_(), ord.m_128342_("Target"));
    if (leader == null
        || leader.m_9236_() != npc.m_9236_()
        || leader == enemy
        || data.sameSect(npc, enemy)
        || data.diplomacy.blocked(npc, enemy)) return false;
    return (leader.m_21214_() == enemy && leader.f_19797_ - leader.m_21215_() < 100)
        || (leader.m_21188_() == enemy && leader.f_19797_ - leader.m_21213_() < 100);
  }

  public void suspend(WanderingCultivatorEntity npc) {
    // Only members under an order are pulled out of the work rest pose; everyone else is left
    // alone.
    if (owns(npc.m_20148_())) npc.endWorkRestPose();
  }

  /** Per-member counter bumped on every order change; act rejects a stale one. */
  public long revision(UUID id) {
    return account(id).m_128454_("Revision");
  }

  private void bump(UUID id) {
    CompoundTag acct = account(id);
    // Each change bumps the counter and flags the saved data, so a client holding the old value
    // gets "stale" from act.
    acct.m_128356_("Revision", acct.m_128454_("Revision") + 1);
    data.m_77762_();
  }

  public static LivingEntity loaded(MinecraftServer server, UUID id) {
    // Searches every server level, so a member is found in any dimension. Dead entities are
    // treated as not loaded.
    for (ServerLevel level : server.m_129785_()) {
      if (level.m_8791_(id) instanceof LivingEntity living && living.m_6084_()) return living;
    }
    return null;
  }

  void releaseForDissolution(UUID member, MinecraftServer server) {
    if (owns(member)) release(member, server);
  }

  private void release(UUID id, MinecraftServer server) {
    // The account and its Revision stay after the order is removed. The bump invalidates any open
    // dialog that still shows the old order.
    account(id).m_128473_("Order");
    bump(id);
    var live = loaded(server, id);
    if (live instanceof WanderingCultivatorEntity npc) {
      npc.endWorkRestPose();
      npc.m_21573_().m_26573_();
    }
  }

  public static boolean validDays(int days) {
    // 0 means an open-ended study. tick stores it as Remaining -1, which never counts down.
    return days == 0 || days == 1 || days == 10 || days == 100;
  }

  /** Walks the follow chain from target; true if it leads back to a seen member or runs too long. */
  private boolean loop(UUID member, UUID target) {
    // The commanding member is seeded as seen, so any chain that reaches it again counts as a
    // loop. Example: A follows B and B follows A, and A is ordered to follow B. B is added, B's
    // Target is A, adding A fails, and the result is true.
    HashSet<UUID> seen = new HashSet<>();
    seen.add(member);
    // Up to 257 hops. A chain that is still following after that is rejected as too long.
    for (int i = 0; i < 257; i++) {
      if (!seen.add(target)) return true;
      CompoundTag ord = order(target);
      if (!ord.m_128461_("Task").equals("follow") || !ord.m_128403_("Target")) return false;
      target = ord.m_128342_("Target");
    }
    return true;
  }

  /**
   * Returns a status word for the client: denied, stale, saved, war, unloaded, busy, target, full
   * or cooldown. The checks run in a fixed order, and the first one that fails decides the answer.
   */
  public String act(ServerPlayer player, String sect, UUID member, long revision,
      String task, UUID target, int days) {
    if (!player.m_6084_()
        || !data.isRegisteredMemberOfSect(sect, player)
        || !data.mayCommandMember(sect, player.m_20148_(), member)) return "denied";
    if (revision(member) != revision) return "stale";
    if (!Set.of("follow", "study", "home", "stay", "resume", "travel", "expel").contains(task))
      return "denied";
    // Resume just releases the member and is checked before the war test, so orders can still be
    // cancelled during a war.
    if (task.equals("resume")) {
      release(member, player.f_8924_);
      return "saved";
    }
    if (data.diplomacy.inWar(sect)) return "war";
    CompoundTag row = data.commandMember(sect, member);
    LivingEntity body = loaded(player.f_8924_, member);
    WanderingCultivatorEntity npc =
        body instanceof WanderingCultivatorEntity loadedNpc ? loadedNpc : null;
    if (npc != null
        && (npc.isNpcSoulState() || npc.isAwaitingDeathReceiptReconcile()))
      return "unloaded";
    // stay needs a live body, because Anchor and Dimension are recorded only from a loaded entity.
    if (task.equals("stay") && npc == null) return "unloaded";
    // The member is busy if it is away, journeying or performing. Pending trade, expedition,
    // welcome, diplomacy or facility work also counts, and any of these blocks a new order.
    if (row.m_128471_("Away")
        || (npc != null && (npc.isOnSectJourney() || npc.isSectPerformanceActive()))
        || data.trade.busy(member) || data.expeditionBusy(member)
        || data.welcome.busy(member) || !data.diplomacy.order(member).m_128456_()
        || data.facilities.pending(sect, member)) return "busy";
    if (task.equals("study") && !validDays(days)) return "denied";
    if (task.equals("follow")) {
      // The target must be a commanded member of this sect, and the chain must not loop back or
      // run too long.
      if (data.commandMember(sect, target).m_128456_() || loop(member, target)) return "target";
      // Counts every follow order aimed at the same target.
      long count = accounts().m_128431_().stream()
          .map(key -> accounts().m_128469_(key).m_128469_("Order"))
          .filter(candidate -> candidate.m_128461_("Task").equals("follow")
              && candidate.m_128403_("Target")
              && candidate.m_128342_("Target").equals(target))
          .count();
      // At most 16 followers per target. A member that is already following this target may
      // re-issue its order even when the cap is reached.
      if (count >= 16 && (!order(member).m_128403_("Target")
          || !order(member).m_128342_("Target").equals(target))) return "full";
    }
    long now = player.f_8924_.m_129783_().m_46467_();
    if (task.equals("travel") && account(member).m_128454_("NextTravel") > now) return "cooldown";
    // Caps the tree at 4096 accounts and 256 active orders. Each cap applies only to a member that
    // would add a new account or order.
    if (!accounts().m_128441_(member.toString()) && accounts().m_128431_().size() >= 4096)
      return "full";
    if (!owns(member) && accounts().m_128431_().stream()
        .filter(key -> !accounts().m_128469_(key).m_128469_("Order").m_128456_()).count() >= 256)
      return "full";
    CompoundTag acct = account(member);
    // Stores the account explicitly in case the lookup above handed back a detached compound.
    if (!accounts().m_128441_(member.toString())) accounts().m_128365_(member.toString(), acct);
    CompoundTag newOrder = new CompoundTag();
    newOrder.m_128359_("Sect", sect);
    newOrder.m_128362_("Issuer", player.m_20148_());
    newOrder.m_128359_("Task", task);
    // A fresh Token per order seeds the travel reward and marks its delivery, so one order cannot
    // be paid twice.
    newOrder.m_128362_("Token", UUID.randomUUID());
    newOrder.m_128362_("Target", target);
    // Ticks of study time, at 24000 per day: days 10 gives 240000. days 0 gives -1, which tick
    // never decrements.
    newOrder.m_128356_("Remaining", days == 0 ? -1 : 24000L * days);
    if (npc != null) {
      newOrder.m_128356_("Anchor", npc.m_20183_().m_121878_());
      newOrder.m_128359_("Dimension", npc.m_9236_().m_46472_().m_135782_().toString());
    }
    // Unloaded members start as "unloaded". tick then prepares them when their body next ticks,
    // because Ready is false.
    newOrder.m_128359_("State", npc == null ? "unloaded" : "handoff");
    newOrder.m_128379_("Ready", false);
    acct.m_128365_("Order", newOrder);
    bump(member);
    // A loaded member leaves training and its rest pose at once, so the handoff in tick can begin.
    if (npc != null) {
      data.training.release(npc);
      npc.endWorkRestPose();
      npc.m_21530_();
    }
    return "saved";
  }

  /**
   * Precedence for the shown state: trading, then an active combat target, then control
   * suppression, and only then the order's own State.
   */
  private String status(WanderingCultivatorEntity npc, CompoundTag ord) {
    if (npc.isTradingFreeze()) return "trading";
    if (npc.m_5448_() != null) return "combat";
    if (npc.isCombatActionSuppressedByControl()) return "controlled";
    return ord.m_128461_("State");
  }

  public void serverTick(MinecraftServer server) {
    // Iterates over a copy of the keys while release edits accounts. Keys that are not UUIDs are
    // skipped.
    for (String key : new ArrayList<>(accounts().m_128431_())) {
      UUID id;
      try {
        id = UUID.fromString(key);
      } catch (IllegalArgumentException ex) {
        continue;
      }
      CompoundTag ord = order(id);
      if (ord.m_128456_()) continue;
      // An order loses force once its issuer can no longer command the member or its sect enters
      // war. Follow orders also end when their target leaves the command roster.
      if (!ord.m_128403_("Issuer")
          || !data.mayCommandMember(ord.m_128461_("Sect"), ord.m_128342_("Issuer"), id)
          || data.diplomacy.inWar(ord.m_128461_("Sect"))) {
        release(id, server);
        continue;
      }
      if (ord.m_128461_("Task").equals("follow")
          && data.commandMember(ord.m_128461_("Sect"), ord.m_128342_("Target")).m_128456_())
        release(id, server);
    }
    // Groups follow orders by target, and only for targets that are online players. Each party
    // list is capped at 16 rows.
    HashMap<UUID, ListTag> parties = new HashMap<>();
    for (String key : accounts().m_128431_()) {
      CompoundTag ord = accounts().m_128469_(key).m_128469_("Order");
      if (!ord.m_128461_("Task").equals("follow") || !ord.m_128403_("Target")) continue;
      ServerPlayer player = server.m_6846_().m_11259_(ord.m_128342_("Target"));
      if (player == null) continue;
      ListTag rows = parties.computeIfAbsent(player.m_20148_(), k -> new ListTag());
      if (rows.size() >= 16) continue;
      UUID id = UUID.fromString(key);
      CompoundTag row = data.commandMember(ord.m_128461_("Sect"), id);
      if (row.m_128456_()) continue;
      LivingEntity entity = loaded(server, id);
      // A row defaults to "unloaded". A loaded member gets its live stats, plus "dimension" if it
      // is away from the player's level or else its status.
      row.m_128359_("State", "unloaded");
      if (entity instanceof WanderingCultivatorEntity npc) {
        live(row, npc);
        row.m_128359_("State", npc.m_9236_() != player.m_9236_() ? "dimension" : status(npc, ord));
      }
      rows.add(row);
    }
    for (ServerPlayer player : server.m_6846_().m_11314_()) {
      ListTag rows = parties.getOrDefault(player.m_20148_(), new ListTag());
      // Players with no followers are skipped unless they were notified before. Such a player
      // receives one empty snapshot, which removes them from notified.
      if (rows.isEmpty() && !notified.remove(player.m_20148_())) continue;
      CompoundTag snap = new CompoundTag();
      snap.m_128365_("Rows", rows);
      ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
          new SectLaborSnapshotPacket(new UUID(0, 0), "party", snap));
      if (!rows.isEmpty()) notified.add(player.m_20148_());
    }
    // Drops players who have gone offline, so the set does not grow.
    notified.removeIf(memberId -> server.m_6846_().m_11259_(memberId) == null);
  }

  /**
   * Runs each tick for one member and carries out its order. The sect, issuer authority and war
   * checks from serverTick repeat here, so an order that turned invalid ends as soon as the member
   * ticks.
   */
  public void tick(WanderingCultivatorEntity npc) {
    if (!(npc.m_9236_() instanceof ServerLevel level)) return;
    UUID id = npc.m_20148_();
    CompoundTag ord = order(id);
    if (ord.m_128456_()) return;
    String sect = ord.m_128461_("Sect");
    if (!npc.getSectId().equals(sect)
        || !data.mayCommandMember(sect, ord.m_128342_("Issuer"), id)
        || data.diplomacy.inWar(sect)) {
      release(id, level.m_7654_());
      return;
    }
    // Trading, control or an active combat target pauses the order without changing it.
    if (npc.isTradingFreeze() || npc.isCombatActionSuppressedByControl() || npc.m_5448_() != null)
      return;
    // One-time preparation before the task. If SectLabor.finishForReassignment reports it is still
    // finishing work, the state stays "handoff" and the check is retried next tick. Otherwise
    // current activity and navigation are stopped, facility markers are cleared, and Ready is set.
    if (!ord.m_128471_("Ready")) {
      if (SectLabor.finishForReassignment(npc)) {
        ord.m_128359_("State", "handoff");
        return;
      }
      if (!npc.m_21206_().m_41619_() && npc.m_6117_()) return;
      npc.m_8127_();
      if (npc.m_5803_()) npc.m_5796_();
      npc.m_21573_().m_26573_();
      npc.getPersistentData().m_128473_("FacilityVisit");
      npc.getPersistentData().m_128473_("FacilityStarted");
      ord.m_128379_("Ready", true);
      data.m_77762_();
    }
    String task = ord.m_128461_("Task");
    SectSavedData.SectRecord home = data.byId(sect).orElse(null);
    if (home == null) {
      release(id, level.m_7654_());
      return;
    }
    if (task.equals("expel")) {
      release(id, level.m_7654_());
      data.workforce.depart(npc);
      return;
    }
    if (task.equals("study")) {
      ord.m_128359_("State", "studying");
      npc.tickCommandedMeditation();
      long now = level.m_46467_();
      // LastStudy guards against counting twice in one game tick. Remaining 2 goes to 1, and on
      // the next tick left 1 becomes 0 and the order is released.
      if (ord.m_128454_("LastStudy") != now) {
        ord.m_128356_("LastStudy", now);
        long left = ord.m_128454_("Remaining");
        if (left > 0) {
          ord.m_128356_("Remaining", left - 1);
          if (left == 1) release(id, level.m_7654_());
        }
        data.m_77762_();
      }
      return;
    }
    if (task.equals("follow")) {
      // A leader that is missing or in another level stops the member and only updates State.
      LivingEntity leader = loaded(level.m_7654_(), ord.m_128342_("Target"));
      if (leader == null || leader.m_9236_() != level) {
        npc.m_21573_().m_26573_();
        ord.m_128359_("State", leader == null ? "target_away" : "dimension");
        return;
      }
      LivingEntity enemy = leader.m_21214_();
      // Tries the leader's first combat partner, then the second one. Combat is taken up only if
      // the enemy is within a squared distance of 576, which is 24 blocks.
      if (!assignedTarget(npc, enemy)) enemy = leader.m_21188_();
      if (assignedTarget(npc, enemy) && npc.m_20280_(enemy) < 576
          && npc.canUseCombatTarget(enemy)) {
        npc.m_6710_(enemy);
        return;
      }
      ord.m_128359_("State", "following");
      // Keeps within a squared distance of 9, which is 3 blocks, of the leader, and stops moving
      // when closer.
      if (npc.m_20280_(leader) > 9) step(npc, leader.m_20183_());
      else npc.m_21573_().m_26573_();
      npc.m_21563_().m_24960_(leader, 30, 30);
      return;
    }
    if (task.equals("stay")) {
      ord.m_128359_("State", "waiting");
      // Walks back to the saved anchor only while in the dimension where the order was issued.
      if (level.m_46472_().m_135782_().toString().equals(ord.m_128461_("Dimension")))
        step(npc, BlockPos.m_122022_(ord.m_128454_("Anchor")));
      return;
    }
    // travel and home run only in the sect's home dimension. Elsewhere the member only reports
    // "dimension".
    if (!data.isSectHomeDimension(sect, level)) {
      ord.m_128359_("State", "dimension");
      return;
    }
    if (task.equals("travel") && !ord.m_128471_("Returning")) {
      // The heading comes from the member UUID, so it is stable across ticks. Example: low 16 hash
      // bits of 314 give 3.14 radians, which points roughly along negative x. The goal lies
      // radius+32 blocks from the home center.
      double a = (id.hashCode() & 0xffff) * 0.01;
      Vec3 direction = new Vec3(Math.cos(a), 0, Math.sin(a));
      BlockPos outside = BlockPos.m_274446_(
          Vec3.m_82512_(home.center).m_82549_(direction.m_82490_(home.radius + 32)));
      // While the member is still within radius+16 horizontally of the center, it is departing.
      // Once outside, Due is set to 24000 ticks ahead, and it explores until then.
      if (!ord.m_128441_("Due")) {
        if (npc.m_20182_().m_82546_(Vec3.m_82512_(home.center)).m_82542_(1, 0, 1).m_82556_()
            < Math.pow(home.radius + 16, 2)) {
          ord.m_128359_("State", "departing");
          step(npc, outside);
          return;
        }
        ord.m_128356_("Due", level.m_7654_().m_129783_().m_46467_() + 24000);
        data.m_77762_();
      }
      ord.m_128359_("State", "exploring");
      if (level.m_7654_().m_129783_().m_46467_() < ord.m_128454_("Due")) {
        step(npc, outside);
        return;
      }
      // Returning is saved, so later ticks skip the outbound stage and fall through to the shared
      // return path.
      ord.m_128379_("Returning", true);
      data.m_77762_();
    }
    ord.m_128359_("State", "returning");
    // Heads home until within a squared distance of 25, which is 5 blocks. Then a travel order
    // must first deliver its reward, and every order here is released.
    if (npc.m_20238_(Vec3.m_82539_(home.center)) > 25) step(npc, home.center);
    else {
      if (task.equals("travel") && !deliver(npc, ord)) {
        ord.m_128359_("State", "inventory_full");
        return;
      }
      release(id, level.m_7654_());
    }
  }


  private static void step(WanderingCultivatorEntity npc, BlockPos target) {
    // Acts only when the member's tick count is a multiple of 10. It stops within a squared
    // distance of 4, and otherwise aims at most 10 blocks along the offset. A target 30 blocks
    // away gives a waypoint 10 blocks toward it, while one 6 blocks away is used directly.
    if (npc.f_19797_ % 10 != 0) return;
    ServerLevel level = (ServerLevel) npc.m_9236_();
    Vec3 offset = Vec3.m_82539_(target).m_82546_(npc.m_20182_());
    if (offset.m_82556_() < 4) {
      npc.m_21573_().m_26573_();
      return;
    }
    BlockPos next = BlockPos.m_274446_(
        npc.m_20182_().m_82549_(offset.m_82541_().m_82490_(Math.min(10, offset.m_82553_()))));
    // Navigation starts only if SectLabor.loadedHalo accepts the waypoint with a margin of 2.
    if (SectLabor.loadedHalo(level, next, 2)) {
      npc.navigateToResidentBlock(
          next.m_123341_() + 0.5, next.m_123342_(), next.m_123343_() + 0.5, 1.05);
    }
  }

  /**
   * Returns true once the travel reward for this order's token is in the member's inventory. It
   * returns false while there is no room, so tick keeps the member home and retries.
   */
  private boolean deliver(WanderingCultivatorEntity npc, CompoundTag ord) {
    CompoundTag persistent = npc.getPersistentData();
    UUID token = ord.m_128342_("Token");
    // Reward for this order's token was already handed out.
    if (persistent.m_128403_("MemberTravelReward151")
        && persistent.m_128342_("MemberTravelReward151").equals(token)) {
      return true;
    }
    if (!ord.m_128441_("Reward")) {
      // The seed comes from the token, so the item and count (1 to 4) are the same on every retry.
      // The result is stored as Reward anyway.
      Random random = new Random(token.getMostSignificantBits() ^ token.getLeastSignificantBits());
      Item[] pool = {
          ModItems.LOW_SPIRIT_STONE.get(), Items.f_42416_,
          Items.f_42534_, Items.f_42451_, Items.f_42417_,
          Items.f_42584_
      };
      ord.m_128365_("Reward", new ItemStack(pool[random.nextInt(pool.length)],
          1 + random.nextInt(4)).m_41739_(new CompoundTag()));
      this.data.m_77762_();
    }
    ItemStack reward = ItemStack.m_41712_(ord.m_128469_("Reward"));
    SimpleContainer inventory = npc.m_35311_();
    int room = 0;
    // Sums free capacity: a full max stack for each empty slot, plus the gap in each matching
    // stack. Example: a reward of 3 with only a 62/64 matching stack gives room 2 and waits.
    for (int i = 0; i < inventory.m_6643_(); i++) {
      ItemStack stack = inventory.m_8020_(i);
      if (stack.m_41619_()) room += reward.m_41741_();
      else if (ItemStack.m_150942_(stack, reward)) {
        room += Math.max(0, stack.m_41741_() - stack.m_41613_());
      }
    }
    if (room < reward.m_41613_()) return false;
    ItemStack left = inventory.m_19173_(reward.m_41777_());
    if (!left.m_41619_()) {
      // A partial insert keeps only the remainder as the pending Reward, so the next attempt adds
      // just what is left.
      ord.m_128365_("Reward", left.m_41739_(new CompoundTag()));
      this.data.m_77762_();
      return false;
    }
    persistent.m_128362_("MemberTravelReward151", token);
    // Starts the cooldown that act checks: a new travel is refused until 24000 ticks after
    // delivery.
    account(npc.m_20148_())
        .m_128356_("NextTravel", npc.m_9236_().m_46467_() + 24000L);
    inventory.m_6596_();
    SectSavedData.syncNpcInventorySnapshot(npc);
    this.data.m_77762_();
    return true;
  }

  private static void live(CompoundTag row, WanderingCultivatorEntity npc) {
    row.m_128379_("Loaded", true);
    row.m_128350_("Hp", npc.m_21223_());
    row.m_128350_("MaxHp", npc.m_21233_());
    row.m_128356_("Qi", npc.getCurrentQi());
    row.m_128356_("MaxQi", npc.getMaxQi());
    row.m_128379_("Immortal", npc.getRealm().hasImmortalForce());
  }

  /**
   * A player without dashboard access gets only Id and Member. Others also get manage rights, the
   * member row, the revision, a copy of the order, live stats when loaded, and up to 1024
   * diplomatic target rows.
   */
  public CompoundTag snapshot(ServerPlayer player, String sect, UUID id) {
    CompoundTag out = new CompoundTag();
    out.m_128359_("Id", sect);
    out.m_128362_("Member", id);
    if (!data.dashboardMember(player, sect)) return out;
    out.m_128379_("Manage", data.mayCommandMember(sect, player.m_20148_(), id));
    out.m_128365_("MemberRow", data.commandMember(sect, id));
    out.m_128356_("Revision", revision(id));
    out.m_128365_("Order", order(id).m_6426_());
    var live = loaded(player.f_8924_, id);
    if (live instanceof WanderingCultivatorEntity npc) live(out.m_128469_("MemberRow"), npc);
    ListTag rows = new ListTag();
    for (CompoundTag row : data.diplomaticRoster(sect)) {
      rows.add(row);
      if (rows.size() == 1024) break;
    }
    out.m_128365_("Targets", rows);
    return out;
  }
}
