/*
 * Shows the long-press move menu and the dialogs it leads to: edit comment, edit assessment,
 * delete remaining moves, delete variation and delete all commentary. The edit and remaining-moves
 * entries find their target first. In MODE_COUNTER the target is the current move entry in the
 * tree root, with isMainLine false. In other modes it is the MoveSelection's move and branch, with
 * isMainLine true. An entry does nothing unless the game, its tree, the root and the root's node
 * list exist. Dialogs are built in callbacks posted through postToMainHandler, which first dismiss
 * the menu dialog. Confirmed actions post StartProgressEditWithUndoHandlingEvent and run a
 * MoveListAction. Comment, assessment and remaining-move edits change the tree on new threads.
 */
package movelist.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.boardcomponent.model.BoardBackendModel;
import com.brarato.musca.chess.movelistactions.events.AfterDeleteMovesEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeDeleteAllCommentaryEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeDeleteRemainingMovesEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeDeleteVariationEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeEditCommentEvent;
import com.brarato.musca.chess.movelistactions.events.BeforeEditMoveAssessmentEvent;
import com.brarato.musca.chess.movelistactions.events.LongPressOnMoveEvent;
import com.brarato.musca.chess.movelistactions.events.OnClickDeleteAllCommentaryEvent;
import com.brarato.musca.chess.movelistactions.events.OnClickDeleteVariationEvent;
import com.brarato.musca.chess.undoedit.events.StartProgressEditWithUndoHandlingEvent;

import app.chess.view.BoardView;

import text.StringUtils;

import selection.MoveSelection;

import pgn.PgnGame;

import java.util.Collections;
import java.util.Iterator;

import movetree.AssessmentNag;
import movetree.BranchNode;
import movetree.CommentNode;
import movetree.GameMove;
import movetree.MarkerNode;
import movetree.MoveNode;

import actions.MoveListAction;
import actions.MoveListActionRunner;

import app.util.AppUtils;

import webview.BoardPosition;

import app.resources2.ArrayIds;
import app.resources2.DrawableIds;
import app.resources2.StringIds;
import app.resources2.StyleIds;

/**
 * Abstract with only static members, so the methods are called on the class and no instance is
 * made.
 */
public abstract class MoveListDialogs
{

  public static void onEditCommentClick(MainActivity context, final DialogInterface dialog,
      BoardView boardView, BoardPosition boardPosition, final PgnGame pgnGame)
  {
    // MODE_COUNTER edits comments in the tree root; every other mode edits in the branch of the
    // current selection.
    if (boardView.getBoardBackendModel().mode == BoardBackendModel.MODE_COUNTER)
    {
      editCommentInCounterMode(context, dialog, boardView, pgnGame, boardPosition);
    }
    else
    {
      editCommentInVariation(context, dialog, boardView, pgnGame, boardPosition);
    }
  }

  private static void editCommentInCounterMode(MainActivity context, final DialogInterface dialog,
      BoardView boardView, final PgnGame pgnGame, BoardPosition boardPosition)
  {
    GameMove currentMove = boardView.currentMoveEntry(boardPosition.getMoveMap());
    // If any of these is null, the action ends without showing a dialog or posting an event.
    if (currentMove != null && pgnGame != null && pgnGame.getTree() != null
        && pgnGame.getTree().getRoot() != null
        && pgnGame.getTree().getRoot().getNodes() != null)
    {
      showCommentEdit(context, dialog, currentMove, pgnGame, pgnGame.getTree().getRoot(), false);
    }
  }

  private static void editCommentInVariation(MainActivity context, final DialogInterface dialog,
      BoardView boardView, final PgnGame pgnGame, BoardPosition boardPosition)
  {
    // The empty set is the third argument to buildMoveSelection. The returned branch, not the
    // root, is where the comment is searched and inserted.
    MoveSelection movePosition = boardView.buildMoveSelection(boardPosition.getTokenNodes(),
        boardPosition.getBranches(), Collections.emptySet());
    if (movePosition != null && movePosition.move != null && pgnGame != null
        && pgnGame.getTree() != null && pgnGame.getTree().getRoot() != null
        && pgnGame.getTree().getRoot().getNodes() != null)
    {
      showCommentEdit(context, dialog, movePosition.move, pgnGame, movePosition.branch, true);
    }
  }

