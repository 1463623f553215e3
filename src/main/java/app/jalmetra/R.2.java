package app.jalmetra;

public final class R {
  public static final class string {
    public static final int community_config_game_store = 0x7f130156;

    public static final int community_config_gpu = 0x7f130157;

    public static final int community_config_gpu_unknown = 0x7f130158;

    public static final int community_config_highest_rated = 0x7f130159;

    public static final int community_config_install_before_apply = 0x7f13015a;

    public static final int community_config_load_failed = 0x7f13015b;

    public static final int community_config_load_more = 0x7f13015c;

    public static final int community_config_newest = 0x7f13015d;

    public static final int community_config_no_compatible_results = 0x7f13015e;

    public static final int community_config_no_device_results = 0x7f13015f;

    public static final int community_config_no_downloads = 0x7f130160;

    public static final int community_config_no_gpu_results = 0x7f130161;

    public static final int community_config_notes = 0x7f130162;

    public static final int community_config_other_gpu_warning = 0x7f130163;

    public static final int community_config_rating = 0x7f130164;

    public static final int community_config_rating_value = 0x7f130165;

    public static final int community_config_refresh = 0x7f130166;

    public static final int community_config_replaces_existing_value = 0x7f130167;

    public static final int community_config_retry = 0x7f130168;

    public static final int community_config_run_details = 0x7f130169;

    public static final int community_config_same_device = 0x7f13016a;

    public static final int community_config_session_length = 0x7f13016b;

    public static final int community_config_settings = 0x7f13016c;

    public static final int community_config_show_compatible_gpus = 0x7f13016d;

    public static final int community_config_show_this_gpu = 0x7f13016e;

    public static final int community_config_soc = 0x7f13016f;

    public static final int community_config_submitted = 0x7f130170;

    public static final int community_config_tags = 0x7f130171;

    public static final int community_config_this_gpu = 0x7f130172;

    public static final int community_config_title = 0x7f130173;

    public static final int community_config_unknown = 0x7f130174;

    public static final int community_config_unknown_error = 0x7f130175;

    public static final int community_config_wine = 0x7f130176;

    public static final int community_config_wrapper = 0x7f130177;

    public static final int compatibility = 0x7f130178;

    public static final int confirm_delete = 0x7f130179;

    public static final int connect_to_remote_server = 0x7f13017a;

    public static final int connecting_to_steam = 0x7f13017b;

    public static final int connection_disconnected = 0x7f13017c;

    public static final int connection_disconnected_servers = 0x7f13017d;

    public static final int connection_logging_in = 0x7f13017e;

    public static final int connection_login_failed = 0x7f13017f;

    public static final int connection_offline_mode = 0x7f130180;

    public static final int connection_reconnecting = 0x7f130181;

    public static final int connection_retry = 0x7f130182;

    public static final int connection_session_ended = 0x7f130183;

    public static final int container_config_custom_resolution_error_nonzero = 0x7f130184;

    public static final int container_config_custom_resolution_separator = 0x7f130185;

    public static final int container_config_custom_resolution_title = 0x7f130186;

    public static final int container_config_drive_letter_missing = 0x7f130187;

    public static final int container_config_executable_path = 0x7f130188;

    public static final int container_config_executable_path_custom = 0x7f130189;

    public static final int container_config_executable_path_custom_placeholder = 0x7f13018a;

    public static final int container_config_executable_path_placeholder = 0x7f13018b;

    public static final int container_config_invalid_drive_path = 0x7f13018c;

    public static final int container_config_tab_advanced = 0x7f13018d;

    public static final int container_config_tab_controller = 0x7f13018e;

    public static final int container_config_tab_drives = 0x7f13018f;

    public static final int container_config_tab_emulation = 0x7f130190;

    public static final int container_config_tab_environment = 0x7f130191;

    public static final int container_config_tab_general = 0x7f130192;

    public static final int container_config_tab_graphics = 0x7f130193;

    public static final int container_config_tab_win_components = 0x7f130194;

    public static final int container_config_tab_wine = 0x7f130195;

    public static final int container_config_title = 0x7f130196;

    public static final int container_config_unsaved_changes_message = 0x7f130197;

