/*
 * A reroll pill that changes a human player's physique to one chosen by RerollPillRules. It uses
 * the same base-class flow as the other reroll pills. On success it halves health, stores and
 * syncs the physique, reports the old and new values, and plays block-dust and extra particle
 * bursts.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.reroll.RerollPillRules;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

public class BoneChangingPillItem extends RerollPillItem {
    public BoneChangingPillItem(Item.Properties properties) {
        super(properties, "bone_changing_pill");
    }

    @Override @Nullable
    protected Component refusal(Player player, CultivationData data) {
        // Only humans pass. Every other race gets a refusal naming this pill.
        return data.getRace() == Race.HUMAN ? null : message("human_only", m_41466_());
    }

    @Override
    protected boolean apply(ServerPlayer player, CultivationData data, ItemStack stack) {
        Physique before = data.getPhysique();
        Physique after = RerollPillRules.changeBone(before, player.m_217043_());
        // Null means no different physique was found. The pill is refused with nothing changed.
        if (after == null) {
            refuse(player, message("no_change"));
            return false;
        }
        // Health is halved only after a new physique has been found, so a refused pill costs no
        // health.
        player.m_21153_(RerollPillRules.halfHealth(player.m_21223_()));
        data.setPhysique(after);
        CapabilityEvents.syncToClient(player);
        // The new value is read back from the data after the set, so the message shows what was
        // actually stored.
        player.m_213846_(message("bone.success", AptitudePresentation.physique(before),
                AptitudePresentation.physique(data.getPhysique())).m_130940_(ChatFormatting.GOLD));
        burst(player, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50453_.m_49966_()),
                60, SoundEvents.f_12381_, 1.0f, 0.60f);
        burst(player, ParticleTypes.f_123798_, 6, SoundEvents.f_11708_, 1.0f, 0.80f);
        return true;
    }
}
