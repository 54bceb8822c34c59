/*
 * Maps the running JVM's os.name, os.version and os.arch to canonical names using a lookup table
 * that is read once from a classpath resource into a static Properties shared by every instance.
 * execute looks up "os." plus the lowercased OS name and "arch." plus the lowercased architecture,
 * and fails the build if either key is absent. It then sets Ant properties with the results,
 * joining the OS, the optional version and the architecture with hyphens.
 */
package com.raldaro.build;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class PlatformName extends Task
{
    /**
     * Required: execute fails the build when this is null.
     */
    private String mProperty;
    private String mOSProperty = null;
    private String mArchProperty = null;
    private boolean mIncludeOSVersion = false;
    private static final Properties NAMES = new Properties();
    private static final String PLATFORM_FILE_NAME = "/com/raldaro/build/platformnames.properties";

    public void setProperty(String property)
    {
        mProperty = property;
    }

    public void setOSProperty(String prop)
    {
        mOSProperty = prop;
    }

    public void setArchProperty(String prop)
    {
        mArchProperty = prop;
    }

    public void setIncludeOSVersion(boolean include)
    {
        mIncludeOSVersion = include;
    }

    public void execute() throws BuildException
    {
        if(mProperty == null)
        {
            throw new BuildException("Must provide the property name to set to the PlatformName task");
        }

        String result = null;

        String osName = System.getProperty("os.name");
        // Hyphens become underscores so the version cannot be confused with the hyphens that
        // separate the parts of the result.
        String osVersion = System.getProperty("os.version").replace('-', '_');
        String osArch = System.getProperty("os.arch");

        // The table is loaded lazily on the first run, and later executions in the same JVM reuse
        // the static table.
        if(NAMES.isEmpty())
        {
            try
            {
                loadPlatforms();
            }
            catch(IOException ioe)
            {
                throw new BuildException("Could not load platforms list",
                    ioe);
            }
        }

        String os = getCanonicalOSName(osName);
        String arch = getCanonicalArch(osArch);

        if(os == null || arch == null)
        {
            throw new BuildException(
                "Could not determine canonical platform name: OS Name: " +
                osName  + "," +
                " OS Version: " + osVersion + "," +
                " Architecture: " + osArch
            );
        }

        if(mOSProperty != null)
        {
            // setNewProperty leaves a property that is already defined unchanged, as Ant
            // properties are immutable.
            getProject().setNewProperty(mOSProperty, os);
        }
        if(mArchProperty != null)
        {
            getProject().setNewProperty(mArchProperty, arch);
        }

        // For example, OS "x", version "5.4_1" and arch "y" give "x-5.4_1-y" with the version
        // included, or "x-y" without it.
        result = os;
        if(mIncludeOSVersion)
        {
            result += "-" + osVersion;
        }
        result += "-" + arch;

        getProject().setNewProperty(mProperty, result);

        log("Mapped " + osName + " to " + os, Project.MSG_VERBOSE);
        log("Mapped " + osArch + " to " + arch, Project.MSG_VERBOSE);
        log("Determined that the canonical platform name is " + result,
            Project.MSG_VERBOSE);
    }

    private String getCanonicalOSName(String name)
    {
        // Locale.ENGLISH makes the lowercasing independent of the default locale, so "Windows XP"
        // always becomes the key "os.windows xp".
        String osname = "os." + name.toLowerCase(Locale.ENGLISH);

        return NAMES.getProperty(osname);
    }

    private String getCanonicalArch(String arch)
    {
        // Uses the same key scheme as the OS lookup, so "AMD64" becomes "arch.amd64".
        String archname = "arch." + arch.toLowerCase(Locale.ENGLISH);

        return NAMES.getProperty(archname);
    }

    private void loadPlatforms() throws IOException
    {
        InputStream is = getClass().getResourceAsStream(PLATFORM_FILE_NAME);
        NAMES.load(is);
        is.close();
    }
}
