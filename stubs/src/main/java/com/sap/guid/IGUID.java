/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.guid;

/** A GUID; toString gives its 36-character form. */
public interface IGUID {
}
