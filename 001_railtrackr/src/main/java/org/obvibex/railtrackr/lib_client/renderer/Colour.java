/*
 * Holds an RGB colour as three public int channels and supplies the fixed named colours used for
 * track states, signals and text. Each factory call returns a new instance.
 */
package org.obvibex.railtrackr.lib_client.renderer;

public class Colour {
    public int red;
    public int green;
    public int blue;

    /**
     * Package-private, so code outside this package gets colours only from the factories.
     */
    Colour(int r, int g, int b) {
        this.red = r;
        this.green = g;
        this.blue = b;
    }

    public static Colour Red() {
        return new Colour(255, 64, 64);
    }

    public static Colour Green() {
        return new Colour(64, 255, 64);
    }

    public static Colour Cyan() {
        return new Colour(100, 255, 255);
    }

    public static Colour White() {
        return new Colour(255, 255, 255);
    }

    public static Colour Grey() {
        return new Colour(160, 160, 160);
    }

    public static Colour Black() {
        return new Colour(0, 0, 0);
    }

    public static Colour LightBlue() {
        return new Colour(128, 255, 255);
    }

    public static Colour Amber() {
        return new Colour(255, 172, 0);
    }
}
