/*
 * Holds one compile-time boolean flag, false here.
 */
package cx.ath.mart.manvideo;

public class YasConfig {
	public static final boolean IS_FOR_ME = false;
}
