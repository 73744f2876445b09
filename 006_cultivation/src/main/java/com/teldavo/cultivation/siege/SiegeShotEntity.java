/*
 * Flies a siege shot on the server. `configure` copies the kind, tier, sect, owner and speed from
 * the firing siege block. Each tick then advances the shot by one velocity step, and discards it
 * when it is too old, out of range, past the world border, or when the step leaves resident
 * chunks. `traceHit` clips the step against resident terrain and then against the entities that
 * `m_5603_` accepts. A hit that the Forge impact event does not cancel goes to `impact`, which
 * damages the direct target, deals falloff splash over clear lines of sight, queues terrain
 * damage, broadcasts a `SiegeImpactPacket` and discards the shot.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.city.CityDefense;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.network.SiegeImpactPacket;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.network.NetworkHooks;

/** Server-simulated siege projectile; each path step is checked against chunk residency. */
public final class SiegeShotEntity extends Projectile {
    /**
     * Synced ordinal of the shot's `SiegeKind`, defaulted to 0. `kind()` clamps it into 0..4
     * before indexing, so an out-of-range value read back from save data or sync cannot throw.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(SiegeShotEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.m_135353_(SiegeShotEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Sect id of the firing block. A blank value makes `friendly` skip both sect membership and
     * diplomacy checks.
     */
    private String sect = "";
    /**
     * UUID of the siege block's owner, kept separately from the shooter entity. This lets the
     * owner and pets tamed by that UUID be spared even after the shooter is gone.
     */
    private UUID proprietor;
    /**
     * Total path length travelled, summed per tick and saved. The shot is discarded once this
     * passes four times the kind's range for its tier.
     */
    private double distance;
    /**
     * Passed to `SiegeTerrain.enqueue` on impact. It defaults to true, and loading keeps it true
     * when the tag is absent.
     */
    private boolean terrainDamage = true;

