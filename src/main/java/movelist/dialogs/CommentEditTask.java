/*
 * Applies edited comment text to a branch's node list on a worker thread, following the same
 * sequence as assessment edits: start event, action run, edit, after-edit event. With an existing
 * comment, text that fails hasText deletes the node at index, and other text replaces its text.
 * With no existing comment, only text that passes hasText creates a CommentNode at insertIndex. A
 * failure stops the progress and posts an error toast.
 */
package movelist.dialogs;

import text.StringUtils;

import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.movelistactions.events.AfterEditCommentEvent;
import com.brarato.musca.chess.undoedit.events.StartProgressEditWithUndoHandlingEvent;
import com.brarato.musca.chess.undoedit.events.StopProgressEditWithUndoHandlingEvent;

import pgn.PgnGame;

import movetree.BranchNode;
import movetree.CommentNode;
import movetree.GameMove;

import actions.MoveListAction;
import actions.MoveListActionRunner;

import app.util.AppUtils;

class CommentEditTask implements Runnable
{
  final MainActivity activity;
  final PgnGame game;
  final CommentNode comment;
  final String text;
  final BranchNode branch;
  /**
   * Position of the existing comment, or -1 when there is none; it is read only when comment is
   * non-null.
   */
  final int index;
  /**
   * Slot after the move and its assessments, or the end of the branch when nothing follows them.
   */
  final int insertIndex;
  final GameMove move;
  final boolean isMainLine;

  CommentEditTask(MainActivity activity, PgnGame game, CommentNode comment, String text,
      BranchNode branch, int index, int insertIndex, GameMove move, boolean isMainLine)
  {
    this.activity = activity;
    this.game = game;
    this.comment = comment;
    this.text = text;
    this.branch = branch;
    this.index = index;
    this.insertIndex = insertIndex;
    this.move = move;
    this.isMainLine = isMainLine;
  }

  @Override
  public void run()
  {
    try
    {
      AppUtils.postEvent(new StartProgressEditWithUndoHandlingEvent());
      new MoveListActionRunner().execute(activity, game, MoveListAction.EDIT_COMMENT);
      if (comment != null)
      {
        if (!StringUtils.hasText(text))
        {
          // index was computed when the dialog opened, so it must still point at this comment when
          // the task runs.
          branch.getNodes().remove(index);
        }
        else
        {
          ((CommentNode) branch.getNodes().get(index)).setText(text);
        }
      }
      else if (StringUtils.hasText(text))
      {
        CommentNode commentNode = new CommentNode(text);
        // Inserting shifts the node at insertIndex and all later nodes one place to the right.
        branch.getNodes().add(insertIndex, commentNode);
      }
      AppUtils.postEvent(new AfterEditCommentEvent(move, game, isMainLine));
    }
    catch (Exception e)
    {
      // The edit failed: the progress dialog closes and the user is told.
      AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
      activity.postToMainHandler(activity::showErrorToast);
    }
  }
}
