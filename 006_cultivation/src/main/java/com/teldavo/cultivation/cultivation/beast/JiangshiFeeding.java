/*
 * Lets a jiangshi's owner feed it a human blood essence. The four-argument feed checks the item,
 * the owner and BloodEssenceRules, writes permanent benefits, age cultivation and chance into
 * body.data(), refreshes the body, and then asks commit; only a true answer uses up the item and
 * sends the message and sound.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;

import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

public final class JiangshiFeeding {
    private JiangshiFeeding() {}
    public static boolean feed(final ServerPlayer player, final JiangshiEntity body, final ItemStack stack) {
        return feed(player, body, stack, () -> true);
    }
    public static boolean feed(final ServerPlayer player, final JiangshiEntity body, final ItemStack stack, final BooleanSupplier commit) {
        if (!(stack.m_41720_() instanceof HumanBloodEssenceItem blood)) return false;
        // A non-owner or a refusal from BloodEssenceRules returns false before any data changes.
        if (!player.m_20148_().equals(JiangshiOrders.owner(body)) || !BloodEssenceRules.canConsume(body.data(), true)) return false;
        final var d = body.data(); final int before = d.getUnallocatedZhenyuan();
        HumanBloodEssenceItem.applyPermanentBenefits(d, blood.rank());
        final long gained = BloodEssenceRules.grantAgeCultivation(d, stack);
        final int chance = BloodEssenceRules.grantChance(d, blood.rank());
        // Counts only Zhenyuan gained, never negative: 5 before and 8 after gives 3.
        final int points = Math.max(0, d.getUnallocatedZhenyuan() - before);
        body.refresh(false);
        // commit runs after the data changes, so false leaves them applied but keeps the item and
        // sends nothing.
        if (!commit.getAsBoolean()) return false;
        // A player with the instant-build (creative) ability keeps the item.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        player.m_5661_(Component.m_237110_(
            "message.teldavo_cultivation.jiangshi.fed", gained, points, chance), true);
        player.m_6330_(SoundEvents.f_11912_, SoundSource.PLAYERS, 0.8f, 0.7f);
        return true;
    }
}
