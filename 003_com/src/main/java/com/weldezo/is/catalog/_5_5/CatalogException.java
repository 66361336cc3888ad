/*
 * Checked exception for the 5.5 catalog web service, carrying an optional fault detail object that
 * is exposed through getFaultInfo, the accessor JAX-WS uses for fault detail.
 */
package com.weldezo.is.catalog._5_5;

import javax.xml.ws.WebFault;

/**
 * Web service fault in the 5.5 namespace whose fault detail is the com.weldezo.is.catalog._5
 * CatalogException.
 */
@WebFault(name = "CatalogException", targetNamespace = "http://www.weldezo.com/is/catalog/5.5/")
public class CatalogException extends Exception {

    public static final long serialVersionUID = 20160307134335L;
    /**
     * Stays null when one of the first three constructors is used, so getFaultInfo may return
     * null.
     */
    private com.weldezo.is.catalog._5.CatalogException catalogException;

    public CatalogException() {
    }

    public CatalogException(String message) {
        super(message);
    }

    public CatalogException(String message, Throwable cause) {
        super(message, cause);
    }

    public CatalogException(String message, com.weldezo.is.catalog._5.CatalogException catalogException) {
        super(message);
        this.catalogException = catalogException;
    }

    public CatalogException(String message, com.weldezo.is.catalog._5.CatalogException catalogException, Throwable cause) {
        super(message, cause);
        this.catalogException = catalogException;
    }

    public com.weldezo.is.catalog._5.CatalogException getFaultInfo() {
        return catalogException;
    }

}
