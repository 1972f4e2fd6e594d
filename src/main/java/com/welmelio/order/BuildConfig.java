package com.welmelio.order;

public final class BuildConfig {
    public final static boolean DEBUG  = false;
}
