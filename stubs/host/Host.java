/*
 * Deploys the bean named by ejb-jar.xml's first ejb-class, then hands it JMS messages built from
 * session ids and profile names.
 */
package host;

import java.lang.reflect.Field;

import javax.annotation.Resource;
import javax.ejb.MessageDrivenBean;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.activemq.command.ActiveMQMapMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

/** Stand-in for the host application server: deploys the bean of META-INF/ejb-jar.xml and hands it JMS messages. */
public class Host {

	public static void main(String[] args) throws Exception {
		SipContainer sip = new SipContainer();
		MessageListener bean = deploy(sip);
		for (String[] ids : new String[][] {sip.open(), sip.open()}) register(bean, ids[0], ids[1]);
		for (String name : args) notify(bean, name);
	}

	public static MessageListener deploy(SipContainer sip) throws Exception {
		Class<?> type = Class.forName(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(Host.class.getResourceAsStream("/META-INF/ejb-jar.xml"))
				.getElementsByTagName("ejb-class").item(0).getTextContent());
		MessageDrivenBean bean = (MessageDrivenBean) type.getConstructor().newInstance();
		for (Field field : type.getDeclaredFields()) {
			if (field.isAnnotationPresent(Resource.class)) {
				field.setAccessible(true);
				field.set(bean, sip);
			}
		}
		// A real EJB container passes a MessageDrivenContext here, whereas this stub passes null.
		bean.setMessageDrivenContext(null);
		type.getMethod("ejbCreate").invoke(bean);
		return (MessageListener) bean;
	}

	public static void register(MessageListener bean, String asId, String ssId) throws JMSException {
		ActiveMQMapMessage message = new ActiveMQMapMessage();
		message.setString("com.bea.wcp.sip.appsessionid", asId);
		message.setString("com.bea.wcp.sip.sipsessionid", ssId);
		bean.onMessage(message);
	}

	public static void notify(MessageListener bean, String profile) throws JMSException {
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText(profile);
		bean.onMessage(message);
	}
}
