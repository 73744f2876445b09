/*
 * Client handlers for the tray of wandering cultivator NPCs within 5 blocks whose tianji state
 * names the local player as "Recipient". Each frame, hint shows the item and count in the tray
 * slot the player is looking at, read from the NPC's "Page" list. Pressing use sends a
 * TianjiActionPacket (action 2, NPC id, page UUID, slot index) to the server and cancels the
 * vanilla use. Both handlers get the slot from TianjiInteractions.traySlot using eye position and
 * look direction. Only use also requires SectWelcome.displaysTray.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.sect.SectWelcome;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.tianji.TianjiActionPacket;
import com.teldavo.cultivation.tianji.TianjiInteractions;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TianjiTrayInput {
    private TianjiTrayInput() {
    }

    @SubscribeEvent
    public static void hint(RenderGuiEvent.Post event) {
        Minecraft client = Minecraft.getInstance();
        // No hint is drawn while any screen is open.
        if (client.player == null || client.level == null || client.screen != null) return;
        for (WanderingCultivatorEntity npc : client.level.getEntitiesOfClass(
                WanderingCultivatorEntity.class, client.player.getBoundingBox().inflate(5.0D))) {
            var state = npc.tianjiState();
            // NPCs serving a different player, or serving no one, are skipped.
            if (!state.contains("Recipient") || !state.getUUID("Recipient").equals(client.player.getUUID())) {
                continue;
            }
            int index = TianjiInteractions.traySlot(client.player.getEyePosition(), client.player.getLookAngle(), npc);
            // Tag type 10 is the NBT compound type, so each page entry is a compound holding
            // "Stack" and "Count".
            var page = state.getList("Page", 10);
            // A negative index means no slot is aimed at; an index beyond the page or a
            // non-positive count also shows nothing.
            if (index >= 0 && index < page.size() && page.getCompound(index).getLong("Count") > 0L) {
                var stack = ItemStack.of(page.getCompound(index).getCompound("Stack"))
                        .getHoverName();
                MutableComponent text = Component.translatable(
                        "tianji.tray_hint", stack, page.getCompound(index).getLong("Count"));
                // The text is centred horizontally, 22 scaled pixels below screen centre, in a
                // pale gold colour.
                event.getGuiGraphics().drawCenteredString(client.font, text,
                        client.getWindow().getGuiScaledWidth() / 2, client.getWindow().getGuiScaledHeight() / 2 + 22, 0xFFF0C9);
                // Returning at the first match keeps the hint to one line even when several NPCs
                // are near.
                return;
            }
        }
    }

    @SubscribeEvent
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft client = Minecraft.getInstance();
        // Only the use key is handled; attack and pick presses pass through untouched.
        if (!event.isUseItem() || client.player == null || client.level == null || client.screen != null) return;
        for (WanderingCultivatorEntity npc : client.level.getEntitiesOfClass(WanderingCultivatorEntity.class,
                client.player.getBoundingBox().inflate(5.0D), entity -> SectWelcome.displaysTray(entity)
                        && entity.tianjiState().contains("Recipient")
                        && entity.tianjiState().getUUID("Recipient").equals(client.player.getUUID()))) {
            int index = TianjiInteractions.traySlot(client.player.getEyePosition(), client.player.getLookAngle(), npc);
            // A "PageId" is required because it travels with the index, which tells the server
            // which page the slot belongs to.
            if (index < 0 || !npc.tianjiState().contains("PageId")) continue;
            ModNetwork.CHANNEL.sendToServer(new TianjiActionPacket(2, npc.getId(),
                    npc.tianjiState().getUUID("PageId"), "", index));
            // Cancelling stops the normal item or entity use and suppresses the arm swing, and the
            // return sends at most one packet per press.
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
    }
}
