package it.brasario.app;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 2131034145;

    public static int ic_launcher_background = 2131034208;

    public static int brasario_launcher_background = 2131034857;

    public static int white = 2131034858;

    private color() {}
  }

  public static final class drawable {
    public static int bg_action_button = 2131165306;

    public static int bg_app_gradient = 2131165307;

    public static int bg_app_professional = 2131165308;

    public static int bg_cancel_pill = 2131165309;

    public static int bg_card = 2131165310;

    public static int bg_card_professional = 2131165311;

    public static int bg_icon_blue_circle = 2131165312;

    public static int bg_icon_green_circle = 2131165313;

    public static int bg_icon_orange_circle = 2131165314;

    public static int bg_input = 2131165315;

    public static int bg_input_professional = 2131165316;

    public static int bg_pair_status = 2131165317;

    public static int bg_pair_status_professional = 2131165318;

    public static int bg_participants_body = 2131165319;

    public static int bg_participants_header = 2131165320;

    public static int bg_primary_action = 2131165321;

    public static int bg_secondary_action = 2131165322;

    public static int bg_selector = 2131165323;

    public static int bg_selector_professional = 2131165324;

    public static int bg_status_card = 2131165325;

    public static int bg_status_dot = 2131165326;

    public static int bg_status_professional = 2131165327;

    public static int bg_vocego_app = 2131165328;

    public static int bg_vocego_audio_card = 2131165329;

    public static int bg_vocego_cancel_pill = 2131165330;

    public static int bg_vocego_card = 2131165331;

    public static int bg_vocego_charcoal_button = 2131165332;

    public static int bg_vocego_dark_button = 2131165333;

    public static int bg_vocego_grey_button = 2131165334;

    public static int bg_vocego_icon_circle = 2131165335;

    public static int bg_vocego_input = 2131165336;

    public static int bg_vocego_lime_button = 2131165337;

    public static int bg_vocego_mic_circle = 2131165338;

    public static int bg_vocego_pair_status = 2131165339;

    public static int bg_vocego_participants_body = 2131165340;

    public static int bg_vocego_participants_header = 2131165341;

    public static int bg_vocego_red_button = 2131165342;

    public static int bg_vocego_selector = 2131165343;

    public static int bg_vocego_selector_arrow = 2131165344;

    public static int bg_vocego_session_action = 2131165345;

    public static int bg_vocego_soft_panel = 2131165346;

    public static int bg_vocego_status_card = 2131165347;

    public static int bg_vocego_status_dot = 2131165348;

    public static int bg_vocego_utility_button = 2131165349;

    public static int bg_voice_professional = 2131165350;

    public static int bg_wow_app = 2131165351;

    public static int bg_wow_audio_card = 2131165352;

    public static int bg_wow_blue_button = 2131165353;

    public static int bg_wow_cancel_pill = 2131165354;

    public static int bg_wow_card = 2131165355;

    public static int bg_wow_green_button = 2131165356;

    public static int bg_wow_hero = 2131165357;

    public static int bg_wow_icon_circle = 2131165358;

    public static int bg_wow_input = 2131165359;

    public static int bg_wow_mic_circle = 2131165360;

    public static int bg_wow_orange_button = 2131165361;

    public static int bg_wow_pair_status = 2131165362;

    public static int bg_wow_participants_body = 2131165363;

    public static int bg_wow_participants_header = 2131165364;

    public static int bg_wow_red_button = 2131165365;

    public static int bg_wow_selector = 2131165366;

    public static int bg_wow_selector_arrow = 2131165367;

    public static int bg_wow_soft_panel = 2131165368;

    public static int bg_wow_status_card = 2131165369;

    public static int bg_wow_status_dot = 2131165370;

    public static int ic_group_professional = 2131165393;

    public static int ic_launcher_background = 2131165395;

    public static int ic_launcher_foreground = 2131165396;

    public static int ic_microphone_professional = 2131165400;

    public static int ic_pair_professional = 2131165405;

    public static int ic_person_professional = 2131165406;

    public static int ic_wow_dropdown = 2131165408;

    public static int logo_motolink = 2131165409;

    public static int logo_brasario_official = 2131165410;

    public static int logo_vocego_official = 2131165411;

    public static int brasario_header_scenic = 2131165487;

    public static int brasario_launcher_foreground = 2131165488;

    public static int vocego_header_approved = 2131165489;

    public static int vocego_header_cantiere = 2131165490;

    private drawable() {}
  }

  public static final class id {
    public static int activeRideCard = 2131230789;

    public static int activeRideInfoText = 2131230790;

    public static int activeSessionActionButton = 2131230791;

    public static int activeSessionInfoText = 2131230792;

    public static int audioCard = 2131230807;

    public static int audioModeHelpText = 2131230808;

    public static int createGroupButton = 2131230859;

    public static int createRideButton = 2131230860;

    public static int endActiveRideButton = 2131230903;

    public static int helpButton = 2131230936;

    public static int joinButton = 2131230956;

    public static int joinCodeLabel = 2131230957;

    public static int join_code_input = 2131230958;

    public static int main = 2131230972;

    public static int manageSavedSpaceButton = 2131230973;

    public static int muteButton = 2131231033;

    public static int myPlanButton = 2131231034;

    public static int nameLabel = 2131231035;

    public static int openSavedSpaceButton = 2131231057;

    public static int pairCancelButton = 2131231076;

    public static int pairCard = 2131231077;

    public static int pairCompanionLabel = 2131231078;

    public static int pairCompanionSpinner = 2131231079;

    public static int pairHeaderRow = 2131231080;

    public static int pairModeHelp = 2131231081;

    public static int pairModeLabel = 2131231082;

    public static int pairRoleGroup = 2131231083;

    public static int pairSelectionContainer = 2131231084;

    public static int pairStatusText = 2131231085;

    public static int participantsContainer = 2131231091;

    public static int participantsLabel = 2131231092;

    public static int participantsScroll = 2131231093;

    public static int profileGroupCard = 2131231103;

    public static int radioRolePassenger = 2131231107;

    public static int radioRolePilot = 2131231108;

    public static int resumeActiveRideButton = 2131231112;

    public static int rider_name_input = 2131231114;

    public static int savedSpacesCard = 2131231123;

    public static int savedSpacesSpinner = 2131231124;

    public static int savedSpacesStatusText = 2131231125;

    public static int shareCodeButton = 2131231147;

    public static int spaceNameLabel = 2131231163;

    public static int space_name_input = 2131231164;

    public static int statusCard = 2131231183;

    public static int statusText = 2131231184;

    public static int supportCodeText = 2131231189;

    public static int topUtilityRow = 2131231228;

    public static int vocegoHeroImage = 2131231252;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {}
  }

  public static final class style {
    public static int Base_Theme_Motolink = 2131755128;

    public static int Theme_Motolink = 2131755634;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    private xml() {}
  }
}
