/* Host server stand-in: the bean kernel. Beans are
   created when registered; start() then injects, configures and initializes each in order. A
   RegistrarBean gets its own child kernel, holding itself and its child beans. */
package telnolor.kernel.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;
import telnolor.kernel.beans.Bean;
import telnolor.kernel.beans.Initializable;
import telnolor.kernel.beans.Inject;
import telnolor.kernel.beans.UnregisterAware;
import telnolor.kernel.beans.config.ConfigField;
import telnolor.kernel.beans.config.ConfigurationChangedAware;

public class Kernel {

	/**
	 * A bean that holds beans of its own, in the kernel it is given.
	 */
	public interface RegistrarBean {

		void register(Kernel kernel);
	}

	private static final Logger log = Logger.getLogger(Kernel.class.getName());
	private static List<Class<?>> beanClasses;

	private final Kernel parent;
	private final String path;
	private final Properties config;
	private final List<Entry> entries = new ArrayList<>();

	public Kernel(Properties config) {
		this(null, null, config);
	}

	private Kernel(Kernel parent, String path, Properties config) {
		this.parent = parent;
		this.path = path;
		this.config = config;
	}

	public Properties getConfig() {
		return config;
	}

	/**
	 * The last part of the kernel's path, the name of the bean that owns it.
	 */
	public String getName() {
		return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	public BeanRegistration registerBean(Class<?> beanClass) {
		return new BeanRegistration(beanClass);
	}

	public void registerBean(String name, Object instance) {
		entries.add(new Entry(name, instance));
	}

	/**
	 * Registers each bean whose @Bean parent is the given class (or one it extends).
	 */
	public void registerBeansOf(Class<?> owner) {
		for (Class<?> beanClass : scan()) {
			Class<?> beanParent = beanClass.getAnnotation(Bean.class).parent();
			if (beanParent != Object.class && beanParent.isAssignableFrom(owner)) {
				registerBean(beanClass).exec();
			}
		}
	}

	public <T> T getInstance(Class<T> type) {
		return getInstances(type).stream().findFirst().orElse(null);
	}

	public <T> List<T> getInstances(Class<T> type) {
		return entries.stream().map(e -> e.instance).filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	public void start() {
		for (int i = 0; i < entries.size(); i++) {
			Entry entry = entries.get(i);
			if (entry.started) {
				continue;
			}
			entry.started = true;
			if (entry.child != null) {
				entry.child.start();
			} else {
				setUp(entry);
			}
		}
	}

	/**
	 * Calls beforeUnregister() on the beans, the last registered first.
	 */
	public void stop() {
		for (int i = entries.size() - 1; i >= 0; i--) {
			Entry entry = entries.get(i);
			if (entry.child != null) {
				entry.child.stop();
			} else if (entry.instance instanceof UnregisterAware) {
				try {
					((UnregisterAware) entry.instance).beforeUnregister();
				} catch (RuntimeException ex) {
					log.log(Level.WARNING, "Could not stop bean " + entry.path, ex);
				}
			}
		}
	}

	private void setUp(Entry entry) {
		Object bean = entry.instance;
		List<String> changed = new ArrayList<>();
		try {
			for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					Inject inject = field.getAnnotation(Inject.class);
					if (inject != null) {
						inject(bean, field, inject);
					}
				}
			}
			for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					ConfigField configField = field.getAnnotation(ConfigField.class);
					String value = configField == null ? null : config.getProperty(entry.path + "/" + configField.alias(),
							config.getProperty(entry.path + "/" + field.getName()));
					if (value != null) {
						field.setAccessible(true);
						field.set(bean, convert(value.trim(), field.getType()));
						changed.add(field.getName());
					}
				}
			}
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Could not set up bean " + entry.path, ex);
		}
		if (bean instanceof ConfigurationChangedAware) {
			((ConfigurationChangedAware) bean).beanConfigurationChanged(changed);
		}
		if (bean instanceof Initializable) {
			((Initializable) bean).initialize();
		}
	}

	private void inject(Object bean, Field field, Inject inject) throws ReflectiveOperationException {
		Object value;
		if (Collection.class.isAssignableFrom(field.getType())) {
			Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
			List<Object> found = new ArrayList<>();
			for (Kernel k = this; k != null; k = k.parent) {
				k.getInstances(type).stream().filter(o -> o != bean).forEach(found::add);
			}
			value = found;
		} else {
			value = null;
			for (Kernel k = this; k != null && value == null; k = k.parent) {
				value = k.getInstances(field.getType()).stream().filter(o -> o != bean).findFirst().orElse(null);
			}
			if (value == null && !inject.nullAllowed()) {
				throw new IllegalStateException(
						"No bean of type " + field.getType().getName() + " for " + bean.getClass().getName() + "." + field.getName());
			}
		}
		String setter = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
		for (Method method : bean.getClass().getMethods()) {
			if (method.getName().equals(setter) && method.getParameterCount() == 1 &&
					method.getParameterTypes()[0].isAssignableFrom(field.getType())) {
				method.invoke(bean, value);
				return;
			}
		}
		field.setAccessible(true);
		field.set(bean, value);
	}

	private static Object convert(String value, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.parseInt(value);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.parseBoolean(value);
		}
		return value;
	}

	private static synchronized List<Class<?>> scan() {
		if (beanClasses == null) {
			try (ScanResult result = new ClassGraph().enableAnnotationInfo().acceptPackages("telnolor").scan()) {
				beanClasses = result.getClassesWithAnnotation(Bean.class.getName()).loadClasses();
			}
		}
		return beanClasses;
	}

	public class BeanRegistration {

		private final Class<?> beanClass;

		private BeanRegistration(Class<?> beanClass) {
			this.beanClass = beanClass;
		}

		/**
		 * Creates the bean when it is active: by its annotation, or by the config key <path>/active.
		 */
		public void exec() {
			Bean bean = beanClass.getAnnotation(Bean.class);
			String name = bean == null ? beanClass.getSimpleName() : bean.name();
			String beanPath = path == null ? name : path + "/" + name;
			boolean active = Boolean.parseBoolean(config.getProperty(beanPath + "/active", String.valueOf(bean == null || bean.active())));
			if (!active) {
				log.config("Bean " + beanPath + " is not active");
				return;
			}
			Object instance;
			try {
				instance = beanClass.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("Could not create bean " + beanPath, ex);
			}
			Entry entry = new Entry(name, instance);
			entries.add(entry);
			if (instance instanceof RegistrarBean) {
				entry.child = new Kernel(Kernel.this, beanPath, config);
				((RegistrarBean) instance).register(entry.child);
			}
		}
	}

	private class Entry {

		private final String path;
		private final Object instance;
		private Kernel child;
		private boolean started;

		private Entry(String name, Object instance) {
			this.path = Kernel.this.path == null ? name : Kernel.this.path + "/" + name;
			this.instance = instance;
		}
	}
}
