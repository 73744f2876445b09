package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.ActiveDomeIndex;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.entity.summon.BingyongWard;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncDomePacket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

/**
 * The sect protection dome: an active formation core's protection spheres form a shell that
 * stops attacks, projectiles, spells and bodies coming in from outside. Every stopped hit is
 * paid from the core's Qi ({@link FormationType#sectProtectionQiPerDamage} per point of damage,
 * at least one point); a hit the pool cannot pay drains it and breaks the dome.
 *
 * <p>Geometry comes from {@link ActiveDomeIndex}; entities the dome permits (its owner, sect
 * members, linked formations, token bearers) pass. Only inward crossings are stopped: whatever
 * leaves a dome passes outward.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class SectProtectionDomeHandler {
    private SectProtectionDomeHandler() {}

    /** Segment fractions closer than this count as the same contact. */
    private static final double CONTACT_EPSILON = 1.0E-7D;
    /** Barrier damage an explosion recorded against a dome's shell is paid as. */
    private static final float EXTERNAL_EXPLOSION_DAMAGE = 4.0F;
    /** Longest per-tick body move the shell sweep checks; longer moves are teleports. */
    static final double MAX_SWEPT_MOVE = 16.0D;

    /** Explosions recorded against each dome's shell, per dimension and core. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, List<Vec3>>> EXTERNAL_EXPLOSIONS = new HashMap<>();

    /**
     * The first barrier a segment meets. Exactly one of dome (a loaded core), personalShieldHit
     * or soldierShieldHit names what was hit; indexedDome is the dome's index entry where one is
     * known. fraction runs 0 at the segment start to 1 at its end.
     */
    public record BarrierHit(@Nullable FormationCorePlateBlockEntity dome, Vec3 hitPos, double fraction,
                             @Nullable PersonalSpiritShieldHandler.PersonalBarrierHit personalShieldHit,
                             @Nullable BingyongWard.Contact soldierShieldHit,
                             @Nullable ActiveDomeIndex.Dome indexedDome) {
        public BarrierHit(@Nullable FormationCorePlateBlockEntity dome, Vec3 hitPos, double fraction,
                          @Nullable PersonalSpiritShieldHandler.PersonalBarrierHit personalShieldHit) {
            this(dome, hitPos, fraction, personalShieldHit, null, null);
        }

        public boolean isPersonalShield() {
            return personalShieldHit != null;
        }
    }

    /**
     * A dome as it stood when a spell first met it, so later targets of the same cast are still
     * judged against it even after the hit broke it.
     */
    public record DomeBarrierSnapshot(FormationCorePlateBlockEntity core, ActiveDomeIndex.Dome geometry) {}

    // ---- registration --------------------------------------------------------------------

    public static void registerDome(FormationCorePlateBlockEntity core) {
        if (core != null && core.m_58904_() instanceof ServerLevel level) {
            ActiveDomeIndex.get(level).register(level, core);
        }
    }

    public static void unregisterDome(FormationCorePlateBlockEntity core) {
        if (core != null && core.m_58904_() instanceof ServerLevel level) {
            ActiveDomeIndex.get(level).remove(level, core.m_58899_());
            Map<BlockPos, List<Vec3>> shells = EXTERNAL_EXPLOSIONS.get(level.m_46472_());
            if (shells != null) shells.remove(core.m_58899_());
        }
    }

    // ---- client sync -----------------------------------------------------------------------

    /** The dome index (and its revision) that a player's client last heard of. */
    private record DomeSync(ActiveDomeIndex index, long revision) {}

    private static final Map<UUID, DomeSync> SYNCED_DOMES = new HashMap<>();

    /**
     * Keeps each player's client copy of the domes (ClientDomeRegistry, which the barrier's client
     * collision reads) current: when the player's level or its dome index changed since the client
     * last heard, the level's domes are sent again, whole.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        ActiveDomeIndex index = ActiveDomeIndex.get(player.m_284548_());
        DomeSync now = new DomeSync(index, index.revision());
        if (now.equals(SYNCED_DOMES.get(player.m_20148_()))) return;
        SYNCED_DOMES.put(player.m_20148_(), now);
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new SyncDomePacket(index.m_7176_(new CompoundTag())));
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        SYNCED_DOMES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SYNCED_DOMES.clear();
        EXTERNAL_EXPLOSIONS.clear();
        DOME_BOSS_BARS.clear();
    }

    /** Whether this core, active, is the dome indexed at its position. */
    public static boolean isDomeRegistered(FormationCorePlateBlockEntity core) {
        if (core == null || !core.isActive() || !(core.m_58904_() instanceof ServerLevel level)) return false;
        ActiveDomeIndex.Dome dome = ActiveDomeIndex.get(level).atCore(core.m_58899_());
        return dome != null && dome.identity().equals(core.transportId());
    }

    public static void clearActiveDomesForGameTest(ServerLevel level) {
        ActiveDomeIndex index = ActiveDomeIndex.get(level);
        for (ActiveDomeIndex.Dome dome : new ArrayList<>(index.all())) index.remove(level, dome.core());
        EXTERNAL_EXPLOSIONS.remove(level.m_46472_());
    }

    // ---- lookups -------------------------------------------------------------------------

    /** The loaded active core whose dome holds the point, or null. */
    @Nullable
    public static FormationCorePlateBlockEntity domeContaining(Level level, double x, double y, double z) {
        if (!(level instanceof ServerLevel server)) return null;
        for (ActiveDomeIndex.Dome dome : new ArrayList<>(ActiveDomeIndex.get(server).candidates(x, z))) {
            if (!dome.contains(x, y, z)) continue;
            FormationCorePlateBlockEntity core = dome.loadedCore(server);
            if (core != null && !core.m_58901_()) return core;
            // A removed core still indexed is a leaked entry: the query evicts it.
            if (core != null) ActiveDomeIndex.get(server).remove(server, dome.core());
        }
        return null;
    }

    public static boolean isProtectedByAnySectProtectionDome(Level level, BlockPos pos) {
        return level instanceof ServerLevel server && ActiveDomeIndex.get(server).contains(pos) != null;
    }

    /** Whether pos lies in a dome that the attacker's position is outside of. */
    public static boolean isProtectedFromExternal(Level level, BlockPos pos, double attackerX, double attackerY,
                                                  double attackerZ) {
        if (!(level instanceof ServerLevel server)) return false;
        double x = pos.m_123341_() + 0.5D, y = pos.m_123342_() + 0.5D, z = pos.m_123343_() + 0.5D;
        for (ActiveDomeIndex.Dome dome : ActiveDomeIndex.get(server).candidates(x, z)) {
            if (dome.contains(x, y, z) && !dome.contains(attackerX, attackerY, attackerZ)
                    && dome.loadedCore(server) != null) return true;
        }
        return false;
    }

    /** The loaded core of the dome whose shell (exactly one block thick) holds pos. */
    @Nullable
    public static FormationCorePlateBlockEntity domeOwningProtectedShell(Level level, BlockPos pos) {
        return shellOwner(level, pos, 0);
    }

    /** The loaded core of the dome whose shell, widened by one block, holds the barrier block. */
    @Nullable
    public static FormationCorePlateBlockEntity domeOwningBarrier(Level level, BlockPos pos) {
        return shellOwner(level, pos, 1);
    }

    @Nullable
    private static FormationCorePlateBlockEntity shellOwner(Level level, BlockPos pos, int tolerance) {
        if (!(level instanceof ServerLevel server) || pos == null) return null;
        ActiveDomeIndex.Dome dome = ActiveDomeIndex.get(server).onSurface(pos, tolerance);
        return dome == null ? null : dome.loadedCore(server);
    }

    /**
     * Whether the entity stands inside an active dome that shields it from the attacker: the
     * attacker-less form protects anyone inside; with an attacker, one standing inside the same
     * dome (or permitted by it) is not kept out.
     */
    public static boolean isEntityProtectedByOwnDome(Entity entity) {
        return isEntityProtectedByOwnDome(entity, null);
    }

    public static boolean isEntityProtectedByOwnDome(Entity entity, @Nullable Entity attacker) {
        return protectingDome(entity, attacker) != null;
    }

    @Nullable
    private static ActiveDomeIndex.Dome protectingDome(Entity entity, @Nullable Entity attacker) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return null;
        Vec3 at = entity.m_20182_();
        double y = at.f_82480_ + entity.m_20206_() * 0.5D;
        for (ActiveDomeIndex.Dome dome : ActiveDomeIndex.get(level).candidates(at.f_82479_, at.f_82481_)) {
            if (!dome.contains(at.f_82479_, y, at.f_82481_) || dome.loadedCore(level) == null) continue;
            if (attacker != null && attacker != entity) {
                Vec3 a = attacker.m_20182_();
                if (dome.contains(a.f_82479_, a.f_82480_ + attacker.m_20206_() * 0.5D, a.f_82481_)) continue;
                if (dome.permits(level, attacker)) continue;
            }
            return dome;
        }
        return null;
    }

    /** Whether any of the volumes reaches into a dome that does not permit the caster. */
    public static boolean canDeployAnchoredConstruct(Level level, @Nullable Entity caster, List<AABB> volumes) {
        if (!(level instanceof ServerLevel server) || volumes == null) return true;
        for (AABB box : volumes) {
            if (box != null && refusingDomeOverlapping(server, caster, box) != null) return false;
        }
        return true;
    }

    /** A summon may stand in the box unless it reaches into a dome that refuses its owner. */
    public static boolean canOwnedSummonOccupy(Level level, @Nullable Entity owner, AABB box) {
        return !(level instanceof ServerLevel server) || box == null
                || refusingDomeOverlapping(server, owner, box) == null;
    }

    @Nullable
    private static ActiveDomeIndex.Dome refusingDomeOverlapping(ServerLevel level, @Nullable Entity actor, AABB box) {
        for (ActiveDomeIndex.Dome dome : ActiveDomeIndex.get(level).intersecting(box)) {
            if (!boxTouchesDome(dome, box) || dome.loadedCore(level) == null) continue;
            if (actor == null || !dome.permits(level, actor)) return dome;
        }
        return null;
    }

    private static boolean boxTouchesDome(ActiveDomeIndex.Dome dome, AABB box) {
        for (FormationCorePlateBlockEntity.FormationSphere s : dome.spheres()) {
            double cx = s.center().m_123341_() + 0.5D, cy = s.center().m_123342_() + 0.5D,
                    cz = s.center().m_123343_() + 0.5D;
            double nx = Math.max(Math.max(box.f_82288_ - cx, 0), cx - box.f_82291_);
            double ny = Math.max(Math.max(box.f_82289_ - cy, 0), cy - box.f_82292_);
            double nz = Math.max(Math.max(box.f_82290_ - cz, 0), cz - box.f_82293_);
            if (nx * nx + ny * ny + nz * nz <= (double) s.radius() * s.radius()) return true;
        }
        return false;
    }

    // ---- segment tests -------------------------------------------------------------------

    /**
     * The earliest inward crossing of a dome shell along start→end by something the dome does
     * not permit; the shell is widened by reach. Null when nothing is crossed.
     */
    @Nullable
    private static BarrierHit firstDomeCrossing(ServerLevel level, @Nullable Entity actor, Vec3 start, Vec3 end,
                                                double reach) {
        if (!finite(start) || !finite(end)) return null;
        double r = Math.max(0.0D, Double.isFinite(reach) ? reach : 0.0D);
        AABB bounds = new AABB(start, end).m_82400_(r + 1.0D);
        BarrierHit best = null;
        // A summon goes where its owner may (canOwnedSummonOccupy): it carries its owner's leave.
        Entity ruler = com.teldavo.cultivation.entity.summon.SummonOwnerRules.rulingActor(actor, level);
        for (ActiveDomeIndex.Dome dome : ActiveDomeIndex.get(level).intersecting(bounds)) {
            if (actor != null && dome.permits(level, actor)) continue;
            if (ruler != null && ruler != actor && dome.permits(level, ruler)) continue;
            double fraction = inwardCrossing(dome, start, end, r);
            if (fraction < 0.0D || (best != null && fraction >= best.fraction())) continue;
            FormationCorePlateBlockEntity core = dome.loadedCore(level);
            if (core == null) continue;
            best = new BarrierHit(core, lerp(start, end, fraction), fraction, null, null, dome);
        }
        return best;
    }

    /**
     * Fraction along start→end where the segment first enters the dome (its spheres widened by
     * reach), or -1 when it starts inside or never enters.
     */
    static double inwardCrossing(ActiveDomeIndex.Dome dome, Vec3 start, Vec3 end, double reach) {
        double best = -1.0D;
        for (FormationCorePlateBlockEntity.FormationSphere s : dome.spheres()) {
            double t = sphereEntry(start, end, s.center().m_123341_() + 0.5D, s.center().m_123342_() + 0.5D,
                    s.center().m_123343_() + 0.5D, s.radius() + reach);
            if (t == -2.0D) return -1.0D; // the start already lies inside this sphere
            if (t >= 0.0D && (best < 0.0D || t < best)) best = t;
        }
        return best;
    }

    /**
     * Entry fraction of the segment into a sphere: -2 when the start is inside, -1 when the
     * segment never reaches the sphere, otherwise the fraction in [0, 1].
     */
    static double sphereEntry(Vec3 start, Vec3 end, double cx, double cy, double cz, double radius) {
        double sx = start.f_82479_ - cx, sy = start.f_82480_ - cy, sz = start.f_82481_ - cz;
        double rr = radius * radius;
        double c = sx * sx + sy * sy + sz * sz - rr;
        if (c <= 0.0D) return -2.0D;
        double dx = end.f_82479_ - start.f_82479_, dy = end.f_82480_ - start.f_82480_, dz = end.f_82481_ - start.f_82481_;
        double a = dx * dx + dy * dy + dz * dz;
        if (a < 1.0E-12D) return -1.0D;
        double b = 2.0D * (sx * dx + sy * dy + sz * dz);
        double disc = b * b - 4.0D * a * c;
        if (disc < 0.0D) return -1.0D;
        double t = (-b - Math.sqrt(disc)) / (2.0D * a);
        return t >= 0.0D && t <= 1.0D ? t : -1.0D;
    }

    @Nullable
    private static BarrierHit earliest(@Nullable BarrierHit a, @Nullable BarrierHit b) {
        if (a == null) return b;
        if (b == null) return a;
        // The dome wins ties within the contact tolerance.
        return b.fraction() < a.fraction() - CONTACT_EPSILON ? b : a;
    }

    @Nullable
    private static LivingEntity living(@Nullable Entity entity) {
        return entity instanceof LivingEntity living ? living : null;
    }

    /** Spells cast along start→end meet domes, personal spirit shields and soldier shields. */
    @Nullable
    public static BarrierHit findSpellBarrier(Level level, @Nullable Entity caster, Vec3 start, Vec3 end) {
        if (!(level instanceof ServerLevel server)) return null;
        BarrierHit best = firstDomeCrossing(server, caster, start, end, 0.0D);
        if (caster != null) {
            PersonalSpiritShieldHandler.PersonalBarrierHit personal =
                    PersonalSpiritShieldHandler.findPersonalBarrier(server, caster, start, end, living(caster), 0.0D);
            if (personal != null) {
                best = earliest(best, new BarrierHit(null, personal.hitPos(), personal.fraction(), personal));
            }
            BingyongWard.Contact soldier = BingyongWard.find(server, caster, living(caster), start, end, 0.0D);
            if (soldier != null) {
                best = earliest(best, new BarrierHit(null, soldier.point(), soldier.fraction(), null, soldier, null));
            }
        }
        return best;
    }

    @Nullable
    public static BarrierHit findProjectileBarrier(Level level, Entity projectile, Vec3 start, Vec3 end,
                                                   @Nullable Entity owner, double reach) {
        if (!(level instanceof ServerLevel server) || projectile == null) return null;
        Entity actor = owner != null ? owner : barrierProjectileOwner(projectile, server);
        BarrierHit best = firstDomeCrossing(server, actor != null ? actor : projectile, start, end, reach);
        PersonalSpiritShieldHandler.PersonalBarrierHit personal = PersonalSpiritShieldHandler.findPersonalBarrier(
                server, projectile, start, end, living(actor), reach);
        if (personal != null) {
            best = earliest(best, new BarrierHit(null, personal.hitPos(), personal.fraction(), personal));
        }
        return best;
    }

    /**
     * As above, for a projectile launched at origin: a dome holding the origin is being left,
     * not entered, so it never stops the projectile.
     */
    @Nullable
    public static BarrierHit findProjectileBarrier(Level level, Entity projectile, Vec3 start, Vec3 end,
                                                   @Nullable Entity owner, double reach, @Nullable Vec3 origin) {
        BarrierHit hit = findProjectileBarrier(level, projectile, start, end, owner, reach);
        if (hit != null && origin != null && hit.indexedDome() != null
                && hit.indexedDome().contains(origin.f_82479_, origin.f_82480_, origin.f_82481_)) {
            return null;
        }
        return hit;
    }

    /** A body of the given radius moving along start→end: only domes stop it. */
    @Nullable
    public static BarrierHit findLivingMovementBarrier(Level level, @Nullable Entity mover, Vec3 start, Vec3 end,
                                                       double radius) {
        if (!(level instanceof ServerLevel server)) return null;
        return firstDomeCrossing(server, mover, start, end, radius);
    }

    /**
     * Finds the barrier a projectile meets this step and, unless the terminal contact lies
     * strictly earlier, pays the hit and shows the ripple.
     */
    @Nullable
    public static BarrierHit touchProjectileBarrier(Level level, Entity projectile, Vec3 oldPos, Vec3 newPos,
                                                    @Nullable Entity owner, float damage, double reach) {
        return touchProjectileBarrier(level, projectile, oldPos, newPos, owner, damage, reach, null);
    }

    @Nullable
    public static BarrierHit touchProjectileBarrier(Level level, Entity projectile, Vec3 oldPos, Vec3 newPos,
                                                    @Nullable Entity owner, float damage, double reach,
                                                    @Nullable HitResult terminalHit) {
        BarrierHit hit = findProjectileBarrier(level, projectile, oldPos, newPos, owner, reach);
        if (hit == null) return null;
        if (terminalHit != null && terminalHit.m_6662_() != HitResult.Type.MISS) {
            double terminal = fractionAlong(oldPos, newPos, terminalHit.m_82450_());
            if (terminal < hit.fraction() - CONTACT_EPSILON) return null;
        }
        if (damage > 0.0F) {
            consumeProjectileBarrierHit(level, hit, damage, projectile);
        } else if (level instanceof ServerLevel server) {
            spawnBarrierRipple(server, hit.hitPos());
        }
        return hit;
    }

    // ---- paying hits ---------------------------------------------------------------------

    public static boolean consumeSpellBarrierHit(Level level, BarrierHit hit, float damage, @Nullable Entity attackSource) {
        return consumeSpellBarrierHit(level, hit, damage, attackSource, null);
    }

    public static boolean consumeSpellBarrierHit(Level level, BarrierHit hit, float damage,
                                                 @Nullable Entity attackSource, @Nullable LivingEntity fallbackAttacker) {
        return consume(level, hit, damage, attackSource, fallbackAttacker);
    }

    public static boolean consumeProjectileBarrierHit(Level level, BarrierHit hit, float damage) {
        return consumeProjectileBarrierHit(level, hit, damage, null);
    }

    public static boolean consumeProjectileBarrierHit(Level level, BarrierHit hit, float damage,
                                                      @Nullable Entity projectile) {
        return consume(level, hit, damage, projectile,
                projectile instanceof Projectile p ? living(p.m_19749_()) : null);
    }

    private static boolean consume(Level level, BarrierHit hit, float damage, @Nullable Entity attackSource,
                                   @Nullable LivingEntity fallbackAttacker) {
        if (!(level instanceof ServerLevel server) || hit == null || !Float.isFinite(damage) || damage <= 0.0F) {
            return false;
        }
        if (hit.personalShieldHit() != null) {
            return PersonalSpiritShieldHandler.consumePersonalBarrierHit(server, hit.personalShieldHit(), damage,
                    attackSource, fallbackAttacker);
        }
        if (hit.soldierShieldHit() != null) {
            return BingyongWard.consume(hit.soldierShieldHit(), damage);
        }
        FormationCorePlateBlockEntity core = hit.dome();
        if (core == null && hit.indexedDome() != null) core = hit.indexedDome().loadedCore(server);
        if (!chargeDome(server, core, damage)) return false;
        spawnBarrierRipple(server, hit.hitPos());
        return true;
    }

    /** Qi a hit of this damage costs the core: ceil(max(1, damage) × per-damage cost). */
    public static long domeHitCost(FormationCorePlateBlockEntity core, float damage) {
        ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
        long perDamage = tier == null ? 1L : Math.max(1L, FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));
        return (long) Math.ceil(Math.max(1.0F, damage) * (double) perDamage);
    }

    /**
     * Pays a hit from the core's Qi. A retired core pays nothing. A hit that empties the pool (or
     * costs more than it holds) breaks the dome: the pool is drained and the core deactivated.
     */
    private static boolean chargeDome(ServerLevel level, @Nullable FormationCorePlateBlockEntity core, float damage) {
        if (core == null || !core.isActive()) return false;
        long cost = domeHitCost(core, damage);
        long held = core.getCurrentQi();
        core.consumeQi(Math.min(cost, held));
        if (cost >= held) {
            // A broken dome stops and must recover before it can start again.
            core.startProtectionRecovery();
            ActiveDomeIndex.get(level).remove(level, core.m_58899_());
        }
        return true;
    }

    /** A strike on a barrier block: pays the owning dome and ripples. */
    public static boolean onBarrierTouched(Level level, BlockPos pos, Vec3 hitPos, float damage) {
        return onBarrierTouched(level, pos, hitPos, damage, null);
    }

    public static boolean onBarrierTouched(Level level, BlockPos pos, Vec3 hitPos, float damage,
                                           @Nullable Entity source) {
        if (!(level instanceof ServerLevel server)) return false;
        FormationCorePlateBlockEntity core = domeOwningProtectedShell(level, pos);
        if (core == null) core = domeOwningBarrier(level, pos);
        if (core == null || !chargeDome(server, core, damage)) return false;
        spawnBarrierRipple(server, hitPos);
        return true;
    }

    /**
     * An area effect of the given radius at center: every dome whose shell the area reaches,
     * and which does not permit the owner and does not hold the centre, pays the damage once.
     * The filter, when given, chooses which cores (by position) are charged.
     */
    public static boolean onSpellAreaTouchedBarrier(Level level, Vec3 center, double radius, @Nullable Entity owner,
                                                    float damage) {
        return onSpellAreaTouchedBarrier(level, center, radius, owner, damage, null) > 0;
    }

    public static int onSpellAreaTouchedBarrier(Level level, Vec3 center, double radius, @Nullable Entity owner,
                                                float damage, @Nullable Predicate<BlockPos> filter) {
        return onSpellAreaTouchedBarrier(level, center, radius, owner, damage, filter, null);
    }

    /**
     * As above; personalShieldFilter, when given, also charges the personal spirit shields the
     * area reaches whose owners it accepts (null charges none).
     */
    public static int onSpellAreaTouchedBarrier(Level level, Vec3 center, double radius, @Nullable Entity owner,
                                                float damage, @Nullable Predicate<BlockPos> filter,
                                                @Nullable Predicate<UUID> personalShieldFilter) {
        int personal = 0;
        if (personalShieldFilter != null && level instanceof ServerLevel server && finite(center) && radius > 0.0D) {
            for (PersonalSpiritShieldHandler.PersonalBarrierHit hit
                    : PersonalSpiritShieldHandler.findPersonalBarriersTouchedByArea(server, center, radius, owner)) {
                if (personalShieldFilter.test(hit.shieldOwnerId())
                        && PersonalSpiritShieldHandler.consumePersonalBarrierHit(server, hit, damage, owner)) personal++;
            }
        }
        return personal + domesTouchedByArea(level, center, radius, owner, damage, filter);
    }

    private static int domesTouchedByArea(Level level, Vec3 center, double radius, @Nullable Entity owner,
                                          float damage, @Nullable Predicate<BlockPos> filter) {
        if (!(level instanceof ServerLevel server) || !finite(center) || !(radius > 0.0D)) return 0;
        int touched = 0;
        AABB area = new AABB(center, center).m_82400_(radius);
        for (ActiveDomeIndex.Dome dome : new ArrayList<>(ActiveDomeIndex.get(server).intersecting(area))) {
            if (dome.contains(center.f_82479_, center.f_82480_, center.f_82481_)) continue;
            if (owner != null && dome.permits(server, owner)) continue;
            if (filter != null && !filter.test(dome.core())) continue;
            Vec3 contact = nearestShellPoint(dome, center, radius);
            if (contact == null) continue;
            FormationCorePlateBlockEntity core = dome.loadedCore(server);
            if (chargeDome(server, core, damage)) {
                spawnBarrierRipple(server, contact);
                touched++;
            }
        }
        return touched;
    }

    @Nullable
    private static Vec3 nearestShellPoint(ActiveDomeIndex.Dome dome, Vec3 center, double radius) {
        for (FormationCorePlateBlockEntity.FormationSphere s : dome.spheres()) {
            Vec3 c = Vec3.m_82512_(s.center());
            Vec3 offset = center.m_82546_(c);
            double distance = Math.sqrt(offset.m_82556_());
            if (distance - s.radius() > radius) continue;
            return distance < 1.0E-6D ? c : c.m_82549_(offset.m_82490_(s.radius() / distance));
        }
        return null;
    }

    /** A fireball burst against the shell: paid as a fixed explosion hit and remembered. */
    public static void recordExternalBarrierExplosion(ServerLevel level, FormationCorePlateBlockEntity core, Vec3 impact) {
        if (level == null || core == null || !finite(impact)) return;
        EXTERNAL_EXPLOSIONS.computeIfAbsent(level.m_46472_(), k -> new HashMap<>())
                .computeIfAbsent(core.m_58899_().m_7949_(), k -> new ArrayList<>()).add(impact);
        if (chargeDome(level, core, EXTERNAL_EXPLOSION_DAMAGE)) spawnBarrierRipple(level, impact);
    }

    public static int externalBarrierExplosionCount(ServerLevel level, BlockPos core) {
        return EXTERNAL_EXPLOSIONS.getOrDefault(level.m_46472_(), Map.of()).getOrDefault(core, List.of()).size();
    }

    // ---- spell snapshots -----------------------------------------------------------------

    @Nullable
    public static DomeBarrierSnapshot snapshotSpellDomeBarrier(@Nullable BarrierHit hit) {
        if (hit == null || hit.dome() == null) return null;
        ActiveDomeIndex.Dome geometry = hit.indexedDome();
        if (geometry == null && hit.dome().m_58904_() instanceof ServerLevel level) {
            geometry = ActiveDomeIndex.get(level).atCore(hit.dome().m_58899_());
        }
        return geometry == null ? null : new DomeBarrierSnapshot(hit.dome(), geometry);
    }

    /** The earliest inward crossing of any snapshot dome along start→end. */
    @Nullable
    public static BarrierHit findSnapshotSpellDomeBarrier(Collection<DomeBarrierSnapshot> snapshots, Vec3 start, Vec3 end) {
        if (snapshots == null || !finite(start) || !finite(end)) return null;
        BarrierHit best = null;
        for (DomeBarrierSnapshot snapshot : snapshots) {
            double fraction = inwardCrossing(snapshot.geometry(), start, end, 0.0D);
            if (fraction < 0.0D || (best != null && fraction >= best.fraction())) continue;
            best = new BarrierHit(snapshot.core(), lerp(start, end, fraction), fraction, null, null, snapshot.geometry());
        }
        return best;
    }

    // ---- projectiles ---------------------------------------------------------------------

    /** Projectiles, and the heaven-piercing cone (a spell entity the countermeasures treat as one), are what the dome's projectile sweep watches. */
    public static boolean isBarrierProjectile(@Nullable Entity entity) {
        return entity instanceof Projectile || entity instanceof com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
    }

    @Nullable
    public static Entity barrierProjectileOwner(Entity projectile, Level level) {
        if (projectile instanceof com.teldavo.cultivation.entity.HeavenPiercingConeEntity cone) {
            return level instanceof ServerLevel server ? cone.getOwnerEntity(server) : null;
        }
        return projectile instanceof Projectile p ? p.m_19749_() : null;
    }

    /** Arrows hit the barrier with their base damage, a heaven-piercing cone with its own; other projectiles count as 1. */
    public static float barrierProjectileDamage(Entity projectile) {
        if (projectile instanceof AbstractArrow arrow) return (float) Math.max(1.0D, arrow.m_36789_());
        if (projectile instanceof com.teldavo.cultivation.entity.HeavenPiercingConeEntity cone) return Math.max(1.0F, cone.damage());
        if (projectile instanceof com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity sky) {
            return Math.max(1.0F, sky.getBarrierDamageEquivalent());
        }
        return 1.0F;
    }

    /** Stops the projectile at the contact point and removes it. */
    public static void finishProjectileAtBarrier(Entity projectile, Vec3 contact) {
        if (projectile == null) return;
        if (finite(contact)) projectile.m_20219_(contact);
        projectile.m_20256_(Vec3.f_82478_);
        // The sky-splitting aura is not cut off at the shell: it fades out where it struck.
        if (projectile instanceof com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity sky) {
            sky.beginBarrierDissipation();
            return;
        }
        projectile.m_146870_();
    }

    /** A projectile moving away from the dome's centre leaves it and passes the shell. */
    public static boolean projectileMayPassBarrierOutward(Level level, BlockPos barrierPos, Entity projectile) {
        if (!(level instanceof ServerLevel server) || projectile == null) return false;
        ActiveDomeIndex.Dome dome = ActiveDomeIndex.get(server).onSurface(barrierPos, 1);
        if (dome == null) return false;
        Vec3 outward = Vec3.m_82512_(barrierPos).m_82546_(nearestCenter(dome, barrierPos));
        return projectile.m_20184_().m_82526_(outward) > 0.0D;
    }

    /** A projectile launched from inside the barrier's dome passes it on the way out. */
    public static boolean projectileMayPassBarrierOutwardFrom(Level level, BlockPos barrierPos, Entity projectile,
                                                              @Nullable Vec3 origin) {
        if (!(level instanceof ServerLevel server) || projectile == null || origin == null) return false;
        ActiveDomeIndex.Dome dome = ActiveDomeIndex.get(server).onSurface(barrierPos, 1);
        return dome != null && dome.contains(origin.f_82479_, origin.f_82480_, origin.f_82481_);
    }

    private static Vec3 nearestCenter(ActiveDomeIndex.Dome dome, BlockPos pos) {
        Vec3 best = Vec3.m_82512_(dome.core());
        double distance = Double.POSITIVE_INFINITY;
        for (FormationCorePlateBlockEntity.FormationSphere s : dome.spheres()) {
            double dx = s.center().m_123341_() - pos.m_123341_(), dy = s.center().m_123342_() - pos.m_123342_(),
                    dz = s.center().m_123343_() - pos.m_123343_();
            double d = dx * dx + dy * dy + dz * dz;
            if (d < distance) {
                distance = d;
                best = Vec3.m_82512_(s.center());
            }
        }
        return best;
    }

    // ---- ripples -------------------------------------------------------------------------

    /** Radius (blocks) of a dome barrier's ripple. */
    static final int BARRIER_RIPPLE_RADIUS = 2;

    public static void spawnBarrierRipple(ServerLevel level, Vec3 at) {
        if (level == null || !finite(at)) return;
        level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, 12, 0.4D, 0.4D, 0.4D, 0.02D);
        BlockPos center = BlockPos.m_274446_(at);
        List<BlockPos> cells = new ArrayList<>();
        for (BlockPos cell : BlockPos.m_121940_(center.m_7918_(-BARRIER_RIPPLE_RADIUS, -BARRIER_RIPPLE_RADIUS, -BARRIER_RIPPLE_RADIUS),
                center.m_7918_(BARRIER_RIPPLE_RADIUS, BARRIER_RIPPLE_RADIUS, BARRIER_RIPPLE_RADIUS))) {
            if (cell.m_123333_(center) <= BARRIER_RIPPLE_RADIUS
                    && level.m_8055_(cell).m_60713_(com.teldavo.cultivation.registry.ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                cells.add(cell.m_7949_());
            }
        }
        sendRipple(level, center, BARRIER_RIPPLE_RADIUS, Vec3.f_82478_, cells);
    }

    /**
     * The clients in the level draw the dome's ripple over its cells (the barrier cells the ripple
     * covers; never empty: the centre stands in for none). A personal shield's ripple is sent by
     * PersonalSpiritShieldHandler, which knows its shield's cells.
     */
    private static void sendRipple(ServerLevel level, BlockPos center, int radius, Vec3 surfaceNormal, List<BlockPos> cells) {
        if (cells.isEmpty()) cells.add(center);
        ModNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_),
                new com.teldavo.cultivation.network.SectShieldRipplePacket(center, radius, surfaceNormal, cells));
    }

    public static void spawnPersonalSpiritShieldRipple(ServerLevel level, Vec3 at, boolean strong) {
        if (level == null || !finite(at)) return;
        level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, strong ? 16 : 8,
                0.3D, 0.3D, 0.3D, 0.02D);
    }

    /**
     * The ripple of a personal spirit shield hit at the contact point, set just off the surface along
     * its normal; its size follows the attacker ({@link #personalSpiritShieldRippleRadius}).
     */
    public static void spawnPersonalSpiritShieldRipple(ServerLevel level, Vec3 contact, Vec3 surfaceNormal, boolean strong,
            @Nullable Entity attackSource) {
        if (level == null || !finite(contact)) return;
        Vec3 at = surfaceNormal == null || !finite(surfaceNormal) ? contact : contact.m_82549_(surfaceNormal.m_82490_(0.1D));
        int radius = personalSpiritShieldRippleRadius(attackSource);
        level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, (strong ? 8 : 4) * radius,
                0.25D * radius, 0.25D * radius, 0.25D * radius, 0.02D);
    }

    /** Ripple radius (blocks) a personal spirit shield shows for a hit from this source. */
    public static int personalSpiritShieldRippleRadius(@Nullable Entity attackSource) {
        if (attackSource == null) return 2;
        double size = Math.max(attackSource.m_20205_(), attackSource.m_20206_());
        return Math.max(1, Math.min(4, (int) Math.ceil(size)));
    }

    // ---- tribulation ---------------------------------------------------------------------

    /** Share of tribulation damage a dome of this tier blocks: 10 % per tier step, 10–50 %. */
    public static int tribulationBlockPercentForTier(ItemTier tier) {
        if (tier == null) return 0;
        return switch (tier) {
            case LOW -> 10;
            case MID -> 20;
            case HIGH -> 30;
            case SUPREME -> 40;
            case IMMORTAL -> 50;
            default -> 0;
        };
    }

    /** The tribulation damage left after the dome around the entity takes its share. */
    public static float absorbTribulationDamage(LivingEntity entity, float damage) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return damage;
        Vec3 at = entity.m_20182_();
        FormationCorePlateBlockEntity core = domeContaining(level, at.f_82479_, at.f_82480_ + entity.m_20206_() * 0.5D,
                at.f_82481_);
        if (core == null) return damage;
        int percent = tribulationBlockPercentForTier(core.getActiveFlagTier(FormationType.SECT_PROTECTION));
        // The dome pays for the share it blocks, as far as its pool funds it.
        float blocked = fundedDamage(core, damage * percent / 100.0F);
        if (blocked <= 0.0F || !chargeDome(level, core, blocked)) return damage;
        return damage - blocked;
    }

    // ---- events --------------------------------------------------------------------------

    /** An attack from outside on someone the dome protects is absorbed and paid by the dome. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource() == null ? null : event.getSource().m_7639_();
        if (attacker == null || !(victim.m_9236_() instanceof ServerLevel level)) return;
        if (isTreasuryEnforcementPair(level, attacker, victim)) return;
        ActiveDomeIndex.Dome dome = protectingDome(victim, attacker);
        if (dome == null) return;
        // Only a hit the pool pays in full stops here; one it cannot pay goes on to the hurt, which takes what is funded.
        FormationCorePlateBlockEntity core = dome.loadedCore(level);
        float damage = ProjectileReflectionSupport.scaleGenericDamage(event.getSource().m_7640_(), event.getAmount());
        if (core == null || core.getCurrentQi() < domeHitCost(core, damage)) return;
        if (chargeDome(level, core, damage)) {
            spawnBarrierRipple(level, victim.m_20182_().m_82520_(0.0D, victim.m_20206_() * 0.5D, 0.0D));
            event.setCanceled(true);
        }
    }

    /**
     * Damage that still arrives from outside a protecting dome: the dome absorbs as much of it as
     * its pool funds (a pool it empties breaks the dome); the rest lands.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        Entity attacker = event.getSource() == null ? null : event.getSource().m_7639_();
        if (attacker == null || !(event.getEntity().m_9236_() instanceof ServerLevel level)
                || isTreasuryEnforcementPair(level, attacker, event.getEntity())) return;
        ActiveDomeIndex.Dome dome = protectingDome(event.getEntity(), attacker);
        FormationCorePlateBlockEntity core = dome == null ? null : dome.loadedCore(level);
        if (core != null) ProjectileReflectionSupport.preparePersonalShieldDamage(event);
        float funded = core == null ? 0.0F : fundedDamage(core, event.getAmount());
        if (funded <= 0.0F || !chargeDome(level, core, funded)) return;
        event.setAmount(event.getAmount() - funded);
        if (event.getAmount() <= 0.0F) event.setCanceled(true);
    }

    /** How much of the damage the core's pool pays for, at its per-damage cost. */
    private static float fundedDamage(FormationCorePlateBlockEntity core, float damage) {
        if (!core.isActive()) return 0.0F;
        return (float) Math.min(damage, core.getCurrentQi() / (double) domeHitCost(core, 1.0F));
    }

    /**
     * A living body that crossed a dome's shell inward since last tick without the dome's leave
     * is put back where it was. Moves longer than {@link #MAX_SWEPT_MOVE} (teleports) are not
     * swept. Returns whether the body was pushed back.
     */
    public static boolean enforcePassThroughShellCollision(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level) || !entity.m_6084_()) return false;
        if (repelFromOpenShellCell(level, entity)) return true;
        double half = entity.m_20206_() * 0.5D;
        Vec3 from = new Vec3(entity.f_19790_, entity.f_19791_ + half, entity.f_19792_);
        Vec3 to = entity.m_20182_().m_82520_(0.0D, half, 0.0D);
        double moved = from.m_82557_(to);
        if (moved < 1.0E-8D || moved > MAX_SWEPT_MOVE * MAX_SWEPT_MOVE) return false;
        BarrierHit hit = firstDomeCrossing(level, entity, from, to, entity.m_20205_() * 0.5D);
        if (hit == null) return false;
        entity.m_6034_(entity.f_19790_, entity.f_19791_, entity.f_19792_);
        entity.m_20256_(Vec3.f_82478_);
        spawnBarrierRipple(level, hit.hitPos());
        return true;
    }

    /**
     * A body the dome does not let through whose box stands in a shell cell holding no barrier
     * block (a preserved water or crop cell, or a barrier cut away) is pushed 1.5 blocks off the
     * shell, to the side its centre is on (chosen), read from the shell's current geometry.
     */
    private static boolean repelFromOpenShellCell(ServerLevel level, LivingEntity entity) {
        AABB box = entity.m_20191_();
        for (ActiveDomeIndex.Dome dome : ActiveDomeIndex.get(level).intersecting(box)) {
            FormationCorePlateBlockEntity core = dome.permits(level, entity) ? null : dome.loadedCore(level);
            if (core == null) continue;
            for (BlockPos cell : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
                if (!core.isProtectedShellBlock(cell.m_121878_()) || level.m_8055_(cell).m_60734_()
                        instanceof com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock) continue;
                FormationCorePlateBlockEntity.FormationSphere near = null;
                for (FormationCorePlateBlockEntity.FormationSphere s : core.getSectProtectionSpheres()) {
                    if (near == null || s.centerVec().m_82557_(entity.m_20182_()) < near.centerVec().m_82557_(entity.m_20182_())) near = s;
                }
                Vec3 out = new Vec3(entity.m_20185_() - near.centerVec().f_82479_, 0.0D, entity.m_20189_() - near.centerVec().f_82481_);
                if (out.m_82556_() < 1.0E-6D) continue;
                Vec3 push = out.m_82541_().m_82490_(entity.m_20182_().m_82554_(near.centerVec()) < near.radius() ? -1.5D : 1.5D);
                entity.m_6034_(entity.m_20185_() + push.f_82479_, entity.m_20186_(), entity.m_20189_() + push.f_82481_);
                entity.m_20256_(Vec3.f_82478_);
                spawnBarrierRipple(level, Vec3.m_82512_(cell));
                return true;
            }
        }
        return false;
    }

    public static boolean enforcePassThroughShellCollisionForGameTest(LivingEntity entity) {
        return enforcePassThroughShellCollision(entity);
    }

    /** A chunk loaded: the plates' dome shell units parked on it resume. */
    @SubscribeEvent
    public static void onChunkLoad(net.minecraftforge.event.level.ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            FormationCorePlateBlockEntity.onChunkLoaded(level, event.getChunk().m_7697_());
        }
    }

    @SubscribeEvent
    public static void onLivingTick(net.minecraftforge.event.entity.living.LivingEvent.LivingTickEvent event) {
        enforcePassThroughShellCollision(event.getEntity());
    }

    /** A player may change an anchored object only where no dome refuses them. */
    public static boolean canPlayerModifyAnchoredObject(net.minecraft.world.entity.player.Player player, Level level,
                                                        BlockPos pos) {
        return !(level instanceof ServerLevel server) || player == null
                || !ActiveDomeIndex.get(server).denies(server, pos, player);
    }

    /**
     * Whether the generic dome scan stops this entity at a barrier: a projectile that does not
     * settle its own barrier contact.
     */
    public static boolean shouldStopAtBarrierForGameTest(Entity entity) {
        return isBarrierProjectile(entity) && !PersonalShieldProjectilePolicy.ownsBarrierTransaction(entity);
    }

    // ---- helpers -------------------------------------------------------------------------

    private static boolean finite(@Nullable Vec3 v) {
        return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_);
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * t, a.f_82480_ + (b.f_82480_ - a.f_82480_) * t,
                a.f_82481_ + (b.f_82481_ - a.f_82481_) * t);
    }

    private static double fractionAlong(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 d = end.m_82546_(start);
        double len = d.m_82556_();
        return len < 1.0E-12D ? 0.0D : point.m_82546_(start).m_82526_(d) / len;
    }

    // ---- dome boss bar ---------------------------------------------------------------------

    /** Players within this many blocks beyond a dome sphere's radius see the dome's boss bar. */
    public static final double DOME_BOSS_BAR_MARGIN = 16.0D;

    /** The shown dome bars, per level and packed core position. */
    private static final Map<ResourceKey<Level>, Map<Long, net.minecraft.server.level.ServerBossEvent>> DOME_BOSS_BARS =
            new HashMap<>();

    /**
     * Whether the player is in the dome bar's scope: alive, not a spectator, in the core's level and
     * within {@link #DOME_BOSS_BAR_MARGIN} blocks of one of the dome's protection spheres.
     */
    public static boolean isDomeBossBarViewer(FormationCorePlateBlockEntity core, net.minecraft.server.level.ServerPlayer player) {
        if (core == null || player == null || !player.m_6084_() || player.m_5833_()
                || player.m_9236_() != core.m_58904_()) {
            return false;
        }
        for (FormationCorePlateBlockEntity.FormationSphere sphere : core.getSectProtectionSpheres()) {
            double reach = sphere.radius() + DOME_BOSS_BAR_MARGIN;
            if (player.m_20182_().m_82557_(sphere.centerVec()) <= reach * reach) return true;
        }
        return false;
    }

    /**
     * Shows the dome's boss bar (its name and stored Qi) and reconciles its viewers: players out of
     * scope are removed, players of the level in scope are added. A core that is no longer an
     * active dome has its bar taken down.
     */
    public static void showDomeBossBar(ServerLevel level, FormationCorePlateBlockEntity core) {
        if (level == null || core == null) return;
        Map<Long, net.minecraft.server.level.ServerBossEvent> bars =
                DOME_BOSS_BARS.computeIfAbsent(level.m_46472_(), k -> new HashMap<>());
        long key = core.m_58899_().m_121878_();
        if (!core.isActive() || core.getSectProtectionSpheres().isEmpty()) {
            net.minecraft.server.level.ServerBossEvent old = bars.remove(key);
            if (old != null) old.m_7706_();
            return;
        }
        net.minecraft.server.level.ServerBossEvent bar = bars.computeIfAbsent(key, k ->
                new net.minecraft.server.level.ServerBossEvent(
                        net.minecraft.network.chat.Component.m_237115_("bossbar.teldavo_cultivation.sect_protection_dome"),
                        net.minecraft.world.BossEvent.BossBarColor.BLUE,
                        net.minecraft.world.BossEvent.BossBarOverlay.PROGRESS));
        if (!core.getCustomName().isEmpty()) bar.m_6456_(net.minecraft.network.chat.Component.m_237113_(core.getCustomName()));
        long max = core.getMaxQi();
        bar.m_142711_(max <= 0L ? 0.0F : (float) Math.min(1.0D, (double) core.getCurrentQi() / max));
        for (net.minecraft.server.level.ServerPlayer viewer : new ArrayList<>(bar.m_8324_())) {
            if (!isDomeBossBarViewer(core, viewer)) bar.m_6539_(viewer);
        }
        for (net.minecraft.server.level.ServerPlayer player : level.m_6907_()) {
            if (isDomeBossBarViewer(core, player) && !bar.m_8324_().contains(player)) bar.m_6543_(player);
        }
    }

    public static void showDomeBossBarForGameTest(ServerLevel level, FormationCorePlateBlockEntity core) {
        showDomeBossBar(level, core);
    }

    /** Adds the player to the shown bar of the core at the position; false when no bar is shown there. */
    public static boolean seedDomeBossBarViewerForGameTest(ServerLevel level, BlockPos corePos,
                                                           net.minecraft.server.level.ServerPlayer player) {
        net.minecraft.server.level.ServerBossEvent bar =
                DOME_BOSS_BARS.getOrDefault(level.m_46472_(), Map.of()).get(corePos.m_121878_());
        if (bar == null || player == null) return false;
        bar.m_6543_(player);
        return true;
    }

    /** How many players see the bar of the core at the position (0 when none is shown). */
    public static int domeBossBarViewerCountForGameTest(ServerLevel level, BlockPos corePos) {
        net.minecraft.server.level.ServerBossEvent bar =
                DOME_BOSS_BARS.getOrDefault(level.m_46472_(), Map.of()).get(corePos.m_121878_());
        return bar == null ? 0 : bar.m_8324_().size();
    }

    /**
     * A treasury thief and the sect member answering the theft settle it between themselves: the
     * sect's own dome stands between neither of them, either way round, and costs no Qi.
     */
    static boolean isTreasuryEnforcementPair(ServerLevel level, @Nullable Entity a, @Nullable Entity b) {
        com.teldavo.cultivation.cultivation.sect.SectSavedData data =
                com.teldavo.cultivation.cultivation.sect.SectSavedData.get(level);
        if (a instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity responder
                && b instanceof net.minecraft.server.level.ServerPlayer thief) {
            return data.isTreasuryTheftResponse(responder, thief);
        }
        if (b instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity responder
                && a instanceof net.minecraft.server.level.ServerPlayer thief) {
            return data.isTreasuryTheftResponse(responder, thief);
        }
        return false;
    }

    /**
     * Whether a projectile aimed from start to end across the core's shell may pass as treasury
     * enforcement: its shooter and the body it is aimed at (the nearest within reach of the end;
     * a mob's own target counts though the level lists it not) are a treasury pair.
     */
    static boolean treasuryProjectileEnforcementMayPass(ServerLevel level, Entity projectile, Vec3 start, Vec3 end,
                                                       @Nullable FormationCorePlateBlockEntity core) {
        Entity shooter = projectile instanceof net.minecraft.world.entity.projectile.Projectile shot ? shot.m_19749_() : null;
        if (shooter == null) return false;
        Vec3 direction = end.m_82546_(start);
        double length = direction.m_82553_();
        if (length < 1.0E-6D) return false;
        Vec3 unit = direction.m_82490_(1.0D / length);
        double range = length + TREASURY_AIM_RANGE_PAST_END;
        LivingEntity aimed = null;
        double nearest = Double.MAX_VALUE;
        List<LivingEntity> candidates = new ArrayList<>(level.m_6443_(LivingEntity.class,
                new AABB(start, start.m_82549_(unit.m_82490_(range))).m_82400_(TREASURY_AIM_REACH),
                e -> e != shooter && e.m_6084_()));
        if (shooter instanceof net.minecraft.world.entity.Mob mob && mob.m_5448_() != null && !candidates.contains(mob.m_5448_())) candidates.add(mob.m_5448_());
        for (LivingEntity candidate : candidates) {
            Vec3 offset = candidate.m_20191_().m_82399_().m_82546_(start);
            double along = offset.m_82526_(unit);
            if (along < 0.0D || along > range) continue;
            double aside = offset.m_82546_(unit.m_82490_(along)).m_82553_();
            double fromEnd = candidate.m_20191_().m_82399_().m_82554_(end);
            if (aside <= TREASURY_AIM_REACH && fromEnd < nearest) {
                nearest = fromEnd;
                aimed = candidate;
            }
        }
        return aimed != null && isTreasuryEnforcementPair(level, shooter, aimed);
    }

    /** How far beside the aim line the aimed body may stand, and how far past the aim point it may be. */
    static final double TREASURY_AIM_REACH = 1.5D;
    static final double TREASURY_AIM_RANGE_PAST_END = 16.0D;

    public static boolean treasuryProjectileEnforcementMayPassForGameTest(ServerLevel level, Entity projectile,
                                                                          Vec3 start, Vec3 end,
                                                                          @Nullable FormationCorePlateBlockEntity core) {
        return treasuryProjectileEnforcementMayPass(level, projectile, start, end, core);
    }
}
