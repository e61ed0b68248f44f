package com.belneza.connect;

public final class R {

	/**
	 * This class provides integer constants of resources for id.
	 */
	public static final class id {

		// This class is not supposed to be instantiated
		private id() {

		}

		public static int messages_radio_btn_layout = 2131296924;
		public static int midCallOptionsUi = 2131296925;
		public static int miteam_video_btn = 2131296928;
		public static int miteam_video_button = 2131296929;
		public static int miteam_video_layout = 2131296930;
		public static int mobile_number_et = 2131296931;
		public static int mobile_number_layout = 2131296932;
		public static int mobilenum_edit = 2131296933;
		public static int mobilenum_view = 2131296934;
		public static int mobility_server_version = 2131296935;
		public static int more_vert_layout = 2131296942;
		public static int moveButton = 2131296943;
		public static int mt_server_address_et = 2131296944;
		public static int mt_server_address_layout = 2131296945;
		public static int mt_server_address_require_text_area = 2131296946;
		public static int muteButton = 2131296968;
		public static int name = 2131296969;
		public static int nameTextView = 2131296970;
		public static int name_and_number_layout = 2131296971;
		public static int name_and_time_layout = 2131296972;
		public static int name_layout = 2131296973;
		public static int name_textview = 2131296974;
		public static int networkStatusImg = 2131296976;
		public static int networkStatusStr = 2131296977;
		public static int network_check = 2131296978;
		public static int network_name = 2131296979;
		public static int network_quality_type = 2131296980;
		public static int network_status_header = 2131296981;
		public static int network_status_layout = 2131296982;
		public static int new_device = 2131296984;
		public static int new_device_check = 2131296985;
		public static int new_password_confirmation_edit = 2131296986;
		public static int new_password_confirmation_view = 2131296987;
		public static int new_password_edit = 2131296988;
		public static int new_password_view = 2131296989;
		public static int next_btn = 2131296990;
		public static int nine = 2131296991;
		public static int no_event_layout = 2131296993;
		public static int no_recent_transfers = 2131296994;
		public static int no_reply = 2131296995;
		public static int node_indicator_view = 2131296996;
		public static int non_drawer_dtmf_dialer = 2131296997;
		public static int not_great_layout = 2131297000;
		public static int not_now_layout = 2131297001;
		public static int not_reachable = 2131297002;
		public static int note_edittext = 2131297003;
		public static int notes_textview = 2131297004;
		public static int notification_icon = 2131297006;
		public static int notification_message = 2131297009;
		public static int notification_participant_name = 2131297010;
		public static int notification_time = 2131297011;
		public static int notification_title = 2131297012;
		public static int number = 2131297013;
		public static int old_password_alert_view = 2131297015;
		public static int old_password_et = 2131297016;
		public static int one = 2131297018;

		public static int open_in_calendar = 2131297019;
		public static int orderingImage = 2131297020;
		public static int organizer_item = 2131297021;
		public static int outgoingMuteButton = 2131297022;
		public static int outlook_sync_text_view = 2131297024;
		public static int overlay_detail_contact_layout = 2131297025;
		public static int overlay_play_voicemail_layout = 2131297026;
		public static int overlay_rating_layout = 2131297027;
		public static int packetloss_tv = 2131297028;
		public static int padding_hidden = 2131297029;
		public static int padding_left_view = 2131297030;
		public static int page_contact_card = 2131297031;
		public static int page_empty = 2131297032;
		public static int parentPanel = 2131297034;
		public static int parent_events_layout = 2131297035;
		public static int parent_layout = 2131297036;
		public static int participant_avatar = 2131297038;
		public static int participant_edit = 2131297039;
		public static int participant_layout = 2131297040;
		public static int partiipant_code_item = 2131297041;
		public static int password_alert_view = 2131297042;
		public static int password_confirmation_alert_view = 2131297043;
		public static int password_confirmation_et = 2131297044;
		public static int password_edit = 2131297045;
		public static int password_et = 2131297046;
		public static int password_et_layout = 2131297047;
		public static int password_item = 2131297048;
		public static int password_layout = 2131297049;
		public static int password_view = 2131297051;
		public static int people = 2131297053;
		public static int people_contact = 2131297054;
		public static int people_content = 2131297055;
		public static int people_favorite = 2131297056;
		public static int people_group = 2131297057;
		public static int people_header_shadow = 2131297058;

