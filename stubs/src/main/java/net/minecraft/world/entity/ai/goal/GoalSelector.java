// Stand-in for Minecraft's GoalSelector: a mob's goals by priority; each tick stops goals that may not continue and starts goals that may.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    /** addGoal */
    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    /** removeGoal: the goal is stopped first when it runs */
    public void m_25363_(Goal goal) {
        availableGoals.removeIf(wrapped -> {
            if (wrapped.m_26015_() == goal) {
                wrapped.m_8041_();
                return true;
            }
            return false;
        });
    }

    /** removeAllGoals(filter) */
    public void m_262460_(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (filter.test(wrapped.m_26015_())) {
                wrapped.m_8041_();
                return true;
            }
            return false;
        });
    }

    /** getAvailableGoals */
    public Set<WrappedGoal> m_148105_() {
        return availableGoals;
    }

    /** getRunningGoals */
    public Stream<WrappedGoal> m_25386_() {
        return availableGoals.stream().filter(WrappedGoal::m_7620_);
    }

    /** tick: stops running goals that may not continue, starts idle goals that may run (lowest priority first), ticks running goals */
    public void m_25373_() {
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        goals.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal goal : goals) {
            if (goal.m_7620_() && !goal.m_8045_()) {
                goal.m_8041_();
            }
        }
        for (WrappedGoal goal : goals) {
            if (goal.m_7620_()) {
                continue;
            }
            // A goal starts only when every control it takes is free or held by a running goal of
            // a later priority that may be interrupted; those goals are stopped. Only such a goal
            // is asked whether it may run.
            List<WrappedGoal> blockers = new ArrayList<>();
            boolean blocked = false;
            for (WrappedGoal other : goals) {
                if (other == goal || !other.m_7620_()) {
                    continue;
                }
                boolean shares = other.m_26015_().m_7684_().stream().anyMatch(goal.m_26015_().m_7684_()::contains);
                if (!shares) {
                    continue;
                }
                if (other.m_26012_() > goal.m_26012_() && other.m_26015_().m_6767_()) {
                    blockers.add(other);
                } else {
                    blocked = true;
                    break;
                }
            }
            if (blocked || !goal.m_8036_()) {
                continue;
            }
            blockers.forEach(WrappedGoal::m_8041_);
            goal.m_8056_();
        }
        for (WrappedGoal goal : goals) {
            if (goal.m_7620_()) {
                goal.m_8037_();
            }
        }
    }

    public void addGoal(int priority, Goal goal) { m_25352_(priority, goal); }
    public void removeGoal(Goal goal) { m_25363_(goal); }
}