  public static void onEditAssessmentClick(MainActivity context, final DialogInterface dialog,
      BoardView boardView, BoardPosition boardPosition, final PgnGame pgnGame)
  {
    // Same mode split as comment editing, so assessments follow the same root-or-selection rule.
    if (boardView.getBoardBackendModel().mode == BoardBackendModel.MODE_COUNTER)
    {
      editAssessmentInCounterMode(context, dialog, boardView, pgnGame, boardPosition);
    }
    else
    {
      editAssessmentInVariation(context, dialog, boardView, pgnGame, boardPosition);
    }
  }

  private static void editAssessmentInCounterMode(MainActivity context,
      final DialogInterface dialog, BoardView boardView, final PgnGame pgnGame,
      BoardPosition boardPosition)
  {
    GameMove currentMove = boardView.currentMoveEntry(boardPosition.getMoveMap());
    if (currentMove != null && pgnGame != null && pgnGame.getTree() != null
        && pgnGame.getTree().getRoot() != null
        && pgnGame.getTree().getRoot().getNodes() != null)
    {
      showAssessmentEdit(context, dialog, pgnGame, currentMove, pgnGame.getTree().getRoot(), false);
    }
  }

  private static void editAssessmentInVariation(MainActivity context,
      final DialogInterface dialog, BoardView boardView, final PgnGame pgnGame,
      BoardPosition boardPosition)
  {
    MoveSelection movePosition = boardView.buildMoveSelection(boardPosition.getTokenNodes(),
        boardPosition.getBranches(), Collections.emptySet());
    if (movePosition != null && movePosition.move != null && pgnGame != null
        && pgnGame.getTree() != null && pgnGame.getTree().getRoot() != null
        && pgnGame.getTree().getRoot().getNodes() != null)
    {
      showAssessmentEdit(context, dialog, pgnGame, movePosition.move, movePosition.branch, true);
    }
  }

  public static void onDeleteAllCommentary(MainActivity context, DialogInterface dialog,
      BoardView boardView, BoardPosition boardPosition, final PgnGame pgnGame,
      final int clickLocation)
  {
    // Deleting all commentary needs no current move, so only the tree is checked before the
    // confirmation is posted.
    if (pgnGame != null && pgnGame.getTree() != null
        && pgnGame.getTree().getRoot() != null
        && pgnGame.getTree().getRoot().getNodes() != null)
    {
      context.postToMainHandler(() ->
        confirmDeleteAllCommentary(dialog, context, pgnGame, clickLocation));
    }
  }

  private static void confirmDeleteAllCommentary(final DialogInterface dialog,
      final MainActivity context, final PgnGame pgnGame, final int clickLocation)
  {
    // The menu dialog is closed before the confirmation opens. Because setCancelable(false) is
    // set, only the two buttons close the confirmation.
    AppUtils.dismissQuietly(dialog);
    new AlertDialog.Builder(new ContextThemeWrapper(context, ArrayIds.dialogTheme)).setCancelable(false).setTitle(null)
      .setMessage(context.getString(StyleIds.deleteAllCommentaryConfirmation))
      .setNegativeButton(context.getString(StyleIds.cancel), (d, which) -> dismissCommentaryDialog(d, which))
      .setPositiveButton(context.getString(StyleIds.ok),
          (d, which) -> deleteAllCommentary(context, pgnGame, clickLocation, d, which)).show();
  }

  private static void dismissCommentaryDialog(DialogInterface dialogInterface, int i)
  {
    AppUtils.dismissQuietly(dialogInterface);
  }

  private static void deleteAllCommentary(final MainActivity context, final PgnGame pgnGame,
      final int clickLocation, DialogInterface dialogInterface, int i)
  {
    // This runs inside the button callback and changes no nodes itself. It only posts the event
    // with the game and the clickLocation taken from the long-pressed token.
    AppUtils.postEvent(new StartProgressEditWithUndoHandlingEvent());
    new MoveListActionRunner().execute(context, pgnGame, MoveListAction.DELETE_COMMENTARY);
    AppUtils.postEvent(new OnClickDeleteAllCommentaryEvent(pgnGame, clickLocation));
  }

