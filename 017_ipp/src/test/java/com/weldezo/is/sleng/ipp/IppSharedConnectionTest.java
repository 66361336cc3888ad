package com.weldezo.is.sleng.ipp;

import com.weldezo.is.ipp.messages.ReqGetServerRegistry;
import com.weldezo.is.ipp.messages.ResGetServerRegistry;
import com.weldezo.is.stubs.ImageServerStandIn;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IppSharedConnectionTest {

  private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

  @Test
  public void theFactoryPoolsConnectionsLastInFirstOutUntilDisposed() throws Exception {
    final ImageServerStandIn server = new ImageServerStandIn(0, new File("target"));
    final IppConnectionFactory factory = new IppConnectionFactory(HOST, server.getPort(), 5000);
    try {
      final IppSimpleConnection first = factory.getConnection();
      final IppSimpleConnection second = factory.getConnection();
      assertNotSame(first, second);
      // The connections are released first, then second, so that last-in-first-out order makes the
      // next getConnection return second.
      factory.releaseConnection(first);
      factory.releaseConnection(second);
      assertEquals(2, factory.getSpareConnections());
      assertSame(second, factory.getConnection());
      // Once second is taken back out, only that one counts as used, while first stays spare.
      assertEquals(1, factory.getUsedConnections());
      // Dispose must close the connection that is still spare, which is checked on first.
      factory.dispose();
      assertTrue(first.isClosed());
      // A connection released after dispose is closed instead of being put back into the pool.
      factory.releaseConnection(second);
      assertTrue(second.isClosed());
      try {
        factory.getConnection();
        fail();
      } catch (IppConnectionException e) {
        // The test expects code 1 when a connection is asked of a disposed factory.
        assertEquals(1, e.getCode());
      }
    } finally {
      server.stop();
    }
  }

  @Test
  public void aSharedConnectionReportsItsStateAndRefusesWorkAfterShutdown() throws Exception {
    ImageServerStandIn server = new ImageServerStandIn(0, new File("target"));
    final int port = server.getPort();
    final IppSharedConnection connection = new IppSharedConnection(HOST, port, 5000, 1000, 0);
    try {
      // The test expects both requests to report the same client id.
      final ResGetServerRegistry first = connection.send(new ReqGetServerRegistry(0, 0));
      final ResGetServerRegistry second = connection.send(new ReqGetServerRegistry(0, 0));
      assertEquals(first.clientId(), second.clientId());
      assertEquals(1, connection.getSpareConnections());
      assertEquals(IppSharedConnectionStateEnum.AVAILABLE, connection.getState());

      // Stopping the server makes the next send fail with code 0 and leaves the connection in
      // SHUTDOWN_PENDING rather than SHUTDOWN.
      server.stop();
      try {
        connection.send(new ReqGetServerRegistry(0, 0));
        fail();
      } catch (IppConnectionException e) {
        assertEquals(0, e.getCode());
      }
      assertEquals(IppSharedConnectionStateEnum.SHUTDOWN_PENDING, connection.getState());
      server = new ImageServerStandIn(port, new File("target"));
      connection.checkIfAvailable();
      assertEquals(IppSharedConnectionStateEnum.AVAILABLE, connection.getState());

      // After shutdownImageServer, a send fails with code 3, and checkIfAvailable does not leave
      // SHUTDOWN even though the server is running.
      connection.shutdownImageServer(1, false);
      assertEquals(IppSharedConnectionStateEnum.SHUTDOWN, connection.getState());
      try {
        connection.send(new ReqGetServerRegistry(0, 0));
        fail();
      } catch (IppConnectionException e) {
        assertEquals(3, e.getCode());
      }
      connection.checkIfAvailable();
      assertEquals(IppSharedConnectionStateEnum.SHUTDOWN, connection.getState());
    } finally {
      connection.dispose();
      server.stop();
    }
  }
}
