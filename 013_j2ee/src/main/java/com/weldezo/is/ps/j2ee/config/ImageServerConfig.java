/*
 * Exposes the image server's registry settings as a JMX dynamic MBean whose attributes are fetched
 * and changed over an IppConnection. Reads go through refresh, which reloads the registry with
 * ReqGetServerRegistry at most every 100 ms. Only properties whose names start with "Config" are
 * kept, renamed so that "ConfigRootPath" becomes "rootPath". When a request fails, DEFAULT_CONFIG
 * is served and retries wait 10 s. Writes map the names back, send one ReqConfigServerRegistry
 * with every usable value, and then reload at once. serverConfig is replaced as a whole, never
 * edited, so a reader sees either the old map or the new one.
 */
package com.weldezo.is.ps.j2ee.config;

import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropId;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.ipp.messages.IppPropString;
import com.weldezo.is.ipp.messages.OutMessage;
import com.weldezo.is.ipp.messages.ReqConfigServerRegistry;
import com.weldezo.is.ipp.messages.ReqGetServerRegistry;
import com.weldezo.is.ipp.messages.ResGetServerRegistry;
import com.weldezo.is.sleng.ipp.IppAccessException;
import com.weldezo.is.sleng.ipp.IppConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.springframework.jmx.export.annotation.ManagedResource;

@SuppressWarnings({"JavaDoc"})
@ManagedResource
public class ImageServerConfig implements DynamicMBean {

  private static final Logger LOGGER = Logger.getLogger(ImageServerConfig.class.getName());
  // Milliseconds the cached map is reused before refresh asks the server again.
  private static final long REFRESH_INTERVAL = 100;
  // Milliseconds to wait after a failed load before another request is made.
  private static final long RECONNECT_INTERVAL = 10000;
  private static final String IPP_PROPERTY_NAME_PREFIX = "Config";

  private final IppConnection connection;
  // Time in ms of the last load attempt, successful or not. It starts at 0, so the first refresh
  // always loads.
  private long lastUpdated;
  // Set by a failed load and cleared by the next successful one. It switches loadServerConfig to
  // RECONNECT_INTERVAL.
  private boolean imageServerNotAvailable;
  // Volatile, because getAttribute and getAttributes read it outside the lock that
  // loadServerConfig holds while swapping it.
  private volatile Map<String,Object> serverConfig;

  public ImageServerConfig(IppConnection connection) {
    assert connection != null;
    this.connection = connection;
    this.serverConfig = new HashMap<>();
  }

  @Override
  public Object getAttribute(String attributeName) throws AttributeNotFoundException, ReflectionException {
    refresh();
    // A name with a null value is treated the same as an absent name.
    Object value = serverConfig.get(attributeName);
    if (value != null) {
      return convertValueToString(attributeName, value);
    }
    throw new AttributeNotFoundException(attributeName);
  }

  // Example: a server value of 3 for traceClient is returned as "3". Every other value passes
  // through unchanged.
  private Object convertValueToString(String attributeName, Object value) {
    // traceClient is exposed as a string although the server holds an integer
    if (attributeName.equals("traceClient") && value instanceof Integer) {
      return value.toString();
    }
    return value;
  }

  // Example: "3" becomes 3. A non-numeric string makes the Integer constructor throw
  // NumberFormatException, which escapes setAttribute.
  private Object convertValueToInteger(String attributeName, Object value) {
    // traceClient is sent to the server as an integer
    if (attributeName.equals("traceClient") && value instanceof String) {
      return new Integer(value.toString());
    }
    return value;
  }

  @Override
  public void setAttribute(Attribute attribute)
      throws AttributeNotFoundException, InvalidAttributeValueException, ReflectionException {

    // Reuses setAttributes with a one-element list. An empty result covers both an unsupported
    // value type and an unreachable server, and both are reported as an invalid value.
    AttributeList attrs = new AttributeList();
    Object attrValue = attribute.getValue();
    Object modifiedAttrValue = convertValueToInteger(attribute.getName(), attrValue);
    Attribute modifiedAttribute = new Attribute(attribute.getName(), modifiedAttrValue);
    attrs.add(modifiedAttribute);
    AttributeList validAttrs = setAttributes(attrs);
    if (validAttrs.isEmpty()) {
      throw new InvalidAttributeValueException(attribute.toString());
    }
  }

  @Override
  public AttributeList getAttributes(String[] attributeNames) {
    refresh();
    AttributeList values = new AttributeList();
    // Unknown names are skipped silently, so the result can be shorter than the request.
    for (String attributeName : attributeNames) {
      Object value = serverConfig.get(attributeName);
      if (value != null) {
        values.add(new Attribute(attributeName, convertValueToString(attributeName, value)));
      }
    }
    return values;
  }

  @Override
  public AttributeList setAttributes(AttributeList attributes) {
    try {
      List<IppProp> props = new ArrayList<>();
      AttributeList validAttributes = new AttributeList();
      for (Object attr: attributes) {
        Attribute attribute = (Attribute)attr;
        // Values that are neither Integer nor String give null and are dropped from both the
        // request and the returned list.
        IppProp prop = createIppProperty(attribute.getName(), attribute.getValue());
        if (prop != null) {
          props.add(prop);
          validAttributes.add(attribute);
        }
      }
      IppProp[] propArray = new IppProp[props.size()];
      OutMessage req = new ReqConfigServerRegistry(
        0,
        props.toArray(propArray),
        0
      );
      // If the send fails, the empty list is returned even when some values were valid.
      connection.send(req);
      // Immediately reload the data to reflect the changed status
      loadServerConfig(System.currentTimeMillis());
      return validAttributes;
    }
    catch (IppAccessException e) {
      LOGGER.log(Level.WARNING, "Unable to contact ImageServer", e);
      return new AttributeList();
    }
  }

