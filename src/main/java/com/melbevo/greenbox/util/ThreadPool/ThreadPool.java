package com.melbevo.greenbox.util.ThreadPool;

import com.melbevo.greenbox.util.Debug;

import java.util.LinkedList;

/**
 *
 * A simple thread pool class.
 *
 */
public class ThreadPool {

	/**
	 * @param threadCount The number of threads in the pool
	 *
	 * @param processorClass The Class of the processor instantiated
	 * once for each pool thread.
	 */
	public ThreadPool( int threadCount, Class processorClass ) {
		Processor proc;

		if( threadCount<=0 ){
			Debug.append("ThreadPool constructor called with invalid thread count: "
				+threadCount );
			// A count of zero or less becomes one thread.
			threadCount=1;
		}
		poolSize = threadCount;

		if( processorClass==null
		    || Processor.class.isAssignableFrom(processorClass)==false ){
			Debug.append("ThreadPool constructor called with invalid processor: \""
				+(processorClass==null ? null : processorClass.getName())+"\"." );
			poolSize = 0;
			return;
		}

		for( int ii=0; ii<threadCount; ii++ ){
			proc=null;
			try{
				proc = (Processor)processorClass.newInstance();
				// Each thread gets its own processor instance.
				new Thread( new ThreadPoolThread( this, proc ) ).start();
			}catch( Exception ee ){
				// isIdle counts only the threads that were started.
				poolSize--;
				Debug.append("ThreadPool constructor cannot instantiate \""+
					processorClass.getName()+"\".\n\t" +ee.getMessage() );
			}
		}
		return;
	}

	/**
	 * True when the queue is empty and every pool thread is waiting.
	 */
	public boolean isIdle(){
		boolean rval=false;
		synchronized(pool){
			rval = pool.size()==0 && numWaiting==poolSize;
		}
		return rval;
	}

	// No default constructor
	private ThreadPool(){}
	private LinkedList pool = new LinkedList();
	private int poolSize;
	private int numWaiting=0;
	public void add( Object obj ){
		synchronized( pool ){
			// Appending at the end while get takes index 0 keeps jobs first in, first out.
			pool.add( pool.size(), obj );
			pool.notifyAll();
		}
		return;
	}

	/*
	* Remove a job from the queue.  This will not cause any
	* computational job involving the queue entry to be halted.
	* It will only prevent execution of the job if it has not
	* already started to execute.
	*/
	public boolean remove( Object obj ){
		boolean rval=false;
		synchronized(pool){
			// Removes only the first entry equal to obj.
			rval=pool.remove(obj);
		}
		return rval;
	}

	////////////////////////////////////////////////////////////////////////
	// Methods invoked by the pool threads
	////////////////////////////////////////////////////////////////////////

	// Invoked by the thread class
	// Remove an object from the pool
	protected Object get(){
		Object obj=null;
		synchronized(pool){
			// Loop rather than test once: notifyAll wakes every waiting thread, but only the first
			// to run takes the job, so the others find the queue empty and wait again.
			while(pool.isEmpty()){
				// Counted only while blocked, so isIdle sees every thread waiting only when all
				// have nothing to do.
				numWaiting++;
				try{
					pool.wait();
				}catch( InterruptedException ee ){
					// An interrupt is logged and swallowed; the thread goes back to waiting.
					Debug.append("ThreadPool.get() was interrupted." +
					    "\n" + ee.getMessage() );
				}
				numWaiting--;
			}
			obj = pool.remove(0);
		}
		return obj;
	}
}
