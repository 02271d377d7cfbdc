package com.teamcenter.datamapper.utils;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InvalidElseFixingInputStream extends ModifyingInputStream {
    protected Pattern invalidElseLinePattern;

    public InvalidElseFixingInputStream(final InputStream in) {
        super(in);
        // "v = if (fn:exists($a)) then $a else ()" becomes "v = $a".
        invalidElseLinePattern = Pattern.compile(".*(\\Qif (fn:exists($\\E.*\\Q)) then \\E).*(\\Q else ()\\E)");
    }

    /**
     * Process a line and return a new line to be stored in buffer.
     *
     * @param line the line to process
     *
     * @return the processed line
     */
    @Override
    protected String processLine(final String line) {
        String newLine = line;
        // Only lines holding "else ()" are matched against the pattern. A null line is returned
        // unchanged.
        if ((line != null) && line.contains("else ()")) {
            Matcher m = invalidElseLinePattern.matcher(line);
            if (m.find()) {
                newLine = line.replace(m.group(1), "").replace(m.group(2), "");
            }
        }
        return newLine;
    }
}
