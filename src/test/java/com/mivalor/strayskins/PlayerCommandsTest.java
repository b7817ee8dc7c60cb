/*
 * Each test starts with Alex joined to an integrated game. The server folders hold Alex's own skin
 * and cape, a Steve skin and a 96x96 skin. The commands run as Alex and the applied profile is
 * checked. Expected texts are matched as substrings of Alex's next message, so partial texts such
 * as "now has skin" are enough.
 */
package com.mivalor.strayskins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The /strayskins commands a player types for their own appearance (C1–C14), on the stand-in host. */
class PlayerCommandsTest extends HostHarness {

    @BeforeEach
    void files() throws Exception {
        png("skin/Alex.png", 64, 64, 0xff2060a0);
        png("cape/Alex.png", 64, 32, 0xffa02020);
        png("skin/Steve.png", 64, 64, 0xff808080);
        // 96x96 is not a valid skin size, which gives the rejection in
        // skinFromOwnOrNamedFileAndRejectsBadOnes and the sized entry in the list.
        png("skin/wrong.png", 96, 96, 0xff00ff00);
        start("Dev", null);
        host.join("Alex");
    }

    @Test
    void defaultLoadsOwnSkinAndCape() throws Exception {
        run("Alex", "/strayskins", "Appearance loaded for Alex:\n  Skin: Alex.png\n  Cape: Alex.png");
        String profile = host.profile("Alex");
        assertTrue(profile.contains("skin%2FAlex.png") && profile.contains("cape%2FAlex.png"), profile);
        // After the own skin file is deleted and the applied skin cleared, the plain command finds
        // only the own cape.
        Files.delete(mod("skin/Alex.png"));
        run("Alex", "/strayskins clear", "Cleared");
        run("Alex", "/strayskins", "Appearance loaded for Alex:\n  Cape: Alex.png");
        assertFalse(host.profile("Alex").contains("\"SKIN\""));
    }

    @Test
    void skinFromOwnOrNamedFileAndRejectsBadOnes() throws Exception {
        run("Alex", "/strayskins skin Steve.png", "Alex now has skin Steve.png.");
        assertTrue(host.profile("Alex").contains("skin%2FSteve.png"));
        // Without a file name the player's own name is used, here Alex.png.
        run("Alex", "/strayskins skin", "Alex now has skin Alex.png.");
        run("Alex", "/strayskins skin wrong.png", "Invalid skin size 96x96 in wrong.png");
        run("Alex", "/strayskins skin none.png", "Skin file none.png not found.");
        // The quotes are gone by the time the name is checked, and the parent reference is
        // refused.
        run("Alex", "/strayskins skin \"../Alex.png\"", "Invalid file name: ../Alex.png");
        // None of the failed commands changed the skin set by the last successful one.
        assertTrue(host.profile("Alex").contains("skin%2FAlex.png"));
    }

    @Test
    void capeFromOwnOrNamedFile() throws Exception {
        run("Alex", "/strayskins skin Steve.png", "now has skin");
        run("Alex", "/strayskins cape Alex.png", "Alex now wears cape Alex.png.");
        String profile = host.profile("Alex");
        assertTrue(profile.contains("skin%2FSteve.png") && profile.contains("cape%2FAlex.png"), profile);
        run("Alex", "/strayskins cape", "Alex now wears cape Alex.png.");
    }

    @Test
    void anyPicksFromTheFolders() throws Exception {
        Files.delete(mod("skin/Alex.png"));
        Files.delete(mod("skin/wrong.png"));
        // With Alex.png and wrong.png removed, Steve.png is the only skin and Alex.png the only
        // cape, so the random picks are known.
        run("Alex", "/strayskins any", "Random skin: Steve.png\nRandom cape: Alex.png");
        run("Alex", "/strayskins anySkin", "Alex now has skin Steve.png.");
        run("Alex", "/strayskins anyCape", "Alex now wears cape Alex.png.");
        String profile = host.profile("Alex");
        assertTrue(profile.contains("skin%2FSteve.png") && profile.contains("cape%2FAlex.png"), profile);
    }

    @Test
    void clearCommands() throws Exception {
        run("Alex", "/strayskins", "Appearance loaded");
        run("Alex", "/strayskins clearCape", "Cleared the cape of Alex.");
        assertFalse(host.profile("Alex").contains("CAPE"));
        run("Alex", "/strayskins clearSkin", "Cleared the skin of Alex.");
        assertFalse(host.profile("Alex").contains("SKIN"));
        // Clearing an already cleared part reports it instead of clearing again.
        run("Alex", "/strayskins clearSkin", "Alex already has the default skin.");
        run("Alex", "/strayskins", "Appearance loaded");
        run("Alex", "/strayskins clear", "Cleared the skin and cape of Alex.");
        assertEquals("(no textures)", host.profile("Alex"));
        // After a full clear, the message names the whole appearance as default.
        run("Alex", "/strayskins clearCape", "Alex already has the default appearance.");
    }

    @Test
    void playerByNameNeedsPlayerTxt() throws Exception {
        // A name is looked up in player.txt, and the skin then comes from the skin folder by that
        // name; the id written here belongs to no joined player.
        run("Alex", "/strayskins player Steve", "Unknown player Steve (not in player.txt).");
        Files.writeString(mod("player.txt"), "Steve=00000000-0000-0000-0000-000000000001\n");
        run("Alex", "/strayskins player Steve", "Appearance loaded for Alex:\n  Skin: Steve.png");
        assertTrue(host.profile("Alex").contains("skin%2FSteve.png"));
    }

    @Test
    void playerWithoutNameTakesTheNearest() throws Exception {
        // Alex is the only player in the world at this point.
        run("Alex", "/strayskins player", "No other player in this world.");
        host.join("Steve");
        run("Alex", "/strayskins player", "Skin: Steve.png");
        assertTrue(host.profile("Alex").contains("skin%2FSteve.png"));
    }

    @Test
    void listShowsSizesAndFrames() throws Exception {
        TestImages.apng(mod("skin/Blink.png"), 64, 64, 100, 0xffff0000, 0xff00ff00, 0xff0000ff);
        String list = run("Alex", "/strayskins list", "Files for Alex");
        // Four skins (Alex, Steve, wrong and Blink) and one cape, Alex.png.
        assertTrue(list.contains("Skins (4):") && list.contains("- wrong.png (96x96)") && list.contains("Capes (1):"), list);
        // The three-colour APNG is listed with its frame count as well as its size.
        assertTrue(list.contains("- Blink.png [animated, 3 frames] (64x64)"), list);
    }

    @Test
    void helpListsTheCommands() throws Exception {
        String help = run("Alex", "/strayskins help", "Commands:");
        assertTrue(help.contains("/strayskins fakeplayer <fakeName|all> body"), help);
    }

    @Test
    void bodyTogglesTheArmModel() throws Exception {
        // Before any skin is saved there is no model to toggle.
        run("Alex", "/strayskins body", "No saved skin to switch the body model of.");
        run("Alex", "/strayskins skin Steve.png", "now has skin");
        run("Alex", "/strayskins body", "Body model switched to slim.");
        assertTrue(host.profile("Alex").contains("\"model\":\"slim\""));
        run("Alex", "/strayskins body", "Body model switched to wide.");
        // Switching back to wide leaves no slim marker anywhere in the profile.
        assertFalse(host.profile("Alex").contains("slim"));
    }
}
