/*
 * Declares attribute ids as public static int fields on an abstract class, so code reads them
 * through the class name and never needs an instance. Several values reappear inside the
 * StyleableRes arrays; for example 2130968994 sits at position 81 of attrs01010057Size121, and
 * 2130968578 sits at position 4 of the same array.
 */
package app.res;

/*
 * Attribute resource ids
 */
public abstract class AttrRes {

  /**
   * The name repeats the value in hex, since 2130968994 is 0x7f0401a2. Fields are not in numeric
   * order: this run climbs to 0x7f040238 and the next line drops back to 0x7f040002.
   */
  public static int attr7f0401a2 = 2130968994;
  public static int attr7f0401a9 = 2130969001;
  public static int attr7f0401b3 = 2130969011;
  public static int attr7f0401b4 = 2130969012;
  public static int attr7f0401bf = 2130969023;
  public static int attr7f0401c0 = 2130969024;
  public static int attr7f0401d4 = 2130969044;
  public static int attr7f04021d = 2130969117;
  public static int attr7f040237 = 2130969143;
  public static int attr7f040238 = 2130969144;
  public static int attr7f040002 = 2130968578;
  public static int attr7f040003 = 2130968579;
  public static int attr7f040005 = 2130968581;
  public static int attr7f040009 = 2130968585;
  public static int attr7f04000a = 2130968586;
  public static int attr7f040017 = 2130968599;
  public static int attr7f04001b = 2130968603;
  public static int attr7f04001d = 2130968605;
  public static int attr7f04001e = 2130968606;
  public static int attr7f040026 = 2130968614;
  public static int attr7f040027 = 2130968615;
  public static int attr7f040028 = 2130968616;
  public static int attr7f040030 = 2130968624;
  public static int attr7f04005c = 2130968668;
  public static int attr7f040068 = 2130968680;
  public static int attr7f04008f = 2130968719;
  public static int attr7f040091 = 2130968721;
  public static int attr7f040092 = 2130968722;
  public static int attr7f040093 = 2130968723;
  public static int attr7f040094 = 2130968724;
  public static int attr7f04009a = 2130968730;
  public static int attr7f0400b7 = 2130968759;
  public static int attr7f0400c2 = 2130968770;
  public static int attr7f0400c6 = 2130968774;
  public static int attr7f040119 = 2130968857;
  public static int attr7f04017e = 2130968958;
}
