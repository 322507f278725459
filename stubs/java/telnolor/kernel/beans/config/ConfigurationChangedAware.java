/* Host server stand-in: told the names of the config fields that were set. */
package telnolor.kernel.beans.config;

import java.util.Collection;

public interface ConfigurationChangedAware {

	void beanConfigurationChanged(Collection<String> changedFields);
}
