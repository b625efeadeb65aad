/*
 * Groups ids into int arrays and gives named int positions into them. Each non-empty array's name
 * starts with the hex of its first and smallest id, followed by Size and its length, and an index
 * field's name is that array name plus the position it holds, so attrs7f040036Size6Index2 is 2 and
 * picks attrs7f040036Size6[2], 2130968713. Every non-empty array is ascending and every index
 * falls inside its array. Index fields and arrays agree only by value, so reordering or inserting
 * ids makes the indexes select other ids.
 */
package app.res;

/*
 * Styleable attribute arrays and the indexes into them
 */
public abstract class StyleableRes {

  /**
   * Selects attrs7f040036Size6[2], which is 2130968713. The same position in attrs7f040036Size29
   * holds 2130968632, so an index must be used with the array whose Size it names.
   */
  public static int attrs7f040036Size6Index2 = 2;
  /**
   * Selects attrs01010057Size121[115], 2130969159; the fields for positions 110 to 120 of that
   * array are spread through this list rather than grouped.
   */
  public static int attrs01010057Size121Index115 = 115;
  public static int attrs01010002Size23Index8 = 8;
  public static int attrs7f040036Size6Index3 = 3;
  public static int attrs01010057Size121Index116 = 116;
  public static int attrs01010002Size23Index9 = 9;
  public static int attrs7f040036Size6Index4 = 4;
  public static int attrs01010057Size121Index117 = 117;
  public static int attrs01010002Size23Index10 = 10;
  public static int attrs7f040036Size6Index5 = 5;
  public static int attrs01010057Size121Index118 = 118;
  public static int attrs01010002Size23Index11 = 11;
  /**
   * Fields for attrs01010095Size13 cover positions 0, 1, 2, 10, 11 and 12 only; position 0 holds
   * 16842901 and position 12 holds 2130969094, while positions 3 to 9 have no named index.
   */
  public static int attrs01010095Size13Index0 = 0;
  public static int attrs01010057Size121Index119 = 119;
  public static int attrs01010002Size23Index12 = 12;
  public static int attrs01010095Size13Index1 = 1;
  public static int attrs01010057Size121Index120 = 120;
  public static int attrs01010002Size23Index13 = 13;
  public static int attrs01010095Size13Index2 = 2;
  /**
   * Positions 0 through 7 of attrs010100f2Size8 each get a field, covering the whole array: 0
   * holds 16842994 and 7 holds 2130969036.
   */
  public static int attrs010100f2Size8Index0 = 0;
  public static int attrs01010002Size23Index14 = 14;
  public static int attrs01010095Size13Index10 = 10;
  public static int attrs010100f2Size8Index1 = 1;
  /**
   * The only position of the one-element attrs7f04002bSize1, which holds 2130968619.
   */
  public static int attrs7f04002bSize1Index0 = 0;
  public static int attrs01010002Size23Index15 = 15;
  public static int attrs01010095Size13Index11 = 11;
  public static int attrs010100f2Size8Index2 = 2;
  public static int attrs01010002Size23Index16 = 16;
  public static int attrs01010095Size13Index12 = 12;
  public static int attrs010100f2Size8Index3 = 3;
  public static int attrs01010002Size23Index17 = 17;
  public static int attrs010100f2Size8Index4 = 4;
  public static int attrs01010107Size3Index0 = 0;
  public static int attrs01010002Size23Index18 = 18;
  /**
   * Position 0 of attrs010100afSize29 is 16842927; its fields skip position 1 and then cover 2
   * through 28.
   */
  public static int attrs010100afSize29Index0 = 0;
  public static int attrs010100f2Size8Index5 = 5;
  public static int attrs01010107Size3Index1 = 1;
  public static int attrs01010002Size23Index19 = 19;
  public static int attrs010100afSize29Index2 = 2;
  public static int attrs010100f2Size8Index6 = 6;
  public static int attrs01010107Size3Index2 = 2;
  public static int attrs01010002Size23Index20 = 20;
  public static int attrs010100afSize29Index3 = 3;
  public static int attrs010100f2Size8Index7 = 7;
  public static int attrs01010002Size23Index21 = 21;
  public static int attrs010100afSize29Index4 = 4;
  public static int attrs01010002Size23Index22 = 22;
  public static int attrs010100afSize29Index5 = 5;
  public static int attrs010100afSize29Index6 = 6;
  /**
   * attrs010100aeSize9 has fields for positions 1, 5, 7 and 8 only, selecting 16843052, 16843056,
   * 2130969004 and 2130969057.
   */
  public static int attrs010100aeSize9Index1 = 1;
  public static int attrs010100afSize29Index7 = 7;
  public static int attrs010100aeSize9Index5 = 5;
  public static int attrs010100afSize29Index8 = 8;
  /**
   * attrs01010119Size4Index1 to Index3 pick 2130969046, 2130969129 and 2130969130; position 0 has
   * no field.
   */
  public static int attrs01010119Size4Index1 = 1;
  public static int attrs010100aeSize9Index7 = 7;
  public static int attrs010100afSize29Index9 = 9;
  public static int attrs01010119Size4Index2 = 2;
  public static int attrs010100aeSize9Index8 = 8;
  public static int attrs010100afSize29Index10 = 10;
  public static int attrs01010119Size4Index3 = 3;
  public static int attrs010100afSize29Index11 = 11;
  /**
   * attrs010100afSize9 shares its first id and name stem with attrs010100afSize29 but not its
   * later entries: Index5 here selects 2130968761, while position 5 of the Size29 array is
   * 2130968736.
   */
  public static int attrs010100afSize9Index0 = 0;
  public static int attrs01010176Size3Index0 = 0;
  public static int attrs010100afSize29Index12 = 12;
  /**
   * attrs01010142Size4 has a field for each of its four positions, from 16843074 up to 2130969128.
   */
  public static int attrs01010142Size4Index0 = 0;
  public static int attrs010100afSize9Index1 = 1;
  public static int attrs01010176Size3Index2 = 2;
  public static int attrs010100afSize29Index13 = 13;
  public static int attrs01010142Size4Index1 = 1;
  public static int attrs010100afSize9Index2 = 2;
  public static int attrs010100afSize29Index14 = 14;
  public static int attrs01010142Size4Index2 = 2;
  public static int attrs010100afSize9Index3 = 3;
  public static int attrs010100afSize29Index15 = 15;
  public static int attrs01010142Size4Index3 = 3;
  public static int attrs010100afSize9Index4 = 4;
  public static int attrs7f04019dSize2Index0 = 0;
  public static int attrs010100afSize29Index16 = 16;
  public static int attrs010100afSize9Index5 = 5;
  public static int attrs7f04019dSize2Index1 = 1;
  public static int attrs010100afSize29Index17 = 17;
  /**
   * attrs7f040036Size29 has fields for positions 0, 1, 2, 3, 7, 9, 10, 12, 13, 14, 15, 17, 20, 22,
   * 25, 26, 27 and 28. Position 13 is 2130968833, which is position 3 of attrs7f040036Size6.
   */
  public static int attrs7f040036Size29Index0 = 0;
  /**
   * attrs01010034Size7Index0 to Index6 cover that whole array. It and attrs01010034Size11 both
   * start with 16842804 but differ after it: position 1 is 16843117 in the Size7 array and
   * 2130968625 in the Size11 one.
   */
  public static int attrs01010034Size7Index0 = 0;
  public static int attrs010100afSize9Index6 = 6;
  public static int attrs010100afSize29Index18 = 18;
  public static int attrs7f040036Size29Index1 = 1;
  public static int attrs01010034Size7Index1 = 1;
  public static int attrs010100afSize9Index7 = 7;
  /**
   * attrs010100daSize17 gets a field for each of its 17 positions, 0 through 16.
   */
  public static int attrs010100daSize17Index0 = 0;
  public static int attrs010100afSize29Index19 = 19;
  public static int attrs7f040036Size29Index2 = 2;
  public static int attrs01010034Size7Index2 = 2;
  public static int attrs010100afSize9Index8 = 8;
  public static int attrs010100daSize17Index1 = 1;
  public static int attrs010100afSize29Index20 = 20;
  public static int attrs7f040036Size29Index3 = 3;
  public static int attrs01010034Size7Index3 = 3;
  public static int attrs010100daSize17Index2 = 2;
  public static int attrs010100afSize29Index21 = 21;
  public static int attrs7f040036Size29Index7 = 7;
  public static int attrs01010034Size7Index4 = 4;
  /**
   * Only positions 0 and 3 of attrs010100b3Size4 are named, selecting 16842931 and 16843137.
   */
  public static int attrs010100b3Size4Index0 = 0;
  public static int attrs010100daSize17Index3 = 3;
  public static int attrs010100afSize29Index22 = 22;
  public static int attrs7f040036Size29Index9 = 9;
  public static int attrs01010034Size7Index5 = 5;
  public static int attrs010100b3Size4Index3 = 3;
  public static int attrs010100daSize17Index4 = 4;
  public static int attrs010100afSize29Index23 = 23;
  public static int attrs7f040036Size29Index10 = 10;
  public static int attrs01010034Size7Index6 = 6;
  public static int attrs010100daSize17Index5 = 5;
  public static int attrs010100afSize29Index24 = 24;
  public static int attrs7f040036Size29Index12 = 12;
  public static int attrs010102acSize2Index0 = 0;
  public static int attrs010100daSize17Index6 = 6;
  public static int attrs010100afSize29Index25 = 25;
  public static int attrs7f040036Size29Index13 = 13;
  /**
   * attrs01010034Size11 has fields for positions 1 to 6, 8 and 9; positions 0, 7 and 10 go
   * unnamed.
   */
  public static int attrs01010034Size11Index1 = 1;
  public static int attrs010102acSize2Index1 = 1;
  public static int attrs010100daSize17Index7 = 7;
  public static int attrs010100afSize29Index26 = 26;
  public static int attrs7f040036Size29Index14 = 14;
  public static int attrs01010034Size11Index2 = 2;
  public static int attrs010100daSize17Index8 = 8;
  public static int attrs010100afSize29Index27 = 27;
  public static int attrs7f040036Size29Index15 = 15;
  public static int attrs01010034Size11Index3 = 3;
  /**
   * All six positions of attrs0101000eSize6 are named; position 1 holds 16842960, the id also
   * found at position 0 of attrs010100d0Size3 and position 2 of attrs01010002Size23.
   */
  public static int attrs0101000eSize6Index0 = 0;
  public static int attrs010100daSize17Index9 = 9;
  public static int attrs010100afSize29Index28 = 28;
  public static int attrs7f040036Size29Index17 = 17;
  public static int attrs01010034Size11Index4 = 4;
  public static int attrs0101000eSize6Index1 = 1;
  public static int attrs010100daSize17Index10 = 10;
  public static int attrs7f040036Size29Index20 = 20;
  public static int attrs01010034Size11Index5 = 5;
  public static int attrs0101000eSize6Index2 = 2;
  public static int attrs010100daSize17Index11 = 11;
  /**
   * attrs01010000Size5 names positions 0 and 4 only, selecting 16842752 and 2130969121.
   */
  public static int attrs01010000Size5Index0 = 0;
  public static int attrs7f040036Size29Index22 = 22;
  public static int attrs01010034Size11Index6 = 6;
  public static int attrs0101000eSize6Index3 = 3;
  public static int attrs010100daSize17Index12 = 12;
  public static int attrs01010000Size5Index4 = 4;
  public static int attrs7f040036Size29Index25 = 25;
  public static int attrs01010034Size11Index8 = 8;
  public static int attrs0101000eSize6Index4 = 4;
  public static int attrs010100daSize17Index13 = 13;
  public static int attrs7f040036Size29Index26 = 26;
  public static int attrs01010034Size11Index9 = 9;
  public static int attrs0101000eSize6Index5 = 5;
  public static int attrs010100daSize17Index14 = 14;
  /**
   * attrs010100d4Size3Index0 to Index2 cover 16842964, 2130968633 and 2130968634.
   */
  public static int attrs010100d4Size3Index0 = 0;
  public static int attrs7f040036Size29Index27 = 27;
  public static int attrs010100daSize17Index15 = 15;
  public static int attrs010100d4Size3Index1 = 1;
  public static int attrs7f040036Size29Index28 = 28;
  /**
   * Position 0 of attrs01010057Size121 is 16842839 and position 1 is 16842926, the only two ids in
   * that array below 2130968576.
   */
  public static int attrs01010057Size121Index0 = 0;
  /**
   * attrs01010002Size23 gets fields for all 23 positions, split between this group for 0 to 7 and
   * the earlier group for 8 to 22.
   */
  public static int attrs01010002Size23Index0 = 0;
  public static int attrs010100daSize17Index16 = 16;
  public static int attrs010100d4Size3Index2 = 2;
  public static int attrs01010057Size121Index1 = 1;
  public static int attrs01010002Size23Index1 = 1;
  /**
   * Three arrays start with 16842931: attrs010100b3Size1, attrs010100b3Size4 and
   * attrs010100b3Size7; this field indexes the first, and attrs010100b3Size7 has no index field
   * here.
   */
  public static int attrs010100b3Size1Index0 = 0;
  /**
   * Selects 2130968993 from attrs01010057Size121; the next position, 81, holds 2130968994, which
   * is AttrRes.attr7f0401a2, and has no field of its own.
   */
  public static int attrs01010057Size121Index80 = 80;
  public static int attrs01010002Size23Index2 = 2;
  /**
   * attrs010100b2Size5 has a field for each position; position 4 is 2130969002.
   */
  public static int attrs010100b2Size5Index0 = 0;
  /**
   * These three fields index attrs010100d0Size3; the shorter attrs010100d0Size2 shares its first
   * id but has no index field here.
   */
  public static int attrs010100d0Size3Index0 = 0;
  public static int attrs01010057Size121Index110 = 110;
  public static int attrs01010002Size23Index3 = 3;
  public static int attrs010100b2Size5Index1 = 1;
  public static int attrs010100d0Size3Index1 = 1;
  public static int attrs0101013fSize1Index0 = 0;
  public static int attrs01010057Size121Index111 = 111;
  public static int attrs01010002Size23Index4 = 4;
  public static int attrs010100b2Size5Index2 = 2;
  public static int attrs010100d0Size3Index2 = 2;
  public static int attrs01010057Size121Index112 = 112;
  public static int attrs01010002Size23Index5 = 5;
  public static int attrs010100b2Size5Index3 = 3;
  public static int attrs01010057Size121Index113 = 113;
  public static int attrs01010002Size23Index6 = 6;
  public static int attrs010100b2Size5Index4 = 4;
  /**
   * Position 0 of attrs7f040036Size6 holds 2130968630, the same id as position 0 of
   * attrs7f040036Size29; position 1 has no field for the Size6 array.
   */
  public static int attrs7f040036Size6Index0 = 0;
  public static int attrs01010057Size121Index114 = 114;
  public static int attrs01010002Size23Index7 = 7;
  /**
   * Twenty-nine ascending ids; five of them also appear in attrs7f040036Size6, with 2130968630 and
   * 2130968631 at the same positions but 2130968833, 2130969062 and 2130969141 at different ones.
   */
  public static int[] attrs7f040036Size29 = new int[] {
    2130968630,
    2130968631,
    2130968632,
    2130968736,
    2130968737,
    2130968738,
    2130968739,
    2130968740,
    2130968741,
    2130968755,
    2130968760,
    2130968761,
    2130968775,
    2130968833,
    2130968838,
    2130968843,
    2130968844,
    2130968846,
    2130968858,
    2130968868,
    2130968965,
    2130968984,
    2130969002,
    2130969006,
    2130969007,
    2130969059,
    2130969062,
    2130969131,
    2130969141
  };
  /**
   * One-element array holding 16842931, the shared first id of the three attrs010100b3 arrays.
   */
  public static int[] attrs010100b3Size1 = new int[] {
    16842931
  };
  public static int[] attrs0101013fSize1 = new int[] {
    16843071
  };
  /**
   * Zero-length array: no index field refers to it, and reading any position from it throws
   * ArrayIndexOutOfBoundsException.
   */
  public static int[] noAttrs = new int[] {

  };
  /**
   * Inserting an id before position 2 would shift the later entries and make
   * attrs7f040036Size6Index2 through Index5 select different ids.
   */
  public static int[] attrs7f040036Size6 = new int[] {
    2130968630,
    2130968631,
    2130968713,
    2130968833,
    2130969062,
    2130969141
  };
  public static int[] attrs7f0400cdSize2 = new int[] {
    2130968781,
    2130968859
  };
  public static int[] attrs010100f2Size8 = new int[] {
    16842994,
    2130968665,
    2130968666,
    2130968956,
    2130968957,
    2130968981,
    2130969035,
    2130969036
  };
  /**
   * Same six ids as attrs0101011cSize6Copy, but a separate array object: writing an element of one
   * leaves the other unchanged, and == between them is false while Arrays.equals is true.
   */
  public static int[] attrs0101011cSize6 = new int[] {
    16843036,
    16843156,
    16843157,
    16843158,
    16843532,
    16843533
  };
  /**
   * Holds 16842960 and 16843161; its second id is also the only entry of attrs01010199Size1 and
   * the first of attrs01010199Size4.
   */
  public static int[] attrs010100d0Size2 = new int[] {
    16842960,
    16843161
  };
  public static int[] attrs01010199Size4 = new int[] {
    16843161,
    16843849,
    16843850,
    16843851
  };
  public static int[] attrs01010119Size4 = new int[] {
    16843033,
    2130969046,
    2130969129,
    2130969130
  };
  public static int[] attrs01010142Size4 = new int[] {
    16843074,
    2130969126,
    2130969127,
    2130969128
  };
  public static int[] attrs01010034Size7 = new int[] {
    16842804,
    16843117,
    16843118,
    16843119,
    16843120,
    16843666,
    16843667
  };
  public static int[] attrs01010034Size11 = new int[] {
    16842804,
    2130968625,
    2130968626,
    2130968627,
    2130968628,
    2130968629,
    2130968813,
    2130968818,
    2130968878,
    2130968952,
    2130969094
  };
  /**
   * 121 ascending ids; entries from position 2 onward start at 2130968576. Named positions are 0,
   * 1, 80 and 110 to 120. Several AttrRes values sit here, such as attr7f040002, 2130968578, at
   * position 4.
   */
  public static int[] attrs01010057Size121 = new int[] {
    16842839,
    16842926,
    2130968576,
    2130968577,
    2130968578,
    2130968579,
    2130968580,
    2130968581,
    2130968582,
    2130968583,
    2130968584,
    2130968585,
    2130968586,
    2130968587,
    2130968588,
    2130968590,
    2130968591,
    2130968592,
    2130968593,
    2130968594,
    2130968595,
    2130968596,
    2130968597,
    2130968598,
    2130968599,
    2130968600,
    2130968601,
    2130968602,
    2130968603,
    2130968604,
    2130968605,
    2130968606,
    2130968609,
    2130968613,
    2130968614,
    2130968615,
    2130968616,
    2130968624,
    2130968645,
    2130968659,
    2130968660,
    2130968661,
    2130968662,
    2130968663,
    2130968668,
    2130968669,
    2130968680,
    2130968685,
    2130968719,
    2130968720,
    2130968721,
    2130968722,
    2130968723,
    2130968724,
    2130968725,
    2130968726,
    2130968727,
    2130968730,
    2130968748,
    2130968757,
    2130968758,
    2130968759,
    2130968765,
    2130968767,
    2130968770,
    2130968771,
    2130968772,
    2130968773,
    2130968774,
    2130968843,
    2130968857,
    2130968954,
    2130968955,
    2130968958,
    2130968959,
    2130968960,
    2130968961,
    2130968962,
    2130968963,
    2130968964,
    2130968993,
    2130968994,
    2130968995,
    2130969001,
    2130969003,
    2130969011,
    2130969012,
    2130969013,
    2130969014,
    2130969023,
    2130969024,
    2130969025,
    2130969026,
    2130969043,
    2130969044,
    2130969066,
    2130969105,
    2130969106,
    2130969107,
    2130969108,
    2130969110,
    2130969111,
    2130969112,
    2130969113,
    2130969116,
    2130969117,
    2130969143,
    2130969144,
    2130969145,
    2130969146,
    2130969153,
    2130969155,
    2130969156,
    2130969157,
    2130969158,
    2130969159,
    2130969160,
    2130969161,
    2130969162,
    2130969163,
    2130969164
  };
  public static int[] attrs7f04002bSize1 = new int[] {
    2130968619
  };
  /**
   * Five ids; only its first, 16843173, is shared with attrs010101a5Size2, whose second id is
   * 16844052.
   */
  public static int[] attrs010101a5Size5 = new int[] {
    16843173,
    16843551,
    16844359,
    2130968620,
    2130968876
  };
  public static int[] attrs01010107Size3 = new int[] {
    16843015,
    2130968670,
    2130968671
  };
  public static int[] attrs7f04012bSize2 = new int[] {
    2130968875,
    2130969053
  };
  public static int[] attrs010100b3Size7 = new int[] {
    16842931,
    2130968882,
    2130968883,
    2130968884,
    2130968928,
    2130968940,
    2130968941
  };
  public static int[] attrs7f04002eSize8 = new int[] {
    2130968622,
    2130968623,
    2130968635,
    2130968718,
    2130968768,
    2130968830,
    2130969042,
    2130969122
  };
  public static int[] attrs7f0400f3Size7 = new int[] {
    2130968819,
    2130968820,
    2130968821,
    2130968822,
    2130968823,
    2130968824,
    2130968825
  };
  public static int[] attrs01010532Size10 = new int[] {
    16844082,
    16844083,
    16844095,
    16844143,
    16844144,
    2130968817,
    2130968826,
    2130968827,
    2130968828,
    2130969151
  };
  public static int[] attrs0101019dSize12 = new int[] {
    16843165,
    16843166,
    16843169,
    16843170,
    16843171,
    16843172,
    16843265,
    16843275,
    16844048,
    16844049,
    16844050,
    16844051
  };
  public static int[] attrs010101a5Size2 = new int[] {
    16843173,
    16844052
  };
  public static int[] attrs010100afSize9 = new int[] {
    16842927,
    16842948,
    16843046,
    16843047,
    16843048,
    2130968761,
    2130968766,
    2130968977,
    2130969032
  };
  public static int[] attrs010100b3Size4 = new int[] {
    16842931,
    16842996,
    16842997,
    16843137
  };
  public static int[] attrs010102acSize2 = new int[] {
    16843436,
    16843437
  };
  public static int[] attrs0101000eSize6 = new int[] {
    16842766,
    16842960,
    16843156,
    16843230,
    16843231,
    16843232
  };
  /**
   * Position 13, 2130968589, is the first id at or above 2130968576; positions 0 to 12 hold the
   * smaller ids.
   */
  public static int[] attrs01010002Size23 = new int[] {
    16842754,
    16842766,
    16842960,
    16843014,
    16843156,
    16843230,
    16843231,
    16843233,
    16843234,
    16843235,
    16843236,
    16843237,
    16843375,
    2130968589,
    2130968607,
    2130968608,
    2130968621,
    2130968735,
    2130968852,
    2130968853,
    2130968987,
    2130969028,
    2130969147
  };
  public static int[] attrs010100aeSize9 = new int[] {
    16842926,
    16843052,
    16843053,
    16843054,
    16843055,
    16843056,
    16843057,
    2130969004,
    2130969057
  };
  public static int[] attrs01010176Size3 = new int[] {
    16843126,
    16843465,
    2130968988
  };
  public static int[] attrs7f0401d8Size1 = new int[] {
    2130969048
  };
  public static int[] attrs7f04019dSize2 = new int[] {
    2130968989,
    2130968992
  };
  /**
   * Positions 0 to 3 hold the ids below 2130968576 and positions 4 to 16 the larger ones, and a
   * field names each of the 17.
   */
  public static int[] attrs010100daSize17 = new int[] {
    16842970,
    16843039,
    16843296,
    16843364,
    2130968706,
    2130968731,
    2130968756,
    2130968831,
    2130968854,
    2130968879,
    2130969008,
    2130969009,
    2130969021,
    2130969022,
    2130969058,
    2130969063,
    2130969154
  };
  public static int[] attrs010100b2Size5 = new int[] {
    16842930,
    16843126,
    16843131,
    16843362,
    2130969002
  };
  /**
   * Element-for-element equal to attrs0101011cSize6, not an alias for it; neither array has an
   * index field here.
   */
  public static int[] attrs0101011cSize6Copy = new int[] {
    16843036,
    16843156,
    16843157,
    16843158,
    16843532,
    16843533
  };
  /**
   * One-element array with 16843161, which is also the first id of attrs01010199Size4.
   */
  public static int[] attrs01010199Size1 = new int[] {
    16843161
  };
  public static int[] attrs01010124Size14 = new int[] {
    16843044,
    16843045,
    16843074,
    2130969034,
    2130969045,
    2130969064,
    2130969065,
    2130969067,
    2130969123,
    2130969124,
    2130969125,
    2130969148,
    2130969149,
    2130969150
  };
  /**
   * Thirteen ascending ids; positions 11 and 12 are 2130968818 and 2130969094, both of which also
   * appear in attrs01010034Size11, at positions 7 and 10.
   */
  public static int[] attrs01010095Size13 = new int[] {
    16842901,
    16842902,
    16842903,
    16842904,
    16842906,
    16842907,
    16843105,
    16843106,
    16843107,
    16843108,
    16843692,
    2130968818,
    2130969094
  };
  /**
   * Position 1, 16843072, is the only one without a named index; positions 5 to 10, 2130968736
   * through 2130968741, also appear as positions 3 to 8 of attrs7f040036Size29.
   */
  public static int[] attrs010100afSize29 = new int[] {
    16842927,
    16843072,
    2130968664,
    2130968714,
    2130968715,
    2130968736,
    2130968737,
    2130968738,
    2130968739,
    2130968740,
    2130968741,
    2130968965,
    2130968966,
    2130968975,
    2130968982,
    2130968983,
    2130969002,
    2130969059,
    2130969060,
    2130969061,
    2130969131,
    2130969133,
    2130969134,
    2130969135,
    2130969136,
    2130969137,
    2130969138,
    2130969139,
    2130969140
  };
  /**
   * Five ids indexed by attrs01010000Size5Index0 and Index4; position 1 is 16842970, the first id
   * of attrs010100daSize17.
   */
  public static int[] attrs01010000Size5 = new int[] {
    16842752,
    16842970,
    2130968990,
    2130968991,
    2130969121
  };
  /**
   * All three positions are named by attrs010100d4Size3Index0 to Index2.
   */
  public static int[] attrs010100d4Size3 = new int[] {
    16842964,
    2130968633,
    2130968634
  };
  /**
   * Indexed by the three attrs010100d0Size3 fields; its first id, 16842960, also starts
   * attrs010100d0Size2.
   */
  public static int[] attrs010100d0Size3 = new int[] {
    16842960,
    16842994,
    16842995
  };
}
