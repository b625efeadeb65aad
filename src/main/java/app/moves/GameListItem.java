package app.moves;

/**
 * Immutable row value with two display strings and an int result, which the adapter compares with
 * the selected ply.
 */
public class GameListItem {
    private final String firstName;
    private final String secondName;
    private final int result;

    public GameListItem(String firstName, String secondName, int result) {
        this.firstName = firstName;
        this.secondName = secondName;
        this.result = result;
    }

    public String getSecondName() {
        return secondName;
    }

    public String getFirstName() {
        return firstName;
    }

    public int getResult() {
        return result;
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
        return result == that.result &&
                (firstName != null ? firstName.equals(that.firstName) : that.firstName == null) &&
                (secondName != null ? secondName.equals(that.secondName) : that.secondName == null);
    }

    @Override
    public int hashCode() {
        // Example: both names null and result 5 give 31*(31*0+0)+5 = 5.
        int result1 = firstName != null ? firstName.hashCode() : 0;
        result1 = 31 * result1 + (secondName != null ? secondName.hashCode() : 0);
        result1 = 31 * result1 + result;
        return result1;
    }
}
