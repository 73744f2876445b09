/*
 * Book item bound to one Spell: used on the server, it teaches that spell through the player's
 * CultivationCapability data and syncs the change to the client. Only on success does it play a
 * sound and remove one book. If the spell is already known, or a SOUL_HOOK book is used by someone
 * who is neither a ghost cultivator nor in soul state, it only shows a message and the book is
 * kept. The tooltip uses either the spell's compact form or a built position line followed by
 * contents, effect and cast sections.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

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

/**
 * 单条术法的书：右键后学会该术法。
 */
public class SpellBookItem extends Item {
    /**
     * Fixed at construction; both the learning logic and the tooltip read only this spell.
     */
    private final Spell spell;

    public SpellBookItem(Item.Properties props, Spell spell) {
        super(props);
        this.spell = spell;
    }

    public Spell spell() {
        return spell;
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                      @NotNull InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Client-side use stops here, so learning and syncing run only on the server.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (player instanceof ServerPlayer sp) {
            // A one-element array lets the lambda below report success, since a Java lambda cannot
            // assign a captured local variable.
            boolean[] success = {false};
            // If the capability is absent, the lambda never runs and success stays false, so the
            // book is kept, though the cooldown below still applies.
            CultivationCapability.get(sp).ifPresent(data -> {
                // The already-known check comes first, so a known SOUL_HOOK shows the
                // already-learned message rather than the requirement.
                if (data.hasSpell(spell)) {
                    sp.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.spell_book.already_learned",
                            spell.displayNameForRealm(data.getRealm())), true);
                    return;
                }
                // SOUL_HOOK is the only spell with an extra gate here: the user must be a ghost
                // cultivator or be in soul state.
                if (spell == Spell.SOUL_HOOK && !data.isGhostCultivator() && !data.isSoulState()) {
                    sp.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.soul_hook_spell.requirement"), true);
                    return;
                }
                data.learnSpell(spell);
                // The sync follows learnSpell so the client receives the updated data.
                CapabilityEvents.syncToClient(sp);
                // This call passes false where the refusal messages pass true, so it is shown
                // differently from them.
                sp.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.spell_book.learned",
                        spell.displayNameForRealm(data.getRealm())), false);
                success[0] = true;
            });
            // The sound and stack shrink come only after learning, so a failed attempt neither
            // plays the sound nor uses up the book.
            if (success[0]) {
                level.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                        SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5f, 1.4f);
                if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
            }
            // The 10-tick cooldown is set on every server use, including refused ones, which also
            // spaces out repeated refusal messages.
            player.m_36335_().m_41524_(this, 10);
            // The same result holder is returned whether or not learning succeeded.
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Spells using the compact form supply the whole tooltip themselves and skip everything
        // below.
        if (spell.usesFactoryCompactTooltip()) {
            tooltip.add(spell.factoryCompactPositionLine());
            spell.appendFactoryCompactTooltip(tooltip);
            return;
        }
        Component typeLabel = spell.type().displayName().m_6881_().m_130940_(ChatFormatting.GRAY);
        // The position line is built in order: tier and element, an optional blood-path mark, a "
        // |  " separator with the spell type, then an optional escape-technique tag. A blood-path
        // escape spell, for example, gets all four parts.
        MutableComponent positionLine = TooltipUtils.tierElementLine(spell.tier(), spell.element());
        if (spell.hasPath(SpellPath.BLOOD_PATH)) {
            positionLine.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(SpellPath.BLOOD_PATH.displayName()
                            .m_6881_().m_130940_(ChatFormatting.DARK_RED));
        }
        positionLine.m_7220_(Component.m_237113_("  |  ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(typeLabel);
        if (spell.isEscapeTechnique()) {
            positionLine.m_7220_(Component.m_237113_(" · ").m_130940_(ChatFormatting.DARK_GRAY))
                    .m_7220_(Component.m_237115_("spell.teldavo_cultivation.tag.escape_technique")
                            .m_130940_(ChatFormatting.AQUA));
        }
        tooltip.add(positionLine);
        // The sword and realm tags each get their own line under the position line, and both can
        // appear.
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
        // The effect section holds the description plus any extra lines the spell appends, while
        // the cast section is filled entirely by the spell.
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.descriptionLine(spell.description()));
        spell.appendExtraEffectTooltip(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.cast");
        spell.appendCastTooltip(tooltip);
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.spell_book.use_hint")));
    }
}
