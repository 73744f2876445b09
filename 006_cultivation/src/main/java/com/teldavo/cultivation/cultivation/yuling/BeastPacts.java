/*
 * Keeps the server-wide record of which demon beasts are bound to which owners, together with the
 * rules for forming such pacts. The saved pet-to-owner map is mirrored by an owner-to-pets index,
 * which put and remove keep consistent. claim also writes an owner and intimacy tag into the pet's
 * persistent data, and owner() and allies() read that tag. The static helpers decide eligibility,
 * favor, success chance, capacity per realm and allowed realm gaps; BeastContract calls them
 * before and during a channel and finally calls claim.
 */
package com.teldavo.cultivation.cultivation.yuling;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ProgressionState;
import com.teldavo.cultivation.cultivation.beast.JiangshiOrders;
import com.teldavo.cultivation.cultivation.beast.MowuOrders;
import com.teldavo.cultivation.cultivation.beast.TaotieOrders;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.QinglongEntity;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NativeBeastCommerce;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.qinglong.QinglongActions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.saveddata.SavedData;

public final class BeastPacts extends SavedData {

    /**
     * Key of the compound in each pet's persistent data that holds OWNER and INTIMACY.
     */
    public static final String KEY = "YulingPact233";
    public static final String OWNER = "Owner";
    public static final String INTIMACY = "Intimacy";

    // Pacts are stored once for the whole server, in the overworld's data storage.
    public static BeastPacts get(ServerLevel level) {
        // The same storage name is used for loading and creating, so every level shares one
        // instance.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                BeastPacts::load, BeastPacts::new, "teldavo_yuling_pacts233");
    }

    /**
     * Rebuilds both maps through put and skips any node missing either UUID; list element type 10
     * is the NBT compound type.
     */
    private static BeastPacts load(CompoundTag tag) {
        BeastPacts data = new BeastPacts();
        for (Tag raw : tag.m_128437_("Pacts", 10)) {
            CompoundTag node = (CompoundTag) raw;
            if (node.m_128403_("Pet") && node.m_128403_(OWNER)) {
                data.put(node.m_128342_("Pet"), node.m_128342_(OWNER));
            }
        }
        return data;
    }

    /**
     * Only the pet-to-owner map is written; the reverse index is derived again on load.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        owners.forEach((pet, owner) -> {
            CompoundTag node = new CompoundTag();
            node.m_128362_("Pet", pet);
            node.m_128362_(OWNER, owner);
            list.add(node);
        });
        tag.m_128365_("Pacts", list);
        return tag;
    }

    /**
     * Keeps the reverse index in step: a pet moved to a new owner leaves the old owner's set. It
     * does not mark the data dirty; callers do that.
     */
    private void put(UUID pet, UUID owner) {
        UUID old = owners.put(pet, owner);
        if (old != null && pets.containsKey(old)) pets.get(old).remove(pet);
        pets.computeIfAbsent(owner, key -> new HashSet<>()).add(pet);
    }

    /**
     * Gives 0 for an owner with no pets.
     */
    public int count(UUID owner) {
        return pets.getOrDefault(owner, Set.of()).size();
    }

    public Set<UUID> pets(UUID owner) {
        // Callers get a copy, so they cannot change the stored set.
        return Set.copyOf(pets.getOrDefault(owner, Set.of()));
    }

    public UUID recordedOwner(UUID pet) {
        return owners.get(pet);
    }

    /**
     * Marks the data dirty only when a record existed, and drops an owner entirely once its last
     * pet is removed.
     */
    public void remove(UUID pet) {
        UUID owner = owners.remove(pet);
        if (owner != null) {
            Set<UUID> group = pets.get(owner);
            group.remove(pet);
            if (group.isEmpty()) pets.remove(owner);
            m_77762_();
        }
    }

