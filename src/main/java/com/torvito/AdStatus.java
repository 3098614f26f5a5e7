package com.torvito;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * An ad's status. A setter fires its property ("showed", "clicked", "closed") only when the value
 * changes; reset() clears all three without firing, so the next ad's events fire again.
 */
public class AdStatus {
    private final PropertyChangeSupport mChangeSupport = new PropertyChangeSupport(this);
    private boolean mShowed, mClicked, mClosed;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mChangeSupport.addPropertyChangeListener(listener);
    }

    private boolean change(String property, boolean oldValue, boolean newValue) {
        mChangeSupport.firePropertyChange(property, oldValue, newValue);
        return newValue;
    }

    public void setShowed(boolean showed) {
        mShowed = change("showed", mShowed, showed);
    }

    public void setClicked(boolean clicked) {
        mClicked = change("clicked", mClicked, clicked);
    }

    public void setClosed(boolean closed) {
        mClosed = change("closed", mClosed, closed);
    }

    public void reset() {
        mShowed = false;
        mClicked = false;
        mClosed = false;
    }
}
