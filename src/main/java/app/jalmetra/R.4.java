package app.jalmetra;

public final class R {

  public static final class string {
    public static final int support_suggestion_restore_confirm = 0x7f130cab;

    public static final int support_suggestion_restore_confirm_message = 0x7f130cac;

    public static final int support_suggestion_restore_confirm_title = 0x7f130cad;

    public static final int support_suggestion_restored = 0x7f130cae;

    public static final int support_suggestion_run_channels = 0x7f130caf;

    public static final int support_suggestion_run_env = 0x7f130cb0;

    public static final int support_suggestion_run_record = 0x7f130cb1;

    public static final int support_suggestion_run_wrapper_diag = 0x7f130cb2;

    public static final int support_suggestion_title = 0x7f130cb3;

    public static final int support_title = 0x7f130cb4;

    public static final int support_upgrade_reason_reply_cap = 0x7f130cb5;

    public static final int support_upgrade_reason_required = 0x7f130cb6;

    public static final int support_upgrade_reason_trial_used = 0x7f130cb7;

    public static final int support_upgrade_reply_cap_pro_hint = 0x7f130cb8;

    public static final int support_upgrade_title = 0x7f130cb9;

    public static final int support_uploading = 0x7f130cba;

    public static final int support_wait_channel_description = 0x7f130cbb;

    public static final int support_wait_channel_name = 0x7f130cbc;

    public static final int support_wait_stop = 0x7f130cbd;

    public static final int support_wait_text = 0x7f130cbe;

    public static final int support_wait_title = 0x7f130cbf;

    public static final int supporters_alt_icon = 0x7f130cc0;

    public static final int supporters_anonymous = 0x7f130cc1;

    public static final int supporters_app_icon = 0x7f130cc2;

    public static final int supporters_art_credits = 0x7f130cc3;

    public static final int supporters_error = 0x7f130cc4;

    public static final int supporters_loading = 0x7f130cc5;

    public static final int supporters_members = 0x7f130cc6;

    public static final int supporters_none = 0x7f130cc7;

    public static final int supporters_supporters = 0x7f130cc8;

    public static final int suspend_behavior = 0x7f130cc9;

    public static final int suspend_behavior_auto = 0x7f130cca;

    public static final int suspend_behavior_manual = 0x7f130ccb;

    public static final int suspend_behavior_never = 0x7f130ccc;

    public static final int sync_error_title = 0x7f130cce;

    public static final int sync_frame = 0x7f130ccf;

    public static final int system_menu_title = 0x7f130cd0;

    public static final int tab_all = 0x7f130cd2;

    public static final int tab_amazon = 0x7f130cd3;

    public static final int tab_epic = 0x7f130cd4;

    public static final int tab_favorites = 0x7f130cd5;

    public static final int tab_gog = 0x7f130cd6;

    public static final int tab_installed = 0x7f130cd7;

    public static final int tab_local = 0x7f130cd8;

    public static final int tab_recommended = 0x7f130cd9;

    public static final int tab_steam = 0x7f130cda;

    public static final int task_manager = 0x7f130cdb;

    public static final int themes_brightness = 0x7f130cdd;

    public static final int themes_by_author = 0x7f130cde;

    public static final int themes_changes = 0x7f130cdf;

    public static final int themes_choose_font = 0x7f130ce0;

    public static final int themes_choose_image = 0x7f130ce1;

    public static final int themes_clear_image = 0x7f130ce2;

    public static final int themes_community_delete_message = 0x7f130ce3;

    public static final int themes_community_delete_title = 0x7f130ce4;

    public static final int themes_community_deleted = 0x7f130ce5;

    public static final int themes_community_empty = 0x7f130ce6;

    public static final int themes_community_error = 0x7f130ce7;

    public static final int themes_community_error_invalid = 0x7f130ce8;

    public static final int themes_community_error_network = 0x7f130ce9;

    public static final int themes_community_error_not_found = 0x7f130cea;

    public static final int themes_community_error_rate_limited = 0x7f130ceb;

    public static final int themes_community_error_server = 0x7f130cec;

    public static final int themes_community_error_text_rejected = 0x7f130ced;

