/*
 * A plain class that starts the program from the class path by passing the arguments on unchanged.
 */
package norvivex.dc.core;

/**
 * Entry point for a start from the class path: JavaFX refuses to launch a main class that extends
 * Application when its runtime is not on the module path, so this plain class hands on to
 * {@link NorvivexDC#main}.
 */
public class Launcher {

    public static void main(String[] args) {
        NorvivexDC.main(args);
    }
}
