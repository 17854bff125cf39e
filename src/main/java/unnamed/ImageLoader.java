package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

/**
 * The Class ImageLoader.
 *
 */
public final class ImageLoader {
	/**
	 * Holds only images loaded with hold set to true, keyed by resource path. unloadImages empties
	 * it; the background is never stored here.
	 */
	private static Hashtable imageCache = new Hashtable();
	
	private static Image emoticonIcons;
	
	private static Image background;
	
	/**
	 * True for resource backgrounds and false only after a successful setBackgroundFromFile.
	 * setBackground checks it to decide whether to free the old file image first.
	 */
	private static boolean backgroundReady = true;
	
	private static String backgroundName;
	
	/** The Constant imagePaths. */
	private static final String[] imagePaths = new String[] {
		"/mybuddy_guy_face_1.png",
		"/mybuddy_guy_face_2.png",
		"/mybuddy_guy_face_side.png",
		
		"/mybuddy_guy_hair_1.png",
		"/mybuddy_guy_hair_2.png",
		"/mybuddy_guy_hair_3.png",
		"/mybuddy_guy_hair_4.png",
		"/mybuddy_guy_hair_5.png",
		
		"/mybuddy_guy_hair_side_1.png",
		"/mybuddy_guy_hair_side_2.png",
		"/mybuddy_guy_hair_side_3.png",
		"/mybuddy_guy_hair_side_4.png",
		"/mybuddy_guy_hair_side_5.png",
		
		"/mybuddy_guy_pose_1.png",
		"/mybuddy_guy_pose_2.png",
		"/mybuddy_guy_pose_3.png",
		"/mybuddy_guy_pose_4.png",
		"/mybuddy_guy_pose_5.png",
		
		"/mybuddy_gal_face_1.png",
		"/mybuddy_gal_face_2.png",
		"/mybuddy_gal_face_side.png",
		
		"/mybuddy_gal_hair_1.png",
		"/mybuddy_gal_hair_2.png",
		"/mybuddy_gal_hair_3.png",
		"/mybuddy_gal_hair_4.png",
		"/mybuddy_gal_hair_5.png",
		
		"/mybuddy_gal_hair_side_1.png",
		"/mybuddy_gal_hair_side_2.png",
		"/mybuddy_gal_hair_side_3.png",
		"/mybuddy_gal_hair_side_4.png",
		"/mybuddy_gal_hair_side_5.png",
		
		"/mybuddy_gal_pose_1.png",
		"/mybuddy_gal_pose_2.png",
		"/mybuddy_gal_pose_3.png",
		"/mybuddy_gal_pose_4.png",
		"/mybuddy_gal_pose_5.png",
		
		"/mybuddy_guy_face1_emoticon_1.png",	//36
		"/mybuddy_guy_face1_emoticon_2.png",
		"/mybuddy_guy_face1_emoticon_3.png",
		"/mybuddy_guy_face1_emoticon_4.png",
		"/mybuddy_guy_face1_emoticon_5.png",				
		
		"/mybuddy_guy_face2_emoticon_1.png",	//41
		"/mybuddy_guy_face2_emoticon_2.png",
		"/mybuddy_guy_face2_emoticon_3.png",
		"/mybuddy_guy_face2_emoticon_4.png",
		"/mybuddy_guy_face2_emoticon_5.png",	
		
		"/mybuddy_gal_face1_emoticon_1.png",	//46
		"/mybuddy_gal_face1_emoticon_2.png",
		"/mybuddy_gal_face1_emoticon_3.png",
		"/mybuddy_gal_face1_emoticon_4.png",
		"/mybuddy_gal_face1_emoticon_5.png",	
		
		"/mybuddy_gal_face2_emoticon_1.png",	//51
		"/mybuddy_gal_face2_emoticon_2.png",
		"/mybuddy_gal_face2_emoticon_3.png",
		"/mybuddy_gal_face2_emoticon_4.png",
		"/mybuddy_gal_face2_emoticon_5.png"		//55
	};
	
