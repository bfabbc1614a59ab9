/*
 * Four lifecycle steps NorvivexDC calls, in a fixed order, when one screen controller replaces
 * another.
 */
package norvivex.dc;

/**
 * Lifecycle of a screen controller swapped into the main stage (Login, Main window). NorvivexDC
 * calls onStop and onDestroy on the old controller before onCreate and onStart on the new one.
 */
public interface Activity {

    void onCreate();

    void onStart();

    void onStop();

    void onDestroy();
}
