/*
 * Stores every manifestation event in world save data and keeps indexes over them. Each Event
 * writes itself to a tag and rebuilds from one, with fallbacks for absent or out-of-range values.
 * The top level saves events in insertion order, together with named schedule times and the slot
 * counter. active and slots are not saved; read rebuilds them from each event's phase and secret
 * flag. Callers fetch the one shared instance through get and change its public maps directly.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.realmgate.RealmGateIndex;
import com.teldavo.cultivation.util.AsyncSavedData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** 仙秘与变化事件的存档数据。 */
public final class ManifestationData extends AsyncSavedData {
    /**
     * Ticks in one game day, and the base unit for warning length and grade durations.
     */
    public static final long DAY = 24000;

    /**
     * Phases are saved by ordinal, so reordering or inserting constants changes what stored events
     * load as.
     */
    public enum Phase {WARNING, RISING, OPEN, HIDDEN, CLAIMED, CLOSED}

    /**
     * Mutable record of one event. Its fields are public and are read or written by the bar,
     * entity and event code.
     */
    public static final class Event {
        public UUID id = UUID.randomUUID();
        public boolean secret;
        public boolean visited;
        public boolean seen;
        public ResourceKey<Level> world = Level.f_46428_;
        public BlockPos site = BlockPos.f_121853_;
        public long seed;
        public long deadline;
        public long closes;
        public long revealAt;
        /**
         * -1 until a slot is assigned. read adds every secret event's slot to the index, so an
         * unassigned secret event sits under -1.
         */
        public int slot = -1;
        public int nameA, nameB, nameC;
        public int warning;
        public SecretGrade grade = SecretGrade.HUMAN;
        public Phase phase = Phase.WARNING;
        public UUID anchor;
        public ItemStack reward = ItemStack.f_41583_;
        public CompoundTag visitors = new CompoundTag();
        public RealmGateIndex.Address entrance;
        public RealmGateIndex.Address exit;

        /**
         * True only for a secret event in the open phase whose closing tick is still ahead. At now
         * == closes it is already false.
         */
        public boolean open(long now) {
            return secret && phase == Phase.OPEN && now < closes;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            // Visitors are written as a copy, so later changes to the live tag don't alter the
            // saved one.
            tag.m_128365_("Visitors366", visitors.m_6426_());
            tag.m_128362_("Id", id); tag.m_128379_("Secret", secret); tag.m_128379_("Visited", visited); tag.m_128379_("Seen365", seen);
            tag.m_128359_("World", world.m_135782_().toString()); tag.m_128356_("Site", site.m_121878_());
            tag.m_128356_("Seed", seed); tag.m_128356_("Deadline", deadline); tag.m_128356_("Closes", closes); tag.m_128356_("Reveal", revealAt);
            tag.m_128405_("Slot", slot); tag.m_128405_("Grade", grade.ordinal()); tag.m_128405_("Phase", phase.ordinal());
            tag.m_128405_("Warning", warning); tag.m_128385_("Name", new int[]{nameA, nameB, nameC});
            if (anchor != null) {
                tag.m_128362_("Anchor", anchor);
            }
            tag.m_128365_("Reward", reward.m_41739_(new CompoundTag()));
            if (entrance != null) {
                tag.m_128365_("Entrance", entrance.save());
            }
            if (exit != null) {
                tag.m_128365_("Exit", exit.save());
            }
            return tag;
        }

