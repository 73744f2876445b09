/*
 * Decides what a wandering cultivator NPC may do with the natal sword art, reading state only.
 * resolveSword finds a usable sword, hasTechnique checks the equipped art and tier maps the NPC's
 * realm to a tier. canCast combines these with the spell's tier and the realm check. grantedSpells
 * lists the spells a realm's tier unlocks.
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

/**
 * NPC 本命剑口诀的规则层：剑来源、口诀拥有、品阶与可施术法。
 *
 * <p>剑仅读 NPC 主手与修炼法宝槽；本类不修改任何容器。
 */
public final class NatalSwordNpcRules {
    private NatalSwordNpcRules() {
    }

    /**
     * 解析 NPC 当前可用的本命剑物品。
     * 主手优先，其次修炼法宝槽；返回的是原物品引用，不修改容器。
     */
    public static ItemStack resolveSword(@Nullable WanderingCultivatorEntity npc) {
        // A null NPC gets the shared empty stack, so callers can test emptiness instead of null.
        if (npc == null) return ItemStack.f_41583_;
        ItemStack hand = npc.m_21205_();
        if (TreasureItemPredicate.isNatalSwordCandidate(hand)) {
            return hand;
        }
        // Scans treasure slots 0 to 3 in order; the first candidate wins.
        for (int slot = 0; slot < 4; slot++) {
            ItemStack treasure = npc.getCultivationTreasureSlot(slot);
            if (TreasureItemPredicate.isNatalSwordCandidate(treasure)) {
                return treasure;
            }
        }
        return ItemStack.f_41583_;
    }

    /** NPC 是否装备了本命剑口诀（与是否持有剑无关）。 */
    public static boolean hasTechnique(@Nullable WanderingCultivatorEntity npc) {
        return npc != null && npc.getEquippedTechniqueIds().contains(Technique.NATAL_SWORD_ART.id());
    }

    /** 按大境界得出的品阶。 */
    public static ItemTier tier(@Nullable Realm realm) {
        return NatalSwordTechnique.npcTier(realm);
    }

    public static ItemTier tier(@Nullable WanderingCultivatorEntity npc) {
        // A null NPC is treated as LOW tier.
        return npc == null ? ItemTier.LOW : tier(npc.getRealm());
    }

    /** 当前品阶及以下的本命术法，品阶达到 SUPREME 时另加 NATAL_SWORD_MYRIAD。 */
    public static List<Spell> grantedSpells(@Nullable Realm realm) {
        List<Spell> out = new ArrayList<>();
        // Tiers are compared by ordinal, so ItemTier's declaration order is the ranking.
        int grade = tier(realm).ordinal();
        for (Spell spell : NatalSwordTechnique.tierSpells()) {
            if (spell.tier().ordinal() <= grade) {
                out.add(spell);
            }
        }
        // SUPREME and any higher tier append NATAL_SWORD_MYRIAD after the tier spells.
        if (grade >= ItemTier.SUPREME.ordinal()) {
            out.add(Spell.NATAL_SWORD_MYRIAD);
        }
        return out;
    }

    /**
     * NPC 能否施放本命剑术法：
     * 需装备口诀、有可用的剑、品阶达标、当前境界可施放。
     */
    public static boolean canCast(@Nullable WanderingCultivatorEntity npc, @Nullable Spell spell) {
        // Unlike the player rules, spells that are not natal sword arts are rejected here.
        if (npc == null || spell == null || !spell.isNatalSwordArt()) return false;
        // An empty stack from resolveSword means no candidate sword in hand or in the treasure
        // slots.
        if (!hasTechnique(npc) || resolveSword(npc).m_41619_()) return false;
        if (spell.tier().ordinal() > tier(npc).ordinal()) return false;
        return Spell.canCastAtRealm(spell, npc.getRealm());
    }
}
