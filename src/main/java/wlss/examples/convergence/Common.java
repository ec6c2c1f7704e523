/*
 * Keeps a set of (application session id, SIP session id) pairs and, when a profile name arrives,
 * sends a NOTIFY carrying that name in a profile-name header over each registered SIP session that
 * can still be found. register adds pairs and fireNotifications walks them, both under the set's
 * lock, and the walk drops pairs whose sessions no longer resolve. The static SipSessionsUtil must
 * be set first, or fireNotifications throws ServletException.
 */
package wlss.examples.convergence;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipSessionsUtil;

public final class Common {
	
	private static final boolean VERBOSE = Boolean.getBoolean("wlss.examples.verbose");
	
	/**
	 * Each entry is a two-element list, so registering the same pair twice keeps only one entry
	 * through list equality.
	 */
	private final HashSet<List<String>> ids = new HashSet<List<String>>();
	
	private static SipSessionsUtil util;
	

	public void fireNotifications(String name) throws ServletException, IOException {
		log("MDB>: Received profile modification notification for: " + name);
		if (util == null) {
			log("MDB>: The SipSessionsUtil utility has not been initialized yet!");
			throw new ServletException("javax.servlet.sip.SipSessionsUtil has " +
					"not been initialized yet!");
		}
		log("MDB>: Checking app session ids for sending notifications. Total ids=" + ids.size());
		// Holds the last send failure so one failed NOTIFY does not stop the rest; it is rethrown
		// only after every pair has been tried.
		IOException failed = null;
		synchronized (ids) {
			Iterator<List<String>> iter = ids.iterator();
			while (iter.hasNext()) {
				// pair[0] is the application session id and pair[1] the SIP session id, in the
				// order register stores them.
				String[] pair = iter.next().toArray(new String[2]);
				SipApplicationSession as = util.getApplicationSessionById(pair[0]);
				if (as == null) {
					log("MDB>: AppSession with id: " + pair[0] + " is invalid now");
					// Removing through the iterator keeps the walk valid, while removing from the
					// set directly would make the next step throw ConcurrentModificationException.
					iter.remove();
				} else {
					SipSession ss = getSipSession(as, pair[1]);
					if (ss==null) {
						log("MDB>: Session with id: " + pair[1] + " is invalid now");
						iter.remove();						
					} else {
						// Create and send SIP NOTIFY
						SipServletRequest notify = ss.createRequest("NOTIFY");
						ss.setHandler("myservlet");
						notify.setHeader("profile-name", name);
						try {
							notify.send();
						} catch (IOException e) {
							failed = e;
							continue;
						}
						log("MDB>: NOTIFY sent using session: " + ss);
					}
				}
			}
		}
		if (failed != null) throw failed;
	}

	/** Searches the app session for the specified session id.
	 */
	private SipSession getSipSession(SipApplicationSession as,	String id) {
		// Linear scan over the application session's SIP sessions; the result is null when none
		// has the given id.
		Iterator iter = as.getSessions("SIP");
		while (iter.hasNext()) {
			SipSession ss = (SipSession) iter.next();
			if (ss.getId().equals(id)) return ss;
		}
		return null;
	}
	
	public void register(String asId, String ssId) {
		synchronized(ids) {
			if (VERBOSE) System.out.println("MDB>: Registering: asId:" + asId + " ssId:" + ssId);
			ids.add(Arrays.asList(asId, ssId));
		}
	}
	
	public static void setSipSessionsUtil(SipSessionsUtil sessionsUtil) {
		util = sessionsUtil;
	}
	
	private void log(String message) {
		if (VERBOSE) System.out.println(message);
	}	

}
