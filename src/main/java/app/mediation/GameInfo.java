package app.mediation;

/**
 * appName is a public, mutable static, so any class can reassign it.
 */
public class GameInfo {


    /**
     * Display name of the app.
     */
    public static String appName = "Word Search";

}
