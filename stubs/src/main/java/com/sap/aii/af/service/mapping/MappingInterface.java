/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.service.mapping;

import com.sap.engine.interfaces.messaging.api.Message;

/** The mapping runtime, served by JNDI under "localejbs/MappingBean". */
public interface MappingInterface {
	byte[] executeMappingAndReturnResult(String mappingGUID, String swcvGUID, Message message) throws Exception;
}
