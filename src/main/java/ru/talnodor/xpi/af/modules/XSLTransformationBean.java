/*
 * Applies an XSLT stylesheet to a message's main payload as an adapter module step and keeps
 * compiled stylesheets in a per-instance cache. process reads its switches through ParameterHelper
 * and picks the stylesheet parameter from a message-class setting or from fallback names. It then
 * either reuses a cached Templates entry or compiles one from inline text or a class-path
 * resource, checking any cached entry against the current parameter value's hash. The payload is
 * parsed by createPayloadSource with external entities off, transformed into a byte buffer and
 * written back into the same message, with each stage reported to the audit log.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;
import com.sap.tc.logging.Location;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import ru.talnodor.xpi.af.modules.util.AuditLogHelper;
import ru.talnodor.xpi.af.modules.util.ParameterHelper;

public class XSLTransformationBean implements SessionBean, Module {
    /**
     * Cache key made of the channel, the module key and the message-class parameter name. The name
     * is null when the stylesheet is found through the fallback names, so those lookups for one
     * channel and module share a key.
     */
    private static class TemplateKey {
        private String channelId;
        private String moduleKey;
        private String paramName;

        public TemplateKey(String channelId, String moduleKey, String paramName) {
            this.channelId = channelId;
            this.moduleKey = moduleKey;
            this.paramName = paramName;
        }

        @Override
        public int hashCode() {
            // Null fields contribute 0, so a key with all three fields null hashes to
            // ((31*1+0)*31+0)*31+0 = 29791; equal keys hash equally, as the map requires.
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((channelId == null) ? 0 : channelId.hashCode());
            result = prime * result
                    + ((moduleKey == null) ? 0 : moduleKey.hashCode());
            result = prime * result
                    + ((paramName == null) ? 0 : paramName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TemplateKey other = (TemplateKey) obj;
            // Each field compares null-safely: two nulls match, and a null never matches a value.
            if (channelId == null) {
                if (other.channelId != null)
                    return false;
            } else if (!channelId.equals(other.channelId))
                return false;
            if (moduleKey == null) {
                if (other.moduleKey != null)
                    return false;
            } else if (!moduleKey.equals(other.moduleKey))
                return false;
            if (paramName == null) {
                if (other.paramName != null)
                    return false;
            } else if (!paramName.equals(other.paramName))
                return false;
            return true;
        }

        @Override
        public String toString() {
            // Used in the audit-log statistics and error entries.
            final StringBuilder builder = new StringBuilder();
            builder.append("TemplateKey [channelId=");
            builder.append(channelId);
            builder.append(", moduleKey=");
            builder.append(moduleKey);
            builder.append(", paramName=");
            builder.append(paramName);
            builder.append("]");
            return builder.toString();
        }

    }

    /**
     * Cache entry holding the parameter name whose value produced the template, that value's
     * hashCode for staleness checks, the compiled Templates and a use counter reported in the log.
     */
    private static class TemplateData {
        String xsltParamName;
        int xsltHashCode;
        Templates template;
        int statCnt;

        public TemplateData(String xsltParamName, int xsltHashCode,
                Templates template) {
            this.xsltParamName = xsltParamName;
            this.xsltHashCode = xsltHashCode;
            this.template = template;
            this.statCnt = 0;
        }

    }

    private final static Location location = Location
            .getLocation(XSLTransformationBean.class);
    public final static String SIG = XSLTransformationBean.class
            .getSimpleName();

    private final static Location TRACE = Location.getLocation(XSLTransformationBean.class);
    private static final long serialVersionUID = -6088513712272088006L;
    
    private SessionContext sessionContext;
    
    /**
     * An instance field, so each bean instance keeps its own cache; ConcurrentHashMap allows
     * lookups and replacement from concurrent process calls.
     */
    private Map<TemplateKey, TemplateData> templates = new ConcurrentHashMap<TemplateKey, TemplateData>();

    public XSLTransformationBean() {
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext sessionContext)
            throws EJBException, RemoteException {
        this.sessionContext = sessionContext;
    }

    public void ejbCreate() throws CreateException {
    }

    /**
     * A bare name gets the default folder and extension: "map" becomes "resources/xslt/map.xslt",
     * "a/map" becomes "a/map.xslt", and "map.xsl" becomes "resources/xslt/map.xsl". Any dot, even
     * one in a folder name, stops the extension from being added.
     */
    String expandXsltResourceName(String name) {
        if (name.indexOf("/") < 0)
            name = "resources/xslt/" + name;
        if (name.indexOf(".") < 0)
            name += ".xslt";
        return name;
    }

    private static Source createPayloadSource(InputStream in)
            throws ParserConfigurationException, SAXException {
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // External general and parameter entities are switched off, and the resolver below answers
        // every entity or external DTD request with empty input, so parsing the payload fetches no
        // outside content.
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        final XMLReader reader = spf.newSAXParser().getXMLReader();
        reader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return new SAXSource(reader, new InputSource(in));
    }

    /**
     * Gives the full stack trace as text for the audit log and for the ModuleException message.
     */
    String getStackTrace(Exception ex) {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    public ModuleData process(ModuleContext moduleContext,
            ModuleData moduleData) throws ModuleException {
        final Message message = (Message) moduleData.getPrincipalData();
        final AuditLogHelper logHelper = new AuditLogHelper(message);
        final ParameterHelper parameterHelper = new ParameterHelper(
                moduleContext, logHelper);
        // This return comes before the try, so an inactive module logs no End entry.
        if (!parameterHelper.isActive()) {
            logHelper.addLog(AuditLogStatus.WARNING,
                    "XSLT: Module is inactive");
            return moduleData;
        }
        logHelper.addLog(AuditLogStatus.SUCCESS, "XSLT: Start");
        TemplateKey templateKey = null;
        TemplateData templateData = null;
        try {
            final String messageClassStr = message.getMessageClass().toString();
            // The setting is read per message class: a class whose text is X reads "xslt-param.X",
            // and its value names the parameter that holds the stylesheet.
            final String messageClassParamName = "xslt-param." + messageClassStr;
            String paramName = moduleContext
                    .getContextData(messageClassParamName);
            if (paramName != null) {
                if (paramName.trim().length() == 0 || paramName.equals("<none>")) {
                    logHelper
                            .addLog(AuditLogStatus.SUCCESS, "XSLT: "
                                    + messageClassParamName
                                    + "=<none>. No conversion needed");
                    return moduleData;
                }
            }
            final boolean isDebug = parameterHelper
                    .getParamWithDefault("debug", false);
            final boolean isCache = parameterHelper
                    .getParamWithDefault("cache", true);
            String paramValue = null;
            // With caching off, templateKey and templateData stay null, so every call compiles the
            // stylesheet anew and nothing is stored.
            if (isCache) {
                templateKey = new TemplateKey(moduleContext.getChannelID(),
                        moduleContext.getContextData("module.key"), paramName);
                templateData = templates.get(templateKey);
                if (templateData != null) {
                    paramValue = moduleContext
                            .getContextData(templateData.xsltParamName);
                    // The stored parameter is read again on each hit; if it is gone or its value's
                    // hashCode has changed, the entry is evicted and the stylesheet is compiled
                    // again below.
                    if ((paramValue == null)
                            || (paramValue.hashCode() != templateData.xsltHashCode)) {
                        templates.remove(templateKey);
                        templateData = null;
                    }
                }
            }
            Transformer transformer = null;
            // A hit only needs a new Transformer, since a Transformer serves one use while
            // Templates is the shared compiled form.
            if (templateData != null)
                transformer = templateData.template.newTransformer();
            else {
                if (paramName == null) {
                    // The fallback names are searched in this order and the first with a non-empty
                    // value wins; for example, if both xslt and resource-xslt are set, xslt is
                    // used.
                    String[] acceptableNames = { "custom-xslt", "xslt",
                            "resource-xslt" };
                    for (String s : acceptableNames) {
                        paramValue = moduleContext.getContextData(s);
                        if (paramValue != null && (paramValue.length() > 0)) {
                            logHelper.addLog(AuditLogStatus.SUCCESS,
                                    "found param " + s);
                            paramName = s;
                            break;
                        }
                    }
                    if (paramName == null) {
                        logHelper
                                .addLog(AuditLogStatus.SUCCESS,
                                        "XSLT: There is no *-xslt param defined. No conversion needed.");
                        return moduleData;
                    }
                } else {
                    paramValue = moduleContext.getContextData(paramName);
                }
                Source xmlSource;
                // A name starting with "resource" treats the value as a class-path resource name
                // expanded by expandXsltResourceName; any other name treats the value as the
                // stylesheet text itself.
                if (paramName.startsWith("resource"))
                    xmlSource = new StreamSource(
                            getClass().getClassLoader().getResourceAsStream(
                                    expandXsltResourceName(paramValue)));
                else {
                    xmlSource = new StreamSource(
                    new StringReader(paramValue));
                }
                
                final TransformerFactory factory = TransformerFactory.newInstance();
                Templates template = factory.newTemplates(xmlSource);
                // The entry stores the resolved parameter name rather than the key's, so later
                // hits are checked against the parameter that was actually read.
                if (isCache && (templateKey != null) && (paramName != null) && (paramValue != null)) {
                    templateData = new TemplateData(paramName, paramValue
                            .hashCode(), template);
                    templates.put(templateKey, templateData);
                }
                transformer = template.newTransformer();
            }
            // statCnt counts uses of the entry, including the call that created it, so the first
            // log shows Cnt=1.
            if (isCache && (templateData != null))
                logHelper.addLog(AuditLogStatus.SUCCESS, "XSLT Stat: "
                        + templateKey.toString() + " Cnt="
                        + (++templateData.statCnt));

            final XMLPayload xmlpayload = message.getDocument();
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The payload goes through the reader from createPayloadSource, and the output is
            // buffered in memory before it replaces the content.
            transformer.transform(createPayloadSource(xmlpayload.getInputStream()),
                    new StreamResult(outputStream));
            // The result's bytes are kept as written, in the encoding its declaration names.
            xmlpayload.setContent(outputStream.toByteArray());
            message.setDocument(xmlpayload);
            moduleData.setPrincipalData(message);
            // Debug mode logs the whole transformed payload text.
            if (isDebug)
                logHelper.addLog(AuditLogStatus.SUCCESS, "XSLT Debug: Result="
                        + message.getDocument().getText());
        } catch (Exception e) {
            // The error path logs the trace, the cache key if one was built, and the payload text,
            // then rethrows with the trace as the message; the cache entry is left in place.
            final String stackTrace = getStackTrace(e);
            logHelper.addLog(AuditLogStatus.ERROR, "XSLT: " + stackTrace);
            if (templateKey != null)
                logHelper.addLog(AuditLogStatus.ERROR, templateKey.toString());
            logHelper.addLog(AuditLogStatus.ERROR, message.getDocument()
                    .getText());
            throw new ModuleException(stackTrace);
        } finally {
            // Runs for the early returns inside the try as well as for errors.
            logHelper.addLog(AuditLogStatus.SUCCESS, "XSLT: End");
        }
        return moduleData;
    }

}
