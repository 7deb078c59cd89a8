/*
 * Produces a sequential outbound file name. A counter kept in a storage file is incremented under
 * a class-wide lock, wrapped with the configured prefix and suffix, and stored as the FileName
 * message property in the file adapter namespace. A static map remembers the last initialValue for
 * each channel and module key, so changing that value restarts the count.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.MessagePropertyKey;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FileNameSequenceBean implements SessionBean, Module {

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}


	public void setSessionContext(SessionContext arg0) throws EJBException,
			RemoteException {
	}

	/**
	 * Last initialValue seen for each channel and module key; it is shared by all instances and
	 * kept for as long as the class stays loaded.
	 */
	static HashMap<String, String> initialValues = new HashMap<String, String>(); 
	
	/**
	 * A non-numeric start value falls back to 0, so initialValue "abc" makes the first generated
	 * number 1.
	 */
	static long getInitialValue(String initialValue) {
		try {
			return Long.parseLong(initialValue);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Returns the stored value plus one and writes that back. For example, a file holding "41"
	 * gives "42". Changing initialValue from 1 to 100 restarts the count and gives "101". An empty
	 * or non-numeric file gives initialValue + 1. I/O errors are thrown. The lock is the class's,
	 * so the pooled instances take their turns at the shared map and file.
	 */
	static synchronized String getNextValue(String fileName, String initialValue, String initialValuesKey) throws IOException {
		RandomAccessFile file = null;
		try {
			long value;
			file = new RandomAccessFile(fileName, "rw");
			// put returns the previous value, which is null on the first call for a key, so that
			// call reads the file instead of restarting the count.
			String prevIV = initialValues.put(initialValuesKey, initialValue);
			// При смене начального значения счётчик начинается заново
			if ((prevIV != null) && (!prevIV.equals(initialValue))) {
				value = getInitialValue(initialValue);
			} else {
				String rawFileData = file.readLine();
				if ((rawFileData==null) || (rawFileData.length()<=0)) {
					value = getInitialValue(initialValue);
				} else {
					try {
						value = Long.parseLong(rawFileData);
					} catch (NumberFormatException nfe) {
						value = getInitialValue(initialValue);
					}
				}
			}
			value++;
			file.seek(0);
			String outputValue = Long.toString(value);
			file.writeBytes(outputValue);
			// Truncates leftover digits when the new number is shorter: writing "101" over "1000"
			// would otherwise leave "1011".
			file.setLength(file.getFilePointer());
			return outputValue;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {
		try {
			
			Message originalMsg = (Message)moduleData.getPrincipalData();

			new MessageKey(originalMsg.getMessageId(), originalMsg.getMessageDirection());
			String attribute = "FileName"; 
			String namespace = "http://sap.com/xi/XI/System/File"; 
			String storageFileName = moduleContext.getContextData("storageFileName");
			String initialValue = moduleContext.getContextData("initialValue");
			String fileNamePrefix = moduleContext.getContextData("fileNamePrefix");
			String fileNameSuffix = moduleContext.getContextData("fileNameSuffix");
			// A blank or missing initialValue becomes "1"; with an empty storage file the first
			// name then carries 2.
			if((initialValue == null) || (initialValue.trim().length()==0)) {
				initialValue = "1";
			}
			if(fileNamePrefix == null) {
				fileNamePrefix = "";
			}
			if(fileNameSuffix == null) {
				fileNameSuffix = "";
			}
			
			// A restart is tracked per key, but the count itself lives in the storage file, so two
			// keys that name the same file share one sequence.
			String initialValuesKey = moduleContext.getChannelID() + "/" + moduleContext.getContextData("module.key");
			// Create the message property key
			MessagePropertyKey messagePropertyKey = new MessagePropertyKey(attribute, namespace);
			String generatedFileName = fileNamePrefix + getNextValue(storageFileName, initialValue, initialValuesKey) + fileNameSuffix;

			originalMsg.setMessageProperty(messagePropertyKey, generatedFileName);
		} catch (Exception e) {
			// Any failure, including I/O on the storage file, is wrapped in a ModuleException.
			throw new ModuleException(e);
		}

		return moduleData;
	}

}
