/*
 * Collects user ids under one workgroup name. getUserIds returns the live list, so members are
 * added through it.
 */
package norvivex.plugins.workgroups;

import java.util.ArrayList;
import java.util.List;

/**
 * A workgroup and the ids of its users.
 */
public class Workgroup {

    private final String name;
    private final List<Integer> userIds = new ArrayList<>();

    public Workgroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getUserIds() {
        // Returns the list itself, not a copy.
        return userIds;
    }
}