    public static final int themes_community_error_unauthorized = 0x7f130cee;

    public static final int themes_community_hidden_copyright = 0x7f130cef;

    public static final int themes_community_hidden_other = 0x7f130cf0;

    public static final int themes_community_hidden_reports = 0x7f130cf1;

    public static final int themes_community_mine = 0x7f130cf2;

    public static final int themes_community_mine_empty = 0x7f130cf3;

    public static final int themes_community_report = 0x7f130cf4;

    public static final int themes_community_report_broken = 0x7f130cf5;

    public static final int themes_community_report_copyright = 0x7f130cf6;

    public static final int themes_community_report_copyright_note = 0x7f130cf7;

    public static final int themes_community_report_details = 0x7f130cf8;

    public static final int themes_community_report_inappropriate = 0x7f130cf9;

    public static final int themes_community_report_other = 0x7f130cfa;

    public static final int themes_community_report_send = 0x7f130cfb;

    public static final int themes_community_report_sent = 0x7f130cfc;

    public static final int themes_community_report_title = 0x7f130cfd;

    public static final int themes_community_sort_new = 0x7f130cfe;

    public static final int themes_community_sort_popular = 0x7f130cff;

    public static final int themes_community_version = 0x7f130d00;

    public static final int themes_compat_incompatible = 0x7f130d01;

    public static final int themes_compat_incompatible_note = 0x7f130d02;

    public static final int themes_compat_unverified = 0x7f130d03;

    public static final int themes_compat_unverified_note = 0x7f130d04;

    public static final int themes_compat_verified = 0x7f130d05;

    public static final int themes_copyright_policy = 0x7f130d06;

    public static final int themes_create_starter = 0x7f130d07;

    public static final int themes_custom_subtitle = 0x7f130d08;

    public static final int themes_delete_message = 0x7f130d09;

    public static final int themes_delete_title = 0x7f130d0a;

    public static final int themes_empty = 0x7f130d0b;

    public static final int themes_failed_message = 0x7f130d0c;

    public static final int themes_field_background = 0x7f130d0d;

    public static final int themes_field_blur = 0x7f130d0e;

    public static final int themes_field_colors = 0x7f130d0f;

    public static final int themes_field_corners = 0x7f130d10;

    public static final int themes_field_effects = 0x7f130d11;

    public static final int themes_field_font = 0x7f130d12;

    public static final int themes_field_layout = 0x7f130d13;

    public static final int themes_field_transparency = 0x7f130d14;

    public static final int themes_filter_all = 0x7f130d15;

    public static final int themes_hex = 0x7f130d16;

    public static final int themes_hue = 0x7f130d17;

    public static final int themes_import_folder = 0x7f130d18;

    public static final int themes_import_zip = 0x7f130d19;

    public static final int themes_installed_message = 0x7f130d1a;

    public static final int themes_layout_only = 0x7f130d1b;

    public static final int themes_load_more = 0x7f130d1c;

    public static final int themes_missing_dependencies = 0x7f130d1d;

    public static final int themes_move_down = 0x7f130d1e;

    public static final int themes_move_up = 0x7f130d1f;

    public static final int themes_new_theme = 0x7f130d20;

    public static final int themes_no_font = 0x7f130d21;

    public static final int themes_no_image = 0x7f130d22;

    public static final int themes_opacity = 0x7f130d23;

    public static final int themes_options = 0x7f130d24;

    public static final int themes_rename = 0x7f130d25;

    public static final int themes_reset_options = 0x7f130d26;

    public static final int themes_retry = 0x7f130d27;

    public static final int themes_saturation = 0x7f130d28;

    public static final int themes_search_hint = 0x7f130d29;

    public static final int themes_share = 0x7f130d2a;

    public static final int themes_share_a_theme = 0x7f130d2b;

    public static final int themes_share_based_on = 0x7f130d2c;

    public static final int themes_share_blocked_empty = 0x7f130d2d;

    public static final int themes_share_blocked_title = 0x7f130d2e;

    public static final int themes_share_blocked_too_large = 0x7f130d2f;

    public static final int themes_share_description = 0x7f130d30;

    public static final int themes_share_display_name = 0x7f130d31;

