// Stand-in for the MaterialShowcaseView library's ShowcaseConfig: the settings a sequence gives
// each of its showcases.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    long getDelay() {
        return delay;
    }
}
