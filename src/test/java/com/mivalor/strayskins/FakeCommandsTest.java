/*
 * Runs /strayskins fakeplayer commands as the real player Alex against two fake players, Bot and
 * Bob, and checks both the chat replies and the resulting profile text. Textures come from the
 * fake/skin and fake/cape folders, except when player or playerSelf load a player's own files. The
 * "all" branch is expected to report a count of 2 and to change both fakes.
 */
package com.mivalor.strayskins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /strayskins fakeplayer ... for one named fake player and for all of them (F2–F6, F8–F12). */
class FakeCommandsTest extends HostHarness {

    @BeforeEach
    void files() throws Exception {
        // Each folder holds exactly one file, so the random commands can pick only bot.png or
        // Alex.png and their replies are predictable.
        png("fake/skin/bot.png", 64, 64, 0xff404040);
        png("fake/cape/bot.png", 64, 32, 0xff202020);
        png("skin/Alex.png", 64, 64, 0xff2060a0);
        png("cape/Alex.png", 64, 32, 0xffa02020);
        // As in ClientTest, listing Alex in player.txt keeps the welcome appearance from running
        // for Alex.
        Files.writeString(mod("player.txt"), "Alex=00000000-0000-0000-0000-000000000001\n");
        start("Dev", null);
        host.join("Alex");
        host.joinFake("Bot");
        // Both fake names start with B, which the suggestion test relies on.
        host.joinFake("Bob");
    }

    @Test
    void skinAndCapeFromTheFakeFolder() throws Exception {
        run("Alex", "/strayskins fakeplayer Bot skin bot.png", "Bot now has skin bot.png.");
        run("Alex", "/strayskins fakeplayer Bot cape bot.png", "Bot now wears cape bot.png.");
        String profile = host.profile("Bot");
        // The profile holds the URL-encoded paths fake/skin/bot.png and fake/cape/bot.png, showing
        // both textures came from the fake folder.
        assertTrue(profile.contains("fake%2Fskin%2Fbot.png") && profile.contains("fake%2Fcape%2Fbot.png"), profile);
        assertTrue(Files.readString(mod("fake/fake.txt")).contains("Bot="));
        // fakeName accepts any string, so an unknown name reaches the executor and gets a
        // not-found reply.
        run("Alex", "/strayskins fakeplayer Nobody skin bot.png", "Fake player Nobody not found.");
    }

    @Test
    void randomForOneFake() throws Exception {
        run("Alex", "/strayskins fakeplayer Bot any", "Random skin: bot.png\nRandom cape: bot.png");
        run("Alex", "/strayskins fakeplayer Bob anySkin", "Bob now has skin bot.png.");
        run("Alex", "/strayskins fakeplayer Bob anyCape", "Bob now wears cape bot.png.");
        // Bot's cape from the earlier any survives the commands on Bob, showing that each command
        // changes only the named fake.
        assertTrue(host.profile("Bot").contains("fake%2Fcape%2Fbot.png"));
    }

    @Test
    void playerFilesForOneFake() throws Exception {
        // Run by Alex, playerSelf loads Alex's own skin and cape files.
        run("Alex", "/strayskins fakeplayer Bot playerSelf", "Appearance loaded for Bot:\n  Skin: Alex.png\n  Cape: Alex.png");
        run("Alex", "/strayskins fakeplayer Bob player Alex", "Appearance loaded for Bob:");
        assertTrue(host.profile("Bob").contains("skin%2FAlex.png"));
        run("Alex", "/strayskins fakeplayer Bob player Steve", "Unknown player Steve");
    }

    @Test
    void clearsForOneFake() throws Exception {
        run("Alex", "/strayskins fakeplayer Bot playerSelf", "Appearance loaded");
        run("Alex", "/strayskins fakeplayer Bot clearCape", "Fake player cape cleared.");
        run("Alex", "/strayskins fakeplayer Bot clearSkin", "Fake player skin cleared.");
        // A second clearSkin reports that there is nothing left to clear instead of succeeding
        // again.
        run("Alex", "/strayskins fakeplayer Bot clearSkin", "Bot already has the default skin.");
        run("Alex", "/strayskins fakeplayer Bot playerSelf", "Appearance loaded");
        run("Alex", "/strayskins fakeplayer Bot clear", "Cleared the skin and cape of Bot.");
        // After a full clear the profile has no textures property at all.
        assertEquals("(no textures)", host.profile("Bot"));
    }

    @Test
    void bodyForOneFake() throws Exception {
        run("Alex", "/strayskins fakeplayer Bot skin bot.png", "now has skin");
        // A single toggle from the model the skin was applied with yields slim, which appears as
        // the metadata model in the profile.
        run("Alex", "/strayskins fakeplayer Bot body", "Body model switched to slim.");
        assertTrue(host.profile("Bot").contains("\"model\":\"slim\""));
    }

    @Test
    void allFakesAtOnce() throws Exception {
        // Each "all" command reports the count of online fakes, here 2.
        run("Alex", "/strayskins fakeplayer all skin bot.png", "Skin applied to all 2 fake players.");
        run("Alex", "/strayskins fakeplayer all cape bot.png", "Cape applied to all 2 fake players.");
        assertTrue(host.profile("Bob").contains("fake%2Fcape%2Fbot.png"));
        run("Alex", "/strayskins fakeplayer all any", "Appearance applied to all 2 fake players.");
        run("Alex", "/strayskins fakeplayer all anySkin", "Skin applied to all 2 fake players.");
        run("Alex", "/strayskins fakeplayer all anyCape", "Cape applied to all 2 fake players.");
        run("Alex", "/strayskins fakeplayer all body", "Body model switched for all 2 fake players.");
        // One all body leaves both fakes slim.
        assertTrue(host.profile("Bot").contains("\"model\":\"slim\"") && host.profile("Bob").contains("\"model\":\"slim\""));
    }

    @Test
    void allFakesPlayerFilesAndClears() throws Exception {
        run("Alex", "/strayskins fakeplayer all playerSelf", "Appearance applied to all 2 fake players.");
        run("Alex", "/strayskins fakeplayer all player Alex", "Appearance applied to all 2 fake players.");
        assertTrue(host.profile("Bob").contains("skin%2FAlex.png"));
        run("Alex", "/strayskins fakeplayer all clearCape", "Fake player cape cleared.");
        run("Alex", "/strayskins fakeplayer all clearSkin", "Fake player skin cleared.");
        // Once neither fake has a skin, a repeated clearSkin reports that no fake had anything to
        // clear.
        run("Alex", "/strayskins fakeplayer all clearSkin", "No fake player had anything to clear.");
        run("Alex", "/strayskins fakeplayer all player Alex", "Appearance applied");
        run("Alex", "/strayskins fakeplayer all clear", "All fake players cleared.");
        // After clear, no SKIN entry remains in Bot's profile text.
        assertFalse(host.profile("Bot").contains("SKIN"));
    }

    @Test
    void fakeNameSuggestsOnlineFakes() throws Exception {
        // Only the online fakes matching the prefix B are offered, and Brigadier returns them
        // sorted. Alex is not suggested.
        assertEquals(java.util.List.of("Bob", "Bot"), host.suggest("Alex", "/strayskins fakeplayer B"));
    }
}
