// Stand-in for Minecraft's AgeableMob: a path-finding mob that grows from baby to adult.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    /** getBreedOffspring: the young of two parents (none unless a creature says so). */
    public AgeableMob m_142606_(net.minecraft.server.level.ServerLevel level, AgeableMob otherParent) {
        return getBreedOffspring(level, otherParent);
    }

    /** Runs when the creature's age crosses from young to grown. */
    protected void m_30232_() {
    }

    private int age;

    /** getAge: below 0 while young */
    public int m_146764_() {
        return age;
    }

    /** setAge: a negative age is young; crossing to 0 grows the creature up */
    public void m_146762_(int age) {
        boolean wasBaby = this.age < 0;
        this.age = age;
        if (wasBaby && age >= 0) {
            m_30232_();
        }
    }

    /** isBaby: young while the age is below 0 */
    @Override
    public boolean m_6162_() {
        return age < 0;
    }

    /** getBreedOffspring (readable name; reached through m_142606_): no young unless a creature says so */
    public AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level, AgeableMob otherParent) {
        return null;
    }

    /** The group data of a spawned herd: how many were spawned, and whether babies may be among them. */
    public static class AgeableMobGroupData implements SpawnGroupData {
        private int groupSize;
        private final boolean shouldSpawnBaby;
        private final float babySpawnChance;

        public AgeableMobGroupData(boolean shouldSpawnBaby, float babySpawnChance) {
            this.shouldSpawnBaby = shouldSpawnBaby;
            this.babySpawnChance = babySpawnChance;
        }

        public AgeableMobGroupData(boolean shouldSpawnBaby) {
            this(shouldSpawnBaby, 0.05F);
        }

        public AgeableMobGroupData(float babySpawnChance) {
            this(true, babySpawnChance);
        }

        /** getGroupSize */
        public int m_146777_() {
            return groupSize;
        }

        /** increaseGroupSizeByOne */
        public void m_146778_() {
            groupSize++;
        }

        /** isShouldSpawnBaby */
        public boolean m_146779_() {
            return shouldSpawnBaby;
        }

        /** getBabySpawnChance */
        public float m_146780_() {
            return babySpawnChance;
        }
    }

    /** ageUp(seconds, forced): moves the age the given seconds toward grown (a young creature grows up at 0) */
    public void m_146740_(int seconds, boolean forced) {
        int age = m_146764_();
        int step = seconds * 20;
        m_146762_(age < 0 ? Math.min(0, age + step) : Math.max(0, age - step));
    }

    /** setBaby: young (the usual 20 minutes from grown) or grown */
    public void m_6863_(boolean baby) {
        m_146762_(baby ? -24000 : 0);
    }

    /**
     * finalizeSpawn: in a spawned group the first member is grown; each later one is young at the
     * group's baby chance, when the group allows babies.
     */
    @Override
    public SpawnGroupData m_6518_(net.minecraft.world.level.ServerLevelAccessor level,
                                  net.minecraft.world.DifficultyInstance difficulty, MobSpawnType reason,
                                  SpawnGroupData spawnData, net.minecraft.nbt.CompoundTag dataTag) {
        if (spawnData instanceof AgeableMobGroupData group) {
            if (group.m_146779_() && group.m_146777_() > 0 && m_217043_().m_188501_() <= group.m_146780_()) {
                m_146762_(-24000);
            }
            group.m_146778_();
        }
        return super.m_6518_(level, difficulty, reason, spawnData, dataTag);
    }
}
