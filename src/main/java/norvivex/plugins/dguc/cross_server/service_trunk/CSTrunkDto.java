/*
 * Holds one trunk as read from the connector's JSON: its id, its name and its local flag.
 */
package norvivex.plugins.dguc.cross_server.service_trunk;

import com.google.gson.annotations.SerializedName;

/**
 * A trunk of the connector: a link to a server whose channels connections may join. The trunk of
 * this console's own server is marked local.
 */
public class CSTrunkDto {

    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;
    @SerializedName("local")
    private Boolean local;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isLocal() {
        // A missing or null flag in the JSON reads as not local.
        return Boolean.TRUE.equals(local);
    }
}
