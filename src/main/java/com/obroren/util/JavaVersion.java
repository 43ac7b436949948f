/*
 * Reports fixed build information held in compile-time string constants. Each getter returns one
 * constant unchanged. main prints the creation date, version and build, and adds the builder and
 * build-system lines only when the first argument is exactly -v.
 */
package com.obroren.util;

/**
 * Get Java Version Information.
 *
 **/


public class JavaVersion {

    private final static String dateStr     = "Thu Mar 25 15:51:01 PST 2004";
    private final static String versionStr  = "";
    private final static String buildStr    = "";
    private final static String builderStr  = "builder";
    private final static String buildsysStr = "SunOS buildhost.example 5.8 Generic_108528-17 sun4u sparc";

    /**
     * @param args an array of command-line arguments
     */
    public JavaVersion(String[] args) 
    {
    }
    
    public String getDate()
    {
        return dateStr;
    }

    public String getVersion()
    {
        return versionStr;
    }

    public String getBuild()
    {
        return buildStr;
    }

    public String getBuilder()
    {
        return builderStr;
    }

    public String getBuildsys()
    {
        return buildsysStr;
    }

    /**
     * Main method test driver.
     *
     * @param args an array of command-line arguments
     */
    public static void main (String[] args) {

        // The constructor ignores args, so main checks them itself below.
        JavaVersion version = new JavaVersion(args);
        
        System.out.println("Creation Date: " + version.getDate());
        System.out.println("Version:       " + version.getVersion());
        System.out.println("Build:         " + version.getBuild());

        // Testing the length first keeps args[0] from being read when there are no arguments. Any
        // other first argument prints only the three basic lines.
        if (args.length > 0) {
            if (args[0].equals("-v")) {
                System.out.println("Builder:       " + version.getBuilder());
                System.out.println("BuildSystem:   " + version.getBuildsys());
            }
        }
    }

}
