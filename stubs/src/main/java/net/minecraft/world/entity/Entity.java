// Stand-in for Minecraft's Entity: identity, level and the Forge persistent data of a world object.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private Level level;
    protected UUID uuid = UUID.randomUUID();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = net.minecraft.util.Mth.m_216261_(f_19796_); // as the game does: drawn from the entity's random
        gatherCapabilities();
        m_8097_();
        // As the game does: an entity starts at its type's registered size (getDimensions below) and the eye height it gives.
        if (type != null && type.m_20678_() > 0.0F) {
            this.bbWidth = type.m_20678_();
            this.bbHeight = type.m_20679_();
            this.eyeHeight = m_6431_(Pose.STANDING, type.m_20680_());
        }
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    private boolean shiftKeyDown;

    /** isShiftKeyDown: the entity is sneaking (set by the host for the player). */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    /** getScoreboardName: the name scores are kept under (the UUID for plain entities). */
    public String m_6302_() {
        return m_20148_().toString();
    }

    /** getStringUUID */
    public String m_20149_() {
        return uuid.toString();
    }

    /** getId */
    public int m_19879_() {
        return assignedId != null ? assignedId : id;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** getName: the custom name when set, else the type's description */
    public Component m_7755_() {
        Component custom = m_7770_();
        if (custom != null) {
            return custom;
        }
        return m_6095_() != null ? m_6095_().m_20676_() : Component.m_237113_(getClass().getSimpleName());
    }

    /** sendSystemMessage */
    public void m_213846_(Component message) {
    }

    // Rotation: yaw (Y) and pitch (X) in degrees, with last tick's values (yRotO, xRotO).
    private float yRot;
    private float xRot;
    /** yRotO */
    public float f_19859_;
    /** xRotO */
    public float f_19860_;

    /** xo: last tick's x */
    public double f_19854_;
    /** yo: last tick's y */
    public double f_19855_;
    /** zo: last tick's z */
    public double f_19856_;
    /** tickCount: ticks this entity has lived */
    public int f_19797_;
    /** noPhysics: the entity passes through blocks (moved only by its own code). */
    public boolean f_19794_;

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot */
    public void m_146922_(float yaw) {
        this.yRot = yaw;
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** setXRot */
    public void m_146926_(float pitch) {
        this.xRot = pitch;
    }
    // Forge capabilities: the providers mods attach through AttachCapabilitiesEvent<Entity> when the entity is made.
    private final java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraftforge.common.capabilities.ICapabilityProvider> capabilities = new java.util.LinkedHashMap<>();
    private final java.util.List<Runnable> capabilityListeners = new java.util.ArrayList<>();
    private boolean capabilitiesValid = true;

    /** Posts AttachCapabilitiesEvent for this entity on the Forge bus and keeps the providers it gathered. */
    private void gatherCapabilities() {
        net.minecraftforge.event.AttachCapabilitiesEvent<Entity> event = new net.minecraftforge.event.AttachCapabilitiesEvent<>(Entity.class, this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        capabilities.putAll(event.getCapabilities());
        capabilityListeners.addAll(event.getListeners());
    }

    /** Forge: asks each attached provider in turn; empty once the capabilities are invalidated. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap, net.minecraft.core.Direction side) {
        if (!capabilitiesValid) {
            return net.minecraftforge.common.util.LazyOptional.empty();
        }
        for (net.minecraftforge.common.capabilities.ICapabilityProvider provider : capabilities.values()) {
            net.minecraftforge.common.util.LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) {
                return found;
            }
        }
        return net.minecraftforge.common.util.LazyOptional.empty();
    }

    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap) {
        return getCapability(cap, null);
    }

    /** Forge: the entity is removed (or replaced by its clone); its capabilities answer empty until revived. */
    public void invalidateCaps() {
        if (capabilitiesValid) {
            capabilitiesValid = false;
            capabilityListeners.forEach(Runnable::run);
        }
    }

    /** Forge: makes the capabilities answer again (the original player during PlayerEvent.Clone). */
    public void reviveCaps() {
        capabilitiesValid = true;
    }

    /** Forge: the saved form of every serializable attached capability, by its key (the entity's "ForgeCaps" tag). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public net.minecraft.nbt.CompoundTag serializeCaps() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        capabilities.forEach((key, provider) -> {
            if (provider instanceof net.minecraftforge.common.util.INBTSerializable s) {
                tag.m_128365_(key.toString(), s.serializeNBT());
            }
        });
        return tag;
    }

    /** Forge: loads the attached capabilities from a "ForgeCaps" tag made by serializeCaps. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void deserializeCaps(net.minecraft.nbt.CompoundTag tag) {
        capabilities.forEach((key, provider) -> {
            if (provider instanceof net.minecraftforge.common.util.INBTSerializable s && tag.m_128441_(key.toString())) {
                s.deserializeNBT(tag.m_128423_(key.toString()));
            }
        });
    }

    // Position and size: where the entity stands (feet), its bounding box width/height and eye height.
    private Vec3 position = Vec3.f_82478_;
    protected float bbWidth = 0.6F;
    protected float bbHeight = 1.8F;
    protected float eyeHeight = 1.8F * 0.85F;

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    /** getX */
    public double m_20185_() {
        return position.f_82479_;
    }

    /** getY */
    public double m_20186_() {
        return position.f_82480_;
    }

    /** getZ */
    public double m_20189_() {
        return position.f_82481_;
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.fixedBox = null;
        this.position = new Vec3(x, y, z);
    }

    /** blockPosition: the block holding the feet. */
    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    /** chunkPosition: the chunk holding the feet. */
    public net.minecraft.world.level.ChunkPos m_146902_() {
        return new net.minecraft.world.level.ChunkPos(m_20183_());
    }

    /** teleportTo(level, x, y, z, relative, yaw, pitch): moves the entity (into the level when it is another one);
     *  coordinates and angles named in relative are offsets from the current ones. */
    public boolean m_264318_(net.minecraft.server.level.ServerLevel target, double x, double y, double z,
            java.util.Set<RelativeMovement> relative, float yaw, float pitch) {
        double nx = relative.contains(RelativeMovement.X) ? position.f_82479_ + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? position.f_82480_ + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? position.f_82481_ + z : z;
        float nyaw = relative.contains(RelativeMovement.Y_ROT) ? m_146908_() + yaw : yaw;
        float npitch = relative.contains(RelativeMovement.X_ROT) ? m_146909_() + pitch : pitch;
        if (target != level) {
            if (level != null && level.entities().remove(this)) {
                onRemovedFromWorld();
            }
            // A player leaves the old level's player list and joins the new one's, as the game moves it between levels.
            if (level instanceof net.minecraft.server.level.ServerLevel from && this instanceof net.minecraft.server.level.ServerPlayer player
                    && from.m_6907_().remove(player)) {
                onRemovedFromWorld();
            }
            level = target;
            target.m_8847_(this);
        }
        m_6034_(nx, ny, nz);
        m_146922_(nyaw);
        m_146926_(npitch);
        return true;
    }

    /** getBoundingBox: the box of the entity's width and height standing on its position */
    public net.minecraft.world.phys.AABB m_20191_() {
        if (fixedBox != null) {
            return fixedBox;
        }
        return m_142242_();
    }

    /** distanceToSqr(point) */
    public double m_20238_(Vec3 point) {
        return position.m_82557_(point);
    }

    /** getBlockX */
    public int m_146903_() {
        return (int) Math.floor(position.f_82479_);
    }

    /** getBlockY */
    public int m_146904_() {
        return (int) Math.floor(position.f_82480_);
    }

    /** getBlockZ */
    public int m_146907_() {
        return (int) Math.floor(position.f_82481_);
    }

    /** getEyeY */
    public double m_20188_() {
        return position.f_82480_ + eyeHeight;
    }

    /** invulnerableTime: ticks left in which further hurts are ignored */
    public int f_19802_;

    /** isPickable: whether hits and aiming can pick this entity (living entities can; plain ones not) */
    public boolean m_6087_() {
        return isPickable();
    }

    /** isPickable (readable name; overridden by newer subclasses, reached through m_6087_) */
    public boolean isPickable() {
        return false;
    }

    /** isPassengerOfSameVehicle */
    public boolean m_20365_(Entity other) {
        return vehicle != null && other != null && vehicle == other.vehicle;
    }

    /** hasPassenger(entity): whether the entity rides this one */
    public boolean m_20363_(Entity passenger) {
        return passenger != null && passenger.vehicle == this;
    }

    /** getBbWidth */
    public float m_20205_() {
        return bbWidth;
    }

    /** getBbHeight */
    public float m_20206_() {
        return bbHeight;
    }

    /** getEyeHeight */
    public float m_20192_() {
        return eyeHeight;
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(position.f_82479_, position.f_82480_ + eyeHeight, position.f_82481_);
    }

    /** getLookAngle: the unit view vector from pitch (xRot) and yaw (yRot). */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(m_146909_());
        double yaw = Math.toRadians(-m_146908_());
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    private final net.minecraft.nbt.CompoundTag persistentData = new net.minecraft.nbt.CompoundTag();

    /** Forge getPersistentData: free-form data that mods keep on the entity (saved with it). */
    public net.minecraft.nbt.CompoundTag getPersistentData() {
        return persistentData;
    }

    private Vec3 deltaMovement = Vec3.f_82478_;

    /** hurtMarked: the velocity changed and must be sent to clients */
    public boolean f_19864_;

    /** push: adds to the velocity */
    public void m_5997_(double x, double y, double z) {
        this.deltaMovement = deltaMovement.m_82520_(x, y, z);
    }

    /** thunderHit: struck by a lightning bolt, the entity catches fire (8 seconds) and takes the bolt's damage as lightning */
    public void m_8038_(net.minecraft.server.level.ServerLevel level, LightningBolt lightning) {
        m_20254_(8);
        m_6469_(m_269291_().m_269548_(), lightning.getDamage());
    }

    /** hurt: plain entities take no damage (living ones override) */
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    /** isAlliedTo: both are on the same scoreboard team */
    public boolean m_7307_(Entity other) {
        net.minecraft.world.scores.Team team = m_5647_();
        return team != null && other != null && team == other.m_5647_();
    }

    /** getTeam: the scoreboard team this entity's entry (m_6302_) is on, or null */
    public net.minecraft.world.scores.Team m_5647_() {
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            return serverLevel.m_6188_().teamOf(m_6302_());
        }
        return null;
    }

    private int remainingFireTicks;
    private int ticksFrozen;

    /** setRemainingFireTicks */
    public void m_7311_(int ticks) {
        this.remainingFireTicks = ticks;
    }

    /** setSecondsOnFire: burns for at least this many seconds. */
    public void m_20254_(int seconds) {
        m_7311_(Math.max(remainingFireTicks, seconds * 20));
    }

    /** getRemainingFireTicks */
    public int m_20094_() {
        return remainingFireTicks;
    }

    /** getY(scale): the height at that fraction of the entity's height above its feet */
    public double m_20227_(double scale) {
        return m_20186_() + bbHeight * scale;
    }

    /** clearFire: the entity stops burning */
    public void m_20095_() {
        m_7311_(0);
    }

    /** hurtMarked: the entity's motion changed this tick and must be sent to clients */
    public boolean f_19812_;

    /** setTicksFrozen */
    public void m_146917_(int ticks) {
        this.ticksFrozen = ticks;
    }

    /** getTicksFrozen */
    public int m_146888_() {
        return ticksFrozen;
    }

    /** getDeltaMovement: the velocity in blocks per tick. */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** setDeltaMovement */
    public void m_20334_(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    // Standing, life and riding state, as the client code reads it.
    private boolean onGround;
    private boolean removed;
    private Entity vehicle;

    /** distanceToSqr(entity): squared distance between the two positions */
    public double m_20280_(Entity other) {
        return m_20182_().m_82557_(other.m_20182_());
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** setOnGround */
    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    /** setOnGround (readable name of m_6853_). */
    public void setOnGround(boolean onGround) { m_6853_(onGround); }

    /** displayFireAnimation: whether the burning overlay is drawn (while on fire). */
    public boolean m_6051_() { return m_6060_(); }

    /** canChangeDimensions: whether portals may move this entity. */
    public boolean m_6072_() { return true; }

    /** isAlive */
    public boolean m_6084_() {
        return !removed;
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** isPassenger: riding a vehicle */
    public boolean m_20159_() {
        return vehicle != null;
    }

    /**
     * move: the entity goes as far along the movement as the blocks' collision shapes let it (up first, then the
     * larger sideways axis, stepping up to its step height onto what blocks it on the ground); a blocked axis loses its
     * motion, a body that lands stands on the ground, and the distance it fell is counted, then handed to the block it
     * lands on (fallOn, on the server).
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (f_19794_ || noPhysics || m_9236_() == null) {
            m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
            return;
        }
        net.minecraft.world.phys.AABB box = m_20191_();
        java.util.List<net.minecraft.world.phys.AABB> blocks = collisionBoxes(box.m_82369_(movement).m_82400_(1.0E-7D).m_82377_(0.0D, m_274421_(), 0.0D));
        net.minecraft.world.phys.Vec3 allowed = collide(blocks, box, movement);
        boolean stoppedSideways = allowed.f_82479_ != movement.f_82479_ || allowed.f_82481_ != movement.f_82481_;
        if (stoppedSideways && m_274421_() > 0.0F && (m_20096_() || movement.f_82480_ < 0.0D && allowed.f_82480_ != movement.f_82480_)) {
            // Step up: lifted by the step height, across, then down onto what is there.
            net.minecraft.world.phys.Vec3 up = collide(blocks, box, new net.minecraft.world.phys.Vec3(0.0D, m_274421_(), 0.0D));
            net.minecraft.world.phys.Vec3 across = collide(blocks, box.m_82383_(up), new net.minecraft.world.phys.Vec3(movement.f_82479_, 0.0D, movement.f_82481_));
            net.minecraft.world.phys.Vec3 lifted = up.m_82549_(across);
            net.minecraft.world.phys.Vec3 down = collide(blocks, box.m_82383_(lifted), new net.minecraft.world.phys.Vec3(0.0D, -up.f_82480_ + Math.min(0.0D, movement.f_82480_), 0.0D));
            net.minecraft.world.phys.Vec3 stepped = lifted.m_82549_(down);
            if (across.m_165924_() > allowed.m_165924_() + 1.0E-7D) {
                allowed = stepped;
            }
        }
        m_6034_(m_20185_() + allowed.f_82479_, m_20186_() + allowed.f_82480_, m_20189_() + allowed.f_82481_);
        boolean xBlocked = allowed.f_82479_ != movement.f_82479_;
        boolean zBlocked = allowed.f_82481_ != movement.f_82481_;
        f_19862_ = xBlocked || zBlocked;
        f_19863_ = allowed.f_82480_ != movement.f_82480_;
        m_6853_(f_19863_ && movement.f_82480_ < 0.0D);
        net.minecraft.core.BlockPos below = net.minecraft.core.BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2D, m_20189_());
        if (m_20096_()) {
            if (f_19789_ > 0.0F && !m_9236_().f_46443_) {
                net.minecraft.world.level.block.state.BlockState state = m_9236_().m_8055_(below);
                state.m_60734_().m_142072_(m_9236_(), state, below, this, f_19789_);
            }
            f_19789_ = 0.0F;
        } else if (allowed.f_82480_ < 0.0D) {
            f_19789_ -= (float) allowed.f_82480_;
        }
        net.minecraft.world.phys.Vec3 v = m_20184_();
        m_20334_(xBlocked ? 0.0D : v.f_82479_, f_19863_ ? 0.0D : v.f_82480_, zBlocked ? 0.0D : v.f_82481_);
    }

    /** The collision boxes of the blocks in the area, read from the level that shows the blocks (loading their chunks). */
    private java.util.List<net.minecraft.world.phys.AABB> collisionBoxes(net.minecraft.world.phys.AABB area) {
        net.minecraft.world.level.Level level = m_9236_().blockView != null ? m_9236_().blockView : m_9236_();
        java.util.List<net.minecraft.world.phys.AABB> boxes = new java.util.ArrayList<>();
        for (int x = (int) Math.floor(area.f_82288_); x <= (int) Math.floor(area.f_82291_); x++) {
            for (int y = (int) Math.floor(area.f_82289_); y <= (int) Math.floor(area.f_82292_); y++) {
                for (int z = (int) Math.floor(area.f_82290_); z <= (int) Math.floor(area.f_82293_); z++) {
                    net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
                    net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()) {
                        continue;
                    }
                    net.minecraft.world.phys.shapes.VoxelShape shape = state.m_60734_().m_5939_(state, level, pos,
                            net.minecraft.world.phys.shapes.CollisionContext.m_82750_(this));
                    if (!shape.m_83281_()) {
                        shape.m_83216_(x, y, z).m_83299_().forEach(boxes::add);
                    }
                }
            }
        }
        return boxes;
    }

    /** How far the box goes along the movement among the boxes: the up-down axis first, then the larger sideways one. */
    private static net.minecraft.world.phys.Vec3 collide(java.util.List<net.minecraft.world.phys.AABB> blocks, net.minecraft.world.phys.AABB box,
            net.minecraft.world.phys.Vec3 movement) {
        double y = clip(blocks, box, 1, movement.f_82480_);
        box = box.m_82386_(0.0D, y, 0.0D);
        boolean zFirst = Math.abs(movement.f_82479_) < Math.abs(movement.f_82481_);
        double x = 0.0D;
        double z = 0.0D;
        if (zFirst) {
            z = clip(blocks, box, 2, movement.f_82481_);
            box = box.m_82386_(0.0D, 0.0D, z);
        }
        x = clip(blocks, box, 0, movement.f_82479_);
        box = box.m_82386_(x, 0.0D, 0.0D);
        if (!zFirst) {
            z = clip(blocks, box, 2, movement.f_82481_);
        }
        return new net.minecraft.world.phys.Vec3(x, y, z);
    }

    /** The part of the offset along the axis (0 x, 1 y, 2 z) that no box stops; a box the moving one already overlaps stops nothing. */
    private static double clip(java.util.List<net.minecraft.world.phys.AABB> blocks, net.minecraft.world.phys.AABB box, int axis, double offset) {
        if (Math.abs(offset) < 1.0E-7D) {
            return 0.0D;
        }
        double[] lo = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] hi = {box.f_82291_, box.f_82292_, box.f_82293_};
        for (net.minecraft.world.phys.AABB b : blocks) {
            double[] blo = {b.f_82288_, b.f_82289_, b.f_82290_};
            double[] bhi = {b.f_82291_, b.f_82292_, b.f_82293_};
            boolean across = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && !(bhi[other] - 1.0E-7D > lo[other] && blo[other] + 1.0E-7D < hi[other])) {
                    across = false;
                }
            }
            if (!across) {
                continue;
            }
            if (offset > 0.0D && blo[axis] >= hi[axis] - 1.0E-7D) {
                offset = Math.min(offset, Math.max(0.0D, blo[axis] - hi[axis]));
            } else if (offset < 0.0D && bhi[axis] <= lo[axis] + 1.0E-7D) {
                offset = Math.max(offset, Math.min(0.0D, bhi[axis] - lo[axis]));
            }
        }
        return offset;
    }

    /** getVehicle */
    public Entity m_20202_() {
        return vehicle;
    }

    /** startRiding(vehicle, force): rides the vehicle; false when it is this entity or none */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == null || vehicle == this) {
            return false;
        }
        if (this.vehicle != null) {
            m_8127_();
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    /** Host: the client's copy of a rider names its vehicle without joining the vehicle's riders (the client shows the server's entities). */
    public void hostRide(Entity vehicle) {
        this.vehicle = vehicle;
    }

    /** stopRiding */
    public void m_8127_() {
        if (this.vehicle != null) {
            this.vehicle.passengers.remove(this);
        }
        this.vehicle = null;
    }

    /** isRemoved */
    public boolean m_213877_() {
        return removed;
    }

    /** discard: removes the entity from its level for good (as remove(DISCARDED), so an entity's own remove hears of it). */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** The removal itself: the reason of the first removal is kept. */
    private void removeFromLevel(RemovalReason reason) {
        // A vehicle killed or discarded lets its riders off, as the game's removal does.
        if (reason.m_146965_()) m_20153_();
        if (!removed || removalReason == null) removalReason = reason;
        removed = true;
        if (level != null && level.entities().remove(this)) {
            // As Forge does, the level tells who listens that the entity left it.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(this, level));
            onRemovedFromWorld();
        }
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION;

        /** shouldDestroy: the entity is gone for good (killed or discarded) */
        public boolean m_146965_() {
            return this == KILLED || this == DISCARDED;
        }

        /** shouldDestroy (readable name) */
        public boolean shouldDestroy() {
            return m_146965_();
        }

        /** shouldSave: the entity is kept in storage (unloaded with its chunk) */
        public boolean m_146966_() {
            return this == UNLOADED_TO_CHUNK;
        }
    }

    private RemovalReason removalReason;

    /** remove: takes the entity out of its level for the given reason. */
    public void m_142687_(RemovalReason reason) {
        removeFromLevel(reason);
    }

    /** getRemovalReason: why the entity was removed (null while it is in its level). */
    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** lookAt: turns the entity so that its anchor (feet or eyes) faces the point. */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_;
        double dy = target.f_82480_ - from.f_82480_;
        double dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
    }

    /** random: this entity's random source. */
    protected final net.minecraft.util.RandomSource f_19796_ = net.minecraft.util.RandomSource.m_216327_();

    /** getDimensions: the hitbox size in a pose. */
    public EntityDimensions m_6972_(Pose pose) {
        return getDimensions(pose);
    }

    /** getDimensions (readable name; overridden by newer subclasses, reached through m_6972_) */
    public EntityDimensions getDimensions(Pose pose) {
        // The type's registered size (EntityType.Builder sized); a type built without one keeps 0.6 x 1.8.
        return type != null && type.m_20678_() > 0.0F ? type.m_20680_() : EntityDimensions.m_20395_(0.6F, 1.8F);
    }

    /** getStandingEyeHeight */
    protected float m_6431_(Pose pose, EntityDimensions dimensions) {
        return getStandingEyeHeight(pose, dimensions);
    }

    /** getStandingEyeHeight (readable name; reached through m_6431_) */
    protected float getStandingEyeHeight(Pose pose, EntityDimensions dimensions) {
        return dimensions.f_20378_ * 0.85F;
    }

    /** canBeCollidedWith: whether other entities collide with this one as with a solid. */
    public boolean m_5829_() {
        return false;
    }

    /** isAttackable: whether the entity can be attacked at all (effects and markers say no) */
    public boolean m_6097_() {
        return true;
    }

    /** push: another entity pushed against this one. */
    public void m_7334_(Entity entity) {
    }

    /** canBeHitByProjectile: a living pickable entity (the mod's entities override it). */
    public boolean m_271807_() {
        return m_6084_() && m_6087_();
    }

    /** fireImmune */
    public boolean m_5825_() {
        return false;
    }

    /**
     * shouldBeSaved: as a chunk root, unless removed for good (only an unload to its chunk keeps
     * it), riding something, or the vehicle of just one player.
     */
    public boolean m_142391_() {
        if (removalReason != null && removalReason != RemovalReason.UNLOADED_TO_CHUNK) return false;
        return !m_20159_() && (!m_20160_() || !(m_20197_().size() == 1 && m_20197_().get(0) instanceof net.minecraft.world.entity.player.Player));
    }

    /** getPickRadius: how far beyond its box the entity can be picked. */
    public float m_6143_() {
        return 0.0F;
    }

    /** How a rider is moved to its seat: the rider and the coordinates it goes to. */
    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity passenger, double x, double y, double z);
    }

    /** positionRider: puts a rider on this entity's seat. */
    protected void m_19956_(Entity passenger, MoveFunction callback) {
        callback.m_20372_(passenger, m_20185_(), m_20186_(), m_20189_());
    }

    /** getDismountLocationForPassenger: where a rider stands on getting off. */
    public Vec3 m_7688_(LivingEntity passenger) {
        return new Vec3(m_20185_(), m_20186_(), m_20189_());
    }

    /** onSyncedDataUpdated: a synced data value changed. */
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
        onSyncedDataUpdated(key);
    }

    /** onSyncedDataUpdated (readable name; reached through m_7350_) */
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
    }

    /** shouldRenderAtSqrDistance: whether the client draws the entity at this squared distance. */
    public boolean m_6783_(double distanceSqr) {
        return distanceSqr < 64.0 * 64.0;
    }

    /** causeFallDamage: a plain entity takes none. */
    public boolean m_142535_(float distance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return false;
    }

    /** Whether this entity can go through a portal to another dimension. */
    public boolean m_6040_() {
        return true;
    }

    /** playStepSound */
    protected void m_7355_(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
    }

    /** getAddEntityPacket: the packet that spawns this entity on clients. */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> m_5654_() {
        return getAddEntityPacket();
    }

    /** getAddEntityPacket (readable name; reached through m_5654_) */
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getAddEntityPacket() {
        return net.minecraftforge.network.NetworkHooks.getEntitySpawningPacket(this);
    }

    private boolean noGravity;

    /** isNoGravity */
    public boolean m_20068_() {
        return noGravity;
    }

    /** setNoGravity */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** xo, yo, zo: last tick's position (for interpolation) */
    public double f_19790_;
    public double f_19791_;
    public double f_19792_;
    /** fallDistance */
    public float f_19789_;
    private boolean sprinting;

    /** getPosition(partialTick): position interpolated from last tick's */
    public final Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19790_ + (m_20185_() - f_19790_) * partialTick, f_19791_ + (m_20186_() - f_19791_) * partialTick,
                f_19792_ + (m_20189_() - f_19792_) * partialTick);
    }

    /** getEyePosition(partialTick) */
    public final Vec3 m_20299_(float partialTick) {
        return m_20318_(partialTick).m_82520_(0.0, m_20192_(), 0.0);
    }

    /** isSprinting */
    public boolean m_20142_() {
        return sprinting;
    }

    /** setSprinting */
    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** getViewVector(partialTick): the unit look vector */
    public Vec3 m_20252_(float partialTick) {
        if (partialTick == 1.0F) return m_20154_();
        // Between last tick's rotation (f_19860_, f_19859_) and the current one.
        double pitch = Math.toRadians(f_19860_ + (m_146909_() - f_19860_) * partialTick);
        double yaw = Math.toRadians(-(f_19859_ + (m_146908_() - f_19859_) * partialTick));
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    /** entityData: the synced fields (readable name, as newer subclasses reach them) */
    protected final net.minecraft.network.syncher.SynchedEntityData entityData = new net.minecraft.network.syncher.SynchedEntityData();
    /** entityData: the synced fields, as subclasses reach them */
    protected final net.minecraft.network.syncher.SynchedEntityData f_19804_ = entityData;
    private boolean customNameVisible;

    /** getEntityData */
    public net.minecraft.network.syncher.SynchedEntityData m_20088_() {
        return entityData;
    }

    /** setCustomNameVisible */
    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    /** load: reads the UUID, the position ("Pos", three doubles), the velocity ("Motion") and the yaw and pitch ("Rotation") when present */
    public void m_20258_(net.minecraft.nbt.CompoundTag tag) {
        if (tag.m_128403_("UUID")) {
            this.uuid = tag.m_128342_("UUID");
        }
        if (tag.m_128441_("ForgeData")) {
            persistentData.m_128391_(tag.m_128469_("ForgeData"));
        }
        if (tag.m_128441_("ForgeCaps")) {
            deserializeCaps(tag.m_128469_("ForgeCaps"));
        }
        if (tag.m_128441_("Pos")) {
            net.minecraft.nbt.ListTag pos = tag.m_128437_("Pos", 6);
            if (pos.size() == 3) {
                m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
            }
        }
        m_20242_(tag.m_128471_("NoGravity"));
        if (tag.m_128441_("Motion")) {
            net.minecraft.nbt.ListTag motion = tag.m_128437_("Motion", 6);
            if (motion.size() == 3) {
                m_20256_(new Vec3(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2)));
            }
        }
        if (tag.m_128441_("Rotation")) {
            net.minecraft.nbt.ListTag rotation = tag.m_128437_("Rotation", 6);
            if (rotation.size() == 2) {
                m_146922_((float) rotation.m_128772_(0));
                m_146926_((float) rotation.m_128772_(1));
            }
        }
        m_7378_(tag);
    }
    /** saveWithoutId: the position ("Pos"), the velocity ("Motion"), the yaw and pitch ("Rotation"), the Forge persistent data ("ForgeData") and the attached capabilities ("ForgeCaps"); returns the tag */
    public net.minecraft.nbt.CompoundTag m_20240_(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
        pos.add(net.minecraft.nbt.DoubleTag.m_128500_(m_20185_()));
        pos.add(net.minecraft.nbt.DoubleTag.m_128500_(m_20186_()));
        pos.add(net.minecraft.nbt.DoubleTag.m_128500_(m_20189_()));
        tag.m_128365_("Pos", pos);
        net.minecraft.nbt.ListTag motion = new net.minecraft.nbt.ListTag();
        motion.add(net.minecraft.nbt.DoubleTag.m_128500_(m_20184_().f_82479_));
        motion.add(net.minecraft.nbt.DoubleTag.m_128500_(m_20184_().f_82480_));
        motion.add(net.minecraft.nbt.DoubleTag.m_128500_(m_20184_().f_82481_));
        tag.m_128365_("Motion", motion);
        net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
        rotation.add(net.minecraft.nbt.DoubleTag.m_128500_(m_146908_()));
        rotation.add(net.minecraft.nbt.DoubleTag.m_128500_(m_146909_()));
        tag.m_128365_("Rotation", rotation);
        tag.m_128362_("UUID", uuid);
        if (m_20068_()) {
            tag.m_128379_("NoGravity", true);
        }
        if (!persistentData.m_128456_()) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        net.minecraft.nbt.CompoundTag caps = serializeCaps();
        if (!caps.m_128456_()) {
            tag.m_128365_("ForgeCaps", caps);
        }
        m_7380_(tag);
        // A vehicle saves its riders inside it (EntityType.m_20645_ seats them again).
        if (m_20160_()) {
            net.minecraft.nbt.ListTag passengers = new net.minecraft.nbt.ListTag();
            for (Entity passenger : m_20197_()) {
                net.minecraft.nbt.CompoundTag rider = new net.minecraft.nbt.CompoundTag();
                if (passenger.m_20223_(rider)) passengers.add(rider);
            }
            if (!passengers.isEmpty()) tag.m_128365_("Passengers", passengers);
        }
        return tag;
    }

    /** addAdditionalSaveData: the subclass's own fields, written by saveWithoutId */
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        addAdditionalSaveData(tag);
    }

    /** addAdditionalSaveData (readable name; reached through m_7380_) */
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    /** readAdditionalSaveData: the subclass's own fields, read by load */
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        readAdditionalSaveData(tag);
    }

    /** readAdditionalSaveData (readable name; reached through m_7378_) */
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
    }

    /** tick: one game tick of this entity (the level raises f_19797_ before it) */
    public void m_8119_() {
        tickCount = f_19797_;
        // As the level and baseTick do: last tick's position and rotation are the ones the entity starts this tick with.
        f_19854_ = m_20185_();
        f_19855_ = m_20186_();
        f_19856_ = m_20189_();
        f_19859_ = m_146908_();
        f_19860_ = m_146909_();
        tick();
    }

    /** tick (readable name; overridden by newer subclasses, reached through m_8119_) */
    public void tick() {
    }

    /** defineSynchedData: subclasses define their synced fields */
    protected void m_8097_() {
        defineSynchedData();
    }

    /** defineSynchedData (readable name; reached through m_8097_) */
    protected void defineSynchedData() {
    }

    /** moveTo(x, y, z, yaw, pitch) */
    public void m_7678_(double x, double y, double z, float yaw, float pitch) {
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        m_146922_(yaw);
        m_146926_(pitch);
    }

    /** setUUID */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    // Forge: whether the entity is in its level's entity storage.
    private boolean addedToWorld;

    /** onAddedToWorld (Forge): called when the entity joins a level */
    public void onAddedToWorld() {
        addedToWorld = true;
    }

    /** onRemovedFromWorld (Forge): called when the entity leaves its level */
    public void onRemovedFromWorld() {
        addedToWorld = false;
    }

    /** isAddedToWorld (Forge) */
    public final boolean isAddedToWorld() {
        return addedToWorld;
    }

    // Scoreboard tags.
    private final java.util.Set<String> tags = new java.util.HashSet<>();

    /** getServer: the server of a server level, null on the client */
    public net.minecraft.server.MinecraftServer m_20194_() {
        return level instanceof net.minecraft.server.level.ServerLevel server ? server.m_7654_() : null;
    }

    /** distanceTo(entity) */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** teleportTo(x, y, z) */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    /** setPos(Vec3) */
    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** setPosRaw(Vec3 as x, y, z) */
    public void m_20219_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** spawnAtLocation(stack): drops the stack as an item entity here; null for an empty stack or no level */
    public net.minecraft.world.entity.item.ItemEntity m_19983_(net.minecraft.world.item.ItemStack stack) {
        if (stack == null || stack.m_41619_() || level == null) {
            return null;
        }
        net.minecraft.world.entity.item.ItemEntity item =
                new net.minecraft.world.entity.item.ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack);
        if (capturedDrops != null) {
            capturedDrops.add(item);
            return item;
        }
        level.m_7967_(item);
        return item;
    }

    /** Forge's captured drops: while set (a dying creature's loot), spawnAtLocation collects here instead of the level. */
    private java.util.Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    /** captureDrops(drops): starts (a collection) or ends (null) capturing; returns the previous collection */
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(
            java.util.Collection<net.minecraft.world.entity.item.ItemEntity> drops) {
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> previous = capturedDrops;
        capturedDrops = drops;
        return previous;
    }

    /** addTag: false when the entity had the tag */
    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    /** getTags */
    public java.util.Set<String> m_19880_() {
        return tags;
    }

    /** isPushable: whether other entities push this one */
    public boolean m_6094_() {
        return false;
    }

    /** isInWater: a block the body overlaps (its box shrunk by 0.001, as the game does) holds water that reaches above the feet */
    public boolean m_20072_() {
        if (level == null) return false;
        net.minecraft.world.phys.AABB box = m_20191_().m_82406_(0.001);
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.m_121976_(
                (int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.floor(box.f_82291_), (int) Math.floor(box.f_82292_), (int) Math.floor(box.f_82293_))) {
            net.minecraft.world.level.material.FluidState state = level.m_6425_(pos);
            if (state.m_205070_(net.minecraft.tags.FluidTags.f_13131_)
                    && pos.m_123342_() + state.m_76155_(level, pos) >= box.f_82289_) {
                return true;
            }
        }
        return false;
    }

    /** isEyeInFluid: the block at the eyes holds the tag's fluid up above the eyes. */
    public boolean m_204029_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        if (level == null) return false;
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_());
        net.minecraft.world.level.material.FluidState state = level.m_6425_(pos);
        return state.m_205070_(fluid) && m_20188_() < pos.m_123342_() + state.m_76155_(level, pos);
    }

    /** baseTick: the per-tick upkeep of the body; under water the air runs down by one, out of it air comes back by four up to the maximum. */
    public void m_6075_() {
        if (m_204029_(net.minecraft.tags.FluidTags.f_13131_)) {
            m_20301_(m_20146_() - 1);
        } else if (m_20146_() < m_6062_()) {
            m_20301_(Math.min(m_6062_(), m_20146_() + 4));
        }
    }

    private boolean invisibleFlag;

    /** setInvisible */
    public void m_6842_(boolean invisible) {
        this.invisibleFlag = invisible;
    }

    /** isInvisible */
    public boolean m_20145_() {
        return invisibleFlag;
    }

    // Custom name shown instead of the type name.
    private Component customName;

    /** setCustomName */
    public void m_6593_(Component name) {
        this.customName = name;
    }

    /** getCustomName */
    public Component m_7770_() {
        return customName;
    }

    /** hasCustomName */
    public boolean m_8077_() {
        return customName != null;
    }

    /** getDisplayName: the custom name when set, else the name */
    public Component m_5446_() {
        return customName != null ? customName : m_7755_();
    }

    /** hasPermissions: whether this entity holds at least the given permission level (plain entities hold none). */
    public boolean m_20310_(int level) {
        return false;
    }

    private int airSupply = 300;

    /** getAirSupply: remaining air in ticks. */
    public int m_20146_() {
        return airSupply;
    }

    /** setAirSupply */
    public void m_20301_(int air) {
        this.airSupply = air;
    }

    /** getMaxAirSupply */
    public int m_6062_() {
        return 300;
    }

    /** isUnderWater: the eyes are in water. */
    public boolean m_5842_() {
        return m_204029_(net.minecraft.tags.FluidTags.f_13131_);
    }

    /** showVehicleHealth: whether riding this entity shows its health on the HUD. */
    public boolean m_20152_() {
        return true;
    }

    // ---- Riders: the entities riding this one, in boarding order. ----
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    /** getPassengers */
    public java.util.List<Entity> m_20197_() {
        return java.util.List.copyOf(passengers);
    }

    /** getFirstPassenger: the first rider, or null */
    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** isVehicle: something rides this entity */
    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    /** ejectPassengers: every rider gets off */
    public void m_20153_() {
        for (Entity rider : java.util.List.copyOf(passengers)) {
            rider.m_8127_();
        }
    }

    /** getControllingPassenger: the first rider when it is a living entity, else null */
    public LivingEntity m_6688_() {
        return m_146895_() instanceof LivingEntity living ? living : null;
    }

    /** positionRider(passenger): puts the rider on this entity's seat */
    public void m_7332_(Entity passenger) {
        m_19956_(passenger, Entity::m_6034_);
    }

    // ---- Collision flags, set by movement. ----
    /** horizontalCollision */
    public boolean f_19862_;
    /** verticalCollision */
    public boolean f_19863_;
    /** ENTITY_COUNTER: the source of entity ids */
    protected static final AtomicInteger f_19843_ = NEXT_ID;

    /** setId */
    public void m_20234_(int id) {
        this.assignedId = id;
    }

    private Integer assignedId;

    /** isInWaterOrRain: the stand-in world has neither */
    public boolean m_20070_() {
        return m_20072_();
    }

    /** isInWaterRainOrBubble: the stand-in world has none of them */
    public boolean m_20071_() {
        return m_20072_();
    }

    /** isInWaterOrBubble */
    public boolean m_20069_() {
        return m_20072_();
    }

    /** isInLava: a block the body overlaps (its box shrunk by 0.001) holds lava that reaches above the feet, as isInWater reads water */
    public boolean m_20077_() {
        if (level == null) return false;
        net.minecraft.world.phys.AABB box = m_20191_().m_82406_(0.001);
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.m_121976_(
                (int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.floor(box.f_82291_), (int) Math.floor(box.f_82292_), (int) Math.floor(box.f_82293_))) {
            net.minecraft.world.level.material.FluidState state = level.m_6425_(pos);
            if (state.m_76152_() == net.minecraft.world.level.material.Fluids.f_76195_
                    && pos.m_123342_() + state.m_76155_(level, pos) >= box.f_82289_) {
                return true;
            }
        }
        return false;
    }

    /** updateFluidHeightAndDoFluidPushing: the stand-in has no fluids */
    public void m_20073_() {
    }

    /** isOnFire: burning ticks remain */
    public boolean m_6060_() {
        return m_20094_() > 0 && !m_5825_();
    }

    /** isFullyFrozen: frozen for at least the required ticks (140) */
    public boolean m_146890_() {
        return m_146888_() >= m_146891_();
    }

    /** getTicksRequiredToFreeze */
    public int m_146891_() {
        return 140;
    }

    private boolean invulnerable;

    /** setInvulnerable */
    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** isInvulnerable */
    public boolean m_20147_() {
        return invulnerable;
    }

    /** isInvulnerableTo: an invulnerable entity takes no damage from any source */
    public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
        return invulnerable && !m_213877_();
    }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x;
        double dy = m_20186_() - y;
        double dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** setBoundingBox: the box is kept until the position changes */
    public void m_20011_(net.minecraft.world.phys.AABB box) {
        this.fixedBox = box;
    }

    /** setBoundingBox (readable name of m_20011_). */
    public void setBoundingBox(net.minecraft.world.phys.AABB box) { m_20011_(box); }

    private net.minecraft.world.phys.AABB fixedBox;

    /** refreshDimensions: takes the size from getDimensions for the current pose */
    public void m_6210_() {
        EntityDimensions dimensions = m_6972_(m_20089_());
        this.bbWidth = dimensions.f_20377_;
        this.bbHeight = dimensions.f_20378_;
        this.eyeHeight = m_6431_(m_20089_(), dimensions);
    }

    private Pose pose = Pose.STANDING;

    /** getPose */
    public Pose m_20089_() {
        return pose;
    }

    /** setPose */
    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    /** isCrouching: in the crouching pose */
    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    /** isSwimming: in the swimming pose */
    public boolean m_6069_() {
        return pose == Pose.SWIMMING;
    }

    private float maxUpStep = 0.6F;

    /** setMaxUpStep */
    public void m_274367_(float step) {
        this.maxUpStep = step;
    }

    /** maxUpStep */
    public float m_274421_() {
        return maxUpStep;
    }

    /** damageSources: the level's damage source factory */
    public net.minecraft.world.damagesource.DamageSources m_269291_() {
        return m_9236_() == null ? new net.minecraft.world.damagesource.DamageSources() : m_9236_().m_269111_();
    }

    /** saveAsPassenger: writes the type id ("id") and the saved data; false when the entity is removed */
    public boolean m_20223_(net.minecraft.nbt.CompoundTag tag) {
        if (m_213877_()) {
            return false;
        }
        net.minecraft.resources.ResourceLocation key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(m_6095_());
        // A stand-in vanilla type saves under the id its constant gives it (EntityType.m_20613_).
        if (key == null && EntityType.vanillaByKey(EntityType.m_20613_(m_6095_())) == m_6095_()) key = EntityType.m_20613_(m_6095_());
        if (key != null) {
            tag.m_128359_("id", key.toString());
        }
        m_20240_(tag);
        return true;
    }

    /** playSound: the stand-in plays no sound */
    public void m_5496_(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
    }

    /** shouldRender(x, y, z): whether the client draws the entity seen from that camera position */
    public boolean m_6000_(double x, double y, double z) {
        return m_6783_(m_20275_(x, y, z));
    }

    /** isInvisibleTo: invisible entities are hidden from every player in the stand-in */
    public boolean m_20177_(net.minecraft.world.entity.player.Player player) {
        return m_20145_();
    }

    /** getDirection: the horizontal facing from the yaw */
    public net.minecraft.core.Direction m_6350_() {
        return net.minecraft.core.Direction.m_122364_(m_146908_());
    }

    /** pick(distance, partialTick, fluids): what the entity looks at; the stand-in world has no blocks, so a miss at the end of the reach */
    public net.minecraft.world.phys.HitResult m_19907_(double distance, float partialTick, boolean fluids) {
        Vec3 from = m_20299_(partialTick);
        Vec3 to = from.m_82549_(m_20252_(partialTick).m_82490_(distance));
        if (m_9236_() != null) {
            // pick: the block the look ray meets first (its outline), as the level clips it.
            return m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                    fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
        }
        return net.minecraft.world.phys.BlockHitResult.m_82426_(to, net.minecraft.core.Direction.m_122364_(m_146908_()), BlockPos.m_274446_(to));
    }

    /** isSilent */
    public boolean m_20067_() {
        return silent;
    }

    /** setSilent */
    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    private boolean silent;

    /** Forge canUpdate: whether the level ticks the entity */
    public boolean canUpdate() {
        return canUpdate;
    }

    /** Forge canUpdate(value) */
    public void canUpdate(boolean value) {
        this.canUpdate = value;
    }

    private boolean canUpdate = true;

    // ---- Readable names (newer parts call these; each does what its SRG member does). ----
    /** tickCount (readable name; kept equal to f_19797_ by m_8119_) */
    public int tickCount;
    /** fallDistance (readable name) */
    public float fallDistance;
    /** invulnerableTime (readable name) */
    public int invulnerableTime;
    /** hurtMarked (readable name) */
    public boolean hurtMarked;
    /** random (readable name): the same source as f_19796_ */
    protected final net.minecraft.util.RandomSource random = f_19796_;

    public Level level() { return m_9236_(); }
    public UUID getUUID() { return m_20148_(); }
    public String getStringUUID() { return m_20149_(); }
    public int getId() { return m_19879_(); }
    public EntityType<?> getType() { return m_6095_(); }
    public Component getName() { return m_7755_(); }
    public Component getDisplayName() { return m_5446_(); }
    public Component getCustomName() { return m_7770_(); }
    public boolean hasCustomName() { return m_8077_(); }
    public void setCustomName(Component name) { m_6593_(name); }
    public boolean isShiftKeyDown() { return m_6144_(); }
    public float getYRot() { return m_146908_(); }
    public void setYRot(float yaw) { m_146922_(yaw); }
    public float getXRot() { return m_146909_(); }
    public void setXRot(float pitch) { m_146926_(pitch); }
    public Vec3 position() { return m_20182_(); }
    public double getX() { return m_20185_(); }
    public double getY() { return m_20186_(); }
    public double getZ() { return m_20189_(); }
    public double getY(double scale) { return m_20227_(scale); }
    public double getEyeY() { return m_20188_(); }
    public int getBlockX() { return m_146903_(); }
    public int getBlockY() { return m_146904_(); }
    public int getBlockZ() { return m_146907_(); }
    public BlockPos blockPosition() { return m_20183_(); }
    public net.minecraft.world.phys.AABB getBoundingBox() { return m_20191_(); }
    public float getBbWidth() { return m_20205_(); }
    public float getBbHeight() { return m_20206_(); }
    public float getEyeHeight() { return m_20192_(); }
    public Vec3 getEyePosition() { return m_146892_(); }
    public Vec3 getEyePosition(float partialTick) { return m_20299_(partialTick); }
    public Vec3 getPosition(float partialTick) { return m_20318_(partialTick); }
    public Vec3 getLookAngle() { return m_20154_(); }
    public Vec3 getViewVector(float partialTick) { return m_20252_(partialTick); }
    public Vec3 getDeltaMovement() { return m_20184_(); }
    public void setDeltaMovement(Vec3 motion) { m_20256_(motion); }
    public void setDeltaMovement(double x, double y, double z) { m_20334_(x, y, z); }
    public boolean onGround() { return m_20096_(); }
    public boolean isAlive() { return m_6084_(); }
    public boolean isSpectator() { return m_5833_(); }
    public boolean isPassenger() { return m_20159_(); }
    public boolean isVehicle() { return m_20160_(); }
    public Entity getVehicle() { return m_20202_(); }
    public java.util.List<Entity> getPassengers() { return m_20197_(); }
    public Entity getFirstPassenger() { return m_146895_(); }
    public void ejectPassengers() { m_20153_(); }
    public boolean startRiding(Entity vehicle, boolean force) { return m_7998_(vehicle, force); }
    public boolean startRiding(Entity vehicle) { return m_7998_(vehicle, false); }
    public void stopRiding() { m_8127_(); }
    public boolean isRemoved() { return m_213877_(); }
    public void discard() { m_146870_(); }
    public void remove(RemovalReason reason) { m_142687_(reason); }
    public boolean isInWater() { return m_20072_(); }
    public boolean isInWaterOrBubble() { return m_20069_(); }
    public boolean isInLava() { return m_20077_(); }
    public boolean isOnFire() { return m_6060_(); }
    public int getRemainingFireTicks() { return m_20094_(); }
    public void setRemainingFireTicks(int ticks) { m_7311_(ticks); }
    public void setSecondsOnFire(int seconds) { m_20254_(seconds); }
    public void clearFire() { m_20095_(); }
    public boolean isNoGravity() { return m_20068_(); }
    public void setNoGravity(boolean noGravity) { m_20242_(noGravity); }
    public boolean isSprinting() { return m_20142_(); }
    public void setSprinting(boolean sprinting) { m_6858_(sprinting); }
    public net.minecraft.server.MinecraftServer getServer() { return m_20194_(); }
    public float distanceTo(Entity other) { return m_20270_(other); }
    public double distanceToSqr(Entity other) { return m_20280_(other); }
    public double distanceToSqr(Vec3 point) { return m_20238_(point); }
    public double distanceToSqr(double x, double y, double z) { return m_20275_(x, y, z); }
    public void setPos(Vec3 pos) { m_146884_(pos); }
    public void setPos(double x, double y, double z) { m_6034_(x, y, z); }
    public void moveTo(Vec3 pos) { m_146884_(pos); }
    public void moveTo(double x, double y, double z, float yaw, float pitch) { m_7678_(x, y, z, yaw, pitch); }
    public void teleportTo(double x, double y, double z) { m_6021_(x, y, z); }
    public void move(MoverType type, Vec3 movement) { m_6478_(type, movement); }
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) { return m_6469_(source, amount); }
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) { return m_6673_(source); }
    public boolean isAlliedTo(Entity other) { return m_7307_(other); }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return m_269291_(); }
    public net.minecraft.nbt.CompoundTag saveWithoutId(net.minecraft.nbt.CompoundTag tag) { return m_20240_(tag); }
    public boolean saveAsPassenger(net.minecraft.nbt.CompoundTag tag) { return m_20223_(tag); }
    public void load(net.minecraft.nbt.CompoundTag tag) { m_20258_(tag); }
    public void refreshDimensions() { m_6210_(); }
    public void setMaxUpStep(float step) { m_274367_(step); }
    public net.minecraft.network.syncher.SynchedEntityData getEntityData() { return m_20088_(); }
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) { m_5496_(sound, volume, pitch); }
    public void setInvisible(boolean invisible) { m_6842_(invisible); }
    public boolean isInvisible() { return m_20145_(); }
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) { m_7618_(anchor, target); }

    // ---- Overridable hooks the mod's entities override (plain defaults). ----
    /** canAddPassenger: one rider at a time */
    protected boolean m_7310_(Entity passenger) {
        return passengers.isEmpty();
    }

    /** getPassengersRidingOffset: riders sit at three quarters of the height */
    public double m_6048_() {
        return m_20206_() * 0.75D;
    }

    /** Forge shouldRiderSit: riders sit */
    public boolean shouldRiderSit() {
        return true;
    }

    /** getBoundingBoxForCulling: the box the client checks against the view */
    public net.minecraft.world.phys.AABB m_6921_() {
        return m_20191_();
    }

    /** makeBoundingBox: the box of the width and height standing on the position */
    protected net.minecraft.world.phys.AABB m_142242_() {
        double half = bbWidth / 2.0;
        return new net.minecraft.world.phys.AABB(m_20185_() - half, m_20186_(), m_20189_() - half,
                m_20185_() + half, m_20186_() + bbHeight, m_20189_() + half);
    }

    /** startSeenByPlayer: a player started tracking this entity */
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {
    }

    /** stopSeenByPlayer: a player stopped tracking this entity */
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {
    }

    /** lerpTo(x, y, z, yaw, pitch, steps, teleport): the client moves toward the position (the stand-in goes at once) */
    public void m_6453_(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yaw);
        m_146926_(pitch);
    }

    /** interact: a player uses this entity with a hand */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** interactAt: a player uses this entity at a point of it */
    public net.minecraft.world.InteractionResult m_7111_(net.minecraft.world.entity.player.Player player, Vec3 point, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** is: the same entity (multipart entities also answer for their parts) */
    public boolean m_7306_(Entity entity) {
        return this == entity;
    }

    /** isDescending: going down (sneaking, for a plain entity) */
    public boolean m_20164_() {
        return m_6144_();
    }

    /** makeStuckInBlock: the stand-in slows nothing */
    public void m_7601_(net.minecraft.world.level.block.state.BlockState state, Vec3 multiplier) {
    }

    /** getSwimSound */
    protected net.minecraft.sounds.SoundEvent m_5501_() {
        return null;
    }

    /** An overridable flag (true unless an entity turns it off; the stand-in does not read it). */
    public boolean m_6052_() {
        return true;
    }

    /** Forge isMultipartEntity: made of several hit boxes */
    public boolean isMultipartEntity() {
        return false;
    }

    /** Forge getParts: the hit-box parts of a multipart entity (null otherwise) */
    public net.minecraftforge.entity.PartEntity<?>[] getParts() {
        return null;
    }

    /** blocksBuilding: blocks cannot be placed where this entity stands */
    public boolean f_19811_;
    /** firstTick: the entity has not ticked yet */
    protected boolean f_19803_ = true;

    /** removeVehicle: gets off its vehicle */
    public void m_19877_() {
        m_8127_();
    }

    /** getFluidHeight(fluid tag): the stand-in world has no fluids around entities */
    public double m_204036_(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return 0.0D;
    }

    /** getFluidJumpThreshold: how deep the fluid must be before the entity swims up */
    public double m_20204_() {
        return m_20192_() < 0.4D ? 0.0D : 0.4D;
    }

    /** isInWall: the block at the eyes is not air */
    public boolean m_5830_() {
        if (m_9236_() == null || f_19794_) {
            return false;
        }
        return !m_9236_().m_8055_(BlockPos.m_274446_(m_146892_())).m_60795_();
    }

    /** moveRelative(speed, input): adds the input, turned by the yaw and scaled by the speed, to the velocity */
    public void m_19920_(float speed, Vec3 input) {
        double length = input.m_82556_();
        if (length < 1.0E-7D) {
            return;
        }
        Vec3 scaled = (length > 1.0D ? input.m_82541_() : input).m_82490_(speed);
        double sin = Math.sin(Math.toRadians(m_146908_()));
        double cos = Math.cos(Math.toRadians(m_146908_()));
        m_20256_(m_20184_().m_82520_(scaled.f_82479_ * cos - scaled.f_82481_ * sin, scaled.f_82480_,
                scaled.f_82481_ * cos + scaled.f_82479_ * sin));
    }

    /** setRot(yaw, pitch) */
    protected void m_19915_(float yaw, float pitch) {
        m_146922_(yaw % 360.0F);
        m_146926_(pitch % 360.0F);
    }

    /** reapplyPosition: recomputes what depends on the position */
    protected void m_20090_() {
        m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    /**
     * changeDimension (Forge): moves the entity into the destination level and lets the teleporter
     * place it; the default placement keeps the position. Returns the entity in the destination.
     */
    public Entity changeDimension(net.minecraft.server.level.ServerLevel destination,
            net.minecraftforge.common.util.ITeleporter teleporter) {
        net.minecraft.server.level.ServerLevel from = level instanceof net.minecraft.server.level.ServerLevel server ? server : destination;
        return teleporter.placeEntity(this, from, destination, m_146908_(), portal -> {
            m_264318_(destination, position.f_82479_, position.f_82480_, position.f_82481_,
                    java.util.Set.of(), m_146908_(), m_146909_());
            return this;
        });
    }

    /** moveTo(x, y, z): puts the entity there (its rotation stays) */
    public void m_6027_(double x, double y, double z) {
        m_7678_(x, y, z, m_146908_(), m_146909_());
    }

    /** noPhysics (readable name, set by newer subclasses; the move lets it pass through blocks as f_19794_) */
    public boolean noPhysics;

    public void moveTo(double x, double y, double z) { m_6027_(x, y, z); }

    /** removeTag: false when the entity did not have it */
    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    /** rotate(rotation): the yaw the entity would have after the quarter turns */
    public float m_7890_(net.minecraft.world.level.block.Rotation rotation) {
        float yaw = net.minecraft.util.Mth.m_14177_(m_146908_());
        return switch (rotation) {
            case CLOCKWISE_180 -> yaw + 180.0F;
            case COUNTERCLOCKWISE_90 -> yaw + 270.0F;
            case CLOCKWISE_90 -> yaw + 90.0F;
            default -> yaw;
        };
    }

    /** isPushedByFluid: plain entities are */
    public boolean m_20092_() {
        return true;
    }

    /** chunkPosition (readable name) */
    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return m_146902_();
    }

    /** getRemovalReason (readable name) */
    public RemovalReason getRemovalReason() {
        return m_146911_();
    }

    /** spawnAtLocation (readable name) */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.item.ItemStack stack) {
        return m_19983_(stack);
    }

    private boolean glowingTag;

    /** setGlowingTag: sets the entity's own glowing flag (elite markers used it) */
    public void m_146915_(boolean glowing) {
        glowingTag = glowing;
    }

    /** hasGlowingTag */
    public boolean m_142038_() {
        return glowingTag;
    }

    /** Forge's revive: a removed entity counts as present again. */
    public void revive() {
        removed = false;
    }

    /** moveTo(pos, yaw, pitch): stands the entity at the middle of the block, facing the way given. */
    public void m_20035_(BlockPos pos, float yaw, float pitch) {
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, pitch);
    }

    /** Host use: the entity now belongs to the level, without being moved between the levels' entity lists. */
    public void setLevelOnly(Level level) {
        this.level = level;
    }

    /** isDiscrete: sneaking, so name tags are hidden behind blocks */
    public boolean m_20163_() {
        return m_6144_();
    }

    /** kill: the entity is removed at once (a living one dies instead) */
    public void m_6074_() {
        m_146870_();
    }

    /** hasGlowingTag: the entity's own glowing flag alone (no Glowing effect counted) */
    public boolean m_146886_() {
        return glowingTag;
    }
}
