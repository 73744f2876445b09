// Stand-in for Minecraft's Vex: the small flying monster an evoker summons.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    private net.minecraft.world.entity.Mob owner;

    /** getOwner: the mob that summoned the vex, or null */
    public net.minecraft.world.entity.Mob m_19749_() {
        return owner;
    }

    /** setOwner */
    public void m_33994_(net.minecraft.world.entity.Mob owner) {
        this.owner = owner;
    }
}
