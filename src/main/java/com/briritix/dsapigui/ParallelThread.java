package com.briritix.dsapigui;

import com.briritix.swt.SWTTask;
import com.briritix.util.Logger;

/**
 * Class to provide an abstraction around SWT tasks.
 * This is a more simple version, that creates and immediately
 * starts a thread.  It provides lots of concise interfaces
 * to listen for exceptions, completion etc.
 */

public abstract class ParallelThread
{
	private static final Logger logger = Logger.getLogger();
	
	private Thread thread = null;
	
	// Limit concurrent threads
	private static long numConcurrentThreads = 0;
	/**
	 * The count is shared by all instances. start(false) still counts a thread but is never
	 * refused, so the total can exceed this limit.
	 */
	private static final long MAX_NUM_CONCURRENT_THREADS = 100;
	private synchronized static boolean incrementConcurrent(boolean enforceLimit)
	{
		if (enforceLimit && numConcurrentThreads >= MAX_NUM_CONCURRENT_THREADS)
		{
			return false;
		}
		else
		{
			numConcurrentThreads++;
			return true;
		}
	}
	private synchronized static void decrementConcurrent()
	{
		numConcurrentThreads--;
	}
	
	/**
	 * This method is called once on a background thread.
	 * It does not occur on the SWT GUI thread.
	 * It may not directly call any GUI functions.
	 */
	public abstract void background() throws Exception;
	
	/**
	 * This method is called on the GUI thread after the background
	 * task has completed without throwing an exception.
	 */
	public abstract void foreground() throws Exception;
	
	/**
	 * Any exception thrown by background() or foreground()
	 * will be given to this listener.  If exception()
	 * returns false, the exception will be rethrown unless it
	 * is an InterruptedException.
	 * The default behavior will always rethrow, which can
	 * be overriden in subclasses.
	 */
	public boolean exception(Exception e)
	{
		return false;
	}
	
	private Exception uncaught = null;
	
	/**
	 * Starts background() on a new daemon thread and then schedules
	 * foreground() on the GUI thread.
	 * @return false if the concurrency limit is enforced and has been reached
	 */
	public boolean start(boolean enforceLimit)
	{
		if (!incrementConcurrent(enforceLimit))
		{
			return false;
		}
		
		Runnable runnable = new Runnable() {
			public void run()
			{
				// background() and foreground() both lock this instance, so they never overlap,
				// and a value of uncaught set here is seen on the GUI thread.
				synchronized(ParallelThread.this)
				{
					try 
					{
						background();
					}
					catch (Exception e)
					{
						uncaught = e;
					}					
				}

				// Schedule foreground to run on GUI thread
				SWTTask.foregroundExec(new Runnable() {
					public void run()
					{
						boolean ranForeground = false;
						
						synchronized(ParallelThread.this)
						{
							if (uncaught == null)
							{
								try
								{
									foreground();
								}
								catch (Exception e)
								{
									uncaught = e;
								}
								ranForeground = true;
							}
							
							// An InterruptedException is dropped even when exception() returns
							// false. A background failure skips foreground() entirely.
							if (uncaught != null && !exception(uncaught) && !(uncaught instanceof InterruptedException))
							{
								// Rethrow
								throw logger.fatal("Uncaught exception in " + 
										(ranForeground ? "foreground" : "background")
										+ " thread:", uncaught);
							}
						}
					}
				});
				
				// Decremented right after the foreground step is scheduled, before it runs, so the
				// limit counts only background work.
				decrementConcurrent();
			}
		};
		
		thread = new Thread(runnable);
		// Daemon, so a running task does not keep the JVM alive at exit.
		thread.setDaemon(true);
		thread.start();
		
		return true;
	}
	
	/**
	 * Interrupts the background thread if it is still running.
	 */
	public void stop()
	{
		// Interrupting does not cancel the foreground step; it is still scheduled once
		// background() returns.
		if (thread != null && thread.isAlive())
		{
			thread.interrupt();
		}
	}
}
