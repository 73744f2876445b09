package com.teldavo.cultivation;

import host.Launcher;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * After each test class the game goes back to the state it had once the mod was loaded, as each game test starts
 * in a fresh structure: the entities the class added are gone, and the player has its saved data, health,
 * effects, attributes, flags, abilities, food and an empty inventory with no item in use again. (Registered for every test class through
 * META-INF/services; static state of the mod's handlers is each test's own to set back.)
 */
public final class HostReset implements AfterAllCallback {
    private static Set<Entity> entities;
    private static CompoundTag saved;
    private static float health;
    private static boolean invulnerable;
    private static int food;
    private static float yaw;
    private static float pitch;
    /** The player's abilities (invulnerable, flying, may fly, builds instantly): a player left flying never lands. */
    private static boolean[] abilities;
    private static Map<Attribute, Double> bases;
    private static Map<Attribute, List<AttributeModifier>> modifiers;

    /** Takes the state to go back to; TestHost calls it once, right after the mod is loaded. */
    static void snapshot(Launcher host) {
        entities = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ServerLevel level : host.server.m_129785_()) {
            level.m_8583_().forEach(entities::add);
        }
        ServerPlayer player = host.player;
        saved = player.m_20240_(new CompoundTag());
        health = player.m_21223_();
        invulnerable = player.m_20147_();
        food = player.m_36324_().m_38702_();
        yaw = player.m_146908_();
        pitch = player.m_146909_();
        net.minecraft.world.entity.player.Abilities held = player.m_150110_();
        abilities = new boolean[] {held.f_35934_, held.f_35935_, held.f_35936_, held.f_35937_};
        bases = new LinkedHashMap<>();
        modifiers = new LinkedHashMap<>();
        attributes(player).forEach((attribute, values) -> {
            bases.put(attribute, values.m_22115_());
            modifiers.put(attribute, new ArrayList<>(values.m_22122_()));
        });
    }

    @Override
    public void afterAll(ExtensionContext context) {
        Launcher host = TestHost.current();
        if (host == null || saved == null) {
            return;
        }
        for (ServerLevel level : host.server.m_129785_()) {
            List<Entity> added = new ArrayList<>();
            level.m_8583_().forEach(entity -> {
                if (!entities.contains(entity) && !(entity instanceof ServerPlayer)) {
                    added.add(entity);
                }
            });
            added.forEach(Entity::m_146870_);
        }
        ServerPlayer player = host.player;
        player.m_21221_().clear();
        Map<Attribute, AttributeInstance> now = attributes(player);
        now.keySet().removeIf(attribute -> !bases.containsKey(attribute));
        now.forEach((attribute, values) -> {
            values.m_22100_(bases.get(attribute));
            List<UUID> kept = modifiers.get(attribute).stream().map(AttributeModifier::m_22209_).toList();
            new ArrayList<>(values.m_22122_()).stream().filter(m -> !kept.contains(m.m_22209_()))
                    .forEach(m -> values.m_22120_(m.m_22209_()));
            modifiers.get(attribute).stream().filter(m -> values.m_22111_(m.m_22209_()) == null).forEach(values::m_22125_);
        });
        CompoundTag data = player.getPersistentData();
        new ArrayList<>(data.m_128431_()).forEach(data::m_128473_);
        player.m_20258_(saved.m_6426_());
        player.m_146922_(yaw);
        player.m_146926_(pitch);
        player.m_5810_();
        player.m_150109_().m_6211_();
        player.m_36324_().m_38705_(food);
        player.m_20331_(invulnerable);
        player.m_21153_(health);
        net.minecraft.world.entity.player.Abilities held = player.m_150110_();
        held.f_35934_ = abilities[0];
        held.f_35935_ = abilities[1];
        held.f_35936_ = abilities[2];
        held.f_35937_ = abilities[3];
        held.invulnerable = abilities[0];
        held.flying = abilities[1];
        held.mayfly = abilities[2];
        held.instabuild = abilities[3];
        if (player.m_213877_()) {
            // A player killed during the class (a long tick leaves him to the world's creatures) stands alive again.
            player.revive();
            player.f_20919_ = 0;
            try {
                Field dead = LivingEntity.class.getDeclaredField("f_20890_");
                dead.setAccessible(true);
                dead.setBoolean(player, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            host.level.m_8834_(player);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<Attribute, AttributeInstance> attributes(LivingEntity entity) {
        try {
            Field field = LivingEntity.class.getDeclaredField("attributes");
            field.setAccessible(true);
            return (Map<Attribute, AttributeInstance>) field.get(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
