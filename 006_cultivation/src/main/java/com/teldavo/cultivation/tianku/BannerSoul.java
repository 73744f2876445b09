/*
 * A summoned soul mob bound to one banner account and one soul record in BannerLedger. configure
 * copies the record's stats, visual type and profile into the entity and captures the owner's
 * current death epoch. Each server tick checks that the record still leases to this entity and has
 * not expired, and that the owner is alive, in the same epoch and within 96 blocks. If any check
 * fails, the mob clears its own lease and removes itself. Otherwise it picks an enemy for the
 * owner, moves toward it and strikes through TiankuCombat, or drifts back to the owner when there
 * is none.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerLifecycleData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class BannerSoul extends PathfinderMob implements OwnedSummon {
    /**
     * TYPE and PROFILE are synced entity data, read back by visualType and visualProfile. TYPE
     * holds minecraft:zombie until configure sets it.
     */
    private static final EntityDataAccessor<String> TYPE = SynchedEntityData.m_135353_(BannerSoul.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<CompoundTag> PROFILE = SynchedEntityData.m_135353_(BannerSoul.class, EntityDataSerializers.f_135042_);
    /**
     * owner, account and soul are not written by m_7380_, so they exist only on the live entity.
     * restored marks an entity that was loaded from a tag instead.
     */
    private UUID owner, account, soul;
    private long ownerEpoch;
    private int attackTicks;
    private float attack;
    private boolean restored;

    public CompoundTag visualProfile() { return f_19804_.m_135370_(PROFILE); }

    public BannerSoul(EntityType<? extends BannerSoul> type, Level level) {
        super(type, level);
        m_20242_(true);
        f_21364_ = 0;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(TYPE, "minecraft:zombie");
        f_19804_.m_135372_(PROFILE, new CompoundTag());
    }

    @Override protected void m_8099_() {}

    public UUID ownerId() { return owner; }
    public UUID ownerUuid() { return owner; }
    public long ownerDeathEpoch() { return ownerEpoch; }
    public LivingEntity owner(ServerLevel level) {
        Entity e = owner == null ? null : level.m_8791_(owner);
        return e instanceof LivingEntity living ? living : null;
    }
    public UUID bannerId() { return account; }
    public String visualType() { return f_19804_.m_135370_(TYPE); }

    public void configure(LivingEntity owner, UUID account, BannerLedger.Soul soul) {
        this.owner = owner.m_20148_();
        // The epoch captured here is compared on every tick; any later change in currentDeathEpoch
        // makes the soul despawn.
        this.ownerEpoch = SummonOwnerLifecycleData.currentDeathEpoch(owner.m_20194_(), this.owner);
        this.account = account;
        this.soul = soul.id;
        this.attack = soul.attack;
        f_19804_.m_135381_(TYPE, soul.type);
        f_19804_.m_135381_(PROFILE, soul.profile.m_6426_());
        // Max health is set from the record before health is filled to it; reversing the two would
        // fill to the old maximum.
        m_21051_(Attributes.f_22276_).m_22100_(soul.health);
        m_21153_(m_21233_());
        m_6593_(Component.m_237113_(soul.name));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BannerLedger ledger = BannerLedger.get(level);
        BannerLedger.Account acc = ledger.account(account);
        BannerLedger.Soul record = acc == null ? null : acc.souls.get(soul);
        Entity ownerEntity = owner == null ? null : level.m_8791_(owner);
        // Despawn when reloaded from disk, the owner died or left, or the lease is gone or expired
        if (owner == null || restored || ownerEpoch != SummonOwnerLifecycleData.currentDeathEpoch(level.m_7654_(), owner) || record == null || !m_20148_().equals(record.lease) || record.expires <= level.m_7654_().m_129783_().m_46467_() || !(ownerEntity instanceof LivingEntity target) || !target.m_6084_() || m_20280_(target) > 9216) {
            // The lease is cleared only if it still names this entity, so a newer summon holding
            // the same record is left alone.
            if (record != null && m_20148_().equals(record.lease)) { record.lease = null; record.expires = 0; ledger.m_77762_(); }
            m_146870_(); return;
        }
        // Enemy choice starts with the owner's own target (m_5448_ for a Mob, otherwise m_21214_).
        // It falls back to m_21188_ if that target is missing, not hittable or beyond 48 blocks.
        // On every 20th tick it then takes the first Monster in a box grown by 16 that TiankuRules
        // allows; this scan takes the first match, not the nearest.
        LivingEntity enemy = target instanceof Mob mob ? mob.m_5448_() : target.m_21214_();
        if (enemy == null || !TiankuRules.canHit(target, enemy) || m_20280_(enemy) > 48 * 48) enemy = target.m_21188_();
        if ((enemy == null || !TiankuRules.canHit(target, enemy)) && f_19797_ % 20 == 0) {
            enemy = level.m_45976_(Monster.class, m_20191_().m_82400_(16)).stream().filter(m -> TiankuRules.canHit(target, m)).map(m -> (LivingEntity) m).findFirst().orElse(null);
        }
        // This final test uses >= 48*48 (2304) while the fallback above uses >, so an enemy
        // exactly 48 blocks away is dropped here.
        if (enemy == null || !TiankuRules.canHit(target, enemy) || m_20280_(enemy) >= 48 * 48) {
            m_6710_(null);
            Vec3 follow = target.m_20182_().m_82520_(0, 1, 0).m_82546_(m_20182_());
            // When more than 3 blocks (squared 9) from the point one block above the owner, it
            // moves toward that point at 0.25 per tick. Closer than that, its velocity is damped
            // by 0.7 each tick.
            m_20256_(follow.m_82556_() > 9 ? follow.m_82541_().m_82490_(0.25) : m_20184_().m_82490_(.7));
            return;
        }
        m_6710_(enemy);
        Vec3 move = enemy.m_146892_().m_82546_(m_146892_());
        m_20256_(move.m_82541_().m_82490_(0.35));
        m_21563_().m_148051_(enemy);
        // attackTicks counts down only while within 3 blocks of the enemy. After a strike it
        // resets to 20, so strikes come at most once per 20 ticks in range.
        if (move.m_82556_() < 9 && --attackTicks <= 0 && m_142582_(enemy)) {
            TiankuCombat.strike(target, enemy, Spell.TIANKU_BARRAGE, attack, this);
            attackTicks = 20;
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Releases this entity's lease through BannerStorage.changed before m_146870_, so the
        // record can be summoned again at once.
        if (m_9236_() instanceof ServerLevel level) {
            BannerLedger ledger = BannerLedger.get(level);
            BannerLedger.Account acc = ledger.account(account);
            BannerLedger.Soul soul = acc == null ? null : acc.souls.get(this.soul);
            if (soul != null && m_20148_().equals(soul.lease)) { soul.lease = null; soul.expires = 0L; BannerStorage.changed(ledger, acc); }
        }
        m_146870_();
    }

    @Override protected void m_6668_(DamageSource source) {}
    @Override public boolean m_6573_(Player player) { return false; }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Setting restored makes the first server tick after a load remove the entity, since owner
        // and account were never saved.
        super.m_7378_(tag);
        restored = true;
    }
}
