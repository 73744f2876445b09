// Stand-in for Minecraft's GameTestTimeoutException: a game test that did not finish within its tick limit.
package net.minecraft.gametest.framework;

public class GameTestTimeoutException extends RuntimeException {
    public GameTestTimeoutException(String message) {
        super(message);
    }
}
