/*
 * Builds an EngineController from five providers. get pulls one object from each provider, casts
 * it to the type the controller needs and passes them on through createEngine, which can also be
 * called directly with ready objects.
 */
package analysis;

import analysis.Factory;
import game.GameSource;
import inject.Provider;
import notification.ContentIntentFactory;
import notification.NotificationSetup;
import runner.AnalysisRunner;

public final class EngineProvider implements Factory {
    private final Provider gameProvider;
    private final Provider variationProvider;
    private final Provider runnerProvider;
    private final Provider components;
    private final Provider setupProvider;

    public EngineProvider(Provider gameProvider, Provider variationProvider, Provider runnerProvider, Provider components,  Provider setupProvider) {
        this.gameProvider = gameProvider;
        this.variationProvider = variationProvider;
        this.runnerProvider = runnerProvider;
        this.components = components;
        this.setupProvider = setupProvider;
    }

    public static EngineProvider create(Provider gameProvider, Provider variationProvider, Provider runnerProvider, Provider components, Provider setupProvider) {
        return new EngineProvider(gameProvider, variationProvider, runnerProvider, components, setupProvider);
    }

    public static EngineController createEngine(GameSource game, GameSource variation, AnalysisRunner runner, ContentIntentFactory notiFactory, NotificationSetup setup) {
        return new EngineController(game, variation, runner, notiFactory, setup);
    }

    @Override 
    public EngineController get() {
        // Each call asks every provider afresh, so whether controllers share their game, runner or
        // notification parts depends on those providers. A provider that returns the wrong type
        // fails here with a ClassCastException.
        return createEngine((GameSource) gameProvider.get(), (GameSource) variationProvider.get(), (AnalysisRunner) runnerProvider.get(), (ContentIntentFactory) components.get(), (NotificationSetup) setupProvider.get());
    }
}
