/*
 * Gets a file's extension from its name by taking the text after the last '.', with "" as the
 * fallback passed to substringAfterLast.
 */
package app.io;

import java.io.File;

import checks.NullChecks;
import text.StringReplacer;

abstract class FileUtils extends PathBase {
    public static String getExtension(File file) {
        NullChecks.checkNotNullParameter(file, "<this>");
        String name = file.getName();
        NullChecks.checkNotNullExpressionValue(name, "name");
        return StringReplacer.substringAfterLast(name, '.', "");
    }
}
