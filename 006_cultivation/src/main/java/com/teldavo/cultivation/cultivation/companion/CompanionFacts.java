/*
 * Reads a companion's current facts and turns them into multiple-choice quiz questions. correct
 * resolves a category to the actor's facts. It prefers CultivationData when the actor has it and
 * otherwise falls back to CultivatorLike NPC accessors or defaults. question picks one of those
 * facts as the answer, builds a category-wide pool of distractors, drops any that clash with a
 * correct fact and returns up to four shuffled choices. Each Question keeps the sorted correct ids
 * so a later unchanged call can tell whether the target's facts have shifted since it was asked.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.tianji.TianjiObservation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

/** Facts about a companion and multiple-choice questions built from them. Choices are compared by id. */
public final class CompanionFacts {
    /**
     * Every key accepted by correct and question; any other string makes both throw
     * IllegalArgumentException.
     */
    public static final List<String> CATEGORIES = List.of("technique", "spell", "physique", "root", "age",
            "realm", "race", "bloodline", "gender", "form");

    public record Fact(String id, Component label) {}

    /**
     * answer is the 1-based position of the picked correct fact in choices, and valid holds the
     * sorted ids of every fact that was correct when the question was built.
     */
    public record Question(String category, Component prompt, List<Fact> choices, int answer, List<String> valid) {
        public boolean unchanged(LivingEntity target) {
            // Recomputes the category and compares sorted id lists, so label changes and ordering
            // don't matter, but any added, removed or changed id makes this false.
            return valid.equals(correct(target, category).stream().map(Fact::id).sorted().toList());
        }
    }

    private CompanionFacts() {
    }

    public static int gender(LivingEntity actor) {
        CultivationData data = CompanionActors.data(actor);
        // Data gender wins; a CultivatorLike without data yields 1 when male and 2 otherwise, and
        // any other entity yields 0, which question's gender pool never offers.
        return data != null ? data.getGender() : actor instanceof CultivatorLike npc ? npc.isGenderMale() ? 1 : 2 : 0;
    }

    public static Race race(LivingEntity actor) {
        CultivationData data = CompanionActors.data(actor);
        return data != null ? data.getRace() : actor instanceof CultivatorLike npc ? npc.race() : Race.HUMAN;
    }

    private static Fact none() {
        return new Fact("none", Component.m_237115_("companion.fact.none"));
    }

    private static Fact fact(String id, Component name) {
        return new Fact(id, name);
    }

    private static Fact text(String id, String key) {
        return fact(id, Component.m_237115_(key));
    }

    /**
     * Every category returns exactly one fact except spell, which may return several; a missing
     * value becomes the none fact instead of an empty list, so question always has an answer to
     * pick.
     */
    public static List<Fact> correct(LivingEntity actor, String category) {
        CultivationData data = CompanionActors.data(actor);
        CultivatorLike npc = actor instanceof CultivatorLike cultivator ? cultivator : null;
        Fact value;
        switch (category) {
            case "technique" -> {
                Technique technique = data != null ? data.getMainTechnique()
                        : npc == null ? null : Technique.byId(npc.getTechniqueId());
                value = technique == null ? none() : fact(technique.id(), technique.displayName());
            }
            case "spell" -> {
                // Players answer with their learned spells, while NPC spell ids are first passed
                // through CompanionCombat.knowledge.
                Collection<String> ids = data != null ? data.getLearnedSpells()
                        : npc == null ? List.<String>of() : CompanionCombat.knowledge(actor, npc.getSpellIds());
                // Unknown ids are dropped, and distinct removes repeats, since record equality
                // compares id and label.
                List<Fact> spells = ids.stream().map(Spell::byId).filter(spell -> spell != null)
                        .map(spell -> fact(spell.id(), spell.displayName())).distinct().toList();
                return spells.isEmpty() ? List.of(none()) : spells;
            }
            case "physique" -> {
                // Only humans report a physique; every other race answers none even if its data
                // holds one.
                Physique physique = race(actor) != Race.HUMAN ? null : data != null ? data.getPhysique()
                        : npc == null ? null : npc.getPhysique();
                value = physique == null ? none() : text(physique.name(), physique.translationKey());
            }
            case "root" -> {
                SpiritRoot root = !race(actor).hasSpiritRoot() ? null : data != null ? data.getSpiritRoot()
                        : npc == null ? null : npc.getSpiritRoot();
                value = root == null ? none() : text(root.name(), root.translationKey());
            }
            case "age" -> {
                // The long cast drops any fraction and negatives clamp to 0, so the id is always a
                // non-negative integer string that question parses back with Long.parseLong.
                long age = Math.max(0L, (long) (data != null ? data.getChronologicalAge() : TianjiObservation.npcAge(actor)));
                value = fact(Long.toString(age), Component.m_237110_("companion.fact.age", age));
            }
            case "realm" -> {
                Realm realm = CompanionActors.realm(actor);
                value = fact(realm.name(), race(actor).realmDisplayName(realm));
            }
            case "race" -> {
                Race actorRace = race(actor);
                value = text(actorRace.name(), actorRace.translationKey());
            }
            case "bloodline" -> {
                // Wu ids carry a "wu:" prefix so they can't collide with beast lineage ids in the
                // shared bloodline pool; a Wu actor with neither data nor a wandering-cultivator
                // body counts as COMMON.
                if (race(actor) == Race.WU) {
                    WuBloodline line = data != null ? data.getWuBloodline()
                            : actor instanceof WanderingCultivatorEntity wuNpc ? wuNpc.getWuBloodline()
                            : WuBloodline.COMMON;
                    value = fact("wu:" + line.id(), line.displayName());
                    break;
                }
                BeastLineage line = !race(actor).hasBeastBloodline() ? null : data != null ? data.getBloodline()
                        : npc == null ? null : npc.bloodline();
                value = line == null ? none() : fact(line.id(), line.bloodlineName());
            }
            // The id and the translation key suffix are the same gender number, matching the "1"
            // and "2" entries built in question.
            case "gender" -> value = text(Integer.toString(gender(actor)), "companion.fact.gender." + gender(actor));
            case "form" -> value = text(CompanionActors.humanoid(actor) ? "human" : "beast",
                    "companion.fact.form." + (CompanionActors.humanoid(actor) ? "human" : "beast"));
            default -> throw new IllegalArgumentException(category);
        }
        return List.of(value);
    }

