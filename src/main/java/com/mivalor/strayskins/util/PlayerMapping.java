/*
 * Keeps name-to-UUID mapping files for players and fake players, and tells fake players apart from
 * ordinary ones. An update reads the whole file into a map and changes at most one entry. Only
 * when something changed does it rewrite the file through a temporary file and a move. Files are
 * lines of name=UUID with # comments, and fake player detection depends on loading the fake player
 * mod's entity class.
 */
package com.mivalor.strayskins.util;

import com.mivalor.strayskins.StraySkins;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * 玩家/假人名称与 UUID 映射工具类。
 * 玩家映射：serverDir/strayskins/player.txt
 * 假人映射：serverDir/strayskins/fake/fake.txt
 */
public final class PlayerMapping {

    /**
     * Referenced only as a string and loaded reflectively, so that mod may be absent at runtime.
     */
    private static final String FAKE_PLAYER_CLASS =
        "com.mivalor.fakeplayer.patches.FakePlayerEntity";

    private PlayerMapping() {
    }

    /**
     * 检查玩家是否为假人（假人模组的玩家实体类可用时）
     */
    public static boolean isFakePlayer(ServerPlayer player) {
        try {
            // initialize=false loads the class without running its static initializers, and the
            // lookup goes through the player's own class loader. The lookup repeats on every call,
            // and when the class is missing every player counts as ordinary.
            Class<?> fakeClass = Class.forName(FAKE_PLAYER_CLASS, false, player.getClass().getClassLoader());
            return fakeClass.isInstance(player);
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * 加载玩家/假人名称到UUID的映射表。
     * 文件格式：每行 玩家名称=UUID（# 开头为注释）。
     */
    public static Map<String, UUID> loadPlayerMapping(Path playerFile) throws IOException {
        Map<String, UUID> playerMap = new HashMap<>();

        if (!Files.exists(playerFile)) {
            return playerMap;
        }

        // readAllLines decodes UTF-8, matching the UTF-8 bytes written by
        // writeMappingFileAtomically.
        List<String> lines = Files.readAllLines(playerFile);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }

            int eq = line.indexOf('=');
            // Skips lines with no '=', a nameless "=abc" (index 0) and a valueless "Alex=" (index
            // at the last character).
            if (eq <= 0 || eq == line.length() - 1) {
                continue;
            }

            String name = line.substring(0, eq).trim();
            String uuidStr = line.substring(eq + 1).trim();

            try {
                // An unparsable UUID throws here and the line is dropped; a repeated name keeps
                // the later line's UUID.
                UUID uuid = UUID.fromString(uuidStr);
                playerMap.put(name, uuid);
            } catch (IllegalArgumentException ignored) {
            }
        }

        return playerMap;
    }

    // ========== 玩家映射操作 ==========

    /**
     * 将玩家名字与UUID的映射写入服务器目录下的 player.txt
     */
    public static void updatePlayerMapping(Path serverDir, String playerName, UUID playerUUID) {
        try {
            Path modDir = serverDir.resolve("strayskins");
            Files.createDirectories(modDir);
            Path playerFile = modDir.resolve("player.txt");
            Map<String, UUID> playerMap = loadPlayerMapping(playerFile);
            // The file is rewritten only when the name is new or its UUID differs, so a repeat
            // with the same UUID leaves it alone.
            if (!playerMap.containsKey(playerName) || !playerMap.get(playerName).equals(playerUUID)) {
                playerMap.put(playerName, playerUUID);
                saveMapping(playerFile, playerMap, "\u73a9\u5bb6");
                StraySkins.LOGGER.info("\u66f4\u65b0\u73a9\u5bb6\u6620\u5c04: {} -> {}", playerName, playerUUID);
            }
        } catch (IOException e) {
            // IO failures are logged and swallowed, so callers get no signal that the mapping was
            // not written.
            StraySkins.LOGGER.error("\u66f4\u65b0\u73a9\u5bb6\u6620\u5c04\u5931\u8d25: {}", e.getMessage(), e);
        }
    }

    // ========== 假人映射操作 ==========

    /**
     * 假人映射存储到独立目录：serverDir/strayskins/fake/fake.txt
     */
    public static void updateFakePlayerMapping(Path serverDir, String fakeName, UUID fakeUUID) {
        try {
            Path fakeDir = serverDir.resolve("strayskins").resolve("fake");
            Files.createDirectories(fakeDir);
            Path fakeFile = fakeDir.resolve("fake.txt");
            Map<String, UUID> fakeMap = loadPlayerMapping(fakeFile);
            // Same rule as the player mapping, applied to its own file under strayskins/fake.
            if (!fakeMap.containsKey(fakeName) || !fakeMap.get(fakeName).equals(fakeUUID)) {
                fakeMap.put(fakeName, fakeUUID);
                saveMapping(fakeFile, fakeMap, "\u5047\u4eba");
                StraySkins.LOGGER.info("\u66f4\u65b0\u5047\u4eba\u6620\u5c04: {} -> {}", fakeName, fakeUUID);
            }
        } catch (IOException e) {
            StraySkins.LOGGER.error("\u66f4\u65b0\u5047\u4eba\u6620\u5c04\u5931\u8d25: {}", e.getMessage(), e);
        }
    }

    private static void saveMapping(Path file, Map<String, UUID> map, String kind) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The file is fully regenerated: only these two header lines survive, other comment lines
        // are dropped, and entries follow HashMap order.
        sb.append("# ").append(kind).append("\u540d\u79f0\u5230UUID\u7684\u6620\u5c04\u8868\n");
        sb.append("# \u683c\u5f0f: ").append(kind).append("\u540d\u79f0=UUID\n");
        for (Map.Entry<String, UUID> entry : map.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append('\n');
        }
        writeMappingFileAtomically(file, sb.toString());
    }

    private static void writeMappingFileAtomically(Path file, String content) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }

        // For player.txt the temporary file is player.txt.tmp in the same directory.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, content.getBytes(StandardCharsets.UTF_8));
        try {
            // An atomic replace means readers see either the whole old file or the whole new one;
            // where the file system cannot do that, a plain replacing move is used instead.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