    public static final int container_config_unsaved_changes_title = 0x7f130198;

    public static final int container_config_vkd3d_version = 0x7f130199;

    public static final int container_create_failed_message = 0x7f13019a;

    public static final int container_create_failed_title = 0x7f13019b;

    public static final int container_files_create = 0x7f13019c;

    public static final int container_files_create_folder_failed = 0x7f13019d;

    public static final int container_files_empty_folder = 0x7f13019e;

    public static final int container_files_folder_name_hint = 0x7f13019f;

    public static final int container_files_new_folder = 0x7f1301a0;

    public static final int container_files_no_subfolders = 0x7f1301a1;

    public static final int container_files_none_selected = 0x7f1301a2;

    public static final int container_files_result_failed = 0x7f1301a3;

    public static final int container_files_up = 0x7f1301a4;

    public static final int container_storage_empty = 0x7f1301a5;

    public static final int container_storage_loading = 0x7f1301a6;

    public static final int container_storage_location_external = 0x7f1301a7;

    public static final int container_storage_location_internal = 0x7f1301a8;

    public static final int container_storage_location_unknown = 0x7f1301a9;

    public static final int container_storage_move_external_disabled = 0x7f1301aa;

    public static final int container_storage_move_failed = 0x7f1301ab;

    public static final int container_storage_move_success = 0x7f1301ac;

    public static final int container_storage_move_to_external_button = 0x7f1301ad;

    public static final int container_storage_move_to_internal_button = 0x7f1301ae;

    public static final int container_storage_reclaim_button = 0x7f1301af;

    public static final int container_storage_reclaim_failed = 0x7f1301b0;

    public static final int container_storage_reclaim_message = 0x7f1301b1;

    public static final int container_storage_reclaim_noop = 0x7f1301b2;

    public static final int container_storage_reclaim_success = 0x7f1301b3;

    public static final int container_storage_reclaim_title = 0x7f1301b4;

    public static final int container_storage_remove_button = 0x7f1301b5;

    public static final int container_storage_remove_failed = 0x7f1301b6;

    public static final int container_storage_remove_message = 0x7f1301b7;

    public static final int container_storage_remove_success = 0x7f1301b8;

    public static final int container_storage_remove_title = 0x7f1301b9;

    public static final int container_storage_source_and_status = 0x7f1301ba;

    public static final int container_storage_source_unknown = 0x7f1301bb;

    public static final int container_storage_status_game_files_missing = 0x7f1301bc;

    public static final int container_storage_status_no_container = 0x7f1301bd;

    public static final int container_storage_status_orphaned = 0x7f1301be;

    public static final int container_storage_status_ready = 0x7f1301bf;

    public static final int container_storage_status_unreadable = 0x7f1301c0;

    public static final int container_storage_subtitle = 0x7f1301c1;

    public static final int container_storage_summary = 0x7f1301c2;

    public static final int container_storage_title = 0x7f1301c3;

    public static final int container_storage_uninstall_button = 0x7f1301c4;

    public static final int container_storage_uninstall_failed = 0x7f1301c5;

    public static final int container_storage_uninstall_game_only_message = 0x7f1301c6;

    public static final int container_storage_uninstall_game_only_title = 0x7f1301c7;

    public static final int container_storage_uninstall_message = 0x7f1301c8;

    public static final int container_storage_uninstall_success = 0x7f1301c9;

    public static final int container_storage_uninstall_title = 0x7f1301ca;

    public static final int container_storage_unknown_container = 0x7f1301cb;

    public static final int container_storage_unknown_error = 0x7f1301cc;

    public static final int container_variant = 0x7f1301cd;

    public static final int containers = 0x7f1301ce;

    public static final int content_info = 0x7f1301cf;

    public static final int contents = 0x7f1301d0;

    public static final int contents_all_trusted = 0x7f1301d1;

    public static final int contents_code = 0x7f1301d2;

    public static final int contents_delete = 0x7f1301d3;

    public static final int contents_description = 0x7f1301d4;

    public static final int contents_error_badprofile = 0x7f1301d5;

    public static final int contents_error_badtar = 0x7f1301d6;

