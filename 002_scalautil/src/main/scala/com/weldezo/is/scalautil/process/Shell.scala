package com.weldezo.is.scalautil.process

import java.io.{File, IOException}
import java.nio.charset.Charset

import com.weldezo.is.scalautil.logging.Logging
import org.apache.commons.io.IOUtils

/**
 * Runs the operating system's commands to list processes, kill them and find who has a file open.
 */
abstract class Shell extends Logging {
  /** The line describing the process, if it runs */
  def ps(pid: Long): Option[String]

  /** Pid and command of every process */
  def ps(): List[(Long, String)]

  /** false when there is no such process */
  def kill(pid: Long, force: Boolean): Boolean

  /** Pid and command of every process that has the file open */
  def lsOf(file: File): List[(Long, String)]

  /** Runs cmd and gives its exit code, standard output and standard error */
  protected def run(cmd: Array[String]): (Int, String, String) = {
    val process = new ProcessBuilder(cmd: _*).start()
    process.getOutputStream.close()
    var err = ""
    val errReader = new Thread(() => err = IOUtils.toString(process.getErrorStream, Charset.defaultCharset))
    errReader.start()
    val out = IOUtils.toString(process.getInputStream, Charset.defaultCharset)
    errReader.join()
    (process.waitFor(), out, err)
  }

  /**
   * Runs cmd and gives the lines of its standard output. Exit code 1, which ps and lsof give when
   * they find nothing, is not an error.
   */
  protected def runSimple(cmd: String*): List[String] = run(cmd.toArray) match {
    case (code, out, err) if code == 0 || code == 1 =>
      if (err.nonEmpty) log(Warning, err)
      out.linesIterator.toList

    case result =>
      failedToExecute(cmd.toArray, result)
  }

  protected def unexpected(out: List[String]): Nothing = {
    log(Severe, "Unexpected output: " + out.mkString("\n"))
    throw new AssertionError("Unexpected output: " + out.mkString("\n"))
  }

  protected def failedToExecute(cmd: Array[String], result: (Int, String, String)): Nothing = {
    val (code, out, err) = result
    log(Severe, out)
    throw new IOException("Failed to execute '" + cmd.mkString(" ") + "' (exit code " + code + "): " + err)
  }
}
