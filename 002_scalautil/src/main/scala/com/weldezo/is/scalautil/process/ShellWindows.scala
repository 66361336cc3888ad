/*
 * Queries and controls Windows processes by running command-line tools and parsing their text
 * output. Each method calls the inherited run helper, which yields an exit code with stdout and
 * stderr, and then matches on that code. On success, non-empty stderr is only logged as a warning
 * and stdout is parsed into pid and command-name pairs. Exit code 1 means nothing was found for
 * kill and lsOf, while other codes throw or go to inherited failure handlers.
 */
package com.weldezo.is.scalautil.process

import com.weldezo.is.scalautil.parsers.CsvParser
import java.io.{IOException, File}
import scala.io.Source

class ShellWindows extends Shell {
  // first line is a header, the second (if any) describes the process
  def ps(pid: Long): Option[String] = runSimple("ps", pid.toString) match {
    case psHeader :: desc :: Nil => Some(desc)
    case psHeader :: Nil => None
    case other => unexpected(other)
  }

  // windows tasklist output: "comma separated values"
  // "cmd","pid","sessionName","sessionNumber","memory"
  def ps(): List[(Long, String)] = run(Array("tasklist", "/fo", "csv", "/nh")) match {
    case (0, out, err) =>
      if (err.nonEmpty) log(Warning, err)
      // Rows with fewer than two fields are dropped first, so the cmd::pid pattern always matches;
      // a non-numeric pid field would still throw from toLong.
      CsvParser.parse(out).filter({case List(a,b,_*) => true case _ => false}).map({case cmd::pid::xs => (pid.toLong, cmd)}) //first entry in each row is the cmd and second is the pid
    case (code, out, err) =>
      log(Severe, code + ": " + err)
      log(Severe, out)
      throw new AssertionError("Error code: " + code)
  }

  def kill(pid: Long, force : Boolean = false) : Boolean = {
    val builder = Array.newBuilder[String]
    builder += "taskkill"
    if(force)
      builder += "/F"
    builder += "/pid"
    builder += pid.toString
    // Arguments are built in order, so /F, when requested, comes before /pid and its value.
    val cmd = builder.result()

    run(cmd) match {
      case (0, stdout, stderr) =>
        if (stderr.nonEmpty) {
          log(Warning, stderr)
        }
        true

      // Exit code 1 is reported as a failed kill by returning false rather than raising an error.
      case (1, _, _) =>
        false

      case other =>
        failedToExecute(cmd, other)
    }
  }

  def lsOf(file: File): List[(Long, String)] = {
    val header = """^([A-Za-z]+) .*$""".r
    // For example, "java.exe pid: 1234 type: File" yields (1234, "java.exe"); a space must follow
    // the pid digits.
    val procSpec = """^(.*) pid: ([0-9]+) .*$""".r

    val (code, stdout, stderr) = try {
      run(Array("handle.exe", file.getAbsolutePath))
    } catch {
      case e: IOException =>
        log(Severe,
          """Failed to execute handle.exe
!!!!! Make sure handle.exe is installed and available on the system path.
!!!!! You can download handle.exe from:
!!!!!    http://technet.microsoft.com/en-us/sysinternals/bb896655""")
        // The IOException is rethrown after logging, so callers still see the failure.
        throw e
    }
    if (code == 0) {
      if (stderr.nonEmpty) {
        log(Warning, stderr)
      }
      // Banner lines, the no-match message and blank lines are dropped; any other line that does
      // not match procSpec aborts the whole listing.
      Source.fromString(stdout).getLines().toList.filter(s => {
        val isHeader = s match {
          case header("Handle") => true
          case header("Copyright") => true
          case header("Sysinternals") => true
          case "No matching handles found." => true
          case _ => false
        }
        !(isHeader || s.equals(""))
      }).map({
        case procSpec(cmd, pid) => (pid.toLong, cmd.trim)
        case other =>
          log(Severe, "Unexpected output: '" + other + "' from handle.exe " + file.getAbsolutePath)
          log(Severe, stdout)
          throw new AssertionError("Unexpected output: '" + other + "'")
      })
    } else if (code == 1) {
      Nil
    } else {
      log(Severe, stdout)
      log(Severe, stderr)
      throw new AssertionError("Error " + code + " executing tasklist")
    }
  }
}