    public static final int contents_error_exist = 0x7f1301d7;

    public static final int contents_error_generic = 0x7f1301d8;

    public static final int contents_error_missingfiles = 0x7f1301d9;

    public static final int contents_error_noprofile = 0x7f1301da;

    public static final int contents_error_nospace = 0x7f1301db;

    public static final int contents_error_untrustprofile = 0x7f1301dc;

    public static final int contents_install_components = 0x7f1301dd;

    public static final int contents_install_error = 0x7f1301de;

    public static final int contents_install_failed = 0x7f1301df;

    public static final int contents_install_success = 0x7f1301e0;

    public static final int contents_manager = 0x7f1301e1;

    public static final int contents_no_installed = 0x7f1301e2;

    public static final int contents_removed = 0x7f1301e3;

    public static final int contents_review_confirm = 0x7f1301e4;

    public static final int contents_type = 0x7f1301e5;

    public static final int contents_untrusted_files = 0x7f1301e6;

    public static final int contents_validating = 0x7f1301e7;

    public static final int contents_version = 0x7f1301e8;

    public static final int continue_action = 0x7f1301e9;

    public static final int continue_offline = 0x7f1301ea;

    public static final int control_appearance = 0x7f1301eb;

    public static final int control_profile_applied = 0x7f1301ec;

    public static final int control_profile_applied_sections = 0x7f1301ed;

    public static final int control_profile_apply = 0x7f1301ee;

    public static final int control_profile_bindings_count = 0x7f1301ef;

    public static final int control_profile_controls_count = 0x7f1301f0;

    public static final int control_profile_create_and_apply = 0x7f1301f1;

    public static final int control_profile_create_applies_hint = 0x7f1301f2;

    public static final int control_profile_create_blank = 0x7f1301f3;

    public static final int control_profile_create_blank_hint = 0x7f1301f4;

    public static final int control_profile_create_current = 0x7f1301f5;

    public static final int control_profile_create_current_hint = 0x7f1301f6;

    public static final int control_profile_created_applied = 0x7f1301f7;

    public static final int control_profile_delete_message = 0x7f1301f8;

    public static final int control_profile_delete_title = 0x7f1301f9;

    public static final int control_profile_export = 0x7f1301fa;

    public static final int control_profile_failed = 0x7f1301fb;

    public static final int control_profile_import_confirm = 0x7f1301fc;

    public static final int control_profile_radial_count = 0x7f1301fd;

    public static final int control_profile_save_current = 0x7f1301fe;

    public static final int control_profile_saved = 0x7f1301ff;

    public static final int control_profile_section_on_screen = 0x7f130200;

    public static final int control_profile_section_physical = 0x7f130201;

    public static final int control_profile_sections = 0x7f130202;

    public static final int control_profile_start_with = 0x7f130203;

    public static final int control_profile_update_current = 0x7f130204;

    public static final int control_profiles = 0x7f130205;

    public static final int control_profiles_empty = 0x7f130206;

    public static final int control_stroke_width = 0x7f130207;

    public static final int control_stroke_width_default = 0x7f130208;

    public static final int control_stroke_width_extra_thick = 0x7f130209;

    public static final int control_stroke_width_subtitle = 0x7f13020a;

    public static final int control_stroke_width_thick = 0x7f13020b;

    public static final int control_stroke_width_thin = 0x7f13020c;

    public static final int controller_disconnected = 0x7f13020d;

    public static final int copy = 0x7f13020e;

    public static final int copy_appearance_from_button = 0x7f13020f;

    public static final int copy_link = 0x7f130210;

    public static final int copy_size_from_element = 0x7f130211;

    public static final int cpu_label = 0x7f130213;

    public static final int create = 0x7f130214;

    public static final int create_shortcut = 0x7f130215;

    public static final int curated_list_4_3_name = 0x7f130216;

    public static final int curated_lists_clear = 0x7f130217;

    public static final int curated_lists_empty = 0x7f130218;

    public static final int curated_lists_loading = 0x7f130219;

    public static final int curated_lists_offline = 0x7f13021a;

    public static final int curated_lists_title = 0x7f13021b;

    public static final int current_binding = 0x7f13021c;

