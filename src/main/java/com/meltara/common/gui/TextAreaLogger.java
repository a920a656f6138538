/*
 * Sends the print and println overloads of a PrintStream to a Swing text area and keeps the caret
 * at the end so the newest text stays in view. Each typed overload turns its argument into a
 * String and calls print(String) or println(String). Only println counts lines, and it uses that
 * count to drop the oldest page, so the area holds fewer than two pages of println lines.
 */
package com.meltara.common.gui;

import java.io.PrintStream;

import javax.swing.JTextArea;

/**
 * STDOUT writer that can write to a JTextArea.<BR/>
 * Useful for logging system messages to GUI.
 */
public class TextAreaLogger
    extends PrintStream
{
    private JTextArea jTextArea;
    /**
     * Lines per page. With zero or below, lineCount never equals it or twice it, so nothing is
     * ever trimmed.
     */
    private int pageCount;
    private int maxLineCount;
    private int lineCount;
    /**
     * Document offset just after the first counted page; the next trim removes all text before it.
     */
    private int lastLocation;

    /**
     * Constructor to initialize the object.
     * @param pJTextArea The JTextArea to write into.
     * @param pPageCount The number of lines to scroll.
     */
    public TextAreaLogger(JTextArea pJTextArea, int pPageCount)
    {
        // The base stream is System.out with autoflush, and only the overloads declared here write
        // to the text area.
        super(System.out, true);
        jTextArea = pJTextArea;
        pageCount = pPageCount;
        maxLineCount = 2 * pageCount;
        lineCount = 0;
        lastLocation = 0;
    }

    public void print(String pString)
    {
        jTextArea.append(pString);
        // Moving the caret to the document end scrolls the area to the newest text.
        jTextArea.setCaretPosition(jTextArea.getDocument().getLength());
    }

    public void println(String pString)
    {
        jTextArea.append(pString);
        jTextArea.append("\n");
        lineCount++;
        if(lineCount == pageCount)
        {
            lastLocation = jTextArea.getDocument().getLength();
        }
        else if(lineCount == maxLineCount)
        {
            jTextArea.replaceRange("", 0, lastLocation);
            lineCount -= pageCount;
            lastLocation = jTextArea.getDocument().getLength();
        }

        jTextArea.setCaretPosition(jTextArea.getDocument().getLength());
    }

    //the following functions mirror the PrintStream overloads
    //however they operate ONLY on Strings

    public void print(Object pObject)
    {
        print(pObject != null ? pObject.toString() : "null");
    }

    public void print(boolean pBoolean)
    {
        print(String.valueOf(pBoolean));
    }

    public void print(char pChar)
    {
        print(String.valueOf(pChar));
    }

    public void print(double pDouble)
    {
        print(String.valueOf(pDouble));
    }

    public void print(float pFloat)
    {
        print(String.valueOf(pFloat));
    }

    public void print(int pInt)
    {
        print(String.valueOf(pInt));
    }

    public void print(long pLong)
    {
        print(String.valueOf(pLong));
    }

    public void print(char[] pChar)
    {
        print(String.valueOf(pChar));
    }

    public void println(Object pObject)
    {
        println(pObject != null ? pObject.toString() : "null");
    }

    public void println(boolean pBoolean)
    {
        println(String.valueOf(pBoolean));
    }

    public void println(char pChar)
    {
        println(String.valueOf(pChar));
    }

    public void println(double pDouble)
    {
        println(String.valueOf(pDouble));
    }

    public void println(float pFloat)
    {
        println(String.valueOf(pFloat));
    }

    public void println(int pInt)
    {
        println(String.valueOf(pInt));
    }

    public void println(long pLong)
    {
        println(String.valueOf(pLong));
    }

    public void println(char[] pChar)
    {
        println(String.valueOf(pChar));
    }

    public void println()
    {
        println("");
    }
}
