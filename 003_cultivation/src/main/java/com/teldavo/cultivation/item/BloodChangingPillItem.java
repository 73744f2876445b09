/*
 * A reroll pill that swaps the player's beast bloodline for one chosen at random by
 * RerollPillRules. The base class handles the checks and calls refusal and apply. A success halves
 * health, stores and syncs the new bloodline, and shows the old and new names.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.reroll.RerollPillRules;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class BloodChangingPillItem extends RerollPillItem {
    /**
     * Dark red dust at 1.5 scale, built once and reused for every burst.
     */
    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.50f, 0.02f, 0.06f), 1.5f);

    public BloodChangingPillItem(Item.Properties properties) {
        super(properties, "blood_changing_pill");
    }

    @Override @Nullable
    protected Component refusal(Player player, CultivationData data) {
        // A null return means the pill may be used. Only races that report having a bloodline
        // pass.
        return data.getRace().hasBloodline() ? null : message("bloodline_only", m_41466_());
    }

    @Override
    protected boolean apply(ServerPlayer player, CultivationData data, ItemStack stack) {
        BeastLineage before = data.getBloodline();
        BeastLineage after = RerollPillRules.changeBlood(before, player.m_217043_());
        // A null result means the rules found no different bloodline. Returning false with no
        // other change leaves health and data untouched.
        if (after == null) {
            refuse(player, message("no_change"));
            return false;
        }
        // Health is halved before the new bloodline is stored, as the price of a successful
        // reroll.
        player.m_21153_(RerollPillRules.halfHealth(player.m_21223_()));
        data.setBloodline(after);
        CapabilityEvents.syncToClient(player);
        // Unlike the bone pill, this also syncs the beast form, since the bloodline it depends on
        // has changed.
        BeastFormSyncHandler.sync(player);
        // A player with no previous bloodline sees the "none" label as the old value.
        Component beforeName = before == null
                ? Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.value.none")
                : before.bloodlineName(data.getRealm());
        player.m_213846_(message("blood.success", beforeName,
                after.bloodlineName(data.getRealm())).m_130940_(ChatFormatting.DARK_RED));
        burst(player, BLOOD, 70, SoundEvents.f_12554_, 0.60f, 1.20f);
        burst(player, ParticleTypes.f_123798_, 6, SoundEvents.f_12323_, 0.80f, 0.90f);
        return true;
    }
}
