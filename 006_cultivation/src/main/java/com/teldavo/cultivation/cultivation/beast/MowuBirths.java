/*
 * Keeps a saved, per-level queue of pending Mowu spawns. Each spawn is an NBT record with a fixed
 * child UUID, position, realm data, optional owner and a mist countdown. enqueue stores a record
 * and registers it with FumoPurgeService. The level tick then walks the queue round-robin, playing
 * ritual smoke until the mist runs out and then spawning the mob under the recorded UUID. A record
 * leaves the queue when its spawn succeeds, when an entity with that UUID already exists, or when
 * its realm name no longer parses; otherwise it is retried on later passes.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.fumo.FumoPurgeService;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pending Mowu births, saved per level and spawned once their area is loaded.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MowuBirths extends SavedData {
    /**
     * Each record holds Child, X, Y, Z, Realm, Sub, Loose, MistTicks, SplitFx172 and an optional
     * Owner.
     */
    private final List<CompoundTag> pending = new ArrayList<>();
    /**
     * Round-robin index into pending; it is not saved, so it starts at 0 after a load.
     */
    private int cursor;

    public static MowuBirths get(ServerLevel level) {
        // Loads the stored queue for this level, or creates an empty one under this saved-data
        // name.
        return level.m_8895_().m_164861_(MowuBirths::load, MowuBirths::new,
                "teldavo_mowu_births171");
    }

    public static MowuBirths load(CompoundTag tag) {
        MowuBirths births = new MowuBirths();
        // Type 10 reads only compound entries, and each one is copied so the queue shares nothing
        // with the loaded tag.
        for (Tag entry : tag.m_128437_("Pending", 10)) {
            births.pending.add(((CompoundTag) entry).m_6426_());
        }
        return births;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Writes copies, so later edits to pending do not change the tag being saved.
        for (CompoundTag child : pending) {
            list.add(child.m_6426_());
        }
        tag.m_128365_("Pending", list);
        return tag;
    }

    public static void enqueue(ServerLevel level, Vec3 at, MowuArts.DeathRealm state, UUID owner) {
        // Uses the convert ritual effect by default.
        enqueue(level, at, state, owner, MowuRitualFx.Kind.CONVERT);
    }

    public static void enqueue(ServerLevel level, Vec3 at, MowuArts.DeathRealm state, UUID owner,
                               MowuRitualFx.Kind kind) {
        // No source entity is passed.
        enqueue(level, at, state, owner, kind, null);
    }

    public static void enqueue(ServerLevel level, Vec3 at, MowuArts.DeathRealm state, UUID owner,
                               MowuRitualFx.Kind kind, LivingEntity source) {
        MowuBirths births = get(level);
        CompoundTag n = new CompoundTag();
        // The UUID is fixed here and later given to the spawned mob. This lets the tick spot an
        // existing child and lets the purge service match the birth.
        n.m_128362_("Child", UUID.randomUUID());
        n.m_128347_("X", at.f_82479_);
        n.m_128347_("Y", at.f_82480_);
        n.m_128347_("Z", at.f_82481_);
        n.m_128359_("Realm", state.realm().name());
        n.m_128405_("Sub", state.sub().ordinal());
        n.m_128405_("Loose", state.loose());
        // 40 ticks of mist; each pass of the tick takes 4 off.
        n.m_128405_("MistTicks", 40);
        n.m_128379_("SplitFx172", kind == MowuRitualFx.Kind.SPLIT);
        if (owner != null) {
            n.m_128362_("Owner", owner);
        }
        births.pending.add(n);
        // Marks the data dirty so the new record is saved.
        births.m_77762_();
        FumoPurgeService.expectBirth(level,
                n.m_128342_("Child"), BlockPos.m_274446_(at), source);
    }

    /**
     * Re-registers every pending birth with the purge service.
     */
    public void claimNearbyPurgeBirths(ServerLevel level) {
        for (CompoundTag child : pending) {
            // Records without a Child UUID are skipped, and no source entity is passed when they
            // are registered again.
            if (child.m_128403_("Child")) {
                FumoPurgeService.expectBirth(level,
                        child.m_128342_("Child"), BlockPos.m_274561_(
                                child.m_128459_("X"), child.m_128459_("Y"), child.m_128459_("Z")), null);
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs at the end of server level ticks, on every fourth game tick only.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_46467_() % 4 != 0) {
            return;
        }
        MowuBirths births = get(level);
        // Handles at most 32 records per pass, fewer for a shorter queue. Removals also use up
        // budget, and the loop stops once the queue is empty.
        for (int budget = Math.min(32, births.pending.size()); budget-- > 0 && !births.pending.isEmpty();) {
            // Wraps the cursor, which can point past the end after removals.
            births.cursor %= births.pending.size();
            CompoundTag child = births.pending.get(births.cursor);
            Vec3 at = new Vec3(child.m_128459_("X"), child.m_128459_("Y"), child.m_128459_("Z"));
            // Leaves a record for a later pass when its area and a halo of 2 are not loaded.
            if (!ChunkResidency.isHaloResident(level, BlockPos.m_274446_(at), 2)) {
                births.cursor++;
                continue;
            }
            // An entity with the child UUID already exists, so the record is dropped. After a
            // removal the cursor stays put, because the next record has shifted into its slot.
            if (level.m_8791_(child.m_128342_("Child")) != null) {
                births.pending.remove(births.cursor);
                births.m_77762_();
                continue;
            }
            int left = child.m_128451_("MistTicks");
            if (left > 0) {
                MowuArts.smoke(level, at, 3.0);
                MowuRitualFx.draw(level, child.m_128471_("SplitFx172")
                        ? MowuRitualFx.Kind.SPLIT : MowuRitualFx.Kind.CONVERT, at, at, 3.0, 40 - left);
                // Takes 4 off per pass to match the four-tick cadence, so 40 lasts ten passes, and
                // the progress given to draw runs 0, 4, and so on up to 36.
                child.m_128405_("MistTicks", Math.max(0, left - 4));
                births.m_77762_();
                births.cursor++;
                continue;
            }
            Realm realm;
            try {
                realm = Realm.valueOf(child.m_128461_("Realm"));
            } catch (IllegalArgumentException e) {
                FumoPurgeService.abandonBirth(level, child.m_128342_("Child"));
                births.pending.remove(births.cursor);
                births.m_77762_();
                continue;
            }
            // Sub is clamped to ordinals 0..3, and Owner is passed only when it was stored.
            MowuEntity mob = MowuArts.create(level, at, new MowuArts.DeathRealm(realm, SubStage.values()[Math.max(0, Math.min(3, child.m_128451_("Sub")))], child.m_128451_("Loose")), child.m_128403_("Owner") ? child.m_128342_("Owner") : null);
            if (mob != null) {
                // Gives the mob the reserved child UUID before it is added.
                mob.m_20084_(child.m_128342_("Child"));
                // Only a successful add removes the record; a null mob or a rejected add keeps it
                // for retry.
                if (level.m_7967_(mob)) {
                    MowuArts.smoke(level, at, Math.min(8.0F, mob.m_20206_()));
                    births.pending.remove(births.cursor);
                    births.m_77762_();
                    continue;
                }
            }
            births.cursor++;
        }
    }
}