    public static final int themes_share_display_name_hint = 0x7f130d32;

    public static final int themes_share_done = 0x7f130d33;

    public static final int themes_share_forbidden = 0x7f130d34;

    public static final int themes_share_forbidden_removed = 0x7f130d35;

    public static final int themes_share_name = 0x7f130d36;

    public static final int themes_share_name_hint = 0x7f130d37;

    public static final int themes_share_pick_empty = 0x7f130d38;

    public static final int themes_share_terms_agree = 0x7f130d39;

    public static final int themes_share_terms_changed = 0x7f130d3a;

    public static final int themes_share_terms_error = 0x7f130d3b;

    public static final int themes_share_terms_link = 0x7f130d3c;

    public static final int themes_share_terms_read = 0x7f130d3d;

    public static final int themes_share_terms_title = 0x7f130d3e;

    public static final int themes_share_title = 0x7f130d3f;

    public static final int themes_share_update = 0x7f130d40;

    public static final int themes_share_updated = 0x7f130d41;

    public static final int themes_shared_note = 0x7f130d42;

    public static final int themes_sign_in_message = 0x7f130d43;

    public static final int themes_sign_in_title = 0x7f130d44;

    public static final int themes_sounds_delete_title = 0x7f130d45;

    public static final int themes_sounds_import = 0x7f130d46;

    public static final int themes_sounds_interface = 0x7f130d47;

    public static final int themes_sounds_interface_subtitle = 0x7f130d48;

    public static final int themes_sounds_music = 0x7f130d49;

    public static final int themes_sounds_music_pack = 0x7f130d4a;

    public static final int themes_sounds_music_subtitle = 0x7f130d4b;

    public static final int themes_sounds_music_volume = 0x7f130d4c;

    public static final int themes_sounds_music_volume_subtitle = 0x7f130d4d;

    public static final int themes_sounds_no_music = 0x7f130d4e;

    public static final int themes_sounds_no_packs = 0x7f130d4f;

    public static final int themes_sounds_none = 0x7f130d50;

    public static final int themes_sounds_pack = 0x7f130d51;

    public static final int themes_sounds_preview = 0x7f130d52;

    public static final int themes_sounds_search_hint = 0x7f130d53;

    public static final int themes_sounds_store = 0x7f130d54;

    public static final int themes_sounds_store_empty = 0x7f130d55;

    public static final int themes_sounds_store_error = 0x7f130d56;

    public static final int themes_sounds_volume = 0x7f130d57;

    public static final int themes_sounds_volume_subtitle = 0x7f130d58;

    public static final int themes_starter_saved = 0x7f130d59;

    public static final int themes_store_compat_note = 0x7f130d5a;

    public static final int themes_store_empty = 0x7f130d5b;

    public static final int themes_store_error = 0x7f130d5c;

    public static final int themes_tab_community = 0x7f130d5d;

    public static final int themes_tab_installed = 0x7f130d5e;

    public static final int themes_tab_sounds = 0x7f130d5f;

    public static final int themes_tab_steam_deck = 0x7f130d60;

    public static final int themes_terms_contact = 0x7f130d61;

    public static final int themes_title = 0x7f130d62;

    public static final int themes_update = 0x7f130d63;

    public static final int themes_update_to = 0x7f130d64;

    public static final int thumbstick_buttons = 0x7f130d65;

    public static final int thumbstick_buttons_category = 0x7f130d66;

    public static final int title_ubuntufs = 0x7f130d67;

    public static final int toast_applied_button_appearance = 0x7f130d68;

    public static final int toast_copied_button_appearance = 0x7f130d69;

    public static final int toast_copied_size = 0x7f130d6a;

    public static final int toast_failed_log_save = 0x7f130d6b;

    public static final int toast_no_buttons_to_copy_appearance = 0x7f130d6c;

    public static final int toast_no_elements_to_copy = 0x7f130d6d;

    public static final int toggle_fullscreen = 0x7f130d6e;

    public static final int toggle_orientation = 0x7f130d6f;

    public static final int tools_wine_processes_empty = 0x7f130d70;

    public static final int tools_wine_processes_running_hint = 0x7f130d71;

