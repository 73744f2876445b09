package com.teldavo.cultivation.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.TeldavoCultivationMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The accounts of the offline-mode login gate: one file {@value #FILE_NAME} in the store directory
 * mapping each player name (case-insensitive) to a salted PBKDF2 hash of its password.
 *
 * <p>The store fails closed: a file that cannot be read or parsed locks the store (every login
 * answers STORE_LOCKED, every registration is refused) and is left byte-identical, with a one-time
 * {@code .corrupt} copy beside it, so the only copy of the accounts is never overwritten. Pointing
 * the store at another directory reloads it and clears the lock.
 */
public final class OfflineAuthStore {
    public static final String FILE_NAME = "offline_auth_users.json";
    private static final int ITERATIONS = 65_536;
    private static final int KEY_BITS = 256;
    private static final int SALT_BYTES = 16;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    public enum LoginResult { SUCCESS, BAD_PASSWORD, NOT_REGISTERED, STORE_LOCKED }

    public enum RegisterResult { SUCCESS, ALREADY_REGISTERED, STORE_LOCKED, IO_ERROR }

    private record Account(String salt, String hash) {}

    private static Path storeDir = Paths.get("config", "teldavo_cultivation");
    private static Map<String, Account> accounts;
    private static boolean locked;

    private OfflineAuthStore() {}

    /** Points the store at another directory; its file is read afresh (and a lock from the old one is dropped). */
    public static synchronized void setStoreDirForGameTest(Path dir) {
        storeDir = dir;
        accounts = null;
        locked = false;
        load();
    }

    /** Whether an unreadable store file has locked the store. */
    public static synchronized boolean isLocked() {
        load();
        return locked;
    }

    public static synchronized LoginResult verify(String name, String password) {
        load();
        if (locked) return LoginResult.STORE_LOCKED;
        Account account = accounts.get(key(name));
        if (account == null) return LoginResult.NOT_REGISTERED;
        byte[] expected = Base64.getDecoder().decode(account.hash());
        byte[] actual = hash(password, Base64.getDecoder().decode(account.salt()));
        return MessageDigest.isEqual(expected, actual) ? LoginResult.SUCCESS : LoginResult.BAD_PASSWORD;
    }

    public static synchronized RegisterResult register(String name, String password) {
        load();
        if (locked) return RegisterResult.STORE_LOCKED;
        String key = key(name);
        if (accounts.containsKey(key)) return RegisterResult.ALREADY_REGISTERED;
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        Account account = new Account(Base64.getEncoder().encodeToString(salt),
                Base64.getEncoder().encodeToString(hash(password, salt)));
        accounts.put(key, account);
        try {
            save();
        } catch (IOException e) {
            accounts.remove(key);
            TeldavoCultivationMod.LOGGER.error("Could not save the offline auth store {}", file(), e);
            return RegisterResult.IO_ERROR;
        }
        return RegisterResult.SUCCESS;
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    private static Path file() {
        return storeDir.resolve(FILE_NAME);
    }

    /** Reads the file once; a missing file is an empty store, an unreadable one locks it. */
    private static void load() {
        if (accounts != null || locked) return;
        Path file = file();
        Map<String, Account> read = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try {
                JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (!root.isJsonObject()) throw new IllegalStateException("the store is not a JSON object");
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                    JsonObject row = entry.getValue().getAsJsonObject();
                    read.put(entry.getKey(), new Account(row.get("salt").getAsString(), row.get("hash").getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                lock(file, e);
                return;
            }
        }
        accounts = read;
    }

    private static void lock(Path file, Exception cause) {
        locked = true;
        TeldavoCultivationMod.LOGGER.error("Offline auth store {} is unreadable; the store is locked", file, cause);
        Path backup = file.resolveSibling(file.getFileName() + ".corrupt");
        try {
            if (!Files.exists(backup)) Files.copy(file, backup);
        } catch (IOException e) {
            TeldavoCultivationMod.LOGGER.error("Could not back up the locked offline auth store {}", file, e);
        }
    }

    /** Writes the whole store to a temporary file and moves it over the old one. */
    private static void save() throws IOException {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("salt", entry.getValue().salt());
            row.addProperty("hash", entry.getValue().hash());
            root.add(entry.getKey(), row);
        }
        Files.createDirectories(storeDir);
        Path temp = storeDir.resolve(FILE_NAME + ".tmp");
        Files.writeString(temp, GSON.toJson(root), StandardCharsets.UTF_8);
        Files.move(temp, file(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec((password == null ? "" : password).toCharArray(), salt, ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", e);
        }
    }
}
