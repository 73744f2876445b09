/*
 * Caches the companion profile packets the server sends, keyed by subject id, and turns them into
 * labels and tooltip lines for client screens. accept keeps at most 64 profiles, evicting those
 * received longest ago. get never returns null: it falls back to a placeholder profile, so callers
 * need no null checks. The cache is emptied on logout.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.companion.CompanionPractice;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CompanionProfilePacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class CompanionProfiles {
    /**
     * Insertion order doubles as receive order for eviction.
     */
    private static final Map<UUID, CompanionProfilePacket> CACHE = new LinkedHashMap<>();

    private CompanionProfiles() {}

    public static void accept(CompanionProfilePacket packet) {
        // Removing first moves a re-sent profile to the end; a plain put on an existing key would
        // keep its old position, and the fresh profile could be evicted as the oldest.
        CACHE.remove(packet.subject());
        CACHE.put(packet.subject(), packet);
        // evict the oldest entries beyond the cache limit
        while (CACHE.size() > 64) CACHE.remove(CACHE.keySet().iterator().next());
    }

    public static CompanionProfilePacket get(UUID subject) {
        // The placeholder is not stored, so each miss builds a new one and leaves the cache
        // unchanged.
        return CACHE.getOrDefault(subject, new CompanionProfilePacket(subject, 0,
            Component.translatable("companion.none"), "", Component.empty(), false, false, 0, 1, -1));
    }

    public static List<String> knowledge(UUID subject, List<String> original) {
        String id = Spell.COMPANION_BOND.id();
        // Returns the caller's own list when nothing is added; otherwise it returns a copy with
        // the bond spell id appended, leaving the original untouched.
        if (!get(subject).bondLearned() || original.contains(id)) return original;
        var list = new ArrayList<>(original);
        list.add(id);
        return list;
    }

    public static Component practice(UUID subject) {
        var p = get(subject);
        return CompanionPractice.label(p.practiceRounds(), p.gender());
    }

    public static List<Component> practiceTooltip(UUID subject) {
        var p = get(subject);
        // Three lines: the rank label, a hint filled with the multiplier and per-round chance (the
        // pristine variant at 0 rounds), and a how-to line.
        return List.of(practice(subject), Component.translatable(p.practiceRounds() == 0
                ? "companion.practice.pristine_hint" : "companion.practice.rank_hint",
                CompanionPractice.multiplier(p.practiceRounds()), CompanionPractice.chancePerRound(p.practiceRounds())),
            Component.translatable("companion.practice.how"));
    }

    public static Component label(UUID subject) {
        return Component.translatable("companion.partner", get(subject).partnerName());
    }

    public static List<Component> tooltip(UUID subject, boolean includeIntimacy) {
        CompanionProfilePacket value = get(subject);
        List<Component> lines = new ArrayList<>();
        lines.add(label(subject));
        // The type, realm and last-known lines appear only when kind is non-empty; the last-known
        // line is added in gray when known is false.
        if (!value.kind().isEmpty()) {
            lines.add(Component.translatable("companion.type." + value.kind()));
            lines.add(value.realm());
            if (!value.known()) lines.add(Component.translatable("companion.last_known").withStyle(ChatFormatting.GRAY));
        }
        if (includeIntimacy) {
            lines.add(Component.translatable("companion.intimacy", value.intimacy()));
            lines.add(Component.translatable("companion.intimacy_hint").withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("companion.cherished.profile_hint")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            var cherished = value.mentorship() == null
                ? new ListTag() : value.mentorship().getList("Cherished372", Tag.TAG_COMPOUND);
            if (cherished.isEmpty()) lines.add(Component.translatable("companion.cherished.none")
                .withStyle(ChatFormatting.GRAY));
            for (int i = 0; i < cherished.size(); i++) {
                CompoundTag entry = cherished.getCompound(i);
                // An entry adds no line if its id doesn't parse or resolves to no item or to air;
                // each valid entry shows the item's name and its Gain.
                ResourceLocation key = ResourceLocation.tryParse(entry.getString("Id"));
                Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
                if (item != null && item != Items.AIR) lines.add(Component.translatable(
                    "companion.cherished.profile_item", item.getDescription(),
                    entry.getInt("Gain")).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        return lines;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Keeps profiles from one server session out of the next.
        CACHE.clear();
    }
}
