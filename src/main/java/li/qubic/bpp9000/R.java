package li.qubic.bpp9000;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name              = 0x7f0d001c;
        public static int status_ready          = 0x7f0d0061;
        public static int status_connecting     = 0x7f0d005f;
        public static int status_mining         = 0x7f0d0060;
        public static int stat_runtime          = 0x7f0d005a;
        public static int stat_cpu_load         = 0x7f0d0056;
        public static int stat_cpu_load_unit    = 0x7f0d0057;
        public static int stat_temperature      = 0x7f0d005c;
        public static int stat_windows          = 0x7f0d005d;
        public static int stat_evaluations      = 0x7f0d0058;
        public static int stat_power_used       = 0x7f0d0059;
        public static int stat_best_score       = 0x7f0d0055;
        public static int stat_shares_found     = 0x7f0d005b;
        public static int session_running       = 0x7f0d004a;
        public static int wallet_label          = 0x7f0d0071;
        public static int wallet_hint           = 0x7f0d0070;
        public static int wallet_paste          = 0x7f0d0072;
        public static int wallet_token_active   = 0x7f0d0073;
        public static int toast_clipboard_empty = 0x7f0d0066;
        public static int toast_wallet_length   = 0x7f0d0068;
        public static int toast_cannot_open_link= 0x7f0d0065;
        public static int toast_nonce_copied    = 0x7f0d0067;
        public static int time_just_now         = 0x7f0d0063;
        public static int time_minutes_ago      = 0x7f0d0064;
        public static int time_hours_ago        = 0x7f0d0062;

        public static int button_start          = 0x7f0d001d;
        public static int button_tap_to_stop    = 0x7f0d001e;
        public static int device_card_title     = 0x7f0d0026;

        public static int history_title              = 0x7f0d002c;
        public static int history_recent_solutions   = 0x7f0d0029;
        public static int history_no_solutions       = 0x7f0d0028;
        public static int history_total_time         = 0x7f0d002d;
        public static int history_solutions_found    = 0x7f0d002b;
        public static int history_sessions           = 0x7f0d002a;
        public static int history_no_sessions        = 0x7f0d0027;

        public static int settings_title        = 0x7f0d0053;
        public static int settings_language     = 0x7f0d004e;
        public static int settings_language_system = 0x7f0d004f;
        public static int settings_mining       = 0x7f0d0050;
        public static int settings_mining_animation = 0x7f0d0051;
        public static int settings_access_token = 0x7f0d004b;
        public static int settings_appearance   = 0x7f0d004c;
        public static int settings_dark_mode    = 0x7f0d004d;
        public static int settings_worker_name  = 0x7f0d0054;
        public static int settings_restart_note = 0x7f0d0052;

        public static int visual_rain      = 0x7f0d006d;
        public static int visual_vortex    = 0x7f0d006f;
        public static int visual_reactor   = 0x7f0d006e;
        public static int visual_neuron    = 0x7f0d006a;
        public static int visual_descent   = 0x7f0d0069;
        public static int visual_radar     = 0x7f0d006c;
        public static int visual_pulse     = 0x7f0d006b;

        public static int info_title                         = 0x7f0d0042;
        public static int info_qli_bullet_training_t         = 0x7f0d0037;
        public static int info_qli_bullet_training_d         = 0x7f0d0036;
        public static int info_qli_bullet_governance_t       = 0x7f0d0035;
        public static int info_qli_bullet_governance_d       = 0x7f0d0034;
        public static int info_training_card_t               = 0x7f0d0044;
        public static int info_training_card_d               = 0x7f0d0043;
        public static int info_res_docs_d                    = 0x7f0d003b;
        public static int info_res_qubic_d                   = 0x7f0d003d;
        public static int info_res_discord_d                 = 0x7f0d003a;

        public static int info_what_is_qli_h                 = 0x7f0d0046;
        public static int info_what_is_qubic_h               = 0x7f0d0048;
        public static int info_qu_h                          = 0x7f0d0039;
        public static int info_key_concepts_h                = 0x7f0d0033;
        public static int info_computors_h                   = 0x7f0d002f;
        public static int info_computors_body                = 0x7f0d002e;
        public static int info_epochs_h                      = 0x7f0d0031;
        public static int info_epochs_body                   = 0x7f0d0030;
        public static int info_sc_h                          = 0x7f0d0041;
        public static int info_sc_body                       = 0x7f0d0040;
        public static int info_resources_h                   = 0x7f0d003f;
        public static int info_res_wallets_d                 = 0x7f0d003e;
        public static int info_res_explorer_d                = 0x7f0d003c;
        public static int info_getting_started_h             = 0x7f0d0032;
        public static int info_what_is_qubic_body            = 0x7f0d0047;
        public static int info_what_is_qli_body              = 0x7f0d0045;
        public static int info_qu_body                       = 0x7f0d0038;
    }

    public static final class style {
        private style() {}
        public static int Theme_Bpp9000  = 0x7f0e010a;
    }

    public static final class color {
        private color() {}
        public static int launcher_bg    = 0x7f050035;
    }

    public static final class drawable {
        private drawable() {}
        public static int logo_qli       = 0x7f070064;
        public static int ic_arrow_back  = 0x7f070057;

        public static int ic_history         = 0x7f07005f;
        public static int ic_settings        = 0x7f070063;
        public static int ic_info            = 0x7f070060;
        public static int ic_content_paste   = 0x7f07005e;
        public static int ic_launcher_background = 0x7f070061;
        public static int ic_launcher_foreground = 0x7f070062;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }
}
