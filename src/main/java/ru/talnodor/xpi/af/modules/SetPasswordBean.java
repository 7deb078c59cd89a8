package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import org.w3c.dom.Node;

import ru.talnodor.xpi.af.modules.util.AbstractModule;
import ru.talnodor.xpi.util.converter.ConversionDOM;

/**
 * Этот модуль записывает пароль в поток, либо кидает исключение в случае проблем
 * 
 * Параметры:
 * 
 * pwd - Пароль
 * xpath - путь куда вставить элементы
 * name - имена элемента
 * debug - пустое или false - тогда не пишет debug
 * 
 * Пример конфигурации
 * 
 * xpath=/ns0:MT_amount/Person
 * name=PAS
 * pwd=12345
 * debug=true
 * 
 * человеческий вид вставки:
 * 
 * <Person>
 * 		<PAS>12345</PAS>
 * </Person> 
 * */

public class SetPasswordBean extends AbstractModule {
	
	private String xpath;
	private String name;
	private String pwd;
	private boolean isDebug = false;	

	@Override
	protected void processModule() throws ModuleException {
		audit.addLog(AuditLogStatus.SUCCESS, "SPB: SetPasswordBean started");
		
		try {
			
			xpath = param.getMandatoryParameter("xpath"); 
			name = param.getMandatoryParameter("name");
			pwd = param.getMandatoryParameter("pwd");
			String isDebugStr = param.getParameter("debug");
			
			// Only the word true, in any case, turns debug on.
			if ( (isDebugStr != null) && isDebugStr.equalsIgnoreCase("true")) isDebug = true;
			audit.addLog(AuditLogStatus.SUCCESS, "SPB: debug = "+isDebug);
			
	
			ConversionDOM inputXML = new ConversionDOM( payload.getInputStream() );
			
			// Создаём узел с паролем
			Node passwordNode = inputXML.getDocument().createElement(name);
			// setTextContent stores the password as text, so characters such as < or & are escaped
			// in the output, not parsed as markup.
			passwordNode.setTextContent(pwd);
			
			// Вытаскиваем из Xml узел
			Node node = inputXML.evaluateXPathToNode(xpath);
			
			// вставляем узле пароль
			node.appendChild(passwordNode);
						
			// The payload is replaced before the debug entry, so the audit shows exactly what was
			// passed on.
			changePayloadContent(inputXML.domToStream());
			
			if (isDebug) audit.addLog(AuditLogStatus.SUCCESS, "SPB output\n"+new String(inputXML.domToStream()));
			
		} catch (Exception e) { 
			audit.addLog(AuditLogStatus.ERROR, e.getMessage());
			// Any exception from parsing, lookup or insertion is logged and rethrown, so the
			// message does not go on.
			throw new ModuleException(e.getMessage() ,e);
		}
		
		audit.addLog(AuditLogStatus.SUCCESS, "SPB: SetPasswordBean complete");
	}

}
