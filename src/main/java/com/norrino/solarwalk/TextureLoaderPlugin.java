/*
 * Loads texture image data through a native JNI library and uploads it into OpenGL textures for
 * Unity, reporting each stage back with UnitySendMessage. A lazily created singleton owns two
 * native-backed loaders: one serves synchronous calls on the caller's thread, and the other reads
 * on a background thread, allowing one read at a time. The expected order is to set both
 * callbacks, call LoadTextureData, wait for the data message, then call LoadTexture with the same
 * sync flag. Reset reports whether a background read is still in flight, and Free deletes a GL
 * texture.
 */
package com.norrino.solarwalk;

import android.opengl.GLES20;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;

class TextureLoaderPlugin {
	
	/**
	 * Separate loaders keep the synchronous and background paths from sharing width, height,
	 * format or native state.
	 */
	private TextureLoader syncLoader; 
	private TextureLoader asyncLoader;

	private static TextureLoaderPlugin m_instance;
	
    public int pictureSize;
    public boolean hasAlpha;

    /**
     * These must be set before any load, because the load methods pass them unchecked to
     * UnitySendMessage.
     */
    private String dataCallbackGameObject;
	private String dataCallbackFunction;

	private String textureCallbackGameObject;
	private String textureCallbackFunction;
	
	public static final String TAG = "TextureLoaderPlugin";
	
	/**
	 * The first call runs the constructor, which loads the native library, so this must precede
	 * any native use.
	 */
	public static TextureLoaderPlugin instance() {
		if (m_instance == null) {
			m_instance = new TextureLoaderPlugin();
		}
		return m_instance;
	}
	
	
	/**
	 * Each loader holds an opaque native handle; its width, height and format fields are read back
	 * after a load to build the callback message.
	 */
	class TextureLoader {
		int width;
		int height;
		/**
		 * Set on the calling thread and cleared on the UI thread, so volatile makes the change
		 * visible across threads.
		 */
		volatile boolean busy; // true if in the process of reading
		boolean shouldDestroy;
		int format=0;
		
		/**
		 * Returned by initNativeTextureLoader and passed to every native call; it is zero after
		 * destroy.
		 */
		private long nativePtr;
		
		public TextureLoader() {
			nativePtr = initNativeTextureLoader();			
		}
		
		/**
		 * After this runs, finalize passes the zeroed handle to the native destroy.
		 */
		public void destroy() {
			destroyNativeTextureLoader(nativePtr);			
			nativePtr = 0;
		}
		
		@Override
		protected void finalize() throws Throwable {
			destroyNativeTextureLoader(nativePtr);			
			nativePtr = 0;
		}
		
		  native byte[] loadJPEGData(String path);
		  native void   OnDataLoadedCallback2(int width, int height, int format);
		private native void loadTexture(long nativePtr, int texId, boolean mipMaps);		
		private native void loadTextureData(long nativePtr, String path, int desiredSize);
		native void   destroyNativeTextureLoader(long nativePtr);
		native long   initNativeTextureLoader();
		
		public void LoadTexture(int texId, boolean createMipMaps) {
			loadTexture(nativePtr, texId, createMipMaps);
		}

		
		/**
		 * Exceptions are printed and swallowed, so callers still send the data callback with
		 * whatever dimensions the loader holds.
		 */
		public void LoadTextureData(String path, int desiredSize) {
			try {
				loadTextureData(nativePtr, path, desiredSize);
			}
			catch (Exception e) {
				e.printStackTrace();
			}			
		}

		/**
		 * Does nothing, so the shouldDestroy branch releases no data.
		 */
		public void FreeTextureData() {
		}
	}
	
	/**
	 * The library must be loaded before the loaders are built, because their constructors call
	 * native init.
	 */
	private TextureLoaderPlugin() {
		System.loadLibrary("TextureLoaderJNI");		
		
		syncLoader = new TextureLoader();
		asyncLoader = new TextureLoader();
	}
	
    /**
     * Non-null from the start of a background read until its UI-thread callback runs; Reset checks
     * it.
     */
    private volatile Thread readingThread = null;
    /**
     * Succeeds only if a stream opens on the string as a URL; a bare path such as "/sdcard/a.pvr"
     * has no scheme, throws MalformedURLException, is logged and gives false.
     */
    public boolean FileExists(String filePath)
    {
        boolean ret = false;
        try
        {
            URL path = new URL(filePath);
            InputStream check = path.openStream();
            ret = check != null;
            if (ret)
                check.close();
        }
        catch (FileNotFoundException e)
        {
            ret = false;
        }
        catch (Exception ex) 
        { 
            Log.e(TAG, ex.getLocalizedMessage());
            ret = false;
            ex.printStackTrace(); 
        }
        return ret;
    }

    
    /**
     * Reports the chosen loader's height as the picture size.
     */
    public int GetPictureSize(boolean sync) {
    	return sync ? syncLoader.height : asyncLoader.height;
    }
    
