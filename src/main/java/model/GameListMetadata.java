package model;

/**
 * The saved state of the game list: the PGN file's path, its number of games and the number of
 * the game shown; all three take part in equals and hashCode.
 */
public class GameListMetadata {

    private String filePath;
    private int gameNumber;
    private int gameCount;

    public String getFilePath() {
        return filePath;
    }

    public int getGameNumber() {
        return gameNumber;
    }

    public int getGameCount() {
        return gameCount;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setGameNumber(int gameNumber) {
        this.gameNumber = gameNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requires the exact same class, so a subclass instance never equals a GameListMetadata.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GameListMetadata that = (GameListMetadata) o;

        if (gameCount != that.gameCount) {
            return false;
        }

        if (gameNumber != that.gameNumber) {
            return false;
        }

        // Two entries with a null path are equal if both numbers match.
        return filePath != null ? filePath.equals(that.filePath) : that.filePath == null;
    }

    public void setGameCount(int gameCount) {
        this.gameCount = gameCount;
    }

    /**
     * Mutable fields feed the hash, so changing a key after it is placed in a HashMap or HashSet
     * makes it unfindable.
     */
    @Override
    public int hashCode() {
        // Example: a null path, gameCount 3 and gameNumber 2 give 31 * (31 * 0 + 3) + 2 = 95.
        int result = filePath != null ? filePath.hashCode() : 0;
        result = 31 * result + gameCount;
        result = 31 * result + gameNumber;
        return result;
    }

}
