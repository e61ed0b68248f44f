package com.belneza.connect;

public final class R {
    public static final class string {
        public static int toast_external_assignment_not_allowed=2131690627;
        public static int toast_failed_change_external_assignment=2131690628;
        public static int toast_making_call=2131690629;
        public static int toast_media_player_error=2131690630;
        public static int toast_open_im_conversation=2131690631;
        public static int toast_presence_no_buddy=2131690632;
        public static int toast_presence_no_participant=2131690633;
        public static int toast_presence_not_logged_in=2131690634;
        public static int toast_presence_off=2131690635;
        public static int toast_unknown_cas_error=2131690636;
        public static int toast_vm_not_available_for_extension_only=2131690637;
        public static int toast_vm_not_available_for_external_voicemail=2131690638;
        public static int toggle_turn_off=2131690639;
        public static int toggle_turn_on=2131690640;
        public static int touch_to_back_to_call=2131690641;
        public static int transfer=2131690642;
        public static int transfer_completed=2131690643;
        public static int transfer_desk_noallow=2131690644;
        public static int transfer_options=2131690645;
        public static int transfer_to_desk_val_key=2131690646;
        public static int try_again=2131690647;
        public static int tunnel_connection_error=2131690648;
        public static int tunnel_error_connection_abort=2131690649;
        public static int tunnel_error_corrupt_header=2131690650;
        public static int tunnel_error_corrupt_packet=2131690651;
        public static int tunnel_error_failed_connect=2131690652;
        public static int tunnel_error_failed_to_create_socket=2131690653;
        public static int tunnel_error_failed_to_get_socket_name=2131690654;
        public static int tunnel_error_invalid_protocol=2131690655;
        public static int tunnel_error_ssl_connection=2131690656;
        public static int tunnel_error_ssl_failed=2131690657;
        public static int tunnel_error_ssl_write_error=2131690658;
        public static int tunnel_error_unrecognized_protocol=2131690659;
        public static int type_status_message=2131690660;
        public static int uc_disabled=2131690661;
        public static int uc_error_access_level_invalid=2131690662;
        public static int uc_error_cannot_find_im_session=2131690663;
        public static int uc_error_compression_failed=2131690664;
        public static int uc_error_connection_refused=2131690665;
        public static int uc_error_contact_message_null=2131690666;
        public static int uc_error_contact_uri_null=2131690667;
        public static int uc_error_contact_uri_or_message_null=2131690668;
        public static int uc_error_decode_failed=2131690669;
        public static int uc_error_detect_abnormal_situation=2131690670;
        public static int uc_error_dns_error=2131690671;
        public static int uc_error_group_id_null=2131690672;
        public static int uc_error_group_name_null=2131690673;
        public static int uc_error_group_not_exist=2131690674;
        public static int uc_error_http_error=2131690675;
        public static int uc_error_http_error_bad_request=2131690676;
        public static int uc_error_im_server_not_support=2131690677;
        public static int uc_error_imps_object_not_found=2131690678;
        public static int uc_error_internal_server_error=2131690679;
        public static int uc_error_invalid_credentials=2131690680;
        public static int uc_error_invalid_location_type=2131690681;
        public static int uc_error_io_error=2131690682;
        public static int uc_error_ipms_not_found=2131690683;
        public static int uc_error_logon_pending=2131690684;
        public static int uc_error_machine_action_receive_rejected=2131690685;
        public static int uc_error_new_access_level_is_same=2131690686;
        public static int uc_error_no_directory=2131690687;
        public static int uc_error_no_error=2131690688;
        public static int uc_error_no_location_detail=2131690689;
        public static int uc_error_not_connected=2131690690;
        public static int uc_error_out_of_memory=2131690691;
        public static int uc_error_parse_error=2131690692;
        public static int uc_error_password_null=2131690693;
        public static int uc_error_process_session_time_out=2131690694;
        public static int uc_error_proxy_auth_failed=2131690695;
        public static int uc_error_proxy_auth_require=2131690696;
        public static int uc_error_proxy_no_supported=2131690697;
        public static int uc_error_request_not_valid=2131690698;
        public static int uc_error_search_failed=2131690699;
        public static int uc_error_server_adapter_null=2131690700;
        public static int uc_error_server_adapter_session_null=2131690701;
        public static int uc_error_session_expire=2131690702;
        public static int uc_error_session_id_mismatch=2131690703;
        public static int uc_error_session_is_clear=2131690704;
        public static int uc_error_session_not_exist=2131690705;
        public static int uc_error_session_not_exist_on_adapter=2131690706;
        public static int uc_error_session_terminate=2131690707;
        public static int uc_error_session_will_removed=2131690708;
        public static int uc_error_state_machine_connection_error=2131690709;
        public static int uc_error_state_machine_timeout=2131690710;
        public static int uc_error_stream_closed=2131690711;
        public static int uc_error_stream_error=2131690712;
        public static int uc_error_stream_version_error=2131690713;
        public static int uc_error_tls_failed=2131690714;
        public static int uc_error_tls_not_available=2131690715;
        public static int uc_error_tls_not_support_auth=2131690716;
        public static int uc_error_uc_feature_disabled=2131690717;
        public static int uc_error_user_disconnected=2131690718;
        public static int uc_error_wrong_password_mark=2131690719;
        public static int unavailable=2131690720;
        public static int undefined=2131690721;
        public static int undefinedTypeLabel=2131690722;
        public static int unified_provision_back_textview=2131690723;
        public static int unified_provision_dev_mode_title=2131690724;
        public static int unified_provision_edit_text_mobile_number=2131690725;
        public static int unified_provision_edit_text_password=2131690726;
        public static int unified_provision_edit_text_sendlog=2131690727;
        public static int unified_provision_edit_text_server_address=2131690728;
        public static int unified_provision_edit_text_username=2131690729;
        public static int unified_provision_info_dialog_close=2131690730;
        public static int unified_provision_info_dialog_content=2131690731;
        public static int unified_provision_info_dialog_full_content=2131690732;
        public static int unified_provision_info_dialog_title=2131690733;
        public static int unified_provision_info_dialog_warning=2131690734;
        public static int unified_provision_invalid_credentials_textview=2131690735;
        public static int unified_provision_picker_australia=2131690736;
        public static int unified_provision_picker_europe=2131690737;
        public static int unified_provision_picker_micloud_connect=2131690738;
        public static int unified_provision_picker_micloud_connect_development=2131690739;
        public static int unified_provision_picker_mitel_cloud=2131690740;
        public static int unified_provision_picker_mitel_development_cloud=2131690741;
        public static int unified_provision_picker_mitel_onsite=2131690742;
        public static int unified_provision_picker_mivoice_connect=2131690743;
        public static int unified_provision_picker_other=2131690744;
        public static int unified_provision_picker_sky_cloud=2131690745;
        public static int unified_provision_picker_united_kingdom=2131690746;
        public static int unified_provision_picker_united_state=2131690747;
        public static int unified_provision_signin_textview=2131690748;
        public static int unified_provision_title_mobile_number=2131690749;
        public static int unified_provision_title_no_select_picker=2131690750;
        public static int unified_provision_title_password=2131690751;
        public static int unified_provision_title_region_picker=2131690752;
        public static int unified_provision_title_server_address=2131690753;
        public static int unified_provision_title_service_picker=2131690754;
        public static int unified_provision_title_username=2131690755;
        public static int unknow_error=2131690756;
        public static int unknown=2131690757;
        public static int unknown_error=2131690758;
        public static int unlink=2131690759;
        public static int unread_since=2131690760;
        public static int unsupport_VPN_message=2131690761;
        public static int update_group_progress_title=2131690762;
        public static int updating=2131690763;
        public static int upload_log_dialog_subject=2131690764;
        public static int upload_log_textview=2131690765;
        public static int use_cellular_data_cv_key=2131690766;
        public static int use_cellular_voice_cv_key=2131690767;
        public static int user_agreement_dialog_accept_button=2131690768;
        public static int user_agreement_dialog_content=2131690769;
        public static int user_agreement_dialog_reject_button=2131690770;
        public static int user_agreement_dialog_title=2131690771;
        public static int user_agreement_opt_in_content=2131690772;
        public static int user_agreement_opt_in_title=2131690773;
        public static int username_alert_dialog_presence_login=2131690774;
        public static int username_alert_dialog_belneza_login=2131690775;
        public static int vad_disabled=2131690776;
        public static int video_camera_state_started=2131690777;
        public static int video_camera_state_starting=2131690778;
        public static int video_camera_state_stopped=2131690779;
        public static int video_failed_answer_audio_only=2131690780;
        public static int video_failed_reason_default=2131690781;
        public static int video_setting_not_possible=2131690782;
        public static int video_setting_not_possible_not_registered=2131690783;
        public static int video_setting_not_possible_personal_mode_on=2131690784;
        public static int video_setting_title=2131690785;
        public static int video_time_out_drop_video=2131690786;
        public static int video_wifi_signal_low=2131690787;
        public static int vidyo_error_message_failed_start_camera=2131690788;
        public static int vidyo_error_message_no_camera_selected=2131690789;
        public static int vidyo_error_message_router_could_not_be_reach=2131690790;
        public static int vidyo_error_video_dropped=2131690791;
        public static int view=2131690792;
        public static int view_all=2131690793;
        public static int vm_data_request_failed=2131690794;
        public static int vm_full_date_time_format_eu_for_12h=2131690795;
        public static int vm_full_date_time_format_eu_for_24h=2131690796;
        public static int vm_full_date_time_format_for_12h=2131690797;
        public static int vm_full_date_time_format_for_24h=2131690798;
        public static int vm_invalid_extension=2131690799;
        public static int vm_max_call_reached=2131690800;
        public static int vm_play_failed=2131690801;
        public static int vm_play_in_progress=2131690802;
        public static int vm_play_when_call_in_progress=2131690803;
        public static int voice_call_disable_for_cell=2131690804;
        public static int voice_call_disable_for_wifi=2131690805;
        public static int voice_command_answer_call=2131690806;
        public static int voice_command_end_call=2131690807;
        public static int voice_command_hold_call=2131690808;
        public static int voice_command_join_conf=2131690809;
        public static int voice_command_make_call=2131690810;
        public static int voice_command_merge_call=2131690811;
        public static int voice_command_mute_call=2131690812;
        public static int voice_command_retrieve_call=2131690813;
        public static int voice_command_swap_call=2131690814;
        public static int voice_command_transfer_call=2131690815;
        public static int voice_command_unhold_call=2131690816;
        public static int voice_command_unknown=2131690817;
        public static int voice_command_unmute_call=2131690818;
        public static int voice_mail_fcm_notification_body=2131690819;
        public static int voice_mail_fcm_notification_title=2131690820;
        public static int voice_over_cell_alert_message=2131690821;
        public static int voice_over_cell_alert_title=2131690822;
        public static int voicemail=2131690823;
        public static int voicemail_translate_name_account_code_service=2131690824;
        public static int voicemail_translate_name_anonymous_phone=2131690825;
        public static int voicemail_translate_name_auto_attendant=2131690826;
        public static int voicemail_translate_name_backup_auto_attendant=2131690827;
        public static int voicemail_translate_name_caller_id_block=2131690828;
        public static int voicemail_translate_name_caller_id_unavailable=2131690829;
        public static int voicemail_translate_name_caller_out_of_area=2131690830;
        public static int voicemail_translate_name_local_account_code_service=2131690831;
        public static int voicemail_translate_name_night_bell=2131690832;
        public static int voicemail_translate_name_overhead_paging=2131690833;
        public static int voicemail_translate_name_private=2131690834;
        public static int voicemail_translate_name_sip_server_extension=2131690835;
        public static int voicemail_translate_name_system_conference=2131690836;
        public static int voicemail_translate_name_voicemail=2131690837;
        public static int voicemail_translate_name_voicemail_login=2131690838;
        public static int voip=2131690839;
        public static int voip_availability_indicator=2131690840;
        public static int voip_setting=2131690841;
        public static int vpn_is_detected=2131690842;
        public static int warning_reverse_dial_title=2131690843;
        public static int warning_voice_quality_cb_title=2131690844;
        public static int weak=2131690845;
        public static int while_roaming_cv=2131690846;
        public static int while_roaming_cv_key=2131690847;
        public static int wifi_quality=2131690848;
        public static int word_at_for_vm_date_time=2131690849;
        public static int work=2131690850;
        public static int yesterday=2131690851;
        public static int you=2131690852;

