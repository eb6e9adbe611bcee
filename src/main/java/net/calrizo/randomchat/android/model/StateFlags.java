/*
 * Mutable holder that pairs an on/off flag with an integer level.
 */
package net.calrizo.randomchat.android.model;

public class StateFlags {
	public boolean enabled;
	public int level;
}
