/*
 * Declares a generic holder whose value of type T can be read and replaced.
 */
package com.caltaria.android.ui.keyguard;

interface Mutable<T> {
    T getValue();

    void setValue(T e);

}