		public static int phoneNumber = 2131297059;
		public static int phone_number_chooser = 2131297060;
		public static int phone_number_label = 2131297061;
		public static int photo_title = 2131297062;
		public static int play_layout = 2131297064;
		public static int play_view = 2131297065;
		public static int play_voicemail_layout = 2131297066;
		public static int portal_link_content = 2131297067;

		public static int portal_link_protocol = 2131297068;

		public static int pound = 2131297069;

		public static int preferred_network_list_view = 2131297070;
		public static int preferred_network_option = 2131297071;

		public static int presence_password = 2131297072;
		public static int presence_username = 2131297073;
		public static int preview_layout = 2131297074;
		public static int preview_parent_layout = 2131297075;

		public static int primary_device = 2131297076;
		public static int primary_device_toggle_button = 2131297077;
		public static int privacy_view = 2131297078;
		public static int progress_bar = 2131297079;
		public static int prompt_image_view = 2131297082;
		public static int provision_button = 2131297083;
		public static int provision_config_layout = 2131297084;
		public static int provision_config_ok_btn = 2131297085;
		public static int provision_device_selection_layout = 2131297086;
		public static int provision_device_selection_ok_btn = 2131297087;
		public static int provision_dialog_info_warning_text = 2131297088;
		public static int provision_layout = 2131297089;
		public static int provision_ok_btn = 2131297090;
		public static int provision_spinner_text = 2131297091;
		public static int provision_view_switcher = 2131297092;
		public static int pull_to_refresh_header = 2131297093;
		public static int pull_to_refresh_image = 2131297094;
		public static int pull_to_refresh_progress = 2131297095;
		public static int pull_to_refresh_text = 2131297096;
		public static int rad_address_fqdn_setting = 2131297097;
		public static int rad_address_remote_fqdn_setting = 2131297098;
		public static int rad_address_remote_setting = 2131297099;
		public static int rad_address_setting = 2131297100;
		public static int recent_delete = 2131297102;
		public static int recent_delete_layout = 2131297103;
		public static int recent_four = 2131297104;

		public static int recent_list_view = 2131297105;

		public static int recent_one = 2131297106;

		public static int recent_previous = 2131297107;
		public static int recent_three = 2131297108;
		public static int recent_transfer_content = 2131297109;
		public static int recent_transfer_item_layout = 2131297110;
		public static int recent_transfer_title = 2131297111;
		public static int recent_two = 2131297112;
		public static int region_picker = 2131297113;
		public static int region_picker_layout = 2131297114;
		public static int region_picker_title = 2131297115;
		public static int rejectButton = 2131297116;
		public static int relativeLayout1 = 2131297117;
		public static int reminder_checkbox = 2131297118;
		public static int reminder_seekbar = 2131297119;
		public static int reminder_seekbar_textview = 2131297120;
		public static int remote_layout = 2131297121;
		public static int remote_provisioning_note = 2131297122;
		public static int remote_server_address_edit = 2131297123;
		public static int remote_server_port_edit = 2131297124;

		public static int remove_provisioning_toggle_button = 2131297125;
		public static int remove_provisioning_view = 2131297126;

		public static int replace_device_list = 2131297127;

		public static int reply_message_layout = 2131297128;
		public static int reply_message_listview = 2131297129;
		public static int reply_message_right_textview = 2131297130;
		public static int reply_message_title = 2131297131;

		public static int right = 2131297132;
		public static int right_textview = 2131297135;