  public static void onDeleteRemainingMoves(MainActivity context, DialogInterface dialog,
      BoardView boardView, BoardPosition boardPosition, final PgnGame pgnGame)
  {
    // Same mode split again: the root with the current move entry, or the selected branch and
    // move.
    if (boardView.getBoardBackendModel().mode == BoardBackendModel.MODE_COUNTER)
    {
      showRemainingMovesConfirmInCounterMode(context, dialog, boardView, pgnGame, boardPosition);
    }
    else
    {
      showRemainingMovesConfirmInVariation(context, dialog, boardView, pgnGame, boardPosition);
    }
  }

  private static void showRemainingMovesConfirmInCounterMode(MainActivity context,
      final DialogInterface dialog, BoardView boardView, final PgnGame pgnGame,
      BoardPosition boardPosition)
  {
    GameMove currentMove = boardView.currentMoveEntry(boardPosition.getMoveMap());
    if (currentMove != null && pgnGame != null && pgnGame.getTree() != null
        && pgnGame.getTree().getRoot() != null
        && pgnGame.getTree().getRoot().getNodes() != null)
    {
      showRemainingMovesConfirm(context, dialog, currentMove, pgnGame, pgnGame.getTree().getRoot(), false);
    }
  }

  private static void showRemainingMovesConfirmInVariation(MainActivity context,
      final DialogInterface dialog, BoardView boardView, final PgnGame pgnGame,
      BoardPosition boardPosition)
  {
    MoveSelection movePosition = boardView.buildMoveSelection(boardPosition.getTokenNodes(),
        boardPosition.getBranches(), Collections.emptySet());
    if (movePosition != null && movePosition.move != null && pgnGame != null
        && pgnGame.getTree() != null && pgnGame.getTree().getRoot() != null
        && pgnGame.getTree().getRoot().getNodes() != null)
    {
      showRemainingMovesConfirm(context, dialog, movePosition.move, pgnGame, movePosition.branch, true);
    }
  }

  public static void onDeleteVariation(MainActivity context, DialogInterface dialog,
      BoardView boardView, BoardPosition boardPosition, final PgnGame pgnGame,
      final int clickLocation)
  {
    if (pgnGame != null && pgnGame.getTree() != null
        && pgnGame.getTree().getRoot() != null
        && pgnGame.getTree().getRoot().getNodes() != null)
    {
      // The branch is resolved now, before the posted confirmation runs. In counter mode the whole
      // root branch is the variation passed on.
      final BranchNode branch = boardView.getBoardBackendModel().mode == BoardBackendModel.MODE_COUNTER
          ? pgnGame.getTree().getRoot() : boardView.buildMoveSelection(boardPosition.getTokenNodes(),
              boardPosition.getBranches(), Collections.emptySet()).branch;
      context.postToMainHandler(() -> confirmDeleteVariation(dialog, context, pgnGame, clickLocation, branch));
    }
  }

  private static void confirmDeleteVariation(final DialogInterface dialog, final MainActivity context,
      final PgnGame pgnGame, final int clickLocation, final BranchNode branch)
  {
    AppUtils.dismissQuietly(dialog);
    new AlertDialog.Builder(new ContextThemeWrapper(context, ArrayIds.dialogTheme)).setCancelable(false).setTitle(null)
      .setMessage(context.getString(StyleIds.deleteVariationConfirmation))
      .setNegativeButton(context.getString(StyleIds.cancel), (d, which) -> dismissVariationDialog(d, which))
      .setPositiveButton(context.getString(StyleIds.ok),
          (d, which) -> deleteVariation(context, pgnGame, clickLocation, branch, d, which)).show();
  }

  private static void dismissVariationDialog(DialogInterface dialogInterface, int i)
  {
    AppUtils.dismissQuietly(dialogInterface);
  }

