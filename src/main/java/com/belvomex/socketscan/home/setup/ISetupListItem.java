/*
 * Contract for one step shown in the setup list, plus the callback a step uses to request a
 * refresh.
 */
package com.belvomex.socketscan.home.setup;

public interface ISetupListItem {
    void open();
    void close();
    boolean isDone();
    boolean isEnabled();
    String getTitle();
    String getHelpText();
    String getExtendedHelpText();
    void onClick();

    interface ISetupListItemListener {
        void notifyItemChanged();
    }
}
