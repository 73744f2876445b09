// Stand-in for Minecraft's ServerPlayer: a player on the server; system messages go to the host's output.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {

    /**
     * teleportTo: moves the player to the position in the level, facing yaw and pitch; into another
     * level Forge first posts EntityTravelToDimensionEvent (a canceled trip stays put) and, once the
     * player is there, PlayerChangedDimensionEvent
     */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ServerLevel from = m_284548_();
        if (level != from && !net.minecraftforge.common.ForgeHooks.onTravelToDimension(this, level.m_46472_())) {
            return;
        }
        m_264318_(level, x, y, z, java.util.Set.of(), yaw, pitch);
        if (level != from) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), level.m_46472_()));
        }
    }
    /** server */
    public final MinecraftServer f_8924_;
    /** spawnInvulnerableTime: ticks the player is still safe after spawning (game-test fixtures set it by reflection);
     * a freshly constructed player starts with the 60-tick spawn shield, which its own tick wears off. */
    private int f_8921_ = 60;
    private final List<Component> received = new ArrayList<>();
    /** connection */
    public net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_ =
            new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.server = server;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public void m_213846_(Component message) {
        received.add(message);
        f_8924_.say(m_7755_().getString(), message);
    }

    /** Host use: the system messages this player was sent, oldest first. */
    public List<Component> received() {
        return received;
    }

    private int permissionLevel;

    /** hasPermissions: whether this player's operator level is at least the given level. */
    @Override
    public boolean m_20310_(int level) {
        return permissionLevel >= level;
    }

    /** gameMode */
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();
    private net.minecraft.core.BlockPos respawnPosition;
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> respawnDimension = net.minecraft.world.level.Level.f_46428_;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean disconnected;
    /** isChangingDimension flag (game-test fixtures set it by reflection) */
    private boolean f_8927_;

    /** setGameMode: false when the player was already in that mode, or a handler of the posted
     * change event cancelled it; the abilities follow the mode and are sent. */
    public boolean m_143403_(net.minecraft.world.level.GameType type) {
        if (type != f_8941_.m_9290_() && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangeGameModeEvent(this))) {
            return false;
        }
        if (!f_8941_.m_143473_(type)) return false;
        updateAbilitiesForGameMode(type);
        m_6885_();
        return true;
    }

    /** The abilities a game mode gives (both names): creative may fly and builds instantly, a spectator
     * flies, both are invulnerable; survival and adventure neither fly nor may. Creative keeps the flying toggle. */
    private void updateAbilitiesForGameMode(net.minecraft.world.level.GameType type) {
        net.minecraft.world.entity.player.Abilities a = m_150110_();
        boolean creative = type == net.minecraft.world.level.GameType.CREATIVE;
        boolean spectator = type == net.minecraft.world.level.GameType.SPECTATOR;
        a.f_35937_ = a.instabuild = creative;
        a.f_35936_ = a.mayfly = creative || spectator;
        a.f_35934_ = a.invulnerable = creative || spectator;
        if (spectator) a.f_35935_ = a.flying = true;
        else if (!creative) a.f_35935_ = a.flying = false;
    }

    /** isSpectator: in spectator mode */
    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    /** getAdvancements */
    public net.minecraft.server.PlayerAdvancements m_8960_() {
        return advancements;
    }

    /** getRespawnPosition: null when the player has none */
    public net.minecraft.core.BlockPos m_8961_() {
        return respawnPosition;
    }

    /** getRespawnDimension */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> m_8963_() {
        return respawnDimension;
    }

    /** getRespawnAngle */
    public float m_8962_() {
        return respawnAngle;
    }

    /** isRespawnForced */
    public boolean m_8964_() {
        return respawnForced;
    }

    /** setRespawnPosition(dimension, pos, angle, forced, sendMessage) */
    public void m_9158_(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos,
                        float angle, boolean forced, boolean sendMessage) {
        this.respawnDimension = pos == null ? net.minecraft.world.level.Level.f_46428_ : dimension;
        this.respawnPosition = pos;
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    /** hasDisconnected */
    public boolean m_9232_() {
        return disconnected;
    }

    /** Host use: the player left the game. */
    public void disconnect() {
        this.disconnected = true;
    }

    /** isChangingDimension */
    public boolean m_8958_() {
        return f_8927_;
    }

    /** playNotifySound: a sound only this player hears (the stand-in plays none) */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** mayInteract(level, pos): whether the player may change the block there */
    public boolean m_142265_(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return m_36326_();
    }

    // ---- Readable names (newer parts call these; each does what its SRG member does). ----
    /** server (readable name) */
    public final MinecraftServer server;
    /** connection (readable name): the same connection as f_8906_ */
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection = f_8906_;
    /** gameMode (readable name) */
    public final ServerPlayerGameMode gameMode = f_8941_;

    public ServerLevel serverLevel() { return m_284548_(); }
    public net.minecraft.core.BlockPos getRespawnPosition() { return m_8961_(); }
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> getRespawnDimension() { return m_8963_(); }
    public boolean hasDisconnected() { return m_9232_(); }
    public boolean setGameMode(net.minecraft.world.level.GameType type) { return m_143403_(type); }
    public net.minecraft.server.PlayerAdvancements getAdvancements() { return m_8960_(); }
    public void sendSystemMessage(net.minecraft.network.chat.Component message) { m_213846_(message); }
    public void setRespawnPosition(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.core.BlockPos pos, float angle, boolean forced, boolean sendMessage) { m_9158_(dimension, pos, angle, forced, sendMessage); }

    /** setServerLevel: the player now belongs to the level (without moving between entity lists). */
    public void m_284127_(ServerLevel level) {
        setLevelOnly(level);
    }

    /** tick: the spawn shield (spawnInvulnerableTime) wears off by one, then the player ticks as a living entity. */
    @Override
    public void m_8119_() {
        if (f_8921_ > 0) {
            f_8921_--;
        }
        super.m_8119_();
    }
}
