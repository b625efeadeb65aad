package engines;

import java.util.Objects;

/**
 * One entry of the user's engine list: the engine's path, its name and whether it is the selected
 * one. Two entries are equal when path and name are.
 */
public class EngineConfig {
    private String path;
    private boolean selected;
    private String name;

    public EngineConfig(String path, boolean selected, String name) {
        this.path = path;
        this.selected = selected;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof EngineConfig))
            return false;
        EngineConfig other = (EngineConfig) o;
        return Objects.equals(path, other.path) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, name);
    }
}