        public static Event read(CompoundTag tag) {
            Event e = new Event();
            e.visitors = tag.m_128469_("Visitors366").m_6426_(); e.id = tag.m_128342_("Id"); e.secret = tag.m_128471_("Secret"); e.visited = tag.m_128471_("Visited");
            // A save without Seen365 falls back to the visited flag, so events already visited
            // load as seen.
            e.seen = tag.m_128441_("Seen365") ? tag.m_128471_("Seen365") : e.visited;
            e.world = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(tag.m_128461_("World")));
            e.site = BlockPos.m_122022_(tag.m_128454_("Site")); e.seed = tag.m_128454_("Seed"); e.deadline = tag.m_128454_("Deadline");
            e.closes = tag.m_128454_("Closes"); e.revealAt = tag.m_128454_("Reveal"); e.slot = tag.m_128451_("Slot");
            // An out-of-range phase ordinal wraps with floorMod instead of throwing: 7 with six
            // phases loads as RISING.
            e.grade = SecretGrade.read(tag.m_128451_("Grade")); e.phase = Phase.values()[Math.floorMod(tag.m_128451_("Phase"), Phase.values().length)];
            e.warning = tag.m_128451_("Warning"); int[] r = tag.m_128465_("Name");
            // A missing or wrong-length Name leaves all three parts at 0.
            if (r.length == 3) {
                e.nameA = r[0]; e.nameB = r[1]; e.nameC = r[2];
            }
            // Anchor is optional. ManifestationEntity removes itself when its own UUID doesn't
            // match this value, including when it is null.
            e.anchor = tag.m_128403_("Anchor") ? tag.m_128342_("Anchor") : null;
            e.reward = ItemStack.m_41712_(tag.m_128469_("Reward"));
            // Entrance and exit are read even when absent from the tag; what an empty tag yields
            // is up to Address.read.
            e.entrance = RealmGateIndex.Address.read(tag.m_128469_("Entrance"));
            e.exit = RealmGateIndex.Address.read(tag.m_128469_("Exit"));
            return e;
        }
    }

    /**
     * Insertion-ordered, so saving and iteration keep the order in which events were added.
     */
    public final Map<UUID, Event> events = new LinkedHashMap<>();
    /**
     * Maps slot number to event id for secret events; at looks events up through it.
     */
    public final Map<Integer, UUID> slots = new HashMap<>();
    /**
     * Named tick values, each saved as a long under its own key.
     */
    public final Map<String, Long> schedules = new HashMap<>();
    /**
     * Ids of events in WARNING, RISING or OPEN, kept in insertion order. Not saved, but rebuilt on
     * load.
     */
    public final Set<UUID> active = new LinkedHashSet<>();
    /**
     * Saved counter used to hand out slots.
     */
    public int nextSlot;

    /**
     * One instance per server, kept in the overworld's data storage under a fixed name and created
     * empty when no save exists.
     */
    public static ManifestationData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ManifestationData::read,
                ManifestationData::new, "teldavo_manifestations250");
    }

    public static ManifestationData read(CompoundTag tag) {
        ManifestationData data = new ManifestationData();
        data.nextSlot = tag.m_128451_("NextSlot");
        for (Tag raw : tag.m_128437_("Events", 10)) {
            Event event = Event.read((CompoundTag) raw);
            data.events.put(event.id, event);
            // The active set is rebuilt from phases because m_7176_ does not write it.
            if (event.phase == Phase.WARNING || event.phase == Phase.RISING || event.phase == Phase.OPEN) {
                data.active.add(event.id);
            }
            // If two secret events share a slot, only the later one stays indexed.
            if (event.secret) {
                data.slots.put(event.slot, event.id);
            }
        }
        CompoundTag schedule = tag.m_128469_("Schedules");
        for (String k : schedule.m_128431_()) {
            data.schedules.put(k, schedule.m_128454_(k));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("NextSlot", nextSlot);
        ListTag list = new ListTag();
        for (Event event : events.values()) {
            list.add(event.save());
        }
        tag.m_128365_("Events", list);
        CompoundTag sched = new CompoundTag();
        schedules.forEach(sched::m_128356_);
        tag.m_128365_("Schedules", sched);
        return tag;
    }

    /**
     * Serializes on the calling thread, so the snapshot holds a tag built at this moment. The
     * cleanup step does nothing.
     */
    @Override
    protected AsyncSavedData.Snapshot captureSaveSnapshot() {
        var tag = m_7176_(new CompoundTag());
        return new AsyncSavedData.Snapshot(() -> tag, () -> {});
    }

    /**
     * An unknown slot gives a null id, and a map lookup of null returns null, so the result is
     * null rather than an exception.
     */
    public Event at(int slot) {
        return events.get(slots.get(slot));
    }
}
