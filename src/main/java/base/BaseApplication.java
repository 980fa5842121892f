package base;

import android.app.Application;

/**
 * The application base class the game's Application extends.
 */
public class BaseApplication extends Application {
}
