/*
 * Runs the Nine Heavens Thunder Prison domain spell on the server. A cast by a player, a wandering
 * NPC or a maid first checks that the caster can act and picks an anchor point. It then spawns a
 * domain entity, forces the chunk that holds the anchor and takes a weather lease. While a domain
 * is active, its entity calls in every tick: living targets inside a 36-block-radius,
 * 20-block-tall cylinder build up dwell ticks, and at set dwell marks a queued warning becomes a
 * strike carrier entity that later settles area lightning damage. Ambient bolts also fall on a
 * seeded cadence at loaded surface columns. Static maps index domains by level and by owner,
 * record forced chunks, and hold a per-level settlement budget that is reserved before each strike
 * and committed after it.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ControlledLightningHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation") public final class NineHeavensThunderPrisonHandler{
/**
 * The aim ray samples every 0.25 blocks, and 2048 samples times 0.25 gives exactly the 512-block
 * range, so the sample cap and the range limit end on the same point.
 */
public static final double MAX_AIM_RANGE=512D,AIM_SAMPLE_STEP=.25;
/**
 * Dwell phases: below 80 ticks is the slow phase, 80 to 179 is medium, 180 and above is fast;
 * these bounds also set the threat tier and the warning schedule.
 */
public static final int MAX_AIM_SAMPLES=2048,SLOW_PHASE_END_TICKS=80,MEDIUM_PHASE_END_TICKS=180;
public static final int SLOW_INTERVAL_TICKS=60,MEDIUM_INTERVAL_TICKS=30,FAST_INTERVAL_TICKS=15,WARNING_TICKS=10;
public static final double STRIKE_RADIUS=1.5D,AMBIENT_STRIKE_RADIUS=3D;
/**
 * Throughput caps: carriers spawned per domain per tick, strikes and ambient strikes settled per
 * level tick, targets hit per strike and per level tick, and living entities tracked per domain
 * scan.
 */
public static final int MAX_WARNING_CARRIERS_PER_DOMAIN_TICK=8,MAX_STRIKE_SETTLEMENTS_PER_LEVEL_TICK=8,
 MAX_AMBIENT_STRIKES_PER_LEVEL_TICK=4,MAX_AOE_TARGETS_PER_STRIKE=32,MAX_AOE_TARGETS_PER_LEVEL_TICK=128,
 MAX_TRACKED_TARGETS_PER_DOMAIN_TICK=256,AMBIENT_STRIKE_INTERVAL_TICKS=20,AMBIENT_POINT_ATTEMPTS=8;
/**
 * Stands in when the caster's random source returns 0, so a domain's visual seed is never zero.
 */
private static final int NON_ZERO_SEED_FALLBACK=1313363024;
/**
 * RANGE_EPSILON lets the ray loop stop at full range despite rounding; BLOCK_HIT_INSET pushes a
 * block-hit anchor slightly past the struck face.
 */
private static final double RANGE_EPSILON=1.0E-7D,BLOCK_HIT_INSET=1.0E-4D;
private static final DustParticleOptions VIOLET_SPARK=new DustParticleOptions(new Vector3f(.56F,.31F,1F),1F);
/**
 * Active domains per dimension key, held in concurrent key sets; stale members are dropped by
 * unregister and by the level-tick prune.
 */
private static final Map<ResourceKey<Level>,Set<NineHeavensThunderPrisonEntity>> ACTIVE_DOMAINS=new ConcurrentHashMap<>();
/**
 * The one domain each owner UUID currently holds; activeDomain removes an entry lazily once its
 * entity is removed or leaves the active phase.
 */
private static final Map<UUID,NineHeavensThunderPrisonEntity> ACTIVE_BY_OWNER=new ConcurrentHashMap<>();
/**
 * Chunks each domain UUID has forced through ForgeChunkManager, kept so they can be released or
 * moved later.
 */
private static final Map<UUID,Set<ForcedChunk>> FORCED_CHUNKS=new ConcurrentHashMap<>();
/**
 * One settlement budget per level; the budget resets whenever the stored tick differs from the
 * current game time.
 */
private static final Map<ResourceKey<Level>,SettlementBudget> SETTLEMENT_BUDGETS=new ConcurrentHashMap<>();
/**
 * Per-domain counters of ambient cadence cycles, bolts and targets, read by game tests and dropped
 * when a domain finishes or leaves for good.
 */
private static final Map<UUID,AmbientStrikeStats> AMBIENT_STRIKE_STATS=new ConcurrentHashMap<>();
private NineHeavensThunderPrisonHandler(){}

/**
 * Both checks always run, but a caster failure outranks a placement failure. For example, a locked
 * player aiming into an enemy dome is told CASTER_LOCKED. With a null player, casterFailure gives
 * CASTER_LOCKED and notifyFailure does nothing.
 */
public static CastResult castPlayer(@Nullable ServerPlayer player){
 PlacementResult scan=findPlayerPlacement(player);
 FailureReason reason=casterFailure(player);
 if(reason==FailureReason.SUCCESS&&!scan.success()) reason=scan.reason();
 if(reason!=FailureReason.SUCCESS||player==null){notifyFailure(player,reason);return CastResult.failure(reason);}
 CastResult result=deploy(player.m_284548_(),player,scan.center());
 if(result.success()) player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nine_heavens_thunder_prison.activated"),true);
 else notifyFailure(player,result.reason());
 return result;
}
/**
 * canNpcCastAtTarget already runs a full placement check, so every failure of that gate is
 * reported as CASTER_LOCKED. The placement is then found again to get its center.
 */
public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster,@Nullable LivingEntity target){
 if(!canNpcCastAtTarget(caster,target)) return CastResult.failure(FailureReason.CASTER_LOCKED);
 PlacementResult placement=findNpcPlacement(caster,target);
 return placement.success()&&caster!=null?deploy((ServerLevel)caster.m_9236_(),caster,placement.center()):CastResult.failure(placement.reason());
}
/** A maid's Nine Heavens Thunder Prison: the NPC cast's state, reach and target checks (no realm gate for a maid), then the domain. */
public static CastResult castMaid(@Nullable LivingEntity caster,@Nullable LivingEntity target){
 // 262144 is 512 squared, the same caster-to-target bound that findNpcPlacement and
 // canNpcCastAtTarget use. Any failure at this gate is reported as CASTER_LOCKED, before placement
 // is tried.
 if(caster==null||target==null||casterFailure(caster)!=FailureReason.SUCCESS||caster.m_20280_(target)>262144.0D||!LightningArcHandler.isValidLightningTarget(caster,target)) return CastResult.failure(FailureReason.CASTER_LOCKED);
 PlacementResult placement=findNpcPlacement(caster,target);
 return placement.success()?deploy((ServerLevel)caster.m_9236_(),caster,placement.center()):CastResult.failure(placement.reason());
}
/**
 * Runs the same checks in the same order as castPlayer, with no spawn and no message. When both
 * pass, the placement reason is SUCCESS.
 */