		public static int router_edit = 2131297137;
		public static int router_view = 2131297138;
		public static int rtp_statistcs_layout = 2131297139;
		public static int screen_main_layout = 2131297144;
		public static int screenshare_btn = 2131297145;
		public static int scrollView1 = 2131297150;
		public static int scroll_view = 2131297151;
		public static int search_directory_text_view = 2131297157;
		public static int searching_directory_textview = 2131297164;
		public static int searching_directory_view = 2131297165;
		public static int searching_text_layout = 2131297166;
		public static int second_info_textview = 2131297167;
		public static int second_line_textview = 2131297168;
		public static int second_text = 2131297169;
		public static int second_textview = 2131297170;
		public static int second_tv = 2131297171;

		public static int secondaryCallInfo = 2131297172;
		public static int sectionImage = 2131297173;
		public static int sectionSumary = 2131297174;
		public static int sectionText = 2131297175;
		public static int seekBarPrefBarContainer = 2131297176;
		public static int seekBarPrefUnitsLeft = 2131297177;
		public static int seekBarPrefUnitsRight = 2131297178;
		public static int seekBarPrefValue = 2131297179;
		public static int selected_count = 2131297182;
		public static int selected_view = 2131297183;
		public static int selection_view = 2131297184;
		public static int self_avatar = 2131297185;
		public static int send_feedback = 2131297186;
		public static int send_feedback_view = 2131297187;
		public static int send_log_btn = 2131297188;

		public static int send_logs_btn = 2131297189;

		public static int send_participant_btn = 2131297190;
		public static int sendlog_textview = 2131297191;
		public static int separateTwoCallView = 2131297192;
		public static int separateView = 2131297193;
		public static int separate_view = 2131297194;
		public static int server_address_et = 2131297195;
		public static int server_address_layout = 2131297196;
		public static int server_address_require_text_area = 2131297197;
		public static int server_version_tv = 2131297198;
		public static int service_picker = 2131297199;
		public static int service_picker_layout = 2131297200;
		public static int service_picker_title = 2131297201;
		public static int setting_configuration_view = 2131297202;
		public static int setting_connection_status_view = 2131297203;
		public static int setting_logging_view = 2131297204;
		public static int setting_path = 2131297205;

		public static int setting_privacy_first_button = 2131297206;
		public static int setting_privacy_second_button = 2131297207;

		public static int setting_privacy_third_button = 2131297208;
		public static int setting_title = 2131297209;
		public static int seven = 2131297210;
		public static int belneza_password = 2131297211;
		public static int belneza_username = 2131297212;

		public static int shortel_logo_img = 2131297214;
		public static int show_password_ckbox = 2131297218;

		public static int show_password_ckbox_cover_view = 2131297219;
		public static int simple_show_password_ckbox = 2131297220;
		public static int single_call_label = 2131297221;
		public static int single_call_name = 2131297222;
		public static int single_call_number = 2131297223;
		public static int single_call_photos = 2131297224;
		public static int single_call_status = 2131297225;
		public static int single_call_time = 2131297226;
		public static int sip_logging_checkbox = 2131297227;
		public static int six = 2131297228;
		public static int sms_device_id = 2131297232;
		public static int sms_enabled = 2131297233;
		public static int sms_phone_number = 2131297234;
		public static int sms_phone_number_id = 2131297235;
		public static int sms_send_international = 2131297236;
		public static int sms_server_address = 2131297237;
		public static int sms_view = 2131297238;
		public static int speakerButton = 2131297244;
		public static int star = 2131297250;
		public static int start_stop_camera_btn = 2131297252;
		public static int start_stop_camera_view = 2131297253;
		public static int state = 2131297254;
		public static int state_available = 2131297255;
		public static int state_busy = 2131297256;
		public static int state_unavailable = 2131297257;
		public static int status_display_name = 2131297259;
		public static int status_icon = 2131297260;
		public static int status_icon_view = 2131297261;
		public static int status_img = 2131297262;
		public static int status_message_text = 2131297263;
		public static int status_percent = 2131297264;

