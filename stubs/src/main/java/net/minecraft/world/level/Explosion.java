// Stand-in for Minecraft's Explosion: where a blast is, what caused it and what it hits.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final Vec3 position;
    private final float radius;
    /** radius, under the name the mod reads it by reflection */
    private final float f_46017_;
    private final List<BlockPos> toBlow = new ArrayList<>();

    private boolean fire;
    private BlockInteraction blockInteraction = BlockInteraction.DESTROY;

    /** (level, source, damageSource, calculator, x, y, z, radius, fire, blockInteraction) */
    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
                     double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this(level, source, damageSource, x, y, z, radius);
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.calculator = calculator;
    }

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : new DamageSource(EXPLOSION, source,
                source instanceof net.minecraft.world.entity.projectile.Projectile projectile ? projectile.m_19749_() : source);
        this.position = new Vec3(x, y, z);
        this.radius = radius;
        this.f_46017_ = radius;
    }

    /** (level, source, x, y, z, radius, fire, blockInteraction, toBlow): a blast with its block list given up front */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction blockInteraction, List<BlockPos> toBlow) {
        this(level, source, null, x, y, z, radius);
        this.fire = fire;
        this.blockInteraction = blockInteraction;
        this.toBlow.addAll(toBlow);
    }

    /** getDamageSource */
    public DamageSource m_46077_() {
        return damageSource;
    }

    /** getDirectSourceEntity: the entity that exploded (the TNT, the creeper...). */
    public Entity m_253049_() {
        return source;
    }

    /** getIndirectSourceEntity: the creature behind the blast, if any. */
    public LivingEntity m_252906_() {
        if (source instanceof LivingEntity living) {
            return living;
        }
        return damageSource != null && damageSource.m_7639_() instanceof LivingEntity living ? living : null;
    }

    /** Forge: the centre of the blast. */
    public Vec3 getPosition() {
        return position;
    }

    /** getToBlow: the blocks the blast will break. */
    public List<BlockPos> m_46081_() {
        return toBlow;
    }

    /** getSeenPercent: the share (0..1) of points spread through the entity's box that have a clear line to the centre */
    public static float m_46064_(Vec3 center, Entity entity) {
        net.minecraft.world.phys.AABB box = entity.m_20191_();
        int seen = 0;
        int total = 0;
        for (int i = 0; i <= 2; i++) for (int j = 0; j <= 2; j++) for (int k = 0; k <= 2; k++) {
            Vec3 point = new Vec3(box.f_82288_ + (box.f_82291_ - box.f_82288_) * i / 2.0D,
                    box.f_82289_ + (box.f_82292_ - box.f_82289_) * j / 2.0D,
                    box.f_82290_ + (box.f_82293_ - box.f_82290_) * k / 2.0D);
            net.minecraft.world.phys.HitResult hit = entity.m_9236_().m_45547_(new ClipContext(point, center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.MISS) seen++;
            total++;
        }
        return (float) seen / total;
    }

    /** What an explosion does to the blocks it reaches. */
    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY
    }

    /** (level, source, x, y, z, radius, fire, blockInteraction): a blast with no damage source of its own */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire,
                     BlockInteraction blockInteraction) {
        this(level, source, null, x, y, z, radius);
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /**
     * explode: the first half of a blast. Unless the block list was given up front, the solid blocks
     * within the radius are gathered; the entities within twice the radius are gathered; Forge's
     * Detonate event may trim both lists. Then each entity left on the list takes the blast (hurtEntities).
     */
    public void m_46061_() {
        if (level == null) {
            return;
        }
        if (toBlow.isEmpty()) {
            int r = (int) Math.ceil(radius);
            BlockPos center = BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
            for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
                BlockPos pos = center.m_7918_(dx, dy, dz);
                if (Vec3.m_82512_(pos).m_82557_(position) <= (double) radius * radius
                        && !level.m_8055_(pos).m_60795_() && (calculator == null
                        || calculator.m_6714_(this, level, pos, level.m_8055_(pos), radius))) {
                    toBlow.add(pos);
                }
            }
        }
        double reach = radius * 2.0D;
        List<Entity> hit = new ArrayList<>(level.m_45933_(source, new net.minecraft.world.phys.AABB(
                position.f_82479_ - reach, position.f_82480_ - reach, position.f_82481_ - reach,
                position.f_82479_ + reach, position.f_82480_ + reach, position.f_82481_ + reach)));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.level.ExplosionEvent.Detonate(level, this, hit));
        hurtEntities(hit);
    }

    /** The damage type of a blast with no damage source of its own (its direct entity the exploding one, its cause the thrower). */
    private static final net.minecraft.core.Holder<net.minecraft.world.damagesource.DamageType> EXPLOSION =
            net.minecraft.core.Holder.m_205709_(new net.minecraft.world.damagesource.DamageType("explosion", 0.1F));

    /** The calculator that decides which blocks break (null: every block the blast reaches). */
    private ExplosionDamageCalculator calculator;

    /**
     * Host use: each entity within twice the radius takes (f*f + f) / 2 * 7 * (2 * radius) + 1, f being
     * (1 - distance / (2 * radius)) times the share of it the centre sees, and is pushed away by f
     * (a living one's protection may lessen the push); one at the very centre is neither hurt nor pushed.
     */
    private void hurtEntities(List<Entity> hit) {
        double reach = radius * 2.0D;
        for (Entity entity : hit) {
            if (entity instanceof LivingEntity living && living.m_6128_()) continue;
            double distance = Math.sqrt(entity.m_20238_(position)) / reach;
            if (distance > 1.0D) continue;
            Vec3 away = new Vec3(entity.m_20185_() - position.f_82479_, entity.m_20188_() - position.f_82480_,
                    entity.m_20189_() - position.f_82481_);
            if (away.m_82553_() == 0.0D) continue;
            away = away.m_82541_();
            double f = (1.0D - distance) * m_46064_(position, entity);
            entity.m_6469_(m_46077_(), (float) ((f * f + f) / 2.0D * 7.0D * reach + 1.0D));
            double push = entity instanceof LivingEntity living
                    ? net.minecraft.world.item.enchantment.ProtectionEnchantment.m_45135_(living, f) : f;
            entity.m_20256_(entity.m_20184_().m_82549_(away.m_82490_(push)));
            if (entity instanceof net.minecraft.world.entity.player.Player player
                    && !(player.m_5833_() || player.m_7500_() && player.m_150110_().f_35935_)) {
                player.f_19864_ = true;
            }
        }
    }

    /** Host use: the second half of a blast: unless it keeps blocks, the blocks on its list break. */
    public void breakBlocks() {
        if (level == null || blockInteraction == BlockInteraction.KEEP) return;
        for (BlockPos pos : toBlow) {
            level.m_46953_(pos, false, source);
        }
    }

    /** finalizeExplosion(spawnParticles): the second half of a blast, as breakBlocks (the stand-in shows no particles). */
    public void m_46075_(boolean spawnParticles) {
        breakBlocks();
    }
}