public static FailureReason preflightPlayer(@Nullable ServerPlayer player){FailureReason reason=casterFailure(player);if(reason!=FailureReason.SUCCESS)return reason;return findPlayerPlacement(player).reason();}
public static boolean canNpcCastAtTarget(@Nullable WanderingCultivatorEntity caster,@Nullable LivingEntity target){
 // The realm gate compares enum ordinals, so any realm declared at or after
 // TRIBULATION_TRANSCENDENCE qualifies.
 if(caster==null||target==null||caster.getRealm().ordinal()<Realm.TRIBULATION_TRANSCENDENCE.ordinal()||casterFailure(caster)!=FailureReason.SUCCESS||caster.m_20280_(target)>262144.0D) return false;
 if(!LightningArcHandler.isValidLightningTarget(caster,target)) return false;
 return findNpcPlacement(caster,target).success();
}
private static FailureReason casterFailure(@Nullable LivingEntity caster){
 // Rejects a null caster, a caster that fails either of the two entity-state checks, and a caster
 // that is not in a ServerLevel.
 if(caster==null||!caster.m_6084_()||caster.m_213877_()||!(caster.m_9236_()instanceof ServerLevel))return FailureReason.CASTER_LOCKED;
 // A caster held by any of five control effects from other handlers cannot cast.
 if(SpiritLockHandler.isEntityLocked(caster)||TimeStasisHandler.isEntityStopped(caster)||WaterPrisonHandler.isImprisoned(caster)||SoulHookHandler.isActionLocked(caster)||IceShellRestraintHandler.isRestrained(caster)) return FailureReason.CASTER_LOCKED;
 return FailureReason.SUCCESS;
}
/**
 * The anchor is chosen in priority order: an entity hit along the aim segment, then a block hit
 * moved slightly inward, then the far end of the loaded ray. For example, with a zombie 6 blocks
 * ahead in front of a wall at 10 blocks, the anchor is the point where the ray meets the zombie.
 */
