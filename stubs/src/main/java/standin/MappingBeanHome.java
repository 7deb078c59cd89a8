/* Stand-in for the mapping runtime's home: applies the XSLT stylesheet that the channel file names
   for a mapping GUID to the message's payload. */
package standin;

import com.sap.aii.af.service.mapping.MappingInterface;
import com.sap.engine.interfaces.messaging.api.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class MappingBeanHome {
	public MappingInterface create() {
		return new MappingInterface() {
			public byte[] executeMappingAndReturnResult(String mappingGUID, String swcvGUID, Message message)
					throws Exception {
				File stylesheet = Host.mappings.get(mappingGUID);
				if (stylesheet == null)
					throw new IllegalArgumentException("No mapping " + mappingGUID + " in SWCV " + swcvGUID);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				TransformerFactory.newInstance().newTransformer(new StreamSource(stylesheet))
						.transform(new StreamSource(message.getDocument().getInputStream()), new StreamResult(out));
				return out.toByteArray();
			}
		};
	}
}
