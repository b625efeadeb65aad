/*
 * Declares view id values as public static int fields on an abstract class, read by name without
 * an instance. The hex in each name gives the value, as 2131362175 is 0x7f0a017f.
 */
package app.res;

/*
 * View id resource ids
 */
public abstract class IdRes {

  /**
   * This first run climbs from 0x7f0a017f to 0x7f0a01d5 with gaps, and the next group restarts
   * lower at 0x7f0a0034, so the file is not sorted and a new id's place cannot be found by
   * position alone.
   */
  public static int id7f0a017f = 2131362175;
  public static int id7f0a0180 = 2131362176;
  public static int id7f0a0181 = 2131362177;
  public static int id7f0a0182 = 2131362178;
  public static int id7f0a0186 = 2131362182;
  public static int id7f0a0191 = 2131362193;
  public static int id7f0a0198 = 2131362200;
  public static int id7f0a01a7 = 2131362215;
  public static int id7f0a01a8 = 2131362216;
  public static int id7f0a01bd = 2131362237;
  public static int id7f0a01be = 2131362238;
  public static int id7f0a01c6 = 2131362246;
  public static int id7f0a01c7 = 2131362247;
  public static int id7f0a01cc = 2131362252;
  public static int id7f0a01d5 = 2131362261;
  /**
   * 2131361844 is 0x7f0a0034; the run from here reaches 0x7f0a017e, just below the file's first
   * field.
   */
  public static int id7f0a0034 = 2131361844;
  public static int id7f0a0035 = 2131361845;
  public static int id7f0a0036 = 2131361846;
  public static int id7f0a0039 = 2131361849;
  public static int id7f0a003a = 2131361850;
  public static int id7f0a003d = 2131361853;
  public static int id7f0a0045 = 2131361861;
  public static int id7f0a0047 = 2131361863;
  public static int id7f0a0048 = 2131361864;
  public static int id7f0a0062 = 2131361890;
  public static int id7f0a0089 = 2131361929;
  public static int id7f0a009a = 2131361946;
  public static int id7f0a009c = 2131361948;
  public static int id7f0a00a6 = 2131361958;
  public static int id7f0a00a7 = 2131361959;
  public static int id7f0a00a9 = 2131361961;
  public static int id7f0a00b8 = 2131361976;
  public static int id7f0a00d6 = 2131362006;
  public static int id7f0a0136 = 2131362102;
  public static int id7f0a0174 = 2131362164;
  public static int id7f0a0175 = 2131362165;
  public static int id7f0a0176 = 2131362166;
  public static int id7f0a017b = 2131362171;
  public static int id7f0a017c = 2131362172;
  public static int id7f0a017d = 2131362173;
  public static int id7f0a017e = 2131362174;
}
