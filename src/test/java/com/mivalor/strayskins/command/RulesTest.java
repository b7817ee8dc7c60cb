/*
 * Unit tests that call the helpers used by the commands and network code directly on files in a
 * temporary folder, without a host. They cover image size and frame checks, local texture URLs,
 * file name cleaning, player.txt parsing, error texts, APNG decoding and animation timing, and the
 * saved-appearance storage.
 */
package com.mivalor.strayskins.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalor.strayskins.TestImages;
import com.mivalor.strayskins.client.AnimatedDynamicTexture;
import com.mivalor.strayskins.client.AnimatedFrames;
import com.mivalor.strayskins.client.apng.ApngDecoder;
import com.mivalor.strayskins.skin.LocalSkinSigner;
import com.mivalor.strayskins.skin.SkinIO;
import com.mivalor.strayskins.skin.SkinStorage;
import com.mivalor.strayskins.skin.SkinValue;
import com.mivalor.strayskins.skin.SkinVariant;
import com.mivalor.strayskins.util.ImageUtils;
import com.mivalor.strayskins.util.PlayerMapping;
import com.mivalor.strayskins.util.PlayerUtils;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: sizes, paths, mappings, error texts, APNG frames and saved appearances. */
class RulesTest {
    @TempDir
    Path dir;

    @Test
    void imageSizeRules() throws Exception {
        // Skins pass at 64x32 and 128x128 and fail at 96x96 and 128x64; capes pass at 128x64 and
        // fail at 64x64 and 96x48.
        assertTrue(ImageUtils.isValidSkinSize(64, 32) && ImageUtils.isValidSkinSize(128, 128));
        assertFalse(ImageUtils.isValidSkinSize(96, 96) || ImageUtils.isValidSkinSize(128, 64));
        assertTrue(ImageUtils.isValidCapeSize(128, 64));
        assertFalse(ImageUtils.isValidCapeSize(64, 64) || ImageUtils.isValidCapeSize(96, 48));
        assertEquals(ImageUtils.SizeStatus.USABLE, ImageUtils.classifySkinSize(128, 128));
        Path png = TestImages.png(dir.resolve("a.png"), 96, 96, 0xff000000);
        assertArrayEquals(new int[]{96, 96}, ImageUtils.getDimensions(png));
        // A plain PNG counts 0 APNG frames, and a two-colour APNG counts 2.
        assertEquals(0, ImageUtils.getApngFrameCount(png));
        assertEquals(2, ImageUtils.getApngFrameCount(TestImages.apng(dir.resolve("b.png"), 64, 64, 50, 1, 2)));
        // Text that is not a PNG gives null instead of dimensions.
        assertNull(ImageUtils.getDimensions(Files.writeString(dir.resolve("c.png"), "not a png")));
    }

    @Test
    void localUrlsStayUnderTheSkinRoot() throws Exception {
        LocalSkinSigner.setSkinRoot(dir);
        Path file = dir.resolve("skin/a b.png");
        String url = LocalSkinSigner.buildUrl(file);
        // The URL carries the path relative to the skin root as one encoded segment: the slash
        // becomes %2F and the space %20.
        assertEquals("http://__SKINHOST__/skin%2Fa%20b.png", url);
        assertEquals(file.toAbsolutePath().normalize(), LocalSkinSigner.resolveFromUrlPath("/skin%2Fa%20b.png"));
        // A path that climbs out of the root with an encoded .. resolves to null.
        assertNull(LocalSkinSigner.resolveFromUrlPath("/..%2Fsecret.png"));
        Path slim = TestImages.png(dir.resolve("skin/slim.png"), 64, 64, 0x00000000);
        // With the variant null the slim flag adds metadata; an explicit CLASSIC variant gives
        // none despite the flag.
        assertTrue(LocalSkinSigner.buildTextureEntry(slim, true, null).has("metadata"));
        assertFalse(LocalSkinSigner.buildTextureEntry(slim, true, SkinVariant.CLASSIC).has("metadata"));
    }

    @Test
    void fileNamesAndMappings() throws Exception {
        // Surrounding spaces and both kinds of quotes are stripped.
        assertEquals("a.png", CommandSupport.cleanFileName(" \"'a.png'\" "));
        // Parent references, subfolders, hidden names and the empty name are each refused with
        // SkinCommandException.
        for (String bad : new String[]{"../a.png", "a/b.png", ".hidden.png", ""}) {
            boolean rejected = false;
            try {
                CommandSupport.cleanFileName(bad);
            } catch (CommandSupport.SkinCommandException e) {
                rejected = true;
            }
            assertTrue(rejected, bad);
        }
        Path file = Files.writeString(dir.resolve("player.txt"),
                "# c\nA=00000000-0000-0000-0000-000000000001\n=x\nB=\nC=bad\nA=00000000-0000-0000-0000-000000000002\n");
        assertEquals(Map.of("A", UUID.fromString("00000000-0000-0000-0000-000000000002")), PlayerMapping.loadPlayerMapping(file));
    }

