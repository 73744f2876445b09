package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The immortal force (仙力): held by the {@linkplain Realm#hasImmortalForce() realms that own it},
 * and required by immortal-tier spells and items.
 */
public final class ImmortalForce {

    private ImmortalForce() {
    }

    /** Whether the realm itself carries the force. */
    public static boolean holds(@Nullable Realm realm) {
        return realm != null && realm.hasImmortalForce();
    }

    public static boolean holds(@Nullable CultivationData data) {
        return data != null && holds(data.getRealm());
    }

    /**
     * Same lookup order as ImmortalBody.of, but soul state is not consulted here.
     */
    public static boolean holds(@Nullable LivingEntity entity) {
        if (entity == null) return false;
        if (entity instanceof Player player) {
            return CultivationCapability.get(player).map(ImmortalForce::holds).orElse(false);
        }
        MaidCultivationState maid = MaidCultivationAccess.find(entity);
        if (maid != null) return holds(maid.data());
        if (entity instanceof CultivatorLike cultivator) return holds(cultivator.getRealm());
        return BeastCapability.get(entity).map(data -> holds(data.getRealm())).orElse(false);
    }

    /** Whether the spell demands the immortal force. Body arts never do. */
    public static boolean requires(@Nullable Spell spell) {
        // Body arts are exempt even when their tier is IMMORTAL.
        return spell != null && !spell.isBodyArt() && spell.tier() == ItemTier.IMMORTAL;
    }

    /** Whether the item demands the immortal force — an immortal-tier accessory or an item of at least immortal grade. */
    public static boolean requires(@Nullable ItemStack stack) {
        // A null or empty stack requires nothing.
        if (stack == null || stack.m_41619_()) return false;
        if (stack.m_41720_() instanceof AccessoryEquipment equipment
                && equipment.equipmentTier() == ItemTier.IMMORTAL) {
            return true;
        }
        // Any grade ranked at or above IMMORTAL requires the force.
        return ArtifactGradeData.grade(stack).rank() >= CultivationGrade.IMMORTAL.rank();
    }

    /** Whether the realm may use the spell: only spells that require the force need it. */
    public static boolean canUse(@Nullable Realm realm, @Nullable Spell spell) {
        // A null spell is always usable. A force-requiring spell with a null realm is denied.
        return !requires(spell) || holds(realm);
    }

    /** Whether the user may wield the item: only items that require the force need it. */
    public static boolean canUse(@Nullable LivingEntity user, @Nullable ItemStack stack) {
        // A null user is denied only for a stack that requires the force.
        return !requires(stack) || holds(user);
    }

    /** Refusal message for an item. */
    public static Component itemRefusal(ItemStack stack) {
        return Component.m_237110_("message.teldavo_cultivation.immortal_force.item_required",
                stack.m_41786_());
    }

    public static Component spellRefusal(Spell spell, @Nullable Realm realm) {
        return Component.m_237110_("message.teldavo_cultivation.immortal_force.spell_required",
                spell.displayNameForRealm(realm));
    }
}
