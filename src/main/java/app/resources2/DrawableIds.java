/*
 * Holds integer resource ids as static fields: a run of literal values first, then named fields
 * copied from R when the class is initialized, covering layouts for the move list, move and
 * comment dialogs, tag pairs, results, engine management and promotion, plus drawables for
 * analysis, pause, play and piece-set icons. The class is abstract and has no instance members, so
 * callers only read its static fields.
 */
package app.resources2;

// Resource ids; each field name carries the entry index within the resource type.
public abstract class DrawableIds {
  /**
   * These literal fields are plain, non-final ints, so they are not compile-time constants, cannot
   * serve as switch case labels, and any code can reassign them.
   */
  public static int entry001c = 2131558428;
  public static int entry001e = 2131558430;
  public static int entry0020 = 2131558432;
  public static int entry0035 = 2131558453;
  public static int entry0036 = 2131558454;
  public static int entry0037 = 2131558455;
  public static int entry0038 = 2131558456;
  public static int entry0039 = 2131558457;
  public static int entry003a = 2131558458;
  public static int entry003b = 2131558459;
  public static int entry003c = 2131558460;
  public static int entry003d = 2131558461;
  public static int entry003e = 2131558462;
  public static int entry0040 = 2131558464;
  public static int entry0041 = 2131558465;
  public static int entry0042 = 2131558466;
  public static int entry0059 = 2131558489;
  public static int entry005b = 2131558491;
  public static int entry005c = 2131558492;
  public static int entry005d = 2131558493;
  public static int entry005e = 2131558494;
  public static int entry005f = 2131558495;
  public static int entry0064 = 2131558500;
  public static int entry0069 = 2131558505;
  public static int entry006a = 2131558506;
  /**
   * Each named field takes its value from R once, when this class is first initialized, and holds
   * that value from then on.
   */
  public static int moveListItem = R.layout.move_list_item;
  public static int moveActionsDialog = R.layout.move_actions_dialog;
  public static int editCommentDialog = R.layout.edit_comment_dialog;
  public static int editAssessmentDialog = R.layout.edit_assessment_dialog;
  public static int tagPairsLayout = R.layout.tag_pairs_layout;
  public static int tagValueLayout = R.layout.tag_value_layout;
  public static int resultLayout = R.layout.result_layout;
  public static int tagPairItem = R.layout.tag_pair_item;
  public static int ic_analyze = R.drawable.ic_analyze;
  public static int ic_pause = R.drawable.ic_pause;
  public static int ic_play = R.drawable.ic_play;
  /**
   * Each piece-set icon points at that set's white-knight drawable; for example, ic_piece_skomer
   * takes piece_set1_white_knight, so a new piece set needs its own field here.
   */
  public static int ic_piece_bw_staunton = R.drawable.piece_default_white_knight;
  public static int ic_piece_skomer = R.drawable.piece_set1_white_knight;
  public static int ic_piece_icy_sea = R.drawable.piece_set2_white_knight;
  public static int ic_piece_magnetic = R.drawable.piece_set3_white_knight;
  public static int activityEngineManagement = R.layout.activity_engine_management;
  public static int engineListEmpty = R.layout.engine_list_empty;
  public static int engineChooserDialog = R.layout.engine_chooser_dialog;
  public static int engineListItem = R.layout.engine_list_item;
  public static int promotionDialog = R.layout.promotion_dialog;
}
