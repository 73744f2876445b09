/*
 * Binds one living target on behalf of an owner, keeping the owner in synced data and the target
 * both as a server-side UUID and as a synced numeric id, while a synced age counter drives every
 * visual phase. Each server run of m_8119_ first checks whether the seal should end, then advances
 * the age, pins the target to a stored anchor through BindingControlStatus, and from
 * officialSealTick on drags the target toward a point in front of the owner before re-centring on
 * it. Damage is paid from the owner's qi via Spell1546Lifecycle, and running out of qi ends the
 * seal through InkSealHandler. The phase functions turn the age plus a partial tick into 0–1
 * progress values and a face scale. A seal read back from saved data is marked restored and ends
 * on its next run.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.BindingControlStatus;
import com.teldavo.cultivation.event.InkSealHandler;
import com.teldavo.cultivation.event.Spell1546Lifecycle;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellOriginCarrier;

import java.util.Optional;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 封移印：四笔书写后缠缚目标，将其锁在原地，封印成立后拖到施术者面前。
 */
public class InkSealEntity extends Entity implements SpellOriginCarrier {
    /**
     * Phase lengths in ticks, laid end to end: writing covers ages 0–35, cinching 36–53, flash
     * 54–61, hold 62–125 and break 126–141.
     */
    public static final int WRITE_TICKS = 36;
    public static final int CINCH_TICKS = 18;
    public static final int FLASH_TICKS = 8;
    public static final int HOLD_TICKS = 64;
    public static final int BREAK_TICKS = 16;
    public static final int STROKE_COUNT = 4;
    public static final float TIGHT_SCALE = 0.58F;
    public static final float EXPAND_SCALE = 1.48F;
    public static final double RANGE = 16.0D;
    public static final double CUBE_PAD = 0.22D;
    private static final double CARRY_DISTANCE = 3.0D;
    private static final double CARRY_CLEARANCE = 1.0D;
    private static final double MAX_CARRY_STEP = 1.0D;

    /** 整个印的存续 tick 数。 */
    public static int lifetimeTicks() {
        // 36 + 18 + 8 + 64 + 16 = 142 ticks.
        return WRITE_TICKS + CINCH_TICKS + FLASH_TICKS + HOLD_TICKS + BREAK_TICKS;
    }

    /** 缠缚完成、封印正式成立的 tick。 */
    public static int officialSealTick() {
        // 36 + 18 = 54; from this age on, m_8119_ carries the target toward the owner.
        return WRITE_TICKS + CINCH_TICKS;
    }

    /** 碎印起点。 */
    public static int breakStartTick() {
        // 36 + 18 + 8 + 64 = 126, the age at which break01 starts rising above zero.
        return WRITE_TICKS + CINCH_TICKS + FLASH_TICKS + HOLD_TICKS;
    }

