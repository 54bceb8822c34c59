/*
 * Tests the platform-naming targets of an Ant build file by pinning the JVM's os.name, os.version
 * and os.arch to Linux, 2.6-5 and amd64, running one target per test and checking the project
 * properties it leaves behind. setUp saves the system properties before changing them, and
 * tearDown puts them back so no other test sees the fake values.
 */
package com.raldaro.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlatformNameTest
{
    private Properties mSaved;
    private Project mProject;

    @Before
    public void setUp()
    {
        // The clone is needed because the os.* values below are changed in place.
        mSaved = (Properties) System.getProperties().clone();
        System.setProperty("os.name", "Linux");
        System.setProperty("os.version", "2.6-5");
        System.setProperty("os.arch", "amd64");
        mProject = new Project();
        // The os.* values are set before init and before the build file is loaded.
        mProject.init();
        ProjectHelper.configureProject(mProject, new File("src/test/resources/platformname-test.xml"));
    }

    @After
    public void tearDown()
    {
        System.setProperties(mSaved);
    }

    @Test
    public void setsOsDashArch()
    {
        mProject.executeTarget("plain");
        assertEquals("linux-x86_64", mProject.getProperty("platform"));
    }

    @Test
    public void includesOsVersionWithUnderscores()
    {
        mProject.executeTarget("version");
        // The dash inside the version becomes an underscore, so dashes only separate the name's
        // parts.
        assertEquals("linux-2.6_5-x86_64", mProject.getProperty("platform"));
    }

    @Test
    public void setsOsAndArchAloneAndKeepsDefinedProperty()
    {
        mProject.executeTarget("parts");
        assertEquals("linux", mProject.getProperty("os"));
        assertEquals("x86_64", mProject.getProperty("arch"));
        // Ant properties cannot be overwritten once set, so an existing platform value stays.
        assertEquals("preset", mProject.getProperty("platform"));
    }

    @Test
    public void failsWithoutPropertyOrOnUnknownOs()
    {
        BuildException e = assertThrows(BuildException.class, () -> mProject.executeTarget("noproperty"));
        assertTrue(e.getMessage().contains("property name"));
        // os.name changes after the project was configured, and the error must quote the unknown
        // name.
        System.setProperty("os.name", "Plan9");
        e = assertThrows(BuildException.class, () -> mProject.executeTarget("plain"));
        assertTrue(e.getMessage().contains("Plan9"));
    }
}
