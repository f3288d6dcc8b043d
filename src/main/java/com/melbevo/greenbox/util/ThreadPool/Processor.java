package com.melbevo.greenbox.util.ThreadPool;

/**
 * Does the work for each item taken from a ThreadPool. One instance is made for each pool thread.
 */
public interface Processor {

	public void process( Object object );
}
