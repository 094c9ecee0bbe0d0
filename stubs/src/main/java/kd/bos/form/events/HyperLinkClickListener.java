// Stand-in for the platform class kd.bos.form.events.HyperLinkClickListener: told when a hyperlink cell is clicked.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
