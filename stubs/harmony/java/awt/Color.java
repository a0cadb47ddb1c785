// Stand-in for harmony.java.awt.Color of the Android iText port: a java.awt.Color with the
// constants the PDF code passes to com.lowagie Font.setColor.
package harmony.java.awt;

public class Color extends java.awt.Color {

    public static final Color RED = new Color(255, 0, 0);
    public static final Color BLUE = new Color(0, 0, 255);

    public Color(int r, int g, int b) {
        super(r, g, b);
    }
}
