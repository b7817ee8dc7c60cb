/*
 * Checks every path that fetches appearances from the accounts folder built in accounts(): the
 * client's own download at start, the mojang command for oneself, for another account and for fake
 * players, the welcome's fallback when nothing else works, and a local cape added to an account
 * skin. Each test starts the integrated game logged in as Dev with that folder. In it, Dev's
 * account serves a skin, a cape and the slim model, and Notch's serves only a skin.
 */
package com.mivalor.strayskins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What goes through Mojang's servers, here the stand-in serving two accounts (C15, F1, F7, N2, K1, C3/F2). */
class MojangTest extends HostHarness {
    /**
     * Root of the account folders handed to start; each subfolder is named after the account it
     * serves.
     */
    private Path accounts;

    @BeforeEach
    void accounts() throws Exception {
        accounts = dir.resolve("accounts");
        TestImages.png(accounts.resolve("Dev/skin.png"), 64, 64, 0xff112233);
        TestImages.png(accounts.resolve("Dev/cape.png"), 64, 32, 0xff445566);
        // An empty file named slim; the tests expect Dev's skin to come with the slim model, as
        // the assertion on Bot shows.
        Files.writeString(accounts.resolve("Dev/slim"), "");
        TestImages.png(accounts.resolve("Notch/skin.png"), 64, 64, 0xff778899);
    }

    /**
     * The client's own strayskins folder, where its start downloads the user's files; it exists
     * only when start is given a user.
     */
    private Path gameFile(String path) {
        return dir.resolve("game/strayskins").resolve(path);
    }

    @Test
    void clientStartDownloadsTheUsersSkinAndCape() throws Exception {
        start("Dev", accounts);
        until(() -> Files.exists(gameFile("cape/Dev.png")) && Files.exists(gameFile("skin/Dev.png")));
        // Polled apart from the existence check because a file can exist before all its bytes are
        // written.
        until(() -> sameBytes(gameFile("skin/Dev.png"), accounts.resolve("Dev/skin.png")));
    }

    /**
     * Any read failure, such as a file still being written, counts as a mismatch so that until
     * keeps polling.
     */
    private static boolean sameBytes(Path a, Path b) {
        try {
            return java.util.Arrays.equals(Files.readAllBytes(a), Files.readAllBytes(b));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void mojangCommandLoadsOwnOrNamedAccount() throws Exception {
        start("Dev", accounts);
        host.join("Notch");
        run("Notch", "/strayskins mojang", "Loaded the Mojang skin of Notch for Notch.");
        // Notch's account has no cape, so loading it gives no CAPE entry.
        assertFalse(host.profile("Notch").contains("CAPE"));
        run("Notch", "/strayskins mojang Dev", "Loaded the Mojang skin of Dev for Notch.");
        String profile = host.profile("Notch");
        assertTrue(profile.contains("player%2FNotch%2Fskin.png") && profile.contains("\"model\":\"slim\"")
                && profile.contains("player%2FNotch%2Fcape.png"), profile);
        // The applied files are copies kept under player/Notch, so their bytes match Dev's account
        // files.
        assertArrayEquals(Files.readAllBytes(accounts.resolve("Dev/cape.png")), Files.readAllBytes(mod("player/Notch/cape.png")));
        assertEquals("[Notch] Could not load the Mojang skin of Nobody: Request failed.",
                run("Notch", "/strayskins mojang Nobody", "Could not load the Mojang skin of Nobody"));
    }

    @Test
    void fakePlayerMojangForOneAndAll() throws Exception {
        start("Dev", accounts);
        host.join("Alex");
        host.joinFake("Notch");
        host.joinFake("Bot");
        run("Alex", "/strayskins fakeplayer Notch mojang", "Loaded the Mojang skin of Notch for Notch.");
        run("Alex", "/strayskins fakeplayer Bot mojang Dev", "Loaded the Mojang skin of Dev for Bot.");
        assertTrue(host.profile("Bot").contains("\"model\":\"slim\""));
        // Without a name each fake player loads its own account; Bot has none, so only Notch of
        // the two succeeds.
        run("Alex", "/strayskins fakeplayer all mojang", "Done for 1 of 2 fake players.");
        run("Alex", "/strayskins fakeplayer all mojang Dev", "Appearance applied to all 2 fake players.");
        assertTrue(host.profile("Notch").contains("player%2FNotch%2Fcape.png"));
    }

    @Test
    void welcomeFallsThroughToMojang() throws Exception {
        start("Dev", accounts);
        until(() -> Files.exists(gameFile("cape/Dev.png")));
        // The sleep lets the download finish writing before both files are deleted, so the join
        // uploads nothing and, with no server files either, the random appearance fails too.
        Thread.sleep(200);
        Files.delete(gameFile("skin/Dev.png"));
        Files.delete(gameFile("cape/Dev.png"));
        host.join("Dev");
        await("Dev", "No usable random appearance; trying your Mojang skin.");
        await("Dev", "Loaded your Mojang skin.");
        assertTrue(host.profile("Dev").contains("player%2FDev%2Fskin.png"));
    }

    @Test
    void capeOnAProfileWithoutTexturesKeepsTheMojangSkin() throws Exception {
        png("cape/Alex.png", 64, 32, 0xffa02020);
        png("fake/cape/bot.png", 64, 32, 0xff202020);
        start("Dev", accounts);
        host.join("Notch");
        run("Notch", "/strayskins cape Alex.png", "Notch now wears cape Alex.png.");
        String profile = host.profile("Notch");
        assertTrue(profile.contains("https://textures.minecraft.net/texture/") && profile.contains("cape%2FAlex.png"), profile);
        // The property rebuilt with the local cape carries no signature.
        assertNull(host.player("Notch").getGameProfile().properties().get("textures").iterator().next().signature());
        host.joinFake("Dev");
        run("Notch", "/strayskins fakeplayer Dev cape bot.png", "Dev now wears cape bot.png.");
        // The fake Dev keeps the slim model of Dev's account when only its cape changes.
        assertTrue(host.profile("Dev").contains("\"model\":\"slim\""));
    }
}
