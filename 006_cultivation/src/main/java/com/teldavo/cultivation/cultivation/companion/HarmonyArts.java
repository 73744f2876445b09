/*
 * Holds the fixed table of harmony techniques: which ones count as harmony, which gender may use
 * each, which spell paths each opens, and the bonus each grants per round. The per-actor helpers
 * read techniques either from companion cultivation data or from a wandering cultivator NPC, with
 * the data path taking priority. roundBonus folds every active technique into one bonus, scaling
 * the main technique by 1.5, and finish later applies that bonus to the actor on the server. The
 * Jade Maiden Sword technique also feeds agility and sword-spell damage.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class HarmonyArts {
    /**
     * Fractions granted per round: health and qi are shares of the actor's maximum, and affinity
     * is a chance rolled in finish.
     */
    public record RoundBonus(double cultivation, double chance, double health, double qi,
                             double affinity) {
        public static final RoundBonus NONE = new RoundBonus(0, 0, 0, 0, 0);

        /**
         * Multiplies every field by n, but affinity is capped at 1 because finish uses it as a
         * probability; the other fields, chance included, are left uncapped.
         */
        RoundBonus scale(double n) {
            return new RoundBonus(cultivation * n, chance * n, health * n, qi * n,
                    Math.min(1, affinity * n));
        }

        /**
         * Takes the larger value field by field, so several techniques never add up; each field
         * comes from the strongest one.
         */
        RoundBonus merge(RoundBonus b) {
            return new RoundBonus(Math.max(cultivation, b.cultivation), Math.max(chance, b.chance),
                    Math.max(health, b.health), Math.max(qi, b.qi), Math.max(affinity, b.affinity));
        }
    }

    private HarmonyArts() {
    }

    public static boolean isHarmony(Technique t) {
        if (t == null) return false;
        return switch (t) {
            case HARMONY_BASIC, HEHUAN_ART, JADE_MAIDEN_SWORD, PHOENIX_ORIGIN, DRAGON_PHOENIX,
                 JOY_ART, JOY_SUTRA, TWIN_YIN, YIN_YANG_CIRCUIT, GREAT_HARMONY, EXTREME_YIN,
                 EXTREME_YANG -> true;
            default -> false;
        };
    }

    /**
     * 0 means any gender may use the technique; 1 and 2 restrict it to the actor gender with that
     * same number.
     */
    public static int gender(Technique t) {
        if (t == null) return 0;
        return switch (t) {
            case JOY_ART, JOY_SUTRA, EXTREME_YANG -> 1;
            case JADE_MAIDEN_SWORD, TWIN_YIN, EXTREME_YIN -> 2;
            default -> 0;
        };
    }

    public static boolean allowed(Technique t, int gender) {
        return gender(t) == 0 || gender(t) == gender;
    }

    /**
     * Every harmony technique opens HARMONY; Jade Maiden Sword also opens SWORD_PATH and the two
     * joy techniques also open BUDDHIST_PATH. Non-harmony techniques, including null, get an empty
     * set.
     */
    public static Set<SpellPath> paths(Technique t) {
        if (!isHarmony(t)) return Set.of();
        if (t == Technique.JADE_MAIDEN_SWORD)
            return Set.of(SpellPath.HARMONY, SpellPath.SWORD_PATH);
        return t == Technique.JOY_ART || t == Technique.JOY_SUTRA
                ? Set.of(SpellPath.HARMONY, SpellPath.BUDDHIST_PATH)
                : Set.of(SpellPath.HARMONY);
    }

    public static RoundBonus bonus(Technique t) {
        if (t == null) return RoundBonus.NONE;
        return switch (t) {
            case HARMONY_BASIC -> new RoundBonus(.020, .100, 0, 0, 0);
            case HEHUAN_ART -> new RoundBonus(.015, 0, 0, 0, .300);
            case JADE_MAIDEN_SWORD -> new RoundBonus(.030, .200, 0, 0, 0);
            case PHOENIX_ORIGIN -> new RoundBonus(.025, 0, .040, .040, 0);
            case DRAGON_PHOENIX -> new RoundBonus(.040, .500, .050, 0, 0);
            case JOY_ART -> new RoundBonus(.035, 0, 0, .060, .250);
            case JOY_SUTRA -> new RoundBonus(.045, .750, 0, .100, 0);
            case TWIN_YIN -> new RoundBonus(.050, 0, .060, 0, .400);
            case YIN_YANG_CIRCUIT -> new RoundBonus(.055, 0, .060, .080, 0);
            case GREAT_HARMONY -> new RoundBonus(.060, 1, 0, 0, .200);
            case EXTREME_YIN -> new RoundBonus(.065, .750, 0, .100, 0);
            case EXTREME_YANG -> new RoundBonus(.065, .750, .100, 0, 0);
            default -> RoundBonus.NONE;
        };
    }

    /**
     * Companion data wins over the NPC type check; any other actor has no techniques.
     */
    public static List<Technique> active(LivingEntity actor) {
        var d = CompanionActors.data(actor);
        return d != null ? d.activeTechniques() : actor instanceof WanderingCultivatorEntity n ? n.activeTechniques() : List.of();
    }

    /**
     * Returns null for actors with neither source, so no technique matches the main-technique
     * boost in the callers.
     */
    public static Technique main(LivingEntity actor) {
        var d = CompanionActors.data(actor);
        return d != null ? d.getMainTechnique() : actor instanceof WanderingCultivatorEntity n ? n.getMainTechnique() : null;
    }

    /**
     * Example: JOY_SUTRA as main plus HARMONY_BASIC active gives JOY_SUTRA scaled to .0675, 1.125,
     * 0, .15, 0; merging with .02, .1, 0, 0, 0 keeps .0675, 1.125, 0, .15, 0.
     */
    public static RoundBonus roundBonus(LivingEntity actor) {
        var result = RoundBonus.NONE;
        var main = main(actor);
        for (var t : active(actor)) result = result.merge(bonus(t)
                .scale(t == main ? 1.5 : 1));
        return result;
    }

    /**
     * Gives 3, or 5 when it is the main technique (3 times 1.5 is 4.5, which Math.round takes up
     * to 5); 0 in soul state, for the wrong gender or when the technique is not equipped.
     */
    public static int agility(CultivationData d) {
        return d != null && !d.isSoulState() && allowed(Technique.JADE_MAIDEN_SWORD, d.getGender())
                && d.isTechniqueEquipped(Technique.JADE_MAIDEN_SWORD.id()) ? (int) Math.round(3 *
                (d.getMainTechnique() == Technique.JADE_MAIDEN_SWORD ? 1.5 : 1)) : 0;
    }

    /**
     * Actors with companion data use the checked overload; NPCs skip the soul-state and gender
     * checks and only need the technique active.
     */
    public static int agility(LivingEntity actor) {
        var d = CompanionActors.data(actor);
        if (d != null) return agility(d);
        return active(actor).contains(Technique.JADE_MAIDEN_SWORD) ? (int) Math.round(3 *
                (main(actor) == Technique.JADE_MAIDEN_SWORD ? 1.5 : 1)) : 0;
    }

    /**
     * Returns 1.08 for a sword spell with the technique active, 1.12 when it is also the main
     * technique, and 1 otherwise. Actors without companion data are always enabled; the && binds
     * tighter than ||, so data actors also need no soul state and an allowed gender.
     */
    public static double damageMultiplier(LivingEntity actor, Spell s) {
        if (s == null || !s.isSwordSpell() || !active(actor).contains(Technique.JADE_MAIDEN_SWORD))
            return 1;
        var d = CompanionActors.data(actor);
        double enabled = d == null || !d.isSoulState() && allowed(Technique.JADE_MAIDEN_SWORD,
                d.getGender()) ? 1 : 0;
        return 1 + .08 * enabled * (main(actor) == Technique.JADE_MAIDEN_SWORD ? 1.5 : 1);
    }

    public static void finish(LivingEntity actor, LivingEntity partner, RoundBonus b) {
        // Runs only on the server, because the ledger is reached through the server level.
        if (!(actor.level() instanceof ServerLevel level)) return;
        if (b.health > 0) actor.heal((float) (actor.getMaxHealth() * b.health));
        var d = CompanionActors.data(actor);
        // Companion data sets qi through saturated and portion, while NPCs add the portion
        // directly.
        if (d != null)
            d.setCurrentQi(CompanionPractice.saturated(d.getCurrentQi(),
                    CompanionPractice.portion(d.getMaxQi(), b.qi)));
        else if (actor instanceof WanderingCultivatorEntity n)
            n.addQi(CompanionPractice.portion(n.getMaxQi(), b.qi));
        // One random roll against the affinity fraction; on success the ledger records a change of
        // 1 for the partner toward this actor.
        if (b.affinity > 0 && actor.getRandom().nextDouble() < b.affinity)
            CompanionLedger.get(level.getServer()).change(partner, actor.getUUID(), 1);
    }

    /**
     * Each harmony technique gets the stacking line; gendered ones also get "harmony.gender.1" or
     * "harmony.gender.2".
     */
    public static void tooltip(Technique t, List<Component> out) {
        if (!isHarmony(t)) return;
        out.add(Component.translatable("harmony.stacking"));
        if (gender(t) > 0) out.add(Component.translatable("harmony.gender." + gender(t)));
    }
}
