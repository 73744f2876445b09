/*
 * A stationary target that counts damage and is pinned to an anchor block. bind() or loading sets
 * anchor and facing, and snap() holds position, motion and rotation to them on every server tick.
 * Hits pass through the Forge attack, hurt and damage events, and the final amount goes to
 * recordDamage instead of lowering health. The entity calls m_146870_ on itself whenever the block
 * entity at anchor no longer owns its UUID.
 */
package com.teldavo.cultivation.training;

import com.teldavo.cultivation.network.DummyDamagePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;

public final class TrainingDummyEntity extends LivingEntity {
    private BlockPos anchor = BlockPos.f_121853_;
    private int facing;
    private double lastDamage;
    private long hits;
    /**
     * initialized becomes true only after the super constructor returns, so an m_21153_ call made
     * during construction goes to super instead of being counted as damage.
     */
    private boolean initialized;
    /**
     * The source of the hit being processed, read by recordDamage; it is null when damage arrives
     * through m_21153_ outside an m_6469_ call.
     */
    private DamageSource currentSource;

    public TrainingDummyEntity(EntityType<? extends TrainingDummyEntity> type, Level level) {
        super(type, level); this.m_20242_(true); this.initialized = true;
    }

    public static AttributeSupplier.Builder attributes() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22276_, 20.0).m_22268_(Attributes.f_22278_, 1.0);
    }

    public BlockPos anchor() { return anchor; }
    public double lastDamage() { return lastDamage; }
    public long hits() { return hits; }

    public void bind(BlockPos pos, Direction direction) {
        anchor = pos.m_7949_(); facing = direction.m_122416_(); snap();
    }

    /**
     * Centres the entity on the anchor column, so anchor (10, 64, -3) gives (10.5, 64, -2.5). It
     * also clears motion and turns the entity to the stored facing.
     */
    private void snap() {
        this.m_6034_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5);
        this.m_20256_(Vec3.f_82478_);
        this.m_146922_(Direction.m_122407_(facing).m_122435_()); this.f_19859_ = this.m_146908_();
    }

    @Override public void m_8119_() {
        if (!m_9236_().f_46443_) {
            // While the anchor is not loaded, the whole tick is skipped, so the entity is neither
            // moved nor removed.
            if (!m_9236_().m_46805_(anchor)) return;
            BlockEntity anchorBlock = m_9236_().m_7702_(anchor);
            if (!(anchorBlock instanceof TrainingDummyBlockEntity block) || !block.owns(m_20148_())) { m_146870_(); return; }
        }
        super.m_8119_();
        if (!m_9236_().f_46443_) snap();
        m_7311_(0); m_20301_(m_6062_());
    }

    @Override public void m_7023_(Vec3 travelVector) {}
    @Override public void m_147240_(double strength, double x, double z) {}
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5829_() { return true; }

    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().f_46443_ || m_213877_() || !Float.isFinite(amount) || amount < 0 || m_6673_(source)) return false;
        if (!(m_9236_().m_7702_(anchor) instanceof TrainingDummyBlockEntity block) || !block.owns(m_20148_())) return false;
        // currentSource is restored in finally so that a nested m_6469_ call fired from an event
        // handler leaves the outer hit with its own source.
        DamageSource previous = currentSource; currentSource = source;
        try {
            if (!ForgeHooks.onLivingAttack(this, source, amount)) return false;
            LivingHurtEvent hurtEvent = new LivingHurtEvent(this, source, amount);
            if (MinecraftForge.EVENT_BUS.post(hurtEvent)) return false;
            amount = hurtEvent.getAmount();
            // Each event may change the amount, so the finite and non-negative check is repeated
            // after it.
            if (!Float.isFinite(amount) || amount < 0) return false;
            // Health is never lowered on this path, so hits cannot wear the dummy down.
            amount = this.m_6515_(source, this.m_21161_(source, amount));
            LivingDamageEvent damageEvent = new LivingDamageEvent(this, source, amount);
            if (MinecraftForge.EVENT_BUS.post(damageEvent)) return false;
            amount = damageEvent.getAmount();
            if (!Float.isFinite(amount) || amount < 0) return false;
            recordDamage(amount); return true;
        } finally { currentSource = previous; }
    }

    private void recordDamage(float amount) {
        // Both m_6469_ and m_21153_ end here, so each recorded loss feeds DummyDps, lastDamage,
        // hits and the packet to tracking clients alike.
        DummyDps.record(this, currentSource, amount); lastDamage = amount; hits++;
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> this), new DummyDamagePacket(m_19879_(), m_20148_(), amount));
    }

    // Health loss on a bound dummy is recorded as damage instead of being applied
    @Override public void m_21153_(float health) {
        // Falls back to super before construction ends, when f_46443_ is true, for a gain or an
        // unchanged value, or when the anchor is unloaded or no longer owns this entity.
        if (!initialized || m_9236_().f_46443_ || !Float.isFinite(health) || !(health < this.m_21223_()) || !m_9236_().m_46805_(anchor)
                || !(m_9236_().m_7702_(anchor) instanceof TrainingDummyBlockEntity block) || !block.owns(m_20148_())) {
            super.m_21153_(health); return;
        }
        // Health 20 set to 14 records 6 and leaves health at 20. A difference that overflows to
        // infinity records nothing and also leaves health unchanged.
        float amount = this.m_21223_() - health;
        if (Float.isFinite(amount)) recordDamage(amount);
    }

    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) { return TrainingDummyBlock.recover(player, anchor); }
    @Override public Iterable<ItemStack> m_6168_() { return List.of(); }
    @Override public ItemStack m_6844_(EquipmentSlot slot) { return ItemStack.f_41583_; }
    @Override public void m_8061_(EquipmentSlot slot, ItemStack stack) {}
    @Override public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    @Override public void m_7380_(CompoundTag tag) {
        // anchor is stored as a packed long and facing as its m_122416_ int. Loading reverses both
        // and calls snap(), so the entity starts at its anchor.
        super.m_7380_(tag); tag.m_128356_("DummyAnchor", anchor.m_121878_()); tag.m_128405_("DummyFacing", facing);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag); anchor = BlockPos.m_122022_(tag.m_128454_("DummyAnchor")); facing = tag.m_128451_("DummyFacing"); snap();
    }
}
