/* Host server stand-in, the server itself: boots the kernel from a
   properties file, reads stanzas from standard input, routes them to the components, and writes
   each outgoing stanza as one line of XML to standard output. At the end of input it waits (at
   most answer-timeout seconds) for the answers to the IQs it passed in, prints the statistics
   and stops the beans. Usage: XMPPServer <config.properties> */
package telnolor.server;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import telnolor.component.AbstractKernelBasedComponent;
import telnolor.db.UserRepository;
import telnolor.kernel.core.Kernel;
import telnolor.stats.StatisticsList;
import telnolor.xmpp.Element;
import telnolor.xmpp.XMLParser;

public class XMPPServer {

	private static final Logger log = Logger.getLogger(XMPPServer.class.getName());

	private final Properties config;
	private final Set<String> unanswered = ConcurrentHashMap.newKeySet();
	private Kernel kernel;
	private PrintStream out;

	public XMPPServer(Properties config) {
		this.config = config;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: XMPPServer <config.properties>");
			System.exit(2);
		}
		Properties config = new Properties();
		try (Reader reader = new FileReader(args[0], StandardCharsets.UTF_8)) {
			config.load(reader);
		}
		new XMPPServer(config).run(System.in, System.out);
		System.exit(0);
	}

	public void run(InputStream in, PrintStream out) throws IOException, InterruptedException {
		start(out);
		try {
			new XMLParser(new InputStreamReader(in, StandardCharsets.UTF_8)).parse(this::route);
			if (!awaitAnswers(Long.parseLong(config.getProperty("answer-timeout", "30")) * 1000)) {
				log.warning("IQs left unanswered: " + unanswered);
			}
			getStatistics().getLines().forEach(out::println);
		} finally {
			stop();
		}
	}

	public void start(PrintStream out) throws IOException {
		this.out = out;
		kernel = new Kernel(config);
		kernel.registerBean("userRepository", new UserRepository(Path.of(config.getProperty("user-repository", "user-repository.properties"))));
		kernel.registerBeansOf(Kernel.class);
		getComponents().forEach(component -> component.setWriter(this::write));
		kernel.start();
	}

	public Kernel getKernel() {
		return kernel;
	}

	public List<AbstractKernelBasedComponent> getComponents() {
		return kernel.getInstances(AbstractKernelBasedComponent.class);
	}

	public void route(Element element) {
		Packet packet = Packet.packetInstance(element);
		String domain = packet.getStanzaTo() == null ? null : packet.getStanzaTo().getDomain();
		for (AbstractKernelBasedComponent component : getComponents()) {
			if (domain != null && component.handlesDomain(domain)) {
				if ("iq".equals(element.getName()) && ("get".equals(packet.getType()) || "set".equals(packet.getType()))) {
					unanswered.add(element.getAttribute("from") + " " + packet.getStanzaId());
				}
				component.processPacket(packet);
				return;
			}
		}
		log.warning("No component for " + element);
	}

	private void write(Packet packet) {
		Element element = packet.getElement();
		synchronized (this) {
			out.println(element);
			out.flush();
			if ("iq".equals(element.getName()) && unanswered.remove(element.getAttribute("to") + " " + packet.getStanzaId())) {
				notifyAll();
			}
		}
	}

	public synchronized boolean awaitAnswers(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!unanswered.isEmpty() && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return unanswered.isEmpty();
	}

	public StatisticsList getStatistics() {
		StatisticsList list = new StatisticsList();
		getComponents().forEach(component -> component.getStatistics(list));
		return list;
	}

	public void stop() {
		kernel.stop();
	}
}