    /**
     * Empty by default; it is set by the owner/target constructor or by saved data.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
        SynchedEntityData.m_135353_(InkSealEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Synced target id used when resolveTarget cannot use targetUuid; 0 means no target.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ID =
        SynchedEntityData.m_135353_(InkSealEntity.class, EntityDataSerializers.f_135028_);
    /**
     * The phase functions, isWriting and isSealing all derive from this value through ageTicks.
     */
    private static final EntityDataAccessor<Integer> DATA_AGE =
        SynchedEntityData.m_135353_(InkSealEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_CUBE_SIZE =
        SynchedEntityData.m_135353_(InkSealEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Kept only in this instance, not in synced data; resolveTarget prefers it when the level is a
     * ServerLevel.
     */
    @Nullable private UUID targetUuid;

    /**
     * Pin point for holdTarget; anchored records whether it has been taken, and carryInFront
     * re-captures it after every move.
     */
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    private boolean anchored;
    /**
     * Clamped to 0–2400 by configureLease; 0 means m_8119_ applies no lease limit and holdTarget
     * passes a duration of -1.
     */
    private int leaseTicks;
    /**
     * When true, the seal ends as soon as the owner is not charging INK_SEAL.
     */
    private boolean requiresHold = true;
    /**
     * Set by m_7378_ so that the next m_8119_ run ends the seal.
     */
    private boolean restored;

    /**
     * Owner position accepted on the previous run, used for the jump check; null before the first
     * such run.
     */
    @Nullable private Vec3 previousOwnerPos;

    @Override
    public Spell originatingSpell() {
        return Spell.INK_SEAL;
    }

    public void configureLease(int ticks) {
        // A lease of zero or less means the seal lasts only while held: configureLease(0) also
        // sets requiresHold true, while configureLease(200) gives a 200-tick lease with no hold
        // needed.
        configureLease(ticks, ticks <= 0);
    }

    public void configureLease(int ticks, boolean requiresHold) {
        // For example, 3000 becomes 2400 and -5 becomes 0.
        this.leaseTicks = Math.max(0, Math.min(2400, ticks));
        this.requiresHold = requiresHold;
    }

    @Nullable
    public LivingEntity resolveOwner() {
        Level raw = m_9236_();
        // Returns null when the level is not a ServerLevel, there is no owner UUID, the entity is
        // missing or not living, or m_6084_() is false.
        if (!(raw instanceof ServerLevel server) || ownerUuid() == null) return null;
        Entity ent = server.m_8791_(ownerUuid());
        return ent instanceof LivingEntity l && l.m_6084_() ? l : null;
    }

    /** 受击由施术者的气代偿；施术者自己的攻击不算。气耗尽则解印。 */
    @Override
    public boolean m_6469_(DamageSource src, float amount) {
        // Returns false when f_46443_ is set or when the amount is NaN, infinite, zero or
        // negative, so nothing is charged in those cases.
        if (m_9236_().f_46443_ || !Float.isFinite(amount) || amount <= 0.0F) return false;
        LivingEntity owner = resolveOwner();
        // With no owner nothing can pay; hits whose m_7639_() is the owner are ignored.
        if (owner == null || src.m_7639_() == owner) return false;
        // The damage is rounded up with a minimum of 1, then capped at the current qi: 2.3 costs
        // 3, 0.4 costs 1, and with 2 qi left a cost of 3 becomes 2.
        long cost = Math.min(Spell1546Lifecycle.qi(owner), Math.max(1L, (long) Math.ceil(amount)));
        Spell1546Lifecycle.pay(owner, cost);
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_123809_, m_20185_(), m_20186_() + 1.0D, m_20189_(), 12,
                0.5D, 0.6D, 0.5D, 0.08D);
            server.m_5594_(null, m_20183_(), SoundEvents.f_11985_, SoundSource.PLAYERS, 0.7F, 0.65F);
        }
        // Once the owner reaches zero qi the seal is released, yet this hit still returns true.
        if (Spell1546Lifecycle.qi(owner) <= 0L) {
            InkSealHandler.release(owner);
        }
        return true;
    }

    @Nullable
    public UUID ownerUuid() {
        return this.f_19804_.m_135370_(DATA_OWNER).orElse((UUID) null);
    }

    /** 服务端按 UUID 查找目标，客户端按同步的实体 id 查找。 */
    @Nullable
    public LivingEntity resolveTarget() {
        Level raw = m_9236_();
        if (raw instanceof ServerLevel server && targetUuid != null) {
            Entity entity = server.m_8791_(targetUuid);
            return entity instanceof LivingEntity living && living.m_6084_() ? living : null;
        }
        // This path is taken on levels that are not a ServerLevel, or when targetUuid is null.
        int targetId = this.f_19804_.m_135370_(DATA_TARGET_ID);
        if (targetId == 0) return null;
        Entity ent = raw.m_6815_(targetId);
        return ent instanceof LivingEntity l && l.m_6084_() ? l : null;
    }

    public void snapToTarget(LivingEntity target) {
        // Writes the size and id into synced data, then centres the entity at half the target's
        // height.
        float size = cubeSizeOf(target);
        this.f_19804_.m_135381_(DATA_CUBE_SIZE, size);
        this.f_19804_.m_135381_(DATA_TARGET_ID, target.m_19879_());
        m_6034_(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_());
        m_20256_(Vec3.f_82478_);
    }

    /** 直径 = max(宽, 高) + 0.44，两侧各留 0.22。 */
    public static float cubeSizeOf(LivingEntity target) {
        // Takes the larger of the two values plus 0.44, clamped to 0.9–32: 0.6 and 1.8 give 2.24,
        // and a tiny target still gets 0.9.
        double bbW = java.lang.Math.max(target.m_20205_(), target.m_20206_());
        return (float) Mth.m_14008_(bbW + 0.44D, 0.9D, 32.0D);
    }

    public void captureAnchor(LivingEntity target) {
        this.anchorX = target.m_20185_();
        this.anchorY = target.m_20186_();
        this.anchorZ = target.m_20189_();
        this.anchored = true;
    }

