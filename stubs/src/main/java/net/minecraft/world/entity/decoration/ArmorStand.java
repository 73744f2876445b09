// Stand-in for Minecraft's ArmorStand: a living-entity stand that players can interact with.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ArmorStand extends LivingEntity {
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    /** (level, x, y, z): a stand at the position */
    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityType.f_20529_, level);
        m_6034_(x, y, z);
    }

    /** interactAt: a player uses the stand at a point on it; the plain stand does nothing */
    public InteractionResult m_7111_(Player player, Vec3 vec, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** interact: a player uses the stand; the plain stand does nothing */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }
}
