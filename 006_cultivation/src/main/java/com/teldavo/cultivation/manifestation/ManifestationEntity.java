/*
 * Acts as the in-world anchor of one event. bind links it to the event; then on every server tick
 * it looks the event up in ManifestationData and mirrors the seed, display phase, reveal tick and
 * reward into synced data for clients. It removes itself once the event is gone, claimed, closed,
 * hidden or bound to another anchor. Interactions on the server forward to
 * ManifestationEvents.claim, and the entity cannot be damaged or pushed.
 */
package com.teldavo.cultivation.manifestation;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** 变化事件的锚点实体；同步事件状态，交互时尝试领取，事件结束后自行移除。 */
public final class ManifestationEntity extends ArmorStand {
    /**
     * Synced values that clients read through the accessors below.
     */
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.m_135353_(ManifestationEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Long> REVEAL =
            SynchedEntityData.m_135353_(ManifestationEntity.class, EntityDataSerializers.f_244073_);
    private static final EntityDataAccessor<ItemStack> ITEM =
            SynchedEntityData.m_135353_(ManifestationEntity.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Long> SEED =
            SynchedEntityData.m_135353_(ManifestationEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Held only on the server-side object and in saves; it is not synced to clients.
     */
    private UUID eventId;

    public ManifestationEntity(EntityType<? extends ManifestationEntity> type, Level level) {
        super(type, level);
        // Made invulnerable, gravity-free and free of physics so it stays at the site.
        m_20331_(true); m_20242_(true); f_19794_ = true;
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(SEED, 0L);
        f_19804_.m_135372_(PHASE, 0);
        f_19804_.m_135372_(REVEAL, 0L);
        f_19804_.m_135372_(ITEM, ItemStack.f_41583_);
    }

    public UUID eventId() {return eventId;}

    public long seed() {return f_19804_.m_135370_(SEED);}

    public int phase() {return f_19804_.m_135370_(PHASE);}

    public long reveal() {return f_19804_.m_135370_(REVEAL);}

    public ItemStack item() {return f_19804_.m_135370_(ITEM);}

    /**
     * Links both ways: the entity remembers the event, and the event records this entity's UUID,
     * which tick later requires to match.
     */
    public void bind(ManifestationData.Event event) {
        eventId = event.id;
        event.anchor = m_20148_();
        sync(event);
    }

    public void sync(ManifestationData.Event event) {
        f_19804_.m_135381_(SEED, event.seed);
        // Display code: 0 for warning, 1 for rising non-secret, 3 for any later phase of a secret
        // event, and 2 for any other later non-secret phase. Example: a non-secret OPEN event
        // gives 2, and a secret OPEN event gives 3.
        f_19804_.m_135381_(PHASE, event.phase == ManifestationData.Phase.WARNING ? 0
                : event.secret ? 3 : event.phase == ManifestationData.Phase.RISING ? 1 : 2);
        f_19804_.m_135381_(REVEAL, event.revealAt);
        // The reward is copied into synced data only when the item or its tags differ, so an
        // unchanged reward isn't re-sent every tick.
        if (!ItemStack.m_150942_(item(), event.reward)) {
            f_19804_.m_135381_(ITEM, event.reward.m_41777_());
        }
    }

    @Override public void m_8119_() {
        // Velocity is zeroed on every tick, on both sides, before the server-only work.
        super.m_8119_(); m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel server)) {
            return;
        }
        ManifestationData.Event e = ManifestationData.get(server.m_7654_()).events.get(eventId);
        // Removes itself when the event is missing, has since been bound to another entity, or is
        // claimed, closed or hidden. WARNING, RISING and OPEN keep it alive.
        if (e == null || !m_20148_().equals(e.anchor) || e.phase == ManifestationData.Phase.CLAIMED
                || e.phase == ManifestationData.Phase.CLOSED || e.phase == ManifestationData.Phase.HIDDEN) {
            m_146870_();
            return;
        }
        sync(e);
    }

    /**
     * Rejects all damage.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {return false;}

    @Override public boolean m_5829_() {return false;}

    @Override public boolean m_6094_() {return false;}

    /**
     * Ignores push velocity from other entities.
     */
    @Override public void m_5997_(double x, double y, double z) {}

    /**
     * Both interaction paths claim only on the server. The result is success on the client and
     * consume on the server.
     */
    @Override public InteractionResult m_7111_(Player player, Vec3 vec, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            ManifestationEvents.claim(this, sp);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) {
            ManifestationEvents.claim(this, sp);
        }
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (eventId != null) {
            tag.m_128362_("Manifestation", eventId);
        }
        tag.m_128356_("ManifestSeed", seed());
        tag.m_128405_("ManifestPhase", phase());
        tag.m_128356_("ManifestReveal", reveal());
        tag.m_128365_("ManifestItem", item().m_41739_(new CompoundTag()));
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // With no id, the entity finds no event on its next server tick and removes itself.
        eventId = tag.m_128403_("Manifestation") ? tag.m_128342_("Manifestation") : null;
        // Synced values are restored from the save, so clients see the last known state before the
        // next sync.
        f_19804_.m_135381_(SEED, tag.m_128454_("ManifestSeed"));
        f_19804_.m_135381_(PHASE, tag.m_128451_("ManifestPhase"));
        f_19804_.m_135381_(REVEAL, tag.m_128454_("ManifestReveal"));
        f_19804_.m_135381_(ITEM, ItemStack.m_41712_(tag.m_128469_("ManifestItem")));
        // Reapplied after the superclass load so that a reloaded anchor again floats with no
        // physics.
        m_20242_(true); f_19794_ = true;
    }
}
