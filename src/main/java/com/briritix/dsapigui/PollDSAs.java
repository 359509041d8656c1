package com.briritix.dsapigui;

import com.briritix.dsapi.BadAddressException;
import com.briritix.dsapi.DirectorySession;
import com.briritix.dsapi.IndicationException;
import com.briritix.dsapi.NativeLibraryException;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.NotImplementedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This class is a wrapper around checking for the existence of DSAs.
 * It runs in the background and notifies callbacks of completion.
 * A check of an address that is already in progress is shared
 * between all interested callbacks.
 */
public class PollDSAs
{
	/**
	 * pollStarting runs on the checking thread, pollComplete on the GUI thread, and pollCancelled
	 * on whichever thread calls stopChecks.
	 */
	public interface PollDSACallback 
	{
		public void pollStarting(String address, int checkID);
		public void pollCancelled(String address, int checkID);
		public void pollComplete(String address, int checkID, boolean online);
	}
	
	private PollDSAs() {}
	
	private static class OutstandingCheck
	{
		public ParallelThread parallelThread;
		// We may have one or more clients that are all interested in this address
		public List<PollDSACallback> clients;
		// The identifier that clients are given in the callbacks for this check
		public int refID;

		public OutstandingCheck(ParallelThread parallelThread, PollDSACallback client, int refID)
		{
			this.parallelThread = parallelThread;
			this.refID = refID;
			
			this.clients = new Vector<PollDSACallback>();
			this.clients.add(client);
		}
	}
	
	/**
	 * At most one check per address. Every read and write of this map, and of operationCount,
	 * happens while holding the map's lock.
	 */
	private static HashMap<String, OutstandingCheck> checksInProgress = new HashMap<String, OutstandingCheck>();
	private static int operationCount = 0;
	
	/**
	 * Check the status of the given DSAs, notifying the client as each operation completes.
	 * 
	 * This class keeps a reference to the client if a check is initiated, so
	 * cancelling checks using {@link #stopChecks(PollDSACallback)} is advised if the
	 * returned object is no longer in scope.
	 * 
	 * @param urls the hosts to check
	 * @param callback the client to notify of completed checks
	 */
	public static PollDSACallback check(Set<String> urls, PollDSACallback callback)
	{
		Set<String> uncheckedUrls = new HashSet<String>();
		
		synchronized (checksInProgress) {
			for (final String url : urls)
			{
				OutstandingCheck check = checksInProgress.get(url);
				
				// A client already waiting on an address is appended again, so it is notified once
				// per copy.
				if (check != null)
				{
					// Another callback is already interested in this address. Append client.
					check.clients.add(callback);
				}
				else
				{
					// Add to new addresses to run
					uncheckedUrls.add(url);
				}
			}
			if (uncheckedUrls.isEmpty()) {
				/* Done already. Nothing to keep track of. */
				return callback;
			}
		
			for (final String url : uncheckedUrls)
			{
				final int refID = operationCount++;
				
				ParallelThread thread = new ParallelThread() {
					boolean online = false;
					// Set if the thread was interrupted (the check was stopped) after the check finished
					boolean bgThreadIsInterrupted = false;
					public void background() throws InterruptedException
					{
						this.online = false;
						
						try
						{
							/* Open and immediately close a connection. */
							DirectorySession dsession = new DirectorySession(url);
							// Only the client that started the check gets pollStarting; clients
							// appended later do not. It is not sent if creating the session fails.
							callback.pollStarting(url, refID);
							dsession.bind(null);
							dsession.unbind();
							this.online = true;
							// Reading the interrupt flag clears it and records whether stop() hit
							// a successful check. Failed checks leave the flag false and rely on
							// the refID test in foreground().
							bgThreadIsInterrupted = Thread.interrupted();
						}
						catch (NotBoundException nbe)
						{
							// Not bound, so offline
						}
						catch (BadAddressException bae)
						{
							// Bad URL, so offline
						}
						catch (NativeLibraryException nle)
						{
							// Ignore
						}
						catch (IndicationException ie)
						{
							// The DSA answered with this indication, so we are online
							if (ie.getErrorValue() == 24)
							{
								this.online = true;
								bgThreadIsInterrupted = Thread.interrupted();
							}
						}
						catch (NotImplementedException nie)
						{
							// We can't accurately check, so do nothing
						}
					}
					public void foreground()
					{
						OutstandingCheck oc = null; 
						
						synchronized (checksInProgress) {
						    if (bgThreadIsInterrupted) {
						    	/* The check was stopped; do not notify anyone. */
						    	return;
						    }
							
						    oc = checksInProgress.get(url);
						    // A stopped check has lost its entry, and a newer check on the same
						    // address carries a different refID, so a stale completion cannot
						    // consume it.
						    if (oc == null || oc.refID != refID) {
						    	/* This check was stopped; any entry for the address belongs to a newer check. */
						    	return;
						    }
						    checksInProgress.remove(url);
						}// synchronized block
						
						// Clients are notified outside the lock. The entry has already left the
						// map, so stopChecks cannot change this client list meanwhile.
						if (oc != null && !oc.clients.isEmpty()) {
							/* Notify clients of completed operation */
							for ( PollDSACallback client : oc.clients )
							{
								client.pollComplete(url, refID, online);
							}
						}
					}
				};
				
				OutstandingCheck oc = new OutstandingCheck(thread, callback, refID);
				
				// Registered under the lock before the thread starts, so foreground(), which needs
				// the same lock, finds this entry unless the check was stopped.
				checksInProgress.put(url, oc);
				
				// Passing false means the concurrency limit is not applied, so every address gets
				// its own thread.
				thread.start(false);
			}
		} // synchronized block (checksInProgress)

		return callback;
	}
	