    /**
     * The answer is one random correct fact, and the distractors come from every value of the
     * category's type plus none. Anything sharing an id or label with a correct fact is removed
     * first.
     */
    public static Question question(LivingEntity target, String category, RandomSource random) {
        List<Fact> valid = correct(target, category);
        Fact answer = valid.get(random.m_188503_(valid.size()));
        List<Fact> pool = new ArrayList<>();
        switch (category) {
            case "technique" -> Arrays.stream(Technique.values()).forEach(value -> pool.add(fact(value.id(), value.displayName())));
            case "spell" -> Arrays.stream(Spell.values()).forEach(value -> pool.add(fact(value.id(), value.displayName())));
            case "physique" -> Arrays.stream(Physique.values()).filter(value -> !value.isHalfDemon())
                    .forEach(value -> pool.add(text(value.name(), value.translationKey())));
            case "root" -> Arrays.stream(SpiritRoot.values()).forEach(value -> pool.add(text(value.name(), value.translationKey())));
            case "age" -> {
                long age = Long.parseLong(answer.id());
                // Age distractors sit at fixed offsets from the answer and skip negatives: an
                // answer of 5 yields 2, 4, 6, 8 and 16, since 5 - 11 is below zero.
                for (int offset : new int[] {-11, -3, -1, 1, 3, 11}) {
                    if (age + offset >= 0) {
                        pool.add(fact(Long.toString(age + offset), Component.m_237110_("companion.fact.age", age + offset)));
                    }
                }
            }
            // Realm labels use the target's race naming, so the answer's label and the
            // distractors' labels come from the same scheme.
            case "realm" -> Arrays.stream(Realm.values()).forEach(value -> pool.add(fact(value.name(), race(target).realmDisplayName(value))));
            case "race" -> Arrays.stream(Race.values()).forEach(value -> pool.add(text(value.name(), value.translationKey())));
            case "bloodline" -> {
                Arrays.stream(BeastLineage.values()).forEach(value -> pool.add(fact(value.id(), value.bloodlineName())));
                Arrays.stream(WuBloodline.values()).forEach(value -> pool.add(fact("wu:" + value.id(), value.displayName())));
            }
            case "gender" -> {
                pool.add(text("1", "companion.fact.gender.1"));
                pool.add(text("2", "companion.fact.gender.2"));
            }
            case "form" -> {
                pool.add(text("human", "companion.fact.form.human"));
                pool.add(text("beast", "companion.fact.form.beast"));
            }
            default -> throw new IllegalArgumentException(category);
        }
        // Gender and form always resolve to a real value, so none is offered only in the other
        // categories.
        if (!category.equals("gender") && !category.equals("form")) {
            pool.add(none());
        }
        // Removes every entry matching any correct fact by id or label, so a second learned spell,
        // or the answer itself, can't appear as a wrong choice.
        pool.removeIf(fact -> valid.stream().anyMatch(value -> value.id().equals(fact.id())
                || value.label().equals(fact.label())));
        shuffle(pool, random);
        List<Fact> choices = new ArrayList<>();
        choices.add(answer);
        // At most three distractors are added, skipping ones that repeat an id or label; small
        // pools give fewer choices, e.g. gender ends with two.
        for (Fact candidate : pool) {
            if (choices.size() >= 4) {
                break;
            }
            if (choices.stream().noneMatch(value -> value.id().equals(candidate.id())
                    || value.label().equals(candidate.label()))) {
                choices.add(candidate);
            }
        }
        // Shuffling again moves the answer to a random position; indexOf finds it by record
        // equality and the +1 makes it 1-based.
        shuffle(choices, random);
        // The prompt key ends in one of twelve variant numbers, 0 to 11.
        return new Question(category, Component.m_237115_("companion.question." + category + "."
                + random.m_188503_(12)), List.copyOf(choices), choices.indexOf(answer) + 1,
                valid.stream().map(Fact::id).sorted().toList());
    }

    /**
     * In-place Fisher–Yates: each index from the end swaps with a random index in [0, i], so the
     * list must be mutable.
     */
    public static <T> void shuffle(List<T> values, RandomSource random) {
        for (int i = values.size() - 1; i > 0; i--) {
            Collections.swap(values, i, random.m_188503_(i + 1));
        }
    }
}
