/*
 * Applies a chosen move assessment to a branch's node list on a worker thread. It posts the
 * start-of-edit event, runs MoveListActionRunner with EDIT_MOVE_ASSESSMENT, changes the nodes, and
 * then posts the after-edit event. A nonzero value updates the existing assessment node or adds
 * one. A value of 0 removes the existing node. If anything throws, the progress is stopped and an
 * error toast is posted through postToMainHandler.
 */
package movelist.dialogs;

import com.brarato.musca.chess.analyzeyourchess.MainActivity;
import com.brarato.musca.chess.movelistactions.events.AfterEditAssessmentEvent;
import com.brarato.musca.chess.undoedit.events.StartProgressEditWithUndoHandlingEvent;
import com.brarato.musca.chess.undoedit.events.StopProgressEditWithUndoHandlingEvent;

import pgn.PgnGame;

import movetree.AssessmentNag;
import movetree.BranchNode;
import movetree.GameMove;

import actions.MoveListAction;
import actions.MoveListActionRunner;

import app.util.AppUtils;

class AssessmentEditTask implements Runnable
{
  final MainActivity activity;
  final PgnGame game;
  /**
   * Assessment value, where 0 means no assessment; it is the index of the checked radio button.
   */
  final int value;
  final AssessmentNag nag;
  final BranchNode branch;
  final int index;
  final int removeIndex;
  final GameMove move;
  final boolean isMainLine;

  AssessmentEditTask(MainActivity activity, PgnGame game, int value, AssessmentNag nag,
      BranchNode branch, int index, int removeIndex, GameMove move, boolean isMainLine)
  {
    this.activity = activity;
    this.game = game;
    this.value = value;
    this.nag = nag;
    this.branch = branch;
    this.index = index;
    this.removeIndex = removeIndex;
    this.move = move;
    this.isMainLine = isMainLine;
  }

  @Override
  public void run()
  {
    try
    {
      AppUtils.postEvent(new StartProgressEditWithUndoHandlingEvent());
      new MoveListActionRunner().execute(activity, game, MoveListAction.EDIT_MOVE_ASSESSMENT);
      if (value != 0)
      {
        if (nag != null)
        {
          nag.setValue(value);
        }
        else
        {
          // index is the move's own position, so index + 1 puts the new node directly after the
          // move; for example, a move at 3 gets its assessment at 4, and later nodes shift right.
          branch.getNodes().add(index + 1, new AssessmentNag(value));
        }
      }
      else if (nag != null)
      {
        // removeIndex is the position of the existing nag, the node just after the move. Value 0
        // with no nag changes nothing.
        branch.getNodes().remove(removeIndex);
      }
      // Any exception skips this event; the catch then closes the progress the start event opened.
      AppUtils.postEvent(new AfterEditAssessmentEvent(move, game, isMainLine));
    }
    catch (Exception ex)
    {
      // The edit failed: the progress dialog closes and the user is told.
      AppUtils.postEvent(new StopProgressEditWithUndoHandlingEvent());
      activity.postToMainHandler(activity::showErrorToast);
    }
  }
}
