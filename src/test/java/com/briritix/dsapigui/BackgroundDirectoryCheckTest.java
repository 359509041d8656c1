/*
 * Tests the two background checks of a directory address against the in-process directory
 * TestSupport starts and against a port where nothing listens. BackgroundDirectoryCheck must call
 * back on the display's thread, with the bound directory's DN, naming contexts and version, or
 * else with the bind error. PollDSAs must report each address as online or not, report a poll as
 * cancelled when it is stopped, and send nothing after that. Each wait runs the display's events
 * through waitUntil, so that results posted to the UI thread get delivered.
 */
package com.briritix.dsapigui;

import static com.briritix.dsapigui.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.briritix.dsapi.DN;
import com.briritix.dsapi.NotBoundException;
import com.briritix.dsapi.internal.BriritixDirectorySession.DsaVersion;
import com.briritix.dsapi.syntax.BindProfileAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.briritix.standin.StandInDirectory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class BackgroundDirectoryCheckTest {

	@Test
	void checksReportWhatTheDirectoryHoldsOnTheUIThread() throws Exception {
		List<Object[]> results = new ArrayList<Object[]>();
		// The callback keeps the address, whether a directory answered, the response and the
		// error, and asserts that it runs on the display's thread.
		BackgroundDirectoryCheck.IBackgroundDirectoryCheckCallback callback = (id, bpa, there, resp, error) -> {
			assertSame(Display.getDefault().getThread(), Thread.currentThread());
			results.add(new Object[] { bpa, there, resp, error });
		};
		BindProfileAddress live = new BindProfileAddress(new PresentationAddress(address()));
		BindProfileAddress dead = new BindProfileAddress(new PresentationAddress(deadAddress()));
		BackgroundDirectoryCheck.addCheck(live, callback, false);
		BackgroundDirectoryCheck.addCheck(dead, callback, false);
		// Both checks run at once and either may finish first, so the loop below matches each
		// result to its address by identity rather than by order.
		waitUntil(() -> results.size() == 2);

		for (Object[] r: results) {
			BackgroundDirectoryCheck.DirectoryCheckResult resp = (BackgroundDirectoryCheck.DirectoryCheckResult) r[2];
			if (r[0] == live) {
				assertEquals(true, r[1]);
				assertEquals(new DN(StandInDirectory.DSA_DN), resp.dsaDN);
				assertEquals(Arrays.asList(new DN("c=GB")), resp.namingContexts);
				assertEquals(DsaVersion.CURRENT, resp.dsaVersion);
				assertFalse(resp.isAD);
			} else {
				// Nothing listens at the dead address, so the bind fails with NotBoundException
				// and the response is not examined.
				assertEquals(false, r[1]);
				assertTrue(r[3] instanceof NotBoundException);
			}
		}
	}

	/**
	 * Records, per address, the check ID each poll started and finished with and whether it found
	 * the directory online; cancelled lists the addresses in the order they were reported stopped.
	 */
	private static class Polls implements PollDSAs.PollDSACallback {
		final Map<String, Boolean> complete = new ConcurrentHashMap<String, Boolean>();
		final Map<String, Integer> startedID = new ConcurrentHashMap<String, Integer>();
		final Map<String, Integer> completeID = new ConcurrentHashMap<String, Integer>();
		final List<String> cancelled = new ArrayList<String>();

		public void pollStarting(String address, int checkID) {
			startedID.put(address, checkID);
		}

		public void pollCancelled(String address, int checkID) {
			cancelled.add(address);
		}

		public void pollComplete(String address, int checkID, boolean online) {
			complete.put(address, online);
			completeID.put(address, checkID);
		}
	}

	@Test
	void pollsTellWhichDirectoriesAreOnlineUntilStopped() throws Exception {
		Display.getDefault(); // the UI thread is this one, not the first poll's
		String live = address(), dead = deadAddress();
		Polls polls = new Polls();
		PollDSAs.check(new HashSet<String>(Arrays.asList(live, dead)), polls);
		waitUntil(() -> polls.complete.size() == 2);
		assertEquals(true, polls.complete.get(live));
		assertEquals(false, polls.complete.get(dead));

		// stopChecks stops only the polls of the callback given, and it reports each of them as
		// cancelled before it returns, as the next assertion shows; stopAllChecks stops all that
		// remain.
		Polls stopped = new Polls();
		PollDSAs.check(new HashSet<String>(Arrays.asList(live)), stopped);
		PollDSAs.stopChecks(stopped);
		assertEquals(Arrays.asList(live), stopped.cancelled);
		Polls all = new Polls();
		PollDSAs.check(new HashSet<String>(Arrays.asList(live)), all);
		PollDSAs.stopAllChecks();
		// Runs the events for a full second, so that any completion still queued would have
		// arrived before the maps are checked to be empty.
		long end = System.currentTimeMillis() + 1000;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertTrue(stopped.complete.isEmpty());
		assertTrue(all.complete.isEmpty());
	}

	/**
	 * A poll that was stopped must not report into a new poll of the same address.
	 */
	@Test
	void aStoppedPollLeavesANewPollOfTheSameAddressAlone() throws Exception {
		Display.getDefault(); // the UI thread is this one, not the first poll's
		String dead = deadAddress();
		Polls stopped = new Polls(), again = new Polls();
		PollDSAs.check(new HashSet<String>(Arrays.asList(dead)), stopped);
		PollDSAs.stopChecks(stopped);
		Thread.sleep(500);
		PollDSAs.check(new HashSet<String>(Arrays.asList(dead)), again);
		waitUntil(() -> again.completeID.containsKey(dead));
		// Equal IDs show that the completion belongs to this poll's own start and not to the
		// stopped one.
		assertEquals(again.startedID.get(dead), again.completeID.get(dead));
		assertEquals(false, again.complete.get(dead));
		assertTrue(stopped.complete.isEmpty());
	}
}
