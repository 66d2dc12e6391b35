package unnamed;

/**
 * Owner of the settings form: tells whether the camera is ready and takes each setting by key.
 */
public interface Notifier extends AppHost {

    boolean isReady();

    boolean setOption(int key, byte value);
}