    @Test
    void errorMessagesAreTranslatedNotLeaked() {
        assertEquals("The request timed out.", CommandSupport.translateError("Read timed out").getString());
        // Known messages, here in Chinese, become English texts that keep the player name or
        // status code.
        assertEquals("No Mojang profile found for Steve.", CommandSupport.translateError("未找到玩家档案: Steve").getString());
        assertEquals("Server error (500).", CommandSupport.translateError("服务器错误 (500)").getString());
        // Any other text, such as an exception message, becomes the generic text instead of
        // reaching the player.
        assertEquals("An unknown error occurred.", CommandSupport.translateError("NullPointerException at x").getString());
        // A message that is a translation key is shown as its text.
        assertEquals("Could not save the appearance.", CommandSupport.getErrorMessage(new RuntimeException("strayskins.error.save_failed")).getString());
    }

    @Test
    void apngFramesAndTheirTiming() throws Exception {
        byte[] bytes = Files.readAllBytes(TestImages.apng(dir.resolve("a.png"), 64, 64, 100, 0xffff0000, 0xff00ff00, 0xff0000ff));
        assertTrue(ApngDecoder.isApng(bytes));
        AnimatedFrames frames = ApngDecoder.decode(bytes);
        assertEquals(3, frames.frameCount());
        // Each of the three frames keeps the 100 ms delay written in its fcTL chunk.
        assertArrayEquals(new int[]{100, 100, 100}, frames.delaysMs());
        assertEquals(0xff00ff00, frames.frames()[1].getPixel(5, 5));
        // decode gives null for a PNG without animation.
        assertNull(ApngDecoder.decode(Files.readAllBytes(TestImages.png(dir.resolve("b.png"), 64, 64, 1))));

        AnimatedDynamicTexture texture = new AnimatedDynamicTexture(() -> "t", frames.frames(), frames.delaysMs());
        long now = System.nanoTime();
        // Ticks at 50 ms and 150 ms after now fall in the first and second 100 ms frames.
        texture.tickAnimation(now + 50_000_000L);
        assertEquals(0xffff0000, texture.getPixels().getPixel(0, 0));
        texture.tickAnimation(now + 150_000_000L);
        assertEquals(0xff00ff00, texture.getPixels().getPixel(0, 0));
        texture.close();
        // Closing the texture also closes its frames, even the third, which was never shown.
        assertTrue(frames.frames()[2].isClosed());
    }

    @Test
    void savedAppearanceKeepsItsFilesInStep() throws Exception {
        LocalSkinSigner.setSkinRoot(dir.resolve("strayskins"));
        // SkinIO is given the parent folder, and the saved copies land under strayskins/player/P
        // next to the skin root set above.
        SkinStorage storage = new SkinStorage(new SkinIO(dir));
        Path skin = TestImages.png(dir.resolve("strayskins/skin/a.png"), 64, 64, 0xff000001);
        Path cape = TestImages.png(dir.resolve("strayskins/cape/a.png"), 64, 32, 0xff000002);
        SkinValue value = new SkinValue("local", "a.png", SkinVariant.SLIM, LocalSkinSigner.buildLocalProperty(skin, cape, null));
        assertTrue(storage.setSkin("P", value));
        assertEquals(value, storage.getSkin("P"));
        Path saved = dir.resolve("strayskins/player/P");
        // setSkin copies the chosen files into the player's own folder.
        assertArrayEquals(Files.readAllBytes(skin), Files.readAllBytes(saved.resolve("skin.png")));
        assertFalse(storage.isSavedAppearanceIncomplete("P", value));
        SkinValue reloaded = storage.loadSavedAppearance("P", value);
        // Loading the saved appearance points the URL at those copies rather than at the source
        // files.
        assertTrue(PlayerUtils.getSkinUrl(reloaded.value()).left().contains("player%2FP%2Fskin.png"));

        Files.delete(saved.resolve("cape.png"));
        // A missing saved file marks the appearance incomplete.
        assertTrue(storage.isSavedAppearanceIncomplete("P", value));
        assertTrue(storage.setSkin("P", null));
        assertEquals(SkinValue.EMPTY, storage.getSkin("P"));
        // Clearing with null stores EMPTY and removes the saved files.
        assertFalse(Files.exists(saved.resolve("skin.png")));
    }
}
