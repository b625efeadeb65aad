/*
 * Free-text engine option storing only a default value; toString omits the option's name.
 */
package engine.options;

public class StringOption extends EngineOption
{
    private String defaultValue;
    
    public StringOption(final String name, final String defaultValue) {
        super(name);
        this.defaultValue = defaultValue;
    }
    
    @Override
    public String toString() {
        return "StringConfigurationOption{defaultValue='" + this.defaultValue + '\'' + '}';
    }
}
