/*
 * Checks TextureLoaderPlugin against small PVR files the test writes itself: it picks the largest
 * mip level not above the requested size, or the smallest when none fits, loads into one of two
 * slots chosen by a boolean, uploads and frees textures, and reports through the Sky callbacks.
 * Missing files, a different version word and a format it rejects each report width and height 0.
 */
package com.norrino.solarwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrino.UnityGame;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class TextureLoaderPluginTest {
    @Rule
    public UnityGame game = new UnityGame();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TextureLoaderPlugin plugin = TextureLoaderPlugin.instance();

    /**
     * The plug-in is a shared instance, so the callback target is set again before each test.
     */
    @Before
    public void setCallbacks() {
        plugin.SetDataLoadedCallback("Sky", "OnData");
        plugin.SetTextureLoadedCallback("Sky", "OnTexture");
    }

    /** Writes a 16x16 PVR version 3 file with 3 mip levels, returning its path without ".pvr". */
    private String pvr(String name, int version, int format) throws Exception {
        int[] levelSizes = format == 6 ? new int[] {128, 32, 8} : new int[] {128, 32, 32};
        // 52 header bytes, 4 metadata bytes and room for the largest data case, 128 + 32 + 32 =
        // 192.
        ByteBuffer file = ByteBuffer.allocate(52 + 4 + 192).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds the version word, flags, the 64-bit pixel format, colour space, channel
        // type, height 16, width 16, depth, surfaces and faces of 1, 3 mip levels and 4 bytes of
        // metadata, followed by those 4 bytes.
        file.putInt(version).putInt(0).putLong(format).putInt(0).putInt(0)
                .putInt(16).putInt(16).putInt(1).putInt(1).putInt(1).putInt(3).putInt(4).putInt(0);
        for (int size : levelSizes) {
            file.put(new byte[size]);
        }
        File path = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(path + ".pvr")) {
            // Only the bytes written are saved: with the smaller level sizes that is 52 + 4 + 168
            // = 224 of the 248 allocated.
            out.write(file.array(), 0, file.position());
        }
        return path.getPath();
    }

    @Test
    public void loadsTheLevelThatFitsAndUploadsIt() throws Exception {
        String sky = pvr("sky", 0x03525650, 2);
        // With 8 as the limit the 8 × 8 level is chosen, and the true slot can be read back at
        // once.
        assertTrue(plugin.LoadTextureData(sky, 8, true));
        assertEquals(8, plugin.GetPictureSize(true));
        assertEquals(2, plugin.GetFormat(true));
        assertTrue(plugin.LoadTexture(21, true, true));
        assertTrue(plugin.Free(21));

        assertTrue(plugin.LoadTextureData(sky, 16, false));
        // A second load into the false slot while the first is still in progress is refused.
        assertFalse(plugin.LoadTextureData(sky, 16, false));
        // Polls up to 100 times 50 ms, idling the main looper each round, until a message ending "
        // 0" shows the false slot's load has reached the game.
        for (int tries = 0; tries < 100 && !game.received().contains(" 0\n"); tries++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(plugin.LoadTexture(22, false, false));
        // Each OnData line carries width, height and the format given to pvr, and in every line
        // here the last number is 1 for the true slot and 0 for the false one.
        assertTrue(game.received(), game.received().contains("UnitySendMessage Sky.OnData: 8 8 2 1\n"
                + "UnitySendMessage Sky.OnTexture: 1\n"
                + "UnitySendMessage Sky.OnData: 16 16 2 0\n"
                + "UnitySendMessage Sky.OnTexture: 0\n"));
        // Once the earlier load has finished, the false slot accepts a new one.
        assertTrue(plugin.LoadTextureData(sky, 16, false));
    }

    @Test
    public void picksLevelsAndRefusesWhatItCannotRead() throws Exception {
        // A limit of 1 is below every level, so the smallest, 4 × 4, is loaded.
        plugin.LoadTextureData(pvr("etc", 0x03525650, 6), 1, true);
        // A missing file, a different version word and format 7 are each refused.
        plugin.LoadTextureData(new File(folder.getRoot(), "missing").getPath(), 16, true);
        plugin.LoadTextureData(pvr("old", 0x21525650, 2), 16, true);
        plugin.LoadTextureData(pvr("bgra", 0x03525650, 7), 16, true);
        assertTrue(game.received(), game.received().contains("UnitySendMessage Sky.OnData: 4 4 6 1\n"
                + "UnitySendMessage Sky.OnData: 0 0 6 1\n"
                + "UnitySendMessage Sky.OnData: 0 0 6 1\n"
                + "UnitySendMessage Sky.OnData: 0 0 6 1\n"));
    }

    @Test
    public void fileExistsWhereAStreamOpens() throws Exception {
        // Like FilePlugin, FileExists takes a file: URL.
        assertTrue(plugin.FileExists(folder.newFile("sky.pvr").toURI().toString()));
        assertFalse(plugin.FileExists(new File(folder.getRoot(), "none.pvr").toURI().toString()));
    }
}
