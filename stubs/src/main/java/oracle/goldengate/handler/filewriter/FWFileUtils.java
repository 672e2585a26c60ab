/*
 * Stands in for the GoldenGate Java Adapter, which Oracle ships only inside its product.
 * Written from its callers in this repository.
 */
package oracle.goldengate.handler.filewriter;

import java.io.File;

/**
 * Builds the paths of data files.
 */
public class FWFileUtils
{
    /** Joins the directory, name and suffix with the local file separator; a null suffix adds nothing. */
    public static String buildPath(String dir, String name, String suffix)
    {
        return build(dir, name, suffix, File.separator);
    }

    /** Joins the directory, name and suffix with '/'; a null suffix adds nothing. */
    public static String buildUnixPath(String dir, String name, String suffix)
    {
        return build(dir, name, suffix, "/");
    }

    private static String build(String dir, String name, String suffix, String separator)
    {
        StringBuilder sb = new StringBuilder(dir);
        if(!dir.endsWith(separator)) {
            sb.append(separator);
        }
        sb.append(name);
        if(suffix != null) {
            sb.append(suffix);
        }
        return sb.toString();
    }
}