public static PlacementResult findPlayerPlacement(@Nullable ServerPlayer player){
 if(player==null||!(player.m_9236_()instanceof ServerLevel level))return PlacementResult.failure(FailureReason.INVALID_GROUND);
 // If the ray end lies within 1e-6 squared of the eye, the very first sample was already out of
 // bounds or unloaded, so there is no usable direction.
 Vec3 eye=player.m_146892_(),look=player.m_20154_();LoadedRay terminal=loadedRay(level,eye,look);if(terminal==null||terminal.end().m_82557_(eye)<1.0E-6D)return PlacementResult.failure(FailureReason.INVALID_GROUND);
 // The block clip stops at the first colliding block and ignores fluids, so aiming across water
 // anchors on the ground beneath or beyond it.
 BlockHitResult block=level.m_45547_(new ClipContext(eye,terminal.end(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player));
 Vec3 endpoint=block.m_6662_()==HitResult.Type.MISS?terminal.end():block.m_82450_();AABB entityScan=player.m_20191_().m_82369_(endpoint.m_82546_(eye)).m_82400_(1.0D);
 // The entity pick skips the caster itself and anything the game-test isolation hooks keep apart
 // from this player.
 EntityHitResult entity=ProjectileUtil.m_37304_(level,player,eye,endpoint,entityScan,target->target!=player&&!target.m_213877_()&&!target.m_5833_()&&target.m_6087_()&&GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(player,target));
 if(entity!=null)return buildPlacement(level,player,entity.m_82450_());
 // Moving along the look direction puts the anchor inside the struck block. Looking down at a top
 // face at y=64.0 gives 63.9999, whose cell is the block at y=63 rather than the air above it.
 if(block.m_6662_()!=HitResult.Type.MISS)return buildPlacement(level,player,insetBlockHitAnchor(block.m_82450_(),look));
 return buildPlacement(level,player,terminal.end());
}
public static PlacementResult findNpcPlacement(@Nullable LivingEntity caster,@Nullable LivingEntity target){
 if(caster==null||target==null||!(caster.m_9236_()instanceof ServerLevel level))return PlacementResult.failure(FailureReason.INVALID_GROUND);
 if(caster.m_20280_(target)>262144.0D)return PlacementResult.failure(FailureReason.INVALID_GROUND);
 // Shifting right by 4 turns block coordinates into chunk coordinates, for example x=-17 into
 // chunk -2; if the chunk lookup returns null, there is nowhere to place.
 BlockPos pos=target.m_20183_();if(level.m_7726_().m_7131_(pos.m_123341_()>>4,pos.m_123343_()>>4)==null)return PlacementResult.failure(FailureReason.INVALID_GROUND);
 // The anchor is the target's position raised by half of what m_20206_() returns.
 return buildPlacement(level,caster,target.m_20182_().m_82520_(0D,target.m_20206_()*.5D,0D));
}
@Nullable private static LoadedRay loadedRay(ServerLevel level,Vec3 eye,Vec3 rawLook){
 // Steps outward one sample at a time and stops before the first point that falls outside the
 // build height, crosses the world border or lands in a chunk whose lookup returns null. The last
 // good point becomes the ray end, and that is the eye itself when the first sample already fails.
 // At i=2048, d reaches 512 and the loop stops.
 if(level==null||!finite(eye)||!finite(rawLook)||rawLook.m_82556_()<1.0E-12D)return null;Vec3 look=rawLook.m_82541_();Vec3 end=eye;for(int i=1;i<=MAX_AIM_SAMPLES;i++){double d=Math.min(MAX_AIM_RANGE,i*AIM_SAMPLE_STEP);Vec3 next=eye.m_82549_(look.m_82490_(d));BlockPos cell=BlockPos.m_274446_(next);if(cell.m_123342_()<level.m_141937_()||cell.m_123342_()>=level.m_151558_()||!level.m_6857_().m_61937_(cell)||level.m_7726_().m_7131_(cell.m_123341_()>>4,cell.m_123343_()>>4)==null)break;end=next;if(d>=MAX_AIM_RANGE-RANGE_EPSILON)break;}return new LoadedRay(end);
}
/**
 * Returns the hit unchanged when either vector is non-finite or the look vector has near-zero
 * length.
 */
private static Vec3 insetBlockHitAnchor(Vec3 hitLocation,Vec3 rawLook){if(!finite(hitLocation)||!finite(rawLook)||rawLook.m_82556_()<1.0E-12D)return hitLocation;return hitLocation.m_82549_(rawLook.m_82541_().m_82490_(BLOCK_HIT_INSET));}
public static Vec3 insetBlockHitAnchorForGameTest(Vec3 hitLocation,Vec3 rawLook){return insetBlockHitAnchor(hitLocation,rawLook);}
public static PlacementResult buildPlacement(ServerLevel level,LivingEntity source,Vec3 center){
 // A non-finite center maps to the origin cell only so this expression can be evaluated; the same
 // condition then rejects it. A valid anchor must lie within the build height and the world border
 // and in a chunk whose lookup is non-null.
 BlockPos cell=finite(center)?BlockPos.m_274446_(center):BlockPos.f_121853_;if(level==null||source==null||!finite(center)||cell.m_123342_()<level.m_141937_()||cell.m_123342_()>=level.m_151558_()||!level.m_6857_().m_61937_(cell)||level.m_7726_().m_7131_(cell.m_123341_()>>4,cell.m_123343_()>>4)==null)return PlacementResult.failure(FailureReason.INVALID_GROUND);
 AABB volume=visualVolume(center);
 // The sect dome check receives the whole visual volume, so a domain is refused wherever its box
 // would overlap a protected dome, even if the center itself lies outside it.
 if(!SectProtectionDomeHandler.canDeployAnchoredConstruct(level,source,List.of(volume)))return PlacementResult.failure(FailureReason.ENEMY_DOME);
 return new PlacementResult(FailureReason.SUCCESS,center,volume);
}
/**
 * The box spans 72 by 20 by 72 blocks. A center at (100,64,100) gives corners (64,62,64) and
 * (136,82,136), which bound the cylinder that isInsideDomain tests.
 */
public static AABB visualVolume(Vec3 center){double h=36D;return new AABB(center.f_82479_-h,center.f_82480_-2D,center.f_82481_-h,center.f_82479_+h,center.f_82480_+18D,center.f_82481_+h);}
private static CastResult deploy(ServerLevel level,LivingEntity caster,Vec3 center){
 if(level==null||caster==null||!finite(center))return CastResult.failure(FailureReason.SPAWN_REJECTED);
 // The old domain is captured before registerNew replaces the owner's entry in ACTIVE_BY_OWNER, so
 // it can be put back if a later step fails.
 NineHeavensThunderPrisonEntity old=activeDomain(caster);NineHeavensThunderPrisonEntity entity=ModEntities.NINE_HEAVENS_THUNDER_PRISON.get().m_20615_(level);if(entity==null)return CastResult.failure(FailureReason.SPAWN_REJECTED);
 // The generation is the level's m_46467_() value clamped to at least 1; activeDomains and
 // registerLoaded use it to order domains, with the larger value counting as newer.
 long generation=Math.max(1L,level.m_46467_());int seed=caster.m_217043_().m_188502_();if(seed==0)seed=NON_ZERO_SEED_FALLBACK;
 entity.configure(caster,center,generation,seed,0F,SectSavedData.get(level).sectIdOf(caster));GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(caster,entity);
 // If the level refuses the entity, the entity is removed, or the center chunk cannot be forced,
 // the new domain is discarded before anything else changes.
 boolean added=level.m_7967_(entity);if(!added||entity.m_213877_()||!registerNew(level,entity)){entity.discardImmediately();return CastResult.failure(FailureReason.SPAWN_REJECTED);}
 // Once the new domain is registered, a refused weather lease ends it through finish with
 // TEST_CLEANUP, which unregisters and discards it. The old domain is then put back as the owner's
 // active domain if it is still active.
 if(!NineHeavensThunderWeatherSavedData.canAcquire(level,entity)){finish(entity,NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP);if(old!=null&&!old.m_213877_()&&old.isActivePhase()){UUID ownerId=old.ownerUuid();if(ownerId!=null)ACTIVE_BY_OWNER.put(ownerId,old);}return CastResult.failure(FailureReason.SPAWN_REJECTED);}
 if(caster instanceof ServerPlayer castingPlayer)DharmaBodyManifestationHandler.isActive(castingPlayer);
 else if(caster instanceof WanderingCultivatorEntity npc)DharmaBodyManifestationHandler.trigger(npc);
 // The scaled spell damage is fixed on the domain once per cast; strike carriers and ambient
 // strikes read it back later.
 entity.commitAttemptedDamage(SpellScalingHelper.scaledDamageFloat(caster,Spell.NINE_HEAVENS_THUNDER_PRISON,Spell.NINE_HEAVENS_THUNDER_PRISON.damage()));
 // The same rollback as above, used when taking the weather lease fails after the pre-check
 // passed.
 if(!entity.acquireWeatherLease(level)){finish(entity,NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP);if(old!=null&&!old.m_213877_()&&old.isActivePhase()){UUID ownerId=old.ownerUuid();if(ownerId!=null)ACTIVE_BY_OWNER.put(ownerId,old);}return CastResult.failure(FailureReason.SPAWN_REJECTED);}
 // The old domain is ended only after the new one is fully admitted, so a failed recast leaves the
 // owner's existing prison running.
 if(old!=null&&old!=entity&&old.isActivePhase())finish(old,NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED);
 spawnDeploymentFeedback(level,caster,entity);return new CastResult(true,FailureReason.SUCCESS,entity);
}
@Nullable public static NineHeavensThunderPrisonEntity activeDomain(@Nullable Entity owner){return owner==null?null:activeDomain(owner.m_20148_());}
/**
 * remove(key, value) drops the entry only if it still maps to this stale entity, so a newer domain
 * registered in the meantime is kept.
 */
@Nullable public static NineHeavensThunderPrisonEntity activeDomain(@Nullable UUID ownerId){if(ownerId==null)return null;NineHeavensThunderPrisonEntity entity=ACTIVE_BY_OWNER.get(ownerId);if(entity!=null&&!entity.m_213877_()&&entity.isActivePhase())return entity;if(entity!=null)ACTIVE_BY_OWNER.remove(ownerId,entity);return null;}
/**
 * Sorting by generation and then UUID gives a deterministic order; the filter also drops domains
 * that are no longer in this level.
 */
public static List<NineHeavensThunderPrisonEntity> activeDomains(ServerLevel level){if(level==null)return List.of();Set<NineHeavensThunderPrisonEntity> indexed=ACTIVE_DOMAINS.get(level.m_46472_());if(indexed==null||indexed.isEmpty())return List.of();return indexed.stream().filter(domain->!domain.m_213877_()&&domain.isActivePhase()&&domain.m_9236_()==level).sorted(Comparator.comparingLong(NineHeavensThunderPrisonEntity::generation).thenComparing(Entity::m_20148_)).toList();}
/**
 * An active domain re-registers on every controller tick, which rebuilds the indexes after a chunk
 * reload. A releasing domain only keeps its forced chunk, using the non-strict mode.
 */
public static void onControllerTick(ServerLevel level,NineHeavensThunderPrisonEntity domain){if(level==null||domain==null||domain.m_213877_())return;if(domain.isActivePhase())registerLoaded(level,domain);else ensureForcedChunk(level,domain,false);}
public static void processDomainTick(ServerLevel level,NineHeavensThunderPrisonEntity domain){
 if(level==null||domain==null||!domain.isActivePhase())return;LivingEntity owner=domain.owner(level);if(owner==null||!owner.m_6084_()||owner.m_213877_()||owner.m_9236_()!=level)return;
 // The scan stops at 256 matches before sorting, so when more entities qualify, which ones are
 // kept depends on scan order rather than distance. The survivors are then ordered nearest first,
 // with ties broken by entity id.
 AABB scan=visualVolume(domain.center());List<LivingEntity> candidates=boundedLivingScan(level,scan,target->isInsideDomain(domain,target.m_20182_())&&GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(domain,target)&&canDomainTrack(level,domain,owner,target),MAX_TRACKED_TARGETS_PER_DOMAIN_TICK);candidates.sort(Comparator.comparingDouble((LivingEntity target)->target.m_20238_(domain.center())).thenComparingInt(Entity::m_19879_));Set<UUID> present=new HashSet<>();
 // Targets not found this tick lose their stored state, so leaving the domain resets their dwell
 // count.
 for(LivingEntity target:candidates)present.add(target.m_20148_());domain.retainTargetStates(present);
 // Dwell stops at Integer.MAX_VALUE instead of overflowing. Targets stopped by time stasis keep
 // their state unchanged. If a due warning cannot be queued, dwell is held back so the same mark
 // comes up again next tick: 49 becomes 50, the queue refuses, dwell stays at 49 and reaches 50 on
 // the next tick.
 for(LivingEntity target:candidates){UUID id=target.m_20148_();if(TimeStasisHandler.isEntityStopped(target))continue;NineHeavensThunderPrisonEntity.TargetStayState old=domain.targetState(id);int dwell=old.dwellTicks()==Integer.MAX_VALUE?Integer.MAX_VALUE:old.dwellTicks()+1;if(warningDueAtDwell(dwell)&&!domain.enqueuePendingWarning(id,target.m_20182_(),threatTierForDwell(dwell),dwell))dwell=old.dwellTicks();domain.putTargetState(id,new NineHeavensThunderPrisonEntity.TargetStayState(dwell));}
 // Each tick turns at most 8 queued warnings into carriers.
 drainPendingWarnings(level,domain,owner,MAX_WARNING_CARRIERS_PER_DOMAIN_TICK);
}

public static int flushPendingWarningsAtExpiry(ServerLevel level,NineHeavensThunderPrisonEntity domain){
 // A domain that has already been released still flushes its queue when its release reason is
 // EXPIRED, so warnings queued before expiry still become carriers.
 if(level==null||domain==null||(!domain.isActivePhase()&&domain.releaseReason()!=NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED))return 0;
 LivingEntity owner=domain.owner(level);
 return owner==null||!owner.m_6084_()||owner.m_213877_()||owner.m_9236_()!=level?0:drainPendingWarnings(level,domain,owner,MAX_WARNING_CARRIERS_PER_DOMAIN_TICK);
}

private static int drainPendingWarnings(ServerLevel level,NineHeavensThunderPrisonEntity domain,LivingEntity owner,int maximum){
 // The method looks at the head of the queue and removes it only after its carrier spawns. The
 // first failure stops the loop and leaves that warning at the head for a later try. It returns
 // the number of carriers created.
 int created=0,bounded=Math.max(0,maximum);for(;created<bounded;created++){NineHeavensThunderPrisonEntity.PendingWarningFact fact=domain.pendingWarning();if(fact==null||!queueStrike(level,domain,owner,fact))break;domain.pollPendingWarning();}return created;
}
private static boolean queueStrike(ServerLevel level,NineHeavensThunderPrisonEntity domain,LivingEntity owner,NineHeavensThunderPrisonEntity.PendingWarningFact fact){
 // A warning whose locked position is out of height, outside the border, in a chunk with a null
 // lookup, or fails the m_143340_ test stays queued.
 BlockPos cell=BlockPos.m_274446_(fact.lockedPosition());if(cell.m_123342_()<level.m_141937_()||cell.m_123342_()>=level.m_151558_()||!level.m_6857_().m_61937_(cell)||level.m_7726_().m_7131_(cell.m_123341_()>>4,cell.m_123343_()>>4)==null||!level.m_143340_(cell))return false;
 NineHeavensThunderStrikeEntity carrier=ModEntities.NINE_HEAVENS_THUNDER_STRIKE.get().m_20615_(level);if(carrier==null)return false;
 // Mixes the domain seed, the target id hash and a rotated multiple of the sequence number, so
 // each warning for the same target gets its own visual seed.
 int seed=domain.visualSeed()^fact.targetId().hashCode()^Integer.rotateLeft(fact.sequence()*0x9E3779B9,11);
 // A carrier the level refuses or removes is discarded and reported as a failure. The warning
 // sound's pitch drops by 0.12 per threat tier, from 1.65 at tier 0 to 1.41 at tier 2.
 carrier.configure(owner,domain,fact.targetId(),fact.lockedPosition(),domain.attemptedDamage(),fact.threatTier(),fact.sequence(),seed);GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(domain,carrier);boolean added=level.m_7967_(carrier);if(!added||carrier.m_213877_()){carrier.m_146870_();return false;}spawnWarningFeedback(level,carrier);return true;
}
/**
 * Returns null when this level's settlement budget refuses the strike, and EMPTY only for a null
 * level. The number of targets considered is charged to the budget after resolving.
 */
@Nullable public static StrikeResult tryResolveStrike(ServerLevel level,NineHeavensThunderStrikeEntity carrier,LivingEntity owner){if(level==null)return StrikeResult.EMPTY;SettlementAdmission ticket=admitSettlement(level,false);if(ticket==null)return null;StrikeResult result=resolveStrike(level,carrier,owner,ticket.targetSlots());commitSettledTargets(level,result.consideredTargets());return result;}
/**
 * Settles a strike outside the per-level budget, using the 32-target cap per strike.
 */
public static StrikeResult resolveStrike(ServerLevel level,NineHeavensThunderStrikeEntity carrier,LivingEntity owner){return resolveStrike(level,carrier,owner,MAX_AOE_TARGETS_PER_STRIKE);}
/**
 * A strike still settles for an EXPIRED domain but not for one that was replaced, lost its owner
 * or was cleaned up. The locked target is tested first so the scan cap cannot crowd it out. Hits
 * must lie within 1.5 blocks horizontally. The timer in f_19802_ is zeroed so each hit can land,
 * then the larger old value is restored when the hurt is refused or the target sits in a water
 * prison. Lightning is drawn from 16 blocks above.
 */
private static StrikeResult resolveStrike(ServerLevel level,NineHeavensThunderStrikeEntity carrier,LivingEntity owner,int targetLimit){if(level==null||carrier==null||owner==null||carrier.resolved()||!owner.m_6084_()||owner.m_213877_()||owner.m_9236_()!=level)return StrikeResult.EMPTY;Vec3 center=carrier.lockedPosition();var domain=carrier.domain(level);if(domain==null||domain.releaseReason()==NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED||domain.releaseReason()==NineHeavensThunderPrisonEntity.ReleaseReason.OWNER_LOST||domain.releaseReason()==NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP)return StrikeResult.EMPTY;AABB scan=new AABB(center,center).m_82377_(STRIKE_RADIUS,AMBIENT_STRIKE_RADIUS,STRIKE_RADIUS);double radiusSqr=STRIKE_RADIUS*STRIKE_RADIUS+1.0E-7D;Predicate<LivingEntity> qualified=targetCandidate->LightningArcHandler.isValidLightningTarget(owner,targetCandidate)&&!com.teldavo.cultivation.entity.summon.SummonOwnerRules.isOwnCreatureOrMount(owner,targetCandidate)&&GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(carrier,targetCandidate)&&!isSameSectSnapshot(level,domain,targetCandidate)&&horizontalDistanceSqr(center,targetCandidate.m_20182_())<=radiusSqr;List<LivingEntity> targets=new ArrayList<>(Math.max(0,targetLimit));UUID lockedId=carrier.targetUuid();Entity locked=lockedId==null?null:level.m_8791_(lockedId);if(locked instanceof LivingEntity lockedLiving&&scan.m_82381_(lockedLiving.m_20191_())&&qualified.test(lockedLiving))targets.add(lockedLiving);int remaining=Math.max(0,targetLimit-targets.size());if(remaining>0)targets.addAll(boundedLivingScan(level,scan,target->(lockedId==null||!lockedId.equals(target.m_20148_()))&&qualified.test(target),remaining));targets.sort(Comparator.comparingDouble((LivingEntity target)->horizontalDistanceSqr(center,target.m_20182_())).thenComparingInt(Entity::m_19879_));int hurt=0,shielded=0;LightningArcHandler.AreaBarrierPulseContext barrierPulse=new LightningArcHandler.AreaBarrierPulseContext();Vec3 sky=center.m_82520_(0D,16D,0D);for(LivingEntity target:targets){int oldInvulnerable=target.f_19802_;boolean privilegedInjection=WaterPrisonHandler.findActivePrison(level,target)!=null;target.f_19802_=0;LightningArcHandler.ResolvedLightningHit result=LightningArcHandler.resolveSingleLightningHit(level,carrier,owner,sky,target,carrier.attemptedDamage(),barrierPulse);if(result.shieldIntercepted())shielded++;if(result.hurtAccepted())hurt++;if(privilegedInjection||!result.hurtAccepted())target.f_19802_=Math.max(target.f_19802_,oldInvulnerable);}
 // The strike sound's pitch is lower when at least one target was hurt.
 spawnStrikeFeedback(level,carrier,hurt);return new StrikeResult(targets.size(),hurt,shielded);
}
/**
 * Tests a vertical cylinder: between 2 below and 18 above the center, and within 36 blocks
 * horizontally, since 1296 is 36 squared. A target at dx 30, dz 20 scores 1300, so it is outside
 * even though it lies inside the scan box.
 */
public static boolean isInsideDomain(@Nullable NineHeavensThunderPrisonEntity domain,@Nullable Vec3 position){if(domain==null||position==null||!domain.isActivePhase())return false;Vec3 center=domain.center();double dy=position.f_82480_-center.f_82480_;if(dy<-2.0000001D||dy>18.0000001D)return false;return horizontalDistanceSqr(center,position)<=1296.0000001D;}
/**
 * The owner, targets in another level, and members of the domain's sect are never tracked. A
 * target held by an active water prison is tracked without the soul and sect combat checks that
 * apply to everyone else.
 */
private static boolean canDomainTrack(ServerLevel level,NineHeavensThunderPrisonEntity domain,LivingEntity owner,LivingEntity target){if(target==owner||target.m_9236_()!=owner.m_9236_()||!target.m_6084_()||target.m_213877_()||target.m_5833_()||!target.m_6087_())return false;String sectId=domain.ownerSectId();if(!sectId.isBlank()&&sectId.equals(SectSavedData.get(level).sectIdOf(target)))return false;if(com.teldavo.cultivation.entity.summon.SummonOwnerRules.isOwnCreatureOrMount(owner,target))return false;if(WaterPrisonHandler.findActivePrison(level,target)!=null)return true;return SoulStateHandler.canOrdinaryAffect(owner,target)&&SectCombatHandler.canTargetOffensiveEffect(owner,target);}
/**
 * Compares against the sect id stored on the domain when it was cast, not the owner's current
 * sect, and a blank id matches no one.
 */
private static boolean isSameSectSnapshot(ServerLevel level,NineHeavensThunderPrisonEntity domain,LivingEntity target){String sectId=domain.ownerSectId();return !sectId.isBlank()&&sectId.equals(SectSavedData.get(level).sectIdOf(target));}
/**
 * Warnings are due at dwell 50, then 80, 110, 140 and 170, then 185, 200, 215 and every 15 ticks
 * after. Dwell ticks 180 to 184 are a quiet gap.
 */
public static boolean warningDueAtDwell(int dwellTicks){if(dwellTicks==50)return true;if(dwellTicks>=SLOW_PHASE_END_TICKS&&dwellTicks<MEDIUM_PHASE_END_TICKS)return(dwellTicks-SLOW_PHASE_END_TICKS)%MEDIUM_INTERVAL_TICKS==0;if(dwellTicks>=MEDIUM_PHASE_END_TICKS+5)return(dwellTicks-(MEDIUM_PHASE_END_TICKS+5))%FAST_INTERVAL_TICKS==0;return false;}
/**
 * Maps a dwell count to its phase interval: 60 below 80 ticks, 30 below 180, otherwise 15.
 */
public static int intervalForDwell(int dwellTicks){if(dwellTicks<SLOW_PHASE_END_TICKS)return SLOW_INTERVAL_TICKS;if(dwellTicks<MEDIUM_PHASE_END_TICKS)return MEDIUM_INTERVAL_TICKS;return FAST_INTERVAL_TICKS;}
/**
 * The first warning, at dwell 50, is tier 0; the one at 80 is tier 1; the one at 185 and every
 * later one is tier 2.
 */
public static int threatTierForDwell(int dwellTicks){if(dwellTicks<SLOW_PHASE_END_TICKS)return 0;if(dwellTicks<MEDIUM_PHASE_END_TICKS)return 1;return 2;}
/**
 * Chunk forcing is strict for a new cast, and the domain is indexed only after its chunk is
 * forced.
 */
private static boolean registerNew(ServerLevel level,NineHeavensThunderPrisonEntity domain){if(!ensureForcedChunk(level,domain,true))return false;ACTIVE_DOMAINS.computeIfAbsent(level.m_46472_(),ignored->ConcurrentHashMap.newKeySet()).add(domain);UUID owner=domain.ownerUuid();if(owner!=null)ACTIVE_BY_OWNER.put(owner,domain);return true;}
/**
 * Chunk forcing is lenient for a reloaded domain. A failed weather heartbeat ends the domain. If
 * the owner already has a different active domain, the one with the higher generation wins, then
 * the higher UUID: generation 1200 beats 900, and the loser is finished with REPLACED.
 */
private static void registerLoaded(ServerLevel level,NineHeavensThunderPrisonEntity domain){if(!ensureForcedChunk(level,domain,false)){finish(domain,NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP);return;}ACTIVE_DOMAINS.computeIfAbsent(level.m_46472_(),ignored->ConcurrentHashMap.newKeySet()).add(domain);if(!domain.heartbeatWeatherLease(level)){finish(domain,NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP);return;}UUID ownerId=domain.ownerUuid();if(ownerId==null)return;NineHeavensThunderPrisonEntity current=activeDomain(ownerId);if(current!=null&&current!=domain){int newer=Comparator.comparingLong(NineHeavensThunderPrisonEntity::generation).thenComparing(Entity::m_20148_).compare(domain,current);if(newer>0){ACTIVE_BY_OWNER.put(ownerId,domain);finish(current,NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED);}else finish(domain,NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED);return;}ACTIVE_BY_OWNER.put(ownerId,domain);}
/**
 * The owner entry is removed only if it still points at this domain.
 */
private static void unregister(ServerLevel level,NineHeavensThunderPrisonEntity domain){Set<NineHeavensThunderPrisonEntity> set=ACTIVE_DOMAINS.get(level.m_46472_());if(set!=null)set.remove(domain);UUID ownerId=domain.ownerUuid();if(ownerId!=null)ACTIVE_BY_OWNER.remove(ownerId,domain);}
/**
 * Each domain wants exactly the chunk that contains its center. If that matches the record, no
 * Forge calls are made; otherwise the old chunks are released before the new one is forced. In
 * strict mode, a refused force rolls back and drops the record. In lenient mode, the desired set
 * is recorded even when forcing fails.
 */
private static boolean ensureForcedChunk(ServerLevel level,NineHeavensThunderPrisonEntity domain,boolean newRuntime){if(level==null||domain==null||domain.m_213877_())return false;Vec3 center=domain.center();ChunkPos center2=new ChunkPos(BlockPos.m_274446_(center));Set<ForcedChunk> desired=Set.of(new ForcedChunk(level,center2.f_45578_,center2.f_45579_));Set<ForcedChunk> old=FORCED_CHUNKS.get(domain.m_20148_());if(desired.equals(old))return true;if(old!=null)for(ForcedChunk chunk:old)ForgeChunkManager.forceChunk(chunk.level(),"teldavo_cultivation",domain.m_20148_(),chunk.x(),chunk.z(),false,true);Set<ForcedChunk> admitted=new HashSet<>();for(ForcedChunk chunk:desired){boolean ok=ForgeChunkManager.forceChunk(level,"teldavo_cultivation",domain.m_20148_(),chunk.x(),chunk.z(),true,true);if(newRuntime&&!ok){for(ForcedChunk rollback:admitted)ForgeChunkManager.forceChunk(level,"teldavo_cultivation",domain.m_20148_(),rollback.x(),rollback.z(),false,true);FORCED_CHUNKS.remove(domain.m_20148_());return false;}admitted.add(chunk);}FORCED_CHUNKS.put(domain.m_20148_(),Set.copyOf(desired));return true;}
private static void releaseForcedChunk(NineHeavensThunderPrisonEntity domain){Set<ForcedChunk> old=FORCED_CHUNKS.remove(domain.m_20148_());if(old==null)return;for(ForcedChunk chunk:old)ForgeChunkManager.forceChunk(chunk.level(),"teldavo_cultivation",domain.m_20148_(),chunk.x(),chunk.z(),false,true);}
/**
 * Only an active domain that accepts beginRelease is finished, and a null or ACTIVE reason is
 * treated as TEST_CLEANUP. Only TEST_CLEANUP discards the entity at once; the other reasons leave
 * it in the level.
 */
public static boolean finish(@Nullable NineHeavensThunderPrisonEntity domain,@Nullable NineHeavensThunderPrisonEntity.ReleaseReason reason){if(domain==null||!domain.isActivePhase())return false;NineHeavensThunderPrisonEntity.ReleaseReason normalized=(reason==null||reason==NineHeavensThunderPrisonEntity.ReleaseReason.ACTIVE)?NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP:reason;if(!domain.beginRelease(normalized))return false;if(domain.m_9236_()instanceof ServerLevel level){domain.releaseWeatherLease(level);unregister(level,domain);AMBIENT_STRIKE_STATS.remove(domain.m_20148_());spawnTerminalFeedback(level,domain,normalized);if(normalized==NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED)notifyExpired(level.m_7654_(),domain.ownerUuid());}if(normalized==NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP)domain.discardImmediately();return true;}
/**
 * INVALID_GROUND, ENEMY_DOME and SPAWN_REJECTED all show the same unavailable message.
 */
private static void notifyFailure(@Nullable ServerPlayer player,FailureReason reason){if(player==null||reason==null||reason==FailureReason.SUCCESS)return;String key=switch(reason){case CASTER_LOCKED->"message.teldavo_cultivation.nine_heavens_thunder_prison.locked";case ACTIVE_DOMAIN->"message.teldavo_cultivation.nine_heavens_thunder_prison.active";case INVALID_GROUND,ENEMY_DOME,SPAWN_REJECTED->"message.teldavo_cultivation.nine_heavens_thunder_prison.unavailable";case SUCCESS->null;};if(key!=null)player.m_5661_(Component.m_237115_(key),true);}
/**
 * Looks for the owner in every level and messages only a ServerPlayer; an NPC owner gets nothing.
 */
private static void notifyExpired(MinecraftServer server,@Nullable UUID ownerId){if(server==null||ownerId==null)return;for(ServerLevel level:server.m_129785_()){Entity entity=level.m_8791_(ownerId);if(entity instanceof ServerPlayer player){player.m_5661_(Component.m_237115_("message.teldavo_cultivation.nine_heavens_thunder_prison.expired"),true);return;}}}
/**
 * The deployment sounds play under PLAYERS for a player caster and under HOSTILE for anyone else.
 */
private static void spawnDeploymentFeedback(ServerLevel level,LivingEntity caster,NineHeavensThunderPrisonEntity domain){Vec3 center=domain.center();SoundSource source=caster instanceof Player?SoundSource.PLAYERS:SoundSource.HOSTILE;level.m_6263_(null,center.f_82479_,center.f_82480_,center.f_82481_,SoundEvents.f_12090_,source,1.25F,.62F);level.m_6263_(null,center.f_82479_,center.f_82480_,center.f_82481_,SoundEvents.f_11736_,source,.85F,.72F);level.m_8767_(VIOLET_SPARK,center.f_82479_,center.f_82480_+.2D,center.f_82481_,72,2D,.25D,2D,.02D);}
private static void spawnWarningFeedback(ServerLevel level,NineHeavensThunderStrikeEntity carrier){Vec3 position=carrier.lockedPosition();level.m_6263_(null,position.f_82479_,position.f_82480_,position.f_82481_,SoundEvents.f_12376_,SoundSource.HOSTILE,.16F,1.65F-carrier.threatTier()*.12F);}
private static void spawnStrikeFeedback(ServerLevel level,NineHeavensThunderStrikeEntity carrier,int hurt){Vec3 position=carrier.lockedPosition();level.m_6263_(null,position.f_82479_,position.f_82480_,position.f_82481_,SoundEvents.f_12089_,SoundSource.HOSTILE,.75F,hurt>0?.92F:1.16F);level.m_6263_(null,position.f_82479_,position.f_82480_,position.f_82481_,SoundEvents.f_12090_,SoundSource.HOSTILE,.42F,1.35F);level.m_8767_(ParticleTypes.f_175830_,position.f_82479_,position.f_82480_+.15D,position.f_82481_,18,.65D,.18D,.65D,.08D);}
public static void processAmbientStrikeTick(ServerLevel level,NineHeavensThunderPrisonEntity domain){
 // Ambient strikes start only once the domain's active age reaches one interval of 20 ticks.
 if(level==null||domain==null||domain.m_9236_()!=level||domain.m_213877_()||!domain.isActivePhase()||domain.activeAge()<AMBIENT_STRIKE_INTERVAL_TICKS)return;
 // The seed offset staggers domains. With seed 7 the offset is 7, so the domain is due at ages 33,
 // 53, 73 and so on; age 13 is skipped because of the 20-tick minimum.
 int offset=Math.floorMod(domain.visualSeed(),AMBIENT_STRIKE_INTERVAL_TICKS);boolean due=Math.floorMod(domain.activeAge()+offset,AMBIENT_STRIKE_INTERVAL_TICKS)==0;
 // A due tick counts one cadence cycle only when no strike is already pending, so a cycle that is
 // held up is never counted twice.
 if(due&&!domain.ambientStrikePending()){domain.setAmbientStrikePending(true);AMBIENT_STRIKE_STATS.compute(domain.m_20148_(),(id,old)->(old==null?AmbientStrikeStats.EMPTY:old).withCycle());}
 // The pending flag stays set until a bolt actually spawns, so a missing owner, no usable point or
 // a refused budget is retried on every later tick.
 if(!domain.ambientStrikePending())return;
 LivingEntity owner=domain.owner(level);if(owner==null||!owner.m_6084_()||owner.m_213877_()||owner.m_9236_()!=level)return;
 Vec3 point=ambientStrikePoint(level,domain);if(point==null)return;
 AmbientAttempt attempt=spawnAmbientStrike(level,domain,owner,point);
 if(attempt.spawned())domain.setAmbientStrikePending(false);
}
/**
 * Bypasses the cadence and the pending flag but still goes through the settlement budget.
 */
public static StrikeResult spawnAmbientStrikeForGameTest(ServerLevel level,NineHeavensThunderPrisonEntity domain,Vec3 point){LivingEntity owner=domain==null?null:domain.owner(level);if(level==null||domain==null||owner==null||point==null||!finite(point)||!domain.isActivePhase())return StrikeResult.EMPTY;return spawnAmbientStrike(level,domain,owner,point).result();}
/**
 * Admission is checked before the bolt is created, so a refused budget spawns nothing. The bolt
 * itself deals zero damage and is marked as controlled so the weather suppression in onEntityJoin
 * lets it through. Damage comes only from resolveAmbientStrike.
 */
private static AmbientAttempt spawnAmbientStrike(ServerLevel level,NineHeavensThunderPrisonEntity domain,LivingEntity owner,Vec3 point){SettlementAdmission ticket=admitSettlement(level,true);if(ticket==null)return AmbientAttempt.DEFERRED;LightningBolt bolt=EntityType.f_20465_.m_20615_(level);if(bolt==null)return AmbientAttempt.DEFERRED;bolt.m_6027_(point.f_82479_,point.f_82480_,point.f_82481_);bolt.m_20874_(true);bolt.setDamage(0F);ControlledLightningHelper.mark(bolt);if(owner instanceof ServerPlayer player)bolt.m_20879_(player);GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(domain,bolt);if(!level.m_7967_(bolt)||bolt.m_213877_()){bolt.m_146870_();return AmbientAttempt.DEFERRED;}StrikeResult result=resolveAmbientStrike(level,domain,bolt,owner,point,ticket.targetSlots());commitSettledTargets(level,result.consideredTargets());AMBIENT_STRIKE_STATS.compute(domain.m_20148_(),(id,old)->(old==null?AmbientStrikeStats.EMPTY:old).withBolt(result));return new AmbientAttempt(true,result);}
/**
 * The cycle index is the active age divided by 20, at least 1. Each of up to 8 seeded tries picks
 * an angle u times 2π and a distance of the square root of u times 35, which spreads points evenly
 * over the disc. If every try fails, the center column is used.
 */
@Nullable private static Vec3 ambientStrikePoint(ServerLevel level,NineHeavensThunderPrisonEntity domain){Vec3 center=domain.center();int cycle=Math.max(1,domain.activeAge()/AMBIENT_STRIKE_INTERVAL_TICKS);for(int attempt=0;attempt<AMBIENT_POINT_ATTEMPTS;attempt++){int hash=mix32(domain.visualSeed()^(cycle*0x632BE5AB)^(attempt*0x51D7348D));double angle=unitDouble(hash^0x18A1)*6.2831854820251465D; double distance=Math.sqrt(unitDouble(hash^0x18A2))*35D;int x=Mth.m_14107_(center.f_82479_+Math.cos(angle)*distance),z=Mth.m_14107_(center.f_82481_+Math.sin(angle)*distance);Vec3 candidate=loadedAmbientColumn(level,domain,x,z);if(candidate!=null)return candidate;}return loadedAmbientColumn(level,domain,Mth.m_14107_(center.f_82479_),Mth.m_14107_(center.f_82481_));}
/**
 * The column is rejected if its chunk lookup is null or the probe at the center's height fails the
 * border or m_143340_ tests. The point sits one block above the heightmap, clamped to the domain's
 * band: with a center y of 64 and a surface at 90, y becomes 82.
 */
@Nullable private static Vec3 loadedAmbientColumn(ServerLevel level,NineHeavensThunderPrisonEntity domain,int x,int z){LevelChunk chunk=level.m_7726_().m_7131_(x>>4,z>>4);if(chunk==null)return null;BlockPos probe=new BlockPos(x,Mth.m_14107_(domain.center().f_82480_),z);if(!level.m_6857_().m_61937_(probe)||!level.m_143340_(probe))return null;int surfaceAirY=chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x&15,z&15)+1;double y=Mth.m_14008_(surfaceAirY,domain.center().f_82480_-2D,domain.center().f_82480_+18D);return new Vec3(x+.5D,y,z+.5D);}
private static StrikeResult resolveAmbientStrike(ServerLevel level,NineHeavensThunderPrisonEntity domain,LightningBolt visualBolt,LivingEntity owner,Vec3 point,int targetLimit){
 // The scan box reaches 3 blocks on every axis, with a 3-block horizontal radius filter; unlike
 // carrier strikes, there is no locked target. Damage comes from the domain's stored value, and
 // the sky origin is 16 blocks above the point.
 AABB scan=new AABB(point,point).m_82377_(AMBIENT_STRIKE_RADIUS,AMBIENT_STRIKE_RADIUS,AMBIENT_STRIKE_RADIUS);double radiusSqr=AMBIENT_STRIKE_RADIUS*AMBIENT_STRIKE_RADIUS+1.0E-7D;List<LivingEntity> targets=boundedLivingScan(level,scan,target->LightningArcHandler.isValidLightningTarget(owner,target)&&!com.teldavo.cultivation.entity.summon.SummonOwnerRules.isOwnCreatureOrMount(owner,target)&&GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(domain,target)&&!isSameSectSnapshot(level,domain,target)&&horizontalDistanceSqr(point,target.m_20182_())<=radiusSqr,targetLimit);targets.sort(Comparator.comparingDouble((LivingEntity target)->horizontalDistanceSqr(point,target.m_20182_())).thenComparingInt(Entity::m_19879_));int hurt=0,shielded=0;LightningArcHandler.AreaBarrierPulseContext barrierPulse=new LightningArcHandler.AreaBarrierPulseContext();Vec3 sky=point.m_82520_(0D,16D,0D);
 // The damage-timer reset and restore follow the same rule as in resolveStrike.
 for(LivingEntity target:targets){int oldInvulnerable=target.f_19802_;boolean privilegedInjection=WaterPrisonHandler.findActivePrison(level,target)!=null;target.f_19802_=0;LightningArcHandler.ResolvedLightningHit result=LightningArcHandler.resolveSingleLightningHit(level,visualBolt,owner,sky,target,domain.attemptedDamage(),barrierPulse);if(result.shieldIntercepted())shielded++;if(result.hurtAccepted())hurt++;if(privilegedInjection||!result.hurtAccepted())target.f_19802_=Math.max(target.f_19802_,oldInvulnerable);}
 level.m_8767_(ParticleTypes.f_175830_,point.f_82479_,point.f_82480_+.15D,point.f_82481_,12,.85D,.25D,.85D,.08D);return new StrikeResult(targets.size(),hurt,shielded);
}
/**
 * TEST_CLEANUP releases quietly; every other reason plays the collapse sound and the spark burst.
 */
