/*
 * Message-driven bean that routes JMS messages into one shared Common. A MapMessage carrying
 * application and SIP session ids registers that pair, and a TextMessage's text is passed on as
 * the profile name to notify. ejbCreate hands the injected SipSessionsUtil to Common, which must
 * happen before any notification can be sent.
 */
package wlss.examples.convergence;

import java.io.IOException;

import javax.annotation.Resource;
import javax.ejb.EJBException;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.servlet.ServletException;
import javax.servlet.sip.SipSessionsUtil;

public class MessageReceiverBean  implements MessageDrivenBean, MessageListener {

	/**
	 * Static, so every bean instance adds to and notifies from the same set of session pairs.
	 */
	private static Common common = new Common();

	@Resource(name="sip/convergence/SipSessionsUtil")
	private SipSessionsUtil util;
	
	public void setMessageDrivenContext(MessageDrivenContext ctx) {
	}

	public void onMessage(Message msg) {
		if (msg instanceof TextMessage) {
			TextMessage tm = (TextMessage) msg;
			try {
				common.fireNotifications(tm.getText());
			} catch (ServletException e) {
				// Servlet and IO failures are wrapped so the container sees the delivery as
				// failed.
				throw new EJBException(e);
			} catch (IOException e) {
				throw new EJBException(e);
			} catch (JMSException ex) {
				ex.printStackTrace();
			} 
		} else if (msg instanceof MapMessage) {
			MapMessage mm = (MapMessage) msg;
			try {
				String asId = (String)mm.getObject("com.bea.wcp.sip.appsessionid");
				String ssId = (String)mm.getObject("com.bea.wcp.sip.sipsessionid");
				// The pair is registered only when both ids are present; otherwise the message is
				// ignored.
				if (asId != null && ssId != null) 
					common.register(asId, ssId);
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void ejbCreate() {
		Common.setSipSessionsUtil(util);
	}
	
	public void ejbRemove() {}
}
