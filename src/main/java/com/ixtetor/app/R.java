package com.ixtetor.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int char_confucius = 2130968576;
        public static int char_curie = 2130968577;
        public static int char_darwin = 2130968578;
        public static int char_mendeleev = 2130968579;
        public static int char_newton = 2130968580;
        public static int char_shenkuo = 2130968581;
        public static int char_simaqian = 2130968582;
        public static int char_sushi = 2130968583;
        public static int char_xuxiake = 2130968584;
        public static int char_zuchongzhi = 2130968585;
        public static int ic_launcher = 2130968592;
        public static int monster_decimal = 2130968593;
        public static int monster_epoch = 2130968594;
        public static int monster_sentence = 2130968595;
        public static int npc_diandian = 2130968609;
    }

    public static final class style {
        private style() {}

        public static int Theme_Kr = 2131296266;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131230721;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131427328;
    }
}
