package com.dalravel.notifications;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_lahe_notification = 2131230993;
  }

  public static final class string {
    private string() {
    }

    public static int lahe_attention_failed = 2131951839;

    public static int lahe_attention_input = 2131951840;

    public static int lahe_attention_takeover = 2131951841;

    public static int lahe_call_answer = 2131951842;

    public static int lahe_call_channel = 2131951843;

    public static int lahe_call_decline = 2131951844;

    public static int lahe_call_text = 2131951845;

    public static int lahe_call_title = 2131951846;

    public static int lahe_channel_attention = 2131951847;

    public static int lahe_channel_live = 2131951848;

    public static int lahe_channel_messages = 2131951849;

    public static int lahe_channel_scheduled = 2131951850;

    public static int lahe_live_many = 2131951851;

    public static int lahe_live_one = 2131951852;

    public static int lahe_live_working = 2131951853;

    public static int lahe_replied = 2131951854;

    public static int lahe_replied_group = 2131951855;

    public static int lahe_scheduled_title = 2131951856;
  }

  public static final class style {
    private style() {
    }

    public static int LaheIncomingCallTheme = 2132017496;
  }
}