private static void spawnTerminalFeedback(ServerLevel level,NineHeavensThunderPrisonEntity domain,NineHeavensThunderPrisonEntity.ReleaseReason reason){if(reason==NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP)return;Vec3 center=domain.center();level.m_6263_(null,center.f_82479_,center.f_82480_,center.f_82481_,SoundEvents.f_11738_,SoundSource.PLAYERS,.72F,.58F);level.m_8767_(VIOLET_SPARK,center.f_82479_,center.f_82480_+7D,center.f_82481_,54,5.5D,5D,5.5D,.015D);}
@SubscribeEvent public static void onEntityJoin(EntityJoinLevelEvent event){if(!(event.getLevel()instanceof ServerLevel level))return;if(event.getEntity()instanceof LightningBolt bolt&&shouldSuppressWeatherLightning(level,bolt,ForgeGameTestHooks.isGametestServer()))event.setCanceled(true);}
/**
 * Only applies in the level returned by the server's m_129783_(), while any weather lease is
 * active and outside game-test servers. Bolts with a non-null m_147158_() or marked by
 * ControlledLightningHelper, such as ambient bolts, are let through.
 */
public static boolean shouldSuppressWeatherLightning(ServerLevel level,LightningBolt bolt,boolean gameTestServer){return !gameTestServer&&level!=null&&level==level.m_7654_().m_129783_()&&NineHeavensThunderWeatherSavedData.hasActiveLease(level.m_7654_())&&bolt!=null&&bolt.m_147158_()==null&&!ControlledLightningHelper.isControlled(bolt);}
/**
 * A domain always leaves the indexes, but unloading into its chunk keeps the lease, the stats and
 * the forced chunk, so registerLoaded can resume it after reload.
 */
