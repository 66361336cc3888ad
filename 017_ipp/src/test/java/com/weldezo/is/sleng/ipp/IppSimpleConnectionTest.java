package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.ErrMessage;
import com.weldezo.is.ipp.messages.IppProp;
import com.weldezo.is.ipp.messages.IppPropId;
import com.weldezo.is.ipp.messages.IppPropInt;
import com.weldezo.is.ipp.messages.ReqConfigServerRegistry;
import com.weldezo.is.ipp.messages.ReqGetServerRegistry;
import com.weldezo.is.ipp.messages.ResGetServerRegistry;
import com.weldezo.is.stubs.ImageServerStandIn;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class IppSimpleConnectionTest {

  @Test
  public void anErrorReplyIsThrownWithTheServersMessageAndTheConnectionGoesOn() throws Exception {
    final File root = new File("target");
    final ImageServerStandIn server = new ImageServerStandIn(0, root);
    final IppConnectionFactory factory =
        new IppConnectionFactory(InetAddress.getLoopbackAddress().getHostAddress(), server.getPort(), 5000);
    try {
      final IppSimpleConnection connection = factory.getConnection();
      try {
        connection.send(new ReqConfigServerRegistry(0, new IppProp[]{new IppPropInt(IppPropId.XDim, 1)}, 0));
        fail();
      } catch (IppGenericException e) {
        assertEquals(ErrMessage.StatusError, e.getCode());
        assertEquals("Not a server setting: XDim", e.getTopMostError());
      }
      final ResGetServerRegistry registry = (ResGetServerRegistry) connection.send(new ReqGetServerRegistry(0, 0));
      assertFalse(connection.isClosed());
      String rootPath = null;
      for (IppProp prop : registry.props()) {
        if (prop.id() == IppPropId.ConfigRootPath) {
          rootPath = (String) prop.getValue();
        }
      }
      assertEquals(root.getAbsolutePath(), rootPath);
    } finally {
      factory.dispose();
      server.stop();
    }
  }
}
