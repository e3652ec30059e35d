package csv;

import java.io.IOException;
import java.io.Writer;

/**
 * One record per call, cells separated by commas. A cell holding a comma, a quote, CR or LF is
 * quoted, with inner quotes doubled (RFC 4180); a null cell is written empty.
 */
public class CsvWriter implements CsvWriterInterface {
    private final Writer writer;

    public CsvWriter(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void writeRow(String[] cells) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            String cell = cells[i] == null ? "" : cells[i];
            // Leading or trailing spaces alone do not trigger quoting.
            if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\r') >= 0 || cell.indexOf('\n') >= 0) {
                // For example a"b,c is written as "a""b,c".
                line.append('"').append(cell.replace("\"", "\"\"")).append('"');
            } else {
                line.append(cell);
            }
        }
        // Every record ends with CRLF; an empty cells array writes an empty line.
        writer.write(line.append("\r\n").toString());
    }

    @Override
    public void close() throws IOException {
        // Flushes before closing so buffered rows reach the target.
        writer.flush();
        writer.close();
    }
}