@SubscribeEvent public static void onEntityLeave(EntityLeaveLevelEvent event){if(!(event.getLevel()instanceof ServerLevel level)||!(event.getEntity()instanceof NineHeavensThunderPrisonEntity domain))return;unregister(level,domain);if(domain.m_146911_()!=Entity.RemovalReason.UNLOADED_TO_CHUNK){domain.releaseWeatherLease(level);AMBIENT_STRIKE_STATS.remove(domain.m_20148_());releaseForcedChunk(domain);}}
/**
 * Runs at the start of each server level tick and prunes removed, released or moved domains;
 * computeIfAbsent leaves an empty set for levels that had none.
 */
@SubscribeEvent public static void onLevelTick(TickEvent.LevelTickEvent event){if(event.phase!=TickEvent.Phase.START||event.level.f_46443_||!(event.level instanceof ServerLevel level))return;ACTIVE_DOMAINS.computeIfAbsent(level.m_46472_(),ignored->ConcurrentHashMap.newKeySet()).removeIf(domain->domain.m_213877_()||!domain.isActivePhase()||domain.m_9236_()!=level);}
@SubscribeEvent public static void onServerStopped(ServerStoppedEvent event){ACTIVE_DOMAINS.clear();ACTIVE_BY_OWNER.clear();FORCED_CHUNKS.clear();SETTLEMENT_BUDGETS.clear();AMBIENT_STRIKE_STATS.clear();}
/**
 * The entity list is copied before anything is discarded, so entities are not removed while the
 * level's iterator is in use. Only this level's forced chunks are released. Stats entries are kept
 * only for UUIDs that resolve here to something other than a domain.
 */
