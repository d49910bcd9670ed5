/*
 * Exercises HDSurfaceLoader with 5 by 3 JPEGs written to a temporary folder: a load, upload and
 * free cycle reported to the game, decoding colour and grayscale images into tightly packed
 * buffers, refusing missing, empty and misnamed files without a callback, and a Destroy that is
 * deferred while a loader is busy.
 */
package com.norrino.solarwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.norrino.UnityGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HDSurfaceLoaderTest {
    @Rule
    public UnityGame game = new UnityGame();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final HDSurfaceLoader hdLoader = HDSurfaceLoader.instance();

    private String jpeg(String name, int imageType) throws Exception {
        File file = folder.newFile(name);
        // A new BufferedImage is all black; only its size and type matter here.
        ImageIO.write(new BufferedImage(5, 3, imageType), "jpeg", file);
        return file.getPath();
    }

    @Test
    public void loadsImageDataAndUploadsIt() throws Exception {
        hdLoader.SetDataLoadedCallback("Surface", "OnDataLoaded");
        hdLoader.SetTextureLoadedCallback("Surface", "OnTextureLoaded");
        hdLoader.CreateImageLoader(4);
        hdLoader.LoadImageData(4, jpeg("surface.jpeg", BufferedImage.TYPE_INT_RGB));
        hdLoader.LoadImageTexture(4, 12);
        hdLoader.FreeImageTexture(12);
        // Each message starts with loader id 4, and the data message then gives width 5 and height
        // 3.
        assertTrue(game.received(), game.received().contains("UnitySendMessage Surface.OnDataLoaded: 4 5 3 0\n"
                + "UnitySendMessage Surface.OnTextureLoaded: 4\n"));
    }

    @Test
    public void decodesColourAndGrayscaleJpegsTightlyPacked() throws Exception {
        HDSurfaceLoader.LayerLoader colour = hdLoader.new LayerLoader(1);
        colour.LoadTextureData(jpeg("colour.jpeg", BufferedImage.TYPE_INT_RGB));
        // 5 × 3 pixels × 3 bytes = 45, so rows carry no padding and no alpha.
        assertEquals(45, colour.binaryData.capacity());
        assertFalse(colour.isGrayscale);

        HDSurfaceLoader.LayerLoader gray = hdLoader.new LayerLoader(2);
        gray.LoadTextureData(jpeg("gray.jpeg", BufferedImage.TYPE_BYTE_GRAY));
        // 5 × 3 × 1 byte = 15 for the single grayscale channel.
        assertEquals(15, gray.binaryData.capacity());
        assertTrue(gray.isGrayscale);
        assertEquals(5, gray.width);
        assertEquals(3, gray.height);

        HDSurfaceLoader.LayerLoader missing = hdLoader.new LayerLoader(3);
        // A missing file, an empty file and a JPEG named ".png" are each refused, leaving
        // binaryData null.
        missing.LoadTextureData(new File(folder.getRoot(), "missing.jpeg").getPath());
        missing.LoadTextureData(folder.newFile("empty.jpeg").getPath());
        missing.LoadTextureData(jpeg("wrong.png", BufferedImage.TYPE_INT_RGB));
        assertNull(missing.binaryData);
        // No callback names loader 3, since a message about it would start ": 3 ".
        assertFalse(game.received().contains(": 3 "));
    }

    @Test
    public void destroyWaitsForABusyLoader() {
        // The registry of loaders is a private static field, read here by reflection.
        SparseArray<HDSurfaceLoader.LayerLoader> loaders = ReflectionHelpers.getStaticField(HDSurfaceLoader.class, "loadersArray");
        hdLoader.CreateImageLoader(5);
        HDSurfaceLoader.LayerLoader loader = loaders.get(5);
        // Marks the loader busy by hand, as if a load were in progress.
        loader.busy = true;
        hdLoader.Destroy(5);
        // Destroy on a busy loader only flags it and leaves it registered.
        assertTrue(loader.shouldDestroy);
        assertEquals(loader, loaders.get(5));

        loader.busy = false;
        hdLoader.Destroy(5);
        // Once the loader is idle, Destroy removes it from the registry.
        assertNull(loaders.get(5));
    }
}
