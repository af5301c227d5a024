/*
 * Holds the context and change listener that every setup step uses for resources, broadcasts and
 * list refreshes.
 */
package com.belvomex.socketscan.home.setup;

import android.content.Context;
import android.support.annotation.NonNull;

abstract public class BaseSetupItem implements ISetupListItem {
    protected ISetupListItemListener mListener;
    protected Context mContext;

    public BaseSetupItem(@NonNull Context ctx, ISetupListItemListener listener) {
        mListener = listener;
        mContext = ctx;
    }
}
