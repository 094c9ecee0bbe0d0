// Stand-in for the platform class kd.bos.dataentity.resource.ResManager: returns the given text (one language here).
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text itself, formatted with args when there are any (resource key and project are not looked up). */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