  @Override
  public Object invoke(String actionName, Object[] params, String[] signature) throws ReflectionException {
    // No operations are published, so every invocation is rejected.
    throw new ReflectionException(new NoSuchMethodException(actionName));
  }

  @Override
  public MBeanInfo getMBeanInfo() {
    refresh();
    List<MBeanAttributeInfo> attributes = new ArrayList<>();
    boolean isReadable = true;
    boolean isWritable = true;
    boolean isIS = false;
    // The attribute type is the class of the value as getAttribute returns it. While defaults are
    // in use, the attributes are exactly the eight default names.
    Map<String,Object> config = serverConfig;
    for (String name: config.keySet()) {
        Object value = convertValueToString(name, config.get(name));
        // Each attribute is readable and writable. Constructors, operations and notifications are
        // left null.
        attributes.add(new MBeanAttributeInfo(name,
                                              value.getClass().getName(),
                                              name,
                                              isReadable,
                                              isWritable,
                                              isIS));
    }

    MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[attributes.size()];
    MBeanConstructorInfo[] constructors = null;
    MBeanOperationInfo[] operations = null;
    MBeanNotificationInfo[] notifications = null;
    return new MBeanInfo(
        ImageServerConfig.class.getName(),
        "ImageServer Configurator",
        attributes.toArray(attrs),
        constructors,
        operations,
        notifications
    );
  }

  public void destroy() {
  }

  // Served as serverConfig itself while the server is unreachable. traceClient is stored as "0" so
  // its type matches what getAttribute returns for it.
  private static final Map<String,Object> DEFAULT_CONFIG = new HashMap<>();
  static {
    DEFAULT_CONFIG.put("rootPath", "(Not Available)");
    DEFAULT_CONFIG.put("tempDirectory", "(Not Available)");
    DEFAULT_CONFIG.put("log", "(Not Available)");
    DEFAULT_CONFIG.put("traceClient", "0");
    DEFAULT_CONFIG.put("traceStatsInterval", 0);
    DEFAULT_CONFIG.put("workerThreads", 0);
    DEFAULT_CONFIG.put("physicalMemory", 0);
    DEFAULT_CONFIG.put("cacheServerUrl", "(Not Available)");
  }

  // Synchronized with loadServerConfig, so concurrent readers start at most one load per interval.
  private synchronized void refresh() {
    long currentTime = System.currentTimeMillis();
    if (currentTime - lastUpdated >= REFRESH_INTERVAL) {
      loadServerConfig(currentTime);
    }
  }

  private synchronized void loadServerConfig(long currentTime) {
    try {
      // Example: a load fails at t=0. A refresh at t=500 reaches this test, but it stays false
      // until t=10000, so DEFAULT_CONFIG keeps being served.
      if (!imageServerNotAvailable || currentTime - lastUpdated >= RECONNECT_INTERVAL) {
        // Set before the request, so both intervals restart from every attempt, failed ones too.
        lastUpdated = currentTime;
        OutMessage req = new ReqGetServerRegistry(0, 0);
        ResGetServerRegistry result = (ResGetServerRegistry)connection.send(req);
        imageServerNotAvailable = false;
        Map<String,Object> config = new HashMap<>();
        for (IppProp prop: result.props()) {
          String name = prop.getName();
          // Properties without the prefix are ignored.
          if (name.startsWith(IPP_PROPERTY_NAME_PREFIX)) {
            String attributeName = toAttributeName(name);
            config.put(attributeName, prop.getValue());
          }
        }
        serverConfig = config;
      }
    }
    catch (IppAccessException e) {
      LOGGER.log(Level.WARNING, "Unable to access ImageServer", e);
      imageServerNotAvailable = true;
      serverConfig = DEFAULT_CONFIG;
    }
  }

  // The property id is looked up from the prefixed name, and the value's runtime type chooses the
  // property class. Null means the type is unsupported.
  private static IppProp createIppProperty(String attributeName, Object value) {
    String ippPropName = toIppPropertyName(attributeName);
    int propId = IppPropId.valueStatic(ippPropName);
    if (value instanceof Integer) {
      return new IppPropInt(propId, (Integer)value);
    }
    if (value instanceof String) {
      return new IppPropString(propId, (String)value);
    }
    return null;
  }

  // Example: "rootPath" becomes "ConfigRootPath". An empty name throws
  // StringIndexOutOfBoundsException at charAt(0).
  private static String toIppPropertyName(String attributeName) {
    StringBuilder sb = new StringBuilder(IPP_PROPERTY_NAME_PREFIX);
    sb.append(Character.toUpperCase(attributeName.charAt(0)));
    sb.append(attributeName.substring(1));
    return sb.toString();
  }

  // The inverse of toIppPropertyName. The name must be longer than the prefix, since a bare
  // "Config" fails at charAt(6).
  private static String toAttributeName(String name) {
    int prefixLen = IPP_PROPERTY_NAME_PREFIX.length();
    return Character.toLowerCase(name.charAt(prefixLen)) + name.substring(prefixLen + 1);
  }
}
