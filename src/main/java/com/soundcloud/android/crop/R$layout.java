package com.soundcloud.android.crop;

public final class R$layout {

    public final static int crop__activity_crop;
    public final static int crop__layout_done_cancel = 2130903048;

    static {
        // Set here, so callers read it at run time, not inlined.
        crop__activity_crop = 2130903047;
    }

    public R$layout() {
        super();
    }
}
