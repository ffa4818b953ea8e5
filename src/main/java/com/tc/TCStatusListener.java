/*
 * Used by the sign-in, posting and fragment-init callbacks of these classes.
 */
package com.tc;

/** Callback for an asynchronous job: whether it worked, and what it hands back (or null). */
public interface TCStatusListener {

	public void onTCStatus(boolean status, Object obj);
}
