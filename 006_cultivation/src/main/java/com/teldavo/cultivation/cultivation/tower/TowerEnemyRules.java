/*
 * Creates and tags the tower's enemy bodies. create spawns the boss entity for index 0 and a wolf
 * otherwise, stores a binding tag under KEY in the entity's persistent data, and sets the realm,
 * position and name. createEndless reuses create and adds a clamped Rank387. marked and binding
 * read the tag back, projectedRealm turns Rank387 into a realm, and initializeProfile writes the
 * beast data of a new body.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class TowerEnemyRules {
    public static final String KEY = "TowerEnemy386";

    private TowerEnemyRules() {}

    public static boolean marked(Entity body) {
        // Type 10 is the NBT compound type, so only a body with a compound under KEY counts as
        // marked.
        return body != null && body.getPersistentData().m_128425_(KEY, 10);
    }

    public static CompoundTag binding(Entity body) {
        return body.getPersistentData().m_128469_(KEY);
    }

    /**
     * Floors 1 to 9 map straight to Realm ordinals, with the boss one higher: floor 3 gives
     * ordinal 3 and its boss ordinal 4.
     */
    public static Realm realm(int floor, boolean boss) {
        if (floor < 1 || floor > 9) {
            throw new IllegalArgumentException("Tower floor out of range");
        }
        return Realm.values()[floor + (boss ? 1 : 0)];
    }

    public static Mob create(ServerLevel level, UUID owner, UUID session, UUID fight,
                             int floor, int index, SubStage stage, Vec3 point) {
        boolean boss = index == 0;
        Mob body = boss ? ModEntities.XUANTING_SUANNI.get().m_20615_(level)
                : ModEntities.SHUANGYA_XUELANG.get().m_20615_(level);
        if (body == null) return null;
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Schema", 1);
        tag.m_128362_("Owner", owner);
        tag.m_128362_("Session", session);
        tag.m_128362_("Fight", fight);
        tag.m_128405_("Index", index);
        body.getPersistentData().m_128365_(KEY, tag);
        body.m_21530_();
        body.m_21557_(true);
        body.m_7678_(point.f_82479_, point.f_82480_, point.f_82481_, 180f, 0f);
        Realm realm = realm(floor, boss);
        if (body instanceof XuantingSuanniEntity suanni) {
            suanni.configureTowerEcho(realm, stage);
            // The arena anchor is at height 80, 12 blocks toward negative z from the spawn point.
            suanni.setArenaAnchor(BlockPos.m_274561_(point.f_82479_, 80.0, point.f_82481_ - 12.0), 25);
        } else if (body instanceof ShuangyaXuelangEntity wolf) {
            wolf.configureTowerEcho(realm, stage);
            // Wolves of one fight share a pack identity built from the fight and the owner.
            wolf.setPackIdentity(fight, owner);
        }
        body.m_6593_(Component.m_237110_(
                "tower.teldavo_cultivation." + (boss ? "boss_name" : "minion_name"),
                new Object[]{floor, realm.displayName()}));
        body.m_20340_(boss);
        return body;
    }

    /** 创建无限塔兽。 */
    public static Mob createEndless(ServerLevel level, UUID owner, UUID session, UUID fight,
                                    int rank, long wave, Vec3 point) {
        // Floor 9 with index 0 always takes the boss branch, which is what lets the cast below
        // hold.
        Mob body = create(level, owner, session, fight, 9, 0,
                SubStage.EARLY, point);
        if (body == null) return null;
        // Stored already clamped, so projectedRealm can read it without a range check.
        binding(body).m_128405_("Rank387", Math.max(0, Math.min(TowerEndless.maximumRank(), rank)));
        ((XuantingSuanniEntity) body).configureTowerEcho(Realm.TRUE_IMMORTAL,
                SubStage.EARLY);
        body.m_6593_(Component.m_237110_(
                "tower.teldavo_cultivation.endless_enemy",
                new Object[]{wave, TowerEndless.realm(rank).displayName()}));
        return body;
    }

    public static Realm projectedRealm(Entity body, Realm fallback) {
        CompoundTag tag = binding(body);
        // Type 3 is the NBT int type. Without a Schema 1 binding that holds Rank387, the caller's
        // fallback is returned, so endless bodies are judged by rank rather than their
        // TRUE_IMMORTAL echo.
        return marked(body) && tag.m_128451_("Schema") == 1 && tag.m_128425_("Rank387", 3)
                ? TowerEndless.realm(tag.m_128451_("Rank387")) : fallback;
    }

    /**
     * 仅服务端、尚未 tick 过的塔内实体可以初始化境界档案。
     */
    public static void initializeProfile(Entity body, Realm realm, SubStage stage) {
        if (!marked(body) || body.m_9236_().f_46443_ || body.f_19797_ != 0) {
            throw new IllegalStateException("Only new tower echoes may receive a profile");
        }
        // Realms from ordinal 1 up to TRUE_IMMORTAL are accepted, with any stage except PEAK.
        if (realm.ordinal() < 1
                || realm.ordinal() > Realm.TRUE_IMMORTAL.ordinal() || stage == SubStage.PEAK) {
            throw new IllegalArgumentException("Invalid tower profile");
        }
        CompoundTag profile = new CompoundTag();
        profile.m_128359_("realm", realm.id());
        profile.m_128356_("qiAccumulated", XuantingSuanniEntity.innateQiFor(realm, stage));
        profile.m_128379_("MetamorphosisComplete", true);
        // deserializeNBT replaces the body's beast data, seeding Qi from innateQiFor and marking
        // metamorphosis complete.
        BeastCapability.get(body).orElseThrow(() -> new IllegalStateException(
                "Missing beast capability")).deserializeNBT(profile);
    }
}
