/*
 * Drives a collectible qi orb that carries an element and an amount in synced entity data. It
 * rises during a short spawn phase, then each server tick picks the nearest qi consumer that wants
 * more, steers toward it, and hands over its qi and vanishes once within one block. Consumers come
 * from players, wandering cultivator NPCs, cultivating maids and spirit vein cores, each wrapped
 * as an IQiConsumer. The player last chosen is remembered so the orb keeps following it. Orbs
 * expire after 600 ticks whether or not they are absorbed.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.block.spirit.SpiritVeinCoreBlockEntity;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.IQiConsumer;
import com.teldavo.cultivation.cultivation.qi.consumer.PlayerQiConsumer;
import com.teldavo.cultivation.cultivation.qi.consumer.WanderingCultivatorConsumer;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QiOrbEntity extends Entity {
    /**
     * Element is synced as its enum ordinal and amount as a plain integer, so clients can read
     * both.
     */
    private static final EntityDataAccessor<Integer> DATA_ELEMENT =
            SynchedEntityData.m_135353_(QiOrbEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_AMOUNT =
            SynchedEntityData.m_135353_(QiOrbEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Lifetime in ticks; age also counts on the client, so both sides remove the orb.
     */
    private static final int MAX_AGE_TICKS = 600;
    private static final int SPAWN_FLOAT_TICKS = 30;
    private static final double SPAWN_FLOAT_RISE_SPEED = 0.04D;
    private static final double ABSORB_DISTANCE = 1.0D;
    private static final double ATTRACTION_SPEED = 0.35D;

    private int age = 0;
    /**
     * Player chosen on the previous search; cleared when that player stops qualifying.
     */
    @Nullable private UUID cachedPlayerUuid = null;

    public QiOrbEntity(EntityType<? extends QiOrbEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public QiOrbEntity(Level level, double x, double y, double z, QiElement element) {
        this(ModEntities.QI_ORB.get(), level);
        this.m_6034_(x, y, z);
        this.setElement(element);
    }

    public QiOrbEntity(Level level, double x, double y, double z, QiElement element, int amount) {
        this(level, x, y, z, element);
        this.setQiAmount(amount);
    }

    @Override
    protected void m_8097_() {
        // Pure element and 1 qi until a constructor or saved data sets them.
        this.f_19804_.m_135372_(DATA_ELEMENT, QiElement.PURE.ordinal());
        this.f_19804_.m_135372_(DATA_AMOUNT, 1);
    }

    public QiElement getElement() {
        int idx = this.f_19804_.m_135370_(DATA_ELEMENT);
        QiElement[] vals = QiElement.values();
        // floorMod keeps any stored index inside the enum, e.g. -1 maps to the last element, so a
        // bad value never throws.
        return vals[Math.floorMod(idx, vals.length)];
    }

    public void setElement(QiElement element) {
        this.f_19804_.m_135381_(DATA_ELEMENT, element.ordinal());
    }

    public int getQiAmount() {
        // Read and write both clamp to at least 1, so an orb never gives zero or negative qi.
        return Math.max(1, this.f_19804_.m_135370_(DATA_AMOUNT));
    }

    public void setQiAmount(int amount) {
        this.f_19804_.m_135381_(DATA_AMOUNT, Math.max(1, amount));
    }

    @Override
    public void m_8119_() {
        if (TimeStasisHandler.pauseEntityTickInStoppedTime(this)) {
            return;
        }
        super.m_8119_();
        // Age advances on both sides, before the client check.
        this.age++;

        if (this.age >= MAX_AGE_TICKS) {
            this.m_146870_();
            return;
        }

        if (this.m_9236_().m_5776_()) return;

        // Freshly spawned orbs drift upward before they start seeking a consumer
        if (this.age < SPAWN_FLOAT_TICKS) {
            // Horizontal speed decays by 8% per tick while vertical speed is fixed at 0.04, so the
            // 30 ticks lift the orb about 1.2 blocks.
            Vec3 v = this.m_20184_();
            this.m_20334_(v.f_82479_ * 0.92D, SPAWN_FLOAT_RISE_SPEED, v.f_82481_ * 0.92D);
            this.m_6478_(MoverType.SELF, this.m_20184_());
            return;
        }

        IQiConsumer target = findAttractingConsumer();
        if (target != null) {
            Vec3 targetPos = target.position();
            Vec3 toTarget = new Vec3(
                    targetPos.f_82479_ - this.m_20185_(),
                    targetPos.f_82480_ - this.m_20186_(),
                    targetPos.f_82481_ - this.m_20189_());
            double dist = toTarget.m_82553_();
            // Absorption happens in the tick the orb is found within 1 block of the consumer's
            // position, before any further move.
            if (dist < ABSORB_DISTANCE) {
                target.receiveQi(getElement(), getQiAmount());
                this.m_146870_();
                return;
            }
            // Velocity is replaced, not added: a fixed 0.35 blocks per tick straight at the
            // target.
            Vec3 pull = toTarget.m_82541_().m_82490_(ATTRACTION_SPEED);
            this.m_20256_(pull);
        } else {
            // With no target the orb keeps rising slowly as in the spawn phase while its sideways
            // drift fades.
            Vec3 v = this.m_20184_();
            this.m_20334_(v.f_82479_ * 0.92D, SPAWN_FLOAT_RISE_SPEED, v.f_82481_ * 0.92D);
        }

        Vec3 dm = this.m_20184_();
        if (dm.m_82556_() > 1.0e-8) {
            this.m_6478_(MoverType.SELF, dm);
        }
    }

    @Nullable
    private IQiConsumer findAttractingConsumer() {
        if (!(this.m_9236_() instanceof ServerLevel server)) return null;
        IQiConsumer best = null;
        double bestDist = Double.MAX_VALUE;

        // Prefer the player chosen last time while it is still in range and wants qi
        if (cachedPlayerUuid != null) {
            ServerPlayer p = server.m_7654_().m_6846_().m_11259_(cachedPlayerUuid);
            if (p != null && p.m_6084_() && p.m_9236_() == server) {
                IQiConsumer c = PlayerQiConsumer.wrap(p);
                if (c != null && c.wantsMore()) {
                    double radius = c.attractRadius();
                    double distSq = c.position().m_82557_(this.m_20182_());
                    // A still-valid cached player beats every other player even if another is
                    // closer; its distance becomes the bar that NPCs and maids must beat.
                    if (distSq <= radius * radius) {
                        bestDist = distSq;
                        best = c;
                    }
                }
            }
            // Any failed check drops the cache so the full player scan runs.
            if (best == null) cachedPlayerUuid = null;
        }

        if (best == null) {
            for (ServerPlayer p : server.m_6907_()) {
                IQiConsumer c = PlayerQiConsumer.wrap(p);
                if (c == null || !c.wantsMore()) continue;
                double radius = c.attractRadius();
                double distSq = c.position().m_82557_(this.m_20182_());
                if (distSq > radius * radius) continue;
                // Ties keep the earlier player; the winner is cached for the next search.
                if (distSq < bestDist) {
                    bestDist = distSq;
                    best = c;
                    cachedPlayerUuid = p.m_20148_();
                }
            }
        }

        // Only NPCs inside a box inflated by the largest cultivator radius are fetched; each one's
        // exact radius is checked below.
        AABB searchBox = this.m_20191_().m_82400_(WanderingCultivatorConsumer.MAX_ATTRACTION_RADIUS);
        for (WanderingCultivatorEntity npc : server.m_45976_(
                WanderingCultivatorEntity.class, searchBox)) {
            IQiConsumer c = WanderingCultivatorConsumer.wrap(npc);
            if (c == null || !c.wantsMore()) continue;
            double radius = c.attractRadius();
            double distSq = c.position().m_82557_(this.m_20182_());
            if (distSq > radius * radius) continue;
            if (distSq < bestDist) {
                bestDist = distSq;
                best = c;
            }
        }
        // Cultivating maids take qi as NPCs do; their reach is capped at 64, and each one's own radius is checked exactly.
        for (net.minecraft.world.entity.LivingEntity maid : com.teldavo.cultivation.compat.maid.MaidCultivationAccess.nearby(
                server, this.m_20191_().m_82400_(64.0))) {
            IQiConsumer c = com.teldavo.cultivation.compat.maid.MaidQiConsumer.wrap(maid);
            if (c == null || !c.wantsMore()) continue;
            double radius = c.attractRadius();
            double distSq = c.position().m_82557_(this.m_20182_());
            if (distSq > radius * radius) continue;
            if (distSq < bestDist) {
                bestDist = distSq;
                best = c;
            }
        }
        // Receives the best squared distance so far; a non-null result replaces the current pick.
        IQiConsumer spiritVeinCore = SpiritVeinCoreBlockEntity.findNearestConsumer(
                server, this.m_20182_(), bestDist);
        if (spiritVeinCore != null) best = spiritVeinCore;

        return best;
    }

    @Nullable
    public IQiConsumer findAttractingConsumerForGameTest() {
        // Throws outside a GameTest server, so the lookup cannot be reached this way in normal
        // play.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Qi-orb consumer lookup seam is GameTest-only");
        }
        return this.findAttractingConsumer();
    }

    @Override
    protected void m_7378_(@NotNull CompoundTag tag) {
        this.age = tag.m_128451_("age");
        // Missing keys keep the current values, pure element and 1 qi for a fresh orb; amount is
        // clamped again on load.
        if (tag.m_128441_("element")) {
            this.setElement(QiElement.byId(tag.m_128461_("element")));
        }
        if (tag.m_128441_("amount")) {
            this.setQiAmount(tag.m_128451_("amount"));
        }
    }

    @Override
    protected void m_7380_(@NotNull CompoundTag tag) {
        tag.m_128405_("age", this.age);
        // Element is stored by its string id rather than the ordinal used for syncing.
        tag.m_128359_("element", this.getElement().id());
        tag.m_128405_("amount", this.getQiAmount());
    }

    @Override
    public @NotNull Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