        private string() {}
    }
    public static final class style {
        public static int AlertPanel=2131755010;
        public static int DefaultTheme=2131755228;
        public static int DialogWindowTitle=2131755229;
        public static int EditPhoneNumberPreference=2131755230;
        public static int EmergencyCallBack=2131755231;
        public static int IccPanel=2131755233;
        public static int InCallButton=2131755234;
        public static int InCallRoundButtonContainer=2131755235;
        public static int InCallRoundButtonLabel=2131755236;
        public static int InCallTouchButton=2131755237;
        public static int InCallTouchLayout=2131755238;
        public static int Incoming=2131755239;
        public static int ListItemViewContentText=2131755240;
        public static int ListItemViewSubContentText=2131755241;
        public static int Preference_SwitchPreference=2131755266;
        public static int TallTitleBarTheme=2131755304;
        public static int TextAppearance=2131755316;
        public static int TextAppearance_DialogWindowTitle=2131755383;
        public static int TextAppearance_SlidingTabActive=2131755405;
        public static int TextAppearance_SlidingTabNormal=2131755406;
        public static int TextAppearance_Small=2131755399;
        public static int TextAppearance_Widget_Button=2131755403;
        public static int TextAppearance_info_label=2131755404;
        public static int Theme=2131755407;
        public static int Theme_CloudlinkAuthenticate=2131755429;
        public static int Theme_Dialog_Alert=2131755436;
        public static int Theme_StartUp=2131755487;
        public static int Theme_Transparent=2131755488;
        public static int Widget_Holo_CompoundButton_Switch=2131755619;
        public static int Widget_Holo_Light_CompoundButton_Switch=2131755620;
        public static int bottom_actionbar_icon=2131755714;
        public static int close_button_webview_addressbar=2131755715;
        public static int common_header_style=2131755716;
        public static int content_shadow_style=2131755717;
        public static int dActionBar=2131755718;
        public static int dashboard_header_style=2131755719;
        public static int dial_btn=2131755720;
        public static int entry_layout=2131755721;
        public static int event_all_day_textview=2131755722;
        public static int event_badge=2131755723;
        public static int header_action_text_style=2131755724;
        public static int header_back_icon_layout_style=2131755725;
        public static int header_icon_layout_style=2131755726;
        public static int header_icon_style=2131755727;
        public static int header_shadow_style=2131755728;
        public static int header_shadow_style_2=2131755729;
        public static int help_overlay_text=2131755730;
        public static int incall_top_button=2131755731;
        public static int info_label=2131755732;
        public static int info_layout=2131755733;
        public static int last_line_dial_btn=2131755734;
        public static int link_layout_webview_addressbar=2131755735;
        public static int link_webview_addressbar=2131755736;
        public static int lock_button_webview_addressbar=2131755737;
        public static int logging_screen_first_line_textview=2131755738;
        public static int logging_screen_second_line_textview=2131755739;
        public static int logout_textview=2131755740;
        public static int main_content_grey_style=2131755741;
        public static int main_content_style=2131755742;
        public static int main_setting_logout_layout=2131755743;
        public static int main_setting_logout_text=2131755744;
        public static int privacy_button_style=2131755745;
        public static int privacy_layout_style=2131755746;
        public static int provision_button=2131755747;
        public static int provision_divider=2131755748;
        public static int provision_edittext=2131755749;
        public static int provision_edittext_dark=2131755750;
        public static int provision_edittext_for_password=2131755751;
        public static int provision_error_view=2131755752;
        public static int provision_secondary_button=2131755753;
        public static int provision_sendlog_layout=2131755754;
        public static int provision_sendlog_textview=2131755755;
        public static int provision_spinner_text=2131755756;
        public static int provision_title=2131755757;
        public static int row_item_checkbox_style=2131755758;
        public static int setting_checkbox_style=2131755759;
        public static int setting_feed_back_first_text=2131755760;
        public static int setting_feed_back_second_text=2131755761;
        public static int setting_input_style=2131755762;
        public static int setting_item_content_divider_style=2131755763;
        public static int setting_item_content_secondary_text_style=2131755764;
        public static int setting_item_content_style=2131755765;
        public static int setting_item_content_sub_text_style=2131755766;
        public static int setting_item_content_text_style=2131755767;
        public static int setting_item_give_feedback_content_style=2131755768;
        public static int setting_item_new_content_secondary_text_style=2131755769;
        public static int setting_item_new_content_style=2131755770;
        public static int setting_item_new_content_text_style=2131755771;
        public static int setting_item_title_style=2131755772;
        public static int setting_item_vertical_content_style=2131755773;
        public static int setting_item_vertical_content_text_style=2131755774;
        public static int system_picker=2131755775;

