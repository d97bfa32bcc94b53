import javax.microedition.lcdui.Image;

/**
 * An image with its size, as GameCanvas loads, draws and frees it.
 */
public final class Layer {
    public Image image;
    public int width;
    public int height;
}
