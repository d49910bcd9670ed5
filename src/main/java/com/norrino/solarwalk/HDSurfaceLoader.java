package com.norrino.solarwalk;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.SparseArray;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;

/**
 * Keeps one LayerLoader per integer index. CreateImageLoader must run for an index before any
 * other call uses it, because SparseArray.get returns null for an unknown key.
 */
class HDSurfaceLoader {

	private static HDSurfaceLoader m_instance;
	
	/**
	 * Lazily creates the one instance on first call.
	 */
	public static HDSurfaceLoader instance() {
		if (m_instance == null) {
			m_instance = new HDSurfaceLoader();
		}
		return m_instance;
	}

	// ///////////// VARIABLES ///////////////
	private static SparseArray<LayerLoader> loadersArray;

	// ///////////// METHODS ///////////////
	private HDSurfaceLoader() {
		// The array is static but only this constructor fills it, so it is empty until instance()
		// first runs.
		loadersArray = new SparseArray<LayerLoader>();
	}

	public void LoadImageData(int index, String path) {
		LayerLoader loader = loadersArray.get(index);
		// While busy, Destroy only flags the loader instead of removing it.
		loader.busy = true;

		Thread asyncLoadThread = new Thread("LoadImageDataThread") {

			@Override
			public void run() {

				// read texture data
				loader.LoadTextureData(path);

				// The busy/shouldDestroy check runs as a posted UI-thread task, after
				// LoadTextureData has returned.
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// determine if Destroy was called while loading and we
						// should free the data instead of returning it
						if (loader.shouldDestroy) {
							// The pixel bytes are dropped and the destroyed loader is removed.
							loader.FreeTextureData();
							loadersArray.remove(index);
						} else {
							loader.busy = false;
						}
					}
				});

			}

		};

		// read texture data on the calling thread
		asyncLoadThread.run();

	}

	public void LoadImageTexture(int index, int texId) {

		LayerLoader loader = loadersArray.get(index);
		// Clears busy, so a later Destroy removes the loader at once.
		loader.busy = false;

		loader.LoadTexture(texId);
		UnityPlayer.UnitySendMessage(textureCallbackGameObject, textureCallbackFunction, Integer.toString(index));
	}

	public void Destroy(int index) {
		LayerLoader loader = loadersArray.get(index);
		// Removal waits while a load is running; its completion then frees the data and removes it.
		if (loader.busy) {
			loader.shouldDestroy = true;
		} else {
			loadersArray.remove(index);
		}
	}

	public void FreeImageTexture(int texId) {
		GLES20.glDeleteTextures(1, new int[] {texId}, 0);
	}

	public void CreateImageLoader(int index) {
		loadersArray.put(index, new LayerLoader(index));
	}

	
	public static String dataCallbackGameObject;
	public static String dataCallbackFunction;

	public static String textureCallbackGameObject;
	public static String textureCallbackFunction;

	public void SetDataLoadedCallback( String gameObjectName, String gameFuncName) {
		dataCallbackGameObject = gameObjectName;
		dataCallbackFunction = gameFuncName;
	}

	public void SetTextureLoadedCallback( String gameObjectName, String gameFuncName) {
		textureCallbackGameObject = gameObjectName;
		textureCallbackFunction = gameFuncName;
	}

	class LayerLoader {
		private int index; // the index of the LayerLoader in the SparseArray
		int width;
		int height;
		boolean alpha;
		boolean isGrayscale;
		Bitmap internalData; // not used
		ByteBuffer binaryData;

		volatile boolean busy; // true if in the process of reading
		boolean shouldDestroy; // set to true when a Destroy call was received
								// while busy
		
		public LayerLoader(int layerindex) {
			// Needed by loadJPEGData; the runtime ignores repeat loads of the same library.
			System.loadLibrary("HDSurfaceLoader");
			this.index = layerindex;
			width = 0;
			height = 0;
			alpha = false;
			isGrayscale = false;
			internalData = null;
			busy = false;
			shouldDestroy = false;
		}
		
		public void LoadTexture(int texId) {
			int[] texIdPtr = new int[1];
			texIdPtr[0] = texId;

			// delete the existing texture with this id before uploading
			GLES20.glDeleteTextures(1, texIdPtr, 0);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);

			// Rows are tightly packed. For RGB width 5, a row is 15 bytes, which is not a multiple
			// of the default alignment of 4.
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

			int imageFormat;
			if (alpha) {
				imageFormat = GLES20.GL_RGBA;
			} else {
				imageFormat = GLES20.GL_RGB;
			}
			// Grayscale overrides alpha and is uploaded as one byte per pixel in GL_ALPHA.
			if (isGrayscale) {
				imageFormat = GLES20.GL_ALPHA;
			}

			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);

			// binaryData must hold width*height*bytesPerPixel bytes, e.g. 256x256 RGB = 196608.
			GLES20.glTexImage2D(
					GLES20.GL_TEXTURE_2D, 
					0, 
					imageFormat, 
					width, 
					height, 
					0, 
					imageFormat,
					GLES20.GL_UNSIGNED_BYTE, 
					binaryData);

			// Pixel bytes are released after upload, so data must be read again before another
			// upload.
			FreeTextureData();
		}

		native byte[] loadJPEGData(String path);

		public void LoadTextureData(String path) {
			// Only paths ending in .jpeg are read; any other path leaves binaryData unchanged and
			// sends no callback.
			if (path.endsWith(".jpeg")) {
				try {
					binaryData = ByteBuffer.wrap(loadJPEGData(path));

					UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int alphaInt = 0;
							if (alpha)
								alphaInt = 1;
							// Payload is "index width height alpha", space separated, alpha as 1
							// or 0.
							UnityPlayer.UnitySendMessage(dataCallbackGameObject, dataCallbackFunction, ""+ index + " " + width + " " + height + " " + alphaInt);
						}
					});

				} catch (Exception e) {
					// On a failed read nothing is posted, so Unity gets no data callback.
					e.printStackTrace();
				}
			}
		}

		public void FreeTextureData() {
			binaryData = null;
		}
	}

	class TextureLoadThread implements Runnable {
		LayerLoader mLoader;
		String mPath;

		TextureLoadThread(LayerLoader loader, String path) {
			mLoader = loader;
			mPath = path;
		}

		@Override
		public void run() {
			// read texture data for a single layer

			mLoader.LoadTextureData(mPath);

			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// determine if Destroy was called while loading and we
					// should free the data instead of returning it
					if (mLoader.shouldDestroy) {
						mLoader.FreeTextureData();
					} else {
						mLoader.busy = false;
					}
				}
			});

		}
	}

}
