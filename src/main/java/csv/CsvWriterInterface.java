package csv;

import java.io.IOException;

/** Writes records of cells as CSV text. */
public interface CsvWriterInterface {
    /**
     * One call writes one record; close ends the output.
     */
    void writeRow(String[] cells) throws IOException;

    void close() throws IOException;
}
