package com.belvomex.android.labellum;

public final class R {
    public static final class attr {
        public static final int labelColor = 0x7f010045;
        public static final int brightness = 0x7f010046;
        public static final int labelElevation = 0x7f010047;
    }
    public static final class id {
        public static final int labellum_label = 0x7f0e0113;
    }
    public static final class string {
        public static final int app_name = 0x7f07003b;
    }
    public static final class styleable {
        public static final int[] Label = {
            0x7f010045, 0x7f010046, 0x7f010047
        };
        
        public static final int Label_labelColor = 0;
        public static final int Label_brightness = 1;
        public static final int Label_labelElevation = 2;
    }
    public static final class drawable {
        public static final int labellum_label = 0x7f020054;
    }
}
