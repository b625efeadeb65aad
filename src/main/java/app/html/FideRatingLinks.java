/*
 * Turns one side's player name into a tappable HTML link to that player's rating card when the
 * game carries a rating id for that side. Otherwise it returns the plain name. The boolean
 * argument picks the side throughout: true reads the White getters and false reads the Black
 * getters.
 */
package app.html;

import android.text.Html;
import android.text.Spanned;

import text.StringUtils;

import game.Game;

import java.text.MessageFormat;

public abstract class FideRatingLinks
{
    public static Spanned toHtml(final String text) {
        // This two-argument overload needs API level 24 or higher.
        return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
    }
    
    private static String getFideId(final Game game, final boolean white) {
        String s;
        if (white) {
            s = game.getWhiteFideId();
        }
        else {
            s = game.getBlackFideId();
        }
        return s;
    }
    
    private static String getDisplayName(final Game game, final boolean white) {
        String s;
        if (white) {
            s = game.getWhite();
        }
        else {
            s = game.getBlack();
        }
        return s;
    }
    
    /**
     * Returns a Spanned link when the id is non-empty according to StringUtils.isNotEmpty, and
     * otherwise the bare display name, which may be null if the game has no name for that side.
     */
    public static CharSequence buildFideLink(final Game game, final boolean white) {
        final String fideId = getFideId(game, white);
        if (StringUtils.isNotEmpty(fideId)) {
            // The inner format puts the id into the card URL, and the outer format wraps that URL
            // and the player's name in an anchor before toHtml parses it.
            return toHtml(MessageFormat.format("<a href=\"{0}\">{1}</a>", new Object[] { MessageFormat.format("https://ratings.fide.com/card.phtml?event={0}", new Object[] { fideId }), getDisplayName(game, white) }));
        }
        return getDisplayName(game, white);
    }
}
