/*
 * Splits PGN text into header and move lines, and reads plain text from the system clipboard. Both
 * return an empty result instead of throwing.
 */
package app.pgn2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import app.pgn.PgnHeaders;
import common.Pair;
import text.StringUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public abstract class PgnClipboard {

    public static Pair parsePgn(String inputText) {
      List<String> headers = new ArrayList<>();
      List<String> moves = new ArrayList<>();
      try {
        BufferedReader reader = new BufferedReader(new StringReader(inputText));
        String line;
        // Blank lines are skipped, and header lines are kept only before the first move line. A
        // header found after moves have started ends parsing, so "[Event x]", "1. e4", "[Event
        // y]", "1. d4" yields one header and one move line. If reading fails, whatever was
        // collected so far is returned.
        result: {
          boolean isHeader = true;
          while ((line = reader.readLine()) != null) {
            if (StringUtils.isEmpty(line)) {
              continue;
            }
            if (PgnHeaders.isHeaderLine(line)) {
              if (isHeader) {
                headers.add(line);
                continue;
              } else {
                break result;
              }
            }
            isHeader = false;
            moves.add(line);
          }
        }
      } catch (Exception e) {
      }
      return new Pair(headers, moves);
    }

  public static String readClipboardPgn(Context context) {
    try {
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard == null || !clipboard.hasPrimaryClip()
              || clipboard.getPrimaryClip() == null
      ) {
        return "";
      }
      // Only the first clip item is read. A missing item, or one without text, returns an empty
      // string, and so does any exception.
      ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
      CharSequence text;
      if (item == null || item.getText() == null) {
        return "";
      }
      text = item.getText();
      return StringUtils.nullToEmpty(text.toString());
    } catch (Exception ex) {
      return "";
    }
  }
}
