/*
 * Callbacks that update two text lines and signal that loading has finished.
 */
package shine.shineplayer.loading;

public interface LoadingListener {
    void onProUpdate(String text);
    void onBehindUpdate(String text);
    void onFinish();
}
