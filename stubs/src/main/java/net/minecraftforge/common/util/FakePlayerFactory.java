// Stand-in for Forge's FakePlayerFactory: one cached fake player per level and profile.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

public final class FakePlayerFactory {
    private static final Map<ServerLevel, Map<String, FakePlayer>> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        // Profiles are matched by id and name, as equal profiles are the same player.
        String key = profile.getId() + "/" + profile.getName();
        return PLAYERS.computeIfAbsent(level, l -> new HashMap<>()).computeIfAbsent(key, k -> new FakePlayer(level, profile));
    }
}
