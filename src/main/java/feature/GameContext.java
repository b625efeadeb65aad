package feature;

/**
 * The user's feature credits, the number the main screen's title shows.
 */
public class GameContext {
    /**
     * Volatile, so a value set on one thread is seen on others.
     */
    private volatile int gameNumber;

    public GameContext(int gameNumber) {
        this.gameNumber = gameNumber;
    }

    public int getGameNumber() {
        return gameNumber;
    }

    public void setGameNumber(int gameNumber) {
        this.gameNumber = gameNumber;
    }
}
