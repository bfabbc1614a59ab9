/*
 * Turns a zero-based page number and a page size into Redmine's offset and limit query text.
 */
package norvivex.plugins.ofsV3.redmine;

/**
 * One page of a Redmine list: page number (from 0) and page size, as "offset=..&limit=..".
 */
public class URLPage {
    private final int page;
    private final int limit;

    public URLPage(int page, int limit) {
        this.page = page;
        this.limit = limit;
    }

    @Override
    public String toString() {
        // E.g. page 2 with limit 25 gives "offset=50&limit=25". The product is an int, so it
        // overflows for very large pages.
        return String.format("offset=%d&limit=%d", page * limit, limit);
    }
}
