/*
 * Serves GET requests with a diagnostic body chosen by a numeric query string, and tracks how many
 * doGet calls run at the same time. A positive number returns that many filler bytes. A negative
 * number returns the peak overlap seen since the last such request and resets it. No query or zero
 * returns OK. Both counters are static and guarded by the class lock, so every instance shares
 * them.
 */
package com.weldezo.is.ps.provider.debug;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PingServlet extends HttpServlet {
    private static int overlapLevel = 0;
    private static int maxOverlap = 0;

    private final byte[] buffer = "The quick brown fox jumps over the lazy dog. 123456780\n".getBytes();

    public void init() {
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        try {
            synchronized (PingServlet.class) {
                overlapLevel++;
                maxOverlap = Math.max(maxOverlap, overlapLevel);
            }
            String query = req.getQueryString();
            // A non-numeric query makes parseInt throw NumberFormatException. The finally block
            // still decrements overlapLevel.
            int count = query == null ? 0 : Integer.parseInt(query);
            if (count > 1000) {
                count = 1000;
            }
            if (count > 0) {
                res.setContentType("text/plain");
                res.setContentLength(count);
                ServletOutputStream outputStream = res.getOutputStream();
                // With the 55-byte buffer, a count of 120 writes 55, then 55, then the last 10. A
                // count of 55 skips the loop and writes the buffer once.
                while (count > buffer.length) {
                    outputStream.write(buffer);
                    count -= buffer.length;
                }
                outputStream.write(buffer, 0, count);
            } else if (count < 0) {
                res.setContentType("text/plain");
                PrintWriter out = res.getWriter();
                int reported;
                synchronized (PingServlet.class) {
                    // The reading request is itself counted in overlapLevel, so a reported value
                    // is at least 1.
                    reported = maxOverlap;
                    maxOverlap = 0;
                }
                out.println("maxOverlap = " + reported);
            } else {
                res.getWriter().println("OK");
            }
        } finally {
            synchronized (PingServlet.class) {
                overlapLevel--;
            }
        }
    }

}
