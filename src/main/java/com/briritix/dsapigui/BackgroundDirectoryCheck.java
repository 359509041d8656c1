package com.briritix.dsapigui;

import com.briritix.dsapi.CommonArgs;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.BindProfileAddress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * A class which checks on a separate thread (asynchronously) what sort of
 * directory is at an address.
 * 
 * <p>This class has the advantage than when failing to contact a server, the
 * thread will continue to wait until a connection is either successfully
 * established or more likely a timeout event occurs. When running on the UI
 * thread, this is not ideal.
 * 
 * <p>The class stores bind profile information in a private {@link HashMap} and
 * when a check is complete, the request is removed from it.
 * 
 */
public class BackgroundDirectoryCheck {

	/**
	 * A dictionary for matching BindHandlers to a list of callbacks waiting for
	 * success or failure when asynchronously testing each Directory.
	 */
	private static volatile HashMap<String, LinkedList<Check>> currentChecks =  new HashMap<String, LinkedList<Check>>();

	/**
	 * A basic data class for when a check is in progress.
	 */
	private static class Check {
		/**
		 * @param newcallback the callback to invoke when the check is complete
		 * @param newid the id of the check
		 */
		public Check(IBackgroundDirectoryCheckCallback newcallback, long newid) {
			// Check is a plain holder; its fields are set once here and only read afterwards.
			callback = newcallback;
			id = newid;
		}
		
		public IBackgroundDirectoryCheckCallback callback;
		public long id;
	};

	/**
	 * Read and written only while currentChecks is locked, so each check gets a distinct id.
	 */
	static private volatile long checkCount = 0;

	/**
	 * Creates a check for the given callback with the next check id. The id
	 * -1 is skipped, as it is used to signal that no check was added.
	 * 
	 * @param callback
	 * @return the new check
	 */
	private static Check createCheck(IBackgroundDirectoryCheckCallback callback) {
				// Only called with currentChecks locked, so this increment does not race. After
				// Long.MAX_VALUE it wraps to Long.MIN_VALUE and counts up again, and -1 is skipped
				// so it stays free for "rejected".
				++checkCount;
				if (checkCount == -1)
						++checkCount;
				return new Check(callback,checkCount);
	}


	/**
	 * Number of outstanding ongoing checks
	 */
	private static volatile long numOngoingChecks = 0;

	/**
	 * Max number of simultaneous checks
	 */
	private static final long MAX_NUM_ONGOING_CHECKS = 100;

