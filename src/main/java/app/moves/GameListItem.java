package app.moves;

/**
 * Immutable row value with two display strings and the game's number in its file, which the
 * adapter compares with the selected game's number.
 */
public class GameListItem {
    private final String firstName;
    private final String secondName;
    private final int gameNumber;

    public GameListItem(String firstName, String secondName, int gameNumber) {
        this.firstName = firstName;
        this.secondName = secondName;
        this.gameNumber = gameNumber;
    }

    public String getSecondName() {
        return secondName;
    }

    public String getFirstName() {
        return firstName;
    }

    public int getGameNumber() {
        return gameNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GameListItem that = (GameListItem) o;

        // A null name equals only null; equals and hashCode use the same three fields.
        return gameNumber == that.gameNumber &&
                (firstName != null ? firstName.equals(that.firstName) : that.firstName == null) &&
                (secondName != null ? secondName.equals(that.secondName) : that.secondName == null);
    }

    @Override
    public int hashCode() {
        // Example: both names null and game number 5 give 31*(31*0+0)+5 = 5.
        int result = firstName != null ? firstName.hashCode() : 0;
        result = 31 * result + (secondName != null ? secondName.hashCode() : 0);
        result = 31 * result + gameNumber;
        return result;
    }
}
