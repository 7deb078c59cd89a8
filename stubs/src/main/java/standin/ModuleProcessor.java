/* Stand-in for the adapter engine's module processor: builds an XI message from a channel file and a
   payload file, calls process(ModuleContext, ModuleData) of each module of the chain in order, handing
   the ModuleData on, and prints what comes back. The keys of a channel file are listed in README.md. */
package standin;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.aii.af.sdk.xi.mo.DefaultItem;
import com.sap.aii.af.sdk.xi.util.GUIDFactory;
import com.sap.aii.af.service.cpa.MappingStep;
import com.sap.engine.interfaces.messaging.api.Action;
import com.sap.engine.interfaces.messaging.api.DeliverySemantics;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageClass;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.MessagePropertyKey;
import com.sap.engine.interfaces.messaging.api.Party;
import com.sap.engine.interfaces.messaging.api.Payload;
import com.sap.engine.interfaces.messaging.api.Service;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.guid.GUID;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ModuleProcessor {
	private static final Map<String, Module> BEANS = new HashMap<String, Module>();

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: standin.ModuleProcessor <channel file> <payload file>...");
			System.exit(2);
		}
		File channelFile = new File(args[0]).getAbsoluteFile();
		Properties channel = new Properties();
		InputStream in = new FileInputStream(channelFile);
		try {
			channel.load(in);
		} finally {
			in.close();
		}
		for (int i = 1; i < args.length; i++) {
			ModuleData data;
			try {
				data = run(channel, Files.readAllBytes(new File(args[i]).toPath()), channelFile.getParentFile());
			} catch (ModuleException e) {
				System.out.println("module failed: " + e.getMessage());
				System.exit(1);
				return;
			}
			print("principal message", data.getPrincipalData());
			System.out.println("supplemental data: " + data.getSupplementalDataNames());
			for (Message message : Host.sent)
				print("sent", message);
			for (MessageKey key : Host.acks)
				System.out.println("ack: " + key);
			Host.sent.clear();
			Host.acks.clear();
		}
	}

	/**
	 * Runs the channel's chain on a message made of the channel's keys and the payload. Like the
	 * engine's pool, one instance of each bean serves every call.
	 */
	public static ModuleData run(Properties channel, byte[] payload, File baseDir) throws Exception {
		ModuleData data = new ModuleData();
		XIMessage message = buildMessage(channel, payload, baseDir);
		Host.messageStore.add(message);
		Host.mappingSteps.clear();
		data.setPrincipalData(message);
		Map<Integer, String> modules = new TreeMap<Integer, String>();
		for (String name : channel.stringPropertyNames()) {
			String value = channel.getProperty(name);
			if (name.startsWith("supplemental."))
				data.setSupplementalData(name.substring("supplemental.".length()), value);
			else if (name.startsWith("mappingStep.")) {
				String[] step = value.split("\\|");
				Host.mappingSteps.add(new MappingStep(step[0], step[1], step[2]));
			} else if (name.startsWith("mapping."))
				Host.mappings.put(name.substring("mapping.".length()), file(baseDir, value));
			else if (name.matches("module\\.\\d+"))
				modules.put(Integer.valueOf(name.substring("module.".length())), value);
		}
		Map<String, String> beanClasses = readBeanClasses();
		for (Map.Entry<Integer, String> module : modules.entrySet()) {
			String prefix = "module." + module.getKey() + ".";
			Map<String, String> parameters = new HashMap<String, String>();
			for (String name : channel.stringPropertyNames())
				if (name.startsWith(prefix))
					parameters.put(name.substring(prefix.length()), channel.getProperty(name));
			parameters.put("module.key", module.getKey().toString());
			String beanClass = beanClasses.get(module.getValue());
			if (beanClass == null)
				throw new IllegalArgumentException("No module bean named " + module.getValue() + " in ejb-jar.xml");
			Module bean = BEANS.get(beanClass);
			if (bean == null) {
				// Beans are made here by reflection rather than through an EJB container. BEANS
				// keeps one instance per class, and that instance serves every later module entry
				// and payload file in the same JVM.
				bean = (Module) Class.forName(beanClass).newInstance();
				BEANS.put(beanClass, bean);
			}
			data = bean.process(new ModuleContext(channel.getProperty("channel"), parameters), data);
		}
		return data;
	}

	static XIMessage buildMessage(Properties channel, byte[] payload, File baseDir) throws Exception {
		String id = channel.getProperty("message.id");
		XIMessage message = new XIMessage(id == null ? GUIDFactory.getInstance().createGUID() : GUID.parseGUID(id),
				new Party(channel.getProperty("message.fromParty")), new Party(channel.getProperty("message.toParty")),
				new Service(channel.getProperty("message.fromService")),
				new Service(channel.getProperty("message.toService")),
				new Action(channel.getProperty("message.interface"), channel.getProperty("message.interfaceNamespace")));
		if (channel.getProperty("message.class") != null)
			message.setMessageClass(MessageClass.valueOf(channel.getProperty("message.class")));
		if (channel.getProperty("message.deliverySemantics") != null)
			message.setDeliverySemantics(DeliverySemantics.valueOf(channel.getProperty("message.deliverySemantics")));
		message.setSequenceId(channel.getProperty("message.sequenceId"));
		message.setRefToMessageId(channel.getProperty("message.refToMessageId"));
		message.setCorrelationId(channel.getProperty("message.correlationId"));
		XMLPayload document = message.createXMLPayload();
		document.setContent(payload);
		message.setDocument(document);
		for (String name : new TreeSet<String>(channel.stringPropertyNames())) {
			if (name.startsWith("message.property.")) {
				String[] key = name.substring("message.property.".length()).split("\\|", 2);
				message.setMessageProperty(new MessagePropertyKey(key[1], key[0]), channel.getProperty(name));
			} else if (name.startsWith("attachment.")) {
				File file = file(baseDir, channel.getProperty(name));
				message.addAttachment(new Payload(file.getName(), Files.readAllBytes(file.toPath())));
			}
		}
		return message;
	}

	static File file(File baseDir, String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(baseDir, path);
	}

	/** ejb-name -> ejb-class of the session beans that META-INF/ejb-jar.xml declares. */
	static Map<String, String> readBeanClasses() throws Exception {
		Map<String, String> classes = new HashMap<String, String>();
		InputStream in = ModuleProcessor.class.getClassLoader().getResourceAsStream("META-INF/ejb-jar.xml");
		NodeList sessions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
				.getElementsByTagName("session");
		for (int i = 0; i < sessions.getLength(); i++) {
			Element session = (Element) sessions.item(i);
			classes.put(session.getElementsByTagName("ejb-name").item(0).getTextContent().trim(),
					session.getElementsByTagName("ejb-class").item(0).getTextContent().trim());
		}
		return classes;
	}

	static void print(String title, Object data) {
		if (!(data instanceof Message)) {
			System.out.println(title + ": " + data);
			return;
		}
		Message message = (Message) data;
		System.out.println(title + ": " + message.getMessageId());
		System.out.println("  refToMessageId: " + message.getRefToMessageId());
		System.out.println("  correlationId: " + message.getCorrelationId());
		System.out.println("  class: " + message.getMessageClass());
		System.out.println("  deliverySemantics: " + message.getDeliverySemantics());
		System.out.println("  sequenceId: " + message.getSequenceId());
		System.out.println("  from: " + message.getFromParty() + " / " + message.getFromService());
		System.out.println("  to: " + message.getToParty() + " / " + message.getToService());
		System.out.println("  interface: " + message.getAction());
		if (message instanceof XIMessage) {
			XIMessage xiMessage = (XIMessage) message;
			for (Map.Entry<MessagePropertyKey, String> property : xiMessage.getMessagePropertyMap().entrySet())
				System.out.println("  property " + property.getKey() + " = " + property.getValue());
			for (DefaultItem item : xiMessage.getXMBMessage().getHeaderItems())
				System.out.println("  header item " + item);
		}
		for (Iterator<Payload> i = message.getAttachmentIterator(); i.hasNext();) {
			Payload attachment = i.next();
			System.out.println("  attachment " + attachment.getName() + ": "
					+ new String(attachment.getContent(), StandardCharsets.UTF_8));
		}
		System.out.println("  payload:\n" + message.getDocument().getText());
	}
}