	/** The Constant backgroundPaths. */
	private static final String[] backgroundPaths = new String[] {
		"/mybuddy_bg_1.png",
		"/mybuddy_bg_2.png",
		"/mybuddy_bg_3.png",
		"/mybuddy_bg_4.png",
		"/mybuddy_bg_5.png",
		"/mybuddy_bg_6.png",
		"/mybuddy_bg_7.png",
		"/mybuddy_bg_8.png",
		"/mybuddy_bg_9.png",
		"/mybuddy_bg_10.png"
	};
	
	/** The Constant backgroundTopColors. */
	private static final int[] backgroundTopColors = {
		0x77A7FE,
		0x4488FF,
		0xF3F3F3,
		0x000022,
		0xDDDDCC,
		0x6688BB,
		0x68A5C1,
		0xBBBBBB,
		0xA9B7A9,
		0x80D3FF
	};
	
	/** The Constant backgroundBottomColors. */
	private static final int[] backgroundBottomColors = {
		0xDBC1A6,
		0xFCFCFC,
		0x8A9D9D,
		0x99AACC,
		0x99BBBB,
		0x7788BB,
		0x68A5C1,
		0xBBBBBB,
		0xA9B7A9,
		0xEEFF99
	};
	
	/**
	 * Checks if is background ready.
	 * 
	 * @return true, if is background ready
	 */
	public static final boolean isBackgroundReady() { return backgroundReady; }
	
	/**
	 * Loads the image at the given path without keeping it in the cache.
	 * @param path the path
	 * @return the loaded image
	 */
	public static final Image loadImage(String path) {
		// A cached copy is still returned if an earlier call held one; this overload just never
		// adds to the cache.
		return loadImage(path, false);
	}
	
	/**
	 * Returns the image at the given path.
	 *
	 * @param path the path
	 * @param hold the hold
	 * @return the loaded image
	 */
	public static final Image loadImage(String path, boolean hold) {
		long time = System.currentTimeMillis();
		// The cache is checked first, so a held image is decoded once per path until unloadImages
		// runs. On a miss the result may be null if the resource cannot be decoded.
		Image img = (Image)imageCache.get(path);
		if (img == null) {
			img = createImageSafely(path);
			if (hold && img != null) imageCache.put(path, img);
			// Load time is measured and logged only on a cache miss.
			time = System.currentTimeMillis() - time;
			Log.debug("loading " + path + "; time = " + time + (hold ? "; persistent" : ""));
		}
		return img;
	}
	
	/**
	 * Gets the emoticon icons.
	 * 
	 * @return the emoticon icons
	 */
	public final static Image getEmoticonIcons() {
		if (emoticonIcons == null) {
			try {
				// Loaded with hold, so clearEmoticonIcons drops only this field. The next call
				// then gets the cached copy back without decoding it again, until unloadImages
				// clears the cache.
				emoticonIcons = loadImage("/mybuddy_emoticon_icons.png", true);
			} catch (Exception e) {
			}
		}
		return emoticonIcons;
	}
	
	/**
	 * Drops the reference to the emoticon icons image.
	 */
	public final static void clearEmoticonIcons() {
		emoticonIcons = null;
	}
	
	/**
	 * Clear background.
	 */
	public final static void clearBackground() {
		background = null;
	}
	
	/**
	 * Removes all references to any images causing them to be garabage
	 * collected as needed.
	 */
	public final static void unloadImages() {
		Log.debug("unload images");
		// The background image and backgroundName are left untouched.
		clearEmoticonIcons();
		imageCache.clear();
	}
	
