/*
 * Runs the officers of a purge event, where slot 0 is the elder and every other slot is a hunter.
 * It ranks, equips and spawns each officer, then keeps that officer's orders in one compound under
 * its persistent data. Many helpers here read and write that compound: entry and encounter points,
 * the current enemy, and tick deadlines such as DefendUntil, NextStrike, NextRift, NextGuard and
 * ChatUntil. updateOrders checks and picks targets on a five-tick cadence, and DutyGoal moves the
 * officer toward them, using rifts over long gaps. Gate servicing and a low-priority damage
 * listener let the elder strike frames or leap in to shield a wounded hunter.
 */
package com.teldavo.cultivation.fumo;

import com.teldavo.cultivation.block.formation.FormationMovementGuard;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.companion.CompanionDialogue;
import com.teldavo.cultivation.cultivation.companion.CompanionLedger;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeNavigation;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.NpcRiftTravel;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.network.LightningArcVisualPacket;
import com.teldavo.cultivation.realmgate.MojieIncursion;
import com.teldavo.cultivation.realmgate.RealmGateContent;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

import org.jetbrains.annotations.Nullable;

/**
 * The authoritative combat target is {@code npc.m_5448_()}.
 * {@code Enemy} merely records why and when Purge assigned that target.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FumoSquad {
    /**
     * Key of the orders compound in persistent data; release removes it, which drops all stored
     * orders at once.
     */
    private static final String ORDERS = "FumoOrders295";
    private FumoSquad() {}

    public static Realm rank(Realm strongest, int slot) {
        // LOOSE_IMMORTAL is scored at TRUE_IMMORTAL's rank, and the filter below skips
        // LOOSE_IMMORTAL, so a squad is never given that realm.
        int threat = strongest == Realm.LOOSE_IMMORTAL ? Realm.TRUE_IMMORTAL.majorRank() : strongest.majorRank();
        // The elder stands two major ranks above the threat, clamped into the
        // MAHAYANA..GREAT_DAO_SAINT range. For example, a threat three ranks below MAHAYANA still
        // yields a MAHAYANA elder.
        int elder = Mth.m_14045_(threat + 2, Realm.MAHAYANA.majorRank(), Realm.GREAT_DAO_SAINT.majorRank());
        // Hunters stand one rank above the threat, between NASCENT_SOUL and one rank below the
        // elder, so a hunter never matches or outranks the elder.
        int rank = slot == 0 ? elder : Mth.m_14045_(threat + 1, Realm.NASCENT_SOUL.majorRank(), elder - 1);
        // Throws if no realm on the ladder has the computed rank.
        return Realm.LADDER.stream().filter(r -> r != Realm.LOOSE_IMMORTAL && r.majorRank() == rank).findFirst().orElseThrow();
    }

    @Nullable
    public static WanderingCultivatorEntity spawn(ServerLevel level, UUID eventId, UUID memberId,
            int slot, Realm strongest, Vec3 feet, Vec3 facing) {
        // Returns null without spawning when an entity with this member id already exists, so a
        // repeated call does not create a duplicate.
        if (level.m_8791_(memberId) != null) return null;
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) return null;
        Realm realm = rank(strongest, slot);
        npc.m_20084_(memberId);
        Vec3 forward = facing.m_82542_(1, 0, 1).m_82541_();
        // Turns the flattened facing into yaw, where +Z is 0 degrees. Forward (0,0,1) gives
        // atan2(0,1)=0, and (1,0,0) gives atan2(-1,0)=-90.
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
        npc.m_7678_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, 0);

        // These tags are handed to the spawn finalizer so the npc takes the ranked realm and the
        // human race instead of rolled ones.
        CompoundTag forced = new CompoundTag();
        forced.m_128359_("forcedRealmId", realm.id());
        forced.m_128359_("forcedRaceId", "human");
        npc.m_6518_(level, level.m_6436_(npc.m_20183_()), MobSpawnType.EVENT, null, forced);
        npc.assignFumoRole(slot == 0);
        npc.setMorality(650);
        npc.learnSectRewardSpell(Spell.LIGHTNING_ARC);
        // Gear tier follows the realm: immortal force gives IMMORTAL, MAHAYANA or above gives
        // SUPREME, SOUL_FORMATION or above gives HIGH, and anything lower gives MID.
        ItemTier tier = realm.hasImmortalForce() ? ItemTier.IMMORTAL
            : realm.majorRank() >= Realm.MAHAYANA.majorRank() ? ItemTier.SUPREME
            : realm.majorRank() >= Realm.SOUL_FORMATION.majorRank() ? ItemTier.HIGH : ItemTier.MID;
        equip(npc, EquipmentSlot.HEAD, "yaobai_crown", tier);
        equip(npc, EquipmentSlot.CHEST, "yaobai_robe", tier);
        equip(npc, EquipmentSlot.LEGS, "yaobai_leggings", tier);
        equip(npc, EquipmentSlot.FEET, "yaobai_boots", tier);
        npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.ARTIFACT_ITEM_FAMILIES.get("xuan_iron_sword").get(tier).get()));
        // A zero drop chance keeps the issued sword from dropping as loot.
        npc.m_21409_(EquipmentSlot.MAINHAND, 0f);
        // Fills qi and health only after the gear is set, so the filled values use the final
        // maximums.
        npc.addQi(npc.getMaxQi());
        npc.m_21153_(npc.m_21233_());
        npc.m_21530_();
        // Registering the npc with the purge service gives it the event id and slot, which onDuty
        // and every slot check depend on.
        FumoPurgeService.mark(npc, eventId, slot);

        CompoundTag orders = new CompoundTag();
        // For 12 ticks after spawn, updateOrders clears any target, and DutyGoal steers toward the
        // Entry point 3 blocks ahead and 0.45 up.
        orders.m_128356_("EntryUntil", level.m_46467_() + 12L);
        storePoint(orders, "Entry", feet.m_82549_(forward.m_82490_(3)).m_82520_(0.0, 0.45, 0.0));
        npc.getPersistentData().m_128365_(ORDERS, orders);
        npc.m_5616_(yaw);
        npc.f_20883_ = yaw;
        // A small push forward and up, matching the facing, so the officer visibly steps out on
        // arrival.
        npc.m_20256_(forward.m_82490_(0.16).m_82520_(0.0, 0.04, 0.0));
        // If the level refuses the entity, the caller gets null even though the npc was prepared.
        return level.m_7967_(npc) ? npc : null;
    }

    /** Replaces a Qingcen set uniform piece with the matching Yaobai piece, keeping its tag data. */
    public static void migrateUniform(WanderingCultivatorEntity npc) {
        // Only armor slots are checked, and only pieces from the QINGCEN set that sit in their own
        // slot are swapped.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() != EquipmentSlot.Type.ARMOR) continue;
            ItemStack old = npc.m_6844_(slot);
            if (!(old.m_41720_() instanceof SetArmorItem armor)
                || armor.equipmentSet() != EquipmentSet.QINGCEN || armor.m_40402_() != slot) continue;
            String family = switch (slot) {
                case HEAD -> "yaobai_crown";
                case CHEST -> "yaobai_robe";
                case LEGS -> "yaobai_leggings";
                case FEET -> "yaobai_boots";
                default -> throw new IllegalStateException("Unexpected armor slot " + slot);
            };
            // The old stack is saved with only its id replaced, so count, damage and tag data
            // carry over to the same-tier Yaobai item.
            CompoundTag saved = old.m_41739_(new CompoundTag());
            RegistryObject<Item> replacement = ModItems.armorItem(family, armor.tier());
            saved.m_128359_("id", replacement.getId().toString());
            npc.m_8061_(slot, ItemStack.m_41712_(saved));
        }
    }

    private static void equip(WanderingCultivatorEntity npc, EquipmentSlot slot, String family, ItemTier tier) {
        npc.m_8061_(slot, new ItemStack(ModItems.armorItem(family, tier).get()));
        // Gear is issued with no drop chance, like the sword in spawn.
        npc.m_21409_(slot, 0f);
    }

    public static boolean onDuty(WanderingCultivatorEntity npc) {
        // Both the officer role and a live purge event id are needed, so a marked officer whose
        // event is gone counts as off duty.
        return npc.isFumoOfficer() && FumoPurgeService.eventId(npc) != null;
    }

    /** Trading or companion dialogue holds the officer in place. */
    public static boolean socializing(WanderingCultivatorEntity npc) {
        return npc.isTradingFreeze() || CompanionDialogue.talkingTo(npc);
    }

    public static boolean bonded(WanderingCultivatorEntity npc) {
        // Only the server holds the companion ledger, so on any other level this is always false.
        return npc.m_9236_() instanceof ServerLevel level
            && CompanionLedger.get(level.m_7654_()).partner(npc.m_20148_()) != null;
    }

    public static void release(WanderingCultivatorEntity npc) {
        // Cancels a pending rift trip before its marker is removed, so the travel handler does not
        // finish a trip for a released officer.
        if (npc.getPersistentData().m_128471_("RiftTravel273")) {
            MengPoTravelHandler.cancel(npc);
            npc.getPersistentData().m_128473_("RiftTravel273");
        }
        // Clearing the orders, target, attacker memory, path, no-gravity and fall distance returns
        // the npc to ordinary behaviour with no combat or flight left over.
        npc.getPersistentData().m_128473_(ORDERS);
        npc.m_6710_(null);
        npc.m_6703_(null);
        npc.m_21573_().m_26573_();
        npc.m_20242_(false); npc.f_19789_ = 0.0F;
        DemonSiegeNavigation.invalidate(npc);
    }

    private static CompoundTag orders(WanderingCultivatorEntity npc) {
        // A missing orders compound reads as empty, so absent deadlines read as 0 and count as
        // expired.
        return npc.getPersistentData().m_128469_(ORDERS);
    }

    private static long now(WanderingCultivatorEntity npc) {
        return npc.m_9236_().m_46467_();
    }

    private static void storePoint(CompoundTag tag, String key, Vec3 pos) {
        tag.m_128347_(key + "X", pos.f_82479_); tag.m_128347_(key + "Y", pos.f_82480_);
        tag.m_128347_(key + "Z", pos.f_82481_);
    }

    private static Vec3 point(CompoundTag tag, String key) {
        return new Vec3(tag.m_128459_(key + "X"), tag.m_128459_(key + "Y"), tag.m_128459_(key + "Z"));
    }

    /** Whether an on-duty officer must hold back from attacking the given enemy. */
    public static boolean spares(WanderingCultivatorEntity npc, LivingEntity enemy) {
        // Off-duty officers never hold back here, so the ordinary combat rules apply to them.
        if (!onDuty(npc)) return false;
        // The elder spares everyone he was not assigned, unless a rescue check is running.
        boolean checkingRescue = orders(npc).m_128471_("CheckingRescue");
        // CheckingRescue is set only while guardAlly tests an attacker, who is not yet assigned at
        // that moment.
        if (FumoPurgeService.slot(npc) == 0 && !checkingRescue && !assigned(npc, enemy)) return true;
        // Enemies outside MowuRules are not spared here; assigned decides on them.
        if (!MowuRules.applies(enemy)) return false;
        if (enemy instanceof Player player) {
            // A player is spared unless they are local to the officer, or a rescue check is
            // running.
            return !checkingRescue && !localPlayer(npc, player);
        }
        // Non-player enemies are spared unless the purge service counts them as quarry.
        return !FumoPurgeService.quarryEligible(enemy);
    }

    private static boolean localPlayer(WanderingCultivatorEntity npc, Player player) {
        // 196.0 is 14 blocks squared. Creative or spectator players, other levels and players
        // outside MowuRules are never local.
        if (player.m_7500_() || player.m_5833_() || player.m_9236_() != npc.m_9236_()
                || !MowuRules.applies(player) || npc.m_20280_(player) > 196.0) return false;
        CompoundTag order = orders(npc);
        // When this player is the current Enemy, they stay local only within 14 blocks of the
        // point where the chase began. A fleeing player therefore drops out of range.
        return !order.m_128403_("Enemy") || !order.m_128342_("Enemy").equals(player.m_20148_())
            || point(order, "Encounter").m_82557_(player.m_20182_()) <= 196.0;
    }

    public static boolean assigned(WanderingCultivatorEntity npc, @Nullable LivingEntity enemy) {
        // Null, dead or cross-level enemies are never assigned, and the stored Enemy UUID must
        // match the candidate.
        if (enemy == null || !enemy.m_6084_() || npc.m_9236_() != enemy.m_9236_()) return false;
        CompoundTag order = orders(npc);
        if (!order.m_128403_("Enemy") || !enemy.m_20148_().equals(order.m_128342_("Enemy"))) return false;
        if (enemy instanceof Player player) {
            if (!MowuRules.applies(player)) {
                // Only the elder, while defending and near the encounter point, may keep such a player.
                return FumoPurgeService.slot(npc) == 0 && !player.m_7500_() && !player.m_5833_()
                    && now(npc) <= order.m_128454_("DefendUntil")
                    && point(order, "Encounter").m_82557_(player.m_20182_()) <= 196.0;
            }
            return localPlayer(npc, player);
        }
        // MowuRules enemies stay valid while they are quarry. Anyone else is kept only by the
        // elder, and only until DefendUntil.
        return MowuRules.applies(enemy)
            ? FumoPurgeService.quarryEligible(enemy)
            : FumoPurgeService.slot(npc) == 0 && now(npc) <= order.m_128454_("DefendUntil");
    }

    private static void assign(WanderingCultivatorEntity npc, @Nullable LivingEntity enemy) {
        CompoundTag order = orders(npc);
        // The Encounter point is written only when a new player becomes the enemy. Reassigning the
        // same player keeps the first point, so the 14-block leash in localPlayer stays fixed.
        if (enemy == null) order.m_128473_("Enemy");
        else if (!order.m_128403_("Enemy") || !order.m_128342_("Enemy").equals(enemy.m_20148_())) {
            order.m_128362_("Enemy", enemy.m_20148_());
            if (enemy instanceof Player) storePoint(order, "Encounter", enemy.m_20182_());
        }
        // Sets the combat target only on a change, so the stored Enemy and the real target stay in
        // step.
        if (npc.m_5448_() != enemy) npc.m_6710_(enemy);
    }

    public static void updateOrders(WanderingCultivatorEntity npc) {
        // Client levels and npcs in soul state are skipped entirely.
        if (!(npc.m_9236_() instanceof ServerLevel level) || npc.isNpcSoulState()) return;
        CompoundTag order = orders(npc);
        // While departing or entering, the officer holds no target at all.
        if (FumoPurgeService.departing(npc) || order.m_128454_("EntryUntil") > now(npc)) {
            if (npc.m_5448_() != null) assign(npc, null);
            return;
        }
        // This runs every tick, before the cadence check, so a target that stops being valid is
        // dropped at once.
        if (npc.m_5448_() != null && !assigned(npc, npc.m_5448_())) assign(npc, null);
        // Adding the entity id staggers officers, so each one does the heavier work on a different
        // fifth tick.
        if ((npc.f_19797_ + npc.m_19879_()) % 5 != 0) return;
        if (npc.isTradingFreeze() || MengPoTravelHandler.isPending(npc)) return;
        // An idle officer who is talking gets 6 ticks of ChatUntil, and DutyGoal holds it in place
        // for that time.
        if (npc.m_5448_() == null && socializing(npc)) {
            order.m_128356_("ChatUntil", now(npc) + 6L);
            return;
        }
        // The elder never hunts on its own; it only keeps a defended target until DefendUntil
        // passes.
        if (FumoPurgeService.slot(npc) == 0) {
            if (now(npc) > order.m_128454_("DefendUntil")) assign(npc, null);
            return;
        }
        LivingEntity quarry = FumoPurgeService.target(npc);
        // Looks within 8 blocks for local, targetable and visible players and takes the nearest.
        // It wins only when closer than the quarry, or when there is no quarry.
        Player player = level.m_6443_(Player.class, npc.m_20191_().m_82400_(8.0),
            p -> localPlayer(npc, p) && npc.canTargetUnderCombatPolicy(p) && npc.m_142582_(p))
            .stream().min(Comparator.comparingDouble(npc::m_20280_)).orElse(null);
        if (player != null && (quarry == null || npc.m_20280_(player) < npc.m_20280_(quarry))) {
            assign(npc, player); return;
        }
        // Passing a null quarry clears the target.
        assign(npc, quarry);
        // A direct melee hit needs the quarry within 3 blocks (9.0 squared) and in sight, with a
        // 20-tick gap between hits via NextStrike.
        if (quarry != null && now(npc) >= order.m_128454_("NextStrike")
                && npc.m_20280_(quarry) <= 9.0 && npc.m_142582_(quarry)
                && available(npc) && npc.canAttackCombatTarget(quarry)) {
            order.m_128356_("NextStrike", now(npc) + 20L);
            npc.m_6674_(InteractionHand.MAIN_HAND);
            npc.m_7327_(quarry);
        }
    }

    /** Moves an on-duty officer toward its entry point, assigned target, waypoint or station. */
    public static final class DutyGoal extends Goal {
        private final WanderingCultivatorEntity npc;
        public DutyGoal(WanderingCultivatorEntity npc) {
            // Claims MOVE and JUMP, so it competes with other movement goals but not with look or
            // target goals.
            this.npc = npc; m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }
        @Override public boolean m_8036_() {
            if (!onDuty(npc) || npc.isTradingFreeze() || npc.isNpcSoulState()
                    || npc.isCombatActionSuppressedByControl()
                    || MengPoTravelHandler.isPending(npc)) return false;
            LivingEntity target = npc.m_5448_();
            // Runs when there is no valid assigned target, when the target is a player, or when
            // the target is over 12 blocks away (144) or out of sight. Otherwise, melee of a
            // close, visible quarry is left to other goals.
            return target == null || !assigned(npc, target) || (target instanceof Player)
                || npc.m_20280_(target) > 144.0 || !npc.m_142582_(target);
        }
        @Override public boolean m_183429_() { return true; }
        @Override public void m_8037_() {
            ServerLevel level = (ServerLevel) npc.m_9236_();
            CompoundTag order = orders(npc); LivingEntity target = npc.m_5448_();
            Vec3 destination;
            // Destination priority: stay put when departing or chatting, then the entry point,
            // then stay put facing a player, then a point 2 above the assigned target, and last a
            // waypoint or the station.
            if (FumoPurgeService.departing(npc) || order.m_128454_("ChatUntil") > now(npc)) {
                destination = npc.m_20182_();
            } else if (now(npc) < order.m_128454_("EntryUntil")) {
                destination = point(order, "Entry");
            } else if (target instanceof Player) {
                destination = npc.m_20182_();
            } else if (target != null && assigned(npc, target)) {
                destination = target.m_20182_().m_82520_(0.0, 2.0, 0.0);
            } else {
                // The elder skips waypoints and goes to the station; hunters fall back to the
                // station only when no waypoint is set.
                BlockPos waypoint = FumoPurgeService.slot(npc) == 0 ? null : FumoPurgeService.waypoint(npc);
                destination = waypoint == null ? FumoPurgeService.station(npc)
                    : Vec3.m_82539_(waypoint).m_82520_(0.0, 2.0, 0.0);
            }
            if (destination == null) destination = npc.m_20182_();
            // Beyond 64 blocks (4096 squared), a rift is tried at most once every 60 ticks. The
            // deadline is set before the attempt, so failures are rate limited too.
            if (npc.m_20182_().m_82557_(destination) > 4096.0
                    && now(npc) >= order.m_128454_("NextRift")) {
                order.m_128356_("NextRift", now(npc) + 60L);
                if (travel(npc, level, destination)) return;
            }
            // Once a flying officer has arrived, hold it still in the air.
            boolean flying = npc.requestSiegeRouteFlight();
            // An officer that is flying and within about 0.95 blocks is stopped dead, so it does
            // not drift around the point.
            if (npc.m_20182_().m_82557_(destination) < 0.9 && flying) {
                npc.m_21573_().m_26573_(); npc.m_20256_(Vec3.f_82478_); npc.f_19789_ = 0f;
            } else DemonSiegeNavigation.move(npc, destination, 1.2);
        }
    }

    /** Long-distance travel: the officer's own rift if eligible, otherwise an elder's rift at or beside the destination. */
    private static boolean travel(WanderingCultivatorEntity npc, ServerLevel level, Vec3 destination) {
        // Without a mission id nothing is tried.
        UUID mission = FumoPurgeService.eventId(npc);
        if (mission == null) return false;
        if (NpcRiftTravel.eligible(npc)) {
            // The officer's own rift is checked against this condition, which cancels it if the
            // mission changes, the officer starts departing, bonds with a companion or turns on a
            // player.
            return NpcRiftTravel.request(npc, level, destination, false,
                () -> mission.equals(FumoPurgeService.eventId(npc)) && !FumoPurgeService.departing(npc)
                    && !bonded(npc) && !(npc.m_5448_() instanceof Player),
                moved -> {});
        }
        // Otherwise, each elder in the squad tries the exact destination first, then four spots
        // 1.5 blocks out horizontally and 2 below it.
        for (WanderingCultivatorEntity elder : FumoPurgeService.allies(npc)) {
            if (FumoPurgeService.slot(elder) != 0) continue;
            if (castLoadedRift(elder, npc, level, destination)) return true;
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                Vec3 landing = destination.m_82520_(direction.m_122429_() * 1.5, -2.0,
                    direction.m_122431_() * 1.5);
                if (castLoadedRift(elder, npc, level, landing)) return true;
            }
        }
        return false;
    }

    private static boolean castLoadedRift(WanderingCultivatorEntity caster,
            WanderingCultivatorEntity traveler, ServerLevel level, Vec3 landing) {
        // Every gate must pass before anything moves: the caster can rift, is on this level and
        // has AI, neither party is frozen, busy or pending travel, and the landing is a safe exact
        // spot not barred by a formation.
        if (!NpcRiftTravel.eligible(caster) || caster.m_9236_() != level
                || caster.m_21525_() || traveler.isTradingFreeze()
                || traveler.isNpcSoulState()
                || traveler.isCombatActionSuppressedByControl()
                || TimeStasisHandler.isEntityStopped(traveler)
                || MengPoTravelHandler.isPending(caster)
                || MengPoTravelHandler.isPending(traveler)
                || !MengPoTravelHandler.safeExact(level, traveler, landing, false)
                || FormationMovementGuard.denies(traveler, level, landing)) return false;
        long cost = NpcSpellCaster.spellCostForCast(caster, Spell.SHATTER_VOID);
        if (caster.getCurrentQi() < cost) return false;
        Vec3 origin = traveler.m_20182_();
        // The traveler is moved first and the caster pays only if it lands within 1e-4 blocks.
        traveler.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
        if (traveler.m_20182_().m_82557_(landing) > 1.0e-8) return false;
        caster.deductQi(cost);
        TalismanTriggerEventRuntime.offerSpellcast(caster);
        // Rifts open at both ends, facing the traveler's look direction.
        FumoRift.open(level, origin, traveler.m_20154_());
        FumoRift.open(level, landing, traveler.m_20154_());
        traveler.m_21573_().m_26573_();
        traveler.m_20256_(Vec3.f_82478_); traveler.f_19789_ = 0f;
        return true;
    }

    /** The elder rifts the available squad, himself included, to free spots around the focus. */
    static boolean relocate(ServerLevel level, WanderingCultivatorEntity elder,
            List<WanderingCultivatorEntity> team, Vec3 focus) {
        // The elder must be able to rift and not be talking or already travelling; the qi check
        // then covers one cast for the whole move.
        if (!NpcRiftTravel.eligible(elder) || socializing(elder)
                || MengPoTravelHandler.isPending(elder)) return false;
        long cost = NpcSpellCaster.spellCostForCast(elder, Spell.SHATTER_VOID);
        if (elder.getCurrentQi() < cost) return false;
        // Insertion order follows the team list, and every planned spot is passed to landing so
        // later members stay at least 1 block from earlier ones.
        java.util.LinkedHashMap<WanderingCultivatorEntity, Vec3> planned = new java.util.LinkedHashMap<>();
        for (WanderingCultivatorEntity npc : team) {
            if (!available(npc)) continue;
            Vec3 landing = landing(level, npc, focus, planned.values());
            if (landing != null) planned.put(npc, landing);
        }
        // Only moves when the elder has a spot and at least one other member does too.
        if (!planned.containsKey(elder) || planned.size() < 2) return false;
        Vec3 origin = elder.m_20182_();
        int arrived = 0;
        for (var move : planned.entrySet()) {
            WanderingCultivatorEntity npc = move.getKey(); Vec3 p = move.getValue();
            npc.m_6021_(p.f_82479_, p.f_82480_, p.f_82481_);
            // Members who did not land within 0.1 blocks are left where the teleport put them and
            // are not counted.
            if (npc.m_20182_().m_82557_(p) <= 0.01) {
                npc.m_21573_().m_26573_(); DemonSiegeNavigation.invalidate(npc);
                npc.m_20256_(Vec3.f_82478_); npc.f_19789_ = 0f;
                arrived++;
            }
        }
        // If nobody arrived, no qi is spent and no rift appears.
        if (arrived == 0) return false;
        elder.deductQi(cost); TalismanTriggerEventRuntime.offerSpellcast(elder);
        // The departure rift faces from the elder's old spot toward the focus, and the arrival
        // rift uses the elder's look.
        FumoRift.open(level, origin, focus.m_82546_(origin));
        FumoRift.open(level, elder.m_20182_(), elder.m_20154_());
        return true;
    }

    private static boolean available(WanderingCultivatorEntity n) {
        // Dead, soul-state, AI-less, bonded, talking, control-suppressed, time-stopped or
        // rift-pending officers are not available.
        return n.m_6084_() && !n.isNpcSoulState() && !n.m_21525_()
            && !bonded(n) && !socializing(n)
            && !n.isCombatActionSuppressedByControl()
            && !TimeStasisHandler.isEntityStopped(n)
            && !MengPoTravelHandler.isPending(n);
    }

    private static Vec3 landing(ServerLevel level, WanderingCultivatorEntity npc,
            Vec3 focus, Collection<Vec3> used) {
        int slot = FumoPurgeService.slot(npc);
        // Heights are tried in listed order, so the elder prefers 3 above the focus and hunters
        // prefer its level.
        for (int dy : slot == 0 ? ELDER_HEIGHTS : HUNTER_HEIGHTS) {
            for (int ring = 1; ring <= 3; ring++) for (int d = 0; d < 8; d++) {
                // Each slot starts at a different angle. Slot 0 starts at 0 degrees and slot 1 at
                // 90, each step adds 45 degrees, and ring radii are 1.55, 2.55 and 3.55. Slots
                // four apart share a start angle.
                double angle = (slot * 2 + d) * Math.PI / 4.0;
                Vec3 p = focus.m_82520_(Math.cos(angle) * (ring + 0.55), dy, Math.sin(angle) * (ring + 0.55));
                var box = npc.m_20191_().m_82383_(p.m_82546_(npc.m_20182_()));
                // A spot is rejected if it falls outside build limits or the world border, sits in
                // unloaded columns, would collide, is barred by a formation, lies within 1 block
                // of a used spot, touches the tagged fluid, or cannot see the focus.
                if (p.f_82480_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()
                        || !level.m_6857_().m_61935_(box)
                        || !ChunkResidency.areaColumnsResident(level, p, 2.0)
                        || !level.m_45756_(npc, box) || FormationMovementGuard.denies(npc, level, p)
                        || used.stream().anyMatch(v -> v.m_82557_(p) < 1.0)
                        || BlockPos.m_121921_(box).anyMatch(b -> level.m_6425_(b).m_205070_(FluidTags.f_13132_))
                        || !clearLine(level, npc, p.m_82520_(0, npc.m_20192_(), 0), focus.m_82520_(0, 0.6, 0))) continue;
                // The first acceptable spot wins; null means none of the 96 candidates fit.
                return p;
            }
        }
        return null;
    }

    private static final int[] HUNTER_HEIGHTS = {0, 1, -1, 2};
    private static final int[] ELDER_HEIGHTS = {3, 1, 0, -1};

    private static boolean clearLine(ServerLevel level, WanderingCultivatorEntity npc, Vec3 a, Vec3 b) {
        BlockHitResult hit = level.m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc));
        // Hitting the block that contains the end point still counts as clear, so a target block
        // such as a gate frame does not block its own line.
        return hit.m_6662_() == HitResult.Type.MISS || hit.m_82425_().equals(BlockPos.m_274446_(b));
    }

    /** Whether the caster may break the gate's frame: no owner present, terrain editable, not spawn-protected. */
    static boolean mayStrikeGate(ServerLevel level, WanderingCultivatorEntity caster,
            RealmGateCore core) {
        return !FumoPurgeService.gateOwnerPresent(level, core)
            && SpellTerrainDestructionHelper.canModifyBlocks(level, caster)
            && !SpellTerrainDestructionHelper.isSpawnProtected(level, core.m_58899_());
    }

    /** Whether the npc is within reach of the gate core and can see it. */
    static boolean atControls(ServerLevel level, WanderingCultivatorEntity npc, BlockPos pos) {
        // Reach is 3 blocks (9.0 squared) from the core's centre, with a clear line from the eyes.
        return available(npc) && npc.m_20238_(Vec3.m_82512_(pos)) <= 9.0
            && clearLine(level, npc, npc.m_146892_(), Vec3.m_82512_(pos));
    }

    /**
     * Breaks one adjacent gate frame block with lightning, or, when allowed,
     * closes the gate from its controls.
     */
    static boolean serviceGate(ServerLevel level, WanderingCultivatorEntity npc,
            RealmGateCore core, boolean clear) {
        // Only enabled gates linked to the Mojie incursion, with no owner present, are serviced.
        if (!available(npc) || !core.enabled || !MojieIncursion.linksMojie(core)
                || FumoPurgeService.gateOwnerPresent(level, core)) return false;
        BlockPos pos = core.m_58899_();
        double dist = npc.m_20238_(Vec3.m_82512_(pos));
        if (dist > 324.0) return false; // 18 blocks.

        // The lightning path needs a gate region as well as strike permission.
        if (mayStrikeGate(level, npc, core) && core.region != null) {
            long cost = NpcSpellCaster.spellCostForCast(npc, Spell.LIGHTNING_ARC);
            // Checks the six neighbours in Direction order and breaks the first loaded, breakable
            // frame block in view.
            for (Direction dir : Direction.values()) {
                BlockPos frame = pos.m_121945_(dir);
                if (!ChunkResidency.isResident(level, frame)
                        || !level.m_8055_(frame).m_60713_(RealmGateContent.FRAME.get())
                        || !SpellTerrainDestructionHelper.canBreakTerrainBlock(level, frame)
                        || !clearLine(level, npc, npc.m_146892_(), Vec3.m_82512_(frame))) continue;
                // Running short of qi ends the call with false, without trying the controls.
                if (npc.getCurrentQi() < cost) return false;
                // If destruction fails, the next neighbour is tried, and no qi is spent.
                if (!SpellTerrainDestructionHelper.destroyBlock(level, frame, true, npc, npc)) continue;
                npc.deductQi(cost); TalismanTriggerEventRuntime.offerSpellcast(npc);
                Vec3 point = Vec3.m_82512_(frame);
                LightningArcVisualPacket.send(level, npc, point.m_82546_(npc.m_146892_()),
                    List.of(point), level.f_46441_.m_188502_());
                core.changed();
                FumoPurgeService.gateHandled(level, npc, core, true);
                // When breaking the frame leaves the core inactive, the purge source is suppressed
                // in the incursion.
                if (!core.active) MojieIncursion.get(level).suppressPurgeSource(core.identity, true);
                return true;
            }
        }
        // Closing from the controls is tried only when the caller allows clearing and the officer
        // is in reach.
        if (clear && atControls(level, npc, pos)) {
            npc.m_21563_().m_24964_(Vec3.m_82512_(pos));
            npc.m_6674_(InteractionHand.MAIN_HAND);
            if (!core.closeForPurge()) return false;
            FumoPurgeService.gateHandled(level, npc, core, false);
            return true;
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void guardAlly(LivingDamageEvent event) {
        // LOWEST priority lets earlier handlers settle the amount first. Only on-duty hunters who
        // are not departing trigger this, and only when the hit would leave them at or below 30%
        // of max health. For example, with max 100 and health 50, a 25 hit triggers (25 ≤ 30), but
        // a 15 hit does not (35).
        if (!(event.getEntity() instanceof WanderingCultivatorEntity ally) || !onDuty(ally)
                || !(ally.m_9236_() instanceof ServerLevel level)
                || FumoPurgeService.slot(ally) == 0 || FumoPurgeService.departing(ally)
                || event.getAmount() <= 0.0F
                || ally.m_21223_() - event.getAmount() > ally.m_21233_() * 0.30F) return;
        LivingEntity enemy = CombatAttackerResolver.resolve(level, event.getSource());
        // Squadmates on the same event never count as attackers.
        if (enemy == null || enemy == ally || enemy.m_9236_() != level || !enemy.m_6084_()
                || (enemy instanceof WanderingCultivatorEntity fellow
                    && onDuty(fellow) && FumoPurgeService.eventId(ally).equals(FumoPurgeService.eventId(fellow)))) return;
        for (WanderingCultivatorEntity elder : FumoPurgeService.allies(ally)) {
            // Each elder may intercept at most once per 200 ticks via NextGuard.
            if (FumoPurgeService.slot(elder) != 0 || FumoPurgeService.departing(elder)
                    || orders(elder).m_128454_("NextGuard") > now(elder)) continue;

            // Skip attackers the elder would spare or may not target under the combat policy.
            CompoundTag order = orders(elder);
            // The flag lifts the elder's spare-everyone-unassigned rule for this test. The finally
            // block removes it on every path, including continue.
            order.m_128379_("CheckingRescue", true);
            try {
                if (spares(elder, enemy) || !elder.canTargetUnderCombatPolicy(enemy)) continue;
            } finally {
                order.m_128473_("CheckingRescue");
            }

            // Land beside the ally, on the attacker's side.
            Vec3 toward = enemy.m_20182_().m_82546_(ally.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            // If the attacker is directly above or below, the ally's look direction is used
            // instead.
            if (toward.m_82556_() < 1.0e-3) toward = ally.m_20154_().m_82542_(1.0, 0.0, 1.0);
            double distance = Math.min(1.35, Math.max(0.65, toward.m_82553_() * 0.5));
            Vec3 landing = ally.m_20182_().m_82549_(toward.m_82541_().m_82490_(distance));
            if (!castLoadedRift(elder, elder, level, landing)) continue;

            // DefendUntil lets the elder keep this attacker for 200 ticks, even one outside
            // MowuRules.
            orders(elder).m_128356_("DefendUntil", now(elder) + 200L);
            orders(elder).m_128356_("NextGuard", now(elder) + 200L);
            assign(elder, enemy);
            // A mob that was targeting the ally and can attack the elder switches to the elder.
            if (enemy instanceof Mob mob && mob.m_5448_() == ally
                    && mob.m_6779_(elder)) mob.m_6710_(elder);
            // The elder intercepts the blow.
            event.setAmount(0.0F); return;
        }
    }
}
