/*
 * Writes rows as a UTF-8 CSV table (RFC 4180): a new or empty file gets the optional byte order
 * mark and the header line, an append to a non-empty file adds only the rows, and an overwrite
 * replaces the file. The size the file will have passes the limit before anything is written.
 */
package soltenix.spreadsheet.internal;

import soltenix.interfaces.engine.RunFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CsvTableSupport {
    private static final byte[] BOM = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    private CsvTableSupport() {
    }

    public static void write(Path file, List<TableColumn> columns, List<Map<String, Object>> rows,
                             boolean append, boolean bom, RunFiles.SizeCheck limit) throws IOException {
        long existingSize = append && Files.isRegularFile(file) ? Files.size(file) : 0L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder text = new StringBuilder();
        if (existingSize == 0L) {
            if (bom) {
                out.write(BOM);
            }
            List<String> headers = new ArrayList<>();
            columns.forEach(column -> headers.add(column.getHeader()));
            line(text, headers);
        }
        for (Map<String, Object> row : rows) {
            List<String> cells = new ArrayList<>();
            columns.forEach(column -> cells.add(TableValues.text(row.get(column.getField()))));
            line(text, cells);
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        limit.check(existingSize + out.size());
        if (existingSize > 0L) {
            Files.write(file, out.toByteArray(), StandardOpenOption.APPEND);
        } else {
            Files.write(file, out.toByteArray());
        }
    }

    private static void line(StringBuilder text, List<String> cells) {
        for (int index = 0; index < cells.size(); index++) {
            String cell = cells.get(index);
            boolean quoted = cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0
                    || cell.indexOf('\r') >= 0 || cell.indexOf('\n') >= 0;
            text.append(index == 0 ? "" : ",")
                    .append(quoted ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
        }
        text.append("\r\n");
    }
}