    /** 维持缠缚效果并把目标钉在锚点上；效果维持失败则收印。 */
    public void holdTarget(LivingEntity target) {
        // The effect duration is the remaining lease with a minimum of 1, or -1 when there is no
        // lease: a lease of 100 with f_19797_ at 40 gives 60. A false result ends the seal and
        // skips pinning.
        if (!BindingControlStatus.maintain(this, target, ModEffects.INK_SEAL.get(),
            this.leaseTicks > 0 ? Math.max(1, this.leaseTicks - this.f_19797_) : -1)) {
            InkSealHandler.finish(this);
            return;
        }
        // Only the first pin takes the anchor here; later changes to it come from carryInFront.
        if (!this.anchored) {
            captureAnchor(target);
        }
        target.m_20256_(Vec3.f_82478_);
        Vec3 anchor = new Vec3(this.anchorX, this.anchorY, this.anchorZ);
        // The target is moved only after drifting more than 0.01 blocks (squared 1.0E-4); players
        // go through their f_8906_ connection with their rotation kept, and other entities through
        // m_6034_.
        if (target.m_20182_().m_82557_(anchor) > 1.0E-4D) {
            if (target instanceof ServerPlayer player) {
                player.f_8906_.m_9774_(this.anchorX, this.anchorY, this.anchorZ,
                    player.m_146908_(), player.m_146909_());
            } else {
                target.m_6034_(this.anchorX, this.anchorY, this.anchorZ);
            }
        }
        target.f_19864_ = true;
        target.m_6862_(false);
        target.f_20900_ = 0.0F;
        target.f_20902_ = 0.0F;
        target.f_20901_ = 0.0F;
    }

    @Override
    public void m_8119_() {
        // When TimeStasisHandler skips the run, super also does not run, and age and pinning stay
        // frozen.
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) return;
        super.m_8119_();
        if (m_9236_().f_46443_) return;

        LivingEntity owner = resolveOwner();
        LivingEntity target = resolveTarget();
        // Only a ServerPlayer can count as charging, so for any other owner a seal with
        // requiresHold set ends on its first run.
        boolean ownerCharging = owner instanceof ServerPlayer sp
            && CultivationCapability.get(sp)
                .map(d -> Spell.INK_SEAL.id().equals(d.getChargingSpellId()))
                .orElse(false);
        // 读档恢复、目标或施术者失效、气耗尽、松手、租期到或距离过远时收印。
        if (this.restored
            || owner == null || target == null
            || owner.m_213877_() || Spell1546Lifecycle.qi(owner) <= 0L
            || (this.requiresHold && !ownerCharging)
            || (this.leaseTicks > 0 && this.f_19797_ >= this.leaseTicks)
            || owner.m_20280_(target) > 32.0D * 32.0D) {
            // Any listed condition ends the seal before the age advances; the distance test
            // compares m_20280_ with 32 * 32 = 1024.
            InkSealHandler.finish(this);
            return;
        }

        // 年龄每 tick +1，闪光结束后停在上限。
        int cap = officialSealTick() + FLASH_TICKS + 1;
        // cap is 54 + 8 + 1 = 63, so the age climbs one per run until it reaches 63 and then stays
        // there.
        this.f_19804_.m_135381_(DATA_AGE, Math.min(ageTicks() + 1, cap));

        // Pinning runs before carrying, so carryInFront starts from the anchored position.
        holdTarget(target);
        // holdTarget may have called InkSealHandler.finish; if m_213877_() is now true, the rest
        // of the run is skipped.
        if (m_213877_()) return;

        // 施术者一 tick 内位移过大（距离平方超过 64）视为传送，收印。
        if (this.previousOwnerPos != null
            && owner.m_20182_().m_82557_(this.previousOwnerPos) > 64.0D) {
            // A squared distance of 64 is 8 blocks in one run; the first run skips this check
            // because previousOwnerPos is still null.
            InkSealHandler.finish(this);
            return;
        }
        // Recorded only after the jump check passes, so it holds the last accepted position.
        this.previousOwnerPos = owner.m_20182_();

        if (ageTicks() >= officialSealTick()) {
            // Carrying continues on every run after this, because only refresh can lower the age
            // below 54.
            carryInFront(owner, target);
        }

