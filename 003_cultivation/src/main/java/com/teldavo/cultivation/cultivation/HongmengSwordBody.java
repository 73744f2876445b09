/*
 * Gives a Hongmeng Sword Body cultivator new metal or sword arts each time they reach a new
 * progress step within a realm. grant checks the physique and compares the step with a credit
 * stored per realm. It records the gain, then draws one technique and one spell from lists built
 * by techniqueCandidates and spellCandidates. grantAfterBreakthrough runs grant with the player's
 * random source and sends a gold chat line naming both arts, or a no-new-art text for either.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

public final class HongmengSwordBody {
    private static final String CREDIT="hongmeng_sword_";

    private HongmengSwordBody() {}

    /**
     * claimed is false when the physique doesn't match or the step was already credited; when
     * claimed, technique or spell is still null if its pool was empty.
     */
    public record Reward(boolean claimed, Technique technique, Spell spell) {}

    public static List<Technique> techniqueCandidates(CultivationData data) {
        // The grade cap is the ordinal of the realm's maximum spell tier, and spellCandidates uses
        // the same cap, so techniques and spells share one limit per realm.
        int limit=RealmLearningRules.maximumSpellTier(data.getRealm()).ordinal();
        return ModItems.orderedTechniqueBookTechniques().stream()
            .filter(t->t.primaryElement()==QiElement.METAL)
            .filter(t->t.isHumanDao()||t.isUniversalDao())
            .filter(t->t.grade().rank()<=limit&&!data.getLearnedTechniques().contains(t.id()))
            .filter(t->TechniquePrerequisites.learnBlocker(data,t).isEmpty())
            .filter(t->SpiritRootBonusHelper.canLearnTechnique(data.getRealm(),data.getSpiritRoot(),data.getPhysique(),t))
            .toList();
    }

    public static List<Spell> spellCandidates(CultivationData data) {
        int limit=RealmLearningRules.maximumSpellTier(data.getRealm()).ordinal();
        return ModItems.orderedSpellBookSpells().stream()
            .filter(s->s.element()==SpellElement.METAL||s.isSwordSpell())
            .filter(s->!s.isNatalSwordArt()&&!s.isMengPoArt()&&!s.isBeastOrDemonBloodExclusive())
            .filter(s->!CultivationRandomPools.isRealmAutomaticSpell(s))
            .filter(s->s.grade().rank()<=limit&&!data.hasSpell(s))
            .filter(s->Spell.canUseAtRealm(s,data.getRealm())&&SpellPrerequisites.canLearn(data,s))
            .toList();
    }

    public static Reward grant(CultivationData data,RandomSource random) {
        if(data.getPhysique()!=Physique.HONGMENG_SWORD_BODY) return new Reward(false,null,null);
        Realm realm=data.getRealm();
        // 每个境界按当前进度记录信用，只对新达到的阶段发放奖励。
        long step=realm==Realm.QI_REFINING?data.getQiLayer():realm==Realm.LOOSE_IMMORTAL?data.getLooseImmortalTribulations():1L+data.getSubStage().ordinal();
        String key=CREDIT+realm.id();
        long previous=data.progression().credit(key);
        // Jumping from credit 1 to step 3 passes this check once and grants a single reward, since
        // the credit is raised by step-previous to 3.
        if(step<=previous) return new Reward(false,null,null);
        data.progression().addCredit(key,step-previous);
        List<Technique> techniques=techniqueCandidates(data);
        Technique technique=techniques.isEmpty()?null:techniques.get(random.m_188503_(techniques.size()));
        if(technique!=null) data.learnTechnique(technique.id());
        // This list is built after the technique is learned, so the spell checks see the updated
        // data.
        List<Spell> spells=spellCandidates(data);
        Spell spell=spells.isEmpty()?null:spells.get(random.m_188503_(spells.size()));
        if(spell!=null) data.learnSpell(spell);
        return new Reward(true,technique,spell);
    }

    public static void grantAfterBreakthrough(ServerPlayer player,CultivationData data) {
        Reward reward=grant(data,player.m_217043_());
        if(!reward.claimed()) return;
        Component technique=reward.technique()==null?none():reward.technique().displayName();
        Component spell=reward.spell()==null?none():reward.spell().displayName();
        player.m_213846_(Component.m_237110_("message.teldavo_cultivation.hongmeng_sword.comprehension",technique,spell).m_130940_(ChatFormatting.GOLD));
    }

    private static Component none() {
        return Component.m_237115_("message.teldavo_cultivation.hongmeng_sword.no_new_art");
    }
}