		public static int status_progress = 2131297265;
		public static int status_text = 2131297266;

		public static int swipe_up_do_dial_view = 2131297270;
		public static int switchWidget = 2131297271;
		public static int sync_layout = 2131297272;
		public static int sync_outlook_prompt = 2131297273;
		public static int sync_outlook_view = 2131297274;
		public static int tabEntryListView = 2131297275;
		public static int tab_item_icon = 2131297277;
		public static int tab_item_title = 2131297278;
		public static int text = 2131297289;

		public static int textView = 2131297295;
		public static int textView1 = 2131297296;
		public static int textView2 = 2131297297;

		public static int text_comment = 2131297298;
		public static int text_comment_layout = 2131297299;
		public static int third_line_textview = 2131297305;
		public static int third_textview = 2131297306;
		public static int three = 2131297307;

		public static int time = 2131297308;

		public static int time_layout = 2131297309;
		public static int time_tv = 2131297310;
		public static int title = 2131297311;
		public static int titleLine = 2131297313;
		public static int title_mobile_number = 2131297314;
		public static int title_mt_server_address = 2131297315;
		public static int title_password = 2131297316;
		public static int title_server_address = 2131297317;
		public static int title_textview = 2131297319;
		public static int title_tv = 2131297320;
		public static int title_username = 2131297321;
		public static int to_textview = 2131297322;
		public static int toast_layout_root = 2131297323;
		public static int toggle_camera_btn = 2131297324;
		public static int toggle_camera_btn_1 = 2131297325;
		public static int top_padding_view = 2131297328;

		public static int top_participant_layout = 2131297329;
		public static int top_separate = 2131297330;

		public static int totalContactsText = 2131297331;
		public static int transferButton = 2131297333;

		public static int transferConsultButton = 2131297334;

		public static int transfer_blind_btn = 2131297335;
		public static int transfer_blind_textview = 2131297336;
		public static int transfer_consult_btn = 2131297337;
		public static int transfer_consult_textview = 2131297338;
		public static int transfer_contact_list_layout = 2131297339;
		public static int transfer_contact_search = 2131297340;
		public static int transfer_delete = 2131297341;
		public static int transfer_digits = 2131297342;
		public static int transfer_digits_layout = 2131297343;
		public static int transfer_keypad_layout = 2131297344;
		public static int transfer_last_line = 2131297345;
		public static int transfer_option_layout = 2131297346;
		public static int transfer_options_textview = 2131297347;
		public static int transfer_search_view = 2131297348;
		public static int trouble_setting_view = 2131297354;
		public static int tv_buddy_name = 2131297355;
		public static int tv_callusing = 2131297356;
		public static int tv_callusing_description = 2131297357;
		public static int tv_callusing_dialog_title = 2131297358;
		public static int tv_cell_number = 2131297359;
		public static int tv_city = 2131297360;
		public static int tv_company = 2131297361;
		public static int tv_contact_data_group = 2131297362;
		public static int tv_country = 2131297363;
		public static int tv_data = 2131297364;
		public static int tv_device_name = 2131297365;
		public static int tv_display_name_buddy = 2131297366;
		public static int tv_display_name_group = 2131297367;
		public static int tv_group_name = 2131297368;
		public static int tv_job = 2131297369;
		public static int tv_last_raim_message = 2131297370;
		public static int tv_minetype = 2131297371;
		public static int tv_name = 2131297372;
		public static int tv_notification = 2131297373;
		public static int tv_participant_name = 2131297374;
		public static int tv_participant_names = 2131297375;
		public static int tv_participants_name = 2131297376;
		public static int tv_postaladdress = 2131297377;
		public static int tv_primary_title = 2131297378;
		public static int tv_raim_message = 2131297379;
		public static int tv_raim_message_time = 2131297380;
		public static int tv_state = 2131297381;
		public static int tv_street = 2131297382;
		public static int tv_time = 2131297383;
		public static int tv_title_mobile_number = 2131297384;
		public static int tv_warning = 2131297385;
		public static int tv_zipcode = 2131297386;
		public static int two = 2131297387;
		public static int txt_connection_state = 2131297388;
		public static int txt_connection_type = 2131297389;
		public static int txt_error_description = 2131297390;
		public static int txt_last_connection = 2131297391;
		public static int txt_registration_description = 2131297392;
		public static int txt_registration_status = 2131297393;
		public static int txt_timer = 2131297394;
		public static int type = 2131297395;
		public static int unavailabe_check = 2131297396;
		public static int unavailable = 2131297397;

