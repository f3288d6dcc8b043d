package com.melbevo.greenbox.util.ThreadPool;

import com.melbevo.greenbox.util.Debug;

/**
 * A pool thread: takes the next item from the pool and hands it to its processor, for ever.
 */
public class ThreadPoolThread implements Runnable {

	private ThreadPool pool;
	private Processor processor;

	public ThreadPoolThread( ThreadPool pool, Processor processor ) {
		this.pool = pool;
		this.processor = processor;
	}

	public void run(){
		for(;;){
			Object obj = pool.get();
			try{
				processor.process( obj );
			}catch( Exception ee ){
				// One failed item does not end the thread.
				Debug.append("ThreadPoolThread: processing an item threw " + ee );
			}
		}
	}
}
