/*
 * Turns a share of naturally spawned wandering cultivators into beast keepers and drives their
 * beasts on the server. A natural spawn sets a flag, and the first join that is not a load from
 * disk clears it and runs the UUID-seeded selection, which stores a state compound under KEY.
 * Every 20 ticks, tick first provisions pets one per pass until the desired count exists. After
 * that it either presents a filled talisman in the off hand and releases it 12 ticks later, or
 * walks to a nearby pet and mounts it. While the keeper is mounted, RiderGoal keeps it still and
 * swings at targets in reach.
 */
package com.teldavo.cultivation.cultivation.yuling;

import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.entity.MaoyaoEntity;
import com.teldavo.cultivation.entity.QingqiuFoxEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.talisman.BeastTalismanItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 自然生成的散修按 UUID 抽选为御灵者，灵兽存于御兽符中，战斗时放出或骑乘。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NpcBeastKeepers {

    /**
     * Persistent-data key of the keeper state compound (Desired, Created, BornMounted, HandSlot,
     * ReleaseAt, Cursor); tick ignores any NPC without it.
     */
    public static final String KEY = "NpcBeastKeeper238";
    /**
     * Spawn flag that join reads and clears, so selection is attempted at most once per flagged
     * spawn.
     */
    public static final String PENDING = "NpcBeastKeeperBirth238";

    private NpcBeastKeepers() {}

    /**
     * Only flags the NPC; selection waits until join, when the entity is in a level and initialize
     * can check the server side.
     */
    public static void mark(WanderingCultivatorEntity npc, MobSpawnType reason) {
        if (NpcEquipmentRules.isNaturalEquipmentSpawnReason(reason)) {
            npc.getPersistentData().m_128379_(PENDING, true);
        }
    }

    /**
     * Requires the exact wandering-cultivator entity type, so other types using this class are
     * rejected, and a realm above mortal with no special role or state.
     */
    public static boolean eligible(WanderingCultivatorEntity npc) {
        return npc.m_6095_() == ModEntities.WANDERING_CULTIVATOR.get()
                && npc.getRealm() != Realm.MORTAL
                && !npc.isBeastFormCombat()
                && !npc.isDifuReaper()
                && !npc.isNpcSoulState()
                && !npc.isHeartDemonTrial()
                && !npc.isManufacturedSummon()
                && !npc.isBannerPlayer()
                && !npc.getPersistentData().m_128441_("TaotieGuardStation")
                && !npc.isSectReceptionGuard();
    }

    /**
     * Seeded from the UUID, so one NPC always gets the same answer: the first draw in 0..99 must
     * be below 18, which is 18 of the 100 values.
     */
    public static boolean selected(UUID id) {
        return random(id).m_188503_(100) < 18;
    }

    /**
     * Folds both UUID halves and a fixed constant into one seed; selected and initialize rebuild
     * the same sequence from it.
     */
    private static RandomSource random(UUID id) {
        return RandomSource.m_216335_(id.getMostSignificantBits()
                ^ id.getLeastSignificantBits() ^ 0x238BEA57L);
    }

    public static boolean initialize(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel)
                || npc.getPersistentData().m_128441_(KEY)
                || !eligible(npc)
                || !selected(npc.m_20148_())) return false;
        RandomSource rand = random(npc.m_20148_());
        // Consumes the draw that selected already used, so the later draws continue the sequence
        // instead of repeating the selection roll.
        rand.m_188503_(100);
        CompoundTag state = new CompoundTag();
        // Stores between 1 and the realm capacity pets; for example, a capacity of 3 gives 1, 2 or
        // 3.
        state.m_128405_("Desired", 1 + rand.m_188503_(BeastPacts.capacity(npc.getRealm())));
        // Sect members never start mounted; others get a coin flip.
        state.m_128379_("BornMounted", !npc.hasSectMembership() && rand.m_188499_());
        npc.getPersistentData().m_128365_(KEY, state);
        npc.learnSectRewardTechnique(Technique.YULING_TRUE_EXPLANATION);
        // If learning did not take effect, the state is removed and false is returned, so a keeper
        // always has the technique.
        if (!npc.getTechniqueIds().contains(Technique.YULING_TRUE_EXPLANATION.id())) {
            npc.getPersistentData().m_128473_(KEY);
            return false;
        }
        return true;
    }

    /**
     * Lowest priority, so this runs after other listeners have handled the join.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_
                || !(event.getEntity() instanceof WanderingCultivatorEntity npc)) return;
        // The flag is cleared even for loads from disk, so a leftover flag never triggers a later
        // roll.
        boolean pending = npc.getPersistentData().m_128471_(PENDING);
        npc.getPersistentData().m_128473_(PENDING);
        if (!event.loadedFromDisk() && pending) initialize(npc);
    }

    /**
     * On the client any riding body counts; on the server the vehicle must also be pact-owned by
     * this NPC.
     */
    public static boolean mounted(WanderingCultivatorEntity npc) {
        return npc.m_20202_() instanceof Mob pet && BeastRiding.body(pet)
                && (npc.m_9236_().f_46443_
                || npc.m_20148_().equals(BeastPacts.owner(pet)));
    }

    /**
     * HandSlot exists only from present until restoreHand, so this marks the 12-tick presenting
     * window.
     */
    public static boolean presenting(WanderingCultivatorEntity npc) {
        return npc.getPersistentData().m_128469_(KEY).m_128441_("HandSlot");
    }

    /**
     * Swaps the talisman in the slot with the current off-hand item, records the slot, schedules
     * release 12 ticks ahead and starts using the off hand.
     */
    private static void present(WanderingCultivatorEntity npc, int slot,
                               CompoundTag state) {
        ItemStack paper = npc.m_35311_().m_8020_(slot);
        ItemStack old = npc.m_21206_();
        npc.m_35311_().m_6836_(slot, old);
        npc.m_8061_(EquipmentSlot.OFFHAND, paper);
        state.m_128405_("HandSlot", slot);
        state.m_128356_("ReleaseAt", npc.m_9236_().m_46467_() + 12L);
        npc.m_21011_(InteractionHand.OFF_HAND, true);
    }

    /**
     * Swaps back only if the off hand still holds a talisman and the slot is in range; both keys
     * are removed in every case, so presenting always ends here.
     */
    private static void restoreHand(WanderingCultivatorEntity npc,
                                    CompoundTag state) {
        if (!state.m_128441_("HandSlot")) return;
        int slot = state.m_128451_("HandSlot");
        if (npc.m_21206_().m_41720_() instanceof BeastTalismanItem
                && slot >= 0 && slot < npc.m_35311_().m_6643_()) {
            ItemStack old = npc.m_35311_().m_8020_(slot);
            npc.m_35311_().m_6836_(slot, npc.m_21206_());
            npc.m_8061_(EquipmentSlot.OFFHAND, old);
        }
        state.m_128473_("HandSlot");
        state.m_128473_("ReleaseAt");
    }

    /**
     * Seeded from the owner's low UUID half and index times 7919, so each index gives a fixed
     * beast, one of three types with equal odds. The pet's realm is the owner's, capped at Soul
     * Formation.
     */
    private static Mob newborn(WanderingCultivatorEntity owner, int index) {
        RandomSource rand = RandomSource.m_216335_(owner.m_20148_()
                .getLeastSignificantBits() ^ 0x238L ^ index * 7919L);
        Realm realm = owner.getRealm().majorRank()
                > Realm.SOUL_FORMATION.majorRank()
                ? Realm.SOUL_FORMATION
                : owner.getRealm();
        Mob pet = switch (rand.m_188503_(3)) {
            case 0 -> ModEntities.MAOYAO.get().m_20615_(owner.m_9236_());
            case 1 -> ModEntities.QINGQIU_FOX.get().m_20615_(owner.m_9236_());
            default -> ModEntities.HUANGSHULANG.get().m_20615_(owner.m_9236_());
        };
        if (pet instanceof MaoyaoEntity maoyao) maoyao.initializeRealm(realm);
        else if (pet instanceof QingqiuFoxEntity fox) fox.initializeRealm(realm);
        else if (pet instanceof HuangshulangEntity huangshulang) {
            huangshulang.initializeRealm(realm);
        }
        // The instanceof tests are false for null, so a failed creation reaches this check
        // untouched.
        if (pet == null) return null;
        pet.m_20219_(owner.m_20182_());
        NaturalSedimentation.initialize((CultivatorLike) pet);
        return pet;
    }

    /**
     * Creates at most one pet per call, using Created as the index. A refused pact sets Created to
     * Desired, which stops provisioning for good. A storage failure undoes the pact but leaves
     * Created unchanged, so the next pass retries the same index and gets the same beast type.
     */
    private static void provision(WanderingCultivatorEntity npc,
                                  CompoundTag state) {
        int made = state.m_128451_("Created");
        int desired = state.m_128451_("Desired");
        if (made >= desired) return;
        Mob pet = newborn(npc, made);
        if (pet == null) return;
        ServerLevel level = (ServerLevel) npc.m_9236_();
        BeastPacts pacts = BeastPacts.get(level);
        if (!pacts.claim(npc, pet, npc.getRealm())) {
            pet.m_146870_();
            state.m_128405_("Created", desired);
            return;
        }
        ItemStack paper = ModItems.BEAST_TALISMAN.get().m_7968_();
        if (!BeastTalismanStorage.get(level)
                .storeNewCompanion(npc, pet, paper)) {
            pacts.remove(pet.m_20148_());
            pet.m_146870_();
            return;
        }
        npc.m_35311_().m_19173_(paper);
        state.m_128405_("Created", made + 1);
    }

    /**
     * Requires a filled talisman whose stored seal is recorded as owned by this NPC.
     */
    private static boolean ownsPaper(WanderingCultivatorEntity npc,
                                     ItemStack paper) {
        return paper.m_41720_() instanceof BeastTalismanItem
                && BeastTalismanItem.filled(paper)
                && BeastTalismanStorage.get((ServerLevel) npc.m_9236_())
                .ownedBy(paper.m_41783_().m_128342_("BeastSeal237"),
                        npc.m_20148_());
    }

    /**
     * While presenting, any of these returns the talisman to its slot; otherwise it skips the
     * periodic work.
     */
    private static boolean blocked(WanderingCultivatorEntity npc) {
        return npc.m_21525_() || !npc.m_6084_() || npc.isTradingFreeze()
                || npc.isCombatActionSuppressedByControl()
                || npc.blocksRealResourceSpendForSectAmbientPresentation()
                || npc.isTerminalSectPerformanceActive();
    }

    /**
     * Gives each usable pet the target plus a 60-tick threat mark. Pets are skipped when not
     * loaded, dead, owned by someone else, sleeping, merged, or farther than 64 blocks, checked as
     * a squared distance above 4096.
     */
    private static void rally(WanderingCultivatorEntity npc,
                              LivingEntity target) {
        ServerLevel level = (ServerLevel) npc.m_9236_();
        if (target == null || !target.m_6084_()
                || !npc.canAttackCombatTarget(target)) return;
        for (UUID id : BeastPacts.get(level).pets(npc.m_20148_())) {
            if (!(level.m_8791_(id) instanceof Mob pet)
                    || !pet.m_6084_()
                    || !npc.m_20148_().equals(BeastPacts.owner(pet))
                    || BeastCare.sleeping(pet)
                    || YulingArts.merged(pet)
                    || pet.m_20280_(npc) > 64.0 * 64.0) continue;
            CompoundTag pact = BeastCare.pact(pet);
            pact.m_128362_("Threat235", target.m_20148_());
            pact.m_128356_("ThreatUntil235", level.m_46467_() + 60L);
            pet.m_6710_(target);
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || !(npc.m_9236_() instanceof ServerLevel level)
                || !npc.getPersistentData().m_128441_(KEY)) return;
        CompoundTag state = npc.getPersistentData().m_128469_(KEY);
        boolean stop = blocked(npc);
        long now = level.m_46467_();
        // While presenting, nothing else runs this tick.
        if (presenting(npc)) {
            if (stop) restoreHand(npc, state);
            else if (now >= state.m_128454_("ReleaseAt")) {
                Mob pet = BeastTalismanItem.release(npc, npc.m_21206_());
                restoreHand(npc, state);
                // Rallies only after a successful release, so the new pet is in the level and is
                // included.
                if (pet != null) rally(npc, npc.m_5448_());
            }
            return;
        }
        // The entity-id offset staggers NPCs across the 20-tick cycle; for example, id 23 gives
        // offset 3 and runs when the tick count mod 20 is 17.
        if (stop
                || (npc.f_19797_ + Math.floorMod(npc.m_19879_(), 20)) % 20 != 0) {
            return;
        }
        if (state.m_128451_("Created") < state.m_128451_("Desired")) {
            provision(npc, state);
            return;
        }
        LivingEntity target = npc.m_5448_();
        boolean fight = target != null && target.m_6084_()
                && npc.canAttackCombatTarget(target);
        // In emergency combat the keeper only dismounts.
        if (npc.isEmergencyCombatStateActive()) {
            if (mounted(npc)) npc.m_8127_();
            return;
        }
        // Outside a fight, only NPCs still flagged BornMounted go on, to find a mount.
        if (!fight && !state.m_128471_("BornMounted")) return;
        if (fight) rally(npc, target);
        int size = npc.m_35311_().m_6643_();
        // Scans at most 128 slots per pass and resumes after the last talisman found; for example,
        // with size 300 and cursor 256, slots 256 to 299 are scanned and the cursor wraps to 0.
        int cursor = Math.max(0, state.m_128451_("Cursor"));
        if (cursor >= size) cursor = 0;
        int end = Math.min(size, cursor + 128);
        for (int i = cursor; i < end; i++) {
            if (ownsPaper(npc, npc.m_35311_().m_8020_(i))) {
                state.m_128405_("Cursor", i + 1);
                if (mounted(npc)) npc.m_8127_();
                present(npc, i, state);
                return;
            }
        }
        state.m_128405_("Cursor", end >= size ? 0 : end);
        // Mounting is considered only after a sweep reached the inventory end without presenting a
        // talisman.
        if (end < size) return;
        if (npc.m_20159_()) return;
        Mob closest = null;
        for (UUID id : BeastPacts.get(level).pets(npc.m_20148_())) {
            if (!(level.m_8791_(id) instanceof Mob pet)) continue;
            if (!BeastRiding.canMount(npc, pet)
                    || npc.m_20280_(pet) > 16.0 * 16.0) continue;
            // Picks the closest loaded pet within 16 blocks that BeastRiding allows this NPC to
            // mount.
            if (closest == null
                    || npc.m_20280_(pet) < npc.m_20280_(closest)) closest = pet;
        }
        if (closest == null) return;
        // Mounts within half the pet's width plus 2.5 blocks, with line of sight; a width of 1.0
        // gives 3.0 blocks, or 9 squared. Success clears BornMounted, so outside fights the NPC
        // stops seeking a mount.
        if (npc.m_20280_(closest) <= Math.pow(closest.m_20205_() / 2.0F + 2.5, 2.0)
                && npc.m_142582_(closest)) {
            if (BeastRiding.mount(npc, closest)) {
                state.m_128379_("BornMounted", false);
                npc.m_21573_().m_26573_();
            }
        } else {
            npc.m_21573_().m_5624_(closest, 1.0);
        }
    }

    /**
     * Runs while mounted reports true and claims MOVE and JUMP, so goals that also claim those
     * flags cannot run at the same time. swingAt is not saved and starts at 0.
     */
    public static final class RiderGoal extends Goal {

        private final WanderingCultivatorEntity npc;
        private long swingAt;

        public RiderGoal(WanderingCultivatorEntity npc) {
            this.npc = npc;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            return mounted(npc);
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        /** 座骑接管移动；骑手只在够得着时挥砍目标。 */
        @Override
        public void m_8037_() {
            // Clears the path and velocity each tick, so the rider adds no motion of its own.
            npc.m_21573_().m_26573_();
            npc.m_20256_(Vec3.f_82478_);
            LivingEntity target = npc.m_5448_();
            long now = npc.m_9236_().m_46467_();
            if (blocked(npc) || npc.m_6117_() || npc.isNpcCombatChanneling()
                    || target == null || !target.m_6084_()
                    || !npc.canAttackCombatTarget(target)) return;
            // Reach is 2.2 plus half the target's width; a width of 0.6 gives 2.5, compared as
            // 6.25 squared. Swings happen at most once every 20 ticks, and only with line of
            // sight.
            double reach = 2.2 + target.m_20205_() * 0.5;
            if (now >= swingAt && npc.m_20280_(target) <= reach * reach
                    && npc.m_142582_(target)) {
                swingAt = now + 20L;
                npc.m_6674_(InteractionHand.MAIN_HAND);
                npc.m_7327_(target);
            }
        }
    }
}
