/*
 * Declares drawable ids as public static int fields on an abstract class, each read by name
 * through the class. The decimal value and the hex in the name describe the same number, as
 * 2131230790 equals 0x7f080046, so a change to one must be mirrored in the other.
 */
package app.res;

/*
 * Drawable resource ids
 */
public abstract class DrawableRes {

  /**
   * Values here are not consecutive: 0x7f08004c is skipped between drawable7f08004b and
   * drawable7f08004d, so one id cannot be found by adding an offset to a neighbour.
   */
  public static int drawable7f080046 = 2131230790;
  public static int drawable7f080047 = 2131230791;
  public static int drawable7f080048 = 2131230792;
  public static int drawable7f080049 = 2131230793;
  public static int drawable7f08004a = 2131230794;
  public static int drawable7f08004b = 2131230795;
  public static int drawable7f08004d = 2131230797;
  public static int drawable7f08004e = 2131230798;
  public static int drawable7f08004f = 2131230799;
  public static int drawable7f080050 = 2131230800;
  public static int drawable7f080051 = 2131230801;
  public static int drawable7f080052 = 2131230802;
  public static int drawable7f080053 = 2131230803;
  public static int drawable7f080054 = 2131230804;
  public static int drawable7f080055 = 2131230805;
  public static int drawable7f080056 = 2131230806;
  public static int drawable7f080057 = 2131230807;
  public static int drawable7f080058 = 2131230808;
  public static int drawable7f080059 = 2131230809;
  /**
   * Declaration order is not numeric; this line restarts at 2131230726, below the preceding run
   * that began at 2131230790, and the run from here stops at 0x7f080045.
   */
  public static int drawable7f080006 = 2131230726;
  public static int drawable7f080008 = 2131230728;
  public static int drawable7f080009 = 2131230729;
  public static int drawable7f08000c = 2131230732;
  public static int drawable7f08000d = 2131230733;
  public static int drawable7f08000e = 2131230734;
  public static int drawable7f080013 = 2131230739;
  public static int drawable7f080014 = 2131230740;
  public static int drawable7f080015 = 2131230741;
  public static int drawable7f080017 = 2131230743;
  public static int drawable7f080018 = 2131230744;
  public static int drawable7f080019 = 2131230745;
  public static int drawable7f08001c = 2131230748;
  public static int drawable7f08001e = 2131230750;
  public static int drawable7f08001f = 2131230751;
  public static int drawable7f080021 = 2131230753;
  public static int drawable7f080022 = 2131230754;
  public static int drawable7f080023 = 2131230755;
  public static int drawable7f08002f = 2131230767;
  public static int drawable7f08003a = 2131230778;
  public static int drawable7f08003b = 2131230779;
  public static int drawable7f08003c = 2131230780;
  public static int drawable7f08003d = 2131230781;
  public static int drawable7f08003e = 2131230782;
  public static int drawable7f080044 = 2131230788;
  public static int drawable7f080045 = 2131230789;
}
