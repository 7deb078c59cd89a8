/* Stand-in for the SAP adapter engine's state (message store, sent messages, acks, audit log, CPA
   mapping steps, mapping stylesheets): the engine itself is not to be had here. */
package standin;

import com.sap.aii.af.service.cpa.MappingStep;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageKey;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Host {
	/** Every message processed or sent. */
	public static final List<Message> messageStore = new ArrayList<Message>();
	public static final List<Message> sent = new ArrayList<Message>();
	public static final List<MessageKey> acks = new ArrayList<MessageKey>();
	/** Messaging connections created and not yet closed. */
	public static int openConnections;
	/** Entries as "STATUS text". */
	public static final List<String> auditLog = new ArrayList<String>();
	public static final List<MappingStep> mappingSteps = new ArrayList<MappingStep>();
	/** Mapping GUID -> the XSLT stylesheet the mapping runtime applies for it. */
	public static final Map<String, File> mappings = new HashMap<String, File>();

	public static void reset() {
		messageStore.clear();
		sent.clear();
		acks.clear();
		openConnections = 0;
		auditLog.clear();
		mappingSteps.clear();
		mappings.clear();
	}
}