public static void clearForGameTest(ServerLevel level){if(level==null)return;List<Entity> loaded=new ArrayList<>();level.m_8583_().forEach(loaded::add);for(Entity entity:loaded)if(entity instanceof NineHeavensThunderPrisonEntity domain){if(domain.isActivePhase())finish(domain,NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP);domain.discardImmediately();}else if(entity instanceof NineHeavensThunderStrikeEntity carrier)carrier.m_146870_();ACTIVE_DOMAINS.remove(level.m_46472_());ACTIVE_BY_OWNER.entrySet().removeIf(entry->entry.getValue()==null||entry.getValue().m_9236_()==level||entry.getValue().m_213877_());FORCED_CHUNKS.entrySet().removeIf(entry->{Set<ForcedChunk> chunks=entry.getValue();if(!chunks.stream().anyMatch(chunk->chunk.level()==level))return false;for(ForcedChunk chunk:chunks)if(chunk.level()==level)ForgeChunkManager.forceChunk(level,"teldavo_cultivation",entry.getKey(),chunk.x(),chunk.z(),false,true);return true;});SETTLEMENT_BUDGETS.remove(level.m_46472_());AMBIENT_STRIKE_STATS.entrySet().removeIf(entry->{Entity entity=level.m_8791_(entry.getKey());return entity==null||entity instanceof NineHeavensThunderPrisonEntity;});}
/**
 * Strikes are ordered by sequence and then UUID, and an immutable copy is returned.
 */
