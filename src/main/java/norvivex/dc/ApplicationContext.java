/*
 * Holds the application's command-line options, which picocli writes into the annotated private
 * fields when setParameters parses the arguments. Options that are not given keep their field
 * defaults: false for the flags and null for the strings and numbers. The getters only read these
 * fields, so they return the defaults until setParameters has run.
 */
package norvivex.dc;

import java.util.List;

import picocli.CommandLine;

public class ApplicationContext {

    private CommandLine cl;

    // this flag allows to reset saved default dialog answers on start
    @CommandLine.Option(names = { "-cdad", "--clear-default-answer-dialogs" }, description = "clear save answer dialogs on start")
    private Boolean cdad = false;

    public Boolean getClearDefaultDialogsAnswer() {
        return cdad;
    }

    @CommandLine.Option(names = { "-hd", "--home-dir" }, description = "dir for application files")
    private String hd = null;

    public String getHomeDir() {
        return hd;
    }

    @CommandLine.Option(names = { "-u", "--user" }, description = "user name")
    private String user = null;

    public String getUser() {
        return user;
    }

    @CommandLine.Option(names = { "-p", "--pass" }, description = "password")
    private String password = null;

    public String getPassword() {
        return password;
    }

    @CommandLine.Option(names = { "-s", "--server" }, description = "server")
    private String server = null;

    public String getServer() {
        return server;
    }

    /**
     * picocli converts the value to Integer; null means no port was given.
     */
    @CommandLine.Option(names = { "-sp", "--server-port" }, description = "server port")
    private Integer serverPort = null;

    public Integer getServerPort() {
        return serverPort;
    }

    /**
     * Boolean flag options take no value; their presence on the command line sets the field to
     * true.
     */
    @CommandLine.Option(names = { "-al", "--auto-login" }, description = "auto login")
    private Boolean al = false;

    public Boolean getAutoLogin() {
        return al;
    }

    @CommandLine.Option(names = { "-ll", "--live-log" }, description = "open console with logging")
    private Boolean ll = false;

    public Boolean getLiveLogging() {
        return ll;
    }

    @CommandLine.Option(names = { "-noms", "--no-services" }, description = "no microservices login")
    private Boolean noms = false;

    public Boolean isNoServices() {
        return noms;
    }

    @CommandLine.Option(names = { "-d", "--debug" }, description = "debug specified plugins")
    private String pluginsDebug = null;

    /**
     * Splits the --debug value on commas with no trimming, so "a,b" gives ["a","b"] and "a, b"
     * gives ["a"," b"]. Without the option it returns an empty array, not null.
     */
    public String[] getPluginsForDebug() {
        return pluginsDebug == null ? new String[0] : pluginsDebug.split( "," );
    }

    /**
     * Port for the local headless control server.
     * The control server is <em>disabled by default</em> — it only starts when {@code --control-port}
     * is given.
     */
    @CommandLine.Option(names = { "-ctl", "--control-port" }, description = "enable the local headless control server on this port; disabled if omitted (no default)")
    private Integer controlPort = null;

    /** True when the headless control server should be started (a port was supplied). */
    public boolean isControlEnabled() {
        return controlPort != null;
    }

    /**
     * This unboxes the Integer, so without --control-port it throws NullPointerException; call it
     * only after isControlEnabled() returns true.
     */
    public int getControlPort() {
        return controlPort;
    }

    /**
     * Both overloads build a fresh picocli CommandLine over this object and parse into its fields.
     * picocli rejects unknown options and bad values, such as a non-numeric port, by throwing a
     * ParameterException subclass.
     */
    public void setParameters( List<String> args ) {
        cl = new CommandLine( this );
        cl.parseArgs( args.toArray( new String[0] ) );
    }

    public void setParameters( String[] args ) {
        cl = new CommandLine( this );
        cl.parseArgs( args );
    }
}
