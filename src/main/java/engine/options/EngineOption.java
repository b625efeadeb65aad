/*
 * Base type for named engine settings. Each predicate matches the name exactly, with case and
 * spacing counted, so "multipv" does not satisfy isMultiPv. A null name makes every predicate
 * return false.
 */
package engine.options;

import java.io.Serializable;

public abstract class EngineOption implements Serializable {
    private String name;
    
    public EngineOption(final String name) {
        this.name = name;
    }
    
    public boolean isAnalyseMode() {
        return "UCI_AnalyseMode".equals(this.name);
    }
    
    public boolean isHash() {
        return "Hash".equals(this.name);
    }
    
    public boolean isTableMemory() {
        return "Table Memory".equals(this.name);
    }
    
    public boolean isMultiPv() {
        return "MultiPV".equals(this.name);
    }
    
    public boolean isOwnBook() {
        return "OwnBook".equals(this.name);
    }
    
    public boolean isPonder() {
        return "Ponder".equals(this.name);
    }
    
    public boolean isThreads() {
        return "Threads".equals(this.name);
    }
}
