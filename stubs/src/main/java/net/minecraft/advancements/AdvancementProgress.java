// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;

public class AdvancementProgress {
    private final List<String> criteria;
    /** The granted criteria with when each was granted. */
    private final java.util.Map<String, java.util.Date> done = new java.util.LinkedHashMap<>();

    public AdvancementProgress(Advancement advancement) {
        this.criteria = advancement.criteria();
    }

    /** isDone: every criterion granted */
    public boolean m_8193_() {
        return done.keySet().containsAll(criteria);
    }

    /** getRemainingCriteria */
    public Iterable<String> m_8219_() {
        List<String> left = new ArrayList<>(criteria);
        left.removeAll(done.keySet());
        return left;
    }

    /** grantProgress: true when the criterion was newly granted */
    public boolean m_8196_(String criterion) {
        return criteria.contains(criterion) && done.putIfAbsent(criterion, new java.util.Date()) == null;
    }

    /** getCompletedCriteria */
    public Iterable<String> m_8220_() {
        return new ArrayList<>(done.keySet());
    }

    /** getCriterion(name).getObtained: when the criterion was granted (null when it was not). */
    public java.util.Date obtained(String criterion) {
        return done.get(criterion);
    }

    /** Takes one criterion back (PlayerAdvancements.revoke); true when it had been granted. */
    public boolean revokeCriterion(String criterion) {
        return done.remove(criterion) != null;
    }
}
