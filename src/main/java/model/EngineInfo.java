package model;

import java.util.ArrayList;
import java.util.List;

import engine.options.EngineOption;

/**
 * What a UCI engine tells about itself in answer to "uci" (its name, author and options), and the
 * path it was started from.
 */
public class EngineInfo {
    private String name;
    private String author;
    private String path;
    /**
     * Kept in the order added; getOptions hands out this live list, not a copy.
     */
    private final List<EngineOption> options = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void addOption(EngineOption option) {
        options.add(option);
    }

    public List<EngineOption> getOptions() {
        return options;
    }
}
