/*
 * Keeps sealed beasts as saved entity data in one shared instance per server, keyed by a random
 * token that is also written onto the talisman stack. The capture and storeNewCompanion methods
 * check the actor, stack and beast, then store serialises the mob, records it in three maps, tags
 * the stack and discards the mob. The release method rebuilds the mob from the stored tag, finds a
 * spot near the actor and adds it back. Each seal stamps its token on the entity data as an epoch,
 * and the join handler uses that epoch to let only the current copy of a beast enter a level.
 */
package com.teldavo.cultivation.cultivation.yuling;

import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.item.talisman.BeastTalismanItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Seals owned beasts into talisman paper; the saved entity data waits here until released. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastTalismanStorage extends SavedData {
    /**
     * Keys for the stack tag (token and display summary) and for the epoch kept in the entity's
     * persistent data.
     */
    public static final String TOKEN = "BeastSeal237"; public static final String SUMMARY = "BeastSummary237"; public static final String EPOCH = "BeastSealEpoch237";
    /**
     * Token to stored entry holding Token, Owner, the serialised Entity and the StoredAt game
     * time.
     */
    private final Map<UUID, CompoundTag> held = new HashMap<>();
    /**
     * Pet UUID to the latest token it was sealed with. Entries stay after release, so the join
     * handler can still reject copies that carry an older epoch.
     */
    private final Map<UUID, UUID> epochs = new HashMap<>();
    /**
     * Pet UUID to token, only for pets that are sealed right now.
     */
    private final Map<UUID, UUID> storedPets = new HashMap<>();
    /**
     * UUID of the pet being added by release, set only for the length of that add call.
     */
    private UUID releasing;

    /**
     * Loads or creates the instance under a fixed data name, so every level on the server shares
     * the same maps.
     */
    public static BeastTalismanStorage get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(BeastTalismanStorage::load, BeastTalismanStorage::new, "teldavo_beast_seals237");
    }

    /**
     * Rebuilds the maps from the Held and Epochs lists written by the save method below.
     */
    public static BeastTalismanStorage load(CompoundTag tag) {
        BeastTalismanStorage storage = new BeastTalismanStorage();
        for (Tag raw : tag.m_128437_("Held", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag)raw;
            // Skips entries that lack a token, an owner or an entity UUID.
            if (!entry.m_128403_("Token") || !entry.m_128403_("Owner") || !entry.m_128469_("Entity").m_128403_("UUID")) continue;
            UUID token = entry.m_128342_("Token");
            UUID pet = entry.m_128469_("Entity").m_128342_("UUID");
            // If two entries name the same pet, the first one read wins and the later one is
            // dropped.
            if (storage.storedPets.containsKey(pet)) continue;
            storage.held.put(token, entry.m_6426_());
            storage.storedPets.put(pet, token);
        }
        for (Tag raw : tag.m_128437_("Epochs", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag)raw;
            if (e.m_128403_("Pet") && e.m_128403_("Token")) storage.epochs.put(e.m_128342_("Pet"), e.m_128342_("Token"));
        }
        // Runs after the Epochs list is read, so each held pet's epoch is forced to match the
        // token of its held entry.
        storage.storedPets.forEach(storage.epochs::put);
        return storage;
    }

    /**
     * Writes copies of the held entries plus every epoch pair. Pets released long ago keep their
     * epoch row.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag(); held.values().forEach(entry -> list.add(entry.m_6426_())); tag.m_128365_("Held", list);
        ListTag ids = new ListTag(); epochs.forEach((pet, token) -> {
            CompoundTag item = new CompoundTag(); item.m_128362_("Pet", pet); item.m_128362_("Token", token); ids.add(item);
        }); tag.m_128365_("Epochs", ids);
        return tag;
    }

    /**
     * Returns a copy, or an empty tag for an unknown token, so callers cannot change stored data.
     */
    public CompoundTag peek(UUID token) { CompoundTag entry = held.get(token); return entry == null ? new CompoundTag() : entry.m_6426_(); }
    public boolean contains(UUID token) { return held.containsKey(token); }
    public boolean ownedBy(UUID token, UUID owner) { CompoundTag entry = held.get(token); return entry != null && owner.equals(entry.m_128342_("Owner")); }

    /** Seals a freshly created companion that is not yet in the world and is recorded to this owner. */
    public boolean storeNewCompanion(WanderingCultivatorEntity owner, Mob pet, ItemStack carrier) {
        // Tick count zero and not yet added mean the mob has never been in a level. A pet that
        // already has an epoch entry is refused, so a UUID is never sealed twice this way.
        if (!source(owner, carrier) || BeastTalismanItem.filled(carrier) || pet.isAddedToWorld() || pet.f_19797_ != 0 || pet.m_213877_() || !pet.m_6084_() || pet.m_9236_() != owner.m_9236_() || !BeastPacts.beast(pet) || epochs.containsKey(pet.m_20148_()) || !owner.m_20148_().equals(BeastPacts.owner(pet)) || !owner.m_20148_().equals(BeastPacts.get((ServerLevel)owner.m_9236_()).recordedOwner(pet.m_20148_()))) return false;
        return store(owner, pet, carrier);
    }

    /**
     * Stack count must be exactly 1 so the token tag lands on a single talisman, and spectators
     * are rejected.
     */
    private static boolean source(LivingEntity actor, ItemStack stack) { return actor != null && actor.m_6084_() && actor.m_9236_() instanceof ServerLevel && !actor.m_5833_() && stack.m_41613_() == 1 && stack.m_41720_() instanceof BeastTalismanItem; }

    /** Server-side reach check: the aim must hit the target within 6 blocks with no nearer block in the way. */
    public static boolean reachable(LivingEntity actor, Entity target) {
        // The ray runs from the eye along the look vector for 6 blocks.
        Vec3 eye = actor.m_146892_(), end = eye.m_82549_(actor.m_20154_().m_82490_(6.0D));
        // If the eye is already inside the target's box, the eye counts as the hit. Otherwise the
        // ray must cross the box grown by 0.15.
        Vec3 hit = target.m_20191_().m_82390_(eye) ? eye : target.m_20191_().m_82400_(0.15D).m_82371_(eye, end).orElse(null);
        // The span from eye to hit must also pass the BeastRiding.resident check.
        if (hit == null || !BeastRiding.resident((ServerLevel)actor.m_9236_(), new AABB(eye, hit).m_82400_(0.01D))) return false;
        BlockHitResult block = actor.m_9236_().m_45547_(new ClipContext(eye, hit, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
        // A block hit only blocks reach if it is strictly nearer than the entity hit. The squared
        // distances get a 1.0E-5 tolerance so a block touching the hit point does not count.
        return block.m_6662_() == HitResult.Type.MISS || eye.m_82557_(block.m_82450_()) + 1.0E-5D >= eye.m_82557_(hit);
    }

    /** Aimed capture of an owned, unmounted, unleashed beast into an empty talisman. */
    public boolean capture(LivingEntity actor, Mob pet, ItemStack carrier) {
        // Riding, ridden, leashed or merged beasts are refused.
        if (!source(actor, carrier) || BeastTalismanItem.filled(carrier) || pet.m_9236_() != actor.m_9236_() || !pet.m_6084_() || pet.m_213877_() || pet.m_20159_() || pet.m_20160_() || pet.m_21523_() || !BeastPacts.beast(pet) || YulingArts.merged(pet)) return false;
        if (!actor.m_20148_().equals(BeastPacts.owner(pet)) || !actor.m_20148_().equals(BeastPacts.get((ServerLevel)actor.m_9236_()).recordedOwner(pet.m_20148_())) || storedPets.containsKey(pet.m_20148_()) || !reachable(actor, pet)) return false;
        // Refuses while any player has this beast open in a WanderingCultivatorMenu.
        for (ServerPlayer human : ((ServerLevel)actor.m_9236_()).m_7654_().m_6846_().m_11314_()) if (human.f_36096_ instanceof WanderingCultivatorMenu menu && menu.getCultivator() == pet) return false;
        return store(actor, pet, carrier);
    }

    /**
     * Order matters: the summary is taken and commerce state is persisted while the mob is still
     * live, and the maps are filled before the mob is discarded. From then on, join cancels any
     * copy of this UUID because storedPets contains it.
     */
    private boolean store(LivingEntity actor, Mob pet, ItemStack carrier) {
        CompoundTag summary = BeastTalismanItem.snapshot(actor, pet);
        if (pet instanceof BeastCombatant beast) NativeBeastCommerce.persist(beast);
        CompoundTag body = new CompoundTag();
        // Serialisation can refuse the entity. Nothing has changed at this point, so failure
        // simply returns false.
        if (!pet.m_20223_(body)) return false;
        UUID token = UUID.randomUUID();
        // The token goes into ForgeData, where persistent data is saved, so a restored mob carries
        // it as its epoch.
        body.m_128469_("ForgeData").m_128362_(EPOCH, token);
        CompoundTag entry = new CompoundTag(); entry.m_128362_("Token", token); entry.m_128362_("Owner", actor.m_20148_()); entry.m_128365_("Entity", body); entry.m_128356_("StoredAt", actor.m_9236_().m_46467_());
        // Marks the data dirty so the new entry is written on the next save.
        held.put(token, entry); storedPets.put(pet.m_20148_(), token); epochs.put(pet.m_20148_(), token); m_77762_();
        carrier.m_41784_().m_128362_(TOKEN, token); carrier.m_41784_().m_128365_(SUMMARY, summary);
        // Target and navigation are cleared before the mob is discarded.
        pet.m_6710_(null); pet.m_21573_().m_26573_(); pet.m_146870_(); NativeBeastCommerce.detach((CultivatorLike)pet); effect((ServerLevel)actor.m_9236_(), pet.m_20182_());
        return true;
    }

    public Mob release(LivingEntity actor, ItemStack carrier) {
        if (!source(actor, carrier) || !BeastTalismanItem.filled(carrier)) return null;
        // The token comes from the stack, so the stack alone picks the entry. Ownership is then
        // checked against both the entry and the pact record.
        UUID token = carrier.m_41783_().m_128342_(TOKEN); CompoundTag entry = held.get(token); ServerLevel level = (ServerLevel)actor.m_9236_();
        if (entry == null || !actor.m_20148_().equals(entry.m_128342_("Owner"))) return null;
        UUID petId = entry.m_128469_("Entity").m_128342_("UUID");
        if (!actor.m_20148_().equals(BeastPacts.get(level).recordedOwner(petId))) return null;
        // Refuses if an entity with this UUID exists in any level, so a second copy never spawns.
        for (ServerLevel world : level.m_7654_().m_129785_()) if (world.m_8791_(petId) != null) return null;
        Entity entity = EntityType.m_20645_(entry.m_128469_("Entity").m_6426_(), level, created -> created);
        if (!(entity instanceof Mob pet) || !(BeastPacts.beast(pet) && actor.m_20148_().equals(BeastPacts.owner(pet)))) return null;
        // Stamps the current token so join accepts this copy, because epochs already maps this pet
        // to the same token.
        pet.getPersistentData().m_128362_(EPOCH, token);
        pet.m_20256_(Vec3.f_82478_); pet.f_19789_ = 0.0F;
        // Shift pact timers by the time spent sealed so they do not run out while stored.
        long elapsed = level.m_46467_() - entry.m_128454_("StoredAt");
        CompoundTag pact = pet.getPersistentData().m_128469_("YulingPact233");
        // For example, sealed at game time 1000 and released at 25000 gives elapsed 24000, so a
        // CareUntil of 1600 becomes 25600.
        for (String key : List.of("CareUntil235", "ShieldUntil235", "IntimacyFed235")) if (pact.m_128441_(key)) pact.m_128356_(key, pact.m_128454_(key) + elapsed);
        if (!place(actor, pet)) return null;
        // Lets this one mob past join while storedPets still lists it. The finally block clears
        // the flag even when the add fails or throws.
        releasing = petId;
        try { if (!level.m_7967_(pet)) return null; } finally { releasing = null; }
        // The entry and stack tags are removed only after a successful add, so a failed release
        // leaves the beast sealed and the talisman filled.
        held.remove(token); storedPets.remove(petId); m_77762_(); carrier.m_41783_().m_128473_(TOKEN); carrier.m_41783_().m_128473_(SUMMARY); effect(level, pet.m_20182_()); return pet;
    }

    private static boolean place(LivingEntity actor, Mob pet) {
        ServerLevel level = (ServerLevel)actor.m_9236_();
        // Ring radius is half of each width plus one block, at least 2.5. For example, widths 1.4
        // and 0.6 give 0.7 + 0.3 + 1 = 2.0, so 2.5 is used.
        double radius = Math.max(2.5D, pet.m_20205_() / 2.0F + actor.m_20205_() / 2.0F + 1.0F);
        Vec3 forward = new Vec3(actor.m_20154_().f_82479_, 0.0D, actor.m_20154_().f_82481_).m_82541_();
        // Looking straight up or down leaves no horizontal direction, so the code falls back to
        // +Z.
        if (forward.m_82556_() < 0.01D) forward = new Vec3(0.0D, 0.0D, 1.0D);
        // Two rings, the second 3 blocks wider, each tried at 8 headings 45 degrees apart starting
        // from the facing direction.
        for (int r = 0; r < 2; ++r) for (int i = 0; i < 8; ++i) {
            Vec3 offset = forward.m_82524_((float)(i * Math.PI / 4.0D)).m_82490_(radius + r * 3); double x = actor.m_20185_() + offset.f_82479_, z = actor.m_20189_() + offset.f_82481_;
            // At each heading it tries heights from 2 above to 6 below the actor's block floor,
            // top down: 9 heights, 144 spots in all.
            for (int yStep = 2; yStep >= -6; --yStep) {
                pet.m_7678_(x, Math.floor(actor.m_20186_()) + yStep, z, actor.m_146908_(), 0.0F);
                AABB box = pet.m_20191_();
                // Checks the box grown one block up and down, and the world border.
                if (!BeastRiding.resident(level, box.m_82377_(0.0D, 1.0D, 0.0D)) || !level.m_6857_().m_61935_(box)) continue;
                BlockPos below = BlockPos.m_274561_(x, pet.m_20186_() - 0.05D, z); VoxelShape shape = level.m_8055_(below).m_60812_(level, below);
                // Needs a solid collision shape under the feet, then sets the pet on top of that
                // shape.
                if (shape.m_83281_()) continue; pet.m_6034_(x, below.m_123342_() + shape.m_83297_(Direction.Axis.Y), z); box = pet.m_20191_();
                // Rejects spots blocked by blocks or entities, and spots containing liquid.
                if (!BeastRiding.resident(level, box) || !level.m_45786_(pet) || level.m_46855_(box)) continue;
                Vec3 eye = actor.m_146892_(), waist = pet.m_20182_().m_82520_(0.0D, Math.min(1.0D, pet.m_20206_() * 0.5D), 0.0D);
                // The actor's eye must see the pet's waist (half its height, at most 1 block up)
                // with no block or protection dome barrier between them.
                if (BeastRiding.resident(level, new AABB(eye, waist).m_82400_(0.01D)) && level.m_45547_(new ClipContext(eye, waist, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor)).m_6662_() == HitResult.Type.MISS && SectProtectionDomeHandler.findLivingMovementBarrier(level, pet, actor.m_20182_(), pet.m_20182_(), pet.m_20205_() * 0.5D) == null) { pet.m_6710_(null); pet.m_21573_().m_26573_(); return true; }
            }
        }
        // No spot among all the candidates passed, so release aborts before spawning.
        return false;
    }

    /**
     * 20 particles around the spot plus a sound, used on both seal and release.
     */
    private static void effect(ServerLevel level, Vec3 at) { level.m_8767_(ParticleTypes.f_123809_, at.f_82479_, at.f_82480_ + 0.7D, at.f_82481_, 20, 0.45D, 0.6D, 0.45D, 0.03D); level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11887_, SoundSource.NEUTRAL, 0.6F, 1.3F); }

    /**
     * Highest priority so the cancel happens before other handlers react to the join.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob pet)) return;
        // Mobs that were never sealed have no epoch and pass untouched.
        BeastTalismanStorage storage = get(level); UUID expected = storage.epochs.get(pet.m_20148_());
        if (expected == null) return;
        // Block stale copies of a sealed beast; only the copy carrying the current seal epoch may join.
        if (!pet.m_20148_().equals(storage.releasing) && (storage.storedPets.containsKey(pet.m_20148_()) || !pet.getPersistentData().m_128403_(EPOCH) || !expected.equals(pet.getPersistentData().m_128342_(EPOCH)))) event.setCanceled(true);
    }
}
