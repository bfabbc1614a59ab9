/*
 * An attachment record, read from an issue or prepared for upload. The local source file stays on
 * the client, and the nested answer type carries the result of one upload.
 */
package norvivex.plugins.ofsV3.redmine.bean;

import java.io.File;

/**
 * An attachment of an issue (id, file name, content URL), or a new upload (token) still to be sent
 * with the issue.
 */
public class RedmineAttachments {
    /**
     * The field names follow the JSON's snake_case keys.
     */
    private Long id;
    private String filename;
    private Long filesize;
    private String content_type;
    private String content_url;
    private String token;
    /** The local file of a new upload; not sent. */
    private transient File sourceFile;

    public Long getId() {
        return id;
    }

    public String getContentUrl() {
        return content_url;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Takes a primitive, so a size set here is never null.
     */
    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(File sourceFile) {
        this.sourceFile = sourceFile;
    }

    @Override
    public String toString() {
        // The file name is the display text; it is null when unnamed.
        return filename;
    }

    /**
     * The answer to one upload: the attachment and any error messages, either of which may be
     * null.
     */
    public static class RedmineUploadSingle extends RedmineAbstractModel {
        private RedmineAttachments upload;
        private String[] errors;

        public RedmineAttachments getUpload() {
            return upload;
        }

        public String[] getErrors() {
            return errors;
        }
    }
}
