package es.alleNor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
