package com.Prisavo.Techno;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
