/*
 * Keeps application sessions in memory, each mapping SIP session ids to proxies. A request's
 * send() prints and records its line, headers and handler, or throws while failing is positive.
 */
package host;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipSession;
import javax.servlet.sip.SipSessionsUtil;

/**
 * Stand-in for the host's SIP servlet container: sessions in memory, send() prints and records the
 * request, and members that the bean does not call answer null.
 */
public class SipContainer implements SipSessionsUtil {

	private static final AtomicInteger lastId = new AtomicInteger();

	public final List<String> sent = new ArrayList<>();

	/** How many next sends fail. */
	public int failing;

	private final Map<String, Map<String, SipSession>> apps = new HashMap<>();

	/** Opens an application session with one SIP session, as a subscribe dialog would; returns both ids. */
	public String[] open() {
		String asId = "as" + lastId.incrementAndGet(), ssId = "ss" + lastId.incrementAndGet();
		apps.put(asId, new HashMap<>(Map.of(ssId, sipSession(ssId))));
		return new String[] {asId, ssId};
	}

	public void invalidate(String asId) {
		apps.remove(asId);
	}

	public void invalidate(String asId, String ssId) {
		apps.get(asId).remove(ssId);
	}

	public SipApplicationSession getApplicationSessionById(String id) {
		Map<String, SipSession> sessions = apps.get(id);
		return sessions == null ? null : proxy(SipApplicationSession.class,
				(method, args) -> method.equals("getSessions") && args[0].equals("SIP") ? sessions.values().iterator() : null);
	}

	/**
	 * Always gives null, even when create is true, where a real container would create the
	 * session.
	 */
	public SipApplicationSession getApplicationSessionByKey(String key, boolean create) {
		return null;
	}

	/**
	 * Ignores both arguments and always gives null.
	 */
	public SipSession getCorrespondingSipSession(SipSession session, String header) {
		return null;
	}

	private SipSession sipSession(String id) {
		String[] handler = new String[1];
		return proxy(SipSession.class, (method, args) -> {
			if (method.equals("setHandler")) handler[0] = (String) args[0];
			if (method.equals("createRequest")) return request(args[0] + " " + id, handler);
			return method.equals("getId") || method.equals("toString") ? id : null;
		});
	}

	private SipServletRequest request(String line, String[] handler) {
		Map<String, String> headers = new HashMap<>();
		return proxy(SipServletRequest.class, (method, args) -> {
			if (method.equals("setHeader")) headers.put((String) args[0], (String) args[1]);
			if (method.equals("send")) {
				if (failing-- > 0) throw new IOException("Unreachable");
				String request = line + " " + headers + " handler=" + handler[0];
				System.out.println(request);
				sent.add(request);
			}
			return null;
		});
	}

	private interface Members {
		Object apply(String method, Object[] args) throws IOException;
	}

	private static <T> T proxy(Class<T> type, Members members) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> members.apply(method.getName(), args)));
	}
}
