/*
 * Subclasses supply an EngineController and an Engine, and closing one closes its Engine. The
 * nested Factory is given a Context before it builds an instance.
 */
package analysis;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import engine.Engine;

abstract class AnalysisEngine implements Closeable {
    interface Factory {
        Factory withContext(Context context);


        AnalysisEngine build();
    }

    abstract EngineController getController();

    abstract Engine getEngine();

    @Override
    public void close() throws IOException {
        getEngine().close();
    }
}
