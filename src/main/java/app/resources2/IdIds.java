package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class IdIds {
  /**
   * Each value is 0x7F080000 (2131230720) plus the hex suffix, e.g. 0xB1 = 177 gives 2131230897.
   * Fields are not declared in index order, so check a value against its own name, not its
   * neighbour. These fields are not final, so they are not compile-time constants and cannot serve
   * as switch case labels.
   */
  public static int entry00b1 = 2131230897;
  public static int entry00b2 = 2131230898;
  public static int entry00b3 = 2131230899;
  public static int entry00b4 = 2131230900;
  public static int entry00b5 = 2131230901;
  public static int entry00b6 = 2131230902;
  public static int entry00b7 = 2131230903;
  public static int entry00b8 = 2131230904;
  public static int entry00b9 = 2131230905;
  public static int entry00ba = 2131230906;
  public static int entry00bb = 2131230907;
  public static int entry00bc = 2131230908;
  public static int entry00bd = 2131230909;
  public static int entry00be = 2131230910;
  public static int entry00bf = 2131230911;
  public static int entry00c0 = 2131230912;
  public static int entry00c1 = 2131230913;
  public static int entry00c2 = 2131230914;
  public static int entry00c3 = 2131230915;
  public static int entry00c4 = 2131230916;
  public static int entry00c5 = 2131230917;
  public static int entry00c6 = 2131230918;
  public static int entry00c7 = 2131230919;
  public static int entry00c8 = 2131230920;
  public static int entry00c9 = 2131230921;
  public static int entry00ca = 2131230922;
  /**
   * Suffix 0x5A (90) gives 2131230810; sorting or regrouping these lines must keep each name
   * paired with its own value.
   */
  public static int entry005a = 2131230810;
  public static int entry00cb = 2131230923;
  public static int entry005b = 2131230811;
  public static int entry00cc = 2131230924;
  public static int entry005e = 2131230814;
  public static int entry00cd = 2131230925;
  public static int entry0060 = 2131230816;
  public static int entry00ce = 2131230926;
  public static int entry0061 = 2131230817;
  public static int entry00cf = 2131230927;
  public static int entry007e = 2131230846;
  public static int entry00d0 = 2131230928;
  public static int entry0082 = 2131230850;
  public static int entry00d1 = 2131230929;
  public static int entry0089 = 2131230857;
  public static int entry00d2 = 2131230930;
  public static int entry008c = 2131230860;
  public static int entry00d3 = 2131230931;
  public static int entry009d = 2131230877;
  public static int entry00d6 = 2131230934;
  public static int entry00a0 = 2131230880;
  public static int entry00d7 = 2131230935;
  public static int entry00a1 = 2131230881;
  public static int entry00a2 = 2131230882;
  public static int entry00a4 = 2131230884;
  public static int entry00a5 = 2131230885;
  public static int entry00a6 = 2131230886;
  public static int entry00a7 = 2131230887;
  public static int entry00a8 = 2131230888;
  public static int entry00a9 = 2131230889;
  public static int entry00aa = 2131230890;
  public static int entry00ab = 2131230891;
  public static int entry00ac = 2131230892;
  public static int entry00ad = 2131230893;
  public static int entry00ae = 2131230894;
  public static int entry00af = 2131230895;
  public static int entry00b0 = 2131230896;
  public static int keyCache01Data = R.drawable.piece_default_white_pawn;
  public static int keyCache02Data = R.drawable.piece_default_black_pawn;
  public static int keyCache03Data = R.drawable.piece_default_white_bishop;
  public static int keyCache04Data = R.drawable.piece_default_black_bishop;
  public static int keyCache05Data = R.drawable.piece_default_white_knight;
  public static int keyCache06Data = R.drawable.piece_default_black_knight;
  public static int keyCache07Data = R.drawable.piece_default_white_king;
  public static int keyCache08Data = R.drawable.piece_default_black_king;
  public static int keyCache09Data = R.drawable.piece_default_white_rook;
  public static int keyCache10Data = R.drawable.piece_default_black_rook;
  public static int keyCache11Data = R.drawable.piece_default_white_queen;
  public static int keyCache12Data = R.drawable.piece_default_black_queen;
  public static int keyCache13Data = R.drawable.piece_set1_white_pawn;
  public static int keyCache14Data = R.drawable.piece_set1_black_pawn;
  public static int keyCache15Data = R.drawable.piece_set1_white_bishop;
  public static int keyCache16Data = R.drawable.piece_set1_black_bishop;
  public static int keyCache17Data = R.drawable.piece_set1_white_knight;
  public static int keyCache18Data = R.drawable.piece_set1_black_knight;
  public static int keyCache19Data = R.drawable.piece_set1_white_king;
  public static int keyCache20Data = R.drawable.piece_set1_black_king;
  public static int keyCache21Data = R.drawable.piece_set1_white_rook;
  public static int keyCache22Data = R.drawable.piece_set1_black_rook;
  public static int keyCache23Data = R.drawable.piece_set1_white_queen;
  public static int keyCache24Data = R.drawable.piece_set1_black_queen;
  public static int keyCache25Data = R.drawable.piece_set2_white_pawn;
  public static int keyCache26Data = R.drawable.piece_set2_black_pawn;
  public static int keyCache27Data = R.drawable.piece_set2_white_bishop;
  public static int keyCache28Data = R.drawable.piece_set2_black_bishop;
  public static int keyCache29Data = R.drawable.piece_set2_white_knight;
  public static int keyCache30Data = R.drawable.piece_set2_black_knight;
  public static int keyCache31Data = R.drawable.piece_set2_white_king;
  public static int keyCache32Data = R.drawable.piece_set2_black_king;
  public static int keyCache33Data = R.drawable.piece_set2_white_rook;
  public static int keyCache34Data = R.drawable.piece_set2_black_rook;
  public static int keyCache35Data = R.drawable.piece_set2_white_queen;
  public static int keyCache36Data = R.drawable.piece_set2_black_queen;
  public static int keyCache37Data = R.drawable.piece_set3_white_pawn;
  public static int keyCache38Data = R.drawable.piece_set3_black_pawn;
  public static int keyCache39Data = R.drawable.piece_set3_white_bishop;
  public static int keyCache40Data = R.drawable.piece_set3_black_bishop;
  public static int keyCache41Data = R.drawable.piece_set3_white_knight;
  public static int keyCache42Data = R.drawable.piece_set3_black_knight;
  public static int keyCache43Data = R.drawable.piece_set3_white_king;
  public static int keyCache44Data = R.drawable.piece_set3_black_king;
  public static int keyCache45Data = R.drawable.piece_set3_white_rook;
  public static int keyCache46Data = R.drawable.piece_set3_black_rook;
  public static int keyCache47Data = R.drawable.piece_set3_white_queen;
  public static int keyCache48Data = R.drawable.piece_set3_black_queen;
  public static int engine_name = R.id.engine_name;
  public static int whole_game_radio = R.id.radio_time_mode;
  public static int from_position_radio = R.id.radio_depth_mode;
}
