// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> done = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.criteria = advancement.criteria();
    }

    /** isDone: every criterion granted */
    public boolean m_8193_() {
        return done.containsAll(criteria);
    }

    /** getRemainingCriteria */
    public Iterable<String> m_8219_() {
        List<String> left = new ArrayList<>(criteria);
        left.removeAll(done);
        return left;
    }

    /** grantProgress: true when the criterion was newly granted */
    public boolean m_8196_(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }

    /** getCompletedCriteria */
    public Iterable<String> m_8220_() {
        return new ArrayList<>(done);
    }

    /** Takes one criterion back (PlayerAdvancements.revoke); true when it had been granted. */
    public boolean revokeCriterion(String criterion) {
        return done.remove(criterion);
    }
}
