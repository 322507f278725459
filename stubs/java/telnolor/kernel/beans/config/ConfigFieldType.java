/* Host server stand-in: how a config value is shown; passwords are never logged. */
package telnolor.kernel.beans.config;

public enum ConfigFieldType {
	Plain,
	Password
}
