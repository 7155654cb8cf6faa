package com.elvatia.gradlePlugins

import groovy.xml.NamespaceBuilder
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.LogLevel

/**
 * <p>Gradle plugin that allows to publish all project dependencies to a remote ivy repository.</p>
 * <p>The base publishing rules can be modified or deactivated within the build script </p>
 */
class IvyInstaller implements Plugin<Project> {

    
    void apply(Project project) {
        
        //let's expose the plugin extension as a project extension
        project.extensions.ivyInstaller = new IvyInstallerPluginExtension()
        
        project.afterEvaluate {
            //exit the plugin if the desactivate parameter was set to true in the script
            if(project.ivyInstaller.desactivate) {
                return null
            }
            
            //manage repositories
            if(project.extensions.ivyInstaller.excludeOtherRepositories) {
                project.repositories.clear()
            }
            project.repositories project.ivyInstaller.externalRepositories
            
            //create the upload task
            project.task(project.ivyInstaller.taskName) {
                
                group = project.ivyInstaller.group
                description = project.ivyInstaller.description
                
                //retrieve ivy ant jar
                if (!project.ivyInstaller.ivyLibraryPath && System.env['GRADLE_HOME']) {
                    new File("${System.env['GRADLE_HOME']}/lib").eachFileMatch(~/.*ivy.*\.jar/) {
                        project.ivyInstaller.ivyLibraryPath = it.canonicalPath
                    }
                }
                
                //the publishing itself is done when the task executes
                doLast {
                    
                    //configuration of the ivy ant builder
                    ant.taskdef(uri: 'ivy', resource: 'org/apache/ivy/ant/antlib.xml', classpath: project.ivyInstaller.ivyLibraryPath)
                    def ivy = NamespaceBuilder.newInstance(ant, 'ivy')
                    
                    //find all the dependencies
                    project.configurations.matching(project.ivyInstaller.configurationFilter)\
                            *.resolvedConfiguration.resolvedArtifacts.each {

                        it.each {
                            def module = it.moduleVersion.id
                            def revision = module.version

                            File ivyFile = new File(temporaryDir.canonicalPath + "/ivy-${revision}.xml")
                            File pomFile = null

                            logger.quiet "artifact {} found", module

                            //if there is no ivy file, look for a pom file and transcode it into an ivy file
                            def result = findDescriptorFile(it.file, 4)

                            switch(result[0].size()) {
                                case 0:
                                    //everything failed, do not continue
                                    logger.info 'no ivy.xml file or pom file found'
                                    return null
                                case 1:
                                    if(result[1] == 'maven') {
                                        pomFile = result[0][0]
                                        logger.info "pom file found: {}", result[0][0].canonicalPath

                                        //convert the pom file into an ivy file
                                        ivy.convertpom(pomFile: result[0][0].canonicalPath, ivyFile: ivyFile.canonicalPath)
                                        logger.log(LogLevel.DEBUG, "ivy.xml file generated:{}", ivyFile.canonicalPath)
                                    } else {
                                        //just copy the ivy file into the temporaryDir
                                        ant.copy(file: result[0][0].canonicalPath, tofile: ivyFile.canonicalPath, overwrite: true)
                                    }
                                    break
                                default:
                                    logger.info "{} {}", result[1] == 'ivy' ? 'several ivy.xml files found' : 'several pom files found: ', result[0]
                                    return null
                            }

                            //publish to the remote repo
                            project.ivyInstaller.uploadArtifact(pomFile, ivyFile,it)

                        }
                    }
                }
            }
        }
        
    }


    /**
     * Looks for whatever file is necessary to populate the ivy repository.
     * First tries to find an ivy file, then a pom file.
     * @param source the file or directory from which the search starts
     * @param maxDepth the number of directory levels searched
     * @return [List<File>,String] the list of matching files and the type of file searched for ('ivy' or 'maven')
     */
    private def findDescriptorFile(File source, int maxDepth = 4) {
        //searching for an ivy file from the specified repertory root
        List result = []
        def i = 0
        def type = null

        //the search climbs up the parent directories, at most maxDepth levels
        File file = source.isDirectory() ? source : source.parentFile
        while(i < maxDepth && result.size() == 0 && file) {
            file.traverse(nameFilter: ~/.*ivy.*\.xml/, maxDepth: i) {
                result << it
            }
            type = 'ivy'
            if (result.size() == 0) {
                file.traverse(nameFilter: ~/.*\.pom/, maxDepth: i) {
                    result << it
                }
                type = 'maven'
            }
            i++
            file = file.parentFile
        }
        return [result, type]
    }
}
