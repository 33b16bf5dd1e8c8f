package com.soundcloud.android.crop;

public final class R {

    public static final class id {

        public final static int crop_image;
        public final static int changing = 2131296258;
        public final static int done_cancel_bar = 2131296295;
        public final static int btn_cancel;
        public final static int always = 2131296257;
        public final static int btn_done;
        public final static int never = 2131296259;

        static {
            // Assigned here, not at declaration, so callers read these at run time instead of
            // inlining them.
            btn_cancel = 2131296297;
            btn_done = 2131296298;
            crop_image = 2131296296;
        }
    }

    public static final class layout {

        public final static int crop__activity_crop;
        public final static int crop__layout_done_cancel = 2130903048;

        static {
            // Set here, so callers read it at run time, not inlined.
            crop__activity_crop = 2130903047;
        }
    }
}
