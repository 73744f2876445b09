/*
 * Runs the server-side timing for the Jiaoren arts. Each begin method checks the caster and queues
 * a PendingArt with a due game tick. The end-of-tick server handler drains the due entries into
 * fire, which releases a torrent column, opens a veil or launches a pearl. Opened veils live in a
 * second static list. That list is ticked after the queue to slow entities the caster would hit,
 * and the hurt handler reads it to cut tagged damage. Both lists are plain ArrayLists, emptied
 * when the server stops, and the game-test hooks drive the same drain and veil tick restricted to
 * one level.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side runtime for the Jiaoren arts: delayed torrents, moontide veils, timed slow/drowning, and pearl launches.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class JiaorenDivineArts {

    private JiaorenDivineArts() {
    }

    // ─── CANGLAN TORRENT ─────────────────────────────────────────────

    public static final double CANGLAN_TORRENT_RANGE = 12.0;
    /**
     * The torrent hits a cylinder reaching CANGLAN_TORRENT_RANGE along the axis from the cast
     * origin, with this radius around that axis.
     */
    public static final double CANGLAN_TORRENT_RADIUS = 1.6;
    /**
     * These delays are added to the current game time when any of the three arts is begun, not
     * only the torrent. Veil and tears also call torrentReleaseTick.
     */
    public static final int CANGLAN_TORRENT_RELEASE_TICK_MALE = 48;
    public static final int CANGLAN_TORRENT_RELEASE_TICK_FEMALE = 50;
    /**
     * Converted in push to a knockback strength of 3.0 * 0.4 = 1.2.
     */
    public static final double CANGLAN_TORRENT_PUSH_BLOCKS = 3.0;
    public static final int CANGLAN_TORRENT_BEAST_COOLDOWN_TICKS = 220;

    // ─── MOONTIDE VEIL ───────────────────────────────────────────────

    public static final double MOONTIDE_VEIL_RADIUS = 5.0;
    public static final int MOONTIDE_VEIL_DURATION_TICKS = 160;
    /**
     * Scales qualifying damage by 1 - 0.3, so a 10-point hit becomes 7.
     */
    public static final float MOONTIDE_VEIL_PROJECTILE_REDUCTION = 0.3f;
    public static final int MOONTIDE_VEIL_SLOW_AMPLIFIER = 0;
    public static final int MOONTIDE_VEIL_SLOW_TICKS = 40;
    /**
     * The slow lasts 40 ticks but is reapplied every 20, so an entity that stays inside is never
     * left unslowed between pulses.
     */
    public static final int MOONTIDE_VEIL_SLOW_INTERVAL_TICKS = 20;
    /**
     * When this many veils exist, openMoontideVeil evicts index 0, which is the oldest because
     * veils are appended.
     */
    public static final int MAX_ACTIVE_VEILS = 32;
    public static final int MOONTIDE_VEIL_BEAST_COOLDOWN_TICKS = 420;

    // ─── JIAOZHU TEARS ───────────────────────────────────────────────

    public static final int JIAOZHU_TEARS_RELEASE_OFFSETS[] = tearOffsets();
    public static final float JIAOZHU_TEARS_DAMAGE_MULTIPLIER = 0.6f;
    /**
     * drown applies slowness with amplifier 1 for 20 ticks and removes 60 air, never taking air
     * below -20.
     */
    public static final int DROWNED_TICKS = 20;
    public static final int DROWNED_SLOW_AMPLIFIER = 1;
    public static final int DROWNED_AIR_LOSS = 60;
    public static final int JIAOZHU_TEARS_BEAST_COOLDOWN_TICKS = 500;

    private static int[] tearOffsets() {
        int[] out = new int[7];
        for (int i = 0; i < out.length; i++) {
            out[i] = i * 3;
        }
        return out;
    }

    /**
     * A CultivatorLike answers for itself. For a player, only gender code 2 counts as not male,
     * and a missing capability counts as male. Every other entity counts as male.
     */
    public static boolean casterIsMale(@Nullable LivingEntity caster) {
        if (caster instanceof CultivatorLike like) {
            return like.isGenderMale();
        }
        if (caster instanceof Player player) {
            return CultivationCapability.get(player)
                    .map(d -> d.getGender() != 2).orElse(true);
        }
        return true;
    }

    /**
     * Male casters release at 48 ticks and female casters at 50.
     */
    public static int torrentReleaseTick(boolean male) {
        return male ? CANGLAN_TORRENT_RELEASE_TICK_MALE : CANGLAN_TORRENT_RELEASE_TICK_FEMALE;
    }

    /**
     * Taken from the TIDAL_CAST animation track, so the cast length follows that track's timing
     * for the given gender.
     */
    public static int castDurationTicks(boolean male) {
        return JiaorenEntity.AnimationTrack.TIDAL_CAST.durationTicks(male);
    }

    public static float damage(LivingEntity caster, Spell spell) {
        return BeastArtRules.damage(caster, spell);
    }

    public static boolean hits(LivingEntity caster, LivingEntity victim) {
        return BeastArtRules.hits(caster, victim);
    }

    // ─── Shared pending-art scheduler ────────────────────────────────

    private record PendingArt(LivingEntity caster, ServerLevel level, long dueTick,
                              Spell spell, int stage, float damage, Vec3 anchor, Vec3 direction) {
    }

    /**
     * Kept in insertion order. drain removes entries in place and fires them only after iterating,
     * so firing order matches queue order.
     */
    private static final List<PendingArt> PENDING = new ArrayList<>();

    /**
     * Holds the caster reference directly; the liveness checks in tickVeils and
     * projectileDamageInsideVeil use that reference, not the UUID.
     */
    private record Veil(UUID casterId, LivingEntity caster, ServerLevel level, Vec3 centre, long expiresAtGameTime) {
    }

    private static final List<Veil> VEILS = new ArrayList<>();

    /**
     * Works only in the END phase. Passing null lets drain and tickVeils process every level, and
     * the emptiness checks skip the list allocations on idle ticks.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!PENDING.isEmpty()) {
            drain(null);
        }
        if (!VEILS.isEmpty()) {
            tickVeils(null);
        }
    }

    /**
     * Processes only entries whose level is the given one, leaving entries for other levels
     * untouched.
     */
    public static void tickPendingForGameTest(ServerLevel level) {
        drain(level);
        tickVeils(level);
    }

    /**
     * Dropping both lists means entries holding entities and levels from a stopped server are
     * never processed afterwards.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
        VEILS.clear();
    }

    public static void clearForGameTest() {
        PENDING.clear();
        VEILS.clear();
    }

    /**
     * Matches by reference identity, so a different entity object with the same UUID is not
     * counted.
     */
    public static int pendingForGameTest(@Nullable LivingEntity caster) {
        if (caster == null) {
            return 0;
        }
        int count = 0;
        for (PendingArt pending : PENDING) {
            if (pending.caster() == caster) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reports the ticks remaining until the first queued entry for this caster is due. A male
     * torrent begun at game time 100 reports 48 right away and 0 at time 148. It returns -1 when
     * nothing is queued.
     */
    public static int pendingDueOffsetForGameTest(@Nullable LivingEntity caster) {
        if (caster == null) {
            return -1;
        }
        for (PendingArt pending : PENDING) {
            if (pending.caster() == caster) {
                return (int) (pending.dueTick() - pending.level().m_46467_());
            }
        }
        return -1;
    }

    public static int activeVeilsForGameTest(@Nullable LivingEntity caster) {
        if (caster == null) {
            return 0;
        }
        int count = 0;
        for (Veil veil : VEILS) {
            if (veil.caster() == caster) {
                count++;
            }
        }
        return count;
    }

    /**
     * Two passes: the first removes dead-caster entries and collects due ones, and the second
     * fires them. Any code reached from a release that adds to PENDING therefore cannot disturb
     * the live iterator.
     */
    private static void drain(@Nullable ServerLevel only) {
        Iterator<PendingArt> iterator = PENDING.iterator();
        List<PendingArt> due = new ArrayList<>();
        while (iterator.hasNext()) {
            PendingArt pending = iterator.next();
            if (only != null && pending.level() != only) {
                continue;
            }
            LivingEntity caster = pending.caster();
            // If the caster died, was removed or changed level, the entry is discarded without
            // firing, so a whole tears volley stops with its caster.
            if (caster == null || !caster.m_6084_() || caster.m_213877_() || caster.m_9236_() != pending.level()) {
                iterator.remove();
                continue;
            }
            // Entries not yet due stay queued; the comparison is inclusive, so an entry fires on
            // the tick it falls due.
            if (pending.level().m_46467_() < pending.dueTick()) {
                continue;
            }
            iterator.remove();
            due.add(pending);
        }
        for (PendingArt pending : due) {
            fire(pending);
        }
    }

    /**
     * anchor and direction matter only for the torrent and veil branches, and stage only for
     * tears, where it is the pearl's index within the volley.
     */
    private static void fire(PendingArt pending) {
        switch (pending.spell()) {
            case CANGLAN_TORRENT -> releaseCanglanTorrent(pending.level(), pending.caster(), pending.damage(), pending.anchor(), pending.direction());
            case MOONTIDE_VEIL -> openMoontideVeil(pending.level(), pending.caster(), pending.anchor());
            case JIAOZHU_TEARS -> launchJiaoPearl(pending.level(), pending.caster(), pending.stage(), pending.damage());
            default -> TeldavoCultivationMod.LOGGER.error(
                    "JiaorenDivineArts scheduled an art with no release branch: {}", pending.spell());
        }
    }

    // ─── CANGLAN TORRENT ─────────────────────────────────────────────

    public static boolean canCastCanglanTorrent(LivingEntity caster) {
        // Casting is refused unless the column currently holds at least one entity the caster
        // would hit.
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        return !collectColumnVictims(server, caster, BeastCastGeometry.castOrigin(caster, Spell.CANGLAN_TORRENT),
                columnAxis(caster)).isEmpty();
    }

    public static boolean beginCanglanTorrent(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        // Origin, axis and damage are fixed here, so the release 48 or 50 ticks later strikes the
        // original column even if the caster turns or its stats change.
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.CANGLAN_TORRENT);
        Vec3 axis = columnAxis(caster);
        PENDING.add(new PendingArt(caster, server,
                server.m_46467_() + torrentReleaseTick(casterIsMale(caster)), Spell.CANGLAN_TORRENT, 0,
                damage(caster, Spell.CANGLAN_TORRENT), origin, axis));
        // The visual plays at cast time, ahead of the delayed damage.
        BeastSpellVfx.cast(server, caster).atSocket(Spell.CANGLAN_TORRENT).direction(axis)
                .scalar((float) CANGLAN_TORRENT_RANGE).run(BeastSpellVfx.Program.CANGLAN_TORRENT_CAST);
        return true;
    }

    /**
     * Returns only the entities whose hurt call succeeded; an empty list means the release did
     * nothing or was refused.
     */
    public static List<LivingEntity> releaseCanglanTorrent(ServerLevel server, LivingEntity caster,
                                                           float damage, Vec3 origin, Vec3 axis) {
        List<LivingEntity> hurt = new ArrayList<>();
        if (server == null || caster == null || !caster.m_6084_()) {
            return hurt;
        }
        // Victims are gathered again at release time, so entities that left the column during the
        // delay are spared.
        List<LivingEntity> victims = collectColumnVictims(server, caster, origin, axis);
        // Shield settlement runs first, over a sphere of the torrent range with the same column,
        // hit and dome tests; the UUIDs it returns are skipped below so they are not damaged
        // twice.
        Set<UUID> shielded = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                server, origin, CANGLAN_TORRENT_RANGE, caster, damage,
                candidate -> insideColumn(origin, axis, candidate.m_20191_().m_82399_(),
                        CANGLAN_TORRENT_RANGE, CANGLAN_TORRENT_RADIUS) && hits(caster, candidate)
                        && !com.teldavo.cultivation.event.SectProtectionDomeHandler.isEntityProtectedByOwnDome(
                                candidate, caster));
        DamageSource source = SpellDamageSourceHelper.directSpell(caster, SpellElement.WATER);
        for (LivingEntity victim : victims) {
            // A victim is spared if its barrier settled the hit, its own sect dome protects it
            // from this caster, or a personal shield intercepts the direct hit.
            if (shielded.contains(victim.m_20148_())
                    || com.teldavo.cultivation.event.SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)
                    || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                            victim, victim.m_20191_().m_82399_(), damage, caster)) {
                continue;
            }
            // Zeroing the invulnerability timer lets the torrent land even if the victim was hurt
            // a moment earlier.
            victim.f_19802_ = 0;
            // A rejected hit is neither reported nor followed by a push.
            if (!victim.m_6469_(source, damage)) {
                continue;
            }
            hurt.add(victim);
            push(victim, axis, CANGLAN_TORRENT_PUSH_BLOCKS);
        }
        return hurt;
    }

    public static Vec3 columnAxis(LivingEntity caster) {
        // Only a Mob supplies an aim target, and a dead target is passed as null so
        // BeastCastGeometry picks the fallback direction.
        LivingEntity target = caster instanceof Mob mob ? mob.m_5448_() : null;
        return BeastCastGeometry.castDirection(caster, target != null && target.m_6084_() ? target : null);
    }

    /**
     * With origin 0 and axis (1,0,0), the point (5,1,0) lies 5 along and 1 off the axis, inside 12
     * and 1.6, so it is in. (-0.5,0,0) lies behind the origin and is out.
     */
    public static boolean insideColumn(Vec3 origin, Vec3 axis, Vec3 point, double length, double radius) {
        Vec3 unit = axis.m_82541_();
        Vec3 offset = point.m_82546_(origin);
        double along = offset.m_82526_(unit);
        // The small epsilons keep points exactly on the start cap or on the radius boundary inside
        // despite rounding.
        if (along < -1.0E-9 || along > length) {
            return false;
        }
        // The perpendicular distance is the length of the offset after its projection onto the
        // unit axis is subtracted.
        double perpendicular = offset.m_82546_(unit.m_82490_(along)).m_82553_();
        return perpendicular <= radius + 1.0E-9;
    }

    private static List<LivingEntity> collectColumnVictims(ServerLevel server, LivingEntity caster, Vec3 origin, Vec3 axis) {
        // A cube of half-size 12 around the origin contains any 12-long column starting there, so
        // it is a coarse prefilter before the exact column test.
        AABB box = new AABB(origin, origin).m_82400_(CANGLAN_TORRENT_RANGE);
        return server.m_6443_(LivingEntity.class, box,
                candidate -> insideColumn(origin, axis, candidate.m_20191_().m_82399_(),
                        CANGLAN_TORRENT_RANGE, CANGLAN_TORRENT_RADIUS) && hits(caster, candidate));
    }

    private static void push(LivingEntity victim, Vec3 axis, double blocks) {
        if (com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler.isImmune(victim,
                com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
            return;
        }
        Vec3 unit = axis.m_82541_();
        // Passing the negated horizontal axis to knockback drives the victim along the axis, away
        // from the caster, with strength 1.2 for three blocks. The vertical component is ignored.
        victim.m_147240_((float) (blocks * 0.4), -unit.f_82479_, -unit.f_82481_);
    }

    // ─── MOONTIDE VEIL ───────────────────────────────────────────────

    public static boolean canCastMoontideVeil(LivingEntity caster) {
        return caster != null && caster.m_9236_() instanceof ServerLevel && caster.m_6084_();
    }

    /**
     * The veil is anchored at the caster's position at cast time and does not follow the caster. A
     * cast in a non-resident chunk is refused before anything is queued.
     */
    public static boolean beginMoontideVeil(LivingEntity caster) {
        if (!canCastMoontideVeil(caster)) {
            return false;
        }
        ServerLevel server = (ServerLevel) caster.m_9236_();
        Vec3 anchor = caster.m_20182_();
        if (!ChunkResidency.isResident(server, net.minecraft.core.BlockPos.m_274446_(anchor))) {
            return false;
        }
        // The zero damage and zero direction are placeholders; fire reads only the anchor for this
        // spell.
        PENDING.add(new PendingArt(caster, server,
                server.m_46467_() + torrentReleaseTick(casterIsMale(caster)), Spell.MOONTIDE_VEIL, 0,
                0.0f, anchor, Vec3.f_82478_));
        BeastSpellVfx.cast(server, caster).atFeet().scalar((float) MOONTIDE_VEIL_RADIUS)
                .run(BeastSpellVfx.Program.MOONTIDE_VEIL_CAST);
        return true;
    }

    /**
     * Unlike the torrent, the veil does not check the level or residency again here, and the
     * queued anchor is used as the centre.
     */
    public static boolean openMoontideVeil(ServerLevel server, LivingEntity caster, Vec3 centre) {
        if (server == null || caster == null || !caster.m_6084_()) {
            return false;
        }
        if (VEILS.size() >= MAX_ACTIVE_VEILS) {
            VEILS.remove(0);
        }
        VEILS.add(new Veil(caster.m_20148_(), caster, server, centre,
                server.m_46467_() + MOONTIDE_VEIL_DURATION_TICKS));
        return true;
    }

    /**
     * Expired veils and veils whose caster was removed or changed level are dropped. A caster that
     * is merely dead keeps its veil, because only removal is tested.
     */
    private static void tickVeils(@Nullable ServerLevel only) {
        Iterator<Veil> iterator = VEILS.iterator();
        List<Veil> live = new ArrayList<>();
        while (iterator.hasNext()) {
            Veil veil = iterator.next();
            if (only != null && veil.level() != only) {
                continue;
            }
            LivingEntity caster = veil.caster();
            if (caster == null || caster.m_213877_() || caster.m_9236_() != veil.level()
                    || veil.level().m_46467_() >= veil.expiresAtGameTime()) {
                iterator.remove();
                continue;
            }
            live.add(veil);
        }
        for (Veil veil : live) {
            // Pulses only on game times divisible by 20. A veil opened at 105 expires at 265 and
            // pulses at 120, 140 and so on up to 260, eight times in all.
            if (veil.level().m_46467_() % MOONTIDE_VEIL_SLOW_INTERVAL_TICKS != 0L) {
                continue;
            }
            AABB box = new AABB(veil.centre(), veil.centre()).m_82400_(MOONTIDE_VEIL_RADIUS);
            for (LivingEntity victim : veil.level().m_6443_(LivingEntity.class, box,
                    candidate -> insideVeil(veil.centre(), candidate.m_20191_().m_82399_())
                            && hits(veil.caster(), candidate)
                            && !com.teldavo.cultivation.event.SectProtectionDomeHandler
                                    .isEntityProtectedByOwnDome(candidate, veil.caster()))) {
                slow(victim, MOONTIDE_VEIL_SLOW_TICKS, MOONTIDE_VEIL_SLOW_AMPLIFIER);
            }
        }
    }

    public static boolean insideVeil(Vec3 centre, Vec3 point) {
        // Compares squared distance with 25 to avoid a square root; the check is a sphere of
        // radius 5 around the anchor.
        return centre.m_82557_(point) <= MOONTIDE_VEIL_RADIUS * MOONTIDE_VEIL_RADIUS;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (VEILS.isEmpty()) {
            return;
        }
        DamageSource source = event.getSource();
        // Only damage sources carrying the tested damage-type tag are reduced; every other damage
        // passes unchanged.
        if (source == null || !source.m_269533_(DamageTypeTags.f_268524_)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Client-side levels are ignored, so the reduction is settled on the server only.
        if (victim == null || victim.m_9236_().f_46443_) {
            return;
        }
        float reduced = projectileDamageInsideVeil(victim, event.getAmount());
        // The amount is written back only when it actually dropped.
        if (reduced < event.getAmount()) {
            event.setAmount(reduced);
        }
    }

    /**
     * The first qualifying veil wins and veils never stack: two overlapping veils still turn 10
     * into 7, not 4.9. Non-finite, zero or negative amounts are returned as given.
     */
    public static float projectileDamageInsideVeil(LivingEntity victim, float amount) {
        if (victim == null || !Float.isFinite(amount) || amount <= 0.0f || VEILS.isEmpty()) {
            return amount;
        }
        Vec3 centre = victim.m_20191_().m_82399_();
        for (Veil veil : VEILS) {
            if (veil.level() != victim.m_9236_() || !insideVeil(veil.centre(), centre)) {
                continue;
            }
            LivingEntity caster = veil.caster();
            // Only the caster and those it would not hit are shielded by the veil.
            if (caster != null && !caster.m_213877_() && (caster == victim || !hits(caster, victim))) {
                return amount
                        * (1.0f - MOONTIDE_VEIL_PROJECTILE_REDUCTION);
            }
        }
        return amount;
    }

    // ─── JIAOZHU TEARS ───────────────────────────────────────────────

    public static boolean canCastJiaozhuTears(LivingEntity caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel server) || !caster.m_6084_()) {
            return false;
        }
        // At most 21 live pearls per caster, which is three full volleys of seven.
        return JiaoPearlEntity.countLive(server, caster) < 21;
    }

    public static boolean beginJiaozhuTears(LivingEntity caster) {
        if (!canCastJiaozhuTears(caster)) {
            return false;
        }
        ServerLevel server = (ServerLevel) caster.m_9236_();
        // The damage is fixed for the whole volley at 0.6 of the art's damage, so a 10-damage art
        // gives 6 per pearl.
        float damage = damage(caster, Spell.JIAOZHU_TEARS) * JIAOZHU_TEARS_DAMAGE_MULTIPLIER;
        long release = server.m_46467_() + torrentReleaseTick(casterIsMale(caster));
        // A male cast at game time 1000 queues stages 0 to 6 due at 1048, 1051 and so on up to
        // 1066.
        for (int index = 0; index < JIAOZHU_TEARS_RELEASE_OFFSETS.length; index++) {
            PENDING.add(new PendingArt(caster, server, release + JIAOZHU_TEARS_RELEASE_OFFSETS[index],
                    Spell.JIAOZHU_TEARS, index, damage, Vec3.f_82478_, Vec3.f_82478_));
        }
        return true;
    }

    @Nullable
    public static JiaoPearlEntity launchJiaoPearl(ServerLevel server, LivingEntity caster, int index, float damage) {
        if (server == null || caster == null || !caster.m_6084_()) {
            return null;
        }
        // The cap is checked again for each pearl, so a volley begun near the cap launches only
        // the pearls that still fit.
        if (JiaoPearlEntity.countLive(server, caster) >= 21) {
            return null;
        }
        Vec3 origin = BeastCastGeometry.castOrigin(caster, Spell.JIAOZHU_TEARS);
        if (!ChunkResidency.isResident(server, net.minecraft.core.BlockPos.m_274446_(origin))) {
            return null;
        }
        LivingEntity target = JiaoPearlEntity.nearestSeekTarget(server, caster, origin, null);
        // Aims at the centre of the nearest seek target's bounding box at launch time, and
        // otherwise along the caster's cast direction.
        Vec3 axis = target != null
                ? target.m_20191_().m_82399_().m_82546_(origin)
                : BeastCastGeometry.castDirection(caster, null);
        // A target centred on the origin gives a zero vector, which would give no heading, so the
        // cast direction is used instead.
        if (axis.m_82556_() < 1.0E-8) {
            axis = BeastCastGeometry.castDirection(caster, null);
        }
        JiaoPearlEntity pearl = JiaoPearlEntity.launch(server, caster, origin, axis, damage);
        if (pearl == null) {
            return null;
        }
        // The stage index selects the visual variant for each pearl in the volley.
        BeastSpellVfx.cast(server, caster).at(origin).direction(axis).variant(index)
                .run(BeastSpellVfx.Program.JIAOZHU_TEARS_VOLLEY);
        return pearl;
    }

    static void slow(LivingEntity victim, int ticks, int amplifier) {
        // A missing victim or a non-positive duration does nothing, and control-immune victims are
        // also left untouched.
        if (victim == null || ticks <= 0) {
            return;
        }
        if (com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler.isImmune(victim,
                com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN)) {
            return;
        }
        // Applies the movement-slowing effect; amplifier 0 is the first level.
        victim.m_7292_(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.f_19597_, ticks, amplifier, false, true, true));
    }

    static void drown(LivingEntity victim) {
        if (victim == null) {
            return;
        }
        // The slow always runs, subject to immunity, before the air check, so entities for which
        // m_6040_ is true are still slowed but keep their air.
        slow(victim, DROWNED_TICKS, DROWNED_SLOW_AMPLIFIER);
        if (victim.m_6040_()) {
            return;
        }
        // Air 300 becomes 240, while air 10 would drop to -50 and is clamped to -20.
        victim.m_20301_(Math.max(-20, victim.m_20146_() - DROWNED_AIR_LOSS));
    }

    public static boolean isJiaoPearl(@Nullable Entity entity) {
        return entity instanceof JiaoPearlEntity;
    }

}
