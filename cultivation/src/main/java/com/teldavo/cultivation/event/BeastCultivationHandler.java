package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastProgressionRules;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanEffects;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.registry.ModItems;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.util.TimeAccelerated;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.jetbrains.annotations.Nullable;

/**
 * Cultivating beasts: a beast with beast cultivation data gathers Qi each second, climbs
 * realms when its Qi pays for the next one, and its health and attack grow with its realm.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class BeastCultivationHandler {
    private BeastCultivationHandler() {}

    /** Ticks per cultivation step. */
    static final int STEP_TICKS = 20;

    /** Qi a beast of this realm gathers per step: one more per major rank. */
    public static long qiPerStep(Realm realm) {
        return realm == null ? 1L : 1L + Math.max(0, realm.majorRank());
    }

    /**
     * Brings a beast's attributes to its realm. The bases stay those its body sets: the realm's
     * health and the zhenyuan bonuses are modifiers that BeastZhenyuanEffects keeps (the beasts'
     * game tests: the base max health stays, the realm multiplier table is gone).
     */
    public static void applyRealmAttributes(LivingEntity mob, Realm realm) {
        if (mob instanceof BeastCombatant beast) BeastZhenyuanEffects.apply(mob, beast.getEffectiveZhenyuanAttrs());
    }

    /** The beast's cultivation, advanced by extra ticks when time is sped up; null for non-beasts. */
    @Nullable
    public static TimeAccelerated acceleratedProgress(LivingEntity entity) {
        if (entity == null) return null;
        BeastCultivationData data = BeastCapability.get(entity).orElse(null);
        if (data == null) return null;
        return new TimeAccelerated() {
            @Override
            public void advanceAcceleratedTicks(int ticks) {
                if (ticks <= 0) return;
                long steps = ticks / STEP_TICKS + (ticks % STEP_TICKS > 0 ? 1 : 0);
                updateBeast(entity, data, steps);
            }
        };
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || entity.f_19797_ % STEP_TICKS != 0) return;
        BeastCapability.get(entity).ifPresent(data -> updateBeast(entity, data, 1L));
    }

    /** A realm-locked beast (a boss, a sealed tower beast) never gathers Qi by itself. */
    public static boolean accumulatesEnvironmentalQi(LivingEntity entity) {
        if (entity == null || !BeastCapability.get(entity).isPresent()) return false;
        return !(entity instanceof BeastCombatant beast && beast.isRealmLocked());
    }

    /** Share of the way to the next realm one cultivation pill of each grade gives. */
    static double pillShare(net.minecraft.world.item.Item item) {
        if (item == ModItems.PILL_CULTIVATION_IMMORTAL.get()) return 1.0D;
        if (item == ModItems.PILL_CULTIVATION_SUPREME.get()) return 0.8D;
        if (item == ModItems.PILL_CULTIVATION_HIGH.get()) return 0.6D;
        if (item == ModItems.PILL_CULTIVATION_MID.get()) return 0.4D;
        if (item == ModItems.PILL_CULTIVATION_LOW.get()) return 0.2D;
        return 0.0D;
    }

    /**
     * Feeds a cultivation pill to a beast: it gives its share of the way to the next realm (a
     * top-grade pill the whole way) and the beast advances as far as its Qi pays. A beast in
     * combat refuses; other pills are not beast food. One pill is used up unless creative.
     */
    public static boolean feedCultivationPill(LivingEntity entity, ItemStack pill, boolean creative) {
        if (entity == null || pill == null || pill.m_41619_()) return false;
        double share = pillShare(pill.m_41720_());
        if (share <= 0.0D || entity instanceof Mob mob && mob.m_5448_() != null) return false;
        BeastCultivationData data = BeastCapability.get(entity).orElse(null);
        if (data == null) return false;
        Realm before = data.getRealm();
        long next = BeastProgressionRules.advanceCost(BeastProgressionRules.nextBeastRealm(before));
        long gap = Math.max(1L, next - data.getQiAccumulated());
        data.addQi((long) Math.ceil(gap * share));
        if (data.canAdvance()) data.advance();
        if (data.getRealm() != before) applyRealmAttributes(entity, data.getRealm());
        if (!creative) pill.m_41774_(1);
        return true;
    }

    static void updateBeast(LivingEntity entity, BeastCultivationData data, long steps) {
        if (!accumulatesEnvironmentalQi(entity)) return;
        Realm before = data.getRealm();
        data.addQi(qiPerStep(before) * steps);
        // A taotie climbs one realm a roll instead (TaotieFeeding.tryAdvance).
        if (data.canAdvance() && !(entity instanceof TaotieEntity)) data.advance();
        // A beast held at the Golden Core gate begins its metamorphosis (once; the handler keeps its clock).
        BeastMetamorphosisHandler.tryStart(entity, data);
        if (data.getRealm() != before) {
            applyRealmAttributes(entity, data.getRealm());
            emitAdvancementFeedback(entity);
        }
    }

    /**
     * A beast's advance shows in the world only, with no chat line: a burst of demonic aura and a
     * sound (the level-up chime, chosen) where it stands.
     */
    static void emitAdvancementFeedback(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        emitDemonBeastAura(level, entity);
        level.playSound(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_12275_, SoundSource.HOSTILE, 1.0F, 0.6F);
    }

    /** The burst: portal particles around the body (40, chosen). */
    static void emitDemonBeastAura(ServerLevel level, LivingEntity entity) {
        level.sendParticles(ParticleTypes.PORTAL, entity.m_20185_(), entity.m_20227_(0.5D), entity.m_20189_(),
                40, 0.6D, 0.8D, 0.6D, 0.1D);
    }

    /** As {@link #acceleratedProgress(LivingEntity)} for any entity; null for one that is not living. */
    @Nullable
    public static TimeAccelerated acceleratedProgress(net.minecraft.world.entity.Entity entity) {
        return entity instanceof LivingEntity living ? acceleratedProgress(living) : null;
    }
}
