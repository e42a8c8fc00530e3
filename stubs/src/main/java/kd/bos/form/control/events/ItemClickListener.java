// Stand-in for the host platform's toolbar item click listener (kd.bos); not the platform's code.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
