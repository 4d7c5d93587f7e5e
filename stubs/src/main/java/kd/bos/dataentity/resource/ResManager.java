// Stand-in of the host platform: language resources; the stand-in knows one language and
// returns the text as given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }

    /**
     * Always zh_CN in this stub, whatever the user's setting; the platform gives the current
     * language.
     */
    public static String getLanguage() {
        return "zh_CN";
    }
}
