/*
 * Integer engine option with a current value and the bounds given at construction.
 */
package engine.options;

public class SpinOption extends EngineOption
{
    private int value;
    private int minValue;
    private int maxValue;
    
    public SpinOption(final String name, final int value, final int minValue, final int maxValue) {
        super(name);
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    
    public int getMaxValue() {
        return this.maxValue;
    }
    
    public int getMinValue() {
        return this.minValue;
    }
    
    /**
     * Stores the value as given. Nothing here checks it against minValue or maxValue, so callers
     * must keep it within range.
     */
    public void setValue(final int value) {
        this.value = value;
    }
    
    @Override
    public String toString() {
        return "SpinConfigurationOption{value=" + this.value + ", minValue=" + this.minValue + ", maxValue=" + this.maxValue + '}';
    }
}
