/* Host server stand-in: the statistics of the components, in the order they were added. */
package telnolor.stats;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class StatisticsList {

	private final List<String> lines = new ArrayList<>();

	public void add(String comp, String description, long value, Level level) {
		lines.add(comp + "/" + description + " = " + value);
	}

	public List<String> getLines() {
		return lines;
	}
}