        // Re-centring after the carry keeps the cube on the target's new position, and the
        // bounding box becomes a cube with an edge of cubeSize.
        snapToTarget(target);
        m_20011_(new AABB(m_20182_(), m_20182_()).m_82400_(cubeSize() * 0.5D));
        InkSealHandler.onControllerTick(this, target);
    }

    /** 封印成立后把目标逐步拖到施术者面前，每 tick 最多一格，被方块挡住则不动。 */
    private void carryInFront(LivingEntity owner, LivingEntity target) {
        // At least 3 blocks, or half the summed widths plus 1 when that is larger: widths 0.6 and
        // 0.6 give 3, while 0.6 and 5.0 give 3.8.
        double horizon = java.lang.Math.max(
            CARRY_DISTANCE, (owner.m_20205_() + target.m_20205_()) * 0.5D + CARRY_CLEARANCE);
        // The desired point lies horizon blocks along owner.m_20154_() from owner.m_146892_(),
        // lowered by half the target's height so the target is centred there.
        Vec3 desired = owner.m_146892_()
            .m_82549_(owner.m_20154_().m_82490_(horizon))
            .m_82520_(0.0D, -target.m_20206_() * 0.5D, 0.0D);
        Vec3 move = desired.m_82546_(target.m_20182_());
        double len = move.m_82553_();
        if (len < 0.001D) return;
        // Caps the step at 1 block: a gap of 2.5 is scaled by 1/2.5.
        if (len > MAX_CARRY_STEP) move = move.m_82490_(MAX_CARRY_STEP / len);
        // Tests the block positions before and after the step; when m_46832_ returns false, the
        // target stays put this run.
        if (!m_9236_().m_46832_(
            BlockPos.m_274446_(target.m_20182_()),
            BlockPos.m_274446_(target.m_20182_().m_82549_(move)))) return;
        Vec3 previous = target.m_20182_();
        target.m_6478_(MoverType.SELF, move);
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        // Re-anchoring means the next holdTarget keeps the target here instead of pulling it back.
        captureAnchor(target);
        // Players get an explicit position update only after a real move of more than 0.001
        // blocks.
        if (target instanceof ServerPlayer player
            && target.m_20182_().m_82557_(previous) > 1.0E-6D) {
            player.f_8906_.m_9774_(
                target.m_20185_(), target.m_20186_(), target.m_20189_(),
                player.m_146908_(), player.m_146909_());
        }
    }

    @Override
    protected void m_8097_() {
        // Cube size 2.0 stays in place until snapToTarget sets a real size.
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        this.f_19804_.m_135372_(DATA_TARGET_ID, 0);
        this.f_19804_.m_135372_(DATA_AGE, 0);
        this.f_19804_.m_135372_(DATA_CUBE_SIZE, 2.0F);
    }

    public InkSealEntity(EntityType<? extends InkSealEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public InkSealEntity(Level level, LivingEntity owner, LivingEntity target) {
        // Owner, target UUID and target id are all set before snapping and anchoring, so the first
        // run already has a sized cube and a pin point at the target.
        this(ModEntities.INK_SEAL.get(), level);
        this.f_19804_.m_135381_(DATA_OWNER, Optional.of(owner.m_20148_()));
        this.targetUuid = target.m_20148_();
        this.f_19804_.m_135381_(DATA_TARGET_ID, target.m_19879_());
        snapToTarget(target);
        captureAnchor(target);
    }

    /** 把年龄压回书写阶段末尾，重新走缠缚。 */
    public void refresh() {
        // This can only lower the age: age 60 drops to 36 so cinching replays, while age 10 stays
        // at 10.
        this.f_19804_.m_135381_(DATA_AGE, Math.min(ageTicks(), WRITE_TICKS));
    }

    public int ageTicks() {
        return this.f_19804_.m_135370_(DATA_AGE);
    }

    public float cubeSize() {
        return this.f_19804_.m_135370_(DATA_CUBE_SIZE);
    }

    // ==================== 动作轨时间函数 ====================

    public float write01() { return write01(0.0F); }

    public float write01(float pt) {
        // pt adds a fraction of a tick: age 18 with pt 0 gives 0.5, and the value stays at 1 from
        // age 36 on.
        return Math.min(1.0F, (ageTicks() + pt) / (float) WRITE_TICKS);
    }

    public float cinch01() { return cinch01(0.0F); }

    public float cinch01(float pt) {
        float t = ageTicks() + pt;
        // Age 45 gives (45 - 36) / 18 = 0.5.
        if (t < WRITE_TICKS) return 0.0F;
        return Math.min(1.0F, (t - WRITE_TICKS) / (float) CINCH_TICKS);
    }

    /** 封印成立后 8 tick 的闪光脉冲。 */
    public float flash01() { return flash01(0.0F); }

    public float flash01(float pt) {
        float start = officialSealTick();
        float t = ageTicks() + pt;
        // Half a sine wave that rises from 0 at age 54 to 1 at age 58 and falls back toward 0, and
        // is 0 outside ages 54–61.
        if (t < start || t >= start + FLASH_TICKS) return 0.0F;
        return (float) java.lang.Math.sin((t - start) / (float) FLASH_TICKS * java.lang.Math.PI);
    }

    /** 碎印进度，16 tick。 */
    public float break01() { return break01(0.0F); }

    public float break01(float pt) {
        float start = breakStartTick();
        float t = ageTicks() + pt;
        // Age 134 gives (134 - 126) / 16 = 0.5.
        if (t < start) return 0.0F;
        return Math.min(1.0F, (t - start) / (float) BREAK_TICKS);
    }

    /** 面半边长倍率：书写时保持 1 → 缠缚收紧到 0.58 → 碎印扩到 1.48。 */
    public float faceExtent(float pt) {
        // The break phase takes priority, with its scale eased by k = 1 - (1 - b)^3 between
        // TIGHT_SCALE and EXPAND_SCALE.
        float b = break01(pt);
        if (b > 0.0F) {
            float k = 1.0F - (float) java.lang.Math.pow(1.0F - b, 3.0F);
            return Mth.m_14179_(k, TIGHT_SCALE, EXPAND_SCALE);
        }
        // While writing, the scale stays at 1.
        if (write01(pt) < 1.0F) return 1.0F;
        float c = cinch01(pt);
        // Cinching uses the same ease-out: c = 0.5 gives k = 0.875, so most of the shrink toward
        // 0.58 happens early.
        float k = 1.0F - (float) java.lang.Math.pow(1.0F - c, 3.0F);
        return Mth.m_14179_(k, 1.0F, TIGHT_SCALE);
    }

    public boolean isWriting() { return ageTicks() < WRITE_TICKS; }
    /** 碎印开始前为真。 */
    public boolean isSealing() { return ageTicks() < breakStartTick(); }

    // ==================== 持久化 ====================

    @Override
    protected void m_7378_(@NotNull CompoundTag nbt) {
        // 从存档读回的印在下一 tick 直接收束。
        this.restored = true;
        // Owner and target are read only when present; leaseTicks, requiresHold and
        // previousOwnerPos are not read back, and the restored flag ends the seal on its next run
        // regardless.
        if (nbt.m_128403_("owner")) this.f_19804_.m_135381_(DATA_OWNER, Optional.of(nbt.m_128342_("owner")));
        if (nbt.m_128403_("target")) this.targetUuid = nbt.m_128342_("target");
        this.f_19804_.m_135381_(DATA_AGE, nbt.m_128451_("age"));
        this.f_19804_.m_135381_(DATA_CUBE_SIZE, nbt.m_128457_("cubeSize"));
        this.anchorX = nbt.m_128459_("anchorX");
        this.anchorY = nbt.m_128459_("anchorY");
        this.anchorZ = nbt.m_128459_("anchorZ");
        this.anchored = nbt.m_128471_("anchored");
    }

    protected void m_7380_(@NotNull CompoundTag nbt) {
        // Writes the keys that m_7378_ reads; owner and target are left out when null.
        UUID owner = ownerUuid();
        if (owner != null) nbt.m_128362_("owner", owner);
        if (this.targetUuid != null) nbt.m_128362_("target", this.targetUuid);
        nbt.m_128405_("age", ageTicks());
        nbt.m_128350_("cubeSize", cubeSize());
        nbt.m_128347_("anchorX", this.anchorX);
        nbt.m_128347_("anchorY", this.anchorY);
        nbt.m_128347_("anchorZ", this.anchorZ);
        nbt.m_128379_("anchored", this.anchored);
    }

    @Override
    @NotNull
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's NetworkHooks builds the spawn packet, so the synced fields set at construction
        // reach clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    public boolean m_5825_() { return true; }
    public boolean m_6094_() { return false; }
    @Override
    public boolean m_6087_() { return true; }

    @Override
    public void m_142687_(@NotNull RemovalReason reason) {
        // InkSealHandler.onRemoved is told before super runs, and only when f_46443_ is false.
        if (!m_9236_().f_46443_) InkSealHandler.onRemoved(this);
        super.m_142687_(reason);
    }
}
