/* Host server stand-in: the host runs admin scripts through it; the stand-in runs none. */
package telnolor.component;

import telnolor.kernel.beans.Bean;

@Bean(name = "scriptCommandProcessor", active = true)
public class ComponenScriptCommandProcessor {

}
