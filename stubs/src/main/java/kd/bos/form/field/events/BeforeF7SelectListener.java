// Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectListener: told before a base data picker opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
