// Stand-in for the platform class kd.bos.form.field.events.AfterF7SelectListener: told after rows were picked in a base data picker.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