		public static int unavailable_tv = 2131297398;
		public static int unconditional = 2131297400;
		public static int unread_msg_count = 2131297403;
		public static int unread_msg_time = 2131297404;
		public static int upload_log_btn = 2131297406;
		public static int upload_log_subject_edit = 2131297407;
		public static int upload_log_subject_view = 2131297408;
		public static int user_im_status = 2131297410;
		public static int user_name = 2131297411;
		public static int user_name_alert_view = 2131297412;
		public static int user_name_layout = 2131297413;
		public static int user_state = 2131297414;
		public static int user_status = 2131297415;
		public static int username_edit = 2131297416;
		public static int username_et = 2131297417;
		public static int username_layout = 2131297418;
		public static int username_view = 2131297419;
		public static int vdate = 2131297420;
		public static int vdot = 2131297421;
		public static int vduration = 2131297422;

		public static int vextra_info = 2131297423;
		public static int videoButton = 2131297424;

		public static int videoCallStatus = 2131297425;
		public static int videoProgressBar = 2131297426;
		public static int video_background_layout = 2131297427;
		public static int video_popup_text = 2131297428;
		public static int video_setting_view = 2131297429;
		public static int view1 = 2131297430;
		public static int view_screenshare_button = 2131297432;
		public static int view_screenshare_layout = 2131297433;
		public static int view_separate = 2131297434;
		public static int view_slide_up = 2131297435;
		public static int viewpager = 2131297436;

		public static int vm_button_bar = 2131297438;
		public static int vm_date = 2131297439;

		public static int vm_datetime = 2131297440;

		public static int vm_name = 2131297441;
		public static int vm_number = 2131297442;
		public static int vm_screen = 2131297443;
		public static int vm_subject = 2131297444;
		public static int vm_time_heard = 2131297445;
		public static int vm_time_left = 2131297446;
		public static int vm_waving_view = 2131297447;
		public static int vname = 2131297448;
		public static int voice = 2131297449;
		public static int voip_emergency = 2131297450;
		public static int waving_seeker = 2131297451;
		public static int wifi_checkbox = 2131297453;
		public static int zero = 2131297456;
	}

	/**
	 * This class provides integer constants of resources for integer.
	 */
	public static final class integer {

		// This class is not supposed to be instantiated
		private integer() {

		}

		public static int config_carDockKeepsScreenOn = 2131361797;
		public static int config_carDockRotation = 2131361798;

		public static int config_deskDockKeepsScreenOn = 2131361799;
		public static int config_deskDockRotation = 2131361800;

		public static int config_lidKeyboardAccessibility = 2131361801;

		public static int config_lidNavigationAccessibility = 2131361802;

		public static int config_lidOpenRotation = 2131361803;
		public static int config_lightSensorWarmupTime = 2131361804;
		public static int config_longAnimTime = 2131361805;
		public static int config_lowBatteryCloseWarningLevel = 2131361806;
		public static int config_lowBatteryWarningLevel = 2131361807;
		public static int config_mediumAnimTime = 2131361808;

		public static int config_radioScanningTimeout = 2131361809;
		public static int config_shortAnimTime = 2131361810;
		public static int digit_maxlength = 2131361814;

		public static int note_maxlength = 2131361827;
		public static int num_cols = 2131361828;
	}

}