    /**
     * Reads the pact tag written by claim; entities without an owner entry give null.
     */
    public static UUID owner(Entity entity) {
        CompoundTag tag = entity.getPersistentData().m_128469_(KEY);
        return tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    public static boolean learned(CultivationData data) {
        return data != null && data.getLearnedTechniques().contains(Technique.YULING_TRUE_EXPLANATION.id());
    }

    /**
     * Mortal 0, Golden Core 2, Nascent Soul rank and above 3, every other realm 1.
     */
    public static int capacity(Realm realm) {
        if (realm == Realm.MORTAL) return 0;
        return realm.majorRank() >= Realm.NASCENT_SOUL.majorRank() ? 3
                : realm == Realm.GOLDEN_CORE ? 2 : 1;
    }

    /**
     * Only demon-race mobs that have a bloodline and are not manufactured summons qualify.
     */
    public static boolean beast(LivingEntity entity) {
        return entity instanceof Mob && entity instanceof CultivatorLike cultivator
                && cultivator.race() == Race.DEMON && cultivator.bloodline() != null
                && !cultivator.isManufacturedSummon();
    }

    /**
     * Checks each ownership mechanism in turn and returns the first owner found: pact tag, Mowu
     * orders, Taotie orders, Jiangshi orders, the vanilla ownable owner, then the heart-demon
     * owner.
     */
    public static UUID existingOwner(LivingEntity entity) {
        UUID loyal = owner(entity);
        if (loyal != null) return loyal;
        if (entity instanceof MowuEntity mowu && MowuOrders.owner(mowu) != null) {
            return MowuOrders.owner(mowu);
        }
        if (entity instanceof TaotieEntity taotie && TaotieOrders.owner(taotie) != null) {
            return TaotieOrders.owner(taotie);
        }
        if (JiangshiOrders.owner(entity) != null) return JiangshiOrders.owner(entity);
        if (entity instanceof OwnableEntity own && own.m_21805_() != null) return own.m_21805_();
        if (entity instanceof WanderingCultivatorEntity npc
                && npc.heartDemonOwnerUuid() != null) {
            return npc.heartDemonOwnerUuid();
        }
        return null;
    }

    /**
     * Beasts tied to a trader use that trader's favorability. Wild ones keep a per-viewer value
     * keyed by the viewer's UUID string, which reads 0 when absent.
     */
    public static int favor(LivingEntity beast, LivingEntity viewer) {
        if (beast instanceof CultivatorLike cultivator) {
            WanderingCultivatorEntity trader = NativeBeastCommerce.trader(cultivator);
            return trader == null
                    ? beast.getPersistentData().m_128469_("YulingWildFavor233")
                            .m_128451_(viewer.m_20148_().toString())
                    : trader.getFavorabilityToward(viewer);
        }
        return 0;
    }

    /**
     * Returns the new favor. Wild favor is clamped to -100..100 and summed as a long so extreme
     * deltas cannot overflow: 90 plus 30 stores 100. The compound is put back so a newly created
     * one gets attached.
     */
    public static int addFavor(LivingEntity beast, LivingEntity viewer, int delta) {
        if (beast instanceof CultivatorLike cultivator) {
            WanderingCultivatorEntity trader = NativeBeastCommerce.trader(cultivator);
            if (trader != null) {
                int value = trader.addFavorabilityToward(viewer, delta);
                NativeBeastCommerce.persist(cultivator);
                return value;
            }
            CompoundTag values = beast.getPersistentData().m_128469_("YulingWildFavor233");
            int value = (int) Math.max(-100, Math.min(100,
                    (long) favor(beast, viewer) + delta));
            values.m_128405_(viewer.m_20148_().toString(), value);
            beast.getPersistentData().m_128365_("YulingWildFavor233", values);
            return value;
        }
        return 0;
    }

    /**
     * Favor 5 gives 0, 40 gives 40 and 100 gives 95.
     */
    public static int chance(int favor) {
        return favor < 10 ? 0 : Math.min(95, favor);
    }

    /**
     * Uses the dedicated layer source of the three entity types that have one; for others it
     * derives the layer from the sub-stage.
     */
    public static long qiLayer(CultivatorLike cultivator) {
        if (cultivator instanceof WanderingCultivatorEntity npc) return npc.qiLayer();
        if (cultivator instanceof MowuEntity mowu) return mowu.data().getQiLayer();
        if (cultivator instanceof JiangshiEntity jiangshi) return jiangshi.data().getQiLayer();
        return ProgressionState.legacyLayer(cultivator.getSubStage());
    }

    // A pet may be at most one step above its owner; crossing a major realm needs the owner at peak.
    public static boolean realmAllowed(CultivationData owner, CultivatorLike pet) {
        Realm ownerRealm = owner.getRealm();
        Realm petRealm = pet.getRealm();
        if (ownerRealm == petRealm) {
            // Within one realm the pet may lead by one step: an owner at layer 5 accepts a pet up
            // to layer 6 but not 7.
            if (ownerRealm == Realm.QI_REFINING) {
                return qiLayer(pet) <= owner.getQiLayer()
                        || qiLayer(pet) - owner.getQiLayer() == 1;
            }
            if (ownerRealm == Realm.LOOSE_IMMORTAL) {
                return pet.getLooseImmortalTribulations()
                        <= owner.getLooseImmortalTribulations() + 1;
            }
            // Other same-realm cases compare sub-stages by ordinal, again allowing one step ahead.
            return pet.getSubStage().ordinal() <= owner.getSubStage().ordinal() + 1;
        }
        // Across realms, mortal pets always pass and mortal owners never bind a higher pet.
        if (petRealm == Realm.MORTAL) return true;
        if (ownerRealm == Realm.MORTAL) return false;
        // A Loose Immortal pet needs an owner of Earth Immortal rank or higher.
        if (petRealm == Realm.LOOSE_IMMORTAL) {
            return ownerRealm.majorRank() >= Realm.EARTH_IMMORTAL.majorRank();
        }
        // A Loose Immortal owner can bind pets up to True Immortal rank, or an Earth Immortal once
        // it has 81 tribulations.
        if (ownerRealm == Realm.LOOSE_IMMORTAL) {
            return petRealm.majorRank() <= Realm.TRUE_IMMORTAL.majorRank()
                    || owner.getLooseImmortalTribulations() >= 81
                    && petRealm == Realm.EARTH_IMMORTAL;
        }
        // Otherwise any lower realm passes, and a higher realm passes only when it is exactly one
        // rank up.
        if (petRealm.majorRank() <= ownerRealm.majorRank()) return true;
        if (petRealm.majorRank() != ownerRealm.majorRank() + 1) return false;
        // Peak means layer 13 or more in Qi Refining, the PEAK sub-stage elsewhere, or any state
        // in a realm without sub-stages. The pet must then be Early or in a realm without
        // sub-stages.
        boolean ownerPeak = ownerRealm == Realm.QI_REFINING
                ? owner.getQiLayer() >= 13 : !ownerRealm.hasSubStages()
                || owner.getSubStage() == SubStage.PEAK;
        return ownerPeak && (!petRealm.hasSubStages()
                || pet.getSubStage() == SubStage.EARLY);
    }

    /**
     * Repeats the ownership, state and capacity checks itself, so a beast that changed during the
     * channel is refused; realm gap and favor are not checked here. beast() also guarantees the
     * Mob casts below.
     */
    public boolean claim(LivingEntity owner, LivingEntity pet, Realm realm) {
        if (!(pet.m_9236_() instanceof ServerLevel) || owner == pet || !owner.m_6084_()
                || owner.m_9236_() != pet.m_9236_() || !beast(pet) || !pet.m_6084_()
                || existingOwner(pet) != null || BeastCare.betrayed(pet)
                || BeastCare.sleeping(pet) || owners.containsKey(pet.m_20148_())
                || count(owner.m_20148_()) >= capacity(realm)) {
            return false;
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(OWNER, owner.m_20148_());
        // Intimacy starts at a random value from 1 to 5.
        tag.m_128405_(INTIMACY, 1 + pet.m_217043_().m_188503_(5));
        pet.getPersistentData().m_128365_(KEY, tag);
        // Tag, map and dirty flag are updated together, so owner() and recordedOwner() agree.
        put(pet.m_20148_(), owner.m_20148_());
        m_77762_();
        // Qinglong pets get an action started with an empty name, and player owners get a ride
        // hint.
        if (pet instanceof QinglongEntity) {
            QinglongActions.start(pet, "", 0);
            if (owner instanceof ServerPlayer player) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.qinglong.ride_hint"),
                        false);
            }
        }
        ((Mob) pet).m_21530_();
        ((Mob) pet).m_6710_(null);
        ((Mob) pet).m_21573_().m_26573_();
        if (pet instanceof MowuEntity) {
            pet.getPersistentData().m_128362_("MowuOwner171", owner.m_20148_());
        }
        if (pet instanceof TaotieEntity) {
            pet.getPersistentData().m_128362_("TaotieOwner158", owner.m_20148_());
        }
        if (pet instanceof JiangshiEntity) {
            pet.getPersistentData().m_128362_("JiangshiOwner173", owner.m_20148_());
        }
        return true;
    }

    /**
     * True when either entity is the other's pact owner or both share one pact owner; two unbound
     * entities are never allies.
     */
    public static boolean allies(Entity first, Entity second) {
        if (first == null || second == null) return false;
        UUID firstOwner = owner(first);
        UUID secondOwner = owner(second);
        return firstOwner != null && (firstOwner.equals(second.m_20148_())
                || firstOwner.equals(secondOwner))
                || secondOwner != null && secondOwner.equals(first.m_20148_());
    }

    /**
     * Pet UUID to owner UUID; this is the only map that is saved.
     */
    private final Map<UUID, UUID> owners = new HashMap<>();
    /**
     * Owner UUID to its pets, rebuilt by put; an owner stays listed only while it has at least one
     * pet.
     */
    private final Map<UUID, Set<UUID>> pets = new HashMap<>();
}
