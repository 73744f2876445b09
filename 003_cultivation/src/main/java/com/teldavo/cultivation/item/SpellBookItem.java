/*
 * Defines a book item tied to one Spell that teaches that spell to a player on use and describes
 * it in its tooltip. On use, only the ServerPlayer branch reads the player's CultivationData
 * through CultivationCapability. It checks, in order, whether the spell is already known, whether
 * SpellPrerequisites reports a blocker, and whether RealmLearningRules allows the spell's tier.
 * Only when all three pass does it learn the spell, sync to the client and set a flag; the sound
 * and the stack shrink outside the lambda depend on that flag. Both tooltip forms end with
 * appendRealmRequirement, which adds race warnings and the minimum realm line.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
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

public class SpellBookItem extends Item {

    /**
     * The one spell this book teaches, fixed when the item is constructed.
     */
    private final Spell spell;

    public SpellBookItem(Properties props, Spell spell) {
        super(props);
        this.spell = spell;
    }

    public Spell spell() {
        return spell;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                      @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // When level.f_46443_ is true the method returns at once with the stack untouched, so no
        // capability data is read or changed in that branch.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        if (player instanceof ServerPlayer sp) {
            // A one-element array lets the lambda report success, because a captured local boolean
            // must be effectively final. If the capability is absent the lambda never runs,
            // success stays false, and the book is kept.
            boolean[] success = {false};
            CultivationCapability.get(sp).ifPresent(data -> {
                // Each failed check sends one message with the flag true and returns, so a player
                // who fails several checks sees only the first: known spell, then prerequisite
                // blocker, then realm lock.
                if (data.hasSpell(spell)) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.spell_book.already_learned",
                            spell.displayNameForRealm(data.getRealm())), true);
                    return;
                }
                Optional<Component> blocker = SpellPrerequisites.learnBlocker(data, spell);
                if (blocker.isPresent()) {
                    sp.m_5661_(blocker.get(), true);
                    return;
                }
                // The refusal names the realm that requiredRealmForSpellTier maps this spell's
                // tier to, alongside the spell's name for the player's current realm.
                if (!RealmLearningRules.canLearnSpell(data, spell)) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.learning.realm_locked",
                            spell.displayNameForRealm(data.getRealm()),
                            RealmLearningRules.requiredRealmForSpellTier(spell.tier()).displayName()), true);
                    return;
                }
                // The spell is learned before syncToClient so the synced data already contains it;
                // the success message uses false where the refusals use true.
                data.learnSpell(spell);
                CapabilityEvents.syncToClient(sp);
                sp.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.spell_book.learned",
                        spell.displayNameForRealm(data.getRealm())), false);
                success[0] = true;
            });
            // The sound and the shrink by one happen only after a successful learn, and the shrink
            // is skipped while sp.m_150110_().f_35937_ is set.
            if (success[0]) {
                level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.4F);
                if (!sp.m_150110_().f_35937_) {
                    stack.m_41774_(1);
                }
            }
            // This call runs on every ServerPlayer attempt, whether learning succeeded or was
            // refused.
            player.m_36335_().m_41524_(this, 10);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Reached only when level.f_46443_ is false but the player is not a ServerPlayer.
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // When the spell asks for the compact form, the tooltip is only its position line, the
        // spell's own compact lines and the realm requirement, with no sections, blank lines or
        // use hint.
        if (spell.usesFactoryCompactTooltip()) {
            tooltip.add(spell.factoryCompactPositionLine());
            spell.appendFactoryCompactTooltip(tooltip);
            appendRealmRequirement(tooltip);
            return;
        }

        Component typeLabel = spell.type().displayName().m_6881_().m_130940_(ChatFormatting.GRAY);
        MutableComponent positionLine =
                TooltipUtils.tierElementLine(spell.tier(), spell.element());
        // The position line grows left to right: tier and element, then the blood path tag, a "  |
        // " separator and the type label, then the escape and Xuanting tags, each after " · ". A
        // blood-path escape technique reads tier-element · blood path  |  type · escape technique.
        if (spell.hasPath(SpellPath.BLOOD_PATH)) {
            positionLine.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(SpellPath.BLOOD_PATH.displayName().m_6881_().m_130940_(ChatFormatting.DARK_RED));
        }
        positionLine.m_7220_(Component.m_237113_("  |  ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(typeLabel);
        if (spell.isEscapeTechnique()) {
            positionLine.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_("spell.teldavo_cultivation.tag.escape_technique")
                            .m_130940_(ChatFormatting.AQUA));
        }
        if (spell.isXuantingDivineArt()) {
            positionLine.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_("spell.teldavo_cultivation.tag.xuanting_divine_art")
                            .m_130940_(ChatFormatting.DARK_AQUA));
        }
        tooltip.add(positionLine);
        if (spell.isSwordSpell()) {
            tooltip.add(TooltipUtils.effectLine(
                    Component.m_237115_("spell.teldavo_cultivation.tag.sword_spell")));
        }
        if (spell.isRealmSpell()) {
            tooltip.add(TooltipUtils.effectLine(
                    Component.m_237115_("spell.teldavo_cultivation.tag.realm_spell")));
        }
        TooltipUtils.addBlank(tooltip);

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.contents");
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.spell_book.contains",
                TooltipUtils.tieredName(spell.displayName(), spell.tier()))));

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(spell.description()));
        spell.appendExtraEffectTooltip(tooltip);

        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.cast");
        spell.appendCastTooltip(tooltip);

        appendRealmRequirement(tooltip);

        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.spell_book.use_hint")));
    }

    /**
     * The race warnings form an if-else chain, so only the first match is added.
     * DEMON_TRANSFORMATION, TUN_SHI_BEN_YUAN, DUO_JI_SHU and HUAN_XUE_DA_FA get their own line and
     * never also the demon blood line. The realm line is left out when the tier maps to MORTAL.
     */
    private void appendRealmRequirement(List<Component> tooltip) {
        if (spell == Spell.DEMON_TRANSFORMATION || spell == Spell.TUN_SHI_BEN_YUAN) {
            tooltip.add(TooltipUtils.warningLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.learning.demon_race_requirement")));
        } else if (spell == Spell.DUO_JI_SHU) {
            tooltip.add(TooltipUtils.warningLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.learning.human_race_requirement")));
        } else if (spell == Spell.HUAN_XUE_DA_FA) {
            tooltip.add(TooltipUtils.warningLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.learning.demon_or_half_race_requirement")));
        } else if (spell.isDemonBloodSpell()) {
            tooltip.add(TooltipUtils.warningLine(
                    Component.m_237115_("tooltip.teldavo_cultivation.learning.demon_blood_requirement")));
        }
        Realm required = RealmLearningRules.requiredRealmForSpellTier(spell.tier());
        if (required == Realm.MORTAL) return;
        tooltip.add(TooltipUtils.hintLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.learning.realm_requirement",
                required.displayName())));
    }
}
