// Stand-in for Minecraft's Team: a named group of scoreboard entries (players by name, other entities by UUID).
package net.minecraft.world.scores;

public abstract class Team {
    /** getName */
    public abstract String m_5758_();
}
