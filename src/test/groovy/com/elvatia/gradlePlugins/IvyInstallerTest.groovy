/*
 * Integration tests that write fixture repositories to disk once in a static block, then start a
 * real gradle process per build directory and assert on its console output. The main build runs
 * lazily a single time through `installed`, and most tests share that output. They filter the
 * lines beginning 'upload ', which that build's own uploadArtifact closure prints. The remaining
 * tests start their own runs in separate directories.
 */
package com.elvatia.gradlePlugins

import org.junit.Test

/**
 * Runs the plugin in Debian's Gradle, offline, on builds written into target/it
 * against the Maven, Ivy and flat file repositories written there.
 */
class IvyInstallerTest {
    static final File IT = new File('target/it').absoluteFile
    /**
     * The triple single quotes keep "$rootDir" uninterpolated here, so Gradle resolves it inside
     * the generated build script.
     */
    static final String INSTALL = '''
        configurations { libs }
        dependencies { libs 'org.test:a:1.0' }
        repositories { maven { url "$rootDir/../maven" } }
    '''

    static {
        // Clears leftovers from earlier runs so the repositories hold only the fixtures written
        // below.
        IT.deleteDir()
        ['a', 'b', 'e', 'f'].each { pom('maven', it) }
        // Module a also exists in the decoy repository, so any '/decoy/' path in the output shows
        // the build's own repositories were used.
        pom('decoy', 'a')
        // A second pom gives e two descriptors, while d below sits only in the flat directory with
        // none; the skip test expects both to be reported and not uploaded.
        write('maven/org/test/e/1.0/other.pom', 'pom')
        write('ivy/org.test/c/1.0/c-1.0.jar')
        write('ivy/org.test/c/1.0/ivy-1.0.xml', '<ivy-module version="2.0"><info organisation="org.test" module="c" revision="1.0"/></ivy-module>')
        write('flat/x/y/z/d-1.0.jar')
        new File(IT, 'home/lib').mkdirs()
        // Copies the system ivy.jar into the fake GRADLE_HOME lib, where the help test expects the
        // plugin to find it without ivyLibraryPath.
        new File(IT, 'home/lib/ivy.jar').bytes = new File('/usr/share/java/ivy.jar').bytes
    }

    static void write(String path, String text = 'jar') {
        def file = new File(IT, path)
        file.parentFile.mkdirs()
        file.text = text
    }

    static void pom(String repo, String name) {
        write("$repo/org/test/$name/1.0/$name-1.0.jar")
        write("$repo/org/test/$name/1.0/$name-1.0.pom", "<project><modelVersion>4.0.0</modelVersion><groupId>org.test</groupId><artifactId>$name</artifactId><version>1.0</version></project>")
    }

    /**
     * Runs gradle on a build that applies the plugin from target/classes, with GRADLE_HOME at target/it/home
     * except for the build 'nohome'; fails unless the build succeeds.
     */
    static String gradle(String name, String build, String... args) {
        write("$name/build.gradle", """
            buildscript { dependencies { classpath files('${new File('target/classes').absolutePath}') } }
            apply plugin: 'ivyInstaller'
            $build""")
        // Merging stderr into stdout puts Gradle's error text into the assertion message as well.
        def process = new ProcessBuilder(['gradle', '--offline', '--no-daemon', '-p', new File(IT, name).path] + args.toList()).redirectErrorStream(true)
        if (name == 'nohome') process.environment().remove('GRADLE_HOME')
        else process.environment().GRADLE_HOME = new File(IT, 'home').path
        def run = process.start()
        // Reading the whole output before waitFor keeps the child from blocking on a full pipe.
        String out = run.inputStream.text
        assert run.waitFor() == 0 : out
        out
    }

