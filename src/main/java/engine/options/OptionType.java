/*
 * Kinds of engine option: check, spin, combo, button and string.
 */
package engine.options;

public enum OptionType
{
    CHECK, 
    SPIN, 
    COMBO, 
    BUTTON, 
    STRING;
}
