/*
 * Runs a configured message mapping on the payload from within an adapter module. process resolves
 * a mapping GUID and a software component version GUID in one of two ways. It takes them directly
 * from the mappingGUID and swcvGUID parameters, or it searches the CPA mapping steps for
 * mappingName and mappingNamespace and caches what it finds in a static map. It then obtains the
 * mapping bean through JNDI and a reflective create call, executes the mapping and writes the
 * result into the current document. The audit and key fields hold values only for the duration of
 * one process call.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.aii.af.service.cpa.CPAException;
import com.sap.aii.af.service.cpa.InternalCPAObjectType;
import com.sap.aii.af.service.cpa.LookupManager;
import com.sap.aii.af.service.cpa.MappingStep;
import com.sap.aii.af.service.mapping.MappingInterface;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import ru.talnodor.xpi.af.modules.util.ParameterHelper;

@Stateless
@Local(Module.class)
public class MappingModuleBean implements SessionBean, Module {

	/**
	 * Cache key for name lookups; two keys are equal when both name and namespace are equal, and
	 * the constructor rejects null parts.
	 */
	public class MappingKey {
		String name;
		String namespace;

		public MappingKey(String name, String namespace) throws IllegalArgumentException {
			if (null == name)
				throw new IllegalArgumentException("Name is null");
			if (null == namespace)
				throw new IllegalArgumentException("Namespace is null");
			this.name = name;
			this.namespace = namespace;
		}

		public String getName() {
			return name;
		}
		public String getNamespace() {
			return namespace;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if ((o==null) || (getClass() != o.getClass()))
				return false;

			MappingKey mapKey = (MappingKey) o;

			if (name.equals(mapKey.getName()) && namespace.equals(mapKey.getNamespace()))
				return true;
			else
				return false;
		}

		@Override
		public int hashCode() {
			int result = name != null ? name.hashCode() : 0;
			result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
			return result;
		}
	}

	public class MappingId {
		String mappingGUID;
		String swcvGUID;

		/**
		 * Splits a CPA object id at its first two commas: "A,B,C" gives mappingGUID "A" and
		 * swcvGUID "B", and any text after the second comma is ignored. An id with fewer than two
		 * commas, such as "A,B", throws IllegalArgumentException.
		 */
		public MappingId(String objectId) throws IllegalArgumentException {
			int p1 = objectId.indexOf(',');
			int p2 = objectId.indexOf(',', p1+1);
			if ((p1<0) || (p2<0))
				throw new IllegalArgumentException("Bad map Id:" + objectId);
			mappingGUID = objectId.substring(0,p1);
			swcvGUID = objectId.substring(p1+1,p2);
		}
		public MappingId(String mappingGUID, String swcvGUID) throws IllegalArgumentException {
			this.mappingGUID = mappingGUID;
			this.swcvGUID = swcvGUID;
		}
		String getMappingGUID() {
			return mappingGUID;
		}
		String getSwcvGUID() {
			return swcvGUID;
		}
	}

	private static final String MAPPING_ACCESS_JNDI_NAME = "localejbs/MappingBean";
	private AuditAccess audit;
	MessageKey key;
	/**
	 * Shared by all bean instances, and a ConcurrentHashMap so concurrent calls can read and write
	 * it; entries are added here and never removed.
	 */
	static ConcurrentHashMap<MappingKey, MappingId> mappingGUIDs = new ConcurrentHashMap<MappingKey, MappingId>();

	/** Просматривает переданные параметры и в соответствии с ними возвращает GUID(ы) маппинга
	 * 
	 * @throws CPAException
	 */
	MappingId getMappingFromParams(ModuleContext moduleContext, ModuleData moduleData)
			throws CPAException {
		// Explicit GUIDs take precedence over the name lookup and are not cached. If mappingGUID
		// is set without swcvGUID, a warning is logged and the name lookup below is tried.
		String configMappingGUID = moduleContext.getContextData("mappingGUID"); 
		if(null != configMappingGUID) {
			String configSwcvGUID = moduleContext.getContextData("swcvGUID");
			if(null != configSwcvGUID) {
				audit.addAuditLogEntry(key, AuditLogStatus.WARNING, "Mapping configured by GUID, SWCVGUID = " + configMappingGUID + ", " + configSwcvGUID);
				return new MappingId(configMappingGUID, configSwcvGUID);
			} else {
				audit.addAuditLogEntry(key, AuditLogStatus.WARNING, "Configuration is incorrect. parametr swcvGUID is not set");
			}
		}
		String configMappingName=moduleContext.getContextData("mappingName");
		String configMappingNamespace=moduleContext.getContextData("mappingNamespace");
		if ((null != configMappingName) && (null != configMappingNamespace)) {
			MappingKey mKey = new MappingKey(configMappingName,configMappingNamespace);
			MappingId mId = mappingGUIDs.get(mKey);
			// A cache hit skips the CPA scan.
			if (null != mId) {
				audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, "Using cached Mapping GUID=" + mId.getMappingGUID() );
				return mId;
			}
			// Linear scan over all mapping steps; the first one whose MappingName and MappingNS
			// both match is used and cached.
			Iterator iterator = LookupManager.getInstance().getAllCPAObjects(InternalCPAObjectType.MAPPING_STEP).iterator();
			MappingStep map;
			while (iterator.hasNext()) {
				map = (MappingStep) iterator.next(); 
				if (configMappingName.equals(map.getValueAsString("MappingName"))) {
					if (configMappingNamespace.equals(map.getValueAsString("MappingNS"))) {
						mId = new MappingId(map.getObjectId());
						mappingGUIDs.put(mKey, mId);
						audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, "Mapping with mappingGUID=" + mId.getMappingGUID() + " swcvGUID=" + mId.getSwcvGUID() + " found");
						return mId;
					}
				}
			}
			// Both the not-found and the not-configured paths return null, which makes process
			// leave the payload untouched.
			audit.addAuditLogEntry(key, AuditLogStatus.ERROR, "Mapping not found!");
		} else {
			audit.addAuditLogEntry(key, AuditLogStatus.WARNING, "Mapping not configured");
		}
		return null;
	}


	/** Производит lookup локального бина Mapping и создаёт его экземпляр через метод create.
	 * 
	 * @return MappingInterface
	 * @throws NamingException
	 * @throws NoSuchMethodException
	 * @throws SecurityException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	MappingInterface getMappingAccess() throws NamingException, NoSuchMethodException, 
		SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// Each call creates a new InitialContext and does a fresh lookup; it then finds the home
		// object's no-argument create method and invokes it by reflection.
		InitialContext context = new InitialContext();
		Object ejbHome = context.lookup(MAPPING_ACCESS_JNDI_NAME);
		Method ejbCreate = ejbHome.getClass().getMethod("create");
		return (MappingInterface) ejbCreate.invoke(ejbHome);
	}


	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext arg0) throws EJBException,
	RemoteException {
	}

	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {

		// Defaults to true; when active is false the message passes through unchanged.
		boolean isActive = ParameterHelper.getParamWithDefault(moduleContext, "active", true);
		
		if(!isActive) { //Módulo desabilitado (de acuerdo con los parametros de configuración)
			return moduleData;//Retornando la carga útil como está (Devolver carga útil sin tocar)
		}

		try {
			Message msMessage = (Message)moduleData.getPrincipalData();
			// audit and key are set before the lookup, because getMappingFromParams writes audit
			// entries with them.
			audit = PublicAPIAccessFactory.getPublicAPIAccess().getAuditAccess();
			key = new MessageKey(msMessage.getMessageId(), msMessage.getMessageDirection());
			MappingId mId = getMappingFromParams(moduleContext, moduleData);
			
			if(null != mId) {
				MappingInterface mappingAccess = getMappingAccess();
				// The whole message is handed to the mapping along with both GUIDs, and the
				// returned bytes replace the content of the existing main document.
				byte[] mappedBody = mappingAccess.executeMappingAndReturnResult(mId.getMappingGUID(), mId.getSwcvGUID(), msMessage);

				XMLPayload payload = msMessage.getDocument();
				payload.setContent(mappedBody);
			}
			return moduleData;
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// The stack trace becomes the ModuleException message; it is not written to the audit
			// log here.
			throw new ModuleException(sw.toString());
		} finally {
			// Cleared on every outcome, so no message key carries over to the next call on this
			// instance.
			audit = null;
			key = null;
		}
	}
	
}
