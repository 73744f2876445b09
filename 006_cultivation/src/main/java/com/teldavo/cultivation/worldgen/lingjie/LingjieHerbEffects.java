package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.event.QiTransferEntities;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class LingjieHerbEffects {
    public static final DeferredRegister<MobEffect> REG =
        DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "teldavo_cultivation");

    public static final class HerbEffect extends MobEffect {
        final int kind;
        HerbEffect(int kind, int color) {
            super(MobEffectCategory.BENEFICIAL, color);
            this.kind = kind;
        }
        /**
         * Ticks once every 20 ticks of remaining duration, and only for kind 0, qi_sap.
         */
        public boolean m_6584_(int duration, int amplifier) { return kind == 0 && duration % 20 == 0; }
        public void m_6742_(LivingEntity entity, int amplifier) {
            // Runs on the server only and gives 1 qi per tick call, so a 30 second effect gives
            // about 30 qi.
            if (entity.m_9236_().f_46443_ || kind != 0) return;
            QiTransferEntities.receive(entity, 1L);
        }
    }

    public static final String[] IDS = {"qi_sap", "spell_bloom", "spirit_ward", "soul_ward",
        "fire_ward", "ice_ward", "thunder_ward"};
    public static final List<RegistryObject<MobEffect>> TYPES = new ArrayList<>();
    static {
        // Parallel to IDS by index; both arrays must keep the same length, or the lookup fails
        // during registration.
        int[] colors = {0x74CECA, 0xD3AC5B, 0x96D9DC, 0xB491CF, 0xE18658, 0x9DDCE6, 0xBEB2EC};
        for (int i = 0; i < IDS.length; i++) {
            // Each lambda captures its own copy of the index, because the loop variable cannot be
            // captured.
            final int index = i;
            TYPES.add(REG.register("lingjie_" + IDS[i], () -> new HerbEffect(index, colors[index])));
        }
    }
    /**
     * Ids -1 and -2 map to CLEAR_MIND and DIVINE_STRIDE; zero and up index TYPES in IDS order, so
     * 4 is fire_ward.
     */
    public static MobEffect type(int id) {
        return id == -1 ? ModEffects.CLEAR_MIND.get()
            : id == -2 ? ModEffects.DIVINE_STRIDE.get() : TYPES.get(id).get();
    }

    /**
     * Row k lists the effect ids for herb kind k; SECONDS[k] is that kind's duration in seconds,
     * and both arrays must keep 18 entries.
     */
    public static final int[][] PROFILES = {
        {0}, {0, 2}, {0, 1}, {3}, {1}, {4, 1}, {5}, {6}, {2}, {4}, {-1}, {3, -1},
        {0, 5}, {1, 6}, {3, 0}, {2, 0}, {-2}, {6, 2}
    };
    public static final int[] SECONDS = {30, 20, 20, 30, 30, 30, 30, 30, 30, 40, 10, 10, 20, 20, 20, 20, 20, 20};

    public static void apply(LivingEntity entity, int kind) {
        if (entity.m_9236_().f_46443_) return;
        // Duration is seconds times 20 ticks; kind 5 gives fire_ward and spell_bloom for 600 ticks
        // each, and only DIVINE_STRIDE gets amplifier 1.
        for (int id : PROFILES[kind]) entity.m_7292_(new MobEffectInstance(type(id),
            SECONDS[kind] * 20, id == -2 ? 1 : 0));
    }

    /**
     * Low priority, so handlers at normal priority have already changed the amount this reads.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        float amount = event.getAmount();
        if (source.m_7639_() instanceof LivingEntity attacker)
            if (attacker.m_21023_(type(1)) && SpellDamageSourceHelper.isModSpell(source)) amount *= 1.08F;
        // Wards do not stack: the largest applicable reduction is used, from 10% for spirit_ward
        // up to 20% for the others.
        float reduction = 0.0F;
        if (target.m_21023_(type(2)) && SpellDamageSourceHelper.isModSpell(source)) reduction = 0.10F;
        if (target.m_21023_(type(3)) && SpellDamageSourceHelper.isSoulPath(source)) reduction = 0.20F;
        if (target.m_21023_(type(4)) && SpellDamageSourceHelper.matchesElement(source, SpellElement.FIRE))
            reduction = Math.max(reduction, 0.20F);
        if (target.m_21023_(type(5)) && SpellDamageSourceHelper.matchesElement(source, SpellElement.ICE))
            reduction = Math.max(reduction, 0.20F);
        if (target.m_21023_(type(6)) && SpellDamageSourceHelper.matchesElement(source, SpellElement.LIGHTNING))
            reduction = Math.max(reduction, 0.20F);
        // A 10 damage fire mod spell from a spell_bloom attacker against a fire_ward target
        // becomes 10 × 1.08 × 0.8 = 8.64.
        event.setAmount(amount * (1.0F - reduction));
    }
}
