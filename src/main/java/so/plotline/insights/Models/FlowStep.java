/*
 * A flow step is only its list of layouts, which asset collection walks in order.
 */
package so.plotline.insights.Models;

import java.util.List;

public class FlowStep {
    public List<StepLayout> layouts;
}