    public SiegeShotEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(KIND, 0);
        f_19804_.m_135372_(TIER, 0);
    }

    public SiegeKind kind() {
        // Clamped so a bad synced value still maps to a valid enum entry, e.g. 7 becomes index 4.
        return SiegeKind.values()[Math.max(0, Math.min(4, f_19804_.m_135370_(KIND)))];
    }

    @Override
    public boolean m_6783_(double distanceSqr) {
        // 262144 is 512 squared, so the shot renders out to 512 blocks.
        return distanceSqr < 262144.0;
    }

    public int tier() {
        return f_19804_.m_135370_(TIER);
    }

    /**
     * Must run on the server, since the owner lookup casts the level to `ServerLevel`. The shooter
     * is the operator when one is given, otherwise the entity found by the block owner's UUID,
     * which may be null.
     */
    public void configure(SiegeBlockEntity source, LivingEntity operator, Vec3 origin, Vec3 aim) {
        terrainDamage = source.terrainDamage;
        f_19804_.m_135381_(KIND, source.kind().ordinal());
        f_19804_.m_135381_(TIER, source.tier());
        sect = source.sect;
        proprietor = source.owner;
        m_5602_(operator != null
                ? operator
                : source.owner == null ? null : ((ServerLevel) m_9236_()).m_8791_(source.owner));
        m_146884_(origin);
        // Speed is applied by scaling the aim vector. For example, aim (0,0,1) with speed 3 moves
        // the shot 3 blocks per tick before gravity.
        Vec3 velocity = aim.m_82490_(source.projectileSpeed());
        m_20256_(velocity);
        m_37283_();
    }

    /**
     * Any passing check returns true. The checks are: same city; a shared non-empty
     * `TaotieGuardSite` tag with the shooter; the proprietor or the shooter itself; a pet owned by
     * the proprietor; mutual alliance with the shooter; membership in the shot's sect; or sect
     * diplomacy reporting the target's sect as blocked at the current game time.
     */
    private boolean friendly(LivingEntity entity) {
        if (CityDefense.sameCity(m_19749_(), entity)) return true;
        if (m_19749_() != null
                && !m_19749_().getPersistentData().m_128461_("TaotieGuardSite").isEmpty()
                && m_19749_().getPersistentData().m_128461_("TaotieGuardSite")
                        .equals(entity.getPersistentData().m_128461_("TaotieGuardSite"))) {
            return true;
        }
        if (entity.m_20148_().equals(proprietor) || entity == m_19749_()) return true;
        if (entity instanceof TamableAnimal pet && proprietor != null && proprietor.equals(pet.m_21805_())) {
            return true;
        }
        if (m_19749_() != null
                && (m_19749_().m_7307_(entity) || entity.m_7307_(m_19749_()))) {
            return true;
        }
        // Client levels and shots without a sect stop here as not friendly.
        if (!(m_9236_() instanceof ServerLevel serverLevel) || sect.isBlank()) return false;
        SectSavedData sects = SectSavedData.get(serverLevel);
        String other = sects.sectIdOf(entity);
        return sects.isRegisteredMemberOfSect(sect, entity)
                || sects.diplomacy.blockedIds(sect, other, serverLevel.m_46467_());
    }

    /**
     * Used for both direct and splash targets. Only living entities that pass the base check and
     * are not friendly qualify, and players in creative or spectator mode are excluded.
     */
    @Override
    protected boolean m_5603_(Entity candidate) {
        return candidate instanceof LivingEntity living && super.m_5603_(candidate)
                && !friendly(living)
                && (!(living instanceof Player player)
                || (!player.m_7500_() && !player.m_5833_()));
    }

    /** Clips one path step against resident terrain, then tests entities along it. */
    public HitResult traceHit(Vec3 from, Vec3 to) {
        ServerLevel serverLevel = (ServerLevel) m_9236_();
        HitResult hit = ChunkResidency.residentClip(serverLevel, from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this);
        // The entity search ends at the block hit, so entities behind a wall are not struck. Its
        // box is the shot's bounding box stretched over the whole step and inflated by 1.
        Vec3 end = hit.m_6662_() == HitResult.Type.MISS ? to : hit.m_82450_();
        EntityHitResult entityHit = ProjectileUtil.m_37304_(m_9236_(), this, from, end,
                m_20191_().m_82369_(to.m_82546_(from)).m_82400_(1.0), this::m_5603_);
        // An entity hit wins, because it can only lie before the block hit.
        return entityHit == null ? hit : entityHit;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        // The client only extrapolates position and gravity. Hits and discards are decided on the
        // server.
        if (!m_9236_().f_46443_) {
            ServerLevel serverLevel = (ServerLevel) m_9236_();
            // Discard conditions: more than 600 ticks alive, distance beyond four times the range,
            // a step whose resident prefix stops short of `to` (part of the path lies in
            // non-resident chunks), or a destination outside the world border.
            if (f_19797_ > 600 || distance > kind().range(tier()) * 4
                    || !ChunkResidency.residentRayPrefixEnd(serverLevel, from, to).equals(to)
                    || !m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(to))) {
                m_146870_();
                return;
            }
            HitResult hit = traceHit(from, to);
            if (hit.m_6662_() != HitResult.Type.MISS
                    && !ForgeEventFactory.onProjectileImpact(this, hit)) {
                // Moves the shot onto the hit point first, so the blast centre and the packet
                // position are where it struck.
                m_146884_(hit.m_82450_());
                impact(hit);
                return;
            }
        }
        // Gravity is subtracted after the move, so it bends the next step. For example, gravity
        // 0.05 turns a vertical velocity of 0 into -0.05 for the following tick.
        distance += to.m_82554_(from);
        m_146884_(to);
        m_20256_(m_20184_().m_82520_(0.0, -kind().gravity(), 0.0));
        m_37283_();
    }

    /**
     * Spirit kinds use a different damage type and are marked as spell and treasure damage, and
     * tier 4 also gets the immortal-tier mark. Arcing kinds set the target on fire for 10 seconds,
     * but only when the hurt call succeeds.
     */
    private void damage(LivingEntity target, float amount) {
        DamageSource source = new DamageSource(
                m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(kind().spirit ? DamageTypes.f_268530_ : DamageTypes.f_268739_), this, m_19749_());
        if (kind().spirit) {
            source = SpellDamageSourceHelper.markTreasure(SpellDamageSourceHelper.markSpell(source));
            if (tier() == 4) source = SpellDamageSourceHelper.markImmortalTier(source);
        }
        if (target.m_6469_(source, amount) && kind().arcing()) target.m_20254_(10);
    }

    private void impact(HitResult hit) {
        float blast = kind().blast(tier()), damage = kind().damage(tier());
        LivingEntity direct = hit instanceof EntityHitResult entityHit
                && entityHit.m_82443_() instanceof LivingEntity living ? living : null;
        if (direct != null) damage(direct, damage);
        if (blast > 0) {
            // Splash candidates come from the box inflated by `blast`. They must pass `m_5603_`,
            // and the direct target is excluded because it already took full damage.
            for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class,
                    m_20191_().m_82400_(blast), candidate -> m_5603_(candidate) && candidate != direct)) {
                // Distance is measured from the victim's box centre, so a victim inside the box
                // but beyond the blast radius gets nothing.
                double dist = victim.m_20191_().m_82399_().m_82554_(m_20182_());
                // Splash needs a clear line over resident terrain from just above the impact point
                // to the victim's eyes, so cover blocks it.
                if (dist < blast && ChunkResidency.residentClip((ServerLevel) m_9236_(), m_20182_().m_82520_(0, 0.05, 0),
                        victim.m_146892_(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, this).m_6662_() == HitResult.Type.MISS) {
                    // Damage falls off linearly and is then scaled by 0.75. For example, damage
                    // 20, blast 4 and distance 2 give 20 × 0.5 × 0.75 = 7.5.
                    damage(victim, (float) (damage * (1.0 - dist / blast) * 0.75));
                }
            }
            // Terrain damage is only queued for kinds with a positive blast radius.
            SiegeTerrain.enqueue((ServerLevel) m_9236_(), m_20182_(), blast, m_19749_(), kind(), terrainDamage);
        }
        // The normal for effects is the struck face's direction, or the reversed flight direction
        // for entity hits.
        Vec3 normal = hit instanceof BlockHitResult blockHit
                ? Vec3.m_82528_(blockHit.m_82434_().m_122436_())
                : m_20184_().m_82541_().m_82490_(-1.0);
        // For block hits, the block state id at the struck position is sent along for client
        // effects; entity hits send 0.
        int material = hit instanceof BlockHitResult blockHit
                ? Block.m_49956_(m_9236_().m_8055_(blockHit.m_82425_())) : 0;
        SiegeImpactPacket packet = new SiegeImpactPacket(m_9236_().m_46472_().m_135782_(), m_20148_(),
                m_20182_(), normal, kind().ordinal(), blast, material, false);
        SiegeImpactPacket.send((ServerLevel) m_9236_(), packet);
        m_146870_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("TerrainDamage", terrainDamage);
        tag.m_128405_("Kind", kind().ordinal());
        tag.m_128405_("Tier", tier());
        tag.m_128359_("Sect", sect);
        if (proprietor != null) tag.m_128362_("Proprietor", proprietor);
        tag.m_128347_("Distance", distance);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // An absent tag keeps terrain damage on, matching the field default.
        terrainDamage = !tag.m_128441_("TerrainDamage") || tag.m_128471_("TerrainDamage");
        // Kind and tier are clamped to 0..4 on load, so a corrupted tag cannot produce an invalid
        // index.
        f_19804_.m_135381_(KIND, Mth.m_14045_(tag.m_128451_("Kind"), 0, 4));
        f_19804_.m_135381_(TIER, Mth.m_14045_(tag.m_128451_("Tier"), 0, 4));
        sect = tag.m_128461_("Sect");
        proprietor = tag.m_128403_("Proprietor") ? tag.m_128342_("Proprietor") : null;
        distance = tag.m_128459_("Distance");
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet so the entity is created on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
