/*
 * Builds companion profile packets for a viewing player and sends each one to that player's client
 * only when it differs from the last copy sent or a refresh is forced. Event handlers drive the
 * flow. Opening a container and logging in force a send, every 20th end-of-tick sends only
 * changes, and logout drops the player's cache. Each update covers the player and, when the open
 * menu is a wandering-cultivator or maid menu, that menu's actor. snapshot resolves the actor's
 * partner through CompanionLedger, using the live entity when it is loaded and otherwise the facts
 * stored in the ledger profile.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.CompanionProfilePacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class CompanionSync {
    /**
     * Holds, per viewer, the last packet sent for each actor UUID. Weak keys let an entry go once
     * the ServerPlayer object is unreferenced, and logout also removes it.
     */
    private static final Map<ServerPlayer, Map<UUID, CompanionProfilePacket>> SENT = new WeakHashMap<>();

    private CompanionSync() {
    }

    /**
     * Checks online players first, then scans each server level in order and returns the first
     * LivingEntity with this id. A non-living entity with the id is skipped, and a null id or no
     * match gives null.
     */
    public static LivingEntity loaded(MinecraftServer server, UUID id) {
        if (id == null) return null;
        ServerPlayer player = server.m_6846_().m_11259_(id);
        if (player != null) return player;
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_8791_(id) instanceof LivingEntity actor) return actor;
        }
        return null;
    }

    public static CompanionProfilePacket snapshot(ServerPlayer viewer, LivingEntity actor) {
        CompanionLedger ledger = CompanionLedger.get(viewer.f_8924_);
        UUID partner = ledger.partner(actor.m_20148_());
        LivingEntity other = loaded(viewer.f_8924_, partner);
        // Defaults used when the actor has no partner: the companion.none key, an empty realm and
        // an empty kind.
        Component name = Component.m_237115_("companion.none");
        Component realm = Component.m_237119_();
        String kind = "";
        if (partner != null) {
            CompoundTag facts = ledger.profile(partner).m_128469_("Facts");
            if (other != null) {
                name = CompanionActors.name(other);
                kind = CompanionActors.kind(other);
                realm = CompanionActors.realm(other).displayName();
            } else {
                // The partner is not loaded, so values come from the stored Facts tag. A blank
                // name becomes companion.unknown, any kind other than player or maid becomes npc,
                // and the stored realm string is used as a translation key.
                name = Component.m_237113_(facts.m_128461_("Name"));
                if (name.getString().isBlank()) name = Component.m_237115_("companion.unknown");
                kind = facts.m_128461_("Kind");
                if (!kind.equals("player") && !kind.equals("maid")) kind = "npc";
                realm = Component.m_237115_(facts.m_128461_("Realm"));
                // JSON forms replace the plain values when present. A parse failure is swallowed,
                // so if NameJson parses but RealmJson throws, the name keeps its JSON value and
                // the realm keeps the key form.
                try {
                    if (facts.m_128441_("NameJson")) name = Component.Serializer.m_130701_(facts.m_128461_("NameJson"));
                    if (facts.m_128441_("RealmJson")) realm = Component.Serializer.m_130701_(facts.m_128461_("RealmJson"));
                } catch (RuntimeException ignored) {}
            }
        }
        // The partner-alive flag is true only when the partner is loaded and m_6084_ holds. The
        // lifespan is -1 for any actor that is not a wandering cultivator.
        return new CompanionProfilePacket(actor.m_20148_(), ledger.intimacy(actor, viewer.m_20148_()), name, kind, realm,
                other != null && other.m_6084_(), CompanionCombat.learned(actor), CompanionPractice.rounds(actor),
                CompanionFacts.gender(actor), actor instanceof WanderingCultivatorEntity npc
                        ? SectSavedData.displayedNpcLifespan(npc) : -1,
                withCherished(Mentorship.get(viewer.f_8924_).summary(actor), actor));
    }

    /**
     * Adds to the Mentorship summary tag itself, or to a new tag when the summary is null.
     * Cherished372 is written only when CherishedGifts applies. Items with no registry key are
     * skipped, and each entry stores the item id and the gain computed for a one-item stack.
     */
    private static CompoundTag withCherished(CompoundTag tag, LivingEntity actor) {
        if (tag == null) tag = new CompoundTag();
        if (!CherishedGifts.applies(actor)) return tag;
        ListTag list = new ListTag();
        for (Item item : CherishedGifts.current(actor)) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Id", key.toString());
            entry.m_128405_("Gain", CompanionIntimacy.cherishedAmount(actor,
                            new ItemStack(item)));
            list.add(entry);
        }
        tag.m_128365_("Cherished372", list);
        return tag;
    }

    /** Send actor data when it changed or when forced; at most three actors are cached per viewer. */
    public static void send(ServerPlayer viewer, LivingEntity actor, boolean force) {
        // Null or unsupported actors send nothing and leave the cache untouched.
        if (actor == null || !CompanionActors.supported(actor)) return;
        CompanionProfilePacket packet = snapshot(viewer, actor);
        Map<UUID, CompanionProfilePacket> previous = SENT.computeIfAbsent(viewer, p -> new HashMap<>());
        if (force || !packet.equals(previous.get(actor.m_20148_()))) {
            // With three other actors already cached, a new actor clears the whole map. For
            // example, with A, B and C cached, a change for D leaves only D, so A's next snapshot
            // counts as changed and is resent.
            if (previous.size() >= 3 && !previous.containsKey(actor.m_20148_())) previous.clear();
            previous.put(actor.m_20148_(), packet);
            ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
        }
    }

    /**
     * The player's own profile is sent first, then the profile of the actor behind the open menu,
     * if any.
     */
    private static void update(ServerPlayer player, boolean force) {
        send(player, player, force);
        if (player.f_36096_ instanceof WanderingCultivatorMenu cultivatorMenu
                && cultivatorMenu.getCultivator() != null) {
            send(player, cultivatorMenu.getCultivator().asEntity(), force);
        } else if (player.f_36096_ instanceof MaidCultivationMenu maidMenu) {
            send(player, maidMenu.maid(), force);
        }
    }

    @SubscribeEvent public static void open(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player) update(player, true);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) update(player, true);
    }
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of every 20th tick of a server player runs, and it is unforced, so
        // only changed profiles go out.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        update(player, false);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SENT.remove(event.getEntity());
    }
}
