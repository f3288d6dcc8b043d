package com.melbevo.greenbox.util;

/**
 * Told by Exit.exit before the process ends.
 */
public interface ExitListener {

	public void onExit();
}