    public static final int total_playtime = 0x7f130d74;

    public static final int touchpad_help = 0x7f130d75;

    public static final int touchscreen_mode = 0x7f130d76;

    public static final int transcoder = 0x7f130d78;

    public static final int transcoder_cpu = 0x7f130d79;

    public static final int transcoder_gpu = 0x7f130d7a;

    public static final int tso_mode = 0x7f130d7b;

    public static final int two_factor_enter_code = 0x7f130d7c;

    public static final int two_factor_login = 0x7f130d7d;

    public static final int two_factor_verification_code = 0x7f130d7e;

    public static final int ubisoft_error_activation = 0x7f130d7f;

    public static final int ubisoft_error_generic = 0x7f130d80;

    public static final int ubisoft_error_not_owned = 0x7f130d81;

    public static final int ubisoft_error_session = 0x7f130d82;

    public static final int ubisoft_error_title = 0x7f130d83;

    public static final int ubisoft_login_failed = 0x7f130d84;

    public static final int ubisoft_login_required_title = 0x7f130d85;

    public static final int ubisoft_preparing = 0x7f130d86;

    public static final int ubisoft_runtime_installing = 0x7f130d87;

    public static final int uninstall = 0x7f130d88;

    public static final int unity = 0x7f130d89;

    public static final int unity_mono_bleeding_edge = 0x7f130d8a;

    public static final int unknown_app = 0x7f130d8b;

    public static final int unpack_files = 0x7f130d8c;

    public static final int unpack_files_description = 0x7f130d8d;

    public static final int unsaved_changes = 0x7f130d8e;

    public static final int unsaved_changes_message = 0x7f130d8f;

    public static final int untitled = 0x7f130d90;

    public static final int untrusted_files_detected = 0x7f130d91;

    public static final int update_available = 0x7f130d92;

    public static final int update_now = 0x7f130d93;

    public static final int use_adrenotools_turnip = 0x7f130d94;

    public static final int use_dri3 = 0x7f130d95;

    public static final int use_dri3_description = 0x7f130d96;

    public static final int use_legacy_drm = 0x7f130d97;

    public static final int use_legacy_renderer = 0x7f130d98;

    public static final int use_legacy_renderer_description = 0x7f130d99;

    public static final int use_sdl_api = 0x7f130d9a;

    public static final int use_steam_input = 0x7f130d9b;

    public static final int using_your_copy = 0x7f130d9c;

    public static final int value = 0x7f130d9f;

    public static final int vcrun2005 = 0x7f130da0;

    public static final int vcrun2008 = 0x7f130da1;

    public static final int vcrun2010 = 0x7f130da2;

    public static final int vcrun2012 = 0x7f130da3;

    public static final int vcrun2013 = 0x7f130da4;

    public static final int vcrun2022 = 0x7f130da5;

    public static final int vibration_intensity = 0x7f130da6;

    public static final int video_memory_size = 0x7f130da7;

    public static final int vkd3d_feature_level = 0x7f130da8;

    public static final int vulkan_version = 0x7f130da9;

    public static final int webview_container_not_found = 0x7f130daa;

    public static final int webview_download_failed = 0x7f130dab;

    public static final int webview_download_saved = 0x7f130dac;

    public static final int webview_download_unsupported_scheme = 0x7f130dad;

    public static final int webview_runtime_unavailable = 0x7f130dae;

    public static final int webview_unsupported_chromium = 0x7f130daf;

    public static final int width = 0x7f130db0;

    public static final int win32_relative_mouse_input = 0x7f130db1;

    public static final int win32_relative_mouse_input_subtitle = 0x7f130db2;

    public static final int win_proton_example = 0x7f130db3;

    public static final int wine_proton_all_files_trusted = 0x7f130db4;

    public static final int wine_proton_bin_path = 0x7f130db5;

    public static final int wine_proton_bionic_notice_header = 0x7f130db6;

    public static final int wine_proton_cannot_open = 0x7f130db7;

    public static final int wine_proton_containers_in_use = 0x7f130db8;

    public static final int wine_proton_containers_will_break = 0x7f130db9;

