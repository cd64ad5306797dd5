package com.dalrivo;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black = 2131034145;

    public static int white = 2131034881;

    private color() {
    }
  }

  public static final class drawable {
    public static int circle_button = 2131165313;

    public static int edit_text_bg = 2131165319;

    public static int ic_menu = 2131165327;

    public static int send_button_bg = 2131165404;

    private drawable() {
    }
  }

  public static final class id {
    public static int addChannelButton = 2131230788;

    public static int advancedSection = 2131230789;

    public static int advancedToggle = 2131230790;

    public static int backButton = 2131230804;

    public static int btnExitFullscreen = 2131230812;

    public static int channelSpinner = 2131230822;

    public static int channelSpinnerFullscreen = 2131230823;

    public static int encryptionKey = 2131230878;

    public static int encryptionSwitch = 2131230879;

    public static int fabMenu = 2131230887;

    public static int fileShareCount = 2131230889;

    public static int fileShareListView = 2131230890;

    public static int fileShareProgress = 2131230891;

    public static int fileShareProgressText = 2131230892;

    public static int fileShareSearch = 2131230893;

    public static int fileShareSection = 2131230894;

    public static int floodingSwitch = 2131230907;

    public static int folderInput = 2131230908;

    public static int foldersCount = 2131230909;

    public static int foldersListView = 2131230910;

    public static int foldersSearchInput = 2131230911;

    public static int foldersSection = 2131230912;

    public static int fullscreenChatButton = 2131230915;

    public static int loadingProgress = 2131230953;

    public static int logTextView = 2131230954;

    public static int logToggle = 2131230955;

    public static int mainScrollView = 2131230957;

    public static int messageInput = 2131230983;

    public static int messageInputFullscreen = 2131230984;

    public static int messageListView = 2131230985;

    public static int messageListViewFullscreen = 2131230986;

    public static int messageSection = 2131230987;

    public static int myDeviceInfo = 2131231021;

    public static int neighborListView = 2131231029;

    public static int portInput = 2131231067;

    public static int refreshButton = 2131231076;

    public static int repeaterInfo = 2131231077;

    public static int repeaterOptionAuto = 2131231078;

    public static int repeaterOptionBoth = 2131231079;

    public static int repeaterOptionManual = 2131231080;

    public static int repeaterOptions = 2131231081;

    public static int repeaterStatus = 2131231082;

    public static int repeaterSwitch = 2131231083;

    public static int saveAdvancedBtn = 2131231092;

    public static int sendButton = 2131231116;

    public static int sendButtonFullscreen = 2131231117;

    public static int splashIcon = 2131231131;

    public static int statusText = 2131231147;

    public static int technicalSection = 2131231166;

    public static int throttleInput = 2131231183;

    public static int titleText = 2131231187;

    public static int transferCount = 2131231193;

    public static int transferListView = 2131231194;

    public static int transferSection = 2131231195;

    public static int urlText = 2131231208;

    public static int webServerFolder = 2131231217;

    public static int webServerFolderBtn = 2131231218;

    public static int webServerOpenBtn = 2131231219;

    public static int webServerPort = 2131231220;

    public static int webServerSection = 2131231221;

    public static int webServerStatus = 2131231222;

    public static int webServerToggle = 2131231223;

    public static int webView = 2131231224;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_chat_fullscreen = 2131427356;

    public static int activity_main = 2131427357;

    public static int activity_splash = 2131427358;

    public static int activity_web_preview = 2131427359;

    public static int list_item_black = 2131427376;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {
    }
  }

  public static final class style {
    public static int FuturisticDialog = 2131755298;

    public static int Theme_DalriVo = 2131755634;

    private style() {
    }
  }
}
