/*
 * Derives the host project name of a console from the server address and port.
 */
package norvivex.plugins.ofsV3.redmine;

/**
 * The Redmine names of a console. Its host project is named after the dispatcher server it logs in
 * to, e.g. "DC 127.0.0.1:8443": every console of that server works in the same project, and Redmine
 * lists the project only to its members, so a user who is not a member has no host project.
 */
public class DCRedmineNames {
    private final String rmHostProject;

    public DCRedmineNames(String server, String port, String user) {
        this.rmHostProject = String.format("DC %s:%s", server, port);
    }

    public String getRmHostProject() {
        return rmHostProject;
    }
}
