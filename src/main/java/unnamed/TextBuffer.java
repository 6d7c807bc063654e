/*
 * Stores text as a Vector of lines with a clamped cursor for reading one line at a time. setText
 * appends lines split at each newline.
 */
package unnamed;

import java.util.Vector;

// line-based text buffer with a cursor
public final class TextBuffer {

    public Vector lines = new Vector(20);
    public int cursor = 0;

    private void addLine(String txt) {
        // Whitespace-only lines are kept as empty strings, so the line count still matches the
        // text.
        if (!txt.trim().equals("")) {
            lines.addElement(txt);
        } else {
            lines.addElement("");
        }
    }

    // splits the text into lines at each newline
    public final void setText(String txt) {
        // Blank text adds nothing. Other text is appended after existing lines, and a blank final
        // segment is dropped: "a\n\nb\n " gives a, an empty line, b.
        if (txt.trim().equals("")) {
            return;
        }
        int i = txt.indexOf(10); // \n
        while (i >= 0) {
            addLine(txt.substring(0, i));
            txt = txt.substring(i + 1, txt.length());
            i = txt.indexOf(10);
        }
        if (!txt.trim().equals("")) {
            addLine(txt);
        }
    }

    public final void setCursor(int pos) {
        // With no lines the cursor clamps to 0, and currentLine then throws because elementAt(0)
        // is out of range.
        if (pos >= lines.size()) {
            pos = lines.size() - 1;
        }
        if (pos < 0) {
            pos = 0;
        }
        cursor = pos;
    }

    public final int lineCount() {
        return lines.size();
    }

    public final String currentLine() {
        return (String) lines.elementAt(cursor);
    }

    public final String lineAt(int i) {
        if (i >= 0 && i < lines.size()) {
            return (String) lines.elementAt(i);
        }
        return "";
    }

}
