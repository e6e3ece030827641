package cx.ath.mart.manvideo;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
