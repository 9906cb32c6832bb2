// Stand-in for the HR platform's permission dimension values result, for running here.
package kd.hr.hbp.common.model;

import java.util.List;

public class DimValueResult {

    private final boolean hasAllDimValue;

    private final List<Long> dimValues;

    public DimValueResult(boolean hasAllDimValue, List<Long> dimValues) {
        this.hasAllDimValue = hasAllDimValue;
        this.dimValues = dimValues;
    }

    public boolean isHasAllDimValue() {
        return hasAllDimValue;
    }

    public List<Long> getDimValues() {
        return dimValues;
    }

    @Override
    public String toString() {
        return "DimValueResult{hasAllDimValue=" + hasAllDimValue + ", dimValues=" + dimValues + "}";
    }
}
