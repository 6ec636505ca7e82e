package com.pelnemex.mvpframe.databind;

/**
 * Binds data to the view delegate of a DataBindActivity, which creates it in createDataBinder.
 */
public interface DataBinder {
}