    public static final int custom_game_delete_message = 0x7f13021d;

    public static final int custom_game_delete_title = 0x7f13021e;

    public static final int custom_game_exe_selection_message = 0x7f13021f;

    public static final int custom_game_exe_selection_title = 0x7f130220;

    public static final int custom_game_folder_add_failed = 0x7f130221;

    public static final int custom_game_folder_picker_error = 0x7f130222;

    public static final int custom_game_import_dialog_message = 0x7f130223;

    public static final int custom_game_import_failed = 0x7f130224;

    public static final int custom_game_import_remove_original = 0x7f130225;

    public static final int custom_game_import_success = 0x7f130226;

    public static final int custom_game_importing = 0x7f130227;

    public static final int custom_game_settings = 0x7f130228;

    public static final int custom_game_unknown_developer = 0x7f130229;

    public static final int custom_games_cannot_access = 0x7f13022a;

    public static final int custom_games_folders_found = 0x7f13022b;

    public static final int custom_games_grant_permission = 0x7f13022c;

    public static final int custom_games_manual_removed_toast = 0x7f13022d;

    public static final int custom_games_manual_subtitle = 0x7f13022e;

    public static final int custom_games_no_manual_entries = 0x7f13022f;

    public static final int custom_games_no_paths = 0x7f130230;

    public static final int custom_games_path_removed_toast = 0x7f130231;

    public static final int custom_games_permission_denied = 0x7f130232;

    public static final int custom_games_remove_manual_content_desc = 0x7f130233;

    public static final int custom_games_remove_manual_message = 0x7f130234;

    public static final int custom_games_remove_manual_title = 0x7f130235;

    public static final int custom_games_remove_path_content_desc = 0x7f130236;

    public static final int custom_games_remove_path_message = 0x7f130237;

    public static final int custom_games_remove_path_title = 0x7f130238;

    public static final int custom_games_scan_description = 0x7f130239;

    public static final int custom_games_title = 0x7f13023a;

    public static final int custom_games_zero_folders = 0x7f13023b;

    public static final int debug_offer_confirm = 0x7f13023c;

    public static final int debug_offer_message = 0x7f13023d;

    public static final int debug_offer_title = 0x7f13023e;

    public static final int debug_paywall_already = 0x7f13023f;

    public static final int debug_paywall_cancel_anytime = 0x7f130240;

    public static final int debug_paywall_costs_note = 0x7f130241;

    public static final int debug_paywall_not_now = 0x7f130242;

    public static final int debug_paywall_pitch = 0x7f130243;

    public static final int debug_paywall_send_now = 0x7f130244;

    public static final int debug_paywall_tier10_body = 0x7f130245;

    public static final int debug_paywall_tier10_title = 0x7f130246;

    public static final int debug_paywall_tier5_body = 0x7f130247;

    public static final int debug_paywall_tier5_title = 0x7f130248;

    public static final int debug_paywall_title = 0x7f130249;

    public static final int debug_prerun_instruction = 0x7f13024a;

    public static final int debug_prerun_message_1 = 0x7f13024b;

    public static final int debug_prerun_message_1_app = 0x7f13024c;

    public static final int debug_prerun_message_1_neutral = 0x7f13024d;

    public static final int debug_prerun_message_2 = 0x7f13024e;

    public static final int debug_prerun_message_2_app = 0x7f13024f;

    public static final int debug_prerun_message_3 = 0x7f130250;

    public static final int debug_prerun_title = 0x7f130251;

    public static final int debug_report_connect_discord = 0x7f130252;

    public static final int debug_report_connect_hint = 0x7f130253;

    public static final int debug_report_discord_linked = 0x7f130254;

    public static final int debug_report_failed_message = 0x7f130255;

    public static final int debug_report_failed_title = 0x7f130256;

    public static final int debug_report_no_log = 0x7f130257;

    public static final int debug_report_open_discord = 0x7f130258;

    public static final int debug_report_preparing = 0x7f130259;

    public static final int debug_report_retry = 0x7f13025a;

    public static final int debug_report_send = 0x7f13025b;

    public static final int debug_report_sending = 0x7f13025c;