    public static final int wine_proton_delete_content_desc = 0x7f130dba;

    public static final int wine_proton_description = 0x7f130dbb;

    public static final int wine_proton_error_badprofile = 0x7f130dbc;

    public static final int wine_proton_error_badtar = 0x7f130dbd;

    public static final int wine_proton_error_exist = 0x7f130dbe;

    public static final int wine_proton_error_missingfiles = 0x7f130dbf;

    public static final int wine_proton_error_noprofile = 0x7f130dc0;

    public static final int wine_proton_error_nospace = 0x7f130dc1;

    public static final int wine_proton_error_unable_install = 0x7f130dc2;

    public static final int wine_proton_error_unknown = 0x7f130dc3;

    public static final int wine_proton_error_untrustprofile = 0x7f130dc4;

    public static final int wine_proton_extracting = 0x7f130dc5;

    public static final int wine_proton_failed_file_picker = 0x7f130dc6;

    public static final int wine_proton_file_empty = 0x7f130dc7;

    public static final int wine_proton_filename_error = 0x7f130dc8;

    public static final int wine_proton_glibc_incompatible = 0x7f130dc9;

    public static final int wine_proton_import_package = 0x7f130dca;

    public static final int wine_proton_import_wcp_button = 0x7f130dcb;

    public static final int wine_proton_info_description = 0x7f130dcc;

    public static final int wine_proton_install_error = 0x7f130dcd;

    public static final int wine_proton_install_failed = 0x7f130dce;

    public static final int wine_proton_install_package = 0x7f130dcf;

    public static final int wine_proton_install_success = 0x7f130dd0;

    public static final int wine_proton_installed_versions = 0x7f130dd1;

    public static final int wine_proton_lib_path = 0x7f130dd2;

    public static final int wine_proton_manager = 0x7f130dd3;

    public static final int wine_proton_no_containers_warning = 0x7f130dd4;

    public static final int wine_proton_no_versions_found = 0x7f130dd5;

    public static final int wine_proton_not_wine_or_proton = 0x7f130dd6;

    public static final int wine_proton_package_details = 0x7f130dd7;

    public static final int wine_proton_processing = 0x7f130dd8;

    public static final int wine_proton_remove_failed = 0x7f130dd9;

    public static final int wine_proton_remove_message = 0x7f130dda;

    public static final int wine_proton_remove_title = 0x7f130ddb;

    public static final int wine_proton_removed_toast = 0x7f130ddc;

    public static final int wine_proton_select_file_description = 0x7f130ddd;

    public static final int wine_proton_type = 0x7f130dde;

    public static final int wine_proton_type_mismatch = 0x7f130ddf;

    public static final int wine_proton_untrusted_files_detected = 0x7f130de0;

    public static final int wine_proton_untrusted_files_label = 0x7f130de1;

    public static final int wine_proton_untrusted_files_message = 0x7f130de2;

    public static final int wine_proton_version = 0x7f130de3;

    public static final int wine_proton_version_already_exists = 0x7f130de4;

    public static final int wine_proton_version_code = 0x7f130de5;

    public static final int wine_version = 0x7f130de6;

    public static final int wmdecoder = 0x7f130de7;

    public static final int working = 0x7f130de8;

    public static final int workshop_checking_mods = 0x7f130de9;

    public static final int workshop_download_btn = 0x7f130dea;

    public static final int workshop_download_failed = 0x7f130deb;

    public static final int workshop_downloading = 0x7f130dec;

    public static final int workshop_failed_count = 0x7f130ded;

    public static final int workshop_processing = 0x7f130dee;

    public static final int workshop_skip_btn = 0x7f130def;

    public static final int workshop_update_prompt = 0x7f130df0;

    public static final int workshop_update_title = 0x7f130df1;

    public static final int wrapper_quality = 0x7f130df2;

    public static final int wrapper_quality_high = 0x7f130df3;

    public static final int wrapper_quality_low = 0x7f130df4;

    public static final int x87_mode = 0x7f130df5;

    public static final int xaudio = 0x7f130df6;

    public static final int xr_open_composite_toggle = 0x7f130df7;

    public static final int xr_open_composite_toggle_desc = 0x7f130df8;

