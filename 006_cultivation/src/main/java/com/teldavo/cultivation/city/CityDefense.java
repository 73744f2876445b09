/*
 * Tracks hostile actors for each server level and city, and turns verified attacks, block damage
 * and member deaths into targets for city NPCs. The Forge handlers only queue hits, shield blocks
 * and block changes into static lists. The end-of-tick handler drains these lists, re-checks
 * cancellation and block state, and then calls onVerifiedAttack or onVerifiedBlockDamage, which
 * both feed alert. alert records a Threat keyed by city and actor UUID with an expiry, and wakes
 * assigned NPCs near the contact point and, once the lord is mobilized, lord defenders. target and
 * isAssigned read those threats to choose what a member NPC fights, falling back to monsters by
 * role; all city data comes through the adapter set by installAccess.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.item.armor.XuanrongArmorItem;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.beast.TaotieGuardGoal;
import com.teldavo.cultivation.worldgen.lingjie.LingjieVanillaMonsterGuard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CityDefense {
  /**
   * LOCAL_RADIUS is the horizontal reach of a local rally around the contact point, RESERVE_RADIUS
   * bounds reserve members around their station, and LORD_DAMAGE_BLOCKS is the destroyed-block
   * count at which escalate mobilizes the lord.
   */
  public static final int LOCAL_RADIUS = 56, RESERVE_RADIUS = 24, LORD_DAMAGE_BLOCKS = 64;
  /**
   * Each alert pushes a threat's expiry to the current game time plus this; threat lookups and the
   * tick purge drop it once that time is reached.
   */
  public static final long HOSTILITY_TICKS = 1_200L;
  public static final int MONSTER_SCAN_RADIUS = 24;
  public static final int MONSTER_LEASH_RADIUS = 32;
  public static final int OPERATOR_SELF_DEFENSE_RADIUS = 8, PIER_RADIUS = 48;
  /**
   * Caps on live threats, per level and per city; alert evicts the oldest entry before exceeding
   * either.
   */
  private static final int MAX_THREATS_PER_LEVEL = 128;
  private static final int MAX_THREATS_PER_CITY = 32;
  /**
   * Bound on each pending queue; handlers drop further events for that tick once a queue holds
   * this many.
   */
  private static final int MAX_PENDING = 4096;
  /**
   * Adapter supplying membership, city data and escalation actions; while null, member and city
   * return null, so most entry points do nothing.
   */
  private static CityDefenseAccess access;
  /**
   * Keyed weakly by level, so state for a level that is no longer referenced does not keep it
   * alive; stopped clears it anyway.
   */
  private static final Map<ServerLevel, State> STATES = new WeakHashMap<>();
  /**
   * Filled by the event handlers and drained in tick, so decisions use the final outcome of each
   * event.
   */
  private static final List<Hit> HITS = new ArrayList<>();
  private static final List<BlockedHit> BLOCKED_HITS = new ArrayList<>();
  private static final List<BlockChange> BLOCKS = new ArrayList<>();
  /**
   * Pool from which non-operator guards draw a random main-hand item; rangedWeapon tests for the
   * first two entries.
   */
  private static final Item[] GUARD_WEAPONS = {
      Items.f_42717_,
      Items.f_42411_,
      Items.f_42388_,
      Items.f_42383_,
      Items.f_42425_,
      Items.f_42420_
  };
  private record Key(String city, java.util.UUID actor) {}
  /**
   * contact is the last reported position, rallied is the game time of the last local rally with
   * MIN_VALUE meaning never, and lordRallied marks that lord defenders were woken once.
   */
  private static final class Threat {
    final Key key;
    BlockPos contact;
    long expires;
    long rallied = Long.MIN_VALUE;
    boolean lordRallied;
    Threat(Key key, BlockPos contact, long now) {
      this.key = key;
      this.contact = contact.m_7949_();
      this.expires = now + HOSTILITY_TICKS;
    }
  }
  /**
   * threats keeps insertion order so the first key is the oldest, for eviction; cityThreats
   * indexes the same Threat objects by city and actor, and forget keeps both maps in step. damaged
   * holds positions already counted during the tick stored in damageTick.
   */
  private static final class State {
    final LinkedHashMap<Key, Threat> threats = new LinkedHashMap<>();
    final Map<String, LinkedHashMap<java.util.UUID, Threat>> cityThreats = new HashMap<>();
    final Map<BlockPos, Long> damaged = new HashMap<>();
    long damageTick = Long.MIN_VALUE;
  }
  private record Hit(LivingDamageEvent event, LivingEntity actor) {}
  private record BlockedHit(ShieldBlockEvent event, LivingEntity actor) {}
  private record BlockChange(ServerLevel level,
      BlockPos position, BlockState before, LivingEntity actor, @Nullable BlockEvent.BreakEvent event) {}

  private CityDefense() {}

  /**
   * Returns the adapter it replaces so a caller can restore it; passing null turns city defense
   * off.
   */
  @Nullable
  public static CityDefenseAccess installAccess(@Nullable CityDefenseAccess adapter) {
    CityDefenseAccess previous = access;
    access = adapter;
    return previous;
  }

  @Nullable
  public static CityDefenseAccess.Member member(Entity entity) {
    return access == null || entity == null ? null : access.member(entity);
  }

  @Nullable
  public static CityDefenseAccess.City city(ServerLevel level, String id) {
    return access == null ? null : access.city(level, id);
  }

  public static boolean holdsCity(WanderingCultivatorEntity npc) {
    CityDefenseAccess.Member member = member(npc);
    return member != null && (member.role().guard() || member.role() == CityDefenseAccess.Role.LORD);
  }

  /**
   * Non-guard roles are left untouched. Operators get a fixed main-hand item and an empty offhand,
   * while other guards get a random GUARD_WEAPONS entry and an offhand item.
   */
  public static void configureGuard(WanderingCultivatorEntity npc, CityDefenseAccess.Role role) {
    if (!role.guard()) return;
    npc.m_8061_(EquipmentSlot.HEAD, new ItemStack(XuanrongArmorItem.HELMET.get()));
    npc.m_8061_(EquipmentSlot.CHEST, new ItemStack(XuanrongArmorItem.CHEST.get()));
    npc.m_8061_(EquipmentSlot.LEGS, new ItemStack(XuanrongArmorItem.LEGS.get()));
    npc.m_8061_(EquipmentSlot.FEET, new ItemStack(XuanrongArmorItem.BOOTS.get()));
    npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(role == CityDefenseAccess.Role.OPERATOR
        ? Items.f_42383_
        : GUARD_WEAPONS[npc.m_217043_().m_188503_(GUARD_WEAPONS.length)]));
    npc.m_8061_(EquipmentSlot.OFFHAND, role == CityDefenseAccess.Role.OPERATOR
        ? ItemStack.f_41583_
        : new ItemStack(Items.f_42740_));
    npc.m_21530_();
  }

  /**
   * False when either entity is null or not a member, because member returns null for both cases;
   * otherwise both must share the same level object and city id.
   */
  public static boolean sameCity(@Nullable Entity first, @Nullable Entity second) {
    var firstMember = member(first);
    var secondMember = member(second);
    return firstMember != null && secondMember != null && first.m_9236_() == second.m_9236_()
        && firstMember.cityId().equals(secondMember.cityId());
  }

  /**
   * Fails on null, on entities that fail the listed liveness checks, on players for which m_7500_
   * holds, and on cultivators in soul state.
   */
  private static boolean viable(@Nullable LivingEntity actor) {
    return actor != null && actor.m_6084_() && !actor.m_213877_() && !actor.m_5833_()
        && (!(actor instanceof Player player) || !player.m_7500_())
        && (!(actor instanceof WanderingCultivatorEntity cultivator) || !cultivator.isNpcSoulState());
  }

  /**
   * Expiry is applied lazily here: a threat created at tick 1000 expires at 2200, and a lookup at
   * tick 2200 removes it and returns null.
   */
  @Nullable
  private static Threat threat(ServerLevel level, String cityId, LivingEntity actor) {
    State state = STATES.get(level);
    if (state == null) return null;
    Key key = new Key(cityId, actor.m_20148_());
    Threat threat = state.threats.get(key);
    if (threat != null && threat.expires <= level.m_46467_()) { forget(state, key); return null; }
    return threat;
  }

  /**
   * Non-members are unrestricted. For members, the order matters: the target must be viable and
   * foreign, the city must exist, evacuating civilians never fight, and a lord waits for
   * mobilization before isAssigned decides.
   */
  public static boolean allowsTarget(WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
    CityDefenseAccess.Member member = member(npc);
    if (member == null) return true;
    if (!(npc.m_9236_() instanceof ServerLevel level)
        || !viable(target) || sameCity(npc, target)) return false;
    CityDefenseAccess.City city = city(level, member.cityId());
    if (city == null || evacuating(npc)) return false;
    if (member.role() == CityDefenseAccess.Role.LORD && !city.lordMobilized()) return false;
    return isAssigned(npc, target);
  }

  /**
   * Without a recorded threat only monster duty applies. With one, the role decides: lords follow
   * mobilization, civilians only answer their own m_21188_ attacker within 24 blocks, operators
   * cover 128 around their station, reserves their reserve radius, and others 56 around themselves
   * or the contact point.
   */
  public static boolean isAssigned(WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
    if (!(npc.m_9236_() instanceof ServerLevel level)
        || !viable(target) || target.m_9236_() != level || sameCity(npc, target)) return false;
    CityDefenseAccess.Member member = member(npc);
    if (member == null) return false;
    CityDefenseAccess.City city = city(level, member.cityId());
    // The area test uses the city bounds passed through m_82377_(48.0, 96.0, 48.0) and m_82390_.
    if (city == null || !(city.bounds().m_82377_(48.0, 96.0, 48.0).m_82390_(target.m_20182_())
        // A Taotie assaulting this city counts even outside the city box.
        || target instanceof TaotieEntity king && TaotieCityAssault.attacks(king, member.cityId()))) return false;
    Threat threat = threat(level, member.cityId(), target);
    if (threat == null) return monsterDuty(npc, member, target);
    if (member.role() == CityDefenseAccess.Role.LORD) return city.lordMobilized();
    if (member.role() == CityDefenseAccess.Role.CIVILIAN) {
      return !city.evacuating() && npc.m_21188_() == target && npc.m_20280_(target) < 24.0 * 24.0;
    }
    if (member.role() == CityDefenseAccess.Role.OPERATOR) return target.m_20238_(Vec3.m_82512_(member.station())) <= 128.0 * 128.0;
    if (member.reserve()) {
      // A pier reserve accepts a target within 48 of its station and other reserves within 24,
      // compared as squares, for example 576 for 24.
      double radius = pier(npc) ? PIER_RADIUS : RESERVE_RADIUS;
      return target.m_20238_(Vec3.m_82512_(member.station())) <= radius * radius;
    }
    // A target counts if either the NPC or the last contact point is within 56 blocks, so
    // defenders keep chasing an actor that has moved away from the contact.
    return npc.m_20280_(target) <= 56.0 * 56.0
        || npc.m_20238_(Vec3.m_82512_(threat.contact)) <= 56.0 * 56.0;
  }

  /**
   * Priority order: keep the current target while it is assigned and still a recorded threat; else
   * the nearest assigned actor from this city's threats; else keep an assigned current target if
   * the NPC is melee, on the pier, or m_142582_ holds; else look for a monster.
   */
  @Nullable
  public static LivingEntity target(WanderingCultivatorEntity npc) {
    if (!(npc.m_9236_() instanceof ServerLevel level)) return null;
    CityDefenseAccess.Member member = member(npc);
    if (member == null) return null;
    LivingEntity current = npc.m_5448_();
    boolean assigned = isAssigned(npc, current);
    if (assigned && threat(level, member.cityId(), current) != null) return current;
    State state = STATES.get(level);
    LinkedHashMap<java.util.UUID, Threat> local = state == null
        ? null : state.cityThreats.get(member.cityId());
    if (local != null) {
      LivingEntity nearest = null;
      double best = Double.MAX_VALUE;
      // The values are copied because isAssigned can call threat, which may forget expired entries
      // from this same map during the loop.
      for (Threat threat : java.util.List.copyOf(local.values())) {
        // Threats whose actor is not found by UUID in this level, or is not living, are skipped
        // but left for expiry to remove.
        Entity entity = level.m_8791_(threat.key.actor());
        if (!(entity instanceof LivingEntity actor) || !isAssigned(npc, actor)) continue;
        double distance = npc.m_20280_(actor);
        if (distance < best) { nearest = actor; best = distance; }
      }
      if (nearest != null) return nearest;
    }
    if (assigned && (!rangedWeapon(npc) || pier(npc) || npc.m_142582_(current))) return current;
    return nearestMonster(level, npc, member);
  }

  /** A mob of a vanilla monster type that has no owner. */
  public static boolean vanillaMonster(@Nullable Entity entity) {
    return entity instanceof Mob mob && LingjieVanillaMonsterGuard.vanillaMonster(mob.m_6095_())
        && (!(mob instanceof OwnableEntity owned) || owned.m_21805_() == null);
  }

  /** Whether the target is a monster this NPC guards against without a recorded threat. */
  public static boolean isMonsterDuty(WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
    if (!vanillaMonster(target) || !(npc.m_9236_() instanceof ServerLevel level)) return false;
    CityDefenseAccess.Member member = member(npc);
    return member != null && threat(level, member.cityId(), target) == null && isAssigned(npc, target);
  }

  /**
   * Checks the main hand against the two ranged items that head GUARD_WEAPONS.
   */
  private static boolean rangedWeapon(WanderingCultivatorEntity npc) {
    return npc.m_21205_().m_150930_(Items.f_42411_)
        || npc.m_21205_().m_150930_(Items.f_42717_);
  }

  /**
   * Pier NPCs are identified by a persistent slot tag whose value starts with "pier_"; an absent
   * tag never matches.
   */
  private static boolean pier(WanderingCultivatorEntity npc) {
    return npc.getPersistentData().m_128461_("City355Slot")
        .startsWith("pier_");
  }

  /**
   * True if the entity is within radius of the station or of any patrol point; an empty patrol
   * leaves only the station.
   */
  private static boolean withinPost(Entity entity, CityDefenseAccess.Member member, double radius) {
    double limit = radius * radius;
    if (entity.m_20238_(Vec3.m_82512_(member.station())) <= limit) return true;
    for (BlockPos point : member.patrol())
      if (entity.m_20238_(Vec3.m_82512_(point)) <= limit) return true;
    return false;
  }

  /**
   * Creepers are only taken on by ranged holders. Pier sentries and patrols cover 48 around their
   * station. Other sentries and patrols must themselves be within 32 of their post, and then
   * reserves take targets within 24 of the station and others targets within 32 of the post.
   * Operators fight only within 8 of themselves and only while m_20159_ is false.
   */
  private static boolean monsterDuty(WanderingCultivatorEntity npc,
      CityDefenseAccess.Member member, LivingEntity target) {
    if (!vanillaMonster(target)) return false;
    if (target instanceof Creeper && !rangedWeapon(npc)) return false;
    return switch (member.role()) {
      case SENTRY, PATROL -> pier(npc) ? target.m_20238_(Vec3.m_82512_(member.station())) <= 48.0 * 48.0
          : withinPost(npc, member, 32.0) && (member.reserve()
          ? target.m_20238_(Vec3.m_82512_(member.station())) <= 24.0 * 24.0
          : withinPost(target, member, 32.0));
      case OPERATOR -> !npc.m_20159_()
          && withinPost(npc, member, 32.0) && npc.m_20280_(target) <= 8.0 * 8.0;
      default -> false;
    };
  }

  /**
   * The search area depends on role: operators scan 8 around themselves, pier guards 48 around
   * their station, patrols 24 around themselves, and sentries 24 around their station. Other
   * roles, and non-pier guards away from their post, get null.
   */
  @Nullable
  private static LivingEntity nearestMonster(ServerLevel level,
      WanderingCultivatorEntity npc, CityDefenseAccess.Member member) {
    CityDefenseAccess.Role role = member.role();
    boolean pier = pier(npc);
    double radius;
    Vec3 center;
    if (role == CityDefenseAccess.Role.OPERATOR) {
      if (npc.m_20159_()) return null;
      radius = OPERATOR_SELF_DEFENSE_RADIUS;
      center = npc.m_20182_();
    } else if (role != CityDefenseAccess.Role.PATROL && role != CityDefenseAccess.Role.SENTRY) {
      return null;
    } else {
      if (pier) {
        radius = PIER_RADIUS;
        center = Vec3.m_82512_(member.station());
      } else {
        if (!withinPost(npc, member, 32.0)) return null;
        radius = MONSTER_SCAN_RADIUS;
        center = role == CityDefenseAccess.Role.PATROL
            ? npc.m_20182_() : Vec3.m_82512_(member.station());
      }
    }
    double limit = radius * radius;
    var candidates = level.m_6443_(Mob.class,
        new AABB(center, center).m_82400_(radius),
        candidate -> vanillaMonster(candidate) && viable(candidate)
            && candidate.m_20238_(center) <= limit);
    if (candidates.isEmpty()) return null;
    // Candidates are checked nearest first, so the first one that passes is the closest usable
    // target.
    candidates.sort(Comparator.comparingDouble(npc::m_20280_));
    // At most two shot solves per call.
    int solves = 0;
    for (Mob mob : candidates) {
      if (!isAssigned(npc, mob)) continue;
      if (npc.m_142582_(mob)) return mob;
      // Pier guards also take targets they can only reach with a solved shot.
      if (pier && solves++ < 2
          && TaotieGuardGoal
          .shotVelocity(level, npc.m_146892_(), mob, npc) != null) return mob;
    }
    return null;
  }

  /**
   * True only for MORTAL-realm civilians whose city exists and is evacuating.
   */
  public static boolean evacuating(WanderingCultivatorEntity npc) {
    if (!(npc.m_9236_() instanceof ServerLevel level) || npc.getRealm() != Realm.MORTAL) return false;
    CityDefenseAccess.Member member = member(npc);
    if (member == null || member.role() != CityDefenseAccess.Role.CIVILIAN) return false;
    CityDefenseAccess.City city = city(level, member.cityId());
    return city != null && city.evacuating();
  }

  /**
   * A lord that is hit before mobilization mobilizes its city. access is non-null here, because
   * member only returns a value through it. The alert is placed at the victim's position.
   */
  public static void onVerifiedAttack(LivingEntity victim, LivingEntity actor) {
    if (!(victim.m_9236_() instanceof ServerLevel level)) return;
    CityDefenseAccess.Member member = member(victim);
    if (member == null || !viable(actor) || actor.m_9236_() != level || sameCity(victim, actor)) return;
    CityDefenseAccess.City city = city(level, member.cityId());
    if (city == null) return;
    if (member.role() == CityDefenseAccess.Role.LORD && !city.lordMobilized()) {
      access.mobilizeLord(level, member.cityId());
    }
    alert(level, member.cityId(), victim.m_20183_(), actor);
  }

  public static void onApproachingTaotie(TaotieEntity king, String cityId) {
    if (king.m_9236_() instanceof ServerLevel level && TaotieCityAssault.attacks(king, cityId)) {
      alert(level, cityId, king.m_20183_(), king);
    }
  }

  /**
   * Attacks by the city's own members never become threats.
   */
  private static void alert(ServerLevel level, String cityId, BlockPos contact, LivingEntity actor) {
    if (!viable(actor) || actor.m_9236_() != level || city(level, cityId) == null) return;
    CityDefenseAccess.Member actorMember = member(actor);
    if (actorMember != null && actorMember.cityId().equals(cityId)) {
      return;
    }
    State state = STATES.computeIfAbsent(level, ignored -> new State());
    Key key = new Key(cityId, actor.m_20148_());
    Threat threat = state.threats.get(key);
    if (threat == null) {
      // The level cap is checked first, and its eviction may already lower the city count, so at
      // most two old threats are removed for one new one.
      if (state.threats.size() >= MAX_THREATS_PER_LEVEL) {
        forget(state, state.threats.keySet().iterator().next());
      }
      LinkedHashMap<java.util.UUID, Threat> local = state.cityThreats.get(cityId);
      if (local != null && local.size() >= MAX_THREATS_PER_CITY) {
        forget(state, local.values().iterator().next().key);
      }
      threat = new Threat(key, contact, level.m_46467_());
      state.threats.put(key, threat);
      state.cityThreats.computeIfAbsent(cityId, ignored -> new LinkedHashMap<>())
          .put(key.actor(), threat);
    }
    // Contact and expiry are refreshed on every alert, even for an existing threat, so steady
    // aggression keeps a threat alive.
    threat.contact = contact.m_7949_();
    threat.expires = level.m_46467_() + HOSTILITY_TICKS;
    CityDefenseAccess.City city = city(level, cityId);
    // Local rallies are throttled to one every 10 ticks per threat: alerts at ticks 100, 105 and
    // 112 rally at 100 and 112, and the one at 105 returns early unless this is the first alert
    // since the lord mobilized.
    boolean rallyLocal = threat.rallied == Long.MIN_VALUE
        || level.m_46467_() - threat.rallied >= 10L;
    boolean firstLordRally = city != null && city.lordMobilized() && !threat.lordRallied;
    if (!rallyLocal && !firstLordRally) return;
    if (rallyLocal) {
      threat.rallied = level.m_46467_();
      for (WanderingCultivatorEntity npc : level.m_45976_(WanderingCultivatorEntity.class,
          new AABB(contact).m_82377_(LOCAL_RADIUS, 48.0, LOCAL_RADIUS))) {
        if (isAssigned(npc, actor)) wake(npc, actor);
      }
    }
    if (city != null && city.lordMobilized()) {
      threat.lordRallied = true;
      int checked = 0;
      for (java.util.UUID id : access.defenders(level, cityId)) {
        // The defender list is read for at most 512 ids, and the return ends the whole alert.
        if (++checked > 512) return;
        if (level.m_8791_(id) instanceof WanderingCultivatorEntity npc) {
          CityDefenseAccess.Member row = member(npc);
          if (row != null && row.role() == CityDefenseAccess.Role.LORD && isAssigned(npc, actor)) {
            wake(npc, actor);
          }
        }
      }
    }
  }

  /**
   * Empty per-city maps are dropped so cityThreats only holds cities with live threats.
   */
  private static void forget(State state, Key key) {
    state.threats.remove(key);
    LinkedHashMap<java.util.UUID, Threat> local = state.cityThreats.get(key.city());
    if (local != null) { local.remove(key.actor()); if (local.isEmpty()) state.cityThreats.remove(key.city()); }
  }

  /**
   * NPCs that are not viable or whose combat is suppressed by control are left alone; otherwise
   * any ambient interaction is cancelled before the actor is set as target with m_6710_.
   */
  private static void wake(WanderingCultivatorEntity npc, LivingEntity actor) {
    if (!viable(npc) || npc.isCombatActionSuppressedByControl()) return;
    npc.cancelSectAmbientInteraction();
    if (npc.m_5803_()) npc.m_5796_();
    npc.m_6710_(actor);
  }

  /**
   * The cause is first resolved to an attacker, and damage by the city's own members is ignored.
   * damaged is reset whenever game time moves on, so each position counts once per tick and level,
   * however many reports arrive for it.
   */
  public static void onVerifiedBlockDamage(ServerLevel level, BlockPos position,
      @Nullable Entity cause, int blocks) {
    if (access == null || cause == null || blocks <= 0) return;
    LivingEntity actor = CombatAttackerResolver.resolve(level, cause);
    if (!viable(actor)) return;
    CityDefenseAccess.City city = access.cityAt(level, position);
    if (city == null) return;
    CityDefenseAccess.Member actorMember = member(actor);
    if (actorMember != null && actorMember.cityId().equals(city.id())) {
      return;
    }
    State state = STATES.computeIfAbsent(level, ignored -> new State());
    if (state.damageTick != level.m_46467_()) { state.damaged.clear(); state.damageTick = level.m_46467_(); }
    if (state.damaged.putIfAbsent(position.m_7949_(), level.m_46467_()) != null) return;
    access.recordBlockDamage(level, city.id(), blocks);
    escalate(level, city.id());
    alert(level, city.id(), position, actor);
  }

  /**
   * Deaths needed for the lord are 10% of initial residents rounded up, with a minimum of 3: 45
   * residents give ceil(4.5) = 5, and 20 give 3. Evacuation starts when over half are dead, for
   * example 23 of 45, since 46 > 45; the long product cannot overflow.
   */
  private static void escalate(ServerLevel level, String id) {
    CityDefenseAccess.City city = city(level, id);
    if (city == null) return;
    int deathsToMobilize = Math.max(3, (int) Math.ceil(city.initialResidents() * 0.10));
    if (!city.lordMobilized() && (city.destroyedBlocks() >= LORD_DAMAGE_BLOCKS
        || city.deadMembers() >= deathsToMobilize)) {
      access.mobilizeLord(level, id);
    }
    if (!city.evacuating() && city.initialResidents() > 0
        && city.deadResidents() * 2L > city.initialResidents()) {
      access.evacuate(level, id);
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
  public static void damaged(LivingDamageEvent event) {
    if (!(event.getEntity().m_9236_() instanceof ServerLevel level)
        || member(event.getEntity()) == null || event.isCanceled()
        || event.getAmount() <= 0f || HITS.size() >= MAX_PENDING) return;
    LivingEntity actor = CombatAttackerResolver.resolve(level, event.getSource());
    if (actor != null && actor != event.getEntity()) HITS.add(new Hit(event, actor));
  }

  @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
  public static void blocked(ShieldBlockEvent event) {
    if (!(event.getEntity().m_9236_() instanceof ServerLevel level)
        || member(event.getEntity()) == null || event.isCanceled()
        || event.getBlockedDamage() <= 0f || BLOCKED_HITS.size() >= MAX_PENDING) return;
    LivingEntity actor = CombatAttackerResolver.resolve(level, event.getDamageSource());
    if (actor != null && actor != event.getEntity()) BLOCKED_HITS.add(new BlockedHit(event, actor));
  }

  @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
  public static void death(LivingDeathEvent event) {
    if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
    CityDefenseAccess.Member member = member(event.getEntity());
    if (member == null) return;
    LivingEntity actor = CombatAttackerResolver.resolve(level, event.getSource());
    BlockPos location = event.getEntity().m_20183_();
    java.util.UUID victim = event.getEntity().m_20148_();
    CommittedDeathLedger.deferReward(event, event.getEntity(), () -> {
      if (access == null || !access.recordDeath(level, member.cityId(), victim)) return;
      escalate(level, member.cityId());
      if (actor != null) alert(level, member.cityId(), location, actor);
    });
  }

  @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
  public static void broken(BlockEvent.BreakEvent event) {
    if (access == null || event.isCanceled()
        || !(event.getLevel() instanceof ServerLevel level)
        || BLOCKS.size() >= MAX_PENDING
        || access.cityAt(level, event.getPos()) == null) return;
    BLOCKS.add(new BlockChange(level, event.getPos().m_7949_(), event.getState(),
        event.getPlayer(), event));
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void explosion(ExplosionEvent.Detonate event) {
    if (access == null || !(event.getLevel() instanceof ServerLevel level)
        || event.getExplosion().m_252906_() == null) return;
    LivingEntity actor = event.getExplosion().m_252906_();
    for (BlockPos pos : event.getAffectedBlocks()) {
      if (BLOCKS.size() >= MAX_PENDING) break;
      if (!ChunkResidency.isResident(level, pos) || access.cityAt(level, pos) == null) continue;
      BlockState before = level.m_8055_(pos);
      if (!before.m_60795_()) BLOCKS.add(new BlockChange(
          level, pos.m_7949_(), before, actor, null));
    }
  }

  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void tick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    var hits = java.util.List.copyOf(HITS);
    HITS.clear();
    for (Hit hit : hits) if (!hit.event.isCanceled() && hit.event.getAmount() > 0f) {
      onVerifiedAttack(hit.event.getEntity(), hit.actor);
    }
    var blocked = java.util.List.copyOf(BLOCKED_HITS);
    BLOCKED_HITS.clear();
    for (BlockedHit hit : blocked) if (!hit.event.isCanceled() && hit.event.getBlockedDamage() > 0f) {
      onVerifiedAttack(hit.event.getEntity(), hit.actor);
    }
    var changes = java.util.List.copyOf(BLOCKS);
    BLOCKS.clear();
    for (BlockChange change : changes) {
      // A change counts only if its event was not canceled, its chunk is resident, and the block
      // state now differs from the stored one; each counts as one block.
      if (change.event != null && change.event.isCanceled()
          || !ChunkResidency.isResident(change.level, change.position)
          || change.before.equals(change.level.m_8055_(change.position))) continue;
      onVerifiedBlockDamage(change.level, change.position, change.actor, 1);
    }
    // Purges expired threats in all levels, iterating a copy because forget changes the map.
    for (var entry : STATES.entrySet()) for (Threat threat : java.util.List.copyOf(entry.getValue().threats.values())) {
      if (threat.expires <= entry.getKey().m_46467_()) forget(entry.getValue(), threat.key);
    }
  }

  @SubscribeEvent
  public static void friendlyArrow(ProjectileImpactEvent event) {
    if (event.getProjectile() instanceof AbstractArrow arrow
        && event.getRayTraceResult() instanceof EntityHitResult hit
        && sameCity(arrow.m_19749_(), hit.m_82443_())) event.setCanceled(true);
  }

  @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
    // Clears all per-level state and pending queues so nothing carries over to a later server in
    // the same process.
    STATES.clear(); HITS.clear(); BLOCKED_HITS.clear(); BLOCKS.clear();
  }
}
