// Stand-in for Minecraft's Scoreboard: the teams by name and which team each entry (player name or entity UUID) is on.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamOfEntry = new HashMap<>();

    /** getPlayerTeam: the team with the name, or null */
    public PlayerTeam m_83489_(String name) {
        return teams.get(name);
    }

    /** addPlayerTeam: a new empty team with the name */
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name " + name + " already exists");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    /** removePlayerTeam: the team and its memberships go */
    public void m_83475_(PlayerTeam team) {
        if (team == null) {
            return;
        }
        teams.remove(team.m_5758_());
        for (String entry : team.players()) {
            teamOfEntry.remove(entry, team);
        }
        team.players().clear();
    }

    /** addPlayerToTeam: the entry leaves its old team and joins this one; false when it was already on it */
    public boolean m_6546_(String entry, PlayerTeam team) {
        PlayerTeam old = teamOfEntry.get(entry);
        if (old == team) {
            return false;
        }
        if (old != null) {
            old.players().remove(entry);
        }
        teamOfEntry.put(entry, team);
        team.players().add(entry);
        return true;
    }

    /** Host use: the team the entry is on, or null. */
    public PlayerTeam teamOf(String entry) {
        return teamOfEntry.get(entry);
    }
}
