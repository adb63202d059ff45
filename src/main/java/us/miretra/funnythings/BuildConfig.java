package us.miretra.funnythings;

public final class BuildConfig {
  public final static boolean DEBUG = true;

}
