package com.zalsavio.android;

public final class R {


    private R() {}

    public static final class string {
        public static final int app_name = 2130837504;

        private string() {}
    }
}