	/**
	 * Get the avatar image for the given information.
	 * @param isGuy is the avatar for a guy
	 * @param pieceIndex the index of the avatar piece, which can be either: 0=face,
	 *   1=hair, or 2 and 3=pose
	 * @param style the piece's style index: the face, hair or clothes item
	 * @param state the avatar's action state; 9 and 10 show the side view
	 * @return the avatar image
	 */
	public final static Image getAvatarImage(boolean isGuy, int pieceIndex, int style, int state) {
		return getAvatarImage(isGuy, pieceIndex, style, state, true);
	}
	
	/**
	 * Get the avatar image for the given information.
	 * @param isGuy is the avatar for a guy
	 * @param pieceIndex the index of the avatar piece, which can be either: 0=face,
	 *   1=hair, or 2 and 3=pose
	 * @param style the piece's style index: the face, hair or clothes item
	 * @param state the avatar's action state; 9 and 10 show the side view
	 * @param hold should the image be held until they change
	 * @return the avatar image
	 */
	public static final Image getAvatarImage(boolean isGuy, int pieceIndex, int style, int state, boolean hold) {
		// imagePaths holds 18 guy entries, then 18 gal entries: face 0-2, hair 3-7, side hair
		// 8-12, pose 13-17. The final index is the group base plus style. Any index outside
		// the array throws ArrayIndexOutOfBoundsException.
		int imageIndex = 0;
		if (!isGuy) {
			// gal images follow the guy images
			imageIndex += 18;
			if (pieceIndex == 0) {
				style -= 2;
			}
		}
		if (pieceIndex == 0) {
			// With state 9 or 10, the added style cancels out, so the base+2 side face is
			// always chosen. For a gal that is 18+2 = 20, "gal_face_side".
			if (state == 9 || state == 10) {
				imageIndex += 2;
				imageIndex -= style;
			}
		} else if (pieceIndex == 1) {
			// Hair is selected by style and turned sideways by state. For example, guy with style 2
			// and state 9 gives 3+5+2 = 10, "guy_hair_side_3".
			imageIndex += 3;
			if (state == 9 || state == 10) {
				imageIndex += 5;
			}
		} else {
			imageIndex += 13;
		}
		String path = imagePaths[imageIndex + style];
		return loadImage(path, hold);
	}
	
	/**
	 * Gets the emoticon image.
	 * 
	 * @param face the avatar's face item, 0 to 3
	 * @param imgIndex the img index
	 * @param hold should the image be kept in the cache
	 * @return the emoticon image
	 */
	public final static Image getEmoticonImage(int face, int imgIndex, boolean hold) {
		// imgIndex is 1-based (1..5); anything else returns null without touching the array.
		--imgIndex;
		if (imgIndex < 0 || imgIndex > 4) return null;
		// first emoticon image
		int imageIndex = 36;
		// face is a group number 0..3 in steps of five entries. For example, face 2 and imgIndex
		// 3 give 36+10+2 = 48, "gal_face1_emoticon_3".
		imageIndex += face * 5;
		imageIndex += imgIndex;
		String path = imagePaths[imageIndex];
		return loadImage(path, hold);
	}
	
