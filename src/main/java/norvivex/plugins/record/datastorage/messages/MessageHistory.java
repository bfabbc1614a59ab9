/*
 * Maps chat history rows with a two-column key, so the same message id can appear once per server
 * hash. The rows are read-only from outside. The public constructor serves JPA, and the
 * package-private one, reached through MessageHistoryBuilder, sets every field.
 */
package norvivex.plugins.record.datastorage.messages;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * A recorded chat message: one row per server (hash) and message id. The target is a user
 * (target type 0) or a channel (target type 1); a file transfer's text is {@code file://<name>}.
 */
@Entity
@Table(name = "message_history")
@IdClass(MessageHistory.Key.class)
public class MessageHistory {

    @Id
    @Column(name = "server_hash")
    private Integer serverHash;

    @Id
    @Column(name = "id")
    private Long id;

    /**
     * Stored as a long; the export turns it into a readable date with RecordColumns.dateTime.
     */
    @Column(name = "date")
    private Long date;

    @Column(name = "source")
    private Integer source;

    @Column(name = "target")
    private Integer target;

    /**
     * ExportProcessor treats 1 as a channel and every other value as a user.
     */
    @Column(name = "target_type")
    private Integer targetType;

    @Column(name = "attrs")
    private String attrs;

    @Column(name = "message")
    private String message;

    /** The primary key: server hash and message id. */
    public static class Key implements Serializable {
        private Integer serverHash;
        private Long id;

        /**
         * equals and hashCode over both parts let the persistence context find a row by its key;
         * the pattern match also rejects null.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Key key && Objects.equals(serverHash, key.serverHash) && Objects.equals(id, key.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(serverHash, id);
        }
    }

    public MessageHistory() {
    }

    MessageHistory(int serverHash, long id, long date, int source, int target, int targetType, String attrs, String message) {
        this.serverHash = serverHash;
        this.id = id;
        this.date = date;
        this.source = source;
        this.target = target;
        this.targetType = targetType;
        this.attrs = attrs;
        this.message = message;
    }

    public Integer getServerHash() {
        return serverHash;
    }

    public Long getId() {
        return id;
    }

    public Long getDate() {
        return date;
    }

    public Integer getSource() {
        return source;
    }

    public Integer getTarget() {
        return target;
    }

    public Integer getTargetType() {
        return targetType;
    }

    public String getAttrs() {
        return attrs;
    }

    public String getMessage() {
        return message;
    }
}
