/*
 * Tests whether a resource given as a URL can be opened, through a lazily created shared instance.
 */
package com.norrino.common;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public class FilePlugin {
    static FilePlugin instance = null;

    public static FilePlugin getInstance() {
        if (instance == null) {
            instance = new FilePlugin();
        }
        return instance;
    }

    private FilePlugin() {
    }

    public boolean Exists(String fullPath) {
        try {
            URL url = new URL(fullPath);
            InputStream in = url.openStream();
            if (in != null) {
                // The stream is closed at once because only opening it matters; a missing file
                // ends in the silent catch and returns false.
                in.close();
                return true;
            }
        } catch(FileNotFoundException ex) {
        } catch(Exception ex)   {
            Log.e("Vito", ex.getLocalizedMessage());
            ex.printStackTrace();
        }
        return false;
    }
}
