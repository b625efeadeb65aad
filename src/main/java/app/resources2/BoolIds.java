package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class BoolIds {
  /**
   * 0x7F100000 = 2131689472, entry zero of its type.
   */
  public static int entry0000 = 2131689472;
  public static int notificationIcon = R.drawable.notification_icon;
}
