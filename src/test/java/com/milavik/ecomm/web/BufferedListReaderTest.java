package com.milavik.ecomm.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * Replays a REPEAT block of a template for two records: TemplateParser.processREPEAT
 * collects the block into a BufferedListReader and calls reset() after every record.
 */
public class BufferedListReaderTest
{
    /**
     * Supplies the records of the repeat block "ROW", one NAME per record.
     */
    private static class Rows extends DefaultTemplateProcessing
    {
        private String[] names = { "Alice", "Bob" };
        /**
         * Starts at -1 because recordIsAvailable advances before reading. The first call selects
         * index 0, and the third returns false, which ends the block after two records.
         */
        private int current = -1;

        public boolean recordIsAvailable(String record)
        {
            // && keeps another record name from moving current.
            return record.equals("ROW") && ++current < names.length;
        }

        public String getRepeatValue(String record, String keyword)
        {
            return keyword.equals("NAME") ? names[current] : null;
        }
    }

    @Test
    public void repeatBlockIsReplayedForEachRecord() throws Exception
    {
        String template = String.join("\n",
            "<table>",
            "^REPEAT:ROW^",
            "<tr>",
            "<td>^REPEATFIELD:ROW:NAME^</td>",
            "</tr>",
            "^ENDREPEAT^",
            "</table>");

        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        new TemplateParser(new Rows()).parse(new BufferedReader(new StringReader(template)), pw);
        // The PrintWriter does not flush by itself, so its output must be flushed before the
        // writer is read.
        pw.flush();

        // The output lines end with the platform separator although the template uses \n. The
        // REPEAT and ENDREPEAT lines give no output.
        String expected = String.join(System.lineSeparator(),
            "<table>",
            "<tr>", "<td>Alice</td>", "</tr>",
            "<tr>", "<td>Bob</td>", "</tr>",
            "</table>") + System.lineSeparator();
        assertEquals(expected, out.toString());
    }
}
