package com.mibedex.AppStore;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int button_selector=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int img404=0x7f020002;
        public static final int progress_bar=0x7f020003;
        public static final int text_color_selector=0x7f020004;
    }
    public static final class id {
        public static final int app_store=0x7f050000;
        public static final int loading_bg=0x7f050001;
        /** 进度条
         */
        public static final int progress=0x7f050003;
        public static final int progress_layer=0x7f050002;
        public static final int reload_button=0x7f050005;
        /** 重新加载
         */
        public static final int reload_layer=0x7f050004;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        /** 重新加载 
         */
        public static final int reload=0x7f040001;
        public static final int reload_msg=0x7f040002;
        public static final int app_cannot_be_opened=0x7f040003;
    }
}
