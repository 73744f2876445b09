// Stand-in for Minecraft's TamableAnimal: an animal a player can tame; it remembers its owner by UUID.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private UUID ownerUUID;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** isTame */
    public boolean m_21824_() {
        return tame;
    }

    /** getOwnerUUID */
    public UUID m_21805_() {
        return ownerUUID;
    }

    /** setOwnerUUID */
    public void m_21816_(UUID owner) {
        this.ownerUUID = owner;
    }

    /** tame(player): the player becomes the owner */
    public void m_21828_(Player player) {
        this.tame = true;
        this.ownerUUID = player.m_20148_();
    }

    /** getOwner: the owner when it is loaded in this (server) level, else null */
    public LivingEntity m_269323_() {
        if (ownerUUID != null && m_9236_() instanceof ServerLevel level
                && level.m_8791_(ownerUUID) instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    /** addAdditionalSaveData: also the owner's id, when there is one */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerUUID != null) {
            tag.m_128362_("Owner", ownerUUID);
        }
    }

    /** readAdditionalSaveData: also the owner (a saved owner makes the animal tame) */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            ownerUUID = tag.m_128342_("Owner");
            tame = true;
        }
    }

    /** isOwnedBy(entity) */
    public boolean m_21830_(LivingEntity entity) {
        return entity != null && entity.m_20148_().equals(ownerUUID);
    }

    private boolean orderedToSit;

    /** setOrderedToSit */
    public void m_21839_(boolean sit) {
        this.orderedToSit = sit;
    }

    private boolean inSittingPose;

    /** isOrderedToSit */
    public boolean m_21827_() {
        return orderedToSit;
    }

    /** setInSittingPose */
    public void m_21837_(boolean sitting) {
        this.inSittingPose = sitting;
    }

    /** isInSittingPose */
    public boolean m_21825_() {
        return inSittingPose;
    }
}
