package com.teldavo.cultivation.city;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Access to city defence state.
 */
public interface CityDefenseAccess {

    /** Roster entry of the entity, or null. */
    @Nullable
    Member member(Entity entity);

    /** City with the given id, or null. */
    @Nullable
    City city(ServerLevel level, String id);

    /** City containing the position, or null. */
    @Nullable
    City cityAt(ServerLevel level, BlockPos pos);

    /** Defenders of the city. */
    Iterable<java.util.UUID> defenders(ServerLevel level, String cityId);

    /** Records the death of a member. */
    boolean recordDeath(ServerLevel level, String cityId, java.util.UUID actor);

    /** Records destroyed blocks of the city. */
    void recordBlockDamage(ServerLevel level, String cityId, int changedBlocks);

    /** Mobilizes the city's lord. */
    void mobilizeLord(ServerLevel level, String cityId);

    /** Starts the evacuation of the city. */
    void evacuate(ServerLevel level, String cityId);

    enum Role {
        CIVILIAN, CULTIVATOR, PATROL, SENTRY, OPERATOR, LORD;

        /**
         * PATROL, SENTRY and OPERATOR are guards; CIVILIAN, CULTIVATOR and LORD are not.
         */
        public boolean guard() {
            return this == PATROL || this == SENTRY || this == OPERATOR;
        }
    }

    record Member(String cityId, Role role, BlockPos station,
                  @Nullable BlockPos machine, boolean reserve, List<BlockPos> patrol) {

        /**
         * A null station throws here, while machine may stay null; patrol is copied, so later
         * changes to the caller's list are not seen, and List.copyOf rejects a null list or null
         * elements.
         */
        public Member {
            station = station.m_7949_();
            machine = machine == null ? null : machine.m_7949_();
            patrol = List.copyOf(patrol);
        }

        public @Nullable BlockPos machine() {
            return machine;
        }
    }

    record City(String id, AABB bounds, List<BlockPos> exits, int initialResidents,
                int deadResidents, int deadMembers, int destroyedBlocks,
                boolean lordMobilized, boolean evacuating) {

        /**
         * Copied like patrol: a null list or null exit throws.
         */
        public City {
            exits = List.copyOf(exits);
        }
    }
}