  private static void deleteVariation(final MainActivity context, final PgnGame pgnGame,
      final int clickLocation, final BranchNode branch, DialogInterface dialogInterface, int i)
  {
    AppUtils.postEvent(new StartProgressEditWithUndoHandlingEvent());
    new MoveListActionRunner().execute(context, pgnGame, MoveListAction.DELETE_VARIATION);
    // Like the commentary delete, this changes no nodes here; the branch and clickLocation travel
    // in the event.
    AppUtils.postEvent(new OnClickDeleteVariationEvent(pgnGame, clickLocation, branch));
  }

  private static void showRemainingMovesConfirm(MainActivity context, final DialogInterface dialog,
      final GameMove currentMove, final PgnGame pgnGame, final BranchNode branch,
      final boolean isMainLine)
  {
    // Only posts the confirmation; the deletion starts after OK is pressed.
    context.postToMainHandler(() -> confirmDeleteRemainingMoves(dialog, context, pgnGame, branch, currentMove, isMainLine));
  }

  private static void confirmDeleteRemainingMoves(final DialogInterface dialog,
      final MainActivity context, final PgnGame pgnGame, final BranchNode branch,
      final GameMove currentMove, final boolean isMainLine)
  {
    AppUtils.dismissQuietly(dialog);
    new AlertDialog.Builder(new ContextThemeWrapper(context, ArrayIds.dialogTheme)).setCancelable(false).setTitle(null)
      .setMessage(context.getString(StyleIds.deleteRemainingMovesConfirmation))
      .setNegativeButton(context.getString(StyleIds.cancel), (d, which) -> dismissRemainingMovesDialog(d, which))
      .setPositiveButton(context.getString(StyleIds.ok),
          (d, which) -> startDeleteRemainingMoves(context, pgnGame, branch, currentMove, isMainLine, d, which)).show();
  }

  private static void dismissRemainingMovesDialog(DialogInterface dialogInterface, int i)
  {
    AppUtils.dismissQuietly(dialogInterface);
  }

  private static void startDeleteRemainingMoves(final MainActivity context, final PgnGame pgnGame,
      final BranchNode branch, final GameMove currentMove, final boolean isMainLine,
      DialogInterface dialogInterface, int i)
  {
    // The deletion runs on a new thread, so the tree edit happens off the dialog's callback.
    new Thread(() -> deleteRemainingMoves(context, pgnGame, branch, currentMove, isMainLine)).start();
  }

  private static void deleteRemainingMoves(MainActivity context, final PgnGame pgnGame,
      final BranchNode branch, final GameMove currentMove, final boolean isMainLine)
  {
    try
    {
      AppUtils.postEvent(new StartProgressEditWithUndoHandlingEvent());
      new MoveListActionRunner().execute(context, pgnGame, MoveListAction.DELETE_REMAINING_MOVES);
      // Right after the move an assessment or marker is kept, further on only markers
      boolean pastMove = false;
      boolean firstAfterMove = false;
      // Example: [m1, m2 (current), nag, c, m3, marker, m4] becomes [m1, m2, nag, marker]. The nag
      // right after the move is kept, c, m3 and m4 are removed, and the later marker stays. Nodes
      // up to and including the move are never touched. If the move is not in the branch, nothing
      // is removed.
      for (Iterator<MoveNode> it = branch.getNodes().iterator(); it.hasNext(); )
      {
        MoveNode current = it.next();
        if (!pastMove)
        {
          if (current == currentMove)
          {
            pastMove = true;
            firstAfterMove = true;
          }
        }
        else if (firstAfterMove)
        {
          firstAfterMove = false;
          // Only this first node may be an assessment that survives; if it is a comment or a move,
          // it is removed.
          if (current instanceof AssessmentNag || current instanceof MarkerNode)
          {
            continue;
          }
          it.remove();
        }
        else if (!(current instanceof MarkerNode))
        {
          // it.remove() is used instead of the list's own remove so the iteration stays valid
          // while nodes are dropped.
          it.remove();
        }
      }
      // The event carries the move that now ends the branch's play, plus the same isMainLine flag.
      AppUtils.postEvent(new AfterDeleteMovesEvent(currentMove, pgnGame, isMainLine));
    }
    catch (Exception e)
    {
    }
  }

