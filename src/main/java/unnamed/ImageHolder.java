/*
 * Wraps an LCDUI Image with its size, plus a Graphics obtained once at construction, and only for
 * mutable images. create makes a drawable mutable image. createFilled makes an immutable RGB image
 * with alpha. toGrayscale swaps in a new immutable image, after which getGraphics throws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageHolder {
    public int width, height;
    private Graphics graphics;

    public Image image;
    
    private ImageHolder(Image i) {
        width = i.getWidth(); 
        height = i.getHeight();
        image = i;
        if (image.isMutable()) graphics = image.getGraphics();
    }
    
    public static ImageHolder create(int w, int h) {
        ImageHolder h2 = new ImageHolder(Image.createImage(w, h));
        return h2;
    }
    
    public static ImageHolder createFilled(int w, int h, int rgb32) {
        int[] rgb = new int[w*h];
        for (int i=0;i<rgb.length;i++) rgb[i] = rgb32;
        return new ImageHolder(Image.createRGBImage(rgb, w, h, true));
    }
    
    public final Graphics getGraphics() {
        if (!(image.isMutable())) throw new IllegalStateException();
        return graphics;
    }
    
    /**
     * Reads every pixel, replaces its RGB with one luminance value while keeping alpha, and
     * rebuilds the image from the array.
     */
    public final void toGrayscale() {
        int[] pixels = new int[width*height];
        int lum;
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i=0;i<pixels.length;i++) {
            lum = luminance(pixels[i]);
            pixels[i] = (pixels[i] & 0xFF000000) | (lum << 16) | (lum << 8) | lum;
        }
        image = Image.createRGBImage(pixels, width, height, true);
    }
    
    private static int luminance(int color) {
        // The weights 76, 150 and 29 sum to 255 and the shift divides by 256, so white maps to 254
        // and pure red to 75.
        return (((color>>16)&255)*76 + ((color>>8)&255)*150 + (color&255)*29)>>8;
    }
    
    public final void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
