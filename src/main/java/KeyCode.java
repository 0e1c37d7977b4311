/**
 * Names negative key codes as byte constants for soft keys, cancel, OK, select, clear and back.
 */
public class KeyCode {
	public static final byte KEY_SOFT_LEFT = -1;
	public static final byte KEY_SOFT_RIGHT = -2;
	public static final byte KEY_CANCEL = -3;
	public static final byte KEY_OK = -4;
	public static final byte KEY_SELECT = -5;
	public static final byte KEY_CLEAR = -6;
	public static final byte KEY_BACK = -7;

}