    public static final int debug_report_share_instead = 0x7f13025d;

    public static final int debug_report_share_log_title = 0x7f13025e;

    public static final int debug_report_success_message = 0x7f13025f;

    public static final int debug_report_success_title = 0x7f130260;

    public static final int debug_report_summary = 0x7f130261;

    public static final int debug_report_title = 0x7f130262;

    public static final int debug_report_use_app = 0x7f130263;

    public static final int debug_report_use_discord = 0x7f130264;

    public static final int debug_report_use_discord_no_account = 0x7f130265;

    public static final int debug_report_what_went_wrong = 0x7f130266;

    public static final int debug_signin_about_a_minute = 0x7f130267;

    public static final int debug_signin_answer_in_app = 0x7f130268;

    public static final int debug_signin_first_free = 0x7f130269;

    public static final int debug_trial_note = 0x7f13026a;

    public static final int default_user_name = 0x7f13026d;

    public static final int delete = 0x7f13026e;

    public static final int delete_app = 0x7f13026f;

    public static final int delete_prompt_title = 0x7f130270;

    public static final int deleting = 0x7f130271;

    public static final int denuvo = 0x7f130272;

    public static final int describe_what_happened = 0x7f130273;

    public static final int destination_downloads = 0x7f130274;

    public static final int destination_library = 0x7f130275;

    public static final int developer = 0x7f130276;

    public static final int diagnostics_share_none = 0x7f130277;

    public static final int diagnostics_share_title = 0x7f130278;

    public static final int direct3d = 0x7f130279;

    public static final int directinput = 0x7f13027a;

    public static final int directinput8 = 0x7f13027b;

    public static final int directinput_mapper_type = 0x7f13027c;

    public static final int direction_down = 0x7f13027d;

    public static final int direction_left = 0x7f13027e;

    public static final int direction_right = 0x7f13027f;

    public static final int direction_up = 0x7f130280;

    public static final int directmusic = 0x7f130281;

    public static final int directplay = 0x7f130282;

    public static final int directshow = 0x7f130283;

    public static final int directsound = 0x7f130284;

    public static final int directx = 0x7f130285;

    public static final int disable_epic_overlay_subtitle = 0x7f130286;

    public static final int disable_epic_overlay_title = 0x7f130287;

    public static final int disable_libredirect_subtitle = 0x7f130288;

    public static final int disable_libredirect_title = 0x7f130289;

    public static final int disable_mouse_input = 0x7f13028a;

    public static final int disable_present_wait = 0x7f13028b;

    public static final int disabled = 0x7f13028c;

    public static final int discard = 0x7f13028d;

    public static final int display_brightness = 0x7f13028e;

    public static final int display_renderer = 0x7f13028f;

    public static final int display_server = 0x7f130290;

    public static final int display_server_gamescope = 0x7f130291;

    public static final int display_server_x11 = 0x7f130292;

    public static final int done = 0x7f130293;

    public static final int download = 0x7f130294;

    public static final int download_assembling_files = 0x7f130295;

    public static final int download_failed_message = 0x7f130296;

    public static final int download_failed_title = 0x7f130297;

    public static final int download_failed_try_again = 0x7f130298;

    public static final int download_file = 0x7f130299;

    public static final int download_no_wifi = 0x7f13029a;

    public static final int download_paused_wifi = 0x7f13029b;

    public static final int download_preparing = 0x7f13029c;

    public static final int download_preparing_depots = 0x7f13029d;

    public static final int download_progress_chunks = 0x7f13029e;

    public static final int download_progress_files = 0x7f13029f;

    public static final int download_prompt_title = 0x7f1302a0;

    public static final int download_unpacking = 0x7f1302a1;

    public static final int download_verifying_files = 0x7f1302a2;

    public static final int download_verifying_files_progress = 0x7f1302a3;

    public static final int downloading = 0x7f1302a4;

    public static final int downloads_cancel_all = 0x7f1302a5;

    public static final int downloads_cancel_confirm = 0x7f1302a6;

    public static final int downloads_clear_finished = 0x7f1302a7;

    public static final int downloads_empty = 0x7f1302a8;

