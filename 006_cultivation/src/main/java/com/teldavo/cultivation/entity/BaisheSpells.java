/*
 * Runs server-side casting for eleven Baishe spells, one cast per living entity, and mirrors each
 * cast's state to clients. begin validates a request, builds a Cast that fixes aim, damage and a
 * per-spell runtime, and stores it in ACTIVE. The living tick handler then ages the cast, moves it
 * through phase 0 (before release), 1 (released) and 2 (impact or lance stop), and calls cancel at
 * the end, which sends a final phase 3 state. State goes out as BaisheSpellStatePacket on changes,
 * every other tick, and to players who start tracking the owner. Frost ward casts also shrink
 * incoming damage through the hurt event, while busy and pose answer from ACTIVE on the server and
 * from client playback otherwise.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.client.BaisheSpellVisuals;
import com.teldavo.cultivation.cultivation.beast.BaisheAnimations;
import com.teldavo.cultivation.cultivation.beast.BaisheArts;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.beast.BaisheSpellSockets;
import com.teldavo.cultivation.cultivation.beast.BaisheSpellState;
import com.teldavo.cultivation.cultivation.beast.BaisheTidalCombat;
import com.teldavo.cultivation.cultivation.beast.BeastDivineAccess;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.hantian.HantianGrip;
import com.teldavo.cultivation.network.BaisheSpellStatePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.qinglong.QinglongActions;
import com.teldavo.cultivation.qinglong.QinglongPose;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Registered on the Forge event bus by this annotation, so the static SubscribeEvent methods below
 * receive tick, hurt, tracking, leave and server-stop events with no manual registration.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BaisheSpells {
   /**
    * Server casts keyed by owner UUID; busy blocks a second begin for the same owner, so each
    * entity holds at most one entry. Entries leave only through cancel or the server-stop clear.
    */
   private static final Map<UUID, Cast>
      ACTIVE =
         new HashMap<>();
   /**
    * Counter bumped by every Cast as it is built; the value travels in poses and packets as that
    * cast's id and seeds the homing runtime.
    */
   private static long sequence;
   /**
    * Cap on simultaneous casts across all entities; canCast refuses once ACTIVE holds this many.
    */
   private static final int MAX_CASTS = 256;

   private BaisheSpells() {}

   /**
    * Null counts as not busy. On the client the answer comes from BaisheSpellVisuals playback, on
    * the server from ACTIVE membership.
    */
   public static boolean busy(LivingEntity actor) {
      return actor != null && (actor.m_9236_().f_46443_ ? Client.busy(actor) : ACTIVE.containsKey(actor.m_20148_()));
   }

   /**
    * Returns null when nothing is playing. Server poses report the whole-tick cast age, client
    * poses the playback ticks interpolated for the given partial tick.
    */
   public static Pose pose(LivingEntity actor, float partial) {
      if (actor.m_9236_().f_46443_) {
         return Client.pose(actor, partial);
      } else {
         Cast cast = ACTIVE.get(actor.m_20148_());
         return cast == null ? null : new Pose(cast.art.clip(), cast.age, cast.sequence);
      }
   }

   /**
    * Only these eleven spells have a Cast path here, so canCast and begin reject every other
    * spell.
    */
   public static boolean supported(Spell spell) {
      return spell == Spell.BAISHE_AQUA_BURST
            || spell == Spell.BAISHE_VORTEX_ORB
            || spell == Spell.BAISHE_TIDAL_SURGE
            || spell == Spell.BAISHE_ICE_LANCE
            || spell == Spell.BAISHE_FROST_PRISON
            || spell == Spell.BAISHE_FROST_TIDE
            || spell == Spell.BAISHE_WATERSPOUT
            || spell == Spell.BAISHE_FROST_WARD
            || spell == Spell.BAISHE_HOMING_RAIN
            || spell == Spell.BAISHE_FROSTFALL
            || spell == Spell.BAISHE_TEMPEST;
   }

   /**
    * True while any of five restraint systems holds the entity; used both to refuse new casts and
    * to cancel running ones each tick.
    */
   private static boolean controlled(LivingEntity entity) {
      return SpiritLockHandler.isEntityLocked(entity)
            || SoulHookHandler.isActionLocked(entity)
            || IceShellRestraintHandler.isRestrained(entity)
            || BaisheCombat.isRestrained(entity)
            || HantianGrip.isRestrained(entity);
   }

   /**
    * The spell must be supported and learned, and the owner must be on a server level, alive, not
    * a spectator, not removed, not already casting or in a beast combat action, not restrained or
    * time-stopped, with the global cap not reached.
    */
   public static boolean canCast(LivingEntity owner, Spell spell) {
      return !supported(spell)
            ? false
            : BeastDivineAccess.learned(owner, spell)
                  && owner.m_9236_() instanceof ServerLevel
                  && owner.m_6084_()
                  && !owner.m_5833_()
                  && !owner.m_213877_()
                  && !busy(owner)
                  && !BeastPlayerCombatHandler.isActionBusy(owner)
                  && !controlled(owner)
                  && !TimeStasisHandler.isEntityStopped(owner)
                  && MAX_CASTS > ACTIVE.size();
   }

   /**
    * Returns true only when a cast was stored and announced. The Cast is built before the
    * placement checks so its aim and runtime can be tested; on rejection it is dropped and ACTIVE,
    * rotation and animation stay untouched.
    */
   public static boolean begin(LivingEntity owner, Spell spell) {
      if (!canCast(owner, spell)) {
         return false;
      } else {
         Cast cast = new Cast(owner, spell);
         // A waterspout with no ground centre, or a homing rain whose runtime reports nothing
         // available, fails before any placement work.
         if (cast.spout != null && cast.spout.center == null || cast.homing != null && !cast.homing.available()) {
            return false;
         } else {
            // Socket position at the clip's release tick, the point the spell leaves the body,
            // used by the placement checks below.
            Vec3 releaseSource = BaisheSpellSockets.origin(owner, cast.art.clip(), cast.art.releaseTick(), cast.yaw);
            // For the two projectile spells this is where the projectile will appear; for runtime
            // spells it is only the owner or spout position and goes unused.
            Vec3 release = spawn(cast, releaseSource);
            if (cast.lance != null) {
               // Ice lance uses its own room check instead of the projectile checks.
               if (!cast.lance.room(owner)) {
                  return false;
               }
            } else if (cast.wave == null
               && cast.prison == null
               && cast.frostTide == null
               && cast.spout == null
               && cast.ward == null
               && cast.homing == null
               && cast.frostfall == null
               && cast.tempest == null) {
               // Projectile spells need a clear, loaded and empty spot to spawn in
               if (!BaisheSpellCollision.clear(owner, releaseSource, release)) {
                  return false;
               }

               // Example: an aqua burst released at (10, 65, 10) tests a box from 9.6 to 10.4 on
               // each axis; a vortex orb uses 2.25, giving a 4.5-block cube.
               AABB box = new AABB(release, release).m_82400_(radius(cast));
               // BaisheSpellCollision.resident must accept the box and the level's collision check
               // for the owner in that box must pass, otherwise the cast is refused.
               if (!BaisheSpellCollision.resident((ServerLevel)owner.m_9236_(), box) || !owner.m_9236_().m_45756_(owner, box)) {
                  return false;
               }
            }

            // Stored before the animation and packet, so busy reports true for this owner from
            // here on.
            ACTIVE.put(owner.m_20148_(), cast);
            // Body rotation and entity yaw snap to the cast's aim; the tick handler keeps
            // re-applying the body rotation while the cast runs.
            owner.f_20883_ = cast.bodyYaw;
            owner.m_146922_(cast.bodyYaw);
            track(owner, BaisheAnimations.spell(spell));
            // Tempest also starts the Qinglong roar action when the owner is in Qinglong beast
            // pose.
            if (spell == Spell.BAISHE_TEMPEST && QinglongPose.beast(owner)) {
               QinglongActions.start(owner, "roar", 28);
            }

            send(cast);
            return true;
         }
      }
   }

   /**
    * Collision radius: 0.4 for aqua burst, 2.25 otherwise; only the two projectile paths call
    * this, so the other value is the vortex orb's.
    */
   private static double radius(Cast cast) {
      return cast.art.spell() == Spell.BAISHE_AQUA_BURST ? 0.4 : 2.25;
   }

   /**
    * Chooses the launch point: waterspout uses its ground centre or falls back to the owner
    * position, runtime spells start at the owner position, and aqua burst and vortex orb start
    * from the socket.
    */
   private static Vec3 spawn(Cast cast, Vec3 socket) {
      if (cast.spout != null) {
         return cast.spout.center == null ? cast.owner.m_20182_() : cast.spout.center;
      } else if (cast.wave == null
         && cast.lance == null
         && cast.prison == null
         && cast.frostTide == null
         && cast.ward == null
         && cast.homing == null
         && cast.frostfall == null
         && cast.tempest == null) {
         if (cast.art.spell() == Spell.BAISHE_VORTEX_ORB) {
            // The vortex orb goes 3.375 blocks forward along the flattened aim; a nearly vertical
            // aim flattens to almost nothing, so the yaw supplies the heading instead, e.g. yaw 0
            // gives (0, 0, 1).
            Vec3 flat = new Vec3(cast.direction.f_82479_, 0.0, cast.direction.f_82481_).m_82541_();
            if (flat.m_82556_() < 0.01) {
               flat = new Vec3(
                  -Math.sin(Math.toRadians(cast.yaw)), 0.0, Math.cos(Math.toRadians(cast.yaw))
               );
            }

            Vec3 pos = socket.m_82549_(flat.m_82490_(3.375));
            // Height is the higher of feet plus 2.75 and socket plus 0.625; feet at 64 and socket
            // at 65.5 give max(66.75, 66.125) = 66.75.
            return new Vec3(pos.f_82479_, Math.max(cast.owner.m_20186_() + 2.75, pos.f_82480_ + 0.625), pos.f_82481_);
         } else {
            // Aqua burst starts just ahead of the socket: 0.09375 blocks in human form, 1.25
            // blocks otherwise.
            return socket.m_82549_(cast.direction.m_82490_(cast.human ? 0.09375 : 1.25));
         }
      } else {
         return cast.owner.m_20182_();
      }
   }

   /**
    * Id 0, passed by cancel, clears the animation. Baishe entities take the id directly; other
    * entities get it only when a Baishe form applies, through the beast form sync handler.
    */
   private static void track(LivingEntity owner, int id) {
      if (owner instanceof BaisheEntity snake) {
         snake.setTrack(id);
      } else if (BaisheForms.applies(owner)) {
         BeastFormSyncHandler.startAnimation(owner, id);
      }
   }

   /**
    * Sends the current snapshot to every player tracking the owner, plus the owner when it is a
    * player.
    */
   private static void send(Cast cast) {
      ModNetwork.TAOTIE_CHANNEL
         .send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> cast.owner), new BaisheSpellStatePacket(cast.state()));
   }

   /**
    * Does nothing when the owner has no cast, so leave and the tick checks can call it freely.
    * Removal comes first, so busy is already false when the final packet goes out.
    */
   public static void cancel(LivingEntity owner) {
      Cast cast = ACTIVE.remove(owner.m_20148_());
      if (cast != null) {
         // Phase 3 tells clients the cast has ended
         cast.phase = 3;
         send(cast);
         track(owner, 0);
         // Wandering cultivators also clear the combat channel that the tick handler fills with
         // progress.
         if (owner instanceof WanderingCultivatorEntity npc) {
            npc.syncNpcCombatChannel(null, 0);
         }
      }
   }

   /**
    * Advances each server cast by one tick; client ticks and owners without a cast return at once.
    */
   @SubscribeEvent
   public static void tick(LivingEvent.LivingTickEvent event) {
      LivingEntity owner = event.getEntity();
      if (owner.m_9236_() instanceof ServerLevel) {
         Cast cast = ACTIVE.get(owner.m_20148_());
         if (cast != null) {
            // Death, removal, any restraint, or a change of human or half form since the
            // constructor's snapshot ends the cast.
            if (!owner.m_6084_()
               || owner.m_213877_()
               || controlled(owner)
               || cast.human != BaisheForms.human(owner)
               || cast.half != BaisheForms.half(owner)) {
               cancel(owner);
            } else {
               // Time stop pauses the cast instead of ending it: age stays put, and one packet
               // goes out when the stop starts and one when it ends.
               boolean frozen = TimeStasisHandler.isEntityStopped(owner);
               if (cast.frozen != frozen) {
                  cast.frozen = frozen;
                  send(cast);
               }

               if (frozen) {
                  // Resync stopped casts once a second, staggered by entity id
                  if (owner.m_9236_().m_46467_() % 20L == Math.floorMod(owner.m_19879_(), 20)) {
                     send(cast);
                  }
               } else {
                  // Ages advance only while unfrozen, so every timing below counts unfrozen ticks.
                  cast.age++;
                  cast.phaseAge++;
                  owner.f_20883_ = cast.bodyYaw;
                  // Mob pathing is halted on every running tick, keeping the mob in place during
                  // the cast.
                  if (owner instanceof Mob mob) {
                     mob.m_21573_().m_26573_();
                  }

                  if (owner instanceof WanderingCultivatorEntity npc) {
                     // Progress in thousandths of the duration: age 15 of a 60-tick duration sends
                     // 250.
                     npc.syncNpcCombatChannel(cast.art.spell(), cast.age * 1000 / cast.art.durationTicks());
                  }

                  // Ice lance, tidal surge, aqua burst and vortex orb take this branch; the other
                  // six spells go to the shared runtime branch below.
                  if (cast.prison == null
                     && cast.frostTide == null
                     && cast.spout == null
                     && cast.ward == null
                     && cast.homing == null
                     && cast.frostfall == null
                     && cast.tempest == null) {
                     if (cast.lance != null) {
                        // The lance enters phase 1 at the release tick; its runtime moves it, and
                        // its tip is mirrored into point for clients.
                        if (cast.age >= cast.art.releaseTick() && cast.phase == 0) {
                           cast.phase = 1;
                           cast.phaseAge = 0;
                        }

                        cast.lance.tick(owner, cast.age, cast.damage);
                        cast.point = cast.lance.point;
                        // An unloaded lance ends the cast at once.
                        if (cast.lance.unloaded) {
                           cancel(owner);
                           return;
                        }

                        // The lance stopping sets phase 2 and is sent immediately instead of
                        // waiting for the every-other-tick sync.
                        if (cast.lance.stopped && cast.phase != 2) {
                           cast.phase = 2;
                           cast.phaseAge = 0;
                           send(cast);
                        }

                        if (cast.age >= cast.art.durationTicks()) {
                           cancel(owner);
                           return;
                        }

                        // Odd ticks send nothing, halving packet traffic; the next even tick
                        // carries any change.
                        if (cast.age % 2 == 0) {
                           send(cast);
                        }
                        return;
                     } else {
                        if (cast.wave != null) {
                           if (cast.phase == 0) {
                              // Until release the source, launch and target track the owner's
                              // current position; after that they stay where the surge left.
                              cast.source = BaisheSpellSockets.origin(owner, cast.art.clip(), cast.age, cast.yaw);
                              cast.launch = owner.m_20182_();
                              cast.target = cast.launch.m_82549_(cast.direction.m_82490_(cast.art.range()));
                           }

                           if (cast.age >= cast.art.releaseTick() && cast.phase == 0) {
                              cast.phase = 1;
                              cast.phaseAge = 0;
                           }

                           cast.wave.tick(owner, cast.launch, cast.direction, cast.age, cast.damage);
                           // The shown front is the launch point pushed along the aim by
                           // BaisheTidalCombat.front of the age in seconds, e.g. age 30 asks for
                           // front(1.5).
                           cast.point = cast.launch.m_82549_(cast.direction.m_82490_(BaisheTidalCombat.front(cast.age / 20.0)));
                           if (cast.age >= cast.art.durationTicks()) {
                              cancel(owner);
                              return;
                           }

                           if (cast.age % 2 == 0) {
                              send(cast);
                           }
                           return;
                        }

                        if (cast.phase == 0) {
                           // Before release the projectile follows the socket every tick.
                           cast.source = BaisheSpellSockets.origin(owner, cast.art.clip(), cast.age, cast.yaw);
                           cast.launch = spawn(cast, cast.source);
                           cast.point = cast.launch;
                           cast.target = cast.launch.m_82549_(cast.direction.m_82490_(cast.art.range()));
                           if (cast.age >= cast.art.releaseTick()) {
                              cast.phase = 1;
                              cast.phaseAge = 0;
                              // At release a trace from socket to launch point catches anything
                              // between them, with a thin 0.1 radius for the vortex orb; if it
                              // misses, a trace at the launch point alone catches anything already
                              // overlapping it.
                              BaisheSpellCollision.Contact hit = BaisheSpellCollision.trace(
                                 owner, cast.source, cast.launch, cast.art.spell() == Spell.BAISHE_VORTEX_ORB ? 0.1 : radius(cast), entity -> true
                              );
                              if (hit == null) {
                                 hit = BaisheSpellCollision.trace(owner, cast.launch, cast.launch, radius(cast), entity -> true);
                              }

                              if (hit != null) {
                                 contact(cast, hit);
                              }

                              send(cast);
                           }
                        } else if (cast.phase == 1) {
                           // Flight lasts 13 ticks for aqua burst and 25 for vortex orb; progress
                           // is the capped fraction, e.g. phaseAge 5 of 25 is 0.2 along the
                           // straight launch-to-target line.
                           int flight = cast.art.spell() == Spell.BAISHE_AQUA_BURST ? 13 : 25;
                           double progress = Math.min(1.0, (double)cast.phaseAge / flight);
                           Vec3 next = cast.launch.m_165921_(cast.target, progress);
                           if (cast.art.spell() == Spell.BAISHE_AQUA_BURST) {
                              // Aqua burst wobbles sideways and up along its path
                              Vec3 side = cast.direction.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
                              if (side.m_82556_() < 0.01) {
                                 side = new Vec3(1.0, 0.0, 0.0);
                              }

                              Vec3 up = side.m_82537_(cast.direction).m_82541_();
                              // The sideways offset peaks at progress 0.5 with 2.2/16 = 0.1375
                              // blocks; the vertical one rises to 1.8/16 = 0.1125 at 0.25, dips
                              // the same amount below at 0.75, and both are zero at the ends.
                              next = next.m_82549_(side.m_82490_(Math.sin(progress * Math.PI) * 2.2 / 16.0))
                                 .m_82549_(up.m_82490_(Math.sin(progress * Math.PI * 2.0) * 1.8 / 16.0));
                           }

                           // Each tick traces only the segment from the current point to the next,
                           // and point advances only when nothing was hit.
                           BaisheSpellCollision.Contact hit = BaisheSpellCollision.trace(owner, cast.point, next, radius(cast), entity -> true);
                           if (hit != null) {
                              contact(cast, hit);
                           } else {
                              cast.point = next;
                           }

                           // Reaching the end of flight with no hit ends the cast.
                           if (cast.phase == 1 && cast.phaseAge >= flight) {
                              cancel(owner);
                              return;
                           }
                        }

                        // After an impact, phase 2 lingers 34 ticks for aqua burst and 54 for
                        // vortex orb before cancel; the overall duration caps every phase.
                        if (cast.age < cast.art.durationTicks() && (cast.phase != 2 || cast.phaseAge < (cast.art.spell() == Spell.BAISHE_AQUA_BURST ? 34 : 54))) {
                           if (cast.age % 2 == 0) {
                              send(cast);
                           }
                        } else {
                           cancel(owner);
                        }
                     }
                  } else {
                     // These six spells share one phase rule: phase 1 from the release tick on,
                     // with no phase 2 set here; their runtimes receive the cast age and damage
                     // each tick.
                     if (cast.age >= cast.art.releaseTick() && cast.phase == 0) {
                        cast.phase = 1;
                        cast.phaseAge = 0;
                     }

                     // Prison and frost tide get the launch point and aim each tick, the others
                     // got theirs when built; the frost ward has no call here and acts only
                     // through wardHit.
                     if (cast.prison != null) {
                        cast.prison.tick(owner, cast.launch, cast.direction, cast.age, cast.damage);
                     } else if (cast.frostTide != null) {
                        cast.frostTide.tick(owner, cast.launch, cast.direction, cast.age, cast.damage);
                     } else if (cast.spout != null) {
                        cast.spout.tick(owner, cast.age, cast.damage);
                     } else if (cast.homing != null) {
                        cast.homing.tick(owner, cast.age, cast.damage);
                     } else if (cast.frostfall != null) {
                        cast.frostfall.tick(owner, cast.age, cast.damage);
                     } else if (cast.tempest != null) {
                        cast.tempest.tick(owner, cast.age, cast.damage);
                     }

                     if (cast.age < cast.art.durationTicks()) {
                        if (cast.age % 2 == 0) {
                           send(cast);
                        }
                     } else {
                        cancel(owner);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * An unloaded contact cancels outright. Otherwise the projectile stops at the hit point, enters
    * phase 2 and calls impact with 6.0 for aqua burst or 18.0 otherwise, plus the cast damage.
    */
   private static void contact(Cast cast, BaisheSpellCollision.Contact hit) {
      if (hit.unloaded()) {
         cancel(cast.owner);
      } else {
         cast.phase = 2;
         cast.phaseAge = 0;
         cast.point = hit.point();
         BaisheSpellCollision.impact(
            cast.owner, cast.art.spell(), hit, cast.direction, cast.art.spell() == Spell.BAISHE_AQUA_BURST ? 6.0 : 18.0, cast.damage
         );
         send(cast);
      }
   }

   /**
    * Lowest priority, so the amount seen is what other handlers left. Every active frost ward in
    * the victim's level may absorb part; reductions stack in map order, and a ward bringing the
    * damage to zero cancels the event and ends the loop.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void wardHit(LivingHurtEvent event) {
      LivingEntity victim = event.getEntity();
      if (victim.m_9236_() instanceof ServerLevel && !event.isCanceled()) {
         Iterator<Cast> iterator = ACTIVE.values().iterator();

         while (iterator.hasNext()) {
            Cast cast = iterator.next();
            if (cast.ward != null && cast.owner.m_9236_() == victim.m_9236_() && cast.owner.m_6084_() && cast.ward.active(cast.age)) {
               // Only a real reduction updates the amount and sends the ward's changed state to
               // clients.
               float before = event.getAmount();
               float remaining = cast.ward.intercept(victim, event.getSource(), before, cast.age);
               if (remaining < before) {
                  event.setAmount(remaining);
                  send(cast);
                  if (remaining <= 0.0F) {
                     event.setCanceled(true);
                     return;
                  }
               }
            }
         }
      }
   }

   @SubscribeEvent
   public static void tracking(PlayerEvent.StartTracking event) {
      // A player who starts watching a casting entity receives its snapshot directly instead of
      // waiting for the next sync.
      if (event.getEntity() instanceof ServerPlayer player) {
         Cast cast = ACTIVE.get(event.getTarget().m_20148_());
         if (cast != null) {
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BaisheSpellStatePacket(cast.state()));
         }
      }
   }

   @SubscribeEvent
   public static void leave(EntityLeaveLevelEvent event) {
      // Any living entity leaving a server level loses its cast, which covers unloading and level
      // changes as well as removal.
      if (!event.getLevel().f_46443_ && event.getEntity() instanceof LivingEntity living) {
         cancel(living);
      }
   }

   @SubscribeEvent
   public static void stop(ServerStoppedEvent event) {
      // ACTIVE is static, so without this clear it would outlive the server and keep its entity
      // references.
      ACTIVE.clear();
   }

   /**
    * Per-cast state. Final fields are fixed at begin, while age, phase, phaseAge, frozen and the
    * four points change during ticks; at most one of the nine runtime fields is non-null, and aqua
    * burst and vortex orb have none.
    */
   private static final class Cast {
      final LivingEntity owner;
      final BaisheArts.Art art;
      /**
       * Field initialisers run before the constructor body, so the sequence is already set when
       * the homing runtime is seeded from it.
       */
      final long sequence = ++BaisheSpells.sequence;
      /**
       * Form flags captured at begin; the tick handler cancels if either differs later.
       */
      final boolean human;
      final boolean half;
      final float yaw;
      final float bodyYaw;
      final float damage;
      final Vec3 direction;
      int age;
      /**
       * Phase is 0 before release, 1 after release, 2 on impact or lance stop, and 3 only in the
       * final cancel packet; phaseAge restarts at 0 on each change.
       */
      int phase;
      int phaseAge;
      boolean frozen;
      /**
       * Source is the body socket, launch where the spell starts, target the launch plus range
       * along the aim, and point the current visible position.
       */
      Vec3 source;
      Vec3 launch;
      Vec3 target;
      Vec3 point;
      final BaisheTidalRuntime wave;
      final BaisheLanceRuntime lance;
      final BaishePrisonRuntime prison;
      final BaisheFrostTideRuntime frostTide;
      final BaisheWaterspoutRuntime spout;
      final BaisheWardRuntime ward;
      final BaisheHomingRuntime homing;
      final BaisheFrostfallRuntime frostfall;
      final BaisheTempestRuntime tempest;

      Cast(LivingEntity owner, Spell spell) {
         this.owner = owner;
         this.art = BaisheArts.of(spell);
         this.human = BaisheForms.human(owner);
         this.half = BaisheForms.half(owner);
         Vec3 dir = owner.m_20154_();
         // Mobs with a target aim from their eyes to the centre of the target's box instead of
         // along their look vector.
         if (owner instanceof Mob mob && mob.m_5448_() != null) {
            dir = mob.m_5448_().m_20191_().m_82399_().m_82546_(owner.m_146892_()).m_82541_();
         }

         // Ground-bound spells aim horizontally
         if (spell == Spell.BAISHE_TIDAL_SURGE
            || spell == Spell.BAISHE_ICE_LANCE
            || spell == Spell.BAISHE_FROST_PRISON
            || spell == Spell.BAISHE_FROST_TIDE
            || spell == Spell.BAISHE_FROST_WARD
            || spell == Spell.BAISHE_HOMING_RAIN
            || spell == Spell.BAISHE_FROSTFALL
            || spell == Spell.BAISHE_TEMPEST) {
            dir = new Vec3(dir.f_82479_, 0.0, dir.f_82481_);
         }

         // A zero-length aim, such as a target straight overhead after flattening, falls back to
         // +Z.
         dir = dir.m_82556_() < 0.001 ? new Vec3(0.0, 0.0, 1.0) : dir.m_82541_();
         // Yaw comes from atan2(-x, z): aim (0, 0, 1) gives 0 degrees and (1, 0, 0) gives -90.
         // bodyYaw uses this aim, yaw the final direction; they differ only when the ice lance
         // re-aims.
         this.bodyYaw = (float)Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_));
         this.direction = spell == Spell.BAISHE_ICE_LANCE ? BaisheLanceRuntime.aim(owner, dir) : dir;
         this.yaw = (float)Math.toDegrees(Math.atan2(-this.direction.f_82479_, this.direction.f_82481_));
         // Damage is multiplied by 4 for aqua burst, 6 for tidal surge and 1 otherwise, then
         // capped at the largest float so the narrowing cast cannot give infinity.
         this.damage = (float)Math.min(
            3.4028234663852886E38,
            BeastArtRules.damage(owner, spell)
               * (
                  spell == Spell.BAISHE_AQUA_BURST
                     ? 4.0
                     : (
                        spell == Spell.BAISHE_TIDAL_SURGE
                           ? 6.0
                           : 1.0
                     )
               )
         );
         // Each runtime exists only for its own spell, and all are assigned before spawn below,
         // which reads them.
         this.wave = spell == Spell.BAISHE_TIDAL_SURGE ? new BaisheTidalRuntime() : null;
         this.lance = spell == Spell.BAISHE_ICE_LANCE ? new BaisheLanceRuntime(owner.m_20182_(), this.direction) : null;
         this.prison = spell == Spell.BAISHE_FROST_PRISON ? new BaishePrisonRuntime() : null;
         this.frostTide = spell == Spell.BAISHE_FROST_TIDE ? new BaisheFrostTideRuntime() : null;
         // The waterspout's ground centre may be null, which begin then rejects.
         this.spout = spell == Spell.BAISHE_WATERSPOUT ? new BaisheWaterspoutRuntime(BaisheWaterspoutRuntime.ground(owner)) : null;
         this.ward = spell == Spell.BAISHE_FROST_WARD ? new BaisheWardRuntime(owner.m_20182_(), this.direction) : null;
         this.homing = spell == Spell.BAISHE_HOMING_RAIN
            ? new BaisheHomingRuntime(owner, this.direction, (int)(this.sequence % 1024L))
            : null;
         this.frostfall = spell == Spell.BAISHE_FROSTFALL ? new BaisheFrostfallRuntime(owner.m_20182_(), this.direction) : null;
         this.tempest = spell == Spell.BAISHE_TEMPEST ? new BaisheTempestRuntime(owner.m_20182_()) : null;
         // Socket at tick 0; projectile and surge casts recompute it every tick until release.
         this.source = BaisheSpellSockets.origin(owner, this.art.clip(), 0.0, this.yaw);
         this.launch = BaisheSpells.spawn(this, this.source);
         this.target = this.launch.m_82549_(this.direction.m_82490_(this.art.range()));
         this.point = this.launch;
      }

      /**
       * Snapshot for BaisheSpellStatePacket. The runtime detail array is cloned, so later runtime
       * updates leave a built snapshot unchanged; waterspout, aqua burst and vortex orb send an
       * empty array.
       */
      BaisheSpellState state() {
         return new BaisheSpellState(
            this.owner.m_19879_(),
            this.owner.m_20148_(),
            this.sequence,
            this.art.spell(),
            this.age,
            this.phase,
            this.phaseAge,
            this.yaw,
            this.frozen,
            this.source,
            this.launch,
            this.target,
            this.point,
            this.wave != null
               ? this.wave.limits.clone()
               : (
                  this.lance != null
                     ? this.lance.details.clone()
                     : (
                        this.prison != null
                           ? this.prison.details.clone()
                           : (
                              this.frostTide != null
                                 ? this.frostTide.ranges.clone()
                                 : (
                                    this.ward != null
                                       ? this.ward.details.clone()
                                       : (
                                          this.homing != null
                                             ? this.homing.details.clone()
                                             : (
                                                this.frostfall != null
                                                   ? this.frostfall.details.clone()
                                                   : (this.tempest != null ? this.tempest.details.clone() : new float[0])
                                             )
                                       )
                                 )
                           )
                     )
               )
         );
      }
   }

   /**
    * Consulted only when the entity's level is client side; both answers come from
    * BaisheSpellVisuals playback keyed by UUID.
    */
   private static final class Client {
      static boolean busy(LivingEntity entity) {
         return BaisheSpellVisuals.busy(entity.m_20148_());
      }

      static Pose pose(LivingEntity entity, float partial) {
         BaisheSpellVisuals.Playback playback = BaisheSpellVisuals.playback(entity.m_20148_(), partial);
         return playback == null ? null : new Pose(playback.clip(), playback.ticks(), playback.sequence());
      }
   }

   /**
    * Animation query result: clip name, elapsed ticks in that clip, and the cast's sequence id.
    */
   public record Pose(String clip, float ticks, long sequence) {
   }
}
