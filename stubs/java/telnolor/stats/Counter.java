/* Host server stand-in: a counter with its total and its counts in the last second, minute and hour. */
package telnolor.stats;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

public class Counter {

	private final String name;
	private final Level level;
	private final AtomicLong total = new AtomicLong();
	private long secondStart, minuteStart, hourStart;
	private long lastSecond, lastMinute, lastHour;

	public Counter(String name, Level level) {
		this.name = name;
		this.level = level;
	}

	public void inc() {
		this.total.incrementAndGet();
	}

	public synchronized void everySecond() {
		long now = this.total.get();
		this.lastSecond = now - this.secondStart;
		this.secondStart = now;
	}

	public synchronized void everyMinute() {
		long now = this.total.get();
		this.lastMinute = now - this.minuteStart;
		this.minuteStart = now;
	}

	public synchronized void everyHour() {
		long now = this.total.get();
		this.lastHour = now - this.hourStart;
		this.hourStart = now;
	}

	public synchronized void getStatistics(String compName, StatisticsList list) {
		list.add(compName, this.name, this.total.get(), this.level);
		list.add(compName, this.name + " last second", this.lastSecond, this.level);
		list.add(compName, this.name + " last minute", this.lastMinute, this.level);
		list.add(compName, this.name + " last hour", this.lastHour, this.level);
	}
}
