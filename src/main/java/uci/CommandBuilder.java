package uci;

/**
 * Builds one UCI command line: the verb, then each added token or key/value pair in order,
 * separated by single spaces, e.g. "setoption name Hash value 4" or "go movetime 1000".
 */
public class CommandBuilder {
    private final StringBuilder command;

    public CommandBuilder(String verb) {
        this.command = new StringBuilder(verb);
    }

    public CommandBuilder param(String key, String value) {
        return add(key).add(value);
    }

    public CommandBuilder add(String token) {
        // Each token gets a space before it, so the verb needs no trailing space. A null token is
        // written as "null".
        command.append(' ').append(token);
        return this;
    }

    public String build() {
        return command.toString();
    }
}