public static List<NineHeavensThunderStrikeEntity> strikesForDomainForGameTest(ServerLevel level,UUID domainId){if(level==null||domainId==null)return List.of();List<NineHeavensThunderStrikeEntity> result=new ArrayList<>();level.m_8583_().forEach(entity->{if(entity instanceof NineHeavensThunderStrikeEntity strike&&domainId.equals(strike.domainUuid())&&!strike.m_213877_())result.add(strike);});result.sort(Comparator.comparingInt(NineHeavensThunderStrikeEntity::sequence).thenComparing(Entity::m_20148_));return List.copyOf(result);}
/**
 * The search stops after the first match. The search box is the visual volume widened by the
 * strike radius, so carriers near the rim are found.
 */
public static boolean hasUnresolvedStrikes(ServerLevel level,NineHeavensThunderPrisonEntity domain){if(level==null||domain==null)return false;UUID domainId=domain.m_20148_();List<NineHeavensThunderStrikeEntity> one=new ArrayList<>(1);level.m_260826_(EntityTypeTest.m_156916_(NineHeavensThunderStrikeEntity.class),visualVolume(domain.center()).m_82400_(STRIKE_RADIUS),strike->!strike.m_213877_()&&!strike.resolved()&&domainId.equals(strike.domainUuid()),one,1);return !one.isEmpty();}
/**
 * The cap is clamped to 0..256, and a cap of zero or less returns an empty list without scanning.
 */
