/**
 * A text style for GameCanvas.drawText: align picks the anchor (0 left, 1 centre, 2 right), and
 * lineWidth is the wrap width drawTextBox measures lines against.
 */
public final class TextBox {
    public static int align;
    public int lineWidth;
    public Layer sprite;
}
