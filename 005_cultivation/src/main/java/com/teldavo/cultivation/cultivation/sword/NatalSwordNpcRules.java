/*
 * Works out a wandering cultivator NPC's natal sword, its sword tier, the sword spells that tier
 * grants, and whether the NPC may cast one. The tier comes from the NPC's insight value when that
 * is non-negative, and from its realm otherwise. grantedSpells and canCast both compare spell-tier
 * ordinals with that tier. canCast also needs the technique to be equipped, a qualifying sword,
 * and the realm check in Spell.canCastAtRealm.
 */
package com.teldavo.cultivation.cultivation.sword;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.TreasureItemPredicate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** NPC 本命剑规则：取剑、判档、授剑招与施放判定。 */
public final class NatalSwordNpcRules {

    private NatalSwordNpcRules() {}

    public static ItemStack resolveSword(@Nullable WanderingCultivatorEntity npc) {
        // An empty stack stands for both a missing NPC and a treasure that does not qualify as a
        // natal sword.
        if (npc == null) return ItemStack.f_41583_;
        ItemStack sword = npc.getCultivationNatalTreasure();
        return TreasureItemPredicate.isNatalSwordCandidate(sword) ? sword : ItemStack.f_41583_;
    }

    public static boolean hasTechnique(@Nullable WanderingCultivatorEntity npc) {
        return npc != null && npc.getEquippedTechniqueIds().contains(Technique.NATAL_SWORD_ART.id());
    }

    /** 仅按境界查档（无 NPC 实例时用）。 */
    public static ItemTier tier(@Nullable Realm realm) {
        return NatalSwordTechnique.npcTier(realm);
    }

    /**
     * NPC 本命剑档按其领悟剑意（{@link NatalSwordTechnique#tierForInsightHalf} 量化）；
     * 未领悟（负值） → 按境界兜底（{@link NatalSwordTechnique#npcTier}）。
     */
    public static ItemTier tier(@Nullable WanderingCultivatorEntity npc) {
        // A null NPC is LOW. An insight of -1 falls back to the realm tier, and an insight of 0 or
        // above goes through tierForInsightHalf.
        return npc == null ? ItemTier.LOW
                : npc.getNatalSwordInsightHalf() < 0 ? tier(npc.getRealm())
                : NatalSwordTechnique.tierForInsightHalf(npc.getNatalSwordInsightHalf());
    }

    /** 按境界档授剑招（无 NPC 实例时用）。 */
    public static List<Spell> grantedSpells(@Nullable Realm realm) {
        return grantedSpells(tier(realm));
    }

    /** 按 NPC 本命剑档授剑招：档位不高于剑档的招式，至尊档另加 {@link Spell#NATAL_SWORD_MYRIAD}。 */
    public static List<Spell> grantedSpells(WanderingCultivatorEntity npc) {
        return grantedSpells(tier(npc));
    }

    private static List<Spell> grantedSpells(ItemTier tier) {
        List<Spell> out = new ArrayList<>();
        int grade = tier.ordinal();
        for (Spell s : NatalSwordTechnique.tierSpells()) {
            // Spells are granted cumulatively: a tier with ordinal 2 gets every tier spell whose
            // ordinal is 0, 1 or 2.
            if (s.tier().ordinal() <= grade) out.add(s);
        }
        // NATAL_SWORD_MYRIAD is added after the loop, only at SUPREME or above.
        if (grade >= ItemTier.SUPREME.ordinal()) out.add(Spell.NATAL_SWORD_MYRIAD);
        return out;
    }

    /**
     * NPC 版本命剑法术可放判定：须装备本命剑诀且持有本命剑，法术档不高于剑档，
     * 再经 {@link Spell#canCastAtRealm} 按境界判定。
     */
    public static boolean canCast(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell) {
        if (npc == null || spell == null || !spell.isNatalSwordArt()) return false;
        // An NPC needs both the equipped technique and a non-empty sword stack.
        if (!hasTechnique(npc) || resolveSword(npc).m_41619_()) return false;
        // This uses the same ordinal rule as grantedSpells, so a spell is castable only if its
        // tier would be granted.
        if (spell.tier().ordinal() > tier(npc).ordinal()) return false;
        return Spell.canCastAtRealm(spell, npc.getRealm());
    }
}