    public int GetFormat(boolean sync) {
    	return sync ? syncLoader.format : asyncLoader.format;
    }
    

	/**
	 * Returns false only when a background load is requested while one is running. It appends
	 * ".pvr", so "tiles/earth" reads "tiles/earth.pvr". A sync load sends the data message with
	 * flag 1 before returning; an async one sends flag 0 later from the UI thread.
	 */
	public boolean LoadTextureData(String texPathWithoutExtension,final int desiredSize, boolean synchronous)
    {
        boolean ret = true;
        
    	if (!synchronous && asyncLoader.busy) {
    		Log.e(TAG, "JavaReadTextureData return false");
    		ret = false;
    	} 
    	else {
    		final String texPath = texPathWithoutExtension + ".pvr";    		
    		
    		if (synchronous) {
                // blocks the calling thread while reading data
                syncLoader.LoadTextureData(texPath,desiredSize);

    			UnityPlayer.UnitySendMessage(dataCallbackGameObject, dataCallbackFunction, 
    					syncLoader.width + " " + syncLoader.height + " " + syncLoader.format + " " + "1");
    	    } //if (synchronous) 
    		else
    	    {
                // Marking busy before the thread starts makes an immediate second async request
                // fail at once.
                asyncLoader.busy = true;    			
                Thread asyncLoadThread = readingThread = new Thread("LoadTextureDataThread") {
                    
                    @Override
                    public void run() {
                        asyncLoader.LoadTextureData(texPath,desiredSize);

                        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                             
                             @Override
                             public void run()
                             {
                         	    	// The message is posted to the UI thread after the read
                         	    	// finishes, so Unity gets the size and format only once the
                         	    	// data is ready.
                         	    	UnityPlayer.UnitySendMessage(dataCallbackGameObject, dataCallbackFunction, 
                         	    			asyncLoader.width + " " + asyncLoader.height + " " + asyncLoader.format + " " + "0");
                         	    	readingThread = null;

     	                            if (asyncLoader.shouldDestroy) {
     	                                asyncLoader.FreeTextureData();
     	                            }
     	                            else {
     	                                asyncLoader.busy = false;
     	                            }
                             }
                        });
    	            }
    	        };

                // start, not run, so the read happens on the new thread and this call returns at
                // once.
                asyncLoadThread.start();

    	    }//if (synchronous) else
            
    	}

        return ret;
    }

    /**
     * Uploads the chosen loader's decoded data into the given texture id, then sends "1" or "0" to
     * the texture callback; it always returns true.
     */
    public boolean LoadTexture(int textureID, boolean createMipmaps, boolean sync)
    {
    	if (sync) 
            syncLoader.LoadTexture(textureID, createMipmaps);
    	else
    		asyncLoader.LoadTexture(textureID, createMipmaps);
    	UnityPlayer.UnitySendMessage(textureCallbackGameObject, textureCallbackFunction, sync ? "1" : "0");   		
        return true;
    }
    
    /**
     * glGetError returns the oldest pending GL error, which may come from an earlier GL call
     * rather than this delete.
     */
    public boolean Free(int textureID) {
    	int textureIDs[] = new int[] {textureID};
    	GLES20.glDeleteTextures(1, textureIDs, 0);        		        	
    	int errorCode = GLES20.glGetError();
    	return (errorCode == GLES20.GL_NO_ERROR);        
    }
    
    
    /**
     * Changes no state; it only reports false while a background read has not yet reached its
     * UI-thread callback.
     */
    public boolean Reset()
    {
        boolean ret = true;
        
        if(readingThread != null)
        {
            Log.i(TAG, "JavaTextureReset BAD");
            ret = false;
        }//if
        
        return ret;
        
    }
    
    class TextureLoaderOperation {     
    	int operationType;
    	Dictionary<Object,Object> params;
    	int textureID;
    }
    
    /**
     * The stored names are used by every later data message from either loader.
     */
    public void SetDataLoadedCallback(String gameObjectName, String gameFuncName) {
    	dataCallbackGameObject = gameObjectName;
    	dataCallbackFunction = gameFuncName;
    }
    

    public void SetTextureLoadedCallback(String gameObjectName, String gameFuncName) {
    	textureCallbackGameObject = gameObjectName;
    	textureCallbackFunction = gameFuncName;
    }
    
}