    public static final int xr_refresh_rate = 0x7f130df9;

    public static final int xr_render_scale = 0x7f130dfa;

    public static final int xr_windows_vr_toggle = 0x7f130dfb;

    public static final int xr_windows_vr_toggle_desc = 0x7f130dfc;

    public static final int xupermax_downloads = 0x7f130dfd;

    public static final int xupermax_game_launch_failed = 0x7f130dfe;

    public static final int xupermax_game_launch_failed_detail = 0x7f130dff;

    public static final int xupermax_game_prepare_failed = 0x7f130e00;

    public static final int xupermax_gaming_catalog = 0x7f130e01;

    public static final int xupermax_gaming_game_not_visible = 0x7f130e02;

    public static final int xupermax_gaming_hardware_unknown = 0x7f130e03;

    public static final int xupermax_gaming_import = 0x7f130e04;

    public static final int xupermax_gaming_import_exe = 0x7f130e05;

    public static final int xupermax_gaming_import_folder = 0x7f130e06;

    public static final int xupermax_gaming_name = 0x7f130e07;

    public static final int xupermax_gaming_recovery_runtime = 0x7f130e08;

    public static final int xupermax_gaming_runtime_hardware = 0x7f130e09;

    public static final int xupermax_gaming_runtime_recommended = 0x7f130e0a;

    public static final int xupermax_licenses = 0x7f130e0b;

    public static final int xupermax_preparing_game = 0x7f130e0c;

    public static final int xupermax_recent_crash_message = 0x7f130e0d;

    public static final int xupermax_steam_checking_access = 0x7f130e0e;

    public static final int xupermax_steam_reconnect_failed = 0x7f130e0f;

    public static final int xupermax_update_browser = 0x7f130e10;

    public static final int xupermax_update_download = 0x7f130e11;

    public static final int xupermax_update_downloading = 0x7f130e12;

    public static final int xupermax_update_installer = 0x7f130e13;

    public static final int xupermax_update_no_browser = 0x7f130e14;

    public static final int xupermax_update_permission_detail = 0x7f130e15;

    public static final int xupermax_update_permission_title = 0x7f130e16;

    public static final int xupermax_update_retry = 0x7f130e17;

    public static final int xupermax_update_settings = 0x7f130e18;

    public static final int xupermax_update_space = 0x7f130e19;

    public static final int xupermax_update_verify = 0x7f130e1a;

    public static final int yes = 0x7f130e1b;

    private string() {}
  }

  public static final class style {
    public static final int AppTheme = 0x7f14000b;

    public static final int AppThemeFullscreen = 0x7f14000c;

    public static final int BaseButton = 0x7f140121;

    public static final int BaseImageButton = 0x7f140122;

    public static final int ButtonNeutral = 0x7f140124;

    public static final int ButtonPositive = 0x7f140125;

    public static final int CheckBox = 0x7f140129;

    public static final int ComboBox = 0x7f14012a;

    public static final int ContentDialog = 0x7f14012b;

    public static final int EditText = 0x7f14012f;

    public static final int EditText_Error = 0x7f140130;

    public static final int FieldSeparator = 0x7f140151;

    public static final int FieldSet = 0x7f140152;

    public static final int FieldSetLabel = 0x7f140153;

    public static final int HelpButton = 0x7f140156;

    public static final int HorizontalLine = 0x7f140157;

    public static final int ListMenuButton = 0x7f140158;

    public static final int ListPopupWindow = 0x7f140159;

    public static final int MultiSelectionComboBox = 0x7f14016e;

    public static final int PopupMenu = 0x7f14017d;

    public static final int PopupWindow = 0x7f14017e;

    public static final int TableHeadBackground = 0x7f1401ee;

    public static final int TextView = 0x7f140267;

    public static final int Theme_Pluvia = 0x7f1402d2;

    public static final int Theme_Pluvia_OAuthCallback = 0x7f1402d3;

    public static final int ToolButton = 0x7f140346;

    public static final int VerticalLine = 0x7f140347;

    private style() {}
  }

  public static final class xml {
    public static final int file_provider_paths = 0x7f160001;

    private xml() {}
  }
}