    public static final int downloads_overview_subtitle = 0x7f1302a9;

    public static final int downloads_pause_all = 0x7f1302aa;

    public static final int downloads_resume_all = 0x7f1302ab;

    public static final int downloads_resume_available = 0x7f1302ac;

    public static final int downloads_section_title = 0x7f1302ad;

    public static final int downloads_status_cancelled = 0x7f1302ae;

    public static final int downloads_status_complete = 0x7f1302af;

    public static final int downloads_status_failed = 0x7f1302b0;

    public static final int downloads_status_paused = 0x7f1302b1;

    public static final int downloads_summary = 0x7f1302b2;

    public static final int dpad_category = 0x7f1302b3;

    public static final int dpad_down = 0x7f1302b4;

    public static final int dpad_left = 0x7f1302b5;

    public static final int dpad_right = 0x7f1302b6;

    public static final int dpad_up = 0x7f1302b7;

    public static final int drive_letter = 0x7f1302b8;

    public static final int driver_error_loading = 0x7f1302b9;

    public static final int driver_error_manifest = 0x7f1302ba;

    public static final int driver_manager = 0x7f1302bb;

    public static final int driver_network_error = 0x7f1302bc;

    public static final int driver_timeout = 0x7f1302bd;

    public static final int duplicate = 0x7f1302bf;

    public static final int dx_wrapper = 0x7f1302c0;

    public static final int dxvk_version = 0x7f1302c1;

    public static final int ea_login_failed = 0x7f1302c2;

    public static final int ea_login_required_title = 0x7f1302c3;

    public static final int ea_login_success = 0x7f1302c4;

    public static final int ea_preparing = 0x7f1302c5;

    public static final int edit = 0x7f1302c6;

    public static final int edit_controls = 0x7f1302c7;

    public static final int edit_element = 0x7f1302c8;

    public static final int edit_physical_controller = 0x7f1302c9;

    public static final int element_position_size = 0x7f1302ca;

    public static final int element_type = 0x7f1302cb;

    public static final int element_type_subtitle = 0x7f1302cc;

    public static final int emulate_keyboard_mouse = 0x7f1302cd;

    public static final int emulate_keyboard_mouse_description = 0x7f1302ce;

    public static final int emulator_32bit = 0x7f1302cf;

    public static final int emulator_64bit = 0x7f1302d0;

    public static final int enable_csmt = 0x7f1302d1;

    public static final int enable_directinput_api = 0x7f1302d2;

    public static final int enable_strict_shader_math = 0x7f1302d3;

    public static final int enable_xinput_api = 0x7f1302d4;

    public static final int enabled = 0x7f1302d5;

    public static final int end_process = 0x7f1302d6;

    public static final int environment_variables = 0x7f1302d7;

    public static final int epic_dlc_download_failed = 0x7f1302d8;

    public static final int epic_dlc_no_download = 0x7f1302d9;

    public static final int epic_integration_title = 0x7f1302da;

    public static final int epic_login_cancel = 0x7f1302db;

    public static final int epic_login_success_title = 0x7f1302dc;

    public static final int epic_logout_confirm = 0x7f1302dd;

    public static final int epic_logout_confirm_message = 0x7f1302de;

    public static final int epic_logout_confirm_title = 0x7f1302df;

    public static final int epic_logout_failed = 0x7f1302e0;

    public static final int epic_logout_in_progress = 0x7f1302e1;

    public static final int epic_logout_success = 0x7f1302e2;

    public static final int epic_offline_mode = 0x7f1302e3;

    public static final int epic_offline_mode_description = 0x7f1302e4;

    public static final int epic_settings_login_subtitle = 0x7f1302e5;

    public static final int epic_settings_login_title = 0x7f1302e6;

    public static final int epic_settings_logout_subtitle = 0x7f1302e7;

    public static final int epic_settings_logout_title = 0x7f1302e8;

    public static final int epic_starting_download_with_dlcs = 0x7f1302e9;

    public static final int epic_uninstall_error = 0x7f1302ea;

    public static final int epic_uninstall_game_message = 0x7f1302eb;

    public static final int epic_uninstall_game_title = 0x7f1302ec;
  }
}
