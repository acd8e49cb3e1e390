/*
 * One column of a table write: the row field its cells come from and the header written above it.
 */
package soltenix.spreadsheet.internal;

public final class TableColumn {
    private final String field;
    private final String header;

    public TableColumn(String field, String header) {
        this.field = field;
        this.header = header;
    }

    public String getField() {
        return field;
    }

    public String getHeader() {
        return header;
    }
}
