// Stand-in for Minecraft's PlayerTeam: a scoreboard team with its members' entry names.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam extends Team {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private boolean allowFriendlyFire = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    /** Host use: the entry names on this team. */
    public Collection<String> players() {
        return players;
    }

    /** setAllowFriendlyFire */
    public void m_83355_(boolean allow) {
        this.allowFriendlyFire = allow;
    }

    /** Host use: whether members may hurt each other. */
    public boolean allowFriendlyFire() {
        return allowFriendlyFire;
    }
}
