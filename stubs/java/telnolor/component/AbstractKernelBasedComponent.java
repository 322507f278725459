/* Host server stand-in: the base of components with
   a kernel of their own. Packets for its address go to processing queues chosen by
   hashCodeForPacket; each is handed to the first module that takes it. */
package telnolor.component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.component.exceptions.ComponentException;
import telnolor.component.modules.Module;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.core.Kernel;
import telnolor.server.Packet;
import telnolor.stats.Counter;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.jid.JID;

public abstract class AbstractKernelBasedComponent
		implements Kernel.RegistrarBean, Initializable, UnregisterAware {

	protected final Logger log = Logger.getLogger(getClass().getName());

	private final Counter packetsIn = new Counter("Packets received", Level.FINE);
	private final Counter packetsOut = new Counter("Packets sent", Level.FINE);
	private final List<Thread> threads = new ArrayList<>();
	private Kernel kernel;
	private String name;
	private Consumer<Packet> writer = packet -> log.warning("No output for " + packet);
	private List<BlockingQueue<Packet>> queues;
	private ScheduledExecutorService timer;

	public abstract String getComponentVersion();

	public abstract String getDiscoCategory();

	public abstract String getDiscoCategoryType();

	public abstract String getDiscoDescription();

	protected abstract void registerModules(Kernel kernel);

	@Override
	public void register(Kernel kernel) {
		this.kernel = kernel;
		this.name = kernel.getName();
		registerModules(kernel);
		kernel.registerBeansOf(getClass());
		kernel.registerBean(name, this);
	}

	public Kernel getKernel() {
		return kernel;
	}

	public String getName() {
		return name;
	}

	public List<Module> getModules() {
		return kernel.getInstances(Module.class);
	}

	public boolean isDiscoNonAdmin() {
		return false;
	}

	public boolean isSubdomain() {
		return false;
	}

	public int processingInThreads() {
		return 1;
	}

	public int hashCodeForPacket(Packet packet) {
		return packet.getStanzaTo() == null ? 0 : packet.getStanzaTo().hashCode();
	}

	/**
	 * Whether the component answers at this domain: <name>.<vhost> for a subdomain component.
	 */
	public boolean handlesDomain(String domain) {
		return Arrays.stream(config("virtual-hosts").split(","))
				.map(vhost -> isSubdomain() ? name + "." + vhost.trim() : vhost.trim())
				.anyMatch(domain::equalsIgnoreCase);
	}

	public boolean isAdmin(JID jid) {
		return jid != null && Arrays.stream(config("admins").split(",")).anyMatch(admin -> admin.trim().equals(jid.getBareJID().toString()));
	}

	private String config(String key) {
		return kernel.getConfig().getProperty(key, "");
	}

	public void setWriter(Consumer<Packet> writer) {
		this.writer = writer;
	}

	@Override
	public void initialize() {
		queues = new ArrayList<>();
		for (int i = 0; i < processingInThreads(); i++) {
			BlockingQueue<Packet> queue = new LinkedBlockingQueue<>();
			queues.add(queue);
			Thread thread = new Thread(() -> {
				try {
					while (true) {
						process(queue.take());
					}
				} catch (InterruptedException ex) {
					// stopped
				}
			}, name + "-in-" + i);
			thread.setDaemon(true);
			thread.start();
			threads.add(thread);
		}
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, name + "-timer");
			thread.setDaemon(true);
			return thread;
		});
		timer.scheduleAtFixedRate(this::everySecond, 1, 1, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(this::everyMinute, 1, 1, TimeUnit.MINUTES);
		timer.scheduleAtFixedRate(this::everyHour, 1, 1, TimeUnit.HOURS);
	}

	@Override
	public void beforeUnregister() {
		threads.forEach(Thread::interrupt);
		if (timer != null) {
			timer.shutdownNow();
		}
	}

	public void processPacket(Packet packet) {
		packetsIn.inc();
		queues.get(Math.floorMod(hashCodeForPacket(packet), queues.size())).offer(packet);
	}

	public void addOutPacket(Packet packet) {
		packetsOut.inc();
		writer.accept(packet);
	}

	private void process(Packet packet) {
		boolean request = "get".equals(packet.getType()) || "set".equals(packet.getType());
		try {
			for (Module module : getModules()) {
				if (module.canHandle(packet)) {
					module.process(packet);
					return;
				}
			}
			if ("iq".equals(packet.getElemName()) && request) {
				addOutPacket(packet.errorResult(Authorization.FEATURE_NOT_IMPLEMENTED, null));
			}
		} catch (ComponentException ex) {
			if (request) {
				addOutPacket(packet.errorResult(ex.getErrorCondition(), ex.getMessage()));
			}
		} catch (RuntimeException ex) {
			log.log(Level.WARNING, "Could not process " + packet, ex);
			if (request) {
				addOutPacket(packet.errorResult(Authorization.INTERNAL_SERVER_ERROR, null));
			}
		}
	}

	public void everySecond() {
		packetsIn.everySecond();
		packetsOut.everySecond();
	}

	public void everyMinute() {
		packetsIn.everyMinute();
		packetsOut.everyMinute();
	}

	public void everyHour() {
		packetsIn.everyHour();
		packetsOut.everyHour();
	}

	public void getStatistics(StatisticsList list) {
		packetsIn.getStatistics(name, list);
		packetsOut.getStatistics(name, list);
	}
}
