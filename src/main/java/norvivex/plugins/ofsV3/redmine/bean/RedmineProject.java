/*
 * Holds a project's id, name, description and parent as id-name pair. The two nested wrappers give
 * the list shape and the single-object shape of a server answer, both built on the common model.
 * Only the description can be set, and RedmineProjectSingle takes a project in its constructor, so
 * a project with a changed description can be wrapped and sent back.
 */
package norvivex.plugins.ofsV3.redmine.bean;

/**
 * A Redmine project; the host project's description holds the plugin's project settings.
 */
public class RedmineProject {
    private Long id;
    private String name;
    private String description;
    private IdName parent;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public IdName getParent() {
        return parent;
    }

    public static class RedmineProjectList extends RedmineAbstractModel {
        private RedmineProject[] projects;

        public RedmineProject[] getProjects() {
            return projects;
        }
    }

    public static class RedmineProjectSingle extends RedmineAbstractModel {
        private RedmineProject project;

        public RedmineProjectSingle(RedmineProject project) {
            this.project = project;
        }

        public RedmineProject getProject() {
            return project;
        }
    }
}