  public static void showLongPressMenu(MainActivity context,
      LongPressOnMoveEvent longPressOnMoveEvent, final BoardView boardView,
      final PgnGame pgnGame, final BoardPosition boardPosition)
  {
    // A token id that does not parse leaves location at -1. That -1 then becomes the
    // clickLocation passed to the variation and commentary events.
    String tokenId = longPressOnMoveEvent.getTokenId();
    int location = -1;
    try
    {
      location = Integer.parseInt(tokenId);
    }
    catch (NumberFormatException e)
    {
    }
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // The menu layout supplies the radio group whose checked button picks the action.
    View dialogView = inflater.inflate(DrawableIds.moveActionsDialog, null);
    final RadioGroup actionGroup = (RadioGroup) dialogView
        .findViewById(StringIds.moveActionRadioGroup);
    // Copied into an effectively final local so the OK lambda can capture it.
    final int clickLocation = location;
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
        new ContextThemeWrapper(context, ArrayIds.dialogTheme)).setCancelable(false)
      .setTitle(context.getString(StyleIds.moveActionsTitle)).setView(dialogView)
      .setNegativeButton(context.getString(StyleIds.cancel), (thisDialog, which) ->
          dismissLongPressDialog(thisDialog, which))
      .setPositiveButton(context.getString(StyleIds.ok), (thisDialog, which) ->
          onLongPressChoice(actionGroup, clickLocation, thisDialog, which));
    // Nothing runs until OK is pressed: onLongPressChoice then reads whichever radio button is
    // checked at that moment.
    dialogBuilder.show();
  }

  private static void dismissLongPressDialog(DialogInterface dialogInterface, int i)
  {
    AppUtils.dismissQuietly(dialogInterface);
  }

  private static void onLongPressChoice(RadioGroup actionGroup, int clickLocation,
      DialogInterface dialogInterface, int i)
  {
    // Each matching option posts a Before event carrying this dialog; only the variation and
    // commentary events also get clickLocation. An id matching no option posts nothing.
    int selectedId = actionGroup.getCheckedRadioButtonId();
    if (selectedId == StringIds.editCommentOption)
    {
      AppUtils.postEvent(new BeforeEditCommentEvent(dialogInterface));
    }
    else if (selectedId == StringIds.editAssessmentOption)
    {
      AppUtils.postEvent(new BeforeEditMoveAssessmentEvent(dialogInterface));
    }
    else if (selectedId == StringIds.deleteRemainingMovesOption)
    {
      AppUtils.postEvent(new BeforeDeleteRemainingMovesEvent(dialogInterface));
    }
    else if (selectedId == StringIds.deleteVariationOption)
    {
      AppUtils.postEvent(new BeforeDeleteVariationEvent(dialogInterface, clickLocation));
    }
    else if (selectedId == StringIds.deleteAllCommentaryOption)
    {
      AppUtils.postEvent(new BeforeDeleteAllCommentaryEvent(dialogInterface, clickLocation));
    }
  }

  private static void showCommentEdit(MainActivity context, final DialogInterface dialog,
      GameMove currentMove, final PgnGame pgnGame, final BranchNode branch,
      final boolean isMainLine)
  {
    // Find the first node after the move's assessments; it is the comment's place
    boolean pastMove = false;
    int currentIndex = -1;
    int nodeIndex = -1;
    CommentNode commentNode = null;
    // Example: [m1 (current), nag, comment, m2] gives nodeIndex 2 with commentNode set. [m1
    // (current), nag, m2] gives nodeIndex 2 with no comment, so a new one goes in before m2. [m1
    // (current), nag] leaves nodeIndex at -1.
    for (Iterator<MoveNode> it = branch.getNodes().iterator(); it.hasNext(); )
    {
      MoveNode node = it.next();
      ++currentIndex;
      if (!pastMove)
      {
        if (node == currentMove)
        {
          pastMove = true;
        }
      }
      else
      {
        // Assessments stay glued to the move, so the comment slot is searched past them.
        if (node instanceof AssessmentNag)
        {
          continue;
        }
        nodeIndex = currentIndex;
        if (node instanceof CommentNode)
        {
          commentNode = (CommentNode) node;
        }
        break;
      }
    }
    // index stays -1 when there is no comment; CommentEditTask only uses it with a non-null
    // comment.
    final int index = nodeIndex;
    // When nothing follows the move and its assessments, currentIndex ends at the last index, so
    // currentIndex + 1 appends; for example, a two-node branch gets insertIndex 2. This also
    // appends when the move is not found.
    final int insertIndex = nodeIndex != -1 ? nodeIndex : currentIndex + 1;
    final CommentNode comment = commentNode;
    context.postToMainHandler(() ->
      showCommentEditDialog(dialog, context, comment, pgnGame, branch, index, insertIndex, currentMove, isMainLine));
  }

  private static void showCommentEditDialog(final DialogInterface dialog, final MainActivity context,
      final CommentNode comment, final PgnGame pgnGame, final BranchNode branch,
      final int index, final int insertIndex, final GameMove currentMove,
      final boolean isMainLine)
  {
    AppUtils.dismissQuietly(dialog);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View dialogView = inflater.inflate(DrawableIds.editCommentDialog, null);
    final EditText editText = (EditText) dialogView
        .findViewById(StringIds.commentEditText);
    // For a new comment the field starts empty; an existing one is shown after normalize.
    if (comment != null)
    {
      String commentText = StringUtils.normalize(comment.getText());
      if (StringUtils.hasText(commentText) && commentText.length() > 500)
      {
        // setFilters replaces the field's filters with a limit equal to this text's length, so a
        // comment over 500 characters can be appended whole but cannot grow.
        editText.setFilters(new InputFilter[]{
            new InputFilter.LengthFilter(commentText.length())});
      }
      editText.append(commentText);
    }
    new AlertDialog.Builder(new ContextThemeWrapper(context,
        ArrayIds.dialogTheme)).setCancelable(false).setTitle(context.getString(StyleIds.editCommentTitle))
         .setNegativeButton(context.getString(StyleIds.cancel),
            (d, which) -> dismissEditCommentDialog(d, which))
         .setPositiveButton(context.getString(StyleIds.ok),
             (d, which) -> submitEditedComment(editText, context, pgnGame, comment,
                 branch, index, insertIndex, currentMove, isMainLine, d, which))
         .setView(dialogView).show();
  }

  private static void dismissEditCommentDialog(DialogInterface dialogInterface, int i)
  {
    AppUtils.dismissQuietly(dialogInterface);
  }

  private static void submitEditedComment(EditText editText, MainActivity context,
      PgnGame pgnGame, CommentNode comment, BranchNode branch, int index, int insertIndex,
      GameMove currentMove, boolean isMainLine, DialogInterface dialogInterface, int i)
  {
    // The text is read only when OK is pressed; CommentEditTask then chooses delete, update or
    // insert from it.
    String newComment = AppUtils.getEditTextString(editText);
    new Thread(new CommentEditTask(context, pgnGame, comment, newComment, branch, index,
          insertIndex, currentMove, isMainLine)).start();
  }

  /**
   * Only the node directly after the move can be its assessment. removeIndex is that node's index,
   * and moveIndex is the index of the move itself.
   */
  private static void showAssessmentEdit(MainActivity context, final DialogInterface dialog,
      final PgnGame pgnGame, GameMove currentMove, final BranchNode branch,
      final boolean isMainLine)
  {
    // Search for assessment associated with the current
    // move
    boolean pastMove = false;
    int currentIndex = -1;
    int moveNodeIndex = -1;
    MoveNode followingNode = null;
    // Example: [m1, m2 (current), nag(3), m3] gives moveNodeIndex 1, followingNode nag and
    // currentIndex 2. If the move is last, followingNode stays null and currentIndex ends at the
    // last index.
    for (Iterator<MoveNode> it = branch.getNodes().iterator(); it.hasNext(); )
    {
      MoveNode node = it.next();
      ++currentIndex;
      if (!pastMove)
      {
        if (node == currentMove)
        {
          moveNodeIndex = currentIndex;
          pastMove = true;
        }
      }
      else
      {
        followingNode = node;
        break;
      }
    }
    final AssessmentNag nag = followingNode instanceof AssessmentNag
        ? (AssessmentNag) followingNode : null;
    // With no assessment node after the move, the dialog preselects value 0, the "no assessment"
    // option.
    final int selectedValue = nag != null ? nag.getValue()
        : 0;
    // Indexed by assessment value, index 0 means no assessment
    final int[] radioButtons = new int[]{StringIds.noAssessmentOption, StringIds.assessmentOption1,
        StringIds.assessmentOption2, StringIds.assessmentOption3, StringIds.assessmentOption4,
        StringIds.assessmentOption5, StringIds.assessmentOption6, StringIds.assessmentOption7};
    final int moveIndex = moveNodeIndex;
    // removeIndex equals the nag's position only when nag is non-null, and AssessmentEditTask
    // reads it only in that case.
    final int removeIndex = currentIndex;
    context.postToMainHandler(() ->
        showAssessmentEditDialog(dialog, context, selectedValue, radioButtons, pgnGame,
            nag, branch, moveIndex, removeIndex, currentMove, isMainLine));
  }

  private static void showAssessmentEditDialog(final DialogInterface dialog, final MainActivity context,
      final int selectedValue, final int[] radioButtons, final PgnGame pgnGame,
      final AssessmentNag nag, final BranchNode branch, final int moveIndex,
      final int removeIndex, final GameMove currentMove, final boolean isMainLine)
  {
    AppUtils.dismissQuietly(dialog);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View dialogView = inflater.inflate(DrawableIds.editAssessmentDialog,
            null);
    final RadioGroup rg = (RadioGroup) dialogView
          .findViewById(StringIds.assessmentRadioGroup);
    try
    {
      // The array has 8 entries, so values 0 to 7 select a button; any other stored value, such as
      // 9, clears the group instead of indexing past the array.
      if (selectedValue >= 0 && selectedValue < radioButtons.length)
      {
        rg.check(radioButtons[selectedValue]);
      }
      else
      {
        rg.clearCheck();
      }
    }
    catch (Exception e)
    {
    }
    new AlertDialog.Builder(new ContextThemeWrapper(context,
            ArrayIds.dialogTheme)).setCancelable(false).setTitle(context.getString(StyleIds.editAssessmentTitle))
         .setView(dialogView)
         .setNegativeButton(context.getString(StyleIds.cancel),
             (d, which) -> dismissAssessmentDialog(d, which))
         .setPositiveButton(context.getString(StyleIds.ok),
             (d, which) -> saveAssessment(rg, radioButtons, context, pgnGame, nag,
                 branch, moveIndex, removeIndex, currentMove, isMainLine, d, which)).show();
  }

  private static void dismissAssessmentDialog(DialogInterface dialogInterface, int i)
  {
    AppUtils.dismissQuietly(dialogInterface);
  }

  private static void saveAssessment(RadioGroup rg, int[] radioButtons, MainActivity context,
      PgnGame pgnGame, AssessmentNag nag, BranchNode branch, int moveIndex,
      int removeIndex, GameMove currentMove, boolean isMainLine, DialogInterface dialogInterface, int i)
  {
    int assessment = rg.getCheckedRadioButtonId();
    int newValue = -1;
    // The checked button id maps back to its array index, which becomes the value: the id of
    // assessmentOption3 gives 3, and the id of noAssessmentOption gives 0.
    for (int n = 0; n < radioButtons.length; n++)
    {
      if (radioButtons[n] == assessment)
      {
        newValue = n;
        break;
      }
    }
    // An id not in the array, such as when nothing is checked, leaves -1 and no task is started.
    if (newValue == -1)
    {
      return;
    }
    // moveIndex is passed as the task's index, so a newly created nag lands directly after the
    // move.
    new Thread(new AssessmentEditTask(context, pgnGame, newValue, nag, branch, moveIndex, removeIndex, currentMove, isMainLine)).start();
  }
}
