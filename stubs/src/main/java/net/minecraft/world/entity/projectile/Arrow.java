// Stand-in for Minecraft's Arrow: the plain (or tipped) arrow.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    /** The arrow kind that Arrow(level, shooter) makes. */
    private static final EntityType<Arrow> ARROW = new EntityType<>(Arrow::new);

    /** Arrow(level, shooter): an arrow just below the shooter's eyes, owned by the shooter */
    public Arrow(Level level, net.minecraft.world.entity.LivingEntity shooter) {
        this(ARROW, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1D, shooter.m_20189_());
        m_5602_(shooter);
    }

    /** Arrow(level, x, y, z): an arrow with no shooter, standing at the position */
    public Arrow(Level level, double x, double y, double z) {
        this(ARROW, level);
        m_6034_(x, y, z);
    }
}
