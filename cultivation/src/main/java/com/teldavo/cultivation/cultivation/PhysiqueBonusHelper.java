package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * What the physique changes beyond its {@link Physique.Bonus} record: sword bodies hit harder
 * with sword spells; the Chaos Body absorbs Qi of every element five times, holds 1.5 times the
 * Qi, needs 1.15 times the cultivation per stage and comprehends one random art of any element
 * at each new breakthrough step.
 */
public final class PhysiqueBonusHelper {
    private static final String CHAOS_SPELL_CREDIT = "chaos_body_spell_";
    private static final String CHAOS_TECHNIQUE_CREDIT = "chaos_body_technique_";

    private PhysiqueBonusHelper() {
    }

    public static Physique physiqueOf(Player player) {
        if (player == null) return Physique.MORTAL_BODY;
        return CultivationCapability.get(player).map(CultivationData::getPhysique).orElse(Physique.MORTAL_BODY);
    }

    /** Every physique can cultivate; only a missing physique cannot. */
    public static boolean canCultivate(Physique physique) {
        return physique != null;
    }

    /** Cultivation needed per stage, as a factor: 1.15 for the Chaos Body, 1.0 otherwise. */
    public static double cultivationRequirementMultiplier(Physique physique) {
        return physique == Physique.CHAOS_BODY ? 1.15D : 1.0D;
    }

    /** Qi absorbed for an element: the Chaos Body absorbs every element five times, others once. */
    public static double qiAbsorbElementMultiplier(Physique physique, QiElement element) {
        return physique == Physique.CHAOS_BODY ? 5.0D : 1.0D;
    }

    public static double qiAbsorbMultiplierForElement(Physique physique, QiElement element) {
        return qiAbsorbElementMultiplier(physique, element);
    }

    /** Max Qi factor: 1.5 for the Chaos Body. */
    public static double maxQiMultiplier(Physique physique) {
        return physique == Physique.CHAOS_BODY ? 1.5D : 1.0D;
    }

    /** Sword spells use the physique's sword factor; other spells are unchanged. */
    public static double spellDamageMultiplier(Physique physique, Spell spell) {
        if (physique == null || spell == null) return 1.0D;
        return spell.isSwordSpell() ? physique.bonus().swordSpellMult() : 1.0D;
    }

    /** Qi cost factor for every spell and ability; no physique changes it (the element discounts live in the root stage). */
    public static double generalQiCostMultiplier(Physique physique) {
        return 1.0D;
    }

    /** Qi cost factor for one spell: sword bodies pay 10% less for sword spells. */
    public static double spellQiCostMultiplier(Physique physique, Spell spell) {
        if (physique == null || spell == null) return 1.0D;
        return spell.isSwordSpell() && physique.bonus().swordSpellMult() > 1.0D ? 0.9D : 1.0D;
    }

    /** Qi cost factor for alchemy: the Chaos Body and the Heavenly Fire Body refine pills for 20% less Qi. */
    public static double alchemyQiCostMultiplier(Physique physique) {
        return physique == Physique.CHAOS_BODY || physique == Physique.HEAVENLY_FIRE_BODY ? 0.8D : 1.0D;
    }

    public static double alchemyQiCostMultiplier(Player player) {
        return alchemyQiCostMultiplier(physiqueOf(player));
    }

    /** Extra chance that a failed brew is rescued into a pill: the alchemy bodies (Chaos, Heavenly Fire) add 10%. */
    public static double alchemySuccessChanceBonus(Physique physique) {
        return physique == Physique.CHAOS_BODY || physique == Physique.HEAVENLY_FIRE_BODY ? 0.1D : 0.0D;
    }

    public static double alchemySuccessChanceBonus(Player player) {
        return alchemySuccessChanceBonus(physiqueOf(player));
    }

    /** Hook run after a player casts a spell; no physique reacts to casting in this build. */
    public static void onSpellCast(ServerPlayer player, Spell spell) {
    }

    /** Spells a Chaos Body may comprehend: any element and any tier, not yet known. */
    public static List<Spell> chaosSpellCandidates(CultivationData data, boolean allowMaidExclusive) {
        return ModItems.orderedSpellBookSpells().stream()
                .filter(s -> !s.isNatalSwordArt() && !s.isMengPoArt() && !s.isBeastOrDemonBloodExclusive())
                .filter(s -> allowMaidExclusive || !s.isMaidExclusive())
                .filter(s -> !CultivationRandomPools.isRealmAutomaticSpell(s))
                .filter(s -> s != Spell.IMMORTAL_INCANTATION && !data.hasSpell(s))
                .filter(s -> Spell.canUseAtRealm(s, data.getRealm()))
                .toList();
    }

    private static List<Technique> chaosTechniqueCandidates(CultivationData data) {
        int limit = RealmLearningRules.maximumSpellTier(data.getRealm()).ordinal();
        return ModItems.orderedTechniqueBookTechniques().stream()
                .filter(t -> t.isHumanDao() || t.isUniversalDao())
                .filter(t -> t.grade().rank() <= limit && !data.getLearnedTechniques().contains(t.id()))
                .filter(t -> TechniquePrerequisites.learnBlocker(data, t).isEmpty())
                .toList();
    }

    private static long step(CultivationData data) {
        return switch (data.getRealm()) {
            case QI_REFINING -> data.getQiLayer();
            case LOOSE_IMMORTAL -> data.getLooseImmortalTribulations();
            default -> 1L + data.getSubStage().ordinal();
        };
    }

    /** True when this is a new step of the realm for the given credit (and records it). */
    private static boolean claimStep(CultivationData data, String prefix) {
        String key = prefix + data.getRealm().id();
        long step = step(data);
        long previous = data.progression().credit(key);
        if (step <= previous) return false;
        data.progression().addCredit(key, step - previous);
        return true;
    }

    /** A Chaos Body comprehends one random spell at each new breakthrough step. */
    public static void grantChaosBodyBreakthroughSpell(ServerPlayer player, CultivationData data, boolean allowMaidExclusive) {
        if (data == null || data.getPhysique() != Physique.CHAOS_BODY || !claimStep(data, CHAOS_SPELL_CREDIT)) return;
        List<Spell> spells = chaosSpellCandidates(data, allowMaidExclusive);
        if (spells.isEmpty()) return;
        Spell spell = spells.get(player.m_217043_().m_188503_(spells.size()));
        data.learnSpell(spell);
        player.m_213846_(Component.m_237110_("message.teldavo_cultivation.chaos_body.spell", spell.displayName())
                .m_130940_(ChatFormatting.GOLD));
    }

    /** A Chaos Body comprehends one random technique at each new breakthrough step. */
    public static void grantChaosBodyBreakthroughTechnique(ServerPlayer player, CultivationData data) {
        if (data == null || data.getPhysique() != Physique.CHAOS_BODY || !claimStep(data, CHAOS_TECHNIQUE_CREDIT)) return;
        List<Technique> techniques = chaosTechniqueCandidates(data);
        if (techniques.isEmpty()) return;
        Technique technique = techniques.get(player.m_217043_().m_188503_(techniques.size()));
        data.learnTechnique(technique.id());
        player.m_213846_(Component.m_237110_("message.teldavo_cultivation.chaos_body.technique", technique.displayName())
                .m_130940_(ChatFormatting.GOLD));
    }
}
