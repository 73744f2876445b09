// Stand-in for Minecraft's OwnableEntity: an entity that has an owner (tamed animals).
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    /** getOwnerUUID */
    UUID m_21805_();

    /** getOwner: the owner when it is loaded, else null */
    LivingEntity m_269323_();
}
