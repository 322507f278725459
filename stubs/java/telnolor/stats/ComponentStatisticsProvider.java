/* Host server stand-in: a part that ticks with its component and adds its counters to the statistics. */
package telnolor.stats;

public interface ComponentStatisticsProvider {

	void everyHour();

	void everyMinute();

	void everySecond();

	void getStatistics(String compName, StatisticsList list);
}