        private style() {}
    }
    public static final class styleable {
        public static int Android_android_textColor = 3;
        public static int Android_android_textColorHighlight = 4;
        public static int Android_android_textColorHint = 5;
        public static int Android_android_textColorLink = 6;
        public static int Android_android_textSize;
        public static int Android_android_textStyle = 2;
        public static int Android_android_typeface = 1;
        public static int CallForwardEditPreference_reason;
        public static int CallForwardEditPreference_serviceClass = 1;
        public static int CircleImageView_civ_border_color;
        public static int CircleImageView_civ_border_overlay = 1;
        public static int CircleImageView_civ_border_width = 2;
        public static int CircleImageView_civ_fill_color = 3;
        public static int EditPhoneNumberPreference_changeNumButtonText;
        public static int EditPhoneNumberPreference_confirmMode = 1;
        public static int EditPhoneNumberPreference_disableButtonText = 2;
        public static int EditPhoneNumberPreference_enableButtonText = 3;
        public static int IconPreference_icon;
        public static int SlidingMenu_behindFadeDegree;
        public static int SlidingMenu_behindFadeEnabled = 1;
        public static int SlidingMenu_behindOffset = 2;
        public static int SlidingMenu_behindScrollScale = 3;
        public static int SlidingMenu_behindWidth = 4;
        public static int SlidingMenu_mode = 5;
        public static int SlidingMenu_selectorDrawable = 6;
        public static int SlidingMenu_selectorEnabled = 7;
        public static int SlidingMenu_shadowDrawable = 8;
        public static int SlidingMenu_shadowWidth = 9;
        public static int SlidingMenu_touchModeAbove = 10;
        public static int SlidingMenu_viewAbove = 11;
        public static int SlidingMenu_viewBehind = 12;
        public static int SwitchPreference_disableDependentsState;
        public static int SwitchPreference_summaryOff = 1;
        public static int SwitchPreference_summaryOn = 2;
        public static int SwitchPreference_switchTextOff = 3;
        public static int SwitchPreference_switchTextOn = 4;
        public static int Switch_switchMinWidth;
        public static int Switch_switchPadding = 1;
        public static int Switch_switchTextAppearance = 2;
        public static int Switch_textOff = 3;
        public static int Switch_textOn = 4;
        public static int Switch_thumb = 5;
        public static int Switch_thumbTextPadding = 6;
        public static int Switch_track = 7;
        public static int Theme_switchPreferenceStyle;
        public static int Theme_switchStyle = 1;
        public static int[] Android=new int[]{
        16842901,
        16842902,
        16842903,
        16842904,
        16842905,
        16842906,
        16842907
        };
        public static int[] CallForwardEditPreference=new int[]{
        2130969044,
        2130969060
        };
        public static int[] CircleImageView=new int[]{
        2130968726,
        2130968727,
        2130968728,
        2130968729
        };
        public static int[] EditPhoneNumberPreference=new int[]{
        2130968696,
        2130968766,
        2130968808,
        2130968833
        };
        public static int[] IconPreference=new int[]{
        2130968904
        };
        public static int[] SlidingMenu=new int[]{
        2130968653,
        2130968654,
        2130968655,
        2130968656,
        2130968657,
        2130969008,
        2130969058,
        2130969059,
        2130969061,
        2130969062,
        2130969204,
        2130969211,
        2130969212
        };
        public static int[] Switch=new int[]{
        2130969111,
        2130969112,
        2130969115,
        2130969172,
        2130969173,
        2130969178,
        2130969179,
        2130969205
        };
        public static int[] SwitchPreference=new int[]{
        2130968809,
        2130969109,
        2130969110,
        2130969116,
        2130969117
        };
        public static int[] Theme=new int[]{
        2130969113,
        2130969114
        };

        private styleable() {}
    }
    public static final class xml {
        public static int cellular_view=2131886080;
        public static int dragitem=2131886081;
        public static int new_quitck_setting_preference=2131886082;
        public static int provider_paths=2131886083;
        public static int quick_setting_view_preference=2131886084;
        public static int settings_trouble_shooting=2131886085;
        public static int webrtc_device_testing=2131886090;

        private xml() {}
    }
}
