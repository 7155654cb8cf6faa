/*
 * Holds the plugin's settings, each with a default: the Gradle task's name, group and description,
 * closures for uploading, external repositories and configuration filtering, and two flags.
 */
package com.elvatia.gradlePlugins

class IvyInstallerPluginExtension {
	public static final def DEFAULT_TASK_NAME = 'IvyInstaller@install'
	public static final def DEFAULT_GROUP = 'IvyInstaller@install'
	public static final def DEFAULT_DESCRIPTION = 'Ivy install dependencies'
	public static def DEFAULT_CLOSURE_PRINT = ' define your own closure by setting uploadArtifact variable in IvyInstaller configuration closure.  \n\t- First \tparameter pom file \t\t\n\t- Second parameter ivy file file \n\t- Third \tparameter artifact \t\t\n\n\texample :\n\t\tivyInstaller {\n\t\t\tuploadArtifact = {\tpomFile, ivyFile, artifact -> \n\t\t\t\tprintln pomFile \n\t\t\t\tprintln ivyFile \n\t\t\t\tprintln artifact \n\t\t\t}\n\t\t}\n'

	/**
	 * The default prints only the usage help; a replacement closure takes the pom file, the ivy
	 * file and the artifact, in that order.
	 */
	Closure uploadArtifact = { pomFile, ivyFile, artifact -> println(DEFAULT_CLOSURE_PRINT) }
	//no external repositories by default
	Closure externalRepositories = { return null}
	//accepts every configuration by default
	Closure configurationFilter = { return true}

	//name of task in gradle
	String taskName = DEFAULT_TASK_NAME
	String group = DEFAULT_GROUP
	String description = DEFAULT_DESCRIPTION
	/**
	 * Has no default, so it stays null unless set.
	 */
	String ivyLibraryPath

	Boolean excludeOtherRepositories = false
	Boolean desactivate = false
}
