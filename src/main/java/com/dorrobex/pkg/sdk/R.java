package com.dorrobex.pkg.sdk;

public final class R {

    public static final class attr {
    }

    public static final class string {
        public static final int memory_app_name = 2130837504;
    }

    public static final class style {
        public static final int SensorAppTheme = 2130903040;
    }
}
