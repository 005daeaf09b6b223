package com.milavik.ecomm.web;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

/**
 * A BufferedReader over a list of lines that are already in memory.  The
 * TemplateParser uses it to parse the lines of a REPEAT block once for every
 * record: after each pass reset() rewinds the reader to the first line.
 * Only readLine() returns the lines; the character read methods of
 * BufferedReader see an empty stream.
 */
public class BufferedListReader extends BufferedReader
{

    /**
     * Not read anywhere in this class.
     */
    public static final String Header = "%PID%";

    /**
     * The lines (Strings) to read
     */
    private List lines;

    /**
     * Index of the next line to read
     */
    private int position = 0;

    /**
     * Index of the line that reset() returns to
     */
    private int markedPosition = 0;

    /**
     * Constructor
     * @param lines the lines (Strings), without line terminators
     */
    public BufferedListReader(List lines)
    {
        // The wrapped reader is empty and only satisfies the BufferedReader constructor.
        super(new StringReader(""));
        this.lines = lines;
    }

    /**
     * Reads the next line.
     * @return the line, or null when all of the lines have been read
     */
    @Override
    public String readLine()
    {
        if (position >= lines.size())
            return null;

        // Returns the current line, then advances. Every entry must be a String, or the cast
        // throws ClassCastException.
        return (String) lines.get(position++);
    }

    /**
     * Marks the current line; reset() returns to it.
     * @param readAheadLimit not used, all of the lines stay available
     */
    @Override
    public void mark(int readAheadLimit)
    {
        // No limit applies, because every line stays in the list.
        markedPosition = position;
    }

    /**
     * Returns to the marked line, or to the first line if mark() was never called,
     * so that the lines can be read again.
     */
    @Override
    public void reset()
    {
        // The mark is kept, so reset() can be called any number of times to read the same lines
        // again.
        position = markedPosition;
    }
}
