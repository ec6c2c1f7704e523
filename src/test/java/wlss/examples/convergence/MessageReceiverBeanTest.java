/*
 * Sends the message-driven bean JMS map messages that register session ids and text messages that
 * name a profile, then checks the NOTIFY requests SipContainer records and the bean's log output.
 */
package wlss.examples.convergence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import javax.ejb.EJBException;
import javax.jms.MessageListener;
import javax.servlet.ServletException;

import org.junit.Test;

import host.Host;
import host.SipContainer;

public class MessageReceiverBeanTest {

	/**
	 * JUnit makes a new test instance for each method, so every test starts with an empty sent
	 * list.
	 */
	private final SipContainer sip = new SipContainer();

	@Test
	public void notifiesEachRegisteredSessionOnce() throws Exception {
		MessageListener bean = Host.deploy(sip);
		String[] a = sip.open(), b = sip.open();
		Host.register(bean, a[0], a[1]);
		// The same pair is registered twice, yet the size check of 2 shows it gets only one
		// NOTIFY.
		Host.register(bean, a[0], a[1]);
		Host.register(bean, b[0], b[1]);
		Host.notify(bean, "alice");
		String sent = " {profile-name=alice} handler=myservlet";
		assertEquals(2, sip.sent.size());
		assertEquals(new HashSet<>(Arrays.asList("NOTIFY " + a[1] + sent, "NOTIFY " + b[1] + sent)), new HashSet<>(sip.sent));
		// With one send set to fail, bob's notification surfaces as EJBException. Still, sent
		// grows from 2 to 3, so the other session's NOTIFY is recorded.
		sip.failing = 1;
		assertThrows(EJBException.class, () -> Host.notify(bean, "bob"));
		assertEquals(3, sip.sent.size());
	}

	@Test
	public void skipsMissingIdsAndGoneSessions() throws Exception {
		MessageListener bean = Host.deploy(sip);
		Host.notify(bean, "bob");
		String[] a = sip.open(), b = sip.open(), c = sip.open();
		Host.register(bean, a[0], null);
		Host.register(bean, null, a[1]);
		Host.register(bean, b[0], b[1]);
		Host.register(bean, c[0], c[1]);
		// The first captured notify logs Total ids=2 and a later one logs Total ids=0. Nothing is
		// sent, so neither the null-id registrations nor the invalidated sessions produce a
		// NOTIFY.
		sip.invalidate(b[0]);
		sip.invalidate(c[0], c[1]);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log));
		try {
			Host.notify(bean, "bob");
			Host.notify(bean, "bob");
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("MDB>: Checking app session ids for sending notifications. Total ids=2\n"));
		assertTrue(log.toString().contains("Total ids=0"));
		assertTrue(sip.sent.isEmpty());
	}

	@Test(expected = ServletException.class)
	public void failsBeforeEjbCreate() throws Exception {
		Common.setSipSessionsUtil(null);
		new Common().fireNotifications("carol");
	}
}
