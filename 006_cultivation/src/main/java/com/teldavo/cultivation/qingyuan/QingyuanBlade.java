/*
 * Fires homing blades in volleys around an owner and flies each one on the server until it makes a
 * single hit. volley spawns up to nine blades on one of two rings ahead of the caster. Each
 * blade's tick then picks a target, steers toward it and resolves the step. Targets are chosen in
 * this order: hostile projectiles on course to pass near the owner, then the current target, then
 * enemies in front of the owner. Each step and each chosen target must pass clear, which requires
 * loaded chunks, the world border and a block-free ray. A blade ends on an intercepted projectile,
 * a damaged enemy, a blocked step, or once it is older than 50 ticks.
 */
package com.teldavo.cultivation.qingyuan;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.tianku.TiankuRules;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellOriginCarrier;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class QingyuanBlade extends Entity implements SpellOriginCarrier {
   /**
    * Owner's network entity id, synced so clients can find the owner without the UUID; it stays -1
    * until volley sets it.
    */
   private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(QingyuanBlade.class, EntityDataSerializers.f_135028_);

   /**
    * Server-side owner key set by volley; nothing writes it to save data.
    */
   private UUID ownerId;
   /**
    * Current target, a projectile or a living entity, looked up again by UUID each tick; null
    * means fly straight.
    */
   private UUID targetId;
   private float damage;
   /**
    * Set only when the blade is loaded from save data; the next server tick then discards it.
    */
   private boolean restored;

   public QingyuanBlade(EntityType<? extends QingyuanBlade> t, Level l) {
      super(t, l);
      // Turns off the entity's own collision; tick sets the position directly and checks blocks
      // through clear.
      this.f_19794_ = true;
   }

   protected void m_8097_() {
      f_19804_.m_135372_(OWNER, -1);
   }

   public Spell originatingSpell() {
      return Spell.QINGYUAN_WHEEL;
   }

   public LivingEntity owner() {
      // Clients use the synced id. The server uses the UUID, so a blade whose ownerId is null has
      // no owner there.
      Entity e = m_9236_().f_46443_ ? m_9236_().m_6815_(f_19804_.m_135370_(OWNER)) : ownerId == null ? null : ((ServerLevel)m_9236_()).m_8791_(ownerId);
      return e instanceof LivingEntity l ? l : null;
   }

   /**
    * Requires c.owner() to be non-null. ring picks the radius band and shifts the fan's angle.
    */
   public static void volley(QingyuanCast c, float dmg, int ring) {
      LivingEntity o = c.owner();
      Level l = o.m_9236_();
      // Per-owner cap is 96 minus this owner's blades within 96 blocks; for example, 90 existing
      // blades leave 6.
      int owned = 96 - l.m_6443_(
            QingyuanBlade.class,
            o.m_20191_().m_82400_(96.0),
            b -> o.m_20148_().equals(b.ownerId))
         .size();
      // Global cap is 384 minus all blades within 128 blocks. The smaller cap wins, and a zero or
      // negative cap spawns nothing.
      int limit = Math.min(owned, 384 - l.m_45976_(QingyuanBlade.class, o.m_20191_().m_82400_(128.0)).size());
      if (limit <= 0) {
         return;
      }

      // With a limit of 6, only indices 0 to 5 run; a blade dropped for a blocked spot still uses
      // up its index.
      for (int i = 0; i < Math.min(9, limit); i++) {
         QingyuanBlade b = (QingyuanBlade)((EntityType)QingyuanContent.BLADE.get()).m_20615_(l);
         if (b != null) {
            b.ownerId = o.m_20148_();
            b.f_19804_.m_135381_(OWNER, o.m_19879_());
            b.damage = dmg;
            // i / 3 is integer division, giving three groups 120 degrees apart. Members are spread
            // 0.19 rad around each group centre, and the whole fan is turned by a ring-based term.
            // For example, i = 4 sits at the centre of group 1.
            double a = i / 3 * Math.PI * 2.0 / 3.0 + (i % 3 - 1) * 0.19 + 0.18 * Math.sin(ring * 1.9) + 0.29;
            // Even rings use radius 53 and odd rings 76, with members spread by 3; for example,
            // ring 1 with i = 5 gives 79.
            double r = 53 + 23 * (ring % 2) + (i % 3 - 1) * 3;
            Vec3 p = o.m_20182_().m_82549_(c.local(Math.cos(a) * r, 34.0 + Math.sin(a) * r, 13.0));
            // only spawn in loaded chunks where the spot has no collision shape
            if (l.m_46805_(BlockPos.m_274446_(p)) && l.m_8055_(BlockPos.m_274446_(p)).m_60812_(l, BlockPos.m_274446_(p)).m_83281_()) {
               b.m_146884_(p);
               // Starts at 0.55 along the owner's look plus a 0.4 push along the blade's angle;
               // tick later renormalizes this and steers.
               b.m_20256_(o.m_20154_().m_82490_(0.55).m_82549_(c.local(Math.cos(a) * 0.4, Math.sin(a) * 0.4, 0.0)));
               l.m_7967_(b);
            }
         }
      }
   }

   /**
    * True only if a and b are within 6 chunks of each other on each axis, b is inside the world
    * border, every chunk in the covering rectangle is loaded, and a block-collider ray that
    * ignores fluids hits nothing.
    */
   private boolean clear(Vec3 a, Vec3 b) {
      int ax = BlockPos.m_274446_(a).m_123341_() >> 4;
      int az = BlockPos.m_274446_(a).m_123343_() >> 4;
      int bx = BlockPos.m_274446_(b).m_123341_() >> 4;
      int bz = BlockPos.m_274446_(b).m_123343_() >> 4;
      // For example, x = 100 is chunk 6 and x = 220 is chunk 13, a gap of 7, so the test fails
      // before any chunk or ray work.
      if (Math.abs(ax - bx) > 6 || Math.abs(az - bz) > 6 || !m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(b))) {
         return false;
      } else {
         for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++) {
            for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++) {
               // Checking every chunk first keeps the ray trace out of unloaded chunks.
               if (!m_9236_().m_7232_(x, z)) {
                  return false;
               }
            }
         }

         return m_9236_()
               .m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
               .m_6662_()
            == HitResult.Type.MISS;
      }
   }

   /**
    * Accepts only a projectile that is not a blade, not exempt and not already claimed, whose
    * living shooter the owner may hit, and that is on course to pass near the owner's eyes.
    */
   private boolean incoming(Entity e) {
      if (!ProjectileCountermeasureRules.isEntityProjectile(e)
         || e instanceof QingyuanBlade
         || ProjectileCountermeasureRules.isMassImmune(e)
         || ProjectileCountermeasureRules.isProcessed(e)) {
         return false;
      } else {
         LivingEntity s = ProjectileCountermeasureRules.resolveLivingOwner(e, (ServerLevel)m_9236_());
         LivingEntity o = this.owner();
         if (s != null && o != null && TiankuRules.canHit(o, s)) {
            Vec3 d = e.m_20182_().m_82546_(o.m_146892_());
            Vec3 v = e.m_20184_();
            double vv = v.m_82556_();
            // Near-still projectiles, with speed under 0.01, are ignored, which also avoids
            // dividing by almost zero.
            if (vv < 1.0E-4) {
               return false;
            } else {
               // t counts the ticks until closest approach. It must be ahead and under 60, and the
               // miss distance must be under 4 blocks. For example, d = (10,0,0) and v = (-1,0,0)
               // give t = 10 and a miss of 0.
               double t = -d.m_82526_(v) / vv;
               return t >= 0.0 && t < 60.0 && d.m_82549_(v.m_82490_(t)).m_82556_() < 16.0;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * An enemy is a hittable Enemy, an entity that last hurt the owner or was last hurt by it, the
    * owner mob's target, or a mob targeting the owner.
    */
   private boolean enemy(LivingEntity e) {
      LivingEntity o = this.owner();
      if (o != null && TiankuRules.canHit(o, e)) {
         if (e instanceof Enemy) {
            return true;
         } else if (e.m_21188_() == o || o.m_21188_() == e) {
            return true;
         } else if (o instanceof Mob m && m.m_5448_() == e) {
            return true;
         } else {
            return e instanceof Mob m && m.m_5448_() == o;
         }
      } else {
         return false;
      }
   }

   /**
    * o is dereferenced without a check, so this is called only from tick after the owner check.
    * Every candidate needs a clear line from the blade.
    */
   private Entity choose() {
      LivingEntity o = this.owner();
      // Only the 24 nearest projectiles get the costly clear test.
      List<Entity> projs = m_9236_()
         .m_6249_(this, o.m_20191_().m_82400_(24.0), this::incoming)
         .stream()
         .sorted(Comparator.comparingDouble(this::m_20280_))
         .limit(24L)
         .toList();

      for (Entity p : projs) {
         if (this.clear(this.m_20182_(), p.m_20191_().m_82399_())) {
            return p;
         }
      }

      // The kept target must still be an enemy, within 48 blocks (2304 squared), and in clear
      // view.
      if (this.targetId != null) {
         Entity e = ((ServerLevel)m_9236_()).m_8791_(this.targetId);
         if (e instanceof LivingEntity l && this.enemy(l) && this.m_20280_(l) < 2304.0 && this.clear(this.m_20182_(), l.m_20191_().m_82399_())) {
            return l;
         }
      }

      // New enemies must be within 40 blocks of the owner and not behind it. The dot product of
      // their direction with the owner's look must exceed -0.15, which is about 99 degrees
      // off-axis.
      return m_9236_()
         .m_6443_(
            LivingEntity.class,
            o.m_20191_().m_82400_(40.0),
            e -> this.enemy(e) && e.m_20182_().m_82546_(o.m_20182_()).m_82541_().m_82526_(o.m_20154_()) > -0.15
         )
         .stream()
         .sorted(Comparator.comparingDouble(this::m_20280_))
         .limit(16L)
         .filter(e -> this.clear(this.m_20182_(), e.m_20191_().m_82399_()))
         .findFirst()
         .orElse(null);
   }

   public void m_8119_() {
      super.m_8119_();
      // Runs only on the server; clients just show the synced movement.
      if (!m_9236_().f_46443_) {
         LivingEntity o = this.owner();
         // Discard when restored, ownerless, the owner is dead, older than 50 ticks, or beyond 96
         // blocks (9216 squared) from the owner.
         if (!this.restored && o != null && o.m_6084_() && this.f_19797_ <= 50 && !(this.m_20280_(o) > 9216.0)) {
            Entity t = this.targetId == null ? null : ((ServerLevel)m_9236_()).m_8791_(this.targetId);
            // Retargets on ticks 1, 4, 7 and so on, or whenever the kept target is missing or
            // dead.
            if (this.f_19797_ % 3 == 1 || t == null || !t.m_6084_()) {
               t = this.choose();
               this.targetId = t == null ? null : t.m_20148_();
            }

            Vec3 v = this.m_20184_();
            // Speed climbs by 0.075 per tick from 0.55 and reaches the 1.45 cap at tick 12.
            double sp = Math.min(1.45, 0.55 + this.f_19797_ * 0.075);
            if (t != null) {
               // Leads the target by its velocity times the estimated ticks to arrive, capped at
               // 8. For example, 12 blocks away at speed 1.2 would be 10 ticks, so the cap gives
               // 8.
               Vec3 tp = t.m_20191_().m_82399_().m_82549_(t.m_20184_().m_82490_(Math.min(8.0, this.m_20270_(t) / sp)));
               Vec3 d = tp.m_82546_(this.m_20182_()).m_82541_();
               // Turns 24% of the way toward the lead point each tick, then restores the ramped
               // speed, so the path curves instead of snapping.
               v = v.m_82541_().m_165921_(d, 0.24).m_82541_().m_82490_(sp);
            } else {
               v = v.m_82541_().m_82490_(sp);
            }

            Vec3 from = this.m_20182_();
            Vec3 to = from.m_82549_(v);
            // A step into a block, an unloaded chunk or past the border ends the blade without
            // damage.
            if (!this.clear(from, to)) {
               this.m_146870_();
            } else {
               // Sweeps each projectile's last tick of movement against this step with radius
               // 0.65, so fast projectiles that cross between ticks are still caught.
               Entity proj = m_9236_()
                  .m_6249_(this, new AABB(from, to).m_82400_(0.65), this::incoming)
                  .stream()
                  .filter(e -> QingyuanCast.swept(from, to, e.m_20182_().m_82546_(e.m_20184_()), e.m_20182_(), 0.65))
                  .findFirst()
                  .orElse(null);
               // A failed claim falls through to the enemy check instead of destroying the
               // projectile.
               if (proj != null && com.teldavo.cultivation.event.ProjectileCountermeasureRules.tryClaim(proj, "qingyuan_wheel")) {
                  proj.m_146870_();
                  this.burst(from);
                  this.m_146870_();
               } else {
                  // Of the enemies whose slightly grown box crosses the step, the one whose centre
                  // is nearest the start is hit.
                  LivingEntity victim = m_9236_()
                     .m_6443_(
                        LivingEntity.class, new AABB(from, to).m_82400_(0.3), e -> this.enemy(e) && e.m_20191_().m_82400_(0.25).m_82371_(from, to).isPresent()
                     )
                     .stream()
                     .min(Comparator.comparingDouble(e -> e.m_20191_().m_82399_().m_82557_(from)))
                     .orElse(null);
                  if (victim != null) {
                     DamageSource src = SpellDamageSourceHelper.markOrigin(
                        SpellDamageSourceHelper.markSpell(o.m_269291_().m_269104_(this, o)), this.originatingSpell()
                     );
                     victim.m_6469_(src, this.damage);
                     this.burst(victim.m_20191_().m_82399_());
                     this.m_146870_();
                  } else {
                     // No hit: commit the step and turn the blade to face along its velocity.
                     this.m_20256_(v);
                     this.m_146884_(to);
                     this.m_146922_((float)(Math.atan2(v.f_82479_, v.f_82481_) * 180.0 / Math.PI));
                     this.m_146926_((float)(Math.atan2(v.f_82480_, v.m_165924_()) * 180.0 / Math.PI));
                  }
               }
            }
         } else {
            this.m_146870_();
         }
      }
   }

   /**
    * Five particles at the impact point, sent through the server level.
    */
   private void burst(Vec3 p) {
      ((ServerLevel)m_9236_())
         .m_8767_(ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 5, 0.15, 0.15, 0.15, 0.02);
   }

   /**
    * Writes nothing, because a restored blade is discarded at once anyway.
    */
   protected void m_7380_(CompoundTag t) {
   }

   protected void m_7378_(CompoundTag t) {
      this.restored = true;
   }

   public Packet<ClientGamePacketListener> m_5654_() {
      return NetworkHooks.getEntitySpawningPacket(this);
   }

   /**
    * Renders within 128 blocks (16384 squared).
    */
   public boolean m_6783_(double d) {
      return d < 16384.0;
   }
}