	/** Stop all running checks and remove potential clients. */
	public static void stopAllChecks() {
		synchronized (checksInProgress) {
			/* Loop through all cancel all checks */
			for  (String address : checksInProgress.keySet()) {
				OutstandingCheck oc = checksInProgress.get(address);
				if (oc != null) {
					ParallelThread pt = oc.parallelThread;
					if (pt != null) {
						pt.stop(); // cancel
					}
				}
			}
			// Unlike stopChecks, no client receives pollCancelled here. The stopped threads find
			// no entry of their own in foreground() and stay silent.
			checksInProgress.clear();
			/* Now that all ongoing operations have been cancelled, no client
			 * will be notified of the completion.  Destroying the set of
			 * in-progress checks ensures easy subsequent checks.
			 */
		}
	}
	
	/**
	 * Stops all running checks on behalf of the client specified as a parameter.
	 * Any checks that are no longer waiting for notifications are stopped as well.
	 * @param callback the client whose operations to cancel.
	 */
	public static void stopChecks(PollDSACallback callback)
	{
		if ( null == callback ) {
			/* No client specified. Nothing to stop. */
			return;
		}
		
		synchronized (checksInProgress) {
			/* Loop through all, so they know that the checks are cancelled */
			
			Set<String> urlsToRemove = new HashSet<String>();
			
			for (String url : checksInProgress.keySet())
			{
				OutstandingCheck oc = checksInProgress.get(url);
				
				if (oc != null)
				{
					List<PollDSACallback> clients = oc.clients;
					/* Remove client, and notify it that the check is canceled */
					while ( clients.contains(callback) ) {
						callback.pollCancelled(url, oc.refID);
						clients.remove(callback);
					}
					if (clients.isEmpty()) {
						ParallelThread pt = oc.parallelThread;
						if (pt != null) {
							pt.stop(); // cancel
						}
						// Removal waits until the loop ends, because changing the map while
						// iterating keySet() would throw ConcurrentModificationException.
						urlsToRemove.add(url);
					}
				}
			}
			
			for ( String url : urlsToRemove ) {
				checksInProgress.remove(url);
			}
		
		}// synchronized block
	
	}
}
