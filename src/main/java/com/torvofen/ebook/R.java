package com.torvofen.ebook;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;

    public static int brand = 2131034146;

    public static int brand_dark = 2131034147;

    public static int divider = 2131034208;

    public static int nav_item = 2131034869;

    public static int page_bg = 2131034873;

    public static int text_primary = 2131034894;

    public static int text_secondary = 2131034895;

    public static int white = 2131034898;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 2131165328;

    public static int ic_nav_books = 2131165336;

    public static int ic_nav_downloads = 2131165337;

    public static int ic_nav_favorites = 2131165338;

    public static int ic_nav_mine = 2131165339;

    public static int nav_pill = 2131165476;

    private drawable() {}
  }

  public static final class id {
    public static int author = 2131230805;

    public static int backBtn = 2131230811;

    public static int badge = 2131230812;

    public static int bookTitle = 2131230820;

    public static int bottomArea = 2131230822;

    public static int bottomBar = 2131230823;

    public static int captcha = 2131230838;

    public static int captchaImg = 2131230839;

    public static int categoryBar = 2131230841;

    public static int categoryChips = 2131230842;

    public static int container = 2131230865;

    public static int content = 2131230866;

    public static int cover = 2131230874;

    public static int delete = 2131230885;

    public static int description = 2131230888;

    public static int downloadProgress = 2131230902;

    public static int emptyView = 2131230921;

    public static int favBtn = 2131230932;

    public static int fontMinus = 2131230946;

    public static int fontPlus = 2131230947;

    public static int formats = 2131230949;

    public static int info = 2131230979;

    public static int jumpBtn = 2131231297;

    public static int loading = 2131230997;

    public static int loginBtn = 2131230998;

    public static int mainBtn = 2131231000;

    public static int meta = 2131231029;

    public static int mimoKeyBtn = 2131231031;

    public static int mimoKeyStatus = 2131231032;

    public static int navBooks = 2131231065;

    public static int navContainer = 2131231066;

    public static int navDownloads = 2131231067;

    public static int navFavorites = 2131231068;

    public static int navIcon = 2131231069;

    public static int navLabel = 2131231070;

    public static int navMine = 2131231071;

    public static int navPill = 2131231072;

    public static int navRow = 2131231073;

    public static int nextBtn = 2131231298;

    public static int pageInfo = 2131231299;

    public static int pageInput = 2131231300;

    public static int pagerBar = 2131231301;

    public static int password = 2131231118;

    public static int prevBtn = 2131231302;

    public static int progressText = 2131231129;

    public static int quota = 2131231132;

    public static int readerContainer = 2131231136;

    public static int recycler = 2131231139;

    public static int refresh = 2131231140;

    public static int scroll = 2131231155;

    public static int searchBtn = 2131231160;

    public static int searchInput = 2131231161;

    public static int themeBtn = 2131231247;

    public static int tip = 2131231249;

    public static int title = 2131231250;

    public static int tocBtn = 2131231253;

    public static int topBar = 2131231256;

    public static int ttsBtn = 2131231270;

    public static int ttsEngineBtn = 2131231271;

    public static int ttsPanel = 2131231272;

    public static int ttsQuota = 2131231273;

    public static int ttsRateMinus = 2131231274;

    public static int ttsRatePlus = 2131231275;

    public static int ttsRateText = 2131231276;

    public static int ttsStopBtn = 2131231277;

    public static int ttsVoiceBtn = 2131231278;

    public static int updateBtn = 2131231283;

    public static int username = 2131231285;

    public static int versionStatus = 2131231286;

    public static int vipStatus = 2131231296;

    private id() {}
  }

  public static final class layout {
    public static int activity_book_detail = 2131427356;

    public static int activity_login = 2131427357;

    public static int activity_main = 2131427358;

    public static int activity_reader = 2131427359;

    public static int activity_txt_reader = 2131427360;

    public static int fragment_books = 2131427379;

    public static int fragment_list = 2131427380;

    public static int fragment_mine = 2131427381;

    public static int item_book = 2131427384;

    public static int item_download = 2131427385;

    public static int item_nav = 2131427386;

    private layout() {}
  }

  public static final class string {
    public static int app_name = 2131623964;

    private string() {}
  }

  public static final class style {
    public static int Theme_Ebook = 2131690028;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131820544;

    private xml() {}
  }
}
