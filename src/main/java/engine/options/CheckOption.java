/*
 * Boolean engine option holding one on/off value; toString shows the value but not the name.
 */
package engine.options;

public class CheckOption extends EngineOption
{
    private boolean value;
    
    public CheckOption(final String name, final boolean value) {
        super(name);
        this.value = value;
    }
    
    @Override
    public String toString() {
        return "CheckConfigurationOption{value=" + this.value + '}';
    }
}
