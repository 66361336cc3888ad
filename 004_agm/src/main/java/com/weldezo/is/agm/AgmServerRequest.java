/*
 * Starts or attaches to an external server process on a local port and builds the HTTP addresses
 * used to call it. In pool mode the constructor reserves the first free port from a class-wide
 * map, launches the command with that port and this JVM's process ID, and waits before returning.
 * isAlive polls the health address and accepts the server only while its reported memory stays
 * under a limit. killServer and checkServerAge set a flag that makes isAlive report false, and
 * removePort hands the port back to the pool.
 */
package com.weldezo.is.agm;

import com.weldezo.is.agm.server.AGMRequest;
import com.weldezo.is.agm.server.QueryProcessor;
import com.weldezo.is.agm.util.HttpPuller;
import com.weldezo.is.agm.util.HttpPullerResponse;
import com.weldezo.is.util.Factory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgmServerRequest {
    private static final Logger LOGGER = Logger.getLogger(AgmServerRequest.class.getName());
    /**
     * Ports reserved by every instance in this JVM, keyed and valued by the port string. It is
     * only touched inside static synchronized methods, so all access shares the class lock.
     */
    private static HashMap<String, String> usedPorts = new HashMap<String, String>();

    /**
     * Creation time in milliseconds, the baseline for checkServerAge.
     */
    private long serverUpTime = new Date().getTime();

    /**
     * One puller factory shared by all instances and used by each health check.
     */
    private static Factory<HttpPuller> factory = HttpPuller.httpPullerFactory(10 * 1000, 5000);

    private String host;
    private String port;
    private Process process;
    /**
     * Upper bound compared with the memory figure from the health response; the shorter
     * constructor passes 10000000.
     */
    private int maxServerMemory;

    /**
     * Frees the port for reuse by a later instance. killServer does not call this, so callers
     * release the port themselves.
     */
    public static synchronized void removePort(AgmServerRequest agm) {
        usedPorts.remove(agm.port);
    }

    public AgmServerRequest(String host, String startingPort, String command, AGMRequest.FxgVersion fxgVersion, boolean isBatchServer, boolean usePool) {
        SetupServerRequest(host, startingPort, command, fxgVersion, isBatchServer, usePool, 10000000);
    }

    public AgmServerRequest(String host, String startingPort, String command, AGMRequest.FxgVersion fxgVersion, boolean isBatchServer, boolean usePool, int maxServerMemory) {
        SetupServerRequest(host, startingPort, command, fxgVersion, isBatchServer, usePool, maxServerMemory);
    }

    /**
     * Field initializers such as destroy and errorLogged run before this body, even though they
     * are declared further down.
     */
    private void SetupServerRequest(String host, String startingPort, String command, AGMRequest.FxgVersion fxgVersion, boolean isBatchServer, boolean usePool, int maxServerMemory) {
        this.host = host;
        this.maxServerMemory = maxServerMemory;

        this.fxgVersion = fxgVersion;
        this.isBatchServer = isBatchServer;

        boolean found = false;
        int iterator = 0;
        int sPort = 0;
        try {
            // If parsing fails, sPort stays 0 and the pool search starts from port 0.
            sPort = Integer.parseInt(startingPort);
        } catch(NumberFormatException e) {
            LOGGER.log(Level.SEVERE, "Can't get parent process ID:" + e.getMessage());
        }

        if (usePool) {
            while (!found) {
                // The integers are added before string conversion, so starting port 9000 with 9000
                // and 9001 taken reserves "9002" on the third pass.
                String key = sPort + iterator + "";
                if (reservePort(key)) {
                    this.port = key;
                    found = true;
                }
                iterator++;
            }
            //Start AGM Server
            //This is done here as the ports need to be assigned to a individual AGMServerRequest
            // command <server> port pid

            //Get PID of this JVM to pass to the AGM Server
            String getProcessName = ManagementFactory.getRuntimeMXBean().getName();

            // The runtime name is commonly "pid@hostname", so only the leading digits are kept.
            String processID = getProcessID(getProcessName);
            // get the AGM run command location
            File commandFile = new File(command).getAbsoluteFile();
            if (!commandFile.exists()) {
                LOGGER.log(Level.SEVERE, "Startup up AGMServer Problem: Unable to find server "+command);
            }
            // The command's directory is used as LD_LIBRARY_PATH
            File commandPath = commandFile.getParentFile();
            if (commandPath == null) {
                LOGGER.log(Level.SEVERE, "Startup up AGMServer Problem: Unable to find parent path of " + commandFile+" to use as LD_LIBRARY_PATH");
            }
            String ldlibrarypath = commandPath.getAbsolutePath();

            // HOME is set one level up from the command's directory.
            String homepath = commandPath.getParent();
            if (homepath == null) {
                LOGGER.log(Level.SEVERE, "Startup up AGMServer Problem: Unable to find parent path of " + commandPath+" to use as HOME");
            }
            LOGGER.log(Level.INFO, "Starting AGMServer command "+ command+" "+this.port+" "+processID);
            // The server gets its port and this JVM's process ID as arguments, in that order.
            ProcessBuilder pb = new ProcessBuilder(command,  this.port, processID);
            Map<String, String> env = pb.environment();
            env.put("LD_LIBRARY_PATH", ldlibrarypath);
            env.put("HOME", homepath);
            // Server output and errors go straight to this JVM's own streams.
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);

            try {
                this.process = pb.start();

                // The constructor blocks three seconds after launch. If start fails, the error is
                // only logged and process stays null, which killServer allows for.
                Thread.sleep(3000);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Startup up AGMServer Problem " + e.getMessage());
            }

        } else {
            // Without the pool, the given port is used as is and is not entered in usedPorts.
            this.port = startingPort;
        }
    }



    /**
     * Collects digits up to the first non-digit, so "12345@host" gives "12345". A name that starts
     * with a non-digit gives an empty string.
     */
    private static String getProcessID(String processName) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < processName.length(); i++) {
            char ch = processName.charAt(i);
            if (Character.isDigit(ch)) {
                sb.append(ch);

            } else {
                break;
            }
        }
        return sb.toString();
    }

    private static synchronized void addPort(String port) {
        usedPorts.put(port, port);
    }

    /**
     * Check and insert both run under the class lock, so two threads cannot reserve the same port.
     * The nested addPort call re-enters the lock it already holds.
     */
    private static synchronized boolean reservePort(String port) {
        if (usedPorts.get(port) != null) {
            return false;
        }
        addPort(port);
        return true;
    }

    public boolean isAlive() {
        // Once a kill is requested the server is reported dead without any network call.
        if (destroy) {
           return false;
        }

        // At most five attempts, each followed by a three second pause when it fails, so a dead
        // server costs at least fifteen seconds.
        int retries = 5;
        int sleep = 3000;
        for (int i = 0; i < retries; i++) {
            String inputLine;
            try {
                URL agmServer = new URL(getServerURL(QueryProcessor.AGMServerRequestType.HealthStatus));

                HttpPuller puller = factory.getProduct();
                HttpPullerResponse response = puller.pullIt(agmServer);

                inputLine = new String(response.getResponseBody());

                if (inputLine.length() != 0 && inputLine.contains("#S7Z OK")) {
                    // The tenth line holds the memory in use, optionally suffixed with "M"
                    String[] responseParts = inputLine.split("\n");
                    // A response with fewer than ten lines, or a non-numeric tenth line, throws
                    // here and is handled as a failed attempt by the catch below.
                    inputLine = responseParts[9];
                    if (inputLine.endsWith("M")) {
                        // Strips the unit suffix, so "512M" becomes 512 before comparison.
                        inputLine = inputLine.substring(0,inputLine.length() - 1);
                    }
                    double mem = Double.parseDouble(inputLine);

                    // A healthy reply at or above the memory limit is treated like a failed
                    // attempt.
                    if (mem < maxServerMemory) {
                        // Clearing the flag lets the next run of failures log again.
                        errorLogged = false;
                        return true;
                    }
                }

                sleepForWhile(sleep);
            } catch (Exception e) {
                sleepForWhile(sleep);
            }
        }

        // Logs once per unbroken run of failed checks rather than on every call.
        if ( !errorLogged) {
            LOGGER.log(Level.SEVERE, "AGM Server Pool: Unable to validate AGM server is alive");
        }
        errorLogged = true;
        return false;
    }

    /**
     * Interruptions are swallowed, so the pause may end early and the retry loop simply continues.
     */
    private void sleepForWhile(int sleep) {
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e1) {
            // Ignore
        }
    }

    /**
     * Setting destroy makes every later isAlive call return false even if process is null.
     */
    public void killServer() {
        LOGGER.log(Level.INFO,"Destroying AGMServer on port:"+port);
        destroy = true;
        if (this.process != null) {
            this.process.destroy();
        }
    }

    public void checkServerAge(long maxAge) {
        // maxAge is in milliseconds, matching Date.getTime.
        if ((new Date().getTime() - serverUpTime) > maxAge) {
            LOGGER.log(Level.INFO,"Server "+port+" has been running longer than max server age. Marking for restart.");
            killServer();
        }
    }

    // Kill flag to indicate that the server has been requested to be killed
    private boolean destroy = false;
    private boolean errorLogged = false;
    private boolean isBatchServer = false;
    private AGMRequest.FxgVersion fxgVersion;

    /**
     * For FXG_ONE only two paths exist: Merge and MergeAndSave map to merge, and every other type,
     * HealthStatus included, maps to render. Other versions map each type to its own path and fall
     * back to healthStatus.
     */
    public String getServerURL(QueryProcessor.AGMServerRequestType agmServerRequestType) {
        if (AGMRequest.FxgVersion.FXG_ONE == fxgVersion) {
            switch (agmServerRequestType) {
                case Merge:
                    return getURLForMerge();
                case MergeAndSave:
                    return getURLForMerge();
                default:
                    return getURLForRender();
            }
        }

        switch (agmServerRequestType) {
            case Merge:
                return getURLForMerge();
            case MergeAndSave:
                return getURLForMergeAndSave();
            case HealthStatus:
                return getURLForHealthStatus();
            case Validate:
                return getURLForValidate();
            case RenderAsPDF:
                return getURLForRenderAsPDF();
            case RenderAsSWF:
                return getURLForRenderAsSWF();
            case RenderAsRaster:
                return getURLForRenderAsRaster();
            case RenderAndSave:
               return getURLForRenderAndSave();
            case PaginateAsPDF:
                return getURLForPaginateAsPDF();
            case PaginateAsSWF:
                return getURLForPaginateAsSWF();
            case PaginateAsRaster:
                return getURLForPaginateAsRaster();
            case Paginate:
                return getURLForPaginate();
            case ValidatePagination:
                return getURLForValidatePagination();
            case RenderStatus:
                return getURLForRenderStatus();
            default:
                return getURLForHealthStatus();
        }
    }

    public boolean getIsBatchServer() {
        return isBatchServer;
    }

    private String getURLForRenderAsPDF() {
        return generateURL("renderAsPDF");
    }

    private String getURLForRenderAsSWF() {
        return generateURL("renderAsSWF");
    }

    private String getURLForRenderAsRaster() {
        return generateURL("renderAsRaster");
    }

    private String getURLForRenderAndSave() {
        return generateURL("renderAndSave");
    }

    private String getURLForMerge() {
        return generateURL("merge");
    }

    private String getURLForMergeAndSave() {
        return generateURL("mergeAndSave");
    }

    private String getURLForValidate() {
        return generateURL("validate");
    }

    private String getURLForRender() {
        return generateURL("render");
    }

    private String getURLForHealthStatus() {
        return generateURL("healthStatus");
    }

    private String getURLForPaginateAsPDF() {
        return generateURL("paginateAsPDF");
    }

    private String getURLForPaginateAsSWF() {
        return generateURL("paginateAsSWF");
    }

    private String getURLForPaginateAsRaster() {
        return generateURL("paginateAsRaster");
    }

    private String getURLForPaginate() {
        return generateURL("paginate");
    }

    private String getURLForValidatePagination() {
        return generateURL("validatePagination");
    }

    private String getURLForRenderStatus() {
        return generateURL("renderStatus");
    }
    
    private String generateURL(String apiName) {
        return "http://" + host + ":" + port + "/" + apiName;
    }

    public AGMRequest.FxgVersion getFxgVersion() {
        return fxgVersion;
    }
}
