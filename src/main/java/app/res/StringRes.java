/*
 * Declares string ids as public static int fields on an abstract class, read by name without an
 * instance.
 */
package app.res;

/*
 * String resource ids
 */
public abstract class StringRes {

  public static int string7f110001 = 2131820545;
  public static int string7f110014 = 2131820564;
  public static int string7f110015 = 2131820565;
  public static int string7f110016 = 2131820566;
  public static int string7f110017 = 2131820567;
  public static int string7f110018 = 2131820568;
  public static int string7f110019 = 2131820569;
  public static int string7f11001a = 2131820570;
  public static int string7f11001b = 2131820571;
  public static int string7f11001c = 2131820572;
  public static int string7f11001d = 2131820573;
  /**
   * 2131820577 is 0x7f110021, the hex in its name; the ids above it stop at 0x7f11001d.
   */
  public static int string7f110021 = 2131820577;
}
