package unnamed;

/**
 * The Class Config.
 *
 */
public final class Config {
	/** Is sound enabled. */
	public static boolean soundEnabled = true;
	
	/** Is vibration enabled. */
	public static boolean vibrationEnabled = true;
	
	/** The default background path. */
	public static final String defaultBackgroundPath = ImageLoader.getBackgroundPath(0); 
}
