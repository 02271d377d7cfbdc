package com.teamcenter.datamapper.csv;

import com.teamcenter.datamapper.utils.CharsetDetectingInputStreamReader;
import com.teamcenter.datamapper.utils.StringUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads delimited text row by row. A field starting with the delimiter may span lines, and a
 * doubled delimiter inside it stands for one literal delimiter.
 */
public class CSVReader
{

    char valueSeparator_ = ',';

    char stringDelimiter_ = '"';

    String line_ = null;

    private List<List<String>> table_ = null;

    boolean hasHeaders_ = false;

    private List<String> columnHeaders_ = null;

    protected BufferedReader reader_;

    /**
     * Constructor CSVReader
     */
    public CSVReader(final InputStream inStream)
    {
        reader_ = new BufferedReader(new CharsetDetectingInputStreamReader(inStream));
    }

    /**
     * Constructor CSVReader
     */
    public CSVReader(final InputStream inStream, final char valueSeparator)
    {
        this(inStream);
        valueSeparator_ = valueSeparator;
    }

    /**
     * Constructor CSVReader
     */
    public CSVReader(final InputStream inStream, final char valueSeparator, final char stringDelimiter)
    {
        this(inStream, valueSeparator);
        stringDelimiter_ = stringDelimiter;
    }

    /**
     * Constructor CSVReader
     */
    public CSVReader(final InputStream inStream, final char valueSeparator, final char stringDelimiter,
            final boolean hasHeaders)
    {
        this(inStream, valueSeparator, stringDelimiter);
        hasHeaders_ = hasHeaders;
    }

    /**
     * Constructor CSVReader
     */
    public CSVReader(final String csvFileName) throws IOException
    {
        this(new FileInputStream(csvFileName));
    }

    /**
     * Constructor CSVReader
     */
    public CSVReader(final String csvFileName, final boolean hasHeaders) throws IOException
    {
        this(csvFileName);
        hasHeaders_ = hasHeaders;
    }

    public List<String> readNextRow() throws IOException
    {
        line_ = reader_.readLine();
        // Null only at end of input. An empty line gives an empty list, which getCSVTable drops.
        if (line_ == null)
            return null;

        List<String> fields = new ArrayList<String>();
        StringBuffer fieldSB = new StringBuffer();
        char nextChar = 0;
        
        for (int i = 0; i < line_.length(); i++)
        {
            nextChar = line_.charAt(i);
            fieldSB.setLength(0);

            if (nextChar == stringDelimiter_)
            {
                i++; // We need to skip the mandatory delimiter
                // Returns the index just past the closing delimiter, normally the separator, which
                // the loop's i++ then skips.
                i = getQuotedValue(fieldSB, i);
            }
            else
                i = getUnquotedValue(fieldSB, i);

            fields.add(fieldSB.toString());
        }
        int length = line_.length();
        // A final separator is never followed by a field, so the loop adds none; "a,b," yields [a,
        // b, ""]. line_ may be a continuation line here.
        if(length > 0 && line_.charAt(length - 1) == valueSeparator_)
        {
            fields.add("");
        }
        return fields;
    }

    public void close() throws IOException
    {
        reader_.close();
    }

    protected int getQuotedValue(final StringBuffer fieldSB, int cdx) throws IOException
    {
        int len = line_.length();

        while (true)
        {
            // The quoted value ran to the end of the line, so it continues on the next physical
            // line; end of input inside quotes throws.
            if (cdx >= len)
            {
                line_ = reader_.readLine();

                if (line_ == null)
                    throw new RuntimeException("This an invalid CSV file, because <" + stringDelimiter_
                            + "> is not completed after : " + fieldSB.toString());

                len = line_.length();
                cdx = 0;

                // Lines are joined with "\n" whatever terminator the input used. An empty line
                // goes round again to read the next one.
                fieldSB.append("\n");
                continue;
            }

            if (line_.charAt(cdx) == stringDelimiter_)
            {
                cdx++;

                // A doubled delimiter is a literal one: "a""b" reads as a"b. A single one ends the
                // value.
                if (cdx >= len || line_.charAt(cdx) != stringDelimiter_)
                    break;
            }

            fieldSB.append(line_.charAt(cdx++));
        }

        return cdx;
    }

    protected int getUnquotedValue(final StringBuffer fieldSB, final int startingIndex)
    {
        int separatorIndex = line_.indexOf(valueSeparator_, startingIndex);
        if (separatorIndex == -1)
        {
            // Unquoted values are trimmed; quoted values keep their spaces.
            fieldSB.append(line_.substring(startingIndex).trim());
            return line_.length();
        }

        fieldSB.append(line_.substring(startingIndex, separatorIndex).trim());
        return separatorIndex;
    }

    public List<List<String>> getCSVTable() throws IOException
    {
        table_ = new ArrayList<List<String>>();
        try
        {
            if (hasHeaders_) // initialize headers if required (first row assumed to contain headers)
            {
                // The first row is taken as headers before any data; on empty input this is null.
                columnHeaders_ = readNextRow();
            }

            List<String> rowList = readNextRow();

            while (rowList != null)
            {
                // Blank lines are skipped.
                if (rowList.size() != 0)
                    table_.add(rowList);
                rowList = readNextRow();
            }
        }
        finally
        {
            // Errors, including an unfinished quote, reach the caller; the reader is closed either
            // way.
            close();
        }
        return table_;
    }

    public String toXML() throws IOException
    {
        this.getCSVTable();
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><table>");
        List<String> record = new ArrayList<String>();

        for (int i = 0; i < table_.size(); i++)
        {
            sb.append("<record>");
            record = table_.get(i);
            for (int j = 0; j < record.size(); j++)
            {
                sb.append(this.getColumnTag(true, j));
                sb.append(StringUtil.escapeXMLChars(record.get(j)));
                sb.append(this.getColumnTag(false, j));
            }
            sb.append("</record>");

        }

        sb.append("</table>");
        return sb.toString();
    }

    private String getColumnTag(boolean isStartTag, int columnNumber)
    {
        StringBuffer sb = new StringBuffer("<");
        if (!isStartTag)
            sb.append("/");

        if (hasHeaders_)
        {
            // Columns past the headers are named like those with an empty header.
            String colHeader = columnNumber < columnHeaders_.size() ? columnHeaders_.get(columnNumber) : null;
            if (colHeader == null || colHeader.equals(""))
                colHeader = "Column_" + columnNumber;
            sb.append(colHeader + ">");

        }
        else
        {
            sb.append("column_" + columnNumber + ">");
        }
        return sb.toString();
    }
}
