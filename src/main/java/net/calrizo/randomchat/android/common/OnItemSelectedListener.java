/*
 * Callback that receives the chosen menu label and a lock flag, 1 or 0.
 */
package net.calrizo.randomchat.android.common;

public interface OnItemSelectedListener {
    public void onItemSelected(String label, int isLock);
}
