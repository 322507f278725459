/* Host server stand-in: a counter with its total and its counts in the last second, minute and hour. */
package telnolor.stats;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public class Counter {

	private static final String[] PERIODS = {" last second", " last minute", " last hour"};

	private final String name;
	private final Level level;
	private final AtomicLong total = new AtomicLong();
	private final long[] start = new long[3];
	private final long[] last = new long[3];

	public Counter(String name, Level level) {
		this.name = name;
		this.level = level;
	}

	public void inc() {
		this.total.incrementAndGet();
	}

	public void everySecond() {
		tick(0);
	}

	public void everyMinute() {
		tick(1);
	}

	public void everyHour() {
		tick(2);
	}

	private synchronized void tick(int period) {
		long now = this.total.get();
		this.last[period] = now - this.start[period];
		this.start[period] = now;
	}

	public synchronized void getStatistics(String compName, StatisticsList list) {
		list.add(compName, this.name, this.total.get(), this.level);
		for (int i = 0; i < PERIODS.length; i++) {
			list.add(compName, this.name + PERIODS[i], this.last[i], this.level);
		}
	}
}