private static List<LivingEntity> boundedLivingScan(ServerLevel level,AABB bounds,Predicate<LivingEntity> predicate,int maximum){int limit=Mth.m_14045_(maximum,0,MAX_TRACKED_TARGETS_PER_DOMAIN_TICK);if(level==null||bounds==null||predicate==null||limit<=0)return List.of();List<LivingEntity> result=new ArrayList<>(limit);level.m_260826_(EntityTypeTest.m_156916_(LivingEntity.class),bounds,predicate,result,limit);return result;}
/**
 * Reserves one strike slot now; targets are charged later by commitSettledTargets. Per tick the
 * caps are 8 strikes and 4 ambient strikes. Target slots are min(32, 128 minus targets used), so
 * 110 used leaves 18 slots and 128 used refuses.
 */
@Nullable private static SettlementAdmission admitSettlement(ServerLevel level,boolean ambient){long now=level.m_46467_();SettlementBudget budget=SETTLEMENT_BUDGETS.compute(level.m_46472_(),(ignored,old)->old!=null&&old.tick()==now?old:new SettlementBudget(now,0,0,0));if(budget==null||budget.strikes()>=MAX_STRIKE_SETTLEMENTS_PER_LEVEL_TICK||ambient&&budget.ambientStrikes()>=MAX_AMBIENT_STRIKES_PER_LEVEL_TICK)return null;int targetSlots=Math.min(MAX_AOE_TARGETS_PER_STRIKE,Math.max(0,MAX_AOE_TARGETS_PER_LEVEL_TICK-budget.aoeTargets()));if(targetSlots<=0)return null;SETTLEMENT_BUDGETS.put(level.m_46472_(),new SettlementBudget(now,budget.strikes()+1,budget.ambientStrikes()+(ambient?1:0),budget.aoeTargets()));return new SettlementAdmission(targetSlots);}
/**
 * A commit left over from an earlier tick is ignored, and the level's target total never goes
 * above 128.
 */
private static void commitSettledTargets(ServerLevel level,int targets){if(level==null||targets<=0)return;long now=level.m_46467_();SETTLEMENT_BUDGETS.computeIfPresent(level.m_46472_(),(ignored,old)->old.tick()!=now?old:new SettlementBudget(now,old.strikes(),old.ambientStrikes(),Math.min(MAX_AOE_TARGETS_PER_LEVEL_TICK,old.aoeTargets()+targets)));}
public static AmbientStrikeStats ambientStrikeStatsForGameTest(@Nullable NineHeavensThunderPrisonEntity domain){return domain==null?AmbientStrikeStats.EMPTY:AMBIENT_STRIKE_STATS.getOrDefault(domain.m_20148_(),AmbientStrikeStats.EMPTY);}
/**
 * Integer bit mixer used to turn the seed, cycle and attempt into spread-out hashes for ambient
 * point selection.
 */
private static int mix32(int value){value^=value>>>16;value*=0x7FEB352D;value^=value>>>15;value*=0x846CA68B;return value^(value>>>16);}
/**
 * Clearing the sign bit and dividing by Integer.MAX_VALUE maps the mixed hash into 0..1 inclusive.
 */
private static double unitDouble(int hash){return(mix32(hash)&Integer.MAX_VALUE)/(double)Integer.MAX_VALUE;}
private static double horizontalDistanceSqr(Vec3 a,Vec3 b){double dx=a.f_82479_-b.f_82479_,dz=a.f_82481_-b.f_82481_;return dx*dx+dz*dz;}
/**
 * Rejects null and any vector with a NaN or infinite component.
 */
private static boolean finite(Vec3 v){return v!=null&&Double.isFinite(v.f_82479_)&&Double.isFinite(v.f_82480_)&&Double.isFinite(v.f_82481_);}
public enum FailureReason{SUCCESS,CASTER_LOCKED,ACTIVE_DOMAIN,INVALID_GROUND,ENEMY_DOME,SPAWN_REJECTED}
/**
 * success() also requires both center and volume, so a SUCCESS reason with null fields still
 * counts as a failure.
 */
public record PlacementResult(FailureReason reason,@Nullable Vec3 center,@Nullable AABB volume){public boolean success(){return reason==FailureReason.SUCCESS&&center!=null&&volume!=null;}private static PlacementResult failure(FailureReason r){return new PlacementResult(r,null,null);}}
public record CastResult(boolean success,FailureReason reason,@Nullable NineHeavensThunderPrisonEntity domain){private static CastResult failure(FailureReason reason){return new CastResult(false,reason,null);}}
/**
 * consideredTargets counts every entity picked for the strike; hurtTargets and shieldedTargets
 * count those whose hit was accepted or intercepted.
 */
public record StrikeResult(int consideredTargets,int hurtTargets,int shieldedTargets){public static final StrikeResult EMPTY=new StrikeResult(0,0,0);}
private record ForcedChunk(ServerLevel level,int x,int z){}
/**
 * One snapshot per level per game tick; a new tick value starts every count at zero.
 */
private record SettlementBudget(long tick,int strikes,int ambientStrikes,int aoeTargets){}
private record LoadedRay(Vec3 end){}
private record SettlementAdmission(int targetSlots){}
/**
 * DEFERRED means no bolt spawned, so the pending flag stays set.
 */
private record AmbientAttempt(boolean spawned,StrikeResult result){private static final AmbientAttempt DEFERRED=new AmbientAttempt(false,StrikeResult.EMPTY);}
/**
 * Cycles are counted on due ticks and bolts on each spawn, so cadenceCycles minus visualBolts is
 * the number of cycles still waiting to fire.
 */
public record AmbientStrikeStats(long cadenceCycles,long visualBolts,long consideredTargets,long hurtTargets){public static final AmbientStrikeStats EMPTY=new AmbientStrikeStats(0L,0L,0L,0L);private AmbientStrikeStats withCycle(){return new AmbientStrikeStats(cadenceCycles+1L,visualBolts,consideredTargets,hurtTargets);}private AmbientStrikeStats withBolt(StrikeResult result){return new AmbientStrikeStats(cadenceCycles,visualBolts+1L,consideredTargets+result.consideredTargets(),hurtTargets+result.hurtTargets());}}
}
