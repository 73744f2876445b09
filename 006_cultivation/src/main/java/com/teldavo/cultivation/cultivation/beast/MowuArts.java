/*
 * Runs the Mowu channelled arts on the server: corrupting a corpse into a new Mowu beast, and
 * fusing the caster with another eligible beast. begin, or the autonomous think routine, picks a
 * target. channel then records a Job in the shared JOBS map. The living-tick handler re-checks
 * that job every tick and draws ritual effects. After CHANNEL_TICKS it runs fuse or corrupt. A
 * game-time stamp under "MowuFusionAfter171" in persistent data throttles fusion. The death
 * handler defers its work through CommittedDeathLedger: splitting into lower-realm beasts,
 * converting slain victims and marking their corpses. finishDeath completes a Mowu's own split.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.tower.SealedBeastFactory;
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.cultivation.yuling.YulingArts;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BeastStrikeKinds;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.fumo.FumoPurgeService;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.MowuFusionProgressPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.tianku.BannerProjections;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Subscribing the class to the Forge event bus makes leave, tick and death run as static event
 * handlers.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MowuArts {
    /**
     * Holds the realm, sub-stage and loose-immortal tribulation count used as a death snapshot,
     * and also as the starting state passed to create.
     */
    public record DeathRealm(Realm realm, SubStage sub, int loose) {}
    /**
     * target is the corpse or the fusion partner, ready is the game time at which the channel
     * completes, and fusion selects fuse over corrupt at completion.
     */
    private record Job(Entity target, long ready, boolean fusion) {}
    /**
     * channel sets ready to now plus this value, so a channel started at time 1000 completes on
     * the first tick at or after 1040.
     */
    public static final int CHANNEL_TICKS = 40;
    /** Casters currently channelling, weakly keyed so unloaded entities drop out. */
    private static final Map<LivingEntity, Job> JOBS = new WeakHashMap<>();

    /**
     * Players are read from their capability, falling back to MORTAL/EARLY/0 when it is absent;
     * CultivatorLike entities report their own values; every other entity gets MORTAL/EARLY/0.
     */
    public static DeathRealm snapshot(LivingEntity entity) {
        if (entity instanceof Player player) return CultivationCapability.get(player).map(data ->
                new DeathRealm(data.getRealm(), data.getSubStage(), data.getLooseImmortalTribulations())).orElse(new DeathRealm(Realm.MORTAL, SubStage.EARLY, 0));
        if (entity instanceof CultivatorLike like) return new DeathRealm(like.getRealm(), like.getSubStage(), like.getLooseImmortalTribulations());
        return new DeathRealm(Realm.MORTAL, SubStage.EARLY, 0);
    }

    /**
     * Only reflects JOBS, not MowuPlayerArts; begin checks the latter separately.
     */
    public static boolean busy(LivingEntity entity) { return JOBS.containsKey(entity); }

    /**
     * Requires a server level, the actor passing m_6084_, the spell learned and no current job.
     * Player-art spells are handed to MowuPlayerArts before its busy check, and the command spell
     * goes to MowuOrders. Only corrupt and fusion reach aim and channel, and any other spell
     * returns false.
     */
    public static boolean begin(LivingEntity actor, Spell spell) {
        if (!(actor.m_9236_() instanceof ServerLevel) || !actor.m_6084_()
                || !BeastDivineAccess.learned(actor, spell) || busy(actor)) return false;
        if (MowuPlayerArts.isArt(spell)) return MowuPlayerArts.begin(actor, spell);
        if (MowuPlayerArts.busy(actor)) return false;
        if (spell == Spell.MOWU_COMMAND) return MowuOrders.cast(actor);
        if (spell != Spell.MOWU_CORRUPT && spell != Spell.MOWU_FUSION) return false;
        // The fusion flag switches aim between living beasts and corpses.
        Entity target = MowuArts.aim(actor, spell == Spell.MOWU_FUSION);
        return target != null && channel(actor, target, spell == Spell.MOWU_FUSION);
    }

    /**
     * Casts a 12-unit segment from the actor's m_146892_ point along its m_20154_ vector. The
     * first block hit sets the starting best distance, so entities beyond that block are never
     * picked.
     */
    public static Entity aim(LivingEntity actor, boolean fusion) {
        Vec3 start = actor.m_146892_(); Vec3 end = start.m_82549_(actor.m_20154_().m_82490_(12.0));
        // On a server level the clip goes through ChunkResidency.residentClip; other levels use
        // the level's own clip.
        BlockHitResult block = actor.m_9236_() instanceof ServerLevel sl
                ? ChunkResidency.residentClip(sl, start, end, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, actor)
                : actor.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, actor));
        // When the clip misses, its location is the segment end, so best is still finite and any
        // entity crossed by the segment can beat it.
        double best = start.m_82557_(block.m_82450_()); Entity chosen = null;
        // Candidates come from the actor's box stretched along the segment and grown by 1. For
        // fusion they are living entities passing the three state checks; otherwise they are
        // corpses.
        for (Entity entity : actor.m_9236_().m_6249_(actor, actor.m_20191_().m_82369_(end.m_82546_(start)).m_82400_(1.0),
                candidate -> fusion ? candidate instanceof LivingEntity living && living.m_6084_() && !living.m_5833_() && living.m_6087_()
                        : candidate instanceof CorpseEntity)) {
            // Each box is grown by 0.25 to make aiming lenient; a box the segment misses gets
            // Double.MAX_VALUE and cannot be chosen.
            Optional<Vec3> hit = entity.m_20191_().m_82400_(0.25).m_82371_(start, end);
            // A box containing the start point scores 0, so an overlapping entity wins. Ties keep
            // the earlier candidate because the comparison is strict.
            double distance = entity.m_20191_().m_82390_(start) ? 0.0 : hit.map(start::m_82557_).orElse(Double.MAX_VALUE);
            if (distance < best) { best = distance; chosen = entity; }
        }
        // If the closest living hit is not a beast by MowuFusion.beast, the result is null; it
        // does not fall back to the next candidate.
        return fusion && chosen instanceof LivingEntity living && !MowuFusion.beast(living) ? null : chosen;
    }

    public static boolean eligible(LivingEntity actor, MowuEntity target) { return eligible(actor, (LivingEntity) target); }
    /**
     * Rejects a non-beast, a target from another level, a caster without the fusion art, or a
     * target whose fusion stamp lies in the future. A missing stamp reads 0. For example, a beast
     * created at time 500 carries 700 and cannot be fused before then.
     */
    public static boolean eligible(LivingEntity actor, LivingEntity living) {
        if (!MowuFusion.beast(living) || living.m_213877_() || actor.m_9236_() != living.m_9236_()
                || !BeastDivineAccess.learned(actor, Spell.MOWU_FUSION)
                || living.getPersistentData().m_128454_("MowuFusionAfter171") > actor.m_9236_().m_46467_()) return false;
        // A banner projection may only be fused by another projection.
        if (BannerProjections.isProjection(living) && !BannerProjections.isProjection(actor)) return false;
        // A non-player caster may not take a beast pacted to someone else, unless that owner is
        // also the caster's own pact owner.
        if (!(actor instanceof Player)) {
            UUID incumbent = BeastPacts.existingOwner(living);
            if (incumbent != null && !incumbent.equals(actor.m_20148_())
                    && !incumbent.equals(BeastPacts.existingOwner(actor))) return false;
        }
        // MowuFusion.outcome has the final say; anything other than BLOCKED passes.
        return MowuFusion.outcome(actor, living) != MowuFusion.Outcome.BLOCKED;
    }

    /**
     * Sends the dimension and the ready time so the client can show progress; 0 is used to clear
     * it. Players whose f_8906_ is null are skipped.
     */
    private static void progress(LivingEntity actor, long ready) {
        if (actor instanceof ServerPlayer player && player.f_8906_ != null)
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new MowuFusionProgressPacket(player.m_9236_().m_46472_().m_135782_(), ready));
    }

    /**
     * Removes the job first and clears a fusion player's progress display; every cancel or
     * completion path goes through here.
     */
    private static void finish(LivingEntity actor, Job job) {
        JOBS.remove(actor);
        if (job.fusion) progress(actor, 0L);
    }

    /**
     * Only server-side departures are handled; the job is dropped as soon as the caster leaves a
     * level, without waiting for weak-key cleanup.
     */
    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof LivingEntity living) JOBS.remove(living);
    }

    /**
     * The cheap state checks run first. Then come the kind-specific target checks (an eligible
     * beast for fusion, an unconverted corpse for corruption) and sect territory permission.
     */
    public static boolean channel(LivingEntity actor, Entity target, boolean fusion) {
        if (busy(actor) || actor instanceof Player && BeastPlayerCombatHandler.isActionBusy(actor) || !actor.m_6084_()
                || target.m_213877_() || actor.m_9236_() != target.m_9236_()
                || !BeastDivineAccess.learned(actor, fusion ? Spell.MOWU_FUSION : Spell.MOWU_CORRUPT)
                || !close(actor, target)) return false;
        if (fusion ? !(target instanceof LivingEntity living) || !eligible(actor, living)
                : !(target instanceof CorpseEntity) || target.getPersistentData().m_128471_("MowuConverted171")) return false;
        if (!SectTerritoryProtection.allows(actor.m_9236_(), target.m_20183_(), actor)) return false;
        // A fusion partner that is itself channelling cannot be taken.
        if (fusion && target instanceof LivingEntity occupied && busy(occupied)) return false;
        // Scans every job: a target may belong to only one job, and an actor that is already the
        // target of a fusion cannot start its own.
        for (Job job : JOBS.values()) if (job.target == target || job.fusion && job.target == actor) return false;
        // For example, at time 1000 ready becomes 1040 and the fusion progress packet carries
        // 1040.
        long ready = actor.m_9236_().m_46467_() + CHANNEL_TICKS;
        JOBS.put(actor, new Job(target, ready, fusion));
        if (fusion) progress(actor, ready);
        // The channel animation depends on the caster type: Mowu beasts stop navigation and play
        // track 3, beast-form players sync animation 3, and others swing their main hand.
        if (actor instanceof MowuEntity mowu) {
            mowu.m_21573_().m_26573_(); mowu.setTrack(3);
        } else if (MowuRules.applies(actor)) {
            BeastFormSyncHandler.startAnimation(actor, 3);
        } else {
            actor.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        // Only Mowu beasts report the cast to WorldRealmPressure.
        if (actor instanceof MowuEntity) WorldRealmPressure.successfulCast(actor);
        return true;
    }
    /**
     * Range means the boxes overlap after growing the actor's box by 12, and line of sight must
     * also hold.
     */
    private static boolean close(LivingEntity actor, Entity target) {
        return actor.m_20191_().m_82400_(12.0).m_82381_(target.m_20191_()) && visible(actor, target);
    }
    /**
     * Traces from the actor's m_146892_ point to the target's box centre. On a server, the
     * resident-chunk ray prefix must first reach within 1.0E-4 of that point (by m_82557_), so a
     * ray cut short by non-resident chunks counts as blocked. Then the block clip must miss.
     */
    public static boolean visible(LivingEntity actor, Entity target) {
        Vec3 source = actor.m_146892_(); Vec3 victim = target.m_20191_().m_82399_();
        if (actor.m_9236_() instanceof ServerLevel level) {
            if (ChunkResidency.residentRayPrefixEnd(level, source, victim).m_82557_(victim) > 1.0E-4)
                return false;
            return ChunkResidency.residentClip(level, source, victim, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, actor).m_6662_() == HitResult.Type.MISS;
        }
        return actor.m_9236_().m_45547_(new ClipContext(source, victim, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Emits two bursts of 20 and 8 particles whose height offset and spread scale with width;
     * width 2 gives offsets of 0.8 and 0.6.
     */
    public static void smoke(ServerLevel level, Vec3 at, double width) {
        level.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + width * 0.4, at.f_82481_, 20, width * 0.4, width * 0.4, width * 0.4, 0.025);
        level.m_8767_(ParticleTypes.f_123765_, at.f_82479_, at.f_82480_ + width * 0.3, at.f_82481_, 8, width * 0.3, width * 0.3, width * 0.3, 0.01);
    }

    /**
     * Each tick does two things. Every 20 ticks, a player under MowuRules has the bloodline arts
     * taught, with a client sync only when one was missing. Then any active job is validated and
     * advanced.
     */
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        if (entity instanceof ServerPlayer sp && entity.f_19797_ % 20 == 0 && MowuRules.applies(entity)) {
            CultivationData data = MowuRules.data(entity);
            // missing is computed before learn, so the sync fires only when learn could have added
            // something.
            boolean missing = MowuRules.arts(data.getBloodline()).stream().anyMatch(spell -> !data.hasSpell(spell));
            MowuRules.learn(data); if (missing) CapabilityEvents.syncToClient(sp);
        }
        Job job = JOBS.get(entity);
        if (job == null) return;
        // The job is re-validated every tick; a dead or removed caster, a removed target, a lost
        // art, time stasis, a level change, lost range or sight, or a fusion target no longer
        // eligible all cancel it silently.
        if (!entity.m_6084_() || entity.m_213877_() || job.target.m_213877_()
                || !BeastDivineAccess.learned(entity, job.fusion ? Spell.MOWU_FUSION : Spell.MOWU_CORRUPT)
                || TimeStasisHandler.isEntityStopped(entity)
                || entity.m_9236_() != job.target.m_9236_() || !close(entity, job.target)
                || job.fusion && !(job.target instanceof LivingEntity target && eligible(entity, target))) {
            finish(entity, job); return;
        }
        // Every fourth tick the visuals play, with smoke width clamped to 1..8. The ritual step is
        // CHANNEL_TICKS minus the remaining ticks: with ready 1040 at time 1020 it is 20.
        if (entity.f_19797_ % 4 == 0) {
            smoke(level, job.target.m_20182_(), Math.min(8.0F, Math.max(1.0F, job.target.m_20206_())));
            MowuRitualFx.draw(level, job.fusion ? MowuRitualFx.Kind.FUSION : MowuRitualFx.Kind.CORRUPT,
                    job.target.m_20191_().m_82399_(), entity.m_20191_().m_82399_(), job.target.m_20206_(),
                    (int) (CHANNEL_TICKS - (job.ready - level.m_46467_())));
        }
        // The job is removed before the outcome runs, so the outcome is attempted once even if it
        // then fails.
        if (level.m_46467_() < job.ready) return;
        finish(entity, job);
        if (job.fusion && job.target instanceof LivingEntity target) fuse(entity, target);
        else if (job.target instanceof CorpseEntity corpse) corrupt(entity, corpse);
    }

    public static boolean fuse(LivingEntity actor, MowuEntity target) { return fuse(actor, (LivingEntity) target); }
    /**
     * Repeats eligibility, range and territory checks because it is also public. The outcome, the
     * bloodline stage and the reward are read before the target is removed, since they come from
     * the target. Loot and fumo state move to their destinations first.
     */
    public static boolean fuse(LivingEntity actor, LivingEntity target) {
        if (!eligible(actor, target) || !close(actor, target)
                || !(actor.m_9236_() instanceof ServerLevel level)) return false;
        if (BannerProjections.isProjection(target) && !BannerProjections.isProjection(actor))
            return false;
        if (!SectTerritoryProtection.allows(level, target.m_20183_(), actor)) return false;
        CultivationData data = MowuRules.data(actor);
        boolean evolve = MowuFusion.outcome(actor, target) == MowuFusion.Outcome.EVOLVE;
        // The cast assumes fusion targets implement CultivatorLike.
        int stage = MowuRules.stage(((CultivatorLike) target).bloodline());
        long mowuReward = MowuFusion.reward(target);
        NativeBeastCommerce.moveLoot((CultivatorLike) target, target::m_19983_);
        FumoPurgeService.inherit(target, actor);
        if (BannerProjections.isProjection(target)) BannerProjections.dismiss(target);
        else target.m_146870_();
        // EVOLVE advances a caster that has cultivation data, or a wandering cultivator through
        // its own method. Otherwise the reward goes to MowuRules data or to BeastArtResources,
        // plus attribute gains when the stage is non-negative.
        if (evolve) {
            if (data != null) MowuRules.evolve(data);
            else if (actor instanceof WanderingCultivatorEntity npc) npc.evolveMowuFusion();
        } else {
            if (data != null && MowuRules.applies(actor)) MowuRules.gain(data, mowuReward);
            else BeastArtResources.gain(actor, mowuReward);
            if (stage >= 0) BeastArtResources.attributes(actor, BeastArtResources.consumeMowu(actor, stage));
        }
        // Stamps the caster 200 ticks ahead. This keeps it from being fused into, and delays think
        // from seeking another fusion.
        actor.getPersistentData().m_128356_("MowuFusionAfter171", level.m_46467_() + 200L);
        if (actor instanceof MowuEntity mowu) mowu.refresh(true);
        // Players get a full capability sync; other actors are synced only when
        // MaidCultivationAccess finds a record for them.
        if (actor instanceof ServerPlayer sp) CapabilityEvents.syncToClient(sp);
        else if (MaidCultivationAccess.find(actor) != null)
            MaidCultivationAccess.sync(actor);
        smoke(level, actor.m_20182_(), Math.min(8.0F, actor.m_20206_()));
        level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11912_, SoundSource.HOSTILE, 1.0F, 0.55F);
        return true;
    }

    /**
     * The realm for the new beast comes from the corpse's aptitude snapshot. A Mowu caster passes
     * its own owner, so beasts raised by an owned Mowu belong to the same owner; any other caster
     * becomes the owner.
     */
    public static boolean corrupt(LivingEntity actor, CorpseEntity corpse) {
        if (!(actor.m_9236_() instanceof ServerLevel level) || !actor.m_6084_()
                || !BeastDivineAccess.learned(actor, Spell.MOWU_CORRUPT) || !close(actor, corpse)
                || corpse.m_213877_() || corpse.getPersistentData().m_128471_("MowuConverted171")
                || !TaotieArts.allowed(actor, corpse.m_20183_())) return false;
        CorpseAptitudeSnapshot aptitude = corpse.snapshot();
        MowuEntity mowu = create(level, corpse.m_20182_(), new DeathRealm(aptitude.realm(), aptitude.subStage(),
                aptitude.looseTribulations()), actor instanceof MowuEntity owner ? MowuOrders.owner(owner) : actor.m_20148_());
        // The beast is spawned before the corpse is consumed; if consumption fails, the spawned
        // beast is discarded so no beast exists without a spent corpse.
        if (mowu == null || !level.m_7967_(mowu)) return false;
        if (!corpse.consumeForTaotie(actor)) { mowu.m_146870_(); return false; }
        FumoPurgeService.inherit(actor, mowu);
        smoke(level, mowu.m_20182_(), Math.min(8.0F, mowu.m_20206_())); return true;
    }

    /**
     * The chunk check radius is half the species width for the realm's stage, rounded up, plus 2:
     * a width of 3 gives 2 + 2 = 4. Returns null on non-resident chunks, a failed entity factory,
     * or a box outside the world border. It does not add the entity to the level; callers do.
     */
    public static MowuEntity create(ServerLevel level, Vec3 at, DeathRealm state, UUID owner) {
        int footprint = (int) Math.ceil(MowuSpecies.WIDTH[MowuRules.stage(state.realm)] * 0.5) + 2;
        if (!ChunkResidency.isHaloResident(level, BlockPos.m_274446_(at), footprint)) return null;
        MowuEntity entity = ModEntities.MOWU.get().m_20615_(level);
        if (entity == null) return null;
        entity.initialize(state.realm, state.sub, state.loose);
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
        if (!level.m_6857_().m_61935_(entity.m_20191_())) return null;
        // Owned beasts store the owner UUID under "MowuOwner171".
        if (owner != null) { entity.getPersistentData().m_128362_("MowuOwner171", owner); entity.m_21530_(); }
        // Every new beast starts with a 200-tick fusion cooldown.
        entity.getPersistentData().m_128356_("MowuFusionAfter171", level.m_46467_() + 200L);
        return entity;
    }

    /**
     * Does nothing while merged or channelling. Fusion comes first once the cooldown has passed:
     * candidates within 32 are ranked EVOLVE outcomes first, then nearest. The beast then channels
     * if in range, otherwise it walks toward the target. It returns even if channel refuses.
     */
    public static void think(MowuEntity entity) {
        if (YulingArts.merged(entity)) return;
        if (!(entity.m_9236_() instanceof ServerLevel level) || busy(entity)) return;
        if (entity.getPersistentData().m_128454_("MowuFusionAfter171") <= level.m_46467_()) {
            List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(32.0),
                    candidate -> candidate != entity && !busy(candidate) && eligible(entity, candidate)
                            && visible(entity, candidate)
                            && SectTerritoryProtection.allows(level, candidate.m_20183_(), entity));
            LivingEntity best = candidates.stream().min(Comparator
                    .comparingInt((LivingEntity candidate) -> MowuFusion.outcome(entity, candidate)
                            == MowuFusion.Outcome.EVOLVE ? 0 : 1)
                    .thenComparingDouble(entity::m_20280_)).orElse(null);
            if (best != null) {
                entity.m_6710_(null); entity.reserveMovement(25);
                if (close(entity, best)) channel(entity, best, true);
                else MowuOrders.move(entity, best.m_20182_());
                return;
            }
        }
        // If the current target is missing or no longer a valid threat, the nearest valid threat
        // within 48 is taken.
        List<LivingEntity> enemies = level.m_6443_(LivingEntity.class,
                entity.m_20191_().m_82400_(48.0), entity::isValidThreat);
        if (entity.m_5448_() == null || !entity.isValidThreat(entity.m_5448_())) {
            entity.m_6710_(null); enemies.stream().min(Comparator.comparingDouble(entity::m_20280_)).ifPresent(entity::m_6710_);
        }
        // Only a beast with no target looks for unconverted corpses within 24 to corrupt.
        if (entity.m_5448_() != null) return;
        CorpseEntity corpse = level.m_6443_(CorpseEntity.class,
                entity.m_20191_().m_82400_(24.0), value -> !value.getPersistentData().m_128471_("MowuConverted171"))
                .stream().min(Comparator.comparingDouble(entity::m_20280_)).orElse(null);
        if (corpse == null) return;
        entity.reserveMovement(25);
        if (close(entity, corpse)) channel(entity, corpse, false);
        else MowuOrders.move(entity, corpse.m_20182_());
    }

    /**
     * Strikes only a valid threat that is in sight and whose box overlaps the beast's box grown by
     * the stage's reach plus 1.
     */
    public static void strike(MowuEntity entity) {
        LivingEntity target = entity.m_5448_();
        if (target == null || !entity.isValidThreat(target) || !entity.m_20191_()
                .m_82400_(MowuSpecies.REACH[entity.stage()] + 1.0F).m_82381_(target.m_20191_())
                || !visible(entity, target)) return;
        target.m_6469_(BeastStrikeKinds.mobStrike(entity, false), BeastPlayerAttackRules.attackDamage(entity, 1.0F));
        if (entity.m_9236_() instanceof ServerLevel level) smoke(level, target.m_20182_(), 1.0);
    }

    /**
     * Maps a body stage to the realm one stage lower; stage 0, negatives and anything above 8 fall
     * to the default.
     */
    public static Realm previousBodyRealm(int stage) {
        return switch (stage) {
            case 1 -> Realm.QI_REFINING;
            case 2 -> Realm.FOUNDATION_BUILDING;
            case 3 -> Realm.GOLDEN_CORE;
            case 4 -> Realm.NASCENT_SOUL;
            case 5 -> Realm.SOUL_FORMATION;
            case 6 -> Realm.VOID_REFINING;
            case 7 -> Realm.BODY_INTEGRATION;
            case 8 -> Realm.MAHAYANA;
            default -> Realm.TRIBULATION_TRANSCENDENCE;
        };
    }

    /**
     * Returns true when the death work is complete and false when it should be retried (no server
     * level, or a child failed to spawn). The done flag makes repeated calls harmless, and sealed
     * beasts are skipped.
     */
    public static boolean finishDeath(MowuEntity entity) {
        if (SealedBeastFactory.marked(entity)) return true;
        CompoundTag data = entity.getPersistentData();
        if (data.m_128471_("MowuDeathDone171")) return true;
        if (!(entity.m_9236_() instanceof ServerLevel level)) return false;
        // Without a committed split, or at stage 0, only the split effects play.
        if (!data.m_128471_("MowuSplitCommitted171") || entity.stage() == 0) {
            data.m_128379_("MowuDeathDone171", true);
            smoke(level, entity.m_20182_(), Math.min(12.0F, entity.m_20206_()));
            MowuRitualFx.draw(level, MowuRitualFx.Kind.SPLIT, entity.m_20182_(),
                    entity.m_20182_(), entity.m_20206_(), 0);
            return true;
        }
        Realm previous = previousBodyRealm(entity.stage());
        // Resumes from the stored child count: if the first child spawned and the second failed,
        // the count is 1 and the next call starts at i = 1.
        int made = data.m_128451_("MowuSplitChildren171");
        for (int i = made; i < 2; i++) {
            int side = i == 0 ? -1 : 1;
            // Children are placed on opposite sides along x, offset by a quarter of the width but
            // at least 1.
            Vec3 at = entity.m_20182_().m_82520_(
                    side * Math.max(1.0, entity.m_20205_() * 0.25), 0.0, 0.0);
            MowuEntity child = create(level, at, new DeathRealm(previous, SubStage.PEAK, 0),
                    MowuOrders.owner(entity));
            if (child == null || !level.m_7967_(child)) return false;
            FumoPurgeService.inherit(entity, child);
            data.m_128405_("MowuSplitChildren171", i + 1);
        }
        data.m_128379_("MowuDeathDone171", true);
        smoke(level, entity.m_20182_(), Math.min(12.0F, entity.m_20206_()));
        MowuRitualFx.draw(level, MowuRitualFx.Kind.SPLIT, entity.m_20182_(),
                entity.m_20182_(), entity.m_20206_(), 0);
        return true;
    }

    /**
     * Runs at high priority even for canceled events. Each outcome is queued with
     * CommittedDeathLedger.deferReward rather than applied at once.
     */
    @SubscribeEvent(priority = EventPriority.HIGH, receiveCanceled = true) public static void death(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity attacker = CombatAttackerResolver.resolve(level, event.getSource());
        DeathRealm dying = CommittedDeathLedger.exactRealm(event);
        Vec3 at = dead.m_20182_();
        boolean committedMowuBody = CommittedDeathLedger.mowuBody(event);
        boolean committedSplit = CommittedDeathLedger.mowuSplit(event);
        // A non-Mowu victim with a committed split at a stage above 0 becomes two peak beasts one
        // realm lower, 2 units apart on each side and owned by the victim. Corpses within 3 that
        // belong to the victim are flagged as converted so they cannot be corrupted again.
        boolean playerSplit = !(dead instanceof MowuEntity) && committedSplit
                && MowuRules.stage(dying.realm()) > 0;
        if (playerSplit)
            CommittedDeathLedger.deferReward(event, dead, () -> { Realm previous =
                previousBodyRealm(MowuRules.stage(dying.realm())); for (int i = 0; i < 2; i++)
                    MowuBirths.enqueue(level, at.m_82520_(i == 0 ? -2.0 : 2.0, 0.0, 0.0),
                            new DeathRealm(previous, SubStage.PEAK, 0), dead.m_20148_(),
                            MowuRitualFx.Kind.SPLIT, dead);
                for (CorpseEntity corpse : level.m_45976_(CorpseEntity.class,
                        dead.m_20191_().m_82400_(3.0)))
                    if (dead.m_20148_().equals(corpse.getOwnerUuid()))
                        corpse.getPersistentData().m_128379_("MowuConverted171", true);
                smoke(level, dead.m_20182_(), 3.0); });
        // A dying Mowu only records flags here; finishDeath reads "MowuSplitCommitted171" to
        // decide whether to split.
        if (dead instanceof MowuEntity mowu)
            CommittedDeathLedger.deferReward(event, dead, () -> {
                        mowu.getPersistentData().m_128379_("MowuDeathCommitted196", true);
                        mowu.getPersistentData().m_128379_("MowuSplitCommitted171", committedSplit);
                    });
        else if (committedMowuBody)
            CommittedDeathLedger.deferReward(event, dead, () -> {
                        smoke(level, at, 3.0);
                        MowuRitualFx.draw(level, MowuRitualFx.Kind.SPLIT, at, at, dead.m_20206_(), 0);
                    });
        // Conversion needs an attacker holding the death-convert passive, and a victim that
        // MowuRules does not cover.
        if (attacker == null || !MowuRules.passive(attacker, Spell.MOWU_DEATH_CONVERT) || MowuRules.applies(dead)) return;
        // A Mowu killer passes on its owner, so the converted beast joins the same owner.
        UUID owner = attacker instanceof MowuEntity mowu ? MowuOrders.owner(mowu) : attacker.m_20148_();
        Vec3 pos = dead.m_20182_();
        // The new beast keeps the victim's exact death realm, and the victim and its nearby owned
        // corpses are flagged as converted.
        CommittedDeathLedger.deferReward(event, dead, () -> { MowuBirths.enqueue(level, pos, dying, owner,
                MowuRitualFx.Kind.CONVERT, attacker); dead.getPersistentData().m_128379_(
                "MowuConverted171", true); for (CorpseEntity corpse : level.m_45976_(CorpseEntity.class,
                    dead.m_20191_().m_82400_(3.0)))
                if (dead.m_20148_().equals(corpse.getOwnerUuid()))
                    corpse.getPersistentData().m_128379_("MowuConverted171", true);
            smoke(level, pos, 3.0); });
    }
}
