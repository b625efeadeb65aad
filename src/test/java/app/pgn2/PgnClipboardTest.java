/*
 * Checks PgnClipboard: an empty clipboard reads as "", and clipboard text is returned unchanged.
 * parsePgn splits the first game of a pasted text into header lines and body lines, drops the
 * blank line between them, and ignores every later game.
 */
package app.pgn2;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import common.Pair;

@RunWith(RobolectricTestRunner.class)
public class PgnClipboardTest {

    @Test
    public void pastedPgnKeepsOnlyItsFirstGame() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", PgnClipboard.readClipboardPgn(context));
        String pasted = "[Event \"One\"]\n[Result \"1-0\"]\n\n1. e4 e5\n2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0\n\n"
                + "[Event \"Two\"]\n\n1. d4 d5 *\n";
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("pgn", pasted));
        String text = PgnClipboard.readClipboardPgn(context);
        // readClipboardPgn leaves both games in place; the second is dropped only by parsePgn.
        assertEquals(pasted, text);

        Pair game = PgnClipboard.parsePgn(text);
        assertEquals(Arrays.asList("[Event \"One\"]", "[Result \"1-0\"]"), game.getFirst());
        // Each body line stays a separate entry, as pasted, and is not joined.
        assertEquals(Arrays.asList("1. e4 e5", "2. Qh5 Nc6 3. Bc4 Nf6 4. Qxf7# 1-0"), game.getSecond());
        // Movetext with no tags gives an empty header list rather than null.
        Pair movesOnly = PgnClipboard.parsePgn("1. c4 e5\n");
        assertEquals(Collections.emptyList(), movesOnly.getFirst());
        assertEquals(Collections.singletonList("1. c4 e5"), movesOnly.getSecond());
    }
}
