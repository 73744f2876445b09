/*
 * Implements a spell book that teaches its Spell to a ServerPlayer on use. Three checks run in
 * order: whether the spell is already known, the SOUL_HOOK requirement of being a ghost cultivator
 * or in soul state, and the realm requirement from RealmLearningRules. Only a successful learn
 * syncs the capability, plays a sound and reduces the stack. The tooltip either uses the spell's
 * own compact layout or builds sections for rank, contents, effect and cast; both layouts include
 * the realm requirement.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 使用物品即可摄入对应功法。 */
public class SpellBookItem extends Item {
    private final Spell spell;

    public SpellBookItem(Properties props, Spell spell) {
        super(props);
        this.spell = spell;
    }

    public Spell spell() {
        return spell;
    }

    @NotNull
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                      @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the f_46443_ side nothing is learned; users that are not a ServerPlayer get m_19098_
        // with no effect.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19098_(stack);

        // Set from inside the capability lambda; stays false if the capability is absent or any
        // check returns early.
        boolean[] learned = {false};
        CultivationCapability.get(sp).ifPresent(d -> {
            if (d.hasSpell(spell)) {
                sp.m_5661_(Component.m_237110_("message.teldavo_cultivation.spell_book.already_learned", spell.displayNameForRealm(d.getRealm())), true);
                return;
            }
            // Only SOUL_HOOK needs the player to be a ghost cultivator or in soul state. This
            // check runs before the realm check, so its message is the one shown when both fail.
            if (spell == Spell.SOUL_HOOK && !d.isGhostCultivator() && !d.isSoulState()) {
                sp.m_5661_(Component.m_237115_("message.teldavo_cultivation.soul_hook_spell.requirement"), true);
                return;
            }
            // The realm-locked message names the realm required for the spell's tier, as given by
            // RealmLearningRules.
            if (!RealmLearningRules.canLearnSpell(d, spell)) {
                sp.m_5661_(Component.m_237110_("message.teldavo_cultivation.learning.realm_locked",
                    spell.displayNameForRealm(d.getRealm()),
                    RealmLearningRules.requiredRealmForSpellTier(spell.tier()).displayName()), true);
                return;
            }
            // The spell is recorded before syncing so the client gets the updated list; spell
            // names are rendered for the player's current realm.
            d.learnSpell(spell);
            CapabilityEvents.syncToClient(sp);
            sp.m_5661_(Component.m_237110_("message.teldavo_cultivation.spell_book.learned", spell.displayNameForRealm(d.getRealm())), false);
            learned[0] = true;
        });

        // Only a newly learned spell plays the sound and reduces the stack, and the reduction is
        // skipped when f_35937_ is set. The m_41524_(this, 10) call below runs on every
        // server-side use.
        if (learned[0]) {
            level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.4f);
            if (!sp.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        player.m_36335_().m_41524_(this, 10);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull java.util.List<Component> tooltip, @NotNull TooltipFlag flag) {
        // A spell with a compact layout replaces the whole sectioned tooltip and adds only its own
        // lines plus the realm requirement.
        if (spell.usesFactoryCompactTooltip()) {
            tooltip.add(spell.factoryCompactPositionLine());
            spell.appendFactoryCompactTooltip(tooltip);
            appendRealmRequirement(tooltip);
            return;
        }
        net.minecraft.network.chat.Component typeLabel = spell.type().displayName().m_6881_().m_130940_(net.minecraft.ChatFormatting.GRAY);

        // 1. Rank / Element / Path
        net.minecraft.network.chat.MutableComponent posLine = com.teldavo.cultivation.util.TooltipUtils.tierElementLine(spell.tier(), spell.element());
        // The position line is built in order: tier and element, a dark red blood path tag when
        // present, the type label, then an escape-technique tag, joined by dark gray separators.
        if (spell.hasPath(com.teldavo.cultivation.cultivation.spell.SpellPath.BLOOD_PATH)) {
            posLine.m_7220_(net.minecraft.network.chat.Component.m_237113_(" · ").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY))
                   .m_7220_(com.teldavo.cultivation.cultivation.spell.SpellPath.BLOOD_PATH.displayName()
                       .m_6881_().m_130940_(net.minecraft.ChatFormatting.DARK_RED));
        }
        posLine.m_7220_(net.minecraft.network.chat.Component.m_237113_("  |  ").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY))
               .m_7220_(typeLabel);
        if (spell.isEscapeTechnique()) {
            posLine.m_7220_(net.minecraft.network.chat.Component.m_237113_(" · ").m_130940_(net.minecraft.ChatFormatting.DARK_GRAY))
                   .m_7220_(net.minecraft.network.chat.Component.m_237115_("spell.teldavo_cultivation.tag.escape_technique")
                       .m_130940_(net.minecraft.ChatFormatting.AQUA));
        }
        tooltip.add(posLine);
        // Sword and realm tags each get their own effect line under the position line.
        if (spell.isSwordSpell()) {
            tooltip.add(com.teldavo.cultivation.util.TooltipUtils.effectLine(
                net.minecraft.network.chat.Component.m_237115_("spell.teldavo_cultivation.tag.sword_spell")));
        }
        if (spell.isRealmSpell()) {
            tooltip.add(com.teldavo.cultivation.util.TooltipUtils.effectLine(
                net.minecraft.network.chat.Component.m_237115_("spell.teldavo_cultivation.tag.realm_spell")));
        }
        com.teldavo.cultivation.util.TooltipUtils.addBlank(tooltip);

        // 2. Contents
        com.teldavo.cultivation.util.TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.contents");
        tooltip.add(com.teldavo.cultivation.util.TooltipUtils.statsLine(
            net.minecraft.network.chat.Component.m_237110_("tooltip.teldavo_cultivation.spell_book.contains",
                com.teldavo.cultivation.util.TooltipUtils.tieredName(spell.displayName(), spell.tier()))));

        // 3. Effect (description)
        com.teldavo.cultivation.util.TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(com.teldavo.cultivation.util.TooltipUtils.descriptionLine(spell.description()));
        // The spell may add further effect lines after its description. Its cast section is built
        // entirely by appendCastTooltip.
        spell.appendExtraEffectTooltip(tooltip);

        // 4. Cast (dynamic hook)
        com.teldavo.cultivation.util.TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.cast");
        spell.appendCastTooltip(tooltip);

        // 5. Realm learning requirement
        appendRealmRequirement(tooltip);

        com.teldavo.cultivation.util.TooltipUtils.addBlank(tooltip);
        tooltip.add(com.teldavo.cultivation.util.TooltipUtils.hintLine(
            net.minecraft.network.chat.Component.m_237115_("tooltip.teldavo_cultivation.spell_book.use_hint")));
    }

    /**
     * Used by both tooltip layouts; adds a hint line naming the realm required for the spell's
     * tier.
     */
    private void appendRealmRequirement(java.util.List<Component> tooltip) {
        com.teldavo.cultivation.cultivation.realm.Realm required =
            RealmLearningRules.requiredRealmForSpellTier(spell.tier());
        // A required realm of MORTAL adds no line.
        if (required == com.teldavo.cultivation.cultivation.realm.Realm.MORTAL) {
            return;
        }
        tooltip.add(com.teldavo.cultivation.util.TooltipUtils.hintLine(
            net.minecraft.network.chat.Component.m_237110_(
                "tooltip.teldavo_cultivation.learning.realm_requirement", required.displayName())));
    }
}
