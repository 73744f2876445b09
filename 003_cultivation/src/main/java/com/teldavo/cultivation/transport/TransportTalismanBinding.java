/*
 * Writes a chosen transport destination into a talisman stack. bind accepts only a stack whose
 * prepared plan contains the BOUND_TELEPORT glyph. It rebuilds the plan with the same schema
 * version, use mode and glyphs plus the destination, and writes it into the stack's tag.
 * Afterwards it calls the player's inventory and menu methods and sends the bound message and
 * sound. tooltip shows the plan's destination, or an unbound line when there is none.
 */
package com.teldavo.cultivation.transport;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlanCodec;
import com.teldavo.cultivation.talisman.TalismanExecutor;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TransportTalismanBinding {
    private TransportTalismanBinding() {}

    public static boolean bind(ServerPlayer player, ItemStack stack, TransportDestination destination) {
        TalismanExecutor.PreparedPlan prepared = TalismanExecutor.prepare(stack).orElse(null);
        // Returns false without touching the stack when no plan can be prepared or the plan lacks
        // the bind glyph.
        if (prepared == null || !prepared.plan().glyphs().contains(TalismanGlyphCatalog.BOUND_TELEPORT)) return false;
        TalismanPlan plan = prepared.plan();
        // Any earlier destination is replaced; only schema version, use mode and glyphs carry
        // over.
        TalismanPlan bound = new TalismanPlan(
                plan.schemaVersion(),
                plan.useMode(),
                plan.glyphs(),
                destination
        );
        TalismanPlanCodec.write(stack.m_41784_(), bound);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        TransportRuntime.message(
                player,
                "bound",
                destination.displayName(),
                destination.location()
        );
        TransportRuntime.sound(player);
        return true;
    }

    public static Component tooltip(TalismanPlan plan) {
        TransportDestination destination = plan.transportDestination();
        // The bound key takes the display name and location as its two arguments.
        return destination == null
                ? Component.m_237115_("transport.teldavo_cultivation.unbound")
                : Component.m_237110_(
                "transport.teldavo_cultivation.bound_tooltip",
                new Object[]{destination.displayName(), destination.location()}
        );
    }
}
