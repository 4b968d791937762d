package cn.gardario.wechatsime;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
