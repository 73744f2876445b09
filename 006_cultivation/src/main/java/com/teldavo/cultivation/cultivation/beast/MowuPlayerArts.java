/*
 * Runs the per-stage Mowu beast attack arts. begin checks a cast, picks an aim point and records
 * it in CASTS under the caster. livingTick then advances each recorded cast every tick, hands it
 * to MowuCombat and fires one area strike partway through. A separate player tick plays
 * flying-form animations for stages 2 and 7 when their airborne state changes. Both maps are
 * shared by the event handlers and emptied when an entity leaves a server level or the server
 * stops.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastArtRules;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MowuPlayerArts {
    /**
     * The list index is the Mowu stage: entry i is the art of stage i, and TRACKS must keep the
     * same length and order.
     */
    public static final List<Spell> SPELLS = List.of(Spell.MOWU_BITE, Spell.MOWU_POUNCE, Spell.MOWU_SHRIEK, Spell.MOWU_ACID,
            Spell.MOWU_SUCTION, Spell.MOWU_QUAKE, Spell.MOWU_SPIT, Spell.MOWU_GRAVITY, Spell.MOWU_SPINE, Spell.MOWU_STOMP);
    /**
     * TRACKS[i] is the animation track for stage i; for example stage 1 (pounce) uses track 6.
     */
    public static final int[] TRACKS = {3, 6, 5, 5, 4, 6, 4, 5, 6, 4};
    /**
     * Holds the active cast per caster, so presence in this map is what busy reports; weak keys
     * let removed entities drop out without explicit cleanup.
     */
    private static final Map<LivingEntity, Cast> CASTS = new WeakHashMap<>();
    /**
     * Last known airborne state per flying-form player; a missing entry reads as grounded through
     * getOrDefault.
     */
    private static final Map<ServerPlayer, Boolean> AIR = new WeakHashMap<>();

    public static boolean isArt(Spell spell) {
        return SPELLS.contains(spell);
    }

    public static boolean busy(LivingEntity living) {
        return CASTS.containsKey(living);
    }

    public static boolean flyingType(BeastLineage beast) {
        int stage = MowuRules.stage(beast);
        return stage == 2 || stage == 7;
    }

    /**
     * Returns a track only for the beast's own stage art: stage 3 with MOWU_ACID gives 5, and any
     * other spell gives -1; the stage >= 0 test keeps SPELLS.get from seeing -1.
     */
    public static int track(BeastLineage beast, Spell spell) {
        int stage = MowuRules.stage(beast);
        return stage >= 0 && SPELLS.get(stage) == spell ? TRACKS[stage] : -1;
    }

    /**
     * Non-Mowu-entity casters skip every target MowuRules.applies to, so two Mowu-line casters
     * never hit each other through this path.
     */
    public static boolean hits(LivingEntity source, LivingEntity target) {
        return source instanceof MowuEntity mowu
                ? mowu.isValidThreat(target)
                : !MowuRules.applies(target) && BeastArtRules.hits(source, target);
    }

    /**
     * A running cast's stage takes priority over the bloodline, so the cast keeps its stage even
     * if the bloodline changes mid-cast.
     */
    public static int stage(LivingEntity living) {
        Cast cast = CASTS.get(living);
        if (cast != null) {
            return cast.stage;
        }
        CultivationData data = MowuRules.data(living);
        return data == null ? -1 : MowuRules.stage(data.getBloodline());
    }

    /**
     * For non-entity casters the stage must be a valid SPELLS index, or the lookup throws.
     */
    public static float damage(LivingEntity source, int stage) {
        return source instanceof MowuEntity
                ? BeastPlayerAttackRules.attackDamage(source, 1.0f)
                : BeastArtRules.damage(source, SPELLS.get(stage));
    }

    /**
     * The same restraint test both refuses new casts in begin and cancels running ones in
     * livingTick.
     */
    private static boolean blocked(LivingEntity player) {
        return TimeStasisHandler.isEntityStopped(player)
                || SpiritLockHandler.isEntityLocked(player)
                || WaterPrisonHandler.isImprisoned(player)
                || SoulHookHandler.isActionLocked(player)
                || IceShellRestraintHandler.isRestrained(player)
                || player.m_21023_(ModEffects.MERIDIAN_FROZEN.get());
    }

    /**
     * Returns true only when a cast was recorded. The busy checks cover this class, MowuArts and
     * the combat handler, so only one action runs at a time.
     */
    public static boolean begin(LivingEntity living, Spell spell) {
        LivingEntity player = living;
        int stage = SPELLS.indexOf(spell);
        if (stage < 0 || !player.m_6084_() || !(player.m_9236_() instanceof ServerLevel)
                || !BeastDivineAccess.eligible(player, spell)) {
            return false;
        }
        int track = TRACKS[stage];
        if (blocked(player) || busy(player) || MowuArts.busy(player) || BeastPlayerCombatHandler.isActionBusy(player)) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        // The ready time is kept in persistent data; begin later sets it to now plus duration plus
        // 40, so a 30-tick art can be cast again 70 ticks after it starts.
        if (player.getPersistentData().m_128454_("MowuArtReady172") > now) {
            return false;
        }

        // The aim starts at the block the look ray reaches within the stage's range and is moved
        // to a living target that lies closer along the ray.
        Vec3 from = player.m_146892_();
        Vec3 toward = from.m_82549_(player.m_20154_().m_82490_(MowuCombat.range(stage)));
        BlockHitResult block = ChunkResidency.residentClip((ServerLevel) player.m_9236_(), from, toward,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        Vec3 aim = block.m_82450_();
        double best = from.m_82557_(aim);
        // Candidates come from the ray's box grown by 1; a target wins if its box, grown by 0.4,
        // is crossed nearer than the current best, and the aim becomes its box centre.
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(from, toward).m_82400_(1.0), value -> hits(player, value))) {
            Optional<Vec3> hit = target.m_20191_().m_82400_(0.4).m_82371_(from, toward);
            if (hit.isPresent() && from.m_82557_(hit.get()) < best) {
                best = from.m_82557_(hit.get());
                aim = target.m_20191_().m_82399_();
            }
        }

        // The cast is stored before the animation starts, so busy already reports true for the
        // rest of this tick.
        CASTS.put(player, new Cast(stage, track, now, aim, spell));
        player.getPersistentData().m_128356_("MowuArtReady172", now + MowuSpecies.duration(stage, track) + 40L);
        // The beast-form track plays only when the art is the caster's own stage art and it is not
        // in human form; every other case falls back to a main-hand swing.
        if (MowuRules.applies(player)
                && MowuRules.data(player) != null
                && MowuRules.stage(MowuRules.data(player).getBloodline()) == stage
                && !MowuRules.data(player).isHumanForm()) {
            BeastFormSyncHandler.startAnimation(player, track);
        } else {
            player.m_21011_(InteractionHand.MAIN_HAND, true);
        }
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only server players at the end of the tick are handled.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        CultivationData data = MowuRules.data(player);
        // Dropping the entry for non-flying, human-form or soul-state players makes a later return
        // to flying form start as grounded.
        if (data == null || data.isHumanForm() || !flyingType(data.getBloodline()) || data.isSoulState()) {
            AIR.remove(player);
            return;
        }
        boolean was = AIR.getOrDefault(player, false);
        // Once airborne, a player stays airborne until the ground test passes, unless the first
        // ability flag keeps it set.
        boolean airborne = player.m_150110_().f_35935_ || (was && !player.m_20096_());
        AIR.put(player, airborne);
        // Track 20 plays on becoming airborne and 21 on leaving it; both are skipped while any art
        // runs, so cast animations are not replaced.
        if (was != airborne && !busy(player) && !MowuArts.busy(player) && !BeastPlayerCombatHandler.isActionBusy(player)) {
            BeastFormSyncHandler.startAnimation(player, airborne ? 20 : 21);
        }
    }

    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity player = event.getEntity();
        if (!(player.m_9236_() instanceof ServerLevel)) {
            return;
        }
        Cast cast = CASTS.get(player);
        if (cast == null) {
            return;
        }
        // The cast ends early if the caster died, was removed, lost the art or became restrained.
        if (!player.m_6084_() || player.m_213877_() || !BeastDivineAccess.learned(player, cast.spell) || blocked(player)) {
            CASTS.remove(player);
            return;
        }
        // Age counts ticks since begin; the cast is removed once age reaches the duration.
        int age = (int) (player.m_9236_().m_46467_() - cast.start);
        int duration = MowuSpecies.duration(cast.stage, cast.track);
        if (age >= duration) {
            CASTS.remove(player);
            return;
        }
        MowuCombat.tick(player, cast.stage, age, cast.track, cast.aim);
        // At age 8 the pounce sets a horizontal velocity of 0.55 along the look direction plus
        // 0.35 upward.
        if (cast.stage == 1 && age == 8) {
            Vec3 leap = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
            player.m_20256_(leap.m_82490_(0.55).m_82520_(0, 0.35, 0));
            player.f_19864_ = true;
        }
        // The strike fires once, at 42% of the duration rounded down, so a 30-tick cast strikes at
        // age 12; arts for which MowuCombat.acid is true never strike here.
        if (age == (int) (duration * 0.42) && !MowuCombat.acid(cast.stage, cast.track)) {
            strike(player, cast.stage, cast.spell);
        }
    }

    @SubscribeEvent
    public static void removed(EntityLeaveLevelEvent event) {
        // Leave events from the client side are ignored.
        if (!(event.getEntity() instanceof LivingEntity living) || event.getLevel().f_46443_) {
            return;
        }
        CASTS.remove(living);
        if (living instanceof ServerPlayer player) {
            AIR.remove(player);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        CASTS.clear();
        AIR.clear();
    }

    /**
     * Reach is a flat 8 for stage 2, otherwise REACH plus 2 capped at 24. At most 32 targets are
     * tried, and hidden targets also use up the budget. Stages 0 and 1 only hit targets whose
     * direction has a dot product of at least 0.35 with the look vector. Stage 2 also applies a
     * 40-tick effect at amplifier 0 to each target it damages.
     */
    private static void strike(LivingEntity player, int stage, Spell spell) {
        double reach = stage == 2 ? 8.0 : Math.min(24.0f, MowuSpecies.REACH[stage] + 2.0f);
        int budget = 32;
        for (LivingEntity target : ((ServerLevel) player.m_9236_()).m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(reach), value -> hits(player, value))) {
            if (budget-- <= 0) {
                break;
            }
            if (!MowuArts.visible(player, target)) {
                continue;
            }
            Vec3 offset = target.m_20182_().m_82546_(player.m_20182_());
            if (stage <= 1 && offset.m_82541_().m_82526_(player.m_20154_()) < 0.35) {
                continue;
            }
            DamageSource source = SpellDamageSourceHelper.markOrigin(
                    SpellDamageSourceHelper.indirectSpell(player, player), spell);
            if (target.m_6469_(source, damage(player, stage))) {
                target.m_147240_(0.45, player.m_20185_() - target.m_20185_(), player.m_20189_() - target.m_20189_());
                if (stage == 2) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
                }
            }
        }
    }

    private record Cast(int stage, int track, long start, Vec3 aim, Spell spell) {
    }
}