	/**
	 * Asynchronously check if it is a directory
	 * 
	 * <p>We do this because starting a directory check on the UI thread could
	 * result in freezing. This is acceptable if we know that the directory is
	 * there (if other helper methods are used to find the result). If you are
	 * not sure of the kind of directory there is ({@link BindProfileHandler}
	 * in use or similar) you will want to use this method.
	 * 
	 * <p>If there is already a check for the same bind profile in progress then
	 * no new check is started; the callback is added to those invoked when the
	 * pending check completes.
	 * 
	 * @return the id of the check, or -1 if the limit is enforced and too many
	 *         checks are already ongoing
	 */
	public static long addCheck(final BindProfileAddress bpa,
		IBackgroundDirectoryCheckCallback callback,
		boolean enforceLimit) {
		// This lock guards the map, every list in it, checkCount and numOngoingChecks. The worker
		// thread takes the same lock before it reads and removes its entry.
		synchronized (currentChecks) {
			// Addresses are matched by toString(), so two addresses with the same string share one
			// connection attempt.
			LinkedList<Check> checkList = currentChecks.get(bpa.toString());
			if (checkList != null) {
				// already a call pending for that bind profile, add the
				// callback to the list of handlers
				checkList.add(createCheck(callback));
				// Still under the lock, so checkCount is the id of the check just added.
				return checkCount;
			}
			// The limit counts only worker threads. Joining a pending check above always succeeds,
			// even when the limit is reached.
			if (enforceLimit && numOngoingChecks >= MAX_NUM_ONGOING_CHECKS) {
				return -1;
			}
			// no call pending, so make one
			checkList = new LinkedList<Check>();
			checkList.add(createCheck(callback));
			// Registered before the thread starts, so later callers for this address join this
			// list instead of starting a second thread.
			currentChecks.put(bpa.toString(), checkList);
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					DSAPIException error = null;
					boolean isDirectoryThere = false;
					BriritixDirectorySession.DsaVersion dsaVersion = null;
					DN serverDN = null;
					List<DN> namingContexts = new ArrayList<DN>();
					boolean isAD = false;
					
					try {
						BriritixDirectorySession session = new BriritixDirectorySession(
							bpa.getStringRepresentation());
						CommonArgs args = new CommonArgs();
						args.setDisableVerification(true);
						session.bind(args);
						// Set straight after the bind. If a later query throws, the callback gets
						// isDirectoryThere true together with an error and partly filled results.
						isDirectoryThere = true;
						dsaVersion = session
							.getDsaVersion();
						serverDN = session
							.getDirectoryServerDN();
						for (DN dn : session
							.getNamingContexts())
						{
							namingContexts.add(dn);
						}
						isAD = session.isActiveDirectory();
						session.unbind();

					} catch (DSAPIException e) {
						error = e;
					}

					// store a copy of the args for use in the callback
					// must be final for inner class access
					final boolean isDirectoryThereFinal = isDirectoryThere;
					// A result is always built. On failure the fields stay null, an empty list and
					// false.
					DirectoryCheckResult res = new DirectoryCheckResult();
					res.dsaVersion = dsaVersion;
					res.dsaDN = serverDN;
					res.namingContexts = namingContexts;
					res.isAD=isAD;
					final DirectoryCheckResult directoryChecks = res;
					final DSAPIException finalError = error;

					// invoke the callback (on the UI thread)
					synchronized (currentChecks) {
                        // asyncExec only queues the callbacks; they run on the UI thread after
                        // this lock is released. Each gets its own check id.
                        for (final Check ck : currentChecks.get(bpa.toString())) {
                            Display.getDefault().asyncExec(new Runnable() {
                                @Override
                                public void run() {
                                    ck.callback.checkIsComplete(ck.id, bpa, isDirectoryThereFinal,
                                            directoryChecks, finalError);
                                }
                            });
                        }

						// remove request from dictionary
						currentChecks.remove(bpa.toString());
						// Guards against going below zero.
						if(numOngoingChecks > 0)
								--numOngoingChecks;
					}
				}
			};
			Thread thread = new Thread(runnable);
			// Daemon, so a connection still waiting for its timeout does not keep the JVM alive.
			thread.setDaemon(true);
			// clean up happens after the runnable has died, so we don't
			// need to join the thread.
			thread.start();
			// Counted after start() but still under the lock. The worker's decrement needs the
			// same lock, so it cannot run before this increment.
			if (numOngoingChecks < Long.MAX_VALUE)
				++numOngoingChecks;
			return checkCount;
		}
	}

	/**
	 * Results from a directory check
	 */
	
	static public class DirectoryCheckResult {
		public BriritixDirectorySession.DsaVersion dsaVersion;
		public DN dsaDN;
		public List<DN> namingContexts;
		public boolean isAD;
	}
	
	/**
	 * A callback interface for asynchronously determining the type of directory
	 * at an address.
	 */
	public interface IBackgroundDirectoryCheckCallback {
		/**
		 * Called when a check is complete
		 * @param isDirectoryThere
		 *            if a directory is at the address
		 * @param resp
		 *            all the details of the DIT (its fields are left unset
		 *            if a directory could not be contacted at that location)
		 * @param error
		 *            an error code (if applicable)
		 * @param checkId the id returned when the check was enqueued.
		 */
		void checkIsComplete(long checkId,
			BindProfileAddress bpa,
			boolean isDirectoryThere,
			DirectoryCheckResult resp,
			DSAPIException error);
	}

}