    @Lazy static String installed = gradle('main', '''
        repositories { maven { url "$rootDir/../decoy" } }
        configurations { libs; skipped }
        dependencies {
            libs 'org.test:a:1.0', 'org.test:b:1.0', 'org.test:c:1.0', 'org.test:d:1.0', 'org.test:e:1.0'
            skipped 'org.test:f:1.0'
        }
        ivyInstaller {
            taskName = 'installIvy'
            group = 'ivy'
            description = 'Installs into ivy'
            configurationFilter = { it.name != 'skipped' }
            excludeOtherRepositories = true
            externalRepositories = {
                maven { url "$rootDir/../maven" }
                ivy { url "$rootDir/../ivy" }
                flatDir dirs: "$rootDir/../flat/x/y/z"
            }
            ivyLibraryPath = '/usr/share/java/ivy.jar'
            uploadArtifact = { pomFile, ivyFile, artifact ->
                def info = new XmlSlurper().parse(ivyFile).info
                println "upload ${pomFile?.name} ${info.@organisation}:${info.@module}:${info.@revision} ${ivyFile.path - rootDir.path} ${artifact.file.path - rootDir.parent}"
            }
        }''', 'tasks', '--all', 'installIvy')

    static List<String> uploads() {
        installed.readLines().findAll { it.startsWith('upload ') }
    }

    @Test
    void mavenDependencyGivesPomConvertedIvyFileAndArtifact() {
        // Only a and b are Maven uploads: f is in the filtered configuration, and e has two poms.
        assert uploads().findAll { !it.startsWith('upload null') } == [
            'upload a-1.0.pom org.test:a:1.0 /build/tmp/installIvy/ivy-1.0.xml /maven/org/test/a/1.0/a-1.0.jar',
            'upload b-1.0.pom org.test:b:1.0 /build/tmp/installIvy/ivy-1.0.xml /maven/org/test/b/1.0/b-1.0.jar']
    }

    @Test
    void ivyDependencyGivesNoPomAndCopiedIvyFile() {
        // The Ivy module has no pom, so pomFile prints as null.
        assert uploads().contains('upload null org.test:c:1.0 /build/tmp/installIvy/ivy-1.0.xml /ivy/org.test/c/1.0/c-1.0.jar')
    }

    @Test
    void artifactWithoutOrWithTwoDescriptorsIsSkipped() {
        assert installed.contains('artifact org.test:d:1.0 found') && installed.contains('artifact org.test:e:1.0 found')
        // Three uploads are expected: a, b and c.
        assert uploads().size() == 3
    }

    @Test
    void taskIsListedUnderItsNameGroupAndDescription() {
        assert installed =~ /Ivy tasks\n-+\ninstallIvy - Installs into ivy\n/
    }

    @Test
    void refusedConfigurationIsNotInstalled() {
        assert !installed.contains('org.test:f:1.0')
    }

    @Test
    void externalRepositoriesReplaceTheBuildOnes() {
        assert installed.contains('artifact org.test:a:1.0 found') && !installed.contains('/decoy/')
    }

    @Test
    void desactivatedPluginCreatesNoTask() {
        assert !gradle('off', 'ivyInstaller { desactivate = true }', 'tasks', '--all').contains('IvyInstaller@install')
    }

    @Test
    void buildWithoutGradleHomeOrIvyLibraryPathIsStillConfigured() {
        assert gradle('nohome', '', 'tasks', '--all').contains('IvyInstaller@install - Ivy install dependencies')
    }

    @Test
    void ivyJarIsFoundInGradleHomeAndDefaultUploadPrintsAPastableExample() {
        String help = gradle('help', INSTALL, 'IvyInstaller@install')
        // The offset 9 is the length of 'example :'. The example runs from there up to Gradle's
        // 'BUILD' status line.
        String example = help.substring(help.indexOf('example :') + 9, help.indexOf('BUILD'))
        // Appends the printed example to the same build, proving it parses and replaces the
        // default upload closure.
        String pasted = gradle('pasted', INSTALL + example, 'IvyInstaller@install')
        assert help.contains(IvyInstallerPluginExtension.DEFAULT_CLOSURE_PRINT)
        assert pasted.contains('/maven/org/test/a/1.0/a-1.0.pom') && !pasted.contains('define your own closure')
    }
}
