/*
 * Declares lifecycle, update and paint methods that a screen state implements.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    void enter();

    void exit();

    void update();

    void paint(Graphics g);

    void reset();

    void pause();
}
