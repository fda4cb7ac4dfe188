/*
 * Stand-in for the installer engine (com.installshield.*), which cannot be had. Only the members
 * that the installer beans call, and the plumbing that a host (an example or a test) needs.
 */
package com.installshield.util;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/** The text display of the console wizard. */
public class TTYDisplay {
    private BufferedReader in;
    private final PrintStream out;
    private int baseIndent;

    public TTYDisplay() {
        this(null, System.out);
    }

    public TTYDisplay(BufferedReader in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    public void setBaseIndent(int baseIndent) {
        this.baseIndent = baseIndent;
    }

    public void printLine(String line) {
        String indent = " ".repeat(baseIndent);
        for (String l : line.split("\n", -1)) {
            out.println(indent + l);
        }
    }

    /** Reads a line without echo on a terminal; from the input otherwise. */
    public String promptPassword(String prompt) {
        Console console = System.console();
        if (console != null && in == null) {
            char[] p = console.readPassword("%s", prompt);
            return p == null ? "" : new String(p);
        }
        if (in == null) {
            in = new BufferedReader(new InputStreamReader(System.in));
        }
        out.print(prompt);
        out.flush();
        try {
            String line = in.readLine();
            return line == null ? "" : line;
        } catch (IOException e) {
            return "";
        }
    }
}
