package json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The app's JSON settings: reports, the undo history and the opening data are read and written
 * through the Gson this creates.
 */
public class ReportJsonWriter {

    public Gson create() {
        // Pretty printing changes only whitespace; the same Gson reads compact JSON as well.
        return new GsonBuilder().setPrettyPrinting().create();
    }
}
