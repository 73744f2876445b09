/*
 * Runs two pet-bond arts for players who have the pact learned and the technique equipped: a
 * communion that empowers nearby pets, and a merge that hides one pet on its owner and lends the
 * owner that pet's attributes. Cooldowns go into the player's persistent data and communion
 * deadlines onto each pet. Each live merge sits in a static map keyed by owner UUID, which the
 * tick, damage, targeting and lifecycle handlers all read. A merge must close through end, which
 * drops the lock goal, undoes the pet's saved flags and puts it back in the world. A thread-local
 * flag marks damage passed to a pet so the other handlers treat it apart.
 */
package com.teldavo.cultivation.cultivation.yuling;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLearnedArts;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiArts;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.entity.npc.NpcBeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Yuling pact arts, their effects and the merged pet lifecycle. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class YulingArts {
    /**
     * Persistent-data key holding the game tick at which a pet's communion boost runs out.
     */
    public static final String EMPOWER = "YulingEmpower234";
    /**
     * Persistent-data key of the compound saved on a merged pet; its presence alone is what
     * merged() tests.
     */
    public static final String MERGED = "YulingMerged234";
    /**
     * Communion length in ticks (20 per second), so 400 is 20 seconds.
     */
    public static final int EMPOWER_TICKS = 400;
    public static final int MERGE_TICKS = 600;
    /**
     * Live merges keyed by owner UUID, at most one per owner; held only in memory, so the pet's
     * MERGED tag is what outlasts a reload and gets undone in joined.
     */
    private static final Map<UUID, Merge> MERGES = new HashMap<>();
    /**
     * True only while share is passing damage to a pet, so share and strike ignore that nested hit
     * and protectMerge does not cancel it.
     */
    private static final ThreadLocal<Boolean> TRANSFER = ThreadLocal.withInitial(() -> false);
    private static final DustParticleOptions JADE = new DustParticleOptions(new Vector3f(0.2F, 1F, 0.8F), 0.8F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1F, 0.85F, 0.3F), 0.65F);

    /**
     * Per-owner merge state created by cast and read by tick, strike and target.
     */
    private static final class Merge {
        final ServerPlayer owner;
        final Mob pet;
        /**
         * Game tick at which tick ends the merge.
         */
        final long until;
        /**
         * Pet position when the merge began; end tries to put the pet back near it.
         */
        final Vec3 origin;
        /**
         * Earliest game tick for the next strike-triggered cast; strike advances it by 20.
         */
        long skillAt;
        /**
         * Round-robin index into the pet's castable spell list.
         */
        int nextSkill;
        /**
         * The only new target a merged pet may take; set by strike and checked by target.
         */
        UUID target;
        /**
         * Goal added to both selectors at cast and removed in end.
         */
        Goal lock;
        Merge(ServerPlayer owner, Mob pet) {
            this.owner = owner;
            this.pet = pet;
            this.until = owner.m_9236_().m_46467_() + MERGE_TICKS;
            this.origin = pet.m_20182_();
        }
    }

    private YulingArts() {
    }

    /**
     * Only these two are cast through cast; MYRIAD_SPIRIT_BODY is a toggled passive read in update
     * and tick.
     */
    public static boolean activeArt(Spell s) {
        return s == Spell.BEAST_COMMUNION || s == Spell.BEAST_CONCORD;
    }

    public static boolean equipped(CultivationData d) {
        return BeastPacts.learned(d) && !d.isSoulState()
            && d.isTechniqueEquipped(Technique.YULING_TRUE_EXPLANATION.id());
    }

    /**
     * Any other spell, BEAST_CONTRACT included, falls through to QI_REFINING, so it unlocks as
     * soon as the pact is learned and that realm is met.
     */
    public static Realm requirement(Spell s) {
        return s == Spell.BEAST_COMMUNION ? Realm.GOLDEN_CORE : s == Spell.BEAST_CONCORD
            ? Realm.NASCENT_SOUL : s == Spell.MYRIAD_SPIRIT_BODY ? Realm.SOUL_FORMATION : Realm.QI_REFINING;
    }

    public static boolean unlocked(CultivationData d, Spell s) {
        return BeastPacts.learned(d) && d.getRealm().powerIndex() >= requirement(s).powerIndex();
    }

    /**
     * Learns each of the three arts once the realm reaches its requirement; tick calls this every
     * 20 ticks so advancing a realm unlocks them without other steps.
     */
    public static void refresh(CultivationData d) {
        if (!BeastPacts.learned(d)) return;
        for (Spell s : List.of(Spell.BEAST_COMMUNION, Spell.BEAST_CONCORD, Spell.MYRIAD_SPIRIT_BODY)) {
            if (unlocked(d, s)) d.learnSpell(s);
        }
    }

    /**
     * Collects up to three pets listed for the player that resolve to a living Mob, are awake,
     * still name this player as owner and stand within 64 blocks (distance compared squared,
     * 4096).
     */
    public static List<Mob> nearby(ServerPlayer p) {
        List<Mob> result = new ArrayList<>(3);
        for (UUID id : BeastPacts.get(p.m_284548_()).pets(p.m_20148_())) {
            if (p.m_284548_().m_8791_(id) instanceof Mob pet && pet.m_6084_()
                && !BeastCare.sleeping(pet) && p.m_20148_().equals(BeastPacts.owner(pet))
                && p.m_20280_(pet) <= 64.0 * 64.0) result.add(pet);
            // The loop stops at the third match in the pact list's order, so the sort below orders
            // those three nearest first; it does not pick the three closest of all pets.
            if (result.size() == 3) break;
        }
        result.sort(Comparator.comparingDouble(p::m_20280_));
        return result;
    }

    /** Raises each value by 25% (at least 1) while the pet is empowered. */
    public static int[] empower(Entity pet, int[] base) {
        int[] result = base.clone();
        // On the client the communion effect marks empowerment; on the server the pet needs an
        // owner and an EMPOWER deadline later than the current tick.
        if (pet == null || !(pet.m_9236_().f_46443_
            ? pet instanceof LivingEntity l && l.m_21023_(ModEffects.YULING_COMMUNION.get())
            : BeastPacts.owner(pet) != null && pet.getPersistentData().m_128454_(EMPOWER) > pet.m_9236_().m_46467_())) return result;
        for (int i = 0; i < result.length; i++) {
            // Adds 25% rounded, never less than 1, capped at Integer.MAX_VALUE in long arithmetic:
            // 10 becomes 10 + round(2.5) = 13, 0 becomes 1, and a negative value counts as 0 so -5
            // becomes -4.
            result[i] = (int) Math.min(Integer.MAX_VALUE,
                result[i] + Math.max(1L, Math.round(Math.max(0, result[i]) * 0.25D)));
        }
        return result;
    }

    /**
     * Fills a beast's own data with only the empowerment gain on the fifth attribute, the first
     * four left at 0, then clamps current qi to the maximum in case the pool shrank.
     */
    public static void prepareNativePool(BeastCombatant beast, CultivationData data) {
        int[] base = BeastZhenyuanRules.withBloodline(NaturalSedimentation.augment(beast.asEntity(), beast.getZhenyuanAttrs()),
            beast.beastLineage(), beast.getRealm());
        int[] boosted = empower(beast.asEntity(), base);
        data.setYulingBonus(new int[] {0,0,0,0,Math.max(0, boosted[4] - base[4])}, 0);
        if (data.getCurrentQi() > data.getMaxQi()) data.setCurrentQi(data.getMaxQi());
    }

    /**
     * Returns the combat view used by update and strike; null for any other mob, which cast turns
     * away.
     */
    private static BeastCombatant adapter(Mob pet) {
        return pet instanceof BeastCombatant b ? b : pet instanceof WanderingCultivatorEntity n
            ? NpcBeastCombatant.of(n) : null;
    }

    public static boolean cast(ServerPlayer p, Spell s) {
        CultivationData d = CultivationCapability.get(p).orElse(null);
        // Requires one of the two active arts, the technique equipped and the realm reached,
        // checked before any cooldown or pet lookup.
        if (!activeArt(s) || !equipped(d) || !unlocked(d, s)) return fail(p, "art_locked");
        long now = p.m_9236_().m_46467_();
        // Each spell keeps its own cooldown key, so the two arts do not block each other.
        String ready = "YulingReady234_" + s.id();
        if (p.getPersistentData().m_128454_(ready) > now) return fail(p, "art_cooldown");
        List<Mob> pets = nearby(p);
        if (s == Spell.BEAST_COMMUNION) {
            // Communion gives every nearby pet (up to three) a 400-tick deadline plus the matching
            // effect, which is what empower reads on the client.
            if (pets.isEmpty()) return fail(p, "art_no_pet");
            for (Mob pet : pets) {
                pet.getPersistentData().m_128356_(EMPOWER, now + EMPOWER_TICKS);
                pet.m_7292_(new MobEffectInstance(ModEffects.YULING_COMMUNION.get(), EMPOWER_TICKS, 0, false, false, false));
                burst(pet);
            }
            // Communion cooldown is 1200 ticks (60 seconds), counted from the cast.
            p.getPersistentData().m_128356_(ready, now + 1_200L);
            return true;
        }
        // One merge per owner; a second concord while one runs is turned away.
        if (MERGES.containsKey(p.m_20148_())) return fail(p, "art_merging");
        LivingEntity aimed = BeastContract.aim(p);
        // The aimed mob must be one of the nearby pets, free of mounts, have a combat adapter, not
        // be merged already and have at least 90 pact intimacy; every refusal shows the intimacy
        // message.
        if (!(aimed instanceof Mob pet) || !pets.contains(pet) || pet.m_20159_()
            || pet.m_20160_() || adapter(pet) == null || pet.getPersistentData().m_128441_(MERGED)
            || pet.getPersistentData().m_128469_("YulingPact233").m_128451_("Intimacy") < 90) {
            return fail(p, "art_intimacy");
        }
        // Saves the four flags and the position before changing them so restore and joined can
        // undo the merge exactly.
        CompoundTag restore = new CompoundTag();
        restore.m_128379_("Invisible", pet.m_20145_());
        restore.m_128379_("NoAI", pet.m_21525_());
        restore.m_128379_("NoGravity", pet.m_20068_());
        restore.m_128379_("NoPhysics", pet.f_19794_);
        restore.m_128347_("X", pet.m_20185_());
        restore.m_128347_("Y", pet.m_20186_());
        restore.m_128347_("Z", pet.m_20189_());
        pet.getPersistentData().m_128365_(MERGED, restore);
        pet.m_6842_(true);
        // AI stays on here, since the lock goal below only runs while the pet's AI ticks.
        pet.m_21557_(false);
        pet.m_20242_(true);
        pet.f_19794_ = true;
        // The effect runs 40 ticks past the 600-tick merge so hidden() stays true until end
        // removes it, instead of lapsing first.
        pet.m_7292_(new MobEffectInstance(ModEffects.YULING_MERGE.get(), MERGE_TICKS + 40, 0, false, false, false));
        pet.m_6210_();
        pet.m_6710_(null);
        pet.m_21573_().m_26573_();
        pet.m_20256_(Vec3.f_82478_);
        Merge state = new Merge(p, pet);
        // Takes every goal flag and stays active while merged, so at priority -100 it outranks the
        // pet's own goals in both selectors; each tick it stops navigation.
        state.lock = new Goal() {
            { m_7021_(EnumSet.allOf(Flag.class)); }
            @Override public boolean m_8036_() { return merged(pet); }
            @Override public boolean m_8045_() { return merged(pet); }
            @Override public void m_8037_() { pet.m_21573_().m_26573_(); }
        };
        pet.f_21345_.m_25352_(-100, state.lock);
        pet.f_21346_.m_25352_(-100, state.lock);
        MERGES.put(p.m_20148_(), state);
        // Concord cooldown is 1800 ticks from the cast, longer than the 600-tick merge, so it is
        // still running when the merge ends.
        p.getPersistentData().m_128356_(ready, now + 1_800L);
        burst(pet);
        burst(p);
        // Applies the merged pet's attributes right away rather than waiting for the next 20-tick
        // update.
        update(p, d);
        return true;
    }

    /**
     * Always returns false so callers can return it straight from a refusal.
     */
    private static boolean fail(ServerPlayer p, String key) {
        p.m_5661_(Component.m_237115_("yuling.teldavo_cultivation." + key), true);
        return false;
    }

    public static boolean merged(Entity pet) {
        return pet.getPersistentData().m_128441_(MERGED);
    }

    /**
     * Reads the effect rather than the tag, so clientSize can use it on the client.
     */
    public static boolean hidden(LivingEntity pet) {
        return pet.m_21023_(ModEffects.YULING_MERGE.get());
    }

    /** Marks a pet as hidden while it is merged with its owner. */
    public static final class MergeEffect extends MobEffect {
        public MergeEffect() { super(MobEffectCategory.NEUTRAL, 0x4CCFA9); }
    }

    public static final class CommunionEffect extends MobEffect {
        public CommunionEffect() { super(MobEffectCategory.BENEFICIAL, 0x4CCFA9); }
    }

    /**
     * Undoes only what cast saved; position is left to the caller, which passes the saved
     * coordinates or the merge origin to placeRestored.
     */
    private static void restore(Mob pet) {
        if (!merged(pet)) return;
        CompoundTag r = pet.getPersistentData().m_128469_(MERGED);
        pet.m_6842_(r.m_128471_("Invisible"));
        pet.m_21557_(r.m_128471_("NoAI"));
        pet.m_20242_(r.m_128471_("NoGravity"));
        pet.f_19794_ = r.m_128471_("NoPhysics");
        pet.m_6710_(null);
        pet.m_20256_(Vec3.f_82478_);
        pet.getPersistentData().m_128473_(MERGED);
        pet.m_21195_(ModEffects.YULING_MERGE.get());
        pet.m_6210_();
    }

    /**
     * When the pet's owner holds a merge with this very pet, ends it through the owner so the map
     * and bonus are cleared too; otherwise only the pet's flags are undone.
     */
    public static void endForPet(Mob pet) {
        if (!merged(pet)) return;
        Merge m = MERGES.get(BeastPacts.owner(pet));
        if (m != null && m.pet == pet) end(m.owner);
        else restore(pet);
    }

    public static void end(ServerPlayer p) {
        Merge m = MERGES.remove(p.m_20148_());
        // A pet already removed from the level is left alone, but the owner's bonus is still
        // cleared below.
        if (m != null && !m.pet.m_213877_()) {
            m.pet.f_21345_.m_25363_(m.lock);
            m.pet.f_21346_.m_25363_(m.lock);
            restore(m.pet);
            placeRestored(m.pet, m.origin);
            burst(m.pet);
        }
        // Clearing the bonus syncs to the client only when setYulingBonus returns true.
        CultivationCapability.get(p).ifPresent(d -> { if (d.setYulingBonus(null, 0)) CapabilityEvents.syncToClient(p); });
    }

    /**
     * Searches square rings of radius 0 to 4 around the preferred spot, then around the current
     * one, each at heights 0 to 3 above, and moves the pet to the first box that passes the three
     * level checks; if none does, the pet stays where it is.
     */
    private static void placeRestored(Mob pet, Vec3 preferred) {
        Vec3 current = pet.m_20182_();
        for (Vec3 center : List.of(preferred, current)) for (int radius = 0; radius <= 4; radius++)
            for (int y = 0; y <= 3; y++) for (int x = -radius; x <= radius; x++)
                for (int z = -radius; z <= radius; z++) {
            // Keeps only cells on the ring's edge, so radius 2 tests the 16 outer cells and skips
            // the inner 9 already tried.
            if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
            Vec3 pos = center.m_82520_(x, y, z);
            AABB box = pet.m_6972_(pet.m_20089_()).m_20393_(pos);
            BlockPos min = BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_);
            BlockPos max = BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_);
            if (pet.m_9236_().m_46832_(min, max) && pet.m_9236_().m_6857_().m_61935_(box)
                && pet.m_9236_().m_45756_(pet, box)) {
                pet.m_146884_(pos);
                return;
            }
        }
    }

    /**
     * Rebuilds the owner's five-value bonus and body defense from scratch each call, so leaving
     * range, unequipping or dying drops them to zero.
     */
    public static void update(ServerPlayer p, CultivationData d) {
        int[] bonus = new int[5];
        int defense = 0;
        if (equipped(d) && p.m_6084_() && !nearby(p).isEmpty() && unlocked(d, Spell.BEAST_CONTRACT)) {
            boolean myriad = unlocked(d, Spell.MYRIAD_SPIRIT_BODY)
                && d.isSpellEnabled(Spell.MYRIAD_SPIRIT_BODY);
            // Each of the five values gets 3, or 11 while the toggled myriad body art is unlocked
            // and enabled.
            Arrays.fill(bonus, myriad ? 11 : 3);
            Merge m = MERGES.get(p.m_20148_());
            if (m != null) {
                BeastCombatant b = adapter(m.pet);
                if (b != null) {
                    int[] attrs = b.getEffectiveZhenyuanAttrs();
                    for (int i = 0; i < 5; i++) {
                        // Adds the merged pet's effective attributes, negatives counted as 0, in
                        // long arithmetic capped at Integer.MAX_VALUE.
                        bonus[i] = (int) Math.min(Integer.MAX_VALUE, (long) bonus[i] + Math.max(0, attrs[i]));
                    }
                    defense = b.getBodyDefense();
                }
            }
        }
        if (d.setYulingBonus(bonus, defense)) CapabilityEvents.syncToClient(p);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        // Runs once per player tick, after the tick, and only on the server.
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        CultivationData d = CultivationCapability.get(p).orElse(null);
        if (d == null) return;
        Merge m = MERGES.get(p.m_20148_());
        if (m != null) {
            // Ends the merge on owner death, loss of the technique or realm, the pet gone, dead,
            // in another level or passed to another owner, or once the 600 ticks run out.
            if (!p.m_6084_() || !equipped(d) || !unlocked(d, Spell.BEAST_CONCORD)
                || m.pet.m_213877_() || !m.pet.m_6084_() || m.pet.m_9236_() != p.m_9236_()
                || p.m_9236_().m_46467_() >= m.until
                || !p.m_20148_().equals(BeastPacts.owner(m.pet))) end(p);
            else {
                // Keep the merged pet on its owner every tick.
                m.pet.m_146884_(p.m_20182_());
                // Also resets motion and the hiding flags each tick, in case anything else changed
                // them during the tick.
                m.pet.m_20256_(Vec3.f_82478_);
                m.pet.f_19794_ = true;
                m.pet.m_20242_(true);
                m.pet.m_6842_(true);
            }
        }
        // The rest runs once a second, every 20 ticks of the player's own tick count.
        if (p.f_19797_ % 20 != 0) return;
        refresh(d);
        update(p, d);
        if (equipped(d) && unlocked(d, Spell.MYRIAD_SPIRIT_BODY)
            && d.isSpellEnabled(Spell.MYRIAD_SPIRIT_BODY)) {
            List<Mob> pets = nearby(p);
            if (!pets.isEmpty()) {
                // With myriad body active, heals the player and each nearby pet by 0.5% of max
                // health each second; a 20-health pet gains 0.1.
                p.m_5634_(p.m_21233_() * 0.005F);
                halo(p);
                for (Mob pet : pets) {
                    pet.m_5634_(pet.m_21233_() * 0.005F);
                    // Merged pets are hidden, so they get no halo.
                    if (!merged(pet)) halo(pet);
                }
            }
        }
        // Shows a halo on each visible nearby pet whose communion has not yet run out.
        for (Mob pet : nearby(p)) if (pet.getPersistentData().m_128454_(EMPOWER) > p.m_9236_().m_46467_()
                && !merged(pet)) halo(pet);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void share(LivingDamageEvent e) {
        // Only positive damage to a player with the pact at foundation building or higher is
        // shared, and the nested hit made below is skipped through TRANSFER.
        if (TRANSFER.get() || e.getAmount() <= 0 || !(e.getEntity() instanceof ServerPlayer p)) return;
        CultivationData d = CultivationCapability.get(p).orElse(null);
        if (!equipped(d) || d.getRealm().powerIndex() < Realm.FOUNDATION_BUILDING.powerIndex()) return;
        List<Mob> pets = nearby(p);
        if (pets.isEmpty()) return;
        Mob partner = pets.get(0);
        // The player keeps half and the nearest pet takes a quarter: 8 damage leaves the player 4
        // and deals the pet 2.
        float retained = e.getAmount() * 0.5F;
        float transferred = e.getAmount() * 0.25F;
        TRANSFER.set(true);
        try {
            // A new source of the same damage type is built from the original source's type.
            partner.m_6469_(new DamageSource(e.getSource().m_269150_()), transferred);
            e.setAmount(retained);
        } finally {
            // Reset in finally so an exception in the pet's damage cannot leave sharing switched
            // off for this thread.
            TRANSFER.set(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectMerge(LivingAttackEvent e) {
        // Cancels every attack on a merged entity unless it carries the damage tag tested here or
        // is the transfer from share.
        if (!e.getSource().m_269533_(DamageTypeTags.f_268738_) && YulingArts.merged(e.getEntity())
            && !Boolean.TRUE.equals(TRANSFER.get())) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void size(EntityEvent.Size e) {
        // Shrinks merged entities on the server, and on the client those flagged tiny by
        // clientSize, to a 0.01 box while keeping a 1.62 eye height.
        if (e.getEntity() instanceof LivingEntity l && (YulingArts.merged(l)
            || l.getPersistentData().m_128471_("YulingTiny234"))) {
            e.setNewSize(EntityDimensions.m_20398_(0.01F, 0.01F));
            e.setNewEyeHeight(1.62F);
        }
    }

    /** Client side: mirrors the merge effect into the tiny flag and refreshes the size on change. */
    @SubscribeEvent
    public static void clientSize(LivingEvent.LivingTickEvent e) {
        LivingEntity l = e.getEntity();
        if (!l.m_9236_().f_46443_) return;
        boolean was = l.getPersistentData().m_128471_("YulingTiny234");
        boolean now = hidden(l);
        // Writes the flag and refreshes dimensions only when the state flips, not on every tick.
        if (was != now) {
            l.getPersistentData().m_128379_("YulingTiny234", now);
            l.m_6210_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent e) {
        // Nothing may start targeting a merged entity.
        if (e.getNewTarget() != null && YulingArts.merged(e.getNewTarget())) e.setCanceled(true);
        else if (YulingArts.merged(e.getEntity()) && e.getNewTarget() != null) {
            UUID owner = BeastPacts.owner(e.getEntity());
            Merge m = MERGES.get(owner);
            // A merged pet may switch only to the target strike last chose; strike sets m.target
            // before setting the pet's target so that change passes here.
            if (m == null || !e.getNewTarget().m_20148_().equals(m.target)) e.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void strike(LivingDamageEvent e) {
        // Triggers when the owner of a merge deals real, non-transferred damage to a non-ally
        // within 64 blocks of the pet, at most once every 20 ticks.
        if (TRANSFER.get() || e.getAmount() <= 0
            || !(e.getSource().m_7639_() instanceof ServerPlayer p)
            || BeastPacts.allies(p, e.getEntity())) return;
        Merge m = MERGES.get(p.m_20148_());
        if (m == null || !m.pet.m_6084_() || m.skillAt > p.m_9236_().m_46467_()
            || m.pet.m_20280_(e.getEntity()) > 64.0 * 64.0) return;
        BeastCombatant beast = adapter(m.pet);
        if (beast == null) return;
        m.skillAt = p.m_9236_().m_46467_() + 20L;
        // Lineage spells, plus demon-blood spells for NPCs or learned arts for other pets.
        LinkedHashSet<Spell> knowledge = new LinkedHashSet<>(BeastKnowledgeRules.beastExclusiveSpellsFor(
            beast.beastLineage(), beast.getRealm()));
        if (m.pet instanceof WanderingCultivatorEntity n) {
            for (String id : n.getSpellIds()) {
                Spell s = Spell.byId(id);
                if (s != null && s.isDemonBloodSpell()) knowledge.add(s);
            }
        } else for (String id : BeastLearnedArts.learned(m.pet)) knowledge.add(Spell.byId(id));
        // The set keeps lineage spells first in insertion order and drops duplicates before the
        // automatic-combat filter.
        List<Spell> spells = knowledge.stream().filter(BeastLearnedArts::automaticCombat).toList();
        m.target = e.getEntity().m_20148_();
        m.pet.m_6710_(e.getEntity());
        // The target is set even when no spell can be cast.
        if (spells.isEmpty()) return;
        m.pet.m_7618_(EntityAnchorArgument.Anchor.EYES,
            e.getEntity().m_146892_());
        for (int i = 0; i < spells.size(); i++) {
            // Tries spells in a ring starting at nextSkill: with 3 spells and nextSkill 1, it
            // tries 1, then 2; if 2 casts, nextSkill becomes (1 + 1 + 1) % 3 = 0.
            Spell s = spells.get((m.nextSkill + i) % spells.size());
            if (!beast.knowsSpell(s)) continue;
            // A Mowu art on a Mowu pet counts as cast without any cast call; Jiangshi arts go
            // through begin; all others through tryCast.
            boolean cast = m.pet instanceof MowuEntity && MowuRules.isArt(s) ? true
                : JiangshiArts.isArt(s) ? JiangshiArts.begin(m.pet, s) : BeastSpellCaster.tryCast(beast, s);
            if (cast) {
                m.nextSkill = (m.nextSkill + i + 1) % spells.size();
                burst(p);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        // A pet that still carries the merge tag when it joins a server level has no live merge
        // after a reload, so it is undone and placed near its saved position.
        if (!e.getLevel().f_46443_ && e.getEntity() instanceof Mob pet && merged(pet)) {
            CompoundTag r = pet.getPersistentData().m_128469_(MERGED);
            Vec3 pos = new Vec3(r.m_128459_("X"), r.m_128459_("Y"), r.m_128459_("Z"));
            restore(pet);
            placeRestored(pet, pos);
        }
    }

    @SubscribeEvent public static void logout(
        PlayerEvent.PlayerLoggedOutEvent e) {
        // Logging out, changing dimension and dying each end the player's merge.
        if (e.getEntity() instanceof ServerPlayer p) end(p);
    }
    @SubscribeEvent public static void changed(
        PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) end(p);
    }
    @SubscribeEvent public static void died(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) end(p);
    }
    @SubscribeEvent public static void stopping(ServerStoppingEvent e) {
        // Iterates a copy because end removes entries from MERGES.
        for (Merge m : List.copyOf(MERGES.values())) end(m.owner);
        MERGES.clear();
    }

    private static void burst(LivingEntity e) {
        // Sends 20 particles around the entity, raised by 60% of its height up to 2 blocks.
        if (e.m_9236_() instanceof ServerLevel l) l.m_8767_(ParticleTypes.f_123810_,
            e.m_20185_(), e.m_20186_() + Math.min(2, e.m_20206_() * 0.6), e.m_20189_(), 20, 0.6, 0.8, 0.6, 0.035);
    }

    private static void halo(LivingEntity e) {
        if (!(e.m_9236_() instanceof ServerLevel l)) return;
        double y = e.m_20186_() + Math.min(1.8D, e.m_20206_() * 0.6D);
        for (int i = 0; i < 6; i++) {
            // Six points 60 degrees apart, alternating jade and gold, turning by 0.1 of a step
            // each game tick, on a ring 0.65 wide and 0.3 tall.
            double a = (l.m_46467_() * 0.1D + i) * Math.PI / 3.0D;
            l.m_8767_(i % 2 == 0 ? JADE : GOLD, e.m_20185_() + Math.cos(a) * 0.65,
                y + Math.sin(a) * 0.3, e.m_20189_() + Math.sin(a) * 0.65, 1, 0, 0, 0, 0);
        }
    }
}