	/**
	 * Creates the image safely.
	 * 
	 * @param path the path
	 * @return the image
	 */
	private static Image createImageSafely(String path) {
		// Any failure is printed and turned into null, so callers must handle a null image.
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("cannot create image: " + path);
			return null;
		}
	}
	
	/**
	 * Whether the face item is one of the guy's faces.
	 * 
	 * @param index the face item
	 * @return true for faces 0 and 1
	 */
	public static final boolean isGuyFace(int index) {
		// Also true for negative values.
		return (index < 2	? true : false);
	}
	
	/**
	 * Gets the background.
	 * 
	 * @return the background
	 */
	public final static Image getBackground() {
		return background;
	}
	
	/**
	 * Sets the background.
	 * 
	 * @param path the new background
	 * @throws Exception the exception
	 */
	public final static void setBackground(String path) throws Exception {
		Log.debug("ImageLoader: setBackground to " + path);
		if (path != null) {
			// A file background is dropped, collected and followed by a 4 s sleep before the next
			// decode. The sleep blocks the calling thread.
			if (!backgroundReady) {
				clearBackground();
				System.gc();
				try { System.out.println("wait"); Thread.sleep(4000); } catch (Exception e) { }
			}
			// The leading "/" makes the path an absolute resource name. A missing resource yields
			// a null stream, which clears the background but still records the path.
			InputStream in = Class.forName("java.lang.String").getResourceAsStream(path);
			try {
				setBackgroundStream(path, in);
			} finally {
				if (in != null) in.close();
			}
			// The gradient colours change only for one of the ten known paths; any other path
			// keeps the previous colours.
			for (int i = 0; i < backgroundPaths.length; ++i) {
				if (backgroundPaths[i].equals(path)) {
					BaseRenderer.setColors(backgroundTopColors[i], backgroundBottomColors[i]);
					break;
				}
			}
		} else {
			clearBackground();
		}
		// Set even when path is null and the background was only cleared.
		backgroundReady = true;
	}
	
	/**
	 * Sets the background from file.
	 * 
	 * @param path the path
	 * @return true, if successful
	 * @throws Exception the exception
	 * @throws OutOfMemoryError the out of memory error
	 */
	public final static boolean setBackgroundFromFile(String path) throws Exception, OutOfMemoryError {
		// Error codes: 1 means no connection, 2 means no input stream, 3 means a later failure
		// such as decoding. They reach the caller as "error N", and EcardPanel reads the last
		// character.
		DataInputStream in = null;
		FileConnection fc = null;
		int error = 0;
		try {
			Log.debug("open file connection...");
			fc = Log.openFile(path, Connector.READ, false);
			Log.debug("open input stream...");
			in = fc.openDataInputStream();
			Log.debug("set background...");
			// The old background is dropped only after the stream opened, so a failed open leaves
			// the current background in place.
			clearBackground();
			System.gc();
			try { System.out.println("wait"); Thread.sleep(4000); } catch (Exception e) { }
			setBackgroundStream(path, in);
			// Reached only after the image was created, so a failure keeps the previous flag.
			backgroundReady = false;
		} catch (Exception e) {
			if (fc == null) {
				Log.error("Error in getting file connection: " + path, e);
				error = 1;
			} else if (in == null) {
				Log.error("Error in getting file input stream: " + path, e);
				error = 2;
			} else {
				error = 3;
			}
		} catch (OutOfMemoryError e) {
			// Memory figures are printed and the error rethrown; the finally block still closes
			// both handles.
			System.out.println("Out Of Memory: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
			throw e;
		} finally {
			try {
				// Either handle may still be null here; the resulting exception is swallowed.
				fc.close();
			} catch (Exception e2) {
				
			}
			try {
				in.close();
			} catch (Exception e2) {
				
			}
		}
		if (error != 0) {
			throw new Exception("error " + error);
		}
		return true;
	}
	
	/**
	 * Sets the background stream.
	 * 
	 * @param path the path
	 * @param in the in
	 * @throws Exception the exception
	 */
	private final static void setBackgroundStream(String path, InputStream in) throws Exception {
		Log.debug("ImageLoader: setBackground to stream; null?" + (in == null));
		if (in == null) {
			clearBackground();
		} else {
			try {
				background = Image.createImage(in);
			} catch (Exception e) {
				Log.error("could not create image", e);
				throw e;
			}
		}
		// Recorded even when the stream was null and no image exists.
		backgroundName = path;
	}
	
	/**
	 * Gets the background name.
	 * 
	 * @return the background name
	 */
	public final static String getBackgroundName() { return backgroundName; }
	
	/**
	 * Gets the background path.
	 * 
	 * @param index the index
	 * @return the background path
	 */
	public final static String getBackgroundPath(int index) {
		// Valid indexes are 0..9; the colour arrays use the same order.
		return backgroundPaths[index];
	}
}
