/*
 * Groups integer resource ids as constants in static nested classes, one per resource kind, so
 * callers write names like ResourceIds.layout.activity_splash, as SplashActivity does with
 * setContentView. The outer and nested classes have private constructors and serve only as
 * namespaces. The fields are static but not final, so they are not compile-time constants and are
 * read at run time wherever used. Nothing here derives the numbers: each must name an existing
 * resource of its kind in the packaged app, or the resource lookup throws
 * Resources.NotFoundException.
 */
package com.miverel.app;

/**
 * 资源 id 常量，按资源类型分组为静态嵌套类。
 *
 * 调用风格：
 *   ResourceIds.string.app_name
 *   ResourceIds.layout.activity_splash
 */
public final class ResourceIds {

    private ResourceIds() {
        // 静态工具类，禁止实例化
    }

    /**
     * Lower-case class names mirror the resource kind so call sites read like
     * ResourceIds.string.app_name.
     */
    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int title_activity_main = 2131558457;
        public static int package_name = 2131558450;
        public static int custom_url_scheme = 2131558436;
        public static int push_channel_alarm_name = 2131558453;
        public static int icp_record_number = 2131558447;

        /**
         * These hold ids of string resources, not the push app ids themselves; the text has to be
         * read with getString.
         */
        public static int xiaomi_push_app_id = 2131558458;
        public static int huawei_push_app_id = 2131558446;
        public static int honor_push_app_id = 2131558444;
        public static int oppo_push_app_id = 2131558449;
        public static int huawei_hms_appid_meta = 2131558445;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int logo_source_512 = 2131165284;
        public static int splash = 2131165298;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;
    }

    public static final class layout {
        private layout() {}

        /**
         * activity_splash is the layout SplashActivity passes to setContentView.
         */
        public static int activity_main = 2131427357;
        public static int activity_splash = 2131427358;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131034171;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {}

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int network_security_config = 2131755010;
    }
}
