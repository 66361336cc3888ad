/*
 * Wraps the Linux ps, kill and lsof commands on top of Shell's run helpers and turns their text
 * output into Scala values. Output of an unexpected shape goes to unexpected or failedToExecute.
 */
package com.weldezo.is.scalautil.process

import java.io.File

class ShellLinux extends Shell {
  def ps(pid: Long): Option[String] = {
    runSimple("ps", pid.toString) match {
      // ps prints a header and then one row for the pid, so a lone header means there is no such
      // process.
      case _ :: descr :: Nil =>
        Some(descr)
      case _ :: Nil =>
        None
      case out @ _ =>
        unexpected(out)
    }
  }

  def ps(): List[(Long, String)] = {
    runSimple("ps", "-eo", "pid,args") match {
      case header :: rows =>
        // Splits on the first run of spaces only, so arguments stay whole; e.g. "12 java -jar x"
        // gives 12 -> "java -jar x".
        rows.map(s => s.trim.split(" +", 2) match {
          case Array(pidS, cmd @ _) => pidS.toLong -> cmd
          case _ => unexpected("'" + s + "'" :: Nil)
        })

      case out @ _ =>
        unexpected(out)
    }
  }

  def kill(pid: Long, force: Boolean = false): Boolean = {
    val cmd = if (force) Array("kill", "-9", pid.toString) else Array("kill", pid.toString)
    run(cmd) match {
      case (0, _, out) =>
        if (!out.isEmpty) log(Warning, out)
        true

      // Exit status 1 is taken as the signal not being delivered, for example because the process
      // is gone.
      case (1, _, _) =>
        false

      case out @ _ =>
        failedToExecute(cmd, out)
    }
  }

  def lsOf(file: File): List[(Long, String)] = {
    val buffer = List.newBuilder[(Long, String)]
    var pid = -1L
    val CmdPat = """^c(.+)$""".r
    val PidPat = """^p([0-9]+)$""".r

    // lsof field output: a "p<pid>" line precedes the "c<command>" lines of that process
    runSimple("lsof", "-F", "c", file.getAbsolutePath).foreach {
      // Output lines matching neither pattern (e.g. file-descriptor lines) are skipped.
      case PidPat(pidS) => pid = pidS.toLong
      case CmdPat(cmd) =>
        // Each command line must follow a pid line.
        assert(pid != -1)
        buffer += pid -> cmd
      case _ =>
    }

    buffer.result()
  }
}
