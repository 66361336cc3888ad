/*
 * Runs ShellLinux against the live system: finds the test's own JVM, starts and kills a sleep
 * process, and finds the JVM among the holders of an open temporary file.
 */
package com.weldezo.is.scalautil.process

import java.io.{File, FileInputStream}
import java.lang.management.ManagementFactory

import org.junit.Assert._
import org.junit.Test

class ShellLinuxTest {
  @Test def listsFindsAndKillsProcesses(): Unit = {
    val shell = new ShellLinux
    // The runtime name is commonly pid@host; the part before @ is taken as the pid.
    val pid = ManagementFactory.getRuntimeMXBean.getName.takeWhile(_ != '@').toLong
    assertTrue(shell.ps(pid).get.contains("java"))
    assertTrue(shell.ps().exists(_._1 == pid))

    val sleeper = new ProcessBuilder("sleep", "97").start()
    val sleeperPid = shell.ps().collectFirst { case (p, "sleep 97") => p }.get
    assertTrue(shell.kill(sleeperPid))
    sleeper.waitFor()
    assertEquals(None, shell.ps(sleeperPid))
    // Killing a process that has exited reports false.
    assertFalse(shell.kill(sleeperPid, force = true))

    val file = File.createTempFile("shell", ".txt")
    file.deleteOnExit()
    val in = new FileInputStream(file)
    try assertTrue(shell.lsOf(file).exists(_._1 == pid))
    finally in.close()
  }
}
