import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet 入口，仅负责初始化显示并启动主画布。
 */
public class GameMidlet extends MIDlet {

    /** 游戏渲染/逻辑画布。 */
    static GameCanvas canvas;
    /** 当前 Display，用于 setCurrent 切换画布。 */
    Display display = null;

    /**
     * 构造：get Display 并创建 GameCanvas。
     */
    public GameMidlet() {
        // Display is fetched before the canvas is built so it exists by the time startApp calls
        // setCurrent; the canvas is held in a static field, so only one live instance is expected.
        this.display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    /**
     * MIDlet 销毁时调用主画布的 shutdown，忽略其异常。
     *
     * @param unconditional 是否无条件销毁（此处未使用）
     * @throws MIDletStateChangeException
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            // Any exception from shutdown is swallowed so destroyApp never throws
            // MIDletStateChangeException.
            canvas.quit();
        } catch (Exception e) {
            // Ignore shutdown failures.
        }
    }

    protected void pauseApp() {
    }

    /**
     * MIDlet 启动时将主画布设为当前显示。
     *
     * @throws MIDletStateChangeException
     */
    protected void startApp() throws MIDletStateChangeException {
        // startApp can run again after a pause; setCurrent simply reshows the same canvas each
        // time.
        display.setCurrent(canvas);
    }
}
