/*
 * Adapts CronosToXmlConverter to the three converter steps. retrieveModuleParameters passes the
 * responseMessageType and responseFaultMessageType parameters to the converter, parseInput
 * converts the whole payload and keeps the bytes, and generateOutput returns them. The steps must
 * run in that order, since output stays null until parseInput has run.
 */
package ru.talnodor.xpi.af.modules.cronos;

import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;

import ru.talnodor.xpi.af.modules.util.AbstractModuleConverter;
import ru.talnodor.xpi.af.modules.util.AuditLogHelper;
import ru.talnodor.xpi.af.modules.util.DynamicConfigurationHelper;
import ru.talnodor.xpi.af.modules.util.ParameterHelper;

/**
 * FormatConversionBean's converter from a Cronos row to XML, through CronosToXmlConverter.
 */
public class CronosToXmlModuleConverter extends AbstractModuleConverter {

	private CronosToXmlConverter converter = new CronosToXmlConverter();
	private byte[] output;

	public CronosToXmlModuleConverter(Message msg, ParameterHelper param, AuditLogHelper audit,
			DynamicConfigurationHelper dyncfg, boolean debug) {
		super(msg, param, audit, dyncfg, debug);
	}

	@Override
	public void retrieveModuleParameters() throws ModuleException {
		// getParameter gives null for an absent parameter, so the converter receives null when the
		// channel sets neither parameter.
		converter.setMessageTypeName(param.getParameter("responseMessageType"));
		converter.setMessageFaultTypeName(param.getParameter("responseFaultMessageType"));
	}

	@Override
	public void parseInput() throws Exception {
		// The result is stored so that generateOutput, called afterwards, returns it without
		// converting again.
		output = converter.ConvertXML(msg.getDocument().getContent());
	}

	@Override
	public byte[] generateOutput() throws ModuleException {
		return output;
	}
}
