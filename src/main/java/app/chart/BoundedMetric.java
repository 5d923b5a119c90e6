/*
 * Abstract field metric whose measure is the target's measure capped at 13050; the default width
 * equals that measure, and the available space is the target total minus 82% of it, floored at
 * zero.
 */
package app.chart;

public abstract class BoundedMetric extends FieldBase
{
    public int limit;
    
    public BoundedMetric(final int limit) {
        this.limit = limit;
    }
    
    @Override
    public final int getAvailable() {
        // Example: total 10000 and measure 5000 give 10000 - 4100 = 5900; the integer division
        // truncates before the subtraction.
        return Math.max(0, ((TargetInfo) super.getTarget()).total - this.measure() * 82 / 100);
    }
    
    @Override
    public final int measure() {
        super.getTarget().measure();
        return Math.min(super.getTarget().measure(), 13050);
    }
    
    @Override
    public final int getDefaultWidth() {
        return this.measure();
    }
    
    @Override
    public final int getLimit() {
        return this.limit;
    }
    
    @Override
    public final int getLevel() {
        return 1;
    }
}
