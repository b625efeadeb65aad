package analysis.variation;

import java.io.IOException;

/**
 * What a reader thread hands back to the thread waiting on it: the line it read, or the error
 * that stopped it. Volatile because the two threads share it.
 */
public class ReadResult {
    private volatile IOException error;
    private volatile String line;

    public void setError(IOException error) {
        this.error = error;
    }

    public void setLine(String line) {
        this.line = line;
    }

    /** True while no error has been set. */
    public boolean isOk() {
        // Only the error decides; a null line with no error still counts as ok.
        return error == null;
    }

    public IOException getError() {
        return error;
    }

    public String getLine() {
        return line;
    }
}
