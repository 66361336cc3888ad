/*
 * Declares the management interface for a connector: paired getters and setters for its address,
 * port, protocol, scheme, secure flag, keystore file, password and type, and redirect port.
 */
package com.weldezo.is.mbeans.catalina;

public interface ConnectorMBean {
    String getAddress();
    void setAddress(String address);

    int getPort();
    void setPort(int port) throws IllegalArgumentException;

    String getProtocol();
    void setProtocol(String protocol);

    String getScheme();
    void setScheme(String scheme);

    boolean getSecure();
    void setSecure(boolean secure);

    void setKeystoreFile(String keystoreFile);
    String getKeystoreFile();

    void setKeystorePass(String keystorePass);
    String getKeystorePass();

    void setKeystoreType(String keystoreType);
    String getKeystoreType();

    /**
     * Boxed Integer, unlike the int port, so null can be set and returned.
     */
    Integer getRedirectPort();
    void setRedirectPort(Integer redirectPort);

    String toString();
}
