package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class AttrIds {
  /**
   * Each value is the high byte 0x7F, a type byte, then the entry index in the low 16 bits:
   * 0x7F010013 = 2130771987 carries entry 0x13.
   */
  public static int entry0013 = 2130771987;
  public static int entry0014 = 2130771988;
  public static int entry0015 = 2130771989;
  public static int entry0016 = 2130771990;
  public static int forwardEnter = R.anim.forward_enter;
  public static int forwardExit = R.anim.forward_exit;
  public static int backEnter = R.anim.back_enter;
  public static int backExit = R.anim.back_exit;
}
