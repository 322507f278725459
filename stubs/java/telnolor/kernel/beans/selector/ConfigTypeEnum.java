/* Host server stand-in: server modes. */
package telnolor.kernel.beans.selector;

public enum ConfigTypeEnum {
	DefaultMode
}
