package com.ixrator.card;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
        public static int app_summary = 0x7f090002;
        public static int status_title = 0x7f09009c;
        public static int status_body = 0x7f09009b;
        public static int diagnostic_title = 0x7f090030;
        public static int export_text = 0x7f090031;
        public static int detail_stopped = 0x7f09002f;
        public static int button_start = 0x7f09000d;
        public static int button_stop = 0x7f09000f;
        public static int button_start_manual = 0x7f09000e;
        public static int button_stop_manual = 0x7f090010;
        public static int button_pause = 0x7f090009;
        public static int button_resume = 0x7f09000b;
        public static int button_stop_playback = 0x7f090011;
        public static int button_play = 0x7f09000a;
        public static int button_expand_recordings = 0x7f090008;
        public static int button_collapse_recordings = 0x7f090005;
        public static int button_delete_recording = 0x7f090007;
        public static int button_confirm_delete = 0x7f090006;
        public static int button_vad_webrtc = 0x7f090016;
        public static int button_vad_silero = 0x7f090015;
        public static int button_vad_energy = 0x7f090012;
        public static int button_vad_settings = 0x7f090013;
        public static int button_vad_settings_hide = 0x7f090014;
        public static int copy_button = 0x7f090022;
        public static int copy_success = 0x7f090025;
        public static int manual_recording_label = 0x7f09006d;
        public static int permission_denied_message = 0x7f09007d;
        public static int notification_denied_message = 0x7f090074;
        public static int notice_title = 0x7f090071;
        public static int notice_body = 0x7f090070;
        public static int notification_channel_name = 0x7f090073;
        public static int notification_channel_description = 0x7f090072;
        public static int notification_title = 0x7f09007c;
        public static int notification_text_starting = 0x7f09007b;
        public static int notification_text_listening = 0x7f090076;
        public static int notification_text_manual_recording = 0x7f090077;
        public static int notification_text_preempted = 0x7f090079;
        public static int notification_text_error = 0x7f090075;
        public static int notification_text_paused = 0x7f090078;
        public static int notification_text_sleeping = 0x7f09007a;
        public static int storage_title = 0x7f0900a1;
        public static int storage_total = 0x7f0900a2;
        public static int storage_oldest = 0x7f09009e;
        public static int storage_empty = 0x7f09009d;
        public static int storage_pending_upload = 0x7f09009f;
        public static int storage_retention_note = 0x7f0900a0;
        public static int upload_last = 0x7f0900a9;
        public static int upload_not_paired = 0x7f0900aa;
        public static int upload_uploading = 0x7f0900b9;
        public static int upload_paired = 0x7f0900b3;
        public static int upload_verified = 0x7f0900ba;
        public static int upload_pending = 0x7f0900b4;
        public static int upload_retry_wait = 0x7f0900b7;
        public static int upload_failed = 0x7f0900a8;
        public static int upload_title = 0x7f0900b8;
        public static int upload_retry_button = 0x7f0900b6;
        public static int upload_repair_button = 0x7f0900b5;
        public static int upload_pair_button = 0x7f0900ac;
        public static int recordings_hint = 0x7f09008d;
        public static int recordings_title = 0x7f09008e;
        public static int recordings_count = 0x7f09008a;
        public static int recordings_empty = 0x7f09008b;
        public static int recordings_group_date = 0x7f09008c;
        public static int prototype_title = 0x7f090081;
        public static int prototype_hint = 0x7f090080;
        public static int controls_title = 0x7f090021;
        public static int controls_hint = 0x7f090020;
        public static int vad_selector_title = 0x7f0900c2;
        public static int vad_selector_hint = 0x7f0900c1;
        public static int vad_hangover_title = 0x7f0900c0;
        public static int vad_hangover_hint = 0x7f0900bf;
        public static int vad_confirmation_time_title = 0x7f0900bc;
        public static int vad_confirmation_time_hint = 0x7f0900bb;
        public static int vad_continuation_time_title = 0x7f0900be;
        public static int vad_continuation_time_hint = 0x7f0900bd;
        public static int recording_started = 0x7f090088;
        public static int recording_duration = 0x7f090086;
        public static int recording_size = 0x7f090087;
        public static int recording_delete_success = 0x7f090085;
        public static int recording_delete_failed = 0x7f090084;
        public static int preemption_occurred = 0x7f09007e;
        public static int preemption_yield_detail = 0x7f09007f;
        public static int sleep_settings_title = 0x7f090095;
        public static int sleep_settings_hint = 0x7f090094;
        public static int sleep_enabled_label = 0x7f090090;
        public static int sleep_start_label = 0x7f090096;
        public static int sleep_end_label = 0x7f090091;
        public static int button_save_sleep = 0x7f09000c;
        public static int sleep_invalid_time = 0x7f090092;
        public static int sleep_saved = 0x7f090093;
        public static int delete_confirm_title = 0x7f090029;
        public static int delete_confirm_message = 0x7f090028;
        public static int recording_vad = 0x7f090089;
        public static int delete_keep_record_button = 0x7f09002a;
        public static int delete_keep_record_title = 0x7f09002e;
        public static int delete_keep_record_message = 0x7f09002c;
        public static int delete_keep_record_success = 0x7f09002d;
        public static int delete_keep_record_failed = 0x7f09002b;
        public static int copy_debug_log = 0x7f090023;
        public static int copy_debug_log_success = 0x7f090024;
        public static int upload_pair_code_label = 0x7f0900ae;
        public static int upload_pair_confirm = 0x7f0900af;
        public static int upload_pair_cancel = 0x7f0900ad;
        public static int upload_pair_success = 0x7f0900b2;
        public static int upload_pair_failed = 0x7f0900b0;
        public static int upload_pair_hint = 0x7f0900b1;
        public static int upload_note = 0x7f0900ab;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_app_icon = 0x7f050000;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0000;
    }
}
