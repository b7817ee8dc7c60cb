/*
 * Drives the join flow of an integrated game logged in as Dev. The client's files in gameFile are
 * uploaded to the server folders, and the welcome then picks the player's own files, a random
 * server appearance, or nothing. The server also hands out images on request, and an applied
 * appearance is restored on rejoin and after a new start on the same folder.
 */
package com.mivalor.strayskins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mivalor.strayskins.network.SkinSyncNetwork;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Upload on join, welcome, image serving and saved appearances (N1–N4). */
class NetworkTest extends HostHarness {

    /**
     * The client's strayskins folder, read for the upload and written by image requests.
     */
    private Path gameFile(String path) {
        return dir.resolve("game/strayskins").resolve(path);
    }

    @Test
    void joinUploadsTheClientsFilesAndWelcomesWithThem() throws Exception {
        TestImages.png(gameFile("skin/Dev.png"), 64, 64, 0xff123456);
        TestImages.png(gameFile("cape/Dev.png"), 64, 32, 0xff654321);
        start("Dev", null);
        host.join("Dev");
        await("Dev", "Loaded your own skin and cape files.");
        assertArrayEquals(Files.readAllBytes(gameFile("skin/Dev.png")), Files.readAllBytes(mod("skin/Dev.png")));
        assertArrayEquals(Files.readAllBytes(gameFile("cape/Dev.png")), Files.readAllBytes(mod("cape/Dev.png")));
        // The join also records the name with the player's id in player.txt.
        assertTrue(Files.readString(mod("player.txt")).contains("Dev=" + host.player("Dev").getGameProfile().id()));
        assertTrue(host.profile("Dev").contains("skin%2FDev.png"));
    }

    @Test
    void welcomeTakesARandomAppearanceWithoutOwnFiles() throws Exception {
        png("skin/Steve.png", 64, 64, 0xff808080);
        // An empty client folder means no own files to upload, so the welcome falls back to the
        // server's only skin, Steve.png.
        Files.createDirectories(gameFile(""));
        start("Dev", null);
        host.join("Dev");
        await("Dev", "Loaded a random appearance.");
        assertTrue(host.profile("Dev").contains("skin%2FSteve.png"));
    }

    @Test
    void welcomeTakesAnOwnCapeWithoutAnOwnSkin() throws Exception {
        png("skin/Steve.png", 64, 64, 0xff808080);
        TestImages.png(gameFile("cape/Dev.png"), 64, 32, 0xff654321);
        start("Dev", null);
        host.join("Dev");
        await("Dev", "Loaded your own skin and cape files.");
        String profile = host.profile("Dev");
        // The own cape is used alone: Steve.png is not added as a skin.
        assertTrue(profile.contains("cape%2FDev.png") && !profile.contains("\"SKIN\""), profile);
    }

    @Test
    void welcomeOnlyForANewName() throws Exception {
        png("skin/Steve.png", 64, 64, 0xff808080);
        // Dev is already listed under an id other than the player's, so the join only rewrites the
        // entry (awaited below) and applies no welcome appearance.
        Files.writeString(mod("player.txt"), "Dev=00000000-0000-0000-0000-000000000001\n");
        Files.createDirectories(gameFile(""));
        start("Dev", null);
        host.join("Dev");
        until(() -> {
            try {
                return !Files.readString(mod("player.txt")).contains("0000-000000000001");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("(no textures)", host.profile("Dev"));
    }

    @Test
    void serverAnswersImageRequests() throws Exception {
        Path skin = png("skin/Alex.png", 64, 64, 0xff2060a0);
        // A file that is not an image, for the refusal below.
        Files.writeString(mod("notes.txt"), "x");
        start("Dev", null);
        host.join("Dev");
        assertArrayEquals(Files.readAllBytes(skin), SkinSyncNetwork.requestSkinImage("skin/Alex.png"));
        // A served image is also written into the client's folder.
        assertArrayEquals(Files.readAllBytes(skin), Files.readAllBytes(gameFile("skin/Alex.png")));
        long started = System.currentTimeMillis();
        assertNull(SkinSyncNetwork.requestSkinImage("../server/strayskins/skin/Alex.png"));
        assertNull(SkinSyncNetwork.requestSkinImage("notes.txt"));
        assertNull(SkinSyncNetwork.requestSkinImage("skin/None.png"));
        // All three refusals (a path escaping with .., a non-image file and a missing file) must
        // come back within 2 s, so none of them waits out a timeout.
        assertTrue(System.currentTimeMillis() - started < 2000, "empty answers come at once");
    }

    @Test
    void savedAppearanceComesBackOnJoinAndAfterRestart() throws Exception {
        png("skin/Alex.png", 64, 64, 0xff2060a0);
        png("cape/Alex.png", 64, 32, 0xffa02020);
        start("Dev", null);
        host.join("Alex");
        run("Alex", "/strayskins", "Appearance loaded");
        run("Alex", "/strayskins body", "switched to slim");
        String applied = host.profile("Alex");
        host.leave("Alex");
        host.join("Alex");
        // Compared as parsed JSON, so only the content must match, not the formatting.
        assertEquals(JsonParser.parseString(applied), JsonParser.parseString(host.profile("Alex")));

        // start closes the host and opens a new one on the same folder, so only what was saved on
        // disk can bring back the slim model and cape.
        start("Dev", null);
        host.join("Alex");
        assertTrue(host.profile("Alex").contains("\"model\":\"slim\"") && host.profile("Alex").contains("player%2FAlex%2Fcape.png"));
        run("Alex", "/strayskins body", "switched to wide");

        // Without its saved skin file, the appearance is no longer restored after a restart.
        Files.delete(mod("player/Alex/skin.png"));
        start("Dev", null);
        host.join("Alex");
        assertEquals("(no textures)", host.profile("Alex"));
    }
}
