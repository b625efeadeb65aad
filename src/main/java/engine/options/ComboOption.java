/*
 * Engine option offering a fixed list of choices and a default. toString prints the choices and
 * the default, but not the name.
 */
package engine.options;

import java.util.Arrays;

public class ComboOption extends EngineOption
{
    private String[] options;
    private String defaultOption;
    
    public ComboOption(final String name, final String[] options, final String defaultOption) {
        super(name);
        this.options = options;
        this.defaultOption = defaultOption;
    }
    
    @Override
    public String toString() {
        return "ComboConfigurationOption{options=" + Arrays.toString(this.options) + ", defaultOption='" + this.defaultOption + '\'' + '}';
    }
}
